/*
 * An entity-wrapping motion event in the Defaults.status phase. It is not dispatched at all while
 * ScreenHelper reports a screen open, and in that case it reports not cancelled.
 */
package app.linkage;

public class DefaultBlockEvent extends MotionEvent3 {
   public DefaultBlockEvent(Object value) {
      super(new Entity2(value), Defaults.status);
   }

   private static GameException rethrow(GameException e) {
      return e;
   }

   @Override
   public boolean fire() {
      // With a screen open, handlers never see the event and the caller gets false.
      if(ScreenHelper.isOpen()) {
         return false;
      } else {
         return super.fire();
      }
   }
}
