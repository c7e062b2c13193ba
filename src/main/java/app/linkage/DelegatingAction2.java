/*
 * Paintable whose execute passes its owning SessionView to SessionView.deactivateFor.
 */
package app.linkage;

class DelegatingAction2 implements Paintable {
    final SessionView owner;

    @Override
    public void execute() {
        SessionView.deactivateFor(this.owner);
    }

    DelegatingAction2(SessionView owner) {
        this.owner = owner;
    }
}
