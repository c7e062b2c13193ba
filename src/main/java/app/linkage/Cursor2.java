/*
 * Static factories that ask the runtime's syncs registry for an arrow or default cursor and wrap
 * the result as a Sync, not a Cursor2.
 */
package app.linkage;

public class Cursor2 extends ReflectiveBridge {
  public static Sync createArrowCursor() {
    return new Sync(Runtime.get().syncs.createArrow());
  }
  public static Sync createDefaultCursor() {
    return new Sync(Runtime.get().syncs.createDefault());
  }
  public Cursor2(final Object target) {
    super(target);
  }
}
