/*
 * On events whose third argument is zero, sets the frame's indicator to the opposite of its
 * toggled state.
 */
package app.linkage;

class ToggleListener6 implements EventListener {

	final ModuleFrame owner;

	ToggleListener6(final ModuleFrame frame) {
		owner = frame;
	}

	@Override
	public void onEvent(final int i, final int j, final int x) {
		if (x == 0) {

			boolean newState = !owner.isToggled();
			owner.setIndicatorActive(newState);
		}
	}

}
