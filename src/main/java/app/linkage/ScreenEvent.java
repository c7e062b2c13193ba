/*
 * An UpdateEvent2 in the Defaults.flags phase whose fire only defers to the parent.
 */
package app.linkage;

public class ScreenEvent extends UpdateEvent2 {
   @Override
   public boolean fire() {
      return super.fire();
   }

   public ScreenEvent(Object value) {
      super(value, Defaults.flags);
   }
}
