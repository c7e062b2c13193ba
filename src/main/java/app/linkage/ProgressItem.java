/*
 * Draws a list row made of a scaled icon, a centred text string and a status label whose text
 * depends on an active flag, and also holds a resolver that turns packed long tokens into classes,
 * methods, fields and method handles. The constructor reads the flag from the icon, setActive
 * changes it, and paint lays everything out again on each draw. The resolver keeps two parallel
 * five-slot tables: decodeSlot fills the string table, while resolveClass, resolveMethod and
 * resolveField cache their results back into the operation table. The Linkage cells memoize lazily
 * built handles and call sites by index.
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

/**
 * Passes the icon actor to ClickableWidget; the status label is the only child this row adds.
 */
public class ProgressItem extends ClickableWidget
{

    /**
     * Child label placed along the row's top edge; paint rewrites its text, fill, position and
     * width on every call, so values set elsewhere do not last.
     */
    private LabelWidget2 statusLabel;
    /**
     * Texture key given to IconRenderer, both to draw the icon and to look up the texture width
     * that positions the text.
     */
    private String iconName;
    private String text;
    /**
     * Multiplier on the icon's drawn size; the three-argument constructor sets it to 1.0.
     */
    private double scale;
    /**
     * Chooses which of two decoded strings the status label shows; it is read from the icon at
     * construction and afterwards changed only through setActive.
     */
    private boolean active;

    public ProgressItem(final Actor2 icon, final String iconName, final String text) {
        this(icon, iconName, text, 1.0);
    }
    
    /**
     * The icon must implement Labeled, or the cast that seeds active throws ClassCastException;
     * the label starts with empty text and 0.3 as its second argument before it is added as a
     * child.
     */
    public ProgressItem(final Actor2 icon, final String iconName, final String text, final double scale) {
        super(icon);
        this.iconName = iconName;
        this.text = text;
        this.scale = scale;
        this.statusLabel = new LabelWidget2("", 0.3);
        // Attaches a DeferredAction built from this row and the icon, so events on the label reach
        // that action.
        this.statusLabel.addListener(new DeferredAction(this, icon));
        this.active = ((Labeled)icon).isActive();
        this.addChildren(new Widget4[] { this.statusLabel });
    }

    /**
     * Static setter that returns the value it stored, so callers can use it as an expression; the
     * next paint shows the new state.
     */
    static boolean setActive(final ProgressItem item, final boolean active) {
        item.active = active;
        return active;
    }
    
    /**
     * Empty override, as are reset10, init and dispose below: this row's state comes only from the
     * constructor, setActive and paint.
     */
    @Override
    public void bind(final Linker2 linker) {
    }
    
    @Override
    public void reset10() {
    }
    
    @Override
    public void init() {
    }
    
    @Override
    public void dispose() {
    }
    
    /**
     * Recomputes the whole layout on each call from the current position, size, scale and active
     * flag; nothing is cached between frames.
     */
    @Override
    public void paint() {
        final TextRenderer3 yk = this.createSurface(0.9);
        // Icon edge length is scale × 8 × 0.9, e.g. scale 1.0 gives 7.2 and scale 2.0 gives 14.4.
        final float n = (float)this.scale * 8.0f * 0.9f;
        // First coordinate: icon left edge (x + 6) plus 32 × n / (texture width × scale) plus a
        // 2-unit gap; second coordinate centres the text on getWidth() / 2. With scale 1.0, n =
        // 7.2 and texture width 16 the offset is 6 + 14.4 + 2 = 22.4.
        yk.drawCenteredColoredText(this.text, this.getPosX() + 6.0 + 32.0 * (n / (IconRenderer.getTextureWidth(this.iconName) * this.scale)) + 2.0, this.getPosY() + this.getWidth() / 2.0 - yk.getWidth(this.text) / 2.0, Palette.y);
        // Draws the icon as an n-by-n square 6 units in, centred on getWidth() / 2 in the second
        // axis so it lines up with the text.
        IconRenderer.drawTextureSized(Palette.y, (float)(this.getPosX() + 6.0), (float)(this.getPosY() + this.getWidth() / 2.0 - n / 2.0f), this.iconName, n, n, false);
        // The fill is set only while the region reports highlighted and cleared to null otherwise,
        // so the highlight disappears on the first paint after it ends.
        this.statusLabel.setFillColor2(this.getRegion().isHighlighted() ? Palette.b : null);
        // Places the label at x + height − 15.5 (7.5 plus 8), e.g. a height of 100 puts it 84.5
        // units in.
        this.statusLabel.setPosX(this.getPosX() + this.getHeight() - 7.5 - 8.0);
        this.statusLabel.setPosY(this.getPosY());
        this.statusLabel.setWidth(this.getWidth());
        // Both decoders get the same token but different first arguments; the active flag decides
        // which result becomes the label text.
        this.statusLabel.setText(this.active ? decodeString(1343, 348739675394369L) : decodeString2(1344, 348739675394369L));
    }

