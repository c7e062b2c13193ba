/*
 * Places a hidden, disabled overlay actor beside an AnimatedElement body and keeps it there. It
 * sits to the right of the body, or to the left when the right side would pass the screen width,
 * and its height is held inside a scrollable panel's view. Its title text and id prefixes come
 * from string-returning call sites that the nested Linkage cells link lazily. Each site's first
 * call turns a packed long key into a reflective Class, Method or Field through cachedRefs and
 * encodedNames. It then swaps in a direct method handle, so later calls skip that lookup.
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

public abstract class Suspension<T extends AnimatedElement> extends Actor2 {

	/**
	 * The element this overlay follows; updatePosition, step and isActive read it without a null
	 * check, and only getId handles null.
	 */
	private T body;
	/**
	 * Body coordinates recorded by the last updatePosition that moved the overlay; both start at
	 * 0.0, so a body at exactly (0,0) counts as unmoved on the first call.
	 */
	private double lastX, lastY;

	/**
	 * Per-slot table: a slot holds a String until resolveClass, resolveMethod or resolveField
	 * replaces it with the resolved Class, Method or Field, which later lookups return directly.
	 */
	private static final Object[] cachedRefs = new Object[5];
	/**
	 * Transformed text for each slot; a non-null entry tells decodeIndex the slot is already done
	 * and must not be transformed again.
	 */
	private static final String[] encodedNames = new String[5];

	static {
		initCaches();
	}

	public Suspension(T body) {
		// The title is disabled and the actor starts hidden and disabled at (300,100), so it shows
		// nothing until other code enables it and updatePosition places it.
		setLayer(Layer.TOP);
		getTitle().setEnabled(false);
		getTitle().setText(headerText(765, 297402095056455L));
		setPosX(300.0);
		setPosY(100.0);
		this.body = body;
		setEnabled(false);
		setVisible(false);
	}

	@Override
	public String getId() {
		if (body == null) {
			// With no body, the id falls back to this overlay's own hashCode.
			return emptyIdPrefix(766, 297402095056455L) + hashCode();
		}
		return bodyIdPrefix(767, 297402095056455L) + body.hashCode();
	}

	@Override
	public void paint() {
	}

	private static GameException wrapException(GameException b) {
		return b;
	}

	public T getBody() {
		return body;
	}

	public void updatePosition() {
		// Skips all work while the body has not moved, so scrolling the panel alone does not
		// reposition the overlay.
		if (body.getX() == lastX && body.getY() == lastY)
			return;
		// update position
		double y = body.getY();
		ScrollPanel2 panel = body.getPanel();
		// Clamps y between the panel top plus the header bar and the view bottom minus the body
		// height. Example: panel y 100, view height 400, body height 50, header 20 gives bounds
		// 120..450, so body y 500 becomes 450 and y 80 becomes 120; if the bounds cross, max wins.
		if (panel.isScrollable()) {
			y = Math.max(Math.min(y, panel.getY() + panel.getViewHeight() - body.getHeight()),
					panel.getY() + panel.getHeaderBar().getHeight());
		}
		// Flips to the left side when the right side would overflow. Example: screen 1280, body x
		// 1000, width 200, own width 150: 1000+200+150=1350 > 1280, so x = 1000-150 = 850.
		if (body.getX() + body.getWidth() + getWidth() > Game.getScreenWidth())
			setPosition(body.getX() - getWidth(), y);
		else
			setPosition(body.getX() + body.getWidth(), y);
		// Recorded only after setPosition, so the early return above fires until the body moves
		// again.
		lastX = body.getX();
		lastY = body.getY();
	}

	@Override
	public void step() {
		// While the body's panel was the last focused one, each step asks Preferences to bring
		// this overlay to the front.
		if (Preferences.getLastFocused().equals(body.getPanel())) {
			Preferences.setPendingFront(this);
		}
	}

	@Override
	public boolean isActive() {
		// Active only while the body, its panel and the body's shown state are all true.
		return body.isActive() && body.getPanel().isActive() && body.isShown();
	}

	// Decodes the name entry selected by the key in place and returns its table index.
	private static int decodeIndex(final long key) {
		// The top 18 bits choose the slot; cachedRefs has five entries, so keys must select 0..4.
		int index = (int) (key >>> 46);
		if (encodedNames[index] != null) {
			return index;
		}
		final Object value = cachedRefs[index];
		if (!(value instanceof String)) {
			return index;
		}
		final String string = (String) value;
		int shift = 0;
		// Bits 42..47 pick one of 64 shift amounts from this table; selector 63 falls to default.
		switch ((int) (key >>> 42 & 63)) {
		case 0:
			shift = 39;
			break;
		case 1:
			shift = 36;
			break;
		case 2:
			shift = 3;
			break;
		case 3:
			shift = 22;
			break;
		case 4:
			shift = 8;
			break;
		case 5:
			shift = 0;
			break;
		case 6:
			shift = 53;
			break;
		case 7:
			shift = 45;
			break;
		case 8:
			shift = 7;
			break;
		case 9:
			shift = 27;
			break;
		case 10:
			shift = 46;
			break;
		case 11:
			shift = 25;
			break;
		case 12:
			shift = 2;
			break;
		case 13:
			shift = 32;
			break;
		case 14:
			shift = 11;
			break;
		case 15:
			shift = 37;
			break;
		case 16:
			shift = 59;
			break;
		case 17:
			shift = 18;
			break;
		case 18:
			shift = 63;
			break;
		case 19:
			shift = 26;
			break;
		case 20:
			shift = 55;
			break;
		case 21:
			shift = 52;
			break;
		case 22:
			shift = 33;
			break;
		case 23:
			shift = 62;
			break;
		case 24:
			shift = 29;
			break;
		case 25:
			shift = 44;
			break;
		case 26:
			shift = 13;
			break;
		case 27:
			shift = 61;
			break;
		case 28:
			shift = 19;
			break;
		case 29:
			shift = 28;
			break;
		case 30:
			shift = 51;
			break;
		case 31:
			shift = 14;
			break;
		case 32:
			shift = 38;
			break;
		case 33:
			shift = 9;
			break;
		case 34:
			shift = 58;
			break;
		case 35:
			shift = 6;
			break;
		case 36:
			shift = 15;
			break;
		case 37:
			shift = 21;
			break;
		case 38:
			shift = 56;
			break;
		case 39:
			shift = 1;
			break;
		case 40:
			shift = 60;
			break;
		case 41:
			shift = 35;
			break;
		case 42:
			shift = 49;
			break;
		case 43:
			shift = 54;
			break;
		case 44:
			shift = 47;
			break;
		case 45:
			shift = 16;
			break;
		case 46:
			shift = 57;
			break;
		case 47:
			shift = 17;
			break;
		case 48:
			shift = 30;
			break;
		case 49:
			shift = 23;
			break;
		case 50:
			shift = 34;
			break;
		case 51:
			shift = 12;
			break;
		case 52:
			shift = 4;
			break;
		case 53:
			shift = 10;
			break;
		case 54:
			shift = 24;
			break;
		case 55:
			shift = 48;
			break;
		case 56:
			shift = 41;
			break;
		case 57:
			shift = 20;
			break;
		case 58:
			shift = 42;
			break;
		case 59:
			shift = 5;
			break;
		case 60:
			shift = 43;
			break;
		case 61:
			shift = 31;
			break;
		case 62:
			shift = 40;
			break;
		default:
			shift = 50;
			break;
		}
		int[] decoding;
		// Splits the low 42 bits into six 7-bit groups, most significant first, and subtracts the
		// shift modulo 128. Example: group 5 with shift 39 gives 5-39 = -34, plus 128 = 94.
		for (int length = (decoding = new int[6]).length, i = 0; i < length; ++i) {
			decoding[i] = ((int) (key >>> 7 * (5 - i) & 127) - shift);
			if (decoding[i] < 0) {
				final int[] array = decoding;
				final int n = i;
				array[n] += 128;
			}
		}
		final char[] array2 = string.toCharArray();
		// XORs each char with the six key values in turn; a zero key value stops the loop and
		// leaves the rest of the chars as they are.
		for (int j = 0; j < array2.length; ++j) {
			int keyByte;
			if ((keyByte = decoding[j % decoding.length]) == 0)
				break;
			array2[j] ^= keyByte;
		}
		encodedNames[index] = new String(array2);
		return index;
	}

	/**
	 * Returns the cached Class, or loads it by the transformed name and stores it in the slot;
	 * load failures become a RuntimeException carrying only the original exception's text.
	 */
	private static Class resolveClass(final long key) {
		Class c = null;
		final int encoding = decodeIndex(key);
		final Object value = cachedRefs[encoding];
		try {
			if (value instanceof String) {
				c = Class.forName(encodedNames[encoding]);
				cachedRefs[encoding] = c;
				return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		c = (Class) value;
		return c;
	}

	/**
	 * Matches name and exact field type by identity, so a field of a subtype or supertype is not
	 * found.
	 */
	private static Field findDeclaredField(final Class type, final String name, final Class<?> fieldType) {
		for (final Field field : type.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == fieldType) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Searches the type's own fields, then its superinterfaces depth-first; superclasses are left
	 * to the caller.
	 */
	private static Field findField(final Class<?> type, final String name, final Class<?> fieldType) {
		Field field = null;
		if ((field = findDeclaredField(type, name, fieldType)) != null) {
			return field;
		}
		final Class<?>[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				final Class<?> clazz = interfaces[i];
				if ((field = findField(clazz, name, fieldType)) != null) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Requires identical name, return type and parameter types; b marks the first parameter that
	 * differs.
	 */
	private static Method findDeclaredMethod(final Class type, final String name, final Class<?> returnType, final int n,
			final Class[] array) {
		for (final Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				final Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == n) {
					boolean b = false;
					for (int j = 0; j < n; ++j) {
						final Class clazz2 = parameterTypes[j];
						if (clazz2 != array[j]) {
							b = true;
							break;
						}
					}
					if (!b) {
						return method;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same exact match as findDeclaredMethod, tried on the type and then on its superinterfaces
	 * recursively.
	 */
	private static Method findMethod(final Class type, final String name, final Class<?> returnType, final int n,
			final Class[] array) {
		Method method = null;
		if ((method = findDeclaredMethod(type, name, returnType, n, array)) != null) {
			return method;
		}
		final Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				final Class clazz = interfaces[i];
				if ((method = findMethod(clazz, name, returnType, n, array)) != null) {
					return method;
				}
			}
		}
		return null;
	}

	// Resolves the method described by the decoded entry, searching superclasses first, then interfaces.
	private static Method resolveMethod(final long key) {
		int encoding = decodeIndex(key);
		final Object value = cachedRefs[encoding];
		if (value instanceof String) {
			final String string = encodedNames[encoding];
			// Entries are separated by char 8: the owner class key in base 36, the member name,
			// then type keys that each end with a separator.
			int n = string.indexOf(8);
			final Class owner = resolveClass(Long.parseLong(string.substring(0, n), 36));
			int n2 = n + 1;
			final int index = string.indexOf(8, n2);
			final String name = string.substring(n2, index);
			Class returnType = null;
			int typeCount = -1;
			// Counts the separators after the name's terminator, one per type key. Example: owner,
			// name, A, B, R, each followed by a separator, gives typeCount 3, so A and B are
			// parameters and R, the last one parsed, is the return type.
			for (n2 = index; (n2 = string.indexOf(8, n2)) > -1; ++n2) {
				++typeCount;
			}
			final int parameterCount = typeCount - 1;
			final Class[] parameterTypes = new Class[parameterCount];
			n2 = index + 1;
			for (int i = 0; i < typeCount; ++i) {
				n = string.indexOf(8, n2);
				returnType = resolveClass(Long.parseLong(string.substring(n2, n), 36));
				if (i < parameterCount) {
					parameterTypes[i] = returnType;
				}
				n2 = n + 1;
			}
			Class superclass = owner;
			// First pass checks declared methods up the superclass chain until Object; when
			// getSuperclass returns null it resolves a fixed key and stops.
			while (true) {
				final Method method = findDeclaredMethod(superclass, name, returnType, parameterCount, parameterTypes);
				if (method != null) {
					cachedRefs[encoding] = method;
					return method;
				}
				if (superclass.getName().equals("java.lang.Object")) {
					break;
				}
				if ((superclass = superclass.getSuperclass()) == null) {
					resolveClass(267918186190764L);
					break;
				}
			}
			superclass = owner;
			// Second pass checks each class's interfaces, and their superinterfaces, up the same
			// chain; here a null superclass is replaced by the class from the fixed key and the
			// walk goes on.
			while (true) {
				Class[] interfaces;
				if ((interfaces = superclass.getInterfaces()) != null) {
					for (int j = 0; j < interfaces.length; ++j) {
						final Method method = findMethod(interfaces[j], name, returnType, parameterCount, parameterTypes);
						if (method != null) {
							cachedRefs[encoding] = method;
							return method;
						}
					}
				}
				if (superclass.getName().equals("java.lang.Object")) {
					break;
				}
				if ((superclass = superclass.getSuperclass()) == null) {
					superclass = resolveClass(267918186190764L);
				}
			}
			// Reached only when both passes fail; the message lists owner, return type, name and
			// parameter types.
			final StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
					.append(returnType.getName()).append(' ').append(name).append('(');
			int k = 0;
			while (k < parameterCount) {
				sb.append(parameterTypes[k].getName());
				if (++k < parameterCount) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) value;
	}

	// Resolves the field described by the decoded entry, walking interfaces and superclasses.
	private static Field resolveField(final long key) {
		int encoding = decodeIndex(key);
		final Object value = cachedRefs[encoding];
		if (value instanceof String) {
			final String string = encodedNames[encoding];
			// Entry layout is owner key, name and field type key, separated by char 8, with no
			// trailing separator, so the type key runs to the end of the string.
			int n = string.indexOf(8);
			final Class owner = resolveClass(Long.parseLong(string.substring(0, n), 36));
			int n2 = n + 1;
			n = string.indexOf(8, n2);
			final String name = string.substring(n2, n);
			final int n3 = n + 1;
			final Class fieldType = resolveClass(Long.parseLong(string.substring(n3), 36));
			Class current = owner;
			// At each level the declared fields are tried first, then that class's interfaces; at
			// Object it throws, and a null superclass is replaced by the class from the fixed key.
			while (true) {
				final Field field = findDeclaredField(current, name, fieldType);
				if (field != null) {
					cachedRefs[encoding] = field;
					return field;
				}
				final Class[] interfaces;
				if ((interfaces = current.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						final Class clazz = interfaces[i];
						final Field inherited = findField(clazz, name, fieldType);
						if (inherited != null) {
							cachedRefs[encoding] = inherited;
							return inherited;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					final StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
							.append(fieldType.getName()).append(' ').append(name);
					throw new RuntimeException(sb.toString());
				}
				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(267918186190764L);
				}
			}
		}
		return (Field) value;
	}

	private static MethodHandle bootstrapHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite,
			final String s, final MethodType methodType, final long key) {
		// The first char of the name picks the handle kind: 'â' instance getter, 'ï' instance
		// setter, 'Y' static getter, 'ë' static setter; for methods, 'ù' virtual, 'q' static, and
		// any other char findSpecial with the declaring class as caller.
		final char char1 = s.charAt(0);
		Field field = null;
		Method method = null;
		MethodHandle methodHandle;
		try {
			if (char1 == 'ï' || char1 == 'â' || char1 == 'Y' || char1 == 'ë') {
				field = resolveField(key);
				final Class<?> declaringClass2 = field.getDeclaringClass();
				final String name2 = field.getName();
				final Class<?> type2 = field.getType();
				if (char1 == 'â') {
					methodHandle = lookup.findGetter(declaringClass2, name2, type2);
				} else if (char1 == 'ï') {
					methodHandle = lookup.findSetter(declaringClass2, name2, type2);
				} else if (char1 == 'Y') {
					methodHandle = lookup.findStaticGetter(declaringClass2, name2, type2);
				} else {
					methodHandle = lookup.findStaticSetter(declaringClass2, name2, type2);
				}
			} else {
				method = resolveMethod(key);
				final Class<?> declaringClass2 = method.getDeclaringClass();
				final String name2 = method.getName();
				final MethodType unwrap = MethodType.methodType((Class) method.getReturnType(),
						(Class[]) method.getParameterTypes());
				if (char1 == 'ù') {
					methodHandle = lookup.findVirtual(declaringClass2, name2, unwrap);
				} else if (char1 == 'q') {
					methodHandle = lookup.findStatic(declaringClass2, name2, unwrap);
				} else {
					methodHandle = lookup.findSpecial(declaringClass2, name2, unwrap, declaringClass2);
				}
			}
			// Adds an ignored long as the last parameter, so the handle accepts the trailing key
			// that every call site passes.
			methodHandle = MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[] {
					Long.TYPE });
		} catch (Exception ex) {
			final StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
		return methodHandle;
	}

	private static Object bootstrapInvoke(final MethodHandles.Lookup lookup, final MutableCallSite mcs, final String s,
			final MethodType methodType, final Object[] array) {
		try {
			// The key is always the last call argument; after resolving, the site target is
			// replaced, so only the first call passes through here.
			final MethodHandle handleBootstrap = bootstrapHandle(lookup, mcs, s, methodType,
					(long) array[array.length - 1]);
			mcs.setTarget(MethodHandles.explicitCastArguments(handleBootstrap, methodType));
			// The spreader's size matches the array because the dropped long keeps the handle's
			// arity equal to the site's.
			return handleBootstrap.asSpreader(Object[].class, array.length).invoke(array);
		} catch (Throwable undeclaredE) {
			// Passes the original throwable on unchanged rather than wrapping it.
			throw rethrow(undeclaredE);
		}
	}

	private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String s,
			final MethodType methodType) {
		final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			// The initial target collects every call argument into an Object[] and prepends
			// lookup, site, name and type. This routes the first call into the bootstrap handle,
			// which later links the site directly.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(
					MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class,
							methodType.parameterCount()), 0, lookup, mutableCallSite, s, methodType),
					methodType));
			return mutableCallSite;
		} catch (Exception cause) {
			throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), cause);
		}
	}

	/**
	 * Throws any throwable as unchecked; the RuntimeException return type only lets callers write
	 * throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
		throw (T) throwable;
	}

	private static void initCaches() {
		final Object[] refs = cachedRefs;
		refs[0] = "";
		// Slot 1 starts already resolved and named, so decodeIndex and resolveClass return
		// int.class without any lookup.
		refs[1] = int.class;
		encodedNames[1] = "java/lang/Integer";
		refs[2] = "";
		refs[3] = "";
		refs[4] = "";
	}

	private static String emptyIdPrefix(int index, long key) {
		// Cell 0 keeps either the linked site or the LinkageError from linking, so a failure is
		// rethrown on every later call instead of being retried.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the target to be exactly (int,long)String, which Linkage.site
			// checks when the site is built.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle callSiteBootstrap() {
		// Cell 1 caches the bootstrap handle; a reflective failure is stored as the matching
		// LinkageError from failure.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Suspension.class, "", callSiteBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType callSiteBootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static String bodyIdPrefix(int index, long key) {
		// Same lazy scheme as emptyIdPrefix, using its own cell 2.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle invokeBootstrap() {
		// Cell 3 caches the handle for the first-call bootstrap that bootstrapCallSite installs.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, MethodHandles.lookup().findStatic(Suspension.class, "", invokeBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(3, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType invokeBootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static String headerText(int index, long key) {
		// Same lazy scheme using cell 4; the constructor calls this to get the title text.
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	// Lazily linked call sites and handles, one cell each, keeping either the value or the linkage error.
	private static final class Linkage {
		/**
		 * One slot per lazily linked value, indexed 0..4 by the helpers above.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		private Linkage(Object value, LinkageError error) {
			this.value = value; this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			// compareAndSet makes the first stored result win; callers get that winner, so racing
			// threads share one site or one error.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			// A stored LinkageError is rethrown on each access.
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				// Errors pass through and other throwables become BootstrapMethodError; the result
				// must be a CallSite whose target type equals the requested type in args[2].
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error e) { throw e;
			} catch (Throwable t) { throw new BootstrapMethodError(t); }
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			Object value;
			try {
				// Rejects bootstraps with fewer than two parameters or without Lookup first, then
				// casts the result to the class in args[2] through an identity handle.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				value = MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) { throw e;
			} catch (Throwable t) { throw new BootstrapMethodError(t); }
			return value;
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// An existing LinkageError cause is returned as is; otherwise the reflective exception
			// maps to IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
			// IncompatibleClassChangeError.
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * Rethrows without wrapping, as rethrow does in the outer class.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}

}
