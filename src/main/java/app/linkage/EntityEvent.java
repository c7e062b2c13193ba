/*
 * Carries an already wrapped entity to every enabled module, then returns whether any of them
 * cancelled it.
 */
package app.linkage;

public class EntityEvent extends CancellableEvent {
   private final Entity2 entity;

   @Override
   public boolean fire() {
      // Disabled modules are skipped, so only active features can cancel the event.
      for(Module2 m : Client.game.getModuleManager().getModules()) {
         if(m.isEnabled()) {
            m.onEvent(this);
         }
      }

      return super.fire();
   }

   public Entity2 getEntity() {
      return this.entity;
   }

   private static GameException rethrow(GameException e) {
      return e;
   }

   public EntityEvent(Entity2 entity) {
      this.entity = entity;
   }
}
