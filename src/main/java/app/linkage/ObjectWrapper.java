/*
 * A ReflectiveBridge over a given object that adds nothing of its own.
 */
package app.linkage;

public class ObjectWrapper extends ReflectiveBridge {
   public ObjectWrapper(Object value) {
      super(value);
   }
}
