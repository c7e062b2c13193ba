/*
 * Wraps another Error in a new unchecked Error that also carries a separate detail string.
 */
package app.linkage;

public class LinkageFailure extends Error {
	private static final long serialVersionUID = 1L;
	private String detail;
	public String getDetail() {
		return detail;
	}
	public LinkageFailure(String s, Error x) {
		// The message is the wrapped error's toString, and that error becomes the cause.
		super(x.toString(), x);
		detail = s;
	}
	
}
