/*
 * Shows a status line and an action button for the game's current selection, and also holds a
 * static layer that resolves strings, classes, fields and methods at run time through reflection
 * and method handles. init reads the selection from Client.game, enables the panel only when one
 * exists, and picks button text, widths and status text by comparing the selection's current entry
 * with Client.game.y().i(). update keeps an attached session element and its chart sidebar aligned
 * to the root each call, tick draws the background and icons, and leaveAction runs the leave flow
 * behind a busy flag. On the static side a packed long key goes through decodeIndex, which
 * decrypts one table slot, then decodeClass, decodeField or decodeMethod turn the text into a
 * reflective member and cache it in linkCache. bootstrap and resolveHandle turn such a member into
 * a method handle, and Linkage caches each handle, call site or link error in a fixed atomic slot.
 */
package app.linkage;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

/**
 * session and chart are set from outside only through setSession and setChart, and init clears
 * both together when the selection disappears.
 */
public class ChartPanel extends Widget5 {

    /**
     * When non-null, update repositions this element under the root on each call, and init passes
     * it to ModuleOverlay.addElement before dropping it once the selection is gone.
     */
    private LinkedElement session;

    /**
     * update dereferences this whenever session is non-null, so anyone calling setSession with a
     * non-null element must also call setChart first, or update throws NullPointerException.
     */
    private MainPanel4 chart;

    /**
     * Container for the single button, with its own drawing turned off in the constructor.
     */
    private final Panel toolbar = new Panel(23, 14);

    /**
     * Receives statusText and its offsets in init, and its vertical position in every update call.
     */
    private TextLabel8 statusLabel;

    /**
     * The only child of toolbar; its click callback is an OwnerCallback built around this panel.
     */
    private final StyledLabel button;

    /**
     * Re-read on every init; while null the panel is disabled, tick draws nothing and leaveAction
     * returns early.
     */
    private EntryRegistry selection;

    /**
     * Set in init from one of two branches and then passed to statusLabel.c.
     */
    private String statusText;

    private final FixedBox header = new FixedBox(18, 16);

    /**
     * Gradient from fully transparent grey (alpha 0) to grey at alpha 20 with factor 0.15; init
     * replaces its end color with t() each time.
     */
    private final ColorGradient highlight;

    /**
     * Re-entry guard for leaveAction: set before any work starts and cleared only by the
     * completion or cancel callbacks, so a second click while a request or dialog is pending does
     * nothing.
     */
    private boolean busy = false;

    /**
     * Builds all children up front; texts for the button, the status label and the panel label
     * come from separate lookupString slots.
     */
    public ChartPanel() {
        super(100, 16);
        button = new StyledLabel(lookupString3(5537, 350610164599865L), 0.6, Style.w, Style.f, 18, 8);
        highlight = new ColorGradient(0.15, new Color(150, 150, 150, 0), new Color(150, 150, 150, 20));

        // Own drawing and the toolbar's drawing are disabled; visible output comes from tick and
        // the children.
        setDrawEnabled(false);
        toolbar.setDrawEnabled(false);
        toolbar.ag().d(true);

        statusLabel = new TextLabel8("", lookupString4(5538, 350610164599865L), 48, 0.8, Style.y, true);

        // Registers a callback object that keeps a reference to this panel on the button.
        button.c(new OwnerCallback(this));

        // A ClickHandler7 wrapping this panel is handed to dispatchEvent before the label and
        // children are set up.
        dispatchEvent(new ClickHandler7(this));

        setLabel(lookupString5(5539, 350610164599865L));

        button.j(false);
        button.d(Color.WHITE);

        // The button must be in the toolbar before the toolbar is added, so the panel's child
        // order is header, then statusLabel, then toolbar.
        toolbar.addChildren(button);
        addChildren(header, statusLabel, toolbar);
    }

