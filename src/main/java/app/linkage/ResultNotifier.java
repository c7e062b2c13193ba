/*
 * Event handler that keeps an options screen's menu panel active exactly when the screen has a
 * selection.
 */
package app.linkage;

class ResultNotifier
implements Handler {

    final OptionsScreen owner;

    @Override
    public void handle(Event5 event5) {
        OutlinedBox outlinedBox = OptionsScreen.getMenuPanel(owner);
        boolean flag = OptionsScreen.getSelection(owner) != null;
        outlinedBox.setActive(flag);
    }

    ResultNotifier(OptionsScreen optionsScreen) {
        owner = optionsScreen;
    }
}
