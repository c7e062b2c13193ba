/*
 * A text field with two modes set by its constructor. Given a listener, it uses default event
 * handling and dismisses the listener whenever the text length changes. Given a status bar panel,
 * a right click clears the text and reloads the view's settings, while an event outside its bounds
 * clears the shared active wrapper, unhighlights the panel and disables the field.
 */
package app.linkage;

public class TextInputBox extends TextField {
	private StatusBarPanel screen;
	private int lastLength = 0;
	private Indicator2 listener;
	@Override
	public void handleEvent(Event2 event)  {
		if (listener != null)
			super.handleEvent(event);
		else  {
			if (event.getOwner().equals(MouseButton.RIGHT_CLICK))  {
				setText("");
				((ProjectView) screen.getView()).loadSettings();
			}
			if (Preferences.activeWrapper == null)
				return;
			// The event's kind and index are passed to contains as a point.
			if (!getBounds().contains(event.getKind(), event.getIndex()))  {
				Preferences.activeWrapper = null;
				screen.setHighlighted(false);
				setEnabled(false);
			}
		}
	}
	@Override
	public void onRemoved() {}
	@Override
	public void tick() {
		if (screen != null)
			if (Preferences.activeWrapper == null || !Preferences.activeWrapper.equals(this))  {
				Preferences.activeWrapper = this; 
			}
		renderText();
	}
	public TextInputBox(StatusBarPanel screen) {
		super("");
		this.screen = screen;
		ReflectionLinker.setEnabled(false);
	}
	@Override
	public void checkTextChanged() {
		if (!isActive())
			return;
		if (listener == null)
			return;
		int length = getText().length();
		// Only the length is compared, so changing "abc" to "abd" keeps 3 and does not dismiss the
		// listener.
		if (length != lastLength)  {
			listener.dismiss();
			lastLength = length;
		}		
	}
	@Override
	public double getHeight20() {
		return 20;
	}
	@Override
	public double getPreferredWidth(){
		return 0;
	}
	public TextInputBox(Indicator2 listener) {
		super("");
		this.listener = listener;
		ReflectionLinker.setEnabled(false);
	}
	@Override
	public void tick4() {
	}
	@Override
	public void layout() {}
	@Override
	public float getPadding() {
		return 0;
	}
	@Override
	public float getSpacing() {
		return 0;
	}

}
