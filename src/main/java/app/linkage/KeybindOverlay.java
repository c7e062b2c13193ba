/*
 * Draws a draggable key overlay and tracks which of its seven key buttons are held. The buttons
 * are four slot keys in a cross-shaped grid, left and right keys, and an optional help bar, with a
 * CooldownHud child placed underneath. Key and mouse events flip each button's pressed flag and
 * fire its change and release hooks. Each frame, renderContent lays everything out from four
 * settings read from the KeyPressEvent object: collapsed, compact layout, extra row and label
 * mode. Fixed label texts come from static methods that each link a MutableCallSite once, cache it
 * in a CallLinkage cell, and resolve their target on first call from packed long keys through
 * decodeIndex, loadClass and resolveMethod or resolveField. The static initializer must fill the
 * tables before any label is requested.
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
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * getHeight and getWidth report the size the overlay takes in each mode, and renderContent draws
 * inside that size relative to getPosX and getPosY.
 */
public class KeybindOverlay extends DraggablePanel2 {

    /**
     * Each of the five slots holds either a String that has not been resolved yet, or the Class,
     * Field or Method that was resolved for it. The resolvers replace the String with their
     * result, so a slot's type shows whether its work is done.
     */
    private static final Object[] linkCache = new Object[5];
    /**
     * Decoded text for each slot, null until decodeIndex fills it. resolveField, resolveMethod and
     * loadClass read it only after calling decodeIndex with the same key.
     */
    private static final String[] stringTable = new String[5];

    /**
     * The cooldown child, added in the constructor. renderContent moves and resizes it every frame
     * so it sits under whichever button row is drawn.
     */
    public CooldownHud panel;
    /**
     * Read once while the instance is built. It must be declared above the buttons, because Java
     * runs field initializers in text order and the buttons read it.
     */
    private KeyLayout bindings = KeyLayouts.current();
    /**
     * Each button keeps the binding object it gets here. Events read that binding's key code each
     * time, but a layout swapped in later is not picked up.
     */
    private final KeyButton slotOne = new KeyButton(this, bindings.getSlotOneKey());
    private final KeyButton slotTwo = new KeyButton(this, bindings.getSlotTwoKey());
    private final KeyButton slotThree = new KeyButton(this, bindings.getSlotThreeKey());
    private final KeyButton slotFour = new KeyButton(this, bindings.getSlotFourKey());
    /**
     * Left, right and help use SpecialKeyButton, and drawButton gives them fixed or empty text
     * instead of a key name.
     */
    private final KeyButton leftKey = new SpecialKeyButton(this, bindings.getLeftKey());
    private final KeyButton rightKey = new SpecialKeyButton(this, bindings.getRightKey());
    private final KeyButton helpKey = new SpecialKeyButton(this, bindings.getHelpKey());
    /**
     * Event handlers loop over this list, so only buttons added in the constructor react to input.
     */
    private ArrayList<KeyButton> keyButtons = new ArrayList<>();
    /**
     * The settings object that decides the layout. It can be null, and isPrimaryActive,
     * isSecondaryActive, isExtraActive, renderContent, getHeight and getWidth all check for null
     * before reading it.
     */
    private KeyPressEvent state;

    static {
        // Has to run before any label or member lookup, because decodeIndex and the resolvers
        // expect the slots it fills.
        KeybindOverlay.initTables();
    }

    public KeybindOverlay() {
        // Field initializers run after this super call and before the body, so the buttons and
        // keyButtons already exist when the body runs.
        super(KeyPressEvent.class);

        // The base class is built with KeyPressEvent.class, and the object it returns is cast to
        // that type and kept for the settings checks.
        state = (KeyPressEvent) this.getTarget5();
        panel = new CooldownHud(this);

        // The panel is registered as a child here, and renderContent then sets its bounds directly
        // on every frame.
        this.addChildren(new HudComponent[] { panel });

        keyButtons.add(slotOne);
        keyButtons.add(slotTwo);
        keyButtons.add(slotThree);
        keyButtons.add(slotFour);
        keyButtons.add(leftKey);
        keyButtons.add(rightKey);
        keyButtons.add(helpKey);
    }

