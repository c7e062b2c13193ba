/*
 * Triggers one-time client initialization and enables depth testing. Whichever comes first,
 * construction or fire, does the work, and a shared static flag stops it from running again. fire
 * always returns false.
 */
package app.linkage;

public class TextureInitializer extends CancellableEvent {
   private final float radius;
   /**
    * Static, so initialization happens once per class load across all instances.
    */
   private static boolean initialized = false;

   private static int[] pixels;

   /**
    * @return the pixels
    */
   public static int[] getPixels() {
      return pixels;
   }

   /**
    * @param pixels
    *           the pixels to set
    */
   public static void setPixels(int[] pixels) {
      TextureInitializer.pixels = pixels;
   }

   /**
    * @param r
    *           the radius
    */
   public TextureInitializer(float r) {
      radius = r;
      // The constructor usually performs the setup, which leaves the guarded block in fire for the
      // case where the flag is still false.
      if (!initialized) {
         Client.game.initialize();
         Client.game.getRenderContext().setDepthTest(true);
         initialized = true;
      }
   }

   static {
      setPixels(null);
   }

   @Override
   public boolean fire() {
      if (!initialized) {
         Client.game.initialize();
         Client.game.getRenderContext().setDepthTest(true);
         initialized = true;
         return false;
      }

      return false;
   }
}
