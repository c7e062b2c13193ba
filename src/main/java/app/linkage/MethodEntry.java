/*
 * A list entry tied to one slot of the plugin flag array: reset scrolls its slider to zero and
 * stores the negation of isEnabled() there.
 */
package app.linkage;

import java.util.List;

class MethodEntry
        extends Widget2 {
    int index;

    @Override
    public void reset() {
        this.getSlider().getValue().handleScroll(0, 0, 0);
        GraphPanel.toFlags(PluginRegistry.pluginStore)[this.index] = !this.isEnabled();
    }

    @Override
    public boolean isActive() {
        return false;
    }

    public MethodEntry(int n, String string, List<Event5> list) {
        super(string, list);
        this.index = n;
    }

    @Override
    public void setActive(boolean active) {
    }
}
