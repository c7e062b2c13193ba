/*
 * Paintable whose execute shuts down the shared Client instance.
 */
package app.linkage;

class ShutdownAction implements Paintable
{
    final ModuleEntry owner;
    
    @Override
    public void execute() {
        Client.instance.shutdown();
    }
    
    ShutdownAction(final ModuleEntry owner) {
        this.owner = owner;
    }
}
