/*
 * Wraps a toggle target; setEnabled goes through TestTool.INSTANCE rather than Runtime.
 */
package app.linkage;

public class Toggle extends ReflectiveBridge {
  public Toggle(final Object target) {
    super(target);
  }
  public void setEnabled(final boolean enabled) {
    TestTool.INSTANCE.get().toggles.setEnabled(target, enabled);
  }
}
