/*
 * Lazily builds per-class metadata and keeps it in static, unsynchronized maps. getClassInfo loads
 * a class's bytes through LinkHelper, has a ClassReaderNode visit a fresh ClassInfo with them, and
 * caches the result per type. getWrapper wraps that ClassInfo in a LayerRegistry, which it caches
 * in a second map. A static Widget4 array is held alongside for callers to set and read.
 */
package app.linkage;

import java.util.HashMap;
import java.util.Map;

public class ClassCache {
  private static Map<Class, LayerRegistry> wrapperCache;

  private static Map<Class, ClassInfo> classInfoCache;

  private static Widget4[] processors;

  public static void setProcessors(Widget4[] newProcessors) {
    processors = newProcessors;
  }

  public static ClassInfo getClassInfo(Class type) {
    classInfoCache.computeIfAbsent(type, key -> {
          byte[] classBytes = LinkHelper.getClassBytes(type);
          ClassReaderNode classReader = new ClassReaderNode(classBytes);
          ClassInfo classGraph = new ClassInfo();
          classReader.accept(classGraph, 0);
          return classInfoCache.put(type, classGraph);
        });
    return classInfoCache.get(type);
  }

  public static Widget4[] getProcessors() {
    return processors;
  }

  public static LayerRegistry getWrapper(Class type) {
    wrapperCache.computeIfAbsent(type, key -> {
          LayerRegistry wrapper = new LayerRegistry(getClassInfo(type));
          return wrapperCache.put(type, wrapper);
        });
    return wrapperCache.get(type);
  }

  static {
    wrapperCache = new HashMap<>();
    classInfoCache = new HashMap<>();
    // Starts as a one-element array whose slot stays null until setProcessors replaces the array.
    setProcessors(new Widget4[1]);
  }
}
