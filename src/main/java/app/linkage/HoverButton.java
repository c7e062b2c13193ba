/*
 * Draws a fixed-size button with two animations, a hover sweep and a press darkening, each driven
 * by its own interpolator. activate starts the hover, and tick ends it once the mouse leaves. A
 * left click resumes the press interpolator, and tick updates it again after the left button is
 * released.
 */
package app.linkage;

import java.awt.Color;

public class HoverButton extends ClickHandler2 {
	public HoverButton(double height, double width, Color backgroundColor, Color highlightColor) {
		super();
		setHeight(height);
		setWidth(width);
		
		this.backgroundColor = backgroundColor;
		this.highlightColor = highlightColor;
		
	}
	
	Interpolator hover = new Interpolator(0.3, 0, 1);
	Interpolator press = new Interpolator(0.05, 0, 1);
	
	Color backgroundColor;
	Color highlightColor;
	
	boolean pressed;

	@Override
	public double getExtraHeight() {
		return 0;
	}

	@Override
	public double getExtraWidth() {
		return 0;
	}

	boolean hovered;

	@Override
	public void activate() {
		setHovered(true);
	}

	@Override
	public void onHide() {
		
	}

	@Override
	public void tick() {
		if(hovered && !isMouseOver()) {
			setHovered(false);
		}
		// release the press animation once the left button is up
		if(pressed && !Counters.hasFlag(MouseButton.LEFT_CLICK.ordinal())) {
			press.update();
			pressed = false;
		}
	}

	@Override
	public void handleClick(ClickEvent event) {
		super.handleClick(event);
		
		if(!event.getOwner().equals(MouseButton.LEFT_CLICK)) {
			return;
		}
		
		pressed = true;
		press.resume();
	}
	
	@Override
	public void draw() {
		GlShapes.drawRect(getX(), getY(), getWidth(), getHeight(), backgroundColor);
		Color hue = ModuleOverlay.instance.currentHueColor();
		
		// The bar's width scales with hover progress. Each hue channel drops by up to 25 as press
		// progress rises, floored at 0, so a red of 20 at full press gives 0.
		GlShapes.drawRect(getX(), getY(), getWidth() * hover.getEasedProgress(), getHeight(), 
				new Color(
						Math.max(0, (int) (hue.getRed() - 25.0 * press.getEasedProgress())), 
						Math.max(0,(int) (hue.getGreen() - 25.0 * press.getEasedProgress())), 
						Math.max(0, (int) (hue.getBlue() - 25.0 * press.getEasedProgress())),
						(int) (hue.getAlpha()* 1)));
		
		GlShapes.drawRoundedBorder(getX(), getY(), getWidth(), getHeight(), new AlphaColor(highlightColor)
				.withAlpha((int) (255 - 255 * hover.getEasedProgress())), 2f, 1f, 1);
	}	

	public void setHovered(boolean hovered) {
		// Only a real change updates the interpolator, so repeated activate calls while already
		// hovered do not retrigger it.
		if(this.hovered != hovered) {
			hover.update();
		}
		this.hovered = hovered;
	}
}
