/*
 * Produces a copy of a class-file byte region whose constant references point into another
 * constant pool. As the inherited walk reaches each item, the overridden callbacks write tags,
 * indices and lengths into a fresh array the size of the source. Class entries are copied into the
 * target pool with the name replacements applied, while string indices pass through unchanged.
 * finish must run before toResult to fill the leading two-byte value.
 */
package app.linkage;

import java.util.Map;

class ConstantEntryWriter extends ByteWriter {
   ConstantPool symbols;
   ConstantPool reader;
   Map<String, String> replacements;
   byte[] data;

   @Override
   public void finish() {
      // Copies the first unsigned 16-bit value of the source verbatim, since no callback writes
      // bytes 0 and 1.
      BigEndianCodec.writeShort(BigEndianCodec.readUnsignedShort(this.source, 0), this.data, 0);
      super.finish();
   }

   @Override
   public void writeClassTag(int offset, int classIndex) {
      this.data[offset] = 7;
      // Tag 7 is the JVM CONSTANT_Class tag; the index written after it is the one copyEntry
      // returns for the target pool, not the source index.
      BigEndianCodec.writeShort(this.reader.copyEntry(classIndex, this.symbols, this.replacements), this.data, offset + 1);
   }

   @Override
   public void writeStringTag(int offset, int stringIndex) {
      // Tag 8 is CONSTANT_String; its index is kept as is, with no copy into the target pool.
      this.data[offset] = 8;
      BigEndianCodec.writeShort(stringIndex, this.data, offset + 1);
   }

   @Override
   public void putByte(int offset, byte value) {
      this.data[offset] = value;
   }

   @Override
   public int writeLength(int offset, int length, int count) {
      // The length is written as a short four bytes before offset, ahead of the inherited
      // handling.
      BigEndianCodec.writeShort(length, this.data, offset - 4);
      return super.writeLength(offset, length, count);
   }

   @Override
   public int writeShortAt(int offset, int position, int value, boolean wide) {
      BigEndianCodec.writeShort(value, this.data, offset - 2);
      return super.writeShortAt(offset, position, value, wide);
   }

   public ByteVector toResult() {
      return new ByteVector(this.symbols, this.data);
   }

   ConstantEntryWriter(ByteVector vec, ConstantPool pool, Map<String, String> map) {
      super(vec);
      this.reader = vec.getConstantPool();
      this.data = new byte[this.source.length];
      this.symbols = pool;
      this.replacements = map;
   }
}
