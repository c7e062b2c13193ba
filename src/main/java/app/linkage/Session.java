/*
 * Concrete AbstractSession adding no behaviour; the Dispatcher and ChannelSource go straight to
 * the parent constructor.
 */
package app.linkage;

public class Session extends AbstractSession {

	public Session(Dispatcher d, ChannelSource c) {
		super(d, c);
	}

}
