/*
 * Draws a compass strip for the player's heading and keeps the lookup machinery its text constants
 * depend on. Each frame, render turns the player's yaw into a 0 to 360 heading, walks a 140-degree
 * window around it in 0.1-degree steps, and draws a tick and an optional label at each step before
 * overlaying a centre marker and the numeric heading. Every text field and the focus message come
 * from decodeString helpers, which link a MutableCallSite once, store it in a LinkageCell slot and
 * call its target with an id and a long key. On first use that target resolves a reflective handle
 * from the key, relinks the site and forwards the call. Resolved names, classes, fields and
 * methods are cached per slot in static arrays, so later calls skip the lookup.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.WrongMethodTypeException;

/**
 * A compass-style HUD overlay that displays the player's heading as a
 * scrolling horizontal strip with tick marks and labels.
 *
 * <p>The compass shows a 140-degree span centered on the player's
 * facing direction. Major ticks are drawn every 45 degrees with a text
 * label; minor ticks are drawn every 5 degrees, with a numeric degree
 * label every 15 degrees.
 */
public class CompassHud extends Widget4 {

    /**
     * Marker glyph drawn at the strip's centre by drawCompass; its text is resolved once, when the
     * object is built.
     */
    private String centerMarker = decodeString0(4602, 328743529948506L);
    /**
     * Glyph drawn at every tick whose heading is a multiple of 45; assigned in the constructor.
     */
    private String majorTickGlyph;
    /**
     * Glyph drawn at every tick that is a multiple of 5 but not of 45.
     */
    private String minorTickGlyph = decodeString1(4603, 328743529948506L);
    /**
     * Set in the constructor; no drawing method shown here reads it.
     */
    private String secondaryLabel;

    /**
     * Source of position, extents, colour adjustment and theme flag for every draw call; it must
     * be non-null before render runs.
     */
    private ReflectiveBinder renderContext;

    /**
     * Creates the compass bound to the given render context.
     */
    public CompassHud(ReflectiveBinder renderContext) {
        // Each constant uses its own id and the shared key; each helper links its call site the
        // first time it is called.
        this.majorTickGlyph = decodeString10(4604, 328743529948506L);
        this.secondaryLabel = decodeString11(4605, 328743529948506L);
        this.renderContext = renderContext;
    }

    /**
     * Layout needs no work, because drawCompass reads every position from the render context on
     * each frame.
     */
    @Override
    public void onLayout() {
    }

    /**
     * Ignores events.
     */
    @Override
    public void onEvent(Event2 event) {
    }

    /**
     * @return 0
     */
    @Override
    public double getOffset() {
        return 0.0;
    }

    /**
     * @return 0
     */
    @Override
    public double getMargin() {
        return 0.0;
    }

    /**
     * Prints a resolved constant through the client each time focus is updated; nothing else
     * changes.
     */
    @Override
    public void updateFocus() {
        Client.print(decodeString12(4614, 328743529948506L));
    }

    /**
     * @return the label for a heading that is a multiple of 45 degrees, or null
     */
    private String headingLabel(float heading) {
        // Exact float comparisons work here because drawTick passes only values that were
        // truncated to one decimal and wrapped, so a multiple of 45 arrives as an exact integral
        // float; any other value falls through to null.
        if (heading == 0.0f) return decodeString2(4606, 328743529948506L);
        if (heading == 45.0f) return decodeString3(4607, 328743529948506L);
        if (heading == 90.0f) return decodeString4(4608, 328743529948506L);
        if (heading == 135.0f) return decodeString5(4609, 328743529948506L);
        if (heading == 180.0f) return decodeString6(4610, 328743529948506L);
        if (heading == 225.0f) return decodeString7(4611, 328743529948506L);
        if (heading == 270.0f) return decodeString8(4612, 328743529948506L);
        if (heading == 315.0f) return decodeString9(4613, 328743529948506L);
        return null;
    }

