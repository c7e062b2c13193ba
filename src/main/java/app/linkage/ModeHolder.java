/*
 * Component with a class-wide mode that the static initializer sets to 83 if it is still 0;
 * getDefaultMode returns 40 only while the mode is 0, and otherwise 0.
 */
package app.linkage;

public class ModeHolder extends ComponentBase2 {
    private static int mode;

    static {
        if (ModeHolder.getMode() == 0)
            ModeHolder.setMode(83);
    }

    public ModeHolder(Dispatcher dispatcher) {
        super(dispatcher);
    }

    public static int getMode() {
        return ModeHolder.mode;
    }

    public static void setMode(int mode) {
        ModeHolder.mode = mode;
    }

    public static int getDefaultMode() {
        return ModeHolder.getMode() == 0 ? 40 : 0;
    }
}
