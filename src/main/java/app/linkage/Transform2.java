/*
 * Wraps a transform target. create makes a new one through TransformBridge, and translate, scale,
 * order, reset and invert go through TransformBridge with the runtime's transforms registry.
 * isIdentity and setRotation call that registry directly.
 */
package app.linkage;

public class Transform2 extends ReflectiveBridge {
  public void translate(final double x, final double y, final double z) {
    TransformBridge.translate(Runtime.get().transforms, target, x, y, z);
  }
  public void reset() {
    TransformBridge.reset(Runtime.get().transforms, target);
  }
  public void scale(final double a, final double b, final double c, final double d, final double e) {
    TransformBridge.scale(Runtime.get().transforms, target, a, b, c, d, e);
  }
  public BufferObject getMatrix() {
    // The matrix comes back wrapped as a BufferObject, so it can be read with that class's
    // getIntBuffer.
    return new BufferObject(TransformBridge.getMatrix(Runtime.get().transforms, target));
  }
  public boolean isIdentity() {
    return Runtime.get().transforms.isIdentity(target);
  }
  public Transform2(final Object target) {
    super(target);
  }
  public void setOrder(final int order) {
    TransformBridge.setOrder(Runtime.get().transforms, target, order);
  }
  public void setRotation(final int a, final int b, final int c, final int d) {
    Runtime.get().transforms.setRotation(target, a, b, c, d);
  }
  public static Transform2 create() {
    return new Transform2(TransformBridge.create(Runtime.get().transforms));
  }
  public void invert() {
    TransformBridge.invert(Runtime.get().transforms, target);
  }
}
