/*
 * A slider setting holds a lower and an upper double and reads both back from its two-handle
 * SliderWidget2. Static factories build the widget, link it to the setting and store the starting
 * pair, while JSON loading and saving go through the widget's live handles. Display strings and
 * JSON keys come from linkString helpers: each one links a call site once, caches the site or its
 * linkage error in a shared cell array, and reuses it afterwards. The remaining static code
 * resolves classes, methods and fields from packed long keys into a shared cache. It then builds
 * method handles that replace a mutable call site's target the first time that site is called.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The value is a two-element Double array, with index 0 as the lower bound and index 1 as the
 * upper bound, the same layout compute returns and applyValue expects.
 */
public class RangeSetting extends Setting<Double[], SliderWidget2> {

    /**
     * Used only by nextRandom; it is built with the default Random constructor, so its sequence
     * differs between instances and runs.
     */
    private final Random r = new Random();

    public RangeSetting(Object m, String name, SliderWidget2 config) {
        super(m, name, config);
    }

    /**
     * Builds the widget, sets the upper and then the lower handle, wires the widget's events to
     * the new setting, stores the starting pair and attaches the label last; unlike the other
     * overloads, handleEvent runs here before setValue.
     */
    public static RangeSetting create(Object parent, String name, final String description, final String suffix, final double min, final double lower, final double upper, final double max, final double step, final String label) {
        // The widget constructor takes max before min; the display text is a fixed prefix from
        // linkString7 followed by the caller's suffix, and name also serves as the widget's
        // display name.
        final SliderWidget2 widget = new SliderWidget2(max, min, step, description, linkString7(2458, 296254332727450L) + suffix, name);
        // Every factory applies the same vertical offset of 7.0 before setting the handles.
        widget.setOffsetY(7.0);
        widget.setValueClamped(upper);
        widget.setLowerValueClamped(lower);
        final RangeSetting setting = new RangeSetting(parent, name, widget);
        widget.handleEvent(setting);
        // The stored array holds lower and upper exactly as the caller passed them; compute reads
        // the widget instead of this array.
        setting.setValue(new Double[]{lower, upper});
        widget.setLabel(label);
        return setting;
    }

    /**
     * Takes the widget text verbatim and a separate displayName for the widget, while name still
     * identifies the setting itself.
     */
    public static RangeSetting create(Object parent, String name, final String displayName, final String description, final String text, final double min, final double lower, final double upper, final double max, final double step) {
        final SliderWidget2 widget = new SliderWidget2(max, min, step, description, text, displayName);
        widget.setOffsetY(7.0);
        widget.setValueClamped(upper);
        widget.setLowerValueClamped(lower);
        final RangeSetting setting = new RangeSetting(parent, name, widget);
        setting.setValue(new Double[]{lower, upper});
        widget.handleEvent(setting);
        return setting;
    }

    /**
     * Same as the labelled overload without the label, with setValue before handleEvent; the text
     * prefix comes from linkString8.
     */
    public static RangeSetting create(Object parent, String name, final String description, final String suffix, final double min, final double lower, final double upper, final double max, final double step) {
        final SliderWidget2 widget = new SliderWidget2(max, min, step, description, linkString8(2457, 296254332727450L) + suffix, name);
        widget.setOffsetY(7.0);
        widget.setValueClamped(upper);
        widget.setLowerValueClamped(lower);
        final RangeSetting setting = new RangeSetting(parent, name, widget);
        setting.setValue(new Double[]{lower, upper});
        widget.handleEvent(setting);
        return setting;
    }

    /**
     * Shortest overload: the step is fixed at 0.1 and the suffix gets its prefix from linkString9.
     */
    public static RangeSetting create(Object parent, String name, final String description, final String suffix, final double min, final double lower, final double upper, final double max) {
        final SliderWidget2 widget = new SliderWidget2(max, min, 0.1, description, linkString9(2456, 296254332727450L) + suffix, name);
        widget.setOffsetY(7.0);
        widget.setValueClamped(upper);
        widget.setLowerValueClamped(lower);
        final RangeSetting setting = new RangeSetting(parent, name, widget);
        setting.setValue(new Double[]{lower, upper});
        widget.handleEvent(setting);
        return setting;
    }

