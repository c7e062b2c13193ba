/*
 * Reads and edits a line number table kept as bytes: a two-byte entry count followed by four-byte
 * entries, read through getPcAt and getLineNumber. Lookups scan the entries linearly to map a line
 * to a pc, a pc to an exact line, or a pc to its nearest entry. shiftPcs rewrites pcs in place,
 * and copy duplicates the bytes without using the pool or the class name map.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class LineNumberTableAttribute extends ClassAttribute {
    public static final String NAME = "LineNumberTable";

    private LineNumberTableAttribute(ConstantPool pool, byte[] bytes) {
        super(pool, LineNumberTableAttribute.NAME, bytes);
    }

    public int getEntryCount() {
        return BigEndianCodec.readUnsignedShort(this.bytes, 0);
    }

    public int getPcAt(int i) {
        return BigEndianCodec.readUnsignedShort(this.bytes, 4 * i + 4);
    }

    public int getLineNumber(int i) {
        return BigEndianCodec.readUnsignedShort(this.bytes, 4 * i + 2);
    }

    public int getPcForLine(int line) {
        int n = this.getEntryCount();
        int i = 0;
        while (i < n) {
            if (line < this.getLineNumber(i)) {
                if (i == 0) {
                    return this.getPcAt(0);
                } else {
                    return this.getPcAt(i - 1);
                }
            }
            i++;
        }
        return this.getPcAt(i - 1);
    }

    /**
     * Only an exact pc match counts; -1 means no entry has that pc.
     */
    public int findLine(int pc) {
        int n = this.getEntryCount();
        for (int i = 0; i < n; i++) {
            if (pc == this.getPcAt(i))
                return this.getLineNumber(i);
        }
        return -1;
    }

    /**
     * Picks the entry with the smallest pc at or after the given pc, or, if there is none, the
     * entry with the largest pc before it. For pcs 0, 5, 12 and pc 7 the offsets are -7, -2 and 5,
     * so pc 12 wins. start gets that entry's pc and end its line; with no entries, start is pc and
     * end is 0.
     */
    public Range lookupLine(int pc) {
        int n = this.getEntryCount();
        int min = 0;
        int line = 0;

        if (n > 0) {
            min = this.getPcAt(0) - pc;
            line = this.getLineNumber(0);
        }
        for (int i = 1; i < n; i++) {
            int off = this.getPcAt(i) - pc;
            // Keeps the current choice unless the new offset is a closer non-negative one, any
            // non-negative one replacing a negative one, or a closer negative one while the
            // current offset is also negative.
            if ((off >= 0 || off <= min) && (off < 0 || off >= min && min >= 0))
                continue;
            min = off;
            line = this.getLineNumber(i);
        }

        Range r = new Range();
        r.end = line;
        r.start = pc + min;
        return r;
    }

    /**
     * With pc 10 and offset 3, pcs 8, 10, 15 become 8, 10, 18, or 8, 13, 18 when allowEqual is
     * set.
     */
    void shiftPcs(int pc, int offset, boolean allowEqual) {
        int n = this.getEntryCount();
        for (int i = 0; i < n; i++) {
            int index = 2 + 4 * i;
            int p = BigEndianCodec.readUnsignedShort(this.bytes, index);
            if (p > pc || allowEqual && p == pc)
                BigEndianCodec.writeShort(p + offset, this.bytes, index);
        }
    }

    @Override
    public ClassAttribute copy(ConstantPool cp, Map<String, String> classNameMap) {
        byte[] abyte0 = this.bytes;
        int n = abyte0.length;
        byte[] newBytes = new byte[n];
        for (int i = 0, len = n; i < len; i++)
            newBytes[i] = abyte0[i];

        return new LineNumberTableAttribute(cp, newBytes);
    }

    LineNumberTableAttribute(ConstantPool cp, int nameIndex, DataInputStream dis) throws IOException {
        super(cp, nameIndex, dis);
    }
}
