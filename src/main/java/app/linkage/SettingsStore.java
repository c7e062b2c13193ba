/*
 * Keeps an in-memory map of string keys to string values and round-trips it through a Gson
 * JsonObject: toJson writes each key and value Base64-encoded behind a prefix, and loadFromJson
 * reads back either that form or plain pairs. Every JSON property name, prefix and separator comes
 * from a linkedStringN helper. Each helper links a call site once through a bootstrap handle and
 * caches it in a CallSiteLinkage slot. Dynamic call sites link on first use through
 * invokeBootstrap, which turns a packed long id into a Field or Method via decodeIndex,
 * resolveField, resolveMethod and resolveClass, then retargets the site so later calls go direct.
 * The static tables decodedStrings and resolvedCache share one index per entry and are filled by
 * initStrings when the class initializes.
 */
package app.linkage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import static java.lang.invoke.MethodHandles.dropArguments;
import static java.lang.invoke.MethodHandles.explicitCastArguments;
import static java.lang.invoke.MethodHandles.insertArguments;
import static java.lang.invoke.MethodType.methodType;

/**
 * A Setting whose value is the entries map itself: compute hands out the live map, and setEntries
 * and loadValue ignore their input, so the map changes only through putEntry, removeEntry and
 * loadFromJson.
 */
public class SettingsStore extends Setting<Map<String, String>, Event5> {

    /**
     * The single live map: compute returns this instance, and loadFromJson clears and refills it
     * in place, so anyone holding the result of compute sees those changes.
     */
    private final HashMap<String, String> entries = new HashMap<>();
    private final String filePath;
    private final String defaultValue;
    private final String storeName;

    public SettingsStore(Object environment, String filePath, String defaultValue, String storeName) {
        // filePath goes to the superclass constructor as well as into the local field; the third
        // superclass argument is always null here.
        super(environment, filePath, null);
        this.filePath = filePath;
        this.defaultValue = defaultValue;
        this.storeName = storeName;
    }

    public static SettingsStore of(Object environment, String filePath, String defaultValue, String storeName) {
        return new SettingsStore(environment, filePath, defaultValue, storeName);
    }

    /**
     * HashMap semantics apply: a second put with the same key replaces the earlier value.
     */
    public void putEntry(String key, String value) {
        entries.put(key, value);
    }

