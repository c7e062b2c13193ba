/*
 * Draws a draggable HUD panel that lists the player's status effects, each with an icon, a name,
 * an mm:ss countdown and a ring whose sweep compares the remaining time with the largest value
 * seen for that effect type. renderContent runs each frame: it takes entries from collectEntries
 * and records the largest value per type in the static remainingByType map, which drawRing and
 * getWidth also read. The time and label text comes from helper methods that link a method-handle
 * call site on first use, with LinkageCells caching each handle or linkage failure in a fixed
 * slot. Static resolvers turn long keys into classes, fields and methods by reflection, caching
 * the results in lookupCache.
 */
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Overrides renderContent, getWidth, getHeight and getLabel of DraggablePanel; width and height
 * depend on state left behind by the most recent non-paused renderContent call.
 */
public class EffectTimerHud extends DraggablePanel {

    /**
     * Instance initialisers run after the superclass constructor, which receives
     * EffectTimerSettings.class; the cast throws ClassCastException if getSettings returns any
     * other type.
     */
    private EffectTimerSettings settings = (EffectTimerSettings) getSettings();
    /**
     * Maps an entry's index() to the largest indexF() recorded for it; it is the denominator of
     * every ring percentage, and its size sets the panel width. Being static, it is shared by
     * every instance.
     */
    private static Map<Integer, Integer> remainingByType = new HashMap<>();
    /**
     * Width in pixels of the widest name or time string drawn in the last render; reset to 0 at
     * the start of each render that has entries.
     */
    int maxLabelWidth;

    @Override
    public void renderContent() {
        // A paused player returns before anything is touched, so the map and maxLabelWidth keep
        // their values from the previous frame.
        if (Game.getPlayer().isPaused()) return;
        ArrayList<ItemStack> itemsAndEffects = this.collectEntries();
        // With nothing to show, the map is emptied so that getWidth falls back to its empty-panel
        // width.
        if (itemsAndEffects.isEmpty()) {
            if (remainingByType.isEmpty()) return;
            remainingByType.clear();
            return;
        }

        // y starts at the panel top and moves down by padding only after a row is drawn, so hidden
        // entries leave no gap.
        double y = this.getPosY();
        int padding = 30;
        this.maxLabelWidth = 0;
        // Scale 0.85 painter by default; languages using the Noto family replace it with a Noto
        // painter at the same scale.
        Painter textRenderer = Client.renderer.getFontSet().getPainter(0.85, true);
        if (Language.current().isNoto()) {
            textRenderer = Client.renderer.getFontSet().getPainter(FontFamily.NOTO, 0.85f, false);
        }

        for (ItemStack itemOrEffect : itemsAndEffects) {
            boolean towerBuff = false;
            // Collects keys removed from remainingByType once this entry has been handled; a
            // filtered entry also sets towerBuff so that it skips drawing.
            List<Integer> indexF = new LinkedList<>();
            // Entries where isActive is false are hidden when showBuffs is off.
            if (!isActive(itemOrEffect) && !settings.showBuffs.isOn()) {
                indexF.add(this.getRemainingTicks(itemOrEffect));
                towerBuff = true;
            }
            // Entries where isActive is true are hidden when showDebuffs is off.
            if (isActive(itemOrEffect) && !settings.showDebuffs.isOn()) {
                indexF.add(this.getRemainingTicks(itemOrEffect));
                towerBuff = true;
            }
            // A first sighting or a larger value raises the stored maximum. For example, an entry
            // first seen at 6000 and later at 5800 keeps 6000, so the ring shows about 96.7%.
            if ((!remainingByType.containsKey(itemOrEffect.index())) || remainingByType.get(itemOrEffect.index()) < itemOrEffect.indexF()) {
                remainingByType.put(itemOrEffect.index(), itemOrEffect.indexF());
            }
            // Rebuilt from the full entry list for each entry. Any map key that is no longer among
            // the current entries is queued for removal, so expired effects stop counting toward
            // the width.
            List<Integer> activeIds = new ArrayList<>();
            for (Object e : itemsAndEffects) {
                activeIds.add(new ItemStack(e).index());
            }
            for (Integer id : remainingByType.keySet()) {
                if (!activeIds.contains(id)) indexF.add(id);
            }
            // Removal runs before the towerBuff skip, so hidden entries still prune the map.
            for (Integer i : indexF) remainingByType.remove(i);
            if (towerBuff) continue;
            // The remaining value as a percentage of the stored maximum: 2500 of 10000 gives 25,
            // which selects lowColor. Above 100 the colour stays defaultColor, and NaN from a zero
            // maximum fails every comparison.
            float ringFill = percent(itemOrEffect.indexF(), remainingByType.get(itemOrEffect.index()));
            Color hudColor = Defaults.defaultColor;
            if (ringFill > 50.0F && ringFill <= 100.0F) {
                hudColor = Defaults.highColor;
            } else if (ringFill > 25.0F && ringFill <= 50.0F) {
                hudColor = Defaults.midColor;
            } else if (ringFill <= 25.0F) {
                hudColor = Defaults.lowColor;
            }
            this.drawRing((float) (this.getPosX() + 6.0), (float) (y + 6.0), itemOrEffect);
            Color lineColor = ColorUtils.withAlpha(Color.WHITE, 51);
            // A faint white divider (alpha 51) separates the ring from the text column at x + 30.
            Draw.drawVerticalLine(getPosX() + 30.0, (y + 10.0), 11.5, 2.0F, lineColor);
            double yOff = y;
            String effectName;
            // From protocol 35 on, the name comes from the entry's effect object; older protocols
            // translate the registry item's translation key.
            if (GameVersion.getProtocol() >= 35) {
                effectName = itemOrEffect.effect().name();
            } else {
                effectName = Language.translate(ItemRegistry.lookup(itemOrEffect.index()).getTranslationKey());
            }
            // The time text is built from the same indexF value that sets the ring.
            String strLevel = this.formatTime((itemOrEffect.indexF()));
            // Both strings are measured so that getHeight can grow to fit the widest label from
            // this frame.
            int nameWidth = (int) textRenderer.getStringWidth(effectName);
            if (nameWidth > maxLabelWidth) this.maxLabelWidth = nameWidth;
            int levelWidth = (int) textRenderer.getStringWidth(strLevel);
            if (levelWidth > maxLabelWidth) this.maxLabelWidth = levelWidth;
            textRenderer.drawCenteredColoredText(effectName, (this.getPosX() + 35.0), (yOff + 9.0), getHighlightColor());
            // The time is tinted with the band colour chosen above, with a dimmed translucent grey
            // shadow.
            textRenderer.drawTextWithShadow(strLevel, (this.getPosX() + 35.0), (yOff + 17.0), dimColor(hudColor), dimColor(new Color(50, 50, 50, 150)));
            IconRenderer.drawItem(itemOrEffect, (int) (this.getPosX() + 9.0), (int) (yOff + 10.0), 14, 14, getOpacity());
            // Each drawn row advances 30 px.
            y += padding;

        }
    }

