package app.linkage;

class ValidatedInputField extends TextInput {
    final Dashboard owner;

    ValidatedInputField(Dashboard owner, int id) {
        this.owner = owner;
        super(id);
    }

    /**
     * Only n of 13 with non-null, empty text submits through the dashboard's submit part. Any
     * other input, including 13 while text is present, goes to TextInput.
     */
    @Override
    public boolean onChar(char c, int n) {
        try {
            if (!this.isEnabled()) return super.onChar(c, n);
            if (n != 13) return super.onChar(c, n);
            try {
                if (this.getInput().getText() == null) return super.onChar(c, n);
                if (!this.getInput().getText().equals("")) return super.onChar(c, n);
            }
            catch (GameException gameException) {
                throw ValidatedInputField.rethrow(gameException);
            }
            Dashboard.getSubmitPart(this.owner).getRegion().accept(0, 0, 0);
            return true;
        }
        catch (GameException gameException) {
            throw ValidatedInputField.rethrow(gameException);
        }
    }

    private static GameException rethrow(GameException gameException) {
        return gameException;
    }
}
