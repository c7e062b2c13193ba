package app.linkage;

class ForwardingSink implements EventListener {
    final EventListener sink;
    final ItemListPanel2 owner;

    ForwardingSink(ItemListPanel2 owner, EventListener sink) {
        this.owner = owner;
        this.sink = sink;
    }

    /**
     * Listeners are notified only after the wrapped sink returns normally.
     */
    @Override
    public void accept(int x, int y, int button) {
        this.sink.accept(x, y, button);
        this.owner.notifyListeners();
    }
}
