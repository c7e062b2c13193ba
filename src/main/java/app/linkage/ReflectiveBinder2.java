/*
 * A draggable panel that reports a resolved label and sizes itself from its binding count, plus
 * static machinery that turns encoded long keys into strings, classes, fields and methods.
 * decodeIndex XOR-decodes an entry of classNames in place, and resolveClass, resolveField and
 * resolveMethod then replace the matching resolvedMembers slot with the loaded reflective object.
 * bootstrap links a MutableCallSite whose first call reaches invokeBootstrap-shaped code, which
 * resolves a MethodHandle from the call's trailing key and relinks the site. CallLinkage keeps
 * three lazily created, first-writer-wins cells that are shared by all callers and hold either a
 * handle or call site or the LinkageError that creating it raised.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The superclass receives ExtendedEntry.class; what it does with that class is outside this code.
 */
public class ReflectiveBinder2  extends DraggablePanel2 { 
    /**
     * Only its size is read here, by getWidth; no element is added or read in this code.
     */
    private ArrayList<Binding> items = new ArrayList<>();
    
    /**
     * Passes ExtendedEntry.class up to the superclass constructor.
     */
    public ReflectiveBinder2 ()
    {super(ExtendedEntry.class);}

    /**
     * Decoded text per slot; a null entry means the slot has not been decoded yet, and decodeIndex
     * fills it in at most once.
     */
    private static final String[] classNames;
    /**
     * Per slot, either still-encoded String text or the Class, Field or Method it resolved to; a
     * non-String value marks the slot as done.
     */
    private static final Object[] resolvedMembers;
    
  /**
   * The label comes from the string site cached in CallLinkage slot 1, looked up with this site
   * key and entry.
   */
  public @Override String getLabel9 () {
    return resolveString(1626, 315284445919076L);
  }
  
  @Override
  public double getWidth() {
    // Zero and one binding both give 55, so the width never drops below the panel's fixed height.
    int n = items.size();
    
    if (n == 0) return 55;
    
    // Each binding adds 30 to a base of 25, so three bindings give 25 + 3 * 30 = 115.
    return 25 + n * 30;
  }
    
  @Override
  public double getHeight()
  {return 55;}

  /**
   * Intentionally draws nothing of its own.
   */
  public @Override void renderContent() { }

    static {
        // Both arrays need five slots because initCaches writes indices 0 to 4, and every key must
        // decode to an index below 5.
        classNames = new String[5];
        resolvedMembers = new Object[5];
        // Must run after both arrays are allocated, since it writes straight into them.
        initCaches();
    }