    /**
     * Plain float division, so max 0 gives Infinity for a positive value and NaN for 0/0 instead
     * of throwing.
     */
    private float percent(float percent, float max) {
        return percent / max * 100.0F;
    }

    /**
     * The colour bands differ slightly from renderContent: anything above 50 (including values
     * over 100 or NaN) keeps highColor. The arc is 360 × percent / 100, so 75% sweeps 270 degrees.
     * A value of exactly 360 draws a full circle, and anything else draws a partial ring that
     * starts at 270 degrees and sweeps by -arc.
     */
    private void drawRing(float x, float y, ItemStack display) {
        float percent = percent(display.indexF(), remainingByType.get(display.index()));
        Color ringColor = Defaults.highColor;
        if (percent > 25.0F && percent <= 50.0) {
            ringColor = Defaults.midColor;
        } else {
            if (percent <= 25.0F) {
                ringColor = Defaults.lowColor;
            }
        }
        float arc = 360.0F * (percent / 100.0F);

        // A dark backing circle is drawn first so that the unfilled part of the ring stays
        // visible.
        Draw.drawCircleAt(x - 0.5f, y - 0.5f, 21.25F, 1.8f, 1f, dimColor(new Color(0, 0, 0, 200)));
        if (arc == 360.0F) {
            Draw.drawCircleAt(x - 1, y - 1, 22.0F, 2.5f, 1f, dimColor(ringColor));
        } else {
            Draw.drawRingRect(x - 1, y - 1, 22.0F, 2.0F, 0.5f, 270.0F, -arc, dimColor(ringColor));
        }
    }