    /**
     * Re-evaluates the selection and rebuilds button and status text; when Client.game.y() is null
     * it returns at once and leaves all earlier state, including session, untouched.
     */
    @Override
    public void init() {
        if (Client.game.y() == null) return;
        highlight.setEndColor(t());
        // The selection is fetched fresh on each call rather than cached across calls, so a change
        // in the game shows up on the next init.
        this.selection = Client.game.y().c().f();

        setEnabled(selection != null);

        // Without a selection an open session is released through ModuleOverlay.addElement and
        // both references are nulled, which stops update from touching them.
        if (selection == null) {
            if (this.session != null) {
                ModuleOverlay.addElement(this.session);
                this.session = null;
                this.chart = null;
            }
            return;
        }

        // Two layouts: when the current entry equals Client.game.y().i() the button gets one text
        // and the value 23 for both f and the int overload of b, plus a fixed status string;
        // otherwise it gets another text, the value 18 and a status built from the current entry's
        // n() plus a suffix.
        if (selection.getCurrent().equals(Client.game.y().i())) {
            button.b(lookupString6(5545, 350610164599865L));
            button.f(23);
            button.b(23);
            this.statusText = lookupString7(5546, 350610164599865L);
        } else {
            button.b(lookupString8(5547, 350610164599865L));
            button.f(18);
            button.b(18);
            this.statusText = selection.getCurrent().n() + lookupString9(5548, 350610164599865L);
        }

        // Both values derive from panel height minus 18 minus the button's c() minus a margin;
        // with getHeight() 100 and button.c() 10, f receives 68 and i receives 66.
        statusLabel.f(getHeight() - 18 - button.c() - 4);
        statusLabel.i(getHeight() - 18 - button.c() - 6);
        statusLabel.c(this.statusText);
    }

    /**
     * Draws nothing, not even the children, while selection is null, because the early return also
     * skips super.tick().
     */
    @Override
    public void tick() {
        if (this.selection == null) return;

        // Two rectangles over the same area: a brightened base color first, then the highlight
        // gradient's current value on top, so the order decides which one shows through.
        GlShapes.drawRect(getPosX(), getPosY(), getHeight(), getWidth() - 2, Style.x.brighter());
        GlShapes.drawRect(getPosX(), getPosY(), getHeight(), getWidth() - 2, highlight.getValue());
        // Small icon inset 6 right and 4 down from the panel origin, drawn at 7 by 6.3.
        TextureDraw.drawTextureSized(Style.p, (float) (getPosX() + 6), (float) (getPosY() + 4), lookupString10(5540, 350610164599865L), 7F, 6.3F, false);
        // Larger 14.5 square icon whose x is getHeight() minus 22 from the origin, the same
        // quantity given as third argument to drawRect, and raised half a unit.
        TextureDraw.drawTextureSized(Style.p, (float) (getPosX() + getHeight() - 22), (float) (getPosY()) - 0.5F, lookupString11(5541, 350610164599865L), 14.5F, 14.5f, false);
        // Children tick after the background and icons, so they paint over them.
        super.tick();
    }

    /**
     * Only touches session and chart while a session exists; statusLabel is repositioned on every
     * call.
     */
    @Override
    public void update() {
        if (this.session != null) {
            Actor2 ro = findRoot();
            session.c(getPosX());
            // The session is placed at this panel's x and at the root's y offset by the root's
            // aa().j().
            session.d(ro.getPosY() + ro.aa().j());
            // Width left for the sidebar is root width minus aa().j() minus a 45 margin; a root
            // width of 400 with j() 20 gives 335.
            double X = ro.getWidth() - ro.aa().j() - 45;
            chart.getSidebar().m().h(X);
            chart.getSidebar().m().l(X);
            // The sidebar's ac() runs before the session's ac(), after the new value is set
            // through h and l.
            chart.getSidebar().m().ac();
            session.ac();
        }
        statusLabel.d(getPosY() + 5);
    }

    /**
     * Starts the leave flow; the busy flag makes repeated triggers no-ops until a callback clears
     * it.
     */
    private void leaveAction() {
        if (busy) return;
        busy = true;
        if (this.selection == null) return;
        // Only the current owner is asked for confirmation; everyone else leaves directly.
        if (!this.selection.getCurrent().equals(Client.game.y().i())) {
            // The response handler ignores its argument; busy is cleared only in the second
            // callback.
            NetworkClient.getInstance().getDispatcher().c(response -> {
            }, () -> busy = false);
        } else {
            // Builds a confirmation panel from three looked-up strings and wraps it in a
            // LinkedElement rooted at findRoot() with ShadowRenderer.
            MeterPanel meter = new MeterPanel(lookupString0(5542, 350610164599865L), lookupString1(5543, 350610164599865L), lookupString2(5544, 350610164599865L));
            LinkedElement element = ModuleOverlay.createElement(findRoot(), meter, ShadowRenderer.class);

            // Confirming hands the element to ModuleOverlay.addElement and then sends the request
            // through the dispatcher's b; busy stays set until that request's completion callback
            // runs.
            meter.getValueText().c(() -> {
                ModuleOverlay.addElement(element);
                NetworkClient.getInstance().getDispatcher().b(response -> {
                }, () -> busy = false);
            });

            // The other choice also hands the element to ModuleOverlay.addElement but clears busy
            // at once without any network call.
            meter.getGauge().c(() -> {
                ModuleOverlay.addElement(element);
                busy = false;
            });

            // Called only after both callbacks are attached, so neither path can start before its
            // handler exists.
            element.a(findRoot(), element);
        }
    }

