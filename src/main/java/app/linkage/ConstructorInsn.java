/*
 * Emits bytecode that constructs an ownerType instance and stores it in a field of the current
 * class. execute writes a static field, and executeWithArgs writes an instance field through local
 * 0. When parameterTypes is set, a String array of those names is built and passed to the
 * constructor. buildDescriptor then picks the constructor signature that matches what
 * executeWithArgs pushed.
 */
package app.linkage;

class ConstructorInsn extends Instruction {
  String[] parameterTypes;

  ClassFile2 ownerType;
  boolean outerInstance;

  @Override
  int execute(ClassFile2 type, String name, CodeBuilder builder, Emitter emitter) throws CompileError {
    builder.newObject(this.ownerType);
    // Duplicates the new reference so that the constructor call consumes one copy and the field
    // store the other.
    builder.emitOpcode(89);
    String desc;
    // The 2 counts the reference and its copy; with parameter names the count becomes 6, because
    // pushParameterArray adds 4.
    int size = 2;
    if (this.parameterTypes == null) {
      desc = "()V";
    } else {
      desc = "([Ljava/lang/String;)V";
      size += pushParameterArray(builder);
    }
    builder.invokeSpecial(this.ownerType, "<init>", desc);
    builder.putStatic(CodeBuilder.CURRENT_CLASS, name, TypeDescriptors.of(type));
    return size;
  }

  @Override
  int executeWithArgs(ClassFile2 type, String name, CodeBuilder builder, ClassFile2[] args,
                      Emitter emitter) throws CompileError {
    builder.loadLocal(0);
    builder.newObject(this.ownerType);
    builder.emitOpcode(89);
    // Local 0 is passed as the leading Object argument, which every descriptor from
    // buildDescriptor starts with.
    builder.loadLocal(0);
    int size = (this.parameterTypes == null) ? 4 : (4 + pushParameterArray(builder));
    if (this.outerInstance) size += ParameterLists.compile(builder, args, 1);
    builder.invokeSpecial(this.ownerType, "<init>", buildDescriptor());
    builder.putField(CodeBuilder.CURRENT_CLASS, name, TypeDescriptors.of(type));
    return size;
  }

  private String buildDescriptor() {
    String desc = "(Ljava/lang/Object;[Ljava/lang/String;[Ljava/lang/Object;)V";
    if (this.parameterTypes == null)
      desc = this.outerInstance ? "(Ljava/lang/Object;[Ljava/lang/Object;)V" : "(Ljava/lang/Object;)V";
    else
      desc = this.outerInstance ? "(Ljava/lang/Object;[Ljava/lang/String;[Ljava/lang/Object;)V" : "(Ljava/lang/Object;[Ljava/lang/String;)V";
    return desc;
  }

  /**
   * Requires parameterTypes to be non-null, and both callers check this first; it returns 4
   * whatever the array length.
   */
  protected final int pushParameterArray(CodeBuilder builder) throws CompileError {
    int count = this.parameterTypes.length;
    builder.pushInt(count);
    builder.newObjectArray("java.lang.String");
    int i = 0;
    // 89 duplicates the array reference, 83 stores the string into it.
    while (i < count) {
      builder.emitOpcode(89);
      builder.pushInt(i);
      builder.pushString(this.parameterTypes[i]);
      builder.emitOpcode(83);
      i++;
    }
    return 4;
  }
}
