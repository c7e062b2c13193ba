package app.linkage;

/**
 * Relays each toggle state to Widget2.propagateState, together with the owning widget.
 */
class ToggleForwarder implements Listener3 {
    final Widget2 owner;

    @Override
    public void onToggle(boolean state) {
        Widget2.propagateState(this.owner, state);
    }

    ToggleForwarder(Widget2 owner) {
        this.owner = owner;
    }
}
