/*
 * Computes sine and cosine by folding the angle into [-pi/2, pi/2] and, past pi/4, evaluating the
 * complementary cosine instead.
 */
package app.linkage;

public class FastTrig {
    private static GameException passThrough(GameException gameException) {
        return gameException;
    }

    /**
     * Cosine is sine shifted by pi/2, so cos(0) evaluates sin(pi/2).
     */
    public static double cos(double d) {
        return sin(d + 1.5707963267948966);
    }

    // Reduces the angle toward [-pi/2, pi/2] while keeping its sine.
    private static double normalizeAngle(double d) {
        double angle = d % 6.283185307179586;
        if (Math.abs(angle) > 3.141592653589793)
            angle -= 6.283185307179586;
        // For d = 2.0 the angle stays 2.0, exceeds pi/2 and becomes pi - 2.0 ≈ 1.1416, which has
        // the same sine.
        if (Math.abs(angle) > 1.5707963267948966)
            angle = 3.141592653589793 - angle;
        return angle;
    }

    public static double sin(double d) {
        d = normalizeAngle(d);
        try {
            if (Math.abs(d) <= 0.7853981633974483)
                return Math.sin(d);
        } catch (GameException e) {
            throw passThrough(e);
        }
        // Angles in (pi/4, pi/2] use the identity sin(x) = cos(pi/2 - x).
        return Math.cos(1.5707963267948966 - d);
    }
}
