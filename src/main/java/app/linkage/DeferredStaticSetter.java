/*
 * Action that, when executed, stores the result of Indicator2.getSideBar for the captured source
 * into the static Preferences.activeWrapper field.
 */
package app.linkage;

class DeferredStaticSetter implements Action2 {
    final Indicator2 source;

    DeferredStaticSetter(Indicator2 source) {
        this.source = source;
    }

    @Override
    public void execute() {
        // The lookup happens here rather than in the constructor, so it reads the source's state
        // at the moment execute runs.
        Preferences.activeWrapper = Indicator2.getSideBar(this.source);
    }
}
