/*
 * A text label that uppercases its text while enabled, highlights itself while selected and can
 * draw a rounded border. activate selects it, and tick clears the selection once the mouse leaves.
 * draw picks one of three styles: bordered when a border colour is set, its own colour otherwise,
 * and palette colours when the colour is null. Measuring and drawing make the same choice between
 * the deferred and the regular painter.
 */
package app.linkage;

import java.awt.Color;

public class TextLabel4 extends ClickHandler2 {
	
	protected String label5;
	protected boolean enabled4 = true;
	/**
	 * draw falls to its palette branch only when this is null and no border colour is set.
	 */
	private Color color = Palette.text;
	protected boolean selected;
	protected double size;
	private Color borderColor = null;

	private boolean deferred;

	public Color getColor() {
		return color;
	}
	
	public TextLabel4(String label) {
		// Single-argument labels default to a size of .9.
		this(label, .9);
	}

	public boolean isDeferred() {
		return deferred;
	}

	public double getTextWidth() {
		TextRenderer3 renderer= deferred ? getDeferredPainter(size) :getPainter(size);
		// Width is measured on the uppercased label, matching how an enabled label is drawn.
		return renderer.getWidth(label5.toUpperCase());
	}

	public void setSize(double size) {
		this.size = size;
	}

	/**
	 * Returns this, so the setting can be chained onto a constructor call.
	 */
	public TextLabel4 setDeferred(boolean deferred) {
		this.deferred = deferred;
		return this;
	}

	public void setLabel2(String label) {
		label5 = label;
		// Height is recomputed from the new label, so the layout follows text changes.
		setHeight(getTextHeight());
	}

	public String getLabel5() {
		return label5;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public void activate() {
		setSelected(true);
	}

	public double getTextHeight() {
		TextRenderer3 renderer= deferred ? getDeferredPainter(size) :getPainter(size);
		return renderer.getStringWidth(label5.toUpperCase());
	}

	public TextLabel4(String label, double size, boolean enabled, double height, double width) {
		super();
		this.label5 = label;
		this.size = size;
		this.enabled4 = enabled;
		setHeight(height);
		setWidth(width);
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public void tick() {
		// drop the selection once the mouse has left
		if(selected) {
			if(!isMouseOver()) {
				setSelected(false);
			}
		}
		if(this.getWidth() < 0) {
			this.setHeight(getTextHeight());
		}
	}

	@Override
	public double getExtraHeight() {
		return 0;
	}

	@Override
	public double getExtraWidth() {
		return 0;
	}

	public void setEnabled6(boolean enabled) {
		this.enabled4= enabled;
	}
	
	public boolean isEnabled() {
		return enabled4;
	}

	public TextLabel4(String label, double size, boolean enabled) {
		super();
		this.label5 = label;
		this.size = size;
		this.enabled4 = enabled;
	}

	public TextLabel4(String label, double size, boolean enabled, Color borderColor) {
		this(label, size, enabled);
		this.borderColor = borderColor;
	}

	public TextLabel4(String label, double size) {
		this.label5 = label;
		this.size = size;
	}

	@Override
	public void draw() {
		TextRenderer3 renderer= deferred ? getDeferredPainter(size) :getPainter(size);
		double textWidth= renderer.getWidth(label5);
		double height= getHeight();
		double textLocationY= getY() + height / 2 - (textWidth / 2);
		
		if(borderColor != null) {
			String text2= !enabled4 ? label5 : label5.toUpperCase();
			// In the bordered style the text is placed from the horizontal centre and brightened
			// while selected, and the border is brightened as well.
			renderer.drawColoredText(text2, getX() + getWidth() / 2, textLocationY,
					selected ? color.brighter() : color);

			GlShapes.drawRoundedBorder(getX(), getY(), getWidth(), getHeight(), selected? borderColor.brighter() : borderColor, 1.5f, 0.75f, 1);

		}else if(color != null) {
			String text2= !enabled4 ? label5 : label5.toUpperCase();
			// Unlike the palette branch, this colour stays the same when the label is selected.
			renderer.drawCenteredColoredText(text2, getX(), textLocationY, color);
		
		} else {
			// no own color: fall back to the palette's text colors
			String text2= !enabled4 ? label5 : label5.toUpperCase();
			renderer.drawCenteredColoredText(text2, getX(), textLocationY, selected? Palette.textSelected : Palette.text);
		}
	}

	@Override
	public void onHide() {
	}

}