    /**
     * Wraps each active effect of the player in an ItemStack. Only when there are none, and the
     * platform is not hidden, does it return three placeholder entries so the panel can still be
     * positioned.
     */
    private ArrayList<ItemStack> collectEntries() {
        Collection<?> activeEffects = Game.getPlayer().getActiveEffects();
        ArrayList<ItemStack> debugEntries = new ArrayList<>();

        for (Object activeEffect : activeEffects) {
            debugEntries.add(new ItemStack(activeEffect));
        }
        // Real effects are returned as they are, without touching the map.
        if (!debugEntries.isEmpty()) return debugEntries;
        // On a hidden platform the empty list makes renderContent clear the map.
        if (Preferences.Platform.hidden) return debugEntries;

        // placeholder entries shown while no effect is active
        debugEntries.add(ItemStack.of(1, 6500,0));
        debugEntries.add(ItemStack.of(2, 5000,0));
        debugEntries.add(ItemStack.of(12, 1000,0));

        // seed the maximum durations of the placeholder entries once
        if (remainingByType.containsKey(1) && remainingByType.containsKey(2) && remainingByType.containsKey(12))
            return debugEntries;
        // Seeding runs whenever any of the three keys is missing, and it resets all three to
        // 10000, including any that were already present. renderContent can still raise them
        // later.
        remainingByType.put(1, 10000);
        remainingByType.put(2, 10000);
        remainingByType.put(12, 10000);
        return debugEntries;
    }

    @Override
    public double getWidth() {
        // Width follows the number of tracked types, not the number of drawn rows: 3 types give 2
        // + 3 × 30 = 92. With none tracked it is 0 on a hidden platform and 20 otherwise.
        int effectCount = remainingByType.size();
        if (effectCount == 0) {
            return Preferences.Platform.hidden ? 0.0 : 20.0;
        }
        return 2 + (effectCount * 30);
    }

    @Override
    public double getHeight() {
        // For example, a widest label of 60 px gives a height of 100.
        return 40 + maxLabelWidth;
    }

    /**
     * Integer division converts ticks to seconds at 20 per second: 6500 ticks → 325 s → 5 min 25
     * s. A value below 10 takes the prefix returned by strMinutes or strSeconds, and the two parts
     * are joined with the strSeparator result. Negative ticks truncate toward zero and give
     * negative parts, which also take the prefix.
     */
    private String formatTime(int ticks) {
        int totalSeconds = ticks / 20;
        int mins = totalSeconds / 60;
        int secs = totalSeconds - (mins * 60);

        String minsStr = String.valueOf(mins);
        String secsStr = String.valueOf(secs);

        if (mins < 10) {
            minsStr = strMinutes(6156, 301090533110204L) + minsStr;
        }
        if (secs < 10) {
            secsStr = strSeconds(6157, 301090533110204L) + secsStr;
        }

        return minsStr + strSeparator(6158, 301090533110204L) + secsStr;
    }

    /**
     * From protocol 35 on, the value comes from SignedValue.toCode on the effect; older protocols
     * use the registry item's duration.
     */
    private int getRemainingTicks(ItemStack display) {
        if (GameVersion.getProtocol() >= 35) {
            return SignedValue.toCode(display.effect());
        } else {
            return ItemRegistry.lookup(display.index()).getDuration();
        }

    }

    /**
     * From protocol 35 on, the result is the negation of the effect's isSet flag; older protocols
     * use the registry item's isEnabledFor.
     */
    private boolean isActive(ItemStack display) {
        if (GameVersion.getProtocol() >= 35) {
            return !display.effect().isSet();
        } else {
            return ItemRegistry.lookup(display.index()).isEnabledFor();
        }
    }

    @Override
    public String getLabel() {
        // The text comes from a call site linked on first use; see strLabel.
        return strLabel(6159, 301090533110204L);
    }

    public EffectTimerHud() {
        // The settings field is assigned only after this call returns.
        super(EffectTimerSettings.class);
    }
    /**
     * Fills the slots that resolveClass, resolveField, resolveMethod and decodeIndex read. Slot 1
     * holds int.class directly, so resolveClass returns it without consulting its class-name text.
     * The other slots hold strings, which mark them as not yet resolved.
     */
    private static void initStrings() {

        lookupCache[0] = "\r|6";
        lookupCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        lookupCache[2] = "";
        lookupCache[3] = "";
        lookupCache[4] = "";
    }

    /**
     * Holds decoded text per slot; a non-null entry tells decodeIndex that the slot is already
     * decoded.
     */
    private static final String[] decodedStrings = new String[5];
    /**
     * Each slot holds either a String (not yet resolved) or the Class, Field or Method it resolved
     * to. The instanceof String checks in the resolvers depend on this.
     */
    private static final Object[] lookupCache = new Object[5];

