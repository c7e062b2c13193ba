/*
 * Abstract filter over widgets: filter checks that a candidate is an instance of the declared type
 * and passes the subclass's matches test, returning a one-element list on success and null
 * otherwise. A static string array shared by all matchers is set to a two-slot array when the
 * class initializes, if no value has been set.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class TypeMatcher<T extends Widget> {
   private final Class<T> type;
   private static String[] entries;

   public Class<T> getType() {
      return this.type;
   }

   private static GameException passThrough(GameException e) {
      return e;
   }

   public TypeMatcher(Class<T> inputType) {
      this.type = inputType;
   }

   public static void setEntries(String[] values) {
      entries = values;
   }

   public static String[] getEntries() {
      return entries;
   }

   public abstract boolean matches(T candidate);

   public ArrayList<Widget> filter(Widget candidate) {
      try {
         if (!this.getType().isInstance(candidate)) {
            return null;
         }

         // The cast is preceded by the isInstance check above.
         if (!this.matches((T)candidate)) {
            return null;
         }
      } catch (GameException e) {
         throw passThrough(e);
      }

      try {
         // A new list is built on each call, so callers may modify it.
         return new ArrayList<>(Arrays.asList(new Widget[]{candidate}));
      } catch (GameException e) {
         throw passThrough(e);
      }
   }

   static {
      if (getEntries() == null) {
         setEntries(new String[2]);
      }
   }
}
