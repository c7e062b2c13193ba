/*
 * Instruction for a fixed string that pushes the string and stores it into a field named prefix.
 * execute stores into a static field, and executeWithArgs stores into a field of the slot-0
 * object, so its count of 2 includes that object.
 */
package app.linkage;

class StringConstant extends Instruction
{
   String value;

   StringConstant(String s)
   {
      value = s;
   }

   @Override int execute(ClassFile2 owner,
     String prefix, CodeBuilder cf, Emitter emitter) throws CompileException
   {
      cf.pushString(value);
      cf.putStatic(CodeBuilder.OWNER, prefix,
        ArgDescriptor.descriptorOf(owner));
      return 1;
   }

   @Override int executeWithArgs(ClassFile2 owner,
     String prefix, CodeBuilder cf, ClassFile2[] args,
     Emitter emitter) throws CompileException
   {
      cf.loadObject(
        0);
      cf.pushString(value);
      cf.putField(CodeBuilder.OWNER, prefix,
        ArgDescriptor.descriptorOf(owner));
      return 2;
   }

   @Override int evaluateOn(ConstantPool pool,
     ClassFile2 symbol)
   {
      // Only a java.lang.String target gets a pool entry; any other type gives 0.
      return symbol.getName().equals(
        "java.lang.String")? pool.addString(
        value): 0;
   }

}
