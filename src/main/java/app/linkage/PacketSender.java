/*
 * Sends a packet built from integer coordinates, yaw, pitch and the unwrapped Camera2 through the
 * runtime reached via Client.runtime.
 */
package app.linkage;

public class PacketSender extends ReflectiveBridge {
    public PacketSender(Object target) {
        super(target);
    }

    /**
     * Sends the packet.
     */
    public static void sendPacket(int x, int y, int z, float yaw, float pitch, Camera2 material) {
        Client.runtime.current().packets.send(x, y, z, yaw, pitch, material.unwrap());
    }

}
