package app.linkage;

// Walks a byte-coded structure; subclasses override the visit hooks.
class CodeWalker {
    byte[] code;

    CodeWalker(byte[] code) {
        this.code = code;
    }

    int advance(int pos) throws Exception { return readTriple(pos); }

    int dispatch(int pos, int unused) throws Exception { return step(pos); }

    void visitOp(int opcode, int arg) throws Exception {}

    int applyRepeated(int pos, int unused, int times) throws Exception {
        for (int k = 0; k < times; k++) pos = skipOperand(pos);
        return pos;
    }

    int walkBlock(int pos, int times) throws Exception {
        for (int k = 0; k < times; k++) pos = step(pos);
        return pos;
    }

    void visitCall(int opcode, int arg) throws Exception {}

    void visitTriple(int opcode, int arg1, int arg2) throws Exception {}

    void visitRepeat(int count, int value) throws Exception {
        for (int k = 0; k < count; k++) value = skipWord(value);
    }

    final void start() throws Exception {
        visitRepeat(code[0] & 0xFF, 1);
    }

    final void begin() throws Exception {
        skipWord(0);
    }

    final int skipWord(int pos) throws Exception {
        return applyN(
                pos + 2,
                BigEndianCodec.readUnsignedShort(code, pos)
        );
    }

    final int readTriple(int pos) throws Exception {
        return applyRepeated(
                pos + 4,
                BigEndianCodec.readUnsignedShort(code, pos),
                BigEndianCodec.readUnsignedShort(code, pos + 2));
    }

    // Reads one tagged element and returns the position after it.
    final int step(int pos) throws Exception {
        int opcode = code[pos] & 0xFF;
        if (opcode == 101) {
            visitTriple(
                    pos,
                    BigEndianCodec.readUnsignedShort(code, pos + 1),
                    BigEndianCodec.readUnsignedShort(code, pos + 3));
            return pos + 5;
        } else {
            if (opcode == 99) {
                visitCall(
                        pos,
                        BigEndianCodec.readUnsignedShort(code, pos + 1));
                return pos + 3;
            } else {
                try {
                    if (opcode == 64) {
                        return advance(pos + 1);
                    }
                } catch (Exception e) {
                    throw rethrow(e);
                }

                if (opcode == 91) {
                    return walkBlock(
                            pos + 3,
                            BigEndianCodec.readUnsignedShort(code, pos + 1));
                } else {
                    visitOp(
                            opcode,
                            BigEndianCodec.readUnsignedShort(code, pos + 1));
                    return pos + 3;
                }
            }
        }
    }

    int applyN(int pos, int times) throws Exception {
        for (int k = 0; k < times; k++) pos = readTriple(pos);
        return pos;
    }

    private static Exception rethrow(Exception e) { return e; }

    final int skipOperand(int pos) throws Exception {
        return dispatch(
                pos + 2,
                BigEndianCodec.readUnsignedShort(code, pos));
    }
}
