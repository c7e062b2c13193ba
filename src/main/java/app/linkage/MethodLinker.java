/*
 * Builds a linker whose constructor uses the running game version to choose which member
 * references to create for two invoker slots and a converter. It can also swap the primary slot
 * for a reference on a fallback owner. Member names come from the siteString methods. Each one
 * links a CallSite lazily and keeps it, or the LinkageError that stopped it, in a shared
 * AtomicReferenceArray of Linkage cells. Keyed lookups start in decodeIndex, which maps a long key
 * to a slot of two static arrays. resolveClass, resolveField and resolveMethod turn that slot's
 * text into a Class, Field or Method and cache it in place. resolveHandle turns the member into a
 * MethodHandle, which runBootstrap installs on a MutableCallSite made by createCallSite.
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
 * Passes LinkConfig.owner to the DynamicLinker constructor; the three public fields below are
 * assigned only by this class's constructor.
 */
public class MethodLinker extends DynamicLinker {
	
	/**
	 * Holds the reference built on LinkConfig.owner, or, when the constructor's fallback
	 * conditions hold, its replacement built on LinkConfig.fallbackOwner under the same owner
	 * name.
	 */
	public MethodInvoker primarySlot;
	
	/**
	 * Built with newVarargsFieldRef in every branch, but its parameter list changes: context and
	 * target types from version 35 up, four arguments at exactly 13, target and arg types
	 * otherwise.
	 */
	public MethodInvoker secondarySlot;
	
	/**
	 * Assigned only when the version is 35 or more (returning LinkConfig.textType), or below 35
	 * and not 13 (returning String); at exactly 13 it keeps its default null.
	 */
	public Invoker converter;
	
	
	public MethodLinker() {
		super(LinkConfig.owner);
		Object initial;
		// Version 15 splits the two primary signatures: from 15 the member takes a float (with a
		// context object first from 35), below 15 it takes a float, a boolean and two ints.
		if(GameVersion.current() >= 15) {
			MethodInvoker slot;
			if(GameVersion.current() >= 35) {
				slot = this.newVarargsFieldRef(siteString0(860, 315274102020356L), true, Void.TYPE, LinkConfig.contextType, Float.TYPE);
			} else {
				slot = this.newVarargsRef(LinkConfig.owner, siteString1(861, 315274102020356L), true, Void.TYPE, new Class[]{Float.TYPE});
			}

			this.primarySlot = slot;
			// The swap needs all three: fallbacks not skipped by flag, no failure reported by the
			// first reference, and the policy enabled. The replacement reuses getOwnerName() from
			// the first reference, so that call must run before primarySlot is overwritten. The
			// boolean argument is true for the first reference and false for the replacement.
			if(!Flags.skipFallback && !this.primarySlot.hasFailed() && FallbackPolicy.INSTANCE.isEnabled()) {
				if(GameVersion.current() >= 35) {
					this.primarySlot = this.newVarargsRef(LinkConfig.fallbackOwner, this.primarySlot.getOwnerName(), false, Void.TYPE, new Class[]{LinkConfig.contextType, Float.TYPE});
				} else {
					this.primarySlot = this.newVarargsRef(LinkConfig.fallbackOwner, this.primarySlot.getOwnerName(), false, Void.TYPE, new Class[]{Float.TYPE});
				}
			}
		} else {
			// The local initial carries this reference only until it is cast into primarySlot.
			initial = this.newVarargsRef(LinkConfig.owner, siteString2(862, 315274102020356L), true, Void.TYPE, new Class[]{Float.TYPE, Boolean.TYPE, Integer.TYPE, Integer.TYPE});
			this.primarySlot = (MethodInvoker)initial;
			if(!Flags.skipFallback && !this.primarySlot.hasFailed() && FallbackPolicy.INSTANCE.isEnabled()) {
				this.primarySlot = this.newVarargsRef(LinkConfig.fallbackOwner, this.primarySlot.getOwnerName(), false, Void.TYPE, new Class[]{Float.TYPE, Boolean.TYPE, Integer.TYPE, Integer.TYPE});
			}
		}

		// Tested apart from the primary branch: 35 and above, then exactly 13, then every other
		// version; so version 13 pairs the older four-parameter primary member with this
		// four-parameter secondary one.
		if(GameVersion.current() >= 35) {
			this.secondarySlot = this.newVarargsFieldRef(siteString3(863, 315274102020356L), false, Void.TYPE, LinkConfig.contextType, LinkConfig.targetType);
			this.converter = this.newMethodRef(siteString4(864, 315274102020356L), true, LinkConfig.textType);
		} else if(GameVersion.current() == 13) {
			// Here the boolean passed is Flags.skipFallback itself rather than a constant, and
			// converter is not assigned.
			this.secondarySlot = this.newVarargsFieldRef(siteString5(865, 315274102020356L), Flags.skipFallback, Void.TYPE, LinkConfig.targetType, Integer.TYPE, Integer.TYPE, LinkConfig.legacyArgType);
		} else {
			this.secondarySlot = this.newVarargsFieldRef(siteString6(866, 315274102020356L), true, Void.TYPE, LinkConfig.targetType, LinkConfig.argType);
			this.converter = this.newMethodRef(siteString7(867, 315274102020356L), true, String.class);
		}

	}
	
