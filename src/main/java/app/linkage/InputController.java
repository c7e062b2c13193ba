/*
 * Routes keyboard and mouse presses to a list of bindings, cancelling any event whose code a
 * binding holds, and keeps toggle, list and key settings that loadSettings fills from a remote
 * fetch or from a fallback settings object. Every label and key name given to those settings comes
 * from a string helper that links its call site once, keeps it in a shared cell array, and calls
 * it with its own site number and a 64-bit key. The bootstrap and invokeLinked methods form a call
 * site that replaces its own target: on the first call it resolves a class, field or method from a
 * keyed, XOR-decoded table, installs a direct handle and runs it, so later calls skip the lookup.
 * Static initialization must fill those tables before any instance is built, because instance
 * field initializers already call the string helpers.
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Stream;

/**
 * Instances hold their own settings objects, while the two static tables and the linkage cell
 * array are shared by all instances and filled once per class load.
 */
public class InputController {
    /**
     * Bindings checked by onKey and onMouse; the constructor builds this as a fixed-size list
     * holding only fallbackBinding, so modifier is never consulted when deciding whether to cancel
     * an event.
     */
    private final List<Selection> bindings;
    /**
     * Set by loadSettings when loading threw; while it is set, loadSettings skips registering the
     * sync callback on leftButton.
     */
    private boolean degraded;
    private final ResourceKey pointer;
    private final ResourceKey keyboard;
    private final BooleanSetting mouseButton;
    /**
     * Decoded text per table slot, indexed by the top bits of a key; a null slot means the
     * matching callSiteCache entry has not been decoded yet.
     */
    private static final String[] decodedStrings;
    private final BooleanSetting wheel;
    private final BooleanSetting scroll;
    private final Selection fallbackBinding;
    /**
     * Created with the instance and only handed out by getKeyState in this class.
     */
    private final KeyState keyState = new KeyState();
    private final ListSetting axes;
    private final ResourceKey joystick;
    /**
     * Null until loadSettings or getSettings assigns it.
     */
    private ClientSettings settings;
    private final ResourceKey virtualKeys;
    private final BooleanSetting middle;
    private final Selection modifier;
    /**
     * Per-slot cache shared by the resolvers: a String before first use, then the Class, Field or
     * Method resolved from it; it is created before the static block runs, which fills it.
     */
    private static final Object[] callSiteCache = new Object[5];
    private final BooleanSetting rightButton;
    /**
     * Static flag read by isTesting and, negated, by isLive; shared by every instance.
     */
    private static boolean testing;
    /**
     * Runs before the constructor body, so the static tables must already be filled when the first
     * instance is created; the default false is later overwritten by loadSettings.
     */
    private final BooleanSetting escape = BooleanSetting.createLabeled(null, stringSite6599(300420197755738L), false, stringSite6600(300420197755738L));
    private final ResourceKey gamepad;
    private final BooleanSetting leftButton;
    private final BooleanSetting confirm;
    private final ListSetting triggers;

    public Selection getModifier() {
        return this.modifier;
    }

    public ResourceKey getGamepad() {
        return this.gamepad;
    }

    public ResourceKey getVirtualKeys() {
        return this.virtualKeys;
    }

    public ResourceKey getJoystick() {
        return this.joystick;
    }

    public BooleanSetting getConfirm() {
        return this.confirm;
    }

    /**
     * True after loadSettings caught an exception, until a later call clears it.
     */
    public boolean isDegraded() {
        return this.degraded;
    }

    public ClientSettings getSettings() {
        // Creates a default-filled settings object on first call when loadSettings has not yet
        // assigned one.
        if (this.settings == null) {
            ClientSettings created = new ClientSettings();
            created.applyDefaults();
            this.settings = created;
        }
        return this.settings;
    }

    public BooleanSetting getWheel() {
        return this.wheel;
    }

    public ListSetting getAxes() {
        return this.axes;
    }

    public BooleanSetting getMouseButton() {
        return this.mouseButton;
    }

    public void onMouse(MouseEvent event) {
        // Releases are ignored; only presses can be cancelled.
        if (!event.getButtonState()) {
            return;
        }
        // Mouse buttons share the key code space, shifted below zero.
        int button = -100 + event.getButton();
        // For example, button 0 becomes -100 and button 2 becomes -98, codes that onKey never
        // checks because it drops any key code at or below zero.
        for (Selection binding : this.bindings) {
            // There is no break, so each matching binding sets the cancel flag on the event.
            if (!binding.containsValue(button)) continue;
            event.setCancelled(true);
        }
    }

