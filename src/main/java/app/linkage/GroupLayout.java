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
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A layout node that gathers the children of an owning widget accepted by a
 * {@link TypeMatcher} into its entries, shown beneath a two-label header.
 *
 * <p>{@link #attachChildren()} collects the matching children; {@link #getShape()}
 * reports a box spanning the first to the last counted entry.</p>
 *
 * <p>Class, method and field references used by this class are resolved lazily
 * through the encoded tables {@link #values} and {@link #names}, which the
 * static initializer fills.</p>
 */
public class GroupLayout extends FlowNode {

    /**
     * The widget whose active state and children drive the grouping.
     */
    private final Widget4 node;

    /**
     * Resolution cache: each slot starts as an encoded string and is replaced
     * by the resolved class, method or field on first use.
     */
    private static final Object[] values = new Object[5];

    /**
     * Decoded strings, paired index-by-index with {@link #values}.
     */
    private static final String[] names = new String[5];

    /**
     * The matcher used to decide which children of {@link #node} qualify
     * as entries of this layout group.
     */
    private TypeMatcher resolver;

    static {
        initTables();
    }

    /**
     * Finds a method declared on {@code owner} matching the given name,
     * return type, parameter count and parameter types.
     *
     * @param owner      the class whose declared methods are scanned
     * @param name       the desired method name
     * @param returnType the desired return type
     * @param paramCount the desired number of parameters
     * @param paramTypes the desired parameter types, indexed positionally
     * @return the matching method, or {@code null} if no declared method on
     *         {@code owner} matches
     */
    private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length != paramCount) {
                    continue;
                }
                boolean matches = true;
                for (int j = 0; j < paramCount; j++) {
                    if (types[j] != paramTypes[j]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Returns the slot index held in the bits of {@code key} from bit 46 up
     * and, on first use, decodes the slot's string into {@link #names}.
     *
     * <p>Bits 42..47 of the key select a shift through a fixed table; six
     * 7-bit groups from the low bits of the key, each reduced by that shift
     * modulo 128, are XORed in turn over the characters of the string in
     * {@link #values}. Decoding stops at the first zero group.</p>
     *
     * @param key the packed key
     * @return the slot index, suitable for indexing the cache arrays
     */
    private static int decodeSlot(long key) {
        int slot = (int) (key >>> 46);
        if (names[slot] != null) {
            return slot;
        }
        Object encoded = values[slot];
        if (!(encoded instanceof String)) {
            return slot;
        }
        int mapped;
        switch ((int) (key >>> 42 & 63L)) {
            case 0:
                mapped = 57;
                break;
            case 1:
                mapped = 30;
                break;
            case 2:
                mapped = 8;
                break;
            case 3:
                mapped = 61;
                break;
            case 4:
                mapped = 52;
                break;
            case 5:
                mapped = 31;
                break;
            case 6:
                mapped = 2;
                break;
            case 7:
                mapped = 23;
                break;
            case 8:
                mapped = 59;
                break;
            case 9:
                mapped = 32;
                break;
            case 10:
                mapped = 22;
                break;
            case 11:
                mapped = 6;
                break;
            case 12:
                mapped = 42;
                break;
            case 13:
                mapped = 47;
                break;
            case 14:
                mapped = 54;
                break;
            case 15:
                mapped = 36;
                break;
            case 16:
                mapped = 24;
                break;
            case 17:
                mapped = 27;
                break;
            case 18:
                mapped = 5;
                break;
            case 19:
                mapped = 43;
                break;
            case 20:
                mapped = 63;
                break;
            case 21:
                mapped = 33;
                break;
            case 22:
                mapped = 46;
                break;
            case 23:
                mapped = 37;
                break;
            case 24:
                mapped = 51;
                break;
            case 25:
                mapped = 16;
                break;
            case 26:
                mapped = 58;
                break;
            case 27:
                mapped = 50;
                break;
            case 28:
                mapped = 49;
                break;
            case 29:
                mapped = 11;
                break;
            case 30:
                mapped = 15;
                break;
            case 31:
                mapped = 7;
                break;
            case 32:
                mapped = 40;
                break;
            case 33:
                mapped = 1;
                break;
            case 34:
                mapped = 60;
                break;
            case 35:
                mapped = 13;
                break;
            case 36:
                mapped = 28;
                break;
            case 37:
                mapped = 48;
                break;
            case 38:
                mapped = 21;
                break;
            case 39:
                mapped = 25;
                break;
            case 40:
                mapped = 18;
                break;
            case 41:
                mapped = 41;
                break;
            case 42:
                mapped = 14;
                break;
            case 43:
                mapped = 9;
                break;
            case 44:
                mapped = 56;
                break;
            case 45:
                mapped = 20;
                break;
            case 46:
                mapped = 29;
                break;
            case 47:
                mapped = 4;
                break;
            case 48:
                mapped = 17;
                break;
            case 49:
                mapped = 0;
                break;
            case 50:
                mapped = 34;
                break;
            case 51:
                mapped = 53;
                break;
            case 52:
                mapped = 35;
                break;
            case 53:
                mapped = 44;
                break;
            case 54:
                mapped = 55;
                break;
            case 55:
                mapped = 39;
                break;
            case 56:
                mapped = 38;
                break;
            case 57:
                mapped = 12;
                break;
            case 58:
                mapped = 3;
                break;
            case 59:
                mapped = 10;
                break;
            case 60:
                mapped = 26;
                break;
            case 61:
                mapped = 62;
                break;
            case 62:
                mapped = 45;
                break;
            default:
                mapped = 19;
                break;
        }
        int shift = mapped;
        int[] masks = new int[6];
        for (int i = 0; i < 6; i++) {
            int part = (int) (key >>> 7 * (5 - i) & 127L) - shift;
            if (part < 0) {
                part += 128;
            }
            masks[i] = part;
        }
        char[] chars = ((String) encoded).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask = masks[i % masks.length];
            if (mask == 0) break;
            chars[i] = (char) (chars[i] ^ mask);
        }
        names[slot] = new String(chars);
        return slot;
    }

    /**
     * Constructs a {@code GroupLayout} grouping children whose class is
     * {@code type}, with the given title and note.
     *
     * @param node    the owning widget
     * @param type    the required child type
     * @param title   the group title
     * @param note    the group caption
     * @param flipped whether the layout is flipped
     */
    public GroupLayout(Widget4 node, Class type, String title, String note, boolean flipped) {
        this(node, new ClassMatcher(type, type), title, note, flipped);
    }

    /**
     * Finds a field on {@code owner} matching the given name and type.
     *
     * @param owner the class whose declared fields are scanned
     * @param name  the desired field name
     * @param type  the desired field type
     * @return the matching field, or {@code null} if no declared field on
     *         {@code owner} matches
     */
    private static Field findField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }

    /**
     * Resolves the {@link Method} referenced by the symbolic {@code key}
     * and caches it in {@link #values}.
     *
     * <p>The decoded entry holds tokens separated by the character 8: the
     * declaring class key (base 36), the method name, then the parameter
     * class keys followed by the return type key. The declaring class and
     * its superclasses are searched with {@link #findMethod}, then their
     * interfaces with {@link #findMethodInInterfaces}. On success the method
     * is cached; otherwise a {@link RuntimeException} is thrown.</p>
     *
     * @param key the packed key
     * @return the resolved method
     */
    private static Method resolveMethod(long key) {
        int slot = decodeSlot(key);
        Object cached = values[slot];
        if (cached instanceof String) {
            String data = names[slot];
            int sep = data.indexOf(8);
            Class owner = resolveClass(Long.parseLong(data.substring(0, sep), 36));
            int sep1 = sep + 1;
            int sep2 = data.indexOf(8, sep1);
            String name = data.substring(sep1, sep2);
            int pos = sep2;
            int paramCount = -1;
            do {
                paramCount++;
                pos++;
            }
            while ((pos = data.indexOf(8, pos)) > -1);
            int paramLen = paramCount - 1;
            Class[] paramTypes = new Class[paramLen];
            Class returnType = null;
            pos = sep2 + 1;
            for (int i = 0; i < paramCount; i++) {
                int end = data.indexOf(8, pos);
                returnType = resolveClass(Long.parseLong(data.substring(pos, end), 36));
                if (i < paramLen) {
                    paramTypes[i] = returnType;
                }
                pos = end + 1;
            }
            Class current = owner;
            while (true) {
                Method method = findMethod(current, name, returnType, paramLen, paramTypes);
                if (method != null) {
                    values[slot] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object"))
                    break;
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(267359350504941L);
                    break;
                }
            }
            current = owner;
            while (true) {
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInInterfaces(interfaces[i], name, returnType, paramLen, paramTypes);
                        if (method != null) {
                            values[slot] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(267359350504941L);
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < paramLen;) {
                buf.append(paramTypes[i].getName());
                if (++i < paramLen) {
                    buf.append(", ");
                }
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) cached;
    }

    /**
     * Returns whether the owning widget is currently active.
     *
     * @return whether the owning widget is active
     */
    @Override
    public boolean isVisible() {
        return this.node.isActive();
    }

    /**
     * Identity-style pass-through that always returns the argument
     * unchanged.
     *
     * @param exception the exception (returned without transformation)
     * @return {@code exception}
     */
    private static GameException unwrap(GameException exception) {
        return exception;
    }

    /**
     * Looks up the method on the given class or, recursively, on its
     * superinterfaces.
     *
     * @param type       the class or interface to scan
     * @param name       the desired method name
     * @param returnType the desired return type
     * @param paramCount the desired parameter count
     * @param paramTypes the desired parameter types, indexed positionally
     * @return the matching method, or {@code null} if none matches
     */
    private static Method findMethodInInterfaces(Class type, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findMethod(type, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                method = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Constructs a {@code GroupLayout} grouping the children that
     * {@code resolver} accepts, with the given title and note.
     *
     * @param node     the owning widget
     * @param resolver the matcher applied to the owning widget's children
     * @param title    the group title
     * @param note     the group caption
     * @param flipped  whether the layout is flipped
     */
    public GroupLayout(Widget4 node, TypeMatcher resolver, String title, String note, boolean flipped) {
        super(new DualLabelPanel(title, note), flipped);
        this.resolver = resolver;
        this.node = node;
    }

    /**
     * Computes the layout box. Walks the entry list, counting each entry
     * that is active (or every entry while this layout is selected) and
     * ticking it, and returns the box from the first counted entry to the
     * end of the last one.
     *
     * @return the bounding box for the counted entries, or an empty box if
     *         no entry qualifies
     */
    @Override
    public BoundingBox2 getShape() {
        try {
            if (getEntries().size() < 1) {
                return new BoundingBox2(0.0, 0.0, 0.0, 0.0);
            }
        } catch (GameException ex) {
            throw unwrap(ex);
        }
        Widget4 first = null;
        Widget4 last = null;
        for (int i = 0; i < getEntries().size(); i++) {
            Widget4 entry = (Widget4) getEntries().get(i);
            try {
                if (!entry.isActive() && !isSelected())
                    continue;
            } catch (GameException ex) {
                try {
                    throw unwrap(ex);
                } catch (GameException ex2) {
                    throw unwrap(ex2);
                }
            }
            try {
                entry.tick();
                if (first == null) {
                    first = entry;
                }
                last = entry;
            } catch (GameException ex) {
                throw unwrap(ex);
            }
        }
        try {
            if (first == null) {
                return new BoundingBox2(0.0, 0.0, 0.0, 0.0);
            }
        } catch (GameException ex) {
            throw unwrap(ex);
        }
        return new BoundingBox2(
            first.getPosX(),
            first.getPosY(),
            first.getHeight(),
            last.getPosY() + last.getWidth() - first.getPosY()
        );
    }

    /**
     * Resolves the {@link Class} referenced by the symbolic {@code key}
     * and caches it in {@link #values}. Exceptions during resolution
     * (typically {@link ClassNotFoundException}) are wrapped in a
     * {@link RuntimeException} carrying only the exception's
     * {@code toString} for a terse message.
     *
     * @param key the packed key
     * @return the resolved class
     * @throws RuntimeException wrapping any underlying resolution failure
     */
    private static Class resolveClass(long key) {
        Class object = null;
        int slot = decodeSlot(key);
        Object cached = values[slot];
        try {
            if (cached instanceof String) {
                object = Class.forName(names[slot]);
                values[slot] = object;
                return object;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        object = (Class) cached;
        return object;
    }

    /**
     * Logs the attachment and adds every child of the owning widget that
     * the resolver accepts to {@link #getEntries()}. When flipped, also
     * switches off the container's shape and applies a {@link LayoutPass}
     * to each entry.
     */
    @Override
    public void attachChildren() {
        Client.log(decodeString(5074, 285494128246850L) + this);
        Iterator it = this.node.getChildren().iterator();
        while (it.hasNext()) {
            Widget4 child = (Widget4) it.next();
            ArrayList matches = this.resolver.filter(child);
            try {
                if (matches != null) {
                    getEntries().addAll(matches);
                }
            } catch (GameException ex) {
                throw unwrap(ex);
            }
        }
        if (isFlipped()) {
            getContainer().getShape().setVisible(false);
            LayoutPass pass = new LayoutPass(this);
            it = getEntries().iterator();
            while (it.hasNext()) {
                Widget4 entry = (Widget4) it.next();
                putValue(entry, pass);
            }
        }
    }

    /**
     * Bootstrap that builds a fresh {@link MutableCallSite} whose target
     * collects the call arguments and hands them to {@link #invokeTarget}.
     *
     * @param lookup the lookup capability
     * @param name   the call-site name
     * @param type   the call-site type
     * @return the constructed call site
     * @throws RuntimeException if the bootstrap step itself fails
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        MutableCallSite site = callSite;
        try {
            MethodHandle target = invokeTargetHandle();
            target = target.asCollector(Object[].class, type.parameterCount());
            target = MethodHandles.insertArguments(target, 0, lookup, site, name, type);
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        } catch (Exception ex) {
            throw new RuntimeException(
                "" + " : " + name + " : " + type.toString(),
                ex
            );
        }
    }

    /**
     * Populates {@link #values} and {@link #names} with the entries
     * referenced at runtime.
     */
    private static void initTables() {
        values[0] = "";
        values[1] = int.class;
        names[1] = "java/lang/Integer";
        values[2] = "";
        values[3] = "";
        values[4] = "";
    }

    /**
     * Constructs the {@link MethodHandle} for a single reflective symbol.
     * The first character of {@code typeStr} selects the kind: {@code 'Ú'}
     * field getter, {@code 'h'} field setter, {@code 'l'} static getter,
     * {@code 'k'} static setter; otherwise a method, with {@code 'Ó'}
     * virtual, {@code 'M'} static and anything else special dispatch.
     * The trailing {@code long} key parameter is dropped from the result.
     *
     * @param lookup  the lookup capability
     * @param sym     the call site (unused)
     * @param typeStr the call-site name carrying the kind code
     * @param type    the call-site type
     * @param key     the packed key
     * @return the resulting method handle
     * @throws RuntimeException wrapping any reflective failure
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite sym, String typeStr, MethodType type, long key) {
        MethodHandle handle;
        Field field = null;
        Method method = null;
        char code = typeStr.charAt(0);
        try {
            if (code == 218 || code == 'h' || code == 'l' || code == 'k') {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (code == 218) {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (code == 'h') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (code == 'l') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class declaring = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (code == 211) {
                    handle = lookup.findVirtual(declaring, name, methodType);
                } else if (code == 77) {
                    handle = lookup.findStatic(declaring, name, methodType);
                } else {
                    handle = lookup.findSpecial(declaring, name, methodType, declaring);
                }
            }
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception ex) {
            StringBuilder msg = new StringBuilder();
            msg.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
            throw new RuntimeException(msg.toString());
        }
    }

    /**
     * Runtime target that {@link #bootstrap} installs on its
     * {@link MutableCallSite}. Builds the handle via {@link #resolveHandle},
     * repoints the call site to it, and invokes it with the given arguments
     * spread from an {@link Object} array.
     *
     * @param lookup  the lookup capability
     * @param sym     the mutable call site receiving the target
     * @param typeStr the call-site name
     * @param type    the call-site type
     * @param args    the call-site arguments (last is the packed key)
     * @return the result produced by the resolved handle
     */
    private static Object invokeTarget(MethodHandles.Lookup lookup, MutableCallSite sym, String typeStr, MethodType type, Object[] args) {
        try {
            MethodHandle handle = resolveHandle(lookup, sym, typeStr, type, ((Long) args[args.length - 1]).longValue());
            sym.setTarget(MethodHandles.explicitCastArguments(handle, type));
            handle = handle.asSpreader(Object[].class, args.length);
            return handle.invoke(args);
        } catch (Throwable ex) {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Looks up the field on the given class or, recursively, on its
     * superinterfaces.
     *
     * @param type      the class or interface to scan
     * @param name      the desired field name
     * @param fieldType the desired field type
     * @return the matching field, or {@code null} if none matches
     */
    private static Field findFieldInInterfaces(Class type, String name, Class fieldType) {
        Field field = findField(type, name, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = type.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                field = findFieldInInterfaces(interfaces[i], name, fieldType);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the {@link Field} referenced by the symbolic {@code key}
     * and caches it in {@link #values}.
     *
     * <p>The decoded entry holds three tokens separated by the character 8:
     * the declaring class key (base 36), the field name, and the field type
     * key. Each class of the hierarchy is searched, then its interfaces via
     * {@link #findFieldInInterfaces}. The resolved field is cached and
     * returned; exhaustion throws a {@link RuntimeException} naming the
     * unmatched field.</p>
     *
     * @param key the packed key
     * @return the resolved field
     */
    private static Field resolveField(long key) {
        int slot = decodeSlot(key);
        Object cached = values[slot];
        if (cached instanceof String) {
            String data = names[slot];
            int sep = data.indexOf(8);
            Class owner = resolveClass(Long.parseLong(data.substring(0, sep), 36));
            int sep1 = sep + 1;
            int sep2 = data.indexOf(8, sep1);
            String name = data.substring(sep1, sep2);
            Class type = resolveClass(Long.parseLong(data.substring(sep2 + 1), 36));
            Class current = owner;
            while (true) {
                Field field = findField(current, name, type);
                if (field != null) {
                    values[slot] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInInterfaces(interfaces[i], name, type);
                        if (field != null) {
                            values[slot] = field;
                            return field;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(267359350504941L);
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(buf.toString());
        }
        return (Field) cached;
    }

    /**
     * Rethrows {@code t} without declaring it, through an erased cast.
     *
     * @param t the throwable to rethrow (always propagates)
     * @param <T> the encoding type, erased at runtime
     * @return never returns normally
     * @throws T propagating the original throwable (erased cast)
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links the cached {@link CallSite} on first use and invokes it with
     * the supplied {@code index} and the 64-bit {@code key}.
     *
     * @param index the index passed to the call site
     * @param key   the 64-bit key passed to the call site
     * @return the resolved string
     */
    private static String decodeString(int index, long key) {
        CallSiteLinkage call = CallSiteLinkage.cells.get(0);
        if (call == null) {
            try {
                // Assemble a callsite for the name-decoding shim.
                MethodHandle bsm = bootstrapHandle();
                Object[] args = new Object[] {
                    MethodHandles.lookup(),
                    "",
                    decodeSymbolType()
                };
                call = CallSiteLinkage.keep(0, CallSiteLinkage.site(bsm, args), null);
            } catch (LinkageError ex) {
                call = CallSiteLinkage.keep(0, null, ex);
            }
        }
        try {
            CallSite site = (CallSite) call.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Returns the cached bootstrap {@link MethodHandle}, running a
     * {@code findStatic} against this class lazily on first use and storing
     * the outcome in {@link CallSiteLinkage#cells}.
     *
     * @return the bootstrap method handle
     * @throws LinkageError if the lookup previously or currently failed
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage call = CallSiteLinkage.cells.get(1);
        if (call == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = bootstrapType();
                MethodHandle handle = lookup.findStatic(GroupLayout.class, "", type);
                call = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                call = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
                call = CallSiteLinkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) call.get();
    }

    /**
     * Returns the bootstrap method's descriptor:
     * {@code (Lookup, String, MethodType)->CallSite}.
     * @return the bootstrap descriptor
     */
    private static MethodType bootstrapType() {
        Class[] params = new Class[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(CallSite.class, params);
    }

    /**
     * Returns the descriptor {@code (int,long)->String} used by the
     * decoder.
     * @return the descriptor
     */
    private static MethodType decodeSymbolType() {
        Class[] params = new Class[] {
            int.class,
            long.class
        };
        return MethodType.methodType(String.class, params);
    }

    /**
     * Returns the cached {@link MethodHandle} of the per-symbol resolver,
     * running a {@code findStatic} against this class lazily on first use
     * and storing the outcome in {@link CallSiteLinkage#cells} so later
     * callers share the result.
     *
     * @return the resolver method handle
     * @throws LinkageError if the lookup previously or currently failed
     */
    private static MethodHandle invokeTargetHandle() {
        CallSiteLinkage call = CallSiteLinkage.cells.get(2);
        if (call == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = invokeTargetType();
                MethodHandle handle = lookup.findStatic(GroupLayout.class, "", type);
                call = CallSiteLinkage.keep(2, handle, null);
            } catch (ReflectiveOperationException ex) {
                call = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
                call = CallSiteLinkage.keep(2, null, ex);
            }
        }
        return (MethodHandle) call.get();
    }

    /**
     * Returns the resolver's descriptor:
     * {@code (Lookup, MutableCallSite, String, MethodType, Object[])->Object}.
     * @return the resolver descriptor
     */
    private static MethodType invokeTargetType() {
        Class[] params = new Class[] {
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
        };
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Linkage cache for this class: each slot of {@link #cells} holds either
     * a resolved value (call site or method handle) or the linkage error that
     * occurred while resolving it.
     */
    private static final class CallSiteLinkage {

        /** Cached resolution results, one slot per pre-computed handle. */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);

        /** Resolved value, or {@code null} if resolution failed. */
        final Object value;

        /** Recorded linkage error, re-thrown on every {@link #get()}. */
        final LinkageError error;

        /** Builds an entry from either the resolved value or a linkage error. */
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /** Publishes {@code value} or {@code error} into {@code cells[cell]} and returns the stored slot. */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the cached value, re-throwing any recorded linkage error.
         *
         * @return the resolved value
         * @throws LinkageError the recorded resolution error
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap method handle with the given arguments and
         * confirms it produced a {@link CallSite} whose target type matches
         * the one in {@code arguments[2]}.
         *
         * @param bsm       the bootstrap method handle
         * @param arguments the bootstrap arguments; {@code [2]} must be a {@link MethodType}
         * @return the produced call site
         * @throws BootstrapMethodError if the bootstrap throws or fails to
         *     return a matching call site
         */
        static Object site(MethodHandle bsm, Object... arguments) {
            try {
                Object site = bsm.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Invokes a constant bootstrap method handle with the given
         * arguments and casts the result to the type described in
         * {@code arguments[2]}. The bootstrap's first parameter must be a
         * {@link java.lang.invoke.MethodHandles.Lookup}.
         *
         * @param bsm       the bootstrap method handle (must take a {@code Lookup} first)
         * @param arguments the bootstrap arguments; {@code [2]} must be a {@link Class}
         * @return the resolved constant
         * @throws BootstrapMethodError if the bootstrap shape is wrong, throws,
         *     or returns a wrongly-typed constant
         */
        static Object constant(MethodHandle bsm, Object... arguments) {
            try {
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bsm.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Converts a reflective resolution exception into the corresponding
         * {@link LinkageError} subclass.
         *
         * @param exception the original reflective failure
         * @return the linkage error to store in {@code cells}
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                result = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(exception.getMessage());
            }
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
        }

        /**
         * Rethrows {@code throwable} via an unchecked cast so it propagates
         * without being declared.
         *
         * @param throwable the exception to rethrow
         * @param <T> the type parameter used by the cast trick
         * @return never returns normally
         * @throws T the provided throwable (always)
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
