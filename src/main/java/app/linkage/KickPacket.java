/*
 * Carries a DisconnectReason. onAdd writes it as an enum and onRemove reads it back, replacing the
 * current reason. A static key is set to 69 when class setup finds it zero, and computeKey returns
 * 56 only while the key is zero and 0 otherwise.
 */
package app.linkage;

public class KickPacket
	implements Packet
{
	private DisconnectReason reason;
	private static int key;
	
	static
	{
		if (getKey() == 0) {
			setKey(69);
		}
	}
	
	public DisconnectReason getReason()
	{
		return reason;
	}
	
	public KickPacket(DisconnectReason reason)
	{
		this.reason = reason;
	}
	
	public static int computeKey()
	{
		int key = getKey();
		if (key == 0) {
			key = 56;
		} else {
			key = 0;
		}
		return key;
	}
	
	@Override
	public void onAdd(PacketBuffer buffer)
	{
		buffer.writeEnum(reason);
	}
	
	public KickPacket() {}
	
	public static void setKey(int key)
	{
		KickPacket.key = key;
	}
	
	public static int getKey()
	{
		return key;
	}
	
	@Override
	public void onRemove(PacketBuffer buffer)
	{
		reason = buffer.readEnum(DisconnectReason.class);
	}
}
