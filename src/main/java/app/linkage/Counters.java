package app.linkage;

public class Counters {
    private static InputState session;
    private static int[] buffer;
    public static long getDuration() { return getSession().getLastEventTime(); }

    public static InputState getSession() {
        try {
            if (session == null) {
                session = Registry.getInstance().getInputState();
            }
            return session;
        } catch (GameException e) { throw rethrow(e); }
    }

    public static int getRemaining() { return StateFacade.getStride() - getSession().getMouseY(); }

    private static GameException rethrow(GameException e) { return e; }

    public static int[] getBuffer() {
        return buffer;
    }

    public static int getCount() {
        return getSession().getMouseButton();
    }

    public static boolean isActive() {
        return getSession().isClicked();
    }

    public static int getLevel() {
        return getSession().getSelection();
    }

    public static boolean isReady() {
        return getSession().isDragging();
    }

    public static int getWidth() {
        return getSession().getMouseX();
    }

    public static boolean hasFlag(int i) { return getSession().isKeyPressed(i); }

    public static void setBuffer(int[] buffer) {
        Counters.buffer = buffer;
    }

    static {
        if (getBuffer() == null) {
            setBuffer(new int[1]);
        }
    }
}
