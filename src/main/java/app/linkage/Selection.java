package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Base class for option selection handlers.
 * <p>
 * Manages a list of selected integer values and provides common functionality
 * for validation, JSON serialization, and listener notification.
 * </p>
 */
public abstract class Selection {

    private final List<SelectionListener> listeners = new ArrayList<>();

    /** Currently selected values */
    private final List<Integer> values = new CopyOnWriteArrayList<>();

    /** Display title for this selection */
    private String title;

    /**
     * Adds a listener to be notified when selection changes.
     *
     * @param listener the listener to add
     */
    public void addListener(SelectionListener listener) {
        listeners.add(listener);
    }

    /**
     * Checks if this selection is in a ready/valid state.
     * Must be implemented by subclasses.
     *
     * @return true if selection is valid
     */
    public abstract boolean isReady();

    /**
     * Called when the selection matches.
     * Must be implemented by subclasses.
     */
    public abstract void onChanged();

    /**
     * Gets a description of this selection.
     * Must be implemented by subclasses.
     *
     * @return selection description
     */
    public abstract String getDescription();

    private static Field resolveField(long descriptor) {
        int cacheIndex = decodeIndex(descriptor);
        Object entry = cache[cacheIndex];
        if (entry instanceof String) {
            String mapping = decoded[cacheIndex];
            int start = 0;
            int delimiter = mapping.indexOf('\u0008');
            Class owner = resolveClass(Long.parseLong(mapping.substring(start, delimiter), 36));
            start = delimiter + 1;
            delimiter = mapping.indexOf('\u0008', start);
            String fieldName = mapping.substring(start, delimiter);
            Class type = resolveClass(Long.parseLong(mapping.substring(delimiter + 1), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, fieldName, type);
                if (field != null) {
                    cache[cacheIndex] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = findInterfaceField(interfaces[i], fieldName, type);
                        if (field != null) {
                            cache[cacheIndex] = field;
                            return field;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current != null) continue;
                current = resolveClass(226090489808208L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field)entry;
    }

    private static Field findInterfaceField(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                field = findInterfaceField(interfaces[i], name, fieldType);
                if (field != null) {
                    return field;
                }
                ++i;
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();
        int i = 0;
        while (i < fields.length) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
            ++i;
        }
        return null;
    }

    private static Method resolveMethod(long descriptor) {
        int cacheIndex = decodeIndex(descriptor);
        Object entry = cache[cacheIndex];
        if (entry instanceof String) {
            String mapping = decoded[cacheIndex];
            int start = 0;
            int delimiter = mapping.indexOf('\u0008');
            Class owner = resolveClass(Long.parseLong(mapping.substring(start, delimiter), 36));
            start = delimiter + 1;
            delimiter = mapping.indexOf('\u0008', start);
            String methodName = mapping.substring(start, delimiter);
            // Count the type entries that follow the method name
            int typeCount = -1;
            int position = delimiter;
            do {
                ++typeCount;
                ++position;
            } while ((position = mapping.indexOf('\u0008', position)) > -1);
            Class[] parameterTypes = new Class[typeCount - 1];
            Class returnType = null;
            start = delimiter = ++delimiter;
            int i = 0;
            while (i < parameterTypes.length + 1) {
                delimiter = mapping.indexOf('\u0008', start);
                returnType =resolveClass(Long.parseLong(mapping.substring(start, delimiter), 36));
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }
                start = delimiter + 1;
                ++i;
            }
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
                if (method != null) {
                    cache[cacheIndex] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current != null) continue;
                resolveClass(226090489808208L);
                break;
            }
            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    int i2 = 0;
                    while (i2 < interfaces.length) {
                        Method method = findMethodInInterfaces(interfaces[i2], methodName, returnType, parameterTypes.length, parameterTypes);
                        if (method != null) {
                            cache[cacheIndex] = method;
                            return method;
                        }
                        ++i2;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current != null) continue;
                current = resolveClass(226090489808208L);
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int j = 0;
            while (j < parameterTypes.length) {
                sb.append(parameterTypes[j].getName());
                if (++j >= parameterTypes.length) continue;
                sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)entry;
    }

    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) return method;
        Class[] interfaces = type.getInterfaces();
        if (interfaces == null) return null;
        int i = 0;
        while (i < interfaces.length) {
            method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
            if (method != null) return method;
            ++i;
        }
        return null;
    }

    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = type.getDeclaredMethods();
        for (int i = 0; i < methods.length; ++i) {
            Method method = methods[i];
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == paramCount) {
                boolean match = true;
                int j = 0;
                while (j < paramCount) {
                    if (parameterTypes[j] != paramTypes[j]) {
                        match = false;
                        break;
                    }
                    ++j;
                }
                if (match) return method;
            }
        }
        return null;
    }

    /**
     * Checks the given key code against this selection.
     * <p>
     * Handles three cases:
     * <ul>
     *   <li>Single value: Direct match</li>
     *   <li>Multiple values: Every value must match or be active</li>
     *   <li>Empty: Returns false</li>
     * </ul>
     * Listeners are notified when the check succeeds.
     * </p>
     *
     * @param keyCode the key code to check
     * @return true if the selection matched
     */
    public boolean containsValue(int keyCode) {
        if (getValues().isEmpty()) {
            return false;
        }

        // Single value selection
        if (getValues().size() == 1) {
            if (getValues().contains(keyCode)) {
                notifyListeners();
                return true;
            }
            return false;
        }

        // Multiple value selection - check if ALL match
        int allPressed = 0;
        for (int value : getValues()) {
            if (value == keyCode) {
                allPressed++;
                continue;
            }

            // Negative values are checked with an offset of 100
            if (value < 0) {
                if (Counters.hasFlag(100 + value)) {
                    allPressed++;
                }
            }
            else if (FeatureFlags.isEnabled(value)) {
                allPressed++;
            }
        }

        if (allPressed == getValues().size()) {
            notifyListeners();
            return true;
        }

        return false;
    }

    /**
     * Populates this selection from a JSON array.
     * <p>
     * Filters out the values 0 and 27 and, when requested, maps positive
     * values through KeyCodeTable first.
     * </p>
     *
     * @param jsonArray the JSON array containing key values
     * @param shouldConvert whether to map positive values through KeyCodeTable
     */
    public void loadFromJson(JsonArray jsonArray, boolean shouldConvert) {
        List<Integer> tempValues = new ArrayList<>();

        for (JsonElement element : jsonArray) {
            int keyCode = element.getAsInt();

            // Skip invalid values
            if (keyCode == 0) {
                continue;
            }

            // Convert positive values if requested
            if (shouldConvert && keyCode > 0) {
                keyCode = KeyCodeTable.keyCodeFor(keyCode);
            }

            // Add if valid
            if (keyCode != 0 && keyCode != 27) {
                tempValues.add(keyCode);
            }
        }

        // Only update if we have valid values
        if (tempValues.size() > 0) {
            getValues().clear();
            for (int keyCode : tempValues) {
                getValues().add(keyCode);
            }
        }
    }



    private static boolean debugMode;

    /**
     * Checks if debug mode is enabled.
     *
     * @return true if debug mode is active
     */
    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Sets the debug mode flag.
     *
     * @param debug true to enable debug mode
     */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    static {
        if (isRelease()) {
            setDebugMode(true);
        }
    }

    /**
     * Returns the inverse of the debug mode flag.
     *
     * @return true if debug mode is off
     */
    public static boolean isRelease() {
        return !isDebugMode();
    }

    /**
     * Sets this selection to a single key code value.
     * <p>
     * Clears any existing values and adds the specified key code.
     * </p>
     *
     * @param keyCode the key code to set
     */
    public void setSingleValue(int keyCode) {
        if (keyCode >= 0) {
            title = KeyCodeTable.keyName(keyCode);
        } else {
            title = decodeText0(4683, 314542761319515L) + (101 + keyCode);
        }
        values.clear();
        values.add(keyCode);
    }

    /**
     * Gets the display name for a key code value.
     * <p>
     * Converts non-negative key codes to human-readable strings via KeyCodeTable.
     * </p>
     *
     * @param keyCode the key code
     * @return readable key name
     */
    public String getValueName(int keyCode) {
        if (keyCode >= 0) {
            return KeyCodeTable.keyName(keyCode);
        }

        // Negative values are shown with an offset of 101
        return decodeText1(4682, 314542761319515L) + (101 + keyCode);
    }

    /**
     * Notifies all registered listeners and calls onChanged.
     * <p>
     * Used internally when the selection matches.
     * </p>
     */
    private void notifyListeners() {
        this.onChanged();
        for (SelectionListener listener : listeners) {
            listener.reset();
        }
    }

    /**
     * Checks if all values in this selection are non-zero.
     *
     * @return true if the list is not empty and no value is zero
     */
    public boolean hasNonZeroValues() {
        boolean result = !values.isEmpty();  // Empty list returns false

        for (int value : values) {
            if (value == 0) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Checks if all selected values are currently active.
     *
     * @return true if all selected values are active
     */
    public boolean allMatch() {
        int pressed = 0;

        // Empty selection = not ready
        if (getValues().isEmpty()) {
            return false;
        }

        // Single key - direct check
        if (getValues().size() == 1) {
            return Config.isActive(getValues().get(0));
        }

        // Multiple keys - check ALL are active
        for (int keyCode : getValues()) {
            if (Config.isActive(keyCode)) {
                pressed++;
            }
        }

        return pressed == getValues().size();
    }

    /**
     * Gets human-readable names for all selected keys joined with a separator.
     *
     * @return joined key names
     */
    public String joinValueNames() {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < values.size(); i++) {
            int keyCode = values.get(i);

            // Skip zero values
            if (keyCode == 0) {
                continue;
            }

            // Get name for this key code
            String keyName = getValueName(keyCode);
            builder.append(keyName);

            // Add separator if not last item
            if (i != values.size() - 1) {
                builder.append(decodeText2(4681, 314542761319515L));
            }
        }

        return builder.toString();
    }

    /**
     * Converts this selection to a JSON array.
     *
     * @return JSON array containing all selected key codes
     */
    public JsonArray toJsonArray() {
        JsonArray array = new JsonArray();

        // Convert each value to JSON
        for (int val : getValues()) {
            Gson gson = new Gson();
            JsonElement element = gson.toJsonTree(val);
            array.add(element);
        }

        return array;
    }

    /** Gets the current selected values */
    public List<Integer> getValues() {
        return values;
    }

    public void setValues(List<Integer> values) {
        this.values.clear();
        for(int value : values){
            if(value != 27)
                this.values.add(value);
        }

    }

    /** Gets the display title */
    public String getTitle() {
        return title;
    }

    // ----- string decoder runtime -----

    private static final String[] decoded = new String[5];
    private static final Object[] cache = new Object[5];

    private static int decodeIndex(long descriptor) {
        int stringIndex = (int)(descriptor >>> 46);
        if (decoded[stringIndex] != null) return stringIndex;

        Object encoded = cache[stringIndex];
        if (!(encoded instanceof String)) return stringIndex;

        String source = (String)encoded;
        int seedIndex = (int)(descriptor >>> 42 & 63);
        int seed = 0;
        switch (seedIndex) {
            case 0: seed = 0; break;
            case 1: seed = 26; break;
            case 2: seed = 61; break;
            case 3: seed = 31; break;
            case 4: seed = 21; break;
            case 5: seed = 13; break;
            case 6: seed = 45; break;
            case 7: seed = 50; break;
            case 8: seed = 23; break;
            case 9: seed = 19; break;
            case 10: seed = 59; break;
            case 11: seed = 57; break;
            case 12: seed = 18; break;
            case 13: seed = 10; break;
            case 14: seed = 16; break;
            case 15: seed = 14; break;
            case 16: seed = 34; break;
            case 17: seed = 9; break;
            case 18: seed = 6; break;
            case 19: seed = 60; break;
            case 20: seed = 35; break;
            case 21: seed = 28; break;
            case 22: seed = 15; break;
            case 23: seed = 22; break;
            case 24: seed = 44; break;
            case 25: seed = 11; break;
            case 26: seed = 41; break;
            case 27: seed = 8; break;
            case 28: seed = 24; break;
            case 29: seed = 38; break;
            case 30: seed = 36; break;
            case 31: seed = 29; break;
            case 32: seed = 39; break;
            case 33: seed = 58; break;
            case 34: seed = 63; break;
            case 35: seed = 25; break;
            case 36: seed = 48; break;
            case 37: seed = 40; break;
            case 38: seed = 32; break;
            case 39: seed = 4; break;
            case 40: seed = 52; break;
            case 41: seed = 55; break;
            case 42: seed = 7; break;
            case 43: seed = 54; break;
            case 44: seed = 56; break;
            case 45: seed = 20; break;
            case 46: seed = 33; break;
            case 47: seed = 42; break;
            case 48: seed = 43; break;
            case 49: seed = 2; break;
            case 50: seed = 17; break;
            case 51: seed = 27; break;
            case 52: seed = 62; break;
            case 53: seed = 37; break;
            case 54: seed = 47; break;
            case 55: seed = 49; break;
            case 56: seed = 53; break;
            case 57: seed = 12; break;
            case 58: seed = 51; break;
            case 59: seed = 46; break;
            case 60: seed = 1; break;
            case 61: seed = 30; break;
            case 62: seed = 3; break;
            default: seed = 5; break;
        }
        int[] keys = new int[6];
        int keyIndex = 0;
        while (keyIndex < keys.length) {
            int unsigned = (int)(descriptor >>> 7 * (5 - keyIndex) & 127);
            int value = unsigned - seed;
            if (value < 0) value += 128;
            keys[keyIndex] = value;
            keyIndex++;
        }

        char[] chars = source.toCharArray();
        int charIndex = 0;
        while (charIndex < chars.length) {
            int key = keys[charIndex % keys.length];
            if (key == 0) break;
            chars[charIndex] = (char)(chars[charIndex] ^ key);
            charIndex++;
        }
        decoded[stringIndex] = new String(chars);
        return stringIndex;
    }

    private static void initStrings() {
        int index = 0;
        cache[index++] = "";
        cache[index++] = int.class;
        decoded[1] = "java/lang/Integer";
        cache[index++] = "";
        cache[index++] = "";
        cache[index++] = "";
    }

    static {
        initStrings();
    }

    private static final class Linkage {

        final Object value;

        final LinkageError error;

        static final AtomicReferenceArray<Linkage> cells =

                new AtomicReferenceArray<>(5);

        Linkage(Object value, LinkageError error) {

            this.value = value;

            this.error = error;

        }

        static Linkage keep(int slot, Object value, LinkageError error) {

            cells.compareAndSet(slot, null, new Linkage(value, error));

            return cells.get(slot);

        }

        Object get() {

            if (error != null) {

                throw error;

            }

            return value;

        }

        static LinkageError failure(ReflectiveOperationException error) {

            Throwable cause = error.getCause();

            if (cause instanceof LinkageError) {

                return (LinkageError)cause;

            }

            LinkageError result = new IncompatibleClassChangeError(error.getMessage());

            if (error instanceof IllegalAccessException) {

                result = new IllegalAccessError(error.getMessage());

            }

            if (error instanceof NoSuchMethodException) {

                result = new NoSuchMethodError(error.getMessage());

            }

            if (error instanceof NoSuchFieldException) {

                result = new NoSuchFieldError(error.getMessage());

            }

            result.initCause(cause == null ? error : cause);

            return result;

        }

        static Object site(MethodHandle bootstrap, Object... args) {

            try {

                Object result = bootstrap.invokeWithArguments(args);

                if (!(result instanceof CallSite)) {

                    throw new ClassCastException();

                }

                if (!((CallSite)result).getTarget().type().equals(args[2])) {

                    throw new WrongMethodTypeException();

                }

                return result;

            } catch (Error error) {

                throw error;

            } catch (Throwable error) {

                throw new BootstrapMethodError(error);

            }

        }

        static Object constant(MethodHandle bootstrap, Object... args) {

            try {

                if (bootstrap.type().parameterCount() < 2

                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {

                    throw new BootstrapMethodError();

                }

                Object result = bootstrap.invokeWithArguments(args);

                return MethodHandles.identity((Class<?>)args[2]).invoke(result);

            } catch (Error error) {

                throw error;

            } catch (Throwable error) {

                throw new BootstrapMethodError(error);

            }

        }

        @SuppressWarnings("unchecked")

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {

            throw (T)error;

        }

    }

    private static CallSite bootstrapCallSite(
            MethodHandles.Lookup caller,
            String name,
            MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle bootstrap = bootstrapHandle0();
            MethodHandle collected = bootstrap.asCollector(Object[].class, type.parameterCount());
            MethodHandle prepared = MethodHandles.insertArguments(collected, 0, caller, site, name, type);
            MethodHandle target = MethodHandles.explicitCastArguments(prepared, type);
            site.setTarget(target);
            return site;
        }
        catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    private static Object invokeBootstrap(
            MethodHandles.Lookup caller,
            MutableCallSite site,
            String name,
            MethodType type,
            Object[] args) {
        try {
            long descriptor = ((Long)args[args.length - 1]).longValue();
            MethodHandle target = resolveHandle(caller, site, name, type, descriptor);
            MethodHandle siteTarget = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(siteTarget);
            MethodHandle spreader = target.asSpreader(Object[].class, args.length);
            return spreader.invoke(args);
        }
        catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    private static MethodHandle resolveHandle(
            MethodHandles.Lookup caller,
            MutableCallSite site,
            String name,
            MethodType type,
            long descriptor) {
        char mode = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (mode == 'D' || mode == '\u00ba' || mode == 's' || mode == '\u00f9') {
                field = resolveField(descriptor);
                Class ownerType = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (mode == 'D') {
                    handle = caller.findGetter(ownerType, fieldName, fieldType);
                } else if (mode == '\u00ba') {
                    handle = caller.findSetter(ownerType, fieldName, fieldType);
                } else if (mode == 's') {
                    handle = caller.findStaticGetter(ownerType, fieldName, fieldType);
                } else {
                    handle = caller.findStaticSetter(ownerType, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(descriptor);
                Class ownerType = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (mode == 'z') {
                    handle = caller.findVirtual(ownerType, methodName, methodType);
                } else if (mode == '\u00a4') {
                    handle = caller.findStatic(ownerType, methodName, methodType);
                } else {
                    handle = caller.findSpecial(ownerType, methodName, methodType, ownerType);
                }
            }
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{long.class});
            return handle;
        }
        catch (Exception ex) {
            StringBuilder message = new StringBuilder();
            message.append(ex.getClass().getName()).append(" : ");
            message.append((Object)(field != null ? field.toString() : (method != null ? method.toString() : " null ")));
            message.append(" : ").append(ex.toString());
            throw new RuntimeException(message.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T)error;
    }

    private static Class resolveClass(long descriptor) {
        int cacheIndex = decodeIndex(descriptor);
        Object entry = cache[cacheIndex];
        if (entry instanceof String) {
            try {
                String mapping = decoded[cacheIndex];
                Class resolved = Class.forName(mapping);
                cache[cacheIndex] = resolved;
                return resolved;
            }
            catch (Exception ex) {
                throw new RuntimeException(ex.toString());
            }
        }
        return (Class)entry;
    }

    private static MethodHandle bootstrapHandle0() {
        Linkage state = Linkage.cells.get(0);
        if (state == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType callSiteType = bootstrapType0();
                MethodHandle bootstrap = lookup.findStatic(Selection.class, "", callSiteType);
                state = Linkage.keep(0, bootstrap, null);
            }
            catch (ReflectiveOperationException error) {
                state = Linkage.keep(0, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                state = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle)state.get();
    }

    private static MethodType stringLongType() {
        Class[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType bootstrapType1() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType bootstrapType0() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle bootstrapHandle1() {
        Linkage state = Linkage.cells.get(2);
        if (state == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType callSiteType = bootstrapType1();
                MethodHandle bootstrap = lookup.findStatic(Selection.class, "", callSiteType);
                state = Linkage.keep(2, bootstrap, null);
            }
            catch (ReflectiveOperationException error) {
                state = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                state = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)state.get();
    }

    private static String decodeText2(int code, long descriptor) {
        Linkage state = Linkage.cells.get(4);
        if (state == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType callSiteType = stringLongType();
                Object site = Linkage.site(bootstrapHandle1(), lookup, "", callSiteType);
                state = Linkage.keep(4, site, null);
            }
            catch (LinkageError error) {
                state = Linkage.keep(4, null, error);
            }
        }
        try {
            CallSite site = (CallSite)state.get();
            return (String)site.getTarget().invokeExact(code, descriptor);
        }
        catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static String decodeText1(int code, long descriptor) {
        Linkage state = Linkage.cells.get(3);
        if (state == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType callSiteType = stringLongType();
                Object site = Linkage.site(bootstrapHandle1(), lookup, "", callSiteType);
                state = Linkage.keep(3, site, null);
            }
            catch (LinkageError error) {
                state = Linkage.keep(3, null, error);
            }
        }
        try {
            CallSite site = (CallSite)state.get();
            return (String)site.getTarget().invokeExact(code, descriptor);
        }
        catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static String decodeText0(int code, long descriptor) {
        Linkage state = Linkage.cells.get(1);
        if (state == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType callSiteType = stringLongType();
                Object site = Linkage.site(bootstrapHandle1(), lookup, "", callSiteType);
                state = Linkage.keep(1, site, null);
            }
            catch (LinkageError error) {
                state = Linkage.keep(1, null, error);
            }
        }
        try {
            CallSite site = (CallSite)state.get();
            return (String)site.getTarget().invokeExact(code, descriptor);
        }
        catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

}
