/*
 * Background thread that runs the frame's launcher. If launching throws, it prints the error,
 * destroys the display if one was created, hides the display canvas and adds an error panel to the
 * frame in its place.
 */
package app.linkage;

import org.lwjgl.opengl.Display;

class FrameLoaderThread extends Thread {
   final LauncherFrame frame;

   FrameLoaderThread(LauncherFrame frame) {
      this.frame = frame;
   }

   @Override
   public void run() {
      try {
         this.frame.launcher.launch();
      } catch (Exception e) {
         e.printStackTrace();
         if (Display.isCreated()) {
            Display.destroy();
         }

         this.frame.displayCanvas.setVisible(false);
         this.frame.add(new ErrorPanel(this.frame, e));
         this.frame.validate();
      }

   }
}
