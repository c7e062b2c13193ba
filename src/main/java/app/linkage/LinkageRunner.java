/*
 * Runs a worker loop that, on each pass, calls one member through a lazily linked MutableCallSite.
 * The first call through the site lands in dispatch, which reads the trailing long key and
 * resolves a field or method by decoding an entry of the shared cache and decoded arrays. It then
 * turns that member into a method handle chosen by the first character of the site name, relinks
 * the site to it and invokes it. Later calls go straight to the relinked handle. The call site,
 * the bootstrap handle and the dispatch handle, or the LinkageError from building them, are each
 * stored once per slot in CallSiteCache, so concurrent callers see the same result.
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

public class LinkageRunner implements Runnable {
	
	// Raw encoded entries, replaced by the resolved class, field or method once looked up
	private static final Object[] cache;
	
	/**
	 * The worker whose channel the loop polls; it is also passed as the first argument of each
	 * call through the site.
	 */
	private final Worker worker;
	
	// Decoded text of the entries in cache
	private static final String[] decoded;
	
	static {
		cache = new Object[4];
		decoded = new String[4];
		initCache();
	}
	
	/**
	 * Slot 1 gets a ready Class and its text, so decode returns at once for it and resolveClass
	 * hands the Class back without loading anything; slots 0, 2 and 3 hold encoded text that is
	 * decoded on first use.
	 */
	private static void initCache() {
		LinkageRunner.cache[1] = void.class;
		LinkageRunner.decoded[1] = "java/lang/Void";
		LinkageRunner.cache[2] = "";
		LinkageRunner.cache[3] = "";
		LinkageRunner.cache[0] = "";
	}
	
	// The upper bits of the key select the entry, the lower bits form the XOR masks used to decode it
	private static int decode(final long key) {
		// The top 18 bits of the key are the slot index.
		final int index = (int) (key >>> 46);
		if (LinkageRunner.decoded[index] != null) {
			return index;
		}
		// A slot already replaced by a Class, Field or Method needs no decoding.
		final Object entry = LinkageRunner.cache[index];
		if (!(entry instanceof String)) {
			return index;
		}
		int shift = 0;
		// Bits 42 to 47 select one offset from this table, e.g. selector 0 gives 43; selector 63
		// has no case and takes the default offset 8.
		switch ((int) (key >>> 42 & 0x3FL)) {
			case 0: {
				shift = 43;
				break;
			}
			case 1: {
				shift = 50;
				break;
			}
			case 2: {
				shift = 31;
				break;
			}
			case 3: {
				shift = 12;
				break;
			}
			case 4: {
				shift = 25;
				break;
			}
			case 5: {
				shift = 53;
				break;
			}
			case 6: {
				shift = 42;
				break;
			}
			case 7: {
				shift = 60;
				break;
			}
			case 8: {
				shift = 58;
				break;
			}
			case 9: {
				shift = 41;
				break;
			}
			case 10: {
				shift = 30;
				break;
			}
			case 11: {
				shift = 28;
				break;
			}
			case 12: {
				shift = 27;
				break;
			}
			case 13: {
				shift = 62;
				break;
			}
			case 14: {
				shift = 4;
				break;
			}
			case 15: {
				shift = 56;
				break;
			}
			case 16: {
				shift = 44;
				break;
			}
			case 17: {
				shift = 13;
				break;
			}
			case 18: {
				shift = 21;
				break;
			}
			case 19: {
				shift = 34;
				break;
			}
			case 20: {
				shift = 17;
				break;
			}
			case 21: {
				shift = 2;
				break;
			}
			case 22: {
				shift = 38;
				break;
			}
			case 23: {
				shift = 54;
				break;
			}
			case 24: {
				shift = 55;
				break;
			}
			case 25: {
				shift = 33;
				break;
			}
			case 26: {
				shift = 32;
				break;
			}
			case 27: {
				shift = 14;
				break;
			}
			case 28: {
				shift = 1;
				break;
			}
			case 29: {
				shift = 19;
				break;
			}
			case 30: {
				shift = 47;
				break;
			}
			case 31: {
				shift = 52;
				break;
			}
			case 32: {
				shift = 51;
				break;
			}
			case 33: {
				shift = 6;
				break;
			}
			case 34: {
				shift = 48;
				break;
			}
			case 35: {
				shift = 9;
				break;
			}
			case 36: {
				shift = 61;
				break;
			}
			case 37: {
				shift = 16;
				break;
			}
			case 38: {
				shift = 39;
				break;
			}
			case 39: {
				shift = 3;
				break;
			}
			case 40: {
				shift = 37;
				break;
			}
			case 41: {
				shift = 26;
				break;
			}
			case 42: {
				shift = 63;
				break;
			}
			case 43: {
				shift = 20;
				break;
			}
			case 44: {
				shift = 23;
				break;
			}
			case 45: {
				shift = 36;
				break;
			}
			case 46: {
				shift = 45;
				break;
			}
			case 47: {
				shift = 29;
				break;
			}
			case 48: {
				shift = 24;
				break;
			}
			case 49: {
				shift = 5;
				break;
			}
			case 50: {
				shift = 49;
				break;
			}
			case 51: {
				shift = 35;
				break;
			}
			case 52: {
				shift = 10;
				break;
			}
			case 53: {
				shift = 11;
				break;
			}
			case 54: {
				shift = 22;
				break;
			}
			case 55: {
				shift = 7;
				break;
			}
			case 56: {
				shift = 59;
				break;
			}
			case 57: {
				shift = 0;
				break;
			}
			case 58: {
				shift = 15;
				break;
			}
			case 59: {
				shift = 40;
				break;
			}
			case 60: {
				shift = 57;
				break;
			}
			case 61: {
				shift = 18;
				break;
			}
			case 62: {
				shift = 46;
				break;
			}
			default: {
				shift = 8;
				break;
			}
		}
		final int offset = shift;
		final int[] masks = new int[6];
		// Six 7-bit groups are taken from the low 42 bits, most significant first, and each has
		// the offset subtracted modulo 128: a group value of 5 with offset 43 gives 5 - 43 = -38,
		// then -38 + 128 = 90.
		for (int i = 0; i < 6; ++i) {
			int mask = (int) (key >>> 7 * (6 - i - 1) & 0x7FL) - offset;
			if (mask < 0) {
				mask += 128;
			}
			masks[i] = mask;
		}
		final char[] chars = ((String) entry).toCharArray();
		// Characters are XORed with the masks in turn, cycling every six characters; a zero mask
		// ends decoding, so that character and the rest stay as stored.
		for (int j = 0; j < chars.length; ++j) {
			final int mask = masks[j % masks.length];
			if (mask == 0) {
				break;
			}
			final char[] target = chars;
			final int position = j;
			target[position] ^= (char) mask;
		}
		// Storing the text makes later calls return early at the null check without decoding
		// again.
		LinkageRunner.decoded[index] = new String(chars);
		return index;
	}
	
	/**
	 * Returns the cached Field if the slot is already resolved; otherwise it splits the decoded
	 * text at char 8 into owner key, field name and type key, where each key is a base-36 number
	 * resolved again through resolveClass. The first match found is written back to the cache
	 * slot.
	 */
	private static Field resolveField(final long key) {
		final int index = decode(key);
		final Object entry = LinkageRunner.cache[index];
		if (!(entry instanceof String)) {
			return (Field) entry;
		}
		final String spec = LinkageRunner.decoded[index];
		final int ownerEnd = spec.indexOf(8);
		final Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
		final int nameStart = ownerEnd + 1;
		final int nameEnd = spec.indexOf(8, nameStart);
		final String fieldName = spec.substring(nameStart, nameEnd);
		final int typeStart = nameEnd + 1;
		final Class fieldType = resolveClass(Long.parseLong(spec.substring(typeStart), 36));
		Class superclass = owner;
		// Each class from owner upward is searched in two steps: first its declared fields, then
		// its interfaces depth-first. A match needs an equal name and the identical type Class.
		while (true) {
			final Field declared = findDeclaredField(superclass, fieldName, fieldType);
			if (declared != null) {
				LinkageRunner.cache[index] = declared;
				return declared;
			}
			final Class[] interfaces = superclass.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					final Field inherited = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
					if (inherited != null) {
						LinkageRunner.cache[index] = inherited;
						return inherited;
					}
				}
			}
			// Reaching Object with no match throws a RuntimeException naming owner, type and field
			// name.
			if (superclass.getName().equals("java.lang.Object")) {
				final StringBuffer sb = new StringBuffer();
				sb.append("NoSuchFieldException in ").append(owner.getName());
				sb.append(' ').append(fieldType.getName()).append(' ').append(fieldName);
				throw new RuntimeException(sb.toString());
			}
			superclass = superclass.getSuperclass();
			// getSuperclass returns null for interfaces and primitive types; the search then
			// continues from the class resolved from this fixed key.
			if (superclass == null) {
				superclass = resolveClass(163348577089348L);
			}
		}
	}
	
	/**
	 * Checks the interface's own declared fields, then each super-interface depth-first in
	 * declaration order; returns null if nothing matches.
	 */
	private static Field findFieldInInterfaces(final Class clazz, final String s, final Class clazz2) {
		final Field declared = findDeclaredField(clazz, s, clazz2);
		if (declared != null) {
			return declared;
		}
		final Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				final Field inherited = findFieldInInterfaces(interfaces[i], s, clazz2);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}
	
	private static GameException passThrough(final GameException ex) {
		return ex;
	}
	
	/**
	 * Returns the first declared field with an equal name and an identical type Class, in
	 * getDeclaredFields order, or null.
	 */
	private static Field findDeclaredField(final Class clazz, final String s, final Class clazz2) {
		for (final Field field : clazz.getDeclaredFields()) {
			if (field.getName().equals(s) && field.getType() == clazz2) {
				return field;
			}
		}
		return null;
	}
	
	@Override
	public void run() {
		final Channel2 channel = this.worker.channel;
		while (true) {
			try {
				// Leaves the loop once the channel's running flag is false; released is set again
				// after the loop, so it is true on exit.
				if (!channel.running.get()) {
					break;
				}
				Clock2.sleep(5L);
				// While the channel is on the LEFT side and the worker is held, the pass skips the
				// call and leaves released untouched.
				if (channel.getSide() == Side.LEFT) {
					if (this.worker.isHeld()) {
						continue;
					}
				}
			}
			catch (GameException e) {
				// GameException is rethrown unchanged.
				throw passThrough(e);
			}
			// Calls through the shared call site with the worker and a key; on the first link,
			// dispatch uses this key to pick the member.
			invokeSite(this.worker, 270942818138103L);
			// Marks a completed call on each pass that reaches it.
			channel.released.set(true);
		}
		channel.released.set(true);
	}
	
	/**
	 * Same depth-first order as findFieldInInterfaces, matching through findDeclaredMethod.
	 */
	private static Method findMethodInInterfaces(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
		final Method declared = findDeclaredMethod(clazz, s, clazz2, n, array);
		if (declared != null) {
			return declared;
		}
		final Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				final Method inherited = findMethodInInterfaces(interfaces[i], s, clazz2, n, array);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}
	
	/**
	 * On first use it loads the decoded name with Class.forName and caches the Class in the slot.
	 * Any failure is rethrown as a RuntimeException that carries only the failure's text.
	 */
	private static Class resolveClass(final long key) {
		final int index = decode(key);
		final Object entry = LinkageRunner.cache[index];
		try {
			if (entry instanceof String) {
				final Class<?> loaded = Class.forName(LinkageRunner.decoded[index]);
				LinkageRunner.cache[index] = loaded;
				return loaded;
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) entry;
	}
	
	// Creates a call site whose first call resolves the real target through dispatch
	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
		// The site starts with the requested type, so callers can invoke it before the real target
		// is known.
		final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			// Binds lookup, the site itself, the name and the type as the first four arguments of
			// dispatch. asCollector gathers the call's own arguments into one Object[], and the
			// cast adapts the result to the site type; a (Worker, long)void call thus reaches
			// dispatch with a two-element array.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s, methodType }), methodType));
			return mutableCallSite;
		}
		catch (Exception cause) {
			throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), cause);
		}
	}
	
	private static Object dispatch(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] array) {
		try {
			// The last collected argument is the long key, boxed by the collector.
			final MethodHandle handle = resolveHandle(lookup, mutableCallSite, s, methodType, (long) array[array.length - 1]);
			// Relinking before the call means every later call skips dispatch.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));

			// This first call still runs through the generic path, spreading the array back into
			// positional arguments; the added long parameter absorbs the key.
			final Object object = handle.asSpreader(Object[].class, array.length).invoke(array);
			return object;
		}
		catch (Throwable throwable) {
			// Checked throwables from the target leave unchanged and unwrapped.
			throw sneakyThrow(throwable);
		}
	}
	
	/**
	 * Returns the cached Method if the slot is already resolved; otherwise it decodes owner key,
	 * name and a run of type keys separated by char 8.
	 */
	private static Method resolveMethod(final long key) {
		final int index = decode(key);
		final Object entry = LinkageRunner.cache[index];
		if (!(entry instanceof String)) {
			return (Method) entry;
		}
		final String spec = LinkageRunner.decoded[index];
		final int ownerEnd = spec.indexOf(8);
		int count = -1;
		final Class owner = resolveClass(Long.parseLong(spec.substring(0, ownerEnd), 36));
		final int nameStart = ownerEnd + 1;
		final int nameEnd = spec.indexOf(8, nameStart);
		final String methodName = spec.substring(nameStart, nameEnd);
		// Counts the separators after the name. For a name followed by "k1", "k2", "k3", each
		// ending in char 8, count is 3, giving two parameter types and a return type read from k3.
		int cursor = nameEnd;
		do {
			++count;
			++cursor;
		} while ((cursor = spec.indexOf(8, cursor)) > -1);
		final Class[] parameterTypes = new Class[count - 1];
		Class returnType = null;
		int partStart = nameEnd + 1;
		for (int j = 0; j < count; ++j) {
			final int partEnd = spec.indexOf(8, partStart);
			// Each key is resolved in turn; the last one is left in returnType, and the earlier
			// ones fill parameterTypes.
			returnType = resolveClass(Long.parseLong(spec.substring(partStart, partEnd), 36));
			if (j < parameterTypes.length) {
				parameterTypes[j] = returnType;
			}
			partStart = partEnd + 1;
		}
		// First pass: declared methods of owner and each superclass up to Object, stopping at the
		// fixed-key class when getSuperclass gives null.
		Class superclass = owner;
		while (true) {
			final Method declared = findDeclaredMethod(superclass, methodName, returnType, parameterTypes.length, parameterTypes);
			if (declared != null) {
				LinkageRunner.cache[index] = declared;
				return declared;
			}
			if (superclass.getName().equals("java.lang.Object")) {
				break;
			}
			superclass = superclass.getSuperclass();
			if (superclass != null) {
				continue;
			}
			superclass = resolveClass(163348577089348L);
			break;
		}
		// Second pass: the interfaces of each class in the same chain, searched depth-first.
		Class current = owner;
		while (true) {
			final Class[] interfaces = current.getInterfaces();
			if (interfaces != null) {
				for (int k = 0; k < interfaces.length; ++k) {
					final Method inherited = findMethodInInterfaces(interfaces[k], methodName, returnType, parameterTypes.length, parameterTypes);
					if (inherited != null) {
						LinkageRunner.cache[index] = inherited;
						return inherited;
					}
				}
			}
			if (current.getName().equals("java.lang.Object")) {
				break;
			}
			current = current.getSuperclass();
			if (current == null) {
				current = resolveClass(163348577089348L);
			}
		}
		// No match anywhere throws a RuntimeException showing owner, return type, name and
		// parameter list.
		final StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(owner.getName());
		sb.append(' ').append(returnType.getName()).append(' ').append(methodName);
		sb.append('(');
		for (int l = 0; l < parameterTypes.length; ++l) {
			sb.append(parameterTypes[l].getName());
			if (l + 1 < parameterTypes.length) {
				sb.append(", ");
			}
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}
	
	// The first character of the name selects the kind of access: field get/set, static field get/set, or a method call
	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String str, final MethodType methodType, final long key) {
		// Î, ð, B and D map to instance getter, instance setter, static getter and static setter;
		// Ø and Ð map to virtual and static method calls, and any other character maps to
		// findSpecial.
		final char kind = str.charAt(0);
		Object handle = null;
		Object member = null;
		try {
			switch (kind) {
				case '\u00ce':
				case '\u00f0':
				case '\u0042':
				case '\u0044': {
					final Field field = resolveField(key);
					member = field;
					final Class<?> declaringClass = field.getDeclaringClass();
					final String name = field.getName();
					final Class<?> type = field.getType();
					if (kind == '\u00ce') {
						handle = lookup.findGetter(declaringClass, name, type);
						break;
					}
					else if (kind == '\u00f0') {
						handle = lookup.findSetter(declaringClass, name, type);
						break;
					}
					else if (kind == '\u0042') {
						handle = lookup.findStaticGetter(declaringClass, name, type);
						break;
					}
					else {
						handle = lookup.findStaticSetter(declaringClass, name, type);
						break;
					}
				}
				default: {
					final Method method = resolveMethod(key);
					member = method;
					final Class<?> declaringClass2 = method.getDeclaringClass();
					final String name2 = method.getName();
					// The handle type comes from the resolved method, not from the site, so the
					// two can differ until explicitCastArguments in dispatch adapts them.
					final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
					if (kind == '\u00d8') {
						handle = lookup.findVirtual(declaringClass2, name2, methodType2);
						break;
					}
					else if (kind == '\u00d0') {
						handle = lookup.findStatic(declaringClass2, name2, methodType2);
						break;
					}
					else {
						// The declaring class is also the special caller, which the lookup must be
						// allowed to act as.
						handle = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
						break;
					}
				}
			}
			// Adds an ignored long parameter at index parameterCount - 1, so a handle for a
			// no-argument virtual method on Worker, type (Worker)void, becomes (Worker, long)void
			// and matches the site.
			return MethodHandles.dropArguments((MethodHandle) handle, methodType.parameterCount() - 1, long.class);
		}
		catch (Exception arg) {
			// The message holds the exception class, then the member or handle if either was
			// reached, then the exception text.
			final StringBuilder sb = new StringBuilder();
			sb.append(arg.getClass().getName()).append(" : ");
			sb.append((member != null) ? member.toString() : ((handle != null) ? handle.toString() : " null ")).append(" : ");
			sb.append(arg.toString());
			throw new RuntimeException(sb.toString());
		}
	}
	
	public LinkageRunner(final Worker worker) {
		this.worker = worker;
	}
	
	/**
	 * Returns the first declared method whose name is equal, whose return type is identical, and
	 * whose parameter count is n with each parameter Class identical by position; otherwise null.
	 */
	private static Method findDeclaredMethod(final Class clazz, final String s, final Class clazz2, final int n, final Class[] array) {
		for (final Method method : clazz.getDeclaredMethods()) {
			if (method.getName().equals(s) && method.getReturnType() == clazz2) {
				final Class[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length != n) {
					continue;
				}
				int i = 0;
				while (true) {
					if (i >= n) {
						return method;
					}
					if (parameterTypes[i] != array[i]) {
						break;
					}
					i++;
				}
			}
		}
		return null;
	}
	
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The generic cast lets a checked Throwable leave without a throws clause; the method
		// never returns, and its return type only lets callers write throw.
		throw (T) thrown;
	}
	
	private static void invokeSite(final Worker worker, final long n) {
		// Slot 0 holds the linked call site; the first caller builds it, and a LinkageError is
		// stored so later calls rethrow the same error.
		final CallSiteCache linked = CallSiteCache.cells.get(0);
		final CallSiteCache keep;
		if (linked != null) {
			keep = linked;
		}
		else {
			CallSiteCache created;
			try {
				// Asks for a static method of this class of bootstrapType as factory, using the
				// (Worker, long)void site type.
				created = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			}
			catch (LinkageError error) {
				created = CallSiteCache.keep(0, null, error);
			}
			keep = created;
		}
		try {
			final MethodHandle target = ((CallSite) keep.get()).getTarget();
			// invokeExact needs exactly (Worker, long)void, which site() has already checked
			// against the target type.
			target.invokeExact(worker, n);
		}
		catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}
	
	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the handle for a static method of this class of type bootstrapType;
		// reflective failures are stored as the matching LinkageError.
		final CallSiteCache linked = CallSiteCache.cells.get(1);
		final CallSiteCache keep;
		if (linked != null) {
			keep = linked;
		}
		else {
			CallSiteCache created;
			try {
				created = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(LinkageRunner.class, "", bootstrapType()), null);
			}
			catch (ReflectiveOperationException reflective) {
				created = CallSiteCache.keep(1, null, CallSiteCache.failure(reflective));
			}
			catch (LinkageError error) {
				created = CallSiteCache.keep(1, null, error);
			}
			keep = created;
		}
		return (MethodHandle) keep.get();
	}
	
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}
	
	private static MethodType siteType() {
		return MethodType.methodType(Void.TYPE, new Class<?>[] { Worker.class, Long.TYPE });
	}
	
	private static MethodHandle dispatchHandle() {
		// Slot 2 caches the handle for a static method of this class of type dispatchType, which
		// bootstrap binds into each new site.
		final CallSiteCache linked = CallSiteCache.cells.get(2);
		final CallSiteCache keep;
		if (linked != null) {
			keep = linked;
		}
		else {
			CallSiteCache created;
			try {
				created = CallSiteCache.keep(2, MethodHandles.lookup().findStatic(LinkageRunner.class, "", dispatchType()), null);
			}
			catch (ReflectiveOperationException reflective) {
				created = CallSiteCache.keep(2, null, CallSiteCache.failure(reflective));
			}
			catch (LinkageError error) {
				created = CallSiteCache.keep(2, null, error);
			}
			keep = created;
		}
		return (MethodHandle) keep.get();
	}
	
	private static MethodType dispatchType() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}

	/**
	 * Holds one slot's outcome as either a value or the LinkageError raised while computing it.
	 */
	private static final class CallSiteCache {

		/**
		 * Slots 0, 1 and 2 hold the call site, the bootstrap handle and the dispatch handle.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCache keep(int slot, Object value, LinkageError error) {
			CallSiteCache cached = new CallSiteCache(value, error);
			// Only the first compareAndSet on an empty slot stores its cell; later callers drop
			// their own and return the stored one, so concurrent first calls agree.
			cells.compareAndSet(slot, null, cached);
			return cells.get(slot);
		}

		Object get() {
			// A stored error is thrown again on every get, never replaced.
			if (error != null) {
				throw error;
			}
			return value;
		}

		@SuppressWarnings("unused")
		static Object constant(MethodHandle factory, Object... args) {
			try {
				MethodType type = factory.type();
				if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> cls = (Class<?>) args[2];
				Object result = factory.invokeWithArguments(args);
				return MethodHandles.identity(cls).invoke(result);
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object site(MethodHandle factory, Object... args) {
			try {
				// Runs the factory; a non-CallSite result or a target type different from args[2]
				// fails. Errors propagate as they are, and other throwables are wrapped in
				// BootstrapMethodError.
				Object res = factory.invokeWithArguments(args);
				if (!(res instanceof CallSite)) {
					throw new ClassCastException();
				}
				MethodType actual = ((CallSite) res).getTarget().type();
				if (!actual.equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return res;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException reflective) {
			LinkageError error;
			// An existing LinkageError cause is reused as is. Otherwise IllegalAccessException,
			// NoSuchMethodException and NoSuchFieldException map to their Error counterparts,
			// anything else maps to IncompatibleClassChangeError, and the cause is kept.
			if (reflective.getCause() instanceof LinkageError) {
				error = (LinkageError) reflective.getCause();
			} else {
				error = new IncompatibleClassChangeError(reflective.getMessage());
				if (reflective instanceof IllegalAccessException) {
					error = new IllegalAccessError(reflective.getMessage());
				}
				if (reflective instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(reflective.getMessage());
				}
				if (reflective instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(reflective.getMessage());
				}
				error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
			}
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			// Rethrows any Throwable unchecked, the same way sneakyThrow does.
			throw (T) throwable;
		}
	}
}
