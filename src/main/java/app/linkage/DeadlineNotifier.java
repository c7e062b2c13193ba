/*
 * Shows how much time is left before a deadline by setting a label's text to one of three
 * messages, picked by how many milliseconds remain. Each message comes from a private lookup
 * method that builds a call site on first use and caches it in a shared atomic slot array. On its
 * first real call, a call site reads a packed long key, resolves a field or method through
 * reflection, binds a method handle, and repoints itself at that handle so later calls skip
 * linking. Resolved names and members are memoised in two parallel static tables indexed by a slot
 * number taken from the key.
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
 * Handler that writes the remaining time for a deadline it shares with other objects, using text
 * output it does not own.
 */
class DeadlineNotifier implements Handler {
    /**
     * Scheduled deadline owner.
     */
    final ThemeSwitcher deadline;

    /**
     * Reused text output.
     */
    final ShadowBox reporter;

    /**
     * Creates a report handler that observes the shared {@link ThemeSwitcher}.
     *
     * @param deadline shared deadline owner
     * @param reporter shared text output
     */
    DeadlineNotifier(ThemeSwitcher deadline, ShadowBox reporter) {
        this.deadline = deadline;
        this.reporter = reporter;
    }

    /**
     * Writes the latest seconds remaining until the deadline.
     *
     * @param event event source; ignored
     */
    @Override
    public void reportRemaining(Event5 event) {
        // The timer value is treated as an epoch-millisecond instant, so a negative or zero
        // difference means the deadline has passed.
        long remainingMillis = ThemeSwitcher.getTimer(deadline) - System.currentTimeMillis();
        if (remainingMillis <= 0L) {
            reporter.getLabel().setText(lookupString4(1410, 312693396367714L));
        } else if (remainingMillis < 57_000L) {
            // Builds the text from four looked-up pieces around the whole seconds left, which
            // integer division rounds down (56,999 ms gives 56, 500 ms gives 0); the last piece is
            // left out only when 1,000 to 1,999 ms remain, so the count is exactly 1.
            reporter.getLabel().setText(
                lookupString2(1407, 312693396367714L)
                    + remainingMillis / 1_000L
                    + lookupString1(1408, 312693396367714L)
                    + (remainingMillis < 2_000L && remainingMillis >= 1_000L ? "" : lookupString3(1409, 312693396367714L))
            );
        }
        else {
            // Reached at 57,000 ms or more, where a fixed text is shown without any count.
            reporter.getLabel().setText(lookupString0(1406, 312693396367714L));
        }
    }

    /**
     * Decoded text for each slot, filled lazily by decodeIndex and read by the resolvers; a
     * non-null entry means that slot is already decoded.
     */
    private static final String[] decodedNames;
    /**
     * Per slot, either a still-encoded String or the Class, Method or Field it resolved to; a
     * resolved entry replaces the String so each slot is resolved at most once. It is initialised
     * in its declaration, which runs before the static block below.
     */
    private static final Object[] resolvedCells = new Object[5];

    static {
        // Must be assigned before initTables, which writes entry 1 of this array.
        decodedNames = new String[5];
        // Fills slot values before any lookup can run, because the lookups read these tables on
        // first use.
        initTables();
    }

