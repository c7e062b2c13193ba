/*
 * Carries one chat message as a Packet: a sender id, its text and a creation time in milliseconds.
 * onAdd writes the three values to a PacketBuffer as long, string, long. onRemove reads them back
 * into the fields in that same order, so the two methods must change together.
 */
package app.linkage;

public class ChatMessage implements Packet {

    private long userId;
    private String message;
    private long timestamp;

    public ChatMessage(long userId, String message) {
        this.userId = userId;
        this.message = message;
        // Stamped when the message is built here; onRemove overwrites it with the value read from
        // the buffer.
        this.timestamp = System.currentTimeMillis();
    }

    public String getMessage() {
        return message;
    }

    /**
     * Leaves every field at its default so onRemove can fill the instance from a buffer.
     */
    public ChatMessage() {
    }

    @Override
    public void onAdd(PacketBuffer packetBuffer) {
        packetBuffer.writeLong(userId);
        packetBuffer.writeString(message);
        packetBuffer.writeLong(timestamp);
    }
    public long getUserId() {
        return userId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void onRemove(PacketBuffer packetBuffer) {
        userId = packetBuffer.readLong();
        message = packetBuffer.readString(255);
        timestamp = packetBuffer.readLong();
    }
}
