/*
 * Packet carrying a player's id and a held slot index. It is written as a long followed by an int
 * and read back in the same order.
 */
package app.linkage;

public class HeldItemPacket implements Packet {

    public int getHeldSlot() {
        return this.heldSlot;
    }

    private long timestamp;
    private int heldSlot;


    public HeldItemPacket(final Player player, final int heldSlot) {
        // The timestamp field stores player.getId(), not a time value.
        this.timestamp = player.getId();
        this.heldSlot = heldSlot;
    }

    /**
     * Empty instance that onRemove fills from a buffer.
     */
    public HeldItemPacket() {
    }

    @Override
    public void onRemove(PacketBuffer buf) {
        this.timestamp = buf.readLong();
        this.heldSlot = buf.readInt();
    }

    @Override
    public void onAdd(PacketBuffer buf) {
        buf.writeLong(this.timestamp);
        buf.writeInt(this.heldSlot);
    }

    public long getTimestamp() {
        return this.timestamp;
    }
}
