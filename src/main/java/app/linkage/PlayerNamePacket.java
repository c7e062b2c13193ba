/*
 * Carries a sender id and a display name between peers. onAdd writes the long and then the string,
 * and onRemove reads them back in that same order.
 */
package app.linkage;

public class PlayerNamePacket
implements Packet {
    private long senderId;
    private String displayName;

    @Override
    public void onAdd(PacketBuffer packetBuffer) {
        packetBuffer.writeLong(this.senderId);
        packetBuffer.writeString(this.displayName);
    }

    public long getSenderId() {
        return this.senderId;
    }

    @Override
    public void onRemove(PacketBuffer packetBuffer) {
        this.senderId = packetBuffer.readLong();
        // The read passes 16 as the string length limit, while the write passes none.
        this.displayName = packetBuffer.readString(16);
    }

    public PlayerNamePacket(Sender sender, String displayName) {
        this.senderId = sender.getId();
        this.displayName = displayName;
    }

    /**
     * Leaves both fields unset until onRemove fills them from a buffer.
     */
    public PlayerNamePacket() {
    }

    public String getDisplayName() {
        return this.displayName;
    }
}
