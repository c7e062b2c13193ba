/*
 * Holds a player's UUID and username and moves them to and from a packet buffer, UUID first and
 * then the name.
 */
package app.linkage;

import java.util.UUID;

public class PlayerProfile {
    private final String username;
    private final UUID uuid;

    public PlayerProfile(PacketBuffer buffer) {
        this.uuid = buffer.readUuid();
        // Fields must be read in the same order that write emits them; 16 is passed as
        // readString's limit.
        this.username = buffer.readString(16);
    }

    public void write(PacketBuffer buffer) {
        buffer.writeUuid(this.uuid);
        buffer.writeString(this.username);
    }

    public PlayerProfile(UUID targetUuid, String targetUsername) {
        this.uuid = targetUuid;
        this.username = targetUsername;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public String getUsername() {
        return this.username;
    }
}
