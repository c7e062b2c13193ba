/*
 * Listens for events and, when the third argument is zero, unregisters the stored profile from the
 * client's event bus.
 */
package app.linkage;

class ButtonListener implements EventListener {

	final ToggleWidget owner;
	final Profile target;

	ButtonListener(final ToggleWidget widget, final Profile node) {
		owner = widget;
		target = node;
	}

	@Override
	public void onEvent(final int i, final int j, final int x) {
		if (x == 0) {
			Client.instance.getEventBus().unregister(this.target);
		}
	}
}
