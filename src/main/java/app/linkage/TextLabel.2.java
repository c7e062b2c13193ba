/*
 * A text widget that draws a string at a set size and color with x and y offsets, measuring it
 * through a Painter surface created for its size. The constructors chain from text alone, which
 * uses size 0.75, up to text, size, color and a flag that picks the alternate surface for drawing.
 * A class-wide int array is shared through static accessors and gets five elements at class load
 * if none was set.
 */
package app.linkage;

import java.awt.Color;

public class TextLabel extends Widget {
	public void setSize(double s) {
		this.size = s;
	}

	@Override
	public void handleEvent(final Linker lh) {

	}

	private Color color = Defaults.m;

	public void setColor(final Color c) {
		this.color = c;
	}

	public String getText() {
		return this.text;
	}

	private static int[] sharedBuffer;

	public static void setSharedBuffer(final int[] arr) {
		sharedBuffer = arr;
	}

	protected String text;

	protected double size;

	public Color getColor() {
		return this.color;
	}

	public TextLabel(final String text, final double size, final Color color,
			final boolean measureText) {
		this(text, size, color);
		this.alternateMetrics = measureText;
	}

	public TextLabel(final String text, final double size) {
		this.text = text;
		this.size = size;
	}

	@Override
	public void dispose() {
	}

	public TextLabel(final String text, final double size, final Color color) {
		this(text, size);
		setColor(color);
	}

	private float offsetY = 0;

	public void setOffsetY(final float offsetY) {
		this.offsetY = offsetY;
	}

	public void setText(final String text) {
		this.text = text;
	}

	public void setOffsetX(final float offsetX) {
		this.offsetX = offsetX;
	}

	/**
	 * Returns the surface's string width for the text at the current size; getHeight uses the same
	 * measure.
	 */
	public double measureHeight() {
		return createSurface(this.size).getStringWidth(this.text);
	}

	@Override
	public void onAttach() {

	}

	private boolean alternateMetrics;
	private float offsetX = 5.0f;

	@Override
	public void draw() {
		final Painter r = this.alternateMetrics ? createAlternateSurface(this.size)
				: createSurface(this.size);
		final double textWidth = r.getWidth(this.text);
		// Half the measured width is subtracted from the vertical midpoint; with posY 10, widget
		// width 40 and text width 20, y is 10 + 20 - 10 = 20.
		final double y = getPosY() + getWidth() / 2.0 - textWidth / 2.0;
		r.drawCenteredColoredText(this.text, getPosX() + this.offsetX, y
				+ this.offsetY, this.color);
	}

	@Override
	public void reset() {
	}

	@Override
	public double getHeight() {
		return createSurface(this.size).getStringWidth(this.text);
	}

	public TextLabel(final String text) {
		this(text, 0.75);
	}

	@Override
	public double getPaddedWidth() {
		// Adds 4 units of padding to the measured width.
		return createSurface(this.size).getWidth(this.text) + 4;
	}

	public static int[] getSharedBuffer() {
		return sharedBuffer;
	}

	static {
		if (getSharedBuffer() == null) {
			setSharedBuffer(new int[5]);
		}
	}
}