    /**
     * Decoded text per slot; a non-null entry tells decodeSlot the slot needs no decoding.
     */
    private final static String[] CALLSITE_STRINGS = new String[5];
    /**
     * Per-slot source string, later replaced by the Class, Method or Field it resolves to, so
     * later lookups return the cached object without parsing again.
     */
    private final static Object[] CALLSITE_OPERATIONS = new Object[5];

    static
    {
        // The tables must be filled before any resolver reads them, so this runs during class
        // initialization.
        initTables();
    }

    /**
     * Builds a MutableCallSite whose first target collects the call arguments into an Object[] and
     * forwards them, with lookup, the site itself, name and type bound in front, to the handle
     * from bootstrapHandle2, which can relink the site on first use. Any failure is rethrown as a
     * RuntimeException naming the name and type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup rootClass, String name, MethodType type)
    {

        MutableCallSite callsite1 = new MutableCallSite(type);
        try
        {
            MethodHandle handle = bootstrapHandle2()
                    .asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, rootClass, callsite1, name, type);
            // explicitCastArguments adapts the collector's Object-based signature back to the
            // exact call-site type, which setTarget requires.
            handle = MethodHandles.explicitCastArguments(handle, type);
            callsite1.setTarget(handle);
        }
        catch (Exception x)
        {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), x);
        }
        return callsite1;
    }

    /**
     * Slot 1 is preset to int.class with text already in place; slots 0, 2, 3 and 4 hold String
     * values, which the resolvers treat as not yet resolved.
     */
    private final static void initTables()
    {


        CALLSITE_OPERATIONS[0] = "";

        CALLSITE_OPERATIONS[1] = int.class;
        // Because slot 1 already has text, decodeSlot returns early for it.
        CALLSITE_STRINGS[1] = "java/lang/Integer";


        CALLSITE_OPERATIONS[2] = "";


        CALLSITE_OPERATIONS[3] = "";


        CALLSITE_OPERATIONS[4] = "";
    }


    private static final GameException unwrap(GameException ret)
    {
        return ret;
    }

    /**
     * Maps the token to a slot through decodeSlot; if the slot still holds a String, loads the
     * class named by the decoded text and caches it, otherwise returns the cached object. A load
     * failure becomes a RuntimeException carrying only the original exception's text.
     */
    private static Class resolveClass(long token)
    {
        Class ret = null;
        int idx = decodeSlot(token);
        Object op = CALLSITE_OPERATIONS[idx];
        try
        {
            if (op instanceof String)
            {
                ret = Class.forName(CALLSITE_STRINGS[idx]);
                CALLSITE_OPERATIONS[idx] = ret;
                return ret;
            }
        }
        catch (Exception x)
        {
            throw new RuntimeException(x.toString());
        }
        // The slot already held a non-String, so it must be a Class or this cast throws.
        return (Class )op;
    }

