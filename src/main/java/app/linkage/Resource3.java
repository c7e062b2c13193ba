/*
 * Abstract task whose subclasses report pending work through needsUpdate. update marks the task
 * finished when work is pending. When no work is pending, it marks the task finished only if work
 * was seen earlier and the task is not visible or the cached handle is in the void. waitUntilReady
 * polls that finished flag. applyChanges applies state to the pointer view's current track and
 * then lays out the item list from size and amount.
 */
package app.linkage;

import java.util.ArrayList;

public abstract class Resource3 {

	// Returns true if the timeout elapsed before this became finished.
	public boolean waitUntilReady(long timeout) {
		// Each pass sleeps 10, so a timeout of 100 returns true on the eleventh pass. A timeout
		// under 10 gives a limit of zero, so the method returns true after the first sleep unless
		// the task is already finished.
		int iterations = 0;
		while (!isFinished()) {
			Clock2.sleep(10);
			iterations++;

			if (iterations > (timeout / 10)) {
				return true;
			}
		}

		return false;
	}

	public boolean isStarted() {
		return active;
	}

	double amount = 0D;
	double size;

	private ArrayList<Inventory> items;

	private boolean started;
	private boolean active;
	private boolean ready;
	private boolean finished;
	private boolean paused;
	private boolean visible;
	private boolean flagged;
	private boolean enabled;

	public double getAmount() {
		return amount;
	}

	public void update() {
		// While the UI is disabled or the cached handle is removed, no flags change.
		if (StateFacade.getUiState().isDisabled() || StateFacade.getCachedHandle().isRemoved())
			return;

		// This local shadows the ready field, which update never changes.
		boolean ready = needsUpdate();

		if (!started && ready) {
			started = true;
		}

		// A false result before any true one leaves the task unfinished.
		if (!ready) {
			if (!started)
				return;

			if (visible && !StateFacade.getCachedHandle().isInVoid()) {
				return;
			}
		}

		finished = true;
	}

	public abstract boolean needsUpdate();

	public boolean isPaused() {
		return paused;
	}

	public double getSize() {
		return size;
	}

	public ArrayList<Inventory> getItems() {
		return items;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public Resource3() {
		started = false;
		flagged = false;
		paused = false;
		ready = false;
		enabled = true;
		visible = false;
		active = false;

		items = new ArrayList<>();
	}

	public boolean isEnabled() {
		return enabled;
	}

	private static Widget4 registry[] = null;

	static {
		// The initializer above has just set registry to null, so a two-slot array is installed
		// here.
		if (getRegistry() == null) {
			setRegistry(new Widget4[2]);
		}
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void applyChanges(TickEvent2 event) {
		if (StateFacade.getCachedHandle().isRemoved() || StateFacade.getTargetView().isBlocked()) {
			return;
		}

		// When both size and amount are zero, the track is left alone and no layout happens.
		if (size == 0 && amount == 0) {
			return;
		}

		Inventory obj = StateFacade.getPointerView().currentTrack();
		// Flagged with both magnitudes under 2, or matching Config, applies state; any other track
		// is synced with false.
		if (isFlagged() && Math.abs(size) < 2 && Math.abs(amount) < 2) {
			MoveHelper.applyState(obj, true);
		} else if (Config.matches(obj)) {
			MoveHelper.applyState(obj, true);
		} else {
			Inventory.sync(obj, false);
		}

		// Layout runs after every branch and passes the active flag.
		MoveHelper.layoutEntities(size, amount, items, this.active);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setItems(ArrayList<Inventory> items) {
		this.items = items;
	}

	public static Widget4[] getRegistry() {
		return registry;
	}

	public boolean isReady() {
		return ready;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public static void setRegistry(Widget4[] registry) {
		Resource3.registry = registry;
	}

}
