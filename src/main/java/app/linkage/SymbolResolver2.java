/*
 * Resolves fields and methods at run time from packed long payloads and binds them into call
 * sites. The top bits of a payload pick a slot in two parallel five-entry tables. decodeIndex
 * unmasks the slot's stored string once, and decodeClass, decodeMethod or decodeField then parse
 * it and replace the slot with the reflected member. bootstrap builds a MutableCallSite whose
 * first call runs linkAndInvoke, which resolves the member through resolveHandle, retargets the
 * site to a direct handle and invokes it. LinkCell holds lazily built handles and call sites in
 * four shared slots that every thread reads.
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

public class SymbolResolver2 extends DynamicLinker5 {
	/**
	 * Per slot, holds either a String not yet resolved or the Class, Method or Field it names. Any
	 * entry that is not a String counts as finished and is returned as is.
	 */
	private static final Object[] resolvedMembers = new Object[5];
	/**
	 * Runs during construction of every instance, so the first instance links call site slot 0
	 * through stringSite0.
	 */
	private MemberAccessor floatAccessorD = newMethodRef(stringSite0(877, 297968625146035L), true, float.class);
	/**
	 * Holds the unmasked text for each slot, filled in by decodeIndex. A non-null entry tells
	 * decodeIndex that unmasking is already done.
	 */
	private static final String[] typeNames = new String[5];
	/**
	 * Built through stringSite1, which has its own LinkCell slot 2 and so its own call site, apart
	 * from floatAccessorD's.
	 */
	private MemberAccessor floatAccessorC = newMethodRef(stringSite1(878, 297968625146035L), true, float.class);


	/**
	 * Seeds both tables before any lookup. Slot 1 starts as int.class, so decodeClass returns it
	 * directly and decodeIndex returns early because its typeNames entry is already set.
	 */
	private static void initStatics() {
		Object[] members = resolvedMembers;
		members[0] = "";
		members[1] = int.class;
		typeNames[1] = "java/lang/Integer";
		members[2] = "";
		members[3] = "";
		members[4] = "";
	}

	/**
	 * Links a dynamic call site whose first invocation resolves the member named by the trailing
	 * payload argument and then rebinds the site to that member.
	 */
	private static CallSite bootstrap(Lookup caller, String token, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			// The target gathers all call arguments into one Object[] and prepends caller, site,
			// token and type, matching linkAndInvoke's parameters. explicitCastArguments adapts
			// the Object result back to the site's declared type.
			site.setTarget(MethodHandles.explicitCastArguments(
					MethodHandles.insertArguments(
							linkAndInvokeHandle().asCollector(Object[].class, type.parameterCount()),
							0, caller, site, token, type),
					type));
			return site;
		} catch (Exception cause) {
			// Any failure while building the handle is wrapped with the token and type, so the
			// error names the site being linked.
			throw new RuntimeException(
					"" + " : " + token + " : " + type.toString(), cause);
		}
	}

	/**
	 * Turns a payload into a direct MethodHandle for a field access or a method call, looked up
	 * through the caller's Lookup so that caller's access rules apply.
	 */
	private static MethodHandle resolveHandle(
			Lookup caller, MutableCallSite site, String token,
			MethodType type, long payload) {
		char opcode = token.charAt(0);
		Field field = null;
		Method callee = null;
		// The first character of token selects the kind of access. Char codes 233, 'f', 193 and
		// 'c' mean a field, and any other code means a method.
		boolean isField = opcode == 233
				|| opcode == 'f'
				|| opcode == 193
				|| opcode == 'c';
		try {
			MethodHandle bound;
			if (isField) {
				field = decodeField(payload);
				Class<?> owner = field.getDeclaringClass();
				String name = field.getName();
				Class<?> fieldType = field.getType();
				// Char 233 gives an instance getter, 'f' an instance setter, 193 a static getter
				// and the remaining field code a static setter.
				if (opcode == 233) {
					bound = caller.findGetter(owner, name, fieldType);
				} else
					if (opcode == 'f') {
						bound = caller.findSetter(owner, name, fieldType);
					} else
						if (opcode == 193) {
							bound = caller.findStaticGetter(owner, name, fieldType);
						} else {
							bound = caller.findStaticSetter(owner, name, fieldType);
						}
			} else {
				callee = decodeMethod(payload);
				Class<?> owner = callee.getDeclaringClass();
				String name = callee.getName();
				MethodType methodType = MethodType.methodType(
						callee.getReturnType(), callee.getParameterTypes());
				// 'd' binds a virtual call and char code 186 a static one. Any other code binds a
				// special, non-virtual call with owner as the special caller.
				if (opcode == 'd') {
					bound = caller.findVirtual(owner, name, methodType);
				} else
					if (opcode == 186) {
						bound = caller.findStatic(owner, name, methodType);
					} else {
						bound = caller.findSpecial(
								owner, name, methodType, owner);
					}
			}
			// The call site still passes the payload as its last argument, so an ignored long
			// parameter is inserted there. Without it, the handle's arity would not match type.
			return MethodHandles.dropArguments(bound, type.parameterCount() - 1, long.class);
		} catch (Exception cause) {
			// The message names the decoded Field or Method when decoding got that far, otherwise
			// " null ".
			Object target = field != null ? field
					: callee != null ? callee : " null ";
			StringBuilder message = new StringBuilder();
			message.append(cause.getClass().getName())
					.append(" : ").append(target).append(" : ")
					.append(cause.toString());
			throw new RuntimeException(message.toString());
		}
	}

	public SymbolResolver2() {
		super(Settings3.section);
	}

	private float readViaC(Object instance) {
		return floatAccessorC.getFloat(instance);
	}

	private float readViaD(Object instance) {
		return floatAccessorD.getFloat(instance);
	}

	/**
	 * Returns the cached Method for the payload's slot, or parses the slot's unmasked text and
	 * caches the method it finds.
	 */
	private static Method decodeMethod(long payload) {
		int index = decodeIndex(payload);
		Object cached = resolvedMembers[index];
		if (!(cached instanceof String)) {
			return (Method) cached;
		}
		// Text layout: owner class token, '\b', method name, '\b', then one token per parameter
		// and a final return-type token, each followed by '\b'. Class tokens are base-36 payloads
		// passed to decodeClass.
		String encoded = typeNames[index];
		int cursor = encoded.indexOf('\b');
		Class<?> declaringClass = decodeClass(
				Long.parseLong(encoded.substring(0, cursor), 36));
		cursor += 1;
		int nameEnd = encoded.indexOf('\b', cursor);
		String methodName = encoded.substring(cursor, nameEnd);
		// This counts the separators after the name. For "o\bm\bp1\bp2\br\b" the loop finds three
		// (after p1, p2 and r), so tokenCount is 3, parameterCount is 2 and r is the return type.
		int tokenCount = -1;
		cursor = nameEnd;
		do {
			++tokenCount;
		} while ((cursor = encoded.indexOf('\b', cursor + 1)) > -1);
		int parameterCount = tokenCount - 1;
		Class<?>[] parameterTypes = new Class<?>[parameterCount];
		Class<?> returnType = null;
		cursor = nameEnd + 1;
		for (int i = 0; i < tokenCount; ++i) {
			int tokenEnd = encoded.indexOf('\b', cursor);
			String token = encoded.substring(cursor, tokenEnd);
			Class<?> decodedClass = decodeClass(Long.parseLong(token, 36));
			if (i < parameterCount) {
				parameterTypes[i] = decodedClass;
			} else {
				returnType = decodedClass;
			}
			cursor = tokenEnd + 1;
		}
		// Matching uses exact Class identity for the return type and every parameter, so a subtype
		// or boxed type does not match.
		Method foundMethod = findMethodInHierarchy(
				declaringClass, methodName, returnType,
				parameterCount, parameterTypes);
		if (foundMethod == null) {
			StringBuilder message = new StringBuilder();
			message.append("NoSuchMethodException in ")
					.append(declaringClass.getName()).append(' ')
					.append(returnType.getName()).append(' ')
					.append(methodName).append('(');
			for (int i = 0; i < parameterCount; ++i) {
				if (i > 0) {
					message.append(", ");
				}
				message.append(parameterTypes[i].getName());
			}
			message.append(')');
			throw new RuntimeException(message.toString());
		}
		// Caching the Method in the slot lets later calls return at the instanceof check without
		// parsing again.
		resolvedMembers[index] = foundMethod;
		return foundMethod;
	}

	// Declared methods along the superclass chain first, then the interfaces of each class in that chain.
	private static Method findMethodInHierarchy(
			Class<?> owner, String name, Class<?> returnType,
			int parameterCount, Class<?>[] params) {
		// First pass: declared methods of owner and each superclass, up to and including
		// java.lang.Object.
		Class<?> type = owner;
		while (true) {
			Method found = findMethodIn(
					type, name, returnType, parameterCount, params);
			if (found != null) {
				return found;
			}
			if (type.getName().equals("java.lang.Object")) {
				break;
			}
			if ((type = type.getSuperclass()) == null) {
				// When the chain ends without reaching Object, as it does for an interface, the
				// fixed payload is resolved and the first pass stops.
				decodeClass(216930722635865L);
				break;
			}
		}
		// Second pass: the interfaces of each class in the same chain, each searched depth-first
		// through its superinterfaces.
		type = owner;
		while (true) {
			Class<?>[] interfaces = type.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Method found = findMethodInInterfaces(
							interfaces[i], name, returnType, parameterCount, params);
					if (found != null) {
						return found;
					}
				}
			}
			if (type.getName().equals("java.lang.Object")) {
				break;
			}
			if ((type = type.getSuperclass()) == null) {
				// The walk continues from the class that the fixed payload resolves to, and ends
				// once a class named java.lang.Object is reached.
				type = decodeClass(216930722635865L);
			}
		}
		return null;
	}

	/**
	 * Checks only fields declared directly on owner and returns the first one whose name matches
	 * and whose type is the identical Class.
	 */
	private static Field findDeclaredField(
			Class<?> owner, String name, Class<?> type) {
		Field[] fields = owner.getDeclaredFields();
		for (int i = 0; i < fields.length; ++i) {
			Field field = fields[i];
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Static bridge into the private accessor read, for callers holding an instance of this class.
	 */
	static float readThrough(SymbolResolver2 owner, Object instance) {
		return owner.readViaC(instance);
	}

	/**
	 * Returns the first declared method of owner with an equal name, the identical return type and
	 * the identical parameter types in order. Inherited methods are not seen here.
	 */
	private static Method findMethodIn(
			Class<?> owner, String name, Class<?> returnType,
			int parameterCount, Class<?>[] params) {
		Method[] methods = owner.getDeclaredMethods();
		for (int index = 0; index < methods.length; ++index) {
			Method candidate = methods[index];
			if (!candidate.getName().equals(name)) {
				continue;
			}
			if (candidate.getReturnType() != returnType) {
				continue;
			}
			Class<?>[] candidateParameters = candidate.getParameterTypes();
			if (candidateParameters.length != parameterCount) {
				continue;
			}
			boolean matches = true;
			for (int i = 0; i < parameterCount; ++i) {
				if (candidateParameters[i] != params[i]) {
					matches = false;
					break;
				}
			}
			if (matches) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Depth-first search: owner's own declared methods, then each superinterface in getInterfaces
	 * order.
	 */
	private static Method findMethodInInterfaces(
			Class<?> owner, String name, Class<?> returnType,
			int parameterCount, Class<?>[] params) {
		Method foundMethod = findMethodIn(owner, name, returnType, parameterCount, params);
		if (foundMethod != null) {
			return foundMethod;
		}
		Class<?>[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				foundMethod = findMethodInInterfaces(
						interfaces[i], name, returnType, parameterCount, params);
				if (foundMethod != null) {
					return foundMethod;
				}
			}
		}
		return null;
	}

	/**
	 * Ensures typeNames holds the unmasked text for the payload's slot and returns the slot index.
	 * Slots that are already unmasked or resolved are left untouched.
	 */
	private static int decodeIndex(long payload) {
		// The 18 bits above bit 45 form the slot index, which must be below 5 to fit the tables.
		int index = (int) (payload >>> 46);
		if (typeNames[index] != null) {
			return index;
		}
		Object cached = resolvedMembers[index];
		if (!(cached instanceof String)) {
			return index;
		}
		// Bits 42 to 47 give a 6-bit selector from 0 to 63. Each selector picks one offset, and
		// the default arm covers 63.
		int opcode = (int) (payload >>> 42) & 63;
		int offset;
		switch (opcode) {
		case 0:
			offset = 11;
			break;
		case 1:
			offset = 0;
			break;
		case 2:
			offset = 8;
			break;
		case 3:
			offset = 4;
			break;
		case 4:
			offset = 5;
			break;
		case 5:
			offset = 61;
			break;
		case 6:
			offset = 13;
			break;
		case 7:
			offset = 22;
			break;
		case 8:
			offset = 20;
			break;
		case 9:
			offset = 32;
			break;
		case 10:
			offset = 39;
			break;
		case 11:
			offset = 36;
			break;
		case 12:
			offset = 50;
			break;
		case 13:
			offset = 45;
			break;
		case 14:
			offset = 43;
			break;
		case 15:
			offset = 30;
			break;
		case 16:
			offset = 54;
			break;
		case 17:
			offset = 1;
			break;
		case 18:
			offset = 55;
			break;
		case 19:
			offset = 40;
			break;
		case 20:
			offset = 18;
			break;
		case 21:
			offset = 48;
			break;
		case 22:
			offset = 6;
			break;
		case 23:
			offset = 37;
			break;
		case 24:
			offset = 2;
			break;
		case 25:
			offset = 3;
			break;
		case 26:
			offset = 21;
			break;
		case 27:
			offset = 46;
			break;
		case 28:
			offset = 60;
			break;
		case 29:
			offset = 12;
			break;
		case 30:
			offset = 52;
			break;
		case 31:
			offset = 35;
			break;
		case 32:
			offset = 62;
			break;
		case 33:
			offset = 15;
			break;
		case 34:
			offset = 28;
			break;
		case 35:
			offset = 24;
			break;
		case 36:
			offset = 33;
			break;
		case 37:
			offset = 41;
			break;
		case 38:
			offset = 26;
			break;
		case 39:
			offset = 7;
			break;
		case 40:
			offset = 59;
			break;
		case 41:
			offset = 29;
			break;
		case 42:
			offset = 27;
			break;
		case 43:
			offset = 58;
			break;
		case 44:
			offset = 49;
			break;
		case 45:
			offset = 47;
			break;
		case 46:
			offset = 57;
			break;
		case 47:
			offset = 63;
			break;
		case 48:
			offset = 56;
			break;
		case 49:
			offset = 38;
			break;
		case 50:
			offset = 17;
			break;
		case 51:
			offset = 34;
			break;
		case 52:
			offset = 10;
			break;
		case 53:
			offset = 53;
			break;
		case 54:
			offset = 42;
			break;
		case 55:
			offset = 23;
			break;
		case 56:
			offset = 31;
			break;
		case 57:
			offset = 44;
			break;
		case 58:
			offset = 19;
			break;
		case 59:
			offset = 16;
			break;
		case 60:
			offset = 51;
			break;
		case 61:
			offset = 9;
			break;
		case 62:
			offset = 25;
			break;
		default:
			offset = 14;
			break;
		}
		// Six key values come from the six 7-bit groups in bits 0 to 41, highest group first, each
		// reduced by the offset modulo 128. For example, group 5 with offset 11 gives -6, and
		// adding 128 yields 122.
		int[] keyMask = new int[6];
		for (int i = 0; i < keyMask.length; ++i) {
			int key = ((int) (payload >>> 7 * (5 - i)) & 127) - offset;
			if (key < 0) {
				key += 128;
			}
			keyMask[i] = key;
		}
		char[] chars = ((String) cached).toCharArray();
		// Each char is XORed with key i % 6. A zero key ends the loop, leaving that char and all
		// later ones unchanged; a zero third key stops at i = 2.
		for (int i = 0; i < chars.length; ++i) {
			int keyByte = keyMask[i % keyMask.length];
			if (keyByte == 0) {
				break;
			}
			chars[i] = (char) (chars[i] ^ keyByte);
		}
		// The masked String stays in resolvedMembers until decodeClass, decodeMethod or
		// decodeField replaces it with the resolved member.
		typeNames[index] = new String(chars);
		return index;
	}

	/**
	 * Loads the class named by the slot's unmasked text through the single-argument Class.forName,
	 * which uses this class's loader, and caches the Class in the slot.
	 */
	private static Class<?> decodeClass(long payload) {
		int index = decodeIndex(payload);
		Object cached = resolvedMembers[index];
		if (!(cached instanceof String)) {
			return (Class<?>) cached;
		}
		try {
			Class<?> decoded = Class.forName(typeNames[index]);
			resolvedMembers[index] = decoded;
			return decoded;
		} catch (Exception cause) {
			// Only the cause's text survives. The original exception is not attached as a cause.
			throw new RuntimeException(cause.toString());
		}
	}

	/**
	 * Field text layout is owner token, '\b', name, '\b', type token. The type token runs to the
	 * end of the text, with no trailing separator.
	 */
	private static Field decodeField(long payload) {
		int index = decodeIndex(payload);
		Object cached = resolvedMembers[index];
		if (!(cached instanceof String)) {
			return (Field) cached;
		}
		String encoded = typeNames[index];
		int cursor = encoded.indexOf('\b');
		Class<?> owner = decodeClass(
				Long.parseLong(encoded.substring(0, cursor), 36));
		cursor += 1;
		int nameEnd = encoded.indexOf('\b', cursor);
		String fieldName = encoded.substring(cursor, nameEnd);
		cursor = nameEnd + 1;
		Class<?> fieldType = decodeClass(
				Long.parseLong(encoded.substring(cursor), 36));
		// At each class in the superclass chain, the declared fields are checked first, then its
		// interfaces recursively. The first hit is cached in the slot.
		Class<?> searchType = owner;
		while (true) {
			Field foundField = findDeclaredField(
					searchType, fieldName, fieldType);
			if (foundField != null) {
				resolvedMembers[index] = foundField;
				return foundField;
			}
			Class<?>[] interfaces = searchType.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					foundField = findField(
							interfaces[i], fieldName, fieldType);
					if (foundField != null) {
						resolvedMembers[index] = foundField;
						return foundField;
					}
				}
			}
			if (searchType.getName().equals("java.lang.Object")) {
				break;
			}
			searchType = searchType.getSuperclass();
			// A chain that ends before Object, as for an interface, continues from the class that
			// the fixed payload resolves to.
			if (searchType == null) {
				searchType = decodeClass(216930722635865l);
			}
		}
		throw new RuntimeException(
				"NoSuchFieldException in " + owner.getName() + ' ' +
				fieldType.getName() + ' ' + fieldName);
	}

	static float readThroughD(SymbolResolver2 owner, Object instance) {
		return owner.readViaD(instance);
	}

	/**
	 * Checks owner's declared fields, then each superinterface depth-first, and returns null if
	 * nothing matches.
	 */
	private static Field findField(Class<?> owner, String name, Class<?> type) {
		Field foundField = findDeclaredField(owner, name, type);
		if (foundField != null) {
			return foundField;
		}
		Class<?>[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				foundField = findField(interfaces[i], name, type);
				if (foundField != null) {
					return foundField;
				}
			}
		}
		return null;
	}

	/**
	 * An immutable record of either a resolved value or the LinkageError raised while producing
	 * it, stored in one of four shared slots.
	 */
	private static final class LinkCell {
		static final AtomicReferenceArray<LinkCell> cells =
				new AtomicReferenceArray<LinkCell>(4);
		final LinkageError error;
		final Object value;

		LinkCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first writer fills a slot. Losing racers get the stored cell back, so every
		 * thread sees the same value or the same error.
		 */
		static LinkCell keep(
				int cell, Object value, LinkageError error) {
			cells.compareAndSet(
					cell, null, new LinkCell(value, error));
			return cells.get(cell);
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError subtype, defaulting to
		 * IncompatibleClassChangeError, unless its cause already is a LinkageError.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			Object rebuilt = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				rebuilt = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				rebuilt = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				rebuilt = new NoSuchFieldError(cause.getMessage());
			}
			((Throwable) rebuilt).initCause(
					cause.getCause() == null ? cause : cause.getCause());
			return (LinkageError) rebuilt;
		}

		/**
		 * Runs a bootstrap handle and accepts its result only if it is a CallSite whose target
		 * type equals args[2]. Non-Error failures become BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * T is erased, so the cast is unchecked and any Throwable escapes without being declared.
		 * The RuntimeException return type lets callers write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}

		/**
		 * A cached failure is thrown again on every call instead of retrying the lookup.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Initial target of each bootstrapped site. It resolves the member from the trailing payload
	 * argument, rebinds the site, and completes the current call.
	 */
	private static Object linkAndInvoke(
			Lookup caller, MutableCallSite site,
			String token, MethodType type, Object[] args) {
		try {
			long payload = (Long) args[args.length - 1];
			MethodHandle handle = resolveHandle(
					caller, site, token, type, payload);
			// Retargeting comes before the invoke so that later calls skip resolution. On a
			// MutableCallSite, other threads may still reach this path until they see the new
			// target, and resolving again returns the cached members.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// handle includes the ignored payload parameter, so spreading all args.length values
			// matches its arity.
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Links call site slot 0 on first use, caching either the site or the LinkageError, then
	 * invokes its target with the exact (int, long) -> String shape.
	 */
	private static String stringSite0(int arg0, long arg1) {
		LinkCell cell = LinkCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkCell.keep(
						0, LinkCell.site(bootstrapHandle(),
								MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError error) {
				cell = LinkCell.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw LinkCell.pass(thrown);
		}
	}

	/**
	 * Caches slot 1 with the bootstrap handle found on this class, or with the failure mapped to a
	 * LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkCell cell = LinkCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkCell.keep(
						1, MethodHandles.lookup().findStatic(
								SymbolResolver2.class, "",
								bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				cell = LinkCell.keep(1, null, LinkCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkCell.keep(1, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = { Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * Must match the (int, long) -> String shape used by invokeExact in stringSite0 and
	 * stringSite1, or those calls throw WrongMethodTypeException.
	 */
	private static MethodType stringSiteType() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static String stringSite1(int arg0, long arg1) {
		LinkCell cell = LinkCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkCell.keep(
						2, LinkCell.site(bootstrapHandle(),
								MethodHandles.lookup(), "", stringSiteType()),
						null);
			} catch (LinkageError error) {
				cell = LinkCell.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
		} catch (Throwable thrown) {
			throw LinkCell.pass(thrown);
		}
	}

	/**
	 * Caches slot 3 with the handle that bootstrap wraps as each new site's first target.
	 */
	private static MethodHandle linkAndInvokeHandle() {
		LinkCell cell = LinkCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkCell.keep(
						3, MethodHandles.lookup().findStatic(
								SymbolResolver2.class, "",
								linkAndInvokeType()),
						null);
			} catch (ReflectiveOperationException error) {
				cell = LinkCell.keep(3, null, LinkCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkCell.keep(3, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * bootstrap binds the first four parameters and collects the call-site arguments into the
	 * Object[].
	 */
	private static MethodType linkAndInvokeType() {
		Class<?>[] parameters = { Lookup.class, MutableCallSite.class,
				String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	static {
		// Static initializers run in textual order, so both tables already exist when initStatics
		// fills them.
		initStatics();
	}
}
