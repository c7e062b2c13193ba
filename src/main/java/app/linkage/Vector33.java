/*
 * Stores three final double coordinates with mutable w, v and next fields, compared by exact
 * coordinate equality and hashed from MathUtil.toInt of each coordinate. toString takes its labels
 * from three lazily linked call sites: each siteString method builds its MutableCallSite once and
 * caches it in a shared Linkage cell. The first call through a site resolves the real target by
 * reflection from the trailing long token, installs that target and then completes the call.
 * Tokens name slots of a five-entry cache. An entry that is still a String is decoded into names
 * once, then replaced by the Class, Method or Field it resolves to.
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

/**
 * Identity rests on x, y and z only; w, v and next are free for callers to change and take no part
 * in equals or hashCode.
 */
public class Vector33 {
	public final double y;
	public final double z;
	public Vector33 next;
	public final double x;
	public double w;
	public double v;

	/**
	 * Decoded descriptor text per slot, filled lazily by decodeIndex; a non-null entry marks a
	 * slot that is already decoded.
	 */
	private static final String[] names = new String[5];
	private static int[] keys;

	/**
	 * Per slot, either a still-encoded String or, once resolved, the Class, Method or Field it
	 * names; the resolvers overwrite the entry so later lookups skip reflection.
	 */
	private static final Object[] cache = new Object[5];
	static {
		initTables();
		if (getKeys() == null) {
			setKeys(new int[2]);
		}
	}

	public Vector33(double x2, double y2, double z2) {
		{
			x = x2;
			y = y2;
			z = z2;
		}
	}

	/**
	 * Adds the two mutable components only; the coordinates are not part of the result.
	 */
	public double sum() {
		return w + v;
	}

	public IntTriple toIntTriple() {
		return new IntTriple(MathUtil.toInt(x), MathUtil.toInt(y), MathUtil.toInt(z));
	}

