/*
 * Wraps a mesh target and forwards draw, flush, finish, bind, mode, viewport and enable calls to
 * ReflectDispatcher with the runtime's meshes registry; create builds a new mesh from count, size
 * and an instanced flag.
 */
package app.linkage;

public class Mesh extends ReflectiveBridge {
  public void draw() {
    ReflectDispatcher.forwardB(Runtime.get().meshes, target);
  }
  public void setViewport(final int id, final int width) {
    ReflectDispatcher.forwardSetTwoInts(Runtime.get().meshes, target, id, width);
  }
  public void flush() {
    ReflectDispatcher.forwardA(Runtime.get().meshes, target);
  }
  public void drawRange(final int i, final int j) {
    // From version 35 the dispatcher takes a third argument, always false here; older versions get
    // only i and j.
    try { if (VersionInfo.getVersion() >= 35) { ReflectDispatcher.forwardSetIntIntFlag(Runtime.get().meshes, target, i, j, false); return; } } catch (final GameException e1) { throw rethrow(e1); }
ReflectDispatcher.forwardSetIntInt(Runtime.get().meshes, target, i, j);
  }
  public void finish() {
    ReflectDispatcher.forwardC(Runtime.get().meshes, target);
  }
  private static GameException rethrow(final GameException ignore) { return ignore; }
  public static Mesh create(final int count, final int size, final boolean instanced) {
    return new Mesh(ReflectDispatcher.invokeKStatic(Runtime.get().meshes, count, size, instanced));
  }
  public void bindMesh() {
    ReflectDispatcher.forwardD(Runtime.get().meshes, target);
  }
  public void setMode(final int index) {
    ReflectDispatcher.forwardSetInt(Runtime.get().meshes, target, index);
  }
  public Mesh(final Object target) {
    super(target);
  }
  public void setEnabledMesh(final boolean enabled) {
    ReflectDispatcher.forwardAFlag(Runtime.get().meshes, target, enabled);
  }
  public int getCount() {
    // The count comes from the dispatcher's indexOfDelegate call, not from a field kept here.
    return ReflectDispatcher.indexOfDelegate(Runtime.get().meshes, target);
  }
}
