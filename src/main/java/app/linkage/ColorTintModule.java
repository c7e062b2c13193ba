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

/**
 * Module with a colour setting whose channels are applied as the render colour.
 */
public class ColorTintModule extends ModelBehavior {
    private ColorSlider2 tintSource = ColorSlider2.create(this, decodeSettingText(2881, 287653756037834L), new Color(255, 0, 0, 127));

    public ColorTintModule() {
        super(ModuleInfo.decodeText(2879), Choice.FOURTH, ModuleInfo.decodeText(2880));
        setName(decodeModuleText(2882, 287653756037834L));
        addSettings(new Setting[]{tintSource});
    }

    @Override
    public void applyColor(ColorSetting colorModel) {
        Color color = tintSource.getColorValue();
        // apply red, green, blue and alpha of the setting, scaled to 0..1
        ColorSetting.setR(color.getRed() / 255f);
        ColorSetting.setG(color.getGreen() / 255f);
        ColorSetting.setB(color.getBlue() / 255f);
        ColorSetting.setA(color.getAlpha() / 255f);
    }

    // code to resolve references at runtime from the encoded string table

    private static final Object[] resolvedCache = new Object[5];
    private static final String[] stringTable = new String[5];

    static {
        initStrings();
    }

    private static void initStrings() {
        resolvedCache[0] = "";
        resolvedCache[1] = Integer.TYPE;
        stringTable[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    private static String decodeSettingText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ColorTintModule.class, "", lookupCallSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType lookupCallSiteType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String decodeModuleText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(ColorTintModule.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeBootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Decodes the table entry selected by the key in place, XOR-ing it with offsets taken from the key.
    private static int decodeString(long key) {
        int index = (int) (key >>> 46);
        String string = stringTable[index];
        if (string != null) {
            return index;
        }
        Object stored = resolvedCache[index];
        if (!(stored instanceof String)) {
            return index;
        }
        int unused = 0;
        int shift;
        switch ((int) ((key >>> 42) & 63)) {
            case 0:
                shift = 37;
                break;
            case 1:
                shift = 56;
                break;
            case 2:
                shift = 0;
                break;
            case 3:
                shift = 49;
                break;
            case 4:
                shift = 53;
                break;
            case 5:
                shift = 20;
                break;
            case 6:
                shift = 46;
                break;
            case 7:
                shift = 8;
                break;
            case 8:
                shift = 41;
                break;
            case 9:
                shift = 55;
                break;
            case 10:
                shift = 45;
                break;
            case 11:
                shift = 3;
                break;
            case 12:
                shift = 33;
                break;
            case 13:
                shift = 47;
                break;
            case 14:
                shift = 25;
                break;
            case 15:
                shift = 61;
                break;
            case 16:
                shift = 24;
                break;
            case 17:
                shift = 39;
                break;
            case 18:
                shift = 2;
                break;
            case 19:
                shift = 21;
                break;
            case 20:
                shift = 15;
                break;
            case 21:
                shift = 18;
                break;
            case 22:
                shift = 29;
                break;
            case 23:
                shift = 7;
                break;
            case 24:
                shift = 9;
                break;
            case 25:
                shift = 40;
                break;
            case 26:
                shift = 58;
                break;
            case 27:
                shift = 31;
                break;
            case 28:
                shift = 59;
                break;
            case 29:
                shift = 17;
                break;
            case 30:
                shift = 14;
                break;
            case 31:
                shift = 5;
                break;
            case 32:
                shift = 23;
                break;
            case 33:
                shift = 44;
                break;
            case 34:
                shift = 6;
                break;
            case 35:
                shift = 22;
                break;
            case 36:
                shift = 42;
                break;
            case 37:
                shift = 34;
                break;
            case 38:
                shift = 1;
                break;
            case 39:
                shift = 4;
                break;
            case 40:
                shift = 63;
                break;
            case 41:
                shift = 52;
                break;
            case 42:
                shift = 50;
                break;
            case 43:
                shift = 11;
                break;
            case 44:
                shift = 12;
                break;
            case 45:
                shift = 16;
                break;
            case 46:
                shift = 19;
                break;
            case 47:
                shift = 60;
                break;
            case 48:
                shift = 13;
                break;
            case 49:
                shift = 32;
                break;
            case 50:
                shift = 28;
                break;
            case 51:
                shift = 57;
                break;
            case 52:
                shift = 43;
                break;
            case 53:
                shift = 10;
                break;
            case 54:
                shift = 30;
                break;
            case 55:
                shift = 51;
                break;
            case 56:
                shift = 26;
                break;
            case 57:
                shift = 54;
                break;
            case 58:
                shift = 38;
                break;
            case 59:
                shift = 62;
                break;
            case 60:
                shift = 27;
                break;
            case 61:
                shift = 48;
                break;
            case 62:
                shift = 35;
                break;
            default:
                shift = 36;
                break;
        }
        int shift2 = shift;
        int[] keys = new int[6];
        for (int k = 0; k < 6; k++) {
            int v = (int) ((key >>> 7 * (5 - k)) & 127) - shift2;
            if (v < 0) {
                v += 128;
            }
            keys[k] = v;
        }
        char[] chars = ((String) stored).toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int v = keys[k % keys.length];
            if (v == 0) {
                break;
            }
            chars[k] = (char) (chars[k] ^ v);
        }
        stringTable[index] = new String(chars);
        return index;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
        char kind = descriptor.charAt(0);
        Object cached = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind == 220 || kind == 199 || kind == 164 || kind == 115) {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 220) {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == 199) {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == 164) {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 71) {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (kind == 211) {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Class resolveClass(long key) {
        Object unusedValue = null;
        int index = decodeString(key);
        Object cached = resolvedCache[index];
        Class clazz;
        try {
            if (cached instanceof String) {
                clazz = Class.forName(stringTable[index]);
                resolvedCache[index] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        clazz = (Class) cached;
        return clazz;
    }

    private static Field resolveField(long key) {
        int index = decodeString(key);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        String spec = stringTable[index];
        int sep = spec.indexOf(8);
        Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
        sep++;
        int sep1 = spec.indexOf(8, sep);
        String name = spec.substring(sep, sep1);
        sep1++;
        Class fieldType = resolveClass(Long.parseLong(spec.substring(sep1), 36));
        for (Class searchClass = owner; searchClass != null; searchClass = searchClass.getSuperclass() == null ? resolveClass(212595535897366L) : searchClass.getSuperclass()) {
            Field declared = findDeclaredField(searchClass, name, fieldType);
            if (declared != null) {
                resolvedCache[index] = declared;
                return declared;
            }
            Class<?>[] interfaces = searchClass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field inherited = findInterfaceField(interfaces[i], name, fieldType);
                    if (inherited != null) {
                        resolvedCache[index] = inherited;
                        return inherited;
                    }
                }
            }
            if (searchClass.getName().equals("java.lang.Object")) {
                break;
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
        throw new RuntimeException(buffer.toString());
    }

    private static Field findDeclaredField(Class clazz, String name, Class fieldType) {
        for (Field field : clazz.getDeclaredFields()) {
            if (!field.getName().equals(name)) {
                continue;
            }
            if (field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    private static Field findInterfaceField(Class clazz, String name, Class fieldType) {
        Field declared = findDeclaredField(clazz, name, fieldType);
        if (declared != null) {
            return declared;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findInterfaceField(interfaces[i], name, fieldType);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long key) {
        int index = decodeString(key);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }
        String spec = stringTable[index];
        int sep = spec.indexOf(8);
        Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
        sep++;
        int sep1 = spec.indexOf(8, sep);
        String name = spec.substring(sep, sep1);
        int count = -1;
        int pos = sep1;
        do {
            count++;
            pos++;
        } while ((pos = spec.indexOf(8, pos)) > -1);
        Class[] parameterTypes = new Class[count - 1];
        Class returnType = null;
        int start = sep1 + 1;
        for (int idx = 0; idx < count; idx++) {
            int end = spec.indexOf(8, start);
            returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
            if (idx < parameterTypes.length) {
                parameterTypes[idx] = returnType;
            }
            start = end + 1;
        }
        Class searchClass = owner;
        while (true) {
            Method declared = findDeclaredMethod(searchClass, name, returnType, parameterTypes.length, parameterTypes);
            if (declared != null) {
                resolvedCache[index] = declared;
                return declared;
            }
            if (searchClass.getName().equals("java.lang.Object")) {
                break;
            }
            if ((searchClass = searchClass.getSuperclass()) == null) {
                resolveClass(212595535897366L);
                break;
            }
        }
        searchClass = owner;
        while (true) {
            Class<?>[] interfaces = searchClass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method inherited = findInterfaceMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                    if (inherited != null) {
                        resolvedCache[index] = inherited;
                        return inherited;
                    }
                }
            }
            if (searchClass.getName().equals("java.lang.Object")) {
                break;
            }
            searchClass = searchClass.getSuperclass() == null ? resolveClass(212595535897366L) : searchClass.getSuperclass();
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        int idx = 0;
        while (true) {
            if (idx >= parameterTypes.length) {
                break;
            }
            buffer.append(parameterTypes[idx].getName());
            if (++idx < parameterTypes.length) {
                buffer.append(", ");
            }
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
    }

    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            if (method.getReturnType() == returnType) {
                Class[] actual = method.getParameterTypes();
                if (actual.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (actual[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    private static Method findInterfaceMethod(Class clazz, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method declared = findDeclaredMethod(clazz, name, returnType, parameterCount, parameterTypes);
        if (declared != null) {
            return declared;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
        try {
            long key = ((Long) arguments[arguments.length - 1]).longValue();
            MethodHandle handle = resolveHandle(lookup, site, descriptor, type, key);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle bootstrap = invokeBootstrapHandle();
            MethodHandle target = MethodHandles.insertArguments(bootstrap.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            return site;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("").append(" : ");
            builder.append(name).append(" : ").append(type.toString());
            throw new RuntimeException(builder.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
