/*
 * Component wrapping a single FriendEntry value fixed at construction.
 */
package app.linkage;

public class WrappedHolder extends ComponentBase2 {
    private final FriendEntry value;

    public WrappedHolder(Dispatcher dispatcher, FriendEntry o) {
        super(dispatcher);
        this.value = o;
    }

    public FriendEntry getValue() {
        return this.value;
    }
}
