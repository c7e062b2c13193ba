package app.linkage;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GameEntity extends Actor {
	private GamePanel sprite = new GamePanel();
	
	public String getLabel() {
		return label;
	}

	@Override
	public void paint() {
	}

	private String label;
	private FilterListPanel hitbox;

	@Override
	public void step() {
	}

	@Override
	public void tick() {
		super.tick();
		Preferences.getColorFor(this.sprite);
		this.sprite.setWidth(200.0D);
		this.sprite.setHeight(200.0D);
		this.sprite.setPosition(getPosX(), getPosY() + getScrollBar().getWidth());
		this.motion.setPosX(getPosX() + this.sprite.getWidth());
		this.motion.setPosY(getPosY() + getScrollBar().getWidth());
		this.motion.setWidth(220.0D);
		this.hitbox.setWidth(200.0D - this.motion.getWidth());
		this.hitbox.setHeight(200.0D - this.motion.getWidth());
		this.hitbox.setPosition(getPosX() + this.sprite.getWidth() - 1.0D,
				getPosY() + getScrollBar().getWidth() + this.motion.getWidth());
		Draw.drawRectFloat(getPosX(), getScrollBar().getPosY() + getScrollBar().getWidth(), getHeight(), 0.5D,
				Defaults.lineColor);
		Draw.drawRectFloat(getPosX() + this.sprite.getWidth(),
				getScrollBar().getPosY() + getScrollBar().getWidth() + 0.5D, 0.5D,
				getWidth() - getScrollBar().getWidth(), Defaults.lineColor);
	}

	private Motion motion = new Motion(this);

	@Override
	public void register() {
		super.register();
		this.sprite.register();
		this.hitbox.register();
	}

	@Override
	public void applyVisibility(boolean enabled, boolean update) {
		super.applyVisibility(enabled, update);
		this.hitbox.setEnabled(enabled);
		this.sprite.setEnabled(enabled);
	}

	@Override
	public double getWidth() {
		return getScrollBar().getWidth() + 200.0D;
	}

	@Override
	public double getDefaultWidth() {
		return 358.0D;
	}

	public void setLabel(String label) {
		this.label = label;
		this.hitbox.reset();
		this.hitbox.setOffset(0.0D);
		this.hitbox.refreshList();
	}

	@Override
	public String getDisplayName() {
		return decodeString2(442, 331750359683617L);
	}

	public GameEntity() {
		this.hitbox = new FilterListPanel(this);
		this.label = "";
		setPosX(200.0D);
		setPosY(200.0D);
		getFilterPanel().setVisible(false);
		getFilterPanel().setEnabled(false);
		getFilterPanel().setFixed(false);
		
		getFilterPanel().setAutoWidth(false);
		setFrame(new FrameSpec(this, this, decodeString0(440, 331750359683617L), decodeString1(441, 331750359683617L),
				0.6));
		Preferences.getModules().add(this.sprite);
		Preferences.getModules().add(this.hitbox);
		addAttachment(this.motion, new Object[0]);
		setEnabled(false);
		setShown(false);
		setFixed(true);
	}

	private static final String[] nameCache = new String[5];
	private static final Object[] lookupCache = new Object[5];

	private static void initTables() {
		GameEntity.lookupCache[1] = Integer.TYPE;
		nameCache[1] = "java/lang/Integer";

		GameEntity.lookupCache[0] = "";
		GameEntity.lookupCache[2] = "";
		GameEntity.lookupCache[3] = "";
		GameEntity.lookupCache[4] = "";
	}

	static {
		initTables();
	}

	private static Class loadClass(long code) {
		return loadClass0(decodeIndex(code), code);
	}

	private static Class loadClass0(int index, long code) {
		Object nameData = lookupCache[index];
		if (nameData instanceof String) {
			String name = nameCache[index];
			try {
				Class cls = Class.forName(name);
				lookupCache[index] = cls;
				return cls;
			} catch (Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		} else {
			Class cls2 = (Class) nameData;
			return cls2;
		}
	}

	// Decodes the cached entry selected by the upper bits of the code and returns its index.
	private static int decodeIndex(long code) {
		int index = (int) (code >>> 46);
		String namePtr = nameCache[index];
		if (namePtr != null) {
			// name already decoded
			return index;
		}
		final int cacheIndex = index;
		Object nameData = lookupCache[cacheIndex];
		if (!(nameData instanceof String)) {
			// not a string
			return index;
		}
		final int shift = 42;
		final int mask = 0x3f;
		int obfIndex = (int) ((code >>> shift) & mask);
		int key;
		switch (obfIndex) {
		case 0:
			key = 15;
			break;
		case 1:
			key = 26;
			break;
		case 2:
			key = 62;
			break;
		case 3:
			key = 9;
			break;
		case 4:
			key = 54;
			break;
		case 5:
			key = 34;
			break;
		case 6:
			key = 39;
			break;
		case 7:
			key = 7;
			break;
		case 8:
			key = 43;
			break;
		case 9:
			key = 16;
			break;
		case 10:
			key = 57;
			break;
		case 11:
			key = 6;
			break;
		case 12:
			key = 30;
			break;
		case 13:
			key = 1;
			break;
		case 14:
			key = 18;
			break;
		case 15:
			key = 0;
			break;
		case 16:
			key = 3;
			break;
		case 17:
			key = 19;
			break;
		case 18:
			key = 12;
			break;
		case 19:
			key = 55;
			break;
		case 20:
			key = 52;
			break;
		case 21:
			key = 50;
			break;
		case 22:
			key = 14;
			break;
		case 23:
			key = 59;
			break;
		case 24:
			key = 22;
			break;
		case 25:
			key = 47;
			break;
		case 26:
			key = 31;
			break;
		case 27:
			key = 38;
			break;
		case 28:
			key = 13;
			break;
		case 29:
			key = 40;
			break;
		case 30:
			key = 10;
			break;
		case 31:
			key = 25;
			break;
		case 32:
			key = 21;
			break;
		case 33:
			key = 20;
			break;
		case 34:
			key = 63;
			break;
		case 35:
			key = 29;
			break;
		case 36:
			key = 53;
			break;
		case 37:
			key = 32;
			break;
		case 38:
			key = 51;
			break;
		case 39:
			key = 27;
			break;
		case 40:
			key = 11;
			break;
		case 41:
			key = 8;
			break;
		case 42:
			key = 33;
			break;
		case 43:
			key = 58;
			break;
		case 44:
			key = 60;
			break;
		case 45:
			key = 49;
			break;
		case 46:
			key = 44;
			break;
		case 47:
			key = 45;
			break;
		case 48:
			key = 48;
			break;
		case 49:
			key = 37;
			break;
		case 50:
			key = 35;
			break;
		case 51:
			key = 42;
			break;
		case 52:
			key = 24;
			break;
		case 53:
			key = 36;
			break;
		case 54:
			key = 4;
			break;
		case 55:
			key = 5;
			break;
		case 56:
			key = 2;
			break;
		case 57:
			key = 61;
			break;
		case 58:
			key = 56;
			break;
		case 59:
			key = 17;
			break;
		case 60:
			key = 41;
			break;
		case 61:
			key = 46;
			break;
		case 62:
			key = 23;
			break;
		default:
			key = 28;
		}
		int[] lutKeys = new int[6];
		for (int k = 0; k < 6; k++) {
			int rot = 7 * (5 - k);
			int v = (int) ((code >>> rot) & 0x7f) - key;
			if (v < 0) {
				v += 128;
			}
			lutKeys[k] = v;
		}
		String src = (String) nameData;
		char[] chars = src.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int t = lutKeys[i % lutKeys.length];
			if (t == 0) {
				break;
			}
			chars[i] = (char) (chars[i] ^ t);
		}
		String dec = new String(chars);
		nameCache[cacheIndex] = dec;
		return index;
	}

	private static Field findFieldCached(long code) {
		return findFieldCached0(decodeIndex(code), code);
	}

	private static Field findFieldCached0(int index, long code) {
		Object o = lookupCache[index];
		if (o instanceof String) {
			String spec = (String) nameCache[index];
			// split owner, name and type at the separators
			int sep0 = spec.indexOf('\b');
			String ownerEnc = spec.substring(0, sep0);
			Class<?> owner = loadClass(Long.parseLong(ownerEnc, 36));
			int sep1 = spec.indexOf('\b', sep0 + 1);
			String name = spec.substring(sep0 + 1, sep1);
			sep0 = sep1;
			String typeEnc = spec.substring(sep0 + 1);
			Class<?> type = loadClass(Long.parseLong(typeEnc, 36));
			Class<?> cur = owner;
			while (true) {
				Field f = findDeclaredField(cur, name, type);
				if (f != null) {
					lookupCache[index] = f;
					return f;
				}
				Class[] ifaces = cur.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						Field f2 = findInheritedField(ifaces[i], name, type);
						if (f2 != null) {
							lookupCache[index] = f2;
							return f2;
						}
					}
				}
				if (cur.getName().equals("java.lang.Object")) {
					break;
				}
				cur = cur.getSuperclass();
				if (cur == null)
					cur = loadClass(280831972406181L);
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ')
					.append(name);
			throw new RuntimeException(sb.toString());
		} else {
			return (Field) o;
		}
	}

	private static Method findMethodCached(long code) {
		return findMethodCached0(decodeIndex(code), code);
	}

	private static Method findMethodCached0(int index, long code) {
		Object o = lookupCache[index];
		if (o instanceof String) {
			String key = (String) nameCache[index];
			int idx = 0;
			int at = key.indexOf('\b');
			String part = key.substring(0, at);
			long val = Long.parseLong(part, 36);
			Class<?> cls = loadClass(val);
			idx = at + 1;
			at = key.indexOf('\b', idx);
			String mn = key.substring(idx, at);
			idx = at + 1;
			int count = -1;
			do {
				count++;
				at++;
			} while ((at = key.indexOf('\b', at)) > -1);
			// the last listed type is the return type, the others are parameter types
			int pn = count - 1;
			Class[] pt = new Class[pn];
			Class rt = null;
			for (int i = 0; i < count; i++) {
				at = key.indexOf('\b', idx);
				part = key.substring(idx, at);
				long v = Long.parseLong(part, 36);
				Class<?> p = loadClass(v);
				rt = p;
				if (i < pn) {
					pt[i] = p;
				}
				idx = at + 1;
			}
			// start in current class
			Class<?> cur = cls;
			while (true) {
				// declared methods
				Method m2 = findDeclaredMethod(cur, mn, rt, pn, pt);
				if (m2 != null) {
					lookupCache[index] = m2;
					return m2;
				}
				if (cur.getName().equals("java.lang.Object")) {
					break;
				}
				cur = cur.getSuperclass();
				if (cur == null) {
					loadClass(280831972406181L);
					break;
				}
			}
			cur = cls;
			while (true) {
				Class[] ifaces = cur.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						Class iface = ifaces[i];
						Method m = findInheritedMethod(iface, mn, rt, pn, pt);
						if (m != null) {
							lookupCache[index] = m;
							return m;
						}
					}
				}
				if (cur.getName().equals("java.lang.Object")) {
					break;
				}
				cur = cur.getSuperclass();
				if (cur == null)
					cur = loadClass(280831972406181L);
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(rt.getName()).append(' ')
					.append(mn).append('(');
			for (int i = 0; i < pn;) {
				sb.append(pt[i].getName());
				if (++i < pn)
					sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		} else {
			return (Method) o;
		}
	}

	private static Field findDeclaredField(Class owner, String name, Class type) {
		Field[] fields = owner.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equals(name) && f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	private static Field findInheritedField(Class owner, String name, Class type) {
		Field f = findDeclaredField(owner, name, type);
		if (f != null) {
			return f;
		}
		Class[] ifaces = owner.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				Field f2 = findInheritedField(ifaces[i], name, type);
				if (f2 != null)
					return f2;
			}
		}
		return null;
	}

	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount,
			Class[] paramTypes) {
		Method[] methods = owner.getDeclaredMethods();
		for (Method m : methods) {
			if (m.getName().equals(name) && m.getReturnType() == returnType) {
				Class[] ptypes = m.getParameterTypes();
				if (ptypes.length == paramCount) {
					boolean same = true;
					for (int i = 0; i < paramCount; i++) {
						if (ptypes[i] != paramTypes[i]) {
							same = false;
							break;
						}
					}
					if (same)
						return m;
				}
			}
		}
		return null;
	}

	private static Method findInheritedMethod(Class owner, String name, Class returnType, int paramCount,
			Class[] paramTypes) {
		Method m = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
		if (m != null) {
			return m;
		} else {
			Class[] ifaces = owner.getInterfaces();
			if (ifaces != null) {
				for (int i = 0; i < ifaces.length; i++) {
					Method m2 = findInheritedMethod(ifaces[i], name, returnType, paramCount, paramTypes);
					if (m2 != null)
						return m2;
				}
			}
			return null;
		}
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			@SuppressWarnings("unchecked")
			T kind = (T) error;
			throw kind;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				if (!((java.lang.invoke.CallSite) result).getTarget().type()
						.equals(((MethodType) arguments[2]))) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError r = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				r = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				r = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				r = new NoSuchFieldError(e.getMessage());
			r.initCause(e.getCause() == null ? e : e.getCause());
			return r;
		}
	}

	private static MethodHandle bootstrapHandle0() {
		Linkage conn = Linkage.cells.get(1);
		if (conn == null) {
			try {
				conn = Linkage.keep(1, MethodHandles.lookup().findStatic(GameEntity.class, "", bootstrapType0()),
						null);
			} catch (ReflectiveOperationException e) {
				conn = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError err) {
				conn = Linkage.keep(1, null, err);
			}
		}
		return (MethodHandle) conn.get();
	}

	private static MethodType bootstrapType0() {
		Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(java.lang.invoke.CallSite.class, args);
	}

	private static String decodeString0(int id, long code) {
		Linkage conn = Linkage.cells.get(0);
		if (conn == null) {
			MethodHandle bootstrap;
			try {
				bootstrap = bootstrapHandle0();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				conn = Linkage.keep(0, Linkage.site(bootstrap, lookup, "", bootstrapType1()), null);
			} catch (LinkageError err) {
				conn = Linkage.keep(0, null, err);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) conn.get()).getTarget().invokeExact(id, code);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle1() {
		Linkage conn = Linkage.cells.get(4);
		if (conn == null) {
			try {
				conn = Linkage.keep(4, MethodHandles.lookup().findStatic(GameEntity.class, "", bootstrapType2()),
						null);
			} catch (ReflectiveOperationException e) {
				conn = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError err) {
				conn = Linkage.keep(4, null, err);
			}
		}
		return (MethodHandle) conn.get();
	}

	private static MethodType bootstrapType1() {
		Class<?>[] args = { Integer.TYPE, Long.TYPE };
		return MethodType.methodType(String.class, args);
	}

	private static MethodType bootstrapType2() {
		Class<?>[] args = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, args);
	}

	private static String decodeString1(int id, long code) {
		Linkage conn = Linkage.cells.get(2);
		if (conn == null) {
			MethodHandle bootstrap;
			try {
				bootstrap = bootstrapHandle0();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				conn = Linkage.keep(2, Linkage.site(bootstrap, lookup, "", bootstrapType1()), null);
			} catch (LinkageError err) {
				conn = Linkage.keep(2, null, err);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) conn.get()).getTarget().invokeExact(id, code);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String decodeString2(int id, long code) {
		Linkage conn = Linkage.cells.get(3);
		if (conn == null) {
			MethodHandle bootstrap;
			try {
				bootstrap = bootstrapHandle0();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				conn = Linkage.keep(3, Linkage.site(bootstrap, lookup, "", bootstrapType1()), null);
			} catch (LinkageError err) {
				conn = Linkage.keep(3, null, err);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) conn.get()).getTarget().invokeExact(id, code);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	// Resolves the call site's real target on first use, installs it and performs the call.
	private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite mutableCallSite, String name,
			MethodType siteType, Object[] args) {
		try {
			MethodHandle target = createHandle(caller, mutableCallSite, name, siteType, ((Long) args[args.length - 1]).longValue());
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(target, siteType));
			MethodHandle spreader = target.asSpreader(Object[].class, args.length);
			return spreader.invoke(args);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	private static MethodHandle createHandle(MethodHandles.Lookup caller, MutableCallSite mutableCallSite, String name,
			MethodType siteType, long data) {
		// the first character of the name selects the kind of member access
		int op = name.charAt(0);
		Field foundField = null;
		Method foundMethod = null;
		MethodHandle handle = null;
		try {
			if ((op == 231) || (op == 201) || (op == 102) || (op == 221)) {
				foundField = findFieldCached(data);
				Class<?> fOwner = foundField.getDeclaringClass();
				String fName = foundField.getName();
				Class<?> fType = foundField.getType();
				if (op == 231) {
					handle = caller.findGetter(fOwner, fName, fType);
				} else if (op == 201) {
					handle = caller.findSetter(fOwner, fName, fType);
				} else if (op == 102) {
					handle = caller.findStaticGetter(fOwner, fName, fType);
				} else {
					handle = caller.findStaticSetter(fOwner, fName, fType);
				}
			} else {
				foundMethod = findMethodCached(data);
				Class<?> mOwner = foundMethod.getDeclaringClass();
				String mName = foundMethod.getName();
				MethodType mType = MethodType.methodType(foundMethod.getReturnType(), foundMethod.getParameterTypes());
				if (op == 67) {
					handle = caller.findVirtual(mOwner, mName, mType);
				} else if (op == 250) {
					handle = caller.findStatic(mOwner, mName, mType);
				} else {
					handle = caller.findSpecial(mOwner, mName, mType, mOwner);
				}
			}
			return MethodHandles.dropArguments(handle, siteType.parameterCount() - 1, Long.TYPE);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ")
					.append(foundField != null ? foundField.toString()
							: foundMethod != null ? foundMethod.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	private static java.lang.invoke.CallSite createCallSite(MethodHandles.Lookup caller, String name,
			MethodType siteType) {
		MutableCallSite callSite = new MutableCallSite(siteType);
		try {
			MethodHandle h = bootstrapHandle1();
			h = h.asCollector(Object[].class, siteType.parameterCount());
			h = MethodHandles.insertArguments(h, 0, new Object[] { caller, callSite, name, siteType });
			h = MethodHandles.explicitCastArguments(h, siteType);
			callSite.setTarget(h);
		} catch (Exception e) {
			throw new RuntimeException(" : " + name + " : " + siteType.toString(), e);
		}
		return callSite;
	}
}
