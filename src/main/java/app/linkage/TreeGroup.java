/*
 * A vertical list widget: a header above a list of ToolbarGroup items, one of which may be
 * selected, that saves to and loads from a Gson JSON object and stacks its children top to bottom
 * at a fixed width. fromJson replaces the items, restores the selection by index and calls
 * rebuild, which recreates the child widgets and asks the owner to refresh layout. The JSON
 * property names come from the stringSite methods, which link call sites lazily through
 * LinkageCell. The first call through such a site goes through invokeLinked, which resolves the
 * target member by key, caches it in the resolved and strings arrays and retargets the site.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Children are ordered with the header first and then one child per item, in list order, and
 * layout and totalHeight both walk that same order.
 */
public class TreeGroup extends Widget4
{
    /**
     * Backing list returned directly by getItems, so callers that add or remove entries change
     * this widget's state without going through rebuild.
     */
    private List<ToolbarGroup> items;
    /**
     * Selection is held by reference; toJson turns it into an index into items.
     */
    private ToolbarGroup selected;
    /**
     * Linked both ways: the constructor registers this widget as the host's owner.
     */
    private ReflectiveEntry host;

    /**
     * Always the first child; every rebuild re-adds it ahead of the items.
     */
    private HudWidget header = new HudWidget();

    /**
     * Must run after items change, since removeItem and direct list edits do not touch the child
     * widgets or the layout.
     */
    public void rebuild()
    {
        // Clearing first keeps repeated calls from piling up duplicate children.
        getChildren().clear();

        addChildren(header);

        for(ToolbarGroup item : getItems())
        {
            // Each item gets a SelectionHandler bound to this widget and that item, and the
            // ToolbarGroup returned by addChild is what becomes the child.
            ToolbarGroup child = item.addChild(new SelectionHandler(this, item));
            addChildren(child);
        }

        // getOwner() must already be set when this runs, so rebuild can only be called once the
        // widget has an owner.
        getOwner().refreshLayout();
    }

    public TreeGroup(ReflectiveEntry host)
    {
        items = new ArrayList<>();

        this.host = host;
        // Registration happens before the header is built, so the host can already see its owner.
        host.setOwner(this);

        // The header paints through a PendingAdder bound to this widget.
        header.addPaintable(new PendingAdder(this, this));

        addChildren(header);
    }

    @Override
    public void onEvent(Event2 e)
    {



    }

    @Override
    public void onInit()
    {

    }

    /**
     * May be null when nothing is selected or before any load.
     */
    public ToolbarGroup getSelected()
    {
        return selected;
    }

    @Override
    public void onShow()
    {

    }

    @Override
    public void onHide()
    {

    }

    /**
     * Writes each item's own JSON into an array and stores the selection as a position in items.
     */
    public JsonObject toJson()
    {
        JsonObject object = new JsonObject();
        JsonArray array = new JsonArray();

        for(ToolbarGroup item : items)
            array.add(item.toJson());

        // With no selection the index written is 0, so loading that JSON later selects the first
        // item when any items exist.
        if(selected == null)
            object.addProperty(stringSite0(3243, 281831696023556L), 0);
        else
            object.addProperty(stringSite1(3244, 281831696023556L), items.indexOf(selected));

        object.add(stringSite2(3245, 281831696023556L), array);

        return object;
    }


    /**
     * Replaces the current items with those in json and restores the selection from the stored
     * index.
     */
    public void fromJson(JsonObject json)
    {
        // The list is emptied before the key check, so JSON without the array still leaves this
        // widget with no items.
        items.clear();

        // The early return skips rebuild, so the child widgets stay as they were.
        if(!json.has(stringSite3(3246, 281831696023556L)))
            return;

        JsonArray array = json.get(stringSite4(3247, 281831696023556L)).getAsJsonArray();
        // The index is read unconditionally, so JSON that has the array must also carry the index.
        int selIdx = json.get(stringSite5(3248, 281831696023556L)).getAsInt();

        int sz = array.size();

        for(int i=0; i<sz; i++)
        {
            // Each loaded item starts with nine fresh Item3(0) children from createChildren, which
            // item.fromJson then fills in.
            ToolbarGroup item = new ToolbarGroup(this, createChildren());
            item.fromJson(array.get(i).getAsJsonObject());
            items.add(item);
        }

        // The selection is only set when at least one item was loaded; an index outside 0 to
        // size-1 makes get throw IndexOutOfBoundsException.
        if(items.size() > 0)
            selected = getItems().get(selIdx);

        // Recreates the children from the newly loaded items and refreshes the owner's layout.
        rebuild();
    }

