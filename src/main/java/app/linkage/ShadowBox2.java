/*
 * Renders a labelled box as a border, a fill and a centred circle. The fill and circle colours
 * come from two gradients, which setActive advances whenever the active state changes.
 */
package app.linkage;

import java.awt.Color;

public class ShadowBox2  extends LabelWidget2 {
	protected ColorGradient shadow= new ColorGradient(0.15, Palette.shadowIdle, Palette.shadowActive);

	protected ColorGradient fill;

	public void onShow() {
		
	}

	public void onClose() {
		
	}
	
	public ShadowBox2(String label, double x, double y, double size, Color fill) {
		super(label, x, y, size);
		// fill fades in from fully transparent
		this.fill= new ColorGradient(0.15, new AlphaColor(fill)
				.withAlpha(0), fill);
	}

	public Interpolator getOutline() {
		return null;
	}

	public double getDepth() {
		return 0;
	}

	@Override
	public void render() {
		super.render();
		// The circle is sized at 8 units per unit of size, so a size of 1.5 gives 12.
		float render= 8.0f * (float) size;
		Color fill2= fill.getValue();
		Color shadow2= shadow.getValue();
		GlShapes.drawRoundedBorder(getX(), getY(), getWidth(), getHeight(), new Color(45, 45, 45), 2f, 0.8f, 1);

		
		// The fill rectangle is drawn after the border, over the same bounds.
		GlShapes.drawRect(getX(), getY(), getWidth(), getHeight(), fill2);
				GlShapes.drawCircleAt(
						getText(),
					 getX() + getWidth() / 2, getY() + getHeight() / 2, render, render, shadow2
				);
		

	}
	
	public void onLayout() {
		
	}

	public ColorGradient getShadow() {
		return shadow;
	}

	public void setShadow(ColorGradient shadow) {
		this.shadow = shadow;
	}

	public ColorGradient getFill() {
		return fill;
	}

	public void setFill(ColorGradient fill) {
		this.fill = fill;
	}
	
	@Override
	public void setActive(boolean active) {
		// The gradients are updated before super.setActive, so this.active still holds the old
		// state for the comparison.
		if(this.active != active) {
			shadow.update();
			fill.update();
			
		}
		super.setActive(active);
	}
}
