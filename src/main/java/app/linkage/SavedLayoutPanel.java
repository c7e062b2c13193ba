/*
 * Shows the saved layouts kept in the client store and builds the panel that pages through them.
 * loadEntries parses the stored JSON into SavedLayout objects, sorts them and hands them to
 * buildLayout, which fills one box with pages of up to nine entries and a second box with numbered
 * page buttons. The constructor builds the fixed frame once, and rebuildPanels refills both box
 * pairs from the same entry list. The static helpers resolve fields and methods at run time from
 * the encodedNames and resolvedMembers tables, caching each result in place of its text, and link
 * mutable call sites that rebind to the resolved handle after their first call. Each stringSite
 * method keeps a lazily linked call site in one Linkage cell and calls it with an index and key to
 * get a display string.
 */
package app.linkage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.awt.Color;
import java.io.StringReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The child container stacks a header, the entry and selection panels and a content box. The
 * entries list is shared by loadEntries, removeEntry, rebuildPanels and the package accessors.
 */
public class SavedLayoutPanel extends ModuleFrame {
    /**
     * buildLayout resets this counter to 0 and passes it to the scroll actions whenever its button
     * box is not selectedPanel.
     */
    private final AtomicInteger fallbackIndex;
    /**
     * Filled by loadEntries, sorted with EntrySorter and pruned by removeEntry. getEntries and
     * getEntriesOf return this same list, so changes made through them show up here.
     */
    private final List<SavedLayout> entries;
    /**
     * In rebuildPanels this is the button box for the pages placed in selectedPanel.
     */
    private final OutlinedBox secondaryPanel;
    /**
     * Receives the entry pages from loadEntries. When the stored text is empty, it is cleared and
     * holds one red label instead.
     */
    private final OutlinedBox entryPanel;
    /**
     * Static, so it is shared by every instance. It is read and written through getDimensions and
     * setDimensions and in the static initializer.
     */
    private static int[] dimensions;
    /**
     * buildLayout chooses this counter only when its button box is selectedPanel.
     */
    private final AtomicInteger pageIndex;
    /**
     * Each of the five slots holds text until it is first resolved, then the Class, Field or
     * Method that was found. The resolvers test instanceof String to tell whether a slot is still
     * unresolved.
     */
    private static final Object[] resolvedMembers;
    /**
     * In loadEntries this box receives the numbered buttons for entryPanel's pages.
     */
    private final OutlinedBox primaryPanel;
    /**
     * Plain text per slot, written once by decodeName. For members it holds a base-36 owner key,
     * char 8, the name, char 8, and the type keys.
     */
    private static final String[] encodedNames;
    /**
     * Hidden on creation. It is the page box for the second buildLayout call in rebuildPanels.
     */
    private final OutlinedBox selectedPanel;

    static {
        // Both arrays must be at least as long as any index that decodeName takes from a key's top
        // bits, or the lookups throw ArrayIndexOutOfBoundsException.
        resolvedMembers = new Object[5];
        encodedNames = new String[5];
        // This must run before any resolver is called, because decodeName and resolveClass read
        // these slots.
        initTables();
        if (getDimensions() != null) {
            setDimensions(new int[5]);
        }
    }

    public static int[] getDimensions() {
        return dimensions;
    }

    /**
     * Gives listener classes in the same package access to the private panel.
     */
    static OutlinedBox getSelectedPanel(SavedLayoutPanel panel) {
        return panel.selectedPanel;
    }

