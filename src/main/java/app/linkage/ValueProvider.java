/*
 * Generic source of a T value, read with a boolean update flag, that also reports whether it is
 * enabled.
 */
package app.linkage;

public interface ValueProvider<T> {
    T getValue(boolean forceUpdate);

    boolean isEnabled();
}
