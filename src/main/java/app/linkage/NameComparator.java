/*
 * Orders FieldInfo objects by their entries' names, using the natural ordering of String.
 */
package app.linkage;

import java.util.Comparator;

class NameComparator implements Comparator<FieldInfo> {
   @Override
   public int compare(FieldInfo o1, FieldInfo o2) {
      return o1.getEntry().getName().compareTo(o2.getEntry().getName());
   }
}