    static {
        // Static initialisers run in textual order, so both arrays above already exist when this
        // block fills them.
        EffectTimerHud.initStrings();
    }

    /**
     * On the first request for a slot, Class.forName loads the decoded name and the Class replaces
     * the string in the cache; later calls return it directly. A load failure surfaces as a
     * RuntimeException that carries only the exception's text.
     */
    private static Class resolveClass(long encoded) {
        int stringIndex = EffectTimerHud.decodeIndex(encoded);
        Object cached = EffectTimerHud.lookupCache[stringIndex];
        if (cached instanceof String) {
            try {
                Class resolved = Class.forName(decodedStrings[stringIndex]);
                EffectTimerHud.lookupCache[stringIndex] = resolved;
                return resolved;
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
        }
        return (Class) cached;
    }

    /**
     * The decoded text holds three parts separated by char 8: an owner key in base 36, the field
     * name, and a type key in base 36. Each key is resolved through resolveClass, so "1z" becomes
     * the key 71. The search checks each class's own fields, then its interfaces depth-first, then
     * moves to the superclass. Reaching java.lang.Object without a match throws, and a match is
     * cached in place of the string.
     */
    private static Field resolveField(long encoded) {
        int stringIndex = EffectTimerHud.decodeIndex(encoded);
        Object cached = EffectTimerHud.lookupCache[stringIndex];
        if (cached instanceof String) {
            String spec = decodedStrings[stringIndex];
            int start = 0;
            int end = spec.indexOf(8, start);
            Class owner = EffectTimerHud.resolveClass(Long.parseLong(spec.substring(start, end), 36));
            start = end + 1;
            end = spec.indexOf(8, start);
            String fieldName = spec.substring(start, end);
            start = end + 1;
            Class fieldType = EffectTimerHud.resolveClass(Long.parseLong(spec.substring(start), 36));
            Class current = owner;
            do {
                Field found = EffectTimerHud.findDeclaredField(current, fieldName, fieldType);
                if (found != null) {
                    EffectTimerHud.lookupCache[stringIndex] = found;
                    return found;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int idx = 0; idx < interfaces.length; idx++) {
                        found = EffectTimerHud.findFieldInHierarchy(interfaces[idx], fieldName, fieldType);
                        if (found != null) {
                            EffectTimerHud.lookupCache[stringIndex] = found;
                            return found;
                        }
                    }
                }
                if (!current.getName().equals("java.lang.Object")) {
                    current = current.getSuperclass();
                    if (current == null) {
                        // getSuperclass returns null for interfaces and primitives, so the walk
                        // continues from the class resolved from this fixed key.
                        current = EffectTimerHud.resolveClass(264352437373716L);
                    }
                    continue;
                }
                StringBuffer sb = new StringBuffer();
                sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(sb.toString());
            } while (true);
        }
        return (Field) cached;
    }

