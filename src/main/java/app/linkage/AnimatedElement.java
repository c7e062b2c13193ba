/*
 * Keeps started and active flags for an element with a fixed 25 by 110 size, and updates a
 * ColorGradient timer when it starts or stops. start updates the timer only if the element is not
 * yet started. stop updates the timer and clears started only when the element is started and
 * isFinished is false. setActive(true) first clears active on every AnimatedElement among the
 * owner's children, so among those children only the latest one set stays active.
 */
package app.linkage;

public abstract class AnimatedElement extends ClickHandler2 {
    private boolean started;

    private boolean active;

    private ColorGradient timer =new ColorGradient(0.15, Palette.startColor, Palette.endColor);

    public boolean isStarted() { return started; }

    @Override
    public double getWidth5() { return 25; }
    @Override
    public double getHeight5() { return 110; }

    @Override
    public void start() {
        // Updating only when started is false means repeated start calls do not advance the timer
        // again.
        try { if (!started) { timer.update(); } } catch (GameException ex) { throw wrap(ex); }
        started = true;
    }

    // Activating this element deactivates every other animated element of the owner.
    public void setActive(boolean active) {
        if(active) {
            // The loop can reach this element too, which does no harm because this element's
            // active is assigned after the loop.
            for(Widget4 w : getOwner().getChildren()) {
                if(w instanceof AnimatedElement) {
                    try { ((AnimatedElement) w).setActive(false); } catch (GameException ex) { throw wrap(ex); }
                }
            }
        }
        this.active = active;
    }

    public ColorGradient getTimer() { return timer; }

    @Override
    public void onDetach() {
    }

    private static GameException wrap(GameException ex) { return ex; }

    public boolean isActive2() { return active; }

    @Override
    public void stop() {
        try {
            if (!started)
                return;
            // A finished element keeps started set to true and its timer is not updated, so a
            // later start also skips the update.
            if (isFinished()) {
                return;
            }
            timer.update();
            started = false;
        } catch (GameException ex) {
            throw wrap(ex);
        }
    }

}
