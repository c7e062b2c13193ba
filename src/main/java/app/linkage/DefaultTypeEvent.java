/*
 * Entity-wrapping motion event in the Defaults.flags phase, skipped and reported as not cancelled
 * while a screen is open.
 */
package app.linkage;

public class DefaultTypeEvent extends MotionEvent3 {
   @Override
   public boolean fire() {
      if(ScreenHelper.isOpen()) {
         return false;
      } else {
         return super.fire();
      }
   }

   public DefaultTypeEvent(Object value) {
      // The raw value is wrapped in Entity2 before it reaches MotionEvent3.
      super(new Entity2(value), Defaults.flags);
   }

   private static GameException rethrow(GameException e) {
      return e;
   }
}
