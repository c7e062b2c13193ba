/*
 * Wraps a collection target and reads it through CollectionBridge with the runtime's collections
 * registry. toList builds a fresh list of CombatTarget wrappers and, depending on the version,
 * either iterates the bridge's iterable or fetches a fixed set of entries.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class Collection2 extends Camera2 {
  public void setSorted(final boolean sorted) {
    CollectionBridge.setSorted(Runtime.get().collections, target, sorted);
  }
  public ArrayList<CombatTarget> toList() {
    ArrayList<CombatTarget> list = new ArrayList<CombatTarget>();
    // Above version 15 every element of the iterable is wrapped, so the list size follows the
    // collection.
    if (VersionInfo.getVersion() > 15) {
      Iterable<?> loadedObjects = getIterable();
      Iterator<?> iterator = loadedObjects.iterator();
      try { while (iterator.hasNext()) {
        list.add(new CombatTarget(iterator.next()));
      }
      } catch (final GameException e) { throw rethrow(e); }
    }
    else {
      // At version 15 or below exactly four entries are fetched, at indices 1, 2, 3 and 4, and
      // index 0 is never read.
      try { for (int i : new int[] { 1, 2, 3, 4 })
      list.add(getEntry(i));
      } catch (final GameException e1) { throw rethrow(e1); }
    }
    return list;
  }
  private static GameException rethrow(final GameException ignore) { return ignore; }
  public Collection2(final Object target) {
    super(target);
  }
  public CombatTarget getEntry(final int i) {
    return new CombatTarget(CollectionBridge.getEntry(Runtime.get().collections, target, i));
  }
  public Iterable getIterable() {
    return (Iterable) CollectionBridge.getIterable(Runtime.get().collections, target);
  }
  public boolean isEmpty() {
    return CollectionBridge.isEmpty(Runtime.get().collections, target);
  }
  public Map getMap() {
    return CollectionBridge.getMap(Runtime.get().collections, target);
  }
}
