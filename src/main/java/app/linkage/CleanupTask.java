/*
 * Runs the owner's listener when LabelWidget5 reports one, then switches off the module registered
 * for the target's runtime class through ModuleOverlay.toggleModule.
 */
package app.linkage;

class CleanupTask
        implements Paintable {
    final LabelWidget5 owner;
    final Actor2 target;

    CleanupTask(LabelWidget5 labelWidget5, Actor2 actor2) {
        this.owner = labelWidget5;
        this.target = actor2;
    }

    @Override
    public void execute() {
        if (LabelWidget5.getListenerOf(this.owner) != null) {
            LabelWidget5.getListenerOf(this.owner).execute();
        }
        ModuleOverlay.toggleModule(this.target.getClass(), false);
    }
}
