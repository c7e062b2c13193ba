/*
 * A Coder that copies one source byte and writes its int value big-endian right after it, five
 * bytes in all. Before the base Coder's own accumulate runs, the value is recomputed through
 * adjust with the Coder's base.
 */
package app.linkage;

class ByteIntEncoder extends Coder {
    int value;

    ByteIntEncoder(final int tag, final int value) {
        super(tag);
        this.value = value;
    }

    @Override
    int encode(final int sourcePos, final byte[] source, final int destPos, final byte[] dest) {
        dest[destPos] = source[sourcePos];
        BigEndianCodec.writeInt(this.value, dest, destPos + 1);
        return 5;
    }

    @Override
    void accumulate(final int position, final int length, final boolean encoding) {
        this.value = adjust(this.base, this.value, position, length, encoding);
        super.accumulate(position, length, encoding);
    }
}