    @Override
    public void init() {}

    @Override
    public void renderContent() {
        // When collapsed, only the compact cooldown panel is shown: it goes to the overlay's
        // origin at 55 by 10, and no buttons are drawn.
        if (state != null && state.collapsed.getValue()) {
            setHidden(true);
            panel.setCompact(true);

            panel.setX(getPosX());
            panel.setY(getPosY());
            panel.setWidth(55);
            panel.setHeight(10);
            return;
        }

        setHidden(false);
        panel.setCompact(false);

        double startX = getPosX();
        // The grid starts 4 units lower in the compact layout and 2 units lower otherwise.
        double startY = this.getPosY() + (this.isSecondaryActive() ? 4.0 : 2.0);

        double yPos = startY;
        double boxOffset = 2;

        // 19 is one 17-unit button plus a 2-unit gap. With startX 100 the three lower-row columns
        // fall at 100, 119 and 138, ending at 155, so the grid is 55 units wide. The help bar and
        // the panel use that same width.
        double xOffset = 17 + boxOffset;
        double endX;

        // In the compact layout, the hint text and the panel go to the right of the grid (61 units
        // over) and start 6 units above the grid top. Otherwise the left and right buttons and the
        // panel go under the grid, starting 40 units below it.
        if(isSecondaryActive()) {
            endX = startX + 51 + 10;
            yPos = yPos - 6;
        }
        else  {
            endX = startX;
            yPos += 40;
        }

        // Slot labels are drawn only in label mode. A null label makes drawButton show the bound
        // key's name instead.
        drawButton(slotOne, startX + xOffset, startY - 2, 17, 17, isPrimaryActive() ? slotOneLabel(1960, 351608490570757L) : null);

        drawButton(slotThree, startX, startY + xOffset, 17, 17, isPrimaryActive() ? slotThreeLabel(1961, 351608490570757L) : null);
        drawButton(slotTwo, startX + xOffset, startY + xOffset, 17, 17, isPrimaryActive() ? slotTwoLabel(1962, 351608490570757L) : null);
        drawButton(slotFour, startX + 38, startY + xOffset, 17, 17, isPrimaryActive() ? slotFourLabel(1963, 351608490570757L) : null);

        // The help bar sits under the grid, and everything drawn below it moves down by 14.
        if(isExtraActive()) {
            drawButton(helpKey, startX, startY + 39.5, 55 + 0.25, 11, null);
            yPos += 14;
        }

        // Two 26.35-wide buttons with a 2-unit gap take 54.7 units, just inside the 55-unit grid
        // width.
        double buttonWidth = 26.35;
        if(isSecondaryActive()) {
            drawHints(endX - 2, yPos);
            panel.setWidth(40);
        }
        else {
            drawButton(leftKey, endX, yPos, buttonWidth, 16, null);
            drawButton(rightKey, endX + buttonWidth + 2, yPos, buttonWidth, 16, null);

            panel.setWidth(55);
        }

        // The panel's offset below yPos depends on the layout: 22 in compact mode, where only
        // small hint text sits above it, and 17 otherwise.
        double heightDiff = isSecondaryActive() ? 22.0 : 17.0;
        panel.setX(endX);
        panel.setY(yPos + heightDiff);
        panel.setHeight(10);

        // Sets the left button's animation speed again on every frame. No other button's speed is
        // set here.
        leftKey.animation.setSpeed(0.01);
    }

    public void setPressed(KeyBinding by1, boolean state) {
        // Compares the binding's code directly, without the version-based conversion that
        // onKeyEvent may apply.
        this.updateButtonState(by1.getKeyCode(), state, false);
    }

    public void onKeyEvent(KeyEvent event) {
        int keyID = event.getKey();
        boolean state = event.isDown();
        // Below version 35, the stored key codes go through KeyCodeTable before they are compared
        // with the event's key.
        boolean is1_7 = VersionInfo.getVersion() < 35;

        updateButtonState(keyID, state, is1_7);
    }

