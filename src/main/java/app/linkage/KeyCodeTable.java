/*
 * Converts keyboard codes between the LWJGL key-code space and a second numeric space, builds
 * key-name lookups, and turns off LWJGL key repeat, on top of a reflective linking layer that
 * resolves classes, methods and fields from masked string specs. The static initializers run
 * first: initCache seeds the shared resolved and decoded slot arrays, then keyCodes is filled.
 * decodeString unmasks a slot once; resolveClass, resolveMethod and resolveField parse the
 * unmasked text and replace the slot with the reflective object. invokeSiteString lazily builds a
 * MutableCallSite through bootstrap, whose first call runs invokeLinked, which links the real
 * member via linkMember and rewires the site. KeyCodeTableLinkage stores each lazily built handle
 * or its linkage failure in atomic slots.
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

import org.lwjgl.input.Keyboard;

public class KeyCodeTable {
    /**
     * Per-slot state shared by every resolver: a String means the slot is not resolved yet, and
     * after resolution it holds the Class, Method or Field, so the instanceof String test decides
     * whether work is needed.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Unmasked text for each slot, filled at most once by decodeString; a non-null entry makes
     * later decodeString calls return at once.
     */
    private static final String[] decoded = new String[5];

    /**
     * Returns its argument unchanged so callers can write "throw passThrough(e)" and rethrow the
     * caught exception as is.
     */
    private static GameException passThrough(GameException e) {
        return e;
    }

    /**
     * Resolves a method spec once and caches the Method in resolved, so later calls with the same
     * slot return the cached object.
     */
    private static Method resolveMethod(long ref) {
        int idx = decodeString(ref);
        Object cached = resolved[idx];
        if (cached instanceof String) {
            String spec = decoded[idx];

            // The spec is the owner class reference in base 36, a '\b', the method name, a '\b',
            // then one base-36 class reference per type, each followed by '\b'.
            int p1 = spec.indexOf('\b');
            Class<?> type = resolveClass(Long.parseLong(spec.substring(0, p1), 36));

            int p2 = spec.indexOf('\b', p1 + 1);
            String name = spec.substring(p1 + 1, p2);

            // argCount ends as the number of '\b' characters after the name separator; for the
            // made-up spec "k1\bm\bp1\bp2\br\b" that is 3 tokens (p1, p2, r).
            int argCount = -1;
            int scan = p2;
            do {
                argCount++;
                scan = spec.indexOf('\b', scan + 1);
            } while (scan > -1);

            // The last token is the return type and the others are parameter types, so the example
            // gives two parameter classes and retType from r; the loop leaves retType holding the
            // last parsed class.
            Class<?>[] argTypes = new Class[argCount - 1];
            Class<?> retType = null;

            int rpos = p2 + 1;
            int idx2 = -1;
            while (++idx2 < argCount) {
                int epos = spec.indexOf('\b', rpos);
                retType = resolveClass(Long.parseLong(spec.substring(rpos, epos), 36));
                if (idx2 < argTypes.length)
                    argTypes[idx2] = retType;
                rpos = epos + 1;
            }

            // First pass looks only at declared methods, walking from the owner class up the
            // superclass chain and stopping after java.lang.Object.
            Class<?> current = type;
            Method result;
            while (true) {
                result = findDeclaredMethod(current, name, retType, argTypes.length, argTypes);
                if (result != null) {
                    resolved[idx] = result;
                    return result;
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                // A null superclass ends this pass after resolving a fixed class reference.
                if (current == null) { resolveClass(277179598926303L); break; }
            }

            // Second pass searches, for each class in the chain, its interfaces depth first; when
            // getSuperclass is null the walk continues from the fixed class reference instead.
            current = type;
            while (true) {
                Class<?>[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    int j = 0;
                    while (j < ifaces.length) {
                        result = findMethodInInterfaces(ifaces[j], name, retType, argTypes.length, argTypes);
                        if (result != null) {
                            resolved[idx] = result;
                            return result;
                        }
                        j++;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) current = resolveClass(277179598926303L);
            }

            // When both passes fail the message lists owner, return type, name and parameter
            // types, and is thrown as an unchecked RuntimeException.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(type.getName()).append(' ').append(retType.getName()).append(' ').append(name).append('(');
            int k = 0;
            while (k < argTypes.length) {
                sb.append(argTypes[k].getName());
                if (++k < argTypes.length) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }

    /**
     * Resolves a field spec of the form owner reference, '\b', name, '\b', type reference, caching
     * the Field like resolveMethod does.
     */
    private static Field resolveField(long ref) {
        int idx = decodeString(ref);
        Object cached = resolved[idx];
        if (cached instanceof String) {
            String spec = decoded[idx];

            int p1 = spec.indexOf('\b');
            Class<?> type = resolveClass(Long.parseLong(spec.substring(0, p1), 36));

            int p2 = spec.indexOf('\b', p1 + 1);
            String name = spec.substring(p1 + 1, p2);

            Class<?> fieldType = resolveClass(Long.parseLong(spec.substring(p2 + 1), 36));

            // Unlike methods, each class is checked for its own declared field and then its
            // interfaces before moving to the superclass.
            Class<?> current = type;
            Field result;
            while (true) {
                result = findDeclaredField(current, name, fieldType);
                if (result != null) {
                    resolved[idx] = result;
                    return result;
                }
                Class<?>[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    int j = 0;
                    while (j < ifaces.length) {
                        result = findFieldInInterfaces(ifaces[j], name, fieldType);
                        if (result != null) {
                            resolved[idx] = result;
                            return result;
                        }
                        j++;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) current = resolveClass(277179598926303L);
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(type.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field) cached;
    }

    /**
     * Loads a class by its unmasked name with Class.forName on first use and caches the Class in
     * the slot.
     */
    private static Class<?> resolveClass(long ref) {
        RuntimeException err;
        int idx = decodeString(ref);
        Object cached = resolved[idx];
        try {
            if (cached instanceof String) {
                Class<?> cls = Class.forName(decoded[idx]);
                resolved[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            // Only the message text of the original exception is kept; the cause is not attached.
            err = new RuntimeException(e.toString());
            throw err;
        }
        return (Class<?>) cached;
    }

    /**
     * Lazily links the call site stored in cell 0 by running the bootstrap handle from cell 1 with
     * a fresh lookup and the (int, long)String type; a LinkageError is stored so every later call
     * rethrows the same error.
     */
    private static String invokeSiteString(int id, long mask) {
        KeyCodeTableLinkage linked = KeyCodeTableLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = KeyCodeTableLinkage.keep(0, KeyCodeTableLinkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", siteStringType()), null);
            } catch (LinkageError e) {
                linked = KeyCodeTableLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call to match (int, long)String exactly, which is why the
            // result is cast to String and the arguments keep their int and long types; any
            // throwable is rethrown unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable t) {
            throw KeyCodeTableLinkage.pass(t);
        }
    }

    /**
     * Turns key repeat off in LWJGL unless the version check or the current setting makes that
     * unnecessary.
     */
    public static void disableKeyRepeat() {
        GameException e;
        try {
            // Returns early when GameVersion.current() is 35 or more, or when repeat events are
            // already off, so enableRepeatEvents is called only to switch them off.
            if (GameVersion.current() >= 35 || !Keyboard.areRepeatEventsEnabled()) return;
        } catch (GameException e2) {
            e = e2;
            throw passThrough(e);
        }
        try {
            Keyboard.enableRepeatEvents(false);
        } catch (GameException e3) {
            e = e3;
            throw passThrough(e);
        }
    }

    // Splits shift, control and alt into their left and right variants.
    public static int mapKeyCode(int code, int flags) {
        // Bits 16 to 23 of flags become modifiers and bit 24 selects the right-hand variant; for
        // flags 0x01020000, modifiers is 2 and right is true, so code 17 returns 163 and code 18
        // returns 165.
        int modifiers = (0xff0000 & flags) >> 16;
        boolean right = (flags & 16777216) != 0;
        try {
            switch (code) {
                // Code 16 ignores the right bit and takes its result from Strings.mvk with the
                // extracted modifiers and 3.
                case 16: return Strings.mvk(modifiers, 3);
                case 17: return right ? 163 : 162;
                case 18: return right ? 165 : 164;
                default: return code;
            }
        } catch (GameException e) {
            throw passThrough(e);
        }
    }

    /**
     * Classifies a flag value by its bits 16 and up, returning 3, 4 or 5.
     */
    public static int classifyFlags(long flags) {
        // Clearing the low 16 bits means 0x2ABCD masks to 0x20000 and gives 3, 0x1FFFF gives 4,
        // and any set bit above 17, as in 0x120000, falls through to 5.
        long masked = flags & -65536L;
        try {
            if (masked == 131072) return 3;
        } catch (GameException e) {
            throw passThrough(e);
        }
        try {
            if (masked == 65536) return 4;
            return 5;
        } catch (GameException e2) {
            throw passThrough(e2);
        }
    }

    /**
     * Builds a lookup value for a key code and returns the name Strings.gkn gives for it.
     */
    public static String keyName(int keyCode) {
        try {
            // Code 192 skips the normal lookup and takes its string from the linked call site.
            if (keyCode == 192) return invokeSiteString(2866, 344987074798419L);
        } catch (GameException e) {
            throw passThrough(e);
        }
        // The starting value comes from Strings.mvk; the listed codes then get bit 8 set before
        // the whole value is shifted into bits 16 and up.
        int mods = Strings.mvk(keyCode, 0);
        switch (keyCode) {
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 45:
            case 46:
            case 111:
            case 144:
                mods |= 256;
                break;
        }
        // For a listed code where mvk returns m, gkn receives (m | 256) << 16; other codes pass m
        // << 16.
        return Strings.gkn(mods << 16);
    }

    static {
        // Static blocks run in source order, so the slot arrays are seeded here before any
        // resolver can read them.
        initCache();
    }
    // Maps LWJGL key codes to Windows virtual-key codes.
    static int[] keyCodes = new int[10000];

    static {
        // Entries not assigned here stay 0, so 0 marks a code with no mapping; the array holds
        // 10000 entries so any index up to 9999 is readable.
        keyCodes[1] = 27;
        keyCodes[2] = 49;
        keyCodes[3] = 50;
        keyCodes[4] = 51;
        keyCodes[5] = 52;
        keyCodes[6] = 53;
        keyCodes[7] = 54;
        keyCodes[8] = 55;
        keyCodes[9] = 56;
        keyCodes[10] = 57;
        keyCodes[11] = 48;
        keyCodes[12] = 189;
        keyCodes[13] = 187;
        keyCodes[14] = 8;
        keyCodes[15] = 9;
        keyCodes[16] = 81;
        keyCodes[17] = 87;
        keyCodes[18] = 69;
        keyCodes[19] = 82;
        keyCodes[20] = 84;
        keyCodes[21] = 89;
        keyCodes[22] = 85;
        keyCodes[23] = 73;
        keyCodes[24] = 79;
        keyCodes[25] = 80;
        keyCodes[26] = 219;
        keyCodes[27] = 221;
        keyCodes[28] = 13;
        keyCodes[29] = 162;
        keyCodes[30] = 65;
        keyCodes[31] = 83;
        keyCodes[32] = 68;
        keyCodes[33] = 70;
        keyCodes[34] = 71;
        keyCodes[35] = 72;
        keyCodes[36] = 74;
        keyCodes[37] = 75;
        keyCodes[38] = 76;
        keyCodes[39] = 186;
        keyCodes[40] = 222;
        keyCodes[41] = 192;
        keyCodes[42] = 160;
        keyCodes[43] = 220;
        keyCodes[44] = 90;
        keyCodes[45] = 88;
        keyCodes[46] = 67;
        keyCodes[47] = 86;
        keyCodes[48] = 66;
        keyCodes[49] = 78;
        keyCodes[50] = 77;
        keyCodes[51] = 188;
        keyCodes[52] = 190;
        keyCodes[53] = 191;
        keyCodes[54] = 161;
        keyCodes[55] = 106;
        keyCodes[56] = 164;
        keyCodes[57] = 32;
        keyCodes[58] = 20;
        keyCodes[59] = 112;
        keyCodes[60] = 113;
        keyCodes[61] = 114;
        keyCodes[62] = 115;
        keyCodes[63] = 116;
        keyCodes[64] = 117;
        keyCodes[65] = 118;
        keyCodes[66] = 119;
        keyCodes[67] = 120;
        keyCodes[68] = 121;
        keyCodes[69] = 144;
        keyCodes[70] = 145;
        keyCodes[71] = 103;
        keyCodes[72] = 104;
        keyCodes[73] = 105;
        keyCodes[74] = 109;
        keyCodes[75] = 100;
        keyCodes[76] = 101;
        keyCodes[77] = 102;
        keyCodes[78] = 107;
        keyCodes[79] = 97;
        keyCodes[80] = 98;
        keyCodes[81] = 99;
        keyCodes[82] = 96;
        keyCodes[83] = 110;
        keyCodes[87] = 122;
        keyCodes[88] = 123;
        keyCodes[100] = 124;
        keyCodes[101] = 125;
        keyCodes[102] = 126;
        keyCodes[103] = 127;
        keyCodes[104] = 128;
        keyCodes[105] = 129;
        keyCodes[112] = 21;
        keyCodes[113] = 130;
        keyCodes[121] = 28;
        keyCodes[123] = 29;
        keyCodes[141] = 146;
        keyCodes[146] = 186;
        keyCodes[156] = 13;
        keyCodes[157] = 163;
        keyCodes[179] = 188;
        keyCodes[184] = 165;
        keyCodes[197] = 19;
        keyCodes[199] = 36;
        keyCodes[200] = 38;
        keyCodes[201] = 33;
        keyCodes[203] = 37;
        keyCodes[205] = 39;
        keyCodes[207] = 35;
        keyCodes[208] = 40;
        keyCodes[209] = 34;
        keyCodes[210] = 45;
        keyCodes[211] = 46;
        keyCodes[218] = 12;
    }

    /**
     * Returns the first declared method whose name, return type, parameter count and each
     * parameter class are identical (==), so a boxed type never matches its primitive.
     */
    private static Method findDeclaredMethod(Class<?> cls, String name, Class<?> retType, int argc, Class<?>[] argTypes) {
        int i;
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == retType) {
                Class<?>[] params = m.getParameterTypes();
                if (params.length == argc) {
                    i = 0;
                    while (i < argc && params[i] == argTypes[i]) i++;
                    if (i < argc) continue;
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Checks the interface itself, then its superinterfaces depth first, returning the first
     * match.
     */
    private static Method findMethodInInterfaces(Class<?> iface, String name, Class<?> retType, int argc, Class<?>[] argTypes) {
        Method result = findDeclaredMethod(iface, name, retType, argc, argTypes);
        if (result != null) return result;
        Class<?>[] parents = iface.getInterfaces();
        if (parents != null) {
            int i = 0;
            while (i < parents.length) {
                result = findMethodInInterfaces(parents[i], name, retType, argc, argTypes);
                if (result != null) return result;
                i++;
            }
        }
        return null;
    }

    /**
     * Matches a declared field by name and exact type identity, returning the first one found.
     */
    private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) return f;
        }
        return null;
    }

    /**
     * Depth-first field search over an interface and its superinterfaces, in the same order as
     * findMethodInInterfaces.
     */
    private static Field findFieldInInterfaces(Class<?> iface, String name, Class<?> type) {
        Field result = findDeclaredField(iface, name, type);
        if (result != null) return result;
        Class<?>[] parents = iface.getInterfaces();
        if (parents != null) {
            int i = 0;
            while (i < parents.length) {
                result = findFieldInInterfaces(parents[i], name, type);
                if (result != null) return result;
                i++;
            }
        }
        return null;
    }

    // Unmasks the cached entry selected by the top bits of the reference and stores the result.
    private static int decodeString(long ref) {
        // Bits 46 and up of the reference select the slot; the slot is returned untouched if
        // already unmasked or if it holds no String.
        int top = (int) (ref >>> 46);
        if (decoded[top] != null) return top;
        Object src = resolved[top];
        if (!(src instanceof String)) return top;
        // Bits 42 to 47 select a key value from the fixed table below, with any value above 62
        // using the default.
        int base = (int) ((ref >>> 42) & 63L);
        int key;
        switch (base) {
            case 0: key = 60; break;
            case 1: key = 52; break;
            case 2: key = 16; break;
            case 3: key = 61; break;
            case 4: key = 41; break;
            case 5: key = 1; break;
            case 6: key = 19; break;
            case 7: key = 48; break;
            case 8: key = 10; break;
            case 9: key = 22; break;
            case 10: key = 57; break;
            case 11: key = 30; break;
            case 12: key = 20; break;
            case 13: key = 18; break;
            case 14: key = 34; break;
            case 15: key = 29; break;
            case 16: key = 54; break;
            case 17: key = 38; break;
            case 18: key = 42; break;
            case 19: key = 49; break;
            case 20: key = 37; break;
            case 21: key = 28; break;
            case 22: key = 39; break;
            case 23: key = 59; break;
            case 24: key = 58; break;
            case 25: key = 0; break;
            case 26: key = 26; break;
            case 27: key = 47; break;
            case 28: key = 55; break;
            case 29: key = 36; break;
            case 30: key = 7; break;
            case 31: key = 62; break;
            case 32: key = 35; break;
            case 33: key = 46; break;
            case 34: key = 9; break;
            case 35: key = 8; break;
            case 36: key = 13; break;
            case 37: key = 40; break;
            case 38: key = 33; break;
            case 39: key = 4; break;
            case 40: key = 3; break;
            case 41: key = 24; break;
            case 42: key = 5; break;
            case 43: key = 63; break;
            case 44: key = 32; break;
            case 45: key = 11; break;
            case 46: key = 25; break;
            case 47: key = 27; break;
            case 48: key = 23; break;
            case 49: key = 12; break;
            case 50: key = 17; break;
            case 51: key = 53; break;
            case 52: key = 43; break;
            case 53: key = 21; break;
            case 54: key = 6; break;
            case 55: key = 45; break;
            case 56: key = 31; break;
            case 57: key = 14; break;
            case 58: key = 50; break;
            case 59: key = 15; break;
            case 60: key = 56; break;
            case 61: key = 51; break;
            case 62: key = 2; break;
            default: key = 44; break;
        }
        // The low 42 bits form six 7-bit groups, highest first; each group minus the key wraps
        // modulo 128, so a group of 5 with a key of 10 gives -5 and then 123.
        int[] karr = new int[6];
        int i = 0;
        while (i < 6) {
            int shift = 7 * (5 - i);
            int part = (int) ((ref >>> shift) & 127L);
            int k = part - key;
            if (k < 0) k += 128;
            karr[i] = k;
            i++;
        }
        // Characters are XORed with the six values in turn, repeating every six characters; a zero
        // value stops the loop and leaves the rest of the text unchanged.
        char[] chars = ((String) src).toCharArray();
        int j = 0;
        while (j < chars.length) {
            int k = karr[j % karr.length];
            if (k == 0) break;
            chars[j] = (char) (chars[j] ^ k);
            j++;
        }
        decoded[top] = new String(chars);
        return top;
    }

    /**
     * Slot 1 is stored already resolved as the int primitive type, with its decoded text set, so
     * resolveClass returns it without Class.forName and decodeString skips it.
     */
    private static void initCache() {
        resolved[0] = "";
        resolved[1] = Integer.TYPE;
        decoded[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    public static int keyCodeFor(int idx) {
        try {
            // Indexes past the end of keyCodes return 0, the same value as an unmapped code.
            if (idx > keyCodes.length - 1) return 0;
        } catch (GameException e) {
            throw passThrough(e);
        }
        return keyCodes[idx];
    }

    /**
     * Builds a call site of the requested type whose first target gathers all call arguments into
     * an Object[] and passes them, after caller, site, name and type, to the handle from
     * invokeHandle.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle raw = invokeHandle();
            // asCollector packs the site's parameters into one array so a single handle can serve
            // any site type, matching the Object[] last parameter of invokeHandleType.
            MethodHandle spreader = raw.asCollector(Object[].class, type.parameterCount());
            MethodHandle target = MethodHandles.insertArguments(spreader, 0, caller, site, name, type);
            // explicitCastArguments adapts the Object result and the parameters to the exact site
            // type, which setTarget requires.
            MethodHandle cast = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(cast);
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
        return site;
    }

    /**
     * Runs on the first call through a site: links the member named by the trailing long, installs
     * it as the new target so later calls go straight to it, then completes this call.
     */
    private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String op, MethodType type, Object[] rest) {
        try {
            // The last argument is always the long reference, which is why linkMember adds a
            // trailing long parameter to the handle.
            long ref = (Long) rest[rest.length - 1];
            MethodHandle target = linkMember(caller, site, op, type, ref);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            // asSpreader spreads rest back into separate arguments, including the long, which the
            // linked handle accepts and ignores.
            MethodHandle spreader = target.asSpreader(Object[].class, rest.length);
            return (Object) spreader.invoke(rest);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The first character of op picks the handle kind: four characters select field getter,
     * setter, static getter or static setter, and for methods one selects virtual, one static, and
     * any other a special call.
     */
    private static MethodHandle linkMember(MethodHandles.Lookup caller, MutableCallSite site, String op, MethodType type, long ref) {
        char c = op.charAt(0);
        MethodHandle handle;
        Field field = null;
        Method m = null;
        try {
            if (c == '\u00de' || c == '\u00cb' || c == 'c' || c == '\u00e4') {
                field = resolveField(ref);
                Class<?> ownerCls = field.getDeclaringClass();
                String fname = field.getName();
                Class<?> ftype = field.getType();
                if (c == '\u00de') {
                    handle = caller.findGetter(ownerCls, fname, ftype);
                } else if (c == '\u00cb') {
                    handle = caller.findSetter(ownerCls, fname, ftype);
                } else if (c == 'c') {
                    handle = caller.findStaticGetter(ownerCls, fname, ftype);
                } else {
                    handle = caller.findStaticSetter(ownerCls, fname, ftype);
                }
            } else {
                m = resolveMethod(ref);
                Class<?> ownerCls = m.getDeclaringClass();
                String mname = m.getName();
                MethodType mtype = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (c == '\u00d3') {
                    handle = caller.findVirtual(ownerCls, mname, mtype);
                } else if (c == '\u00d2') {
                    handle = caller.findStatic(ownerCls, mname, mtype);
                } else {
                    // findSpecial uses the declaring class as the special caller.
                    handle = caller.findSpecial(ownerCls, mname, mtype, ownerCls);
                }
            }
            // The extra long parameter at the end lets the handle take the same argument list as
            // the call site, whose last parameter carries the reference.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // The message names the exception class, the member found so far (or " null "), and
            // the error text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : (m != null) ? m.toString() : " null ");
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
        return handle;
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave without a throws clause, and the
     * RuntimeException return type lets callers write "throw rethrow(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType)CallSite, the same shape as bootstrap.
     */
    private static MethodType siteBootstrapType() {
        Class<?>[] clsArr = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, clsArr);
    }

    /**
     * Signature (Lookup, MutableCallSite, String, MethodType, Object[])Object, the same shape as
     * invokeLinked.
     */
    private static MethodType invokeHandleType() {
        Class<?>[] clsArr = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, clsArr);
    }

    /**
     * Type of the call site used by invokeSiteString: (int, long)String.
     */
    private static MethodType siteStringType() {
        Class<?>[] clsArr = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArr);
    }

    /**
     * Looks up the handle for cell 2 once; a reflective failure is mapped to a LinkageError and
     * stored, so every later call rethrows it from get.
     */
    private static MethodHandle invokeHandle() {
        KeyCodeTableLinkage linked = KeyCodeTableLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = KeyCodeTableLinkage.keep(2, MethodHandles.lookup().findStatic(KeyCodeTable.class, "", invokeHandleType()), null);
            } catch (ReflectiveOperationException e) {
                linked = KeyCodeTableLinkage.keep(2, null, KeyCodeTableLinkage.failure(e));
            } catch (LinkageError e2) {
                linked = KeyCodeTableLinkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Same lazy caching as invokeHandle, for the bootstrap handle in cell 1.
     */
    private static MethodHandle siteBootstrapHandle() {
        KeyCodeTableLinkage linked = KeyCodeTableLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = KeyCodeTableLinkage.keep(1, MethodHandles.lookup().findStatic(KeyCodeTable.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = KeyCodeTableLinkage.keep(1, null, KeyCodeTableLinkage.failure(e));
            } catch (LinkageError e2) {
                linked = KeyCodeTableLinkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced, never replaced once
     * stored.
     */
    private static final class KeyCodeTableLinkage {
        /**
         * Cell 0 holds the call site, cell 1 the bootstrap handle and cell 2 the handle behind the
         * first call.
         */
        static final AtomicReferenceArray<KeyCodeTableLinkage> cells = new AtomicReferenceArray<KeyCodeTableLinkage>(3);
        final Object value;
        final LinkageError error;

        KeyCodeTableLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer store a cell; a thread that loses the race
         * returns the winner's entry, so all callers see one result.
         */
        static KeyCodeTableLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new KeyCodeTableLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown on every access rather than retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap method and checks that it returned a CallSite whose target type
         * equals the requested type in args[2].
         */
        static Object site(MethodHandle bsm, Object ... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Errors from the bootstrap pass through unchanged; any other throwable is wrapped
                // in BootstrapMethodError.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object ... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause as is, otherwise maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error forms, defaulting to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(error.getMessage());
            }
            // The cause becomes the original cause if there is one, else the reflective exception
            // itself.
            mapped.initCause(error.getCause() == null ? error : error.getCause());
            return mapped;
        }

        /**
         * Same unchecked rethrow as rethrow, used by invokeSiteString to pass any throwable out
         * unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
