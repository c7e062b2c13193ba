/*
 * Advances the clock, then passes the event to every enabled module, then fires as a plain
 * cancellable event.
 */
package app.linkage;

public class PreRenderHook extends CancellableEvent {
   @Override
   public boolean fire() {
      // Ticks the clock before dispatch, so modules observe the updated clock.
      Clock.tick();

      for (Module2 m : Client.game.getPointer().getModules()) {
         if (m.isEnabled()) {
            m.dispatch(this);
         }
      }

      return super.fire();
   }
}
