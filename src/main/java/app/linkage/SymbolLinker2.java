/*
 * Links call sites at run time to fields and methods found by reflection, and models a kind and
 * index pair whose availability is checked once at construction. A call site starts on a bootstrap
 * handle. Its first call reads a packed long id from the last argument and decodes that slot's
 * text into a member spec. It resolves owner, name and types through resolveClass, resolveField or
 * resolveMethod, then retargets the site to a direct handle. The static resolved and symbols
 * tables are caches indexed by slot, filled by initTables, and the nested Linkage class memoizes
 * bootstrap handles and call sites, with any linkage error, in four atomic cells.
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
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/** Holds a kind and an index, and whether that kind is available. */
class SymbolLinker2
{
    /**
     * Size of both slot tables; decodeIndex takes the slot from the top bits of an id, so those
     * bits must yield 0 to 4 or the array access throws.
     */
    private static final int MAX_SYMBOLS = 5;

    /**
     * Per-slot cache: a String means the slot is not yet resolved and holds its encoded text,
     * while a Class, Field or Method means lookup already happened and is reused.
     */
    private static final Object[] resolved = new Object[MAX_SYMBOLS];
    /**
     * Decoded text per slot; a non-null entry makes decodeIndex return at once, so a decoded slot
     * is not decoded again.
     */
    private static final String[] symbols = new String[MAX_SYMBOLS];

    /**
     * Set only in the constructor and read by isReady.
     */
    private boolean ready;

    int kind;
    int index;

    static {
        // Runs initTables before any static method reads the tables, so every slot starts with
        // either a String marker or a preset value.
        initTables();
    }

    private SymbolLinker2(int kind, int index)
    {
        this.kind = kind;
        this.index = index;
        boolean available;
        try {
            // Kind 0 counts as available without asking the registry; any other kind is looked up
            // and its enabled flag copied once, so later registry changes are not reflected in
            // ready.
            available = kind == 0 || KindRegistry.get(kind).isEnabled();
        }
        catch (GameException e) {
            // passThrough hands back the same exception, so the caller sees the registry's failure
            // unchanged.
            throw passThrough(e);
        }
        ready = available;
    }

    /**
     * Returns its argument; used in throw expressions in the constructor and equals.
     */
    private static GameException passThrough(GameException ex) {
        return ex;
    }

    /**
     * Builds a mutable call site whose first target sends every call into the handle from
     * Linkage.callSiteBootstrap. asCollector packs the site's parameters into an Object[],
     * insertArguments binds lookup, the site itself, name and type in front, and
     * explicitCastArguments adapts the result to the site's type. For a site of type
     * (Object,long)Object, the bound handle takes two values and passes them on as one two-element
     * array. Failures are wrapped in a RuntimeException naming the site and type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        MethodHandle bootstrap;
        MethodHandle target;
        MutableCallSite callSite = new MutableCallSite(type);

        try
        {
            // The handle is looked up once and cached in Linkage cell 3; a lookup failure is
            // cached too and rethrown here on every later call.
            bootstrap = Linkage.callSiteBootstrap();
            target = MethodHandles.insertArguments(
                    bootstrap.asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
            target = MethodHandles.explicitCastArguments(target, type);
            // The site must have a target before it is returned; the bridge receives the site
            // itself and can retarget it later.
            callSite.setTarget(target);
            return callSite;
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Slot 1 is preset to int.class together with its text, so it resolves without decoding; the
     * other slots hold String markers that decodeIndex and the resolvers treat as not yet
     * resolved.
     */
    private static void initTables() {
        resolved[0] = "";
        resolved[1] = int.class;
        symbols[1] = "java/lang/Integer";

        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /** Resolves the member for a call site, links it, and invokes it with the given arguments. */

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite,
                                                     String symbol, MethodType type, Object[] args)
    {
        long symbolId;
        MethodHandle linked;

        linked = null;
        // The last argument must be a boxed Long carrying the packed symbol id; the site type ends
        // with a long parameter for it, and any other value fails the cast.
        symbolId = ((Long)args[args.length - 1]).longValue();

        try
        {
            // Resolution and retargeting happen before this first call runs, so later calls
            // through the site go straight to the member handle and skip this method.
            linked = resolveHandle(lookup, callSite, symbol, type, symbolId);
            // explicitCastArguments adapts the resolved handle, which already ignores the trailing
            // long, to the site's exact type.
            callSite.setTarget(MethodHandles.explicitCastArguments(linked, type));
            // asSpreader turns the collected array back into positional arguments for this first
            // call; args.length equals the site's parameter count, trailing id included.
            linked = linked.asSpreader(Object[].class, args.length);
            return linked.invoke(args);
        }
        catch (Throwable e) {
            // Any throwable, checked or not, leaves unwrapped through rethrow.
            throw rethrow(e);
        }
    }

