/*
 * A ValueHolder that only forwards its value to the parent constructor.
 */
package app.linkage;

public class ValueBox extends ValueHolder {
   public ValueBox(Object value) {
      super(value);
   }
}
