/*
 * Binds a SettingsData value to the Setting base type and carries the linkage machinery that
 * produces its JSON key and log text. setSettings stores the value, compute returns it, and
 * loadFromJson and toJson move it in and out of a JSON array stored under a key returned by
 * siteString1 and siteString3. Each siteString method links a call site once through a bootstrap
 * handle, records the outcome in a Linkage cell, and then invokes that site's target with an int
 * and a long. The remaining static methods turn long keys into slots of the shared cache and
 * strings tables, resolve those slots to Class, Method or Field objects, and build the method
 * handles that a MutableCallSite installs after its first call. The static initializer must fill
 * the tables before any of these lookups run.
 */
package app.linkage;

import com.google.gson.JsonArray;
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

/**
 * The type arguments fix the held value as SettingsData and the event as Event5. The only instance
 * state is the settings reference; every linkage table is static and shared across all instances.
 */
public class SettingsBinding extends Setting<SettingsData, Event5> {
    /**
     * Holds the decoded text for each table slot. A non-null entry tells decodeIndex that the slot
     * is already done, so it returns at once without decoding again.
     */
    static private final String[] strings = new String[5];
    /**
     * Each slot holds its encoded String until a resolver replaces it with the Class, Method or
     * Field it names. The resolvers use an instanceof String test to tell an unresolved slot from
     * a resolved one.
     */
    static final private Object[] cache = new Object[5];

    /**
     * Stays null until setSettings runs. loadFromJson and toJson dereference it, so a binding
     * built with the constructor needs setSettings before either of them; create takes care of
     * this.
     */
    private SettingsData settings;

    /**
     * The event is passed straight to Setting; create passes null here.
     */
    public SettingsBinding(Object owner, String owner_class_name, Event5 event) {
        super(owner, owner_class_name, event);
    }

    @Override
    public void setSettings(SettingsData s) {
        settings = s;
    }

    /**
     * Builds a binding with no event that holds a fresh SettingsData for the given resource id, so
     * compute, loadFromJson and toJson can be used right away.
     */
    public static SettingsBinding create(Object owner, String owner_class_name, int xml_resource_id) {
        SettingsBinding res = new SettingsBinding(owner, owner_class_name, null);
        res.setSettings(new SettingsData(xml_resource_id));
        return res;
    }

    @Override
    public boolean loadFromJson(JsonObject object) {
        // Gson returns null when the member is absent and throws ClassCastException when the
        // member is not an array, so the input must carry the array under this key.
        JsonArray array = object.getAsJsonArray(siteString1(1395, 349569584498727L));
        // The settings are restored before the base class reads its own part, and the method
        // returns whatever the base class reports.
        settings.fromJson(array, false);
        return super.loadFromJson(object);
    }

    @Override
    public void loadValue(String path) {
        // The path is ignored here; the only effect is a log entry whose text comes from
        // siteString2.
        AppContext2.logError(siteString2(1393, 349569584498727L));
    }

    @Override
    public JsonObject toJson() {
        // The base class builds the object first, so its fields and the settings array end up in
        // one JSON object.
        JsonObject object = super.toJson();
        object.add(siteString3(1394, 349569584498727L), settings.toJson());
        return object;
    }

    @Override
    public SettingsData compute() {
        // Returns the held instance itself, so a caller that changes it also changes what this
        // binding will later serialize.
        return settings;
    }

    static {
        // Runs before any static method of the class, so the tables are filled before decodeIndex
        // or the resolvers read them.
        initStrings();
    }

    // Fills the encoded member table; entries are decoded on first use.
    private static void initStrings() {
        // The local alias points to the same static array, so these writes fill the shared table.
        Object[] cache = SettingsBinding.cache;
        cache[0] = "";
        // Slot 1 starts out holding a resolved Class, so loadClass returns int.class for it
        // without calling Class.forName.
        cache[1] = int.class;
        // Because strings[1] is preset, decodeIndex returns slot 1 at once instead of decoding its
        // cache entry.
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Creates a call site whose target resolves the referenced member on its first call.
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        // A MutableCallSite is used so that linkAndInvoke can later swap in the resolved member's
        // handle in place of this first-call stub.
        MutableCallSite invokedynamic = new MutableCallSite(methodType);
        // The type text is captured before the try block so the failure message can include it.
        String type = methodType.toString();
        try {
            // asCollector packs all of the site's arguments into the Object[] that linkAndInvoke
            // takes last. For a site of type (Object,int,long)void, parameterCount is 3, so three
            // arguments are collected.
            MethodHandle target = bootstrapHandle().asCollector(Object[].class, methodType.parameterCount());
            // Binds lookup, site, name and type as the first four arguments. What remains takes
            // only the collected call arguments, which the next line casts to the site's exact
            // types, including the return type.
            target = MethodHandles.insertArguments(target, 0, lookup, invokedynamic, string, methodType);
            target = MethodHandles.explicitCastArguments(target, methodType);

            // The stub must be the target before the site is returned, so that the first call goes
            // through linkAndInvoke.
            invokedynamic.setTarget(target);
            return invokedynamic;
        } catch (Exception ex) {
            // Any failure while building the stub is reported with the site name and type, with
            // the original exception kept as the cause.
            throw new RuntimeException("" + " : "
                    + string + " : " + type, ex);
        }
    }

