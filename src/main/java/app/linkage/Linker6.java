/*
 * Combines a screen actor, which centers itself horizontally and returns a MainScreen2 as its
 * scroll bar, with a runtime linker that turns encoded table entries into reflective members and
 * method handles. Call sites built by bootstrapSite start with a target that collects their
 * arguments and passes them to a static method with bootstrapType's shape; bootstrapInvoke, which
 * has that shape, reads the trailing long token, resolves a field accessor or method handle
 * through resolveHandle, installs it as the new target and runs it once. Tokens pick a slot in the
 * shared resolved and names tables: prepareEntry decodes the slot's text into names, and
 * resolveClass, resolveField and resolveMethod replace the slot with the resolved Class, Field or
 * Method so later lookups skip the work. Linkage caches lazily created handles and call sites, or
 * the error raised while creating them, in four atomic cells.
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

public class Linker6 extends Actor2
{
	/**
	 * One slot per token index, taken from token bits 46 and up, so only 0 to 4 are valid; a slot
	 * holds encoded text until a resolver replaces it with the Class, Field or Method, and a
	 * non-String slot counts as already resolved.
	 */
	private static final Object[] resolved = new Object[5];

	/**
	 * Decoded text for each slot, filled by prepareEntry; a non-null entry means the slot is never
	 * decoded again.
	 */
	private final static String[] names = new String[5];

	/**
	 * Set by onSizeChanged and cleared by init once checkReady reports false, so init only checks
	 * after a size change.
	 */
	private boolean running;

	private final MainScreen2 host;

	static
	{
		// Fills every slot before any static lookup runs, since the resolvers cast whatever a slot
		// holds.
		initTables();
	}

	@Override
	public void init()
	{
		try
		{
			// Nothing to check until onSizeChanged has set running.
			if (!running)
				return;
			// While checkReady is true the flag stays set, so the check repeats on the next init
			// call.
			if (checkReady())
				return;
			running = false;
		}
		catch (GameException locatable)
		{
			// checked hands back the same exception, so it is rethrown unchanged.
			throw checked(locatable);
		}
	}

	private static MethodHandle resolveHandle(final MethodHandles.Lookup caller, final MutableCallSite callee, String name, MethodType type, long token)
	{
		char kind = name.charAt(0);
		MethodHandle result = null;
		Field field = null;
		Method method = null;
		try
		{
			if (kind != 'U' && kind != '\u00f3' && kind != '\u00c6' && kind != 'Q')
			{
				method = resolveMethod(token);
				Class owner = method.getDeclaringClass();
				String member = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// 'S' gives a virtual handle, '$' a static one, and any other character uses
				// findSpecial with the owner as the special caller.
				if (kind == 'S')
					result = caller.findVirtual(owner, member, methodType);
				else if (kind == '$')
					result = caller.findStatic(owner, member, methodType);
				else
					result = caller.findSpecial(owner, member, methodType, owner);
			}
			else
			{
				field = resolveField(token);
				Class owner = field.getDeclaringClass();
				String member = field.getName();
				Class fieldType = field.getType();
				if (kind == 'U')
					result = caller.findGetter(owner, member, fieldType);
				else if (kind == '\u00f3')
					result = caller.findSetter(owner, member, fieldType);
				else if (kind == '\u00c6')
					result = caller.findStaticGetter(owner, member, fieldType);
				else
					result = caller.findStaticSetter(owner, member, fieldType);
			}
			// The site passes the token as its last argument, so a long is dropped there and the
			// member's handle ignores it; a virtual handle (Owner)int at a site of type
			// (Owner,long)int gets the long dropped at position 1.
			result = MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
		}
		catch (Exception exception)
		{
			// Any lookup failure becomes a RuntimeException naming the exception class, the field
			// or method if one was resolved, and the original message.
			StringBuilder sb = new StringBuilder();
			sb.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
			throw new RuntimeException(sb.toString());
		}
		return result;
	}

	private static Field resolveField(long token)
	{
		// A slot still holding a String means the field has not been resolved yet.
		int index = prepareEntry(token);
		Object loaded = resolved[index];
		if (loaded instanceof String)
		{
			String name = names[index];
			// Decoded text has the form owner token, \b, field name, \b, field type token, with
			// both tokens in base 36 and resolved through resolveClass.
			int i1 = name.indexOf('\b');
			Class klass = resolveClass(Long.parseLong(name.substring(0, i1), 36));
			i1++;
			int i2 = name.indexOf('\b', i1);
			String fieldName = name.substring(i1, i2);
			i2++;
			Class declaredClass = resolveClass(Long.parseLong(name.substring(i2), 36));
			Class c = klass;
			// Walks from the owner up the superclass chain, checking each class's own fields and
			// then its interfaces, and accepts only a field whose name and type both match
			// exactly.
			while (true)
			{
				Field field = findDeclaredField(c, fieldName, declaredClass);
				if (field != null)
				{
					// Caching the Field in the slot makes the next call skip decoding and
					// searching.
					resolved[index] = field;
					return field;
				}
				Class[] interfaces = c.getInterfaces();
				if (interfaces != null)
				{
					for (int i = 0; i < interfaces.length; i++)
					{
						field = findInheritedField(interfaces[i], fieldName, declaredClass);
						if (field != null)
						{
							resolved[index] = field;
							return field;
						}
					}
				}
				// Reaching java.lang.Object without a match ends the search with an error naming
				// the owner, type and field.
				if (c.getName().equals("java.lang.Object"))
				{
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(klass.getName()).append(' ').append(declaredClass.getName()).append(' ').append(fieldName);
					throw new RuntimeException(sb.toString());
				}
				c = c.getSuperclass();
				// Interfaces and primitives have no superclass; the walk then continues from the
				// class given by that constant token.
				if (c == null)
					c = resolveClass(254186820405813L);
			}
		}
		return (Field) loaded;
	}

	private static void initTables()
	{
		// A String slot marks an entry still to be decoded; slot 1 starts resolved to the int
		// primitive class, so prepareEntry and resolveClass return it without decoding.
		resolved[0] = "";
		resolved[1] = Integer.TYPE;
		names[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

	@Override
	public void paint()
	{
	}

	/**
	 * The first target collects all type.parameterCount() arguments into an Object[], prepends the
	 * caller, the site, the name and the type, and is cast back to type so the site accepts it.
	 */
	private static CallSite bootstrapSite(MethodHandles.Lookup caller, String name, MethodType type)
	{
		MutableCallSite cs = new MutableCallSite(type);
		try
		{
			MethodHandle handle = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, cs, name, type), type);
			// Every call runs this target until bootstrapInvoke replaces it with the resolved
			// handle.
			cs.setTarget(handle);
		}
		catch (Exception e)
		{
			// Failures to build the first target are wrapped with the name and type for context.
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
		return cs;
	}

	/**
	 * Matches a field declared directly on klass by name and by exact type identity, so a field
	 * whose type is a subclass or superclass of declaredClass does not match.
	 */
	private static Field findDeclaredField(Class klass, String name, Class declaredClass)
	{
		Field[] m = klass.getDeclaredFields();
		for (int i = 0; i < m.length; i++)
			if (m[i].getName().equals(name))
			{
				if (m[i].getType() == declaredClass)
					return m[i];
			}
		return null;
	}

	/**
	 * Searches klass's own methods, then depth first through its interfaces and their
	 * superinterfaces, returning the first exact match.
	 */
	private static Method findInheritedMethod(Class klass, String name, Class declaredClass, int signatureLength, Class[] signature)
	{
		Method declaredMethod = findDeclaredMethod(klass, name, declaredClass, signatureLength, signature);
		if (declaredMethod != null)
			return declaredMethod;
		Class[] interfaces = klass.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
				if ((declaredMethod = findInheritedMethod(interfaces[i], name, declaredClass, signatureLength, signature)) != null)
					return declaredMethod;
		}
		return null;
	}

	public void centerView()
	{
		// The horizontal position is a quarter of Game.getLength() divided by the display scale,
		// minus half the width; the vertical position is fixed at 7. A length of 1600, scale 2 and
		// width 100 give 1600 / 4 / 2 - 50 = 150.
		setPosition((Game.getLength() / 4D) / (Display.current.getMode().getScale()) - getWidth() / 2D, 7D);
	}

	/**
	 * Same depth-first search as findInheritedMethod, but over fields.
	 */
	private static Field findInheritedField(Class klass, String name, Class declaredClass)
	{
		Field declaredField = findDeclaredField(klass, name, declaredClass);
		if (declaredField != null)
			return declaredField;
		Class[] interfaces = klass.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
				if ((declaredField = findInheritedField(interfaces[i], name, declaredClass)) != null)
					return declaredField;
		}
		return null;
	}

	private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite cs, String name, MethodType type, Object[] args)
	{
		try
		{
			// The token is always the last argument and arrives boxed as a Long from the
			// collector.
			long token = ((Long) args[args.length - 1]).longValue();
			MethodHandle handle = resolveHandle(caller, cs, name, type, token);
			// The resolved handle is cast to the site's exact type before it is installed, so
			// later calls go straight to the member.
			MethodHandle out = MethodHandles.explicitCastArguments(handle, type);
			cs.setTarget(out);
			// The current call still has to complete here, with the boxed arguments including the
			// trailing token that the dropped argument takes.
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		}
		catch (Throwable undeclared)
		{
			// rethrow throws the original throwable unchanged, checked or not, without wrapping.
			throw rethrow(undeclared);
		}
	}

	/**
	 * Returns its argument unchanged, so throw checked(e) rethrows the same exception.
	 */
	private static GameException checked(GameException locatable)
	{
		return locatable;
	}

	@Override
	public void onSizeChanged()
	{
		// Lets the next init call run checkReady.
		running = true;
	}

	public Linker6()
	{
		// These calls act on whatever getHost returns before setHost runs at the end of the
		// constructor.
		getHost().setOpen(false);
		// The label text is produced at run time by lookupString from the two constants.
		getHost().setText(lookupString(3214, 340323809810100L));
		enabled7 = false;
		setEnabled(false);
		// The new MainScreen2 is both registered as host and kept in the host field for
		// getScrollBar.
		setHost(host = new MainScreen2(this));
	}

	private static Class resolveClass(long token)
	{
		// After prepareEntry, names[index] holds the class name that Class.forName loads, and the
		// loaded Class replaces the String in the slot.
		int index = prepareEntry(token);
		Class declaringClass;
		Object loaded = resolved[index];
		try
		{
			if (loaded instanceof String)
			{
				declaringClass = Class.forName(names[index]);
				resolved[index] = declaringClass;
				return declaringClass;
			}
		}
		catch (Exception exception)
		{
			// Loading failures keep only the exception text, not the cause.
			throw new RuntimeException(exception.toString());
		}
		declaringClass = (Class) loaded;
		return declaringClass;
	}

	@Override
	public void step()
	{
		try
		{
			// Defaults are applied on every step, and the view is recentered unless the state is
			// exactly 7.
			applyDefault(Defaults.ALL);
			if (getState() != 7D)
				centerView();
		}
		catch (GameException locatable)
		{
			throw checked(locatable);
		}
	}

	@Override
	public String getLabel9()
	{
		return lookupString2(3215, 340323809810100L);
	}

	private static Method resolveMethod(long token)
	{
		int index = prepareEntry(token);
		Method result;
		Object loaded = resolved[index];
		if (loaded instanceof String)
		{
			// Decoded text is owner token, \b, method name, \b, then one base-36 class token per
			// parameter and one for the return type, each followed by \b.
			String name = names[index];
			int i1 = name.indexOf('\b');
			Class klass = resolveClass(Long.parseLong(name.substring(0, i1), 36));
			i1++;
			int i2 = name.indexOf('\b', i1);
			String methodName = name.substring(i1, i2);
			// counts the type entries after the name; the last one is the return type
			int count = -1;
			int next = i2;
			do
			{
				count++;
				next++;
			} while ((next = name.indexOf('\b', next)) > -1);

			// With four entries after the name, count is 4, so there are 3 parameters and the
			// fourth entry is the return type; a method without parameters has exactly one entry
			// and gets an empty args array.
			int i = count - 1;
			Class[] args = new Class[i];
			Class returnClass = null;
			int start = i2 + 1;
			// Each parsed class is stored as a parameter, and the last iteration leaves
			// returnClass holding the return type.
			for (int n = 0; n < count; n++)
			{
				int end = name.indexOf('\b', start);
				returnClass = resolveClass(Long.parseLong(name.substring(start, end), 36));
				if (n < i)
					args[n] = returnClass;
				start = end + 1;
			}

			Class c = klass;
			// The first pass checks only methods declared on the chain from klass up to
			// java.lang.Object, matching name, return type and every parameter type exactly.
			while (true)
			{
				result = findDeclaredMethod(c, methodName, returnClass, i, args);
				if (result != null)
				{
					resolved[index] = result;
					return result;
				}
				if (c.getName().equals("java.lang.Object"))
					break;
				// When the chain ends without reaching java.lang.Object, the constant token's
				// class is resolved and the first pass stops.
				if ((c = c.getSuperclass()) == null)
				{
					resolveClass(254186820405813L);
					break;
				}
			}
			// The second pass walks the same chain again and searches the interfaces of each
			// class.
			c = klass;
			Class[] interfaces;
			do
			{
				if ((interfaces = c.getInterfaces()) != null)
				{
					for (int j = 0; j < interfaces.length; j++)
					{
						result = findInheritedMethod(interfaces[j], methodName, returnClass, i, args);
						if (result != null)
						{
							resolved[index] = result;
							return result;
						}
					}
				}
				if (c.getName().equals("java.lang.Object"))
					break;
				// A null superclass switches the walk to the class resolved from the constant
				// token.
				if ((c = c.getSuperclass()) == null)
					c = resolveClass(254186820405813L);
			} while (true);
			// No match anywhere gives an error listing owner, return type, name and the parameter
			// types separated by commas.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(klass.getName()).append(' ').append(returnClass.getName()).append(' ').append(methodName).append('(');
			int j = 0;
			do
			{
				if (j >= i)
					break;
				sb.append(args[j].getName());
				if (++j < i)
					sb.append(", ");
			} while (true);
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		result = (Method) loaded;
		return result;
	}

	/**
	 * A method matches only when name, return type, parameter count and every parameter type are
	 * identical; the inner loop stops at the first differing parameter, leaving j below
	 * signatureLength.
	 */
	private static Method findDeclaredMethod(Class klass, String name, Class declaredClass, int signatureLength, Class[] signature)
	{
		Method[] m = klass.getDeclaredMethods();
		for (int i = 0; i < m.length; i++)
			if (m[i].getName().equals(name))
			{
				if (m[i].getReturnType() == declaredClass)
				{
					Class[] params = m[i].getParameterTypes();
					if (params.length == signatureLength)
					{
						int j = 0;
						do
						{
							if (j >= signatureLength)
								break;
							if (params[j] != signature[j])
								break;
							j++;
						} while (true);
						if (j == signatureLength)
							return m[i];
					}
				}
			}
		return null;
	}

	@Override
	public MainScreen2 getScrollBar()
	{
		return host;
	}

	// Decodes the entry selected by the token once and caches it in names.
	private static int prepareEntry(long token)
	{
		char[] decoded;
		// The bits from 46 up give the table slot, and the six bits from bit 42 up select the
		// shift in the switch below.
		int index = (int) (token >>> 46);
		int i = 0;
		int i1 = 0;
		// Text that is already decoded, or a slot that is already resolved, needs no work.
		if (names[index] != null)
			return index;
		Object loaded = resolved[index];
		if (!(loaded instanceof String))
			return index;
		switch ((int) (token >>> 42 & 63L))
		{
			case 0:
				i = 45;
				break;

			case 1:
				i = 55;
				break;

			case 2:
				i = 25;
				break;

			case 3:
				i = 35;
				break;

			case 4:
				i = 58;
				break;

			case 5:
				i = 30;
				break;

			case 6:
				i = 28;
				break;

			case 7:
				i = 53;
				break;

			case 8:
				i = 5;
				break;

			case 9:
				i = 21;
				break;

			case 10:
				i = 61;
				break;

			case 11:
				i = 26;
				break;

			case 12:
				i = 34;
				break;

			case 13:
				i = 24;
				break;

			case 14:
				i = 54;
				break;

			case 15:
				i = 4;
				break;

			case 16:
				i = 39;
				break;

			case 17:
				i = 17;
				break;

			case 18:
				i = 16;
				break;

			case 19:
				i = 19;
				break;

			case 20:
				i = 32;
				break;

			case 21:
				i = 2;
				break;

			case 22:
				i = 36;
				break;

			case 23:
				i = 0;
				break;

			case 24:
				i = 50;
				break;

			case 25:
				i = 1;
				break;

			case 26:
				i = 3;
				break;

			case 27:
				i = 43;
				break;

			case 28:
				i = 12;
				break;

			case 29:
				i = 38;
				break;

			case 30:
				i = 31;
				break;

			case 31:
				i = 33;
				break;

			case 32:
				i = 29;
				break;

			case 33:
				i = 13;
				break;

			case 34:
				i = 59;
				break;

			case 35:
				i = 15;
				break;

			case 36:
				i = 48;
				break;

			case 37:
				i = 47;
				break;

			case 38:
				i = 46;
				break;

			case 39:
				i = 8;
				break;

			case 40:
				i = 57;
				break;

			case 41:
				i = 49;
				break;

			case 42:
				i = 62;
				break;

			case 43:
				i = 14;
				break;

			case 44:
				i = 37;
				break;

			case 45:
				i = 42;
				break;

			case 46:
				i = 27;
				break;

			case 47:
				i = 18;
				break;

			case 48:
				i = 52;
				break;

			case 49:
				i = 40;
				break;

			case 50:
				i = 56;
				break;

			case 51:
				i = 23;
				break;

			case 52:
				i = 20;
				break;

			case 53:
				i = 41;
				break;

			case 54:
				i = 22;
				break;

			case 55:
				i = 63;
				break;

			case 56:
				i = 51;
				break;

			case 57:
				i = 10;
				break;

			case 58:
				i = 44;
				break;

			case 59:
				i = 6;
				break;

			case 60:
				i = 60;
				break;

			case 61:
				i = 9;
				break;

			case 62:
				i = 7;
				break;

			default:
				i = 11;
				break;
		}
		// The chosen shift is subtracted from each key part below.
		i1 = i;
		int[] k = new int[6];
		// The low 42 bits hold six 7-bit key parts, bits 35 to 41 first down to bits 0 to 6 last;
		// each is reduced by the shift modulo 128, so a part of 10 with shift 45 gives 10 - 45 +
		// 128 = 93.
		for (i = 0; i < 6; i++)
		{
			int j = (int) (token >>> 7 * (5 - i) & 127L) - i1;
			if (j < 0)
				j += 128;
			k[i] = j;
		}

		decoded = ((String) loaded).toCharArray();
		// Characters are XORed with the key parts in turn, repeating every six characters; a key
		// part of zero ends decoding and leaves the rest of the text as stored.
		for (int n = 0; n < decoded.length; n++)
		{
			char c = (char) k[n % k.length];
			if (c == 0)
				break;
			decoded[n] ^= c;
		}

		// Storing the result marks the slot as decoded for every later call.
		names[index] = new String(decoded);
		return index;
	}

	/**
	 * T is inferred as an unchecked type at the call site, so any throwable leaves unwrapped; the
	 * RuntimeException return type only lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
	{
		throw (T) throwable;
	}

	private static MethodHandle bootstrapHandle()
	{
		// Cell 0 caches the handle to the static method with bootstrapType's shape, or the error
		// from finding it, and later calls reuse the cell.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null)
			try
			{
				// keep publishes only the first result for the cell, so concurrent first calls all
				// use the same handle.
				linkage = Linkage.keep(0, MethodHandles.lookup().findStatic(Linker6.class, "", bootstrapType()), null);
			}
			catch (ReflectiveOperationException error)
			{
				// Reflective failures become matching LinkageError subclasses and are cached, so
				// every later call rethrows the same error.
				linkage = Linkage.keep(0, null, Linkage.failure(error));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(0, null, error);
			}
		// get rethrows a cached error instead of returning.
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType()
	{
		// Parameters are the lookup, site, name, type and the collected arguments, returning
		// Object.
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}

	private static String lookupString(int arg, long token)
	{
		// Cell 1 caches a call site made by the handle from siteBootstrap with name $ and type
		// (int, long)String.
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null)
			try
			{
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				Object callSite = Linkage.site(siteBootstrap(), lookup, "$", stringType());
				linkage = Linkage.keep(1, callSite, null);
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(1, null, error);
			}
		try
		{
			CallSite callSite = (CallSite) linkage.get();
			MethodHandle target = callSite.getTarget();
			// invokeExact needs exactly int, long and String, which Linkage.site checked against
			// stringType when the site was made.
			return (String) target.invokeExact(arg, token);
		}
		catch (Throwable throwable)
		{
			// Any failure of the target is rethrown unchanged through pass.
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle siteBootstrap()
	{
		// Cell 2 caches the handle to the static method with siteBootstrapType's shape, shared by
		// lookupString and lookupString2.
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null)
			try
			{
				linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(Linker6.class, "", siteBootstrapType()), null);
			}
			catch (ReflectiveOperationException error)
			{
				linkage = Linkage.keep(2, null, Linkage.failure(error));
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(2, null, error);
			}
		return (MethodHandle) linkage.get();
	}

	private static MethodType siteBootstrapType()
	{
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType stringType()
	{
		return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	private static String lookupString2(int arg, long token)
	{
		// Works like lookupString but caches its own call site in cell 3, so each method links its
		// site separately.
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null)
			try
			{
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				Object callSite = Linkage.site(siteBootstrap(), lookup, "$", stringType());
				linkage = Linkage.keep(3, callSite, null);
			}
			catch (LinkageError error)
			{
				linkage = Linkage.keep(3, null, error);
			}
		try
		{
			CallSite callSite = (CallSite) linkage.get();
			MethodHandle target = callSite.getTarget();
			return (String) target.invokeExact(arg, token);
		}
		catch (Throwable throwable)
		{
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Holds either a value or a LinkageError for one lazily linked cell; both fields are final.
	 */
	private static final class Linkage
	{
		/**
		 * Four cells, 0 to 3, one per lazily linked handle or call site in the outer class.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int at, Object value, LinkageError error)
		{
			Linkage linkage = new Linkage(value, error);
			// compareAndSet succeeds only for the first caller; later callers drop their own
			// result and return the stored one, so a cell never changes once set.
			cells.compareAndSet(at, null, linkage);
			return cells.get(at);
		}

		Object get()
		{
			// A cached failure is thrown again on every use.
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle handle, Object... args)
		{
			try
			{
				// The arguments are the lookup, name and expected MethodType, so args[2] is the
				// type the site's target must have.
				Object value = handle.invokeWithArguments(args);
				if (!(value instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) value).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return value;
			}
			catch (Error error)
			{
				// Errors pass through as they are; any other throwable is wrapped in
				// BootstrapMethodError.
				throw error;
			}
			catch (Throwable throwable)
			{
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Requires at least two parameters with a Lookup first, runs the handle, then passes the
		 * result through an identity handle of the class in args[2], which casts it to that type.
		 */
		static Object constant(MethodHandle handle, Object... args)
		{
			try
			{
				MethodType type = handle.type();
				if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
				Object value = handle.invokeWithArguments(args);
				return identity.invoke(value);
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable throwable)
			{
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException throwable)
		{
			// A LinkageError cause is returned as is; otherwise IllegalAccessException,
			// NoSuchMethodException and NoSuchFieldException map to their Error counterparts, with
			// IncompatibleClassChangeError as the default.
			if (throwable.getCause() instanceof LinkageError)
				return (LinkageError) throwable.getCause();
			LinkageError error = new IncompatibleClassChangeError(throwable.getMessage());
			if (throwable instanceof IllegalAccessException)
				error = new IllegalAccessError(throwable.getMessage());
			if (throwable instanceof NoSuchMethodException)
				error = new NoSuchMethodError(throwable.getMessage());
			if (throwable instanceof NoSuchFieldException)
				error = new NoSuchFieldError(throwable.getMessage());
			// The cause is the original cause when there is one, otherwise the exception itself.
			error.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
			return error;
		}

		/**
		 * Throws its argument unchanged, checked or not, through the inferred type parameter.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
		{
			throw (T) throwable;
		}
	}
}