    public ListSetting getTriggers() {
        return this.triggers;
    }

    public BooleanSetting getRightButton() {
        return this.rightButton;
    }

    /**
     * Builds settings in dependency order: resource keys are created before the list settings that
     * take them, and both bindings receive this while the object is still being constructed.
     */
    public InputController() {
        this.middle = BooleanSetting.createLabeled(null, stringSite6601(300420197755738L), true, stringSite6602(300420197755738L));
        this.leftButton = BooleanSetting.createLabeled(null, stringSite6603(300420197755738L), true, stringSite6604(300420197755738L));
        this.confirm = BooleanSetting.createLabeled(null, stringSite6605(300420197755738L), true, stringSite6606(300420197755738L));
        this.mouseButton = BooleanSetting.createLabeled(null, stringSite6607(300420197755738L), false, stringSite6608(300420197755738L));
        // Receives this before modifier and bindings are assigned; any field assigned after this
        // line is still null if the binding reads it while it is being constructed.
        this.fallbackBinding = new FallbackInputBinding(this);
        this.keyboard = new ResourceKey(stringSite6609(300420197755738L));
        this.virtualKeys = new ResourceKey(stringSite6610(300420197755738L));
        // virtualKeys is passed twice, followed by keyboard; both keys must be created above this
        // line, otherwise null would be passed.
        this.triggers = ListSetting.create(null, stringSite6611(300420197755738L), this.virtualKeys, this.virtualKeys, this.keyboard);
        this.joystick = new ResourceKey(stringSite6612(300420197755738L));
        this.gamepad = new ResourceKey(stringSite6613(300420197755738L));
        this.pointer = new ResourceKey(stringSite6614(300420197755738L));
        // joystick is passed twice, followed by gamepad and pointer, so all three keys must exist
        // before this call.
        this.axes = ListSetting.create(null, stringSite6615(300420197755738L), this.joystick, this.joystick, this.gamepad, this.pointer);
        this.rightButton = BooleanSetting.createLabeled(null, stringSite6616(300420197755738L), true, stringSite6617(300420197755738L));
        this.wheel = BooleanSetting.createLabeled(null, stringSite6618(300420197755738L), true, stringSite6619(300420197755738L));
        this.scroll = BooleanSetting.createLabeled(null, stringSite6620(300420197755738L), true, stringSite6621(300420197755738L));
        this.modifier = new ModifierInputBinding(this);
        // Must come after fallbackBinding is assigned or the list would hold null; Arrays.asList
        // returns a fixed-size list, so adding or removing bindings later throws.
        this.bindings = Arrays.asList(this.fallbackBinding);
        this.degraded = false;
    }

    public KeyState getKeyState() {
        return this.keyState;
    }

    /**
     * True exactly when the static testing flag is off.
     */
    public static boolean isLive() {
        return !InputController.isTesting();
    }

    public BooleanSetting getMiddle() {
        return this.middle;
    }

