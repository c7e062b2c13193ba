/*
 * When executed, reports the all-completed outcome through the client's notifier.
 */
package app.linkage;

class CompletionListener implements Paintable {

	final ParentPanel owner;

	CompletionListener(final ParentPanel panel) {
		owner = panel;
	}

	@Override
	public void execute() {
		Client.instance.getNotifier().report(Outcome.COMPLETED_ALL);
	}
}