    /**
     * Returns the slot index that the top bits of key select, decoding that slot's text into
     * classNames the first time it is needed; the later resolvers all go through it.
     */
    private static int decodeIndex(long key) {
        // The top 18 bits give the slot; an index of 5 or more fails with
        // ArrayIndexOutOfBoundsException.
        int i = (int) (key >>> 46);
        if (classNames[i] != null) return i;

        // A slot already holding a Class, Field or Method needs no text, so it is returned
        // undecoded.
        Object resolved = resolvedMembers[i];
        if (!(resolved instanceof String)) return i;

        int seed;
        // Bits 42 to 47 pick one of 64 seeds; selector 63 falls to the default.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0:
                seed = 3;
                break;
            case 1:
                seed = 9;
                break;
            case 2:
                seed = 42;
                break;
            case 3:
                seed = 31;
                break;
            case 4:
                seed = 32;
                break;
            case 5:
                seed = 25;
                break;
            case 6:
                seed = 8;
                break;
            case 7:
                seed = 52;
                break;
            case 8:
                seed = 11;
                break;
            case 9:
                seed = 16;
                break;
            case 10:
                seed = 49;
                break;
            case 11:
                seed = 54;
                break;
            case 12:
                seed = 61;
                break;
            case 13:
                seed = 47;
                break;
            case 14:
                seed = 5;
                break;
            case 15:
                seed = 50;
                break;
            case 16:
                seed = 37;
                break;
            case 17:
                seed = 4;
                break;
            case 18:
                seed = 23;
                break;
            case 19:
                seed = 51;
                break;
            case 20:
                seed = 53;
                break;
            case 21:
                seed = 29;
                break;
            case 22:
                seed = 60;
                break;
            case 23:
                seed = 19;
                break;
            case 24:
                seed = 44;
                break;
            case 25:
                seed = 62;
                break;
            case 26:
                seed = 13;
                break;
            case 27:
                seed = 27;
                break;
            case 28:
                seed = 2;
                break;
            case 29:
                seed = 21;
                break;
            case 30:
                seed = 40;
                break;
            case 31:
                seed = 34;
                break;
            case 32:
                seed = 58;
                break;
            case 33:
                seed = 24;
                break;
            case 34:
                seed = 12;
                break;
            case 35:
                seed = 35;
                break;
            case 36:
                seed = 7;
                break;
            case 37:
                seed = 30;
                break;
            case 38:
                seed = 45;
                break;
            case 39:
                seed = 59;
                break;
            case 40:
                seed = 28;
                break;
            case 41:
                seed = 15;
                break;
            case 42:
                seed = 38;
                break;
            case 43:
                seed = 26;
                break;
            case 44:
                seed = 10;
                break;
            case 45:
                seed = 14;
                break;
            case 46:
                seed = 57;
                break;
            case 47:
                seed = 56;
                break;
            case 48:
                seed = 0;
                break;
            case 49:
                seed = 36;
                break;
            case 50:
                seed = 48;
                break;
            case 51:
                seed = 55;
                break;
            case 52:
                seed = 17;
                break;
            case 53:
                seed = 41;
                break;
            case 54:
                seed = 33;
                break;
            case 55:
                seed = 63;
                break;
            case 56:
                seed = 18;
                break;
            case 57:
                seed = 46;
                break;
            case 58:
                seed = 20;
                break;
            case 59:
                seed = 22;
                break;
            case 60:
                seed = 43;
                break;
            case 61:
                seed = 39;
                break;
            case 62:
                seed = 1;
                break;
            default:
                seed = 6;
                break;
        }

        // Six masks come from the low 42 bits, taken as 7-bit groups from the most significant
        // group down.
        int[] deltas = new int[6];
        for (int n = 0; n < 6; ++n) {
            // Each group minus the seed, wrapped into 0..127; for example a group of 5 with seed 9
            // gives -4, which becomes 124.
            int delta = (int) (key >>> 7 * (5 - n) & 0x7fL) - seed;
            if (delta < 0) delta += 128;
            deltas[n] = delta;
        }

        // The encoded String stays in resolvedMembers; only the decoded copy goes to classNames.
        char[] packed = ((String) resolved).toCharArray();
        for (int n = 0; n < packed.length; ++n) {
            int mask = deltas[n % deltas.length];
            // A zero mask stops decoding, so every character from that position on is kept as it
            // is.
            if (mask == 0) break;
            packed[n] ^= mask;
        }

