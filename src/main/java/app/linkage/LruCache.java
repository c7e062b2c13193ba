/*
 * Keeps at most 200 metrics entries, notifying the owning cache with each eldest entry's count.
 */
package app.linkage;

import java.util.LinkedHashMap;
import java.util.Map;

class LruCache extends LinkedHashMap<Object, Metrics> {
    final Cache owner;

    LruCache(Cache cache, int i, float f, boolean flag) {
        super(i, f, flag);
        owner = cache;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, Metrics> entry) {
        Metrics metrics = entry.getValue();
        if (metrics != null) {
            Cache.evict(owner, metrics.count);
        }
        // Removes the eldest entry once the map holds over 200; the third constructor argument
        // chooses access order (least recently used) or insertion order.
        return size() > 200;
    }
}
