/*
 * Wraps config rules with a flag that starts true for more than four rules (five, say) and can be
 * overridden later through setLarge.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InstructionList {
   private final List<ConfigRule> instructions;
   private boolean large = false;

   public void setLarge(boolean large) {
      this.large = large;
   }

   /**
    * Stores the caller's list as is, unlike the varargs form, which copies the rules into a new
    * ArrayList.
    */
   public InstructionList(List<ConfigRule> instructions) {
      this.large = instructions.size() > 4;
      this.instructions = instructions;
   }

   public InstructionList(ConfigRule... instructions) {
      this.large = instructions.length > 4;
      this.instructions = new ArrayList<>(Arrays.asList(instructions));
   }

   public boolean isLarge() {
      return this.large;
   }
}
