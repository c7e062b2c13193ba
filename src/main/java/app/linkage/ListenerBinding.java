/*
 * On each event, copies the paused flag that OptionsScreen.isPaused reports for source onto the
 * ShadowBox action.
 */
package app.linkage;

class ListenerBinding implements Handler {
    final OptionsScreen source;
    final ShadowBox action;

    @Override
    public void handle(Event5 e) {
        action.setPaused(OptionsScreen.isPaused(source));
    }

    ListenerBinding(OptionsScreen source, ShadowBox action) {
        this.source = source;
        this.action = action;
    }
}
