/*
 * Builds a panel on a LabelWidget3: the constructor sets a header, then registerHandlers fills the
 * entry list with a status bar and one ColorHud per rule from the application's rule store. Most
 * of the static code resolves classes, methods and fields from links packed into long values, then
 * turns them into method handles bound into MutableCallSites. The links index the shared static
 * arrays resolvedValues and classNames. decodeIndex turns an encoded entry into text, and
 * resolveClass, resolveMethod and resolveField replace the slot with the reflected object so later
 * lookups skip reflection. CallSiteLinkage keeps write-once cells for bootstrap handles, call
 * sites and their failures.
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

/**
 * Entries are built in the constructor and rebuilt on each registerHandlers call; every static
 * member serves the reflective linking path.
 */
public class DynamicLinker21 extends Suspension<LabelWidget3> {

    /**
     * Each slot starts as a String, which marks it as still to be resolved, or as a ready Class.
     * After the first successful lookup it is overwritten with the resolved Class, Method or
     * Field.
     */
    private static final Object[] resolvedValues = new Object[5];
    /**
     * Decoded text per slot. A non-null entry tells decodeIndex that decoding already happened, so
     * each slot is decoded at most once.
     */
    private static final String[] classNames = new String[5];

    static {
        // Must run before any link is resolved, because decodeIndex and the resolvers read both
        // arrays.
        initTables();
    }

