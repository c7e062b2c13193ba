/*
 * Provides three float accessors, each built at construction from a name fetched through a lazily
 * linked call site, and exposes them through private instance getters and setters plus static
 * pass-through methods. Names and reflective members come from a constant pool addressed by packed
 * longs: str_offset decodes a slot once, and resolveClass36, resolveMethod40 and resolveField40
 * turn decoded text into Class, Method or Field objects that replace the slot's string.
 * bootstrapCallSite installs a self-relinking call site whose first invocation goes through
 * invokeBootstrap4, which resolves a handle from the trailing long argument and makes it the
 * permanent target. CallSiteLinkage caches linked handles and call sites, or their failures, in
 * five atomic cells.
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

public class ReflectiveFloatAccess extends DynamicLinker5
{
	/**
	 * Each accessor is created by the inherited newMethodRef from a fetched name and float.class;
	 * field initializers run after the super constructor call, so the fetch and link happen once
	 * per instance.
	 */
	private final Invoker primaryAccessor = newMethodRef(fetchString0(713, 318676547966233L),false,
			float.class);
	
	private final Invoker secondaryAccessor = newMethodRef(fetchString1(714, 318676547966233L),false,
			float.class);

	private final Invoker tertiaryAccessor = newMethodRef(fetchString2(715, 318676547966233L),false,
			float.class);

	private void setSecondary(Object obj, float x)
	{
		this.secondaryAccessor.setFloat(obj, x);
	}

	private float getSecondary(Object obj)
	{
		return this.secondaryAccessor.getFloat(obj);
	}

	private void setPrimary(Object obj, float f)
	{
		this.primaryAccessor.setFloat(obj, f);
	}

	private float getPrimary(Object obj)
	{
		return this.primaryAccessor.getFloat(obj);
	}

	private void setTertiary(Object obj, float f)
	{
		this.tertiaryAccessor.setFloat(obj, f);
	}

	private float getTertiary(Object obj)
	{
		return this.tertiaryAccessor.getFloat(obj);
	}

	public ReflectiveFloatAccess()
	{
		super(LinkConfig.FLOAT_ACCESS);
	}

	/**
	 * The static Via methods take the instance explicitly so package code can reach the private
	 * accessors without an instance method call.
	 */
	static void setPrimaryVia(ReflectiveFloatAccess ReflectiveFloatAccess, Object obj, float x)
	{
		ReflectiveFloatAccess.setPrimary(obj, x);
	}

	static float getPrimaryVia(ReflectiveFloatAccess ReflectiveFloatAccess, Object obj)
	{
		return ReflectiveFloatAccess.getPrimary(obj);
	}

	static void setSecondaryVia(ReflectiveFloatAccess ReflectiveFloatAccess, Object obj, float x)
	{
		ReflectiveFloatAccess.setSecondary(obj, x);
	}

	static float getSecondaryVia(ReflectiveFloatAccess ReflectiveFloatAccess, Object obj)
	{
		return ReflectiveFloatAccess.getSecondary(obj);
	}

	static void setTertiaryVia(ReflectiveFloatAccess ReflectiveFloatAccess, Object obj, float x)
	{
		ReflectiveFloatAccess.setTertiary(obj, x);
	}

	static float getTertiaryVia(ReflectiveFloatAccess ReflectiveFloatAccess, Object obj)
	{
		return ReflectiveFloatAccess.getTertiary(obj);
	}

	/**
	 * Parallel five-slot arrays: constants holds either undecoded text or the resolved Class,
	 * Method or Field for a slot, and decoded holds that slot's decoded text once str_offset has
	 * run.
	 */
	private static final Object constants[]=new Object[5];
	private static final String decoded[]=new String[5];

	/**
	 * Must run before any str_offset call, since every resolver reads constants by slot index.
	 */
	static
	{
		initConstants();
	}

	// Fills the constant pool; slot 1 is already resolved to int.class.
	private static void initConstants()
	{
		constants[0] = "";
		constants[1] = int.class;
		decoded[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";
	}

	// Decodes the packed string entry once, caches it and returns its slot.
	private static int str_offset(long u)
	{
		
		// The top 18 bits of u select the slot; a slot that is already decoded, or that holds a
		// non-String, returns at once, so each string is decoded at most once.
		int ix=(int)(u>>>46);
		if (decoded[ix]!=null) return ix;
		Object c = constants[ix];
		int shift_unit = 0;
		if (c instanceof String)
		{
			// Bits 42 to 47 of u pick an offset from a fixed 64-entry table; any value outside 0
			// to 62 falls to the default.
			switch((int)((u >>> 42) & 63))
			{
			case 0: shift_unit=38;break;
			case 1: shift_unit=54;break;
			case 2: shift_unit=14;break;
			case 3: shift_unit=37;break;
			case 4: shift_unit=0;break;
			case 5: shift_unit=61;break;
			case 6: shift_unit=29;break;
			case 7: shift_unit=1;break;
			case 8: shift_unit=59;break;
			case 9: shift_unit=9;break;
			case 10: shift_unit=34;break;
			case 11: shift_unit=5;break;
			case 12: shift_unit=41;break;
			case 13: shift_unit=58;break;
			case 14: shift_unit=6;break;
			case 15: shift_unit=24;break;
			case 16: shift_unit=16;break;
			case 17: shift_unit=46;break;
			case 18: shift_unit=28;break;
			case 19: shift_unit=26;break;
			case 20: shift_unit=45;break;
			case 21: shift_unit=56;break;
			case 22: shift_unit=18;break;
			case 23: shift_unit=8;break;
			case 24: shift_unit=47;break;
			case 25: shift_unit=23;break;
			case 26: shift_unit=19;break;
			case 27: shift_unit=49;break;
			case 28: shift_unit=3;break;
			case 29: shift_unit=51;break;
			case 30: shift_unit=17;break;
			case 31: shift_unit=13;break;
			case 32: shift_unit=2;break;
			case 33: shift_unit=44;break;
			case 34: shift_unit=36;break;
			case 35: shift_unit=52;break;
			case 36: shift_unit=27;break;
			case 37: shift_unit=39;break;
			case 38: shift_unit=4;break;
			case 39: shift_unit=57;break;
			case 40: shift_unit=11;break;
			case 41: shift_unit=12;break;
			case 42: shift_unit=43;break;
			case 43: shift_unit=21;break;
			case 44: shift_unit=25;break;
			case 45: shift_unit=30;break;
			case 46: shift_unit=62;break;
			case 47: shift_unit=10;break;
			case 48: shift_unit=20;break;
			case 49: shift_unit=40;break;
			case 50: shift_unit=35;break;
			case 51: shift_unit=48;break;
			case 52: shift_unit=31;break;
			case 53: shift_unit=63;break;
			case 54: shift_unit=33;break;
			case 55: shift_unit=7;break;
			case 56: shift_unit=60;break;
			case 57: shift_unit=15;break;
			case 58: shift_unit=50;break;
			case 59: shift_unit=42;break;
			case 60: shift_unit=22;break;
			case 61: shift_unit=53;break;
			case 62: shift_unit=32;break;
			default: shift_unit=55;break;
			}
		}
		else return ix;

		// Bits 0 to 41 hold six 7-bit digits, most significant first; each has the offset
		// subtracted modulo 128, for example a digit of 3 with an offset of 5 gives 126.
		int shift[]=new int[6];
		
		for (int i=0;i<6;i++)
		{
			int digit = (int)((u >>> (7*(5-i)))&127);
			digit-=shift_unit;
			if (digit<0) digit+=128;
			shift[i] = digit;
		}
		
		char[] buf = ((String)c).toCharArray();
		// The six keys repeat every six characters and are XORed into the text; a zero key stops
		// decoding, leaving the remaining characters unchanged.
		for (int i=0;i<buf.length;i++)
		{
			int key = shift[i%shift.length];
			if (key==0) break;
			buf[i] ^= key;
		}
		decoded[ix] = new String(buf);
		return ix;
	}

	/**
	 * Searches the class's own declared methods first, then recurses depth-first through its
	 * interfaces, returning the first match or null.
	 */
	private static Method findMethod7(Class clazz, String name, Class return_type, int n_args,
			Class[] arg_types)
	{
		Method method;
		if ((method = findDeclaredMethod(clazz, name, return_type, n_args, arg_types)) != null)
			return method;
		Class[] interfaces;
		if ((interfaces = clazz.getInterfaces()) != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				if ((method = findMethod7(interfaces[i], name, return_type, n_args, arg_types)) != null)
					return method;
			}
		}
		return null;
	}

	/**
	 * Matches by name, identical return type and identical parameter types in order, with no
	 * subtype widening; the first match in getDeclaredMethods order wins.
	 */
	private static Method findDeclaredMethod(Class clazz, String name, Class return_type, int n_args,
			Class[] arg_types)
	{
		for (Method method : clazz.getDeclaredMethods())
		{
			if (method.getName().equals(name))
			{
				if (method.getReturnType() == return_type)
				{
					Class[] parameterTypes = method.getParameterTypes();
					if (parameterTypes.length == n_args)
					{
						int i = 0;
						while (i < n_args)
						{
							if (parameterTypes[i] != arg_types[i])
							{
								break;
							}
							i++;
						}
						if (i >= n_args)
							return method;
					}
					continue;
				}
			}
		}
		return null;
	}

	/**
	 * Loads the class named by the decoded slot and stores the Class back into constants, so later
	 * calls return it directly; a slot already holding a Class, such as slot 1 with int.class,
	 * skips loading.
	 */
	private static Class resolveClass36(long handle)
	{
		Class clazz = null;
		int offset = str_offset(handle);
		Object obj = constants[offset];
		try
		{
			if ((obj instanceof String))
			{
				constants[offset] = clazz = Class.forName(decoded[offset]);
				return clazz;
			}
		}
		catch (Exception e)
		{
			// Any loading failure is rethrown unchecked, carrying only the original exception's
			// text.
			throw new RuntimeException(e.toString());
		}
		clazz = (Class) obj;
		return clazz;
	}

	// The first character of the name selects which kind of member handle is built.
	private static MethodHandle resolveHandle24(MethodHandles.Lookup lookup, MutableCallSite callsite,
			String name, MethodType type, long handle)
	{
		Object resolved = null;
		// The name's first character decides the member kind: 227, 97, 197 and 244 resolve a
		// field; any other value resolves a method.
		char stub = name.charAt(0);
		Field field = null;
		Method method = null;
		try
		{
			switch (stub)
			{
				case 227:
				case 97:
				case 197:
				case 244:
					field = resolveField40(handle);
					break;
				default:
					method = resolveMethod40(handle);
					break;
			}
			if (field != null)
			{
				Class clazz = field.getDeclaringClass();
				String field_name = field.getName();
				Class fc = field.getType();
				// For fields, 227 builds an instance getter, 97 an instance setter, 197 a static
				// getter, and any other field code a static setter.
				switch (stub)
				{
					case 227:
						resolved = lookup.findGetter(clazz, field_name, fc);
						break;
					case 97:
						resolved = lookup.findSetter(clazz, field_name, fc);
						break;
					case 197:
						resolved = lookup.findStaticGetter(clazz, field_name, fc);
						break;
					default:
						resolved = lookup.findStaticSetter(clazz, field_name, fc);
						break;
				}
			}
			else
			{
				Class clazz = method.getDeclaringClass();
				String method_name = method.getName();
				Class rt = method.getReturnType();
				Class[] at = method.getParameterTypes();
				MethodType mt = MethodType.methodType(rt, at);
				// For methods, 193 builds a virtual handle, 120 a static one, and any other code a
				// special handle with the declaring class as caller.
				switch (stub)
				{
					case 193:
						resolved = lookup.findVirtual(clazz, method_name, mt);
						break;
					case 120:
						resolved = lookup.findStatic(clazz, method_name, mt);
						break;
					default: {
						resolved = lookup.findSpecial(clazz, method_name, mt, clazz);
					}
				}
			}
			// The call-site type carries a trailing long handle the member does not take, so that
			// last parameter is dropped and the handle matches the site's arity.
			return MethodHandles.dropArguments((MethodHandle) resolved, 
					type.parameterCount()-1,
					long.class);
		}
		catch (Exception ex)
		{
			// The message names the exception class, the field or method if one was resolved, and
			// the exception text.
			StringBuilder weh = new StringBuilder();
			weh.append(ex.getClass().getName());
			weh.append(" : ");
			weh.append((field!=null)?field.toString():(method!=null)?method.toString():" null ");
			weh.append(" : ");
			weh.append(ex.toString());
			throw new RuntimeException(weh.toString());
		}
	}

	/**
	 * Looks in the class's declared fields, then depth-first through its interfaces, returning
	 * null when nothing matches.
	 */
	private static Field findField(Class clazz, String name, Class field_type)
	{
		Field field;
		if ((field = findDeclaredField36(clazz, name, field_type)) != null)
			return field;
		Class[] interfaces;
		if ((interfaces = clazz.getInterfaces()) != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				if ((field = findField(interfaces[i], name, field_type)) != null)
					return field;
			}
		}
		return null;
	}

	/**
	 * A field matches only on exact name and identical type.
	 */
	private static Field findDeclaredField36(Class clazz, String name, Class field_type)
	{
		for (Field field : clazz.getDeclaredFields())
		{
			if (field.getName().equals(name))
			{
				if (field.getType() == field_type)
					return field;
			}
		}
		return null;
	}

	/**
	 * The decoded text uses character 8 as a separator: a base-36 owner handle, the method name,
	 * then type handles each followed by a separator, the last of which is the return type.
	 */
	private static Method resolveMethod40(long handle)
	{
		int offset = str_offset(handle);
		Object obj = constants[offset];
		Class owner;
		if ((obj instanceof String))
		{
			String s = decoded[offset];
			int ix = s.indexOf(8);
			long l = Long.parseLong(s.substring(0, ix), 36);
			owner = resolveClass36(l);
			int index_b = s.indexOf(8, ix + 1);
			String name = s.substring(ix + 1, index_b);
			int arity = -1;
			ix = index_b;
			// Counts the separators after the name: text like owner, name, A, R with a separator
			// after each of A and R gives arity 2, so ac is 1 argument.
			do
			{
				++arity;
				++ix;
			}
			while ((ix = s.indexOf(8,ix))>-1);
			int ac = arity - 1;
			Class[] arg_types = new Class[ac];
			Class return_type = null;
			ix = index_b + 1;
			// Every parsed type passes through return_type, so after the loop it holds the last
			// one, while the first ac also fill arg_types.
			for (int i = 0; i < arity; i++)
			{
				index_b = s.indexOf(8, ix);
				l = Long.parseLong(s.substring(ix, index_b), 36);
				return_type = resolveClass36(l);
				if (i < ac)
					arg_types[i] = return_type;
				ix = index_b + 1;
			}
			Class clazz = owner;
			// A hit in the owner itself is cached in constants so the next call for this slot
			// returns the Method directly.
			Method method = findDeclaredMethod(clazz, name, return_type, ac, arg_types);
			if (method != null)
			{
				constants[offset] = method;
				return method;
			}
			// Walks up the superclass chain checking declared methods; when getSuperclass yields
			// null, the class from a fixed handle is substituted and the walk ends.
			while (true)
			{
				if (!clazz.getName().equals("java.lang.Object"))
				{
					if ((clazz = clazz.getSuperclass()) == null)
					{
						clazz = resolveClass36(213867040496272L);
						break;
					}
					method = findDeclaredMethod(clazz, name, return_type, ac, arg_types);
					if (method != null)
					{
						constants[offset] = method;
						return method;
					}
					continue;
				}
				break;
			}
			// Failing that, restarts at the owner and searches the interfaces of each class up the
			// chain, ending once java.lang.Object has been checked.
			clazz = owner;
			while (true)
			{
				Class[] interfaces;
				if ((interfaces = clazz.getInterfaces()) != null)
				{
					for (int i = 0; i < interfaces.length; i++)
					{
						if ((method = findMethod7(interfaces[i], name, return_type, ac, arg_types)) != null)
						{
							constants[offset] = method;
							return method;
						}
					}
				}
				if (!clazz.getName().equals("java.lang.Object"))
				{
					if ((clazz = clazz.getSuperclass()) == null)
						clazz = resolveClass36(213867040496272L);
				}
				else
					break;
			}
			// No match anywhere is reported as an unchecked exception whose message spells out
			// owner, return type, name and argument types.
			StringBuffer weh = new StringBuffer();
			weh.append("NoSuchMethodException in ");
			weh.append(owner.getName());
			weh.append(' ');
			weh.append(return_type.getName());
			weh.append(' ');
			weh.append(name);
			weh.append('(');
			for (int i = 0; i < ac; i++)
			{
				weh.append(arg_types[i].getName());
				if (i + 1 < ac)
					weh.append(", ");
			}
			weh.append(')');
			throw new RuntimeException(weh.toString());
		}
		else
			return (Method) obj;
	}

	/**
	 * The decoded text is owner handle, field name and field type handle separated by character 8,
	 * with the type running to the end of the text.
	 */
	private static Field resolveField40(long handle)
	{
		int offset = str_offset(handle);
		Object obj = constants[offset];
		Class clazz, owner;
		if ((obj instanceof String))
		{
			
			String s = decoded[offset];
			
			String name;
			int ix = s.indexOf(8), index_b;
			long l = Long.parseLong(s.substring(0, ix), 36);
			owner = resolveClass36(l);
			index_b = s.indexOf(8, ix + 1);
			name = s.substring(ix + 1, index_b);
			ix = index_b + 1;
			l = Long.parseLong(s.substring(ix), 36);
			Class field_type = resolveClass36(l);
			clazz = owner;
			
			// For each class up the chain it checks declared fields, then interfaces, caching the
			// first Field found in constants; the loop stops after java.lang.Object.
			while (true)
			{
				Field field = findDeclaredField36(clazz, name, field_type);
				if (field != null)
				{
					constants[offset] = field;
					return field;
				}
				Class[] interfaces;
				if ((interfaces = clazz.getInterfaces()) != null)
				{
					for (int i = 0; i < interfaces.length; i++)
					{
						if ((field = findField(interfaces[i], name, field_type)) != null)
						{
							constants[offset] = field;
							return field;
						}
					}
				}
				if (!clazz.getName().equals("java.lang.Object"))
				{
					if ((clazz = clazz.getSuperclass()) == null)
						clazz = resolveClass36(213867040496272L);
				}
				else
					break;
			}
			StringBuffer weh = new StringBuffer();
			weh.append("NoSuchFieldException in ");
			weh.append(owner.getName());
			weh.append(' ');
			weh.append(field_type.getName());
			weh.append(' ');
			weh.append(name);
			throw new RuntimeException(weh.toString());
		}
		else
			return (Field) obj;
	}

	/**
	 * The site's first target collects all arguments into an Object array and calls
	 * invokeBootstrap4 with lookup, site, name and type bound in front, then casts back to the
	 * site's type.
	 */
	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type)
	{
		MutableCallSite callsite = new MutableCallSite(type);
		try
		{
			callsite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
					invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup,
					callsite, name, type), type));
			return callsite;
		}
		catch (Exception ex)
		{
			StringBuilder weh = new StringBuilder();
			weh.append("");
			weh.append(" : ");
			weh.append(name);
			weh.append(" : ");
			weh.append(type.toString());
			throw new RuntimeException(weh.toString(), ex);
		}
	}

	private static Object invokeBootstrap4(MethodHandles.Lookup lookup, MutableCallSite callsite,
			String name, MethodType type, Object[] varargs)
	{
		try
		{
			// The trailing argument is the packed long that names the member to resolve.
			Long l = (Long) varargs[varargs.length - 1];
			MethodHandle mh = resolveHandle24(lookup, callsite, name, type, l.longValue());
			// Relinking first means later calls go straight to the resolved handle; this call
			// still runs it by spreading the collected arguments, whose trailing long is then
			// dropped.
			callsite.setTarget(MethodHandles.explicitCastArguments(mh, type));
			mh=mh.asSpreader(Object[].class, varargs.length);
			return mh.invoke(varargs);
		}
		catch (Throwable th)
		{
			throw rethrowUnchecked(th);
		}
	}

	/**
	 * Throwing through an erased type parameter lets checked throwables escape unwrapped;
	 * returning RuntimeException lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T
	{
		throw (T) th;
	}

	/**
	 * Cell 4 caches the handle to invokeBootstrap4's shape, or the LinkageError from finding it,
	 * so the lookup runs once.
	 */
	private static MethodHandle invokeBootstrapHandle()
	{
		CallSiteLinkage link = CallSiteLinkage.cells.get(4);
		if (link == null)
		{
			try
			{
				link = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(ReflectiveFloatAccess.class, "", invokeBootstrapType()), null);
			}
			catch (ReflectiveOperationException e)
			{
				link = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(e));
			}
			catch (LinkageError err)
			{
				link = CallSiteLinkage.keep(4, null, err);
			}
		}
		return (MethodHandle) link.get();
	}

	private static MethodType invokeBootstrapType()
	{
		Class[] parameters = new Class[5];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = MutableCallSite.class;
		parameters[2] = String.class;
		parameters[3] = MethodType.class;
		parameters[4] = Object[].class;
		return MethodType.methodType(Object.class, parameters);
	}

		
	/**
	 * Links a call site through the cached bootstrap on first use and caches it in cell 0, then
	 * calls its target with the exact int and long types; fetchString1 and fetchString2 do the
	 * same with cells 2 and 3.
	 */
	private static String fetchString0(int i,long u)
	{
		CallSiteLinkage cachedSite = CallSiteLinkage.cells.get(0);
		if (cachedSite == null)
		{
			try
			{
				cachedSite = CallSiteLinkage.keep(0, CallSiteLinkage.site(
					stringBootstrap(), MethodHandles.lookup(), "", stringType()),null);
			}
			catch (LinkageError err)
			{
				cachedSite = CallSiteLinkage.keep(0, null, err);
			}
		}
		try
		{
			return (String)((CallSite)cachedSite.get()).getTarget().invokeExact(i,u);
		}
		catch (Throwable th)
		{
			// Whatever the target throws is rethrown unchanged.
			throw CallSiteLinkage.pass(th);
		}
	}	

	private static MethodHandle stringBootstrap()
	{
		CallSiteLinkage link = CallSiteLinkage.cells.get(1);
		if (link == null)
		{
			try
			{
				link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveFloatAccess.class, "", bootstrapType()), null);
			}
			catch (ReflectiveOperationException e)
			{
				link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
			}
			catch (LinkageError err)
			{
				link = CallSiteLinkage.keep(1, null, err);
			}
		}
		return (MethodHandle) link.get();
	}

	private static MethodType bootstrapType()
	{
		Class[] parameters = new Class[3];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, parameters);
	}
	
	private static MethodType stringType()
	{
		Class[] parameters = new Class[2];
		parameters[0] = int.class;
		parameters[1] = long.class;
		return MethodType.methodType(String.class, parameters);
	}
		
	private static String fetchString1(int i,long u)
	{
		CallSiteLinkage cachedSite = CallSiteLinkage.cells.get(2);
		if (cachedSite == null)
		{
			try
			{
				cachedSite = CallSiteLinkage.keep(2, CallSiteLinkage.site(
					stringBootstrap(), MethodHandles.lookup(), "", stringType()),null);
			}
			catch (LinkageError err)
			{
				cachedSite = CallSiteLinkage.keep(2, null, err);
			}
		}
		try
		{
			return (String)((CallSite)cachedSite.get()).getTarget().invokeExact(i,u);
		}
		catch (Throwable th)
		{
			throw CallSiteLinkage.pass(th);
		}
	}
		
	private static String fetchString2(int i,long u)
	{
		CallSiteLinkage cachedSite = CallSiteLinkage.cells.get(3);
		if (cachedSite == null)
		{
			try
			{
				cachedSite = CallSiteLinkage.keep(3, CallSiteLinkage.site(
					stringBootstrap(), MethodHandles.lookup(), "", stringType()),null);
			}
			catch (LinkageError err)
			{
				cachedSite = CallSiteLinkage.keep(3, null, err);
			}
		}
		try
		{
			return (String)((CallSite)cachedSite.get()).getTarget().invokeExact(i,u);
		}
		catch (Throwable th)
		{
			throw CallSiteLinkage.pass(th);
		}
	}
	
	/**
	 * Holds either a linked value or the LinkageError from linking it; get rethrows the stored
	 * error, so a failed link fails the same way on every later use.
	 */
	private static final class CallSiteLinkage
	{
		final Object value;
	
		final LinkageError error;
	
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);
	
		CallSiteLinkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first value stored at an index sticks; a thread losing the compareAndSet race
		 * gets the winner's entry, so all callers share one result.
		 */
		static CallSiteLinkage keep(int index, Object value, LinkageError error)
		{
			CallSiteLinkage fresh = new CallSiteLinkage(value, error);
			cells.compareAndSet(index, null, fresh);
			return (CallSiteLinkage) cells.get(index);
		}

		Object get()
		{
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		/**
		 * args[2] must be the expected MethodType, and the bootstrap's result must be a CallSite
		 * whose target has exactly that type; Errors pass through and other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args)
		{
			Object result;
			try
			{
				result = bootstrap.invokeWithArguments(args);
				
				if (!(result instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return result;
			}
			catch (Error err)
			{
				throw err;
			}
			catch (Throwable th)
			{
				throw new BootstrapMethodError(th);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters whose first is a Lookup, and casts the
		 * result to the class in args[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap, Object... args)
		{
			Object result;
			try
			{
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
				{
					throw new BootstrapMethodError();
				}
				result = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class) args[2]).invoke(result);
			}
			catch (Error err)
			{
				throw err;
			}
			catch (Throwable th)
			{
				throw new BootstrapMethodError(th);
			}
		}

		/**
		 * Maps reflective exceptions to matching LinkageError subclasses, defaulting to
		 * IncompatibleClassChangeError, and returns an existing LinkageError cause directly.
		 */
		static LinkageError failure(ReflectiveOperationException ex)
		{
			LinkageError err;
			if ((ex.getCause() instanceof LinkageError))
				return (LinkageError) ex.getCause();
			err = new IncompatibleClassChangeError(ex.getMessage());
			if ((ex instanceof IllegalAccessException))
				err = new IllegalAccessError(ex.getMessage());
			if ((ex instanceof NoSuchMethodException))
				err = new NoSuchMethodError(ex.getMessage());
			if ((ex instanceof NoSuchFieldException))
				err = new NoSuchFieldError(ex.getMessage());
			err.initCause(ex.getCause() == null ? ex : ex.getCause());
			return err;
		}

		static <T extends Throwable> RuntimeException pass(Throwable th) throws T
		{
			throw (T) th;
		}
	}
	
}
