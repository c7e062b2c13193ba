/*
 * A cancellable event storing a value, a count and a flag. It has no accessors or fire override,
 * so firing uses the inherited behaviour.
 */
package app.linkage;

public class ValueHolder2 extends CancellableEvent {
   private int count;
   private Object value;
   private boolean enabled;

   public ValueHolder2(Object v, int c, boolean b) {
      this.value = v;
      this.count = c;
      this.enabled = b;
   }
}
