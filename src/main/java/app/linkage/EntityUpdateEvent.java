/*
 * Wraps a raw entity object and dispatches it to the module manager's special module list, then
 * returns the cancelled flag.
 */
package app.linkage;

public class EntityUpdateEvent extends CancellableEvent {
   private Entity2 entity;

   public EntityUpdateEvent(Object value) {
      this.entity = new Entity2(value);
   }

   @Override
   public boolean fire() {
      // No enabled check here: every special module receives the update.
      for(Module2 m : Client.game.getModuleManager().getSpecialModules()) {
         m.onEvent(this);
      }

      return super.fire();
   }

   public Entity2 getEntity() {
      return this.entity;
   }
}
