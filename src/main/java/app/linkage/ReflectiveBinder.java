/*
 * A draggable panel with a fixed 30 by 308 size whose label text comes from a lazily linked call
 * site. Most of the class turns a long key into a reflective field or method. decodeKey picks a
 * slot from the key's top bits and XOR-decodes that slot's string once. loadClass, resolveField183
 * and resolveMethod185 parse the decoded text and cache the resulting Class, Field or Method in
 * the same slot of resolved. bootstrapCallSite17 and bootstrapInvoke2 link a MutableCallSite to
 * the handle for that member on its first call. Lazily built handles and call sites are stored in
 * CallLinkage.cells, and the first one stored wins.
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

public class ReflectiveBinder extends DraggablePanel2 {

	@Override
	public void renderContent(){
	}

	public ReflectiveBinder() {
		super(ReflectiveLinker31.class);
		// The HUD is built with a reference to this panel and registered with an empty argument
		// array.
		register(new CompassHud(this), new Object[0]);
	}

	/**
	 * Holds a lazily computed linkage result or the LinkageError met while computing it, so a
	 * failure is remembered and thrown again on every later use.
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(3);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet only stores into an empty cell, so when threads race, all of them get back
		 * whichever record was stored first rather than their own.
		 */
		static CallLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) throw this.error;
			return this.value;
		}

		/**
		 * args[2] must be the requested MethodType. The site's target must have exactly that type,
		 * or WrongMethodTypeException is thrown. Errors pass through unchanged and other
		 * throwables are wrapped in BootstrapMethodError.
		 */
		static Object createCallSite(MethodHandle bootstrap, Object... args) {
			try {
				Object callSite = bootstrap.invokeWithArguments(args);
				if (!(callSite instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return callSite;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * The bootstrap must take at least two parameters and its first must be a Lookup. The
		 * result is passed through an identity handle of the type in args[2], so a value of the
		 * wrong type fails there.
		 */
		static Object createConstant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				Class<?> constantType = (Class<?>) args[2];
				return MethodHandles.identity(constantType).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError: IllegalAccessException to
		 * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
		 * NoSuchFieldError, anything else to IncompatibleClassChangeError. A cause that is already
		 * a LinkageError is returned as it is.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError le = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
			le.initCause(e.getCause() == null ? e : e.getCause());
			return le;
		}

		/**
		 * The unchecked cast lets a checked throwable escape without a throws clause. The
		 * RuntimeException return type lets callers write throw rethrow(t).
		 */
		static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
	}

	/**
	 * Slot-parallel with resolved: entry i caches the decoded text for slot i once decodeKey has
	 * run for it.
	 */
	private static final String[] decodedNames = new String[5];
	/**
	 * A slot holds a String while unresolved and is replaced by the Class, Field or Method it
	 * names once that is found.
	 */
	private static final Object[] resolved = new Object[5];

	static {
		initStrings3();
	}

	/**
	 * Creates a MutableCallSite whose first target collects all call arguments into an Object[].
	 * That target passes them, with this lookup, site, name and type, to the handle from
	 * bootstrapMethod, so the first invocation resolves the member and relinks the site.
	 */
	private static CallSite bootstrapCallSite17(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite mcs = new MutableCallSite(type);
		try {
			mcs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapMethod().asCollector(Object[].class, type.parameterCount()), 0, lookup, mcs, name, type), type));
			return mcs;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
	}

	private static Object bootstrapInvoke2(MethodHandles.Lookup lookup, MutableCallSite mcs, String name, MethodType type, Object[] args) {
		try {
			// The call's last argument must be a Long key; it selects the member to link.
			MethodHandle target = bootstrapHandle(lookup, mcs, name, type, ((Long) args[args.length - 1]).longValue());
			// Relinking the site makes later calls go straight to the member without resolving
			// again; this first call is still finished by hand below.
			mcs.setTarget(MethodHandles.explicitCastArguments(target, type));
			MethodHandle combiner = target.asSpreader(Object[].class, args.length);
			return (Object) combiner.invoke(args);
		} catch (Throwable t) {
			throw ReflectiveBinder.rethrowUnchecked(t);
		}
	}

	/**
	 * The first character of name selects the handle kind. 'h', 'Ï', 'H' and 'ý' give an instance
	 * getter, instance setter, static getter and static setter for a field. 'Ø' gives a virtual
	 * method and 'n' a static method. Any other character gives a special method, found with the
	 * owner as caller.
	 */
	private static MethodHandle bootstrapHandle(MethodHandles.Lookup lookup, MutableCallSite mcs, String name, MethodType type, long key) {
		char tag = name.charAt(0);
		java.lang.reflect.Field field = null;
		java.lang.reflect.Method method = null;
		try {
			MethodHandle target;
			if (tag == 'h' || tag == 'Ï' || tag == 'H' || tag == 'ý') {
				field = resolveField183(key);
				Class<?> owner = field.getDeclaringClass();
				String name2 = field.getName();
				Class<?> type2 = field.getType();
				if (tag == 'h') {
					target = lookup.findGetter(owner, name2, type2);
				} else if (tag == 'Ï') {
					target = lookup.findSetter(owner, name2, type2);
				} else if (tag == 'H') {
					target = lookup.findStaticGetter(owner, name2, type2);
				} else {
					target = lookup.findStaticSetter(owner, name2, type2);
				}
			} else {
				method = resolveMethod185(key);
				Class<?> owner = method.getDeclaringClass();
				String name2 = method.getName();
				MethodType type2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (tag == 'Ø') {
					target = lookup.findVirtual(owner, name2, type2);
				} else if (tag == 'n') {
					target = lookup.findStatic(owner, name2, type2);
				} else {
					target = lookup.findSpecial(owner, name2, type2, owner);
				}
			}
			// A long parameter is added in the last position and ignored, so the handle matches a
			// call site type that ends with the key.
			return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * The first call for a slot that still holds a String loads the class by its decoded name and
	 * caches it. Later calls return the cached object cast to Class.
	 */
	private static Class loadClass(long k) {
		Class clazz = null;
		int index = ReflectiveBinder.decodeKey(k);
		Object obj = ReflectiveBinder.resolved[index];
		try {
			if (obj instanceof String) {
				clazz = Class.forName(ReflectiveBinder.decodedNames[index]);
				ReflectiveBinder.resolved[index] = clazz;
				return clazz;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return (Class) obj;
	}

	/**
	 * The decoded text holds a base-36 owner class key, a char 8 separator, the field name,
	 * another separator and a base-36 field type key. For example, "zz" parses to 35 * 36 + 35 =
	 * 1295.
	 */
	private static Field resolveField183(long k) {
		java.lang.reflect.Field ret = null;
		int intern = ReflectiveBinder.decodeKey(k);
		Object obj = ReflectiveBinder.resolved[intern];
		if (obj instanceof String) {
			Class clazz = null;
			String str = ReflectiveBinder.decodedNames[intern];
			int idx0 = 0;
			int idx1 = str.indexOf((char) 8);
			clazz = ReflectiveBinder.loadClass(Long.parseLong(str.substring(idx0, idx1), 36));
			idx0 = idx1 + 1;
			idx1 = str.indexOf((char) 8, idx0);
			String fieldName = str.substring(idx0, idx1);
			idx0 = idx1 + 1;
			Class fieldType = ReflectiveBinder.loadClass(Long.parseLong(str.substring(idx0), 36));
			Class c = clazz;
			// A field matches only by exact name and identical type. Each class is searched first,
			// then its interfaces recursively, then its superclass, stopping after
			// java.lang.Object.
			while ((ret = ReflectiveBinder.findFieldIn(c, fieldName, fieldType)) == null) {
				Class[] intf = null;
				if ((intf = c.getInterfaces()) != null) {
					for (int x = 0; x < intf.length; x++) {
						if ((ret = ReflectiveBinder.findFieldInInterfaces(intf[x], fieldName, fieldType)) != null) {
							break;
						}
					}
					if (ret != null) {
						break;
					}
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				// A null superclass sends the search on to a class loaded from a fixed key.
				if ((c = c.getSuperclass()) == null) {
					c = ReflectiveBinder.loadClass(217779044641576L);
				}
			}
			// Only a successful lookup replaces the slot's String, so a failed one is tried again
			// on the next call.
			if (ret != null) {
				ReflectiveBinder.resolved[intern] = ret;
				return ret;
			}
			StringBuffer declClass = new StringBuffer();
			declClass.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
			throw new RuntimeException(declClass.toString());
		}
		ret = (Field) obj;
		return ret;
	}

	private static java.lang.reflect.Field findFieldIn(Class clazz, String name, Class type) {
		for (java.lang.reflect.Field f : clazz.getDeclaredFields()) {
			if (!f.getName().equals(name)) continue;
			if (f.getType() != type) continue;
			return f;
		}
		return null;
	}

	/**
	 * Depth-first: the interface's own declared fields are searched first, then each
	 * super-interface in the order getInterfaces returns them.
	 */
	private static java.lang.reflect.Field findFieldInInterfaces(Class clazz, String nm, Class typ) {
		java.lang.reflect.Field f = null;
		if ((f = ReflectiveBinder.findFieldIn(clazz, nm, typ)) != null) {
			return f;
		}
		Class[] intf = clazz.getInterfaces();
		if (intf != null) {
			for (int x = 0; x < intf.length; x++) {
				if ((f = ReflectiveBinder.findFieldInInterfaces(intf[x], nm, typ)) != null) {
					return f;
				}
			}
		}
		return null;
	}

	@Override
	public double getHeight(){
		return 308.0;
	}

	// Decodes the encoded entry selected by the key once and caches the result in decodedNames.
	private static int decodeKey(long k) {
		// The slot index is taken from the top 18 bits; for k = 3L << 46 it is 3.
		int idx = (int) (k >>> 46);
		// A slot already decoded, or preset by initStrings3, returns at once without decoding
		// again.
		if (decodedNames[idx] != null) {
			return idx;
		}
		Object obj = resolved[idx];
		if (obj instanceof String) {
			int offset = 0;
			// A 6-bit selector from bits 42 to 47 picks an offset from a fixed table; any selector
			// above 62 uses the default case.
			int seg = (int) (k >>> 42 & 63L);
			switch (seg) {
				case 0: offset = 25; break;
				case 1: offset = 2; break;
				case 2: offset = 9; break;
				case 3: offset = 49; break;
				case 4: offset = 14; break;
				case 5: offset = 35; break;
				case 6: offset = 12; break;
				case 7: offset = 29; break;
				case 8: offset = 45; break;
				case 9: offset = 61; break;
				case 10: offset = 11; break;
				case 11: offset = 6; break;
				case 12: offset = 54; break;
				case 13: offset = 60; break;
				case 14: offset = 7; break;
				case 15: offset = 55; break;
				case 16: offset = 18; break;
				case 17: offset = 30; break;
				case 18: offset = 38; break;
				case 19: offset = 31; break;
				case 20: offset = 36; break;
				case 21: offset = 10; break;
				case 22: offset = 58; break;
				case 23: offset = 62; break;
				case 24: offset = 23; break;
				case 25: offset = 41; break;
				case 26: offset = 46; break;
				case 27: offset = 63; break;
				case 28: offset = 33; break;
				case 29: offset = 16; break;
				case 30: offset = 44; break;
				case 31: offset = 24; break;
				case 32: offset = 21; break;
				case 33: offset = 42; break;
				case 34: offset = 32; break;
				case 35: offset = 5; break;
				case 36: offset = 20; break;
				case 37: offset = 59; break;
				case 38: offset = 40; break;
				case 39: offset = 51; break;
				case 40: offset = 19; break;
				case 41: offset = 4; break;
				case 42: offset = 3; break;
				case 43: offset = 26; break;
				case 44: offset = 43; break;
				case 45: offset = 48; break;
				case 46: offset = 57; break;
				case 47: offset = 34; break;
				case 48: offset = 1; break;
				case 49: offset = 53; break;
				case 50: offset = 15; break;
				case 51: offset = 56; break;
				case 52: offset = 47; break;
				case 53: offset = 37; break;
				case 54: offset = 8; break;
				case 55: offset = 27; break;
				case 56: offset = 52; break;
				case 57: offset = 0; break;
				case 58: offset = 22; break;
				case 59: offset = 50; break;
				case 60: offset = 17; break;
				case 61: offset = 39; break;
				case 62: offset = 13; break;
				default: offset = 28; break;
			}
			// The key is six 7-bit groups read from the low 42 bits, highest group first. The
			// offset is subtracted and the result wrapped into 0 to 127; a group of 10 with offset
			// 25 gives 10 - 25 + 128 = 113.
			int[] o = new int[6];
			for (int x = 0; x < o.length; x++) {
				o[x] = (int) (k >>> 7 * (5 - x) & 0x7FL) - offset;
				if (o[x] < 0) o[x] = o[x] + 128;
			}
			char[] data = ((String) obj).toCharArray();
			for (int x = 0; x < data.length; x++) {
				int n = o[x % o.length];
				// The six key values repeat across the characters. The first zero key value stops
				// decoding and leaves the remaining characters as they are.
				if (n != 0) {
					data[x] = (char) ((int) data[x] ^ n);
				} else break;
			}
			ReflectiveBinder.decodedNames[idx] = new String(data);
		}
		return idx;
	}

	/**
	 * After the owner key and method name come base-36 type keys separated by char 8. All are
	 * loaded, the first c - 1 become the parameter types, and the last loaded one is the return
	 * type.
	 */
	private static Method resolveMethod185(long k) {
		java.lang.reflect.Method ret = null;
		int intern = ReflectiveBinder.decodeKey(k);
		Object obj = ReflectiveBinder.resolved[intern];
		if (obj instanceof String) {
			Class clazz = null;
			String str = ReflectiveBinder.decodedNames[intern];
			int idx0 = 0;
			int idx1 = str.indexOf((char) 8);
			clazz = ReflectiveBinder.loadClass(Long.parseLong(str.substring(idx0, idx1), 36));
			idx0 = idx1 + 1;
			idx1 = str.indexOf((char) 8, idx0);
			String methodName = str.substring(idx0, idx1);
			int c = -1;
			int ret2 = idx1;
			do {
				++c;
				++ret2;
			} while ((ret2 = str.indexOf((char) 8, ret2)) > -1);
			Class[] params = new Class[c - 1];
			int n = 0;
			Class returnClass = null;
			idx0 = idx1 + 1;
			for (n = 0; n < c; ++n) {
				idx1 = str.indexOf((char) 8, idx0);
				returnClass = ReflectiveBinder.loadClass(Long.parseLong(str.substring(idx0, idx1), 36));
				if (n < params.length) {
					params[n] = returnClass;
				}
				idx0 = idx1 + 1;
			}
			Class c2 = clazz;
			// The first pass searches declared methods up the superclass chain. A match needs the
			// same name, the identical return type, the same parameter count and identical
			// parameter types.
			while ((ret = ReflectiveBinder.findMethodIn(c2, methodName, returnClass, params.length, params)) == null) {
				if (c2.getName().equals("java.lang.Object")) {
					break;
				}
				if ((c2 = c2.getSuperclass()) != null) continue;
				ReflectiveBinder.loadClass(217779044641576L);
				break;
			}
			if (ret != null) {
				ReflectiveBinder.resolved[intern] = ret;
				return ret;
			}
			// Only when the class chain has no match does a second pass search the interfaces of
			// each class in the chain, depth-first.
			Class clazz3 = clazz;
			while (true) {
				Class[] intf = null;
				if ((intf = clazz3.getInterfaces()) != null) {
					for (int x = 0; x < intf.length; ++x) {
						if ((ret = ReflectiveBinder.findMethodInInterfaces2(intf[x], methodName, returnClass, params.length, params)) != null) {
							break;
						}
					}
					if (ret != null) {
						break;
					}
				}
				if (clazz3.getName().equals("java.lang.Object")) break;
				clazz3 = clazz3.getSuperclass();
				if (clazz3 != null) continue;
				clazz3 = ReflectiveBinder.loadClass(217779044641576L);
			}
			// The found Method is cached so later calls for this key skip the search; a failure
			// leaves the String in place.
			if (ret != null) {
				ReflectiveBinder.resolved[intern] = ret;
				return ret;
			}
			StringBuffer declClass = new StringBuffer();
			declClass.append("NoSuchMethodException in " + clazz.getName() + ' ' + returnClass.getName() + ' ' + methodName + '(');
			int x = 0;
			while (x < params.length) {
				declClass.append(params[x].getName());
				if (++x < params.length) {
					declClass.append(", ");
				}
			}
			declClass.append(')');
			throw new RuntimeException(declClass.toString());
		}
		ret = (Method) obj;
		return ret;
	}

	/**
	 * The parameter types are compared by identity, so a subtype or boxed type does not match.
	 */
	private static Method findMethodIn(Class clazz, String name, Class retType, int n, Class[] params) {
		for (java.lang.reflect.Method m : clazz.getDeclaredMethods()) {
			if (!m.getName().equals(name)) continue;
			if (m.getReturnType() != retType) continue;
			Class[] pparams = m.getParameterTypes();
			if (pparams.length != n) continue;
			int x = 0;
			while (true) {
				if (x >= n) return m;
				if (pparams[x] != params[x]) break;
				++x;
			}
		}
		return null;
	}

	private static Method findMethodInInterfaces2(Class clazz, String nm, Class result, int n, Class[] params) {
		Method m = null;
		if ((m = ReflectiveBinder.findMethodIn(clazz, nm, result, n, params)) != null) {
			return m;
		}
		Class[] intf = clazz.getInterfaces();
		if (intf != null) {
			for (int x = 0; x < intf.length; ++x) {
				if ((m = ReflectiveBinder.findMethodInInterfaces2(intf[x], nm, result, n, params)) != null) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Run from the static initialiser before any key is decoded. Slots 0, 2, 3 and 4 get String
	 * placeholders marking them as unresolved. Slot 1 starts as int.class with its text preset, so
	 * loadClass returns int.class without decoding or calling Class.forName.
	 */
	private static void initStrings3() {
		resolved[0] = "";
		resolved[1] = int.class;
		decodedNames[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	/**
	 * The same unchecked-cast rethrow as in CallLinkage. It lets bootstrapInvoke2 pass on whatever
	 * the linked member throws.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable x) throws T {
		throw (T) x;
	}

	/**
	 * Looks up, once, a static method of this class whose type from bootstrapType matches
	 * bootstrapInvoke2's parameters, and keeps it in cell 0. A lookup failure is stored and
	 * rethrown on every later call.
	 */
	private static MethodHandle bootstrapMethod() {
		CallLinkage cd = CallLinkage.cells.get(0);
		if (cd == null) try {
			cd = CallLinkage.keep(0, MethodHandles.lookup().findStatic(ReflectiveBinder.class, "", bootstrapType()), null);
		} catch (ReflectiveOperationException e) {
			cd = CallLinkage.keep(0, null, CallLinkage.failure(e));
		} catch (LinkageError le) {
			cd = CallLinkage.keep(0, null, le);
		}
		return (MethodHandle) cd.get();
	}

	private static MethodType bootstrapType() {
		Class[] pTypes = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, pTypes);
	}

	/**
	 * The call site is built once and kept in cell 1, with its target checked to have type (int,
	 * long) to String. invokeExact needs that exact type, and anything the target throws is
	 * rethrown unchanged.
	 */
	private static String invokeSite(int n, long k) {
		CallLinkage sk = CallLinkage.cells.get(1);
		if (sk == null) try {
			sk = CallLinkage.keep(1, CallLinkage.createCallSite(siteBootstrap(), MethodHandles.lookup(), "", stringType()), null);
		} catch (LinkageError le) {
			sk = CallLinkage.keep(1, null, le);
		}
		try {
			return (String) ((CallSite) sk.get()).getTarget().invokeExact(n, k);
		} catch (Throwable th) {
			throw CallLinkage.rethrow(th);
		}
	}

	/**
	 * Like bootstrapMethod, but uses cell 2 and the Lookup, String, MethodType to CallSite type
	 * from siteBootstrapType.
	 */
	private static MethodHandle siteBootstrap() {
		CallLinkage skm = CallLinkage.cells.get(2);
		if (skm == null) try {
			skm = CallLinkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveBinder.class, "", siteBootstrapType()), null);
		} catch (ReflectiveOperationException e) {
			skm = CallLinkage.keep(2, null, CallLinkage.failure(e));
		} catch (LinkageError le) {
			skm = CallLinkage.keep(2, null, le);
		}
		return (MethodHandle) skm.get();
	}

	private static MethodType siteBootstrapType() {
		Class[] pTypes = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, pTypes);
	}

	private static MethodType stringType() {
		Class[] pTypes = new Class[] { int.class, long.class };
		return MethodType.methodType(String.class, pTypes);
	}

	/**
	 * The label is produced by the lazily linked call site each time it is requested.
	 */
	@Override
	public String getLabel9(){
		return invokeSite(1339, 300615680265412L);
	}

	@Override
	public double getWidth(){
		return 30.0;
	}
}
