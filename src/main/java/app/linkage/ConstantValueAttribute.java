/*
 * Attribute whose content is a single two-byte big-endian constant pool index; copy registers that
 * entry in the target pool and stores the new index.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class ConstantValueAttribute extends ClassAttribute {
    public static final String NAME = "ConstantValue";

    public ConstantValueAttribute(ConstantPool cp, int cvIndex) {
        super(cp, ConstantValueAttribute.NAME);
        byte abyte0[] = new byte[2];

        // Only the low 16 bits of cvIndex are kept, high byte first; 0x0123 becomes the bytes
        // 0x01, 0x23.
        abyte0[0] = (byte) (cvIndex >>> 8);
        abyte0[1] = (byte) cvIndex;
        this.setBytes(abyte0);
    }

    ConstantValueAttribute(ConstantPool cp, int nameIndex, DataInputStream dis) throws IOException {
        super(cp, nameIndex, dis);
    }

    public int getConstantIndex() {
        return BigEndianCodec.readUnsignedShort(this.getBytes(), 0);
    }

    @Override
    public ClassAttribute copy(ConstantPool cp, Map<String, String> classNameMap) {
        ConstantPool cpSrc = this.getConstantPool();

        int index = cpSrc.copyEntry(this.getConstantIndex(), cp, classNameMap);
        return new ConstantValueAttribute(cp, index);
    }
}
