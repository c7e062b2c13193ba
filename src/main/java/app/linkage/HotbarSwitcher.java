/*
 * Picks hotbar items automatically on each tick. When EntityFilter reports active and the view
 * targets a block, the slot among 0 to 8 with the highest dig speed is selected. When the view
 * targets an entity and enabledSetting is on, the best sword or axe by attack damage is selected
 * instead. The slot held before the first swap is kept in savedSlot and is reselected once
 * refillTimer passes delaySetting, which depends on three Timers and two flags carrying state
 * between repeated onTick calls. The static half links members lazily: CallSiteCell builds each
 * string call site once, and dispatch, lookupHandle, resolveMethod, resolveField and decodeIndex
 * turn an encoded key into a handle, caching each resolved Class, Method or Field in
 * resolvedCache.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class HotbarSwitcher extends Module2 {
    /**
     * Gates the weapon branch of onTick; with it off, targeting an entity never causes a swap.
     */
    private final BooleanSetting enabledSetting;
    /**
     * When on, the restore step reselects savedSlot; when off, savedSlot is still cleared, so the
     * swapped-in item stays held.
     */
    private final BooleanSetting sneakSetting;
    /**
     * Milliseconds that swapTimer must run before any swap, counted from the last tick on which
     * EntityFilter was inactive.
     */
    private final NumberSetting timeSlider;
    /**
     * Milliseconds after the most recent swap before the restore step fires.
     */
    private final NumberSetting delaySetting;
    /**
     * When on, block swaps happen only while swapPending is set instead of on every qualifying
     * tick.
     */
    private final BooleanSetting ignoreSneakSetting;
    /**
     * Milliseconds of looking at a block without a break, after which swapPending is set even
     * without a fresh activation.
     */
    private final NumberSetting refillSlider;
    /**
     * Slot selected before the current run of swaps, or -1 when none is remembered; only the first
     * swap of a run writes it, so chained swaps still return to the original slot.
     */
    private int savedSlot;
    /**
     * Reset on every inactive tick, so a swap needs EntityFilter to stay active for timeSlider
     * milliseconds.
     */
    private final Timer swapTimer;
    /**
     * Reset on each swap; the restore step measures delaySetting from that moment.
     */
    private final Timer refillTimer;
    /**
     * Reset on each tick the view is not on a block, so it measures how long a block has been
     * targeted.
     */
    private final Timer sneakTimer;
    /**
     * Activation state from the previous tick, used to detect the step from inactive to active.
     */
    private boolean wasActive;
    /**
     * Updated after the swap code in onTick, so the block branch reads the value set on the
     * previous tick.
     */
    private boolean swapPending;
    /**
     * Decoded descriptor text per table index, filled by decodeIndex on first use; null means not
     * yet decoded.
     */
    private static final String[] descriptors;
    /**
     * Per-index state: a String entry is encoded text not yet resolved, while a Class, Method or
     * Field entry is the cached result that replaces it.
     */
    private static final Object[] resolvedCache = new Object[5];

    static {
        // The descriptor table must exist before initCache writes index 1 into it.
        descriptors = new String[5];
        initCache();
    }

    public HotbarSwitcher() {
        // Name and description come from Strings.decode; the two numbers and Category.PLAYER go
        // straight to the Module2 constructor.
        super(Strings.decode(4378), 6485058, Category.PLAYER, Strings.decode(4379));
        // Each label and description comes from its own stringSite method, which links a call site
        // on first use and passes the id and seed through it.
        this.enabledSetting = BooleanSetting.createLabeled(this, stringSite0(4380, 317455291043492L), false, stringSite1(4381, 317455291043492L));
        this.timeSlider = NumberSetting.createWithText(this, stringSite2(4382, 317455291043492L), stringSite3(4383, 317455291043492L), stringSite4(4384, 317455291043492L), 0.0, 0.0, 500.0, 50.0, stringSite5(4385, 317455291043492L));
        this.sneakSetting = BooleanSetting.createLabeled(this, stringSite6(4386, 317455291043492L), false, stringSite7(4387, 317455291043492L));
        this.delaySetting = NumberSetting.createWithText(this, stringSite8(4388, 317455291043492L), stringSite9(4389, 317455291043492L), stringSite10(4390, 317455291043492L), 50.0, 350.0, 1000.0, 50.0, stringSite11(4391, 317455291043492L));
        this.ignoreSneakSetting = BooleanSetting.createLabeled(this, stringSite12(4392, 317455291043492L), false, stringSite13(4393, 317455291043492L));
        this.refillSlider = NumberSetting.createWithText(this, stringSite14(4394, 317455291043492L), stringSite15(4395, 317455291043492L), stringSite16(4396, 317455291043492L), 50.0, 550.0, 1500.0, 50.0, stringSite17(4397, 317455291043492L));
        this.savedSlot = -1;
        this.swapTimer = new Timer();
        this.refillTimer = new Timer();
        this.sneakTimer = new Timer();
        // delaySetting becomes a child of sneakSetting and refillSlider a child of
        // ignoreSneakSetting; onTick still reads both children whatever state their parent is in.
        this.sneakSetting.setChildren(new Setting[]{this.delaySetting});
        this.ignoreSneakSetting.setChildren(new Setting[]{this.refillSlider});
        this.addSettings(this.enabledSetting, this.timeSlider, this.sneakSetting, this.delaySetting, this.ignoreSneakSetting, this.refillSlider);
    }

    @Override
    public void onEnable() {
        // Passes 50 and true to the base module's setUpdateDelay on every enable.
        this.setUpdateDelay(50L, true);
    }

    @Override
    public void onTick() {
        // Nothing runs, and no timer or flag changes, while the cached handle is null or a blend
        // view is present.
        if (Game.getCachedHandle().isNull() || Game.getBlendView().isPresent()) {
            return;
        }
        // Activation and target are read once so every branch below sees the same state for this
        // tick.
        final boolean active = EntityFilter.isActive();
        final HitResult hitResult = Game.getFilterView();
        if (!active) {
            // With this reset, swapTimer only passes timeSlider once EntityFilter has been active
            // that long without a break.
            this.swapTimer.reset();
        }
        else if (hitResult.getEntity().isNull() && !hitResult.getType().equals(Kind2.entity())) {
            // With the toggle on, a tool is only picked while a swap is pending
            if (!this.ignoreSneakSetting.isEnabled() || this.swapPending) {
                // Starting at 1.0 with a strict comparison means a stack must dig faster than 1.0
                // to be chosen, and on a tie the lower slot keeps the lead.
                float bestScore = 1.0f;
                int bestSlot = -1;
                final ItemList3 inventory = Game.getCachedHandle().getInventory();
                // Slots 0 to 8 are scanned; empty stacks are skipped.
                for (int slot = 0; slot < 9; ++slot) {
                    final CombatTarget stack = inventory.item(slot);
                    if (stack.isNull()) {
                        continue;
                    }
                    float score = stack.getDigSpeed(hitResult.getBlockState(), hitResult.getWorld(), hitResult.getBlockPos());
                    final ObjectSource item = stack.getItem();
                    if (item.isPresent() && item.isOf(LinkConfig.AXE)) {
                        // An axe whose Armor bounds equal ScaleProxy.identity() has its score
                        // halved: a dig speed of 8 becomes 4, so a stack scoring 6 in another slot
                        // wins.
                        if (new Armor(item).readBounds().equals(ScaleProxy.identity())) {
                            score /= 2.0f;
                        }
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        bestSlot = slot;
                    }
                }
                // A swap needs both the elapsed delay and a found slot; otherwise the current
                // selection is kept.
                if (this.swapTimer.hasElapsed(this.timeSlider.getValue().longValue()) && bestSlot != -1) {
                    // Restarting refillTimer on each swapping tick pushes the restore back until
                    // swaps stop for delaySetting milliseconds.
                    this.refillTimer.reset();
                    // Only the first swap of a run records the held slot, so later swaps in the
                    // run keep the original for the restore.
                    if (this.savedSlot == -1) {
                        this.savedSlot = Game.getCachedHandle().getInventory().getSelectedSlot();
                    }
                    if (bestSlot != -1) {
                        Game.getCachedHandle().getInventory().setSelectedSlot(bestSlot);
                    }
                }
            }
        }
        else if (hitResult.getEntity().isPresent() && this.enabledSetting.isEnabled()) {
            // Same scan shape as the block branch, but only sword and axe stacks count and the
            // score is attack damage.
            float bestScore = 1.0f;
            int bestSlot = -1;
            final ItemList3 inventory = Game.getCachedHandle().getInventory();
            for (int slot = 0; slot < 9; ++slot) {
                final CombatTarget stack = inventory.item(slot);
                if (stack.isNull()) {
                    continue;
                }
                if (stack.getItem().isNull()) {
                    continue;
                }
                // Any item that is neither a sword nor an axe is ignored, so with neither on the
                // hotbar no swap happens.
                if (!stack.getItem().isOf(LinkConfig.SWORD) && !stack.getItem().isOf(LinkConfig.AXE)) {
                    continue;
                }
                float score = (float) EntityFilter.getAttackDamage(stack);
                // The 0.01 bonus breaks ties toward swords: a sword and an axe both at 7 damage
                // score 7.01 and 7, so the sword slot is chosen.
                if (stack.getItem().isOf(LinkConfig.SWORD)) {
                    score = (float) (score + 0.01);
                }
                if (score > bestScore) {
                    bestScore = score;
                    bestSlot = slot;
                }
            }
            // Uses the same swapTimer gate, refillTimer reset and first-swap savedSlot rule as the
            // block branch.
            if (this.swapTimer.hasElapsed(this.timeSlider.getValue().longValue()) && bestSlot != -1) {
                this.refillTimer.reset();
                if (this.savedSlot == -1) {
                    this.savedSlot = Game.getCachedHandle().getInventory().getSelectedSlot();
                }
                if (bestSlot != -1) {
                    Game.getCachedHandle().getInventory().setSelectedSlot(bestSlot);
                }
            }
        }
        // Return to the slot held before the swap once the delay has passed
        if (this.refillTimer.hasElapsed(this.delaySetting.getValue().longValue()) && this.savedSlot != -1) {
            // With sneakSetting off nothing is reselected, yet savedSlot is still cleared, so the
            // next run records a fresh slot.
            if (this.sneakSetting.isEnabled()) {
                Game.getCachedHandle().getInventory().setSelectedSlot(this.savedSlot);
            }
            this.savedSlot = -1;
        }
        // A change made here only reaches the block branch on the next tick, because the swap code
        // has already run.
        if (hitResult.isPresent() && hitResult.getType().equals(Kind2.block())) {
            // Example: with refillSlider set to 550, the flag is set on the tick EntityFilter
            // turns active, or after more than 550 ms of looking at a block.
            if ((!this.wasActive && active) || this.sneakTimer.hasElapsed(this.refillSlider.getValue().longValue())) {
                this.swapPending = true;
            }
        }
        else {
            // Looking away only clears a pending swap while inactive; if still active, the flag
            // survives to the next block target.
            if (this.swapPending && !active) {
                this.swapPending = false;
            }
            // Resetting whenever no block is targeted means sneakTimer counts only an unbroken
            // look at a block.
            this.sneakTimer.reset();
        }
        // Stored last so the next tick compares against this tick's activation state.
        this.wasActive = active;
    }

    // Resolves a method from its encoded descriptor, searching superclasses and then interfaces
    private static Method resolveMethod(long key) {
        // decodeIndex picks the table slot and decodes its descriptor text on first use.
        int index = decodeIndex(key);
        Object cached = resolvedCache[index];
        // A String entry means the method is not resolved yet; otherwise the cached Method is
        // returned at the end.
        if (cached instanceof String) {
            String descriptor = descriptors[index];
            // Descriptor entries are separated by the character with code 8; the first entry is
            // the owner's class key written in base 36.
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String name = descriptor.substring(separator, nameEnd);
            // Counts the separators after the name; each type key, parameters first and return
            // type last, ends with one, so three keys give a count of 3 and a parameterCount of 2.
            int count = -1;
            int position = nameEnd;
            do {
                count++;
                position++;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = count - 1];
            // The last entry of the descriptor is the return type
            Class type = null;
            int start = nameEnd + 1;
            // Each key goes through resolveClass, so a repeated type reuses the cached Class.
            for (int n = 0; n < count; n++) {
                int end = descriptor.indexOf(8, start);
                type = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (n < parameterCount) {
                    parameterTypes[n] = type;
                }
                start = end + 1;
            }
            // First pass: methods declared on the owner and on each superclass up to
            // java.lang.Object, matched exactly by findDeclaredMethod.
            Class current = owner;
            while (true) {
                Method method = findDeclaredMethod(current, name, type, parameterCount, parameterTypes);
                if (method != null) {
                    resolvedCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                // For a class with no superclass, such as an interface, this pass stops after one
                // more resolveClass call with a fixed key.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(257164410111375L);
                    break;
                }
            }
            // Second pass: the interfaces of the owner and of each superclass, each searched
            // depth-first through findMethodInInterfaces.
            Class searched = owner;
            while (true) {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int n = 0; n < interfaces.length; n++) {
                        Method method = findMethodInInterfaces(interfaces[n], name, type, parameterCount, parameterTypes);
                        if (method != null) {
                            resolvedCache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                // With no superclass the walk continues from the class resolved for the same fixed
                // key, ending once java.lang.Object has been searched.
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(257164410111375L);
                }
            }
            // Reached only when neither pass matched; the message lists owner, return type, name
            // and parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
                    .append(name).append('(');
            int n = 0;
            while (n < parameterCount) {
                buffer.append(parameterTypes[n].getName());
                if (++n < parameterCount) {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        return (Method) cached;
    }

    /**
     * Initial target collects all call arguments into an Object[] and prepends lookup, site, name
     * and type, so the first call reaches the decodeLazy1 handle, typed like dispatch.
     * explicitCastArguments adapts that handle to the site's own type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(decodeLazy1()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            // Any failure is wrapped with the member name and the requested type in the message.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * Checks the interface's own declared methods first, then its superinterfaces depth-first,
     * returning the first match or null.
     */
    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int n = 0; n < interfaces.length; n++) {
                Method found = findMethodInInterfaces(interfaces[n], name, returnType, parameterCount, parameterTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Links the call site on first use; the last argument is the encoded member key
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            // The trailing argument must be a boxed Long; it is the key that lookupHandle
            // resolves.
            MethodHandle handle = lookupHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
            // After retargeting, later calls go straight to the member handle and no longer pass
            // through here.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call is finished here by spreading the collected arguments, key included,
            // which the handle drops.
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // rethrow passes the Throwable on unchanged, whether checked or not.
            throw rethrow(thrown);
        }
    }

    /**
     * A String entry leads to Class.forName on the decoded descriptor and is replaced by the
     * Class; any other entry is returned as the Class. Index 1 holds int.class from initCache and
     * is never replaced, so it skips Class.forName.
     */
    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object cached = resolvedCache[index];
        Class type;
        try {
            if (cached instanceof String) {
                type = Class.forName(descriptors[index]);
                resolvedCache[index] = type;
                return type;
            }
        } catch (Exception e) {
            // Only the exception's text is kept; the exception itself is not attached as the
            // cause.
            throw new RuntimeException(e.toString());
        }
        type = (Class) cached;
        return type;
    }

    /**
     * Matches a field declared directly on the class by name and exact type; a field whose type is
     * a subtype does not match.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    // Resolves a field from its encoded descriptor, searching interfaces and superclasses
    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object cached = resolvedCache[index];
        if (cached instanceof String) {
            String descriptor = descriptors[index];
            // The descriptor holds owner key, name and field-type key separated by code 8; the
            // type key runs to the end of the text with no trailing separator.
            int separator = descriptor.indexOf(8);
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
            separator++;
            int nameEnd = descriptor.indexOf(8, separator);
            String name = descriptor.substring(separator, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;
            // At each level the declared fields are checked, then that class's interfaces
            // depth-first, and only then the superclass.
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolvedCache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int n = 0; n < interfaces.length; n++) {
                        Field found = findFieldInInterfaces(interfaces[n], name, fieldType);
                        if (found != null) {
                            resolvedCache[index] = found;
                            return found;
                        }
                    }
                }
                // The failure is raised only after java.lang.Object itself has been searched.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // With no superclass, as for an interface, the walk continues from the class
                // resolved for the fixed key.
                if (current == null) {
                    current = resolveClass(257164410111375L);
                }
            }
        }
        return (Field) cached;
    }

    /**
     * Checks the type's own declared fields first, then its superinterfaces depth-first, returning
     * the first match or null.
     */
    private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int n = 0; n < interfaces.length; n++) {
                Field found = findFieldInInterfaces(interfaces[n], name, fieldType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The first character of the name selects the kind of member access
    private static MethodHandle lookupHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            // The characters 'k', 'ó', 'ô' and 'l' select field access; any other first character
            // means a method.
            if (kind != 'k' && kind != '\u00f3' && kind != '\u00f4' && kind != 'l') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'j' gives a virtual handle, 'ú' a static one, and any other character
                // findSpecial with the declaring class as the special caller, which needs private
                // access to that class through the lookup.
                if (kind == 'j') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == '\u00fa') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                // 'k' is an instance getter, 'ó' an instance setter, 'ô' a static getter and 'l' a
                // static setter.
                if (kind == 'k') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00f3') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00f4') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }
            // Call sites carry the member key as their last parameter; dropping a long there lets
            // the handle accept and ignore it, so a getter typed (Object)String becomes
            // (Object,long)String.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member if one was resolved, and the
            // exception text; the original exception is not attached.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    // Decodes the descriptor addressed by the key on first use and returns its table index
    private static int decodeIndex(long key) {
        // The top 18 bits of the key pick the table index.
        int index = (int) (key >>> 46);
        // Decoding happens at most once per index: it is skipped when text is already decoded or
        // when the entry has been resolved.
        if (descriptors[index] != null) {
            return index;
        }
        Object encoded = resolvedCache[index];
        if (!(encoded instanceof String)) {
            return index;
        }
        int offset;
        // Bits 42 to 47 choose one of 64 offsets from the table below.
        switch ((int) (key >>> 42 & 0x3fL)) {
            case 0: offset = 56; break;
            case 1: offset = 6; break;
            case 2: offset = 19; break;
            case 3: offset = 63; break;
            case 4: offset = 33; break;
            case 5: offset = 20; break;
            case 6: offset = 40; break;
            case 7: offset = 38; break;
            case 8: offset = 24; break;
            case 9: offset = 10; break;
            case 10: offset = 22; break;
            case 11: offset = 32; break;
            case 12: offset = 37; break;
            case 13: offset = 34; break;
            case 14: offset = 28; break;
            case 15: offset = 13; break;
            case 16: offset = 29; break;
            case 17: offset = 36; break;
            case 18: offset = 4; break;
            case 19: offset = 23; break;
            case 20: offset = 45; break;
            case 21: offset = 39; break;
            case 22: offset = 9; break;
            case 23: offset = 61; break;
            case 24: offset = 51; break;
            case 25: offset = 31; break;
            case 26: offset = 53; break;
            case 27: offset = 12; break;
            case 28: offset = 7; break;
            case 29: offset = 57; break;
            case 30: offset = 15; break;
            case 31: offset = 27; break;
            case 32: offset = 42; break;
            case 33: offset = 44; break;
            case 34: offset = 30; break;
            case 35: offset = 50; break;
            case 36: offset = 43; break;
            case 37: offset = 25; break;
            case 38: offset = 58; break;
            case 39: offset = 3; break;
            case 40: offset = 55; break;
            case 41: offset = 2; break;
            case 42: offset = 14; break;
            case 43: offset = 52; break;
            case 44: offset = 41; break;
            case 45: offset = 60; break;
            case 46: offset = 49; break;
            case 47: offset = 48; break;
            case 48: offset = 26; break;
            case 49: offset = 47; break;
            case 50: offset = 8; break;
            case 51: offset = 5; break;
            case 52: offset = 62; break;
            case 53: offset = 1; break;
            case 54: offset = 59; break;
            case 55: offset = 21; break;
            case 56: offset = 46; break;
            case 57: offset = 18; break;
            case 58: offset = 0; break;
            case 59: offset = 11; break;
            case 60: offset = 54; break;
            case 61: offset = 16; break;
            case 62: offset = 17; break;
            default: offset = 35; break;
        }
        int[] mask = new int[6];
        // Six 7-bit groups are read from bits 35 down to 0, each reduced by the offset modulo 128:
        // a group of 10 with an offset of 56 gives 10 − 56 + 128 = 82.
        for (int n = 0; n < 6; n++) {
            int value = (int) (key >>> 7 * (5 - n) & 0x7fL) - offset;
            if (value < 0) {
                value += 128;
            }
            mask[n] = value;
        }
        char[] chars = ((String) encoded).toCharArray();
        // Each character is XORed with the mask value at its position modulo 6, so the pattern
        // repeats every six characters; the first zero mask value ends the loop and leaves the
        // rest unchanged.
        for (int n = 0; n < chars.length; n++) {
            int value = mask[n % mask.length];
            if (value == 0) {
                break;
            }
            chars[n] ^= value;
        }
        // The encoded String stays in resolvedCache as the unresolved marker; only descriptors
        // receives the decoded text.
        descriptors[index] = new String(chars);
        return index;
    }

    /**
     * Index 1 is preset as resolved to int.class with its descriptor filled, so decodeIndex and
     * resolveClass return it at once; the other four hold String entries marking them unresolved.
     */
    private static void initCache() {
        Object[] cache = resolvedCache;
        cache[0] = "";
        cache[1] = int.class;
        descriptors[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Matches name, return type and every parameter type by identity, over methods declared on
     * this class only; the callers' walks find inherited ones.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] expectedTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == parameterCount) {
                    int n = 0;
                    while (true) {
                        if (n >= parameterCount) {
                            return method;
                        }
                        if (parameterTypes[n] != expectedTypes[n]) {
                            break;
                        }
                        n++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause; it never
     * returns, and the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this site once linked: the first call builds it through bootstrapHandle0 with
     * type String(int,long), and a LinkageError during linking is stored so later calls rethrow
     * that same error.
     */
    private static String stringSite0(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                // keep uses compareAndSet, so if another thread filled the cell first, its entry
                // wins and is returned.
                site = CallSiteCell.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the call's static type to match the site exactly, which the int
            // and long arguments and the String cast provide.
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Cell 1 caches the static handle that bootstraps every string site; lookup failures become
     * LinkageErrors through failure and are stored, so all string sites then fail the same way.
     */
    private static MethodHandle bootstrapHandle0() {
        CallSiteCell site = CallSiteCell.cells.get(1);
        if (site == null) {
            try {
                site = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(HotbarSwitcher.class, "", bootstrapType0()), null);
            }
            catch (ReflectiveOperationException ex) {
                site = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            }
            catch (LinkageError lazyFailure) {
                site = CallSiteCell.keep(1, null, lazyFailure);
            }
        }
        return (MethodHandle)site.get();
    }

    /**
     * The standard bootstrap shape: Lookup, String and MethodType in, CallSite out, the same shape
     * bootstrap has.
     */
    private static MethodType bootstrapType0() {
        final Class<?>[] parameterTypes = (Class<?>[])new Class[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * Shared type of every string site: an int id and a long seed, returning String.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, (Class<?>[])new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Same pattern as stringSite0, using cell 2.
     */
    private static String stringSite1(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(2, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 3.
     */
    private static String stringSite2(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(3, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 4.
     */
    private static String stringSite3(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(4, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 5.
     */
    private static String stringSite4(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(5, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 6.
     */
    private static String stringSite5(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(6);
        if (site == null) {
            try {
                site = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(6, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Cell 7 caches the handle bootstrap installs as a new site's first target; its type from
     * bootstrapType1 has dispatch's signature.
     */
    private static MethodHandle decodeLazy1() {
        CallSiteCell site = CallSiteCell.cells.get(7);
        if (site == null) {
            try {
                site = CallSiteCell.keep(7, MethodHandles.lookup().findStatic(HotbarSwitcher.class, "", bootstrapType1()), null);
            }
            catch (ReflectiveOperationException ex) {
                site = CallSiteCell.keep(7, null, CallSiteCell.failure(ex));
            }
            catch (LinkageError lazyFailure) {
                site = CallSiteCell.keep(7, null, lazyFailure);
            }
        }
        return (MethodHandle)site.get();
    }

    /**
     * Lookup, MutableCallSite, String, MethodType and Object[] in, Object out.
     */
    private static MethodType bootstrapType1() {
        final Class<?>[] parameterTypes = (Class<?>[])new Class[5];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = MutableCallSite.class;
        parameterTypes[2] = String.class;
        parameterTypes[3] = MethodType.class;
        parameterTypes[4] = Object[].class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Uses cell 8 because cell 7 belongs to decodeLazy1; otherwise as stringSite0.
     */
    private static String stringSite6(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(8);
        if (site == null) {
            try {
                site = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(8, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 9.
     */
    private static String stringSite7(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(9);
        if (site == null) {
            try {
                site = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(9, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 10.
     */
    private static String stringSite8(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(10);
        if (site == null) {
            try {
                site = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(10, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 11.
     */
    private static String stringSite9(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(11);
        if (site == null) {
            try {
                site = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(11, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 12.
     */
    private static String stringSite10(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(12);
        if (site == null) {
            try {
                site = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(12, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 13.
     */
    private static String stringSite11(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(13);
        if (site == null) {
            try {
                site = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(13, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 14.
     */
    private static String stringSite12(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(14);
        if (site == null) {
            try {
                site = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(14, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 15.
     */
    private static String stringSite13(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(15);
        if (site == null) {
            try {
                site = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(15, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 16.
     */
    private static String stringSite14(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(16);
        if (site == null) {
            try {
                site = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(16, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 17.
     */
    private static String stringSite15(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(17);
        if (site == null) {
            try {
                site = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(17, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 18.
     */
    private static String stringSite16(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(18);
        if (site == null) {
            try {
                site = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(18, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 19, the last cell.
     */
    private static String stringSite17(final int stringId, final long seed) {
        CallSiteCell site = CallSiteCell.cells.get(19);
        if (site == null) {
            try {
                site = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError failure) {
                site = CallSiteCell.keep(19, null, failure);
            }
        }
        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(stringId, seed);
        }
        catch (Throwable failure2) {
            throw CallSiteCell.pass(failure2);
        }
    }

    /**
     * Write-once holder per cell index for a linked value or the LinkageError from linking it; the
     * 20 cells are shared by the string sites, bootstrapHandle0 and decodeLazy1.
     */
    private static final class CallSiteCell
    {
        private static final AtomicReferenceArray<CallSiteCell> cells;
        private final Object value;
        private final LinkageError error;
        
        private CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet only stores into an empty cell, so the first writer wins; the cell's
         * current entry is returned either way.
         */
        private static CallSiteCell keep(final int cellId, final Object value, final LinkageError error) {
            CallSiteCell.cells.compareAndSet(cellId, null, new CallSiteCell(value, error));
            return CallSiteCell.cells.get(cellId);
        }
        
        /**
         * A stored error is thrown on each read; otherwise the value is returned.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs a bootstrap and checks that it returned a CallSite whose target type equals
         * args[2], the requested type; Errors pass through and any other Throwable becomes a
         * BootstrapMethodError.
         */
        private static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object siteObject = bootstrap.invokeWithArguments(args);
                if (!(siteObject instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)siteObject).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return siteObject;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError((Throwable)failure);
            }
        }
        
        /**
         * Requires a bootstrap with at least two parameters starting with a Lookup, invokes it,
         * and passes the result through an identity handle of the class in args[2], which casts it
         * to that type.
         */
        private static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError((Throwable)failure);
            }
        }
        
        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and
         * anything else to IncompatibleClassChangeError.
         */
        private static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the exception's own cause when it has one, else the exception itself.
            error.initCause((ex.getCause() == null) ? ((Throwable)ex) : ex.getCause());
            return error;
        }
        
        /**
         * Same unchecked rethrow as the outer rethrow: it never returns.
         */
        private static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            // Twenty cells, indices 0 to 19; a higher index throws IndexOutOfBoundsException.
            cells = new AtomicReferenceArray<CallSiteCell>(20);
        }
    }
}
