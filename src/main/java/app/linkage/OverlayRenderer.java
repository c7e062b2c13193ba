/*
 * Draws a small fixed-size panel that shows a speed value, read from the SpeedTracker the
 * superclass supplies and formatted by a DoubleFormatter. Its text pieces come from four accessors
 * that each take an id and a seed and run a CallSite built once per slot and kept in CallLinkage's
 * shared atomic array. The remaining static helpers resolve classes, fields and methods from
 * descriptors stored in the cache and names arrays, replacing each descriptor with the resolved
 * object so it is parsed only once. createMethodHandle turns a resolved member into a getter,
 * setter or invoker handle, and invokeLinked installs it as a mutable call site's target before
 * running it. The static block fills both arrays before any instance exists.
 */
package app.linkage;

import java.lang.invoke.MethodHandles;

public class OverlayRenderer extends DraggablePanel2 {
    /**
     * Each slot starts as a String descriptor or a Class and is overwritten with the resolved
     * Class, Method or Field after first use, so resolvers test instanceof String to decide
     * whether to parse.
     */
    private static final Object[] cache = new Object[5];
    /**
     * Holds the decoded text for each cache slot; a non-null entry tells decodeIndex that the slot
     * was already decoded.
     */
    private static final String[] names = new String[5];

    /**
     * Runs during construction, after the static block, so the text fetched through slot 0 of
     * CallLinkage is linked on the first instance.
     */
    private DoubleFormatter formatter = new DoubleFormatter(decodeText(5033, 287743076740252L));
    /**
     * Field initializers run after super(SpeedTracker.class) returns, so this cast sees whatever
     * target the superclass holds at that point.
     */
    private SpeedTracker status = (SpeedTracker) getTarget();

    static { initConstants(); }

    /**
     * Checks the type's own declared methods first and then recurses depth-first through its
     * interfaces, returning the first match or null; superclasses are walked by resolveMethod, not
     * here.
     */
    private static java.lang.reflect.Method findMethodInHierarchy(Class targetType, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        java.lang.reflect.Method m = findDeclaredMethod(targetType, methodName, returnType, paramCount, paramTypes);
        if (m != null) return m;
        Class[] interfaces = targetType.getInterfaces();
        if (interfaces != null) {
            for (int i=0; i < interfaces.length; i++) {
                m = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
                if (m != null) return m;
            }
        }
        return null;
    }

