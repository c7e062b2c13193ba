/*
 * Generic holder whose getItem always returns null for any type.
 */
package app.linkage;

public class Holder2<T> {
   T getItem() {
      return null;
   }
}
