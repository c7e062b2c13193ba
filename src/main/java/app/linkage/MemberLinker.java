/*
 * Hands out Painter objects for a requested font family, pixel size and bold flag, building each
 * one on first request and keeping it in a concurrent map keyed by pixel size. lookup routes a
 * family through FontMapping.ordinals to one of four builders, and lookupDefault picks the family
 * from the platform preference and the text settings. The scaled entry points turn a ratio of a 16
 * px base into pixels using the display scale. preload fills the three byte arrays that the
 * byte-based builders read, then creates a fixed set of sizes ahead of use. Member references go
 * through lazily linked call sites kept in CallSiteCell slots, whose targets resolve keyed
 * constant entries through reflection into Field or Method handles.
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MemberLinker
{

    /**
     * Decoded text for each constants slot, filled by decodeIndex and read by loadClass,
     * resolveField and resolveMethod; a non-null entry means that slot's text is already decoded.
     */
    private static final String[] decodedStrings = new String[8];
    /**
     * Painters built from defaultData, keyed by pixel size; filled by getPlain, which ignores the
     * bold flag.
     */
    private final ConcurrentMap<Integer, Painter> defaultCache;
    /**
     * Non-bold Painters built from altData, keyed by pixel size; getOrCreate picks between this
     * map and boldCache by the bold flag.
     */
    private final ConcurrentMap<Integer, Painter> altCache;
    /**
     * Byte data for getPlain. It is assigned in preload, and a Painter captures whatever array is
     * here when it is first built.
     */
    byte[] defaultData;
    byte[] altData;
    private static String[] stringTable;
    /**
     * Non-bold Painters built from a name string obtained through call-site slot 10.
     */
    private final ConcurrentMap<Integer, Painter> stringCache;
    /**
     * Painters from getSized, keyed only by scaled pixel size, so bold and regular requests of one
     * size share an entry.
     */
    private final ConcurrentMap<Integer, Painter> sizeCache;
    /**
     * Bold Painters built from a name string obtained through call-site slot 9.
     */
    private final ConcurrentMap<Integer, Painter> boldStringCache;
    private final ConcurrentMap<Integer, Painter> boldCache;
    byte[] boldData;
    /**
     * Resolved through call-site slot 0 each time an instance is constructed, before the
     * constructor body runs.
     */
    private final String label = MemberLinker.linkString0(1126, 540589533882404L);
    /**
     * Entries start as encoded String values and are replaced in place by the resolved Class,
     * Field or Method, so a later lookup of the same slot skips decoding and reflection.
     */
    private static final Object[] constants;

    static
    {
        // Must be allocated before initTables writes into it, so the two statements cannot swap.
        constants = new Object[8];
        // Seeds every slot. Slot 1 also gets its decoded text at once, so decodeIndex returns
        // early for it.
        initTables();

        // Replaces any table already present with a fresh four-slot array.
        if(getStringTable() != null)
        {
            setStringTable(new String[4]);
        }
    }

    // Decodes the constant entry selected by the key once and caches the result.
    private static int decodeIndex(final long encoded)
    {
        // Takes the top 18 bits as the slot number, and each slot is decoded at most once. A slot
        // already holding a Class, Field or Method is returned untouched, because only String
        // entries need decoding.
        final int index = (int)(encoded >>> 46);
        if(MemberLinker.decodedStrings[index] != null)
            return index;
        final Object o = MemberLinker.constants[index];
        if(!(o instanceof String))
            return index;
        int counter = 0;
        int shift;
        // Bits 42 to 47 give a selector from 0 to 63 that chooses the offset subtracted from every
        // key. Selector 63 has no case of its own and falls to the default offset of 50.
        switch((int)(encoded >>> 42 & 0x3fL))
        {
            default:
                shift = 50;
                break;

            case 0:
                shift = 49;
                break;

            case 1:
                shift = 0;
                break;

            case 2:
                shift = 10;
                break;

            case 3:
                shift = 2;
                break;

            case 4:
                shift = 31;
                break;

            case 5:
                shift = 43;
                break;

            case 6:
                shift = 23;
                break;

            case 7:
                shift = 3;
                break;

            case 8:
                shift = 13;
                break;

            case 9:
                shift = 45;
                break;

            case 10:
                shift = 33;
                break;

            case 11:
                shift = 52;
                break;

            case 12:
                shift = 63;
                break;

            case 13:
                shift = 47;
                break;

            case 14:
                shift = 53;
                break;

            case 15:
                shift = 32;
                break;

            case 16:
                shift = 55;
                break;

            case 17:
                shift = 1;
                break;

            case 18:
                shift = 42;
                break;

            case 19:
                shift = 51;
                break;

            case 20:
                shift = 35;
                break;

            case 21:
                shift = 21;
                break;

            case 22:
                shift = 34;
                break;

            case 23:
                shift = 20;
                break;

            case 24:
                shift = 62;
                break;

            case 25:
                shift = 28;
                break;

            case 26:
                shift = 4;
                break;

            case 27:
                shift = 11;
                break;

            case 28:
                shift = 12;
                break;

            case 29:
                shift = 16;
                break;

            case 30:
                shift = 60;
                break;

            case 31:
                shift = 54;
                break;

            case 32:
                shift = 30;
                break;

            case 33:
                shift = 7;
                break;

            case 34:
                shift = 37;
                break;

            case 35:
                shift = 14;
                break;

            case 36:
                shift = 46;
                break;

            case 37:
                shift = 61;
                break;

            case 38:
                shift = 19;
                break;

            case 39:
                shift = 44;
                break;

            case 40:
                shift = 56;
                break;

            case 41:
                shift = 17;
                break;

            case 42:
                shift = 5;
                break;

            case 43:
                shift = 8;
                break;

            case 44:
                shift = 40;
                break;

            case 45:
                shift = 18;
                break;

            case 46:
                shift = 27;
                break;

            case 47:
                shift = 25;
                break;

            case 48:
                shift = 41;
                break;

            case 49:
                shift = 9;
                break;

            case 50:
                shift = 22;
                break;

            case 51:
                shift = 26;
                break;

            case 52:
                shift = 6;
                break;

            case 53:
                shift = 36;
                break;

            case 54:
                shift = 57;
                break;

            case 55:
                shift = 38;
                break;

            case 56:
                shift = 48;
                break;

            case 57:
                shift = 58;
                break;

            case 58:
                shift = 24;
                break;

            case 59:
                shift = 15;
                break;

            case 60:
                shift = 39;
                break;

            case 61:
                shift = 29;
                break;

            case 62:
                shift = 59;
                break;
        }
        final int offset = shift;
        final int[] keys = new int[6];
        // Splits the low 42 bits into six 7-bit keys, highest group first: k = 0 reads bits 35 to
        // 41 and k = 5 reads bits 0 to 6. Each key has the offset taken off and is wrapped back
        // into 0..127. For example, a group of 5 with offset 10 gives -5, stored as 123.
        for(int k = 0; k < 6; k++)
        {
            final int key = (int)(encoded >>> 7 * (5 - k) & 0x7fL) - offset;
            keys[k] = key >= 0 ? key : key + 128;
        }

        final char[] chars = ((String)o).toCharArray();
        // XORs each character with the six keys in turn, so character 6 reuses keys[0]. A zero key
        // stops the loop, and the remaining characters are kept exactly as stored.
        for(int pos = 0; pos < chars.length; pos++)
        {
            final int key = keys[pos % keys.length];
            if(key == 0)
                break;
            chars[pos] ^= key;
        }

        MemberLinker.decodedStrings[index] = new String(chars);
        return index;
    }

    /**
     * Turns a keyed slot into a Class. On first use it loads the decoded name with Class.forName
     * and stores the Class back into constants, so later calls return it directly. Slot 1 already
     * holds int.class, which is returned without any loading.
     */
    private static Class loadClass(final long encoded)
    {
        final Object object = null;
        final int index = decodeIndex(encoded);
        final Object o = MemberLinker.constants[index];
        Class c;
        try
        {
            if(o instanceof String)
            {
                c = Class.forName(MemberLinker.decodedStrings[index]);
                MemberLinker.constants[index] = c;
                return c;
            }
        } catch(Exception e)
        {
            // Only the exception's text is carried into the RuntimeException, not the exception
            // itself as a cause.
            throw new RuntimeException(e.toString());
        }
        c = (Class)o;
        return c;
    }

    /**
     * Builds a MutableCallSite whose first target is the handle from targetHandle, with the
     * lookup, the site, the name and the type bound in front. The caller's arguments are gathered
     * into one Object[] so a single generic handle can serve any call type.
     */
    private static CallSite bootstrapSite(final MethodHandles.Lookup lookup, final String s, final MethodType type)
    {
        final MutableCallSite mcs = new MutableCallSite(type);
        try
        {
            final MethodHandle mh = MemberLinker.targetHandle().asCollector(Object[].class, type.parameterCount());
            final MethodHandle boundMH = MethodHandles.insertArguments(mh, 0, new Object[] { lookup, mcs, s, type });
            // explicitCastArguments adapts the generic (Object[])Object shape to the site's exact
            // type, which invokeExact on the site's target requires.
            mcs.setTarget(MethodHandles.explicitCastArguments(boundMH, type));
            return mcs;
        } catch(final Exception exception)
        {
            throw new RuntimeException("" + " : " + s + " : " + type.toString(), exception);
        }
    }

    /**
     * Only the maps are set up here. The byte arrays stay null until preload or other package code
     * assigns them.
     */
    public MemberLinker()
    {
        stringCache = new ConcurrentHashMap<>();
        altCache = new ConcurrentHashMap<>();
        sizeCache = new ConcurrentHashMap<>();
        defaultCache = new ConcurrentHashMap<>();
        boldStringCache = new ConcurrentHashMap<>();
        boldCache = new ConcurrentHashMap<>();
    }

    /**
     * Regular weight at 16 px through the default-family path.
     */
    public Painter getDefault()
    {
        return getSixteen(false);
    }

    /**
     * A null family falls back to lookupDefault. Otherwise FontMapping.ordinals maps the enum
     * ordinal to a route: 1 uses the byte-data builders, 2 the name-string builders, 3 the plain
     * builder (which drops the bold flag), and any other value the default path.
     */
    public Painter lookup(final FontFamily family, final int size, final boolean bold)
    {

        try
        {
            if(family == null)
                return lookupDefault(size, bold);
            switch(FontMapping.ordinals[family.ordinal()])
            {
                case 1:
                    return getOrCreate(size, bold);
                case 2:
                    return getString(size, bold);
                case 3:
                    return getPlain(size);
                default:
                    return lookupDefault(size, bold);
            }
        } catch(final GameException e)
        {
            // wrapError hands back the same GameException, so the caller sees the original
            // exception object.
            throw MemberLinker.wrapError(e);
        }
    }

    /**
     * When no platform preference is set, or the platform uses font families, the family from the
     * text settings decides the route, and a null family falls back to the byte-data builders. Any
     * other platform always gets the name-string Painters.
     */
    public Painter lookupDefault(final int size, final boolean bold)
    {

        try
        {
            if(Preferences.Platform == null || Preferences.Platform.usesFontFamily())
            {
                final FontFamily family = EngineApp.instance.getSettings().getTextSettings().getFontFamily();
                if(family != null)
                {
                    return lookup(family, size, bold);
                }
                return getOrCreate(size, bold);
            }
            return getString(size, bold);
        } catch(final GameException e)
        {
            throw MemberLinker.wrapError(e);
        }
    }

    /**
     * Converts a ratio of a 16 px base into device pixels, truncating at each step. For example,
     * size 1.3 gives 20 (from 20.8), and a display scale of 1.5 then gives 30.
     */
    public Painter lookupScaled(final FontFamily family, final float size, final boolean bold)
    {
        final int requestedPx = (int)(16.0f * size);
        return lookup(family, (int)(requestedPx * EngineApp.instance.getDisplay().getScale()), bold);
    }

    /**
     * Passes true for bold whatever the bold argument is, and chooses the family through
     * lookupDefault.
     */
    public Painter getFixedBold(final double ratio, final boolean bold)
    {
        final int requestedPx = (int)(16.0 * ratio);
        return lookupDefault((int)(requestedPx * EngineApp.instance.getDisplay().getScale()), true);
    }

    /**
     * Regular weight at 12 px through the default-family path.
     */
    public Painter getSmall()
    {
        return lookupDefault(12, false);
    }

    /**
     * Delegates to the two-argument overload, which itself always requests regular weight.
     */
    public Painter getFixed(final double ratio)
    {
        return getFixed(ratio, true);
    }

    /**
     * Scales a ratio of 16 px by the display scale and caches by the result. For example, ratio
     * 0.75 at scale 1.0 gives 12 px. The Painter is built from a name string taken from call-site
     * slot 11, and the bold flag does not affect the choice.
     */
    public Painter getSized(final double ratio, final boolean bold)
    {
        final int requestedPx = (int)(16.0 * ratio);
        final int px = (int)(requestedPx * EngineApp.instance.getDisplay().getScale());
        // Check-then-put: the first request for a pixel size builds and stores the Painter, and
        // later requests read the stored one.
        if(!this.sizeCache.containsKey(px))
        {
            final Painter f = new Painter(MemberLinker.linkString11(1132, 540589533882404L), px);
            this.sizeCache.put(px, f);
            return f;
        }
        return this.sizeCache.get(px);
    }

    public Painter getSixteen(final boolean bold)
    {
        return lookupDefault(16, bold);
    }

    /**
     * Builds from defaultData, so a Painter created before that array is assigned keeps the array
     * it saw at creation and is not rebuilt later.
     */
    private Painter getPlain(final int s)
    {
        if(!this.defaultCache.containsKey(s))
        {
            final Painter f = new Painter(this.defaultData, s);
            this.defaultCache.put(s, f);
            return f;
        }
        return this.defaultCache.get(s);
    }

    /**
     * Same pixel arithmetic as getFixedBold but always passes false for bold.
     */
    public Painter getFixed(final double ratio, final boolean bold)
    {
        final int requestedPx = (int)(16.0 * ratio);
        return lookupDefault((int)(requestedPx * EngineApp.instance.getDisplay().getScale()), false);
    }

    /**
     * The bold flag selects both the cache and the call-site slot (9 or 10) that supplies the name
     * string, so the two weights never share an entry.
     */
    private Painter getString(final int s, final boolean bold)
    {
        final Map<Integer, Painter> use = bold ? this.boldStringCache : this.stringCache;
        if(!use.containsKey(s))
        {
            String value = null;
            if(bold)
                value = MemberLinker.linkString9(1130, 540589533882404L);
            else
                value = MemberLinker.linkString10(1131, 540589533882404L);
            final Painter f = new Painter(value, s);
            use.put(s, f);
            return f;
        }
        return use.get(s);
    }

    /**
     * The bold flag selects both the cache and the byte array. A size cached before preload
     * assigned the arrays stays built on the earlier array.
     */
    private Painter getOrCreate(final int s, final boolean bold)
    {
        final Map<Integer, Painter> m = bold ? this.boldCache : this.altCache;
        if(!m.containsKey(s))
        {
            final Painter f = new Painter(bold ? this.boldData : this.altData, s);
            m.put(s, f);
            return f;
        }
        return m.get(s);
    }

    /**
     * Each slot starts as a String, which marks it as unresolved for loadClass, resolveField and
     * resolveMethod. Slot 1 instead starts as an already-resolved Class.
     */
    private static void initTables()
    {
        MemberLinker.constants[0] = "";
        MemberLinker.constants[1] = Integer.TYPE;
        MemberLinker.decodedStrings[1] = "java/lang/Integer";
        MemberLinker.constants[2] = "";
        MemberLinker.constants[3] = "";
        MemberLinker.constants[4] = "";
        MemberLinker.constants[5] = "";
        MemberLinker.constants[6] = "";
        MemberLinker.constants[7] = "";
    }

    /**
     * Runs on the first call through a site made by bootstrapSite. It builds the real handle from
     * the name's first character and the trailing long key, installs it as the new target so later
     * calls go straight to it, and then spreads the collected arguments to finish this first call.
     */
    private static Object bootstrapTarget(final MethodHandles.Lookup lookup, final MutableCallSite mcs, final String s,
            final MethodType type, final Object[] args)
    {
        try
        {
            var mh = MemberLinker.makeHandle(lookup, mcs, s, type, (long)args[args.length - 1]);
            mcs.setTarget(MethodHandles.explicitCastArguments(mh, type));
            mh = mh.asSpreader(Object[].class, args.length);
            return mh.invoke(args);
        } catch(final Throwable error)
        {
            // rethrow throws the original Throwable unchanged, checked or not. The throw keyword
            // only satisfies the method's return type.
            throw MemberLinker.rethrow(error);
        }
    }

    /**
     * Identity pass-through. The catch blocks in the lookup methods rethrow exactly the exception
     * they caught.
     */
    private static GameException wrapError(final GameException error)
    {
        return error;
    }

    /**
     * Fills the three byte arrays through call-site slots 3 to 8, then builds Painters ahead of
     * use. The arrays must be assigned first, because each builder captures the array present at
     * creation. Repeated pairs such as 12 bold and 11 regular simply hit the cache.
     */
    public void preload()
    {
        altData = linkBytes3(linkString4(1127, 540589533882404L), 424672870746241L);
        boldData = linkBytes5(linkString6(1128, 540589533882404L), 424672870746241L);
        defaultData = linkBytes7(linkString8(1129, 540589533882404L), 424672870746241L);
        getOrCreate(16, false);
        getOrCreate(14, false);
        getOrCreate(12, false);
        getOrCreate(16, true);
        getOrCreate(14, true);
        getOrCreate(12, true);
        getOrCreate(11, false);
        lookup(FontFamily.NOTO, 16, false);
        lookup(FontFamily.NOTO, 14, false);
        lookup(FontFamily.NOTO, 12, false);
        lookup(FontFamily.NOTO, 16, true);
        lookup(FontFamily.NOTO, 14, true);
        lookup(FontFamily.NOTO, 12, true);
        getString(16, false);
        getString(14, false);
        getString(12, false);
        getString(16, true);
        getString(12, true);
        getOrCreate(32, false);
        getOrCreate(12, true);
        getOrCreate(10, true);
        getOrCreate(11, false);
        getOrCreate(9, false);
    }

    /**
     * Returns the first declared field whose name matches and whose type is the identical Class,
     * or null. Inherited fields are not searched here.
     */
    private static Field findDeclaredField(final Class c, final String name, final Class type)
    {
        final Field[] checkFields = c.getDeclaredFields();
        for(int i = 0; i < checkFields.length; i++)
        {
            final Field field = checkFields[i];
            if(!field.getName().equals(name) || field.getType() != type)
            {
                continue;
            }
            return field;
        }
        return null;
    }

    /**
     * Depth-first search of the class's own fields, then each superinterface in declaration order,
     * recursing through their superinterfaces.
     */
    private static Field findField(final Class c, final String name, final Class type)
    {
        Field field = MemberLinker.findDeclaredField(c, name, type);
        if(field != null)
            return field;
        final Class[] ifs = c.getInterfaces();
        if(ifs != null)
            for(int i = 0; i < ifs.length; i++)
            {
                field = MemberLinker.findField(ifs[i], name, type);
                if(field != null)
                    return field;
            }
        return null;
    }

    /**
     * The decoded text has three parts separated by '\b': the owner class key in base 36, the
     * field name, and the type key in base 36. Each key is itself a constants key resolved by
     * loadClass. For example, the base-36 text "1z" parses to 1*36+35 = 71.
     */
    private static Field resolveField(final long encoded)
    {
        final int index = decodeIndex(encoded);
        final Object o = MemberLinker.constants[index];
        if(o instanceof String)
        {
            final String str = MemberLinker.decodedStrings[index];
            int sep = str.indexOf('\b');
            final Class c = MemberLinker.loadClass(Long.parseLong(str.substring(0, sep), 36));
            final int nameStart = sep + 1;
            sep = str.indexOf('\b', nameStart);
            final String name = str.substring(nameStart, sep);
            final int typeStart = sep + 1;
            final Class type = MemberLinker.loadClass(Long.parseLong(str.substring(typeStart), 36));
            Class oc = c;
            Field field = null;
            // Walks up from the owner class, checking its declared fields and then its interfaces
            // at each level. The first match is stored back into constants. The walk gives up with
            // a RuntimeException once java.lang.Object has been searched.
            for(;;)
            {
                field = MemberLinker.findDeclaredField(oc, name, type);
                if(field != null)
                {
                    MemberLinker.constants[index] = field;
                    return field;
                }
                final Class[] inter = oc.getInterfaces();
                if(inter != null)
                {
                    for(int i = 0; i < inter.length; i++)
                    {
                        field = MemberLinker.findField(inter[i], name, type);
                        if(field != null)
                        {
                            MemberLinker.constants[index] = field;
                            return field;
                        }
                    }
                }
                if(oc.getName().equals("java.lang.Object"))
                {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                oc = oc.getSuperclass();
                // getSuperclass returns null for interfaces and primitives, so the walk continues
                // from the class loaded through the fixed key instead of stopping.
                if(oc == null)
                {
                    oc = MemberLinker.loadClass(402121996375538L);
                }
            }
        }
        return (Field)o;
    }

    /**
     * The first character of the name selects the handle kind. 112, 240, 97 and 99 give an
     * instance getter, instance setter, static getter and static setter. 209 gives a virtual
     * method and 206 a static method, and any other character gives a special invocation with the
     * declaring class as caller.
     */
    private static MethodHandle makeHandle(final MethodHandles.Lookup lookup, final MutableCallSite mcs, final String s, final MethodType type,
            final long encoded)
    {
        final char c0 = s.charAt(0);
        Method method = null;
        Field field = null;
        try
        {
            MethodHandle mh = null;
            if(c0 == (char)112 || c0 == (char)240 || c0 == (char)97 || c0 == (char)99)
            {
                field = MemberLinker.resolveField(encoded);
                final Class c = field.getDeclaringClass();
                final String name = field.getName();
                final Class t = field.getType();
                if(c0 == (char)112)
                {
                    mh = lookup.findGetter(c, name, t);
                } else if(c0 == (char)240)
                {
                    mh = lookup.findSetter(c, name, t);
                } else if(c0 == (char)97)
                {
                    mh = lookup.findStaticGetter(c, name, t);
                } else
                {
                    mh = lookup.findStaticSetter(c, name, t);
                }
            } else
            {
                method = MemberLinker.resolveMethod(encoded);
                final Class c = method.getDeclaringClass();
                final String name = method.getName();
                final MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if(c0 == (char)209)
                {
                    mh = lookup.findVirtual(c, name, mt);
                } else if(c0 == (char)206)
                {
                    mh = lookup.findStatic(c, name, mt);
                } else
                {
                    mh = lookup.findSpecial(c, name, mt, c);
                }
            }
            // Appends an ignored long parameter at the last position so the handle matches a call
            // type that ends with the key. For example, a (Foo)String virtual handle with call
            // type (Foo,long)String drops at index 1.
            return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
        } catch(final Exception error)
        {
            // The message names the exception class and the member resolved so far, or " null " if
            // resolution failed before a member was found.
            final StringBuilder sb = new StringBuilder();
            sb.append(error.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(error.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Exact match on name, return type, parameter count and each parameter Class by identity,
     * taking the first hit in getDeclaredMethods order. An overload that differs only in boxing or
     * subtyping does not match.
     */
    private static Method findMethod(final Class c, final String name, final Class rt, final int pc,
            final Class[] args)
    {
        final Method[] checkMethods = c.getDeclaredMethods();
        for(int i = 0; i < checkMethods.length; i++)
        {
            final Method method = checkMethods[i];
            if(!method.getName().equals(name) || method.getReturnType() != rt)
            {
                continue;
            }
            final Class[] params = method.getParameterTypes();
            if(params.length != pc)
            {
                continue;
            }
            int index = 0;
            while(index < pc)
            {
                if(params[index] != args[index])
                    break;
                index++;
            }
            if(index == pc)
                return method;
        }
        return null;
    }

    /**
     * Same depth-first order as findField: the type itself first, then each superinterface
     * recursively.
     */
    private static Method findMethodInInterfaces(final Class c, final String name, final Class rt, final int pc,
            final Class[] args)
    {
        final Method method = MemberLinker.findMethod(c, name, rt, pc, args);
        if(method != null)
            return method;
        final Class[] ifs = c.getInterfaces();
        if(ifs != null)
            for(int i = 0; i < ifs.length; i++)
            {
                final Method method2 = MemberLinker.findMethodInInterfaces(ifs[i], name, rt, pc, args);
                if(method2 != null)
                    return method2;
            }
        return null;
    }

    /**
     * Expects owner, name and then one or more type keys, each type followed by '\b'. The
     * parameters come first and the return type last. For example, "C\bname\bA\bR\b" yields one
     * parameter A and return type R.
     */
    private static Method resolveMethod(final long encoded)
    {
        final int index = decodeIndex(encoded);
        final Object o = MemberLinker.constants[index];
        if(o instanceof String)
        {
            final String str = MemberLinker.decodedStrings[index];
            int sep = str.indexOf('\b');
            final Class c = MemberLinker.loadClass(Long.parseLong(str.substring(0, sep), 36));
            final int nameStart = sep + 1;
            sep = str.indexOf('\b', nameStart);
            final String name = str.substring(nameStart, sep);
            // count the type entries (parameters followed by the return type) after the name
            int typeCount = -1;
            int pos = sep;
            do
            {
                typeCount++;
                pos++;
            } while((pos = str.indexOf('\b', pos)) > -1);
            final int pc = typeCount - 1;
            final Class[] args = new Class[pc];
            Class rt = null;
            int start = sep + 1;
            // Every parsed type passes through rt, so after the loop rt holds the last entry, the
            // return type, while only the first pc entries are stored as parameters.
            for(int i = 0; i < typeCount; i++)
            {
                final int end = str.indexOf('\b', start);
                rt = MemberLinker.loadClass(Long.parseLong(str.substring(start, end), 36));
                if(i < pc)
                {
                    args[i] = rt;
                }
                start = end + 1;
            }
            Class oc = c;
            // First pass: declared methods along the superclass chain only. Interfaces are
            // searched in the second pass, so a class method is preferred over an interface method
            // with the same signature.
            while(true)
            {
                final Method m2 = MemberLinker.findMethod(oc, name, rt, pc, args);
                if(m2 != null)
                {
                    MemberLinker.constants[index] = m2;
                    return m2;
                }
                if(oc.getName().equals("java.lang.Object"))
                {
                    break;
                }
                oc = oc.getSuperclass();
                if(oc == null)
                {
                    MemberLinker.loadClass(402121996375538L);
                    break;
                }
            }
            oc = c;
            // Second pass: the interfaces of each class in the chain, each searched depth-first. A
            // null superclass continues from the class loaded through the fixed key.
            while(true)
            {
                final Class[] inter = oc.getInterfaces();
                if(inter != null)
                {
                    for(int i = 0; i < inter.length; i++)
                    {
                        final Method m2 = MemberLinker.findMethodInInterfaces(inter[i], name, rt,
                                pc, args);
                        if(m2 != null)
                        {
                            MemberLinker.constants[index] = m2;
                            return m2;
                        }
                    }
                }
                if(oc.getName().equals("java.lang.Object"))
                {
                    break;
                }
                oc = oc.getSuperclass();
                if(oc == null)
                {
                    oc = MemberLinker.loadClass(402121996375538L);
                }
            }
            // Builds a readable signature such as "Owner R name(A, B)" for the failure message.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(rt.getName()).append(' ').append(name).append('(');
            int p = 0;
            while(p < pc)
            {
                sb.append(args[p].getName());
                p++;
                if(p < pc)
                {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)o;
    }

    /**
     * Shared across all instances, and replaced rather than copied by the setter.
     */
    public static String[] getStringTable()
    {
        return MemberLinker.stringTable;
    }

    public static void setStringTable(final String[] ss)
    {
        MemberLinker.stringTable = ss;
    }

    /**
     * Generic throw helper that lets a checked Throwable escape without being declared. Callers
     * write throw rethrow(e) so the method body still ends in a throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T
    {
        throw (T)throwable;
    }

    /**
     * Pattern shared by all the link methods. The first call bootstraps a site of type
     * (int,long)String and stores it in slot 0. A LinkageError is stored instead of a site, so
     * every later call rethrows that same error rather than retrying.
     */
    private static String linkString0(final int i, final long l)
    {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if(cell == null)
            try
            {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch(LinkageError error)
            {
                cell = CallSiteCell.keep(0, null, error);
            }
        try
        {
            // invokeExact needs the exact (int,long)String shape, which the String cast and the
            // primitive arguments provide.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch(final Throwable error)
        {
            throw CallSiteCell.pass(error);
        }
    }

    /**
     * Slot 1 caches a static handle of type (Lookup,String,MethodType)CallSite looked up on this
     * class. Reflective failures are converted to LinkageError by failure and cached like any
     * other failure.
     */
    private static MethodHandle bootstrapHandle()
    {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if(cell == null)
            try
            {
                final MethodHandle mh = MethodHandles.lookup().findStatic(MemberLinker.class, "", bootstrapType());
                cell = CallSiteCell.keep(1, mh, null);
            } catch(ReflectiveOperationException error)
            {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch(LinkageError error)
            {
                cell = CallSiteCell.keep(1, null, error);
            }
        return (MethodHandle)cell.get();
    }

    /**
     * Matches the parameter shape of bootstrapSite.
     */
    private static MethodType bootstrapType()
    {
        final Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType()
    {
        final Class<?>[] parameters = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2 caches the handle bound into every new site by bootstrapSite. Its
     * (Lookup,MutableCallSite,String,MethodType,Object[])Object type matches bootstrapTarget's
     * parameters.
     */
    private static MethodHandle targetHandle()
    {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if(cell == null)
            try
            {
                final MethodHandle mh = MethodHandles.lookup().findStatic(MemberLinker.class, "", targetType());
                cell = CallSiteCell.keep(2, mh, null);
            } catch(ReflectiveOperationException error)
            {
                cell = CallSiteCell.keep(2, null, CallSiteCell.failure(error));
            } catch(LinkageError error)
            {
                cell = CallSiteCell.keep(2, null, error);
            }
        return (MethodHandle)cell.get();
    }

    private static MethodType targetType()
    {
        final Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as linkString0, for slot 3 with call type (String,long)byte[].
     */
    private static byte[] linkBytes3(final String s, final long l)
    {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if(cell == null)
            try
            {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
            } catch(LinkageError error)
            {
                cell = CallSiteCell.keep(3, null, error);
            }
        try
        {
            return (byte[])((CallSite)cell.get()).getTarget().invokeExact(s, l);
        } catch(final Throwable error)
        {
            throw CallSiteCell.pass(error);
        }
    }

    private static MethodType bytesType()
    {
        final Class<?>[] parameters = new Class[] { String.class, long.class };
        return MethodType.methodType(byte[].class, parameters);
    }

    /**
     * Slot 4, supplying the name passed to linkBytes3 in preload.
     */
    private static String linkString4(final int i, final long l)
    {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if(cell == null)
            try
            {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch(LinkageError error)
            {
                cell = CallSiteCell.keep(4, null, error);
            }
        try
        {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch(final Throwable error)
        {
            throw CallSiteCell.pass(error);
        }
    }

    /**
     * Slot 5, call type (String,long)byte[], filling boldData.
     */
    private static byte[] linkBytes5(final String s, final long l)
    {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if(cell == null)
            try
            {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
            } catch(LinkageError error)
            {
                cell = CallSiteCell.keep(5, null, error);
            }
        try
        {
            return (byte[])((CallSite)cell.get()).getTarget().invokeExact(s, l);
        } catch(final Throwable error)
        {
            throw CallSiteCell.pass(error);
        }
    }

    /**
     * Slot 6, supplying the name passed to linkBytes5.
     */
    private static String linkString6(final int i, final long l)
    {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if(cell == null)
            try
            {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch(LinkageError error)
            {
                cell = CallSiteCell.keep(6, null, error);
            }
        try
        {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch(final Throwable error)
        {
            throw CallSiteCell.pass(error);
        }
    }

    /**
     * Slot 7, call type (String,long)byte[], filling defaultData.
     */
    private static byte[] linkBytes7(final String s, final long l)
    {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if(cell == null)
            try
            {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", bytesType()), null);
            } catch(LinkageError error)
            {
                cell = CallSiteCell.keep(7, null, error);
            }
        try
        {
            return (byte[])((CallSite)cell.get()).getTarget().invokeExact(s, l);
        } catch(final Throwable error)
        {
            throw CallSiteCell.pass(error);
        }
    }

    /**
     * Slot 8, supplying the name passed to linkBytes7.
     */
    private static String linkString8(final int i, final long l)
    {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if(cell == null)
            try
            {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch(LinkageError error)
            {
                cell = CallSiteCell.keep(8, null, error);
            }
        try
        {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch(final Throwable error)
        {
            throw CallSiteCell.pass(error);
        }
    }

    /**
     * Slot 9, supplying the name for bold Painters in getString.
     */
    private static String linkString9(final int i, final long l)
    {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if(cell == null)
            try
            {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch(LinkageError error)
            {
                cell = CallSiteCell.keep(9, null, error);
            }
        try
        {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch(final Throwable error)
        {
            throw CallSiteCell.pass(error);
        }
    }

    /**
     * Slot 10, supplying the name for regular Painters in getString.
     */
    private static String linkString10(final int i, final long l)
    {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if(cell == null)
            try
            {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch(LinkageError error)
            {
                cell = CallSiteCell.keep(10, null, error);
            }
        try
        {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch(final Throwable error)
        {
            throw CallSiteCell.pass(error);
        }
    }

    /**
     * Slot 11, supplying the name for getSized Painters.
     */
    private static String linkString11(final int i, final long l)
    {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if(cell == null)
            try
            {
                cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch(LinkageError error)
            {
                cell = CallSiteCell.keep(11, null, error);
            }
        try
        {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(i, l);
        } catch(final Throwable error)
        {
            throw CallSiteCell.pass(error);
        }
    }

    /**
     * Holds either a linked value or the LinkageError hit while linking it, one per slot. The
     * first value stored in a slot is kept for the life of the class.
     */
    private static final class CallSiteCell
    {
        static final AtomicReferenceArray<CallSiteCell> cells;

        static
        {
            // Twelve slots, indexed 0 to 11 by the link methods and the two handle getters above.
            cells = new AtomicReferenceArray<>(12);
        }

        final Object value;
        final LinkageError error;

        CallSiteCell(final Object value, final LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot. When threads race, every caller gets back
         * the cell that won, so all of them use one site.
         */
        static CallSiteCell keep(final int cell, final Object value, final LinkageError error)
        {
            CallSiteCell.cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return CallSiteCell.cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every access, so a slot that failed once keeps failing
         * the same way.
         */
        Object get()
        {
            if(error != null)
            {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type. The result must be a CallSite
         * whose target type equals the requested type in args[2]. Errors pass through unchanged,
         * and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args)
        {
            try
            {
                final Object o = bootstrap.invokeWithArguments(args);
                if(!(o instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                if(!((CallSite)o).getTarget().type().equals(args[2]))
                {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch(Error error)
            {
                throw error;
            } catch(final Throwable failure)
            {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first. It invokes
         * the bootstrap and passes the result through an identity handle for the class in args[2],
         * converting it to that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args)
        {
            try
            {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error error)
            {
                throw error;
            } catch(final Throwable failure)
            {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for anything else. The new error's cause is the original
         * cause, or the exception itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException error)
        {
            if(error.getCause() instanceof LinkageError)
            {
                return (LinkageError)error.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if(error instanceof IllegalAccessException)
            {
                failure = new IllegalAccessError(error.getMessage());
            }
            if(error instanceof NoSuchMethodException)
            {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if(error instanceof NoSuchFieldException)
            {
                failure = new NoSuchFieldError(error.getMessage());
            }
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        /**
         * Same unchecked rethrow as the outer class's rethrow, used by the link methods' catch
         * blocks.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T
        {
            throw (T)throwable;
        }
    }

}
