/*
 * When the input is enabled, key code 13 clicks the target's region at (0, 0, 0) and is consumed.
 * Every other key, and key 13 while disabled, goes to TextInput's own handling.
 */
package app.linkage;

/**
 * Handles input for a text field with an on enter callback
 */
class EnterKeyHandler3 extends TextInput {
    final ShadowBox target;
    final SettingsPanel2 parentScreen;

    @Override
    public boolean onChar(char c, int keyCode) {
        try {
            if (isEnabled() && keyCode == 13) {
                target.getRegion().click(0, 0, 0);
                return true;
            }
        } catch (GameException ex) {
            // A GameException from the click is rethrown unchanged.
            throw unwrapThrowable(ex);
        }

        return super.onChar(c, keyCode);
    }

    EnterKeyHandler3(SettingsPanel2 screen, int max, ShadowBox text) {
        super(max);
        this.parentScreen = screen;
        this.target = text;
    }


    private static GameException unwrapThrowable(GameException gameException) {
        return gameException;
    }

}
