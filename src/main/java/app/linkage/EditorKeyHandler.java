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

class EditorKeyHandler extends KeyListener {
	final ScrollPanel context;
	final boolean useLimit;
	final FloatSetting sink;
	private static final Object[] objectCache = new Object[5];
	private static final String[] nameCache = new String[5];

	static {
		initTables13();
	}

	@Override
	public boolean onChar(char c, int i) {
		try {
			if (i == 13 && !getTextField().getText().equals("")) {
				String text = getTextField().getText().replace(stringSite(5718, 316453077100456L),
						stringSiteTwo(5719, 316453077100456L));
				try {
					if (useLimit) {
						sink.send(text, context.track.getValue().intValue());
					} else
						sink.send(text, -1);
				} catch (GameException b) {
					throw wrapException(b);
				}

				getTextField().setText("");
				return true;
			}
			return super.onChar(c, i);
		} catch (GameException b) {
			throw wrapException(b);
		}
	}

	EditorKeyHandler(ScrollPanel context, int i, boolean alert, FloatSetting floatSetting) {
		super(i);
		this.context = context;
		this.useLimit = alert;
		this.sink = floatSetting;
	}

	static private Field findField3(final Class targetClass, final String name, final Class fieldClass) {
		Field result = null;
		Field field = null;
		field = findDeclaredField(targetClass, name, fieldClass);
		if (field != null) {
			result = field;
		} else {
			Class[] interfaces = targetClass.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					field = findField3(interfaces[i], name, fieldClass);
					if (field != null) {
						result = field;
						break;
					}
				}
			}
		}
		return result;
	}

	static private Field findDeclaredField(final Class targetClass, final String name, final Class fieldClass) {
		Field[] fields = targetClass.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(name) && field.getType() == fieldClass) {
				return field;
			}
		}
		return null;
	}

	static private Method findMethod3(final Class targetClass, final String name, final Class returnType,
			final int pc, final Class[] pt) {
		Method result = null;
		Method method = null;
		method = findDeclaredMethod(targetClass, name, returnType, pc, pt);
		if (method != null) {
			result = method;
		} else {
			Class[] interfaces = targetClass.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					method = findMethod3(interfaces[i], name, returnType, pc, pt);
					if (method != null) {
						result = method;
						break;
					}
				}
			}
		}
		return result;
	}

	static private Method findDeclaredMethod(final Class targetClass, final String name, final Class returnType,
			final int pc, final Class[] pt) {
		Method[] methods = targetClass.getDeclaredMethods();
		for (Method method : methods) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == pc) {
					boolean match = true;
					for (int i = 0; i < pc; i++) {
						if (parameterTypes[i] != pt[i]) {
							match = false;
							break;
						}
					}
					if (match) {
						return method;
					}
				}
			}
		}
		return null;
	}


	private static String stringSite(int N, long SITE_SALT_IN) {
		LinkageCache s = LinkageCache.cells.get(0);
		if (s == null) {
			try {
				s = LinkageCache.keep(0, LinkageCache.site(EditorKeyHandler.stringSiteHandle(),
						MethodHandles.lookup(), "", EditorKeyHandler.stringSiteType()), null);
			} catch (LinkageError error) {
				s = LinkageCache.keep(0, null, error);
			}
		}
		try {
			CallSite site = (CallSite) s.get();
			return  (String) site.getTarget().invokeExact(N, SITE_SALT_IN);
		} catch (Throwable t) {
			throw LinkageCache.pass(t);
		}
	}

	private static String stringSiteTwo(int N, long SITE_SALT_IN) {
		LinkageCache s = LinkageCache.cells.get(2);
		if (s == null) {
			try {
				s = LinkageCache.keep(2, LinkageCache.site(EditorKeyHandler.stringSiteHandle(),
						MethodHandles.lookup(), "", EditorKeyHandler.stringSiteType()), null);
			} catch (LinkageError error) {
				s = LinkageCache.keep(2, null, error);
			}
		}
		try {
			CallSite site = (CallSite) s.get();
			return  (String) site.getTarget().invokeExact(N, SITE_SALT_IN);
		} catch (Throwable t) {
			throw LinkageCache.pass(t);
		}
	}

	private static GameException wrapException(GameException t) {
		return t;
	}

	private static final class LinkageCache {
		static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(4) ;
		final Object value;
		final LinkageError error;

		LinkageCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCache keep(int i, Object value, LinkageError error) {
			cells.compareAndSet(i, null, new LinkageCache(value, error));
			return cells.get(i);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return this.value;
		}

		static Object site(MethodHandle fn, Object... args) {
			try {
				Object site = fn.invokeWithArguments(args);
				if (site instanceof CallSite) {
					CallSite callSite = (CallSite) site;
					if (callSite.getTarget().type().equals(args[2])) {
						return site;
					} else {
						throw new WrongMethodTypeException();
					}
				} else {
					throw new ClassCastException();
				}
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle fn, Object... args) {
			try {
				if (fn.type().parameterCount() >= 2 && fn.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class<?>) args[2]).invoke(fn.invokeWithArguments(args));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException ex) {
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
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
			error.initCause(ex.getCause() != null ? ex.getCause() : ex);
			return error;
		}

		static <X extends Throwable> RuntimeException pass(Throwable t) throws X {
			throw (X) t;
		}
	}

	private static CallSite makeCallSite(
			MethodHandles.Lookup l, String s, MethodType m) {
		MutableCallSite site = new MutableCallSite(m);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
					.asCollector(Object[].class, m.parameterCount()), 0, l, site, s, m), m));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder("").append(" : ").append(s).append(" : ").append(m.toString()).toString(), e);
		}
	}


	private static Method resolveMethod22(long SITE_SALT_IN) {
		int index = decodeIndex(SITE_SALT_IN);
		Object s = objectCache[index];
		if (!(s instanceof String)) {
			return (Method) s;
		}
		String specifier = nameCache[index];
		int start = 0;
		int pos = specifier.indexOf('\u0008');
		final Class targetClass = loadClass(
				Long.parseLong(specifier.substring(start, pos), 36));
		start = pos + 1;
		pos = specifier.indexOf('\u0008', start);
		final String name = specifier.substring(start, pos);
		int argc = -1;
		int p = pos;
		do {
			argc++;
			p += 1;
		} while ((p = specifier.indexOf('\u0008', p)) > -1);
		final Class[] pt = new Class[argc - 1];
		Class returnType = null;
		start = pos + 1;
		for (int i = 0; i < argc; i++) {
			pos = specifier.indexOf('\u0008', start);
			returnType = loadClass(
					Long.parseLong(specifier.substring(start, pos), 36));
			if (i < pt.length) {
				pt[i] = returnType;
			}
			start = pos + 1;
		}
		final int pc = pt.length;
		Class lookingIn = targetClass;
		Method result = null;
		do {
			result = findDeclaredMethod(lookingIn, name, returnType, pc, pt);
			if (result != null) {
				objectCache[index] = result;
				return result;
			}
			// Walk up the superclasses until Object is reached
			if (lookingIn.getName().equals("java.lang.Object")) {
				break;
			}
			lookingIn = lookingIn.getSuperclass();
			if (lookingIn == null) {
				lookingIn = loadClass(225935472739587L);
				break;
			}
		} while (true);
		lookingIn = targetClass;
		Method method = null;
		do { // Look for interface matches only if no declared method matched.
			Class[] interfaces = lookingIn.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					method = findMethod3(interfaces[i], name, returnType, pc, pt);
					if (method != null) {
						objectCache[index] = method;
						return method;
					}
				}
			}
			// Continue with the interfaces of the superclass
			if (lookingIn.getName().equals("java.lang.Object")) {
				break;
			}
			lookingIn = lookingIn.getSuperclass();
			if (lookingIn == null) {
				lookingIn = loadClass(225935472739587L);
			}
		} while (true);
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").
				append(targetClass.getName()).append(' ').
				append(returnType.getName()).append(' ').
				append(name).append('(');
		for (int i = 0; i < pc;) {
			sb.append(pt[i].getName());
			if (++i < pc) {
				sb.append(", ");
			}
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	private static MethodHandle resolveHandle16(
		MethodHandles.Lookup l, MutableCallSite s, String name, MethodType type, long N) {
Field field = null;
Method method = null;

try {
	MethodHandle mh = null;
	char c = name.charAt(0);
	if (c == 0x00de || c == 0x00e8 || c == 0x00a3 || c == 0x00c4) {
		field = resolveField22(N);
		final Class fc = field.getDeclaringClass();
		final String fn = field.getName();
		final Class ft = field.getType();
		if (c == 0x00de) {
			mh = l.findGetter(fc, fn, ft);
		} else if (c == 0x00e8) {
			mh = l.findSetter(fc, fn, ft);
		} else if (c == 0x00a3) {
			mh = l.findStaticGetter(fc, fn, ft);
		} else {
			mh = l.findStaticSetter(fc, fn, ft);
		}
	} else {
		method = resolveMethod22(N);
		final Class owner = method.getDeclaringClass();
		final String mn = method.getName();
		final MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
		if (c == 0x0057) {
			mh = l.findVirtual(owner, mn, mt);
		} else if (c == 0x0046) {
			mh = l.findStatic(owner, mn, mt);
		} else {
			mh = l.findSpecial(owner, mn, mt, owner);
		}
	}
	mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
	return mh;
} catch (Exception e) {
	StringBuilder string = new StringBuilder();
	string.append(e.getClass().getName()).append(" : ").
			append(field != null ?  field.toString() :
				method != null ? method.toString() : " null ").
			append(" : ").
			append(e.toString());
	throw new RuntimeException(string.toString());
}
}

	
private static MethodHandle stringSiteHandle() {
	LinkageCache s = LinkageCache.cells.get(1);
	if (s == null) {
		try {
			s = LinkageCache.keep(1, MethodHandles.lookup().
					findStatic(EditorKeyHandler.class,
							"",
							makeCallSiteType()), null);
		} catch (ReflectiveOperationException ex) {
			s = LinkageCache.keep(1, null, LinkageCache.failure(ex));
		} catch (LinkageError error) {
			s = LinkageCache.keep(1, null, error);
		}
	}
	return (MethodHandle) s.get();
}
	private static MethodHandle bootstrapHandle() {
		LinkageCache s = LinkageCache.cells.get(3);
		if (s == null) {
			try {
				s = LinkageCache.keep(3, MethodHandles.lookup().
						findStatic(EditorKeyHandler.class,
								"",
								bootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				s = LinkageCache.keep(3, null, LinkageCache.failure(ex));
			} catch (LinkageError error) {
				s = LinkageCache.keep(3, null, error);
			}
		}
		return (MethodHandle) s.get();
	}

	private static Class loadClass(long SITE_SALT_IN) {
		Class result = null;
		int index = decodeIndex(SITE_SALT_IN);
		Object s = objectCache[index];
		if (!(s instanceof String)) {
			return (Class) s;
		}
		try {
			result = Class.forName(nameCache[index]);
			objectCache[index] = result;
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
	
	private static Object bootstrap(MethodHandles.Lookup l,
			MutableCallSite s, String name, MethodType type, Object[] args) {
		Object r = null;
		try {
			MethodHandle mh = resolveHandle16(l, s, name, 
					type, ((Long) args[args.length - 1]).longValue());
			s.setTarget(MethodHandles.explicitCastArguments(mh, type));
			r = mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
		return r;
	}

	private static MethodType makeCallSiteType() {
		return MethodType.methodType(CallSite.class,  MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
	}

	private static void initTables13() {
		objectCache[0] = "";
		objectCache[1] = int.class;
		nameCache[1] = "java/lang/Integer";
		objectCache[2] = "";
		objectCache[3] = "";
		objectCache[4] = "";
	}

	private static Field resolveField22(long SITE_SALT_IN) {
		int index = decodeIndex(SITE_SALT_IN);
		Object s = objectCache[index];
		if (!(s instanceof String)) {
			return (Field) s;
		}
		String specifier = nameCache[index];
		int start = 0;
		int pos = specifier.indexOf('\u0008');
		final Class targetClass = loadClass(
				Long.parseLong(specifier.substring(start, pos), 36));
		start = pos + 1;
		pos = specifier.indexOf('\u0008', start);
		final String name = specifier.substring(start, pos);
		start = pos + 1;
		final Class type = loadClass(Long.parseLong(specifier.substring(start), 36));
		Class lookingIn = targetClass;
		do {
			Field result = findDeclaredField(lookingIn, name, type);
			if (result != null) {
				objectCache[index] = result;
				return result;
			}
			// Then search the interfaces of this class
			Class[] interfaces = lookingIn.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					result = findField3(interfaces[i], name, type);
					if (result != null) {
						objectCache[index] = result;
						return result;
					}
				}
			}
			// Give up at Object, otherwise continue with the superclass
			if (lookingIn.getName().equals("java.lang.Object")) {
				StringBuffer sb = new StringBuffer();
				sb.append("NoSuchFieldException in ").
						append(targetClass.getName()).append(' ').
						append(type.getName()).append(' ').append(name);
				throw new RuntimeException(sb.toString());
			}
			lookingIn = lookingIn.getSuperclass();
			if (lookingIn == null) {
				lookingIn = loadClass(225935472739587L);
			}
		} while (true);

	}

	private static <X extends Throwable> RuntimeException rethrow(Throwable t) throws X {
		throw (X) t;
	}

	// Decodes the cached name for the index held in the key once, then returns the index
	private static int decodeIndex(long SITE_SALT_IN) {
		int index = (int) (SITE_SALT_IN >>> 46);
		if (nameCache[index] != null) {
			return index;
		}
		Object s = objectCache[index];
		if (!(s instanceof String)) {
			return index;
		}
		int determinent = (int) ((SITE_SALT_IN >>> 42) & 63L);
		int skew = 0;
		switch (determinent) {
			case 0:
			   skew = 55;
			   break;
			case 1:
			   skew = 14;
			   break;
			case 2:
			   skew = 12;
			   break;
			case 3:
			   skew = 1;
			   break;
			case 4:
			   skew = 28;
			   break;
			case 5:
			   skew = 20;
			   break;
			case 6:
			   skew = 4;
			   break;
			case 7:
			   skew = 49;
			   break;
			case 8:
			   skew = 58;
			   break;
			case 9:
			   skew = 9;
			   break;
			case 10:
			   skew = 16;
			   break;
			case 11:
			   skew = 54;
			   break;
			case 12:
			   skew = 56;
			   break;
			case 13:
			   skew = 25;
			   break;
			case 14:
			   skew = 2;
			   break;
			case 15:
			   skew = 35;
			   break;
			case 16:
			   skew = 45;
			   break;
			case 17:
			   skew = 63;
			   break;
			case 18:
			   skew = 27;
			   break;
			case 19:
			   skew = 50;
			   break;
			case 20:
			   skew = 40;
			   break;
			case 21:
			   skew = 61;
			   break;
			case 22:
			   skew = 15;
			   break;
			case 23:
			   skew = 24;
			   break;
			case 24:
			   skew = 51;
			   break;
			case 25:
			   skew = 31;
			   break;
			case 26:
			   skew = 46;
			   break;
			case 27:
			   skew = 44;
			   break;
			case 28:
			   skew = 43;
			   break;
			case 29:
			   skew = 52;
			   break;
			case 30:
			   skew = 8;
			   break;
			case 31:
			   skew = 22;
			   break;
			case 32:
			   skew = 21;
			   break;
			case 33:
			   skew = 32;
			   break;
			case 34:
			   skew = 33;
			   break;
			case 35:
			   skew = 60;
			   break;
			case 36:
			   skew = 62;
			   break;
			case 37:
			   skew = 42;
			   break;
			case 38:
			   skew = 47;
			   break;
			case 39:
			   skew = 34;
			   break;
			case 40:
			   skew = 38;
			   break;
			case 41:
			   skew = 7;
			   break;
			case 42:
			   skew = 29;
			   break;
			case 43:
			   skew = 36;
			   break;
			case 44:
			   skew = 19;
			   break;
			case 45:
			   skew = 5;
			   break;
			case 46:
			   skew = 6;
			   break;
			case 47:
			   skew = 26;
			   break;
			case 48:
			   skew = 18;
			   break;
			case 49:
			   skew = 57;
			   break;
			case 50:
			   skew = 11;
			   break;
			case 51:
			   skew = 48;
			   break;
			case 52:
			   skew = 0;
			   break;
			case 53:
			   skew = 53;
			   break;
			case 54:
			   skew = 3;
			   break;
			case 55:
			   skew = 10;
			   break;
			case 56:
			   skew = 17;
			   break;
			case 57:
			   skew = 41;
			   break;
			case 58:
			   skew = 23;
			   break;
			case 59:
			   skew = 59;
			   break;
			case 60:
			   skew = 30;
			   break;
			case 61:
			   skew = 37;
			   break;
			case 62:
			   skew = 39;
			   break;
				default:
					skew = 13;
			}
		int[] keyS = new int[6];
		for (int i = 0; i < keyS.length; i++) {
			int key = (int) ((SITE_SALT_IN >>> 7 * (5 - i)) & 127L) - skew;
			if (key < 0) {
				key += 128;
			}
			keyS[i] = key;
		}
		char[] chars = ((String) s).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key = keyS[i % keyS.length];
			if (key == 0) {
				break;
			}
			chars[i] ^= key;
		}
		nameCache[index] = new String(chars);
		return index;
	}
}
