/*
 * Resolves fields and methods at run time from long keys and binds them into mutable call sites. A
 * call site built by bootstrap starts with a target that gathers its arguments into an array and
 * calls invokeSite. invokeSite reads the last argument as a key, has resolveHandle turn it into a
 * getter, setter or method handle through resolveField or resolveMethod, installs that handle as
 * the new target and runs the first call through it. Keys index the shared static arrays resolved
 * and decoded: an entry's text is decoded by decodeString on first use, then replaced by the
 * Class, Method or Field it names. Linkage cells cache, one per slot, the looked-up handles, the
 * two (int, long) call sites and any linkage failure, while the public list methods forward to
 * DynamicMember targets set up when an instance is built.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CallSiteBridge3 extends DynamicLinker5 {

    public CallSiteBridge3() {
        super(LinkTarget.COLLECTIONS);
        // The listTarget field initializer has already run here, since instance initializers
        // execute right after the super call; iterableTarget is assigned only at this point.
        iterableTarget = lookupMethod(stringSiteB(163, 312690642518962L), false, ArrayList.class, Iterable.class);
    }

    /**
     * Indexed by the top bits of a key. An entry holds a String while unresolved and is replaced
     * by the Class, Method or Field it names once resolved.
     */
    private static final Object[] resolved = new Object [ 5];
    /**
     * Decoded text for each index, filled by decodeString and read by the resolve methods.
     */
    private static final String[] decoded = new String[ 5];

    static {
        // Seeds the tables during class initialization, before any key can be resolved.
        initTable();
    }

    private static void initTable() {
        // Class.forName cannot load a primitive type, so this entry starts out as int.class with
        // its text already set; decodeString then returns at once and resolveClass hands back the
        // stored Class.
        resolved[     1] = int.class;
        decoded[  1] = "java/lang/Integer";
        // The remaining entries start as Strings, which the resolve methods treat as not yet
        // resolved.
        resolved[     2] = "";
        resolved[     3] = "";
        resolved[     0] = "";
        resolved[     4] = "";
    }

    // Decodes the table entry selected by the key's top bits and returns its index.
    private static int decodeString(long data) {
        // Shifting by 46 leaves the top 18 bits, so a key must carry an index below the arrays'
        // length of 5, or the array access fails.
        int raw = (int) (data >>> 46);
        if (decoded[ raw] != null)
            return raw;
        Object k = resolved[ raw];
        if (!(k instanceof String))
            return raw;
        // Bits 42 to 47 pick one of 64 shifts from the table below; only order 63 falls through to
        // the default case.
        int order = (int) ((data >>> 42) & 63);
        int s;
        switch (order) {
            case 0: s = 22; break;
            case 1: s = 23; break;
            case 2: s = 25; break;
            case 3: s = 12; break;
            case 4: s = 51; break;
            case 5: s = 62; break;
            case 6: s = 11; break;
            case 7: s = 16; break;
            case 8: s = 39; break;
            case 9: s = 53; break;
            case 10: s = 43; break;
            case 11: s = 47; break;
            case 12: s = 7; break;
            case 13: s = 18; break;
            case 14: s = 45; break;
            case 15: s = 3; break;
            case 16: s = 1; break;
            case 17: s = 36; break;
            case 18: s = 41; break;
            case 19: s = 61; break;
            case 20: s = 44; break;
            case 21: s = 5; break;
            case 22: s = 19; break;
            case 23: s = 58; break;
            case 24: s = 30; break;
            case 25: s = 24; break;
            case 26: s = 15; break;
            case 27: s = 20; break;
            case 28: s = 50; break;
            case 29: s = 34; break;
            case 30: s = 59; break;
            case 31: s = 28; break;
            case 32: s = 54; break;
            case 33: s = 6; break;
            case 34: s = 10; break;
            case 35: s = 42; break;
            case 36: s = 49; break;
            case 37: s = 13; break;
            case 38: s = 27; break;
            case 39: s = 26; break;
            case 40: s = 14; break;
            case 41: s = 17; break;
            case 42: s = 33; break;
            case 43: s = 46; break;
            case 44: s = 52; break;
            case 45: s = 9; break;
            case 46: s = 32; break;
            case 47: s = 4; break;
            case 48: s = 40; break;
            case 49: s = 56; break;
            case 50: s = 37; break;
            case 51: s = 63; break;
            case 52: s = 8; break;
            case 53: s = 55; break;
            case 54: s = 57; break;
            case 55: s = 31; break;
            case 56: s = 48; break;
            case 57: s = 60; break;
            case 58: s = 2; break;
            case 59: s = 0; break;
            case 60: s = 38; break;
            case 61: s = 21; break;
            case 62: s = 35; break;
            default: s = 29; break;
        }

        int[] offsets = new int[ 6];
        for (int i = 0; i < 6; i++) {
            // Group i is read at bit 7*(5-i), so group 0 covers bits 35 to 41 and group 5 covers
            // bits 0 to 6. s is subtracted modulo 128: with s = 22 and a group value of 5, d is
            // -17 and wraps to 111.
            int d = (int) ((data >>> (7 * (5 - i))) & 127) - s;
            offsets[ i] = d >= 0 ? d : d + 128;
        }
        char[] chars = ((String) k).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int d = offsets[ i % offsets.length];
            // Offsets repeat every six characters, and the first zero offset ends the loop, so
            // characters from that point on keep their stored values.
            if (d == 0)
                break;
            else
                chars[ i] ^= d;
        }
        // Only the text is cached here; resolved[raw] stays a String so the resolve methods still
        // see the entry as pending.
        decoded[ raw] = new String(chars);
        return raw;
    }

    private static Class resolveClass(long k0) {
        Class r;
        int idx = decodeString(k0);
        Object k = resolved[ idx];
        try {
            // A String entry means the class is not loaded yet: its decoded text goes to
            // Class.forName, and the Class replaces the entry so the next call skips both steps.
            if (k instanceof String) {
                r = Class.forName(decoded[ idx]);
                resolved[ idx] = r;
                return r;
            }
        } catch (Exception e) {
            // Any loading failure surfaces as an unchecked RuntimeException that carries only the
            // exception's text, not the exception itself.
            throw new RuntimeException(e.toString());
        }
        r = (Class) k;
        return r;
    }

    private static Method resolveMethod(long k0) {
        Method r = null;
        int idx = decodeString(k0);
        Object k = resolved[ idx];
        if (k instanceof String) {
            String s = decoded[ idx];
            Class callerClass;
            Class mcl = null;
            // Decoded method text is a run of fields, each ended by char 8: the caller class key
            // in base 36, the member name, then the type keys.
            int s0 = 0, s1 = s.indexOf(8);
            callerClass = resolveClass(Long.parseLong(s.substring(s0, s1), 36));
            s0 = s1 + 1;
            s1 = s.indexOf( 8, s0);
            String nameString = s.substring(s0, s1);
            // counts the type entries that follow the name; the last one is the return type
            int n0 = s1;
            int n1 = -1;
            do {
                n1++;
                n0++;
            } while ((n0 = s.indexOf(8, n0)) > -1);
            // For text laid out as caller, name, A, B, R, each followed by a separator, three
            // separators come after the name's, so n1 is 3 and parameterCount is 2, with A and B
            // as parameters and R as the return type.
            int parameterCount = n1 - 1;
            Class<?>[] sig = new Class<?>[ parameterCount];
            s0 = s1 + 1;
            for (int i = 0; i < n1; i++) {
                int end = s.indexOf( 8, s0);
                mcl = resolveClass(
                        Long.parseLong(s.substring( s0, end), 36));
                if (i < parameterCount)
                    sig[ i] = mcl;
                s0 = end + 1;
            }
            // After the parse loop, mcl holds the last key's class, which findMethod requires as
            // the exact return type.
            Class cc = callerClass;
            // First pass: the declared methods of the caller class and each superclass, stopping
            // once java.lang.Object has been checked.
            while (true) {
                r = findMethod(cc,
                        nameString, mcl, parameterCount, sig);
                if (r != null)
                    break;
                if (cc.getName().equals("java.lang.Object"))
                    break;
                // A class with no superclass, such as an interface or a primitive type, switches
                // cc to the class at a fixed key and ends this pass without searching that class.
                if ((cc = cc.getSuperclass()) == null) {
                    cc = resolveClass(273055216362984L);
                    break;
                }
            }
            // Second pass, run only when the first found nothing: for each class on the same
            // chain, its interfaces and their superinterfaces are searched depth-first.
            if (r == null) {
                cc = callerClass;
                while (true) {
                    Class[] ifacesArray;
                    if ((ifacesArray = cc.getInterfaces()) != null) {
                        for (int i = 0; i < ifacesArray.length; i++) {
                            r = findMethodInHierarchy(ifacesArray[ i], nameString, mcl, parameterCount, sig);
                            if (r != null)
                                break;
                        }
                    }
                    if (r != null)
                        break;
                    if (cc.getName().equals("java.lang.Object"))
                        break;
                    // Here the fixed-key class replaces cc and the loop goes on from it instead of
                    // stopping.
                    if ((cc = cc.getSuperclass()) == null) {
                        cc = resolveClass(273055216362984L);
                    }
                }
                // Only a found method is cached; on a miss the entry stays a String, so a later
                // call repeats the whole search before failing again.
                if (r != null)
                    resolved[ idx] = r;
            } else {
                resolved[ idx] = r;
            }
            if (r == null) {
                // The message lists the caller class, the return type, the name and the parameter
                // types in order.
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchMethodException in ").
                        append(callerClass.getName()).append(' ').
                        append(mcl.getName()).append(' ').append(nameString).append('(');
                for (int i = 0; i < parameterCount; i++) {
                    sb.append(sig[ i].getName());
                    if (i + 1 < parameterCount)
                        sb.append( ", ");
                }
                sb.append(')');
                throw new RuntimeException(sb.toString());
            }
        } else
            r = (Method) k;
        return r;
    }

    private static Field resolveField(long k0) {
        Field resultField = null;
        int idx = decodeString(k0);
        Object k = resolved[ idx];
        if (k instanceof String) {
            String s = decoded[ idx];
            // Field text has three fields: the caller class key and the name, each ended by char
            // 8, then the field type key running to the end of the text.
            int s0, s1 = s.indexOf(8);
            Class callerClass = resolveClass(Long.parseLong(s.substring(0, s1), 36));
            s0 = s1 + 1;
            s1 = s.indexOf( 8, s0);
            String name = s.substring(s0, s1);
            s1 += 1;
            Class fieldClass = resolveClass(Long.parseLong(s.substring( s1), 36));
            Class cc = callerClass;
            // Each step checks the class's own declared fields, then its interfaces recursively,
            // before moving to the superclass, so a match nearer the caller class wins.
            while (true) {
                resultField = findField(cc, name, fieldClass);
                if (resultField != null)
                    break;
                Class[] ifaces = cc.getInterfaces();
                if (ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        resultField = findFieldInHierarchy( ifaces[ i], name, fieldClass);
                        if (resultField != null)
                            break;
                    }
                }
                if (resultField != null)
                    break;
                if (cc.getName().equals("java.lang.Object"))
                    break;
                if ((cc = cc.getSuperclass()) == null) {
                    cc = resolveClass(273055216362984L);
                }
            }
            // As with methods, only a found field replaces the String entry.
            if (resultField != null)
                resolved[ idx] = resultField;
            else {
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").
                        append(callerClass.getName()).
                        append(' ').append(fieldClass.getName()).append(' ').
                        append(name);
                throw new RuntimeException(sb.toString());
            }
        } else
            resultField = (Field) k;
        return resultField;
    }

    // The first character of the name selects the member kind: getter, setter, static getter,
    // static setter, or else a virtual, static or special method.
    private static MethodHandle resolveHandle(MethodHandles.Lookup l, MutableCallSite callSite,
                                              String handleNameString,
                                              MethodType typeSignature, long k0) {
        char c = handleNameString.charAt(0);
        MethodHandle mh = null;
        Field f = null;
        Method m = null;
        try {
            // Codes 186, 109, 237 and 66 choose instance getter, instance setter, static getter
            // and static setter. The handle is looked up from the field's declaring class, name
            // and type through the given lookup.
            if (c == 186 || c == 109 || c == 237 || c == 66) {
                f = resolveField(k0);
                Class<?> definingClass = f.getDeclaringClass();
                String fieldNameString = f.getName();
                Class<?> fieldClass = f.getType();
                if (c == 186)
                    mh = l.findGetter(definingClass, fieldNameString, fieldClass);
                else if (c == 109)
                    mh = l.findSetter(definingClass, fieldNameString, fieldClass);
                else if (c == 237)
                    mh = l.findStaticGetter(definingClass, fieldNameString, fieldClass);
                else
                    mh = l.findStaticSetter(definingClass, fieldNameString, fieldClass);
            } else {
                m = resolveMethod(k0);
                Class<?> definingClass = m.getDeclaringClass();
                String methodNameString = m.getName();
                MethodType ft = MethodType.methodType(
                        m.getReturnType(), m.getParameterTypes());
                // Code 89 gives a virtual handle and 72 a static one; any other code gives a
                // special handle with the declaring class as the caller.
                if (c == 89)
                    mh = l.findVirtual(definingClass, methodNameString, ft);
                else if (c == 72)
                    mh = l.findStatic(definingClass, methodNameString, ft);
                else
                    mh = l.findSpecial(definingClass, methodNameString, ft, definingClass);
            }
            // Call sites carry the key as a final long argument that the member does not take;
            // dropping it at the last position lets the handle accept and ignore it. For a site
            // typed (Object, long)Object, a getter of type (Object)String becomes (Object,
            // long)String.
            mh = MethodHandles.dropArguments(mh, typeSignature.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The report names the exception class, the field or method if one was resolved, and
            // the exception text.
            StringBuilder b = new StringBuilder();
            b.append(e.getClass().getName()).append(" : ").append(
                    f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(b.toString());
        }
        return mh;
    }

    // Resolves the real target on first call, installs it in the call site and invokes it.
    private static Object invokeSite(MethodHandles.Lookup lookup, MutableCallSite callSite, String name,
                                     MethodType callSiteType, Object[] args) {
        try {
            // The key is read from the last argument, so every site linked this way must end in a
            // boxed long.
            MethodHandle mh = resolveHandle(lookup, callSite, name, callSiteType, ((Long) args[args.length - 1]).longValue());
            // explicitCastArguments adapts the handle to the exact call-site type, so later calls
            // reach the member without passing through here again.
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, callSiteType));
            // The spreader unpacks the collected arguments, including the trailing key, which the
            // dropped parameter absorbs.
            return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // rethrow passes on any Throwable unwrapped, including checked exceptions this method
            // does not declare.
            throw rethrow(t);
        }
    }

    /**
     * Depth-first search of a class and its superinterfaces; the first match in getInterfaces
     * order wins, and null means no match anywhere below selfClass.
     */
    private static Method findMethodInHierarchy( Class selfClass, String methodNameString, Class methodReturnType, int parameterCount,
                                                 Class[] parameterTypes) {
        Method m = null;
        Class  ifacesArray[];
        m = findMethod( selfClass, methodNameString, methodReturnType, parameterCount, parameterTypes);
        if (m != null)
            return m;
        if ((ifacesArray = selfClass.getInterfaces()) != null) {
            for (int i = 0; i < ifacesArray.length; i++) {
                m = findMethodInHierarchy( ifacesArray[ i], methodNameString, methodReturnType, parameterCount, parameterTypes);
                if (m != null)
                    break;
            }
        }
        return m;
    }

    /**
     * Same depth-first order as findMethodInHierarchy, applied to fields.
     */
    private static Field findFieldInHierarchy( Class sc, String fieldNameString, Class fieldClass) {
        Field f = findField(sc, fieldNameString, fieldClass);
        if (f != null)
            return f;
        Class[] ifaces = sc.getInterfaces();
        if (ifaces != null) {
            for (int i = 0; i < ifaces.length; i++) {
                f = findFieldInHierarchy( ifaces[ i], fieldNameString, fieldClass);
                if (f != null)
                    break;
            }
        }
        return f;
    }

    /**
     * Scans only the methods declared by sc, so inherited ones are found by the callers walking
     * the hierarchy.
     */
    private static Method findMethod(Class sc, String methodNameString,
                                     Class rc, int parameterCount, Class[] parameterTypes) {
        Method resultMethod = null;
        Method[] methods;
        Class[] mArgs;
        boolean isOk;
        methods = sc.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            // Types are compared with ==, so a subtype or covariant return type does not count as
            // a match.
            if (!(methods[ i].getName().equals(methodNameString) &&
                    methods[ i].getReturnType() == rc))
                continue;
            mArgs = methods[ i].getParameterTypes();
            if (mArgs.length != parameterCount)
                continue;
            isOk = true;
            // Stops at the first parameter whose type differs.
            for (int j = 0; j < parameterCount && isOk; j++)
                isOk = (mArgs[ j] == parameterTypes[ j]);
            if (isOk) {
                resultMethod = methods[ i];
                break;
            }
        }
        return resultMethod;
    }

    /**
     * Returns the first declared field of sc with this exact name and exact type, or null;
     * inherited fields are not checked here.
     */
    private static Field findField( Class sc, String fieldNameString, Class fieldClass) {
        Field[] fields = sc.getDeclaredFields();
        Field resultField = null;
        for (int i = 0; i < fields.length; i++) {
            if (fields[ i].getName().equals(fieldNameString) &&
                    fields[ i].getType() == fieldClass) {
                resultField = fields[ i];
                break;
            }
        }
        return resultField;
    }

    /**
     * Casts whatever iterableTarget returns to ArrayList, so any other result type fails with
     * ClassCastException.
     */
    public ArrayList toArrayList(final Iterable iter) {
        return (ArrayList) iterableTarget.invokeAny( null, iter );
    }

    /**
     * Forwards data to listTarget with a null first argument and casts the result to List.
     */
    public List copyList(final List data) {
        return (List) listTarget.invokeAny( null, data );
    }

    /**
     * Set when an instance is built, after the superclass constructor returns and before the
     * constructor body assigns iterableTarget; both come from the inherited lookupMethod, with
     * text from a linked call site.
     */
    public DynamicMember listTarget =
            lookupMethod(stringSiteA( 162, 312690642518962L), false, List.class, List.class);
    public DynamicMember iterableTarget;

    /**
     * Bootstrap method that links a call site whose target resolves the real member on its first call.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType callSiteType) {
        // The site keeps its declared type from the start; only its target is swapped later by
        // invokeSite.
        MutableCallSite callSite = new MutableCallSite(callSiteType);
        try {
            MethodHandle mt;
            Object [] args = new Object[]{lookup, callSite, name, callSiteType};
            // asCollector packs the site's arguments into the trailing Object[] of the invoke
            // handle, and the four linkage values are then bound in front, leaving a handle that
            // takes exactly the site's arguments.
            mt = invokeHandle().asCollector( Object[].class, callSiteType.parameterCount());
            mt = MethodHandles.insertArguments(mt, 0, args);
            // The casts turn the Object-typed parameters and result into the site's own types,
            // because setTarget rejects a handle whose type differs from the site's.
            mt = MethodHandles.explicitCastArguments(mt, callSiteType);
            callSite.setTarget(mt);
        } catch (Exception e) {
            StringBuffer eb = new StringBuffer();
            eb.append("").append(" : ")
                    .append(name).append(" : ").append(callSiteType.toString());
            throw new RuntimeException(eb.toString(),e);
        }
        return callSite;
    }

    /**
     * The cast to T is unchecked, so the Throwable is thrown unchanged; the RuntimeException
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds one linkage outcome: either a value or the LinkageError that stopped it.
     */
    private final static class Linkage {
        /**
         * Slots 0 and 3 hold the two string call sites, 1 the bootstrap handle and 2 the invoke
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>( 4);

        final Object value;

        final LinkageError failure;

        Linkage(Object result, LinkageError error) {
            value = result;
            failure = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first stored
         * outcome wins and every caller gets that one back.
         */
        static Linkage keep(int index, Object value, LinkageError failure) {
            cells.compareAndSet( index, null, new Linkage( value, failure));
            return cells.get( index);
        }

        /**
         * A cached failure is thrown again on every later call, so linkage is not retried.
         */
        Object get() {
            if (failure == null) {
                return value;
            }

            throw failure;
        }

        /**
         * Runs a bootstrap handle and checks its result: it must be a CallSite whose target type
         * equals arguments[2], the requested type.
         */
        static Object site(MethodHandle factory, Object... arguments) {
            try {
                Object result = factory.invokeWithArguments( arguments);

                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) result).getTarget().type().equals( arguments[ 2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError( t);
            }
        }

        static Object constant(MethodHandle materialiser, Object... arguments) {
            try {
                // Requires a handle with at least two parameters whose first is a Lookup. Its
                // result is sent through an identity handle for the class in arguments[2], which
                // converts it to that type or throws, and such a throw ends up wrapped in
                // BootstrapMethodError.
                if (materialiser.type().parameterCount() < 2 ||
                        materialiser.type().parameterType( 0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity( (Class<?>) arguments[ 2])
                        .invoke( materialiser.invokeWithArguments( arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError( t);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError; a cause that already
         * is a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }

            // The exception types tested below do not overlap, so at most one of them replaces
            // this IncompatibleClassChangeError default.
            LinkageError error = new IncompatibleClassChangeError( cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError( cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError( cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError( cause.getMessage());
            }
            // The error's cause is the original cause when there is one, else the reflective
            // exception itself.
            error.initCause( cause.getCause() == null ? cause : cause.getCause());

            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the call-site methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /**
     * Handle to the bootstrap method that links the string call sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage result = Linkage.cells.get(1);

        // Slot 1 is filled on first need; a lookup failure is stored as well, so get rethrows it
        // on each later call.
        if (result == null) {
            try {
                result = Linkage.keep( 1, MethodHandles.lookup().findStatic( CallSiteBridge3.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                result = Linkage.keep( 1, null, Linkage.failure( cause));
            } catch (LinkageError failure) {
                result = Linkage.keep( 1, null, failure);
            }
        }

        return (MethodHandle) result.get();
    }

    /**
     * The usual bootstrap shape: a Lookup, a name and a MethodType in, a CallSite out; findStatic
     * needs the target method to match it exactly.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] arguments = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, arguments);
    }

    /**
     * Links the call site in cell 0 on first use and invokes it with an int index and a long key.
     */
    private static String stringSiteA(int idx, long data) {
        Linkage result = Linkage.cells.get(0);

        if (result == null) {
            try {
                // The site is linked once and shared through slot 0; site checks that its target
                // type equals siteType().
                result = Linkage.keep( 0, Linkage.site( bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                result = Linkage.keep( 0, null, error);
            }
        }

        try {
            // invokeExact needs the call to match (int, long)String exactly, which the int and
            // long parameters and the String cast provide.
            return (String) ((CallSite) result.get()).getTarget().invokeExact( idx, data);
        } catch (Throwable t) {
            throw Linkage.pass( t);
        }
    }

    /**
     * Links the call site in cell 3 on first use and invokes it with an int index and a long key.
     */
    private static String stringSiteB(int idx, long data) {
        // Works like stringSiteA but with its own site in slot 3, so the two do not share a
        // target.
        Linkage result = Linkage.cells.get(3);

        if (result == null) {
            try {
                result = Linkage.keep( 3, Linkage.site( bootstrapHandle(),
                        MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                result = Linkage.keep( 3, null, error);
            }
        }

        try {
            return (String) ((CallSite) result.get()).getTarget().invokeExact( idx, data);
        } catch (Throwable t) {
            throw Linkage.pass( t);
        }
    }

    /**
     * Shape of both string call sites: an int and a long in, a String out.
     */
    private static MethodType siteType() {
        final Class<?>[] arguments = {int.class, long.class };
        return MethodType.methodType(String.class, arguments);
    }

    /**
     * Handle to the method that resolves and invokes a call site target on first use.
     */
    private static MethodHandle invokeHandle() {
        Linkage result = Linkage.cells.get(2);

        // Slot 2 caches this handle, or its lookup failure, in the same way as slot 1.
        if (result == null) {
            try {
                result = Linkage.keep( 2, MethodHandles.lookup().findStatic( CallSiteBridge3.class, "",
                        invokeType()), null);
            } catch (ReflectiveOperationException cause) {
                result = Linkage.keep( 2, null, Linkage.failure( cause));
            } catch (LinkageError failure) {
                result = Linkage.keep( 2, null, failure);
            }
        }

        return (MethodHandle) result.get();
    }

    /**
     * Matches invokeSite's parameters: the four values bound by bootstrap, then the array of site
     * arguments.
     */
    private static MethodType invokeType() {
        final Class<?>[] arguments = {MethodHandles.Lookup.class, MutableCallSite.class,
                String.class, MethodType.class, Object[].class };
        return MethodType.methodType( Object.class, arguments);
    }

}
