/*
 * Cancels itself whenever the module manager holds a BlockOutlineModule, so callers skip the
 * toggled action in that case.
 */
package app.linkage;

public class ToggleEvent extends CancellableEvent {
   /**
    * The argument is not stored, so this behaves like the no-argument constructor.
    */
   public ToggleEvent(Object value) {
   }

   public static Object getVisibility() {
      // Makes a fresh Toggle from the world physics engine with no arguments, enables it and
      // returns the raw object, so each call produces a new instance.
      Toggle e = new Toggle(Client.game.getWorldManager().physics.engine.create(new Object[0]));
      e.setEnabled(true);
      return e.getValue();
   }

   private static GameException rethrow(GameException e) {
      return e;
   }

   @Override
   public boolean fire() {
      if(!Client.game.getModuleManager().hasModule(BlockOutlineModule.class)) {
         return super.fire();
      } else {
         this.setCancelled(true);
         return super.fire();
      }
   }

   public ToggleEvent() {
   }
}
