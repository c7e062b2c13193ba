/*
 * Action that, when executed, starts a session on the Workspace captured at construction.
 */
package app.linkage;

class TargetCallback implements Action2 {
    final Workspace target;

    @Override
    public void execute() {
        this.target.startSession();
    }

    TargetCallback(Workspace workspace) {
        this.target = workspace;
    }
}
