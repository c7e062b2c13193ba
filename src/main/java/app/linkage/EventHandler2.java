/*
 * Routes pointer events to a Panel2: action 0 resets the panel, action 1 forwards x and y to the
 * slider's handler only while the slider is enabled, and other actions do nothing.
 */
package app.linkage;

class EventHandler2 implements EventListener {
	final Panel2 target;

	@Override
	public void onEvent(int x, int y, int action) {
		if (((action) == ((0)))) {
			(target).reset();
		} else {
			if (((((action) == ((1))) && ((Panel2.sliderOf(target)).isEnabled())))) {
				(((Panel2.sliderOf(target)).getHandler())).handle(((x)), ((y)), ((0)));
			}
		}
	}

	EventHandler2(Panel2 target2) {
		target = target2;
	}
}
