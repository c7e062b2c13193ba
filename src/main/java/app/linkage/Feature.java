/*
 * Keeps one initialized flag for the whole class beside the wrapped target, and reads the program
 * key through DynamicLinker11.
 */
package app.linkage;

public class Feature extends EntityRef {
  public static boolean isSupported() {
    // Returns the negation of the flag; because the static block sets it true at class load, this
    // is false unless setInitialized(false) runs later.
    boolean initailized = isInitialized();
    try { if (!initailized) { return true; }
    return false; } catch (final GameException e1) { throw rethrow(e1); }
  }
  private static GameException rethrow(final GameException ignore) { return ignore; }
  public Feature(final Object target) {
    super(target);
  }
  public static void setInitialized(final boolean initialized) {
    Feature.initialized = initialized;
  }
  public Key getProgram() {
    return new Key(DynamicLinker11.unwrapStatic(Runtime.get().keys, target));
  }
  public static boolean isInitialized() {
    return initialized;
  }
  private static boolean initialized;

  static {
    if (!isInitialized()) {
      setInitialized(true);
    }
  }
}
