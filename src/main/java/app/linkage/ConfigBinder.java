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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ConfigBinder extends SettingsPage {

    private PriceMarker titleSetting;

    private PriceMarker subtitleSetting;

    private WrappedTextBox countSetting;

    private ModulePanel<ResourceKey> primaryValues;

    private ModulePanel<ResourceKey> secondaryValues;

    private WrappedTextBox rateSetting;

    private PriceMarker nameSetting;

    // Per slot: the enciphered entry until first use, then the resolved class, method or field.
    private static final Object[] lookupCache = new Object[5];

    // Per slot: the deciphered entry text.
    private static final String[] lookupNames;

    private ModulePanel<ResourceKey> thresholdValues;

    private PriceMarker labelSetting;

    private ModulePanel<ResourceKey> enabledValues = new ModulePanel<>(
            EspModule.getInstance().modeSelector
    );

    private PriceMarker sizeSetting;

    private BoolWrapper modeSetting;

    private BoolWrapper visibleFlag;

    private WrappedTextBox limitSetting;

    private BoolWrapper activeFlag;

    @Override
    public void fromJson(JsonObject json) {
        super.fromJson(json);
        Preferences.getModule(ProgressRing.class).getHalo().applyState(getState());
    }

    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object cached = lookupCache[index];
        try {
            if (cached instanceof String) {
                Class resolved = Class.forName(lookupNames[index]);
                lookupCache[index] = resolved;
                return resolved;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class) cached;
    }

    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object cached = lookupCache[index];
        if (cached instanceof String) {
            String entry = lookupNames[index];
            int start = entry.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
            start++;
            int nameEnd = entry.indexOf('\b', start);
            String name = entry.substring(start, nameEnd);
            int typeCount = -1;
            int cursor = nameEnd;
            do {
                typeCount++;
                cursor++;
            } while ((cursor = entry.indexOf('\b', cursor)) > -1);
            Class[] parameterTypes = new Class[typeCount - 1];
            Class returnType = null;
            cursor = nameEnd + 1;
            for (int typeIndex = 0; typeIndex < typeCount; typeIndex++) {
                int typeEnd = entry.indexOf('\b', cursor);
                returnType = resolveClass(Long.parseLong(entry.substring(cursor, typeEnd), 36));
                if (typeIndex < typeCount - 1)
                    parameterTypes[typeIndex] = returnType;
                cursor = typeEnd + 1;
            }
            Method method = null;
            Class current = owner;
            while (true) {
                method = findDeclaredMethod(current, name, returnType, typeCount - 1, parameterTypes);
                if (method != null) {
                    lookupCache[index] = method;
                    break;
                }
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(258501819192586L);
                    break;
                }
            }
            if (method == null) {
                Class[] interfaces;
                current = owner;
                while (true) {
                    if ((interfaces = current.getInterfaces()) != null) {
                        for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
                            method = findInheritedMethod(interfaces[interfaceIndex], name, returnType, typeCount - 1, parameterTypes);
                            if (method != null) {
                                lookupCache[index] = method;
                                break;
                            }
                        }
                        if (method != null)
                            break;
                    }
                    if (current.getName().equals("java.lang.Object"))
                        break;
                    current = current.getSuperclass();
                    if (current == null)
                        current = resolveClass(258501819192586L);
                }
            }
            if (method != null) {
                return method;
            } else {
                StringBuffer message = new StringBuffer();
                message
                        .append("NoSuchMethodException in ")
                        .append(owner.getName())
                        .append(' ')
                        .append(returnType.getName())
                        .append(' ')
                        .append(name)
                        .append('(');
                for (int parameterIndex = 0; parameterIndex < typeCount - 1; parameterIndex++) {
                    message.append(parameterTypes[parameterIndex].getName());
                    if ((parameterIndex + 1) < (typeCount - 1))
                        message.append(", ");
                }
                message.append(')');
                throw new RuntimeException(message.toString());
            }
        } else
            return (Method) cached;
    }

    @Override
    public void step() {

    }

    static {
        Object[] cache = lookupCache;
        String[] names;
        cache[0] = "";
        names = lookupNames = new String[5];
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static Method findInheritedMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (method != null)
            return method;
        else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
                    method = findInheritedMethod(interfaces[interfaceIndex], name, returnType, parameterCount, parameterTypes);
                    if (method != null)
                        return method;
                }
            }
            return null;
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle handle = invokeLinkedHandle().asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
        return site;
    }

    @Override
    public void paint() {

    }

    public ConfigBinder() {
        this.primaryValues = new ModulePanel<>(
                EspModule.getInstance().colorSelector
        );
        this.activeFlag = new BoolWrapper(
                EspModule.getInstance().colorNeutral
        );
        this.visibleFlag = new BoolWrapper(
                EspModule.getInstance().colorFriend
        );
        this.modeSetting = new BoolWrapper(
                EspModule.getInstance().colorEnemy
        );
        this.secondaryValues = new ModulePanel<>(
                EspModule.getInstance().shapeSelector
        );
        this.thresholdValues = new ModulePanel<>(
                EspModule.getInstance().tracerSelector
        );
        this.nameSetting = new PriceMarker(
                EspModule.getInstance().dotSize
        );
        this.titleSetting = new PriceMarker(
                EspModule.getInstance().boxSize
        );
        this.sizeSetting = new PriceMarker(
                EspModule.getInstance().arrowScale
        );
        this.countSetting = new WrappedTextBox(
                EspModule.getInstance().showHealthBar
        );
        this.labelSetting = new PriceMarker(
                EspModule.getInstance().maxDistance
        );
        this.subtitleSetting = new PriceMarker(
                EspModule.getInstance().maxCount
        );
        this.limitSetting = new WrappedTextBox(
                EspModule.getInstance().showOutline
        );
        this.rateSetting = new WrappedTextBox(
                EspModule.getInstance().clampArrows
        );
        setHeader(
                new PageHeader(
                        this,
                        decodeString0(
                                4930,
                                293485527958196L
                        ),
                        decodeString1(
                                4931,
                                293485527958196L
                        )
                )
        );
        addComponents(
                enabledValues,
                primaryValues,
                activeFlag,
                visibleFlag,
                modeSetting,
                secondaryValues,
                thresholdValues,
                nameSetting,
                titleSetting,
                sizeSetting,
                countSetting,
                labelSetting,
                subtitleSetting,
                limitSetting,
                rateSetting
        );
        attachRenderer(new EspRenderer(this), new Object[0]);
    }

    @Override
    public String getLabel() {
        return decodeString2(
                4932,
                293485527958196L
        );
    }

    // Takes the slot from the top bits of the key and, on first use, deciphers the slot's
    // entry with a six-value XOR key derived from the remaining bits.
    private static int decodeIndex(long value) {
        int index = (int) (value >>> 46);
        if (lookupNames[index] != null)
            return index;
        else {
            Object cached = lookupCache[index];
            if (!(cached instanceof String))
                return index;
            else {
                int selector = (int) (value >>> 42 & 63L);
                int shift = 45;
                switch (selector) {
                    case 0 -> shift = 58;
                    case 1 -> shift = 41;
                    case 2 -> shift = 63;
                    case 3 -> shift = 4;
                    case 4 -> shift = 38;
                    case 5 -> shift = 8;
                    case 6 -> shift = 3;
                    case 7 -> shift = 51;
                    case 8 -> shift = 24;
                    case 9 -> shift = 36;
                    case 10 -> shift = 11;
                    case 11 -> shift = 56;
                    case 12 -> shift = 43;
                    case 13 -> shift = 6;
                    case 14 -> shift = 20;
                    case 15 -> shift = 29;
                    case 16 -> shift = 15;
                    case 17 -> shift = 47;
                    case 18 -> shift = 25;
                    case 19 -> shift = 40;
                    case 20 -> shift = 0;
                    case 21 -> shift = 35;
                    case 22 -> shift = 9;
                    case 23 -> shift = 46;
                    case 24 -> shift = 26;
                    case 25 -> shift = 32;
                    case 26 -> shift = 50;
                    case 27 -> shift = 62;
                    case 28 -> shift = 27;
                    case 29 -> shift = 23;
                    case 30 -> shift = 31;
                    case 31 -> shift = 37;
                    case 32 -> shift = 10;
                    case 33 -> shift = 61;
                    case 34 -> shift = 53;
                    case 35 -> shift = 52;
                    case 36 -> shift = 13;
                    case 37 -> shift = 44;
                    case 38 -> shift = 2;
                    case 39 -> shift = 30;
                    case 40 -> shift = 1;
                    case 41 -> shift = 42;
                    case 42 -> shift = 19;
                    case 43 -> shift = 28;
                    case 44 -> shift = 60;
                    case 45 -> shift = 5;
                    case 46 -> shift = 55;
                    case 47 -> shift = 39;
                    case 48 -> shift = 12;
                    case 49 -> shift = 33;
                    case 50 -> shift = 49;
                    case 51 -> shift = 21;
                    case 52 -> shift = 7;
                    case 53 -> shift = 16;
                    case 54 -> shift = 57;
                    case 55 -> shift = 59;
                    case 56 -> shift = 22;
                    case 57 -> shift = 54;
                    case 58 -> shift = 34;
                    case 59 -> shift = 14;
                    case 60 -> shift = 18;
                    case 61 -> shift = 17;
                    case 62 -> shift = 48;
                }
                int[] keys = new int[6];
                for (int keyIndex = 0; keyIndex < 6; keyIndex++) {
                    int part = (int) (value >>> 7 * (6 - keyIndex - 1) & 127L);
                    part = part - shift;
                    if (part < 0)
                        part += 128;
                    keys[keyIndex] = part;
                }
                char[] chars = ((String) cached).toCharArray();
                for (int charIndex = 0; charIndex < chars.length; charIndex++) {
                    int mask = keys[charIndex % keys.length];
                    if (mask == 0)
                        break;
                    chars[charIndex] = (char) (chars[charIndex] ^ mask);
                }
                lookupNames[index] = new String(chars);
                return index;
            }
        }
    }

    private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = type.getDeclaredMethods();
        for (int methodIndex = 0; methodIndex < methods.length; methodIndex++) {
            Method method = methods[methodIndex];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    boolean matches = true;
                    for (int parameterIndex = 0; parameterIndex < parameterCount; parameterIndex++) {
                        if (declaredTypes[parameterIndex] != parameterTypes[parameterIndex]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches)
                        return method;
                }
            }
        }
        return null;
    }

    // The first character of the call name selects the kind of handle: field access for
    // 'V', '\u00e1', '\u00d8' and '\u00eb', otherwise a virtual ('\u00d5'), static ('t') or special call.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Method method = null;
        MethodHandle handle = null;
        Field field = null;
        try {
            if (kind == 86 || kind == 225 || kind == 216 || kind == 235) {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 86)
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                else if (kind == 225)
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                else if (kind == 216)
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                else
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            } else {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 213)
                    handle = lookup.findVirtual(declaringClass, methodName, methodType);
                else if (kind == 116)
                    handle = lookup.findStatic(declaringClass, methodName, methodType);
                else
                    handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
            }
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
            return handle;
        } catch (Exception exception) {
            StringBuilder message = new StringBuilder();
            message.append(exception.getClass().getName()).append(" : ")
                    .append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null "))
                    .append(" : ").append(exception.toString());
            throw new RuntimeException(message.toString());
        }
    }

    private static MethodType invokeLinkedType() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();
        for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++) {
            Field field = fields[fieldIndex];
            if (field.getName().equals(name) && field.getType() == fieldType)
                return field;
        }
        return null;
    }

    private static Field findInheritedField(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null)
            return field;
        else {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
                    field = findInheritedField(interfaces[interfaceIndex], name, fieldType);
                    if (field != null)
                        return field;
                }
            }
            return null;
        }
    }

    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object cached = lookupCache[index];
        if (cached instanceof String) {
            String entry = lookupNames[index];
            int start = entry.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(entry.substring(0, start), 36));
            start++;
            int nameEnd = entry.indexOf('\b', start);
            String name = entry.substring(start, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(entry.substring(nameEnd), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    lookupCache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int interfaceIndex = 0; interfaceIndex < interfaces.length; interfaceIndex++) {
                        field = findInheritedField(interfaces[interfaceIndex], name, fieldType);
                        if (field != null) {
                            lookupCache[index] = field;
                            return field;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message
                            .append("NoSuchFieldException in ")
                            .append(owner.getName())
                            .append(' ')
                            .append(fieldType.getName())
                            .append(' ')
                            .append(name);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                if (current == null)
                    current = resolveClass(258501819192586L);
            }
        } else
            return (Field) cached;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static MethodHandle invokeLinkedHandle() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = invokeLinkedType();
                MethodHandle handle = lookup.findStatic(ConfigBinder.class, "", type);
                linkage = Linkage.keep(0, handle, null);
            } catch (ReflectiveOperationException exception) {
                LinkageError error = Linkage.failure(exception);
                linkage = Linkage.keep(0, null, error);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = createHandle(lookup, site, name, type, (Long) arguments[arguments.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        Object get() {
            if (error != null)
                throw error;
            else
                return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else
                    return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
                return identity.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());

                if (exception instanceof IllegalAccessException)
                    error = new IllegalAccessError(exception.getMessage());
                if (exception instanceof NoSuchMethodException)
                    error = new NoSuchMethodError(exception.getMessage());
                if (exception instanceof NoSuchFieldException)
                    error = new NoSuchFieldError(exception.getMessage());
                error.initCause((exception.getCause() == null) ? exception : exception.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String decodeString0(int id, long key) {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapCallSiteHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = decodeStringType();
                Object site = Linkage.site(bootstrap, lookup, "", type);
                linkage = Linkage.keep(1, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(id, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapCallSiteHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = bootstrapCallSiteType();
                MethodHandle handle = lookup.findStatic(ConfigBinder.class, "", type);
                linkage = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException exception) {
                LinkageError error = Linkage.failure(exception);
                linkage = Linkage.keep(2, null, error);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapCallSiteType() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeStringType() {
        Class<?>[] parameters = {
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeString1(int id, long key) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapCallSiteHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = decodeStringType();
                Object site = Linkage.site(bootstrap, lookup, "", type);
                linkage = Linkage.keep(3, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(id, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String decodeString2(int id, long key) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle bootstrap = bootstrapCallSiteHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = decodeStringType();
                Object site = Linkage.site(bootstrap, lookup, "", type);
                linkage = Linkage.keep(4, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(id, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

}