    /**
     * Only the list changes; the selection and the child widgets stay until setSelected or rebuild
     * is called.
     */
    public void removeItem(ToolbarGroup group)
    {
        getItems().remove(group);
    }

    /**
     * Builds a new list of nine Item3 entries, each made with 0, for every loaded item.
     */
    private List<Item3> createChildren()
    {
        List<Item3> children = new ArrayList<>();

        for(int i=0; i< 9; i++)
            children.add(new Item3(0));

        return children;
    }

    /**
     * Places the header at this widget's origin and stacks the items directly under it with no
     * spacing.
     */
    @Override
    public void layout()
    {
        // The box is drawn before any positions change.
        drawBox();

        header.setPosX(getPosX());
        header.setPosY(getPosY());

        // For example, with the widget at y=100, a header of height 20 and items of height 15 and
        // 30, the items go to y=120 and y=135.
        double posY = header.getPosY() + header.getHeight();

        for(ToolbarGroup item : getItems())
        {
            item.setPosX(getPosX());
            item.setPosY(posY);
            posY += item.getHeight();
        }
    }

    /**
     * Sums the same heights layout stacks; with the example heights 20, 15 and 30 it returns 65.
     */
    @Override
    public double totalHeight()
    {
        double sz = header.getHeight();

        for(ToolbarGroup item : getItems())
            sz += item.getHeight();

        return sz;
    }

    /**
     * The width is fixed at 110 no matter what the header or items hold.
     */
    @Override
    public double getWidth()
    {
        return 110;
    }

    public ReflectiveEntry getHost()
    {
        return host;
    }

    public List<ToolbarGroup> getItems()
    {
        return items;
    }

    public void setSelected(ToolbarGroup selected)
    {
        this.selected = selected;
    }

    /**
     * Shared by every TreeGroup; setPool can replace it at any time.
     */
    private static Widget4[] pool;

    /**
     * Runs at class initialisation, so getPool returns a four-slot array unless setPool has
     * swapped it out.
     */
    static
    {
        if(getPool() == null)
            setPool(new Widget4[4]);
    }

    public static Widget4[] getPool()
    {
        return pool;
    }

    public static void setPool(Widget4[] pool)
    {
        TreeGroup.pool = pool;
    }

    /**
     * Per slot, holds either a String still waiting to be decoded or the Class, Method or Field it
     * resolved to; resolution overwrites the slot with the member so later lookups skip the
     * search.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Per slot, holds the decoded text; a non-null entry tells decodeSlot the slot is already
     * done.
     */
    private static final String[] strings = new String[5];

