/*
 * On any event, copies the located module's current config value into that module's option; the
 * event itself is never read.
 */
package app.linkage;

class SessionListener2 implements Handler {
    final ModuleRegistry owner;

    @Override
    public void handle(Event5 event) {
        ((Module2) ModuleRegistry.locate(owner).getModule()).setOption(ModuleRegistry.locate(owner).getConfig().getValue());
    }

    SessionListener2(ModuleRegistry owner) {
        this.owner = owner;
    }
}
