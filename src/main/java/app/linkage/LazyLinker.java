/*
 * Links field and method accesses at invokedynamic call sites on their first call. bootstrap5
 * gives each MutableCallSite a target that collects the call's arguments and routes them to a
 * handle shaped like bootstrapInvoke. bootstrapInvoke reads a long key from the last argument,
 * resolves the member and replaces the site target, so later calls go straight to that member.
 * Members come from two parallel static pools: resolved holds encoded text or the resolved Class,
 * Field or Method, and decoded holds the text decodeIndex produces. The MH cells hold, at most
 * once each, the helper call site and handles that decodeString and bootstrap5 use, or the linkage
 * error raised while building them.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Linker that resolves fields and methods from an encoded constant pool
 * through invokedynamic call sites, linking each site on its first call.
 */
public class LazyLinker extends DynamicLinker5 {

	/**
	 * Static array reached only through setStrings and getStrings; the static initializer replaces
	 * it with a new four-element array only when it is already non-null.
	 */
	private static String[] strings;
	/**
	 * Built once per instance in the constructor; readValue, and readFloat through it, read a
	 * float from a target by way of this Invoker.
	 */
	private final Invoker reader;

	/**
	 * Slot i holds the encoded text of pool entry i until a resolver replaces it with a Class,
	 * Field or Method; every resolver here treats "instanceof String" as "not yet resolved" and
	 * stores its result back into the slot.
	 */
	private static final Object[] resolved;
	/**
	 * Decoded text per slot, written by decodeIndex; a non-null entry makes decodeIndex return at
	 * once, so each slot is decoded at most once.
	 */
	private static final String[] decoded;

	public LazyLinker() {
		super(Strings.getString(2942));
		// The reader is created from text that decodeString returns for pool string 2943 and the
		// given key, with float.class passed to newMethodRef.
		reader = newMethodRef(decodeString(2943, 345169873595694L), false, float.class);
	}

	// Method to invoke from <clinit>
	public static void setStrings(String[] strings) {
		LazyLinker.strings = strings;
	}

	private float readValue(Object target) {
		return reader.getFloat(target);
	}

	static float readFloat(LazyLinker access, Object target) {
		// Static entry point that forwards to the private readValue of the given instance.
		return access.readValue(target);
	}

	public static String[] getStrings() {
		return strings;
	}

	private static Class resolveClass30(long idx) {
		Class result = null;
		// decodeIndex both picks the slot from the key's top bits and makes sure decoded[cp] is
		// filled before it is read below.
		int cp = decodeIndex(idx);
		Object obj = resolved[cp];
		try {
			if (obj instanceof String) {
				// The class is loaded by its decoded name and cached in the slot, so later calls
				// take the cast path below without loading again; a failure becomes a
				// RuntimeException carrying only e.toString(), with no cause attached.
				result = Class.forName(decoded[cp]);
				resolved[cp] = result;
				return result;
			}
		} catch (Exception e) {
			RuntimeException e2 = new RuntimeException(e.toString());
			throw e2;
		}
		// A slot that is no longer a String is taken to hold a Class; any other type fails the
		// cast.
		result = (Class) obj;
		return result;
	}

	private static Field findDeclaredField29(Class cls, String fieldName,

	Class fieldType) {
		// Name and type must both match, the type by identity, so a same-named field of another
		// type is skipped; null means no declared field matched.
		Field[] fields = cls.getDeclaredFields();
		for (Field field : fields) {
			String name = field.getName();
			if (name.equals(fieldName)) {
				if (field.getType() == fieldType) {
					return field;
				}
			}
		}
		return null;
	}

