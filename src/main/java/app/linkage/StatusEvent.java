/*
 * An EntityEvent2 moved into the Defaults.status phase after the base constructor has run.
 */
package app.linkage;

public class StatusEvent extends EntityEvent2 {
   public StatusEvent(Object value) {
      super(value);
      this.state = Defaults.status;
   }
}
