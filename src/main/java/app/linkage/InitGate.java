/*
 * Keeps a class-wide ready flag in a static boolean with a plain static getter and setter;
 * isPending reports the inverse of that flag.
 */
package app.linkage;

public class InitGate extends LinkBase
{
    private static boolean ready;
    
    public static boolean isPending() {
        final boolean b = getReady();
        try {
            return !b;
        }
        catch (GameException ex) {
            throw passError(ex);
        }
    }
    
    public static boolean getReady() {
        return InitGate.ready;
    }
    
    private static GameException passError(final GameException ex) {
        return ex;
    }
    
    public InitGate() {
        super(LinkConfig.INIT_GATE);
    }
    
    static {
        // This runs during class initialization, when ready still holds its default false, so
        // isPending returns true here.
        if (!isPending()) {
            setReady(true);
        }
    }
    
    public static void setReady(final boolean ready) {
        InitGate.ready = ready;
    }
}
