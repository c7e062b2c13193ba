/*
 * Resolves fields and methods from compact long keys and links them into mutable call sites as
 * method handles. decodeEntry turns a key into a slot of the shared static names and cache arrays.
 * The descriptor string in names gives a declaring class, a member name and type keys;
 * resolveField39 and resolveMethod39 search superclasses and interfaces for a match and then store
 * it in cache. makeCallSite installs a first target that passes the lookup, the site, text, type
 * and all call arguments to the handle from linkCallSite. bootstrap, which has that same shape,
 * builds the real handle, makes it the site's target and runs it once. Linkage keeps each lazily
 * linked helper or its linkage error.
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

public class DynamicLinker6 extends DynamicLinker5 {

	/**
	 * Descriptor strings per slot, filled by decodeEntry; it indexes the same five slots as cache.
	 */
	private static final String[] names = new String[5];
	/**
	 * Set for each instance from a string that linkString gets through a lazily linked call site;
	 * transform delegates to this invoker.
	 */
	private final Invoker invoker = newMethodRef(linkString(1675, 347853103681253L), false, LinkConfig.invokerType);

	/**
	 * Static and shared by every instance; the static initializer gives it three cells if it is
	 * still null.
	 */
	private static Cell[] slots;
	/**
	 * A slot holds a String while unresolved; classFor, resolveMethod39 and resolveField39 replace
	 * it with the Class, Method or Field they find, so later lookups skip the search.
	 */
	private static final Object[] cache = new Object[5];

	public static Cell[] getSlots() {
		return slots;
	}

	/**
	 * Looks only at methods declared directly on cls and requires the same name, the same return
	 * type and the same parameter types in order; it returns the first match or null. The inner
	 * loop returns once i reaches length with no mismatch, so with length 0 any same-named method
	 * with that return type and no parameters matches at once.
	 */
	private static Method findDeclaredMethod(Class cls, String name, Class returnType, int length, Class[] types) {
		Method[] declaredMethods = cls.getDeclaredMethods();
		Method test;
		Class[] paramTypes;
		for (Method m : declaredMethods) {
			if ((test = m).getName().equals(name) && test.getReturnType() == returnType && (paramTypes = test.getParameterTypes()).length == length) {
				for (int i = 0;; ++i) {
					if (i < length) {
						if (paramTypes[i] != types[i]) {
							break;
						}
					} else {
						return test;
					}
				}
			}
		}
		return null;
	}

	private Object transform(Object o) {
		return this.invoker.getObject(o);
	}

	/**
	 * Loads the class named by the decoded slot with Class.forName on first use and caches it; a
	 * slot already holding a Class is returned as is. A load failure becomes a RuntimeException
	 * that carries only the cause's text.
	 */
	private static Class classFor(long cn) {
		Class cls = null;
		int index = decodeEntry(cn);
		Object o = DynamicLinker6.cache[index];

		try {
			if (o instanceof String) {
				cls = Class.forName(names[index]);
				cache[index] = cls;
				return cls;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}

		cls = (Class) o;
		return cls;
	}

	public DynamicLinker6() {
		super(LinkConfig.linkerType);
	}

	// The first character of the text selects the kind of handle: field access or method call
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String text, MethodType methodType, long link) {
		MethodHandle handle = null;
		int c = text.charAt(0);

		Field field = null;
		Method method = null;
		try {
			Class returnType;
			// Four marker characters pick field handles: instance getter, instance setter, static
			// getter, static setter; every other character goes to the method branch.
			if (c == '\u00ef' || c == 'i' || c == 'w' || c == 'C') {
				field = resolveField39(link);
				returnType = field.getDeclaringClass();
				String name = field.getName();
				Class type = field.getType();
				if (c == '\u00ef') {
					handle = lookup.findGetter(returnType, name, type);
				} else if (c == 'i') {
					handle = lookup.findSetter(returnType, name, type);
				} else if (c == 'w') {
					handle = lookup.findStaticGetter(returnType, name, type);
				} else {
					handle = lookup.findStaticSetter(returnType, name, type);
				}
			} else {
				method = resolveMethod39(link);
				returnType = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// One marker gives a virtual call and another a static call; any other character
				// gives a special call with the declaring class as caller.
				if (c == '\u00aa') {
					handle = lookup.findVirtual(returnType, name, methodType2);
				} else if (c == '\u00f5') {
					handle = lookup.findStatic(returnType, name, methodType2);
				} else {
					handle = lookup.findSpecial(returnType, name, methodType2, returnType);
				}
			}

			// Inserts an ignored long parameter at the last position of the site's type, so the
			// handle also accepts the trailing key. For a getter (Foo)int and a site type
			// (Object,long)Object, offset is 1 and the result is (Foo,long)int.
			int offset = methodType.parameterCount() - 1;
			return MethodHandles.dropArguments(handle, offset, long.class);
		} catch (Exception ex) {
			// Names the member resolved before the failure, or " null " when resolution itself
			// threw.
			StringBuilder builder = new StringBuilder();
			builder.append(ex.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(ex.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * Tries cls first, then each superinterface depth first, and returns the first match or null;
	 * superclasses are not visited here.
	 */
	private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int length, Class[] types) {

		Method resolved = findDeclaredMethod(cls, name, returnType, length, types);
		if (resolved != null) {
			return resolved;
		} else {
			Class[] interfaces = cls.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Class c = interfaces[i];
					if ((resolved = findMethodInHierarchy(c, name, returnType, length, types)) != null) {
						break;
					}
				}
			}

			return resolved;
		}

	}

	/**
	 * Runs on a call through a site whose target is still the first one. The resolved handle is
	 * cast to the site's type and made the target, so later calls go straight to it; this call is
	 * answered by spreading the collected arguments into the uncast handle.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String text, MethodType methType, Object[] parameters) {
		try {
			Object p = parameters[parameters.length - 1];

			// The last argument must be the boxed long key; any other type fails the cast.
			MethodHandle handle = createHandle(lookup, callSite, text, methType, ((Long) p).longValue());
			MethodHandle cast = MethodHandles.explicitCastArguments(handle, methType);
			// The target is replaced before the handle runs, so the site stays linked even if this
			// first call throws.
			callSite.setTarget(cast);

			MethodHandle spread = handle.asSpreader(Object[].class, parameters.length);

			return spread.invoke(parameters);
		} catch (Throwable t) {
			// rethrow lets any Throwable, checked ones included, pass unchanged and unwrapped.
			throw rethrow(t);
		}
	}

	/**
	 * Same search order as findMethodInHierarchy: declared fields of cls, then superinterfaces
	 * depth first.
	 */
	private static Field findFieldInHierarchy(Class cls, String name, Class type) {
		Field test = findDeclaredField35(cls, name, type);
		if (test != null) {
			return test;
		} else {
			Class[] interfaces = cls.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Class c = interfaces[i];
					if ((test = findFieldInHierarchy(c, name, type)) != null) {
						break;
					}
				}
			}

			return test;
		}

	}

	/**
	 * The descriptor holds a base-36 class key, the method name, then one base-36 key per entry,
	 * each ending in a separator. With two parameters the tail has three entries, so length is 3,
	 * types gets 2 slots and the third entry becomes returnType.
	 */
	private static Method resolveMethod39(long cn) {
		int index;
		Object o = DynamicLinker6.cache[index = decodeEntry(cn)];
		if (!(o instanceof String)) {
			return (Method) o;
		} else {
			String s = names[index];
			// The separator is the character with code 8.
			int idx = s.indexOf(8);
			long value = Long.parseLong(s.substring(0, idx), 36);

			Class cls = classFor(value);
			Class ct = cls;
			Class clazz = cls;
			int cxd = idx + 1;
			idx = s.indexOf(8, cxd);
			String name = s.substring(cxd, idx);
			// Entries after the name: the parameter types, then the return type
			int length = 0;
			int start = idx + 1;
			cxd = start;

			Class[] types;
			for (idx = s.indexOf(8, cxd); idx > -1; idx = s.indexOf(8, cxd)) {
				++length;
				cxd = idx + 1;
			}

			// Requires at least the return-type entry; length minus one is the parameter count.
			types = new Class[length - 1];

			cxd = start;
			Class returnType = null;

			// Each entry is parsed into returnType, so after the loop it holds the last one; only
			// the first length minus one entries are also kept in types.
			for (int i = 0; i < length; ++i) {
				idx = s.indexOf(8, cxd);
				value = Long.parseLong(s.substring(cxd, idx), 36);
				returnType = classFor(value);
				if (i < length - 1) {
					types[i] = returnType;
				}

				cxd = idx + 1;
			}

			Method test;
			// First pass: declared methods of cls, then each superclass, ending after
			// java.lang.Object.
			do {
				if ((test = findDeclaredMethod(ct, name, returnType, length - 1, types)) != null) {
					cache[index] = test;
					return test;
				}

				if (!ct.getName().equals("java.lang.Object")) {
					ct = ct.getSuperclass();
					if (ct == null) {
						// When getSuperclass returns null, as for an interface, the class for this
						// fixed key is loaded through classFor and the first pass ends.
						classFor(247718369477613L);
						break;
					}
				} else {
					break;
				}
			} while (true);

			Class[] interfaces;
			// Second pass restarts at cls and, at each level, searches that class's interfaces
			// depth first; a null superclass continues from the fixed key's class, and the pass
			// ends after a class named java.lang.Object.
			do {
				if ((interfaces = clazz.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Class c = interfaces[i];
						if ((test = findMethodInHierarchy(c, name, returnType, length - 1, types)) != null) {
							// Storing the Method replaces the String in cache, so the next call
							// for this key returns it at once.
							cache[index] = test;
							return test;
						}
					}
				}

				if (!clazz.getName().equals("java.lang.Object")) {
					clazz = clazz.getSuperclass();
					if (clazz == null) {
						clazz = classFor(247718369477613L);
					}
				} else {
					break;
				}
			} while (true);

			// The message lists the owner, return type, name and comma-separated parameter types.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

			for (int i = 0; i < length - 1; ++i) {
				buffer.append(types[i].getName());
				if (i + 1 < length - 1) {
					buffer.append(", ");
				}
			}

			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
	}

	public static void setSlots(Cell[] cells) {
		slots = cells;
	}

	// The top bits of the key give the slot index, the next six bits pick the shift and
	// the low bits hold the xor key used to decode the stored string once
	private static int decodeEntry(long compressed) {
		int index;
		// Decoding runs at most once per slot: names must be empty there and cache must still hold
		// the String; the result stays in names.
		if (names[index = (int) (compressed >>> 46)] == null) {
			Object o = cache[index];
			if (o instanceof String) {
				int v = 7;
				// The six bits above bit 42 pick an offset from a fixed table; the value 63 has no
				// case and keeps the default 7.
				switch ((int) (compressed >>> 42 & 63L)) {
					case 0: {
						v = 50;
						break;
					}
					case 1: {
						v = 56;
						break;
					}
					case 2: {
						v = 46;
						break;
					}
					case 3: {
						v = 22;
						break;
					}
					case 4: {
						v = 23;
						break;
					}
					case 5: {
						v = 2;
						break;
					}
					case 6: {
						v = 17;
						break;
					}
					case 7: {
						v = 10;
						break;
					}
					case 8: {
						v = 48;
						break;
					}
					case 9: {
						v = 42;
						break;
					}
					case 10: {
						v = 11;
						break;
					}
					case 11: {
						v = 57;
						break;
					}
					case 12: {
						v = 1;
						break;
					}
					case 13: {
						v = 0;
						break;
					}
					case 14: {
						v = 54;
						break;
					}
					case 15: {
						v = 19;
						break;
					}
					case 16: {
						v = 27;
						break;
					}
					case 17: {
						v = 43;
						break;
					}
					case 18: {
						v = 51;
						break;
					}
					case 19: {
						v = 28;
						break;
					}
					case 20: {
						v = 60;
						break;
					}
					case 21: {
						v = 39;
						break;
					}
					case 22: {
						v = 34;
						break;
					}
					case 23: {
						v = 13;
						break;
					}
					case 24: {
						v = 25;
						break;
					}
					case 25: {
						v = 36;
						break;
					}
					case 26: {
						v = 30;
						break;
					}
					case 27: {
						v = 12;
						break;
					}
					case 28: {
						v = 31;
						break;
					}
					case 29: {
						v = 44;
						break;
					}
					case 30: {
						v = 20;
						break;
					}
					case 31: {
						v = 14;
						break;
					}
					case 32: {
						v = 3;
						break;
					}
					case 33: {
						v = 9;
						break;
					}
					case 34: {
						v = 21;
						break;
					}
					case 35: {
						v = 8;
						break;
					}
					case 36: {
						v = 29;
						break;
					}
					case 37: {
						v = 49;
						break;
					}
					case 38: {
						v = 53;
						break;
					}
					case 39: {
						v = 24;
						break;
					}
					case 40: {
						v = 18;
						break;
					}
					case 41: {
						v = 41;
						break;
					}
					case 42: {
						v = 6;
						break;
					}
					case 43: {
						v = 4;
						break;
					}
					case 44: {
						v = 61;
						break;
					}
					case 45: {
						v = 16;
						break;
					}
					case 46: {
						v = 40;
						break;
					}
					case 47: {
						v = 52;
						break;
					}
					case 48: {
						v = 33;
						break;
					}
					case 49: {
						v = 63;
						break;
					}
					case 50: {
						v = 26;
						break;
					}
					case 51: {
						v = 5;
						break;
					}
					case 52: {
						v = 45;
						break;
					}
					case 53: {
						v = 47;
						break;
					}
					case 54: {
						v = 58;
						break;
					}
					case 55: {
						v = 37;
						break;
					}
					case 56: {
						v = 15;
						break;
					}
					case 57: {
						v = 62;
						break;
					}
					case 58: {
						v = 59;
						break;
					}
					case 59: {
						v = 55;
						break;
					}
					case 60: {
						v = 32;
						break;
					}
					case 61: {
						v = 38;
						break;
					}
					case 62: {
						v = 35;
						break;
					}
				}

				int l = v;
				int[] operators = new int[6];
				int i;
				int value;
				// Takes six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, and subtracts
				// the offset modulo 128. A group of 5 with offset 10 gives 5 minus 10 plus 128,
				// which is 123.
				for (i = 0; i < operators.length; ++i) {
					value = (int) (compressed >>> 7 * (5 - i) & 127L) - l;
					if (value < 0) {
						value += 128;
					}

					operators[i] = value;
				}

				char[] chars = ((String) o).toCharArray();
				// Characters are xored with the six values in turn; a zero value stops the loop
				// and leaves the rest of the string as stored.
				for (i = 0; i < chars.length; ++i) {
					value = operators[i % operators.length];
					if (value == 0) {
						break;
					}

					chars[i] ^= value;
				}

				// cache keeps its String, so the resolvers still treat the slot as unresolved.
				names[index] = new String(chars);
			}
		}

		return index;
	}

	/**
	 * The first target gathers every argument into an Object[], puts the lookup, this site, text
	 * and methodType in front, and is cast back to methodType. A failure is rethrown with the text
	 * and type in the message and the cause attached.
	 */
	private static CallSite makeCallSite(MethodHandles.Lookup lookup, String text, MethodType methodType) {

		MutableCallSite callSite = new MutableCallSite(methodType);
		try {
			MethodHandle handle = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkCallSite().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, callSite, text, methodType), methodType);
			callSite.setTarget(handle);
			return callSite;
		} catch (Exception ex) {
			StringBuilder builder = new StringBuilder();
			builder.append("").append(" : ").append(text).append(" : ").append(methodType.toString());
			throw new RuntimeException(builder.toString(), ex);
		}
	}

	/**
	 * Slots 0, 2, 3 and 4 start with a String, so they count as unresolved; slot 1 is already a
	 * resolved class and gets its name directly, so decodeEntry never decodes it.
	 */
	private static void initNames2() {

		cache[0] = "";

		DynamicLinker6.cache[1] = int.class;
		names[1] = "java/lang/Integer";

		cache[2] = "";

		cache[3] = "";

		cache[4] = "";

	}

	/**
	 * Static bridge to the private transform of a given instance.
	 */
	static Object transformVia(DynamicLinker6 parent, Object o) {
		return parent.transform(o);
	}

	/**
	 * Matches only fields declared directly on cls, by name and exact type; returns the first
	 * match or null.
	 */
	private static Field findDeclaredField35(Class cls, String name, Class type) {
		Field[] declaredFields = cls.getDeclaredFields();
		for (Field field : declaredFields) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}

		return null;
	}

	/**
	 * The descriptor holds a base-36 class key, the field name and a base-36 type key that runs to
	 * the end of the string, with no trailing separator.
	 */
	private static Field resolveField39(long cn) {
		int index;
		Object o = DynamicLinker6.cache[index = decodeEntry(cn)];
		if (!(o instanceof String)) {
			return (Field) o;
		} else {
			String s = names[index];

			int idx = s.indexOf(8);
			long value = Long.parseLong(s.substring(0, idx), 36);

			Class cls = classFor(value);
			Class ct = cls;
			int cxd = idx + 1;
			idx = s.indexOf(8, cxd);
			String name = s.substring(cxd, idx);
			String type = s.substring(idx + 1);
			Class clazz = cls;
			Class ct2 = classFor(Long.parseLong(type, 36));

			Field test;
			// At each level: declared fields, then interfaces depth first, then the superclass. A
			// null superclass continues from the fixed key's class, and finding no match in
			// java.lang.Object throws.
			do {
				if ((test = findDeclaredField35(clazz, name, ct2)) != null) {
					cache[index] = test;
					return test;
				}

				Class[] interfaces = clazz.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Class c = interfaces[i];
						if ((test = findFieldInHierarchy(c, name, ct2)) != null) {
							cache[index] = test;
							return test;
						}
					}
				}

				if (!clazz.getName().equals("java.lang.Object")) {
					clazz = clazz.getSuperclass();
					if (clazz == null) {
						clazz = classFor(247718369477613L);
					}
				} else {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(ct.getName()).append(' ').append(ct2.getName()).append(' ').append(name);
					throw new RuntimeException(buffer.toString());
				}
			} while (true);
		}
	}

	/**
	 * The cast to T is erased, so any Throwable leaves unchecked; the RuntimeException return type
	 * lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
		throw (T) cause;
	}

	/**
	 * Links cell 0 once by running the bootstrap handle with stringType, then calls the site's
	 * target with index and key and returns its string. A LinkageError from linking stays in cell
	 * 0, and get rethrows it on this call and on every later one.
	 */
	private static String linkString(int index, long cn1) {
		Linkage link1 = Linkage.linkages.get(0);
		if (link1 == null) {
			try {
				link1 = Linkage.keep(0, Linkage.site(linkBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError err) {
				link1 = Linkage.keep(0, null, err);
			}
		}

		try {
			CallSite callSite = (CallSite) link1.get();
			// invokeExact needs the exact type (int,long)String, which the int and long arguments
			// and the String cast give.
			String string = (String) callSite.getTarget().invokeExact(index, cn1);
			return string;
		} catch (Throwable t2) {
			throw Linkage.pass(t2);
		}
	}

	/**
	 * Cell 1 keeps the bootstrap handle; a reflective failure is first turned into a LinkageError
	 * by failure.
	 */
	private static MethodHandle linkBootstrap() {
		Linkage link1 = Linkage.linkages.get(1);
		if (link1 == null) {
			try {
				link1 = Linkage.keep(1, MethodHandles.lookup().findStatic(DynamicLinker6.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException err) {
				link1 = Linkage.keep(1, null, Linkage.failure(err));
			} catch (LinkageError err) {
				link1 = Linkage.keep(1, null, err);
			}
		}

		return (MethodHandle) link1.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] ptypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, ptypes);
	}

	private static MethodType stringType() {
		Class<?>[] ptypes = { int.class, long.class };
		return MethodType.methodType(String.class, ptypes);
	}

	/**
	 * Cell 2 keeps the handle that makeCallSite's first targets call; its type, callSiteType, has
	 * bootstrap's parameter and return types.
	 */
	private static MethodHandle linkCallSite() {
		Linkage link1 = Linkage.linkages.get(2);
		if (link1 == null) {
			try {
				link1 = Linkage.keep(2, MethodHandles.lookup().findStatic(DynamicLinker6.class, "", callSiteType()), null);
			} catch (ReflectiveOperationException err) {
				link1 = Linkage.keep(2, null, Linkage.failure(err));
			} catch (LinkageError err) {
				link1 = Linkage.keep(2, null, err);
			}
		}

		return (MethodHandle) link1.get();
	}

	private static MethodType callSiteType() {
		Class<?>[] ptypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, ptypes);
	}

	// Lazily linked value or the linkage error to rethrow, one per cell
	private static final class Linkage {

		/**
		 * Cell 0 holds the string call site, cell 1 the bootstrap handle, cell 2 the call-site
		 * handle.
		 */
		static final AtomicReferenceArray<Linkage> linkages = new AtomicReferenceArray<Linkage>(3);

		final LinkageError error;

		final Object value;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first store win; a racing caller gets the winner's entry
		 * back, so all threads see the same value or error.
		 */
		static Linkage keep(int index, Object value, LinkageError err) {
			linkages.compareAndSet(index, null, new Linkage(value, err));
			return linkages.get(index);
		}

		/**
		 * Either throws the kept error or returns the value; the two are never both set by the
		 * callers shown.
		 */
		Object get() {
			if (error != null) {
				throw error;
			} else {
				return value;
			}
		}

		/**
		 * Same unchecked pass-through as rethrow.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}

		/**
		 * args[2] must be the expected MethodType: a non-CallSite result or a target of another
		 * type is rejected. Errors pass through as they are; any other Throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object resolved = bootstrap.invokeWithArguments(args);
				if (!(resolved instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) resolved).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				} else {
					return resolved;
				}
			} catch (Error err) {
				throw err;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Needs at least two parameters with Lookup first; the result goes through identity on the
		 * class in args[2], so invoke converts it to that type or fails.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
				}
			} catch (Error err) {
				throw err;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
		 * NoSuchField exceptions map to the matching error and anything else to
		 * IncompatibleClassChangeError, with the cause, or the exception itself, as cause.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			} else {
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

				error.initCause(ex.getCause() == null ? ex : ex.getCause());
				return error;
			}
		}
	}

	static {
		// Seeds cache and names before any lookup reads them.
		initNames2();
		if (getSlots() == null) {
			setSlots(new Cell[3]);
		}
	}
}
