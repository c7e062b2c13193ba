package app.linkage;

/**
 * On an action whose third argument is zero, switches the overlay module to its movement group.
 */
class MenuOpenListener implements EventListener {
	
	final OverlayScreen screen;

	@Override
	public void onAction(int flags, int key, int scanCode) {
		// Any nonzero third argument ignores the event.
		if (scanCode != 0)
			return;
		ModuleOverlay hud = Client.instance.getModules()
				.get(ModuleOverlay.class);
		hud.setCurrentGroup(hud.movementGroup);
	}

	MenuOpenListener(OverlayScreen screen) {
		super();
		this.screen = screen;
	}
	
}
