/*
 * Wraps a buffer target and forwards parameter reads, attachment, validity checks, colour,
 * position and release to MethodHandleBridge with the runtime's buffers registry. From version 35
 * on, getParameter and getIntBuffer take separate paths. setColor and setPosition return this so
 * calls can be chained.
 */
package app.linkage;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class BufferObject extends ReflectiveBridge {
  public int getParameter(final int paramType) {
    try { 
    // From version 35 the bridge is not read: TestTool.getNames() is called and -1 is returned
    // whatever paramType is.
    if (VersionInfo.getVersion() >= 35) {
      TestTool.getNames();
      return -1;
    }
    } catch (final GameException e1) { throw rethrow(e1); }
return MethodHandleBridge.readIntFrom(Runtime.get().buffers, target, paramType);
  }
  public void attach(final int type, final Attachment attachment) {
    MethodHandleBridge.setIndexed(Runtime.get().buffers, target, type, attachment.getTarget3());
  }
  public boolean isValid() {
    return MethodHandleBridge.checkBoolean(Runtime.get().buffers, target);
  }
  /**
   * Returns its argument so callers can write throw rethrow(e), and the caught GameException
   * leaves unchanged.
   */
  private static GameException rethrow(final GameException ignore) { return ignore; }
  public BufferObject(final Object target) {
    super(target);
  }
  public void release() {
    MethodHandleBridge.consume(Runtime.get().buffers, target);
  }
  public BufferObject setColor(final float red, final float green, final float blue, final float alpha) {
    MethodHandleBridge.invokeFloatsFrom(Runtime.get().buffers, target, red, green, blue, alpha);
    return this;
  }
  public IntBuffer getIntBuffer() {
    if (VersionInfo.getVersion() >= 35) {
      // From version 35 the bridge yields a ByteBuffer, which is viewed as ints starting at its
      // current position.
      return ((ByteBuffer) MethodHandleBridge.applyObject(Runtime.get().buffers, target)).asIntBuffer();
    }
    return (IntBuffer) MethodHandleBridge.transform(Runtime.get().buffers, target);
  }
  public void setActive(final boolean active) {
    MethodHandleBridge.setBoolean(Runtime.get().buffers, target, active);
  }
  public BufferObject setPosition(final double x, final double y, final double z) {
    MethodHandleBridge.invokeDoublesFrom(Runtime.get().buffers, target, x, y, z);
    return this;
  }
}
