/*
 * A ReflectiveBridge built around a null object, with no other behaviour.
 */
package app.linkage;

public class NullEvent extends ReflectiveBridge {
   public NullEvent() {
      super(null);
   }
}
