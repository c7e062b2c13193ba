/*
 * On update, if the viewer is showing the header model, it swaps in the content model, reapplies
 * the application view's current selection, then restores the header model; otherwise it does
 * nothing.
 */
package app.linkage;

class SyncTask implements Updatable {
    final ModuleLayoutPanel owner;

    @Override
    public void update() {
        try {
            if (ModuleLayoutPanel.getContext(this.owner).viewer.getModel().equals(ModuleLayoutPanel.getContext(this.owner).headerModel)) {
                ModuleLayoutPanel.getContext(this.owner).viewer.setModel((LayoutModel) ModuleLayoutPanel.getContext(this.owner).contentModel);
                Application.instance.getView().setSelection(Application.instance.getView().getSelection());
                // The header model is put back only after the selection call returns. If that call
                // throws GameException, the content model stays in the viewer.
                ModuleLayoutPanel.getContext(this.owner).viewer.setModel((LayoutModel) ModuleLayoutPanel.getContext(this.owner).headerModel);
            }
        } catch (GameException e) {
            // passThrough returns its argument unchanged, so the original exception propagates.
            throw SyncTask.passThrough(e);
        }
    }

    private static GameException passThrough(GameException e) {
        return e;
    }

    SyncTask(ModuleLayoutPanel panel) {
        this.owner = panel;
    }
}
