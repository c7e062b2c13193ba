/*
 * Lays out a panel with a top overlay row, three stacked columns and two small labels, and fills
 * it from an EntryRegistry: ordinary entries go to the first column and pending entries to the
 * second, each wrapped in a PromptPanel. Every label text comes from a siteStringN helper, which
 * invokes a lazily linked call site kept in CallSiteCache. The static machinery below maps a long
 * key to a cache slot and rebuilds that slot's descriptor into cachedNames, then resolves it to a
 * Class, Field or Method and caches the result in cachedValues. The linker turns a resolved member
 * into a MethodHandle and installs it as the target of a MutableCallSite, so only the first call
 * through a site pays for the lookup.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MainPanel3 extends Panel
{
    /**
     * Top-right overlay widget exposed through getOverlay; the fill Color has alpha 0, so it is
     * fully transparent white.
     */
    private LabelWidget2 overlay =
            new RoundedShape(siteString0(1901, 324639942260163L), 1.0D, new Color(255, 255, 255, 0), Defaults.accent, 8.0D, 8.0D);
    /**
     * firstColumn receives one PromptPanel per model entry and secondColumn one per pending entry;
     * thirdColumn is placed in the layout, but nothing here adds rows to it.
     */
    private TotalCalculator firstColumn;
    private TotalCalculator secondColumn;
    private TotalCalculator thirdColumn;
    /**
     * toolbar is hidden by init, and statusBar is shown only while pending entries exist;
     * refreshItems decides that.
     */
    private TextLabel9 toolbar;
    private TextLabel9 statusBar;
    private final EntryRegistry model;
    /**
     * Parallel to cachedNames, slot by slot: a slot holds a String until it is resolved, then the
     * Class, Field or Method that resolveClass147, resolveField164 or resolveMethod165 stored in
     * its place.
     */
    private static final Object[] cachedValues = new Object[5];
    /**
     * Decoded descriptor for each slot, written once by decodeIndex8; a non-null entry tells
     * decodeIndex8 the slot is already decoded.
     */
    private static final String[] cachedNames = new String[5];

    static {
        initCache3();
    }

    @Override
    public void init()
    {
        // The hide runs after super.init, so it is the last visibility change this class makes to
        // the toolbar during init.
        super.init();
        toolbar.setVisible(false);
    }


    public LabelWidget2 getOverlay()
    {
        return overlay;
    }


    public MainPanel3(EntryRegistry paramFriendsUIModel)
    {
        // Labels are built before addChildren, because the layout list below refers to them.
        super(99.0D, 150.0D);
        statusBar = new TextLabel9(siteString2(1902, 324639942260163L), 0.75D, Defaults.text);
        toolbar = new TextLabel9(siteString3(1903, 324639942260163L), 0.75D, Defaults.text);
        firstColumn = new TotalCalculator(90.0D);
        secondColumn = new TotalCalculator(90.0D);
        thirdColumn = new TotalCalculator(90.0D);

        this.model = paramFriendsUIModel;
        getTitleLabel().setText(siteString4(1904, 324639942260163L));

        // Header row: an 87-wide spacer pushes the overlay toward the right edge of the 99-wide
        // panel.
        Panel localPanel = new Panel(99.0D, 15.0D);
        localPanel.addChildren(new Widget4[] {new FixedBox(87.0D, 8.0D), overlay});
        // Children stack in this order: spacer, header row, spacer, firstColumn, thin spacer,
        // statusBar, spacer, secondColumn, thin spacer, toolbar, spacer, thirdColumn.
        addChildren(new Widget4[] {new FixedBox(1.0D, 4.0D), localPanel, new FixedBox(1.0D, 3.0D), firstColumn, new FixedBox(
                1.0D, 1.0D), statusBar, new FixedBox(1.0D, 3.0D), secondColumn, new FixedBox(1.0D, 1.0D), toolbar,
                new FixedBox(1.0D, 3.0D), thirdColumn});
        firstColumn.getTitleLabel().setText(siteString5(1905, 324639942260163L));


        secondColumn.getTitleLabel().setText(siteString6(1906, 324639942260163L));


        setHeight(150.0D);

        // The columns are filled once before the panel registers itself as the model's change
        // listener, so the panel has content even if no change is ever reported.
        refreshItems();

        paramFriendsUIModel.setChangeListener(this);
    }


    public void refreshItems()
    {
        // Rebuilds the two columns from scratch on each call, so repeated calls do not stack
        // duplicate rows; thirdColumn, toolbar and the overlay are left as they are.
        firstColumn.clearChildren();
        secondColumn.clearChildren();


        // True when the model's current entry does not equal the session user; that flag becomes
        // the third PromptPanel argument for every row except the current entry's.
        boolean bool = !model.getCurrent().equals(Client.instance.getSession().getUser());
        for (FriendEntry localFriendEntry : model.getEntries()) {
            // Compared by reference, so only the very object returned by getCurrent gets true as
            // its third argument; an equal but distinct entry gets the flag instead.
            if (model.getCurrent() == localFriendEntry) {
                this.firstColumn.addChildren(new Widget4[] {new PromptPanel(localFriendEntry, false, true)});
            } else {

                this.firstColumn.addChildren(new Widget4[] {new PromptPanel(localFriendEntry, false, bool)});
            }
        }
        // Shown exactly when at least one pending entry exists; the pending rows below go to
        // secondColumn with true as their second argument.
        this.statusBar.setVisible(!model.getPendingEntries().isEmpty());
        for (FriendEntry localFriendEntry : model.getPendingEntries())
            secondColumn.addChildren(new Widget4[] {new PromptPanel(localFriendEntry, true, bool)});
    }


    @Override
    public void tick()
    {
        super.tick();
        // Text is drawn at scale 0.75, offset 4 right and 6 down from the panel's position, after
        // the superclass tick has run.
        createSurface(0.75D).drawText(siteString1(1907, 324639942260163L), getPosX() + 4.0D, getPosY() + 6.0D, Defaults.text);
    }


    @Override
    public void update()
    {
        // Adds nothing to the superclass update.
        super.update();
    }

    private static void initCache3()
    {
        // Pre-fills the five slots; slot 1 already holds a resolved class with its name set, so
        // decodeIndex8 and resolveClass147 return it as it stands.
        cachedValues[0] = "";
        cachedValues[1] = int.class;
        cachedNames[1] = "java/lang/Integer";
        cachedValues[2] = "";
        cachedValues[3] = "";
        cachedValues[4] = "";
    }

    private static CallSite bootstrapCallSite8(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType)
    {
        // Creates a call site of the requested type whose first target is the handle from
        // bootstrapHandle1, with lookup, site, name and type bound in front and all call arguments
        // gathered into one Object[].
        MutableCallSite localMutableCallSite = new MutableCallSite(paramMethodType);
        try {
            // asCollector uses the site's full parameter count, so the array holds every argument,
            // including the trailing long key that bootstrapInvoke reads.
            MethodHandle localMethodHandle = MethodHandles.insertArguments(bootstrapHandle1().asCollector(
                    Object[].class, paramMethodType.parameterCount()), 0, paramLookup, localMutableCallSite, paramString,
                    paramMethodType);
            // explicitCastArguments adapts the generic Object-based handle to the site's exact
            // type, which MutableCallSite.setTarget requires.
            localMutableCallSite.setTarget(MethodHandles.explicitCastArguments(localMethodHandle, paramMethodType));
            return localMutableCallSite;
        } catch (Exception localException) {
            throw new RuntimeException("" + " : " + paramString + " : " + paramMethodType.toString(), localException);
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, Object[] paramArrayOfObject)
    {
        try {
            // The last argument of every call through such a site must be a boxed long key; it
            // picks and decodes the member to link.
            MethodHandle localMethodHandle = resolveHandle87(paramLookup, paramMutableCallSite, paramString, paramMethodType, ((Long) paramArrayOfObject[(paramArrayOfObject.length - 1)])
                    .longValue());


            // Retargets the site so later calls go straight to the resolved member instead of
            // coming back here.
            paramMutableCallSite.setTarget(MethodHandles.explicitCastArguments(localMethodHandle, paramMethodType));
            // The first call is still served here: the collected arguments are spread back out,
            // and the resolved handle discards the trailing key itself.
            MethodHandle localMethodHandle1 = localMethodHandle.asSpreader(Object[].class, paramArrayOfObject.length);
            return localMethodHandle1.invoke(paramArrayOfObject);
        } catch (Throwable localThrowable) {
            // Throwables pass through unwrapped, checked ones included.
            throw rethrow(localThrowable);
        }
    }

    private static Field findField(Class paramClass1, String paramString, Class paramClass2)
    {
        // Looks in the class's own declared fields first, then searches each superinterface
        // recursively, depth-first; the first match wins, and the field type must be identical to
        // the one asked for, not a subtype.
        Field localField = findDeclaredField136(paramClass1, paramString, paramClass2);

        if (localField != null) {
            return localField;
        }

        Class[] arrayOfClass = paramClass1.getInterfaces();
        if (arrayOfClass != null) {
            for (int i = 0; i < arrayOfClass.length; i++) {
                Field localField1 = findField(arrayOfClass[i], paramString, paramClass2);
                if (localField1 != null) {
                    return localField1;
                }
            }
        }


        return null;
    }

    private static Method findMethod(Class paramClass1, String paramString, Class paramClass2, int paramInt, Class[] paramArrayOfClass)
    {
        // Same search as findField for methods: declared methods first, then superinterfaces
        // depth-first, with the name, return type and parameter types all matched exactly.
        Method localMethod1 = findDeclaredMethod28(paramClass1, paramString, paramClass2, paramInt, paramArrayOfClass);

        if (localMethod1 != null) {
            return localMethod1;
        }

        Class[] arrayOfClass = paramClass1.getInterfaces();
        if (arrayOfClass != null) {
            for (int i = 0; i < arrayOfClass.length; i++) {
                Method localMethod2 = findMethod(arrayOfClass[i], paramString, paramClass2, paramInt, paramArrayOfClass);
                if (localMethod2 != null) {
                    return localMethod2;
                }
            }
        }


        return null;
    }

    private static Field resolveField164(long paramLong)
    {
        // decodeIndex8 must run first, because it fills cachedNames[i], which is parsed below.
        int i = decodeIndex8(paramLong);
        Object cached = cachedValues[i];
        if ((cached instanceof String)) {
            String str = (String) cachedNames[i];

            // The descriptor reads owner-class key, '\b', field name, '\b', field-type key, and
            // each key is a slot key written in base 36.
            int j = str.indexOf('\b');
            Class localClass1 = resolveClass147(Long.parseLong(str.substring(0, j), 36));
            j++;

            int k = str.indexOf('\b', j);
            String str1 = str.substring(j, k);
            k++;

            Class localClass2 = resolveClass147(Long.parseLong(str.substring(k), 36));

            Class localClass3 = localClass1;
            // Walks from the owner up its superclass chain; at each level it checks declared
            // fields, then that level's interfaces, and caches the first match in the slot.
            for (;;) {
                Field localField = findDeclaredField136(localClass3, str1, localClass2);
                if (localField != null) {
                    cachedValues[i] = localField;
                    return localField;
                }


                Class[] arrayOfClass = localClass3.getInterfaces();
                if (arrayOfClass != null) {
                    for (int n = 0; n < arrayOfClass.length; n++) {
                        Field localField1 = findField(arrayOfClass[n], str1, localClass2);
                        if (localField1 != null) {
                            cachedValues[i] = localField1;
                            return localField1;
                        }
                    }
                }

                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException that names the owner, the type and the field.
                if (localClass3.getName().equals("java.lang.Object")) {
                    StringBuffer localStringBuffer = new StringBuffer();
                    localStringBuffer.append("NoSuchFieldException in ").append(localClass1.getName()).append(' ').append(localClass2.getName()).append(' ').append(str1);


                    throw new RuntimeException(localStringBuffer.toString());
                }

                localClass3 = localClass3.getSuperclass();
                // getSuperclass is null for interfaces and primitives; the walk then continues
                // from the class resolved from a fixed key.
                if (localClass3 == null) {
                    localClass3 = resolveClass147(276895023724203L);
                }
            }
        }




        // A slot that no longer holds a String was resolved earlier and is returned without any
        // lookup.
        return (Field) cached;
    }

    private static Class resolveClass147(long paramLong)
    {
        // Loads the class named by the decoded descriptor on first use and replaces the slot's
        // String with it, so later calls skip Class.forName.
        int i = decodeIndex8(paramLong);
        Object cached = cachedValues[i];
        try {
            if ((cached instanceof String)) {
                Class localClass = Class.forName((String) cachedNames[i]);
                cachedValues[i] = localClass;
                return localClass;
            }
        } catch (Exception localException) {
            // A load failure becomes an unchecked RuntimeException carrying only the original
            // exception's text.
            throw new RuntimeException(localException.toString());
        }

        return (Class) cached;
    }

    private static Method resolveMethod165(long paramLong)
    {
        // The descriptor reads owner key, '\b', method name, '\b', then type keys that each end in
        // '\b'; the last type key is the return type and the ones before it are the parameter
        // types.
        int i = decodeIndex8(paramLong);
        Object cached = cachedValues[i];
        if ((cached instanceof String)) {
            String str = (String) cachedNames[i];

            int j = str.indexOf('\b');

            Class localClass1 = resolveClass147(Long.parseLong(str.substring(0, j), 36));
            j++;

            int k = str.indexOf('\b', j);
            String str1 = str.substring(j, k);

            // Count the separators that follow the method name.
            int m = -1;
            int n = k;
            do {
                m++;
                n++;
            } while ((n = str.indexOf('\b', n)) > -1);
            int i1;
            Class localClass2 = null;
            // Example: after the name come "x\by\br\b"; the count gives m = 3, so i1 = 2
            // parameters (x, y) and r becomes the return type held in localClass2.
            Class[] arrayOfClass = new Class[i1 = m - 1];
            int i2 = k + 1;
            // Each key must be followed by a '\b'; a trailing key without one would not be counted
            // in m and is never read.
            for (int i4 = 0; i4 < m; i4++) {
                int end = str.indexOf('\b', i2);
                localClass2 = resolveClass147(Long.parseLong(str.substring(i2, end), 36));

                if (i4 < i1) {
                    arrayOfClass[i4] = localClass2;
                }
                i2 = end + 1;
            }

            // First pass: declared methods only, from the owner up to java.lang.Object.
            Class localClass3 = localClass1;
            for (;;) {
                Method localMethod = findDeclaredMethod28(localClass3, str1, localClass2, i1, arrayOfClass);
                if (localMethod != null) {
                    cachedValues[i] = localMethod;
                    return localMethod;
                }
                if (localClass3.getName().equals("java.lang.Object")) break;
                localClass3 = localClass3.getSuperclass();
                if (localClass3 == null) {
                    localClass3 = resolveClass147(276895023724203L);

                    break;
                }
            }

            // Second pass: the interfaces of each class in the chain, searched recursively by
            // findMethod.
            localClass3 = localClass1; for (;;) {
                Class[] arrayOfClass1;
                if ((arrayOfClass1 = localClass3.getInterfaces()) != null) {
                    for (int i4 = 0; i4 < arrayOfClass1.length; i4++) {
                        Method localMethod1 = findMethod(arrayOfClass1[i4], str1, localClass2, i1, arrayOfClass);
                        if (localMethod1 != null) {
                            cachedValues[i] = localMethod1;
                            return localMethod1;
                        }
                    }
                }

                if (localClass3.getName().equals("java.lang.Object")) break;
                localClass3 = localClass3.getSuperclass();
                if (localClass3 == null) {
                    localClass3 = resolveClass147(276895023724203L);
                }
            }

            // Nothing matched in either pass; the message lists the owner, return type, name and
            // parameter types.
            StringBuffer localStringBuffer = new StringBuffer();
            localStringBuffer.append("NoSuchMethodException in ").append(localClass1.getName()).append(' ').append(localClass2.getName()).append(' ').append(str1).append('(');

            for (int i3 = 0; i3 < i1; ) {
                localStringBuffer.append(arrayOfClass[i3].getName());
                if (++i3 < i1) localStringBuffer.append(", ");
            }
            localStringBuffer.append(')');

            throw new RuntimeException(localStringBuffer.toString());
        }

        return (Method) cached;
    }


    private static GameException unwrap4(GameException paramGameException)
    {
        // Returns its argument unchanged.
        return paramGameException;
    }

    // Decodes the cached entry selected by the key in place and returns its slot.
    private static int decodeIndex8(long paramLong)
    {
        // The top 18 bits of the key select the slot.
        int i = (int) (paramLong >>> 46);
        if (cachedNames[i] != null) {
            return i;
        }
        Object cached = cachedValues[i];

        // A slot already holding a resolved Class, Field or Method needs no decoding.
        if (!(cached instanceof String)) {
            return i;
        }

        int n = 0;

        // Bits 42 to 47 of the key pick a shift n from 0 to 63 through this table; any value not
        // listed gives 63.
        switch ((int) (paramLong >>> 42 & 0x3F)) {
            case 57:
                n = 0;
                break;
            case 15:
                n = 1;
                break;
            case 25:
                n = 2;
                break;
            case 10:
                n = 3;
                break;
            case 31:
                n = 4;
                break;
            case 55:
                n = 5;
                break;
            case 12:
                n = 6;
                break;
            case 47:
                n = 7;
                break;
            case 3:
                n = 8;
                break;
            case 18:
                n = 9;
                break;
            case 39:
                n = 10;
                break;
            case 13:
                n = 11;
                break;
            case 8:
                n = 12;
                break;
            case 35:
                n = 13;
                break;
            case 16:
                n = 14;
                break;
            case 19:
                n = 15;
                break;
            case 22:
                n = 16;
                break;
            case 49:
                n = 17;
                break;
            case 51:
                n = 18;
                break;
            case 27:
                n = 19;
                break;
            case 21:
                n = 20;
                break;
            case 20:
                n = 21;
                break;
            case 23:
                n = 22;
                break;
            case 46:
                n = 23;
                break;
            case 14:
                n = 24;
                break;
            case 11:
                n = 25;
                break;
            case 44:
                n = 26;
                break;
            case 50:
                n = 27;
                break;
            case 7:
                n = 28;
                break;
            case 4:
                n = 29;
                break;
            case 48:
                n = 30;
                break;
            case 5:
                n = 31;
                break;
            case 24:
                n = 32;
                break;
            case 56:
                n = 33;
                break;
            case 40:
                n = 34;
                break;
            case 29:
                n = 35;
                break;
            case 2:
                n = 36;
                break;
            case 36:
                n = 37;
                break;
            case 61:
                n = 38;
                break;
            case 60:
                n = 39;
                break;
            case 33:
                n = 40;
                break;
            case 42:
                n = 41;
                break;
            case 53:
                n = 42;
                break;
            case 17:
                n = 43;
                break;
            case 38:
                n = 44;
                break;
            case 41:
                n = 45;
                break;
            case 58:
                n = 46;
                break;
            case 52:
                n = 47;
                break;
            case 32:
                n = 48;
                break;
            case 62:
                n = 49;
                break;
            case 28:
                n = 50;
                break;
            case 1:
                n = 51;
                break;
            case 59:
                n = 52;
                break;
            case 43:
                n = 53;
                break;
            case 6:
                n = 54;
                break;
            case 26:
                n = 55;
                break;
            case 30:
                n = 56;
                break;
            case 45:
                n = 57;
                break;
            case 54:
                n = 58;
                break;
            case 0:
                n = 59;
                break;
            case 34:
                n = 60;
                break;
            case 9:
                n = 61;
                break;
            case 37:
                n = 62;
                break;
            default:
                n = 63;
        }

        int k = n;
        int[] arrayOfInt = new int[6];
        for (int m = 0; m < arrayOfInt.length; m++) {
            // Six 7-bit groups are taken from the low 42 bits, most significant first, and each is
            // reduced by n modulo 128; for example, a group of 5 with n = 9 gives 5 - 9 + 128 =
            // 124.
            int i1 = (int) (paramLong >>> 7 * (5 - m) & 0x7F);
            i1 -= k;
            if (i1 < 0) {
                i1 += 128;
            }
            arrayOfInt[m] = i1;
        }
        char[] arrayOfChar = ((String) cached).toCharArray();
        for (int m = 0; m < arrayOfChar.length; m++) {
            // The six values are applied in turn as an XOR mask, repeating every six characters.
            int mask = arrayOfInt[(m % arrayOfInt.length)];
            // A zero mask stops decoding there and leaves the remaining characters as they are.
            if (mask == 0) {
                break;
            }
            arrayOfChar[m] = ((char) (arrayOfChar[m] ^ mask));
        }

        // Storing the result makes later calls for this slot return early at the cachedNames
        // check.
        cachedNames[i] = new String(arrayOfChar);
        return i;
    }

    // The first character of the site name selects the kind of member handle.
    private static MethodHandle resolveHandle87(MethodHandles.Lookup paramLookup, MutableCallSite paramMutableCallSite, String paramString, MethodType paramMethodType, long paramLong)
    {
        // Four marker characters select field handles (getter, setter, static getter, static
        // setter); any other first character selects a method.
        char c = paramString.charAt(0);

        Field localField = null;
        Method localMethod = null;
        try
        {
            MethodHandle handle;
            if ((c != 'Á') && (c != 'y') && (c != 'Ø')
                    && (c != 'W')) {
                // The method type is rebuilt from the resolved Method so the lookup matches its
                // exact signature.
                localMethod = resolveMethod165(paramLong);
                Class localClass = localMethod.getDeclaringClass();
                String str1 = localMethod.getName();

                MethodType localMethodType = MethodType.methodType(localMethod.getReturnType(), localMethod.getParameterTypes());

                if (c == 'ì') {
                    handle = paramLookup.findVirtual(localClass, str1, localMethodType);
                } else if (c == 'Å') {
                    handle = paramLookup.findStatic(localClass, str1, localMethodType);
                } else {
                    // Any character other than the virtual and static markers gives a findSpecial
                    // handle, with the declaring class also used as the calling class.
                    handle = paramLookup.findSpecial(localClass, str1, localMethodType, localClass);
                }

            }
            else
            {
                localField = resolveField164(paramLong);
                Class localClass = localField.getDeclaringClass();
                String str1 = localField.getName();
                Class localClass1 = localField.getType();
                if (c == 'Á') {
                    handle = paramLookup.findGetter(localClass, str1, localClass1);
                } else if (c == 'y') {
                    handle = paramLookup.findSetter(localClass, str1, localClass1);
                } else if (c == 'Ø') {
                    handle = paramLookup.findStaticGetter(localClass, str1, localClass1);
                } else {
                    handle = paramLookup.findStaticSetter(localClass, str1, localClass1);
                }
            }

            // Drops the site's trailing long key parameter, so the handle takes exactly the
            // arguments the call site passes.
            return MethodHandles.dropArguments(handle, paramMethodType.parameterCount() - 1, long.class);
        }
        catch (Exception localException) {
            // The message names the exception class and whichever member was resolved before the
            // failure, or " null " if resolution itself failed.
            StringBuilder localStringBuilder = new StringBuilder();

            localStringBuilder.append(localException.getClass().getName()).append(" : ");
            if (localField != null) {
                localStringBuilder.append(localField.toString());
            } else if (localMethod != null) {
                localStringBuilder.append(localMethod.toString());
            } else {
                localStringBuilder.append(" null ");
            }
            localStringBuilder.append(" : ").append(localException.toString());

            throw new RuntimeException(localStringBuilder.toString());
        }
    }

    private static Field findDeclaredField136(Class paramClass, String paramString, Class paramClass1)
    {
        Field[] arrayOfField;
        // Scans this class's declared fields only, matching the name and an identical type.
        for (Field localField : arrayOfField = paramClass.getDeclaredFields()) {
            if ((localField.getName().equals(paramString)) && (localField.getType() == paramClass1)) {
                return localField;
            }
        }
        return null;
    }

    private static Method findDeclaredMethod28(Class paramClass1, String paramString, Class paramClass2, int paramInt, Class[] paramArrayOfClass)
    {
        Method[] arrayOfMethod;
        for (Method localMethod : arrayOfMethod = paramClass1.getDeclaredMethods()) {
            // Name and return type must match exactly; then the parameter count and each parameter
            // class are compared by identity, and the first method matching all of them is
            // returned.
            if ((localMethod.getName().equals(paramString)) && (localMethod.getReturnType() == paramClass2)) {
                Class[] arrayOfClass = localMethod.getParameterTypes();
                if (arrayOfClass.length == paramInt) {
                    for (int i = 0; ; i++) {
                        if (i >= paramInt) return localMethod;
                        if (arrayOfClass[i] != paramArrayOfClass[i]) break;
                    }
                }
            }
        }

        return null;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T
    {
        // The unchecked generic cast lets any Throwable, checked ones included, leave a method
        // that declares only RuntimeException; callers write "throw rethrow(t)" so the compiler
        // sees the method end.
        throw ((T) paramThrowable);
    }

    private static String siteString0(int paramInt, long paramLong)
    {
        // Cell 0 holds this helper's call site; it is linked on first use through bootstrapHandle0
        // with type (int, long) to String, and a LinkageError is stored so that every later call
        // rethrows the same error.
        CallSiteCache localCallSiteCache = CallSiteCache.cells
                .get(0);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(
                        0, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError localLinkageError) {
                localCallSiteCache = CallSiteCache.keep(0, null, localLinkageError);
            }
        }

        try
        {
            // invokeExact needs the static types at this call, int and long returning String, to
            // equal the target's type exactly; CallSiteCache.site checks that type when linking.
            return (String) ((CallSite) localCallSiteCache.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteCache.pass(localThrowable);
        }
    }

    private static String siteString1(int paramInt, long paramLong)
    {
        // Same steps as siteString0, using cell 3.
        CallSiteCache localCallSiteCache = CallSiteCache.cells
                .get(3);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(
                        3, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError localLinkageError) {
                localCallSiteCache = CallSiteCache.keep(3, null, localLinkageError);
            }
        }

        try
        {
            return (String) ((CallSite) localCallSiteCache.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteCache.pass(localThrowable);
        }
    }

    private static String siteString2(int paramInt, long paramLong)
    {
        // Same steps as siteString0, using cell 4.
        CallSiteCache localCallSiteCache = CallSiteCache.cells
                .get(4);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(
                        4, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError localLinkageError) {
                localCallSiteCache = CallSiteCache.keep(4, null, localLinkageError);
            }
        }

        try
        {
            return (String) ((CallSite) localCallSiteCache.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteCache.pass(localThrowable);
        }
    }

    private static String siteString3(int paramInt, long paramLong)
    {
        // Same steps as siteString0, using cell 5.
        CallSiteCache localCallSiteCache = CallSiteCache.cells
                .get(5);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(
                        5, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError localLinkageError) {
                localCallSiteCache = CallSiteCache.keep(5, null, localLinkageError);
            }
        }

        try
        {
            return (String) ((CallSite) localCallSiteCache.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteCache.pass(localThrowable);
        }
    }

    private static String siteString4(int paramInt, long paramLong)
    {
        // Same steps as siteString0, using cell 6.
        CallSiteCache localCallSiteCache = CallSiteCache.cells
                .get(6);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(
                        6, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError localLinkageError) {
                localCallSiteCache = CallSiteCache.keep(6, null, localLinkageError);
            }
        }

        try
        {
            return (String) ((CallSite) localCallSiteCache.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteCache.pass(localThrowable);
        }
    }

    private static String siteString5(int paramInt, long paramLong)
    {
        // Same steps as siteString0, using cell 7.
        CallSiteCache localCallSiteCache = CallSiteCache.cells
                .get(7);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(
                        7, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError localLinkageError) {
                localCallSiteCache = CallSiteCache.keep(7, null, localLinkageError);
            }
        }

        try
        {
            return (String) ((CallSite) localCallSiteCache.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteCache.pass(localThrowable);
        }
    }

    private static String siteString6(int paramInt, long paramLong)
    {
        // Same steps as siteString0, using cell 8.
        CallSiteCache localCallSiteCache = CallSiteCache.cells
                .get(8);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = CallSiteCache.keep(
                        8, CallSiteCache.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError localLinkageError) {
                localCallSiteCache = CallSiteCache.keep(8, null, localLinkageError);
            }
        }

        try
        {
            return (String) ((CallSite) localCallSiteCache.get()).getTarget().invokeExact(paramInt, paramLong);
        } catch (Throwable localThrowable) {
            throw CallSiteCache.pass(localThrowable);
        }
    }

    private static MethodHandle bootstrapHandle0() {
        // Cell 1 caches a static handle in this class of type bootstrapType0; lookup failures
        // become LinkageErrors through failure and are cached, so each later call rethrows them.
        CallSiteCache localCallSiteCache = (CallSiteCache) CallSiteCache.cells
                .get(1);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = (CallSiteCache) CallSiteCache.keep(
                        1, MethodHandles.lookup().findStatic(MainPanel3.class, "", bootstrapType0()), null);
            }
            catch (ReflectiveOperationException localReflectiveOperationException) {
                localCallSiteCache = (CallSiteCache) CallSiteCache.keep(
                        1, null, CallSiteCache.failure(localReflectiveOperationException));
            }
            catch (LinkageError localLinkageError) {
                localCallSiteCache = (CallSiteCache) CallSiteCache.keep(1, null, localLinkageError);
            }
        }

        return (MethodHandle) localCallSiteCache.get();
    }

    private static MethodType bootstrapType0() {
        // (Lookup, String, MethodType) returning CallSite, the same shape as bootstrapCallSite8.
        Class<?>[] arrayOfClass = new Class<?>[3];
        arrayOfClass[0] = MethodHandles.Lookup.class;
        arrayOfClass[1] = String.class;
        arrayOfClass[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, arrayOfClass);
    }

    private static MethodHandle bootstrapHandle1() {
        // Cell 2 works like cell 1, but for a handle of type bootstrapType2.
        CallSiteCache localCallSiteCache = (CallSiteCache) CallSiteCache.cells
                .get(2);
        if (localCallSiteCache == null) {
            try {
                localCallSiteCache = (CallSiteCache) CallSiteCache.keep(
                        2, MethodHandles.lookup().findStatic(MainPanel3.class, "", bootstrapType2()), null);
            }
            catch (ReflectiveOperationException localReflectiveOperationException) {
                localCallSiteCache = (CallSiteCache) CallSiteCache.keep(
                        2, null, CallSiteCache.failure(localReflectiveOperationException));
            }
            catch (LinkageError localLinkageError) {
                localCallSiteCache = (CallSiteCache) CallSiteCache.keep(2, null, localLinkageError);
            }
        }

        return (MethodHandle) localCallSiteCache.get();
    }

    private static MethodType bootstrapType2() {
        // (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the same shape
        // as bootstrapInvoke.
        Class<?>[] arrayOfClass = new Class<?>[5];
        arrayOfClass[0] = MethodHandles.Lookup.class;
        arrayOfClass[1] = MutableCallSite.class;
        arrayOfClass[2] = String.class;
        arrayOfClass[3] = MethodType.class;
        arrayOfClass[4] = Object[].class;
        return MethodType.methodType(Object.class, arrayOfClass);
    }

    private static MethodType stringType() {
        // The (int, long) to String type shared by every siteStringN call site.
        Class<?>[] arrayOfClass = new Class<?>[2];
        arrayOfClass[0] = int.class;
        arrayOfClass[1] = long.class;
        return MethodType.methodType(String.class, arrayOfClass);
    }

    /**
     * One write-once cell per lazily built value: it holds either the value or the LinkageError
     * met while building it.
     */
    private static final class CallSiteCache
    {
        /**
         * Nine cells are indexed by fixed numbers: 0 and 3 to 8 for the siteStringN call sites, 1
         * and 2 for the two bootstrap handles.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(9);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object paramObject, LinkageError paramLinkageError)
        {
            value = paramObject;
            error = paramLinkageError;
        }

        static CallSiteCache keep(int paramInt, Object paramObject, LinkageError paramLinkageError)
        {
            // compareAndSet from null lets only the first writer win; re-reading the cell makes
            // racing threads all use that one stored entry.
            CallSiteCache localCallSiteCache = new CallSiteCache(paramObject, paramLinkageError);
            cells.compareAndSet(paramInt, null, localCallSiteCache);
            return (CallSiteCache) cells.get(paramInt);
        }

        Object get()
        {
            // A cached failure is thrown again on every access instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle paramMethodHandle, Object... paramVarArgs)
        {
            try
            {
                // Calls the bootstrap handle with lookup, name and type; the result must be a
                // CallSite whose target type equals the requested type in paramVarArgs[2].
                Object made = paramMethodHandle.invokeWithArguments(paramVarArgs);

                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(paramVarArgs[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch (Error localError) {
                throw localError;
            } catch (Throwable localThrowable) {
                throw new BootstrapMethodError(localThrowable);
            }
        }

        static Object constant(MethodHandle paramMethodHandle, Object... paramVarArgs)
        {
            try {
                // The handle must take at least two parameters, the first a Lookup, or a
                // BootstrapMethodError is thrown.
                if ((paramMethodHandle.type().parameterCount() < 2) || (paramMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class))
                {
                    throw new BootstrapMethodError();
                }

                // Passing the result through identity for the class in paramVarArgs[2] makes the
                // invoke check that the value fits that type.
                return MethodHandles.identity((Class) paramVarArgs[2]).invoke(paramMethodHandle
                        .invokeWithArguments(paramVarArgs));
            }
            catch (Error localError) {
                throw localError;
            } catch (Throwable localThrowable) {
                throw new BootstrapMethodError(localThrowable);
            }
        }

        static LinkageError failure(ReflectiveOperationException paramReflectiveOperationException)
        {
            // A LinkageError cause is returned as it stands; otherwise the exception type picks
            // the error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError by default.
            if ((paramReflectiveOperationException
                    .getCause() instanceof LinkageError)) {
                return (LinkageError) paramReflectiveOperationException.getCause();
            }

            Object error = new IncompatibleClassChangeError(paramReflectiveOperationException.getMessage());

            // Whichever error is chosen gets the original cause, or the exception itself when
            // there is none, as its cause.
            if ((paramReflectiveOperationException instanceof IllegalAccessException)) {
                error = new IllegalAccessError(paramReflectiveOperationException.getMessage());
            }

            if ((paramReflectiveOperationException instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(paramReflectiveOperationException.getMessage());
            }

            if ((paramReflectiveOperationException instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(paramReflectiveOperationException.getMessage());
            }

            ((LinkageError) error).initCause(paramReflectiveOperationException.getCause() == null ? paramReflectiveOperationException : paramReflectiveOperationException.getCause());


            return (LinkageError) error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable paramThrowable) throws T
        {
            // Same unchecked rethrow as rethrow, so a checked Throwable from invokeExact reaches
            // callers unwrapped.
            throw ((T) paramThrowable);
        }
    }
}