    // Decodes the string stored in the key's slot once and caches it in strings.
    private static int decodeSlot(long key) {
        // The bits above 46 pick the slot shared by the resolved and strings arrays.
        int slot = (int)(key >>> 46);
        if (strings[slot] != null) return slot;
        Object raw = resolved[slot];
        // Slots already holding a resolved member are returned unchanged.
        if (!(raw instanceof String)) return slot;
        int base = 0;
        // Six bits of the key pick a base value from this table; any value the listed cases miss
        // uses the default.
        switch ((int) ((key >>> 42) & 0x3F)) {
            case 0: base = 43; break;
            case 1: base = 19; break;
            case 2: base = 26; break;
            case 3: base = 49; break;
            case 4: base = 47; break;
            case 5: base = 12; break;
            case 6: base = 48; break;
            case 7: base = 38; break;
            case 8: base = 46; break;
            case 9: base = 22; break;
            case 10: base = 54; break;
            case 11: base = 29; break;
            case 12: base = 17; break;
            case 13: base = 45; break;
            case 14: base = 56; break;
            case 15: base = 57; break;
            case 16: base = 7; break;
            case 17: base = 2; break;
            case 18: base = 5; break;
            case 19: base = 25; break;
            case 20: base = 61; break;
            case 21: base = 33; break;
            case 22: base = 55; break;
            case 23: base = 34; break;
            case 24: base = 6; break;
            case 25: base = 21; break;
            case 26: base = 18; break;
            case 27: base = 39; break;
            case 28: base = 20; break;
            case 29: base = 0; break;
            case 30: base = 23; break;
            case 31: base = 14; break;
            case 32: base = 37; break;
            case 33: base = 44; break;
            case 34: base = 8; break;
            case 35: base = 16; break;
            case 36: base = 3; break;
            case 37: base = 28; break;
            case 38: base = 53; break;
            case 39: base = 62; break;
            case 40: base = 59; break;
            case 41: base = 10; break;
            case 42: base = 42; break;
            case 43: base = 11; break;
            case 44: base = 50; break;
            case 45: base = 52; break;
            case 46: base = 15; break;
            case 47: base = 60; break;
            case 48: base = 63; break;
            case 49: base = 41; break;
            case 50: base = 35; break;
            case 51: base = 30; break;
            case 52: base = 24; break;
            case 53: base = 58; break;
            case 54: base = 32; break;
            case 55: base = 31; break;
            case 56: base = 27; break;
            case 57: base = 40; break;
            case 58: base = 1; break;
            case 59: base = 51; break;
            case 60: base = 4; break;
            case 61: base = 13; break;
            case 62: base = 36; break;
            default: base = 9; break;
        }
        // The low 42 bits are split into six 7-bit groups, most significant first, and each group
        // minus base gives one offset.
        int[] offsets = new int[6];
        for (int i = 0; i < 6; i++) {
            int off = (int)((key >>> (7 * (5 - i))) & 0x7F) - base;
            // Adding 128 wraps negative differences, so every offset lies in 0 to 127.
            if (off < 0) off += 128;
            offsets[i] = off;
        }
        char[] previous = ((String) raw).toCharArray();
        for (int i = 0; i < previous.length; i++) {
            int offset = offsets[i % offsets.length];
            // Characters are XORed with the offsets in turn, cycling every six; the first zero
            // offset stops the loop and leaves the rest of the text as stored.
            if (offset == 0) break;
            previous[i] ^= offset;
        }
        // Caching the result here makes later calls return at the strings check without decoding
        // again.
        strings[slot] = new String(previous);
        return slot;
    }

