/*
 * Stores bootstrap method entries as big-endian bytes: a two-byte entry count, then for each entry
 * a two-byte index, a two-byte argument count and two bytes per argument. The array constructor
 * encodes IndexedValues into that layout and getBootstrapMethods decodes it back. copy decodes,
 * remaps every index through the constant pools, and re-encodes the result into a new attribute.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class BootstrapMethodsAttribute extends ClassAttribute {
    public static final String NAME = "BootstrapMethods";

    public BootstrapMethodsAttribute(ConstantPool cp, IndexedValues[] bootstrapMethods) {
        super(cp, BootstrapMethodsAttribute.NAME);

        // Size is the two-byte count plus, per entry, four header bytes and two per argument; two
        // entries with one and three arguments give 2 + 6 + 10 = 18 bytes.
        int len = 2;
        byte bytes[];
        for (int i = 0, siz = bootstrapMethods.length; i < siz; i++) {
            len += 4 + 2 * bootstrapMethods[i].values.length;
        }
        bytes = new byte[len];

        // j is the write offset just past the entry count; each entry advances it by 4, then by 2
        // per argument.
        int j = 2;
        BigEndianCodec.writeShort(bootstrapMethods.length, bytes, 0);
        for (int i = 0, siz = bootstrapMethods.length; i < siz; i++) {
            BigEndianCodec.writeShort(bootstrapMethods[i].index, bytes, j);
            BigEndianCodec.writeShort(bootstrapMethods[i].values.length, bytes, j + 2);
            int[] values = bootstrapMethods[i].values;
            j += 4;

            for (int k = 0, siz1 = values.length; k < siz1; k++) {
                BigEndianCodec.writeShort(values[k], bytes, j);
                j += 2;
            }
        }
        this.setBytes(bytes);
    }

    /**
     * Builds new IndexedValues objects and int arrays on every call, so callers may modify the
     * result without touching the stored bytes.
     */
    public IndexedValues[] getBootstrapMethods() {
        // read raw bytes
        int j = 0;
        byte bytes[] = this.getBytes();
        int len = BigEndianCodec.readUnsignedShort(bytes, 0); // number of bootstrap methods
        IndexedValues bsmEntries[] = new IndexedValues[len];

        j += 2;
        for (int i = 0, siz = len; i < siz; i++) {
            int index = BigEndianCodec.readUnsignedShort(bytes, j);
            int natlen = BigEndianCodec.readUnsignedShort(bytes, j + 2);
            int arr[] = new int[natlen];
            j += 4;

            for (int k = 0, siz1 = natlen; k < siz1; k++) {
                arr[k] = BigEndianCodec.readUnsignedShort(bytes, j);
                j += 2;
            }
            bsmEntries[i] = new IndexedValues(index, arr);
        }
        return bsmEntries;
    }

    BootstrapMethodsAttribute(ConstantPool cp, int nameIndex, DataInputStream dis) throws IOException {
        super(cp, nameIndex, dis);
    }

    @Override
    public ClassAttribute copy(ConstantPool cp, Map<String, String> classNameMap) {
        IndexedValues[] bsmEntries = this.getBootstrapMethods();
        ConstantPool cpSrc = this.getConstantPool();

        // Edits the freshly decoded entries in place, replacing the method index and each argument
        // index with the index copyEntry returns for cp.
        for (int i = 0, siz = bsmEntries.length; i < siz; i++) {
            IndexedValues bsmEntry = bsmEntries[i];
            bsmEntry.index = cpSrc.copyEntry(bsmEntry.index, cp, classNameMap);
            for (int j = 0; j < bsmEntry.values.length; j++) {
                bsmEntry.values[j] = cpSrc.copyEntry(bsmEntry.values[j], cp, classNameMap);
            }
        }
        return new BootstrapMethodsAttribute(cp, bsmEntries);
    }
}
