/*
 * Listener that ignores its arguments and, on every event, refreshes the active view, then updates
 * the skin plugin and marks it dirty.
 */
package app.linkage;

class RefreshCallback implements EventListener {
    @Override
    public void handle(int mouseX, int mouseY, int drawFlags) {
        AppController.instance.getActiveView().refresh();
        PluginRegistry.skinPlugin.update();
        PluginRegistry.skinPlugin.setDirty(true);
    }

    final HudPanel owner;

    RefreshCallback(HudPanel panel) {
        this.owner = panel;
    }
}
