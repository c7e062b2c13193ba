/*
 * A frameless, pinned, draggable panel that reports zero size and stacks registered Module2
 * listeners vertically. It is visible only while isActive3 is false and at least one listener
 * exists. Its title comes from a lazily linked call site. createCallSite builds a mutable site
 * whose first call reaches a handle of invokeLinked's shape, which resolves a class, field or
 * method from a packed long key and installs a direct handle. Resolved members are cached by index
 * in constantCache and nameTable, and Linkage.cells keeps each bootstrap result or failure once.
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
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ReflectiveLinker22 extends DraggablePanel2{
	@Override
	public void tick() {

	}
	/**
	 * Each slot holds either an encoded String awaiting resolution or the resolved Class, Field or
	 * Method. nameTable holds the decoded text at the same index.
	 */
	private static final Object[] constantCache = new Object[5];
	/**
	 * Insertion-ordered and duplicate-free, so rendering follows addListener order and a module
	 * added twice renders once.
	 */
	private LinkedHashSet<Module2> listeners = new LinkedHashSet<Module2>();

	public ReflectiveLinker22() {
		super(PanelConfig.class, true);
		setFramed(false);
		setPinned(true);
	}

	@Override
	public void onClick(Event2 e) {

	}

	@Override
	public double getHeight10() {

		return 0;
	}

	@Override
	public double getWidth10() {

		return 0;
	}

	public void removeListener(Module2 listener) {
		listeners.remove(listener);
	}

	@Override
	public void paint() {

	}

	@Override
	public boolean isDraggable() {

		return true;
	}

	public void addListener(Module2 listener) {

		listeners.add(listener);
	}

	@Override
	public void onMoved() {
		renderContent();
	}

	@Override
	public void onResized() {
		renderContent();
	}

	@Override
	public void updateVisibility() {
		setVisible(!isActive3() && listeners.size() > 0);
	}

	@Override
	public void renderContent() {
		// Stacks the listeners vertically, each followed by a 4 unit gap.
		double x = 10 + Game.getStride() / 4 / AppContext2.INSTANCE.getWindow()
	.getScale();
		for (Module2 u : listeners) {
			x += 4 + u.render(x, listeners.size() > 1);
		}
	}

	@Override
	public String getTitle() {
// Passes an int and a packed key to the call site linked in invokeSite.
return				invokeSite(5184, 333274302294510L);
	}
	private static final String[] nameTable = new String[5];
	// Decodes the packed constant at the index held in the key's top bits and returns that index.
	private static int decodeString(long packedString) {
	    // The top 18 bits are the cache index. An already decoded name or an already resolved
	    // member returns at once.
	    int i = (int)(packedString >>> 46);
	    if(nameTable[i] != null) return i;
	    Object value = constantCache[i];
	    if(!(value instanceof String)) return i;
	    int offset = (int)((packedString >>> 42) & 63);
	
		final int[] offsetValues = { 10, 57, 55, 61, 17, 6,
				34, 23, 49, 3, 50, 60, 36, 0, 25, 31, 7,
				42, 41, 38, 39, 14, 2, 63, 26, 43, 37, 58,
				13, 53, 19, 32, 1, 11, 45, 21, 52, 54, 20,
				16, 22, 48, 56, 12, 40, 18, 35, 27, 28, 51,
				47, 33, 15, 44, 24, 62, 9, 8, 46, 29, 59, 5,
				30, 4 };

		offset = offsetValues[offset];
	    // Six 7-bit fields, most significant first, each have the offset subtracted and are
	    // wrapped into 0 to 127 to form the key. For example, a field of 5 with an offset of 10
	    // gives -5, which wraps to 123.
	    int[] parts = new int[6];
	    for (int k = 0; k < parts.length; k++) {
	        parts[k] = (int)((packedString >>> ((5 - k) * 7)) & 0x7FL) - offset;
	        if (parts[k] < 0) parts[k] += 128;
	    }
	
	    char[] chars = ((String)value).toCharArray();
	    // Each char is XORed with the key part at its position modulo six. A zero part stops
	    // decoding and leaves the later chars as stored.
	    for (int j = 0; j < chars.length; j++) {
	        int p = parts[j % parts.length];
	        if (p == 0) break;
	        chars[j] ^= p;
	    }
	    nameTable[i] = new String(chars);
	    return i;
	}

	private static void initConstants() {
		// Slot 1 is pre-resolved to int.class with its name preset, so decodeString and the
		// resolvers return it without decoding.
		constantCache[0] = "";
		constantCache[1] = int.class;
		nameTable[1] = "java/lang/Integer";
		constantCache[2] = "";
		constantCache[3] = "";
		constantCache[4] = "";
	}

	static {
		initConstants();
	}

	/**
	 * The spec splits on backspace chars into a base-36 owner key, the field name and a base-36
	 * type key. Each class up the superclass chain is checked by its declared fields, then its
	 * interfaces recursively. A hit is cached, and reaching java.lang.Object without a match
	 * throws.
	 */
	private static Field resolveField205(long key) {
	    int index = decodeString(key);
	    Object ref = constantCache[index];
	    if(!(ref instanceof String)) return (Field)ref;
	    String spec = nameTable[index];
	    int sep1 = spec.indexOf('\b');
	    int sep2 = spec.indexOf('\b', sep1 + 1);
	    Class<?> targetClass = resolveClass185(Long.parseLong(spec.substring(0, sep1), 36));
	    String fieldName = spec.substring(sep1 + 1, sep2);
	    Class<?> fieldType = resolveClass185(Long.parseLong(spec.substring(sep2 + 1), 36));
	
	    Class<?> target = targetClass;
	    while (true) {
	        Field found = findDeclaredField172(target, fieldName, fieldType);
	        if (found != null) { constantCache[index] = found; return found; }
	        Class<?>[] ifaces = target.getInterfaces();
	        if (ifaces != null) for (int i = 0; i < ifaces.length; i++) {
	            Field f = findFieldInHierarchy15(ifaces[i], fieldName, fieldType);
	            if (f != null) { constantCache[index] = f; return f; }
	        }
	        if (target.getName().equals("java.lang.Object")) throw new RuntimeException("NoSuchFieldException in " + targetClass.getName() + ' ' + fieldType.getName() + ' ' + fieldName);
	        target = target.getSuperclass();
	        // A null superclass, as for an interface, continues the walk from the class resolved
	        // from a fixed key.
	        if (target == null) target = resolveClass185(278943746391921L);
	    }
	}
	
	private static Field findDeclaredField172(Class<?> c, String name, Class<?> type) {
	    // Name and type must match exactly, so a field of a subtype or supertype is not found.
	    for (Field f : c.getDeclaredFields()) if (f.getName().equals(name) && f.getType() == type) return f;
	    return null;
	}

		private static Field findFieldInHierarchy15(Class<?> c, String name,
			Class<?> type) {
		Field field = findDeclaredField172(c, name, type);
		if (field != null)
			return field;
		Class<?>[] ifaces = c.getInterfaces();
		if (ifaces != null)
			for (int i = 0; i < ifaces.length; i++) {
				field = findFieldInHierarchy15(ifaces[i], name, type);
				if (field != null)
					return field;
			}
		return null;
	}

	/**
	 * After the owner key and name come base-36 type keys, each ending in a backspace, and the
	 * last of them is the return type. For example, owner, name, A, B, R gives component 3, length
	 * 2, parameters A and B, and return type R. Declared methods are searched up the superclass
	 * chain, then the interfaces of each class in it. No match throws with the full signature.
	 */
	private static Method resolveMethod207(long key) {
	    int index = decodeString(key);
	    Object ref = constantCache[index];
	    if(!(ref instanceof String)) return (Method)ref;
	    String spec = nameTable[index];
	    int sep = spec.indexOf('\b');
	    Class<?> targetClass = resolveClass185(Long.parseLong(spec.substring(0, sep), 36));
	    sep++;
	    int sep2 = spec.indexOf('\b', sep);
	    String methodName = spec.substring(sep, sep2);
	    int component = -1;
	    int start = sep2;
	    // Leaves component equal to the number of backspaces after sep2, which is the number of
	    // type keys.
	    do {component++; start++;} while ((start = spec.indexOf('\b', start)) > -1);
	    int length = component - 1;
	    Class<?>[] parameterTypes = new Class<?>[length];
	    Class<?> returnType = null;
	    int pos = sep2 + 1;
	    for (int i = 0; i < component; i++) {
	        int next = spec.indexOf('\b', pos);
	        Class<?> type = resolveClass185(Long.parseLong(spec.substring(pos, next), 36));
	        returnType = type;
	        if (i < length) parameterTypes[i] = type;
	        pos = next + 1;
	    }
	
	    Class<?> target = targetClass;
	    while (true) {
	        Method found = findDeclaredMethod64(target, methodName, returnType, length, parameterTypes);
	        if (found != null) { constantCache[index] = found; return found; }
	        if (target.getName().equals("java.lang.Object")) break;
	        target = target.getSuperclass();
	        if (target == null) { resolveClass185(278943746391921L); break; }
	    }
	
	    Class<?> iface = targetClass;
	    while (true) {
	        Class<?>[] ifaces = iface.getInterfaces();
	        if (ifaces != null) for (int i = 0; i < ifaces.length; i++) {
	            Method m = findMethodInHierarchy16(ifaces[i], methodName, returnType, length, parameterTypes);
	            if (m != null) { constantCache[index] = m; return m; }
	        }
	        if (iface.getName().equals("java.lang.Object")) break;
	        iface = iface.getSuperclass();
	        if (iface == null) iface = resolveClass185(278943746391921L);
	    }
	
	    StringBuffer sb = new StringBuffer();
	    sb.append("NoSuchMethodException in ").append(targetClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
	    for (int i = 0; i < length; i++) {
	        sb.append(parameterTypes[i].getName());
	        if (i + 1 < length) sb.append(", ");
	    }
	    sb.append(')');
	    throw new RuntimeException(sb.toString());
	}
	
	private static Method findDeclaredMethod64(Class<?> c, String name, Class<?> returnType, int length, Class<?>[] parameterTypes) {
	    for (Method m : c.getDeclaredMethods()) {
	        // The return type and every parameter type must be identical, not merely assignable.
	        if (!m.getName().equals(name) || m.getReturnType() != returnType) continue;
	        Class<?>[] params = m.getParameterTypes();
	        if (params.length != length) continue;
	        boolean same = true;
	        for (int i = 0; i < length; i++) if (params[i] != parameterTypes[i]) { same = false; break; }
	        if (same) return m;
	    }
	    return null;
	}
	
	private static Method findMethodInHierarchy16(Class<?> c, String name, Class<?> returnType, int length, Class<?>[] parameterTypes) {
	    Method m = findDeclaredMethod64(c, name, returnType, length, parameterTypes);
	    if (m != null) return m;
	    Class<?>[] ifaces = c.getInterfaces();
	    if (ifaces != null) for (int i = 0; i < ifaces.length; i++) {
	        Method found = findMethodInHierarchy16(ifaces[i], name, returnType, length, parameterTypes);
	        if (found != null) return found;
	    }
	    return null;
	}

	private static Class<?> resolveClass185(long key) {
	    int i = decodeString(key);
	    Object ref = constantCache[i];
	    try {
	        if(ref instanceof String) {
	            // A failure, such as a missing class, is rethrown as a RuntimeException carrying
	            // only ex.toString().
	            Class<?> c = Class.forName(nameTable[i]);
	            constantCache[i] = c;
	            return c;
	        }
	     }
	    catch (Exception ex) {throw new RuntimeException(ex.toString());}
	    return (Class<?>)ref;
	}

	private static CallSite createCallSite(MethodHandles.Lookup lk, String name, MethodType mt){
	    // The initial target packs the call's arguments into an Object[] after the lookup, this
	    // site, the name and the type. explicitCastArguments adapts it to mt, so the first call
	    // reaches a handle of invokeLinked's shape.
	    MutableCallSite cs = new MutableCallSite(mt);
	    try {
	        MethodHandle target = bootstrapHandleA().asCollector(Object[].class, mt.parameterCount());
	        target = MethodHandles.insertArguments(target, 0, lk, cs, name, mt);
	        MethodHandle handle = MethodHandles.explicitCastArguments(target, mt);
	        cs.setTarget(handle);        return cs;
	    } catch (Exception e) {
	        throw new RuntimeException("" + " : " + name + " : " + mt.toString(), e);
	    }
	}

	// Links the call site on first use; the key travels as the last argument.
	private static Object invokeLinked(MethodHandles.Lookup lk, MutableCallSite cs, String name, MethodType mt, Object[] args) {
	    try {
	        MethodHandle handle = resolveHandle(lk, cs, name, mt, ((Long) args[args.length - 1]).longValue());
	        // Installing the resolved handle first sends later calls through the site straight to
	        // the member. The current call is then finished by spreading the collected arguments.
	        cs.setTarget(MethodHandles.explicitCastArguments(handle, mt));
	        return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
	    } catch (Throwable ex) {
	        throw rethrow(ex);
	    }
	}

	// The first char of name selects the kind of access: field getter/setter (static or not) or method call.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lk, MutableCallSite cs, String name, MethodType mt, long key) {
	    char kind = name.charAt(0);
	    Field field = null;
	    Method method = null;
	    try {
	        MethodHandle handle;
	        // Field kinds are à for an instance getter, ò for an instance setter, w for a static
	        // getter and Ð for a static setter. Any other char resolves a method: W is virtual, Á
	        // is static and the rest use special invocation with the owner as caller.
	        if (kind != '\u00e0' && kind != '\u00f2' && kind != 'w' && kind != '\u00d0') {
	            method = resolveMethod207(key);
	            Class<?> owner = method.getDeclaringClass();
	            String memberName = method.getName();
	            MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
	            if (kind == 'W') {
	                handle = lk.findVirtual(owner, memberName, methodType);
	            } else if (kind == '\u00c1') {
	                handle = lk.findStatic(owner, memberName, methodType);
	            } else {
	                handle = lk.findSpecial(owner, memberName, methodType, owner);
	            }
	        } else {
	            field = resolveField205(key);
	            Class<?> owner = field.getDeclaringClass();
	            String memberName = field.getName();
	            Class<?> fieldType = field.getType();
	            if (kind == '\u00e0') {
	                handle = lk.findGetter(owner, memberName, fieldType);
	            } else if (kind == '\u00f2') {
	                handle = lk.findSetter(owner, memberName, fieldType);
	            } else if (kind == 'w') {
	                handle = lk.findStaticGetter(owner, memberName, fieldType);
	            } else {
	                handle = lk.findStaticSetter(owner, memberName, fieldType);
	            }
	        }
	        // Drops the trailing long key parameter so the handle accepts the site's full argument
	        // list, key included.
	        return MethodHandles.dropArguments(handle, mt.parameterCount() - 1, long.class);
	    } catch (Exception e) {
	        StringBuilder sb = new StringBuilder();
	        sb.append(e.getClass().getName()).append(" : ")
	                .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
	                .append(" : ").append(e.toString());
	        throw new RuntimeException(sb.toString());
	    }
	}

	/**
	 * The cast to T is erased, so any throwable, checked ones included, propagates unwrapped. The
	 * return type lets callers write throw rethrow(ex).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	    throw (T) thrown;
	}

	private static final class Linkage {
	    /**
	     * Slot 0 caches bootstrapHandleA, slot 1 the call site of invokeSite, and slot 2
	     * bootstrapHandleB. Each Linkage holds either a value or the LinkageError that stopped it.
	     */
	    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
	    final Object value;
	    final LinkageError error;
	    Linkage(Object value, LinkageError error) {
	        this.value = value;
	        this.error = error;
	    }
	    static Linkage keep(int i, Object value, LinkageError error) {
	        Linkage c = new Linkage(value, error);
	        // compareAndSet keeps the first stored result, so racing threads all read the same
	        // value or failure.
	        cells.compareAndSet(i, null, c);
	        return cells.get(i);
	    }
	    Object get() {
	        // A stored failure is thrown again on every use, so a failed link fails the same way
	        // each time.
	        if(error != null) throw error;
	        return value;
	    }
	    static Object site(MethodHandle handle, Object... args) {
	        try {
	            Object callsite = handle.invokeWithArguments(args);
	            // The result must be a CallSite whose target type equals the requested MethodType
	            // in args[2]. Errors pass through, and other throwables become
	            // BootstrapMethodError.
	            if(!(callsite instanceof CallSite)) throw new ClassCastException();
	            if(!((CallSite)callsite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
	            return callsite;
	        }
	        catch(Error err) {throw err;}catch(Throwable ex) {throw new BootstrapMethodError(ex);}
	    }
	    static Object constant(MethodHandle handle, Object... args) {
	        try {
	            // Accepts only handles with a Lookup first and at least two parameters. The result
	            // is cast to the class in args[2] through an identity handle.
	            if(handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
	            throw new BootstrapMethodError();
	        }
	        catch(Error err) {throw err;}catch(Throwable ex) {throw new BootstrapMethodError(ex);}
	    }
	    static LinkageError failure(ReflectiveOperationException e) {
	        // A LinkageError cause is returned as is. Otherwise the default
	        // IncompatibleClassChangeError is replaced by the error matching the exception type.
	        if(e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
	        LinkageError err = new IncompatibleClassChangeError(e.getMessage());
	        if(e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
	        if(e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
	        if(e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
	        err.initCause(e.getCause() == null ? e : e.getCause());
	        return err;
	    }
	    static<T extends Throwable> RuntimeException pass(Throwable ex) throws T {throw (T)ex;}
	}

	private static String invokeSite(int i, long sign) {
	    Linkage c = Linkage.cells.get(1);
	    // Links slot 1 on first use, bootstrapping with a fresh lookup and the (int, long) to
	    // String type. A LinkageError is stored so later calls throw it too.
	    if(c == null) try {c = Linkage.keep(1, Linkage.site(bootstrapHandleB(), MethodHandles.lookup(), "" , bootstrapTypeC()), null);} catch(LinkageError err) {c = Linkage.keep(1, null, err);}
	    // invokeExact needs the exact (int, long) to String shape, which the parameter types and
	    // the cast supply.
	    try {return (String)((CallSite)c.get()).getTarget().invokeExact(i, sign);}catch(Throwable ex) {throw Linkage.pass(ex);}
	}
	private static MethodHandle bootstrapHandleA() {
	    Linkage c = Linkage.cells.get(0);
	    // Looks up this class's static method of bootstrapTypeA's shape. Reflective failures are
	    // converted by Linkage.failure and cached like successes.
	    if(c == null) try {c = Linkage.keep(0, MethodHandles.lookup().findStatic(ReflectiveLinker22.class, "" , bootstrapTypeA()), null);} catch(ReflectiveOperationException err) {c = Linkage.keep(0, null, Linkage.failure(err));} catch(LinkageError err) {c = Linkage.keep(0, null, err);}
	    return (MethodHandle)c.get();
	}
	private static MethodType bootstrapTypeA() {return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});}
	private static MethodHandle bootstrapHandleB() {
	    Linkage c = Linkage.cells.get(2);
	    if(c == null) try {c = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker22.class, "" , bootstrapTypeB()), null);} catch(ReflectiveOperationException err) {c = Linkage.keep(2, null, Linkage.failure(err));} catch(LinkageError err) {c = Linkage.keep(2, null, err);}
	    return (MethodHandle)c.get();
	}
	private static MethodType bootstrapTypeB() {return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});}
	private static MethodType bootstrapTypeC() {return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});}

}
