/*
 * Rewrites one instruction whose operands must start on a 4-byte boundary. writeTo copies the
 * opcode byte, writes zero padding, a big-endian default offset and a subclass-supplied body, and
 * shifts the buffer for any padding growth. computePadding grows the padding when the address
 * moves, and applyShift keeps the stored jump offsets in step.
 */
package app.linkage;

abstract class PaddedBlock extends Coder {
	int[] offsets;
	int padding;
	int offset;
	Buffer buffer;

	void shiftOffsets(int pc, int len) throws BytecodeException {
		buffer.shift(address+pc, len);
		if (offset == pc)
			offset -= len;

		for (int i=0; i<offsets.length; i++)
			if (offsets[i] == pc)
				offsets[i] -= len;
	}

	@Override
	int getPaddedLength() {
		return padding - (3 - (originalAddress & 3));
	}

	PaddedBlock(int address, int offset, int[] offsets, Buffer buffer) {
		super(address);
		// These are the bytes needed after the opcode byte to reach a 4-byte boundary: address 5
		// gives 3 - 1 = 2, so the operands start at 8.
		this.padding = 3 - (address & 3);
		this.offset = offset;
		this.offsets = offsets;
		this.buffer = buffer;
	}

	@Override
	void applyShift(int pc, int len, boolean after) {
		int ma = address;
		this.offset = adjustOffset(ma, this.offset, pc, len, after);

		int[] offsets = this.offsets;
		int numOffsets = offsets.length;
		for (int i=0; i<numOffsets; i++)
			offsets[i] = adjustOffset(ma, offsets[i], pc, len, after);

		super.applyShift(pc, len, after);
	}

	@Override
	int writeTo(int offset, byte[] classData, int destOffset, byte[] dest) throws BytecodeException {
		int off = destOffset;

		int pad = 3 - (address & 3);
		int len = padding - pad;

		// This is the position just past the block as laid out at originalAddress, where the extra
		// len bytes are inserted.
		int doff = 5 + (3-(originalAddress&3)) + bodyLength();
		if (len > 0)
			shiftOffsets(doff, len);

		dest[off++] = classData[offset];
		for ( ; pad-- > 0 ; )
			dest[off ++] = 0;

		BigEndianCodec.writeInt(this.offset, dest, off);
		off += 4;

		int bodyLen = encodeBody(off, dest);
		off += bodyLen;

		for ( ; len-- > 0 ; )
			dest[off ++] = 0;


		return 5 + (3 - (originalAddress & 3)) + bodyLen;
	}

	abstract int bodyLength();

	@Override
	int computePadding() {
		int calcpad = 3 - (address & 3);
		if (calcpad > padding) {
			int diff = calcpad - padding;
			padding = calcpad;
			return diff;
		}
		return 0;
	}

	abstract int encodeBody(int start, byte[] out);

}
