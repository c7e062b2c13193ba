/*
 * A singleton client builds request URLs from string fragments plus the label from JsonClient,
 * then sends GET or POST requests through JsonClient for the registration, license, online-account
 * and mode-specific endpoints. Each lookupString_N helper links a CallSite the first time it runs,
 * caches it in one CallSiteLinkage cell, and invokes it with a slot and a seed. The bootstrap and
 * invokeBootstrap methods build MutableCallSites that resolve a field or method by reflection on
 * first call and then replace their own target. That resolution reads spec strings from the static
 * slots array, which slotIndex decodes and which is filled by initSlots. The static block runs
 * initSlots before it creates the instance, because the instance's field initializer already
 * performs a lookup.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;

public class LicenseClient {
    /**
     * Each entry starts as a String spec or a preset Class. resolveClass, resolveField and
     * resolveMethod replace it in place with the resolved Class, Field or Method, so later seeds
     * for the same slot return the cached object directly. The slot computed from a seed must fall
     * in 0 to 4.
     */
    private static final Object[] slots = new Object[5];
    /**
     * Holds the decoded text for each slot. It is written at most once per slot by slotIndex, and
     * a non-null entry makes slotIndex skip decoding.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Created in the static block after initSlots and returned by getInstance, so every caller
     * shares this one object.
     */
    private static LicenseClient instance;
    /**
     * Shared across all callers rather than held per instance. It is written only through setToken
     * and read only through getToken.
     */
    private static String token;
    /**
     * Evaluated while the static block constructs the instance, through the call site kept in
     * CallSiteLinkage cell 0, after initSlots has already filled the slot tables.
     */
    private final String sdkName = lookupString_0(5485, 344223094375442L);

    static {
        // This must come before the constructor call below, because the sdkName initializer runs a
        // lookup that reads the slot tables.
        initSlots();
        instance = new LicenseClient();
        setToken("");
    }

    public static String getToken() {
        return token;
    }

    // Decodes the string stored in the seed's slot once, with a key derived from the seed.
    private static int slotIndex(long seed) {
        // The top 18 bits of the seed pick the slot. Any value outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        int slot = (int) (seed >>> 46);
        // Decoding happens once: a slot whose text is already decoded is returned as is.
        if (decodedStrings[slot] != null) {
            return slot;
        }
        Object raw = slots[slot];
        // A slot holding a resolved object has no text to decode, including slot 1, which
        // initSlots presets to int.class.
        if (!(raw instanceof String)) {
            return slot;
        }
        int shift;
        // Bits 42 to 47 pick one of 64 shift values. Each value from 0 to 63 appears exactly once
        // in the table, and the default branch covers 63.
        switch ((int) (seed >>> 42 & 0x3fL)) {
            case 0:
                shift = 15;
                break;
            case 1:
                shift = 54;
                break;
            case 2:
                shift = 8;
                break;
            case 3:
                shift = 17;
                break;
            case 4:
                shift = 19;
                break;
            case 5:
                shift = 51;
                break;
            case 6:
                shift = 31;
                break;
            case 7:
                shift = 47;
                break;
            case 8:
                shift = 44;
                break;
            case 9:
                shift = 22;
                break;
            case 10:
                shift = 2;
                break;
            case 11:
                shift = 26;
                break;
            case 12:
                shift = 18;
                break;
            case 13:
                shift = 56;
                break;
            case 14:
                shift = 60;
                break;
            case 15:
                shift = 1;
                break;
            case 16:
                shift = 27;
                break;
            case 17:
                shift = 36;
                break;
            case 18:
                shift = 29;
                break;
            case 19:
                shift = 40;
                break;
            case 20:
                shift = 42;
                break;
            case 21:
                shift = 45;
                break;
            case 22:
                shift = 13;
                break;
            case 23:
                shift = 14;
                break;
            case 24:
                shift = 35;
                break;
            case 25:
                shift = 0;
                break;
            case 26:
                shift = 21;
                break;
            case 27:
                shift = 16;
                break;
            case 28:
                shift = 57;
                break;
            case 29:
                shift = 7;
                break;
            case 30:
                shift = 34;
                break;
            case 31:
                shift = 55;
                break;
            case 32:
                shift = 3;
                break;
            case 33:
                shift = 11;
                break;
            case 34:
                shift = 39;
                break;
            case 35:
                shift = 63;
                break;
            case 36:
                shift = 49;
                break;
            case 37:
                shift = 10;
                break;
            case 38:
                shift = 9;
                break;
            case 39:
                shift = 4;
                break;
            case 40:
                shift = 59;
                break;
            case 41:
                shift = 43;
                break;
            case 42:
                shift = 46;
                break;
            case 43:
                shift = 6;
                break;
            case 44:
                shift = 5;
                break;
            case 45:
                shift = 58;
                break;
            case 46:
                shift = 62;
                break;
            case 47:
                shift = 12;
                break;
            case 48:
                shift = 25;
                break;
            case 49:
                shift = 37;
                break;
            case 50:
                shift = 41;
                break;
            case 51:
                shift = 23;
                break;
            case 52:
                shift = 20;
                break;
            case 53:
                shift = 50;
                break;
            case 54:
                shift = 61;
                break;
            case 55:
                shift = 30;
                break;
            case 56:
                shift = 32;
                break;
            case 57:
                shift = 38;
                break;
            case 58:
                shift = 24;
                break;
            case 59:
                shift = 48;
                break;
            case 60:
                shift = 52;
                break;
            case 61:
                shift = 28;
                break;
            case 62:
                shift = 53;
                break;
            default:
                shift = 33;
                break;
        }
        // Six keys are built from six 7-bit groups of the seed, from bits 35 to 41 down to bits 0
        // to 6. Each group has the shift subtracted.
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            int key = (int) (seed >>> 7 * (5 - i) & 0x7fL) - shift;
            // Since the shift never exceeds 63 and a group is at least 0, one addition of 128
            // brings any negative key into 0 to 127. For example, a group of 10 with shift 15
            // gives -5, which becomes 123.
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] chars = ((String) raw).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = keys[i % keys.length];
            // A zero key ends decoding early, so the remaining characters keep their stored
            // values.
            if (key == 0) {
                break;
            }
            // Keys repeat every six characters. Character 7 uses keys[0] again, because 6 % 6 is
            // 0.
            chars[i] ^= key;
        }
        // The decoded text is stored so the next call for this slot returns at the early check
        // above.
        decodedStrings[slot] = new String(chars);
        return slot;
    }

    /**
     * Checks the fields declared by w itself, then recurses depth first into each of its
     * interfaces in declaration order. It returns the first match or null. Superclasses are not
     * walked here; resolveField handles that.
     */
    private static Field findFieldInHierarchy(Class w, String name, Class fieldType) {
        // The name must match and the field type must be the identical Class object, so a subtype
        // or a boxed type does not match.
        Field found = findDeclaredField(w, name, fieldType);
        if (found != null) {
            return found;
        }
        Class[] ifaces = w.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                Field f = findFieldInHierarchy(ifaces[i], name, fieldType);
                if (f != null) {
                    return f;
                }
            }
            return null;
        }
        return null;
    }

    public CompletableFuture<@Nullable Map<String, Boolean>> isOnlineAccountRegistered() {
        // The label is read on the calling thread before the task is queued, so a later label
        // change does not affect this request.
        String label = JsonClient.getLabel();
        return CompletableFuture.supplyAsync(() -> {
            ApiResult result;
            try {
                // The URL is four fragments with the label third, and no key is appended.
                StringBuilder append = new StringBuilder().append(lookupString_3(5498, 344223094375442L)).append(lookupString_2(5499, 344223094375442L)).append(label).append(lookupString_1(5500, 344223094375442L));
                result = JsonClient.getJson(append.toString(), ApiResult.class);
            } catch (Exception e) {
                // Wrapping the failure makes the returned future complete exceptionally instead of
                // yielding null.
                throw new RuntimeException(e);
            }
            // Null is returned both when JsonClient yields no result and when the result reports
            // failure. Callers cannot tell those two cases apart from an unregistered account.
            return (result != null && result.isSuccessful()) ? (Map) result.getData() : null;
        });
    }

    /**
     * Matches only methods declared by this exact class, private ones included. The name must be
     * equal, and the return type and each parameter type must be identical Class objects, so a
     * method taking Object does not match a spec naming String. parameterTypes must hold at least
     * paramCount entries.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int paramCount, Class[] parameterTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] methodParams = method.getParameterTypes();
                if (methodParams.length == paramCount) {
                    boolean match = true;
                    int i = 0;
                    while (true) {
                        // When all paramCount positions match, the loop ends with match still
                        // true. Zero parameters match immediately.
                        if (i >= paramCount) {
                            break;
                        }
                        if (methodParams[i] == parameterTypes[i]) {
                            i++;
                        } else {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        // Returns the first field in getDeclaredFields order whose name and identical type match,
        // or null. Inherited fields are not seen here.
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Turns the member named by a seed into a MethodHandle from the caller's lookup, so access
     * checks are those of the class that holds the call site.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup callerLookup, MutableCallSite callSite, String type, MethodType methodType, long seed) {
        char id = type.charAt(0);
        MethodHandle handle = null;
        Field field = null;
        Method method = null;
        try {
            // The first character of the site name selects the kind of member access.
            if (id == 'j' || id == '\u00eb' || id == 'S' || id == 'Y') {
                field = resolveField(seed);
                Class fieldDeclaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (id == 'j') {
                    handle = callerLookup.findGetter(fieldDeclaringClass, fieldName, fieldType);
                } else if (id == '\u00eb') {
                    handle = callerLookup.findSetter(fieldDeclaringClass, fieldName, fieldType);
                } else if (id == 'S') {
                    handle = callerLookup.findStaticGetter(fieldDeclaringClass, fieldName, fieldType);
                } else {
                    handle = callerLookup.findStaticSetter(fieldDeclaringClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(seed);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                // The lookup type is rebuilt from the reflected method, so it matches the declared
                // signature exactly rather than the call site's erased types.
                MethodType typedMethod = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (id == '\u00f3') {
                    handle = callerLookup.findVirtual(declaringClass, methodName, typedMethod);
                } else if (id == 'c') {
                    handle = callerLookup.findStatic(declaringClass, methodName, typedMethod);
                } else {
                    handle = callerLookup.findSpecial(declaringClass, methodName, typedMethod, declaringClass);
                }
            }
            // Call sites pass the seed as an extra trailing long. Inserting an ignored long
            // parameter at the last position lets the handle accept it. For a site type (Object,
            // long)String and a getter (Owner)String, the long is inserted at index 1, giving
            // (Owner, long)String.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // The message names whichever member was found before the failure, or " null " if
            // resolution itself failed.
            throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : method != null ? method.toString() : " null ") + " : " + e.toString());
        }
    }

    /**
     * The returned future completes exceptionally when the request throws.
     */
    public CompletableFuture<ApiResult<Boolean>> attemptRegistration(String key) {
        return CompletableFuture.supplyAsync(() -> {
            // Unlike attemptLicense, the label is read inside the task, so it reflects the value
            // at execution time, not at call time.
            String label = JsonClient.getLabel();
            try {
                StringBuilder append = new StringBuilder().append(lookupString_15(5492, 344223094375442L)).append(lookupString_14(5493, 344223094375442L)).append(label).append(lookupString_13(5494, 344223094375442L));
                // The key is appended as given after the fourth fragment.
                return JsonClient.getJson(append.append(key).toString(), ApiResult.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Posts target to the path of the mode's endpoint and parses the reply as mode.getType(). T is
     * not checked against that type, so a mismatch shows up only where the caller uses the result.
     */
    public <T> T execute(ConnectionMode mode, Refreshable target) throws Exception {
        String label = JsonClient.getLabel();
        // Refresh runs before the URL is built and the body is serialized, so the posted body
        // reflects the refreshed state.
        target.refresh();
        StringBuilder append = new StringBuilder().append(lookupString_6(5489, 344223094375442L)).append(lookupString_5(5490, 344223094375442L)).append(label).append(lookupString_4(5491, 344223094375442L));
        return JsonClient.postJson(append.append(mode.getEndpoint().getPath()).toString(), mode.getType(), target);
    }

    public CompletableFuture<ApiResult<Boolean>> attemptLicense(String key) {
        // The label is read on the calling thread, before the task runs.
        String label = JsonClient.getLabel();
        return CompletableFuture.supplyAsync(() -> {
            try {
                StringBuilder append = new StringBuilder().append(lookupString_12(5495, 344223094375442L)).append(lookupString_11(5496, 344223094375442L)).append(label).append(lookupString_10(5497, 344223094375442L));
                return JsonClient.getJson(append.append(key).toString(), ApiResult.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static Exception unwrapSlotException(Exception e) {
        return e;
    }

    public static LicenseClient getInstance() {
        return instance;
    }

    /**
     * The initial target collects all call arguments into an Object[] and binds the lookup, the
     * call site, the name and the type in front of it. The first call through the site therefore
     * reaches the handle from invokeBootstrapHandle, which has the same type as invokeBootstrap.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle target = MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, name, methodType);
            // explicitCastArguments adapts the collector's Object parameters and return to the
            // exact site type. Without it, the type check in CallSiteLinkage.site would reject the
            // site.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
        }
    }

    /**
     * The spec for a field has three parts: a class seed in base 36, a separator char 8, the field
     * name, another char 8, and a type seed in base 36. Both seeds are resolved through
     * resolveClass, so they point at other slots.
     */
    private static Field resolveField(long seed) {
        int slot = slotIndex(seed);
        Object slotValue = slots[slot];
        if (slotValue instanceof String) {
            String spec = decodedStrings[slot];
            int sep1 = spec.indexOf(8);
            Class fieldClass = resolveClass(Long.parseLong(spec.substring(0, sep1), 36));
            int sep1b = sep1 + 1;
            int sep2 = spec.indexOf(8, sep1b);
            String fieldName = spec.substring(sep1b, sep2);
            int sep2b = sep2 + 1;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(sep2b), 36));
            // The search looks at the fields declared by each class up the superclass chain, then
            // at the interfaces of that class, and stops after java.lang.Object.
            Class walk = fieldClass;
            while (true) {
                Field field = findDeclaredField(walk, fieldName, fieldType);
                if (field != null) {
                    // The Field replaces the spec in the slot, so the next call with this seed
                    // returns at the cast at the bottom.
                    slots[slot] = field;
                    return field;
                }
                Class[] ifaces = walk.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Field found = findFieldInHierarchy(ifaces[i], fieldName, fieldType);
                        if (found != null) {
                            slots[slot] = found;
                            return found;
                        }
                    }
                }
                if (walk.getName().equals("java.lang.Object")) {
                    break;
                }
                walk = walk.getSuperclass();
                // When a class has no superclass, as with an interface, the walk continues from
                // the class resolved from a fixed seed.
                if (walk == null) {
                    walk = resolveClass(270935522356939L);
                }
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchFieldException in ").append(fieldClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            // Missing fields are reported with the owner class, the type and the name in the
            // message.
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Field) slotValue;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType methodType, Object[] objects) {
        try {
            // The seed is read from the last argument, so every call site routed here must end
            // with a long parameter.
            MethodHandle resolveHandle = resolveHandle(lookup, mutableCallSite, name, methodType, ((Long) objects[objects.length - 1]).longValue());
            // Swapping the target means later calls through this site go straight to the resolved
            // member and skip resolution.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(resolveHandle, methodType));
            // The current call is completed here with the arguments already collected, spread back
            // into separate parameters.
            return resolveHandle.asSpreader(Object[].class, objects.length).invoke(objects);
        } catch (Throwable th) {
            // Any Throwable, checked or not, leaves unchanged and unwrapped.
            throw rethrowUnchecked(th);
        }
    }

    private static Method resolveMethod(long seed) {
        int slot = slotIndex(seed);
        Object slotValue = slots[slot];
        if (slotValue instanceof String) {
            // The spec for a method is the class seed, then the name, then one type seed per
            // parameter followed by the return type seed, with every part ended by char 8.
            String spec = decodedStrings[slot];
            int sep1 = spec.indexOf(8);
            Class methodClass = resolveClass(Long.parseLong(spec.substring(0, sep1), 36));
            int sep1b = sep1 + 1;
            int sep2 = spec.indexOf(8, sep1b);
            String methodName = spec.substring(sep1b, sep2);
            // This counts the separators after the name. For two parameters and a return type,
            // three separators follow, so count is 3 and parameterTypes gets 2 slots. With no
            // parameters, count is 1.
            int count = -1;
            int next = sep2;
            do {
                count++;
                next = spec.indexOf(8, next + 1);
            } while (next > -1);
            Class[] parameterTypes = new Class[count - 1];
            // The last type in the spec is the return type.
            Class returnType = null;
            int cursor = sep2 + 1;
            for (int argIndex = 0; argIndex < count; argIndex++) {
                int typeStart = cursor;
                cursor = spec.indexOf(8, typeStart);
                // Every parsed type passes through returnType, so after the loop it holds the last
                // one.
                returnType = resolveClass(Long.parseLong(spec.substring(typeStart, cursor), 36));
                if (argIndex < parameterTypes.length) {
                    parameterTypes[argIndex] = returnType;
                }
                cursor++;
            }
            // The first walk checks only the methods declared by each class up the superclass
            // chain.
            Class walk = methodClass;
            while (true) {
                Method method = findDeclaredMethod(walk, methodName, returnType, parameterTypes.length, parameterTypes);
                if (method != null) {
                    slots[slot] = method;
                    return method;
                }
                if (walk.getName().equals("java.lang.Object")) {
                    break;
                }
                walk = walk.getSuperclass();
                // A null superclass ends the first walk.
                if (walk == null) {
                    resolveClass(270935522356939L);
                    break;
                }
            }
            // The second walk checks, for each class in the chain, its interfaces and their
            // superinterfaces through findMethodInHierarchy.
            Class walk2 = methodClass;
            while (true) {
                Class[] ifaces = walk2.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        Method found = findMethodInHierarchy(ifaces[i], methodName, returnType, parameterTypes.length, parameterTypes);
                        if (found != null) {
                            slots[slot] = found;
                            return found;
                        }
                    }
                }
                if (walk2.getName().equals("java.lang.Object")) {
                    break;
                }
                walk2 = walk2.getSuperclass();
                if (walk2 == null) {
                    walk2 = resolveClass(270935522356939L);
                }
            }
            StringBuffer stringBuffer = new StringBuffer();
            // The message spells out the expected signature, for example "NoSuchMethodException in
            // Owner int size()".
            stringBuffer.append("NoSuchMethodException in ").append(methodClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            for (int i2 = 0; i2 < parameterTypes.length; i2++) {
                stringBuffer.append(parameterTypes[i2].getName());
                if (i2 + 1 < parameterTypes.length) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method) slotValue;
    }

    /**
     * Sends a GET to the path of the mode's endpoint. A null response yields null, a failed
     * response yields a failure carrying the server error, and otherwise the data is returned as a
     * success.
     */
    public <T> ApiResult<T> fetch(ConnectionMode mode) throws Exception {
        String label = JsonClient.getLabel();
        StringBuilder append = new StringBuilder().append(lookupString_9(5486, 344223094375442L)).append(lookupString_8(5487, 344223094375442L)).append(label).append(lookupString_7(5488, 344223094375442L));
        ApiResult response = JsonClient.getJson(append.append(mode.getEndpoint().getPath()).toString(), ApiResult.class);
        // The data is serialized back to JSON and parsed as mode.getType(). This turns the generic
        // structure that GSON built for ApiResult into the type the mode asks for.
        return response != null ? !response.isSuccessful() ? ApiResult.failure(response.getError()) : ApiResult.success(JsonClient.GSON.fromJson(JsonClient.GSON.toJson(response.getData()), mode.getType())) : null;
    }

    public static void setToken(String string) {
        token = string;
    }

    /**
     * Works like findFieldInHierarchy but for methods. It checks w's own declared methods, then
     * recurses depth first into its interfaces and returns the first match or null.
     */
    private static Method findMethodInHierarchy(Class w, String name, Class returnType, int paramCount, Class[] parameterTypes) {
        Method found = findDeclaredMethod(w, name, returnType, paramCount, parameterTypes);
        if (found != null) {
            return found;
        }
        Class[] ifaces = w.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                Method m = findMethodInHierarchy(ifaces[i], name, returnType, paramCount, parameterTypes);
                if (m != null) {
                    return m;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * A String slot is decoded and loaded with Class.forName, which needs a binary class name. The
     * Class replaces the spec in the slot. A slot already holding a Class, such as int.class in
     * slot 1, is returned without loading.
     */
    private static Class resolveClass(long seed) {
        int slot = slotIndex(seed);
        Object slotValue = slots[slot];
        Class resolved;
        try {
            if (slotValue instanceof String) {
                resolved = Class.forName(decodedStrings[slot]);
                slots[slot] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // Only the exception's toString is carried into the message; the original exception is
            // not attached as the cause.
            throw new RuntimeException(e.toString());
        }
        resolved = (Class) slotValue;
        return resolved;
    }

    private static void initSlots() {
        Object[] slots = LicenseClient.slots;
        slots[0] = "";
        // Slot 1 is preset to a resolved Class and its decoded text is filled in too. slotIndex
        // therefore returns early for it, and resolveClass returns int.class without calling
        // Class.forName.
        slots[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        slots[2] = "";
        slots[3] = "";
        slots[4] = "";
    }

    /**
     * The unchecked cast lets checked exceptions leave without being declared, because T is
     * inferred as RuntimeException at the call site. It never returns normally. The return type
     * only lets callers write "throw rethrowUnchecked(th)" so that flow analysis sees the branch
     * end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }

    private static String lookupString_0(int slot, long seed) {
        // Cell 0 caches this helper's CallSite. The helpers and handles use cells 0 to 17: this
        // method uses 0, bootstrapHandle uses 1, lookupString_1 to _6 use 2 to 7,
        // invokeBootstrapHandle uses 8, and lookupString_7 to _15 use 9 to 17.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The site is linked from the handle of type (Lookup, String, MethodType)CallSite
                // returned by bootstrapHandle, with this class's lookup and the type (int,
                // long)String.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String. The String cast and the int and
            // long arguments supply it, and the target ignores the trailing seed or reads it as
            // described in invokeBootstrap.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            // Exceptions from the target pass through unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches a handle to the static method of this class with type (Lookup, String,
        // MethodType)CallSite. All lookupString helpers link through it.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LicenseClient.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // Reflection failures are converted into LinkageErrors so they can be cached and
                // rethrown the same way as direct linkage errors.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] argTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, argTypes);
    }

    /**
     * CallSiteLinkage.site compares the linked target's type against this value, so it must stay
     * equal to the signature of the lookupString helpers.
     */
    private static MethodType stringSiteType() {
        Class<?>[] argTypes = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, argTypes);
    }

    private static String lookupString_1(int slot, long seed) {
        // Cell 2 holds this helper's site. It behaves exactly like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_2(int slot, long seed) {
        // Cell 3 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_3(int slot, long seed) {
        // Cell 4 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_4(int slot, long seed) {
        // Cell 5 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_5(int slot, long seed) {
        // Cell 6 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_6(int slot, long seed) {
        // Cell 7 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle invokeBootstrapHandle() {
        // Cell 8 caches a handle to the static method with type (Lookup, MutableCallSite, String,
        // MethodType, Object[])Object, the signature of invokeBootstrap. bootstrap wraps it with
        // asCollector.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, MethodHandles.lookup().findStatic(LicenseClient.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeBootstrapType() {
        Class<?>[] argTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, argTypes);
    }

    private static String lookupString_7(int slot, long seed) {
        // Cell 9 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_8(int slot, long seed) {
        // Cell 10 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_9(int slot, long seed) {
        // Cell 11 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_10(int slot, long seed) {
        // Cell 12 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_11(int slot, long seed) {
        // Cell 13 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_12(int slot, long seed) {
        // Cell 14 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_13(int slot, long seed) {
        // Cell 15 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_14(int slot, long seed) {
        // Cell 16 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String lookupString_15(int slot, long seed) {
        // Cell 17 holds this helper's site. It behaves like lookupString_0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily links call sites and method handles once and caches the result or the linkage error.
    private static final class CallSiteLinkage {
        /**
         * There are 18 cells, one per helper method of the outer class, indexed 0 to 17. An empty
         * cell means linking has not yet been tried.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(18);

        /**
         * Holds the linked CallSite or MethodHandle. It is null when linking failed.
         */
        final Object value;

        /**
         * When this is non-null, get rethrows it instead of returning the value.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell. If two threads link at once, both
            // return the first stored result and the other attempt is discarded.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are expected as lookup, name and type. The result must be a CallSite whose
         * target type equals arguments[2], the requested type, so that the invokeExact calls above
         * cannot fail on type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error fault) {
                throw fault;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] must be a Class. The identity handle's invoke casts the bootstrap
                // result to it, and an incompatible result surfaces as a wrapped
                // ClassCastException.
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error fault) {
                throw fault;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError already present as the cause is reused as is.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            // Otherwise the reflective exception is mapped to the matching error:
            // IllegalAccessException to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, and NoSuchFieldException to NoSuchFieldError. Anything else
            // becomes IncompatibleClassChangeError.
            LinkageError mapped = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            mapped.initCause(failure.getCause() == null ? failure : failure.getCause());
            return mapped;
        }

        /**
         * Uses the same unchecked-cast throw as rethrowUnchecked, so the helpers can rethrow any
         * Throwable from invokeExact without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
