/*
 * Rewrites each instruction that reaches the filter hook as a reference load of index followed by
 * opcode 195, then returns false to the visitor base.
 */
package app.linkage;

class InstructionFilter extends VisitorBase {
   final int index;
   final Label3 delegate;

   @Override
   protected boolean filterInstruction(CodeBuilder builder, int position) {
      builder.loadReference(this.index);
      builder.writeOpcode(195);
      return false;
   }

   InstructionFilter(Label3 source, Label3 writer, int index) {
      super(writer);
      this.delegate = source;
      this.index = index;
   }
}
