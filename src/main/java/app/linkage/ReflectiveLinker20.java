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

public class ReflectiveLinker20 extends BasePanel {

	private static final Object[] resolvedCache;
	private static final String[] nameTable;

	static {
		resolvedCache = new Object[5];
		nameTable = new String[5];
		initTables();
	}

	@Override
	public double b() {
		return 100.0;
	}

	@Override
	public void x() {
		super.x();
	}

	private static int decodeIndex(long encoded) {
		int index = (int)(encoded >>> 46);
		if (nameTable[index] != null) {
			return index;
		}
		if (!(resolvedCache[index] instanceof String)) {
			return index;
		}
		int seed = 0;
		switch ((int)((encoded >>> 42) & 0x3f)) {
		case 0: seed = 19; break;
		case 1: seed = 62; break;
		case 2: seed = 35; break;
		case 3: seed = 10; break;
		case 4: seed = 51; break;
		case 5: seed = 4; break;
		case 6: seed = 28; break;
		case 7: seed = 22; break;
		case 8: seed = 30; break;
		case 9: seed = 44; break;
		case 10: seed = 36; break;
		case 11: seed = 48; break;
		case 12: seed = 24; break;
		case 13: seed = 33; break;
		case 14: seed = 39; break;
		case 15: seed = 7; break;
		case 16: seed = 14; break;
		case 17: seed = 54; break;
		case 18: seed = 42; break;
		case 19: seed = 2; break;
		case 20: seed = 45; break;
		case 21: seed = 25; break;
		case 22: seed = 40; break;
		case 23: seed = 26; break;
		case 24: seed = 13; break;
		case 25: seed = 6; break;
		case 26: seed = 1; break;
		case 27: seed = 58; break;
		case 28: seed = 46; break;
		case 29: seed = 3; break;
		case 30: seed = 43; break;
		case 31: seed = 0; break;
		case 32: seed = 57; break;
		case 33: seed = 53; break;
		case 34: seed = 47; break;
		case 35: seed = 15; break;
		case 36: seed = 9; break;
		case 37: seed = 59; break;
		case 38: seed = 12; break;
		case 39: seed = 38; break;
		case 40: seed = 5; break;
		case 41: seed = 34; break;
		case 42: seed = 23; break;
		case 43: seed = 49; break;
		case 44: seed = 21; break;
		case 45: seed = 56; break;
		case 46: seed = 55; break;
		case 47: seed = 16; break;
		case 48: seed = 11; break;
		case 49: seed = 61; break;
		case 50: seed = 63; break;
		case 51: seed = 17; break;
		case 52: seed = 41; break;
		case 53: seed = 18; break;
		case 54: seed = 20; break;
		case 55: seed = 8; break;
		case 56: seed = 29; break;
		case 57: seed = 32; break;
		case 58: seed = 60; break;
		case 59: seed = 52; break;
		case 60: seed = 27; break;
		case 61: seed = 31; break;
		case 62: seed = 37; break;
		default: seed = 50; break;
		}
		int keyLen = 6;
		int[] key = new int[keyLen];
		for (int j = 0; j < key.length; j++) {
			key[j] = (int)(encoded >>> (7 * (key.length - j - 1)) & 0x7f);
			key[j] -= seed;
			if (key[j] < 0) {
				key[j] += 128;
			}
		}
		char[] name = ((String)resolvedCache[index]).toCharArray();
		for (int i = 0; i < name.length; i++) {
			int k = key[i % key.length];
			if (k == 0) {
				break;
			}
			name[i] ^= k;
		}
		nameTable[index] = new String(name);
		return index;
	}

