/*
 * Drives a two-thumb range slider tied to a RangeSetting. The constructors store bounds, step and
 * start values. Each draw() first pushes any active drag into the model, then lays out the wrapped
 * title, the min/max label children, both thumbs and three rail segments. Pointer and hover
 * callbacks record which thumb is grabbed (hoverState) and which is hovered (dragState);
 * layoutThumbs turns the model's min and max into animated pixel offsets. A static tail builds
 * string constants and reflective members lazily through method-handle call sites, caching each
 * result in an AtomicReferenceArray slot and in two five-slot tables indexed by the top bits of
 * packed long keys.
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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class RangeSlider
extends BaseWidget {
    private double minBound;
    private double maxBound;
    private double step;
    private double lowValue;
    private double highValue;
    /**
     * Set once in the full constructor to a hundredth of the span, so bounds 0..50 give 0.5, and
     * handed to positionToValue on every drag step.
     */
    private double valuePerPixel;
    /**
     * Grabbed thumb: 0 none, 1 low, 2 high. onPointerMove sets it and only applyDrag clears it,
     * once the left button is no longer down.
     */
    private int hoverState;
    /**
     * Hovered thumb for the size animation: 0 none, 1 low, 2 high. enterHover and updateHover keep
     * it in step with the reverse() calls on the two hover interpolators.
     */
    private int dragState;
    /**
     * Hover interpolators run between 8 and 9. draw() uses their current value for the thumb box
     * size and glyph size, and layoutThumbs uses the end value as the thumb width.
     */
    private Interpolator lowThumbHover;
    private Interpolator highThumbHover;
    /**
     * Hold each thumb's centre offset from getX(). layoutThumbs replaces them with fresh
     * animations that start from the current value, so a thumb glides instead of jumping.
     */
    private Interpolator lowThumbPosition;
    private Interpolator highThumbPosition;
    /**
     * The model's min and max as read back after the last drag write. They start at -1, so the
     * first drag step is applied unless it rounds to exactly -1.
     */
    private double lastLowValue;
    private double lastHighValue;
    private double fontScale;
    /**
     * Extra height for names that split into several lines, fixed in the constructor and added by
     * getHeight.
     */
    private double labelWidth;
    /**
     * Rewritten by layoutLabels on every draw, so getHeight reports 0 here until the first frame
     * has been drawn.
     */
    double labelsHeight;
    private Color labelColor;
    private RangeSetting model;
    /**
     * Rebuilt in every draw(). The pointer and hover hit-tests therefore work against the boxes of
     * the last drawn frame.
     */
    private BoundingBox2 lowThumb;
    private BoundingBox2 highThumb;
    /**
     * Child label tasks anchored at the range's minimum and maximum. draw() positions them, and
     * minLabel's x also caps the title wrap width in wrapLines.
     */
    private SliderTask minLabel;
    private SliderTask maxLabel;
    /**
     * Five slots, each holding either a pending String entry or the Class, Field or Method
     * resolved from it. A packed key picks its slot from its top bits.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Text produced for each slot by decodeCacheEntry, or preset by initTable. A non-null entry
     * marks the slot as already processed.
     */
    private static final String[] stringCache;

    @Override
    public double getHeight() {
        try {
            return 20.0 + this.labelWidth + this.labelsHeight;
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    /**
     * Draws each wrapped title line and stores the total height. Each line advances by the value
     * the renderer's getWidth returns for it. The total starts at -6, so a single line measuring
     * 10 leaves labelsHeight at 4.
     */
    protected void layoutLabels() {
        double height = -6.0;
        TextRenderer3 fontRenderer = this.getFont(this.fontScale);
        double nextY = this.getY() + 5.0;
        for (String string : this.wrapLines()) {
            double width = fontRenderer.getWidth(string);
            fontRenderer.drawCenteredColoredText(string, this.getX() + 5.0, nextY, this.labelColor);
            nextY += width;
            height += width;
        }
        this.labelsHeight = height;
    }

    public double getMaximum() {
        return this.maxBound;
    }

    /**
     * Greedy word wrap of the translated name. The name is split into parts, and each part is
     * measured with a trailing piece appended. The limit is the gap between the widget's left edge
     * and minLabel, so the title never runs under the range labels. With a limit of 50 and three
     * parts measuring 20 each, the widths go 20, 40, then 60 overflows. The first two parts become
     * one line and the third starts the next. The last line is always added, so the list is never
     * empty.
     */
    private List<String> wrapLines() {
        TextRenderer3 fontRenderer = this.getFont(this.fontScale);
        String string = Client.instance.getLanguages().getCurrent().translate(this.getName());
        String[] stringArray = string.split(RangeSlider.decodeString5(83, 316743951781069L));
        double maxWidth = this.minLabel.getX() - this.getX();
        ArrayList<String> lines = new ArrayList<String>();
        double currentWidth = 0.0;
        String currentLine = "";
        for (String part : stringArray) {
            double testWidth = currentWidth + fontRenderer.getStringWidth(part + RangeSlider.decodeString6(84, 316743951781069L));
            // On overflow the line so far is emitted and the width counter restarts at 0. If the
            // very first part overflows, the emitted line is the empty starting string.
            if (testWidth > maxWidth) {
                currentWidth = 0.0;
                lines.add(currentLine);
                currentLine = part + RangeSlider.decodeString7(85, 316743951781069L);
            } else {
                currentWidth = testWidth;
                currentLine = currentLine + part + RangeSlider.decodeString8(86, 316743951781069L);
            }
        }
        lines.add(currentLine);
        return lines;
    }

    public double getStep() {
        try {
            return this.step;
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    private void layoutThumbs() {
        // Uses the hover animation's end size, so the layout does not shift while the thumbs grow
        // or shrink.
        float thumbSize = (float)this.lowThumbHover.getEnd();
        double x2 = this.getBoundsWidth() - 10.0;
        // Low fraction is the share of the span below the model's min. High fraction is the share
        // above the model's max. Bounds 0..100 with a model of 20..80 give 0.2 and 0.2. The bounds
        // must differ or both divisions blow up.
        double lowThumbPercent = (this.model.getMin() - this.minBound) / (this.maxBound - this.minBound);
        double highThumbPercent = 1.0 - (this.model.getMax() - this.minBound) / (this.maxBound - this.minBound);
        if (lowThumbPercent > 1.0) {
            lowThumbPercent = 1.0;
        } else if (lowThumbPercent < 0.0) {
            lowThumbPercent = 0.0;
        }
        if (highThumbPercent > 1.0) {
            highThumbPercent = 1.0;
        } else if (highThumbPercent < 0.0) {
            highThumbPercent = 0.0;
        }
        // Fraction of the track covered by the selection, 0.6 in the example above. Clamping first
        // keeps each fraction within 0..1.
        double percent = 1.0 - (lowThumbPercent + highThumbPercent);
        // Track length is x2 minus thumb size minus 5. With width 110 and thumb 9 that is 86. The
        // low centre sits at 0.2*86+5+4.5 = 26.7 and the high centre at 26.7+5+0.6*86 = 83.3.
        double lowPos = lowThumbPercent * (x2 - thumbSize - 5.0) + 5.0 + thumbSize / 2.0f;
        double highPos = lowPos + 5.0 + percent * (x2 - thumbSize - 5.0);
        // Starts the new animations from where the old ones currently are, so a retarget in
        // mid-flight continues smoothly.
        double lastLowPos = this.lowThumbPosition.getValue();
        double lastHighPos = this.highThumbPosition.getValue();
        this.lowThumbPosition = new Interpolator(0.05, lastLowPos, lowPos);
        this.lowThumbPosition.play();
        this.highThumbPosition = new Interpolator(0.05, lastHighPos, highPos);
        this.highThumbPosition.play();
    }

    public void setMaximum(double maximum) {
        try {
            this.maxBound = maximum;
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    public RangeSetting getModel() {
        try {
            return this.model;
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    public void setLowValue(double lowValue) {
        try {
            this.lowValue = lowValue;
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    public RangeSlider(RangeSetting rangeSetting) {
        // Chains to the full constructor with the setting's range and current values. The model
        // must be stored before layoutThumbs, which reads its min and max.
        this(rangeSetting.getName(), rangeSetting.getRange().getMinimum(), rangeSetting.getRange().getMaximum(), rangeSetting.getRange().getStep(), rangeSetting.getMin(), rangeSetting.getMax());
        this.model = rangeSetting;
        this.setSetting(rangeSetting);
        // Registers a listener holding this slider. relayout gives package code a route to rerun
        // layoutThumbs.
        rangeSetting.addListener(new ModelListener2(this));
        this.layoutThumbs();
    }

    public void setStep(double step) {
        this.step = step;
    }

    /**
     * Called first in draw(), so a drag moves the model once per frame. It does nothing unless a
     * thumb is grabbed, and a released left button drops the grab.
     */
    private void applyDrag() {
        try {
            if (this.hoverState == 0) {
                return;
            }
            if (!Counters.hasFlag(MouseButton.LEFT_CLICK.ordinal())) {
                this.hoverState = 0;
                return;
            }
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
        // Usable track width: the widget width less 15 pixels of padding and both thumb boxes.
        double sliderWidth = this.getBoundsWidth() - 15.0 - this.lowThumb.getWidth() - this.highThumb.getWidth();
        double mouseX = mousePos.x - this.getX() + this.getOffsetX() - 5.0;
        // The high thumb's pointer position is shifted 12 pixels left before conversion.
        if (this.hoverState == 2) {
            mouseX -= 12.0;
        }
        double newValue = RangeSlider.positionToValue(this.minBound, sliderWidth, this.step, this.valuePerPixel, mouseX);
        // Rounds to one decimal, half up, through the double's string form, so 2.25 becomes 2.3
        // and 3.14999 becomes 3.1 without binary expansion noise.
        BigDecimal bigDecimal = new BigDecimal("" + newValue);
        bigDecimal = bigDecimal.setScale(1, RoundingMode.HALF_UP);
        newValue = bigDecimal.doubleValue();
        // A value equal to the last read-back skips the write, so holding the mouse still does not
        // resend the same value every frame.
        if (this.hoverState == 1) {
            if (newValue == this.lastLowValue) {
                return;
            }
            // Writes the new end into the range, copies the range's value into the setting, then
            // reads both ends back. Later comparisons then use what the setting actually holds.
            this.model.getRange().setLow(newValue);
            this.model.setValue(this.model.getRange().getValue());
            this.lastLowValue = this.model.getMin();
            this.lastHighValue = this.model.getMax();
            return;
        }
        if (newValue == this.lastHighValue) {
            return;
        }
        this.model.getRange().setHigh(newValue);
        this.model.setValue(this.model.getRange().getValue());
        this.lastLowValue = this.model.getMin();
        this.lastHighValue = this.model.getMax();
    }

    public void setMinimum(double minimum) {
        try {
            this.minBound = minimum;
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    @Override
    public void onPointerMove(Linker2 event) {
        // Splits the thumb row at the midpoint between the thumbs. A press on either side grabs
        // the nearer thumb. With the widget at x 0 and thumbs at 30 and 70, the midpoint is 50,
        // the low area spans 0..50 and the high area starts at 50.
        double rangeWidth = this.highThumb.getX() - this.lowThumb.getX();
        double midPoint = this.lowThumb.getX() - this.getX() + rangeWidth / 2.0;
        BoundingBox2 lowArea = new BoundingBox2(this.getX(), this.lowThumb.getY(), midPoint, this.lowThumb.getHeight());
        BoundingBox2 highArea = new BoundingBox2(this.highThumb.getX() - rangeWidth / 2.0, this.highThumb.getY(), this.getBoundsWidth() - midPoint, this.highThumb.getHeight());
        try {
            // A press outside both areas keeps the previous hoverState; only applyDrag resets it.
            if (lowArea.containsPoint(event.getKind(), event.getIndex())) {
                this.hoverState = 1;
            } else if (highArea.containsPoint(event.getKind(), event.getIndex())) {
                this.hoverState = 2;
            }
            if (this.hoverState != 0) {
                // Records the pointer position only when a thumb is grabbed. applyDrag reads it to
                // compute the new value.
                mousePos = GlDraw.getScaledMousePos();
            }
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    public double getLowValue() {
        try {
            return this.lowValue;
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    @Override
    public void onDispose() {
    }

    @Override
    public void enterHover() {
        Point2 point = GlDraw.getScaledMousePos();
        try {
            // The dragState check stops repeated enter events over the same thumb from reversing
            // its animation again.
            if (this.lowThumb.contains(point) && this.dragState != 1) {
                if (this.dragState == 2) {
                    this.highThumbHover.reverse();
                }
                this.dragState = 1;
                this.lowThumbHover.reverse();
            } else if (this.highThumb.contains(point) && this.dragState != 2) {
                if (this.dragState == 1) {
                    this.lowThumbHover.reverse();
                }
                this.dragState = 2;
                this.highThumbHover.reverse();
            }
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    /**
     * The slider always reports a fixed width of 110.
     */
    @Override
    public double getWidth() {
        try {
            return 110.0;
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    // Derives default values from the bounds, each trimmed down to a multiple of the step.
    private void snapToStep() {
        // Bounds 2..10 with step 3 give a midpoint of 6, so low is 4 and high is 8. Trimmed to the
        // step, they become 3 and 6. The remainder keeps the dividend's sign, so -5 trims to -3,
        // toward zero. A zero step yields a NaN remainder.
        double delta = (this.maxBound + this.minBound) / 2.0;
        this.lowValue = delta - this.minBound;
        this.highValue = delta + this.minBound;
        double leftOver = this.lowValue % this.step;
        try {
            if (leftOver != 0.0) {
                this.lowValue -= leftOver;
            }
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
        double leftOver2 = this.highValue % this.step;
        try {
            if (leftOver2 != 0.0) {
                this.highValue -= leftOver2;
            }
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    public double getHighValue() {
        try {
            return this.highValue;
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    @Override
    public void updateHover() {
        Point2 point = GlDraw.getScaledMousePos();
        try {
            switch (this.dragState) {
                case 1: {
                    if (this.lowThumb.contains(point)) break;
                    this.dragState = 0;
                    this.lowThumbHover.reverse();
                    break;
                }
                case 2: {
                    if (this.highThumb.contains(point)) break;
                    this.dragState = 0;
                    this.highThumbHover.reverse();
                    break;
                }
            }
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    public double getMinimum() {
        try {
            return this.minBound;
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    @Override
    public void draw() {
        // applyDrag runs before layout so this frame reflects the latest drag. The thumb positions
        // still come from the interpolators that layoutThumbs last started.
        this.applyDrag();
        this.prepareDraw();
        TextRenderer3 fontRenderer = this.getFont(this.fontScale);
        double titleHeight = fontRenderer.getWidth(this.getName());
        // Rail row y: 12.5 below the top plus the title's measured height.
        double y = this.getY() + 12.5 + (float)titleHeight;
        // A vertical value, despite its name: the row for the range labels, 5 below the top.
        double x = this.getY() + 5.0;
        this.layoutLabels();
        // Adds the renderer's getWidth of the name plus 3 for every extra piece the name splits
        // into, pushing both rows down for multi-line titles.
        double extraLines = (this.getName().split(RangeSlider.decodeString1(87, 316743951781069L)).length - 1) * (fontRenderer.getWidth(this.getName()) + 3.0);
        double rangeDescriptionY = x + extraLines;
        double thumbsY = y + extraLines;
        // maxLabel sits flush 5 pixels from the right edge and the icon 8 pixels left of it.
        // minLabel goes further left, leaving room for the icon and a 10-pixel gap.
        this.maxLabel.setX(this.getX() + this.getBoundsWidth() - 5.0 - this.maxLabel.getWidth());
        this.maxLabel.setY(rangeDescriptionY);
        TextureDraw.drawTextureZoomed(RangeSlider.theme.iconColor, (int)(this.getX() + this.getBoundsWidth() - 5.0 - this.maxLabel.getWidth() - 8.0), (int)rangeDescriptionY, RangeSlider.decodeString2(88, 316743951781069L), 0.1f, false);
        this.minLabel.setX(this.getX() + this.getBoundsWidth() - 10.0 - this.minLabel.getWidth() - this.maxLabel.getWidth() - 8.0);
        this.minLabel.setY(rangeDescriptionY);
        double labelsY = thumbsY + this.labelsHeight / 2.0;
        // Thumb boxes are centred on the animated offsets with half the hover size. Their width is
        // then halved, and the high box is pushed right by its new width so it sits just past its
        // centre.
        this.lowThumb = this.centeredBox(this.getX() + this.lowThumbPosition.getValue().doubleValue(), labelsY + 0.5, this.lowThumbHover.getValue().doubleValue() / 2.0);
        this.highThumb = this.centeredBox(this.getX() + this.highThumbPosition.getValue().doubleValue(), labelsY + 0.5, this.highThumbHover.getValue().doubleValue() / 2.0);
        this.lowThumb.setWidth(this.lowThumb.getWidth() / 2.0);
        this.highThumb.setWidth(this.highThumb.getWidth() / 2.0);
        this.highThumb.setX(this.highThumb.getX() + this.highThumb.getWidth());
        // Left and right rails use the theme rail colour and the middle one the accent colour. A
        // segment is drawn only when its length is positive, so crossed or edge-touching thumbs
        // simply drop it.
        double leftRail = this.lowThumb.getX() - this.getX() - 5.0;
        double middleRail = this.highThumb.getX() - this.lowThumb.getX();
        double rightRail = this.getX() + this.getBoundsWidth() - this.highThumb.getX() - 5.0;
        try {
            if (leftRail > 0.0) {
                Draw.drawShadowedRect(this.getX() + 5.0, labelsY + 0.5, leftRail - 1.5, 0.5, RangeSlider.theme.railColor, false, 0.5f, 1.0f);
            }
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
        if (middleRail > 0.0) {
            // Extra gap for the enlarged thumb: hover value minus the animation start, halved. A
            // fully hovered thumb at 9 over a start of 8 adds 0.5.
            double arrowWidth = (this.lowThumbHover.getValue() - this.lowThumbHover.getStart()) / 2.0;
            Draw.drawShadowedRect(this.lowThumb.getX() + 6.0 + arrowWidth, labelsY + 0.5, middleRail - 1.5 - 6.0 - arrowWidth, 0.5, RangeSlider.theme.getAccentColor(), false, 0.5f, 1.0f);
        }
        if (rightRail > 0.0) {
            double arrowWidth = (this.highThumbHover.getValue() - this.highThumbHover.getStart()) / 2.0;
            Draw.drawShadowedRect(this.highThumb.getX() + 6.0 + arrowWidth, labelsY + 0.5, rightRail - 6.0 - arrowWidth, 0.5, RangeSlider.theme.railColor, false, 0.5f, 1.0f);
        }
        // Thumb glyphs are drawn at each box's right edge, sized by the same hover value that
        // sizes the box.
        Draw.drawText(RangeSlider.decodeString3(89, 316743951781069L), this.lowThumb.getX() + this.lowThumb.getWidth(), labelsY + 0.5, this.lowThumbHover.getValue().doubleValue(), this.lowThumbHover.getValue().doubleValue(), RangeSlider.theme.getAccentColor());
        Draw.drawText(RangeSlider.decodeString4(90, 316743951781069L), this.highThumb.getX() + this.highThumb.getWidth(), labelsY + 0.5, this.highThumbHover.getValue().doubleValue(), this.highThumbHover.getValue().doubleValue(), RangeSlider.theme.getAccentColor());
    }

    public void setHighValue(double highValue) {
        try {
            this.highValue = highValue;
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    /**
     * Slot 1 of the linkage cells holds a handle to a static method of this class with the
     * bootstrap signature. A lookup failure is stored as a LinkageError, so every later call
     * rethrows that same error through get().
     */
    private static MethodHandle getBootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RangeSlider.class, "", RangeSlider.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Same pattern for slot 6, with the invokeType signature that invokeLinked matches.
     */
    private static MethodHandle getInvokeHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, MethodHandles.lookup().findStatic(RangeSlider.class, "", RangeSlider.invokeType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Slot 0: the first call runs the bootstrap handle to build a call site typed (int,long)String
     * and keeps it. Each call then runs the site's current target with invokeExact. The int and
     * long arguments and the String cast make the call type match exactly.
     */
    private static String decodeString0(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(RangeSlider.getBootstrapHandle(), MethodHandles.lookup(), "", RangeSlider.decoderType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using slot 2.
     */
    private static String decodeString1(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(RangeSlider.getBootstrapHandle(), MethodHandles.lookup(), "", RangeSlider.decoderType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T)cause;
    }

    /**
     * Same pattern as decodeString0, using slot 3.
     */
    private static String decodeString2(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(RangeSlider.getBootstrapHandle(), MethodHandles.lookup(), "", RangeSlider.decoderType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using slot 4.
     */
    private static String decodeString3(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(RangeSlider.getBootstrapHandle(), MethodHandles.lookup(), "", RangeSlider.decoderType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using slot 5.
     */
    private static String decodeString4(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(RangeSlider.getBootstrapHandle(), MethodHandles.lookup(), "", RangeSlider.decoderType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Returns its argument unchanged; each caller throws the result.
     */
    private static GameException wrap(GameException gameException) {
        return gameException;
    }

    /**
     * Same pattern as decodeString0, using slot 7. Slots 1 and 6 hold the two handles, so the
     * eleven cells are each used once.
     */
    private static String decodeString5(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(RangeSlider.getBootstrapHandle(), MethodHandles.lookup(), "", RangeSlider.decoderType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using slot 8.
     */
    private static String decodeString6(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(RangeSlider.getBootstrapHandle(), MethodHandles.lookup(), "", RangeSlider.decoderType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using slot 9.
     */
    private static String decodeString7(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(RangeSlider.getBootstrapHandle(), MethodHandles.lookup(), "", RangeSlider.decoderType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as decodeString0, using slot 10.
     */
    private static String decodeString8(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(10);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(RangeSlider.getBootstrapHandle(), MethodHandles.lookup(), "", RangeSlider.decoderType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Turns the pooled entry for this key into its plain string once and caches the result.
    private static int decodeCacheEntry(long cacheKey) {
        // The slot is the key shifted right by 46 and must be below 5, the table size. The method
        // returns at once if the slot's text is already built or its entry is no longer a String.
        int index = (int)(cacheKey >>> 46);
        if (RangeSlider.stringCache[index] != null) return index;
        Object entry = resolvedCache[index];
        if (!(entry instanceof String)) return index;
        int shift;
        // Bits 42..47 pick one of 64 shift amounts from the table below.
        switch ((int)(cacheKey >>> 42 & 63L)) {
            case 0: {
                shift = 2;
                break;
            }
            case 1: {
                shift = 51;
                break;
            }
            case 2: {
                shift = 7;
                break;
            }
            case 3: {
                shift = 41;
                break;
            }
            case 4: {
                shift = 5;
                break;
            }
            case 5: {
                shift = 15;
                break;
            }
            case 6: {
                shift = 50;
                break;
            }
            case 7: {
                shift = 57;
                break;
            }
            case 8: {
                shift = 39;
                break;
            }
            case 9: {
                shift = 19;
                break;
            }
            case 10: {
                shift = 14;
                break;
            }
            case 11: {
                shift = 56;
                break;
            }
            case 12: {
                shift = 9;
                break;
            }
            case 13: {
                shift = 8;
                break;
            }
            case 14: {
                shift = 20;
                break;
            }
            case 15: {
                shift = 22;
                break;
            }
            case 16: {
                shift = 42;
                break;
            }
            case 17: {
                shift = 48;
                break;
            }
            case 18: {
                shift = 35;
                break;
            }
            case 19: {
                shift = 43;
                break;
            }
            case 20: {
                shift = 25;
                break;
            }
            case 21: {
                shift = 40;
                break;
            }
            case 22: {
                shift = 1;
                break;
            }
            case 23: {
                shift = 33;
                break;
            }
            case 24: {
                shift = 10;
                break;
            }
            case 25: {
                shift = 59;
                break;
            }
            case 26: {
                shift = 28;
                break;
            }
            case 27: {
                shift = 47;
                break;
            }
            case 28: {
                shift = 34;
                break;
            }
            case 29: {
                shift = 24;
                break;
            }
            case 30: {
                shift = 13;
                break;
            }
            case 31: {
                shift = 18;
                break;
            }
            case 32: {
                shift = 49;
                break;
            }
            case 33: {
                shift = 36;
                break;
            }
            case 34: {
                shift = 60;
                break;
            }
            case 35: {
                shift = 37;
                break;
            }
            case 36: {
                shift = 29;
                break;
            }
            case 37: {
                shift = 54;
                break;
            }
            case 38: {
                shift = 4;
                break;
            }
            case 39: {
                shift = 38;
                break;
            }
            case 40: {
                shift = 63;
                break;
            }
            case 41: {
                shift = 46;
                break;
            }
            case 42: {
                shift = 26;
                break;
            }
            case 43: {
                shift = 3;
                break;
            }
            case 44: {
                shift = 0;
                break;
            }
            case 45: {
                shift = 23;
                break;
            }
            case 46: {
                shift = 31;
                break;
            }
            case 47: {
                shift = 32;
                break;
            }
            case 48: {
                shift = 27;
                break;
            }
            case 49: {
                shift = 12;
                break;
            }
            case 50: {
                shift = 53;
                break;
            }
            case 51: {
                shift = 45;
                break;
            }
            case 52: {
                shift = 21;
                break;
            }
            case 53: {
                shift = 55;
                break;
            }
            case 54: {
                shift = 16;
                break;
            }
            case 55: {
                shift = 52;
                break;
            }
            case 56: {
                shift = 44;
                break;
            }
            case 57: {
                shift = 58;
                break;
            }
            case 58: {
                shift = 11;
                break;
            }
            case 59: {
                shift = 6;
                break;
            }
            case 60: {
                shift = 17;
                break;
            }
            case 61: {
                shift = 61;
                break;
            }
            case 62: {
                shift = 62;
                break;
            }
            default: {
                shift = 30;
            }
        }
        // Six 7-bit groups taken from bit 35 downward, each minus the shift and wrapped into
        // 0..127, form a repeating XOR sequence. A group of 5 with shift 7 gives -2, wrapped to
        // 126.
        int[] xorKeys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int xorKey = (int)(cacheKey >>> 7 * (5 - i) & 0x7FL) - shift;
            if (xorKey < 0) {
                xorKey += 128;
            }
            xorKeys[i] = xorKey;
        }
        char[] chars = ((String)entry).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int xorKey = xorKeys[i % xorKeys.length];
            // A zero value ends the loop, leaving the remaining characters as they were.
            if (xorKey == 0) break;
            chars[i] ^= xorKey;
        }
        // Stores the result under the same index; callers read it from stringCache and leave
        // resolvedCache untouched here.
        RangeSlider.stringCache[index] = new String(chars);
        return index;
    }

    private static MethodType invokeType() {
        // (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, matching
        // invokeLinked so getInvokeHandle can find it.
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, classArray);
    }

    public RangeSlider(String name, double minimum, double maximum, double step, double lowValue, double highValue) {
        super(name);
        this.fontScale = 0.75;
        // Hover animations move between 8 and 9. Position animations start at 0 with zero length
        // until layoutThumbs retargets them.
        this.lowThumbHover = new Interpolator(0.15, 8.0, 9.0);
        this.highThumbHover = new Interpolator(0.15, 8.0, 9.0);
        this.lowThumbPosition = new Interpolator(0.0, 0.0, 0.0);
        this.highThumbPosition = new Interpolator(0.0, 0.0, 0.0);
        this.lastLowValue = -1.0;
        this.lastHighValue = -1.0;
        this.lowThumb = new BoundingBox2(0.0, 0.0, 0.0, 0.0);
        this.highThumb = new BoundingBox2(0.0, 0.0, 0.0, 0.0);
        this.labelColor = RangeSlider.theme.textColor;
        try {
            this.minBound = minimum;
            this.maxBound = maximum;
            this.step = step;
            // Bounds 0..50 give 0.5 per unit of the hundred-step scale.
            this.valuePerPixel = (maximum - minimum) / 100.0;
            // Height allowance: the renderer's getWidth of the name for each extra piece, plus 5.
            this.labelWidth = (name.split(RangeSlider.decodeString0(82, 316743951781069L)).length - 1) * this.getDefaultFont().getWidth(name) + 5.0;
            // Both values equal to 1.0 is the marker the four-argument constructor passes. A
            // caller who really wants 1.0 for both ends gets the step-trimmed midpoint values
            // instead.
            if (lowValue == 1.0 && highValue == 1.0) {
                this.snapToStep();
            } else {
                this.lowValue = lowValue;
                this.highValue = highValue;
            }
            // The labels are created only after bounds and values are set, so they can read them
            // from this slider.
            this.minLabel = new SliderTask(this, Anchor2.MINIMUM);
            this.maxLabel = new SliderTask(this, Anchor2.MAXIMUM);
            this.addChildren(this.minLabel, this.maxLabel);
        }
        catch (GameException gameException) {
            throw RangeSlider.wrap(gameException);
        }
    }

    public RangeSlider(String name, double minimum, double maximum, double step) {
        // Passes the 1.0 pair that makes the full constructor compute default values with
        // snapToStep.
        this(name, minimum, maximum, step, 1.0, 1.0);
    }

    /**
     * Builds a mutable site whose first target collects the call's arguments into an Object[] and
     * hands them to invokeLinked with this lookup, site, name and type bound in front.
     * explicitCastArguments adapts the Object return to the site's declared type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            MethodHandle invokeHandle = RangeSlider.getInvokeHandle().asCollector(Object[].class, methodType.parameterCount());
            MethodHandle fallback = MethodHandles.insertArguments(invokeHandle, 0, lookup, callSite, string, methodType);
            callSite.setTarget(MethodHandles.explicitCastArguments(fallback, methodType));
            return callSite;
        }
        catch (Exception exception) {
            // A setup failure is reported with the name and the type text.
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
        }
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) returning CallSite, the shape getBootstrapHandle searches
        // for.
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType decoderType() {
        // (int, long) returning String, the type every string call site must have.
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Runs on a site's first call. The trailing long argument is the packed key. The resolved
     * handle becomes the site's target, so later calls skip this method, and this first call is
     * answered by spreading the collected arguments into the handle.
     */
    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType expectedType, Object[] args) {
        try {
            long cacheKey = (Long)args[args.length - 1];
            MethodHandle handle = RangeSlider.resolveHandle(caller, cs, name, expectedType, cacheKey);
            cs.setTarget(MethodHandles.explicitCastArguments(handle, expectedType));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable throwable) {
            throw RangeSlider.rethrow(throwable);
        }
    }

    /**
     * Exact name and exact type identity, checking only the class's own declared fields; returns
     * null when none match.
     */
    private static Field findDeclaredField(Class<?> clz, String name, Class<?> type) {
        for (Field field : clz.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Checks the class itself, then its interfaces depth-first in declaration order. Superclasses
     * are not walked here; resolveField does that.
     */
    private static Field findField(Class<?> clz, String name, Class<?> type) {
        Field field = RangeSlider.findDeclaredField(clz, name, type);
        if (field != null) {
            return field;
        }
        Class<?>[] classArray = clz.getInterfaces();
        if (classArray == null) return null;
        int i = 0;
        do {
            if (i >= classArray.length) return null;
            Field field2 = RangeSlider.findField(classArray[i], name, type);
            if (field2 != null) {
                return field2;
            }
            ++i;
        } while (true);
    }

    // Entry layout: owner class key, field name and field type key, separated by char 8.
    private static Field resolveField(long cacheKey) {
        // Slot text is split at char 8. Class parts are base-36 numbers, each resolved through
        // resolveClass as another packed key; for example "z" parses to 35.
        int index = RangeSlider.decodeCacheEntry(cacheKey);
        Object value = resolvedCache[index];
        if (value instanceof String) {
            String nameSignature = stringCache[index];
            int offset = nameSignature.indexOf(8);
            Class<?> ownerClass = RangeSlider.resolveClass(Long.parseLong(nameSignature.substring(0, offset), 36));
            ++offset;
            int separatorOffset = nameSignature.indexOf(8, offset);
            String fieldName = nameSignature.substring(offset, separatorOffset);
            ++separatorOffset;
            Class<?> fieldType = RangeSlider.resolveClass(Long.parseLong(nameSignature.substring(separatorOffset), 36));
            Class<?> searchClass = ownerClass;
            // Walks up from the owner: its own fields, then its interfaces, then its superclass.
            // Reaching java.lang.Object without a match raises a RuntimeException naming owner,
            // type and field.
            while (true) {
                Field field = RangeSlider.findDeclaredField(searchClass, fieldName, fieldType);
                if (field != null) {
                    // The resolved Field replaces the String entry, so the next call for this key
                    // returns it directly.
                    resolvedCache[index] = field;
                    return field;
                }
                Class<?>[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field interfaceField = RangeSlider.findField(interfaces[i], fieldName, fieldType);
                        if (interfaceField != null) {
                            resolvedCache[index] = interfaceField;
                            return interfaceField;
                        }
                    }
                }
                if (searchClass.getName().equals("java.lang.Object")) {
                    StringBuffer errorMessage = new StringBuffer();
                    errorMessage.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(errorMessage.toString());
                }
                searchClass = searchClass.getSuperclass();
                // A class with no superclass continues the search from the class that fixed key
                // resolves to.
                if (searchClass == null) {
                    searchClass = RangeSlider.resolveClass(214419441896544L);
                }
            }
        }
        return (Field)value;
    }

    /**
     * Loads the class named by the slot's text and caches it. A slot already holding a Class is
     * returned as is, as slot 1 is after initTable.
     */
    private static Class<?> resolveClass(long cacheKey) {
        int index = RangeSlider.decodeCacheEntry(cacheKey);
        Object classNameOrClass = resolvedCache[index];
        try {
            if (classNameOrClass instanceof String) {
                Class<?> clz = Class.forName(stringCache[index]);
                resolvedCache[index] = clz;
                return clz;
            }
        }
        catch (Exception exception) {
            // Only the exception's text is kept; the original exception is not attached as the
            // cause.
            throw new RuntimeException(exception.toString());
        }
        return (Class<?>)classNameOrClass;
    }

    /**
     * Declared methods first, then interfaces depth-first, with the same matching rules as
     * findDeclaredMethod. The first match wins.
     */
    private static Method findMethod(Class<?> clz, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method method = RangeSlider.findDeclaredMethod(clz, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] classArray = clz.getInterfaces();
        if (classArray == null) return null;
        int i = 0;
        do {
            Method interfaceMethod;
            if (i >= classArray.length) return null;
            if ((interfaceMethod = RangeSlider.findMethod(classArray[i], name, returnType, parameterCount, parameterTypes)) != null) return interfaceMethod;
            ++i;
        } while (true);
    }

    /**
     * Name, return type, parameter count and each parameter type must all match by identity. A
     * mismatch ends the inner loop and moves on to the next method.
     */
    private static Method findDeclaredMethod(Class<?> clz, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        for (Method method : clz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] types = method.getParameterTypes();
                if (types.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (types[i] != parameterTypes[i]) break;
                        ++i;
                    }
                }
            }
        }
        return null;
    }

    // Entry layout: owner class key, method name, parameter type keys and finally the return type key, each ended by char 8.
    private static Method resolveMethod(long cacheKey) {
        int index = RangeSlider.decodeCacheEntry(cacheKey);
        Object value = resolvedCache[index];
        if (!(value instanceof String)) {
            return (Method)value;
        }
        String signature = stringCache[index];
        int offset = signature.indexOf(8);
        Class<?> ownerClass = RangeSlider.resolveClass(Long.parseLong(signature.substring(0, offset), 36));
        ++offset;
        int nameEnd = signature.indexOf(8, offset);
        String methodName = signature.substring(offset, nameEnd);
        // Counts the separators after the name. For "owner, name, p1, ret", each ended by char 8,
        // this gives 2 types, so one parameter, with the last type as the return.
        int typeCount = -1;
        int methodIndex = nameEnd;
        do {
            ++typeCount;
            ++methodIndex;
        } while ((methodIndex = signature.indexOf(8, methodIndex)) > -1);
        int parameterCount = typeCount - 1;
        Class<?>[] parameterTypes = new Class[parameterCount];
        Class<?> returnType = null;
        offset = nameEnd + 1;
        // Resolves every type in order. returnType keeps whatever was resolved last, so it ends as
        // the final entry and the earlier ones fill parameterTypes.
        for (int i = 0; i < typeCount; ++i) {
            int typeEnd = signature.indexOf(8, offset);
            returnType = RangeSlider.resolveClass(Long.parseLong(signature.substring(offset, typeEnd), 36));
            if (i < parameterCount) {
                parameterTypes[i] = returnType;
            }
            offset = typeEnd + 1;
        }
        // First pass searches declared methods up the superclass chain. When a class has no
        // superclass, the fixed key is resolved and this pass ends.
        Class<?> searchClass = ownerClass;
        while (true) {
            Method method = RangeSlider.findDeclaredMethod(searchClass, methodName, returnType, parameterCount, parameterTypes);
            if (method != null) {
                resolvedCache[index] = method;
                return method;
            }
            if (searchClass.getName().equals("java.lang.Object")) break;
            if ((searchClass = searchClass.getSuperclass()) == null) {
                RangeSlider.resolveClass(214419441896544L);
                break;
            }
        }
        // Second pass searches interfaces at each level of the class chain. A missing superclass
        // is replaced by the class from the fixed key, so the walk continues.
        searchClass = ownerClass;
        while (true) {
            Class<?>[] interfaces;
            if ((interfaces = searchClass.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Method interfaceMethod = RangeSlider.findMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                    if (interfaceMethod != null) {
                        resolvedCache[index] = interfaceMethod;
                        return interfaceMethod;
                    }
                }
            }
            if (searchClass.getName().equals("java.lang.Object")) break;
            if ((searchClass = searchClass.getSuperclass()) == null) {
                searchClass = RangeSlider.resolveClass(214419441896544L);
            }
        }
        // Reaching here means no match in either pass. The message lists owner, return type, name
        // and parameter types, separated by ", ".
        StringBuffer errorMessage = new StringBuffer();
        errorMessage.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        int i = 0;
        while (i < parameterCount) {
            errorMessage.append(parameterTypes[i].getName());
            if (++i < parameterCount) {
                errorMessage.append(", ");
            }
        }
        errorMessage.append(')');
        throw new RuntimeException(errorMessage.toString());
    }

    // The first character of the name selects the kind of member the handle is made for.
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType expectedType, long cacheKey) {
        char opcode = name.charAt(0);
        Field field = null;
        Method member = null;
        try {
            MethodHandle rawHandle;
            if (opcode != 'u' && opcode != '\u00cb' && opcode != '\u00a5' && opcode != '\u00c1') {
                member = RangeSlider.resolveMethod(cacheKey);
                Class<?> owner = member.getDeclaringClass();
                String memberName = member.getName();
                MethodType methodType = MethodType.methodType(member.getReturnType(), member.getParameterTypes());
                if (opcode == 'C') {
                    rawHandle = caller.findVirtual(owner, memberName, methodType);
                } else if (opcode == '\u00fc') {
                    rawHandle = caller.findStatic(owner, memberName, methodType);
                } else {
                    rawHandle = caller.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = RangeSlider.resolveField(cacheKey);
                Class<?> owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> fieldType = field.getType();
                if (opcode == 'u') {
                    rawHandle = caller.findGetter(owner, memberName, fieldType);
                } else if (opcode == '\u00cb') {
                    rawHandle = caller.findSetter(owner, memberName, fieldType);
                } else if (opcode == '\u00a5') {
                    rawHandle = caller.findStaticGetter(owner, memberName, fieldType);
                } else {
                    rawHandle = caller.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // Adds an ignored long as the last parameter, so the handle accepts the trailing key
            // that every linked call passes.
            return MethodHandles.dropArguments(rawHandle, expectedType.parameterCount() - 1, long.class);
        }
        catch (Exception exception) {
            StringBuilder error = new StringBuilder();
            // Reports the member that was resolved when the failure happened, or " null " if
            // resolution itself failed.
            error.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (member != null ? member.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(error.toString());
        }
    }

    /**
     * Package-level access to layoutThumbs, letting code outside the class retarget the thumb
     * animations.
     */
    static void relayout(RangeSlider slider) {
        slider.layoutThumbs();
    }

    /**
     * Slot 1 starts already resolved to int.class with its name preset. Slots 0, 2, 3 and 4 start
     * as String entries, which decodeCacheEntry processes on first use.
     */
    private static void initTable() {
        Object[] table = RangeSlider.resolvedCache;
        table[0] = "";
        table[1] = int.class;
        stringCache[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    static {
        // stringCache must exist before initTable writes to it. resolvedCache is already set by
        // its field initializer, which runs earlier in textual order.
        stringCache = new String[5];
        RangeSlider.initTable();
    }

    /**
     * One lazily filled cell per call-site slot, holding either a value or the LinkageError raised
     * while building it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * A failed link rethrows its stored error on every access instead of retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as is. Otherwise IllegalAccess, NoSuchMethod and NoSuchField become their Error
         * forms and anything else becomes IncompatibleClassChangeError, with the original cause,
         * or the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        /**
         * Requires a handle taking at least two arguments with a Lookup first. It invokes the
         * handle and passes the result through an identity handle typed by the class at index 2,
         * so the result is converted to that type. Errors pass through; anything else becomes
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * compareAndSet only fills an empty cell. Threads racing to link the same slot all get
         * back whichever cell was stored first.
         */
        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }

        /**
         * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
         * the MethodType at index 2. Errors pass through unchanged and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            Object ot;
            try {
                ot = methodHandle.invokeWithArguments(objectArray);
                if (!(ot instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)ot).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return ot;
        }

        static {
            // Eleven cells, one for each slot 0 through 10 used by the handle getters and the
            // string call sites.
            cells = new AtomicReferenceArray<>(11);
        }
    }
}
