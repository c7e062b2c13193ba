/*
 * Wraps a factory target; createFactory forwards id and priority through Bootstrap2 and wraps the
 * result as a FactoryHandle.
 */
package app.linkage;

public class Factory extends ReflectiveBridge {
  public Factory(final Object target) {
    super(target);
  }
  public static FactoryHandle createFactory(final int id, final int priority) {
    return new FactoryHandle(Bootstrap2.forwardCall(Runtime.get().factories, id, priority));
  }
}
