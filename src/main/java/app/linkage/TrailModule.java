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
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TrailModule extends Module2
{
    private final Component3 incomingMode;
    private final Component3 outgoingMode;
    public Renderer camera;
    private final List<Vec33> trailPoints;
    private final AnimatedValue outgoingTrailOnly;
    private final AnimatedValue incomingPass;
    private final AnimatedValue outgoingHoldAll;
    private final AnimatedValue incomingHold;
    private final BooleanSetting spawnEntity;
    private final BooleanSetting showTrail;
    private final NumberSetting flushLimit;
    private int packetCount;
    private final BooleanSetting autoFlush;
    private final Queue<QueuedPacket> queuedPackets;
    private boolean flushPending;
    private boolean disableAfterFlush;
    private boolean flushing;
    private Pass fakeEntity;
    private static final String[] decodedStrings = new String[5];
    private static final Object[] entries = new Object[5];
    
    public TrailModule() {
        super(Strings.label(3258), 8919359, Category.PLAYER, Strings.label(3259));
        this.trailPoints = new CopyOnWriteArrayList<Vec33>();
        this.incomingPass = new AnimatedValue(readString2(3260, 318972718316792L));
        this.incomingHold = new AnimatedValue(readString3(3261, 318972718316792L));
        this.incomingMode = Component3.create(this, readString4(3262, 318972718316792L), readString5(3263, 318972718316792L), this.incomingPass, new ModeValue[] { this.incomingPass, this.incomingHold });
        this.outgoingHoldAll = new AnimatedValue(readString6(3264, 318972718316792L));
        this.outgoingTrailOnly = new AnimatedValue(readString7(3265, 318972718316792L));
        this.outgoingMode = Component3.create(this, readString8(3266, 318972718316792L), readString9(3267, 318972718316792L), this.outgoingHoldAll, new ModeValue[] { this.outgoingHoldAll, this.outgoingTrailOnly });
        this.showTrail = BooleanSetting.createLabeled(this, readString10(3268, 318972718316792L), false, readString11(3269, 318972718316792L));
        this.spawnEntity = BooleanSetting.createLabeled(this, readString12(3270, 318972718316792L), false, readString13(3271, 318972718316792L));
        this.autoFlush = BooleanSetting.createLabeled(this, readString14(3272, 318972718316792L), false, readString15(3273, 318972718316792L));
        this.flushLimit = NumberSetting.createWithText(this, readString16(3274, 318972718316792L), readString17(3275, 318972718316792L), "", 0.0, 50.0, 100.0, 1.0, readString18(3276, 318972718316792L));
        this.queuedPackets = new ArrayDeque<QueuedPacket>();
        this.flushPending = false;
        this.flushing = false;
        this.disableAfterFlush = false;
        this.camera = StateFacade.getCamera();
        this.autoFlush.addChildren(new Setting[] { this.flushLimit });
        this.registerSettings(this.incomingMode, this.outgoingMode, this.showTrail, this.spawnEntity, this.autoFlush, this.flushLimit);
    }
    
    @Override
    public void onToggle(final boolean enabled) {
        if (enabled) {
            super.onToggle(true);
        }
        else {
            this.flushPending = true;
            this.disableAfterFlush = true;
        }
    }
    
    @Override
    public boolean isActive() {
        return true;
    }
    
    @Override
    public void onDisable() {
        if (StateFacade.getCachedHandle().isValid() || StateFacade.getTargetView().isEmpty()) {
            this.trailPoints.clear();
            this.fakeEntity = null;
            this.packetCount = 0;
            return;
        }
        if (this.fakeEntity != null && StateFacade.getTargetView().get(-420).isDead()) {
            StateFacade.getTargetView().add(this.fakeEntity);
        }
        this.fakeEntity = null;
    }
    
    @Override
    public void onEnable() {
        this.reset();
        final Parameter cachedHandle = StateFacade.getCachedHandle();
        if (this.spawnEntity.compute()) {
            (this.fakeEntity = Pass.create(StateFacade.getTargetView(), StateFacade.getCachedHandle().getIdentity())).bind(cachedHandle, true);
            this.updateTrail();
            this.fakeEntity.setDuration(cachedHandle.getTickCount());
            StateFacade.getTargetView().put(-420, this.fakeEntity);
        }
    }
    
    @Override
    public void onSendPacket(final PacketEvent packetEvent) {
        try {
            if (this.flushing) {
                return;
            }
            final BaseHandle2 packet = packetEvent.getPacket();
            if (this.shouldIgnore(packet)) {
                return;
            }
            if (packet.setTarget(Settings3.SETTING_TRAIL)) {
                // Every fifth movement packet leaves a marker beside the player, alternating sides.
                if (this.isPlayerMoving() && this.packetCount % 5 == 0) {
                    final Parameter cachedHandle = StateFacade.getCachedHandle();
                    final double offsetX = 0.2 * (this.packetCount % 2 == 0 ? -1 : 1) * Math.cos(Math.toRadians(cachedHandle.getYaw()));
                    final double offsetZ = 0.2 * (this.packetCount % 2 == 0 ? -1 : 1) * Math.sin(Math.toRadians(cachedHandle.getYaw()));
                    this.trailPoints.add(new Vec33(cachedHandle.getPosX() + offsetX, cachedHandle.getPosY(), cachedHandle.getPosZ() + offsetZ));
                }
            }
            else if (this.outgoingMode.compute().equals(this.outgoingTrailOnly)) {
                return;
            }
            ++this.packetCount;
            this.log(String.valueOf(this.packetCount));
            if (this.autoFlush.compute() && this.flushLimit.compute() > 0.0 && this.packetCount >= this.flushLimit.compute()) {
                this.flushPending = true;
                this.updateTrail();
                this.packetCount = 0;
                this.trailPoints.clear();
            }
            this.queuedPackets.add(new QueuedPacket(packet, true, packetEvent.getNetworkManager(), null));
            packetEvent.setCancelled(true);
            this.flushQueue();
        }
        catch (Exception ex) {
            Client.reportError(ex);
        }
    }
    
    @Override
    public void onScreenOpen(final GuiScreenHolder guiScreenHolder) {
        final Screen guiScreen = guiScreenHolder.getGuiScreen();
        if (guiScreen.matches(Settings3.SCREEN_CHAT) || guiScreen.matches(Settings3.SCREEN_INVENTORY) || guiScreen.matches(Settings3.SCREEN_MENU)) {
            this.reset();
            super.onToggle(false);
        }
    }
    
    @Override
    public void onReceivePacket(final PacketEvent2 packetEvent2) {
        try {
            final BaseHandle2 packet = packetEvent2.getPacket();
            if (packet.setTarget(Settings3.SETTING_DISABLE)) {
                this.onToggle(false);
            }
            if (this.incomingMode.compute().equals(this.incomingPass)) {
                return;
            }
            if (this.flushing) {
                return;
            }
            ++this.packetCount;
            this.log(String.valueOf(this.packetCount));
            if (this.autoFlush.compute() && this.flushLimit.compute() > 0.0 && this.packetCount >= this.flushLimit.compute()) {
                this.flushPending = true;
                this.updateTrail();
                this.packetCount = 0;
                this.trailPoints.clear();
            }
            this.queuedPackets.add(new QueuedPacket(packet, false, packetEvent2.getNetworkManager(), null));
            packetEvent2.setCancelled(true);
        }
        catch (Exception ex) {
            Client.reportError(ex);
        }
    }
    
    private boolean shouldIgnore(final BaseHandle2 baseHandle2) {
        return baseHandle2.getTarget().getClass().toString().contains(readString0(3277, 318972718316792L)) || baseHandle2.getTarget().toString().contains(readString1(3278, 318972718316792L));
    }
    
    private boolean isPlayerMoving() {
        final Parameter cachedHandle = StateFacade.getCachedHandle();
        return cachedHandle.getMotionX() != 0.0 || cachedHandle.getMotionZ() != 0.0;
    }
    
    private void reset() {
        this.packetCount = 0;
        this.queuedPackets.clear();
        this.trailPoints.clear();
    }
    
    private void updateTrail() {
        final Parameter cachedHandle = StateFacade.getCachedHandle();
        if (cachedHandle.isDead() || this.fakeEntity == null || this.fakeEntity.isDead() || !this.spawnEntity.compute()) {
            return;
        }
        this.fakeEntity.moveTo(cachedHandle.getPosX(), Config.usesEyeHeight ? cachedHandle.getPosY() : (cachedHandle.getPosY() - 1.5), cachedHandle.getPosZ(), cachedHandle.getYaw(), cachedHandle.getPitch());
        this.fakeEntity.setDuration(cachedHandle.getTickCount());
    }
    
    private void flushQueue() {
        if (this.flushPending) {
            this.flushing = true;
            final CollectionHolder getBounds = StateFacade.getCachedHandle().getBounds();
            while (!this.queuedPackets.isEmpty()) {
                this.queuedPackets.poll().dispatch(getBounds);
            }
            this.flushing = false;
            this.flushPending = false;
            if (this.disableAfterFlush) {
                super.onToggle(false);
                this.disableAfterFlush = false;
            }
        }
    }
    
    @Override
    public void onRender(final Render3DEvent render3DEvent) {
        if (!this.showTrail.compute() || this.trailPoints.isEmpty()) {
            return;
        }
        StateFacade.getSizeView().beginRender(1.0);
        RenderUtil.begin();
        GL11.glEnable(3042);
        GL11.glBlendFunc(770, 771);
        GL11.glLineWidth(1.5f);
        GL11.glDisable(3553);
        GL11.glEnable(2848);
        GL11.glDisable(2929);
        GL11.glDepthMask(false);
        final double interpX = this.camera.getInterpX();
        final double interpZ = this.camera.getInterpZ();
        final double interpY = this.camera.getInterpY();
        boolean first = true;
        for (final Vec33 point : this.trailPoints) {
            Color color = Color.RED;
            if (first) {
                color = Color.YELLOW;
                first = false;
            }
            RenderUtil.drawBox(point.x - 0.1, point.y, point.z - 0.1, 0.2, 0.0, 0.2, 1.0, Color.BLACK, color, interpX, interpZ, interpY);
        }
        GL11.glDepthMask(true);
        GL11.glEnable(2929);
        GL11.glEnable(3553);
        GL11.glDisable(2848);
        GL11.glDisable(3042);
        GL11.glPopMatrix();
        StateFacade.getSizeView().endRender(1.0);
    }
    
    private static CallSite bootstrap(final MethodHandles.Lookup call, final String s, final MethodType type) {
        final MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, type.parameterCount()), 0, call, callSite, s, type), type));
            return callSite;
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ").append(type.toString()).toString(), ex);
        }
    }
    
    private static Object invokeBootstrap(final MethodHandles.Lookup call, final MutableCallSite callSite, final String s, final MethodType type, final Object[] array) {
        try {
            final MethodHandle handle = createHandle(call, callSite, s, type, (Long)array[array.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return handle.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    private static MethodHandle bootstrapHandle1() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(20, MethodHandles.lookup().findStatic(TrailModule.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = CallSiteLinkage.retain(20, null, CallSiteLinkage.toError(ex));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.retain(20, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType invokeType() {
        final Class[] parameterTypes = new Class[5];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = MutableCallSite.class;
        parameterTypes[2] = String.class;
        parameterTypes[3] = MethodType.class;
        parameterTypes[4] = Object[].class;
        return MethodType.methodType(Object.class, parameterTypes);
    }
    
    // The first character of the call site name selects the kind of handle to build.
    private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long key) {
        Field field = null;
        Method method = null;
        try {
            MethodHandle methodHandle = null;
            final char kind = s.charAt(0);
            if (kind == 'å' || kind == 'ä' || kind == 'I' || kind == 'E') {
                field = resolveField(key);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (kind == 'å') {
                    methodHandle = lookup.findGetter(declaringClass, name, type);
                }
                else if (kind == 'ä') {
                    methodHandle = lookup.findSetter(declaringClass, name, type);
                }
                else if (kind == 'I') {
                    methodHandle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    methodHandle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                method = resolveMethod(key);
                final Class<?> declaringClass2 = method.getDeclaringClass();
                final String name2 = method.getName();
                final MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'Ý') {
                    methodHandle = lookup.findVirtual(declaringClass2, name2, signature);
                }
                else if (kind == 'd') {
                    methodHandle = lookup.findStatic(declaringClass2, name2, signature);
                }
                else {
                    methodHandle = lookup.findSpecial(declaringClass2, name2, signature, declaringClass2);
                }
            }
            return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append(ex.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(ex.toString()).toString());
        }
    }
    
    // Decodes the packed string of the entry selected by the key once and caches it.
    private static int decodeEntry(final long key) {
        final int index = (int)(key >>> 46);
        if (TrailModule.decodedStrings[index] != null) {
            return index;
        }
        final Object entry = TrailModule.entries[index];
        if (!(entry instanceof String)) {
            return index;
        }
        int shift = 0;
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                shift = 5;
                break;
            }
            case 1: {
                shift = 15;
                break;
            }
            case 2: {
                shift = 36;
                break;
            }
            case 3: {
                shift = 50;
                break;
            }
            case 4: {
                shift = 49;
                break;
            }
            case 5: {
                shift = 43;
                break;
            }
            case 6: {
                shift = 57;
                break;
            }
            case 7: {
                shift = 52;
                break;
            }
            case 8: {
                shift = 2;
                break;
            }
            case 9: {
                shift = 28;
                break;
            }
            case 10: {
                shift = 19;
                break;
            }
            case 11: {
                shift = 17;
                break;
            }
            case 12: {
                shift = 59;
                break;
            }
            case 13: {
                shift = 12;
                break;
            }
            case 14: {
                shift = 60;
                break;
            }
            case 15: {
                shift = 1;
                break;
            }
            case 16: {
                shift = 27;
                break;
            }
            case 17: {
                shift = 30;
                break;
            }
            case 18: {
                shift = 14;
                break;
            }
            case 19: {
                shift = 56;
                break;
            }
            case 20: {
                shift = 26;
                break;
            }
            case 21: {
                shift = 21;
                break;
            }
            case 22: {
                shift = 61;
                break;
            }
            case 23: {
                shift = 24;
                break;
            }
            case 24: {
                shift = 23;
                break;
            }
            case 25: {
                shift = 62;
                break;
            }
            case 26: {
                shift = 25;
                break;
            }
            case 27: {
                shift = 6;
                break;
            }
            case 28: {
                shift = 63;
                break;
            }
            case 29: {
                shift = 0;
                break;
            }
            case 30: {
                shift = 29;
                break;
            }
            case 31: {
                shift = 51;
                break;
            }
            case 32: {
                shift = 53;
                break;
            }
            case 33: {
                shift = 38;
                break;
            }
            case 34: {
                shift = 7;
                break;
            }
            case 35: {
                shift = 55;
                break;
            }
            case 36: {
                shift = 41;
                break;
            }
            case 37: {
                shift = 42;
                break;
            }
            case 38: {
                shift = 9;
                break;
            }
            case 39: {
                shift = 18;
                break;
            }
            case 40: {
                shift = 48;
                break;
            }
            case 41: {
                shift = 16;
                break;
            }
            case 42: {
                shift = 8;
                break;
            }
            case 43: {
                shift = 35;
                break;
            }
            case 44: {
                shift = 47;
                break;
            }
            case 45: {
                shift = 13;
                break;
            }
            case 46: {
                shift = 4;
                break;
            }
            case 47: {
                shift = 31;
                break;
            }
            case 48: {
                shift = 22;
                break;
            }
            case 49: {
                shift = 37;
                break;
            }
            case 50: {
                shift = 32;
                break;
            }
            case 51: {
                shift = 20;
                break;
            }
            case 52: {
                shift = 10;
                break;
            }
            case 53: {
                shift = 40;
                break;
            }
            case 54: {
                shift = 46;
                break;
            }
            case 55: {
                shift = 11;
                break;
            }
            case 56: {
                shift = 3;
                break;
            }
            case 57: {
                shift = 44;
                break;
            }
            case 58: {
                shift = 39;
                break;
            }
            case 59: {
                shift = 33;
                break;
            }
            case 60: {
                shift = 54;
                break;
            }
            case 61: {
                shift = 34;
                break;
            }
            case 62: {
                shift = 45;
                break;
            }
            default: {
                shift = 58;
                break;
            }
        }
        final int offset = shift;
        final int[] keys = new int[6];
        for (int i = 0; i < 6; ++i) {
            int part = (int)(key >>> 7 * (5 - i) & 0x7FL) - offset;
            if (part < 0) {
                part += 128;
            }
            keys[i] = part;
        }
        final char[] charArray = ((String)entry).toCharArray();
        for (int j = 0; j < charArray.length; ++j) {
            final int part = keys[j % keys.length];
            if (part == 0) {
                break;
            }
            charArray[j] ^= part;
        }
        TrailModule.decodedStrings[index] = new String(charArray);
        return index;
    }
    
    private static Field resolveField(final long key) {
        final int index = decodeEntry(key);
        final Object entry = TrailModule.entries[index];
        if (entry instanceof String) {
            final String descriptor = TrailModule.decodedStrings[index];
            int nameStart = descriptor.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            ++nameStart;
            int nameEnd = descriptor.indexOf(8, nameStart);
            final String name = descriptor.substring(nameStart, nameEnd);
            ++nameEnd;
            final Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;
            while (true) {
                final Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    TrailModule.entries[index] = field;
                    return field;
                }
                final Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field inherited = findFieldInHierarchy(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            TrailModule.entries[index] = inherited;
                            return inherited;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name).toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(264783220970324L);
                }
            }
        }
        return (Field)entry;
    }
    
    private static Method resolveMethod(final long key) {
        final int index = decodeEntry(key);
        final Object entry = TrailModule.entries[index];
        if (entry instanceof String) {
            final String descriptor = TrailModule.decodedStrings[index];
            int nameStart = descriptor.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            ++nameStart;
            final int nameEnd = descriptor.indexOf(8, nameStart);
            final String name = descriptor.substring(nameStart, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            final int parameterCount = typeCount - 1;
            final Class[] array = new Class[parameterCount];
            Class returnType = null;
            int start = nameEnd + 1;
            for (int j = 0; j < typeCount; ++j) {
                final int end = descriptor.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (j < parameterCount) {
                    array[j] = returnType;
                }
                start = end + 1;
            }
            Class current = owner;
            while (true) {
                final Method method = findDeclaredMethod(current, name, returnType, parameterCount, array);
                if (method != null) {
                    TrailModule.entries[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(264783220970324L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                final Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int j = 0; j < interfaces.length; ++j) {
                        final Method method = findMethodInHierarchy(interfaces[j], name, returnType, parameterCount, array);
                        if (method != null) {
                            TrailModule.entries[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(264783220970324L);
                }
            }
            final StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            int j = 0;
            while (j < parameterCount) {
                buffer.append(array[j].getName());
                if (++j < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method)entry;
    }
    
    private static Class resolveClass(final long key) {
        final int index = decodeEntry(key);
        final Object entry = TrailModule.entries[index];
        if (entry instanceof String) {
            try {
                final Class clazz = Class.forName(TrailModule.decodedStrings[index]);
                TrailModule.entries[index] = clazz;
                return clazz;
            }
            catch (Exception ex) {
                throw new RuntimeException(ex.toString());
            }
        }
        return (Class)entry;
    }
    
    private static String readString0(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(0, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static MethodHandle bootstrapHandle0() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(1, MethodHandles.lookup().findStatic(TrailModule.class, "", bootstrapType0()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = CallSiteLinkage.retain(1, null, CallSiteLinkage.toError(ex));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteLinkage.retain(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType0() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }
    
    private static String readString1(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(2, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString2(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(3, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString3(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(4, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString4(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(5, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString5(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(6, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString6(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(7, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString7(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(8, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString8(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(9, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString9(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(10, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString10(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(11, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString11(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(12, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString12(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(13, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(13, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString13(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(14, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(14, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString14(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(15, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(15, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString15(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(16, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(16, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString16(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(17, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(17, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString17(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(18, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(18, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    private static String readString18(final int id, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.retain(19, CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.retain(19, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }
    
    static {
        initStringTable();
    }
    
    private static void initStringTable() {
        entries[0] = "";
        TrailModule.entries[1] = Integer.TYPE;
        TrailModule.decodedStrings[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }
    
    private static Field findDeclaredField(final Class clazz, final String name, final Class fieldType) {
        for (final Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }
    
    private static Field findFieldInHierarchy(final Class clazz, final String name, final Class fieldType) {
        final Field declaredField = findDeclaredField(clazz, name, fieldType);
        if (declaredField != null) {
            return declaredField;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], name, fieldType);
                if (fieldInHierarchy != null) {
                    return fieldInHierarchy;
                }
            }
        }
        return null;
    }
    
    private static Method findDeclaredMethod(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] expectedTypes) {
        for (final Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (parameterTypes[i] != expectedTypes[i]) {
                            break;
                        }
                        ++i;
                    }
                }
            }
        }
        return null;
    }
    
    private static Method findMethodInHierarchy(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] expectedTypes) {
        final Method declaredMethod = findDeclaredMethod(clazz, name, returnType, parameterCount, expectedTypes);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInHierarchy = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, expectedTypes);
                if (methodInHierarchy != null) {
                    return methodInHierarchy;
                }
            }
        }
        return null;
    }
    
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage retain(final int index, final Object value, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object createSite(final MethodHandle methodHandle, final Object... args) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(final MethodHandle methodHandle, final Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(methodHandle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toError(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
            throw (T)t;
        }

        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(21);
        }
    }
}