    /**
     * Each call builds a fresh array through compute and takes the live lower handle.
     */
    public double getMin() {
        return compute()[0];
    }

    /**
     * Each call builds a fresh array through compute and takes the live upper handle.
     */
    public double getMax() {
        return compute()[1];
    }

    /**
     * Draws uniformly from [min, max) because nextDouble lies in [0, 1). With min 8, max 12 and a
     * draw of 0.25, the result is 8 + 4 × 0.25 = 9. getMin is read twice, so the widget is queried
     * three times per call.
     */
    public double nextRandom() {
        return getMin() + (getMax() - getMin()) * r.nextDouble();
    }

    @Override
    public void loadValue(String value) {
    }

    /**
     * Builds a new array from the widget's current handles rather than from the stored value, so
     * slider movement shows up at once; callers may change the returned array without affecting
     * the setting.
     */
    @Override
    public Double[] compute() {
        return new Double[]{
                getConfig().getLowerValueBoxed(),
                getConfig().getValueBoxed()
        };
    }

    /**
     * Stores the pair as the setting's value only while none is stored, so later calls change only
     * the widget. The array must hold at least two entries: index 0 goes to the lower handle and
     * index 1 to the upper.
     */
    @Override
    public void applyValue(Double[] value) {
        if (getValue() == null) {
            setValue(value);
        }
        // values are always applied without clamping
        final boolean clamp = false;
        if (clamp) {
            getConfig().setLowerValueClamped(value[0]);
            getConfig().setValueClamped(value[1]);
        } else {
            getConfig().setLowerValue(value[0]);
            getConfig().setValue(value[1]);
        }
        // register runs on every apply, after both handles hold the new pair.
        register();
    }

    /**
     * Uses the widget's own formatter on the live lower handle, not on the stored array.
     */
    public String formatMin() {
        return getConfig().getFormatter().format(compute()[0]);
    }

    /**
     * Uses the widget's own formatter on the live upper handle.
     */
    public String formatMax() {
        return getConfig().getFormatter().format(compute()[1]);
    }

    /**
     * Returns false without touching the widget when the entry's identifying string differs from
     * this setting's path, compared ignoring case, or when a required key is absent. Otherwise it
     * reads two doubles and passes them to applyValue.
     */
    @Override
    public boolean loadFromJson(JsonObject jsonObject) {
        try {
            if (!jsonObject.get(linkString0(2462, 296254332727450L)).getAsString().equalsIgnoreCase(getPath())) return false;
            if (!jsonObject.has(linkString1(2463, 296254332727450L))) return false;
            double min = jsonObject.get(linkString2(2464, 296254332727450L)).getAsDouble();
            double max = jsonObject.get(linkString3(2465, 296254332727450L)).getAsDouble();
            // Going through applyValue means the stored value is set only if it was still null,
            // and register runs.
            applyValue(new Double[]{min, max});
            return true;
        } catch (GameException error) {
            throw passThrough(error);
        }
    }

    /**
     * Starts from the base serialization, removes one property from it and writes the live lower
     * and upper handles under two separate keys, so the output reflects the widget rather than the
     * stored array.
     */
    @Override
    public JsonObject toJson() {
        JsonObject json = super.toJson();
        json.remove(linkString4(2459, 296254332727450L));
        json.addProperty(linkString5(2460, 296254332727450L), compute()[0]);
        json.addProperty(linkString6(2461, 296254332727450L), compute()[1]);
        return json;
    }

