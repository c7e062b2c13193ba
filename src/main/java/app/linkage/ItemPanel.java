/*
 * Builds a panel that lists, as child entries sorted by NameComparator2, the registry modules
 * whose category equals the panel's own, and switches those entries on or off from module state.
 * Its labels come from decodeString and decodeString2, which each link a call site once and then
 * invoke it with an (int, long) pair. Class, field and method symbols live in two parallel
 * five-slot static tables: decodeIndex maps an id to a slot and decodes that slot's descriptor,
 * and resolveClass, resolveField and resolveMethod parse the descriptor, search the hierarchy
 * reflectively and cache the result in the slot. bootstrapSite and linkSite link lazily: a mutable
 * call site first routes to linkSite, which builds a member handle with linkHandle, installs it as
 * the new target and finishes the pending call. The static initializer fills the tables before any
 * of this runs.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ItemPanel extends Actor2 implements Labeled {
    /**
     * Stays null for HIDDEN panels because the constructor returns before buildItems, and
     * toggleActive relies on that null to do nothing.
     */
    protected ItemRenderer renderer;
    // Per slot: an encoded symbol string until resolved, then the Class, Field or Method
    private static final Object[] resolved = new Object[5];
    private String title;
    private Module2 item;
    private boolean active;
    // Per slot: the decoded symbol descriptor
    private static final String[] symbolNames = new String[5];
    /**
     * Set once in the constructor; buildItems compares every module's category against it with
     * equals, so only modules of this category get an entry.
     */
    private Category kind;

    @Override
    public void step() {}

    public void buildItems() {
        // The renderer is created and added before the module entries, so it is the first child
        // and its label is the decoded prefix followed by the lower-cased title.
        renderer = new ItemRenderer(this, decodeString(2, 344484511673281L) + title.toLowerCase(), title);
        addChildren(renderer);
        // The registry list is copied before sorting so the sort reorders only this local list.
        List<Module2> list = new ArrayList<Module2>(Client.instance.getRegistry().getModules());
        Collections.sort(list, new NameComparator2());
        for(Module2 u : list) {
            if(!u.getCategory().equals(kind)) {
                continue;
            }
            // Each entry is attached to the panel before populateItems runs, so it already has its
            // parent when it fills its own children.
            ModuleEntry entryView = new ModuleEntry(this, u);
            addChild(entryView);
            entryView.populateItems();
        }
    }

    @Override
    public void fromJson(JsonObject json) {
        super.fromJson(json);
        // Clears the selection after loading; onSelect has an empty body in this class.
        onSelect(null);
    }

    /**
     * Returns the number of entries whose module is not enabled, after deselecting every entry and
     * enabling entries to match their module; other children that are not ClickableWidget are
     * disabled, while ClickableWidget children keep their state. With three entries, one module
     * enabled and forceRender off, two is returned and only one entry stays enabled.
     */
    public int applyItems() {
        int visibleItems = 0;
        for(Widget4 control : getChildren()) {
            if(control instanceof ModuleEntry) {
                // This local hides the panel's active field; it is the module's state, not the
                // panel's.
                boolean active = ((ModuleEntry) control).getModule().isEnabled();
                ((ModuleEntry) control).setSelected(false);
                if(!active) {
                    visibleItems++;
                }
                // When forceRender is on every entry is enabled whatever its module state, but the
                // returned count still counts only the disabled modules.
                if(Preferences.forceRender) {
                    control.setEnabled(true);
                }
                else {
                    control.setEnabled(active);
                }
            }
            else if(!(control instanceof ClickableWidget)) {
                control.setEnabled(false);
            }
        }
        // Layout is refreshed once after all enable flags change, not per child.
        updateLayout();
        return visibleItems;
    }

    public ItemPanel(Category kind) {
        title = kind.getName();
        this.kind = kind;
        // A HIDDEN category gets a bare panel: no background, position, title label or items, and
        // it is never disabled here, so renderer stays null.
        if(kind.equals(Category.HIDDEN)) {
            return;
        }
        setBackground(Defaults.background);
        setPosX(200.0);
        setPosY(100.0);
        getTitleBox().setFlag(false);
        getTitleBox().setLabel(decodeString2(1, 344484511673281L));
        // Items are built after the title box is configured, and the panel is disabled only after
        // its children exist.
        buildItems();
        setEnabled(false);
    }

    /**
     * Linear scan in child order that returns the first entry whose module equals the argument by
     * equals, or null when no entry matches.
     */
    public ModuleEntry findItemView(Module2 item) {
        for(Widget4 view : getChildren()) {
            if(view instanceof ModuleEntry) {
                if(((ModuleEntry) view).getModule().equals(item)) {
                    return (ModuleEntry) view;
                }
            }
        }
        return null;
    }

    public void onSelect(Module2 item) {}

    @Override
    public void paint() {}

    public String getTitle() {
        return title;
    }

    @Override
    public String getLabel9() {
        return kind.getName();
    }

    @Override
    public boolean isActive5() {
        return active;
    }

    @Override
    public void toggleActive() {
        // A HIDDEN panel has no renderer, so toggling it leaves active unchanged instead of
        // failing on a null renderer.
        if(renderer == null) {
            return;
        }
        // The flag is flipped before refresh so the renderer redraws from the new state.
        active = !active;
        renderer.refresh();
    }

    public Category getKind() {
        return kind;
    }

    public Module2 getItem() {
        return item;
    }

    static {
        // The tables must be filled before any decode or resolve call, since every lookup reads
        // resolved and symbolNames by slot; both arrays are declared above this block, so they
        // already exist.
        initTables();
        // nodes is declared without an initializer, so the array created here is not overwritten
        // later in class initialization.
        if(getNodes()==null) {
            setNodes(new Widget4[5]);
        }
    }

    /**
     * Links the call site in Linkage cell 1 on first use and reuses it on later calls; if linking
     * fails with a LinkageError, that error is stored and thrown again on every later call.
     */
    private static String decodeString(int rockId, long seed) {
        Linkage callSite = Linkage.cells.get(1);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(
                        1,
                        Linkage.site(
                                stringBootstrapHandle(), MethodHandles.lookup(), "",
                                stringType()),
                        null);
            } catch (LinkageError rethrow) {
                callSite = Linkage.keep(1, null, rethrow);
            }
        }
        try {
            // The casts give invokeExact the exact (int, long) String type that stringType
            // declares, which the site target must match.
            return (String) ((CallSite)  callSite
                    .get())
                    .getTarget()
                    .invokeExact(rockId, seed);
        } catch (Throwable throwable) {
            // Linkage.pass rethrows checked throwables unchecked; the throw keyword only tells the
            // compiler the method ends here.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 is stored already resolved as int.class with its descriptor filled, so decodeIndex
     * returns at once for it and resolveClass needs no lookup; the other slots hold strings, so
     * they go through decoding and resolution on first use.
     */
    private static void initTables() {
        Object[] resolved = ItemPanel.resolved;
        resolved[0] = "";
        resolved[1] = int.class;
        symbolNames[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Checks the type's own declared fields, then each interface recursively and depth-first;
     * superclasses are not searched here, because resolveField walks that chain itself.
     */
    private static Field findField(Class type, String name, Class returnType) {
        Field field0 = findDeclaredField(type, name, returnType);
        if (field0 != null) {
            return field0;
        }
        Class[] m0 = type.getInterfaces();
        if (m0 != null) {
            for (int i = 0; i < m0.length; i++) {
                field0 = findField(m0[i], name, returnType);
                if (field0 != null) {
                    return field0;
                }
            }
        }
        return null;
    }

    // Descriptor layout: class id, name, field type id, separated by '\b'; ids are base-36
    @SuppressWarnings({"unchecked", "LocalVariableHidesMember"})
    private static Field resolveField(long rockId) {

        // Once a slot holds a Field instead of a String, the parse and search below are skipped
        // and the cached Field is returned.
        int i0 = decodeIndex(rockId);

        Object o0 = resolved[i0];

        if (o0 instanceof String) {

            String symbolicName = symbolNames[i0];

            int startPos;
            int endPos;
            String name;
            Class declaringClass;
            Class type;

            startPos = 0;
            // indexOf(8) looks for the backspace character that separates descriptor parts; the
            // class id before it is base-36, so the text "10" parses to 36.
            endPos = symbolicName.indexOf(8);
            declaringClass =
                    resolveClass(Long.parseLong(symbolicName.substring(0, endPos), 36));

            startPos = endPos + 1;
            endPos = symbolicName.indexOf(8, startPos);
            name = symbolicName.substring(startPos, endPos);

            startPos = endPos + 1;
            // The type id runs to the end of the descriptor, so a field descriptor has no trailing
            // separator.
            type = resolveClass(Long.parseLong(symbolicName.substring(startPos), 36));

            Class cls = declaringClass;

            Field field0;

            // Each class on the chain is searched in its own declared fields and then its
            // interfaces, walking up toward java.lang.Object; when getSuperclass returns null the
            // search continues from the class resolved for a fixed id.
            for (;;) {
                field0 = findDeclaredField(cls, name, type);
                if (field0 != null) {
                    // Writing the Field into the slot replaces the descriptor string, so this
                    // search runs at most once per slot.
                    resolved[i0] = field0;
                    return field0;
                }
                Class[] m0 = cls.getInterfaces();
                if (m0 != null) {
                    int i = 0;
                    for (; i < m0.length; i++) {
                        field0 = findField(m0[i], name, type);
                        if (field0 != null) {
                            resolved[i0] = field0;
                            return field0;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = (Class) resolveClass(223362353395716L);
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ")
                    .append(declaringClass.getName())
                    .append(' ')
                    .append(type.getName())
                    .append(' ')
                    .append(name);
            // The message names the declaring class, type and field name, so the unresolved
            // descriptor can be read from the exception.
            throw new RuntimeException(buf.toString());
        }
        return (Field) o0;
    }

    /**
     * Same search order as findField: the type's own methods first, then each interface
     * recursively, returning the first match or null.
     */
    private static Method findMethod(
            Class type, String name, Class returnType, int parameterNum, Class[] parameterTypes) {
        Method method0 = findDeclaredMethod(type, name, returnType, parameterNum, parameterTypes);
        if (method0 != null) {
            return method0;
        }
        Class[] m0 = type.getInterfaces();
        if (m0 != null) {
            for (int i = 0; i < m0.length; i++) {
                method0 = findMethod(m0[i], name, returnType, parameterNum, parameterTypes);
                if (method0 != null) {
                    return method0;
                }
            }
        }
        return null;
    }

    /**
     * Returns a mutable call site whose first target is linkSite with the lookup, the site itself,
     * its name and its type already bound; the call's own arguments are gathered into an Object
     * array. asCollector must run before insertArguments so the collector covers only the trailing
     * call arguments, and explicitCastArguments adapts the Object-typed handle back to the exact
     * site type.
     */
    private static CallSite bootstrapSite(
            MethodHandles.Lookup caller, String dynMethodName, MethodType dynMethodType) {
        MutableCallSite callSite = new MutableCallSite(dynMethodType);
        MethodHandle fallBack = bootstrapHandle();

        CallSite c0 = callSite;
        try {
            c0.setTarget(
                    MethodHandles.explicitCastArguments(
                            MethodHandles.insertArguments(
                                    fallBack.asCollector(
                                            Object[].class, dynMethodType.parameterCount()),
                                    0,
                                    caller,
                                    c0,
                                    dynMethodName,
                                    dynMethodType),
                            dynMethodType));
        } catch (Exception e0) {
            // Any failure while building the first target is reported with the site's name and
            // type, and the original exception as cause.
            StringBuilder sb = new StringBuilder();
            sb.append("")
                    .append(" : ")
                    .append(dynMethodName)
                    .append(" : ")
                    .append(dynMethodType.toString());
            throw new RuntimeException(sb.toString(), e0);
        }
        return callSite;
    }

    /**
     * Loads the class named by the slot's decoded descriptor on first use and stores it in place
     * of the string, so later calls return the cached Class directly.
     */
    private static Class resolveClass(long rockId) {

        int i0 = decodeIndex(rockId);

        Object o0 = resolved[i0];
        Class cls0;

        try {
            if (o0 instanceof String) {
                cls0 = Class.forName(symbolNames[i0]);
                resolved[i0] = cls0;
                return cls0;
            }
        } catch (Exception e) {
            // Only the exception's text is kept; the original exception is not attached as cause.
            throw new RuntimeException(e.toString());
        }

        return (Class) o0;
    }

    /**
     * Matches by name and by exact type identity, so a field declared with a subtype or a boxed
     * type does not match; only fields declared directly on this class are seen.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();
        for (Field field0 : fields) {
            if (field0.getName().equals(name) && field0.getType() == fieldType) {
                return field0;
            }
        }
        return null;
    }

    private static GameException unwrapFailure(GameException failure) {
        return failure;
    }

    /**
     * Runs on the first call through a site from bootstrapSite: the id is always the last
     * argument, unboxed from the collected array. After setTarget the site calls the member handle
     * directly, so this method runs once per site unless two threads reach it together.
     */
    private static Object linkSite(
            MethodHandles.Lookup caller,
            MutableCallSite callSite,
            String dynMethodName,
            MethodType dynMethodType,
            Object[] args) {
        try {
            MethodHandle methHandle =
                    linkHandle(
                            caller,
                            callSite,
                            dynMethodName,
                            dynMethodType,
                            ((Long) args[args.length - 1]).longValue());
            callSite.setTarget(MethodHandles.explicitCastArguments(methHandle, dynMethodType));
            // Spreading all collected arguments, the id included, works because linkHandle drops a
            // trailing long parameter; a site typed (Foo, long) int over a getter becomes (Foo)
            // int with a dropped long, which takes both arguments.
            return (Object) methHandle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable throwable) {
            // rethrow lets checked throwables from invoke escape without being wrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * A method matches when name, exact return type, parameter count and each parameter type by
     * identity all agree; the count check comes first so parameterTypes is never read past its
     * length.
     */
    private static Method findDeclaredMethod(
            Class type, String name, Class returnType, int parameterNum, Class[] parameterTypes) {

        Method[] methods = type.getDeclaredMethods();
        for (Method method0 : methods) {
            if (method0.getName().equals(name)
                    && method0.getReturnType() == returnType) {
                Class[] rawParameterTypes = method0.getParameterTypes();
                if (rawParameterTypes.length != parameterNum) {
                    continue;
                }
                boolean matches = true;
                for (int i = 0; i < parameterNum; i++) {
                    if (!(rawParameterTypes[i] == parameterTypes[i])) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    return method0;
                }
            }
        }
        return null;
    }

    // The first character of the call-site name selects the kind of member handle to build
    private static MethodHandle linkHandle(
            MethodHandles.Lookup caller,
            MutableCallSite callSite,
            String dynMethodName,
            MethodType dynMethodType,
            long rockId) {
        // Z, U, ß and d build instance getter, instance setter, static getter and static setter
        // handles; any other code means a method, where Í is virtual, ù is static, and any
        // remaining code uses findSpecial.
        char kindCode = dynMethodName.charAt(0);
        Class declaringClass;
        String name;
        MethodType methodType;

        Field field0 = null;
        Method method0 = null;

        MethodHandle methodHandle;

        try {
            if (kindCode == 'Z'
                    || kindCode == 'U'
                    || kindCode == '\u00df'
                    || kindCode == 'd') {
                field0 = resolveField(rockId);
                declaringClass = field0.getDeclaringClass();
                name = field0.getName();
                Class type = field0.getType();

                if (kindCode == 'Z') {
                    methodHandle = caller.findGetter(declaringClass, name, type);
                } else if (kindCode == 'U') {
                    methodHandle = caller.findSetter(declaringClass, name, type);
                } else if (kindCode == '\u00df') {
                    methodHandle = caller.findStaticGetter(declaringClass, name, type);
                } else {
                    methodHandle = caller.findStaticSetter(declaringClass, name, type);
                }
            } else {
                method0 = resolveMethod(rockId);
                declaringClass = method0.getDeclaringClass();
                name = method0.getName();
                methodType =
                        MethodType.methodType(
                                method0.getReturnType(), method0.getParameterTypes());
                if (kindCode == '\u00cd') {
                    methodHandle = caller.findVirtual(declaringClass, name, methodType);
                } else if (kindCode == '\u00f9') {
                    methodHandle = caller.findStatic(declaringClass, name, methodType);
                } else {
                    // findSpecial is given the declaring class as its special caller, so the call
                    // is bound to that class's own implementation.
                    methodHandle =
                            caller.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            }

            // The site's type ends with the long id, which the member itself does not take, so a
            // long parameter is dropped at that last position to make the handle's arity match the
            // site.
            return MethodHandles.dropArguments(
                    methodHandle, dynMethodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // Reflective and access failures become a RuntimeException naming the exception class,
            // the resolved field or method if there is one, and the original message.
            throw new RuntimeException(
                    e.getClass().getName()
                            + " : "
                            + (field0 != null
                            ? field0.toString()
                            : (method0 != null ? method0.toString() : " null "))
                            + " : "
                            + e.toString());
        }
    }

    // Descriptor layout: class id, name, parameter type ids, return type id, separated by '\b'
    private static Method resolveMethod(long rockId) {

        // Every type id after the name, the return id included, must be followed by a separator: a
        // descriptor ending in name, A, B, R, each followed by one gives three separators after
        // the name, so parameterTotal is 3, with two parameters A and B and return type R.
        int i0 = decodeIndex(rockId);

        Object o0 = resolved[i0];

        if (o0 instanceof String) {

            String symbolicName = symbolNames[i0];

            int startPos;
            int endPos;
            String name;
            int parameterTotal;
            Class[] parameterTypes;
            Class declaringClass;
            Class returnType;

            startPos = 0;
            endPos = symbolicName.indexOf(8);
            declaringClass =
                    resolveClass(Long.parseLong(symbolicName.substring(0, endPos), 36));

            startPos = endPos + 1;
            endPos = symbolicName.indexOf(8, startPos);
            name = symbolicName.substring(startPos, endPos);

            parameterTotal = 0;
            for (startPos = endPos;
                    (startPos = symbolicName.indexOf(8, ++startPos)) > -1; ) {
                ++parameterTotal;
            }
            parameterTypes = new Class[parameterTotal - 1];
            startPos = endPos + 1;

            Class t = null;

            // Each pass reads one id up to its separator; all but the last fill parameterTypes,
            // and the last is kept in t as the return type.
            for (int i = 0; i < parameterTotal; i++) {
                endPos = symbolicName.indexOf(8, startPos);
                t = resolveClass(Long.parseLong(symbolicName.substring(startPos, endPos), 36));
                if (i < parameterTotal - 1) {
                    parameterTypes[i] = t;
                }
                startPos = endPos + 1;
            }
            returnType = t;

            Class cls = declaringClass;

            Method method0;

            // First pass: declared methods only, up the superclass chain; for a chain that ends in
            // null the fallback class is resolved and the pass stops.
            for (;;) {
                method0 =
                        findDeclaredMethod(
                                cls, name, returnType, parameterTotal - 1, parameterTypes);
                if (method0 != null) {
                    resolved[i0] = method0;
                    return method0;
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    resolveClass(223362353395716L);
                    break;
                }
            }
            // Second pass: from the declaring class again, the interfaces of each class on the
            // chain are searched recursively, so class methods are preferred over interface
            // methods of the same signature.
            cls = declaringClass;
            Class[] m0;
            for (;;) {
                m0 = cls.getInterfaces();
                if (m0 != null) {
                    for (int j = 0; j < m0.length; j++) {
                        method0 =
                                findMethod(m0[j], name, returnType, parameterTotal - 1, parameterTypes);
                        if (method0 != null) {
                            resolved[i0] = method0;
                            return method0;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                if (cls == null) {
                    cls = (Class) resolveClass(223362353395716L);
                }
            }
            // The message lists declaring class, return type, name and parameter types in
            // Java-like form so an unresolved descriptor can be read.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ")
                    .append(declaringClass.getName())
                    .append(' ')
                    .append(returnType.getName())
                    .append(' ')
                    .append(name)
                    .append('(');
            for (int i = 0; i < parameterTotal - 1; i++) {
                buf.append(parameterTypes[i].getName());
                if (i + 1 < parameterTotal - 1) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) o0;
    }

    // The id carries the slot in its top bits and the XOR key material below; each slot is decoded once
    private static int decodeIndex(long rockId) {
        // The slot is the id shifted right by 46, so an id equal to 3 shifted left by 46 maps to
        // slot 3. A slot whose descriptor is already set returns at once, which makes decoding
        // happen once per slot.
        int i0 = (int) (rockId >>> 46);
        if (symbolNames[i0] != null) {
            return i0;
        }
        Object o0 = resolved[i0];
        if (o0 instanceof String) {
            int tmp;

            // Bits 42 and up, masked to six bits, select an offset from this table, which is then
            // taken from every key below.
            switch ((int) (rockId >>> 42 & 63L)) {
                case 0: tmp = 49;break;
                case 1: tmp = 44;break;
                case 2: tmp = 63;break;
                case 3: tmp = 53;break;
                case 4: tmp = 38;break;
                case 5: tmp = 5;break;
                case 6: tmp = 24;break;
                case 7: tmp = 0;break;
                case 8: tmp = 54;break;
                case 9: tmp = 51;break;
                case 10: tmp = 61;break;
                case 11: tmp = 62;break;
                case 12: tmp = 18;break;
                case 13: tmp = 23;break;
                case 14: tmp = 9;break;
                case 15: tmp = 21;break;
                case 16: tmp = 45;break;
                case 17: tmp = 26;break;
                case 18: tmp = 58;break;
                case 19: tmp = 19;break;
                case 20: tmp = 17;break;
                case 21: tmp = 6;break;
                case 22: tmp = 42;break;
                case 23: tmp = 46;break;
                case 24: tmp = 13;break;
                case 25: tmp = 37;break;
                case 26: tmp = 25;break;
                case 27: tmp = 4;break;
                case 28: tmp = 10;break;
                case 29: tmp = 20;break;
                case 30: tmp = 12;break;
                case 31: tmp = 57;break;
                case 32: tmp = 32;break;
                case 33: tmp = 11;break;
                case 34: tmp = 31;break;
                case 35: tmp = 55;break;
                case 36: tmp = 50;break;
                case 37: tmp = 35;break;
                case 38: tmp = 52;break;
                case 39: tmp = 48;break;
                case 40: tmp = 41;break;
                case 41: tmp = 43;break;
                case 42: tmp = 33;break;
                case 43: tmp = 40;break;
                case 44: tmp = 15;break;
                case 45: tmp = 27;break;
                case 46: tmp = 3;break;
                case 47: tmp = 2;break;
                case 48: tmp = 14;break;
                case 49: tmp = 47;break;
                case 50: tmp = 29;break;
                case 51: tmp = 59;break;
                case 52: tmp = 1;break;
                case 53: tmp = 36;break;
                case 54: tmp = 28;break;
                case 55: tmp = 8;break;
                case 56: tmp = 39;break;
                case 57: tmp = 56;break;
                case 58: tmp = 16;break;
                case 59: tmp = 7;break;
                case 60: tmp = 30;break;
                case 61: tmp = 22;break;
                case 62: tmp = 60;break;
                default: tmp = 34;
            }

            int i1 = tmp;
            int[] k0 = new int[6];
            int i;
            for (i = 0; i < k0.length; i++) {
                // Key i takes seven bits of the id, the first from bits 35 to 41 and the last from
                // bits 0 to 6; after taking the offset the value wraps into 0 to 127, so a group
                // of 5 with an offset of 9 gives 124.
                int j = (int) (rockId >>> 7 * (k0.length - 1 - i) & 127L);
                j -= i1;
                if (j < 0) {
                    j += 128;
                }
                k0[i] = j;
            }

            String s = (String) o0;
            char[] chars = s.toCharArray();

            // Characters are XORed with the six keys in turn; a zero key stops decoding, leaving
            // the rest of the string as stored.
            for (i = 0; i < chars.length; i++) {
                int k = k0[(i % k0.length)];
                if (k == 0) {
                    break;
                }
                chars[i] = (char) (chars[i] ^ k);
            }
            s = new String(chars);

            // Only the decoded descriptor goes into symbolNames; the encoded string stays in
            // resolved until a resolve call swaps it for the Class, Field or Method.
            symbolNames[i0] = s;
        }

        return i0;
    }

    /**
     * The (int, long) String type that both decode call sites are linked with and invoked through.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Holds one linking outcome, either a value or the LinkageError that prevented it, so each
     * cell is computed once and every later read sees the same result.
     */
    private static final class Linkage {
        /**
         * Cell 0 holds the linkSite-shaped handle, cell 1 the decodeString site, cell 2 the handle
         * that creates sites, and cell 3 the decodeString2 site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot; a thread that loses the race drops
         * its own result and returns the stored one.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown on every read, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type, then applies the invokedynamic
         * linking rules: the result must be a CallSite whose target type equals args[2]; Errors
         * pass through unchanged and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object call = bootstrap.invokeWithArguments(args);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) call).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, then casts its result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: illegal access, missing method
         * or missing field, or IncompatibleClassChangeError otherwise. A cause that is already a
         * LinkageError is returned as it is; else the cause, or the exception itself, becomes the
         * new error's cause.
         */
        static LinkageError failure(ReflectiveOperationException rethrow) {
            if (rethrow.getCause() instanceof LinkageError) {
                return (LinkageError) rethrow.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(rethrow.getMessage());
            if (rethrow instanceof IllegalAccessException) {
                error = new IllegalAccessError(rethrow.getMessage());
            }
            if (rethrow instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(rethrow.getMessage());
            }
            if (rethrow instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(rethrow.getMessage());
            }
            error.initCause(rethrow.getCause() == null ? rethrow : rethrow.getCause());
            return error;
        }

        /**
         * Throws any throwable unchecked through the erased type parameter; it never returns, and
         * callers write throw in front only to satisfy the compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Shared by every instance; the static initializer creates it with five slots if it is still
     * null.
     */
    private static Widget4[] nodes;

    /**
     * Matches linkSite's parameters: lookup, mutable site, name, type and the collected argument
     * array, returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[] {
                    MethodHandles.Lookup.class,
                    MutableCallSite.class,
                    String.class,
                    MethodType.class,
                    Object[].class
                });
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Looks up a static method of this class with bootstrapType once, stores it in cell 0, and
     * turns a reflective failure into a stored LinkageError so later calls throw it again.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage callSite = Linkage.cells.get(0);
        if (callSite == null) {
            try {
                callSite =
                        Linkage.keep(
                                0,
                                MethodHandles.lookup()
                                        .findStatic(
                                                ItemPanel.class, "", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException rethrow) {
                callSite = Linkage.keep(0, null, Linkage.failure(rethrow));
            } catch (LinkageError rethrow) {
                callSite = Linkage.keep(0, null, rethrow);
            }
        }
        MethodHandle m = (MethodHandle) callSite.get();
        return m;
    }

    /**
     * The standard bootstrap shape of lookup, name and type returning CallSite, matching
     * bootstrapSite.
     */
    private static MethodType siteType() {
        return MethodType.methodType(
                CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    public static Widget4[] getNodes() {
        return nodes;
    }

    public static void setNodes(Widget4[] nodes) {
        ItemPanel.nodes = nodes;
    }

    /**
     * Like bootstrapHandle but for the site-creating shape of siteType, cached in cell 2 and
     * shared by both decode methods.
     */
    private static MethodHandle stringBootstrapHandle() {
        Linkage callSite = Linkage.cells.get(2);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(2, MethodHandles.lookup().findStatic(ItemPanel.class, "", siteType()), null);
            } catch (ReflectiveOperationException rethrow) {
                callSite = Linkage.keep(2, null, Linkage.failure(rethrow));
            } catch (LinkageError rethrow) {
                callSite = Linkage.keep(2, null, rethrow);
            }
        }
        MethodHandle m = (MethodHandle) callSite.get();
        return m;
    }

    /**
     * Same linking and invoking as decodeString, but with its own cell 3, so each method owns a
     * separate call site and failure record.
     */
    private static String decodeString2(int i0, long rockId) {
        Linkage callSite = Linkage.cells.get(3);
        if (callSite == null) {
            try {
                callSite = Linkage.keep(
                        3,
                        Linkage.site(
                                stringBootstrapHandle(), MethodHandles.lookup(), "",
                                stringType()),
                        null);
            } catch (LinkageError rethrow) {
                callSite = Linkage.keep(3, null, rethrow);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i0, rockId);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }
}
