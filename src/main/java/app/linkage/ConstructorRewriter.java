/*
 * Rewrites object creation of ownerClass into creation of className, one instruction at a time. A
 * matching NEW gets its class operand replaced, and the constructor INVOKESPECIAL that follows is
 * pointed at a method ref with the same name and type on the new class. pendingNewCount pairs the
 * two, and resetState must run before each method so the count and the cached pool indexes start
 * from zero.
 */
package app.linkage;

public final class ConstructorRewriter extends Context5 {
   private String ownerClass;
   private int lastSigIndex;
   private int rewrittenIndex;
   private int classIndex;
   private String className;
   /**
    * Counts NEWs rewritten but not yet matched by a constructor call; an INVOKESPECIAL is
    * redirected only while this is positive.
    */
   private int pendingNewCount;

   @Override
   public void resetState(ConstantPool constPool, MethodState methodMetadata) {
      this.pendingNewCount = 0;
      this.rewrittenIndex = 0;
      this.lastSigIndex = 0;
      this.classIndex = 0;
   }

   @Override
   public int rewriteInstruction(ClassFile2 clazz, int pos, Assembler assembler, ConstantPool constPool) throws CompileException {
      int opcode = assembler.byteAt(pos);
      // NEW (187) must be followed by DUP (89); its class is replaced
      if (opcode == 187) {
         int index = assembler.readU16(pos + 1);
         if (!constPool.getClassName(index).equals(this.ownerClass)) {
            return pos;
         }

         if (assembler.byteAt(pos + 3) != 89) {
            throw new CompileException("NEW followed by no DUP was found");
         }

         // The class entry is added lazily, once per reset, and reused for every later NEW; a
         // positive pendingNewCount guarantees it is set before any INVOKESPECIAL uses it.
         if (this.classIndex == 0) {
            this.classIndex = constPool.addClassInfo(this.className);
         }

         assembler.writeU16(this.classIndex, pos + 1);
         ++this.pendingNewCount;
      } else if (opcode == 183) {
         // INVOKESPECIAL of the matching constructor is redirected to the new class
         int index = assembler.readU16(pos + 1);
         if (constPool.isConstructor(this.ownerClass, index) != 0 && this.pendingNewCount > 0) {
            int nameAndType = constPool.getNameAndType(index);
            // The method ref is rebuilt only when the constructor signature differs from the
            // previous one, so repeated calls of one constructor share a pool entry.
            if (this.lastSigIndex != nameAndType) {
               this.lastSigIndex = nameAndType;
               this.rewrittenIndex = constPool.addMethodRefInfo(this.classIndex, nameAndType);
            }

            assembler.writeU16(this.rewrittenIndex, pos + 1);
            --this.pendingNewCount;
         }
      }

      return pos;
   }

   public ConstructorRewriter(Context5 next, String ownerClass, String className) {
      super(next);
      this.ownerClass = ownerClass;
      this.className = className;
   }
}
