/*
 * Holds one RGBA colour in static fields shared by every instance, and also serves as an event
 * sent to enabled modules. Making an instance resets the shared colour to opaque-red channels with
 * an alpha picked by version. `flip` copies the shared colour into a float buffer for GL use,
 * while `color` sends given values straight to OpenGL and leaves the stored colour unchanged.
 */
package app.linkage;

import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;

public class ColorSetting extends CancellableEvent {
   private static float red;
   private static float green;
   private static float blue;
   private static float alpha;

   public ColorSetting() {
      red = 1.0F;
      green = 0.0F;
      blue = 0.0F;
      // Version 13 gets alpha 0.4, and every other version gets 0.3.
      alpha = VersionInfo.getVersion() == 13 ? 0.4F : 0.3F;
   }

   public static void setA(float alpha) {
      ColorSetting.alpha = alpha;
   }

   public static void setR(float red) {
      ColorSetting.red = red;
   }

   public static void setB(float blue) {
      ColorSetting.blue = blue;
   }

   /**
    * The buffer needs room for at least four floats. The floats are written from index 0 as red,
    * green, blue, alpha, so the buffer's position ends at 4.
    */
   public static void flip(FloatBuffer buffer) {
      buffer.position(0);
      buffer.put(red);
      buffer.put(green);
      buffer.put(blue);
      buffer.put(alpha);
   }

   public static void color(float r, float g, float b, float a) {
      GL11.glColor4f(r, g, b, a);
   }

   public static void setG(float green) {
      ColorSetting.green = green;
   }

   @Override
   public boolean fire() {
      // Only enabled modules see the colour event, and a handler may change the shared channels
      // through the static setters.
      for(Module2 m : Client.game.getModuleManager().getModules()) {
         if(m.isEnabled()) {
            m.onEvent(this);
         }
      }

      return super.fire();
   }

   private static GameException rethrow(GameException e) {
      return e;
   }
}
