/*
 * Reads and writes float values on a given object through three Invoker accessors that the
 * constructor builds from strings returned by linkString0, linkString1 and linkString2. Each of
 * those strings comes from a call site that is linked once per index and cached in
 * CallSiteLinkage.cells, where the first stored outcome, value or error, is kept. A second layer
 * turns long keys into classes, methods and fields. decodeName fills names[slot] from the encoded
 * text in cells[slot], and resolveClass, resolveMethod and resolveField then replace that cell
 * with the reflective object, so later lookups return it directly. bootstrap and bootstrapCall
 * build a MutableCallSite whose first call resolves the member through createHandle, relinks the
 * site to a direct handle and invokes it.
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

public class FloatFieldLinker extends LinkBase {   

	/**
	 * pivotAccessor backs readFloat and storeFloat, primaryAccessor backs readFloatAlt and
	 * storeFloatAlt, and fallbackAccessor backs readFloatFallback and writeFloatVia.
	 */
	private final Invoker pivotAccessor;
	private final Invoker primaryAccessor;
	private final Invoker fallbackAccessor;
	
	/**
	 * The three linkString methods each link their own cached call site (cells indices 0, 2 and 3)
	 * on first use, so building the first instance links all three; later instances reuse them.
	 */
	public FloatFieldLinker() {
		super(LinkConfig.DEFAULT);
		
		this.primaryAccessor = newMethodRef(linkString0(1671, 303091749109073L), Flags.ENABLED, float.class);
		this.pivotAccessor = newMethodRef(linkString1(1672, 303091749109073L), Flags.ENABLED, float.class);
		this.fallbackAccessor = newMethodRef(linkString2(1673, 303091749109073L), Flags.ENABLED, float.class);
	}
	
	/**
	 * The static wrappers take the instance explicitly and forward to private instance methods;
	 * this one writes through fallbackAccessor.
	 */
	static void writeFloatVia(FloatFieldLinker linker, Object owner, float value) {
		linker.writeFloat(owner, value);
	}
	
	private void writeFloat(Object target, float value) {
		this.fallbackAccessor.setFloat(target, value);
	}
	
	/**
	 * cells[slot] holds a String while the slot is unresolved and holds the resolved Class, Method
	 * or Field afterwards; names[slot] holds the decoded descriptor text and is null until
	 * decodeName fills it. Both have five entries, so every key must yield a slot from 0 to 4.
	 */
	private final static Object[] cells = new Object[5];
	private final static String[] names = new String[5];
	/**
	 * Loads the class named by the decoded descriptor the first time and caches the Class in
	 * cells; later calls return the cached value. A Class.forName failure becomes a
	 * RuntimeException that carries only the text of the original exception.
	 */
	private static Class resolveClass(long key) {
		Object descriptor = null;
		int slot = decodeName(key);
		Object value = cells[slot];
		try {
			if (value instanceof String) {
				Class<?> resolved = Class.forName(names[slot]);
				cells[slot] = resolved;
				return resolved;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) value;
	}
	
	/**
	 * Slot 1 starts already resolved to int.class with its name set, so decodeName returns at once
	 * and resolveClass returns the Class without loading anything. Slots 0, 2, 3 and 4 start as
	 * String entries, which marks them for decoding and resolution.
	 */
	private static void initTables() {
		cells[0] = "";
		cells[1] = int.class;
		names[1] = "java/lang/Integer";
		cells[2] = "";
		cells[3] = "";
		cells[4] = "";
	}

	static {
		// This must run before any resolver, because each resolver reads cells and names by slot.
		initTables();
	}
	
	static float readFloatFallback(FloatFieldLinker linker, Object owner) {
		return linker.readFallback(owner);
	}
	
	static float readFloat(FloatFieldLinker linker, Object owner) {
		return linker.readPivot(owner);
	}
	
	private float readPivot(Object target) {
		return this.pivotAccessor.getFloat(target);
	}
	
	static void storeFloat(FloatFieldLinker linker, Object owner, float value) {
		linker.writePivot(owner, value);
	}
	
	private void writePivot(Object target, float value) {
		this.pivotAccessor.setFloat(target, value);
	}
	
	static float readFloatAlt(FloatFieldLinker linker, Object owner) {
		return linker.readPrimary(owner);
	}
	
	private float readPrimary(Object target) {
		return this.primaryAccessor.getFloat(target);
	}
	
	static void storeFloatAlt(FloatFieldLinker linker, Object owner, float value) {
		linker.writePrimary(owner, value);
	}
	
	private void writePrimary(Object target, float value) {
		this.primaryAccessor.setFloat(target, value);
	}
	
	private float readFallback(Object target) {
		return this.fallbackAccessor.getFloat(target);
	}
	

	/**
	 * Scans only the methods declared on cl, not inherited ones, and returns the first whose name
	 * matches and whose return and parameter types are the identical Class objects; it returns
	 * null when none matches. argTypes must have at least argCount entries.
	 */
	private static Method findDeclaredMethod(Class cl, String MethodName, Class returnType, int argCount, Class[] argTypes) {
		Method[] methods = cl.getDeclaredMethods();
		Method m = null;
		for (int i=0;i<methods.length;i++) {
			m = methods[i];
			if (m.getName().equals(MethodName) && m.getReturnType() == returnType) {
				Class[] _argTypes = m.getParameterTypes();
				if (_argTypes.length == argCount) {
					boolean eq = true;
					for (int j=0;j<argCount;j++) {
						if (_argTypes[j] != argTypes[j]) {
							eq = false;
							break;
						}
					}
					if (eq) {
						return m;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Tries cl itself, then each superinterface depth first; superclasses are not searched here,
	 * because resolveMethod walks them itself.
	 */
	private static Method findMethodInHierarchy(Class cl, String MethodName, Class returnType, int argCount, Class[] argTypes) {
		Method m = findDeclaredMethod(cl, MethodName, returnType, argCount, argTypes);
		if (m != null) {
			return m;
		}
		Class[] interfaces = cl.getInterfaces();
		if (interfaces != null) {
			for (int i=0;i<interfaces.length;i++) {
				Class interFace = interfaces[i];
				m = findMethodInHierarchy(interFace, MethodName, returnType, argCount, argTypes);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}
	
	// Descriptor: owner class key, method name, then parameter keys and the return key, separated by '\b'.
	private static Method resolveMethod(long key) {
		int slot = decodeName(key);
		Object entry = cells[slot];
		if (entry instanceof String) {
			String descriptor = names[slot];
			int delimiter = descriptor.indexOf('\b');
			// Class keys are base-36 text; for example "z" parses to 35.
			Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, delimiter), 36));
			++delimiter;
			int nameEnd = descriptor.indexOf('\b', delimiter);
			String methodName = descriptor.substring(delimiter, nameEnd);
			// Counts the delimiters after the name; each of them closes one token, so the last
			// token also needs a trailing '\b'. For "K\bget\bP\bR\b" this gives 2 tokens: P
			// becomes the single argument type and R becomes the return type.
			int tokenTotal = -1;
			int tokenCursor = nameEnd;
			do {
				tokenTotal++;
				tokenCursor++;
			} while ((tokenCursor = descriptor.indexOf('\b', tokenCursor)) > -1);
			Class[] argumentTypes = new Class[tokenTotal - 1];
			Class<?> returnClass = null;
			int tokenIndex = nameEnd + 1;
			for (int counter = 0; counter < tokenTotal; ++counter) {
				int nextToken = descriptor.indexOf('\b', tokenIndex);
				// Every token is resolved into returnClass, so when the loop ends returnClass
				// holds the last token, and only the tokens before it are stored as argument
				// types.
				returnClass = resolveClass(Long.parseLong(descriptor.substring(tokenIndex, nextToken), 36));
				if (counter < argumentTypes.length) {
					argumentTypes[counter] = returnClass;
				}
				tokenIndex = nextToken + 1;
			}
			// First pass: methods declared on the owner and on each superclass up to
			// java.lang.Object. When getSuperclass returns null, the class for the fixed key is
			// resolved and the pass ends.
			Class probeType = ownerClass;
			Method resolved = null;
			while (true) {
				if ((resolved = findDeclaredMethod(probeType, methodName, returnClass, argumentTypes.length, argumentTypes)) != null) {
					cells[slot] = resolved;
					return resolved;
				}
				if (probeType.getName().equals("java.lang.Object")) {
					break;
				}
				if ((probeType = probeType.getSuperclass()) != null) continue;
				resolveClass(268161369976858L);
				break;
			}
			// Second pass: the superinterfaces of each class in the same chain. Reaching
			// java.lang.Object without a match throws with the full signature in the message. A
			// null superclass continues the walk from the class for the fixed key.
			probeType = ownerClass;
			Class[] interfaceSet = null;
			while (true) {
				if ((interfaceSet = probeType.getInterfaces()) != null) {
					for (int counter = 0; counter < interfaceSet.length; ++counter) {
						resolved = findMethodInHierarchy(interfaceSet[counter], methodName, returnClass, argumentTypes.length, argumentTypes);
						if (resolved == null) continue;
						cells[slot] = resolved;
						return resolved;
					}
				}
				if (probeType.getName().equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnClass.getName()).append(' ').append(methodName).append('(');
					int argumentIndex = 0;
					while (argumentIndex < argumentTypes.length) {
						message.append(argumentTypes[argumentIndex].getName());
						if (++argumentIndex >= argumentTypes.length) continue;
						message.append(", ");
					}
					message.append(')');
					throw new RuntimeException(message.toString());
				}
				if ((probeType = probeType.getSuperclass()) != null) continue;
				probeType = resolveClass(268161369976858L);
			}
		}
		// The slot was already resolved, so the cached Method is returned without parsing.
		return (Method) entry;
	}
	
	/**
	 * Looks only at fields declared on cl and requires the same name and the identical type Class;
	 * it returns null otherwise.
	 */
	private static Field findDeclaredField(Class cl, String fieldName, Class type) {
		Field[] fields = cl.getDeclaredFields();
		Field f = null;
		for (int i = 0; i < fields.length; i++) {
			f = fields[i];
			if (f.getName().equals(fieldName) && f.getType() == type) {
				return f;
			}
		}
		return null;
	}
	
	private static Field findFieldInHierarchy(Class cl, String fieldName, Class type) { 
		Field f = findDeclaredField(cl, fieldName, type);
		if (f != null) {
			return f;
		}
		Class[] interfaces = cl.getInterfaces();
		if (interfaces != null) {
			for (int i=0;i<interfaces.length;i++) {
				Class interFace = interfaces[i];
				f = findFieldInHierarchy(interFace, fieldName, type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
	
	// Descriptor: owner class key, field name and field type key, separated by '\b'.
	private static Field resolveField(long key) {
		int slot = decodeName(key);
		Object entry = cells[slot];
		if (entry instanceof String) {
			String descriptor = names[slot];
			int delimiter = descriptor.indexOf('\b');
			Class ownerClass = resolveClass(Long.parseLong(descriptor.substring(0, delimiter), 36));
			++delimiter;
			int nameEnd = descriptor.indexOf('\b', delimiter);
			String fieldName = descriptor.substring(delimiter, nameEnd);
			Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
			Class scanType = ownerClass;
			Field resolved = null;
			while (true) {
				if ((resolved = findDeclaredField(scanType, fieldName, fieldType)) != null) {
					cells[slot] = resolved;
					return resolved;
				}
				Class[] interfaces = scanType.getInterfaces();
				if (interfaces != null) {
					for (int counter = 0; counter < interfaces.length; ++counter) {
						if ((resolved = findFieldInHierarchy(interfaces[counter], fieldName, fieldType)) == null) continue;
						cells[slot] = resolved;
						return resolved;
					}
				}
				// Throws only after java.lang.Object itself has been searched.
				if (scanType.getName().equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(message.toString());
				}
				if ((scanType = scanType.getSuperclass()) != null) continue;
				scanType = resolveClass(268161369976858L);
			}
		}
		return (Field) entry;
	}
	
	// The first character of the call-site name selects the kind of access (field getter/setter, virtual, static or special call).
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String fieldName, MethodType methodType, long key) {
		char access = fieldName.charAt(0);
		Class accessedClass = null;
		Field resolvedField = null;
		Method resolvedMethod = null;
		MethodHandle methodHandle;
		try {
			if (access == 'N' || access == 'R' || access == '\u00d5' || access == '\u00ef') {
				resolvedField = resolveField(key);
				accessedClass = resolvedField.getDeclaringClass();
				String memberName = resolvedField.getName();
				Class fieldType = resolvedField.getType();
				if (access == 'N') {
					methodHandle = lookup.findGetter(accessedClass, memberName, fieldType);
				} else if (access == 'R') {
					methodHandle = lookup.findSetter(accessedClass, memberName, fieldType);
				} else if (access == '\u00d5') {
					methodHandle = lookup.findStaticGetter(accessedClass, memberName, fieldType);
				} else {
					methodHandle = lookup.findStaticSetter(accessedClass, memberName, fieldType);
				}
			} else {
				resolvedMethod = resolveMethod(key);
				accessedClass = resolvedMethod.getDeclaringClass();
				String memberName = resolvedMethod.getName();
				MethodType signature = MethodType.methodType(resolvedMethod.getReturnType(), resolvedMethod.getParameterTypes());
				if (access == '\u00fc') {
					methodHandle = lookup.findVirtual(accessedClass, memberName, signature);
				} else if (access == '\u00a5') {
					methodHandle = lookup.findStatic(accessedClass, memberName, signature);
				} else {
					methodHandle = lookup.findSpecial(accessedClass, memberName, signature, accessedClass);
				}
			}
			// The call-site type ends with the long key, which the member handle does not take, so
			// an ignored long is inserted at that position. A getter typed (Owner)float under a
			// site typed (Object,long)float becomes (Owner,long)float.
			return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder message = new StringBuilder();
			// The message names the field or method that was resolved before the lookup failed, or
			// " null " if resolution itself failed.
			message.append(e.getClass().getName()).append(" : ").append(resolvedField != null ? resolvedField.toString() : (resolvedMethod != null ? resolvedMethod.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(message.toString());
		}
	}
	
	// Decodes the encoded descriptor of a slot once, using key bits derived from the given value.
	private static int decodeName(long key) {
		int slot = (int)(key >>> 46);
		if (names[slot] != null) {
			return slot;
		}
		Object value = cells[slot];
		if (!(value instanceof String)) {
			return slot;
		}
		int offset = 0;
		switch ((int)(key >>> 42 & 0x3fL)) {
			case 0: offset = 52;
			break;
			case 1: offset = 43;
			break;
			case 2: offset = 59;
			break;
			case 3: offset = 14;
			break;
			case 4: offset = 36;
			break;
			case 5: offset = 24;
			break;
			case 6: offset = 37;
			break;
			case 7: offset = 18;
			break;
			case 8: offset = 20;
			break;
			case 9: offset = 45;
			break;
			case 10: offset = 25;
			break;
			case 11: offset = 22;
			break;
			case 12: offset = 30;
			break;
			case 13: offset = 8;
			break;
			case 14: offset = 54;
			break;
			case 15: offset = 47;
			break;
			case 16: offset = 63;
			break;
			case 17: offset = 5;
			break;
			case 18: offset = 29;
			break;
			case 19: offset = 33;
			break;
			case 20: offset = 39;
			break;
			case 21: offset = 55;
			break;
			case 22: offset = 38;
			break;
			case 23: offset = 0;
			break;
			case 24: offset = 27;
			break;
			case 25: offset = 16;
			break;
			case 26: offset = 7;
			break;
			case 27: offset = 53;
			break;
			case 28: offset = 35;
			break;
			case 29: offset = 41;
			break;
			case 30: offset = 26;
			break;
			case 31: offset = 44;
			break;
			case 32: offset = 9;
			break;
			case 33: offset = 40;
			break;
			case 34: offset = 4;
			break;
			case 35: offset = 56;
			break;
			case 36: offset = 46;
			break;
			case 37: offset = 23;
			break;
			case 38: offset = 12;
			break;
			case 39: offset = 2;
			break;
			case 40: offset = 17;
			break;
			case 41: offset = 11;
			break;
			case 42: offset = 31;
			break;
			case 43: offset = 48;
			break;
			case 44: offset = 34;
			break;
			case 45: offset = 61;
			break;
			case 46: offset = 6;
			break;
			case 47: offset = 19;
			break;
			case 48: offset = 60;
			break;
			case 49: offset = 62;
			break;
			case 50: offset = 1;
			break;
			case 51: offset = 32;
			break;
			case 52: offset = 10;
			break;
			case 53: offset = 42;
			break;
			case 54: offset = 50;
			break;
			case 55: offset = 58;
			break;
			case 56: offset = 57;
			break;
			case 57: offset = 28;
			break;
			case 58: offset = 15;
			break;
			case 59: offset = 51;
			break;
			case 60: offset = 49;
			break;
			case 61: offset = 3;
			break;
			case 62: offset = 13;
			break;
			default: offset = 21;
			break;
		}
		int processKey = offset;
		int[] keys = new int[6];

		for (int i=0; i<6; i++) {

			// Each key is one 7-bit group of the low 42 bits, taken from the highest group first,
			// minus the offset and wrapped into 0..127. For example, a group of 10 with offset 14
			// gives -4, and the wrap turns it into 124.
			int k = (int)(key >>> (5 - i)*7 & 0x7F) - processKey;
			if (k < 0) {
				k += 128;
			}
			keys[i] = k;
		}
		char[] chars = ((String)value).toCharArray();
		for (int p=0; p<chars.length; p++) {
			int index = p % keys.length;
			int ki = keys[index];
			// A zero key stops the loop, so the characters from that point on are left unchanged.
			if (ki == 0) break;
			chars[p] ^= ki;
		}

		// Storing the result in names makes each later call for this slot return at the first
		// check.
		names[slot] = new String(chars);
		return slot;
	}

	/**
	 * Matches the parameter list of bootstrapCall, which receives the bound lookup, site, name and
	 * type plus the collected call arguments.
	 */
	private static MethodType linkType1() {
		final Class[] types = new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, types);
	}
	
	/**
	 * Finds a static method of this class with linkType1 and caches either the handle or the
	 * LinkageError in cell 4, so a failed lookup is rethrown on every later call rather than
	 * retried.
	 */
	private static MethodHandle linkHandle1() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(FloatFieldLinker.class, "", linkType1()), (LinkageError)null);
			}
			catch (ReflectiveOperationException reflective) {
				linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(reflective));
			}
			catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	/**
	 * Links cell 2 by invoking the linkHandle0 bootstrap with a (int,long)String type, then
	 * invokes the site's target with invokeExact, which needs exactly an int and a long and a
	 * String result. Any Throwable, checked ones included, is rethrown unchanged through pass.
	 */
	private static String linkString1(int index, long mask) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkStringType()), (LinkageError)null);
			}
			catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, mask);
		}
		catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * The same as linkString1, but uses cell 3.
	 */
	private static String linkString2(int index, long mask) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkStringType()), (LinkageError)null);
			}
			catch (LinkageError error) {
				linked = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, mask);
		}
		catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * The same as linkString1, but uses cell 0.
	 */
	private static String linkString0(int index, long mask) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle0(), MethodHandles.lookup(), "", linkStringType()), (LinkageError)null);
			}
			catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(index, mask);
		}
		catch (Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	private static MethodType linkStringType() {
		final Class[] types = new Class[] {int.class, long.class};
		return MethodType.methodType(String.class, types);
	}

	/**
	 * Matches the signature of bootstrap: (Lookup, String, MethodType) returning CallSite.
	 */
	private static MethodType linkType0() {
		final Class[] types = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, types);
	}

	/**
	 * Caches the bootstrap handle, or its LinkageError, in cell 1; linkString0, linkString1 and
	 * linkString2 all share it.
	 */
	private static MethodHandle linkHandle0() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(FloatFieldLinker.class, "", linkType0()), (LinkageError)null);
			}
			catch (ReflectiveOperationException reflective) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflective));
			}
			catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	/**
	 * Holds the outcome of one link attempt. cells has five entries: indices 0, 2 and 3 hold
	 * string call sites, and indices 1 and 4 hold handles.
	 */
	private static final class CallSiteLinkage {
		final Object value;
		final LinkageError error;
		final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first entry stored at an index, so threads that race here
		 * all return the same winner and drop their own result.
		 */
		static CallSiteLinkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * A stored error is thrown on every call, so a failed link stays failed.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * arguments[2] must be the requested MethodType. The result must be a CallSite whose
		 * target has exactly that type. Errors pass through unchanged, and any other Throwable is
		 * wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle handle, Object ...arguments) {
			try {
				Object o;
				Object result = o = handle.invokeWithArguments(arguments);
				if (!(o instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite cs = (CallSite)result;
				if (!cs.getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a handle whose first parameter is a Lookup and which takes at least two
		 * parameters. The result is then adapted, through invoke on an identity handle, to the
		 * Class in arguments[2].
		 */
		static Object constant(MethodHandle handle, Object ...arguments) {
			try {
				if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object o = handle.invokeWithArguments(arguments);
				return MethodHandles.identity((Class)arguments[2]).invoke(o);
			}
			catch (Error e) {
				throw e;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError, with
		 * IncompatibleClassChangeError as the default. A cause that is already a LinkageError is
		 * returned as it is; otherwise the new error's cause is the original cause or the
		 * exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException reflective) {
			if (reflective.getCause() instanceof LinkageError) {
				return (LinkageError)reflective.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
			if (reflective instanceof IllegalAccessException) {
				error = new IllegalAccessError(reflective.getMessage());
			}
			if (reflective instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(reflective.getMessage());
			}
			if (reflective instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(reflective.getMessage());
			}
			error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
			return error;
		}

		/**
		 * The cast to T is erased at run time, so any Throwable, checked or not, leaves unwrapped;
		 * the RuntimeException return type lets callers write throw.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T)t;
		}
	}
	
	/**
	 * The initial target gathers every call argument into an Object[] after the bound lookup,
	 * site, name and type, and explicitCastArguments adapts the Object result to the site's return
	 * type. For a site typed (Object,long)float, two arguments are collected and the Object result
	 * is unboxed to float.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String fieldName, MethodType methodType) {
		MutableCallSite callSite = new MutableCallSite(methodType);
		try {
			MethodHandle handle = linkHandle1();
			handle = handle.asCollector(Object[].class, methodType.parameterCount());
			handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, fieldName, methodType);
			MethodHandle castResult = MethodHandles.explicitCastArguments(handle, methodType);
			callSite.setTarget(castResult);
		} catch (Exception e) {
			RuntimeException mex = new RuntimeException("" + " : " + fieldName + " : " + methodType.toString(), e);
			throw mex;
		}
		return callSite;
	}
	
	// Resolves the target on first call, relinks the call site to it and invokes it; the last argument is the lookup key.
	private static Object bootstrapCall(MethodHandles.Lookup addressBase, MutableCallSite callSite, String fieldName, MethodType methodType, Object[] switchInfo) {
		try {
			long importHash = (Long)switchInfo[switchInfo.length - 1];
			MethodHandle callHandle = createHandle(addressBase, callSite, fieldName, methodType, importHash);
			MethodHandle castResult = MethodHandles.explicitCastArguments(callHandle, methodType);
			callSite.setTarget(castResult);
			MethodHandle spreader = callHandle.asSpreader(Object[].class, switchInfo.length);
			return spreader.invoke(switchInfo);
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * Uses the same erased-cast rethrow as CallSiteLinkage.pass, so bootstrapCall's failures reach
	 * the caller unwrapped.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

}
