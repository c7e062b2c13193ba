/*
 * Emits code that stores a fixed long into a current-class field, statically via execute (count 2)
 * or through local 0 via executeWithArgs (count 3).
 */
package app.linkage;

class LongConstInsn extends Instruction {
  long value;

  @Override
  int executeWithArgs(ClassFile2 type, String name, CodeBuilder builder, ClassFile2[] args,
                      Emitter emitter) throws CompileError {
    builder.loadLocal(0);
    builder.pushLong(this.value);
    builder.putField(CodeBuilder.CURRENT_CLASS, name, TypeDescriptors.of(type));
    return 3;
  }

  LongConstInsn(long value) {
    this.value = value;
  }

  /**
   * Accepts only the descriptor J.
   */
  @Override
  void reportError(String name) throws CompileError {
    if (!name.equals("J")) throw new CompileError("type mismatch");
  }

  /**
   * Adds a pool entry only for LONG_TYPE, and returns 0 otherwise.
   */
  @Override
  int evaluateOn(ConstantPool pool, ClassFile2 type) {
    return type == ClassFile2.LONG_TYPE ? pool.addLong(this.value) : 0;
  }

  @Override
  int execute(ClassFile2 type, String name, CodeBuilder builder, Emitter emitter) throws CompileError {
    builder.pushLong(this.value);
    builder.putStatic(CodeBuilder.CURRENT_CLASS, name, TypeDescriptors.of(type));
    return 2;
  }
}
