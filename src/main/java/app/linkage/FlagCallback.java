/*
 * Listener that turns off the overlay's render flag, but only when its third argument is zero.
 */
package app.linkage;

class FlagCallback implements EventListener {
    @Override
    public void handle(int i, int j, int k) {
        if (k != 0)
            return;
        this.listener.setRenderFlag(false);
    }

    final MainPanel2 source;
    final ModuleOverlay listener;

    FlagCallback(MainPanel2 src, ModuleOverlay l) {
        source = src;
        listener = l;
    }
}
