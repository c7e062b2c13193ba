/*
 * Reads audio bytes once at construction, opens a Clip on the first play, sets its gain from a
 * volume figure, plays from the start and blocks until the clip's length has passed. Most of the
 * class is a lazy linking layer: decodeString and decodeBytes each fetch a call site cached in
 * Linkage.linkages, whose bootstrap installs inline as the target. On the first call, inline turns
 * the trailing long key into a Field or Method through decodeIndex, destringClass, resolveField
 * and resolveMethod, then installs a method handle as the new target. The constants and
 * decodedNames arrays are shared by every resolver, filled by initTables in the static initializer
 * and overwritten in place as entries resolve.
 */
package app.linkage;

import java.io.ByteArrayInputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

public class ClipPlayer {
    /**
     * Null until an open succeeds in play; if opening fails it stays null, and each later play
     * tries again.
     */
    private Clip clip;
    /**
     * Fixed at construction; getAudioStream wraps these bytes in a new stream on every call.
     */
    private final byte[] audioData;

    public void play(float vol) {
        try {
            // Any failure while opening is passed to ErrorReporter and swallowed, leaving clip
            // null.
            if (clip == null) {
                try {
                    AudioInputStream encoded = AudioSystem.getAudioInputStream(getAudioStream());
                    clip = AudioSystem.getClip();
                    clip.open(encoded);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }

            try {
                // Makes play a silent no-op when the clip could not be opened.
                if (clip == null) return;
            } catch (Exception e) {
                throw passThrough(e);
            }
            FloatControl gain =
                    (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            // Converts a 0–100 scale to decibels: vol 100 gives 0 dB, vol 50 about -6.02 dB, vol
            // 10 gives -20 dB. Vol 0 gives negative infinity, and vol above 100 gives positive
            // gain, so the result must fit the control's range.
            float dB = 20.0f * (float) Math.log10(vol / 100.0);
            gain.setValue(dB);
            // Rewinds first so a replayed clip starts from the beginning rather than where it last
            // stopped.
            clip.setFramePosition(0);
            clip.start();
            try {
                // Blocks the caller for the clip's length in milliseconds, for example 2,500,000
                // microseconds becomes a 2500 ms sleep. An interrupt is rethrown wrapped in a
                // RuntimeException.
                Thread.sleep(clip.getMicrosecondLength() / 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } catch (Throwable t) {
            // rethrow lets any throwable, checked or not, leave play unchanged without a throws
            // clause.
            throw rethrow(t);
        }
    }

    /**
     * Parallel to constants: a slot holds text once decodeIndex has processed it, or a name preset
     * by initTables.
     */
    private static final String[] decodedNames;
    // Each slot holds an encoded entry until it is replaced by the class, field or method it resolves to.
    private static final Object[] constants = new Object[8];

    static {
        // Must be sized before initTables runs, since that method writes into it.
        decodedNames = new String[8];
        initTables();
    }

    private static String decodeString(final int id, final long key) {
        Linkage linkage = Linkage.linkages.get(2);
        if (linkage == null) {
            try {
                // keep stores with compareAndSet, so when threads race every caller ends up with
                // the first stored Linkage. A LinkageError is cached in the same way and rethrown
                // on every later call.
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            // invokeExact needs the (int, long) arguments and the String cast to match the site
            // type exactly, or it throws WrongMethodTypeException. The first call goes through
            // inline, later calls go straight to the resolved handle.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static void initTables() {
        Object[] c = ClipPlayer.constants;
        c[0] = "";
        // Slot 1 holds a Class rather than a String, so destringClass returns it directly. Its
        // non-null decodedNames entry also makes decodeIndex skip it.
        c[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        c[2] = "";
        c[3] = "";
        c[4] = "";
        c[5] = "";
        c[6] = "";
        c[7] = "";
    }

    /**
     * Returns its argument unchanged so the caller can write throw around it.
     */
    private static Exception passThrough(Exception exception) {
        return exception;
    }

    /**
     * The slot's text holds the owner's key in base 36, a '\b' separator, the field name, another
     * '\b', then the field type's key in base 36. Each key is itself a constants slot resolved
     * through destringClass.
     */
    private static Field resolveField(final long l) {
        final int decoded = decodeIndex(l);
        final Object value = ClipPlayer.constants[decoded];
        // A slot that is no longer a String already holds the Field cached by an earlier call.
        if (!(value instanceof String)) return (Field)value;
        final String s = decodedNames[decoded];
        int n = s.indexOf('\b');
        final Class ownerClass = destringClass(Long.parseLong(s.substring(0, n), 36));
        n++;
        int endIndex = s.indexOf('\b', n);
        final String fieldName = s.substring(n, endIndex);
        endIndex++;
        final Class fieldType = destringClass(Long.parseLong(s.substring(endIndex), 36));
        Class clazz = ownerClass;
        // Search order for each class: its own declared fields, then its interfaces depth-first,
        // then its superclass. Reaching Object without a match throws RuntimeException.
        while (true) {
            Field field = findDeclaredField(clazz, fieldName, fieldType);
            if (field != null) {
                constants[decoded] = field;
                return field;
            }

            final Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    field = findInheritedField(interfaces[i], fieldName, fieldType);
                    if (field != null) {
                        constants[decoded] = field;
                        return field;
                    }
                }
            }

            if (clazz.getName().equals("java.lang.Object")) {
                throw new RuntimeException("NoSuchFieldException in " + ownerClass.getName() + ' ' + fieldType.getName() + ' ' + fieldName);
            }

            clazz = clazz.getSuperclass();
            // getSuperclass is null for interfaces and primitives, so the walk continues from the
            // class stored under that fixed key.
            if (clazz == null) {
                clazz = destringClass(403199246444897L);
            }
        }
    }

    /**
     * The text is the owner key, '\b', the name, '\b', then each parameter type key and finally
     * the return type key, each followed by '\b'.
     */
    private static Method resolveMethod(final long n) {
        final int decoded = decodeIndex(n);
        final Object value = constants[decoded];

        if (!(value instanceof String)) {
            return (Method)value;
        }

        final String s = decodedNames[decoded];
        int nameStart = s.indexOf('\b');
        final Class ownerClass = destringClass(Long.parseLong(s.substring(0, nameStart), 36));
        nameStart++;
        final int nameEnd = s.indexOf('\b', nameStart);
        final String methodName = s.substring(nameStart, nameEnd);

        // Every type after the name ends with a separator; the last one is the return type.
        int typeCount = -1;
        int j = nameEnd;
        do {
            ++typeCount;
            ++j;
        } while ((j = s.indexOf('\b', j)) > -1);

        // With "O\bm\bA\bB\bR\b" the loop above finds the three separators after A, B and R, so
        // typeCount is 3 and paramCount is 2.
        final int paramCount = typeCount - 1;
        final Class[] paramTypes = new Class[paramCount];
        Class returnType = null;
        int start = nameEnd + 1;
        // returnType is overwritten on every pass, so after the loop it holds the last type
        // parsed. Only the earlier ones go into paramTypes.
        for (int k = 0; k < typeCount; ++k) {
            final int end = s.indexOf('\b', start);
            final String substring = s.substring(start, end);
            returnType = destringClass(Long.parseLong(substring, 36));
            if (k < paramCount) {
                paramTypes[k] = returnType;
            }
            start = end + 1;
        }

        // First pass matches declared methods up the superclass chain only. Interfaces are left to
        // the second pass.
        Class cls = ownerClass;
        while (true) {
            final Method declaredMethod = findDeclaredMethod(cls, methodName, returnType, paramCount, paramTypes);
            if (declaredMethod != null) {
                constants[decoded] = declaredMethod;
                return declaredMethod;
            }

            if (cls.getName().equals("java.lang.Object")) {
                break;
            }

            cls = cls.getSuperclass();
            // For an interface owner the chain ends here, and the interface search below runs
            // next.
            if (cls == null) {
                destringClass(403199246444897L);
                break;
            }
        }

        // Second pass searches the interfaces of each class in the chain depth-first and caches
        // the first match.
        Class clazz = ownerClass;
        while (true) {
            final Class[] interfaces = clazz.getInterfaces();
            if (interfaces != null) {
                for (int k = 0; k < interfaces.length; ++k) {
                    final Method inheritedMethod = findInheritedMethod(interfaces[k], methodName, returnType, paramCount, paramTypes);
                    if (inheritedMethod != null) {
                        constants[decoded] = inheritedMethod;
                        return inheritedMethod;
                    }
                }
            }

            if (clazz.getName().equals("java.lang.Object")) {
                break;
            }

            clazz = clazz.getSuperclass();
            if (clazz == null) {
                clazz = destringClass(403199246444897L);
            }
        }

        final StringBuffer sb = new StringBuffer();
        // Builds a message such as "NoSuchMethodException in p.A void m(int, long)".
        sb.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for (int k = 0; k < paramCount; ++k) {
            sb.append(paramTypes[k].getName());
            if (k + 1 < paramCount) {
                sb.append(", ");
            }
        }

        sb.append(')');
        throw new RuntimeException(sb.toString());
    }

    // Links the call site to the resolving handler, which swaps in the real target on the first call.
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // asCollector gathers every call argument into an Object[], and insertArguments
            // pre-binds lookup, the site, the name and the type ahead of that array.
            // explicitCastArguments then adapts the boxed arguments and the Object return to the
            // site's own type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, s, methodType), methodType));
            return mutableCallSite;
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(methodType.toString())
                    .toString(), ex);
        }
    }

    /**
     * The last collected argument is the long key, because every site type used here ends in long.
     * The resolved handle becomes the site's target, so this path runs only on the first call
     * through a site.
     */
    private static Object inline(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
        try  {
            final long longValue = (long)array[array.length - 1];
            final MethodHandle handle = resolveHandle(lookup, mutableCallSite, s, methodType, longValue);
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // asSpreader spreads the array back into positional arguments, including the trailing
            // long, which the handle drops.
            return handle.asSpreader(Object[].class, array.length).invoke(array);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Matching is by name, identical return type, parameter count and identical parameter types,
     * with no subtype matching. The first match in getDeclaredMethods order wins.
     */
    private static Method findDeclaredMethod(final Class clazz, final String name, final Class returnType, final int paramCount, final Class[] params) {
        final Method[] declaredMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; ++i) {
            if (declaredMethods[i].getName().equals(name) && declaredMethods[i].getReturnType() == returnType) {
                final Class[] parameterTypes = declaredMethods[i].getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int j = 0;
                    // j stops at the first mismatch, so j reaches paramCount only when every type
                    // matches. A method with no parameters matches at once.
                    while (j < paramCount && parameterTypes[j] == params[j]) {
                        j++;
                    }

                    if (j >= paramCount) {
                        return declaredMethods[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Decodes the slot, loads the class by that name with Class.forName and caches the Class in
     * constants. A load failure becomes a RuntimeException carrying only the exception's text, not
     * its cause.
     */
    private static Class destringClass(final long n) {
        final int index = decodeIndex(n);
        final Object value = ClipPlayer.constants[index];
        try {
            if (value instanceof String) {
                final String s = decodedNames[index];
                final Class class_ = Class.forName(s);
                constants[index] = class_;
                return class_;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)value;
    }

    // Decodes the entry picked by the key's top bits in place and returns its slot.
    private static int decodeIndex(long k) {
        // The top 18 bits choose the slot, which must lie within the 8 entries of constants.
        int n = (int)(k >>> 46);
        // A slot already processed is not touched again, so each one is XORed at most once.
        if (decodedNames[n] != null) return n;

        Object value = constants[n];
        if (!(value instanceof String)) return n;

        // Bits 42–47 give a value from 0 to 63 that picks an offset from the table. Value 63 has
        // no case and takes the default.
        int type = (int)(k >>> 42 & 0x3F);
        int key = 0;
        switch (type) {
            default -> key = 5;
            case 0 -> key = 46;
            case 1 -> key = 56;
            case 2 -> key = 32;
            case 3 -> key = 24;
            case 4 -> key = 25;
            case 5 -> key = 35;
            case 6 -> key = 9;
            case 7 -> key = 6;
            case 8 -> key = 1;
            case 9 -> key = 13;
            case 10 -> key = 28;
            case 11 -> key = 42;
            case 12 -> key = 0;
            case 13 -> key = 4;
            case 14 -> key = 12;
            case 15 -> key = 61;
            case 16 -> key = 54;
            case 17 -> key = 59;
            case 18 -> key = 58;
            case 19 -> key = 62;
            case 20 -> key = 31;
            case 21 -> key = 16;
            case 22 -> key = 55;
            case 23 -> key = 57;
            case 24 -> key = 18;
            case 25 -> key = 48;
            case 26 -> key = 63;
            case 27 -> key = 23;
            case 28 -> key = 40;
            case 29 -> key = 26;
            case 30 -> key = 44;
            case 31 -> key = 49;
            case 32 -> key = 33;
            case 33 -> key = 36;
            case 34 -> key = 3;
            case 35 -> key = 34;
            case 36 -> key = 30;
            case 37 -> key = 15;
            case 38 -> key = 50;
            case 39 -> key = 11;
            case 40 -> key = 53;
            case 41 -> key = 27;
            case 42 -> key = 37;
            case 43 -> key = 20;
            case 44 -> key = 14;
            case 45 -> key = 2;
            case 46 -> key = 8;
            case 47 -> key = 41;
            case 48 -> key = 60;
            case 49 -> key = 47;
            case 50 -> key = 45;
            case 51 -> key = 22;
            case 52 -> key = 38;
            case 53 -> key = 10;
            case 54 -> key = 52;
            case 55 -> key = 21;
            case 56 -> key = 19;
            case 57 -> key = 7;
            case 58 -> key = 39;
            case 59 -> key = 43;
            case 60 -> key = 29;
            case 61 -> key = 17;
            case 62 -> key = 51;
        }

        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            // Takes six 7-bit groups from bits 35–41 down to bits 0–6 and subtracts the offset
            // modulo 128. For example, group 10 with offset 46 gives -36, which wraps to 92.
            int key1 = (int)(k >>> 7 * (5 - i) & 0x7F) - key;
            if (key1 < 0) key1 += 128;
            keys[i] = key1;
        }

        char[] chars = ((String)value).toCharArray();
        // XORs the characters with the six key values in turn. A zero value stops the loop and
        // leaves the rest of the text as it was.
        for (int i = 0; i < chars.length; i++) {
            int keyIndex = i % keys.length;
            int keyValue = keys[keyIndex];
            if (keyValue == 0) break;
            chars[i] = (char)(chars[i] ^ keyValue);
        }

        // The result goes into decodedNames, while constants keeps the String so the resolvers can
        // still tell the slot is unresolved.
        decodedNames[n] = new String(chars);
        return n;
    }

    public ClipPlayer(String path) {
        // The byte data is fetched from the decoded base joined with path. A failure there escapes
        // the constructor.
        String base = decodeString(4706, 548962048249128L);
        this.audioData = decodeBytes(base + path, 471648947561723L);
    }

    /**
     * Checks the interface itself, then its superinterfaces depth-first, and returns null if none
     * declares a matching field.
     */
    private static Field findInheritedField(final Class initialClass, final String s, final Class clazz) {
        Field declaredField = findDeclaredField(initialClass, s, clazz);
        if (declaredField != null) {
            return declaredField;
        }
        final Class[] interfaces = initialClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                declaredField = findInheritedField(interfaces[i], s, clazz);
                if (declaredField != null) {
                    return declaredField;
                }
            }
        }
        return null;
    }

    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long n) {
        final char kind = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'F' && kind != '\u00cc' && kind != 'c' && kind != 'i') {
                method = resolveMethod(n);
                final Class declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00ff') {
                    handle = lookup.findVirtual(declaringClass, name, handleType);
                }
                else if (kind == '\u00a4') {
                    handle = lookup.findStatic(declaringClass, name, handleType);
                }
                else {
                    handle = lookup.findSpecial(declaringClass, name, handleType, declaringClass);
                }
            }
            else {
                field = resolveField(n);
                final Class declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class type = field.getType();
                if (kind == 'F') {
                    handle = lookup.findGetter(declaringClass, name, type);
                }
                else if (kind == '\u00cc') {
                    handle = lookup.findSetter(declaringClass, name, type);
                }
                else if (kind == 'c') {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            // Inserts an ignored long at the last position, so the handle accepts the trailing key
            // the site type carries.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            // The message names whichever member had been resolved before the failure, or " null "
            // if neither had.
            throw new RuntimeException(new StringBuilder().append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null) ? method.toString() : " null ").append(" : ").append(ex.toString()).toString());
        }
    }

    /**
     * Same depth-first order as findInheritedField, with method matching as in findDeclaredMethod.
     */
    private static Method findInheritedMethod(final Class initialClass, final String name, final Class returnType, final int paramCount, final Class[] params) {
        Method method = findDeclaredMethod(initialClass, name, returnType, paramCount, params);
        if (method != null) {
            return method;
        }

        Class[] interfaces = initialClass.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findInheritedMethod(interfaces[i], name, returnType, paramCount, params);
                if (method != null) return method;
            }
        }
        return null;
    }