    /**
     * Matches each button against the mouse button number. Below version 35, the stored code is
     * shifted by 100 before comparing, so a stored code of 0 matches mouse button 100.
     */
    public void onMouseEvent(MouseEvent event) {
        for(KeyButton button : keyButtons) {
            int keyID = button.binding.getKeyCode();

            if(VersionInfo.getVersion() < 35)
                keyID += 100;

            if(keyID != event.getButton())
                continue;

            // onStateChange fires on every transition. onRelease fires only when the button is
            // released and its animation is not running.
            if(event.getButtonState() != button.pressed) {
                button.onStateChange();
                if (!event.getButtonState()) if (!button.isAnimating())
                    button.onRelease();
            }

            // Stored even when nothing changed, so the flag always shows the last matching event.
            button.pressed = event.getButtonState();
        }
    }

    /**
     * Shared by setPressed and onKeyEvent. Every button whose key code matches is updated, so two
     * buttons bound to the same key move together.
     */
    private void updateButtonState(int keyID, boolean state, boolean is1_7) {
        for(KeyButton button : keyButtons) {
            int keyBind = button.binding.getKeyCode();

            // Negative codes are skipped before any conversion, so they never reach KeyCodeTable
            // and never match a key.
            if(keyBind < 0)
                continue;

            if(is1_7) {
                keyBind = KeyCodeTable.convert(keyBind);
            }

            if(keyBind != keyID)
                continue;

            if(state != button.pressed) {
                button.onStateChange();
                if (!state) if (!button.isAnimating())
                    button.onRelease();
            }

            button.pressed = state;
        }
    }

    @Override
    public double getHeight() {
        // The collapsed height is fixed. Otherwise the height is 54, or 102 in the compact layout,
        // where 48 is added.
        if(state != null && state.collapsed.getValue())
            return 75;

        double y = 54;
        if(isSecondaryActive())
            y += 48;

        return y;
    }

    @Override
    public double getWidth() {
        // The collapsed width is fixed at 20. The normal layout is 72 wide and the compact one 40,
        // and the extra row adds 14 to either, so normal with the help bar is 86.
        if(state != null && state.collapsed.getValue())
            return 20;

        double x = 0;

        if(isSecondaryActive()) {
            x += 40;

            if(isExtraActive())
                x += 14;
        }
        else {
            x += 72;

            if(isExtraActive())
                x += 14;
        }

        return x;
    }

    /**
     * A null slot means the text comes from the button itself: fixed texts for left and right,
     * nothing for help, and the key's name for the slot keys. Text is centered on 40% of the
     * width, not the middle. With width 17, a 10-wide string starts at x + 6.8 - 5.
     */
    private void drawButton(KeyButton button, double x, double y, double width, double heigth, String slot) {
        KeyBinding keyBind = button.binding;
        TextRenderer3 tr = Client.INSTANCE.getFontManager().getRenderer(0.9, false);
        // The rectangle starts 0.5 above y and is 0.5 taller, so its bottom edge stays at y +
        // height. The flag passed in is true only while the button is not animating.
        GlShapes.drawRoundedRect(x, y - 0.5, width, heigth + 0.5, adjustColor(button.getBackground().getColor()), !button.isAnimating(), 1, 1, 3, new Color(0, 0, 0, 152));

        // The help bar gets a 30-wide stripe centered on it. With width 55.25, the stripe starts
        // at x + 12.625.
        if(button.equals(helpKey)) {
            double width2 = 30;
            GlShapes.drawRect(x + width/2f - width2/2f, y + 2, width2, 1.5, fadeColor(button.getForeground().getColor(), 10));
        }

        if(slot != null) {
            float scale = 4.4f;
            TextureDraw.drawScaledText(adjustColor(button.getForeground().getColor()), (float) (x + width / 2.5 - 4.0), (float) (y) + 2, slot, scale, scale, false);
        }
        else {
            String displayString = "";
            if(button == leftKey)
                displayString = leftKeyLabel(1967, 351608490570757L);
            else if(button == rightKey)
                displayString = rightKeyLabel(1968, 351608490570757L);
            else if(button == helpKey)
                displayString = "";
            else
                displayString = FeatureFlags.getKeyName(keyBind.getKeyCode());

            tr.drawString(displayString, x + width / 2.5 - tr.getStringWidth(displayString) / 2.0, (y) + 3, adjustColor(button.getForeground().getColor()));
        }
    }

