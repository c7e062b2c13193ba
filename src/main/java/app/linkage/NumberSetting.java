/*
 * Models a numeric setting whose value lives in a SliderWidget. The static factories build the
 * slider, set its range, step and starting value, and record that value as the default. setValue
 * handles out-of-range input by re-entering itself with the crossed bound, and both setters call
 * register after updating the slider. loadValue parses text into a double for setValue, and the
 * DecimalFormat comes from the slider's pattern, with a fallback when that pattern is rejected.
 * The rest of the class resolves text and class members at run time: call sites cached in
 * CallLinkage cells feed the decryptString methods, while linkSite and createHandle turn a long
 * key into a field or method handle through decodeName, the cache and names tables, and reflective
 * searches up the class hierarchy.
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
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class NumberSetting
extends Setting<Double, SliderWidget> {
    /**
     * Built once in the constructor from the slider's pattern; getFormat hands out this same
     * instance, and changing the slider's pattern later does not rebuild it.
     */
    private final DecimalFormat format;
    /**
     * Value reported by getStep; only createWithStep and the nine-argument create change it, while
     * the other factories leave it at 0.01 and also pass 0.01 to the slider.
     */
    private double step = 0.01;
    /**
     * Static array exposed through getInitArgs and setInitArgs; the static initializer swaps it
     * for a zeroed four-element array only when it already holds an array.
     */
    private static int[] initArgs;

    public NumberSetting(Object parent, String name, SliderWidget config) {
        super(parent, name, config);
        this.format = this.createFormat(config);
    }

    @Override
    public void loadValue(String source) {
        // Double.parseDouble accepts forms like "1e2" or " 3.5 " with surrounding whitespace, but
        // throws NumberFormatException for non-numeric text and NullPointerException for null, so
        // a bad stored value stops here before setValue runs.
        Double val = Double.parseDouble(source);
        this.setValue(val);
    }

    private DecimalFormat createFormat(SliderWidget config) {
        // Any exception from building the format, such as IllegalArgumentException for a malformed
        // pattern, is logged and answered with a fallback format, so a bad pattern does not abort
        // construction.
        try {
            return new DecimalFormat(config.getPattern());
        }
        catch (Exception exc) {
            ErrorLogger.log(exc);
            // The fallback pattern is the text returned by the call site behind decryptString2 for
            // these two arguments.
            return new DecimalFormat(NumberSetting.decryptString2(2451, 288588820053611L));
        }
    }

    @Override
    public Double compute() {
        // Reads from the slider rather than from a field here, so whatever the widget last stored
        // is what callers get.
        return this.getConfig().getValue();
    }

    /**
     * Writes to the slider without setValue's default handling or range checks, then registers the
     * change.
     */
    public void setRaw(Double val) {
        this.getConfig().setValue(val);
        this.register();
    }

    @Override
    public void setValue(Double val) {
        // While getValue reports no value yet, the incoming value is also recorded as the default.
        if (this.getValue() == null) {
            this.setDefaultValue(val);
        }
        // Out-of-range input re-enters setValue with the bound it crossed. For example, with min 0
        // and max 100, setValue(150.0) leads to setValue(100.0); the bound itself passes both
        // checks, so the recursion is one level deep.
        if (val > this.getConfig().getMaxValue()) {
            this.setValue(this.getConfig().getMaxValue());
        } else if (val < this.getConfig().getMinValue()) {
            this.setValue(this.getConfig().getMinValue());
        }
        // The slider is updated before register runs, which is the same order setRaw uses.
        this.getConfig().setClampedValue(val);
        this.register();
    }

    public double getStep() {
        return this.step;
    }

    public DecimalFormat getFormat() {
        return this.format;
    }

    /**
     * Builds a slider with step 0.01. The SliderWidget constructor takes max before min, the
     * reverse of this method's parameter order. Size 100 and position 7 are the same in every
     * factory, and the starting value is put on the slider before the setting wraps it.
     */
    public static NumberSetting create(Object parent, String name, String id, String title, double min, double value, double max, String description) {
        // The widget label is a fixed text prefix from a call site followed by title, and name is
        // passed as the widget's last argument.
        SliderWidget baseNumber = new SliderWidget(max, min, 0.01, id, NumberSetting.decryptString0(2454, 288588820053611L) + title, name);
        baseNumber.setSize(100.0);
        baseNumber.setPosition(7.0);
        baseNumber.setClampedValue(value);
        NumberSetting setting = new NumberSetting(parent, name, baseNumber);
        // The starting value also becomes the default. applyStyle can run only after the setting
        // exists, because it takes the setting as its argument.
        setting.setDefaultValue(value);
        baseNumber.applyStyle(setting);
        // Only this factory and the nine-argument create attach a description.
        baseNumber.setDescription(description);
        return setting;
    }

    public static NumberSetting createWithStep(Object parent, String name, String id, String title, double min, double value, double max, double step) {
        // Same construction as create, but the caller's step goes to the slider here and to the
        // step field below; no description is set.
        SliderWidget baseNumber = new SliderWidget(max, min, step, id, NumberSetting.decryptString1(2453, 288588820053611L) + title, name);
        baseNumber.setSize(100.0);
        baseNumber.setPosition(7.0);
        baseNumber.setClampedValue(value);
        NumberSetting setting = new NumberSetting(parent, name, baseNumber);
        setting.setDefaultValue(value);
        setting.step = step;
        baseNumber.applyStyle(setting);
        return setting;
    }

    public static NumberSetting create(Object parent, String name, String id, String title, double min, double value, double max, double step, String description) {
        // Combines the custom step of createWithStep with the description of create.
        SliderWidget baseNumber = new SliderWidget(max, min, step, id, NumberSetting.decryptString3(2452, 288588820053611L) + title, name);
        baseNumber.setSize(100.0);
        baseNumber.setPosition(7.0);
        baseNumber.setClampedValue(value);
        NumberSetting setting = new NumberSetting(parent, name, baseNumber);
        setting.setDefaultValue(value);
        setting.step = step;
        baseNumber.applyStyle(setting);
        baseNumber.setDescription(description);
        return setting;
    }

    public static NumberSetting createWithSuffix(Object parent, String name, String widgetName, String id, String title, double min, double value, double max) {
        // Unlike the other factories, title goes to the slider without a prefix and the slider
        // gets widgetName instead of name, so label and widget name can differ from the setting's
        // name.
        SliderWidget baseNumber = new SliderWidget(max, min, 0.01, id, title, widgetName);
        baseNumber.setSize(100.0);
        baseNumber.setPosition(7.0);
        baseNumber.setClampedValue(value);
        NumberSetting setting = new NumberSetting(parent, name, baseNumber);
        setting.setDefaultValue(value);
        baseNumber.applyStyle(setting);
        return setting;
    }

    public static NumberSetting createBasic(Object parent, String name, String id, String title, double min, double value, double max) {
        // Same as create without a description; here applyStyle runs before setDefaultValue, the
        // reverse of the other factories.
        SliderWidget baseNumber = new SliderWidget(max, min, 0.01, id, NumberSetting.decryptString4(2455, 288588820053611L) + title, name);
        baseNumber.setSize(100.0);
        baseNumber.setPosition(7.0);
        baseNumber.setClampedValue(value);
        NumberSetting setting = new NumberSetting(parent, name, baseNumber);
        baseNumber.applyStyle(setting);
        setting.setDefaultValue(value);
        return setting;
    }

    public static int[] getInitArgs() {
        return initArgs;
    }

    public static void setInitArgs(int[] nArgs) {
        initArgs = nArgs;
    }

    /**
     * Returns the Field described by the key's names entry: class key, char 8, field name, char 8,
     * type key, with both keys in base 36 and resolved through resolveClass. At each level it
     * searches the fields declared on owner, then owner's interfaces depth-first, then moves to
     * the superclass, up to java.lang.Object. A hit replaces the string in cache, so later calls
     * take the final return; a miss throws a RuntimeException naming class, type and field.
     */
    private static Field resolveField(long callSiteBits) {
        int hash = NumberSetting.decodeName(callSiteBits);
        // A string still in cache means the member is not resolved yet; decodeName has already put
        // the decoded entry in names[hash].
        if (cache[hash] instanceof String) {
            String s = names[hash];
            // indexOf(8) finds the char with code 8, which separates the parts of an entry.
            int index = s.indexOf(8);
            Class clz = NumberSetting.resolveClass(Long.parseLong(s.substring(0, index), 36));
            int start = index + 1;
            index = s.indexOf(8, start);
            String name = s.substring(start, index);
            start = index + 1;
            Class type = NumberSetting.resolveClass(Long.parseLong(s.substring(start), 36));
            Class owner = clz;
            Field field;
            do {
                field = NumberSetting.findDeclaredField(owner, name, type);
                if (field != null) {
                    NumberSetting.cache[hash] = field;
                    return field;
                }
                Class[] interfaces = owner.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field field2 = NumberSetting.findFieldInInterfaces(interfaces[i], name, type);
                        if (field2 == null) continue;
                        NumberSetting.cache[hash] = field2;
                        return field2;
                    }
                }
                // java.lang.Object ends the climb. A null superclass, as for an interface,
                // switches owner to a class given by a fixed key, and the search continues from
                // there.
                if (owner.getName().equals("java.lang.Object")) break;
                if ((owner = owner.getSuperclass()) != null) continue;
                owner = NumberSetting.resolveClass(259968150065508L);
            } while (true);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(clz.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field)cache[hash];
    }

    /**
     * Loads the class named by the decoded entry with Class.forName and replaces the string in
     * cache with the Class. Any exception thrown while loading comes out as a RuntimeException
     * that carries only its toString.
     */
    private static Class resolveClass(long callSiteBits) {
        Class<?> result;
        int hash = NumberSetting.decodeName(callSiteBits);
        try {
            if (cache[hash] instanceof String) {
                // Class.forName needs a binary name such as java.lang.String, and it cannot load
                // primitive types; that is why slot 1 is preset with a ready Class.
                result = Class.forName(names[hash]);
                cache[hash] = result;
                return result;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)cache[hash];
    }

    /**
     * Depth-first search: the class's own declared methods first, then each superinterface in
     * declaration order; it returns the first match or null.
     */
    private static Method findMethodInInterfaces(Class searchClz, String name, Class rtype, int n, Class[] ptypes) {
        Method m = NumberSetting.findDeclaredMethod(searchClz, name, rtype, n, ptypes);
        if (m != null) {
            return m;
        }
        Class[] interfaces = searchClz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                m = NumberSetting.findMethodInInterfaces(interfaces[i], name, rtype, n, ptypes);
                if (m == null) continue;
                return m;
            }
        }
        return null;
    }

    /**
     * Entry layout: class key, name, each parameter type key, then the return type key, with every
     * part followed by char 8. Methods declared on clz and its superclasses are searched first,
     * then the interfaces of clz and of each superclass; the Method found replaces the string in
     * cache.
     */
    private static Method resolveMethod(long callSiteBits) {
        int hash = NumberSetting.decodeName(callSiteBits);
        if (cache[hash] instanceof String) {
            String s = names[hash];
            int index = s.indexOf(8);
            Class clz = NumberSetting.resolveClass(Long.parseLong(s.substring(0, index), 36));
            int start = index + 1;
            index = s.indexOf(8, start);
            String name = s.substring(start, index);
            // count the remaining separated entries: parameter types followed by the return type
            int end = -1;
            int start2 = index;
            while (true) {
                ++end;
                if ((start2 = s.indexOf(8, ++start2)) <= -1) break;
            }
            // Worked example with | standing for char 8: for C|m|P|Q|R| three separators follow
            // the name, so end becomes 3 and then 2; ptypes holds P and Q, and the loop below
            // leaves R in rtype.
            Class[] ptypes = new Class[end -= 1];
            Class rtype = null;
            start = index + 1;
            for (int i = 0; i <= end; ++i) {
                index = s.indexOf(8, start);
                // The last type must also end with a separator, or indexOf returns -1 and
                // substring throws.
                rtype = NumberSetting.resolveClass(Long.parseLong(s.substring(start, index), 36));
                if (i < end) {
                    ptypes[i] = rtype;
                }
                start = index + 1;
            }
            Class owner = clz;
            Method m;
            do {
                // findDeclaredMethod compares return and parameter classes by identity, so a
                // method with a subtype return or a boxed parameter does not match.
                m = NumberSetting.findDeclaredMethod(owner, name, rtype, end, ptypes);
                if (m != null) {
                    NumberSetting.cache[hash] = m;
                    return m;
                }
                // Unlike the field search, the fallback class chosen after a null superclass ends
                // this loop unsearched; the interface pass below takes over.
                if (owner.getName().equals("java.lang.Object")) break;
                if ((owner = owner.getSuperclass()) != null) continue;
                owner = NumberSetting.resolveClass(259968150065508L);
                break;
            } while (true);
            // Second pass over the interfaces of clz and of each superclass, each searched
            // depth-first. A null superclass switches to the fixed-key class and the search
            // continues.
            Class searchClz = clz;
            do {
                Class[] interfaces;
                if ((interfaces = searchClz.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        m = NumberSetting.findMethodInInterfaces(interfaces[i], name, rtype, end, ptypes);
                        if (m == null) continue;
                        NumberSetting.cache[hash] = m;
                        return m;
                    }
                }
                if (searchClz.getName().equals("java.lang.Object")) break;
                if ((searchClz = searchClz.getSuperclass()) != null) continue;
                searchClz = NumberSetting.resolveClass(259968150065508L);
            } while (true);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(clz.getName()).append(' ').append(rtype.getName()).append(' ').append(name).append('(');
            // Joins the parameter names with ", " except after the last one, giving for example
            // (int, long).
            for (int i = 0; i < end; ++i) {
                sb.append(ptypes[i].getName());
                if (i + 1 >= end) continue;
                sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)cache[hash];
    }

    /**
     * Considers only fields declared directly on clz with the exact name and identical type; the
     * callers walk the hierarchy for inherited ones.
     */
    private static Field findDeclaredField(Class clz, String name, Class type) {
        Field[] fields = clz.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name) || field.getType() != type) continue;
            return field;
        }
        return null;
    }

    /**
     * A candidate needs the same name, the identical return class and exactly n parameters. It is
     * returned once all n parameter classes match in order and skipped on the first mismatch; with
     * n equal to 0, the first parameterless method with that name and return type wins.
     */
    private static Method findDeclaredMethod(Class clz, String name, Class rtype, int n, Class[] ptypes) {
        Method[] methods = clz.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name) || method.getReturnType() != rtype) continue;
            Class[] mptypes = method.getParameterTypes();
            if (mptypes.length != n) continue;
            int i = 0;
            while (true) {
                if (i >= n) {
                    return method;
                }
                if (mptypes[i] != ptypes[i]) break;
                ++i;
            }
        }
        return null;
    }

    // Decodes the table entry selected by the key once and caches the decoded text.
    private static int decodeName(long callSiteBits) {
        // The top 18 bits pick the slot, so they must be below 5, the table size, or the array
        // access throws.
        int hash = (int)(callSiteBits >>> 46);
        // A slot that is already decoded, or that holds a resolved object instead of a string,
        // returns right away with nothing to decode.
        if (names[hash] != null) {
            return hash;
        }
        if (!(cache[hash] instanceof String)) {
            return hash;
        }
        int offset = 0;
        // Bits 42 to 47 choose a shift from the table below, and the value 63 falls to the
        // default.
        int sw = (int)(callSiteBits >>> 42 & 63L);
        switch (sw) {
            case 0: {
                offset = 30;
                break;
            }
            case 1: {
                offset = 33;
                break;
            }
            case 2: {
                offset = 40;
                break;
            }
            case 3: {
                offset = 48;
                break;
            }
            case 4: {
                offset = 27;
                break;
            }
            case 5: {
                offset = 16;
                break;
            }
            case 6: {
                offset = 4;
                break;
            }
            case 7: {
                offset = 47;
                break;
            }
            case 8: {
                offset = 43;
                break;
            }
            case 9: {
                offset = 41;
                break;
            }
            case 10: {
                offset = 6;
                break;
            }
            case 11: {
                offset = 17;
                break;
            }
            case 12: {
                offset = 18;
                break;
            }
            case 13: {
                offset = 29;
                break;
            }
            case 14: {
                offset = 50;
                break;
            }
            case 15: {
                offset = 49;
                break;
            }
            case 16: {
                offset = 22;
                break;
            }
            case 17: {
                offset = 57;
                break;
            }
            case 18: {
                offset = 25;
                break;
            }
            case 19: {
                offset = 44;
                break;
            }
            case 20: {
                offset = 37;
                break;
            }
            case 21: {
                offset = 11;
                break;
            }
            case 22: {
                offset = 10;
                break;
            }
            case 23: {
                offset = 31;
                break;
            }
            case 24: {
                offset = 14;
                break;
            }
            case 25: {
                offset = 35;
                break;
            }
            case 26: {
                offset = 23;
                break;
            }
            case 27: {
                offset = 62;
                break;
            }
            case 28: {
                offset = 12;
                break;
            }
            case 29: {
                offset = 52;
                break;
            }
            case 30: {
                offset = 2;
                break;
            }
            case 31: {
                offset = 60;
                break;
            }
            case 32: {
                offset = 24;
                break;
            }
            case 33: {
                offset = 38;
                break;
            }
            case 34: {
                offset = 61;
                break;
            }
            case 35: {
                offset = 20;
                break;
            }
            case 36: {
                offset = 42;
                break;
            }
            case 37: {
                offset = 0;
                break;
            }
            case 38: {
                offset = 7;
                break;
            }
            case 39: {
                offset = 3;
                break;
            }
            case 40: {
                offset = 34;
                break;
            }
            case 41: {
                offset = 13;
                break;
            }
            case 42: {
                offset = 26;
                break;
            }
            case 43: {
                offset = 19;
                break;
            }
            case 44: {
                offset = 59;
                break;
            }
            case 45: {
                offset = 9;
                break;
            }
            case 46: {
                offset = 21;
                break;
            }
            case 47: {
                offset = 28;
                break;
            }
            case 48: {
                offset = 51;
                break;
            }
            case 49: {
                offset = 5;
                break;
            }
            case 50: {
                offset = 56;
                break;
            }
            case 51: {
                offset = 63;
                break;
            }
            case 52: {
                offset = 8;
                break;
            }
            case 53: {
                offset = 45;
                break;
            }
            case 54: {
                offset = 53;
                break;
            }
            case 55: {
                offset = 36;
                break;
            }
            case 56: {
                offset = 1;
                break;
            }
            case 57: {
                offset = 58;
                break;
            }
            case 58: {
                offset = 46;
                break;
            }
            case 59: {
                offset = 55;
                break;
            }
            case 60: {
                offset = 39;
                break;
            }
            case 61: {
                offset = 54;
                break;
            }
            case 62: {
                offset = 15;
                break;
            }
            default: {
                offset = 32;
            }
        }
        // Six 7-bit groups from the low 42 bits, highest group first, become the keys. Each group
        // is reduced by the shift and wrapped into 0..127; for example, a group of 5 with shift 30
        // gives 5 - 30 + 128 = 103.
        int[] keys = new int[6];
        for (int ix = 0; ix < 6; ++ix) {
            int c = (int)(callSiteBits >>> 7 * (5 - ix) & 0x7FL) - offset;
            if (c < 0) {
                c += 128;
            }
            keys[ix] = c;
        }
        // Each char is XORed with the key for its position, cycling through the six keys; a zero
        // key stops the loop and leaves the remaining chars as stored.
        char[] chs = ((String)cache[hash]).toCharArray();
        for (int ix = 0; ix < chs.length; ++ix) {
            int k = keys[ix % keys.length];
            if (k == 0) break;
            chs[ix] = (char)(chs[ix] ^ k);
        }
        // The result goes to names, not cache, so cache keeps the string until a resolver replaces
        // it with the resolved object.
        NumberSetting.names[hash] = new String(chs);
        return hash;
    }

    /**
     * Slots indexed by the top bits of a key. cache starts with raw strings or a ready Class, and
     * resolved Class, Field or Method objects later overwrite them; names holds decoded text. Both
     * arrays are declared above the static block, so they exist when initTables fills them.
     */
    private static final Object[] cache = new Object[5];
    private static final String[] names = new String[5];

    static {
        // Fills both tables before any resolver can run.
        NumberSetting.initTables();
        if (NumberSetting.getInitArgs() != null) {
            NumberSetting.setInitArgs(new int[4]);
        }
    }

    /**
     * Returns a MutableCallSite whose first target collects every call argument into an Object[]
     * and prepends caller, the site, name and type, matching the five-parameter shape of
     * bootstrapType0. The site itself is passed along so that the handle it reaches can replace
     * the site's target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite result = new MutableCallSite(type);
        try {
            MethodHandle target = NumberSetting.bootstrapHandle0();
            target = target.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, result, name, type);
            // explicitCastArguments adapts the Object-returning collector to the exact call-site
            // type, casting or unboxing the result as the caller expects.
            target = MethodHandles.explicitCastArguments(target, type);
            result.setTarget(target);
            return result;
        }
        catch (Exception e) {
            // The message carries name and type to identify which site failed to link.
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Looks up the static method of this class with bootstrapType0's type once and keeps it in
     * cell 0. A lookup failure is converted by failure and stored, so every later call throws the
     * same LinkageError instead of retrying.
     */
    private static MethodHandle bootstrapHandle0() {
        CallLinkage cell = CallLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(0, MethodHandles.lookup().findStatic(NumberSetting.class, "", NumberSetting.bootstrapType0()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = CallLinkage.keep(0, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                cell = CallLinkage.keep(0, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Builds (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the shape
     * whose first four arguments bootstrap binds and which linkSite also has.
     */
    private static MethodType bootstrapType0() {
        Class[] clsArray = new Class[5];
        clsArray[0] = MethodHandles.Lookup.class;
        clsArray[1] = MutableCallSite.class;
        clsArray[2] = String.class;
        clsArray[3] = MethodType.class;
        clsArray[4] = Object[].class;
        return MethodType.methodType(Object.class, clsArray);
    }

    /**
     * Cell 1 holds a call site built once from bootstrapHandle1 for the type (int, long) returning
     * String; the text is what that site's current target returns for the two arguments.
     */
    private static String decryptString0(int callSiteId, long timestamp) {
        CallLinkage cell = CallLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(1, CallLinkage.site(NumberSetting.bootstrapHandle1(), MethodHandles.lookup(), "", NumberSetting.bootstrapType2()), null);
            }
            catch (LinkageError error) {
                cell = CallLinkage.keep(1, null, error);
            }
        }
        try {
            // invokeExact requires the static types to match the site type exactly: int, long, and
            // a String cast on the result.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(callSiteId, timestamp);
        }
        catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, checked or not, so callers see the target's
            // own exception.
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cell 2 holds a handle to a static method of this class with the (Lookup, String, MethodType)
     * returning CallSite shape; all five string methods share it.
     */
    private static MethodHandle bootstrapHandle1() {
        CallLinkage cell = CallLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(2, MethodHandles.lookup().findStatic(NumberSetting.class, "", NumberSetting.bootstrapType1()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = CallLinkage.keep(2, null, CallLinkage.failure(error));
            }
            catch (LinkageError error) {
                cell = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType1() {
        Class[] clsArray = new Class[3];
        clsArray[0] = MethodHandles.Lookup.class;
        clsArray[1] = String.class;
        clsArray[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, clsArray);
    }

    /**
     * The type every string call site is built with, and the type CallLinkage.site checks the
     * returned target against.
     */
    private static MethodType bootstrapType2() {
        Class[] clsArray = new Class[2];
        clsArray[0] = Integer.TYPE;
        clsArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArray);
    }

    /**
     * Same as decryptString0 but uses cell 3, so this call site links and fails separately.
     */
    private static String decryptString1(int callSiteId, long timestamp) {
        CallLinkage cell = CallLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(3, CallLinkage.site(NumberSetting.bootstrapHandle1(), MethodHandles.lookup(), "", NumberSetting.bootstrapType2()), null);
            }
            catch (LinkageError error) {
                cell = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(callSiteId, timestamp);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same as decryptString0 but uses cell 4; createFormat's fallback pattern comes through here.
     */
    private static String decryptString2(int callSiteId, long timestamp) {
        CallLinkage cell = CallLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(4, CallLinkage.site(NumberSetting.bootstrapHandle1(), MethodHandles.lookup(), "", NumberSetting.bootstrapType2()), null);
            }
            catch (LinkageError error) {
                cell = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(callSiteId, timestamp);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same as decryptString0 but uses cell 5.
     */
    private static String decryptString3(int callSiteId, long timestamp) {
        CallLinkage cell = CallLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(5, CallLinkage.site(NumberSetting.bootstrapHandle1(), MethodHandles.lookup(), "", NumberSetting.bootstrapType2()), null);
            }
            catch (LinkageError error) {
                cell = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(callSiteId, timestamp);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same as decryptString0 but uses cell 6.
     */
    private static String decryptString4(int callSiteId, long timestamp) {
        CallLinkage cell = CallLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallLinkage.keep(6, CallLinkage.site(NumberSetting.bootstrapHandle1(), MethodHandles.lookup(), "", NumberSetting.bootstrapType2()), null);
            }
            catch (LinkageError error) {
                cell = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(callSiteId, timestamp);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Seven slots, one per lazily linked item: 0 and 2 hold bootstrap handles, and 1 and 3 to 6
     * hold the string call sites. A cell keeps either the linked object or the LinkageError that
     * linking threw, and a filled slot is not linked again.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int idx, Object target, LinkageError error) {
            // compareAndSet from null means the first thread to finish linking wins. Threads that
            // lose drop their own cell and read back the winner's, so all callers share one object
            // per slot.
            cells.compareAndSet(idx, null, new CallLinkage(target, error));
            return cells.get(idx);
        }

        /**
         * A stored error is thrown again on every call, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle with lookup, name and type, then requires a CallSite whose
         * target type equals args[2], the requested type. Errors pass through unchanged, and any
         * other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle indy, Object ... args) {
            try {
                Object site = indy.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle of the class in args[2], which casts or
         * unboxes it to that type.
         */
        static Object constant(MethodHandle condy, Object ... args) {
            try {
                if (condy.type().parameterCount() < 2 || condy.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(condy.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: an existing LinkageError cause
         * is returned as is; IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                out = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original cause when there is one and otherwise the exception
            // itself, so the stack trace still leads back to the reflective failure.
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        /**
         * The unchecked cast to T lets any throwable, checked ones included, leave a method that
         * declares none. It never returns; the RuntimeException return type only lets callers
         * write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Same rethrow as CallLinkage.pass; linkSite uses it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Runs on the first call through a site built by bootstrap. The trailing argument is the key
     * for createHandle; the resolved handle becomes the site's target so that later calls reach it
     * directly, and this first call is completed by spreading params into it.
     */
    private static Object linkSite(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, Object[] params) {
        try {
            // The key arrives boxed as a Long in the Object[]; a last argument of any other type
            // fails this cast.
            long bits = (Long)params[params.length - 1];
            MethodHandle mh = NumberSetting.createHandle(caller, callSite, name, type, bits);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
            // mh still expects the trailing long, because createHandle appended it as a dropped
            // argument, so params can be spread in full.
            return mh.asSpreader(Object[].class, params.length).invoke(params);
        }
        catch (Throwable t) {
            throw NumberSetting.rethrow(t);
        }
    }

    private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, long callSiteBits) {
        MethodHandle mh;
        String decryptedName;
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        Class declaringClz = null;
        try {
            if (kind == 'E' || kind == '\u00f2' || kind == 'h' || kind == '\u00da') {
                field = NumberSetting.resolveField(callSiteBits);
                declaringClz = field.getDeclaringClass();
                decryptedName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'E') {
                    mh = caller.findGetter(declaringClz, decryptedName, fieldType);
                } else if (kind == '\u00f2') {
                    mh = caller.findSetter(declaringClz, decryptedName, fieldType);
                } else if (kind == 'h') {
                    mh = caller.findStaticGetter(declaringClz, decryptedName, fieldType);
                } else {
                    mh = caller.findStaticSetter(declaringClz, decryptedName, fieldType);
                }
            } else {
                method = NumberSetting.resolveMethod(callSiteBits);
                declaringClz = method.getDeclaringClass();
                decryptedName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'e') {
                    mh = caller.findVirtual(declaringClz, decryptedName, methodType);
                } else if (kind == '\u00d6') {
                    mh = caller.findStatic(declaringClz, decryptedName, methodType);
                } else {
                    // findSpecial with declaringClz as the special caller needs private access to
                    // declaringClz from the caller's Lookup; without it, it throws and the catch
                    // below reports it.
                    mh = caller.findSpecial(declaringClz, decryptedName, methodType, declaringClz);
                }
            }
            // Appends an ignored long at the end so the handle accepts the key the call site
            // passes last. For example, for a site type (Foo, long) int, a getter typed (Foo) int
            // gains a long at position 1.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        }
        catch (Exception exc) {
            // Resolution and lookup exceptions are reported with the member found so far, or "
            // null " when resolution itself failed.
            StringBuilder sb = new StringBuilder();
            sb.append(exc.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exc.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static void initTables() {
        NumberSetting.cache[0] = "";
        // Slot 1 holds a resolved Class from the start, and its non-null names entry makes
        // decodeName return at once.
        NumberSetting.cache[1] = Integer.TYPE;
        NumberSetting.names[1] = "java/lang/Integer";
        NumberSetting.cache[2] = "";
        NumberSetting.cache[3] = "";
        NumberSetting.cache[4] = "";
    }

    /**
     * Uses the same depth-first order as findMethodInInterfaces, so fields declared on
     * superinterfaces are found too.
     */
    private static Field findFieldInInterfaces(Class searchClz, String name, Class type) {
        Field field = NumberSetting.findDeclaredField(searchClz, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = searchClz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                field = NumberSetting.findFieldInInterfaces(interfaces[i], name, type);
                if (field == null) continue;
                return field;
            }
        }
        return null;
    }
}
