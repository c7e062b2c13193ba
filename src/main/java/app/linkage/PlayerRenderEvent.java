/*
 * Carries a player reference and a partial-tick value to modules. It hands itself to every enabled
 * module in list order, then reports whether any of them cancelled it.
 */
package app.linkage;

public class PlayerRenderEvent extends ForgeEventBase {
   private final EntityRef player;
   private final float partial;

   @Override
   public boolean fire() {
      // Disabled modules are skipped entirely. Modules see the getters' values and may cancel the
      // event.
      for (Module2 module : Client.game.getPointer().getModules()) {
         if (module.isEnabled()) {
            module.dispatch(this);
         }
      }
      // The cancel state is read after all modules have run, so a late module can still cancel.
      return isCancelled();
   }

   /**
    * @return the clientPlayer
    */
   public EntityRef getClientPlayer() {
      return player;
   }

   /**
    * @return the partial
    */
   public float getPartial() {
      return partial;
   }

   /**
    * @param fe
    * @param entity
    * @param partial
    */
   public PlayerRenderEvent(FeatureToggle fe, EntityRef entity, float partial) {
      super(fe);
      this.player = entity;
      this.partial = partial;
   }
}
