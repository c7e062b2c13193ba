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
 * Bridge that binds version-dependent members through the accessors created by the base linker.
 *
 * Member names come from lazily linked call sites; fields and methods are resolved reflectively
 * and turned into method handles on first use.
 */
public class DynamicBridge4 extends DynamicLinker5 {
    public final MethodInvoker enabledChecker;
    public MethodInvoker sizeGetter;
    public Invoker mapper;
    private final Invoker indexer;
    private final Invoker tester;
    private MethodInvoker stateSetter;
    private MethodInvoker resetHandle;
    public MethodInvoker indexFlagSetter;
    public final MethodInvoker valueSetter;
    private MethodInvoker resetter;
    public final MethodInvoker validityChecker;

    /**
     * Finds a declared field in the given class or, recursively, in its interfaces.
     * @param key the class to search.
     * @param value the field name.
     * @param fieldType the expected field type.
     * @return the field, or null when none matches.
     */
    private static Field findFieldInHierarchy(Class key, String value, Class fieldType) {
        Field field = DynamicBridge4.findDeclaredField(key, value, fieldType);
        if (field != null) {
            return field;
        }
        int i = 0;

        Class[] interfaces = key.getInterfaces();
        if (interfaces == null) {
            return null;
        }
        while (i < interfaces.length) {
            field = findFieldInHierarchy(interfaces[i], value, fieldType);
            if (field != null) {
                return field;
            }
            i++;
        }
        return null;
    }

    /**
     * Invokes the validity check on the given target.
     * @param key the target object.
     * @return the result of the check.
     */
    public boolean isValid(Object key) {
        return validityChecker.invokeBoolean(key);
    }

    /**
     * Resolves the method described by the decoded table entry and caches it.
     * @param value packed table key.
     * @return the resolved method.
     */
    private static Method resolveMethod(long value) {
        int index = DynamicBridge4.decodeIndex(value);
        if (!(DynamicBridge4.cellCache[index] instanceof String)) {
            return (Method) DynamicBridge4.cellCache[index];
        }
        String descriptor = stringTable[index];
        int separator = descriptor.indexOf(8);
        Class ownerClass = DynamicBridge4.resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
        int start = separator + 1;
        int end = descriptor.indexOf(8, start);
        String methodName = descriptor.substring(start, end);
        int typeCount = -1;
        int position = end;
        do {
            typeCount++;
            position++;
        } while ((position = descriptor.indexOf(8, position)) > -1);
        int parameterCount = typeCount - 1;
        Class[] parameterTypes = new Class[parameterCount];
        Class result = null;
        start = end + 1;
        int typeIndex = 0;
        // the last listed type is the return type, the ones before it are the parameters
        while (typeIndex < typeCount) {
            end = descriptor.indexOf(8, start);
            result = DynamicBridge4.resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
            if (typeIndex < parameterCount) {
                parameterTypes[typeIndex] = result;
            }

            typeIndex++;
            start = end + 1;
        }

        Class current = ownerClass;
        while (true) {
            Method method = DynamicBridge4.findDeclaredMethod(current, methodName, result, parameterCount, parameterTypes);

            if (method != null) {
                DynamicBridge4.cellCache[index] = method;
                return method;
            }
            if (Object.class.getName().equals(current.getName())) {
                break;
            }
            if ((current = current.getSuperclass()) == null) {
                // no superclass left: resolve the fallback class entry and stop
                DynamicBridge4.resolveClass(227784683953892L);
                break;
            }
        }

        Class searched = ownerClass;
        while (true) {
            Class[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
                int i = 0;
                while (i < interfaces.length) {
                    Method method = DynamicBridge4.findMethodInHierarchy(interfaces[i], methodName, result, parameterCount, parameterTypes);

                    if (method != null) {
                        DynamicBridge4.cellCache[index] = method;
                        return method;
                    }
                    i++;
                }
            }
            if (Object.class.getName().equals(searched.getName())) {
                break;
            }
            if ((searched = searched.getSuperclass()) == null) {
                // no superclass left: continue with the fallback class entry
                searched = DynamicBridge4.resolveClass(227784683953892L);
            }
        }
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(result.getName()).append(' ').append(methodName).append('(');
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

    public void setFlag(Object key, boolean value) {
        this.indexFlagSetter.invokeVoid(null, key, value);
    }

    private static final String[] stringTable;

    public boolean test(Object key) {
        return this.tester.getBoolean(key);
    }

    public void reset() {
        this.resetter.invokeVoid(null);
    }

    /**
     * Resolves the field described by the decoded table entry and caches it.
     * @param value packed table key.
     * @return the resolved field.
     */
    private static Field resolveField(long value) {
        int index = DynamicBridge4.decodeIndex(value);
        if (!(DynamicBridge4.cellCache[index] instanceof String)) {
            return (Field) DynamicBridge4.cellCache[index];
        }
        String descriptor = stringTable[index];
        int separator = descriptor.indexOf(8);
        Class ownerClass = DynamicBridge4.resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
        int start = separator + 1;
        int end = descriptor.indexOf(8, start);
        String fieldName = descriptor.substring(start, end);
        Class fieldType = DynamicBridge4.resolveClass(Long.parseLong(descriptor.substring(end + 1), 36));
        Class current = ownerClass;
        while (true) {
            Field field = DynamicBridge4.findDeclaredField(current, fieldName, fieldType);
            if (field != null) {
                DynamicBridge4.cellCache[index] = field;
                return field;
            }
            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                int i = 0;
                while (i < interfaces.length) {
                    Field inherited = DynamicBridge4.findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                    if (inherited != null) {
                        DynamicBridge4.cellCache[index] = inherited;
                        return inherited;
                    }
                    i++;
                }
            }
            if (Object.class.getName().equals(current.getName())) {
                break;
            }
            current = current.getSuperclass();
            if (current == null) {
                // no superclass left: continue with the fallback class entry
                current = DynamicBridge4.resolveClass(227784683953892L);
            }
        }
        StringBuffer message = new StringBuffer();
        message.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(message.toString());
    }

