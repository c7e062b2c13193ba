package app.linkage;

/**
 * On any action, clears the options screen's selection and its paused flag; all three arguments
 * are ignored.
 */
class StateResetListener implements EventListener {
	
	final OptionsScreen state;

	@Override
	public void onAction(int key, int flags, int action) {
		OptionsScreen.setSelectionFor(state, null);
		OptionsScreen.setPausedFlag(state, false);
	}

	StateResetListener(OptionsScreen optionsScreen) {
		this.state = optionsScreen;
	}
	
}
