/*
 * Sends a tick carrying a partial-tick value to every enabled module and returns whether any
 * cancelled it.
 */
package app.linkage;

public class TickEvent extends CancellableEvent {
   private final float ticks;

   public TickEvent(float ticks) {
      this.ticks = ticks;
   }

   private static GameException rethrow(GameException e) {
      return e;
   }

   public float getTicks() {
      return this.ticks;
   }

   @Override
   public boolean fire() {
      for(Module2 m : Client.game.getModuleManager().getModules()) {
         if(m.isEnabled()) {
            m.onEvent(this);
         }
      }

      // Returned directly, which matches the base fire.
      return this.isCancelled();
   }
}
