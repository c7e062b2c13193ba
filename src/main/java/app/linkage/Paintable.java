/*
 * Callback with a required execute step and an optional finish step that does nothing by default.
 */
package app.linkage;

public interface Paintable {
    void execute();

    default void finish() {
    }
}
