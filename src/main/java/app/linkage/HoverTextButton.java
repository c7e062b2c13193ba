/*
 * Adds a centred text label to the animated button, drawn after the button's own layers so the
 * text sits on top.
 */
package app.linkage;

import java.awt.Color;

public class HoverTextButton extends HoverButton {
	
	private String text;
	private Color textColor;
	private double size;
	private boolean shadowed;
	
	public HoverTextButton(String text, double size, boolean shadowed, Color textColor, double height, double width, Color backgroundColor, Color highlightColor) {
		super(height, width, backgroundColor, highlightColor);
		this.text = text;
		this.textColor = textColor;
		this.size = size;
		this.shadowed = shadowed;
	}
	
	@Override
	public void draw() {
		super.draw();
		
		// Shadowed text uses the deferred painter. The text alpha falls from 255 as hover progress
		// rises, matching the border.
		TextRenderer3 font = shadowed ? getDeferredPainter(size) : getPainter(size);
		
		font.drawColoredTextScaled(
				text, 
				getX() + (getWidth() / 2) - (font.getStringWidth(text) / 2),
				getY() + (getHeight() / 2) - font.getWidth(text) / 2,
				new AlphaColor(textColor).withAlpha((int) (255 - 255 * hover.getEasedProgress())));
	}
}
