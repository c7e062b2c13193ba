package app.linkage;

/**
 * Network packet carrying a ping's target type, sender id and location. onAdd writes these in that
 * order and onRemove reads them back in the same order, so the two must stay in step. The
 * no-argument constructor leaves the fields null until onRemove fills them.
 */
public class PingPacket implements Packet {

	private PingTargetType pingTargetType;
	
	private long senderId;
	
	private LocationData pingData;
	
	private static int[] sharedArray = null;
	
	static {
		// Creates a three-element array at class init only if it is still null. It is static, so
		// all instances share it and setSharedArray can replace it.
		if(getSharedArray() == null) {
			setSharedArray(new int[3]);
		}
	}
	
	public static void setSharedArray(int[] sharedArray) {
		PingPacket.sharedArray = sharedArray;
	}
	
	public static int[] getSharedArray() {
		return sharedArray;
	}
	
	@Override
	public void onRemove(PacketBuffer buffer) {
		this.pingTargetType = buffer.readEnum(PingTargetType.class);
		this.senderId = buffer.readLong();
		this.pingData = new LocationData(buffer);
	}

	public long getSenderId() {
		return senderId;
	}

	@Override
	public void onAdd(PacketBuffer buffer) {
		buffer.writeEnum(this.pingTargetType);
		buffer.writeLong(this.senderId);
		this.pingData.write(buffer);
	}

	public LocationData getPingData() {
		return pingData;
	}
	
	public PingPacket() {}
	
	public PingTargetType getPingTargetType() {
		return pingTargetType;
	}

	public PingPacket(PingTargetType pingTargetType, long senderId,
			LocationData pingData) {
		super();
		this.pingTargetType = pingTargetType;
		this.senderId = senderId;
		this.pingData = pingData;
	}

}