    /**
     * Draw the compass background and labels
     */
    private void drawCompass() {
        // Clips all drawing to the widget area, extended 10 units upward and 10 units along the
        // extent taken from getWidth, so the labels above the strip and the heading text stay
        // visible; endScissor at the end closes it.
        Environment.beginScissor(
            this.renderContext.getX(),
            this.renderContext.getY() - 10.0,
            this.renderContext.getHeight(),
            this.renderContext.getWidth() + 10.0);

        // The heading is in [0, 360], so the window runs from heading - 70 to heading + 70 and may
        // cross below 0 or above 360; drawTick wraps those values.
        float heading = getHeading();
        float startHeading = heading - 70.0F;
        float endHeading = heading + 70.0F;

        // Groups all tick and label draws of the loop under one texture state, which endState
        // closes after the loop.
        TextureDraw.beginState();
        double xPos = this.renderContext.getX();
        float iterator;
        float i;
        // Each pass covers 0.2 degrees as two 0.1-degree sub-steps, so the 140-degree window gives
        // about 700 passes and 1400 sub-steps; i grows by float addition, so drift builds up and
        // the value is snapped again on the next line.
        for (i = startHeading; i < endHeading; i = (float)(i + 0.2)) {
            // Truncates toward zero to one decimal, e.g. 12.37 becomes 12.3 and -3.47 becomes
            // -3.4, so that whole-degree steps reach drawTick as exact values the modulo tests can
            // match.
            iterator = (float)((int)(i * 10.0F)) / 10.0F;

            // Each sub-step advances by (extent + 4) / 1400, so 1400 sub-steps move the pen by
            // about extent + 4 in total, taking the value from getHeight as the strip's horizontal
            // length.
            xPos += (this.renderContext.getHeight() + 4.0) / 1400.0;
            drawTick(xPos, iterator);
            // Second sub-step of the pass, 0.1 degrees after the truncated value; the float sum
            // may be inexact, so it rarely meets the modulo tests of drawTick.
            iterator += 0.1F;

            xPos += (this.renderContext.getHeight() + 4.0) / 1400.0;
            drawTick(xPos, iterator);
        }
        TextureDraw.endState();

        // Centres the marker on the strip's midpoint (x + extent / 2) with a small fixed
        // adjustment, drawn slightly above the context's y in the accent colour at scale 0.5.
        drawText(centerMarker, this.renderContext.getX() - 5.0 + 2.3 + this.renderContext.getHeight() / 2.0, this.renderContext.getY() - 2.5, this.renderContext.getAccentColor(), 0.5);

        // The integer cast truncates, so a heading of 89.9 shows as 89.
        String headingText = String.valueOf((int)heading);


        Painter textDraw = Client.instance.getFontManager().getFont(0.8, false);
        // Centred on the same midpoint as the marker by subtracting half the string width, drawn 8
        // units above y in light grey with a translucent black shadow.
        textDraw.drawTextWithShadow(headingText, this.renderContext.getX() + this.renderContext.getHeight() / 2.0 + 2.3 - textDraw.getStringWidth(headingText) / 2.0, this.renderContext.getY() - 8.0, this.renderContext.adjustColor(new Color(230, 230, 230)), this.renderContext.adjustColor(new Color(0, 0, 0, 180)));
        Environment.endScissor();
    }

    /**
     * Draw a tick mark at the given offset if a tick exists at that heading
     */
    private void drawTick(double xPos, float heading1) {
        // Wraps the window's out-of-range values into [0, 360): -10 becomes 350; a value above 359
        // becomes 360 minus itself and is made positive on the next step, so 365 becomes -5 and
        // then 5, and 360 becomes 0.
        if (heading1 < 0.0F) {
            heading1 = 360.0F + heading1;
        } else if (heading1 > 359.0F) {
            heading1 = 360.0F - heading1;
        }

        heading1 = Math.abs(heading1);
        // Only one tick kind is drawn per heading: multiples of 45 take the major glyph, and the
        // else branch keeps them from also drawing the minor one; e.g. 90 is major, 95 minor, 92.3
        // neither.
        if (heading1 % 45.0F == 0.0F) {
            // Without theme colours a translucent dark copy of the glyph is drawn first at the
            // same spot (alpha 100 for major, 50 for minor), and the white glyph is drawn over it.
            if (!this.renderContext.usesThemeColors()) {
                Draw.drawText(majorTickGlyph, (float) xPos, (float) this.renderContext.getY() + this.renderContext.getWidth() / 2.0 - 6.0, 7.0, 10.0, this.renderContext.adjustColor(new Color(0, 0, 0, 100)));
            }
            Draw.drawText(majorTickGlyph, (float) xPos, (float) this.renderContext.getY() + this.renderContext.getWidth() / 2.0 - 6.0, 7.0, 10.0, this.renderContext.adjustColor(Color.WHITE));
        } else if (heading1 % 5.0F == 0.0F) {
            if (!this.renderContext.usesThemeColors()) {
                Draw.drawTextCentered(minorTickGlyph, (float) xPos, (float)(this.renderContext.getY() + this.renderContext.getWidth() / 2.0 - 6.0), 7.0F, 8.0F, this.renderContext.adjustColor(new Color(0, 0, 0, 50)));
            }
            Draw.drawTextCentered(minorTickGlyph, (float) xPos, (float)(this.renderContext.getY() + this.renderContext.getWidth() / 2.0 - 6.0), 7.0F, 8.0F, this.renderContext.adjustColor(Color.WHITE));
        }

        // Labels follow the same precedence: multiples of 45 take a named label, drawn bold; other
        // multiples of 15 show their degree value, e.g. 30 or 165, in the default label colour and
        // not bold.
        if (heading1 % 45.0F == 0.0F) {
            String label = this.headingLabel(heading1);
            if (label != null) {
                // The width is measured with the 0.7-scale font so the label is centred on the
                // tick position; drawLabel later picks its own 0.7 font for the actual draw.
                double width = getScaledFont(0.7).getStringWidth(label);
                drawLabel(label, xPos - width / 2.0, this.renderContext.getY() + this.renderContext.getWidth() / 2.0, this.renderContext.adjustColor(Color.WHITE), true);
            }
        } else if (heading1 % 15.0F == 0.0F) {
            String degreeText = String.valueOf((int)heading1);
            double width = getScaledFont(0.7).getStringWidth(degreeText);

            drawLabel(degreeText, xPos - width / 2.0, this.renderContext.getY() + this.renderContext.getWidth() / 2.0, this.renderContext.adjustColor(Defaults.labelColor), false);
        }
    }