    /**
     * Throws t as is while the compiler sees an unchecked type parameter; the RuntimeException
     * return type only lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /** Decodes the symbol in the slot named by the id, caches it, and returns the slot. */
    private static int decodeIndex(long symbolId) {
        int slot;
        String symbol;
        int typeId;
        int[] keys;
        int base;

        base = 0;
        // Bits 46 and up select the slot; for example an id of 3L << 46 gives slot 3.
        slot = (int)(symbolId >>> 46);

        // Already decoded, so the text is not touched again; slot 1 returns here from the start
        // because initTables fills its text.
        if (symbols[slot] != null) {
            return slot;
        }

        Object cached = resolved[slot];
        // A slot that already holds a resolved member has nothing to decode.
        if (!(cached instanceof String)) {
            return slot;
        }
        symbol = (String)cached;

        // Bits 42 to 47 give a six-bit type id from 0 to 63; its top two bits overlap the slot
        // bits at 46 and 47.
        typeId = (int)((symbolId >>> 42) & 0x3F);

        // Maps the type id to a base offset subtracted from every key; id 63 falls to the default.
        switch (typeId) {
            case  0: base =  3; break;
            case  1: base = 44; break;
            case  2: base = 56; break;
            case  3: base = 43; break;
            case  4: base =  6; break;
            case  5: base = 58; break;
            case  6: base = 19; break;
            case  7: base = 54; break;
            case  8: base = 33; break;
            case  9: base = 30; break;
            case 10: base = 23; break;
            case 11: base = 41; break;
            case 12: base = 36; break;
            case 13: base = 50; break;
            case 14: base = 62; break;
            case 15: base = 39; break;
            case 16: base = 11; break;
            case 17: base = 29; break;
            case 18: base =  8; break;
            case 19: base = 57; break;
            case 20: base =  5; break;
            case 21: base =  4; break;
            case 22: base = 48; break;
            case 23: base = 63; break;
            case 24: base = 22; break;
            case 25: base = 59; break;
            case 26: base = 38; break;
            case 27: base = 16; break;
            case 28: base = 42; break;
            case 29: base = 18; break;
            case 30: base = 52; break;
            case 31: base = 31; break;
            case 32: base = 13; break;
            case 33: base =  0; break;
            case 34: base = 49; break;
            case 35: base =  2; break;
            case 36: base = 26; break;
            case 37: base =  7; break;
            case 38: base = 27; break;
            case 39: base = 17; break;
            case 40: base = 34; break;
            case 41: base = 14; break;
            case 42: base = 47; break;
            case 43: base = 32; break;
            case 44: base = 15; break;
            case 45: base = 40; break;
            case 46: base = 25; break;
            case 47: base = 37; break;
            case 48: base = 20; break;
            case 49: base = 24; break;
            case 50: base = 46; break;
            case 51: base =  1; break;
            case 52: base = 53; break;
            case 53: base = 60; break;
            case 54: base = 21; break;
            case 55: base = 45; break;
            case 56: base = 61; break;
            case 57: base = 28; break;
            case 58: base =  9; break;
            case 59: base = 10; break;
            case 60: base = 12; break;
            case 61: base = 51; break;
            case 62: base = 55; break;
            default: base = 35; break;
        }

        // Six 7-bit fields are read from bits 35 down to 0, highest first, and each is lowered by
        // base modulo 128. With base 3 from type id 0, a field of 1 becomes 1 - 3 = -2 and then
        // 126, while a field of 3 becomes key 0.
        keys = new int[6];
        int i = 0;

        while (i < 6) {
            long mask2;
            int value;

            int shift = (5 - i) * 7;
            long mask = 0x7FL << shift;
            mask2 = symbolId & mask;
            value = (int)(mask2 >>> shift);
            value = value - base;

            if (value < 0) {
                // Wraps negatives into 0 to 127 so each key stays within seven bits.
                value += 127 + 1;
            }
            keys[i] = value;
            i++;
        }

        char[] encoded = symbol.toCharArray();

        // Each character is XORed with the keys in turn, cycling every six characters; a zero key
        // stops decoding and leaves that character and the rest as they were.
        for (int j = 0; j < encoded.length; j++) {
            int decodeValue = keys[j % keys.length];
            if (decodeValue == 0) {
                break;
            }
            encoded[j] = (char)(encoded[j] ^ decodeValue);
        }
        symbol = new String(encoded);
        // The decoded text is stored, but resolved keeps its String, so callers still see the slot
        // as unresolved and go on to parse the text.
        symbols[slot] = symbol;
        return slot;
    }

