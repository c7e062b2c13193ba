/*
 * Fixed-size shape that draws itself on each update as a sized texture in one fill colour with a
 * label. Its preferred size is exactly the width and height it was built with. Its paint, event,
 * size and init hooks do nothing.
 */
package app.linkage;

import java.awt.Color;

public class ColoredShape extends Widget4 {
	private float width;
	private float height;

	private String label;
	Color fillColor;

	static {
			// lastLabel still holds its default null here, so class initialisation leaves it
			// non-null.
			if (getLastLabel() == null)
				setLastLabel("");
		}

	public static String getLastLabel() {
		return lastLabel;
	}

	@Override
	public void onSizeChanged() {
	}

	@Override
	public void update() {
		// Position comes from the widget's current coordinates, narrowed to float; the final
		// argument is always false.
		TextureDraw.drawTextureSized(fillColor, (float) this.getPosX(), (float) this.getPosY(), label, width, height,
				false);
	}

	private static String lastLabel;

	public static void setLastLabel(String str) {
		lastLabel = str;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public void onPaint() {
	}

	@Override
	public double getPreferredWidth() {
		return width;
	}

	public ColoredShape(String label, float width, float height) {
		this.label = label;
		this.width = width;
		this.height = height;
		// Without a colour argument the fill defaults to white.
		fillColor = Color.white;
	}

	public ColoredShape(String label, float width, float height, Color col) {
		this.label = label;
		this.width = width;
		this.height = height;
		fillColor = col;
	}

	@Override
	public void onEvent(WidgetEvent event) {
	}

	@Override
	public void init() {
	}

	@Override
	public double getPreferredHeight() {
		return height;
	}
}
