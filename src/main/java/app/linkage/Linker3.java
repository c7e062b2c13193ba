/*
 * Resolves classes, fields and methods from encoded long keys and binds them lazily to call sites
 * through method handles. The top bits of a key pick a slot in two parallel tables. cache8 holds
 * either still-encoded text or the resolved Class, Method or Field, and strings holds the decoded
 * text. decodeIndex decodes a slot once, and resolveClass34, resolveMethod36 and resolveField36
 * parse that text and replace the cache8 entry with the reflective object. bootstrap7 gives a
 * MutableCallSite an initial target that, on the first call, builds the real handle with
 * createHandle and retargets the site, while LinkCell memoises three bootstrap lookups across
 * threads.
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

public class Linker3 extends LinkBase {
	/**
	 * Built once per instance from a name that decodeString produces, and apply forwards its
	 * single argument to this invoker.
	 */
	private final Invoker link = newMethodRef(decodeString(4366, 323839971884132L), true, LinkConfig.TARGET);

	private static int state2;

	public Linker3() {
		super(LinkConfig.LINKER);
	}

	public Object apply(Object o) {
		return link.invoke(o);
	}

	/**
	 * Slot 1 is stored already resolved, so resolveClass34 returns int.class for it without
	 * calling Class.forName. The other cache8 slots hold encoded text that decodeIndex turns into
	 * strings entries on first use.
	 */
	private static void initStrings() {
		cache8[0] = "";
		cache8[1] = int.class;
		strings[1] = "java/lang/Integer";
		cache8[2] = "";
		cache8[3] = "";
		cache8[4] = "";
	}

	public static void setState2(int x) {
		state2 = x;
	}

	public static int getState2() {
		return state2;
	}

	/**
	 * Returns 99 when state2 is zero and 0 for any other value.
	 */
	public static int stateCode() {
		int state = getState2();
		try {
			if (state == 0) return 99;
			return 0;
		} catch (GameException ge) {
			throw identity(ge);
		}
	}

	private static GameException identity(GameException ge) {
		return ge;
	}

	/**
	 * Reads or creates LinkCell slot 0, a call site built from stringBootstrap with type
	 * (int,long)String, then calls its target with the index and key. A LinkageError during setup
	 * is stored in the cell, so later calls rethrow that same error instead of retrying.
	 */
	private static String decodeString(int index, long key) {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError err) {
                cell = LinkCell.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the call to match (int,long)String exactly; LinkCell.site has
            // already checked that the target's type equals stringType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable th) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw LinkCell.pass(th);
        }
	}
    /**
     * Memoised in LinkCell slot 1. A ReflectiveOperationException is converted by failure into the
     * matching LinkageError, which cell.get then throws on this and every later call.
     */
    private static MethodHandle stringBootstrap() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(Linker3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                cell = LinkCell.keep(1, null, LinkCell.failure(err));
            } catch (LinkageError err) {
                cell = LinkCell.keep(1, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same memoising pattern as stringBootstrap, using slot 2 and the five-argument callSiteType
     * that invokeBootstrap2 also has.
     */
    private static MethodHandle callSiteBootstrap() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(Linker3.class, "", callSiteType()), null);
            } catch (ReflectiveOperationException err) {
                cell = LinkCell.keep(2, null, LinkCell.failure(err));
            } catch (LinkageError err) {
                cell = LinkCell.keep(2, null, err);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType callSiteType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
            MethodHandles.Lookup.class,
            MutableCallSite.class,
            String.class,
            MethodType.class,
            Object[].class
        });
    }

    /**
     * A slot that still holds text is loaded with Class.forName on its decoded name and then
     * cached. Any failure is rethrown as a RuntimeException that carries only the original
     * exception's text.
     */
    private static Class resolveClass34(long l) {
		Object found = null;
		int index; Object o = cache8[index = decodeIndex(l)];
		try {
			if (o instanceof String)
				return (Class) (cache8[index] = Class.forName(strings[index]));
		} catch (Exception ce) {
			throw new RuntimeException(ce.toString());
		}
		return (Class) o;
	}

	/**
	 * The decoded text is '\b'-separated: a base-36 class key, the method name, then type keys
	 * that each end in '\b', the last being the return type. For "k1\bfoo\bk2\bk3\b" the count
	 * loop finds two type entries, so k2 is the single parameter and k3 the return type.
	 */
	private static Method resolveMethod36(long l) {
		int index = decodeIndex(l);
		Object o = cache8[index];
		if (!(o instanceof String)) return (Method) o;

		String s = strings[index];
		int sep = s.indexOf('\b');
		Class cls = resolveClass34(Long.parseLong(s.substring(0, sep), 36));
		sep++;
		int nameEnd = s.indexOf('\b', sep);
		String methodName = s.substring(sep, nameEnd);
		// count the type entries after the name: the parameters followed by the return type
		int typeCount = -1;
		int pos = nameEnd;
		do {
			typeCount++;
			pos++;
		} while ((pos = s.indexOf('\b', pos)) > -1);
		int paramCount = typeCount - 1;
		Class[] params = new Class[paramCount];
		Class returnType = null;
		int start = nameEnd + 1;
		// Every parsed class is assigned to returnType, so after the loop it holds the last entry
		// while the earlier entries have filled params in order.
		for (int i = 0; i < typeCount; i++) {
			int end = s.indexOf('\b', start);
			returnType = resolveClass34(Long.parseLong(s.substring(start, end), 36));
			if (i < paramCount)
				params[i] = returnType;
			start = end + 1;
		}

		// First pass: only methods declared directly on cls and each of its superclasses, stopping
		// once the class name is java.lang.Object.
		Class cursorCls = cls;
		do {
			Method m = findDeclaredMethod(cursorCls, methodName, returnType, params.length, params);
			if (m != null) {
				cache8[index] = m;
				return m;
			}
			String clsName = cursorCls.getName();
			// stop the cursor from searching any further up
			if (clsName.equals("java.lang.Object")) break;
			// keep going up; without a superclass, stop walking the class chain
			cursorCls = cursorCls.getSuperclass();
			if (cursorCls == null) {
				// Resolves a fixed key for its caching effect before ending this walk, which
				// happens when cls is an interface or a primitive type.
				resolveClass34(221883257103973L);
				break;
			}
		} while (true);
		// Second pass: for each class in the same chain, searches its interfaces depth-first with
		// searchMethod, and the first match wins.
		cursorCls = cls;
		do {
			Method m;
			Class[] interfaces = cursorCls.getInterfaces();
			if (interfaces != null)
			for (int i = 0; i < interfaces.length; i++)
				if ((m = searchMethod(interfaces[i], methodName, returnType, params.length, params)) != null) {
					cache8[index] = m;
					return m;
				}
			String clsName = cursorCls.getName();
			// stop the cursor from searching any further up
			if (clsName.equals("java.lang.Object")) break;
			// keep going up
			cursorCls = cursorCls.getSuperclass();
			// With no superclass, the walk continues from the class resolved for the fixed key and
			// ends only when it reaches a class named java.lang.Object.
			if (cursorCls == null) cursorCls = resolveClass34(221883257103973L);
		} while (true);

		// Reached only when neither pass matched. The message lists the return type, name and
		// parameter types so that the failing key can be traced.
		StringBuffer str = new StringBuffer();
		str.append("NoSuchMethodException in ").append(cls.getName()).append(' ');
		str.append(returnType.getName()).append(' ').append(methodName).append('(');
		for (int i = 0; i < params.length;) {
			str.append(params[i].getName());
			if (++i < params.length) str.append(", ");
		}
		str.append(')');
		throw new RuntimeException(str.toString());
	}

	/**
	 * Depth-first over the interface hierarchy: the declared methods of cls are checked before any
	 * superinterface, and the first hit is returned.
	 */
	private static Method searchMethod(Class cls, String methodName, Class returnType, int numParams, Class[] params) {
		Method method = findDeclaredMethod(cls, methodName, returnType, numParams, params);
		if (method != null) return method;
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null)
		for (int i = 0; i < interfaces.length; i++) {
			method = searchMethod(interfaces[i], methodName, returnType, numParams, params);
			if (method != null) return method;
		}
		return null;
	}

	/**
	 * The decoded text here is class key, field name and type key, where the type key runs to the
	 * end of the text with no trailing separator.
	 */
	private static Field resolveField36(long l) {
		int index = decodeIndex(l);
		Object o = cache8[index];
		if (!(o instanceof String)) return (Field) o;

		String s = strings[index];
		int sep = s.indexOf('\b');
		Class cls = resolveClass34(Long.parseLong(s.substring(0, sep), 36));
		sep++;
		int nameEnd = s.indexOf('\b', sep);
		String fieldName = s.substring(sep, nameEnd);
		nameEnd++;
		Class type = resolveClass34(Long.parseLong(s.substring(nameEnd), 36));

		// One walk checks each level's declared fields and then that level's interfaces before
		// moving to its superclass, so a class field shadows an interface field further up.
		Class cursorCls = cls;
		do {
			Field f = findDeclaredField33(cursorCls, fieldName, type);
			if (f != null) {
				cache8[index] = f;
				return f;
			}
			Class[] interfaces = cursorCls.getInterfaces();
			if (interfaces != null)
			for (int i = 0; i < interfaces.length; i++)
				if ((f = searchField(interfaces[i], fieldName, type)) != null) {
					cache8[index] = f;
					return f;
				}
			String clsName = cursorCls.getName();
			// stop the cursor from searching any further up
			if (clsName.equals("java.lang.Object")) break;
			// keep going up
			cursorCls = cursorCls.getSuperclass();
			if (cursorCls == null) cursorCls = resolveClass34(221883257103973L);
		} while (true);
		StringBuffer str = new StringBuffer();
		str.append("NoSuchFieldException in ").append(cls.getName()).append(' ');
		str.append(type.getName()).append(' ').append(fieldName);
		throw new RuntimeException(str.toString());
	}

	private static Field searchField(Class cls, String fieldName, Class type) {
		Field f = findDeclaredField33(cls, fieldName, type);
		if (f != null) return f;
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null)
		for (int i = 0; i < interfaces.length; i++) {
			f = searchField(interfaces[i], fieldName, type);
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * The field type must be the identical Class, so a field with the same name but a different
	 * type is not matched.
	 */
	private static Field findDeclaredField33(Class cls, String name, Class type) {
		Field[] fields = cls.getDeclaredFields();
		for (Field field : fields)
			if (field.getName().equals(name) && field.getType() == type)
				return field;
		return null;
	}

	/**
	 * The return type and every parameter type are compared by identity, so a method whose
	 * parameters are only assignable does not match.
	 */
	private static Method findDeclaredMethod(Class cls, String name, Class returnType, int numParams, Class[] paramTypes) {
		Method[] methods = cls.getDeclaredMethods();
		for (Method method : methods)
			if (method.getName().equals(name) && method.getReturnType() == returnType &&
					method.getParameterTypes().length == numParams) {
				Class[] params = method.getParameterTypes();
				boolean paramsMatch = true;
				for (int j = 0; j < numParams; j++)
					if (params[j] != paramTypes[j]) {
						paramsMatch = false;
						break;
					}
				if (paramsMatch) return method;
			}
		return null;
	}

	/**
	 * The initial target packs all call arguments into an Object[] and prepends lookup, the site
	 * itself, the name and the type. explicitCastArguments adapts that target back to the site's
	 * own type, and any failure is reported with the name and type.
	 */
	private static CallSite bootstrap7(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
		MutableCallSite callSite = new MutableCallSite(methodType);
		try {
			MethodHandle boot = callSiteBootstrap().asCollector(Object[].class, methodType.parameterCount());
			MethodHandle boot2 = MethodHandles.insertArguments(boot, 0, lookup, callSite, methodName, methodType);
			callSite.setTarget(MethodHandles.explicitCastArguments(boot2, methodType));
		} catch (Exception e) {
			throw new RuntimeException( "" + " : " + methodName + " : " + methodType.toString(), e);
		}
		return callSite;
	}

	/**
	 * The key arrives as the last call argument, boxed in fargs. For a site of type
	 * (Object,long)Object, fargs has length 2 and the key is fargs[1]. The site is retargeted
	 * before the call, so later calls go straight to the resolved handle.
	 */
	private static Object invokeBootstrap2(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName, MethodType methodType, Object[] fargs) {
		try {
			long encoded = (Long) fargs[fargs.length - 1];
			MethodHandle mh = createHandle(lookup, callSite, methodName, methodType, encoded);
			MethodHandle target = MethodHandles.explicitCastArguments(mh, methodType);
			callSite.setTarget(target);
			// Completes this first call itself by spreading fargs, key included, into the new
			// handle.
			return mh.asSpreader( Object[].class, fargs.length ).invoke(fargs);
		}
		catch( Throwable th ) { throw rethrow(th); }
	}

	/**
	 * Generic rethrow: the unchecked cast lets a checked Throwable escape without a throws clause
	 * or wrapper.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T { throw (T)th; }

	/**
	 * The first character of the call-site name picks the handle kind: four characters select
	 * field access and the rest select method access. Any character other than 's' or 'Æ' falls
	 * through to findSpecial.
	 */
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName, MethodType methodType, long handleId) {
		char tp = methodName.charAt(0);
		Field f = null;
		Method m = null;
		try {
			MethodHandle mh;
			if (tp == 'n' || tp == 'å' || tp == 'N' || tp == 'í') {
				f = resolveField36(handleId);
				Class cls = f.getDeclaringClass();
				String name = f.getName();
				Class type = f.getType();
				if (tp == 'n') { // getter
					mh = lookup.findGetter(cls, name, type);
				} else if (tp == 'å') { // setter
					mh = lookup.findSetter(cls, name, type);
				} else if (tp == 'N') { // static getter
					mh = lookup.findStaticGetter(cls, name, type);
				} else { // static setter
					mh = lookup.findStaticSetter(cls, name, type);
				}
			}
			else {
				m = resolveMethod36(handleId);
				Class cls = m.getDeclaringClass();
				String name = m.getName();
				MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (tp == 's') { // virtual
					mh = lookup.findVirtual(cls, name, mt);
				} else if (tp == 'Æ') { // static
					mh = lookup.findStatic(cls, name, mt);
				} else {
					// Passes the declaring class as the special caller, so the lookup must have
					// private access to it.
					mh = lookup.findSpecial(cls, name, mt, cls);
				}
			}
			// Adds an ignored long parameter in last position, so the handle accepts the trailing
			// key that the call site still passes.
			return MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);
		}
		catch (Exception e) {
			// The message names the field or method that was being bound, or " null " if resolving
			// the key itself failed.
			StringBuilder str = new StringBuilder();
			str.append(e.getClass().getName()).append(" : ");
			str.append(f != null ? f.toString() : m != null ? m.toString() : " null ");
			str.append(" : ").append(e.toString());
			throw new RuntimeException(str.toString());
		}
	}

	/**
	 * Bits 46 and up give the slot index. The method returns early when the slot is already
	 * decoded or cache8 already holds a resolved object, so decoding happens at most once per
	 * slot.
	 */
	private static int decodeIndex(long l) {
		int index = (int) (l >>> 46);
		if (strings[index] != null) return index;

		Object o = cache8[index];
		if (!(o instanceof String)) return index;

		int base;
		// Bits 42 to 47 select one of 64 offsets from a fixed table.
		switch ((int) ((l >>> 42) & 63L)) {
			case 0:
				base = 8;
				break;
			case 1:
				base = 24;
				break;
			case 2:
				base = 18;
				break;
			case 3:
				base = 54;
				break;
			case 4:
				base = 40;
				break;
			case 5:
				base = 11;
				break;
			case 6:
				base = 63;
				break;
			case 7:
				base = 22;
				break;
			case 8:
				base = 4;
				break;
			case 9:
				base = 12;
				break;
			case 10:
				base = 27;
				break;
			case 11:
				base = 0;
				break;
			case 12:
				base = 49;
				break;
			case 13:
				base = 39;
				break;
			case 14:
				base = 35;
				break;
			case 15:
				base = 6;
				break;
			case 16:
				base = 19;
				break;
			case 17:
				base = 14;
				break;
			case 18:
				base = 25;
				break;
			case 19:
				base = 60;
				break;
			case 20:
				base = 53;
				break;
			case 21:
				base = 17;
				break;
			case 22:
				base = 48;
				break;
			case 23:
				base = 2;
				break;
			case 24:
				base = 37;
				break;
			case 25:
				base = 47;
				break;
			case 26:
				base = 7;
				break;
			case 27:
				base = 43;
				break;
			case 28:
				base = 3;
				break;
			case 29:
				base = 13;
				break;
			case 30:
				base = 5;
				break;
			case 31:
				base = 34;
				break;
			case 32:
				base = 50;
				break;
			case 33:
				base = 10;
				break;
			case 34:
				base = 57;
				break;
			case 35:
				base = 15;
				break;
			case 36:
				base = 56;
				break;
			case 37:
				base = 45;
				break;
			case 38:
				base = 26;
				break;
			case 39:
				base = 38;
				break;
			case 40:
				base = 61;
				break;
			case 41:
				base = 58;
				break;
			case 42:
				base = 21;
				break;
			case 43:
				base = 31;
				break;
			case 44:
				base = 33;
				break;
			case 45:
				base = 55;
				break;
			case 46:
				base = 52;
				break;
			case 47:
				base = 41;
				break;
			case 48:
				base = 28;
				break;
			case 49:
				base = 36;
				break;
			case 50:
				base = 16;
				break;
			case 51:
				base = 23;
				break;
			case 52:
				base = 29;
				break;
			case 53:
				base = 20;
				break;
			case 54:
				base = 59;
				break;
			case 55:
				base = 9;
				break;
			case 56:
				base = 46;
				break;
			case 57:
				base = 1;
				break;
			case 58:
				base = 51;
				break;
			case 59:
				base = 32;
				break;
			case 60:
				base = 62;
				break;
			case 61:
				base = 42;
				break;
			case 62:
				base = 44;
				break;
			default:
				base = 30;
				break;
		}
		// Splits the low 42 bits into six 7-bit groups, from high to low, and subtracts the offset
		// mod 128. A group of 5 with offset 8 gives 5 - 8 + 128 = 125.
		int[] key = new int[6];
		for (int i = 0; i < 6; i++) {
			int k = ((int) ((l >>> (7 * (5 - i))) & 127L)) - base;
			if (k < 0) k += 128;
			key[i] = k;
		}
		char[] chars = ((String) o).toCharArray();
		// XORs each character with the key entries in turn, cycling every six characters. A zero
		// entry stops the loop and leaves the rest of the text as it was.
		for (int i = 0; i < chars.length; i++) {
			int k = key[i % key.length];
			if (k == 0) break;
			chars[i] ^= k;
		}
		// Storing the result makes the early return at the top of the method apply to later calls.
		strings[index] = new String(chars);
		return index;
	}

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it, one per slot of
     * cells.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(3);

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer install a cell. A racing thread gets back the
         * winner's cell, so every caller sees the same value or the same error.
         */
        static LinkCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * args[2]. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then casts its
         * result through an identity handle for the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Reuses a LinkageError cause directly. Otherwise it maps access, missing-method and
         * missing-field exceptions to their Error counterparts, using IncompatibleClassChangeError
         * as the default.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) return (LinkageError) err.getCause();
            LinkageError result = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) result = new IllegalAccessError(err.getMessage());
            if (err instanceof NoSuchMethodException) result = new NoSuchMethodError(err.getMessage());
            if (err instanceof NoSuchFieldException) result = new NoSuchFieldError(err.getMessage());
            result.initCause(err.getCause() == null ? err : err.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

	private static final String[] strings;

	private static final Object[] cache8;

	static {
		// Both tables have five slots, so any index from decodeIndex of 5 or more throws
		// ArrayIndexOutOfBoundsException.
		strings = new String[5];
		cache8 = new Object[5];
		// Must run after both arrays exist, because it writes into them.
		initStrings();
		if (getState2() != 0x0) setState2(20);
	}

}
