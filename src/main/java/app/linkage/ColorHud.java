/*
 * Draws a collapsible color editor for one ScanRule: a header row with the rule's text, a toggle
 * box and a click area, and below it three sliders that all edit one shared ColorSetting. The
 * sliders show only while the widget is expanded. render lays out every child on each call and
 * writes the setting's RGB back to the rule, and onUpdate flips expansion when a click lands in
 * the header band. The static half resolves classes, fields and methods at run time from keyed
 * slots. decodeString fills decodedStrings for a slot; resolveClass, resolveField and
 * resolveMethod turn that text into reflective objects and cache them in constants; linkCallSite
 * and invokeLinked bind a MutableCallSite to the resolved handle on its first call. CallSiteCell
 * keeps one lazily built result or linkage error per slot in an atomic array, so later calls reuse
 * it.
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

public class ColorHud extends BaseWidget {
    /**
     * Per-slot cache of text produced by decodeString. A null entry means the slot has not been
     * decoded yet, and decodeString checks this before doing any work.
     */
    private static final String[] decodedStrings;
    /**
     * Five slots, indexed by the top bits of a key. A slot holds a String until resolveClass,
     * resolveField or resolveMethod replaces it with the Class, Field or Method it names. Slot 1
     * is preset to int.class by initConstants.
     */
    private static final Object[] constants = new Object[5];
    /**
     * Click area that render places at the right end of the header row; attach installs its
     * handler.
     */
    private final RoundedShape bounds;
    private final BlockWidget vibranceSlider;
    private final BlockWidget saturationSlider;
    private final BlockWidget rainbowSlider;
    /**
     * Toggle box bound to the enabled setting; isEnabled and setEnabled go through it rather than
     * through the field.
     */
    private final WrappedTextBox panel;
    private final ScanRule owner;
    /**
     * Color built from the owner's text and color in the constructor; all three sliders edit this
     * one object, and render copies its RGB back to the owner.
     */
    private final ColorSetting context;
    /**
     * Backing setting for the toggle box, seeded from owner.isEnabled() in the constructor.
     */
    private final BooleanSetting enabled;
    /**
     * True while the sliders are shown; it drives both getPreferredHeight and slider visibility in
     * render.
     */
    private boolean expanded;
    /**
     * Set by markDirty and cleared by tick only once the pointer has left the widget.
     */
    private boolean dirty;

    {
        // Instance initializers run before the constructor body, in this order, so enabled exists
        // when panel is built from it, and both exist when the constructor calls setValue and
        // setListener.
        enabled = BooleanSetting.create(null, "", false);
        panel = new WrappedTextBox(this.enabled);
        bounds = new RoundedShape(bootstrapString0(430, 342008972463853L));
    }

    /**
     * Reads the toggle box's state, so this can differ from the enabled field until the box
     * updates it.
     */
    public boolean isEnabled() {
        return this.panel.hasContent();
    }

    public void setEnabled(final boolean enabled) {
        this.panel.setActive(enabled);
    }

    /**
     * Returns this so attach can be chained onto construction.
     */
    public ColorHud attach(final ClickHandler listener) {
        this.bounds.setClickHandler(listener);
        return this;
    }

    @Override
    public double getPreferredHeight() {
        // Collapsed gives 18 + 3 = 21 and expanded gives 95 + 3 = 98, which leaves room for the
        // sliders placed at offsets 18, 40 and 65 by render.
        return (this.expanded ? 95.0 : 18.0) + 3.0;
    }

    @Override
    public void onUpdate(final ClickEvent event) {
        // Only clicks at or above posY + 18 toggle. With posY 100, an index of 118 flips the state
        // and 119 is ignored, so clicks on the sliders below the header do not collapse the
        // widget.
        if (event.getIndex() > this.getPosY() + 20.0 - 2.0) {
            return;
        }
        this.expanded = !this.expanded;
        // Called after the flip so the change in preferred height (21 versus 98) can be acted on
        // by the owner.
        this.getOwner().needsUpdate();
    }

    @Override
    public void render() {
        final Painter painter = this.createSurface(0.9);
        final String text = this.owner.getText();
        final double textWidth = painter.getWidth(text);
        final double rowHeight = 18.0;
        // Inner extent used by both rectangles below.
        final double rad4 = this.getWidth() - 3.0;
        final Color textColor = this.isEnabled() ? Defaults.textColor : Defaults.textColor;
        // Drawn half a unit out and one unit larger in the rule's color before the fill at the
        // next line, so only a thin border in the rule's color stays visible. Swapping the two
        // calls would hide the fill.
        Draw.drawRect(this.getPosX() + 5.0 - 0.5, this.getPosY() + 1.0 - 0.5, this.getHeight() - 10.0 + 1.0, rad4 - 2.0 + 1.0, this.owner.getColor());
        Draw.drawRect(this.getPosX() + 5.0, this.getPosY() + 1.0, this.getHeight() - 10.0, rad4 - 2.0, Defaults.panelColor);
        // Picks one of two stored labels depending on expanded; each is fetched through its own
        // lazily linked call site.
        TextureDraw.drawTextureSized(Color.WHITE, (float) this.getPosX() + 10.0f, (float) (this.getPosY() + 10.0) - 2.0f, this.expanded ? bootstrapString1(432, 342008972463853L) : bootstrapString2(433, 342008972463853L), 2.0f, 2.0f, false);
        // Right edge of the text area; the toggle box starts here.
        final double endX = this.getPosX() + this.getHeight() - 30.0;
        // Traced with posY 100 and a text width of 20, this gives 100 + 9 - 10 = 99.
        final double textStartX = this.getPosY() + rowHeight / 2.0 - textWidth / 2.0;
        // Clips the label to the region from posX to endX, 18 high, so long text cannot run under
        // the toggle box. It must be paired with the popScissor two lines below.
        GlDraw.pushScissor(this.getPosX(), this.getPosY(), endX - this.getPosX(), rowHeight);
        painter.drawCenteredColoredText(text, this.getPosX() + 15.0 + 8.0, textStartX, textColor);
        GlDraw.popScissor();
        final double textWidth2 = painter.getWidth(text);
        final double txtX = textWidth2;
        // A 10-unit quad ending at endX blends from fully transparent panel color to opaque,
        // fading text that reaches the clip edge.
        GlDraw.drawGradientQuad(new Color(Defaults.panelColor.getRed(), Defaults.panelColor.getGreen(), Defaults.panelColor.getBlue(), 0), Defaults.panelColor, endX, textStartX - 2.0 + textWidth2 + 2.0, endX, textStartX - 2.0, endX - 10.0, textStartX - 2.0, endX - 10.0, textStartX - 2.0 + txtX + 2.0);
        // Child layout is recomputed on every render, so position changes of this widget carry
        // over to its children without any other hook.
        this.bounds.setX(this.getPosX() + this.getHeight() - 10.0 - 8.0);
        this.bounds.setY(this.getPosY());
        this.bounds.setHeight(rowHeight);
        this.panel.setDrawLabel(false);
        this.panel.setX(endX);
        this.panel.setY(this.getPosY());
        this.panel.setWidth(12.0);
        this.panel.setHeight(rowHeight);
        this.panel.setVisible(true);
        // Sliders are visible only when expanded; their y offsets of 18, 40 and 65 fall inside the
        // 98-high expanded area.
        this.rainbowSlider.setVisible(this.expanded);
        this.saturationSlider.setVisible(this.expanded);
        this.vibranceSlider.setVisible(this.expanded);
        this.rainbowSlider.setX(this.getPosX() + 6.0);
        this.saturationSlider.setX(this.getPosX() + 6.0);
        this.vibranceSlider.setX(this.getPosX() + 6.0);
        this.rainbowSlider.setY(this.getPosY() + 18.0);
        this.saturationSlider.setY(this.getPosY() + 40.0);
        this.vibranceSlider.setY(this.getPosY() + 65.0);
        // Pushes the current slider color to the rule on every frame, so slider edits take effect
        // without a change listener.
        this.owner.setOwner(this.context.toRgb());
    }

    @Override
    public void tick() {
        // The flag is only cleared when the pointer is outside the widget; while the pointer is
        // over it, dirty stays set across ticks.
        if (!this.dirty) {
            return;
        }
        if (this.isMouseOver()) {
            return;
        }
        this.dirty = false;
    }

    @Override
    public void markDirty() {
        this.dirty = true;
    }

    @Override
    public void onDisable() {
    }

    /**
     * Package-visible static accessor to the private enabled setting.
     */
    static BooleanSetting getEnabledSetting(final ColorHud hud) {
        return hud.enabled;
    }

    static {
        // Must be allocated before initConstants runs, because initConstants writes slot 1
        // directly. constants is already allocated by its field initializer, which runs first in
        // textual order.
        decodedStrings = new String[5];
        initConstants();
    }

    public ColorHud(final ScanRule owner) {
        this.owner = owner;
        // One ColorSetting seeded with the rule's current text and color; every slider below
        // shares it.
        this.context = ColorSetting.create(null, owner.getText(), owner.getColor());
        // Only this slider is given a parent and a stored label; the other two get no label.
        this.rainbowSlider = new BlockWidget(BlockMode.RAINBOW, this.context, bootstrapString3(431, 342008972463853L), 100.0, 1.0);
        this.rainbowSlider.setParent(this);
        this.saturationSlider = new BlockWidget(BlockMode.SATURATION, this.context, "", 100.0, 1.0);
        this.vibranceSlider = new BlockWidget(BlockMode.VIBRANCE, this.context, "", 100.0, 1.0);
        // Each slider is clamped with a maximum of 99 on a scale of 100.
        this.rainbowSlider.setClamped(true);
        this.rainbowSlider.setMaximum(99.0);
        this.saturationSlider.setClamped(true);
        this.saturationSlider.setMaximum(99.0);
        this.vibranceSlider.setClamped(true);
        this.vibranceSlider.setMaximum(99.0);
        this.rainbowSlider.setAccent(Defaults.panelColor);
        this.saturationSlider.setAccent(Defaults.panelColor);
        this.vibranceSlider.setAccent(Defaults.panelColor);
        // Copies the rule's enabled state into the setting the toggle box reads.
        this.enabled.setValue(owner.isEnabled());
        // The listener gets both this widget and the rule, so toggling the box can reach both.
        this.panel.setListener(new EnabledToggleListener(this, owner));
        // Sets the rule's color once at construction, before the first render does it again.
        this.owner.setOwner(this.context.toRgb());
        // Registers the toggle box, click area and three sliders as children in this order.
        this.addChildren(this.panel, this.bounds, this.rainbowSlider, this.saturationSlider, this.vibranceSlider);
    }

    /**
     * Returns its argument unchanged.
     */
    private static GameException passThrough(final GameException e) {
        return e;
    }

    /**
     * Builds a call site whose first target collects all call arguments into an Object[] and calls
     * the collector handle with lookup, site, name and type bound in front. That handle's type
     * (Lookup, MutableCallSite, String, MethodType, Object[]) matches invokeLinked's parameters,
     * so the first call goes through it and the site can be relinked.
     */
    private static CallSite linkCallSite(final MethodHandles.Lookup lookup, String name, final MethodType type) {
        final MutableCallSite site = new MutableCallSite(type);
        try {
            final MethodHandle collector = arrayCollectorHandle().asCollector(Object[].class, type.parameterCount());
            final MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name, type);
            // setTarget needs the exact site type, so the bound handle is cast to it.
            site.setTarget(MethodHandles.explicitCastArguments(bound, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Checks only methods declared on this class, not inherited ones. A method matches on exact
     * name, identical return class and identical parameter classes compared by identity. The first
     * match in getDeclaredMethods order wins, and the result is null when nothing matches. With
     * zero parameters, a name and return match returns at once.
     */
    private static Method findDeclaredMethod(final Class<?> owner, final String name, final Class<?> returnType, final int paramCount, final Class<?>[] paramTypes) {
        for (final Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(name) || method.getReturnType() != returnType) {
                continue;
            }
            final Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != paramCount) {
                continue;
            }
            int index = 0;
            while (true) {
                if (index >= paramCount) {
                    return method;
                }
                // A mismatch at any position abandons this candidate and moves to the next
                // declared method.
                if (parameterTypes[index] != paramTypes[index]) {
                    break;
                }
                ++index;
            }
        }
        return null;
    }

    /**
     * Looks in the class itself first, then recursively and depth-first through its interfaces in
     * getInterfaces order. Superclasses are not searched here; resolveMethod walks them itself.
     */
    private static Method findInheritedMethod(final Class<?> owner, final String name, final Class<?> returnType, final int paramCount, final Class<?>[] paramTypes) {
        final Method found = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (found != null) {
            return found;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method inherited = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // The first character of the name selects getter, setter, static or instance access.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long key) {
        // j gives an instance getter, h an instance setter, À a static getter and æ a static
        // setter. For methods, º gives virtual, k gives static, and any other character uses
        // findSpecial with the declaring class as caller.
        final char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle = null;
            if (kind == 'j' || kind == 'h' || kind == '\u00c0' || kind == '\u00e6') {
                field = resolveField(key);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String memberName = field.getName();
                final Class<?> fieldType = field.getType();
                if (kind == 'j') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == 'h') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00c0') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String memberName = method.getName();
                MethodType methodType = null;
                final Class<?> returnType = method.getReturnType();
                final Class<?>[] parameterTypes = method.getParameterTypes();
                methodType = MethodType.methodType(returnType, parameterTypes);
                if (kind == '\u00ba') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == 'k') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            }
            // Each linked call passes its key as the trailing long. An ignored long parameter is
            // appended so the handle accepts the same arguments as the call site.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
            return handle;
        } catch (Exception e) {
            final StringBuilder sb = new StringBuilder();
            // The message holds the exception class, the field or method being resolved (or " null
            // " if neither was found yet), and the exception text.
            sb.append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Decodes the slot first. While it still holds a String, the class is loaded by its decoded
     * name and the Class replaces the String, so later keys for the same slot skip loading. For
     * example, a key whose top bits give slot 1 returns int.class at once: decodedStrings[1] is
     * preset, so decodeString returns early, and constants[1] is already a Class.
     */
    private static Class<?> resolveClass(final long key) {
        Class<?> clazz = null;
        final int index = decodeString(key);
        final Object constant = ColorHud.constants[index];
        try {
            if (constant instanceof String) {
                clazz = Class.forName(ColorHud.decodedStrings[index]);
                ColorHud.constants[index] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        clazz = (Class<?>) constant;
        return clazz;
    }

    private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] args) {
        try {
            // The key is always the last argument, matching the long that resolveHandle appends.
            final MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            final MethodHandle castHandle = MethodHandles.explicitCastArguments(handle, type);
            // After relinking, later calls go straight to the resolved member instead of through
            // this method.
            site.setTarget(castHandle);
            // The current call still has to be served, so the uncast handle is invoked with the
            // collected arguments spread back out.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked or not.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * The decoded descriptor is split by char 8: a base-36 owner key, then the name, then base-36
     * type keys, each ending in char 8, with the last key being the return type. The resolved
     * Method replaces the String in constants so later lookups reuse it.
     */
    private static Method resolveMethod(final long key) {
        Class<?> returnType = null;
        Class<?>[] parameterTypes = null;
        Method method = null;
        final int index = decodeString(key);
        final Object constant = ColorHud.constants[index];
        if (constant instanceof String) {
            final String descriptor = ColorHud.decodedStrings[index];
            int position = descriptor.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, position), 36));
            ++position;
            final int nameEnd = descriptor.indexOf(8, position);
            final String name = descriptor.substring(position, nameEnd);
            position = nameEnd;
            int typeCount = -1;
            // Counts the separators after the name. Since each type key ends in one, three type
            // keys give typeCount 3, paramCount 2, two parameter types and one return type.
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            final int paramCount = typeCount - 1;
            parameterTypes = new Class[paramCount];
            position = nameEnd + 1;
            for (int i = 0; i < typeCount; ++i) {
                final int typeEnd = descriptor.indexOf(8, position);
                // returnType is overwritten on each pass, so after the loop it holds the last,
                // return type entry.
                returnType = resolveClass(Long.parseLong(descriptor.substring(position, typeEnd), 36));
                if (i < paramCount) {
                    parameterTypes[i] = returnType;
                }
                position = typeEnd + 1;
            }
            Class<?> current = owner;
            // First walks up the superclass chain looking only at declared methods, stopping at
            // java.lang.Object.
            while ((method = findDeclaredMethod(current, name, returnType, paramCount, parameterTypes)) == null) {
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // When getSuperclass returns null, the fixed-key class is resolved and the walk
                // stops.
                if (current == null) {
                    resolveClass(222889175909036L);
                    break;
                }
            }
            // Falls back to interfaces of the owner and then of each superclass, stopping at the
            // first hit or at java.lang.Object.
            if (method == null) {
                Class<?> searched = owner;
                while (true) {
                    final Class<?>[] interfaces;
                    if ((interfaces = searched.getInterfaces()) != null) {
                        for (int i = 0; i < interfaces.length; ++i) {
                            method = findInheritedMethod(interfaces[i], name, returnType, paramCount, parameterTypes);
                            if (method != null) {
                                break;
                            }
                        }
                    }
                    if (method != null || searched.getName().equals("java.lang.Object")) {
                        break;
                    }
                    if ((searched = searched.getSuperclass()) == null) {
                        // A null superclass is replaced by the class resolved from the fixed key,
                        // so the loop keeps going.
                        searched = resolveClass(222889175909036L);
                    }
                }
            }
            if (method == null) {
                final StringBuffer message = new StringBuffer();
                // The message reads "NoSuchMethodException in", then the owner, the return type
                // and the name, followed by the parameter types in parentheses separated by
                // commas.
                message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
                for (int i = 0; i < paramCount; ++i) {
                    message.append(parameterTypes[i].getName());
                    if (i + 1 < paramCount) {
                        message.append(", ");
                    }
                }
                message.append(')');
                throw new RuntimeException(message.toString());
            }
            ColorHud.constants[index] = method;
        } else {
            method = (Method) constant;
        }
        return method;
    }

    @Override
    public double getPreferredWidth() {
        return 110.0;
    }

    /**
     * The descriptor is split by char 8: a base-36 owner key, then the name, then a base-36 type
     * key that runs to the end with no trailing separator. The search checks the current class's
     * declared fields, then that class's interfaces, then moves to the superclass, until
     * java.lang.Object.
     */
    private static Field resolveField(final long key) {
        Field field = null;
        final int index = decodeString(key);
        final Object constant = ColorHud.constants[index];
        if (constant instanceof String) {
            final String descriptor = ColorHud.decodedStrings[index];
            int position = descriptor.indexOf(8);
            final Class<?> owner = resolveClass(Long.parseLong(descriptor.substring(0, position), 36));
            ++position;
            final int nameEnd = descriptor.indexOf(8, position);
            final String name = descriptor.substring(position, nameEnd);
            final int typeStart = nameEnd + 1;
            final Class<?> fieldType = resolveClass(Long.parseLong(descriptor.substring(typeStart), 36));
            Class<?> current = owner;
            // A hit in declared fields ends the loop through this condition; a hit in an interface
            // leaves the labeled block and reaches the break below.
            while ((field = findDeclaredField(current, name, fieldType)) == null) {
                search: {
                    final Class<?>[] interfaces;
                    if ((interfaces = current.getInterfaces()) != null) {
                        for (int i = 0; i < interfaces.length; ++i) {
                            field = findFieldInHierarchy(interfaces[i], name, fieldType);
                            if (field != null) {
                                break search;
                            }
                        }
                    }
                    // Below java.lang.Object the search climbs one superclass and retries;
                    // reaching Object with no match throws.
                    if (!current.getName().equals("java.lang.Object")) {
                        if ((current = current.getSuperclass()) == null) {
                            current = resolveClass(222889175909036L);
                        }
                        continue;
                    }
                    final StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
                break;
            }
            // Caches the Field in place of the String for later keys with the same slot.
            ColorHud.constants[index] = field;
        } else {
            field = (Field) constant;
        }
        return field;
    }

    /**
     * Type erasure turns the cast into a no-op, so a checked throwable escapes without a throws
     * clause. It never returns; callers write throw on the result only to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Builds the call site for cell slot 0 once, from the bootstrap handle and an (int, long) to
     * String type. A LinkageError is cached in the cell, so every later call rethrows the same
     * error instead of retrying.
     */
    private static String bootstrapString0(final int id, final long key) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                final Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringIntLongType());
                callSiteCell = CallSiteCell.keep(0, site, null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            final CallSite site2 = (CallSite)callSiteCell.get();
            // invokeExact needs the exact static signature, so the arguments stay int and long and
            // the result is cast to String, matching stringIntLongType.
            return (String)site2.getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Cached in cell slot 1; a reflective failure is converted by CallSiteCell.failure into a
     * LinkageError and cached.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                final MethodHandle handle = MethodHandles.lookup().findStatic(ColorHud.class, "", bootstrapType0());
                callSiteCell = CallSiteCell.keep(1, handle, null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCell.get();
    }

    private static MethodType bootstrapType0() {
        // The standard three-argument bootstrap shape of lookup, name and type, returning a
        // CallSite.
        final Class[] array = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, array);
    }

    private static MethodType stringIntLongType() {
        final Class[] array = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, array);
    }

    /**
     * Cached in cell slot 2 with the same failure handling as bootstrapHandle0; its type is given
     * by collectorType.
     */
    private static MethodHandle arrayCollectorHandle() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
        if (callSiteCell == null) {
            try {
                final MethodHandle handle = MethodHandles.lookup().findStatic(ColorHud.class, "", collectorType());
                callSiteCell = CallSiteCell.keep(2, handle, null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteCell = CallSiteCell.keep(2, null, CallSiteCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCell.get();
    }

    private static MethodType collectorType() {
        final Class[] array = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Same as bootstrapString0 but uses cell slot 3, so it has its own call site.
     */
    private static String bootstrapString1(final int id, final long key) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(3);
        if (callSiteCell == null) {
            try {
                final Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringIntLongType());
                callSiteCell = CallSiteCell.keep(3, site, null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(3, null, linkageError);
            }
        }
        try {
            final CallSite site2 = (CallSite)callSiteCell.get();
            return (String)site2.getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern on cell slot 4.
     */
    private static String bootstrapString2(final int id, final long key) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(4);
        if (callSiteCell == null) {
            try {
                final Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringIntLongType());
                callSiteCell = CallSiteCell.keep(4, site, null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(4, null, linkageError);
            }
        }
        try {
            final CallSite site2 = (CallSite)callSiteCell.get();
            return (String)site2.getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern on cell slot 5. Cells 0 and 3 to 5 hold string sites and 1 and 2 hold handles,
     * which fills all six cells.
     */
    private static String bootstrapString3(final int id, final long key) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(5);
        if (callSiteCell == null) {
            try {
                final Object site = CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringIntLongType());
                callSiteCell = CallSiteCell.keep(5, site, null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(5, null, linkageError);
            }
        }
        try {
            final CallSite site2 = (CallSite)callSiteCell.get();
            return (String)site2.getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static void initConstants() {
        ColorHud.constants[0] = "";
        // Slot 1 is preset to int.class with its name already in decodedStrings, so decodeString
        // and resolveClass return it without any lookup.
        ColorHud.constants[1] = Integer.TYPE;
        ColorHud.decodedStrings[1] = "java/lang/Integer";
        ColorHud.constants[2] = "";
        ColorHud.constants[3] = "";
        ColorHud.constants[4] = "";
    }

    /**
     * Looks in the type's own declared fields, then recurses depth-first through its interfaces;
     * superclasses are not searched here.
     */
    private static Field findFieldInHierarchy(final Class<?> owner, final String name, final Class<?> type) {
        final Field found = findDeclaredField(owner, name, type);
        if (found != null) {
            return found;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * A field matches on exact name and on a type identical to the given class. The first match in
     * getDeclaredFields order is returned, or null when there is none.
     */
    private static Field findDeclaredField(final Class<?> owner, final String name, final Class<?> type) {
        final Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            if (!fields[i].getName().equals(name)) {
                continue;
            }
            if (fields[i].getType() != type) {
                continue;
            }
            return fields[i];
        }
        return null;
    }

    // The top bits of the key give the slot, the next six bits pick an offset that is
    // taken off six 7-bit groups of the key to form the XOR mask for the stored string.
    private static int decodeString(final long key) {
        // The slot is the bits above 46, so keys used here must place 0 to 4 there to stay inside
        // the five-slot arrays.
        final int index = (int)(key >>> 46);
        if (ColorHud.decodedStrings[index] != null) {
            return index;
        }
        final Object constant = ColorHud.constants[index];
        // Slots already resolved to a Class, Field or Method, like slot 1, are left alone.
        if (!(constant instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 select one of 64 offsets; each case maps to a distinct value from 0 to 63.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                shift = 17;
                break;
            }
            case 1: {
                shift = 1;
                break;
            }
            case 2: {
                shift = 7;
                break;
            }
            case 3: {
                shift = 61;
                break;
            }
            case 4: {
                shift = 26;
                break;
            }
            case 5: {
                shift = 23;
                break;
            }
            case 6: {
                shift = 53;
                break;
            }
            case 7: {
                shift = 19;
                break;
            }
            case 8: {
                shift = 42;
                break;
            }
            case 9: {
                shift = 58;
                break;
            }
            case 10: {
                shift = 48;
                break;
            }
            case 11: {
                shift = 41;
                break;
            }
            case 12: {
                shift = 12;
                break;
            }
            case 13: {
                shift = 4;
                break;
            }
            case 14: {
                shift = 2;
                break;
            }
            case 15: {
                shift = 3;
                break;
            }
            case 16: {
                shift = 21;
                break;
            }
            case 17: {
                shift = 62;
                break;
            }
            case 18: {
                shift = 37;
                break;
            }
            case 19: {
                shift = 59;
                break;
            }
            case 20: {
                shift = 46;
                break;
            }
            case 21: {
                shift = 52;
                break;
            }
            case 22: {
                shift = 43;
                break;
            }
            case 23: {
                shift = 31;
                break;
            }
            case 24: {
                shift = 13;
                break;
            }
            case 25: {
                shift = 36;
                break;
            }
            case 26: {
                shift = 0;
                break;
            }
            case 27: {
                shift = 22;
                break;
            }
            case 28: {
                shift = 8;
                break;
            }
            case 29: {
                shift = 40;
                break;
            }
            case 30: {
                shift = 56;
                break;
            }
            case 31: {
                shift = 15;
                break;
            }
            case 32: {
                shift = 29;
                break;
            }
            case 33: {
                shift = 50;
                break;
            }
            case 34: {
                shift = 10;
                break;
            }
            case 35: {
                shift = 18;
                break;
            }
            case 36: {
                shift = 30;
                break;
            }
            case 37: {
                shift = 45;
                break;
            }
            case 38: {
                shift = 55;
                break;
            }
            case 39: {
                shift = 11;
                break;
            }
            case 40: {
                shift = 25;
                break;
            }
            case 41: {
                shift = 27;
                break;
            }
            case 42: {
                shift = 32;
                break;
            }
            case 43: {
                shift = 20;
                break;
            }
            case 44: {
                shift = 54;
                break;
            }
            case 45: {
                shift = 38;
                break;
            }
            case 46: {
                shift = 47;
                break;
            }
            case 47: {
                shift = 24;
                break;
            }
            case 48: {
                shift = 14;
                break;
            }
            case 49: {
                shift = 57;
                break;
            }
            case 50: {
                shift = 9;
                break;
            }
            case 51: {
                shift = 34;
                break;
            }
            case 52: {
                shift = 49;
                break;
            }
            case 53: {
                shift = 63;
                break;
            }
            case 54: {
                shift = 6;
                break;
            }
            case 55: {
                shift = 44;
                break;
            }
            case 56: {
                shift = 60;
                break;
            }
            case 57: {
                shift = 39;
                break;
            }
            case 58: {
                shift = 35;
                break;
            }
            case 59: {
                shift = 5;
                break;
            }
            case 60: {
                shift = 51;
                break;
            }
            case 61: {
                shift = 16;
                break;
            }
            case 62: {
                shift = 28;
                break;
            }
            default: {
                shift = 33;
                break;
            }
        }
        final int offset = shift;
        final int[] mask = new int[6];
        for (int i = 0; i < 6; ++i) {
            // Mask entry i comes from key bits 7*(5-i) upward, so entry 0 uses bits 35 to 41 and
            // entry 5 uses bits 0 to 6. A group of 5 with offset 17 gives -12, wrapped to 116.
            int part = (int)(key >>> 7 * (5 - i) & 0x7FL) - offset;
            if (part < 0) {
                part += 128;
            }
            mask[i] = part;
        }
        final char[] chars = ((String)constant).toCharArray();
        for (int j = 0; j < chars.length; ++j) {
            // The six mask values repeat across the characters.
            final int maskValue = mask[j % mask.length];
            // A zero mask value stops the loop, leaving this and all later characters unchanged.
            if (maskValue == 0) {
                break;
            }
            chars[j] ^= (char)maskValue;
        }
        // Only the decoded text is cached; constants still holds the String, so the resolve
        // methods go on to load the member and replace it.
        ColorHud.decodedStrings[index] = new String(chars);
        return index;
    }

    /**
     * Holds either a value or a LinkageError for one slot of the shared cell array.
     */
    private static final class CallSiteCell
    {
        static final AtomicReferenceArray<CallSiteCell> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet installs the new cell only if the slot is still empty. If another thread
         * got there first, its cell is returned instead, so every caller of a slot sees the same
         * value or error.
         */
        static CallSiteCell keep(final int cellId, final Object value, final LinkageError error) {
            CallSiteCell.cells.compareAndSet(cellId, null, new CallSiteCell(value, error));
            return CallSiteCell.cells.get(cellId);
        }
        
        Object get() {
            if (this.error != null) {
                // A stored failure is rethrown on every access.
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through as they are; anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * Requires a bootstrap with at least two parameters and Lookup first. Its result is passed
         * through an identity handle of the type in arguments[2], which checks and converts the
         * value to that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final MethodHandle identity = MethodHandles.identity((Class<?>)arguments[2]);
                return identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * A LinkageError cause is returned as it is. Otherwise an IncompatibleClassChangeError is
         * the default, replaced by the more specific error for access, missing method or missing
         * field. The cause is set to the exception's own cause if it has one, else to the
         * exception itself.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause((thrown.getCause() != null) ? thrown.getCause() : thrown);
            return error;
        }
        
        /**
         * Same erasure rethrow as rethrowUnchecked: the throwable leaves unchanged and the method
         * never returns.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
        
        static {
            // Six cells, one per lazily linked item: string sites 0 and 3 to 5, bootstrap handle 1
            // and collector handle 2.
            cells = new AtomicReferenceArray<CallSiteCell>(6);
        }
    }
}