    /**
     * The decoded text is owner, name, then one base-36 class key per parameter followed by the
     * return-type key, each ending in char 8. The counting loop counts the separators after the
     * name, giving count = parameters + 1.
     */
    private static Method resolveMethod(long encoded) {
        int stringIndex = EffectTimerHud.decodeIndex(encoded);
        Object cached = EffectTimerHud.lookupCache[stringIndex];
        if (cached instanceof String) {
            String spec = decodedStrings[stringIndex];
            int start = 0;
            int end = spec.indexOf(8, start);
            Class owner = EffectTimerHud.resolveClass(Long.parseLong(spec.substring(start, end), 36));
            start = end + 1;
            end = spec.indexOf(8, start);
            String methodName = spec.substring(start, end);
            start = end + 1;
            int count = -1;
            int scan = end;
            do {
                count++;
                scan++;
            } while ((scan = spec.indexOf(8, scan)) > -1);
            // Example: three type keys give count 3 and paramCount 2. Keys 0 and 1 become
            // parameter types, and key 2 is left in returnType.
            int paramCount = count - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int idx = 0;
            do {
                end = spec.indexOf(8, start);
                returnType = EffectTimerHud.resolveClass(Long.parseLong(spec.substring(start, end), 36));
                if (idx < paramCount) {
                    paramTypes[idx] = returnType;
                }
                start = end + 1;
                idx++;
            } while (idx < count);
            // The first pass searches declared methods along the superclass chain. An interface
            // owner has no superclass, so the pass stops after resolving the fixed key and
            // discarding the result.
            Class current = owner;
            do {
                Method found = EffectTimerHud.findDeclaredMethod(current, methodName, returnType, paramCount, paramTypes);
                if (found != null) {
                    EffectTimerHud.lookupCache[stringIndex] = found;
                    return found;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    EffectTimerHud.resolveClass(264352437373716L);
                    break;
                }
            } while (true);
            // The second pass searches the interfaces of each class in the chain, recursing into
            // superinterfaces, before giving up with a signature-bearing error.
            current = owner;
            do {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method found = EffectTimerHud.findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
                        if (found != null) {
                            EffectTimerHud.lookupCache[stringIndex] = found;
                            return found;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = EffectTimerHud.resolveClass(264352437373716L);
                }
            } while (true);
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < paramCount) {
                sb.append(paramTypes[i].getName());
                if (++i < paramCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) cached;
    }

    // the top bits of the key select the slot; the lower bits hold the xor keys for its string
    private static int decodeIndex(long encoded) {
        // The slot is the top 18 bits, so a key below 2^46 selects slot 0.
        int stringIndex = (int) (encoded >>> 46);
        if (decodedStrings[stringIndex] != null) {
            return stringIndex;
        }
        Object cached = EffectTimerHud.lookupCache[stringIndex];
        if (!(cached instanceof String)) {
            return stringIndex;
        }
        int seed;
        // Precedence makes this (encoded >>> 42) & 0x3F. That 6-bit value picks a seed from the
        // table below, and any value the cases do not list gets the default.
        switch ((int) (encoded >>> 6 * 7 & 0x3FL)) {
            case 0: {
                seed = 29;
                break;
            }
            case 1: {
                seed = 19;
                break;
            }
            case 2: {
                seed = 26;
                break;
            }
            case 3: {
                seed = 6;
                break;
            }
            case 4: {
                seed = 63;
                break;
            }
            case 5: {
                seed = 5;
                break;
            }
            case 6: {
                seed = 59;
                break;
            }
            case 7: {
                seed = 50;
                break;
            }
            case 8: {
                seed = 61;
                break;
            }
            case 9: {
                seed = 21;
                break;
            }
            case 10: {
                seed = 24;
                break;
            }
            case 11: {
                seed = 12;
                break;
            }
            case 12: {
                seed = 62;
                break;
            }
            case 13: {
                seed = 11;
                break;
            }
            case 14: {
                seed = 22;
                break;
            }
            case 15: {
                seed = 31;
                break;
            }
            case 16: {
                seed = 52;
                break;
            }
            case 17: {
                seed = 41;
                break;
            }
            case 18: {
                seed = 38;
                break;
            }
            case 19: {
                seed = 45;
                break;
            }
            case 20: {
                seed = 48;
                break;
            }
            case 21: {
                seed = 49;
                break;
            }
            case 22: {
                seed = 16;
                break;
            }
            case 23: {
                seed = 39;
                break;
            }
            case 24: {
                seed = 57;
                break;
            }
            case 25: {
                seed = 15;
                break;
            }
            case 26: {
                seed = 35;
                break;
            }
            case 27: {
                seed = 30;
                break;
            }
            case 28: {
                seed = 25;
                break;
            }
            case 29: {
                seed = 51;
                break;
            }
            case 30: {
                seed = 1;
                break;
            }
            case 31: {
                seed = 2;
                break;
            }
            case 32: {
                seed = 55;
                break;
            }
            case 33: {
                seed = 58;
                break;
            }
            case 34: {
                seed = 18;
                break;
            }
            case 35: {
                seed = 60;
                break;
            }
            case 36: {
                seed = 8;
                break;
            }
            case 37: {
                seed = 40;
                break;
            }
            case 38: {
                seed = 37;
                break;
            }
            case 39: {
                seed = 0;
                break;
            }
            case 40: {
                seed = 34;
                break;
            }
            case 41: {
                seed = 54;
                break;
            }
            case 42: {
                seed = 13;
                break;
            }
            case 43: {
                seed = 42;
                break;
            }
            case 44: {
                seed = 33;
                break;
            }
            case 45: {
                seed = 17;
                break;
            }
            case 46: {
                seed = 20;
                break;
            }
            case 47: {
                seed = 9;
                break;
            }
            case 48: {
                seed = 32;
                break;
            }
            case 49: {
                seed = 46;
                break;
            }
            case 50: {
                seed = 56;
                break;
            }
            case 51: {
                seed = 36;
                break;
            }
            case 52: {
                seed = 47;
                break;
            }
            case 53: {
                seed = 44;
                break;
            }
            case 54: {
                seed = 53;
                break;
            }
            case 55: {
                seed = 4;
                break;
            }
            case 56: {
                seed = 28;
                break;
            }
            case 57: {
                seed = 10;
                break;
            }
            case 58: {
                seed = 14;
                break;
            }
            case 59: {
                seed = 43;
                break;
            }
            case 60: {
                seed = 27;
                break;
            }
            case 61: {
                seed = 23;
                break;
            }
            case 62: {
                seed = 7;
                break;
            }
            default: {
                seed = 3;
                break;
            }
        }
        int[] xorKeys = new int[6];
        for (int k = 0; k < 6; k++) {
            // Six 7-bit fields, taken from bits 35–41 down to bits 0–6, each become an xor key by
            // subtracting the seed modulo 128. For example, a field of 3 with a seed of 5 gives -2
            // + 128 = 126.
            int v = (int) (encoded >>> 7 * (5 - k) & 0x7FL) - seed;
            if (v < 0) v += 128;
            xorKeys[k] = v;
        }
        char[] chars = ((String) cached).toCharArray();
        for (int k = 0; k < chars.length; k++) {
            int v = xorKeys[k % xorKeys.length];
            // The keys repeat every six chars, and a zero key ends decoding at that position,
            // leaving the rest of the text unchanged.
            if (v == 0) break;
            chars[k] ^= v;
        }
        EffectTimerHud.decodedStrings[stringIndex] = new String(chars);
        return stringIndex;
    }



    /**
     * Matches only fields declared directly on cls, of any access level, by exact name and
     * identical type. Inherited fields are left to the callers' walks.
     */
    private static Field findDeclaredField(Class cls, String name, Class fieldType) {
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            if (!(field.getName().equals(name)) || field.getType() != fieldType) continue;
            return field;
        }
        return null;
    }

