/*
 * An UpdateEvent2 in the Defaults.status phase whose fire only defers to the parent.
 */
package app.linkage;

public class ScreenUpdateEvent extends UpdateEvent2 {
   public ScreenUpdateEvent(Object value) {
      super(value, Defaults.status);
   }

   @Override
   public boolean fire() {
      return super.fire();
   }
}
