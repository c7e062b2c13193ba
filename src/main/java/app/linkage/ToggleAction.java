/*
 * Flips the toggled state of the widget it was built for. Only when the widget ends up toggled on
 * does it refresh that widget's observer, so switching off triggers no refresh.
 */
package app.linkage;

class ToggleAction
implements Paintable {
    final ToggleWidget owner;

    ToggleAction(ToggleWidget widget) {
        this.owner = widget;
    }

    private static GameException unwrap(GameException gameException) {
        return gameException;
    }

    @Override
    public void execute() {
        ToggleWidget widget;
        boolean toggled;
        try {
            widget = this.owner;
            // The new state is the inverse of the state read just before the write.
            toggled = !this.owner.isToggled();
        }
        catch (GameException gameException) {
            throw ToggleAction.unwrap(gameException);
        }
        try {
            widget.setToggled(toggled);
            // Re-reads the state after setting it, so the refresh depends on what setToggled
            // actually stored.
            if (this.owner.isToggled()) {
                ToggleWidget.getObserver(this.owner).refresh();
            }
        }
        catch (GameException gameException) {
            throw ToggleAction.unwrap(gameException);
        }
    }
}
