/*
 * Static helpers that set depth-buffer and color-mask state on one Gfx handle taken at class load.
 * Each call changes global GL state, so the result depends on call order.
 */
package app.linkage;

public class GlState3 {

    protected static Gfx gl = GlFactory.getGl();

    public static void applyPrimaryDepth() {
        gl.depthFunc(514); // GL_EQUAL
    }

    public static void setupBaseState() {
        gl.depthMask(true);
        gl.clearDepth(0.0F);
        gl.clear(256); // GL_DEPTH_BUFFER_BIT
        gl.depthMask(false);
        gl.disable(2929); // GL_DEPTH_TEST
    }

    public static void applySecondaryDepth() {
        gl.depthFunc(517); // GL_NOTEQUAL
    }

    public static void applyBlendOff() {
        gl.depthMask(false);
        gl.colorMask(true, true, true, true);
    }

    /**
     * Clears depth to the far value, lets every fragment pass and write depth, and masks out
     * color, so draws that follow record depth only.
     */
    public static void setupOverlayState() {
        gl.depthMask(true);
        gl.clearDepth(1.0F);
        gl.clear(256); // GL_DEPTH_BUFFER_BIT
        gl.depthFunc(519); // GL_ALWAYS
        gl.enable(2929); // GL_DEPTH_TEST
        gl.depthMask(true);
        gl.colorMask(false, false, false, false);
    }

}
