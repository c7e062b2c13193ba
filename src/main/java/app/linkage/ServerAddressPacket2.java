/*
 * Encodes an optional server address as a presence boolean followed by the string, which is
 * written only when present; onAdd writes this form and onRemove reads it back.
 */
package app.linkage;

import org.jetbrains.annotations.Nullable;

public class ServerAddressPacket2 implements Listener4 {
    private String serverAddress;

    @Override
    public void onRemove(PacketBuffer zeusPacketBuffer) {
        // When the flag is false the field is left unchanged, so a reused instance keeps its old
        // address instead of becoming null.
        if (zeusPacketBuffer.readBoolean()) serverAddress = zeusPacketBuffer.readString(255);
    }

    @Override
    public void onAdd(PacketBuffer zeusPacketBuffer) {
        zeusPacketBuffer.writeBoolean(serverAddress != null);
        if (serverAddress != null) {
            zeusPacketBuffer.writeString(serverAddress);
        }
    }

    public ServerAddressPacket2(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public ServerAddressPacket2() {
    }

    @Nullable
    public String getServerAddress() {
        return this.serverAddress;
    }
}