	private static Field findFieldInHierarchy(Class cls, String fieldName,

	Class fieldType) {
		Field result;
		// Checks the class itself, then its superinterfaces depth-first in declaration order;
		// superclasses are not visited here, since resolveField32 walks them.
		result = findDeclaredField29(cls, fieldName, fieldType);
		if (result != null)
			return result;
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				Class iface = interfaces[i];
				result = findFieldInHierarchy(iface, fieldName, fieldType);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	private static Field resolveField32(long index) {
		Field result = null;
		int cp = decodeIndex(index);
		Object obj = resolved[cp];
		int i;
		if (obj instanceof String) {
			// The spec has the form classKey, backspace, field name, backspace, typeKey, with both
			// keys in base 36; for "1a\bcount\b2b" the class key is 46, and 46 >>> 46 is 0, so the
			// class comes from slot 0.
			String spec = decoded[cp];
			i = spec.indexOf('\b');
			long l = Long.parseLong(spec.substring(0, i), 36);
			Class cls = resolveClass30(l);
			spec = spec.substring(i + 1);
			i = spec.indexOf('\b');
			String fieldName = spec.substring(0, i);
			spec = spec.substring(i + 1);
			l = Long.parseLong(spec, 36);
			Class fieldType = resolveClass30(l);
			// Each step checks the fields declared by the current class, then fields reachable
			// through its interfaces, then moves to the superclass; reaching java.lang.Object
			// without a match throws a message naming the start class, type and field.
			for (Class lookup = cls; true;) {
				result = findDeclaredField29(lookup, fieldName, fieldType);
				if (result != null) {
					resolved[cp] = result;
					return result;
				}
				Class[] interfaces = lookup.getInterfaces();
				if (interfaces != null) {
					for (int s = 0; s < interfaces.length; ++s) {
						Class iface = interfaces[s];
						result = findFieldInHierarchy(iface, fieldName, fieldType);
						if (result != null) {
							resolved[cp] = result;
							return result;
						}
					}
				}
				if (lookup.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(cls.getName());
					sb.append(' ').append(fieldType.getName());
					sb.append(' ').append(fieldName);
					throw new RuntimeException(sb.toString());
				}
				lookup = lookup.getSuperclass();
				// A null superclass, as for an interface, makes the walk continue from the class
				// resolved by a fixed key, so the loop can still reach its java.lang.Object stop.
				if (lookup == null)
					lookup = resolveClass30(211906372110893L);
			}
		}
		// Already resolved: the slot holds the cached Field.
		return (Field) obj;
	}

	private static Method findDeclaredMethod(Class cls, String methodName, Class returnType,
			int numParams, Class[] paramTypes) {
		// A method matches only on name, return type identity, parameter count and each parameter
		// type by identity; with numParams 0 the inner loop is skipped and j == 0 counts as a full
		// match.
		Method[] methods = cls.getDeclaredMethods();
		for (Method method : methods) {
			String meth = method.getName();
			if (meth.equals(methodName)) {
				if (method.getReturnType() == returnType) {
					Class[] mparams = method.getParameterTypes();
					if (mparams.length == numParams) {
						int j = 0;
						for (; j < numParams; j++) {
							if (mparams[j] != paramTypes[j]) {
								break;
							}
						}
						if (j == numParams)
							return method;
					}
				}
			}
		}
		return null;
	}

	private static Method findMethodInHierarchy(Class cls, String methodName, Class returnType,
			int numParams, Class[] paramTypes) {
		// Same search order as findFieldInHierarchy: the class's own declared methods first, then
		// superinterfaces depth-first.
		Method method = findDeclaredMethod(cls, methodName, returnType, numParams, paramTypes);
		if (method != null)
			return method;
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				Class iface = interfaces[i];
				method = findMethodInHierarchy(iface, methodName, returnType, numParams, paramTypes);
				if (method != null)
					return method;
			}
		}
		return null;
	}

	private static Method resolveMethod32(long index) {
		Method result = null;
		int cp = decodeIndex(index);
		Object obj = resolved[cp];
		if (obj instanceof String) {
			String spec = decoded[cp];
			// The spec is classKey, backspace, method name, backspace, then base-36 type keys,
			// each ending in a backspace, with the return type as the last key.
			int i = spec.indexOf('\b');
			long l = Long.parseLong(spec.substring(0, i), 36);
			Class cls = resolveClass30(l);
			int start = i + 1;
			i = spec.indexOf('\b', start);
			String methodName = spec.substring(start, i);
			spec = spec.substring(i + 1);
			// numParams ends equal to the number of backspaces left, which is the number of type
			// keys; for "k1\bk2\b" it is 2, so args is 1, k1 is the parameter and k2 the return
			// type.
			int numParams = -1;
			i = -1;
			do {
				++numParams;
				i = spec.indexOf('\b', i + 1);
			} while (i > -1);
			int args = numParams - 1;
			Class[] paramTypes = new Class[args];
			i = 0;
			Class returnType = null;
			for (int j = 0; j < numParams; ++j) {
				i = spec.indexOf('\b', i);
				l = Long.parseLong(spec.substring(0, i), 36);
				// Every key is resolved into returnType, but only the first args keys are kept as
				// parameters, so after the loop returnType holds the last key.
				returnType = resolveClass30(l);
				if (j < args) {
					paramTypes[j] = returnType;
				}
				spec = spec.substring(i + 1);
				i = 0;
			}
			// First pass: declared methods along the superclass chain, so a class method takes
			// precedence over any interface method of the same shape.
			for (Class lookup = cls; true;) {
				result = findDeclaredMethod(lookup, methodName, returnType, args, paramTypes);
				if (result != null) {
					resolved[cp] = result;
					return result;
				}
				if (lookup.getName().equals("java.lang.Object"))
					break;
				lookup = lookup.getSuperclass();
				if (lookup == null) {
					resolveClass30(211906372110893L);
					break;
				}
			}
			// Second pass: interfaces of each class in the chain, searched depth-first, with the
			// first match cached in the slot.
			for (Class lookup = cls; true;) {
				Class[] interfaces = lookup.getInterfaces();
				if (interfaces != null) {
					for (int k = 0; k < interfaces.length; ++k) {
						Class iface = interfaces[k];
						Method m = findMethodInHierarchy(iface, methodName, returnType, args,
								paramTypes);
						if (m != null) {
							resolved[cp] = m;
							return m;
						}
					}
				}
				if (lookup.getName().equals("java.lang.Object"))
					break;
				lookup = lookup.getSuperclass();
				if (lookup == null)
					lookup = resolveClass30(211906372110893L);
			}
			// No match in either pass: the message lists class, return type, name and parameter
			// types, comma-separated.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(cls.getName());
			sb.append(' ').append(returnType.getName());
			sb.append(' ').append(methodName);
			sb.append('(');
			for (int p = 0; p < args; ++p) {
				sb.append(paramTypes[p].getName());
				if (p + 1 < args) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) obj;
	}

	private static MethodHandle linkMethodHandle(Lookup caller, MutableCallSite site, String opname,
			MethodType type, long indy) {
		char opcode = opname.charAt(0);
		MethodHandle mh = null;
		Method meth = null;
		Field field = null;
		try {
			// Four opcodes select field access: 246 instance getter, 211 instance setter, 224
			// static getter and 'Z' static setter; every other opcode resolves a method.
			boolean lookupField = (opcode == 246 || opcode == 211 || opcode == 224 || opcode == 'Z');
			if (lookupField) {
				field = resolveField32(indy);
				Class cls = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
				if (opcode == 246)
					mh = caller.findGetter(cls, fieldName, fieldType);
				else if (opcode == 211)
					mh = caller.findSetter(cls, fieldName, fieldType);
				else if (opcode == 224)
					mh = caller.findStaticGetter(cls, fieldName, fieldType);
				else
					mh = caller.findStaticSetter(cls, fieldName, fieldType);
			} else {
				meth = resolveMethod32(indy);
				Class cls = meth.getDeclaringClass();
				String methodName = meth.getName();
				Class returnType = meth.getReturnType();
				Class[] paramTypes = meth.getParameterTypes();
				MethodType mt = MethodType.methodType(returnType, paramTypes);
				// Opcode 250 links a virtual call and 67 a static one; any other method opcode
				// uses findSpecial with the declaring class as the special caller.
				if (opcode == 250)
					mh = caller.findVirtual(cls, methodName, mt);
				else {
					if (opcode == 67)
						mh = caller.findStatic(cls, methodName, mt);
					else {
						mh = caller.findSpecial(cls, methodName, mt, cls);
					}
				}
			}
			// The site passes the long key as a trailing argument, so the member handle gets a
			// dropped long in that position; a getter (Object)float becomes (Object,long)float and
			// ignores the key.
			mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
			return mh;
		} catch (Exception e) {
			// The message joins the exception class, the member found so far (or " null ") and the
			// exception text; the original is not attached as a cause.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ");
			sb.append(field != null ? field.toString()
					: (meth != null ? meth.toString() : " null ")).append(" : ");
			sb.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	// Links the call site on its first invocation and performs the call
	private static Object bootstrapInvoke(Lookup caller, MutableCallSite site, String opname,
			MethodType type, Object[] args) {
		try {
			// The identifier is passed in as the last extra argument denoted by
			// the Long class in the dynamic call site
			Object oidx = args[args.length - 1];
			// asCollector boxed the trailing long into the collected array, so it arrives here as
			// a Long.
			long idx = ((Long) oidx).longValue();
			MethodHandle mh = linkMethodHandle(caller, site, opname, type, idx);
			// Later calls on this site go straight to the member; explicitCastArguments adapts the
			// handle's types to the site's exact type.
			site.setTarget(MethodHandles.explicitCastArguments(mh, type));
			// This first call still runs through the spreader, which passes the full array, key
			// included, to the handle that drops it.
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// Erasure makes the cast to T unchecked, so checked exceptions leave unwrapped; the
		// RuntimeException return type lets callers write "throw rethrow(t)".
		throw (T) t;
	}

	// Bootstrap method: creates a mutable call site whose target links the
	// member on its first call
	@SuppressWarnings("unused")
	private static CallSite bootstrap5(Lookup caller, String opname, MethodType type) {
		MutableCallSite result = new MutableCallSite(type);
		try {
			MethodHandle mh0 = invokeHandle();
			// Gathers every site argument into one Object[], matching the last parameter of the
			// invokeType shape.
			MethodHandle mh3 = mh0.asCollector(Object[].class, type.parameterCount());
			// Binds caller, site, opname and type in front, leaving the collected array as the
			// only open argument.
			MethodHandle mh4 = MethodHandles.insertArguments(mh3, 0, caller, result, opname, type);
			result.setTarget(MethodHandles.explicitCastArguments(mh4, type));
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			// The message starts with an empty prefix and then names the opname and site type; the
			// cause is kept.
			sb.append("").append(" : ");
			sb.append(opname).append(" : ").append(type.toString());
			throw new RuntimeException(sb.toString(), e);
		}
		return result;
	}

	/**
	 * Fills the initial constant pool entries.
	 */
	private static void initStrings() {
		resolved[0] = "\n#9";
		// Slot 1 already holds int.class, so resolveClass30 returns it without loading; decoded[1]
		// is filled too, so decodeIndex returns early for this slot.
		resolved[1] = int.class;
		{
			decoded[1] = "java/lang/Integer";
		}
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	static {
		// The pool has five slots, so a key whose top bits select a slot above 4 fails with an
		// index out of bounds.
		resolved = new Object[5];
		decoded = new String[5];
		initStrings();
		if (getStrings() != null) {
			setStrings(new String[4]);
		}
	}

	/**
	 * Lazily resolved entry holding either an object or the linkage error
	 * thrown while resolving it.
	 */
	private static final class MH {
		/**
		 * The resolved entries, filled at most once each.
		 */
		static final AtomicReferenceArray<MH> cells = new AtomicReferenceArray<>(3);
		/**
		 * The object stored in this entry.
		 */
		final Object mh;
		/**
		 * A capture of the linkage error thrown during the resolution of
		 * the object in this entry.
		 */
		final LinkageError linkError;

		/**
		 * Constructs an object of this type.
		 * 
		 * @param mh
		 *            The object reference.
		 * @param linkError
		 *            The linkage error.
		 */
		MH(Object mh, LinkageError linkError) {
			this.mh = mh;
			this.linkError = linkError;
		}

		/**
		 * Stores a new entry in the given cell unless one is already there,
		 * and returns the entry of that cell.
		 */
		static MH keep(int cell, Object mh, LinkageError linkError) {
			// compareAndSet lets only the first writer store; a thread that loses the race gets
			// the winner's entry, so every caller sees one value per cell.
			cells.compareAndSet(cell, null, new MH(mh, linkError));
			return cells.get(cell);
		}

		/**
		 * Returns the object reference of the entry if no linkage error was
		 * thrown during its resolution, or throws the linkage error.
		 * 
		 * @return The object reference of the entry.
		 */
		Object get() {
			// A cached error is thrown again on each get, so a failed resolution is never retried.
			if (linkError != null) {
				throw linkError;
			}
			return mh;
		}

		/**
		 * Invokes a call site bootstrap method and checks that the resulting
		 * call site has the requested type.
		 * 
		 * @param bootstrap
		 *            The bootstrap method of the call site to be linked.
		 * @param arguments
		 *            The bootstrap arguments of the indy to be linked.
		 * @return the bootstrapped call site.
		 */
		static Object indy(MethodHandle bootstrap, Object... arguments) {
			try {
				Object o = bootstrap.invokeWithArguments(arguments);
				if (!(o instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite cs = (CallSite) o;
				// arguments[2] is the requested MethodType, since the arguments are passed as
				// lookup, name, type.
				if (!cs.getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return o;
			}
			// Errors are rethrown unchanged.
			catch (Error e) {
				throw e;
			}
			// Wrap the exception in a BootstrapMethodError and throw it.
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Invokes a constant bootstrap method and casts the result to the
		 * requested type.
		 * 
		 * @param bootstrap
		 *            The bootstrap method of the condy to be linked.
		 * @param arguments
		 *            The bootstrap arguments of the condy to be linked.
		 * @return the bootstrapped constant object.
		 */
		static Object condy(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// Invoking an identity handle for the requested class casts the bootstrap result;
				// a wrong type raises ClassCastException, which the catch below wraps in
				// BootstrapMethodError.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			// Errors are rethrown unchanged.
			catch (Error e) {
				throw e;
			}
			// Wrap the exception in a BootstrapMethodError and throw it.
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Transforms a given reflective operation exception to a linkage error.
		 * 
		 * @param e
		 *            The reflective operation exception.
		 * @return an equivalent linkage error with the given exception, or its
		 *         cause, as its cause.
		 */
		static LinkageError rethrowAsLinkageError(ReflectiveOperationException e) {
			// A linkage error already present as the cause is returned as is.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			// IncompatibleClassChangeError is the default; the three exception types below are
			// distinct, so at most one of them replaces it.
			LinkageError l = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				l = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				l = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				l = new NoSuchFieldError(e.getMessage());
			}
			l.initCause(e.getCause() == null ? e : e.getCause());
			return l;
		}
	}
	private static String decodeString(int cp, long i) {
		MH entry = MH.cells.get(0);
		if (entry == null) {
			try {
				// Cell 0 caches the call site from the bootstrap handle, with type
				// (int,long)String; a failure to link is cached as well.
				entry = MH.keep(0, MH.indy(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError error) {
				entry = MH.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call shape to equal (int,long)String exactly, which the int
			// and long parameters and the String cast give.
			return (String) ((CallSite) entry.get()).getTarget().invokeExact(cp, i);
		} catch (Throwable t) {
			throw rethrowAsRTE(t);
		}
	}
	private static MethodType decodeType() {
		Class<?> pts[] = { int.class, long.class };
		return MethodType.methodType(String.class, pts);
	}
	private static MethodHandle bootstrapHandle() {
		MH entry = MH.cells.get(1);
		if (entry == null) {
			MethodHandle bootestrap;
			try {
				Lookup lookup = MethodHandles.lookup();
				// Looks up a static method of this class with the bootstrap shape
				// (Lookup,String,MethodType)CallSite and caches it in cell 1.
				Object unused = lookup.findStatic(LazyLinker.class, "", bootestrapType());
				bootestrap = (MethodHandle) unused;
				entry = MH.keep(1, bootestrap, null);
			} catch (ReflectiveOperationException e) {
				entry = MH.keep(1, null, MH.rethrowAsLinkageError(e));
			} catch (LinkageError error) {
				entry = MH.keep(1, null, error);
			}
		}
		MethodHandle bootestrap = (MethodHandle) entry.get();
		return bootestrap;
	}
	private static MethodType bootestrapType() {
		Class<?> pts[] = { MethodHandles.Lookup.class, String.class,
				MethodType.class };
		return MethodType.methodType(CallSite.class, pts);
	}
	private static MethodHandle invokeHandle() {
		MH entry = MH.cells.get(2);
		MethodHandle recipe;
		if (entry == null) {
			Lookup lookup = MethodHandles.lookup();
			Object unused;
			try {
				// The handle cached in cell 2 has bootstrapInvoke's shape and is the target
				// bootstrap5 adapts.
				unused = lookup.findStatic(LazyLinker.class, "", invokeType());
				recipe = (MethodHandle) unused;
				entry = MH.keep(2, recipe, null);
			} catch (ReflectiveOperationException e) {
				entry = MH.keep(2, null, MH.rethrowAsLinkageError(e));
			} catch (LinkageError e) {
				entry = MH.keep(2, null, e);
			}
		}
		recipe = (MethodHandle) entry.get();
		return (MethodHandle) recipe;
	}

	private static MethodType invokeType() {
		Class<?> pts[] = { MethodHandles.Lookup.class, MutableCallSite.class,
				String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, pts);
	}

	// Decodes the pool slot selected by the top bits of the key on first use
	// and returns the slot index
	private static int decodeIndex(long cpi) {
		// The top 18 bits of the key select the slot; bits 42 to 47 select an offset from the
		// switch below, and the default 18 covers index 63, which no case names.
		int cp = (int) (cpi >>> 46);
		if (decoded[cp] != null)
			return cp;
		Object mdec = resolved[cp];
		if (mdec instanceof String) {
			long i = cpi;
			int midx = (int) (i >>> 42 & 63L);
			int bt = 18;
			switch (midx) {
			case 0:
				bt = 11;
				break;
			case 1:
				bt = 21;
				break;
			case 2:
				bt = 61;
				break;
			case 3:
				bt = 27;
				break;
			case 4:
				bt = 20;
				break;
			case 5:
				bt = 33;
				break;
			case 6:
				bt = 51;
				break;
			case 7:
				bt = 14;
				break;
			case 8:
				bt = 40;
				break;
			case 9:
				bt = 57;
				break;
			case 10:
				bt = 54;
				break;
			case 11:
				bt = 5;
				break;
			case 12:
				bt = 30;
				break;
			case 13:
				bt = 36;
				break;
			case 14:
				bt = 17;
				break;
			case 15:
				bt = 4;
				break;
			case 16:
				bt = 1;
				break;
			case 17:
				bt = 26;
				break;
			case 18:
				bt = 53;
				break;
			case 19:
				bt = 7;
				break;
			case 20:
				bt = 6;
				break;
			case 21:
				bt = 52;
				break;
			case 22:
				bt = 28;
				break;
			case 23:
				bt = 56;
				break;
			case 24:
				bt = 62;
				break;
			case 25:
				bt = 55;
				break;
			case 26:
				bt = 39;
				break;
			case 27:
				bt = 47;
				break;
			case 28:
				bt = 60;
				break;
			case 29:
				bt = 63;
				break;
			case 30:
				bt = 41;
				break;
			case 31:
				bt = 58;
				break;
			case 32:
				bt = 19;
				break;
			case 33:
				bt = 22;
				break;
			case 34:
				bt = 13;
				break;
			case 35:
				bt = 49;
				break;
			case 36:
				bt = 23;
				break;
			case 37:
				bt = 29;
				break;
			case 38:
				bt = 0;
				break;
			case 39:
				bt = 8;
				break;
			case 40:
				bt = 9;
				break;
			case 41:
				bt = 48;
				break;
			case 42:
				bt = 2;
				break;
			case 43:
				bt = 44;
				break;
			case 44:
				bt = 42;
				break;
			case 45:
				bt = 31;
				break;
			case 46:
				bt = 25;
				break;
			case 47:
				bt = 38;
				break;
			case 48:
				bt = 24;
				break;
			case 49:
				bt = 3;
				break;
			case 50:
				bt = 32;
				break;
			case 51:
				bt = 46;
				break;
			case 52:
				bt = 35;
				break;
			case 53:
				bt = 10;
				break;
			case 54:
				bt = 45;
				break;
			case 55:
				bt = 37;
				break;
			case 56:
				bt = 34;
				break;
			case 57:
				bt = 12;
				break;
			case 58:
				bt = 50;
				break;
			case 59:
				bt = 15;
				break;
			case 60:
				bt = 59;
				break;
			case 61:
				bt = 43;
				break;
			case 62:
				bt = 16;
				break;
			}
			int[] bits = new int[6];
			for (int k = 0; k < 6; k++) {
				int shift = 5 - k;
				// Reads the six 7-bit groups from bits 35 to 41 down to bits 0 to 6 and subtracts
				// the offset modulo 128; a group of 5 with an offset of 11 gives -6, then 122.
				int bits2 = (int) (i >>> 7 * shift & 0x7FL);
				if ((bits2 -= bt) < 0)
					bits2 += 128;
				bits[k] = bits2;
			}
			char[] s = ((String) mdec).toCharArray();
			int mask = 0;
			// Each character is XORed with the masks in turn, cycling every six characters; a zero
			// mask stops the loop and leaves the remaining characters unchanged.
			for (int k = 0; k < s.length; k++) {
				if ((mask = bits[k % bits.length]) == 0)
					break;
				s[k] = (char) (s[k] ^ mask);
			}
			mdec = new String(s);
			decoded[cp] = (String) mdec;
		}
		// A slot that no longer holds a String is left undecoded, and its index is still returned.
		return cp;
	}

	/**
	 * Same unchecked rethrow as rethrow, used by decodeString so that any Throwable from
	 * invokeExact propagates unwrapped.
	 */
	static <T extends Throwable> RuntimeException rethrowAsRTE(Throwable t)
			throws T {
		throw (T) t;
	}
}
