package app.linkage;

/**
 * Sends an overlay holder to enabled modules and returns whether any cancelled it.
 */
public class OverlayEvent extends CancellableEvent {
   private final ResourceHolder event;
   /**
    * Taken from event.getValue() once, at construction, so later changes to the holder's value do
    * not show up here.
    */
   private final Object overlayType;

   private static GameException rethrow(GameException e) {
      return e;
   }

   public ResourceHolder getEvent() {
      return this.event;
   }

   public Object getOverlayType() {
      return this.overlayType;
   }

   /**
    * The holder must be non-null, because its value is read right away.
    */
   public OverlayEvent(ResourceHolder event) {
      this.event = event;
      this.overlayType = event.getValue();
   }

   @Override
   public boolean fire() {
      for(Module2 m : Client.game.getModuleManager().getModules()) {
         if(m.isEnabled()) {
            m.onEvent(this);
         }
      }

      return this.isCancelled();
   }
}
