/*
 * Event listener that flips its module's enabled state whenever an action arrives with data equal
 * to 0.
 */
package app.linkage;

class ToggleListener3 implements EventListener {
    final Module2 toggleTarget;
    final ClientSession owner;

    @Override
    public void onAction(int action, int direction, int data) {
        // Any nonzero data is ignored, so only data of 0 toggles the module.
        if (data != 0) {
            return;
        }
        Module2 target = this.toggleTarget;
        // The new state is computed from the current one, so each qualifying action reverses the
        // previous one.
        boolean enabled = !this.toggleTarget.isEnabled();
        target.setEnabled(enabled);
    }

    ToggleListener3(ClientSession owner, Module2 toggleTarget) {
        this.owner = owner;
        this.toggleTarget = toggleTarget;
    }
}
