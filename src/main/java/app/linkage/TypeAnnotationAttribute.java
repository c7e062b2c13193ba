/*
 * Wraps the raw bytes of a JVM RuntimeVisibleTypeAnnotations or RuntimeInvisibleTypeAnnotations
 * attribute and handles the constant references inside them. read builds a new attribute whose
 * bytes are re-encoded against another constant pool with name replacements. The entry methods run
 * a remapping pass over this attribute's bytes with its own pool. Any failure from either pass is
 * rethrown wrapped in RuntimeException.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TypeAnnotationAttribute extends ClassAttribute {
   public static final String VISIBLE_ATTRIBUTE = "RuntimeVisibleTypeAnnotations";
   public static final String INVISIBLE_ATTRIBUTE = "RuntimeInvisibleTypeAnnotations";

   @Override
   public ClassAttribute read(ConstantPool constantPool, Map<String, String> map) {
      // The parser gets both this.info and this.source, and its output bytes, not info, become the
      // new attribute's body.
      TableCodeWriter parser = new TableCodeWriter(this.info, this.source, constantPool, map);

      try {
         parser.process();
         return new TypeAnnotationAttribute(constantPool, this.getName(), parser.toByteArray());
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   public int getTypeAnnotationCount() {
      // The attribute body begins with the annotation count as an unsigned big-endian 16-bit
      // value.
      return BigEndianCodec.readUnsignedShort(this.info, 0);
   }

   @Override
   void addEntries(Map<String, String> map) {
      this.putEntries(map);
   }

   @Override
   void putEntry(String key, String value) {
      // A one-pair map lets a single replacement share the bulk remapping path.
      HashMap pairs = new HashMap();
      pairs.put(key, value);
      this.putEntries(pairs);
   }

   @Override
   void putEntries(Map<String, String> map) {
      // The pass works against this attribute's own pool, not the pool given to read.
      AttributeRemapper reader = new AttributeRemapper(this.info, this.getConstantPool(), map);

      try {
         reader.process();
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   public TypeAnnotationAttribute(ConstantPool pool, String name, byte[] info) {
      super(pool, name, info);
   }

   TypeAnnotationAttribute(ConstantPool pool, int namePos, DataInputStream stream) throws IOException {
      super(pool, namePos, stream);
   }
}
