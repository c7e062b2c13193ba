/*
 * A UI panel that starts hidden and inactive, takes its header text, label text and display name
 * from three lazily linked call sites, and gains a ToolbarPanel child on each attach call. Each
 * call site is built once by bootstrap and kept in a Linkage slot. On its first call the site goes
 * through the handle from callSiteHandle, whose shape matches dispatch, which resolves a field or
 * method handle and relinks the site to it. The trailing long of every such call is a seed that
 * decodeIndex49 uses to pick and unscramble an entry in the shared strings and cache84 tables.
 * resolveClass208, resolveField232 and resolveMethod234 then parse that text and replace the
 * cache84 entry with the Class, Field or Method found, so later calls skip the work.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Setup happens entirely in the constructor, and the per-frame hooks step and paint do nothing.
 * Children change only through attach and detach.
 */
public class GamePanel extends Actor2 {
    /**
     * Reassigned by every constructor call, so it always refers to the most recently built panel,
     * not the first.
     */
    public static GamePanel instance;

    public GamePanel() {

        enabled7 = false;

        getHeader().setShown(false);
        // Goes through the slot-3 call site, so the first construction triggers linking and
        // resolution for that site.
        getHeader().setText(decodeText2(5994, 321018499734262L));

        // The label text comes from the separate slot-4 call site, which is linked and relinked
        // independently of the header's.
        addChildren(new Widget4[]{
                new TextLabel9(decodeLabel(5995, 321018499734262L))

        });

        setActive(false);

        // Published last, after the header, children and active flag are set.
        instance = this;
    }

    /**
     * Every call adds a fresh ToolbarPanel, even for a model that is already attached, so the same
     * model can appear more than once.
     */
    public void attach(SyncRecord model) {
        Widget4[] children = {new ToolbarPanel(model)};
        addChildren(children);
    }

    /**
     * Removes each ToolbarPanel child whose model has an equal uuid, so a different SyncRecord
     * object with the same uuid also matches. A model that was never attached removes nothing.
     */
    public void detach(SyncRecord model) {
        for (Widget4 panel : getChildren()) {
            if (panel instanceof ToolbarPanel) {
                // Compared with equals, not identity, so a null uuid on the child's model would
                // fail here rather than be skipped.
                if (((ToolbarPanel) panel).getModel().getUuid().equals(model.getUuid())) {
                    removeChild(panel);
                }
            }
        }
    }

    @Override
    public void fromJson(JsonObject jsonObject) {
        // Adds nothing beyond the parent's handling, so the panel keeps no extra state in JSON.
        super.fromJson(jsonObject);
    }

    @Override
    public String getDisplayName() {
        // Uses the slot-1 call site. Each call runs the whole seed path until that site has been
        // relinked to its resolved target.
        return decodeText(5996, 321018499734262L);
    }

    @Override
    public void step() {
    }

    @Override
    public void draw() {
        super.draw();
        // Drawn after super.draw so it sits on top. It passes the panel origin, the width less 0.5
        // and a height of 0.5.
        RenderUtil.drawRectFloat(getX(), getY(), getWidth() -.5d, .5d, Defaults.lineColor);
    }

    @Override
    public void paint() {
    }

    /**
     * Holds unscrambled text per table index. It is filled lazily by decodeIndex49, except index
     * 1, which is preset.
     */
    private static final String[] strings;
    /**
     * Per index, holds the scrambled String until resolution replaces it with the Class, Field or
     * Method built from it. A non-String entry means the work is already done.
     */
    private static final Object[] cache84;


    static {

        // Both arrays must exist before initStrings11 writes into them. Five entries bound every
        // index that decodeIndex49 can return without an array index error.
        cache84 = new Object[5];
        strings = new String[5];
        initStrings11();
    }

