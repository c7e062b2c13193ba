/*
 * Clickable widget that wraps a Region. It reports a fixed preferred size of 110 by 20. It claims
 * a hit only where none of its children's bounds cover the point. Right clicks go to a Labeled
 * region instead of the normal dispatch.
 */
package app.linkage;

public abstract class ClickableWidget extends Widget4 {
	/**
	 * Region given at construction; dispatchEvent checks whether it is Labeled to decide where a
	 * right click goes.
	 */
	private Region region;
	static {
			if (getLastValue() != null) {
				setLastValue("WiavD");
			}
		}

	public static String getLastValue() {
		return lastValue;
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public void addChildren(Widget4... children) {
		super.addChildren(children);
		// Each child gets this widget as its container, after the superclass has registered it.
		for (Widget4 c : children)
			c.setContainer(this);
	}

	// A point counts as a hit only when no child covers it.
	public boolean hitTest(int x, int y) {
		for (Widget4 c : this.getChildren()) {
			try {
				if (c.getBounds().contains(x, y))
					return false;
			} catch (GameException e) {
				// unwrap returns the same exception, so the catch rethrows it unchanged.
				throw unwrap(e);
			}
		}

		return this.getBounds().contains(x, y);
	}

	public ClickableWidget(Region region) {
		this.region = region;
	}

	private static String lastValue;

	public static void setLastValue(String str) {
		lastValue = str;
	}

	@Override
	public double getPreferredHeight() {
		return 20;
	}

	private static GameException unwrap(GameException e) {
		return e;
	}

	@Override
	public double getPreferredWidth() {
		return 110;
	}

	@Override
	public void dispatchEvent(WidgetEvent event) {
		try {
			if (event.getOwner().equals(MouseButton.RIGHT_CLICK)) {
				// A right click on a Labeled region is consumed here and never reaches
				// super.dispatchEvent. Any other event, or a region that is not Labeled, goes
				// through normal dispatch.
				if (region instanceof Labeled) {
					((Labeled) region).onRightClick();
					return;
				}
			}
			super.dispatchEvent(event);
		} catch (GameException e) {
			throw unwrap(e);
		}
	}

	public Region getRegion() {
		return region;
	}
}
