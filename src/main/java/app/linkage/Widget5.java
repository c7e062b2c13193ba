/*
 * A panel that draws a shadowed rectangle and routes mouse input to its descendants. Hovering sets
 * an active flag, and init clears it once the pointer has left. An event goes to the first
 * hovered, active descendant that is a ClickHandler2 or TextField. With no such descendant, the
 * panel processes the event itself and calls each mouse listener with a ClickEvent mapped from the
 * button.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;

public class Widget5 extends Panel {

	/**
	 * When true, drawFrame fills with Palette.SELECTED instead of the gradient's current value.
	 */
	private boolean selected;
	private ColorGradient shape;
	private float lineWidth = 2f;
	private Color fillColor = null;
	private float scale = 1;
	
	/**
	 * Set true by onSizeChanged, which updateFocus calls while hovered, and cleared by init once
	 * the mouse is no longer over the panel.
	 */
	private boolean active;
	
	public void setScale(float f) {
		scale = f;
	}

	public void setShape(ColorGradient shape) {
		this.shape = shape;
	}
	
	public float getScale() {
		return scale;
	}
	
	public boolean isActive4() { return active; }
	
	public Widget5(double x, double y) {
		super(x, y);
		this.setBackground(Palette.DEFAULT_BACKGROUND);
		this.shape = new ColorGradient(.15d, this.getBackground(), new Color(36, 35, 36));
	}
	
	public Widget5(double x, double y, Color background, Color edge_cols) {
		super (x, y);
		this.setBackground(background);
		this.shape = new ColorGradient(.15d, this.getBackground(), edge_cols);
	}

	public float getLineWidth() {
		return lineWidth;
	}

	
	
	@Override
	public void init() {
		super.init();
		
		// Only a panel that is already active can be deactivated here.
		if (!active)
			return;
		
		if (!isMouseOver())
			updateActive(false);
	}
	
	
	
	@Override
	public void drawFrame(boolean second_frame) {
		if (!isDrawEnabled())
			return;
		
		double x = getPosX(); 
		double y = getPosY(); 
		double w = getHeight(); 
		// For the second frame, secondFrameWidth replaces getWidth.
		double h = second_frame ? secondFrameWidth : getWidth();
		
		Color fill;
		
		if (selected) {
			fill = Palette.SELECTED;
		} else {
			fill = shape.getValue();
		} 
		
		// The shadow is drawn only when getShadow returns non-null.
		GlShapes.drawShadowedRect(x, y, w, h, fill, getShadow() != null, 2f, 1f);
	}
	
	
	
	
	
	

	public void setFillColor(Color c) { 
		this.fillColor = c; 
	}
	
	public Color getFillColor() { 
		return this.fillColor; 
	} 
	
	public void setLineWidth(float w) {
		lineWidth = w;
	}
	
	@Override
	public void updateFocus() {
		if (this.isMouseOver())	{
			this.onSizeChanged();
		}
		
		// Labels of this panel and of hovered descendants are rendered only while the overlay's
		// shadow toggle is enabled.
		boolean shadows_on = ModuleOverlay.instance.shadowToggle.isEnabled(); 
		
		// Inactive descendants are skipped, and each hovered one has onSizeChanged called on it.
		for (Widget4 w : collectChildren(new ArrayList<>(Arrays.asList(this)), 0)) {
			if (!w.isActive()) continue;
			
			if (w.isMouseOver()) {
				w.onSizeChanged();


				if (w.getLabel() != null && shadows_on) 
					w.renderLabel();
				
			}	
		}

		if (shadows_on && this.getLabel() != null) {
			this.renderLabel();
		}
		
	}
	
	// Returns the first active, hovered descendant that handles input by itself.
	private Widget4 findHandler(Widget4 start) {
		// The first match in collectChildren's order wins.
		for (Widget4 w : collectChildren(new ArrayList<>(Arrays.asList(start)), 0)) {
			if (!w.isActive()) continue;
			
			if (w.isMouseOver()) {
				if (w instanceof ClickHandler2) {
					return w;
				}

				if (w instanceof TextField) {
					return w;
				}
			}	
			
		}	
		return null;
	}
	
	@Override
	public void dispatchEvent(Linker2 event) {
		Widget4 handler = findHandler(this);
		// A found handler takes the event alone, so this panel neither processes it nor notifies
		// its listeners.
		if (handler != null) {
			handler.dispatchEvent(event);
			return;
		}
		
		this.processEvent(event);
		
		for (ClickListener4 l : this.getMouseListeners()) {
			
			// Any other button leaves ce null, and listeners are still called with it.
			ClickEvent ce = null;
			if (event.getOwner() == MouseButton.LEFT_CLICK) {
				ce = ClickEvent.LEFT_CLICK;
			}
			else if (event.getOwner() == MouseButton.RIGHT_CLICK) {
				ce = ClickEvent.RIGHT_CLICK;
			}
			
			else if (event.getOwner() == MouseButton.MIDDLE_CLICK) {
				ce = ClickEvent.MIDDLE_CLICK;
			}
			
			l.onClick(new Point(MousePosition.getWidth(), MousePosition.getRemaining()), ce);
		}
	}
	

	
	@Override
	public void onSizeChanged() {
		super.onSizeChanged();
		updateActive(true); // active again
	}
	
	public void updateActive(boolean value) {
		if (active != value) {
		}
		
		this.active = value;
	}
	
	public void setActive(boolean b) {
		active = b;
		
	}
	public ColorGradient getShape() {
		return this.shape;
	}
	
	public void toggleSelected() {
		this.selected = !this.selected;
	}
}
