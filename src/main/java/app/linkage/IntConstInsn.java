/*
 * Emits code that stores a fixed int into a current-class field, statically or through local 0,
 * and adds the value to a constant pool.
 */
package app.linkage;

class IntConstInsn extends Instruction {
  int value;

  @Override
  int execute(ClassFile2 type, String name, CodeBuilder builder, Emitter emitter) throws CompileError {
    builder.pushInt(this.value);
    builder.putStatic(CodeBuilder.CURRENT_CLASS, name, TypeDescriptors.of(type));
    return 1;
  }

  IntConstInsn(int value) {
    this.value = value;
  }

  @Override
  int executeWithArgs(ClassFile2 type, String name, CodeBuilder builder, ClassFile2[] args,
                      Emitter emitter) throws CompileError {
    builder.loadLocal(0);
    builder.pushInt(this.value);
    builder.putField(CodeBuilder.CURRENT_CLASS, name, TypeDescriptors.of(type));
    return 2;
  }

  /**
   * Unlike the double and long forms, this adds the pool entry whatever the type.
   */
  @Override
  int evaluateOn(ConstantPool pool, ClassFile2 type) {
    return pool.addInteger(this.value);
  }

  /**
   * Accepts descriptors starting with I, S, B, C or Z; an empty name fails in charAt with
   * StringIndexOutOfBoundsException.
   */
  @Override
  void reportError(String name) throws CompileError {
    char lead = name.charAt(0);
    if (lead != 'I' && lead != 'S' && lead != 'B' && lead != 'C' && lead != 'Z') throw new CompileError("type mismatch");
  }
}
