/*
 * Wraps a surface target; getSurface fetches a Key through SurfaceBridge.
 */
package app.linkage;

public class Surface extends ReflectiveBridge {
  public Key getSurface() {
    return new Key(SurfaceBridge.fetch(Runtime.get().surfaces, target));
  }
  public Surface(final Object target) {
    super(target);
  }
}
