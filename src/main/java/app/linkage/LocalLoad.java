/*
 * Emits a load of a typed local variable and stores it into a field named prefix. execute stores
 * into a static field, and executeWithArgs stores into a field of the slot-0 object, so its count
 * of 2 includes that object.
 */
package app.linkage;

class LocalLoad extends Instruction
{
   int index;
   ClassFile2 type;

   LocalLoad(ClassFile2 type, int index)
   {
      this.type = type;
      this.index = index;
   }

   @Override int execute(ClassFile2 owner,
     String prefix, CodeBuilder cf, Emitter emitter) throws CompileException
   {
      emitLoad(cf);
      cf.putStatic(CodeBuilder.OWNER, prefix,
        ArgDescriptor.descriptorOf(owner));
      return
        1;
   }

   @Override int executeWithArgs(ClassFile2 owner,
     String prefix, CodeBuilder cf, ClassFile2[] args,
     Emitter emitter) throws CompileException
   {
      cf.loadObject(
        0);
      emitLoad(cf);
      cf.putField(CodeBuilder.OWNER, prefix,
        ArgDescriptor.descriptorOf(owner));
      return
        2;
   }

   /**
    * Primitives load through their type code, and references load through the type itself.
    */
   private void emitLoad(CodeBuilder cf)
   {
      if(type.isPrimitive()) {
         cf.loadPrimitive(
           ((PrimitiveType) type).getTypeCode(),
           index);
      } else {
         cf.loadLocal(type, index);
      }
   }

}
