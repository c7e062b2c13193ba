/*
 * Builds a ClassSpec that, during a transform pass, binds to a local variable of the method being
 * processed and collects load and store instructions for it. It also links packed member
 * references lazily at run time. A bootstrap gives each call site a target that, on its first
 * call, reads the trailing long argument. That call then turns the argument into an index in the
 * shared cache and strings tables and resolves a Method or Field by reflection, searching
 * superclasses and interfaces. It then retargets the site to a direct handle and forwards the
 * call. LinkCell slots memoize the handles and call sites used by the string accessors, recording
 * either a value or a linkage error once.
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
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Fluent setters forClass and ownedBy can run before or after transform; getTypeDescriptor prefers
 * the owner set by ownedBy over the descriptor taken from the matched local.
 */
public class ReflectiveLinker implements ClassSpec {
	private String methodName;
	private String className;
	private boolean classSet;
	private String ownerName = null;

	/**
	 * The local slot chosen by the last transform call, or null if none matched; setCurrentBlock
	 * writes through it.
	 */
	protected LocalSlot currentEntry;
	protected String descriptor;
	/**
	 * Instructions accumulate across transform calls and are never cleared here, so a second
	 * matching transform appends a second load.
	 */
	protected InsnSequence loadInsns = new InsnSequence();
	protected InsnSequence storeInsns = new InsnSequence();
	private static String defaultName = null;
	protected VarInsn loadInsn;
	protected VarInsn storeInsn;
	/**
	 * Parallel tables keyed by the index from decodeIndex: a cache entry that is still a String is
	 * encoded text, and any other entry is an already resolved Class, Method or Field.
	 */
	private static final Object[] cache = new Object[5];
	/**
	 * Decoded text for each index, filled once by decodeIndex; a non-null entry means that index
	 * needs no further decoding.
	 */
	private static final String[] strings = new String[5];

	static {
		// The tables must be filled before any decode call, since every resolver reads cache by
		// index without bounds or null checks.
		initTables();
		if (getDefaultName() == null) {
			setDefaultName("");
		}
	}

