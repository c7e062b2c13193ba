/*
 * Carries a source record and an entity to modules. It dispatches itself to each enabled module in
 * order and returns whether any cancelled it.
 */
package app.linkage;

public class SourcedEntityEvent extends ForgeEventBase {

   private Record source;
   private Entity2 entity;

   /**
    * @param fe
    * @param source
    * @param entity
    */
   public SourcedEntityEvent(FeatureToggle fe, Record source, Entity2 entity) {
      super(fe);
      this.source = source;

      this.entity = entity;
   }

   @Override
   public boolean fire() {
      // Only enabled modules receive the event, in the order getModules returns them.
      for (Module2 module : Client.game.getPointer().getModules()) {
         if (module.isEnabled()) {
            module.dispatch(this);
         }
      }
      // Read after every module has run.
      return isCancelled();
   }

   public Record getSource() {
      return source;
   }

   /**
    * @return the entity
    */
   public Entity2 getEntity() {
      return entity;
   }
}