    /**
     * Removing a key that is absent leaves the map unchanged.
     */
    public void removeEntry(String key) {
        entries.remove(key);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getStoreName() {
        return storeName;
    }

    @Override
    public Map<String, String> compute() {
        // No copy is made, so edits made through the returned map go straight into entries.
        return entries;
    }

    @Override
    public void setEntries(Map<String, String> computed) {
        // no-op: SettingsStore entries are populated via putEntry()
    }

    @Override
    public void loadValue(String jsonValue) {
        // no-op
    }

    @Override
    public boolean loadFromJson(JsonObject json) {
        // Only the presence check sits inside this try; a GameException from it is passed through
        // unwrap and rethrown as the same object.
        try {
            if (!json.has(linkedString0(1361, 297683951462481L))) {
                // A missing property returns false before clear runs, so the current entries
                // survive a failed load.
                return false;
            }
        } catch (GameException e) {
            throw unwrap(e);
        }

        // The property must hold a JSON object; any other element type makes this cast throw
        // ClassCastException.
        JsonObject cacheObject = (JsonObject) json.get(linkedString1(1362, 297683951462481L));
        Set<Map.Entry<String, JsonElement>> entrySet = cacheObject.entrySet();

        // Clearing happens only after the object is found; an exception later in the loop leaves
        // the map partly refilled.
        entries.clear();

        for (Map.Entry<String, JsonElement> entry : entrySet) {
            String rawKey = entry.getKey();
            // Each value is read with Gson's getAsString, so values must be JSON primitives or
            // something getAsString accepts.
            String rawValue = entry.getValue().getAsString();

            String key;
            String value;
            // A key with the prefix marks an encoded pair: key and value are both split on a
            // separator, and piece [1] of each is Base64-decoded. A value is decoded only when its
            // key has the prefix, and fewer than two pieces throws ArrayIndexOutOfBoundsException.
            if (rawKey.startsWith(linkedString2(1363, 297683951462481L))) {
                String[] inParts = rawKey.split(linkedString3(1364, 297683951462481L));
                key = ByteDecoder.decodeBase64(inParts[1]);
                String[] valParts = rawValue.split(linkedString4(1365, 297683951462481L));
                value = ByteDecoder.decodeBase64(valParts[1]);
            } else {
                // Keys without the prefix are taken as they stand, which lets plain name/value
                // pairs load too.
                key = rawKey;
                value = rawValue;
            }

            // Going through putEntry means that two raw keys decoding to the same key leave
            // whichever came later in Gson's entry order.
            putEntry(key, value);
        }

        return true;
    }

    @Override
    public JsonObject toJson() {
        // Starts from the superclass's JSON and adds one nested object holding all entries.
        JsonObject result = super.toJson();
        JsonObject dataObject = new JsonObject();

        // HashMap iteration order is unspecified, so the order of properties in the written object
        // can differ between runs.
        for (String key : entries.keySet()) {
            String value = entries.get(key);

            // Each pair is written as prefix plus Base64 of the key, mapped to prefix plus Base64
            // of the value; loadFromJson reverses this in its prefixed-key branch.
            dataObject.addProperty(linkedString5(1358, 297683951462481L) + ByteDecoder.encodeBase64(key),
                    linkedString6(1359, 297683951462481L) + ByteDecoder.encodeBase64(value));
        }

        result.add(linkedString7(1360, 297683951462481L), dataObject);

        return result;
    }

    /**
     * Makes a MutableCallSite whose first target gathers all call arguments into an Object[],
     * prepends caller, site, name and type, and calls invokeBootstrap. explicitCastArguments then
     * fits the collector's Object-typed signature to the type the site asked for. Any failure
     * becomes a RuntimeException whose message carries the name and type.
     */
    private static CallSite bootstrap(Lookup caller, String dynMethod, MethodType dynMethodType) {
        MutableCallSite callSite = new MutableCallSite(dynMethodType);
        try {
            callSite.setTarget(explicitCastArguments(
                    insertArguments(
                            bootstrapHandle().asCollector(
                                    Object[].class, dynMethodType.parameterCount()),
                            0, caller, callSite, dynMethod, dynMethodType),
                    dynMethodType)
            );
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(" : " + dynMethod + " : " + dynMethodType.toString(), e);
        }
    }

    // Resolves the real target on first call and relinks the call site to it
    private static Object invokeBootstrap(Lookup caller, MutableCallSite callSite, String dynMethod, MethodType dynMethodType, Object[] args) {
        try {
            // The last call argument must be a Long carrying the packed id; any other type fails
            // this cast with ClassCastException.
            long hl = ((Long) args[args.length-1]).longValue();
            MethodHandle mh = createHandle(caller, callSite, dynMethod, dynMethodType, hl);
            // Retargeting before the call means only the first call goes through this slow path;
            // later calls run the resolved handle directly.
            callSite.setTarget( explicitCastArguments(mh, dynMethodType) );
            // The spreader takes every argument, trailing id included, because createHandle
            // appended an ignored long parameter to the handle.
            MethodHandle sameType = mh.asSpreader( Object[].class, args.length);
            return (Object) sameType.invoke(args);
        } catch (Throwable e) {
            // rethrow lets checked throwables escape unchanged without being declared.
            throw rethrow(e);
        }
    }

    // The first character of dynMethod selects the kind of access (field get/set, static or not, or method call)
    private static MethodHandle createHandle(Lookup caller, MutableCallSite callSite, String dynMethod, MethodType dynMethodType, long hl) {
        char c = dynMethod.charAt(0);

        Field field = null;
        Method method = null;
        MethodHandle handle = null;

        try {

            // The four field codes choose an instance getter, an instance setter, a static getter
            // or a static setter; any other first character means a method. For methods, 'o' is a
            // virtual lookup, 'W' a static one, and anything else a special (non-virtual) lookup.
            if ((c == 'R') || (c == '\u00f8') || (c == '\u00dd') || (c == '\u00a2')) {
                field = resolveField(hl);
                Class<?> fieldOwner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldClass = field.getType();

                if (c == 'R') {
                    handle = caller.findGetter(fieldOwner, fieldName, fieldClass);
                } else if (c == '\u00f8') {
                    handle = caller.findSetter(fieldOwner, fieldName, fieldClass);
                } else if (c == '\u00dd') {
                    handle = caller.findStaticGetter(fieldOwner, fieldName, fieldClass);
                } else {
                    handle = caller.findStaticSetter(fieldOwner, fieldName, fieldClass);
                }

            } else {
                method = resolveMethod(hl);
                Class<?> methodOwner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                if (c == 'o') {
                    handle = caller.findVirtual(methodOwner, methodName, methodType);
                } else if (c == 'W') {
                    handle = caller.findStatic(methodOwner, methodName, methodType);
                } else {
                    // Lookup.findSpecial with the owner as special caller needs the lookup to have
                    // private access to that owner.
                    handle = caller.findSpecial(methodOwner, methodName, methodType, methodOwner);
                }
            }

            // Appends an ignored long parameter at the last position so the handle lines up with
            // the site, whose last parameter is the packed id. Example: a getter (Owner)T becomes
            // (Owner,long)T, and explicitCastArguments then turns it into the site's type, such as
            // (Object,long)String.
            return dropArguments(handle, dynMethodType.parameterCount() - 1, long.class);

        } catch (Exception e) {
            // The message holds the exception class, the resolved member if there was one, and the
            // exception text; the exception goes into the message only, not into the cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * The decoded entry has the form owner id, '\b', field name, '\b', type id, with both ids
     * written in base 36 (for example "z" parses to 35). The resolved Field replaces the String in
     * resolvedCache, so later calls skip parsing.
     */
    private static Field resolveField(long hl) {
        int stringIndex = decodeIndex(hl);
        Object value = resolvedCache[stringIndex];
        if (value instanceof String) {
            String rawString = (String) decodedStrings[stringIndex];
            int delimiter1 = rawString.indexOf('\b');
            long ownerID = Long.parseLong(rawString.substring(0, delimiter1), 36);
            Class<?> owner = resolveClass(ownerID);
            int delimiter2 = rawString.indexOf('\b', delimiter1 + 1);
            String fieldName = rawString.substring(delimiter1 + 1, delimiter2);

            long classID = Long.parseLong(rawString.substring(delimiter2 + 1), 36);
            Class<?> fieldClass = resolveClass(classID);
            Class<?> currentOwner = owner;
            // Search order is the owner's own fields, then each interface and its superinterfaces,
            // then the same steps for each superclass. When getSuperclass returns null, as for
            // interfaces, the walk continues from a class resolved from a fixed id.
            while (true) {
                Field field = findDeclaredField(currentOwner, fieldName, fieldClass);
                if (field != null) {
                    resolvedCache[stringIndex] = field;
                    return field;
                }
                Class<?>[] iFaces = currentOwner.getInterfaces();
                if (iFaces != null) {
                    for (int i = 0; i < iFaces.length; i++) {
                        field = findFieldInInterfaces(iFaces[i], fieldName, fieldClass);
                        if (field != null) {
                            resolvedCache[stringIndex] = field;
                            return field;
                        }
                    }
                }
                // Ending on the name check means Object itself is searched before the loop stops.
                if (currentOwner.getName().equals("java.lang.Object")) {
                    break;
                }
                currentOwner = currentOwner.getSuperclass();
                if (currentOwner == null) {
                    currentOwner = resolveClass(236791087780487L);
                }
            }
            // No match anywhere throws a RuntimeException naming the owner, the field type and the
            // field name.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldClass.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        } else {
            return (Field) value;
        }
    }

    /**
     * A String in resolvedCache means the class is not resolved yet; the decoded name goes to
     * Class.forName and the Class replaces the String. A non-String entry is returned as it is,
     * and lookup failures surface as a RuntimeException holding only the cause's text.
     */
    private static Class<?> resolveClass(long hl) {
        Class<?> clazz = null;
        int stringIndex = decodeIndex(hl);
        Object value = resolvedCache[stringIndex];
        try {
            if (value instanceof String) {
                String name = (String) decodedStrings[stringIndex];
                // The one-argument Class.forName initializes the class and uses this class's
                // loader.
                clazz = Class.forName(name);
                resolvedCache[stringIndex] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        clazz = (Class<?>) value;
        return clazz;
    }

    // The decoded entry holds owner, name, parameter types and return type, each terminated by '\b'
    private static Method resolveMethod(long hl) {
        int stringIndex = decodeIndex(hl);
        Object value = resolvedCache[stringIndex];

        if (value instanceof String) {
            String rawString = (String) decodedStrings[stringIndex];
            int delimiter1 = rawString.indexOf('\b');
            long ownerID = Long.parseLong(rawString.substring(0, delimiter1), 36);
            Class<?> owner = resolveClass(ownerID);

            int delimiter2 = rawString.indexOf('\b', delimiter1 + 1);
            String methodName = rawString.substring(delimiter1 + 1, delimiter2);
            // Counts the '\b' terminators after the name. Example: "p1\bp2\bret\b" gives
            // delimiterCount 3, so parameterCount is 2 and the last id is the return type. A
            // method with no parameters has only "ret\b", giving delimiterCount 1 and
            // parameterCount 0.
            int delimiterCount = -1;
            int pos = delimiter2;
            while (true) {
                delimiterCount++;
                pos++;
                pos = rawString.indexOf('\b', pos);
                if (pos <= -1) {
                    break;
                }
            }

            int parameterCount = delimiterCount - 1;
            long classID = 0;
            Class<?> returnType = null;

            Class<?>[] parameterTypes = new Class[parameterCount];
            int lastPos = delimiter2 + 1;

            // Every id is resolved; the first parameterCount go into parameterTypes, and the last
            // one stays in returnType when the loop ends.
            for (int i = 0; i < delimiterCount; i++) {
                int nextPos = rawString.indexOf('\b', lastPos);
                classID = Long.parseLong(rawString.substring(lastPos, nextPos), 36);

                returnType = resolveClass(classID);

                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                lastPos = nextPos + 1;
            }

            // First walk: methods declared on the owner and each superclass up to Object. A null
            // superclass resolves the fallback class and then ends this walk.
            Class<?> currentOwner = owner;
            while (true) {
                Method method = findDeclaredMethod(currentOwner, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    resolvedCache[stringIndex] = method;
                    return method;
                }
                if (currentOwner.getName().equals("java.lang.Object")) {
                    break;
                }
                currentOwner = currentOwner.getSuperclass();
                if (currentOwner == null) {
                    currentOwner = resolveClass(236791087780487L);
                    break;
                }
            }
            // Second walk: the interfaces of the owner and of each superclass, searched
            // depth-first. Interface methods are therefore found only when no class in the chain
            // declares a match.
            Class<?> recurseOwner = owner;
            while (true) {
                Class<?>[] iFaces = recurseOwner.getInterfaces();
                if (iFaces != null) {
                    for (int i = 0; i < iFaces.length; i++) {
                        Method m = findMethodInInterfaces(iFaces[i], methodName, returnType, parameterCount, parameterTypes);
                        if (m != null) {
                            resolvedCache[stringIndex] = m;
                            return m;
                        }
                    }
                }
                if (recurseOwner.getName().equals("java.lang.Object")) {
                    break;
                }
                recurseOwner = recurseOwner.getSuperclass();
                if (recurseOwner == null) {
                    recurseOwner = resolveClass(236791087780487L);
                }
            }
            // Failure message: owner, return type, method name and the parameter types between
            // parentheses.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            // j is incremented in the test, so a comma goes only between two type names and never
            // after the last.
            for (int j = 0; j < parameterCount; ) {
                sb.append(parameterTypes[j].getName());
                if (++j < parameterCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } else {
            return (Method) value;
        }
    }

    /**
     * Depth-first over superinterfaces; the first match found is returned, and null means none of
     * them declares it.
     */
    private static Method findMethodInInterfaces(Class<?> iFace, String name, Class<?> returnType, int parameterCount, Class<?>[] params) {
        Method result = findDeclaredMethod(iFace, name, returnType, parameterCount, params);
        if (result != null) {
            return result;
        }
        Class<?>[] iFaces = iFace.getInterfaces();
        if (iFaces != null) {
            for (int i = 0; i < iFaces.length; i++) {
                result = findMethodInInterfaces(iFaces[i], name, returnType, parameterCount, params);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findMethodInInterfaces, applied to fields.
     */
    private static Field findFieldInInterfaces(Class<?> iFace, String name, Class<?> fieldClass) {
        Field field = findDeclaredField(iFace, name, fieldClass);
        if (field != null) {
            return field;
        }
        Class<?>[] iFaces = iFace.getInterfaces();
        if (iFaces != null) {
            for (int i = 0; i < iFaces.length; i++) {
                field = findFieldInInterfaces(iFaces[i], name, fieldClass);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * getDeclaredFields covers private fields but not inherited ones, which is why the callers
     * walk the hierarchy; the type must match exactly (==), not by subtype.
     */
    private static Field findDeclaredField(Class<?> clazz, String name, Class<?> type) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Matches on name, exact return type and exact parameter types; like getDeclaredFields,
     * getDeclaredMethods leaves out inherited members.
     */
    private static Method findDeclaredMethod(Class<?> clazz, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] methodParameterTypes = method.getParameterTypes();
                if (methodParameterTypes.length == parameterCount) {
                    boolean matches = true;
                    for (int i = 0; i < parameterCount; i++) {
                        if (methodParameterTypes[i] != parameterTypes[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    // The upper bits of hl give the table index; the rest yields the XOR key used to decode that entry once
    private static int decodeIndex(long hl) {
        // The index is the top 18 bits of hl. Decoding runs only while that decodedStrings slot is
        // empty and resolvedCache still holds a String, so each entry is decoded once.
        int stringIndex = (int) (hl >>> 46);
        if (decodedStrings[stringIndex] == null) {
            Object value = resolvedCache[stringIndex];
            if (value instanceof String) {
                // Six bits give 0–63; cases 0–62 are listed and 63 falls to the default.
                int oldValue = (int) (hl >>> 42 & 63);
                int newValue= 0;
                switch (oldValue) {
                case  0 : newValue= 31;break;
                case  1 : newValue= 17;break;
                case  2 : newValue= 53;break;
                case  3 : newValue= 51;break;
                case  4 : newValue= 27;break;
                case  5 : newValue= 9;break;
                case  6 : newValue= 26;break;
                case  7 : newValue= 14;break;
                case  8 : newValue= 12;break;
                case  9 : newValue= 46;break;
                case 10 : newValue= 8;break;
                case 11 : newValue= 36;break;
                case 12 : newValue= 40;break;
                case 13 : newValue= 30;break;
                case 14 : newValue= 4;break;
                case 15 : newValue= 16;break;
                case 16 : newValue= 48;break;
                case 17 : newValue= 47;break;
                case 18 : newValue= 58;break;
                case 19 : newValue= 37;break;
                case 20 : newValue= 57;break;
                case 21 : newValue= 38;break;
                case 22 : newValue= 13;break;
                case 23 : newValue= 28;break;
                case 24 : newValue= 21;break;
                case 25 : newValue= 56;break;
                case 26 : newValue= 7;break;
                case 27 : newValue= 22;break;
                case 28 : newValue= 44;break;
                case 29 : newValue= 3;break;
                case 30 : newValue= 15;break;
                case 31 : newValue= 54;break;
                case 32 : newValue= 59;break;
                case 33 : newValue= 39;break;
                case 34 : newValue= 23;break;
                case 35 : newValue= 63;break;
                case 36 : newValue= 5;break;
                case 37 : newValue= 60;break;
                case 38 : newValue= 49;break;
                case 39 : newValue= 45;break;
                case 40 : newValue= 55;break;
                case 41 : newValue= 1;break;
                case 42 : newValue= 6;break;
                case 43 : newValue= 29;break;
                case 44 : newValue= 18;break;
                case 45 : newValue= 35;break;
                case 46 : newValue= 19;break;
                case 47 : newValue= 61;break;
                case 48 : newValue= 11;break;
                case 49 : newValue= 52;break;
                case 50 : newValue= 24;break;
                case 51 : newValue= 20;break;
                case 52 : newValue= 50;break;
                case 53 : newValue= 2;break;
                case 54 : newValue= 10;break;
                case 55 : newValue= 42;break;
                case 56 : newValue= 33;break;
                case 57 : newValue= 0;break;
                case 58 : newValue= 62;break;
                case 59 : newValue= 25;break;
                case 60 : newValue= 43;break;
                case 61 : newValue= 32;break;
                case 62 : newValue= 41;break;


                default : newValue= 34;break;

                }
                oldValue = newValue;
                long lvalue = oldValue;
                int[] key1 = new int[6];
                // Key byte i comes from 7-bit group (5 - i) of hl (bits 35–41 for i = 0, down to
                // bits 0–6 for i = 5), minus the mapped value, wrapped into 0–127. Example: group
                // 5 minus value 9 is -4, giving 124.
                for (int i = 0; i < 6; i++) {
                    int tmp = (int) (hl >>> (5 - i) * 7 & 127) - (int) lvalue;
                    if (tmp < 0) {
                        tmp += 128;
                    }
                    key1[i] = tmp;
                }
                char[] ca = ((String) value).toCharArray();
                // Each char is XORed with the key byte at i mod 6. A zero key byte stops the loop,
                // so that char and all after it keep their stored values.
                for (int i = 0; i < ca.length; i++) {
                    int offset = key1[i % key1.length];
                    if (offset == 0) {
                        break;
                    }
                    ca[i] = (char) (ca[i] ^ offset);
                }
                value = new String(ca);
                // Only decodedStrings receives the decoded text; resolvedCache keeps its String,
                // so the resolve methods still see the entry as unresolved until they store a
                // Class, Field or Method.
                decodedStrings[stringIndex] = (String) value;
            }
        }
        return stringIndex;
    }

    /**
     * Both tables have five slots, and decodeIndex results index into both.
     */
    private static final String[] decodedStrings = new String[5];
    private static final Object[] resolvedCache = new Object[5];

    static {
        initStrings();
    }

    /**
     * Slot 1 starts resolved as int.class, so resolveClass returns it without Class.forName. Slots
     * 0, 2, 3 and 4 start as String and count as unresolved.
     */
    private static void initStrings() {
        decodedStrings[1] = "java/lang/Integer";
        resolvedCache[0] = "";
        resolvedCache[1] = int.class;
        resolvedCache[2] = "";
        resolvedCache[3] = "";
        resolvedCache[4] = "";
    }

    /**
     * Cells slot 0 holds this site. The first caller links it through siteHandle with type
     * (int,long)String, and a LinkageError is stored so that every later call rethrows it.
     * invokeExact needs the int, long arguments and the String cast to match that type exactly.
     */
    private static String linkedString0(int i, long s) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(siteHandle(),
                        MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError l) {
                linked = CallSiteLinkage.keep(0, null, l);
            }
        }
        try {
            return  (String) ((CallSite) linked.get()
                    ).getTarget().invokeExact(i,s);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cells slot 1 caches the static bootstrap handle of type bootstrapType; reflective lookup
     * failures are turned into a LinkageError by failure and stored.
     */
    private static MethodHandle  siteHandle() {
        CallSiteLinkage obj = CallSiteLinkage.cells.get(1);
        if (obj == null) {
            try {
                obj = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                        SettingsStore.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException re) {
                obj = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(re));
            } catch (LinkageError e) {
                obj = CallSiteLinkage.keep(1, null, e);
            }
        }

        return (MethodHandle) obj.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arrayOfClass = new Class<?>[]{ java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return methodType(java.lang.invoke.CallSite.class, (Class<?>[])arrayOfClass);
    }

    /**
     * The type (int,long)String shared by every linkedStringN site; CallSiteLinkage.site checks
     * the linked target against it.
     */
    private static MethodType stringType() {
        Class<?>[] arrayOfClass = new Class<?>[]{ int.class, long.class };
        return methodType(java.lang.String.class, (Class<?>[])arrayOfClass);
    }

    /**
     * Works like linkedString0 with cells slot 2; loadFromJson uses it for the name of the
     * property it reads.
     */
    private static String linkedString1(int i, long s) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(siteHandle(),
                        MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError l) {
                linked = CallSiteLinkage.keep(2, null, l);
            }
        }
        try {
            return  (String) ((CallSite) linked.get()
                    ).getTarget().invokeExact(i,s);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Works like linkedString0 with cells slot 3; gives the prefix that marks an encoded key.
     */
    private static String linkedString2(int i, long s) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(siteHandle(),
                        MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError l) {
                linked = CallSiteLinkage.keep(3, null, l);
            }
        }
        try {
            return  (String) ((CallSite) linked.get()
                    ).getTarget().invokeExact(i,s);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Works like linkedString0 with cells slot 4; gives the separator used to split an encoded
     * key.
     */
    private static String linkedString3(int i, long s) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(siteHandle(),
                        MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError l) {
                linked = CallSiteLinkage.keep(4, null, l);
            }
        }
        try {
            return  (String) ((CallSite) linked.get()
                    ).getTarget().invokeExact(i,s);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Works like linkedString0 with cells slot 5; gives the separator used to split an encoded
     * value.
     */
    private static String linkedString4(int i, long s) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(siteHandle(),
                        MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError l) {
                linked = CallSiteLinkage.keep(5, null, l);
            }
        }
        try {
            return  (String) ((CallSite) linked.get()
                    ).getTarget().invokeExact(i,s);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Works like linkedString0 with cells slot 6; gives the prefix toJson puts before each encoded
     * key.
     */
    private static String linkedString5(int i, long s) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(siteHandle(),
                        MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError l) {
                linked = CallSiteLinkage.keep(6, null, l);
            }
        }
        try {
            return  (String) ((CallSite) linked.get()
                    ).getTarget().invokeExact(i,s);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Works like linkedString0 with cells slot 7; gives the prefix toJson puts before each encoded
     * value.
     */
    private static String linkedString6(int i, long s) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(siteHandle(),
                        MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError l) {
                linked = CallSiteLinkage.keep(7, null, l);
            }
        }
        try {
            return  (String) ((CallSite) linked.get()
                    ).getTarget().invokeExact(i,s);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Works like linkedString0 with cells slot 8; gives the property name under which toJson adds
     * the entries object.
     */
    private static String linkedString7(int i, long s) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(siteHandle(),
                        MethodHandles.lookup(), "",
                        stringType()), null);
            } catch (LinkageError l) {
                linked = CallSiteLinkage.keep(8, null, l);
            }
        }
        try {
            return  (String) ((CallSite) linked.get()
                    ).getTarget().invokeExact(i,s);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cells slot 9 caches the handle with invokeType that bootstrap installs as every new site's
     * first target.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage b = CallSiteLinkage.cells.get(9);
        if (b == null) {
            try {
                b = CallSiteLinkage.keep(9, MethodHandles.lookup().findStatic(
                        SettingsStore.class, "", invokeType()), null);
            } catch (ReflectiveOperationException re) {
                b = CallSiteLinkage.keep(9, null, CallSiteLinkage.failure(re));
            } catch (LinkageError e) {
                b = CallSiteLinkage.keep(9, null, e);
            }
        }
        return (MethodHandle) b.get();
    }

    /**
     * Mirrors invokeBootstrap's parameters (Lookup, MutableCallSite, String, MethodType, Object[])
     * returning Object.
     */
    private static MethodType invokeType() {
        Class<?>[] arrayOfClass = new Class<?>[]{ java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class };
        return methodType(Object.class, (Class<?>[])arrayOfClass);
    }

    /**
     * The cast to the inferred unchecked type T lets any Throwable, checked ones included, be
     * thrown undeclared. The method never returns, and callers write throw rethrow(e) so the
     * compiler treats the statement as ending the path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Returns its argument unchanged; the caller throws it.
     */
    private static GameException unwrap(GameException b) {
        return b;
    }

    // Lazily linked call sites and handles, cached per slot together with any linkage failure
    private static final class CallSiteLinkage {
        /**
         * Ten slots: 0 and 2–8 hold call sites, while 1 and 9 hold method handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError fail;

        CallSiteLinkage(Object value, LinkageError fail) {
            this.value = value;
            this.fail = fail;
        }

        /**
         * compareAndSet keeps only the first value stored in a slot. Threads racing to link get
         * the winner's entry back, and a stored failure stays for good.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError fail) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, fail));
            return cells.get(cell);
        }

        /**
         * A slot holding a failure rethrows the same LinkageError on every access.
         */
        Object get() {
            if (fail != null) {
                throw fail;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle and accepts the result only when it is a CallSite whose target
         * type equals arguments[2], the requested type. Errors pass through unchanged, and every
         * other throwable is wrapped in BootstrapMethodError.
         */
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

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. The result goes
         * through identity of the class in arguments[2], which checks and converts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Uses the cause directly when it is already a LinkageError. Otherwise the exception maps
         * to IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, with
         * IncompatibleClassChangeError for anything else, and the cause is chained.
         */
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

        /**
         * Same unchecked-cast rethrow as the outer rethrow; used to surface whatever a linked
         * target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
