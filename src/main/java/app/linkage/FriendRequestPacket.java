/*
 * Carries one ChannelSource: onAdd writes it into a PacketBuffer, and onRemove replaces it with
 * one read from the buffer.
 */
package app.linkage;

public class FriendRequestPacket implements Listener4 {
    private ChannelSource request;

    public ChannelSource getRequest() {
        return this.request;
    }

    public FriendRequestPacket(ChannelSource friendRequest) {
        this.request = friendRequest;
    }

    /**
     * onAdd needs request to be set, either by the other constructor or by an earlier onRemove.
     */
    public FriendRequestPacket() {
    }

    @Override
    public void onAdd(PacketBuffer zeusPacketBuffer) {
        this.request.writeTo(zeusPacketBuffer);
    }

    @Override
    public void onRemove(PacketBuffer zeusPacketBuffer) {
        this.request = new ChannelSource(zeusPacketBuffer);
    }
}
