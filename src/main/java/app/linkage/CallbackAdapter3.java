/*
 * Listener that acts only for a zero third argument: it selects the owning panel in the tab strip
 * unless the panel is dirty, in which case the overlay is notified instead.
 */
package app.linkage;

class CallbackAdapter3 implements EventListener {
    @Override
    public void handle(int i, int j, int k) {
        if (k != 0)
            return;
        if (!ItemListPanel.isDirty(owner))
            target.select(owner);
        else
            ModuleOverlay.instance.onSettingChange(owner);
    }

    final ItemListPanel owner;
    final TabStrip target;

    CallbackAdapter3(ItemListPanel panel, TabStrip tabStrip) {
        owner = panel;
        target = tabStrip;
    }
}
