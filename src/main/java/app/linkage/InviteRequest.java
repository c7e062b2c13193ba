/*
 * Carries the invited player's id as a single long. The no-argument constructor leaves the id at
 * zero until readFrom restores what writeTo wrote.
 */
package app.linkage;

public class InviteRequest extends Packet<InviteReply> {

    private long inviteId;

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeLong(this.inviteId);
    }

    public InviteRequest(Player invited) {
        this.inviteId = invited.getId();
    }

    public InviteRequest() {
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        this.inviteId = buffer.readLong();
    }

    public long getInviteId() {
        return inviteId;
    }
}
