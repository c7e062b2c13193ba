/*
 * Reply packet holding one PromoteResult. It is built with an InviteStatusRequest that goes to the
 * superclass constructor, and the enum is the only value written and read.
 */
package app.linkage;

public class InviteStatusReply extends Packet<InviteStatusRequest> {

    private PromoteResult response;

    public PromoteResult getResponse() {
        return response;
    }

    public InviteStatusReply(InviteStatusRequest packet, PromoteResult response) {
        super(packet);
        this.response = response;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        this.response = buffer.readEnum(PromoteResult.class);
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeEnum(this.response);
    }

    public InviteStatusReply() {
    }

}
