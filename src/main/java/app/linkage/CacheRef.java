/*
 * Soft reference that also carries a key, so once the collector clears the value and enqueues the
 * reference, the key still names its entry.
 */
package app.linkage;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

class CacheRef<K, V> extends SoftReference<V>
{
   public K key;

   private static <K, V> CacheRef<K, V> createRef(K key, V value,
     ReferenceQueue<V> refQueue)
   {
      // A null value produces no reference, and the caller gets null.
      return value == null? null: new CacheRef<K, V>(key, value,
        refQueue);
   }

   private CacheRef(K key, V value, ReferenceQueue<V> queue)
   {
      super(value, queue);
      this.key = key;
   }

   static CacheRef create(Object key, Object value, ReferenceQueue refQueue)
   {
      return createRef(key, value, refQueue);
   }
}
