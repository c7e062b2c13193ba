package app.linkage;

import java.util.HashSet;
import java.util.Set;

public class CharFilter implements LongPairMatcher {
    private static Widget4[] classBuffer;

    private Set<Integer> allowedCodes = new HashSet<Integer>();

    @Override
    public boolean isValidChar(long p1, long p2) {
        char c0 = (char) (int) p1;
        char c1 = '\u0000';
        // Section sign, control characters and DEL only pass when explicitly allowed
        if (c0 == '\u00a7' || c0 < ' ' || c0 == '\u007f') {
            if (allowedCodes.contains((int) c0)) {
                c1 = c0;
            }
            if (c1 == '\u0000') {
                return false;
            }
        }
        InputHandler3.handle(c0, c1);
        return (ModuleOverlay.instance.active ? false : true);
    }

    public static Widget4[] getClassBuffer() {
        return classBuffer;
    }

    public static void setClassBuffer(Widget4[] paramClassBuffer) {
        classBuffer = paramClassBuffer;
    }

    static {
        if (getClassBuffer() != null) {
            setClassBuffer(new Widget4[3]);
        }
    }

    public CharFilter() {
        // backspace, Ctrl+C, Ctrl+V, escape, enter
        allowedCodes.add(8);
        allowedCodes.add(3);
        allowedCodes.add(22);
        allowedCodes.add(27);
        allowedCodes.add(13);
    }
}
