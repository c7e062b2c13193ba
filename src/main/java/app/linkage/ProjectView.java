/*
 * A panel in the INTERNAL category that lists either the modules whose names match the text in its
 * search panel or a fixed default set of items, rebuilding that list from loadSettings. Its open
 * state and position follow two layout modules in init, and setting changes and focus updates are
 * held back while the ProgressRing module is enabled. The static half resolves classes, methods
 * and fields from keyed text specs at run time and caches each result in a shared slot. It then
 * binds them to mutable call sites, which relink to the resolved member on their first call.
 * Header and label text come from call sites invoked with an (id, key) pair, each linked once and
 * kept in its own CallSiteCache cell.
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ProjectView extends ItemPanel{

    /**
     * Records every item added through addItem, in order, so buildDefaults can re-add the same
     * instances after clearItems instead of building new ones.
     */
    private List<Widget4> pending = new ArrayList<Widget4>();
    /**
     * Search field whose controller text drives the filter in loadSettings; it must be assigned
     * before loadSettings first runs because that method reads it.
     */
    private StatusBarPanel panel;
    public ProjectView(){
        super(Category.INTERNAL);
        setStyle(Defaults.PRIMARY);
        setWidth(32.0);
        setHeight(32.0);
        this.getHeader().setEnabled(false);
        // The header text is the result of a linked call site invoked with this id and key pair.
        this.getHeader().setText(decodeString0(6432, 310722834154216L));

        //Search panel
        panel = new StatusBarPanel(this);
        // Going through addItem also records the panel in pending, so it is re-added each time the
        // default items are rebuilt.
        this.addItem(panel);

        // Runs last because it reads panel, which was only assigned above.
        loadSettings();
    }

    @Override
    public void fromJson(JsonObject json){
        super.fromJson(json);
        // Rebuilds the items after super.fromJson has restored state, so the search mode and text
        // read by loadSettings are the loaded ones; colour settings are updated after that.
        this.loadSettings();
        Preferences.updateColorSettings();
    }

    @Override
    public void init(){
        // Any visible module closes this panel first, whatever the two layout modules report
        // below.
        if (Preferences.hasVisibleModule()){
            this.setOpen(false, false);
        }
        ResolvableHolder ro = Preferences.getModule(ModuleLayoutPanel.class);
        ResolvableHolder ro1 = Preferences.getModule(ReflectiveLinker21.class);
        // With neither layout module enabled, the panel is reopened only if it is closed and no
        // module is visible, and it keeps its current position.
        if (!ro.isEnabled() && !ro1.isEnabled()){
            if (!this.isOpen() && !Preferences.hasVisibleModule()){

                this.setOpen(true, false);

            }
            return;
        }

        // Priority: ModuleLayoutPanel > ReflectiveLinker21
        this.setOpen(false, false);
        // When both are enabled, the first branch wins, so the ModuleLayoutPanel coordinates are
        // used and ReflectiveLinker21 is ignored.
        if (ro.isEnabled()){
            this.setPosition(ro.getX(), ro.getY());
        }
        else if (ro1.isEnabled()){
            this.setPosition(ro1.getX(), ro1.getY());
        }
    }

    @Override
    public void onChange(Setting setting){
        ProgressRing ploader = Preferences.getModule(ProgressRing.class);
        // While the ring reports phase 3 or 4, every change is dropped, including any that would
        // restart the ring.
        if (ploader.getPhase() == 3 || ploader.getPhase() == 4)
            return;

        // An enabled ring is moved to phase 3 and started instead of applying the change, so
        // super.onChange is reached only when the ring is disabled and not in phase 3 or 4.
        if (ploader.isEnabled()){
            ploader.setPhase(3);
            ploader.start();
            return;
        }

        super.onChange(setting);
    }

    @Override
    public void updateFocus(){
        // Focus handling of the super class is skipped entirely while the ring is enabled.
        if (Preferences.getModule(ProgressRing.class).isEnabled()){
            return;
        }
        super.updateFocus();
    }

    /**
     * Adds the item to the panel and remembers it; items added with addComponent directly, such as
     * search results, are not remembered.
     */
    private void addItem(Widget4 item){
        this.addComponent(item, new Object[0]);
        pending.add(item);
    }

    /**
     * Fills the panel with the default items, reusing recorded instances when there are any.
     */
    private void buildDefaults(){
        if (!pending.isEmpty()){
            for (Widget4 w : pending){
                // Calls addComponent rather than addItem so pending does not gain a second copy of
                // each item on every rebuild.
                addComponent(w, new Object[0]);
            }
        } else {
            // Items built here go through addItem, so they are recorded and the next rebuild takes
            // the first branch with the same instances.
            this.addItem(new Marker3(Defaults.SECONDARY));

            // Each row pairs two texts, each produced by its own call site with consecutive ids
            // under the same key.
            this.addItem(new StringPair(decodeString1(6433, 310722834154216L), decodeString2(6434, 310722834154216L)));
            this.addItem(new StringPair(decodeString3(6435, 310722834154216L), decodeString4(6436, 310722834154216L)));
            this.addItem(new StringPair(decodeString5(6437, 310722834154216L), decodeString6(6438, 310722834154216L)));
            this.addItem(new StringPair(decodeString7(6439, 310722834154216L), decodeString8(6440, 310722834154216L)));
            this.addItem(new StringPair(decodeString9(6441, 310722834154216L), decodeString10(6442, 310722834154216L)));
            this.addItem(new StringPair(decodeString11(6443, 310722834154216L), decodeString12(6444, 310722834154216L)));
            this.addItem(new TextLabel9(decodeString13(6445, 310722834154216L)));

            this.addItem(new Marker3(Defaults.SECONDARY));
            // Each label widget gets a ClassAction bound to this panel and to the same class the
            // widget was created with.
            this.addItem(new LabelWidget(decodeString14(6446, 310722834154216L), null, MainScreen.class).setAction(new ClassAction(this, MainScreen.class)));
            this.addItem(new LabelWidget(decodeString15(6447, 310722834154216L), null, ReflectiveBridge6.class).setAction(new ClassAction(this, ReflectiveBridge6.class)));
            this.addItem(new LabelWidget(decodeString16(6448, 310722834154216L), null, Arena.class).setAction(new ClassAction(this, Arena.class)));

            this.addItem(new Marker3(Defaults.SECONDARY));
            // The list ends with a separator followed by a PanelView2.
            this.addItem(new PanelView2());
        }
    }

    public void loadSettings(){
        // Clearing first keeps either branch from stacking new items onto the previous ones.
        this.clearItems();
        // Both conditions must hold: with empty search text the defaults are shown even in search
        // mode.
        if (Preferences.Platform.mode.getValue().equals(Preferences.Platform.searchMode) && (panel.getController().getText().length() > 0)){
            for (Module2 m : Client.instance.getModuleManager().getModules()){
                // Modules of this panel's own INTERNAL category never appear in search results.
                if (m.getCategory().equals(Category.INTERNAL))
                    continue;
                // Matching is a case-insensitive substring test; for example the text "Lay"
                // becomes "lay" and matches a module named "ModuleLayout".
                if (m.getName().toLowerCase().contains(panel.getController().getText().toLowerCase())){
                    ModuleEntry entry = new ModuleEntry(this, m);
                    addComponent(entry, new Object[0]);
                    // The entry is added to the panel first and filled with its items afterwards.
                    entry.populateItems();
                }
            }
        } else {
            this.buildDefaults();
        }
    }

    /**
     * Empty override, so the super class's paint body does not run for this panel.
     */
    @Override
    public void paint(){}

    @Override
    public String getLabel(){
        // The label comes from the call site linked in cell 18, invoked with this id and key.
        return decodeString17(6449, 310722834154216L);
    }

    /**
     * Empty override, so no per-step work runs for this panel.
     */
    @Override
    public void step(){}

    /**
     * Each slot holds a String placeholder until resolved, then the resolved Class, Method or
     * Field; the String type alone marks a slot as unresolved.
     */
    private static final Object[] entries = new Object[5];
    /**
     * Spec text per slot, filled by decodeIndex on first use; a non-null entry means the slot has
     * already been processed.
     */
    private static final String[] names = new String[5];

    static{
        // Slots 0, 2, 3 and 4 start as String placeholders and are resolved lazily.
        Object[] keys = ProjectView.entries;
        keys[0] = "";

        // Slot 1 is preset to int.class, so resolveClass returns it without calling Class.forName,
        // and setting names[1] makes decodeIndex return at once for this slot.
        keys[1] = int.class;
        ProjectView.names[1] = "java/lang/Integer";

        keys[2] = "";
        keys[3] = "";
        keys[4] = "";
    }

    /**
     * The unchecked cast lets a checked throwable leave without a throws clause; the
     * RuntimeException return type lets callers write throw rethrowUnchecked(x) so the compiler
     * sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Looks up a static method of this class with the invokeType signature and caches the handle,
     * or the LinkageError from a failed lookup, in cell 19, so later calls return the same handle
     * or rethrow the same error.
     */
    private static MethodHandle invokeHandle(){CallSiteCache cache=CallSiteCache.cells.get(19);if(cache==null){try{cache=CallSiteCache.keep(19,MethodHandles.lookup().findStatic(ProjectView.class,"",invokeType()),null);}catch(ReflectiveOperationException failure){cache=CallSiteCache.keep(19,null,CallSiteCache.failure(failure));}catch(LinkageError failure){cache=CallSiteCache.keep(19,null,failure);}}return(MethodHandle)cache.get();}
    /**
     * Matches bootstrapCallSite's invoker: lookup, site, name and type bound in front, then every
     * call argument collected into one Object array.
     */
    private static MethodType invokeType(){return MethodType.methodType(Object.class,MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class);}

    /**
     * Runs on the first call through a site built by bootstrapCallSite, with the call's own
     * arguments in args.
     */
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args){
        try{
            // The last argument carries the key of the member to link
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
            // Relinks the site to the resolved member, so later calls through it go straight to
            // that member instead of back here.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still needs its result, so the handle is invoked directly with the
            // arguments spread back out.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // Passes any failure on unchanged, checked exceptions included.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Builds a handle for the member that the key addresses, with the access kind chosen by the
     * first character of the call site name.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key){
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try{
            MethodHandle handle;
            // The first character of the name selects the kind of member access
            if (kind != 'L' && kind != '\u00da' && kind != '\u00c5' && kind != '\u00e3'){
                // Only the four field characters lead to the else branch; every other character
                // resolves a method.
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00de'){
                    handle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == 'F'){
                    handle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    // findSpecial succeeds only if the lookup may act for owner; otherwise the
                    // exception is wrapped below.
                    handle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'L'){
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == '\u00da'){
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '\u00c5'){
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // The call site type ends in the long key; dropping a long at the last index lets the
            // member handle accept and ignore it, so a getter of type (Object) becomes (Object,
            // long).
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e){
            // The message names the exception class, then the field or method if one was resolved
            // before the failure, then the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Returns the class for the key, loading it by name from the slot's spec once and caching the
     * Class in place of the placeholder.
     */
    private static Class resolveClass(long key){
        int index = decodeIndex(key);
        Object entry = entries[index];
        Class type;
        try{
            if (entry instanceof String){
                type = Class.forName(names[index]);
                // Later calls for this slot skip Class.forName because the entry is no longer a
                // String.
                entries[index] = type;
                return type;
            }
        } catch (Exception e){
            throw new RuntimeException(e.toString());
        }
        type = (Class) entry;
        return type;
    }

    /**
     * Resolves a method from the slot's spec once and caches the Method in the slot; later calls
     * return the cached entry.
     */
    private static Method resolveMethod(long key){
        int index = decodeIndex(key);
        Object entry = entries[index];
        if (entry instanceof String){
            // Owner, name, parameter types and return type, separated by char 8
            String spec = names[index];
            // The owner part before the first separator is itself a base-36 class key, so "1z"
            // parses as 1*36+35 = 71.
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int nameEnd = spec.indexOf(8, start);
            String name = spec.substring(start, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            // Counts the separators after the name; for a type section "k1\bk2\bk3\b" three
            // separators give typeCount 3.
            do {
                typeCount++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int paramCount;
            // The last type key is the return type, so three type keys give two parameters.
            Class[] params = new Class[paramCount = typeCount - 1];
            Class returnType = null;
            int typeStart = nameEnd + 1;
            // Every type key is resolved in order; after the loop returnType holds the last one,
            // and only the first paramCount are kept as parameters.
            for (int i = 0; i < typeCount; i++){
                int typeEnd = spec.indexOf(8, typeStart);
                returnType = resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
                if (i < paramCount){
                    params[i] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            // Searches declared methods from the owner up through its superclasses, stopping after
            // java.lang.Object.
            Class current = owner;
            while (true){
                Method method = findDeclaredMethod(current, name, returnType, paramCount, params);
                if (method != null){
                    entries[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")){
                    break;
                }
                // A null superclass (an interface or primitive owner) ends the class walk after
                // resolving a fixed class key.
                if ((current = current.getSuperclass()) == null){
                    resolveClass(271361675946775L);
                    break;
                }
            }
            // Then searches the interfaces of the owner and of each superclass, depth first,
            // before giving up.
            Class searched = owner;
            while (true){
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null){
                    for (int i = 0; i < interfaces.length; i++){
                        Method method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, params);
                        if (method != null){
                            entries[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")){
                    break;
                }
                // For an owner without a superclass, the walk moves on to the class from the fixed
                // key and goes on from there.
                if ((searched = searched.getSuperclass()) == null){
                    searched = resolveClass(271361675946775L);
                }
            }
            // No match anywhere: the message lists owner, return type, name and parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int i = 0;
            while (i < paramCount){
                buffer.append(params[i].getName());
                if (++i < paramCount){
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) entry;
    }

    // Unmasks the entry for the key once and returns its slot
    private static int decodeIndex(long key){
        // The top 18 bits of the key select the slot, so a key with 2 in those bits addresses slot
        // 2.
        int index = (int) (key >>> 46);
        // A filled names entry means the slot was already processed, so the key's lower bits are
        // not used again.
        if (names[index] != null){
            return index;
        }
        Object entry = entries[index];
        // Slots resolved to a Class, Method or Field, or preset like slot 1, need no spec text.
        if (!(entry instanceof String)){
            return index;
        }
        int offset;
        // Bits 42 to 47 pick an offset below 64 from this table; any selector not listed falls to
        // the default.
        switch ((int) (key >>> 42 & 0x3fL)){case 0:offset=35;break;case 1:offset=0;break;case 2:offset=46;break;case 3:offset=13;break;case 4:offset=53;break;
    case 5:offset=60;break;case 6:offset=3;break;case 7:offset=32;break;case 8:offset=10;break;case 9:offset=29;break;case 10:offset=63;break;case 11:offset=14;break;
    case 12:offset=31;break;case 13:offset=26;break;case 14:offset=62;break;case 15:offset=52;break;case 16:offset=33;break;case 17:offset=49;break;case 18:offset=1;break;
    case 19:offset=27;break;case 20:offset=42;break;case 21:offset=15;break;case 22:offset=9;break;case 23:offset=40;break;case 24:offset=5;break;case 25:offset=16;break;
    case 26:offset=25;break;case 27:offset=43;break;case 28:offset=47;break;case 29:offset=51;break;case 30:offset=61;break;case 31:offset=36;break;case 32:offset=8;break;
    case 33:offset=41;break;case 34:offset=6;break;case 35:offset=7;break;case 36:offset=38;break;case 37:offset=44;break;case 38:offset=19;break;case 39:offset=28;break;
    case 40:offset=2;break;case 41:offset=34;break;case 42:offset=55;break;case 43:offset=21;break;case 44:offset=11;break;case 45:offset=50;break;case 46:offset=4;break;
    case 47:offset=20;break;case 48:offset=54;break;case 49:offset=24;break;case 50:offset=37;break;case 51:offset=12;break;case 52:offset=59;break;case 53:offset=58;break;
    case 54:offset=18;break;case 55:offset=39;break;case 56:offset=23;break;case 57:offset=48;break;case 58:offset=30;break;case 59:offset=45;break;case 60:offset=22;break;
    case 61:offset=57;break;case 62:offset=56;break;default:offset=17;break;}
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++){
            // Each of six 7-bit groups of the low 42 bits, highest group first, has the offset
            // subtracted modulo 128; a group of 5 with offset 10 gives -5 and then 123.
            int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
            if (value < 0){
                value += 128;
            }
            mask[i] = value;
        }
        char[] chars = ((String) entry).toCharArray();
        for (int i = 0; i < chars.length; i++){
            int value = mask[i % mask.length];
            // A zero mask value stops the loop, leaving that character and all after it unchanged.
            if (value == 0){
                break;
            }
            // The six mask values are applied cyclically, so character 6 uses the same value as
            // character 0.
            chars[i] ^= value;
        }
        // Stored once; the next call for this slot returns early at the names check.
        names[index] = new String(chars);
        return index;
    }

    /**
     * Resolves a field from the slot's spec once and caches the Field in the slot.
     */
    private static Field resolveField(long key){
        int index = decodeIndex(key);
        Object entry = entries[index];
        if (entry instanceof String){
            // Owner, name and field type, separated by char 8
            String spec = names[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int nameEnd = spec.indexOf(8, start);
            String name = spec.substring(start, nameEnd);
            // The field type key runs to the end of the spec, with no trailing separator, unlike
            // the type keys in a method spec.
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
            Class current = owner;
            while (true){
                // At each level the class's own declared fields are checked first, then its
                // interfaces depth first, then the walk moves to the superclass.
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null){
                    entries[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null){
                    for (int i = 0; i < interfaces.length; i++){
                        Field found = findFieldInInterfaces(interfaces[i], name, fieldType);
                        if (found != null){
                            entries[index] = found;
                            return found;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with an exception.
                if (current.getName().equals("java.lang.Object")){
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // A null superclass continues the walk at the class from the fixed key instead of
                // stopping.
                if (current == null){
                    current = resolveClass(271361675946775L);
                }
            }
        }
        return (Field) entry;
    }

    /**
     * Depth-first search: the interface's own declared methods first, then each superinterface
     * recursively in declaration order.
     */
    private static Method findMethodInInterfaces(Class c,String s,Class r,int count,Class[]p){Method found=findDeclaredMethod(c,s,r,count,p);if(found!=null)return found;Class[]interfaces=c.getInterfaces();if(interfaces!=null)for(int i=0;i<interfaces.length;i++){Method method=findMethodInInterfaces(interfaces[i],s,r,count,p);if(method!=null)return method;}return null;}
    /**
     * The type is compared with ==, so a field whose type is only a subtype or supertype of the
     * wanted type does not match.
     */
    private static Field findDeclaredField(Class c, String s, Class type){for(Field f:c.getDeclaredFields()){if(f.getName().equals(s)&&f.getType()==type){return f;}}return null;}
    /**
     * Same depth-first order as the method search, applied to declared fields.
     */
    private static Field findFieldInInterfaces(Class c, String s,Class type){Field found=findDeclaredField(c,s,type);if(found!=null)return found;Class[]interfaces=c.getInterfaces();if(interfaces!=null)for(int i=0;i<interfaces.length;i++){Field field=findFieldInInterfaces(interfaces[i],s,type);if(field!=null)return field;}return null;}
    /**
     * The return type must be identical too, so methods that differ only in return type are told
     * apart.
     */
    private static Method findDeclaredMethod(Class c, String s,Class r, int count, Class[]p){
        for (Method m : c.getDeclaredMethods()){
            if (m.getName().equals(s) && m.getReturnType() == r){
                Class[] parameterTypes = m.getParameterTypes();
                // Parameter counts must match before the types are compared one by one with ==;
                // the first mismatch moves on to the next method.
                if (parameterTypes.length == count){
                    int i = 0;
                    while (true){
                        if (i >= count){
                            return m;
                        }
                        if (parameterTypes[i] != p[i]){
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gives each linked call a mutable site whose first invocation goes through bootstrapInvoke.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String invokedName, MethodType invokedType){
        MutableCallSite site = new MutableCallSite(invokedType);
        try{
            // The collector gathers all call arguments into one array, and the four leading values
            // are bound so the invoker fits the site's own type.
            MethodHandle invoker = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, invokedType.parameterCount()), 0, caller, site, invokedName, invokedType);
            site.setTarget(MethodHandles.explicitCastArguments(invoker, invokedType));
            return site;
        } catch (Exception e) {throw new RuntimeException("" + " : " + invokedName + " : " + invokedType.toString(), e);}
    }

    /**
     * Each of the 20 cells keeps the first stored value or LinkageError, since compareAndSet only
     * fills an empty cell and keep returns whatever won a race; get rethrows a stored error. link
     * accepts only a CallSite whose target type equals the MethodType in args[2], and wraps any
     * non-Error failure in BootstrapMethodError. failure turns a reflective exception into the
     * matching LinkageError, falling back to IncompatibleClassChangeError, with the cause kept.
     */
    private static final class CallSiteCache{static final AtomicReferenceArray<CallSiteCache> cells=new AtomicReferenceArray<>(20);final Object value;final LinkageError error;CallSiteCache(Object value,LinkageError error){this.value=value;this.error=error;}static CallSiteCache keep(int index,Object value,LinkageError error){cells.compareAndSet(index,null,new CallSiteCache(value,error));return cells.get(index);}Object get(){if(error!=null)throw error;return value;}static Object link(MethodHandle bootstrap,Object...args){try{Object result=bootstrap.invokeWithArguments(args);if(!(result instanceof CallSite)){throw new ClassCastException();}if(!((CallSite)result).getTarget().type().equals(args[2])){throw new WrongMethodTypeException();}return result;}catch(Error e){throw e;}catch(Throwable failure){throw new BootstrapMethodError(failure);}}static Object linkConstant(MethodHandle bootstrap,Object...args){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));}catch(Error e){throw e;}catch(Throwable failure){throw new BootstrapMethodError(failure);}}static LinkageError failure(ReflectiveOperationException failure){if(failure.getCause() instanceof LinkageError)return(LinkageError)failure.getCause();LinkageError translated=new IncompatibleClassChangeError(failure.getMessage());if(failure instanceof IllegalAccessException)translated=new IllegalAccessError(failure.getMessage());if(failure instanceof NoSuchMethodException)translated=new NoSuchMethodError(failure.getMessage());if(failure instanceof NoSuchFieldException)translated=new NoSuchFieldError(failure.getMessage());translated.initCause(failure.getCause()==null?failure:failure.getCause());return translated;}static<T extends Throwable>RuntimeException rethrow(Throwable failure)throws T{throw(T)failure;}}
    /**
     * Links a call site once through stringBootstrap and caches it in cell 0, then invokes its
     * target exactly with (int, long), so the target must have the stringType signature.
     */
    private static String decodeString0(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(0);if(cache==null){try{cache=CallSiteCache.keep(0,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(0,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    /**
     * Caches in cell 1 the static bootstrap handle shared by every text call site, or the
     * translated lookup error.
     */
    private static MethodHandle stringBootstrap(){CallSiteCache cache=CallSiteCache.cells.get(1);if(cache==null){try{cache=CallSiteCache.keep(1,MethodHandles.lookup().findStatic(ProjectView.class,"",bootstrapType()),null);}catch(ReflectiveOperationException failure){cache=CallSiteCache.keep(1,null,CallSiteCache.failure(failure));}catch(LinkageError failure){cache=CallSiteCache.keep(1,null,failure);}}return(MethodHandle)cache.get();}
    /**
     * Signature every text call site target must have for the exact invocation to succeed.
     */
    private static MethodType stringType(){return MethodType.methodType(String.class,int.class,long.class);}
    /**
     * Standard call site bootstrap shape: lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType(){return MethodType.methodType(CallSite.class,MethodHandles.Lookup.class,String.class,MethodType.class);}
    /**
     * Uses cell 2; the methods that follow use cells 3 to 17 in order, so each caller keeps its
     * own linked call site.
     */
    private static String decodeString1(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(2);if(cache==null){try{cache=CallSiteCache.keep(2,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(2,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString2(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(3);if(cache==null){try{cache=CallSiteCache.keep(3,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(3,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString3(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(4);if(cache==null){try{cache=CallSiteCache.keep(4,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(4,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString4(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(5);if(cache==null){try{cache=CallSiteCache.keep(5,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(5,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString5(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(6);if(cache==null){try{cache=CallSiteCache.keep(6,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(6,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString6(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(7);if(cache==null){try{cache=CallSiteCache.keep(7,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(7,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString7(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(8);if(cache==null){try{cache=CallSiteCache.keep(8,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(8,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString8(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(9);if(cache==null){try{cache=CallSiteCache.keep(9,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(9,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    /**
     * Cell 10; with the same bootstrap and type, each cell still links its own separate site.
     */
    private static String decodeString9(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(10);if(cache==null){try{cache=CallSiteCache.keep(10,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(10,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString10(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(11);if(cache==null){try{cache=CallSiteCache.keep(11,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(11,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString11(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(12);if(cache==null){try{cache=CallSiteCache.keep(12,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(12,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString12(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(13);if(cache==null){try{cache=CallSiteCache.keep(13,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(13,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString13(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(14);if(cache==null){try{cache=CallSiteCache.keep(14,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(14,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString14(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(15);if(cache==null){try{cache=CallSiteCache.keep(15,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(15,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString15(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(16);if(cache==null){try{cache=CallSiteCache.keep(16,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(16,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    private static String decodeString16(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(17);if(cache==null){try{cache=CallSiteCache.keep(17,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(17,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
    /**
     * Uses cell 18 and serves getLabel; with cells 0 and 2 to 18 for text sites, 1 for
     * stringBootstrap and 19 for invokeHandle, all twenty cells are assigned.
     */
    private static String decodeString17(int id,long key){CallSiteCache cache=CallSiteCache.cells.get(18);if(cache==null){try{cache=CallSiteCache.keep(18,CallSiteCache.link(stringBootstrap(),MethodHandles.lookup(),"",stringType()),null);}catch(LinkageError failure){cache=CallSiteCache.keep(18,null,failure);}}try{return(String)((CallSite)cache.get()).getTarget().invokeExact(id,key);}catch(Throwable failure){throw CallSiteCache.rethrow(failure);}}
}