    /**
     * Matches name and exact declared type among the owner's own fields only, private ones
     * included; returns null when none match, so inherited fields depend on the callers' walks.
     */
    private static Field findDeclaredField(Class<?> owner, String fieldName, Class<?> fieldType) {
        Field[] declared;
        int index;

        declared = owner.getDeclaredFields();

        index = 0;
        while (index < declared.length) {
            Field current;

            current = declared[index];
            if (current.getName().equals(fieldName) && current.getType() == fieldType) {
                return current;
            }
            index++;
        }
        return null;
    }

    /**
     * Decodes the slot for the id, then parses text made of owner, name and type separated by
     * character 8, where owner and type are base-36 ids passed to resolveClass; a token such as
     * "10" parses to 36. The search walks from the owner up the superclass chain, checking each
     * class's own fields and then, through findField, its interfaces depth first. The first match
     * is cached in resolved and returned.
     */
    private static Field resolveField(long symbolId) {
        String spec;
        int idx;
        int pos;
        String ownerToken;
        String name;
        String descToken;
        Class<?> owner;
        Class<?> descriptor;
        Field field;
        Object cached;

        field = null;
        idx = decodeIndex(symbolId);

        cached = resolved[idx];
        // A resolved slot returns its cached entry; the cast fails if that slot holds a different
        // kind of member.
        if (!(cached instanceof String)) {
            return (Field)cached;
        }

        spec = symbols[idx];

        pos = spec.indexOf((char)8);
        ownerToken = spec.substring(0, pos);
        owner = resolveClass(Long.parseLong(ownerToken, 36));

        pos = pos + 1;
        int nameEnd = spec.indexOf((char)8, pos);
        name = spec.substring(pos, nameEnd);

        nameEnd += 1;
        // The type token runs to the end of the text, so no trailing separator is needed here.
        descToken = spec.substring(nameEnd);
        descriptor = resolveClass(Long.parseLong(descToken, 36));

        Class<?> lookupOwner = owner;
        while (true) {
            field = findDeclaredField(lookupOwner, name, descriptor);
            if (field != null) {
                resolved[idx] = field;
                return field;
            }

            Class<?>[] ifaces = lookupOwner.getInterfaces();
            if (ifaces != null) {
                int i = 0;
                while (i < ifaces.length) {
                    Field iface = findField(ifaces[i], name, descriptor);
                    if (iface != null) {
                        resolved[idx] = iface;
                        return iface;
                    }
                    i++;
                }
            }

            // java.lang.Object ends the walk once its own fields and interfaces have been checked.
            if (lookupOwner.getName().equals("java.lang.Object")) {
                break;
            }

            lookupOwner = lookupOwner.getSuperclass();
            // getSuperclass returns null for interfaces and primitive types; the walk then
            // continues from the class the fixed id resolves to instead of stopping.
            if (lookupOwner == null) {
                lookupOwner = resolveClass(212349497811005L);
            }
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchFieldException in ");
        buffer.append(owner.getName());
        buffer.append(' ');
        buffer.append(descriptor.getName());
        buffer.append(' ');
        buffer.append(name);

        // No match anywhere: the message names owner, field type and field name.
        throw new RuntimeException(buffer.toString());
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        boolean differsIndex;

        differsIndex = false;
        try {
            if (this == o) {
                return true;
            }

            try {
                // Comparing getClass means an instance of a subclass never equals an instance of
                // this class.
                if (o == null || getClass() != o.getClass()) {
                    return false;
                }
            }
            catch (GameException e) {
                throw passThrough(e);
            }

            SymbolLinker2 other = (SymbolLinker2)o;

            try {
                // From game version 35 on, equality depends on kind alone, so two instances with
                // the same kind and different indexes are equal; earlier versions compare both
                // fields.
                if (( GameVersion.current() >= 35)) {
                    differsIndex = (kind != other.kind);
                    return !differsIndex;
                }
            }
            catch (GameException e) {
                throw passThrough(e);
            }

             try {
                 try {
                     if (kind != other.kind) {
                         return false;
                     }

                     if (index != other.index) {
                         return false;
                     }
                 }
                 catch (GameException e) {
                     throw passThrough(e);
                 }

                 return true;
             }
             catch (GameException e) {
                 throw passThrough(e);
             }
         }
         catch (GameException e) {
             throw passThrough(e);
         }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines kind and index, in that order, through Objects.hash.
        return Objects.hash(kind, index);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Joins the text of two string call sites, each linked once and cached, with kind and
        // index, and closes with a brace.
        return invokeStringA(4976, 313324716705186L) + this.kind + invokeStringB(4977, 313324716705186L) + this.index + '}';
    }

    /**
     * Decodes the slot and on the first request loads the class by the decoded name with
     * Class.forName, caching the Class in resolved; later calls return the cache. A preset slot
     * such as slot 1 returns int.class without loading. Load failures become a RuntimeException
     * carrying only the cause's text.
     */
    private static Class<?> resolveClass(long symbolId) {
        int idx;
        Class<?> resolvedClass;
        Object cached;

        idx = decodeIndex(symbolId);

        cached = resolved[idx];
        try {
            if ((cached instanceof String)) {
                resolvedClass = Class.forName(symbols[idx]);
                resolved[idx] = resolvedClass;
                return resolvedClass;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>)cached;
    }

    /**
     * Returns the first of the owner's own methods with the same name, the identical return type
     * and the identical parameter types in order. Every comparison is by Class identity, so a
     * subtype or boxed type does not match; returns null when nothing fits.
     */
    private static Method findDeclaredMethod(Class<?> owner, String methodName,
                                                    Class<?> returnType, int paramCount,
                                                    Class<?>[] paramTypes) {
        Method[] methods;
        int idx;

        methods = owner.getDeclaredMethods();

        idx = 0;
        while (idx < methods.length) {
            Method candidate;
            Class<?>[] candidateParams;

            candidate = methods[idx];
            if (!candidate.getName().equals(methodName) || candidate.getReturnType() != returnType) {
                idx++;
                continue;
            }

            candidateParams = candidate.getParameterTypes();
            if (candidateParams.length != paramCount) {
                idx++;
                continue;
            }

            int paramIdx = 0;
            while (paramIdx < paramCount) {
                if (candidateParams[paramIdx] != paramTypes[paramIdx]) {
                    break;
                }
                paramIdx++;
            }
            // paramIdx stopped early, so some parameter differed and the next candidate is tried.
            if (paramIdx < paramCount) {
                idx++;
                continue;
            }

            return candidate;
        }
        return null;
    }

    /**
     * Accepts options but ignores them and delegates to the two-argument constructor.
     */
    SymbolLinker2(int mode, int slot, ResolveOptions options)
    {
        this(mode, slot);
    }

    /**
     * Searches the owner's own methods, then its interfaces depth first in declared order,
     * returning the first match or null; superclasses are not visited here.
     */
    private static Method findMethod(Class<?> owner, String methodName, Class<?> returnType,
                                            int paramCount, Class<?>[] paramTypes) {
        Method found;

        found = findDeclaredMethod(owner, methodName, returnType, paramCount, paramTypes);
        if (found != null) {
            return found;
        }

        Class<?>[] interfaces;
        interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int i1 = 0;
            while (i1 < interfaces.length) {
                found = findMethod(interfaces[i1], methodName, returnType, paramCount, paramTypes);
                if (found != null) {
                    return found;
                }
                i1++;
            }
        }
        return null;
    }

    /**
     * Parses decoded text made of owner, name, zero or more parameter type tokens and a return
     * type token, each followed by character 8, with owner and types as base-36 ids resolved
     * through resolveClass. It searches the owner's superclass chain for a declared method first,
     * then the interfaces of each class in that chain, and caches the first match in resolved.
     */
    private static Method resolveMethod(long typeId) {
        int separator;
        int additionalSeparators;
        int pos;
        String descToken;
        String methodName;
        String spec;
        Class<?> owner;
        Class<?> returnType;
        Method result;
        int slot;
        Object cached;

        slot = decodeIndex(typeId);

        cached = resolved[slot];
        if (!(cached instanceof String)) {
            return (Method)cached;
        }

        spec = symbols[slot];

        pos = 0;
        separator = spec.indexOf((char)8);
        String ownerToken = spec.substring(pos, separator);
        owner = resolveClass(Long.parseLong(ownerToken, 36));

        pos = separator + 1;
        separator = spec.indexOf((char)8, pos);
        methodName = spec.substring(pos, separator);

        // Counts the tokens after the name, one per separator found. Owner, name and a return
        // token with its trailing separator make the loop run twice, giving 1 and so no parameter
        // types; two parameters give 3.
        additionalSeparators = -1;
        do {
            additionalSeparators++;
            separator++;
            separator = spec.indexOf((char)8, separator);

        } while (separator > 0);

        // the last token is the return type, the ones before it are the parameter types
        Class<?>[] paramTypes = new Class[additionalSeparators - 1];
        returnType = null;
        // Restarts just after the separator that ends the name.
        separator = pos + methodName.length() + 1;

        int i1 = 0;
        while (i1 < additionalSeparators) {
            pos = separator;
            separator = spec.indexOf((char)8, separator);
            // Each token needs a following separator; a missing one makes indexOf return -1 and
            // substring throw.
            descToken = spec.substring(pos, separator);
            // Every token is resolved into returnType, so after the loop it holds the last token,
            // while the earlier tokens also fill paramTypes.
            returnType = resolveClass(Long.parseLong(descToken, 36));
            if (i1 < paramTypes.length) {
                paramTypes[i1] = returnType;
            }
            i1++;
            separator++;
        }

        // first pass: check current class and superclasses
        Class<?> lookupOwner = owner;
        while (true) {
            result = findDeclaredMethod(lookupOwner, methodName, returnType, paramTypes.length, paramTypes);
            if (result != null) {
                resolved[slot] = result;
                return result;
            }

            if (lookupOwner.getName().equals("java.lang.Object")) {
                break;
            }

            lookupOwner = lookupOwner.getSuperclass();
            // Only an interface or primitive owner reaches null here; the fixed-id class is loaded
            // and cached, but this first pass still ends.
            if (lookupOwner == null) {
                resolveClass(212349497811005L);
                break;
            }
        }

        // The second pass restarts at the owner and checks the interfaces of each class up the
        // chain.
        lookupOwner = owner;
        // second pass: check interfaces for methods
        while (true) {
            Class<?>[] interfaces;

            interfaces = lookupOwner.getInterfaces();
            if (interfaces != null) {
                int i2 = 0;
                while (i2 < interfaces.length) {
                    result = findMethod(interfaces[i2], methodName, returnType, paramTypes.length, paramTypes);
                    if (result != null) {
                        resolved[slot] = result;
                        return result;
                    }
                    i2++;
                }
            }
            if (lookupOwner.getName().equals("java.lang.Object")) {
                break;
            }

            lookupOwner = lookupOwner.getSuperclass();
            if (lookupOwner == null) {
                // Same fallback as in resolveField: a null superclass continues the walk from the
                // fixed-id class.
                lookupOwner = resolveClass(212349497811005L);
            }
        }

        // The message lists owner, return type, name and the comma-separated parameter type names
        // in parentheses.
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ");
        buffer.append(owner.getName());
        buffer.append(' ');
        buffer.append(returnType.getName());
        buffer.append(' ');
        buffer.append(methodName);
        buffer.append('(');
        i1 = 0;
        while (i1 < paramTypes.length) {
            buffer.append(paramTypes[i1].getName());
            i1++;
            if (i1 < paramTypes.length) {
                buffer.append(", ");
            }
        }
        buffer.append(')');

        throw new RuntimeException(buffer.toString());
    }

    /**
     * Checks the owner's own fields, then each interface recursively in declared order;
     * superclasses are left to resolveField's walk.
     */
    private static Field findField(Class<?> owner, String fieldName, Class<?> fieldType) {
        Field field;

        field = findDeclaredField(owner, fieldName, fieldType);
        if (field != null) {
            return field;
        }

        Class<?>[] interfaces;
        interfaces = owner.getInterfaces();
        if (interfaces != null) {
            int i1 = 0;
            while (i1 < interfaces.length) {
                field = findField(interfaces[i1], fieldName, fieldType);
                if (field != null) {
                    return field;
                }
                i1++;
            }
        }

        return null;
    }

    /**
     * @param lookup lookup used to find the member
     * @param callSite mutable call site that may be replaced after linking
     * @param symbol symbol whose first character selects the kind of member access
     * @param type expected method type for the symbol
     * @return resolved member handle for the symbol
     */

    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite,
                                                     String symbol, MethodType type, long symbolId)
    {
        int kind;
        Class<?> owner;
        String name;
        MethodHandle target;
        Field field;
        Method method;

        field = null;
        method = null;
        target = null;
        // The first character's code picks the access: 79, 97, 65 and 206 are field accesses,
        // anything else is a method call.
        kind = symbol.charAt(0);

        try {
            if ((kind == 79) || (kind == 97) || (kind == 65) || (kind == 206)) {
                field = resolveField(symbolId);
                owner = field.getDeclaringClass();
                name = field.getName();
                Class<?> fieldType = field.getType();

                // 79 reads an instance field, 97 writes one, 65 reads a static field, and 206
                // reaches the last branch and writes a static field.
                if (kind == 79) {
                    target = lookup.findGetter(owner, name, fieldType);
                }
                else {
                    if (kind == 97) {
                        target = lookup.findSetter(owner, name, fieldType);
                    }
                    else {
                        if (kind == 65) {
                            target = lookup.findStaticGetter(owner, name, fieldType);
                        }
                        else {
                            target = lookup.findStaticSetter(owner, name, fieldType);
                        }
                    }
                }
            } else {
                method = resolveMethod(symbolId);
                owner = method.getDeclaringClass();
                name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

                // 102 links a virtual call, 252 a static call, and any other code a special call
                // with the owner as caller, subject to the lookup's private-access check.
                if (kind == 102) {
                    target = lookup.findVirtual(owner, name, methodType);
                }
                else if (kind == 252) {
                    target = lookup.findStatic(owner, name, methodType);
                }
                else {
                    target = lookup.findSpecial(owner, name, methodType, owner);
                }
            }

            // The site's last parameter is the long symbol id; dropArguments inserts an ignored
            // long there so the member handle matches the site. For a virtual call with a receiver
            // and one argument, the site has three parameters and the long goes at index 2.
            int last = type.parameterCount() - 1;
            target = MethodHandles.dropArguments(target, last, long.class);
        }
        catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName());
            builder.append(" : ");
            builder.append(field != null ? field.toString() :
                    method != null ? method.toString() : " null ");
            builder.append(" : ");
            builder.append(e.toString());

