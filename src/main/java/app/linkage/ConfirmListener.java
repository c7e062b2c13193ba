/*
 * When executed, updates the sizes of its owning ModuleLayoutPanel, then has the shared
 * ModuleOverlay lay out its modules.
 */
package app.linkage;

class ConfirmListener implements Paintable {
    final ModuleLayoutPanel owner;

    ConfirmListener(ModuleLayoutPanel owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        ModuleLayoutPanel.updateSizesOf(owner);
        ModuleOverlay.instance.layoutModules();
    }
}
