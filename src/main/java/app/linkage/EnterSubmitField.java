package app.linkage;

class EnterSubmitField extends TextInput {
    final Context owner;
    final ShadowBox handler;

    EnterSubmitField(Context owner, int id, ShadowBox handler) {
        this.owner = owner;
        this.handler = handler;
        super(id);
    }

    /**
     * When enabled, n of 13 fires the handler's region with zeros and consumes the key. Any other
     * input falls through to TextInput.
     */
    @Override
    public boolean onChar(char c, int n) {
        try {
            if (!this.isEnabled()) return super.onChar(c, n);
            if (n != 13) return super.onChar(c, n);
            this.handler.getRegion().accept(0, 0, 0);
            return true;
        }
        catch (GameException gameException) {
            throw EnterSubmitField.rethrow(gameException);
        }
    }

    private static GameException rethrow(GameException gameException) {
        return gameException;
    }
}
