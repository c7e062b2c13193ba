package app.linkage;

class ResetAction implements Paintable {
    final Indicator2 owner;
    final LinkedTask callback;

    ResetAction(Indicator2 owner, LinkedTask callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /**
     * Empties the owner's side bar text and clears the callback's module.
     */
    @Override
    public void execute() {
        Indicator2.getSideBar(this.owner).setText("");
        this.callback.setModule((Module2)null);
    }
}
