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

public class ViewState2 extends Module2 {
	private final ListSetting stateHolder;

	private final AimTimer ticker;
	private final BooleanSetting pauser;

	private float current;

	private float target;
	private boolean running;
	private boolean reversing;
	private boolean settled;

	private float step = 1f;
	private final ResourceKey idleState = new ResourceKey(nameSite0(1817, 289580785411924L));
	private final ResourceKey stateKey;
	private static final String[] decodedNames;

	private static final Object[] resolvedCache;

	// Lazily resolved call sites and method handles, one cell per linkage slot.
	private static final class Linkage {
		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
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
			if(error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if(!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite site = (CallSite)made;
				if(!site.getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch(Error error) {
				throw error;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Object made = bootstrap.invokeWithArguments(arguments);
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
			} catch(Error error) {
				throw error;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			if(thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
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

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}

	private static GameException wrap(GameException failure) {
		return failure;
	}

	static float getTarget(ViewState2 module) {
		return module.target;
	}

	static ListSetting getStateHolder(ViewState2 module) {
		return module.stateHolder;
	}

	static ResourceKey getStateKey(ViewState2 module) {
		return module.stateKey;
	}

	@Override
	public void prime() {
		try {
			if(stateHolder.compute().equals(idleState)) {
				target = Game.getPointerView().getValue();
			}
		} catch(GameException failure) {
			throw wrap(failure);
		}

		try {
			if(!pauser.compute()) {
				Game.getPointerView().setValue(10f);
				return;
			}
		} catch(GameException failure) {
			throw wrap(failure);
		}
		try {
			if(!settled) {
				target = Game.getPointerView().getValue();
				current = target;
				running = true;
				reversing = false;
			}
		} catch(GameException failure) {
			throw wrap(failure);
		}
	}

	@Override
	public void onResume(RenderEvent event) {
		try {
			if(stateHolder.compute().equals(idleState)) {
				Game.getCachedHandle().setValue(ItemStack.of(16, 5220, 0));
				running = false;
				reversing = false;
			}
		} catch(GameException failure) {
			throw wrap(failure);
		}
	}

	@Override
	public void reset() {
		try {
			if(stateHolder.compute().equals(idleState)) {
				if(Game.getCachedHandle().isBound()) {
					Game.getCachedHandle().select(16);
					settled = false;
					Game.getPointerView().setValue(target);
				}
				return;
			}
		} catch(GameException failure) {
			throw wrap(failure);
		}

		try {
			if(Game.getCachedHandle().isBound()) {
				Game.getCachedHandle().select(16);
			}
		} catch(GameException failure) {
			throw wrap(failure);
		}

		try {
			if(!pauser.compute()) {
				Game.getPointerView().setValue(target);
				return;
			}
		} catch(GameException failure) {
			throw wrap(failure);
		}

		try {
			if(reversing && Game.getPointerView().getValue() == target) {
				return;
			}
		} catch(GameException failure) {
			throw wrap(failure);
		}

		settled = true;
		current = 10f;
		applyState(true, true);
	}

	@Override
	public void onUpdate(FrameContext ctx) {
		try {
			if(stateHolder.compute().equals(stateKey)) {
				advance();
			}
		} catch(GameException failure) {
			throw wrap(failure);
		}
	}

	public void advance() {
		try {
			if(!ticker.ready(10L)) {
				return;
			}
		} catch(GameException failure) {
			throw wrap(failure);
		}

		try {
			ticker.restart();
			step = 0.4f;

			if(running && current < 10f) {
				current += step;
				if(current >= 10f) {
					Game.getPointerView().setValue(10f);
					running = false;
				}
				else {
					Game.getPointerView().setValue(current);
				}
			}
		} catch(GameException failure) {
			throw wrap(failure);
		}

		if(!settled) {
			return;
		}

		try {
			if(current > target) {
				current -= step;
				if(current <= target) {
					Game.getPointerView().setValue(target);
					settled = false;
					reversing = true;

					applyState(false, true);
				}
				else {
					Game.getPointerView().setValue(current);
				}
			}
		} catch(GameException failure) {
			throw wrap(failure);
		}
	}

	private static Class resolveClass(long key) {
		int idx = decodeIndex(key);
		Object cached = resolvedCache[idx];
		try {
			if(cached instanceof String) {
				Class type = Class.forName(decodedNames[idx]);
				resolvedCache[idx] = type;
				return type;
			}
		} catch(Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class)cached;
	}

	// Decodes the table entry selected by the key in place and returns its index.
	private static int decodeIndex(long key) {
		int idx = (int)(key >>> 46);
		if(decodedNames[idx] != null) {
			return idx;
		}
		Object value = resolvedCache[idx];
		if(!(value instanceof String)) {
			return idx;
		}
		int seedBase;
		switch((int)(key >>> 42 & 63L)) {
			case 0: seedBase = 23; break;
			case 1: seedBase = 21; break;
			case 2: seedBase = 63; break;
			case 3: seedBase = 27; break;
			case 4: seedBase = 39; break;
			case 5: seedBase = 54; break;
			case 6: seedBase = 48; break;
			case 7: seedBase = 22; break;
			case 8: seedBase = 19; break;
			case 9: seedBase = 62; break;
			case 10: seedBase = 55; break;
			case 11: seedBase = 34; break;
			case 12: seedBase = 41; break;
			case 13: seedBase = 7; break;
			case 14: seedBase = 46; break;
			case 15: seedBase = 61; break;
			case 16: seedBase = 44; break;
			case 17: seedBase = 24; break;
			case 18: seedBase = 2; break;
			case 19: seedBase = 11; break;
			case 20: seedBase = 60; break;
			case 21: seedBase = 37; break;
			case 22: seedBase = 8; break;
			case 23: seedBase = 51; break;
			case 24: seedBase = 29; break;
			case 25: seedBase = 20; break;
			case 26: seedBase = 50; break;
			case 27: seedBase = 56; break;
			case 28: seedBase = 16; break;
			case 29: seedBase = 43; break;
			case 30: seedBase = 12; break;
			case 31: seedBase = 18; break;
			case 32: seedBase = 5; break;
			case 33: seedBase = 13; break;
			case 34: seedBase = 49; break;
			case 35: seedBase = 14; break;
			case 36: seedBase = 45; break;
			case 37: seedBase = 3; break;
			case 38: seedBase = 35; break;
			case 39: seedBase = 0; break;
			case 40: seedBase = 38; break;
			case 41: seedBase = 53; break;
			case 42: seedBase = 47; break;
			case 43: seedBase = 58; break;
			case 44: seedBase = 40; break;
			case 45: seedBase = 25; break;
			case 46: seedBase = 15; break;
			case 47: seedBase = 36; break;
			case 48: seedBase = 17; break;
			case 49: seedBase = 26; break;
			case 50: seedBase = 57; break;
			case 51: seedBase = 30; break;
			case 52: seedBase = 10; break;
			case 53: seedBase = 6; break;
			case 54: seedBase = 52; break;
			case 55: seedBase = 1; break;
			case 56: seedBase = 28; break;
			case 57: seedBase = 31; break;
			case 58: seedBase = 42; break;
			case 59: seedBase = 9; break;
			case 60: seedBase = 4; break;
			case 61: seedBase = 32; break;
			case 62: seedBase = 59; break;
			default: seedBase = 33; break;
		}
		int seed = seedBase;
		int[] folded = new int[6];
		for(int j = 0; j < 6; j++) {
			int offset = (int)(key >>> ((5 - j) * 7) & 127L) - seed;
			folded[j] = offset < 0 ? offset + 128 : offset;
		}
		char[] text = ((String)value).toCharArray();
		for(int p = 0; p < text.length; p++) {
			int bias = folded[p % folded.length];
			if(bias == 0) {
				break;
			}
			text[p] ^= bias;
		}
		decodedNames[idx] = new String(text);
		return idx;
	}

	private static Method findDeclaredMethod(Class c, String name, Class returnType, int prmCount, Class[] prmTypes) {
		Method[] m = c.getDeclaredMethods();
		for(int i = 0; i < m.length; i++) {
			if(m[i].getName().equals(name) && m[i].getReturnType() == returnType) {
				Class[] mprmTypes = m[i].getParameterTypes();
				if(mprmTypes.length == prmCount) {
					boolean same = true;
					for(int j = 0; j < prmCount; j++) {
						if(mprmTypes[j] != prmTypes[j]) {
							same = false;
							break;
						}
					}
					if(same) {
						return m[i];
					}
				}
			}
		}
		return null;
	}

	private static Method findMethodInHierarchy(Class c, String name, Class returnType, int prmCount, Class[] prmTypes) {
		Method m = findDeclaredMethod(c, name, returnType, prmCount, prmTypes);
		if(m != null) {
			return m;
		}

		Class[] ifc = c.getInterfaces();
		int i;
		if(ifc != null) {
			for(i = 0; i < ifc.length; i++) {
				m = findMethodInHierarchy(ifc[i], name, returnType, prmCount, prmTypes);
				if(m != null) {
					return m;
				}
			}
		}

		return null;
	}

	// Descriptor layout: owner key, name, parameter keys and return key, separated by '\b'.
	private static Method resolveMethod(long key) {
		int idx = decodeIndex(key);
		Object cached = resolvedCache[idx];
		if(cached instanceof String) {
			String desc = decodedNames[idx];
			int endIdx, startIdx = desc.indexOf('\b');
			Class hostClass = resolveClass(Long.parseLong(desc.substring(0, startIdx), 36));

			startIdx++;
			endIdx = desc.indexOf('\b', startIdx);
			String methodName = desc.substring(startIdx, endIdx);

			int paramCount = -1;
			startIdx = endIdx;
			do {
				paramCount++;
				startIdx++;
			} while((startIdx = desc.indexOf('\b', startIdx)) > -1);
			Class[] paramTypes = new Class[paramCount - 1];

			startIdx = endIdx + 1;
			Class retType = null;
			for(int i = 0; i < paramCount; i++) {
				endIdx = desc.indexOf('\b', startIdx);
				retType = resolveClass(Long.parseLong(desc.substring(startIdx, endIdx), 36));
				if(i < paramTypes.length) {
					paramTypes[i] = retType;
				}
				startIdx = endIdx + 1;
			}

			Class scanClass = hostClass;
			do {
				Method memberDone = findDeclaredMethod(scanClass, methodName, retType, paramTypes.length, paramTypes);
				if(memberDone != null) {
					resolvedCache[idx] = memberDone;
					return memberDone;
				}
				if(scanClass.getName().equals("java.lang.Object")) {
					break;
				}
				scanClass = scanClass.getSuperclass();
				if(scanClass == null) {
					resolveClass(259401194489416L);
					break;
				}
			} while(true);
			scanClass = hostClass;
			do {
				Class[] interfaces = scanClass.getInterfaces();
				if(interfaces != null) {
					for(int i = 0; i < interfaces.length; i++) {
						Method memberDone = findMethodInHierarchy(interfaces[i], methodName, retType, paramTypes.length, paramTypes);
						if(memberDone != null) {
							resolvedCache[idx] = memberDone;
							return memberDone;
						}
					}
				}
				if(scanClass.getName().equals("java.lang.Object")) {
					break;
				}
				else {
					scanClass = scanClass.getSuperclass();
					if(scanClass == null) {
						scanClass = resolveClass(259401194489416L);
					}
				}
			} while(true);

			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchMethodException in ")
				.append(hostClass.getName()).append(' ')
				.append(retType.getName()).append(' ')
				.append(methodName).append('(');
			int i = 0;
			while(i < paramCount - 1) {
				buf.append(paramTypes[i].getName());
				if(++i < paramCount - 1) {
					buf.append(", ");
				}
			}
			buf.append(')');
			throw new RuntimeException(buf.toString());
		}
		return (Method)cached;
	}

	private static Field findDeclaredField(Class c, String name, Class fieldType) {
		Field[] fs = c.getDeclaredFields();
		for(Field fd : fs) {
			if(fd.getName().equals(name) && fd.getType() == fieldType) {
				return fd;
			}
		}
		return null;
	}

	private static Field findField(Class c, String name, Class fieldType) {
		Field f = findDeclaredField(c, name, fieldType);
		if(f != null) {
			return f;
		}

		Class[] ifc = c.getInterfaces();
		int i;
		if(ifc != null) {
			for(i = 0; i < ifc.length; i++) {
				f = findField(ifc[i], name, fieldType);
				if(f != null) {
					return f;
				}
			}
		}

		return null;
	}

	// Descriptor layout: owner key, name and type key, separated by '\b'.
	private static Field resolveField(long key) {
		int idx = decodeIndex(key);
		Object cached = resolvedCache[idx];
		if(cached instanceof String) {
			String desc = decodedNames[idx];
			int startIdx = desc.indexOf('\b');
			Class hostClass = resolveClass(Long.parseLong(desc.substring(0, startIdx), 36));

			startIdx++;
			int endIdx = desc.indexOf('\b', startIdx);
			String fieldName = desc.substring(startIdx, endIdx);

			startIdx = endIdx + 1;
			Class fieldType = resolveClass(Long.parseLong(desc.substring(startIdx), 36));

			Class searchClass = hostClass;
			while(true) {
				Field fieldData = findDeclaredField(searchClass, fieldName, fieldType);
				if(fieldData != null) {
					resolvedCache[idx] = fieldData;
					return fieldData;
				}

				Class[] interfaces = searchClass.getInterfaces();
				int i;
				if(interfaces != null) {
					for(i = 0; i < interfaces.length; i++) {
						fieldData = findField(interfaces[i], fieldName, fieldType);
						if(fieldData != null) {
							resolvedCache[idx] = fieldData;
							return fieldData;
						}
					}
				}

				if(searchClass.getName().equals("java.lang.Object")) {
					break;
				}

				searchClass = searchClass.getSuperclass();
				if(searchClass == null) {
					searchClass = resolveClass(259401194489416L);
				}
			}

			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchFieldException in ")
				.append(hostClass.getName()).append(' ')
				.append(fieldType.getName()).append(' ')
				.append(fieldName);
			throw new RuntimeException(buf.toString());
		}
		return (Field)cached;
	}

	private static CallSite bootstrapCallSite(MethodHandles.Lookup l, String name, MethodType type) {
		MutableCallSite hsite = new MutableCallSite(type);
		try {
			MethodHandle insert = MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, type.parameterCount()), 0, l, hsite, name, type);
			hsite.setTarget(MethodHandles.explicitCastArguments(insert, type));
			return hsite;
		} catch(Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup hlookup, MutableCallSite hsite, String name, MethodType type, Object[] args) {
		try {
			MethodHandle target = bootstrapMethodHandle(hlookup, hsite, name, type, ((Long)args[args.length - 1]).longValue());
			hsite.setTarget(MethodHandles.explicitCastArguments(target, type));
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch(Throwable ee) {
			throw rethrow(ee);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

	// The first character of the site name selects the kind of member access.
	private static MethodHandle bootstrapMethodHandle(MethodHandles.Lookup hlookup, MutableCallSite hsite, String name, MethodType type, long key) {
		char op = name.charAt(0);
		Field memberField = null;
		Method memberMethod = null;
		try {
			MethodHandle target;
			if(op == 'X' || op == '\u00CC' || op == '\u00FE' || op == 'K') {
				memberField = resolveField(key);
				Class hostClass = memberField.getDeclaringClass();
				String hostName = memberField.getName();
				Class hostType = memberField.getType();

				if(op == 'X') {
					target = hlookup.findGetter(hostClass, hostName, hostType);
				}
				else if(op == '\u00CC') {
					target = hlookup.findSetter(hostClass, hostName, hostType);
				}
				else if(op == '\u00FE') {
					target = hlookup.findStaticGetter(hostClass, hostName, hostType);
				}
				else {
					target = hlookup.findStaticSetter(hostClass, hostName, hostType);
				}
			}
			else {
				memberMethod = resolveMethod(key);
				Class hostClass = memberMethod.getDeclaringClass();
				String hostName = memberMethod.getName();
				MethodType hostType = MethodType.methodType(memberMethod.getReturnType(), memberMethod.getParameterTypes());
				if(op == 'r') {
					target = hlookup.findVirtual(hostClass, hostName, hostType);
				}
				else if(op == 'H') {
					target = hlookup.findStatic(hostClass, hostName, hostType);
				}
				else {
					target = hlookup.findSpecial(hostClass, hostName, hostType, hostClass);
				}
			}
			return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
		} catch(Exception e) {
			StringBuilder buf = new StringBuilder();
			buf.append(e.getClass().getName()).append(" : ")
				.append(memberField != null ? memberField.toString() : memberMethod != null ? memberMethod.toString() : " null ").append(" : ")
				.append(e.toString());
			throw new RuntimeException(buf.toString());
		}
	}

	private static void initTables() {
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		decodedNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	private static MethodHandle bootstrapHandle() {
		Linkage target = Linkage.cells.get(1);
		if(target == null) {
			try {
				MethodHandles.Lookup l = MethodHandles.lookup();
				target = Linkage.keep(1, l.findStatic(ViewState2.class, "", bootstrapType()), null);
			} catch(ReflectiveOperationException thrown) {
				target = Linkage.keep(1, null, Linkage.failure(thrown));
			} catch(LinkageError error) {
				target = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle)target.get();
	}

	private static MethodHandle collectorHandle() {
		Linkage target = Linkage.cells.get(2);
		if(target == null) {
			try {
				target = Linkage.keep(2, MethodHandles.lookup().findStatic(ViewState2.class, "", invokeType()), null);
			} catch(ReflectiveOperationException thrown) {
				target = Linkage.keep(2, null, Linkage.failure(thrown));
			} catch(LinkageError error) {
				target = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle)target.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] signature = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, signature);
	}

	private static MethodType invokeType() {
		Class<?>[] signature = new Class<?>[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, signature);
	}

	private static MethodType stringSiteType() {
		Class<?>[] signature = new Class<?>[] {int.class, long.class};
		return MethodType.methodType(String.class, signature);
	}

	private static String nameSite0(int hk, long salt) {
		Linkage value = Linkage.cells.get(0);
		if(value == null) {
			try {
				MethodHandle bsm = bootstrapHandle();
				MethodHandles.Lookup l = MethodHandles.lookup();
				value = Linkage.keep(0, Linkage.site(bsm, l, "", stringSiteType()), null);
			} catch(LinkageError error) {
				value = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String)((CallSite)value.get()).getTarget().invokeExact(hk, salt);
		} catch(Throwable bad) {
			throw Linkage.pass(bad);
		}
	}

	private static String nameSite1(int hk, long salt) {
		Linkage value = Linkage.cells.get(3);
		if(value == null) {
			try {
				MethodHandle bsm = bootstrapHandle();
				MethodHandles.Lookup l = MethodHandles.lookup();
				value = Linkage.keep(3, Linkage.site(bsm, l, "", stringSiteType()), null);
			} catch(LinkageError error) {
				value = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String)((CallSite)value.get()).getTarget().invokeExact(hk, salt);
		} catch(Throwable bad) {
			throw Linkage.pass(bad);
		}
	}

	private static String nameSite2(int hk, long salt) {
		Linkage value = Linkage.cells.get(4);
		if(value == null) {
			try {
				MethodHandle bsm = bootstrapHandle();
				MethodHandles.Lookup l = MethodHandles.lookup();
				value = Linkage.keep(4, Linkage.site(bsm, l, "", stringSiteType()), null);
			} catch(LinkageError error) {
				value = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String)((CallSite)value.get()).getTarget().invokeExact(hk, salt);
		} catch(Throwable bad) {
			throw Linkage.pass(bad);
		}
	}

	private static String nameSite3(int hk, long salt) {
		Linkage value = Linkage.cells.get(5);
		if(value == null) {
			try {
				MethodHandle bsm = bootstrapHandle();
				MethodHandles.Lookup l = MethodHandles.lookup();
				value = Linkage.keep(5, Linkage.site(bsm, l, "", stringSiteType()), null);
			} catch(LinkageError error) {
				value = Linkage.keep(5, null, error);
			}
		}
		try {
			return (String)((CallSite)value.get()).getTarget().invokeExact(hk, salt);
		} catch(Throwable bad) {
			throw Linkage.pass(bad);
		}
	}

	private static String nameSite4(int hk, long salt) {
		Linkage value = Linkage.cells.get(6);
		if(value == null) {
			try {
				MethodHandle bsm = bootstrapHandle();
				MethodHandles.Lookup l = MethodHandles.lookup();
				value = Linkage.keep(6, Linkage.site(bsm, l, "", stringSiteType()), null);
			} catch(LinkageError error) {
				value = Linkage.keep(6, null, error);
			}
		}
		try {
			return (String)((CallSite)value.get()).getTarget().invokeExact(hk, salt);
		} catch(Throwable bad) {
			throw Linkage.pass(bad);
		}
	}

	static {
		resolvedCache = new Object[5];
		decodedNames = new String[resolvedCache.length];
		initTables();
	}

	public ViewState2() {
		super(ModuleInfo.nameOf(1816), -256, Category.SLATE);

		stateKey = new ResourceKey(nameSite1(1818, 289580785411924L));

		stateHolder = ListSetting.create(this, nameSite2(1819, 289580785411924L), idleState, idleState, stateKey);
		pauser = BooleanSetting.createLabeled(this, nameSite3(1820, 289580785411924L), false, nameSite4(1821, 289580785411924L));
		ticker = new AimTimer();

		target = -1f;

		stateHolder.addListener(pauser, stateKey);
		addSettings(new Setting[] {stateHolder, pauser});

		stateHolder.getListeners().addListener(new UpdateListener(this));
	}
}
