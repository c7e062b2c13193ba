/*
 * Emits code that stores a fixed double into a field of the current class, statically via execute
 * or through local 0 via executeWithArgs. It can also add the value to a constant pool.
 */
package app.linkage;

class DoubleConstInsn extends Instruction {
  double value;

  @Override
  int executeWithArgs(ClassFile2 type, String name, CodeBuilder builder, ClassFile2[] args,
                      Emitter emitter) throws CompileError {
    builder.loadLocal(0);
    builder.pushDouble(this.value);
    builder.putField(CodeBuilder.CURRENT_CLASS, name, TypeDescriptors.of(type));
    return 3;
  }

  DoubleConstInsn(double value) {
    this.value = value;
  }

  @Override
  int execute(ClassFile2 type, String name, CodeBuilder builder, Emitter emitter) throws CompileError {
    builder.pushDouble(this.value);
    builder.putStatic(CodeBuilder.CURRENT_CLASS, name, TypeDescriptors.of(type));
    return 2;
  }

  /**
   * Adds a pool entry only when the type is DOUBLE_TYPE, and returns 0 for any other type.
   */
  @Override
  int evaluateOn(ConstantPool pool, ClassFile2 type) {
    return type == ClassFile2.DOUBLE_TYPE ? pool.addDouble(this.value) : 0;
  }

  /**
   * Accepts only the descriptor D.
   */
  @Override
  void reportError(String name) throws CompileError {
    if (!name.equals("D")) throw new CompileError("type mismatch");
  }
}