	private static final Method resolveMethod(long encoded) {
		int index = decodeIndex(encoded);
		Object cached = resolvedCache[index];
		Method resolved = null;
		if (!(cached instanceof String)) {
			return (Method)cached;
		}
		String name = nameTable[index];
		int startIndex = name.indexOf('\b');
		int index1 = startIndex;
		Class ownerClass = resolveClass(Long.parseLong(name.substring(0, index1), 36));
		int index2 = name.indexOf('\b', ++index1);
		String methodName = name.substring(index1, index2);
		index1 = index2;
		int index3 = -1;
		do {
			index3++;
			index1++;
		} while ((index1 = name.indexOf('\b', index1)) > -1);
		Class paramClasses[] = new Class[index3 - 1];
		index1 = index2 + 1;
		Class returnType = null;
		for (int i = 0; i < index3; i++) {
			index2 = name.indexOf('\b', index1);
			returnType = resolveClass(Long.parseLong(name.substring(index1, index2), 36));
			if (i < paramClasses.length) {
				paramClasses[i] = returnType;
			}
			index1 = index2 + 1;
		}
		
		Class current = ownerClass;
		while (true) {
			if ((resolved = findDeclaredMethod(current, methodName, returnType, paramClasses.length, paramClasses)) != null){
				resolvedCache[index] = resolved;
				return resolved;
			}
			if (current.getName().equals("java.lang.Object")) {
				break;
			}
			if ((current = current.getSuperclass()) == null) {
				resolveClass(276933599363686L);
				break;
			}
		}
		
		current = ownerClass;
		while (true) {
			Class interfaces[] = current.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					if ((resolved = findMethodInHierarchy(interfaces[i], methodName, returnType, paramClasses.length, paramClasses)) != null) {
						resolvedCache[index] = resolved;
						return resolved;
					}
				}
			}
			if (current.getName().equals("java.lang.Object")) {
				break;
			}
			if ((current = current.getSuperclass()) == null) {
				current = resolveClass(276933599363686L);
			}
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("NoSuchMethodException in ");
		buffer.append(ownerClass.getName());
		buffer.append(' ');
		buffer.append(returnType.getName());
		buffer.append(' ');
		buffer.append(methodName);
		buffer.append('(');
		for (int i = 0; i < paramClasses.length;) {
			buffer.append(paramClasses[i].getName());
			if (++i < paramClasses.length) {
				buffer.append(", ");
			}
		}
		buffer.append(')');
		throw new RuntimeException(buffer.toString());
	}

	private static final MethodHandle createHandle(MethodHandles.Lookup primaryLookup,MutableCallSite callSite,String callInfo,MethodType methodType,long encoded) {
		// the first character of callInfo selects the kind of member handle
		char mode = callInfo.charAt(0);
		MethodHandle result = null;
		Field field = null;
		Method method = null;
		try {
			if (mode == '\u00c0' || mode == '\u00fb' || mode == 'l' || mode == '\u00e0') {
				field = resolveField(encoded);
				Class ownerClass = field.getDeclaringClass();
				String memberName = field.getName();
				Class fieldClass = field.getType();
				if (mode == '\u00c0') {
					result = primaryLookup.findGetter(ownerClass, memberName, fieldClass);
				} else if (mode == '\u00fb') {
					result = primaryLookup.findSetter(ownerClass, memberName, fieldClass);
				} else if (mode == 'l') {
					result = primaryLookup.findStaticGetter(ownerClass, memberName, fieldClass);
				} else {
					result = primaryLookup.findStaticSetter(ownerClass, memberName, fieldClass);
				}
			} else {
				method = resolveMethod(encoded);
				Class ownerClass = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType type = MethodType.methodType(method.getReturnType(),method.getParameterTypes());
				if (mode == 'Z') {
					result = primaryLookup.findVirtual(ownerClass, methodName, type);
				} else if (mode == 'y') {
					result = primaryLookup.findStatic(ownerClass, methodName, type);
				} else {
					result = primaryLookup.findSpecial(ownerClass, methodName, type, ownerClass);
				}
			}
			return MethodHandles.dropArguments(result, methodType.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder info = new StringBuilder();
			info.append(e.getClass().getName()).append(" : ");
			if (field != null) {
				info.append(field.toString());
			} else if (method != null) {
				info.append(method.toString());
			} else {
				info.append(" null ");
			}
			info.append(" : ").append(e.toString());
			throw new RuntimeException(info.toString());
		}
	}

	private static Method findMethodInHierarchy(Class current, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method resolved = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
		if (resolved != null) {
			return resolved;
		}
		Class[] interfaces = current.getInterfaces();
		if (interfaces == null) {
			return null;
		}
		for (int i = 0; i < interfaces.length; i++) {
			resolved = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
			if (resolved != null) {
				return resolved;
			}
		}
		return null;
	}

	private static final Field resolveField(long encoded) {
		String name;
		int index1;
		Class ownerClass;
		String fieldName;
		Class fieldClass;
		int index = decodeIndex(encoded);
		Object cached = resolvedCache[index];
		Field resolved = null;
		if (!(cached instanceof String)) {
			return (Field)cached;
		}
		name = nameTable[index];
		int startIndex = name.indexOf('\b');
		index1 = startIndex;
		ownerClass = resolveClass(Long.parseLong(name.substring(0, index1), 36));
		int index2 = name.indexOf('\b', ++index1);
		fieldName = name.substring(index1, index2);
		++index2;
		fieldClass = resolveClass(Long.parseLong(name.substring(index2),36));
		
		Class current = ownerClass;
		while (true) {
			if ((resolved = findDeclaredField(current, fieldName, fieldClass)) != null) {
				resolvedCache[index] = resolved;
				return resolved;
			}
			Class interfaces[] = current.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++) {
					resolved = findFieldInHierarchy(interfaces[i], fieldName, fieldClass);
					if (resolved != null) {
						resolvedCache[index] = resolved;
						return resolved;
					}
				}
			}
			if (current.getName().equals("java.lang.Object")) {
				break;
			}
			if ((current = current.getSuperclass()) == null) {
				current = resolveClass(276933599363686L);
			}
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("NoSuchFieldException in ");
		buffer.append(ownerClass.getName());
		buffer.append(' ');
		buffer.append(fieldClass.getName());
		buffer.append(' ');
		buffer.append(fieldName);
		throw new RuntimeException(buffer.toString());
	}

	private static Method findDeclaredMethod(Class target,String methodName,Class returnType,int parameterCount,Class[] parameterTypes) {
		for (Method method : target.getDeclaredMethods()) {
			if (method.getName().equals(methodName)) {
				if (method.getReturnType() == returnType) {
					Class[] types = method.getParameterTypes();
					if (types.length == parameterCount) {
						boolean matched = true;
						for (int i = 0; i < parameterCount; i++) {
							if (types[i] != parameterTypes[i]) {
								matched = false;
								break;
							}
						}
						if (matched) {
							return method;
						}
					}
				}
			}
		}
		return null;
	}

	private static Field findFieldInHierarchy(Class current, String fieldName, Class fieldType) {
		Field resolved = findDeclaredField(current, fieldName, fieldType);
		if (resolved != null) {
			return resolved;
		}
		Class[] interfaces = current.getInterfaces();
		if (interfaces == null) {
			return null;
		}
		for (int i = 0; i < interfaces.length; i++) {
			resolved = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
			if (resolved != null) {
				return resolved;
			}
		}
		return null;
	}

	private static Class resolveClass(long encoded) {
		Class resolved = null;
		int index = decodeIndex(encoded);
		Object cached = resolvedCache[index];
		try {
			if (cached instanceof String) {
				resolved = Class.forName(nameTable[index]);
				resolvedCache[index] = resolved;
				return resolved;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class)cached;
	}

	private static Field findDeclaredField(Class target,String fieldName,Class fieldType) {
		for (Field field : target.getDeclaredFields()) {
			if (field.getName().equals(fieldName)) {
				if (field.getType() == fieldType) {
					return field;
				}
			}
		}
		return null;
	}

	private static void initTables() {
		int j = -1;
		resolvedCache[++j] = "";
		resolvedCache[++j] = Integer.TYPE;
		nameTable[j] = "java/lang/Integer";
		resolvedCache[++j] = "";
		resolvedCache[++j] = "";
		resolvedCache[++j] = "";
	}

	@Override
	public void a(Event2 event) {}

	@Override
	public void T() {}

	@Override
	public void ae() {}

	@Override
	public void Y() {}

	public int countItems() {
		return L().size();
	}

	public ReflectiveLinker20() {
		super(100.0, 90.0);
		c(false);
		a(Anchor.OUTSIDE);
		ag().b(linkSite(2401, 342099146462705L));
		b(true);
		l(90.0);
	}

	private static CallSite bootstrap(MethodHandles.Lookup primaryLookup,String callInfo,MethodType methodType) {
		MutableCallSite callSite = new MutableCallSite(methodType);
		try {
			MethodHandle result = MethodHandles.insertArguments(invokerHandle().asCollector(
					Object[].class, methodType.parameterCount()),
					0, primaryLookup, callSite, callInfo, methodType);
			callSite.setTarget(MethodHandles.explicitCastArguments(result,methodType));
			return callSite;
		} catch (Exception e) {
			StringBuilder info = new StringBuilder();
			info.append("");
			info.append(" : ").append(callInfo);
			info.append(" : ").append(methodType.toString());
			throw new RuntimeException(info.toString(), e);
		}
	}

	private static String linkSite(int id, long encoded) {
		Linkage resolved = Linkage.cells.get(0);
		if (resolved == null) {
			try {
				resolved = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError failure) {
				resolved = Linkage.keep(0, null, failure);
			}
		}
		try {
			return (String)((CallSite)resolved.get()).getTarget().invokeExact(id, encoded);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage resolved = Linkage.cells.get(1);
		if (resolved == null) {
			try {
				resolved = Linkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveLinker20.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				resolved = Linkage.keep(1, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				resolved = Linkage.keep(1, null, failure);
			}
		}
		return (MethodHandle)resolved.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class[3];
		parameters[0] = MethodHandles.Lookup.class;
	parameters[1] = String.class;
	parameters[2] = MethodType.class;
	return MethodType.methodType(CallSite.class, parameters);
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	private static MethodType siteType() {
		Class<?>[] parameters = new Class[2];
		parameters[0] = Integer.TYPE;
	parameters[1] = Long.TYPE;
	return MethodType.methodType(String.class, parameters);
	}

	private static Object invokeLinked(MethodHandles.Lookup primaryLookup,MutableCallSite callSite,String callInfo,MethodType methodType,Object[] args) {
		try {
			MethodHandle result = createHandle(primaryLookup, callSite, callInfo, methodType, (Long)args[args.length - 1]);
			callSite.setTarget(MethodHandles.explicitCastArguments(result, methodType));
			return result.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static MethodHandle invokerHandle() {
		Linkage resolved = Linkage.cells.get(2);
		if (resolved == null) {
			try {
				resolved = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker20.class, "", invokerType()), null);
			} catch (ReflectiveOperationException failure) {
				resolved = Linkage.keep(2, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				resolved = Linkage.keep(2, null, failure);
			}
		}
		return (MethodHandle)resolved.get();
	}

	private static MethodType invokerType() {
		Class<?>[] parameters = new Class[5];
		parameters[0] = MethodHandles.Lookup.class;
	parameters[1] = MutableCallSite.class;
	parameters[2] = String.class;
	parameters[3] = MethodType.class;
	parameters[4] = Object[].class;
	return MethodType.methodType(Object.class, parameters);
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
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
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object ... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object ... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

}
