/*
 * Component that keeps a CallSiteLinker18 handle fixed at construction and passes the Dispatcher
 * to ComponentBase2.
 */
package app.linkage;

public class SessionHolder extends ComponentBase2 {

	private final CallSiteLinker18 handle;

	public CallSiteLinker18 getHandle() {
		return handle;
	}

	public SessionHolder(Dispatcher d, CallSiteLinker18 h) {
		super(d);
		handle = (h);
	}
}
