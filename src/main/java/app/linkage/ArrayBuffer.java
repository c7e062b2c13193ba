/*
 * Wraps an array-backed target and forwards item, array and float-buffer access to ArrayStore with
 * the runtime's arrays registry on every call.
 */
package app.linkage;

import java.nio.FloatBuffer;
import java.util.List;

public class ArrayBuffer<T extends Camera2> extends Batch<T> {
  public ArrayBuffer(final Object target) {
    super(target);
  }
  public List<Object> getItems() {
    // Raw cast: the element types in the returned list are not checked here.
    return (List) ArrayStore.getItems(Runtime.get().arrays, target);
  }
  public BaseHandle getArray() {
    return new BaseHandle(ArrayStore.getArray(Runtime.get().arrays, target));
  }
  public void setItems(final List items) {
    ArrayStore.setItems(Runtime.get().arrays, target, items);
  }
  public FloatBuffer getFloatBuffer() {
    return ArrayStore.getFloatBuffer(Runtime.get().arrays, target);
  }
}