    /**
     * Replaces the held settings from a fetch, falls back when the result is missing or
     * unsuccessful, and then copies the loaded values into the toggles and bindings.
     */
    public void loadSettings() {
        try {
            // Any exception from the fetch, the fallback call or the cast below goes to the catch
            // block.
            ApiResult result = LicenseClient.getInstance().fetch(ConnectionMode.ONLINE);
            // Cleared before the result is examined, so a failure from an earlier call does not
            // stick once a later call gets this far.
            this.degraded = false;
            if (result == null || !result.isSuccessful()) {
                // Fallback path: takes the shared instance and hands it to execute in the same
                // connection mode.
                this.settings = ClientSettings.instance;
                LicenseClient.getInstance().execute(ConnectionMode.ONLINE, this.settings);
            } else {
                // Casts the result data to ClientSettings; data of any other type throws
                // ClassCastException, which the catch block handles.
                this.settings = (ClientSettings) result.getData();
            }
        } catch (Exception e) {
            // Resets whichever settings object is currently held to its defaults and marks the
            // controller as degraded.
            this.settings.applyDefaults();
            this.degraded = true;
        }
        // These copies run after both the success and the failure path, so the toggles mirror the
        // held settings in either case.
        this.escape.setValue(this.settings.getAutoLogin());
        this.leftButton.setValue(this.settings.getShowUsername());
        this.middle.setValue(this.settings.getShowServer());
        this.confirm.setValue(this.settings.getPartyShowTarget());
        this.mouseButton.setValue(this.settings.getInventoryPrivacy());
        // A null keybind leaves the current binding as it was.
        if (this.settings.getPingKeybind() != null) {
            this.fallbackBinding.setBinding(this.settings.getPingKeybind(), false);
        }
        if (this.settings.getInventoryKeybind() != null) {
            this.modifier.setBinding(this.settings.getInventoryKeybind(), false);
        }
        // Only leftButton receives a callback, which asks the network dispatcher to sync; one is
        // added each time this method completes without degradation.
        if (!this.degraded) {
            Stream.of(this.leftButton).forEach(setting -> setting.addCallback(() -> NetworkClient.getInstance().getDispatcher().sync()));
        }
    }

    public ResourceKey getKeyboard() {
        return this.keyboard;
    }

    /**
     * Changes a static flag, so it affects isLive and isTesting for every instance.
     */
    public static void setTesting(boolean value) {
        testing = value;
    }

    public BooleanSetting getScroll() {
        return this.scroll;
    }

    public static boolean isTesting() {
        return testing;
    }

    public BooleanSetting getLeftButton() {
        return this.leftButton;
    }

    public void onKey(KeyEvent event) {
        // Key codes at or below zero and key releases are ignored.
        if (event.getKey() <= 0 || !event.isDown()) {
            return;
        }
        // While any screen is open, keys pass through untouched.
        if (Game.getBlendView().getCurrentScreen() != null) {
            return;
        }
        // Each binding holding the key sets the cancel flag; there is no break.
        for (Selection binding : this.bindings) {
            if (!binding.containsValue(event.getKey())) continue;
            event.setCancelled(true);
        }
    }

    public BooleanSetting getEscape() {
        return this.escape;
    }

    public Selection getFallbackBinding() {
        return this.fallbackBinding;
    }

    public ResourceKey getPointer() {
        return this.pointer;
    }

    static {
        // Allocated here, after callSiteCache, because initStringTable writes into both arrays;
        // decryptStringCell indexes them alike, so they need the same length.
        decodedStrings = new String[5];
        // Must run before any instance exists, since instance field initializers call the string
        // helpers that read these tables.
        initStringTable();
        if (!InputController.isLive()) {
            InputController.setTesting(true);
        }
    }

