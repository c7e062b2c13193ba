/*
 * ArrayBuffer over EntityRef whose getPrimary and getSecondary make the same
 * MethodLinker3.delegate call and wrap the result as an ExtendedSlotHandle or a SlotHandle.
 */
package app.linkage;

public class VertexArray extends ArrayBuffer<EntityRef> {
  public ExtendedSlotHandle getPrimary() {
    return new ExtendedSlotHandle(MethodLinker3.delegate(Runtime.get().vertexArrays, target));
  }
  public SlotHandle getSecondary() {
    return new SlotHandle(MethodLinker3.delegate(Runtime.get().vertexArrays, target));
  }
  public VertexArray(final Object target) {
    super(target);
  }
}