    // Decodes the cached descriptor at the index packed into the id, once, and returns that index
    private static int decodeIndex(long instructionId) {
        // The top 18 bits of the id select the slot; the value must fall inside the five-entry
        // arrays or the next line throws ArrayIndexOutOfBoundsException.
        int index = (int) (instructionId >>> 46);
        // Makes decoding happen at most once per slot: a second call returns at once without
        // reading the cache.
        if (names[index] != null) return index;
        Object raw = cache[index];
        // Slots that already hold a Class, Method or Field skip decoding; slot 1 also returns
        // early because names[1] is preset.
        if (!(raw instanceof String)) return index;

        int baseOrdinal;
        // Bits 42 to 47 pick a base from a fixed permutation of 0 to 63; the mask limits the value
        // to 0..63, so the default branch covers only 63.
        switch((int) (instructionId >>> 42 & 0x3F)) {
            case 0: baseOrdinal = 4; break;
            case 1: baseOrdinal = 5; break;
            case 2: baseOrdinal = 29; break;
            case 3: baseOrdinal = 32; break;
            case 4: baseOrdinal = 20; break;
            case 5: baseOrdinal = 35; break;
            case 6: baseOrdinal = 51; break;
            case 7: baseOrdinal = 13; break;
            case 8: baseOrdinal = 40; break;
            case 9: baseOrdinal = 0; break;
            case 10: baseOrdinal = 12; break;
            case 11: baseOrdinal = 23; break;
            case 12: baseOrdinal = 60; break;
            case 13: baseOrdinal = 56; break;
            case 14: baseOrdinal = 16; break;
            case 15: baseOrdinal = 7; break;
            case 16: baseOrdinal = 17; break;
            case 17: baseOrdinal = 42; break;
            case 18: baseOrdinal = 54; break;
            case 19: baseOrdinal = 30; break;
            case 20: baseOrdinal = 44; break;
            case 21: baseOrdinal = 62; break;
            case 22: baseOrdinal = 47; break;
            case 23: baseOrdinal = 49; break;
            case 24: baseOrdinal = 31; break;
            case 25: baseOrdinal = 26; break;
            case 26: baseOrdinal = 43; break;
            case 27: baseOrdinal = 41; break;
            case 28: baseOrdinal = 50; break;
            case 29: baseOrdinal = 58; break;
            case 30: baseOrdinal = 9; break;
            case 31: baseOrdinal = 36; break;
            case 32: baseOrdinal = 61; break;
            case 33: baseOrdinal = 52; break;
            case 34: baseOrdinal = 19; break;
            case 35: baseOrdinal = 33; break;
            case 36: baseOrdinal = 10; break;
            case 37: baseOrdinal = 15; break;
            case 38: baseOrdinal = 25; break;
            case 39: baseOrdinal = 45; break;
            case 40: baseOrdinal = 28; break;
            case 41: baseOrdinal = 22; break;
            case 42: baseOrdinal = 59; break;
            case 43: baseOrdinal = 8; break;
            case 44: baseOrdinal = 39; break;
            case 45: baseOrdinal = 11; break;
            case 46: baseOrdinal = 21; break;
            case 47: baseOrdinal = 63; break;
            case 48: baseOrdinal = 46; break;
            case 49: baseOrdinal = 38; break;
            case 50: baseOrdinal = 2; break;
            case 51: baseOrdinal = 14; break;
            case 52: baseOrdinal = 18; break;
            case 53: baseOrdinal = 6; break;
            case 54: baseOrdinal = 27; break;
            case 55: baseOrdinal = 57; break;
            case 56: baseOrdinal = 55; break;
            case 57: baseOrdinal = 37; break;
            case 58: baseOrdinal = 24; break;
            case 59: baseOrdinal = 3; break;
            case 60: baseOrdinal = 1; break;
            case 61: baseOrdinal = 34; break;
            case 62: baseOrdinal = 48; break;
            default: baseOrdinal = 53; break;
        }

        // Six 7-bit groups are taken from bit 35 down to bit 0 (i = 0 shifts by 35, i = 5 by 0);
        // each is reduced by the base and wrapped into 0..127, for example a group of 3 with base
        // 5 gives 3 - 5 + 128 = 126.
        int[] sequence = new int[6];
        for (int i = 0; i < 6; i++) {
            int step = (int) (instructionId >>> 7 * (5 - i) & 0x7F);
            step -= baseOrdinal;
            if (step < 0) step += 128;
            sequence[i] = step;
        }

        char[] chars = ((String) raw).toCharArray();
        // Character i is XORed with sequence[i % 6], so the six values repeat; the loop stops at
        // the first zero value and leaves the remaining characters as they were.
        for (int i = 0; i < chars.length; i++) {
            int mask = sequence[i % sequence.length];
            if (mask == 0) break;
            chars[i] ^= mask;
        }

        // Only names changes here; the cache slot stays a String until a resolver replaces it with
        // the resolved object.
        names[index] = new String(chars);
        return index;
    }