    private static String lookupKey;

    /**
     * Returns the lookup key.
     * @return the lookup key.
     */
    public static String getLookupKey() {
        return DynamicBridge4.lookupKey;
    }

    private static final Object[] cellCache = new Object[5];

    /**
     * Creates the bridge and binds its accessors for the running game version.
     */
    public DynamicBridge4() {
        super(LinkConfig.bridgeTarget);
        this.tester = newMethodRef(stringSite0(3106, 349242190168146L), true, boolean.class);
        this.indexer = newMethodRef(stringSite1(3107, 349242190168146L), true, int.class);
        this.validityChecker = newVarargsFieldRef(stringSite2(3108, 349242190168146L), true, boolean.class, new Class[0]);
        if (GameVersion.getVersion() == 15) {
            this.enabledChecker = newVarargsFieldRef(stringSite3(3109, 349242190168146L), true, boolean.class, new Class[0]);
        } else {
            this.enabledChecker = newVarargsFieldRef(stringSite4(3110, 349242190168146L), Flags.required, boolean.class, new Class[0]);
        }
        try {
            this.resetter = newFieldRef(stringSite5(3111, 349242190168146L), true, void.class, new Class[0]);
        } catch (GameException v2) {
            throw DynamicBridge4.unwrapFault(v2);
        }
        if (GameVersion.getVersion() >= 35) {
            this.stateSetter = newVarargsFieldRef(stringSite6(3112, 349242190168146L), true, void.class, boolean.class);
            this.resetHandle = newVarargsFieldRef(stringSite7(3113, 349242190168146L), true, void.class, new Class[0]);
            this.mapper = newMethodRef(stringSite8(3114, 349242190168146L), true, LinkConfig.slotType);
            this.indexFlagSetter = newFieldRef(stringSite9(3115, 349242190168146L), true, void.class, LinkConfig.slotType, boolean.class);
            this.valueSetter = newFieldRef(stringSite10(3116, 349242190168146L), true, void.class, LinkConfig.slotType);
        } else {
            this.sizeGetter = newVarargsFieldRef(stringSite11(3117, 349242190168146L), true, int.class, new Class[0]);
            this.indexFlagSetter = newFieldRef(stringSite12(3118, 349242190168146L), true, void.class, int.class, boolean.class);
            this.valueSetter = newFieldRef(stringSite13(3119, 349242190168146L), true, void.class, int.class);
        }
    }