    /**
     * Null before setChart is called and again after init finds no selection.
     */
    @Nullable
    public MainPanel4 getChart() {
        return this.chart;
    }

    /**
     * Scans only fields declared directly on clazz, matching the name with equals and the type by
     * identity, so a subtype or boxed type does not match; null when none fits.
     */
    private static Field findDeclaredField(Class<?> clazz, String fieldName, Class<?> fieldType) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType)
                return field;
        }
        return null;
    }

    /**
     * Tries clazz itself, then each superinterface recursively, depth first in declaration order;
     * superclasses are not visited here, which decodeField does itself.
     */
    private static Field findField(Class<?> clazz, String fieldName, Class<?> fieldType) {
        Field field = null;
        if ((field = findDeclaredField(clazz, fieldName, fieldType)) != null)
            return field;
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                if ((field = findField(interfaces[i], fieldName, fieldType)) != null)
                    return field;
            }
        }
        return null;
    }

    /**
     * Resolves the field for a packed key, caching the result in the key's linkCache slot so
     * parsing and the search happen once per slot.
     */
    private static Field decodeField(long insnData) {
        Field result = null;
        String[] values = decodedStrings;
        Object[] procedures = linkCache;
        int index = decodeIndex(insnData);
        Object procedure = procedures[index];
        // A String still in the slot means unresolved; the decrypted text has three parts split by
        // a backspace character: owner class key in base 36, field name, field type key in base
        // 36.
        if (procedure instanceof String) {
            String string = values[index];
            int p1 = string.indexOf('\b');
            // Character.MAX_RADIX is 36, so a part "a" parses to 10 and "10" to 36 before being
            // used as a class key.
            Class<?> ownerClass = decodeClass(Long.parseLong(string.substring(0, p1), Character.MAX_RADIX));
            int p2 = string.indexOf('\b', ++p1);
            String fieldName = string.substring(p1, p2);
            Class<?> fieldType = decodeClass(Long.parseLong(string.substring(++p2), Character.MAX_RADIX));
            Class<?> clazz = ownerClass;
            // Walks from the owner upward: declared fields first, then that class's interfaces,
            // then the superclass, stopping after java.lang.Object.
            while (true) {
                if ((result = findDeclaredField(clazz, fieldName, fieldType)) != null) {
                    procedures[index] = result;
                    return result;
                }
                Class<?>[] ifaces = clazz.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        if ((result = findField(ifaces[i], fieldName, fieldType)) != null) {
                            procedures[index] = result;
                            return result;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object"))
                    break;
                clazz = clazz.getSuperclass();
                // When getSuperclass gives null, as for an interface owner, the walk continues
                // from the class resolved by a fixed key instead of ending.
                if (clazz == null)
                    clazz = decodeClass(231378334266059L);
            }
            // Reached only after java.lang.Object is checked without a match; the message names
            // owner, type and field name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new java.lang.RuntimeException(sb.toString());
        }
        // Slot already resolved by an earlier call.
        result = (Field) procedure;
        return result;
    }

    /**
     * Match needs the same name, identical return type, the given arity and identical parameter
     * types in order; the inner loop stops at the first mismatch.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> returnType, int arity, Class<?>[] parameterTypes) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] params = method.getParameterTypes();
                if (params.length == arity) {
                    boolean match = true;
                    for (int i = 0; i < arity && match; i++)
                        match = params[i] == parameterTypes[i];
                    if (match) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same order as findField: declared methods of clazz, then superinterfaces recursively, no
     * superclasses.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?> returnClass, int arity, Class<?>[] params) {
        Method method = null;
        if ((method = findDeclaredMethod(clazz, name, returnClass, arity, params)) != null)
            return method;
        Class<?>[] ifaces = clazz.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                if ((method = findMethod(ifaces[i], name, returnClass, arity, params)) != null)
                    return method;
            }
        }
        return null;
    }

    /**
     * Resolves a method for a packed key; the decrypted text is owner key, name, then one or more
     * type keys, each type key followed by a backspace, and the last type key is the return type.
     */
    private static Method decodeMethod(long insnData) {
        Method result = null;
        String[] values = decodedStrings;
        Object[] procedures = linkCache;
        int index = decodeIndex(insnData);
        Object procedure = procedures[index];
        if (procedure instanceof String) {
            String string = values[index];
            int p1 = string.indexOf('\b');
            Class<?> ownerClass = decodeClass(Long.parseLong(string.substring(0, p1), Character.MAX_RADIX));
            int p2 = string.indexOf('\b', ++p1);
            String methodName = string.substring(p1, p2);
            int count = -1;
            int cursor = p2;
            // Counts separators after the name: for owner, name, A, B, R each ended by a
            // separator, count goes 0, 1, 2, 3 and stops, giving count 3 and arity 2.
            do {
                count++;
                cursor++;
            } while ((cursor = string.indexOf('\b', cursor)) > -1);
            int arity = count - 1;
            Class<?>[] parameterTypes = new Class<?>[arity];
            Class<?> returnType = null;
            p1 = p2 + 1;
            // Parses every type key in order; the first arity go into parameterTypes and the last
            // one remains in returnType, so with A, B, R the parameters are A and B and R is
            // returned.
            for (int i = 0; i < count; i++) {
                // Each type key must be followed by a separator; a missing trailing one makes
                // indexOf give -1 and substring throw.
                p2 = string.indexOf('\b', p1);
                returnType = decodeClass(Long.parseLong(string.substring(p1, p2), Character.MAX_RADIX));
                if (i < arity)
                    parameterTypes[i] = returnType;
                p1 = p2 + 1;
            }
            // First pass checks only declared methods along the superclass chain, so a class
            // method wins over any interface method with the same shape.
            Class<?> clazz = ownerClass;
            while (true) {
                if ((result = findDeclaredMethod(clazz, methodName, returnType, arity, parameterTypes)) != null) {
                    procedures[index] = result;
                    return result;
                }
                if (clazz.getName().equals("java.lang.Object"))
                    break;
                clazz = clazz.getSuperclass();
                // An owner with no superclass ends the first pass; the class for the fixed key is
                // still resolved but its result is not kept.
                if (clazz == null) {
                    decodeClass(231378334266059L);
                    break;
                }
            }
            // Second pass restarts at the owner and searches the interfaces of each class in the
            // chain.
            clazz = ownerClass;
            while (true) {
                Class<?>[] ifaces = clazz.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        if ((result = findMethod(ifaces[i], methodName, returnType, arity, parameterTypes)) != null) {
                            procedures[index] = result;
                            return result;
                        }
                    }
                }
                if (clazz.getName().equals("java.lang.Object"))
                    break;
                clazz = clazz.getSuperclass();
                if (clazz == null)
                    clazz = decodeClass(231378334266059L);
            }
            // The message lists owner, return type, name and parameter types joined by commas.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i = 0; i < arity; i++) {
                sb.append(parameterTypes[i].getName());
                if (i + 1 < arity)
                    sb.append(", ");
            }
            sb.append(')');
            throw new java.lang.RuntimeException(sb.toString());
        }
        result = (Method) procedure;
        return result;
    }

    /**
     * Resolves a class key; a String slot is decrypted by decodeIndex, loaded with Class.forName
     * and replaced by the Class, so later calls return the cached Class.
     */
    private static Class decodeClass(long insnData) {
        Class clazz = null;
        int index = decodeIndex(insnData);
        Object procedure = linkCache[index];

        try {
            if (procedure instanceof String) {
                clazz = Class.forName(decodedStrings[index]);
                linkCache[index] = clazz;
                return clazz;
            }
        } catch (Exception ex) {
            throw new java.lang.RuntimeException(ex.toString());
        }

        clazz = (Class) procedure;
        return clazz;
    }

    /**
     * Seeds the tables before any lookup: a String in linkCache marks a slot as unresolved, while
     * slot 1 starts as int.class and so resolves to that class without going through
     * Class.forName.
     */
    private static void initTable() {
        linkCache[0] = "";
        linkCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        linkCache[2] = "";
        linkCache[3] = "";
        linkCache[4] = "";
    }

    /**
     * Exposed through setKeyData and getKeyData; the lookup code shown does not read it.
     */
    private static int[] keyData;
    /**
     * Decrypted text for each slot, filled at most once by decodeIndex; a non-null entry makes
     * decodeIndex return early.
     */
    private static final String[] decodedStrings = new String[0x5];
    /**
     * Per slot, either the still-encrypted String or the resolved Class, Field or Method; each
     * slot goes from String to resolved value once and stays there.
     */
    private static final Object[] linkCache = new Object[0x5];

    static {
        // initTable has to run first, or every linkCache slot would be null and no lookup would
        // find a String to decode.
        initTable();
        if (getKeyData() != null) {
            setKeyData(new int[0x5]);
        }
    }

    public static void setKeyData(int[] keyData) {
        ChartPanel.keyData = keyData;
    }

    public static int[] getKeyData() {
        return keyData;
    }

    // Decrypts the table entry selected by the packed key on first access and returns its index.
    static private int decodeIndex(long insnData) {
        // The slot index is the top 18 bits of the key and must be below 5, the table size, or the
        // array access throws.
        int index = (int) (insnData >>> 46);
        if (decodedStrings[index] != null)
            return index;
        Object procedure = linkCache[index];
        // A slot already holding a resolved object has no text to decrypt.
        if (!(procedure instanceof String))
            return index;
        // Six bits of the key choose the per-key offset from the table below; any value the switch
        // does not list uses the default.
        int code = (int) ((insnData >>> 42) & 0x3F);
        int seed = 0;
        switch (code) {
            case 0:
                seed = 30;
                break;
            case 1:
                seed = 50;
                break;
            case 2:
                seed = 17;
                break;
            case 3:
                seed = 21;
                break;
            case 4:
                seed = 14;
                break;
            case 5:
                seed = 60;
                break;
            case 6:
                seed = 24;
                break;
            case 7:
                seed = 40;
                break;
            case 8:
                seed = 51;
                break;
            case 9:
                seed = 11;
                break;
            case 10:
                seed = 33;
                break;
            case 11:
                seed = 56;
                break;
            case 12:
                seed = 35;
                break;
            case 13:
                seed = 0;
                break;
            case 14:
                seed = 20;
                break;
            case 15:
                seed = 27;
                break;
            case 16:
                seed = 54;
                break;
            case 17:
                seed = 55;
                break;
            case 18:
                seed = 23;
                break;
            case 19:
                seed = 38;
                break;
            case 20:
                seed = 53;
                break;
            case 21:
                seed = 2;
                break;
            case 22:
                seed = 58;
                break;
            case 23:
                seed = 42;
                break;
            case 24:
                seed = 19;
                break;
            case 25:
                seed = 39;
                break;
            case 26:
                seed = 8;
                break;
            case 27:
                seed = 1;
                break;
            case 28:
                seed = 3;
                break;
            case 29:
                seed = 45;
                break;
            case 30:
                seed = 9;
                break;
            case 31:
                seed = 62;
                break;
            case 32:
                seed = 32;
                break;
            case 33:
                seed = 47;
                break;
            case 34:
                seed = 10;
                break;
            case 35:
                seed = 12;
                break;
            case 36:
                seed = 63;
                break;
            case 37:
                seed = 34;
                break;
            case 38:
                seed = 26;
                break;
            case 39:
                seed = 13;
                break;
            case 40:
                seed = 37;
                break;
            case 41:
                seed = 44;
                break;
            case 42:
                seed = 18;
                break;
            case 43:
                seed = 28;
                break;
            case 44:
                seed = 52;
                break;
            case 45:
                seed = 61;
                break;
            case 46:
                seed = 49;
                break;
            case 47:
                seed = 36;
                break;
            case 48:
                seed = 46;
                break;
            case 49:
                seed = 15;
                break;
            case 50:
                seed = 41;
                break;
            case 51:
                seed = 22;
                break;
            case 52:
                seed = 25;
                break;
            case 53:
                seed = 59;
                break;
            case 54:
                seed = 57;
                break;
            case 55:
                seed = 5;
                break;
            case 56:
                seed = 48;
                break;
            case 57:
                seed = 7;
                break;
            case 58:
                seed = 29;
                break;
            case 59:
                seed = 43;
                break;
            case 60:
                seed = 31;
                break;
            case 61:
                seed = 6;
                break;
            case 62:
                seed = 4;
                break;
            default:
                seed = 16;
        }
        int offset = seed;
        int[] keyData = new int[6];

        // Builds six key values from the low 42 bits, 7 bits each, most significant group first;
        // each is reduced by the offset and wrapped into 0..127, so a group of 10 with offset 30
        // becomes 108.
        for (int i = 0; i < keyData.length; i++) {
            int shift = 7 * (keyData.length - i - 1);
            int k = (int) ((insnData >>> shift) & 0x7F);
            k -= offset;
            if (k < 0)
                k += 0x80;
            keyData[i] = k;
        }

        String string = (String) procedure;
        char[] chars = string.toCharArray();

        // XORs characters with the six key values in turn; the first zero key value ends the loop
        // and leaves every later character unchanged, so keys 5 then 0 change only the first
        // character.
        for (int i = 0; i < chars.length; i++) {
            int k = keyData[i % keyData.length];
            if (k == 0) {
                break;
            }
            chars[i] ^= k;
        }

        String value = new String(chars);
        // Storing the result makes every later call for this slot return at the early check.
        decodedStrings[index] = value;
        return index;
    }

    /**
     * Makes a MutableCallSite whose first target collects all call arguments into an Object[] and
     * passes them, with lookup, site, name and type bound in front, to the handle from
     * invokeHandle; explicitCastArguments then adapts that to the site's exact signature.
     */
    static private java.lang.invoke.CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType signature) {
        java.lang.invoke.MutableCallSite ms = new java.lang.invoke.MutableCallSite(signature);
        try {
            java.lang.invoke.MethodHandle invoker = invokeHandle().asCollector(java.lang.Object[].class, signature.parameterCount());
            invoker = java.lang.invoke.MethodHandles.insertArguments(invoker, 0, lookup, ms, name, signature);
            java.lang.invoke.MethodHandle target = java.lang.invoke.MethodHandles.explicitCastArguments(invoker, signature);
            ms.setTarget(target);
        } catch (Exception ex) {
            // Any failure while building the target is wrapped with the call site name and
            // signature in the message.
            throw new java.lang.RuntimeException("" + " : " + name + " : " + signature.toString(), ex);
        }
        return ms;
    }

    /**
     * Runs on the first call through a site: the last argument must be a Long key, the site is
     * retargeted to the resolved member so later calls skip this method, and the current call is
     * then completed through the same handle.
     */
    static private Object bootstrapInvoke(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite ms, String name, java.lang.invoke.MethodType signature, Object[] args) {
        try {
            java.lang.invoke.MethodHandle mh = resolveHandle(lookup, ms, name, signature, (Long) args[args.length - 1]);
            ms.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(mh, signature));
            // The resolved handle still takes the trailing key, which it ignores, so the full args
            // array spreads onto it.
            return mh.asSpreader(java.lang.Object[].class, args.length).invoke(args);
        } catch (java.lang.Throwable t) {
            // Any Throwable, checked ones included, leaves unchanged through rethrow.
            throw rethrow(t);
        }
    }

    // The first character of the call site name selects the kind of member handle to build.
    static private java.lang.invoke.MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite ms, String name, java.lang.invoke.MethodType signature, long insnData) {
        java.lang.invoke.MethodHandle mh = null;
        char invokeType = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            if (invokeType == 'S' || invokeType == '\u00c9' || invokeType == '\u00f5' || invokeType == 'D') {
                field = decodeField(insnData);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (invokeType == 'S') {
                    mh = lookup.findGetter(owner, fieldName, fieldType);
                } else if (invokeType == '\u00c9') {
                    mh = lookup.findSetter(owner, fieldName, fieldType);
                } else if (invokeType == '\u00f5') {
                    mh = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    mh = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
                // The trailing long key is dropped so the handle's shape matches the call site
                // signature, which ends with that key.
                return java.lang.invoke.MethodHandles.dropArguments(mh, signature.parameterCount() - 1, long.class);
            }
            method = decodeMethod(insnData);
            Class owner = method.getDeclaringClass();
            String methodName = method.getName();
            java.lang.invoke.MethodType type = java.lang.invoke.MethodType.methodType(method.getReturnType(), method.getParameterTypes());

            // Method forms: 'C' builds a virtual handle, 'a' a static one, and every other first
            // character a special handle with the owner as caller class.
            if (invokeType == 'C') {
                mh = lookup.findVirtual(owner, methodName, type);
            } else if (invokeType == 'a') {
                mh = lookup.findStatic(owner, methodName, type);
            } else {
                mh = lookup.findSpecial(owner, methodName, type, owner);
            }
            return java.lang.invoke.MethodHandles.dropArguments(mh, signature.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new java.lang.RuntimeException(sb.toString());
        }
    }

    /**
     * Looks up, once, a static method of this class whose type comes from invokeType and caches
     * the handle or the error in Linkage slot 0; a cached error is thrown again on every call.
     */
    static private java.lang.invoke.MethodHandle invokeHandle() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodHandle mh = lookup.findStatic(ChartPanel.class, "", invokeType());
                linkage = Linkage.store(0, mh, null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.store(0, null, Linkage.toLinkageError(ex));
            } catch (LinkageError ex) {
                linkage = Linkage.store(0, null, ex);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Shape (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same
     * parameter list as bootstrapInvoke.
     */
    static private java.lang.invoke.MethodType invokeType() {
        Class<?>[] params = new Class<?>[]{
                java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.invoke.MutableCallSite.class,
                String.class,
                java.lang.invoke.MethodType.class,
                Object[].class
        };
        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    /**
     * Same caching pattern as invokeHandle but in Linkage slot 2, for the bootstrap that creates
     * the string call sites.
     */
    static private java.lang.invoke.MethodHandle stringBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodHandle mh = lookup.findStatic(ChartPanel.class, "", callSiteType());
                linkage = Linkage.store(2, mh, null);
            } catch (ReflectiveOperationException ex) {
                linkage = Linkage.store(2, null, Linkage.toLinkageError(ex));
            } catch (LinkageError ex) {
                linkage = Linkage.store(2, null, ex);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * Shape (Lookup, String, MethodType) returning CallSite, the same parameter list as bootstrap.
     */
    static private java.lang.invoke.MethodType callSiteType() {
        Class<?>[] params = new Class<?>[]{
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
    }

    /**
     * Shape (int, long) returning String; invokeExact in the lookupString methods needs the call
     * site target to have exactly this type.
     */
    static private java.lang.invoke.MethodType stringSiteType() {
        Class<?>[] params = new Class<?>[]{
                int.class,
                long.class
        };
        return java.lang.invoke.MethodType.methodType(String.class, params);
    }

    /**
     * Links a call site once in Linkage slot 1 by calling the string bootstrap with a lookup, a
     * name and the (int, long) String type, then calls its current target with id and seed; a link
     * error is cached and thrown on every later call.
     */
    static private String lookupString0(int id, long seed) {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle boot = stringBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) Linkage.linkCallSite(boot, lookup, "", stringSiteType());
                linkage = Linkage.store(1, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.store(1, null, ex);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(id, seed);
        } catch (java.lang.Throwable th) {
            // Throwables from the target, checked ones included, leave unchanged through
            // passUnchecked.
            throw Linkage.passUnchecked(th);
        }
    }

    /**
     * Same pattern as lookupString0, in Linkage slot 3; gives the second confirmation text.
     */
    static private String lookupString1(int id, long seed) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle boot = stringBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) Linkage.linkCallSite(boot, lookup, "", stringSiteType());
                linkage = Linkage.store(3, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.store(3, null, ex);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(id, seed);
        } catch (java.lang.Throwable th) {
            throw Linkage.passUnchecked(th);
        }
    }

    /**
     * Same pattern in Linkage slot 4; gives the third confirmation text.
     */
    static private String lookupString2(int id, long seed) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle boot = stringBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) Linkage.linkCallSite(boot, lookup, "", stringSiteType());
                linkage = Linkage.store(4, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.store(4, null, ex);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(id, seed);
        } catch (java.lang.Throwable th) {
            throw Linkage.passUnchecked(th);
        }
    }

    /**
     * Same pattern in Linkage slot 5; gives the button's initial text in the constructor.
     */
    static private String lookupString3(int id, long seed) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle boot = stringBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) Linkage.linkCallSite(boot, lookup, "", stringSiteType());
                linkage = Linkage.store(5, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.store(5, null, ex);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(id, seed);
        } catch (java.lang.Throwable th) {
            throw Linkage.passUnchecked(th);
        }
    }

    /**
     * Same pattern in Linkage slot 6; gives the status label's second constructor argument.
     */
    static private String lookupString4(int id, long seed) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle boot = stringBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) Linkage.linkCallSite(boot, lookup, "", stringSiteType());
                linkage = Linkage.store(6, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.store(6, null, ex);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(id, seed);
        } catch (java.lang.Throwable th) {
            throw Linkage.passUnchecked(th);
        }
    }

    /**
     * Same pattern in Linkage slot 7; gives the panel label set in the constructor.
     */
    static private String lookupString5(int id, long seed) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle boot = stringBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) Linkage.linkCallSite(boot, lookup, "", stringSiteType());
                linkage = Linkage.store(7, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.store(7, null, ex);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(id, seed);
        } catch (java.lang.Throwable th) {
            throw Linkage.passUnchecked(th);
        }
    }

    /**
     * Same pattern in Linkage slot 8; button text for the branch where the current entry matches.
     */
    static private String lookupString6(int id, long seed) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle boot = stringBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) Linkage.linkCallSite(boot, lookup, "", stringSiteType());
                linkage = Linkage.store(8, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.store(8, null, ex);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(id, seed);
        } catch (java.lang.Throwable th) {
            throw Linkage.passUnchecked(th);
        }
    }

    /**
     * Same pattern in Linkage slot 9; status text for the branch where the current entry matches.
     */
    static private String lookupString7(int id, long seed) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle boot = stringBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) Linkage.linkCallSite(boot, lookup, "", stringSiteType());
                linkage = Linkage.store(9, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.store(9, null, ex);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(id, seed);
        } catch (java.lang.Throwable th) {
            throw Linkage.passUnchecked(th);
        }
    }

    /**
     * Same pattern in Linkage slot 10; button text for the other branch.
     */
    static private String lookupString8(int id, long seed) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle boot = stringBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) Linkage.linkCallSite(boot, lookup, "", stringSiteType());
                linkage = Linkage.store(10, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.store(10, null, ex);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(id, seed);
        } catch (java.lang.Throwable th) {
            throw Linkage.passUnchecked(th);
        }
    }

    /**
     * Same pattern in Linkage slot 11; suffix added after the current entry's n() in the other
     * branch.
     */
    static private String lookupString9(int id, long seed) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle boot = stringBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) Linkage.linkCallSite(boot, lookup, "", stringSiteType());
                linkage = Linkage.store(11, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.store(11, null, ex);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(id, seed);
        } catch (java.lang.Throwable th) {
            throw Linkage.passUnchecked(th);
        }
    }

    /**
     * Same pattern in Linkage slot 12; resource text for the small icon in tick.
     */
    static private String lookupString10(int id, long seed) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle boot = stringBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) Linkage.linkCallSite(boot, lookup, "", stringSiteType());
                linkage = Linkage.store(12, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.store(12, null, ex);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(id, seed);
        } catch (java.lang.Throwable th) {
            throw Linkage.passUnchecked(th);
        }
    }

    /**
     * Same pattern in Linkage slot 13; resource text for the large icon in tick.
     */
    static private String lookupString11(int id, long seed) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                java.lang.invoke.MethodHandle boot = stringBootstrapHandle();
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) Linkage.linkCallSite(boot, lookup, "", stringSiteType());
                linkage = Linkage.store(13, site, null);
            } catch (LinkageError ex) {
                linkage = Linkage.store(13, null, ex);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(id, seed);
        } catch (java.lang.Throwable th) {
            throw Linkage.passUnchecked(th);
        }
    }

    /**
     * Package-level route into the private leaveAction; the busy and selection checks still apply.
     */
    static void leaveActionOf(ChartPanel ref) {
        ref.leaveAction();
    }

    /**
     * Returns the value so the call can stand in an expression; update then starts positioning it.
     */
    static LinkedElement setSession(ChartPanel ref, LinkedElement value) {
        ref.session = value;
        return value;
    }

    static MainPanel4 setChart(ChartPanel ref, MainPanel4 value) {
        ref.chart = value;
        return value;
    }

    static EntryRegistry selectionOf(ChartPanel ref) {
        return ref.selection;
    }

    static LinkedElement getSession(ChartPanel ref) {
        return ref.session;
    }

    static MainPanel4 chartOf(ChartPanel ref) {
        return ref.chart;
    }

    /**
     * One link result: either a value or the LinkageError raised while producing it. Slot 0 holds
     * the invoke handle, slot 2 the string bootstrap handle, and slots 1 and 3 to 13 the string
     * call sites.
     */
    static private final class Linkage {
        final Object value;
        final LinkageError error;

        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells
                = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(14);

        /**
         * compareAndSet installs only into an empty slot, so when threads race every caller gets
         * back the single winning entry, not always its own replacement.
         */
        static Linkage store(int id, Object value, LinkageError error) {
            Linkage replacement = new Linkage(value, error);
            cells.compareAndSet(id, null, replacement);
            return cells.get(id);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * An entry that stored an error throws that same error on every access, so a failed link
         * is not retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] is the expected type; the bootstrap result must be a CallSite whose target has
         * exactly that type, otherwise ClassCastException or WrongMethodTypeException is raised
         * and wrapped.
         */
        static Object linkCallSite(java.lang.invoke.MethodHandle mh, Object... args) {
            try {
                Object result = mh.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite))
                    throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (java.lang.Error ex) {
                throw ex;
            } catch (java.lang.Throwable th) {
                throw new java.lang.BootstrapMethodError(th);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is Lookup; args[2] is the
         * expected Class, and passing the result through identity for that class checks its type
         * before returning it.
         */
        static Object linkConstant(java.lang.invoke.MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2
                        || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                Class<?> targetType = (Class<?>) args[2];
                Object result = mh.invokeWithArguments(args);
                return java.lang.invoke.MethodHandles.identity(targetType).invoke(result);
            } catch (java.lang.Error ex) {
                throw ex;
            } catch (java.lang.Throwable th) {
                throw new java.lang.BootstrapMethodError(th);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks the error,
         * with later checks overriding earlier ones, and the cause is the original cause or the
         * exception itself, so a NoSuchFieldException without a cause becomes a NoSuchFieldError
         * whose cause is that exception.
         */
        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                result = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                result = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                result = new NoSuchFieldError(ex.getMessage());
            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
        }

        /**
         * Declared generic so T is inferred as an unchecked type at the call site, letting checked
         * exceptions escape without a throws clause; it never returns, and the return type only
         * lets callers write throw.
         */
        static <T extends Throwable> RuntimeException passUnchecked(java.lang.Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Same unchecked rethrow as passUnchecked, used by bootstrapInvoke.
     */
    static private <T extends java.lang.Throwable> RuntimeException rethrow(java.lang.Throwable t) throws T {
        throw (T) t;
    }

}