    // Resolves the member on first call, relinks the call site to it and invokes it.
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String symbol, MethodType type, Object[] args) {
        try {
            // The last argument is the long key that picks the member. resolveHandle appends an
            // ignored long parameter so the handle still accepts that key.
            MethodHandle handle = resolveHandle(lookup, site, symbol, type, ((Long) args[args.length - 1]).longValue());
            // After relinking, later calls through the site go straight to the member without this
            // lookup. explicitCastArguments adapts the handle's exact types to the site's type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The current call still has its arguments packed in one array, so the handle is
            // spread over them to finish this first invocation.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            // rethrow throws the original throwable unchecked, so callers see the member's own
            // exception rather than a wrapper.
            throw rethrow(thrown);
        }
    }

    /**
     * Checks the owner's declared fields first, then each interface and, recursively, its
     * superinterfaces, depth first. Superclasses are not visited here; resolveField walks them
     * itself. Returns null when no field matches both the name and the exact type.
     */
    private static Field findField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findField(interfaces[i], name, type);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    /**
     * Clears both boxes, then refills primary with pages of at most nine entries and secondary
     * with one numbered button per page. A null or empty list returns right after the clearing,
     * leaving both boxes blank.
     */
    private void buildLayout(List<SavedLayout> entries, OutlinedBox primary, OutlinedBox secondary) {
        try {
            primary.setX(getWidth());
            primary.resize(185.0);
            primary.setLayout(new AxisConfig(0.0, 5.0, 5000, 1, new Insets(5, 0, 0, 0)));
            secondary.setLayout(new AxisConfig(0.0, 0.0, 5000, 7, new Insets(0, 0, 0, 0)));
            secondary.setX(getWidth() / 3.0);
            secondary.resize(20.0);
            // Clearing before adding keeps repeated calls from stacking duplicate pages and
            // buttons. Each updateLayout call recomputes the emptied box.
            primary.getChildren().clear();
            primary.updateLayout();
            secondary.getChildren().clear();
            secondary.updateLayout();
            // Each entry widget is 30% of the frame width; a width of 200 gives 60.
            double itemWidth = getWidth() * 0.3;
            try {
                try {
                    // The null check comes first so that isEmpty is never called on null.
                    if (entries == null || entries.isEmpty()) {
                        return;
                    }
                } catch (GameException e) {
                    throw unwrap(e);
                }
            } catch (GameException e) {
                throw unwrap(e);
            }
            // page starts as null, so the first entry always opens a new page.
            OutlinedBox page = null;
            for (SavedLayout entry : entries) {
                addPage:
                {
                    // Start a new page once the current one holds nine entries
                    try {
                        // With 20 entries the pages hold 9, 9 and 2 entries, and three page
                        // buttons follow.
                        if (page != null && page.getChildren().size() < 9) {
                            break addPage;
                        }
                    } catch (GameException e) {
                        throw unwrap(e);
                    }
                    page = new OutlinedBox(false);
                    page.setX(primary.getWidth());
                    page.resize(160.0);
                    page.setLayout(new AxisConfig(5.0, 5.0, 5000, 3, new Insets(0, 0, 0, 0)));
                    ((AxisConfig) page.getLayout()).apply();
                    page.setDecorated(false);
                    primary.addChild(page);
                }
                // After each entry is added, the page recomputes its layout and then resets it.
                page.addChild(new AppConfig(entry, itemWidth));
                page.updateLayout();
                page.getLayout().reset();
            }
            // One counter is shared by every TabSelector created in this call, so all the page
            // buttons act on the same state.
            AtomicInteger pageCounter = new AtomicInteger(0);
            List buttons = new ArrayList();
            for (int i = 0; i < primary.getChildren().size(); i++) {
                // Button labels are one-based: page 0 gets the label "1".
                ShadowBox button = new ShadowBox(i + 1 + "", false);
                buttons.add(button);
                int index = i;
                try {
                    button.setRegion(new TabSelector(this, buttons, button, primary, pageCounter, index));
                    button.setHeight(20.0);
                    button.setWidth(20.0);
                    secondary.addChild(button);
                    // Only the first five page buttons start visible. With seven pages, buttons 6
                    // and 7 stay hidden until the list is scrolled.
                    if (i >= 5) {
                        button.setVisible(false);
                    }
                } catch (GameException e) {
                    throw unwrap(e);
                }
            }
            AtomicInteger activeCounter;
            selectTarget:
            {
                try {
                    // Compares by identity, so pageIndex is used only when the exact selectedPanel
                    // instance is passed as the button box.
                    if (secondary == selectedPanel) {
                        activeCounter = pageIndex;
                        break selectTarget;
                    }
                } catch (GameException e) {
                    throw unwrap(e);
                }
                activeCounter = fallbackIndex;
            }
            AtomicInteger activeCounter2 = activeCounter;
            // Setting the counter back to 0 makes the scroll position after every rebuild match
            // the freshly built buttons, of which only the first five are visible.
            activeCounter2.set(0);
            // The up and down controls are added once there are five or more page buttons. With
            // exactly five, all buttons are visible and the arrows still appear.
            if (buttons.size() >= 5) {
                ShadowBox up = new ShadowBox(stringSite0(1760, 340090418861888L), false);
                up.setHeight(20.0);
                up.setWidth(20.0);
                up.setRegion(secondary);
                up.setRegion(new PaintHandler(this, up, buttons));
                up.setRegion(new RemoveAction(this, buttons, activeCounter2));
                // Inserting at index 0 places the up control before the numbered buttons; the down
                // control is appended after them.
                secondary.getChildren().add(0, up);
                ShadowBox down = new ShadowBox(stringSite1(1761, 340090418861888L), false);
                down.setHeight(20.0);
                down.setWidth(20.0);
                down.setRegion(new MoveDownAction(this, down, activeCounter2, buttons));
                down.setRegion(new ResetIndexAction(this, activeCounter2, buttons));
                secondary.addChild(down);
                // The scroll listener on the button box gets the same buttons list and both arrow
                // controls that the actions above were given.
                secondary.setRegion(new PageScrollListener(this, buttons, up, down));
            }
            try {
                // Calls the first button's region with zeroed arguments once all buttons exist.
                // With no pages the list is empty and this step is skipped.
                if (!buttons.isEmpty()) {
                    ((ShadowBox) buttons.get(0)).getRegion().handleScroll(0, 0, 0);
                }
            } catch (GameException e) {
                throw unwrap(e);
            }
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, propagates unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * A method matches only if its name is equal, its return type is the same class, its parameter
     * count is equal and each parameter type is identical. Only this class's own declared methods
     * are searched. With paramCount 0, the first method matching name and return type is returned
     * at once.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] expected) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int p = 0;
                    while (true) {
                        if (p >= paramCount) {
                            return method;
                        }
                        // On the first mismatching parameter the loop stops, and the next declared
                        // method is tried.
                        if (parameterTypes[p] != expected[p]) {
                            break;
                        }
                        p++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the cached Field when the slot is already resolved. Otherwise it parses the slot's
     * text, searches the owner, its interfaces and its superclasses up to Object, and caches the
     * field it finds.
     */
    private static Field resolveField(long key) {
        int index = decodeName(key);
        Object cached = resolvedMembers[index];
        if (cached instanceof String) {
            String encoded = encodedNames[index];
            // The owner key ends at the first char 8 and the name runs to the second. The rest of
            // the text is the field type key, with no separator after it. Both keys are base-36
            // longs that resolveClass turns into classes through other slots.
            int sep = encoded.indexOf(8);
            Class owner = resolveClass(Long.parseLong(encoded.substring(0, sep), 36));
            sep++;
            int sep2 = encoded.indexOf(8, sep);
            String name = encoded.substring(sep, sep2);
            sep2++;
            Class type = resolveClass(Long.parseLong(encoded.substring(sep2), 36));
            Class current = owner;
            while (true) {
                Field found = findDeclaredField(current, name, type);
                if (found != null) {
                    resolvedMembers[index] = found;
                    return found;
                }
                Class[] ifaces = current.getInterfaces();
                if (ifaces != null) {
                    for (int j = 0; j < ifaces.length; j++) {
                        Field inherited = findField(ifaces[j], name, type);
                        if (inherited != null) {
                            resolvedMembers[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // Reaching Object with no match ends the search with a RuntimeException that names
                // the owner, the type and the field name.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitives. The walk then
                // continues from the class resolved for a fixed key, so the Object check above can
                // end it.
                if (current == null) {
                    current = resolveClass(233194163879901L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * The method counterpart of findField: own declared methods first, then interfaces depth
     * first, and null when nothing matches.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] expected) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, expected);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method method1 = findMethod(interfaces[i], name, returnType, paramCount, expected);
                if (method1 != null) {
                    return method1;
                }
            }
        }
        return null;
    }

    /**
     * Reads the stored text and rebuilds entryPanel and primaryPanel from it. Empty text clears
     * the list and entryPanel and shows one red label instead of pages. Any exception is reported
     * rather than thrown to the caller.
     */
    public void loadEntries() {
        String data = Client.store.read(false);
        try {
            if (data.length() == 0) {
                this.entries.clear();
                this.entryPanel.getChildren().clear();
                TextElement label = new TextElement(stringSite2(1762, 340090418861888L), IntConstants.ZERO, 1.0);
                label.setColor(Color.RED);
                this.entryPanel.addChild(label);
                return;
            }
            // The list is cleared before parsing. If a later step throws, the list keeps only the
            // entries added before the failure.
            this.entries.clear();
            JsonReader reader = new JsonReader(new StringReader(data));
            // Lenient mode lets the reader accept input that strict JSON would reject.
            reader.setLenient(true);
            JsonObject object = (JsonObject) new Gson().fromJson(reader, JsonObject.class);
            if (object.has(stringSite3(1763, 340090418861888L))) {
                // The value under the looked-up key must be a JSON object; otherwise
                // getAsJsonObject throws, and the outer catch reports it.
                Set<Map.Entry<String, JsonElement>> set = object.get(stringSite4(1764, 340090418861888L)).getAsJsonObject().entrySet();
                for (Map.Entry entry : set) {
                    try {
                        // Values that are not JSON objects are skipped, not treated as errors.
                        if (!((JsonElement) entry.getValue()).isJsonObject()) {
                            continue;
                        }
                    } catch (Exception e) {
                        throw unwrap(e);
                    }
                    JsonObject asJsonObject = ((JsonElement) entry.getValue()).getAsJsonObject();
                    SavedLayout layout = new SavedLayout("", "");
                    layout.fromJson(asJsonObject);
                    // Each key must be UUID text. UUID.fromString throws IllegalArgumentException
                    // otherwise, and because this call sits outside the inner try, one bad key
                    // ends the whole load in the outer catch.
                    layout.setUuid(UUID.fromString((String) entry.getKey()));
                    this.entries.add(layout);
                }
                // Sorting happens before the layout is built, so page order and button order
                // follow EntrySorter.
                this.entries.sort(new EntrySorter(this));
                // Only the entryPanel and primaryPanel pair is rebuilt here; selectedPanel is
                // refilled by rebuildPanels.
                buildLayout(this.entries, this.entryPanel, this.primaryPanel);
            }
        } catch (Exception e) {
            // After the error is reported, the raw stored text is printed to standard output.
            // Nothing is rethrown, so the caller carries on.
            Client.reportError(e);
            System.out.println(data);
        }
    }

    /**
     * Returns the cached Method, or parses the slot's text into an owner, a name, parameter types
     * and a return type. It searches superclasses first, then interfaces along the class chain,
     * caches the match, or throws a RuntimeException listing the full signature.
     */
    private static Method resolveMethod(long key) {
        int index = decodeName(key);
        Object cached = resolvedMembers[index];
        if (cached instanceof String) {
            String encoded = encodedNames[index];
            int sep = encoded.indexOf(8);
            Class owner = resolveClass(Long.parseLong(encoded.substring(0, sep), 36));
            sep++;
            int sep2 = encoded.indexOf(8, sep);
            String name = encoded.substring(sep, sep2);
            // Counts the char-8 separators after the name, so every type key, including the last,
            // must end with char 8. Keys A, B and R, each followed by char 8, give a count of 3, a
            // paramCount of 2 and the return type R.
            int count = -1;
            int scan = sep2;
            do {
                count++;
                scan++;
            } while ((scan = encoded.indexOf(8, scan)) > -1);
            int paramCount;
            Class[] paramTypes = new Class[paramCount = count - 1];
            Class returnType = null;
            int pos = sep2 + 1;
            // Parameter types come first, the last type is the return type
            for (int p = 0; p < count; p++) {
                int next = encoded.indexOf(8, pos);
                // Every parsed type is written to returnType, so after the loop it holds the last
                // one. Earlier types are also stored as parameters.
                returnType = resolveClass(Long.parseLong(encoded.substring(pos, next), 36));
                if (p < paramCount) {
                    paramTypes[p] = returnType;
                }
                pos = next + 1;
            }
            // The first walk looks only at declared methods along the superclass chain, from the
            // owner up to Object.
            Class current = owner;
            while (true) {
                Method found = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (found != null) {
                    resolvedMembers[index] = found;
                    return found;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // An interface owner has no superclass, so this walk stops there, and the
                // interface search below takes over.
                if (current == null) {
                    resolveClass(233194163879901L);
                    break;
                }
            }
            // The second walk checks the interfaces of every class in the chain and their
            // superinterfaces, in the same order as the first walk.
            Class current2 = owner;
            while (true) {
                Class[] ifaces;
                if ((ifaces = current2.getInterfaces()) != null) {
                    for (int p = 0; p < ifaces.length; p++) {
                        Method inherited = findMethod(ifaces[p], name, returnType, paramCount, paramTypes);
                        if (inherited != null) {
                            resolvedMembers[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current2.getName().equals("java.lang.Object")) {
                    break;
                }
                current2 = current2.getSuperclass();
                if (current2 == null) {
                    current2 = resolveClass(233194163879901L);
                }
            }
            // The failure message lists the parameter types comma-separated, for example "(int,
            // long)" for two parameters, or "()" when there are none.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int p = 0;
            while (p < paramCount) {
                message.append(paramTypes[p].getName());
                if (++p < paramCount) {
                    message.append(", ");
                }
            }
            message.append(')');
            throw new RuntimeException(message.toString());
        }
        return (Method) cached;
    }

    static OutlinedBox getSecondaryPanel(SavedLayoutPanel panel) {
        return panel.secondaryPanel;
    }

    /**
     * Returns the live list, not a copy.
     */
    static List getEntriesOf(SavedLayoutPanel panel) {
        return panel.entries;
    }

    public static void setDimensions(int[] dimensions) {
        SavedLayoutPanel.dimensions = dimensions;
    }

    /**
     * Lets package classes rebuild any pair of boxes from any list, through the same clearing and
     * paging as buildLayout.
     */
    static void buildLayoutFor(SavedLayoutPanel panel, List list, OutlinedBox primary, OutlinedBox secondary) {
        panel.buildLayout(list, primary, secondary);
    }

    // Unmasks the XOR-encoded name at the index held in the key and caches it.
    private static int decodeName(long key) {
        // The bits above bit 45 give the slot index, which must stay below the table length of
        // five.
        int index = (int) (key >>> 46);
        // A slot whose text has already been written returns at once, so each slot is decoded at
        // most once.
        if (encodedNames[index] != null) {
            return index;
        }
        Object cached = resolvedMembers[index];
        // Slots that already hold a resolved Class or member have nothing to decode.
        if (!(cached instanceof String)) {
            return index;
        }
        int zero = 0;
        int offset;
        // Bits 42 to 47 of the key choose a base offset between 0 and 63 from the switch below.
        switch ((int) (key >>> 42 & 63L)) {
            case 0:
                offset = 59;
                break;
            case 1:
                offset = 35;
                break;
            case 2:
                offset = 44;
                break;
            case 3:
                offset = 37;
                break;
            case 4:
                offset = 52;
                break;
            case 5:
                offset = 39;
                break;
            case 6:
                offset = 45;
                break;
            case 7:
                offset = 40;
                break;
            case 8:
                offset = 50;
                break;
            case 9:
                offset = 53;
                break;
            case 10:
                offset = 29;
                break;
            case 11:
                offset = 38;
                break;
            case 12:
                offset = 32;
                break;
            case 13:
                offset = 12;
                break;
            case 14:
                offset = 47;
                break;
            case 15:
                offset = 56;
                break;
            case 16:
                offset = 55;
                break;
            case 17:
                offset = 15;
                break;
            case 18:
                offset = 16;
                break;
            case 19:
                offset = 9;
                break;
            case 20:
                offset = 11;
                break;
            case 21:
                offset = 21;
                break;
            case 22:
                offset = 46;
                break;
            case 23:
                offset = 36;
                break;
            case 24:
                offset = 7;
                break;
            case 25:
                offset = 6;
                break;
            case 26:
                offset = 43;
                break;
            case 27:
                offset = 28;
                break;
            case 28:
                offset = 30;
                break;
            case 29:
                offset = 4;
                break;
            case 30:
                offset = 14;
                break;
            case 31:
                offset = 34;
                break;
            case 32:
                offset = 61;
                break;
            case 33:
                offset = 51;
                break;
            case 34:
                offset = 27;
                break;
            case 35:
                offset = 8;
                break;
            case 36:
                offset = 22;
                break;
            case 37:
                offset = 41;
                break;
            case 38:
                offset = 33;
                break;
            case 39:
                offset = 13;
                break;
            case 40:
                offset = 5;
                break;
            case 41:
                offset = 20;
                break;
            case 42:
                offset = 24;
                break;
            case 43:
                offset = 42;
                break;
            case 44:
                offset = 10;
                break;
            case 45:
                offset = 2;
                break;
            case 46:
                offset = 31;
                break;
            case 47:
                offset = 58;
                break;
            case 48:
                offset = 25;
                break;
            case 49:
                offset = 60;
                break;
            case 50:
                offset = 63;
                break;
            case 51:
                offset = 49;
                break;
            case 52:
                offset = 62;
                break;
            case 53:
                offset = 0;
                break;
            case 54:
                offset = 57;
                break;
            case 55:
                offset = 3;
                break;
            case 56:
                offset = 54;
                break;
            case 57:
                offset = 19;
                break;
            case 58:
                offset = 1;
                break;
            case 59:
                offset = 26;
                break;
            case 60:
                offset = 18;
                break;
            case 61:
                offset = 48;
                break;
            case 62:
                offset = 23;
                break;
            default:
                offset = 17;
                break;
        }
        int base = offset;
        int[] keys = new int[6];
        // Six 7-bit groups, from bits 35–41 down to bits 0–6, each minus the base modulo 128,
        // become the six XOR keys. A group of 10 with a base of 20 gives -10 + 128 = 118.
        for (int k = 0; k < 6; k++) {
            int shifted = (int) (key >>> (7 * (5 - k)) & 127L) - base;
            if (shifted < 0) {
                shifted += 128;
            }
            keys[k] = shifted;
        }
        char[] chars = ((String) cached).toCharArray();
        // Characters are XORed with the keys in turn, so character k uses keys[k % 6]. A zero key
        // stops decoding and leaves the remaining characters unchanged.
        for (int k = 0; k < chars.length; k++) {
            int xorKey = keys[k % keys.length];
            if (xorKey == 0) {
                break;
            }
            chars[k] = (char) (chars[k] ^ xorKey);
        }
        // resolvedMembers keeps the original text until a resolver replaces it with the member it
        // finds.
        encodedNames[index] = new String(chars);
        return index;
    }

    static OutlinedBox getEntryPanel(SavedLayoutPanel panel) {
        return panel.entryPanel;
    }

    /**
     * Slot 1 starts resolved to int.class, so resolveClass returns it without calling
     * Class.forName. The other four slots hold strings, which the resolvers treat as not yet
     * resolved.
     */
    private static void initTables() {
        Object[] resolved = SavedLayoutPanel.resolvedMembers;
        resolved[0] = "";
        resolved[1] = int.class;
        encodedNames[1] = "java/lang/Integer";
        resolved[2] = "";
        resolved[3] = "";
        resolved[4] = "";
    }

    /**
     * The site's first target collects all call arguments into an Object[] and calls the invoke
     * bootstrap with the lookup, the site, the symbol and the type bound in front. That first call
     * then relinks the site. A failure while building this becomes a RuntimeException that names
     * the symbol and the type.
     */
    private static CallSite createCallSite(MethodHandles.Lookup lookup, String symbol, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, symbol, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(symbol).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Returns the same exception, so each catch block that uses it throws the original exception
     * unchanged.
     */
    private static Exception unwrap(Exception e) {
        return e;
    }

    /**
     * Returns the live list; callers that change it must call rebuildPanels for the panels to show
     * the change.
     */
    public List<SavedLayout> getEntries() {
        return this.entries;
    }

    public SavedLayoutPanel() {
        super(Strings.label(1756), false);
        this.entries = new ArrayList();
        this.fallbackIndex = new AtomicInteger(0);
        this.pageIndex = new AtomicInteger(0);
        // The child container stacks the header, the two hidden panels and the content box along
        // one axis, in the order they are added below.
        getChildContainer().setLayout(new AxisConfig(0.0, 5.0, 5000, 1, new Insets(0, 5, 0, 5)));
        getChildContainer().resize(210.0);
        ((AxisConfig) getChildContainer().getLayout()).apply();
        setX(400.0);
        resize(20.0);
        double sideWidth = (getWidth() * 0.3) + 5.0;
        OutlinedBox header = new OutlinedBox(false);
        header.setX(getWidth());
        header.resize(20.0);
        header.setLayout(new AxisConfig(2.0, 0.0, 5000, 3, new Insets(2, 0, 0, 0)));
        TextElement title = new TextElement(stringSite5(1757, 340090418861888L), IntConstants.ZERO, 1.5);
        title.setWidth(128.0);
        title.setHeight(20.0);
        title.setVisible(false);
        header.addChild(title);
        // Header row: a hidden title, a hidden text input and a field whose slider listener is
        // given that input.
        ShadowBox field = new TextPanel(stringSite6(1758, 340090418861888L), 0.35f, 6.0f, 0.0f, true);
        TextInput input = new EnterKeyHandler(this, 32, field);
        input.setText(stringSite7(1759, 340090418861888L));
        input.setWidth(232.0);
        input.setHeight(12.0);
        input.setVisible(false);
        header.addChild(input);
        field.setHeight(25.0);
        field.setWidth(12.0);
        field.getLabel().setVisible(false);
        field.setRegion(new SliderListener(this, input));
        header.addChild(field);
        getChildContainer().addChild(header);
        // entryPanel and selectedPanel start hidden and empty. They are filled only when
        // loadEntries or rebuildPanels runs.
        this.entryPanel = new OutlinedBox(false);
        this.entryPanel.setX(getWidth());
        this.entryPanel.setVisible(false);
        this.entryPanel.setLayout(new AxisConfig(0.0, 5.0, 5000, 1, new Insets(5, 0, 0, 0)));
        getChildContainer().addChild(this.entryPanel);
        this.selectedPanel = new OutlinedBox(false);
        this.selectedPanel.setX(getWidth());
        this.selectedPanel.setVisible(false);
        this.selectedPanel.setDecorated(false);
        this.selectedPanel.setLayout(new AxisConfig(0.0, 5.0, 5000, 1, new Insets(5, 0, 0, 0)));
        getChildContainer().addChild(this.selectedPanel);
        this.primaryPanel = new OutlinedBox(false);
        this.primaryPanel.setDecorated(true);
        this.secondaryPanel = new OutlinedBox(false);
        this.secondaryPanel.setDecorated(false);
        OutlinedBox content = new OutlinedBox(false);
        // The cast applies to getWidth before dividing, so this is integer division: a width of
        // 301.5 gives 301 / 3 = 100 as the left inset.
        content.setLayout(new AxisConfig(0.0, 0.0, 5000, 1, new Insets(0, (int) getWidth() / 3, 0, 0)));
        content.setX(getWidth());
        content.resize(20.0);
        content.addChild(this.primaryPanel);
        content.addChild(this.secondaryPanel);
        getChildContainer().addChild(content);
    }

    /**
     * Rebuilds both pairs from the current list without reloading or re-sorting it. Because
     * buildLayout clears first, repeated calls do not duplicate widgets.
     */
    public void rebuildPanels() {
        buildLayout(this.entries, this.entryPanel, this.primaryPanel);
        buildLayout(this.entries, this.selectedPanel, this.secondaryPanel);
    }

    /**
     * Removes every entry whose UUID text equals the given one, ignoring case. Removing through
     * the iterator avoids ConcurrentModificationException. A null argument, or an entry with a
     * null UUID, throws NullPointerException. The panels are not rebuilt here.
     */
    public void removeEntry(UUID uuid) {
        try {
            Iterator iterator = this.entries.iterator();
            while (iterator.hasNext()) {
                SavedLayout entry = (SavedLayout) iterator.next();
                try {
                    if (entry.getUuid().toString().equalsIgnoreCase(uuid.toString())) {
                        iterator.remove();
                    }
                } catch (GameException e) {
                    throw unwrap(e);
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * The first use of a slot loads the class named by its decoded text and caches it; later calls
     * return the cached Class. A loading failure becomes a RuntimeException that carries only the
     * original exception's text.
     */
    private static Class resolveClass(long key) {
        Object placeholder = null;
        int index = decodeName(key);
        Object cached = resolvedMembers[index];
        Class c;
        try {
            if (cached instanceof String) {
                c = Class.forName(encodedNames[index]);
                resolvedMembers[index] = c;
                return c;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        c = (Class) cached;
        return c;
    }

    /**
     * Matches the exact field type only; a field whose type is a subtype or supertype of the
     * requested one is not returned.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Whatever flag is passed in, the superclass always receives false.
     */
    @Override
    public void draw(boolean z) {
        super.draw(false);
    }

    // The first character of the symbol selects the kind of member handle to look up.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String symbol, MethodType type, long key) {
        char kind = symbol.charAt(0);
        Object placeholder = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // Character codes 204, 162, 99 and 107 select field access: getter, setter, static
            // getter and static setter. Every other code resolves a method.
            if (kind == 204 || kind == 162 || kind == 99 || kind == 107) {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 204) {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (kind == 162) {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (kind == 99) {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // Code 212 gives a virtual handle and 186 a static one. Any other code gives a
                // special handle, with the declaring class as the caller.
                if (kind == 212) {
                    handle = lookup.findVirtual(declaringClass, name, signature);
                } else if (kind == 186) {
                    handle = lookup.findStatic(declaringClass, name, signature);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, signature, declaringClass);
                }
            }
            // Inserts an ignored long at the last position so the handle matches a site whose
            // final parameter is the key. A getter taking (Object) becomes one taking (Object,
            // long).
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The error message names the exception class, then the field or method that was found
            // (or " null "), then the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    @Override
    public void updateLayout() {
        setActive(false);
        setEnabled(false);
        getBackground().setDecorated(false);
        CellLayout cp = StateFacade.newStateBuilder();
        setPosX((cp.getScreenWidth() / 2) - (getWidth() / 2.0) - (TaskRunner.windowPlugin.getWidth() / 2.0));
        // Vertical centering: with a screen height of 1080 and a frame height of 300, y is 540 -
        // 150 = 390.
        setPosY((cp.getScreenHeight() / 2) - (getHeight() / 2.0));
        super.updateLayout();
    }

    static OutlinedBox getPrimaryPanel(SavedLayoutPanel panel) {
        return panel.primaryPanel;
    }

    /**
     * The unchecked cast to T lets any throwable, checked ones included, be thrown without
     * declaring it. The return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Cell 0 holds the linked site. The first call links it through stringBootstrap, and a
     * LinkageError raised then is stored so that every later call rethrows it. invokeExact needs
     * the exact (int, long) to String type, which Linkage.site checks.
     */
    private static String stringSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1. A reflective failure is turned into a LinkageError by
     * failure, so later calls fail the same way.
     */
    private static MethodHandle stringBootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SavedLayoutPanel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, String and MethodType returning CallSite is the parameter shape Linkage.site expects
     * of the bootstrap it calls.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Matches the parameters of the stringSite methods, so invokeExact can pass (index, key)
     * directly.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links the same way as stringSite0, but keeps its site in cell 2, so its link and any link
     * failure are separate from the other sites.
     */
    private static String stringSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 3. loadEntries uses it for the red label shown when the stored text is empty.
     */
    private static String stringSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 4. Its result is the key that loadEntries checks on the parsed object.
     */
    private static String stringSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 5. Its result selects the member whose object holds the saved entries.
     */
    private static String stringSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in cell 6 the handle that createCallSite binds in front of each new mutable site.
     */
    private static MethodHandle invokeBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(SavedLayoutPanel.class, "", invokeBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The same parameter list as bootstrapInvoke: lookup, site, symbol, type and the packed
     * arguments, returning Object.
     */
    private static MethodType invokeBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Uses cell 7 and supplies the constructor's title text.
     */
    private static String stringSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 8 and supplies the label for the header field.
     */
    private static String stringSite6(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 9 and supplies the initial text of the header input.
     */
    private static String stringSite7(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell per site; a link failure is kept and rethrown.
    private static final class Linkage {
        /**
         * Ten cells, indexed 0 to 9. The string sites use cells 0, 2–5 and 7–9, and cells 1 and 6
         * hold the two bootstrap handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a value only in an empty cell, so threads racing on a first call
         * agree on one stored Linkage. A losing thread's value is dropped, and it returns the
         * winner's.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link keeps failing in the same way
         * instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap and requires a CallSite whose target type equals the requested type
         * in arguments[2]. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first being Lookup. The
         * bootstrap's result goes through identity for the class in arguments[2], which casts it
         * to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. An existing LinkageError cause
         * is returned as is. Otherwise the default is IncompatibleClassChangeError, and the cause
         * is set to the exception's own cause, or to the exception itself when it has none.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Like rethrow: throws any throwable unchecked, and its return type lets callers write
         * throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}
