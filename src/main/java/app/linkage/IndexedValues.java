/*
 * Mutable holder pairing an index with an int array, which is stored as given without copying.
 */
package app.linkage;

public class IndexedValues {
    public int index;
    public int[] values;

    public IndexedValues(int index, int[] values) {
       super();
       this.index = index;
       this.values = values;
    }
 }
