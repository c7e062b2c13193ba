/*
 * Big-endian conversion between ints and byte arrays at a given offset, for 16-bit and 32-bit
 * values. Writers store the most significant byte first, and readers rebuild the value in that
 * same order. Only Java's own array bounds checks guard the offsets.
 */
package app.linkage;

public class BigEndianCodec {

	public static void writeInt(int value, byte[] buffer, int offset) {
		// Each shift moves the wanted byte into the low eight bits, and the cast keeps only those,
		// so 0x12345678 becomes 12 34 56 78.
		buffer[offset] = (byte)(value >>> 24);
		buffer[offset + 1] = (byte)(value >>> 16);
		buffer[offset + 2] = (byte)(value >>> 8);
		buffer[offset + 3] = (byte)(value >>> 0);
	}

	public static int readShort(byte[] buffer, int offset) {
		int i = offset;
		// The high byte is not masked, so its sign carries over: bytes FF FE read as -2 here, but
		// as 65534 through readUnsignedShort.
		int k = buffer[i++] << 8;
		k |= buffer[i++] & 0xFF;
		return k;
	}

	public static void writeShort(int value, byte[] buffer, int offset) {
		buffer[offset] = (byte)(value >>> 8);
		buffer[offset + 1] = (byte)(value >>> 0);
	}
	
	/**
	 * Copies four raw bytes without decoding them, so byte order is kept as it is.
	 */
	static void copyInt(byte[] source, int sourceOffset, byte[] destination, int destinationOffset) {
		destination[destinationOffset] = source[sourceOffset];
		destination[destinationOffset + 1] = source[sourceOffset + 1];
		destination[destinationOffset + 2] = source[sourceOffset + 2];
		destination[destinationOffset + 3] = source[sourceOffset + 3];
	}
	
    public static int readInt(byte[] buffer, int offset) {
        int i = offset;
        int k = buffer[i++] << 24;
        k |= (buffer[i++] & 0xFF) << 16;
        k |= (buffer[i++] & 0xFF) << 8;
        k |= (buffer[i++] & 0xFF);
        return k;
    }
    
    public static int readUnsignedShort(byte[] buffer, int offset) {
    	int i = offset;
    	int k = (buffer[i++] & 0xFF) << 8;
    	k |= buffer[i++] & 0xFF;
    	return k;
    }
}
