/*
 * Event handler that enables the options screen's bottom panel only while the screen has neither a
 * selection nor a pending handler.
 */
package app.linkage;

class EnabledUpdater implements Handler {
    final OptionsScreen owner;

    EnabledUpdater(OptionsScreen owner) {
        this.owner = owner;
    }

    @Override
    public void update(GuiEvent event) {
        OutlinedBox panel = OptionsScreen.getBottomPanel(this.owner);
        boolean enabled = true;
        // The panel is disabled as soon as either of the two values is non-null.
        if (!(OptionsScreen.getSelection(this.owner) == null && OptionsScreen.getPendingHandler(this.owner) == null)) {
            enabled = false;
        }
        panel.setEnabled(enabled);
    }
}
