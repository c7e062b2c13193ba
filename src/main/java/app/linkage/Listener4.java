/*
 * Callback pair notified when a packet buffer is added or removed.
 */
package app.linkage;

public interface Listener4 {
   void onRemove(PacketBuffer buffer);

   void onAdd(PacketBuffer buffer);
}
