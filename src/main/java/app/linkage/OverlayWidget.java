/*
 * Single-line command input that clears itself and hands non-empty text to a CommandHandler on
 * layout, and switches its foreground with focus. Its caption and placeholder texts come from
 * three cached call sites sharing one bootstrap handle. A static resolver turns packed long keys
 * into Class, Method and Field objects: resolveSlot decodes a nameTable entry, the resolve methods
 * parse it and search the class hierarchy, and createHandle with bootstrapInvoke relinks a
 * MutableCallSite on its first call. Resolved objects replace their slot in resolvedCache, so each
 * slot is parsed once.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class OverlayWidget extends TextField {
	private final Dashboard2 model;
	/**
	 * Receives each submitted line together with a callback that logs through Logger3.
	 */
	private final CommandHandler commandSink;

	/**
	 * Per-slot state: a String marks a slot not yet resolved, anything else is the cached Class,
	 * Method or Field.
	 */
	private static final Object[] resolvedCache = new Object[5];

	/**
	 * Decoded entry text per slot; a non-null entry tells resolveSlot the slot is already decoded.
	 */
	private static final String[] nameTable = new String[5];

	static {
			// The tables must be filled before any resolver call reads them.
			initTables();

			if (getLastText() == null) {
				setLastText("");
			}
		}

	public static String getLastText() {
		return lastText;
	}

	private static void initTables() {
		Object[] cache = resolvedCache;
		cache[0] = "";
		// Slot 1 gets a ready Class and a plain name, so resolveSlot returns at its first check
		// and resolveClass returns int.class without loading anything.
		cache[1] = int.class;
		nameTable[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
		// The site starts with a target that gathers every call argument into an Object[]. It
		// passes them, after caller, site, name and type, to the handle from bootstrapHandle,
		// which relinks the site on the first call.
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle handle = bootstrapHandle();
			handle = handle.asCollector(Object[].class, type.parameterCount());
			MethodHandle target = MethodHandles.insertArguments(handle, 0, caller, site, name, type);
			target = MethodHandles.explicitCastArguments(target, type);
			site.setTarget(target);
			return site;
		} catch (Exception ex) {
			// Failures surface as a RuntimeException naming the call-site name and type, with the
			// original cause attached.
			String msg = "";
			msg += " : " + name;
			msg += " : " + type.toString();
			throw new RuntimeException(msg, ex);
		}
	}

	@Override
	public void tick() {
		try {
			super.tick();
			// Drawn on every tick at the widget's position shifted down by one, using the widget
			// height and the shared line colour.
			Draw.drawDashedLine(this.getPosX(), this.getPosY() + 1, this.getHeight(), Defaults.lineColor);
			if (this.isFocused())
				this.setForeground(Defaults.focusColor);
			else
				this.setForeground(new Color(255, 255, 255, 102));
		} catch (GameException e) {
			throw unwrap(e);
		}
	}

	private static Class resolveClass(long info) {
		Object result = null;
		// resolveSlot both picks the slot from info and makes sure its name is decoded before
		// Class.forName reads it.
		int index = resolveSlot(info);
		Object p = resolvedCache[index];

		try {
			if (p instanceof String) {
				result = Class.forName(nameTable[index]);
				// The loaded Class replaces the String in the cache, so later calls for this slot
				// skip decoding and loading.
				resolvedCache[index] = result;
				return (Class) result;
			}
		} catch (Exception ex) {
			// Only the exception's text survives; the original exception is not attached as a
			// cause.
			throw new RuntimeException(ex.toString());
		}

		return (Class) p;
	}

	private static GameException unwrap(GameException e) {
		return e;
	}

	private static String lastText;

	public static void setLastText(String str) {
		lastText = str;
	}

	/**
	 * Depth-first search: the owner's own declared fields, then each superinterface recursively in
	 * declaration order; null when nothing matches.
	 */
	private static Field findFieldInHierarchy(Class owner, String name, Class type) {
		Field field = findDeclaredField(owner, name, type);
		if (field != null)
			return field;
		else {
			Class[] interfaces = owner.getInterfaces();
			if (interfaces != null) {
				for (int n = 0; n < interfaces.length; n++) {
					field = findFieldInHierarchy(interfaces[n], name, type);
					if (field != null)
						return field;
				}
			}
		}

		return null;
	}

	/**
	 * Name, return type and parameter types must match by identity, so a subtype or boxed type
	 * never matches. Only methods declared directly on owner are examined.
	 */
	private static Method findMethodIn(Class owner, String name, Class type, int paramCount, Class[] paramTypes) {
		Method[] methods = owner.getDeclaredMethods();
		Method method;
		for (int ii = 0; ii < methods.length; ++ii) {
			method = methods[ii];
			if (method.getName().equals(name)) {
				if (method.getReturnType() == type) {
					Class[] pt = method.getParameterTypes();
					if (pt.length == paramCount) {
						boolean matched = true;
						for (int jj = 0; jj < paramCount; ++jj)
							if (pt[jj] != paramTypes[jj]) {
								matched = false;
								break;
							}

						if (matched)
							return method;
					}
				}
			}
		}

		return null;
	}

	@Override
	public void layout() {
		String text = this.getText();
		try {
			// Empty input is ignored, so nothing is submitted and the field is left alone.
			if (text.isEmpty())
				return;
			// The text was read above, so clearing the field first still submits the full line.
			this.setText("");
			this.commandSink.submit(text, (v, s) -> Logger3.log(v, null, s));
		} catch (GameException e) {
			throw unwrap(e);
		}
	}

	@Override
	public double getPreferredHeight() {
		return 23;
	}

	/**
	 * Same depth-first order as findFieldInHierarchy: owner first, then its interfaces
	 * recursively; superclasses are not walked here.
	 */
	private static Method findMethodInHierarchy(Class owner, String name, Class type, int paramCount,
			Class[] paramTypes) {
		Method m = findMethodIn(owner, name, type, paramCount, paramTypes);
		if (m != null)
			return m;
		else {
			Class[] interfaces = owner.getInterfaces();
			if (interfaces != null) {
				for (int n = 0; n < interfaces.length; n++) {
					m = findMethodInHierarchy(interfaces[n], name, type, paramCount, paramTypes);
					if (m != null)
						return m;
				}
			}
		}

		return null;
	}

	@Override
	public float getSpacing() {
		return 0.0F;
	}

	@Override
	public float getPadding() {
		return super.getPadding();
	}

	// Decodes the name-table entry selected by the high bits of info, using a key derived from the low bits.
	private static int resolveSlot(long info) {
		// The top 18 bits of info are the slot index.
		int index = (int) (info >>> 46);
		// Slots already decoded, and slots whose cache no longer holds a String, need no decoding.
		if (nameTable[index] != null)
			return index;

		Object resolved = resolvedCache[index];
		if (!(resolved instanceof String)) {
			return index;
		}

		int classNameHash = 0;
		// Six bits above the index pick a shift value from a fixed table; only the value 63 falls
		// to the default branch.
		switch ((int) (info >>> 42 & 0x3fL)) {
			case 0:
				classNameHash = 38;
				break;
			case 1:
				classNameHash = 60;
				break;
			case 2:
				classNameHash = 45;
				break;
			case 3:
				classNameHash = 16;
				break;
			case 4:
				classNameHash = 30;
				break;
			case 5:
				classNameHash = 5;
				break;
			case 6:
				classNameHash = 47;
				break;
			case 7:
				classNameHash = 1;
				break;
			case 8:
				classNameHash = 2;
				break;
			case 9:
				classNameHash = 58;
				break;
			case 10:
				classNameHash = 10;
				break;
			case 11:
				classNameHash = 44;
				break;
			case 12:
				classNameHash = 34;
				break;
			case 13:
				classNameHash = 50;
				break;
			case 14:
				classNameHash = 51;
				break;
			case 15:
				classNameHash = 39;
				break;
			case 16:
				classNameHash = 63;
				break;
			case 17:
				classNameHash = 55;
				break;
			case 18:
				classNameHash = 42;
				break;
			case 19:
				classNameHash = 52;
				break;
			case 20:
				classNameHash = 4;
				break;
			case 21:
				classNameHash = 24;
				break;
			case 22:
				classNameHash = 3;
				break;
			case 23:
				classNameHash = 40;
				break;
			case 24:
				classNameHash = 28;
				break;
			case 25:
				classNameHash = 43;
				break;
			case 26:
				classNameHash = 9;
				break;
			case 27:
				classNameHash = 32;
				break;
			case 28:
				classNameHash = 33;
				break;
			case 29:
				classNameHash = 20;
				break;
			case 30:
				classNameHash = 27;
				break;
			case 31:
				classNameHash = 26;
				break;
			case 32:
				classNameHash = 8;
				break;
			case 33:
				classNameHash = 61;
				break;
			case 34:
				classNameHash = 35;
				break;
			case 35:
				classNameHash = 41;
				break;
			case 36:
				classNameHash = 31;
				break;
			case 37:
				classNameHash = 49;
				break;
			case 38:
				classNameHash = 36;
				break;
			case 39:
				classNameHash = 56;
				break;
			case 40:
				classNameHash = 19;
				break;
			case 41:
				classNameHash = 6;
				break;
			case 42:
				classNameHash = 25;
				break;
			case 43:
				classNameHash = 12;
				break;
			case 44:
				classNameHash = 7;
				break;
			case 45:
				classNameHash = 57;
				break;
			case 46:
				classNameHash = 59;
				break;
			case 47:
				classNameHash = 62;
				break;
			case 48:
				classNameHash = 0;
				break;
			case 49:
				classNameHash = 54;
				break;
			case 50:
				classNameHash = 23;
				break;
			case 51:
				classNameHash = 37;
				break;
			case 52:
				classNameHash = 22;
				break;
			case 53:
				classNameHash = 21;
				break;
			case 54:
				classNameHash = 15;
				break;
			case 55:
				classNameHash = 48;
				break;
			case 56:
				classNameHash = 13;
				break;
			case 57:
				classNameHash = 14;
				break;
			case 58:
				classNameHash = 29;
				break;
			case 59:
				classNameHash = 18;
				break;
			case 60:
				classNameHash = 46;
				break;
			case 61:
				classNameHash = 17;
				break;
			case 62:
				classNameHash = 11;
				break;
			default:
				classNameHash = 53;
				break;
		}

		int s = classNameHash;
		int repeatKey[] = new int[6];
		for (int i = 0; i < repeatKey.length; ++i) {
			// Bits 41 down to 0 hold six 7-bit groups, read highest first, each reduced by the
			// shift modulo 128. For example a group of 10 with a shift of 38 gives 10 - 38 = -28,
			// then -28 + 128 = 100.
			int k = (int) ((info >>> (7 * (5 - i))) & ((1L << 7) - 1));
			k -= s;
			if (k < 0) {
				k += 128;
			}
			repeatKey[i] = k;
		}

		char[] classCharData = ((String) resolved).toCharArray();
		// Characters are XORed with the six key values in turn, cycling. A zero key stops
		// decoding, leaving that character and all after it as stored.
		for (int i = 0; i < classCharData.length; ++i) {
			int k = repeatKey[i % repeatKey.length];
			if (k != 0) {
				classCharData[i] ^= k;
			} else {
				break;
			}
		}
		// Storing the decoded text makes later calls return at the first check.
		nameTable[index] = new String(classCharData);
		return index;
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type,
			Object[] arguments) {
		try {
			// The trailing long argument of every call is the resolver key for this site.
			MethodHandle target = createHandle(caller, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
			// Relinking first means later calls through the site go straight to the resolved
			// handle instead of coming back here.
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			// This first call is still completed here, with all arguments spread back out; the
			// trailing key lands in the argument that createHandle dropped.
			return target.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable e) {
			// rethrow passes any Throwable on unchanged, checked ones included, without wrapping.
			throw rethrow(e);
		}
	}

	@Override
	public void setActive(boolean active) {
		try {
			super.setActive(active);
			// An active field shows the text from textSite0, an inactive one the text from
			// textSite1; the canvas follows the same active state.
			setPlaceholder(active ? textSite0(257, 328560820943135L) : textSite1(258, 328560820943135L));
			this.getCanvas().setActive(active);
		} catch (GameException e) {
			throw unwrap(e);
		}
	}

	private static Method resolveMethod(long info) {
		int index = resolveSlot(info);
		Object o = resolvedCache[index];
		if (!(o instanceof String)) {
			return (Method) o;
		}
		String resolved = nameTable[index];
		// Entries are split by char code 8 into owner key, method name, then type keys. Each key
		// is base 36 and is resolved through resolveClass.
		int p = resolved.indexOf(8);
		String className = resolved.substring(0, p);
		Class ownerRefKey = resolveClass(Long.parseLong(className, 36));
		p += 1;
		int p2 = resolved.indexOf(8, p);
		String name = resolved.substring(p, p2);
		// Counts the separators after the name. Every type key is followed by one, so three keys
		// give count 3.
		int count = -1, off = p2;
		do {
			count++;
			off++;
		} while ((off = resolved.indexOf(8, off)) > -1);

		// The last type in the entry is the return type; the ones before it are the parameters.
		int pts = count - 1;
		// With count 3, pts is 2: the first two keys fill paramTypes and the third, left in type
		// after the loop, is the return type.
		Class[] paramTypes = new Class[pts];
		Class type = null;
		for (int i = 0, startOff = p2 + 1; i < count; ++i) {
			int endOff = resolved.indexOf(8, startOff);
			String typeName = resolved.substring(startOff, endOff);
			type = resolveClass(Long.parseLong(typeName, 36));
			if (i < pts)
				paramTypes[i] = type;

			startOff = endOff + 1;
		}
		Class owner = ownerRefKey;
		// First pass: the owner and each superclass up to java.lang.Object, matching only methods
		// each class declares itself.
		do {
			Method result = findMethodIn(owner, name, type, pts, paramTypes);
			if (result != null) {
				resolvedCache[index] = result;
				return result;
			}
			if (!owner.getName().equals("java.lang.Object")) {
				owner = owner.getSuperclass();
				// getSuperclass returns null for interfaces, primitives and void, so the first
				// pass ends there after resolving a fixed key.
				if (owner == null) {
					owner = resolveClass(221161353896807L);
					break;
				}
			} else
				break;
		} while (true);

		// Second pass: for the owner and each superclass, search every implemented interface
		// depth-first.
		owner = ownerRefKey;
		do {
			Class interfaces[] = owner.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Method result = findMethodInHierarchy(interfaces[i], name, type, pts, paramTypes);
					if (result != null) {
						resolvedCache[index] = result;
						return result;
					}
				}
			}
			if (!owner.getName().equals("java.lang.Object")) {
				owner = owner.getSuperclass();
				if (owner == null)
					owner = resolveClass(221161353896807L);
			} else
				break;
		} while (true);
		// Nothing matched in either pass; the error names the owner, return type, method name and
		// parameter list.
		StringBuffer notFound = new StringBuffer();
		notFound.append("NoSuchMethodException in ").append(ownerRefKey.getName()).append(' ').append(type.getName())
				.append(' ').append(name).append('(');
		for (int i = 0; i < pts; ++i) {
			notFound.append(paramTypes[i].getName());
			if (i + 1 < pts)
				notFound.append(", ");
		}
		notFound.append(')');
		throw new RuntimeException(notFound.toString());
	}

	/**
	 * Only fields declared directly on owner, matched by name and exact type.
	 */
	private static Field findDeclaredField(Class owner, String name, Class type) {
		Field[] fields = owner.getDeclaredFields();
		Field field;
		for (int ii = 0; ii < fields.length; ++ii) {
			field = fields[ii];
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}

		return null;
	}

	@Override
	public double getPreferredWidth() {
		return 100;
	}

	public OverlayWidget(Dashboard2 model, CommandHandler commandSink) {
		super(ModuleInfo.of(255));
		// The caption text comes from the third text call site.
		this.getCanvas().setCaption(textSite2(256, 328560820943135L));
		this.setShowBorder(false);
		this.model = model;
		this.commandSink = commandSink;
		this.setLimit(255);
		this.setBackgroundColor(Defaults.fieldColor);
	}

	private static Field resolveField(long info) {
		int index = resolveSlot(info);
		Object o = resolvedCache[index];
		if (!(o instanceof String)) {
			return (Field) o;
		}
		String resolved = nameTable[index];
		// A field entry has three parts split by char code 8: owner key, field name, and a type
		// key that runs to the end with no trailing separator.
		int p = resolved.indexOf(8);
		String className = resolved.substring(0, p);
		Class ownerRefKey = resolveClass(Long.parseLong(className, 36));
		p += 1;
		int p2 = resolved.indexOf(8, p);
		String name = resolved.substring(p, p2);
		p2 += 1;
		String typeName = resolved.substring(p2);
		Class type = resolveClass(Long.parseLong(typeName, 36));

		Class owner = ownerRefKey;
		// At each level: fields declared on the class, then its interfaces depth-first, then on to
		// the superclass, stopping after java.lang.Object.
		do {
			Field result = findDeclaredField(owner, name, type);
			if (result != null) {
				resolvedCache[index] = result;
				return result;
			}
			Class interfaces[] = owner.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					Field result2 = findFieldInHierarchy(interfaces[i], name, type);
					if (result2 != null) {
						resolvedCache[index] = result2;
						return result2;
					}
				}
			}
			if (!owner.getName().equals("java.lang.Object")) {
				owner = owner.getSuperclass();
				if (owner == null) {
					owner = resolveClass(221161353896807L);
				}
			} else
				break;
		} while (true);

		StringBuffer notFound = new StringBuffer();
		notFound.append("NoSuchFieldException in ").append(ownerRefKey.getName()).append(' ').append(type.getName())
				.append(' ').append(name);
		throw new RuntimeException(notFound.toString());
	}

	// The first character of the call-site name selects a field accessor or the kind of method lookup.
	private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType polymorphicType,
			long info) {
		// Field kinds: 'd' instance getter, char code 213 instance setter, 's' static getter, 'h'
		// static setter.
		final char indyMethodType = name.charAt(0);
		Method m = null;
		Field f = null;
		try {
			boolean isField = indyMethodType == 'd' || indyMethodType == 213 || indyMethodType == 's'
					|| indyMethodType == 'h';
			MethodHandle mh;
			if (isField) {
				f = resolveField(info);
				final Class ownerRefKey = f.getDeclaringClass();
				String fieldName = f.getName();
				Class fieldType = f.getType();
				if (indyMethodType == 'd')
					mh = caller.findGetter(ownerRefKey, fieldName, fieldType);
				else if (indyMethodType == 213)
					mh = caller.findSetter(ownerRefKey, fieldName, fieldType);
				else if (indyMethodType == 's')
					mh = caller.findStaticGetter(ownerRefKey, fieldName, fieldType);
				else
					mh = caller.findStaticSetter(ownerRefKey, fieldName, fieldType);
			} else {
				m = resolveMethod(info);
				Class ownerRefKey = m.getDeclaringClass();
				String name2 = m.getName();
				MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				// Method kinds: char code 237 virtual, 102 static, anything else a special lookup
				// with the declaring class as the special caller.
				if (indyMethodType == 237)
					mh = caller.findVirtual(ownerRefKey, name2, type);
				else if (indyMethodType == 102)
					mh = caller.findStatic(ownerRefKey, name2, type);
				else
					mh = caller.findSpecial(ownerRefKey, name2, type, ownerRefKey);
			}
			// The call site passes the resolver key as its last parameter, a long. Dropping an
			// argument at that position lets the handle accept the key and ignore it.
			mh = MethodHandles.dropArguments(mh, polymorphicType.parameterCount() - 1, long.class);
			return mh;
		} catch (Exception ec) {
			String msg = "";
			msg += ec.getClass().getName();
			msg += " : ";
			// The message names the resolved field or method, or null if resolution itself failed,
			// plus the exception text; no cause is attached.
			msg += (f != null ? f.toString() : (m != null ? m.toString() : " null "));
			msg += " : " + ec.toString();
			throw new RuntimeException(msg);
		}
	}

	/**
	 * The cast to T is erased, so the Throwable leaves as itself. The RuntimeException return type
	 * only lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable toRethrow) throws T {
		throw (T) toRethrow;
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 0 holds the handle of the static method of type bootstrapType, looked up once. A
		// lookup failure is stored and rethrown by get on every later call.
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(0, MethodHandles.lookup().findStatic(OverlayWidget.class, "",
						bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				// CallLinkage.failure converts the reflective exception into the matching
				// LinkageError.
				linked = CallLinkage.keep(0, null, CallLinkage.failure(failure));
			} catch (LinkageError failure) {
				linked = CallLinkage.keep(0, null, failure);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		// Lookup, site, name, type and the collected arguments, returning Object, which is the
		// parameter list of bootstrapInvoke.
		Class[] parameters = new Class[5];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = MutableCallSite.class;
		parameters[2] = String.class;
		parameters[3] = MethodType.class;
		parameters[4] = Object[].class;
		return MethodType.methodType(Object.class, parameters);
	}

	private static String textSite0(int encoded, long shape) {
		// Cell 1 caches the call site built by the text bootstrap handle for the (int, long) to
		// String shape. textSite1 and textSite2 repeat this with cells 3 and 4.
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(1, CallLinkage.site(textBootstrapHandle(),
						MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallLinkage.keep(1, null, failure);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			// invokeExact needs exactly int, long and String, which textSiteType fixes and
			// CallLinkage.site checks.
			return (String) site.getTarget().invokeExact(encoded, shape);
		} catch (Throwable failure) {
			// pass rethrows the failure as it is, checked or not.
			throw CallLinkage.pass(failure);
		}
	}

	private static MethodHandle textBootstrapHandle() {
		// Cell 2 is shared: all three text sites build their call sites from this one bootstrap
		// handle.
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(OverlayWidget.class, "",
						siteBootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				linked = CallLinkage.keep(2, null, CallLinkage.failure(failure));
			} catch (LinkageError failure) {
				linked = CallLinkage.keep(2, null, failure);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType siteBootstrapType() {
		Class[] parameters = new Class[3];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		// The standard bootstrap shape: lookup, name and type, returning a CallSite.
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType textSiteType() {
		Class[] parameters = new Class[2];
		parameters[0] = Integer.TYPE;
		parameters[1] = Long.TYPE;
		// (int, long) to String, the shape every text site is invoked with.
		return MethodType.methodType(String.class, parameters);
	}

	private static String textSite1(int encoded, long shape) {
		// Same steps as textSite0, using cell 3.
		CallLinkage linked = CallLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(3, CallLinkage.site(textBootstrapHandle(),
						MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallLinkage.keep(3, null, failure);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			return (String) site.getTarget().invokeExact(encoded, shape);
		} catch (Throwable failure) {
			throw CallLinkage.pass(failure);
		}
	}

	private static String textSite2(int encoded, long shape) {
		// Cell 4; its text becomes the caption set in the constructor.
		CallLinkage linked = CallLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(4, CallLinkage.site(textBootstrapHandle(),
						MethodHandles.lookup(), "", textSiteType()), null);
			} catch (LinkageError failure) {
				linked = CallLinkage.keep(4, null, failure);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			return (String) site.getTarget().invokeExact(encoded, shape);
		} catch (Throwable failure) {
			throw CallLinkage.pass(failure);
		}
	}

	// Holds the one-time linkage result (or its error) for each call-site cell.
	private static final class CallLinkage {
		final Object value;

		final LinkageError error;

		/**
		 * Five cells: 0 the call-site bootstrap handle, 1, 3 and 4 the text call sites, 2 the text
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);

		CallLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

		static CallLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps whichever result is stored first when threads race. The cell is
			// re-read so every caller uses that one result.
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored error is thrown again on each call, so a failed link fails the same way every
		 * time instead of retrying.
		 */
		Object get() { if (error != null) throw error; return value; }

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// arguments[2] is the requested MethodType; the site's target must have exactly
				// that type.
				Object v = bootstrap.invokeWithArguments(arguments);
				if (!(v instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) v).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return v;
			} catch (Error failure) { throw failure; } catch (Throwable failure) { throw new BootstrapMethodError(failure); }
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Rejects a bootstrap handle unless it takes at least two parameters with a Lookup
				// first. The result goes through identity of the class in arguments[2], which
				// casts it to that type.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				Object r = bootstrap.invokeWithArguments(arguments);
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(r);
			} catch (Error failure) { throw failure; } catch (Throwable failure) { throw new BootstrapMethodError(failure); }
		}

		static LinkageError failure(ReflectiveOperationException failure) {
			// A LinkageError cause is returned as it is. Otherwise access, missing-method and
			// missing-field exceptions get their matching error, and anything else
			// IncompatibleClassChangeError, with the cause chained.
			if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
			LinkageError r = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException) r = new IllegalAccessError(failure.getMessage());
			if (failure instanceof NoSuchMethodException) r = new NoSuchMethodError(failure.getMessage());
			if (failure instanceof NoSuchFieldException) r = new NoSuchFieldError(failure.getMessage());
			r.initCause(failure.getCause() == null ? failure : failure.getCause()); return r;
		}

		/**
		 * The same unchecked rethrow as the outer class's rethrow.
		 */
		@SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
	}
}
