/*
 * Declares a listener that receives event values and reports an associated Class.
 */
package app.linkage;

public interface Callback {
   void onEvent(Object value);

   Class getType();
}
