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
 * Accessors for the fields and one method of a game class, with field types that depend on the game version.
 * Member names are resolved through encoded call sites.
 */
public class CallSiteBinder2 extends LinkBase {

	private final Invoker floatReaderA;
	private final Invoker objectReaderA;
	private Invoker booleanReaderA;
	private final MethodInvoker voidInvoker;

	private static final Object[] resolvedCache = new Object[5];

	private final Invoker objectReaderB;
	private final Invoker objectReaderC = newMethodRef(linkedString0(879, 299899287561309L), true,
			LinkConfig.trackClass);
	private final Invoker objectReaderD;
	private final Invoker objectReaderE;
	private final Invoker booleanReaderB;
	private final Invoker objectReaderF;
	private Invoker objectReaderG;
	private final Invoker floatWriterA;
	private final Invoker objectReaderH;
	private final Invoker booleanReaderC;
	private Invoker floatReaderB;
	private Invoker intAccessorA;
	private final Invoker objectReaderI;
	private final Invoker objectReaderJ;
	private Invoker modeAccessor;
	private final Invoker intAccessorB;
	private final Invoker objectReaderK;
	private static final String[] encodedNames = new String[5];
	private Invoker intReaderC;
	private final Invoker intAccessorD;
	private final Invoker objectReaderL;
	private final Invoker booleanReaderD;
	private final Invoker flagAccessor;
	private final Invoker floatWriterB;

	static {
		initCaches();
	}

	private Object readObjectE(Object obj) {
		return objectReaderE.getObject(obj);
	}

	private void writeFlagChecked(Object obj, boolean value) {
		try {
			if (flagAccessor.isFailed())
				return;
		} catch (GameException e) {
			throw passThrough(e);
		}
		flagAccessor.setBoolean(obj, value);
	}

	private void writeIntValue(Object obj, int value) {
		intAccessorB.setInt(obj, value);
	}

	private void writeFloatValue(Object obj, float value) {
		try {
			if (GameVersion.current() >= 35) {
				floatWriterA.setDouble(obj, value);
				return;
			}
		} catch (GameException e) {
			throw passThrough(e);
		}
		floatWriterA.setFloat(obj, value);
	}

	private int readIntChecked(Object obj) {
		try {
			if (intAccessorD.isFailed())
				return 0;
		} catch (GameException e) {
			throw passThrough(e);
		}
		return intAccessorD.getInt(obj);
	}

	private Object readObject1(Object obj) {
		return objectReaderL.getObject(obj);
	}

	private void writeIntAlt(Object obj, int value) {
		intAccessorA.setInt(obj, value);
	}

	private Object readObject2(Object obj) {
		return objectReaderG.getObject(obj);
	}

