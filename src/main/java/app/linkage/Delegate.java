/*
 * Base for instructions whose value comes from invoke, which has the emitter produce it. execute
 * stores that value into a static field named prefix, and executeWithArgs stores it into the
 * same-named field of the object in slot 0. Both methods wrap a VisitException as a
 * CompileException and report the builder's stack size.
 */
package app.linkage;

abstract class Delegate extends Instruction
{
   int execute(ClassFile2 owner,
     String prefix, CodeBuilder cf, Emitter emitter)
     throws CompileException
   {
      try {
         invoke(emitter);
         cf.putStatic(CodeBuilder.OWNER, prefix,
           ArgDescriptor.descriptorOf(owner));
         return cf.stackSize();
      } catch(VisitException e) {
         throw new CompileException(
           e);
      }
   }

   abstract void invoke(Emitter emitter) throws VisitException;

   int executeWithArgs(ClassFile2 owner,
     String prefix, CodeBuilder cf, ClassFile2[] args,
     Emitter emitter) throws CompileException
   {
      try {
         // Slot 0 goes on the stack before the value, so putField finds its target object beneath
         // it.
         cf.loadObject(
           0);
         invoke(emitter);
         cf.putField(CodeBuilder.OWNER, prefix,
           ArgDescriptor.descriptorOf(owner));
         return cf.stackSize();
      } catch(VisitException e) {
         throw new CompileException(
           e);
      }
   }

   /**
    * Converts a literal token into a constant-pool entry of the symbol's type and returns the
    * pool's result, or 0 when the pair does not match. For example, integer 5 for FLOAT becomes
    * addFloat(5.0f), while a float literal for an int type gives 0.
    */
   int pushValue(ConstantPool pool,
     ClassFile2 symbol, Token value)
   {
      if(symbol.isPrimitive()) {
         if(value instanceof IntegerLiteral) {
            long lval = ((IntegerLiteral) value).getLongValue();
            // Primitives other than double, float, long and void take the integer narrowed to int.
            if(symbol == ClassFile2.DOUBLE)
               return pool.addDouble((double) lval);
            else if(symbol == ClassFile2.FLOAT)
               return pool.addFloat((float) lval);
            else if(symbol == ClassFile2.LONG)
               return pool.addLong(lval);
            else if(symbol != ClassFile2.VOID)
               return pool.addInt((int) lval);
         } else if(value instanceof FloatLiteral) {
            double dval = ((FloatLiteral) value).getDoubleValue();
            if(symbol == ClassFile2.FLOAT)
               return pool.addFloat((float) dval);
            else if(symbol == ClassFile2.DOUBLE)
               return pool.addDouble(dval);
         }
      } else if(value instanceof StringLiteral) {
         if(symbol.getName().equals(
           "java.lang.String"))
            return pool.addString(((StringLiteral) value).getValue());
      }
      return 0;
   }

}
