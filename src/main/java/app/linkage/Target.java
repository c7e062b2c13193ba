/*
 * Typed wrapper around a target object with no behaviour of its own.
 */
package app.linkage;

public class Target extends ReflectiveBridge {
  public Target(final Object target) {
    super(target);
  }
}