    /**
     * Draws text through the texture renderer at the given colour and scale, narrowing all
     * coordinates to float.
     */
    private void drawText(String text, double x, double y, Color color, double scale) {
        TextureDraw.drawTexture(color, (float) x, (float) y, text, (float) scale);
    }

    /**
     * Without theme colours the bold flag and the given colour are both ignored: the label is
     * always bold, light grey, with a shadow of alpha 150. With theme colours the caller's colour
     * and bold choice hold, with a faint shadow of alpha 30.
     */
    private void drawLabel(String text, double x, double y, Color color, boolean bold) {

        if (!this.renderContext.usesThemeColors()) {
            bold = true;
        }

        Painter draw = bold ? Client.instance.getFontManager().getFont(0.7, false) : Client.instance.getFontManager().getFont(0.7);
        if (!this.renderContext.usesThemeColors()) {
            draw.drawTextWithShadow(text, x, y, this.renderContext.adjustColor(new Color(230, 230, 230)), this.renderContext.adjustColor(new Color(0, 0, 0, 150)));
        } else {
            draw.drawTextWithShadow(text, x, y, this.renderContext.adjustColor(color), this.renderContext.adjustColor(new Color(0, 0, 0, 30)));
        }
    }

    /**
     * Render the hud
     */
    @Override
    public void render() {
        // Each frame redraws the whole strip; no state is carried from one frame to the next.
        drawCompass();
    }

    /**
     * Maps yaw to [0, 360]: the remainder lies in (-360, 360), is folded into [-180, 180], then
     * shifted by 180. Worked examples: yaw 450 gives 90, then 270; yaw -200 gives 160, then 340.
     */
    private float getHeading() {
        float heading = Game.getPlayer().getYaw() % 360.0F;
        if (heading < -180.0F) {
            heading += 360.0F;
        }

        if (heading > 180.0F) {
            heading -= 360.0F;
        }
        heading += 180.0F;
        return heading;
    }

    @Override
    public void onHide() {
    }

    /**
     * Render the hud
     */
    @Override
    public void draw() {
        // Both draw and render produce the same output, so either entry point can be called by the
        // widget framework.
        render();
    }