    // Decodes the table entry picked by the seed on first use and caches the result
    private static int decodeIndex49(long seed) {
        // The top bits of the seed, from bit 46 up, give the table index. The lower bits carry the
        // selector and the six key groups.
        int n = (int) (seed >>> 46);
        // Already unscrambled, so repeated calls with seeds for the same index cost nothing.
        if (strings[n] != null) return n;
        // A resolved Class, Field or Method has no text left to unscramble, so the index is
        // returned as is.
        if (!(cache84[n] instanceof String)) return n;

        // Six bits from bit 42 up select one of 64 biases through the fixed table below. The
        // default branch covers selector 63.
        int selector = (int) ((seed >>> 42) & 63L);
        int offset;
        switch (selector) {
            case 0:
                offset = 14;
                break;
            case 1:
                offset = 35;
                break;
            case 2:
                offset = 44;
                break;
            case 3:
                offset = 58;
                break;
            case 4:
                offset = 36;
                break;
            case 5:
                offset = 48;
                break;
            case 6:
                offset = 42;
                break;
            case 7:
                offset = 40;
                break;
            case 8:
                offset = 25;
                break;
            case 9:
                offset = 33;
                break;
            case 10:
                offset = 16;
                break;
            case 11:
                offset = 62;
                break;
            case 12:
                offset = 59;
                break;
            case 13:
                offset = 41;
                break;
            case 14:
                offset = 13;
                break;
            case 15:
                offset = 5;
                break;
            case 16:
                offset = 51;
                break;
            case 17:
                offset = 2;
                break;
            case 18:
                offset = 28;
                break;
            case 19:
                offset = 43;
                break;
            case 20:
                offset = 46;
                break;
            case 21:
                offset = 54;
                break;
            case 22:
                offset = 18;
                break;
            case 23:
                offset = 47;
                break;
            case 24:
                offset = 23;
                break;
            case 25:
                offset = 15;
                break;
            case 26:
                offset = 63;
                break;
            case 27:
                offset = 57;
                break;
            case 28:
                offset = 24;
                break;
            case 29:
                offset = 45;
                break;
            case 30:
                offset = 10;
                break;
            case 31:
                offset = 37;
                break;
            case 32:
                offset = 17;
                break;
            case 33:
                offset = 9;
                break;
            case 34:
                offset = 26;
                break;
            case 35:
                offset = 30;
                break;
            case 36:
                offset = 11;
                break;
            case 37:
                offset = 31;
                break;
            case 38:
                offset = 52;
                break;
            case 39:
                offset = 3;
                break;
            case 40:
                offset = 55;
                break;
            case 41:
                offset = 29;
                break;
            case 42:
                offset = 4;
                break;
            case 43:
                offset = 38;
                break;
            case 44:
                offset = 0;
                break;
            case 45:
                offset = 21;
                break;
            case 46:
                offset = 32;
                break;
            case 47:
                offset = 27;
                break;
            case 48:
                offset = 8;
                break;
            case 49:
                offset = 1;
                break;
            case 50:
                offset = 7;
                break;
            case 51:
                offset = 53;
                break;
            case 52:
                offset = 49;
                break;
            case 53:
                offset = 20;
                break;
            case 54:
                offset = 34;
                break;
            case 55:
                offset = 12;
                break;
            case 56:
                offset = 19;
                break;
            case 57:
                offset = 61;
                break;
            case 58:
                offset = 50;
                break;
            case 59:
                offset = 39;
                break;
            case 60:
                offset = 6;
                break;
            case 61:
                offset = 22;
                break;
            case 62:
                offset = 60;
                break;
            default:
                offset = 56;
        }

        int bias = offset;

        // One key per 7-bit group of the seed, used cyclically over the characters.
        int[] keys = new int[6];

        for (int i = 0; i < 6; i++) {
            int rotation = 5-i;
            int position = i;
            // For i = 0 the shift is 35 (bits 35..41), and for i = 5 it is 0 (bits 0..6). So
            // keys[0] comes from the highest group.
            int b = (int) ((seed >>> (7* rotation)) &127L) - bias;
            // Wraps into 0..127. For example, group 10 with bias 14 gives -4, which becomes 124.
            if (b < 0) b += 128;
            keys[position] = b;
        }

        // Works on a copy of the cached String's characters, so cache84 keeps the scrambled form
        // until a resolver replaces it.
        char[] characters = ((String)cache84[n]).toCharArray();
        for (int i = 0; i < characters.length; i++) {
            // Character i uses keys[i % 6], so character 7 uses keys[1].
            int subset = i % keys.length;
            int key = keys[subset];
            // A zero key ends the XOR there, and all later characters stay as stored.
            if (key == 0) break;
            characters[i] ^= (char) key;
        }
        // Storing here makes the early return at the top of this method fire on later calls.
        strings[n] = new String(characters);
        return n;
    }