    /**
     * Seeds the cache: slot 1 holds a Class together with its decoded text, so decryptStringCell
     * returns early for it and resolveClass returns the stored class; slots holding a String are
     * decoded on first use.
     */
    private static void initStringTable() {
        Object[] cache = InputController.callSiteCache;
        cache[0] = "";
        cache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Runs on the first call through a site made by bootstrap; the arguments arrive collected in
     * an array whose last element is the Long key used to resolve the member.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] objectArray) {
        try {
            MethodHandle methodHandle = InputController.resolveHandle(lookup, mutableCallSite, string, methodType, (Long)objectArray[objectArray.length - 1]);
            // Installs the resolved handle as the site's target so later calls go straight to it;
            // explicitCastArguments adapts boxing and reference casts to the site's type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
            // Spreads the collected array back into positional arguments for this first call; the
            // key is still passed and is swallowed by the argument that resolveHandle adds.
            return methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable, checked or not, without wrapping it.
            throw InputController.rethrowUnchecked(throwable);
        }
    }

    /**
     * Turns a keyed member into a handle whose parameter list ends with an extra long, so it fits
     * a site that passes the key as its last argument.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long l) {
        // The first character of the call-site name selects the member kind and the way it is accessed.
        char kind = string.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle;
            // These four kinds name fields; any other kind names a method.
            if (kind != '\u00ba' && kind != 'L' && kind != '\u00f0' && kind != 'T') {
                method = InputController.resolveMethod(l);
                Class<?> owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'k') {
                    methodHandle = lookup.findVirtual(owner, name, memberType);
                } else if (kind == '\u00c4') {
                    methodHandle = lookup.findStatic(owner, name, memberType);
                } else {
                    methodHandle = lookup.findSpecial(owner, name, memberType, owner);
                }
            } else {
                field = InputController.resolveField(l);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type = field.getType();
                if (kind == '\u00ba') {
                    methodHandle = lookup.findGetter(owner, name, type);
                } else if (kind == 'L') {
                    methodHandle = lookup.findSetter(owner, name, type);
                } else if (kind == '\u00f0') {
                    methodHandle = lookup.findStaticGetter(owner, name, type);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, name, type);
                }
            }
            // Adds a long at the site's last position so the handle accepts the key and ignores
            // it; for a site with three parameters ending in the key, the long is inserted at
            // position 2.
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception e) {
            // Names the field or method if one was resolved before the failure, or null when the
            // resolution itself threw.
            throw new RuntimeException(e.getClass().getName() + " : " + (null != field ? field.toString() : (null != method ? method.toString() : " null ")) + " : " + e.toString());
        }
    }

    /**
     * Looks up, once, a static method of this class with the shape from bootstrapType0 and keeps
     * it in cell 1; a lookup failure is turned into a linkage error and kept as well, so each
     * later call rethrows that same error instead of retrying.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InputController.class, "", InputController.bootstrapType0()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective failures are mapped to the matching linkage error by failure.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Standard bootstrap signature, (Lookup, String, MethodType) returning CallSite, the same
     * shape that bootstrap has.
     */
    private static MethodType bootstrapType0() {
        Class<MethodHandles.Lookup> lookupType = MethodHandles.Lookup.class;
        Class<String> nameType = String.class;
        Class<MethodType> signatureType = MethodType.class;
        Class<?>[] parameters = new Class[]{lookupType, nameType, signatureType};
        Class<CallSite> returnType = CallSite.class;
        return MethodType.methodType(returnType, parameters);
    }

    /**
     * Supplies the string escape's createLabeled call receives before its default value; the call
     * site is built once through the cached bootstrap handle and kept in cell 0, and a linkage
     * failure is kept there instead when building fails.
     */
    private static String stringSite6599(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the site type to be exactly (int, long)String, which the String
            // cast and the int and long arguments match; changing any of them raises
            // WrongMethodTypeException.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6599, l);
        }
        catch (Throwable thrown) {
            // Rethrows whatever the target threw, without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Throws its argument under an inferred unchecked type, so checked throwables leave without
     * being declared; the RuntimeException return type only lets callers write throw before the
     * call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Reads the slot text as owner key, U+0008, field name, U+0008, type key; both keys are
     * base-36 numbers handed to resolveClass, so "1Z" becomes 1 * 36 + 35 = 71.
     */
    private static Field resolveField(long l) {
        int index = InputController.decryptStringCell(l);
        Object object = callSiteCache[index];
        // Only a slot not yet resolved still holds a String; once resolved, the cached Field is
        // returned at the end.
        if (object instanceof String) {
            String string = decodedStrings[index];
            int nameStart = string.indexOf(8);
            String ownerKey = string.substring(0, nameStart);
            nameStart += 1;
            int typeStart = string.indexOf(8, nameStart);
            String name = string.substring(nameStart, typeStart);
            typeStart += 1;
            String typeKey = string.substring(typeStart);
            Class<?> owner = InputController.resolveClass(Long.parseLong(ownerKey, 36));
            Class<?> type = InputController.resolveClass(Long.parseLong(typeKey, 36));
            Class<?> current = owner;
            // Search order: fields declared on current, then its interfaces depth first, then its
            // superclass, ending after java.lang.Object.
            while (true) {
                Class<?>[] interfaces;
                Field field;
                if (null != (field = InputController.findDeclaredField(current, name, type))) {
                    // Caches the Field in place of the String so later calls skip decoding and
                    // searching.
                    callSiteCache[index] = field;
                    return field;
                }
                if (null != (interfaces = current.getInterfaces())) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        field = InputController.findField(interfaces[i], name, type);
                        if (null == field) continue;
                        callSiteCache[index] = field;
                        return field;
                    }
                }
                // Object is the last class searched; nothing above it is tried.
                if (current.getName().equals("java.lang.Object")) break;
                if (null != (current = current.getSuperclass())) continue;
                // When the superclass is null, as for an interface, the search continues in the
                // class resolved from a fixed key.
                current = InputController.resolveClass(276048092624247L);
            }
            // Reached only when the Object check ends the loop without a match.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Field)object;
    }

    /**
     * Reads the slot text as owner key, U+0008, name, then each type key followed by U+0008, with
     * the return type last; for owner, name, P1, P2, R it finds four separators from the one after
     * the name and sets typeCount to 3, so parameterCount is 2.
     */
    private static Method resolveMethod(long l) {
        int index = InputController.decryptStringCell(l);
        Object object = callSiteCache[index];
        if (object instanceof String) {
            String string = decodedStrings[index];
            int nameStart = string.indexOf(8);
            Class<?> owner = InputController.resolveClass(Long.parseLong(string.substring(0, nameStart), 36));
            nameStart += 1;
            int typesStart = string.indexOf(8, nameStart);
            String name = string.substring(nameStart, typesStart);
            int typeCount = -1;
            int position = typesStart;
            // Each pass steps past a separator and looks for the next one; the pass that finds
            // none ends the loop, so at least one type must follow the name.
            do {
                ++typeCount;
                ++position;
            } while ((position = string.indexOf(8, position)) > -1);
            // The last type in the entry is the return type, the ones before it are the parameters.
            int parameterCount = typeCount - 1;
            Class<?>[] parameterTypes = new Class[parameterCount];
            Class<?> returnType = null;
            position = typesStart + 1;
            // returnType takes each parsed type in turn, so after the loop it holds the last one;
            // every type needs a trailing separator because its end is found with indexOf.
            for (int i = 0; i < typeCount; ++i) {
                int end = string.indexOf(8, position);
                returnType = InputController.resolveClass(Long.parseLong(string.substring(position, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                position = end + 1;
            }
            Class<?> current = owner;
            // First pass: methods declared on the owner and on each superclass, up to Object.
            while (true) {
                Method method = InputController.findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (null != method) {
                    InputController.callSiteCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                // A null superclass ends this pass after resolving the fixed-key class.
                if (null == (current = current.getSuperclass())) {
                    InputController.resolveClass(276048092624247L);
                    break;
                }
            }
            // Second pass: interfaces of the owner and of each superclass, searched depth first by
            // findMethod; a null superclass switches to the fixed-key class, as in resolveField.
            Class<?> searched = owner;
            while (true) {
                Class<?>[] interfaces;
                if (null != (interfaces = searched.getInterfaces())) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = InputController.findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (null == method) continue;
                        callSiteCache[index] = method;
                        return method;
                    }
                }
                if (searched.getName().equals("java.lang.Object")) break;
                if (null == (searched = searched.getSuperclass())) {
                    searched = InputController.resolveClass(276048092624247L);
                }
            }
            // The message lists owner, return type, name and parameter types, for example "(int,
            // long)" for two parameters.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < parameterCount; ++i) {
                stringBuffer.append(parameterTypes[i].getName());
                if (i + 1 >= parameterCount) continue;
                stringBuffer.append(", ");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)object;
    }

    /**
     * Supplies the string escape's createLabeled call receives after its default value, linked
     * once and kept in cell 2.
     */
    private static String stringSite6600(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6600, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up, once, a static method of this class with the type from bootstrapType2, the same
     * shape as invokeLinked, and keeps it or its linkage failure in cell 24.
     */
    private static MethodHandle bootstrapHandle1() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(24);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(24, MethodHandles.lookup().findStatic(InputController.class, "", InputController.bootstrapType2()), null);
            }
            catch (ReflectiveOperationException error) {
                callSiteLinkage = CallSiteLinkage.keep(24, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(24, null, error);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Matches name, return type and every parameter type by identity, not assignability, so a
     * method taking Object does not match a request for String.
     */
    private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (Method method : methods) {
            Class<?>[] declaredTypes;
            int i;
            if (!method.getName().equals(name) || method.getReturnType() != returnType || (declaredTypes = method.getParameterTypes()).length != parameterCount) continue;
            // The empty loop advances i while the types match; i reaches parameterCount only when
            // all of them match, which for zero parameters holds at once.
            for (i = 0; i < parameterCount && declaredTypes[i] == parameterTypes[i]; ++i) {
            }
            if (i != parameterCount) continue;
            return method;
        }
        return null;
    }

    /**
     * Checks the class itself, then its interfaces recursively, returning the first match in
     * declaration order.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        Method method = InputController.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (null != method) {
            return method;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (null != interfaces) {
            for (int i = 0; i < interfaces.length; ++i) {
                Method inherited = InputController.findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (null == inherited) continue;
                return inherited;
            }
        }
        return null;
    }

    /**
     * Creates a mutable site whose first target collects all call arguments into an Object[] and
     * passes it, after the lookup, the site, the name and the type, to the method from
     * bootstrapHandle1, which receives the site and can replace its target.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // insertArguments binds the first four parameters, leaving only the collected array;
            // explicitCastArguments converts the Object result back to the site's return type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(InputController.bootstrapHandle1().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string, methodType), methodType));
            return mutableCallSite;
        }
        catch (Exception e) {
            // Any setup failure is wrapped together with the site name and type.
            throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), e);
        }
    }

    /**
     * Loads the class named by the decoded slot text with Class.forName and caches the Class; a
     * slot that already holds a Class is returned as it is.
     */
    private static Class<?> resolveClass(long l) {
        int index = InputController.decryptStringCell(l);
        Object cached = callSiteCache[index];
        try {
            if (cached instanceof String) {
                Class<?> cls = Class.forName(decodedStrings[index]);
                InputController.callSiteCache[index] = cls;
                return cls;
            }
        }
        catch (Exception e) {
            // Only the message of the loading failure is kept; the original exception is not
            // attached as the cause.
            throw new RuntimeException(e.toString());
        }
        return (Class<?>)cached;
    }

    /**
     * Returns its argument unchanged.
     */
    private static Exception passThrough(Exception exception) {
        return exception;
    }

    /**
     * Site type used by the string helpers, (int, long) returning String, and the type site checks
     * the built call site against.
     */
    private static MethodType bootstrapType1() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        Class<String> returnType = String.class;
        return MethodType.methodType(returnType, parameters);
    }

    // Decodes the table entry selected by the key's top bits once and keeps the result.
    private static int decryptStringCell(long l) {
        // Bits 46 to 63 give the slot; the tables have five slots, so a key must yield 0 to 4.
        int index = (int)(l >>> 46);
        // A slot that is already decoded returns at once, so repeated calls do not decode it
        // again.
        if (decodedStrings[index] != null) {
            return index;
        }
        Object object = callSiteCache[index];
        // A slot already replaced by a Class, Field or Method needs no text.
        if (!(object instanceof String)) {
            return index;
        }
        // Bits 42 to 47, which overlap the slot bits, pick one of 64 shift values from the switch;
        // selector 63 has no case and takes the default.
        int offset = (int)(l >>> 42 & 0x3FL);
        switch (offset) {
            case 0: {
                offset = 9;
                break;
            }
            case 1: {
                offset = 45;
                break;
            }
            case 2: {
                offset = 39;
                break;
            }
            case 3: {
                offset = 46;
                break;
            }
            case 4: {
                offset = 33;
                break;
            }
            case 5: {
                offset = 49;
                break;
            }
            case 6: {
                offset = 5;
                break;
            }
            case 7: {
                offset = 3;
                break;
            }
            case 8: {
                offset = 52;
                break;
            }
            case 9: {
                offset = 30;
                break;
            }
            case 10: {
                offset = 27;
                break;
            }
            case 11: {
                offset = 53;
                break;
            }
            case 12: {
                offset = 54;
                break;
            }
            case 13: {
                offset = 44;
                break;
            }
            case 14: {
                offset = 24;
                break;
            }
            case 15: {
                offset = 18;
                break;
            }
            case 16: {
                offset = 36;
                break;
            }
            case 17: {
                offset = 61;
                break;
            }
            case 18: {
                offset = 25;
                break;
            }
            case 19: {
                offset = 58;
                break;
            }
            case 20: {
                offset = 40;
                break;
            }
            case 21: {
                offset = 42;
                break;
            }
            case 22: {
                offset = 57;
                break;
            }
            case 23: {
                offset = 41;
                break;
            }
            case 24: {
                offset = 1;
                break;
            }
            case 25: {
                offset = 13;
                break;
            }
            case 26: {
                offset = 56;
                break;
            }
            case 27: {
                offset = 6;
                break;
            }
            case 28: {
                offset = 31;
                break;
            }
            case 29: {
                offset = 59;
                break;
            }
            case 30: {
                offset = 34;
                break;
            }
            case 31: {
                offset = 29;
                break;
            }
            case 32: {
                offset = 50;
                break;
            }
            case 33: {
                offset = 22;
                break;
            }
            case 34: {
                offset = 63;
                break;
            }
            case 35: {
                offset = 8;
                break;
            }
            case 36: {
                offset = 47;
                break;
            }
            case 37: {
                offset = 2;
                break;
            }
            case 38: {
                offset = 26;
                break;
            }
            case 39: {
                offset = 48;
                break;
            }
            case 40: {
                offset = 38;
                break;
            }
            case 41: {
                offset = 62;
                break;
            }
            case 42: {
                offset = 16;
                break;
            }
            case 43: {
                offset = 60;
                break;
            }
            case 44: {
                offset = 43;
                break;
            }
            case 45: {
                offset = 11;
                break;
            }
            case 46: {
                offset = 23;
                break;
            }
            case 47: {
                offset = 15;
                break;
            }
            case 48: {
                offset = 4;
                break;
            }
            case 49: {
                offset = 55;
                break;
            }
            case 50: {
                offset = 37;
                break;
            }
            case 51: {
                offset = 19;
                break;
            }
            case 52: {
                offset = 14;
                break;
            }
            case 53: {
                offset = 21;
                break;
            }
            case 54: {
                offset = 0;
                break;
            }
            case 55: {
                offset = 7;
                break;
            }
            case 56: {
                offset = 32;
                break;
            }
            case 57: {
                offset = 51;
                break;
            }
            case 58: {
                offset = 17;
                break;
            }
            case 59: {
                offset = 28;
                break;
            }
            case 60: {
                offset = 10;
                break;
            }
            case 61: {
                offset = 12;
                break;
            }
            case 62: {
                offset = 20;
                break;
            }
            default: {
                offset = 35;
            }
        }
        int shift = offset;
        int[] keys = new int[6];
        // Six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, each become a key by
        // subtracting the shift modulo 128; a group of 10 with a shift of 30 gives -20, which
        // wraps to 108.
        for (int i = 0; i < 6; ++i) {
            int key = (int)(l >>> 7 * (5 - i) & 0x7FL);
            if ((key -= shift) < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] chars = ((String)object).toCharArray();
        // Keys repeat every six characters, so character 7 uses keys[1].
        for (int i = 0; i < chars.length; ++i) {
            int key = keys[i % keys.length];
            // A zero key stops decoding, leaving that character and all later ones unchanged.
            if (key == 0) break;
            chars[i] = (char)(chars[i] ^ key);
        }
        // Stores the text in decodedStrings, while callSiteCache keeps its String until a resolver
        // replaces it.
        InputController.decodedStrings[index] = new String(chars);
        return index;
    }

    /**
     * Searches the declared fields, then the interfaces recursively; superclasses are walked by
     * the caller.
     */
    private static Field findField(Class<?> owner, String name, Class<?> type) {
        Field field = InputController.findDeclaredField(owner, name, type);
        if (null != field) {
            return field;
        }
        Class<?>[] interfaces = owner.getInterfaces();
        if (null != interfaces) {
            for (int i = 0; i < interfaces.length; ++i) {
                Field inherited = InputController.findField(interfaces[i], name, type);
                if (null == inherited) continue;
                return inherited;
            }
        }
        return null;
    }

    /**
     * Supplies the string middle's createLabeled call receives before its default value, linked
     * once and kept in cell 3.
     */
    private static String stringSite6601(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6601, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the string middle's createLabeled call receives after its default value, kept in
     * cell 4.
     */
    private static String stringSite6602(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6602, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the string leftButton's createLabeled call receives before its default value, kept
     * in cell 5.
     */
    private static String stringSite6603(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6603, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the string leftButton's createLabeled call receives after its default value, kept
     * in cell 6.
     */
    private static String stringSite6604(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6604, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the string confirm's createLabeled call receives before its default value, kept in
     * cell 7.
     */
    private static String stringSite6605(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6605, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Matches name and exact field type; only fields declared on this class are seen, not
     * inherited ones.
     */
    private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
        Field[] fields = owner.getDeclaredFields();
        for (Field field : fields) {
            if (!field.getName().equals(name) || field.getType() != type) continue;
            return field;
        }
        return null;
    }

    /**
     * Supplies the string confirm's createLabeled call receives after its default value, kept in
     * cell 8.
     */
    private static String stringSite6606(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6606, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the string mouseButton's createLabeled call receives before its default value, kept
     * in cell 9.
     */
    private static String stringSite6607(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6607, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the string mouseButton's createLabeled call receives after its default value, kept
     * in cell 10.
     */
    private static String stringSite6608(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(10);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(10, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6608, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the name of the keyboard resource key, kept in cell 11.
     */
    private static String stringSite6609(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(11);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(11, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6609, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, matching
     * invokeLinked and the four arguments bootstrap binds ahead of the collected array.
     */
    private static MethodType bootstrapType2() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        Class<Object> returnType = Object.class;
        return MethodType.methodType(returnType, parameters);
    }

    /**
     * Supplies the name of the virtualKeys resource key, kept in cell 12.
     */
    private static String stringSite6610(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(12);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(12, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6610, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the name passed when creating triggers, kept in cell 13.
     */
    private static String stringSite6611(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(13);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(13, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6611, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the name of the joystick resource key, kept in cell 14.
     */
    private static String stringSite6612(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(14);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(14, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6612, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the name of the gamepad resource key, kept in cell 15.
     */
    private static String stringSite6613(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(15);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(15, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6613, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the name of the pointer resource key, kept in cell 16.
     */
    private static String stringSite6614(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(16);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(16, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6614, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the name passed when creating axes, kept in cell 17.
     */
    private static String stringSite6615(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(17);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(17, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6615, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the string rightButton's createLabeled call receives before its default value, kept
     * in cell 18.
     */
    private static String stringSite6616(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(18);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(18, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6616, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the string rightButton's createLabeled call receives after its default value, kept
     * in cell 19.
     */
    private static String stringSite6617(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(19);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(19, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6617, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the string wheel's createLabeled call receives before its default value, kept in
     * cell 20.
     */
    private static String stringSite6618(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(20);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(20, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6618, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the string wheel's createLabeled call receives after its default value, kept in
     * cell 21.
     */
    private static String stringSite6619(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(21);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(21, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6619, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the string scroll's createLabeled call receives before its default value, kept in
     * cell 22.
     */
    private static String stringSite6620(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(22);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(22, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6620, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the string scroll's createLabeled call receives after its default value, kept in
     * cell 23.
     */
    private static String stringSite6621(long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(23);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(23, CallSiteLinkage.site((MethodHandle)InputController.bootstrapHandle0(), new Object[]{MethodHandles.lookup(), "", InputController.bootstrapType1()}), null);
            }
            catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(6621, l);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; the 25 cells are used one
     * per helper: 0 and 2 to 23 for the string sites, 1 and 24 for the two bootstrap handles.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(25);

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int cell, Object object, LinkageError linkageError) {
            // compareAndSet keeps the first stored result, so when threads race, all of them read
            // the same cell content, whichever one each built.
            cells.compareAndSet(cell, null, new CallSiteLinkage(object, linkageError));
            return cells.get(cell);
        }

        Object get() {
            // A kept error is rethrown on every access, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with the given arguments and checks that it returned a CallSite
         * whose target type equals the third argument, the requested MethodType.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object made = methodHandle.invokeWithArguments(objectArray);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(objectArray[2])) {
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
         * Requires a handle with at least two parameters, the first being Lookup, calls it, and
         * casts the result to the class given as the third argument through an identity handle.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Class<MethodHandles.Lookup> lookupType = MethodHandles.Lookup.class;
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != lookupType) {
                    throw new BootstrapMethodError();
                }
                Object made = methodHandle.invokeWithArguments(objectArray);
                return MethodHandles.identity((Class)objectArray[2]).invoke(made);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is; otherwise picks the error that matches the
         * exception type, for example NoSuchFieldError for NoSuchFieldException, with
         * IncompatibleClassChangeError for any other kind.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // Attaches the exception's cause, or the exception itself when it has none.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used by the string helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
