/*
 * Configured component that adds nothing beyond the dispatcher and context it passes to its
 * parent.
 */
package app.linkage;

public class SimpleContext extends ConfiguredComponent {
    public SimpleContext(Dispatcher dispatcher, CallSiteLinker18 context) {
        super(dispatcher, context);
    }
}
