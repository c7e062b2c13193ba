/*
 * Replaces stores to the field picked out by findFieldType with an INVOKESTATIC of an accessor
 * whose descriptor begins with an Object parameter followed by the field's type. For PUTFIELD the
 * receiver is already below the value, and the three-byte call overwrites the three-byte store in
 * place. A PUTSTATIC first gets a null pushed beneath the value, so both forms call the accessor
 * with the same argument shape.
 */
package app.linkage;

public final class FieldStoreRewriter extends InsnRewriter {
   @Override
   public int rewriteInstruction(ClassFile2 clazz, int pos, Assembler assembler, ConstantPool constPool) throws BytecodeException {
      int opcode = assembler.byteAt(pos);
      // Only PUTFIELD (181) and PUTSTATIC (179) are rewritten
      if (opcode != 181 && opcode != 179) {
         return pos;
      } else {
         int index = assembler.readU16(pos + 1);
         String typeDesc = findFieldType(clazz.getClassPool(), constPool, this.fieldClass, this.fieldName, this.isPrivate, index);
         // A null type means this is not a store to the targeted field, so the instruction is left
         // untouched.
         if (typeDesc == null) {
            return pos;
         } else {
            if (opcode == 179) {
               // A static store gets a null receiver pushed below the value
               MethodState methodMetadata = assembler.getMethodState();
               assembler.moveTo(pos);
               char c = typeDesc.charAt(0);
               // For one-slot values, ACONST_NULL then SWAP puts null below the value, which needs
               // one extra stack slot.
               if (c != 'J' && c != 'D') {
                  int gap = assembler.insertGap(2);
                  assembler.writeByte(1, gap);
                  assembler.writeByte(95, gap + 1);
                  methodMetadata.setMaxStack(methodMetadata.getMaxStack() + 1);
               } else {
                  // Long and double values take two slots and cannot be swapped, so ACONST_NULL,
                  // DUP_X2 and POP leave null below them, needing two extra slots at the peak.
                  int gap = assembler.insertGap(3);
                  assembler.writeByte(1, gap);
                  assembler.writeByte(91, gap + 1);
                  assembler.writeByte(87, gap + 2);
                  methodMetadata.setMaxStack(methodMetadata.getMaxStack() + 2);
               }

               // The inserted bytes move the store, so its position is read again before the store
               // is overwritten.
               pos = assembler.next();
            }

            // Replace the store with an INVOKESTATIC (184) of the accessor method
            int classIndex = constPool.addClassInfo(this.accessorClass);
            String desc = "(Ljava/lang/Object;" + typeDesc + "";
            int methodIndex = constPool.addMethodRef(classIndex, accessorName, desc);
            assembler.writeByte(184, pos);
            assembler.writeU16(methodIndex, pos + 1);
            return pos;
         }
      }
   }

   public FieldStoreRewriter(Context5 next, KeyedEntry field, String className, String methodName) {
      super(next, field, className, methodName);
   }
}
