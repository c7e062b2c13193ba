/*
 * Drives one 3D render pass per distinct partial-tick value. First the interpolation is refreshed.
 * Then enabled modules get a pre pass, followed by the main pass with the pointer view disabled
 * and the viewport set to the tick value. Finally the pointer state is restored, the scale may be
 * reset, and the GL colour is set back to opaque white.
 */
package app.linkage;

import org.lwjgl.opengl.GL11;

public class Render3DEvent extends CancellableEvent {
   private final float ticks;
   /**
    * Shared by all instances. The starting value of -1 means the first fire is dispatched unless
    * its tick value is itself -1.
    */
   private static float lastTicks = -1.0F;
   private final DrawContext matrixStack;
   private static String[] args;

   public float getTicks() {
      return this.ticks;
   }

   /**
    * With this constructor there is no matrix stack, so getMatrixStack returns null for handlers.
    */
   public Render3DEvent(float ticks) {
      this(null, ticks);
   }

   public DrawContext getMatrixStack() {
      return this.matrixStack;
   }

   public static void setArgs(String[] args) {
      Render3DEvent.args = args;
   }

   public static String[] getArgs() {
      return args;
   }

   public Render3DEvent(DrawContext matrixStack, float ticks) {
      this.matrixStack = matrixStack;
      this.ticks = ticks;
   }

   @Override
   public boolean fire() {
      // Firing twice in a row with the same tick value, say 0.5, dispatches once; the second call
      // returns false without running any module.
      if(this.ticks == lastTicks) {
         return false;
      } else {
         Renderer.updateInterpolation();

         for(Module2 m : Client.game.getModuleManager().getModules()) {
            if(m.isEnabled()) {
               m.onPreEvent(this);
            }
         }

         // Pointer enabling is saved and switched off only around the main pass, so the pre pass
         // runs with whatever state was set before.
         boolean pointerEnabled = StateFacade.getPointerView().isEnabled();
         StateFacade.getPointerView().setEnabled(false);
         StateFacade.getSizeView().setViewport(this.ticks, 0);

         for(Module2 m : Client.game.getModuleManager().getModules()) {
            if(m.isEnabled()) {
               m.onEvent(this);
            }
         }

         StateFacade.getPointerView().setEnabled(pointerEnabled);
         // The scale goes back to 1.0 only when the pointer view reports a count above zero.
         if(StateFacade.getPointerView().getCount() > 0) {
            StateFacade.getSizeView().setScale(1.0D);
         }

         // Resets the GL colour to opaque white so colours set by modules do not carry over into
         // later drawing.
         GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
         // Recorded only after a full dispatch, so the skip check compares against the last tick
         // value that was actually rendered.
         lastTicks = this.ticks;
         return this.isCancelled();
      }
   }

   private static GameException rethrow(GameException e) {
      return e;
   }

   static {
      setArgs(null);
   }
}
