package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CombatHandler extends Module2 {

    private static final String[] strings;
    private static final Object[] cache = new Object[5];

    private HashMap<Integer, MobController> trackers = new HashMap<>();
    private Object lastWorld;
    private List<ItemUser> targets = new ArrayList<>();

    public CombatHandler() {
        super(StringTable.get(4927), 0, 0, Category.MAIN, StringTable.get(4928));
    }

    @Override
    public boolean isEnabled()
    {
        return Client.instance.getSettings().trackingOption.isOn();
    }

    public boolean isPlayerOptionOn()
    {
        return Client.instance.getSettings().playerOption.isOn();
    }

    public boolean isMobOptionOn()
    {
        return Client.instance.getSettings().mobOption.isOn();
    }

    static float adjustDamage(final EntityRef entity, final boolean blocking, final float damage) {
        return applyBlockReduction(entity, blocking, damage);
    }

    private static float applyBlockReduction(final EntityRef entity, final boolean blocking, float damage) {
        if (blocking && damage > 0.0f) {
            damage = 0.5f * (1.0f + damage);
        }
        return applyArmorReduction(entity, scaleDamage(entity, damage));
    }

    private static float scaleDamage(final EntityRef entity, final float damage) {
        return damage * (25 - getTotalEnchantLevel(entity)) / 25.0f;
    }

    private static int getTotalEnchantLevel(final EntityRef entity) {
        int totalLevel = 0;
        for (final Object armorStack : entity.getEquipment().getStacks()) {
            final ReflectiveHandle handle = new ReflectiveHandle(armorStack);
            if (handle.isPresent() && handle.getFlags().isInstance(Settings3.ARMOR)) {
                totalLevel += new CountProxy(handle.getFlags().getHandle()).size();
            }
        }
        return totalLevel;
    }

    private static float applyArmorReduction(final EntityRef entity, float damage) {
        if (entity.hasAttribute(Attribute.get())) {
            final ModContainer attributeInstance =
                    entity.getAttribute(Attribute.get());
            damage = damage * (25 - (attributeInstance.getLevel() + 1) * 5) / 25.0f;
        }
        if (damage <= 0.0f) {
            return 0.0f;
        }
        final List args = new ArrayList();
        for (final Object stack : entity.getEquipment().getStacks()) {
            args.add(new ReflectiveHandle(stack));
        }
        int protLevel = getProtectionLevel((ReflectiveHandle[]) args.toArray(new ReflectiveHandle[0]), Record.fromKey(StateFacade.getCachedHandle()));
        if (protLevel > 20) {
            protLevel = 20;
        }
        if (protLevel > 0) {
            damage = damage * (25 - protLevel) / 25.0f;
        }
        return damage;
    }

    private static int getProtectionLevel(final ReflectiveHandle[] args, final Record source) {
        if (VersionInfo.getVersion() >= 35) {
            return Program.compile(args, source);
        }
        Program.getUniform().set(0);
        Program.getUniform().setSource(source);
        Program.setUniforms(Program.getUniform(), args);
        if (Program.getUniform().get() > 25) {
            Program.getUniform().set(25);
        }
        else if (Program.getUniform().get() < 0) {
            Program.getUniform().set(0);
        }
        return (Program.getUniform().get() + 1 >> 1) + ((Program.getUniform().get() >> 1) + 1) / 2;
    }

    @Override
    public void onTarget(final UpdateEvent2 event) {
        if (event.getTarget().isInstance(Settings3.MOB)) {
            final MobController controller = this.trackers.getOrDefault(event.getTarget().getId(), null);
            if (controller != null) {
                controller.setFatigue(new EntityRef(event.getTarget().getHandle()).getFatigue());
                controller.setHitTimer(0);
                controller.setSwinging(true);
                controller.setReach(StateFacade.getCachedHandle().getReach());
            }
        }
    }

    public float getDamage(final EntityRef entity) {
        final MobController controller = this.trackers.getOrDefault(entity.getId(), null);
        if (this.isEnabled() && controller != null) {
            return controller.getStamina();
        }
        return entity.getStamina();
    }

    @Override
    public void onEntityTick(final EntityEvent event) {
        if (event.getEntity().isInstance(Settings3.MOB)) {
            final MobController controller = this.trackers.getOrDefault(event.getEntity().getId(), new MobController(new EntityRef(event.getEntity())));
            if (controller == null) {
                return;
            }
            controller.setBody(new EntityRef(event.getEntity().getHandle()));
            if (!controller.getNavigator().hasElapsed(10000L)) {
                return;
            }
            controller.setStamina(20.0f);
            controller.setCooldownTicks(20);
            controller.setRecoveryTicks(0);
            controller.setFatigue(0.0f);
            controller.setReach(5.0f);
            controller.setTarget(null);
            controller.setSwinging(false);
            controller.getNavigator().reset();
        }
        else if (event.getEntity().isInstance(Settings3.ITEM_ENTITY)) {
            if (StateFacade.getCachedHandle().isNull()) {
                return;
            }
            final ItemUser item = new ItemUser(event.getEntity());
            if (item.getItemStack().isNull() || !FoodCheck.test(item.getItemStack())) {
                return;
            }
            this.targets.add(new ItemUser(event.getEntity().getHandle()));
        }
    }

    @Override
    public void onWorldTick(final TickEvent2 event) {
        if (event.isCancelled()) {
            return;
        }
        final RegionHandle world = StateFacade.getTargetView();
        if (world.isNull()) {
            return;
        }
        if (this.lastWorld == null) {
            this.lastWorld = world.getHandle();
        }
        if (!world.getHandle().equals(this.lastWorld)) {
            this.targets.clear();
            this.trackers.clear();
            this.lastWorld = world.getHandle();
        }
        for (final Object entity : world.getItems()) {
            if (!Settings3.MOB.isAssignableFrom(entity.getClass())) {
                continue;
            }
            if (Settings3.SKIPPED_MOB.isAssignableFrom(entity.getClass())) {
                continue;
            }
            final EntityRef ref = new EntityRef(entity);
            if (this.trackers.containsKey(ref.getId())) {
                this.trackers.get(ref.getId()).tick();
            }
            else {
                this.trackers.put(ref.getId(), new MobController(ref));
            }
        }
        final List<ItemUser> hit = new ArrayList<ItemUser>();
        for (final ItemUser item : this.targets) {
            if (world.getItems().contains(item.getHandle())) {
                continue;
            }
            final double x = item.getX();
            final double z2 = item.getZ();
            final double y = item.getY();
            for (final Map.Entry<Integer, MobController> entry : this.trackers.entrySet()) {
                final Entity2 mob = world.getEntry(entry.getKey());
                if (!mob.isValid() || !mob.isInstance(Settings3.MOB)) {
                    continue;
                }
                final boolean critical = item.getZ() > mob.getZ() + 0.5 && mob.distanceTo(item) < 2.2 && item.getTicks() >= 5;
                final float boost = computeBonus(new EntityRef(mob.getHandle()), item.getItemStack(), x, z2, y, critical);
                final MobController tracker = entry.getValue();
                tracker.setStamina(tracker.getStamina() + boost);
            }
            hit.add(item);
        }
        if (hit.size() > 0) {
            this.targets.removeAll(hit);
        }
    }

    private static float computeBonus(final EntityRef entity, final ReflectiveHandle bow, final double px, final double py, final double pz, final boolean critical) {
        final double distSq = distanceSquared(entity, px, py, pz);
        int powerLevel = 0;
        if (bow.getFlags().isInstance(Settings3.BOW)) {
            final ListProxy enchants = new ListProxy(bow.getFlags().getHandle());
            if (enchants.lookup(bow) != null && ListProxy.isApplicable(bow)) {
                final List<IndexedEntry> children = enchants.entries(bow);
                for (final IndexedEntry tag : children) {
                    if (tag.index() == 6) {
                        powerLevel = tag.indexH();
                    }
                }
            }
        }
        if (distSq < 16.0) {
            double distance = 1.0 - Math.sqrt(distSq) / 4.0;
            if (critical) {
                distance = 1.0;
            }
            return scaleByLevel(powerLevel, distance);
        }
        return 0.0f;
    }

    private static double distanceSquared(final Entity2 entity, final double px, final double py, final double pz) {
        final double dx = entity.getX() - px;
        final double dy = entity.getZ() - py;
        final double dz = entity.getY() - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    private static float scaleByLevel(final int level, final double distance) {
        return (int)(distance * (4 << level) + 0.5);
    }

    static float computeTotalDamage(ReflectiveHandle held, EntityRef target, boolean blocking, boolean critical) {
        return computeDamageMultiplier(held, target, blocking, critical);
    }

    @Override
    public void onAction(final NamedEntity event) {
        if (!event.getName().equals(decodeString(4929, 312131359166995L))) {
            return;
        }
        if (!event.getEntity().isInstance(Settings3.MOB)) {
            return;
        }
        if (!(StateFacade.getCachedHandle().distanceTo(event.getEntity()) < 6.0f)) {
            return;
        }
        final MobController controller = this.trackers.getOrDefault(event.getEntity().getId(), null);
        if (controller != null) {
            controller.setActive(true);
        }
    }

    private static float computeDamageMultiplier(ReflectiveHandle held, EntityRef target, boolean blocking, boolean critical) {
        float total = 1.0F;
        if (held.isPresent()) {
            QueryResult modifiers = held.getCurrent();
            if (modifiers.getCount() > 0) {
                Object entry = modifiers.getItems().toArray()[0];
                Identifier modifier = new Identifier(entry);
                total += (float) modifier.getValue();
            }
        }
        float enchantment = 0.0F;
        float enchantmentDamage = Program.evaluateCopy(held, Device.getDefault());
        if (total > 0.0F || enchantmentDamage > 0.0F) {
            if (critical && total > 0.0F) {
                total = (float) ((float) total * 1.5F);
            }
            total = (float) ((float) total + enchantmentDamage);
            total = applyBlockReduction(target, blocking, total);
            return total;
        } else {
            return 0.0F;
        }
    }

    static {
        strings = new String[5];
        initStrings();
    }

    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup l, MutableCallSite cs, String typeName, MethodType type, Object[] args) {
        try {
            long k = (Long)args[args.length-1];
            MethodHandle methodHandle = resolveHandle(l,cs,typeName,type,k);
            cs.setTarget(MethodHandles.explicitCastArguments(methodHandle,type));
            return (Object)methodHandle.asSpreader(Object[].class,args.length).invoke(args);
        } catch (Throwable e) { throw rethrow(e); }
    }

    // The first character of the name selects the kind of member handle to build.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Object value = null;
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != '\u00e0' && kind != 'a' && kind != '\u00db' && kind != '\u00c3') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00cb') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == 'x') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00e0') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == 'a') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00db') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object state = cache[index];
        if (state instanceof String) {
            String spec = strings[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String methodName = spec.substring(start, end);
            int count = -1;
            int pos = end;
            do {
                count++;
                pos++;
            } while ((pos = spec.indexOf(8, pos)) > -1);
            int paramCount;
            Class[] params = new Class[paramCount = count - 1];
            Class returnType = null;
            int from = end + 1;
            // The last listed class is the return type, the ones before it are the parameters.
            for (int i = 0; i < count; i++) {
                int sep = spec.indexOf(8, from);
                returnType = resolveClass(Long.parseLong(spec.substring(from, sep), 36));
                if (i < paramCount) {
                    params[i] = returnType;
                }
                from = sep + 1;
            }
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, methodName, returnType, paramCount, params);
                if (method != null) {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(245504624236342L);
                    break;
                }
            }
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findInterfaceMethod(interfaces[i], methodName, returnType, paramCount, params);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(245504624236342L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(methodName).append('(');
            int i = 0;
            while (i < paramCount) {
                buffer.append(params[i].getName());
                if (++i < paramCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) state;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == paramCount) {
                    int i = 0;
                    while (true) {
                        if (i >= paramCount) {
                            return method;
                        }
                        if (parameterTypes[i] != params[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    private static Method findInterfaceMethod(Class owner, String name, Class returnType, int paramCount, Class[] params) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, params);
        if (method != null) {
            return method;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method found = findInterfaceMethod(interfaces[i], name, returnType, paramCount, params);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object state = cache[index];
        if (state instanceof String) {
            String spec = strings[index];
            int start = spec.indexOf(8);
            Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String fieldName = spec.substring(start, end);
            end++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(end), 36));
            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, fieldName, fieldType);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Field found = findInterfaceField(interfaces[i], fieldName, fieldType);
                        if (found != null) {
                            cache[index] = found;
                            return found;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(245504624236342L);
                }
            }
        }
        return (Field) state;
    }

    private static Field findDeclaredField(Class owner, String name, Class type) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    private static Field findInterfaceField(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        }
        Class[] interfaces = owner.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field found = findInterfaceField(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Class resolveClass(long k) {
        Object value = null;
        int si = decodeIndex(k);
        Object state = cache[si];
        try{
            if (state instanceof String) {
                Class c = Class.forName(strings[si]);
                cache[si]=c;
                return c;
            }
        } catch (Exception e){
            throw new RuntimeException(e.toString());
        }
        return (Class)state;
    }

    // Decodes the cached entry for the slot in the key's top bits, once, in place.
    private static int decodeIndex(long key) {
        int index = (int) (key >>> 46);
        if (strings[index] != null) {
            return index;
        }
        Object state = cache[index];
        if (!(state instanceof String)) {
            return index;
        }
        int counter = 0;
        int shift;
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: shift = 2; break;
            case 1: shift = 32; break;
            case 2: shift = 29; break;
            case 3: shift = 34; break;
            case 4: shift = 48; break;
            case 5: shift = 45; break;
            case 6: shift = 9; break;
            case 7: shift = 0; break;
            case 8: shift = 7; break;
            case 9: shift = 52; break;
            case 10: shift = 62; break;
            case 11: shift = 21; break;
            case 12: shift = 59; break;
            case 13: shift = 19; break;
            case 14: shift = 35; break;
            case 15: shift = 27; break;
            case 16: shift = 14; break;
            case 17: shift = 26; break;
            case 18: shift = 42; break;
            case 19: shift = 43; break;
            case 20: shift = 3; break;
            case 21: shift = 56; break;
            case 22: shift = 1; break;
            case 23: shift = 31; break;
            case 24: shift = 37; break;
            case 25: shift = 41; break;
            case 26: shift = 25; break;
            case 27: shift = 23; break;
            case 28: shift = 38; break;
            case 29: shift = 50; break;
            case 30: shift = 33; break;
            case 31: shift = 5; break;
            case 32: shift = 6; break;
            case 33: shift = 51; break;
            case 34: shift = 63; break;
            case 35: shift = 10; break;
            case 36: shift = 15; break;
            case 37: shift = 22; break;
            case 38: shift = 61; break;
            case 39: shift = 36; break;
            case 40: shift = 47; break;
            case 41: shift = 58; break;
            case 42: shift = 16; break;
            case 43: shift = 57; break;
            case 44: shift = 17; break;
            case 45: shift = 24; break;
            case 46: shift = 39; break;
            case 47: shift = 28; break;
            case 48: shift = 30; break;
            case 49: shift = 49; break;
            case 50: shift = 18; break;
            case 51: shift = 4; break;
            case 52: shift = 40; break;
            case 53: shift = 55; break;
            case 54: shift = 60; break;
            case 55: shift = 11; break;
            case 56: shift = 12; break;
            case 57: shift = 20; break;
            case 58: shift = 54; break;
            case 59: shift = 46; break;
            case 60: shift = 13; break;
            case 61: shift = 8; break;
            case 62: shift = 53; break;
            default: shift = 44; break;
        }
        int offset = shift;
        int[] mask = new int[6];
        for (int i = 0; i < 6; i++) {
            int part = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
            if (part < 0) {
                part += 128;
            }
            mask[i] = part;
        }
        char[] chars = ((String) state).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int part = mask[i % mask.length];
            if (part == 0) {
                break;
            }
            chars[i] ^= part;
        }
        strings[index] = new String(chars);
        return index;
    }

    private static MethodType decodeStringType() {
        Class<?>[] parameterTypes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String decodeString(int slot, long key) {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,Linkage.site(siteBootstrapHandle(),MethodHandles.lookup(),"",decodeStringType()),null);
            } catch (LinkageError cause) {
                linked = Linkage.keep(1,null,cause);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle siteBootstrapHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,MethodHandles.lookup().findStatic(CombatHandler.class,"",siteBootstrapType()),null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(2,null,Linkage.failure(cause));
            } catch (LinkageError cause) {
                linked = Linkage.keep(2,null,cause);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType siteBootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,MethodHandles.lookup().findStatic(CombatHandler.class,"",bootstrapType()),null);
            } catch (ReflectiveOperationException cause) {
                linked = Linkage.keep(0,null,Linkage.failure(cause));
            } catch (LinkageError cause) {
                linked = Linkage.keep(0,null,cause);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static <X extends Throwable> RuntimeException rethrow(Throwable e)throws X {throw (X)e;}

    private static void initStrings() {
        cache[0]="";
        cache[1]=int.class;
        strings[1]="java/lang/Integer";
        cache[2]="";
        cache[3]="";
        cache[4]="";
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(3);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = (Object)bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite)site).getTarget().type()).equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError((Throwable)cause);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if ((bootstrap.type()).parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke((Object)bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError((Throwable)cause);
            }
        }

        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }

        static <X extends Throwable> RuntimeException pass(final Throwable t) throws X {
            throw (X)t;
        }
    }
}
