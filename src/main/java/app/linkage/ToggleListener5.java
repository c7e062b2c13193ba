/*
 * When executed, inverts the owning BoolWrapper's flag, then lays out that wrapper's owner again.
 */
package app.linkage;

class ToggleListener5 implements Paintable {
    final BoolWrapper owner;

    ToggleListener5(BoolWrapper owner) {
        this.owner = owner;
    }

    @Override
    public void execute() {
        BoolWrapper.assign(owner, !BoolWrapper.isSet(owner));
        owner.getOwner().layout();
    }
}
