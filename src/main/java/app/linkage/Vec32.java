package app.linkage;

import java.util.Objects;

/**
 * Immutable 3D point. The getOffset methods return coordinates relative to the renderer's
 * interpolated position, so StateFacade.getAttribState() must be non-null.
 */
public class Vec32 {
    private final double z;
    private final double x;
    private final double y;
    private static int flags;

    public static void setFlags(int n) {
        flags = n;
    }

    public Vec32(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getZ() {
        return this.z;
    }

    public double getX() {
        return this.x;
    }

    public double getOffsetY() {
        double d = StateFacade.getAttribState().getInterpY();
        return this.y - d;
    }

    public double getY() {
        return this.y;
    }

    public int getRoundedZ() {
        return MathUtil.floorToInt(this.z);
    }

    public int getRoundedX() {
        return MathUtil.floorToInt(this.x);
    }

    public double getOffsetX() {
        double d = StateFacade.getAttribState().getInterpX();
        return this.x - d;
    }

    @Override
    public boolean equals(Object object) {
        try {
            if (this == object) return true;
            if (object == null) return false;
            // Requires an exact class match, so a subclass instance never equals a Vec32.
            if (this.getClass() != object.getClass()) {
                return false;
            }
            Vec32 other = (Vec32)object;
            if (this.x != other.x) return false;
            if (this.y != other.y) return false;
            if (this.z == other.z) return true;
            return false;
        }
        catch (GameException gameException) {
            throw Vec32.rethrow(gameException);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.x, this.y, this.z);
    }

    public double getOffsetZ() {
        double d = StateFacade.getAttribState().getInterpZ();
        return this.z - d;
    }

    public static int getFlags() {
        return flags;
    }

    private static GameException rethrow(GameException gameException) {
        return gameException;
    }

    public static int checkCode() {
        try {
            if (Vec32.getFlags() != 0) return 0;
            return 51;
        }
        catch (GameException gameException) {
            throw Vec32.rethrow(gameException);
        }
    }

    public int getRoundedY() {
        return MathUtil.floorToInt(this.y);
    }

    static {
        if (Vec32.getFlags() == 0) {
            Vec32.setFlags(114);
        }
    }

    /**
     * Every int converts to double exactly, so no precision is lost.
     */
    public Vec32(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
