/*
 * Paint task for one index of a Level: execute makes that index current on the owner, and finish
 * resets the model's state at the same index to a new PanelState(0).
 */
package app.linkage;

class ItemRefresher implements Paintable {

  final Level owner;
  final ItemPanel2 context;
  final int index;

  @Override
  public void execute() {
    owner.setIndex(index);
  }

  ItemRefresher(ItemPanel2 context, Level owner, int index) {
    this.context = context;
    this.owner = owner;
    this.index = index;
  }

  @Override
  public void finish() {
    owner.getModel().getStates().set(index, new PanelState(0));
  }
}
