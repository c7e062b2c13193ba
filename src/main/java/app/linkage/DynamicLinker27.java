/*
 * Fills a text element with a label for a setting's index, and links the member accesses it relies
 * on at run time. report picks one of two text lookups by the index's sign, and each lookup
 * reaches a call site made once through bootstrap and kept in a CallLinkage cell. The first call
 * through such a site enters invokeLinked. It reads a packed long key from the trailing argument
 * and turns it into a Field or Method with decodeEntry and the resolve helpers. It then relinks
 * the site and completes the call. The static strings and cache arrays share slot indices, and a
 * cache slot starts as a spec or a Class before it is overwritten with the resolved member.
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

class DynamicLinker27
	implements Handler
{
	final TextElement out;
	/**
	 * Holds the decoded text for each slot; a non-null entry tells decodeEntry that the slot is
	 * already done.
	 */
	private static final String[] strings;
	final SettingsPanel session;
	/**
	 * Shared by all resolvers: a String here means the slot is still unresolved, otherwise it
	 * holds the Class, Field or Method found for it and is returned directly.
	 */
	private static final Object[] cache = new Object[5];
	final ConfigValue source;
	
	static
	{
		// Allocated before initStrings runs, because initStrings writes into it.
		strings = new String[5];
		initStrings();
	}
	
	/**
	 * Searches depth first: the owner's own fields, then each superinterface in declared order,
	 * recursing into their parents. The first match on both name and exact type wins, and null
	 * means none. Superclasses are not searched here; resolveField walks those.
	 */
	private static Field findField(Class owner, final String name, final Class type)
	{
		Field field = findDeclaredField(owner, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				Field fieldDecl = findField(interfaces[i], name, type);
				if (fieldDecl != null) {
					return fieldDecl;
				}
			}
		}
		return null;
	}
	
	
	@Override
	public void report(Event5 event)
	{
		// A non-negative index is named by KeyCodeTable and a negative one by IndexNamer, each
		// after a label from its own text lookup.
		if (source.getIndex() >= 0)
		{
			out.setText(lookupTextB(1589, 338774224348086L) + KeyCodeTable.keyName(source.getIndex()));
		}
		else
		{
			out.setText(lookupText(1588, 338774224348086L) + IndexNamer.name(source.getIndex()));
		}
	}
	
	
	// Decodes the table entry selected by the upper bits of raw, using the lower bits as XOR key material.
	private static int decodeEntry(long raw)
	{
		// The top 18 bits pick the slot. A slot already present in strings is returned at once, so
		// each spec is decoded at most once.
		int index = (int)(raw >>> 46);
		if (strings[index] != null) {
			return index;
		}
		Object entry = cache[index];
		if ((entry instanceof String))
		{
			char[] chars = ((String)entry).toCharArray();
			
			int shift = 0;
			// Bits 42 to 47 give a selector from 0 to 63, which is mapped to a shift; selector 63
			// takes the default.
			switch ((int)(raw >>> 42 & 63L))
			{
			case 0: 
				shift = 11;
				break;
			case 1: 
				shift = 20;
				break;
			case 2: 
				shift = 27;
				break;
			case 3: 
				shift = 5;
				break;
			case 4: 
				shift = 34;
				break;
			case 5: 
				shift = 24;
				break;
			case 6: 
				shift = 26;
				break;
			case 7: 
				shift = 50;
				break;
			case 8: 
				shift = 40;
				break;
			case 9: 
				shift = 42;
				break;
			case 10: 
				shift = 33;
				break;
			case 11: 
				shift = 41;
				break;
			case 12: 
				shift = 9;
				break;
			case 13: 
				shift = 62;
				break;
			case 14: 
				shift = 25;
				break;
			case 15: 
				shift = 21;
				break;
			case 16: 
				shift = 51;
				break;
			case 17: 
				shift = 47;
				break;
			case 18: 
				shift = 54;
				break;
			case 19: 
				shift = 46;
				break;
			case 20: 
				shift = 45;
				break;
			case 21: 
				shift = 19;
				break;
			case 22: 
				shift = 53;
				break;
			case 23: 
				shift = 44;
				break;
			case 24: 
				shift = 8;
				break;
			case 25: 
				shift = 57;
				break;
			case 26: 
				shift = 17;
				break;
			case 27: 
				shift = 60;
				break;
			case 28: 
				shift = 13;
				break;
			case 29: 
				shift = 43;
				break;
			case 30: 
				shift = 23;
				break;
			case 31: 
				shift = 39;
				break;
			case 32: 
				shift = 0;
				break;
			case 33: 
				shift = 4;
				break;
			case 34: 
				shift = 6;
				break;
			case 35: 
				shift = 55;
				break;
			case 36: 
				shift = 16;
				break;
			case 37: 
				shift = 32;
				break;
			case 38: 
				shift = 28;
				break;
			case 39: 
				shift = 63;
				break;
			case 40: 
				shift = 2;
				break;
			case 41: 
				shift = 30;
				break;
			case 42: 
				shift = 59;
				break;
			case 43: 
				shift = 56;
				break;
			case 44: 
				shift = 22;
				break;
			case 45: 
				shift = 49;
				break;
			case 46: 
				shift = 36;
				break;
			case 47: 
				shift = 10;
				break;
			case 48: 
				shift = 61;
				break;
			case 49: 
				shift = 35;
				break;
			case 50: 
				shift = 58;
				break;
			case 51: 
				shift = 48;
				break;
			case 52: 
				shift = 1;
				break;
			case 53: 
				shift = 18;
				break;
			case 54: 
				shift = 12;
				break;
			case 55: 
				shift = 31;
				break;
			case 56: 
				shift = 15;
				break;
			case 57: 
				shift = 29;
				break;
			case 58: 
				shift = 37;
				break;
			case 59: 
				shift = 52;
				break;
			case 60: 
				shift = 14;
				break;
			case 61: 
				shift = 3;
				break;
			case 62: 
				shift = 38;
				break;
			default: 
				shift = 7;
			}
			int[] keys = new int[6];
			// Six 7-bit groups from bits 0 to 41 become the keys in reverse order: keys[5] comes
			// from bits 0 to 6 and keys[0] from bits 35 to 41. Each group has the shift subtracted
			// modulo 128, so a group of 3 with shift 11 gives 3 - 11 = -8, which wraps to 120.
			for (int i = keys.length; i > 0; i--)
			{
				int value = (int)(raw >>> 7 * (6 - i) & 0x7F);
				value -= shift;
				// A single add of 128 is enough, because a group is at most 127 and the shift at
				// most 63, so the difference is never below -63.
				if (value < 0) {
					value += 128;
				}
				keys[(i - 1)] = value;
			}
			// The keys repeat every six characters. The first zero key ends decoding and leaves
			// the remaining characters unchanged.
			for (int i = 0; i < chars.length; i++)
			{
				int key = keys[(i % keys.length)];
				if (key == 0) {
					break;
				}
				chars[i] ^= key;
			}
			strings[index] = new String(chars);
			return index;
		}
		// A slot that already holds a Class or a resolved member has nothing to decode, and
		// strings is left untouched for it.
		return index;
	}
	
	/**
	 * The spec lists the owner, the name, then the parameter types and finally the return type,
	 * each item ended by a char 8 separator. The owner and the types are base-36 packed keys that
	 * go back through resolveClass. The found Method replaces the spec in cache.
	 */
	private static Method resolveMethod(long raw)
	{
		int index = decodeEntry(raw);
		Object entry = cache[index];
		if ((entry instanceof String))
		{
			String spec = strings[index];
			
			int colon = spec.indexOf(8);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, colon), 36));
			colon++;
			
			int next = spec.indexOf(8, colon);
			String methodName = spec.substring(colon, next);
			// Counts the separators from the one after the name. With two type items the loop runs
			// three times and leaves paramCount at 2, meaning one parameter plus the return type,
			// which is why paramTypes gets paramCount - 1 slots.
			int paramCount = -1;
			int cursor = next;
			do
			{
				paramCount++;
				cursor++;
			}
			while ((cursor = spec.indexOf(8, cursor)) > -1);
			Class[] paramTypes = new Class[paramCount - 1];
			Class returnType = null;
			colon = next + 1;
			for (int j = 0; j < paramCount; j++)
			{
				next = spec.indexOf(8, colon);
				Class type = resolveClass(Long.parseLong(spec.substring(colon, next), 36));
				if (j < paramTypes.length) {
					paramTypes[j] = type;
				} else {
					returnType = type;
				}
				colon = next + 1;
			}
			int methodCount = paramTypes.length;
			Class current = owner;
			// First pass: the declared methods of the owner and of each superclass up to Object,
			// with exact return and parameter types. Where getSuperclass gives null, a fallback
			// class is resolved from a fixed packed key and the pass stops.
			while (true)
			{
				Method method = findDeclaredMethod(current, methodName, returnType, methodCount, paramTypes);
				if (method != null)
				{
					cache[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				if (current == null)
				{
					resolveClass(255533584363775L);
					break;
				}
			}
			
			// Second pass: the superinterfaces of each class in the same chain, searched
			// recursively. Here a null superclass is replaced by the fallback class and the walk
			// continues.
			current = owner;
			while (true)
			{
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++)
					{
						Method methodDecl = findMethodInInterfaces(interfaces[i], methodName, returnType, methodCount, paramTypes);
						if (methodDecl != null)
						{
							cache[index] = methodDecl;
							return methodDecl;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass(255533584363775L);
				}
			}
			
			// Neither pass found a match; the message lists the owner, the return type, the name
			// and the parameter types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName);
			sb.append('(');
			for (int i = 0; i < paramTypes.length; i++)
			{
				sb.append(paramTypes[i].getName());
				if (i + 1 < paramTypes.length) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method)entry;
	}
	
	/**
	 * Serves as the first target of a call site, with args holding the caller's arguments and a
	 * packed long key last. The site is relinked to the resolved handle, so later calls skip this
	 * method. The current call is then finished by spreading args into that handle, which ignores
	 * the key. Any throwable is rethrown unchanged.
	 */
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String token, MethodType type, Object[] args)
	{
		try
		{
			MethodHandle handle = createHandle(lookup, site, token, type, ((Long)args[(args.length - 1)]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			
			handle = handle.asSpreader(Object[].class, args.length);
			return handle.invoke(args);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * The spec holds the owner and the name, each ended by char 8, then the field type running to
	 * the end. At each class from the owner upward, its own fields are checked and then its
	 * superinterfaces. Reaching Object without a match throws, and a null superclass is replaced
	 * by the fallback class.
	 */
	private static Field resolveField(long raw)
	{
		int index = decodeEntry(raw);
		Object entry = cache[index];
		if (!(entry instanceof String)) {
			return (Field)entry;
		}
		String spec = strings[index];
		int colon = spec.indexOf(8);
		Class owner = resolveClass(Long.parseLong(spec.substring(0, colon), 36));
		colon++;
		int next = spec.indexOf(8, colon);
		String fieldName = spec.substring(colon, next);
		next++;
		Class fieldType = resolveClass(Long.parseLong(spec.substring(next), 36));
		Class current = owner;
		while (true)
		{
			Field field = findDeclaredField(current, fieldName, fieldType);
			if (field != null)
			{
				cache[index] = field;
				return field;
			}
			Class[] interfaces = current.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; i++)
				{
					Field fieldDecl = findField(interfaces[i], fieldName, fieldType);
					if (fieldDecl != null)
					{
						cache[index] = fieldDecl;
						return fieldDecl;
					}
				}
			}
			if (current.getName().equals("java.lang.Object"))
			{
				StringBuffer sb = new StringBuffer();
				sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
				throw new RuntimeException(sb.toString());
			}
			current = current.getSuperclass();
			if (current == null) {
				current = resolveClass(255533584363775L);
			}
		}
	}
	
	/**
	 * Searches in the same depth-first order as findField, but for methods, with exact signature
	 * matching.
	 */
	private static Method findMethodInInterfaces(Class owner, String methodName, Class returnType, int paramCount, Class[] paramTypes) {
		Method method = findDeclaredMethod(owner, methodName, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				Method methodDecl = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, paramTypes);
				if (methodDecl != null) {
					return methodDecl;
				}
			}
		}
		return null;
	}
	
	/**
	 * A String slot is loaded with Class.forName on its decoded name and replaced in cache by the
	 * Class. Any failure is rethrown carrying only the message text. A slot that already holds a
	 * Class, such as slot 1, is returned without a lookup.
	 */
	private static Class resolveClass(long raw) {
		int index = decodeEntry(raw);
		
		Object entry = cache[index];
		Class cls;
		try
		{
			if ((entry instanceof String))
			{
				cls = Class.forName(strings[index]);
				cache[index] = cls;
				return cls;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
		cls = (Class)entry;
		return cls;
	}
	
	/**
	 * The site's first target collects every call argument into an Object[] and passes it to
	 * invokeLinked, with lookup, site, token and type bound in front. explicitCastArguments fits
	 * the Object result to the site's type. The site stays mutable so that invokeLinked can
	 * replace this target on first use.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String token, MethodType type)
	{
		MutableCallSite site = new MutableCallSite(type);
		try
		{
			MethodHandle handle = invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount());
			handle = MethodHandles.insertArguments(handle, 0, new Object[] { lookup, site, token, type });
			handle = MethodHandles.explicitCastArguments(handle, type);
			site.setTarget(handle);
			return site;
		}
		catch (Exception e)
		{
			throw new RuntimeException("" + " : " + token + " : " + type.toString(), e);
		}
	}
	
	/**
	 * Matching is exact: the return type and every parameter must be the identical Class, so a
	 * subtype or a boxed type never matches. The first match in getDeclaredMethods order is taken,
	 * and paramCount must not exceed paramTypes.length.
	 */
	private static Method findDeclaredMethod(Class owner, String methodName, Class returnType, int paramCount, Class[] paramTypes)
	{
		for (Method method : owner.getDeclaredMethods()) {
			if ((method.getName().equals(methodName)) && (method.getReturnType() == returnType))
			{
				boolean match = true;
				Class[] methodParams = method.getParameterTypes();
				if (methodParams.length == paramCount) {
					for (int j = 0; j < paramCount; j++) {
						if (methodParams[j] != paramTypes[j])
						{
							match = false;
							break;
						}
					}
				} else {
					match = false;
				}
				if (match) {
					return method;
				}
			}
		}
		return null;
	}
	
	DynamicLinker27(SettingsPanel panel, ConfigValue setting, TextElement out)
	{
		session = panel;
		source = setting;
		this.out = out;
	}
	
	/**
	 * Applies the same exact-type rule as findDeclaredMethod, over the owner's own fields only.
	 */
	private static Field findDeclaredField(Class owner, final String fieldName, final Class fieldType) {
		for (Field field : owner.getDeclaredFields()) {
			if ((field.getName().equals(fieldName)) && (field.getType() == fieldType)) {
				return field;
			}
		}
		return null;
	}
	
	// The first character of token selects the kind of member handle to create.
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String token, MethodType type, long raw)
	{
		// Field ops j, Â, Þ and r give a getter, setter, static getter and static setter. For
		// methods, Q means virtual and ê means static. Any other char uses findSpecial with the
		// declaring class as caller, so the lookup needs private access to that class.
		MethodHandle handle = null;
		char op = token.charAt(0);
		Field field = null;
		Method method = null;
		try
		{
			Class clazz;
			if ((op == 'j') || (op == 'Â') || (op == 'Þ') || (op == 'r'))
			{
				field = resolveField(raw);
				
				clazz = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if (op == 'j') {
					handle = lookup.findGetter(clazz, name, fieldType);
				} else if (op == 'Â') {
					handle = lookup.findSetter(clazz, name, fieldType);
				} else if (op == 'Þ') {
					handle = lookup.findStaticGetter(clazz, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(clazz, name, fieldType);
				}
			}
			else
			{
				method = resolveMethod(raw);
				
				clazz = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (op == 'Q') {
					handle = lookup.findVirtual(clazz, methodName, methodType);
				} else if (op == 'ê') {
					handle = lookup.findStatic(clazz, methodName, methodType);
				} else {
					handle = lookup.findSpecial(clazz, methodName, methodType, clazz);
				}
			}
			// The site type ends with the packed key, which the member does not take, so an
			// ignored long is appended. For example, a getter typed (Foo)int becomes (Foo,long)int
			// and then accepts every site argument.
			handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
			return handle;
		}
		catch (Exception e)
		{
			// The message names the exception class and the field or method, if one was resolved
			// before the error.
			StringBuilder message = new StringBuilder();
			message.append(e.getClass().getName()).append(" : ");
			message.append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());
			throw new RuntimeException(message.toString());
		}
	}
	
	/**
	 * Erases the checked-exception type so that any throwable propagates as it is; no value is
	 * ever returned.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
		throws T
	{
		throw (T) t;
	}
	
	private static String lookupText(int id, long key)
	{
		// Cell 0 is linked on first use. A LinkageError is stored in the cell, so every later call
		// rethrows that same error instead of retrying. invokeExact needs the exact
		// (int,long)String shape, and the cast on the result supplies it.
		CallLinkage linked = CallLinkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupTextType()), null);
			}
			catch (LinkageError error)
			{
				linked = CallLinkage.keep(0, null, error);
			}
		}
		try
		{
			return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		}
		catch (Throwable thrown)
		{
			throw CallLinkage.pass(thrown);
		}
	}
	
	private static MethodHandle bootstrapHandle()
	{
		// Cell 1 keeps the bootstrap method handle or the LinkageError met while finding it. A
		// reflective failure is first converted by failure.
		CallLinkage linked = CallLinkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(DynamicLinker27.class, "", bootstrapType()), null);
			}
			catch (ReflectiveOperationException error)
			{
				linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
			}
			catch (LinkageError error)
			{
				linked = CallLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}
	
	private static MethodType bootstrapType()
	{
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}
	
	private static MethodType lookupTextType()
	{
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}
	
	private static String lookupTextB(int id, long key)
	{
		// Works the same as lookupText but uses its own cell 2, so the two lookups have separate
		// call sites.
		CallLinkage linked = CallLinkage.cells.get(2);
		if (linked == null)
		{
			try
			{
				linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupTextType()), null);
			}
			catch (LinkageError error)
			{
				linked = CallLinkage.keep(2, null, error);
			}
		}
		try
		{
			return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		}
		catch (Throwable thrown)
		{
			throw CallLinkage.pass(thrown);
		}
	}
	
	private static MethodHandle invokeBootstrapHandle()
	{
		// Cell 3 keeps the handle for the collecting target that bootstrap installs.
		CallLinkage linked = CallLinkage.cells.get(3);
		if (linked == null)
		{
			try
			{
				linked = CallLinkage.keep(3, MethodHandles.lookup().findStatic(DynamicLinker27.class, "", invokeLinkedType()), null);
			}
			catch (ReflectiveOperationException error)
			{
				linked = CallLinkage.keep(3, null, CallLinkage.failure(error));
			}
			catch (LinkageError error)
			{
				linked = CallLinkage.keep(3, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}
	
	private static MethodType invokeLinkedType()
	{
		// Matches invokeLinked: four bound values followed by the collected arguments, returning
		// Object.
		Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
			Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}
	
	private static void initStrings()
	{
		// Slots 0, 2, 3 and 4 start as specs waiting for decodeEntry. Slot 1 is already a Class,
		// and strings[1] is set so that decodeEntry returns at once.
		Object[] array;
		
		(array = cache)[0] = "";
		array[1] = Integer.TYPE;
		strings[1] = "java/lang/Integer";
		array[2] = "";
		
		array[3] = "";
		
		array[4] = "";
	}
	
	/**
	 * A write-once record for each of four cells, holding either a value or the LinkageError met
	 * while producing it.
	 */
	private static final class CallLinkage
	{
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;
		
		CallLinkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}
		
		static CallLinkage keep(int cell, Object value, LinkageError error)
		{
			// Only the first store into an empty cell takes effect, and every racing thread reads
			// back that stored record, so all callers see one result.
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return (CallLinkage)cells.get(cell);
		}
		
		Object get()
		{
			// The stored error is rethrown on every call.
			if (error != null) {
				throw error;
			}
			return value;
		}
		
		/**
		 * Runs a bootstrap method and accepts only a CallSite whose target type equals args[2].
		 * Errors pass through unchanged, and other throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bsm, Object... args)
		{
			try
			{
				Object result = bsm.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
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
		
		static Object constant(MethodHandle bsm, Object... args)
		{
			try
			{
				// Requires at least two parameters with a Lookup first. The result then passes
				// through an identity handle of the type in args[2], so a value that cannot be
				// converted to that type ends up in BootstrapMethodError.
				if ((bsm.type().parameterCount() < 2) || (bsm.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				Object result = bsm.invokeWithArguments(args);
				
				MethodHandle conv = MethodHandles.identity((Class)args[2]);
				return conv.invoke(result);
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
		
		static LinkageError failure(ReflectiveOperationException ex)
		{
			// A LinkageError cause is used as it is. Otherwise the three reflective kinds map to
			// their matching errors and anything else becomes IncompatibleClassChangeError, with
			// the cause, or the exception itself, attached.
			if ((ex.getCause() instanceof LinkageError)) {
				return (LinkageError)ex.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
			if ((ex instanceof IllegalAccessException)) {
				result = new IllegalAccessError(ex.getMessage());
			}
			if ((ex instanceof NoSuchMethodException)) {
				result = new NoSuchMethodError(ex.getMessage());
			}
			if ((ex instanceof NoSuchFieldException)) {
				result = new NoSuchFieldError(ex.getMessage());
			}
			result.initCause(ex.getCause() == null ? ex : ex.getCause());
			return result;
		}
		
		static <T extends Throwable> RuntimeException pass(Throwable t)
			throws T
		{
			throw (T) t;
		}
	}
}
