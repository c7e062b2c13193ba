/*
 * Links methods and fields at run time from packed long keys, and reads block settings from a
 * region. The top bits of a key index the shared pool and decoded arrays. decodeIndex53 turns a
 * pooled String into a descriptor once, and resolveClass223, resolveMethod249 and resolveField247
 * parse that descriptor and overwrite the pool slot with the resolved Class, Method or Field, so
 * later lookups skip the search. bootstrapCallSite builds a mutable call site whose target
 * prepends lookup, site, descriptor and type to the collected arguments, the shape invokeLinked
 * takes; invokeLinked links the member via linkMember and rebinds the site. Linkage caches each
 * bootstrap handle or call site, or the error from making it, in one of four atomic cells.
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

public class ReflectiveBridge8 extends ServiceHandle {
    /**
     * Decoded descriptor per pool index, filled lazily by decodeIndex53; a non-null entry means
     * that index needs no further decoding.
     */
    private static final String[] decoded;
    /**
     * Each slot holds either an undecoded String or, once resolved, the Class, Method or Field it
     * names; resolution replaces the String in place.
     */
    private static final Object[] pool = new Object[5];

    /**
     * Checks type's own declared fields, then each superinterface depth-first, returning the first
     * field with that name and exactly that type, or null; superclasses are not walked here.
     */
    private static Field findField28(Class type, String name, Class fieldType) {
        Field field = matchField(type, name, fieldType);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = type.getInterfaces();
            Field found = null;
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    found = findField28(interfaces[i], name, fieldType);
                    if (found != null) {
                        break;
                    }
                }
            }

            return found;
        }
    }

    /**
     * Runs from the static initializer before any key is resolved. Index 1 gets both a ready Class
     * and a decoded entry, so decodeIndex53 returns at once and resolveClass223 hands back
     * Integer.TYPE without loading anything.
     */
    private static void initTables17() {
        pool[0] = "\n4'";
        pool[1] = Integer.TYPE;
        decoded[1] = "java/lang/Integer";
        pool[2] = "";
        pool[3] = "";
        pool[4] = "";
    }

    /**
     * Resolves the method a key names and caches it in the pool slot. The decoded descriptor is
     * split on char code 8: owner class key in base 36, method name, then one base-36 class key
     * per parameter and a last one for the return type, each followed by a separator.
     */
    private static Method resolveMethod249(long key) {
        Class returnType = null;
        Method method = null;
        int index = decodeIndex53(key);
        if (!(pool[index] instanceof String)) {
            return (Method)pool[index];
        } else {
            String spec = decoded[index];
            // The owner key is everything before the first separator; start then moves just past
            // it to read the name.
            int start = spec.indexOf(8);
            Class owner = resolveClass223(Long.parseLong(spec.substring(0, start), 36));
            start = start + 1;
            int nameEnd = spec.indexOf(8, start);
            String name = spec.substring(start, nameEnd);
            int typeCount = -1;
            int cursor = nameEnd;

            // Counts the type keys after the name by hopping from separator to separator. Example:
            // owner, name, A, B, R each followed by a separator gives typeCount 0, 1, 2, 3 over
            // four passes, ending when no separator remains, so typeCount is 3.
            do {
                ++typeCount;
                ++cursor;
            } while((cursor = spec.indexOf(8, cursor)) > -1);

            // One fewer than the types counted, since the final type is the return type; with
            // typeCount 3 there are 2 parameters.
            int paramCount = typeCount - 1;
            Class[] params = new Class[paramCount];
            int typeStart = nameEnd + 1;

            // The last type in the descriptor is the return type, the ones before it are the parameters.
            for(int typeIndex = 0; typeIndex < typeCount; ++typeIndex) {
                int typeEnd = spec.indexOf(8, typeStart);
                // Each type key is resolved in order; after the loop returnType holds the last
                // one.
                returnType = resolveClass223(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
                if (typeIndex < paramCount) {
                    params[typeIndex] = returnType;
                }

                typeStart = typeEnd + 1;
            }

            // First pass walks the owner and its superclasses up to Object, matching declared
            // methods by name, exact return type and exact parameter types.
            Class current = owner;

            while((method = matchMethod(current, name, returnType, paramCount, params)) == null) {
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                current = current.getSuperclass();
                // A null superclass, as for an interface owner, ends this pass.
                if (current == null) {
                    resolveClass223(236555837550611L);
                    break;
                }
            }

            // A hit replaces the pooled String so the next call with this key returns from the
            // instanceof check above.
            if (method != null) {
                pool[index] = method;
                return method;
            } else {
                // Second pass: for the owner and each superclass in turn, searches their
                // superinterfaces recursively and caches the first match.
                Class searched = owner;

                Class[] interfaces;
                do {
                    interfaces = searched.getInterfaces();
                    if (interfaces != null) {
                        for(int i = 0; i < interfaces.length; ++i) {
                            method = findMethod(interfaces[i], name, returnType, paramCount, params);
                            if (method != null) {
                                pool[index] = method;
                                return method;
                            }
                        }
                    }

                    if (searched.getName().equals("java.lang.Object")) {
                        break;
                    }

                    searched = searched.getSuperclass();
                    if (searched == null) {
                        searched = resolveClass223(236555837550611L);
                    }
                } while(true);

                // Nothing matched: the unchecked exception text lists owner, return type, name and
                // the comma-separated parameter type names.
                StringBuffer message = new StringBuffer();
                message.append("NoSuchMethodException");
                message.append(" in ");
                message.append(owner.getName());
                message.append(' ');
                message.append(returnType.getName());
                message.append(' ');
                message.append(name);
                message.append('(');

                for(int i = 0; i < params.length; ++i) {
                    message.append(params[i].getName());
                    if (i + 1 < params.length) {
                        message.append(", ");
                    }
                }

                message.append(')');
                throw new RuntimeException(message.toString());
            }
        }
    }

    /**
     * Checks only fields declared directly on type, matching the name and identical type;
     * inherited fields are left to the callers' walks.
     */
    private static Field matchField(Class type, String name, Class fieldType) {
        Field[] fields = type.getDeclaredFields();

        for(int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name) && fields[i].getType() == fieldType) {
                return fields[i];
            }
        }

        return null;
    }

    /**
     * Builds a direct handle for the member a key names, chosen by the descriptor's first
     * character, and inserts an ignored long parameter so the handle also accepts the key the call
     * passes last.
     */
    private static MethodHandle linkMember(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
        MethodHandle handle = null;
        Method method = null;
        Field field = null;
        // The first character of the descriptor selects the kind of member handle to create.
        char kind = descriptor.charAt(0);

        try {
            // Kinds 210, 197, 232 and 255 resolve a field; every other kind resolves a method.
            if (kind != 210 && kind != 197 && kind != 232 && kind != 255) {
                method = resolveMethod249(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // Kind 206 links a virtual call, 236 a static call, and any other method kind a
                // special call with the declaring class as specialCaller.
                if (kind == 206) {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (kind == 236) {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else {
                field = resolveField247(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                // 210 reads an instance field, 197 writes one, 232 reads a static field and the
                // remaining kind, 255, writes a static field.
                if (kind == 210) {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == 197) {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == 232) {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }

            // Example: for a site type (Object, int, long) the resolved handle takes (Object, int)
            // and gets the long inserted at position 2.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName());
            message.append(" : ");
            message.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            message.append(" : ");
            message.append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Same scheme as resolveMethod249, but the descriptor is owner key, name, then one type key
     * running to the end of the string with no trailing separator.
     */
    private static Field resolveField247(long key) {
        Field field = null;
        int index = decodeIndex53(key);
        if (!(pool[index] instanceof String)) {
            return (Field)pool[index];
        } else {
            String spec = decoded[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass223(Long.parseLong(spec.substring(0, start), 36));
            start = start + 1;
            int nameEnd = spec.indexOf(8, start);
            String name = spec.substring(start, nameEnd);
            Class fieldType = resolveClass223(Long.parseLong(spec.substring(nameEnd + 1), 36));
            Class current = owner;

            // At each class level the declared fields come first, then that class's
            // superinterfaces recursively, before moving up to the superclass.
            while(true) {
                field = matchField(current, name, fieldType);
                if (field != null) {
                    pool[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        field = findField28(interfaces[i], name, fieldType);
                        if (field != null) {
                            pool[index] = field;
                            return field;
                        }
                    }
                }

                // Reaching Object with no match raises an unchecked exception naming owner, field
                // type and field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException");
                    message.append(" in ");
                    message.append(owner.getName());
                    message.append(' ');
                    message.append(fieldType.getName());
                    message.append(' ');
                    message.append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass223(236555837550611L);
                }
            }
        }
    }

    /**
     * Method counterpart of findField28: own declared methods first, then each superinterface
     * depth-first, returning the first match or null.
     */
    private static Method findMethod(Class type, String name, Class returnType, int paramCount, Class[] params) {
        Method method = matchMethod(type, name, returnType, paramCount, params);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = type.getInterfaces();
            Method found = null;
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    found = findMethod(interfaces[i], name, returnType, paramCount, params);
                    if (found != null) {
                        break;
                    }
                }
            }

            return found;
        }
    }

    /**
     * Takes the call's arguments collected into an array whose last element is the boxed long key;
     * links the member, rebinds site for later calls, then performs this call by spreading the
     * array.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
        long key = ((Long)arguments[arguments.length - 1]).longValue();

        try {
            MethodHandle handle = linkMember(lookup, site, descriptor, type, key);
            // A call site target must have exactly the site's type, so the handle is converted
            // with casts before it is installed.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The new target affects only later invocations, so this call is made on the linked
            // handle directly.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // rethrowUnchecked throws the original Throwable unchanged and never returns, so
            // checked exceptions from the target escape unwrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    public ReflectiveBridge8(Object value) {
        super(value);
    }

    /**
     * Creates a mutable call site of the requested type whose initial target gathers all call
     * arguments into an Object[] and binds lookup, site, descriptor and type in front, matching
     * bootstrapTypeA.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandleA().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, descriptor, type}), type));
            return site;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("");
            message.append(" : ");
            message.append(descriptor);
            message.append(" : ");
            message.append(type.toString());
            throw new RuntimeException(message.toString(), e);
        }
    }

    /**
     * Wraps the target of the runtime's state accessor in a fresh KeyHandle on each call.
     */
    public static KeyHandle stateKey() {
        return new KeyHandle(CallSiteBinder.getTargetOf(Runtime.instance().stateAccess));
    }

    /**
     * From version 35 the state accessor is dispatched directly on region and position; earlier
     * versions resolve through the legacy accessor with this object's handle and the shape there,
     * then read the value keyed by TextureBinder's binder.
     */
    public Setting getSettingAt(RegionHandle region, int x, int y, int z) {
        if (VersionInfo.current() >= 35) {
            BlockPos pos = BlockPos.of(x, y, z);
            Object value = CallSiteBinder.dispatchOn(Runtime.instance().stateAccess, region.unwrap(), pos.unwrap());
            Setting setting = new Setting(value);
            return setting;
        } else {
            BlockPos pos = BlockPos.of(x, y, z);
            AttributeMap shape = region.getShape(pos);
            Object resolved = Runtime.instance().legacyAccess.resolve(handle, shape.unwrap(), region.unwrap(), pos.unwrap());
            Object value = new AttributeMap(resolved).getValueFor(TextureBinder.getBinder());
            Setting setting = new Setting(value);
            return setting;
        }
    }

    /**
     * Compares the string form of the state-key value at a position to a string returned by a
     * linked call site; an absent value counts as a match, and version 13 matches without reading
     * anything.
     */
    public boolean matchesSettingAt(RegionHandle region, int x, int y, int z) {
        if (VersionInfo.current() >= 35) {
            Object value = region.getShape(BlockPos.of(x, y, z)).getValueFor(stateKey());

            boolean matches;
            try {
                if (value != null) {
                    // The fixed id and key are passed to the call site cached in Linkage cell 1,
                    // which returns the string to compare against.
                    matches = value.toString().equals(modernValueSite(2648, 340229983138840L));
                    return matches;
                }

                // A null value is treated as matching.
                matches = true;
            } catch (GameException e) {
                throw wrapEval(e);
            }

            return matches;
        } else {
            try {
                if (VersionInfo.current() == 13) {
                    return true;
                }
            } catch (GameException e) {
                throw wrapEval(e);
            }

            BlockPos pos = BlockPos.of(x, y, z);
            AttributeMap shape = region.getShape(pos);
            // Legacy path resolves the position's state through the legacy accessor before reading
            // the state key, unlike the modern path which reads the shape directly.
            Object resolved = Runtime.instance().legacyAccess.resolve(handle, shape.unwrap(), region.unwrap(), pos.unwrap());
            Object value = new AttributeMap(resolved).getValueFor(stateKey());

            boolean matches;
            try {
                if (value != null) {
                    // Same comparison as the modern branch, but through the separate site in cell
                    // 3 with a different id.
                    matches = value.toString().equals(legacyValueSite(2649, 340229983138840L));
                    return matches;
                }

                matches = true;
            } catch (GameException e) {
                throw wrapEval(e);
            }

            return matches;
        }
    }

    /**
     * Scans only methods declared on type and returns the first whose name, return type and
     * parameter types in order are identical. Example: params {int, long} matches f(int, long) but
     * not f(long, int).
     */
    private static Method matchMethod(Class type, String name, Class returnType, int paramCount, Class[] params) {
        Method[] methods = type.getDeclaredMethods();

        for(int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class[] parameterTypes = methods[i].getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int position = 0;
                    while(true) {
                        if (position >= paramCount) {
                            return methods[i];
                        }

                        if (parameterTypes[position] != params[position]) {
                            break;
                        }

                        ++position;
                    }
                }
            }
        }

        return null;
    }

    // Decodes the pooled string selected by the key's top bits once and caches it.
    private static int decodeIndex53(long key) {
        // The key's top 18 bits pick the pool index; a key whose bits above 46 equal 3 selects
        // index 3.
        int index = (int)(key >>> 46);
        // Already decoded, or already replaced by a resolved object, leaves nothing to decode.
        if (decoded[index] != null) {
            return index;
        } else if (!(pool[index] instanceof String)) {
            return index;
        } else {
            // Bits 42 through 47 choose a shift from the table below; selector 63 has no case and
            // keeps the default of 37.
            long selector = key >>> 42 & 63L;
            int shift = 37;
            switch ((int)selector) {
                case 0:
                    shift = 38;
                    break;
                case 1:
                    shift = 61;
                    break;
                case 2:
                    shift = 56;
                    break;
                case 3:
                    shift = 36;
                    break;
                case 4:
                    shift = 59;
                    break;
                case 5:
                    shift = 31;
                    break;
                case 6:
                    shift = 43;
                    break;
                case 7:
                    shift = 25;
                    break;
                case 8:
                    shift = 20;
                    break;
                case 9:
                    shift = 12;
                    break;
                case 10:
                    shift = 18;
                    break;
                case 11:
                    shift = 16;
                    break;
                case 12:
                    shift = 15;
                    break;
                case 13:
                    shift = 28;
                    break;
                case 14:
                    shift = 19;
                    break;
                case 15:
                    shift = 52;
                    break;
                case 16:
                    shift = 23;
                    break;
                case 17:
                    shift = 57;
                    break;
                case 18:
                    shift = 51;
                    break;
                case 19:
                    shift = 47;
                    break;
                case 20:
                    shift = 5;
                    break;
                case 21:
                    shift = 9;
                    break;
                case 22:
                    shift = 48;
                    break;
                case 23:
                    shift = 60;
                    break;
                case 24:
                    shift = 0;
                    break;
                case 25:
                    shift = 26;
                    break;
                case 26:
                    shift = 58;
                    break;
                case 27:
                    shift = 7;
                    break;
                case 28:
                    shift = 55;
                    break;
                case 29:
                    shift = 46;
                    break;
                case 30:
                    shift = 29;
                    break;
                case 31:
                    shift = 22;
                    break;
                case 32:
                    shift = 42;
                    break;
                case 33:
                    shift = 41;
                    break;
                case 34:
                    shift = 1;
                    break;
                case 35:
                    shift = 24;
                    break;
                case 36:
                    shift = 2;
                    break;
                case 37:
                    shift = 3;
                    break;
                case 38:
                    shift = 53;
                    break;
                case 39:
                    shift = 34;
                    break;
                case 40:
                    shift = 33;
                    break;
                case 41:
                    shift = 45;
                    break;
                case 42:
                    shift = 63;
                    break;
                case 43:
                    shift = 21;
                    break;
                case 44:
                    shift = 44;
                    break;
                case 45:
                    shift = 39;
                    break;
                case 46:
                    shift = 6;
                    break;
                case 47:
                    shift = 30;
                    break;
                case 48:
                    shift = 27;
                    break;
                case 49:
                    shift = 10;
                    break;
                case 50:
                    shift = 50;
                    break;
                case 51:
                    shift = 13;
                    break;
                case 52:
                    shift = 11;
                    break;
                case 53:
                    shift = 8;
                    break;
                case 54:
                    shift = 49;
                    break;
                case 55:
                    shift = 4;
                    break;
                case 56:
                    shift = 35;
                    break;
                case 57:
                    shift = 14;
                    break;
                case 58:
                    shift = 17;
                    break;
                case 59:
                    shift = 40;
                    break;
                case 60:
                    shift = 54;
                    break;
                case 61:
                    shift = 32;
                    break;
                case 62:
                    shift = 62;
                    break;
            }

            // The low 42 bits hold six 7-bit groups, most significant first; each group minus the
            // shift, wrapped into 0 to 127, becomes one mask value. Example: group 10 with shift
            // 38 gives 10 - 38 = -28, plus 128 = 100.
            long offset = shift;
            int keyLength = 6;
            int[] keyBytes = new int[keyLength];

            for(int position = 0; position < keyBytes.length; ++position) {
                int value = (int)(key >>> 7 * (keyLength - 1 - position) & 127L);
                value = (int)((long)value - offset);
                if (value < 0) {
                    value += 128;
                }

                keyBytes[position] = value;
            }

            char[] chars = ((String)pool[index]).toCharArray();

            // Each character is XORed with the mask values in rotation; a zero mask stops the loop
            // and leaves the remaining characters as they were.
            for(int position = 0; position < chars.length; ++position) {
                int mask = keyBytes[position % keyBytes.length];
                if (mask == 0) {
                    break;
                }

                chars[position] ^= mask;
            }

            // Cached so later keys with the same index return at the first check.
            decoded[index] = new String(chars);
            return index;
        }
    }

    /**
     * Returns the exception as is, so callers rethrow it unchanged.
     */
    private static GameException wrapEval(GameException e) {
        return e;
    }

    /**
     * Loads the class named by the decoded descriptor on first use and caches the Class in the
     * pool; a load failure becomes a RuntimeException carrying only the original's text.
     */
    private static Class resolveClass223(long key) {
        int index = decodeIndex53(key);
        Object entry = pool[index];

        try {
            if (entry instanceof String) {
                Class type = Class.forName(decoded[index]);
                pool[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class)entry;
    }

    /**
     * Throws thrown as is; the generic type parameter lets a checked Throwable leave a method that
     * declares no such exception. It never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Looks up the static handle of type bootstrapTypeA once and caches it, or the linkage error
     * from the lookup, in cell 0; later calls get the cached handle or rethrow the cached error.
     */
    private static MethodHandle bootstrapHandleA() {
        Linkage linked = Linkage.cells.get(0);
        // Two threads may both look up; keep's compareAndSet keeps the first stored result and
        // both return it.
        if (linked == null) {
            try {
                linked = Linkage.keep(0, MethodHandles.lookup().findStatic(ReflectiveBridge8.class, "", bootstrapTypeA()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(0, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Shape of the target bound by bootstrapCallSite: lookup, site, descriptor, site type and the
     * collected argument array, returning Object.
     */
    private static MethodType bootstrapTypeA() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Creates once, through the bootstrap from bootstrapHandleB, a call site of type (int, long)
     * to String cached in cell 1, then calls its current target. invokeExact needs the String cast
     * and the exact int and long argument types.
     */
    private static String modernValueSite(int id, long key) {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(bootstrapHandleB(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same caching as bootstrapHandleA, using cell 2 and the bootstrapTypeB shape.
     */
    private static MethodHandle bootstrapHandleB() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveBridge8.class, "", bootstrapTypeB()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Standard bootstrap shape (Lookup, String, MethodType) returning CallSite, as Linkage.site
     * expects.
     */
    private static MethodType bootstrapTypeB() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Type required of both value sites; Linkage.site rejects a site whose target type differs.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as modernValueSite but cached in cell 3, so the two sites link and relink
     * independently.
     */
    private static String legacyValueSite(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandleB(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    static {
        // decoded must exist before initTables17 writes into it.
        decoded = new String[5];
        initTables17();
    }

    /**
     * Holds a one-time result, either a value or a LinkageError, for one of four indexed cells
     * shared by the bootstrap and value-site helpers.
     */
    private static final class Linkage {
        /**
         * Cell 0 holds bootstrapHandleA's handle, 1 the modern value site, 2 bootstrapHandleB's
         * handle and 3 the legacy value site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only if the cell is still empty and returns whatever the cell then holds, so
         * concurrent first calls all see the same winner.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every use rather than retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes a bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type at arguments[2]; Errors pass through and other throwables
         * become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
         * result through an identity handle for the class in arguments[2]; otherwise raises
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError: a LinkageError cause is returned as
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
         * to their Error counterparts and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The new error's cause is the underlying cause if present, else the reflective
                // exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Like rethrowUnchecked, throws thrown unchanged so callers can write throw pass(thrown).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