    /**
     * Returns the bootstrap handle cached in slot 1 of the shared cell array, looking it up only
     * when the slot is empty; the lookup type matches bootstrapCallSite's signature.
     */
    private static MethodHandle bootstrapHandle() {
        final CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell != null) {
            return (MethodHandle) cell.get();
        }
        MethodHandle bootstrap;
        try {
            bootstrap = MethodHandles.lookup().findStatic(DeadlineNotifier.class, "", bootstrapType());
        } catch (ReflectiveOperationException error) {
            bootstrap = null;
            // A reflective failure is turned into a LinkageError and cached, so this call and each
            // later call rethrow the same error instead of retrying.
            return (MethodHandle) CallSiteCell.keep(1, bootstrap, CallSiteCell.failure(error)).get();
        } catch (LinkageError error) {
            bootstrap = null;
            return (MethodHandle) CallSiteCell.keep(1, bootstrap, error).get();
        }
        return (MethodHandle) CallSiteCell.keep(1, bootstrap, null).get();
    }

    // Resolves an encoded string through a lazily bootstrapped call site.
    private static String lookupString0(final int index, final long key) {
        // Slot 0 holds the call site for this method; once it is filled, every later call reuses
        // the same site.
        final CallSiteCell cell = CallSiteCell.cells.get(0);
        CallSite site;
        if (cell != null)
            site = (CallSite) cell.get();
        else
            try {
                // Runs the bootstrap with this class's own lookup and the (int, long) String site
                // type, then publishes the result; if another thread won the race, its site is
                // returned instead.
                site = (CallSite) CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null).get();
            } catch (LinkageError error) {
                // A linkage failure is stored in the slot too, so the get() call rethrows it now
                // and on each later call.
                site = (CallSite) CallSiteCell.keep(0, null, error).get();
            }
        try {
            // invokeExact needs the exact static types (int, long) returning String, matching
            // stringSiteType; any other signature throws WrongMethodTypeException.
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Rethrows the throwable without wrapping; the return below never runs and exists only
            // to satisfy the compiler.
            CallSiteCell.pass(t);
            return null;
        }
    }

    /**
     * Works like lookupString0, but keeps its call site in slot 2.
     */
    private static String lookupString1(final int index, final long key) {
        final CallSiteCell cell = CallSiteCell.cells.get(2);
        CallSite site;
        if (cell != null)
            site = (CallSite) cell.get();
        else
            try {
                site = (CallSite) CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null).get();
            } catch (LinkageError error) {
                site = (CallSite) CallSiteCell.keep(2, null, error).get();
            }
        try {
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            CallSiteCell.pass(t);
            return null;
        }
    }

    /**
     * Works like lookupString0, but keeps its call site in slot 3.
     */
    private static String lookupString2(final int index, final long key) {
        final CallSiteCell cell = CallSiteCell.cells.get(3);
        CallSite site;
        if (cell != null)
            site = (CallSite) cell.get();
        else
            try {
                site = (CallSite) CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null).get();
            } catch (LinkageError error) {
                site = (CallSite) CallSiteCell.keep(3, null, error).get();
            }
        try {
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            CallSiteCell.pass(t);
            return null;
        }
    }

    /**
     * Works like lookupString0, but keeps its call site in slot 4.
     */
    private static String lookupString3(final int index, final long key) {
        final CallSiteCell cell = CallSiteCell.cells.get(4);
        CallSite site;
        if (cell != null)
            site = (CallSite) cell.get();
        else
            try {
                site = (CallSite) CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null).get();
            } catch (LinkageError error) {
                site = (CallSite) CallSiteCell.keep(4, null, error).get();
            }
        try {
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            CallSiteCell.pass(t);
            return null;
        }
    }

    /**
     * Works like lookupString0, but keeps its call site in slot 5.
     */
    private static String lookupString4(final int index, final long key) {
        final CallSiteCell cell = CallSiteCell.cells.get(5);
        CallSite site;
        if (cell != null)
            site = (CallSite) cell.get();
        else
            try {
                site = (CallSite) CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null).get();
            } catch (LinkageError error) {
                site = (CallSite) CallSiteCell.keep(5, null, error).get();
            }
        try {
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            CallSiteCell.pass(t);
            return null;
        }
    }

    /**
     * Creates a MutableCallSite whose first target gathers all call arguments into an Object[] and
     * passes them, after the lookup, the site itself, the kind string and the type, to the handle
     * from invokeBootstrapHandle.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String kind, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // asCollector packs the site's arguments into an array, insertArguments binds the four
            // leading values, and explicitCastArguments adapts the Object result and array input
            // to the site's exact type so setTarget accepts it.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            return site;
        } catch (Exception e) {
            // The message carries the kind and the type so a failed link can be traced to its
            // site.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // Decodes the table entry selected by the key in place and returns its slot.
    private static int decodeIndex(long key) {
        // The top 18 bits of the key pick the table slot, so the key must yield an index below 5
        // or the array access throws.
        int idx = (int) (key >>> 46);
        // A slot already decoded is returned at once, so decoding happens once per slot.
        if (decodedNames[idx] != null) return idx;
        Object v = resolvedCells[idx];
        // Slots preset with a resolved object, such as slot 1, need no decoding.
        if (!(v instanceof String)) return idx;
        String blob = (String) v;
        int off = 0;
        // Bits 42 to 47 select a base offset from this fixed table; every 6-bit value has a case,
        // with 63 taking the default.
        switch ((int) ((key >>> 42) & 63L)) {
            case 0: off = 16; break;
            case 1: off = 61; break;
            case 2: off = 14; break;
            case 3: off = 62; break;
            case 4: off = 58; break;
            case 5: off = 12; break;
            case 6: off = 47; break;
            case 7: off = 28; break;
            case 8: off = 3; break;
            case 9: off = 13; break;
            case 10: off = 41; break;
            case 11: off = 31; break;
            case 12: off = 27; break;
            case 13: off = 35; break;
            case 14: off = 37; break;
            case 15: off = 45; break;
            case 16: off = 10; break;
            case 17: off = 38; break;
            case 18: off = 36; break;
            case 19: off = 60; break;
            case 20: off = 23; break;
            case 21: off = 56; break;
            case 22: off = 8; break;
            case 23: off = 9; break;
            case 24: off = 57; break;
            case 25: off = 24; break;
            case 26: off = 49; break;
            case 27: off = 42; break;
            case 28: off = 33; break;
            case 29: off = 59; break;
            case 30: off = 39; break;
            case 31: off = 63; break;
            case 32: off = 26; break;
            case 33: off = 43; break;
            case 34: off = 29; break;
            case 35: off = 50; break;
            case 36: off = 51; break;
            case 37: off = 11; break;
            case 38: off = 30; break;
            case 39: off = 22; break;
            case 40: off = 34; break;
            case 41: off = 18; break;
            case 42: off = 4; break;
            case 43: off = 0; break;
            case 44: off = 52; break;
            case 45: off = 44; break;
            case 46: off = 46; break;
            case 47: off = 19; break;
            case 48: off = 40; break;
            case 49: off = 6; break;
            case 50: off = 5; break;
            case 51: off = 7; break;
            case 52: off = 53; break;
            case 53: off = 2; break;
            case 54: off = 20; break;
            case 55: off = 17; break;
            case 56: off = 55; break;
            case 57: off = 25; break;
            case 58: off = 54; break;
            case 59: off = 48; break;
            case 60: off = 1; break;
            case 61: off = 15; break;
            case 62: off = 32; break;
            default: off = 21; break;
        }
        final int base = off;
        int[] keys = new int[6];
        for (int i = 0; i < 6; i++) {
            // Six 7-bit fields, at shifts 35, 28, 21, 14, 7 and 0, each have the base subtracted
            // modulo 128; for example a field of 5 with base 16 gives (5 - 16 + 128) & 127 = 117.
            keys[i] = (((int) (key >>> (35 - 7 * i)) & 127) - base + 128) & 127;
        }
        char[] text = blob.toCharArray();
        for (int i = 0; i < text.length; i++) {
            int mask = keys[i % keys.length];
            // A zero mask stops decoding, leaving the rest of the characters as they are;
            // otherwise the six masks repeat in turn along the text.
            if (mask == 0) break;
            text[i] = (char) (text[i] ^ mask);
        }
        // Caching the decoded text before returning is what lets the early return at the top skip
        // later work.
        decodedNames[idx] = new String(text);
        return idx;
    }

    /**
     * Slots 0, 2, 3 and 4 start as String, marking them as still to be decoded; slot 1 starts
     * resolved as the primitive int class.
     */
    private static void initTables() {
        Object[] resolved = resolvedCells;
        resolved[0] = "";
        resolved[1] = int.class;
        // Gives slot 1 a decoded name, so decodeIndex returns early for it.
        decodedNames[1] = ("java/lang/Integer");
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * Loads the class named by the decoded slot text the first time, then returns the cached
     * Class; a slot holding a Method or Field here would fail the final cast.
     */
    private static Class resolveClass(long key) {
        int idx = decodeIndex(key);
        Object v = resolvedCells[idx];
        try {
            if (v instanceof String) {
                // Class.forName uses the caller's class loader and runs the class's static
                // initialisation.
                Class cls = Class.forName(decodedNames[idx]);
                resolvedCells[idx] = cls;
                return cls;
            }
        } catch (Exception e) {
            // Any loading failure is rethrown unchecked with only the original exception's text,
            // so its stack trace is lost.
            throw new RuntimeException(e.toString());
        }
        return (Class) v;
    }

    /**
     * Matches a name, an identical return type and identical parameter types with no subtype
     * matching, returning the first match in getDeclaredMethods order or null.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class retType, int paramCount, Class[] paramTypes) {
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getReturnType() == retType) {
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length == paramCount) {
                    boolean match = true;
                    for (int j = 0; j < paramCount; j++) {
                        if (pt[j] != paramTypes[j]) { match = false; break; }
                    }
                    if (match) return m;
                }
            }
        }
        return null;
    }

    /**
     * Searches the class, then each superinterface depth first, and returns the first match or
     * null.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class retType, int paramCount, Class[] paramTypes) {
        Method m = findDeclaredMethod(cls, name, retType, paramCount, paramTypes);
        if (m != null) return m;
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                m = findMethodInHierarchy(ifaces[i], name, retType, paramCount, paramTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Resolves the method described by the decoded slot text and caches it in the slot; each type
     * inside the text is a base-36 key passed back to resolveClass.
     */
    private static Method resolveMethod(long key) {
        int idx = decodeIndex(key);
        Object v = resolvedCells[idx];
        if (!(v instanceof String)) return (Method) v;
        String s = decodedNames[idx];
        // Parse "owner\bname\bparam1\b...\bretType\b"
        int pos = s.indexOf('\b');
        // The text before the first backspace is the owner's key; every later part must be
        // followed by a backspace, or the substring calls below throw.
        Class owner = resolveClass(Long.parseLong(s.substring(0, pos), 36));
        pos++;
        int next = s.indexOf('\b', pos);
        String name = s.substring(pos, next);
        // Count params
        int n = -1;
        int p = next;
        // Counts the parts after the name; for owner, name, one parameter and a return type, each
        // followed by a backspace, the loop leaves n at 2, so paramCount becomes 1.
        while (true) {
            n++; p++;
            p = s.indexOf('\b', p);
            if (p <= -1) break;
        }
        // Last part is retType, rest are params
        int paramCount = n - 1;
        Class[] params = new Class[paramCount];
        Class retType = null;
        p = next + 1;
        for (int i = 0; i < n; i++) {
            int end = s.indexOf('\b', p);
            Class c = resolveClass(Long.parseLong(s.substring(p, end), 36));
            if (i < paramCount) params[i] = c;
            else retType = c;
            p = end + 1;
        }
        // Look up through class hierarchy
        Class cls = owner;
        // Walks up the superclass chain, searching declared methods at each level, and stops after
        // checking Object.
        while (true) {
            Method m = findDeclaredMethod(cls, name, retType, paramCount, params);
            if (m != null) { resolvedCells[idx] = m; return m; }
            if (cls.getName().equals("java.lang.Object")) break;
            cls = cls.getSuperclass();
            // A null superclass ends the walk after switching to the class resolved from a fixed
            // key.
            if (cls == null) { cls = resolveClass(216835332671039L); break; }
        }
        // Check interfaces
        cls = owner;
        // If no class declares the method, searches the interfaces of each class in the chain,
        // deepest class first.
        while (true) {
            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    Method m = findMethodInHierarchy(ifaces[i], name, retType, paramCount, params);
                    if (m != null) { resolvedCells[idx] = m; return m; }
                }
            }
            if (cls.getName().equals("java.lang.Object")) break;
            cls = cls.getSuperclass();
            if (cls == null) cls = resolveClass(216835332671039L);
        }
        // The failure message lists the owner, return type, name and parameter types in
        // declaration form.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
          .append(retType.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < paramCount; i++) {
            sb.append(params[i].getName());
            if (i + 1 < paramCount) sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    /**
     * Needs an exact name and an identical field type, and returns the first match or null.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {
        for (Field f : cls.getDeclaredFields()) {
            if (f.getName().equals(name) && f.getType() == type) return f;
        }
        return null;
    }

    /**
     * Searches the type, then its superinterfaces depth first.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        Field f = findDeclaredField(cls, name, type);
        if (f != null) return f;
        Class[] ifaces = cls.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findFieldInHierarchy(ifaces[i], name, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Resolves a field the way resolveMethod resolves a method, but the text has exactly three
     * parts and the type key runs to the end with no trailing backspace.
     */
    private static Field resolveField(long key) {
        int idx = decodeIndex(key);
        Object v = resolvedCells[idx];
        if (!(v instanceof String)) return (Field) v;
        String s = decodedNames[idx];
        int pos = s.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(s.substring(0, pos), 36));
        pos++;
        int next = s.indexOf('\b', pos);
        String name = s.substring(pos, next);
        Class type = resolveClass(Long.parseLong(s.substring(next + 1), 36));
        Class cls = owner;
        // At each class in the chain, checks declared fields first and then fields reached through
        // interfaces, before moving to the superclass.
        while (true) {
            Field f = findDeclaredField(cls, name, type);
            if (f != null) { resolvedCells[idx] = f; return f; }
            // check interfaces
            Class[] ifaces = cls.getInterfaces();
            if (ifaces != null) {
                for (int i = 0; i < ifaces.length; i++) {
                    f = findFieldInHierarchy(ifaces[i], name, type);
                    if (f != null) { resolvedCells[idx] = f; return f; }
                }
            }
            if (cls.getName().equals("java.lang.Object")) break;
            cls = cls.getSuperclass();
            // A null superclass is replaced by the class resolved from a fixed key, and the walk
            // continues until it checks Object.
            if (cls == null) cls = resolveClass(216835332671039L);
        }
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
          .append(type.getName()).append(' ').append(name);
        throw new RuntimeException(sb.toString());
    }

    /**
     * The first character of the kind string chooses the handle: four characters give an instance
     * getter, instance setter, static getter or static setter for the resolved field, and any
     * other gives a method handle.
     */
    private static MethodHandle linkMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
        char c = kind.charAt(0);
        MethodHandle handle;
        Method method = null;
        Field field = null;
        try {
            if (c == '\u00d9' || c == 'U' || c == 'C' || c == 'V') {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (c == '\u00d9')
                    handle = lookup.findGetter(owner, name, fieldType);
                else if (c == 'U')
                    handle = lookup.findSetter(owner, name, fieldType);
                else if (c == 'C')
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                else
                    handle = lookup.findStaticSetter(owner, name, fieldType);
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType mType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (c == '$')
                    handle = lookup.findVirtual(owner, name, mType);
                else if (c == '\u00cc')
                    handle = lookup.findStatic(owner, name, mType);
                else
                    handle = lookup.findSpecial(owner, name, mType, owner);
            }
            // The site's last parameter is the long key, which the member itself does not take;
            // dropping it there lets the handle accept the site's full argument list.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder msg = new StringBuilder();
            msg.append(e.getClass().getName()).append(" : ");
            msg.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            msg.append(" : ").append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    /**
     * Handles the first call through a site: it links the member, repoints the site, then finishes
     * this call through the new handle.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
        try {
            // The key is always the last argument, boxed as a Long by the collecting target.
            long key = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = linkMethodHandle(lookup, site, kind, type, key);
            // After setTarget, later calls through this site go straight to the member and never
            // reach this method again.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // Spreading the collected array back into separate arguments completes the call that
            // triggered linking.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable ex) {
            throw CallSiteCell.pass(ex);
        }
    }

    /**
     * Type of the string lookup sites: an int index and a long key, returning String.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Matches bootstrapCallSite's parameters and return type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Matches invokeLinked's parameters and return type.
     */
    private static MethodType invokeSiteType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Same caching scheme as bootstrapHandle, using slot 6 of the shared cell array.
     */
    private static MethodHandle invokeBootstrapHandle() {
        final CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell != null) {
            return (MethodHandle) cell.get();
        }
        MethodHandle bootstrap;
        try {
            bootstrap = MethodHandles.lookup().findStatic(DeadlineNotifier.class, "", invokeSiteType());
        } catch (ReflectiveOperationException error) {
            bootstrap = null;
            return (MethodHandle) CallSiteCell.keep(6, bootstrap, CallSiteCell.failure(error)).get();
        } catch (LinkageError error) {
            bootstrap = null;
            return (MethodHandle) CallSiteCell.keep(6, bootstrap, error).get();
        }
        return (MethodHandle) CallSiteCell.keep(6, bootstrap, null).get();
    }

    private static GameException passThrough(GameException main) {
        return main;
    }

    /**
     * An immutable holder for either a linked value or the LinkageError met while linking it.
     */
    private static final class CallSiteCell {
        /**
         * Seven slots: 0 and 2 to 5 for the string lookup call sites, 1 and 6 for the two
         * bootstrap handles.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // Only the first write to a slot wins; a later caller gets the stored cell, so all
            // threads see one outcome, success or failure.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error each time, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap and checks that it returned a CallSite whose target type equals the
         * requested type in args[2]; Errors pass through and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Runs a bootstrap that must take a Lookup first and at least two parameters, then casts
         * its result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError subclass, falling back to
         * IncompatibleClassChangeError, and returns a LinkageError cause as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set so the original reflective failure stays in the stack trace.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws any throwable without declaring it, since the cast to T is erased; the
         * RuntimeException return type only lets callers write throw pass(t), and the method never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
