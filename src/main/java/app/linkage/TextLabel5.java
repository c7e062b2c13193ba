/*
 * Draws the shape through ShapeBase and then a text string with TextureDraw, offset from the
 * shape's centre by half of 32 times the font size on each axis; the text colour comes from a
 * ColorGradient reversed whenever the pressed state changes.
 */
package app.linkage;

import java.awt.Color;

/**
 * Shape that draws a text label centred on itself.
 */
public class TextLabel5 extends ShapeBase {

	protected ColorGradient font = new ColorGradient(0.15, TextLabel5.defaults.start, TextLabel5.defaults.end);
	protected float fontSize;
	protected String text;

	public void setFont(ColorGradient g) {
		font = g;
	}
	
	public ColorGradient getFont() {
		return font;
	}
	
	@Override
	public void draw() {
		//Draw base.
		super.draw();
		//Draw the label.
		TextureDraw.drawTexture( font.getValue(), (float) (getX() + getWidth()/2.0 - 32 * fontSize / 2), (float) (getY() + getHeight()/2.0 - 32 * fontSize / 2), text, fontSize);
	}
	
	public TextLabel5(String label, double textSize, double x, double y, Color col0) {
		super(x, y, col0);
		text = label;
		fontSize = (float) textSize;
	}
	
	public TextLabel5(String label, double textSize, double x, double y, Color col0, double angle) {
		super(x, y, col0, angle);
		text = label;
		fontSize = (float) textSize;
	}

	@Override
	public void setPressed(boolean x) {
		// Reverses only on a real change, so repeated calls with the same value leave the gradient
		// alone.
		if (pressed != x) {
			font.reverse();
		}
		super.setPressed(x);
	}

}
