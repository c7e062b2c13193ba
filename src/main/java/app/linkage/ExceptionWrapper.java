package app.linkage;

/**
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
public class ExceptionWrapper extends RuntimeException {

	public ExceptionWrapper(String string) {
		super(string);
	}

}
