/*
 * Typed wrapper around an attachment target with no behaviour of its own.
 */
package app.linkage;

public class Attachment extends ReflectiveBridge {
  public Attachment(final Object target) {
    super(target);
  }
}
