/*
 * Builds a panel in which the user types an identifier, picks a color on a slider and submits it,
 * which turns a matching entry into a colored highlight that is shown in a scrolling list and
 * registered with the client; a status line reports the outcome and updateLayout clears it once
 * the timer passes 2000 ms and the bar is ready. The texts shown in the panel and the strings
 * selectItem uses come from linkedString methods, each of which links a call site once through the
 * Linkage slot table and then calls it with an int and a packed long. The static tables
 * resolvedNames and resolvedCache back a resolver that turns a packed long into decoded text and
 * then into a cached Class, Field or Method. From that member, resolveHandle builds the method
 * handle that a call site relinks to on its first call.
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

public class SettingsPanel2 extends ModuleFrame {

    /**
     * Passed to resize once the constructor has added every child.
     */
    private static final double margin = 20;
    private static final double gap = 18;

    /**
     * Color slider whose current value becomes the color of each new highlight; selectItem reads
     * it and then refreshes it.
     */
    private final ColorSlider2 header;
    /**
     * Text input where the identifier is typed; selectItem empties its input box after a
     * successful add.
     */
    private final TextInput list;
    /**
     * Scroll pane that receives one fixed-height box per highlight from populate.
     */
    private final ScrollPane footer;
    private final OutlinedBox contentBox;
    /**
     * Starts empty and hidden; updateLayout shows it exactly while it holds text, so other code
     * only needs to set the text.
     */
    private final TextElement statusBar;
    /**
     * Restarted by selectItem on every submission and polled by updateLayout to clear the status
     * text after 2000 ms.
     */
    private final Timer waiter = new Timer();

    public SettingsPanel2() {
        super(ModuleInfo.getString(3478), false);

        getContainer().setConstraints(new Constraints(0, 1, 5, 1, new Margins(0,0,0,0)));

        OutlinedBox bc = new OutlinedBox(false);
        bc.setConstraints(new Constraints(0, 3, 5000, 1, new Margins(0, 2,0, 2)));
        addChild(bc);

        contentBox = new OutlinedBox(false);
        // The slider starts at red; its label comes from the linked string for this call.
        header = ColorSlider2.create(this, linkedString6(3479, 342987948214066L), Color.RED);
        header.getSliderRow().setLocked(95);
        header.refresh();

        bc.addChild(header.getSliderRow());

        // Adds a row bound to the EntityTracers module instance taken from the client's module
        // registry.
        ClientSession t = new ClientSession(Client.INSTANCE.getModules().get(EntityTracers.class));
        t.setSize(14);
        t.setOffset(95);
        bc.addChild(t);


        ShadowBox button = new ShadowBox(linkedString7(3480, 342987948214066L), false);
        button.setWidth(12);
        button.setHeight(20);
        // The listener is given this panel so a click can act on it.
        button.addClickListener(new ClickListener5(this));

        // Built with both this panel and the submit button, so the input can reach either of them.
        list = new EnterKeyHandler3(this, 64, button);
        list.getInput().setAlpha(.8);
        list.updateAnimation(12);
        list.setWidth(73);
        list.setText(linkedString8(3481, 342987948214066L));
        contentBox.setConstraints(new Constraints(1, 1, 1, 2, new Margins(0,0,0,0)));
        contentBox.addChild(list);
        contentBox.addChild(button);
        bc.addChild(contentBox);

        // The text starts empty, so the first updateLayout pass keeps the bar hidden.
        statusBar = new TextElement("", IntConstants.ONE, 0.8);
        statusBar.setSpacing(10);
        statusBar.setMaxWidth(95);
        statusBar.setVisible(false);
        bc.addChild(statusBar);

        footer = new ScrollPane(false);
        footer.setViewHeight(130);
        bc.addChild(footer);

        setX(100);

        // Runs last so the sizing sees every child added above.
        resize(margin);
    }

    /**
     * These package-level static accessors give other classes in this package the private input
     * field and selectItem without widening their visibility.
     */
    static TextInput getTextInput(SettingsPanel2 panel) {
        return panel.list;
    }

    static void enterItem(SettingsPanel2 panel, String id) {
        panel.selectItem(id);
    }

    @Override
    public void updateLayout() {
        // The parent layout runs first; the checks below only adjust the status text and its
        // visibility.
        super.updateLayout();

        // clear the status message after two seconds
        if (this.statusBar.isReady() && waiter.hasElapsed(2000)) {
            this.statusBar.setText("");
            waiter.reset();
        }

        // Recomputed on every pass: an empty text, including one just cleared above, hides the
        // bar, and any new text shows it.
        this.statusBar.setVisible(!this.statusBar.getText().isEmpty());
    }

    @Override
    public void setX(double d) {
        // Only delegates; the override adds no behaviour of its own.
        super.setX(d);
    }

    /**
     * Wraps a highlight in a new box of height 76, makes a LabeledToggle over the box and the
     * highlight the highlight's owner, and appends the box to the footer list. This adds UI only;
     * registration with the client happens in addColoredItem.
     */
    public void populate(Highlight i) {
        OutlinedBox back = new OutlinedBox(false);
        back.setHeight(76);
        back.setConstraints(new Constraints(1, 1, 2, 2, new Margins(0, 0, 0, 0)));

        i.setOwner(new LabeledToggle(back, i));

        footer.addItem(back);
    }

    public void dispatchCommand(LabeledToggle c) {
        // The toggle's panel is cast to Event5, so a panel of any other type throws
        // ClassCastException here.
        footer.getContent().addItem((Event5) c.getPanel());
    }

    private void selectItem(String id) {
        // Replaces one substring with another before the lookup.
        String name = id.replace(linkedString0(3482, 342987948214066L), linkedString1(3483, 342987948214066L));

        // When the marker string is present, only the text before its first split match is kept.
        if (name.contains(linkedString2(3484, 342987948214066L))) {
            name = name.split(linkedString3(3485, 342987948214066L))[0];
        }

        // A null result means no entry matches the normalized name.
        ServiceHandle item = ServiceHandle.findByName(name);

        // Reset before either branch, so both the error and the success message stay visible for
        // the same two seconds.
        waiter.reset();

        if (item == null) {
            statusBar.setText(linkedString4(3486, 342987948214066L));
            return;
        }

        // Read before refresh(), so the highlight uses the value chosen at submission, whatever
        // refresh does to the slider.
        Color color = header.getColorValue();
        header.refresh();

        list.getInputBox().setText("");
        // The message shows the id as typed, not the normalized name, and the highlight is also
        // created with that original id.
        statusBar.setText(linkedString5(3487, 342987948214066L) + id);
        addColoredItem(id, color);
    }

    private void addColoredItem(String id, Color color) {
        // getRGB packs the color into one ARGB int, so the highlight stores a number rather than a
        // Color.
        Highlight item = new Highlight(id, color.getRGB());
        populate(item);
        // The UI row is added before the highlight joins the client's list; both use the same
        // Highlight object.
        Client.INSTANCE.getHighlights().add(item);
    }

    /**
     * These are parallel five-slot tables. resolvedCache holds an encoded String until the entry
     * is resolved and then the resolved Class, Field or Method; resolvedNames holds the decoded
     * text for the same index.
     */
    private static final String[] resolvedNames = new String[5];
    private static final Object[] resolvedCache = new Object[5];

    static {
        // Fills the tables before any static resolver can read them.
        initTables();
    }

    // decodes the packed reference id once and caches the decoded name
    private static int decodeIndex(long t) {
        // The top 18 bits of the packed key select the table slot.
        int index = (int)(t >>> 46);
        // Returns early when the text was already decoded or the slot already holds a resolved
        // object, so each slot is decoded at most once.
        if (resolvedNames[index] != null) return index;
        if (!(resolvedCache[index] instanceof String)) return index;

        // Bits 42 to 47 select a shift amount from this fixed table; 63, the only value without a
        // case, falls to default.
        int shift = switch ((int)(t >>> 42 & 63)) {
            case 0 -> 33;
            case 1 -> 45;
            case 2 -> 36;
            case 3 -> 31;
            case 4 -> 11;
            case 5 -> 17;
            case 6 -> 63;
            case 7 -> 1;
            case 8 -> 19;
            case 9 -> 6;
            case 10 -> 26;
            case 11 -> 5;
            case 12 -> 39;
            case 13 -> 22;
            case 14 -> 3;
            case 15 -> 15;
            case 16 -> 62;
            case 17 -> 40;
            case 18 -> 47;
            case 19 -> 30;
            case 20 -> 52;
            case 21 -> 43;
            case 22 -> 9;
            case 23 -> 54;
            case 24 -> 59;
            case 25 -> 32;
            case 26 -> 18;
            case 27 -> 48;
            case 28 -> 13;
            case 29 -> 53;
            case 30 -> 21;
            case 31 -> 38;
            case 32 -> 0;
            case 33 -> 49;
            case 34 -> 16;
            case 35 -> 58;
            case 36 -> 27;
            case 37 -> 50;
            case 38 -> 10;
            case 39 -> 44;
            case 40 -> 61;
            case 41 -> 2;
            case 42 -> 37;
            case 43 -> 46;
            case 44 -> 34;
            case 45 -> 4;
            case 46 -> 51;
            case 47 -> 29;
            case 48 -> 56;
            case 49 -> 41;
            case 50 -> 23;
            case 51 -> 24;
            case 52 -> 35;
            case 53 -> 8;
            case 54 -> 28;
            case 55 -> 42;
            case 56 -> 14;
            case 57 -> 25;
            case 58 -> 55;
            case 59 -> 12;
            case 60 -> 7;
            case 61 -> 57;
            case 62 -> 60;
            default -> 20;
        };
        // Each of the six 7-bit fields in the low 42 bits, highest first, minus the shift and
        // wrapped into 0..127, gives one key value. For example, a field of 10 with shift 33 gives
        // 10 - 33 = -23, then -23 + 128 = 105.
        int[] key = new int[6];
        for (int i = 0; i < 6; i++) {
            int v = (int)(t >>> (7 * (5 - i)) & 127) - shift;
            if (v < 0) v += 128;
            key[i] = v;
        }
        char[] chars = ((String)resolvedCache[index]).toCharArray();
        // Characters are XORed with the key values in turn, cycling every six; a zero key value
        // stops the loop and leaves the rest of the text as it was.
        for (int i = 0; i < chars.length; i++) { int k = key[i % key.length]; if (k == 0) break; chars[i] ^= k; }
        resolvedNames[index] = new String(chars);
        return index;
    }

    /**
     * Loads the class named by the decoded text with Class.forName on first use and stores the
     * Class in place of the string, so later calls return it directly. A load failure becomes a
     * RuntimeException that carries only the exception's text.
     */
    private static Class resolveClass(long t) {
        int index = decodeIndex(t);
        Object entry = resolvedCache[index];
        if (entry instanceof String) {
            Class cls;
            try {
                cls = Class.forName(resolvedNames[index]);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            resolvedCache[index] = cls;
            return cls;
        }
        return (Class)entry;
    }

    /**
     * Matches only fields declared directly on cls, requiring both the exact name and the
     * identical type; returns null otherwise.
     */
    private static Field findField(Class cls, String fieldName, Class fieldType) {
        Field[] fields = cls.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) return field;
        }
        return null;
    }

    /**
     * Depth-first search: the declared fields of cls, then each superinterface in declaration
     * order, recursively.
     */
    private static Field findFieldInInterfaces(Class cls, String fieldName, Class fieldType) {
        Field result = findField(cls, fieldName, fieldType);
        if (result != null) return result;

        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                if (result != null) return result;
            }
        }

        return null;
    }

    /**
     * The decoded text has three parts split by the character with code 8: a base-36 key for the
     * owner class, the field name, and a base-36 key for the field type. Both keys go back through
     * resolveClass; for instance a leading part "a" parses to 10 in base 36.
     */
    private static Field findFieldRef(long t) {
        int index = decodeIndex(t);
        Object entry = resolvedCache[index];
        if (entry instanceof String) {
            String encoded = resolvedNames[index];
            int start = 0;
            int end = encoded.indexOf(8, start);
            Class owner = resolveClass(Long.parseLong(encoded.substring(start, end), 36));
            start = end + 1;
            end = encoded.indexOf(8, start);
            String fieldName = encoded.substring(start, end);
            start = end + 1;
            Class fieldType = resolveClass(Long.parseLong(encoded.substring(start), 36));
            Field result;

            // Walks up from the owner, checking the declared fields of each class and then its
            // interfaces; the first match is cached in place of the string.
            Class cls = owner;
            while (true) {
                result = findField(cls, fieldName, fieldType);
                if (result != null) {
                    resolvedCache[index] = result;
                    return result;
                }

                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        result = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                        if (result != null) {
                            resolvedCache[index] = result;
                            return result;
                        }
                    }
                }

                // The walk ends once java.lang.Object has been searched.
                if (cls.getName().equals("java.lang.Object")) break;

                cls = cls.getSuperclass();
                // When there is no superclass, as for an interface, the search continues from the
                // class resolved from a fixed packed key.
                if (cls != null) continue;
                cls = resolveClass(271060095955397L);
            }

            StringBuffer sb = new StringBuffer();
            // Reaching here means nothing matched up to Object; the message names the owner, the
            // type and the field.
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field)entry;
    }

    /**
     * A method matches only with the same name, an identical return type and identical parameter
     * types position by position; only methods declared on cls itself are checked.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = cls.getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] params = method.getParameterTypes();
                if (params.length == paramCount) {
                    boolean match = true;
                    for (int p = 0; p < paramCount; p++) {
                        if (params[p] != paramTypes[p]) {
                            match = false;
                            break;
                        }
                    }

                    if (match) return method;
                }
            }
        }

        return null;
    }

    /**
     * Same depth-first order as findFieldInInterfaces, applied to methods.
     */
    private static Method findMethodInInterfaces(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method result = findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
        if (result != null) return result;

        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                result = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (result != null) return result;
            }
        }

        return null;
    }

    /**
     * After the owner and the name, the decoded text lists the parameter type keys and then the
     * return type key, each followed by the separator with code 8.
     */
    private static Method findMethodRef(long t) {
        int index = decodeIndex(t);
        Object entry = resolvedCache[index];
        if (entry instanceof String) {
            String encoded = resolvedNames[index];
            int start = 0;
            int end = encoded.indexOf(8, start);
            Class owner = resolveClass(Long.parseLong(encoded.substring(start, end), 36));
            start = end + 1;
            end = encoded.indexOf(8, start);
            String methodName = encoded.substring(start, end);

            // number of type entries (parameters followed by the return type)
            int segCount = -1;
            // Counts the separators after the name. For owner, name, A and R, each followed by a
            // separator, there are two, so segCount is 2, paramCount is 1 and R is the return
            // type; with only R, paramCount is 0.
            int pos = end;
            do {
                segCount++;
                pos++;
            } while ((pos = encoded.indexOf(8, pos)) > -1);

            int paramCount = segCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            start = end + 1;

            // Each entry ends at its own separator, so, unlike the field format, the last type key
            // must also be terminated.
            for (int i = 0; i < segCount; i++) {
                end = encoded.indexOf(8, start);
                Class c = resolveClass(Long.parseLong(encoded.substring(start, end), 36));
                if (i < paramCount) paramTypes[i] = c;
                else returnType = c;
                start = end + 1;
            }

            Method result;
            // First pass: declared methods along the superclass chain, stopping after Object.
            Class cls = owner;
            while (true) {
                result = findDeclaredMethod(cls, methodName, returnType, paramCount, paramTypes);
                if (result != null) {
                    resolvedCache[index] = result;
                    return result;
                }

                if (cls.getName().equals("java.lang.Object")) break;

                Class superCls = cls.getSuperclass();
                // Without a superclass the fixed key is still resolved, which loads and caches
                // that class, but this pass ends.
                if (superCls == null) {
                    resolveClass(271060095955397L);
                    break;
                }
                cls = superCls;
            }

            // Second pass: the interfaces of each class on the chain, searched recursively; with
            // no superclass the walk continues from the class behind the fixed key, as in
            // findFieldRef.
            cls = owner;
            while (true) {
                Class[] interfaces = cls.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        result = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (result != null) {
                            resolvedCache[index] = result;
                            return result;
                        }
                    }
                }

                if (cls.getName().equals("java.lang.Object")) break;

                Class superCls = cls.getSuperclass();
                cls = (superCls != null) ? superCls : resolveClass(271060095955397L);
            }

            // The failure message lists the owner, the return type, the name and the parameter
            // type names separated by commas.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            int p = 0;
            while (p < paramCount) {
                sb.append(paramTypes[p].getName());
                if (++p < paramCount) sb.append(", ");
            }

            sb.append(')');

            throw new RuntimeException(sb.toString());
        }
        return (Method)entry;
    }

    /**
     * Slot 1 is preset with a Class and a decoded name, so decodeIndex and resolveClass return it
     * without decoding or loading; the other slots start as strings and are decoded on first use.
     */
    private static void initTables()
    {
        Object[] tmp = resolvedCache;
        tmp[0] = "";

        tmp[1] = int.class;
        resolvedNames[1] = "java/lang/Integer";

        tmp[2] = "";
        tmp[3] = "";
        tmp[4] = "";
    }

    /**
     * Links a call site whose first target collects all call arguments into an Object[], prepends
     * the lookup, the call site itself, the key and the type, and is cast to the site's exact
     * type. The first call therefore runs the resolving method.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, String classKey, MethodType methodType) {
        final MutableCallSite callSite = new MutableCallSite(methodType);

        try {
            MethodHandle mh = MethodHandles.insertArguments(bootstrapHandle0()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, classKey, methodType);

            mh = MethodHandles.explicitCastArguments(mh, methodType);

            callSite.setTarget(mh);
            return callSite;
        }

        catch (Exception ex) {
            // Any linking failure is rethrown with the key and the type in the message and the
            // cause attached.
            throw new RuntimeException((new StringBuilder()).append("").append(" : ").append(classKey).append(" : ").append(methodType.toString()).toString(), ex);
        }
    }

    // the first character of the key selects the kind of field or method access
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String classKey, MethodType methodType, long t) {
        // A field access uses one of four tag characters; any other character leads to a method
        // lookup.
        char tag = classKey.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;

            if (tag == 'n' || tag == 'ì' || tag == 'å' || tag == 'Q') {

                field = findFieldRef(t);

                Class fieldClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();

                if (tag == 'n') {
                    handle = lookup.findGetter(fieldClass, fieldName, fieldType);
                }

                else if (tag == 'ì') {
                    handle = lookup.findSetter(fieldClass, fieldName, fieldType);
                }

                else if (tag == 'å') {
                    handle = lookup.findStaticGetter(fieldClass, fieldName, fieldType);
                }

                else {
                    handle = lookup.findStaticSetter(fieldClass, fieldName, fieldType);
                }
            }

            else {

                method = findMethodRef(t);

                Class methodCls = method.getDeclaringClass();
                String methodName = method.getName();

                Class[] paramTypes = method.getParameterTypes();
                MethodType mt = MethodType.methodType(method.getReturnType(), paramTypes);

                // Besides 'â' (virtual) and 'F' (static), every other tag resolves with
                // findSpecial, using the declaring class as the caller.
                if (tag == 'â') {
                    handle = lookup.findVirtual(methodCls, methodName, mt);
                }

                else if (tag == 'F') {
                    handle = lookup.findStatic(methodCls, methodName, mt);
                }

                else {
                    handle = lookup.findSpecial(methodCls, methodName, mt, methodCls);
                }
            }

            // The call site passes the packed key as its last argument, so a long parameter is
            // inserted there and ignored. For example, a getter (Owner)Type becomes (Owner,
            // long)Type to fit a site of that shape.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, new Class[]{long.class});
        }

        catch (Exception ex) {
            StringBuilder message = new StringBuilder();
            // The message names the exception class, the field or method found so far (or null if
            // the failure came before either), and the exception text.
            message.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Runs on a call site's first call: it resolves the handle from the packed key in the last
     * argument, relinks the site so later calls go straight to that handle, then completes this
     * call by spreading the collected arguments into it.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String classKey, MethodType methodType, Object[] args) {

        try {
            MethodHandle handle = resolveHandle(lookup, callSite, classKey, methodType, ((Long)args[args.length - 1]).longValue());

            // explicitCastArguments adapts the resolved handle to the site's declared type before
            // it becomes the target.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));

            return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
        }

        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Type erasure lets any Throwable, checked ones included, leave through this method without
     * being wrapped; the declared return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Cached in slot 0: the first caller looks up a static method of this class with the
     * bootstrapType0 signature. A failure is stored as a LinkageError and rethrown by get() on
     * every later call.
     */
    private static MethodHandle bootstrapHandle0() {
        Linkage result = Linkage.cells.get(0);
        if (result == null) {
            try {
                result = Linkage.keep(0, MethodHandles.lookup().findStatic(SettingsPanel2.class, "", bootstrapType0()), null);
            }

            catch (ReflectiveOperationException ex) {
                result = Linkage.keep(0, null, Linkage.failure(ex));
            }

            catch (LinkageError ex) {
                result = Linkage.keep(0, null, ex);
            }
        }
        return (MethodHandle)result.get();
    }

    /**
     * The lookup, the call site, the key, the type and the collected argument array, returning
     * Object.
     */
    private static MethodType bootstrapType0() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    /**
     * Each linkedString method owns one slot. Its call site is created at most once through
     * Linkage.site and invoked with invokeExact, which needs the target to have exactly the (int,
     * long)String type that site checks.
     */
    private static String linkedString0(int kind, long t) {
        Linkage result = Linkage.cells.get(1);
        if (result == null) {
            try {
                CallSite cs = (CallSite)Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                result = Linkage.keep(1, cs, null);
            }

            catch (LinkageError ex) {
                result = Linkage.keep(1, null, ex);
            }
        }

        try {
            // kind and t are passed through unchanged; any throwable from the target escapes
            // unwrapped through Linkage.pass.
            return (String)((CallSite)result.get()).getTarget().invokeExact(kind, t);
        }

        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 2 caches the handle that every linkedString method uses to create its call site.
     */
    private static MethodHandle bootstrapHandle1() {
        Linkage result = Linkage.cells.get(2);
        if (result == null) {
            try {
                result = Linkage.keep(2, MethodHandles.lookup().findStatic(SettingsPanel2.class, "", bootstrapType1()), null);
            }

            catch (ReflectiveOperationException ex) {
                result = Linkage.keep(2, null, Linkage.failure(ex));
            }

            catch (LinkageError ex) {
                result = Linkage.keep(2, null, ex);
            }
        }
        return (MethodHandle)result.get();
    }

    /**
     * The usual call-site bootstrap shape: lookup, name and the requested type.
     */
    private static MethodType bootstrapType1() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[] { int.class, long.class });
    }

    /**
     * Slot 3; otherwise the same linking and call as linkedString0.
     */
    private static String linkedString1(int kind, long t) {
        Linkage result = Linkage.cells.get(3);
        if (result == null) {
            try {
                CallSite cs = (CallSite)Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                result = Linkage.keep(3, cs, null);
            }

            catch (LinkageError ex) {
                result = Linkage.keep(3, null, ex);
            }
        }

        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(kind, t);
        }

        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 4; same linking and call as linkedString0.
     */
    private static String linkedString2(int kind, long t) {
        Linkage result = Linkage.cells.get(4);
        if (result == null) {
            try {
                CallSite cs = (CallSite)Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                result = Linkage.keep(4, cs, null);
            }

            catch (LinkageError ex) {
                result = Linkage.keep(4, null, ex);
            }
        }

        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(kind, t);
        }

        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 5; same linking and call as linkedString0.
     */
    private static String linkedString3(int kind, long t) {
        Linkage result = Linkage.cells.get(5);
        if (result == null) {
            try {
                CallSite cs = (CallSite)Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                result = Linkage.keep(5, cs, null);
            }

            catch (LinkageError ex) {
                result = Linkage.keep(5, null, ex);
            }
        }

        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(kind, t);
        }

        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 6; same linking and call as linkedString0.
     */
    private static String linkedString4(int kind, long t) {
        Linkage result = Linkage.cells.get(6);
        if (result == null) {
            try {
                CallSite cs = (CallSite)Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                result = Linkage.keep(6, cs, null);
            }

            catch (LinkageError ex) {
                result = Linkage.keep(6, null, ex);
            }
        }

        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(kind, t);
        }

        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 7; same linking and call as linkedString0.
     */
    private static String linkedString5(int kind, long t) {
        Linkage result = Linkage.cells.get(7);
        if (result == null) {
            try {
                CallSite cs = (CallSite)Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                result = Linkage.keep(7, cs, null);
            }

            catch (LinkageError ex) {
                result = Linkage.keep(7, null, ex);
            }
        }

        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(kind, t);
        }

        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 8; same linking and call as linkedString0.
     */
    private static String linkedString6(int kind, long t) {
        Linkage result = Linkage.cells.get(8);
        if (result == null) {
            try {
                CallSite cs = (CallSite)Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                result = Linkage.keep(8, cs, null);
            }

            catch (LinkageError ex) {
                result = Linkage.keep(8, null, ex);
            }
        }

        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(kind, t);
        }

        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 9; same linking and call as linkedString0.
     */
    private static String linkedString7(int kind, long t) {
        Linkage result = Linkage.cells.get(9);
        if (result == null) {
            try {
                CallSite cs = (CallSite)Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                result = Linkage.keep(9, cs, null);
            }

            catch (LinkageError ex) {
                result = Linkage.keep(9, null, ex);
            }
        }

        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(kind, t);
        }

        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 10, the last in the table; same linking and call as linkedString0.
     */
    private static String linkedString8(int kind, long t) {
        Linkage result = Linkage.cells.get(10);
        if (result == null) {
            try {
                CallSite cs = (CallSite)Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", stringType());
                result = Linkage.keep(10, cs, null);
            }

            catch (LinkageError ex) {
                result = Linkage.keep(10, null, ex);
            }
        }

        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(kind, t);
        }

        catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Write-once holder, indexed by slot, for a linked value or the error raised while linking it.
     */
    private static final class Linkage {
        /**
         * Eleven slots: 0 and 2 for bootstrap handles, and 1 and 3 to 10 for the linkedString call
         * sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored result, so when threads race every caller gets
         * the same Linkage back from the get that follows.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args[2] is the expected MethodType; a result that is not a CallSite, or whose target
         * type differs, is rejected. Errors pass through unchanged and any other throwable becomes
         * a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result
         * goes through an identity handle for the Class in args[2], which converts it to that type
         * or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, and a LinkageError cause is
         * returned as it is. The checks run in order and the last match wins, with
         * IncompatibleClassChangeError as the default; the cause, or else the exception itself, is
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
            LinkageError out = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) out = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) out = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) out = new NoSuchFieldError(ex.getMessage());
            out.initCause(ex.getCause() == null ? ex : ex.getCause());
            return out;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the linkedString methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}
