/*
 * Draws a collapsible status card for a ReflectiveLinker2 entry: a bordered box with its
 * description wrapped to at most three lines, plus either two action widgets (label and panel) or
 * a footer showing a count and an age text, depending on how far the expand animation has run.
 * expand and collapse flip the gradient and the Interpolator together; draw reads the animation
 * value each frame to place the footer and choose what to show, and tick paints fading strips
 * while that value is moving. Each fixed text comes from a siteTextN helper that links a CallSite
 * lazily into its own CallLinkage cell and then calls that site's target. The remaining static
 * code resolves call-site targets: XOR-encoded entries in slots and names are decoded by
 * decodeSlot, looked up as classes, methods or fields, and turned into MethodHandles that replace
 * a MutableCallSite's target after its first call.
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
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StatusPanel3 extends Widget4 {
    /**
     * Action widget placed above the footer row; draw shows or hides it from the animation value,
     * and the constructor gives it a click handler and tooltip.
     */
    private StyledLabel label;
    /**
     * Wrapped description, filled on the first draw and reused on every later one; null means not
     * yet wrapped.
     */
    private List<String> lines;
    /**
     * Footer baseline, recomputed at the start of every draw and read by tick to place its fading
     * strip, so tick uses the value from the latest draw.
     */
    private double footerY;
    /**
     * Border colour, toggled together with animation so the border change and the slide run in
     * step.
     */
    private ColorGradient gradient = new ColorGradient(0.15, Palette.background,
            Palette.highlight);
    /**
     * Source of the description, count, creation time and id that this panel shows or looks up.
     */
    private ReflectiveLinker2 team;
    private HighlightPanel panel;
    /**
     * Computed once in the constructor, so it does not advance while the panel stays alive.
     */
    private String ageText;
    /**
     * Slide offset: draw subtracts its value from footerY, tick divides it by 16 to get a fade
     * opacity, and both compare it with its start and end to tell whether it is at rest.
     */
    private Interpolator animation = new Interpolator(0.15, 0.0,
            16.0);
    /**
     * True between expand and a collapse that goes through; also selects the description colour.
     */
    private boolean expanded;

    @Override
    public void draw() {
        // The 0.8 renderer draws the description lines, the 0.7 one the footer texts.
        TextRenderer3 font = createSurface(0.8);
        TextRenderer3 fr = createSurface(0.7);
        // Icon size, used both for the two drawn icons and for the offsets around them.
        double s = 6.0;
        // Worked example: with getPosY() 100 and getWidth() 40 the footer sits at 125 while the
        // value is 0 and rises to 109 once it reaches 16.
        this.footerY = getPosY() + this.getWidth() - 15.0 - this.animation.getValue();
        // Outer rectangle in the gradient colour, inset 1; the one drawn next is inset 1.5 in the
        // background colour and covers all but a half-unit rim, so the gradient shows only as a
        // border.
        GlShapes.drawRect(this.getPosX() + 1.0,
                this.getPosY() + 1.0,
                this.getHeight() - 2.0,
                this.getWidth() - 2.0,
                this.gradient.getValue());
        GlShapes.drawRect(this.getPosX() + 1.5,
                this.getPosY() + 1.5,
                this.getHeight() - 3.0,
                this.getWidth() - 3.0,
                Palette.background);
        // Footer block, run whenever the value has left its start. With the next block this sets
        // visibility: at the start value only the next block runs (widgets shown), at the end
        // value only this one (hidden), and in between both run and the later setVisible(true)
        // wins; swapping the blocks changes that.
        if (this.animation.getValue().doubleValue() != this.animation.getStart()) {
            this.label.setVisible(false);
            this.panel.setVisible(false);
            // Icons sit a quarter of the icon size below the footer baseline; with s = 6 that is
            // 1.5.
            double iconY = this.footerY + s / 4.0;
            // Half the inner span (the span less 3), so the second footer group starts at the
            // box's middle.
            double gw = (this.getHeight() - 3.0) / 2.0;
            String player = "" + this.team.getCount();
            // First icon x: 10 plus half an icon (3) in from the left edge; the count is centred a
            // further half icon to the right.
            double yvalue = this.getPosX() + 10.0 + s / 2.0;
            GlShapes.drawText(StatusPanel3.siteText0(
                            5640, 335868166500548L), yvalue, iconY, s,
                    s, Palette.text);
            fr.drawCenteredColoredText(player,
                    yvalue + s / 2.0,
                    this.footerY,
                    Palette.text);
            fr.drawColoredText(StatusPanel3.siteText1(
                            5641, 335868166500548L),
                    this.getPosX() + gw,
                    this.footerY,
                    Palette.text);
            // Second icon: half the inner span plus 5 plus one icon size from the left edge; the
            // age text is centred 6 units right of it.
            yvalue = this.getPosX() + gw + 5.0 + s;
            GlShapes.drawText(StatusPanel3.siteText2(
                            5642, 335868166500548L), yvalue, iconY, s,
                    s, Palette.text);
            fr.drawCenteredColoredText(this.ageText, yvalue + 6.0,
                    this.footerY,
                    Palette.text);
        }
        if (this.animation.getValue().doubleValue() != this.animation.getEnd()) {
            this.label.setVisible(true);
            this.panel.setVisible(true);
            // The span less 20 is cut into eleven parts, 8 for the label and 3 for the panel; with
            // getHeight() = 130 a part is 10, so the label gets 80 and the panel 30.
            double separator = (this.getHeight() - 20.0) / 11.0;
            this.label.setPosX(this.getPosX() + 7.5);
            // Both widgets sit 6 units above footerY (20 - 4 - 10), so they follow the slide as
            // footerY changes.
            this.label.setPosY(this.footerY + 20.0 - 4.0 - 10.0);
            this.label.setWidth(16.0);
            this.label.setHeight(separator * 8.0);
            // The panel starts 12.5 past the left edge plus the label's height; in the example
            // above that is 92.5 in.
            this.panel.setPosX(this.getPosX() + 12.5 + this.label.getHeight());
            this.panel.setPosY(this.footerY + 20.0 - 4.0 - 10.0);
            this.panel.setWidth(16.0);
            this.panel.setHeight(separator * 3.0);
        }
        // Wrapping runs once; a description that changes later is not picked up while lines is
        // set.
        if (this.lines == null) {
            this.lines = this.wrapText(font, this.team.getDescription(), new ArrayList<String>());
            StringBuilder join = new StringBuilder();
            for (String l : this.lines) {
                join.append(l.replaceAll(StatusPanel3.siteText3(
                        5643, 335868166500548L), ""));
            }
        }
        // Lines start 15 below the top; each next line moves down by the renderer's getWidth of
        // the previous line plus 5.
        double lastLineY = this.getPosY() + 15.0;
        for (String l2 : this.lines) {
            // Drawn in activeText while expanded and in inactiveText otherwise, so the colour
            // switches as soon as the flag does, before the animation finishes.
            font.drawCenteredColoredText(l2,
                    this.getPosX() + 10.0,
                    lastLineY,
                    this.expanded ? Palette.activeText : Palette.inactiveText);
            lastLineY += font.getWidth(l2) + 5.0;
        }
    }

    private List<String> wrapText(TextRenderer3 fr, String text, List<String> lines) {
        // Three-line cap: on entry with three or more lines the third gets a suffix and the rest
        // of the text is dropped. Each overflowing step below adds exactly one line before it
        // recurses, so at most three such steps run before this branch returns.
        if (lines.size() >= 3) {
            lines.set(2, lines.get(2) + StatusPanel3.siteText4(
                    5644, 335868166500548L));
            return lines;
        }
        // The limit is the span less 20; text narrower than that becomes the final line as it is.
        if (fr.getStringWidth(text) < this.getHeight() - 20.0) {
            lines.add(text);
            return lines;
        }
        StringBuilder line = new StringBuilder();
        // Two modes: text that contains this marker is broken at word boundaries, anything else
        // one byte at a time.
        if (text.contains(StatusPanel3.siteText5(
                5645, 335868166500548L))) {
            String[] words = text.split(StatusPanel3.siteText6(
                    5646, 335868166500548L));
            for (String word : words) {
                String spaced = word + StatusPanel3.siteText7(
                        5647, 335868166500548L);
                // Adding the next word would pass the limit, so the line built so far is stored
                // and the recursion carries on from just past the first place that line occurs in
                // text.
                if (fr.getStringWidth(line.toString() + spaced) > this.getHeight() - 20.0) {
                    lines.add(line.toString());
                    return this.wrapText(fr, text.substring(text.indexOf(line.toString()) + line.length()), lines);
                }
                line.append(spaced);
            }
        } else {
            byte[] chars;
            // Bytes come from getBytes() in the platform default charset, and each byte becomes a
            // one-character String measured on its own.
            for (int length = (chars = text.getBytes()).length, j = 0; j < length; ++j) {
                byte c = chars[j];
                String ch = new String(new byte[]{c});
                if (fr.getStringWidth(line.toString() + ch) > this.getHeight() - 20.0) {
                    lines.add(line.toString());
                    return this.wrapText(fr, text.substring(text.indexOf(line.toString()) + line.length()), lines);
                }
                line.append(ch);
            }
        }
        // Reached when every word or byte fitted; lines comes back without the pending buffer
        // added to it.
        return lines;
    }

    @Override
    public void tick() {
        // The base tick runs first, before the overlay strips are painted.
        super.tick();
        // Only while the animation is between its ends; at rest neither strip is drawn.
        if (this.animation.getValue().doubleValue() != this.animation.getStart() && this.animation.getValue().doubleValue() != this.animation.getEnd()) {
            // A value of 8 gives opacity 0.5, so bg gets alpha (int)(255 * 0.5) = 127 and fg also
            // 127; at 4 they get 63 and 191.
            double opacity = this.animation.getValue() / 16.0;
            Color bg = ColorUtils.withAlpha(Palette.background,
                    (int) (255.0 * opacity));
            // A 12-high strip starting 5 above footerY and spanning the span less 4, becoming more
            // opaque as the value grows.
            GlShapes.drawRectFloat(this.getPosX() + 2.0,
                    this.footerY - 5.0,
                    this.getHeight() - 4.0,
                    12.0,
                    bg);
            Color fg = ColorUtils.withAlpha(Palette.background,
                    (int) (255.0 * (1.0 - opacity)));
            // A second strip over the label's row, with the label's width as its height, fading
            // out as the first fades in.
            GlShapes.drawRectFloat(this.getPosX() + 2.0,
                    this.label.getPosY(),
                    this.getHeight() - 4.0,
                    (this.label.getWidth()),
                    fg);
        }
    }

    @Override
    public void expand() {
        // Only the false-to-true change toggles the pair; repeated expand calls leave both alone,
        // so they stay in step with the flag.
        if (!this.expanded) {
            this.gradient.toggle();
            this.animation.toggle();
        }
        this.expanded = true;
    }

    @Override
    public void collapse() {
        if (!this.expanded) {
            return;
        }
        // Collapse is ignored while the pointer is over the widget, so the panel stays open under
        // the mouse until collapse is called again after it leaves.
        if (this.isMouseOver()) {
            return;
        }
        // These toggles pair with the ones in expand; each runs once per actual change of state.
        this.gradient.toggle();
        this.animation.toggle();
        this.expanded = false;
    }

    @Override
    public double getHeight26() {
        // Fixed value, independent of the current size or of the expanded state.
        return 72.0;
    }

    @Override
    public double getWidth25() {
        return 78.0;
    }

    @Override
    public void reset15() {
    }

    @Override
    public void onEvent(UiEvent event) {
    }

    public StatusPanel3(ReflectiveLinker2 team) {
        // Both widgets start in the accent colour; the setColor calls further down switch them to
        // the background colour, which is what they keep.
        this.label = new StyledLabel(StatusPanel3.siteText8(5632, 335868166500548L), 0.7, Palette.accent);
        this.panel = new HighlightPanel(StatusPanel3.siteText9(5633, 335868166500548L), 0.8, Palette.accent);
        this.team = team;
        // Date(long) reads getCreatedAt as milliseconds since the epoch.
        Instant past = new Date(team.getCreatedAt()).toInstant();
        Instant current = new Date().toInstant();
        // DAYS.between counts whole days and truncates: 3.5 days gives 3, so ageText is 3 plus a
        // suffix; under 24 hours gives 0 and the first text, 100 days or more the second.
        long diff = ChronoUnit.DAYS.between(past, current);
        if (diff < 1L) {
            this.ageText = StatusPanel3.siteText10(5634, 335868166500548L);
        } else if (diff > 99L) {
            this.ageText = StatusPanel3.siteText11(5635, 335868166500548L);
        } else {
            this.ageText = diff + StatusPanel3.siteText12(5636, 335868166500548L);
        }
        // When the client registry already holds an entry for this id, the label's initial text is
        // replaced.
        if (Client.INSTANCE.getRegistry().find(team.getId()) != null) {
            this.label.setText(StatusPanel3.siteText13(
                    5637, 335868166500548L));
        }
        this.label.setColor(Palette.background);
        this.panel.setColor(Palette.background);
        this.label.setOnClick(new LogTask(this, team));
        this.label.setTooltip(StatusPanel3.siteText14(5638, 335868166500548L));
        this.panel.setOnClick(new LogAction(this, team));
        this.panel.setTooltip(StatusPanel3.siteText15(5639, 335868166500548L));
        // Children are added once fully configured; setHeight(40) then sets the starting size.
        this.addChildren(this.label, this.panel);
        this.setHeight(40.0);
    }

    private static String siteText0(int siteId, long siteSalt) {
        // Cell 0 caches either the linked CallSite for this text or the LinkageError that linking
        // it threw.
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // First call builds the site from the bootstrap handle with this class's lookup,
                // an empty name and the (int,long)String type; keep stores it by compare-and-set,
                // so racing threads all end up with whichever entry landed first.
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                // A linking failure is cached too, so every later call rethrows that same error
                // from get and never retries.
                linkage = CallLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, which CallLinkage.site checked
            // against textType while linking; both arguments go to the site's current target
            // unchanged.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallLinkage.pass(failure);
        }
    }

    private static MethodHandle bootstrapHandle0() {
        // Cell 1 holds the handle every text site links with, so this lookup runs once for all
        // sixteen sites.
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // A failed lookup becomes the matching LinkageError via CallLinkage.failure and is
                // cached, so every text site that links later gets the same error.
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(StatusPanel3.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType0() {
        // (Lookup, String, MethodType)CallSite, the same parameter list and return type as
        // bootstrap below.
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType textType() {
        // (int, long)String, the exact type every siteText call passes to invokeExact.
        Class<?>[] parameterTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String siteText1(int siteId, long siteSalt) {
        // Same scheme on cell 2, since cell 1 belongs to bootstrapHandle0; this text is drawn at
        // the start of the footer's second half.
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText2(int siteId, long siteSalt) {
        // Cell 3; the icon text drawn beside the age text.
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText3(int siteId, long siteSalt) {
        // Cell 4; the pattern removed from each wrapped line in draw.
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText4(int siteId, long siteSalt) {
        // Cell 5; the suffix wrapText adds to the third line when it truncates.
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText5(int siteId, long siteSalt) {
        // Cell 6; the marker whose presence picks word-based wrapping.
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText6(int siteId, long siteSalt) {
        // Cell 7; the regex that wrapText splits the text on.
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText7(int siteId, long siteSalt) {
        // Cell 8; appended to each word while a line is built, and included in its width.
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText8(int siteId, long siteSalt) {
        // Cell 9; the label's starting text.
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText9(int siteId, long siteSalt) {
        // Cell 10; the panel's text.
        CallLinkage linkage = CallLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText10(int siteId, long siteSalt) {
        // Cell 11; the age text for entries less than a day old.
        CallLinkage linkage = CallLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(11, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText11(int siteId, long siteSalt) {
        // Cell 12; the age text for entries 100 days old or more.
        CallLinkage linkage = CallLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(12, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText12(int siteId, long siteSalt) {
        // Cell 13; the suffix after the day count.
        CallLinkage linkage = CallLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(13, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(13, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText13(int siteId, long siteSalt) {
        // Cell 14; the label text used when the registry already knows the id.
        CallLinkage linkage = CallLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(14, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(14, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText14(int siteId, long siteSalt) {
        // Cell 15; the label's tooltip.
        CallLinkage linkage = CallLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(15, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(15, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static String siteText15(int siteId, long siteSalt) {
        // Cell 16, the last text cell; the panel's tooltip.
        CallLinkage linkage = CallLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(16, CallLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(16, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteId, siteSalt);
        } catch (Throwable failure) {
            throw CallLinkage.pass(failure);
        }
    }

    private static MethodHandle invokeHandle() {
        // Cell 17 caches the handle that bootstrap binds into each new site's first target.
        CallLinkage linkage = CallLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(17, MethodHandles.lookup().findStatic(StatusPanel3.class, "", invokeType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallLinkage.keep(17, null, CallLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallLinkage.keep(17, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeType() {
        // Matches invokeBootstrap's parameters: lookup, site, name, type and the array of
        // collected call arguments.
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static void initTables() {
        // String entries mark slots that are not yet resolved, for decodeSlot, loadClass,
        // findMethod and findField alike. Slot 1 instead holds the int class itself, so loadClass
        // returns it without Class.forName, and its names entry being set makes decodeSlot skip
        // it.
        slots[0] = "";
        slots[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        slots[2] = "";
        slots[3] = "";
        slots[4] = "";
    }

    /**
     * Decoded text per slot, filled by decodeSlot on first use; a non-null entry means that slot
     * was already decoded.
     */
    private static final String[] names = new String[5];

    /**
     * Per-slot cache: a String until resolved, then the Class, Method or Field found for that
     * slot.
     */
    private static final Object[] slots = new Object[5];

    static {
        // Runs when the class is initialised, before any static method can read a slot.
        initTables();
    }

    // Bootstrap for the dynamic call sites; the first call resolves the real target.
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // A MutableCallSite lets the target be swapped once the real one is known.
        MutableCallSite site = new MutableCallSite(type);
        try {
            // First target: invokeHandle's handle collecting every call argument into one
            // Object[], with lookup, site, name and type bound in front, cast to the site's type
            // so setTarget accepts it; for an (int,long)String site the array holds one Integer
            // and one Long.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lkp, MutableCallSite site, String expectedName, MethodType mt, Object[] args) {
        try {
            // The last argument must be a Long holding the info value; a site whose final
            // parameter is not long fails this cast.
            MethodHandle target = resolveHandle(lkp, site, expectedName, mt, ((Long) args[args.length - 1]).longValue());
            // Later calls through this site go straight to the resolved target; only this first
            // call takes the spreader path below.
            site.setTarget(MethodHandles.explicitCastArguments(target, mt));
            // Spreads the array back into separate arguments, including the trailing long, which
            // the resolved handle accepts and ignores.
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable, checked ones included, escape without being
        // declared or wrapped; the RuntimeException return type only lets callers write throw
        // rethrow(x), as it never returns normally.
        throw (T) thrown;
    }

    private static Class loadClass(long info) {
        // decodeSlot fills names[slot] when needed and returns the slot index taken from the top
        // bits.
        int slot = decodeSlot(info);
        Object cached = slots[slot];
        Class c;
        try {
            // On first use the class named in names[slot] is loaded and replaces the placeholder;
            // any entry that is not a String, like slot 1's int class, is returned as it is.
            if (cached instanceof String) {
                c = Class.forName(names[slot]);
                slots[slot] = c;
                return c;
            }
        } catch (Exception ex) {
            // Only the message text is kept; the original exception is not attached as cause.
            throw new RuntimeException(ex.toString());
        }
        c = (Class) cached;
        return c;
    }

    // Decoded entry: owner class, name, parameter types and return type, separated by '\b'.
    private static Method findMethod(long info) {
        int slot = decodeSlot(info);
        Object cached = slots[slot];
        if (cached instanceof String) {
            String decodedName = names[slot];
            // For an entry like a\bfoo\bb\bc\b: owner ref a, name foo, then ix counts two
            // separators after the name, so nparams is 1, b is the parameter and c the return
            // type; each ref is read in base 36 and passed back to loadClass.
            int sd = decodedName.indexOf('\b');
            Class targetClass = StatusPanel3.loadClass(Long.parseLong(decodedName.substring(0, sd), 36));
            sd++;
            int si = decodedName.indexOf('\b', sd);
            String methodName = decodedName.substring(sd, si);
            int ix = -1;
            int idx = si;
            do {
                ix++;
                idx++;
            } while ((idx = decodedName.indexOf('\b', idx)) > -1);
            // The last type ref is the return type, and the ones before it are the parameters in
            // order.
            int nparams = ix - 1;
            Class[] paramTypes = new Class[nparams];
            Class returnType = null;
            si++;
            int ii = 0;
            for (int i = 0; i < ix; i++) {
                int ni = decodedName.indexOf('\b', si);
                Class type = StatusPanel3.loadClass(Long.parseLong(decodedName.substring(si, ni), 36));
                if (i < nparams) {
                    paramTypes[ii++] = type;
                } else {
                    returnType = type;
                }
                si = ni + 1;
            }
            Class ti = targetClass;
            Method method = null;
            // First pass: methods declared on the owner and on each superclass up to Object. Name,
            // return type and every parameter type must be identical Class objects, so a subtype,
            // supertype or boxed type never matches.
            do {
                method = StatusPanel3.findDeclaredMethod(ti, methodName, returnType, nparams, paramTypes);
                if (method == null) {
                    if (ti.getName().equals("java.lang.Object")) {
                        break;
                    }
                    // A null superclass (interfaces, primitives) ends this pass after a loadClass
                    // call on a fixed info value.
                    if ((ti = ti.getSuperclass()) == null) {
                        StatusPanel3.loadClass(258910179933188L);
                        break;
                    }
                } else {
                    // The found Method replaces the placeholder, so later calls skip the search.
                    slots[slot] = method;
                    return method;
                }
            } while (true);
            // Second pass: the same chain again, searching every interface of each class
            // depth-first; after a null superclass it continues from the class loaded for the
            // fixed info value.
            ti = targetClass;
            do {
                Class[] ai;
                if ((ai = ti.getInterfaces()) != null) {
                    for (int i = 0; i < ai.length; i++) {
                        method = StatusPanel3.findMethodInInterfaces(ai[i], methodName, returnType, nparams, paramTypes);
                        if (method != null) {
                            slots[slot] = method;
                            return method;
                        }
                    }
                }
                if (ti.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((ti = ti.getSuperclass()) == null) {
                    ti = StatusPanel3.loadClass(258910179933188L);
                }
            } while (true);
            // Nothing matched: the message lists owner, return type, name and parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(targetClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < nparams; i++) {
                sb.append(paramTypes[i].getName());
                if (i + 1 < nparams) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }

    private static Method findMethodInInterfaces(Class ti, String name, Class ret, int nparams, Class[] paramTypes) {
        Method method = null;
        // ti's own declared methods first, then its super-interfaces depth-first; the first match
        // wins, and null means none.
        method = StatusPanel3.findDeclaredMethod(ti, name, ret, nparams, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] ai = ti.getInterfaces();
        if (ai != null) {
            for (int i = 0; i < ai.length; i++) {
                method = StatusPanel3.findMethodInInterfaces(ai[i], name, ret, nparams, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    private static Field findField(long info) {
        int slot = decodeSlot(info);
        Object cached = slots[slot];
        if (cached instanceof String) {
            String decodedName = names[slot];
            // Entry format: owner ref, '\b', field name, '\b', then the field type ref running to
            // the end of the string, each ref in base 36.
            int sd = decodedName.indexOf('\b');
            Class targetClass = StatusPanel3.loadClass(Long.parseLong(decodedName.substring(0, sd), 36));
            sd++;
            int si = decodedName.indexOf('\b', sd);
            String fieldName = decodedName.substring(sd, si);
            si++;
            long typeRef = Long.parseLong(decodedName.substring(si), 36);
            Class fieldClass = StatusPanel3.loadClass(typeRef);
            Class ti = targetClass;
            // For each class in the superclass chain: its declared fields, then its interfaces and
            // their super-interfaces; the field type must be the identical Class.
            do {
                Field f = StatusPanel3.findDeclaredField(ti, fieldName, fieldClass);
                if (f != null) {
                    slots[slot] = f;
                    return f;
                }
                Class[] ai = ti.getInterfaces();
                if (ai != null) {
                    for (int i = 0; i < ai.length; i++) {
                        f = StatusPanel3.findFieldInInterfaces(ai[i], fieldName, fieldClass);
                        if (f != null) {
                            slots[slot] = f;
                            return f;
                        }
                    }
                }
                // Object's own fields and interfaces are searched before this check, so reaching
                // it means no match anywhere.
                if (ti.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(targetClass.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(sb.toString());
                }
                // A null superclass continues from the class loaded for the fixed info value.
                if ((ti = ti.getSuperclass()) == null) {
                    ti = StatusPanel3.loadClass(258910179933188L);
                }
            } while (true);
        }
        return (Field) cached;
    }

    private static Field findFieldInInterfaces(Class ti, String name, Class type) {
        Field f = null;
        // Own declared fields first, then super-interfaces depth-first; null when nothing matches.
        f = StatusPanel3.findDeclaredField(ti, name, type);
        if (f != null) {
            return f;
        }
        Class[] ai = ti.getInterfaces();
        if (ai != null) {
            for (int i = 0; i < ai.length; i++) {
                f = StatusPanel3.findFieldInInterfaces(ai[i], name, type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class ti, String name, Class ret, int nparams, Class[] paramTypes) {
        // Only methods declared on ti itself, at any access level; the first match in
        // getDeclaredMethods order is returned.
        Method[] tmpArr = ti.getDeclaredMethods();
        int tmpInt = tmpArr.length;
        for (int i = 0; i < tmpInt; i++) {
            Method method = tmpArr[i];
            if (method.getName().equals(name) && method.getReturnType() == ret) {
                Class[] ptypes = method.getParameterTypes();
                if (ptypes.length == nparams) {
                    boolean found = true;
                    for (int t = 0; t < nparams; t++) {
                        if (ptypes[t] != paramTypes[t]) {
                            found = false;
                            break;
                        }
                    }
                    if (found) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class ti, String name, Class type) {
        // Only fields declared on ti itself; name and exact type must both match.
        Field[] tmpArr = ti.getDeclaredFields();
        int tmpInt = tmpArr.length;
        for (int i = 0; i < tmpInt; i++) {
            Field field = tmpArr[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    // The top bits select the slot, the next six pick a key offset, the low 42 bits carry the XOR key.
    private static int decodeSlot(long access) {
        // A slot whose names entry is set was decoded earlier, so the work below runs at most once
        // per slot.
        int slot = (int) (access >>> 46);
        if (names[slot] != null) {
            return slot;
        }
        Object cached = slots[slot];
        // Slots already resolved to a Class, Method or Field need no text.
        if (!(cached instanceof String)) {
            return slot;
        }
        int base;
        // Bits 42 to 47 pick one of 64 offsets from this table; the value 63 falls to the default
        // branch and gets 50.
        switch ((int) (access >>> 42 & 63)) {
            case 0: {
                base = 16;
                break;
            }
            case 1: {
                base = 14;
                break;
            }
            case 2: {
                base = 56;
                break;
            }
            case 3: {
                base = 4;
                break;
            }
            case 4: {
                base = 53;
                break;
            }
            case 5: {
                base = 48;
                break;
            }
            case 6: {
                base = 15;
                break;
            }
            case 7: {
                base = 55;
                break;
            }
            case 8: {
                base = 5;
                break;
            }
            case 9: {
                base = 36;
                break;
            }
            case 10: {
                base = 43;
                break;
            }
            case 11: {
                base = 61;
                break;
            }
            case 12: {
                base = 9;
                break;
            }
            case 13: {
                base = 38;
                break;
            }
            case 14: {
                base = 10;
                break;
            }
            case 15: {
                base = 57;
                break;
            }
            case 16: {
                base = 1;
                break;
            }
            case 17: {
                base = 22;
                break;
            }
            case 18: {
                base = 27;
                break;
            }
            case 19: {
                base = 20;
                break;
            }
            case 20: {
                base = 31;
                break;
            }
            case 21: {
                base = 33;
                break;
            }
            case 22: {
                base = 13;
                break;
            }
            case 23: {
                base = 30;
                break;
            }
            case 24: {
                base = 6;
                break;
            }
            case 25: {
                base = 62;
                break;
            }
            case 26: {
                base = 3;
                break;
            }
            case 27: {
                base = 42;
                break;
            }
            case 28: {
                base = 17;
                break;
            }
            case 29: {
                base = 2;
                break;
            }
            case 30: {
                base = 52;
                break;
            }
            case 31: {
                base = 46;
                break;
            }
            case 32: {
                base = 51;
                break;
            }
            case 33: {
                base = 7;
                break;
            }
            case 34: {
                base = 29;
                break;
            }
            case 35: {
                base = 40;
                break;
            }
            case 36: {
                base = 45;
                break;
            }
            case 37: {
                base = 25;
                break;
            }
            case 38: {
                base = 19;
                break;
            }
            case 39: {
                base = 23;
                break;
            }
            case 40: {
                base = 39;
                break;
            }
            case 41: {
                base = 34;
                break;
            }
            case 42: {
                base = 12;
                break;
            }
            case 43: {
                base = 26;
                break;
            }
            case 44: {
                base = 41;
                break;
            }
            case 45: {
                base = 18;
                break;
            }
            case 46: {
                base = 24;
                break;
            }
            case 47: {
                base = 0;
                break;
            }
            case 48: {
                base = 49;
                break;
            }
            case 49: {
                base = 11;
                break;
            }
            case 50: {
                base = 35;
                break;
            }
            case 51: {
                base = 47;
                break;
            }
            case 52: {
                base = 58;
                break;
            }
            case 53: {
                base = 37;
                break;
            }
            case 54: {
                base = 8;
                break;
            }
            case 55: {
                base = 44;
                break;
            }
            case 56: {
                base = 21;
                break;
            }
            case 57: {
                base = 63;
                break;
            }
            case 58: {
                base = 60;
                break;
            }
            case 59: {
                base = 28;
                break;
            }
            case 60: {
                base = 32;
                break;
            }
            case 61: {
                base = 59;
                break;
            }
            case 62: {
                base = 54;
                break;
            }
            default: {
                base = 50;
                break;
            }
        }
        // Six 7-bit groups from the low bits, highest first (shift 35 for k = 0 down to 0 for k =
        // 5), each minus the offset modulo 128: group 20 with offset 16 gives 4, and group 10
        // gives 10 - 16 + 128 = 122.
        int[] keys = new int[6];
        for (int k = 0; k < keys.length; k++) {
            int val = (int) (access >>> (5 - k) * 7 & 127) - base;
            if (val < 0) {
                val += 128;
            }
            keys[k] = val;
        }
        char[] chars = ((String) cached).toCharArray();
        // Characters are XORed with the keys in turn, repeating every six; a zero key stops the
        // loop and leaves that character and all later ones as stored.
        for (int k = 0; k < chars.length; k++) {
            int key = keys[k % keys.length];
            if (key == 0) {
                break;
            }
            chars[k] ^= key;
        }
        // loadClass, findMethod and findField read names[slot] right after this returns.
        names[slot] = new String(chars);
        return slot;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lkp, MutableCallSite site, String expectedName, MethodType mt, long info) {
        // The first character of the call-site name picks the member kind; an empty name has no
        // such character.
        char kind = expectedName.charAt(0);
        Class targetClass = null;
        String methodName = null;
        MethodType methodType = null;
        Method method = null;
        Field field = null;
        MethodHandle target = null;
        try {
            // Four characters select field access; any other character resolves a method.
            if (kind != '\u00f2' && kind != '\u00ee' && kind != '\u00d9' && kind != '\u00e7') {
                method = StatusPanel3.findMethod(info);
                targetClass = method.getDeclaringClass();
                methodName = method.getName();
                methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'y') {
                    target = lkp.findVirtual(targetClass, methodName, methodType);
                } else if (kind == '\u00fe') {
                    target = lkp.findStatic(targetClass, methodName, methodType);
                } else {
                    target = lkp.findSpecial(targetClass, methodName, methodType, targetClass);
                }
            } else {
                field = StatusPanel3.findField(info);
                targetClass = field.getDeclaringClass();
                methodName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00f2') {
                    target = lkp.findGetter(targetClass, methodName, fieldType);
                } else if (kind == '\u00ee') {
                    target = lkp.findSetter(targetClass, methodName, fieldType);
                } else if (kind == '\u00d9') {
                    target = lkp.findStaticGetter(targetClass, methodName, fieldType);
                } else {
                    target = lkp.findStaticSetter(targetClass, methodName, fieldType);
                }
            }
            // The site type ends in the long info value, so dropping a long at that last position
            // makes the member's handle accept and ignore it; a static (int)String member becomes
            // (int,long)String.
            target = MethodHandles.dropArguments(target, mt.parameterCount() - 1, Long.TYPE);
            return target;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Outcome of linking one cell, either the linked value or the LinkageError it produced;
     * neither changes after construction.
     */
    private static final class CallLinkage {
        /**
         * 18 cells: the text sites use 0 and 2 to 16, bootstrapHandle0 uses 1, and invokeHandle
         * uses 17.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(18);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into a cell succeeds; the entry returned is whatever the cell
            // holds afterwards, so racing callers agree on one result.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every get.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            Object invoked = null;
            try {
                // The result must be a CallSite whose target type equals the requested type in
                // args[2].
                invoked = bootstrap.invokeWithArguments(args);
                if (!(invoked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invoked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error invocationError) {
                throw invocationError;
            } catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
            return invoked;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            Object invoked = null;
            try {
                // Requires a bootstrap with at least two parameters, the first of them a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                invoked = bootstrap.invokeWithArguments(args);
                // identity on the class in args[2] casts the result to that type, so a value of
                // the wrong type fails here and gets wrapped.
                invoked = MethodHandles.identity((Class<?>) args[2]).invoke(invoked);
            } catch (Error invocationError) {
                throw invocationError;
            } catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
            return invoked;
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or else
            // IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                failure = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when there is one, otherwise the exception
            // itself.
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable invocation) throws T {
            // Same unchecked rethrow as rethrow: the Throwable escapes unwrapped, and the declared
            // return type exists only for throw statements.
            throw (T) invocation;
        }
    }
}
