/*
 * Wraps a binding target; both methods unwrap the Key argument and call BindingBridge, and
 * createBuffer wraps the result as a Buffer3.
 */
package app.linkage;

public class Binding2 extends ReflectiveBridge {
  public void bindBuffer(final Key usage) {
    BindingBridge.dispatchOn(Runtime.get().bindings, target, usage.getTarget3());
  }
  public Binding2(final Object target) {
    super(target);
  }
  public Buffer3 createBuffer(final Key usage) {
    return new Buffer3(BindingBridge.dispatchVia(Runtime.get().bindings, target, usage.getTarget3()));
  }
}
