/*
 * Component holding a CallSiteLinker18 context, plus a class-wide initialized flag that the static
 * initializer sets to true when the class loads. The flag is shared by all instances and can be
 * read or changed through the static methods.
 */
package app.linkage;

public class FlaggedHolder extends ComponentBase2 {
    private final CallSiteLinker18 context2;
    private static boolean initialized;

    static {
        if (!FlaggedHolder.isInitialized())
            FlaggedHolder.setInitialized(true);

    }

    public FlaggedHolder(Dispatcher dispatcher, CallSiteLinker18 context) {
        super(dispatcher);
        this.context2 = context;
    }

    public static boolean isInitialized() {
        return FlaggedHolder.initialized;
    }

    public static void setInitialized(boolean initialized) {
        FlaggedHolder.initialized = initialized;
    }

    public static boolean isNotInitialized() {
        return !FlaggedHolder.isInitialized();
    }

    public CallSiteLinker18 getContext2() {
        return this.context2;
    }
}
