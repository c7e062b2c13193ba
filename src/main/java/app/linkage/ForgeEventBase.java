package app.linkage;

public class ForgeEventBase extends CancellableEvent {
   private final FeatureToggle forgeEvent;

   /**
    * Shared by every event instance; setSlots replaces it for all of them.
    */
   private static Widget4[] slots;

   /**
    * @return the slots
    */
   public static Widget4[] getSlots() {
      return slots;
   }

   static {
      if (getSlots() != null) {
         setSlots(new Widget4[5]);
      }
   }

   /**
    * @return the forgeEvent
    */
   public FeatureToggle getForgeEvent() {
      return forgeEvent;
   }

   /**
    * @param e the forge event
    */
   public ForgeEventBase(FeatureToggle e) {
      forgeEvent = e;
   }

   /**
    * @param slots
    *           the slots to set
    */
   public static void setSlots(Widget4[] slots) {
      ForgeEventBase.slots = slots;
   }
}
