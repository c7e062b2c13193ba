/*
 * Holds a command's name, count and string values and passes them to a ForwardingVisitor as one
 * indexed varargs call.
 */
package app.linkage;

import java.util.List;

public class CommandSpec {
   public String name;
   public int count;
   public List<String> values;

   public void dispatch(ForwardingVisitor visitor) {
      String name = this.name;
      int count = this.count;
      // A null list is passed on as a null array, not as an empty one.
      String[] array = this.values == null ? null : this.values.toArray(new String[0]);

      visitor.forwardIndexedVarargs(name, count, array);
   }

   public CommandSpec(String name, int count, List<String> values) {
      this.name = name;
      this.count = count;
      this.values = values;
   }
}