	/**
	 * Each coordinate goes through MathUtil.toInt before BlockPos.ofDoubles, and the result is
	 * narrowed by the cast, so vectors whose coordinates convert to the same ints share a hash
	 * code.
	 */
	@Override
	public int hashCode() {
		return (int) BlockPos.ofDoubles(MathUtil.toInt(x), MathUtil.toInt(y), MathUtil.toInt(z));
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Vector33)) {
			return false;
		}
		Vector33 vec = (Vector33) obj;
		if (x != vec.x) {
			return false;
		}
		if (y != vec.y) {
			return false;
		}
		if (z != vec.z) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Each label comes from its own call site with a slot number and the same token; if
		// linking a site fails, that error is thrown here on every call.
		return siteString0(79, 334179853072657L) + x + siteString1(80, 334179853072657L) + y
				+ siteString2(81, 334179853072657L) + z;
	}

	public static void setKeys(int[] keys2) {
		keys = keys2;
	}

	public static int[] getKeys() {
		return keys;
	}

	/**
	 * Bits 46 and up of the token give the slot, which must be 0 to 4 for the five-slot arrays. A
	 * slot whose names entry is already set, or whose cache entry is no longer a String, is
	 * returned without decoding, so decoding happens at most once per slot.
	 */
	private static int decodeIndex(long token) {
		int index = (int) (token >>> 46);
		if (names[index] != null) {
			return index;
		}
		Object entry = cache[index];
		if (!(entry instanceof String)) {
			return index;
		}
		// Six bits starting at bit 42 select an offset; only the value 63 has no case and falls to
		// the default.
		int base = switch ((int) ((token >>> 42) & 0x3FL)) {
			default -> 15;
			case 0 -> 22;
			case 1 -> 32;
			case 2 -> 23;
			case 3 -> 37;
			case 4 -> 42;
			case 5 -> 28;
			case 6 -> 21;
			case 7 -> 45;
			case 8 -> 50;
			case 9 -> 63;
			case 10 -> 56;
			case 11 -> 0;
			case 12 -> 62;
			case 13 -> 47;
			case 14 -> 54;
			case 15 -> 2;
			case 16 -> 58;
			case 17 -> 18;
			case 18 -> 46;
			case 19 -> 24;
			case 20 -> 33;
			case 21 -> 36;
			case 22 -> 26;
			case 23 -> 25;
			case 24 -> 27;
			case 25 -> 12;
			case 26 -> 8;
			case 27 -> 40;
			case 28 -> 29;
			case 29 -> 17;
			case 30 -> 3;
			case 31 -> 41;
			case 32 -> 1;
			case 33 -> 16;
			case 34 -> 49;
			case 35 -> 5;
			case 36 -> 6;
			case 37 -> 48;
			case 38 -> 43;
			case 39 -> 30;
			case 40 -> 52;
			case 41 -> 11;
			case 42 -> 10;
			case 43 -> 60;
			case 44 -> 4;
			case 45 -> 59;
			case 46 -> 57;
			case 47 -> 55;
			case 48 -> 44;
			case 49 -> 14;
			case 50 -> 39;
			case 51 -> 7;
			case 52 -> 19;
			case 53 -> 9;
			case 54 -> 35;
			case 55 -> 51;
			case 56 -> 61;
			case 57 -> 20;
			case 58 -> 38;
			case 59 -> 13;
			case 60 -> 34;
			case 61 -> 31;
			case 62 -> 53;
		};
		// The low 42 bits hold six 7-bit fields, read highest first; the offset is subtracted from
		// each and negatives wrap into 0..127. Example: a field of 10 with offset 22 gives -12,
		// wrapped to 116.
		int step = base;
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			int key = (int) ((token >>> (7 * (5 - i))) & 0x7FL) - step;
			if (key < 0) {
				key += 0x80;
			}
			keys[i] = key;
		}
		// Each char is XORed with the key at its position modulo six; a zero key ends the loop and
		// leaves the remaining chars as they were.
		char[] chars = ((String) entry).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key = keys[i % keys.length];
			if (key == 0) {
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		names[index] = new String(chars);
		return index;
	}

	/**
	 * Slot 1 is pre-resolved: its cache entry is already a Class and its names entry is set, so
	 * decodeIndex and resolveClass return it at once. The other slots start as Strings.
	 */
	private static void initTables() {
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	private static Method resolveMethod(long token) {
		int index = decodeIndex(token);
		Object entry = cache[index];
		if (!(entry instanceof String)) {
			return (Method) entry;
		}
		// The descriptor is split on char 8: a base-36 owner token, the method name, then one
		// base-36 class token per parameter followed by the return type, each ending in char 8.
		String descriptor = names[index];
		int pos = descriptor.indexOf(8);
		Class owner = resolveClass(Long.parseLong(descriptor.substring(0, pos), 36));
		int start = pos + 1;
		pos = descriptor.indexOf(8, start);
		String methodName = descriptor.substring(start, pos);
		// Counts the separators after the name. Example: parts A, B and R, each followed by char
		// 8, give partCount 3, so paramCount is 2 and R is the return type.
		int partCount = -1;
		int cursor = pos;
		do {
			partCount++;
			cursor++;
		} while ((cursor = descriptor.indexOf(8, cursor)) > -1);
		int paramCount = partCount - 1;
		Class[] paramTypes = new Class[paramCount];
		Class returnType = null;
		start = pos + 1;
		for (int i = 0; i < partCount; i++) {
			pos = descriptor.indexOf(8, start);
			Class current = resolveClass(Long.parseLong(descriptor.substring(start, pos), 36));
			if (i < paramCount) {
				paramTypes[i] = current;
			} else {
				returnType = current;
			}
			start = pos + 1;
		}
		// First walks the owner and its superclasses, checking declared methods only, and caches
		// any hit in the slot. Reaching java.lang.Object ends the walk; a null superclass jumps to
		// the class named by a fixed token and stops.
		Class lookup = owner;
		while (true) {
			Method found = findDeclaredMethod(lookup, methodName, returnType, paramCount, paramTypes);
			if (found != null) {
				cache[index] = found;
				return found;
			}
			if (lookup.getName().equals("java.lang.Object")) {
				break;
			}
			Class next = lookup.getSuperclass();
			if (next != null) {
				lookup = next;
			} else {
				lookup = resolveClass(257615516898541L);
				break;
			}
		}
		// Then searches the interfaces of the owner and of each superclass, recursing into
		// superinterfaces through findMethod; here a null superclass continues the walk from the
		// fixed-token class.
		lookup = owner;
		while (true) {
			Class[] ifaces = lookup.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; i++) {
					Method found = findMethod(ifaces[i], methodName, returnType, paramCount, paramTypes);
					if (found != null) {
						cache[index] = found;
						return found;
					}
				}
			}
			if (lookup.getName().equals("java.lang.Object")) {
				break;
			}
			Class next = lookup.getSuperclass();
			if (next != null) {
				lookup = next;
			} else {
				lookup = resolveClass(257615516898541L);
			}
		}
		// With no match anywhere, the RuntimeException message lists owner, return type, name and
		// parameter types.
		StringBuffer errBuf = new StringBuffer();
		errBuf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
				.append(' ').append(methodName).append('(');
		for (int i = 0; i < paramCount; i++) {
			errBuf.append(paramTypes[i].getName());
			if (i + 1 < paramCount) {
				errBuf.append(", ");
			}
		}
		errBuf.append(')');
		throw new RuntimeException(errBuf.toString());
	}

	/**
	 * A String slot is loaded by its decoded name with Class.forName and the Class is cached. Any
	 * loading failure becomes a RuntimeException carrying only the exception's text. Entries that
	 * are not Strings are returned as already-resolved classes.
	 */
	private static Class resolveClass(long token) {
		int index = decodeIndex(token);
		Object entry = cache[index];
		try {
			if (entry instanceof String) {
				Class resolved = Class.forName(names[index]);
				cache[index] = resolved;
				return resolved;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return (Class) entry;
	}

	private static Field resolveField(long token) {
		int index = decodeIndex(token);
		Object entry = cache[index];
		if (!(entry instanceof String)) {
			return (Field) entry;
		}
		// The descriptor is owner token, char 8, field name, char 8, then the type token running
		// to the end of the string.
		String descriptor = names[index];
		int pos = descriptor.indexOf(8);
		Class owner = resolveClass(Long.parseLong(descriptor.substring(0, pos), 36));
		int start = pos + 1;
		pos = descriptor.indexOf(8, start);
		String fieldName = descriptor.substring(start, pos);
		start = pos + 1;
		Class fieldType = resolveClass(Long.parseLong(descriptor.substring(start), 36));
		// At each level of the superclass chain, declared fields are tried before that class's
		// interfaces; if java.lang.Object also has no match, the search throws instead of looping.
		Class lookup = owner;
		while (true) {
			Field found = findDeclaredField(lookup, fieldName, fieldType);
			if (found != null) {
				cache[index] = found;
				return found;
			}
			Class[] ifaces = lookup.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; i++) {
					found = findField(ifaces[i], fieldName, fieldType);
					if (found != null) {
						cache[index] = found;
						return found;
					}
				}
			}
			if (lookup.getName().equals("java.lang.Object")) {
				StringBuffer errBuf = new StringBuffer();
				errBuf.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
						.append(fieldType.getName()).append(' ').append(fieldName);
				throw new RuntimeException(errBuf.toString());
			}
			Class next = lookup.getSuperclass();
			if (next != null) {
				lookup = next;
			} else {
				lookup = resolveClass(257615516898541L);
			}
		}
	}

	/**
	 * A match needs an equal name, the identical return type and exactly identical parameter
	 * classes, with no widening or subtypes. Only declared methods are checked, so inherited ones
	 * rely on the callers' hierarchy walk. Returns null when nothing matches.
	 */
	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount,
			Class[] paramTypes) {
		Method[] declared = owner.getDeclaredMethods();
		for (Method candidate : declared) {
			if (!candidate.getName().equals(name) || candidate.getReturnType() != returnType) {
				continue;
			}
			Class[] candidateParams = candidate.getParameterTypes();
			if (candidateParams.length != paramCount) {
				continue;
			}
			boolean matched = true;
			for (int i = 0; i < paramCount; i++) {
				if (candidateParams[i] != paramTypes[i]) {
					matched = false;
					break;
				}
			}
			if (matched) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Depth-first: the type's own declared methods win, then each superinterface in declaration
	 * order, recursively.
	 */
	private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
		Method found = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
		if (found != null) {
			return found;
		}
		Class[] ifaces = owner.getInterfaces();
		if (ifaces != null) {
			for (Class iface : ifaces) {
				found = findMethod(iface, name, returnType, paramCount, paramTypes);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Exact name and identical type among this class's own fields; null if none.
	 */
	private static Field findDeclaredField(Class owner, String name, Class type) {
		Field[] fields = owner.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Same depth-first order as findMethod: own fields first, then superinterfaces recursively.
	 */
	private static Field findField(Class owner, String name, Class type) {
		Field found = findDeclaredField(owner, name, type);
		if (found != null) {
			return found;
		}
		Class[] ifaces = owner.getInterfaces();
		if (ifaces != null) {
			for (Class iface : ifaces) {
				found = findField(iface, name, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Caches in cell 1 a handle to a static method of this class shaped like a bootstrap, (Lookup,
	 * String, MethodType) returning CallSite. A lookup failure is stored as a LinkageError, so
	 * every later call rethrows that same error instead of retrying.
	 */
	private static MethodHandle bootstrapHandle0() {
		Linkage link = (Linkage.cells.get(1));
		if ((link == null)) {
			try {
				link = Linkage.keep(((1)), ((MethodHandles.lookup()).findStatic(Vector33.class, "",
						bootstrapType0())), null);
			} catch (ReflectiveOperationException ex) {
				link = Linkage.keep(((1)), null, Linkage.failure(ex));
			} catch (LinkageError error) {
				link = Linkage.keep(((1)), null, error);
			}
		}
		return (MethodHandle) (link.get());
	}

	private static MethodType bootstrapType0() {
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType bootstrapType1() {
		Class<?>[] parameters = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static String siteString0(int arg0, long arg1) {
		// Cell 0 caches the call site, built once by running the bootstrap with this class's
		// lookup and the (int, long)String type; a LinkageError from that step is cached the same
		// way. invokeExact needs the arguments to stay exactly int and long.
		Linkage link = (Linkage.cells.get(0));
		if ((link == null)) {
			try {
				link = Linkage.keep(((0)),
						Linkage.bootstrapSite(bootstrapHandle0(), (MethodHandles.lookup()), "", bootstrapType1()),
						null);
			} catch (LinkageError error) {
				link = Linkage.keep(((0)), null, error);
			}
		}
		try {
			return (String) (((CallSite) (link.get())).getTarget()).invokeExact(((arg0)), ((arg1)));
		} catch (Throwable ex) {
			throw Linkage.rethrowUnchecked(ex);
		}
	}

	private static String siteString1(int arg0, long arg1) {
		// Same as siteString0, but the site is kept in cell 2.
		Linkage link = (Linkage.cells.get(2));
		if ((link == null)) {
			try {
				link = Linkage.keep(((2)),
						Linkage.bootstrapSite(bootstrapHandle0(), (MethodHandles.lookup()), "", bootstrapType1()),
						null);
			} catch (LinkageError error) {
				link = Linkage.keep(((2)), null, error);
			}
		}
		try {
			return (String) (((CallSite) (link.get())).getTarget()).invokeExact(((arg0)), ((arg1)));
		} catch (Throwable ex) {
			throw Linkage.rethrowUnchecked(ex);
		}
	}

	private static String siteString2(int arg0, long arg1) {
		// Same as siteString0, but the site is kept in cell 3.
		Linkage link = (Linkage.cells.get(3));
		if ((link == null)) {
			try {
				link = Linkage.keep(((3)),
						Linkage.bootstrapSite(bootstrapHandle0(), (MethodHandles.lookup()), "", bootstrapType1()),
						null);
			} catch (LinkageError error) {
				link = Linkage.keep(((3)), null, error);
			}
		}
		try {
			return (String) (((CallSite) (link.get())).getTarget()).invokeExact(((arg0)), ((arg1)));
		} catch (Throwable ex) {
			throw Linkage.rethrowUnchecked(ex);
		}
	}

	/**
	 * Caches in cell 4 a handle to a static method taking Lookup, MutableCallSite, String,
	 * MethodType and Object[] and returning Object; failures are cached as in bootstrapHandle0.
	 */
	private static MethodHandle bootstrapHandle1() {
		Linkage link = (Linkage.cells.get(4));
		if ((link == null)) {
			try {
				link = Linkage.keep(((4)), ((MethodHandles.lookup()).findStatic(Vector33.class, "",
						bootstrapType2())), null);
			} catch (ReflectiveOperationException ex) {
				link = Linkage.keep(((4)), null, Linkage.failure(ex));
			} catch (LinkageError error) {
				link = Linkage.keep(((4)), null, error);
			}
		}
		return (MethodHandle) (link.get());
	}

	private static MethodType bootstrapType2() {
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * The first target collects all call arguments into an Object[] and calls the cell-4 handle
	 * with caller, site, name and type bound in front. explicitCastArguments adapts that handle's
	 * Object result to the site's type. Failures become a RuntimeException naming the dispatch
	 * name and the type.
	 */
	private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String dispatch, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle core = MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class,
					type.parameterCount()), (0), (caller), (site), (dispatch), (type));
			site.setTarget(MethodHandles.explicitCastArguments((core), (type)));
			return (site);
		} catch (Exception ex) {
			throw new RuntimeException((("" + " : ") + dispatch) + " : " + type.toString(), ex);
		}
	}

	/**
	 * The generic cast lets a checked Throwable leave without a throws clause; no value is ever
	 * returned.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
		throw (T) ex;
	}

	/**
	 * The last argument must be the Long token. The real target is installed on the site so later
	 * calls bypass this method, and the current call is completed by spreading args into the
	 * unadapted handle. Any failure propagates unchanged through sneakyThrow.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String dispatch,
			MethodType type, Object[] args) {
		try {
			MethodHandle core = resolveHandle(caller, site, dispatch, type, ((Long) (args[args.length - 1])).longValue());
			MethodHandle adapted = MethodHandles.explicitCastArguments((core), (type));
			site.setTarget(adapted);
			return core.asSpreader(Object[].class, args.length).invoke(((args)));
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String dispatch,
			MethodType type, long token) {
		Field field = null;
		Method method = null;
		try {
			// The first char of the name picks the handle kind. Four chars select a field getter,
			// setter, static getter or static setter from resolveField. Any other char resolves a
			// method: 'X' gives a virtual handle, 't' a static one, and the rest a special handle
			// with the owner as the caller class.
			MethodHandle handle = switch (dispatch.charAt(0)) {
			default -> {
				method = resolveMethod(token);
				Class owner = method.getDeclaringClass();
				String conventMethodName = method.getName();
				Class[] params = method.getParameterTypes();
				Class returnType = method.getReturnType();
				MethodType conventType = MethodType.methodType(returnType, params);
				yield (switch (dispatch.charAt(0)) {
				case 'X' -> caller.findVirtual(owner, conventMethodName, conventType);
				case 't' -> caller.findStatic(owner, conventMethodName, conventType);
				default -> caller.findSpecial(owner, conventMethodName, conventType, owner);
				});
			}
			case 'ú', 'Í', 'Ê', '¢' -> {
				field = resolveField(token);
				Class declaringClass = field.getDeclaringClass();
				String conventFieldName = field.getName();
				Class returnType = field.getType();
				yield (switch (dispatch.charAt(0)) {
				case 'ú' -> caller.findGetter(declaringClass, conventFieldName, returnType);
				case 'Í' -> caller.findSetter(declaringClass, conventFieldName, returnType);
				case 'Ê' -> caller.findStaticGetter(declaringClass, conventFieldName, returnType);
				default -> caller.findStaticSetter(declaringClass, conventFieldName, returnType);
				});
			}
			};
			// the trailing long token argument is not passed to the resolved target
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			// The message names the exception class, whichever field or method was resolved before
			// the failure, and the exception text.
			StringBuilder builder = new StringBuilder();
			builder.append(ex.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(ex.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * Write-once result for a linkage slot, holding either a value or a LinkageError, shared
	 * through a five-cell atomic array indexed by slot.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		Linkage(Object value2, LinkageError error2) {
			value = value2;
			error = error2;
		}

		/**
		 * compareAndSet from null lets the first writer win; callers that lose the race get the
		 * stored cell, so all threads see one result per slot.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			((cells)).compareAndSet(((index)), null, new Linkage((value), (error)));
			return ((cells)).get(((index)));
		}

		/**
		 * A stored error is rethrown on every call, so a failed link is never retried.
		 */
		Object get() {
			if (((error) != null)) {
				throw (error);
			}
			return (value);
		}

		/**
		 * The bootstrap must return a CallSite whose target type equals arguments[2], the
		 * requested type. Errors pass through unchanged; any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
			try {
				Object object = bootstrap.invokeWithArguments(arguments);
				if (!(object instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return object;
			} catch (Error error) {
				throw error;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters whose first is Lookup, runs it, and
		 * passes the result through an identity handle for the class in arguments[2], which casts
		 * or unboxes it to that type.
		 */
		static Object bootstrapConstant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity(((Class<?>) (arguments[2]))).invoke(
						bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Uses the exception's own LinkageError cause when present. Otherwise it picks
		 * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, falling
		 * back to IncompatibleClassChangeError. The original exception or its cause is kept as the
		 * cause.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError error) {
				return error;
			}
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				error = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exception.getMessage());
			}
			error.initCause(exception.getCause() == null ? exception : exception.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as sneakyThrow, used by the siteString methods for failures from
		 * invokeExact.
		 */
		static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
			throw (T) error;
		}
	}
}
