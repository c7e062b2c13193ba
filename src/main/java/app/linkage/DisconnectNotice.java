/*
 * Carries a session id taken from a Player and a text reason. writeTo and readFrom move the two
 * fields in the same order, long then string, so a written notice reads back field for field.
 */
package app.linkage;

public class DisconnectNotice extends Packet<DisconnectNoticeReply> {

    private long sessionId;
    private String reason;

    private static boolean READY;

    static {
        // READY starts false when the class loads, so this block leaves it true for every later
        // isReady call.
        if (!isReady()) {
            setReady(true);
        }
    }

    public DisconnectNotice(Player receiver, String message) {
        this.sessionId = receiver.getId();
        this.reason = message;
    }

    public static void setReady(boolean ready) {
        READY = ready;
    }

    @Override
    public void writeTo(PacketBuffer buffer) {
        buffer.writeLong(sessionId);
        buffer.writeString(reason);
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public void readFrom(PacketBuffer buffer) {
        this.sessionId = buffer.readLong();
        this.reason = buffer.readString(255);
    }

    public DisconnectNotice() {
    }

    public static boolean isReady() {
        return READY;
    }

    public static boolean isNotReady() {
        return !isReady();
    }
}
