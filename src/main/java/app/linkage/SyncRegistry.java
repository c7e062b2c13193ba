/*
 * Merges JSON updates into the registered Setting listeners and into the registry and data manager
 * reached through Core.context, and builds the export array in the reverse direction. Every JSON
 * member name used by applyUpdates and toJson comes from a decodeSite method, which links a call
 * site on first use and then calls its target with an int id and a long key. Linking goes through
 * bootstrap, whose MutableCallSite first routes calls to a static collector handle that resolves a
 * field or method from the static tables, retargets the site and invokes it. objectCache and
 * stringTable are shared static state whose string entries are replaced by decoded text and by
 * loaded classes, fields or methods on first lookup. Linkage.cells keeps each built site or
 * handle, or its failure, so each is built at most once.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SyncRegistry {

    /**
     * Returns a member name for applyUpdates through the call site in Linkage.cells slot 1,
     * building and caching that site on the first call; later calls only read the slot.
     */
    private static String decodeSite0(int id, long key) {
        // A null slot means no thread has linked this site yet; Linkage.keep lets only the first
        // stored result win, so racing threads end up sharing one CallSite.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Linkage.site calls the bootstrap handle with a lookup, a name and siteType(),
                // and rejects any result whose target type is not exactly (int, long) String.
                linked = Linkage.keep(1, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // from linked.get() instead of retrying the bootstrap.
                linked = Linkage.keep(1, null, error);
            }
        }

        try {
            // invokeExact needs the call shape to match the target type exactly, which is why the
            // arguments are passed as int and long and the result is cast straight to String.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows any throwable, checked ones included, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as decodeSite0 but bound to slot 3; slots 0 and 2 belong to the two bootstrap handles,
     * so the decode sites take slots 1 and 3 to 12.
     */
    private static String decodeSite1(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, bound to slot 4.
     */
    private static String decodeSite2(int id, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, bound to slot 5.
     */
    private static String decodeSite3(int id, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, bound to slot 6.
     */
    private static String decodeSite4(int id, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, bound to slot 7.
     */
    private static String decodeSite5(int id, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, bound to slot 8.
     */
    private static String decodeSite6(int id, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, bound to slot 9.
     */
    private static String decodeSite7(int id, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, bound to slot 10.
     */
    private static String decodeSite8(int id, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, bound to slot 11; used by toJson.
     */
    private static String decodeSite9(int id, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, bound to slot 12, the last of the 13 cells; used by toJson.
     */
    private static String decodeSite10(int id, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle1(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Per-index cache: an entry starts as a String and is replaced by the Class, Field or Method
     * it names once resolved, so indexes from decodeIndex must lie in 0 to 4.
     */
    private static final Object[] objectCache = new Object[5];
    /**
     * Holds decoded descriptor text by the same index as objectCache; a non-null entry tells
     * decodeIndex that the index needs no more decoding.
     */
    private static final String[] stringTable;
    /**
     * Instance state: listeners are kept in registration order and are matched by label in
     * applyUpdates and exported in this order by toJson.
     */
    private final List<Setting> listeners = new ArrayList<>();

    static {
        // The array must exist before initTables runs, because initTables writes stringTable[1]
        // directly.
        stringTable = new String[5];
        initTables();
    }

    /**
     * Appends without a duplicate check, so a Setting registered twice is loaded twice and
     * exported twice.
     */
    public void register(Setting listener) {
        listeners.add(listener);
    }

    /**
     * Returns the live list, so changes by the caller affect later applyUpdates and toJson calls.
     */
    public List<Setting> getListeners() {
        return listeners;
    }

    /**
     * Each element of updates may carry up to three sections, each guarded by its own member
     * check: settings matched by label, a registry array and a data-manager array.
     */
    public void applyUpdates(JsonArray updates) {
        // An empty array returns before any member name is decoded, so no call site is linked for
        // it.
        if (updates.size() == 0) {
            return;
        }

        for(int i = 0; i < updates.size(); ++i) {
            JsonElement elem = updates.get(i);
            // Non-object elements such as primitives or arrays are skipped without error.
            if (elem.isJsonObject() && !elem.isJsonNull()) {
                JsonObject obj = elem.getAsJsonObject();
                // Only present, non-null members reach the listener loop; a JSON null value is
                // skipped like an absent one.
                if (obj.get(decodeSite0(4670, 295853704325314L)) != null && !obj.get(decodeSite1(4671, 295853704325314L)).isJsonNull()) {
                    Iterator iterator = this.listeners.iterator();

                    while(iterator.hasNext()) {
                        Setting s = (Setting)iterator.next();
                        // Labels compare case-insensitively, so a label of "Volume" matches an
                        // incoming "volume"; every matching listener gets the whole object, not
                        // only the label member.
                        if (s.getLabel().equalsIgnoreCase(obj.get(decodeSite2(4672, 295853704325314L)).getAsString())) {
                            s.loadFromJson(obj);
                        }
                    }
                }

                // The second section passes its array to the registry from Core.context, which
                // applies its own updates.
                if (obj.get(decodeSite3(4673, 295853704325314L)) != null && !obj.get(decodeSite4(4674, 295853704325314L)).isJsonNull()) {
                    JsonArray regData = obj.get(decodeSite5(4675, 295853704325314L)).getAsJsonArray();
                    Core.context.getRegistry().applyUpdates(regData);
                }

                // The third section is applied only while the session state reports not busy; when
                // busy, that section of this element is dropped, not queued.
                if (obj.get(decodeSite6(4676, 295853704325314L)) != null && !obj.get(decodeSite7(4677, 295853704325314L)).isJsonNull()) {
                    JsonArray dataUpdates = obj.get(decodeSite8(4678, 295853704325314L)).getAsJsonArray();
                    if (!Core.context.getSession().state.isBusy()) {
                        // The data manager receives a new array whose single element is the
                        // incoming array, so an input of [a, b] arrives as [[a, b]].
                        JsonArray raw = new JsonArray();
                        raw.add(dataUpdates);
                        Core.context.getDataManager().applyUpdates(raw);
                    }
                }
            }
        }

    }

    /**
     * Builds an array with one entry per listener from getData, in registration order, followed by
     * one single-member object for the registry snapshot and one for the data manager.
     */
    public JsonArray toJson() {
        JsonArray array = new JsonArray();
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            Setting s = (Setting)iterator.next();
            array.add(s.getData());
        }

        // The registry snapshot is wrapped in an object so it can be told apart from listener
        // entries by its member name.
        JsonObject regObj = new JsonObject();
        regObj.add(decodeSite9(4668, 295853704325314L), Core.context.getRegistry().getSnapshot());
        array.add(regObj);
        // The data manager's JSON goes last, so an array with n listeners always has n + 2
        // entries.
        JsonObject dataObj = new JsonObject();
        dataObj.add(decodeSite10(4669, 295853704325314L), Core.context.getDataManager().toJson());
        array.add(dataObj);
        return array;
    }

    /**
     * Holds one linked value or one LinkageError and shares it across threads through the cells
     * array, so each slot is resolved at most once.
     */
    private static final class Linkage {
        /**
         * Thirteen slots: 0 and 2 hold the bootstrap handles and 1 and 3 to 12 hold the decode
         * call sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;
    
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    
        /**
         * compareAndSet stores only into an empty slot; the returned value is reread from the
         * slot, so a thread that lost the race gets the winner's Linkage, not its own.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return (Linkage)cells.get(slot);
        }
    
        /**
         * A cached failure is thrown again on each access, so callers see the same error every
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }
    
        /**
         * args[2] must be the expected MethodType; the bootstrap's result has to be a CallSite
         * whose target type equals it.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object made;
            try {
                // invokeWithArguments adapts the argument array to the bootstrap's parameters, so
                // args holds the lookup, name and type in that order.
                made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
    
                if (!((CallSite)made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
    
            return made;
        }
    
        /**
         * Runs a bootstrap that returns a plain value and checks that value against the class in
         * args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            Object made;
            try {
                // The bootstrap must take at least two parameters, the first of them a Lookup,
                // before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
    
                // Passing the result through identity of args[2] with invoke casts it to that
                // class, so a value of the wrong type fails here as a ClassCastException wrapped
                // below.
                made = MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
    
            return made;
        }
    
        /**
         * Turns a reflective lookup failure into the matching LinkageError; a cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
    
            // Falls back to IncompatibleClassChangeError; the checks below replace it for the
            // three more specific exception kinds.
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
    
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
    
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
    
            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            // The original exception, or its cause when one exists, is attached as the cause so
            // the stack trace stays reachable.
            return (LinkageError)error;
        }
    
        /**
         * The unchecked generic cast is erased, so checked exceptions leave unwrapped; the
         * RuntimeException return type only lets callers write throw before the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Seeds objectCache with string entries for later decoding; index 1 is preloaded as int.class,
     * with its stringTable text already set, so decodeIndex returns 1 immediately.
     */
    private static void initTables() {
        Object[] cache = SyncRegistry.objectCache;
        cache[0] = "";
        cache[1] = int.class;
        stringTable[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Bootstrap of type (Lookup, String, MethodType) CallSite; the returned site starts at a
     * collector handle and is retargeted on its first call.
     */
    private static CallSite bootstrap(MethodHandles.Lookup m, String name, MethodType site) {
        // A MutableCallSite is used because its target is replaced once the real member is
        // resolved.
        MutableCallSite callSite = new MutableCallSite(site);
        try {
            // The collector gathers all site arguments into an Object[], the four leading values
            // are bound in front, and explicitCastArguments brings the result back to the site's
            // exact type.
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle0()
                    .asCollector(Object[].class, site.parameterCount()), 0, m, callSite, name, site), site));
            return callSite;
        } catch (Exception e) {
            // The message carries the site name and type to help identify which site failed.
            throw new RuntimeException("" + " : " + name + " : " + site.toString(), e);
        }
    }

    // First call through a site: resolves the real target, relinks the site and invokes it.
    private static Object linkAndInvoke(MethodHandles.Lookup m, MutableCallSite callSite, String name, MethodType site, Object[] args) {
        try {
            // The site's last argument must be the long key; it selects the table entry that names
            // the member to link.
            MethodHandle handle = resolveHandle(m, callSite, name, site, ((Long) args[args.length - 1]).longValue());
            // Retargeting means later calls through this site go straight to the member without
            // resolving again.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, site));
            // asSpreader unpacks the collected Object[] so this first call reaches the same member
            // as later calls.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // rethrow lets the target's own exception leave unchanged.
            throw rethrow(thrown);
        }
    }

    // The first character of the site name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup m, MutableCallSite callSite, String name, MethodType site, long encoded) {
        // Kinds T, X, r and the other accented letter select field access; all other kinds select
        // a method.
        char kind = name.charAt(0);
        Field field = null;
        Method callee = null;
        try {
            MethodHandle variadic;
            if (kind != 'T' && kind != 'r' && kind != 'X' && kind != '\u00cb') {
                callee = resolveMethod(encoded);
                Class cls = callee.getDeclaringClass();
                String methodName = callee.getName();
                MethodType mt = MethodType.methodType(callee.getReturnType(), callee.getParameterTypes());
                // One accented letter selects a virtual call and H a static call; every other
                // method kind falls to findSpecial with the declaring class as caller.
                if (kind == '\u00c3') {
                    variadic = m.findVirtual(cls, methodName, mt);
                } else if (kind == 'H') {
                    variadic = m.findStatic(cls, methodName, mt);
                } else {
                    variadic = m.findSpecial(cls, methodName, mt, cls);
                }
            } else {
                field = resolveField(encoded);
                Class owner = field.getDeclaringClass();
                String fieldname = field.getName();
                Class fieldType = field.getType();
                // T reads an instance field, X a static field and r writes an instance field; the
                // default case writes a static field, the only field kind left.
                switch (kind) {
                    case 'T' -> variadic = m.findGetter(owner, fieldname, fieldType);
                    case 'X' -> variadic = m.findStaticGetter(owner, fieldname, fieldType);
                    case 'r' -> variadic = m.findSetter(owner, fieldname, fieldType);
                    default -> variadic = m.findStaticSetter(owner, fieldname, fieldType);
                }
            }

            int nargs = site.parameterCount();
            int i = nargs - 1;
            // The site's final long parameter is the key, which the member does not take, so it is
            // dropped at the last position: a site (A, long) R binds to a member (A) R.
            return MethodHandles.dropArguments(variadic, i, long.class);
        } catch (Exception e) {
            // Names the field or method found so far, or " null " when resolution failed before
            // either was set.
            throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : callee != null ? callee.toString() : " null ") + " : " + e.toString());
        }
    }

    /**
     * Resolves and caches the Field named by the table entry; once cached, the Field is returned
     * without further parsing.
     */
    private static Field resolveField(long encoded) {
        int index = decodeIndex(encoded);
        Object cached = SyncRegistry.objectCache[index];
        if (cached instanceof String) {
            String descriptor = SyncRegistry.stringTable[index];
            // Descriptor parts are separated by char code 8: an owner class key in base 36, the
            // field name, then a field type key in base 36.
            int separator = descriptor.indexOf(8);
            long classKey = Long.parseLong(descriptor.substring(0, separator), 36);
            Class owner = resolveClass(classKey);
            String fieldName = descriptor.substring(separator + 1, separator = descriptor.indexOf(8, separator + 1));
            classKey = Long.parseLong(descriptor.substring(separator + 1), 36);
            Class fieldType = resolveClass(classKey);
            // Checks the class, then its interfaces and their super-interfaces, then moves up one
            // superclass and repeats; the match needs both name and exact type.
            Class current = owner;

            while(true) {
                Field field;
                if ((field = findField(current, fieldName, fieldType)) != null) {
                    SyncRegistry.objectCache[index] = field;
                    return field;
                }

                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for(int j = 0; j < interfaces.length; ++j) {
                        if ((field = findFieldInHierarchy(interfaces[j], fieldName, fieldType)) != null) {
                            SyncRegistry.objectCache[index] = field;
                            return field;
                        }
                    }
                }

                // The search ends with an exception only after java.lang.Object has been checked.
                if (current.getName().equals("java.lang.Object")) {
                    throw new RuntimeException((new StringBuffer()).append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName).toString());
                }

                // When getSuperclass gives null, as for an interface, the search continues at the
                // class stored under a fixed table key.
                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(228231095742683L);
                }
            }
        } else {
            return (Field)cached;
        }
    }

    /**
     * Matches only declared fields, with the type compared by identity, so an int field does not
     * match an Integer request.
     */
    private static Field findField(Class c, String name, Class type) {
        Field[] fields = c.getDeclaredFields();
        int j = 0;

        for(int count = fields.length; j < count; ++j) {
            Field f;
            if ((f = fields[j]).getName().equals(name) && f.getType() == type) {
                return f;
            }
        }

        return null;
    }

    /**
     * Depth-first over the interface graph, returning the first match found.
     */
    private static Field findFieldInHierarchy(Class c, String name, Class type) {
        Field field;
        if ((field = findField(c, name, type)) != null) {
            return field;
        } else {
            Class[] interfaces;
            if ((interfaces = c.getInterfaces()) != null) {
                for(int j = 0; j < interfaces.length; ++j) {
                    if ((field = findFieldInHierarchy(interfaces[j], name, type)) != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Loads the class named by decoded descriptor text on first use and caches the Class; any load
     * failure is rethrown with only its message text.
     */
    private static Class resolveClass(long encoded) {
        int index = decodeIndex(encoded);
        Object cached = SyncRegistry.objectCache[index];

        try {
            if (cached instanceof String) {
                Class loaded = Class.forName(SyncRegistry.stringTable[index]);
                SyncRegistry.objectCache[index] = loaded;
                return loaded;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        // A cached Class is returned directly, so Class.forName runs at most once per successful
        // index.
        return (Class)cached;
    }

    /**
     * Resolves and caches the Method named by the table entry; the descriptor lists the owner key,
     * the name, then each type key, each followed by a separator.
     */
    private static Method resolveMethod(long encoded) {
        int index = decodeIndex(encoded);
        Object cached = SyncRegistry.objectCache[index];
        if (cached instanceof String) {
            String descriptor = SyncRegistry.stringTable[index];
            int separator = descriptor.indexOf(8);
            long classKey = Long.parseLong(descriptor.substring(0, separator), 36);
            Class owner = resolveClass(classKey);
            String methodName = descriptor.substring(separator + 1, separator = descriptor.indexOf(8, separator + 1));
            int typeCount = -1;
            int position = separator;

            // Counts the separators after the one ending the name: for owner, name, p1, ret each
            // followed by a separator, two are found, so typeCount is 2 and paramCount is 1.
            do {
                ++typeCount;
                ++position;
            } while((position = descriptor.indexOf(8, position)) > -1);

            // The last type in the descriptor is the return type, the rest are parameters.
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int start = separator + 1;

            // Every type key is resolved in order; the last one resolved stays in returnType, and
            // the earlier ones fill paramTypes.
            for(int j = 0; j < typeCount; ++j) {
                int end = descriptor.indexOf(8, start);
                classKey = Long.parseLong(descriptor.substring(start, end), 36);
                returnType = resolveClass(classKey);
                if (j < paramCount) {
                    paramTypes[j] = returnType;
                }
                start = end + 1;
            }

            // First pass: declared methods of the owner and each superclass up to
            // java.lang.Object.
            Class current = owner;

            Method method;
            do {
                if ((method = findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes)) != null) {
                    SyncRegistry.objectCache[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                // A null superclass ends the first pass; the class under the fixed table key is
                // resolved here but its result is not used.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(228231095742683L);
                    break;
                }
            } while(true);

            // Second pass: the interfaces of each class in the superclass chain, searched
            // depth-first.
            Class searched = owner;

            while(true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for(int j = 0; j < interfaces.length; ++j) {
                        if ((method = findMethodInHierarchy(interfaces[j], methodName, returnType, paramCount, paramTypes)) != null) {
                            SyncRegistry.objectCache[index] = method;
                            return method;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(228231095742683L);
                }
            }

            // Builds a readable signature for the error, such as "NoSuchMethodException in A int
            // f(int, long)".
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int j = 0;
            while (j < paramCount) {
                buffer.append(paramTypes[j].getName());
                if (++j < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        } else {
            return (Method)cached;
        }
    }

    /**
     * Checks the declared methods of c, then recurses into each interface until a match is found.
     */
    private static Method findMethodInHierarchy(Class c, String name, Class type, int paramCount, Class[] test) {
        Method method;
        if ((method = findDeclaredMethod(c, name, type, paramCount, test)) != null) {
            return method;
        } else {
            Class[] interfaces;
            if ((interfaces = c.getInterfaces()) != null) {
                for(int j = 0; j < interfaces.length; ++j) {
                    if ((method = findMethodInHierarchy(interfaces[j], name, type, paramCount, test)) != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    /**
     * A match needs the same name, the same return type and the same parameter types in order, all
     * compared by identity.
     */
    private static Method findDeclaredMethod(Class c, String methodName, Class returnType, int paramCount, Class[] test) {
        Method[] methods = c.getDeclaredMethods();
        int j = 0;

        label70:
        for(int count = methods.length; j < count; ++j) {
            Method m;
            if ((m = methods[j]).getName().equals(methodName) && m.getReturnType() == returnType) {
                Class[] parameterTypes;
                if ((parameterTypes = m.getParameterTypes()).length == paramCount) {
                    for(int k = 0; k < paramCount; ++k) {
                        if (parameterTypes[k] != test[k]) {
                            // A mismatch on any parameter moves straight on to the next declared
                            // method.
                            continue label70;
                        }
                    }

                    return m;
                }
            }
        }

        return null;
    }

    // Decodes the table entry selected by the key's upper bits on first use and returns its index.
    private static int decodeIndex(long encoded) {
        // The top 18 bits of the key give the table index.
        int i = (int)(encoded >>> 46);
        if (SyncRegistry.stringTable[i] != null) {
            return i;
        } else if (!(SyncRegistry.objectCache[i] instanceof String)) {
            return i;
        } else {
            int mask = 0;
            // Bits 42 to 47 pick a variant, and the switch maps each variant to a fixed shift from
            // 0 to 63.
            int variant = (int)(encoded >>> 42 & 63L);
            int offset;
            switch (variant) {
                case 0:
                    offset = 45;
                    break;
                case 1:
                    offset = 56;
                    break;
                case 2:
                    offset = 34;
                    break;
                case 3:
                    offset = 18;
                    break;
                case 4:
                    offset = 23;
                    break;
                case 5:
                    offset = 3;
                    break;
                case 6:
                    offset = 22;
                    break;
                case 7:
                    offset = 26;
                    break;
                case 8:
                    offset = 9;
                    break;
                case 9:
                    offset = 13;
                    break;
                case 10:
                    offset = 14;
                    break;
                case 11:
                    offset = 36;
                    break;
                case 12:
                    offset = 20;
                    break;
                case 13:
                    offset = 41;
                    break;
                case 14:
                    offset = 43;
                    break;
                case 15:
                    offset = 37;
                    break;
                case 16:
                    offset = 25;
                    break;
                case 17:
                    offset = 15;
                    break;
                case 18:
                    offset = 52;
                    break;
                case 19:
                    offset = 47;
                    break;
                case 20:
                    offset = 0;
                    break;
                case 21:
                    offset = 31;
                    break;
                case 22:
                    offset = 7;
                    break;
                case 23:
                    offset = 19;
                    break;
                case 24:
                    offset = 12;
                    break;
                case 25:
                    offset = 46;
                    break;
                case 26:
                    offset = 61;
                    break;
                case 27:
                    offset = 24;
                    break;
                case 28:
                    offset = 38;
                    break;
                case 29:
                    offset = 32;
                    break;
                case 30:
                    offset = 48;
                    break;
                case 31:
                    offset = 16;
                    break;
                case 32:
                    offset = 2;
                    break;
                case 33:
                    offset = 42;
                    break;
                case 34:
                    offset = 11;
                    break;
                case 35:
                    offset = 5;
                    break;
                case 36:
                    offset = 40;
                    break;
                case 37:
                    offset = 1;
                    break;
                case 38:
                    offset = 54;
                    break;
                case 39:
                    offset = 33;
                    break;
                case 40:
                    offset = 49;
                    break;
                case 41:
                    offset = 21;
                    break;
                case 42:
                    offset = 58;
                    break;
                case 43:
                    offset = 39;
                    break;
                case 44:
                    offset = 59;
                    break;
                case 45:
                    offset = 51;
                    break;
                case 46:
                    offset = 6;
                    break;
                case 47:
                    offset = 50;
                    break;
                case 48:
                    offset = 29;
                    break;
                case 49:
                    offset = 28;
                    break;
                case 50:
                    offset = 8;
                    break;
                case 51:
                    offset = 53;
                    break;
                case 52:
                    offset = 55;
                    break;
                case 53:
                    offset = 10;
                    break;
                case 54:
                    offset = 60;
                    break;
                case 55:
                    offset = 35;
                    break;
                case 56:
                    offset = 62;
                    break;
                case 57:
                    offset = 30;
                    break;
                case 58:
                    offset = 27;
                    break;
                case 59:
                    offset = 17;
                    break;
                case 60:
                    offset = 4;
                    break;
                case 61:
                    offset = 57;
                    break;
                case 62:
                    offset = 63;
                    break;
                default:
                    offset = 44;
            }

            int shift = offset;
            int[] masks = new int[6];

            // Splits the low 42 bits into six 7-bit groups, high group first, and subtracts the
            // shift modulo 128: a group of 5 with a shift of 20 gives 5 - 20 + 128 = 113.
            for(int j = 0; j < 6; ++j) {
                int value;
                if ((value = (int)(encoded >>> 7 * (5 - j) & 127L) - shift) < 0) {
                    value += 128;
                }

                masks[j] = value;
            }

            char[] chars = ((String)SyncRegistry.objectCache[i]).toCharArray();

            int k;
            // XORs the characters with the six masks in turn; decoding stops at the first zero
            // mask, so the rest of the text is left as it was.
            for(k = 0; k < chars.length && (mask = masks[k % masks.length]) != 0; ++k) {
                chars[k] ^= mask;
            }

            // Stores the result in stringTable so the check at the top returns early on later
            // calls.
            SyncRegistry.stringTable[i] = new String(chars);
            return i;
        }
    }

    /**
     * Rethrows any throwable without wrapping, by the same erased-cast method as Linkage.pass.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The (int, long) String shape shared by all decode sites; Linkage.site compares each built
     * site's target against it.
     */
    private static MethodType siteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Finds and caches in slot 0 the static method of SyncRegistry used as the collector target in
     * bootstrap; a lookup failure is stored as a LinkageError and rethrown on each call.
     */
    private static MethodHandle bootstrapHandle0() {
        Linkage linked = (Linkage)Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, MethodHandles.lookup().findStatic(SyncRegistry.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * The collector target's type: lookup, site, name, site type and collected arguments,
     * returning Object.
     */
    private static MethodType bootstrapType0() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Finds and caches in slot 2 the static bootstrap handle that each decode site passes to
     * Linkage.site.
     */
    private static MethodHandle bootstrapHandle1() {
        Linkage linked = (Linkage)Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(SyncRegistry.class, "", bootstrapType1()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Matches the bootstrap method's shape: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType1() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }
}
