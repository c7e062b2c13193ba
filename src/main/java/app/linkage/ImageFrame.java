/*
 * A clickable widget that draws a drawable, or fills its bounds with a color when the drawable is
 * null, and switches between idle, hover and pressed looks. Input callbacks only record whether
 * the pointer is inside the bounds and whether button 0 is down. render draws the current look and
 * then calls advanceState, which turns those flags into the next look and fires the enter or exit
 * listener.
 */
package app.linkage;

public class ImageFrame extends Widget6 {

	private static final int STATE_FINISHED = 3;
	private static final int STATE_IDLE = 1;
	private static final int STATE_ACTIVE = 2;
	private int state = STATE_IDLE;
	private Callback exitListener;
	private Callback enterListener;
	private Drawable finishedTarget;
	private Drawable activeTarget;
	private Drawable baseTarget;
	private Drawable currentTarget;
	private Polygon2 bounds;
	private Color3 idleStyle;
	private Color3 finishedStyle;
	private Color3 activeStyle;
	private Color3 currentStyle;
	private boolean pressed;
	private boolean pointerInside;
	/**
	 * Set while the pointer hovers without a press. A later press fires the enter listener only if
	 * this flag is set, so a press that starts outside and moves in does not trigger it.
	 */
	private boolean pending;

	public void setEnterListener(Callback listener) {
		enterListener = listener;
	}

	public ImageFrame(Display2 display, Drawable texture, int x, int y, int width, int height,
			RhVisitor listener) {
		this(display, texture, x, y, width, height);
		addListener(listener);
	}

	public void setSize(float width, float height) {
		if (bounds != null) {
			bounds.setOriginX(width);
			bounds.setOriginY(height);
		}
	}

	public ImageFrame(Display2 display, Drawable texture, int x, int y) {
		this(display, texture, x, y, texture.getWidth(), texture.getHeight());
	}

	@Override
	public void onRegionAdded(int x, int y, int width, int height) {
		onRegionUpdated(x, y, width, height);
	}

	public ImageFrame(Display2 display, Drawable texture, int x, int y, int width, int height) {
		this(display, texture, new Rectangle2(x, y, width, height));
	}

	public boolean isPointerInside() {
		return pointerInside;
	}

	@Override
	public void render(Display2 display, Canvas2 graphics) {
		if (currentTarget != null) {
			// Centers the drawable in the frame. With origin 10, frame width 100 and drawable
			// width 60, drawX = 10 + (100 - 60) / 2 = 30, and the integer halving drops an odd
			// pixel.
			int drawX = (int) (bounds.getOriginX() + (getWidth() - currentTarget.getWidth()) / 2);
			int drawY = (int) (bounds.getOriginY() + (getType() - currentTarget.getHeight()) / 2);
			currentTarget.draw(drawX, drawY, currentStyle);
		} else {
			graphics.setColor(currentStyle);
			graphics.fill(bounds);
		}
		advanceState();
	}

	public void setIdleStyle(Color3 idleStyle) {
		this.idleStyle = idleStyle;
	}

	@Override
	public int getWidth() {
		return (int) (bounds.getMaxX() - bounds.getOriginX());
	}

	@Override
	public int getX() {
		return (int) bounds.getOriginX();
	}

	@Override
	public void onRegionUpdated(int x, int y, int width, int height) {
		pointerInside = bounds.containsPoint(width, height);
	}

	public void setActiveTarget(Drawable activeTarget) {
		this.activeTarget = activeTarget;
	}

	public void setExitListener(Callback listener) {
		exitListener = listener;
	}

	public void setExitStyle(Color3 exitStyle) {
		this.finishedStyle = exitStyle;
	}

	public void setFinishedTarget(Drawable finishedTarget) {
		this.finishedTarget = finishedTarget;
	}

	public ImageFrame(Display2 display, Drawable texture, int x, int y, RhVisitor listener) {
		this(display, texture, x, y, texture.getWidth(), texture.getHeight());
		addListener(listener);
	}

	public void setWidth(float width) {
		bounds.setOriginX(width);
	}

	@Override
	public void setSize(int width, int height) {
		setSize((float) width, (float) height);
	}

	/**
	 * Handles three cases. With the pointer outside, it resets to the base look. With the pointer
	 * inside and pressed, it switches to the active look once, and only after a hover has set
	 * pending. With the pointer inside and not pressed, it shows the finished look and sets
	 * pending.
	 */
	private void advanceState() {
		if (!pointerInside) {
			currentTarget = baseTarget;
			currentStyle = idleStyle;
			state = STATE_IDLE;
			pending = false;
		} else if (pressed) {
			if (state != STATE_ACTIVE) {
				if (pending) {
					if (enterListener != null) {
						enterListener.invoke();
					}
					currentTarget = activeTarget;
					currentStyle = activeStyle;
					state = STATE_ACTIVE;
					notifyListeners();
					pending = false;
				}
			}
			// Returning here keeps pressed and state, so the active look lasts across later frames
			// while the flag stays set.
			return;
		} else {
			pending = true;
			if (state != STATE_FINISHED) {
				if (exitListener != null) {
					exitListener.invoke();
				}
				currentTarget = finishedTarget;
				currentStyle = finishedStyle;
				state = STATE_FINISHED;
			}
		}
		// Only the outside and hover branches reach this point. onKeyAction must set pressed again
		// before the next render can take the pressed branch.
		pressed = false;
		state = STATE_IDLE;
	}

	@Override
	public void onDrag(int button, int x, int y) {
		pointerInside = bounds.containsPoint(x, y);
		// Button 0 in this callback clears the pressed flag that onKeyAction sets.
		if (button == 0) {
			pressed = false;
		}
	}

	public void setHeight(float height) {
		bounds.setOriginY(height);
	}

	@Override
	public void onKeyAction(int button, int x, int y) {
		pointerInside = bounds.containsPoint(x, y);
		if (button == 0) {
			pressed = true;
		}
	}

	public ImageFrame(Display2 display, Drawable texture, Polygon2 bounds) {
		super(display);
		this.idleStyle = Color3.DEFAULT;
		this.finishedStyle = Color3.DEFAULT;
		this.activeStyle = Color3.DEFAULT;
		this.state = STATE_IDLE;
		this.bounds = bounds;
		baseTarget = texture;
		currentTarget = texture;
		finishedTarget = texture;
		activeTarget = texture;
		currentStyle = idleStyle;
		state = STATE_IDLE;
		// Seeds the pointer and button flags from the display's current input, so the first
		// advanceState picks the right look without waiting for an input event.
		Command input = display.getFrame();
		pointerInside = this.bounds.containsPoint(input.getMouseX(), input.getMouseY());
		pressed = input.isButtonDown(0);
		advanceState();
	}

	public void setActiveStyle(Color3 activeStyle) {
		this.activeStyle = activeStyle;
	}

	@Override
	public int getType() {
		return (int) (bounds.getMaxY() - bounds.getOriginY());
	}

	@Override
	public int getY() {
		return (int) bounds.getOriginY();
	}

	public void setBaseTarget(Drawable baseTarget) {
		this.baseTarget = baseTarget;
	}
}
