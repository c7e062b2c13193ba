/*
 * Adapts a LoginPanel to Paintable: each execute call runs LoginPanel.refreshState on the panel
 * given at construction.
 */
package app.linkage;

class CallbackAdapter2 implements Paintable
{
    final LoginPanel owner;

    CallbackAdapter2(final LoginPanel owner) {
        this.owner = owner;
    }
    
    @Override
    public void execute() {
        LoginPanel.refreshState(this.owner);
    }
}
