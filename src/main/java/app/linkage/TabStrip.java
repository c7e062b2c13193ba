/*
 * Keeps a strip of ItemListPanel tabs inside an inner OutlinedBox, beside a ShadowBox button wired
 * to an EmitterListener, and tracks one selected tab that is marked dirty while every other tab is
 * cleared. save writes the tabs as a JSON array plus the index of the selected tab, and load
 * rebuilds the tabs from that form. Whenever the strip would be left with no tabs, it falls back
 * to init, which creates one tab of nine empty cells. Each JSON key and the button label come from
 * a siteStringN method. Each of these invokes a call site that is built once and kept in one of
 * the nine LinkageCell slots. The static code below the instance members turns packed long keys
 * into table entries by XOR, resolves classes, fields and methods reflectively, and links
 * MutableCallSite targets to them, sharing the static names and cache arrays.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TabStrip extends OutlinedBox {
    // Decoded entries of the string table, filled lazily by decodeKey.
    private static final String[] names = new String[5];
    /**
     * Order here is the display order in tabContainer and the numbering that save writes as the
     * active index.
     */
    private final List<ItemListPanel> tabs;
    /**
     * removeTab does not clear this, so it can point at a panel that is no longer in tabs until
     * select is called again.
     */
    private ItemListPanel selected;
    /**
     * Holds only the tab panels, so removing a tab from the strip means removing it both here and
     * from tabs.
     */
    private final OutlinedBox tabContainer;
    // Raw entries of the string table, replaced by the resolved Class, Field or Method once looked up.
    private static final Object[] cache = new Object[5];

    /**
     * Builds the two-cell layout, with the tab container first and the button second, and then
     * calls init last because init needs both tabs and tabContainer to exist.
     */
    public TabStrip() {
        super(false);
        this.tabs = new ArrayList<>();
        this.setLayout(new CellLayout2(0.0, 0.0, 2, 1, new Insets(0, -1, 0, 0)));
        this.tabContainer = new OutlinedBox(false);
        this.tabContainer.setLayout(new CellLayout2(1.0, 0.0, 5000, 1, new Insets(0, 0, 0, 0)));
        this.tabContainer.setWidth(50.0);
        this.tabContainer.setHeight(72.0);
        // The button label comes from the call site in LinkageCell slot 1.
        ShadowBox box = new ShadowBox(siteString0(65, 316975880112119L), true);
        box.setFocusable(false);
        box.setWidth(defaultWidth);
        box.setWidth(8.0);
        box.setHeight(72.0);
        // The listener is given this strip, so the button's events can reach the strip that owns
        // it.
        box.addListener(new EmitterListener(this));
        this.addChild(this.tabContainer);
        this.addChild(box);
        this.init();
    }

    /**
     * Gives the strip its single default tab, made of nine fresh cells.
     */
    private void init() {
        this.addTab(this.createCells());
        // The explicit select is needed because addTab only auto-selects when selected is null,
        // and after load has removed the old tabs selected may still hold a removed panel.
        this.select(this.tabs.get(0));
    }

    /**
     * The given tab becomes selected even if it is not in tabs; every listed tab that is not equal
     * to it gets setDirty(false), and the chosen one gets setDirty(true).
     */
    public void select(ItemListPanel tab) {
        this.selected = tab;
        for (ItemListPanel other : this.tabs) {
            try {
                if (!other.equals(tab)) {
                    other.setDirty(false);
                }
            } catch (GameException e) {
                // unwrap hands back the same exception, so it propagates unchanged.
                throw unwrap(e);
            }
        }
        tab.setDirty(true);
    }

    public ItemListPanel getSelected() {
        return this.selected;
    }

    /**
     * Replaces every current tab with those described in json; if the tab entry is absent or its
     * array is empty, the strip ends with the single default tab from init.
     */
    public void load(JsonObject json) {
        // Iterating a copy is required because removeTab removes from tabs, and removing from the
        // list being iterated would fail with a ConcurrentModificationException.
        List<ItemListPanel> copy = new ArrayList<>();
        copy.addAll(this.tabs);
        for (ItemListPanel tab : copy) {
            this.removeTab(tab);
        }

        try {
            // This key test decides whether json holds saved tabs at all; without the entry
            // nothing more is read.
            if (!json.has(siteString1(69, 316975880112119L))) {
                this.init();
                return;
            }
        } catch (GameException e) {
            throw unwrap(e);
        }

        // Once the array entry exists, the index entry must exist too, since its JsonElement is
        // read with getAsInt and is not checked first.
        JsonArray array = json.get(siteString2(70, 316975880112119L)).getAsJsonArray();
        int activeIndex = json.get(siteString3(71, 316975880112119L)).getAsInt();
        int size = array.size();
        for (int i = 0; i < size; i++) {
            // Each loaded tab starts from nine fresh cells and then overwrites them from its own
            // JSON object.
            ItemListPanel tab = new ItemListPanel(this, this.createCells());
            tab.load(array.get(i).getAsJsonObject());
            // Tabs are added directly rather than through addTab, so no tab is auto-selected while
            // loading; selection happens once at the end.
            this.tabs.add(tab);
            this.tabContainer.addChild(tab);
        }

        try {
            // An empty saved array would leave tabs empty and make tabs.get below fail, so the
            // default tab is created instead.
            if (this.tabs.isEmpty()) {
                this.init();
                return;
            }
        } catch (GameException e) {
            throw unwrap(e);
        }

        // activeIndex must lie in 0..size-1; for example, three saved tabs with index 3 makes
        // tabs.get throw IndexOutOfBoundsException.
        this.select(this.tabs.get(activeIndex));
    }

    /**
     * Produces the form load reads: the serialized tabs in list order plus the position of the
     * selected tab.
     */
    public JsonObject save() {
        JsonObject json = new JsonObject();
        JsonArray array = new JsonArray();
        for (ItemListPanel tab : this.tabs) {
            // Each tab is turned into JSON by ItemListPanel.toJsonOf, which is the counterpart of
            // tab.load in load.
            array.add(ItemListPanel.toJsonOf(tab));
        }

        try {
            // With nothing selected, 0 is written so that a later load selects the first tab;
            // indexOf below returns -1 if the selected panel is no longer in tabs.
            if (this.selected == null) {
                json.addProperty(siteString4(66, 316975880112119L), Integer.valueOf(0));
            } else {
                json.addProperty(siteString5(67, 316975880112119L), Integer.valueOf(this.tabs.indexOf(this.selected)));
            }
        } catch (GameException e) {
            throw unwrap(e);
        }

        // The tab array is stored after the index entry, under its own call-site key.
        json.add(siteString6(68, 316975880112119L), array);
        return json;
    }

    /**
     * Gives code outside the instance a fresh nine-cell list for building a new tab.
     */
    static List cellsOf(TabStrip tabStrip) {
        return tabStrip.createCells();
    }

    /**
     * Always returns nine new PanelState(0) objects, so no two tabs share cell state.
     */
    private List<PanelState> createCells() {
        List<PanelState> list = new ArrayList<>();
        for (int i = 0; i < 9; ++i) {
            list.add(new PanelState(0));
        }
        return list;
    }

    /**
     * Removes the panel from both the list and the container but leaves selected alone, so callers
     * that remove the selected tab must select another.
     */
    private void removeTab(ItemListPanel tab) {
        this.tabs.remove(tab);
        this.tabContainer.removeChild((Event5) tab);
    }

    /**
     * Appends a new tab after the existing ones and selects it only when nothing is selected yet,
     * so only the first tab added to an empty strip takes the selection.
     */
    public ItemListPanel addTab(List<PanelState> cells) {
        ItemListPanel tab = new ItemListPanel(this, cells);

        try {
            this.tabs.add(tab);
            this.tabContainer.addChild(tab);
            if (this.selected == null) {
                this.select(tab);
            }

            return tab;
        } catch (GameException e) {
            throw unwrap(e);
        }
    }

    /**
     * Returns its argument unchanged; every catch in the instance methods rethrows through it.
     */
    private static GameException unwrap(GameException e) {
        return e;
    }

    /**
     * Run once by the static initializer before any entry is decoded or resolved.
     */
    private static void initStrings() {
        cache[0] = "";
        // Entry 1 is stored already resolved as a Class, and its names slot is filled, so
        // decodeKey and resolveClass return it without calling Class.forName.
        cache[1] = int.class;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Each siteStringN method follows the same pattern with its own LinkageCell slot, which is
     * slot 1 here: link the call site once, cache it or the LinkageError it raised, then invoke
     * its target with both arguments.
     */
    private static String siteString0(int index, long key) {
        LinkageCell newCell = LinkageCell.cells.get(1);
        // Linking happens only when the slot is empty; once a cell is stored, every later call
        // reuses it.
        if (newCell == null) {
            try {
                newCell = LinkageCell.keep(1, LinkageCell.site(TabStrip.siteHandle(), MethodHandles.lookup(), "", TabStrip.siteType()), null);
            } catch (LinkageError linkageError) {
                // Caching the error means every later call rethrows that same LinkageError from
                // get instead of trying to link again.
                newCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call to match the target type exactly, (int,long)String as
            // built by siteType, which is why the arguments keep their primitive types and the
            // result is cast to String.
            return (String) (((CallSite) (newCell.get())).getTarget().invokeExact(index, key));
        } catch (Throwable throwable) {
            // pass throws the Throwable as is, including checked ones, and the throw statement
            // tells the compiler the method ends there.
            throw LinkageCell.pass(throwable);
        }
    }

    // The top bits of the key select the table entry, the next six bits a shift that turns the
    // low 42 bits into a six-value XOR mask for the entry's characters.
    private static int decodeKey(long l) {
        // Index i must fall inside the five-entry arrays, so valid keys keep everything above bit
        // 46 small.
        int i = (int) (l >>> 46);
        // A non-null names entry means the entry was decoded before, so decoding runs at most once
        // for each entry.
        if (names[i] != null) {
            return i;
        }
        Object cached = cache[i];
        // Entries already resolved to a Class, Field or Method need no decoding and are returned
        // as they stand.
        if (!(cached instanceof String)) {
            return i;
        }
        int baseA;
        // The switch maps each of the 64 possible six-bit values to a distinct base in 0..63;
        // every value above 62 takes the default.
        switch ((int) (l >>> 42 & 0x3FL)) {
            case 0:
                baseA = 52;
                break;
            case 1:
                baseA = 35;
                break;
            case 2:
                baseA = 21;
                break;
            case 3:
                baseA = 34;
                break;
            case 4:
                baseA = 62;
                break;
            case 5:
                baseA = 0;
                break;
            case 6:
                baseA = 33;
                break;
            case 7:
                baseA = 11;
                break;
            case 8:
                baseA = 43;
                break;
            case 9:
                baseA = 49;
                break;
            case 10:
                baseA = 36;
                break;
            case 11:
                baseA = 2;
                break;
            case 12:
                baseA = 18;
                break;
            case 13:
                baseA = 4;
                break;
            case 14:
                baseA = 47;
                break;
            case 15:
                baseA = 44;
                break;
            case 16:
                baseA = 54;
                break;
            case 17:
                baseA = 42;
                break;
            case 18:
                baseA = 8;
                break;
            case 19:
                baseA = 31;
                break;
            case 20:
                baseA = 40;
                break;
            case 21:
                baseA = 24;
                break;
            case 22:
                baseA = 50;
                break;
            case 23:
                baseA = 30;
                break;
            case 24:
                baseA = 10;
                break;
            case 25:
                baseA = 45;
                break;
            case 26:
                baseA = 1;
                break;
            case 27:
                baseA = 37;
                break;
            case 28:
                baseA = 27;
                break;
            case 29:
                baseA = 46;
                break;
            case 30:
                baseA = 53;
                break;
            case 31:
                baseA = 51;
                break;
            case 32:
                baseA = 19;
                break;
            case 33:
                baseA = 61;
                break;
            case 34:
                baseA = 13;
                break;
            case 35:
                baseA = 59;
                break;
            case 36:
                baseA = 48;
                break;
            case 37:
                baseA = 14;
                break;
            case 38:
                baseA = 56;
                break;
            case 39:
                baseA = 7;
                break;
            case 40:
                baseA = 41;
                break;
            case 41:
                baseA = 3;
                break;
            case 42:
                baseA = 55;
                break;
            case 43:
                baseA = 28;
                break;
            case 44:
                baseA = 22;
                break;
            case 45:
                baseA = 58;
                break;
            case 46:
                baseA = 25;
                break;
            case 47:
                baseA = 57;
                break;
            case 48:
                baseA = 32;
                break;
            case 49:
                baseA = 39;
                break;
            case 50:
                baseA = 60;
                break;
            case 51:
                baseA = 15;
                break;
            case 52:
                baseA = 38;
                break;
            case 53:
                baseA = 6;
                break;
            case 54:
                baseA = 9;
                break;
            case 55:
                baseA = 23;
                break;
            case 56:
                baseA = 5;
                break;
            case 57:
                baseA = 20;
                break;
            case 58:
                baseA = 26;
                break;
            case 59:
                baseA = 63;
                break;
            case 60:
                baseA = 17;
                break;
            case 61:
                baseA = 29;
                break;
            case 62:
                baseA = 16;
                break;
            default:
                baseA = 12;
                break;
        }
        // Six seven-bit groups are taken from bit 35 down to bit 0, so j = 0 reads bits 35..41 and
        // j = 5 reads bits 0..6.
        int[] ints = new int[6];
        for (int j = 0; j < 6; j++) {
            int splitA = (int) (l >>> (7 * (5 - j)) & 0x7FL);
            int abs = splitA - baseA;
            // The subtraction is taken modulo 128; for example, a group of 10 with a base of 12
            // gives -2, which becomes 126.
            ints[j] = abs < 0 ? abs + 128 : abs;
        }
        char[] chars = ((String) cached).toCharArray();
        int v = 0;
        while (v < chars.length) {
            // The mask repeats every six characters, so character 7 uses ints[1].
            int key = ints[v % ints.length];
            // A zero mask value ends decoding, and the characters from that one on stay as stored.
            if (key == 0) {
                break;
            }
            chars[v] ^= key;
            v++;
        }
        // The decoded text goes to names, while cache keeps the raw String until a resolver
        // replaces it with the looked-up object.
        names[i] = new String(chars);
        return i;
    }

    /**
     * Holds a linked value or the LinkageError from trying to link it, so a slot records success
     * and failure alike.
     */
    private static final class LinkageCell {
        /**
         * Slot 0 holds the handle from bootstrapHandle, slot 2 the handle from siteHandle, and
         * slots 1 and 3 to 8 the call sites of siteString0 to siteString6 in that order.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first cell stored in a slot win, so a thread that loses the
         * race discards its own cell and returns the winner.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            LinkageCell made = new LinkageCell(value, error);
            cells.compareAndSet(cell, null, made);
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed slot fails in the same way each
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with the lookup, name and type, and accepts the result only if it
         * is a CallSite whose target has exactly the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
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
         * A LinkageError already carried as the cause is returned as is; otherwise the reflective
         * exception maps to the matching error type, with IncompatibleClassChangeError for any
         * other kind.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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

            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * T is inferred as RuntimeException at the call site, so checked exceptions can be thrown
         * without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Looks up, once, a static method of TabStrip with the bootstrapType signature, which is the
     * signature bootstrapCall declares, and keeps it or the failure in slot 0.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, MethodHandles.lookup().findStatic(TabStrip.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(0, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * The five parameters match what createCallSite inserts and collects: lookup, site, name,
     * type, and then the call's own arguments as an Object array.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern as siteString0, using slot 3.
     */
    private static String siteString1(int index, long key) {
        LinkageCell newCell = LinkageCell.cells.get(3);
        if (newCell == null) {
            try {
                newCell = LinkageCell.keep(3, LinkageCell.site(TabStrip.siteHandle(), MethodHandles.lookup(), "", TabStrip.siteType()), null);
            } catch (LinkageError linkageError) {
                newCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String) (((CallSite) (newCell.get())).getTarget().invokeExact(index, key));
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Turns a key into a Class, loading it by its decoded name on first use and caching the Class
     * in place of the String.
     */
    private static Class resolveClass(long l) {
        int index = decodeKey(l);
        Object entry = cache[index];
        Class type;

        try {
            // Class.forName runs only while the entry is still a String; afterwards the stored
            // Class is returned.
            if (entry instanceof String) {
                type = Class.forName(names[index]);
                cache[index] = type;
                return type;
            }
        } catch (Exception e) {
            // Only the exception's text is carried into the RuntimeException.
            throw new RuntimeException(e.toString());
        }

        type = (Class) entry;
        return type;
    }

    // Links the call site to the resolved member on first use, then invokes it with the collected arguments.
    private static Object bootstrapCall(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            // The last collected argument is the Long key that names the member to link.
            MethodHandle handle = createHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
            // After this call the site calls the member handle directly, so the bootstrap path
            // runs only on the first call through a site.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call itself is answered by spreading the collected array back into the
            // handle's parameters.
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same pattern as siteString0, using slot 4.
     */
    private static String siteString2(int index, long key) {
        LinkageCell newCell = LinkageCell.cells.get(4);
        if (newCell == null) {
            try {
                newCell = LinkageCell.keep(4, LinkageCell.site(TabStrip.siteHandle(), MethodHandles.lookup(), "", TabStrip.siteType()), null);
            } catch (LinkageError linkageError) {
                newCell = LinkageCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String) (((CallSite) (newCell.get())).getTarget().invokeExact(index, key));
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Searches the class's own declared fields and then, depth first, each superinterface and its
     * superinterfaces; superclasses are not searched here.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findFieldInHierarchy(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Its parameter list matches siteBootstrapType; the site starts with a target that sends every
     * call, its arguments gathered into an Object array, to the slot 0 handle along with lookup,
     * site, name and type.
     */
    private static CallSite createCallSite(Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            // insertArguments fills the first four bootstrap parameters, so the remaining
            // collector parameters line up with the site's own type, and explicitCastArguments
            // adapts the Object result to the site's return type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // The message includes the call site name and type, which identifies the failing site.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // The first character of the call site name tells the kind of member: field getter/setter, static
    // field getter/setter, virtual, static or special method.
    private static MethodHandle createHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            // Four of the kind characters name field access and are resolved through resolveField;
            // every other character is treated as a method kind.
            if (kind == '\u00ff' || kind == '\u00df' || kind == '\u00ec' || kind == '\u00c1') {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00ff') {
                    handle = lookup.findGetter(declaringClass, fieldName, fieldType);
                } else if (kind == '\u00df') {
                    handle = lookup.findSetter(declaringClass, fieldName, fieldType);
                } else if (kind == '\u00ec') {
                    handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00d9') {
                    handle = lookup.findVirtual(declaringClass, methodName, methodType);
                } else if (kind == 'L') {
                    handle = lookup.findStatic(declaringClass, methodName, methodType);
                } else {
                    // Any kind character not matched above ends here as a special (non-virtual)
                    // call, with the declaring class as the caller.
                    handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
                }
            }

            // The key is always the call site's last parameter, so a long is inserted there and
            // ignored; for example, a site typed (int,long)String linked to a static (int)String
            // method becomes (int,long)String.
            int keyPosition = type.parameterCount() - 1;
            Class[] dropped = new Class[]{Long.TYPE};
            return MethodHandles.dropArguments(handle, keyPosition, dropped);
        } catch (Exception e) {
            // The message names the member that was being linked when it was resolved before the
            // failure, else the text null.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Same pattern as siteString0, using slot 5.
     */
    private static String siteString3(int index, long key) {
        LinkageCell newCell = LinkageCell.cells.get(5);
        if (newCell == null) {
            try {
                newCell = LinkageCell.keep(5, LinkageCell.site(TabStrip.siteHandle(), MethodHandles.lookup(), "", TabStrip.siteType()), null);
            } catch (LinkageError linkageError) {
                newCell = LinkageCell.keep(5, null, linkageError);
            }
        }
        try {
            return (String) (((CallSite) (newCell.get())).getTarget().invokeExact(index, key));
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    // The entry holds the owner class key, the method name and the parameter and return type keys,
    // separated by '\b'; the last type key is the return type.
    private static Method resolveMethod(long l) {
        int index = decodeKey(l);
        Object entry = cache[index];
        if (entry instanceof String) {
            String spec = names[index];
            // Character 8 is '\b', the separator between the parts of the entry.
            int start = spec.indexOf(8);
            // Keys inside the entry are base-36 text parsed into a long and resolved through
            // resolveClass.
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String methodName = spec.substring(start, end);
            // Counts the separators after the name, so each type key must end with '\b'; for
            // example, owner\bm\bP\bR\b gives typeCount 2, meaning one parameter P and return type
            // R.
            int typeCount = -1;
            int position = end;
            do {
                typeCount++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int parameterCount;
            // parameterCount is typeCount - 1, so the last type key never enters the parameter
            // array.
            Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int from = end + 1;
            for (int i = 0; i < typeCount; i++) {
                int next = spec.indexOf(8, from);
                // Each pass overwrites returnType, so after the loop it holds the last type, which
                // is the return type.
                returnType = resolveClass(Long.parseLong(spec.substring(from, next), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                from = next + 1;
            }
            // The first search covers the declared methods of the owner and each superclass, up to
            // and including java.lang.Object.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // When the superclass is null, the class resolved from the fixed key is loaded and
                // the class walk stops.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(214625944752823L);
                    break;
                }
            }
            // The second search checks the interfaces of the owner and of each superclass,
            // descending into their superinterfaces.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                // When the superclass is null, the walk continues from the class resolved from the
                // fixed key, and it ends only after the java.lang.Object check.
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(214625944752823L);
                }
            }
            // Reached only when both searches fail; the message lists the owner, return type, name
            // and parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(methodName).append('(');
            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        // Later calls with this key return the cached Method without parsing again.
        return (Method) entry;
    }

    /**
     * Depth-first search through a type and all of its superinterfaces, returning the first exact
     * match found.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Matches the name, return type and each parameter type by identity, so a method with a
     * subtype or supertype in any position is not matched.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            // When several methods match, the first one in getDeclaredMethods order is returned.
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (declaredTypes[i] != parameterTypes[i]) {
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
     * Looks up, once, a static method of TabStrip with the siteBootstrapType signature, and keeps
     * it or the failure in slot 2.
     */
    private static MethodHandle siteHandle() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(TabStrip.class, "", siteBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite is the form of bootstrap that site invokes with three
     * arguments.
     */
    private static MethodType siteBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Only fields declared directly on owner are checked, with the type matched by identity.
     */
    private static Field findField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    /**
     * Same pattern as siteString0, using slot 6.
     */
    private static String siteString4(int index, long key) {
        LinkageCell newCell = LinkageCell.cells.get(6);
        if (newCell == null) {
            try {
                newCell = LinkageCell.keep(6, LinkageCell.site(TabStrip.siteHandle(), MethodHandles.lookup(), "", TabStrip.siteType()), null);
            } catch (LinkageError linkageError) {
                newCell = LinkageCell.keep(6, null, linkageError);
            }
        }
        try {
            return (String) (((CallSite) (newCell.get())).getTarget().invokeExact(index, key));
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Throws its argument unchanged, even a checked Throwable, without declaring it; used by
     * bootstrapCall.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // The entry holds the owner class key, the field name and the field type key, separated by '\b'.
    private static Field resolveField(long l) {
        int index = decodeKey(l);
        Object entry = cache[index];
        if (entry instanceof String) {
            String spec = names[index];
            // The entry splits at its first two '\b' separators, and the type key runs to the end
            // with no trailing separator.
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String fieldName = spec.substring(start, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(end), 36));
            Class current = owner;

            while (true) {
                // Each class level checks its own fields first and then its interfaces, before
                // moving on to the superclass.
                Field field = findField(current, fieldName, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
                        if (found != null) {
                            cache[index] = found;
                            return found;
                        }
                    }
                }

                // Reaching java.lang.Object without a match ends the search with a
                // RuntimeException naming the owner, type and field.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }

                // A null superclass is replaced by the class resolved from the fixed key, so the
                // walk can still reach java.lang.Object.
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(214625944752823L);
                }
            }
        }
        // Later calls with this key return the cached Field without parsing again.
        return (Field) entry;
    }

    /**
     * Same pattern as siteString0, using slot 7.
     */
    private static String siteString5(int index, long key) {
        LinkageCell newCell = LinkageCell.cells.get(7);
        if (newCell == null) {
            try {
                newCell = LinkageCell.keep(7, LinkageCell.site(TabStrip.siteHandle(), MethodHandles.lookup(), "", TabStrip.siteType()), null);
            } catch (LinkageError linkageError) {
                newCell = LinkageCell.keep(7, null, linkageError);
            }
        }
        try {
            return (String) (((CallSite) (newCell.get())).getTarget().invokeExact(index, key));
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Same pattern as siteString0, using slot 8.
     */
    private static String siteString6(int index, long key) {
        LinkageCell newCell = LinkageCell.cells.get(8);
        if (newCell == null) {
            try {
                newCell = LinkageCell.keep(8, LinkageCell.site(TabStrip.siteHandle(), MethodHandles.lookup(), "", TabStrip.siteType()), null);
            } catch (LinkageError linkageError) {
                newCell = LinkageCell.keep(8, null, linkageError);
            }
        }
        try {
            return (String) (((CallSite) (newCell.get())).getTarget().invokeExact(index, key));
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    static {
        // The table must be filled before the first decodeKey, and class initialization guarantees
        // that it is.
        initStrings();
    }

    /**
     * Lets code outside the instance take a tab out of a given strip; like removeTab, it leaves
     * the selection unchanged.
     */
    static void detach(TabStrip tabStrip, ItemListPanel tab) {
        tabStrip.removeTab(tab);
    }

    /**
     * (int,long)String must match the invokeExact calls in every siteStringN method and the target
     * type that site checks.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }
}
