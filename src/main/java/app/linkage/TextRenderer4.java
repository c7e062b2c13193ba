/*
 * Renders text through a glyph Cache built from an AWT Font: it measures strings while skipping
 * section-sign formatting codes, caches measurements per string, draws text at a position with a
 * packed color while restoring the GL 2D texture state, and maps formatting-code characters and
 * packed ARGB ints to float components. Alongside this, the class links members lazily: a
 * MutableCallSite from createCallSite first sends every call to invokeBootstrap, which resolves a
 * Field or Method from the trailing long key, retargets the site to a handle for it, and then
 * performs the call. Keys are resolved through the shared cache and classNames arrays.
 * decodeStringIndex turns their text entries into readable strings, and then resolveClass,
 * resolveField and resolveMethod look up the reflective objects and store them. The Linkage cells
 * hold handles and call sites built on first use, and keep whichever one is published first.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Font;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class TextRenderer4 {

    /**
     * Per-slot resolution state. A slot holds a String until it is first resolved, and then holds
     * the resolved Class, Field or Method, so later lookups for the same key skip all reflection.
     */
    private static final Object[] cache;
    /**
     * Text for each slot, filled in lazily by decodeStringIndex. Once a slot is non-null, it is
     * never decoded again.
     */
    private static final String[] classNames;

    /**
     * Memo of measurements keyed by the exact string, filled by cachedWidth and never evicted, so
     * it grows with each distinct string measured.
     */
    private HashMap<String, Integer> widthCache;
    /**
     * Half of the renderer's getHeight for a fixed text, computed once in the constructor with
     * integer division.
     */
    int halfWidth;
    /**
     * Glyph cache that does all measuring and drawing for this instance. It is created once per
     * font and is ready only after loadGlyphs succeeds.
     */
    private final Cache renderer;

    static {
        cache = new Object[5];
        classNames = new String[5];
        initTables();
    }

    public TextRenderer4(final Font font) {
        // Glyphs are added and a white ColorStyle effect is registered before loadGlyphs, so the
        // loaded glyphs include that effect. A LoadException is rethrown unchecked, so a failed
        // load aborts construction.
        this.widthCache = new HashMap<String, Integer>();
        (this.renderer = new Cache(font)).addGlyphs();
        this.renderer.getEffects().add(new ColorStyle(Color.WHITE));
        try {
            this.renderer.loadGlyphs();
        }
        catch (LoadException e) {
            throw new RuntimeException(e);
        }
        final String text = decodeString(2946, 294286639746848L);
        // Integer division truncates. For example, a height of 17 stores 8.
        this.halfWidth = this.renderer.getHeight(text) / 2;
    }

    /**
     * Draws directly through the renderer with float coordinates and the given color. Unlike
     * drawColoredString, it does not touch texture state.
     */
    public void drawString(final String s, final float x, final float y, final Color3 color3) {
        this.renderer.drawString(x, y, s, color3);
    }

    /**
     * Runs on the first call through a site built by createCallSite. The last element of array is
     * the long key, which selects the member to link. After the site is retargeted, later calls go
     * straight to the resolved member and skip this method.
     */
    private static Object invokeBootstrap(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final MethodType methodType, final Object[] array) {
        try {
            final MethodHandle unwrap = resolveHandle(lookup, callSite, s, methodType, ((Long) array[array.length - 1]).longValue());
            // The cast adapts the resolved handle to the site's exact type, so the retargeted site
            // accepts the same arguments as before.
            callSite.setTarget(MethodHandles.explicitCastArguments(unwrap, methodType));
            // The full argument array, including the key, is spread into the handle. This works
            // because resolveHandle appended a dropped long parameter that absorbs the key.
            return unwrap.asSpreader(Object[].class, array.length).invoke(array);
        }
        catch (Throwable t) {
            // rethrow lets checked exceptions from the target pass out unchanged, without being
            // wrapped.
            throw rethrow(t);
        }
    }

    /**
     * The site's initial target is invokeHandle with lookup, callSite, s and methodType bound in
     * front, and all call arguments collected into one Object[]. That array is what
     * invokeBootstrap receives, with the key as its last element.
     */
    private static CallSite createCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
                    .asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, s, methodType), methodType));
            return callSite;
        }
        catch (Exception ex) {
            // The message carries the site name and type, so a linking failure can be traced to
            // its site.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(s).append(" : ")
                    .append(methodType.toString()).toString(), ex);
        }
    }

    // The first character of the site name selects the kind of member handle to create.
    private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long key) {
        final char kind = s.charAt(0);
        Method method = null;
        Field field = null;
        try {
            MethodHandle handle;
            // The four field kinds build accessor handles. Getters and setters take an instance
            // receiver, while the static variants take none.
            if (kind == '\u00e1' || kind == 'O' || kind == 'T' || kind == '\u00c2') {
                field = resolveField(key);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> fieldType = field.getType();
                if (kind == '\u00e1') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                }
                else if (kind == 'O') {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                }
                else if (kind == 'T') {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            else {
                // Every kind other than the four field kinds is treated as a method. A kind that
                // is neither 'Q' nor 'b' gets a findSpecial handle, with the declaring class as
                // the special caller.
                method = resolveMethod(key);
                final Class<?> declaringClass = method.getDeclaringClass();
                final String name = method.getName();
                // The handle type is rebuilt from the resolved Method's own return and parameter
                // types, not from the site type. The mismatch is bridged later by
                // explicitCastArguments in invokeBootstrap.
                final MethodType handleType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'Q') {
                    handle = lookup.findVirtual(declaringClass, name, handleType);
                }
                else if (kind == 'b') {
                    handle = lookup.findStatic(declaringClass, name, handleType);
                }
                else {
                    handle = lookup.findSpecial(declaringClass, name, handleType, declaringClass);
                }
            }
            // Inserts a long parameter just before the handle's trailing arguments, at the
            // position of the site's last parameter, and ignores it. This lets the handle accept
            // the key that every site passes last.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
        }
        catch (Exception ex) {
            // The message names the exception class and the field or method resolved before the
            // failure, or " null " if resolution itself failed.
            throw new RuntimeException(ex.getClass().getName() + " : " + ((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")) + " : " + ex.toString());
        }
    }

    /**
     * Resolves a key to a Class. A slot still holding a String is loaded once with Class.forName
     * by its decoded name, which may initialize that class. Later calls return the stored Class
     * directly.
     */
    private static Class resolveClass(final long key) {
        final int slot = decodeStringIndex(key);
        final Object entry = TextRenderer4.cache[slot];
        try {
            if (entry instanceof String) {
                final Class loaded = Class.forName(TextRenderer4.classNames[slot]);
                TextRenderer4.cache[slot] = loaded;
                return loaded;
            }
        }
        catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return (Class)entry;
    }

    /**
     * Matches only fields declared directly on clazz, with an exact name and an identical type.
     * Subtypes and boxing do not count.
     */
    private static Field findDeclaredField(final Class clazz, final String s, final Class clazz2) {
        for (final Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(s) && field.getType() == clazz2) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches the class's own fields, then recurses depth-first through its interfaces and their
     * superinterfaces. Superclasses are not searched here.
     */
    private static Field findFieldInHierarchy(final Class clazz, final String s, final Class clazz2) {
        final Field declaredField = findDeclaredField(clazz, s, clazz2);
        if (declaredField != null) {
            return declaredField;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], s, clazz2);
                if (fieldInHierarchy != null) {
                    return fieldInHierarchy;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a key to a Field and stores it in the slot. The slot's text is an owner key in base
     * 36, a char 8 separator, the field name, another char 8, and the field-type key in base 36.
     */
    private static Field resolveField(final long key) {
        final int slot = decodeStringIndex(key);
        final Object entry = TextRenderer4.cache[slot];
        if (entry instanceof String) {
            final String s = TextRenderer4.classNames[slot];
            final int ownerEnd = s.indexOf(8);
            // The key parts use base 36, so for example "a" parses to 10 and "10" parses to 36.
            final Class owner = resolveClass(Long.parseLong(s.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = s.indexOf(8, nameStart);
            final String name = s.substring(nameStart, nameEnd);
            final Class fieldType = resolveClass(Long.parseLong(s.substring(nameEnd + 1), 36));
            Class clazz = owner;
            // At each level of the class chain, declared fields are checked first and then the
            // interface hierarchy, before moving to the superclass. The first match wins and is
            // stored.
            while (true) {
                final Field declaredField = findDeclaredField(clazz, name, fieldType);
                if (declaredField != null) {
                    TextRenderer4.cache[slot] = declaredField;
                    return declaredField;
                }
                final Class<?>[] interfaces = clazz.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field fieldInHierarchy = findFieldInHierarchy(interfaces[i], name, fieldType);
                        if (fieldInHierarchy != null) {
                            TextRenderer4.cache[slot] = fieldInHierarchy;
                            return fieldInHierarchy;
                        }
                    }
                }
                // Reaching java.lang.Object with no match ends the search with an exception naming
                // the owner, the field type and the name.
                if (clazz.getName().equals("java.lang.Object")) {
                    throw new RuntimeException(new StringBuffer().append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name).toString());
                }
                clazz = clazz.getSuperclass();
                // A null superclass, as for an interface owner, switches the search to the class
                // resolved from a fixed key instead of ending it.
                if (clazz == null) {
                    clazz = resolveClass(242041275033770L);
                }
            }
        }
        return (Field)entry;
    }

    /**
     * Returns the first method declared on clazz whose name matches, whose return type is
     * identical, and whose first n parameter types are identical to those in array. Order matters,
     * and there is no widening.
     */
    private static Method findDeclaredMethod(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        for (final Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(s) && method.getReturnType() == clazz2) {
                final Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == n) {
                    boolean b = true;
                    for (int i = 0; i < n; ++i) {
                        if (parameterTypes[i] != array[i]) {
                            b = false;
                            break;
                        }
                    }
                    if (b) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches the class's own declared methods, then its interfaces depth-first, including
     * superinterfaces. Superclasses are left to the caller.
     */
    private static Method findMethodInHierarchy(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
        final Method declaredMethod = findDeclaredMethod(clazz, s, clazz2, n, array);
        if (declaredMethod != null) {
            return declaredMethod;
        }
        final Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method methodInHierarchy = findMethodInHierarchy(interfaces[i], s, clazz2, n, array);
                if (methodInHierarchy != null) {
                    return methodInHierarchy;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a key to a Method and stores it in the slot. After the owner and name, the text
     * holds type keys, each ending in char 8. The slot keeps the Method, so this parsing happens
     * once per key.
     */
    private static Method resolveMethod(final long key) {
        final int slot = decodeStringIndex(key);
        final Object entry = TextRenderer4.cache[slot];
        if (entry instanceof String) {
            final String s = TextRenderer4.classNames[slot];
            final int ownerEnd = s.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(s.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = s.indexOf(8, nameStart);
            final String name = s.substring(nameStart, nameEnd);
            // Count the type entries that follow the name; the last one is the return type.
            int typeCount = -1;
            int separator = nameEnd;
            do {
                ++typeCount;
                ++separator;
            } while ((separator = s.indexOf(8, separator)) > -1);
            final int parameterCount = typeCount - 1;
            final Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int start = nameEnd + 1;
            // The same variable takes every parsed class in turn, so after the loop it holds the
            // last entry, the return type. Earlier entries are also copied into parameterTypes.
            for (int j = 0; j < typeCount; ++j) {
                final int end = s.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(s.substring(start, end), 36));
                if (j < parameterCount) {
                    parameterTypes[j] = returnType;
                }
                start = end + 1;
            }
            Class clazz = owner;
            // The first pass checks only declared methods, walking up the superclass chain.
            // Interface methods are searched only after the whole chain has failed, so class
            // methods take precedence.
            while (true) {
                final Method declaredMethod = findDeclaredMethod(clazz, name, returnType, parameterCount, parameterTypes);
                if (declaredMethod != null) {
                    TextRenderer4.cache[slot] = declaredMethod;
                    return declaredMethod;
                }
                if (clazz.getName().equals("java.lang.Object")) {
                    break;
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    // For an owner without a superclass, the class for the fixed key is resolved
                    // and the first pass ends. The second pass then handles the rest.
                    resolveClass(242041275033770L);
                    break;
                }
            }
            Class current = owner;
            // The second pass visits the interfaces of each class in the owner's chain, recursing
            // through superinterfaces. A null superclass switches to the class for the fixed key,
            // the same way resolveField does.
            while (true) {
                final Class<?>[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (int k = 0; k < interfaces.length; ++k) {
                        final Method methodInHierarchy = findMethodInHierarchy(interfaces[k], name, returnType, parameterCount, parameterTypes);
                        if (methodInHierarchy != null) {
                            TextRenderer4.cache[slot] = methodInHierarchy;
                            return methodInHierarchy;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current != null) {
                    continue;
                }
                current = resolveClass(242041275033770L);
            }
            // The failure message spells out the whole signature looked for, for example
            // "NoSuchMethodException in A Y m(X)".
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int l = 0; l < parameterCount; ++l) {
                sb.append(parameterTypes[l].getName());
                if (l + 1 < parameterCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method)entry;
    }

    /**
     * Memoizes the renderer's getHeight per string. A repeated key returns the stored value
     * without calling the renderer again.
     */
    public int cachedWidth(final String key) {
        if (this.widthCache.containsKey(key)) {
            return this.widthCache.get(key);
        }
        final int b = this.renderer.getHeight(key);
        this.widthCache.put(key, b);
        return b;
    }

    /**
     * Returns s without the character at index n. For example, ("abc", 1) gives "ac". An n outside
     * 0 to length-1 makes substring throw.
     */
    public static String removeCharAt(final String s, final int n) {
        return s.substring(0, n) + s.substring(n + 1);
    }

    /**
     * Sums the renderer's width for each character separately, one call per character.
     */
    public int stringWidth(final String s) {
        if (s.contains("")) {
            final char[] charArray = s.toCharArray();
            int width = 0;
            int i = 0;
            while (i < charArray.length) {
                final char c = charArray[i];
                // A section sign starts a formatting code; it and the following character are not measured.
                if (c != '\u00a7') {
                    width += this.renderer.getWidth(String.valueOf(c));
                }
                else {
                    // This skips the character after the section sign, so "§aHi" measures only 'H'
                    // and 'i'. A trailing lone section sign just ends the loop.
                    ++i;
                }
                ++i;
            }
            return width;
        }
        return this.renderer.getWidth(s);
    }

    /**
     * Draws the string with its packed color and returns x unchanged, not the position where the
     * text ends. A null string draws nothing and returns 0.
     */
    public float drawColoredString(final String s, final float x, final float y, final int color) {
        if (s == null) {
            return 0.0f;
        }
        boolean textureWasEnabled = false;
        // 3553 is GL_TEXTURE_2D, so this records whether 2D texturing was on before drawing.
        if (GL11.glIsEnabled(3553)) {
            textureWasEnabled = true;
        }
        final float adjustedY = y - 1.0f;
        // The coordinates are truncated to int after the y adjustment, so x 10.7 and y 5.2 draw at
        // (10, 4).
        this.renderer.drawString((int)x, (int)adjustedY, s, new Color3(color));
        // Drawing may change the texture state, so it is set back afterwards to match what was
        // recorded before the call.
        if (textureWasEnabled) {
            GlState.enableTexture();
            return x;
        }
        GlState.disableTexture();
        return x;
    }

    /**
     * Passes its arguments to drawColoredString with the coordinates widened to float. No scale
     * factor is applied.
     */
    public float drawScaledString(final String s, final int x, final int y, final int color) {
        return this.drawColoredString(s, x, y, color);
    }

    /**
     * Goes through stringWidth, so a section sign on its own measures 0.
     */
    public int getCharWidth(final char c) {
        return this.stringWidth(Character.toString(c));
    }

    /**
     * Writes red, green and blue into array[0..2] for the codes 0 to 9 and a to f. Any other
     * character leaves array untouched. array must have at least three elements. For example, 'c'
     * gives (1.0, 0.33, 0.33).
     */
    void setColorFromCode(final char c, final float[] array) {
        if (c == '4') {
            array[0] = 1.0f;
            array[1] = 0.0f;
            array[2] = 0.0f;
        }
        if (c == 'c') {
            array[0] = 1.0f;
            array[1] = 0.33f;
            array[2] = 0.33f;
        }
        if (c == '6') {
            array[0] = 1.0f;
            array[1] = 0.66f;
            array[2] = 0.0f;
        }
        if (c == 'e') {
            array[0] = 1.0f;
            array[1] = 1.0f;
            array[2] = 0.33f;
        }
        if (c == '2') {
            array[0] = 0.0f;
            array[1] = 0.66f;
            array[2] = 0.0f;
        }
        if (c == 'a') {
            array[0] = 0.33f;
            array[1] = 1.0f;
            array[2] = 0.33f;
        }
        if (c == 'b') {
            array[0] = 0.33f;
            array[1] = 1.0f;
            array[2] = 1.0f;
        }
        if (c == '3') {
            array[0] = 0.0f;
            array[1] = 0.66f;
            array[2] = 0.66f;
        }
        if (c == '1') {
            array[0] = 0.0f;
            array[1] = 0.0f;
            array[2] = 0.66f;
        }
        if (c == '9') {
            array[0] = 0.33f;
            array[1] = 0.33f;
            array[2] = 1.0f;
        }
        if (c == 'd') {
            array[0] = 1.0f;
            array[1] = 0.33f;
            array[2] = 1.0f;
        }
        if (c == '5') {
            array[0] = 0.66f;
            array[1] = 0.0f;
            array[2] = 0.66f;
        }
        if (c == 'f') {
            array[0] = 1.0f;
            array[1] = 1.0f;
            array[2] = 1.0f;
        }
        if (c == '7') {
            array[0] = 0.66f;
            array[1] = 0.66f;
            array[2] = 0.66f;
        }
        if (c == '8') {
            array[0] = 0.33f;
            array[1] = 0.33f;
            array[2] = 0.33f;
        }
        if (c == '0') {
            array[0] = 0.0f;
            array[1] = 0.0f;
            array[2] = 0.0f;
        }
    }

    /**
     * The four extractors read one byte each from a packed ARGB int, with alpha in bits 24 to 31.
     * For example, 0x80FF0000 gives alpha 128/255 ≈ 0.502 and red 1.0. The mask keeps the
     * arithmetic shift of a negative value within 0 to 255.
     */
    public static double getAlpha(final int n) {
        return (n >> 24 & 0xFF) / 255.0f;
    }

    public static double getRed(final int n) {
        return (n >> 16 & 0xFF) / 255.0f;
    }

    public static double getGreen(final int n) {
        return (n >> 8 & 0xFF) / 255.0f;
    }

    public static double getBlue(final int n) {
        return (n & 0xFF) / 255.0f;
    }

    /**
     * Called from the static initializer, before any key is resolved. Slots 0, 2, 3 and 4 start as
     * strings, so the first lookup of each decodes and resolves it. Slot 1 starts as Integer.TYPE,
     * so resolveClass returns that directly.
     */
    private static void initTables() {
        TextRenderer4.cache[0] = "";
        TextRenderer4.cache[1] = Integer.TYPE;
        TextRenderer4.classNames[1] = "java/lang/Integer";
        TextRenderer4.cache[2] = "";
        TextRenderer4.cache[3] = "";
        TextRenderer4.cache[4] = "";
    }

    /**
     * Finds, once, a static method of this class whose type is invokeType, which matches
     * invokeBootstrap's parameters. Linkage cell 0 stores the result or the failure, and a stored
     * failure is rethrown on every later call.
     */
    private static MethodHandle invokeHandle() {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(TextRenderer4.class, "", invokeType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(0, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
    }

    /**
     * Returns its argument unchanged.
     */
    private static RuntimeException passThrough(final RuntimeException ex) {
        return ex;
    }

    // Decodes the table entry selected by the key into classNames and returns its slot.
    private static int decodeStringIndex(final long key) {
        final int slot = (int)(key >>> 46);
        if (TextRenderer4.classNames[slot] != null) {
            return slot;
        }
        if (!(TextRenderer4.cache[slot] instanceof String)) {
            return slot;
        }
        int offset = 0;
        choose: {
            // Bits 42 to 47 choose a shift from this table. It is subtracted from each 7-bit group
            // below.
            switch ((int)(key >>> 42 & 0x3FL)) {
                case 0: {
                    offset = 32;
                    break choose;
                }
                case 1: {
                    offset = 45;
                    break choose;
                }
                case 2: {
                    offset = 57;
                    break choose;
                }
                case 3: {
                    offset = 31;
                    break choose;
                }
                case 4: {
                    offset = 2;
                    break choose;
                }
                case 5: {
                    offset = 41;
                    break choose;
                }
                case 6: {
                    offset = 28;
                    break choose;
                }
                case 7: {
                    offset = 49;
                    break choose;
                }
                case 8: {
                    offset = 55;
                    break choose;
                }
                case 9: {
                    offset = 50;
                    break choose;
                }
                case 10: {
                    offset = 62;
                    break choose;
                }
                case 11: {
                    offset = 18;
                    break choose;
                }
                case 12: {
                    offset = 52;
                    break choose;
                }
                case 13: {
                    offset = 53;
                    break choose;
                }
                case 14: {
                    offset = 37;
                    break choose;
                }
                case 15: {
                    offset = 14;
                    break choose;
                }
                case 16: {
                    offset = 21;
                    break choose;
                }
                case 17: {
                    offset = 56;
                    break choose;
                }
                case 18: {
                    offset = 58;
                    break choose;
                }
                case 19: {
                    offset = 51;
                    break choose;
                }
                case 20: {
                    offset = 40;
                    break choose;
                }
                case 21: {
                    offset = 1;
                    break choose;
                }
                case 22: {
                    offset = 7;
                    break choose;
                }
                case 23: {
                    offset = 12;
                    break choose;
                }
                case 24: {
                    offset = 6;
                    break choose;
                }
                case 25: {
                    offset = 26;
                    break choose;
                }
                case 26: {
                    offset = 63;
                    break choose;
                }
                case 27: {
                    offset = 8;
                    break choose;
                }
                case 28: {
                    offset = 19;
                    break choose;
                }
                case 29: {
                    offset = 16;
                    break choose;
                }
                case 30: {
                    offset = 23;
                    break choose;
                }
                case 31: {
                    offset = 15;
                    break choose;
                }
                case 32: {
                    offset = 22;
                    break choose;
                }
                case 33: {
                    offset = 33;
                    break choose;
                }
                case 34: {
                    offset = 38;
                    break choose;
                }
                case 35: {
                    offset = 39;
                    break choose;
                }
                case 36: {
                    offset = 0;
                    break choose;
                }
                case 37: {
                    offset = 27;
                    break choose;
                }
                case 38: {
                    offset = 25;
                    break choose;
                }
                case 39: {
                    offset = 10;
                    break choose;
                }
                case 40: {
                    offset = 47;
                    break choose;
                }
                case 41: {
                    offset = 24;
                    break choose;
                }
                case 42: {
                    offset = 44;
                    break choose;
                }
                case 43: {
                    offset = 46;
                    break choose;
                }
                case 44: {
                    offset = 29;
                    break choose;
                }
                case 45: {
                    offset = 48;
                    break choose;
                }
                case 46: {
                    offset = 35;
                    break choose;
                }
                case 47: {
                    offset = 60;
                    break choose;
                }
                case 48: {
                    offset = 3;
                    break choose;
                }
                case 49: {
                    offset = 43;
                    break choose;
                }
                case 50: {
                    offset = 20;
                    break choose;
                }
                case 51: {
                    offset = 13;
                    break choose;
                }
                case 52: {
                    offset = 42;
                    break choose;
                }
                case 53: {
                    offset = 11;
                    break choose;
                }
                case 54: {
                    offset = 9;
                    break choose;
                }
                case 55: {
                    offset = 54;
                    break choose;
                }
                case 56: {
                    offset = 61;
                    break choose;
                }
                case 57: {
                    offset = 17;
                    break choose;
                }
                case 58: {
                    offset = 36;
                    break choose;
                }
                case 59: {
                    offset = 30;
                    break choose;
                }
                case 60: {
                    offset = 59;
                    break choose;
                }
                case 61: {
                    offset = 34;
                    break choose;
                }
                case 62: {
                    offset = 4;
                    break choose;
                }
                default: {
                    offset = 5;
                    break;
                }
            }
        }
        final int shift = offset;
        final int[] masks = new int[6];
        // Six 7-bit groups come from the low 42 bits, highest group first. Each is reduced by the
        // shift modulo 128. For example, a group of 10 with shift 32 gives 10 - 32 + 128 = 106.
        for (int i = 0; i < 6; ++i) {
            int mask = (int)(key >>> 7 * (5 - i) & 0x7FL) - shift;
            if (mask < 0) {
                mask += 128;
            }
            masks[i] = mask;
        }
        final char[] charArray = ((String)TextRenderer4.cache[slot]).toCharArray();
        // The groups are applied cyclically as XOR values. The first group that equals 0 stops the
        // loop, and the characters from there on are kept as they are.
        for (int j = 0; j < charArray.length; ++j) {
            final int mask = masks[j % masks.length];
            if (mask == 0) {
                break;
            }
            charArray[j] ^= (char)mask;
        }
        TextRenderer4.classNames[slot] = new String(charArray);
        return slot;
    }

    /**
     * The unchecked generic cast is erased, so any Throwable, checked or not, is thrown as it is.
     * The return type lets callers write "throw rethrow(t)" to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Finds, once, a static method of this class with the (Lookup, String, MethodType) to CallSite
     * shape that createCallSite has. Linkage cell 2 stores it, or the LinkageError from a failed
     * lookup.
     */
    private static MethodHandle decodeHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(TextRenderer4.class, "", decodeSiteType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType decodeSiteType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * The (int, long) to String type that decodeString's call site must have. Linkage.site checks
     * the site's target against it.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Cell 1 holds the call site built on first use from the handle in cell 2. Every later call
     * reuses that site's current target.
     */
    private static String decodeString(final int n, final long n2) {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, Linkage.site(decodeHandle(), new Object[] { MethodHandles.lookup(), "", decodeType() }), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types to be exactly (int, long) to String. The String
            // cast is part of that match, and without it the call would fail with
            // WrongMethodTypeException.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            // Rethrows whatever the target threw, without wrapping it.
            throw Linkage.pass(t);
        }
    }

    /**
     * One published result per slot: either a value or the LinkageError from the attempt to build
     * it. Cell 0 holds the invoke handle, cell 1 the decodeString call site, and cell 2 the handle
     * that builds that site.
     */
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet keeps whichever result was published first for slot i. A thread that loses
         * the race gets the stored result, not the one it built.
         */
        static Linkage keep(final int i, final Object value, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, linkageError));
            return Linkage.cells.get(i);
        }
        
        /**
         * A stored error is thrown again on every call, so one failed link keeps failing.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes a bootstrap handle with array and checks the result. It must be a CallSite, and
         * its target's type must equal array[2]. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                Object made = methodHandle.invokeWithArguments(array);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. The bootstrap's
         * result is passed through an identity handle for the Class in array[2], which casts it to
         * that type.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        /**
         * Turns a reflective exception into the matching LinkageError. A cause that is already a
         * LinkageError is returned as it is. Otherwise the default is
         * IncompatibleClassChangeError, which is replaced for illegal access, a missing method or
         * a missing field.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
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
            // The cause is the original exception's cause if it has one, otherwise the exception
            // itself.
            linkageError.initCause((Throwable)((ex.getCause() == null) ? ((Throwable)ex) : ex.getCause()));
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            // Three cells, one for each lazily built linkage used by the outer class.
            cells = new AtomicReferenceArray<Linkage>(3);
        }
    }
}