    private boolean isPrimaryActive() {
        // Each of these three checks returns false when state is null, so a missing settings
        // object gives the non-compact layout with no labels and no extra row.
        return state != null && state.labelMode.getValue() == state.labelModeOn;
    }

    private boolean isSecondaryActive() {
        return state != null && state.layoutMode.getValue() == state.layoutCompact;
    }

    private boolean isExtraActive() {
        return state != null && state.extraRow.getValue();
    }

    /**
     * Draws three pieces of hint text next to the grid in the compact layout. The first two take
     * their colors from the left and right buttons' backgrounds, and the third is a small caption
     * in light gray, offset by 21.5 and 7.
     */
    private void drawHints(double x, double y) {
        TextureDraw.drawText(adjustColor(leftKey.getBackground().getColor()), (float) x, (float) y, leftHintText(1964, 351608490570757L), 0.75f, false);
        TextureDraw.drawText(adjustColor(rightKey.getBackground().getColor()), (float) (x + 20), (float) y, rightHintText(1965, 351608490570757L), 0.75f, false);
        TextureDraw.drawText(adjustColor(new Color(225, 225, 225)), (float) (x + 21.5), (float) (y + 7), hintCaption(1966, 351608490570757L), 0.216f, false);
    }

    public CooldownHud getPanel() {
        return panel;
    }

    /**
     * Gives the base class's visibility without this class's collapsed check.
     */
    public boolean isEnabled3() {
        return super.isShown();
    }

    @Override
    public boolean isShown() {
        // Hidden whenever the base class hides it or the collapsed setting is on. This check reads
        // state without testing it for null.
        if(!isEnabled3() || state.collapsed.getValue())
            return false;

        return true;
    }

    @Override
    public String getLabel9() {
        // The overlay's name comes from the string call site kept in cell 8.
        return overlayName(1959, 351608490570757L);
    }

