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

public class LinkageBridge extends DynamicLinker5 {
	private final MemberAccessor objectSite, getSite, valueSite, dataSite, doubleSite;

	private static final Object[] resolved = new Object[5];
	private static final String[] decoded = new String[5];
	static {
		initStrings();
	}

	private static GameException passThrough(GameException exception) {
		return exception;
	}

	private static Field findDeclaredField(Class owner, String name, Class type) {
		for (Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type)
				return field;
		}

		return null;
	}

	private static Field resolveField(long key) {
		int index = decodeIndex(key);
		Object o = resolved[index];

		if (o instanceof String) {
			String spec = decoded[index];
			int first = spec.indexOf('\u0008');
			Class owner = resolveClass(Long.parseLong(spec.substring(0, first), 36));
			int second = spec.indexOf('\u0008', first + 1);
			String name = spec.substring(first + 1, second);
			Class type = resolveClass(Long.parseLong(spec.substring(second + 1), 36));
			Class current = owner;

			do {
				Field field = findDeclaredField(current, name, type);

				if (field != null) {
					resolved[index] = field;
					return field;
				}

				Class[] interfaces = current.getInterfaces();

				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field inherited = findFieldInHierarchy(interfaces[i], name, type);

						if (inherited != null) {
							resolved[index] = inherited;
							return inherited;
						}
					}
				}

				if (current.getName().equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
							.append(' ').append(name);
					throw new RuntimeException(message.toString());
				}

				current = current.getSuperclass();

				if (current == null)
					current = resolveClass(249692952053035l);
			} while (true);
		}

		return (Field) o;
	}

	private static MethodHandle makeMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
			MethodType type, long spec) {
		char mode = name.charAt(0);
		Field field = null;
		Method method = null;

		try {
			MethodHandle handle;

			if (mode == 'E' || mode == 'I' || mode == 'T' || mode == '\u00DB') {
				field = resolveField(spec);
				Class owner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();

				if (mode == 'E')
					handle = lookup.findGetter(owner, fieldName, fieldType);
				else if (mode == 'I')
					handle = lookup.findSetter(owner, fieldName, fieldType);
				else if (mode == 'T')
					handle = lookup.findStaticGetter(owner, fieldName, fieldType);
				else
					handle = lookup.findStaticSetter(owner, fieldName, fieldType);
			} else {
				method = resolveMethod(spec);
				Class owner = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

				if (mode == '\u00F1')
					handle = lookup.findVirtual(owner, methodName, methodType);
				else if (mode == 'x')
					handle = lookup.findStatic(owner, methodName, methodType);
				else
					handle = lookup.findSpecial(owner, methodName, methodType, owner);
			}

			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception exception) {
			StringBuilder builder = new StringBuilder();
			builder.append(exception.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(exception.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	private Object callObjectSite(Object argument) {
		return objectSite.getObject(argument);
	}

	static Object getObjectViaSite(LinkageBridge instance, Object arg) {
		return instance.callValueSite(arg);
	}

	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);

		try {
			MethodHandle method = bootstrapHandle1();
			MethodHandle invoker = method.asCollector(Object[].class, type.parameterCount());
			MethodHandle target = MethodHandles.insertArguments(invoker, 0, lookup, site, name, type);

			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			return site;
		} catch (Exception exception) {
			throw new RuntimeException(
					"" + " : " + name + " : " + type.toString(), exception);
		}
	}

	private Object callValueSite(Object argument) {
		return valueSite.getObject(argument);
	}

	private Object callDataSite(Object argument) {
		return dataSite.getObject(argument);
	}

	private Object callGetSite(Object argument) {
		return getSite.getObject(argument);
	}

	private static Field findFieldInHierarchy(Class owner, String name, Class type) {
		Field field = findDeclaredField(owner, name, type);

		if (field != null)
			return field;

		Class[] interfaces = owner.getInterfaces();

		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field inherited = findFieldInHierarchy(interfaces[i], name, type);

				if (inherited != null)
					return inherited;
			}
		}

		return null;
	}

	static Object getDataViaSite(LinkageBridge instance, Object arg) {
		return instance.callObjectSite(arg);
	}

	static Object getGetViaSite(LinkageBridge instance, Object arg) {
		return instance.callDataSite(arg);
	}

	private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);

		if (method != null)
			return method;

		Class[] interfaces = owner.getInterfaces();

		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes);

				if (inherited != null)
					return inherited;
			}
		}

		return null;
	}

	private static Object bootstrapAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name,
			MethodType type, Object[] parameters) {
		try {
			long spec = ((Long) parameters[parameters.length - 1]).longValue();
			MethodHandle handle = makeMethodHandle(lookup, site, name, type, spec);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			MethodHandle spreader = handle.asSpreader(Object[].class, parameters.length);
			return spreader.invoke(parameters);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] actual = method.getParameterTypes();

				if (actual.length == parameterCount) {
					boolean match = true;

					for (int i = 0; i < parameterCount; i++) {
						if (actual[i] != parameterTypes[i]) {
							match = false;
							break;
						}
					}

					if (match)
						return method;
				}
			}
		}

		return null;
	}

	private static void initStrings() {
		resolved[0] = "";
		resolved[1] = int.class;
		decoded[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	static double getDoubleViaSite(LinkageBridge instance, Object arg) {
		return instance.callDoubleSite(arg);
	}

	private static int decodeIndex(long spec) {
		int index = (int) (spec >>> 46);

		if (decoded[index] == null) {
			Object entry = resolved[index];

			if (entry instanceof String) {
				int mode = (int) (spec >>> 42 & 63);
				int seed;

				switch (mode) {
				case 0:
					seed = 44;
					break;
				case 1:
					seed = 58;
					break;
				case 2:
					seed = 39;
					break;
				case 3:
					seed = 41;
					break;
				case 4:
					seed = 30;
					break;
				case 5:
					seed = 10;
					break;
				case 6:
					seed = 54;
					break;
				case 7:
					seed = 17;
					break;
				case 8:
					seed = 28;
					break;
				case 9:
					seed = 13;
					break;
				case 10:
					seed = 19;
					break;
				case 11:
					seed = 42;
					break;
				case 12:
					seed = 2;
					break;
				case 13:
					seed = 60;
					break;
				case 14:
					seed = 63;
					break;
				case 15:
					seed = 4;
					break;
				case 16:
					seed = 50;
					break;
				case 17:
					seed = 59;
					break;
				case 18:
					seed = 40;
					break;
				case 19:
					seed = 26;
					break;
				case 20:
					seed = 8;
					break;
				case 21:
					seed = 3;
					break;
				case 22:
					seed = 62;
					break;
				case 23:
					seed = 0;
					break;
				case 24:
					seed = 36;
					break;
				case 25:
					seed = 56;
					break;
				case 26:
					seed = 7;
					break;
				case 27:
					seed = 38;
					break;
				case 28:
					seed = 20;
					break;
				case 29:
					seed = 34;
					break;
				case 30:
					seed = 12;
					break;
				case 31:
					seed = 9;
					break;
				case 32:
					seed = 29;
					break;
				case 33:
					seed = 57;
					break;
				case 34:
					seed = 6;
					break;
				case 35:
					seed = 1;
					break;
				case 36:
					seed = 49;
					break;
				case 37:
					seed = 14;
					break;
				case 38:
					seed = 47;
					break;
				case 39:
					seed = 61;
					break;
				case 40:
					seed = 33;
					break;
				case 41:
					seed = 53;
					break;
				case 42:
					seed = 25;
					break;
				case 43:
					seed = 46;
					break;
				case 44:
					seed = 45;
					break;
				case 45:
					seed = 55;
					break;
				case 46:
					seed = 22;
					break;
				case 47:
					seed = 51;
					break;
				case 48:
					seed = 35;
					break;
				case 49:
					seed = 32;
					break;
				case 50:
					seed = 27;
					break;
				case 51:
					seed = 37;
					break;
				case 52:
					seed = 23;
					break;
				case 53:
					seed = 18;
					break;
				case 54:
					seed = 52;
					break;
				case 55:
					seed = 43;
					break;
				case 56:
					seed = 48;
					break;
				case 57:
					seed = 16;
					break;
				case 58:
					seed = 31;
					break;
				case 59:
					seed = 24;
					break;
				case 60:
					seed = 11;
					break;
				case 61:
					seed = 5;
					break;
				case 62:
					seed = 21;
					break;
				default:
					seed = 15;
				}

				int[] key = new int[6];

				for (int i = 0; i < key.length; i++) {
					int value = (int) (spec >>> (5 - i) * 7 & 127) - seed;

					if (value < 0)
						value += 128;

					key[i] = value;
				}

				char[] data = ((String) entry).toCharArray();

				for (int i = 0; i < data.length; i++) {
					int mask = key[i % key.length];

					if (mask == 0)
						break;

					data[i] = (char) (data[i] ^ mask);
				}

				decoded[index] = new String(data);
			}
		}

		return index;
	}

	public LinkageBridge() {
		super(Settings3.bridgeOwnerType);
		dataSite = newMethodRef(stringSite0(1226, 299869065690775l), false, Settings3.dataSiteType);
		doubleSite = newMethodRef(stringSite1(1227, 299869065690775l), false, double.class);

		try {
			if (VersionInfo.getVersion() >= 23) {
				if (VersionInfo.getVersion() >= 35)
					valueSite = null;
				else
					valueSite = newMethodRef(stringSite2(1228, 299869065690775l), false, Settings3.valueSiteType);
			} else {
				valueSite = newMethodRef(stringSite3(1229, 299869065690775l), false, Settings3.legacyValueSiteType);
			}
		} catch (GameException exception) {
			throw passThrough(exception);
		}

		try {
			if (VersionInfo.getVersion() >= 35) {
				objectSite = newMethodRef(stringSite4(1230, 299869065690775l), false, Settings3.objectSiteType);
				getSite = null;
			} else {
				objectSite = null;
				getSite = newMethodRef(stringSite5(1231, 299869065690775l), false, Settings3.getSiteType);
			}
		} catch (GameException exception) {
			throw passThrough(exception);
		}
	}

	private static Method resolveMethod(long key) {
		int index = decodeIndex(key);
		Object o = resolved[index];

		if (o instanceof String) {
			String spec = decoded[index];
			int first = spec.indexOf('\u0008');
			Class owner = resolveClass(Long.parseLong(spec.substring(0, first), 36));
			int second = spec.indexOf('\u0008', first + 1);
			String name = spec.substring(first + 1, second);
			int parameterCount = -1;
			int cursor = second;

			do {
				parameterCount++;
				cursor++;
			} while ((cursor = spec.indexOf('\u0008', cursor)) > -1);

			Class[] parameterTypes = new Class[parameterCount - 1];
			Class returnType = null;
			cursor = second + 1;

			for (int i = 0; i < parameterCount; i++) {
				int next = spec.indexOf('\u0008', cursor);
				returnType = resolveClass(Long.parseLong(spec.substring(cursor, next), 36));

				if (i < parameterCount - 1)
					parameterTypes[i] = returnType;

				cursor = next + 1;
			}

			Class current = owner;

			do {
				Method method = findDeclaredMethod(current, name, returnType, parameterTypes.length, parameterTypes);

				if (method != null) {
					resolved[index] = method;
					return method;
				}

				if (current.getName().equals("java.lang.Object"))
					break;

				current = current.getSuperclass();

				if (current == null) {
					resolveClass(249692952053035l);
					break;
				}
			} while (true);

			current = owner;

			do {
				Class[] interfaces = current.getInterfaces();

				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);

						if (inherited != null) {
							resolved[index] = inherited;
							return inherited;
						}
					}
				}

				if (current.getName().equals("java.lang.Object"))
					break;

				current = current.getSuperclass();

				if (current == null)
					current = resolveClass(249692952053035l);
			} while (true);

			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName())
					.append(' ').append(name).append('(');

			for (int i = 0; i < parameterTypes.length; i++) {
				message.append(parameterTypes[i].getName());

				if (i + 1 < parameterTypes.length)
					message.append(", ");
			}

			message.append(')');
			throw new RuntimeException(message.toString());
		}

		return (Method) o;
	}

	private static Class resolveClass(long key) {
		int index = decodeIndex(key);
		Object o = resolved[index];

		try {
			if (o instanceof String) {
				Class owner = Class.forName(decoded[index]);
				resolved[index] = owner;
				return owner;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}

		return (Class) o;
	}

	private double callDoubleSite(Object argument) {
		return doubleSite.getFloat(argument);
	}

	static Object getValueViaSite(LinkageBridge instance, Object arg) {
		return instance.callGetSite(arg);
	}

	private static final <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		throw (T) x;
	}

	// -- synthesized bootstrap linkage --------------------------------- //

	private static String stringSite0(int callId, long key) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				MethodHandle boot = bootstrapHandle0();
				linkage = Linkage.keep(0, Linkage.site(boot, MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError reason) {
				linkage = Linkage.keep(0, null, reason);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callId, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle0() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(LinkageBridge.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException reason) {
				linkage = Linkage.keep(1, null, Linkage.failure(reason));
			} catch (LinkageError reason) {
				linkage = Linkage.keep(1, null, reason);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameters = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodHandle bootstrapHandle1() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(LinkageBridge.class, "", invokerType()), null);
			} catch (ReflectiveOperationException reason) {
				linkage = Linkage.keep(2, null, Linkage.failure(reason));
			} catch (LinkageError reason) {
				linkage = Linkage.keep(2, null, reason);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType invokerType() {
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static String stringSite1(int callId, long key) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				MethodHandle boot = bootstrapHandle0();
				linkage = Linkage.keep(3, Linkage.site(boot, MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError reason) {
				linkage = Linkage.keep(3, null, reason);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callId, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String stringSite2(int callId, long key) {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				MethodHandle boot = bootstrapHandle0();
				linkage = Linkage.keep(4, Linkage.site(boot, MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError reason) {
				linkage = Linkage.keep(4, null, reason);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callId, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String stringSite3(int callId, long key) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				MethodHandle boot = bootstrapHandle0();
				linkage = Linkage.keep(5, Linkage.site(boot, MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError reason) {
				linkage = Linkage.keep(5, null, reason);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callId, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String stringSite4(int callId, long key) {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				MethodHandle boot = bootstrapHandle0();
				linkage = Linkage.keep(6, Linkage.site(boot, MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError reason) {
				linkage = Linkage.keep(6, null, reason);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callId, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String stringSite5(int callId, long key) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				MethodHandle boot = bootstrapHandle0();
				linkage = Linkage.keep(7, Linkage.site(boot, MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError reason) {
				linkage = Linkage.keep(7, null, reason);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(callId, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(8);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}
		Object get() { if (error != null) throw error; return value; }
		static Object site(MethodHandle boot, Object... args) {
			try {
				Object seam = boot.invokeWithArguments(args);
				if (!(seam instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) seam).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return seam;
			} catch (Error x) {
				throw x;
			} catch (Throwable x) {
				throw new BootstrapMethodError(x);
			}
		}
		static Object constant(MethodHandle boot, Object... args) {
			try {
				boolean shaped = boot.type().parameterCount() >= 2 && boot.type().parameterType(0) == MethodHandles.Lookup.class;
				if (!shaped) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
			} catch (Error x) {
				throw x;
			} catch (Throwable x) {
				throw new BootstrapMethodError(x);
			}
		}
		static LinkageError failure(ReflectiveOperationException reason) {
			if (reason.getCause() instanceof LinkageError) return (LinkageError) reason.getCause();
			LinkageError replacement = new IncompatibleClassChangeError(reason.getMessage());
			if (reason instanceof IllegalAccessException) replacement = new IllegalAccessError(reason.getMessage());
			if (reason instanceof NoSuchMethodException) replacement = new NoSuchMethodError(reason.getMessage());
			if (reason instanceof NoSuchFieldException) replacement = new NoSuchFieldError(reason.getMessage());
			replacement.initCause(reason.getCause() == null ? reason : reason.getCause());
			return replacement;
		}
		static <T extends Throwable> RuntimeException pass(Throwable x) throws T { throw (T) x; }
	}

}
