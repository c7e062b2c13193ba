/*
 * Frame listener that re-enables the wrapped text input whenever a frame arrives with an X offset
 * of zero, and does nothing for any other offset.
 */
package app.linkage;

class SessionHandler implements FrameListener {

	final TextInput session;

	SessionHandler(TextInput session) {
		this.session = session;
	}

	@Override
	public void onFrame(Widget component, int delta, int offsetY, int offsetX) {
		try {
			if (offsetX == 0) {
				session.setEnabled(true);
			}
		} catch (GameException e) {
			throw unwrap(e);
		}
	}

	private static GameException unwrap(GameException e) {return e;}

}
