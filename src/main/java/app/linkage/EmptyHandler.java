/*
 * Implements every ComponentView callback here as a no-op, so it can stand in where a view is
 * required but no input, region or lifecycle handling is wanted. Its only state is a visibility
 * flag, which is changed through setVisible and reported by isVisible.
 */
package app.linkage;

public class EmptyHandler implements ComponentView {

	/**
	 * Starts true, so a fresh handler reports itself visible until setVisible(false) is called.
	 */
	private boolean visible = true;

	@Override
	public void onHover(int value) {
	}

	public void setVisible(boolean visibility) {
		visible = visibility;
	}

	@Override
	public void onRegionAdded(int x, int y, int width, int height) {
	}

	@Override
	public void onKeyAction(int keyCode, int x, int y) {
	}

	@Override
	public void onRegionUpdated(int x, int y, int width, int height) {
	}

	@Override
	public void onRemove(int value) {
	}

	@Override
	public void onRegionRemoved(int x, int y, int width, int height) {
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onGrab(int param) {
	}

	@Override
	public void onStart(int value) {
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void writeChar(int key, char c) {
	}

	@Override
	public void onMessage(Command input) {
	}

	@Override
	public void onCollapse(int value) {
	}

	@Override
	public void appendChar(int key, char c) {
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void onMove(int x, int y) {
	}

	@Override
	public void onResize(int screenX, int screenY) {
	}

	@Override
	public void onDrag(int button, int x, int y) {
	}

	@Override
	public void onExpand(int widget) {
	}

	@Override
	public void onDrop(int value) {
	}

	@Override
	public void onSelect(int widget) {
	}

	@Override
	public void onFocus(int value) {
	}

}
