/*
 * Builds a fixed 140 by 95 panel holding a title, a subtitle and a 44 by 14 button, and carries
 * its own runtime linker for indirect member access and encoded text. The panel's text comes from
 * call sites kept in CallSiteCache, each called with an int key and a shared long. Members are
 * reached through a MutableCallSite whose first call runs $invokeBootstrap, which turns the
 * trailing long selector into a field or method handle through $resolveField or $resolveMethod and
 * then relinks the site to that handle. Those resolvers share two parallel static arrays: cache
 * holds a raw string until it is replaced by the Class, Field or Method it names, and names holds
 * the text that $decodeCell recovers from that string.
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

public class MenuPanel2
extends CenteredView {
    /**
     * Per-cell resolution state: a String until a resolver swaps in the Class, Field or Method it
     * stands for; later lookups return that object directly.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Decoded text for each cache cell, filled lazily by $decodeCell; null means not yet decoded.
     */
    private static final String[] names;

    // XOR-decodes the string held in the cell that the selector's high bits point to
    private static int $decodeCell(long v) {
        // The cell index is the selector's top 18 bits (bits 46 to 63).
        int idx = (int)(v >>> 46);
        // Decoding happens at most once per cell; a name that is already present is reused as it
        // is.
        if (names[idx] != null) {
            return idx;
        }
        Object cached = cache[idx];
        // A cell that already holds a resolved object, or any other non-string, needs no decoding.
        if (!(cached instanceof String)) {
            return idx;
        }
        // Six bits (42 to 47) choose one of 64 shifts; 63 falls to the default branch.
        int mode = (int)(v >>> 42 & 0x3FL);
        int shift = switch (mode) {
            case 0 -> 3;
            case 1 -> 10;
            case 2 -> 55;
            case 3 -> 56;
            case 4 -> 34;
            case 5 -> 35;
            case 6 -> 54;
            case 7 -> 57;
            case 8 -> 8;
            case 9 -> 28;
            case 10 -> 1;
            case 11 -> 30;
            case 12 -> 4;
            case 13 -> 58;
            case 14 -> 15;
            case 15 -> 51;
            case 16 -> 43;
            case 17 -> 33;
            case 18 -> 0;
            case 19 -> 9;
            case 20 -> 20;
            case 21 -> 24;
            case 22 -> 14;
            case 23 -> 5;
            case 24 -> 25;
            case 25 -> 31;
            case 26 -> 53;
            case 27 -> 49;
            case 28 -> 32;
            case 29 -> 27;
            case 30 -> 60;
            case 31 -> 29;
            case 32 -> 37;
            case 33 -> 6;
            case 34 -> 62;
            case 35 -> 13;
            case 36 -> 38;
            case 37 -> 22;
            case 38 -> 19;
            case 39 -> 41;
            case 40 -> 39;
            case 41 -> 16;
            case 42 -> 36;
            case 43 -> 26;
            case 44 -> 7;
            case 45 -> 47;
            case 46 -> 18;
            case 47 -> 2;
            case 48 -> 45;
            case 49 -> 23;
            case 50 -> 42;
            case 51 -> 21;
            case 52 -> 12;
            case 53 -> 59;
            case 54 -> 61;
            case 55 -> 52;
            case 56 -> 50;
            case 57 -> 63;
            case 58 -> 48;
            case 59 -> 11;
            case 60 -> 44;
            case 61 -> 17;
            case 62 -> 40;
            default -> 46;
        };
        int byteCount = 6;
        int key = shift;
        int[] maskBytes = new int[byteCount];
        for (int i = 0; i < byteCount; ++i) {
            // Six 7-bit groups come from the low 42 bits, the first from bits 35 to 41 and the
            // last from bits 0 to 6; each has the shift subtracted modulo 128. For example, with
            // shift 3, a group of 5 gives mask 2 and a group of 1 gives 1 - 3 + 128 = 126.
            int part = (int)(v >>> 7 * (byteCount - 1 - i) & 0x7FL);
            int signed = (part -= key) < 0 ? part + 128 : part;
            maskBytes[i] = signed;
        }
        char[] chars = ((String)cached).toCharArray();
        int j = 0;
        while (j < chars.length) {
            // Masks repeat every six characters, so the seventh character reuses the first mask.
            int mask = maskBytes[j % maskBytes.length];
            // A zero mask ends the XOR pass, and the characters after it are kept unchanged.
            if (mask == 0) break;
            chars[j] = (char)(chars[j] ^ mask);
            ++j;
        }
        // Only names changes; cache still holds the string, so the resolvers still treat the cell
        // as unresolved and go on to resolve it.
        MenuPanel2.names[idx] = new String(chars);
        return idx;
    }

    /**
     * Cell 1 starts with a Class and a ready name, so $resolveClass returns Integer.TYPE without
     * calling Class.forName; the other cells hold strings that are decoded when first used.
     */
    private static void initCells() {
        MenuPanel2.cache[0] = "$$3";
        MenuPanel2.cache[1] = Integer.TYPE;
        MenuPanel2.names[1] = "java/lang/Integer";
        MenuPanel2.cache[2] = "";
        MenuPanel2.cache[3] = "";
        MenuPanel2.cache[4] = "";
    }

    @Override
    public void tick() {
        super.tick();
    }

    // The first character of the requested name selects the kind of access the handle performs
    private static MethodHandle $resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String requestedName, MethodType type, long selector) {
        // The requested name must not be empty; charAt(0) throws on an empty name before the try
        // block is reached.
        char kind = requestedName.charAt(0);
        Method javaMeth = null;
        Field javaFld = null;
        try {
            MethodHandle mh;
            // Four marker characters mean field access: instance getter, static getter, instance
            // setter and static setter, in that order. Any other character means a method.
            if (kind == '\u00cf' || kind == '\u00f4' || kind == '\u00e4' || kind == '\u00ee') {
                javaFld = MenuPanel2.$resolveField(selector);
                Class<?> owner = javaFld.getDeclaringClass();
                String name = javaFld.getName();
                Class<?> fldType = javaFld.getType();
                if (kind == '\u00cf') {
                    mh = caller.findGetter(owner, name, fldType);
                } else if (kind == '\u00f4') {
                    mh = caller.findStaticGetter(owner, name, fldType);
                } else if (kind == '\u00e4') {
                    mh = caller.findSetter(owner, name, fldType);
                } else {
                    mh = caller.findStaticSetter(owner, name, fldType);
                }
            } else {
                Class<?> fromClass;
                javaMeth = MenuPanel2.$resolveMethod(selector);
                Class<?> owner = javaMeth.getDeclaringClass();
                String name = javaMeth.getName();
                MethodType mtype = MethodType.methodType(javaMeth.getReturnType(), javaMeth.getParameterTypes());
                if (kind == 'U') {
                    mh = caller.findVirtual(owner, name, mtype);
                } else if (kind == '\u00d6') {
                    mh = caller.findStatic(owner, name, mtype);
                } else {
                    fromClass = owner;
                    // The member's declaring class is passed as the special caller, so the lookup
                    // must have private access to that class.
                    mh = caller.findSpecial(owner, name, mtype, fromClass);
                }
            }
            // The call site passes the long selector as its last argument, so a dropped long
            // parameter is added there to keep the site type while the target ignores it.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception e) {
            // The message names the exception class, the member being resolved (or " null " when
            // resolution itself failed) and the exception text; the original exception is not
            // attached as a cause.
            throw new RuntimeException(e.getClass().getName() + " : " + (javaFld != null ? javaFld.toString() : javaMeth != null ? javaMeth.toString() : " null ") + " : " + e.toString());
        }
    }

    /**
     * Looks in start's own declared methods first, then depth-first through its interfaces and
     * their super-interfaces. Superclasses are not searched here.
     */
    private static Method findMethod(Class<?> start, String name, Class<?> ret, int count, Class<?>[] argTypes) {
        Method m = MenuPanel2.findDeclaredMethod(start, name, ret, count, argTypes);
        if (m != null) {
            return m;
        }
        Class<?>[] ifaces = start.getInterfaces();
        if (ifaces != null) {
            for (int l = 0; l < ifaces.length; ++l) {
                Method m2 = MenuPanel2.findMethod(ifaces[l], name, ret, count, argTypes);
                if (m2 == null) continue;
                return m2;
            }
        }
        return null;
    }

    /**
     * Matches by exact name and by identical field type; a field whose type is a subtype or
     * supertype does not match.
     */
    private static Field findDeclaredField(Class<?> start, String name, Class<?> retType) {
        Field[] declaredFields = start.getDeclaredFields();
        for (int j = 0; j < declaredFields.length; ++j) {
            Field fld = declaredFields[j];
            if (!fld.getName().equals(name) || fld.getType() != retType) continue;
            return fld;
        }
        return null;
    }

    @Override
    public double getPreferredWidth() {
        return 140.0;
    }

    /**
     * Returns the cached Field when the cell is already resolved. Otherwise it parses the decoded
     * spec and searches start's fields, then its interfaces, then each superclass in turn.
     */
    private static Field $resolveField(long selector) {
        Field javaFld;
        int idx = MenuPanel2.$decodeCell(selector);
        Object cached = cache[idx];
        if (!(cached instanceof String)) {
            return (Field)cached;
        }
        String spec = names[idx];
        // The spec has three parts separated by the character with code 8: a class selector, the
        // field name and the field-type selector.
        int sep1 = spec.indexOf(8);
        // The class and type parts are base-36 longs, which are passed back through $resolveClass
        // as selectors for other cells.
        Class<?> startClass = MenuPanel2.$resolveClass(Long.parseLong(spec.substring(0, sep1), 36));
        int sep2 = spec.indexOf(8, ++sep1);
        String name = spec.substring(sep1, sep2);
        Class<?> retType = MenuPanel2.$resolveClass(Long.parseLong(spec.substring(++sep2), 36));
        Class<?> start = startClass;
        while (true) {
            if ((javaFld = MenuPanel2.findDeclaredField(start, name, retType)) != null) {
                // Replacing the string with the Field makes later calls for this selector skip
                // both parsing and searching.
                cache[idx] = javaFld;
                return javaFld;
            }
            Class<?>[] ifaces = start.getInterfaces();
            if (ifaces != null) {
                for (int l = 0; l < ifaces.length; ++l) {
                    javaFld = MenuPanel2.findField(ifaces[l], name, retType);
                    if (javaFld == null) continue;
                    cache[idx] = javaFld;
                    return javaFld;
                }
            }
            // The search stops after java.lang.Object, so a field that is still missing raises the
            // error below.
            if (start.getName().equals("java.lang.Object")) break;
            if ((start = start.getSuperclass()) != null) continue;
            // A null superclass, which happens when start is an interface, moves the search to a
            // fixed class cell and continues from there.
            start = MenuPanel2.$resolveClass(258251120192326L);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(startClass.getName()).append(' ').append(retType.getName()).append(' ').append(name);
        throw new RuntimeException(sb.toString());
    }

    /**
     * The initial target collects every call argument into an Object[] and prepends caller, site,
     * tag and type. The first call through the site therefore reaches the handle from
     * $bootstrapHandle, whose type matches $invokeBootstrap.
     */
    private static CallSite $bootstrapCallSite(MethodHandles.Lookup caller, String tag, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle inner = MethodHandles.insertArguments($bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{caller, site, tag, type});
            // explicitCastArguments adapts the Object-based collector to the site's exact type,
            // which setTarget requires.
            inner = MethodHandles.explicitCastArguments(inner, type);
            site.setTarget(inner);
            return site;
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + tag + " : " + type.toString(), e);
        }
    }

    private static Object $invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String requestedName, MethodType type, Object[] args) {
        try {
            // The selector is always the last argument and arrives boxed as a Long inside the
            // collected array.
            long selector = (Long)args[args.length - 1];
            MethodHandle hidden = MenuPanel2.$resolveHandle(caller, site, requestedName, type, selector);
            // Relinking before the call means that every later call on this site goes straight to
            // the resolved handle and skips the bootstrap.
            site.setTarget(MethodHandles.explicitCastArguments(hidden, type));
            // The current call still runs through the spread Object[], so the first invocation
            // returns its result in the same way as later ones.
            return hidden.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown) {
            // Any Throwable, checked ones included, is rethrown unchanged rather than wrapped.
            throw MenuPanel2.rethrow(thrown);
        }
    }

    /**
     * Checks the name, the identical return type, the parameter count and then each parameter type
     * by identity; the first declared method that passes all of these is returned.
     */
    private static Method findDeclaredMethod(Class<?> start, String name, Class<?> ret, int count, Class<?>[] argTypes) {
        Method[] declaredMethods = start.getDeclaredMethods();
        for (int j = 0; j < declaredMethods.length; ++j) {
            Class<?>[] ats;
            Method m = declaredMethods[j];
            if (!m.getName().equals(name) || m.getReturnType() != ret || (ats = m.getParameterTypes()).length != count) continue;
            boolean match = true;
            for (int s = 0; s < count; ++s) {
                if (ats[s] == argTypes[s]) continue;
                match = false;
                break;
            }
            if (!match) continue;
            return m;
        }
        return null;
    }

    /**
     * Turns a selector into a Class. A string cell is loaded with Class.forName using its decoded
     * name, and the result is cached.
     */
    private static Class<?> $resolveClass(long marker) {
        int idx = MenuPanel2.$decodeCell(marker);
        Object cached = cache[idx];
        try {
            if (cached instanceof String) {
                Class<?> c = Class.forName(names[idx]);
                cache[idx] = c;
                return c;
            }
        }
        catch (Exception e) {
            // Only the exception text is kept; the original exception is not attached as a cause.
            throw new RuntimeException(e.toString());
        }
        // Reached for cells that were already resolved, including cell 1, which starts out holding
        // Integer.TYPE.
        return (Class)cached;
    }

    @Override
    public void render() {
        this.setBackground(new Color(26, 26, 26));
        // The border starts one unit above and to the left of the panel and is drawn in a lighter
        // gray than the background.
        Draw.drawRoundedBorder(this.getPosX() - 1.0, this.getPosY() - 1.0, this.getHeight() + 2.0, this.getWidth() + 2.0 + 2.0, new Color(38, 38, 38), 1.0f, 2.0f, 1.0f);
        super.render();
    }

    @Override
    public double getPreferredHeight() {
        return 95.0;
    }

    /**
     * Turns off dragging, resizing, closing, minimizing and scrolling, so the panel keeps the
     * fixed size given by the preferred width and height.
     */
    public MenuPanel2() {
        this.getOptions().setDraggable(false);
        this.getOptions().setResizable(false);
        this.getOptions().setClosable(false);
        this.getOptions().setMinimizable(false);
        this.getOptions().setScrollable(false);
        // Each text and its layout argument come from a separate call site, keyed by its own int
        // and the same long.
        this.addChild(new TextBlock(MenuPanel2.titleText(73, 343934961210118L), 1.25, Defaults.textColor, true), new Object[]{MenuPanel2.titleArgs(74, 343934961210118L)});
        this.addChild(new TextBlock(MenuPanel2.subtitleText(75, 343934961210118L), 0.8, Defaults.textColor, false), new Object[]{MenuPanel2.subtitleArgs(76, 343934961210118L)});
        StyledLabel button = new StyledLabel(buttonText(77, 343934961210118L), Defaults.accentColor, Defaults.accentColor.brighter());
        button.setWidth(44.0);
        button.setHeight(14.0);
        this.addChild(button, new Object[]{buttonArgs(78, 343934961210118L)});
        // The button action is given this panel.
        button.setAction(new MenuPanel2ButtonAction(this));
    }

    /**
     * Same search as findMethod, but for fields: declared fields first, then interfaces
     * recursively, with no superclass walk.
     */
    private static Field findField(Class<?> start, String name, Class<?> retType) {
        Field fld = MenuPanel2.findDeclaredField(start, name, retType);
        if (fld != null) {
            return fld;
        }
        Class<?>[] ifaces = start.getInterfaces();
        if (ifaces != null) {
            for (int j = 0; j < ifaces.length; ++j) {
                Field f = MenuPanel2.findField(ifaces[j], name, retType);
                if (f == null) continue;
                return f;
            }
        }
        return null;
    }

    /**
     * The decoded spec holds a class selector, a name, and then type selectors that each end with
     * a code-8 separator; the last of these is the return type. The method is sought among
     * declared methods up the superclass chain, then through the interfaces of each class in that
     * chain.
     */
    private static Method $resolveMethod(long selector) {
        Method javaMeth;
        int idx = MenuPanel2.$decodeCell(selector);
        Object cached = cache[idx];
        if (!(cached instanceof String)) {
            return (Method)cached;
        }
        String spec = names[idx];
        int sep1 = spec.indexOf(8);
        Class<?> startClass = MenuPanel2.$resolveClass(Long.parseLong(spec.substring(0, sep1), 36));
        int sep2 = spec.indexOf(8, ++sep1);
        String name = spec.substring(sep1, sep2);
        // Counts the separators after the name. For a spec of the form C␈n␈P␈Q␈R␈ the count is 3,
        // which gives two parameters (P, Q) and the return type R.
        int count = -1, pos = sep2;
        do {
            ++count;
            ++pos;
        } while ((pos = spec.indexOf(8, pos)) > -1);
        // One fewer than count, because the last type read is the return type and not a parameter.
        Class[] argTypes = new Class[count - 1];
        Class<?> ret = null;
        int cursor = ++sep2;
        for (int l = 0; l < count; ++l) {
            int next = spec.indexOf(8, cursor);
            // ret is overwritten on every pass, so after the loop it holds the last type read,
            // which is the return type.
            ret = MenuPanel2.$resolveClass(Long.parseLong(spec.substring(cursor, next), 36));
            if (l < argTypes.length) {
                argTypes[l] = ret;
            }
            cursor = next + 1;
        }
        // From here on, count means the number of parameters.
        count = argTypes.length;
        Class<?> start = startClass;
        while (true) {
            if ((javaMeth = MenuPanel2.findDeclaredMethod(start, name, ret, count, argTypes)) != null) {
                cache[idx] = javaMeth;
                return javaMeth;
            }
            if (start.getName().equals("java.lang.Object")) break;
            if ((start = start.getSuperclass()) != null) continue;
            // If the superclass is null, the start class is an interface; the class cell is
            // resolved, the first search ends, and the interface search below takes over.
            MenuPanel2.$resolveClass(258251120192326L);
            break;
        }
        // Second pass: the interfaces of each class in the chain, searched through findMethod.
        start = startClass;
        while (true) {
            Class<?>[] ifaces;
            if ((ifaces = start.getInterfaces()) != null) {
                for (int l = 0; l < ifaces.length; ++l) {
                    Method m = MenuPanel2.findMethod(ifaces[l], name, ret, count, argTypes);
                    if (m == null) continue;
                    cache[idx] = m;
                    return m;
                }
            }
            if (start.getName().equals("java.lang.Object")) break;
            if ((start = start.getSuperclass()) != null) continue;
            // A null superclass sends the interface search on from a fixed class cell.
            start = MenuPanel2.$resolveClass(258251120192326L);
        }
        StringBuffer sb = new StringBuffer();
        // The message lists the class, return type, name and parameter types, such as "R n(P, Q)".
        sb.append("NoSuchMethodException in ").append(startClass.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
        int l = 0;
        while (l < count) {
            sb.append(argTypes[l].getName());
            if (++l < count) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Because T is erased, the cast does nothing at run time, so a checked Throwable leaves this
     * method unwrapped. The RuntimeException return type lets callers write throw in front of the
     * call.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Cell 0 caches the handle to the bootstrap target. A failed lookup is saved as a
     * LinkageError, so every later call throws that same error again.
     */
    private static MethodHandle $bootstrapHandle() {
        CallSiteCache cached = (CallSiteCache)CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, MethodHandles.lookup().findStatic(MenuPanel2.class, "", MenuPanel2.$bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // A reflective failure is turned into the matching LinkageError before it is
                // stored; get() then throws it straight away.
                cached = CallSiteCache.keep(0, null, CallSiteCache.failure(ex));
                return (MethodHandle)cached.get();
            }
            catch (LinkageError linkageError) {
                cached = CallSiteCache.keep(0, null, linkageError);
            }
        }
        return (MethodHandle)cached.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the shape that
     * $bootstrapCallSite passes to the handle.
     */
    private static MethodType $bootstrapType() {
        Class[] clsArray = new Class[5];
        clsArray[0] = MethodHandles.Lookup.class;
        clsArray[1] = MutableCallSite.class;
        clsArray[2] = String.class;
        clsArray[3] = MethodType.class;
        clsArray[4] = Object[].class;
        return MethodType.methodType(Object.class, clsArray);
    }

    /**
     * Links cell 1 once through the text bootstrap and then calls the site's current target for
     * each request.
     */
    private static String titleText(int key, long id) {
        CallSiteCache cached = (CallSiteCache)CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, CallSiteCache.site(MenuPanel2.$textBootstrap(), MethodHandles.lookup(), "", MenuPanel2.textSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cached = CallSiteCache.keep(1, null, linkageError);
            }
        }
        try {
            // invokeExact needs an exact (int, long)String match, so the parameters must stay int
            // and long and the result must be cast to String.
            return (String)((CallSite)cached.get()).getTarget().invokeExact(key, id);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle $textBootstrap() {
        CallSiteCache cached = (CallSiteCache)CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(MenuPanel2.class, "", MenuPanel2.$textBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                cached = CallSiteCache.keep(2, null, CallSiteCache.failure(ex));
                return (MethodHandle)cached.get();
            }
            catch (LinkageError linkageError) {
                cached = CallSiteCache.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)cached.get();
    }

    /**
     * The standard invokedynamic bootstrap shape: lookup, name and type, returning a CallSite.
     */
    private static MethodType $textBootstrapType() {
        Class[] clsArray = new Class[3];
        clsArray[0] = MethodHandles.Lookup.class;
        clsArray[1] = String.class;
        clsArray[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArray);
    }

    /**
     * The type every text call site is linked with; CallSiteCache.site checks the returned target
     * against it.
     */
    private static MethodType textSiteType() {
        Class[] clsArray = new Class[2];
        clsArray[0] = Integer.TYPE;
        clsArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArray);
    }

    /**
     * Same pattern as titleText, using cell 3.
     */
    private static String titleArgs(int key, long id) {
        CallSiteCache cached = (CallSiteCache)CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(MenuPanel2.$textBootstrap(), MethodHandles.lookup(), "", MenuPanel2.textSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cached = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(key, id);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern, using cell 4.
     */
    private static String subtitleText(int key, long id) {
        CallSiteCache cached = (CallSiteCache)CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.site(MenuPanel2.$textBootstrap(), MethodHandles.lookup(), "", MenuPanel2.textSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cached = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(key, id);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern, using cell 5.
     */
    private static String subtitleArgs(int key, long id) {
        CallSiteCache cached = (CallSiteCache)CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5, CallSiteCache.site(MenuPanel2.$textBootstrap(), MethodHandles.lookup(), "", MenuPanel2.textSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cached = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(key, id);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern, using cell 6.
     */
    private static String buttonText(int key, long id) {
        CallSiteCache cached = (CallSiteCache)CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(6, CallSiteCache.site(MenuPanel2.$textBootstrap(), MethodHandles.lookup(), "", MenuPanel2.textSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cached = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(key, id);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern, using cell 7.
     */
    private static String buttonArgs(int key, long id) {
        CallSiteCache cached = (CallSiteCache)CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(7, CallSiteCache.site(MenuPanel2.$textBootstrap(), MethodHandles.lookup(), "", MenuPanel2.textSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cached = CallSiteCache.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(key, id);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // One lazily linked handle or call site per cell; a linkage failure is kept and rethrown on each use
    private static final class CallSiteCache {
        /**
         * A handle or CallSite; null when linking failed.
         */
        final Object value;
        final LinkageError error;
        /**
         * Slots: 0 for the bootstrap handle, 2 for the text bootstrap, 1 and 3 to 7 for the text
         * call sites.
         */
        static final AtomicReferenceArray<CallSiteCache> cells;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry for a slot. A caller that loses the race gets
         * the stored entry back, not the one it built.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return (CallSiteCache)cells.get(index);
        }

        /**
         * Throws the stored linkage error every time, so a failed link is never tried again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] must be the requested MethodType. A result that is not a CallSite, or whose
         * target type differs, is rejected.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error e) {
                // Errors pass through as they are; any other Throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type decides between
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError and, for anything else,
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError converted;
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original cause when there is one, and otherwise the
            // reflective exception itself.
            converted.initCause(error.getCause() != null ? error.getCause() : error);
            return converted;
        }

        /**
         * Throws the given Throwable unchanged, checked or not, in the same way as
         * MenuPanel2.rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }

        static {
            cells = new AtomicReferenceArray(8);
        }
    }

    static {
        // names must exist before initCells runs, because initCells writes names[1].
        names = new String[5];
        MenuPanel2.initCells();
    }
}
