/*
 * Extends BaseGlState with enable(), which calls setEnabled(true); reset and isActive defer to the
 * base class.
 */
package app.linkage;

public class GlState2 extends BaseGlState {
    @Override
    public void reset() {
        super.reset();
    }

    public void enable() {
        setEnabled(true);
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }
}
