/*
 * A fixed-size panel that turns off clipping, scrolling, dragging, resizing and focus, ignores
 * paint, step, event and content calls, and draws only a shadowed frame; all instances share one
 * static string tag.
 */
package app.linkage;

import java.awt.Color;

public class Panel extends ScrollPanel2 {
	private static String tag;

	public Panel(double width, double height) {
		super();

		setWidth(width);
		setHeight(height);

		Settings3 settings = this.getHierarchy();
		settings.setClipping(false);
		settings.setScrollable(false);
		settings.setDraggable(false);
		settings.setResizable(false);
		settings.setFocusable(false);
	}

	@Override
	public void paint() {
	}

	@Override
	public void step() {
		// Don't do anything
	}

	@Override
	public void dispatchEvent(Event2 event) {
		// Don't do anything with events
	}

	@Override
	public void initContent() {
	}

	@Override
	public void drawFrame(boolean paramBoolean) {
		Color color = getBackgroundColor();
		// A true flag draws the frame down to viewHeight instead of the panel's own height, and
		// the last flag argument depends on whether a scroll bar is present.
		Draw.drawShadowedRect(getX(), getY(), getWidth2(), (paramBoolean) ? viewHeight : getHeight2(), color, (getScrollBar() != null), 2.0F, 1.0F);
	}


	public static void setTag(String paramString) {
		tag = paramString;
	}

	public static String getTag() {
		return tag;
	}

	@Override
	public double getWidth() {
		return 0x0p0;
	}

	@Override
	public double getHeight() {
		return 0x0p0;
	}

	static {
		// Runs once at class load, so getTag never returns null.
		if (getTag() == null)
			setTag("");
	}
}
