/*
 * A motion event fixed to the Defaults.status phase.
 */
package app.linkage;

public class DefaultStateEvent extends MotionEvent {
   public DefaultStateEvent() {
      super(Defaults.status);
   }
}