    /**
     * The type must be the identical Class; a field whose type is a subtype or supertype does not
     * match.
     */
    private static Field findDeclaredField(final Class clazz, final String s, final Class type) {
        final Field[] declaredFields = clazz.getDeclaredFields();
        for (int i = 0; i < declaredFields.length; ++i) {
            if (declaredFields[i].getName().equals(s) && declaredFields[i].getType() == type) {
                return declaredFields[i];
            }
        }
        return null;
    }

    /**
     * A fresh stream positioned at zero is created on every call, so reopening never sees a
     * consumed stream.
     */
    public ByteArrayInputStream getAudioStream() {
        return new ByteArrayInputStream(this.audioData);
    }

    /**
     * The cast to T is unchecked at runtime, so the original throwable, checked or not, propagates
     * unchanged. The RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Works like decodeString but uses linkages slot 0 and a (String, long) to byte[] site type.
     */
    private static byte[] decodeBytes(final String text, final long key) {
        Linkage linkage = Linkage.linkages.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            return (byte[]) ((CallSite) linkage.get()).getTarget().invokeExact(text, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Immutable result holder: either a value or the LinkageError raised while producing it.
     */
    private static final class Linkage {
        /**
         * Slot 0 holds the byte[] site, 1 the bootstrap handle, 2 the String site, and 3 the
         * handle of inline.
         */
        static final AtomicReferenceArray<Linkage> linkages = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError penalty;

        Linkage(Object value, LinkageError penalty) {
            this.value = value;
            this.penalty = penalty;
        }

        static Linkage keep(int which, Object value, LinkageError penalty) {
            // Stores only into an empty slot, then reads the slot back, so racing callers all get
            // the same instance.
            linkages.compareAndSet(which, null, new Linkage(value, penalty));
            return linkages.get(which);
        }

        Object get() {
            if (penalty != null) {
                // The cached failure is rethrown on every access, so a failed link never retries.
                throw penalty;
            }
            return value;
        }

        /**
         * args are lookup, name and type. The result must be a CallSite whose target type equals
         * the requested type. Errors pass through and other throwables are wrapped in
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
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap with fewer than two parameters or one whose first is not a
                // Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity on args[2] casts it to that class,
                // converting as invoke allows.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError, with the cause set to the original cause or the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches either the handle or the reflective failure converted by failure, rethrown
        // by get.
        Linkage linkage = Linkage.linkages.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ClipPlayer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of bootstrap: (Lookup, String, MethodType) returning CallSite.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodHandle invokeHandle() {
        // Same caching as bootstrapHandle, using slot 3.
        Linkage linkage = Linkage.linkages.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, MethodHandles.lookup().findStatic(ClipPlayer.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(3, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(3, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType invokeType() {
        // Matches the signature of inline, whose trailing Object[] receives the collected call
        // arguments.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    private static MethodType stringType() {
        // Site type used by decodeString.
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static MethodType bytesType() {
        // Site type used by decodeBytes.
        return MethodType.methodType(byte[].class, String.class, Long.TYPE);
    }

}
