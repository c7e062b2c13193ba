/*
 * Adapts Action2 so that executing it calls ModelPanel.detach on the panel given at construction.
 */
package app.linkage;

class ActionForwarder implements Action2 {
    final ModelPanel owner;

    @Override
    public void execute() {
        ModelPanel.detach(this.owner);
    }

    ActionForwarder(ModelPanel panel) {
        this.owner = panel;
    }
}
