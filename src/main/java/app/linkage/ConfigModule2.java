/*
 * Draws a heads-up panel of up to fifteen filtered entries supplied by a host collector, stacked
 * bottom-up under a centred heading, with optional right-aligned codes and search terms in each
 * label replaced by configured text; render returns the panel's width and height. setHost must be
 * called first, since render returns a zero size while no host is set. The static half links
 * members at runtime: constant text comes from call sites created on first use and kept per slot
 * in LinkageCell.cells, and bootstrap builds call sites whose first call resolves a MethodHandle
 * from a trailing long token. A token's upper bits select a slot shared by the cache and strings
 * arrays, whose text is XOR-decoded once and then resolved and cached as a Class, Field or Method.
 */
package app.linkage;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds one boolean toggle and one string-to-string map as child settings; render reads both on
 * every call, so changes take effect at the next render.
 */
public class ConfigModule2 extends OptionEntry {

    /**
     * When true, each row also shows the entry's code right-aligned and the code is counted into
     * the measured width; created with default false.
     */
    public final BooleanSetting flags;
    /**
     * Each key is a search term and its value is the text that replaces the first match in every
     * row label and in the heading.
     */
    public final SettingsStore   options;
    /**
     * Source of both the rows and the heading text; render draws nothing and returns a zero size
     * while it is null.
     */
    StringCollector              host = null;

    /**
     * The settings are built before addChildren registers them; their labels come from Strings.get
     * and the decodeText helpers, each of which links its own call site the first time it runs.
     */
    public ConfigModule2() {
        super(Strings.get(3435), Choice.THIRD,
                Strings.get(3436), ReflectBridge3.class);
        flags = BooleanSetting.create(this, decodeText0(3437, 292299083571206L), false);
        // The value stored is whatever setEncoded(true) returns, called on the store returned by
        // SettingsStore.of.
        options = ((SettingsStore) SettingsStore.of(this, decodeText1(3438, 292299083571206L), decodeText2(3439, 292299083571206L), decodeText3(3440, 292299083571206L))
                .setEncoded(true));
        addChildren(new ConfigNode[] {flags, options});
        setName(decodeText4(3441, 292299083571206L));
    }

    /**
     * Replaces the host with no checks; passing null makes later render calls return a zero size.
     */
    public void setHost(StringCollector collector) {
        host = collector;
    }

