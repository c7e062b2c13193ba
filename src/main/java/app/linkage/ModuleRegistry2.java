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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ModuleRegistry2 {
    private final HashSet<Module2> activeModules;
    private final ArrayList<Module2> moduleList;
    private final Map<Class, Module2> modulesByClass = new HashMap<>();

    private static final Object[] decodeCache = new Object[5];
    private static final String[] decodedStrings;

    static {
        decodedStrings = new String[5];
        initStrings();
        if (getPlugins() == null) setPlugins(new Cell[5]);
    }

    public ModuleRegistry2() {
        activeModules = new HashSet<>();
        moduleList = new ArrayList<>();
    }

    public HashSet<Module2> getActiveModules() {
        return activeModules;
    }

    public Collection<Module2> getModules() {
        return modulesByClass.values();
    }

    public JsonArray toJsonArray() {
        var array = new JsonArray();
        for (var module : getModules()) array.add(module.toJson());
        return array;
    }

    public <T extends Module2> T getModule(Class<T> type) {
        return (T) modulesByClass.get(type);
    }

    public void enableCoreModules() {
        for (var module : modulesByClass.values()) {
            module.init();
        }
        if (VersionInfo.getVersion() != 15) return;
        if (Client.game.isWorldLoaded()) {
            ((CoreModuleA) getModule(CoreModuleA.class)).setEnabled(true);
            ((IndyBootstrap4) getModule(IndyBootstrap4.class)).setEnabled(true);
        }
        ((IndyBootstrap4) getModule(IndyBootstrap4.class)).setEnabled(true);
    }

    public Module2 getModuleByName(String name) {
        for (var entry : modulesByClass.entrySet()) {
            if (entry.getValue().getName().equals(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public List<Module2> collectMatching(JsonObject ignored) {
        var returnList = new ArrayList<Module2>();
        for (var module : getModules()){
            if (!ignored.has(module.getName())) continue;
            if (module.getKeybind() == null) continue;
            if (module.getKeybind().getKey() == null) continue;
            if (!module.getKeybind().getKey().isPressed()) continue;
            returnList.add(module);

        }
        return returnList;
    }

    public void updateActive(Module2 module) {
        if (module.isEnabled()) {
            activeModules.add(module);
        } else activeModules.remove(module);
        for (var active : getActiveModules()) {
            active.onModuleUpdate(module);
        }
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (var module : getModules()) {
            final var moduleName = module.getName();
            final var prefix = moduleName.replace(decodeString2(6072, 315927606338187L), decodeString3(6073, 315927606338187L)).toLowerCase();

            sb.append(prefix + decodeString4(6074, 315927606338187L) + moduleName);
            sb.append(decodeString5(6075, 315927606338187L));

            if (module.getDescription() != null && !module.getDescription().equals("")) {
                sb.append(prefix + decodeString6(6076, 315927606338187L)
                        + module.getDescription().replace(decodeString7(6077, 315927606338187L), decodeString8(6078, 315927606338187L)));
                sb.append(decodeString9(6079, 315927606338187L));
            }

            for (var setting : module.getSettings()) {
                final var component = setting.getConfig();
                final var settingName = setting.getLabel();
                final var tooltipPrefix = prefix + decodeString10(6080, 315927606338187L) +
                        setting.getLabel().replace(decodeString11(6081, 315927606338187L), decodeString12(6082, 315927606338187L)).toLowerCase();
                sb.append(tooltipPrefix + decodeString13(6083, 315927606338187L) + settingName);
                sb.append(decodeString14(6084, 315927606338187L));

                if (component instanceof Widget) {
                    final var description = ((Widget) component).getText().replace(decodeString15(6085, 315927606338187L), decodeString16(6086, 315927606338187L));
                    if (!description.equals("")) {
                        final var descriptionPrefix = tooltipPrefix + decodeString17(6087, 315927606338187L);
                        sb.append(descriptionPrefix + decodeString18(6088, 315927606338187L) + description);
                        sb.append(decodeString19(6089, 315927606338187L));
                    }
                }
            }
        }
        return sb.toString();
    }

    public void loadModules(JsonArray array) {
        for (int i = 0; i < array.size(); i++) {
            final var object = array.get(i);
            if (!object.isJsonObject() || object.isJsonNull()) continue;
            final var obj = object.getAsJsonObject();
            if (obj.get(decodeString20(6090, 315927606338187L)) == null ||
            obj.get(decodeString21(6091, 315927606338187L)).isJsonNull()) continue;
            String moduleName = obj.get(decodeString22(6092, 315927606338187L)).getAsString();
            for (var mod : getModules()) {
                try {
                    if (!mod.getName().equalsIgnoreCase(moduleName)) {
                        continue;
                    }
                    mod.loadFrom(obj);
                } catch (Exception exception) {
                    Client.logLine(mod.getName());
                    Client.logException(exception);
                }
            }
        }
    }

    public void applyPending() {

        int futurePtr = 0;
            for (Module2 module : getModules()) {
                if (module.getKeybind() == null || module.isHidden()) {
                    continue;
                }
                if (module instanceof ModuleOverlay) continue;
                if (module.getPriority() == 0) continue;
                if (module.isEnabled()) {
                    futurePtr++;
                    module.activate();
                }
            }
        if (futurePtr > 0) {
            Client.game.getNotifier().show(decodeString0(6093, 315927606338187L), futurePtr + decodeString1(6094, 315927606338187L), NotificationType.WARNING, 2500);
        }
    }

    public JsonObject saveState() {
        var object = new JsonObject();
        for (var module : getModules()) {
            if (module instanceof ModelBehavior) continue;
            if (module.isEnabled()) object.addProperty(module.getName(), module.isEnabled());
        }
        return object;
    }

    public JsonObject toJson() {
        var object = new JsonObject();
        for (var module : getModules()) {
            if (!(module instanceof ModelBehavior)) continue;
            if (module.isEnabled()) {
                object.addProperty(module.getName(), module.isEnabled());
            }
        }
        return object;
    }

    public void registerAll() {
        register(new LineSeriesType());
        register(new ScatterSeriesType());
        register(new ModuleOverlay());
        register(new AreaSeriesType());
        register(new RadarSeriesType());
        register(new GaugeSeriesType());
        register(new Dataset());
        register(new HotbarSwitcher2());
        register(new ViewController());
        register(new Gauge2());
        register(new Context4());
        register(new Connection());
        register(new SprintModule());
        register(new NoFallModule());
        register(new VelocityModule());
        register(new StepModule());
        register(new JumpModule());
        register(new ReachModule());
        register(new CriticalsModule());
        register(new TriggerBotModule());
        register(new AutoClickerModule());
        register(new AntiBotModule());
        register(new DelayedPacketFilter(), false);
        register(new ViewState2());
        register(new CallSiteLinker19());
        register(new ProductionManager());
        register(new InventoryModule());
        register(new OutlineModule(), false);
        register(new CandidateSorter());
        register(new AutoToolModule(), false);
        register(new BoatSteering());
        register(new ProjectileAimRenderer());
        register(new ChestStealerModule());
        register(new ScaffoldModule());
        register(new FogEffect(), false);
        register(new SecondaryForwarder());
        register(new TargetTracker3());
        register(new Scene());
        register(new FreecamModule());
        register(new SpeedModule());
        register(new TracersModule());
        register(new XRayModule());
        register(new NukerModule());
        Cell[] list = getPlugins();
        register(new ModuleRegistry(), false);
        register(new SilentRotationModule(), false);
        register(new BlinkModule());
        register(new ChunkModule(), false);
        register(new Game(), false);
        register(new CallSiteNode(), false);
        register(new PhaseModule(), false);
        register(new ClickGuiModule());
        register(new ModuleListModule());
        register(new WaypointModule(), false);
        register(new ZoomModule(), false);
        register(new FullbrightModule());
        register(new CurveSolver());
        register(new SyncWorker());
        register(new PingModule());
        register(new HotbarSwapper());
        register(new AimAssist3());
        register(new FlyModule());
        register(new TargetHudModule());
        register(new CrosshairModule());
        register(new ArmorHudModule());
        register(new KeystrokesModule());
        register(new CoordinatesModule());
        register(new FpsModule());
        register(new CpsModule());
        register(new ClockModule());
        register(new PotionHudModule());
        // without a plugin table only the last check runs, against the first version read and 35
        int version = VersionInfo.getVersion();
        int limit = 35;
        if (list != null) {
            if (version < limit) {
                register(new StrafeModule());
                register(new OverlayCancelModule(), false);
                register(new LinkedModule(), false);
                register(new SwimController(), false);
                register(new MotionModule3());
                if (!Client.game.isOverlayOpen()) {
                    register(new BlockOutlineModule());
                }
            }
            if (VersionInfo.getVersion() <= 15) {
                register(new PitchKeyController(), false);
                register(new Timer2(), false);
            }
            if (VersionInfo.getVersion() > 13) {
                register(new AutoBlock());
            }
            if (VersionInfo.getVersion() <= 15) {
                register(new KillAuraModule());
            }
            version = VersionInfo.getVersion();
            limit = 13;
        }
        if (version > limit) {
            register(new HealthModule());
        }
        register(new NameTagModule());
        register(new ChatModule());
        register(new EspModule3());
        register(new CombatModule());
        register(new WorldRenderModule());
        register(new HitboxModule());
        registerFinal();
        registerExtra();
        if (list == null) {
            Cell.setSharedCache(new int[2]);
        }
    }

    private void registerFinal() {
        register(new ModuleSettings());
    }

    private void registerExtra() {
        register(new GyroRotationController());
        if (VersionInfo.getVersion() > 13) {
            register(new CoreModuleA());
        }
        if (VersionInfo.getVersion() == 15) register(new IndyBootstrap4());
        register(new KeyPressEvent());
        register(new MethodLinker11());
        register(new Settings5());
        register(new Settings4());
        register(new ConfigModule2());
        register(new ReflectiveLinker31());
        register(new OverlayStyle());
        register(new DayCycleTask());
        register(new FontModule());
        register(new LabelKind());
        register(new SpeedTracker());
        register(new ReflectiveBridge9());
        register(new ScoreboardModule());
        register(new HudModule());
        if (VersionInfo.getVersion() > 13)
        register(new ColorTintModule());


    }

    private void register(Module2 module, boolean defaultEnable) {
        registerModule(module, defaultEnable,false);
    }

    private void register(Module2 module) {
        registerModule(module, true,false);
    }

    private void registerModule(Module2 module, boolean active, boolean defaultEnable) {
        modulesByClass.put(module.getClass(), module);
        moduleList.add(module);
        module.setActive(active);
        for (var child : module.getSettings()) {
            if (!(child instanceof Component3)) continue;
            var checkers = ((Component3) child).getChildren4();
            for (var checker : checkers) {
                if (!(checker instanceof Checker)) continue;
                if (((Checker) checker).getOption().isStandalone()) {
                    register(((Checker) checker).getOption());
                    module.addOptions(((Checker) checker).getOption());
                }
            }
        }
        if (defaultEnable) module.setEnabled(true);
    }

    public ArrayList<Module2> getModuleList() {
        return moduleList;
    }

    public void resetAll() {
        for (var module : modulesByClass.values()) module.reset();
    }

    public boolean isEnabled(Class clazz) {
        for (var module : getModules()) {
            if (module.getClass().equals(clazz)) {
                return module.isEnabled();
            }
        }
        return false;
    }

    public void loadSettings(JsonObject element) {
        for (var mod : getModules()) {
            if (mod instanceof ModelBehavior) {
                if (element.has(mod.getName())) {
                    mod.setEnabled(element.get(mod.getName()).getAsBoolean());
                }
            }
        }
    }

    public void applySettings(JsonObject jsonObject) {
        for (var module : getModules()) {
            if (module instanceof ModelBehavior || module.getCategory().equals(Category.NONE)) continue;
            try {
                if (!jsonObject.has(module.getName())) {
                    if (!(module instanceof ModuleOverlay)) {
                        if (module.getPriority() != 0) {
                            if (module.isEnabled()) module.activate();
                        }
                    }
                    continue;
                }
                if (module.getKeybind() == null || module.getKeybind().getKey() == null || !module.getKeybind().getKey().isPressed())
                    continue;
                if (!module.isEnabled()) module.setEnabled(jsonObject.get(module.getName()).getAsBoolean());
            } catch (Exception exception) {
                Client.logException(exception);

            }
        }
    }

    private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int paramCount, Class[] params) {
        Method[] methods = clazz.getDeclaredMethods();
        for (int idx = 0; idx < methods.length; idx++) {
            Method method = methods[idx];
            if (!method.getName().equals(name) || method.getReturnType() != returnType)
                continue;
            Class[] mParams = method.getParameterTypes();
            if (mParams.length != paramCount)
                continue;
            boolean match = true;
            for (int j = 0; j < paramCount; j++) {
                if (mParams[j] == params[j])
                    continue;
                match = false;
                break;
            }
            if (!match)
                continue;
            return method;
        }
        return null;
    }

    private static Method findMethodInHierarchy(Class clazz, String name, Class returnType, int paramCount, Class[] params) {
        Method method = findDeclaredMethod(clazz, name, returnType, paramCount, params);
        if (method != null)
            return method;
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int idx = 0; idx < interfaces.length; idx++) {
                method = findMethodInHierarchy(interfaces[idx], name, returnType, paramCount, params);
                if (method != null)
                    return method;
            }
        }
        return null;
    }

    private static Object invokeBootstrap(final MethodHandles.Lookup callerClass, final MutableCallSite site, final String name, final MethodType methodType, final Object[] args) {
        try {
            long value = (Long) args[args.length - 1];
            MethodHandle handle = resolveHandle(callerClass, site, name, methodType, value);
            site.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static int decodeIndex(long metadata) {
        final int stringIndex = (int) (metadata >>> 46);
        String decoded = decodedStrings[stringIndex];
        if (decoded != null) return stringIndex;
        Object value = decodeCache[stringIndex];
        if (!(value instanceof String)) return stringIndex;
        final int offset;

        switch ((int) (metadata >>> 42 & 63)) {
            case 0: {
                offset = 24;
                break;
            }
            case 1: {
                offset = 28;
                break;
            }
            case 2: {
                offset = 2;
                break;
            }
            case 3: {
                offset = 52;
                break;
            }
            case 4: {
                offset = 16;
                break;
            }
            case 5: {
                offset = 31;
                break;
            }
            case 6: {
                offset = 46;
                break;
            }
            case 7: {
                offset = 47;
                break;
            }
            case 8: {
                offset = 3;
                break;
            }
            case 9: {
                offset = 60;
                break;
            }
            case 10: {
                offset = 56;
                break;
            }
            case 11: {
                offset = 30;
                break;
            }
            case 12: {
                offset = 12;
                break;
            }
            case 13: {
                offset = 55;
                break;
            }
            case 14: {
                offset = 62;
                break;
            }
            case 15: {
                offset = 26;
                break;
            }
            case 16: {
                offset = 5;
                break;
            }
            case 17: {
                offset = 13;
                break;
            }
            case 18: {
                offset = 9;
                break;
            }
            case 19: {
                offset = 36;
                break;
            }
            case 20: {
                offset = 21;
                break;
            }
            case 21: {
                offset = 45;
                break;
            }
            case 22: {
                offset = 29;
                break;
            }
            case 23: {
                offset = 53;
                break;
            }
            case 24: {
                offset = 18;
                break;
            }
            case 25: {
                offset = 48;
                break;
            }
            case 26: {
                offset = 54;
                break;
            }
            case 27: {
                offset = 7;
                break;
            }
            case 28: {
                offset = 19;
                break;
            }
            case 29: {
                offset = 15;
                break;
            }
            case 30: {
                offset = 0;
                break;
            }
            case 31: {
                offset = 6;
                break;
            }
            case 32: {
                offset = 63;
                break;
            }
            case 33: {
                offset = 20;
                break;
            }
            case 34: {
                offset = 11;
                break;
            }
            case 35: {
                offset = 8;
                break;
            }
            case 36: {
                offset = 51;
                break;
            }
            case 37: {
                offset = 57;
                break;
            }
            case 38: {
                offset = 38;
                break;
            }
            case 39: {
                offset = 58;
                break;
            }
            case 40: {
                offset = 10;
                break;
            }
            case 41: {
                offset = 35;
                break;
            }
            case 42: {
                offset = 50;
                break;
            }
            case 43: {
                offset = 22;
                break;
            }
            case 44: {
                offset = 40;
                break;
            }
            case 45: {
                offset = 37;
                break;
            }
            case 46: {
                offset = 43;
                break;
            }
            case 47: {
                offset = 41;
                break;
            }
            case 48: {
                offset = 17;
                break;
            }
            case 49: {
                offset = 49;
                break;
            }
            case 50: {
                offset = 32;
                break;
            }
            case 51: {
                offset = 1;
                break;
            }
            case 52: {
                offset = 59;
                break;
            }
            case 53: {
                offset = 42;
                break;
            }
            case 54: {
                offset = 61;
                break;
            }
            case 55: {
                offset = 4;
                break;
            }
            case 56: {
                offset = 25;
                break;
            }
            case 57: {
                offset = 14;
                break;
            }
            case 58: {
                offset = 27;
                break;
            }
            case 59: {
                offset = 44;
                break;
            }
            case 60: {
                offset = 39;
                break;
            }
            case 61: {
                offset = 34;
                break;
            }
            case 62: {
                offset = 33;
                break;
            }
            default: {
                offset = 23;
                break;
            }
        }
        ;
        final int shift = offset;
        final int[] key = new int[6];
        for (int idx = 0; idx < 6; idx++) {
            int next = (int) (metadata >>> 7 * (5 - idx) & 127) - shift;
            if (next < 0)
                next += 128;
            ;
            key[idx] = next;
        }
        ;
        final char[] chars = ((String) value).toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            final int mask = key[idx % key.length];
            if (mask == 0)
                break;
            ;
            chars[idx] ^= mask;
        }
        ;
        decodedStrings[stringIndex] = new String(chars);
        return stringIndex;
    }

    private static Class resolveClass(long metadata) {
        Class result = null;
        int index = decodeIndex(metadata);
        Object entry = decodeCache[index];
        try {
            if (entry instanceof String) {
                result = Class.forName(decodedStrings[index]);
                decodeCache[index] = result;
                return result;
            }
        } catch (Exception exc) {
            final RuntimeException rte = new RuntimeException(exc.toString());
            throw rte;
        }
        ;
        result = (Class) entry;
        return result;
    }

    private static Method resolveMethod(long metadata) {
        Method result = null;
        int index = decodeIndex(metadata);
        Object entry = decodeCache[index];
        if (entry instanceof String) {
            String text = decodedStrings[index];
            int offset = 0;
            int sep = text.indexOf('\b', offset);
            Class clazz = resolveClass(Long.parseLong(text.substring(offset, sep), 36));
            offset = sep + 1;
            sep = text.indexOf('\b', offset);
            String name = text.substring(offset, sep);
            int count = -1;
            int pos = sep;
            do {
                count++;
                pos++;
            } while ((pos = text.indexOf('\b', pos)) > -1);
            ;
            Class[] args = new Class[count - 1];
            Class returnType = null;
            offset = sep + 1;
            for (int idx = 0; idx < count; idx++) {
                sep = text.indexOf('\b', offset);
                Class type = resolveClass(Long.parseLong(text.substring(offset, sep), 36));
                if (idx < count - 1)
                    args[idx] = type;
                else
                    returnType = type;
                offset = sep + 1;
            }
            ;
            Class current = clazz;
            while (current != null) {
                result = findDeclaredMethod(current, name, returnType, args.length, args);
                if (result != null) {
                    decodeCache[index] = result;
                    return result;
                }
                ;
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    resolveClass(250089041443280L);
                    break;
                }
            }
            ;
            current = clazz;
            while (current != null) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int idx = 0; idx < interfaces.length; idx++) {
                        result = findMethodInHierarchy(interfaces[idx], name, returnType, args.length, args);
                        if (result != null) {
                            decodeCache[index] = result;
                            return result;
                        }
                        ;
                    }
                    ;
                }
                ;
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null)
                    current = resolveClass(250089041443280L);
            }
            ;
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int idx = 0; idx < args.length; ) {
                buf.append(((Class) args[idx]).getName());
                if (++idx < args.length) {
                    buf.append(", ");
                }
                ;
            }
            ;
            buf.append(')');
            throw new RuntimeException(buf.toString());
        } else
            result = (Method) entry;
        ;
        return result;
    }

    private static Field findFieldInHierarchy(Class clazz, String name, Class type) {
        Field f = findDeclaredField(clazz, name, type);
        if (f != null)
            return f;
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int idx = 0; idx < interfaces.length; idx++) {
                f = findFieldInHierarchy(interfaces[idx], name, type);
                if (f != null)
                    return f;
            }
        }
        return null;
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long metadata) {
        int op = name.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle handle = null;
        try {
            if (op == 'N' || op == '\u00da' || op == 'M' || op == '\u00f0') {
                field = resolveField(metadata);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (op == 'N') {
                    handle = caller.findGetter(owner, fieldName, fieldType);
                } else if (op == '\u00da') {
                    handle = caller.findSetter(owner, fieldName, fieldType);
                } else if (op == 'M') {
                    handle = caller.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = caller.findStaticSetter(owner, fieldName, fieldType);
                }
                ;
            } else {
                method = resolveMethod(metadata);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'r') {
                    handle = caller.findVirtual(owner, methodName, methodType);
                } else if (op == 'p') {
                    handle = caller.findStatic(owner, methodName, methodType);
                } else {
                    handle = caller.findSpecial(owner, methodName, methodType, owner);
                }
                ;
            }
            ;
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception exc) {
            StringBuilder builder = new StringBuilder();
            builder.append(exc.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(exc.toString());
            throw new RuntimeException(builder.toString());
        }
        ;
        return handle;
    }

    private static CallSite createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        final MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle target = linkHandle1();
            target = target.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, caller, callSite, name, type);
            target = MethodHandles.explicitCastArguments(target, type);
            callSite.setTarget(target);
        } catch (Exception exc) {
            final RuntimeException rte = new RuntimeException("" + " : " + name + " : " + type.toString(), exc);
            throw rte;
        }
        ;
        return callSite;
    }

    private static Field findDeclaredField(Class clazz, String name, Class type) {
        Field[] fields = clazz.getDeclaredFields();
        for (int idx = 0; idx < fields.length; idx++) {
            Field f = fields[idx];
            if (!f.getName().equals(name))
                continue;
            if (f.getType() == type) {
                return f;
            }
            ;
        }
        ;
        return null;
    }

    private static Field resolveField(long metadata) {
        Field result = null;
        int index = decodeIndex(metadata);
        Object entry = decodeCache[index];
        if (entry instanceof String) {
            String text = decodedStrings[index];
            int offset = 0;
            int sep = text.indexOf('\b', offset);
            Class clazz = resolveClass(Long.parseLong(text.substring(offset, sep), 36));
            offset = sep + 1;
            sep = text.indexOf('\b', offset);
            String name = text.substring(offset, sep);
            offset = sep + 1;
            sep = text.length();
            Class type = resolveClass(Long.parseLong(text.substring(offset, sep), 36));
            Class current = clazz;
            while (current != null) {
                result = findDeclaredField(current, name, type);
                if (result != null) {
                    decodeCache[index] = result;
                    return result;
                }
                ;
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int idx = 0; idx < interfaces.length; idx++) {
                        result = findFieldInHierarchy(interfaces[idx], name, type);
                        if (result != null) {
                            decodeCache[index] = result;
                            return result;
                        }
                        ;
                    }
                    ;
                }
                ;
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(buf.toString());
                }
                ;
                current = current.getSuperclass();
                if (current == null)
                    current = resolveClass(250089041443280L);
            }
            ;
        } else
            result = (Field) entry;
        ;
        return result;
    }

    private static void initStrings() {
        decodeCache[0] = "";
        decodeCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        decodeCache[2] = "";
        decodeCache[3] = "";
        decodeCache[4] = "";
    }

    private static String decodeString0(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(0);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(0, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(0, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle linkHandle0() {
        CallLinkage entry = CallLinkage.cells.get(1);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ModuleRegistry2.class, "", linkType0()), null);
            } catch (ReflectiveOperationException exc) {
                entry = CallLinkage.keep(1, null, CallLinkage.failure(exc));
            } catch (LinkageError le) {
                entry = CallLinkage.keep(1, null, le);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType linkType0() {
        Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType linkType1() {
        Class<?>[] ptypes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, ptypes);
    }

    private static String decodeString1(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(2);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(2, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString2(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(3);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(3, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(3, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString3(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(4);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(4, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(4, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString4(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(5);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(5, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(5, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString5(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(6);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(6, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(6, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString6(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(7);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(7, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(7, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString7(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(8);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(8, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(8, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString8(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(9);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(9, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(9, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString9(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(10);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(10, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(10, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString10(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(11);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(11, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(11, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString11(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(12);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(12, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(12, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString12(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(13);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(13, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(13, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString13(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(14);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(14, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(14, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString14(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(15);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(15, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(15, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString15(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(16);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(16, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(16, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString16(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(17);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(17, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(17, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString17(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(18);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(18, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(18, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString18(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(19);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(19, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(19, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString19(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(20);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(20, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(20, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString20(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(21);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(21, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(21, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString21(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(22);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(22, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(22, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decodeString22(int id, long metadata) {
        CallLinkage entry = CallLinkage.cells.get(23);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(23, CallLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkType1()), null);
            } catch (LinkageError le) {
                entry = CallLinkage.keep(23, null, le);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(id, metadata);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle linkHandle1() {
        CallLinkage entry = CallLinkage.cells.get(24);
        if (entry == null) {
            try {
                entry = CallLinkage.keep(24, MethodHandles.lookup().findStatic(ModuleRegistry2.class, "", linkType2()), null);
            } catch (ReflectiveOperationException exc) {
                entry = CallLinkage.keep(24, null, CallLinkage.failure(exc));
            } catch (LinkageError le) {
                entry = CallLinkage.keep(24, null, le);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType linkType2() {
        Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, ptypes);
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(25);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exc) {
            LinkageError linkage;
            if (exc.getCause() instanceof LinkageError) {
                linkage = (LinkageError) exc.getCause();
            } else {
                linkage = new IncompatibleClassChangeError(exc.getMessage());
                if ((exc) instanceof IllegalAccessException) {
                    linkage = new IllegalAccessError(exc.getMessage());
                }
                if ((exc) instanceof NoSuchMethodException) {
                    linkage = new NoSuchMethodError(exc.getMessage());
                }
                if ((exc) instanceof NoSuchFieldException) {
                    linkage = new NoSuchFieldError(exc.getMessage());
                }
                linkage.initCause(exc.getCause() == null ? exc : exc.getCause());
            }
            return linkage;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static CallLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallLinkage(value, error));
            return cells.get(slot);
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    public static void setPlugins(Cell[] plugins) {
        ModuleRegistry2.plugins = plugins;
    }

    public static Cell[] getPlugins() {
        return plugins;
    }

    private static Cell[] plugins;

}
