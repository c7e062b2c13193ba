/*
 * Handle2 subtype whose value, index and location are read and written through the runtime's
 * records registry; setValue unwraps the Record argument, and getValue wraps the result in a new
 * Record.
 */
package app.linkage;

public class Uniform extends Handle2 {
  public void setValue(final Record value) {
    Runtime.get().records.setValue(target, value.getTarget3());
  }
  public Record getValue() {
    return new Record(Runtime.get().records.getValue(target));
  }
  public void setIndex(final int index) {
    Runtime.get().records.setIndex(target, index);
  }
  public Uniform(final Object target) {
    super(target);
  }
  public int getLocation() {
    return Runtime.get().records.getLocation(target);
  }
}
