/*
 * Wraps a raw object as a DrawContext. Each fire emits a Render3DEvent and then a TickEvent.
 */
package app.linkage;

public class HolderTrigger extends CancellableEvent {

   private final DrawContext holder;

   /**
    * @param rhs
    */
   public HolderTrigger(Object rhs) {
      this.holder = new DrawContext(rhs);
   }

   @Override
   public boolean fire() {
      // Read once, so both events see the same partial-tick value.
      float pt = StateFacade.getHandleView().getPartialTicks();
      new Render3DEvent(holder, pt).fire();
      new TickEvent(pt).fire();
      return super.fire();
   }
}
