/*
 * Wraps an identifier target, reading its UUID through IdentifierBridge and its value straight
 * from the runtime's identifiers registry.
 */
package app.linkage;

import java.util.UUID;

public class Identifier extends ReflectiveBridge {
  public Identifier(final Object target) {
    super(target);
  }
  public UUID getUuid() {
    return IdentifierBridge.getUuid(Runtime.get().identifiers, target);
  }
  public double getValue() {
    return Runtime.get().identifiers.getValue(target);
  }
}
