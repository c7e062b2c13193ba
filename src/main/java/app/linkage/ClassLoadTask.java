/*
 * Paintable task tied to a ReflectiveLinker21 owner that, when executed, switches ProjectView off
 * through Preferences.
 */
package app.linkage;

class ClassLoadTask implements Paintable {
    final ReflectiveLinker21 owner;

    ClassLoadTask(ReflectiveLinker21 owner) {
        this.owner=owner;
    }

    @Override
    public void execute() {
        Preferences.toggleModule(ProjectView.class,false);
    }
}
