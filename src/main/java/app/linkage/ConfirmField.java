package app.linkage;

class ConfirmField extends TextInput {
    final Stage owner;

    ConfirmField(Stage owner, int id) {
        this.owner = owner;
        super(id);
    }

    /**
     * When enabled, n of 13 fires the stage's primary part with zeros and consumes the key.
     * Everything else goes to TextInput.
     */
    @Override
    public boolean onChar(char c, int n) {
        try {
            if (!this.isEnabled()) return super.onChar(c, n);
            if (n != 13) return super.onChar(c, n);
            Stage.getPrimaryPart(this.owner).getRegion().accept(0, 0, 0);
            return true;
        }
        catch (GameException gameException) {
            throw ConfirmField.rethrow(gameException);
        }
    }

    private static GameException rethrow(GameException gameException) {
        return gameException;
    }
}
