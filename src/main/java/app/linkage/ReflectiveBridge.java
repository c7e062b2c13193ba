/*
 * A toggle widget bound to a Profile, together with a static linkage layer that resolves encoded
 * references to classes, fields and methods at run time. Clicking flips the profile's enabled
 * flag. Drawing shows either the label or a looked-up string followed by the profile's detail. The
 * linkage layer works on two parallel five-slot tables: symbols holds decoded descriptors, and
 * resolved holds either a still-encoded String or the resolved Class, Field or Method. A site made
 * by bootstrap first routes through bootstrapInvoke, which resolves a handle from the trailing
 * long code and rebinds the site to it, while LinkageCell caches bootstrap handles and their
 * failures in three slots.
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

public class ReflectiveBridge extends ToggleWidget {
	private Profile profile;

	/**
	 * Decoded descriptor text per slot; a non-null entry means that slot has already been decoded.
	 */
	private static final String[] symbols = new String[5];
	/**
	 * Per slot, either an encoded String awaiting decoding and resolution or the cached Class,
	 * Field or Method.
	 */
	private static final Object[] resolved = new Object[5];
	static {
		// Fills the tables at class initialization, before any site can decode or resolve an
		// entry.
		initTable();
	}

	// Decodes the table entry selected by the code's top bits in place, using a key derived from the code.
	private static int decodeSymbol(final long code) {
		// The bits from 46 up pick the slot; with five slots, any value above 4 throws
		// ArrayIndexOutOfBoundsException.
		final int symbolIndex = (int) (code >>> 46);
		// A non-null symbol means the entry was decoded earlier, so a string is never XORed twice.
		if (symbols[symbolIndex] != null) {
			return symbolIndex;
		}
		final Object res = resolved[symbolIndex];
		// Slots that already hold a resolved Class, Field or Method have nothing to decode.
		if (!(res instanceof String)) {
			return symbolIndex;
		}

		int base;
		// Six bits starting at bit 42 choose the subtraction base; the top two of these also fall
		// inside the slot index bits.
		switch ((int) (code >>> 42 & 0x3fL)) {
			case 0:
				base = 20;
				break;
			case 1:
				base = 42;
				break;
			case 2:
				base = 32;
				break;
			case 3:
				base = 31;
				break;
			case 4:
				base = 51;
				break;
			case 5:
				base = 24;
				break;
			case 6:
				base = 57;
				break;
			case 7:
				base = 55;
				break;
			case 8:
				base = 37;
				break;
			case 9:
				base = 3;
				break;
			case 10:
				base = 33;
				break;
			case 11:
				base = 36;
				break;
			case 12:
				base = 11;
				break;
			case 13:
				base = 4;
				break;
			case 14:
				base = 7;
				break;
			case 15:
				base = 35;
				break;
			case 16:
				base = 46;
				break;
			case 17:
				base = 34;
				break;
			case 18:
				base = 41;
				break;
			case 19:
				base = 53;
				break;
			case 20:
				base = 27;
				break;
			case 21:
				base = 14;
				break;
			case 22:
				base = 6;
				break;
			case 23:
				base = 48;
				break;
			case 24:
				base = 10;
				break;
			case 25:
				base = 58;
				break;
			case 26:
				base = 9;
				break;
			case 27:
				base = 45;
				break;
			case 28:
				base = 22;
				break;
			case 29:
				base = 15;
				break;
			case 30:
				base = 16;
				break;
			case 31:
				base = 40;
				break;
			case 32:
				base = 59;
				break;
			case 33:
				base = 44;
				break;
			case 34:
				base = 21;
				break;
			case 35:
				base = 13;
				break;
			case 36:
				base = 60;
				break;
			case 37:
				base = 1;
				break;
			case 38:
				base = 5;
				break;
			case 39:
				base = 28;
				break;
			case 40:
				base = 29;
				break;
			case 41:
				base = 63;
				break;
			case 42:
				base = 38;
				break;
			case 43:
				base = 18;
				break;
			case 44:
				base = 8;
				break;
			case 45:
				base = 26;
				break;
			case 46:
				base = 12;
				break;
			case 47:
				base = 30;
				break;
			case 48:
				base = 43;
				break;
			case 49:
				base = 25;
				break;
			case 50:
				base = 50;
				break;
			case 51:
				base = 56;
				break;
			case 52:
				base = 62;
				break;
			case 53:
				base = 47;
				break;
			case 54:
				base = 17;
				break;
			case 55:
				base = 54;
				break;
			case 56:
				base = 61;
				break;
			case 57:
				base = 19;
				break;
			case 58:
				base = 49;
				break;
			case 59:
				base = 39;
				break;
			case 60:
				base = 52;
				break;
			case 61:
				base = 0;
				break;
			case 62:
				base = 2;
				break;
			default:
				base = 23;
				break;
		}

		final int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			// Each key is one of six 7-bit groups from the low 42 bits, taken from bits 35-41 down
			// to bits 0-6, minus the base and wrapped into 0..127; for example, a group of 10 with
			// base 20 gives -10, then 118.
			int k = (int) (code >>> (7 * (5 - i)) & 0x7fL) - base;
			if (k < 0) {
				k += 128;
			}
			keys[i] = k;
		}
		final char[] chars = ((String) res).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Keys cycle every six characters; a zero key ends decoding and leaves the remaining
			// characters unchanged.
			final int k = keys[i % keys.length];
			if (k == 0) {
				break;
			}
			chars[i] ^= k;
		}
		// The decoded text goes into symbols while resolved keeps its String, which is how the
		// resolvers tell a decoded but unresolved entry.
		symbols[symbolIndex] = new String(chars);
		return symbolIndex;
	}

	public Profile getNode() {
		return this.profile;
	}

	/**
	 * Creates a site whose first target is bootstrapHandle, with the lookup, the site itself, the
	 * name and the type bound in front and every call argument collected into an Object array,
	 * then cast to the site's type; any failure is wrapped in a RuntimeException naming the site's
	 * name and type.
	 */
	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		final MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles
					.insertArguments(bootstrapHandle().asCollector(Object[].class,
							type.parameterCount()), 0, lookup, site, name, type), type));
		} catch(final Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
		return site;
	}

	/**
	 * Searches fields declared on owner, then its superinterfaces recursively and depth-first,
	 * matching name and exact type; superclasses are not visited here, because resolveField walks
	 * them.
	 */
	private static Field findInheritedField(final Class owner, final String name,
			final Class retClass) {
		Field field = findDeclaredField(owner, name, retClass);
		if (field != null) return field;
		final Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) for (int i = 0; i < interfaces.length; i++) {
			field = findInheritedField(interfaces[i], name, retClass);
			if (field != null) return field;
		}
		return null;
	}

	/**
	 * Returns the first method declared on owner whose name, return type and every parameter type
	 * match by identity; a mismatch on any parameter jumps to the next candidate through the
	 * methods label.
	 */
	private static Method findDeclaredMethod(final Class owner, final String name,
			final Class retClass, final int length, final Class[] paramClasses) {
		methods:
		for (final Method method : owner.getDeclaredMethods()) {
			if (!method.getName().equals(name) || method.getReturnType() != retClass) {
				continue;
			}
			final Class[] params = method.getParameterTypes();
			if (params.length != length) {
				continue;
			}
			for (int j = 0; j < length; j++)
				if (params[j] != paramClasses[j]) continue methods;
			return method;
		}
		return null;
	}

	// Entry: owner id, name, then parameter ids and the return id, each ended by '\b'; ids are base 36.
	private static Method resolveMethod(final long code) {
		final int symbolIndex = decodeSymbol(code);
		final Object res = resolved[symbolIndex];
		// A cached Method skips all parsing and searching.
		if (!(res instanceof String)) {
			return (Method) res;
		}
		final String desc = symbols[symbolIndex];

		int p = desc.indexOf('\b');
		// The owner id before the first separator is itself a class code, parsed in base 36 and
		// resolved through resolveClass.
		final Class owner = resolveClass(Long.parseLong(desc.substring(0, p), 36));
		int p2 = p + 1;
		p = desc.indexOf('\b', p2);
		final String name = desc.substring(p2, p);
		// Counts the separators after the name, so cnt ends as the parameter count plus one for
		// the return type, and the return id must also end with '\b'; with two parameters the loop
		// finds three separators, cnt becomes 3 and paramClasses has length 2.
		int cnt = -1;
		p2 = p;
		do {
			cnt++;
			p2++;
		} while ((p2 = desc.indexOf('\b', p2)) > -1);
		final Class[] paramClasses = new Class[cnt - 1];
		Class retClass = null;
		p2 = p + 1;
		// Ids are resolved in order; the last one stays in retClass as the return type, and the
		// earlier ones fill paramClasses.
		for (int i = 0; i < cnt; i++) {
			p = desc.indexOf('\b', p2);
			retClass = resolveClass(Long.parseLong(desc.substring(p2, p), 36));
			if (i < cnt - 1) {
				paramClasses[i] = retClass;
			}
			p2 = p + 1;
		}
		// The first pass walks owner and its superclasses, looking only at declared methods and
		// stopping at java.lang.Object.
		Class cl = owner;
		Method method;
		do {
			method = findDeclaredMethod(cl, name, retClass, cnt - 1, paramClasses);
			if (method != null) {
				resolved[symbolIndex] = method;
				return method;
			}
			if (cl.getName().equals("java.lang.Object")) break;
			// A null superclass, as for an interface, triggers resolution of a fixed class code
			// and ends the first pass.
			if ((cl = cl.getSuperclass()) == null) {
				resolveClass(263804289340116L);
				break;
			}
		} while (true);
		// The second pass checks the interfaces of each class in the same chain, recursing into
		// superinterfaces through findInheritedMethod; after a null superclass, the walk continues
		// from the class resolved from the fixed code.
		cl = owner;
		do {
			final Class[] interfaces = cl.getInterfaces();
			if (interfaces != null) for (int i = 0; i < interfaces.length; i++) {
				method = findInheritedMethod(interfaces[i], name, retClass, cnt - 1, paramClasses);
				if (method != null) {
					resolved[symbolIndex] = method;
					return method;
				}
			}
			if (cl.getName().equals("java.lang.Object")) break;
			if ((cl = cl.getSuperclass()) == null) cl = resolveClass(263804289340116L);
		} while (true);

		// Reached only when both passes miss; the message lists the owner, return type, name and
		// parameter types.
		final StringBuffer buffer = new StringBuffer();
		buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
				.append(retClass.getName()).append(' ').append(name).append('(');
		for (int i = 0; i < cnt - 1; i++) {
			buffer.append(paramClasses[i].getName());
			if (i + 1 < cnt - 1) {
				buffer.append(", ");
			}
		}
		buffer.append(')');
		throw new RuntimeException(buffer.toString());
	}

	/**
	 * The widget text starts as the profile's label, and the profile is kept for drawing and
	 * toggling.
	 */
	public ReflectiveBridge(final Profile node) {
		super(Defaults.w, node.getLabel());
		this.profile = node;
	}

	/**
	 * Runs on the first call through a site. The last argument carries the long code, and the
	 * resolved handle replaces the site's target so that later calls skip this method. The current
	 * call is then completed by spreading the collected arguments into the handle.
	 */
	private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name,
			final MethodType type, final Object[] args) {
		try {
			final MethodHandle handle = resolveHandle(lookup, site, name, type,
					(Long) args[args.length - 1]);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch(final Throwable thrown) {
			// rethrow passes any Throwable on unwrapped, including checked exceptions.
			throw rethrow(thrown);
		}
	}

	/**
	 * Matches a field declared directly on owner by name and exact type, and returns null when
	 * none matches.
	 */
	private static Field findDeclaredField(final Class owner, final String name,
			final Class retClass) {
		for (final Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == retClass) return field;
		}
		return null;
	}

	/**
	 * Returns the cached Class for a slot, or on first use loads it by its decoded name with
	 * Class.forName and caches it; a load failure becomes a RuntimeException carrying only the
	 * original exception's text.
	 */
	private static Class resolveClass(final long code) {
		Class cl = null;
		final int symbolIndex = decodeSymbol(code);
		final Object res = resolved[symbolIndex];
		try {
			if (res instanceof String) {
				cl = Class.forName(symbols[symbolIndex]);
				resolved[symbolIndex] = cl;
				return cl;
			}
		} catch(final Exception e) {
			throw new RuntimeException(e.toString());
		}
		cl = (Class) res;
		return cl;
	}

	/**
	 * Method counterpart of findInheritedField: declared methods first, then superinterfaces
	 * depth-first.
	 */
	private static Method findInheritedMethod(final Class owner, final String name,
			final Class retClass, final int length, final Class[] paramClasses) {
		final Method method = findDeclaredMethod(owner, name, retClass, length,
				paramClasses);
		if (method != null) return method;
		final Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) for (int i = 0; i < interfaces.length; i++) {
			final Method innerInherited = findInheritedMethod(interfaces[i], name, retClass, length, paramClasses);
			if (innerInherited != null) return innerInherited;
		}
		return null;
	}

	@Override
	public void draw() {
		// When the display name differs from the label and the widget is not pressed, the text
		// becomes a looked-up string followed by the profile's detail; otherwise the label is
		// shown. setText runs before super.draw so the parent renders the current value.
		String label = this.profile.getLabel();
		if (!this.profile.getDisplayName().equals(this.profile.getLabel())) {
			if (!isPressed()) label = lookupString(72, 294867742541473L) + this.profile.getDetail();
		}
		setText(label);
		super.draw();
	}

	/**
	 * Slot 1 is pre-resolved to int.class with its symbol already set, so decodeSymbol returns at
	 * once and resolveClass hands back the primitive class; the other slots hold Strings still to
	 * be decoded.
	 */
	private static void initTable() {
		resolved[0] = "";
		resolved[1] = int.class;
		symbols[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	// The first character of the site name selects field getter/setter or method lookup kind.
	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String desc,
			final MethodType type, final long code) {
		final char kind = desc.charAt(0);
		MethodHandle handle = null;
		Field field = null;
		Method method = null;
		try {
			// Four kind characters select a field accessor: 'ü' is an instance getter, 'ý' an
			// instance setter, 's' a static getter and 'ì' a static setter.
			if (kind == 'ü' || kind == 'ý' || kind == 's' || kind == 'ì') {
				field = resolveField(code);
				final Class ownerClass = field.getDeclaringClass();
				final String fieldName = field.getName();
				final Class fieldClass = field.getType();
				if (kind == 'ü') {
					handle = lookup.findGetter(ownerClass, fieldName, fieldClass);
				} else if (kind == 'ý') {
					handle = lookup.findSetter(ownerClass, fieldName, fieldClass);
				} else if (kind == 's') {
					handle = lookup.findStaticGetter(ownerClass, fieldName, fieldClass);
				} else {
					handle = lookup.findStaticSetter(ownerClass, fieldName, fieldClass);
				}
			} else {
				method = resolveMethod(code);
				final Class ownerClass = method.getDeclaringClass();
				final String methodName = method.getName();
				final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// 'w' gives a virtual handle and 'U' a static one; any other character falls to
				// findSpecial, with the declaring class as caller.
				if (kind == 'w') {
					handle = lookup.findVirtual(ownerClass, methodName, methodType);
				} else if (kind == 'U') {
					handle = lookup.findStatic(ownerClass, methodName, methodType);
				} else {
					handle = lookup.findSpecial(ownerClass, methodName, methodType, ownerClass);
				}
			}
			// Appends an ignored long parameter so the handle matches the site's type, whose last
			// parameter is the code; a handle of type (Object)Object becomes (Object,long)Object.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
		} catch(final Exception e) {
			// The message names the exception class and whichever member was resolved before the
			// failure, or null if resolution itself failed.
			final StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName())
					.append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString()
							: " null ").append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	@Override
	public void handleEvent(final Linker lh) {
		this.profile.setEnabled(!this.profile.getEnabled());
	}

	@Override
	public boolean isActive() {
		return !this.profile.getEnabled();
	}

	/**
	 * The descriptor is owner id, name, then type id; unlike a method descriptor, the type id runs
	 * to the end of the string with no trailing separator.
	 */
	private static Field resolveField(final long code) {
		final int symbolIndex = decodeSymbol(code);
		final Object res = resolved[symbolIndex];
		if (!(res instanceof String)) {
			return (Field) res;
		}
		final String desc = symbols[symbolIndex];

		int p = desc.indexOf('\b');
		final Class owner = resolveClass(Long.parseLong(desc.substring(0, p), 36));
		int p2 = p + 1;
		p = desc.indexOf('\b', p2);
		final String fieldName = desc.substring(p2, p);
		p2 = p + 1;
		final Class retClass = resolveClass(Long.parseLong(desc.substring(p2), 36));
		Class cl = owner;
		Field field;
		// Walks owner and its superclasses, checking declared fields and then superinterfaces at
		// each level until java.lang.Object; a null superclass switches to the class resolved from
		// a fixed code.
		do {
			field = findDeclaredField(cl, fieldName, retClass);
			if (field != null) {
				resolved[symbolIndex] = field;
				return field;
			}
			final Class[] interfaces = cl.getInterfaces();
			if (interfaces != null) for (int i = 0; i < interfaces.length; i++) {
				field = findInheritedField(interfaces[i], fieldName, retClass);
				if (field != null) {
					resolved[symbolIndex] = field;
					return field;
				}
			}
			if (cl.getName().equals("java.lang.Object")) break;
			if ((cl = cl.getSuperclass()) == null) cl = resolveClass(263804289340116L);
		} while (true);
		final StringBuffer buffer = new StringBuffer();
		buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
				.append(retClass.getName()).append(' ').append(fieldName);
		throw new RuntimeException(buffer.toString());
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Looks up a static method of this class with bootstrapType's signature and caches it in cell
	 * slot 0; a lookup failure is cached too, as a LinkageError, so every later call throws that
	 * same error.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0, MethodHandles.lookup()
						.findStatic(ReflectiveBridge.class, "", bootstrapType()), null);
			} catch(final ReflectiveOperationException e) {
				cell = LinkageCell.keep(0, null, LinkageCell.failure(e));
			} catch(final LinkageError e) {
				cell = LinkageCell.keep(0, null, e);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Matches bootstrapInvoke's parameters: lookup, site, name, type and the collected arguments.
	 */
	private static MethodType bootstrapType() {
		final Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class, Object[].class, };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Builds a call site once in slot 1 from stringBootstrapHandle with site type
	 * (int,long)String, then calls its current target with the table index and hash. invokeExact
	 * needs exactly that type, which LinkageCell.site checks when the site is made.
	 */
	private static String lookupString(final int tableIndex,
			final long hash) {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1, LinkageCell.site(stringBootstrapHandle(), MethodHandles.lookup(),
								"", stringSiteType()), null);
			} catch(final LinkageError e) {
				cell = LinkageCell.keep(1, null, e);
			}
		}
		MethodHandle target;
		try {
			target = ((CallSite) cell.get()).getTarget();
			return (String) target.invokeExact(tableIndex, hash);
		} catch(final Throwable fault) {
			throw LinkageCell.pass(fault);
		}
	}

	/**
	 * Slot 2 caches a static method of this class with stringBootstrapType's signature, or its
	 * lookup failure, in the same way as slot 0.
	 */
	private static MethodHandle stringBootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(
						ReflectiveBridge.class, "", stringBootstrapType()), null);
			} catch(final ReflectiveOperationException e) {
				cell = LinkageCell.keep(2, null, LinkageCell.failure(e));
			} catch(final LinkageError e) {
				cell = LinkageCell.keep(2, null, e);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType stringBootstrapType() {
		final Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class,
				String.class, MethodType.class, };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringSiteType() {
		final Class<?>[] parameters = new Class<?>[] { Integer.TYPE, Long.TYPE, };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Holds either a value or a LinkageError for one slot: slot 0 is the bootstrap handle, slot 1
	 * the string call site and slot 2 the string bootstrap handle.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		LinkageCell(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(final int slot, final Object value, final LinkageError error) {
			// compareAndSet keeps the first cell stored, so threads that race all use the same
			// cell even if they built different ones.
			cells.compareAndSet(slot, null, new LinkageCell(value, error));
			return cells.get(slot);
		}

		/**
		 * A stored error is thrown on every access, so a failed lookup is never retried.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * The bootstrap result must be a CallSite whose target type equals arguments[2], the
		 * requested type. Errors pass through unchanged, and any other throwable becomes a
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch(final Error fault) {
				throw fault;
			} catch(final Throwable fault) {
				throw new BootstrapMethodError(fault);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
		 * result through an identity handle of the class in arguments[2], which casts the result
		 * to that class.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(
						bootstrap.invokeWithArguments(arguments));
			} catch(final Error fault) {
				throw fault;
			} catch(final Throwable fault) {
				throw new BootstrapMethodError(fault);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
		 * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
		 * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(
					e.getMessage());
			if (e instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(e.getMessage());
			}
			// The new error's cause is the original cause if there is one, else the exception
			// itself.
			linkageError.initCause(e.getCause() == null ? e : e.getCause());
			return linkageError;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable fault) throws T {
			throw (T) fault;
		}
	}
}
