package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LabelWidget5 extends ClickableWidget {

	private RoundedShape layout3;
	private String text;
	private Paintable listener;
	private String icon;
	private float scale4;

	public String getText() {
		return text;
	}

	public RoundedShape getLayout3() {
		return layout3;
	}

	public void setText(String value) {
		text = value;
	}

	@Override
	public void onEvent(WidgetEvent ev) {
	}

	public LabelWidget5(Actor2 oc, String icon, String string) {
		this(oc, icon, string, 1.0D);
	}

	@Override
	public void onDetach() {
	}

	@Override
	public void onHide() {
	}

	public LabelWidget5(Actor2 oc, String icon, String string, double scale) {
		super(oc);
		this.layout3 = new RoundedShape(loadString(6227, 335644817133087L), 1.5D);
		this.scale4 = (float) scale;
		this.icon = icon;
		this.text = string;
		this.layout3.addListener(new CleanupTask(this, oc));
		this.addChildren(new Widget4[] { this.layout3 });
	}

	public LabelWidget5 setListener(Paintable key) {
		this.listener = key;
		return this;
	}

	@Override
	public void onShow() {
	}

	@Override
	public void paint() {
		Painter painter = this.createSurface(0.9D);
		Color down = Defaults.textColor;
		double textWidth = painter.getWidth(this.text);
		double textY = getPosY() + getWidth() / 2.0D - textWidth / 2.0D;
		if (this.icon != null) {
			double iconY = getPosY() + getWidth() / 2.0D - 8.0F * this.scale4 / 2.0F;
			painter.drawCenteredColoredText(this.text, getPosX() + 10.0D + 8.0D, textY, down);
			TextureDraw.drawTextureSized(down, (float) getPosX() + 5.0F, (float) iconY, this.icon, 8.0F * this.scale4,
					8.0F * this.scale4, false);
		} else {
			painter.drawCenteredColoredText(this.text, getPosX() + 5.0D, textY, down);
		}
		this.layout3.setPosX(getPosX() + getHeight() - 7.5D - 8.0D);
		this.layout3.setPosY(getPosY());
		this.layout3.setWidth(getWidth());
	}

	static Paintable getListenerOf(LabelWidget5 widget) {
		return widget.listener;
	}

	private static final String[] strings = new String[5];
	private static final Object[] cache = new Object[5];

	private static void initStrings() {
		cache[0] = "";
		cache[1] = int.class;
		strings[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	static {
		initStrings();
	}

	// The key selects the slot and carries the xor stream used to decode its packed text once.
	private static int decodeSlot(long code) {
		int slot = (int) (code >>> 46);
		if (strings[slot] != null) {
			return slot;
		}
		Object item = cache[slot];
		if (!(item instanceof String)) {
			return slot;
		}
		int seed = 0;
		switch ((int) (code >>> 42 & 63L)) {
		case 0:
			seed = 40;
			break;
		case 1:
			seed = 34;
			break;
		case 2:
			seed = 16;
			break;
		case 3:
			seed = 48;
			break;
		case 4:
			seed = 10;
			break;
		case 5:
			seed = 28;
			break;
		case 6:
			seed = 23;
			break;
		case 7:
			seed = 0;
			break;
		case 8:
			seed = 15;
			break;
		case 9:
			seed = 25;
			break;
		case 10:
			seed = 30;
			break;
		case 11:
			seed = 13;
			break;
		case 12:
			seed = 38;
			break;
		case 13:
			seed = 20;
			break;
		case 14:
			seed = 21;
			break;
		case 15:
			seed = 43;
			break;
		case 16:
			seed = 44;
			break;
		case 17:
			seed = 33;
			break;
		case 18:
			seed = 54;
			break;
		case 19:
			seed = 14;
			break;
		case 20:
			seed = 22;
			break;
		case 21:
			seed = 42;
			break;
		case 22:
			seed = 36;
			break;
		case 23:
			seed = 61;
			break;
		case 24:
			seed = 49;
			break;
		case 25:
			seed = 55;
			break;
		case 26:
			seed = 58;
			break;
		case 27:
			seed = 62;
			break;
		case 28:
			seed = 51;
			break;
		case 29:
			seed = 4;
			break;
		case 30:
			seed = 29;
			break;
		case 31:
			seed = 39;
			break;
		case 32:
			seed = 50;
			break;
		case 33:
			seed = 41;
			break;
		case 34:
			seed = 17;
			break;
		case 35:
			seed = 7;
			break;
		case 36:
			seed = 60;
			break;
		case 37:
			seed = 31;
			break;
		case 38:
			seed = 19;
			break;
		case 39:
			seed = 59;
			break;
		case 40:
			seed = 52;
			break;
		case 41:
			seed = 53;
			break;
		case 42:
			seed = 26;
			break;
		case 43:
			seed = 18;
			break;
		case 44:
			seed = 27;
			break;
		case 45:
			seed = 47;
			break;
		case 46:
			seed = 35;
			break;
		case 47:
			seed = 5;
			break;
		case 48:
			seed = 63;
			break;
		case 49:
			seed = 8;
			break;
		case 50:
			seed = 3;
			break;
		case 51:
			seed = 32;
			break;
		case 52:
			seed = 56;
			break;
		case 53:
			seed = 2;
			break;
		case 54:
			seed = 6;
			break;
		case 55:
			seed = 9;
			break;
		case 56:
			seed = 37;
			break;
		case 57:
			seed = 12;
			break;
		case 58:
			seed = 24;
			break;
		case 59:
			seed = 1;
			break;
		case 60:
			seed = 46;
			break;
		case 61:
			seed = 45;
			break;
		case 62:
			seed = 11;
			break;
		default:
			seed = 57;
		}
		int streamSeed = seed;
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			int piece = (int) (code >>> 7 * (5 - i) & 127L);
			piece = piece - streamSeed;
			if (piece < 0) {
				piece += 128;
			}
			keys[i] = piece;
		}
		char[] chars = ((String) item).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key = keys[i % keys.length];
			if (key == 0) {
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		strings[slot] = new String(chars);
		return slot;
	}

	private static Field resolveField(long code) {
		int slot = decodeSlot(code);
		Object item = cache[slot];
		if (!(item instanceof String)) {
			return (Field) item;
		}
		String text = strings[slot];
		int semicolon = text.indexOf((char) 8);
		Class<?> type = resolveClass(Long.parseLong(text.substring(0, semicolon), 36));
		int semicolon1 = text.indexOf((char) 8, semicolon + 1);
		String fieldName = text.substring(semicolon + 1, semicolon1);
		Class<?> fieldType = resolveClass(Long.parseLong(text.substring(semicolon1 + 1), 36));
		Class<?> base = type;
		Field unavailable = null;
		while (true) {
			Field candidate = findDeclaredField(base, fieldName, fieldType);
			if (candidate != null) {
				unavailable = candidate;
				cache[slot] = unavailable;
				return unavailable;
			}
			Class<?>[] interfaces = base.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					Field fromInterface = searchField(interfaces[i], fieldName, fieldType);
					if (fromInterface != null) {
						unavailable = fromInterface;
						cache[slot] = unavailable;
						return unavailable;
					}
				}
			}
			if (base.getName().equals("java.lang.Object")) {
				break;
			}
			base = base.getSuperclass();
			if (base == null) {
				base = resolveClass(225903096384196L);
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchFieldException in ").append(type.getName()).append(' ').append(fieldType.getName())
				.append(' ').append(fieldName);
		throw new RuntimeException(sb.toString());
	}

	private static Field searchField(Class<?> type, String fieldName, Class<?> fieldType) {
		Field found = findDeclaredField(type, fieldName, fieldType);
		if (found != null) {
			return found;
		}
		Class<?>[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				found = searchField(interfaces[i], fieldName, fieldType);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Class<?> resolveClass(long code) {
		Class<?> unavailable = null;
		int slot = decodeSlot(code);
		Object item = cache[slot];
		try {
			if (item instanceof String) {
				unavailable = Class.forName(strings[slot]);
				cache[slot] = unavailable;
				return unavailable;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		unavailable = (Class<?>) item;
		return unavailable;
	}

	private static Method resolveMethod(long code) {
		int slot = decodeSlot(code);
		Object item = cache[slot];
		if (!(item instanceof String)) {
			return (Method) item;
		}
		String text = strings[slot];
		int semicolon = text.indexOf((char) 8);
		Class<?> type = resolveClass(Long.parseLong(text.substring(0, semicolon), 36));
		int semicolon2 = text.indexOf((char) 8, semicolon + 1);
		String methodName = text.substring(semicolon + 1, semicolon2);
		int semicolon1 = -1;
		int cursor = semicolon2;
		while (true) {
			semicolon1++;
			cursor++;
			if ((cursor = text.indexOf((char) 8, cursor)) <= -1)
				break;
		}
		Class<?>[] parameters = new Class<?>[semicolon1 - 1];
		cursor = semicolon2 + 1;
		Method unavailable = null;
		Class<?> name = null;
		for (int i = 0; i < semicolon1; i++) {
			int semicolon3 = text.indexOf((char) 8, cursor);
			name = resolveClass(Long.parseLong(text.substring(cursor, semicolon3), 36));
			if (i < parameters.length) {
				parameters[i] = name;
			}
			cursor = semicolon3 + 1;
		}
		Class<?> base = type;
		while (true) {
			Method candidate = findDeclaredMethod(base, methodName, name, parameters.length, parameters);
			if (candidate != null) {
				unavailable = candidate;
				cache[slot] = unavailable;
				return unavailable;
			}
			if (base.getName().equals("java.lang.Object")) {
				break;
			}
			base = base.getSuperclass();
			if (base == null) {
				base = resolveClass(225903096384196L);
				break;
			}
		}
		base = type;
		while (true) {
			Class<?>[] interfaces = base.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					Method fromInterface = searchMethod(interfaces[i], methodName, name, parameters.length, parameters);
					if (fromInterface != null) {
						unavailable = fromInterface;
						cache[slot] = unavailable;
						return unavailable;
					}
				}
			}
			if (base.getName().equals("java.lang.Object")) {
				break;
			}
			base = base.getSuperclass();
			if (base == null) {
				base = resolveClass(225903096384196L);
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(type.getName()).append(' ').append(name.getName())
				.append(' ').append(methodName).append('(');
		for (int i = 0; i < parameters.length; i++) {
			sb.append(parameters[i].getName());
			if (i + 1 < parameters.length) {
				sb.append(", ");
			}
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	private static Method findDeclaredMethod(Class<?> base, String methodName, Class<?> methodType, int param,
			Class<?>[] parameters) {
		Method[] methods = base.getDeclaredMethods();
		for (Method candidate : methods) {
			if (!candidate.getName().equals(methodName)) {
				continue;
			}
			if (candidate.getReturnType() != methodType) {
				continue;
			}
			Class<?>[] candidateParameters = candidate.getParameterTypes();
			if (candidateParameters.length != param) {
				continue;
			}
			boolean mismatch = false;
			for (int i = 0; i < param; i++) {
				if (candidateParameters[i] != parameters[i]) {
					mismatch = true;
					break;
				}
			}
			if (!mismatch) {
				return candidate;
			}
		}
		return null;
	}

	private static Method searchMethod(Class<?> base, String methodName, Class<?> methodType, int param,
			Class<?>[] parameters) {
		Method candidate = findDeclaredMethod(base, methodName, methodType, param, parameters);
		if (candidate != null) {
			return candidate;
		}
		Class<?>[] interfaces = base.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				candidate = searchMethod(interfaces[i], methodName, methodType, param, parameters);
				if (candidate != null) {
					return candidate;
				}
			}
		}
		return null;
	}

	private static Field findDeclaredField(Class<?> base, String fieldName, Class<?> fieldType) {
		Field[] fields = base.getDeclaredFields();
		for (Field f : fields) {
			if (!f.getName().equals(fieldName)) {
				continue;
			}
			if (f.getType() == fieldType) {
				return f;
			}
		}
		return null;
	}

	private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite cs, String name,
			MethodType works, long code) {
		char callType = name.charAt(0);
		Field f = null;
		Method m = null;
		try {
			Class<?> targetClass = null;
			Class<?> valueType = null;
			MethodHandle handle = null;
			if (callType == 229 || callType == 214 || callType == 164 || callType == 201) {
				f = resolveField(code);
				targetClass = f.getDeclaringClass();
				String fieldName = f.getName();
				valueType = f.getType();
				if (callType == 229) {
					handle = lookup.findGetter(targetClass, fieldName, valueType);
				} else if (callType == 214) {
					handle = lookup.findSetter(targetClass, fieldName, valueType);
				} else if (callType == 164) {
					handle = lookup.findStaticGetter(targetClass, fieldName, valueType);
				} else {
					handle = lookup.findStaticSetter(targetClass, fieldName, valueType);
				}
			} else {
				m = resolveMethod(code);
				targetClass = m.getDeclaringClass();
				String methodName = m.getName();
				valueType = m.getReturnType();
				MethodType methodType = MethodType.methodType(valueType, m.getParameterTypes());
				if (callType == 85) {
					handle = lookup.findVirtual(targetClass, methodName, methodType);
				} else if (callType == 248) {
					handle = lookup.findStatic(targetClass, methodName, methodType);
				} else {
					handle = lookup.findSpecial(targetClass, methodName, methodType, targetClass);
				}
			}
			return MethodHandles.dropArguments(handle, works.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName()).append(" : ")
					.append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ")
					.append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	// First call through a site: resolves the real target, relinks the site to it and invokes it.
	private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite cs, String name,
			MethodType type, Object[] args) {
		try {
			MethodHandle handle = makeHandle(lookup, cs, name, type, ((Long) args[args.length - 1]).longValue());
			cs.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite cs = new MutableCallSite(type);
		try {
			cs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
					callSiteBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, cs, name, type),
					type));
			return cs;
		} catch (Exception ex) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), ex);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String loadString(int slot, long key) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0, LinkageCell.site(lookupBootstrap(), MethodHandles.lookup(), "", stringType()),
						null);
			} catch (java.lang.LinkageError ex) {
				cell = LinkageCell.keep(0, null, ex);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, key);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static java.lang.invoke.MethodHandle lookupBootstrap() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				java.lang.invoke.MethodHandle candidate = MethodHandles.lookup().findStatic(LabelWidget5.class, "",
						lookupBootstrapType());
				cell = LinkageCell.keep(1, candidate, null);
			} catch (java.lang.ReflectiveOperationException ex) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(ex));
			} catch (java.lang.LinkageError ex) {
				cell = LinkageCell.keep(1, null, ex);
			}
		}
		return (java.lang.invoke.MethodHandle) cell.get();
	}

	private static MethodType lookupBootstrapType() {
		Class<?>[] params = { java.lang.invoke.MethodHandles.Lookup.class, String.class,
				java.lang.invoke.MethodType.class };
		return MethodType.methodType(CallSite.class, params);
	}

	private static java.lang.invoke.MethodType stringType() {
		Class<?>[] params = { int.class, long.class };
		return MethodType.methodType(String.class, params);
	}

	private static java.lang.invoke.MethodHandle callSiteBootstrap() {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				java.lang.invoke.MethodHandle candidate = MethodHandles.lookup().findStatic(LabelWidget5.class, "",
						callSiteBootstrapType());
				cell = LinkageCell.keep(2, candidate, null);
			} catch (java.lang.ReflectiveOperationException ex) {
				cell = LinkageCell.keep(2, null, LinkageCell.failure(ex));
			} catch (java.lang.LinkageError ex) {
				cell = LinkageCell.keep(2, null, ex);
			}
		}
		return (java.lang.invoke.MethodHandle) cell.get();
	}

	private static java.lang.invoke.MethodType callSiteBootstrapType() {
		Class<?>[] params = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class,
				String.class, java.lang.invoke.MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, params);
	}

	private static final class LinkageCell {
		static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(
				3);

		final Object value;
		final java.lang.LinkageError error;

		LinkageCell(Object value, java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int slot, Object value, java.lang.LinkageError error) {
			cells.compareAndSet(slot, null, new LinkageCell(value, error));
			return cells.get(slot);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) result;
				if (!callSite.getTarget().type().equals(args[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return result;
			} catch (java.lang.Error err) {
				throw err;
			} catch (Throwable thrown) {
				throw new java.lang.BootstrapMethodError(thrown);
			}
		}

		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				Class<?> expected = (Class<?>) args[2];
				Object raw = bootstrap.invokeWithArguments(args);
				return java.lang.invoke.MethodHandles.identity(expected).invoke(raw);
			} catch (java.lang.Error err) {
				throw err;
			} catch (Throwable thrown) {
				throw new java.lang.BootstrapMethodError(thrown);
			}
		}

		static java.lang.LinkageError failure(java.lang.ReflectiveOperationException reflective) {
			if (reflective.getCause() instanceof java.lang.LinkageError) {
				return (java.lang.LinkageError) reflective.getCause();
			}
			java.lang.LinkageError mapped = new java.lang.IncompatibleClassChangeError(reflective.getMessage());
			if (reflective instanceof IllegalAccessException) {
				mapped = new java.lang.IllegalAccessError(reflective.getMessage());
			}
			if (reflective instanceof NoSuchMethodException) {
				mapped = new java.lang.NoSuchMethodError(reflective.getMessage());
			}
			if (reflective instanceof NoSuchFieldException) {
				mapped = new java.lang.NoSuchFieldError(reflective.getMessage());
			}
			mapped.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
			return mapped;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
