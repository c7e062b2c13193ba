/*
 * Typed wrapper around a sync target with no behaviour of its own.
 */
package app.linkage;

public class Sync extends ReflectiveBridge {
  public Sync(final Object target) {
    super(target);
  }
}