            throw new RuntimeException(builder.toString());
        }

        return target;
    }

    /**
     * Reports the availability captured at construction.
     */
    boolean isReady() {
        return ready;
    }

    private static final class Linkage
    {
        /**
         * Four memo cells: 0 and 2 hold the two string call sites, 1 the string bootstrap handle
         * and 3 the call site bootstrap handle; a cell stays null until first use.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        /**
         * The callers shown set only one of value and error; get throws error when present.
         */
        private final Object value;
        private final LinkageError error;

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it with
         * args, and passes the result through an identity handle for the class in args[2], which
         * casts it to that class. Errors pass through unchanged; other throwables become a
         * BootstrapMethodError with the cause.
         */
        private static Object constant(MethodHandle bootstrap, Object... args)
        {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Same unchecked rethrow as rethrow in the outer class.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T)t;
        }

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * Turns a reflective exception into the matching linkage error: an existing LinkageError
         * cause is returned as is. Otherwise access, method and field failures map to their Error
         * counterparts and anything else to IncompatibleClassChangeError, keeping the message. The
         * cause is the original cause when present, else the exception itself.
         */
        private static LinkageError failure(ReflectiveOperationException failure)
        {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError error;
            error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() != null ? failure.getCause() : failure);
            return error;
        }

        /**
         * Installs a cell only if the slot is still empty, then returns whatever the slot holds,
         * so racing threads all end up with the first stored result, success or failure.
         */
        private static Linkage keep(int slot, Object value, LinkageError error)
        {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Accepts only a CallSite whose target type equals args[2], the requested MethodType; a
         * null or other result becomes ClassCastException and a mismatch WrongMethodTypeException,
         * both wrapped in BootstrapMethodError.
         */
        private static Object site(MethodHandle bootstrap, Object... args)
        {
            CallSite site;
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (value == null || !(value instanceof CallSite)) {
                    throw new ClassCastException();
                }

                site = (CallSite)value;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Replays a stored failure by throwing the same error object on every call.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Looks the handle up on first use and stores it, or the linkage error, in cell 3; both
         * outcomes are permanent.
         */
        private static MethodHandle callSiteBootstrap()
        {
            Linkage cell = cells.get(3);

            if (cell == null) {
                try {
                    MethodHandle h = MethodHandles.lookup().findStatic(SymbolLinker2.class, "",
                            callSiteBootstrapType());
                    Object value = h;
                    cell = keep(3, value, null);
                 }
                catch (ReflectiveOperationException failure) {
                    cell = keep(3, null, failure(failure));
                } catch (LinkageError error) {
                    cell = keep(3, null, error);
                }
            }
            return (MethodHandle) cell.get();
        }

        /**
         * Same shape as invokeBootstrap's parameters: lookup, call site, name, type and collected
         * arguments, returning Object.
         */
        private static MethodType callSiteBootstrapType()
        {
            Class<?>[] params = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                    Object[].class };
            return MethodType.methodType(Object.class, params);
        }

        /**
         * Standard invokedynamic bootstrap shape: lookup, name and type in, CallSite out.
         */
        private static MethodType stringBootstrapType()
        {
            Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };

            return MethodType.methodType(CallSite.class, params);
        }

        /**
         * Type of both string sites: an int and a long in, a String out; invokeExact callers must
         * match it exactly.
         */
        private static MethodType stringSiteType()
        {
            Class<?>[] params = { int.class, long.class };

            return MethodType.methodType(String.class, params);
        }

        /**
         * Same lazy, write-once pattern as callSiteBootstrap, using cell 1.
         */
        private static MethodHandle stringBootstrap()
        {
            Linkage cell = cells.get(1);

            if (cell == null) {
                try {
                    MethodHandle h = MethodHandles.lookup().findStatic(SymbolLinker2.class, "",
                            stringBootstrapType());
                    cell = keep(1, h, null);
                }
                catch (ReflectiveOperationException failure) {
                    cell = keep(1, null, failure(failure));
                }
                catch (LinkageError error) {
                    cell = keep(1, null, error);
                }
            }
            return (MethodHandle) cell.get();
        }

    }

    /**
     * Builds its call site once through Linkage.site with the string bootstrap and caches it, or
     * the error, in cell 0, then calls the site's current target. invokeExact needs the String
     * cast and the int and long arguments to match stringSiteType exactly. Throwables from the
     * target pass through unwrapped.
     */
    private static String invokeStringA(int callSiteIndex, long seed)
    {
        Linkage cell = Linkage.cells.get(0);

        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object site = Linkage.site(Linkage.stringBootstrap(), lookup, "",
                        Linkage.stringSiteType());
                cell = Linkage.keep(0, site, null);
            }
            catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }
        CallSite site = (CallSite) cell.get();

        try {
            return (String) site.getTarget().invokeExact(callSiteIndex, seed);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same as invokeStringA but with its own site in cell 2, so the two sites are linked and
     * cached independently.
     */
    private static String invokeStringB(int callSiteIndex, long seed)
    {
        Linkage cell = Linkage.cells.get(2);

        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object site = Linkage.site(Linkage.stringBootstrap(), lookup, "",
                        Linkage.stringSiteType());
                cell = Linkage.keep(2, site, null);
            }
            catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        CallSite site = (CallSite) cell.get();

        try {
            return (String) site.getTarget().invokeExact(callSiteIndex, seed);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

}
