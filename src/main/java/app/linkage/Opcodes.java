/*
 * Static helpers that classify JVM opcode values and find where a branch instruction jumps.
 */
package app.linkage;

public class Opcodes implements OpcodeTable {
   public static boolean isJsr(int opcode) {
      return opcode == 168 || opcode == 201;
   }

   public static boolean isReturn(int opcode) {
      return opcode >= 172 && opcode <= 177;
   }

   private static GameException rethrow(GameException cause) {
      return cause;
   }

   /**
    * Gives the jump target rather than the following instruction: pc plus the offset stored right
    * after the opcode, e.g. pc 10 and offset 7 give 17, so it only makes sense when the opcode at
    * pc is a branch.
    */
   public static int nextInstructionOffset(int pc, CodeReader code) {
      int opcode = code.readUnsignedByte(pc);
      // goto_w and jsr_w carry a four-byte offset, the other branches a two-byte one
      return pc + (opcode == 201 || opcode == 200 ? code.readInt(pc + 1) : code.readShort(pc + 1));
   }

   public static boolean isBranch(int opcode) {
      return opcode >= 153 && opcode <= 168 || opcode == 198 || opcode == 199 || opcode == 201 || opcode == 200;
   }

   public static boolean isGoto(int opcode) {
      return opcode == 167 || opcode == 200;
   }
}
