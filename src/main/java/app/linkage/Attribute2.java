/*
 * Wraps an attribute target and routes value reads, identifier assignment and UUID lookup through
 * ReflectiveBridge5 with the runtime's attributes registry.
 */
package app.linkage;

import java.util.UUID;

public class Attribute2 extends ReflectiveBridge {
  public void setIdentifier(final Identifier mod) {
    // Passes the identifier's wrapped target, not the wrapper itself.
    ReflectiveBridge5.delegateAssign(Runtime.get().attributes, target, mod.getTarget3());
  }
  public double getValue() {
    return ReflectiveBridge5.evaluateVia(Runtime.get().attributes, target);
  }
  public Identifier lookup(final UUID id) {
    return new Identifier(ReflectiveBridge5.delegateUuid(Runtime.get().attributes, target, id));
  }
  public Attribute2(final Object target) {
    super(target);
  }
}
