/*
 * Emits code that stores one of the enclosing method's arguments, chosen by position, into a field
 * named prefix on the object in slot 0. countSlots turns that position into a local-variable slot,
 * and the static form emits nothing.
 */
package app.linkage;

class ArgCount extends Instruction
{
   int count;

   static int countSlots(int count,
     ClassFile2[] types, boolean hasThis)
   {
      ClassFile2 longType = ClassFile2.LONG;
      ClassFile2 doubleType = ClassFile2.DOUBLE;
      // Long and double take two slots each and every other type takes one; e.g. count 2 over
      // {LONG, INT} with hasThis false gives 1 + 2 + 1 = 4.
      int slots = hasThis? 0: 1;
      for(int ix = 0; ix < count; ++ix){
         ClassFile2 type = types[ix];
         if(type == longType || type == doubleType)
            slots += 2;
         else
            slots += 1;
      }
      return slots;
   }

   @Override int execute(ClassFile2 owner,
     String prefix, CodeBuilder cf, Emitter emitter) throws CompileException
   {
      return 0;
   }

   @Override int executeWithArgs(ClassFile2 owner,
     String prefix, CodeBuilder cf, ClassFile2[] args,
     Emitter emitter) throws CompileException
   {
      // A missing argument array, or a position past its end, emits nothing and reports 0.
      if(args == null || count >= args.length)
         return 0;

      cf.loadObject(
        0);
      int slots = countSlots(count,
        args, false);
      int pushed = cf.loadArgument(slots, owner);
      cf.putField(CodeBuilder.OWNER, prefix,
        ArgDescriptor.descriptorOf(owner));
      return pushed + 1;
   }

}
