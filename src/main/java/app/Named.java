/*
 * Gives implementers a single accessor for a display label.
 */
package app;

public interface Named {
    String getLabel();
}