    /**
     * Per-slot resolution cache shared by resolveClass, resolveMethod and resolveField. Each slot
     * starts as a String and is replaced by the Class, Method or Field it resolves to, so later
     * lookups return the stored object directly.
     */
    private static final Object[] cache = new Object[5];

    /**
     * Decoded names per slot; a non-null entry tells decodeIndex that the slot needs no further
     * decoding.
     */
    private static final String[] lookupNames = new String[5];

    static { initTables(); }

    /**
     * Slot 1 holds int.class directly and already has a name, so decodeIndex skips it;
     * Class.forName cannot load a primitive type. The other slots stay as strings and are decoded
     * on demand.
     */
    private static void initTables() {
        cache[0] = "";
        cache[1] = int.class;
        lookupNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Decodes the table entry whose index sits in the key's top bits; the remaining bits select the XOR offsets.
    private static int decodeIndex(long key) {
        // The top 18 bits select the slot and must be below five, the size of both tables, or the
        // array access throws.
        int index = (int) (key >>> 46);
        // The slot is already decoded, or, like slot 1, was filled in at class initialisation.
        if (lookupNames[index] != null)
            return index;
        Object c = cache[index];
        // The slot already holds a resolved Class, Method or Field, so there is nothing to decode.
        if (!(c instanceof String))
            return index;
        int rot;
        // Bits 42–47 form a six-bit selector; the switch maps each selector to a distinct rotation
        // value from 0 to 63, and selector 63 falls to the default.
        switch ((int) (key >>> 42 & 0x3FL)) {
            case 0: rot = 3; break;
            case 1: rot = 10; break;
            case 2: rot = 62; break;
            case 3: rot = 11; break;
            case 4: rot = 20; break;
            case 5: rot = 14; break;
            case 6: rot = 22; break;
            case 7: rot = 25; break;
            case 8: rot = 19; break;
            case 9: rot = 21; break;
            case 10: rot = 41; break;
            case 11: rot = 47; break;
            case 12: rot = 7; break;
            case 13: rot = 29; break;
            case 14: rot = 26; break;
            case 15: rot = 31; break;
            case 16: rot = 2; break;
            case 17: rot = 6; break;
            case 18: rot = 58; break;
            case 19: rot = 42; break;
            case 20: rot = 36; break;
            case 21: rot = 1; break;
            case 22: rot = 44; break;
            case 23: rot = 46; break;
            case 24: rot = 13; break;
            case 25: rot = 15; break;
            case 26: rot = 52; break;
            case 27: rot = 50; break;
            case 28: rot = 17; break;
            case 29: rot = 18; break;
            case 30: rot = 60; break;
            case 31: rot = 56; break;
            case 32: rot = 12; break;
            case 33: rot = 4; break;
            case 34: rot = 40; break;
            case 35: rot = 48; break;
            case 36: rot = 5; break;
            case 37: rot = 32; break;
            case 38: rot = 38; break;
            case 39: rot = 54; break;
            case 40: rot = 51; break;
            case 41: rot = 30; break;
            case 42: rot = 45; break;
            case 43: rot = 23; break;
            case 44: rot = 43; break;
            case 45: rot = 9; break;
            case 46: rot = 34; break;
            case 47: rot = 39; break;
            case 48: rot = 59; break;
            case 49: rot = 55; break;
            case 50: rot = 53; break;
            case 51: rot = 8; break;
            case 52: rot = 57; break;
            case 53: rot = 16; break;
            case 54: rot = 33; break;
            case 55: rot = 28; break;
            case 56: rot = 49; break;
            case 57: rot = 35; break;
            case 58: rot = 63; break;
            case 59: rot = 0; break;
            case 60: rot = 27; break;
            case 61: rot = 61; break;
            case 62: rot = 24; break;
            default: rot = 37; break;
        }
        final int off = rot;
        // Six offsets come from the low 42 bits, seven bits each: offs[0] from bits 35–41 down to
        // offs[5] from bits 0–6.
        int[] offs = new int[6];
        for (int i = 0; i < offs.length; i++) {
            offs[i] = (int) (key >>> 7 * ((offs.length - 1) - i) & 0x7FL) - off;
            // Subtracting a rotation of at most 63 from a 7-bit value leaves at least -63, so one
            // +128 wraps it into 0–127. For example, a group of 5 with rotation 10 gives -5 and
            // then 123.
            if (offs[i] < 0) offs[i] += 128;
        }
        char[] chars = ((String) c).toCharArray();
        // Characters are XORed with the offsets in turn, cycling every six characters; a zero
        // offset ends the loop early and leaves the rest of the string as stored.
        for (int i = 0; i < chars.length; i++) {
            int off2 = offs[i % offs.length];
            if (off2 == 0) break;
            chars[i] = (char) (chars[i] ^ off2);
        }
        String name = new String(chars);
        // The decoded name goes to lookupNames while cache still holds the original string, which
        // tells the resolve methods that the slot still has to be resolved.
        lookupNames[index] = name;
        return index;
    }

    /**
     * Loads the class named by the slot and replaces the cached string with the Class, so later
     * calls skip Class.forName; a slot already holding a Class is returned as is.
     */
    private static Class resolveClass(long key) {
        Class clz = null;
        int index = decodeIndex(key);
        Object c = cache[index];
        try {
            if (c instanceof String) {
                String name = lookupNames[index];
                clz = Class.forName(name);
                cache[index] = clz;
                return clz;
            }
        } catch (Exception ex) {
            // Only the exception's text is carried into the RuntimeException, not the exception
            // itself as a cause.
            throw new RuntimeException(ex.toString());
        }
        return (Class) c;
    }

    // Entries list owner class, method name, parameter types and return type, separated by '\b'.
    private static Method resolveMethod(long key) {
        // The decoded entry holds a base-36 owner key, the method name, each parameter type key
        // and finally the return type key, every part followed by '\b'. With parts O, m, a, b, r,
        // the counting loop finds three trailing parts, params gets two slots, and r ends up in
        // returnType.
        Method method = null;
        int index = decodeIndex(key);
        Object c = cache[index];
        if (c instanceof String) {
            String name = lookupNames[index];
            int idx = name.indexOf('\b');
            // The owner is itself a table key written in base 36 and resolved through
            // resolveClass, which may decode and load another slot.
            Class clz = resolveClass(Long.parseLong(name.substring(0, idx), 36));
            int idx2 = idx + 1;
            int idx_prev = idx2;
            idx = name.indexOf('\b', idx_prev);
            String methodName = name.substring(idx_prev, idx);
            final int nameEnd = idx;
            int paramCount = -1;
            do {
                paramCount++;
                idx2 = idx + 1;
                idx = name.indexOf('\b', idx2);
            } while (idx > -1);
            Class params[] = new Class[paramCount - 1];
            Class returnType = null;
            idx_prev = nameEnd + 1;
            // Each pass resolves one type key; the last one overwrites returnType after the
            // parameters are filled, so the return type must be the final part.
            for (int j = 0; j < paramCount; j++) {
                idx2 = idx_prev;
                idx = name.indexOf('\b', idx2);
                returnType = resolveClass(Long.parseLong(name.substring(idx2, idx), 36));
                if (j < params.length) {
                    params[j] = returnType;
                }
                idx_prev = idx + 1;
            }
            Class clz2 = clz;
            // The first pass walks the superclass chain, checking only declared methods, so a
            // match in a subclass wins over one higher up.
            do {
                method = findDeclaredMethod(clz2, methodName, returnType, params.length,
                    params);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (clz2.getName().equals("java.lang.Object")) {
                    break;
                }
                clz2 = clz2.getSuperclass();
                if (clz2 == null) {
                    resolveClass(233634690943487L);
                    break;
                }
            } while (true);
            clz2 = clz;
            // The second pass checks the interfaces of each class in the chain, searching each
            // interface's superinterfaces through findMethod.
            do {
                Class[] interfaces = clz2.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        method = findMethod(interfaces[j], methodName, returnType, params.length, params);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (clz2.getName().equals("java.lang.Object")) {
                    break;
                }
                clz2 = clz2.getSuperclass();
                if (clz2 == null) {
                    clz2 = resolveClass(233634690943487L);
                }
            } while (true);
            // No match in either pass ends in a RuntimeException naming the owner, return type,
            // method name and parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(clz.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < params.length) {
                sb.append(params[i].getName());
                if (++i < params.length) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) c;
    }

    // Entries list owner class, field name and field type, separated by '\b'.
    private static Field resolveField(long key) {
        // The entry holds an owner key, the field name and a type key; unlike method entries, the
        // type part runs to the end of the string with no trailing '\b'.
        Field ret = null;
        int index = decodeIndex(key);
        Object c = cache[index];
        if (c instanceof String) {
            String name = lookupNames[index];
            int idx = name.indexOf('\b');
            Class clz = resolveClass(Long.parseLong(name.substring(0, idx), 36));
            int idx_prev = idx + 1;
            idx = name.indexOf('\b', idx_prev);
            String fieldName = name.substring(idx_prev, idx);
            idx_prev = idx + 1;
            Class type = resolveClass(Long.parseLong(name.substring(idx_prev), 36));
            Class clz2 = clz;
            // Each class is checked for a declared field and then for its interfaces before moving
            // to the superclass, so a field declared on a class beats one from its interfaces.
            do {
                ret = findDeclaredField(clz2, fieldName, type);
                if (ret != null) {
                    cache[index] = ret;
                    return ret;
                }
                Class[] interfaces = clz2.getInterfaces();
                if (interfaces != null) {
                    for (int j = 0; j < interfaces.length; j++) {
                        ret = findField(interfaces[j], fieldName, type);
                        if (ret != null) {
                            cache[index] = ret;
                            return ret;
                        }
                    }
                }
                if (clz2.getName().equals("java.lang.Object")) {
                    break;
                }
                clz2 = clz2.getSuperclass();
                if (clz2 == null) {
                    clz2 = resolveClass(233634690943487L);
                }
            } while (true);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(clz.getName()).append(' ').append(type.getName()).append(' ').append(fieldName);
            throw new RuntimeException(sb.toString());
        }
        return (Field) c;
    }

    /**
     * Matches by name, the identical return type Class and identical parameter types in order. The
     * inner loop returns once every index has matched, so a method without parameters matches on
     * name and return type alone.
     */
    private static Method findDeclaredMethod(Class clz, String methodName, Class returnType, int paramCount, Class[] params) {
        Method[] methods = clz.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class[] methodParams = method.getParameterTypes();
                if (methodParams.length == paramCount) {
                    for (int j = 0; ; j++) {
                        if (j >= paramCount) {
                            return method;
                        }
                        if (methodParams[j] != params[j]) {
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The field's declared type must be exactly the requested Class; a subtype or supertype does
     * not match.
     */
    private static Field findDeclaredField(Class clz, String fieldName, Class type) {
        Field[] fields = clz.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(fieldName) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first: the interface's own declared methods first, then each superinterface in
     * declaration order, recursively.
     */
    private static Method findMethod(Class clz, String methodName, Class returnType, int paramCount, Class[] params) {
        Method method = findDeclaredMethod(clz, methodName, returnType, paramCount, params);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clz.getInterfaces();
        if (interfaces != null) {
            for (int j = 0; j < interfaces.length; j++) {
                method = findMethod(interfaces[j], methodName, returnType, paramCount, params);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first like findMethod: declared fields first, then each superinterface in order.
     */
    private static Field findField(Class clz, String fieldName, Class type) {
        Field field = findDeclaredField(clz, fieldName, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clz.getInterfaces();
        if (interfaces != null) {
            for (int j = 0; j < interfaces.length; j++) {
                field = findField(interfaces[j], fieldName, type);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Installs a first target that gathers every call argument into an Object[] and passes it,
     * with the lookup, the site, the name and the type, to collectorHandle; explicitCastArguments
     * fits this chain to the site's type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle caller = collectorHandle();
            // insertArguments fills the four leading collector parameters, leaving only the
            // Object[] that asCollector builds from the call's own arguments.
            MethodHandle siteBoot = MethodHandles.insertArguments(caller.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
            siteBoot = MethodHandles.explicitCastArguments(siteBoot, type);
            site.setTarget(siteBoot);
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Returns its argument unchanged, so the caller's throw statement rethrows the original
     * exception.
     */
    private static GameException passThrough(GameException error) {
        return error;
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because T is inferred as an
     * unchecked type at the call site. The RuntimeException return type is never produced; it only
     * lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T { throw (T)error; }

    /**
     * One linking result per cell index: either the linked object or the LinkageError that linking
     * produced.
     */
    private static final class CallSiteLinkage {

        /**
         * Twelve cells: index 1 holds the bootstrap handle, index 9 holds the collector handle,
         * and the other ten hold call sites for the linkString helpers.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored result, so when two threads link the same cell
         * at once, both use the winner read back by get.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every use, so a cell whose linking failed is never
         * retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type in args[2]. Errors pass through, and any other Throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error cause) {
                throw cause;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error cause) {
                throw cause;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: access to IllegalAccessError,
         * missing method to NoSuchMethodError, missing field to NoSuchFieldError, and anything
         * else to IncompatibleClassChangeError. A LinkageError already wrapped as the cause is
         * returned as is.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error =
                new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Throws without declaring, in the same way as rethrow; the linkString helpers use it to
         * pass on whatever the call site's target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Links cell 0 on first use through bootstrapHandle and stringType, caching either the site or
     * the linkage error, then calls the site's target with index and seed. invokeExact needs the
     * target to be exactly (int, long)String, which site checked during linking.
     */
    private static String linkString0(int index, long seed) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(0);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Looks up a static method of this class with bootstrapType's signature once and caches the
     * handle in cell 1. Reflective exceptions go through failure, so a failed lookup is always
     * stored as a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage state = CallSiteLinkage.cells.get(1);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                    RangeSetting.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                state = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) state.get();
    }

    /**
     * The usual three-argument bootstrap shape: Lookup, name and MethodType, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The signature every linkString site must have: an int index and a long seed, returning a
     * String.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same pattern as linkString0, using cell 2.
     */
    private static String linkString1(int index, long seed) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(2);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(2, CallSiteLinkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern as linkString0, using cell 3.
     */
    private static String linkString2(int index, long seed) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(3);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(3, CallSiteLinkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern as linkString0, using cell 4.
     */
    private static String linkString3(int index, long seed) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(4);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(4, CallSiteLinkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern as linkString0, using cell 5.
     */
    private static String linkString4(int index, long seed) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(5);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(5, CallSiteLinkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern as linkString0, using cell 6.
     */
    private static String linkString5(int index, long seed) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(6);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(6, CallSiteLinkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern as linkString0, using cell 7.
     */
    private static String linkString6(int index, long seed) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(7);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(7, CallSiteLinkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern as linkString0, using cell 8.
     */
    private static String linkString7(int index, long seed) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(8);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(8, CallSiteLinkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same caching as bootstrapHandle, but in cell 9 and for collectorType's signature, which
     * invokeBootstrap also has.
     */
    private static MethodHandle collectorHandle() {
        CallSiteLinkage state = CallSiteLinkage.cells.get(9);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(9, MethodHandles.lookup().findStatic(
                    RangeSetting.class, "", collectorType()), null);
            } catch (ReflectiveOperationException error) {
                state = CallSiteLinkage.keep(9, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(9, null, error);
            }
        }
        return (MethodHandle) state.get();
    }

    /**
     * Lookup, site, name and type come first so bootstrap can bind them with insertArguments,
     * leaving the trailing Object[] for the call's own arguments.
     */
    private static MethodType collectorType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Same pattern as linkString0, using cell 10.
     */
    private static String linkString8(int index, long seed) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(10);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(10, CallSiteLinkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern as linkString0, using cell 11.
     */
    private static String linkString9(int index, long seed) {
        CallSiteLinkage state = CallSiteLinkage.cells.get(11);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(11, CallSiteLinkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) state.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    // The first character of the site name selects the kind of handle: field getter/setter, static or instance, or a method call.
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String methodName, MethodType callType, long variableHashCode) {
        // The member comes from the table key passed as variableHashCode. The first character of
        // methodName is compared with fixed codes: 186, 234, 240 and 218 select a field, 224 a
        // virtual method, 79 a static method, and any other character a special call.
        boolean virtual = false;
        boolean isStatic;
        boolean field;
        boolean getter = false;
        boolean setter = false;
        Method m = null;
        Field f = null;
        char startChar = methodName.charAt(0);
        MethodHandle handle;
        try {
            if (!(startChar == 186 || startChar == 234 || startChar == 240 || startChar == 218)) {
                field = false;
                virtual = startChar == 224;
                isStatic = startChar == 79;
                m = resolveMethod(variableHashCode);
            } else {
                field = true;
                getter = startChar == 186;
                setter = startChar == 234;
                isStatic = startChar == 240;
                f = resolveField(variableHashCode);
            }
            // Among field codes, 186 gives an instance getter, 234 an instance setter, 240 a
            // static getter and 218 a static setter.
            if (field) {
                Class<?> owner = f.getDeclaringClass();
                String name = f.getName();
                Class<?> fieldType = f.getType();
                if (getter) {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (setter) {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (isStatic) {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                Class<?> owner = m.getDeclaringClass();
                String name = m.getName();
                // The handle type is rebuilt from the resolved Method's own return and parameter
                // types, not from callType; invokeBootstrap later casts it to the site's type.
                MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
                if (virtual) {
                    handle = lookup.findVirtual(owner, name, type);
                } else if (isStatic) {
                    handle = lookup.findStatic(owner, name, type);
                } else {
                    // findSpecial uses owner as the special caller, so the call is bound without
                    // virtual dispatch.
                    handle = lookup.findSpecial(owner, name, type, owner);
                }
            }
            // Each call passes the table key as its last argument; dropArguments adds an ignored
            // long at that position so the member handle matches the call's shape.
            handle = MethodHandles.dropArguments(handle, callType.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            // The RuntimeException message names the exception class, the member if one was
            // resolved, and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(ex.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(sb.toString());
        }
        return handle;
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String methodName, MethodType type, Object[] params) {
        // Runs on the first call through a site. The last argument is the table key; the resolved
        // handle is cast to the site's type and installed as its target, so later calls bypass
        // this method, and the current call is completed by spreading params into the uncast
        // handle.
        try {
            final int size = params.length;
            long hashCode = ((Long) params[size - 1]).longValue();
            MethodHandle wrappedHandle = createHandle(lookup, site, methodName, type, hashCode);
            MethodHandle wrapProxy = MethodHandles.explicitCastArguments(wrappedHandle, type);
            site.setTarget(wrapProxy);
            // The spreader covers every element of params, including the key, which the dropped
            // long parameter absorbs.
            MethodHandle caller = wrappedHandle.asSpreader(Object[].class, size);
            Object res = caller.invoke(params);
            return res;
        } catch (Throwable e) {
            // Any Throwable, including checked ones from invoke, leaves unwrapped through rethrow.
            throw rethrow(e);
        }
    }
}