        // Caching here makes the check on classNames at the top of this method skip all later
        // decoding of this slot.
        classNames[i] = new String(packed);
        return i;
    }

    /**
     * Loads the class named by the decoded slot text and replaces the text with the Class object,
     * so later calls return it straight away.
     */
    private static Class resolveClass(long key) {
        int i = decodeIndex(key);
        Object resolved = resolvedMembers[i];
        if (resolved instanceof String) {
            try {
                Class<?> resolvedClass = Class.forName(classNames[i]);
                // The String-to-Class replacement is what marks this slot as resolved.
                resolvedMembers[i] = resolvedClass;
                return resolvedClass;
            } catch (Exception x) {
                // The original exception type is kept only as text, and its stack trace is lost.
                throw new RuntimeException(x.toString());
            }
        } else return (Class<?>) resolved;
    }

    /**
     * Call-site bootstrap: builds a site whose target takes the call's own arguments, packs them
     * into an Object[] and forwards them to the resolver handle along with lookup, site, symbol
     * and type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String symbol, MethodType invoker) {
        MutableCallSite site = new MutableCallSite(invoker);
        try {
            MethodHandle handle = resolveBootstrap();
            // Gathers every call argument, the trailing key included, into one Object[] so a
            // single resolver signature serves call sites of any arity.
            handle = handle.asCollector(Object[].class, invoker.parameterCount());
            // Binds the first four parameters, so only the collected array is left for the caller
            // to supply.
            handle = MethodHandles.insertArguments(handle, 0, lookup, site, symbol, invoker);
            // Casts to exactly the site's declared type, which setTarget requires.
            handle = MethodHandles.explicitCastArguments(handle, invoker);
            site.setTarget(handle);
        } catch (Exception x) {
            throw new RuntimeException("" + " : " + symbol + " : " + invoker.toString(), x);
        }
        return site;
    }

    /**
     * Maps the first character of symbol to a kind of member access, turns the member resolved
     * from callsiteKey into a MethodHandle, and adapts it to ignore the trailing key argument.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String symbol, MethodType invoker, long callsiteKey) {
        // The codes W, y, ö and â mean instance getter, instance setter, static getter and static
        // setter; µ means virtual and F means static; any other character means findSpecial.
        char code = symbol.charAt(0);
        MethodHandle handle;
        Field field = null;
        Method method = null;
        try {
            if (code == 'W' || code == 'y' || code == 'ö' || code == 'â') {
                field = resolveField(callsiteKey);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if (code == 'W') {
                    handle = lookup.findGetter(owner, name, type);
                } else if (code == 'y') {
                    handle = lookup.findSetter(owner, name, type);
                } else if (code == 'ö') {
                    handle = lookup.findStaticGetter(owner, name, type);
                } else {
                    handle = lookup.findStaticSetter(owner, name, type);
                }
            } else {
                method = resolveMethod(callsiteKey);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                // Uses the exact declared return and parameter types, so the lookup matches the
                // method found by reflection.
                MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (code == 'µ') {
                    handle = lookup.findVirtual(owner, name, type);
                } else if (code == 'F') {
                    handle = lookup.findStatic(owner, name, type);
                } else {
                    // The owner also serves as the special caller, so lookup must have private
                    // access to the owner for this to succeed.
                    handle = lookup.findSpecial(owner, name, type, owner);
                }
            }

            // Adds an ignored long parameter at the last position, so the handle accepts the same
            // argument list as the call site, key included.
            handle = MethodHandles.dropArguments(handle, invoker.parameterCount() - 1, long.class);
            return handle;
        } catch (Exception x) {
            StringBuilder sb = new StringBuilder();
            sb.append(x.getClass().getName()).append(" : ");
            if (field != null) sb.append(field.toString());
            else if (method != null) sb.append(method.toString());
            else sb.append(" null ");
            sb.append(" : ").append(x.toString());
            // Wraps the failure with its class, the member it involved (if any was found) and its
            // text, dropping the cause chain.
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Resolves slot text in the form owner key, separator, name, separator, type key, where the
     * separator is char 8 and the keys are base-36 longs fed back into resolveClass.
     */
    private static Field resolveField(long key) {
        Field field;
        int i = decodeIndex(key);
        Object resolved = resolvedMembers[i];
        if (resolved instanceof String) {
            String typeName = classNames[i];
            // Marks the end of the owner key; text without the separator would make substring
            // throw.
            int pos = typeName.indexOf(8);
            // Keys are base 36, so a segment of 1z parses as 1 * 36 + 35 = 71.
            Class<?> owner = resolveClass(Long.parseLong(typeName.substring(0, pos), 36));
            ++pos;
            int start = pos;
            pos = typeName.indexOf(8, pos);
            String name = typeName.substring(start, pos);
            ++pos;
            Class<?> type = resolveClass(Long.parseLong(typeName.substring(pos), 36));
            Class<?> klass = owner;
            // Searches declared fields that match both name and exact type, walking from the owner
            // up through its superclasses.
            while ((field = ReflectiveBinder2.findDeclaredField(klass, name, type)) == null) {
                Class<?>[] iface = klass.getInterfaces();
                if (iface != null) {
                    for (int j = 0; j < iface.length; ++j) {
                        field = ReflectiveBinder2.findFieldInInterfaces(iface[j], name, type);
                        if (field != null) {
                            resolvedMembers[i] = field;
                            return field;
                        }
                    }
                }
                // Once Object has been searched without a match, the field cannot be found
                // anywhere.
                if (klass.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ");
                    sb.append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                // A class with no superclass, such as an interface or a primitive, moves the
                // search to the class resolved from a fixed key.
                if ((klass = klass.getSuperclass()) != null) continue;
                klass = resolveClass(274463645641849L);
            }
            resolvedMembers[i] = field;
            return field;
        }
        field = (Field)resolved;
        return field;
    }

    /**
     * Parses owner key, name, then a list of type keys each ended by char 8, the last being the
     * return type, and finds a method with that exact signature.
     */
    private static Method resolveMethod(long key) {
        Method method;
        int i = decodeIndex(key);
        Object resolved = resolvedMembers[i];
        if (resolved instanceof String) {
            String typeName = classNames[i];
            int pos = typeName.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(typeName.substring(0, pos), 36));
            ++pos;
            int start = pos;
            pos = typeName.indexOf(8, pos);
            String name = typeName.substring(start, pos);
            // Counts the separators after the name; for the segments a, b and c, each ended by a
            // separator, count is 3.
            int count = -1;
            int p = pos;
            do {
                ++count;
                ++p;
            } while ((p = typeName.indexOf(8, p)) > -1);
            // All segments but the last are parameter types, so the example above gives two
            // parameters.
            int n = count - 1;
            Class<?>[] args = new Class[n];
            Class<?> returnType = null;
            start = pos + 1;
            // After the loop, returnType holds the last segment, which is the declared return
            // type.
            for (int j = 0; j < count; ++j) {
                pos = typeName.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(typeName.substring(start, pos), 36));
                if (j < n) args[j] = returnType;
                start = pos + 1;
            }
            Class<?> klass = owner;
            // First pass: declared methods on the owner and its superclasses.
            while (true) {
                method = ReflectiveBinder2.findDeclaredMethod(klass, name, returnType, n, args);
                if (method != null) {
                    resolvedMembers[i] = method;
                    return method;
                }
                if (klass.getName().equals("java.lang.Object")) break;
                if ((klass = klass.getSuperclass()) == null) {
                    resolveClass(274463645641849L);
                    break;
                }
            }
            // Second pass: interfaces of the owner and of each superclass, searched recursively.
            klass = owner;
            while (true) {
                Class<?>[] iface = klass.getInterfaces();
                if (iface != null) {
                    for (int j = 0; j < iface.length; ++j) {
                        method = ReflectiveBinder2.findMethodInInterfaces(iface[j], name, returnType, n, args);
                        if (method == null) continue;
                        resolvedMembers[i] = method;
                        return method;
                    }
                }
                if (klass.getName().equals("java.lang.Object")) break;
                if ((klass = klass.getSuperclass()) == null) {
                    // When the superclass runs out before Object, the walk continues from the
                    // class resolved from a fixed key.
                    klass = resolveClass(274463645641849L);
                }
            }
            // Reached only when neither pass finds a match; the message lists owner, return type,
            // name and parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ");
            sb.append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int j = 0;
            while (j < n) {
                sb.append(args[j].getName());
                if (++j < n) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        method = (Method)resolved;
        return method;
    }

    /**
     * Lazily resolves, and caches in slot 0, a static method of this class typed as bootstrapType;
     * a lookup failure is cached as a LinkageError and thrown again on every call.
     */
    private static MethodHandle resolveBootstrap() {
        CallLinkage cell = CallLinkage.cells.get(0);
        if (cell == null) {
            try {
                MethodHandle runtime = MethodHandles.lookup().findStatic(ReflectiveBinder2.class, "", bootstrapType());
                // keep returns whichever cell won the race, so concurrent first callers all use
                // the same handle.
                cell = CallLinkage.keep(0, runtime, null);
            } catch (ReflectiveOperationException e) {
                cell = CallLinkage.keep(0, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallLinkage.keep(0, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Lookup, MutableCallSite, String, MethodType and Object[] returning Object, the same
     * parameter list as invokeBootstrap.
     */
    private static MethodType bootstrapType() {
        MethodType type;
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        type = MethodType.methodType(Object.class, types);
        return type;
    }

    /**
     * Depth-first search of an interface and the interfaces it extends; it returns the first match
     * found, or null.
     */
    private static Field findFieldInInterfaces(Class klass, String name, Class type) {
        Field field = ReflectiveBinder2.findDeclaredField(klass, name, type);
        if (field != null) return field;

        Class<?>[] iface = klass.getInterfaces();
        if (iface != null) {
            for (int j = 0; j < iface.length; ++j) {
                field = ReflectiveBinder2.findFieldInInterfaces(iface[j], name, type);
                if (field == null) continue;
                return field;
            }
        }
        return null;
    }

    /**
     * Checks only fields declared directly by klass, matching the name and the exact type by
     * identity.
     */
    private static Field findDeclaredField(Class klass, String name, Class type) {
        for (Field f : klass.getDeclaredFields()) {
            if (!f.getName().equals(name) || f.getType() != type) continue;
            return f;
        }
        return null;
    }

    /**
     * Runs on the first call through a site: resolves the member, relinks the site, then completes
     * this same call with the collected arguments.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String symbol, MethodType invoker, Object[] args) {
        try {
            // The key is always the last argument, boxed to Long by the collector.
            long key = ((Long) args[args.length - 1]).longValue();
            MethodHandle handle = resolveHandle(lookup, site, symbol, invoker, key);
            // Later calls go straight to the resolved member and skip this resolver.
            site.setTarget(MethodHandles.explicitCastArguments(handle, invoker));
            // Spreads the array back into positional arguments, the key included, which the
            // dropped parameter then ignores.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw ReflectiveBinder2.rethrow(t);
        }
    }

    /**
     * Throws any Throwable, checked ones included, without wrapping; the declared return value
     * exists only so callers can write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static GameException identity(GameException t) {
        return t;
    }

    /**
     * One-time cell holding either a value or the LinkageError that creating it raised.
     */
    private static final class CallLinkage {

        /**
         * Slot 0 holds the resolver handle, slot 1 the string call site and slot 2 the site
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty slot takes effect, and the method returns the stored
         * cell rather than the new one.
         */
        static CallLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached failure is thrown again on every call rather than retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap with lookup, name and type; it rejects any result that is not a
         * CallSite, or whose target type differs from args[2].
         */
        static Object site(MethodHandle callback, Object ... args) {
            try {
                Object result = callback.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Runs a bootstrap whose first parameter must be a Lookup, and passes the result through
         * an identity handle of the type in args[2], which casts it to that type.
         */
        static Object constant(MethodHandle callback, Object ... args) {
            try {
                MethodType type = callback.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // args[2] must be a Class here, not a MethodType as in site.
                MethodHandle id = MethodHandles.identity((Class)args[2]);
                return id.invoke(callback.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError, reusing a cause that
         * already is one.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // The later checks override this default, so a NoSuchFieldException becomes a
            // NoSuchFieldError.
            LinkageError e3 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                e3 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                e3 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                e3 = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause when there is one, otherwise the exception itself.
            e3.initCause(e.getCause() == null ? e : e.getCause());
            return e3;
        }

        /**
         * Same unchecked rethrow as rethrow, kept inside the cell class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Matches name, exact return type and the exact parameter types in order, among methods
     * declared directly on klass.
     */
    private static Method findDeclaredMethod(Class klass, String name, Class returnType, int argc, Class[] args) {
        Method[] methods = klass.getDeclaredMethods();
        for (Method mx : methods) {
            Class[] mxArgs;
            // Reading the parameter types last skips that work for methods already rejected by
            // name or return type.
            if (!mx.getName().equals(name) || mx.getReturnType() != returnType || (mxArgs = mx.getParameterTypes()).length != argc) continue;
            int j = 0;
            while (j < argc) {
                if (mxArgs[j] != args[j]) break;
                ++j;
            }
            // Stopping early means one parameter differed.
            if (j != argc) continue;
            return mx;
        }
        return null;
    }

    /**
     * Same lazy caching as resolveBootstrap, for a static method typed as siteBootstrapType,
     * stored in slot 2.
     */
    private static MethodHandle resolveSiteBootstrap() {
        CallLinkage cell = CallLinkage.cells.get(2);
        if (cell == null) {
            try {
                MethodHandle runtime = MethodHandles.lookup().findStatic(ReflectiveBinder2.class, "", siteBootstrapType());
                cell = CallLinkage.keep(2, runtime, null);
            } catch (ReflectiveOperationException e) {
                cell = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallLinkage.keep(2, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Lookup, String and MethodType returning CallSite, the standard shape of a call-site
     * bootstrap.
     */
    private static MethodType siteBootstrapType() {
        MethodType type;
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        type = MethodType.methodType(CallSite.class, types);
        return type;
    }

    /**
     * The method counterpart of findFieldInInterfaces, with the same depth-first order.
     */
    private static Method findMethodInInterfaces(Class klass, String name, Class returnType, int argc, Class[] args) {
        Method method = ReflectiveBinder2.findDeclaredMethod(klass, name, returnType, argc, args);
        if (method != null) {
            return method;
        }
        Class<?>[] iface = klass.getInterfaces();
        if (iface != null) {
            for (int j = 0; j < iface.length; ++j) {
                method = ReflectiveBinder2.findMethodInInterfaces(iface[j], name, returnType, argc, args);
                if (method == null) continue;
                return method;
            }
        }
        return null;
    }

    /**
     * The (int, long) to String type that the string site's target must have for invokeExact to
     * accept the call.
     */
    private static MethodType stringType() {
        MethodType type;
        Class<?>[] types = new Class[]{int.class, long.class};
        type = MethodType.methodType(String.class, types);
        return type;
    }

    /**
     * Builds the string call site once and caches it in slot 1, then calls its target with the two
     * keys.
     */
    private static String resolveString(int siteKey, long entry) {
        MethodHandle callback;
        CallSite site;
        CallLinkage cell = CallLinkage.cells.get(1);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle bootstrap = ReflectiveBinder2.resolveSiteBootstrap();
                // site checks that the returned target type equals stringType before it is cached.
                Object earlySite = CallLinkage.site(bootstrap, (Object[])new Object[]{lookup, "", ReflectiveBinder2.stringType()});
                cell = CallLinkage.keep(1, (CallSite)earlySite, null);
            } catch (LinkageError e) {
                cell = CallLinkage.keep(1, null, e);
            }
        }
        try {
            site = (CallSite) cell.get();
            callback = site.getTarget();
            // invokeExact needs exactly int, long and a String cast here; any other static types
            // would throw WrongMethodTypeException.
            return (String)callback.invokeExact(siteKey, entry);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Seeds the slots before any key is decoded.
     */
    private static void initCaches() {
        ReflectiveBinder2.resolvedMembers[0] = "";
        // Slot 1 starts resolved to int with its text already set, so decodeIndex and resolveClass
        // return it at once and never decode or load it.
        ReflectiveBinder2.resolvedMembers[1] = (Class)Integer.TYPE;
        ReflectiveBinder2.classNames[1] = "java/lang/Integer";
        ReflectiveBinder2.resolvedMembers[2] = "";
        ReflectiveBinder2.resolvedMembers[3] = "";
        ReflectiveBinder2.resolvedMembers[4] = "";
    }

    
}
