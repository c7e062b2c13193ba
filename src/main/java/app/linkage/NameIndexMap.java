/*
 * Maps names to integer indexes and reports -1 for names that are absent.
 */
package app.linkage;

import java.util.HashMap;

public final class NameIndexMap extends HashMap<String, Integer> {
   private static final long serialVersionUID = 1L;

   public void putIndex(String name, int idx) {
      super.put(name, idx);
   }

   public int indexOf(String name) {
      // A name stored with a null value through the inherited put passes containsKey and then
      // fails when the value is unboxed.
      return this.containsKey(name) ? (Integer)this.get(name) : -1;
   }
}
