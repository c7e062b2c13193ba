/*
 * Shows a notification text as an outlined text block that wraps at width 100, along with a
 * notification level and an enabled flag. Through the position interface it reports its extent,
 * four units more than the block's size on each axis. Moving it sets both block coordinates before
 * ticking the block.
 */
package app.linkage;

public class Chart implements Position {

	private TextBlock view;
	private NotificationType level;
	private ColorPalette model = new ColorPalette();
	private boolean enabled;
	private static int instanceCount;

	@Override
	public void setPosition(final double x, final double y) {
		view.setX(x);
		view.setY(y);

		view.tick();
	}

	@Override
	public double getY() {
		// Empty text takes no room, so zero is returned; otherwise a padded width of 50 gives 54.
		double y = 0D;
		if (view.getText().equals("")) {
			return y;
		}

		y = view.getPaddedWidth() + 4D;
		return y;
	}

	public ColorPalette getModel() {
		return model;
	}

	public String getText() {
		return this.view.getText();
	}

	public static int getInstanceCount() {
		return instanceCount;
	}

	public NotificationType getLevel() {
		return level;
	}

	public Chart(final String text) {
		this(text, NotificationType.INFO, false);
	}

	public void setTitle(final String title) {
		this.view.setText(title);
	}

	@Override
	public double getX() {
		// Height plus a margin of four, so a height of 10 gives 14.
		return view.getHeight() + 4D;
	}

	public void setLevel(final NotificationType newState) {
		this.level = newState;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Chart(final String text, final boolean enabled) {
		this(text, NotificationType.INFO, enabled);
	}

	public Chart(final String text, final NotificationType level) {
		this(text, level, false);
	}

	/**
	 * All other constructors delegate here, using INFO as the default level and false as the
	 * default enabled flag.
	 */
	public Chart(final String text, final NotificationType level, final boolean enabled) {
		// The model field is set at its declaration before this body runs, so its text color is
		// already available.
		this.view = new TextBlock(text, 0.9D, model.textColor, false);
		this.view.setWrapWidth(100D);
		this.view.setOutlined(true);

		this.level = level;
		this.enabled = enabled;
	}

	public static void setInstanceCount(int instanceCount) {
		Chart.instanceCount = instanceCount;
	}

	static {

		if (instanceState() == 0) {
			setInstanceCount(119);
		}

	}

	public static int instanceState() {

		int currentValue = getInstanceCount();
		// A zero count maps to 2 and any other count maps to 0.
		return (currentValue == 0) ? 2 : 0;
	}

}
