/*
 * Keeps a set of named profiles, matched by label without regard to case, and keeps it in step
 * with a toolbar and with the collectors run over the current target view. Every add or remove
 * goes through add or remove, which update the set and the toolbar and then refresh every entry in
 * the target view. load and toJson move the set to and from a JSON array. Setting labels come from
 * the textSite helpers, which link a call site once per helper and cache any linkage failure. The
 * static part resolves classes, fields and methods from packed long descriptors and caches each
 * result in its slot.
 */
package app;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Engine {
    /**
     * The live set that getItems returns; findByName scans it in hash order, so entries have no
     * stable order.
     */
    private final Set<Profile> items = new HashSet<>();
    /**
     * When this setting is off, contains returns false and lookup with requireEnabled returns
     * null, whatever the set holds.
     */
    public BooleanSetting enabledSetting = BooleanSetting.create(this, textSite0(5153, 326174727691953L), true);
    public BooleanSetting primarySetting;
    public BooleanSetting activeSetting;
    public BooleanSetting hiddenSetting = BooleanSetting.create(this, textSite1(5154, 326174727691953L), true);
    public ColorSetting colorSetting;
    /**
     * The enabled check comes first, so a disabled engine reports no match even for a label that
     * is present.
     */
    public boolean contains(String name) {
        if (!enabledSetting.compute()) return false;
        return findByName(name)!=null;
    }
    /**
     * The refresh runs after the set and toolbar change, so the collectors see the set without
     * this item.
     */
    public void remove(Profile item) {
        items.remove(item);
        TaskRunner.toolbarPlugin.removeEntry(item);
        refreshAll();
    }
    public Set<Profile> getItems() {return items;}
    /**
     * Empties the set and the toolbar root but refreshes nothing; load relies on the adds that
     * follow to trigger refreshes.
     */
    public void clearAll() {
        getItems().clear();
        TaskRunner.toolbarPlugin.root.getRoot().getElements().clear();
    }
    /**
     * Builds a new Collector for each entry in the target view and runs it at once; an empty view
     * does no work.
     */
    public void refreshAll() {
        if (Game.getTargetView().isEmpty()) return;
        for (Object sprite : Game.getTargetView().entries()) {
            new Collector(sprite).collect();
        }
    }
    public Profile find(String name) {
        return lookup(name,true);
    }
    /**
     * False both when no profile matches the creature's name and when the engine is disabled,
     * since find requires the enabled setting.
     */
    public boolean isEnabledFor(Creature sprite) {
        Profile treatmentEntry = find(sprite.getName());
        return treatmentEntry != null && treatmentEntry.getEnabled();
    }
    public boolean containsEntry(Creature sprite) {
        return contains(sprite.getName());
    }

    /**
     * Adding replaces any profile whose label matches ignoring case, so adds made through here
     * leave at most one profile per label.
     */
    public void add(Profile item) {
        Profile entry = findByName(item.getLabel());
        if (entry!=null) {items.remove(entry);
        }
        items.add(item);
        TaskRunner.toolbarPlugin.addEntry(item);
        refreshAll();
    }
    /**
     * Static and shared by every Engine; it starts at 0 and the static initializer changes it.
     */
    private static int state = 0;
    public static void setState(int s) { state = s;}
    public static int getState() {return state;}
    /**
     * With state 0 this returns 42. The static initializer then sets state to 77, and after that
     * it returns 0.
     */
    public static int computeCode() {
        int f = getState();
        if (f == 0) return 42;
        return 0;
    }
    /**
     * Each element goes through add, so every accepted entry updates the toolbar and refreshes the
     * target view once.
     */
    public void load(JsonArray root) {
        // An empty array returns before clearAll, so loading an empty array keeps the current
        // profiles.
        if (root.size() == 0) return;
        // Clearing happens only once the array has at least one element, even if every element
        // later turns out to be malformed.
        clearAll();
        for (int i = 0; i<root.size();i++) {
            try {
                JsonElement el = root.get(i);
                // Elements that are not JSON objects are skipped, as are elements whose
                // Profile.fromJson or add throws.
                if (!el.isJsonObject() || el.isJsonNull()) continue;
                add(Profile.fromJson( el.getAsJsonObject()));
            } catch (Exception e) {
                // malformed entries are skipped
            }
        }
        // Runs once after the loop, and is reached whether or not any element was accepted.
        Preferences.getModule(ToggleWidget2.class).setUp();
    }
    /**
     * Toggles the entity under the filter view. Nothing happens on a miss, a dead entity or one
     * without the default tag; otherwise an existing profile with its name is removed, or a new
     * one is added.
     */
    public void importFromSession() {
        HitResult hit = Game.getFilterView();
        if (hit.isMiss()) return;
        Entity target = hit.getEntity();
        if (target.isDead()) return;
        if (!target.hasTag(LinkConfig.defaultTag)) return;
        String name = new Candidate(target).getName();
        Profile existing = findByName(name);
        // A match removes the profile and returns, so a second import of the same entity undoes
        // the first.
        if (existing != null) {
            remove(existing);
            return;
        }
        Profile item = new Profile(name, name);
        add(item);
    }
    /**
     * With requireEnabled false the enabled setting is ignored, so callers can read profiles while
     * the engine is off.
     */
    public Profile lookup(String name,boolean requireEnabled) {
        if (!enabledSetting.compute() && requireEnabled) return null;
        Profile entry = findByName(name);
        if (entry == null) return null;
        return entry;
    }
    /**
     * A linear scan that returns the first label equal to name ignoring case, or null when nothing
     * matches.
     */
    public Profile findByName(String name) {
        for(Profile entry : items) {
            if (entry.getLabel().equalsIgnoreCase(name)) {
                return entry;
            }
        }
        return null;
    }
    /**
     * Writes one element per profile, in the set's iteration order, so the array order can change
     * between runs.
     */
    public JsonArray toJson() {
        JsonArray root = new JsonArray();
        for(Profile item : getItems()) {
            root.add(item.toJson());
        }
        return root;
    }
    /**
     * The setting labels come through the textSite helpers, so building the first Engine links
     * their call sites.
     */
    public Engine() {
        primarySetting = BooleanSetting.createLabeled(this, textSite2(5155, 326174727691953L),false,textSite3(5156, 326174727691953L));
        activeSetting = BooleanSetting.createLabeled(this, textSite4(5157, 326174727691953L),true,textSite5(5158, 326174727691953L));
        colorSetting = ColorSetting.create(this, textSite6(5159, 326174727691953L),new Color(244, 66, 66));
        // The updater is registered on the root reached through primarySetting's holder, together
        // with that root's listener.
        EventListener bus = primarySetting.getHolder().getRoot().getListener();
        primarySetting.getHolder().getRoot().addUpdater(new ForwardingUpdater(this,bus));
    }

    /**
     * One slot per descriptor index. A slot holds a String until it is resolved, then a Class,
     * Field or Method; resolved slots are no longer decoded.
     */
    private static final Object[] cache = new Object[0x5];
    /**
     * Decoded text per slot, filled by decodeIndex; once a slot is filled, decodeIndex returns
     * without decoding again.
     */
    private static final String[] decodedNames = new String[0x5];

    // Decodes the cached string whose slot is packed into the top bits of the descriptor.
    private static int decodeIndex(long site) {
        // The bits above bit 45 give the slot; a value of 3 there selects cache[3] and
        // decodedNames[3].
        int index = (int) (site >>> 46);
        if (decodedNames[index] != null) return index;
        // Slots already holding a Class, Field or Method need no decoding, so the index is
        // returned as is.
        if (!(cache[index] instanceof String)) return index;
        // Six bits starting at bit 42 choose a seed from the table below; any value the table does
        // not list falls to the default.
        int typed = (int) (site >>> 42 & 0x3fL);
        int seed;
        switch (typed) {
            case 0x0: seed = 0x21; break;
            case 0x1: seed = 0x2a; break;
            case 0x2: seed = 0x2b; break;
            case 0x3: seed = 0x6; break;
            case 0x4: seed = 0x39; break;
            case 0x5: seed = 0x23; break;
            case 0x6: seed = 0xb; break;
            case 0x7: seed = 0x3f; break;
            case 0x8: seed = 0x3c; break;
            case 0x9: seed = 0x30; break;
            case 0xa: seed = 0x7; break;
            case 0xb: seed = 0x1a; break;
            case 0xc: seed = 0x10; break;
            case 0xd: seed = 0x19; break;
            case 0xe: seed = 0x25; break;
            case 0xf: seed = 0x1c; break;
            case 0x10: seed = 0x2f; break;
            case 0x11: seed = 0x29; break;
            case 0x12: seed = 0x16; break;
            case 0x13: seed = 0x1b; break;
            case 0x14: seed = 0x38; break;
            case 0x15: seed = 0x8; break;
            case 0x16: seed = 0x0; break;
            case 0x17: seed = 0x35; break;
            case 0x18: seed = 0x1d; break;
            case 0x19: seed = 0x12; break;
            case 0x1a: seed = 0x3d; break;
            case 0x1b: seed = 0x27; break;
            case 0x1c: seed = 0x14; break;
            case 0x1d: seed = 0x1e; break;
            case 0x1e: seed = 0x22; break;
            case 0x1f: seed = 0x11; break;
            case 0x20: seed = 0x31; break;
            case 0x21: seed = 0x3e; break;
            case 0x22: seed = 0x2e; break;
            case 0x23: seed = 0x3a; break;
            case 0x24: seed = 0x1f; break;
            case 0x25: seed = 0x28; break;
            case 0x26: seed = 0xc; break;
            case 0x27: seed = 0x4; break;
            case 0x28: seed = 0x3b; break;
            case 0x29: seed = 0x2c; break;
            case 0x2a: seed = 0x36; break;
            case 0x2b: seed = 0x33; break;
            case 0x2c: seed = 0x37; break;
            case 0x2d: seed = 0xd; break;
            case 0x2e: seed = 0xa; break;
            case 0x2f: seed = 0x15; break;
            case 0x30: seed = 0x2d; break;
            case 0x31: seed = 0x32; break;
            case 0x32: seed = 0x1; break;
            case 0x33: seed = 0xe; break;
            case 0x34: seed = 0x9; break;
            case 0x35: seed = 0x3; break;
            case 0x36: seed = 0x20; break;
            case 0x37: seed = 0x18; break;
            case 0x38: seed = 0x13; break;
            case 0x39: seed = 0x34; break;
            case 0x3a: seed = 0x17; break;
            case 0x3b: seed = 0x5; break;
            case 0x3c: seed = 0x2; break;
            case 0x3d: seed = 0x26; break;
            case 0x3e: seed = 0x24; break;
            default: seed = 0xf;
        }
        // The low 42 bits give six 7-bit groups, read from bit 35 down to bit 0. Each group minus
        // the seed is kept in 0..127; for a group of 5 and a seed of 9, 5 - 9 = -4 becomes 124.
        int[] keys = new int[0x6];
        for (int k = 0; k < 0x6; k++) {
            int offset = 0x7 * (0x5 - k);
            int value = (int) (site >>> offset & 0x7fL) - seed;
            if (value < 0) value += 0x80;
            keys[k] = value;
        }
        char[] characters = ((String) cache[index]).toCharArray();
        // Characters are XORed with the keys in turn. The first zero key stops the loop, so the
        // rest of the text stays as stored.
        for (int k = 0; k < characters.length; k++) {
            int key = keys[k % keys.length];
            if (key == 0) break;
            characters[k] ^= (char) key;
        }
        // Cached before returning, so resolveClass, resolveField and resolveMethod can read
        // decodedNames[index] straight away.
        decodedNames[index] = new String(characters);
        return index;
    }

    /**
     * Cell 0 holds the call site for this helper. It is linked once through Linkage.site, and a
     * LinkageError is stored so later calls rethrow it instead of linking again.
     */
    private static String textSite0(int index, long site) {
        Object instance = Linkage.cells.get(0x0);
        if (instance == null) {
            try {
                // The type (int, long) -> String passed here must equal the returned site's target
                // type, or Linkage.site throws WrongMethodTypeException.
                instance = Linkage.keep(0x0, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                instance = Linkage.keep(0x0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String shape, which the casts and the
            // return type supply.
            return (String) ((CallSite) ((Linkage) instance).get()).getTarget().invokeExact(index, site);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows any throwable, checked ones included, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static bootstrap handle; a reflective failure is turned into a
     * LinkageError so every later call throws the same error.
     */
    private static MethodHandle bootstrapHandle0() {
        Object instance = Linkage.cells.get(0x1);
        if (instance == null) {
            try {
                instance = Linkage.keep(0x1, MethodHandles.lookup().findStatic(Engine.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException error) {
                instance = Linkage.keep(0x1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                instance = Linkage.keep(0x1, null, error);
            }
        }
        return (MethodHandle) ((Linkage) instance).get();
    }

    /**
     * The standard bootstrap shape: a lookup, a name and a MethodType, returning a CallSite.
     */
    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType bootstrapType1() {
        return MethodType.methodType(String.class, new Class<?>[] {(int.class), (long.class)});
    }

    /**
     * Works like textSite0 but uses cell 2; each helper has its own cell and its own call site.
     */
    private static String textSite1(int index, long site) {
        Object instance = Linkage.cells.get(0x2);
        if (instance == null) {
            try {
                instance = Linkage.keep(0x2, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                instance = Linkage.keep(0x2, null, error);
            }
        }
        try {
            return (String) ((CallSite) ((Linkage) instance).get()).getTarget().invokeExact(index, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 3.
     */
    private static String textSite2(int index, long site) {
        Object instance = Linkage.cells.get(0x3);
        if (instance == null) {
            try {
                instance = Linkage.keep(0x3, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                instance = Linkage.keep(0x3, null, error);
            }
        }
        try {
            return (String) ((CallSite) ((Linkage) instance).get()).getTarget().invokeExact(index, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 4.
     */
    private static String textSite3(int index, long site) {
        Object instance = Linkage.cells.get(0x4);
        if (instance == null) {
            try {
                instance = Linkage.keep(0x4, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                instance = Linkage.keep(0x4, null, error);
            }
        }
        try {
            return (String) ((CallSite) ((Linkage) instance).get()).getTarget().invokeExact(index, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 5.
     */
    private static String textSite4(int index, long site) {
        Object instance = Linkage.cells.get(0x5);
        if (instance == null) {
            try {
                instance = Linkage.keep(0x5, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                instance = Linkage.keep(0x5, null, error);
            }
        }
        try {
            return (String) ((CallSite) ((Linkage) instance).get()).getTarget().invokeExact(index, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 6.
     */
    private static String textSite5(int index, long site) {
        Object instance = Linkage.cells.get(0x6);
        if (instance == null) {
            try {
                instance = Linkage.keep(0x6, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                instance = Linkage.keep(0x6, null, error);
            }
        }
        try {
            return (String) ((CallSite) ((Linkage) instance).get()).getTarget().invokeExact(index, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern with cell 7.
     */
    private static String textSite6(int index, long site) {
        Object instance = Linkage.cells.get(0x7);
        if (instance == null) {
            try {
                instance = Linkage.keep(0x7, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1()), null);
            } catch (LinkageError error) {
                instance = Linkage.keep(0x7, null, error);
            }
        }
        try {
            return (String) ((CallSite) ((Linkage) instance).get()).getTarget().invokeExact(index, site);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Fills the slots before any descriptor is resolved; the static initializer calls this first.
     */
    private static void initStrings() {
        Object[] slots = cache;
        slots[0x0] = "";
        // Class.forName cannot load a primitive type, so slot 1 holds int.class directly and its
        // decoded text is set so decodeIndex skips it.
        slots[0x1] = int.class;
        decodedNames[0x1] = "java/lang/Integer";
        slots[0x2] = "";
        slots[0x3] = "";
        slots[0x4] = "";
    }

    static {
        // initStrings must come first, because every resolution reads cache and decodedNames.
        initStrings();
        if (computeCode() != 0) setState(77);
    }

    /**
     * An immutable pair of a value or a LinkageError, stored in one of nine cells shared by all
     * helpers.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(0x9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first value stored. When two threads race, both get back the
         * winner's Linkage, not necessarily their own.
         */
        static Linkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        /**
         * A stored error is rethrown on every access, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Errors from the bootstrap propagate unchanged; other throwables become
         * BootstrapMethodError, as do results that are not call sites.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the requested MethodType, since arguments run lookup, name,
                // type.
                if (!((CallSite) result).getTarget().type().equals(arguments[0x2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 0x2
                        || bootstrap.type().parameterType(0x0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[0x2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, or returns its cause when that
         * cause is already a LinkageError.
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
            // The cause is kept so the original failure shows in the stack trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * T is inferred as an unchecked type, so checked throwables leave callers with no throws
         * clause; the RuntimeException return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            @SuppressWarnings("unchecked")
            T cast = (T) thrown;
            throw cast;
        }
    }

    /**
     * The site starts pointing at a collector that packs every argument into an Object[] and calls
     * the bootstrapHandle1 method with lookup, site, name and type bound in front.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // asCollector gathers all of the site's parameters, so the first call hands them over
            // unchanged as one array.
            MethodHandle bootstrapper = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0x0, lookup, site, name, type);
            // explicitCastArguments makes the collector match the site's exact type, which
            // setTarget requires.
            site.setTarget(MethodHandles.explicitCastArguments(bootstrapper, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    // First call through a site: resolves the real member, rebinds the site and invokes it.
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        // The last argument is always the long descriptor; resolveHandle uses it to pick the
        // member.
        try {
            MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
            // After rebinding, later calls through the site go straight to the resolved handle,
            // and this method only runs on the first call.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call is still done here, spreading the packed arguments back into the
            // resolved handle.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 caches the handle the bootstrap collectors call; failures are stored like those of
     * bootstrapHandle0.
     */
    private static MethodHandle bootstrapHandle1() {
        Object instance = Linkage.cells.get(0x8);
        if (instance == null) {
            try {
                instance = Linkage.keep(0x8, MethodHandles.lookup().findStatic(Engine.class, "", bootstrapType2()), null);
            } catch (ReflectiveOperationException error) {
                instance = Linkage.keep(0x8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                instance = Linkage.keep(0x8, null, error);
            }
        }
        return (MethodHandle) ((Linkage) instance).get();
    }

    /**
     * Matches dispatch's signature: lookup, site, name, type and the packed arguments.
     */
    private static MethodType bootstrapType2() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    // The first character of the site name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long descriptor) {
        // Four characters select field access and the rest select method access; an empty name
        // would throw at charAt.
        char kind = name.charAt(0x0);
        Method member = null;
        Field field = null;
        try {
            MethodHandle result;
            switch (kind) {
            // These four characters read a field through resolveField and choose getter, setter,
            // static getter or static setter.
            case 'i': case 'Ì': case '£': case 'u':
                field = resolveField(descriptor);
                Class<?> holder = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                switch (kind) {
                case 'i':
                    result = lookup.findGetter(holder, fieldName, fieldType);
                    break;
                case 'Ì':
                    result = lookup.findSetter(holder, fieldName, fieldType);
                    break;
                case '£':
                    result = lookup.findStaticGetter(holder, fieldName, fieldType);
                    break;
                default:
                    result = lookup.findStaticSetter(holder, fieldName, fieldType);
                    break;
                }
                break;
            default:
                // The method branch maps 'ò' to a virtual call and 'v' to a static call; any other
                // character gets findSpecial with owner as the caller class.
                member = resolveMethod(descriptor);
                Class<?> owner = member.getDeclaringClass();
                String methodName = member.getName();
                MethodType methodType = MethodType.methodType(member.getReturnType(), member.getParameterTypes());
                switch (kind) {
                case 'ò':
                    result = lookup.findVirtual(owner, methodName, methodType);
                    break;
                case 'v':
                    result = lookup.findStatic(owner, methodName, methodType);
                    break;
                default:
                    result = lookup.findSpecial(owner, methodName, methodType, owner);
                    break;
                }
            }
            // The trailing long descriptor is dropped, so the member handle fits the site type,
            // which still carries it.
            return MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the field or method found before the failure, or " null " if
            // resolution itself failed.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : member != null ? member.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * A slot is loaded with Class.forName once, then the Class replaces the String, so the next
     * call returns the cached Class.
     */
    private static Class<?> resolveClass(long descriptor) {
        int index = decodeIndex(descriptor);
        Object cached = cache[index];
        if (cached instanceof String) {
            try {
                Class<?> resolved = Class.forName(decodedNames[index]);
                cache[index] = resolved;
                return resolved;
            } catch (Exception e) {
                // Only the exception text is kept; the original exception is not chained as a
                // cause.
                throw new RuntimeException(e.toString());
            }
        }
        return (Class<?>) cached;
    }

    // Decoded layout: owner id, field name and type id separated by '\b'; ids are base 36.
    private static Field resolveField(long descriptor) {
        // Owner and type ids are parsed as base-36 longs and passed back in as descriptors, so
        // each one is a slot of its own.
        int index = decodeIndex(descriptor);
        Object cached = cache[index];
        if (cached instanceof String) {
            String blob = decodedNames[index];
            int cursor = blob.indexOf('\010');
            Class<?> owner = resolveClass(Long.parseLong(blob.substring(0x0, cursor), 0x24));
            int next = blob.indexOf('\010', cursor + 0x1);
            String name = blob.substring(cursor + 0x1, next);
            Class<?> type = resolveClass(Long.parseLong(blob.substring(next + 0x1), 0x24));
            // Checks the fields each class declares, then its interfaces depth first, then its
            // superclass, until java.lang.Object is reached.
            Class<?> scan = owner;
            while (true) {
                Field declared = findDeclaredField(scan, name, type);
                if (declared != null) {
                    cache[index] = declared;
                    return declared;
                }
                Class<?>[] interfaces = scan.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        // Interfaces are searched before moving to the superclass, so an interface
                        // field wins over one declared higher in the class chain.
                        Field inherited = findInheritedField(interfaces[i], name, type);
                        if (inherited != null) {
                            cache[index] = inherited;
                            return inherited;
                        }
                    }
                }
                // Throws only once java.lang.Object's own fields and interfaces have been checked.
                if (scan.getName().equals("java.lang.Object")) {
                    throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name).toString());
                }
                scan = scan.getSuperclass();
                // A null superclass, as for an interface owner, continues the scan from the class
                // of a fixed descriptor.
                if (scan == null) {
                    scan = resolveClass(259553830289837L);
                }
            }
        }
        return (Field) cached;
    }

    // Decoded layout: owner id, method name, parameter type ids and return type id separated by '\b'.
    private static Method resolveMethod(long descriptor) {
        // Each type token, the last included, must be followed by '\b', or substring fails; the
        // last token is the return type.
        int index = decodeIndex(descriptor);
        Object cached = cache[index];
        if (cached instanceof String) {
            String blob = decodedNames[index];
            int cursor = blob.indexOf('\010');
            Class<?> owner = resolveClass(Long.parseLong(blob.substring(0x0, cursor), 0x24));
            int next = blob.indexOf('\010', cursor + 0x1);
            String name = blob.substring(cursor + 0x1, next);
            // Counts separators after the name to get the number of type tokens. For
            // "Own\bname\bP\bR\b" this gives 2 tokens, so one parameter.
            int marker = -0x1;
            int scan = next;
            do {
                marker++;
                if ((scan = blob.indexOf('\010', scan + 0x1)) <= -0x1) break;
            } while (true);
            // One token is the return type, so the parameter array holds marker - 1 classes; zero
            // tokens makes this negative and throws.
            Class<?>[] parameters = new Class[marker - 0x1];
            Class<?> returnType = null;
            int mark = next + 0x1;
            // Every token is resolved into returnType, but only the first marker - 1 are stored as
            // parameters, so the last one stays the return type.
            for (int k = 0; k < marker; k++) {
                int nextToken = blob.indexOf('\010', mark);
                returnType = resolveClass(Long.parseLong(blob.substring(mark, nextToken), 0x24));
                if (k < parameters.length) {
                    parameters[k] = returnType;
                }
                mark = nextToken + 0x1;
            }
            // First pass: methods declared on the owner and its superclasses; a hit is cached in
            // place of the String.
            Class<?> scan2 = owner;
            while (true) {
                Method declared = findDeclaredMethod(scan2, name, returnType, parameters.length, parameters);
                if (declared != null) {
                    cache[index] = declared;
                    return declared;
                }
                if (scan2.getName().equals("java.lang.Object")) {
                    break;
                }
                // A null superclass ends the first pass; the class resolved here is not used.
                if ((scan2 = scan2.getSuperclass()) == null) {
                    resolveClass(259553830289837L);
                    break;
                }
            }
            // Second pass: interfaces of each class in the chain, each searched depth first.
            Class<?> scan3 = owner;
            while (true) {
                Class<?>[] interfaces;
                if ((interfaces = scan3.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method declared = findInheritedMethod(interfaces[i], name, returnType, parameters.length, parameters);
                        if (declared != null) {
                            cache[index] = declared;
                            return declared;
                        }
                    }
                }
                if (scan3.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((scan3 = scan3.getSuperclass()) == null) {
                    scan3 = resolveClass(259553830289837L);
                }
            }
            // Reached only when neither pass finds a match; the message lists owner, return type,
            // name and parameters.
            StringBuffer messageBuilder = new StringBuffer();
            messageBuilder.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int writeIndex = 0;
            while (writeIndex < parameters.length) {
                messageBuilder.append(parameters[writeIndex].getName());
                writeIndex++;
                if (writeIndex < parameters.length) {
                    messageBuilder.append(", ");
                }
            }
            messageBuilder.append(')');
            throw new RuntimeException(messageBuilder.toString());
        }
        return (Method) cached;
    }

    /**
     * The field's type must be the same Class object; a subtype or supertype does not match.
     */
    private static Field findDeclaredField(Class<?> holder, String name, Class<?> type) {
        Field[] fields = holder.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Name, return type and every parameter type must be identical Class objects; a covariant
     * return or a wider parameter does not match.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] expected) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != count) continue;
            boolean matched = true;
            for (int j = 0; j < count; j++) {
                if (parameters[j] != expected[j]) {
                    matched = false;
                    break;
                }
            }
            if (matched) return method;
        }
        return null;
    }

    /**
     * Depth first: the class's own fields, then each interface in declaration order, returning the
     * first match.
     */
    private static Field findInheritedField(Class<?> owner, String name, Class<?> type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) return field;
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field inherited = findInheritedField(interfaces[i], name, type);
                if (inherited != null) return inherited;
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findInheritedField, using the exact matching of
     * findDeclaredMethod.
     */
    private static Method findInheritedMethod(Class<?> owner, String name, Class<?> returnType, int count, Class<?>[] expected) {
        Method method = findDeclaredMethod(owner, name, returnType, count, expected);
        if (method != null) return method;
        Class<?>[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = findInheritedMethod(interfaces[i], name, returnType, count, expected);
                if (inherited != null) return inherited;
            }
        }
        return null;
    }
}
