/*
 * Declares a listener that receives a text value together with an integer.
 */
package app.linkage;

public interface Callback2 {
   void onEvent(String text, int value);
}