    /**
     * Depth-first search: checks the type's own declared methods, then recurses into each
     * superinterface in declaration order and returns the first match, or null when the whole
     * interface tree has none.
     */
    private static Method findMethodInInterfaces(final Class type, final String methodName, final Class returnType, final int paramCnt, final Class[] paramTypes) {
        Method method = findDeclaredMethod(type, methodName, returnType, paramCnt, paramTypes);
        if(method != null) return method;
        Class[] intfs = type.getInterfaces();
        if(intfs != null) {
            for(int i=0; i<intfs.length; i++) {
                method = findMethodInInterfaces(intfs[i], methodName, returnType, paramCnt, paramTypes);
                if(method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    // Decodes the encoded entry selected by the upper bits of the link once, using a key taken from the lower bits.
    private static int decodeIndex(final long link) {
        // The top 18 bits select the slot; with five slots, only values 0 to 4 stay inside the
        // arrays.
        int index = (int)(link >>> 46);
        if(classNames[index] != null) return index;
        Object locator = resolvedValues[index];
        // The slot already holds a resolved object, such as int.class at index 1, so there is
        // nothing to decode.
        if(!(locator instanceof String)) return index;
        int originOffset = 0;
        // Bits 42 to 47 give a value from 0 to 63 that picks an offset from this fixed table; 63
        // falls through to the default.
        switch((int)((link >>> 42) & 63)) {
        case 0: originOffset = 45; break;
        case 1: originOffset = 34; break;
        case 2: originOffset = 36; break;
        case 3: originOffset = 59; break;
        case 4: originOffset = 16; break;
        case 5: originOffset = 42; break;
        case 6: originOffset = 41; break;
        case 7: originOffset = 38; break;
        case 8: originOffset = 40; break;
        case 9: originOffset = 54; break;
        case 10: originOffset = 52; break;
        case 11: originOffset = 14; break;
        case 12: originOffset = 13; break;
        case 13: originOffset = 19; break;
        case 14: originOffset = 55; break;
        case 15: originOffset = 5; break;
        case 16: originOffset = 53; break;
        case 17: originOffset = 49; break;
        case 18: originOffset = 17; break;
        case 19: originOffset = 58; break;
        case 20: originOffset = 61; break;
        case 21: originOffset = 57; break;
        case 22: originOffset = 27; break;
        case 23: originOffset = 37; break;
        case 24: originOffset = 26; break;
        case 25: originOffset = 47; break;
        case 26: originOffset = 10; break;
        case 27: originOffset = 7; break;
        case 28: originOffset = 0; break;
        case 29: originOffset = 18; break;
        case 30: originOffset = 60; break;
        case 31: originOffset = 32; break;
        case 32: originOffset = 24; break;
        case 33: originOffset = 15; break;
        case 34: originOffset = 28; break;
        case 35: originOffset = 20; break;
        case 36: originOffset = 30; break;
        case 37: originOffset = 44; break;
        case 38: originOffset = 8; break;
        case 39: originOffset = 1; break;
        case 40: originOffset = 31; break;
        case 41: originOffset = 29; break;
        case 42: originOffset = 9; break;
        case 43: originOffset = 46; break;
        case 44: originOffset = 48; break;
        case 45: originOffset = 35; break;
        case 46: originOffset = 50; break;
        case 47: originOffset = 33; break;
        case 48: originOffset = 62; break;
        case 49: originOffset = 39; break;
        case 50: originOffset = 51; break;
        case 51: originOffset = 2; break;
        case 52: originOffset = 43; break;
        case 53: originOffset = 63; break;
        case 54: originOffset = 23; break;
        case 55: originOffset = 11; break;
        case 56: originOffset = 3; break;
        case 57: originOffset = 21; break;
        case 58: originOffset = 56; break;
        case 59: originOffset = 12; break;
        case 60: originOffset = 4; break;
        case 61: originOffset = 6; break;
        case 62: originOffset = 22; break;
        default: originOffset = 25; break;
        }
        final int length;
        // Six 7-bit keys are cut from the low 42 bits, most significant group first.
        final int[] keys = new int[(length = 6)];
        for(int i=0; i<length; i++) {
            // The subtraction wraps into 0..127: a group of 10 with offset 45 gives 10 - 45 = -35,
            // plus 128 = 93.
            keys[i] = (int)(link >>> (7 * (5 - i)) & 127) - originOffset;
            if(keys[i] < 0) keys[i] += 128;
        }
        final char[] chars = ((String)locator).toCharArray();
        for(int i=0; i<chars.length; i++) {
            final int key = keys[i % keys.length];
            // A zero key ends decoding, so every character from this position on keeps its encoded
            // value.
            if(key == 0) {
                break;
            }
            // Keys repeat every six characters, so character 7 (index 6) uses keys[0] again.
            chars[i] ^= key;
        }
        // Only the text is cached here; resolvedValues keeps the String until a resolver swaps in
        // the reflected object.
        classNames[index] = new String(chars);
        return index;
    }

    /**
     * Matches need the exact name, the identical return Class and identical parameter Classes in
     * order, compared by reference, so subtypes and boxed types never match. Only declared members
     * are checked; the first match in getDeclaredMethods order wins.
     */
    private static Method findDeclaredMethod(final Class type, final String methodName, final Class returnType, final int paramCnt, final Class[] paramTypes) {
        for(Method m : type.getDeclaredMethods()) {
            if(m.getName().equals(methodName) && m.getReturnType() == returnType) {
                Class[] pts = m.getParameterTypes();
                if(pts.length == paramCnt) {
                    boolean matches = true;
                    for(int i=0; i<paramCnt; i++) {
                        if(pts[i] != paramTypes[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if(matches) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * On first use the decoded text goes to Class.forName and the loaded Class replaces the String
     * in its slot. Any load failure becomes a RuntimeException carrying only the failure's
     * toString.
     */
    private static Class resolveClass(final long link) {
        Class clazz = null;
        final int index = decodeIndex(link);
        Object locator = resolvedValues[index];
        try {
            if(locator instanceof String) {
                clazz = Class.forName(classNames[index]);
                resolvedValues[index] = clazz;
                return clazz;
            }
        } catch(Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        // The slot was already resolved, for example int.class at index 1 or a Class cached by an
        // earlier call.
        clazz = (Class)locator;
        return clazz;
    }

    private static MethodHandle createMethodHandle(final MethodHandles.Lookup lookup, final MutableCallSite mcs, final String tag, final MethodType methodType, final long link) {
        // Only the first character of the tag decides the handle kind. The four field tags pick
        // getter, setter, static getter or static setter. For methods, one tag gives a virtual
        // handle, one a static handle, and any other tag a special one.
        final char type = tag.charAt(0);
        Method m = null;
        Field f = null;
        try {
            MethodHandle mh;
            if(type == 'G' || type == 'm' || type == 'D' || type == '\u00cc') {
                f = resolveField(link);
                final Class<?> declaringClass = f.getDeclaringClass();
                final String fieldName = f.getName();
                final Class<?> fieldType = f.getType();
                if(type == 'G') {
                    mh = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if(type == 'm') {
                    mh = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if(type == 'D') {
                    mh = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    mh = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                m = resolveMethod(link);
                final Class<?> declaringClass = m.getDeclaringClass();
                final String methodName = m.getName();
                // The type is rebuilt from the reflected Method so the lookup matches the resolved
                // signature rather than the call site's type.
                final MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if(type == '\u00cf') {
                    mh = lookup.findVirtual(declaringClass, methodName, mt);
                } else if(type == 'b') {
                    mh = lookup.findStatic(declaringClass, methodName, mt);
                } else {
                    // findSpecial uses the declaring class as special caller; the lookup needs
                    // private access there or it throws IllegalAccessException.
                    mh = lookup.findSpecial(declaringClass, methodName, mt, declaringClass);
                }
            }
            // The trailing long argument carries the link and is not passed on to the target.
            mh = MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);
            return mh;
        } catch(Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // The message names the resolved member. It shows " null " when resolution itself
            // threw before f or m was assigned.
            sb.append(ex.getClass().getName()).append(" : ").append((f != null) ? f.toString() : ((m != null) ? m.toString() : " null ")).append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    public void registerHandlers() {
        // Clearing first makes repeated calls rebuild the list instead of appending duplicates.
        clearEntries();
        addEntry(new StatusBar(decodeConstant(1886, 344782630966464L)));
        // One ColorHud per rule, in the store's iteration order, each with a RuleAction bound to
        // this panel and that rule; the status bar always comes first.
        for(ScanRule rule : AppContext2.INSTANCE.getRuleStore().getRules()) {
            final ColorHud tt = new ColorHud(rule);
            tt.setAction(new RuleAction(this, rule));
            addEntry(tt);
        }
    }

    private static void initTables() {
        Object[] values = resolvedValues;
        values[0] = "";
        // Index 1 starts resolved, so decodeIndex and resolveClass return int.class for it without
        // decoding; the other slots hold Strings and wait for decoding.
        values[1] = int.class;
        classNames[1] = "java/lang/Integer";
        values[2] = "";
        values[3] = "";
        values[4] = "";
    }

    /**
     * Needs the exact name and the identical type Class among declared fields only; inherited
     * fields are handled by the callers' walk.
     */
    private static Field findDeclaredField(final Class type, final String fieldName, final Class fieldType) {
        for(Field f : type.getDeclaredFields()) {
            if(f.getName().equals(fieldName) && f.getType() == fieldType) return f;
        }
        return null;
    }

    // The decoded entry holds the owner class, the method name, the parameter types and the return type, separated by '\b'.
    private static Method resolveMethod(final long link) {
        // Decoding must precede reading classNames, which decodeIndex fills for this slot.
        final int index = decodeIndex(link);
        Object locator = resolvedValues[index];
        if(locator instanceof String) {
            String info = classNames[index];
            int slashIndex = info.indexOf('\b');
            // The first segment is a base-36 number that is itself a link, resolved through
            // resolveClass; for example "1z" parses to 71.
            final long classLocator = Long.parseLong(info.substring(0, slashIndex), 36);
            final Class clazz = resolveClass(classLocator);
            int slashIndex0 = slashIndex;
            slashIndex = info.indexOf('\b', slashIndex0+1);
            final String methodName = info.substring(slashIndex0+1, slashIndex);
            slashIndex0 = slashIndex;
            int cnt = -1;
            int searchFrom = slashIndex0;
            // Counts the segments after the name, each ended by '\b'. For "A\bname\bP1\bP2\bR\b"
            // this gives cnt = 3: two parameters and the return type last. Every type segment,
            // including the last, needs its trailing separator, or the substring call in the
            // following loop fails.
            do {
                cnt++;
                searchFrom++;
            } while((searchFrom = info.indexOf('\b', searchFrom)) > -1);
            final Class[] paramTypes = new Class[cnt - 1];
            Class returnType = null;
            int start = slashIndex0 + 1;
            for(int i=0; i<cnt; i++) {
                final int end = info.indexOf('\b', start);
                // Each segment is resolved in turn; after the loop returnType holds the last one,
                // and the earlier ones fill paramTypes.
                returnType = resolveClass(Long.parseLong(info.substring(start, end), 36));
                if(i < paramTypes.length) {
                    paramTypes[i] = returnType;
                }
                start = end + 1;
            }
            Class queryClass = clazz;
            // First pass: declared methods up the superclass chain, stopping at java.lang.Object.
            // For an interface, getSuperclass returns null, so the class from the fixed link is
            // taken and the pass ends.
            while(true) {
                Method method = findDeclaredMethod(queryClass, methodName, returnType, paramTypes.length, paramTypes);
                if(method != null) {
                    resolvedValues[index] = method;
                    return method;
                } else if(queryClass.getName().equals("java.lang.Object")) {
                    break;
                } else {
                    queryClass = queryClass.getSuperclass();
                    if(queryClass == null) {
                        queryClass = resolveClass(214076262807968L);
                        break;
                    }
                }
            }
            // Second pass over the same chain, searching each level's interfaces recursively, so a
            // method declared in any superclass wins over an interface method.
            queryClass = clazz;
            do {
                Class[] intfs = queryClass.getInterfaces();
                if(intfs != null) {
                    for(int i=0; i<intfs.length; i++) {
                        final Method method = findMethodInInterfaces(intfs[i], methodName, returnType, paramTypes.length, paramTypes);
                        if(method != null) {
                            resolvedValues[index] = method;
                            return method;
                        }
                    }
                }
                if(queryClass.getName().equals("java.lang.Object")) {
                    break;
                }
                queryClass = queryClass.getSuperclass();
                if(queryClass == null) {
                    // A null superclass continues the walk from the class behind the fixed link;
                    // the loop ends only on reaching java.lang.Object.
                    queryClass = resolveClass(214076262807968L);
                }
            } while(true);
            final StringBuffer sb = new StringBuffer();
            // No match anywhere: the message lists the owner, return type, name and
            // comma-separated parameter types.
            sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for(int i=0; i<paramTypes.length; i++) {
                sb.append(paramTypes[i].getName());
                if(i+1 < paramTypes.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)locator;
    }

    // The decoded entry holds the owner class, the field name and the field type, separated by '\b'.
    private static Field resolveField(final long link) {
        // Unlike methods, the field type segment runs to the end of the text with no trailing
        // separator. Each level checks declared fields first and then interfaces before climbing,
        // so an interface field at a lower level beats a superclass's declared field.
        final int index = decodeIndex(link);
        Object locator = resolvedValues[index];
        if(locator instanceof String) {
            String info = classNames[index];
            int slashIndex = info.indexOf('\b');
            final long classLocator = Long.parseLong(info.substring(0, slashIndex), 36);
            final Class clazz = resolveClass(classLocator);
            int slashIndex0 = slashIndex;
            slashIndex = info.indexOf('\b', slashIndex0+1);
            final String fieldName = info.substring(slashIndex0+1, slashIndex);
            final Class fieldType = resolveClass(Long.parseLong(info.substring(slashIndex+1), 36));
            Class queryClass = clazz;
            while(true) {
                Field f = findDeclaredField(queryClass, fieldName, fieldType);
                if(f != null) {
                    resolvedValues[index] = f;
                    return f;
                }
                Class[] intfs = queryClass.getInterfaces();
                if(intfs != null) {
                    for(int i=0; i<intfs.length; i++) {
                        final Field f0 = findFieldInInterfaces(intfs[i], fieldName, fieldType);
                        if(f0 != null) {
                            resolvedValues[index] = f0;
                            return f0;
                        }
                    }
                }
                if(queryClass.getName().equals("java.lang.Object")) {
                    break;
                }
                queryClass = queryClass.getSuperclass();
                if(queryClass == null) {
                    // Same null fallback as in resolveMethod; the walk stops once java.lang.Object
                    // is reached.
                    queryClass = resolveClass(214076262807968L);
                }
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field)locator;
    }

    /**
     * Depth-first like findMethodInInterfaces: own declared fields first, then each superinterface
     * in order; null when none matches.
     */
    private static Field findFieldInInterfaces(final Class type, final String fieldName, final Class fieldType) {
        Field f = findDeclaredField(type, fieldName, fieldType);
        if(f != null) return f;
        Class[] intfs = type.getInterfaces();
        if(intfs != null) {
            for(int i=0; i<intfs.length; i++) {
                f = findFieldInInterfaces(intfs[i], fieldName, fieldType);
                if(f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public DynamicLinker21(final LabelWidget3 containerWidget) {
        super(containerWidget);
        // The header is built from a decoded constant and the widget's current value, with a
        // HeaderAction tied to this panel and the widget.
        setHeader(new LabelWidget5(this, decodeConstant2(1885, 344782630966464L), containerWidget.getValue()).setAction(new HeaderAction(this, containerWidget)));
        // Runs after the header is set, so a newly built panel already holds its entries.
        registerHandlers();
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        // The first target collects all call arguments into an Object[] and binds lookup, call
        // site, name and type in front. explicitCastArguments adapts it to the exact invoked type,
        // which a MutableCallSite target must have.
        final MutableCallSite mutableCallSite = new MutableCallSite(invokedType);
        try {
            final MethodHandle target = invokeMethod().asCollector(Object[].class, invokedType.parameterCount());
            MethodHandle result = MethodHandles.insertArguments(target, 0, caller, mutableCallSite, invokedName, invokedType);
            result = MethodHandles.explicitCastArguments(result, invokedType);
            mutableCallSite.setTarget(result);
            return mutableCallSite;
        } catch(Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(invokedName).append(" : ").append(invokedType.toString()).toString(), e);
        }
    }

    private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String tag, final MethodType methodType, final Object[] args) {
        try {
            // The link must be the last argument, boxed as a Long; a different type fails the cast
            // and is rethrown.
            final long link = (long)args[args.length - 1];
            final MethodHandle mh = createMethodHandle(lookup, mutableCallSite, tag, methodType, link);
            // Relinks the site so later calls go straight to the member without reflection or
            // decoding.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
            // This first call still finishes through the spreader with every argument; the dropped
            // long parameter absorbs the link.
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch(Throwable t0) {
            throw rethrow(t0);
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave unwrapped. It never returns,
     * and its return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Cell 0 caches the call site, or the LinkageError from building it, which get then rethrows
     * on every later call. The target is invoked with exactly (int, long) returning String, as
     * invokeExact requires.
     */
    private static String decodeConstant(int link, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if(linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.makeSite(bootstrapMethod(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(link, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle; a ReflectiveOperationException is mapped to the matching
     * LinkageError before it is stored.
     */
    private static MethodHandle bootstrapMethod() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if(linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DynamicLinker21.class, "", callSiteType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Bootstrap shape: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType callSiteType() {
        Class<?>[] argTypes = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(CallSite.class, argTypes);
    }

    /**
     * Shape of the decoding call sites: (int, long) returning String; makeSite checks each target
     * against it.
     */
    private static MethodType stringType() {
        Class<?>[] argTypes = {
            int.class,
            long.class
        };
        return MethodType.methodType(String.class, argTypes);
    }

    /**
     * Same as decodeConstant but uses cell 2, so the two sites and their failures are kept apart.
     */
    private static String decodeConstant2(int link, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if(linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.makeSite(bootstrapMethod(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(link, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.passThrough(t);
        }
    }

    /**
     * Cell 3 caches the handle that bootstrapCallSite wraps; its type comes from invokeType.
     */
    private static MethodHandle invokeMethod() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if(linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(DynamicLinker21.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(3, null, CallSiteLinkage.toLinkageError(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType invokeType() {
        // Matches invokeLinked's parameters in order, with the Object[] collecting the call's own
        // arguments.
        Class<?>[] argTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, argTypes);
    }

    /**
     * A write-once holder for either a value or the LinkageError met while producing it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result; a racing thread's result is discarded,
            // and both return the winner, so all callers see one outcome.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on every call, so a failed link stays failed.
            if(error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the expected MethodType. A result that is not a CallSite, or whose target
         * type differs, becomes a BootstrapMethodError; an Error thrown inside passes through
         * unchanged.
         */
        static Object makeSite(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if(site instanceof CallSite) {
                    if(!((CallSite)site).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return site;
                } else {
                    throw new ClassCastException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object makeConstant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two bootstrap parameters with Lookup first; the result is
                // converted to the Class in args[2] through an identity handle.
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            LinkageError error;
            // An existing LinkageError cause is reused as is. Otherwise
            // IncompatibleClassChangeError is the default, replaced by the error type that matches
            // IllegalAccessException, NoSuchMethodException or NoSuchFieldException.
            if(e.getCause() instanceof LinkageError) {
                error = (LinkageError)e.getCause();
            } else {
                error = new IncompatibleClassChangeError(e.getMessage());
                if(e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }
                if(e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }
                if(e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }
                // The cause becomes the original exception's cause, or the exception itself when
                // it has none.
                error.initCause(e.getCause() == null ? e : e.getCause());
            }
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, for use by the cell-based call sites.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T)t;
        }
    }
}