    private static void initStrings11() {
        cache84[0] = "";
        // Index 1 starts out already resolved to int.class, so resolveClass208 returns it directly
        // and never passes strings[1] to Class.forName.
        cache84[1] = int.class;
        strings[1] = "java/lang/Integer";
        cache84[2] = "";
        cache84[3] = "";
        cache84[4] = "";
    }

    /**
     * Lazily links the slot-1 call site with type (int, long) returning String, then calls it.
     * Later calls reuse the memoized site or rethrow its stored linkage error.
     */
    private static String decodeText(int index, long seed) {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, 
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        decodeType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                // The failure is memoized too, so each later call rethrows the same error instead
                // of retrying the link.
                linkage = Linkage.keep(1, null, error);
            }
        }
        CallSite siteC = (CallSite)linkage.get();
        try {
            // invokeExact needs the target type to be exactly (int, long) returning String.
            // Linkage.site checks this when the site is built.
            return (String) siteC.getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Passes any throwable on unchanged, checked ones included, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * A write-once memo of a linked value or its linkage error, held in five slots. Slot 0 is used
     * by callSiteHandle, 1 by decodeText, 2 by bootstrapHandle, 3 by decodeText2 and 4 by
     * decodeLabel.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage slot = new Linkage(value, error);
            // Only the first store into an empty slot wins. Racing threads all read back that same
            // winner, so one linking result is shared even when several are computed.
            cells.compareAndSet(index, null, slot);
            return cells.get(index);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link never succeeds later.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap handle with (lookup, name, type). The result must be a CallSite whose
         * target type equals args[2], the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callsite = bootstrap.invokeWithArguments(args);
                if (!(callsite instanceof CallSite)) {throw new ClassCastException();}
                MethodType targetType = ((CallSite)callsite).getTarget().type();
                Object expected = args[2];
                if (!targetType.equals(expected)) {throw new WrongMethodTypeException();}
                return callsite;
            }
            catch (Error error) {
                // Errors, including linkage errors, pass through as they are. Any other throwable
                // is wrapped in BootstrapMethodError so callers only need to catch LinkageError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. It runs the bootstrap and passes the result through an identity handle of
         * the class in args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. The later checks take
         * precedence, and a cause that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {return (LinkageError)reflective.getCause();}
            LinkageError linkage = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {linkage = new IllegalAccessError(reflective.getMessage());}
            if (reflective instanceof NoSuchMethodException) {linkage = new NoSuchMethodError(reflective.getMessage());}
            if (reflective instanceof NoSuchFieldException) {linkage = new NoSuchFieldError(reflective.getMessage());}
            // Keeps the underlying cause when there is one, and otherwise chains the reflective
            // exception itself.
            linkage.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return linkage;
        }

        /**
         * The cast to T is erased, so the throwable escapes unchanged and is never declared. The
         * RuntimeException return type only lets callers write throw in front of it, and the
         * method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * The call-site type shared by all three text call sites: an int index and a long seed,
     * returning String.
     */
    private static MethodType decodeType() {
        Class<?>[] p = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Memoizes in slot 0 a static handle on GamePanel with callSiteType, or the reflective failure
     * turned into a LinkageError.
     */
    private static MethodHandle callSiteHandle() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(GamePanel.class, "", callSiteType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(0, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        MethodHandle callsite0 = (MethodHandle)linkage.get();
        return callsite0;
    }

    /**
     * Matches dispatch's parameter list: lookup, site, name, type, and the collected call
     * arguments.
     */
    private static MethodType callSiteType() {
        Class<?>[] p = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * Same memoizing scheme as callSiteHandle, using slot 2 and bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(GamePanel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Matches bootstrap's signature: lookup, name and type, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, p);
    }


    private static <T extends Throwable> RuntimeException rethrow(Throwable throws0) throws T {
        throw (T) throws0;
    }

    /**
     * Every site starts pointing at the callSiteHandle handle. dispatch then replaces that target
     * on the first call, so the resolution cost is paid once per site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            Object[] args = new Object[]{caller, site, name, type};
            // The collector packs all of the site's arguments into one Object[], and the first
            // four handle parameters are bound to caller, site, name and type. For (int, long) the
            // array has two elements.
            MethodHandle start = MethodHandles.insertArguments(
                callSiteHandle().
                asCollector(Object[].class, type.parameterCount()),
                0,
                args
            );
            // explicitCastArguments adapts the Object return and the boxed arguments to the site's
            // exact type, which the invokeExact callers require.
            site.setTarget(
                    MethodHandles.explicitCastArguments(start, type)
            );
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
        return site;
    }

    private static Object dispatch(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The seed is the last call argument, boxed as a Long by the collector.
            MethodHandle target = resolveHandle124(caller, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Relinks the site, so later calls go straight to the resolved handle and skip
            // dispatch.
            site.setTarget(MethodHandles.explicitCastArguments(target, type));
            // This first call still has to be served, so the resolved handle is invoked here with
            // the collected arguments spread back out.
            return (Object) target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    /**
     * The first character of the name selects the kind of handle. n, ë, ù and s select an instance
     * getter, instance setter, static getter and static setter. é selects a virtual method, ä a
     * static method, and any other character a special method.
     */
    private static MethodHandle resolveHandle124(MethodHandles.Lookup caller, MutableCallSite site0, String name, MethodType type, long args) {
        char kind = name.charAt(0);
        Field field0 = null;
        Method method0 = null;
        MethodHandle direct0;
        try {
            if (kind == 'n' || kind == 'ë' || kind == 'ù' || kind == 's') {
                field0 = resolveField232(args);
                Class<?> defining = field0.getDeclaringClass();
                String nameField = field0.getName();
                Class<?> typeField = field0.getType();
                if (kind == 'n') {
                    direct0 = caller.findGetter(defining, nameField, typeField);
                }
                else
                if (kind == 'ë') {
                    direct0 = caller.findSetter(defining, nameField, typeField);
                }
                else if (kind == 'ù') {
                    direct0 = caller.findStaticGetter(defining, nameField, typeField);
                }
                else direct0 = caller.findStaticSetter(defining, nameField, typeField);
            }
            else {
                method0 = resolveMethod234(args);
                Class<?> defining = method0.getDeclaringClass();
                String nameMethod = method0.getName();
                // Built from the reflected method, so the lookup matches the exact parameter and
                // return types found by resolveMethod234.
                MethodType typeMethod = MethodType.methodType(method0.getReturnType(), method0.getParameterTypes());

                if (kind == 'é') {direct0 = caller.findVirtual(defining, nameMethod, typeMethod);}
                else
                if (kind == 'ä') {direct0 = caller.findStatic(defining, nameMethod, typeMethod);}
                else direct0 = caller.findSpecial(defining, nameMethod, typeMethod, defining);
            }

            // Call-site types end with the long seed, which the member does not take. An ignored
            // long is inserted at that position, so, for example, a (int) returning String method
            // fits (int, long) returning String.
            direct0 = MethodHandles.dropArguments(direct0, type.parameterCount()-1, long.class);

            return direct0;
        } catch (Exception e) {

            // The message names the exception class, the member if one was reflected, and the
            // cause's text. The original exception is not chained.
            RuntimeException x2 = new RuntimeException(e.getClass().getName() + " : " + (field0 != null ? field0.toString() : method0 != null ? method0.toString() : " null ") + " : " + e.toString());
            throw x2;
        }
    }


    /**
     * The entry text is three tokens split by the character with code 8: a base-36 owner class id,
     * the field name, and a base-36 field type id. Both ids are resolved as seeds through
     * resolveClass208.
     */
    private static Field resolveField232(long args) {
            int n = decodeIndex49(args);
            Object cached = cache84[n];
            if (!(cached instanceof String)) return (Field)cached;
            String s = strings[n];

            int i = s.indexOf(8);
            long ownerId = Long.parseLong(s.substring(0, i), 36);
            Class owner = resolveClass208(ownerId);
            int j = s.indexOf(8, i+1);
            String nameField = s.substring(i+1, j);
            long typeId = Long.parseLong(s.substring(j+1), 36);
            Class typeField = resolveClass208(typeId);

            // Search field in the class tree
            Class<?> targetClass = owner;
            // Each pass checks the class's own declared fields, then its interfaces depth-first,
            // then moves to the superclass. The first match is cached in cache84 so the next
            // lookup returns early.
            while (true) {
                Field f = scanField(targetClass, nameField, typeField);
                if (f != null) {
                    cache84[n] = f;
                    return f;
                }

            // Search field in interfaces
                Class<?>[] interfaces = targetClass.getInterfaces();
                if (interfaces != null) {
                    for (int i2=0; i2 < interfaces.length; i2++) {
                        f = findField25(interfaces[i2], nameField, typeField);
                        if (f != null) {
                            cache84[n] = f;
                            return f;
                        }
                    }
                }

                // Compared by name, so the search stops once java.lang.Object has been checked.
                if (targetClass.getName().equals("java.lang.Object")) {
                    break;
                }
                targetClass = targetClass.getSuperclass();
                // A class with no superclass, such as an interface owner, continues with the class
                // resolved from a fixed seed instead.
                if (targetClass == null) targetClass = resolveClass208(236916845478320L);
            }
            // Reached only when no class in the chain declares the field.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(typeField.getName()).append(' ').append(nameField);
            throw new RuntimeException(sb.toString());
    }

    /**
     * Depth-first over an interface and its superinterfaces, returning the first exact match.
     */
    private static Field findField25(Class type, String name, Class typeField) {

            Field field = scanField(type, name, typeField);
            if (field != null) {
                return field;
            }
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
               for (int i=0; i < interfaces.length; i++) {
                   field = findField25(interfaces[i], name, typeField);
                   if (field != null) {
                       return field;
                   }
               }
            }
            return null;
    }

    /**
     * A match needs an equal name and an identical field type. Inherited fields are not seen
     * because only declared fields are scanned.
     */
    private static Field scanField(Class type, String name, Class typeField) {
        Field[] fields = type.getDeclaredFields();
        for (int i=0; i < fields.length; i++) {
            if (fields[i].getName().equals(name) && fields[i].getType() == typeField) return fields[i];
        }
        return null;
    }

    /**
     * The entry text is an owner id and the method name, then every parameter type id and finally
     * the return type id. Each of these type tokens ends with the character with code 8, so a
     * trailing separator is required.
     */
    private static Method resolveMethod234(long args) {
            int n = decodeIndex49(args);
            Object cached = cache84[n];
            if (!(cached instanceof String)) return (Method)cached;
            String s = strings[n];
            int i = s.indexOf(8);
            long ownerId = Long.parseLong(s.substring(0, i), 36);
            Class owner = resolveClass208(ownerId);
            int j = s.indexOf(8, i+1);
            String nameMethod = s.substring(i+1, j);
            // m counts the separators after the name. For one parameter plus a return type it
            // reaches 2, giving a parameter array of length 1.
            int m = -1;
            int scan = j;
            Class<?> paramC;
            do {
                m++;
                scan++;
            } while ((scan = s.indexOf(8, scan)) > -1);
            j = j+1;
            Class[] paramsM = new Class[m-1];
            paramC = null;
            // Reads m type tokens in order. The first m-1 become parameters, and the last one read
            // stays in paramC as the return type.
            for (i=0; i < m; i++) {
                int ip = s.indexOf(8, j);
                long paramId = Long.parseLong(s.substring(j, ip), 36);
                paramC = resolveClass208(paramId);
                if (i < paramsM.length) {
                    paramsM[i] = paramC;
                }
                j = ip+1;
            }
            long fallbackId = 236916845478320L;
            Class returnC = paramC;

            // Search method in the class tree
            Class<?> targetClass = owner;
            // Checks declared methods up the superclass chain first. Interfaces are searched only
            // after that whole chain fails.
            while (true) {
                Method m0 = scanMethod(targetClass, nameMethod, returnC, paramsM.length, paramsM);
                if (m0 != null) {
                    cache84[n] = m0;
                    return m0;
                }

                if (targetClass.getName().equals("java.lang.Object")) {
                    break;
                }
                targetClass = targetClass.getSuperclass();
                // When the chain ends without reaching java.lang.Object, the class search stops
                // here.
                if (targetClass == null) {
                    resolveClass208(fallbackId);
                    break;
                }
            }

            // Search method in interfaces
            targetClass = owner;
            // Starts again from the owner and searches the interfaces of each class in the chain
            // depth-first, so a superclass's method wins over an interface default.
            while (true) {
                Class<?>[] interfaces = targetClass.getInterfaces();
                if (interfaces != null) {
                    for (int i2=0; i2 < interfaces.length; i2++) {
                        Method m0 = findMethodIn(interfaces[i2], nameMethod, returnC, paramsM.length, paramsM);
                        if (m0 != null) {
                            cache84[n] = m0;
                            return m0;
                        }
                    }
                }

                if (targetClass.getName().equals("java.lang.Object")) {
                    break;
                }
                targetClass = targetClass.getSuperclass();
                // As in the field search, a missing superclass is replaced by the class from the
                // fixed seed.
                if (targetClass == null) targetClass = resolveClass208(fallbackId);
            }
            StringBuffer sb = new StringBuffer();
            // The message spells out the owner, return type, name and parameter list that were
            // searched for.
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnC.getName()).append(' ').append(nameMethod).append('(');
            int i2 = 0;
            while (i2 < paramsM.length) {
                sb.append(paramsM[i2].getName());
                i2++;
                if (i2 < paramsM.length) sb.append(", ");
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
    }

    /**
     * The method counterpart of findField25: the interface itself first, then its superinterfaces
     * depth-first.
     */
    private static Method findMethodIn(Class type, String name, Class returnType, int numParams, Class[] typeParams) {

            Method method = scanMethod(type, name, returnType, numParams, typeParams);
            if (method != null) {
                return method;
            }
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null) {
                for (int i=0; i < interfaces.length; i++) {
                    method = findMethodIn(interfaces[i], name, returnType, numParams, typeParams);
                    if (method != null) {
                        return method;
                    }
                }
            }
            return null;
    }

    /**
     * Requires an equal name, an identical return type and the same parameter count, and then each
     * parameter type identical in order. Only declared methods are checked.
     */
    private static Method scanMethod(Class type, String name, Class returnType, int numParams, Class[] typeParams) {
        Method[] methods = type.getDeclaredMethods();
        for (int i=0; i < methods.length; i++) {
                Method m = methods[i];
                if (m.getName().equals(name)) {
                    if (m.getReturnType() == returnType) {
                        Class[] params = m.getParameterTypes();
                        if (params.length == numParams) {
                            int i2 = 0;
                            while (true) {
                                if (i2 >= numParams) return m;
                                if (params[i2] != typeParams[i2]) break;
                                i2++;
                            }
                        }
                    }
                }
        }
        return null;
    }

    private static Class resolveClass208(long seed) {
        Class c = null;
        int n = decodeIndex49(seed);
        Object cached = cache84[n];
        try {
            if (cached instanceof String) {
                // Uses the unscrambled text as the class name. The Class replaces the String in
                // cache84, so later seeds for this index skip forName.
                c = Class.forName(strings[n]);
                cache84[n] = c;
                return c;
            }
        }
        catch (Exception ex) {
            // Only the exception text survives, because the cause is not chained.
            throw new RuntimeException(ex.toString());
        }
        // Reached for entries already resolved, including the preset int.class at index 1.
        c = (Class)cached;
        return c;
    }

    /**
     * Identical to decodeText but uses slot 3, so it has its own call site and its own relinked
     * target.
     */
    private static String decodeText2(int index, long seed) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, 
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        decodeType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        CallSite siteC = (CallSite)linkage.get();
        try {
            return (String) siteC.getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Identical to decodeText but uses slot 4. Its first call is made by the constructor when
     * building the label.
     */
    private static String decodeLabel(int index, long seed) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, 
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        decodeType()
                    ),
                    null
                );
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        CallSite siteC = (CallSite)linkage.get();
        try {
            return (String) siteC.getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
