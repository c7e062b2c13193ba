/*
 * Assembles a class file in an ExpandingBuffer that starts with the magic number and version and
 * is shared with the ClassLayout. The MessageBuilder and AttributeTable are built on that layout.
 * Callers fill these parts through the getters, then finish with either write, which streams the
 * buffer and the remaining sections to a DataOutputStream, or toBytes, which appends them to the
 * same buffer and returns its bytes. Both call layout.end first. Both then emit the access flags,
 * the this and super indexes, the interfaces, the pool, the attribute table and the extra
 * attributes, each list preceded by its two-byte count.
 */
package app.linkage;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builder object for class files
 */
public class ClassFileBuilder {
    int size;
    int index;
    private ClassLayout layout;
    private MessageBuilder pool;
    private AttributeTable attributeTable;
    private ExpandingBuffer buffer;

    public ClassFileBuilder(int major, int minor) {

        buffer = new ExpandingBuffer(512);
        // The class-file magic number, then the minor version before the major one, as the
        // class-file format orders them.
        buffer.writeInt(0xcafebabe);
        buffer.writeShort(minor);
        buffer.writeShort(major);
        layout = new ClassLayout(buffer);
        pool = new MessageBuilder(layout);
        attributeTable = new AttributeTable(layout);
    }

    public MessageBuilder getPool() {
        return pool;
    }

    public AttributeTable getAttributeTable() {
        return attributeTable;
    }

    public ClassLayout getLayout() {
        return layout;
    }

    public void write(DataOutputStream dos, int access, int thisc, int superc, int interfaces[], ExtraData attrs) throws IOException {
        layout.end();

        buffer.writeTo(dos);
        dos.writeShort(access);
        dos.writeShort(thisc);
        dos.writeShort(superc);

        // A null interfaces array is written as a zero count.
        if (interfaces == null) {
            dos.writeShort(0);
        } else {
            int n = interfaces.length;
            dos.writeShort(n);
            for (int i = 0; i < n; i++) {
                dos.writeShort(interfaces[i]);
            }
        }
        dos.writeShort(pool.getCount());
        pool.writeTo(dos);

        // Write attribute table
        dos.writeShort(attributeTable.getCount());
        attributeTable.writeTo(dos);

        // Null extra attributes are likewise written as a zero count.
        if (attrs == null) {
            dos.writeShort(0);
        } else {
            dos.writeShort(attrs.getCount());
            attrs.writeTo(dos);
        }
    }

    /**
     * Get the bytes of the class file
     */
    public byte[] toBytes(int access, int thisc, int superc, int interfaces[], ExtraData attrs) {
        // Unlike write, everything after the header is appended to the builder's own buffer, so
        // the returned array is that buffer's full content.
        layout.end();

        buffer.writeShort(access);
        buffer.writeShort(thisc);
        buffer.writeShort(superc);

        if (interfaces == null) {
            buffer.writeShort(0);
        } else {
            int n = interfaces.length;
            buffer.writeShort(n);
            for (int i = 0; i < n; i++) {
                buffer.writeShort(interfaces[i]);
            }
        }

        // Reserves room for the pool and the attribute table in one step; the six extra bytes
        // cover the two counts written here and the extra-attribute count written by writeInfo.
        buffer.ensureCapacity(pool.getSize() + attributeTable.getSize() + 6);
        // IOExceptions from writing into the in-memory buffer are ignored.
        try {
            buffer.writeShort(pool.getCount());
            pool.writeTo(buffer);

            // Write attribute table
            buffer.writeShort(attributeTable.getCount());
            attributeTable.writeTo(buffer);
        } catch (IOException ignored) {
        }
        writeInfo(buffer, attrs, 0);

        return buffer.toByteArray();
    }

    /**
     * Writes k plus the number of extra attributes as the count, then the attributes; with null
     * attrs only k is written. toBytes passes 0, so there the count is just attrs.getCount().
     */
    static void writeInfo(ExpandingBuffer buffer, ExtraData attrs, int k) {
        if (attrs == null) {
            buffer.writeShort(k);
        } else {
            buffer.writeShort(k + attrs.getCount());
            DataOutputStream extraDos = new DataOutputStream(buffer);
            try {
                attrs.writeTo(extraDos);
                extraDos.flush();
            } catch (IOException ignored) {
            }
        }
    }
}
