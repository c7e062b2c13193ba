/*
 * Growable array of Visitor entries that never holds two with equal keys. addChain walks a chain
 * through next and appends each entry whose key is new, keeping the order of first appearance.
 * toArray returns a copy trimmed to the current size.
 */
package app.linkage;

final class UniqueList {
  private Visitor[] items = new Visitor[INITIAL_CAPACITY];

  private int size;

  private static final int INITIAL_CAPACITY = 6;

  private boolean contains(Visitor path) {
    for (int i = 0; i < this.size; i++) {
      // Linear scan over the stored entries, so adding n entries costs up to n squared key
      // comparisons.
      if (this.items[i].key.equals(path.key))
        return true;
    }
    return false;
  }

  void addChain(Visitor path) {
    while (path != null) {
      if (!contains(path))
        append(path);
      path = ((Visitor)path).next;
    }
  }

  private void append(Visitor path) {
    if (this.size >= this.items.length) {
      // Grows by six slots at a time, the same as the initial capacity.
      Visitor[] grown = new Visitor[this.items.length + 6];
      System.arraycopy(this.items, 0, grown, 0, this.size);
      this.items = grown;
    }
    this.items[this.size++] = path;
  }

  Visitor[] toArray() {
    Visitor[] result = new Visitor[this.size];
    System.arraycopy(this.items, 0, result, 0, this.size);
    return result;
  }
}
