/*
 * Sums the heights of a panel's active children and reads primary and secondary values from its
 * value model, while its label comes from a call site linked on first use. resolveString links
 * that site once by running bootstrap, which binds a MutableCallSite to a handle typed like
 * dispatch; dispatch then resolves a method or field from the trailing long key, retargets the
 * site and invokes it. Keys go through decodeString, which fills shared static slots in
 * decodedStrings and constants, and the resolvers replace a slot's string with the Class, Method
 * or Field found. Linkage cells keep the first handle or error stored.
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

public class TotalCalculator extends ScrollPanel2 {

    /**
     * Field initialisers run right after super() returns, so the holder already exists when the
     * constructor body sets its value and attaches it.
     */
    private final StateHolder state = new StateHolder(this);

    /**
     * Order matters: the value is stored in the holder before the holder is attached, and the
     * label is set last. The label call is the first use of resolveString here, so a failure to
     * link its call site surfaces as an error thrown from this constructor.
     */
    public TotalCalculator(double value) {
        super();
        state.setValue(value);
        attachState(state);
        // The int and the long are passed unchanged to the call site target; the long travels as
        // the last argument, which is where dispatch reads its key.
        getValueModel().setLabel(resolveString(6254, 301700831530946L));
    }

    /**
     * Read from the value model on every call; this panel keeps no copy.
     */
    @Override
    public double getPrimaryValue() {
        return getValueModel().getPrimary();
    }

    @Override
    public double getSecondaryValue() {
        return getValueModel().getSecondary();
    }

    /**
     * Returns 0.0 when the panel is disabled; otherwise only active children count, so no children
     * or none active also gives 0.0. Example: active heights 10 and 5 plus an inactive 7 give
     * 15.0.
     */
    public double sumActiveItems() {
        try {
            if (!isEnabled()) {
                return 0.0;
            }
        } catch (PanelException exception) {
            // passThrough hands back the same object, so the caller sees the original
            // PanelException, not a wrapper.
            throw passThrough(exception);
        }
        double sum = 0.0;
        for (Cell cell : getChildren()) {
            if (cell.isActive()) {
                sum += cell.getHeight();
            }
        }
        return sum;
    }

    @Override
    public void onEvent(Event2 event) {
    }

    @Override
    public void onUpdate3() {
    }

    @Override
    public void step() {
    }

    @Override
    public void paint() {
    }

    public void initContent() {
    }


    /**
     * Slot i holds the text worked out for key slot i; once non-null, decodeString returns the
     * index without redoing the work.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Each slot starts as a raw String or a Class and is replaced by the Class, Method or Field
     * that the resolvers find for it, so later lookups return the cached object.
     */
    private static final Object[] constants = new Object[5];

    static {
        // Runs at class initialisation, after the two arrays exist, so the slots are filled before
        // any resolver or decodeString reads them.
        TotalCalculator.initConstants();
    }

    /**
     * Returns its argument so a caller can write throw passThrough(e) and rethrow the same
     * exception object.
     */
    private static PanelException passThrough(PanelException exception) {
        return exception;
    }

    // Decodes the string held in the slot selected by the key and returns that slot's index.
    private static int decodeString(long value) {
        // The top 18 bits of the key select the slot. A slot that already has text, or whose
        // constant is not a String, is returned at once without touching the rest of the key.
        int index = (int)(value >>> 46);
        if (TotalCalculator.decodedStrings[index] != null) {
            return index;
        }
        Object object = TotalCalculator.constants[index];
        if (!(object instanceof String)) {
            return index;
        }
        int offset;
        // The six bits starting at bit 42 pick the offset; cases cover 0 to 62, so only 63 reaches
        // the default.
        switch ((int)(value >>> 42 & 63L)) {
            case 0: {
                offset = 20;
                break;
            }
            case 1: {
                offset = 10;
                break;
            }
            case 2: {
                offset = 30;
                break;
            }
            case 3: {
                offset = 45;
                break;
            }
            case 4: {
                offset = 33;
                break;
            }
            case 5: {
                offset = 12;
                break;
            }
            case 6: {
                offset = 8;
                break;
            }
            case 7: {
                offset = 50;
                break;
            }
            case 8: {
                offset = 3;
                break;
            }
            case 9: {
                offset = 54;
                break;
            }
            case 10: {
                offset = 32;
                break;
            }
            case 11: {
                offset = 43;
                break;
            }
            case 12: {
                offset = 62;
                break;
            }
            case 13: {
                offset = 46;
                break;
            }
            case 14: {
                offset = 13;
                break;
            }
            case 15: {
                offset = 14;
                break;
            }
            case 16: {
                offset = 9;
                break;
            }
            case 17: {
                offset = 18;
                break;
            }
            case 18: {
                offset = 17;
                break;
            }
            case 19: {
                offset = 6;
                break;
            }
            case 20: {
                offset = 59;
                break;
            }
            case 21: {
                offset = 61;
                break;
            }
            case 22: {
                offset = 41;
                break;
            }
            case 23: {
                offset = 4;
                break;
            }
            case 24: {
                offset = 28;
                break;
            }
            case 25: {
                offset = 24;
                break;
            }
            case 26: {
                offset = 15;
                break;
            }
            case 27: {
                offset = 60;
                break;
            }
            case 28: {
                offset = 27;
                break;
            }
            case 29: {
                offset = 48;
                break;
            }
            case 30: {
                offset = 1;
                break;
            }
            case 31: {
                offset = 21;
                break;
            }
            case 32: {
                offset = 35;
                break;
            }
            case 33: {
                offset = 26;
                break;
            }
            case 34: {
                offset = 23;
                break;
            }
            case 35: {
                offset = 31;
                break;
            }
            case 36: {
                offset = 25;
                break;
            }
            case 37: {
                offset = 7;
                break;
            }
            case 38: {
                offset = 51;
                break;
            }
            case 39: {
                offset = 47;
                break;
            }
            case 40: {
                offset = 63;
                break;
            }
            case 41: {
                offset = 39;
                break;
            }
            case 42: {
                offset = 58;
                break;
            }
            case 43: {
                offset = 5;
                break;
            }
            case 44: {
                offset = 34;
                break;
            }
            case 45: {
                offset = 49;
                break;
            }
            case 46: {
                offset = 40;
                break;
            }
            case 47: {
                offset = 57;
                break;
            }
            case 48: {
                offset = 44;
                break;
            }
            case 49: {
                offset = 19;
                break;
            }
            case 50: {
                offset = 0;
                break;
            }
            case 51: {
                offset = 22;
                break;
            }
            case 52: {
                offset = 55;
                break;
            }
            case 53: {
                offset = 29;
                break;
            }
            case 54: {
                offset = 37;
                break;
            }
            case 55: {
                offset = 42;
                break;
            }
            case 56: {
                offset = 11;
                break;
            }
            case 57: {
                offset = 56;
                break;
            }
            case 58: {
                offset = 53;
                break;
            }
            case 59: {
                offset = 38;
                break;
            }
            case 60: {
                offset = 52;
                break;
            }
            case 61: {
                offset = 36;
                break;
            }
            case 62: {
                offset = 2;
                break;
            }
            default: {
                offset = 16;
            }
        }
        // The low 42 bits hold six 7-bit fields, highest first; each has the offset subtracted and
        // is wrapped back into 0..127, e.g. a field of 5 with offset 20 gives 5 - 20 + 128 = 113.
        int[] bytes = new int[6];
        for (int i = 0; i < 6; ++i) {
            int shift = 5 - i;
            bytes[i] = (int)(value >>> 7 * shift & 127L) - offset;
            if (bytes[i] >= 0) continue;
            bytes[i] = bytes[i] + 128;
        }
        // Characters are XORed with the six values in turn, cycling every six characters; a zero
        // value ends the loop, leaving the remaining characters as they were.
        char[] chars = ((String)object).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int xorValue = bytes[i % bytes.length];
            if (xorValue == 0) break;
            chars[i] ^= xorValue;
        }
        // Storing the result makes the slot's text final; the next call for this index returns at
        // the first check.
        TotalCalculator.decodedStrings[index] = new String(chars);
        return index;
    }

    /**
     * Slot 1 already holds both a Class and its text, so decodeString returns its index at once
     * and resolveClass hands back that Class without loading anything.
     */
    private static void initConstants() {
        TotalCalculator.constants[0] = "*7.";
        TotalCalculator.constants[1] = Integer.TYPE;
        TotalCalculator.decodedStrings[1] = "java/lang/Integer";
        TotalCalculator.constants[2] = "";
        TotalCalculator.constants[3] = "";
        TotalCalculator.constants[4] = "";
    }


    /**
     * invokeExact in resolveString needs this exact shape, (int, long) returning String, to match
     * its arguments and cast.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Links cell 0 on first use by running the bootstrap handle with this class's lookup; a
     * LinkageError is stored instead of a site, so every later call rethrows that same error from
     * get() and linking is not retried.
     */
    private static String resolveString(int value0, long value1) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linkage.site rejects a result that is not a CallSite or whose target type
                // differs from stringSiteType.
                linkage = Linkage.keep(0, Linkage.site(TotalCalculator.bootstrapHandle(), MethodHandles.lookup(), "", TotalCalculator.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // The current target is read on each call, so once dispatch retargets the mutable
            // site, later calls go straight to the resolved handle.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(value0, value1);
        }
        catch (Throwable throwable) {
            // Any throwable, checked or not, leaves unwrapped through Linkage.pass.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * The standard bootstrap shape (lookup, name, type to CallSite); bootstrapHandle looks up a
     * static method of this type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Runs the key through decodeString, then loads the class named by the slot's text and caches
     * the Class in place of the string, so each later call returns it directly. A load failure
     * becomes a RuntimeException carrying only the original exception's text.
     */
    private static Class resolveClass(long value) {
        int index = TotalCalculator.decodeString(value);
        Object cached = TotalCalculator.constants[index];
        Class resolved;
        try {
            if (cached instanceof String) {
                TotalCalculator.constants[index] = resolved = Class.forName(TotalCalculator.decodedStrings[index]);
                return resolved;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        resolved = (Class)cached;
        return resolved;
    }

    /**
     * The target is the handle from dispatchHandle: asCollector gathers all call arguments into
     * one Object[], and insertArguments binds lookup, site, name and type in front.
     * explicitCastArguments then adapts boxed arguments and the Object result to the site's own
     * type, so a (int, long)String site accepts primitive calls.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle target = TotalCalculator.dispatchHandle().asCollector(Object[].class, methodType.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, mutableCallSite, name, methodType);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
        }
        catch (Exception bindError) {
            // The message carries the site name and type so a failed bind can be traced to its
            // call site.
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), bindError);
        }
        return mutableCallSite;
    }

    /**
     * Matches dispatch's parameter list; the trailing Object[] is the array that asCollector fills
     * in bootstrap.
     */
    private static MethodType dispatchType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    /**
     * Scans only the class's own declared methods and compares return and parameter types by
     * identity, so a subtype or boxed type does not match; null when nothing matches.
     * parameterTypes must have at least parameterCount entries.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            Class[] declaredTypes;
            if (!method.getName().equals(name) || method.getReturnType() != returnType || (declaredTypes = method.getParameterTypes()).length != parameterCount) continue;
            boolean matches = true;
            for (int j = 0; j < parameterCount; ++j) {
                if (declaredTypes[j] == parameterTypes[j]) continue;
                matches = false;
                break;
            }
            if (!matches) continue;
            return method;
        }
        return null;
    }

    // Looks in the class itself, then recursively in the interfaces it extends.
    private static Method findInheritedMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = TotalCalculator.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        // Depth-first: the first interface branch that yields a match wins, so interface order
        // decides between two candidates.
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method inherited = TotalCalculator.findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // The descriptor holds the owner key, the name and the parameter and return type keys, separated by '\b'.
    private static Method resolveMethod(long key) {
        int index = TotalCalculator.decodeString(key);
        Object cached = TotalCalculator.constants[index];
        // A slot that already holds a Method skips parsing and returns the cached object.
        if (cached instanceof String) {
            String descriptor = TotalCalculator.decodedStrings[index];
            // The owner key is base-36 text before the first '\b' character (code 8).
            int start = descriptor.indexOf(8);
            Class owner = TotalCalculator.resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            // Counts type keys after the name: each pass steps past one separator, so the count
            // equals the separators after the name, which requires a trailing separator after the
            // last key. Example: keys A, B, R give typeCount 3, parameterCount 2.
            int typeCount = -1;
            int position = end;
            do {
                typeCount++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int cursor = end + 1;
            // Each key is resolved through resolveClass and stored in returnType, so after the
            // loop returnType holds the last key while only the first parameterCount keys go into
            // parameterTypes.
            for (int k = 0; k < typeCount; ++k) {
                int next = descriptor.indexOf(8, cursor);
                returnType = TotalCalculator.resolveClass(Long.parseLong(descriptor.substring(cursor, next), 36));
                if (k < parameterCount) {
                    parameterTypes[k] = returnType;
                }
                cursor = next + 1;
            }
            // First pass walks the superclass chain from the owner, checking declared methods
            // only, up to and including java.lang.Object; a null superclass, as for an interface
            // owner, resolves the class for the fixed key and ends the pass.
            Class current = owner;
            while (true) {
                Method method = TotalCalculator.findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    TotalCalculator.constants[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    TotalCalculator.resolveClass(258698098574520L);
                    break;
                }
            }
            // Second pass checks the interfaces of each class on the chain, recursing into their
            // superinterfaces, and ends after java.lang.Object; when the chain reaches null, the
            // class from the fixed key is searched next.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = TotalCalculator.findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            TotalCalculator.constants[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = TotalCalculator.resolveClass(258698098574520L);
                }
            }
            // Reached only when neither pass finds a match; the message lists owner, return type,
            // name and comma-separated parameter type names.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int k = 0;
            while (k < parameterCount) {
                stringBuffer.append(parameterTypes[k].getName());
                if (++k < parameterCount) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)cached;
    }

    /**
     * Caches in cell 2 a static handle of this class with dispatchType's shape. A reflective
     * failure is mapped to a LinkageError by Linkage.failure and stored, so every later call
     * rethrows it from get().
     */
    private static MethodHandle dispatchHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(TotalCalculator.class, "", TotalCalculator.dispatchType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Same caching as dispatchHandle, but in cell 1 and with bootstrapType's shape; resolveString
     * uses the handle to link cell 0.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(TotalCalculator.class, "", TotalCalculator.bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    // Resolves the target on first call, rebinds the call site to it and invokes it.
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, Object[] arguments) {
        // The key is the last call argument, boxed to Long by the collector; the cast fails if the
        // site's last parameter is not a long.
        try {
            long key = (Long)arguments[arguments.length - 1];
            MethodHandle mh = TotalCalculator.resolveHandle(lookup, mutableCallSite, name, methodType, key);
            // After this retarget, later calls on the site reach the resolved handle directly and
            // do not come back here.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
            // This first call is completed by spreading the collected arguments into the new
            // handle, which ignores the trailing key.
            Object result = mh.asSpreader(Object[].class, arguments.length).invoke(arguments);
            return result;
        }
        catch (Throwable throwable) {
            // Checked throwables from the target escape unwrapped.
            throw TotalCalculator.rethrowUnchecked(throwable);
        }
    }

    // The first character of the name selects the kind of access: field getters and setters or method calls.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, long key) {
        MethodHandle methodHandle;
        Method method = null;
        Field field = null;
        char c = name.charAt(0);
        try {
            if (c != '\u00a2' && c != '\u00e8' && c != '$' && c != '\u00c9') {
                method = TotalCalculator.resolveMethod(key);
                Class<?> owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == 'K') {
                    methodHandle = lookup.findVirtual(owner, methodName, targetType);
                } else if (c == 'z') {
                    methodHandle = lookup.findStatic(owner, methodName, targetType);
                } else {
                    methodHandle = lookup.findSpecial(owner, methodName, targetType, owner);
                }
            } else {
                field = TotalCalculator.resolveField(key);
                Class<?> owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (c == '\u00a2') {
                    methodHandle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (c == '\u00e8') {
                    methodHandle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (c == '$') {
                    methodHandle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            }
            // Adds an ignored long at the site's last position, where the key sits;
            // explicitCastArguments in dispatch needs the same arity, so the looked-up handle must
            // take exactly the site's other parameters.
            methodHandle = MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            // The message names the exception class and the field or method found so far, or "
            // null " when resolving the key itself failed.
            throw new RuntimeException(ex.getClass().getName() + " : " + (field != null ? field.toString() : (method != null ? method.toString() : " null ")) + " : " + ex.toString());
        }
        return methodHandle;
    }

    // The descriptor holds the owner key, the field name and the field type key, separated by '\b'.
    private static Field resolveField(long key) {
        // A slot that already holds a Field is returned from the cache. The owner key ends at the
        // first separator, the name at the second, and the field type key runs to the end, so no
        // trailing separator is read.
        int index = TotalCalculator.decodeString(key);
        Object cached = TotalCalculator.constants[index];
        if (cached instanceof String) {
            String descriptor = TotalCalculator.decodedStrings[index];
            int start = descriptor.indexOf(8);
            Class<?> owner = TotalCalculator.resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            start++;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            end++;
            Class<?> fieldType = TotalCalculator.resolveClass(Long.parseLong(descriptor.substring(end), 36));
            // Each class on the chain is checked for a declared field, then its interfaces
            // recursively; at java.lang.Object with no match a RuntimeException names owner, type
            // and field. A null superclass is replaced by the class for the fixed key.
            Class<?> current = owner;
            while (true) {
                Field field = TotalCalculator.findDeclaredField(current, name, fieldType);
                if (field != null) {
                    TotalCalculator.constants[index] = field;
                    return field;
                }
                Class<?>[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited = TotalCalculator.findInheritedField(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            TotalCalculator.constants[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = TotalCalculator.resolveClass(258698098574520L);
                }
            }
        }
        return (Field)cached;
    }

    /**
     * Only the class's own fields, matched on name and on type by identity; null when none
     * matches.
     */
    private static Field findDeclaredField(Class owner, String name, Class fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            if (!field.getName().equals(name) || field.getType() != fieldType) continue;
            return field;
        }
        return null;
    }

    // Looks in the class itself, then recursively in the interfaces it extends.
    private static Field findInheritedField(Class owner, String name, Class fieldType) {
        Field field = TotalCalculator.findDeclaredField(owner, name, fieldType);
        if (field != null) {
            return field;
        }
        // Depth-first: the first interface that yields a matching field wins.
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field inherited = TotalCalculator.findInheritedField(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * T appears only in the throws clause, so the compiler infers an unchecked type and a checked
     * throwable escapes without wrapping; the RuntimeException return type lets callers write
     * throw rethrowUnchecked(t).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }



    /**
     * One cell per linked value, holding either the value or the LinkageError raised while
     * producing it.
     */
    private static final class Linkage {
        /**
         * Three cells: 0 for the label call site, 1 for the bootstrap-typed handle, 2 for the
         * dispatch-typed handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only if the cell is still empty and returns whatever the cell then holds, so
         * racing threads all get the first stored Linkage and any later one is discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new Linkage(value, linkageError));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Accepts only a CallSite whose target type equals the third argument. Errors pass through
         * unchanged; any other throwable, including the ClassCastException and
         * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)object).getTarget().type().equals(arguments[2])) return object;
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then runs it and
         * passes the result through an identity handle of the class given as third argument;
         * failures are wrapped as in site.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException get their matching errors and anything
         * else becomes IncompatibleClassChangeError, with the cause set to the original cause or,
         * when none, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                err = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            err.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return err;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used where callers need to throw without
         * declaring checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }


}
