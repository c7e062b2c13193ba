/*
 * Keeps a list of ConfigNode handlers and moves their state to and from Gson JSON arrays.
 * collectActiveEntries writes out enabled nodes. processEntries matches incoming objects to nodes
 * by path and passes each object to ModuleJsonDispatcher modules. applyHandlers lets each node
 * load from the first object it accepts. JSON keys are looked up through static helpers that link
 * a MutableCallSite once per helper and cache resolved classes, methods, fields and handles in
 * static arrays and an AtomicReferenceArray of Linkage cells, which the static initializer
 * prepares before any lookup runs.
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class JsonRouter {
    /**
     * Nodes whose source class, or its direct superclass, is listed here skip the superclass
     * ignore check in processEntries and applyHandlers.
     */
    private final List<Class<? extends Object>> matchClasses = Arrays.asList(ModuleOverlay.class);
    private final List<ConfigNode> handlers = new ArrayList<>();

    /**
     * Each slot holds either a String, meaning not yet resolved, or the resolved Class, Method or
     * Field that replaces it. Slot indexes taken from a key must be 0 to 4.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Decoded text per slot; a non-null entry marks the slot as already decoded, so decoding runs
     * at most once per slot.
     */
    private static final String[] nameCache = new String[5];
    /**
     * A node whose exact source class is listed is always skipped. On the input paths, a listed
     * direct superclass also skips the node unless matchClasses covers the class or its
     * superclass.
     */
    private final List<Class<? extends Object>> ignoredClasses = Arrays.asList(Module2.class, NamedModule.class, ConfigValue.class, SettingsPanel2.class);
    /**
     * Starts at 0 and is set to 111 by the static block; checkState reports 118 only while it is
     * still 0.
     */
    private static int state = 0;
    static {
        // Must run before any key lookup so every slot holds its starting value.
        initTables();
        // The field initializer above runs earlier in textual order, so this branch is taken at
        // class initialization and leaves state at 111.
        if (getState() == 0) {
            setState(111);
        }
    }
    /**
     * Builds a new array on each call, in handler order. Unlike the input paths, only the exact
     * source class is checked against ignoredClasses here. With no handlers, or none enabled, the
     * result is an empty array.
     */
    public JsonArray collectActiveEntries() {
        JsonArray jsonEntries = new JsonArray();
        for (ConfigNode node : getHandlers()) {
            if (ignoredClasses.contains(node.getSource().getClass())) {
                continue;
            }
            if (node.isEnabled()) {
                jsonEntries.add(node.toJson());
            }
        }
        return jsonEntries;
    }

    /**
     * Returns the backing list itself, so adding through it changes what every other method
     * iterates.
     */
    public List<ConfigNode> getHandlers() {
        return handlers;
    }

    /**
     * Each node can match at most one entry, the first one in array order whose key value equals
     * its path ignoring case. An entry is added to the result once for every node it matches.
     * Every entry that passes the key check is dispatched, whether or not any node matched it.
     */
    public JsonArray processEntries(JsonArray entries) {
        JsonArray acceptedEntries = new JsonArray();
        ArrayList<ConfigNode> processedNodes = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            JsonElement element = entries.get(i);
            // Arrays, primitives and JSON null are not objects and are skipped.
            if (!element.isJsonObject()) {
                continue;
            }
            if (element.isJsonNull()) {
                continue;
            }
            JsonObject jsonObj = element.getAsJsonObject();
            // An entry missing the looked-up key, or holding JSON null there, is skipped entirely,
            // including dispatch.
            if (jsonObj.get(decodeStringSite0(2819, 351335863221054L)) == null || jsonObj.get(decodeStringSite1(2820, 351335863221054L)).isJsonNull()) {
                continue;
            }
            for (ConfigNode node : getHandlers()) {
                // A node already matched by an earlier entry is left alone, so the first entry
                // with a given path wins.
                if (processedNodes.contains(node)) {
                    continue;
                }
                // Example: a source whose direct superclass is Module2 and whose class is not
                // ModuleOverlay is skipped here. A source whose class is ModuleOverlay bypasses
                // this check even if ModuleOverlay's own superclass is ignored.
                if (!matchClasses.contains(node.getSource().getClass().getSuperclass()) && !matchClasses.contains(node.getSource().getClass())) {
                    if (ignoredClasses.contains(node.getSource().getClass().getSuperclass())) {
                        continue;
                    }
                }
                if (ignoredClasses.contains(node.getSource().getClass())) {
                    continue;
                }
                // The value must be convertible by getAsString, otherwise Gson throws and the
                // whole call fails.
                if (node.getPath().equalsIgnoreCase(jsonObj.get(decodeStringSite2(2821, 351335863221054L)).getAsString())) {
                    processedNodes.add(node);
                    acceptedEntries.add(jsonObj);
                }
            }
            // Runs after node matching, so listeners see the object only once the nodes have been
            // matched against it.
            dispatchToListeners(jsonObj);
        }
        return acceptedEntries;
    }

    /**
     * Only ModuleJsonDispatcher modules in the registry receive the object, in registry order.
     * They all get the same JsonObject instance, so a change one makes is visible to those after
     * it.
     */
    private void dispatchToListeners(JsonObject jsonObj) {
        for (Module2 module : Client.modules.getRegistry().getAll()) {
            if (!(module instanceof ModuleJsonDispatcher)) {
                continue;
            }
            ((ModuleJsonDispatcher) module).dispatchJson(jsonObj);
        }
    }

    /**
     * Applies the same entry and class filters as processEntries, but the node decides the match
     * itself. Nothing is dispatched and nothing is returned.
     */
    public void applyHandlers(JsonArray entries) {
        ArrayList<ConfigNode> processedNodes = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            JsonElement element = entries.get(i);
            if (!element.isJsonObject()) {
                continue;
            }
            if (element.isJsonNull()) {
                continue;
            }
            JsonObject jsonObj = element.getAsJsonObject();
            if (jsonObj.get(decodeStringSite3(2822, 351335863221054L)) == null || jsonObj.get(decodeStringSite4(2823, 351335863221054L)).isJsonNull()) {
                continue;
            }
            for (ConfigNode node : getHandlers()) {
                if (processedNodes.contains(node)) {
                    continue;
                }
                if (!matchClasses.contains(node.getSource().getClass().getSuperclass()) && !matchClasses.contains(node.getSource().getClass())) {
                    if (ignoredClasses.contains(node.getSource().getClass().getSuperclass())) {
                        continue;
                    }
                }
                if (ignoredClasses.contains(node.getSource().getClass())) {
                    continue;
                }
                // A true result marks the node done and then calls loadFromJson with the same
                // object. A false result leaves the node free to take a later entry.
                if (node.loadIfPresent(jsonObj)) {
                    processedNodes.add(node);
                    node.loadFromJson(jsonObj);
                }
            }
        }
    }

    /**
     * Appends without any duplicate check; a node added twice is serialized twice by
     * collectActiveEntries.
     */
    public void addHandler(ConfigNode node) {
        handlers.add(node);
    }

    public static int getState() {
        return state;
    }

    public static void setState(int s) {
        state = s;
    }

    /**
     * Returns 0 after class initialization, because state is then 111, unless setState(0) has been
     * called.
     */
    public static int checkState() {
        int s = getState();
        if (s == 0) {
            return 118;
        } else {
            return 0;
        }
    }

    /**
     * Slot 1 is prefilled with a Class and its name, so decodeStringIndex returns it without
     * decoding and resolveClass returns Integer.TYPE directly. The other slots hold Strings, which
     * marks them as unresolved.
     */
    private static void initTables() {
        resolvedCache[0] = "";
        resolvedCache[1] = java.lang.Integer.TYPE;
        nameCache[1] = "java/lang/Integer";
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    // The top bits of the key select the table slot; the remaining bits give the xor key for the stored text.
    private static int decodeStringIndex(long expr) {
        int idx = (int) (expr >>> 46);
        // A slot that is already decoded, or already holds a resolved object, returns at once.
        if (nameCache[idx] != null) return idx;
        if (!(resolvedCache[idx] instanceof String)) return idx;
        int key = 0;
        // Bits 42 to 47 pick the subtraction key through the switch; a value of 63 falls to the
        // default.
        int s0 = (int) (expr >>> 42 & 0x3f);
        switch (s0) {
            case 0: key = 0; break;
            case 1: key = 3; break;
            case 2: key = 7; break;
            case 3: key = 53; break;
            case 4: key = 46; break;
            case 5: key = 16; break;
            case 6: key = 62; break;
            case 7: key = 42; break;
            case 8: key = 50; break;
            case 9: key = 45; break;
            case 10: key = 20; break;
            case 11: key = 13; break;
            case 12: key = 39; break;
            case 13: key = 23; break;
            case 14: key = 35; break;
            case 15: key = 25; break;
            case 16: key = 60; break;
            case 17: key = 1; break;
            case 18: key = 21; break;
            case 19: key = 4; break;
            case 20: key = 15; break;
            case 21: key = 6; break;
            case 22: key = 40; break;
            case 23: key = 44; break;
            case 24: key = 2; break;
            case 25: key = 28; break;
            case 26: key = 33; break;
            case 27: key = 9; break;
            case 28: key = 11; break;
            case 29: key = 18; break;
            case 30: key = 8; break;
            case 31: key = 30; break;
            case 32: key = 10; break;
            case 33: key = 63; break;
            case 34: key = 51; break;
            case 35: key = 43; break;
            case 36: key = 58; break;
            case 37: key = 52; break;
            case 38: key = 37; break;
            case 39: key = 26; break;
            case 40: key = 36; break;
            case 41: key = 19; break;
            case 42: key = 17; break;
            case 43: key = 47; break;
            case 44: key = 12; break;
            case 45: key = 5; break;
            case 46: key = 31; break;
            case 47: key = 56; break;
            case 48: key = 61; break;
            case 49: key = 49; break;
            case 50: key = 38; break;
            case 51: key = 57; break;
            case 52: key = 48; break;
            case 53: key = 29; break;
            case 54: key = 55; break;
            case 55: key = 14; break;
            case 56: key = 32; break;
            case 57: key = 27; break;
            case 58: key = 22; break;
            case 59: key = 59; break;
            case 60: key = 24; break;
            case 61: key = 54; break;
            case 62: key = 41; break;
            default: key = 34; break;
        }
        int[] xs = new int[6];
        for (int k = 0; k < 6; k++) {
            // Six 7-bit groups are read from the highest bits down, and each has the key
            // subtracted with wraparound into 0 to 127. For example, a group of 5 with a key of 7
            // gives -2, which becomes 126.
            int x = (int) (expr >>> 7 * (5 - k) & 0x7f) - key;
            if (x < 0) x += 128;
            xs[k] = x;
        }
        char[] chars = ((String) resolvedCache[idx]).toCharArray();
        // The six values repeat over the characters. The first zero value stops the xor, leaving
        // the remaining characters unchanged.
        for (int k = 0; k < chars.length; k++) {
            int x = xs[k % xs.length];
            if (x == 0) break;
            chars[k] ^= x;
        }
        nameCache[idx] = new String(chars);
        return idx;
    }

    /**
     * The first call for a string slot runs Class.forName on the decoded name and stores the Class
     * in the slot, so later calls skip the lookup. A failure becomes a RuntimeException holding
     * only the original exception's text, not the exception as its cause.
     */
    private static Class resolveClass(long x0) {
        int idx = decodeStringIndex(x0);
        Object obj = resolvedCache[idx];
        try {
            if (obj instanceof String) {
                String name = nameCache[idx];
                Class cls = Class.forName(name);
                resolvedCache[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) obj;
    }

    // Descriptor: owner, name, parameter types and return type, each terminated by '\b'; types are base-36 keys.
    private static Method resolveMethod(long x0) {

        int idx = decodeStringIndex(x0);
        Object obj = resolvedCache[idx];
        if (!(obj instanceof String)) {
            return (Method) obj;
        }
        String name = nameCache[idx];
        int start = 0;
        // Character 8 is the '\b' terminator; the owner key before it is parsed in base 36 and
        // resolved as a class.
        int end = name.indexOf(8);
        Class currentClass = resolveClass(Long.parseLong(name.substring(start, end), 36));
        start = end + 1;
        end = name.indexOf(8, start);
        String methodName = name.substring(start, end);

        // Counts the type entries after the name. Tracing a descriptor with three terminated type
        // keys after the name gives count 3, so there are two parameters and the last entry is the
        // return type. The descriptor needs at least the return type, because a count of 0 would
        // make a negative array size.
        int count = -1;
        int split = end;
        do {++count; ++split; }
        while ((split = name.indexOf(8, split)) > -1);

        Class[] params = new Class[count - 1];
        Class retClass = null;
        split = end + 1;
        for (int i = 0; i < count; i++) {
            end = name.indexOf(8, split);
            String className = name.substring(split, end);
            Class cls = resolveClass(Long.parseLong(className, 36));
            if (i < count - 1) {
                params[i] = cls;
            } else {
                retClass = cls;
            }
            split = end + 1;
        }

        int paramCount = params.length;

        // Search order: the owner's declared methods, then each superclass up to Object, then the
        // interfaces of the owner and of each superclass, searched recursively. The first match is
        // cached in the slot.
        Method m = findDeclaredMethod(currentClass, methodName, retClass, paramCount, params);
        if (m != null) {
            resolvedCache[idx] = m;
            return m;
        }

        Class nextClass = currentClass;
        while (!nextClass.getName().equals("java.lang.Object")) {
            nextClass = nextClass.getSuperclass();

            if (nextClass != null) {
                m = findDeclaredMethod(nextClass, methodName, retClass, paramCount, params);
                if (m != null) {
                    resolvedCache[idx] = m;
                    return m;
                }
            } else {
                // getSuperclass gives null for an interface. The walk then stops, and the class
                // resolved from this fixed key is used instead.
                nextClass = resolveClass(253716349888838L);
                break;
            }
        }


        nextClass = currentClass;
        while (true) {
            Class[] interfaces = nextClass.getInterfaces();

            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    m = findMethodRecursive(interfaces[i], methodName, retClass, paramCount, params);
                    if (m != null) {
                        resolvedCache[idx] = m;
                        return m;
                    }
                }
            }
            if (nextClass.getName().equals("java.lang.Object")) {
                break;
            }
            nextClass = nextClass.getSuperclass();
            if (nextClass == null) {
                // Same fallback as above, so the interface walk continues from that class instead
                // of failing on null.
                nextClass = resolveClass(253716349888838L);
            }

        }
        // The message lists the owner, return type, name and parameter types, which is enough to
        // find the descriptor that failed to resolve.
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchMethodException in ").append(currentClass.getName()).append(' ').append(retClass.getName())
                .append(' ').append(methodName).append('(');
        for (int i = 0; i < paramCount; i++) {
            buf.append(params[i].getName());
            if (i + 1 < paramCount) {
                buf.append(", ");
            }
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());
    }

    // Descriptor: owner and name terminated by '\b', then the field type; types are base-36 keys.
    private static Field resolveField(long x0) {

        // A resolved Field is cached in the slot, so the descriptor is parsed only on the first
        // call.
        int idx = decodeStringIndex(x0);
        Object obj = resolvedCache[idx];
        if (!(obj instanceof String)) {
            return (Field) obj;
        }
        String name = nameCache[idx];
        int start = 0;
        int end = name.indexOf(8);
        Class ownerClass = resolveClass(Long.parseLong(name.substring(start, end), 36));
        start = end + 1;
        end = name.indexOf(8, start);
        String fieldName = name.substring(start, end);

        start = end + 1;
        String typeName = name.substring(start);
        Class fieldType = resolveClass(Long.parseLong(typeName, 36));

        // At each level the search tries declared fields first, then the class's interfaces
        // recursively, then moves to the superclass, and it stops after Object. The type must
        // match exactly.
        Class currentClass = ownerClass;
        while (true) {
            Field f = findDeclaredField(currentClass, fieldName, fieldType);
            if (f != null) {
                resolvedCache[idx] = f;
                return f;
            }


            Class[] interfaces = currentClass.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    f = findFieldRecursive(interfaces[i], fieldName, fieldType);

                    if (f != null) {
                        resolvedCache[idx] = f;
                        return f;
                    }
                }
            }
            if (!currentClass.getName().equals("java.lang.Object")) {
                currentClass = currentClass.getSuperclass();
                if (currentClass == null) {
                    currentClass = resolveClass(253716349888838L);
                }
            } else {
                break;
            }
        }

        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ')
                .append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(buf.toString());
    }

    /**
     * Searches depth-first: the class's own declared methods, then each superinterface in the
     * order getInterfaces returns. The first hit wins.
     */
    private static Method findMethodRecursive(Class cls, String methodName, Class retClass, int paramCount, Class[] params) {

        Method m = findDeclaredMethod(cls, methodName, retClass, paramCount, params);
        if (m != null) {
            return m;
        }


        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {

                m = findMethodRecursive(interfaces[i], methodName, retClass, paramCount, params);

                if (m != null) {
                    return m;
                }
            }
        }
        return null;

    }

    /**
     * getDeclaredMethods includes non-public members but not inherited ones, and its order is
     * unspecified. Name, return type and every parameter type must be identical classes, with no
     * subtype matching.
     */
    private static Method findDeclaredMethod(Class cls, String methodName, Class retClass, int paramCount, Class[] params) {

        Method[] methods = cls.getDeclaredMethods();

        for (int i = 0; i < methods.length; i++) {

            if (methods[i].getName().equals(methodName)) {

                if (methods[i].getReturnType() == retClass) {

                    Class[] paramTypes = methods[i].getParameterTypes();

                    if (paramTypes.length == paramCount) {

                        boolean match = true;


                        for (int j = 0; j < paramCount; j++) {
                            if (paramTypes[j] != params[j]) {

                                match = false;

                                break;
                            }
                        }
                        if (match) {
                            return methods[i];
                        }
                    }
                }
            }
        }
        return null;
    }

    private static Field findFieldRecursive(Class cls, String fieldName, Class fieldType) {
        Field f = findDeclaredField(cls, fieldName, fieldType);
        if (f != null) {
            return f;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findFieldRecursive(interfaces[i], fieldName, fieldType);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Only the class's own declared fields are checked, and the name and exact type must both
     * match.
     */
    private static Field findDeclaredField(Class cls, String fieldName, Class fieldType) {

        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {

            if (fields[i].getName().equals(fieldName)) {

                if (fields[i].getType() == fieldType) {

                    return fields[i];
                }
            }
        }
        return null;
    }

    // The first character of the name selects the access kind: field getters/setters or virtual, static and special calls.
    private static MethodHandle createMethodHandle(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType methodType, long x0) {


        // Tag 'S' gives an instance getter, 'v' an instance setter, 196 a static getter and 255 a
        // static setter. For methods, 243 gives a virtual call, 232 a static call, and any other
        // tag a special call.
        char tag = name.charAt(0);
        Method method = null;
        Field field = null;
        MethodHandle handle = null;
        try {

            if (tag == 'S' || tag == 'v' || tag == 196 || tag == 255) {

                field = resolveField(x0);

                Class cls = field.getDeclaringClass();

                String fieldName = field.getName();

                Class fieldType = field.getType();

                if (tag == 'S') {

                    handle = caller.findGetter(cls, fieldName, fieldType);

                } else if (tag == 'v') {

                    handle = caller.findSetter(cls, fieldName, fieldType);

                } else if (tag == 196) {

                    handle = caller.findStaticGetter(cls, fieldName, fieldType);

                } else {

                    handle = caller.findStaticSetter(cls, fieldName, fieldType);
                }
            } else {

                method = resolveMethod(x0);

                Class cls = method.getDeclaringClass();

                String methodName = method.getName();

                Class retClass = method.getReturnType();

                Class[] params = method.getParameterTypes();

                MethodType mt = MethodType.methodType(retClass, params);

                if (tag == 243) {

                    handle = caller.findVirtual(cls, methodName, mt);

                } else if (tag == 232) {

                    handle = caller.findStatic(cls, methodName, mt);

                } else {

                    // The declaring class is passed as the special caller, so this works only if
                    // the caller lookup has the access findSpecial demands for that class.
                    handle = caller.findSpecial(cls, methodName, mt, cls);
                }
            }

            // The call site's last parameter is the long key. Adding an ignored long at that
            // position makes the handle take the same arguments as the site. For example, a site
            // typed (Object,long) gives argCount 1, so the long is added after the Object.
            int argCount = methodType.parameterCount() - 1;
            return MethodHandles.dropArguments(handle, argCount, long.class);
        } catch (Exception e) {
            // The message names the exception class, the field or method if it was resolved, and
            // the exception text. The original exception is not attached as the cause.
            StringBuilder buf = new StringBuilder();
            buf.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString()
                    : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(buf.toString());
        }

    }

    /**
     * Matches bootstrapInvoke's signature, with the call's arguments collected into the trailing
     * Object[].
     */
    private static MethodType bootstrapInvokeType() {

        Class[] params = new Class[5];
        params[0] = MethodHandles.Lookup.class;
        params[1] = MutableCallSite.class;
        params[2] = String.class;
        params[3] = MethodType.class;
        params[4] = Object[].class;
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Standard call-site bootstrap shape of Lookup, name and MethodType returning CallSite,
     * matching bootstrapSite.
     */
    private static MethodType bootstrapSiteType() {
        Class[] pt = new Class[3];
        pt[0] = MethodHandles.Lookup.class;
        pt[1] = String.class;
        pt[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, pt);
    }

    private static MethodType stringSiteType() {
        Class[] pt = new Class[2];
        pt[0] = int.class;
        pt[1] = long.class;
        return MethodType.methodType(String.class, pt);
    }

    /**
     * Cached in cell 0. A lookup failure is stored as a LinkageError and thrown again by every
     * later get, so it is never retried.
     */
    private static MethodHandle bootstrapInvokeHandle() {
        Linkage e = Linkage.cells.get(0);
        if (e == null) {
            try {
                e = Linkage.keep(0, MethodHandles.lookup().findStatic(JsonRouter.class, "", bootstrapInvokeType()), null);
            } catch (java.lang.ReflectiveOperationException ex) {
                e = Linkage.keep(0, null, Linkage.failure(ex));
            } catch (java.lang.LinkageError ex) {
                e = Linkage.keep(0, null, ex);
            }

        }
        return (MethodHandle) e.get();
    }

    /**
     * Same caching as bootstrapInvokeHandle, but in cell 2 and for the call-site bootstrap.
     */
    private static MethodHandle bootstrapSiteHandle() {
        Linkage e = Linkage.cells.get(2);
        if (e == null) {
            try {
                e = Linkage.keep(2, MethodHandles.lookup().findStatic(JsonRouter.class, "", bootstrapSiteType()), null);
            } catch (java.lang.ReflectiveOperationException ex) {
                e = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (java.lang.LinkageError ex) {
                e = Linkage.keep(2, null, ex);
            }

        }
        return (MethodHandle) e.get();
    }

    // Links the call site to the invoke bootstrap, collecting all call arguments into one array.
    private static CallSite bootstrapSite(MethodHandles.Lookup caller, String name, MethodType mt) {
        // asCollector packs all the site's arguments into one Object[], insertArguments fixes the
        // first four bootstrapInvoke parameters, and explicitCastArguments adapts boxing and the
        // Object return to the site type. The first call through the site therefore runs
        // bootstrapInvoke.
        MutableCallSite cs = new MutableCallSite(mt);
        try {

            MethodHandle s = bootstrapInvokeHandle();

            s = s.asCollector(Object[].class, mt.parameterCount());

            s = MethodHandles.insertArguments(s, 0, caller, cs, name, mt);

            MethodHandle fixedUp = MethodHandles.explicitCastArguments(s, mt);
            cs.setTarget(fixedUp);
            return cs;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + mt.toString(), e);
        }
    }

    /**
     * The last argument must be the boxed long key. The target is installed in the site so later
     * calls go straight to the member, and the current call is completed by spreading the
     * arguments into the same target.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, Object[] args) {
        long x0 = ((Long) args[args.length - 1]).longValue();

        try {
            MethodHandle target = createMethodHandle(caller, cs, name, type, x0);
            MethodHandle fixedUp = MethodHandles.explicitCastArguments(target, type);
            cs.setTarget(fixedUp);
            MethodHandle spreader = target.asSpreader(Object[].class, args.length);
            return (Object) spreader.invoke(args);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to T is erased, so checked throwables propagate unwrapped. The return
     * type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 1. The site is built once through the site bootstrap, and Linkage.site checks that
     * the target type is exactly (int,long)String, which invokeExact requires. The other decode
     * helpers repeat this with cells 3 to 6.
     */
    private static String decodeStringSite0(int type, long data) {
        Linkage e = Linkage.cells.get(1);
        if (e == null) {
            try {
                e = Linkage.keep(1, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (java.lang.LinkageError ex) {
                e = Linkage.keep(1, null, ex);
            }

        }

        try {
            return (String) ((CallSite) e.get()).getTarget().invokeExact(type, data);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    private static String decodeStringSite1(int type, long data) {
        Linkage e = Linkage.cells.get(3);
        if (e == null) {
            try {
                e = Linkage.keep(3, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (java.lang.LinkageError ex) {
                e = Linkage.keep(3, null, ex);
            }

        }

        try {
            return (String) ((CallSite) e.get()).getTarget().invokeExact(type, data);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    private static String decodeStringSite2(int type, long data) {
        Linkage e = Linkage.cells.get(4);
        if (e == null) {
            try {
                e = Linkage.keep(4, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (java.lang.LinkageError ex) {
                e = Linkage.keep(4, null, ex);
            }

        }

        try {
            return (String) ((CallSite) e.get()).getTarget().invokeExact(type, data);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    private static String decodeStringSite3(int type, long data) {
        Linkage e = Linkage.cells.get(5);
        if (e == null) {
            try {
                e = Linkage.keep(5, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (java.lang.LinkageError ex) {
                e = Linkage.keep(5, null, ex);
            }

        }

        try {
            return (String) ((CallSite) e.get()).getTarget().invokeExact(type, data);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    private static String decodeStringSite4(int type, long data) {
        Linkage e = Linkage.cells.get(6);
        if (e == null) {
            try {
                e = Linkage.keep(6, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (java.lang.LinkageError ex) {
                e = Linkage.keep(6, null, ex);
            }

        }

        try {
            return (String) ((CallSite) e.get()).getTarget().invokeExact(type, data);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static GameException unwrapError(GameException e) {
        return e;
    }

    /**
     * Holds either a value or a LinkageError. Cells 0 and 2 hold bootstrap handles, and cells 1
     * and 3 to 6 hold one call site for each string helper.
     */
    private final static class Linkage {
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final java.lang.LinkageError error;

        Linkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first writer for an index succeeds. Callers get whatever is stored, so
         * concurrent callers share one instance and a stored error is permanent.
         */
        static Linkage keep(int index, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args must be the lookup, the name and the expected MethodType, in that order. An Error
         * propagates as is, and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (java.lang.Error re) {
                throw re;
            } catch (Throwable r) {
                throw new BootstrapMethodError(r);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. The result is
         * passed through an identity handle of the class in args[2], which converts it to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return (Object) MethodHandles.identity(((Class) args[2])).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error re) {
                throw re;
            } catch (Throwable r) {
                throw new BootstrapMethodError(r);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the error matching the exception kind, and
         * its cause is set to the original cause, or to the exception itself when there is none.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException ex) {
            if (ex.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) ex.getCause();
            java.lang.LinkageError be = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof java.lang.IllegalAccessException) be = new IllegalAccessError(ex.getMessage());
            if (ex instanceof java.lang.NoSuchMethodException) be = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof java.lang.NoSuchFieldException) be = new NoSuchFieldError(ex.getMessage());
            be.initCause(ex.getCause() == null ? ex : ex.getCause());
            return be;
        }

        /**
         * Same erased-cast rethrow as rethrow, used by the decode helpers to pass failures from
         * invokeExact through without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
