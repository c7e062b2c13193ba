/*
 * Adds a no-op default refresh to the Defaults2 contract.
 */
package app.linkage;

public interface Refreshable extends Defaults2 {
  default void refresh() {}
}
