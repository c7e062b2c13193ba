/*
 * Sleeps on a background thread and then hands a decoded string to Palette.apply, and carries the
 * runtime linking machinery that the call needs. Packed long keys pick a slot in the shared cache
 * and strings arrays: decodeName turns the slot's encoded text into a descriptor, and
 * resolveClass, resolveMethod and resolveField turn that descriptor into a Class, Method or Field.
 * They then replace the cache entry with the result. For a call site, bootstrap first routes calls
 * to a handler of the bootstrapType shape, which invokeLinked matches. invokeLinked resolves a
 * direct MethodHandle from the token and trailing key, rebinds the site and makes the call.
 * Linkage memoizes the bootstrap handles and call sites in three atomic slots.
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

class DelayedStarter extends Thread
{
	/**
	 * Each slot holds either a String placeholder, meaning the entry is not resolved yet, or the
	 * resolved Class, Method or Field that later lookups return directly.
	 */
	private static final Object[] cache = new Object[5];

	final IndyLinker6 session;

	/**
	 * Decoded descriptor text per slot, filled by decodeName; a non-null entry means the slot has
	 * already been decoded.
	 */
	private static final String[] strings = new String[5];

	static
	{
		// The tables must be filled before any resolve call reads them, so this runs when the
		// class initializes.
		initTables();
	}

	private static CallSite bootstrap(final MethodHandles.Lookup
		callerLookup, final String name, final MethodType type)
	{
		// The site starts with no usable target; the first call goes through the collector below,
		// and invokeLinked later swaps in the direct handle.
		final MutableCallSite site = new MutableCallSite(type);
		try
		{
			// asCollector packs all call arguments into one Object[]. insertArguments then binds
			// the lookup, site, name and type in front, and explicitCastArguments adapts the
			// result back to the site's exact type.
			final MethodHandle mh =
				bootstrapHandle().asCollector(Object[].class,
					type.parameterCount());
			site.setTarget(MethodHandles.explicitCastArguments(
				MethodHandles.insertArguments(mh, 0, callerLookup,
					site, name, type), type));
		}
		catch (final Exception e)
		{
			throw new RuntimeException("" + " : " +
				name + " : " + type.toString(), e);
		}
		return site;
	}

	/**
	 * Matches only methods declared directly on clazz, with the same name, the identical return
	 * class and identical parameter classes in order; inherited members are not searched here.
	 */
	private static Method findDeclaredMethod(final Class clazz,
		final String method, final Class resultType, final int argCount,
		final Class[] argTypes)
	{
		Method[] methods;
		for (int i = 0, len = (methods = clazz.getDeclaredMethods()).length;
			i < len; i++)
		{
			final Method m;
			if (methods[i].getName().equals(method) && (m = methods[i]).
				getReturnType() == resultType)
			{
				final Class[] types = m.getParameterTypes();
				if (types.length == argCount)
				{
					int j = 0;
					for (; j < argCount; j++)
					{
						if (types[j] != argTypes[j])
						{
							break;
						}
					}
					// j reaches argCount only if no parameter type differed, which also covers a
					// zero-argument method.
					if (j == argCount)
					{
						return m;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void run()
	{
		try
		{
			// Interruption only cuts the one-second wait short; the stack trace is printed and the
			// call below still runs.
			Thread.sleep(1000);
		}
		catch (final InterruptedException e)
		{
			e.printStackTrace();
		}
		Palette.apply(decodeString(4856, 339103886296910L));
	}

	private static Class resolveClass(final long name)
	{
		final Class reference;
		final Object o;
		// decodeName has to run first, so that strings[n] holds the class name before
		// Class.forName reads it.
		final int n = decodeName(name);
		if ((o = cache[n]) instanceof String)
		{
			try
			{
				cache[n] = (reference = Class.forName(strings[n]));
			}
			catch (final Exception e)
			{
				throw new RuntimeException(e.toString());
			}
		}
		else
		{
			// A slot that is already resolved, such as slot 1 holding int.class, is returned
			// without any lookup.
			reference = (Class) o;
		}
		return reference;
	}

	DelayedStarter(final IndyLinker6 session)
	{
		super();
		this.session = session;
	}

	/**
	 * Searches clazz and then its interfaces recursively, depth first, and returns the first
	 * match; superclasses are left to the caller's walk.
	 */
	private static Field findField(final Class clazz, final String name,
		final Class type)
	{
		Field f = findDeclaredField(clazz, name, type);
		if (f != null)
		{
			return f;
		}
		final Class[] interfaces;
		if ((interfaces = clazz.getInterfaces()) != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				if ((f = findField(interfaces[i], name,
					type)) != null)
				{
					return f;
				}
			}
		}
		return null;
	}

	private static Field findDeclaredField(final Class clazz,
		final String field, final Class fieldType)
	{
		Field[] fields;
		for (int i = 0, len = (fields = clazz.getDeclaredFields()).length;
			i < len; i++)
		{
			if (fields[i].getName().equals(field) && fields[i].getType() ==
				fieldType)
			{
				return fields[i];
			}
		}
		return null;
	}

	/**
	 * The descriptor has the form classKey, name, then type keys, with each part ended by '\b'.
	 * For example, keys a, b and r give two parameters of types a and b and the return type r.
	 */
	private static Method resolveMethod(final long name)
	{
		Method ref;
		final String desc;
		final Object o;
		final int n = decodeName(name);
		if ((o = cache[n]) instanceof String)
		{
			// Descriptor parts are separated by '\b'; class keys are base 36,
			// the last type key is the return type.
			desc = strings[n];
			int s1 = 0, s2, s3, j, k, l;
			s1 = desc.indexOf('\b');
			final Class clazz = resolveClass(Long.parseLong(desc
				.substring(0, s1), Character.MAX_RADIX));
			s2 = desc.indexOf('\b', s1 + 1);
			final String method = desc
				.substring(s1 + 1, s2);
			int argCount = -1;
			s3 = s2;
			k = ~-2;
			// Counts the '\b' separators after the method name. Each one ends a type key, so
			// argCount becomes the number of type keys, including the return type.
			do
			{
				argCount++;
				s3++;
			}
			while ((s3 = desc.indexOf('\b', s3)) > k);
			// j is the parameter count, which is one less than the number of type keys; the last
			// key read is left in resultType.
			final Class[] argTypes = new Class[j = (argCount - 1)];
			Class resultType = null;
			l = s2 + 1;
			for (k = 0; k < argCount; k++)
			{
				s3 = desc.indexOf('\b', l);
				resultType = resolveClass(Long.parseLong(desc.substring(l,
					s3), Character.MAX_RADIX));
				if (k < j)
				{
					argTypes[k] = resultType;
				}
				l = s3 + 1;
			}
			{
				// First pass: declared methods on clazz and then on each superclass up to Object.
				// A hit is cached so later calls for this key skip parsing.
				Class cl = clazz;
				do
				{
					if ((ref = findDeclaredMethod(cl, method, resultType, j,
						argTypes)) != null)
					{
						cache[n] = ref;
						return ref;
					}
					if (cl.getName().equals("java.lang.Object"))
					{
						break;
					}
					if ((cl = cl.getSuperclass()) == null)
					{
						resolveClass(256099556855740l);
						break;
					}
				}
				while (true);
			}
			{
				// Second pass runs only if the superclass chain failed: it searches the interfaces
				// of every class in the chain, each with findMethod's recursive interface search.
				Class cl = clazz;
				do
				{
					Class[] interfaces;
					if ((interfaces = cl.getInterfaces()) != null)
					{
						for (k = 0; k < interfaces.length; k++)
						{
							if ((ref = findMethod(interfaces[k], method,
								resultType, j, argTypes)) != null)
							{
								cache[n] = ref;
								return ref;
							}
						}
					}
					if (cl.getName().equals("java.lang.Object"))
					{
						break;
					}
					if ((cl = cl.getSuperclass()) == null)
					{
						cl = resolveClass(256099556855740l);
					}
				}
				while (true);
			}
			// When both passes fail, the message lists the owner, return type, name and parameter
			// types, so a wrong descriptor can be spotted.
			final StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').
				append(resultType.getName()).append(' ').append(method).append('(');
			k = 0;
			while (k < j)
			{
				sb.append(argTypes[k].getName());
				if (++k < j)
				{
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		else
		{
			ref = (Method) o;
		}
		return ref;
	}

	/**
	 * The descriptor has the form classKey, field name, then typeKey; unlike method descriptors,
	 * the type key runs to the end of the string with no trailing separator.
	 */
	private static Field resolveField(final long name)
	{
		Field f;
		final Object o;
		final int n = decodeName(name);
		if ((o = cache[n]) instanceof String)
		{
			final String desc;
			int s1 = 0, s2 = 0;
			s1 = (desc = strings[n]).indexOf('\b');
			final Class clazz = resolveClass(Long.parseLong(desc
				.substring(0, s1), Character.MAX_RADIX));
			s2 = desc.indexOf('\b', s1 + 1);
			final String field = desc
				.substring(s1 + 1, s2);
			final Class type = resolveClass(Long.parseLong(desc
				.substring(s2 + 1), Character.MAX_RADIX));
			{
				Class cl = clazz;
				int i = 0;
				Class[] interfaces;
				// At each level the declared fields are checked before the interfaces, and only
				// then does the walk move to the superclass, stopping after Object.
				do
				{
					if ((f = findDeclaredField(cl, field, type)) != null)
					{
						cache[n] = f;
						return f;
					}
					if ((interfaces = cl.getInterfaces()) != null)
					{
						for (i = 0; i < interfaces.length; i++)
						{
							if ((f = findField(interfaces[i], field,
								type)) != null)
							{
								cache[n] = f;
								return f;
							}
						}
					}
					if (cl.getName().equals("java.lang.Object"))
					{
						break;
					}
					if ((cl = cl.getSuperclass()) == null)
					{
						cl = resolveClass(256099556855740l);
					}
				}
				while (true);
			}
			final StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').
				append(type.getName()).append(' ').append(field);
			throw new RuntimeException(sb.toString());
		}
		else
		{
			f = (Field) o;
		}
		return f;
	}

	// Decodes the table entry selected by the top bits of the key once and
	// caches the result in strings.
	private static int decodeName(final long name)
	{
		// The top 18 bits pick the slot, so keys must keep them below the table size of 5.
		final int n = (int) (name >>> 46);
		if (strings[n] != null)
		{
			return n;
		}
		final Object value = cache[n];
		// Slots that already hold a resolved object have nothing to decode.
		if (!(value instanceof String))
		{
			return n;
		}
		int t = 0;
		// Bits 42 to 47 select a subtraction offset t from this fixed table; the default case
		// covers value 63.
		switch ((int) ((name >>> 42) & 63l))
		{
			case 0:
				t = 61;
				break;
			case 1:
				t = 5;
				break;
			case 2:
				t = 58;
				break;
			case 3:
				t = 43;
				break;
			case 4:
				t = 29;
				break;
			case 5:
				t = 53;
				break;
			case 6:
				t = 52;
				break;
			case 7:
				t = 10;
				break;
			case 8:
				t = 28;
				break;
			case 9:
				t = 47;
				break;
			case 10:
				t = 11;
				break;
			case 11:
				t = 27;
				break;
			case 12:
				t = 37;
				break;
			case 13:
				t = 19;
				break;
			case 14:
				t = 49;
				break;
			case 15:
				t = 23;
				break;
			case 16:
				t = 24;
				break;
			case 17:
				t = 38;
				break;
			case 18:
				t = 4;
				break;
			case 19:
				t = 22;
				break;
			case 20:
				t = 6;
				break;
			case 21:
				t = 2;
				break;
			case 22:
				t = 35;
				break;
			case 23:
				t = 62;
				break;
			case 24:
				t = 31;
				break;
			case 25:
				t = 25;
				break;
			case 26:
				t = 8;
				break;
			case 27:
				t = 3;
				break;
			case 28:
				t = 9;
				break;
			case 29:
				t = 42;
				break;
			case 30:
				t = 45;
				break;
			case 31:
				t = 40;
				break;
			case 32:
				t = 63;
				break;
			case 33:
				t = 36;
				break;
			case 34:
				t = 60;
				break;
			case 35:
				t = 21;
				break;
			case 36:
				t = 59;
				break;
			case 37:
				t = 15;
				break;
			case 38:
				t = 16;
				break;
			case 39:
				t = 18;
				break;
			case 40:
				t = 34;
				break;
			case 41:
				t = 50;
				break;
			case 42:
				t = 33;
				break;
			case 43:
				t = 20;
				break;
			case 44:
				t = 12;
				break;
			case 45:
				t = 26;
				break;
			case 46:
				t = 39;
				break;
			case 47:
				t = 7;
				break;
			case 48:
				t = 17;
				break;
			case 49:
				t = 0;
				break;
			case 50:
				t = 13;
				break;
			case 51:
				t = 30;
				break;
			case 52:
				t = 46;
				break;
			case 53:
				t = 41;
				break;
			case 54:
				t = 48;
				break;
			case 55:
				t = 32;
				break;
			case 56:
				t = 55;
				break;
			case 57:
				t = 1;
				break;
			case 58:
				t = 54;
				break;
			case 59:
				t = 57;
				break;
			case 60:
				t = 14;
				break;
			case 61:
				t = 56;
				break;
			case 62:
				t = 44;
				break;
			default:
				t = 51;
		}
		final int[] keys = new int[6];
		int k;
		// Splits the low 42 bits into six 7-bit key bytes, most significant first, each reduced by
		// t modulo 128. For example, a byte of 3 with t = 5 gives 3 - 5 = -2, which wraps to 126.
		for (int i = 0; i < 6; i++)
		{
			if ((k = (int) ((name >>> (7 * (5 - i))) & 127l) -
				t) < 0)
			{
				k += 128;
			}
			keys[i] = k;
		}
		final char[] chars = ((String) value).toCharArray();
		// XORs the characters cyclically with the six keys and stops at the first zero key, so any
		// characters after that point stay as stored.
		for (int i = 0; i < chars.length; i++)
		{
			final int key;
			if ((key = keys[i % keys.length]) == 0)
			{
				break;
			}
			chars[i] ^= (char) key;
		}
		strings[n] = new String(chars);
		return n;
	}

	/**
	 * Same search as findField but for methods: a declared match on clazz first, then a recursive
	 * depth-first search of its interfaces.
	 */
	private static Method findMethod(final Class clazz,
		final String method, final Class resultType, final int argCount,
		final Class[] argTypes)
	{
		Method m = findDeclaredMethod(clazz, method, resultType, argCount,
			argTypes);
		if (m != null)
		{
			return m;
		}
		final Class[] interfaces;
		if ((interfaces = clazz.getInterfaces()) != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				if ((m = findMethod(interfaces[i], method, resultType,
					argCount, argTypes)) != null)
				{
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Handles the first call through a site. The trailing argument is the Long key, the site is
	 * rebound so later calls go straight to the resolved handle, and this call is made at once
	 * with all arguments spread.
	 */
	private static Object invokeLinked(final MethodHandles.Lookup
		callerLookup, final MutableCallSite callSite, final String token,
		final MethodType type, final Object[] args)
	{
		try
		{
			final MethodHandle mh = resolveHandle(callerLookup, callSite,
				token, type, (Long) args[args.length - 1]);
			callSite.setTarget(MethodHandles.explicitCastArguments(mh,
				type));
			return (Object) mh.asSpreader(Object[].class, args.length).
				invoke(args);
		}
		catch (final Throwable thrown)
		{
			// rethrow lets checked throwables from invoke pass through without wrapping.
			throw rethrow(thrown);
		}
	}

	/**
	 * Slot 1 is set up already resolved, with its text in place, so decodeName and resolveClass
	 * return it unchanged; the other slots start as String placeholders.
	 */
	private static void initTables()
	{
		cache[0] = "";
		cache[1] = int.class;
		strings[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	// The first char of the token selects the member kind: field getters and
	// setters (instance or static), or a virtual, static or special method.
	private static MethodHandle resolveHandle(final MethodHandles.Lookup
		callerLookup, final MutableCallSite callSite, final String token,
		final MethodType type, final long name)
	{
		MethodHandle mh = null;
		final char op = token.charAt(0);
		MethodType mt = null;
		Class clazz = null;
		String m = null;
		Field f = null;
		Method method = null;
		try
		{
			// Op codes 102, 253, 213 and any other code reaching the else branch (only 105 gets
			// past this test) select a field handle. Code 204 gives a virtual method, 237 a static
			// one, and every other code a special invocation with clazz as the caller.
			if (op != 102 && op != 253 && op != 213 && op != 105)
			{
				method = resolveMethod(name);
				clazz = method.getDeclaringClass();
				m = method.getName();
				mt = MethodType.methodType(method.getReturnType(),
					method.getParameterTypes());
				if (op == 204)
				{
					mh = callerLookup.findVirtual(clazz, m, mt);
				}
				else if (op == 237)
				{
					mh = callerLookup.findStatic(clazz, m, mt);
				}
				else
				{
					mh = callerLookup.findSpecial(clazz, m, mt, clazz);
				}
			}
			else
			{
				f = resolveField(name);
				clazz = f.getDeclaringClass();
				m = f.getName();
				final Class fieldType = f.getType();
				if (op == 102)
				{
					mh = callerLookup.findGetter(clazz, m, fieldType);
				}
				else if (op == 253)
				{
					mh = callerLookup.findSetter(clazz, m, fieldType);
				}
				else if (op == 213)
				{
					mh = callerLookup.findStaticGetter(clazz, m, fieldType);
				}
				else
				{
					mh = callerLookup.findStaticSetter(clazz, m, fieldType);
				}
			}
			// The resolved member knows nothing of the trailing long key, so it is dropped at the
			// last position to match the site's call shape.
			return MethodHandles.dropArguments(mh, type.parameterCount() - 1,
				long.class);
		}
		catch (final Exception e)
		{
			throw new RuntimeException("" + e.getClass().getName() + " : " +
				((f != null) ? f.toString() : ((method != null) ? method
					.toString() : " null ")) + " : " + e.toString());
		}
	}

	/**
	 * The unchecked cast to T lets any Throwable escape without a throws clause. The
	 * RuntimeException return type only lets callers write throw rethrow(e); the method never
	 * returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown)
		throws T
	{
		throw (T) thrown;
	}

	/**
	 * Slot 0 memoizes a static method of this class with the bootstrapType shape. A lookup failure
	 * is also memoized as a LinkageError, so every later call rethrows the same error instead of
	 * retrying.
	 */
	private static MethodHandle bootstrapHandle()
	{
		Linkage current;
		if ((current = Linkage.cells.get(0)) == null)
		{
			try
			{
				current = Linkage.keep(0, MethodHandles.lookup().
					findStatic(DelayedStarter.class, "", bootstrapType()), null);
			}
			catch (final ReflectiveOperationException error)
			{
				current = Linkage.keep(0, null, Linkage.failure(error));
			}
			catch (final LinkageError error)
			{
				current = Linkage.keep(0, null, error);
			}
		}
		return (MethodHandle) current.get();
	}

	private static MethodType bootstrapType()
	{
		return MethodType.methodType(Object.class, new Class<?>[]
		{
			MethodHandles.Lookup.class, MutableCallSite.class, String.class,
			MethodType.class, Object[].class
		});
	}

	/**
	 * Slot 1 holds a call site built once through siteBootstrapHandle with type (int, long)String.
	 */
	private static String decodeString(final int phaseId, final long code)
	{
		Linkage current;
		if ((current = Linkage.cells.get(1)) == null)
		{
			try
			{
				current = Linkage.keep(1, Linkage.site(siteBootstrapHandle(),
					MethodHandles.lookup(), "", stringType()), null);
			}
			catch (final LinkageError error)
			{
				current = Linkage.keep(1, null, error);
			}
		}
		try
		{
			// invokeExact needs the exact static types: the int and long arguments and the
			// (String) cast form the (int, long)String descriptor, and a mismatch raises
			// WrongMethodTypeException.
			return (String) ((CallSite) current.get()).getTarget().
				invokeExact(phaseId, code);
		}
		catch (final Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle siteBootstrapHandle()
	{
		Linkage current;
		if ((current = Linkage.cells.get(2)) == null)
		{
			try
			{
				current = Linkage.keep(2, MethodHandles.lookup().
					findStatic(DelayedStarter.class, "", siteBootstrapType()), null);
			}
			catch (final ReflectiveOperationException error)
			{
				current = Linkage.keep(2, null, Linkage.failure(error));
			}
			catch (final LinkageError error)
			{
				current = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) current.get();
	}

	private static MethodType siteBootstrapType()
	{
		return MethodType.methodType(CallSite.class, new Class<?>[]
		{
			MethodHandles.Lookup.class, String.class, MethodType.class
		});
	}

	private static MethodType stringType()
	{
		return MethodType.methodType(String.class, new Class<?>[]
		{
			int.class, long.class
		});
	}

	/**
	 * Holds a lazily computed value or the LinkageError its computation raised, in one of three
	 * shared slots indexed 0 to 2.
	 */
	private static final class Linkage
	{
		static final AtomicReferenceArray<Linkage> cells =
			new AtomicReferenceArray<Linkage>(3);

		final Object value;

		final LinkageError error;

		Linkage(final Object value, final LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkage keep(final int slot, final Object value, final
			LinkageError error)
		{
			// compareAndSet keeps only the first stored result. A thread that loses the race
			// discards its own and returns the winner's, so all callers see one value.
			cells.compareAndSet(slot, null, new Linkage(value, error));
			return cells.get(slot);
		}

		/**
		 * A stored error is thrown on every call, so a failed link keeps failing the same way.
		 */
		Object get()
		{
			if (error != null)
			{
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap and accepts the result only if it is a CallSite whose target type
		 * equals the requested type in arguments[2]. Errors pass through unchanged, and any other
		 * throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... arguments)
		{
			try
			{
				final Object linked = bootstrap.invokeWithArguments(arguments);
				if (!(linked instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if (!((CallSite) linked).getTarget().type().equals(arguments[2]))
				{
					throw new WrongMethodTypeException();
				}
				return linked;
			}
			catch (final Error error)
			{
				throw error;
			}
			catch (final Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap that takes at least two parameters with a Lookup first. The
		 * identity handle of the class in arguments[2] casts the bootstrap's result to that class.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().
					parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(
					bootstrap.invokeWithArguments(arguments));
			}
			catch (final Error error)
			{
				throw error;
			}
			catch (final Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError subtype, defaulting to
		 * IncompatibleClassChangeError, unless its cause already is a LinkageError. The original
		 * cause, or the exception itself, is kept as the cause.
		 */
		static LinkageError failure(final ReflectiveOperationException thrown)
		{
			if (thrown.getCause() instanceof LinkageError)
			{
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
			{
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown :
				thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(final Throwable thrown)
			throws T
		{
			throw (T) thrown;
		}
	}
}
