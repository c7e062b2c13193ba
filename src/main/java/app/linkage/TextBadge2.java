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

public class TextBadge2 extends ClickableWidget {

	private static String defaultLabel;

	private static final Object[] resolvedCache = new Object[5];

	private static final String[] encodedNames = new String[5];

	private String label21;

	private LabelWidget2 primaryLayer;

	private LabelWidget2 secondaryLayer;

	private String value;

	public TextBadge2(Actor2Ref region, String label21, String value) {
		super(region);

		secondaryLayer = new LabelWidget2(bootstrapString(2443, 299506649326366L));
		primaryLayer = new LabelWidget2(bootstrapString2(2444, 299506649326366L));

		this.label21 = label21;

		this.value = value;

		this.primaryLayer.setOnClick(new ToggleTask(this));

		this.secondaryLayer.setOnClick(new ShutdownTask(this, region));

		addChildren(new Widget4[] { this.secondaryLayer, this.primaryLayer });
	}

	static {
		TextBadge2.initTables();
		if (getDefaultLabel() == null) {
			setDefaultLabel("");
		}
	}

	private static GameException wrap(GameException ex) {
		return ex;
	}

	private static void initTables() {
		resolvedCache[0] = "";
		resolvedCache[1] = Integer.TYPE;
		encodedNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	@Override
	public void paint() {
		drawLabel();
	}

	private void drawLabel() {
		TextRenderer3 painter = createSurface(0.9d);
		Color fontColor = Palette.text;
		double stringWidth = painter.getWidth(value);
		double xPos = getPosY() + getWidth() / 2.0d - stringWidth / 2.0d;
		double yPos = getPosY() + getWidth() / 2.0d - 4.0d;
		double startX = getPosX() + 6.0d;
		double scale = 32.0d * (8.0d / TextureDraw.getTextureWidth(label21));
		try {
			painter.drawCenteredColoredText(value, startX + scale + 2.0d, xPos, fontColor);
			TextureDraw.drawTextureSized(fontColor, (float) startX, (float) yPos, label21, 8.0f,
					8.0f, false);
			primaryLayer.setFillColor2(getRegion().isHighlighted()
					? Palette.accent
					: Palette.panel.darker());
			primaryLayer.setX(getPosX() + getHeight() - 10.0d - 16.0d);
			primaryLayer.setY(getPosY());
			primaryLayer.setWidth(getWidth());
			// Marker is only shown while the region can still be enabled
			secondaryLayer
					.setFillColor2((getRegion() instanceof Labeled
							&& !((Labeled) getRegion()).isEnabled()) ? Palette.accent : null);
			secondaryLayer.setX(getPosX() + getHeight() - 5.0d - 8.0d + 4.0d);
			secondaryLayer.setY(getPosY());
			secondaryLayer.setWidth(getWidth());
		} catch (GameException e$) {
			throw wrap(e$);
		}
	}

	public static String getDefaultLabel() {
		return defaultLabel;
	}

	public static void setDefaultLabel(String newDefault) {
		defaultLabel = newDefault;
	}

	public LabelWidget2 getSecondaryLayer() {
		return secondaryLayer;
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onActivate() {
		try {
			if (getRegion() instanceof Labeled && !((Labeled) getRegion()).isEnabled()) {
				if (getRegion() instanceof AutoFisher)
					return;
				((Labeled) getRegion()).enable();
			}
		} catch (GameException e$) {
			throw wrap(e$);
		}
	}

	@Override
	public void onEvent(Linker2 evt) {
	}

	private static Field lookupField(long nameKey) {
		int nameIdx = decodeIndex(nameKey);
		Object nameEntry = resolvedCache[nameIdx];
		if (nameEntry instanceof String) {
			String encoded = encodedNames[nameIdx];
			int pos = encoded.indexOf(8);
			Class ownerCls = lookupClass(
					Long.parseLong(encoded.substring(0, pos), 36));
			int start = pos + 1;
			int sep = encoded.indexOf(8, start);
			String fName = encoded.substring(start, sep);
			int p2 = sep + 1;
			Class fType = lookupClass(
					Long.parseLong(encoded.substring(p2), 36));
			Class cur = ownerCls;
			while (true) {
				Field f = findField(cur, fName, fType);
				if (f != null) {
					resolvedCache[nameIdx] = f;
					return f;
				}
				Class[] ifaces = cur.getInterfaces();
				if (ifaces != null) {
					for (int k = 0; k < ifaces.length; ++k) {
						Field f2 = findFieldInInterfaces(ifaces[k], fName, fType);
						if (f2 != null) {
							resolvedCache[nameIdx] = f2;
							return f2;
						}
					}
				}
				if (cur.getName().equals("java.lang.Object")) {
					StringBuffer buf = new StringBuffer();
					buf.append("NoSuchFieldException in ").append(ownerCls.getName())
							.append(' ').append(fType.getName()).append(' ')
							.append(fName);
					throw new RuntimeException(buf.toString());
				}
				cur = cur.getSuperclass();
				if (cur == null)
					cur = lookupClass(265988286465382L);
			}
		}
		return (Field) nameEntry;
	}

	// Unmasks the table entry whose index and XOR key are packed into nameKey
	private static int decodeIndex(long nameKey) {
		int nameIdx = (int) (nameKey >>> 46);
		if (encodedNames[nameIdx] != null)
			return nameIdx;
		Object nameEntry = resolvedCache[nameIdx];
		if (!(nameEntry instanceof String))
			return nameIdx;
		int key = 0;
		switch ((int) (nameKey >>> 42 & 63L)) {
			case 0 :
				key = 44;
				break;
			case 1 :
				key = 40;
				break;
			case 2 :
				key = 14;
				break;
			case 3 :
				key = 0;
				break;
			case 4 :
				key = 57;
				break;
			case 5 :
				key = 30;
				break;
			case 6 :
				key = 26;
				break;
			case 7 :
				key = 54;
				break;
			case 8 :
				key = 37;
				break;
			case 9 :
				key = 52;
				break;
			case 10 :
				key = 63;
				break;
			case 11 :
				key = 47;
				break;
			case 12 :
				key = 38;
				break;
			case 13 :
				key = 15;
				break;
			case 14 :
				key = 12;
				break;
			case 15 :
				key = 2;
				break;
			case 16 :
				key = 41;
				break;
			case 17 :
				key = 48;
				break;
			case 18 :
				key = 42;
				break;
			case 19 :
				key = 6;
				break;
			case 20 :
				key = 46;
				break;
			case 21 :
				key = 53;
				break;
			case 22 :
				key = 21;
				break;
			case 23 :
				key = 36;
				break;
			case 24 :
				key = 18;
				break;
			case 25 :
				key = 13;
				break;
			case 26 :
				key = 16;
				break;
			case 27 :
				key = 23;
				break;
			case 28 :
				key = 33;
				break;
			case 29 :
				key = 61;
				break;
			case 30 :
				key = 4;
				break;
			case 31 :
				key = 10;
				break;
			case 32 :
				key = 56;
				break;
			case 33 :
				key = 19;
				break;
			case 34 :
				key = 55;
				break;
			case 35 :
				key = 22;
				break;
			case 36 :
				key = 17;
				break;
			case 37 :
				key = 8;
				break;
			case 38 :
				key = 9;
				break;
			case 39 :
				key = 5;
				break;
			case 40 :
				key = 60;
				break;
			case 41 :
				key = 27;
				break;
			case 42 :
				key = 11;
				break;
			case 43 :
				key = 51;
				break;
			case 44 :
				key = 31;
				break;
			case 45 :
				key = 50;
				break;
			case 46 :
				key = 62;
				break;
			case 47 :
				key = 34;
				break;
			case 48 :
				key = 3;
				break;
			case 49 :
				key = 28;
				break;
			case 50 :
				key = 1;
				break;
			case 51 :
				key = 43;
				break;
			case 52 :
				key = 29;
				break;
			case 53 :
				key = 25;
				break;
			case 54 :
				key = 32;
				break;
			case 55 :
				key = 59;
				break;
			case 56 :
				key = 20;
				break;
			case 57 :
				key = 24;
				break;
			case 58 :
				key = 58;
				break;
			case 59 :
				key = 7;
				break;
			case 60 :
				key = 49;
				break;
			case 61 :
				key = 39;
				break;
			case 62 :
				key = 35;
				break;
			default :
				key = 45;
		}
		int offset = key;
		int[] keys = new int[6];
		for (int i = 0; i < keys.length; ++i) {
			int k = (int) (nameKey >>> 7L * (long) (5 - i) & 127L) - offset;
			if (k < 0)
				k += 128;
			keys[i] = k;
		}
		char[] chars = ((String) nameEntry).toCharArray();
		for (int i = 0; i < chars.length; ++i) {
			int k = keys[i % keys.length];
			if (k == 0)
				break;
			chars[i] = (char) (chars[i] ^ k);
		}
		encodedNames[nameIdx] = new String(chars);
		return nameIdx;
	}

	private static Field findField(Class cls, String fName, Class fType) {
		Field[] arr = cls.getDeclaredFields();
		for (int i = 0; i < arr.length; ++i)
			if (arr[i].getName().equals(fName) && arr[i].getType() == fType)
				return arr[i];
		return null;
	}

	private static Field findFieldInInterfaces(Class iface, String fName, Class fType) {
		Field f = findField(iface, fName, fType);
		if (f != null)
			return f;
		Class[] arr = iface.getInterfaces();
		if (arr != null)
			for (int i = 0; i < arr.length; ++i) {
				Field f2 = findFieldInInterfaces(arr[i], fName, fType);
				if (f2 != null)
					return f2;
			}
		return null;
	}

	private static Method findMethod(Class cls, String mName, Class mReturn,
			int mPCount, Class[] mParams) {
		Method[] methods = cls.getDeclaredMethods();
		for (int i = 0; i < methods.length; ++i) {
			if (!methods[i].getName().equals(mName)
					|| methods[i].getReturnType() != mReturn) {
				continue;
			}
			Class[] pt = methods[i].getParameterTypes();
			if (pt.length != mPCount) {
				continue;
			}
			int j = 0;
			while (j < mPCount) {
				if (pt[j] != mParams[j]) {
					break;
				}
				++j;
			}
			if (j == mPCount) {
				return methods[i];
			}
		}
		return null;
	}

	private static Method lookupMethod(long nameKey) {
		int nameIdx = decodeIndex(nameKey);
		Object nameEntry = resolvedCache[nameIdx];
		if (nameEntry instanceof String) {
			String encoded = encodedNames[nameIdx];
			int pos = encoded.indexOf(8);
			Class ownerCls = lookupClass(
					Long.parseLong(encoded.substring(0, pos), 36));
			int start = pos + 1;
			int sep = encoded.indexOf(8, start);
			String mName = encoded.substring(start, sep);
			int p2 = sep;
			int pCount = -1;
			do {
				++pCount;
				++p2;
			} while ((p2 = encoded.indexOf(8, p2)) > -1);
			Class[] pClasses = new Class[pCount - 1];
			start = sep + 1;
			Class rClass = null;
			// The last encoded class is the return type, the ones before it the parameters
			for (int j = 0; j < pCount; ++j) {
				sep = encoded.indexOf(8, start);
				rClass = lookupClass(
						Long.parseLong(encoded.substring(start, sep), 36));
				if (j < pCount - 1) {
					pClasses[j] = rClass;
				}
				start = sep + 1;
			}
			Class cur = ownerCls;
			while (true) {
				Method m = findMethod(cur, mName, rClass, pCount - 1, pClasses);
				if (m != null) {
					resolvedCache[nameIdx] = m;
					return m;
				}
				if (cur.getName().equals("java.lang.Object"))
					break;
				cur = cur.getSuperclass();
				if (cur == null) {
					lookupClass(265988286465382L);
					break;
				}
			}
			cur = ownerCls;
			while (true) {
				Class[] ifaces = cur.getInterfaces();
				if (ifaces != null) {
					for (int k = 0; k < ifaces.length; ++k) {
						Method m2 = findMethodInInterfaces(ifaces[k], mName, rClass,
								pCount - 1, pClasses);
						if (m2 != null) {
							resolvedCache[nameIdx] = m2;
							return m2;
						}
					}
				}
				if (cur.getName().equals("java.lang.Object"))
					break;
				cur = cur.getSuperclass();
				if (cur == null)
					cur = lookupClass(265988286465382L);
			}
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchMethodException in ").append(ownerCls.getName())
					.append(' ').append(rClass.getName()).append(' ').append(mName)
					.append('(');
			for (int i = 0; i < pCount - 1; ++i) {
				buf.append(pClasses[i].getName());
				if (i + 1 < pCount - 1) {
					buf.append(", ");
				}
			}
			buf.append(')');
			throw new RuntimeException(buf.toString());
		}
		return (Method) nameEntry;
	}

	private static Class lookupClass(long nameKey) {
		int nameIdx = decodeIndex(nameKey);
		Object nameEntry = resolvedCache[nameIdx];
		try {
			if (nameEntry instanceof String) {
				Class cls = Class.forName(encodedNames[nameIdx]);
				resolvedCache[nameIdx] = cls;
				return cls;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		Class cls = (Class) nameEntry;
		return cls;
	}

	private static Method findMethodInInterfaces(Class iface, String mName,
			Class mReturn, int mPCount, Class[] mParams) {
		Method m = findMethod(iface, mName, mReturn, mPCount, mParams);
		if (m != null)
			return m;
		Class[] arr = iface.getInterfaces();
		if (arr != null)
			for (int i = 0; i < arr.length; ++i) {
				Method m2 = findMethodInInterfaces(arr[i], mName, mReturn, mPCount,
						mParams);
				if (m2 != null)
					return m2;
			}
		return null;
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite csi,
			String flag, MethodType type, long nameKey) {
		MethodHandle mh;
		char prefix = flag.charAt(0);
		Field f = null;
		Method m = null;
		try {
			// The first character of the flag selects the kind of member access
			if (prefix == '\u00d0' || prefix == '\u00eb' || prefix == 'x'
					|| prefix == 'z') {
				f = lookupField(nameKey);
				Class owner = f.getDeclaringClass();
				String name = f.getName();
				Class fType = f.getType();
				if (prefix == '\u00d0') {
					mh = lookup.findGetter(owner, name, fType);
				} else if (prefix == '\u00eb') {
					mh = lookup.findSetter(owner, name, fType);
				} else if (prefix == 'x') {
					mh = lookup.findStaticGetter(owner, name, fType);
				} else {
					mh = lookup.findStaticSetter(owner, name, fType);
				}
			} else {
				Class owner;
				m = lookupMethod(nameKey);
				owner = m.getDeclaringClass();
				String name = m.getName();
				MethodType mType = MethodType.methodType(m.getReturnType(),
						m.getParameterTypes());
				if (prefix == '\u00e9') {
					mh = lookup.findVirtual(owner, name, mType);
				} else if (prefix == '\u00ba') {
					mh = lookup.findStatic(owner, name, mType);
				} else {
					mh = lookup.findSpecial(owner, name, mType, owner);
				}
			}
			mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1,
					new Class[]{long.class});
		} catch (Exception e) {
			StringBuilder ex = new StringBuilder();
			ex.append(e.getClass().getName()).append(" : ")
					.append(f != null
							? f.toString()
							: ((m == null) ? " null " : m.toString()))
					.append(" : ").append(e.toString());
			throw new RuntimeException(ex.toString());
		}
		return mh;
	}

	private static String bootstrapString(int call, long nameKey) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
								stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(0, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(call, nameKey);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static String bootstrapString2(int call, long nameKey) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
								stringSiteType()),
						null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget()
					.invokeExact(call, nameKey);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	// Resolves the call site on first use, relinks it and performs the call
	private static Object dispatchCall(MethodHandles.Lookup lookup, MutableCallSite csi,
			String flag, MethodType type, Object[] args) {
		try {
			MethodHandle mh = resolveHandle(lookup, csi, flag, type,
					((Long) args[args.length - 1]).longValue());
			csi.setTarget(MethodHandles.explicitCastArguments(mh, type));
			return mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String flag,
			MethodType type) {
		MutableCallSite csi = new MutableCallSite(type);
		try {
			MethodHandle mh = bootstrapCallHandle();
			mh = mh.asCollector(Object[].class, type.parameterCount());
			mh = MethodHandles.insertArguments(mh, 0,
					new Object[]{lookup, csi, flag, type});
			mh = MethodHandles.explicitCastArguments(mh, type);
			csi.setTarget(mh);
			return csi;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + flag + " : " + type.toString(),
					e);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		throw (T) t;
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1,
						MethodHandles.lookup().findStatic(TextBadge2.class, "",
								siteFactoryType()),
						null);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodHandle bootstrapCallHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2,
						MethodHandles.lookup().findStatic(TextBadge2.class, "",
								callHandleType()),
						null);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType siteFactoryType() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class,
				MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType callHandleType() {
		Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static final class Linkage {

		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(
				4);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				result = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(e.getMessage());
			}
			result.initCause(e.getCause() == null ? e : e.getCause());
			return result;
		}

		static Linkage keep(int cell, Object linked, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(linked, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		static Object site(MethodHandle boot, Object... call) {
			try {
				Object raw = boot.invokeWithArguments(call);
				if (!(raw instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) raw).getTarget().type().equals(call[2])) {
					throw new WrongMethodTypeException();
				}
				return raw;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle boot, Object... call) {
			try {
				if (boot.type().parameterCount() < 2
						|| boot.type().parameterType(
								0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				MethodHandle converter = MethodHandles.identity((Class<?>) call[2]);
				Object raw = boot.invokeWithArguments(call);
				return converter.invoke(raw);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
