/*
 * Builds an inactive outlined panel that shows a title box above a grid of PanelState items, and
 * saves or restores those items as a JSON array. The title text and JSON keys come from the
 * resolveString helpers. Each helper links a CallSite through method handles on first use and
 * caches either the site or its LinkageError in its own atomic slot of Lookup.cells. The remaining
 * static helpers turn encoded long values into classes, fields and methods: decodeEntry fills
 * names from cache, the resolve methods search the class hierarchy and store the result back into
 * cache, and createHandle and linkCallSite install the resulting handle on a MutableCallSite.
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
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The items list passed in is stored and handed to the ItemGridPanel as the same reference, so
 * replaceItems and fromJson change the list that the grid was built with.
 */
public class ItemListPanel extends OutlinedBox {


    /**
     * This is the caller's list, not a copy; replaceItems clears and refills it in place.
     */
    private final List<PanelState> items;
    /**
     * Only setDirty writes this flag and only isDirty reads it; nothing in this class sets it on
     * its own.
     */
    private boolean dirty;
    /**
     * Keyed by PanelState, so a PanelState that appears twice gets one view, and the later put
     * replaces the earlier one.
     */
    private final HashMap<PanelState, ItemSlot> itemViews = new HashMap<>();

    public ItemListPanel(TabStrip tabStrip, List<PanelState> items) {
        super(false);
        this.setActive(false);
        this.items = items;

        // The background is read from the client config theme once, when the panel is built.
        var theme = Client.instance.getConfig().theme;
        setBackground(theme.getBackground());
        setLayout(new CellLayout2(0.0,0.0, 1,2, new Insets(0,0,1, 0)));

        // The title text comes from resolveString2; if linking its call site failed once, the
        // cached LinkageError is thrown again on every later construction.
        var titleBox = new ShadowBox(resolveString2(2006, 351071911353069L),false);
        titleBox.setWidth(10.0);
        titleBox.setHeight(8.0);
        titleBox.setActive(false);
        titleBox.setListener(new ClickHandler4(this, tabStrip));

        ShadowBox itemListPanel = new ItemGridPanel(this,true, items);
        itemListPanel.setWidth(10.0);
        itemListPanel.setHeight(65.0);
        itemListPanel.setListener(new CallbackAdapter3(this, tabStrip));

        addChild(itemListPanel);
        addChild(titleBox);

    }


    public List<PanelState> getItems() {
        return items;
    }


    public void setDirty(boolean value) {
        dirty = value;
    }

    /**
     * Gives package code a way to reach the private toJson without making it public.
     */
    static JsonObject jsonOf(ItemListPanel panel) {
        return panel.toJson();
    }

    static boolean isDirty(ItemListPanel panel) {
        return panel.dirty;
    }

    /**
     * Copies exactly the first nine entries of newItems. A list shorter than nine makes get throw
     * partway through, after items has already been cleared and partly refilled. Entries already
     * in itemViews are kept; only the keys of the new items are added or replaced.
     */
    public void replaceItems(List<PanelState> newItems){
        this.items.clear();
        for (int i = 0; i < 9; i++) {
            var is = newItems.get(i);
            this.items.add(is);
            // Stores whatever readFromNbt returns for a fresh slot built from this item.
            itemViews.put(is, new ItemSlot(0, false).readFromNbt(is));
        }
    }

    /**
     * Updates the existing PanelState objects in place by position instead of creating new ones.
     * An array longer than items makes get throw. A shorter array leaves the trailing items
     * unchanged. If the key is absent, Gson returns null and size() throws.
     */
    public void fromJson(JsonObject in){
        var array = in.getAsJsonArray(resolveString0(2008, 351071911353069L));
        var arraySize = array.size();
        for(int i =0 ; i < arraySize; i++){
            // getAsJsonObject throws if an element is not a JSON object.
            var jo = array.get(i).getAsJsonObject();

            var ps = this.getItems().get(i);
            ps.readJson(jo);
        }
    }

    /**
     * Writes one element per item in list order, which is the order fromJson later reads by index.
     */
    private JsonObject toJson(){
        var jo = new JsonObject();
        var items = new JsonArray();
        for (PanelState item : this.items) {
            items.add(item.toJson());
        }
        jo.add(resolveString1(2007, 351071911353069L), items);

        return jo;
    }