    /**
     * Returns the width and height drawn, with z always zero. Example: y = 10, three rows, line
     * height 9 gives startY = 10 + 27 + 8 = 45, rows at 36, 27 and 18, the heading at 9, and a
     * returned height of 3 * 9 + 5 = 32.
     */
    public Vec33 render(double x, double y, boolean background) {
        if (host == null) {
            return new Vec33(0.0, 0.0, 0.0);
        }

        // Both settings are read once per call, so a change made mid-frame only applies on the
        // next render.
        boolean showType = flags.compute();
        TextRenderer2 font = StateFacade.getProgramView();
        CollectionWrapper adapter = host.collection();
        // Collecting runs with the hook lock released and re-locks right after, so render always
        // leaves HookTarget locked, the same state lock() sets.
        HookTarget.setLocked(false);
        Collection<LabelledValue> rawKeys = adapter.collect(host);
        HookTarget.setLocked(true);
        // Entries are kept only if NamePrefixFilter, constructed with this module, accepts them;
        // copying into an ArrayList gives a list whose size stays fixed for the rest of the call.
        Collection<LabelledValue> keys = Lists.newArrayList(Iterables.filter(rawKeys, new NamePrefixFilter(this)));

        // Only the last fifteen entries survive: with 20 entries, skip(20 - 15) drops the first
        // five. The cap also bounds how many quads and strings are drawn per frame.
        if (keys.size() > 15) {
            keys = Lists.newArrayList(Iterables.skip(keys, keys.size() - 15));
        }

        // The heading text sets the minimum width, so a panel with only short rows is still as
        // wide as its heading.
        int width = font.getStringWidth(host.text());

        // This pass only measures: each label is the name plus the decodeText5 suffix plus, when
        // showType is set, the code appended with no separator, which leaves room for the
        // right-aligned code drawn later.
        for (LabelledValue key : keys) {
            StringSetter accessor = adapter.wrap(key.label());
            String label = StringSetter.assign(accessor, key.label()) + decodeText5(3442, 292299083571206L);

            if (showType) {
                label = label + "" + key.code();
            }

            width = Math.max(width, font.getStringWidth(label));
        }

        // startY sits below the last row: y plus one line per row plus an 8-pixel gap, so rows
        // counted up from it fill upward toward y.
        int startY = (int) (y + keys.size() * font.getLineHeight()) + 8;
        int margin = 3;
        int startX = (int) x + 1;
        int row = 0;
        // computedWidth is the measured width as a double, used for the quads and for right
        // alignment; scrollOffset grows by one line per row and becomes the returned height.
        double computedWidth = width;
        double scrollOffset = 0;
        // The map is read once here and reused for every row and for the heading.
        Map<String, String> searchKeys = options.compute();

        for (LabelledValue key : keys) {
            // row is incremented first, so the first kept entry is drawn one line above startY and
            // the last lands at the top.
            ++row;
            // The drawn label is the name only; the suffix used while measuring is not drawn.
            String displayLabel = StringSetter.assign(adapter.wrap(key.label()), key.label());

            // Replacements apply in the map's iteration order, each to the output of the previous
            // one, so an earlier replacement can create or remove text that a later key matches.
            for (String searchKey : searchKeys.keySet()) {
                displayLabel = highlight(searchKey, displayLabel, searchKeys.get(searchKey));
            }

            String typeLabel = "" + key.code();
            int rowY = startY - (row * font.getLineHeight());

            // Each row gets a translucent black band from two pixels left of the text across the
            // full measured width.
            if (background) {
                GlDraw.drawQuadDoubleArgb(startX - 2, rowY, startX + computedWidth, rowY + font.getLineHeight(), 0x50000000);
            }

            GlState.pushState();
            scrollOffset += font.getLineHeight();

            // Version 35 and later draw opaque white text; earlier versions use the same white
            // with alpha 0x20.
            if (VersionInfo.getVersion() >= 35) {
                font.drawStringCentered(displayLabel, startX, rowY, 0xFFFFFFFF);
            } else {
                font.drawStringCentered(displayLabel, startX, rowY, 0x20FFFFFF);
            }

            if (showType) {
                // The code is right-aligned: its left edge is the panel's right edge minus its own
                // width. Example: startX 11, width 100 and code width 12 put it at x 99.
                font.drawStringCentered(typeLabel, startX + computedWidth - font.getStringWidth(typeLabel), rowY, 3648127);
            }

            // Resets the GL colour to opaque white before any further drawing in this row.
            GlState.setColor(1.0F, 1.0F, 1.0F, 1.0F);

            // The heading is drawn only with the topmost row, one line above it; with no kept
            // entries the loop never runs, so no heading is drawn and the returned size is the
            // heading width by 5.
            if (row == keys.size()) {
                String extra = host.text();

                // The same replacements are applied to the heading, in the same order as for the
                // rows.
                for (String searchKey : searchKeys.keySet()) {
                    extra = highlight(searchKey, extra, searchKeys.get(searchKey));
                }

                if (background) {
                    // Two bands: a darker 0x60 block behind the heading line and a one-pixel 0x50
                    // strip between it and the top row.
                    GlDraw.drawQuadDoubleArgb(startX - 2, rowY - font.getLineHeight() - 1, startX + computedWidth, rowY - 1, 0x60000000);
                    GlDraw.drawQuadDoubleArgb(startX - 2, rowY - 1, startX + computedWidth, rowY, 0x50000000);
                }

                if (VersionInfo.getVersion() >= 35) {
                    // Centred on the measured width using integer halves: width 100 and heading
                    // width 40 give startX + 50 - 20 = startX + 30.
                    font.drawStringCentered(extra, startX + width / 2 - font.getStringWidth(extra) / 2, rowY - font.getLineHeight(), 0xFFFFFFFF);
                } else {
                    font.drawStringCentered(extra, startX + width / 2 - font.getStringWidth(extra) / 2, rowY - font.getLineHeight(), 0x20FFFFFF);
                }
            }

            // Reset again at the end of every row, since the heading branch draws more text after
            // the first reset.
            GlState.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }

        // Height is one line per kept row plus 5; three rows at line height 9 give 32.
        return new Vec33(computedWidth, scrollOffset + 5, 0.0);
    }

