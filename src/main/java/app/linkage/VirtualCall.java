/*
 * Emits a call to method name on ownerType and stores the result in the field named prefix, typed
 * by owner's descriptor. The static form passes no argument or a String array. The instance form
 * passes the slot-0 object and may add a String array and an Object array of arguments.
 */
package app.linkage;

class VirtualCall extends ConstructorInsn
{
   String name;

   /**
    * Chooses the parameter list; e.g. when parameter types exist and outerInstance is set, the
    * list is Object, String[] and Object[].
    */
   private String buildDescriptor2()
   {
      if(parameterTypes != null) {
         return outerInstance? 
            "(Ljava/lang/Object;[Ljava/lang/String;[Ljava/lang/Object;)": 
            "(Ljava/lang/Object;[Ljava/lang/String;)";
      } else {
         return outerInstance? 
            "(Ljava/lang/Object;[Ljava/lang/Object;)": "(Ljava/lang/Object;)";
      }      
   }

   @Override int execute(ClassFile2 owner,
     String prefix, CodeBuilder cf, Emitter emitter) throws CompileException
   {
      int pushed = 1;
      String argType;
      if(parameterTypes == null)
         argType = "()";
      else {
         argType = "([Ljava/lang/String;)";
         pushed += pushParameterArray(cf);
      }
      String returnType = ArgDescriptor.descriptorOf(owner);
      String descStr = argType + returnType;
      
      cf.invokeMethod(ownerType,
        name, descStr);
      cf.putStatic(CodeBuilder.OWNER, prefix,
        returnType);
      return pushed;
   }

   @Override int executeWithArgs(ClassFile2 owner,
     String prefix, CodeBuilder cf, ClassFile2[] args,
     Emitter emitter) throws CompileException
   {
      // The first slot-0 load is the putField target and the second is the call's Object argument;
      // both are counted in pushed's starting value of 2.
      cf.loadObject(
        0);
      cf.loadObject(
        0);

      int pushed = 2;
      if(parameterTypes == null)
         ;
      else
         pushed += pushParameterArray(cf);

      if(outerInstance)
         pushed += ClassEmitter2.pushArguments(
           cf, args, 1);

      String descStr = buildDescriptor2();
      String returnType = ArgDescriptor.descriptorOf(owner);
      descStr += returnType;

      cf.invokeMethod(ownerType,
        name, descStr);

      cf.putField(CodeBuilder.OWNER, prefix,
        returnType);

      return pushed;
   }

}
