/*
 * Reply packet holding one KickResult. The constructor that takes an InviteRequest passes it to
 * the Packet superclass, and the enum is the only field that is written and read.
 */
package app.linkage;

public class InviteReply extends Packet<InviteRequest> {

    private KickResult response;

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeEnum(this.response);
    }

    public InviteReply() {
    }

    public InviteReply(InviteRequest packet, KickResult response) {
        super(packet);
        this.response = response;
    }

    public KickResult getResponse() {
        return response;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        this.response = buffer.readEnum(KickResult.class);
    }
}
