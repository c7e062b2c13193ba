/*
 * Unchecked exception whose message is the cause's text, with that cause kept for getReason.
 */
package app.linkage;

import java.lang.reflect.InvocationTargetException;

public
class InvokeFailure extends RuntimeException {
	private Throwable reason = null;
	private static final long serialVersionUID = 1L;

	public
	InvokeFailure (String message)
	{
		// reason stays null for this constructor.
		super(message);
	}

	public
	InvokeFailure (ClassNotFoundException cx) 
	{
		super(""+ cx.toString());
		reason = cx;
	}

	public
	InvokeFailure (InvocationTargetException ex)
	{
		// The InvocationTargetException is unwrapped, so reason is whatever the invoked code
		// threw.
		super(""+ ex.getTargetException().toString());
		reason = ex.getTargetException();
	}

	public Throwable
	getReason ()
	{
		return reason;
	}

	public
	InvokeFailure (IllegalAccessException x)
	{
		super(""+ x.toString());
		reason = x;
	}

}
