/*
 * A RenderEvent moved into the Defaults.status phase after the base constructor has set its own
 * state.
 */
package app.linkage;

public class ObjectEventB extends RenderEvent {
   public ObjectEventB(Object value) {
      super(value);
      this.state = Defaults.status;
   }
}
