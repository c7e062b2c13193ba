/*
 * A horizontal range slider that keeps a lower and an upper value between fixed bounds, snaps both
 * to a step, draws its track, markers and value labels with GL11, and moves a value by two key
 * codes or by mouse dragging that is damped by vertical distance. Given a subtitle, the widget
 * becomes a wrapper: it lays out a text element and an inner slider with no subtitle, and forwards
 * values, model, offsets, visibility and border color to that inner slider, which holds the state.
 * The per-instance mode, set through setMode, picks which value dragging drives. A static linkage
 * part decodes a string table, resolves classes, methods and fields from encoded long references,
 * and builds call sites that find their member on first use. It caches the handles, sites and
 * errors in LinkageCell slots.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class SliderWidget2 extends Widget implements Toggleable2, Interactive, Toggleable3 {

    /**
     * The bounds are fixed at construction and are used as the denominator of the pixel mapping,
     * so max must differ from min for positions to be finite; the constructor takes max before
     * min.
     */
    private final double maxValue;
    private final double minValue;
    private final double step;
    private final String label;
    private final String name;
    private final DoubleFormatter formatter;
    private final String subtitle;
    /**
     * For a leaf slider this refers to the slider itself, so every forwarding method checks
     * hasDelegate rather than calling the delegate blindly; calling it on a leaf would recurse
     * into the same method forever.
     */
    private final SliderWidget2 delegate;
    /**
     * True only when a subtitle was given; it is the single switch between wrapper behavior and
     * leaf behavior throughout the class.
     */
    private final boolean hasDelegate;
    /**
     * Assigned only on the wrapper path of the constructor and stays null on a leaf, so every use
     * is guarded by hasDelegate.
     */
    private TextElement subtitleElement;

    /**
     * lowerValue is the left end of the range and value the right end; the clamped setters keep
     * lower below upper by at least one step when a request would cross them.
     */
    private double lowerValue = 0;
    private double value = 0;
    /**
     * Backs the getScale and setScale overrides locally; the constructor sets it to 0.5, and it
     * pads marker positions and the inner height.
     */
    private double scale = 1.0;

    private static final double TEXT_SCALE = 0.8;
    private boolean hovered = false;
    /**
     * Which value dragging drives: 1 moves the lower value and 2 the upper; any other value
     * disables dragging, while keys move the upper value in every mode except 1.
     */
    private int mode = 0;

    @Override
    public TextRenderer3 getTheme() {
        // Also used by the constructor to measure the subtitle text, so it must be available
        // before any instance is built.
        return Client.context.getPainters().getDefault();
    }

    @Override
    public void render(boolean flag) {
        // An active slider is switched off whenever Counters flag 0 is not set, so the drag in
        // update only runs while that flag holds.
        if (this.isActive() && !Counters.hasFlag(0)) {
            this.setActive(false);
        }

        // Labels and subtitle spacing use a painter at 0.6 scale, which is narrower than the
        // default theme used in the constructor.
        TextRenderer3 theme = Client.context.getPainters().scaled(0.6000000238418579);

        if (this.hasDelegate) {
            // Each frame the subtitle's vertical offset is recomputed from the small painter's
            // measure of the subtitle plus the scale and 3 units of spacing.
            this.subtitleElement.setOffsetY(theme.getWidth(this.subtitle) + this.getScale() + 3.0);
        }

        // Only a leaf draws the track itself; a wrapper relies on super.render to draw its
        // children, the inner slider among them.
        if (this.isDrawable() && !this.hasDelegate) {
            // Enables alpha blending with the standard source-alpha and one-minus-source-alpha
            // factors, and turns 2D texturing off so the quads are drawn with flat color.
            GL11.glEnable(3042);
            GL11.glBlendFunc(770, 771);
            GL11.glDisable(3553);
            // Geometry: the track is 3 units narrower than the widget and 3 units tall, starting 2
            // units below the widget top; the two end caps sit at startX and endX, each 2 units
            // wide.
            double width = this.getWidth() - 3.0;
            double lineWidth = 3.0;
            double one = 1.0;
            double startX = this.getX() - 0.5;
            double endX = this.getX() + width - one;
            double trackY = this.getY() + 2.0;
            Color color = Color.BLACK;
            color = color.brighter();
            // The end-cap draws take their second-to-last argument from the linked call sites
            // linkSite0 and linkSite1, which each return a String.
            TextureDraw.drawTextureSized(color, (float)startX, (float)trackY, linkSite0(5421, 289283029114456L), 2.0F * (float)one, (float)lineWidth, false);
            TextureDraw.drawTextureSized(color, (float)endX, (float)trackY, linkSite1(5422, 289283029114456L), 2.0F * (float)one, (float)lineWidth, false);
            double trackX = startX + one;
            // Base track: a quad in the brightened black, starting one unit right of the left cap
            // and spanning width minus one.
            GlDraw.drawQuadWithColor(color, trackX, trackY + lineWidth, trackX + width - one, trackY + lineWidth, trackX + width - one, trackY, trackX, trackY);
            // Filled part of the track between the lower and upper positions, in the widget
            // background color, inset one unit at each end so it stays inside the markers.
            GlDraw.drawQuadWithColor(this.getBackgroundColor(), this.getX() + this.getLowerPosition() + one, trackY + lineWidth, trackX + this.getUpperPosition() - one, trackY + lineWidth, trackX + this.getUpperPosition() - one, trackY, this.getX() + this.getLowerPosition() + one, trackY);
            // The upper marker spans 1.5 units ending one unit left of its position plus scale;
            // the lower marker below spans 1.5 units starting at its position plus scale, so the
            // two markers face each other.
            double upperLeft = -2.5;
            double upperRight = -1.0;
            // Markers use a color picked by ColorUtils.pickContrast from the background, and span
            // the inner height starting at the top plus the scale.
            GlDraw.drawQuadWithColor(ColorUtils.pickContrast(this.getBackgroundColor(), 80, 150), this.getX() + this.getUpperPosition() + this.getScale() + upperLeft, this.getY() + this.getScale() + this.getInnerHeight(), this.getX() + this.getUpperPosition() + this.getScale() + upperRight, this.getY() + this.getScale() + this.getInnerHeight(), this.getX() + this.getUpperPosition() + this.getScale() + upperRight, this.getY() + this.getScale(), this.getX() + this.getUpperPosition() + this.getScale() + upperLeft, this.getY() + this.getScale());
            double lowerLeft = 0.0;
            double lowerRight = 1.5;
            GlDraw.drawQuadWithColor(ColorUtils.pickContrast(this.getBackgroundColor(), 80, 150), this.getX() + this.getLowerPosition() + this.getScale() + lowerLeft, this.getY() + this.getScale() + this.getInnerHeight(), this.getX() + this.getLowerPosition() + this.getScale() + lowerRight, this.getY() + this.getScale() + this.getInnerHeight(), this.getX() + this.getLowerPosition() + this.getScale() + lowerRight, this.getY() + this.getScale(), this.getX() + this.getLowerPosition() + this.getScale() + lowerLeft, this.getY() + this.getScale());
            // Texturing must be back on before text is drawn, since the painter draws glyphs after
            // the flat quads.
            GL11.glEnable(3553);
            // The lower value is shown at the left edge, above the track by half the inner height
            // plus one unit.
            theme.drawTextPlain(this.formatter.formatDouble(this.lowerValue), this.getX(), this.getY() - this.getInnerHeight() / 2.0 - one, -1);
            String formattedValue = this.formatter.formatDouble(this.value);
            // The upper value is right-aligned: its measured width is subtracted from the widget
            // width, with 2 units of padding.
            theme.drawTextPlain(formattedValue, this.getX() + (this.getWidth() - theme.getStringWidth(formattedValue)) - 2.0, this.getY() - this.getInnerHeight() / 2.0 - one, -1);
            GL11.glDisable(3042);
        }

        // Runs for both leaf and wrapper, after the leaf's own drawing, so children and base
        // decoration are drawn over the track.
        super.render(flag);
    }

    /**
     * Maps a value to a pixel offset across the full widget width. Example: min 0, max 10, lower
     * value 2.5, width 100 gives 25.
     */
    private double getLowerPosition() {
        return (this.lowerValue - this.minValue) / (this.maxValue - this.minValue) * this.getWidth();
    }

    private double getUpperPosition() {
        return (this.value - this.minValue) / (this.maxValue - this.minValue) * this.getWidth();
    }

    /**
     * Height minus one scale at top and at bottom; with the default scale of 0.5 and height 10
     * this gives 9.
     */
    private double getInnerHeight() {
        return this.getHeight() - this.getScale() * 2.0;
    }

    public DoubleFormatter getFormatter() {
        return this.formatter;
    }

    /**
     * These read this instance's own fields even on a wrapper, whereas the boxed getters follow
     * the delegate.
     */
    private double getUpperValue() {
        return this.value;
    }

    private double getLowerValue() {
        return this.lowerValue;
    }

    public double getStep() {
        return this.step;
    }

    /**
     * On a wrapper the value is snapped and handed to the inner slider, which applies the ordering
     * rule against its own upper value. Bounds against min and max are applied by callers such as
     * update, not here.
     */
    public void setLowerValueClamped(double newValue) {
        if (this.hasDelegate) {
            this.delegate.setLowerValueClamped(MathUtil.snapToStep(newValue, this.step));
        } else {
            // A request above the upper value is moved one step below it. Example: upper 5, step
            // 0.5, request 6 gives 4.5 before snapping.
            if (newValue > this.getUpperValue()) {
                newValue = this.getUpperValue() - this.step;
            } else if (newValue > this.maxValue || newValue < this.minValue) {
            }

            this.lowerValue = MathUtil.snapToStep(newValue, this.step);
            this.onValueChanged();
        }
    }

    /**
     * Mirrors setLowerValueClamped for the upper value: a request below the lower value becomes
     * lower plus one step, e.g. lower 2, step 0.5, request 1 gives 2.5.
     */
    public void setValueClamped(double newValue) {
        if (this.hasDelegate) {
            this.delegate.setValueClamped(MathUtil.snapToStep(newValue, this.step));
        } else {
            if (newValue < this.getLowerValue()) {
                newValue = this.getLowerValue() + this.step;
            } else if (newValue > this.maxValue || newValue < this.minValue) {
            }

            this.value = MathUtil.snapToStep(newValue, this.step);
        }

        // Fires on this widget on both paths; on a wrapper the inner slider has already fired its
        // own change from its nested call.
        this.onValueChanged();
    }

    public Double getValueBoxed() {
        // Boxed so callers can do arithmetic after unboxing; on a wrapper the value comes from the
        // inner slider, however deeply nested.
        return this.hasDelegate ? this.delegate.getValueBoxed() : this.value;
    }

    /**
     * Unlike setValueClamped, this only snaps and stores, with no check against the lower value,
     * so it can leave the range inverted.
     */
    public void setValue(double value) {
        value = MathUtil.snapToStep(value, this.step);
        if (this.hasDelegate) {
            this.delegate.setValue(value);
        } else {
            this.value = value;
        }

        this.onValueChanged();
    }

    public Double getLowerValueBoxed() {
        return this.hasDelegate ? this.delegate.getLowerValueBoxed() : this.lowerValue;
    }

    /**
     * Snaps and stores the lower value without comparing it to the upper value; on a wrapper the
     * inner slider snaps a second time with the same step.
     */
    public void setLowerValue(double value) {
        value = MathUtil.snapToStep(value, this.step);
        if (this.hasDelegate) {
            this.delegate.setLowerValue(value);
        } else {
            this.lowerValue = value;
        }

        this.onValueChanged();
    }

    public double getMinValue() {
        return this.minValue;
    }

    public double getMaxValue() {
        return this.maxValue;
    }

    /**
     * Returns a new two-element array, lower first, built through the boxed getters, so a wrapper
     * reports its inner slider's values.
     */
    public Double[] getValues() {
        return new Double[]{this.getLowerValueBoxed(), this.getValueBoxed()};
    }

    /**
     * Creates a leaf when subtitle is null, otherwise a wrapper around a new leaf with the same
     * bounds, step, label and name; label also seeds the value formatter.
     */
    public SliderWidget2(double maxValue, double minValue, double step, String label, String name, String subtitle) {
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.step = step;
        this.name = name;
        this.label = label;
        this.subtitle = subtitle;
        this.formatter = new DoubleFormatter(label);
        if (subtitle == null) {
            // A leaf refers to itself as its delegate, so the field is never null.
            this.delegate = this;
            this.hasDelegate = false;
        } else {
            this.hasDelegate = true;
            // The subtitle element is built at 0.8 scale, and its initial offset is the default
            // theme's width of the subtitle scaled by 0.8; render later replaces this offset.
            this.subtitleElement = new TextElement(subtitle, IntConstants.ONE, 0.8, false);
            this.subtitleElement.setOffsetY(this.getTheme().getWidth(subtitle) * 0.8);
            // The inner slider is passed a null subtitle, so nesting stops after one level.
            this.delegate = new SliderWidget2(maxValue, minValue, step, label, name, null);
            // A CellLayout2 with zero insets places the subtitle and the inner slider, which are
            // added in that order.
            this.setLayout(new CellLayout2(0.0, 0.0, 2, 1, new Insets(0, 0, 0, 0)));
            this.addChild(this.subtitleElement);
            this.addChild(this.delegate);
        }

        // Leaves and wrappers alike get the mouse listener over an OffsetRectView and the mode
        // listener over a Span2, each built against this widget.
        this.addWithListener(new OffsetRectView(this, 0.0, 0.0, 0.0, 100.0), new SliderListener(this));
        this.addWithListener(new Span2(this, 0.0, 0.0, 0.0, 100.0), new ModeChangeListener(this));
        // Set after the delegate exists, so the setBorderColor override reaches the inner slider;
        // scale and background apply only to this instance.
        this.setScale(0.5);
        this.setBorderColor(Color.green);
        this.setBackground(new Color(110, 110, 110, 70));
    }

    /**
     * Keys change a value only while enabled; a handled key returns true and stops further
     * handling, and any other key or disabled state goes to the superclass.
     */
    @Override
    public boolean handleKeyPress(char character, int key) {
        double shiftStep;
        if (this.isEnabled()) {
            // Shift size is 10 steps when FeatureFlags 162 is set, otherwise 1.0 when 160 is set,
            // otherwise one step. Example with step 0.5: 5.0, 1.0 or 0.5; the 1.0 case does not
            // depend on the step.
            double baseStep = this.step;
            double largeStep = 10.0 * baseStep;
            double normalStep = 1.0 * baseStep;
            double fineStep = 0.1 * baseStep;
            // Key code 37 decreases the chosen value; in mode 1 that is the lower value, in every
            // other mode the upper.
            if (key == 37) {
                if (this.mode == 1) {
                    shiftStep = FeatureFlags.isSet(162) ? largeStep : (FeatureFlags.isSet(160) ? 1.0 : normalStep);
                    this.setLowerValueClamped(this.getLowerValueBoxed() - shiftStep);
                    return true;
                } else {
                    shiftStep = FeatureFlags.isSet(162) ? largeStep : (FeatureFlags.isSet(160) ? 1.0 : normalStep);
                    this.setValueClamped(this.getValueBoxed() - shiftStep);
                    return true;
                }
            }

            // Key code 39 increases the chosen value, with the same mode choice and shift sizes as
            // key 37.
            if (key == 39) {
                if (this.mode == 1) {
                    shiftStep = FeatureFlags.isSet(162) ? largeStep : (FeatureFlags.isSet(160) ? 1.0 : normalStep);
                    this.setLowerValueClamped(this.getLowerValueBoxed() + shiftStep);
                    return true;
                } else {
                    shiftStep = FeatureFlags.isSet(162) ? largeStep : (FeatureFlags.isSet(160) ? 1.0 : normalStep);
                    this.setValueClamped(this.getValueBoxed() + shiftStep);
                    return true;
                }
            }
        }

        return super.handleKeyPress(character, key);
    }

    @Override
    public void setBorderColor(Color color) {
        // Both the wrapper and its inner slider keep the same border color.
        super.setBorderColor(color);
        if (this.hasDelegate) {
            this.delegate.setBorderColor(color);
        }

    }

    @Override
    public double getScale() {
        return scale;
    }

    @Override
    public void setScale(double scale) {
        this.scale = scale;
    }

    @Override
    public void setOffsetX(double x) {
        // The horizontal offset goes to the widget, the subtitle and the inner slider alike.
        super.setOffsetX(x);
        if (this.hasDelegate) {
            this.subtitleElement.setOffsetX(x);
            this.delegate.setOffsetX(x);
        }

    }

    @Override
    public void setOffsetY(double y) {
        // Only the inner slider follows the vertical offset; the subtitle's vertical offset is set
        // from text width in render.
        super.setOffsetY(y);
        if (this.hasDelegate) {
            this.delegate.setOffsetY(y);
        }

    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (this.hasDelegate) {
            this.delegate.setVisible(visible);
        }

    }

    @Override
    public boolean isActive() {
        // Active means hovered and not locked, so locking stops dragging even while the hover flag
        // stays set.
        return !this.hovered ? false : !this.isLocked();
    }

    @Override
    public void setActive(boolean active) {
        // Only records hover; isActive still applies the lock check.
        this.hovered = active;
    }

    @Override
    public void update() {
        // A wrapper does nothing past super.update; its inner slider handles dragging in its own
        // update.
        super.update();
        if (this.hasDelegate) {
        } else {
            double start;
            double end;
            double value;
            if (this.isActive()) {
                // The cursor is read in scaled coordinates, the same space as getX and getY.
                Point2 mousePos = GlDraw.getScaledMousePos();
                // start is the left edge less one scale and end is the usable span, the width less
                // two scales. Example: x 100, scale 0.5, width 101 gives start 99.5 and end 100.
                start = this.getX() - this.getScale();
                end = this.getWidth() - this.getScale() * 2.0;
                // Close to the track the value follows the cursor; farther away, changes are damped by the vertical distance.
                if (this.mode == 1) {
                    // Pixel offset of the cursor, then its fraction of the span, then a value.
                    // Continuing the example, cursor x 150.5 gives offset 50, fraction 0.5, and
                    // with min 0 and max 10 a value of 5.
                    double normalizedValue = mousePos.x - 1 - start;
                    value = normalizedValue / end;
                    double valueRange = this.maxValue - this.minValue;
                    double calculatedValue = this.minValue + value * valueRange;
                    double changeY = Math.abs(this.getY() - mousePos.y);
                    // A previousTarget of exactly 0.0 counts as having no earlier sample, so on
                    // that frame the raw cursor value is used with no damping.
                    boolean reset = this.previousTarget == 0.0;
                    // Within 3 units of the widget top the value follows the cursor directly, and
                    // this pixel offset and target become the base for later damped moves.
                    if (changeY < 3.0) {
                        changeY = 0.0;
                        this.lastDelta = normalizedValue;
                        this.integral = 0.0;
                        this.previousTarget = calculatedValue;
                    }

                    if (changeY != 0.0 && !reset) {
                        // Weight shrinks linearly with vertical distance and is 0.01 past 50
                        // units. Example: 25 units away gives 0.5.
                        double distance = ((50.0 - changeY) / 50.0);
                        if (distance < 0.0) {
                            distance = 0.01;
                        }

                        // The base is the value at the last offset taken near the track, and the
                        // weighted target changes add up in integral. Example: weight 0.5 with the
                        // target moving from 5 to 6 adds 0.5, so the value moves half as far as
                        // the cursor.
                        double basedOnLastDelta = this.lastDelta / end * valueRange + this.minValue;
                        double error = calculatedValue - this.previousTarget;
                        if (error != 0.0) {
                            this.integral += error * distance;
                        }

                        this.previousTarget = calculatedValue;
                        calculatedValue = basedOnLastDelta + this.integral;
                    }

                    // The result is held inside the bounds before the clamped setter, which
                    // applies the ordering and the step.
                    if (calculatedValue > this.getMaxValue()) {
                        this.setLowerValueClamped(this.getMaxValue());
                    } else if (calculatedValue < this.getMinValue()) {
                        this.setLowerValueClamped(this.getMinValue());
                    } else {
                        this.setLowerValueClamped(calculatedValue);
                    }
                } else if (this.mode == 2) {
                    double normalizedValue = mousePos.x - 1 - start;
                    value = normalizedValue / end;
                    double valueRange = this.maxValue - this.minValue;
                    double calculatedValue = this.minValue + value * valueRange;
                    double changeY = Math.abs(this.getY() - mousePos.y);
                    boolean reset = this.previousTarget == 0.0;
                    if (changeY < 3.0) {
                        changeY = 0.0;
                        this.lastDelta = normalizedValue;
                        this.integral = 0.0;
                        this.previousTarget = calculatedValue;
                    }

                    if (changeY != 0.0 && !reset) {
                        double distance = ((50.0 - changeY) / 50.0);
                        if (distance < 0.0) {
                            distance = 0.01;
                        }

                        double basedOnLastDelta = this.lastDelta / end * valueRange + this.minValue;
                        double error = calculatedValue - this.previousTarget;
                        if (error != 0.0) {
                            this.integral += error * distance;
                        }

                        this.previousTarget = calculatedValue;
                        calculatedValue = basedOnLastDelta + this.integral;
                    }

                    if (calculatedValue > this.getMaxValue()) {
                        this.setValueClamped(this.getMaxValue());
                    } else if (calculatedValue < this.getMinValue()) {
                        this.setValueClamped(this.getMinValue());
                    } else {
                        this.setValueClamped(calculatedValue);
                    }
                }
            } else {
                // Without an active drag the damping state is cleared, so the next drag starts
                // from a fresh sample.
                this.lastDelta = 0.0;
                this.integral = 0.0;
                this.previousTarget = 0.0;
            }

            // The model must be a RangeSetting, otherwise this cast throws on every update of a
            // leaf.
            RangeSetting setting = (RangeSetting)this.getModel();
            // When both formatted ends read the same, the values are pushed one step apart: the
            // upper goes up in mode 2, otherwise the lower goes down.
            if (setting.formatMin().equals(setting.formatMax())) {
                if (this.mode == 2) {
                    this.setValueClamped(this.getValueBoxed() + this.step);
                } else {
                    this.setLowerValueClamped(this.getLowerValueBoxed() - this.step);
                }
            }

            // Midpoint of the two marker positions in pixels, kept for other classes to read
            // through thumbOf.
            this.thumbPosition = (this.getLowerPosition() + this.getUpperPosition()) / 2.0;
        }

    }

    @Override
    public boolean onPress(int mouseX, int mouseY, int button) {
        // A press that finds the widget not yet pressed turns keyboard handling off, unless the
        // widget is locked; the superclass then handles the press.
        if (!this.isPressed()) {
            this.setEnabled(false);
        }

        return super.onPress(mouseX, mouseY, button);
    }

    @Override
    public void setModel(SettingModel model) {
        if (this.hasDelegate) {
            // The inner slider gets the model first so both share it, since its update casts the
            // model.
            this.delegate.setModel(model);
        }

        super.setModel(model);
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // A lock freezes the enabled flag, so calls are ignored rather than queued.
        if (!this.isLocked()) {
            this.enabled = enabled;
        }

    }

    /**
     * These fields are declared after the methods but are ordinary instance state; all start at
     * zero or false.
     */
    private boolean enabled = false;
    private double thumbPosition = 0.0;
    /**
     * lastDelta is the pixel offset taken near the track, integral is the sum of weighted target
     * changes, and previousTarget is the last cursor value; only update and its reset branch write
     * them.
     */
    private double lastDelta = 0.0;
    private double integral;
    private double previousTarget;

    static double thumbOf(SliderWidget2 slider) {
        // Static accessor so code outside the instance can read the midpoint computed in update.
        return slider.thumbPosition;
    }

    static int setMode(SliderWidget2 slider, int newMode) {
        // Static mutator that sets the mode and returns the new value, e.g. for the mode-change
        // listener.
        return slider.mode = newMode;
    }

    /**
     * Parallel five-slot tables: strings holds decoded text, and linkCache holds either encoded
     * text waiting to be decoded or a resolved Class, Method or Field under the same index.
     */
    private static final String[] strings;
    private static final Object[] linkCache;

    private static GameException wrapError(GameException exception) {
        // Returns its argument unchanged.
        return exception;
    }

    // Decodes the string table entry whose index is held in the top bits of ref.
    private static int decodeIndex(long ref) {
        // The top 18 bits of ref give the table index; an entry already decoded, or a cache slot
        // that is not a String, returns the index at once.
        int index = (int)(ref >>> 46);
        if (strings[index] != null) {
            return index;
        } else if (linkCache[index] instanceof String) {
            // Six bits below the index select a seed from this fixed table.
            int seed = switch ((int)(ref >>> 42 & 63L)) {
                case 0 -> 4;
                case 1 -> 45;
                case 2 -> 19;
                case 3 -> 59;
                case 4 -> 27;
                case 5 -> 58;
                case 6 -> 2;
                case 7 -> 20;
                case 8 -> 24;
                case 9 -> 14;
                case 10 -> 29;
                case 11 -> 12;
                case 12 -> 52;
                case 13 -> 56;
                case 14 -> 51;
                case 15 -> 21;
                case 16 -> 34;
                case 17 -> 22;
                case 18 -> 25;
                case 19 -> 13;
                case 20 -> 47;
                case 21 -> 28;
                case 22 -> 63;
                case 23 -> 18;
                case 24 -> 42;
                case 25 -> 23;
                case 26 -> 61;
                case 27 -> 37;
                case 28 -> 26;
                case 29 -> 62;
                case 30 -> 38;
                case 31 -> 55;
                case 32 -> 60;
                case 33 -> 17;
                case 34 -> 10;
                case 35 -> 36;
                case 36 -> 11;
                case 37 -> 46;
                case 38 -> 16;
                case 39 -> 57;
                case 40 -> 40;
                case 41 -> 0;
                case 42 -> 39;
                case 43 -> 35;
                case 44 -> 50;
                case 45 -> 48;
                case 46 -> 31;
                case 47 -> 3;
                case 48 -> 33;
                case 49 -> 1;
                case 50 -> 49;
                case 51 -> 54;
                case 52 -> 6;
                case 53 -> 8;
                case 54 -> 7;
                case 55 -> 9;
                case 56 -> 30;
                case 57 -> 5;
                case 58 -> 43;
                case 59 -> 15;
                case 60 -> 41;
                case 61 -> 32;
                case 62 -> 53;
                default -> 44;
            };
            int[] keys = new int[6];

            for(int i = 0; i < keys.length; ++i) {
                // The low 42 bits are read as six 7-bit groups, most significant first; each group
                // minus the seed, wrapped modulo 128, is a key. Example: group 3 with seed 10
                // gives -7, wrapped to 121.
                int key = (int)(ref >>> 7 * (5 - i) & 127L) - seed;
                keys[i] = key < 0 ? key + 128 : key;
            }

            char[] chars = ((String)linkCache[index]).toCharArray();

            // Characters are XORed with the keys in turn, and decoding stops at the first zero
            // key, leaving the rest of the text unchanged.
            for(int i = 0; i < chars.length; ++i) {
                int key = keys[i % keys.length];
                if (key == 0) {
                    break;
                }

                chars[i] ^= (char)key;
            }

            // The decoded text is cached in strings while linkCache keeps its raw entry, so
            // resolveClass and the other resolvers can tell an unresolved slot from a resolved
            // one.
            strings[index] = new String(chars);
            return index;
        } else {
            return index;
        }
    }

    private static void initStrings() {
        // Slot 1 is resolved up front to int.class with its name already set, so decodeIndex
        // returns early for it and resolveClass returns the class directly.
        linkCache[0] = "";
        linkCache[1] = int.class;
        strings[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    private static Class resolveClass(long ref) {
        // Resolves a class on its first use with Class.forName and then replaces the cached text
        // with the Class, so later calls skip the lookup.
        Class result = null;
        int index = decodeIndex(ref);
        Object cached = linkCache[index];

        try {
            if (cached instanceof String) {
                result = Class.forName(strings[index]);
                linkCache[index] = result;
                return result;
            }
        } catch (Exception e) {
            // A class that cannot be loaded becomes an unchecked exception carrying the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }

        return (Class)cached;
    }

    /**
     * The decoded descriptor is split at character code 8: first a base-36 class reference for the
     * owner, then the method name, then type references whose last one is the return type and the
     * rest the parameters.
     */
    private static Method resolveMethod(long ref) {
        int index = decodeIndex(ref);
        Object cached = linkCache[index];
        if (cached instanceof String) {
            String descriptor = strings[index];
            int cursor = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, cursor), 36));
            cursor++;
            int nextCursor = descriptor.indexOf(8, cursor);
            String methodName = descriptor.substring(cursor, nextCursor);
            cursor = nextCursor + 1;
            int segmentCount = -1;

            // Counts the separators after the name. Example: owner, name, P1, R, each followed by
            // a separator, gives 2 segments and therefore 1 parameter.
            do {
                ++segmentCount;
                ++nextCursor;
            } while((nextCursor = descriptor.indexOf(8, nextCursor)) > -1);

            int paramCount = segmentCount - 1;
            Class[] parameterTypes = new Class[paramCount];
            Class returnType = null;

            // Every type segment must end in a separator, since indexOf would otherwise return -1
            // and substring would throw.
            for(int segmentIndex = 0; segmentIndex < segmentCount; ++segmentIndex) {
                nextCursor = descriptor.indexOf(8, cursor);
                returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, nextCursor), 36));
                if (segmentIndex < paramCount) {
                    parameterTypes[segmentIndex] = returnType;
                }

                cursor = nextCursor + 1;
            }

            Class searchClass = owner;

            Method found;
            String className;
            // First pass: declared methods of the owner and then each superclass up to
            // java.lang.Object; when there is no superclass, as for an interface, a fixed class
            // reference is resolved and the pass ends.
            while(true) {
                found = findDeclaredMethod(searchClass, methodName, returnType, paramCount, parameterTypes);
                if (found != null) {
                    linkCache[index] = found;
                    return found;
                }

                className = searchClass.getName();
                if (className.equals("java.lang.Object")) {
                    break;
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    resolveClass(238419983804171L);
                    break;
                }
            }

            searchClass = owner;

            // Second pass: interfaces of the owner and then of each superclass, each searched
            // recursively through its own superinterfaces; the first match is cached.
            while(true) {
                Class[] interfaces;
                if ((interfaces = searchClass.getInterfaces()) != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        found = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, parameterTypes);
                        if (found != null) {
                            linkCache[index] = found;
                            return found;
                        }
                    }
                }

                className = searchClass.getName();
                if (className.equals("java.lang.Object")) {
                    break;
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(238419983804171L);
                }
            }

            // With no match in either pass, the error message lists the owner, return type, name
            // and parameter types.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            for(int p = 0; p < paramCount; ++p) {
                message.append(parameterTypes[p].getName());
                if (p + 1 < paramCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method)cached;
        }
    }

    /**
     * Matches on name, identical return type and identical parameter types, and returns the first
     * match in getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] declared = owner.getDeclaredMethods();

        for(int m = 0; m < declared.length; ++m) {
            Method candidate = declared[m];
            if (candidate.getName().equals(name) && candidate.getReturnType() == returnType) {
                Class[] actualParams = candidate.getParameterTypes();
                if (actualParams.length == paramCount) {
                    int p = 0;
                    while (true) {
                        if (p >= paramCount) {
                            return candidate;
                        }

                        if (actualParams[p] != paramTypes[p]) {
                            break;
                        }

                        p++;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Depth-first through superinterfaces after the type's own declared methods; it returns null
     * when nothing matches.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method result = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (result != null) {
            return result;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    Method candidate = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }

            return null;
        }
    }

    /**
     * The descriptor has an owner reference, a field name and a type reference, which runs to the
     * end of the string with no trailing separator.
     */
    private static Field resolveField(long ref) {
        int index = decodeIndex(ref);
        Object cached = linkCache[index];
        if (cached instanceof String) {
            String descriptor = strings[index];
            int cursor = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, cursor), 36));
            cursor++;
            int nextCursor = descriptor.indexOf(8, cursor);
            String fieldName = descriptor.substring(cursor, nextCursor);
            cursor = nextCursor + 1;
            Class componentType = resolveClass(Long.parseLong(descriptor.substring(cursor), 36));
            Field field = null;
            Class searchClass = owner;

            // Each class is checked for a declared field, then its interfaces recursively, then
            // its superclass; reaching java.lang.Object without a match throws.
            while(true) {
                field = findDeclaredField(searchClass, fieldName, componentType);
                if (field != null) {
                    linkCache[index] = field;
                    return field;
                }

                Class[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for(int interfaceIndex = 0; interfaceIndex < interfaces.length; ++interfaceIndex) {
                        field = findField(interfaces[interfaceIndex], fieldName, componentType);
                        if (field != null) {
                            linkCache[index] = field;
                            return field;
                        }
                    }
                }

                String className = searchClass.getName();
                if (className.equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(componentType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(message.toString());
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(238419983804171L);
                }
            }
        } else {
            return (Field)cached;
        }
    }

    private static Field findDeclaredField(Class owner, String name, Class componentType) {
        Field[] declared = owner.getDeclaredFields();

        for(int f = 0; f < declared.length; ++f) {
            Field candidate = declared[f];
            // A field matches only on exact name and identical type.
            if (candidate.getName().equals(name) && candidate.getType() == componentType) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Searches the type's own declared fields, then each superinterface depth-first, returning
     * null when none matches.
     */
    private static Field findField(Class owner, String name, Class componentType) {
        Field field = findDeclaredField(owner, name, componentType);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    field = findField(interfaces[i], name, componentType);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * The generic cast lets any Throwable, checked or not, pass up unwrapped; the RuntimeException
     * return type only lets callers write it after throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        throw (T)exception;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String ref, MethodType type, long descriptor) {
        MethodHandle handle = null;
        // The first character of ref selects the handle kind: 222, 67, 199 and 193 are instance
        // getter, instance setter, static getter and static setter; 202 is virtual, 221 static,
        // and any other code a special invocation.
        char kind = ref.charAt(0);
        Field field = null;
        Method method = null;

        try {
            if (kind == 222 || kind == 67 || kind == 199 || kind == 193) {
                field = resolveField(descriptor);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 222) {
                    handle = caller.findGetter(declaringClass, fieldName, fieldType);
                } else if (kind == 67) {
                    handle = caller.findSetter(declaringClass, fieldName, fieldType);
                } else if (kind == 199) {
                    handle = caller.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    handle = caller.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(descriptor);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType returnType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 202) {
                    handle = caller.findVirtual(declaringClass, methodName, returnType);
                } else if (kind == 221) {
                    handle = caller.findStatic(declaringClass, methodName, returnType);
                } else {
                    handle = caller.findSpecial(declaringClass, methodName, returnType, declaringClass);
                }
            }

            // A trailing long parameter is added and ignored, so the handle accepts the descriptor
            // that every call site passes as its last argument.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Failures become an unchecked exception naming the exception class, the member if one
            // was resolved, and the cause text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ");
            if (field != null) {
                builder.append(field.toString());
            } else if (method != null) {
                builder.append(method.toString());
            } else {
                builder.append(" null ");
            }

            builder.append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Runs on the first call at a site: the long in the last argument is resolved to a handle, the
     * site is retargeted so later calls go straight to the member, and this call is completed by
     * spreading all arguments into the new handle.
     */
    private static Object bootstrapLinked(MethodHandles.Lookup caller, MutableCallSite site, String ref, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(caller, site, ref, type, ((Long)args[args.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private static CallSite bootstrapCall(MethodHandles.Lookup caller, String ref, MethodType type) {
        // The new site first points at the linking method from linkHandle0, with all call
        // arguments collected into an Object array and the lookup, site, ref and type bound ahead
        // of them.
        MutableCallSite callSite = new MutableCallSite(type);

        try {
            MethodHandle handleA = linkHandle0();
            MethodHandle handleB = handleA.asCollector(Object[].class, type.parameterCount());
            handleB = MethodHandles.insertArguments(handleB, 0, caller, callSite, ref, type);
            handleB = MethodHandles.explicitCastArguments(handleB, type);
            callSite.setTarget(handleB);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + ref + " : " + type.toString(), e);
        }
    }

    private static MethodHandle linkHandle0() {
        // Slot 0 holds the static handle whose type, from linkType0, matches bootstrapLinked; a
        // failed lookup is stored as a LinkageError and rethrown on every later call.
        LinkageCell resolved = SliderWidget2.LinkageCell.cells.get(0);
        if (resolved == null) {
            try {
                resolved = SliderWidget2.LinkageCell.keep(0, MethodHandles.lookup().findStatic(SliderWidget2.class, "", linkType0()), null);
            } catch (ReflectiveOperationException error) {
                resolved = SliderWidget2.LinkageCell.keep(0, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                resolved = SliderWidget2.LinkageCell.keep(0, null, error);
            }
        }

        return (MethodHandle)resolved.get();
    }

    private static MethodType linkType0() {
        // The type is Lookup, MutableCallSite, String, MethodType and Object array, returning
        // Object.
        Class[] types = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Slot 1 holds this site once built; the site takes an int and a long and returns a String,
     * and invokeExact requires exactly those static types.
     */
    private static String linkSite0(int index, long encoded) {
        LinkageCell linkage = SliderWidget2.LinkageCell.cells.get(1);
        if (linkage == null) {
            try {
                linkage = SliderWidget2.LinkageCell.keep(1, LinkageCell.site(linkHandle1(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                linkage = SliderWidget2.LinkageCell.keep(1, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, encoded);
        } catch (Throwable thrown) {
            // Throwables from the site pass up unwrapped.
            throw SliderWidget2.LinkageCell.pass(thrown);
        }
    }

    /**
     * Immutable holder for either a linked value or the LinkageError from a failed link, so a
     * failure is remembered as firmly as a success.
     */
    private static final class LinkageCell {
        /**
         * Four slots: 0 and 2 hold bootstrap handles, 1 and 3 hold the call sites of linkSite0 and
         * linkSite1.
         */
        static final AtomicReferenceArray<SliderWidget2.LinkageCell> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static SliderWidget2.LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored cell, so threads that race to link all read
            // back the same cell and the same result.
            cells.compareAndSet(index, null, new SliderWidget2.LinkageCell(value, error));
            return (SliderWidget2.LinkageCell)cells.get(index);
        }

        Object get() {
            // A cached error is thrown again as it is on every access.
            if (this.error != null) { 
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The result must be a CallSite whose target type equals the requested type in args[2];
         * otherwise a ClassCastException or WrongMethodTypeException is thrown, and any non-Error
         * failure is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle function, Object... args) {
            try {
                Object made = function.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle function, Object... args) {
            try {
                // Accepts only a function with at least two parameters and a Lookup first, and
                // passes its result through an identity handle typed by the class in args[2].
                if (function.type().parameterCount() >= 2 && function.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)args[2]).invoke(function.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned directly; otherwise the checks
            // below run in order, the last match wins, and IncompatibleClassChangeError is the
            // default.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            } else {
                Object result = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    result = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(error.getMessage());
                }

                ((LinkageError)result).initCause(error.getCause() == null ? error : error.getCause());
                return (LinkageError)result;
            }
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, for use inside this holder.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T)th;
        }
    }


    private static MethodHandle linkHandle1() {
        // Slot 2 holds the static handle whose type, from linkType1, matches bootstrapCall; it
        // serves both linkSite0 and linkSite1.
        LinkageCell resolved = SliderWidget2.LinkageCell.cells.get(2);
        if (resolved == null) {
            try {
                resolved = SliderWidget2.LinkageCell.keep(2, MethodHandles.lookup().findStatic(SliderWidget2.class, "", linkType1()), null);
            } catch (ReflectiveOperationException error) {
                resolved = SliderWidget2.LinkageCell.keep(2, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                resolved = SliderWidget2.LinkageCell.keep(2, null, error);
            }
        }

        return (MethodHandle)resolved.get();
    }

    private static MethodType linkType1() {
        // Lookup, String and MethodType returning CallSite, the usual bootstrap signature.
        Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType linkType2() {
        // An int and a long returning String, the shape of the call at both linked sites.
        Class[] types = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String linkSite1(int index, long encoded) {
        // Identical to linkSite0 except that it uses slot 3, so each render call site links and
        // caches on its own.
        LinkageCell linkage = SliderWidget2.LinkageCell.cells.get(3);
        if (linkage == null) {
            try {
                linkage = SliderWidget2.LinkageCell.keep(3, LinkageCell.site(linkHandle1(), MethodHandles.lookup(), "", linkType2()), null);
            } catch (LinkageError error) {
                linkage = SliderWidget2.LinkageCell.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, encoded);
        } catch (Throwable thrown) {
            throw SliderWidget2.LinkageCell.pass(thrown);
        }
    }

    static {
        // Both tables get five slots before initStrings fills them; every index that decodeIndex
        // derives must fall within them.
        strings = new String[5];
        linkCache = new Object[5];
        initStrings();
    }
}