    // Encrypted string constants, each resolved once through a lazily linked call site.
    private static String decodeString0(int id, long key) { LinkageCell cell = LinkageCell.cells.get(0); if (cell == null) { try { cell = LinkageCell.keepCell(0, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(0, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    /**
     * Finds, once, the static bootstrap-shaped method of this class used to create call sites, and
     * stores it in slot 1; a reflective failure is stored as the matching LinkageError, so every
     * later call throws the same error.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle0(){ LinkageCell cell = LinkageCell.cells.get(1); if (cell == null) { try { cell = LinkageCell.keepCell(1, (java.lang.invoke.MethodHandle) java.lang.invoke.MethodHandles.lookup().findStatic(app.linkage.CompassHud.class, "", bootstrapType0()), null); } catch (java.lang.ReflectiveOperationException error) { cell = LinkageCell.keepCell(1, null, LinkageCell.toLinkageError((java.lang.ReflectiveOperationException) error)); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(1, null, (java.lang.LinkageError) error); } } return (java.lang.invoke.MethodHandle) cell.get(); }
    /**
     * Shape of a call-site bootstrap: (Lookup, String, MethodType) returning CallSite.
     */
    private static java.lang.invoke.MethodType bootstrapType0(){ return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, (java.lang.Class[]) new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class,  String.class,  java.lang.invoke.MethodType.class}); }
    /**
     * Call type of every decodeString site: (int, long) returning String; makeSite requires the
     * created site's target to have exactly this type.
     */
    private static java.lang.invoke.MethodType bootstrapType1(){ return java.lang.invoke.MethodType.methodType(String.class, (java.lang.Class[]) new java.lang.Class[]{java.lang.Integer.TYPE,  java.lang.Long.TYPE}); }
    /**
     * Same scheme as decodeString0 but uses slot 2; each helper owns one slot, and the slots must
     * not overlap, since the first cell stored in a slot is kept for good.
     */
    private static String decodeString1(int id, long key) { LinkageCell cell = LinkageCell.cells.get(2); if (cell == null) { try { cell = LinkageCell.keepCell(2, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(2, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    private static String decodeString2(int id, long key) { LinkageCell cell = LinkageCell.cells.get(3); if (cell == null) { try { cell = LinkageCell.keepCell(3, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(3, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    private static String decodeString3(int id, long key) { LinkageCell cell = LinkageCell.cells.get(4); if (cell == null) { try { cell = LinkageCell.keepCell(4, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(4, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    private static String decodeString4(int id, long key) { LinkageCell cell = LinkageCell.cells.get(5); if (cell == null) { try { cell = LinkageCell.keepCell(5, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(5, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    private static String decodeString5(int id, long key) { LinkageCell cell = LinkageCell.cells.get(6); if (cell == null) { try { cell = LinkageCell.keepCell(6, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(6, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    private static String decodeString6(int id, long key) { LinkageCell cell = LinkageCell.cells.get(7); if (cell == null) { try { cell = LinkageCell.keepCell(7, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(7, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    private static String decodeString7(int id, long key) { LinkageCell cell = LinkageCell.cells.get(8); if (cell == null) { try { cell = LinkageCell.keepCell(8, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(8, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    private static String decodeString8(int id, long key) { LinkageCell cell = LinkageCell.cells.get(9); if (cell == null) { try { cell = LinkageCell.keepCell(9, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(9, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    private static String decodeString9(int id, long key) { LinkageCell cell = LinkageCell.cells.get(10); if (cell == null) { try { cell = LinkageCell.keepCell(10, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(10, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    /**
     * Like bootstrapHandle0 but finds the five-argument method of the bootstrapType2 shape and
     * caches it in slot 13; bootstrap uses it as the first target of a new site.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle1(){ LinkageCell cell = LinkageCell.cells.get(13); if (cell == null) { try { cell = LinkageCell.keepCell(13, (java.lang.invoke.MethodHandle) java.lang.invoke.MethodHandles.lookup().findStatic(app.linkage.CompassHud.class, "", bootstrapType2()), null); } catch (java.lang.ReflectiveOperationException error) { cell = LinkageCell.keepCell(13, null, LinkageCell.toLinkageError((java.lang.ReflectiveOperationException) error)); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(13, null, (java.lang.LinkageError) error); } } return (java.lang.invoke.MethodHandle) cell.get(); }
    /**
     * Shape of the first-call handler: Lookup, the site itself, name, type and the collected call
     * arguments, returning Object.
     */
    private static java.lang.invoke.MethodType bootstrapType2(){ return java.lang.invoke.MethodType.methodType(java.lang.Object.class, (java.lang.Class[]) new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class,  java.lang.invoke.MutableCallSite.class,  String.class,  java.lang.invoke.MethodType.class,  java.lang.Object[].class}); }
    /**
     * Uses slot 11; the slot numbers do not follow the helper numbers in order.
     */
    private static String decodeString10(int id, long key) { LinkageCell cell = LinkageCell.cells.get(11); if (cell == null) { try { cell = LinkageCell.keepCell(11, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(11, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    private static String decodeString11(int id, long key) { LinkageCell cell = LinkageCell.cells.get(12); if (cell == null) { try { cell = LinkageCell.keepCell(12, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(12, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    /**
     * Uses slot 14, the last of the 15 LinkageCell slots.
     */
    private static String decodeString12(int id, long key) { LinkageCell cell = LinkageCell.cells.get(14); if (cell == null) { try { cell = LinkageCell.keepCell(14, LinkageCell.makeSite(bootstrapHandle0(), java.lang.invoke.MethodHandles.lookup(), "",  bootstrapType1()), null); } catch (java.lang.LinkageError error) { cell = LinkageCell.keepCell(14, null, (java.lang.LinkageError) error); } } try { return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(id, key); } catch (java.lang.Throwable thrown) { throw LinkageCell.sneakyThrow((java.lang.Throwable) thrown); } }
    /**
     * Per-slot state: a String while the slot is unresolved, later replaced by the Class, Field or
     * Method found for it, so each slot is resolved at most once.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text per slot; a non-null entry makes decodeIndex return at once without decoding
     * again.
     */
    private static final String[] resolvedNames = new String[5];

    static {
        // Fills the caches before any static helper can be called, because the resolution methods
        // read them on their first use.
        initCaches();
    }

private static void initCaches() {
   resolvedCache[0] = "";
   // Slot 1 starts resolved as the int primitive class, with a name already set, so decodeIndex
   // skips it and resolveClass returns the Class directly; every other slot starts as a String and
   // still needs decoding.
   resolvedCache[1] = java.lang.Integer.TYPE;resolvedNames[1] = "java/lang/Integer";
   resolvedCache[2] = "";
   resolvedCache[3] = "";
   resolvedCache[4] = "";
}

/**
 * Creates a mutable site whose first target is the handler from bootstrapHandle1 with lookup,
 * site, name and type pre-bound and the call's own arguments gathered into an Object array;
 * explicitCastArguments adapts it to the site type. Any failure is rethrown with the name and type
 * in the message.
 */
private static java.lang.invoke.CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) { java.lang.invoke.MutableCallSite site = new java.lang.invoke.MutableCallSite(type); try { site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(java.lang.invoke.MethodHandles.insertArguments(bootstrapHandle1().asCollector(java.lang.Object[].class, type.parameterCount()), 0, new java.lang.Object[]{lookup, site, name, type}), type)); return site; } catch (java.lang.Exception e) { throw new java.lang.RuntimeException(                                     "" + " : " + name + " : " + type.toString(), e); } }


/**
 * First-call path: the trailing argument is the long key; the resolved handle becomes the site's
 * permanent target, so later calls go straight to it, and this first call is forwarded by
 * spreading the collected arguments. A Throwable is rethrown unwrapped through sneakyThrow.
 */
private static java.lang.Object bootstrapCall(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String name, java.lang.invoke.MethodType type, java.lang.Object[] args) { try { java.lang.invoke.MethodHandle handle = resolveHandle(lookup, site, name, type, ((java.lang.Long) args[args.length -1]).longValue()); site.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(handle, type)); return handle.asSpreader(java.lang.Object[].class, args.length).invoke(args); } catch (java.lang.Throwable thrown) { throw sneakyThrow(thrown); } }

// Decrypts the name stored in the slot that the key points to and returns that slot.
private static int decodeIndex(long key) {
   // The top 18 bits of the key pick the cache slot.
   int idx = (int)(key >>> 46);
   if (resolvedNames[idx] != null) return idx;
   Object raw = resolvedCache[idx];
   // Entries already resolved to a reflective object need no text, so the slot is returned as it
   // is.
   if (!(raw instanceof String)) return idx;
   int lenOffset;
   // Bits 42 to 47 form a 6-bit selector that picks one of 64 fixed offsets from the table below.
   switch ((int)(key >>> 42 & 63L)) {
   case 0: lenOffset = 37; break;
   case 1: lenOffset = 14; break;
   case 2: lenOffset = 19; break;
   case 3: lenOffset = 39; break;
   case 4: lenOffset = 7; break;
   case 5: lenOffset = 0; break;
   case 6: lenOffset = 58; break;
   case 7: lenOffset = 51; break;
   case 8: lenOffset = 62; break;
   case 9: lenOffset = 27; break;
   case 10: lenOffset = 54; break;
   case 11: lenOffset = 20; break;
   case 12: lenOffset = 29; break;
   case 13: lenOffset = 59; break;
   case 14: lenOffset = 47; break;
   case 15: lenOffset = 45; break;
   case 16: lenOffset = 41; break;
   case 17: lenOffset = 60; break;
   case 18: lenOffset = 28; break;
   case 19: lenOffset = 8; break;
   case 20: lenOffset = 32; break;
   case 21: lenOffset = 26; break;
   case 22: lenOffset = 40; break;
   case 23: lenOffset = 13; break;
   case 24: lenOffset = 52; break;
   case 25: lenOffset = 56; break;
   case 26: lenOffset = 53; break;
   case 27: lenOffset = 22; break;
   case 28: lenOffset = 55; break;
   case 29: lenOffset = 3; break;
   case 30: lenOffset = 18; break;
   case 31: lenOffset = 42; break;
   case 32: lenOffset = 21; break;
   case 33: lenOffset = 38; break;
   case 34: lenOffset = 35; break;
   case 35: lenOffset = 25; break;
   case 36: lenOffset = 46; break;
   case 37: lenOffset = 11; break;
   case 38: lenOffset = 9; break;
   case 39: lenOffset = 36; break;
   case 40: lenOffset = 34; break;
   case 41: lenOffset = 30; break;
   case 42: lenOffset = 16; break;
   case 43: lenOffset = 57; break;
   case 44: lenOffset = 4; break;
   case 45: lenOffset = 44; break;
   case 46: lenOffset = 5; break;
   case 47: lenOffset = 2; break;
   case 48: lenOffset = 33; break;
   case 49: lenOffset = 15; break;
   case 50: lenOffset = 50; break;
   case 51: lenOffset = 31; break;
   case 52: lenOffset = 61; break;
   case 53: lenOffset = 24; break;
   case 54: lenOffset = 23; break;
   case 55: lenOffset = 63; break;
   case 56: lenOffset = 49; break;
   case 57: lenOffset = 6; break;
   case 58: lenOffset = 12; break;
   case 59: lenOffset = 43; break;
   case 60: lenOffset = 1; break;
   case 61: lenOffset = 48; break;
   case 62: lenOffset = 10; break;
   default: lenOffset = 17; break;
   }
   int seedOffset = lenOffset;
   // Builds a six-value repeating key from the low 42 bits, taken as six 7-bit fields from the
   // highest to the lowest, each reduced by the offset modulo 128; e.g. a field of 5 with an
   // offset of 20 gives -15 + 128 = 113.
   int[] decK = new int[6];
   for (int _i = 0; _i < 6; _i++) {
      int k = (int)(key >>> 7*(5 - _i) & 127L) - seedOffset;
      if (k < 0) k += 128;
      decK[_i] = k;
   }
   char[] chars = ((String) raw).toCharArray();
   // XORs each char with the key value at its position modulo 6; a key value of 0 stops the loop,
   // and the remaining chars stay as they are.
   for (int _i = 0; _i < chars.length; _i++) {
      int b = decK[_i % decK.length];
      if (b == 0) break;
      chars[_i] ^= b;
   }
   // Stored text is read by resolveField, resolveMethod and resolveClass instead of being decoded
   // again.
   resolvedNames[idx] = new String(chars);
   return idx;
}

/**
 * The first char of the site name picks the handle kind: codes 234, 200, 199 and 69 give instance
 * getter, instance setter, static getter and static setter for a resolved field; for a method, 222
 * gives a virtual handle, 84 a static one, and any other code a special handle on the owner. The
 * returned handle ignores a trailing long, so it fits the site type that still passes the key;
 * failures become a RuntimeException naming the exception, the member and its text.
 */
private static java.lang.invoke.MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite site, String name, java.lang.invoke.MethodType type, long key) { char opType = name.charAt(0); java.lang.reflect.Field field = null; java.lang.reflect.Method method = null; try { java.lang.invoke.MethodHandle handle; if (opType == 234 || opType == 200 || opType == 199 || opType == 69) {  field = resolveField(key); java.lang.Class owner = field.getDeclaringClass(); String memberName = field.getName(); java.lang.Class fieldType = field.getType(); if (opType == 234) handle = lookup.findGetter(owner, memberName, fieldType); else if (opType == 200) handle = lookup.findSetter(owner, memberName, fieldType); else if (opType == 199) handle = lookup.findStaticGetter(owner, memberName, fieldType); else handle = lookup.findStaticSetter(owner, memberName, fieldType); } else {  method = resolveMethod(key); java.lang.Class owner = method.getDeclaringClass(); String memberName = method.getName(); java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());  if (opType == 222) handle = lookup.findVirtual(owner, memberName, methodType); else if (opType == 84) handle = lookup.findStatic(owner, memberName, methodType); else handle = lookup.findSpecial(owner, memberName, methodType, owner); } return java.lang.invoke.MethodHandles.dropArguments((java.lang.invoke.MethodHandle) handle, (int) (type.parameterCount() - 1), (java.lang.Class[]) new java.lang.Class[]{java.lang.Long.TYPE}); } catch (java.lang.Exception e) { throw new java.lang.RuntimeException((new java.lang.StringBuilder()).append(e.getClass().getName()).append(" : ").append((field != null ? field.toString() : method != null ? method.toString() : " null ")).append(" : ").append(e.toString()).toString()); } }

private static java.lang.reflect.Field resolveField(long key) {
   // Needs the slot's decoded text: separator char 8 splits it into a base-36 owner key, the field
   // name and a base-36 type key, and the owner and type keys are resolved as classes through
   // their own slots.
   int idx = decodeIndex(key);
   Object dec = resolvedCache[idx];
   if (dec instanceof String) {
      String blobStr = resolvedNames[idx];
      int p0 = blobStr.indexOf(8);
      java.lang.Class ownerCls = resolveClass(Long.parseLong(blobStr.substring(0, p0), 36));
      int p1 = p0 + 1;
      int p2 = blobStr.indexOf(8, p1);
      String fieldName = blobStr.substring(p1, p2);
      int p3 = p2 + 1;
      java.lang.Class fieldType = resolveClass(Long.parseLong(blobStr.substring(p3), 36));
      java.lang.Class hier = ownerCls;
      // Search order: fields declared on the class itself, then on its interfaces (searched
      // recursively), then the superclass, until java.lang.Object; only the name and the exact
      // type are compared. A class with no superclass falls back to the class resolved from a
      // fixed key.
      while (true) {
         java.lang.reflect.Field f = findDeclaredField(hier, fieldName, fieldType);
         if (f != null) {
            // Replacing the pending String with the Field makes later calls for this key return at
            // the final line without searching again.
            resolvedCache[idx] = f;
            return f;
         }
         java.lang.Class[] ifaces = hier.getInterfaces();
         if (ifaces != null) {
            for (int _i = 0; _i < ifaces.length; _i++) {
               java.lang.reflect.Field inIf = findField(ifaces[_i], fieldName, fieldType);
               if (inIf != null) {
                  resolvedCache[idx] = inIf;
                  return inIf;
               }
            }
         }
         if (hier.getName().equals("java.lang.Object")) break;
         hier = hier.getSuperclass();
         if (hier == null)
            hier = resolveClass(235139640114479L);
      }
      // Reached only when Object was searched without a match; the message names owner, type and
      // field name.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchFieldException in ").append(ownerCls.getName()).append(' ')
        .append(fieldType.getName()).append(' ').append(fieldName);
      throw new java.lang.RuntimeException(sb.toString());
   }
   return (java.lang.reflect.Field) dec;
}

/**
 * Depth-first search of a class and its super-interfaces, returning the first match or null.
 */
private static java.lang.reflect.Field findField(java.lang.Class cls, String name, java.lang.Class type) {
   java.lang.reflect.Field f = findDeclaredField(cls, name, type);
   if (f != null) return f;
   java.lang.Class[] ifaces = cls.getInterfaces();
   if (ifaces != null) {
      for (int _i = 0; _i < ifaces.length; _i++) {
         java.lang.reflect.Field inIf = findField(ifaces[_i], name, type);
         if (inIf != null) return inIf;
      }
   }
   return null;
}

/**
 * Matches on the name and on type identity with ==, so a field whose type is a subtype or
 * supertype of the requested one does not match.
 */
private static java.lang.reflect.Field findDeclaredField(java.lang.Class cls, String name, java.lang.Class type) {
   for (java.lang.reflect.Field f : cls.getDeclaredFields()) {
      if (f.getName().equals(name) && f.getType() == type) return f;
   }
   return null;
}

/**
 * Decodes the slot as resolveField does but reads a list of type keys after the name: the last one
 * parsed becomes the return type and the earlier dL entries the parameter types.
 */
private static java.lang.reflect.Method resolveMethod(long key) {
   int idx = decodeIndex(key);
   Object dec = resolvedCache[idx];
   if (dec instanceof String) {
      String blobStr = resolvedNames[idx];
      int p0 = blobStr.indexOf(8);
      java.lang.Class ownerCls = resolveClass(Long.parseLong(blobStr.substring(0, p0), 36));
      int p1 = p0 + 1;
      int p2 = blobStr.indexOf(8, p1);
      String mName = blobStr.substring(p1, p2);
      int npts = -1;
      int p3 = p2;
      // Counts one entry plus one for each separator after the name; dL, the parameter count, is
      // one less than that.
      do { npts++; p3++; } while ((p3 = blobStr.indexOf(8, p3)) > -1);
      int dL = npts - 1;
      java.lang.Class[] pTypes = new java.lang.Class[dL];
      java.lang.Class retType = null;
      int p4 = p2 + 1;
      for (int _i = 0; _i < npts; _i++) {
         int p5 = blobStr.indexOf(8, p4);
         retType = resolveClass(Long.parseLong(blobStr.substring(p4, p5), 36));
         if (_i < dL) pTypes[_i] = retType;
         p4 = p5 + 1;
      }
      java.lang.Class hier = ownerCls;
      // The first pass walks only declared methods up the superclass chain, ending at
      // java.lang.Object or at the fallback class when a class has no superclass.
      while (true) {
         java.lang.reflect.Method m = findDeclaredMethod(hier, mName, retType, dL, pTypes);
         if (m != null) {
            resolvedCache[idx] = m;
            return m;
         }
         if (hier.getName().equals("java.lang.Object")) break;
         hier = hier.getSuperclass();
         if (hier == null) {
            hier = resolveClass(235139640114479L);
            break;
         }
      }
      hier = ownerCls;
      // The second pass searches the interfaces of every class in that chain recursively, so
      // interface methods are found only after every class in the chain has been checked.
      while (true) {
         java.lang.Class[] ifaces = hier.getInterfaces();
         if (ifaces != null) {
            for (int _i = 0; _i < ifaces.length; _i++) {
               java.lang.reflect.Method inIf = findMethodInHierarchy(ifaces[_i], mName, retType, dL, pTypes);
               if (inIf != null) {
                  resolvedCache[idx] = inIf;
                  return inIf;
               }
            }
         }
         if (hier.getName().equals("java.lang.Object")) break;
         hier = hier.getSuperclass();
         if (hier == null) {
            hier = resolveClass(235139640114479L);
         }
      }
      // Reached after both passes fail; the message lists owner, return type, name and parameter
      // types.
      StringBuffer sb = new StringBuffer();
      sb.append("NoSuchMethodException in ").append(ownerCls.getName()).append(' ')
        .append(retType.getName()).append(' ').append(mName).append('(');
      for (int _i = 0; _i < dL; _i++) {
         sb.append(pTypes[_i].getName());
         if (_i + 1 < dL) sb.append(", ");
      }
      sb.append(')');
      throw new java.lang.RuntimeException(sb.toString());
   }
   return (java.lang.reflect.Method) dec;
}

/**
 * Same depth-first pattern as findField, applied to methods.
 */
private static java.lang.reflect.Method findMethodInHierarchy(java.lang.Class cls, String name, java.lang.Class ret, int dL, java.lang.Class[] pTypes) {
   java.lang.reflect.Method m = findDeclaredMethod(cls, name, ret, dL, pTypes);
   if (m != null) return m;
   java.lang.Class[] ifaces = cls.getInterfaces();
   if (ifaces != null) {
      for (int _i = 0; _i < ifaces.length; _i++) {
         java.lang.reflect.Method inIf = findMethodInHierarchy(ifaces[_i], name, ret, dL, pTypes);
         if (inIf != null) return inIf;
      }
   }
   return null;
}

/**
 * Every part of the signature must match exactly: name, return type by identity, parameter count
 * and each parameter type by identity; no overload resolution or boxing is applied.
 */
private static java.lang.reflect.Method findDeclaredMethod(java.lang.Class cls, String name, java.lang.Class ret, int dL, java.lang.Class[] pTypes) {
   for (java.lang.reflect.Method m : cls.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getReturnType() == ret) {
         java.lang.Class[] dPT = m.getParameterTypes();
         if (dPT.length == dL) {
            boolean match = true;
            for (int _i = 0; _i < dL; _i++) {
               if (dPT[_i] != pTypes[_i]) { match = false; break; }
            }
            if (match) return m;
         }
      }
   }
   return null;
}

/**
 * Uses Class.forName on the decoded name and caches the Class in the slot; any exception is
 * rethrown as a RuntimeException carrying its text.
 */
private static java.lang.Class resolveClass(long key) {
   int idx = decodeIndex(key);
   Object raw = resolvedCache[idx];
   try {
      if (raw instanceof String) {
         Class cls = Class.forName((String) resolvedNames[idx]);
         resolvedCache[idx] = cls;
         return cls;
      }
   } catch (java.lang.Exception _e) { throw new java.lang.RuntimeException(_e.toString()); }
   return (java.lang.Class) raw;
}

/**
 * The unchecked generic cast is erased at run time, so any Throwable, checked ones included,
 * leaves unchanged without being declared.
 */
private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable thrown) throws T { throw (T) thrown; }

/**
 * Holds either a linked value or the LinkageError that failed to produce it, so a failure made
 * once is replayed to every later caller.
 */
private static final class LinkageCell {
   /**
    * Fifteen slots, one for each helper that caches a call site or bootstrap handle; an empty slot
    * means nothing has been linked there yet.
    */
   static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray(15);
   final Object value;
   final java.lang.LinkageError error;

   LinkageCell(Object v, java.lang.LinkageError e) {
      value = v;
      error = e;
   }

   /**
    * compareAndSet keeps only the first cell stored, so when threads race each receives the same
    * winning cell and the losing cell is dropped.
    */
   static LinkageCell keepCell(int i, Object v, java.lang.LinkageError e) {
      cells.compareAndSet(i, null, new LinkageCell(v, e));
      return cells.get(i);
   }

   /**
    * Rethrows the stored error on every access instead of returning null.
    */
   Object get() {
      if (error != null) throw error;
      return value;
   }

   /**
    * Follows invokedynamic linkage rules: the result must be a CallSite whose target type equals
    * the requested MethodType in args[2]; Errors pass through as they are, and any other Throwable
    * is wrapped in a BootstrapMethodError.
    */
   static Object makeSite(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
         Object o = bootstrap.invokeWithArguments(args);
         if (!(o instanceof java.lang.invoke.CallSite)) {
            throw new ClassCastException();
         } else if (!((java.lang.invoke.CallSite) o).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
         } else {
            return o;
         }
      } catch (java.lang.Error e) {
         throw e;
      } catch (java.lang.Throwable t) {
         throw new java.lang.BootstrapMethodError(t);
      }
   }

   /**
    * Requires a bootstrap taking at least two parameters with Lookup first, then passes its result
    * through an identity handle of the class in args[2], which casts or unboxes it to that type.
    */
   static Object makeConstant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
         if (bootstrap.type().parameterCount() < 2 || !bootstrap.type().parameterType(0).equals(java.lang.invoke.MethodHandles.Lookup.class)) {
            throw new java.lang.BootstrapMethodError();
         } else {
            Object o = bootstrap.invokeWithArguments(args);
            return java.lang.invoke.MethodHandles.identity((java.lang.Class) args[2]).invoke(o);
         }
      } catch (java.lang.Error e) {
         throw e;
      } catch (java.lang.Throwable t) {
         throw new java.lang.BootstrapMethodError(t);
      }
   }

   /**
    * Turns a reflective exception into its linkage-error counterpart: IllegalAccessException gives
    * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
    * NoSuchFieldError, and any other gives IncompatibleClassChangeError; an existing LinkageError
    * cause is returned as it is.
    */
   static java.lang.LinkageError toLinkageError(java.lang.ReflectiveOperationException e) {
      if (e.getCause() instanceof java.lang.LinkageError) {
         return (java.lang.LinkageError) e.getCause();
      } else {
         java.lang.LinkageError target = new java.lang.IncompatibleClassChangeError(e.getMessage());
         if (e instanceof java.lang.IllegalAccessException) {
            target = new java.lang.IllegalAccessError(e.getMessage());
         }

         if (e instanceof java.lang.NoSuchMethodException) {
            target = new java.lang.NoSuchMethodError(e.getMessage());
         }

         if (e instanceof java.lang.NoSuchFieldException) {
            target = new java.lang.NoSuchFieldError(e.getMessage());
         }

         // Keeps the original cause chain, using the exception itself when it has no cause.
         target.initCause(e.getCause() == null ? e : e.getCause());
         return target;
      }
   }

   /**
    * Same unchecked rethrow as the outer sneakyThrow, for use inside this nested class.
    */
   static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable t) throws T {
      throw (T) t;
   }
}
}