    // Resolves the member, relinks the call site to it and performs the pending call.
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String string, MethodType methodType, Object[] objects) {
        try {
            // The last argument of every call through such a site is the long key of the table
            // entry to resolve; it arrives boxed because the arguments were collected into
            // Object[].
            Long uid = (Long) objects[objects.length - 1];
            MethodHandle target = resolveHandle(lookup, site, string, methodType, uid);
            // Relinks the site so that later calls go straight to the member and skip resolution.
            site.setTarget(MethodHandles.explicitCastArguments(target, methodType));
            // The current call still has to run. Its arguments are spread into the resolved
            // handle, and the trailing key lines up with the long parameter that resolveHandle
            // appended.
            return target.asSpreader(Object[].class, objects.length).invoke(objects);
        } catch (Throwable thrown) {
            // rethrow passes checked throwables through unchanged instead of wrapping them.
            throw rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 0 caches either the bootstrap handle or the error raised while finding it, so the
        // lookup is attempted only once.
        Linkage state = Linkage.cells.get(0);
        if (state == null) {
            try {
                state = Linkage.keep(0,
                        MethodHandles.lookup()
                                .findStatic(SettingsBinding.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective exception is turned into the matching LinkageError, so that get
                // throws an Error on this call and on every later one.
                state = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error) {
                state = Linkage.keep(0, null, error);
            }
        }
        // get throws the recorded error if linking failed, otherwise it returns the handle.
        return (MethodHandle) state.get();
    }

    private static MethodType bootstrapType() {
        // The parameter list matches linkAndInvoke's: lookup, site, name, type and the collected
        // arguments, returning Object.
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                MethodType.class,
                Object[].class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    private static String siteString1(int arg0, long arg1) {
        // Cell 1 belongs to this method alone; cells 3 and 4 play the same role for siteString2
        // and siteString3.
        Linkage state = Linkage.cells.get(1);
        if (state == null) {
            try {
                // Linkage.site calls the bootstrap with lookup, name and valueType. It checks that
                // the target of the returned site has exactly valueType before the site is kept.
                state = Linkage.keep(1,
                        Linkage.site(siteHandle(),
                                MethodHandles.lookup(), "",
                                valueType()),
                        null);
            } catch (LinkageError error) {
                // Linkage.site reports every bootstrap failure as an Error, and
                // BootstrapMethodError is a LinkageError, so this catch records the failure
                // permanently in the cell.
                state = Linkage.keep(1, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int,long)String. The String
            // cast and the int and long arguments supply it, and valueType is checked during
            // linking.
            return (String) ((CallSite) state.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            // pass rethrows the throwable unchanged; writing throw in front of the call only
            // satisfies the compiler.
            throw Linkage.pass(error);
        }
    }

    private static MethodHandle siteHandle() {
        // Cell 2 is shared by all three siteString methods, so the site bootstrap is looked up at
        // most once.
        Linkage state = Linkage.cells.get(2);
        if (state == null) {
            try {
                state = Linkage.keep(2,
                        MethodHandles.lookup()
                                .findStatic(SettingsBinding.class, "", siteBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                state = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                state = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) state.get();
    }

    private static MethodType siteBootstrapType() {
        // This is the standard invokedynamic bootstrap shape: lookup, name and type, returning a
        // CallSite.
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType valueType() {
        // Each linked string site must have exactly this (int,long)String type, and Linkage.site
        // enforces it.
        Class<?>[] parameters = {
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    private static String siteString2(int arg0, long arg1) {
        // Same steps as siteString1, using cell 3.
        Linkage state = Linkage.cells.get(3);
        if (state == null) {
            try {
                state = Linkage.keep(3,
                        Linkage.site(siteHandle(),
                                MethodHandles.lookup(), "",
                                valueType()),
                        null);
            } catch (LinkageError error) {
                state = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    private static String siteString3(int arg0, long arg1) {
        // Same steps as siteString1, using cell 4.
        Linkage state = Linkage.cells.get(4);
        if (state == null) {
            try {
                state = Linkage.keep(4,
                        Linkage.site(siteHandle(),
                                MethodHandles.lookup(), "",
                                valueType()),
                        null);
            } catch (LinkageError error) {
                state = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw Linkage.pass(error);
        }
    }

    /**
     * Immutable record of a link attempt, holding either a value or an error. Cells 0 to 4 hold,
     * in order: the call-site bootstrap, siteString1's site, the site bootstrap, siteString2's
     * site and siteString3's site.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet installs a result only into an empty cell, and the method returns the
            // cell's current content. Threads racing on one slot therefore all end up with the
            // first stored result, whether that is a value or an error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // The same stored error object is thrown on every call, so a failed link is never
                // retried.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                // A bootstrap that returns something other than a CallSite is rejected here. The
                // ClassCastException is a RuntimeException, so the catch below wraps it in
                // BootstrapMethodError.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. A site whose target type differs is
                // rejected with WrongMethodTypeException, which is likewise wrapped.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                // Errors, including LinkageErrors raised by the bootstrap, pass through unwrapped.
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2)
                        || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) arguments[2];
                return MethodHandles.identity(type)
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // If the reflective exception already wraps a LinkageError, that error is returned as
            // it is.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // Other exceptions map to the Error that JVM linkage would raise for them. For
            // example, NoSuchMethodException becomes NoSuchMethodError with the same message, and
            // anything without its own case, such as ClassNotFoundException, stays
            // IncompatibleClassChangeError.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The new error has no cause yet, so initCause can be called once. It records the
            // underlying cause when there is one, otherwise the exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The unchecked cast lets a checked throwable leave a method that declares none. The
            // RuntimeException return type is never produced.
            throw (T) throwable;
        }
    }

    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> ret, int pcount, Class<?>[] pcls) {
        // Only members declared directly on cls are searched; inherited ones come from the
        // callers' walks up the hierarchy. The first match in getDeclaredMethods order wins.
        Method[] methods = cls.getDeclaredMethods();
        Method m = null;
        Class<?>[] p;
        int i;
        for (Method method : methods) {
            m = method;
            if (!m.getName().equals(name)) continue;
            Class<?> _ret = m.getReturnType();
            // The return class and each parameter class are compared with ==, so only an exact
            // signature matches; a subtype or a boxed type does not.
            if (_ret != ret) continue;
            p = m.getParameterTypes();
            if (p.length != pcount) continue;
            for (i = 0; i < pcount; i++)
                if (p[i] != pcls[i]) break;
            // i reaches pcount only when every parameter matched; an early break leaves it smaller
            // and moves on to the next method.
            if (i < pcount) continue;
            return m;
        }
        return null;
    }

    // Table entry layout: owner class, name, parameter classes, return class, separated by '\b'.
    private static Method resolveMethod(long v) {
        Method m = null;
        Class<?> this_cls = null, ret_cls = null;
        Class<?>[] pcls = null;
        Class<?> cls_tmp = null, cls = null;
        int idx = decodeIndex(v);
        Object o = cache[idx];
        String s;
        if (o instanceof String) {
            s = strings[idx];
            int i = -1, x, y;
            y = s.indexOf((char) 8);
            // Class keys are parsed as base-36 longs (Character.MAX_RADIX) and then resolved
            // through loadClass.
            this_cls = loadClass(Long.parseLong(s.substring(0, y), Character.MAX_RADIX));
            x = y + 1;
            y = s.indexOf((char) 8, x);
            String name = s.substring(x, y);
            int nameEnd = y;
            x = y + 1;
            // Every key after the name must end with '\b'. Counting stops at the first missing
            // separator, so k terminated keys yield k-1 parameters plus a return class: with keys
            // P and R, i ends at 2, giving one parameter P and return R.
            while (true) {
                i++;
                y = s.indexOf((char) 8, x);
                if (y <= -1)
                    break;
                x = y + 1;
            }
            pcls = new Class<?>[i - 1];
            int pcls_idx = 0;
            x = nameEnd + 1;
            for (i = 0; i < pcls.length + 1; i++) {
                y = s.indexOf((char) 8, x);
                cls_tmp = loadClass(Long.parseLong(s.substring(x, y), Character.MAX_RADIX));
                if (i < pcls.length)
                    pcls[pcls_idx++] = cls_tmp;
                else
                    ret_cls = cls_tmp;
                x = y + 1;
            }
            // First pass: declared methods of the owner and then of each superclass, up to and
            // including java.lang.Object.
            cls_tmp = this_cls;
            while (true) {
                m = findDeclaredMethod(cls_tmp, name, ret_cls, pcls.length, pcls);
                if (m != null) {
                    // Storing the Method in place of the String makes later lookups of this slot
                    // return at the final line without parsing.
                    cache[idx] = m;
                    return m;
                }
                if (cls_tmp.getName().equals("java.lang.Object")) {
                    m = null;
                    break;
                }
                cls_tmp = cls_tmp.getSuperclass();
                if (cls_tmp == null) {
                    // A null superclass means the owner is an interface or a primitive type; the
                    // search then resumes from the class loaded for this fixed key.
                    cls_tmp = loadClass(258376392921073L);
                    m = null;
                    break;
                }
            }
            // Second pass: for each class in the same chain, its interfaces are searched
            // depth-first through findMethodInInterfaces.
            cls_tmp = this_cls;
            while (true) {
                Class<?>[] interfaces = cls_tmp.getInterfaces();
                if (interfaces != null)
                    for (i = 0; i < interfaces.length; i++) {
                        cls = interfaces[i];
                        m = findMethodInInterfaces(cls, name, ret_cls, pcls.length, pcls);
                        if (null != m) {
                            cache[idx] = m;
                            return m;
                        }
                    }
                if (cls_tmp.getName().equals("java.lang.Object")) {
                    m = null;
                    break;
                }
                cls_tmp = cls_tmp.getSuperclass();
                if (cls_tmp == null) {
                    cls_tmp = loadClass(258376392921073L);
                }
            }
            // Nothing matched, so the failure names the owner, return type, method name and
            // parameter classes.
            StringBuffer buf = new StringBuffer();
            buf.append(new StringBuilder("").append("NoSuchMethodException in ").append(this_cls.getName()).append(' ').append(ret_cls.getName()).append(' ').append(name).append('(').toString());
            for (i = 0; i < pcls.length; ++i) {
                buf.append(pcls[i].getName());
                if (i + 1 < pcls.length)
                    buf.append(", ");
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) o;
    }

    private static Method findMethodInInterfaces(Class<?> cls, String name, Class<?> ret, int pcount, Class<?>[] pcls) {
        // The interface's own declared methods are checked first, then each superinterface
        // recursively, in getInterfaces order.
        Method m;
        if (null != (m = findDeclaredMethod(cls, name, ret, pcount, pcls)))
            return m;
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null)
            for (int i = 0; i < interfaces.length; i++) {
                if (null != (m = findMethodInInterfaces(interfaces[i], name, ret, pcount, pcls)))
                    return m;
            }
        return null;
    }

    // Table entry layout: owner class, name, field type, separated by '\b'.
    private static Field resolveField(long v) {
        Class<?> this_cls = null, ret_cls = null, cls_tmp = null;
        int idx = decodeIndex(v);
        Object o = cache[idx];
        Field f = null;
        String s;
        if (o instanceof String) {
            s = strings[idx];
            int i, x, y;
            // The layout has no trailing separator: the type key is the rest of the string after
            // the second '\b'.
            y = s.indexOf((char) 8);
            this_cls = loadClass(Long.parseLong(s.substring(0, y), Character.MAX_RADIX));
            x = y + 1;
            y = s.indexOf((char) 8, x);
            String name = s.substring(x, y);
            x = y + 1;
            ret_cls = loadClass(Long.parseLong(s.substring(x), Character.MAX_RADIX));
            cls_tmp = this_cls;
            // At each level of the chain the order is: declared fields, then all of that class's
            // interfaces recursively, then the superclass. This matches Java field inheritance
            // order.
            while (true) {
                f = findDeclaredField(cls_tmp, name, ret_cls);
                if (null != f) {
                    cache[idx] = f;
                    return f;
                }
                Class<?>[] interfaces = cls_tmp.getInterfaces();
                if (interfaces != null) {
                    for (i = 0; i < interfaces.length; i++) {
                        f = findFieldInInterfaces(interfaces[i], name, ret_cls);
                        if (null != f) {
                            cache[idx] = f;
                            return f;
                        }
                    }
                }
                // Reaching Object without a match is fatal; the message names the owner, type and
                // field name.
                if (cls_tmp.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append(new StringBuilder("").append("NoSuchFieldException in ").append(this_cls.getName()).append(' ').append(ret_cls.getName()).append(' ').append(name).toString());
                    throw new RuntimeException(buf.toString());
                }
                cls_tmp = cls_tmp.getSuperclass();
                if (cls_tmp == null) {
                    cls_tmp = loadClass(258376392921073L);
                }
            }
        }
        return (Field) o;
    }

    private static Field findDeclaredField(Class<?> cls, String name, Class<?> ret) {
        Field[] fields = cls.getDeclaredFields();
        int count = fields.length;
        for (int i = 0; i < count; i++) {
            Field f = fields[i];
            // The field type must be the identical Class, so a field declared with a subtype or
            // supertype is not matched.
            if ((f.getName().equals(name)) && (f.getType() == ret))
                return f;
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class<?> cls, String name, Class<?> ret) {
        Field f;
        // Same depth-first order as findMethodInInterfaces: the interface's own fields first, then
        // its superinterfaces.
        if (null != (f = findDeclaredField(cls, name, ret)))
            return f;
        Class<?>[] interfaces = cls.getInterfaces();
        if (interfaces != null)
            for (int i = 0; i < interfaces.length; i++) {
                if (null != (f = findFieldInInterfaces(interfaces[i], name, ret)))
                    return f;
            }
        return null;
    }

    // Decodes the table entry selected by the key once and returns its index.
    private static int decodeIndex(long v) {
        // The top 18 bits select the table slot, so valid keys must keep this value below the
        // table length of 5.
        int idx = (int) (v >>> 46);
        if (strings[idx] != null) return idx;
        Object o = cache[idx];
        // A slot that already holds a resolved Class, Method or Field has nothing left to decode.
        if (!(o instanceof String)) return idx;
        int i, n = 6, base = 0, off = 7;
        long mask = 0x7fL;
        // Bits 42 to 47 pick one of 64 offsets; values 63 and up fall to the default.
        switch ((int) (v >>> 42 & 0x3fL)) {
            case 0:
                base = 12;
                break;
            case 1:
                base = 59;
                break;
            case 2:
                base = 31;
                break;
            case 3:
                base = 13;
                break;
            case 4:
                base = 36;
                break;
            case 5:
                base = 53;
                break;
            case 6:
                base = 0;
                break;
            case 7:
                base = 63;
                break;
            case 8:
                base = 41;
                break;
            case 9:
                base = 1;
                break;
            case 10:
                base = 29;
                break;
            case 11:
                base = 45;
                break;
            case 12:
                base = 24;
                break;
            case 13:
                base = 49;
                break;
            case 14:
                base = 32;
                break;
            case 15:
                base = 7;
                break;
            case 16:
                base = 25;
                break;
            case 17:
                base = 60;
                break;
            case 18:
                base = 58;
                break;
            case 19:
                base = 37;
                break;
            case 20:
                base = 28;
                break;
            case 21:
                base = 21;
                break;
            case 22:
                base = 26;
                break;
            case 23:
                base = 20;
                break;
            case 24:
                base = 11;
                break;
            case 25:
                base = 6;
                break;
            case 26:
                base = 48;
                break;
            case 27:
                base = 40;
                break;
            case 28:
                base = 10;
                break;
            case 29:
                base = 47;
                break;
            case 30:
                base = 62;
                break;
            case 31:
                base = 34;
                break;
            case 32:
                base = 39;
                break;
            case 33:
                base = 55;
                break;
            case 34:
                base = 46;
                break;
            case 35:
                base = 56;
                break;
            case 36:
                base = 57;
                break;
            case 37:
                base = 38;
                break;
            case 38:
                base = 50;
                break;
            case 39:
                base = 61;
                break;
            case 40:
                base = 4;
                break;
            case 41:
                base = 5;
                break;
            case 42:
                base = 51;
                break;
            case 43:
                base = 43;
                break;
            case 44:
                base = 52;
                break;
            case 45:
                base = 22;
                break;
            case 46:
                base = 8;
                break;
            case 47:
                base = 42;
                break;
            case 48:
                base = 33;
                break;
            case 49:
                base = 30;
                break;
            case 50:
                base = 35;
                break;
            case 51:
                base = 2;
                break;
            case 52:
                base = 23;
                break;
            case 53:
                base = 18;
                break;
            case 54:
                base = 15;
                break;
            case 55:
                base = 19;
                break;
            case 56:
                base = 27;
                break;
            case 57:
                base = 16;
                break;
            case 58:
                base = 54;
                break;
            case 59:
                base = 44;
                break;
            case 60:
                base = 3;
                break;
            case 61:
                base = 9;
                break;
            case 62:
                base = 14;
                break;
            default:
                base = 17;
        }
        int[] xor_key = new int[n];
        for (i = 0; i < xor_key.length; i++) {
            // The low 42 bits hold six 7-bit groups, read from high to low at shifts 35, 28, 21,
            // 14, 7 and 0.
            int x = (int) (v >>> (off * (n - 1 - i)) & mask);
            int xk = x - base;
            // The offset is subtracted modulo 128. For example, a group of 3 with an offset of 10
            // gives -7, which becomes 121.
            if (xk < 0) xk += 128;
            xor_key[i] = xk;
        }
        char[] chars = ((String) o).toCharArray();
        for (i = 0; i < chars.length; i++) {
            // Key values repeat every six characters. A zero key value ends decoding and leaves
            // the remaining characters as they were.
            char b = (char) xor_key[i % xor_key.length];
            if (b == 0) break;
            chars[i] = (char) (chars[i] ^ b);
        }
        // Only strings records the result; the encoded String stays in cache until a resolver
        // replaces it with the member or class it names.
        strings[idx] = new String(chars);
        return idx;
    }

    private static Class<?> loadClass(long vcls) {
        int idx = decodeIndex(vcls);
        Object o = cache[idx];
        Class<?> cls = null;
        try {
            if (o instanceof String) {
                // Class.forName needs the decoded text to be a binary class name, and the loaded
                // class replaces the String so the slot is looked up only once.
                cls = Class.forName(strings[idx]);
                cache[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            // Only the exception's text survives in the RuntimeException; no cause is attached.
            throw new RuntimeException(e.toString());
        }
        cls = (Class<?>) o;
        return cls;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Same unchecked rethrow as Linkage.pass, used by linkAndInvoke.
        throw (T) thrown;
    }

    // The first character of the site name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String string, MethodType methodType, long v) {
        MethodHandle handle = null;
        Field f = null;
        Method method = null;
        try {

            switch (string.charAt(0)) {
                case '\u00d0':
                case 'r':
                case '\u00e9':
                case '\u00d5':
                    // All four field cases share one resolution step; the inner switch then picks
                    // the accessor from the same first character.
                    f = resolveField(v);
                    Class<?> cls = f.getDeclaringClass();
                    String fname = f.getName();
                    Class<?> type = f.getType();
                    switch (string.charAt(0)) {
                        case '\u00d0':
                            handle = lookup.findGetter(cls, fname, type);
                            break;
                        case 'r':
                            handle = lookup.findSetter(cls, fname, type);
                            break;
                        case '\u00e9':
                            handle = lookup.findStaticGetter(cls, fname, type);
                            break;
                        default:
                            handle = lookup.findStaticSetter(cls, fname, type);
                    }
                    break;
                default:
                    method = resolveMethod(v);
                    cls = method.getDeclaringClass();
                    String name = method.getName();
                    type = method.getReturnType();
                    MethodType method_type = MethodType.methodType(type, method.getParameterTypes());
                    switch (string.charAt(0)) {
                        case 'Ñ':
                            handle = lookup.findVirtual(cls, name, method_type);
                            break;
                        case 'Â':
                            handle = lookup.findStatic(cls, name, method_type);
                            break;
                        default:
                            // findSpecial uses the declaring class as the special caller, so the
                            // lookup needs private access to that class.
                            handle = lookup.findSpecial(cls, name, method_type, cls);
                    }
                    break;
            }
            // Appends an ignored long parameter so the handle accepts the trailing key passed to
            // every site. A virtual handle of type (Target,int)void becomes (Target,int,long)void
            // for a site with three parameters.
            handle = MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message combines the exception class, the resolved member if there is one, and
            // the exception text. Errors are not caught here and propagate unchanged.
            sb.append(new StringBuilder("").append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString()).toString());
            throw new RuntimeException(sb.toString());
        }
        return handle;
    }
}
