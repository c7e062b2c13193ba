/*
 * Applies a pending module change: execute hands the module to the application's module manager
 * for an update, then refreshes the item panel.
 */
package app.linkage;

class RefreshAction
implements Paintable {
  final ModuleEntry pending;
  final ItemPanel view;
  final Module2 item;

  RefreshAction(ModuleEntry moduleEntry, Module2 module2, ItemPanel itemPanel) {
    this.pending = moduleEntry;
    this.item = module2;
    this.view = itemPanel;
  }

  @Override
  public void execute() {
    AppContext2.INSTANCE.getModuleManager().update(this.item);
    this.view.refresh();
  }
}