    /**
     * Resolves the class named by the decoded table entry and caches it.
     * @param value packed table key.
     * @return the class.
     */
    private static Class resolveClass(long value) {
        Class result = null;
        int index = DynamicBridge4.decodeIndex(value);
        try {
            if (DynamicBridge4.cellCache[index] instanceof String) {
                result = Class.forName(stringTable[index]);
                DynamicBridge4.cellCache[index] = result;
                return result;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return (Class) DynamicBridge4.cellCache[index];
    }

    public void setIndex(int key) {
        this.valueSetter.invokeVoid(null, key);
    }

    public void setItem(Object key) {
        this.valueSetter.invokeVoid(null, key);
    }

    // Bootstrap method: links a mutable call site whose target resolves the real member on first call.
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String key, MethodType value) {
        MutableCallSite callSite = new MutableCallSite(value);
        try {
            MethodHandle handle = DynamicBridge4.invokeBootstrapHandle();
            handle = handle.asCollector(Object[].class, value.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, key, value);
            handle = MethodHandles.explicitCastArguments(handle, value);
            callSite.setTarget(handle);
            return callSite;
        } catch (Exception exception) {
            StringBuilder sb = new StringBuilder();
            sb.append("").append(" : ").append(key).append(" : ").append(value.toString());
            throw new RuntimeException(sb.toString(), exception);
        }
    }

    public void setSlot(Object key, int value) {
        this.indexer.setInt(key, value);
    }

    public Object map(Object key) {
        return this.mapper.getObject(key);
    }

    /**
     * Finds a method declared directly in the given class by name, return type and parameter types.
     * @param key the class to search.
     * @param value the method name.
     * @param returnType the expected return type.
     * @param parameterCount the expected number of parameters.
     * @param parameterTypes the expected parameter types.
     * @return the method, or null when none matches.
     */
    private static Method findDeclaredMethod(Class key, String value, Class returnType, int parameterCount, Class[] parameterTypes) {
        int i = 0;
        for (Method method : key.getDeclaredMethods()) {
            if (!method.getName().equals(value)) {
                continue;
            }
            if (method.getReturnType() != returnType) {
                continue;
            }
            Class[] actualTypes = method.getParameterTypes();
            if (actualTypes.length != parameterCount) {
                continue;
            }
            i = 0;

            while (i < parameterCount) {
                if (actualTypes[i] != parameterTypes[i]) {
                    break;
                }

                i++;
            }

            if (i == parameterCount) {
                return method;
            }
        }

        return null;
    }

    public void setChecked(Object key, boolean value) {
        this.stateSetter.invokeVoid(key, value);
    }

    /**
     * Finds a method in the given class or, recursively, in its interfaces.
     * @param key the class to search.
     * @param value the method name.
     * @param returnType the expected return type.
     * @param parameterCount the expected number of parameters.
     * @param parameterTypes the expected parameter types.
     * @return the method, or null when none matches.
     */
    private static Method findMethodInHierarchy(Class key, String value, Class returnType, int parameterCount, Class[] parameterTypes) {
        int i = 0;
        Method method = DynamicBridge4.findDeclaredMethod(key, value, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }

        Class[] interfaces = key.getInterfaces();
        if (interfaces == null) {
            return null;
        }
        while (i < interfaces.length) {
            method = findMethodInHierarchy(interfaces[i], value, returnType, parameterCount, parameterTypes);

            if (method != null) {
                return method;
            }

            i++;
        }

        return null;
    }

    public boolean isEnabled(Object key) {
        return this.enabledChecker.invokeBoolean(key);
    }

    /**
     * Fills the initial cache entries; string entries are decoded on first use.
     */
    private static void initTable() {
        cellCache[0] = "";
        cellCache[1] = int.class;
        stringTable[1] = "java/lang/Integer";
        cellCache[2] = "";
        cellCache[3] = "";
        cellCache[4] = "";
    }

    public int sizeOf(Object key) {
        return this.sizeGetter.invokeInt(key);
    }

    // Call site target on first use: binds the resolved handle to the site and performs the pending call.
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String site, MethodType siteType, Object[] arguments) {
        try {
            MethodHandle handle = createHandle(lookup, callSite, site, siteType, (Long) arguments[arguments.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, siteType));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable errorObject) {
            throw DynamicBridge4.rethrowUnchecked(errorObject);
        }

    }

    static {
        stringTable = new String[5];
        DynamicBridge4.initTable();
        if (DynamicBridge4.getLookupKey() == null) {
            DynamicBridge4.setLookupKey("");
        }
    }

