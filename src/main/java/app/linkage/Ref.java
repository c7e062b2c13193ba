/*
 * Entity2 reference wrapper that reads its target entity and its validity through RefBridge with
 * the runtime's refs registry.
 */
package app.linkage;

public class Ref extends Entity2 {
  public Entity2 getRefTarget() {
    return new Entity2(RefBridge.getRefTarget(Runtime.get().refs, target));
  }
  public Ref(final Object target) {
    super(target);
  }
  public boolean isRefValid() {
    return RefBridge.isRefValid(Runtime.get().refs, target);
  }
}
