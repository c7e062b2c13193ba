/*
 * Carries an id taken from a link object plus an optional address string. onAdd writes the id, a
 * presence boolean and the string if present, and onRemove reads them back in that same order.
 */
package app.linkage;

import org.jetbrains.annotations.Nullable;

public class ServerAddressPacket implements Listener4 {

    private String serverAddress;
    private long timestamp;

    public ServerAddressPacket() {
    }

    public ServerAddressPacket(CallSiteLinker18 link, String address) {
        this.timestamp = link.getId();
        this.serverAddress = address;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @Nullable
    public String getServerAddress() {
        return this.serverAddress;
    }

    @Override
    public void onAdd(PacketBuffer buffer) {
        buffer.writeLong(this.timestamp);
        // The boolean tells the reader whether a string follows, so a null address is sent without
        // any string data.
        boolean flag = this.serverAddress != null;
        buffer.writeBoolean(flag);
        if (this.serverAddress != null) {
            buffer.writeString(this.serverAddress);
        }
    }

    @Override
    public void onRemove(PacketBuffer buffer) {
        this.timestamp = buffer.readLong();
        if (buffer.readBoolean()) {
            // When the flag is false the address is left as it was, which is null on a freshly
            // constructed packet.
            this.serverAddress = buffer.readString(128);
        }
    }
}