	/**
	 * Forwards the single input to converter.invoke and returns its result unchanged, so it relies
	 * on the constructor having assigned converter for the running version.
	 */
	public Object convert(Object input) {
		return converter.invoke(input);
	}
	
	/**
	 * Returns the given exception as is, with no wrapping or copying.
	 */
	private static GameException wrapFailure(GameException failure) {
		return failure;
	}

	/**
	 * One immutable outcome of a lazy link step: either a value (a MethodHandle or a CallSite) or
	 * the LinkageError that prevented it. Cells 0 and 2 hold the two bootstrap handles; cell 1 and
	 * cells 3 to 9 hold the CallSites of the eight siteString methods.
	 */
	private static final class Linkage {

		/**
		 * Ten cells, one per lazy link point; a null cell means that point has not been linked
		 * yet.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet fills only an empty cell. When two threads link the same cell at once, the
		 * losing result is dropped and both get back whatever the winner stored, including a
		 * cached error.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached error is rethrown on every call instead of retrying the link, so one failed
		 * link fails every later use the same way.
		 */
		Object get() {
			if(error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs a call-site bootstrap with (lookup, name, type). It accepts the result only if it
		 * is a CallSite whose target type equals arguments[2], the requested MethodType. Errors
		 * pass through unchanged; any other throwable becomes a BootstrapMethodError with it as
		 * cause.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if(!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch(Error error) {
				throw error;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first. It passes the
		 * bootstrap's result through an identity handle of the class in arguments[2], whose
		 * generic invoke converts the value to that class, so a result that does not fit fails
		 * there.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if(bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch(Error error) {
				throw error;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective failure to a LinkageError: IllegalAccessException to
		 * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
		 * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that
		 * already is a LinkageError is returned directly. Otherwise the new error's cause is the
		 * original cause if present, or the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if(thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if(thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if(thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if(thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Rethrows any throwable, checked or not, without wrapping, because the cast to T is
		 * erased and no checked exception has to be declared. It never returns normally; the
		 * RuntimeException return type only lets callers write throw pass(x) so the compiler sees
		 * the branch end.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/// Unscrambles the embedded string shards on first use and caches the resolved member.

	private static final String[] decodedStrings = new String[5];

	/**
	 * Parallel to decodedStrings and indexed by the slot from decodeIndex. A slot holds text until
	 * a resolve method replaces it with the Class, Field or Method it names; after that, lookups
	 * return the object directly.
	 */
	private static final Object[] resolved = new Object[5];

	static {
		// Fills the tables during class initialization, before any resolve method can read them.
		initConstants();
	}

	private static void initConstants() {
		Object[] resolved = MethodLinker.resolved;
		// Slot 1 starts as an already resolved class with its decoded entry preset, so decodeIndex
		// returns it at once and resolveClass hands back int.class without loading anything. The
		// other slots hold String values that are decoded on first use.
		resolved[0] = "";
		resolved[1] = int.class;
		decodedStrings[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	/// Decodes the slot selected by the key's top bits once, using offsets taken from the key's low bits.

	private static int decodeIndex(long key) {
		// The top 18 bits of the key pick the slot, so a given key always lands on the same cached
		// entry. A slot that already has decoded text, or already holds a resolved member rather
		// than a String, is returned without decoding.
		int slot = (int) (key >>> 46);
		if(decodedStrings[slot] != null) {
			return slot;
		}
		Object encoded = resolved[slot];
		if(!(encoded instanceof String)) {
			return slot;
		}
		// Bits 42 to 47 choose a base from the fixed table below; bits 46 and 47 also belong to
		// the slot number.
		long seed = key >>> 42 & 63L;
		int base = switch((int) seed) {
			case 0 -> 7;
			case 1 -> 57;
			case 2 -> 1;
			case 3 -> 44;
			case 4 -> 38;
			case 5 -> 41;
			case 6 -> 36;
			case 7 -> 12;
			case 8 -> 4;
			case 9 -> 45;
			case 10 -> 25;
			case 11 -> 51;
			case 12 -> 16;
			case 13 -> 19;
			case 14 -> 32;
			case 15 -> 42;
			case 16 -> 48;
			case 17 -> 35;
			case 18 -> 27;
			case 19 -> 3;
			case 20 -> 47;
			case 21 -> 28;
			case 22 -> 14;
			case 23 -> 10;
			case 24 -> 37;
			case 25 -> 63;
			case 26 -> 62;
			case 27 -> 21;
			case 28 -> 54;
			case 29 -> 61;
			case 30 -> 0;
			case 31 -> 55;
			case 32 -> 26;
			case 33 -> 8;
			case 34 -> 22;
			case 35 -> 43;
			case 36 -> 49;
			case 37 -> 53;
			case 38 -> 60;
			case 39 -> 56;
			case 40 -> 39;
			case 41 -> 31;
			case 42 -> 13;
			case 43 -> 2;
			case 44 -> 23;
			case 45 -> 24;
			case 46 -> 52;
			case 47 -> 11;
			case 48 -> 29;
			case 49 -> 59;
			case 50 -> 5;
			case 51 -> 33;
			case 52 -> 40;
			case 53 -> 30;
			case 54 -> 6;
			case 55 -> 20;
			case 56 -> 17;
			case 57 -> 58;
			case 58 -> 18;
			case 59 -> 34;
			case 60 -> 15;
			case 61 -> 50;
			case 62 -> 46;
			default -> 9;
		};
		// Takes six 7-bit groups of the key, from bits 35 to 41 down to bits 0 to 6, subtracts the
		// base from each and wraps the result into 0 to 127. For example, a group of 5 with a base
		// of 9 gives 5 - 9 = -4, which becomes 124.
		int[] offsets = new int[6];
		for(int j = 0; j < 6; j++) {
			int offset = (int) (key >>> 7 * (5 - j) & 127L) - base;
			if(offset < 0) {
				offset += 128;
			}
			offsets[j] = offset;
		}
		// XORs each character with the offsets in turn, cycling every six characters. The first
		// zero offset ends the loop and leaves that character and all later ones unchanged. The
		// result is cached in decodedStrings for the slot.
		char[] chars = ((String) encoded).toCharArray();
		for(int j = 0; j < chars.length; j++) {
			int offset = offsets[j % offsets.length];
			if(offset == 0) {
				break;
			}
			chars[j] ^= offset;
		}
		decodedStrings[slot] = new String(chars);
		return slot;
	}

	/// Resolves a class constant by its decoded name and caches the loaded class.

	private static Class resolveClass(long key) {
		String spec = null;
		// A String in the slot means the class is not loaded yet: the decoded text goes to
		// Class.forName, and the loaded Class replaces the String so later calls hit the cache. A
		// loading failure becomes a RuntimeException carrying only the exception's text, not the
		// exception as cause.
		int index = decodeIndex(key);
		Object cachedValue = resolved[index];
		try {
			if(cachedValue instanceof String) {
				spec = decodedStrings[index];
				Class type = Class.forName(spec);
				resolved[index] = type;
				return type;
			}
		} catch(Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return (Class) cachedValue;
	}

	/// Resolves an obfuscated field constant against concrete classes or their interfaces.

	private static Field resolveField(long key) {
		String spec = null;
		int index = decodeIndex(key);
		Object cachedValue = resolved[index];
		if(cachedValue instanceof String) {
			spec = decodedStrings[index];
			// The decoded text has three parts separated by character code 8: the owner's key in
			// base 36, the field name, and the field type's key in base 36. Both keys go through
			// resolveClass, so owner and type are cached in their own slots; for example, owner
			// text a parses to key 10.
			int sep = spec.indexOf(8);
			long ownerRef = Long.parseLong(spec.substring(0, sep), 36);
			Class owner = resolveClass(ownerRef);
			int prev = sep + 1;
			sep = spec.indexOf(8, prev);
			String fieldName = spec.substring(prev, sep);
			prev = sep + 1;
			long typeRef = Long.parseLong(spec.substring(prev), 36);
			Class fieldType = resolveClass(typeRef);
			// Climbs from the owner through its superclasses. At each level it tries the class's
			// declared fields first, then each direct interface with its superinterfaces through
			// findField.
			Class current = owner;
			while(true) {
				Field field = findDeclaredField(current, fieldName, fieldType);
				if(field != null) {
					resolved[index] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if(interfaces != null) {
					for(int i = 0; i < interfaces.length; i++) {
						field = findField(interfaces[i], fieldName, fieldType);
						if(field != null) {
							resolved[index] = field;
							return field;
						}
					}
				}
				// Reaching java.lang.Object without a match ends the search with a
				// RuntimeException that names the owner, the type and the field.
				if(current.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
							.append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(buffer.toString());
				}
				current = current.getSuperclass();
				// A null superclass, as for an interface owner, continues the walk from the class
				// resolved for the fixed key instead of stopping.
				if(current == null) {
					current = resolveClass(258760306735262L);
				}
			}
		}
		return (Field) cachedValue;
	}

	/// Resolves an obfuscated method constant against declared methods and supertype hierarchies.

	private static Method resolveMethod(long key) {
		String spec = null;
		int index = decodeIndex(key);
		Object cachedValue = resolved[index];
		if(cachedValue instanceof String) {
			spec = decodedStrings[index];
			// After the owner and the name, the text lists one base-36 type key per segment, each
			// followed by character code 8; every segment but the last is a parameter type, and
			// the last is the return type.
			int sep = spec.indexOf(8);
			long ownerRef = Long.parseLong(spec.substring(0, sep), 36);
			Class owner = resolveClass(ownerRef);
			int prev = sep + 1;
			sep = spec.indexOf(8, prev);
			String methodName = spec.substring(prev, sep);
			Class returnType = null;
			// The do-while counts those terminators. For owner, name, P and R with a terminator
			// after each type, it ends with paramCount 2, so params gets one entry and returnType
			// becomes R.
			int paramCount = -1;
			int idx = sep;
			do {
				paramCount++;
				idx++;
			} while((idx = spec.indexOf(8, idx)) > -1);
			// Has one entry fewer than the count, because each loop pass reassigns returnType and
			// the last segment's type stays only there.
			Class[] params = new Class[paramCount - 1];
			int segStart = sep + 1;
			for(int i = 0; i < paramCount; i++) {
				int segEnd = spec.indexOf(8, segStart);
				long typeRef = Long.parseLong(spec.substring(segStart, segEnd), 36);
				returnType = resolveClass(typeRef);
				if(i < params.length) {
					params[i] = returnType;
				}
				segStart = segEnd + 1;
			}
			// The first pass checks declared methods alone, climbing superclasses up to
			// java.lang.Object. A null superclass resolves the class for the fixed key and ends
			// the pass without searching that class.
			Class current = owner;
			while(true) {
				Method method = findDeclaredMethod(current, methodName, returnType, params.length, params);
				if(method != null) {
					resolved[index] = method;
					return method;
				}
				if(current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				if(current == null) {
					resolveClass(258760306735262L);
					break;
				}
			}
			// The second pass restarts at the owner and, at each level, searches the direct
			// interfaces and their superinterfaces with findMethod. So a matching class method
			// anywhere in the chain is preferred over any interface method.
			current = owner;
			while(true) {
				Class[] interfaces;
				Method method;
				if((interfaces = current.getInterfaces()) != null) {
					for(int i = 0; i < interfaces.length; i++) {
						method = findMethod(interfaces[i], methodName, returnType, params.length, params);
						if(method != null) {
							resolved[index] = method;
							return method;
						}
					}
				}
				if(current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				if(current == null) {
					current = resolveClass(258760306735262L);
				}
			}
			// If neither pass matches, the RuntimeException's message spells out the sought
			// signature, with parameters separated by commas.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
					.append(returnType.getName()).append(' ').append(methodName).append('(');
			for(int i = 0; i < params.length; i++) {
				buffer.append(params[i].getName());
				if(i + 1 < params.length) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) cachedValue;
	}

	/// Looks up a field in a class or, recursively, in its interfaces.

	private static Field findField(Class type, String name, Class fieldType) {
		// Searches depth-first: the type's own declared fields, then each interface in
		// getInterfaces order, with that interface's superinterfaces searched before the next one.
		// Returns null when nothing in that tree matches.
		Field field = findDeclaredField(type, name, fieldType);
		if(field != null) {
			return field;
		}
		Class[] interfaces = type.getInterfaces();
		if(interfaces != null) {
			for(int i = 0; i < interfaces.length; i++) {
				field = findField(interfaces[i], name, fieldType);
				if(field != null) {
					return field;
				}
			}
		}
		return null;
	}

	/// Finds a declared field with the requested name and exact type in one class.

	private static Field findDeclaredField(Class type, String name, Class fieldType) {
		// Sees only fields declared directly in this class. The type must be the identical Class
		// object, not a subtype or wrapper, and the first match in getDeclaredFields order wins.
		Field[] fields = type.getDeclaredFields();
		for(int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			if(((field.getName().equals(name)) & (field.getType() == fieldType))) {
				return field;
			}
		}
		return null;
	}

	/// Looks up a matching method in a class or, recursively, in its interfaces.

	private static Method findMethod(Class type, String name, Class returnType, int length,
			Class[] parameterTypes) {
		// Uses the same depth-first order as findField, with findDeclaredMethod at each interface.
		Method method = findDeclaredMethod(type, name, returnType, length, parameterTypes);
		if(method != null) {
			return method;
		}
		Class[] interfaces = type.getInterfaces();
		if(interfaces != null) {
			for(int i = 0; i < interfaces.length; i++) {
				method = findMethod(interfaces[i], name, returnType, length, parameterTypes);
				if(method != null) {
					return method;
				}
			}
		}
		return null;
	}

	/// Finds a declared method with the requested name, return type, and parameter types.

	private static Method findDeclaredMethod(Class type, String name, Class returnType, int length,
			Class[] parameterTypes) {
		// Name and return type must match exactly. The parameter count must equal length, and each
		// of the first length entries of parameterTypes must be the identical Class, so no
		// widening, boxing or subtype match counts. Among overloads, the first in
		// getDeclaredMethods order that passes is returned.
		Method[] methods = type.getDeclaredMethods();
		for(int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if(((method.getName().equals(name)) & (method.getReturnType() == returnType))) {
				Class[] params = method.getParameterTypes();
				if(params.length != length) continue;
				boolean match = true;
				for(int j = 0; j < length; j++) {
					if(params[j] != parameterTypes[j]) {
						match = false;
						break;
					}
				}
				if(match) return method;
			}
		}
		return null;
	}

	/// Links the call site to the resolved member on first call; the last argument is the member key.

	private static Object runBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name,
			MethodType type, Object[] args) {
		try {
			MethodHandle handle;
			// The member key arrives as the last call argument. resolveHandle adds an ignored long
			// parameter for it, so the resolved handle accepts the full argument list, key
			// included.
			long key = ((Long) args[args.length - 1]).longValue();
			handle = resolveHandle(lookup, site, name, type, key);
			// Retargeting first sends later calls straight to the member handle, cast to the site
			// type by explicitCastArguments, so they never come back here. This first call still
			// has to be served, so the collected array is spread into the handle and its result
			// returned.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch(Throwable thrown) {
			// Any failure, checked or not, is rethrown unchanged through rethrow.
			throw rethrow(thrown);
		}
	}

	/**
	 * Uses the same erased-cast rethrow as Linkage.pass: it never returns, and the return type
	 * only lets the call be written as throw rethrow(x).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static MethodHandle runBootstrapHandle() {
		// Looks up a static method of this class with the runBootstrapType signature once and
		// keeps it in cell 0. A ReflectiveOperationException is turned into a LinkageError by
		// Linkage.failure and cached, so every later call throws it again.
		Linkage linked = Linkage.cells.get(0);
		if(linked == null) {
			try {
				MethodHandle bootstrap = MethodHandles.lookup().findStatic(MethodLinker.class, "",
						runBootstrapType());
				linked = Linkage.keep(0, bootstrap, null);
			} catch(ReflectiveOperationException error) {
				linked = Linkage.keep(0, null, Linkage.failure(error));
			} catch(LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType runBootstrapType() {
		// Matches runBootstrap's parameters in order (lookup, site, name, type, then the collected
		// call arguments) and returns Object.
		Class<?>[] bootstrapParameterTypes = {MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, bootstrapParameterTypes);
	}

	private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		// The site's first target is the bootstrap handle adapted to the site's own type:
		// asCollector gathers every call argument into one Object[], and insertArguments binds
		// lookup, site, name and type in front. The first call therefore lands in runBootstrap,
		// which replaces the target; a site of type (Object, long)Object, for example, collects
		// two arguments.
		MutableCallSite site = new MutableCallSite(type);
		try {
			Object handle = runBootstrapHandle();
			handle = ((MethodHandle) handle).asCollector(Object[].class, type.parameterCount());
			handle = MethodHandles.insertArguments((MethodHandle) handle, 0, lookup, site, name, type);
			((MutableCallSite) site).setTarget(MethodHandles.explicitCastArguments((MethodHandle) handle, type));
		} catch(Exception ex) {
			// A failure while building the target is reported with the site name and type, and the
			// exception is kept as cause.
			StringBuilder sb = new StringBuilder();
			sb.append("").append(" : ").append(name).append(" : ").append(type.toString());
			throw new RuntimeException(sb.toString(), ex);
		}
		return site;
	}

	private static String siteString0(int constant, long key) {
		// Links the CallSite only on first use, by running the bootstrap from siteBootstrapHandle
		// with this class's lookup and the (int, long)String type, and stores it in cell 1. A
		// LinkageError is cached in the cell instead and thrown on this and every later call.
		Linkage linked = Linkage.cells.get(1);
		String siteName = "";
		if(linked == null) {
			try {
				Object siteValue = Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), siteName,
						stringSiteType());
				CallSite site = (CallSite) siteValue;
				linked = Linkage.keep(1, site, null);
			} catch(LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			// invokeExact needs exact static types, so the arguments stay int and long and the
			// result is cast to String. Any throwable is rethrown unchanged through Linkage.pass.
			return (String) site.getTarget().invokeExact(constant, key);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String siteString1(int constant, long key) {
		// Same lazy link and call as siteString0, kept in cell 3.
		Linkage linked = Linkage.cells.get(3);
		String siteName = "";
		if(linked == null) {
			try {
				Object siteValue = Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), siteName,
						stringSiteType());
				CallSite site = (CallSite) siteValue;
				linked = Linkage.keep(3, site, null);
			} catch(LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			return (String) site.getTarget().invokeExact(constant, key);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String siteString2(int constant, long key) {
		// Same lazy link and call as siteString0, kept in cell 4.
		Linkage linked = Linkage.cells.get(4);
		String siteName = "";
		if(linked == null) {
			try {
				Object siteValue = Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), siteName,
						stringSiteType());
				CallSite site = (CallSite) siteValue;
				linked = Linkage.keep(4, site, null);
			} catch(LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			return (String) site.getTarget().invokeExact(constant, key);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String siteString3(int constant, long key) {
		// Same lazy link and call as siteString0, kept in cell 5.
		Linkage linked = Linkage.cells.get(5);
		String siteName = "";
		if(linked == null) {
			try {
				Object siteValue = Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), siteName,
						stringSiteType());
				CallSite site = (CallSite) siteValue;
				linked = Linkage.keep(5, site, null);
			} catch(LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			return (String) site.getTarget().invokeExact(constant, key);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String siteString4(int constant, long key) {
		// Same lazy link and call as siteString0, kept in cell 6.
		Linkage linked = Linkage.cells.get(6);
		String siteName = "";
		if(linked == null) {
			try {
				Object siteValue = Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), siteName,
						stringSiteType());
				CallSite site = (CallSite) siteValue;
				linked = Linkage.keep(6, site, null);
			} catch(LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			return (String) site.getTarget().invokeExact(constant, key);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String siteString5(int constant, long key) {
		// Same lazy link and call as siteString0, kept in cell 7.
		Linkage linked = Linkage.cells.get(7);
		String siteName = "";
		if(linked == null) {
			try {
				Object siteValue = Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), siteName,
						stringSiteType());
				CallSite site = (CallSite) siteValue;
				linked = Linkage.keep(7, site, null);
			} catch(LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			return (String) site.getTarget().invokeExact(constant, key);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String siteString6(int constant, long key) {
		// Same lazy link and call as siteString0, kept in cell 8.
		Linkage linked = Linkage.cells.get(8);
		String siteName = "";
		if(linked == null) {
			try {
				Object siteValue = Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), siteName,
						stringSiteType());
				CallSite site = (CallSite) siteValue;
				linked = Linkage.keep(8, site, null);
			} catch(LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			return (String) site.getTarget().invokeExact(constant, key);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String siteString7(int constant, long key) {
		// Same lazy link and call as siteString0, kept in cell 9.
		Linkage linked = Linkage.cells.get(9);
		String siteName = "";
		if(linked == null) {
			try {
				Object siteValue = Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), siteName,
						stringSiteType());
				CallSite site = (CallSite) siteValue;
				linked = Linkage.keep(9, site, null);
			} catch(LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			return (String) site.getTarget().invokeExact(constant, key);
		} catch(Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle siteBootstrapHandle() {
		// Cell 2 caches a static method handle of this class with the siteBootstrapType signature,
		// shared by all eight siteString methods. Lookup failures are cached the same way as in
		// runBootstrapHandle.
		Linkage linked = Linkage.cells.get(2);
		if(linked == null) {
			try {
				MethodHandle resolver = MethodHandles.lookup().findStatic(MethodLinker.class, "",
						siteBootstrapType());
				linked = Linkage.keep(2, resolver, null);
			} catch(ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch(LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType siteBootstrapType() {
		// Takes a lookup, a name and a type and returns a CallSite, the standard call-site
		// bootstrap shape and the same parameter list as createCallSite.
		Class<?>[] resolverParameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, resolverParameterTypes);
	}

	private static MethodType stringSiteType() {
		// Matches the exact (int, long) arguments and String result of every siteString
		// invokeExact call.
		Class<?>[] siteParameterTypes = {Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, siteParameterTypes);
	}

	/// The first character of the site name selects field get/set (static or not) or the kind of method call.

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String type,
			MethodType methodType, long key) {
		MethodHandle handle;
		char opchar = type.charAt(0);
		Object member = null;
		Field field = null;
		Method method = null;
		try {
			if(opchar == '\u00ce'|| opchar == 'G'|| opchar == '\u00c4'|| opchar == '\u00ff') {
				field = resolveField(key);
				member = field;
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if(opchar == '\u00ce') {
					handle = lookup.findGetter(owner, name, fieldType);
				} else if(opchar == 'G') {
					handle = lookup.findSetter(owner, name, fieldType);
				} else if(opchar == '\u00c4') {
					handle = lookup.findStaticGetter(owner, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, name, fieldType);
				}
			} else {
				method = resolveMethod(key);
				member = method;
				Class owner = method.getDeclaringClass();
				String name = method.getName();
				// The lookup type comes from the resolved Method itself, not from the site's type,
				// so the site type only has to be reachable through explicitCastArguments.
				MethodType mType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if(opchar == '\u00dc') {
					handle = lookup.findVirtual(owner, name, mType);
				} else if(opchar == '\u00d4') {
					handle = lookup.findStatic(owner, name, mType);
				} else {
					handle = lookup.findSpecial(owner, name, mType, owner);
				}
			}
			// Call sites pass the member key last, so an ignored long parameter is added at the
			// last position. For a site type (Owner, long)int, a getter of type (Owner)int becomes
			// (Owner, long)int.
			int argCount = methodType.parameterCount();
			return MethodHandles.dropArguments(handle, argCount - 1, Long.TYPE);
		} catch(Exception ex) {
			// Any resolve or lookup failure becomes a RuntimeException naming the exception class,
			// the member if one was resolved, and the message; the original is not kept as cause.
			StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName()).append(" : ").append(member != null ? member.toString() : " null ")
					.append(" : ").append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
	}

}
