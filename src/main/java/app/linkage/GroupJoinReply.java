/*
 * Carries a group leader's id and an accepted flag. writeTo writes the long and then the boolean,
 * and readFrom reads them back in that same order, which both ends must keep.
 */
package app.linkage;

public class GroupJoinReply extends Packet<JoinResponsePacket> {

    private long leaderId;
    private boolean accepted;

    public GroupJoinReply(Player groupLeader, boolean accepted) {
        this.leaderId = groupLeader.getId();
        this.accepted = accepted;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        this.leaderId = buffer.readLong();
        this.accepted = buffer.readBoolean();
    }

    public long getLeaderId() {
        return leaderId;
    }

    public boolean isAccepted() {
        return accepted;
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeLong(this.leaderId);
        buffer.writeBoolean(this.accepted);
    }

    public GroupJoinReply() {
    }
}
