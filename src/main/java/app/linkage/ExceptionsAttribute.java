/*
 * Holds an Exceptions attribute as bytes: a two-byte count followed by two-byte class constant
 * indexes. Entries can be read or set either as class names, resolved through the pool, or as raw
 * indexes. copy builds a new attribute on the target pool and remaps each index with copyEntry.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class ExceptionsAttribute extends ClassAttribute {
    public static final String NAME = "Exceptions";

    public ExceptionsAttribute(ConstantPool cp) {
        super(cp, ExceptionsAttribute.NAME);
        // An empty list: a zero count and no indexes.
        this.bytes = new byte[]{0, 0};
    }

    private ExceptionsAttribute(ConstantPool cp, ExceptionsAttribute ea, Map<String, String> classNameMap) {
        super(cp, ExceptionsAttribute.NAME);
        this.copyFrom(ea, classNameMap);
    }

    ExceptionsAttribute(ConstantPool cp, int nameIndex, DataInputStream dis) throws IOException {
        super(cp, nameIndex, dis);
    }

    public String[] getExceptions() {
        byte abyte0[] = this.bytes;
        int n = abyte0.length;

        // Returns null, not an empty array, when there are no entries; the number of names comes
        // from the array length rather than the stored count, so six bytes give 6 / 2 - 1 = 2.
        if (n <= 2)
            return null;

        String as[] = new String[n / 2 - 1];
        int i = 0;
        for (int j = 2; j < n; ) {
            int k = (abyte0[j++] & 0xff) << 8 | abyte0[j++] & 0xff;
            as[i++] = this.pool.getClassInfo(k);
        }
        return as;
    }

    public void setExceptions(String as[]) {
        int n = as.length;
        byte abyte0[] = new byte[2 + 2 * n];

        BigEndianCodec.writeShort(n, abyte0, 0);
        for (int i = 0; i < n; i++) {

            int exceptionIndex = this.pool.addClassInfo(as[i]);
            BigEndianCodec.writeShort(exceptionIndex, abyte0, 2 + 2 * i);
        }

        this.bytes = abyte0;
    }

    public int[] getExceptionIndexes() {
        byte abyte0[] = this.bytes;
        int n = abyte0.length;
        // Same null-on-empty rule and length-derived count as getExceptions.
        if (n <= 2) {
            return null;
        } else {
            int ai[] = new int[n / 2 - 1];
            int i = 0;
            for (int j = 2; j < n; ) {
                byte byte0 = abyte0[j++];
                byte byte1 = abyte0[j++];
                ai[i++] = (byte0 & 0xff) << 8 | byte1 & 0xff;
            }

            return ai;
        }
    }

    /**
     * The indexes are stored as given, without checking them against the pool.
     */
    public void setIndexes(int indexes[]) {
        int n = indexes.length;
        byte abyte0[] = new byte[2 + 2 * n];

        BigEndianCodec.writeShort(n, abyte0, 0);
        for (int i = 0; i < n; i++) {

            BigEndianCodec.writeShort(indexes[i], abyte0, 2 + 2 * i);
        }

        this.bytes = abyte0;
    }

    /**
     * Derived from the byte length, so the empty two-byte form gives 0.
     */
    public int getCount() {
        return this.bytes.length / 2 - 1;
    }

    /**
     * i is zero-based; entry i sits at byte 2 + 2i, so entry 1 is read from bytes 4 and 5.
     */
    public int getExceptionIndex(int i) {
        int j = 2 + 2 * i;
        byte abyte0[] = this.bytes;
        byte byte0 = abyte0[j++];
        byte byte1 = abyte0[j++];
        return (byte0 & 0xff) << 8 | byte1 & 0xff;
    }

    @Override
    public ClassAttribute copy(ConstantPool cp, Map<String, String> classNameMap) {
        return new ExceptionsAttribute(cp, this, classNameMap);
    }

    private void copyFrom(ExceptionsAttribute ea, Map<String, String> classNameMap) {
        ConstantPool cpSrc = ea.pool;
        ConstantPool cpDest = this.pool;

        byte[] srcBytes = ea.bytes;
        int j = srcBytes.length;
        byte[] destBytes = new byte[j];
        // The count bytes are copied verbatim because remapping changes the indexes, not their
        // number.
        destBytes[0] = srcBytes[0];
        destBytes[1] = srcBytes[1];

        for (int i = 2; i < j; i += 2) {
            int k1 = BigEndianCodec.readUnsignedShort(srcBytes, i);
            int k2 = cpSrc.copyEntry(k1, cpDest, classNameMap);
            BigEndianCodec.writeShort(k2, destBytes, i);
        }
        this.bytes = destBytes;
    }
}
