/*
 * Static matrix helpers that forward to CallSiteLinker2 with the runtime's cameras registry; from
 * version 35 pushOrientation uses GL11 directly instead.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public class Camera extends ReflectiveBridge {
  private static GameException rethrow(final GameException ignore) { return ignore; }
  public static void pushOrientation() {
    // Push and pop leave the current matrix as it was, so the two rotations apply only while
    // rotateTilt runs.
    try { if (VersionInfo.getVersion() >= 35) { GL11.glPushMatrix(); GL11.glRotatef(-30.0F, 0, 1, 0); GL11.glRotatef(165.0F, 1, 0, 0); rotateTilt(); GL11.glPopMatrix(); return; } } catch (final GameException e1) { throw rethrow(e1); }
    CallSiteLinker2.invokeLegacy(Runtime.get().cameras);
  }
  public Camera(final Object target) {
    super(target);
  }
  public static void popMatrix() {
    CallSiteLinker2.invokeInit(Runtime.get().cameras);
  }
  public static void rotateTilt() {
    CallSiteLinker2.invokePrimary(Runtime.get().cameras);
  }
}
