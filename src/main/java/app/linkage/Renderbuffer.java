/*
 * Typed wrapper around a renderbuffer target with no behaviour of its own.
 */
package app.linkage;

public class Renderbuffer extends ReflectiveBridge {
  public Renderbuffer(final Object target) {
    super(target);
  }
}
