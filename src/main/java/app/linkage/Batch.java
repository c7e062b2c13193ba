/*
 * Wraps a batch target whose calls go through MethodResolver with the runtime's batches registry,
 * and unwraps each Entity2 argument to its target first.
 */
package app.linkage;

public class Batch<T extends Entity2> extends ReflectiveBridge {
  public Key getBatchHandle(final Entity2 seen) {
    return new Key(MethodResolver.lookupValue(Runtime.get().batches, target, seen.getTarget3()));
  }
  public Batch(final Object target) {
    super(target);
  }
  public void draw(final Entity2 p, final double x, final double y, final double u, final float w, final float h) {
    MethodResolver.dispatchCall(Runtime.get().batches, target, p.getTarget3(), x, y, u, w, h);
  }
}
