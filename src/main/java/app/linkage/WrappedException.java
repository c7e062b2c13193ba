/*
 * An exception that keeps another exception in its own field rather than as the standard cause.
 * toString returns the held exception's text when there is one, and the default text otherwise.
 */
package app.linkage;

public class WrappedException extends Exception {
    private static final long serialVersionUID = 1L;
    private Exception cause;

    public WrappedException(Exception exception) {
        this.cause = exception;
    }

    private static GameException passThrough(GameException e) {
        return e;
    }

    public WrappedException() {
        this.cause = null;
    }

    @Override
    public String toString() {
        try {
            // The no-argument constructor leaves cause null, which selects the default text.
            if (this.cause == null) {
                return super.toString();
            }
        } catch (GameException e) {
            throw passThrough(e);
        }
        return this.cause.toString();
    }
}
