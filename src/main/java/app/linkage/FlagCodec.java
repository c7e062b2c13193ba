package app.linkage;

/**
 * Writes opcode 19 followed by the value, once.
 */
class FlagCodec extends Coder {

    int value;
    boolean fresh;

    FlagCodec(int position, int value) {
        super(position);
        this.value = value;
        // Starts true so that the first consumeFirst call succeeds.
        fresh = true;
    }

    @Override
    boolean consumeFirst() {
        // Only true on the first call
        if (fresh) {
            fresh = false;
            return true;
        }
        return false;
    }

    @Override
    int size() {
        return 1;
    }

    @Override
    int encode(int opcode, byte[] source, int offset, byte[] target) {
        target[offset] = 19;
        BigEndianCodec.writeShort(value, target, offset + 1);
        return 2;
    }
}