    /**
     * Builds a call site whose first target collects all call arguments into an Object[] and
     * routes them to invokeLinked with the lookup, site, name and type bound in front;
     * explicitCastArguments adapts that Object-returning handle to the site's declared type, so
     * the first call relinks the site.
     */
    private static java.lang.invoke.CallSite bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType methodType) {
        java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite(methodType);
        try {
            java.lang.invoke.MethodHandle handle = invokeLinkedHandle()
                .asCollector(Object[].class, methodType.parameterCount());
            callSite.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(
                java.lang.invoke.MethodHandles.insertArguments(handle, 0, lookup, callSite, name, methodType),
                methodType
            ));
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
        }
        return callSite;
    }

    // The first character of the name selects the kind of field access or method invocation
    private static java.lang.invoke.MethodHandle createMethodHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite callSite, String name, java.lang.invoke.MethodType methodType, long instructionId) {
        char kind = name.charAt(0);
        java.lang.invoke.MethodHandle handle = null;
        java.lang.reflect.Field f = null;
        java.lang.reflect.Method m = null;
        try {
            if (kind == 'A' || kind == '\u00e5' || kind == '\u00dc' || kind == 'Z') {
                f = resolveField(instructionId);
                Class owner = f.getDeclaringClass();
                String fname = f.getName();
                Class ftype = f.getType();
                if (kind == 'A') {
                    handle = lookup.findGetter(owner, fname, ftype);
                } else if (kind == '\u00e5') {
                    handle = lookup.findSetter(owner, fname, ftype);
                } else if (kind == '\u00dc') {
                    handle = lookup.findStaticGetter(owner, fname, ftype);
                } else {
                    handle = lookup.findStaticSetter(owner, fname, ftype);
                }
            } else {
                m = resolveMethod(instructionId);
                Class owner = m.getDeclaringClass();
                String mname = m.getName();
                java.lang.invoke.MethodType mt = java.lang.invoke.MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (kind == 'f') {
                    handle = lookup.findVirtual(owner, mname, mt);
                } else if (kind == '\u00c4') {
                    handle = lookup.findStatic(owner, mname, mt);
                } else {
                    handle = lookup.findSpecial(owner, mname, mt, owner);
                }
            }
            // The call site passes the long instruction id as its last argument, so a long
            // parameter is dropped at that position; for example a getter of type (Owner)T becomes
            // (Owner,long)T when the site type has two parameters.
            return java.lang.invoke.MethodHandles.dropArguments(
                handle,
                methodType.parameterCount() - 1,
                long.class
            );
        } catch (Exception e) {
            // The message names the exception class, the member resolved so far (or " null " if
            // none) and the exception text; the original exception is not attached as the cause.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }

    }

    /**
     * Matches by exact name, identical return type and identical parameter Class objects, with no
     * subtype widening, and looks only at methods declared on this one type, of any access.
     */
    private static java.lang.reflect.Method findDeclaredMethod(Class targetType, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
        java.lang.reflect.Method[] methods = targetType.getDeclaredMethods();
        for (int i=0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodName) && methods[i].getReturnType() == returnType) {
                Class[] params = methods[i].getParameterTypes();
                if (params.length == paramCount) {
                    boolean match = true;
                    for (int j=0; j < paramCount; j++) {
                        if (params[j] != paramTypes[j]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) return methods[i];
                }
            }
        }
        return null;
    }


    @Override
    public String getLabel() { return decodeLabel(5036, 287743076740252L); }

    /**
     * The last argument is the boxed instruction id; after the handle is built it becomes the
     * site's target so later calls go straight to it, and this first call then runs it with the
     * same arguments spread back out.
     */
    private static Object invokeLinked(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite callSite, String kind, java.lang.invoke.MethodType methodType, Object[] args) {
        try {
            java.lang.invoke.MethodHandle handle = createMethodHandle(lookup, callSite, kind, methodType, ((Long) args[args.length - 1]).longValue());
            callSite.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(handle, methodType));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            // Checked throwables leave unchanged and undeclared through the generic cast in
            // rethrowUnchecked.
            throw rethrowUnchecked(t);
        }
    }


    @Override
    public double getWidth() {
        // The panel width is fixed and does not depend on the text drawn.
        return 20;
    }


    /**
     * Works like findMethodInHierarchy but for fields: declared fields first, then a depth-first
     * walk of the interfaces.
     */
    private static java.lang.reflect.Field findFieldInHierarchy(Class targetType, String fieldName, Class fieldType) {
        java.lang.reflect.Field f = findDeclaredField(targetType, fieldName, fieldType);
        if (f != null) return f;
        Class[] interfaces = targetType.getInterfaces();
        if (interfaces != null) {
            for (int i=0; i < interfaces.length; i++) {
                f = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * A field matches only when both its name and its exact declared type equal the requested
     * ones.
     */
    private static java.lang.reflect.Field findDeclaredField(Class targetType, String fieldName, Class fieldType) {
        java.lang.reflect.Field[] fields = targetType.getDeclaredFields();
        for (int i=0; i < fields.length; i++) {
            if (fields[i].getName().equals(fieldName) && fields[i].getType() == fieldType) return fields[i];
        }
        return null;
    }


    public OverlayRenderer() {

        // Hands SpeedTracker.class to the superclass, which the status field initializer relies on
        // when it casts getTarget().
        super(SpeedTracker.class);

    }


    private static Class resolveClass(long instructionId) {
        // The id is decoded first so that names[index] holds the class name before Class.forName
        // reads it.
        int index = decodeIndex(instructionId);
        Object raw = cache[index];
        Class result;
        try {
            if (raw instanceof String) {
                // The loaded Class replaces the descriptor, so later calls take the cast path
                // below without loading again.
                result = Class.forName(names[index]);
                cache[index] = result;
                return result;
            }
        } catch (Exception e) {
            // A loading failure is rethrown as a RuntimeException that carries only the
            // exception's text.
            throw new RuntimeException(e.toString());
        }
        result = (Class) raw;
        return result;
    }

    // Descriptor holds owner id, method name, parameter type ids and the return type id last, separated by '\b'
    private static java.lang.reflect.Method resolveMethod(long instructionId) {
        int index = decodeIndex(instructionId);
        Object raw = cache[index];
        if (!(raw instanceof String)) return (java.lang.reflect.Method) raw;
        String descriptor = names[index];
        // The first field is a base-36 number that is itself an instruction id for resolveClass;
        // for example "1z" parses as 1 * 36 + 35 = 71.
        int pos = descriptor.indexOf(8);
        Class target = resolveClass(Long.parseLong(descriptor.substring(0, pos), 36));
        pos++;
        int next = descriptor.indexOf(8, pos);
        String methodName = descriptor.substring(pos, next);
        pos = next;
        int count = -1;
        // Counts the type ids after the name, each of which must end with '\b'; for "o\bn\bp\br\b"
        // the loop finds separators after p and r and stops with count 2, that is one parameter
        // and a return type.
        do { count++; pos++; } while ((pos = descriptor.indexOf(8, pos)) > -1);
        Class[] parameterTypes = new Class[count-1];
        Class returnType = null;
        pos = next + 1;
        // Every id is resolved in order and the last one is left in returnType; only the first
        // count - 1 ids go into parameterTypes, so a descriptor with one type id gives a method
        // with no parameters.
        for (int i=0; i < count; i++) {
            int end = descriptor.indexOf(8, pos);
            returnType = resolveClass(Long.parseLong(descriptor.substring(pos, end), 36));
            if (i < count-1) {
                parameterTypes[i] = returnType;
            }
            pos = end + 1;
        }
        Class cls = target;
        // Walks the class chain upward and checks the declared methods at each level, stopping
        // after java.lang.Object; a null superclass, as for an interface, switches to the class at
        // a fixed id and ends this pass.
        while (true) {
            java.lang.reflect.Method method = findDeclaredMethod(cls, methodName, returnType, count-1, parameterTypes);
            if (method != null) {
                cache[index] = method;
                return method;
            }
            if (cls.getName().equals("java.lang.Object")) break;
            cls = cls.getSuperclass();
            if (cls == null) {
                cls = resolveClass(214935654910464L);
                break;
            }
        }
        // The second pass searches the interfaces of each class in the chain depth-first, so a
        // method found on a superclass beats one declared only on an interface.
        cls = target;
        while (true) {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i=0; i < interfaces.length; i++) {
                    java.lang.reflect.Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, count-1, parameterTypes);
                    if (method != null) {
                        cache[index] = method;
                        return method;
                    }
                }
            }
            if (cls.getName().equals("java.lang.Object")) break;
            cls = cls.getSuperclass();
            // When the chain runs out, the walk continues from the class resolved at the fixed id
            // and ends once it reaches java.lang.Object.
            if (cls == null) {
                cls = resolveClass(214935654910464L);
            }
        }
        StringBuffer sbmsg = new StringBuffer();
        // The message lists the target class, the return type, the name and the comma-separated
        // parameter types.
        sbmsg.append("NoSuchMethodException in ").append(target.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int i=0; i < count-1; i++) {
            sbmsg.append(parameterTypes[i].getName());
            if (i+1 < count-1) sbmsg.append(", ");
        }
        sbmsg.append(')');
        throw new RuntimeException(sbmsg.toString());
    }


    @Override
    public double getHeight() {
        // The panel height is fixed, like its width.
        return 50;
    }


    @Override
    public void renderContent() {

        // Fetches a painter at scale 1.0 for each render call instead of keeping one across
        // frames.
        Painter painter = Client.INSTANCE.getPainters().getPainter(1.0, true);
        String formattedSpeed = formatter.formatDouble(status.getSpeed());

        // getSpeed is called a second time here and compared exactly with 0, so only an exact zero
        // gets the alternate text and any tiny non-zero speed is still shown formatted.
        if (status.getSpeed() == 0) {
            formattedSpeed = decodeZeroText(5034, 287743076740252L);
        }

        // The text is drawn offset by 5.0 and 5.5 from the panel's position, in the panel's
        // highlight colour.
        painter.drawCenteredColoredText(formattedSpeed + decodeSuffix(5035, 287743076740252L),
            getPosX() + 5.0,
            getPosY() + 5.5,
            getHighlightColor()
        );

    }


    // Descriptor holds owner id, field name and field type id, separated by '\b'
    private static java.lang.reflect.Field resolveField(long instructionId) {
        // Parses owner id, field name and type id from the slot's descriptor; the type id runs to
        // the end of the string, so unlike method descriptors it needs no trailing separator.
        java.lang.reflect.Field f = null;int index = decodeIndex(instructionId);
        Object raw = cache[index];
        if (!(raw instanceof String)) return (java.lang.reflect.Field) raw;
        String descriptor = names[index];
        int pos = descriptor.indexOf(8);
        Class target = resolveClass(Long.parseLong(descriptor.substring(0, pos), 36));
        pos++;
        int next = descriptor.indexOf(8, pos);
        String fieldName = descriptor.substring(pos, next);
        pos = next+1;
        Class fieldType = resolveClass(Long.parseLong(descriptor.substring(pos), 36));
        Class cls = target;
        while (true) {
            // Each level checks its own fields and then its interfaces before moving to the
            // superclass, so a field on a subclass's interface is found before one declared on a
            // superclass.
            f = findDeclaredField(cls, fieldName, fieldType);
            if (f != null) {
                cache[index] = f;
                return f;
            }
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i=0; i < interfaces.length; i++) {
                    f = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                    if (f != null) {
                        cache[index] = f;
                        return f;
                    }
                }
            }
            // The search ends after java.lang.Object; if the chain breaks first, the class at the
            // fixed id takes over and the walk continues from it.
            if (cls.getName().equals("java.lang.Object")) break;
            cls = cls.getSuperclass();
            if (cls == null) {
                cls = resolveClass(214935654910464L);
            }
        }
        StringBuffer sbmsg = new StringBuffer();
        // The message names the target class, the field type and the field name.
        sbmsg.append("NoSuchFieldException in ").append(target.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
        throw new RuntimeException(sbmsg.toString());
    }

    private static void initConstants() {
        // Slot 1 is preset to int.class with its name set, so decodeIndex skips it and
        // resolveClass returns int.class directly; the other slots hold descriptors decoded on
        // first use.
        cache[0] = "";
        cache[1] = int.class; names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // Generic erasure lets any Throwable escape without a throws clause; the RuntimeException
        // return type only lets callers write throw, since the method never returns.
        throw (T) throwable;
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it; slots 0, 3, 4 and 5
     * hold the text call sites, slot 1 the bootstrap handle and slot 2 the invokeLinked handle.
     */
    private static final class CallLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so the first writer wins and racing
            // callers all read back that same entry, including a stored error.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return (CallLinkage) cells.get(cell);
        }

        Object get() {
            // A failed link rethrows the same stored error on every later use instead of retrying.
            if (error != null) throw error;
            return value;
        }

        static Object bootstrapSite(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Calls the bootstrap with lookup, name and type; the result must be a CallSite
                // whose target type equals args[2] exactly, otherwise a ClassCastException or
                // WrongMethodTypeException is thrown and then wrapped below.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                // Errors pass through unchanged, while any other throwable becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object bootstrapConstant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap that takes at least two parameters with a Lookup first; the
                // result then goes through an identity handle of the class in args[2], which
                // checks and converts it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is; otherwise later checks override earlier
            // ones, with IncompatibleClassChangeError as the fallback, and the cause is the
            // underlying cause or the exception itself.
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof java.lang.NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T {
            // Same erasure trick as rethrowUnchecked, so throwables from call sites reach callers
            // unwrapped.
            throw (T) throwable;
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 caches the static bootstrap handle of this class with bootstrapType's shape; a
        // lookup failure is stored, so every later call rethrows the same error.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked != null) return (java.lang.invoke.MethodHandle) linked.get();
        try {
            linked = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(OverlayRenderer.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.toLinkageError(error));
        } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // The shape (Lookup, String, MethodType) returning CallSite matches bootstrapCallSite's
        // parameters.
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = java.lang.invoke.MethodType.class;
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType stringType() {
        // The shape (int, long) returning String matches the invokeExact calls in the text
        // accessors, which need an exact type match.
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    private static java.lang.invoke.MethodHandle invokeLinkedHandle() {
        // Slot 2 caches the handle bootstrapCallSite uses as its first target, looked up with
        // invokeLinkedType's shape.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked != null) return (java.lang.invoke.MethodHandle) linked.get();
        try {
            linked = CallLinkage.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(OverlayRenderer.class, "", invokeLinkedType()), null);
        } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(2, null, CallLinkage.toLinkageError(error));
        } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType invokeLinkedType() {
        // The five parameters match invokeLinked: lookup, site, name, site type and the collected
        // arguments.
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = java.lang.invoke.MethodHandles.Lookup.class;
        parameters[1] = java.lang.invoke.MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = java.lang.invoke.MethodType.class;
        parameters[4] = Object[].class;
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    private static String decodeText(int id, long seed) {
        // On first use the call site is built through bootstrapSite, which has already checked
        // that its target type is exactly (int, long) String, so invokeExact below accepts it.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try { linked = CallLinkage.keep(0, CallLinkage.bootstrapSite(bootstrapHandle(), (java.lang.invoke.MethodHandles.Lookup) MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) stringType()), null); }
            catch (LinkageError error) { linked = CallLinkage.keep(0, null, error); }
        }
        // Any throwable from the target reaches the caller as it is, through passThrough.
        try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable throwable) { throw CallLinkage.passThrough(throwable); }
    }

    private static String decodeLabel(int id, long seed) {
        // Uses slot 3, so this accessor's call site is linked and cached apart from the others,
        // even though all of them share the same seed.
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try { linked = CallLinkage.keep(3, CallLinkage.bootstrapSite(bootstrapHandle(), (java.lang.invoke.MethodHandles.Lookup) MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) stringType()), null); }
            catch (LinkageError error) { linked = CallLinkage.keep(3, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable throwable) { throw CallLinkage.passThrough(throwable); }
    }

    private static String decodeZeroText(int id, long seed) {
        // Uses slot 4; renderContent calls it only when the speed is exactly zero, so this site
        // may stay unlinked until that first happens.
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try { linked = CallLinkage.keep(4, CallLinkage.bootstrapSite(bootstrapHandle(), (java.lang.invoke.MethodHandles.Lookup) MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) stringType()), null); }
            catch (LinkageError error) { linked = CallLinkage.keep(4, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable throwable) { throw CallLinkage.passThrough(throwable); }
    }

    private static String decodeSuffix(int id, long seed) {
        // Uses slot 5 for the text appended after the speed on every render.
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try { linked = CallLinkage.keep(5, CallLinkage.bootstrapSite(bootstrapHandle(), (java.lang.invoke.MethodHandles.Lookup) MethodHandles.lookup(), (String) "", (java.lang.invoke.MethodType) stringType()), null); }
            catch (LinkageError error) { linked = CallLinkage.keep(5, null, error); }
        }
        try { return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(id, seed); }
        catch (Throwable throwable) { throw CallLinkage.passThrough(throwable); }
    }

}
