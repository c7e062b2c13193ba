/*
 * Listener that switches its module screen into searching mode when a finish event arrives whose
 * third argument is zero; the first two arguments are ignored.
 */
package app.linkage;

class FinishListener implements EventListener {
    final ModuleScreen owner;

    @Override
    public void onFinished(int i, int i2, int i3) {
        if (i3 == 0) {
            ModuleScreen.setSearching(this.owner, true);
        }
    }

    FinishListener(ModuleScreen owner) {
        this.owner = owner;
    }
}