	private static Class resolveClass(long n) {
		int i = decodeIndex(n);
		Object cached = resolvedCache[i];
		Class cls;
		try {
			if (cached instanceof String) {
				cls = Class.forName(encodedNames[i]);
				resolvedCache[i] = cls;
				return cls;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		cls = (Class) cached;
		return cls;
	}

	private void writeModeBoolean(Object obj, boolean value) {
		modeAccessor.setBoolean(obj, value);
	}

	private Object readObject3(Object obj) {
		return objectReaderA.getObject(obj);
	}

	private Object readObject4(Object obj) {
		return objectReaderC.getObject(obj);
	}

	private static Field findField(Class owner, String fieldName, Class fieldType) {
		Field result = findDeclaredField(owner, fieldName, fieldType);

		if (result != null)
			return result;

		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null)
			for (int i = 0; i < interfaces.length; i++) {
				Field f = findField(interfaces[i], fieldName, fieldType);
				if (f != null)
					return f;
			}

		return null;
	}

	private Object readObject5(Object obj) {
		return objectReaderB.getObject(obj);
	}

	private void writeBooleanC(Object obj, boolean value) {
		booleanReaderB.setBoolean(obj, value);
	}

	private void writeBooleanA(Object obj, boolean value) {
		booleanReaderD.setBoolean(obj, value);
	}

	private float readFloatC(Object obj) {
		return floatWriterA.getFloat(obj);
	}

	private float readFloatB(Object obj) {
		return floatReaderB.getFloat(obj);
	}

	private float readFloatA(Object obj) {
		try {
			if (GameVersion.current() >= 35) {
				return (float) floatReaderA.getDouble(obj);
			}
		} catch (GameException e) {
			throw passThrough(e);
		}
		return floatReaderA.getFloat(obj);
	}

	private float readFloatD(Object obj) {
		try {
			if (GameVersion.current() >= 35) {
				return (float) floatWriterB.getDouble(obj);
			}
		} catch (GameException e) {
			throw passThrough(e);
		}
		return floatWriterB.getFloat(obj);
	}

	private Object readObject6(Object obj) {
		return objectReaderD.getObject(obj);
	}

	private void writeBooleanB(Object obj, boolean value) {
		booleanReaderC.setBoolean(obj, value);
	}

	private boolean readBooleanB(Object obj) {
		return booleanReaderD.getBoolean(obj);
	}

	private Object readObject7(Object obj) {
		return objectReaderI.getObject(obj);
	}

	private int readModeInt(Object obj) {
		return modeAccessor.getInt(obj);
	}

	private boolean readBooleanChecked(Object obj) {
		try {
			if (flagAccessor.isFailed())
				return false;
		} catch (GameException e) {
			throw passThrough(e);
		}
		return flagAccessor.getBoolean(obj);
	}

	private void invokeTrackTarget(Object obj, Track track, Marker marker) {
		voidInvoker.invokeVoid(obj, track, marker);
	}

	private void invokeTrackIndex(Object obj, Track track, int index) {
		voidInvoker.invokeVoid(obj, track, index);
	}

	private Object readObject8(Object obj) {
		return objectReaderH.getObject(obj);
	}

	private Object readObject9(Object obj) {
		return objectReaderK.getObject(obj);
	}

	private int readIntC(Object obj) {
		return intReaderC.getInt(obj);
	}

	private void writeObject(Object obj, Object value) {
		objectReaderG.setObject(obj, value);
	}

	private int readInt(Object obj) {
		return intAccessorB.getInt(obj);
	}

	private boolean readBooleanC(Object obj) {
		return booleanReaderC.getBoolean(obj);
	}

	private boolean readBooleanD(Object obj) {
		return booleanReaderB.getBoolean(obj);
	}

	private Object readObject10(Object obj) {
		return objectReaderJ.getObject(obj);
	}

	private Object readObject11(Object obj) {
		return objectReaderF.getObject(obj);
	}

	private boolean readModeBoolean(Object obj) {
		return modeAccessor.getBoolean(obj);
	}

	private int readIntAlt(Object obj) {
		return intAccessorA.getInt(obj);
	}

	private boolean readBooleanA(Object obj) {
		return booleanReaderA.getBoolean(obj);
	}

	private void writeModeInt(Object obj, int value) {
		modeAccessor.setInt(obj, value);
	}

	private static Method resolveMethod(long n) {
		Method m = null;
		int i = decodeIndex(n);

		Object cached = resolvedCache[i];
		if (!(cached instanceof String)) {
			m = (Method) cached;
			return m;
		}

		String s = encodedNames[i];
		int idx = s.indexOf(8);
		Class owner = resolveClass(Long.parseLong(s.substring(0, idx), 36));
		int idx2 = s.indexOf(8, idx + 1);
		String methodName = s.substring(idx + 1, idx2);
		// one entry per separator after the name: parameter types followed by the return type
		int idx3 = idx2;
		int count = -1;
		do {
			count++;
			idx3++;
		} while ((idx3 = s.indexOf(8, idx3)) > -1);

		Class[] params = new Class[count - 1];
		Class returnType = null;
		int start = idx2 + 1;
		for (int index = 0; index < count; index++) {
			int next = s.indexOf(8, start);
			returnType = resolveClass(Long.parseLong(s.substring(start, next), 36));
			if (index < count - 1)
				params[index] = returnType;
			start = next + 1;
		}

		Class cls = owner;
		while (true) {
			m = findDeclaredMethod(cls, methodName, returnType, params.length, params);
			if (m != null) {
				resolvedCache[i] = m;
				return m;
			}

			if (cls.getName().equals("java.lang.Object"))
				break;

			cls = cls.getSuperclass();
			if (cls == null) {
				resolveClass(275664174202399L);
				break;
			}
		}

		cls = owner;
		while (true) {

			Class[] interfaces = cls.getInterfaces();
			if (interfaces != null) {
				for (int k = 0; k < interfaces.length; k++) {
					m = findMethodInHierarchy(interfaces[k], methodName, returnType, params.length, params);
					if (m != null) {
						resolvedCache[i] = m;
						return m;
					}
				}
			}

			if (cls.getName().equals("java.lang.Object"))
				break;

			cls = cls.getSuperclass();
			if (cls == null)
				cls = resolveClass(275664174202399L);
		}

		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
				.append(' ').append(methodName).append('(');
		for (int index = 0; index < params.length; index++) {
			sb.append(params[index].getName());
			if (index + 1 < params.length)
				sb.append(", ");
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	private static void initCaches() {

		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		encodedNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";

	}

	private static Field resolveField(long n) {
		Field f = null;
		int i = decodeIndex(n);

		Object cached = resolvedCache[i];
		if (!(cached instanceof String)) {
			f = (Field) cached;
			return f;
		}

		String s = encodedNames[i];
		int idx = s.indexOf(8);
		Class owner = resolveClass(Long.parseLong(s.substring(0, idx), 36));
		int idx2 = s.indexOf(8, idx + 1);
		String fieldName = s.substring(idx + 1, idx2);
		Class fieldType = resolveClass(Long.parseLong(s.substring(idx2 + 1), 36));

		Class cls = owner;
		while (true) {
			f = findDeclaredField(cls, fieldName, fieldType);
			if (f != null) {
				resolvedCache[i] = f;
				return f;
			}

			Class[] interfaces = cls.getInterfaces();
			if (interfaces != null)
				for (int k = 0; k < interfaces.length; k++) {
					f = findField(interfaces[k], fieldName, fieldType);
					if (f != null) {
						resolvedCache[i] = f;
						return f;
					}
				}

			if (cls.getName().equals("java.lang.Object"))
				break;

			cls = cls.getSuperclass();
			if (cls == null)
				cls = resolveClass(275664174202399L);
		}

		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ')
				.append(fieldName);
		throw new RuntimeException(sb.toString());
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite callSite, String encoded,
			MethodType type, Object[] args) {
		try {
			long n = (Long) args[args.length - 1];
			MethodHandle handle = resolveHandle(caller, callSite, encoded, type, n);
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		MutableCallSite cs = new MutableCallSite(type);
		try {
			MethodHandle mh = MethodHandles
					.insertArguments(linkedHandle1().asCollector(Object[].class, type.parameterCount()), 0, caller, cs,
							name, type);
			mh = MethodHandles.explicitCastArguments(mh, type);
			cs.setTarget(mh);
			return cs;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
	}

	private static Method findDeclaredMethod(Class owner, String methodName, Class returnType,
			int paramCount, Class[] params) {
		Method[] methods = owner.getDeclaredMethods();
		for (Method m : methods) {
			if (!m.getName().equals(methodName) || m.getReturnType() != returnType)
				continue;

			Class[] methodParams = m.getParameterTypes();
			if (methodParams.length != paramCount)
				continue;

			boolean paramsMatch = true;
			for (int i = 0; i < paramCount; i++) {
				if (methodParams[i] != params[i]) {
					paramsMatch = false;
					break;
				}
			}

			if (!paramsMatch)
				continue;
			return m;
		}
		return null;
	}

	private void writeFloatAlt(Object obj, float value) {
		try {
			if (GameVersion.current() >= 35) {
				floatWriterB.setDouble(obj, value);
				return;
			}
		} catch (GameException e) {
			throw passThrough(e);
		}
		floatWriterB.setFloat(obj, value);
	}

	private static Method findMethodInHierarchy(Class owner, String name, Class returnType,
			int argCount, Class[] argTypes) {
		Method result = findDeclaredMethod(owner, name, returnType, argCount, argTypes);

		if (result != null)
			return result;

		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null)
			for (int i = 0; i < interfaces.length; i++) {
				Method m = findMethodInHierarchy(interfaces[i], name, returnType, argCount, argTypes);
				if (m != null)
					return m;
			}

		return null;
	}

	private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String encoded,
			MethodType type, long n) {
		// the first character selects the kind of member access
		char c = encoded.charAt(0);
		MethodHandle handle = null;
		Method m = null;
		Field f = null;
		try {
			if (c == 192 || c == 216 || c == 103 || c == 113) {
				f = resolveField(n);
				Class owner = f.getDeclaringClass();
				String fieldName = f.getName();
				Class fieldType = f.getType();
				if (c == 192)
					handle = caller.findGetter(owner, fieldName, fieldType);
				else if (c == 216)
					handle = caller.findSetter(owner, fieldName, fieldType);
				else if (c == 103)
					handle = caller.findStaticGetter(owner, fieldName, fieldType);
				else
					handle = caller.findStaticSetter(owner, fieldName, fieldType);
			} else {
				m = resolveMethod(n);
				Class owner = m.getDeclaringClass();
				String methodName = m.getName();
				MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (c == 90)
					handle = caller.findVirtual(owner, methodName, methodType);
				else if (c == 201)
					handle = caller.findStatic(owner, methodName, methodType);
				else
					handle = caller.findSpecial(owner, methodName, methodType, owner);
			}
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ")
					.append(f != null ? f.toString() : (m != null ? m.toString() : " null ")).append(" : ")
					.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	public CallSiteBinder2() {
		super(LinkConfig.ownerClass);

		objectReaderA = newMethodRef(linkedString1(880, 299899287561309L), true,
				LinkConfig.trackClass);
		intAccessorB = newMethodRef(linkedString2(881, 299899287561309L), true,
				int.class);
		objectReaderJ = newMethodRef(linkedString3(882, 299899287561309L), true,
				LinkConfig.trackClass);
		booleanReaderD = newMethodRef(linkedString4(883, 299899287561309L), true,
				boolean.class);
		flagAccessor = newMethodRef(linkedString5(884, 299899287561309L), false,
				boolean.class);
		intAccessorD = newMethodRef(linkedString6(885, 299899287561309L), true,
				int.class);
		objectReaderH = newMethodRef(linkedString7(886, 299899287561309L), true,
				LinkConfig.trackClass);
		objectReaderB = newMethodRef(linkedString8(887, 299899287561309L), true,
				LinkConfig.trackClass);
		objectReaderF = newMethodRef(linkedString9(888, 299899287561309L), true,
				LinkConfig.trackClass);
		objectReaderK = newMethodRef(linkedString10(889, 299899287561309L), true,
				LinkConfig.trackClass);
		objectReaderI = newMethodRef(linkedString11(890, 299899287561309L), true,
				LinkConfig.trackClass);
		objectReaderE = newMethodRef(linkedString12(891, 299899287561309L), true,
				LinkConfig.trackClass);
		objectReaderD = newMethodRef(linkedString13(892, 299899287561309L), true,
				LinkConfig.trackClass);
		objectReaderL = newMethodRef(linkedString14(893, 299899287561309L), true,
				LinkConfig.trackClass);
		booleanReaderB = newMethodRef(linkedString15(894, 299899287561309L), true,
				boolean.class);
		intReaderC = newMethodRef(linkedString16(895, 299899287561309L), true,
				int.class);
		booleanReaderC = newMethodRef(linkedString17(896, 299899287561309L), true,
				boolean.class);
		if (GameVersion.current() >= 35) {
			floatWriterA = newMethodRef(linkedString18(897, 299899287561309L), true,
					double.class);
			objectReaderG = newMethodRef(linkedString19(898, 299899287561309L), true,
					LinkConfig.modernValueClass);
			floatReaderA = newMethodRef(linkedString20(899, 299899287561309L), true,
					double.class);
			floatWriterB = newMethodRef(linkedString21(900, 299899287561309L), true,
					double.class);
			floatReaderB = newMethodRef(linkedString22(901, 299899287561309L), true,
					float.class);
			voidInvoker = newVarargsFieldRef(linkedString23(902, 299899287561309L), true,
					void.class, LinkConfig.trackClass, LinkConfig.markerClass);
		} else {
			try {
				booleanReaderA = newMethodRef(linkedString24(903, 299899287561309L), true,
						boolean.class);
				floatWriterA = newMethodRef(linkedString25(904, 299899287561309L), true,
						float.class);
				intAccessorA = newMethodRef(linkedString26(905, 299899287561309L), true,
						int.class);
				floatReaderA = newMethodRef(linkedString27(906, 299899287561309L), true,
						float.class);
				floatWriterB = newMethodRef(linkedString28(907, 299899287561309L), true,
						float.class);
				if (GameVersion.current() > 13) {
					modeAccessor = newMethodRef(linkedString29(908, 299899287561309L), true,
							int.class);
				} else {
					modeAccessor = newMethodRef(linkedString30(909, 299899287561309L), true,
							boolean.class);
				}
			} catch (GameException e) {
				throw passThrough(e);
			}
			voidInvoker = newVarargsFieldRef(linkedString31(910, 299899287561309L), true,
					void.class, LinkConfig.trackClass, int.class);
		}
	}

	private static Field findDeclaredField(Class owner, String fieldName, Class fieldType) {
		Field[] fields = owner.getDeclaredFields();
		for (Field f : fields) {
			if (!f.getName().equals(fieldName) || f.getType() != fieldType)
				continue;
			return f;
		}
		return null;
	}

	// Maps the packed key to a table index and decodes the stored name on first use.
	private static int decodeIndex(long n) {
		int i = (int) (n >>> 46);

		if (encodedNames[i] != null) {
			return i;
		}

		Object cached = resolvedCache[i];
		if (!(cached instanceof String)) {
			return i;
		}

		int off = 0;
		switch ((int) ((n >>> 42) & 0x3FL)) {
			case 0:
				off = 58;
				break;
			case 1:
				off = 53;
				break;
			case 2:
				off = 14;
				break;
			case 3:
				off = 23;
				break;
			case 4:
				off = 57;
				break;
			case 5:
				off = 48;
				break;
			case 6:
				off = 28;
				break;
			case 7:
				off = 26;
				break;
			case 8:
				off = 54;
				break;
			case 9:
				off = 27;
				break;
			case 10:
				off = 10;
				break;
			case 11:
				off = 31;
				break;
			case 12:
				off = 62;
				break;
			case 13:
				off = 8;
				break;
			case 14:
				off = 3;
				break;
			case 15:
				off = 52;
				break;
			case 16:
				off = 60;
				break;
			case 17:
				off = 32;
				break;
			case 18:
				off = 50;
				break;
			case 19:
				off = 59;
				break;
			case 20:
				off = 42;
				break;
			case 21:
				off = 38;
				break;
			case 22:
				off = 40;
				break;
			case 23:
				off = 0;
				break;
			case 24:
				off = 19;
				break;
			case 25:
				off = 13;
				break;
			case 26:
				off = 41;
				break;
			case 27:
				off = 11;
				break;
			case 28:
				off = 39;
				break;
			case 29:
				off = 61;
				break;
			case 30:
				off = 37;
				break;
			case 31:
				off = 6;
				break;
			case 32:
				off = 56;
				break;
			case 33:
				off = 7;
				break;
			case 34:
				off = 1;
				break;
			case 35:
				off = 30;
				break;
			case 36:
				off = 24;
				break;
			case 37:
				off = 25;
				break;
			case 38:
				off = 9;
				break;
			case 39:
				off = 5;
				break;
			case 40:
				off = 4;
				break;
			case 41:
				off = 12;
				break;
			case 42:
				off = 20;
				break;
			case 43:
				off = 45;
				break;
			case 44:
				off = 49;
				break;
			case 45:
				off = 43;
				break;
			case 46:
				off = 35;
				break;
			case 47:
				off = 55;
				break;
			case 48:
				off = 47;
				break;
			case 49:
				off = 2;
				break;
			case 50:
				off = 34;
				break;
			case 51:
				off = 63;
				break;
			case 52:
				off = 16;
				break;
			case 53:
				off = 36;
				break;
			case 54:
				off = 46;
				break;
			case 55:
				off = 17;
				break;
			case 56:
				off = 15;
				break;
			case 57:
				off = 44;
				break;
			case 58:
				off = 29;
				break;
			case 59:
				off = 18;
				break;
			case 60:
				off = 21;
				break;
			case 61:
				off = 22;
				break;
			case 62:
				off = 33;
				break;

			default:
				off = 51;
				break;
		}

		int off2 = off;
		int[] b = new int[6];
		for (int i2 = 0; i2 < 6; i2++) {
			long shift = (n >>> ((5 - i2) * 7L));
			int bits = (int) (shift & 0x7FL);
			int k = bits - off2;
			if (k < 0)
				k += 128;
			b[i2] = k;
		}

		char[] data = ((String) cached).toCharArray();

		for (int i2 = 0; i2 < data.length; i2++) {
			int v = b[i2 % b.length];
			if (v == 0)
				break;
			data[i2] ^= v;
		}

		encodedNames[i] = new String(data);
		return i;
	}

	private static GameException passThrough(GameException e) {
		return e;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t;
	}

	private static String linkedString0(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static MethodHandle linkedHandle0() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1,
						MethodHandles.lookup().findStatic(CallSiteBinder2.class, "",
								bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(1, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType stringType() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	private static MethodHandle linkedHandle1() {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2,
						MethodHandles.lookup().findStatic(CallSiteBinder2.class, "",
								invokeType()),
						null);
			} catch (ReflectiveOperationException error) {
				cell = LinkageCell.keep(2, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(2, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType invokeType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class);
	}

	private static String linkedString1(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(3,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString2(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(4);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(4,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString3(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(5);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(5,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString4(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(6);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(6,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString5(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(7);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(7,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString6(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(8);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(8,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString7(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(9);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(9,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString8(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(10);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(10,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString9(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(11);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(11,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString10(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(12);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(12,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString11(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(13);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(13,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(13, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString12(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(14);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(14,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString13(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(15);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(15,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString14(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(16);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(16,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(16, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString15(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(17);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(17,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(17, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString16(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(18);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(18,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(18, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString17(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(19);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(19,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(19, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString18(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(20);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(20,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(20, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString19(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(21);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(21,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(21, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString20(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(22);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(22,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(22, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString21(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(23);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(23,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(23, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString22(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(24);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(24,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(24, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString23(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(25);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(25,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(25, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString24(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(26);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(26,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(26, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString25(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(27);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(27,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(27, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString26(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(28);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(28,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(28, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString27(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(29);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(29,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(29, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString28(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(30);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(30,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(30, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString29(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(31);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(31,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(31, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString30(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(32);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(32,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(32, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static String linkedString31(int cellId, long seed) {
		LinkageCell cell = LinkageCell.cells.get(33);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(33,
						LinkageCell.site(linkedHandle0(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(33, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellId, seed);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(34);

		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int cellId, Object value, LinkageError error) {
			cells.compareAndSet(cellId, null, new LinkageCell(value, error));
			return cells.get(cellId);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... boot) {
			try {
				Object result = bootstrap.invokeWithArguments(boot);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(boot[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... boot) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) boot[2]).invoke(bootstrap.invokeWithArguments(boot));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}

			LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());

			if (error instanceof IllegalAccessException) {
				linkage = new IllegalAccessError(error.getMessage());
			}

			if (error instanceof NoSuchMethodException) {
				linkage = new NoSuchMethodError(error.getMessage());
			}

			if (error instanceof NoSuchFieldException) {
				linkage = new NoSuchFieldError(error.getMessage());
			}

			linkage.initCause(error.getCause() == null ? error : error.getCause());
			return linkage;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
