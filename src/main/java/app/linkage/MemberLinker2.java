/*
 * Turns packed long keys into classes, fields and methods, builds MethodHandles for them and links
 * those handles into mutable call sites the first time each site is called. A key's top bits pick
 * a slot in the parallel cache and names tables. decodeSlot unmasks that slot's stored string into
 * names once. resolveClass, resolveField and resolveMethod then parse the decoded text and replace
 * the cache entry with the reflective object they find. bootstrap gives a site a target whose
 * first call resolves the member, rebinds the site and runs the member, and Linkage cells keep
 * lazily built bootstrap handles and call sites in a shared array so each is set only once.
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

public class MemberLinker2 extends DynamicLinker5 {

	/**
	 * Decoded text of each slot; a non-null entry means the slot is already decoded, so decodeSlot
	 * returns at once.
	 */
	private static final String[] names = new String[5];
	/**
	 * Per slot, either the masked String that still needs resolving or the resolved Class, Field
	 * or Method; the resolvers use instanceof String to tell which.
	 */
	private static final Object[] cache = new Object[5];

	static {
		// Runs after both tables exist and before any resolver can be reached. Because label has
		// no initializer, the value set here is not reset when its declaration is reached.
		initTables();
		if (getLabel() == null) setLabel("");
	}

	/**
	 * Built for each new instance through invokeSite0 and invokeSite1, which link their call sites
	 * lazily through Linkage.
	 */
	private final MethodInvoker accessor = newVarargsFieldRef(invokeSite0(2519, 298550726120105L), true, LinkConfig.accessorType, new Class[0]);
	private final MethodInvoker intAccessor = newVarargsFieldRef(invokeSite1(2520, 298550726120105L), true, int.class, new Class[0]);
	private static String label;

	public static void setLabel(String label) {
		MemberLinker2.label = label;
	}

	/**
	 * Returns the int result of invoking intAccessor on o.
	 */
	private int hashOf(Object o) {
		return intAccessor.invokeInt(o);
	}

	public MemberLinker2() {
		super(LinkConfig.memberLinker);
	}

	private Object delegateCall(Object o) {
		return accessor.invoke(o);
	}

	public static String getLabel() {
		return label;
	}

	// Decodes the masked table entry of the slot held in the key's top bits
	private static int decodeSlot(long det) {
		// Bits 46 and up give the slot index, bits 42 to 47 choose the base, and the low 42 bits
		// hold six 7-bit lanes. The index is not range-checked, so a larger value throws
		// ArrayIndexOutOfBoundsException. Example: a key whose top bits equal 1 returns 1 straight
		// away, because names[1] is filled in initTables.
		int idx = (int) (det >>> 46);
		if (names[idx] != null) return idx;
		Object raw = cache[idx];
		// Entries that are already resolved objects, such as int.class in slot 1, are returned
		// without decoding.
		if (!(raw instanceof String)) return idx;
		int base;
		// The 6-bit selector picks one of 64 bases; the default branch covers selector 63.
		switch ((int) (det >>> 42 & 63L)) {
			case 0: base = 41; break;
			case 1: base = 60; break;
			case 2: base = 31; break;
			case 3: base = 32; break;
			case 4: base = 4; break;
			case 5: base = 13; break;
			case 6: base = 1; break;
			case 7: base = 5; break;
			case 8: base = 62; break;
			case 9: base = 14; break;
			case 10: base = 15; break;
			case 11: base = 45; break;
			case 12: base = 30; break;
			case 13: base = 43; break;
			case 14: base = 24; break;
			case 15: base = 11; break;
			case 16: base = 22; break;
			case 17: base = 6; break;
			case 18: base = 58; break;
			case 19: base = 44; break;
			case 20: base = 46; break;
			case 21: base = 50; break;
			case 22: base = 47; break;
			case 23: base = 0; break;
			case 24: base = 26; break;
			case 25: base = 27; break;
			case 26: base = 19; break;
			case 27: base = 33; break;
			case 28: base = 59; break;
			case 29: base = 8; break;
			case 30: base = 36; break;
			case 31: base = 20; break;
			case 32: base = 37; break;
			case 33: base = 49; break;
			case 34: base = 3; break;
			case 35: base = 52; break;
			case 36: base = 51; break;
			case 37: base = 57; break;
			case 38: base = 23; break;
			case 39: base = 34; break;
			case 40: base = 7; break;
			case 41: base = 38; break;
			case 42: base = 2; break;
			case 43: base = 18; break;
			case 44: base = 10; break;
			case 45: base = 17; break;
			case 46: base = 40; break;
			case 47: base = 16; break;
			case 48: base = 12; break;
			case 49: base = 25; break;
			case 50: base = 55; break;
			case 51: base = 28; break;
			case 52: base = 53; break;
			case 53: base = 29; break;
			case 54: base = 63; break;
			case 55: base = 56; break;
			case 56: base = 54; break;
			case 57: base = 61; break;
			case 58: base = 35; break;
			case 59: base = 42; break;
			case 60: base = 9; break;
			case 61: base = 21; break;
			case 62: base = 48; break;
			default: base = 39; break;
		}
		int[] lane = new int[6];
		for (int i = 0; i < 6; i++) {
			// Lanes are read most significant first (i = 0 shifts by 35), and the base is
			// subtracted modulo 128. Example: lane bits 10 with base 12 give -2, which wraps to
			// 126.
			int d = (int) (det >>> 7*(5-i) & 127L) - base;
			lane[i] = d < 0 ? d + 128 : d;
		}
		char[] b = ((String)raw).toCharArray();
		// The six lanes repeat every six characters. A zero lane stops the masking, and the
		// characters after it keep their stored values.
		for (int i = 0; i < b.length; i++) {
			int k = lane[i % lane.length];
			if (k == 0) break;
			b[i] ^= k;
		}
		// Caching the decoded text stops later calls from decoding again; cache keeps the masked
		// form until a resolver replaces it.
		names[idx] = new String(b);
		return idx;
	}

	private static void initTables() {
		cache[0] = "\"\n|";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Loads the class by its decoded name with Class.forName and caches it. On failure it throws a
	 * RuntimeException whose message is the cause's toString only.
	 */
	private static Class resolveClass(long det) {
		int idx = decodeSlot(det);
		Object raw = cache[idx];
		if (!(raw instanceof String)) return (Class)raw;
		try {
			Class c = Class.forName(names[idx]);
			cache[idx] = c; return c;
		} catch (Exception e) { throw new RuntimeException(e.toString()); }
	}

	private static Field resolveField(long det) {
		int idx = decodeSlot(det);
		Object raw = cache[idx];
		if (!(raw instanceof String)) return (Field)raw;
		// Decoded field text has the form owner key in base 36, '\b', field name, '\b', type key
		// in base 36; resolveClass resolves both keys in turn.
		String info = names[idx];
		int s0 = info.indexOf('\b');
		Class owner = resolveClass(Long.parseLong(info.substring(0, s0), 36));
		int s1 = info.indexOf('\b', s0+1);
		String name = info.substring(s0+1, s1);
		Class type = resolveClass(Long.parseLong(info.substring(s1+1), 36));
		Class cOrig = owner;
		// Checks the current class's own fields first, then its interfaces recursively, then moves
		// to the superclass. At java.lang.Object it throws a RuntimeException naming owner, type
		// and field.
		for (;;) {
			Field f = findDeclaredField(cOrig, name, type);
			if (f != null) {
				cache[idx] = f; return f;
			}
			Class[] ifaces = cOrig.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; i++) {
					f = findFieldInHierarchy(ifaces[i], name, type);
					if (f != null) {
						cache[idx] = f; return f;
					}
				}
			}
			if (cOrig.getName().equals("java.lang.Object")) {
				StringBuffer sb = new StringBuffer();
				sb.append("NoSuchFieldException in ")
				.append(owner.getName()).append(' ')
				.append(type.getName()).append(' ')
				.append(name);
				throw new RuntimeException(sb.toString());
			}
			cOrig = cOrig.getSuperclass();
			// A null superclass, which an interface gives, is replaced with the class resolved
			// from a fixed key, so the walk can go on.
			if (cOrig == null) {
				cOrig = resolveClass(214873897636631L);
			}
		}
	}

	private static Method resolveMethod(long det) {
		int idx = decodeSlot(det);
		Object raw = cache[idx];
		if (!(raw instanceof String)) return (Method)raw;
		String info = names[idx];
		int s0 = info.indexOf('\b');
		Class owner = resolveClass(Long.parseLong(info.substring(0, s0), 36));
		int s1 = info.indexOf('\b', s0+1);
		String name = info.substring(s0+1, s1);
		int s2 = s1;
		// Counts every '\b' after the name. Each type token, with the return type last, ends in
		// '\b', so the decrement on the next line leaves the parameter count. Example: name
		// followed by "P\bR\b" counts 2 and gives one parameter.
		int delims = -1; do { ++delims; } while ((s2 = info.indexOf('\b', s2+1)) > -1); // last token is return type
		Class[] pTypes = new Class[--delims];
		Class ret = null; s2 = s1;
		for (int i = 0; i <= delims; i++) {
			int s3 = info.indexOf('\b', s2+1);
			ret = resolveClass(Long.parseLong(info.substring(s2+1, s3), 36));
			// The last token read is kept in ret as the return type; every earlier token fills
			// pTypes.
			if (i < delims) pTypes[i] = ret;
			s2 = s3;
		}
		Class cOrig = owner;
		for (;;) {
			// First pass: exact match among the declared methods of each class up the superclass
			// chain.
			Method m = findMethodExact(cOrig, name, ret, delims, pTypes);
			if (m != null) {
				cache[idx] = m; return m;
			}
			if (cOrig.getName().equals("java.lang.Object")) break;
			cOrig = cOrig.getSuperclass();
			// A null superclass ends the first pass; the next line restarts from owner anyway.
			if (cOrig == null) {
				cOrig = resolveClass(214873897636631L);
				break;
			}
		}
		// Second pass: walks the same chain again and searches each class's interfaces recursively
		// for the method.
		cOrig = owner;
		for (;;) {
			Class[] ifaces = cOrig.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; i++) {
					Method m = findMethodInHierarchy(ifaces[i], name, ret,
													 delims, pTypes);
					if (m != null) {
						cache[idx] = m; return m;
					}
				}
			}
			if (cOrig.getName().equals("java.lang.Object")) break;
			cOrig = cOrig.getSuperclass();
			// Here a null superclass is replaced and the loop goes on, so the interfaces of the
			// class resolved from the fixed key are searched next.
			if (cOrig == null) cOrig = resolveClass(214873897636631L);
		}
		// The message gives owner, return type, name and the parameter type list.
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ")
		.append(owner.getName()).append(' ')
		.append(ret.getName()).append(' ')
		.append(name).append('(');
		for (int i = 0; i < delims; i++) {
			sb.append(pTypes[i].getName());
			if (i+1 < delims) sb.append(", ");
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	private static Method findMethodInHierarchy(Class c, String name, Class ret,
												int pCount, Class[] pTypes) {
		// Checks the interface itself before its superinterfaces, depth first, and returns the
		// first hit.
		Method m = findMethodExact(c, name, ret, pCount, pTypes);
		if (m != null) return m;
		Class[] ifaces = c.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				m = findMethodInHierarchy(ifaces[i], name, ret, pCount,
										  pTypes);
				if (m != null) return m;
			}
		}
		return null;
	}

	/**
	 * Compares return and parameter types by Class identity, so a subtype or boxed type never
	 * matches; the first declared match wins.
	 */
	private static Method findMethodExact(Class c, String name, Class ret,
										  int pCount, Class[] pTypes) {
		Method[] methods = c.getDeclaredMethods();
		for (Method m : methods) {
			if (!m.getName().equals(name)) continue;
			if (m.getReturnType() != ret) continue;
			Class[] mParams = m.getParameterTypes();
			int mParamCount = mParams.length;
			if (mParamCount != pCount) continue;
			boolean ok = true;
			for (int i = 0; i < pCount; i++) {
				if (mParams[i] != pTypes[i]) {
					ok = false;
					break;
				}
			}
			if (ok) return m;
		}
		return null;
	}

	private static Field findFieldInHierarchy(Class c, String name, Class type) {
		Field f = findDeclaredField(c, name, type);
		if (f != null) return f;
		Class[] ifaces = c.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				f = findFieldInHierarchy(ifaces[i], name, type);
				if (f != null) return f;
			}
		}
		return null;
	}

	/**
	 * Like findMethodExact, the field type must be the identical Class.
	 */
	private static Field findDeclaredField(Class c, String name, Class type) {
		Field[] fields = c.getDeclaredFields();
		for (Field f : fields) {
			if (!f.getName().equals(name)) continue;
			if (f.getType() != type) continue;
			return f;
		}
		return null;
	}

	/**
	 * The target gathers all call arguments into an Object[] and puts lookup, site, name and type
	 * in front. It calls a static method shaped like linkAndInvoke, and explicitCastArguments fits
	 * its Object return to the site's type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lk, String nm, MethodType ty) {
		MutableCallSite cs = new MutableCallSite(ty);
		try {
			MethodHandle a = bootstrapHandle1()
				.asCollector(Object[].class, ty.parameterCount());
			a = MethodHandles.insertArguments(a, 0, lk, cs, nm, ty);
			a = MethodHandles.explicitCastArguments(a, ty);
			cs.setTarget(a);
			return cs;
		} catch(Exception e) {
			throw new RuntimeException(""+" : "+ nm + " : " + ty.toString(), e);
		}
	}

	private static Object linkAndInvoke(MethodHandles.Lookup lk, MutableCallSite cs, String nm, MethodType ty, Object[] args) {
		try {
			// The last argument must be a boxed Long key; anything else throws ClassCastException,
			// which is rethrown unchanged.
			long det = ((Long)args[args.length-1]).longValue();
			MethodHandle mh1 = resolveHandle(lk, cs, nm, ty, det);
			MethodHandle mh2 = MethodHandles.explicitCastArguments(mh1, ty); // autoboxes and
			// After rebinding, later calls on this site go straight to the member without
			// resolving it again.
			cs.setTarget(mh2);                                               // downsizes primitives as necessary
			// The current call is finished with the uncast handle, spread over the collected
			// arguments.
			mh1 = mh1.asSpreader(Object[].class, args.length);
			return mh1.invoke(args);
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	static int hashOfVia(MemberLinker2 p0, Object p1) { return p0.hashOf(p1); }

	static Object delegateCallVia(MemberLinker2 p0, Object p1) { return p0.delegateCall(p1); }

	private static MethodHandle resolveHandle(MethodHandles.Lookup lk, MutableCallSite cs,
												String nm, MethodType ty, long det) {
		// The first character of the site name picks the operation: 'ù', 'þ', 'k' and 'ñ' give
		// instance getter, instance setter, static getter and static setter; 'o' is virtual, 'L'
		// is static, and any other character uses findSpecial with owner as caller.
		char op = nm.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle mh;
			boolean isFieldOp = op == 'ù' || op == 'þ' || op == 'k' || op == 'ñ';
			if (isFieldOp) {
				field = resolveField(det);
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class type = field.getType();
				if (op == 'ù') mh = lk.findGetter(owner, name, type);
				else if (op == 'þ') mh = lk.findSetter(owner, name, type);
				else if (op == 'k') mh = lk.findStaticGetter(owner, name, type);
				else mh = lk.findStaticSetter(owner, name, type);
			} else {
				method = resolveMethod(det);
				Class owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType mt = MethodType.methodType(
					method.getReturnType(), method.getParameterTypes());
				if (op == 'o') mh = lk.findVirtual(owner, name, mt);
				else if (op == 'L') mh = lk.findStatic(owner, name, mt);
				else mh = lk.findSpecial(owner, name, mt, owner);
			}
			// The site type carries the long key as its last parameter, so it is dropped to make
			// the member handle match that type.
			return MethodHandles.dropArguments(mh, ty.parameterCount()-1, long.class);
		} catch(Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ")
			.append(field != null?field.toString() : method != null?method.toString() :" null ")
			.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	// Throws the given throwable unchanged, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so checked exceptions pass through undeclared; the return
		// type lets callers write throw rethrow(t).
		throw (T) thrown;
	}

	/**
	 * The shape that the handle used by bootstrap must have: lookup, site, name, type, collected
	 * arguments.
	 */
	private static MethodType bootstrapType2() {
		Class<?>[] params = {
			MethodHandles.Lookup.class,
			MutableCallSite.class,
			String.class,
			MethodType.class,
			Object[].class,
		};
		return MethodType.methodType(Object.class, params);
	}

	private static MethodType bootstrapType0() {
		Class<?>[] params = {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
		};
		return MethodType.methodType(CallSite.class, params);
	}

	/**
	 * Slot 0 caches this call site. A LinkageError is cached too and rethrown on every later call.
	 * invokeExact needs the exact (int, long)String type, hence the casts.
	 */
	private static String invokeSite0(int p0, long p1) {
		Linkage l = Linkage.cells.get(0);
		if (l == null) {
			try {
				l = Linkage.keep(0, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(),"", stringSiteType()), null);
			} catch(LinkageError e) {
				l = Linkage.keep(0, null, e);
			}
		}
		try {
			return (String)(((CallSite)l.get()).getTarget().invokeExact((int)p0, (long)p1));
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType stringSiteType() {
		Class<?>[] params = {
			int.class,
			long.class,
		};
		return MethodType.methodType(String.class, params);
	}

	/**
	 * Slot 1 caches the bootstrap handle; a ReflectiveOperationException is turned into a
	 * LinkageError through failure.
	 */
	private static MethodHandle bootstrapHandle0() {
		Linkage l = Linkage.cells.get(1);
		if (l == null) {
			try {
				l = Linkage.keep(1, MethodHandles.lookup().findStatic(MemberLinker2.class,"", bootstrapType0()), null);
			} catch(ReflectiveOperationException e) {
				l = Linkage.keep(1, null, Linkage.failure(e));
			} catch(LinkageError e) {
				l = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle)(l.get());
	}

	/**
	 * The same as invokeSite0 but with slot 2, so it gets its own call site.
	 */
	private static String invokeSite1(int p0, long p1) {
		Linkage l = Linkage.cells.get(2);
		if (l == null) {
			try {
				l = Linkage.keep(2, Linkage.site(bootstrapHandle0(), MethodHandles.lookup(),"", stringSiteType()), null);
			} catch(LinkageError e) {
				l = Linkage.keep(2, null, e);
			}
		}
		try {
			return (String)(((CallSite)l.get()).getTarget().invokeExact((int)p0, (long)p1));
		} catch(Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle1() {
		Linkage l = Linkage.cells.get(3);
		if (l == null) {
			try {
				l = Linkage.keep(3, MethodHandles.lookup().findStatic(MemberLinker2.class,"", bootstrapType2()), null);
			} catch(ReflectiveOperationException e) {
				l = Linkage.keep(3, null, Linkage.failure(e));
			} catch(LinkageError e) {
				l = Linkage.keep(3, null, e);
			}
		}
		return (MethodHandle)(l.get());
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it, never thrown until get is
	 * called.
	 */
	private static final class Linkage{
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int slot, Object value, LinkageError error) {
			// compareAndSet lets the first writer win; threads that lose the race return the
			// stored cell, so every caller sees the same result.
			cells.compareAndSet(slot, null, new Linkage(value, error));
			return cells.get(slot);
		}
		Object get() {
			if (error != null) throw error;
			return value;
		}
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object call = bootstrap.invokeWithArguments(arguments);
				if (!(call instanceof CallSite)) throw new ClassCastException();
				// The site's target must have exactly the requested type, which is arguments[2].
				if (!((CallSite)call).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return call;
			} catch(Error e) {
				throw e;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Needs at least two parameters with Lookup first; the result goes through an
				// identity handle of the requested class, which checks or converts it.
				if (bootstrap.type().parameterCount() < 2 ||
					bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)arguments[2])
					.invoke(bootstrap.invokeWithArguments(arguments));
			} catch(Error e) {
				throw e;
			} catch(Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static LinkageError failure(ReflectiveOperationException e) {
			// A LinkageError cause is returned as it is. Otherwise the later checks override the
			// IncompatibleClassChangeError default with the matching error type.
			if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
			LinkageError le = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
			le.initCause(e.getCause() != null?e.getCause() : e);
			return le;
		}
		/**
		 * Same erased-cast technique as rethrow.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
