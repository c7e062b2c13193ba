/*
 * Gives a menu-driven badge cell that draws a framed square, an entity image and a numbered label,
 * and routes some of its calls through call sites that are linked at run time. Key longs carry an
 * 18-bit table index in bits 46 to 63, a 6-bit selector in bits 42 to 47 and six 7-bit key groups
 * in bits 0 to 41. decodeIndex turns a key into an index and XOR-decodes that slot's stored text
 * once. resolveClass, resolveField and resolveMethod parse the decoded text into reflective
 * objects and keep them in cache. bootstrap and dispatch bind a MutableCallSite to the resolved
 * member on its first call, and CallSiteLinkage memoises handles or the errors raised while
 * linking them.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class BadgeWidget2 extends Cell {

    /**
     * Source of the current item and index read by render; it is dereferenced on every render, so
     * it must be non-null by then.
     */
    private Menu menu;

    /**
     * Per-index slot that holds text until first use and then the resolved Class, Field or Method;
     * an instanceof String test is how every resolver tells an unresolved slot from a finished
     * one.
     */
    private static final Object[] cache;
    /**
     * Decoded entry text by index, written once by decodeIndex; a non-null slot means decoding has
     * already happened for that index.
     */
    private static final String[] classNames;

    /**
     * Returns the Class for a key, loading it by decoded name on first use and replacing the cache
     * slot so later calls skip Class.forName; any loading failure becomes a RuntimeException
     * carrying only the exception text.
     */
    private static Class resolveClass(final long n) {
        Object value = null;
        int decodeIndex = decodeIndex(n);
        final Object o = cache[decodeIndex];
        try {
            if (o instanceof String) {
                value = Class.forName(BadgeWidget2.classNames[decodeIndex]);
                BadgeWidget2.cache[decodeIndex] = value;
                return (Class)value;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)o;
    }

    private static Field resolveField(final long n) {
        final int decodeIndex = decodeIndex(n);
        final Object o = cache[decodeIndex];
        if (!(o instanceof String)) {
            return (Field)o;
        }
        // Entry layout: owner class key, field name, field type key, separated by '\b'
        final String s = classNames[decodeIndex];
        // Character code 8 is the '\b' separator; the owner and field-type keys are base-36
        // numbers that are themselves decoded through resolveClass.
        final int index = s.indexOf(8);
        final Class ownerClass = resolveClass(Long.parseLong(s.substring(0, index), 36));
        final int nameStart = index + 1;
        final int nameEnd = s.indexOf(8, nameStart);
        final String fieldName = s.substring(nameStart, nameEnd);
        final Class fieldType = resolveClass(Long.parseLong(s.substring(nameEnd + 1), 36));
        // Walks from the owner class upward, checking each class's own fields and then its
        // interfaces, so a field declared nearer the owner wins over one with the same name and
        // type further up.
        Class superclass = ownerClass;
        while (true) {
            // The match needs both the name and the exact field type, so a field with the right
            // name but another type is passed over.
            final Field declaredField = findDeclaredField(superclass, fieldName, fieldType);
            if (declaredField != null) {
                cache[decodeIndex] = declaredField;
                return declaredField;
            }
            final Class[] interfaces = superclass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    final Field field;
                    if ((field = findField(interfaces[i], fieldName, fieldType)) != null) {
                        cache[decodeIndex] = field;
                        return field;
                    }
                }
            }
            // Reaching Object without a match ends the search with a message that names the owner,
            // the type and the field.
            if (superclass.getName().equals("java.lang.Object")) {
                final StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(sb.toString());
            }
            // getSuperclass gives null for interfaces and primitives; the walk then carries on
            // from the class behind a fixed key instead of stopping.
            if ((superclass = superclass.getSuperclass()) == null) {
                superclass = resolveClass(272810232724161L);
            }
        }
    }

    /**
     * Linear scan of one class's own fields; it returns the first field whose name matches and
     * whose type is the identical Class object, or null if none does.
     */
    private static Field findDeclaredField(final Class clazz, final String s, final Class clazz2) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(s) && declaredFields[i].getType() == clazz2) {
                return declaredFields[i];
            }
        }
        return null;
    }

    /**
     * Resolves a method key to a Method and caches it; the entry must match the name, the exact
     * return type and every parameter type in order.
     */
    private static Method resolveMethod(final long n) {
        final int decodeIndex = decodeIndex(n);
        final Object o = cache[decodeIndex];
        if (!(o instanceof String)) {
            return (Method)o;
        }
        // Entry layout: owner class key, method name, parameter type keys, return type key, separated by '\b'
        final String s = classNames[decodeIndex];
        final int index = s.indexOf(8);
        final Class ownerClass = resolveClass(Long.parseLong(s.substring(0, index), 36));
        final int nameStart = index + 1;
        final int nameEnd = s.indexOf(8, nameStart);
        final String methodName = s.substring(nameStart, nameEnd);
        // Counts the '\b' separators that follow the name; that count is the number of type keys,
        // and the last one is the return type.
        int typeCount = -1;
        int position = nameEnd;
        do {
            ++typeCount;
        } while ((position = s.indexOf(8, position + 1)) > -1);
        final int paramCount = typeCount - 1;
        final Class[] paramTypes = new Class[paramCount];
        Class returnType = null;
        int start = nameEnd + 1;
        // Each key is resolved into returnType in turn; the first paramCount keys are also copied
        // into paramTypes, so after the loop returnType holds the final key's class.
        for (int i = 0; i < typeCount; ++i) {
            final int end = s.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(s.substring(start, end), 36));
            if (i < paramCount) {
                paramTypes[i] = returnType;
            }
            start = end + 1;
        }
        // The first pass looks only at methods declared on the owner and its superclasses;
        // interfaces are left for the second pass, so a class method always wins over an interface
        // method.
        Class superclass = ownerClass;
        while (true) {
            final Method declaredMethod = findDeclaredMethod(superclass, methodName, returnType, paramCount, paramTypes);
            if (declaredMethod != null) {
                cache[decodeIndex] = declaredMethod;
                return declaredMethod;
            }
            if (superclass.getName().equals("java.lang.Object")) {
                break;
            }
            // A null superclass means the owner is an interface or a primitive; the first pass
            // stops there, and the interfaces are still searched below.
            if ((superclass = superclass.getSuperclass()) == null) {
                resolveClass(272810232724161L);
                break;
            }
        }
        // The second pass starts again at the owner and searches the interfaces of each class in
        // the chain, recursing into super-interfaces through findMethod.
        superclass = ownerClass;
        while (true) {
            final Class[] interfaces = superclass.getInterfaces();
            if (interfaces != null) {
                for (int j = 0; j < interfaces.length; ++j) {
                    final Method method;
                    if ((method = findMethod(interfaces[j], methodName, returnType, paramCount, paramTypes)) != null) {
                        cache[decodeIndex] = method;
                        return method;
                    }
                }
            }
            if (superclass.getName().equals("java.lang.Object")) {
                break;
            }
            if ((superclass = superclass.getSuperclass()) == null) {
                superclass = resolveClass(272810232724161L);
            }
        }
        // Neither pass found a match, so the message lists the owner, the return type, the name
        // and the comma-separated parameter types.
        final StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int k = 0; k < paramCount; ++k) {
            sb.append(paramTypes[k].getName());
            if (k + 1 < paramCount) {
                sb.append(", ");
            }
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Returns the first declared method with an equal name, the identical return type and an exact
     * per-position parameter match; a differing parameter breaks out to the next candidate, and
     * null means no match.
     */
    private static Method findDeclaredMethod(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            if (declaredMethods[i].getName().equals(s) && declaredMethods[i].getReturnType() == clazz2) {
                final Class[] parameterTypes;
                if ((parameterTypes = declaredMethods[i].getParameterTypes()).length == n) {
                    int j = 0;
                    while (true) {
                        if (j >= n) {
                            return declaredMethods[i];
                        }
                        if (parameterTypes[j] != array[j]) {
                            break;
                        }
                        ++j;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search of one type and then its super-interfaces, returning the first match so
     * that earlier-listed interfaces take precedence.
     */
    private static Method findMethod(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        Method declaredMethod;
        if ((declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array)) != null) {
            return declaredMethod;
        }
        final Class[] interfaces;
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((declaredMethod = findMethod(interfaces[i], s, clazz2, n, array)) != null) {
                    return declaredMethod;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethod, applied to fields by name and exact type.
     */
    private static Field findField(final Class clazz, final String s, final Class clazz2) {
        Field declaredField;
        if ((declaredField = findDeclaredField(clazz, s, clazz2)) != null) {
            return declaredField;
        }
        final Class[] interfaces;
        if ((interfaces = clazz.getInterfaces()) != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((declaredField = findField(interfaces[i], s, clazz2)) != null) {
                    return declaredField;
                }
            }
        }
        return null;
    }

    /**
     * Creates a call site whose first target collects all call arguments into an Object[] and
     * passes them to dispatch, together with this lookup, the site itself, the name and the type;
     * explicitCastArguments makes that target fit the site's declared type.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType type) {
        final MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, mutableCallSite, s, type), type));
            return mutableCallSite;
        }
        catch (Exception ex) {
            // Failures are wrapped with the site name and type, keeping the original exception as
            // the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(type.toString()).toString(), ex);
        }
    }

    // Resolves the real target on first call, then relinks the call site to it
    private static Object dispatch(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType type, final Object[] array) {
        try {
            final MethodHandle methodHandle = resolveHandle(lookup, mutableCallSite, s, type, ((Long)array[array.length - 1]).longValue());
            // Relinking before the call means later invocations go straight to the resolved handle
            // and skip dispatch and reflection.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
            // This first call is made here with the collected arguments, spread back out, so the
            // caller still gets a result; checked throwables pass through sneakyThrow unwrapped.
            return (Object)methodHandle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The first character of the site name picks the handle kind: four characters select field
     * getters and setters (instance or static); among the rest, two characters select virtual and
     * static calls, and every other character gives a special call whose caller class is the
     * declaring class.
     */
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType type, final long n) {
        final char kind = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            if (kind != '\u00f9' && kind != 'U' && kind != 'i' && kind != 'Q') {
                method = resolveMethod(n);
                final Class declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00e6') {
                    methodHandle = lookup.findVirtual(declaringClass, name, methodType);
                }
                else if (kind == 'a') {
                    methodHandle = lookup.findStatic(declaringClass, name, methodType);
                }
                else {
                    methodHandle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            }
            else {
                field = resolveField(n);
                final Class declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class fieldType = field.getType();
                if (kind == '\u00f9') {
                    methodHandle = lookup.findGetter(declaringClass, name, fieldType);
                }
                else if (kind == 'U') {
                    methodHandle = lookup.findSetter(declaringClass, name, fieldType);
                }
                else if (kind == 'i') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, fieldType);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // Adds an ignored long parameter in the last position, so the handle matches the site
            // type that still carries the trailing key argument.
            return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // The message names the exception class, then whichever of field or method was
            // resolved before the failure, then the exception text.
            sb.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    // Decodes the entry whose index is packed into the key and caches the result
    private static int decodeIndex(final long n) {
        // The top 18 bits are the slot index; it must fall within the arrays, which hold 5
        // entries.
        final int index = (int)(n >>> 46);
        // Decoding runs at most once per index: a filled classNames slot, or a cache slot that no
        // longer holds text, returns at once.
        if (classNames[index] != null) {
            return index;
        }
        final Object o = cache[index];
        if (!(o instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 form a 6-bit selector from 0 to 63; each selector maps to its own
        // subtrahend, and 63 falls to the default.
        switch ((int)(n >>> 42 & 0x3FL)) {
            case 0: {
                shift = 63;
                break;
            }
            case 1: {
                shift = 17;
                break;
            }
            case 2: {
                shift = 29;
                break;
            }
            case 3: {
                shift = 22;
                break;
            }
            case 4: {
                shift = 36;
                break;
            }
            case 5: {
                shift = 40;
                break;
            }
            case 6: {
                shift = 20;
                break;
            }
            case 7: {
                shift = 16;
                break;
            }
            case 8: {
                shift = 35;
                break;
            }
            case 9: {
                shift = 48;
                break;
            }
            case 10: {
                shift = 1;
                break;
            }
            case 11: {
                shift = 55;
                break;
            }
            case 12: {
                shift = 42;
                break;
            }
            case 13: {
                shift = 9;
                break;
            }
            case 14: {
                shift = 21;
                break;
            }
            case 15: {
                shift = 56;
                break;
            }
            case 16: {
                shift = 4;
                break;
            }
            case 17: {
                shift = 49;
                break;
            }
            case 18: {
                shift = 19;
                break;
            }
            case 19: {
                shift = 38;
                break;
            }
            case 20: {
                shift = 26;
                break;
            }
            case 21: {
                shift = 2;
                break;
            }
            case 22: {
                shift = 11;
                break;
            }
            case 23: {
                shift = 14;
                break;
            }
            case 24: {
                shift = 5;
                break;
            }
            case 25: {
                shift = 44;
                break;
            }
            case 26: {
                shift = 41;
                break;
            }
            case 27: {
                shift = 6;
                break;
            }
            case 28: {
                shift = 24;
                break;
            }
            case 29: {
                shift = 33;
                break;
            }
            case 30: {
                shift = 58;
                break;
            }
            case 31: {
                shift = 51;
                break;
            }
            case 32: {
                shift = 7;
                break;
            }
            case 33: {
                shift = 12;
                break;
            }
            case 34: {
                shift = 25;
                break;
            }
            case 35: {
                shift = 34;
                break;
            }
            case 36: {
                shift = 50;
                break;
            }
            case 37: {
                shift = 37;
                break;
            }
            case 38: {
                shift = 3;
                break;
            }
            case 39: {
                shift = 46;
                break;
            }
            case 40: {
                shift = 57;
                break;
            }
            case 41: {
                shift = 27;
                break;
            }
            case 42: {
                shift = 47;
                break;
            }
            case 43: {
                shift = 31;
                break;
            }
            case 44: {
                shift = 54;
                break;
            }
            case 45: {
                shift = 0;
                break;
            }
            case 46: {
                shift = 32;
                break;
            }
            case 47: {
                shift = 8;
                break;
            }
            case 48: {
                shift = 61;
                break;
            }
            case 49: {
                shift = 53;
                break;
            }
            case 50: {
                shift = 59;
                break;
            }
            case 51: {
                shift = 60;
                break;
            }
            case 52: {
                shift = 15;
                break;
            }
            case 53: {
                shift = 10;
                break;
            }
            case 54: {
                shift = 45;
                break;
            }
            case 55: {
                shift = 52;
                break;
            }
            case 56: {
                shift = 39;
                break;
            }
            case 57: {
                shift = 13;
                break;
            }
            case 58: {
                shift = 23;
                break;
            }
            case 59: {
                shift = 62;
                break;
            }
            case 60: {
                shift = 18;
                break;
            }
            case 61: {
                shift = 30;
                break;
            }
            case 62: {
                shift = 28;
                break;
            }
            default: {
                shift = 43;
                break;
            }
        }
        // Each 7-bit group, taken from the highest group down, minus the shift and wrapped by 128
        // gives one value from 0 to 127; for example a group of 10 with shift 17 gives -7, which
        // becomes 121.
        final int[] array = new int[6];
        for (int i = 0; i < 6; ++i) {
            int keyPart = (int)(n >>> 7 * (5 - i) & 0x7FL) - shift;
            if (keyPart < 0) {
                keyPart += 128;
            }
            array[i] = keyPart;
        }
        final char[] charArray = ((String)o).toCharArray();
        int m = 0;
        // The six values are XORed over the characters in rotation; a zero value stops the loop,
        // and the remaining characters are kept unchanged.
        while (m < charArray.length) {
            final int keyPart = array[m % array.length];
            if (keyPart == 0) {
                break;
            }
            charArray[m] ^= (char)keyPart;
            ++m;
        }
        BadgeWidget2.classNames[index] = new String(charArray);
        return index;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public double getWidth26() {
        return 200.0;
    }

    @Override
    public double getHeight27() {
        return 55.0;
    }

    @Override
    public void render() {
        // Every drawing call below uses this instance's getPosX and getPosY as its origin.
        final Painter s = createSurface(0.8);
        // The horizontal offset is half the extra height beyond 55: a height of 75 gives 10, and a
        // height of 55 gives 0.
        final double offsetX = (this.getHeight() - 55.0) / 2.0;
        // The session comes from the menu's currently selected item, and the cast requires that
        // item to be an ItemEntry.
        final CombatTarget session = ((ItemEntry)this.menu.getModel().getItems().get(this.menu.getIndex())).createSession();
        // The 56-unit border rectangle sits half a unit left of the 55-unit fill, leaving a
        // half-unit rim on the left, right and bottom.
        Draw.drawRect(this.getPosX() + offsetX - 0.5, this.getPosY() + 20.0 - 5.0, 56.0, 56.0, Defaults.borderColor);
        Draw.drawRect(this.getPosX() + offsetX, this.getPosY() + 20.0 - 5.0 + 0.5, 55.0, 55.0, Defaults.fillColor);
        // The entity is drawn only when a session exists and reports itself alive; otherwise the
        // empty frame remains.
        if (session != null && session.isAlive()) {
            // Game versions from 35 up use a 32 by 32 scaled sprite, and older ones render the
            // model at scale 2.
            if (GameVersion.getVersion() >= 35) {
                SpriteCache.drawEntitySpriteScaled(session, (float)(this.getPosX() + 55.0 / 2.0 - 10.0), (float)(this.getPosY() + 55.0 / 2.0), 32, 32, 1.0f);
            }
            else {
                Draw.drawModel(session, 2.0, this.getPosX() + 55.0 / 2.0 - 10.0, this.getPosY() + 55.0 / 2.0);
            }
        }
        // The label's prefix comes from a linked call site, followed by the one-based menu
        // position; index 0 shows as 1.
        final String string = linkedString(5451, 300500600285506L) + (this.menu.getIndex() + 1);
        s.drawColoredText(string, this.getPosX() + 5.0 + 55.0 / 2.0, this.getPosY() + 20.0 + 55.0 + s.getWidth(string), Defaults.textColor);
    }

    @Override
    public void onInput(final Event2 event2) {
    }

    @Override
    public void onUpdate5() {
    }

    /**
     * Keeps the menu reference for render and does no drawing or linking itself.
     */
    public BadgeWidget2(final Menu menu) {
        this.menu = menu;
    }

    /**
     * Slot 1 holds the primitive int class directly and its classNames slot is already set, so
     * decodeIndex and resolveClass return it at once; the other slots hold text for lazy decoding.
     */
    private static void initCache() {
        cache[0] = "";
        cache[1] = Integer.TYPE;
        classNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    static {
        // The arrays are sized to the number of entries, so every key's index bits must be below
        // 5.
        cache = new Object[5];
        classNames = new String[5];
        initCache();
    }

    /**
     * Unchecked cast of a generic type parameter that is erased at run time, so any Throwable,
     * checked ones included, is rethrown as it is; the RuntimeException return type lets callers
     * write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Links call-site slot 0 on first use with an (int, long) to String type and invokes it
     * exactly; a linkage error is stored too, so every later call rethrows the same error rather
     * than retrying.
     */
    private static String linkedString(final int p0, final long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Memoises in slot 1 a handle to this class's static method with the bootstrap signature; a
     * reflective failure is converted to the matching LinkageError and kept.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BadgeWidget2.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Standard bootstrap shape: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type of the label call site; invokeExact in linkedString needs exactly these int and long
     * parameters and this String return.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Memoises in slot 2 the handle that bootstrap places behind each new call site, with the same
     * error handling as bootstrapHandle.
     */
    private static MethodHandle dispatchHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, MethodHandles.lookup().findStatic(BadgeWidget2.class, "", dispatchType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The trailing Object[] receives the call arguments gathered by the asCollector used in
     * bootstrap.
     */
    private static MethodType dispatchType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    // Holds lazily linked call sites and handles, or the error raised while linking them
    private static final class CallSiteLinkage
    {
        /**
         * Three slots: 0 for the label call site, 1 for the bootstrap handle and 2 for the
         * dispatch handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet keeps whichever entry is stored first when threads race, and returns the
         * entry actually in the slot, so every caller sees one shared result.
         */
        static CallSiteLinkage keep(final int n, final Object value, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(n);
        }
        
        /**
         * A stored error is thrown on each access instead of the value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs a bootstrap handle and accepts only a CallSite whose target type equals the
         * requested type in array[2]; other failures become a BootstrapMethodError, while Errors
         * pass through unchanged.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (invokeWithArguments instanceof CallSite) {
                    if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return invokeWithArguments;
                }
                else {
                    throw new ClassCastException();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a handle with at least two parameters whose first is a Lookup, then passes the
         * result through identity on the class in array[2], which casts it to that class.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as it
         * is; otherwise the later checks override the earlier ones, and
         * IncompatibleClassChangeError covers any other kind.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause becomes the exception's own cause when it has one, and otherwise the
            // exception itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Same erased-cast rethrow as sneakyThrow, used by linkedString so that failures from the
         * linked target reach the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            cells = new AtomicReferenceArray<>(3);
        }
    }
}