    /**
     * Decodes the table entry selected by the packed value, if not yet decoded.
     * @param bridgeId packed value holding the table index and the decoding key.
     * @return the table index.
     */
    private static int decodeIndex(long bridgeId) {
        int index = (int) (bridgeId >>> 46);
        if (stringTable[index] != null) {
            return index;
        }

        if (!(cellCache[index] instanceof String)) {
            return index;
        }
        int type = 0;
        switch ((int) (bridgeId >>> 42 & 63L)) {
            case 0: {
                type = 58;
                break;
            }
            case 1: {
                type = 38;
                break;
            }
            case 2: {
                type = 42;
                break;
            }
            case 3: {
                type = 54;
                break;
            }
            case 4: {
                type = 7;
                break;
            }
            case 5: {
                type = 29;
                break;
            }
            case 6: {
                type = 33;
                break;
            }
            case 7: {
                type = 13;
                break;
            }
            case 8: {
                type = 48;
                break;
            }
            case 9: {
                type = 22;
                break;
            }
            case 10: {
                type = 0;
                break;
            }
            case 11: {
                type = 15;
                break;
            }
            case 12: {
                type = 44;
                break;
            }
            case 13: {
                type = 19;
                break;
            }
            case 14: {
                type = 36;
                break;
            }
            case 15: {
                type = 10;
                break;
            }
            case 16: {
                type = 12;
                break;
            }
            case 17: {
                type = 41;
                break;
            }
            case 18: {
                type = 56;
                break;
            }
            case 19: {
                type = 37;
                break;
            }
            case 20: {
                type = 60;
                break;
            }
            case 21: {
                type = 61;
                break;
            }
            case 22: {
                type = 6;
                break;
            }
            case 23: {
                type = 34;
                break;
            }
            case 24: {
                type = 59;
                break;
            }
            case 25: {
                type = 49;
                break;
            }
            case 26: {
                type = 40;
                break;
            }
            case 27: {
                type = 27;
                break;
            }
            case 28: {
                type = 28;
                break;
            }
            case 29: {
                type = 9;
                break;
            }
            case 30: {
                type = 26;
                break;
            }
            case 31: {
                type = 57;
                break;
            }
            case 32: {
                type = 14;
                break;
            }
            case 33: {
                type = 51;
                break;
            }
            case 34: {
                type = 1;
                break;
            }
            case 35: {
                type = 4;
                break;
            }
            case 36: {
                type = 52;
                break;
            }
            case 37: {
                type = 35;
                break;
            }
            case 38: {
                type = 50;
                break;
            }
            case 39: {
                type = 16;
                break;
            }
            case 40: {
                type = 23;
                break;
            }
            case 41: {
                type = 46;
                break;
            }
            case 42: {
                type = 55;
                break;
            }
            case 43: {
                type = 17;
                break;
            }
            case 44: {
                type = 43;
                break;
            }
            case 45: {
                type = 53;
                break;
            }
            case 46: {
                type = 47;
                break;
            }
            case 47: {
                type = 8;
                break;
            }
            case 48: {
                type = 5;
                break;
            }
            case 49: {
                type = 63;
                break;
            }
            case 50: {
                type = 3;
                break;
            }
            case 51: {
                type = 20;
                break;
            }
            case 52: {
                type = 18;
                break;
            }
            case 53: {
                type = 62;
                break;
            }
            case 54: {
                type = 39;
                break;
            }
            case 55: {
                type = 11;
                break;
            }
            case 56: {
                type = 32;
                break;
            }
            case 57: {
                type = 31;
                break;
            }
            case 58: {
                type = 45;
                break;
            }
            case 59: {
                type = 21;
                break;
            }
            case 60: {
                type = 25;
                break;
            }
            case 61: {
                type = 30;
                break;
            }
            case 62: {
                type = 24;
                break;
            }
            default: {
                type = 2;
            }
        }
        int keyLength = 6;
        int[] keys = new int[keyLength];
        for (int i = 0; i < keyLength; i++) {
            int secret = (int) (bridgeId >>> (keyLength - i - 1) * 7 & 127L) - type;
            if (secret < 0) {
                secret += 128;
            }
            keys[i] = secret;
        }
        char[] chars = ((String) cellCache[index]).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            if (key == 0) {
                break;
            }
            chars[i] ^= key;
        }
        stringTable[index] = new String(chars);
        return index;
    }

    /**
     * Finds a field declared directly in the given class by name and type.
     * @param key the class to search.
     * @param value the field name.
     * @param fieldType the expected field type.
     * @return the field, or null when none matches.
     */
    private static Field findDeclaredField(Class key, String value, Class fieldType) {
        for (Field field : key.getDeclaredFields()) {
            if (!field.getName().equals(value)) {
                continue;
            }
            if (field.getType() != fieldType) {
                continue;
            }

            return field;
        }

        return null;
    }

    public void setIndexFlag(int key, boolean value) {
        this.indexFlagSetter.invokeVoid(null, key, value);
    }

    /**
     * Creates the method handle for a call site; the first character of the site name selects the access kind.
     * @param lookup lookup used to find the member.
     * @param callSite the call site being linked.
     * @param type site name whose first character is the access kind.
     * @param siteType type of the call site.
     * @param value packed table key of the member.
     * @return the handle, taking the trailing long key as an ignored argument.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String type, MethodType siteType, long value) {
        char kind = type.charAt(0);
        Method method = null;

        Field field = null;

        try {
            Class declaringClass;
            if (kind == 245 || kind == 90 || kind == 181 || kind == 211) {
                field = resolveField(value);
                declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                MethodHandle result = null;
                if (kind == 245) {
                    result = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == 90) {
                    result = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == 181) {
                    result = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    result = lookup.findStaticSetter(declaringClass, name, fieldType);
                }

                return result = MethodHandles.dropArguments(result, siteType.parameterCount() - 1, long.class);
            }
            method = resolveMethod(value);

            declaringClass = method.getDeclaringClass();
            String componentAccess = method.getName();
            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            MethodHandle result = null;
            if (kind == 193) {
                result = lookup.findVirtual(declaringClass, componentAccess, methodType);
            } else if (kind == 230) {
                result = lookup.findStatic(declaringClass, componentAccess, methodType);
            } else {
                result = lookup.findSpecial(declaringClass, componentAccess, methodType, declaringClass);
            }
            result = MethodHandles.dropArguments(result, siteType.parameterCount() - 1, long.class);
            return result;
        } catch (Exception exception) {
            StringBuilder errorBuilder = new StringBuilder();

            errorBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(exception.toString());

            throw new RuntimeException(errorBuilder.toString());
        }
    }

    public static void setLookupKey(String value) {
        lookupKey = value;
    }

    /**
     * Returns the given exception unchanged so it can be rethrown.
     * @param value the exception.
     * @return the same exception.
     */
    private static GameException unwrapFault(GameException value) {
        return value;
    }

    public int lookupIndex(Object key) {
        return this.indexer.getInt(key);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable object) throws T {
        throw (T) object;
    }

    /**
     * Returns the string of call site 0, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite0(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.store(0, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the handle of the bootstrap method used by the string sites.
     * @return the bootstrap handle.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.store(1, MethodHandles.lookup().findStatic(DynamicBridge4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.store(1, null, LinkageCell.toLinkageError(error));
            } catch (LinkageError error) {
                cell = LinkageCell.store(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Returns the type of the bootstrap method used by the string sites.
     * @return the bootstrap type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Returns the type of the string call sites.
     * @return the site type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Returns the string of call site 1, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite1(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.store(2, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the string of call site 2, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite2(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.store(3, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the string of call site 3, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite3(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.store(4, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the string of call site 4, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite4(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.store(5, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the string of call site 5, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite5(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.store(6, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the string of call site 6, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite6(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.store(7, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the string of call site 7, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite7(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.store(8, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the string of call site 8, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite8(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.store(9, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the string of call site 9, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite9(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.store(10, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the string of call site 10, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite10(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(11);
        if (cell == null) {
            try {
                cell = LinkageCell.store(11, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the string of call site 11, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite11(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(12);
        if (cell == null) {
            try {
                cell = LinkageCell.store(12, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the string of call site 12, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite12(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(13);
        if (cell == null) {
            try {
                cell = LinkageCell.store(13, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the string of call site 13, linking the site on first use.
     * @param bridgeId int key passed to the site.
     * @param value long key passed to the site.
     * @return the string.
     */
    private static String stringSite13(int bridgeId, long value) {
        LinkageCell cell = LinkageCell.cells.get(14);
        if (cell == null) {
            try {
                cell = LinkageCell.store(14, LinkageCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.store(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(bridgeId, value);
        } catch (Throwable ex) {
            throw LinkageCell.propagate(ex);
        }
    }

    /**
     * Returns the handle of the method that links a call site on its first invocation.
     * @return the handle.
     */
    private static MethodHandle invokeBootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(15);
        if (cell == null) {
            try {
                cell = LinkageCell.store(15, MethodHandles.lookup().findStatic(DynamicBridge4.class, "", invokeSiteType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.store(15, null, LinkageCell.toLinkageError(error));
            } catch (LinkageError error) {
                cell = LinkageCell.store(15, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Returns the type of the method that links a call site on its first invocation.
     * @return the type.
     */
    private static MethodType invokeSiteType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cached value or linkage failure used by bootstrap lazy loading.
     */
    private static final class LinkageCell {

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(16);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object makeSite(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object makeConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException propagate(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
