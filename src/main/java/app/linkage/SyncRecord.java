/*
 * Holds one saved snapshot of client settings (identifier, name, type, timestamp, note and a JSON
 * data object) and moves it between the live Client.context services and JSON. initialize fills
 * data from the context through buildSnapshot plus the store's items and extras. toJson and
 * fromJson convert the record to and from a JsonObject, and applyJson and mergeDefaults push the
 * sections of data back into the context. Every JSON key and format string comes from a textN
 * helper, which links a call site once, keeps it in a CallSiteLinkage cell and then invokes it
 * with an int and a long. The remaining static methods resolve classes, fields and methods from
 * packed long keys, cache the results in resolvedCache and the decoded names in lookupNames, and
 * build method handles; linkAndInvoke rebinds a MutableCallSite to such a handle on its first
 * call.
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
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class SyncRecord extends Selection {
    /**
     * Read through getMode and written through setMode; within this class its only effect is the
     * flag that verifyMode derives from it.
     */
    private static int mode;
    /**
     * Decoded text for each of the five slots, filled lazily by decodeEntry; a non-null entry
     * means that slot needs no more decoding. Slot indexes come from the top bits of a packed key,
     * so a key whose index is above 4 fails with ArrayIndexOutOfBoundsException.
     */
    private static final String[] lookupNames;
    /**
     * Per-slot resolution state shared with lookupNames: a String means the slot is still
     * unresolved, while a Class, Field or Method is the cached result that resolveClass24,
     * resolveField26 and resolveMethod26 return directly on later calls.
     */
    private static final Object[] resolvedCache = new Object[5];
    /**
     * Identity of the record; the constructor always assigns a random one, fromJson may replace
     * it, and toJson calls toString on it, so it must not be set to null before serializing.
     */
    private UUID uuid;
    private String name;
    private String type;
    /**
     * JSON payload holding the snapshot sections; null after construction until initialize,
     * setData or fromJson assigns it, and toJson, applyJson and mergeDefaults all dereference it.
     */
    private JsonObject data;
    /**
     * Set by the constructor and setEnabled only; toJson does not write it and fromJson does not
     * read it.
     */
    private boolean enabled;
    /**
     * Serialized by toJson and restored by fromJson; otherwise changed only through setDirty.
     */
    private boolean dirty;
    /**
     * Epoch milliseconds; set at construction and by initialize, restored by fromJson and rendered
     * by formatTimestamp.
     */
    private long timestamp;
    /**
     * Optional text; toJson writes it only when non-null, and both fromJson and applyJson can
     * overwrite it from JSON.
     */
    private String note;
    /**
     * Reachable only through getCount and setCount; not part of the JSON form.
     */
    private int count;
    /**
     * Starts as an empty object; replaced by loadItems or by the items member inside fromJson's
     * data, and handed to the store by upload and listItems.
     */
    private JsonObject items;
    /**
     * Starts as an empty object; replaced by loadExtra or by fromJson, and passed to the store's
     * save by saveExtra.
     */
    private JsonObject extra;

    static {
        // Allocated before initLookupTable runs, because that method writes slot 1 of this array.
        lookupNames = new String[5];
        // Seeds all five resolvedCache slots so that every resolver finds either a marker or a
        // ready result.
        initLookupTable();
        // With mode still 0, verifyMode returns 63, so this condition is false and setMode(41)
        // does not run; mode stays 0 after class initialization.
        if (verifyMode() == 0) {
            setMode(41);
        }
    }

    public UUID getUuid() { return uuid; }

    /**
     * Maps mode to a flag: 63 when mode is 0, otherwise 0; for example mode 41 gives 0. The catch
     * rethrows any GameException unchanged, because passThrough returns its argument.
     */
    public static int verifyMode() {
        int index = getMode();
        try {
            return index == 0 ? 63 : 0;
        } catch (GameException e) {
            throw passThrough(e);
        }
    }

    /**
     * Scans only the methods declared directly on type and compares name, return type and each
     * parameter type by identity, so a subtype or a boxed type does not match. Returns the first
     * match in getDeclaredMethods order, or null; paramTypes must have at least paramCount
     * entries.
     */
    private static Method findDeclaredMethod(Class<?> type, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || method.getReturnType() != returnType) {
                continue;
            }
            Class<?>[] methodParams = method.getParameterTypes();
            // Checking the length first keeps the loop below from indexing past the end of
            // methodParams.
            if (methodParams.length != paramCount) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < paramCount; i++) {
                if (methodParams[i] != paramTypes[i]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return method;
            }
        }
        return null;
    }

    public void setDirty(boolean flag) {
        this.dirty = flag;
    }

    /**
     * Builds a fresh JsonObject with six sections read from Client.context (store snapshot,
     * profile, configs, panels, hotkeys and theme), each under a key produced by text0 through
     * text5. It reads no fields of the record; initialize stores the result as data.
     */
    public JsonObject buildSnapshot() {
        JsonObject obj = new JsonObject();
        obj.add(text0(5864, 285939661876760L), Client.context.getStore().snapshot());
        obj.add(text1(5865, 285939661876760L), Client.context.getProfile().toJson());
        obj.add(text2(5866, 285939661876760L), Client.context.getConfigs().toJson());
        obj.add(text3(5867, 285939661876760L), Client.context.getPanels().snapshot());
        obj.add(text4(5868, 285939661876760L), Client.context.getHotkeys().toJson());
        obj.add(text5(5869, 285939661876760L), Client.context.getTheme().toJson());
        return obj;
    }

    /**
     * Looks at the declared methods of startType, then recurses depth-first into each directly
     * implemented interface in getInterfaces order and returns the first hit. It does not climb
     * superclasses; resolveMethod26 walks those itself and calls this for the interfaces at each
     * level.
     */
    private static Method findMethodInHierarchy(Class<?> startType, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
        Method method = findDeclaredMethod(startType, methodName, returnType, paramCount, paramTypes);
        if (method != null) return method;

        // A type with no interfaces gives an empty array, so the loop does not run and the search
        // ends with null.
        Class<?>[] interfaces = startType.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method interfaceMethod = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
                if (interfaceMethod != null) return interfaceMethod;
            }
        }
        return null;
    }

    public void setTimestamp(long ts) { this.timestamp = ts; }

    public boolean isEnabled() { return enabled; }

    public long getTimestamp() { return timestamp; }

    /**
     * Resolves the field for a packed key. decodeEntry turns the key into a slot, and a cached
     * Field is returned at once; otherwise the slot text is split at backspace characters into
     * owner class key, field name and field type key. Each class key is a base-36 long passed to
     * resolveClass24; for example the text 1z parses to 1 * 36 + 35 = 71. The search then climbs
     * from the owner and caches the first match in resolvedCache.
     */
    private static Field resolveField26(long encoded) {
        int index = decodeEntry(encoded);
        Object cached = resolvedCache[index];
        // Any non-String slot holds an earlier result; a slot holding a Class instead of a Field
        // would fail this cast with ClassCastException.
        if (!(cached instanceof String)) return (Field) cached;
        String sig = lookupNames[index];
        // The slot text must contain two backspace separators; if one is missing, indexOf returns
        // -1 and substring throws StringIndexOutOfBoundsException.
        int sep = sig.indexOf('\b');
        Class<?> type = resolveClass24(Long.parseLong(sig.substring(0, sep), 36));
        int mid = sep + 1;
        int end = sig.indexOf('\b', mid);
        String fieldName = sig.substring(mid, end);
        mid = end + 1;
        Class<?> fieldType = resolveClass24(Long.parseLong(sig.substring(mid), 36));
        // Each level checks its declared fields first, then every interface of that level together
        // with its super-interfaces, before moving to the superclass.
        Class<?> searchType = type;
        while (true) {
            Field field = findDeclaredField24(searchType, fieldName, fieldType);
            if (field != null) {
                resolvedCache[index] = field;
                return field;
            }
            Class<?>[] interfaces = searchType.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field iface = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                    if (iface != null) {
                        resolvedCache[index] = iface;
                        return iface;
                    }
                }
            }
            // Reaching java.lang.Object ends the climb, so a field that is never found falls
            // through to the exception below instead of looping.
            if (searchType.getName().equals("java.lang.Object")) {
                break;
            }
            Class<?> parent = searchType.getSuperclass();
            // getSuperclass returns null for interfaces and primitives; the loop then continues
            // with the class resolved from the fixed key.
            searchType = parent != null ? parent : resolveClass24(279328854835205L);
        }
        // The message names owner class, field type and field name, and it is thrown as an
        // unchecked RuntimeException, not as NoSuchFieldException.
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchFieldException in ").append(type.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(buf.toString());
    }

    public void setData(JsonObject data) { this.data = data; }

    /**
     * Creates a MutableCallSite of the requested type whose first target sends every call to the
     * static handle from invokeBootstrapHandle. asCollector packs all call arguments into one
     * Object[], insertArguments binds lookup, the site itself, name and type in front, and
     * explicitCastArguments makes the handle's type equal the site type so setTarget accepts it.
     * Passing the site in lets a handler with the invokeSiteType signature, such as linkAndInvoke,
     * replace this target later.
     */
    private static CallSite bootstrapCallSite4(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target0 = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle target1 = MethodHandles.insertArguments(target0, 0, lookup, callSite, name, type);
            MethodHandle target2 = MethodHandles.explicitCastArguments(target1, type);
            callSite.setTarget(target2);
            return callSite;
        }
        catch (Exception e) {
            // Any failure while building the handle is wrapped with the site name and type in the
            // message.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    public static void setMode(int value) { mode = value; }

    /**
     * Field counterpart of findMethodInHierarchy: declared fields of startType by exact name and
     * type, then each interface depth-first. resolveField26 uses it for the interface branch at
     * every level of its climb.
     */
    private static Field findFieldInHierarchy(Class<?> startType, String fieldName, Class<?> fieldType) {
        Field field = findDeclaredField24(startType, fieldName, fieldType);
        if (field != null) return field;

        Class<?>[] interfaces = startType.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field iface = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                if (iface != null) return iface;
            }
        }
        return null;
    }

    /**
     * Hands the current items object to the store's apply; applyJson calls this only while the
     * sync pending flag is set.
     */
    public void upload() {
        Client.context.getStore().apply(items);
    }

    /**
     * Shared by the constructor and initialize so that both stamp the record with the current
     * wall-clock time in milliseconds.
     */
    private void refreshTimestamp() { this.timestamp = System.currentTimeMillis(); }

    /**
     * Matches only fields declared on type itself, by exact name and identical type; inherited
     * fields are found by the callers walking the hierarchy. Returns the first match or null.
     */
    private static Field findDeclaredField24(Class<?> type, String fieldName, Class<?> fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Writes uuid, name, type, data, dirty, timestamp and, when present, note under keys from
     * text6 to text14; enabled and count are left out. The name is stored as the text8 prefix
     * followed by its base64 form. data must be non-null, because the toJsonArray result is first
     * added into data itself, which is then nested in the result.
     */
    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        try {
            obj.addProperty(text6(5914, 285939661876760L), uuid.toString());
            // fromJson base64-decodes only names that start with its text23 prefix, splitting on
            // text24 and taking element 1, so this written form and that check have to agree for a
            // name to survive a round trip.
            obj.addProperty(text7(5915, 285939661876760L), text8(5916, 285939661876760L) + ConstantDecoder.encodeBase64(name));
            obj.addProperty(text9(5917, 285939661876760L), type);
            // This mutates the record's own data object, so the member remains in data after the
            // call and is replaced on each later toJson.
            data.add(text10(5918, 285939661876760L), toJsonArray());
            obj.add(text11(5919, 285939661876760L), data);
            obj.addProperty(text12(5920, 285939661876760L), dirty);
            obj.addProperty(text13(5921, 285939661876760L), timestamp);
            // A null note is left out of the JSON instead of being written as a JSON null.
            if (note != null) obj.addProperty(text14(5922, 285939661876760L), note);
        }
        catch (GameException e) {
            throw passThrough(e);
        }
        return obj;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * Delegates to the three-argument constructor with enabled set to false.
     */
    public SyncRecord(String name, String type) { this(name, type, false); }

    public void setCount(int count) { this.count = count; }

    /**
     * Returns e as it is so that callers can write throw passThrough(e); it neither wraps nor
     * logs.
     */
    private static GameException passThrough(GameException e) { return e; }

    /**
     * Passes the current extra object to the store's save; after construction this is an empty
     * object until loadExtra or fromJson replaces it.
     */
    public void saveExtra() {
        Client.context.getStore().save(extra);
    }

    // Decodes the entry whose index sits in the top bits of the key, XORing it with shifts taken from the lower bits.
    private static int decodeEntry(long encoded) {
        // The top 18 bits are the slot index; both arrays have five slots, so only keys whose top
        // bits give 0 to 4 are valid.
        int index = (int) (encoded >>> 46);
        // Once a slot's text is stored, later calls return the index without repeating the work.
        if (lookupNames[index] != null) return index;

        Object cached = resolvedCache[index];
        // A slot whose cache already holds a resolved object, such as slot 1 with int.class, needs
        // no text and is returned undecoded.
        if (!(cached instanceof String)) return index;

        int key;
        // Bits 42 to 47 choose one of 64 cases; each case yields a subtraction value between 0 and
        // 63.
        switch ((int) (encoded >>> 42 & 63)) {
            case 0: key = 14; break;
            case 1: key = 30; break;
            case 2: key = 29; break;
            case 3: key = 7; break;
            case 4: key = 60; break;
            case 5: key = 31; break;
            case 6: key = 41; break;
            case 7: key = 0; break;
            case 8: key = 9; break;
            case 9: key = 35; break;
            case 10: key = 36; break;
            case 11: key = 15; break;
            case 12: key = 8; break;
            case 13: key = 28; break;
            case 14: key = 49; break;
            case 15: key = 26; break;
            case 16: key = 40; break;
            case 17: key = 44; break;
            case 18: key = 17; break;
            case 19: key = 6; break;
            case 20: key = 55; break;
            case 21: key = 59; break;
            case 22: key = 19; break;
            case 23: key = 20; break;
            case 24: key = 50; break;
            case 25: key = 62; break;
            case 26: key = 52; break;
            case 27: key = 33; break;
            case 28: key = 38; break;
            case 29: key = 5; break;
            case 30: key = 48; break;
            case 31: key = 16; break;
            case 32: key = 43; break;
            case 33: key = 53; break;
            case 34: key = 12; break;
            case 35: key = 23; break;
            case 36: key = 21; break;
            case 37: key = 37; break;
            case 38: key = 39; break;
            case 39: key = 13; break;
            case 40: key = 58; break;
            case 41: key = 27; break;
            case 42: key = 2; break;
            case 43: key = 57; break;
            case 44: key = 18; break;
            case 45: key = 61; break;
            case 46: key = 4; break;
            case 47: key = 1; break;
            case 48: key = 10; break;
            case 49: key = 56; break;
            case 50: key = 3; break;
            case 51: key = 46; break;
            case 52: key = 32; break;
            case 53: key = 54; break;
            case 54: key = 47; break;
            case 55: key = 63; break;
            case 56: key = 51; break;
            case 57: key = 42; break;
            case 58: key = 34; break;
            case 59: key = 24; break;
            case 60: key = 45; break;
            case 61: key = 22; break;
            case 62: key = 11; break;
            default: key = 25; break;
        }

        // Six 7-bit groups are read from bits 35 down to 0, most significant first, and each is
        // reduced by the chosen value modulo 128. For example a group of 5 with a value of 14
        // gives 5 - 14 = -9, which wraps to 119.
        int[] shifts = new int[6];
        for (int i = 0; i < shifts.length; i++) {
            int val = (int) (encoded >>> 7 * (5 - i) & 127) - key;
            shifts[i] = val < 0 ? val + 128 : val;
        }

        String encoded2 = (String) cached;
        char[] chars = encoded2.toCharArray();
        // Characters are XORed with the six values in rotation, so the seventh character reuses
        // the first value. A zero value stops the loop and leaves that character and all later
        // ones unchanged.
        for (int i = 0; i < chars.length; i++) {
            int shift = shifts[i % shifts.length];
            if (shift == 0) break;
            chars[i] ^= shift;
        }

        // The result goes only into lookupNames; resolvedCache keeps its String marker until a
        // resolver replaces it with a Class, Field or Method.
        lookupNames[index] = new String(chars);
        return index;
    }

    /**
     * Converts timestamp from epoch milliseconds to a local date-time in the JVM's default zone
     * and formats it with the pattern from text15, so the same record prints differently under
     * different zones. For example timestamp 0 is the epoch instant shifted by the local offset. A
     * new formatter is built on every call.
     */
    public String formatTimestamp() {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern(text15(5923, 285939661876760L));
        LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
        return fmt.format(dt);
    }

    @Override
    public String getDescription() {
        // Fills the text16 template with Config.label four times, then joinValueNames(), then the
        // record name, in that argument order; the template's placeholders have to match these six
        // arguments.
        return String.format(text16(5924, 285939661876760L), Config.label, Config.label, joinValueNames(), Config.label, Config.label, getName7());
    }

    @Override
    public void setSingleValue(int value) { super.setSingleValue(value); }

    public JsonObject getData() { return data; }

    public String getType() { return type; }

    /**
     * Every new record gets a random UUID, empty items and extra objects and the current time;
     * data and note stay null, so data must be set before toJson, applyJson or mergeDefaults.
     */
    public SyncRecord(String name, String type, boolean enabled) {
        this.uuid = UUID.randomUUID();
        this.items = new JsonObject();
        this.extra = new JsonObject();
        this.name = name;
        this.type = type;
        this.enabled = enabled;
        refreshTimestamp();
    }

    /**
     * Seeds the five cache slots before any lookup: slot 1 is resolved up front to int.class with
     * its name already stored, and the other four hold String markers that mark them as still to
     * be decoded and resolved.
     */
    private static void initLookupTable() {
        Object[] cache = SyncRecord.resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        lookupNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Runs on the first call through a site built by bootstrapCallSite4. The packed key is the
     * last argument, resolveHandle19 turns it into a direct handle, the site is rebound to that
     * handle so later calls skip this path, and the current call is completed by spreading args
     * into the new handle. Any Throwable, checked or not, propagates unwrapped through
     * sneakyThrow.
     */
    private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            // The last argument must be a Long; otherwise the cast throws ClassCastException,
            // which is rethrown as it is.
            MethodHandle handle = resolveHandle19(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());
            // setTarget runs before the invoke, so the site stays rebound even if this first call
            // throws.
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // asSpreader with args.length expects the handle to take exactly as many parameters as
            // there are arguments, including the trailing long that resolveHandle19 adds and
            // ignores.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads each known key from json and overwrites the matching field only when the member is
     * present and not JSON null; absent keys leave the current values in place. Each member is
     * fetched again for the null test and the read, through separate helpers. Returns this, so the
     * call can be chained after construction.
     */
    public SyncRecord fromJson(JsonObject json) {
        try {
            if (json.get(text17(5881, 285939661876760L)) != null && !json.get(text18(5882, 285939661876760L)).isJsonNull()) {
                this.uuid = UUID.fromString(json.get(text19(5883, 285939661876760L)).getAsString());
            }
            if (json.get(text20(5884, 285939661876760L)) != null && !json.get(text21(5885, 285939661876760L)).isJsonNull()) {
                this.name = json.get(text22(5886, 285939661876760L)).getAsString();
                // Only names starting with the text23 prefix are split on text24 and have element
                // 1 base64-decoded; other names are kept verbatim. The split must give at least
                // two parts, or indexing element 1 throws ArrayIndexOutOfBoundsException.
                if (name.startsWith(text23(5887, 285939661876760L))) {
                    this.name = ConstantDecoder.decodeBase64(name.split(text24(5888, 285939661876760L))[1]);
                }
            }
            if (json.get(text25(5889, 285939661876760L)) != null && !json.get(text26(5890, 285939661876760L)).isJsonNull()) {
                this.type = json.get(text27(5891, 285939661876760L)).getAsString();
            }
            if (json.get(text28(5892, 285939661876760L)) != null && !json.get(text29(5893, 285939661876760L)).isJsonNull()) {
                this.dirty = json.get(text30(5894, 285939661876760L)).getAsBoolean();
            }
            if (json.get(text31(5895, 285939661876760L)) != null && !json.get(text32(5896, 285939661876760L)).isJsonNull()) {
                // A data member that is not a JSON object is ignored, leaving data, items and
                // extra untouched.
                if (json.get(text33(5897, 285939661876760L)).isJsonObject()) {
                    this.data = json.get(text34(5898, 285939661876760L)).getAsJsonObject();
                    // The stored array goes through the configs merge and the merged array
                    // replaces it inside data before the later steps read data.
                    if (data.has(text35(5899, 285939661876760L))) {
                        JsonArray merged = Client.context.getConfigs().merge(data.get(text36(5900, 285939661876760L)).getAsJsonArray());
                        data.add(text37(5901, 285939661876760L), merged);
                    }
                    if (data.get(text38(5902, 285939661876760L)) != null && !data.get(text39(5903, 285939661876760L)).isJsonNull()) {
                        // loadFromJson receives the stored array with false as its second
                        // argument.
                        this.loadFromJson(data.get(text40(5904, 285939661876760L)).getAsJsonArray(), false);
                    }
                    // items and extra are taken from inside data, so they are the same objects
                    // that data holds; later changes through one are seen through the other.
                    if (data.has(text41(5905, 285939661876760L))) this.items = data.getAsJsonObject(text42(5906, 285939661876760L));
                    if (data.has(text43(5907, 285939661876760L))) this.extra = data.getAsJsonObject(text44(5908, 285939661876760L));
                }
            }
            if (json.get(text45(5909, 285939661876760L)) != null) {
                // Goes through setTimestamp rather than assigning the field directly.
                this.setTimestamp(json.get(text46(5910, 285939661876760L)).getAsLong());
            }
            if (json.get(text47(5911, 285939661876760L)) != null && !json.get(text48(5912, 285939661876760L)).isJsonNull()) {
                this.note = json.get(text49(5913, 285939661876760L)).getAsString();
            }
        }
        catch (GameException e) {
            throw passThrough(e);
        }
        return this;
    }

    /**
     * Pushes each present, non-null section of data into Client.context in a fixed order: configs,
     * store, profile, panels and hotkeys, then an optional upload of items, a store reset and a
     * colour refresh, then the theme and the note. data must not be null.
     */
    public void applyJson() {
        try {
            if (data.get(text50(5843, 285939661876760L)) != null && !data.get(text51(5844, 285939661876760L)).isJsonNull()) {
                Client.context.getConfigs().load(data.get(text52(5845, 285939661876760L)).getAsJsonArray());
            }
            if (data.get(text53(5846, 285939661876760L)) != null && !data.get(text54(5847, 285939661876760L)).isJsonNull()) {
                Client.context.getStore().apply(data.get(text55(5848, 285939661876760L)).getAsJsonArray());
            }
            if (data.get(text56(5849, 285939661876760L)) != null && !data.get(text57(5850, 285939661876760L)).isJsonNull()) {
                Client.context.getProfile().fromJson(data.get(text58(5851, 285939661876760L)).getAsJsonObject());
            }
            if (data.get(text59(5852, 285939661876760L)) != null && !data.get(text60(5853, 285939661876760L)).isJsonNull()) {
                Client.context.getPanels().restore(data.get(text61(5854, 285939661876760L)).getAsJsonArray());
            }
            if (data.get(text62(5855, 285939661876760L)) != null && !data.get(text63(5856, 285939661876760L)).isJsonNull()) {
                JsonArray arr = data.get(text64(5857, 285939661876760L)).getAsJsonArray();
                Client.context.getHotkeys().fromJson(arr);
            }
            // upload applies items to the store only while the sync pending flag is set; it runs
            // after the store section above and before the reset below.
            if (Client.context.getSync().pending.isSet()) this.upload();

            // The reset and the colour update run on every call, whether or not any section was
            // present.
            Client.context.getStore().reset();
            ModuleOverlay.updateColorSettings();

            // The theme is applied only when its member is present and not null and the sync ready
            // flag is set; otherwise it is skipped without error.
            if (data.get(text65(5858, 285939661876760L)) != null && !data.get(text66(5859, 285939661876760L)).isJsonNull()
                    && Client.context.getSync().ready.isSet()) {
                JsonArray themeArr = data.get(text67(5860, 285939661876760L)).getAsJsonArray();
                // The stored array is nested inside a new outer array, so the theme loader
                // receives a one-element array whose element is the stored array.
                JsonArray themeWrapper = new JsonArray();
                themeWrapper.add(themeArr);
                Client.context.getTheme().fromJson(themeWrapper);
            }

            if (data.get(text68(5861, 285939661876760L)) != null && !data.get(text69(5862, 285939661876760L)).isJsonNull()) {
                // A note in data overrides whatever note the record held before.
                this.note = data.get(text70(5863, 285939661876760L)).getAsString();
            }
        }
        catch (GameException e) {
            throw passThrough(e);
        }
    }

    /**
     * Returns the Class for a packed key: a slot already holding a Class is returned as it is,
     * otherwise the decoded name in lookupNames is loaded with Class.forName and cached. Loading
     * failures, including ClassNotFoundException, become a RuntimeException carrying only the
     * original exception's text, without the original attached as cause.
     */
    private static Class<?> resolveClass24(long encoded) {
        Class<?> resolved = null;
        int index = decodeEntry(encoded);
        Object cached = resolvedCache[index];
        try {
            if (cached instanceof String) {
                resolved = Class.forName(lookupNames[index]);
                resolvedCache[index] = resolved;
                return resolved;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // If the slot holds a Field or Method rather than a Class, this cast throws
        // ClassCastException.
        return (Class<?>) cached;
    }

    public int getCount() { return count; }

    /**
     * Drops every value of -99 or lower and passes the rest to the superclass in their original
     * order: val < 0 together with val + 100 <= 1 reduces to val <= -99. For example -99 gives 1
     * and is dropped, -98 gives 2 and is kept, and 5 is kept. A null element throws
     * NullPointerException when it is unboxed.
     */
    @Override
    public void setValues(List<Integer> values) {
        List<Integer> filtered = new ArrayList<>();
        for (Integer val : values) {
            if (val < 0 && val + 100 <= 1) {
                try {
                    continue;
                }
                catch (GameException e) {
                    throw passThrough(e);
                }
            }
            filtered.add(val);
        }
        super.setValues(filtered);
    }

    /**
     * Loads the configs and store sections of data into the context when present, then overwrites
     * those two members of data with the context's current configs JSON and store snapshot, so
     * afterwards data reflects whatever the context holds.
     */
    public void mergeDefaults() {
        try {
            if (data.get(text71(5873, 285939661876760L)) != null && !data.get(text72(5874, 285939661876760L)).isJsonNull()) {
                Client.context.getConfigs().load(data.get(text73(5875, 285939661876760L)).getAsJsonArray());
            }
            if (data.get(text74(5876, 285939661876760L)) != null && !data.get(text75(5877, 285939661876760L)).isJsonNull()) {
                Client.context.getStore().apply(data.get(text76(5878, 285939661876760L)).getAsJsonArray());
            }
            // These two members are written unconditionally, so a section missing from data is
            // created here.
            data.add(text77(5879, 285939661876760L), Client.context.getConfigs().toJson());
            data.add(text78(5880, 285939661876760L), Client.context.getStore().snapshot());
        }
        catch (GameException e) {
            throw passThrough(e);
        }
    }

    /**
     * Method counterpart of resolveField26. The slot text holds owner class key and method name,
     * then each parameter type key and finally the return type key, every type followed by a
     * backspace. For example owner, name, X, Y, R with trailing separators leaves three separators
     * after the name, so two parameters X and Y and return type R.
     */
    private static Method resolveMethod26(long encoded) {
        int index = decodeEntry(encoded);
        Object cached = resolvedCache[index];
        if (!(cached instanceof String)) return (Method) cached;

        String sig = lookupNames[index];
        int sep1 = sig.indexOf('\b');
        Class<?> type = resolveClass24(Long.parseLong(sig.substring(0, sep1), 36));
        int nameStart = sep1 + 1;
        int sep2 = sig.indexOf('\b', nameStart);
        String methodName = sig.substring(nameStart, sep2);

        // Counts the separators after the one ending the name: each hit increments sepCount, and
        // the loop ends when indexOf returns -1. A text with no separator after the name leaves
        // sepCount at 0, which makes the array size -1 and throws NegativeArraySizeException.
        int sepCount = -1;
        int scan = sep2;
        do {
            sepCount++;
            scan++;
        } while ((scan = sig.indexOf('\b', scan)) > -1);

        Class<?>[] paramTypes = new Class[sepCount - 1];
        Class<?> returnType = null;
        int pos = sep2 + 1;
        // Every type key is resolved in order; the last one is kept as returnType and the earlier
        // ones fill paramTypes.
        for (int i = 0; i < sepCount; i++) {
            int next = sig.indexOf('\b', pos);
            returnType = resolveClass24(Long.parseLong(sig.substring(pos, next), 36));
            if (i < paramTypes.length) paramTypes[i] = returnType;
            pos = next + 1;
        }

        // First pass: declared methods only, from the owner up through its superclasses to
        // java.lang.Object.
        Class<?> searchType = type;
        while (true) {
            Method method = findDeclaredMethod(searchType, methodName, returnType, paramTypes.length, paramTypes);
            if (method != null) {
                resolvedCache[index] = method;
                return method;
            }
            if (searchType.getName().equals("java.lang.Object")) {
                break;
            }
            searchType = searchType.getSuperclass();
            // For an interface owner getSuperclass is null; the fixed-key class is resolved here
            // but this pass ends, and the interface pass below takes over.
            if (searchType == null) {
                resolveClass24(279328854835205L);
                break;
            }
        }

        // Second pass: the interfaces of the owner and of each superclass, each searched
        // depth-first with findMethodInHierarchy.
        Class<?> hierarchyType = type;
        while (true) {
            Class<?>[] interfaces = hierarchyType.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method iface = findMethodInHierarchy(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);
                    if (iface != null) {
                        resolvedCache[index] = iface;
                        return iface;
                    }
                }
            }
            if (hierarchyType.getName().equals("java.lang.Object")) {
                break;
            }
            hierarchyType = hierarchyType.getSuperclass();
            if (hierarchyType == null) {
                // A null superclass continues the walk from the fixed-key class; the loop ends
                // only on reaching java.lang.Object.
                hierarchyType = resolveClass24(279328854835205L);
            }
        }

        // The message lists owner, return type, method name and the parameter types separated by
        // commas, and is thrown unchecked.
        StringBuffer buf = new StringBuffer();
        buf.append("NoSuchMethodException in ").append(type.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int i = 0; i < paramTypes.length; i++) {
            buf.append(paramTypes[i].getName());
            if (i + 1 < paramTypes.length) buf.append(", ");
        }
        buf.append(')');
        throw new RuntimeException(buf.toString());
    }

    /**
     * Asks the store for the entries belonging to the current items object.
     */
    public List<Module2> listItems() {
        return Client.context.getStore().listFor(items);
    }

    public boolean isDirty() { return dirty; }

    public static int getMode() { return mode; }

    public void setUuid(UUID uuid) { this.uuid = uuid; }

    /**
     * Replaces items with the store's current items; initialize then nests this object in data.
     */
    public void loadItems() {
        this.items = Client.context.getStore().getItems();
    }

    /**
     * Rebuilds the record from the live context: sets type to the text79 value, refreshes the
     * timestamp, replaces data with buildSnapshot, then loads items and extra and nests them in
     * data under the text80 and text81 keys. data has to be rebuilt before the two add calls,
     * since buildSnapshot returns a new object and anything added to the old one would be dropped.
     */
    public void initialize() {
        this.type = text79(5870, 285939661876760L);
        refreshTimestamp();
        this.data = buildSnapshot();
        this.loadItems();
        this.data.add(text80(5871, 285939661876760L), items);
        this.loadExtra();
        this.data.add(text81(5872, 285939661876760L), extra);
    }

    /**
     * Replaces extra with the store's current extras; initialize then nests this object in data.
     */
    private void loadExtra() {
        this.extra = Client.context.getStore().getExtras();
    }

    // The first character of the name picks the handle kind: field getter/setter, static getter/setter, or a virtual, static or special method.
    private static MethodHandle resolveHandle19(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, long encoded) {
        MethodHandle handle = null;
        char op = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            // These four characters select field access; any other first character is treated as a
            // method kind.
            if (op == 'Q' || op == 'Ç' || op == '¥' || op == 'ú') {
                field = resolveField26(encoded);
                // The lookup targets the field's declaring class, which can be a superclass or
                // interface of the owner named in the key.
                Class<?> declLoader = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (op == 'Q') {
                    handle = lookup.findGetter(declLoader, fieldName, fieldType);
                } else if (op == 'Ç') {
                    handle = lookup.findSetter(declLoader, fieldName, fieldType);
                } else if (op == '¥') {
                    handle = lookup.findStaticGetter(declLoader, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declLoader, fieldName, fieldType);
                }
            } else {
                method = resolveMethod26(encoded);
                Class<?> declLoader = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'Ö') {
                    handle = lookup.findVirtual(declLoader, methodName, methodType);
                } else if (op == 'Ô') {
                    handle = lookup.findStatic(declLoader, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(declLoader, methodName, methodType, declLoader);
                }
            }
            // dropArguments inserts an ignored long at the last position of the site type, so the
            // handle accepts the trailing packed key that the site passes and discards it.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception e) {
            // The message combines the exception class, the field or method being linked (or "
            // null " when resolution itself failed) and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString()
                    : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Registers this record with the event system whenever it changes.
     */
    @Override
    public void onChanged() { Client.context.getEvents().register(this); }

    /**
     * True when the event system's current entry equals this record, compared with equals.
     */
    @Override
    public boolean isReady() { return Client.context.getEvents().current().equals(this); }

    /**
     * Plain accessor for name; getDescription uses it as the last format argument.
     */
    public String getName7() { return name; }

    /**
     * Throws any Throwable without declaring it: the cast to T is unchecked and erased, so checked
     * exceptions pass through untouched. The RuntimeException return type only lets callers write
     * throw sneakyThrow(e); it never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One-time linkage result per numbered cell: either a value (a CallSite or MethodHandle) or
     * the LinkageError raised while producing it. Cells 1 and 7 hold the two bootstrap handles;
     * every other cell from 0 to 83 belongs to exactly one textN method.
     */
    private static final class CallSiteLinkage {
        /**
         * 84 cells, matching the highest index, 83, used by text81.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(84);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new entry only while the cell is still empty; reading the
         * cell back returns whichever entry won, so threads racing on first use all end up with
         * the same CallSite or the same error.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage current = new CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, current);
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with lookup, name and type and checks the result: it must
         * be a CallSite whose target type equals args[2], the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object object = bootstrap.invokeWithArguments(args);
                // ClassCastException and WrongMethodTypeException are not Errors, so the second
                // catch wraps them in BootstrapMethodError like any other failure.
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)object;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                // Errors, including LinkageError and BootstrapMethodError, pass through unchanged,
                // which lets the textN helpers cache them with keep.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Variant for a bootstrap that yields a plain value: the handle must take at least two
         * parameters with Lookup first, and its result is passed through an identity handle for
         * the class in args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    // Thrown inside the try but, being an Error, it escapes through the first
                    // catch unwrapped.
                    throw new BootstrapMethodError();
                }
                Object object = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class)args[2]).invoke(object);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: a LinkageError cause is reused,
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow; the textN helpers use it to pass on whatever
         * their target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }

    /**
     * Returns the key for the store section in buildSnapshot. Each textN works the same way: on
     * first use it links a CallSite of type (int, long) to String in its own cell, then invokes
     * the site's current target with site and encoded; text0 uses cell 0.
     */
    private static String text0(int site, long encoded) {
        // A null cell means this helper has not been linked yet; after keep the cell is never null
        // again.
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap gets a fresh lookup of this class and stringSiteType, which site
                // then compares with the returned target's type.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                // Only LinkageError is caught here; because site wraps other failures in
                // BootstrapMethodError, which is a LinkageError, a failed link is usually cached
                // in the cell.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape to equal the target type exactly: an int and a long
            // in, a String out; changing the cast or the argument types throws
            // WrongMethodTypeException.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            // pass rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Finds, once, the static method of this class with bootstrapSiteType, the (Lookup, String,
     * MethodType) to CallSite shape, and caches the handle or its failure in cell 1. Every textN
     * passes this handle to CallSiteLinkage.site.
     */
    private static MethodHandle bootstrapCallSiteHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SyncRecord.class, "", SyncRecord.bootstrapSiteType()), null);
            }
            catch (ReflectiveOperationException error) {
                // A ReflectiveOperationException from findStatic becomes the matching LinkageError
                // so that get can rethrow it on later calls.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Parameter list a call-site bootstrap receives: the caller's lookup, the site name and the
     * site type.
     */
    private static MethodType bootstrapSiteType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (int, long) to String: the type every textN site must have, matching the two parameters each
     * textN forwards to invokeExact.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Key for the profile section in buildSnapshot; linked through cell 2, since cell 1 holds the
     * bootstrap handle.
     */
    private static String text1(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key for the configs section in buildSnapshot, linked through cell 3.
     */
    private static String text2(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key for the panels section in buildSnapshot, linked through cell 4.
     */
    private static String text3(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key for the hotkeys section in buildSnapshot, linked through cell 5.
     */
    private static String text4(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key for the theme section in buildSnapshot, linked through cell 6; cell 7 is skipped because
     * it holds the invoke handle.
     */
    private static String text5(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 7 caches the static handle matching invokeSiteType; bootstrapCallSite4 binds its first
     * four arguments and collects the call arguments into the Object[].
     */
    private static MethodHandle invokeBootstrapHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, MethodHandles.lookup().findStatic(SyncRecord.class, "", SyncRecord.invokeSiteType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(7, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) to Object, the same parameter list
     * as linkAndInvoke.
     */
    private static MethodType invokeSiteType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Key under which toJson writes the UUID string, linked through cell 8; from here on textN
     * uses cell N + 2.
     */
    private static String text6(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key for the encoded name in toJson, cell 9.
     */
    private static String text7(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Prefix that toJson places before the base64 name, cell 10; its result is part of a value
     * rather than a key.
     */
    private static String text8(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key for the type string in toJson, cell 11.
     */
    private static String text9(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key inside data under which toJson stores the toJsonArray result, cell 12.
     */
    private static String text10(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key under which toJson nests the data object, cell 13.
     */
    private static String text11(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key for the dirty flag in toJson, cell 14.
     */
    private static String text12(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key for the timestamp in toJson, cell 15.
     */
    private static String text13(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key for the note in toJson, used only when note is non-null; cell 16.
     */
    private static String text14(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * DateTimeFormatter pattern for formatTimestamp, cell 17; ofPattern throws
     * IllegalArgumentException if the text is not a valid pattern.
     */
    private static String text15(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Format template for getDescription, cell 18; it is filled with six arguments.
     */
    private static String text16(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the UUID member in fromJson, cell 19; text18 and text19 fetch the same
     * member again for the null test and the read.
     */
    private static String text17(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the UUID member in fromJson, cell 20.
     */
    private static String text18(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the UUID member, whose text UUID.fromString must be able to parse; cell 21.
     */
    private static String text19(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(21, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the name member in fromJson, cell 22.
     */
    private static String text20(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(22, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the name member, cell 23.
     */
    private static String text21(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(23, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the name member, cell 24.
     */
    private static String text22(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(24, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Prefix tested with startsWith to decide whether the name is base64-decoded, cell 25.
     */
    private static String text23(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(25, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Separator handed to String.split when decoding the name, cell 26; split treats it as a
     * regular expression, so special characters keep their regex meaning.
     */
    private static String text24(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(26, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the type member in fromJson, cell 27.
     */
    private static String text25(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(27, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the type member, cell 28.
     */
    private static String text26(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(28, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the type member, cell 29.
     */
    private static String text27(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(29, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the dirty member in fromJson, cell 30.
     */
    private static String text28(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(30, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the dirty member, cell 31.
     */
    private static String text29(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(31, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the dirty member with getAsBoolean, cell 32.
     */
    private static String text30(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(32, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the data member in fromJson, cell 33.
     */
    private static String text31(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(33);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(33, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the data member, cell 34.
     */
    private static String text32(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(34, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Member tested with isJsonObject before data is replaced, cell 35.
     */
    private static String text33(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(35, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the data member as the new data object, cell 36.
     */
    private static String text34(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(36);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(36, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Member of data tested with has before the configs merge, cell 37.
     */
    private static String text35(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(37);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(37, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Member of data read as an array for the configs merge, cell 38.
     */
    private static String text36(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(38);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(38, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key where the merged array is written back into data, cell 39.
     */
    private static String text37(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(39);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(39, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the array passed to loadFromJson, cell 40.
     */
    private static String text38(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(40);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(40, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for that array, cell 41.
     */
    private static String text39(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(41);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(41, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of that array with getAsJsonArray, cell 42.
     */
    private static String text40(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(42);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(42, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Member of data tested before items is replaced, cell 43.
     */
    private static String text41(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(43);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(43, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(43, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Member of data read as the new items object, cell 44.
     */
    private static String text42(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(44);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(44, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(44, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Member of data tested before extra is replaced, cell 45.
     */
    private static String text43(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(45);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(45, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Member of data read as the new extra object, cell 46.
     */
    private static String text44(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(46);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(46, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(46, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the timestamp member in fromJson, cell 47.
     */
    private static String text45(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(47);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(47, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(47, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the timestamp member with getAsLong, cell 48.
     */
    private static String text46(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(48);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(48, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(48, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the note member in fromJson, cell 49.
     */
    private static String text47(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(49);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(49, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(49, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the note member, cell 50.
     */
    private static String text48(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(50);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(50, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(50, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the note member, cell 51.
     */
    private static String text49(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(51);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(51, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(51, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the configs section in applyJson, cell 52.
     */
    private static String text50(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(52);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(52, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(52, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the configs section in applyJson, cell 53.
     */
    private static String text51(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(53);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(53, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(53, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the configs array that applyJson passes to the configs load, cell 54.
     */
    private static String text52(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(54);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(54, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(54, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the store section in applyJson, cell 55.
     */
    private static String text53(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(55);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(55, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(55, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the store section in applyJson, cell 56.
     */
    private static String text54(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(56);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(56, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(56, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the store array that applyJson applies, cell 57.
     */
    private static String text55(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(57);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(57, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(57, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the profile section in applyJson, cell 58.
     */
    private static String text56(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(58);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(58, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(58, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the profile section, cell 59.
     */
    private static String text57(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(59);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(59, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(59, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the profile section as an object, cell 60.
     */
    private static String text58(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(60);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(60, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(60, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the panels section in applyJson, cell 61.
     */
    private static String text59(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(61);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(61, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(61, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the panels section, cell 62.
     */
    private static String text60(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(62);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(62, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(62, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the panels array passed to restore, cell 63.
     */
    private static String text61(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(63);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(63, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(63, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the hotkeys section in applyJson, cell 64.
     */
    private static String text62(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(64);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(64, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(64, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the hotkeys section, cell 65.
     */
    private static String text63(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(65);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(65, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(65, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the hotkeys array, cell 66.
     */
    private static String text64(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(66);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(66, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(66, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the theme section, combined in applyJson with the sync ready flag; cell
     * 67.
     */
    private static String text65(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(67);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(67, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(67, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the theme section, cell 68.
     */
    private static String text66(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(68);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(68, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(68, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the theme array that applyJson wraps in an outer array, cell 69.
     */
    private static String text67(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(69);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(69, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(69, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the note in data during applyJson, cell 70.
     */
    private static String text68(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(70);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(70, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(70, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for that note, cell 71.
     */
    private static String text69(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(71);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(71, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(71, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of that note, cell 72.
     */
    private static String text70(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(72);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(72, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(72, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the configs section in mergeDefaults, cell 73.
     */
    private static String text71(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(73);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(73, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(73, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the configs section in mergeDefaults, cell 74.
     */
    private static String text72(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(74);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(74, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(74, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the configs array loaded by mergeDefaults, cell 75.
     */
    private static String text73(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(75);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(75, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(75, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Presence check for the store section in mergeDefaults, cell 76.
     */
    private static String text74(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(76);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(76, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(76, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * JSON-null test for the store section in mergeDefaults, cell 77.
     */
    private static String text75(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(77);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(77, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(77, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Read of the store array applied by mergeDefaults, cell 78.
     */
    private static String text76(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(78);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(78, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(78, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key under which mergeDefaults writes the current configs JSON back into data, cell 79.
     */
    private static String text77(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(79);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(79, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(79, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key under which mergeDefaults writes the current store snapshot back into data, cell 80.
     */
    private static String text78(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(80);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(80, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(80, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Type value that initialize assigns to every record it rebuilds, cell 81.
     */
    private static String text79(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(81);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(81, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(81, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key under which initialize nests the items object in data, cell 82.
     */
    private static String text80(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(82);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(82, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(82, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Key under which initialize nests the extra object in data, linked through cell 83, the last
     * of the 84 cells.
     */
    private static String text81(int site, long encoded) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(83);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(83, CallSiteLinkage.site(SyncRecord.bootstrapCallSiteHandle(), MethodHandles.lookup(), "", SyncRecord.stringSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(83, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(site, encoded);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