    /**
     * Requires the exact name, the identical return type and identical parameter types in order; a
     * mismatch in any parameter skips to the next method through the labelled continue. If several
     * match, the first in getDeclaredMethods order wins, and that order is unspecified.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = cls.getDeclaredMethods();
        block0: for (int i = 0; i < methods.length; ++i) {
            Method method = methods[i];
            if (!(method.getName().equals(name)) || method.getReturnType() != returnType) continue;
            Class[] params = method.getParameterTypes();
            if (params.length != paramCount) continue;
            for (int p = 0; p < paramCount; ++p) {
                if (params[p] == paramTypes[p]) continue;
                continue block0;
            }
            return method;
        }
        return null;
    }

    /**
     * Searches cls and then its superinterfaces depth-first. It never visits superclasses, which
     * resolveField handles itself.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        Field found = EffectTimerHud.findDeclaredField(cls, name, type);
        if (found != null) {
            return found;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                found = EffectTimerHud.findFieldInHierarchy(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The method counterpart of findFieldInHierarchy: cls first, then its superinterfaces
     * depth-first.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method found = EffectTimerHud.findDeclaredMethod(cls, name, returnType, paramCount, paramTypes);
        if (found != null) {
            return found;
        }
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                found = EffectTimerHud.findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    /**
     * The type parameter is erased, so the cast does nothing at runtime and any throwable, checked
     * or not, propagates undeclared. The return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The call site's first target runs this with every call argument packed into args. It
     * resolves the real handle and installs it as the new target, so later calls bypass this
     * method, then serves the current call by spreading args into the resolved handle.
     */
    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodKey, MethodType type, Object[] args) {
        try {
            // The trailing long argument is the resolution key. A non-Long value throws
            // ClassCastException, which is rethrown unchanged.
            long handleKey = (long) args[args.length - 1];
            MethodHandle direct = EffectTimerHud.resolveHandle(lookup, callSite, methodKey, type, handleKey);
            callSite.setTarget(MethodHandles.explicitCastArguments(direct, type));
            return direct.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw EffectTimerHud.rethrowUnchecked(t);
        }
    }

    // the first character of the key selects field getter/setter or virtual/static/special method access
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodKey, MethodType type, long encoded) {
        char kind = methodKey.charAt(0);
        Method targetMethod = null;
        Field targetField = null;
        try {
            MethodHandle handle;
            // These four kinds select an instance getter, an instance setter, a static getter or a
            // static setter, in that order.
            if (kind == '\u00d9' || kind == '\u00f8' || kind == 'n' || kind == 'Q') {
                targetField = EffectTimerHud.resolveField(encoded);
                Class owner = targetField.getDeclaringClass();
                String name = targetField.getName();
                Class fieldType = targetField.getType();
                if (kind == '\u00d9') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (kind == '\u00f8') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (kind == 'n') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                targetMethod = EffectTimerHud.resolveMethod(encoded);
                Class owner = targetMethod.getDeclaringClass();
                String name = targetMethod.getName();
                MethodType mt = MethodType.methodType(targetMethod.getReturnType(), targetMethod.getParameterTypes());
                if (kind == 'u') {
                    handle = lookup.findVirtual(owner, name, mt);
                } else if (kind == '\u00d2') {
                    handle = lookup.findStatic(owner, name, mt);
                } else {
                    handle = lookup.findSpecial(owner, name, mt, owner);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder msg = new StringBuilder();
            // The message names the exception class, the field or method being linked (or " null "
            // if resolution itself failed), and the exception text.
            msg.append(e.getClass().getName()).append(" : ").append(targetField != null ? targetField.toString() : targetMethod != null ? targetMethod.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    /**
     * Creates a MutableCallSite whose initial target collects every argument into an Object[] and
     * calls the bootstrapMethod handle with lookup, site, key and type already bound. The first
     * invocation then replaces this target through invokeBootstrap.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String methodKey, MethodType type) {
        MutableCallSite handle = new MutableCallSite(type);
        try {
            // bootstrapMethod returns a handle shaped (Lookup, MutableCallSite, String,
            // MethodType, Object[]) → Object, the same shape as invokeBootstrap.
            MethodHandle bootstrap = EffectTimerHud.bootstrapMethod().asCollector(Object[].class, type.parameterCount());
            MethodHandle target = MethodHandles.insertArguments(bootstrap, 0, lookup, handle, methodKey, type);
            handle.setTarget(MethodHandles.explicitCastArguments(target, type));
            return handle;
        } catch (Exception e) {
            throw new RuntimeException(("" + " : " + methodKey + " : " + type.toString()), e);
        }
    }


/**
 * Uses LinkageCells slot 5. The first call runs the siteBootstrap handle through LinkageCells.site
 * for type (int, long) → String and caches the site, or the LinkageError raised while linking. A
 * cached error is rethrown on every later call. invokeExact needs the exact (int, long) → String
 * signature, and anything it throws is rethrown unchanged by pass.
 */
private static String strLabel(int siteId, long siteKey) {

        LinkageCells cellss = LinkageCells.cells.get(5);
        if (cellss == null) {
        try { cellss=LinkageCells.keep(5, LinkageCells.site(siteBootstrap(), MethodHandles.lookup(), "", MethodType.methodType(String.class,int.class,long.class)), null);}
        catch (LinkageError e) { cellss=LinkageCells.keep(5, null, e);} }
        try { return (String) ((CallSite) cellss.get()).getTarget().invokeExact(siteId, siteKey); }
        catch (Throwable t) { throw LinkageCells.pass(t); }
}


/**
 * Same linkage as strLabel, but in slot 4.
 */
private static String strSeparator(int siteId, long siteKey) {

        LinkageCells cellss = LinkageCells.cells.get(4);
        if (cellss == null) {
        try { cellss=LinkageCells.keep(4, LinkageCells.site(siteBootstrap(), MethodHandles.lookup(), "", MethodType.methodType(String.class,int.class,long.class)), null);}
        catch (LinkageError e) { cellss=LinkageCells.keep(4, null, e);} }
        try { return (String) ((CallSite) cellss.get()).getTarget().invokeExact(siteId, siteKey); }
        catch (Throwable t) { throw LinkageCells.pass(t); }
}


/**
 * Same linkage as strLabel, but in slot 3.
 */
private static String strSeconds(int siteId, long siteKey) {

        LinkageCells cellss = LinkageCells.cells.get(3);
        if (cellss == null) {
        try { cellss=LinkageCells.keep(3, LinkageCells.site(siteBootstrap(), MethodHandles.lookup(), "", MethodType.methodType(String.class,int.class,long.class)), null);}
        catch (LinkageError e) { cellss=LinkageCells.keep(3, null, e);} }
        try { return (String) ((CallSite) cellss.get()).getTarget().invokeExact(siteId, siteKey); }
        catch (Throwable t) { throw LinkageCells.pass(t); }
}


/**
 * Slot 0 caches the handle. A ReflectiveOperationException from the lookup is converted by failure
 * into a LinkageError that get rethrows on each later call.
 */
private static MethodHandle bootstrapMethod() {

        LinkageCells cellss = LinkageCells.cells.get(0);
        if (cellss != null) return(MethodHandle) cellss.get();
        try { cellss=LinkageCells.keep(0, MethodHandles.lookup().findStatic(EffectTimerHud.class, "", MethodType.methodType(Object.class,MethodHandles.Lookup.class,MutableCallSite.class,String.class,MethodType.class,Object[].class)), null);}
        catch (ReflectiveOperationException e) { cellss=LinkageCells.keep(0, null, LinkageCells.failure(e));} catch (LinkageError e) { cellss=LinkageCells.keep(0, null, e);} return(MethodHandle) cellss.get();
}


/**
 * Same linkage as strLabel, but in slot 1.
 */
private static String strMinutes(int siteId, long siteKey) {

        LinkageCells cellss = LinkageCells.cells.get(1);
        if (cellss == null) {
        try { cellss=LinkageCells.keep(1, LinkageCells.site(siteBootstrap(), MethodHandles.lookup(), "", MethodType.methodType(String.class,int.class,long.class)), null);}
        catch (LinkageError e) { cellss=LinkageCells.keep(1, null, e);} }
        try { return (String) ((CallSite) cellss.get()).getTarget().invokeExact(siteId, siteKey); }
        catch (Throwable t) { throw LinkageCells.pass(t); }
}


/**
 * Slot 2 caches a handle shaped (Lookup, String, MethodType) → CallSite, matching bootstrap, with
 * the same failure caching as bootstrapMethod.
 */
private static MethodHandle siteBootstrap() {

        LinkageCells cellss = LinkageCells.cells.get(2);
        if (cellss != null) return(MethodHandle) cellss.get();
        try { cellss=LinkageCells.keep(2, MethodHandles.lookup().findStatic(EffectTimerHud.class, "", MethodType.methodType(CallSite.class,MethodHandles.Lookup.class,String.class,MethodType.class)), null);}
        catch (ReflectiveOperationException e) { cellss=LinkageCells.keep(2, null, LinkageCells.failure(e));} catch (LinkageError e) { cellss=LinkageCells.keep(2, null, e);} return(MethodHandle) cellss.get();
}


/**
 * Six lazily filled slots: 0 bootstrapMethod, 1 strMinutes, 2 siteBootstrap, 3 strSeconds, 4
 * strSeparator, 5 strLabel. Each cell holds either a value or the LinkageError from creating it.
 */
private static final class LinkageCells {
        static final AtomicReferenceArray<LinkageCells> cells = new AtomicReferenceArray<>(6); final Object value; final LinkageError error;
        LinkageCells(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps only the first cell stored, so racing threads all return the same
         * cell even if they built different values.
         */
        static LinkageCells keep(int cell,Object value,LinkageError error) { cells.compareAndSet(cell, null, new LinkageCells(value, error)); return cells.get(cell); }
        /**
         * Rethrowing the stored error makes a failed link fail the same way on every later call.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Requires a bootstrap whose first of at least two parameters is Lookup. Passing the
         * result through identity for the class in arguments[2] casts it, so a mismatch raises
         * ClassCastException, which becomes a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap,Object... arguments) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error e) { throw e;
        } catch (Throwable t) { throw new BootstrapMethodError(t); }
    }
        /**
         * Besides the CallSite check, the target type must equal the MethodType in arguments[2].
         * ClassCastException and WrongMethodTypeException are not Errors, so they arrive wrapped
         * in BootstrapMethodError, a LinkageError that callers cache.
         */
        static Object site(MethodHandle bootstrap,Object... arguments) {
        try {
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
            return result;
        } catch (Error e) { throw e;
        } catch (Throwable t) { throw new BootstrapMethodError(t); }
    }
        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks a matching
         * error, with IncompatibleClassChangeError as the default, and the cause is set to the
         * underlying throwable.
         */
        static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) return(LinkageError) e.getCause();
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
        error.initCause(e.getCause() == null ? e : e.getCause()); return error; }
        /**
         * Uses the same erasure trick as rethrowUnchecked, so callers can write throw while the
         * original throwable propagates unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
}

}
