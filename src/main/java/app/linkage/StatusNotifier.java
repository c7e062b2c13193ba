/*
 * On execute, records Outcome.COMPLETED_ALL with the client instance's tracker; the owner panel is
 * only stored.
 */
package app.linkage;

class StatusNotifier implements Paintable {

	final MenuPanel3 owner;

	@Override	
	public void execute() {
		Client.instance.getTracker().record(Outcome.COMPLETED_ALL);
	}

	StatusNotifier(MenuPanel3 owner) {
		this.owner = owner;

	}
}
