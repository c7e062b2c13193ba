/*
 * A small timed text-field widget whose update pass reacts to press and focus changes, calling
 * onTick once each time it gains focus. Its highlight alpha follows a Tween that runs from 0 to
 * 100; stop() toggles it when a press begins and update() toggles it back after release, with
 * started keeping the two toggles paired.
 */
package app.linkage;

import java.awt.Color;

public abstract class TimedWidget
extends TextField {
    protected boolean focusActive;
    protected boolean started;
    private double progress;
    /**
     * Runs from 0 to 100, and getColor uses its value directly as an alpha.
     */
    private Tween ramp = new Tween(0.15, 0.0, 100.0);

    /**
     * Returns the same exception, so the catch blocks rethrow it unchanged.
     */
    private static GameException wrap(GameException exception) {
        return exception;
    }

    public boolean isFocusActive() {
        return this.focusActive;
    }

    @Override
    public double getFreeWidth() {
        return 15.0;
    }

    @Override
    public double getPreferredHeight() {
        return 6.0;
    }

    public abstract void onTick();

    @Override
    public double getPreferredWidth() {
        // Follows getFreeWidth, so a subclass that overrides the free width also changes the
        // preferred width.
        return this.getFreeWidth();
    }

    @Override
    public void update() {
        try {
            // Fires once after a press ends: clearing started stops a second toggle until stop()
            // sets it again.
            if (!this.isPressed() && this.started) {
                this.started = false;
                this.ramp.toggle();
            }
        }
        catch (GameException exception) {
            throw TimedWidget.wrap(exception);
        }
        try {
            // When focus is lost, the flag is reset and layout runs again, so the next time focus
            // is gained onTick fires once more.
            if (!this.isFocused() && this.focusActive) {
                this.focusActive = false;
                this.layout();
            }
        }
        catch (GameException exception) {
            throw TimedWidget.wrap(exception);
        }
        try {
            // onTick fires only on the change from unfocused to focused, not on every update while
            // focus lasts.
            if (!this.isFocused() || this.focusActive) return;
            this.focusActive = true;
            this.onTick();
            return;
        }
        catch (GameException exception) {
            throw TimedWidget.wrap(exception);
        }
    }

    public TimedWidget() {
        super("");
        this.progress = 0.0;
    }

    @Override
    public void stop() {
        try {
            // Repeated stop() calls during one press toggle the ramp only once.
            if (!this.started) {
                this.started = true;
                this.ramp.toggle();
            }
            return;
        }
        catch (GameException exception) {
            throw TimedWidget.wrap(exception);
        }
    }

    public Color getColor() {
        try {
            if (this.isFocused()) {
                // While focused, the alpha follows the Tween's animated value; otherwise it uses
                // the Tween's plain value.
                return ColorUtils.withAlpha(Defaults.highlightColor, (int)this.ramp.getAnimatedValue());
            }
        }
        catch (GameException exception) {
            throw TimedWidget.wrap(exception);
        }
        return ColorUtils.withAlpha(Defaults.highlightColor, this.ramp.getValue().intValue());
    }
}