    // Each string call site is linked lazily through bootstrap() on first use.
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The site starts with a target that catches every call: the resolver handle gathers all
        // call arguments into an Object[], with lookup, site, name and type bound in front.
        // explicitCastArguments makes that target fit the site's declared type. Any failure is
        // wrapped with the name and type in its message.
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle target = MethodHandles.insertArguments(KeybindOverlay.resolverHandle()
                .asCollector(Object[].class, type.parameterCount()), 0, new Object[] { lookup, site, name, type });
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        }
        catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    // Resolves the real target on the first call, rebinds the site to it and invokes it.
    private static Object resolveAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        // The key is always the last argument, boxed as a Long. The resolved handle is set as the
        // site's new target so later calls skip resolution, and this first call is made by
        // spreading the collected array.
        try {
            MethodHandle handle = KeybindOverlay.resolveHandle(lookup, site, name, type, ((Long) arguments[(arguments.length - 1)]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable thrown) {
            // Passes the original throwable on unchanged instead of wrapping it.
            throw KeybindOverlay.rethrow(thrown);
        }
    }

    private static MethodHandle resolverHandle() {
        // Cell 11 holds the resolver handle. It is a static method of this class with the
        // resolverType signature, found once. A lookup failure is turned into a LinkageError and
        // stored, so every later call throws that same error instead of trying again.
        CallLinkage linked = CallLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(11, MethodHandles.lookup().findStatic(KeybindOverlay.class, "", KeybindOverlay.resolverType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(11, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(11, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType resolverType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // The first character of the name selects the kind of member handle to look up.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // Field codes 221, 117 and 235 select an instance getter, an instance setter and a static
        // getter. Any other field code (226) selects a static setter. For methods, 198 selects
        // findVirtual, 97 findStatic, and any other code findSpecial with the owner as caller.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            MethodType methodType;
            String memberName;
            Class memberType;
            if ((kind == 221) || (kind == 117) || (kind == 235) || (kind == 226)) {
                field = KeybindOverlay.resolveField(key);
                Class owner = field.getDeclaringClass();
                memberName = field.getName();
                memberType = field.getType();
                boolean matches = kind == 221;
                if (matches) {
                    handle = lookup.findGetter(owner, memberName, memberType);
                }
                else {
                    matches = kind == 117;
                    if (matches) {
                        handle = lookup.findSetter(owner, memberName, memberType);
                    }
                    else {
                        matches = kind == 235;
                        if (matches) {
                            handle = lookup.findStaticGetter(owner, memberName, memberType);
                        }
                        else {
                            handle = lookup.findStaticSetter(owner, memberName, memberType);
                        }
                    }
                }
            }
            else {
                method = KeybindOverlay.resolveMethod(key);
                Class owner = method.getDeclaringClass();
                memberName = method.getName();
                // The MethodType is rebuilt from the reflected method, so the lookup asks for
                // exactly the signature that resolveMethod matched.
                methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                boolean matches = kind == 198;
                if (matches) {
                    handle = lookup.findVirtual(owner, memberName, methodType);
                }
                else {
                    matches = kind == 97;
                    if (matches) {
                        handle = lookup.findStatic(owner, memberName, methodType);
                    }
                    else {
                        handle = lookup.findSpecial(owner, memberName, methodType, owner);
                    }
                }
            }
            // Adds a long parameter in the last position, so the handle accepts the call's
            // trailing key and ignores it. For an (int, long) String site, the long is added at
            // index 1.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class<?>[] { long.class });
        }
        catch (Exception e) {
            // The message gives the exception class, the member found so far if there is one, and
            // the exception text. The original exception is not attached as a cause.
            throw new RuntimeException(new StringBuilder().append("").append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(e.toString()).toString());
        }
    }

    private static String slotOneLabel(int id, long key) {
        // Cell 0 caches this label's call site. It is built once from the bootstrap handle in cell
        // 1 with the stringSiteType signature, and the first thread to store it wins. A
        // LinkageError during linking is stored too, so it is thrown again on every later call.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(KeybindOverlay.bootstrapHandle(), MethodHandles.lookup(), "", KeybindOverlay.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the types to match exactly: an int and a long in, cast to String
            // out, which is what stringSiteType declares.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String slotThreeLabel(int id, long key) {
        // Same linking as slotOneLabel, using cell 2.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(KeybindOverlay.bootstrapHandle(), MethodHandles.lookup(), "", KeybindOverlay.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String slotTwoLabel(int id, long key) {
        // Same linking as slotOneLabel, using cell 3.
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(KeybindOverlay.bootstrapHandle(), MethodHandles.lookup(), "", KeybindOverlay.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String slotFourLabel(int id, long key) {
        // Same linking as slotOneLabel, using cell 4.
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(KeybindOverlay.bootstrapHandle(), MethodHandles.lookup(), "", KeybindOverlay.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String leftHintText(int id, long key) {
        // The left hint text uses cell 5. Like the other labels, it hands its id and key to the
        // linked target unchanged.
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(KeybindOverlay.bootstrapHandle(), MethodHandles.lookup(), "", KeybindOverlay.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String rightHintText(int id, long key) {
        // The right hint text uses cell 6.
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(KeybindOverlay.bootstrapHandle(), MethodHandles.lookup(), "", KeybindOverlay.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String hintCaption(int id, long key) {
        // The hint caption uses cell 7.
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(KeybindOverlay.bootstrapHandle(), MethodHandles.lookup(), "", KeybindOverlay.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String overlayName(int id, long key) {
        // The overlay name uses cell 8.
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(KeybindOverlay.bootstrapHandle(), MethodHandles.lookup(), "", KeybindOverlay.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String leftKeyLabel(int id, long key) {
        // The left key's text uses cell 9.
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(KeybindOverlay.bootstrapHandle(), MethodHandles.lookup(), "", KeybindOverlay.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String rightKeyLabel(int id, long key) {
        // The right key's text uses cell 10, the last of the label cells. Cell 11 is kept for the
        // resolver handle.
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(KeybindOverlay.bootstrapHandle(), MethodHandles.lookup(), "", KeybindOverlay.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to this class's static method with the bootstrapType signature.
        // Every label site is created through it, so a failure stored here makes all of them fail.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(KeybindOverlay.class, "", KeybindOverlay.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The descriptor holds the owner's key in base 36, a backspace character, the field name,
     * another backspace, and the field type's key in base 36. The result is cached in linkCache,
     * so later calls return it directly.
     */
    private static Field resolveField(long key) {
        int index = KeybindOverlay.decodeIndex(key);
        Object cached = KeybindOverlay.linkCache[index];
        if (cached instanceof String) {
            String descriptor = KeybindOverlay.stringTable[index];
            int separator = descriptor.indexOf('\b');
            Class owner = KeybindOverlay.loadClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf('\b', separator);
            String name = descriptor.substring(separator, nameEnd);
            nameEnd++;
            Class fieldType = KeybindOverlay.loadClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;
            // Each class in the chain is searched first for its own fields, then through its
            // interfaces depth-first, then its superclass. Reaching Object without a match throws.
            // If a class has no superclass, the search goes on from the class loaded for the fixed
            // key.
            while (true) {
                Field field = KeybindOverlay.findDeclaredField(current, name, fieldType);
                if (field != null) {
                    KeybindOverlay.linkCache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited = KeybindOverlay.findField(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            KeybindOverlay.linkCache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = KeybindOverlay.loadClass(231990469570026L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * The descriptor holds the owner and the name, then one base-36 type key per
     * backspace-terminated item, with the return type last. Three keys after the name, A, B and R,
     * give parameters A and B and return type R.
     */
    private static Method resolveMethod(long key) {
        int index = KeybindOverlay.decodeIndex(key);
        Object cached = KeybindOverlay.linkCache[index];
        if (cached instanceof String) {
            String descriptor = KeybindOverlay.stringTable[index];
            int separator = descriptor.indexOf('\b');
            Class owner = KeybindOverlay.loadClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf('\b', separator);
            String name = descriptor.substring(separator, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            // Counts the backspace characters after the one that ends the name. That count is
            // typeCount, and one less is the number of parameters.
            do {
                ++typeCount;
                ++position;
            }
            while ((position = descriptor.indexOf('\b', position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int start = nameEnd + 1;
            // Every key is loaded in order. returnType ends up holding the last key, and all keys
            // before it fill parameterTypes.
            for (int i = 0; i < typeCount; ++i) {
                int end = descriptor.indexOf('\b', start);
                returnType = KeybindOverlay.loadClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            // The first pass looks only at methods declared by the owner and its superclasses, up
            // to Object.
            while (true) {
                Method method = KeybindOverlay.findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    KeybindOverlay.linkCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    KeybindOverlay.loadClass(231990469570026L);
                    break;
                }
            }
            Class searched = owner;
            // The second pass looks, for each class from the owner upward, at its interfaces
            // depth-first. The first match found in either pass is cached and returned.
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = KeybindOverlay.findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            KeybindOverlay.linkCache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = KeybindOverlay.loadClass(231990469570026L);
                }
            }
            // If neither pass finds a match, the full signature that was searched for is thrown as
            // a RuntimeException.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < parameterCount) {
                message.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) cached;
    }

    private static void initTables() {
        // Slots 0, 2, 3 and 4 start as Strings waiting to be decoded. Slot 1 is filled in advance
        // with int.class and its table text, so decodeIndex and loadClass return it without any
        // work.
        Object[] cache = KeybindOverlay.linkCache;
        cache[0] = "";
        cache[1] = int.class;
        KeybindOverlay.stringTable[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the table entry addressed by a packed key and caches the decoded text.
    private static int decodeIndex(long key) {
        // The top 18 bits of the key select the slot, which must be one of the five table entries.
        // If the text is already decoded, or the slot already holds a resolved object, nothing is
        // recomputed.
        int index = (int) (key >>> 46);
        if (KeybindOverlay.stringTable[index] != null) {
            return index;
        }
        Object cached = KeybindOverlay.linkCache[index];
        if (!(cached instanceof String)) {
            return index;
        }
        int offset = 0;
        // Bits 42 to 47 give a selector from 0 to 63, and the switch turns it into an offset. Only
        // selector 63 reaches the default case.
        switch ((int) (key >>> 42 & 0x3FL)) {
            case 0: {
                offset = 52;
                break;
            }
            case 1: {
                offset = 43;
                break;
            }
            case 2: {
                offset = 27;
                break;
            }
            case 3: {
                offset = 25;
                break;
            }
            case 4: {
                offset = 34;
                break;
            }
            case 5: {
                offset = 13;
                break;
            }
            case 6: {
                offset = 39;
                break;
            }
            case 7: {
                offset = 60;
                break;
            }
            case 8: {
                offset = 54;
                break;
            }
            case 9: {
                offset = 32;
                break;
            }
            case 10: {
                offset = 7;
                break;
            }
            case 11: {
                offset = 62;
                break;
            }
            case 12: {
                offset = 44;
                break;
            }
            case 13: {
                offset = 48;
                break;
            }
            case 14: {
                offset = 30;
                break;
            }
            case 15: {
                offset = 23;
                break;
            }
            case 16: {
                offset = 11;
                break;
            }
            case 17: {
                offset = 1;
                break;
            }
            case 18: {
                offset = 28;
                break;
            }
            case 19: {
                offset = 42;
                break;
            }
            case 20: {
                offset = 51;
                break;
            }
            case 21: {
                offset = 61;
                break;
            }
            case 22: {
                offset = 14;
                break;
            }
            case 23: {
                offset = 29;
                break;
            }
            case 24: {
                offset = 57;
                break;
            }
            case 25: {
                offset = 33;
                break;
            }
            case 26: {
                offset = 26;
                break;
            }
            case 27: {
                offset = 21;
                break;
            }
            case 28: {
                offset = 47;
                break;
            }
            case 29: {
                offset = 56;
                break;
            }
            case 30: {
                offset = 0;
                break;
            }
            case 31: {
                offset = 17;
                break;
            }
            case 32: {
                offset = 63;
                break;
            }
            case 33: {
                offset = 40;
                break;
            }
            case 34: {
                offset = 35;
                break;
            }
            case 35: {
                offset = 19;
                break;
            }
            case 36: {
                offset = 49;
                break;
            }
            case 37: {
                offset = 58;
                break;
            }
            case 38: {
                offset = 3;
                break;
            }
            case 39: {
                offset = 5;
                break;
            }
            case 40: {
                offset = 36;
                break;
            }
            case 41: {
                offset = 10;
                break;
            }
            case 42: {
                offset = 20;
                break;
            }
            case 43: {
                offset = 6;
                break;
            }
            case 44: {
                offset = 12;
                break;
            }
            case 45: {
                offset = 45;
                break;
            }
            case 46: {
                offset = 8;
                break;
            }
            case 47: {
                offset = 15;
                break;
            }
            case 48: {
                offset = 4;
                break;
            }
            case 49: {
                offset = 53;
                break;
            }
            case 50: {
                offset = 9;
                break;
            }
            case 51: {
                offset = 31;
                break;
            }
            case 52: {
                offset = 59;
                break;
            }
            case 53: {
                offset = 37;
                break;
            }
            case 54: {
                offset = 38;
                break;
            }
            case 55: {
                offset = 24;
                break;
            }
            case 56: {
                offset = 46;
                break;
            }
            case 57: {
                offset = 18;
                break;
            }
            case 58: {
                offset = 2;
                break;
            }
            case 59: {
                offset = 16;
                break;
            }
            case 60: {
                offset = 55;
                break;
            }
            case 61: {
                offset = 22;
                break;
            }
            case 62: {
                offset = 50;
                break;
            }
            default: {
                offset = 41;
            }
        }
        int[] mask = new int[6];
        for (int i = 0; i < (mask.length); ++i) {
            // The low 42 bits hold six 7-bit groups, taken from the highest group down. Each group
            // minus the offset, wrapped into 0 to 127, gives one mask value. A group of 5 with an
            // offset of 13 gives 5 - 13 + 128 = 120.
            int bits = (int) (key >>> 7 * (5 - i) & 0x7FL);
            int value = bits - offset;
            if (value < 0) {
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String) cached).toCharArray();
        // The mask is applied to the characters by XOR, repeating every six characters. At the
        // first zero mask value the loop stops, and the remaining characters are left as they are.
        for (int i = 0; i < (chars.length); ++i) {
            int value = mask[(i % mask.length)];
            if (value == 0) break;
            chars[i] ^= value;
        }
        KeybindOverlay.stringTable[index] = new String(chars);
        return index;
    }

    /**
     * A match needs the same name, the identical return Class, the same number of parameters and
     * identical parameter Classes. Subtypes and covariant returns do not match.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < (methods.length); ++i) {
            Method method = methods[i];
            if (method.getName().equals(name) && (method.getReturnType() == returnType)) {
                Class[] parameters = method.getParameterTypes();
                if (parameters.length == parameterCount) {
                    int matched = 0;
                    // Stops at the first differing parameter. matched reaches parameterCount only
                    // if every parameter is identical, which is also true at once for no
                    // parameters.
                    while (matched < parameterCount && parameters[matched] == parameterTypes[matched]) {
                        ++matched;
                    }
                    if (matched >= parameterCount) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks only the fields this class declares itself, with the same name and the identical type
     * Class. The first one found is returned.
     */
    private static Field findDeclaredField(Class owner, String name, Class fieldType) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < (fields.length); ++i) {
            Field field = fields[i];
            if (field.getName().equals(name) && (field.getType() == fieldType)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches the class and then its superinterfaces recursively, depth-first, with the first hit
     * winning. Superclasses are not visited here.
     */
    private static Field findField(Class owner, String name, Class fieldType) {
        Field field = KeybindOverlay.findDeclaredField(owner, name, fieldType);
        if (field != null) return field;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < (interfaces.length); ++i) {
                Field inherited = KeybindOverlay.findField(interfaces[i], name, fieldType);
                if (inherited != null) return inherited;
            }
        }
        return null;
    }

    /**
     * Loads a class by its decoded name with Class.forName and caches it in the slot. Any failure
     * is rethrown as a RuntimeException that carries only the original text.
     */
    private static Class loadClass(long key) {
        int index = KeybindOverlay.decodeIndex(key);
        Object cached = KeybindOverlay.linkCache[index];
        Class type;
        try {
            if (cached instanceof String) {
                type = Class.forName(KeybindOverlay.stringTable[index]);
                KeybindOverlay.linkCache[index] = type;
                return type;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        type = (Class) cached;
        return type;
    }

    /**
     * The method version of findField: it checks the class's own methods and then its
     * superinterfaces recursively, returning the first match.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = KeybindOverlay.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) return method;
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < (interfaces.length); ++i) {
                Method inherited = KeybindOverlay.findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) return inherited;
            }
        }
        return null;
    }

    /**
     * A write-once holder for a linked value or the LinkageError that linking raised, kept in one
     * of twelve shared atomic cells.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first value stored in a cell. If two threads race, both get back
         * the winner, never their own copy if they lost.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, so a failed link fails the same way each time
         * instead of being tried again.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap method with lookup, name and type. It checks that the result is a
         * CallSite whose target has exactly the requested type, arguments[2]. Errors are passed on
         * as they are, and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap method with at least two parameters, the first being a Lookup. Its
         * result is passed through identity for the class in arguments[2], which casts it to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the exception becomes the
            // matching error type, with IncompatibleClassChangeError as the default, and the
            // original cause, or the exception itself, is attached.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static {
            // Cells 0 and 2 to 10 hold the label call sites, cell 1 the bootstrap handle, and cell
            // 11 the resolver handle.
            cells = new AtomicReferenceArray<>(12);
        }
    }
}
