/*
 * Wraps a context target; getContext wraps whatever the runtime's contexts registry reports as
 * current.
 */
package app.linkage;

public class Context3 extends ReflectiveBridge {
  public static Context3 getContext() {
    return new Context3(Runtime.get().contexts.current());
  }
  public Context3(final Object target) {
    super(target);
  }
}