    /**
     * Each slot holds either a String that has not been resolved yet or the Class, Field or Method
     * resolved from it; the instanceof String tests decide which case applies.
     */
    private static final Object[] cache = new Object[5];

    /**
     * Holds the decoded text for each slot. It is filled lazily by decodeEntry, except for slot 1,
     * which initTables sets.
     */
    private static final String[] names = new String[5];

    /**
     * Slot 1 already holds a Class, so resolveClass returns it directly, and its filled names
     * entry makes decodeEntry return without decoding. The other slots start as strings and go
     * through decoding on first use.
     */
    private static void initTables(){
        cache[0] = "";
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Reads cell 1 and, on a miss, builds the site from stringBootstrapHandle; keep stores only
     * the first result, so racing callers share one site. The site is then called with the (int,
     * long) String shape, and any Throwable leaves through pass unchecked.
     */
    private static String resolveString0(int x, long y){
        var site = Lookup.cells.get(1);
        if(site == null){
            // Here args[0] is the lookup, args[1] the name and args[2] the MethodType, which
            // Lookup.site compares against the target type it gets back.
            try {site = Lookup.keep(1, Lookup.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); }
            catch(LinkageError e) {site = Lookup.keep(1, null, e);}
        }
        // invokeExact requires the call shape to equal the target type exactly; the String cast
        // and the int and long arguments make it (int, long) String.
        try{return (String)((CallSite)site.get()).getTarget().invokeExact(x,y);}
        catch(Throwable t) {throw Lookup.pass(t);}
    };

    /**
     * Same steps as resolveString0, but with cell 3, so this caller gets its own linked site.
     */
    private static String resolveString1(int x, long y){
        var site = Lookup.cells.get(3);
        if(site == null){
            try {site = Lookup.keep(3, Lookup.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); }
            catch(LinkageError e) {site = Lookup.keep(3, null, e);}
        }
        try{return (String)((CallSite)site.get()).getTarget().invokeExact(x,y);}
        catch(Throwable t) {throw Lookup.pass(t);}
    };

    /**
     * Same steps again, with cell 4.
     */
    private static String resolveString2(int x, long y){
        var site = Lookup.cells.get(4);
        if(site == null){
            try {site = Lookup.keep(4, Lookup.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); }
            catch(LinkageError e) {site = Lookup.keep(4, null, e);}
        }
        try{return (String)((CallSite)site.get()).getTarget().invokeExact(x,y);}
        catch(Throwable t) {throw Lookup.pass(t);}
    };

    /**
     * A memo cell that holds either the value from the first linking attempt or the LinkageError
     * it raised. In this class, index 0 holds the bootstrap handle, index 2 the string bootstrap
     * handle, and indices 1, 3 and 4 the string call sites.
     */
    private static final class Lookup {
        static final AtomicReferenceArray<Lookup> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        Lookup(Object value, LinkageError error){
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, so when threads race every caller gets
         * the first stored Lookup and the values of the losing threads are dropped.
         */
        static Lookup keep(int index, Object value, LinkageError error){
            cells.compareAndSet(index, null, new Lookup(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error on each call, so a failed link fails the same way every time and
         * is never retried.
         */
        Object get(){
            if(error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments. It rejects a result that is not a CallSite,
         * or one whose target type differs from args[2]. Errors pass through unchanged; any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                var site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is MethodHandles.Lookup,
         * then passes its result through identity for the class in args[2], so a result of the
         * wrong type fails with ClassCastException, which is then wrapped.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Maps a reflective exception to a LinkageError. A cause that is already a LinkageError is
         * returned as it is. IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their matching Error types, and anything else maps to
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself if there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) { result = new IllegalAccessError(e.getMessage()); }
            if (e instanceof NoSuchMethodException) { result = new NoSuchMethodError(e.getMessage()); }
            if (e instanceof NoSuchFieldException) { result = new NoSuchFieldError(e.getMessage()); }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }
        /**
         * The cast to T is erased, so the throwable is rethrown unchanged without a throws clause;
         * the return type lets callers write throw Lookup.pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    /**
     * Caches in cell 0 a handle to a static method of this class with bootstrapType; a lookup
     * failure is turned into a LinkageError by failure and cached too.
     */
    private static MethodHandle bootstrapHandle(){
        var site = Lookup.cells.get(0);
        if(site == null){try {
            site =
                Lookup.keep(0,
                    MethodHandles
                        .lookup()
                        .findStatic(ItemListPanel.class, "", bootstrapType()),
                    null);
        }
        catch (ReflectiveOperationException e) { site = Lookup.keep(0, null, Lookup.failure(e)); }
        catch (LinkageError e) { site = Lookup.keep(0, null, e); }}
        return (MethodHandle)site.get();
    }

    /**
     * The shape (Lookup, MutableCallSite, String, MethodType, Object[]) Object, which matches
     * linkCallSite.
     */
    private static MethodType bootstrapType(){
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * The site starts with a target that collects the call's arguments into an Object[] and
     * forwards them, with lookup, site, name and type bound in front, to the bootstrapHandle
     * target. For invokedtype (int, long) String, asCollector with count 2 gives (Lookup,
     * MutableCallSite, String, MethodType, Object, Object) Object. Inserting the four leading
     * values leaves (Object, Object) Object, and explicitCastArguments adapts that to (int, long)
     * String by boxing and casting.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String invokedname, MethodType invokedtype){
        var mcs = new MutableCallSite(invokedtype);
        try{
            mcs.setTarget(MethodHandles.explicitCastArguments(
                MethodHandles.insertArguments(
                    bootstrapHandle().asCollector(Object[].class, invokedtype.parameterCount()),
                    0,lookup, mcs, invokedname, invokedtype),invokedtype
                )
            );
        } catch (Exception e) {
            // Rethrows with the name and type of the call site in the message.
            throw new RuntimeException("" + " : " + invokedname + " : " + invokedtype.toString(), e);
        }
        return mcs;
    }

    /**
     * The call shape that every resolveString call site must have.
     */
    private static MethodType stringSiteType(){
        return MethodType.methodType(String.class, int.class, long.class);

    }

    /**
     * The shape of bootstrap(Lookup, String, MethodType) returning a CallSite.
     */
    private static MethodType callSiteBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The same caching as bootstrapHandle, but in cell 2 and with the CallSite-returning shape.
     */
    private static MethodHandle stringBootstrapHandle(){
        var site = Lookup.cells.get(2);
        if(site == null){try {
            site =
                Lookup.keep(2,
                    MethodHandles
                        .lookup()
                        .findStatic(ItemListPanel.class, "", callSiteBootstrapType()),
                    null);
        }
        catch (ReflectiveOperationException e) { site = Lookup.keep(2, null, Lookup.failure(e)); }
        catch (LinkageError e) { site = Lookup.keep(2, null, e); }}
        return (MethodHandle)site.get();
    }

    /**
     * decodeEntry picks the slot and makes sure its name is decoded. A String entry is loaded with
     * Class.forName and replaced by the Class; any other entry is returned as already resolved. A
     * load failure becomes a RuntimeException that carries only the message text.
     */
    private static Class resolveClass(long v){
        Class result = null;
        int i = decodeEntry(v);
        Object tmp = cache[i];
        try{
            if(tmp instanceof String) {
                cache[i] = result = Class.forName(names[i]);
                return result;
            }
        }catch(Exception e) {throw new RuntimeException(e.toString());}
        result = (Class)tmp;
        return result;
    }

    /**
     * Builds the real target from the long key, which is always the last argument, and installs it
     * on the site so later calls go to it directly. It then invokes that target once with the
     * current arguments so the first call also returns a result.
     */
    private static Object linkCallSite(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args){
        try{
            MethodHandle target;
            callSite.setTarget(MethodHandles.explicitCastArguments(
                target = createHandle(lookup, callSite, name, type, (Long)args[args.length - 1]), type));
            // args.length matches the target's parameter count because createHandle appended a
            // trailing long parameter.
            return target.asSpreader(Object[].class, args.length).invoke((Object[])args);
        }
        catch(Throwable t) {throw rethrow(t);}
    }

    /**
     * Searches the class's own declared methods, then each interface depth-first, and returns the
     * first match; superclasses are not searched here.
     */
    private static Method findMethod(Class clazz, String name, Class returnType, int paramType, Class[] methodType){
        Method tmp = findDeclaredMethod(clazz, name, returnType, paramType, methodType);
        if(tmp != null) return tmp;
        Class[] interfaceclasses = clazz.getInterfaces();
        if(interfaceclasses != null){
            for(int k = 0; k < interfaceclasses.length; ++k) {
                if((tmp = findMethod(interfaceclasses[k], name, returnType, paramType, methodType)) != null) return tmp;
            }
        }
        return null;
    }


    /**
     * The same search for fields: declared fields first, then interfaces recursively, with no
     * superclass step.
     */
    private static Field findField(Class clazz, String name, Class type) {
        Field tmp = findDeclaredField(clazz, name, type);
        if(tmp != null) return tmp;
        Class[] interfaceclasses = clazz.getInterfaces();
        if(interfaceclasses != null){
            for(int k = 0; k < interfaceclasses.length; ++k) {
                if((tmp = findField(interfaceclasses[k], name, type)) != null) return tmp;
            }
        }

        return null;
    }

    /**
     * Matches on the name and on an identical field type; a subtype or supertype does not count.
     */
    private static Field findDeclaredField(Class clazz, String name, Class type){
        Field[] fields = clazz.getDeclaredFields();

        for(Field f : fields) {
            if(!f.getName().equals(name) || f.getType() != type) continue;
            return f;
        }
        return null;
    }

    /**
     * Requires the same name, an identical return type, the same parameter count and identical
     * parameter types; a mismatch clears methodTypes so the outer loop moves on.
     */
    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramType, Class[] methodType){
        Method[] methods = clazz.getDeclaredMethods();

        for(Method m : methods) {
            if(!m.getName().equals(name) || m.getReturnType() != returnType || m.getParameterCount() != paramType) continue;
            Class[] methodTypes = m.getParameterTypes();
            for(int k = 0; k < paramType; ++k) {
                if(methodTypes[k] != methodType[k]) {
                    methodTypes = null;
                    break;
                }
            }
            if(methodTypes == null) continue;
            return m;
        }
        return null;
    }
    /**
     * The decoded entry has three parts split by char 8: a base-36 class key, a field name and a
     * base-36 type key. Each key is itself passed to resolveClass. The search then checks the
     * class, then its interfaces, then the next superclass, until it reaches Object.
     */
    private static Field resolveField(long value){
        int i = decodeEntry(value);
        Object tmp = cache[i];
        if(tmp instanceof String) {
            String arg = names[i];
            int x = arg.indexOf(8);
            // Long.parseLong with radix 36 reads digits 0-9 and a-z, so "z" gives 35 and "10"
            // gives 36.
            Class lastClass = resolveClass(Long.parseLong(arg.substring(0, x), 36));
            Class clazz = lastClass;
            int y = x + 1;
            x = arg.indexOf(8, y);
            String name = arg.substring(y, x);
            y = x + 1;
            Class type = resolveClass(Long.parseLong(arg.substring(y), 36));
            while(true) {
                Field field;
                Class[] interfaceclasses;
                Field found = findDeclaredField(clazz, name, type);
                if((field = found) != null) {
                    cache[i] = field;
                    return field;
                }

                if((interfaceclasses = clazz.getInterfaces()) != null){
                    for(int i1 = 0; i1 < interfaceclasses.length; ++i1) {
                        found = findField(interfaceclasses[i1], name, type);
                        if((field = found) != null) {
                            cache[i] = field;
                            return field;
                        }
                    }
                }

                // Reaching Object without a match throws; the message names the starting class,
                // the field type and the field name.
                if(clazz.getName().equals("java.lang.Object")) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(lastClass.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                else if((clazz = clazz.getSuperclass()) == null) {
                    clazz = resolveClass(272703156792196L);
                }
            }
        } else return (Field)tmp;
    }

    /**
     * The decoded entry is a class key and a method name, followed by type keys that each end with
     * char 8; the last key is the return type. For example, "C␈m␈A␈B␈R␈" (␈ marking char 8) counts
     * n = 3, which gives types [A, B] and return type R.
     */
    private static Method resolveMethod(long v){
        int i = decodeEntry(v);
        Object tmp = cache[i];
        if(tmp instanceof String){
            String classMethod = names[i];
            int x = classMethod.indexOf(8);
            Class lastClass = resolveClass(Long.parseLong(classMethod.substring(0, x), 36));
            Class clazz = lastClass;
            int y = x + 1;
            x = classMethod.indexOf(8,y);
            String name = classMethod.substring(y,x);

            // count the type entries after the name; the last one is the return type
            int n = -1;
            int z = x;
            do {
                ++n;
                ++z;
            } while((z = classMethod.indexOf(8,z)) > -1);
            Class[] types = new Class[n - 1];
            ++x;
            Class returnType = null;
            for(int n1 = 0; n1 < n; ++n1) {
                y = classMethod.indexOf(8, x);
                returnType = resolveClass(Long.parseLong(classMethod.substring(x, y), 36));
                if(n1 < types.length) types[n1] = returnType;
                x = y + 1;
            }
            Method method;
            // The first pass checks the declared methods of the starting class and each superclass
            // up to Object.
            while(true) {
                Method found = findDeclaredMethod(clazz, name, returnType, types.length, types);
                if((method = found) != null) {
                    cache[i] = method;
                    return method;
                }

                if(clazz.getName().equals("java.lang.Object")) {
                    break;
                }

                if((clazz = clazz.getSuperclass()) == null) {
                    resolveClass(272703156792196L);
                    break;
                }
            }

            // The second pass goes up the same chain and searches the interfaces of each class, so
            // a method that only an interface declares is found here.
            Class current = lastClass;
            while(true) {
                Class[] interfaceclasses;
                if((interfaceclasses = current.getInterfaces()) != null) {
                    for(int k = 0; k < interfaceclasses.length; ++k) {
                        if((method = findMethod(interfaceclasses[k], name, returnType, types.length, types)) != null) {
                            cache[i] = method;
                            return method;
                        }
                    }
                }

                if(current.getName().equals("java.lang.Object")) {
                    break;
                }

                if((current = current.getSuperclass()) == null) {
                    current = resolveClass(272703156792196L);
                }
            }

            // The error text lists the starting class, the return type, the name and the
            // comma-separated parameter types.
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(lastClass.getName()).append(' ').append(returnType.getName()).append(' ')
                .append(name).append('(');
            int k = 0;
            while(k < types.length) {
                sb.append(types[k].getName());
                if(++k < types.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        } return (Method)tmp;
    }

    // Decodes the table entry selected by the upper bits of v into names, once.
    private static int decodeEntry(long v){
        // The slot index is the bits above 46, so it must be in 0..4 or the array access throws.
        int result = (int)(v >>> 46);
        // A filled names slot short-circuits, so each slot is decoded once; later calls only
        // return its index.
        if(names[result] != null) return result;
        Object tmp = cache[result];
        if(tmp instanceof String) {
            int key;
            // Six bits starting at bit 42 select a fixed offset from this table.
            switch((int)(v >>> 42 & 63)) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 13;
                    break;
                case 4:
                    key = 39;
                    break;
                case 5:
                    key = 35;
                    break;
                case 6:
                    key = 52;
                    break;
                case 7:
                    key = 25;
                    break;
                case 8:
                    key = 23;
                    break;
                case 9:
                    key = 22;
                    break;
                case 10:
                    key = 28;
                    break;
                case 11:
                    key = 11;
                    break;
                case 12:
                    key = 15;
                    break;
                case 13:
                    key = 5;
                    break;
                case 14:
                    key = 3;
                    break;
                case 15:
                    key = 59;
                    break;
                case 16:
                    key = 37;
                    break;
                case 17:
                    key = 61;
                    break;
                case 18:
                    key = 12;
                    break;
                case 19:
                    key = 49;
                    break;
                case 20:
                    key = 8;
                    break;
                case 21:
                    key = 41;
                    break;
                case 22:
                    key = 42;
                    break;
                case 23:
                    key = 33;
                    break;
                case 24:
                    key = 6;
                    break;
                case 25:
                    key = 51;
                    break;
                case 26:
                    key = 60;
                    break;
                case 27:
                    key = 10;
                    break;
                case 28:
                    key = 27;
                    break;
                case 29:
                    key = 18;
                    break;
                case 30:
                    key = 14;
                    break;
                case 31:
                    key = 16;
                    break;
                case 32:
                    key = 45;
                    break;
                case 33:
                    key = 57;
                    break;
                case 34:
                    key = 30;
                    break;
                case 35:
                    key = 29;
                    break;
                case 36:
                    key = 21;
                    break;
                case 37:
                    key = 1;
                    break;
                case 38:
                    key = 32;
                    break;
                case 39:
                    key = 46;
                    break;
                case 40:
                    key = 38;
                    break;
                case 41:
                    key = 53;
                    break;
                case 42:
                    key = 40;
                    break;
                case 43:
                    key = 24;
                    break;
                case 44:
                    key = 34;
                    break;
                case 45:
                    key = 54;
                    break;
                case 46:
                    key = 4;
                    break;
                case 47:
                    key = 43;
                    break;
                case 48:
                    key = 50;
                    break;
                case 49:
                    key = 2;
                    break;
                case 50:
                    key = 47;
                    break;
                case 51:
                    key = 44;
                    break;
                case 52:
                    key = 0;
                    break;
                case 53:
                    key = 19;
                    break;
                case 54:
                    key = 63;
                    break;
                case 55:
                    key = 62;
                    break;
                case 56:
                    key = 17;
                    break;
                case 57:
                    key = 26;
                    break;
                case 58:
                    key = 36;
                    break;
                case 59:
                    key = 58;
                    break;
                case 60:
                    key = 55;
                    break;
                case 61:
                    key = 56;
                    break;
                case 62:
                    key = 20;
                    break;
                default:
                    key = 31;
            }
            // This evaluates to six keys.
            int[] keys = new int[4 * 3 / 2];

            for(int i = 0; i < keys.length; ++i) {
                // Key i is the 7-bit field at shift 7*(5-i), so key 0 reads bits 35-41 and key 5
                // reads bits 0-6. The offset is subtracted modulo 128: a field of 5 with offset 7
                // gives -2, which becomes 126.
                int tmp1 = (int)(v >>> 7 * (5 - i) & 127) - key;
                keys[i] = tmp1 < 0?tmp1 + 128:tmp1;
            }

            char[] chars = ((String)tmp).toCharArray();

            // Each char is XORed with the keys in turn, so index 7 uses keys[1]. A zero key stops
            // the loop and leaves the remaining chars as they were.
            for(int j = 0; j < chars.length; ++j) {
                int k = keys[j % keys.length];
                if(k == 0) break;
                chars[j] ^= k;
            }
            names[result] = new String(chars);
        }
        return result;
    }

    /**
     * The first char of the call-site name selects the kind of handle. 219, 251, 235 and 195 give
     * an instance getter, instance setter, static getter and static setter. 82 gives a virtual
     * method, 196 a static method, and any other value a special call with the declaring class as
     * caller.
     */
    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType invokedtype, long v) {
        char invokeSpecial = name.charAt(0);
        Method f = null;
        Field m = null;
        MethodHandle target = null;
        try {
            if (invokeSpecial == 219 || invokeSpecial == 251 || invokeSpecial == 235 || invokeSpecial == 195){
                m = resolveField(v);
                Class declaringClass = m.getDeclaringClass();
                String fieldName = m.getName();
                Class fieldType = m.getType();
                if (invokeSpecial == 219) {
                    target = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (invokeSpecial == 251){
                    target = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (invokeSpecial == 235){
                    target = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    target = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            }else{
                f = resolveMethod(v);
                Class declaringClass = f.getDeclaringClass();
                String methodName = f.getName();
                MethodType methodType = MethodType.methodType(f.getReturnType(), f.getParameterTypes());
                if (invokeSpecial == 82) { target = lookup.findVirtual(declaringClass, methodName, methodType); }
                else if (invokeSpecial == 196) { target = lookup.findStatic(declaringClass, methodName, methodType); }
                else { target = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass); }
            }
            // This adds a trailing long parameter so the handle accepts the call site's key. A
            // virtual (Foo) int method becomes (Foo, long) int.
            return MethodHandles.dropArguments(target, invokedtype.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message holds the exception class, the field or method if one was resolved (or "
            // null "), and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).
                append(" : ").
                append(m != null ? m.toString() : f != null ? f.toString() : " null ").append(" : ").
                append(e.toString());

            throw new RuntimeException(sb.toString());
        }
    }

    // Throws the given throwable unchecked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so a checked exception leaves this method
        // unchanged.
        throw (T) thrown;
    }

    static {initTables();}


}
