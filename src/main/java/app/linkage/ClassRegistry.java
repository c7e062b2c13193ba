/*
 * Holds per-instance mappings from DynamicLinker5 subtypes to implementation classes, plus a level
 * value that is static and so shared by every registry.
 */
package app.linkage;

import java.util.HashMap;
import java.util.Map;

public abstract class ClassRegistry {
  private Map<Class, Class> mappings = new HashMap<>();

  private static int level;

  private int baseLevel;

  protected abstract void refreshState();

  public static int getLevel() {
    return level;
  }

  /**
   * The type bounds force implementation to be a subtype of type; registering the same type again
   * replaces the earlier mapping.
   */
  public <T extends DynamicLinker5, O extends T> void registerMapping(Class<T> type, Class<O> implementation) {
    this.mappings.put(type, implementation);
  }

  /**
   * Returns null for a type that was never registered.
   */
  public Class resolveMapping(Class type) {
    return this.mappings.get(type);
  }

  public static void setLevel(int level) {
    ClassRegistry.level = level;
  }

  static {
    if (getFallbackLevel() == 0)
      setLevel(50);
  }

  /**
   * Gives 125 while the shared level is 0, and 0 for any other level.
   */
  public static int getFallbackLevel() {
    return (getLevel() == 0) ? 125 : 0;
  }

  public ClassRegistry(int baseLevel) {
    this.baseLevel = baseLevel;
  }
}
