/*
 * Wraps the raw bytes of an annotation method's default value and converts them to and from a
 * ValueNode tree. Reads always reparse the stored bytes with ValueNodeParser. Writes serialize a
 * ValueNode through DataOut and replace the bytes, so putValue and resolve are parse, modify and
 * write-back cycles. Copying into another pool goes through CodeWriter2, which rewrites the value
 * against the target pool and the class name map.
 */
package app.linkage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class AnnotationDefaultAttribute extends ClassAttribute {
    public static final String NAME = "AnnotationDefault";

    public AnnotationDefaultAttribute(ConstantPool cp, byte[] bytes) {
        super(cp, AnnotationDefaultAttribute.NAME, bytes);
    }

    public AnnotationDefaultAttribute(ConstantPool cp) {
        // Supplies two zero bytes as the initial content.
        this(cp, new byte[]{0, 0});
    }

    AnnotationDefaultAttribute(ConstantPool cp, int nameIndex, DataInputStream dis) throws IOException {
        super(cp, nameIndex, dis);
    }

    /**
     * Reparses the stored bytes on every call; any parse failure is rethrown as a RuntimeException
     * that carries only the original exception's text.
     */
    public ValueNode getDefaultValue() {
        try {
            ValueNodeParser parser = new ValueNodeParser(this.bytes, this.pool);
            return parser.parseValue();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * The bytes are replaced only after val.write and dos.finish both succeed; an IOException
     * leaves the old content in place and is rethrown unchecked.
     */
    public void setDefaultValue(ValueNode val) {
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        DataOut dos = new DataOut(buff, this.pool);
        try {
            val.write(dos);
            dos.finish();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.setBytes(buff.toByteArray());
    }

    @Override
    public ClassAttribute copy(ConstantPool cp, Map<String, String> classNameMap) {
        // CodeWriter2 reads from this pool and writes into cp, starting at offset zero of the
        // value bytes, and its output becomes the new attribute's content.
        CodeWriter2 reader = new CodeWriter2(this.bytes, this.pool, cp, classNameMap);

        try {
            reader.copyValue(0);

            return new AnnotationDefaultAttribute(cp, reader.toBytes());
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    @Override
    void putValue(String name, String val) {
        try {
            ValueNode vn = this.getDefaultValue();
            vn.putValue(name, val);
            this.setDefaultValue(vn);
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    void resolve(Map<String, String> nameMap) {
        try {
            ValueNode vn = this.getDefaultValue();
            vn.resolve(nameMap);
            this.setDefaultValue(vn);
        } catch (Exception e) {
            // do nothing
        }
    }

    @Override
    public String toString() {
        // Parses on each call, so malformed bytes make toString throw.
        return this.getDefaultValue().toString();
    }
}
