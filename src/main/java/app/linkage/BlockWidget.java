/*
 * Draws a slider for the hue, saturation, brightness or alpha of a ColorSlider2 model as a
 * one-unit-per-column gradient track with a round knob, and writes the dragged position back into
 * the matching model property, rounded to three decimals. It also holds a runtime linking layer:
 * two parallel five-slot caches keep descriptor text that is decoded once with a 64-bit key,
 * resolved by reflection to classes, fields and methods, and turned into method handles that a
 * MutableCallSite installs after its first call. The Linkage cells keep each lazily built handle
 * or call site, or the error from building it, so every later call reuses the first outcome. In
 * draw, commitValue runs before the model is read, and recalcLayout runs whenever the scaled value
 * differs from cachedValue, so the knob follows a drag in the same frame.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class BlockWidget extends BaseWidget {
    /**
     * Each slot holds either the raw descriptor String or, once resolved, the Class, Field or
     * Method it names. Slot numbers are the top bits of a key, so every key used here must select
     * an index from 0 to 4.
     */
    private static final Object[] objectCache = new Object[5];
    /**
     * Decoded text for each slot of objectCache. A non-null entry means the slot was already
     * decoded, so decryptString does not XOR the text a second time.
     */
    private static final String[] stringCache = new String[5];

    static {
        // Runs before any static lookup, so resolveClass and the other resolvers never see empty
        // slots.
        initStrings();
    }

    // Decodes the string slot selected by the key (once) and returns the slot index.
    private static int decryptString(long key) {
        // The bits above bit 46 give the slot number. Bits 42 to 47 choose an entry of the table
        // below, and the low 42 bits hold six 7-bit fields.
        int index = (int) (key >>> 46);
        // An already decoded slot returns at once. Decoding is XOR-based and would undo itself if
        // it ran twice.
        if (stringCache[index] != null) {
            return index;
        } else {
            Object cached = objectCache[index];
            // A slot that already holds a resolved Class, Field or Method has nothing to decode.
            // Slot 1, which starts out holding Integer.TYPE, takes this path.
            if (!(cached instanceof String)) {
                return index;
            } else {
                int shift;
                switch ((int) (key >>> 42 & 63L)) {
                    case 0:
                        shift = 1;
                        break;
                    case 1:
                        shift = 49;
                        break;
                    case 2:
                        shift = 11;
                        break;
                    case 3:
                        shift = 61;
                        break;
                    case 4:
                        shift = 41;
                        break;
                    case 5:
                        shift = 47;
                        break;
                    case 6:
                        shift = 35;
                        break;
                    case 7:
                        shift = 33;
                        break;
                    case 8:
                        shift = 16;
                        break;
                    case 9:
                        shift = 6;
                        break;
                    case 10:
                        shift = 50;
                        break;
                    case 11:
                        shift = 12;
                        break;
                    case 12:
                        shift = 44;
                        break;
                    case 13:
                        shift = 52;
                        break;
                    case 14:
                        shift = 57;
                        break;
                    case 15:
                        shift = 59;
                        break;
                    case 16:
                        shift = 15;
                        break;
                    case 17:
                        shift = 56;
                        break;
                    case 18:
                        shift = 46;
                        break;
                    case 19:
                        shift = 42;
                        break;
                    case 20:
                        shift = 40;
                        break;
                    case 21:
                        shift = 13;
                        break;
                    case 22:
                        shift = 18;
                        break;
                    case 23:
                        shift = 29;
                        break;
                    case 24:
                        shift = 51;
                        break;
                    case 25:
                        shift = 36;
                        break;
                    case 26:
                        shift = 27;
                        break;
                    case 27:
                        shift = 24;
                        break;
                    case 28:
                        shift = 25;
                        break;
                    case 29:
                        shift = 17;
                        break;
                    case 30:
                        shift = 3;
                        break;
                    case 31:
                        shift = 20;
                        break;
                    case 32:
                        shift = 60;
                        break;
                    case 33:
                        shift = 9;
                        break;
                    case 34:
                        shift = 53;
                        break;
                    case 35:
                        shift = 22;
                        break;
                    case 36:
                        shift = 31;
                        break;
                    case 37:
                        shift = 62;
                        break;
                    case 38:
                        shift = 55;
                        break;
                    case 39:
                        shift = 30;
                        break;
                    case 40:
                        shift = 58;
                        break;
                    case 41:
                        shift = 8;
                        break;
                    case 42:
                        shift = 54;
                        break;
                    case 43:
                        shift = 43;
                        break;
                    case 44:
                        shift = 39;
                        break;
                    case 45:
                        shift = 5;
                        break;
                    case 46:
                        shift = 37;
                        break;
                    case 47:
                        shift = 38;
                        break;
                    case 48:
                        shift = 63;
                        break;
                    case 49:
                        shift = 2;
                        break;
                    case 50:
                        shift = 7;
                        break;
                    case 51:
                        shift = 34;
                        break;
                    case 52:
                        shift = 14;
                        break;
                    case 53:
                        shift = 19;
                        break;
                    case 54:
                        shift = 28;
                        break;
                    case 55:
                        shift = 48;
                        break;
                    case 56:
                        shift = 26;
                        break;
                    case 57:
                        shift = 4;
                        break;
                    case 58:
                        shift = 21;
                        break;
                    case 59:
                        shift = 45;
                        break;
                    case 60:
                        shift = 23;
                        break;
                    case 61:
                        shift = 32;
                        break;
                    case 62:
                        shift = 10;
                        break;
                    default:
                        shift = 0;
                }

                // The chosen table entry is subtracted from each 7-bit field below. A result below
                // zero wraps into 0 to 127, so a field of 3 with a base of 10 gives 3 - 10 + 128 =
                // 121.
                int base = shift;
                int[] keys = new int[6];

                for (int i = 0; i < 6; ++i) {
                    // Field 0 is read from bits 35 to 41 and field 5 from bits 0 to 6, so the
                    // highest field becomes keys[0].
                    int part = (int) (key >>> 7 * (5 - i) & 127L);
                    int value = part - base;
                    if (value < 0) {
                        value += 128;
                    }

                    keys[i] = value;
                }

                char[] chars = ((String) cached).toCharArray();

                // The six derived values are applied in turn and repeat every six characters. A
                // zero value ends the loop, so from that position on the characters are left as
                // stored.
                for (int i = 0; i < chars.length; ++i) {
                    int mask = keys[i % keys.length];
                    if (mask == 0) {
                        break;
                    }

                    chars[i] ^= mask;
                }

                stringCache[index] = new String(chars);
                return index;
            }
        }
    }

    /**
     * Fills the object slots at class initialization. Slot 1 already holds a resolved Class with
     * its name preset, and the other slots hold text that decryptString decodes on first use.
     */
    private static void initStrings() {
        objectCache[0] = "";
        objectCache[1] = Integer.TYPE;
        stringCache[1] = "java/lang/Integer";
        objectCache[2] = "";
        objectCache[3] = "";
        objectCache[4] = "";
    }

    /**
     * Returns the Class for a key's slot. Text is looked up with Class.forName and the slot is
     * overwritten with the Class, so each name is loaded only once. A load failure is rethrown as
     * a RuntimeException that carries only the original exception's text, not the exception
     * itself.
     */
    private static Class resolveClass(long key) {
        Class type = null;
        int index = decryptString(key);
        Object cached = objectCache[index];

        try {
            if (cached instanceof String) {
                type = Class.forName(stringCache[index]);
                objectCache[index] = type;
                return type;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        type = (Class) cached;
        return type;
    }

    /**
     * Decoded field descriptors have the form owner-key, separator, field name, separator,
     * type-key. The two keys are base-36 longs, so "zz" parses to 35 * 36 + 35 = 1295, and each
     * key is resolved again through resolveClass.
     */
    private static Field resolveField(long key) {
        int index = decryptString(key);
        Object cached = objectCache[index];
        if (cached instanceof String) {
            String descriptor = stringCache[index];
            // The separator is the character with code 8, found with indexOf(int).
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            ++start;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            ++end;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
            Class current = owner;

            // Search order: fields declared by the current class, then fields reachable through
            // its interfaces, then the superclass. The walk ends with an exception once
            // java.lang.Object itself has been checked.
            while (true) {
                Field field = findField(current, name, fieldType);
                if (field != null) {
                    // The slot is overwritten with the Field, so later calls with the same key
                    // skip parsing and searching.
                    objectCache[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited = findInheritedField(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            objectCache[index] = inherited;
                            return inherited;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                            .append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                // A null superclass is replaced by the class for a fixed key, so the loop keeps a
                // non-null class to search.
                if (current == null) {
                    current = resolveClass(238420892678114L);
                }
            }
        }

        return (Field) cached;
    }

    /**
     * A match needs the same name, the identical return Class and identical parameter Classes in
     * order. Types are compared with ==, so a subtype or boxed type does not match.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        int count = methods.length;

        for (int i = 0; i < count; ++i) {
            Method method;
            if ((method = methods[i]).getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes;
                if ((parameterTypes = method.getParameterTypes()).length == paramCount) {
                    int j = 0;

                    // The do-while checks the index before each comparison. A method with no
                    // parameters returns on the first pass, and the first unequal parameter type
                    // stops the loop and moves on to the next method.
                    do {
                        if (j >= paramCount) {
                            return method;
                        }
                    } while (parameterTypes[j++] == paramTypes[j - 1]);
                }
            }
        }

        return null;
    }

    /**
     * Depth-first search through the class and then each super-interface in declaration order. The
     * first match wins, so a method found on an earlier interface hides one on a later interface.
     */
    private static Method findInheritedMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method;
        if ((method = findMethod(owner, name, returnType, paramCount, paramTypes)) != null) {
            return method;
        } else {
            Class[] interfaces;
            if ((interfaces = owner.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    if ((method = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes)) != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Only fields declared by the class itself are scanned. The name must match and the type must
     * be the identical Class.
     */
    private static Field findField(Class owner, String name, Class fieldType) {
        Field[] fields = owner.getDeclaredFields();
        int count = fields.length;

        for (int i = 0; i < count; ++i) {
            Field field;
            if ((field = fields[i]).getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }

        return null;
    }

    /**
     * Same depth-first order as findInheritedMethod: the class's own fields first, then each
     * interface and its super-interfaces.
     */
    private static Field findInheritedField(Class owner, String name, Class fieldType) {
        Field field;
        if ((field = findField(owner, name, fieldType)) != null) {
            return field;
        } else {
            Class[] interfaces;
            if ((interfaces = owner.getInterfaces()) != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    if ((field = findInheritedField(interfaces[i], name, fieldType)) != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Decoded method descriptors have the form owner-key, name, then one key per parameter
     * followed by the return-type key, each ending in a separator. The owner and each type are
     * resolved through resolveClass, and the slot then caches the found Method.
     */
    private static Method resolveMethod(long key) {
        int index = decryptString(key);
        Object cached = objectCache[index];
        if (cached instanceof String) {
            String descriptor = stringCache[index];
            int start = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            ++start;
            int end = descriptor.indexOf(8, start);
            String name = descriptor.substring(start, end);
            int typeCount = -1;
            int position = end;

            // Counts the separators after the one that ends the name, which equals the number of
            // type keys. For "o", "n", "T1", "R" each followed by a separator, the loop stops with
            // typeCount 2.
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);

            // The last listed type is the return type, the ones before it are the parameters.
            int paramCount;
            Class[] paramTypes = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int typeStart = end + 1;

            for (int i = 0; i < typeCount; ++i) {
                int typeEnd = descriptor.indexOf(8, typeStart);
                // Every type key passes through returnType, so after the loop it holds the last
                // key's class, which is the return type. Only the first paramCount keys are copied
                // into paramTypes.
                returnType = resolveClass(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                typeStart = typeEnd + 1;
            }

            Class current = owner;
            // First pass: methods declared on the owner and each superclass, stopping after
            // java.lang.Object or when the superclass is null.
            while (true) {
                Method method = findMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    objectCache[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    resolveClass(238420892678114L);
                    break;
                }
            }

            // Second pass: for each class in the superclass chain, search its interfaces depth
            // first. This reaches interface methods that the first pass cannot see.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = findInheritedMethod(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            objectCache[index] = method;
                            return method;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(238420892678114L);
                }
            }

            // Builds a signature-style message such as "NoSuchMethodException in Owner int
            // name(long, java.lang.String)" before failing.
            StringBuffer message;
            (message = new StringBuffer()).append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                    .append(returnType.getName()).append(' ').append(name).append('(');
            int i = 0;

            while (i < paramCount) {
                message.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method) cached;
        }
    }

    // The first character of the name selects the kind of member handle to build.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // Field kinds use the character codes 239 (instance getter), 110 (instance setter), 204
        // (static getter) and 80 (static setter). Method kinds use 240 (virtual) and 79 (static),
        // and any other code builds a special invocation with the owner as caller.
        Field field = null;
        Method method = null;
        char kind = name.charAt(0);
        Object unused = null;
        MethodHandle handle;

        try {
            if (kind == 239 || kind == 110 || kind == 204 || kind == 80) {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 239) {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == 110) {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == 204) {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                // The lookup type is rebuilt from the reflected Method, so it matches the declared
                // signature exactly rather than the call site's type.
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 240) {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (kind == 79) {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }

            // Adds an ignored long parameter in the call site's last position. The site passes its
            // key there, and the member itself does not take it, so the handle must accept and
            // drop it.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
            return handle;
        } catch (Exception e) {
            // The message names the exception class, the field or method being linked (or " null "
            // if neither was resolved) and the exception text. The cause is not attached.
            StringBuilder message;
            (message = new StringBuilder()).append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ")
                    .append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Matches the bootstrap method: lookup, the site to relink, the site name, its type, and every
     * call argument gathered into an Object array.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Builds the handle once and keeps it in cell 0. A lookup failure is turned into a
     * LinkageError and stored, so each later call rethrows that same error instead of trying
     * again.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, MethodHandles.lookup().findStatic(BlockWidget.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Runs on a site's first call. The key is the last call argument. The resolved handle, cast to
     * the site type, becomes the site's new target so later calls skip this method, and this first
     * call is finished by spreading the gathered arguments into the handle.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            long key = ((Long) arguments[arguments.length - 1]).longValue();
            MethodHandle handle = resolveHandle(lookup, site, name, type, key);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // Passes any Throwable, checked or not, to the caller unchanged.
            throw rethrow(thrown);
        }
    }

    /**
     * The new site first points at the bootstrap with lookup, site, name and type already bound.
     * The call's own arguments are gathered into an Object array, so any site type can use the one
     * bootstrap signature.
     */
    private static CallSite linkCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle collector = MethodHandles.insertArguments(bootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
            MethodHandle target = MethodHandles.explicitCastArguments(collector, type);
            site.setTarget(target);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased at run time, so a checked Throwable leaves without wrapping. The
     * RuntimeException return type lets callers write throw rethrow(t) so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links a call site with the type (int, long) returning String once into cell 1, then calls
     * its target with the given code and key. invokeExact needs the argument and result types to
     * match siteType exactly.
     */
    private static String lookupSite(int code, long key) {
        Linkage linked;
        if ((linked = Linkage.cells.get(1)) == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(siteBootstrap(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Builds the handle once, like bootstrapHandle, but stores it in cell 2 and uses the
     * three-argument type of a standard call site bootstrap.
     */
    private static MethodHandle siteBootstrap() {
        Linkage linked;
        if ((linked = Linkage.cells.get(2)) == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup().findStatic(BlockWidget.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType siteBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType siteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The color model this slider reads and writes. The mode picks which property is used.
     */
    private ColorSlider2 model;
    /**
     * Animates the knob's horizontal offset. recalcLayout replaces it on each call, starting from
     * the current size and heading to the new target.
     */
    private Interpolator layout;
    private double lastValue;
    private double total;
    /**
     * Set in the main constructor to (total - offset) / 100 while offset is still 0, so a total of
     * 1.0 gives 0.01. A later setOffset or setTotal does not change it.
     */
    private double step;
    private boolean initialized;
    private BlockMode mode;
    private double scale;
    private double progress;
    private double fraction;
    private double offset;
    /**
     * The ratio of total to the base's saturationFraction, taken at construction. The shorter
     * constructor passes that same fraction as total, so the factor is 1 there whenever the
     * fraction is nonzero and finite.
     */
    private final float factor;
    protected Interpolator padding;
    private Widget4 parent;
    /**
     * Starts at -1.0. draw compares the scaled value against it, and commitValue writes to the
     * model only when the property's current value is unequal to it.
     */
    private Double cachedValue;
    private Color color;
    private TextLabel4 childSlider;
    private BoundingBox2 bounds;
    /**
     * Time of the last handleInput call in milliseconds, used to detect a second click within 300
     * ms.
     */
    private long lastUpdate;

    /**
     * Uses the model's title and saturationFraction as total with scale 1.0. It then registers a
     * listener on the model and places the knob for the current value at once.
     */
    public BlockWidget(BlockMode mode, ColorSlider2 model) {
        this(mode, model, model.getTitle(), model.getBase().saturationFraction(), 1.0D);
        this.setSetting(model);
        model.addListener(new ModelListener(this));
        this.recalcLayout();
    }

    /**
     * Builds a BLOCK_CHILD slider on the given slider's model and attaches a small text child
     * whose listener also gets that slider. draw later pins the child near the right edge.
     */
    public BlockWidget(ColorSlider slider) {
        this(BlockMode.BLOCK_CHILD, slider.getModel());
        (this.childSlider = new TextLabel4(lookupSite(2180, 307243830163556L))).setListener(new ChildListener(this, slider));
        this.addChildren(new Widget4[]{this.childSlider});
    }

    public BlockWidget(BlockMode mode, ColorSlider2 model, String title, double total, double scale) {
        super(title);
        this.padding = new Interpolator(0.15D, 7.0D, 8.0D);
        this.layout = new Interpolator(0.0D, 0.0D, 0.0D);
        this.progress = 0.0D;
        this.fraction = 0.75D;
        this.lastValue = -1.0D;
        this.bounds = new BoundingBox2(0.0D, 0.0D, 0.0D, 0.0D);
        this.color = Defaults.labelColor;
        this.cachedValue = -1.0D;
        this.model = model;
        this.mode = mode;
        this.total = total;
        this.scale = scale;
        this.step = (total - this.offset) / 100.0D;
        if (mode.equals(BlockMode.RAINBOW)) {
        }

        this.factor = (float) (total / model.getBase().saturationFraction());
    }

    public double getTotal() {
        return this.total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getProgress() {
        return this.progress;
    }

    public double getOffset() {
        return this.offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public double getScale() {
        return this.scale;
    }

    public void setScale2(double scale) {
        this.scale = scale;
    }

    public void setParent(Widget4 parent) {
        this.parent = parent;
    }

    public BoundingBox2 getBounds() {
        return this.bounds;
    }

    /**
     * Lets code outside the instance re-place the knob after the model changes.
     */
    static void requestLayout(BlockWidget widget) {
        widget.recalcLayout();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onShow() {
        // The flag makes advance run once per shown period, even if onShow is called again while
        // already shown.
        if (!this.initialized) {
            this.padding.advance();
        }

        this.initialized = true;
    }

    @Override
    public void onHide() {
        // Stays shown while the pointer is over the widget. Clearing the flag allows the next
        // onShow to advance again.
        if (this.initialized && !this.isMouseOver()) {
            this.padding.advance();
            this.initialized = false;
        }
    }

    @Override
    public void draw() {
        // Applies any active drag first, so the ratio below already reflects this frame's pointer
        // position.
        this.commitValue();
        if (!this.getBackground().equals(Color.WHITE)) {
            this.drawBox();
        }

        double ratio = 0.0D;
        // ModeMap.indices turns the mode's ordinal into a case number: 1 and 2 read hue, 3
        // saturation, 4 brightness and 5 alpha. Any other mode leaves the ratio at 0.
        switch (ModeMap.indices[this.mode.ordinal()]) {
            case 1:
            case 2:
                ratio = this.model.getHue() / this.total;
                break;
            case 3:
                ratio = this.model.getSaturationProperty().getValue() / this.total;
                break;
            case 4:
                ratio = this.model.getBrightnessProperty().getValue() / this.total;
                break;
            case 5:
                ratio = this.model.getAlphaProperty().getValue() / this.total;
        }

        double scaled = ratio * this.factor;
        // A changed value rebuilds the knob animation toward the new target.
        if (scaled != this.cachedValue.doubleValue()) {
            this.recalcLayout();
        }

        TextRenderer3 painter = this.getPainter(this.fraction);
        String label = this.mode.equals(BlockMode.RAINBOW) ? this.getRainbowText() : this.mode.getLabel();
        double labelOffset = painter.getWidth(label);
        this.progress = painter.getStringWidth(this.getRainbowText());
        double barY = this.getPosY() + 12.5D + labelOffset;
        double innerWidth = this.getHeight() - 10.0D;
        double knobX = this.getPosX() + this.layout.getSize();
        if (this.mode.equals(BlockMode.RAINBOW)) {
            painter.drawCenteredColoredText(this.getRainbowText(), this.getPosX() + 5.0D, this.getPosY() + 5.0D, this.color);
        } else {
            painter.drawCenteredColoredText(this.mode.getLabel(), this.getPosX() + 5.0D, this.getPosY() + 5.0D, this.color);
        }

        if (this.childSlider != null) {
            double childWidth = painter.getStringWidth(this.childSlider.getLabel5());
            this.childSlider.setPosX(this.getPosX() + this.getHeight() - 5.0D - childWidth - 2.0D);
            this.childSlider.setPosY(this.getPosY() + 2.0D);
            this.childSlider.setWidth(10.0D);
            this.childSlider.setHeight(childWidth);
            this.childSlider.setSize(0.8D);
        }

        // The knob box is centered on knobX at the track's height, with half the padding span as
        // its radius.
        this.bounds = computeBounds(knobX, barY + 0.5D, this.padding.getSpan() / 2.0D);
        double margin = 5.0D;
        // getHeight is used as the horizontal extent here. A height of 110 gives a 100-unit track
        // drawn as 100 one-unit rectangles starting 5 units in.
        double barWidth = this.getHeight() - margin * 2.0D;

        for (double x = 0.0D; x < barWidth; x += 1.0D) {
            Draw.drawRectFloat(this.getPosX() + x + margin, barY, 1.0D, 1.0D, this.colorFor(x, barWidth));
        }

        // A white background is treated as none, so the outline takes the parent's background
        // color instead.
        Color outline = this.getBackground().equals(Color.WHITE) ? this.parent.getBackground() : this.getBackground();
        double knobSize = this.padding.getSize();
        Draw.drawCircleOutline((float) (this.bounds.getX() + this.bounds.getWidth() / 2.0D - knobSize / 2.0D),
                (float) (this.bounds.getY() + this.bounds.getHeight() / 2.0D - knobSize / 2.0D), (float) knobSize, 1.0F,
                Defaults.outlineStyle, 12.0D, outline);
    }

    /**
     * Gives the gradient color at position along length. At 50 of 100 the hue case gives hue 0.5
     * at full saturation and brightness, and the alpha case keeps the model's color with alpha 255
     * * 0.5 truncated to 127.
     */
    public Color colorFor(double position, double length) {
        switch (ModeMap.indices[this.mode.ordinal()]) {
            case 1:
            case 2:
                return new Color(Color.HSBtoRGB((float) (position / length), 1.0F, 1.0F));
            case 3:
                return new Color(Color.HSBtoRGB(this.model.hueFraction(), (float) (position / length),
                        this.model.brightnessFraction()));
            case 4:
                return new Color(Color.HSBtoRGB(this.model.hueFraction(), this.model.saturationFraction(),
                        (float) (position / length)));
            case 5:
                AlphaColor alphaColor;
                (alphaColor = new AlphaColor(Color.HSBtoRGB(this.model.hueFraction(), this.model.saturationFraction(),
                        this.model.brightnessFraction()))).setAlpha((int) (255.0D * (position / length)));
                return alphaColor;
            default:
                return new Color(0, 0, 0);
        }
    }

    @Override
    public double getWidth() {
        return 110.0D;
    }

    @Override
    public double getMinHeight() {
        return 25.0D;
    }

    @Override
    public void handleInput(Linker2 input) {
        // Only RAINBOW and BLOCK_CHILD sliders toggle enabled on a double click, and the time test
        // reads the stamp left by the previous call.
        if (this.mode.equals(BlockMode.RAINBOW) || this.mode.equals(BlockMode.BLOCK_CHILD)) {
            // A second click within 300 ms toggles the setting.
            if (this.lastUpdate + 300L > System.currentTimeMillis()) {
                this.model.setEnabled11(!this.model.isEnabled4());
            }
        }

        // The hit area spans the full track width and the knob's vertical band. A hit there stores
        // the scaled mouse position and starts a drag.
        BoundingBox2 track = new BoundingBox2(this.getPosX(), this.bounds.getY(), this.getHeight(), this.bounds.getHeight());
        if (track.containsPoint(input.getKind(), input.getIndex())) {
            this.mousePos = GlDraw.getScaledMousePos();
            this.clicked = true;
        }

        this.lastUpdate = System.currentTimeMillis();
    }

    private void commitValue() {
        // The drag lasts while the left-click flag is set. Once it is cleared, the else branch
        // ends the drag.
        if (this.clicked && Counters.hasFlag(MouseButton.LEFT_CLICK.ordinal())) {
            // The knob's own width is taken off the 10-unit margin, so a knob centered at either
            // end maps to the ends of the range.
            double trackWidth = this.getHeight() - 10.0D - this.bounds.getWidth();
            double position = this.mousePos.x - this.getPosX() + this.getScrollY() - 5.0D;
            double value = computeValue(this.offset, trackWidth, this.scale, this.step, position - this.bounds.getWidth() / 2.0D);
            // Built from the decimal text of the value, so HALF_UP applies to the printed digits:
            // 0.1235 becomes 0.124, not the result of rounding its exact binary expansion.
            double rounded = (new BigDecimal("" + value)).setScale(3, RoundingMode.HALF_UP).doubleValue();
            if (this.model != null) {
                switch (ModeMap.indices[this.mode.ordinal()]) {
                    case 1:
                    case 2:
                        if (!this.model.getHueProperty().getValue().equals(this.cachedValue)) {
                            this.model.getHueProperty().setValue(rounded);
                        }
                        break;
                    case 3:
                        if (!this.model.getSaturationProperty().getValue().equals(this.cachedValue)) {
                            this.model.getSaturationProperty().setValue(rounded);
                        }
                        break;
                    case 4:
                        if (!this.model.getHueProperty().getValue().equals(this.cachedValue)) {
                            this.model.getBrightnessProperty().setValue(rounded);
                        }
                        break;
                    case 5:
                        if (!this.model.getAlphaProperty().getValue().equals(this.cachedValue)) {
                            this.model.getAlphaProperty().setValue(rounded);
                        }
                }
            }
        } else {
            this.clicked = false;
        }
    }

    /**
     * Places the knob target at (innerWidth - span) * scaled + 5 + span / 2. With a height of 110,
     * a span of 8 and scaled 0.5, that is 92 * 0.5 + 5 + 4 = 55.
     */
    private void recalcLayout() {
        double innerWidth = this.getHeight() - 10.0D;
        double ratio = 0.0D;
        switch (ModeMap.indices[this.mode.ordinal()]) {
            case 1:
            case 2:
                ratio = this.model.getHue() / this.total;
                break;
            case 3:
                ratio = this.model.getSaturationProperty().getValue() / this.total;
                break;
            case 4:
                ratio = this.model.getBrightnessProperty().getValue() / this.total;
                break;
            case 5:
                ratio = this.model.getAlphaProperty().getValue() / this.total;
        }

        double scaled = ratio * this.factor;
        double target = (innerWidth - this.padding.getSpan()) * scaled + 5.0D + this.padding.getSpan() / 2.0D;
        double current = this.layout.getSize();
        double speed = 0.05D;
        // Plain color modes use 1.0 while the model is enabled and updating. RAINBOW and
        // BLOCK_CHILD use 0.0 when enabled at value 0. Every other case keeps 0.05.
        if (this.mode != BlockMode.BLOCK_CHILD && this.mode != BlockMode.RAINBOW) {
            if (this.model.isEnabled4() && this.model.isUpdating()) {
                speed = 1.0D;
            }
        } else if (this.model.isEnabled4() && scaled == 0.0D) {
            speed = 0.0D;
        }

        this.layout = new Interpolator(speed, current, target);
        this.lastValue = scaled;
        // Restarts the new interpolator from the current size, so the knob moves on from where it
        // is rather than jumping.
        this.layout.restart();
    }

    /**
     * One slot per lazily built link: 0 is the bootstrap handle, 1 the string lookup site, 2 the
     * site bootstrap. Each slot holds either a value or the LinkageError from building it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty cell takes effect. The method then reads the cell
         * back, so threads that race all get the same winner.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on every access, so a link that failed once keeps failing
         * the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs a call site bootstrap and checks its result. arguments[2] must be the expected
         * MethodType, and a site whose target type differs is rejected. Errors pass through as
         * they are, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made;
                if (!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap that takes at least two parameters with a Lookup first. Its
         * result is passed through an identity handle for the class in arguments[2], which
         * converts or checks it against that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by the more specific error for access, method or field failures, with
         * the cause set to the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same erased-cast rethrow as rethrow, so checked failures from invokeExact reach the
         * caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
