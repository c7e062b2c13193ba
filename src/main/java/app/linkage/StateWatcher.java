/*
 * Watches a boolean setting and, whenever execute finds a value different from the last one seen,
 * stores it and sends valueSource's current value to target through the network dispatcher. The
 * starting value is read in the constructor, so nothing is sent until the first change.
 */
package app.linkage;

class StateWatcher implements Paintable {
  final Canvas3 owner;

  private boolean lastValue;

  final ModuleContainer valueSource;

  final StateTarget target;

  final BooleanSetting valueSupplier;

  @Override
  public void execute() {
    if (lastValue != ((Boolean)valueSupplier.compute()).booleanValue()) {
      lastValue = valueSupplier.compute();
      NetworkClient.getInstance().getDispatcher().send(target, valueSource.getValue());
    }
  }

  StateWatcher(Canvas3 owner, BooleanSetting valueSupplier, StateTarget target,
               ModuleContainer valueSource) {
    this
      .owner = owner;
    this.valueSupplier = valueSupplier;
    this.target = target;
    this.valueSource = valueSource;
    this.lastValue = ((Boolean)this.valueSupplier.compute()).booleanValue();
  }
}
