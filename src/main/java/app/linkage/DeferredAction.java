/*
 * When executed, prepares a Labeled source and hands its selection to ProgressItem.setSelected for
 * the owner; other sources do nothing.
 */
package app.linkage;

class DeferredAction implements Paintable {
  final Actor2 source;
  final ProgressItem owner;

  DeferredAction(ProgressItem owner, Actor2 source) {
    this.owner = owner;
    this.source = source;
  }

  @Override
  public void execute() {
    if (source instanceof Labeled) {
      ((Labeled) source).prepare();
      ProgressItem.setSelected(owner, ((Labeled) source).getSelection());
    }
  }
}