	// Resolves the real target on first call, relinks the call site to it and forwards this call.
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, Object[] arrobject) {

		try {
			// The call site's type always ends with the packed long key, so it is the last element
			// of the collected argument array.
			long l = (Long) arrobject[arrobject.length - 1];
			MethodHandle target = resolveHandle(lookup, mutableCallSite, string, methodType, l);

			// Later calls go straight to the resolved handle; explicitCastArguments adapts its
			// parameter and return types to the site's exact type.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(target, methodType));

			// The resolved handle still accepts the trailing long, which is ignored through
			// dropArguments, so the full argument array, key included, can be spread into it for
			// this first call.
			MethodHandle spreader = target.asSpreader(Object[].class, arrobject.length);

			return spreader.invoke(arrobject);
		} catch (Throwable throwable) {
			// Rethrows the original throwable unchanged, so callers see the target's own exception
			// rather than a wrapper.
			throw sneakyThrow(throwable);
		}
	}

	@Override
	public ClassSpec forClass(Class class1) {
		classSet = true;
		// Stores the class name with every occurrence of one decoded string replaced by another,
		// and marks the spec as bound to a class.
		className = class1.getName().replace(decodeString0(6018, 350690167557374L), decodeString1(6019, 350690167557374L));
		return this;
	}

	public static void setDefaultName(String string) {
		defaultName = string;
	}

	@Override
	public InsnSequence getStoreInsns() {
		return storeInsns;
	}

	private static void initTables() {
		cache[0] = "";
		cache[1] = int.class;
		strings[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Searches the class's own declared fields, then each of its interfaces depth-first, in
	 * getInterfaces order; superclasses are not visited here, so decodeField walks those itself.
	 */
	private static Field findField(Class class1, String string, Class class2) {
		Field field = findDeclaredField(class1, string, class2);
		if (field != null) {
			return field;
		}
		Class[] arrclass = class1.getInterfaces();
		if (arrclass != null) {
			for (int i = 0; i < arrclass.length; ++i) {
				field = findField(arrclass[i], string, class2);
				if (field == null) continue;
				return field;
			}
		}
		return null;
	}

	public ReflectiveLinker ownedBy(Class class1) {
		ownerName = TypeDescriptors.typeDescriptor(class1);
		return this;
	}

	public ReflectiveLinker(String string) {
		methodName = string;
	}

	@Override
	public void transform(ClassInfo classInfo, LayerId layerId) {
		// The special case applies only when the method name matches a decoded value and the
		// method has no locals yet, so a slot 0 entry can be synthesized without clashing with
		// existing entries.
		if (methodName.equals(decodeString2(6014, 350690167557374L)) && layerId.locals.size() == 0) {
			// The descriptor is built by wrapping the class name in a decoded prefix and suffix.
			String string = decodeString3(6015, 350690167557374L) + classInfo.name + decodeString4(6016, 350690167557374L);
			BlockNode blockNode = null;
			BlockNode blockNode2 = null;
			ListIterator listIterator = layerId.insns.iterator();
			// First block of the method opens the range, the last block found walking back from the end closes it.
			outer: while (listIterator.hasNext()) {
				Insn insn = (Insn) listIterator.next();
				if (!(insn instanceof BlockNode)) continue;
				blockNode = (BlockNode) insn;
				// When the iterator reaches the end it walks back to the last BlockNode. That
				// backward walk always stops at or after the first BlockNode, so both ends can be
				// the same block. If the first BlockNode is the last instruction, the end stays
				// null, and with no BlockNode at all both stay null.
				forward: while (listIterator.hasNext()) {
					listIterator.next();
					if (!listIterator.hasNext()) {
						Insn previous;
						do {
							if (!listIterator.hasPrevious()) {
								continue forward;
							}
							previous = (Insn) listIterator.previous();
						} while (!(previous instanceof BlockNode));
						blockNode2 = (BlockNode) previous;
						break outer;
					}
				}
			}

			// The synthesized entry always uses index 0 and covers the range found above.
			LocalSlot entry = new LocalSlot(decodeString5(6017, 350690167557374L), string, null, blockNode, blockNode2, 0);
			layerId.locals.add(entry);
			currentEntry = entry;
			loadInsns.add(loadInsn = new VarInsn(25, 0));
			storeInsns.add(storeInsn = new VarInsn(58, 0));
			descriptor = string;
			return;
		}
		// Every local whose name matches appends its own load and store instructions; with
		// duplicates, currentEntry and descriptor end up from the last match, and with no match
		// nothing changes.
		for (LocalSlot entry : layerId.locals) {
			if (!entry.name.equals(methodName)) continue;
			currentEntry = entry;
			// The opcodes are chosen from the local's descriptor, so the load and store match the
			// variable's type.
			loadInsns.add(loadInsn = new VarInsn(MethodPatcher.loadOpcodeFor(entry.descriptor), entry.index));
			storeInsns.add(storeInsn = new VarInsn(MethodPatcher.storeOpcodeFor(entry.descriptor), entry.index));
			descriptor = currentEntry.descriptor;
		}
	}

	public static String getDefaultName() {
		return defaultName;
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, MethodType methodType, long l) {
		// The first character of the call site's name selects the kind of handle: four codes
		// select field access and the others select a method.
		int n = string.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			Class class2;
			String name;
			// Among the method kinds, one code selects findVirtual, another findStatic, and any
			// other code selects findSpecial with the declaring class as caller.
			if (n != 121 && n != 249 && n != 83 && n != 109) {
				method = decodeMethod(l);
				class2 = method.getDeclaringClass();
				name = method.getName();
				MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (n == 236) {
					handle = lookup.findVirtual(class2, name, type);
				} else if (n == 221) {
					handle = lookup.findStatic(class2, name, type);
				} else {
					handle = lookup.findSpecial(class2, name, type, class2);
				}
			} else {
				field = decodeField(l);
				class2 = field.getDeclaringClass();
				name = field.getName();
				Class fieldType = field.getType();
				if (n == 121) {
					handle = lookup.findGetter(class2, name, fieldType);
				} else if (n == 249) {
					handle = lookup.findSetter(class2, name, fieldType);
				} else if (n == 83) {
					handle = lookup.findStaticGetter(class2, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(class2, name, fieldType);
				}
			}
			// The trailing long of the call site type is appended as an ignored parameter, so the
			// resolved handle's arity matches the site; for example a site of (Object,long) gets a
			// getter (Object) extended to (Object,long).
			n = methodType.parameterCount() - 1;
			return MethodHandles.dropArguments(handle, n, new Class[]{Long.TYPE});
		} catch (Exception exception) {

			StringBuilder stringBuilder = new StringBuilder();
			// The message names the exception class, whichever member was decoded before the
			// failure (or " null " if none), and the exception text.
			stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(exception.toString());
			throw new RuntimeException(stringBuilder.toString());
		}
	}

	/**
	 * A method matches only if its name matches, its return type is the same Class object and its
	 * first n parameter types are identical by reference; no subtype or boxing conversion is
	 * applied.
	 */
	private static Method findDeclaredMethod(Class class1, String string, Class class2, int n, Class[] arrclass) {
		for (Method method : class1.getDeclaredMethods()) {
			if (method.getName().equals(string) && method.getReturnType() == class2) {
				Class[] arrclass2 = method.getParameterTypes();
				if (arrclass2.length == n) {
					int n4 = 0;
					while (true) {
						if (n4 >= n) {
							return method;
						}
						if (arrclass2[n4] != arrclass[n4]) {
							break;
						}
						++n4;
					}
				}
			}
		}

		return null;
	}

	/**
	 * The decoded text has the form owner key, separator, name, separator, then one key per type,
	 * each followed by the separator; keys are base-36 packed handles. The last type is the return
	 * type and the ones before it are parameters.
	 */
	private static Method decodeMethod(long l) {
		Class owner;
		int n = decodeIndex(l);
		Object object = cache[n];
		if (object instanceof String) {
			String string = strings[n];
			int n2 = 0;
			int n3 = string.indexOf(8);
			Class class1 = decodeClass(Long.parseLong(string.substring(0, n3), 36));
			n2 = n3 + 1;
			n3 = string.indexOf(8, n2);
			String string2 = string.substring(n2, n3);
			n2 = n3;
			int n4 = -1;
			// Counts the separators after the name; with "o\bm\bA\bB\bR\b" this gives n4 = 3, so
			// two parameters A and B and return type R.
			do {
				++n4;
				++n2;
			} while ((n2 = string.indexOf(8, n2)) > -1);
			int n5 = n4 - 1;
			Class[] arrclass = new Class[n5];
			int n6 = 0;
			// the last entry of the list is the return type
			Class returnType = null;
			n2 = n3 + 1;
			while (n6 < n4) {
				n3 = string.indexOf(8, n2);
				String string4 = string.substring(n2, n3);
				Class class2 = decodeClass(Long.parseLong(string4, 36));
				if (n6 < n5) {
					arrclass[n6] = class2;
				}
				returnType = class2;
				n2 = n3 + 1;
				++n6;
			}

			owner = class1;
			// First pass: declared methods of the owner and each superclass, up to
			// java.lang.Object. When getSuperclass returns null, as for an interface, the search
			// continues from a class decoded from a fixed packed key and then stops.
			while (true) {
				Method method = findDeclaredMethod(owner, string2, returnType, n5, arrclass);
				if (method != null) {
					cache[n] = method;
					return method;
				}
				if (owner.getName().equals("java.lang.Object")) break;

				owner = owner.getSuperclass();
				if (owner != null) continue;
				owner = decodeClass(253064829727346L);
				break;
			}
			// Second pass: for the owner and each superclass, search their interfaces recursively;
			// a match found this way is also cached in place of the encoded text.
			owner = class1;
			while (true) {
				Class[] arrclass2 = owner.getInterfaces();
				if (arrclass2 != null) {
					for (int i = 0; i < arrclass2.length; ++i) {
						Method method = findMethod(arrclass2[i], string2, returnType, n5, arrclass);
						if (method == null) continue;
						cache[n] = method;
						return method;
					}
				}

				if (owner.getName().equals("java.lang.Object")) break;
				owner = owner.getSuperclass();
				if (owner != null) continue;
				owner = decodeClass(253064829727346L);
			}

			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("NoSuchMethodException in ").append(class1.getName()).append(' ').append(returnType.getName()).append(' ').append(string2).append('(');
			n6 = 0;
			while (n6 < n5) {
				stringBuffer.append(arrclass[n6].getName());
				if (++n6 >= n5) continue;
				stringBuffer.append(", ");
			}
			stringBuffer.append(')');
			throw new RuntimeException(stringBuffer.toString());
		}
		// Reached on later calls once the slot holds a resolved Method; the cast fails if the
		// index was resolved as another kind of member.
		return (Method) object;
	}

	private static Field decodeField(long l) {
		int n = decodeIndex(l);
		Object object = cache[n];
		if (object instanceof String) {
			String string = strings[n];
			int n2 = string.indexOf(8);
			// The field text is owner key, separator, name, separator, type key, with no trailing
			// separator, so the type key runs to the end of the string.
			Class owner = decodeClass(Long.parseLong(string.substring(0, n2), 36));
			int n3 = n2 + 1;
			n2 = string.indexOf(8, n3);
			String string2 = string.substring(n3, n2);
			n3 = n2 + 1;
			Class class1 = decodeClass(Long.parseLong(string.substring(n3), 36));
			Class current = owner;
			// Each level checks declared fields first, then interfaces. The walk stops with an
			// exception at java.lang.Object, and on a null superclass it continues from a fixed
			// decoded class.
			while (true) {
				Field field = findDeclaredField(current, string2, class1);
				if (field != null) {
					cache[n] = field;
					return field;
				}
				Class[] arrclass = current.getInterfaces();
				if (arrclass != null) {
					for (int i = 0; i < arrclass.length; ++i) {
						Field field1 = findField(arrclass[i], string2, class1);
						if (field1 == null) continue;
						cache[n] = field1;
						return field1;
					}
				}

				if (current.getName().equals("java.lang.Object")) {
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(class1.getName()).append(' ').append(string2);
					throw new RuntimeException(stringBuffer.toString());
				}
				current = current.getSuperclass();
				if (current != null) continue;
				current = decodeClass(253064829727346L);
			}
		}
		return (Field) object;
	}

	@Override
	public InsnSequence getLoadInsns() {
		return loadInsns;
	}

	@Override
	public String getTypeDescriptor() {
		// A non-null owner set by ownedBy wins; otherwise this is the matched local's descriptor,
		// which is null before any successful transform.
		return ownerName != null ? ownerName : descriptor;
	}

	private static Field findDeclaredField(Class class1, String string, Class class2) {
		Field[] arrfield;
		for (Field field : arrfield = class1.getDeclaredFields()) {
			// The field type must be the identical Class object, not a subtype.
			if (!field.getName().equals(string) || field.getType() != class2) continue;
			return field;
		}
		return null;
	}

	void setCurrentBlock(BlockNode blockNode) {
		if (currentEntry != null) {
			currentEntry.block = blockNode;
		}
	}

	/**
	 * Resolves with Class.forName on first use and replaces the cache entry with the Class, so
	 * later calls skip the lookup; any failure becomes a RuntimeException carrying only the
	 * exception's text.
	 */
	private static Class decodeClass(long l) {
		int n = decodeIndex(l);
		Object object = cache[n];
		try {
			if (object instanceof String) {
				Class class1 = Class.forName(strings[n]);
				cache[n] = class1;
				return class1;
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception.toString());
		}
		return (Class) object;
	}

	@Override
	public String getClassName() {
		return className;
	}

	// Every call site starts out bound to invokeLinked, which resolves and relinks it on first use.
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {

		MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			// Collects every call argument into one Object[] and binds the lookup, site, name and
			// type in front, matching the five-parameter dispatchType shape.
			MethodHandle methodHandle = invokeHandle().asCollector(Object[].class, methodType.parameterCount());
			methodHandle = MethodHandles.insertArguments(methodHandle, 0, lookup, mutableCallSite, string, methodType);
			methodHandle = MethodHandles.explicitCastArguments(methodHandle, methodType);
			mutableCallSite.setTarget(methodHandle);
			return mutableCallSite;
		} catch (Exception exception) {
			StringBuilder stringBuilder = new StringBuilder();
			// The message carries the site name and type, with the cause attached.
			stringBuilder.append("").append(" : ").append(string).append(" : ").append(methodType.toString());
			throw new RuntimeException(stringBuilder.toString(), exception);
		}
	}

	private static Method findMethod(Class class1, String string, Class class2, int n, Class[] arrclass) {
		Method method = findDeclaredMethod(class1, string, class2, n, arrclass);
		if (method != null) {
			return method;
		}
		Class[] arrclass2 = class1.getInterfaces();
		if (arrclass2 != null) {
			for (int i = 0; i < arrclass2.length; ++i) {
				method = findMethod(arrclass2[i], string, class2, n, arrclass);
				if (method == null) continue;
				return method;
			}
		}
		return null;
	}

	@Override
	public boolean isClassSet() {
		return classSet;
	}

	// Derives a six-part key from the packed handle and decodes the cached entry into the string table once.
	private static int decodeIndex(long l) {
		// The top 18 bits give the table index; there is no range check, so an index past the five
		// table entries throws.
		int n = (int) (l >>> 46);
		if (strings[n] != null) {
			return n;
		}
		Object object = cache[n];
		if (!(object instanceof String)) {
			return n;
		}
		int n7;
		// Bits 42 to 47 select a subtraction offset from this table.
		switch ((int) (l >>> 42 & 0x3fL)) {
			case 0: {
				n7 = 46;
				break;
			}
			case 1: {
				n7 = 56;
				break;
			}
			case 2: {
				n7 = 49;
				break;
			}
			case 3: {
				n7 = 18;
				break;
			}
			case 4: {
				n7 = 30;
				break;
			}
			case 5: {
				n7 = 34;
				break;
			}
			case 6: {
				n7 = 21;
				break;
			}
			case 7: {
				n7 = 31;
				break;
			}
			case 8: {
				n7 = 22;
				break;
			}
			case 9: {
				n7 = 35;
				break;
			}
			case 10: {
				n7 = 13;
				break;
			}
			case 11: {
				n7 = 39;
				break;
			}
			case 12: {
				n7 = 51;
				break;
			}
			case 13: {
				n7 = 9;
				break;
			}
			case 14: {
				n7 = 3;
				break;
			}
			case 15: {
				n7 = 8;
				break;
			}
			case 16: {
				n7 = 10;
				break;
			}
			case 17: {
				n7 = 11;
				break;
			}
			case 18: {
				n7 = 15;
				break;
			}
			case 19: {
				n7 = 20;
				break;
			}
			case 20: {
				n7 = 14;
				break;
			}
			case 21: {
				n7 = 60;
				break;
			}
			case 22: {
				n7 = 12;
				break;
			}
			case 23: {
				n7 = 4;
				break;
			}
			case 24: {
				n7 = 36;
				break;
			}
			case 25: {
				n7 = 40;
				break;
			}
			case 26: {
				n7 = 44;
				break;
			}
			case 27: {
				n7 = 6;
				break;
			}
			case 28: {
				n7 = 38;
				break;
			}
			case 29: {
				n7 = 25;
				break;
			}
			case 30: {
				n7 = 17;
				break;
			}
			case 31: {
				n7 = 1;
				break;
			}
			case 32: {
				n7 = 50;
				break;
			}
			case 33: {
				n7 = 62;
				break;
			}
			case 34: {
				n7 = 37;
				break;
			}
			case 35: {
				n7 = 61;
				break;
			}
			case 36: {
				n7 = 26;
				break;
			}
			case 37: {
				n7 = 59;
				break;
			}
			case 38: {
				n7 = 16;
				break;
			}
			case 39: {
				n7 = 28;
				break;
			}
			case 40: {
				n7 = 41;
				break;
			}
			case 41: {
				n7 = 27;
				break;
			}
			case 42: {
				n7 = 45;
				break;
			}
			case 43: {
				n7 = 19;
				break;
			}
			case 44: {
				n7 = 63;
				break;
			}
			case 45: {
				n7 = 29;
				break;
			}
			case 46: {
				n7 = 57;
				break;
			}
			case 47: {
				n7 = 42;
				break;
			}
			case 48: {
				n7 = 43;
				break;
			}
			case 49: {
				n7 = 33;
				break;
			}
			case 50: {
				n7 = 7;
				break;
			}
			case 51: {
				n7 = 48;
				break;
			}
			case 52: {
				n7 = 5;
				break;
			}
			case 53: {
				n7 = 32;
				break;
			}
			case 54: {
				n7 = 55;
				break;
			}
			case 55: {
				n7 = 47;
				break;
			}
			case 56: {
				n7 = 2;
				break;
			}
			case 57: {
				n7 = 23;
				break;
			}
			case 58: {
				n7 = 54;
				break;
			}
			case 59: {
				n7 = 52;
				break;
			}
			case 60: {
				n7 = 0;
				break;
			}
			case 61: {
				n7 = 53;
				break;
			}
			case 62: {
				n7 = 58;
				break;
			}
			default: {
				n7 = 24;
				break;
			}
		}
		int[] key = new int[6];
		// Each of six 7-bit fields, highest first, minus the offset wrapped into 0 to 127 gives
		// one key entry; for example a field of 5 with an offset of 30 gives 5 - 30 + 128 = 103.
		for (int n5 = 0; n5 < 6; n5++) {
			int i2 = (int) (l >>> 7 * (5 - n5) & 0x7fL) - n7;
			if (i2 < 0) {
				i2 += 128;
			}
			key[n5] = i2;
		}
		char[] arrc = ((String) object).toCharArray();
		// Characters are XORed with the key entries in turn, cycling every six, and decoding stops
		// at the first zero key entry, leaving the rest of the text as stored.
		for (int n5 = 0; n5 < arrc.length; n5++) {
			int i2 = key[n5 % key.length];
			if (i2 == 0) break;
			arrc[n5] ^= i2;
		}
		strings[n] = new String(arrc);
		return n;
	}

	/**
	 * Uses generic erasure to throw any throwable without declaring it, so checked exceptions pass
	 * through unchanged.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 holds the bootstrap handle shared by all six string accessors; a lookup failure
		// is stored as a LinkageError so every later call rethrows it.
		LinkCell linkCell = LinkCell.cells.get(1);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException t) {
				linkCell = LinkCell.keep(1, null, LinkCell.failure(t));
			} catch (LinkageError t) {
				linkCell = LinkCell.keep(1, null, t);
			}
		}
		return (MethodHandle) linkCell.get();
	}

	private static MethodType bootstrapType() {
		Class[] arrclass = new Class[3];
		arrclass[0] = MethodHandles.Lookup.class;
		arrclass[1] = String.class;
		arrclass[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, arrclass);
	}

	private static MethodType stringType() {
		Class[] arrclass = new Class[2];
		arrclass[0] = Integer.TYPE;
		arrclass[1] = Long.TYPE;
		return MethodType.methodType(String.class, arrclass);
	}

	private static String decodeString0(int n, long l) {
		LinkCell linkCell = LinkCell.cells.get(0);
		if (linkCell == null) {
			try {
				// Each string accessor owns a slot (0 and 2 to 6) holding its call site, built
				// once by running the bootstrap with the (int,long)String type.
				linkCell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError t) {
				linkCell = LinkCell.keep(0, null, t);
			}
		}
		try {
			// invokeExact requires the exact type (int,long)String, which site has already checked
			// against the target.
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(n, l);
		} catch (Throwable t) {
			throw LinkCell.pass(t);
		}
	}

	private static String decodeString1(int n, long l) {
		LinkCell linkCell = LinkCell.cells.get(2);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError t) {
				linkCell = LinkCell.keep(2, null, t);
			}
		}
		try {
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(n, l);
		} catch (Throwable t) {
			throw LinkCell.pass(t);
		}
	}

	private static String decodeString2(int n, long l) {
		LinkCell linkCell = LinkCell.cells.get(3);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError t) {
				linkCell = LinkCell.keep(3, null, t);
			}
		}
		try {
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(n, l);
		} catch (Throwable t) {
			throw LinkCell.pass(t);
		}
	}

	private static String decodeString3(int n, long l) {
		LinkCell linkCell = LinkCell.cells.get(4);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError t) {
				linkCell = LinkCell.keep(4, null, t);
			}
		}
		try {
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(n, l);
		} catch (Throwable t) {
			throw LinkCell.pass(t);
		}
	}

	private static String decodeString4(int n, long l) {
		LinkCell linkCell = LinkCell.cells.get(5);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(5, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError t) {
				linkCell = LinkCell.keep(5, null, t);
			}
		}
		try {
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(n, l);
		} catch (Throwable t) {
			throw LinkCell.pass(t);
		}
	}

	private static String decodeString5(int n, long l) {
		LinkCell linkCell = LinkCell.cells.get(6);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(6, LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError t) {
				linkCell = LinkCell.keep(6, null, t);
			}
		}
		try {
			return (String) ((CallSite) linkCell.get()).getTarget().invokeExact(n, l);
		} catch (Throwable t) {
			throw LinkCell.pass(t);
		}
	}

	private static MethodHandle invokeHandle() {
		// Slot 7 memoizes the handle that bootstrap collects arguments into; its type must stay
		// identical to dispatchType for the bound arguments to line up.
		LinkCell linkCell = LinkCell.cells.get(7);
		if (linkCell == null) {
			try {
				linkCell = LinkCell.keep(7, MethodHandles.lookup().findStatic(ReflectiveLinker.class, "", dispatchType()), null);
			} catch (ReflectiveOperationException t) {
				linkCell = LinkCell.keep(7, null, LinkCell.failure(t));
			} catch (LinkageError t) {
				linkCell = LinkCell.keep(7, null, t);
			}
		}
		return (MethodHandle) linkCell.get();
	}

	private static MethodType dispatchType() {
		Class[] arrclass = new Class[5];
		arrclass[0] = MethodHandles.Lookup.class;
		arrclass[1] = MutableCallSite.class;
		arrclass[2] = String.class;
		arrclass[3] = MethodType.class;
		arrclass[4] = Object[].class;
		return MethodType.methodType(Object.class, arrclass);
	}

	private static GameException unwrap(GameException runtimeException) {
		return runtimeException;
	}

	private static final class LinkCell {
		/**
		 * Eight slots: 0 and 2 to 6 for string call sites, 1 for the bootstrap handle, 7 for the
		 * dispatch handle.
		 */
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(8);
		final Object value;
		final LinkageError error;

		LinkCell(Object object, LinkageError linkageError) {
			value = object;
			error = linkageError;
		}

		static LinkCell keep(int n, Object object, LinkageError linkageError) {
			LinkCell linkCell = new LinkCell(object, linkageError);
			// Only the first cell stored in a slot is kept; a thread that loses the race returns
			// the winner's cell, so all threads see one value or one error.
			cells.compareAndSet(n, null, linkCell);
			return cells.get(n);
		}

		Object get() {
			// A stored error is rethrown on every access, making a failed link permanent for that
			// slot.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle methodHandle, Object... arrobject) {
			try {
				Object object = methodHandle.invokeWithArguments(arrobject);
				if (!(object instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite callSite = (CallSite) object;
				// The bootstrap arguments are (lookup, name, type), so index 2 is the requested
				// type the new site's target must match exactly.
				if (!callSite.getTarget().type().equals(arrobject[2])) {
					throw new WrongMethodTypeException();
				}
				return (CallSite) object;
			} catch (Error error) {
				throw error;
			} catch (Throwable bootstrapError) {
				throw new BootstrapMethodError(bootstrapError);
			}
		}

		static Object constant(MethodHandle methodHandle, Object... arrobject) {
			try {
				// Requires a handle with at least two parameters whose first is a Lookup, and
				// returns its result passed through an identity of the type in the third argument;
				// anything else fails.
				boolean bl = methodHandle.type().parameterCount() < 2;
				MethodType methodType = methodHandle.type();
				if (!bl) {
					Class clazz = MethodHandles.Lookup.class;
					if (methodType.parameterType(0) == clazz) {
						return MethodHandles.identity((Class) arrobject[2]).invoke(methodHandle.invokeWithArguments(arrobject));
					}
				}
				throw new BootstrapMethodError();
			} catch (Error error) {
				throw error;
			} catch (Throwable bootstrapError) {
				throw new BootstrapMethodError(bootstrapError);
			}
		}

		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			// A LinkageError cause is returned directly; otherwise the exception type picks the
			// matching error, defaulting to IncompatibleClassChangeError.
			if (reflectiveOperationException.getCause() instanceof LinkageError) {
				return (LinkageError) reflectiveOperationException.getCause();
			}
			IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof IllegalAccessException) {
				incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchMethodException) {
				incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchFieldException) {
				incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
			}
			// The cause is set to the original cause when there is one, otherwise to the exception
			// itself.
			Throwable throwable = reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause();
			incompatibleClassChangeError.initCause(throwable);
			return incompatibleClassChangeError;
		}

		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			Object t = throwable;
			throw (T) t;
		}
	}

}
