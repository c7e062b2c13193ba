/*
 * Wraps a framebuffer target. getDefault first takes a handle from StateFacade and passes it to
 * FramebufferBridge, and attachTarget unwraps its argument and wraps the result as a Screen3.
 */
package app.linkage;

public class Framebuffer2 extends ReflectiveBridge {
  public Screen3 attachTarget(final SignedValue target2) {
    return new Screen3(FramebufferBridge.attachTarget(Runtime.get().framebuffers, target, target2.getTarget3()));
  }
  public static Framebuffer2 getDefault() {
    Object handle = StateFacade.getHandle();
    return new Framebuffer2(FramebufferBridge.getDefault(Runtime.get().framebuffers, handle));
  }
  public Framebuffer2(final Object target) {
    super(target);
  }
}
