/*
 * Embeds the LWJGL display in a ParentCanvas, then initializes the canvas's app and notifies
 * ParentCanvas. Any LoadException from these steps prints its trace and ends the JVM with status
 * 0.
 */
package app.linkage;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;

class DisplayParentTask implements Runnable {
  final ParentCanvas canvas;

  DisplayParentTask(ParentCanvas canvas) {
    this.canvas = canvas;
  }

  @Override
  public void run() {
    try {
      Command.prepare();
      try {
        Display.setParent(canvas);
      } catch (LWJGLException lwjgle) {
        throw new LoadException("Failed to setParent of canvas", lwjgle);
      }
      canvas.app.initialize();
      ParentCanvas.onParentSet(canvas);
    } catch (LoadException e) {
      e.printStackTrace();
      System.exit(0);
    }
  }
}
