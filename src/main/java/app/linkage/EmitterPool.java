/*
 * Keeps one EntityQueue per integer id in a concurrent map and runs update, render and dispose
 * passes over all of them. getOrCreate makes a queue the first time an id is used and reconfigures
 * its position and orientation on every call. renderAll first drains each queue's pending entries
 * by rendering them. It then drains the finished entries, finishing each one and dropping it from
 * the queue's entry collection.
 */
package app.linkage;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class EmitterPool {
   private final Map<Integer, EntityQueue> emitters = new ConcurrentHashMap();

   private EmitterPool() {
   }

   /**
    * The AccessMarker argument only gates construction and is not stored.
    */
   EmitterPool(AccessMarker access) {
      this();
   }

   public EntityQueue getOrCreate(int id, double x, double y, double z, float yaw, float pitch) {
      // An existing queue is reused, so a later call with the same id overwrites the position of
      // that queue.
      if(!this.emitters.containsKey(id)) {
         this.emitters.put(id, new EntityQueue(id));
      }

      EntityQueue queue = this.emitters.get(id);
      queue.configure(x, y, z, yaw, pitch);
      return queue;
   }

   public void clear() {
      this.emitters.clear();
   }

   public EntityQueue get(int id) {
      return this.emitters.get(id);
   }

   public void updateAll() {
      Iterator keys = this.emitters.keySet().iterator();

      while(keys.hasNext()) {
         Integer key = (Integer)keys.next();
         this.emitters.get(key).update();
      }

   }

   public void renderAll() {
      Iterator keys = this.emitters.keySet().iterator();

      while(keys.hasNext()) {
         Integer key = (Integer)keys.next();
         EntityQueue queue = this.emitters.get(key);

         while(queue.getPending().size() > 0) {
            RenderEntry pending = (RenderEntry)queue.getPending().poll();
            pending.render();
         }

         while(queue.getFinished().size() > 0) {
            RenderEntry finished = (RenderEntry)queue.getFinished().poll();
            finished.finish();
            EntityQueue.entriesOf(queue).remove(finished);
         }
      }

   }

   public void disposeAll() {
      Iterator keys = this.emitters.keySet().iterator();

      while(keys.hasNext()) {
         Integer key = (Integer)keys.next();
         this.emitters.get(key).dispose();
      }

   }

   /**
    * Returns the key whose queue holds an entry with the given id, or -1 when no queue does; if
    * several do, the first key in map iteration order wins.
    */
   public int findEmitterIndex(int entryId) {
      Iterator keys = this.emitters.keySet().iterator();

      while(keys.hasNext()) {
         Integer key = (Integer)keys.next();
         Iterator entries = EntityQueue.entriesOf(this.emitters.get(key)).iterator();

         while(entries.hasNext()) {
            RenderEntry entry = (RenderEntry)entries.next();
            if(RenderEntry.idOf(entry) == entryId) {
               return key;
            }
         }
      }

      return -1;
   }
}
