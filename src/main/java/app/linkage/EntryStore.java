package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class EntryStore {

    private final Set<ConfigValue> entries = new HashSet<ConfigValue>();

    public Set<ConfigValue> getEntries() {
        return entries;
    }

    public void add(ConfigValue v) {
        entries.add(v);
        PluginRegistry.exportPlugin.register(v);
        Arena.instance.addView(v);
    }

    public void remove(ConfigValue v) {
        entries.remove(v);
        PluginRegistry.exportPlugin.unregister(v);
        Arena.instance.removeView(v);
    }

    private void removeAll() {
        for (ConfigValue v : new HashSet<ConfigValue>(entries)) {
            remove(v);
        }
    }

    public ConfigValue findByName(String name) {
        for (ConfigValue v : entries) {
            try {
                if (v.getValue().equalsIgnoreCase(name)) {
                    return v;
                }
            } catch (GameException e) {
                throw sanitize(e);
            }
        }
        return null;
    }

    public ConfigValue findById(int id) {
        for (ConfigValue v : entries) {
            try {
                if (v.getIndex() == id) {
                    return v;
                }
            } catch (GameException e) {
                throw sanitize(e);
            }
        }
        return null;
    }

    public List<ConfigValue> findByType(int type) {
        List<ConfigValue> out = new ArrayList<ConfigValue>();
        for (ConfigValue v : entries) {
            try {
                if (v.getIndex() == type) {
                    out.add(v);
                }
            } catch (GameException e) {
                throw sanitize(e);
            }
        }
        return out;
    }

    public JsonArray toJson() {
        JsonArray arr = new JsonArray();
        for (ConfigValue v : entries) {
            arr.add(v.toJson());
        }
        return arr;
    }

    public void load(JsonArray arr) {
        removeAll();
        for (int i = 0; i < arr.size(); i++) {
            JsonElement el = arr.get(i);
            try {
                if (!el.isJsonObject() || el.isJsonNull()) {
                    continue;
                }
            } catch (GameException e) {
                throw sanitize(e);
            }
            JsonObject obj = el.getAsJsonObject();
            try {
                if (obj.get(resolveName(5828, 286052796610694L)) == null || obj.get(resolveNullCheckKey(5829, 286052796610694L)).isJsonNull()) {
                    continue;
                }
            } catch (GameException e) {
                throw sanitize(e);
            }
            String name = obj.get(resolveValueKey(5830, 286052796610694L)).getAsString();
            ConfigValue v = name.equalsIgnoreCase(resolveTypeName(5831, 286052796610694L)) ? new MessageError(name) : new ConfigValue(name);
            v.fromJson(obj);
            add(v);
        }
    }

    private static final String[] classNames = new String[5];

    private static final Object[] resolvedCache = new Object[5];

    static {
        initTables();
    }

    private static  MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite cs, String nameInfo, MethodType type, long encoded) {
        // The first character of the call-site name selects the kind of member access.
        char op = nameInfo.charAt(0);
        Method m = null;
        Field f = null;
        try {
            MethodHandle mh;
            if (op == 0xCA || op == 0x6B
                    || op == 0xCC || op == 0x55) {
                f = resolveField(encoded);
                Class<?> owner = f.getDeclaringClass();
                String name = f.getName();
                Class<?> fieldType = f.getType();
                if (op == 0xCA) {
                    mh = caller.findGetter(owner, name, fieldType);
                } else if (op == 0x6B) {
                    mh = caller.findSetter(owner, name, fieldType);
                } else if (op == 0xCC) {
                    mh = caller.findStaticGetter(owner, name, fieldType);
                } else {
                    mh = caller.findStaticSetter(owner, name, fieldType);
                }
            } else {

                m = resolveMethod(encoded);
                Class<?> owner = m.getDeclaringClass();
                String name = m.getName();
                MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

                if (op == 0x64) {
                    mh = caller.findVirtual(owner, name, mt);
                } else if (op == 0x7A) {
                    mh = caller.findStatic(owner, name, mt);
                } else {
                    mh = caller.findSpecial(owner, name, mt, owner);
                }
            }

            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ")
                    .append(f != null ? f.toString() : (m != null ? m.toString() : " null "))
                    .append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite cs, String nameInfo, MethodType mt, Object[] args) {
        try {
            // The last argument carries the encoded member reference.
            long meta = (Long) args[args.length - 1];
            MethodHandle mh = resolveHandle(caller, cs, nameInfo, mt, meta);
            cs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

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

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object made = boot.invokeWithArguments(args);

                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                le = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(ex.getMessage());
            }
            le.initCause(ex.getCause() == null ? ex : ex.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodHandle boot = caller.findStatic(EntryStore.class, "",
                        bootstrapType());
                link = Linkage.keep(0, boot, null);
            } catch (ReflectiveOperationException ex) {
                link = Linkage.keep(0, null, Linkage.failure(ex));
            } catch (LinkageError err) {
                link = Linkage.keep(0, null, err);
            }
        }
        return (MethodHandle) link.get();
    }

    private static Field resolveField(long encoded) {
        int index = decodeIndex(encoded);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        // Descriptor layout: owner class id, field name, field type id, separated by '\b'.
        String data = classNames[index];
        int p1 = data.indexOf('\b'), p2 = p1 + 1;
        Class<?> owner = resolveClass(Long.parseLong(data.substring(0, p1), Character.MAX_RADIX));
        p1 = data.indexOf('\b', p2);
        String name = data.substring(p2, p1);
        p2 = p1 + 1;
        Class<?> ft = resolveClass(Long.parseLong(data.substring(p2), Character.MAX_RADIX));
        Class<?> c = owner;
        while (true) {
            Field f = findField(c, name, ft);
            if (f != null) {
                resolvedCache[index] = f;
                return f;
            }
            Class<?>[] ifaces0 = c.getInterfaces();
            if (ifaces0 != null) {
                for (int j = 0; j < ifaces0.length; j++) {
                    f = findFieldInHierarchy(ifaces0[j], name, ft);
                    if (f != null) {
                        resolvedCache[index] = f;
                        return f;
                    }
                }
            }
            String cn = c.getName();
            if (cn.equals("java.lang.Object")) {
                break;
            }
            c = c.getSuperclass();
            if (c == null) {
                c = resolveClass(268762545190263L);
            }
        }
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchFieldException");
        buf.append(" in ").append(owner.getName());
        buf.append(' ').append(ft.getName());
        buf.append(' ').append(name);
        throw new RuntimeException(buf.toString());
    }

    private static Field findField(Class<?> owner, String name, Class<?> ft) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (f.getName().equals(name) && f.getType() == ft) {
                return f;
            }
        }
        return null;
    }

    private static Field findFieldInHierarchy(Class<?> owner, String name, Class<?> ft) {
        Field f = findField(owner, name, ft);
        if (f != null) {
            return f;
        }
        Class<?>[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findFieldInHierarchy(ifaces[i], name, ft);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Method resolveMethod(long encoded) {
        int index = decodeIndex(encoded);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }
        // Descriptor layout: owner class id, method name, parameter type ids, return type id, separated by '\b'.
        String data = classNames[index];
        int p1 = data.indexOf('\b'), p2 = p1 + 1;
        Class<?> owner = resolveClass(Long.parseLong(data.substring(0, p1), Character.MAX_RADIX));
        p1 = data.indexOf('\b', p2);
        String name = data.substring(p2, p1);
        p2 = p1 + 1;
        int params = -1;
        int current = p1;
        do {
            params++;
            current++;
        } while ((current = data.indexOf('\b', current)) > -1);
        Class<?>[] pTypes = new Class<?>[params - 1];
        Class<?> returnType = null;
        for (int i = 0; i < params; i++) {
            p1 = data.indexOf('\b', p2);
            returnType = resolveClass(Long.parseLong(data.substring(p2, p1), Character.MAX_RADIX));
            if (i < pTypes.length) {
                pTypes[i] = returnType;
            }
            p2 = p1 + 1;
        }
        Class<?> c0 = owner;
        while (true) {
            Method m = findDeclaredMethod(c0, name, returnType, pTypes.length, pTypes);
            if (m != null) {
                resolvedCache[index] = m;
                return m;
            }
            String cn = c0.getName();
            if (cn.equals("java.lang.Object")) {
                break;
            }
            c0 = c0.getSuperclass();
            if (c0 == null) {
                resolveClass(268762545190263L);
                break;
            }
        }
        Class<?> c = owner;
        while (true) {
            Class<?>[] ifaces0 = c.getInterfaces();
            if (ifaces0 != null) {
                for (int j = 0; j < ifaces0.length; j++) {
                    Method m = findMethodInHierarchy(ifaces0[j], name, returnType, pTypes.length, pTypes);
                    if (m != null) {
                        resolvedCache[index] = m;
                        return m;
                    }
                }
            }
            String cn = c.getName();
            if (cn.equals("java.lang.Object")) {
                break;
            }
            c = c.getSuperclass();
            if (c == null) {
                c = resolveClass(268762545190263L);
            }
        }
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchMethodException");
        buf.append(" in ").append(owner.getName());
        buf.append(' ').append(returnType.getName());
        buf.append(' ').append(name);
        buf.append('(');
        for (int j = 0; j < pTypes.length; j++) {
            buf.append(pTypes[j].getName());
            if (j + 1 < pTypes.length) {
                buf.append(", ");
            }
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());
    }

    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] pTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(name) && m.getReturnType() == returnType) {
                Class<?>[] mParams = m.getParameterTypes();
                if (mParams.length == count) {
                    boolean match = true;
                    for (int j = 0; j < count; j++) {
                        if (mParams[j] != pTypes[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] pTypes) {
        Method m = findDeclaredMethod(owner, name, returnType, count, pTypes);
        if (m != null) {
            return m;
        }
        Class<?>[] ifaces = owner.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethodInHierarchy(ifaces[i], name, returnType, count, pTypes);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    // Decodes the masked descriptor for the slot in the top bits on first use and caches the result.
    private static int decodeIndex(long encoded) {
        int index = (int) (encoded >>> 46);
        if (classNames[index] != null) {
            return index;
        }
        Object data = resolvedCache[index];
        if (!(data instanceof String)) {
            return index;
        }
        int seed = 0;
        int s = (int) ((encoded >>> 42) & 0x3FL);
        switch (s) {
            case 0:
                seed = 7;
                break;
            case 1:
                seed = 47;
                break;
            case 2:
                seed = 1;
                break;
            case 3:
                seed = 17;
                break;
            case 4:
                seed = 12;
                break;
            case 5:
                seed = 37;
                break;
            case 6:
                seed = 0;
                break;
            case 7:
                seed = 41;
                break;
            case 8:
                seed = 20;
                break;
            case 9:
                seed = 3;
                break;
            case 10:
                seed = 35;
                break;
            case 11:
                seed = 22;
                break;
            case 12:
                seed = 30;
                break;
            case 13:
                seed = 13;
                break;
            case 14:
                seed = 43;
                break;
            case 15:
                seed = 11;
                break;
            case 16:
                seed = 18;
                break;
            case 17:
                seed = 6;
                break;
            case 18:
                seed = 15;
                break;
            case 19:
                seed = 59;
                break;
            case 20:
                seed = 40;
                break;
            case 21:
                seed = 16;
                break;
            case 22:
                seed = 33;
                break;
            case 23:
                seed = 25;
                break;
            case 24:
                seed = 49;
                break;
            case 25:
                seed = 4;
                break;
            case 26:
                seed = 9;
                break;
            case 27:
                seed = 62;
                break;
            case 28:
                seed = 32;
                break;
            case 29:
                seed = 50;
                break;
            case 30:
                seed = 28;
                break;
            case 31:
                seed = 38;
                break;
            case 32:
                seed = 42;
                break;
            case 33:
                seed = 55;
                break;
            case 34:
                seed = 52;
                break;
            case 35:
                seed = 54;
                break;
            case 36:
                seed = 57;
                break;
            case 37:
                seed = 48;
                break;
            case 38:
                seed = 2;
                break;
            case 39:
                seed = 46;
                break;
            case 40:
                seed = 60;
                break;
            case 41:
                seed = 19;
                break;
            case 42:
                seed = 10;
                break;
            case 43:
                seed = 58;
                break;
            case 44:
                seed = 8;
                break;
            case 45:
                seed = 27;
                break;
            case 46:
                seed = 21;
                break;
            case 47:
                seed = 53;
                break;
            case 48:
                seed = 56;
                break;
            case 49:
                seed = 14;
                break;
            case 50:
                seed = 5;
                break;
            case 51:
                seed = 36;
                break;
            case 52:
                seed = 24;
                break;
            case 53:
                seed = 34;
                break;
            case 54:
                seed = 63;
                break;
            case 55:
                seed = 39;
                break;
            case 56:
                seed = 26;
                break;
            case 57:
                seed = 29;
                break;
            case 58:
                seed = 45;
                break;
            case 59:
                seed = 31;
                break;
            case 60:
                seed = 23;
                break;
            case 61:
                seed = 51;
                break;
            case 62:
                seed = 44;
                break;
            default:
                seed = 61;
                break;
        }
        int[] mask = new int[6];
        for (int i = 0; i < mask.length; i++) {
            int m = (int) ((encoded >>> (7 * (5 - i))) & 0x7FL) - seed;
            if (m < 0) {
                m += 0x80;
            }
            mask[i] = m;
        }
        char[] out = ((String) data).toCharArray();
        for (int i = 0; i < out.length; i++) {
            int m = mask[i % mask.length];
            if (m == 0) {
                break;
            }
            out[i] ^= (char) m;
        }
        classNames[index] = new String(out);
        return index;
    }

    private static void initTables() {
        classNames[1] = "java/lang/Integer";
        resolvedCache[3] = "";
        resolvedCache[1] = int.class;
        resolvedCache[2] = "";
        resolvedCache[4] = "";
        resolvedCache[0] = "";
    }

    private static Class<?> resolveClass(long encoded) {
        int index = decodeIndex(encoded);
        Object cached = resolvedCache[index];
        try {
            if (cached instanceof String) {
                Class<?> cls = Class.forName(classNames[index]);
                resolvedCache[index] = cls;
                return cls;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class<?>) cached;
    }

    private static GameException sanitize(GameException ex) {
        return ex;
    }

    private static MethodHandle stringBootstrap() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                MethodHandles.Lookup caller = MethodHandles.lookup();
                MethodHandle boot = caller.findStatic(EntryStore.class, "",
                        callSiteBootstrapType());
                link = Linkage.keep(2, boot, null);
            } catch (ReflectiveOperationException ex) {
                link = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError err) {
                link = Linkage.keep(2, null, err);
            }
        }
        return (MethodHandle) link.get();
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite call = new MutableCallSite(type);
        try {
            MethodHandle mh0 = EntryStore.bootstrapHandle();
            mh0 = mh0.asCollector(Object[].class, type.parameterCount());
            mh0 = MethodHandles.insertArguments(mh0, 0, caller, call, name, type);
            mh0 = MethodHandles.explicitCastArguments(mh0, type);
            call.setTarget(mh0);
            return call;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
    }

    private static MethodType callSiteBootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static < T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static String resolveName(int index, long handle) {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                Object cs = Linkage.site(stringBootstrap(), MethodHandles.lookup(),
                        "", stringBootstrapType());
                link = Linkage.keep(1, cs, null);
            } catch (LinkageError err) {
                link = Linkage.keep(1, null, err);
            }
        }
        try {
            CallSite call = (CallSite) link.get();
            return (String) call.getTarget().invokeExact(index, handle);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType stringBootstrapType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String resolveNullCheckKey(int index, long handle) {
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                Object cs = Linkage.site(stringBootstrap(), MethodHandles.lookup(),
                        "", stringBootstrapType());
                link = Linkage.keep(3, cs, null);
            } catch (LinkageError err) {
                link = Linkage.keep(3, null, err);
            }
        }
        try {
            CallSite call = (CallSite) link.get();
            return (String) call.getTarget().invokeExact(index, handle);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String resolveValueKey(int index, long handle) {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                Object cs = Linkage.site(stringBootstrap(), MethodHandles.lookup(),
                        "", stringBootstrapType());
                link = Linkage.keep(4, cs, null);
            } catch (LinkageError err) {
                link = Linkage.keep(4, null, err);
            }
        }
        try {
            CallSite call = (CallSite) link.get();
            return (String) call.getTarget().invokeExact(index, handle);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String resolveTypeName(int index, long handle) {
        Linkage link = Linkage.cells.get(5);
        if (link == null) {
            try {
                Object cs = Linkage.site(stringBootstrap(), MethodHandles.lookup(),
                        "", stringBootstrapType());
                link = Linkage.keep(5, cs, null);
            } catch (LinkageError err) {
                link = Linkage.keep(5, null, err);
            }
        }
        try {
            CallSite call = (CallSite) link.get();
            return (String) call.getTarget().invokeExact(index, handle);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
