/*
 * Emits the code for a $proceed() call that maps to a single instruction. emitOwner sets the
 * result type on the class writer. emitProceed checks the argument count, compiles the arguments
 * onto the stack, writes the stored opcode with its operand, and sets the result type on the
 * method writer.
 */
package app.linkage;

class ProceedEmitter implements BytecodeEmitter {
  ClassFile2 resultType;
  
  int opcode;
  
  int operand;
  
  int argumentCount;
  
  ProceedEmitter(ClassFile2 resultType, int opcode, int operand, int argumentCount) {
    this.resultType = resultType;
    this.opcode = opcode;
    this.operand = operand;
    this.argumentCount = argumentCount;
  }
  
  @Override
  public void emitOwner(ClassWriter classWriter, Descriptor descriptor) throws VisitException {
    classWriter.setType(this.resultType);
  }
  
  @Override
  public void emitProceed(MethodWriter methodWriter, CodeBuilder codeBuilder, Descriptor descriptor) throws VisitException {
    int count = methodWriter.getArgumentCount(descriptor);
    // The caller must pass exactly the argument count given at construction.
    if (count != this.argumentCount)
      throw new VisitException("$proceed() with a wrong number of parameters"); 
    methodWriter.compileArguments(descriptor, new int[count], new int[count], new String[count]);
    codeBuilder.writeOpcode(this.opcode);
    // Opcode 189 takes a two-byte operand, 188 a one-byte operand, and any other opcode a two-byte
    // operand followed by the argument count as a byte.
    if (this.opcode == 189) {
      codeBuilder.writeShort(this.operand);
    } else if (this.opcode == 188) {
      codeBuilder.writeByte(this.operand);
    } else {
      codeBuilder.writeShort(this.operand);
      codeBuilder.writeByte(this.argumentCount);
      // The instruction pops argumentCount values and pushes one result. For example, three
      // arguments change the stack depth by -2.
      codeBuilder.growStack(1 - this.argumentCount);
    } 
    methodWriter.setType(this.resultType);
  }
}
