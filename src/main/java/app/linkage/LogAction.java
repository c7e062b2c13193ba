/*
 * Paintable whose execute() copies the text of the ReflectiveLinker2 session's current value to
 * the clipboard through Clipboards.
 */
package app.linkage;

class LogAction implements Paintable {
	final StatusPanel3 logger;
	final ReflectiveLinker2 session;

	@Override
	public void execute() {
		Clipboards.copyToClipboard(((((session.getValue())).toString())));
	}

	LogAction(StatusPanel3 logger2, ReflectiveLinker2 session2) {
		logger = logger2;
		session = session2;
	}
}
