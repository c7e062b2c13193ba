/*
 * Resolves methods and fields named by encoded long keys, links them as method handles into
 * mutable call sites, and separately throttles pushes of a status key/value pair through
 * Strings.updc. A key picks a slot in the static cache and strings tables. decodeIndex fills
 * strings with the slot's XOR-decoded text, and resolveMethod, resolveField and loadClass then
 * parse it, search the class hierarchy and replace the cache entry with the member found. A site
 * built by bootstrap sends its first call to the handle from linkHandleFactory. invokeLinked has
 * that handle's type; it links the real handle through linkHandle and makes it the site's new
 * target. Lazily linked helpers are kept in CallLinker cells.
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

public class DynamicLinker28 {

	/**
	 * Throttles updateSession: a call made before hasElapsed(1000L) reports true returns at once,
	 * and reset restarts the interval after each accepted call.
	 */
	private final AimTimer	gate	= new AimTimer();
	/**
	 * The pair last compared or sent, so an unchanged pair is not pushed again; both fields start
	 * null.
	 */
	private String			lastKey;
	private String			lastValue;

	/**
	 * Returns the exception unchanged, so each throw of unwrap(ex) rethrows the same
	 * GameException.
	 */
	private static GameException unwrap(GameException ex) {
		return ex;
	}

	/**
	 * Looks only at fields declared directly on owner, and needs both the name and the exact field
	 * type to match; returns null on no match, so superclass and interface search is left to
	 * callers.
	 */
	private static Field findField(Class owner, String name, Class type) {
		for (Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	// Descriptor layout: owner class key, name, parameter type keys, then return type key,
	// all separated by char 8; class keys are written in base 36.
	private static Method resolveMethod(long key) {
		// On first use the slot still holds a String, so the descriptor is parsed and the member
		// looked up; after that the slot holds the Method, which the final return hands back
		// directly.
		int index = decodeIndex(key);
		Object cached = cache[index];
		if (cached instanceof String) {
			String descriptor = strings[index];
			int sep = descriptor.indexOf(8);
			Class declaringClass = loadClass(Long.parseLong(descriptor.substring(0, sep), 36));
			sep++;
			int sep2 = descriptor.indexOf(8, sep);
			String name = descriptor.substring(sep, sep2);
			// Counts the separators after the name; each type key must be followed by one,
			// including the last. Example: name, A, B, R, each ending in char 8, gives count 3 and
			// paramCount 2.
			int count = -1;
			int scan = sep2;
			do {
				count++;
				scan++;
			} while ((scan = descriptor.indexOf(8, scan)) > -1);
			int paramCount;
			Class[] paramTypes = new Class[paramCount = count - 1];
			Class returnType = null;
			int pos = sep2 + 1;
			for (int k = 0; k < count; k++) {
				int next = descriptor.indexOf(8, pos);
				// Every key is loaded into returnType, so after the loop returnType holds the last
				// key; only the first paramCount keys are also stored as parameter types.
				returnType = loadClass(Long.parseLong(descriptor.substring(pos, next), 36));
				if (k < paramCount) paramTypes[k] = returnType;
				pos = next + 1;
			}
			// First pass: declared methods of each class up the superclass chain to
			// java.lang.Object; a null superclass switches cls to loadClass of a fixed key and
			// ends the pass.
			Class cls = declaringClass;
			while (true) {
				Method method = findMethod(cls, name, returnType, paramCount, paramTypes);
				if (method != null) {
					cache[index] = method;
					return method;
				}
				if (cls.getName().equals("java.lang.Object")) {
					break;
				}
				if ((cls = cls.getSuperclass()) == null) {
					cls = loadClass(244523387034642L);
					break;
				}
			}
			// Second pass: for each class in the same chain, its interfaces are searched
			// depth-first through their own super-interfaces by findMethodInInterfaces.
			Class ifaceCls = declaringClass;
			while (true) {
				Class[] interfaces;
				if ((interfaces = ifaceCls.getInterfaces()) != null) {
					for (int k = 0; k < interfaces.length; k++) {
						Method method = findMethodInInterfaces(interfaces[k], name, returnType, paramCount, paramTypes);
						if (method != null) {
							cache[index] = method;
							return method;
						}
					}
				}
				if (ifaceCls.getName().equals("java.lang.Object")) {
					break;
				}
				if ((ifaceCls = ifaceCls.getSuperclass()) == null) {
					ifaceCls = loadClass(244523387034642L);
				}
			}
			// No match anywhere: the message lists class, return type, name and parameter types,
			// e.g. "NoSuchMethodException in a.B int f(int, long)".
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName()).append(' ')
					.append(name).append('(');
			int k = 0;
			while (k < paramCount) {
				buffer.append(paramTypes[k].getName());
				if (++k < paramCount) buffer.append(", ");
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) cached;
	}

	/**
	 * Seeds all five slots. Slot 1 holds a Class, so loadClass returns it directly; the other
	 * slots hold String entries, which the resolvers treat as not yet resolved.
	 */
	private static void initTables() {
		Object[] cache = DynamicLinker28.cache;
		cache[0] = "";
		cache[1] = int.class;
		strings[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * An entry stays a String until it is resolved, then becomes the Class, Method or Field it
	 * names; strings keeps the decoded descriptor for the same index.
	 */
	private static final Object[] cache = new Object[5];
	private static final String[] strings = new String[5];
	private static int[] keys;

	/**
	 * A String entry is loaded with Class.forName on the decoded name and cached in place. Any
	 * failure is rethrown as a RuntimeException that carries only the exception's text.
	 */
	private static Class loadClass(long key) {
		Object o = null;
		int index = decodeIndex(key);
		Object cached = cache[index];
		Class c;
		try {
			if (cached instanceof String) {
				c = Class.forName(strings[index]);
				cache[index] = c;
				return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		c = (Class) cached;
		return c;
	}

	static {
		// Static initializers run in textual order, so the table fields above already exist when
		// initTables fills them.
		initTables();
		if (getKeys() != null) {
			setKeys(new int[5]);
		}
	}

	/**
	 * A false flag passes null, null to Strings.updc. Otherwise a key and status text are built
	 * and sent only if either differs from the last pair.
	 */
	public void updateSession(boolean flag) {
		try {
			if (!gate.hasElapsed(1000L)) return;
		} catch (GameException ex) {
			throw unwrap(ex);
		}

		try {
			// The gate is reset before the flag is checked, so a null update also starts a new
			// interval.
			gate.reset();
			if (!flag) {
				Strings.updc(null, null);
				return;
			}
		} catch (GameException ex) {
			throw unwrap(ex);
		}

		StringResource state = StateFacade.getStateView();
		// The key is decryptFirst's text unless the state view has a value; in that case it is
		// decryptSecond's text followed by that value.
		String key = decryptFirst(6064, 317900598607075L);
		if (state.hasValue()) {
			key = decryptSecond(6065, 317900598607075L) + state.getValue();
		}
		String value = TaskRunner.themePlugin.getStatusText();
		// Texts of 128 characters or more are cut to their first 128, e.g. a 200-character text
		// keeps characters 0 to 127.
		if (value.length() >= 128) value = value.substring(0, 128);
		try {
			// Only push an update when something changed since the last call
			if (!key.equals(lastKey) || !lastValue.equals(value)) Strings.updc(key, value);
		} catch (GameException ex) {
			throw unwrap(ex);
		}

		// If updc throws, control leaves before these assignments, so the next accepted call
		// compares against the older pair and pushes again.
		lastKey = key;
		lastValue = value;
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
		// The initial target collects every call argument into an Object[], then passes lookup,
		// site, name and type ahead of that array to the handle from linkHandleFactory.
		// explicitCastArguments then adapts the Object result to the site's type.
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(
					MethodHandles.explicitCastArguments(
							MethodHandles.insertArguments(
									linkHandleFactory().asCollector(Object[].class, type.parameterCount())
									, 0, lookup, site, s, type)
							, type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(("" + " : " + s + " : " + type.toString()), e);
		}
	}

	private static Method findMethod(Class owner, String name, Class returnType, int count, Class[] paramTypes) {
		candidates:
		for (Method method : owner.getDeclaredMethods()) {
			// Matching is by exact identity of name, return type and each parameter type, with no
			// subtype or boxing leniency; the labelled continue skips to the next candidate at the
			// first differing parameter.
			if (!method.getName().equals(name) || method.getReturnType() != returnType) {
				continue;
			}
			Class[] parameterTypes = method.getParameterTypes();
			if (parameterTypes.length != count) {
				continue;
			}
			for (int idx = 0; idx < count; idx++) {
				if (parameterTypes[idx] != paramTypes[idx]) {
					continue candidates;
				}
			}
			return method;
		}
		return null;
	}

	private static Field findFieldInHierarchy(Class owner, String name, Class type) {
		// Searches owner's own fields, then each of its interfaces recursively in declaration
		// order, returning the first match; superclasses are not visited here.
		Field field = findField(owner, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field found = findFieldInHierarchy(interfaces[i], name, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
	// Descriptor layout: owner class key, name, field type key, separated by char 8.
	private static Field resolveField(long key) {
		// Unlike a method descriptor, the type key runs to the end of the string, with no trailing
		// separator; both class keys are parsed in base 36.
		int index = decodeIndex(key);
		Object cached = cache[index];
		if (cached instanceof String) {
			String descriptor = strings[index];
			int sep = descriptor.indexOf(8);
			Class declaringClass = loadClass(Long.parseLong(descriptor.substring(0, sep), 36));
			sep++;
			int sep2 = descriptor.indexOf(8, sep);
			String name = descriptor.substring(sep, sep2);
			sep2++;
			Class type = loadClass(Long.parseLong(descriptor.substring(sep2), 36));
			// At each class level: declared fields, then that class's interfaces, then the
			// superclass; reaching java.lang.Object without a match throws with the class, type
			// and name.
			Class cls = declaringClass;
			while (true) {
				Field field = findField(cls, name, type);
				if (field != null) {
					cache[index] = field;
					return field;
				}
				Class[] interfaces = cls.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field found = findFieldInHierarchy(interfaces[i], name, type);
						if (found != null) {
							cache[index] = found;
							return found;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ').append(type.getName()).append(' ')
							.append(name);
					throw new RuntimeException(buffer.toString());
				}
				cls = cls.getSuperclass();
				if (cls == null) {
					cls = loadClass(244523387034642L);
				}
			}
		}
		return (Field) cached;
	}
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, Object[] os) {
		try {
			// The member key travels as the call's last argument, boxed as a Long. The new handle
			// becomes the site's target, so later calls skip this method, and this first call is
			// answered by spreading the same array back out. Any Throwable leaves unwrapped
			// through rethrowUnchecked.
			MethodHandle handle = linkHandle(lookup, site, s, type, ((Long) os[os.length - 1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return (Object) handle.asSpreader(Object[].class, os.length).invoke(os);
		} catch (final Throwable undeclared$) {
			throw rethrowUnchecked(undeclared$);
		}

	}

	private static Method findMethodInInterfaces(Class owner, String name, Class returnType, int count, Class[] paramTypes) {
		// Tries owner itself with findMethod, then each of its interfaces recursively, and returns
		// the first match found depth-first.
		Method method = findMethod(owner, name, returnType, count, paramTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method found = findMethodInInterfaces(interfaces[i], name, returnType, count, paramTypes);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}


	// The first char of the call site name selects the handle kind: field getters/setters or method calls.
	private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite site, String s, MethodType type, long key) {
		char kind = s.charAt(0);
		Object o = null;
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			// Kinds 104, 210, 99 and 253 resolve a field, as an instance getter, instance setter,
			// static getter or static setter. Any other kind resolves a method: 97 gives a virtual
			// handle, 252 a static one, and anything else findSpecial with the declaring class as
			// caller.
			if (kind != 104 && kind != 210 && kind != 99 && kind != 253) {
				method = resolveMethod(key);
				Class declaringClass = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 97) {
					handle = lookup.findVirtual(declaringClass, name, methodType);
				} else if (kind == 252) {
					handle = lookup.findStatic(declaringClass, name, methodType);
				} else {
					handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
				}
			} else {
				field = resolveField(key);
				Class declaringClass = field.getDeclaringClass();
				String name = field.getName();
				Class fieldType = field.getType();
				if (kind == 104) {
					handle = lookup.findGetter(declaringClass, name, fieldType);
				} else if (kind == 210) {
					handle = lookup.findSetter(declaringClass, name, fieldType);
				} else if (kind == 99) {
					handle = lookup.findStaticGetter(declaringClass, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, name, fieldType);
				}
			}
			// Adds back the trailing long key parameter, which the handle ignores. Example: over
			// an instance getter with a site type (Object,long)Object, the getter takes the
			// receiver and the long is inserted at position 1.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			// The message carries the exception class, the member if one was resolved, and the
			// exception text.
			builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}



	// Maps a key to its table slot and decodes the slot's descriptor on first use.
	private static int decodeIndex(long key) {
		// The slot index is the key's top 18 bits. A slot whose text is already decoded, or whose
		// entry is not a String, is returned without further work.
		int index = (int) (key >>> 46);
		if (strings[index] != null) {
			return index;
		}
		Object cached = cache[index];
		if (!(cached instanceof String)) {
			return index;
		}
		// Bits 42 to 47 select a base from this table. Each of six 7-bit groups, from bits 35 to
		// 41 down to bits 0 to 6, minus that base and wrapped into 0..127, gives one XOR value;
		// e.g. a group of 10 with base 57 gives 10 - 57 + 128 = 81.
		int seed = (int) (key >>> 42 & 0x3fL);
		int delta;
		switch (seed) {
			case 0:
				delta = 57;
				break;
			case 1:
				delta = 53;
				break;
			case 2:
				delta = 20;
				break;
			case 3:
				delta = 14;
				break;
			case 4:
				delta = 41;
				break;
			case 5:
				delta = 11;
				break;
			case 6:
				delta = 46;
				break;
			case 7:
				delta = 59;
				break;
			case 8:
				delta = 44;
				break;
			case 9:
				delta = 60;
				break;
			case 10:
				delta = 4;
				break;
			case 11:
				delta = 54;
				break;
			case 12:
				delta = 52;
				break;
			case 13:
				delta = 29;
				break;
			case 14:
				delta = 33;
				break;
			case 15:
				delta = 9;
				break;
			case 16:
				delta = 37;
				break;
			case 17:
				delta = 6;
				break;
			case 18:
				delta = 55;
				break;
			case 19:
				delta = 43;
				break;
			case 20:
				delta = 0;
				break;
			case 21:
				delta = 25;
				break;
			case 22:
				delta = 40;
				break;
			case 23:
				delta = 32;
				break;
			case 24:
				delta = 35;
				break;
			case 25:
				delta = 56;
				break;
			case 26:
				delta = 28;
				break;
			case 27:
				delta = 30;
				break;
			case 28:
				delta = 58;
				break;
			case 29:
				delta = 48;
				break;
			case 30:
				delta = 16;
				break;
			case 31:
				delta = 1;
				break;
			case 32:
				delta = 2;
				break;
			case 33:
				delta = 61;
				break;
			case 34:
				delta = 62;
				break;
			case 35:
				delta = 15;
				break;
			case 36:
				delta = 39;
				break;
			case 37:
				delta = 3;
				break;
			case 38:
				delta = 31;
				break;
			case 39:
				delta = 42;
				break;
			case 40:
				delta = 27;
				break;
			case 41:
				delta = 45;
				break;
			case 42:
				delta = 49;
				break;
			case 43:
				delta = 51;
				break;
			case 44:
				delta = 7;
				break;
			case 45:
				delta = 5;
				break;
			case 46:
				delta = 17;
				break;
			case 47:
				delta = 10;
				break;
			case 48:
				delta = 50;
				break;
			case 49:
				delta = 12;
				break;
			case 50:
				delta = 21;
				break;
			case 51:
				delta = 13;
				break;
			case 52:
				delta = 19;
				break;
			case 53:
				delta = 63;
				break;
			case 54:
				delta = 22;
				break;
			case 55:
				delta = 34;
				break;
			case 56:
				delta = 36;
				break;
			case 57:
				delta = 47;
				break;
			case 58:
				delta = 18;
				break;
			case 59:
				delta = 24;
				break;
			case 60:
				delta = 38;
				break;
			case 61:
				delta = 23;
				break;
			case 62:
				delta = 8;
				break;
			default:
				delta = 26;
				break;
		}
		int base = delta;
		int[] shifts = new int[6];
		for (int j = 0; j < 6; j++) {
			int offset = (int) (key >>> 7 * (5 - j) & 0x7fL) - base;
			if (offset < 0) {
				offset += 128;
			}
			shifts[j] = offset;
		}
		char[] chars = ((String) cached).toCharArray();
		// Characters are XORed with the six values in turn, repeating; a value of zero ends the
		// loop and leaves the remaining characters as they were.
		for (int j = 0; j < chars.length; j++) {
			int offset = shifts[j % shifts.length];
			if (offset == 0) {
				break;
			}
			chars[j] ^= offset;
		}
		strings[index] = new String(chars);
		return index;
	}

	public static int[] getKeys() {
		return keys;
	}

	public static void setKeys(int[] keys) {
		DynamicLinker28.keys = keys;
	}

	/**
	 * The cast to T is erased, so any Throwable, checked or not, is thrown as is; callers write
	 * throw rethrowUnchecked(...) only to satisfy the compiler, and that statement is never
	 * reached.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String decryptFirst(final int p0, final long p1) {
		// Cell 0 keeps either the call site built by running the bootstrap handle with this
		// class's lookup and the (int,long)String type, or the LinkageError raised; invokeExact
		// then needs exactly int and long arguments and a String result.
		CallLinker linked=CallLinker.cells.get(0);
		if(linked==null)try {
		 linked = CallLinker.keep(0,
		CallLinker.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
		 } catch (final LinkageError error) {
		 linked = CallLinker.keep(0,null,error);
		 }
		 final String value;
		try {
			value = (String)((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
		} catch (final Throwable thrown) {
		throw CallLinker.pass(thrown);
		}
		return value;
		
	}

	private static MethodHandle bootstrapHandle(){
		// Cell 1 holds the bootstrap-typed static handle; a reflective failure is turned into a
		// LinkageError by failure, so every later get() rethrows that same error.
		CallLinker linked=CallLinker.cells.get(1);
		if(linked==null)
		try {
		linked=CallLinker.keep(1,MethodHandles.lookup().findStatic(DynamicLinker28.class,"",bootstrapType()),null);
		}
		catch (final ReflectiveOperationException error) {
		linked=CallLinker.keep(1,null,CallLinker.failure(error));
		}
		catch (final LinkageError error) {
		linked=CallLinker.keep(1,null,error);
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType(){
		final Class<?>[] parameters = { MethodHandles.Lookup.class,
				String.class, MethodType.class };
		return MethodType.methodType(CallSite.class,parameters);
	}

	private static MethodType decryptType(){
		final Class<?>[] parameters = { int.class,
				long.class };
		return MethodType.methodType(String.class,parameters);
	}

	private static String decryptSecond(final int p0, final long p1) {
		// Same linking as decryptFirst, but kept in cell 2, so the two calls get separate call
		// sites.
		CallLinker linked=CallLinker.cells.get(2);
		if(linked==null)try {
		 linked = CallLinker.keep(2,
		CallLinker.site(bootstrapHandle(),MethodHandles.lookup(),"",decryptType()),null);
		 } catch (final LinkageError error) {
		 linked = CallLinker.keep(2,null,error);
		 }
		 final String value;
		try {
			value = (String)((CallSite)linked.get()).getTarget().invokeExact(p0,p1);
		} catch (final Throwable thrown) {
		throw CallLinker.pass(thrown);
		}
		return value;
	}

	private static MethodHandle linkHandleFactory(){
		// Cell 3 holds the handle with invokeLinked's signature that bootstrap places in front of
		// each new site; failures are cached as in bootstrapHandle.
		CallLinker linked=CallLinker.cells.get(3);
		if(linked==null)
		try {
		linked=CallLinker.keep(3,MethodHandles.lookup().findStatic(DynamicLinker28.class,"",linkType()),null);
		}
		catch (final ReflectiveOperationException error) {
		linked=CallLinker.keep(3,null,CallLinker.failure(error));
		}
		catch (final LinkageError error) {
		linked=CallLinker.keep(3,null,error);
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType linkType(){
		final Class<?>[] parameters = { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class,parameters);
	}

	/**
	 * Lazily linked call sites and method handles, one cell per use, holding either
	 * the linked value or the linkage error raised while linking it.
	 */
	private static final class CallLinker
	{
	/**
	 * Four slots, indexed 0 to 3 by the methods above.
	 */
	static final AtomicReferenceArray<CallLinker> cells =
	new AtomicReferenceArray<CallLinker>(4);

	final Object value;
	final LinkageError error;

	CallLinker(Object value,LinkageError error)
	{
		this.value = value;
		this.error = error;
	}

	static CallLinker keep(int cell,Object value,LinkageError error)
	{
		// compareAndSet keeps the first stored result if two threads race; the loser discards its
		// own and returns the winner's.
		cells.compareAndSet(cell,null,new CallLinker(value,error));
		return cells.get(cell);
	}

	Object get()
	{
		// A cached failure is thrown on every access, so a failed link is never retried.
		if(error!=null)throw error;
		return value;
	}

	static Object site(MethodHandle bootstrap,Object... arguments)
	{
		try{
			// Checks that the bootstrap returned a CallSite whose target type equals arguments[2],
			// the requested MethodType. An Error passes through, and any other throwable is
			// wrapped in BootstrapMethodError.
			final Object callsite=bootstrap.invokeWithArguments(arguments);
			if (!(callsite instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
			if(!((java.lang.invoke.CallSite)callsite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
			return callsite;
		}catch(final Error error){
		throw error;}
		catch(final Throwable thrown){
		throw new BootstrapMethodError(thrown);}
	}

	static Object constant(MethodHandle bootstrap,Object... arguments)
	{
		try{
			// Needs a bootstrap with at least two parameters whose first is a Lookup; its result
			// is passed through an identity handle of the class in arguments[2].
			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
			return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
		}catch(final Error error){
		throw error;}
		catch(final Throwable thrown){
		throw new BootstrapMethodError(thrown);}
	}

	static LinkageError failure(ReflectiveOperationException exception)
	{
		// A LinkageError cause is returned as is. Otherwise the default is
		// IncompatibleClassChangeError, replaced by IllegalAccessError, NoSuchMethodError or
		// NoSuchFieldError for the matching exception, with the original cause, or the exception
		// itself, as the new cause.
		if(exception.getCause() instanceof LinkageError)
		return (LinkageError)exception.getCause();
		LinkageError error=new IncompatibleClassChangeError(exception.getMessage());
		if(exception instanceof IllegalAccessException)
		error=new IllegalAccessError(exception.getMessage());
		if(exception instanceof NoSuchMethodException)
		error=new NoSuchMethodError(exception.getMessage());
		if(exception instanceof NoSuchFieldException)
		error=new NoSuchFieldError(exception.getMessage());
		error.initCause(exception.getCause()==null?exception:exception.getCause());
		return error;
	}

	static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
	{
		// Same erased-cast rethrow as rethrowUnchecked, for use by the linked helpers.
		throw(T)thrown;
	}
	}

}