    /**
     * The decoded text is a sequence of fields, each ending in char 8: owner class token (base
     * 36), method name, parameter type tokens, then the return type token. The search walks the
     * superclass chain by declared methods, then the interfaces reachable from each class in that
     * chain; the first match is cached in the slot.
     */
    private static Method resolveMethod(long token)
    {
        int idx = decodeSlot(token);
        Object op = CALLSITE_OPERATIONS[idx];
        if (op instanceof String)
        {
            String methodEntry = CALLSITE_STRINGS[idx];
            // Char 8 separates fields; the text before the first one is a base-36 class token.
            int sdx = methodEntry.indexOf(8);
            Class rootType = resolveClass(Long.parseLong(methodEntry.substring(0, sdx), 36));
            int edx = ++sdx;
            sdx = methodEntry.indexOf(8, sdx);
            String name = methodEntry.substring(edx, sdx);
            int parmCount = -1;
            int tmpdx = sdx;
            // Counts the separators after the name, one per type including the return type, so the
            // decrement below leaves the parameter count; e.g. types A, B and return R count 3,
            // then 2.
            do
            {
                ++parmCount;
                ++tmpdx;
            }
            while ((tmpdx = methodEntry.indexOf(8, tmpdx)) > -1);
            Class[] parameters = new Class[--parmCount];
            Class declared = null;
            edx = ++sdx;
            // Reads parmCount + 1 tokens: the first parmCount fill parameters, and the last one,
            // left in declared, is the return type.
            for (int i = 0; i < parmCount + 1; i++)
            {
                sdx = methodEntry.indexOf(8, edx);
                declared = resolveClass(Long.parseLong(methodEntry.substring(edx, sdx), 36));
                if (i < parmCount)
                    parameters[i] = declared;
                edx = ++sdx;
            }
            Class root = rootType;
            do
            {
                Method method = findDeclaredMethod(root, name, declared, parmCount, parameters);
                if ( method != null)
                {
                    CALLSITE_OPERATIONS[idx] = method;
                    return method;
                }
                // Ends at Object, or when getSuperclass returns null, after resolving the class
                // for a fixed token.
                if (root.getName().equals("java.lang.Object"))
                    break;
                if ((root = root.getSuperclass()) == null)
                {
                    resolveClass(247082395588434L);
                    break;
                }
            }
            while (true);
            // Second pass: restarts from the owner and, at each level, searches every directly
            // implemented interface and its superinterfaces.
            root = rootType;
            do
            {
                Class[] ifaces = root.getInterfaces();
                if (ifaces != null)
                {
                    for (int i = 0; i < ifaces.length; i++)
                    {
                        Method method = findMethodInInterfaces(ifaces[i], name, declared, parmCount, parameters);
                        if ( method != null)
                        {
                            CALLSITE_OPERATIONS[idx] = method;
                            return method;
                        }
                    }
                }
                if (root.getName().equals("java.lang.Object"))
                    break;
                // When the chain runs out before Object, continues from the class resolved for the
                // fixed token.
                if ((root = root.getSuperclass()) == null)
                    root = resolveClass(247082395588434L);

            }
            while (true);
            // No match in either pass: the message lists owner, return type, name and parameter
            // types, e.g. 'NoSuchMethodException in a.B int f(int, long)'.
            StringBuffer sb = new StringBuffer();
            sb.append((new StringBuilder("NoSuchMethodException")).append(" in ").append(rootType.getName()).append(' ').append(declared.getName()).append(' ').append(name).append('(').toString());
            for (int i = 0; i < parmCount; i++)
            {
                sb.append(parameters[i].getName());
                if (i + 1 < parmCount)
                    sb.append(", ");
            }

            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        else
        {
            return (Method)op;
        }
    }

    /**
     * The slot text holds owner token, field name and type token separated by char 8. At each
     * class from the owner upward it checks declared fields, then each interface recursively,
     * caching the first field whose name and exact type match.
     */
    private static Field resolveField(long token)
    {
        int idx = decodeSlot(token);
        Object op = CALLSITE_OPERATIONS[idx];
        if (op instanceof String)
        {
            String string = CALLSITE_STRINGS[idx];

            int sdx = string.indexOf(8);
            Class rootType = resolveClass(Long.parseLong(string.substring(0, sdx), 36));
            int edx = ++sdx;
            sdx = string.indexOf(8, sdx);
            String name = string.substring(edx, sdx);
            edx = ++sdx;
            // The type token runs to the end of the text, so it is parsed from edx with no closing
            // separator.
            Class type = resolveClass(Long.parseLong(string.substring(edx), 36));
            Class next = rootType;
            while (true)
            {
                Field field = findDeclaredField(next, name, type);
                if ( field != null)
                {
                    CALLSITE_OPERATIONS[idx] = field;
                    return field;
                }
                Class[] ifaces = next.getInterfaces();
                if (ifaces != null)
                {
                    for (int i = 0; i < ifaces.length; i++)
                    {
                        field = findField(ifaces[i], name, type);
                        if (field != null)
                        {
                            CALLSITE_OPERATIONS[idx] = field;
                            return field;
                        }
                    }
                }
                if (next.getName().equals("java.lang.Object"))
                    break;
                if ((next = next.getSuperclass()) == null)
                    next = resolveClass(247082395588434L);
            }

            // Nothing found up to Object: the message names owner, type and field, e.g.
            // 'NoSuchFieldException in a.B int count'.
            StringBuffer sb = new StringBuffer();
            sb.append((new StringBuilder("NoSuchFieldException")).append(" in ").append(rootType.getName()).append(' ').append(type.getName()).append(' ').append(name).toString());
            throw new RuntimeException(sb.toString());
        }
        else
        {
            return (Field)op;
        }
    }

    /**
     * Depth-first: the interface's own declared methods first, then each superinterface in
     * getInterfaces order; returns the first match or null.
     */
    private static Method findMethodInInterfaces(Class ref, String name, Class declared, int parmCount, Class[] parameters)
    {
        Method method = findDeclaredMethod(ref, name, declared, parmCount, parameters);
        if ( method != null)
            return method;
        Class[] ifaces = ref.getInterfaces();
        if (ifaces != null)
        {
            for (int i = 0; i < ifaces.length; i++)
            {
                method = findMethodInInterfaces(ifaces[i], name, declared, parmCount, parameters);
                if ( method != null)
                    return method;
            }
        }
        return null;
    }

    /**
     * Matches only on equal name, identical return type and identical parameter classes in order,
     * with no widening, boxing or subtype matching, so a parameter declared Object does not match
     * a String token.
     */
    private static Method findDeclaredMethod(Class start, String name, Class declared, int parmCount, Class[] parameters)
    {
        Method[] methods = start.getDeclaredMethods();
        for (Method method: methods)
        {
            if (method.getName().equals(name) && method.getReturnType() == declared)
            {
                Class[] methodParms = method.getParameterTypes();
                if (methodParms.length == parmCount)
                {
                    boolean failed = false;
                    for (int j = 0; j < parmCount; j++)
                    {
                        if (methodParms[j] != parameters[j])
                        {
                            failed = true;
                            break;
                        }
                    }
                    if (!failed)
                    {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Field counterpart of findMethodInInterfaces: declared fields first, then superinterfaces
     * depth-first.
     */
    private static Field findField(Class owner, String name, Class type)
    {
        Field field = findDeclaredField(owner, name, type);
        if ( field != null)
            return field;
        Class[] ifaces = owner.getInterfaces();
        if (ifaces != null)
        {
            for (int i = 0; i < ifaces.length; i++)
            {
                field = findField(ifaces[i], name, type);
                if ( field != null)
                    return field;
            }
        }
        return null;
    }

    /**
     * Returns the first declared field with that name whose type is exactly the given class, or
     * null.
     */
    private static Field findDeclaredField(Class owner, String name, Class type)
    {
        Field[] fields = owner.getDeclaredFields();
        for (Field field: fields)
        {
            if (field.getName().equals(name) && field.getType() == type)
            {
                return field;
            }
        }
        return null;
    }

    /**
     * The first char of the call name picks the member kind: Q, è, þ and Ð give instance getter,
     * instance setter, static getter and static setter; Þ and ñ give a virtual or static method;
     * any other char gives findSpecial with the owner as caller. A long parameter is then inserted
     * at the last position so the trailing token every call passes is accepted and ignored.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup rootClass, MutableCallSite callsite, String name, MethodType type, long token)
    {
        MethodHandle handle = null;
        Method method = null;
        Field field = null;
        char marker = name.charAt(0);
        try
        {
            if (marker == 'Q' || marker == 'è' || marker == 'þ' || marker == 'Ð')
            {
                field = resolveField(token);
                Class owner = field.getDeclaringClass();
                String fname = field.getName();
                Class fType = field.getType();
                if (marker == 'Q')
                    handle = rootClass.findGetter(owner, fname, fType);
                else if (marker == 'è')
                    handle = rootClass.findSetter(owner, fname, fType);
                else if (marker == 'þ')
                    handle = rootClass.findStaticGetter(owner, fname, fType);
                else
                    handle = rootClass.findStaticSetter(owner, fname, fType);
            }
            else
            {
                method = resolveMethod(token);
                Class owner = method.getDeclaringClass();
                String mname = method.getName();
                MethodType mType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (marker == 'Þ')
                    handle = rootClass.findVirtual(owner, mname, mType);
                else if (marker == 'ñ')
                    handle = rootClass.findStatic(owner, mname, mType);
                else
                    handle = rootClass.findSpecial(owner, mname, mType, owner);
            }
            // E.g. a call type (Object, long) → Object over a getter (Object) → T becomes (Object,
            // long) → T, with the long discarded.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        }
        catch (Exception x)
        {
            // Message: exception class, the resolved field or method (or ' null ' if resolution
            // itself failed), then the exception text.
            StringBuilder site = new StringBuilder();
            site.append(x.getClass().getName()).append(" : ");
            site.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            site.append(" : ");
            site.append(x.toString());
            throw new RuntimeException(site.toString());
        }
        return handle;
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it: the cast to T is erased,
     * and the RuntimeException return type lets callers write throw rethrow(x).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T
    {
        throw (T)ex;
    }

    /**
     * Reached through the collector target set in bootstrap: takes the last argument as the token,
     * resolves a handle, rebinds the call site so later calls go straight to it, then performs
     * this first call by spreading the collected array. Any throwable propagates unchanged.
     */
    private static Object invokeLinked(MethodHandles.Lookup rootClass, MutableCallSite callsite, String name, MethodType type, Object[] args)
    {
        try
        {
            // The token must be the final argument and boxed as a Long, or this cast throws.
            long token = (Long)args[args.length-1];
            MethodHandle handle = resolveHandle(rootClass, callsite, name, type, token);
            callsite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable x)
        {
            throw rethrow(x);
        }
    }

    /**
     * Lazily creates in cell 0 a call site of type (int, long) → String from the bootstrap handle,
     * then invokes its target. A LinkageError during creation is stored in the cell and rethrown
     * on this and every later call.
     */
    private static String decodeString(int arg0, long arg1) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types (int, long) → String, which the cast and
            // primitive arguments supply.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Caches in cell 1 a static handle on this class with signature (Lookup, String, MethodType) →
     * CallSite; a lookup failure is turned into a LinkageError by Linkage.failure and cached, so
     * each call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {

            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(ProgressItem.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeStringType() {
        Class[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decodeString but cached in cell 2, so the two decoders keep separate call sites of
     * the same type.
     */
    private static String decodeString2(int arg0, long arg1) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            }
            catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 3 counterpart of bootstrapHandle, for the (Lookup, MutableCallSite, String, MethodType,
     * Object[]) → Object signature that bootstrap wraps in a collector.
     */
    private static MethodHandle bootstrapHandle2() {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {

            try {
                cell = Linkage.keep(3, MethodHandles.lookup().findStatic(ProgressItem.class, "", bootstrapInvokeType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = Linkage.keep(3, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapInvokeType() {
        Class[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, java.lang.invoke.MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Decodes the slot's stored string in place, using a key taken from the token's bits.
    private static int decodeSlot(long token)
    {
        // The top 18 bits select the slot; any value above 4 is outside the five-slot tables and
        // throws ArrayIndexOutOfBoundsException.
        int slot = (int)(token >>> 46);
        if (CALLSITE_STRINGS[slot] != null)
            return slot;
        Object op = CALLSITE_OPERATIONS[slot];
        // A slot that already holds a resolved Class, Method or Field needs no text.
        if (!(op instanceof String))
            return slot;
        // Bits 42 to 47 form a 6-bit index that selects a base from the table below; 63 takes the
        // default.
        int offset = (int)(token >>> 42 & 63L);

        int base;
        switch (offset)
        {
            case 0: // '\0'
                base = 28;
                break;

            case 1: // '\001'
                base = 27;
                break;

            case 2: // '\002'
                base = 16;
                break;

            case 3: // '\003'
                base = 32;
                break;

            case 4: // '\004'
                base = 31;
                break;

            case 5: // '\005'
                base = 24;
                break;

            case 6: // '\006'
                base = 17;
                break;

            case 7: // '\007'
                base = 45;
                break;

            case 8: // '\b'
                base = 34;
                break;

            case 9: // '\t'
                base = 12;
                break;

            case 10: // '\n'
                base = 40;
                break;

            case 11: // '\013'
                base = 54;
                break;

            case 12: // '\f'
                base = 2;
                break;

            case 13: // '\r'
                base = 63;
                break;

            case 14: // '\016'
                base = 41;
                break;

            case 15: // '\017'
                base = 50;
                break;

            case 16: // '\020'
                base = 53;
                break;

            case 17: // '\021'
                base = 10;
                break;

            case 18: // '\022'
                base = 36;
                break;

            case 19: // '\023'
                base = 26;
                break;

            case 20: // '\024'
                base = 37;
                break;

            case 21: // '\025'
                base = 0;
                break;

            case 22: // '\026'
                base = 5;
                break;

            case 23: // '\027'
                base = 46;
                break;

            case 24: // '\030'
                base = 52;
                break;

            case 25: // '\031'
                base = 61;
                break;

            case 26: // '\032'
                base = 30;
                break;

            case 27: // '\033'
                base = 62;
                break;

            case 28: // '\034'
                base = 38;
                break;

            case 29: // '\035'
                base = 23;
                break;

            case 30: // '\036'
                base = 48;
                break;

            case 31: // '\037'
                base = 3;
                break;

            case 32: // ' '
                base = 60;
                break;

            case 33: // '!'
                base = 11;
                break;

            case 34: // '"'
                base = 9;
                break;

            case 35: // '#'
                base = 39;
                break;

            case 36: // '$'
                base = 4;
                break;

            case 37: // '%'
                base = 51;
                break;

            case 38: // '&'
                base = 29;
                break;

            case 39: // '\''
                base = 7;
                break;

            case 40: // '('
                base = 47;
                break;

            case 41: // ')'
                base = 20;
                break;

            case 42: // '*'
                base = 56;
                break;

            case 43: // '+'
                base = 6;
                break;

            case 44: // ','
                base = 18;
                break;

            case 45: // '-'
                base = 35;
                break;

            case 46: // '.'
                base = 42;
                break;

            case 47: // '/'
                base = 25;
                break;

            case 48: // '0'
                base = 1;
                break;

            case 49: // '1'
                base = 33;
                break;

            case 50: // '2'
                base = 57;
                break;

            case 51: // '3'
                base = 58;
                break;

            case 52: // '4'
                base = 19;
                break;

            case 53: // '5'
                base = 59;
                break;

            case 54: // '6'
                base = 55;
                break;

            case 55: // '7'
                base = 21;
                break;

            case 56: // '8'
                base = 44;
                break;

            case 57: // '9'
                base = 22;
                break;

            case 58: // ':'
                base = 8;
                break;

            case 59: // ';'
                base = 15;
                break;

            case 60: // '<'
                base = 43;
                break;

            case 61: // '='
                base = 49;
                break;

            case 62: // '>'
                base = 13;
                break;

            default:
                base = 14;
                break;
        }
        // The low 42 bits give six 7-bit groups, most significant first, each reduced by base
        // modulo 128; e.g. a group of 5 with base 12 gives 5 − 12 + 128 = 121.
        int[] keyChars = new int[6];
        for (int i = 0; i < 6; i++)
        {
            int keyChar = (int)(token >>> 7 * (5 - i) & 127L);
            int diff = keyChar - base;
            if (diff < 0)
                diff += 128;
            keyChars[i] = diff;
        }

        char[] cstring = ((String)op).toCharArray();
        // Each char is XORed with key entry i mod 6; a zero entry stops the loop and leaves that
        // char and all after it unchanged.
        for (int i = 0; i < cstring.length; i++)
        {
            int keyChar = keyChars[i % keyChars.length];
            if (keyChar == 0)
                break;
            cstring[i] = (char)(cstring[i] ^ keyChar);
        }

        // Stored only in the string table; the operation slot keeps its String so the resolvers
        // still treat the slot as unresolved.
        CALLSITE_STRINGS[slot] = new String(cstring);
        return slot;
    }

    /**
     * Immutable cell holding either a lazily created value or the LinkageError raised while
     * creating it.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Four cells: 0 and 2 for the decoders' call sites, 1 and 3 for the two bootstrap handles.
         */
        @SuppressWarnings("unchecked")
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(4);
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Publishes the first cell for an index with compareAndSet and returns whatever the array
         * then holds, so racing threads all use the same winning cell even when their own was
         * discarded.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * Rethrows the stored error on every call instead of retrying creation.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target
         * type equals the third argument; Errors pass through, other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Requires a bootstrap taking at least two parameters, the first a Lookup; treats the
         * third argument as the expected Class and passes the bootstrap result through an identity
         * handle of that type, which casts it.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class type = (Class)arguments[2];
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Maps a reflective failure to a linkage error: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * the matching Error, anything else IncompatibleClassChangeError, with the cause or the
         * exception itself attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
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
        /**
         * Same erased-cast rethrow as rethrow, letting the decoders pass invokeExact's throwables
         * on without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
