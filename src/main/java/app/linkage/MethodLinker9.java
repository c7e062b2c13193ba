/*
 * Appends a dump of a settings map to an event's output lines when the dump option is on, and
 * holds the reflective linking code its own calls go through. Strings that onEvent compares and
 * appends come from call sites that are created once and cached in LinkageCell slots. Member
 * references travel as long tokens: decodeIndex turns a token into spec text in strings,
 * resolveClass, resolveField and resolveMethod parse that text and cache the resolved member in
 * cache, and linkHandle turns the member into a MethodHandle. bootstrap and invokeLinked install
 * that handle into a MutableCallSite on the site's first invocation.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Handler that, when enabled, writes the entries of the current map into the
 * output lines, descending one level into nested sections.
 */
public class MethodLinker9 extends LinkedBase {
    /**
     * Runs on the first invocation of a call site built by bootstrap. The arguments arrive
     * collected into p, with the member token as the last element, boxed as a Long. The method
     * resolves the real handle, repoints the site so later calls reach that handle directly, then
     * performs this first call itself and returns its result.
     */
    private static Object invokeLinked(MethodHandles.Lookup l, MutableCallSite s, String a, MethodType t, Object[] p) {
        try {
            MethodHandle b = linkHandle(l, s, a, t, ((Long) p[p.length - 1]).longValue());
            // The cast adapts the resolved handle to the site's exact type, so later invocations
            // of the site never pass through this method.
            s.setTarget(MethodHandles.explicitCastArguments(b, t));
            // p still holds the token, which is accepted because linkHandle appended a long
            // parameter that is dropped.
            return b.asSpreader(Object[].class, p.length).invoke(p);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Throws any Throwable, checked ones included, without wrapping it. The declared
     * RuntimeException return only lets callers write throw rethrow(e), so the compiler sees that
     * branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T { throw (T) e; }

    /**
     * Does nothing unless the dump option is enabled. It also returns early when the handle is
     * null, its range is empty or the snapshot has no lines list, so it never adds to a missing
     * list.
     */
    @Override
    public void onEvent(Object var1) {
        MemberSnapshot m = new MemberSnapshot(var1);
        if (Core.INSTANCE.getOptions().dumpOption.isEnabled()) {
            ReflectiveHandle reflectHandle = m.getHandle();
            try {
                if (reflectHandle.isNull() || reflectHandle.getRange().isEmpty()) return;
                if (m.getLines() == null) return;
                // Five keys are skipped, each compared with a string fetched from its own call
                // site, and their values are never written.
                for (String mapKey : reflectHandle.getRange().keys()) {
                    if (
                           mapKey.equals(stringSite0(911, 345484658277630L))
                        || mapKey.equals(stringSite1(912, 345484658277630L))
                        || mapKey.equals(stringSite2(913, 345484658277630L))
                        || mapKey.equals(stringSite3(914, 345484658277630L))
                        || mapKey.equals(stringSite4(915, 345484658277630L))
                    ) continue;
                    MapValue s1 = reflectHandle.getRange().lookup(mapKey);
                    // Every written entry is preceded by one empty line. For example, a plain key
                    // followed by a section gives: blank, key line, blank, section key, then child
                    // lines.
                    m.getLines().add("");
                    // A section writes its own key on one line, then one line per direct child.
                    // Children that are themselves sections, or are hidden, are dropped.
                    if (s1.isType(Settings3.SECTION)) {
                        StringMapProxy c = new StringMapProxy(s1);
                        // Concatenating with an empty string just yields the key as a String.
                        m.getLines().add("" + mapKey);
                        for (String k: c.keys()) {
                            MapValue v = c.lookup(k);
                            if (!v.isType(Settings3.SECTION) && !v.isType(Settings3.HIDDEN)) {
                                m.getLines().add(k + stringSite5(916, 345484658277630L) + v.toString());
                            }
                        }
                    } else {
                        // A non-section value goes on one line: the key, the separator from the
                        // seventh string site, then the value's toString.
                        m.getLines().add(mapKey + 
                                stringSite6(917, 345484658277630L) + 
                                s1.toString()
                            );
                    }
                }
            } catch (GameException e) {
                // wrap returns the same exception, so a GameException leaves onEvent unchanged.
                throw wrap(e);
            }
        }
    }

    /**
     * Registers under Settings3.PROPERTY_DUMP, with 0 as the base constructor's second argument.
     */
    public MethodLinker9() {
        super(Settings3.PROPERTY_DUMP, 0);
    }

    /**
     * Resolves a field token to a Field and caches it, so later calls return the stored Field
     * without searching. The decoded spec holds the owner-class token, the field name and the
     * field-type token, separated by the character with code 8. Both class tokens are written in
     * base 36.
     */
    private static Field resolveField(long token) {
        int index = decodeIndex(token);
        Object cached = cache[index];
        if (cached instanceof String) {
            String spec = strings[index];
            // indexOf(8) looks for the character with code 8, not the digit '8'.
            int offset = spec.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, offset), 36));
            int next = spec.indexOf(8, ++offset);
            String fieldName = spec.substring(offset, next);
            Class<?> fieldType = resolveClass(Long.parseLong(spec.substring(next + 1), 36));
            Field result;
            Class<?> cls = owner;
            // For each class, the search tries its own declared fields, then its interfaces
            // depth-first via searchField, then moves to its superclass. Name and type must both
            // match exactly.
            while ((result = findField(cls, fieldName, fieldType)) == null) {
                Class<?>[] ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        if ((result = searchField(ifaces[i], fieldName, fieldType)) != null) {
                            break;
                        }
                    }
                }
                if (result != null) {
                    break;
                }
                // Reaching Object without a match ends the search with a RuntimeException that
                // names the owner, the type and the field.
                if (cls.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ")
                       .append(owner.getName()).append(' ')
                       .append(fieldType.getName()).append(' ')
                       .append(fieldName);
                    throw new RuntimeException(buf.toString());
                }
                cls = cls.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types. In that case the
                // walk continues from the class resolved from a fixed token instead of stopping.
                if (cls == null) {
                    cls = resolveClass(266659132023433L);
                }
            }
            // Replacing the String marker with the Field makes the instanceof test fail on later
            // calls, so the parse is skipped.
            cache[index] = result;
            return result;
        }
        return (Field) cached;
    }

    /**
     * Matches only methods declared directly on cls, by exact name, identical return type and
     * identical parameter types in order. Inherited methods are reached by the callers' hierarchy
     * walks. Returns the first match in getDeclaredMethods order, or null.
     */
    private static Method findMethod(Class cls, String name, Class retType, int argCount, Class[] argTypes) {
        Method[] arr2 = cls.getDeclaredMethods();
        for (int i = 0; i < arr2.length; i++) {
            Method cm = arr2[i];
            if (cm.getName().equals(name) && cm.getReturnType() == retType) {
                Class[] params = cm.getParameterTypes();
                if (params.length == argCount) {
                    boolean ok = true;
                    for (int j = 0; j < argCount; j++) {
                        if (params[j] != argTypes[j]) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        return cm;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turns a token into a MethodHandle, with the first character of typeSpec picking the access
     * kind. The four field kinds map to getter, setter, static getter and static setter lookups.
     * For methods, ENC_VIRTUAL and ENC_STATIC map to virtual and static lookups, and any other
     * character maps to findSpecial with the declaring class as caller.
     */
    private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite site, String typeSpec, MethodType type, long token) {
        char kind = typeSpec.charAt(0);
        boolean isField = kind == ENC_GETTER || kind == ENC_SETTER || kind == ENC_SGETTER || kind == ENC_SSETTER;
        MethodHandle handle;
        Method method = null;
        Field field = null;
        try {
            if (isField) {
                field = resolveField(token);
                Class<?> cls = field.getDeclaringClass();
                String name = field.getName();
                Class<?> ftype = field.getType();
                if (kind == ENC_GETTER) {
                    handle = lookup.findGetter(cls, name, ftype);
                } else if (kind == ENC_SETTER) {
                    handle = lookup.findSetter(cls, name, ftype);
                } else if (kind == ENC_SGETTER) {
                    handle = lookup.findStaticGetter(cls, name, ftype);
                } else {
                    handle = lookup.findStaticSetter(cls, name, ftype);
                }
            } else {
                method = resolveMethod(token);
                Class<?> cls = method.getDeclaringClass();
                String name = method.getName();
                // The lookup type is rebuilt from the resolved Method, so it follows the declared
                // signature rather than the call site's type. invokeLinked reconciles the two with
                // explicitCastArguments.
                MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == ENC_VIRTUAL) {
                    handle = lookup.findVirtual(cls, name, mt);
                } else if (kind == ENC_STATIC) {
                    handle = lookup.findStatic(cls, name, mt);
                } else {
                    handle = lookup.findSpecial(cls, name, mt, cls);
                }
            }
            // Inserts an ignored long parameter at the call site's last position, so the handle
            // accepts the token the site passes as its final argument. Example: a getter handle
            // (Owner)FieldType for a site of two parameters becomes (Owner,long)FieldType.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb
                .append(e.getClass().getName()).append(" : ")
                .append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ")
                .append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Works like resolveField, but after the name the spec lists type tokens, each followed by the
     * code-8 separator: parameters first, return type last.
     */
    private static Method resolveMethod(long token) {
        int index = decodeIndex(token);
        Object cached = cache[index];
        if (cached instanceof String) {
            String spec = strings[index];
            int offset = spec.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(spec.substring(0, offset), 36));
            int next = spec.indexOf(8, ++offset);
            String methodName = spec.substring(offset, next);
            offset = next + 1;
            // number of type entries after the name: parameters followed by the return type
            int totalFields = 0;
            // Counts the separators after the one that ends the name, one per entry. Example:
            // entries A, B and R, each followed by a separator, give totalFields 3, two parameter
            // types and return type R. At least one entry is required, since the parameter array
            // gets totalFields minus one slots.
            while ((next = spec.indexOf(8, next + 1)) > -1) { totalFields++; }
            Class<?>[] paramTypes = new Class<?>[totalFields - 1];
            Class<?> returnType = null;
            for (int j = 0; j < totalFields; j++) {
                next = spec.indexOf(8, offset);
                Class<?> ctype = resolveClass(Long.parseLong(spec.substring(offset, next), 36));
                if (j < paramTypes.length) {
                    paramTypes[j] = ctype;
                } else {
                    returnType = ctype;
                }
                offset = next + 1;
            }
            Method result;
            Class<?> cls = owner;
            Class<?>[] ifaces;
            // The first pass walks only the class chain, using declared methods. Interfaces are
            // tried in a second pass, so a method declared on a superclass wins over an interface
            // method with the same signature.
            while ((result = findMethod(cls, methodName, returnType, paramTypes.length, paramTypes)) == null) {
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                // When the chain ends in null, for example with an interface owner, the pass stops
                // after resolving the class from the fixed token.
                if (cls == null) {
                    cls = resolveClass(266659132023433L);
                    break;
                }
            }
            if (result != null) {
                cache[index] = result;
                return result;
            }
            // The second pass restarts at the owner and searches each class's interfaces
            // depth-first going up the chain. The first match is cached and returned.
            cls = owner;
            for (;;) {
                ifaces = cls.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        if ((result = searchMethod(ifaces[i], methodName, returnType, paramTypes.length, paramTypes)) != null) {
                            cache[index] = result;
                            return result;
                        }
                    }
                }
                if (cls.getName().equals("java.lang.Object")) {
                    break;
                }
                cls = cls.getSuperclass();
                // A null superclass switches to the class from the fixed token, and the loop keeps
                // going until a class named java.lang.Object is reached.
                if (cls == null) {
                    cls = resolveClass(266659132023433L);
                }
            }
            // When neither pass finds the method, the message lists the owner, return type, name
            // and comma-separated parameter types.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ")
               .append(owner.getName()).append(' ')
               .append(returnType.getName()).append(' ')
               .append(methodName).append('(');
            for (int k = 0; k < paramTypes.length; k++) {
                buf.append(paramTypes[k].getName());
                if (k + 1 < paramTypes.length) buf.append(", ");
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) cached;
    }

    /**
     * Returns its argument unchanged, so throw wrap(e) rethrows the same GameException.
     */
    private static GameException wrap(GameException e) {
        return e;
    }

    /**
     * Decoded spec text per slot, null until decodeIndex fills it.
     */
    private static final String[] strings = new String[5];
    /**
     * Per-slot state: a String while the slot is unresolved, replaced by the resolved Class, Field
     * or Method after first use. Every resolver tests instanceof String to decide whether work
     * remains.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Only the identity of these markers matters: linkHandle compares each one with the first
     * character of its typeSpec.
     */
    private static final char ENC_GETTER = '\u00fd';
    private static final char ENC_SETTER = '\u00d1';
    private static final char ENC_SGETTER = 'c';
    private static final char ENC_SSETTER = '\u00b5';
    private static final char ENC_VIRTUAL = '\u00c0';
    private static final char ENC_STATIC = '\u00a4';
    /**
     * Number of 7-bit key digits decodeIndex reads from a token, which covers its low 42 bits.
     */
    private static final int TOKEN_LEN = 6;

    static {
        // The tables are filled before any static method reads them.
        initTables();
    }

    // Decodes the table entry selected by the token, XOR-ing it with a key taken from the token's low bits.
    private static final int decodeIndex(long token) {
        // The top 18 bits select the slot. The method returns at once when that slot is already
        // decoded or already holds a resolved object, so each slot is decoded at most once.
        int index = (int)(token >>> 46);
        if (strings[index] != null) return index;
        Object cached = cache[index];
        if (!(cached instanceof String)) return index;
        int seed;
        // Bits 42 to 47 pick a seed from this fixed table. The value is masked to 0..63, so
        // default covers only 63.
        switch ((int)((token >>> 42) & 0x3f)) {
            case 0: seed = 38; break;
            case 1: seed = 16; break;
            case 2: seed = 31; break;
            case 3: seed = 35; break;
            case 4: seed = 26; break;
            case 5: seed = 46; break;
            case 6: seed = 23; break;
            case 7: seed = 29; break;
            case 8: seed = 10; break;
            case 9: seed = 41; break;
            case 10: seed = 53; break;
            case 11: seed = 42; break;
            case 12: seed = 39; break;
            case 13: seed = 28; break;
            case 14: seed = 56; break;
            case 15: seed = 25; break;
            case 16: seed = 49; break;
            case 17: seed = 11; break;
            case 18: seed = 8; break;
            case 19: seed = 48; break;
            case 20: seed = 55; break;
            case 21: seed = 43; break;
            case 22: seed = 36; break;
            case 23: seed = 54; break;
            case 24: seed = 60; break;
            case 25: seed = 47; break;
            case 26: seed = 2; break;
            case 27: seed = 45; break;
            case 28: seed = 7; break;
            case 29: seed = 32; break;
            case 30: seed = 9; break;
            case 31: seed = 5; break;
            case 32: seed = 61; break;
            case 33: seed = 34; break;
            case 34: seed = 22; break;
            case 35: seed = 20; break;
            case 36: seed = 15; break;
            case 37: seed = 50; break;
            case 38: seed = 12; break;
            case 39: seed = 33; break;
            case 40: seed = 57; break;
            case 41: seed = 0; break;
            case 42: seed = 1; break;
            case 43: seed = 4; break;
            case 44: seed = 18; break;
            case 45: seed = 24; break;
            case 46: seed = 3; break;
            case 47: seed = 40; break;
            case 48: seed = 62; break;
            case 49: seed = 13; break;
            case 50: seed = 14; break;
            case 51: seed = 17; break;
            case 52: seed = 19; break;
            case 53: seed = 58; break;
            case 54: seed = 52; break;
            case 55: seed = 51; break;
            case 56: seed = 27; break;
            case 57: seed = 21; break;
            case 58: seed = 30; break;
            case 59: seed = 59; break;
            case 60: seed = 37; break;
            case 61: seed = 63; break;
            case 62: seed = 44; break;
            default: seed = 6; break;
        }
        int base = seed;
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            // Digit i comes from the 7 bits starting at bit (5 - i) * 7, so i = 0 reads bits 35 to
            // 41 and i = 5 reads bits 0 to 6. The seed is subtracted modulo 128: a group value of
            // 5 with seed 10 gives -5, corrected to 123.
            int digit = (int)((token >>> ((TOKEN_LEN - i - 1) * 7)) & 0x7f) - base;
            if (digit < 0) digit += 128;
            keys[i] = digit;
        }
        char[] data = ((String) cached).toCharArray();
        for (int i = 0; i < data.length; i++) {
            int xor = keys[i % keys.length];
            // A zero key digit ends decoding, and the remaining characters are kept as stored.
            if (xor == 0) break;
            // Keys repeat every six characters, so the seventh character uses digit 0 again.
            data[i] ^= xor;
        }
        // Only strings is written here. cache keeps its String, so the resolvers still treat the
        // slot as unresolved.
        strings[index] = new String(data);
        return index;
    }

    /**
     * Matches only fields declared directly on cls, by exact name and identical type, and returns
     * null otherwise.
     */
    private static Field findField(Class cls, String name, Class fieldType) {
        Field[] arr2 = cls.getDeclaredFields();
        for (int i = 0; i < arr2.length; i++) {
            Field cf = arr2[i];
            if (cf.getName().equals(name) && cf.getType() == fieldType) {
                return cf;
            }
        }
        return null;
    }

    /**
     * Class.forName needs the decoded text to be a binary class name. Slot 1 is pre-filled with
     * int.class, so it is returned directly without calling forName.
     */
    private static Class resolveClass(long token) {
        int index = decodeIndex(token);
        Object cached = cache[index];
        try {
            if (cached instanceof String) {
                Class resolved = Class.forName(strings[index]);
                cache[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            // Any failure is rethrown as a RuntimeException carrying only the exception's text,
            // with no cause.
            throw new RuntimeException(e.toString());
        }
        return (Class) cached;
    }

    /**
     * Checks methods declared on cls first, then each superinterface recursively, depth-first in
     * getInterfaces order. Superclasses are not visited.
     */
    private static Method searchMethod(Class cls, String name, Class retType, int argCount, Class[] argTypes) {
        Method result = findMethod(cls, name, retType, argCount, argTypes);
        if (result != null) return result;
        Class[] arr2 = cls.getInterfaces();
        if (arr2 != null) {
            for (int i = 0; i < arr2.length; i++) {
                if ((result = searchMethod(arr2[i], name, retType, argCount, argTypes)) != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Slot 1 starts resolved to int.class with its strings entry already set, so decodeIndex skips
     * it. The other slots start as String markers.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        strings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Matches invokeLinked's parameter list and its Object result.
     */
    private static MethodType invokeHandleType() {
        Class<?>[] v0 = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, v0);
    }

    /**
     * Builds the handle once and stores it, or the failure, in LinkageCell slot 8. After a
     * failure, every later call rethrows the same stored error from get.
     */
    private static MethodHandle invokeHandle() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8,
                MethodHandles.lookup().findStatic(MethodLinker9.class, "", invokeHandleType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                // failure converts a reflective exception into the matching LinkageError before it
                // is stored.
                linked = LinkageCell.keep(8, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap for call sites. The site starts pointing at invokeHandle, which collects all
     * arguments into an Object[], is prefixed with lookup, site, name and type, and is cast to the
     * site's type. The first invocation therefore reaches invokeLinked, which relinks the site.
     * name travels on as typeSpec, and the site's last argument must be the long token.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // Gathers all the site's arguments into one array, so the token becomes its last
            // element.
            MethodHandle handle = invokeHandle().asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
            handle = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(handle);
            return site;
        } catch (Exception e) {
            // Failures surface as a RuntimeException naming the site's name and type, with the
            // cause attached.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Checks fields declared on cls first, then each superinterface recursively, depth-first.
     * Superclasses are not visited.
     */
    private static Field searchField(Class cls, String name, Class fieldType) {
        Field result = findField(cls, name, fieldType);
        if (result != null) return result;
        Class[] arr2 = cls.getInterfaces();
        if (arr2 != null) {
            for (int i = 0; i < arr2.length; i++) {
                if ((result = searchField(arr2[i], name, fieldType)) != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Holds one lazily computed value, or the error from computing it, per slot of a shared
     * nine-slot array. Slots 0 and 2 to 7 serve the string sites, slot 1 stringHandle and slot 8
     * invokeHandle.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(9);

        /**
         * compareAndSet against null keeps the first cell stored. A thread that loses the race
         * gets the winner's cell back, so all callers see one outcome per slot.
         */
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is rethrown on every call and never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs a bootstrap handle with lookup, name and type, then checks that the result is a
         * CallSite whose target type equals the requested type in callInfo[2]. Errors pass
         * through, and any other Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... callInfo) {
            try {
                Object output = bootstrap.invokeWithArguments(callInfo);
                if (!(output instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) output).getTarget().type().equals(callInfo[2])) throw new WrongMethodTypeException();
                return output;
            } catch (Error e) { throw e; }
            catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. Its result is passed
         * through identity of the class in callInfo[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... callInfo) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) callInfo[2]).invoke(bootstrap.invokeWithArguments(callInfo));
            } catch (Error e) { throw e; }
            catch (Throwable e) { throw new BootstrapMethodError(e); }
        }

        /**
         * Keeps an existing LinkageError cause. Otherwise each later check overrides the earlier
         * one, so the most specific subclass wins, with IncompatibleClassChangeError as the
         * default. The cause is set to the original cause, or to e when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws any Throwable unwrapped, like rethrow, so callers can write throw pass(e).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }

    /**
     * Fetches the string for this slot and tag through a call site of type (int,long)String. The
     * site is created once from stringHandle and kept in cell slot 0. A creation failure stays in
     * the cell and is rethrown on each call.
     */
    private static String stringSite0(int slot, long tag) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(stringHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            // invokeExact needs the static types to match (int,long)String exactly, which the
            // primitive arguments and the String cast provide.
            return (String) target.invokeExact(slot, tag);
        } catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    /**
     * Finds the bootstrap handle once and caches it, or its failure, in cell slot 1. All seven
     * string sites share it.
     */
    private static MethodHandle stringHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1,
                MethodHandles.lookup().findStatic(MethodLinker9.class, "", stringHandleType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap shape that LinkageCell.site invokes: lookup, name and type in, CallSite out.
     */
    private static MethodType stringHandleType() {
        Class<?>[] v2 = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, v2);
    }

    /**
     * Type of every string site: an int slot and a long tag in, a String out.
     */
    private static MethodType stringSiteType() {
        Class<?>[] v3 = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, v3);
    }

    /**
     * Same as stringSite0, but on cell slot 2. Each string site has its own cell, so each one
     * resolves its own call site once.
     */
    private static String stringSite1(int slot, long tag) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(stringHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(slot, tag);
        } catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    /**
     * Same as stringSite0, on cell slot 3.
     */
    private static String stringSite2(int slot, long tag) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(stringHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(slot, tag);
        } catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    /**
     * Same as stringSite0, on cell slot 4.
     */
    private static String stringSite3(int slot, long tag) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(stringHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(slot, tag);
        } catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    /**
     * Same as stringSite0, on cell slot 5.
     */
    private static String stringSite4(int slot, long tag) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(stringHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(slot, tag);
        } catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    /**
     * Same as stringSite0, on cell slot 6. onEvent uses its result as the separator in child
     * lines.
     */
    private static String stringSite5(int slot, long tag) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(stringHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(slot, tag);
        } catch (Throwable e) { throw LinkageCell.pass(e); }
    }

    /**
     * Same as stringSite0, on cell slot 7. onEvent uses its result as the separator in
     * single-value lines.
     */
    private static String stringSite6(int slot, long tag) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(stringHandle(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(slot, tag);
        } catch (Throwable e) { throw LinkageCell.pass(e); }
    }

}