    // Replaces the first match of query (colour codes skipped) with replacement; the result is lower-cased.
    private String highlight(String query, String text, String replacement) {
        String cleaned = "";
        char[] chars = text.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            char l = chars[i];

            // Advancing i here plus the loop increment consumes both the marker and the character
            // after it; a trailing marker with nothing after it just ends the loop.
            if (l == '\u00a7') {
                i++;
                continue;
            }

            if ((Integer.valueOf(l)) > 1000) {
                continue;
            }

            cleaned = cleaned + String.valueOf(l);
        }

        // The contains check uses the cleaned copy, while the later walk runs on the lowercased
        // full text with its markers still in place.
        String cleanedLower = cleaned.toLowerCase();
        String textLower = text.toLowerCase();
        query = query.toLowerCase();

        // If the cleaned text lacks the query, the original text comes back untouched, case
        // included. An empty query passes this check, but the walk below breaks at once with no
        // start, so it also returns text unchanged.
        if (!cleanedLower.contains(query)) {
            return text;
        } else {
            char[] queryChars = query.toCharArray();
            char[] textChars = textLower.toCharArray();
            int queryPtr = 0;
            int matchStart = -1;
            int matchEnd = -1;
            int matchLen = queryChars.length;

            for (int i = 0; i < textChars.length; ++i) {
                try {
                    // Stops once every query character has been consumed.
                    if (queryPtr > queryChars.length - 1) {
                        break;
                    }
                } catch (GameException b) {
                    throw wrapError(b);
                }

                if (textChars[i] == queryChars[queryPtr]) {
                    if (matchStart == -1) {
                        matchStart = i;
                    }

                    queryPtr++;

                    if (queryPtr == matchLen) {
                        matchEnd = i;
                        break;
                    }
                } else if (matchStart != -1 && textChars[i] == '\u00a7') {
                    i = i + 1;
                }
            }

            // A single-character query ends with matchEnd equal to matchStart and so returns text
            // unchanged; a run that never completes leaves matchEnd at -1 with the same result.
            if (matchStart != -1 && matchEnd != -1 && matchEnd > matchStart) {
                String result = "";

                // Rebuilds from the lowercased text, dropping indices matchStart through matchEnd
                // and inserting the replacement at matchStart. Example: query 'bc' in 'ABCD' gives
                // 'a' + replacement + 'd'.
                for (int i = 0; i < textChars.length; ++i) {
                    if (i < matchStart || i > matchEnd) {
                        result = result + textChars[i];
                    }

                    if (i == matchStart) {
                        result = result + replacement;
                    }
                }

                return result;
            } else {
                return text;
            }
        }
    }

    @Override
    public void lock() {
        HookTarget.setLocked(true);
    }

    @Override
    public void unlock() {
        HookTarget.setLocked(false);
    }

    /**
     * Decoded text for each slot, filled lazily by decodeIndex; a non-null entry means the slot's
     * text is ready.
     */
    private static final String[] strings;

    /**
     * Per-slot state shared by the resolvers: a String means still pending, while a Class, Field
     * or Method means resolved and returned directly. There are five slots, so a token whose index
     * is 5 or more throws ArrayIndexOutOfBoundsException.
     */
    private static final Object[] cache = new Object[5];

    static {
        // strings must exist before initTables writes into it, so it is created first in the same
        // block.
        strings = new String[5];
        initTables();
    }

    /**
     * Seeds every slot with a pending String except slot 1, which starts out holding a Class.
     */
    private static void initTables() {
        cache[0] = "";

        // Because slot 1 holds a Class and its strings entry is non-null, decodeIndex returns at
        // once and resolveClass hands back int.class without calling Class.forName.
        cache[1] = int.class;
        strings[1] = "java/lang/Integer";

        cache[2] = "";

        cache[3] = "";

        cache[4] = "";
    }

    // The first character of the call-site name selects which kind of member handle is looked up.
    private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long encoded) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'w' && kind != 'U' && kind != '\u00cf' && kind != '\u00f1') {
                method = resolveMethod(encoded);
                Class<?> owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType memberType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00f6') {
                    handle = lookup.findVirtual(owner, memberName, memberType);
                } else if (kind == 'N') {
                    handle = lookup.findStatic(owner, memberName, memberType);
                } else {
                    handle = lookup.findSpecial(owner, memberName, memberType, owner);
                }
            } else {
                field = resolveField(encoded);
                Class<?> owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class<?> fieldType = field.getType();
                if (kind == 'w') {
                    handle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 'U') {
                    handle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '\u00cf') {
                    handle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            }
            // The call site passes the token as its last argument, which the member does not take;
            // dropArguments adds an ignored long there so the handle matches the site's parameter
            // count, e.g. a getter (Object) becomes (Object, long).
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Runs on the first call through a site: resolves the handle from the trailing token,
     * retargets the site so later calls go straight to the member, then completes this call by
     * spreading the collected arguments back out.
     */
    private static Object bootstrapInvoke(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle h = resolveHandle(lookup, site, name, type, (long) args[args.length - 1]);
            // explicitCastArguments adapts the member's exact types to the site's types, inserting
            // casts, boxing and unboxing where they differ.
            site.setTarget(MethodHandles.explicitCastArguments(h, type));
            return h.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Returns a site whose initial target packs all call arguments into an Object[] and passes
     * them, with lookup, site, name and type bound in front, to the static method that
     * bootstrapHandle1 finds.
     */
    private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle handle = bootstrapHandle1();
            // asCollector spreads the handle's trailing Object[] over type.parameterCount()
            // separate arguments, so after the cast it can stand in for any site type.
            handle = handle.asCollector(Object[].class, type.parameterCount());
            handle = MethodHandles.insertArguments(handle, 0, lookup, site, name, type);
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder()
                    .append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    /**
     * The spec has three parts split by '\b': a base-36 owner token, the field name and a base-36
     * type token, e.g. "1c" parses as 1 * 36 + 12 = 48. Both tokens go through resolveClass, so
     * each may decode and load another slot.
     */
    private static Field resolveField(long encoded) {
        int index = decodeIndex(encoded);

        // Resolved slots hold the Field itself, so only the first lookup parses and searches.
        if (!(cache[index] instanceof String)) {
            return (Field) cache[index];
        }

        String spec = strings[index];
        int pos = spec.indexOf('\b');
        long ownerToken = Long.parseLong(spec.substring(0, pos), 36);
        Class<?> owner = resolveClass(ownerToken);
        pos++;

        int end = spec.indexOf('\b', pos);
        String fieldName = spec.substring(pos, end);

        end++;
        long typeToken = Long.parseLong(spec.substring(end), 36);
        Class<?> fieldType = resolveClass(typeToken);

        // Search order per class: declared fields, then each directly implemented interface and
        // its super-interfaces depth first, then the superclass; reaching java.lang.Object without
        // a match throws.
        Class<?> search = owner;

        while (true) {
            Field result = findField(search, fieldName, fieldType);

            if (result != null) {
                cache[index] = result;
                return result;
            }

            Class<?>[] interfaces = search.getInterfaces();

            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    result = findFieldInInterfaces(interfaces[i], fieldName, fieldType);

                    if (result != null) {
                        cache[index] = result;
                        return result;
                    }
                }
            }

            // The check runs after Object's own fields and interfaces have been searched, so
            // fields declared there are still found.
            if (search.getName().equals("java.lang.Object")) {
                throw new RuntimeException(new StringBuffer()
                        .append("NoSuchFieldException").append(" in ").append(owner.getName())
                        .append(' ').append(fieldType.getName()).append(' ').append(fieldName)
                        .toString());
            }

            search = search.getSuperclass();

            // A null superclass, as with an interface owner, moves the search to the class that
            // the fixed token resolves to.
            if (search == null) {
                search = resolveClass(232811814445204L);
            }
        }
    }

    /**
     * A match needs the exact name and the identical Class for the type, so a subtype or boxed
     * type does not match; only fields declared directly on owner are seen, private ones included.
     */
    private static Field findField(Class<?> owner, String name, Class<?> type) {
        Field[] fields = owner.getDeclaredFields();

        for (int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name)) {
                if (fields[i].getType() == type) {
                    return fields[i];
                }
            }
        }

        return null;
    }

    /**
     * Depth first: the interface's own fields, then each super-interface in declaration order; the
     * first hit wins.
     */
    private static Field findFieldInInterfaces(Class<?> clazz, String name, Class<?> type) {
        Field result = findField(clazz, name, type);

        if (result != null) {
            return result;
        }

        Class<?>[] interfaces = clazz.getInterfaces();

        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                result = findFieldInInterfaces(interfaces[i], name, type);

                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * The signature is the owner token, the name, then one base-36 type token per parameter
     * followed by the return type token, each ended by '\b'.
     */
    private static Method resolveMethod(long encoded) {
        int index = decodeIndex(encoded);

        if (!(cache[index] instanceof String)) {
            return (Method) cache[index];
        }

        String signature = strings[index];
        int pos = signature.indexOf('\b');
        long ownerToken = Long.parseLong(signature.substring(0, pos), 36);
        Class<?> owner = resolveClass(ownerToken);
        pos++;

        int end = signature.indexOf('\b', pos);
        String methodName = signature.substring(pos, end);
        // Counts the '\b' characters after the one ending the name: for owner\bname\bA\bB\bR\b the
        // loop gives 3, so there are two parameter types and R is the return type. A token lacking
        // its closing '\b' makes substring throw.
        int segments = -1;
        int check = end;

        do {
            segments++;
            check++;
        } while ((check = signature.indexOf('\b', check)) > -1);

        Class<?>[] paramTypes = new Class[segments - 1];
        Class<?> returnType = null;
        pos = end + 1;

        // Each token is resolved into returnType in turn and copied into paramTypes while slots
        // remain, so the last one is left as the return type.
        for (int i = 0; i < segments; ++i) {
            end = signature.indexOf('\b', pos);
            long param = Long.parseLong(signature.substring(pos, end), 36);
            returnType = resolveClass(param);

            if (i < paramTypes.length) {
                paramTypes[i] = returnType;
            }

            pos = end + 1;
        }

        // First pass: declared methods of the owner and of each superclass up to java.lang.Object.
        Class<?> search = owner;

        while (true) {
            Method result = findMethod(search, methodName, returnType, paramTypes.length, paramTypes);

            if (result != null) {
                cache[index] = result;
                return result;
            }

            if (search.getName().equals("java.lang.Object")) {
                break;
            }

            search = search.getSuperclass();

            if (search == null) {
                search = resolveClass(232811814445204L);
                break;
            }
        }

        // Second pass: the interfaces of the owner and of each superclass, each searched depth
        // first.
        search = owner;

        while (true) {
            Class<?>[] interfaces = search.getInterfaces();

            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Method result = findMethodInInterfaces(interfaces[i], methodName, returnType, paramTypes.length, paramTypes);

                    if (result != null) {
                        cache[index] = result;
                        return result;
                    }
                }
            }

            if (search.getName().equals("java.lang.Object")) {
                break;
            }

            search = search.getSuperclass();

            if (search == null) {
                search = resolveClass(232811814445204L);
            }
        }

        // With no match anywhere the message spells out the signature, e.g. "NoSuchMethodException
        // in a.B int m(long, java.lang.String)".
        StringBuffer error = new StringBuffer();
        error.append("NoSuchMethodException").append(" in ").append(owner.getName())
                .append(' ').append(returnType.getName()).append(' ')
                .append(methodName).append('(');

        for (int i = 0; i < paramTypes.length; ++i) {
            error.append(paramTypes[i].getName());

            if (i + 1 < paramTypes.length) {
                error.append(", ");
            }
        }

        error.append(')');
        throw new RuntimeException(error.toString());
    }

    /**
     * Exact match on name, identical return class, parameter count and each parameter class, so
     * overloads and covariant returns are told apart; only owner's own declared methods are
     * checked.
     */
    private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int pCount, Class<?>[] types) {
        Method[] methods = owner.getDeclaredMethods();

        for (int m = 0; m < methods.length; ++m) {
            if (!methods[m].getName().equals(name)) {
                continue;
            }

            if (methods[m].getReturnType() != returnType) {
                continue;
            }

            Class<?>[] actualTypes = methods[m].getParameterTypes();

            if (actualTypes.length != pCount) {
                continue;
            }

            boolean match = true;

            for (int t = 0; t < pCount; ++t) {
                if (actualTypes[t] != types[t]) {
                    match = false;
                    break;
                }
            }

            if (match) {
                return methods[m];
            }
        }

        return null;
    }

    /**
     * The same depth-first interface walk as findFieldInInterfaces, applied to methods.
     */
    private static Method findMethodInInterfaces(Class<?> clazz, String name, Class<?> returnType, int pCount, Class<?>[] types) {
        Method result = findMethod(clazz, name, returnType, pCount, types);

        if (result != null) {
            return result;
        }

        Class<?>[] interfaces = clazz.getInterfaces();

        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                result = findMethodInInterfaces(interfaces[i], name, returnType, pCount, types);

                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Loads the class named by the slot's decoded text once and replaces the pending String with
     * the Class; later calls return the cached Class. A load failure becomes a RuntimeException
     * carrying only the original message.
     */
    private static Class<?> resolveClass(long encoded) {
        Object key = null;
        int index = decodeIndex(encoded);

        try {
            if (cache[index] instanceof String) {

                key = Class.forName(strings[index]);
                cache[index] = key;
                return (Class<?>) key;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        return (Class<?>) cache[index];
    }

    // Decrypts the cached entry at the index held in the upper bits on first use.
    private static int decodeIndex(long encoded) {
        // The top 18 bits pick the slot; a slot is decoded at most once, since a filled strings
        // entry or an already resolved cache entry returns straight away.
        int index = (int) (encoded >>> 46);

        if (strings[index] != null) {
            return index;
        }

        if (!(cache[index] instanceof String)) {
            return index;
        }

        int key = 0;

        // Bits 42 to 47 form a six-bit selector from 0 to 63, which this table maps to a key;
        // selector 63 takes the default branch.
        switch ((int) (encoded >>> 42 & 63L)) {
            case 0:
                key = 29;
                break;

            case 1:
                key = 13;
                break;

            case 2:
                key = 52;
                break;

            case 3:
                key = 32;
                break;

            case 4:
                key = 18;
                break;

            case 5:
                key = 43;
                break;

            case 6:
                key = 24;
                break;

            case 7:
                key = 8;
                break;

            case 8:
                key = 50;
                break;

            case 9:
                key = 54;
                break;

            case 10:
                key = 1;
                break;

            case 11:
                key = 49;
                break;

            case 12:
                key = 3;
                break;

            case 13:
                key = 30;
                break;

            case 14:
                key = 61;
                break;

            case 15:
                key = 53;
                break;

            case 16:
                key = 59;
                break;

            case 17:
                key = 33;
                break;

            case 18:
                key = 25;
                break;

            case 19:
                key = 57;
                break;

            case 20:
                key = 63;
                break;

            case 21:
                key = 36;
                break;

            case 22:
                key = 20;
                break;

            case 23:
                key = 0;
                break;

            case 24:
                key = 15;
                break;

            case 25:
                key = 47;
                break;

            case 26:
                key = 42;
                break;

            case 27:
                key = 9;
                break;

            case 28:
                key = 22;
                break;

            case 29:
                key = 48;
                break;

            case 30:
                key = 39;
                break;

            case 31:
                key = 45;
                break;

            case 32:
                key = 56;
                break;

            case 33:
                key = 34;
                break;

            case 34:
                key = 51;
                break;

            case 35:
                key = 31;
                break;

            case 36:
                key = 55;
                break;

            case 37:
                key = 2;
                break;

            case 38:
                key = 40;
                break;

            case 39:
                key = 21;
                break;

            case 40:
                key = 4;
                break;

            case 41:
                key = 19;
                break;

            case 42:
                key = 14;
                break;

            case 43:
                key = 44;
                break;

            case 44:
                key = 38;
                break;

            case 45:
                key = 28;
                break;

            case 46:
                key = 10;
                break;

            case 47:
                key = 27;
                break;

            case 48:
                key = 23;
                break;

            case 49:
                key = 5;
                break;

            case 50:
                key = 37;
                break;

            case 51:
                key = 12;
                break;

            case 52:
                key = 35;
                break;

            case 53:
                key = 6;
                break;

            case 54:
                key = 16;
                break;

            case 55:
                key = 62;
                break;

            case 56:
                key = 58;
                break;

            case 57:
                key = 46;
                break;

            case 58:
                key = 41;
                break;

            case 59:
                key = 7;
                break;

            case 60:
                key = 17;
                break;

            case 61:
                key = 60;
                break;

            case 62:
                key = 26;
                break;

            default:
                key = 11;
                break;
        }

        int[] codes = new int[6];

        for (int i = 0; i < 6; ++i) {

            // Six seven-bit groups from the low 42 bits, most significant first, each less the key
            // and wrapped into 0..127: a group of 5 with a key of 29 gives 5 - 29 + 128 = 104.
            codes[i] = (int) (encoded >>> 7 * (5 - i) & 127L) - key;

            if (codes[i] < 0) {
                codes[i] = codes[i] + 128;
            }
        }

        char[] decoded = ((String) cache[index]).toCharArray();

        for (int i = 0; i < decoded.length; ++i) {

            // The six values repeat over the text; the first zero value stops the loop, leaving
            // that character and every one after it as it was.
            int shift = codes[i % codes.length];

            if (shift == 0) {
                break;
            }

            decoded[i] ^= shift;
        }

        // Storing the decoded text is what the early return above checks on later calls.
        strings[index] = new String(decoded);
        return index;
    }
    /**
     * Returns its argument unchanged; the caller throws it.
     */
    private static GameException wrapError(GameException e) {
        return e;
    }

    /**
     * Type (Lookup, String, MethodType) to CallSite, matching bootstrap's parameters;
     * bootstrapHandle0 looks up a static method of this shape.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] params = new Class<?>[] { Lookup.class, String.class, MethodType.class };

        return MethodType.methodType(CallSite.class, params);

    }

    /**
     * Type (int, long) to String, which every text call site is created with and invoked through
     * by invokeExact.
     */
    private static MethodType stringType() {
        Class<?>[] params = new Class<?>[] { int.class, long.class };

        return MethodType.methodType(String.class, params);

    }

    /**
     * Slot 7 caches the handle, or the error from finding it, so the reflective lookup happens
     * once; a cached error is rethrown by get on every later call rather than retried.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, MethodHandles.lookup().findStatic(ConfigModule2.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(7, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(7, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Slot 1 of the cells; the same once-only lookup as bootstrapHandle1, but for the
     * bootstrapType0 shape.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ConfigModule2.class, "", bootstrapType0()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Type (Lookup, MutableCallSite, String, MethodType, Object[]) to Object, the shape of
     * bootstrapInvoke and of the handle that bootstrap binds its four leading arguments into.
     */
    private static MethodType invokeType() {
        Class<?>[] params = new Class<?>[] { Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };

        return MethodType.methodType(Object.class, params);

    }

    /**
     * Slot 0 holds a call site built by invoking the bootstrap handle with this class's lookup,
     * the name literal and stringType; later calls reuse it. invokeExact needs the exact (int,
     * long) to String type, which LinkageCell.site checked before the site was stored, and any
     * throwable from the target passes through unwrapped.
     */
    private static String decodeText0(int key, long encoded) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(),
                        "", stringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, encoded);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Same as decodeText0 but on slot 2, so it gets its own call site.
     */
    private static String decodeText1(int key, long encoded) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(),
                        "", stringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, encoded);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Same as decodeText0 but on slot 3.
     */
    private static String decodeText2(int key, long encoded) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(),
                        "", stringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, encoded);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Same as decodeText0 but on slot 4.
     */
    private static String decodeText3(int key, long encoded) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(),
                        "", stringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, encoded);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Same as decodeText0 but on slot 5.
     */
    private static String decodeText4(int key, long encoded) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(),
                        "", stringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, encoded);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Same as decodeText0 but on slot 6; render calls it for every kept entry, so only its first
     * call links.
     */
    private static String decodeText5(int key, long encoded) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(),
                        "", stringType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(key, encoded);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, stored once per slot; slots
     * 0 and 2 to 6 hold text call sites, slots 1 and 7 bootstrap handles.
     */
    private static final class LinkageCell {
        /**
         * Eight slots indexed by the constants used in the helpers above; a null entry means
         * linking has not been attempted yet.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(8);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only while the slot is still null, so when two threads race the
         * first stored cell wins and both get that one back from cells.get.
         */
        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        /**
         * A failed link is remembered, so every later access throws the same error instance.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the MethodType handed to the bootstrap, so the check makes the site's target
         * type match what callers will invokeExact with. Errors pass through; any other throwable
         * is wrapped in BootstrapMethodError.
         */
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
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }

        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle cast = MethodHandles.identity((Class<?>) args[2]);
                return cast.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }

        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become their Error counterparts and
         * anything else an IncompatibleClassChangeError, with the original cause, or the exception
         * itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
