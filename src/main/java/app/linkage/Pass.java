/*
 * Wraps a pass target; create unwraps the region handle and the view options and asks the
 * runtime's passes registry for a new pass.
 */
package app.linkage;

public class Pass extends Feature {
  public static Pass create(final RegionHandle handle, final ViewOptions properties) {
    return new Pass(Runtime.get().passes.create(handle.getTarget3(), properties.getTarget3()));
  }
  public Pass(final Object target) {
    super(target);
  }
}
