/*
 * Resolves classes, fields and methods from packed long references, and links dynamic call sites
 * to method handles for them. A reference's top bits pick a slot in two parallel static tables.
 * decodeSlot turns a slot's encoded string into descriptor text once, and loadClass, resolveField
 * and resolveMethod then replace the slot's String with the resolved Class, Field or Method for
 * reuse. bootstrap builds a call site whose first call runs linkCall, which resolves the member
 * named by the trailing long argument, retargets the site and invokes the new handle. Linkage
 * caches three lazily built handles or call sites, or their linkage errors, in atomic cells.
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

public class Lookup extends DynamicLinker5 {
	/**
	 * Built once per instance in the constructor; findIndex forwards every message to it and
	 * returns its int result.
	 */
	private final DynamicMember binding;

	/**
	 * Per-slot cache indexed by decodeSlot: a String means the slot is unresolved, otherwise it
	 * holds the resolved Class, Field or Method; slot numbers from references must stay below 5.
	 */
	private static final Object[] resolved = new Object[5];
	/**
	 * Decoded descriptor text per slot, null until decodeSlot fills it; loadClass hands it to
	 * Class.forName and the member resolvers split it on '\b'.
	 */
	private static final String[] decodedNames = new String[5];

	static {
		// Fills the tables when the class initializes, before any constructor or resolver can read
		// a slot.
		initTables();
	}

	public Lookup() {
		super(Settings3.w);
		// The member name comes from siteString, which calls through a call site that is
		// bootstrapped on first use.
		binding = newVarargsFieldRef(siteString(2436, 330943165661725L), true, int.class, new Class[0]);
	}

	private static void initTables() {
		final Object[] table = resolved;
		// String entries mark slots that still need decoding and resolving.
		table[0] = "";
		table[1] = int.class;
		// Setting this name makes decodeSlot return at its first check, and because the slot
		// already holds int.class, loadClass returns it without calling Class.forName.
		decodedNames[1] = "java/lang/Integer";
		table[2] = "";
		table[3] = "";
		table[4] = "";
	}

	private int findIndex(final Object message) {
		return binding.invokeInt(message);
	}

	private static Class loadClass(final long ref) {
		// If the slot still holds a String, the class is loaded by its decoded name and stored
		// back so later calls return the cached Class; any failure surfaces as a RuntimeException
		// carrying only the exception's text.
		final int id = decodeSlot(ref);
		final Object cached = resolved[id];
		try {
			if (cached instanceof String) {
				final Class cls = Class.forName(decodedNames[id]);
				return (Class) (resolved[id] = cls);
			}
		} catch (final Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return (Class) cached;
	}

	/**
	 * Descriptor layout is owner reference, '\b', field name, '\b', type reference, with each
	 * reference a base-36 long passed back to loadClass; for example "k\bsize\bm" gives owner
	 * loadClass(20), name "size" and type loadClass(22).
	 */
	private static Field resolveField(final long ref) {
		final int id = decodeSlot(ref);
		final Object cached = resolved[id];
		if (cached instanceof String) {
			final String data = decodedNames[id];
			final int idx1 = data.indexOf('\b');
			final Class cls = loadClass(Long.parseLong(data.substring(0, idx1), 36));
			final int idx2 = data.indexOf('\b', idx1 + 1);
			final String name = data.substring(idx1 + 1, idx2);
			final Class typ = loadClass(Long.parseLong(data.substring(idx2 + 1), 36));

			Class c = cls;
			Field field = null;

			// Each round checks fields declared on c, then c's interfaces depth-first, then moves
			// to the superclass; the loop ends only through a return or the break at
			// java.lang.Object, since cls is non-null here.
			do {
				field = findDeclaredField(c, name, typ);

				if (field != null) {
					resolved[id] = field;
					return field;
				}

				final Class[] inf = c.getInterfaces();
				if (inf != null) {
					for (int i = 0; i < inf.length; i++) {
						field = findFieldInHierarchy(inf[i], name, typ);
						if (field != null) {
							resolved[id] = field;
							return field;
						}
					}
				}

				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				c = c.getSuperclass();
				// A class with no superclass, such as an interface, continues the search from the
				// class given by a fixed table reference.
				if (c == null) {
					c = loadClass(259869575182539L);
				}
			} while (cls != null);

			{
				// Reached only after java.lang.Object was searched without a match.
				final StringBuffer x = new StringBuffer();
				x.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(typ.getName()).append(' ').append(name);
				throw new RuntimeException(x.toString());
			}
		} else {
			return (Field) cached;
		}
	}

	private static Method resolveMethod(final long ref) {
		final int id = decodeSlot(ref);
		final Object cached = resolved[id];
		if (cached instanceof String) {
			// Descriptor layout is owner, '\b', name, '\b', then each parameter type and finally
			// the return type, every one followed by '\b'.
			final String data = decodedNames[id];
			final int idx1 = data.indexOf('\b');
			final Class cls = loadClass(Long.parseLong(data.substring(0, idx1), 36));
			final int idx2 = data.indexOf('\b', idx1 + 1);
			final String name = data.substring(idx1 + 1, idx2);
			// Counts the type entries after the name: parameter types followed by the return type.
			int count = -1;
			int i = idx2;
			do {
				count++;
				i++;
			} while ((i = data.indexOf('\b', i)) > -1);
			// Drops the return type from the count; for "o\bf\bp\bq\br\b" three separators follow
			// the name, so count becomes 2 parameters (p, q) and r is the return type.
			count -= 1;
			final Class[] pars = new Class[count];
			Class typ = null;
			int start = idx2 + 1;
			// Runs count + 1 times so typ ends holding the last entry, the return type, while the
			// earlier entries fill pars.
			for (i = 0; i < count + 1; i++) {
				final int end = data.indexOf('\b', start);
				typ = loadClass(Long.parseLong(data.substring(start, end), 36));
				if (i < count) {
					pars[i] = typ;
				}
				start = end + 1;
			}

			Class c = cls;
			Method meth = null;

			// First pass checks only methods declared along the superclass chain, so a class
			// method wins over an interface method with the same signature.
			do {
				meth = findDeclaredMethod(c, name, typ, count, pars);
				if (meth != null) {
					resolved[id] = meth;
					return meth;
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				c = c.getSuperclass();
				// Loads the fixed-reference class for its side effect on the table, then stops
				// this pass.
				if (c == null) {
					loadClass(259869575182539L);
					break;
				}
			} while (cls != null);

			// Second pass walks the same chain again, now searching every interface of each class
			// depth-first.
			c = cls;
			do {
				final Class[] inf = c.getInterfaces();
				if (inf != null) {
					for (i = 0; i < inf.length; i++) {
						meth = findMethodInHierarchy(inf[i], name, typ, count, pars);
						if (meth != null) {
							resolved[id] = meth;
							return meth;
						}
					}
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				c = c.getSuperclass();
				if (c == null) {
					c = loadClass(259869575182539L);
				}
			} while (cls != null);

			{
				final StringBuffer x = new StringBuffer();
				// The message lists the owner, return type, name and comma-separated parameter
				// types.
				x.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(typ.getName()).append(' ').append(name).append('(');
				i = 0;
				while (i < count) {
					x.append(pars[i].getName());
					if (++i < count) {
						x.append(", ");
					}
				}
				x.append(')');
				throw new RuntimeException(x.toString());
			}
		} else {
			return (Method) cached;
		}
	}

	private static Field findFieldInHierarchy(Class root, final String name, final Class rType) {
		// Depth-first search through superinterfaces; the first interface in declaration order
		// that matches wins.
		Field fld = findDeclaredField(root, name, rType);
		if (fld != null) {
			return fld;
		}
		final Class[] inf = root.getInterfaces();
		if (inf != null) {
			for (int i = 0; i < inf.length; i++) {
				fld = findFieldInHierarchy(inf[i], name, rType);
				if (fld != null) {
					return fld;
				}
			}
		}
		return null;
	}

	// Decodes the table entry addressed by the reference once and returns its slot.
	private static int decodeSlot(final long ref) {
		// The top 18 bits choose the slot; a slot that is already decoded or no longer holds a
		// String is returned unchanged.
		final int slot = (int) (ref >>> 46);
		if (decodedNames[slot] != null) {
			return slot;
		}
		if (!(resolved[slot] instanceof String)) {
			return slot;
		}

		// Bits 42 to 47 pick one of 64 offsets in the switch below.
		final int fac = (int) (ref >>> 42 & 0x3f);
		int xor = 0;
		switch (fac) {
		case 0:
			xor = 48;
			break;
		case 1:
			xor = 27;
			break;
		case 2:
			xor = 60;
			break;
		case 3:
			xor = 21;
			break;
		case 4:
			xor = 28;
			break;
		case 5:
			xor = 26;
			break;
		case 6:
			xor = 49;
			break;
		case 7:
			xor = 38;
			break;
		case 8:
			xor = 2;
			break;
		case 9:
			xor = 16;
			break;
		case 10:
			xor = 39;
			break;
		case 11:
			xor = 58;
			break;
		case 12:
			xor = 25;
			break;
		case 13:
			xor = 14;
			break;
		case 14:
			xor = 7;
			break;
		case 15:
			xor = 62;
			break;
		case 16:
			xor = 9;
			break;
		case 17:
			xor = 45;
			break;
		case 18:
			xor = 5;
			break;
		case 19:
			xor = 6;
			break;
		case 20:
			xor = 54;
			break;
		case 21:
			xor = 37;
			break;
		case 22:
			xor = 59;
			break;
		case 23:
			xor = 30;
			break;
		case 24:
			xor = 35;
			break;
		case 25:
			xor = 31;
			break;
		case 26:
			xor = 17;
			break;
		case 27:
			xor = 12;
			break;
		case 28:
			xor = 3;
			break;
		case 29:
			xor = 57;
			break;
		case 30:
			xor = 61;
			break;
		case 31:
			xor = 50;
			break;
		case 32:
			xor = 40;
			break;
		case 33:
			xor = 55;
			break;
		case 34:
			xor = 15;
			break;
		case 35:
			xor = 36;
			break;
		case 36:
			xor = 46;
			break;
		case 37:
			xor = 23;
			break;
		case 38:
			xor = 19;
			break;
		case 39:
			xor = 53;
			break;
		case 40:
			xor = 1;
			break;
		case 41:
			xor = 8;
			break;
		case 42:
			xor = 44;
			break;
		case 43:
			xor = 0;
			break;
		case 44:
			xor = 20;
			break;
		case 45:
			xor = 41;
			break;
		case 46:
			xor = 51;
			break;
		case 47:
			xor = 47;
			break;
		case 48:
			xor = 10;
			break;
		case 49:
			xor = 56;
			break;
		case 50:
			xor = 43;
			break;
		case 51:
			xor = 29;
			break;
		case 52:
			xor = 11;
			break;
		case 53:
			xor = 63;
			break;
		case 54:
			xor = 33;
			break;
		case 55:
			xor = 24;
			break;
		case 56:
			xor = 4;
			break;
		case 57:
			xor = 52;
			break;
		case 58:
			xor = 22;
			break;
		case 59:
			xor = 13;
			break;
		case 60:
			xor = 34;
			break;
		case 61:
			xor = 32;
			break;
		case 62:
			xor = 18;
			break;
		case 63:
			xor = 42;
			break;
		}

		// Six 7-bit groups from the low 42 bits, each reduced by the offset modulo 128, form the
		// key; the +256 keeps the dividend positive, so a group of 5 with offset 48 gives (5 - 48
		// + 256) % 128 = 85.
		final int[] sub = new int[6];
		for (int i = 0; i < 6; i++) {
			sub[i] = ((((int) (ref >>> (5 - i) * 7 & 0x7f) - (xor))) + 256) % 128;
		}
		final char[] data = ((String) resolved[slot]).toCharArray();
		// Characters are XORed with the six keys in turn; a zero key stops the pass and leaves the
		// remaining characters as they are.
		for (int i = 0; i < data.length; i++) {
			final int len = sub[i % sub.length];
			if (len == 0) {
				break;
			}
			data[i] ^= len;
		}
		// Stored so later calls for this slot return at the first check.
		decodedNames[slot] = new String(data);
		return slot;
	}

	private static Method findMethodInHierarchy(Class root, final String name, final Class rType, final int parLen, final Class[] pars) {
		// Same depth-first order as findFieldInHierarchy, matching on name, return type and exact
		// parameter list.
		Method met = findDeclaredMethod(root, name, rType, parLen, pars);
		if (met != null) {
			return met;
		}
		final Class[] inf = root.getInterfaces();
		if (inf != null) {
			for (int i1 = 0; i1 < inf.length; i1++) {
				met = findMethodInHierarchy(inf[i1], name, rType, parLen, pars);
				if (met != null) {
					return met;
				}
			}
		}
		return null;
	}

	private static Method findDeclaredMethod(Class root, final String name, final Class rType, final int parLen, final Class[] pars) {
		// Matches need the same name and the same return type by identity, and an equal parameter
		// count with each parameter type identical; subtypes and primitive widening never match.
		final Method[] met = root.getDeclaredMethods();
		for (int i = 0; i < met.length; i++) {
			if (met[i].getName().equals(name) && met[i].getReturnType() == rType) {
				final Class[] mPars = met[i].getParameterTypes();
				if (mPars.length == parLen) {
					boolean f = true;
					for (int r = 0; r < parLen; r++) {
						if (mPars[r] != pars[r]) {
							f = false;
							break;
						}
					}
					if (f) {
						return met[i];
					}
				}
			}
		}
		return null;
	}

	private static Field findDeclaredField(Class root, final String name, final Class rType) {
		// Only fields declared directly on root are seen; inherited ones are reached by the
		// callers' hierarchy walks.
		final Field[] fld = root.getDeclaredFields();
		for (int i = 0; i < fld.length; i++) {
			if (fld[i].getName().equals(name) && fld[i].getType() == rType) {
				return fld[i];
			}
		}
		return null;
	}

	static int dispatchFind(Lookup lookup, final Object message) {
		// Static entry point so code outside an instance can reach the private findIndex.
		return lookup.findIndex(message);
	}

	private static MethodType typeBootstrap() {
		// Shape of a bootstrap method: (MethodHandles.Lookup, String, MethodType) returning
		// CallSite.
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType typeLinkCall() {
		// Matches the parameter list of linkCall, which handleCollector resolves with this type.
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}

	private static MethodType typeString() {
		// Matches the (int, long) String call that siteString makes with invokeExact.
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	// Creates a call site whose first invocation resolves and installs the real target.
	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		final MutableCallSite site = new MutableCallSite(type);
		try {
			// The collector packs every call argument into an Object[], the first four linkCall
			// parameters are bound to this lookup, site, name and type, and explicitCastArguments
			// fits the result to the site's type.
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handleCollector()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
			return site;
		} catch (final Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}

	private static Object linkCall(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] annotation) {
		try {
			// The last call argument, boxed as a Long, is the table reference of the member to
			// link.
			final long junction = ((Long) annotation[annotation.length - 1]).longValue();
			final MethodHandle h = linkHandle(lookup, site, name, type, junction);
			// Retargeting first means later calls go straight to the resolved member and skip
			// linkCall.
			site.setTarget(MethodHandles.explicitCastArguments(h, type));
			// This first call is served by spreading the collected arguments into the new handle,
			// trailing long included.
			return h.asSpreader(Object[].class, annotation.length).invoke(annotation);
		} catch (final Throwable e) {
			throw rethrow(e);
		}
	}

	// The first character of the call-site name selects the kind of member access.
	private static MethodHandle linkHandle(final MethodHandles.Lookup l, final MutableCallSite cSite, final String name, final MethodType type, final long junction) {
		final char op = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle h = null;
			// These four letters select instance getter, instance setter, static getter and static
			// setter; any other letter resolves a method.
			if (op == 'á' || op == 'ë' || op == 'I' || op == 'Ø') {
				field = resolveField(junction);
				final Class<?> owner = field.getDeclaringClass();
				final String fName = field.getName();
				final Class<?> fType = field.getType();
				if (op == 'á') {
					h = l.findGetter(owner, fName, fType);
				} else if (op == 'ë') {
					h = l.findSetter(owner, fName, fType);
				} else if (op == 'I') {
					h = l.findStaticGetter(owner, fName, fType);
				} else {
					h = l.findStaticSetter(owner, fName, fType);
				}
			} else {
				method = resolveMethod(junction);
				final Class<?> owner = method.getDeclaringClass();
				final String mName = method.getName();
				final MethodType mType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// 'e' gives a virtual call, 'À' a static call, and any other letter a special call
				// with the owner as caller class.
				if (op == 'e') {
					h = l.findVirtual(owner, mName, mType);
				} else if (op == 'À') {
					h = l.findStatic(owner, mName, mType);
				} else {
					h = l.findSpecial(owner, mName, mType, owner);
				}
			}
			// Adds an ignored long parameter at the end so the handle accepts the reference
			// argument every call site passes last.
			h = MethodHandles.dropArguments(h, type.parameterCount() - 1, long.class);
			return h;
		} catch (final Exception e) {
			// Names the member that failed to link, if it was resolved before the exception.
			final StringBuilder msg = new StringBuilder();
			msg.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(msg.toString());
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The unchecked generic cast lets a checked Throwable pass without wrapping; the
		// RuntimeException return type lets callers write throw rethrow(e).
		throw (T) thrown;
	}

	/**
	 * Holds a cached value or the LinkageError that creating it raised, one per cell of the
	 * three-element array.
	 */
	private static final class Linkage {
		final Object value;

		final LinkageError error;

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(final int keyIndex, final Object result, final LinkageError error) {
			final Linkage created = new Linkage(result, error);
			// Only the first writer for a cell wins, and every racer returns that stored cell, so
			// all callers share one result.
			cells.compareAndSet(keyIndex, null, created);
			return cells.get(keyIndex);
		}

		Object get() {
			// A cached failure is rethrown on every later access rather than retried.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object constant(final MethodHandle bootstrap, final Object... info) {
			try {
				// Rejects a bootstrap handle that does not take a MethodHandles.Lookup first and
				// at least two parameters.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				final Object result = bootstrap.invokeWithArguments(info);
				return MethodHandles.identity((Class<?>) info[2]).invoke(result);
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object site(final MethodHandle bootstrap, final Object... info) {
			try {
				final Object result = bootstrap.invokeWithArguments(info);
				// The result must be a CallSite whose target type equals info[2], the requested
				// MethodType.
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(info[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(final ReflectiveOperationException e) {
			// A wrapped LinkageError is returned as it is; otherwise the later checks override the
			// default IncompatibleClassChangeError with the more specific error.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError out = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				out = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				out = new NoSuchMethodError(e.getMessage());;
			}
			if (e instanceof NoSuchFieldException) {
				out = new NoSuchFieldError(e.getMessage());;
			}
			out.initCause(e.getCause() == null ? e : e.getCause());
			return out;
		}

		static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
			throw (T) e;
		}
	}

	private static String siteString(final int i1, final long i2) {
		// Cell 0 holds the call site built from the handleFindCallSite bootstrap with the (int,
		// long) String type; a bootstrap failure is cached so every later call rethrows it.
		Linkage out = Linkage.cells.get(0);
		if (out == null) {
			try {
				out = Linkage.keep(0,
						Linkage.site(handleFindCallSite(), MethodHandles.lookup(), "", typeString()),
						null);
			} catch (final LinkageError e) {
				out = Linkage.keep(0, null, e);
			}
		}
		try {
			return (String) ((CallSite) out.get()).getTarget().invokeExact(i1, i2);
		} catch (final Throwable e) {
			throw Linkage.pass(e);
		}
	}

	private static MethodHandle handleFindCallSite() {
		// Cell 1 caches the static bootstrap handle of this class, mapping reflective failures to
		// linkage errors.
		Linkage out = Linkage.cells.get(1);
		if (out == null) {
			try {
				out = Linkage.keep(1,
						MethodHandles.lookup().findStatic(Lookup.class, "", typeBootstrap()), null);
			} catch (final ReflectiveOperationException e) {
				out = Linkage.keep(1, null, Linkage.failure(e));
			} catch (final LinkageError e) {
				out = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) out.get();
	}

	private static MethodHandle handleCollector() {
		// Cell 2 caches the static handle with linkCall's type that bootstrap wraps as its
		// collector.
		Linkage out = Linkage.cells.get(2);
		if (out == null) {
			try {
				out = Linkage.keep(2,
						MethodHandles.lookup().findStatic(Lookup.class, "", typeLinkCall()), null);
			} catch (final ReflectiveOperationException e) {
				out = Linkage.keep(2, null, Linkage.failure(e));
			} catch (final LinkageError e) {
				out = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) out.get();
	}

}
