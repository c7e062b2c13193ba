/*
 * Handles every event by hiding the popup panel it was given.
 */
package app.linkage;

class PanelToggleListener implements Handler {
	final ShadowBox panel;
	final ThemeSwitcher frame;

	PanelToggleListener(ThemeSwitcher switcher, ShadowBox popupPanel) {
		frame = switcher;
		panel = popupPanel;
	}

	@Override
	public void onEvent(Event5 event) {
		panel.setVisible(false);
	}
}
