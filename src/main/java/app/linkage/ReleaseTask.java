/*
 * When executed, releases the item through the client's controller and then clears the arena's
 * view by passing a null StatusPanel.
 */
package app.linkage;

class ReleaseTask implements Paintable
{
    final StatusPanel target;
    final ConfigValue item;
    final Arena registry;

    @Override
    public void execute() {
        Client.instance.getController().release(this.item);
        this.registry.setView((StatusPanel)null);
    }

    ReleaseTask(final StatusPanel target, final ConfigValue item, final Arena registry) {
        super();
        this.target = target;
        this.item = item;
        this.registry = registry;
    }
}
