/*
 * Turns a packed long reference into a reflected Class, Method or Field and links it into a
 * mutable call site. The call site first points at bootstrap, which uses resolveHandle to build a
 * getter, setter or invoker handle, retargets the site at it, and then runs it. References are
 * resolved through decodeIndex, which builds the entry's text in names once. resolveClass,
 * resolveMethod and resolveField then replace that slot in cache with the resolved object.
 * LinkageCell holds each lazily looked-up handle or call site, or the LinkageError hit while
 * building it, in one shared slot per kind.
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

class NameMatcher extends TypeMatcher<StringPair> {

	final Host owner;

	/**
	 * Per-slot resolution state: a String entry means the slot is not resolved yet, and after
	 * resolution it holds the Class, Method or Field so later lookups skip reflection.
	 */
	private static final Object[] cache = new Object[5];
	/**
	 * Decoded text for each slot, filled at most once by decodeIndex and read by the resolve
	 * methods.
	 */
	private static final String names[] = new String[5]; 

	static {
		initStrings();
	}

	/**
	 * Runs on the first call through a site built by makeCallSite, with the call's own arguments
	 * collected into args, whose last element is the packed reference.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, Object[] args) {
		long index = (Long) args[args.length - 1];
		try {
			MethodHandle target = resolveHandle(lookup, callSite, name, methodType, index);
			// Retargets the site so later calls go straight to the resolved member and no longer
			// pass through bootstrap.
			callSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));
			// The first call still needs its result, so the resolved handle is also invoked here
			// with the same arguments spread back out.
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The first character of name selects the kind of access, and index selects the member through
	 * resolveField or resolveMethod.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, long index) {
		char bytecode = name.charAt(0);
		Method method = null;
		Field field = null;
		MethodHandle mh;
		try {
			// These four characters select field access: instance getter, instance setter, static
			// getter and static setter, in that order below.
			if (bytecode == 'X' || bytecode == 'ê' || bytecode == 'ÿ' || bytecode == 'Ê') {
				field = resolveField(index);
				Class<?> declaringClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				if (bytecode == 'X')
					mh = lookup.findGetter(declaringClass, fieldName, fieldType);
				else if (bytecode == 'ê')
					mh = lookup.findSetter(declaringClass, fieldName, fieldType);
				else
					mh = (bytecode == 'ÿ') ? lookup.findStaticGetter(declaringClass, fieldName, fieldType) : lookup.findStaticSetter(declaringClass, fieldName, fieldType);
			} else {
				method = resolveMethod(index);
				Class<?> declaringClass = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// 'u' gives a virtual call and 'M' a static one; any other character gives a
				// special (non-virtual) call, with the declaring class as caller.
				if (bytecode == 'u')
					mh = lookup.findVirtual(declaringClass, methodName, mt);
				else if (bytecode == 'M')
					mh = lookup.findStatic(declaringClass, methodName, mt);
				else
					mh = lookup.findSpecial(declaringClass, methodName, mt, declaringClass);
			}
			// The call site's last parameter is the long reference, so a long is dropped at that
			// position and the member handle never receives it.
			mh = MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);
			return mh;
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			// The message carries the exception class, whichever member was already resolved (or "
			// null "), and the exception text.
			sb.append(e.getClass().getName()).append(" : ").append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Returns the slot for a packed reference and, on first use of a String slot, builds
	 * names[slot] by XORing that string's characters with a key taken from the reference's bits.
	 */
	private static int decodeIndex(long index) {
		// The top 18 bits give the slot number.
		int i = (int) (index >>> 46L);
		// A slot is decoded once: a filled names entry, or a cache entry that is no longer a
		// String, is returned unchanged.
		if (names[i] != null)
			return i;
		Object name = cache[i];
		if (!(name instanceof String))
			return i;
		// Bits 42 to 47 choose one of 64 cases in the switch, and the chosen value is subtracted
		// from each key group below.
		int xor = (int) (index >>> 42L & 63L);
		int[] correction = new int[6];
		switch (xor) {
		case 0:
			xor = 56;
			break;
		case 1:
			xor = 5;
			break;
		case 2:
			xor = 57;
			break;
		case 3:
			xor = 8;
			break;
		case 4:
			xor = 63;
			break;
		case 5:
			xor = 62;
			break;
		case 6:
			xor = 19;
			break;
		case 7:
			xor = 37;
			break;
		case 8:
			xor = 29;
			break;
		case 9:
			xor = 17;
			break;
		case 10:
			xor = 27;
			break;
		case 11:
			xor = 59;
			break;
		case 12:
			xor = 16;
			break;
		case 13:
			xor = 15;
			break;
		case 14:
			xor = 11;
			break;
		case 15:
			xor = 31;
			break;
		case 16:
			xor = 28;
			break;
		case 17:
			xor = 61;
			break;
		case 18:
			xor = 20;
			break;
		case 19:
			xor = 23;
			break;
		case 20:
			xor = 25;
			break;
		case 21:
			xor = 24;
			break;
		case 22:
			xor = 46;
			break;
		case 23:
			xor = 4;
			break;
		case 24:
			xor = 45;
			break;
		case 25:
			xor = 10;
			break;
		case 26:
			xor = 21;
			break;
		case 27:
			xor = 42;
			break;
		case 28:
			xor = 43;
			break;
		case 29:
			xor = 22;
			break;
		case 30:
			xor = 39;
			break;
		case 31:
			xor = 9;
			break;
		case 32:
			xor = 32;
			break;
		case 33:
			xor = 51;
			break;
		case 34:
			xor = 34;
			break;
		case 35:
			xor = 30;
			break;
		case 36:
			xor = 48;
			break;
		case 37:
			xor = 54;
			break;
		case 38:
			xor = 53;
			break;
		case 39:
			xor = 58;
			break;
		case 40:
			xor = 13;
			break;
		case 41:
			xor = 49;
			break;
		case 42:
			xor = 44;
			break;
		case 43:
			xor = 14;
			break;
		case 44:
			xor = 1;
			break;
		case 45:
			xor = 47;
			break;
		case 46:
			xor = 33;
			break;
		case 47:
			xor = 55;
			break;
		case 48:
			xor = 7;
			break;
		case 49:
			xor = 60;
			break;
		case 50:
			xor = 6;
			break;
		case 51:
			xor = 2;
			break;
		case 52:
			xor = 35;
			break;
		case 53:
			xor = 3;
			break;
		case 54:
			xor = 26;
			break;
		case 55:
			xor = 40;
			break;
		case 56:
			xor = 50;
			break;
		case 57:
			xor = 0;
			break;
		case 58:
			xor = 36;
			break;
		case 59:
			xor = 18;
			break;
		case 60:
			xor = 38;
			break;
		case 61:
			xor = 41;
			break;
		case 62:
			xor = 12;
			break;
		default:
			xor = 52;
			break;
		}
		// The low 42 bits split into six 7-bit groups, highest group first.
		for (int j = 0; j < 6; j++)
			correction[j] = (int) (index >>> 7 * (5 - j) & 0x7FL) - xor;
		// Negative differences wrap into 0..127; for example a group of 3 minus a chosen value of
		// 10 gives -7, which becomes 121.
		for (int k = 0; k < correction.length; k++) {
			if (correction[k] < 0)
				correction[k] = correction[k] + 128;
		}
		char[] c = ((String) name).toCharArray();
		for (int m = 0; m < c.length; m++) {
			int j = correction[m % correction.length];
			// A zero key value ends decoding, and the characters from that point on are kept as
			// they are.
			if (j == 0)
				break;
			c[m] = (char) (c[m] ^ j);
		}

		// Storing the result makes every later call for this slot take the early return.
		names[i] = String.valueOf(c);
		return i;
	}

	/**
	 * Looks in the class's own declared methods, then depth-first through its interfaces and their
	 * super-interfaces, and returns the first match or null.
	 */
	private static Method findMethodDeep(Class<?> declaringClass, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypeArray) {
		Method result = findDeclaredMethod(declaringClass, methodName, returnType, paramCount, paramTypeArray);
		if (result != null)
			return result;
		Class<?>[] extended = declaringClass.getInterfaces();
		if (extended != null) {
			for (int i = 0; i < extended.length; i++) {
				result = findMethodDeep(extended[i], methodName, returnType, paramCount, paramTypeArray);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	/**
	 * A match needs the same name, the identical return type and identical parameter classes in
	 * order; subtypes do not count.
	 */
	private static Method findDeclaredMethod(Class<?> declaringClass, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypeArray) {
		Method[] mArray = declaringClass.getDeclaredMethods();
		for (Method candidate : mArray) {
			if (!candidate.getName().equals(methodName) || candidate.getReturnType() != returnType)
				continue;
			Class<?>[] arrayOfClass = candidate.getParameterTypes();
			if (arrayOfClass.length != paramCount)
				continue;
			boolean bool = true;
			for (int k = 0; k < paramCount; k++) {
				if (arrayOfClass[k] != paramTypeArray[k]) {
					bool = false;
					break;
				}
			}
			if (bool)
				return candidate;
		}
		return null;
	}

	/**
	 * Matches on name and the identical field type.
	 */
	private static Field findDeclaredField(Class<?> declaringClass, String methodName, Class<?> returnType) {
		Field[] mArray = declaringClass.getDeclaredFields();
		for (Field candidate : mArray) {
			if (candidate.getName().equals(methodName) && candidate.getType() == returnType)
				return candidate;
		}
		return null;
	}

	private static Field findFieldDeep(Class<?> declaringClass, String methodName, Class<?> returnType) {
		Field result = findDeclaredField(declaringClass, methodName, returnType);
		if (result != null)
			return result;
		Class<?>[] extended = declaringClass.getInterfaces();
		if (extended != null) {
			for (int i = 0; i < extended.length; i++) {
				result = findFieldDeep(extended[i], methodName, returnType);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	/**
	 * Builds a call site whose first target collects every argument into an Object[] and calls
	 * bootstrap with lookup, the site itself, name and type in front, so the first invocation
	 * relinks it.
	 */
	private static CallSite makeCallSite(MethodHandles.Lookup lookup, String name, MethodType mt) {
		MutableCallSite callSite = new MutableCallSite(mt);
		try {
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, mt.parameterCount()), 0, new Object[] { lookup, callSite, name, mt }), mt));
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name+ " : " +  mt.toString(), e);
		}
		return callSite;
	}

	/**
	 * Slot 1 starts already resolved to int.class with its names entry set, so decodeIndex and
	 * resolveClass leave it as it is; the other slots hold Strings.
	 */
	private static void initStrings() {
		cache[0] = "";
		cache[1] = int.class;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Loads the class named by the slot's decoded text on first use and caches the Class; any load
	 * failure becomes a RuntimeException with the original's text.
	 */
	private static Class<?> resolveClass(long classRef) {
		int cacheIndex = decodeIndex(classRef);
		Object object = cache[cacheIndex];
		try {
			if (object instanceof String)
				cache[cacheIndex] = (object = Class.forName(names[cacheIndex]));
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class<?>) object;
	}

	NameMatcher(Host host, Class type) {
		super(type);
		this.owner = host;
	}

	@Override
	public boolean matches(StringPair p) {
		// Compares against the String produced by the call site that callSiteString links on first
		// use.
		return p.getName().equals(callSiteString(6532, 301595224304542L));
	}

	/**
	 * The decoded entry is '\b'-separated: a base-36 class reference, the method name, then type
	 * references each ended by '\b', the last one being the return type; for example
	 * "C\bm\bA\bB\bR\b" gives parameters A and B and return type R.
	 */
	private static Method resolveMethod(long methodRef) {
		int cacheIndex = decodeIndex(methodRef);
		Object object = cache[cacheIndex];
		if (object instanceof String) {
			String entryName = names[cacheIndex];
			int separatorIndex1 = entryName.indexOf('\b');
			long classRef = Long.parseLong(entryName.substring(0, separatorIndex1), 36);
			Class<?> declaringClass = resolveClass(classRef);
			int separatorIndex2 = entryName.indexOf('\b', separatorIndex1 + 1);
			String methodName = entryName.substring(separatorIndex1 + 1, separatorIndex2);
			// Counts the '\b' characters after the name, which equals the number of type
			// references; in the example above that is 3, so paramCount is 2.
			int separatorCount = -1;
			int start = separatorIndex2;
			do {
				separatorCount++;
				start++;
			} while ((start = entryName.indexOf('\b', start)) > -1);
			int paramCount = separatorCount - 1;
			Class<?>[] paramTypeArray = new Class<?>[paramCount];
			Class<?> returnType = null;
			start = separatorIndex2 + 1;
			for (int i = 0; i < separatorCount; i++) {
				int end = entryName.indexOf('\b', start);
				classRef = Long.parseLong(entryName.substring(start, end), 36);
				returnType = resolveClass(classRef);
				if (i < paramCount)
					paramTypeArray[i] = returnType;
				start = end + 1;
			}
			// Declared methods along the superclass chain are tried first, up to java.lang.Object.
			Class<?> currentClass = declaringClass;
			while (true) {
				Method candidate = findDeclaredMethod(currentClass, methodName, returnType, paramCount, paramTypeArray);
				if (candidate != null) {
					cache[cacheIndex] = candidate;
					return candidate;
				}
				if (currentClass.getName().equals("java.lang.Object"))
					break;
				// a hierarchy without a superclass still resolves the fallback class reference
				if ((currentClass = currentClass.getSuperclass()) == null) {
					resolveClass(217159614816872L);
					break;
				}
			}
			// Only when no class in the chain declares the method are their interfaces searched,
			// nearest class first.
			currentClass = declaringClass;
			while (true) {
				Class<?>[] extended = currentClass.getInterfaces();
				if (extended != null) {
					for (int i = 0; i < extended.length; i++) {
						Method candidate = findMethodDeep(extended[i], methodName, returnType, paramCount, paramTypeArray);
						if (candidate != null) {
							cache[cacheIndex] = candidate;
							return candidate;
						}
					}
				}
				if (currentClass.getName().equals("java.lang.Object"))
					break;
				// a hierarchy without a superclass continues from the fallback class
				if ((currentClass = currentClass.getSuperclass()) == null)
					currentClass = resolveClass(217159614816872L);
			}
			// The message spells out the requested signature so the failed lookup can be
			// identified.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
			for (int j = 0; j < paramCount; j++) {
				sb.append(paramTypeArray[j].getName());
				if (j + 1 < paramCount)
					sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) object;
	}

	/**
	 * The decoded entry holds a base-36 class reference, the field name and a base-36 type
	 * reference, split by '\b'; at each level of the superclass chain the declared fields are
	 * checked before that class's interfaces.
	 */
	private static Field resolveField(long fieldRef) {
		int cacheIndex = decodeIndex(fieldRef);
		Object object = cache[cacheIndex];
		if (object instanceof String) {
			String entryName = names[cacheIndex];
			int separatorIndex1 = entryName.indexOf('\b');
			long classRef = Long.parseLong(entryName.substring(0, separatorIndex1), 36);
			Class<?> declaringClass = resolveClass(classRef);
			int separatorIndex2 = entryName.indexOf('\b', separatorIndex1 + 1);
			String fieldName = entryName.substring(separatorIndex1 + 1, separatorIndex2);
			// The type reference runs to the end of the entry, with no trailing separator.
			classRef = Long.parseLong(entryName.substring(separatorIndex2 + 1), 36);
			Class<?> fieldType = resolveClass(classRef);
			Class<?> currentClass = declaringClass;
			while (true) {
				Field field = findDeclaredField(currentClass, fieldName, fieldType);
				if (field != null) {
					cache[cacheIndex] = field;
					return field;
				}
				Class<?>[] extended = currentClass.getInterfaces();
				if (extended != null) {
					for (int i = 0; i < extended.length; i++) {
						field = findFieldDeep(extended[i], fieldName, fieldType);
						if (field != null) {
							cache[cacheIndex] = field;
							return field;
						}
					}
				}
				if (currentClass.getName().equals("java.lang.Object"))
					break;
				currentClass = currentClass.getSuperclass();
				// a hierarchy without a superclass continues from the fallback class
				if (currentClass == null)
					currentClass = resolveClass(217159614816872L);
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
			throw new RuntimeException(sb.toString());
		}
		return (Field) object;
	}

	/**
	 * Throws any Throwable, checked ones included, without declaring it; the return type only lets
	 * callers write "throw rethrow(e)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Looks up the static handle matching bootstrapType once and keeps it in cell 0; a lookup
	 * failure is kept as a LinkageError and thrown again on every later call.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null)
			try {
				cell = LinkageCell.keep(0, MethodHandles.lookup().findStatic(NameMatcher.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = LinkageCell.keep(0, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(0, null, error);
			}
		return (MethodHandle)cell.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] p = new Class<?>[5];
		p[0] = MethodHandles.Lookup.class;
		p[1] = MutableCallSite.class;
		p[2] = String.class;
		p[3] = MethodType.class;
		p[4] = Object[].class;
		return MethodType.methodType(Object.class, p);
	}

	/**
	 * Links a call site of type (int, long) to String once through the handle from stringHandle
	 * and keeps it in cell 1, then calls its current target with both arguments.
	 */
	private static String callSiteString(int p, long constantRef) {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null)
			try {
				cell = LinkageCell.keep(1, LinkageCell.site(stringHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(1, null, error);
			}
		try {
			// invokeExact needs the cast and argument types to match stringType exactly, which
			// LinkageCell.site has checked.
			return (String)((CallSite)cell.get()).getTarget().invokeExact(p, constantRef);
		} catch (Throwable error) {
			throw LinkageCell.pass(error);
		}
	}

	private static MethodHandle stringHandle() {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null)
			try {
				cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(NameMatcher.class, "", stringBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(2, null, error);
			}
		return (MethodHandle)cell.get();
	}

	private static MethodType stringBootstrapType() {
		Class<?>[] p = new Class<?>[3];
		p[0] = MethodHandles.Lookup.class;
		p[1] = String.class;
		p[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, p);
	}

	private static MethodType stringType() {
		Class<?>[] p = new Class<?>[2];
		p[0] = int.class;
		p[1] = long.class;
		return MethodType.methodType(String.class, p);
	}

	/**
	 * One immutable entry per lazily built value: either the value or the LinkageError raised
	 * while building it.
	 */
	private static final class LinkageCell {

		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(3);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int kind, Object value, LinkageError error) {
			// compareAndSet lets only the first stored cell win, so threads racing here all return
			// the same cell, even if their own attempt had a different outcome.
			cells.compareAndSet(kind, null, new LinkageCell(value, error));
			return cells.get(kind);
		}

		/**
		 * A stored error is thrown on every access, so a failed link keeps failing the same way.
		 */
		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		/**
		 * The bootstrap result must be a CallSite whose target type equals the requested type in
		 * arguments[2]; Errors pass through and other Throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				CallSite callSite = (CallSite)result;
				if (!callSite.getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * Requires a bootstrap whose first parameter is a Lookup and that has at least two
		 * parameters; the result is converted to the Class in arguments[2] through an identity
		 * handle.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Object value = bootstrap.invokeWithArguments(arguments);
				Class<?> type = (Class<?>)arguments[2];
				return MethodHandles.identity(type).invoke(value);
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception maps to the matching
		 * LinkageError subtype, defaulting to IncompatibleClassChangeError, with the original
		 * cause or the exception itself as cause.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError)
				return (LinkageError)error.getCause();
			LinkageError result = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException)
				result = new IllegalAccessError(error.getMessage());
			if (error instanceof NoSuchMethodException)
				result = new NoSuchMethodError(error.getMessage());
			if (error instanceof NoSuchFieldException)
				result = new NoSuchFieldError(error.getMessage());
			result.initCause((error.getCause() == null) ? (Throwable)error : error.getCause());
			return result;
		}

		/**
		 * Same unchecked rethrow as rethrow, for use inside this nested class.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T)error;
		}
	}
}
