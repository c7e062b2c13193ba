/*
 * Carries one player id as a long. The id is copied from the Player at construction, or filled in
 * by readFrom after the no-argument constructor.
 */
package app.linkage;

public class InviteStatusRequest extends Packet<InviteStatusReply> {

    private long inviteId;

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeLong(this.inviteId);
    }

    public InviteStatusRequest(Player invited) {
        this.inviteId = invited.getId();
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        inviteId = buffer.readLong();
    }

    public InviteStatusRequest() {
    }

    public long getInviteId() {
        return inviteId;
    }
}
