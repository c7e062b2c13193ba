/*
 * Menu entry text field that, when activated, stores its menu panel's footer view as the active
 * wrapper in Preferences, and asks for a fixed 18 by 110 size.
 */
package app.linkage;

class MenuItemWidget extends TextField {
    final MenuPanel4 menuPanel;

    MenuItemWidget(final MenuPanel4 menuPanel, String label) {
        super(label);
        this.menuPanel = menuPanel;
    }

    @Override
    public void activate() {
        Preferences.activeWrapper = (MenuPanel4.getFooterView(menuPanel));
    }

    @Override
    public double getPreferredWidth() {
        return 18;
    }

    @Override
    public double getPreferredHeight() {
        return 110;
    }
}
