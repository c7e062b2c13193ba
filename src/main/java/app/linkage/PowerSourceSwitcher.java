/*
 * Shows either a mains connection panel or a battery panel as its only child, swapping them on
 * request and reporting the height of whichever is showing. On each refresh the battery panel's
 * control is enabled only while the monitor session is ONLINE.
 */
package app.linkage;

public class PowerSourceSwitcher extends Panel {

	private final ConnectionPanel mainsSource;

	private BatteryPanel batterySource;
	/**
	 * Selects which child getHeight10 measures; both switch methods set it before relayout.
	 */
	private boolean onBattery = false;
	private final StatusPanel2 context;
	private final Session4 powerMonitor;

	public void switchToBattery() {
		onBattery = true;
		this.removeChild(mainsSource);
		this.addChildren(new Cell[] { batterySource });
		this.layout();
	}

	public BatteryPanel getBattery() {

		return batterySource;
	}

	/**
	 * Width is fixed at 99.0 and the height comes from the context. Both children are built from
	 * the same monitor session, and mains is shown first.
	 */
	public PowerSourceSwitcher(StatusPanel2 context, Session4 powerMonitor) {
		super(99.0, context.getPanelHeight());
		this.powerMonitor = powerMonitor;
		mainsSource = new ConnectionPanel(powerMonitor);

		this.context = context;
		batterySource = new BatteryPanel(new BatteryStatus(powerMonitor));
		this.setFramed(false);
		this.addChildren(new Cell[] { mainsSource });
	}

	public void switchToMains() {
		onBattery = false;
		this.removeChild(batterySource);
		this.addChildren(new Cell[] { mainsSource });
		this.layout();
	}

	@Override
	public double getHeight10() {
		if (onBattery)
			return batterySource.getPanelHeight();
		return mainsSource.getPanelHeight();
	}

	public ConnectionPanel getMains() {

		return mainsSource;
	}

	@Override
	public void refresh() {
		super.refresh();
		// Runs on every refresh, so the battery control tracks the session state.
		if (powerMonitor.getState() == ConnectionState2.ONLINE)
			batterySource.getControl().setEnabled(true);
		else
			batterySource.getControl().setEnabled(false);
	}

}