    /**
     * Looks in the class's own declared methods first and then searches its interfaces depth
     * first, returning the first match or null.
     */
    private static Method findMethod(Class<?> type, String name, Class<?> returns,
                                     int params, Class<?>[] types) {
        Method m = findDeclaredMethod(type, name, returns, params, types);
        if (m != null) return m;
        Class<?>[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethod(interfaces[i], name, returns, params, types);
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Only the type's own declared methods are checked, and the name, the exact return class and
     * each parameter class must all match by identity.
     */
    private static Method findDeclaredMethod(Class<?> type, String name, Class<?> returns,
                                    		int params, Class<?>[] types) {
        Method[] methods = type.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name)) continue;
            if (method.getReturnType() != returns) continue;
            Class<?>[] pt = method.getParameterTypes();
            if (pt.length != params) continue;
            boolean match = true;
            for (int i = 0; i < params; i++) {
                if (pt[i] != types[i]) {
                    match = false;
                    break;
                }
            }
            if (match) return method;
        }
        return null;
    }

    // The decoded value holds the owner class, the name and the type keys, separated by '\b'.
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object raw = resolved[slot];
        // A slot already resolved to a Method returns at once, so the string parsing and the
        // search run once per slot.
        if (!(raw instanceof String)) return (Method) raw;
        String value = strings[slot];
        int separator = value.indexOf('\b');
        // The owner and every type are stored as base-36 numbers, and each one is itself a key
        // that resolveClass decodes and loads.
        Class<?> owner = resolveClass(Long.parseLong(value.substring(0, separator), 36));
        int nameStart = separator + 1;
        int nameEnd = value.indexOf('\b', nameStart);
        String name = value.substring(nameStart, nameEnd);
        // Counts the '\b' separators after the name; each type key is followed by one, the last
        // key being the return type, so "owner\bname\bA\bB\bR\b" gives a count of 3: two
        // parameters, A and B, and return type R.
        int parameterCount = -1;
        int cursor = nameEnd;
        do {
            parameterCount++;
            cursor++;
        } while ((cursor = value.indexOf('\b', cursor)) > -1);
        Class<?>[] parameterTypes = new Class<?>[parameterCount - 1];
        Class<?> returnType = null;
        int index = nameEnd + 1;
        // Each key after the name is read into returnType, and all but the last are also copied
        // into parameterTypes, so returnType ends up holding the final key.
        for (int i = 0; i < parameterCount; i++) {
            int next = value.indexOf('\b', index);
            returnType = resolveClass(Long.parseLong(value.substring(index, next), 36));
            if (i < parameterTypes.length) parameterTypes[i] = returnType;
            index = next + 1;
        }
        // First pass: the owner's own declared methods, then each superclass in turn up to Object.
        Class<?> current = owner;
        while (true) {
            Method method = findDeclaredMethod(current, name, returnType, parameterCount - 1, parameterTypes);
            if (method != null) {
                resolved[slot] = method;
                return method;
            }
            if (current.getName().equals("java.lang.Object")) break;
            // A null superclass means the owner is an interface or a primitive; the class from the
            // fixed key is loaded and the first pass ends.
            if ((current = current.getSuperclass()) == null) {
                resolveClass(262151209575565L);
                break;
            }
        }
        // Second pass: the interfaces of the owner and of each of its superclasses, each searched
        // depth first by findMethod.
        current = owner;
        while (true) {
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method method = findMethod(interfaces[i], name, returnType, parameterCount - 1, parameterTypes);
                    if (method != null) {
                        resolved[slot] = method;
                        return method;
                    }
                }
            }
            if (current.getName().equals("java.lang.Object")) break;
            // Past the top of a chain, the search continues from the class resolved by the fixed
            // key.
            if ((current = current.getSuperclass()) == null) {
                current = resolveClass(262151209575565L);
            }
        }
        // Both passes failed, so the message names the owner, the return type, the method name and
        // the parameter classes.
        StringBuffer message = new StringBuffer();
        message.append("NoSuchMethodException in ").append(owner.getName());
        message.append(' ').append(returnType.getName());
        message.append(' ').append(name).append('(');
        for (int i = 0; i < parameterTypes.length; i++) {
            message.append(parameterTypes[i].getName());
            if (i + 1 < parameterTypes.length) message.append(", ");
        }
        message.append(')');
        throw new RuntimeException(message.toString());
    }

    /**
     * Checks the type's own fields, then its interfaces depth first, and returns null when nothing
     * matches.
     */
    private static Field findField(Class<?> type, String name, Class<?> returns) {
        Field f = findDeclaredField(type, name, returns);
        if (f != null) return f;
        Class<?>[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                f = findField(interfaces[i], name, returns);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * A field matches on its name and its exact type; the first such field declared on the type is
     * returned.
     */
    private static Field findDeclaredField(Class<?> type, String name, Class<?> returns) {
        Field[] fields = type.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name)) continue;
            if (field.getType() != returns) continue;
            return field;
        }
        return null;
    }

    /**
     * Same caching as resolveMethod, but the decoded value has the form owner key, '\b', name,
     * '\b', type key, with no separator after the type.
     */
    private static Field resolveField(long key) {
        int slot = decodeSlot(key);
        Object raw = resolved[slot];
        if (!(raw instanceof String)) return (Field) raw;
        String value = strings[slot];
        int separator = value.indexOf('\b');
        Class<?> owner = resolveClass(Long.parseLong(value.substring(0, separator), 36));
        int nameStart = separator + 1;
        int nameEnd = value.indexOf('\b', nameStart);
        String name = value.substring(nameStart, nameEnd);
        // The type key runs to the end of the string, so there is no separator after it.
        Class<?> returns = resolveClass(Long.parseLong(value.substring(nameEnd + 1), 36));
        Class<?> current = owner;
        while (true) {
            Field field = findDeclaredField(current, name, returns);
            if (field != null) {
                resolved[slot] = field;
                return field;
            }
            // Unlike resolveMethod, each class level checks its interfaces before moving up to the
            // superclass.
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    field = findField(interfaces[i], name, returns);
                    if (field != null) {
                        resolved[slot] = field;
                        return field;
                    }
                }
            }
            // Reaching Object with no match fails with a message naming the owner, the field type
            // and the field name.
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer message = new StringBuffer();
                message.append("NoSuchFieldException in ").append(owner.getName());
                message.append(' ').append(returns.getName());
                message.append(' ').append(name);
                throw new RuntimeException(message.toString());
            }
            current = current.getSuperclass();
            // When an interface chain ends, the walk continues from the class the fixed key
            // resolves to.
            if (current == null) current = resolveClass(262151209575565L);
        }
    }

    /**
     * Loads the class named by the decoded slot text, caches the Class in the slot, and turns any
     * loading failure into a RuntimeException carrying the cause's text.
     */
    private static Class<?> resolveClass(long key) {
        int slot = decodeSlot(key);
        Object raw = resolved[slot];
        if (!(raw instanceof String)) return (Class<?>) raw;
        try {
            Class<?> type = Class.forName(strings[slot]);
            resolved[slot] = type;
            return type;
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Fills the slots before any lookup can run; this static block comes after the array
     * initialisers in the source, so the arrays already exist when it runs.
     */
    private static void initStrings() {
        resolved[0] = "";
        // Class.forName cannot load primitive types, so this slot holds the int class from the
        // start and gets a strings entry so decodeSlot skips it.
        resolved[1] = java.lang.Integer.TYPE;
        strings[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    static {
        initStrings();
    }

    /**
     * Creates a MutableCallSite whose first target runs the linking routine; that routine then
     * points the site straight at the resolved member.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name,
                                      MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            // The adapter gathers all call arguments into one Object[], which matches the trailing
            // parameter of bootstrapType0.
            MethodHandle value = bootstrapHandle0().asCollector(Object[].class, type.parameterCount());
            MethodHandle self = MethodHandles.insertArguments(value, 0, lookup, callSite, name, type);
            // explicitCastArguments adapts the Object-typed handle to the site's exact type, which
            // setTarget requires.
            self = MethodHandles.explicitCastArguments(self, type);
            callSite.setTarget(self);
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
        }
        return callSite;
    }

    // The first character of the name selects field access or the kind of method call.
    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite callSite,
                                          String name, MethodType type, long key) {
        Field field = null;
        Method method = null;
        try {
            MethodHandle value = null;
            char prefix = name.charAt(0);
            // Field access is chosen by these four prefixes: an instance getter, an instance
            // setter, a static getter or a static setter.
            if (prefix == 'Z' || prefix == 'Ò' || prefix == 'Ê' || prefix == 'L') {
                field = resolveField(key);
                Class<?> declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                if (prefix == 'Z') value = lookup.findGetter(declaringClass, fieldName, fieldType);
                else if (prefix == 'Ò') value = lookup.findSetter(declaringClass, fieldName, fieldType);
                else if (prefix == 'Ê') value = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                else value = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
            } else {
                method = resolveMethod(key);
                Class<?> declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // For methods, one prefix gives a virtual call and another a static call; any
                // other first character gives findSpecial with the declaring class as the caller.
                if (prefix == 'Ú') value = lookup.findVirtual(declaringClass, methodName, methodType);
                else if (prefix == 'Ð') value = lookup.findStatic(declaringClass, methodName, methodType);
                else value = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
            }
            // The site's last parameter is the long key, and the member handle does not take it,
            // so a dropped long is appended to make the handle match the site type.
            return MethodHandles.dropArguments(value, type.parameterCount() - 1, new Class[]{Long.TYPE});
        } catch (Exception ex) {
            // The message records the exception class, the field or method being linked, or " null
            // " before either was resolved, and the cause.
            StringBuilder message = new StringBuilder();
            message.append(ex.getClass().getName());
            message.append(" : ");
            message.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            message.append(" : ");
            message.append(ex.toString());
            throw new RuntimeException(message.toString());
        }
    }

    /**
     * Runs on the first call through a site: it resolves the member from the key in the last
     * argument, retargets the site and completes this call.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite,
                                           String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle value = createMethodHandle(lookup, callSite, name, type, (Long) arguments[arguments.length - 1]);
            // After retargeting, later calls through the site go straight to the member handle and
            // skip resolution.
            callSite.setTarget(MethodHandles.explicitCastArguments(value, type));
            
            // The current call still arrives as an Object[], so the handle is spread over it, key
            // included, which the dropped parameter ignores.
            value = value.asSpreader(Object[].class, arguments.length);
            return value.invoke(arguments);
        } catch (Throwable ex) {
            // sneakyThrow rethrows the original throwable unchanged, checked exceptions included,
            // rather than wrapping it.
            throw sneakyThrow(ex);
        }
    }

    private static GameException toUnchecked(GameException e) { return e; }

    /**
     * Because of erasure the cast to T is never checked, so any throwable escapes without a throws
     * clause; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * A write-once holder for either a linked value or the LinkageError raised while linking it.
     */
    private static final class LinkageCell {
        /**
         * The eight indices are all used: 0 holds the linking handle, 2 the bootstrap handle, and
         * 1 and 3 to 7 hold the call sites of stringSite0 to stringSite5.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first cell, so when threads race every caller gets the
         * same stored cell back, whichever thread created it.
         */
        static LinkageCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return cells.get(id);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls a bootstrap handle and requires a CallSite whose target type equals the requested
         * MethodType at arguments[2]; Errors pass through as they are and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object value = handle.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The handle must take a Lookup first and have at least two parameters; its result is
         * passed through an identity handle for the class at arguments[2].
         */
        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Object value = handle.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, with
         * IncompatibleClassChangeError as the default, and reuses the cause when it is already a
         * LinkageError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError value = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) value = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) value = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) value = new NoSuchFieldError(exception.getMessage());
            value.initCause(exception.getCause() == null ? exception : exception.getCause());
            return value;
        }

        /**
         * Same unchecked rethrow as sneakyThrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }

    /**
     * Looks up the static bootstrap handle with the signature from siteType once and keeps the
     * handle or the failure in cell 2.
     */
    private static MethodHandle siteHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(TreeGroup.class, "", siteType()), null);
            } catch (ReflectiveOperationException exception) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(exception));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Looks up the linking handle with the signature from bootstrapType0 once and keeps it, or the
     * failure, in cell 0.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, MethodHandles.lookup().findStatic(TreeGroup.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException exception) {
                cell = LinkageCell.keep(0, null, LinkageCell.failure(exception));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The trailing Object[] receives the arguments gathered by asCollector in bootstrap.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds its call site on the first call, stores it in cell 1 and calls the site's current
     * target with the two arguments, which become the last arguments of the linking call.
     */
    private static String stringSite0(int arg0, long arg1) {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, LinkageCell.site(siteHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, null, error);
            }
        }
        try {
            // invokeExact needs the (int, long)String type, which LinkageCell.site has already
            // checked against the target.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Same pattern as stringSite0, but with its own call site in cell 3.
     */
    private static String stringSite1(int arg0, long arg1) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(siteHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Same pattern, with its own call site in cell 4.
     */
    private static String stringSite2(int arg0, long arg1) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(siteHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Same pattern, with its own call site in cell 5.
     */
    private static String stringSite3(int arg0, long arg1) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(siteHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Same pattern, with its own call site in cell 6.
     */
    private static String stringSite4(int arg0, long arg1) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.site(siteHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Same pattern, with its own call site in cell 7.
     */
    private static String stringSite5(int arg0, long arg1) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.site(siteHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * The shared (int, long)String type of all six string sites, used both to build each site and
     * in LinkageCell.site's target check.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

}
