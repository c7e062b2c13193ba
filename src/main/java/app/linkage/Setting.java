/*
 * Holds one named, typed setting value that is written to and read back from Gson JSON objects,
 * plus static helpers that link call sites reflectively. On construction an instance registers
 * itself with a client registry and builds its path from its parent's name. On load it passes the
 * text to the subclass's loadValue and then runs its callbacks; register() also marks the client
 * dirty and notifies the owner. Key strings come from lookupString, which links one
 * MutableCallSite per cell through bootstrap. The first call on a site goes through a handle typed
 * like linkAndInvoke, which resolves a Field or Method from a packed long key and repoints the
 * site at it.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class Setting<K, C extends Event5> extends KeyedCache implements Labeled2
{

	/**
	 * Decoded text per table index, filled lazily by decodeString; it runs in parallel with
	 * resolved.
	 */
	private static final String[] strings = new String[5];
	/**
	 * Per index this holds either the raw String form or, once resolved, the Class, Field or
	 * Method it names.
	 */
	private static final Object[] resolved = new Object[5];
	private static boolean initialized = false;
	private final String name;
	private final Object source;
	private boolean encoded = false;
	private boolean autoLoad = true;
	private ArrayList<ModuleContainer> rules = new ArrayList();
	private C config;
	private K value;
	private boolean active = false;
	private List<Task> callbacks = new ArrayList();
	private boolean locked;
	private boolean enabled = true;
	private Setting parent;
	private Registry5 owner;
	private Widget4 descriptor;

	static
	{
		initConstants();
		if (!isInitialized()) {
			setInitialized(true);
		}
	}

	public Setting(Object source, String name, C config)
	{
		this.source = source;
		this.name = name;
		this.config = config;
		// A null source registers nowhere; a source that is a Module2 but not a CallSiteBootstrap
		// also registers nowhere.
		if (source != null) {
			if (source instanceof CallSiteBootstrap) {
				Client.INSTANCE.getBootstrapRegistry().add(this);
			} else {
				if (!(source instanceof Module2)) {
					Client.INSTANCE.getSettingRegistry().add(this);
				}
			}
		}
	}

	public abstract K compute();

	public boolean loadIfPresent(JsonObject object)
	{
		// All three tests must pass, in order: the key exists, its value is not JSON null, and the
		// looked-up text equals getPath() exactly, including case.
		return object.has(presentKeyCheck(835, 308102159384480L))
				&& !object.get(presentNullCheckKey(836, 308102159384480L)).isJsonNull()
				&& this.matchesName(object.get(presentValueKey(837, 308102159384480L)).getAsString());
	}

	public K getValue()
	{
		return this.value;
	}

	public void setValue(K value)
	{
		this.value = value;
	}

	public abstract void loadValue(String text);

	public abstract void applyValue(K value);

	/**
	 * Maps the descriptor's first character to a lookup kind: 'u', 'U', 'B' and the remaining
	 * field code give instance getter, instance setter, static getter and static setter; 'Q' gives
	 * a virtual method, 'Û' a static one, and any other character findSpecial. Any failure is
	 * rethrown as a RuntimeException naming the member that was reached.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor,
			MethodType type, long key)
	{
		char kind = descriptor.charAt(0);
		Field field = null;
		Method method = null;
		MethodHandle handle;

		try {
			if (kind != 'u' && kind != 'U' && kind != 'B' && kind != 'ò') {
				method = resolveMethod(key);
				Class declaringClass = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 'Q') {
					handle = lookup.findVirtual(declaringClass, methodName, methodType);
				} else if (kind == 'Û') {
					handle = lookup.findStatic(declaringClass, methodName, methodType);
				} else {
					handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
				}
			} else {
				field = resolveField(key);
				Class declaringClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
				if (kind == 'u') {
					handle = lookup.findGetter(declaringClass, fieldName, fieldType);
				} else if (kind == 'U') {
					handle = lookup.findSetter(declaringClass, fieldName, fieldType);
				} else if (kind == 'B') {
					handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
				}
			}

			// the trailing long argument only carries the resolution key
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { long.class });
		} catch (Exception exception) {
			StringBuilder message = new StringBuilder();
			// At most one of field and method is set before the failure, so the message shows
			// whichever was resolved, or " null " if the failure came first.
			message.append(exception.getClass().getName()).append(" : ").append(field != null
					? field.toString()
					: (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
			throw new RuntimeException(message.toString());
		}
	}

	public boolean matchesName(String path)
	{
		return this.getPath().equals(path);
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setDescriptor(Widget4 descriptor)
	{
		this.descriptor = descriptor;
	}

	protected void setConfig(C config)
	{
		this.config = config;
	}

	public JsonObject toJson()
	{
		JsonObject object = new JsonObject();
		object.addProperty(toJsonNameKey(838, 308102159384480L), this.getPath());
		// compute() is evaluated once for the null test and again for the text, so a null result
		// writes only the name property.
		if (this.compute() != null) {
			String valueKey = toJsonValueKey(839, 308102159384480L);
			String text = this.compute().toString();
			// When encoded, the text is stored as a prefix followed by its Base64 form;
			// loadFromJson reverses this only when the same flag is set.
			if (this.encoded) {
				text = toJsonEncodedPrefix(840, 308102159384480L) + ConstantDecoder.encodeBase64(text);
			}

			object.addProperty(valueKey, text);
		}

		return object;
	}

	public void addRule(ModuleContainer rule)
	{
		this.rules.add(rule);
	}

	public boolean loadFromJson(JsonObject object)
	{
		// Unlike matchesName, this compares the path ignoring case, and it assumes the name key is
		// present; a missing key makes get() return null and the call fail.
		if (object.get(loadNameKey(841, 308102159384480L)).getAsString().equalsIgnoreCase(this.getPath())) {
			String text = "";
			// With no value key, text stays empty and loadValue still receives it, so subclasses
			// must accept an empty string.
			if (object.has(loadValueKeyCheck(842, 308102159384480L))) {
				text = object.get(loadValueKey(843, 308102159384480L)).getAsString();
			}

			if (this.encoded && text.startsWith(loadEncodedPrefix(844, 308102159384480L))) {
				// Element 1 of the split is decoded, so the stored text must contain the separator
				// after the prefix.
				text = ConstantDecoder.decodeBase64(text.split(loadEncodedSeparator(845, 308102159384480L))[1]);
			}

			this.loadValue(text);
			// Callbacks run only after a successful match and load; a non-matching object returns
			// false with no side effects.
			this.fireCallbacks();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * T is inferred from the caller's assignment, so the unchecked cast lets builder calls chain;
	 * assigning to an unrelated type fails with ClassCastException at the caller.
	 */
	public <T> T setAutoLoad(boolean autoLoad)
	{
		this.autoLoad = autoLoad;
		return (T) this;
	}

	/**
	 * Returns false as soon as any rule chain rejects; with no rules it returns true. For rule R1
	 * whose parent R2 is a ModuleContainer, R1 tests this setting, then R2 tests R1, and the climb
	 * stops at the first rejection or non-container parent.
	 */
	public boolean checkRules()
	{
		Iterator<ModuleContainer> iterator = this.rules.iterator();

		while (iterator.hasNext()) {
			ModuleContainer rule = iterator.next();
			Setting child = this;
			boolean accepted = true;
			// walk up the chain of containers while each one accepts its child
			while (rule != null) {
				accepted = rule.acceptsChild(child);
				if (accepted && rule.getParent() != null && rule.getParent() instanceof ModuleContainer) {
					child = rule;
					rule = (ModuleContainer) rule.getParent();
				} else {
					break;
				}
			}

			if (!accepted) {
				return false;
			}
		}

		return true;
	}

	public void setParent(Setting parent)
	{
		this.parent = parent;
	}

	public String getPath()
	{
		// Uses the parent's bare name, not its full path, so a path has at most two segments
		// however deep the nesting.
		return (this.parent != null ? this.parent.name + pathSeparator(834, 308102159384480L) + this.name : this.name);
	}

	public C getConfig()
	{
		return this.config;
	}

	public Registry5 getOwner()
	{
		return this.owner;
	}

	@Override
	public String getLabel()
	{
		return this.name;
	}

	public Widget4 getDescriptor()
	{
		return descriptor;
	}

	public Setting getParent()
	{
		return this.parent;
	}

	/**
	 * Same chaining cast as setAutoLoad: the returned reference is this instance, typed by the
	 * caller.
	 */
	public <T> T setEncoded(boolean encoded)
	{
		this.encoded = encoded;
		return (T) this;
	}

	public Object getSource()
	{
		return this.source;
	}

	public boolean isActive()
	{
		return this.active;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public boolean isLocked()
	{
		return this.locked;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * Runs callbacks in the order added; adding one from inside a running callback makes the
	 * ArrayList iterator throw ConcurrentModificationException.
	 */
	public void fireCallbacks()
	{
		Iterator<Task> iterator = this.callbacks.iterator();
		while (iterator.hasNext()) {
			Task task = iterator.next();
			task.run();
		}
	}

	public void addCallback(Task task)
	{
		callbacks.add(task);
	}

	public void setOwner(Registry5 registry5)
	{
		this.owner = registry5;
	}

	/**
	 * Unlike fireCallbacks, also marks the client dirty unless locked and then notifies the owner
	 * when one is set; callbacks run before the owner sees the change.
	 */
	public void register()
	{
		if (!locked) {
			Client.INSTANCE.markDirty();
		}

		Iterator iterator = callbacks.iterator();
		while (iterator.hasNext()) {
			Task task = (Task) iterator.next();
			task.run();
		}

		if (owner != null) {
			owner.notifyChanged(this);
		}

	}

	public static void setInitialized(boolean initialized)
	{
		Setting.initialized = initialized;
	}

	public static boolean isInitialized()
	{
		return Setting.initialized;
	}

	public static boolean isUninitialized()
	{
		return !isInitialized();
	}

	/**
	 * Reapplies the current value through the subclass only while autoLoad is true;
	 * setAutoLoad(false) turns this into a no-op.
	 */
	public void refresh()
	{
		if (autoLoad) {
			applyValue(getValue());
		}
	}

	private static void initConstants()
	{
		Object[] table = resolved;
		table[0] = "";
		table[1] = int.class;
		strings[1] = "java/lang/Integer";
		table[2] = "";
		table[3] = "";
		table[4] = "";
	}

	// Decrypts the constant whose index is packed into the key and caches it; returns that index
	private static int decodeString(long key)
	{
		// The top 18 bits of the key select the table slot; a slot already decoded, or already
		// holding a non-String, is returned as is.
		int index = (int) (key >>> 46);
		if (strings[index] != null) {
			return index;
		}
		Object entry = resolved[index];
		if (!(entry instanceof String)) {
			return index;
		}
		int shift;
		// Bits 42 to 47 select one of 64 shift amounts; every selector value maps to a shift
		// between 0 and 63.
		switch ((int) (key >>> 42 & 0x3fL)) {
			case 0:
				shift = 33;
				break;
			case 1:
				shift = 0;
				break;
			case 2:
				shift = 15;
				break;
			case 3:
				shift = 28;
				break;
			case 4:
				shift = 57;
				break;
			case 5:
				shift = 4;
				break;
			case 6:
				shift = 2;
				break;
			case 7:
				shift = 59;
				break;
			case 8:
				shift = 39;
				break;
			case 9:
				shift = 30;
				break;
			case 10:
				shift = 35;
				break;
			case 11:
				shift = 16;
				break;
			case 12:
				shift = 26;
				break;
			case 13:
				shift = 53;
				break;
			case 14:
				shift = 5;
				break;
			case 15:
				shift = 14;
				break;
			case 16:
				shift = 13;
				break;
			case 17:
				shift = 27;
				break;
			case 18:
				shift = 19;
				break;
			case 19:
				shift = 32;
				break;
			case 20:
				shift = 58;
				break;
			case 21:
				shift = 45;
				break;
			case 22:
				shift = 55;
				break;
			case 23:
				shift = 60;
				break;
			case 24:
				shift = 43;
				break;
			case 25:
				shift = 11;
				break;
			case 26:
				shift = 10;
				break;
			case 27:
				shift = 9;
				break;
			case 28:
				shift = 47;
				break;
			case 29:
				shift = 54;
				break;
			case 30:
				shift = 6;
				break;
			case 31:
				shift = 62;
				break;
			case 32:
				shift = 41;
				break;
			case 33:
				shift = 46;
				break;
			case 34:
				shift = 52;
				break;
			case 35:
				shift = 56;
				break;
			case 36:
				shift = 36;
				break;
			case 37:
				shift = 40;
				break;
			case 38:
				shift = 17;
				break;
			case 39:
				shift = 8;
				break;
			case 40:
				shift = 44;
				break;
			case 41:
				shift = 24;
				break;
			case 42:
				shift = 23;
				break;
			case 43:
				shift = 20;
				break;
			case 44:
				shift = 51;
				break;
			case 45:
				shift = 7;
				break;
			case 46:
				shift = 18;
				break;
			case 47:
				shift = 22;
				break;
			case 48:
				shift = 48;
				break;
			case 49:
				shift = 1;
				break;
			case 50:
				shift = 3;
				break;
			case 51:
				shift = 42;
				break;
			case 52:
				shift = 21;
				break;
			case 53:
				shift = 61;
				break;
			case 54:
				shift = 29;
				break;
			case 55:
				shift = 25;
				break;
			case 56:
				shift = 38;
				break;
			case 57:
				shift = 49;
				break;
			case 58:
				shift = 31;
				break;
			case 59:
				shift = 37;
				break;
			case 60:
				shift = 63;
				break;
			case 61:
				shift = 34;
				break;
			case 62:
				shift = 12;
				break;
			default:
				shift = 50;
				break;
		}
		int[] mask = new int[6];
		for (int i = 0; i < 6; i++) {
			// Slice i takes 7 bits starting at bit 7*(5-i), so i=0 reads bits 35 to 41 and i=5
			// reads bits 0 to 6. The shift is subtracted modulo 128, for example slice 5 with
			// shift 9 gives 5-9+128=124.
			int part = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
			if (part < 0) {
				part += 128;
			}
			mask[i] = part;
		}
		char[] chars = ((String) entry).toCharArray();
		// Characters are XORed with the six mask values in turn, and the first zero mask value
		// stops the loop, leaving the rest of the string unchanged.
		for (int i = 0; i < chars.length; i++) {
			int part = mask[i % mask.length];
			if (part == 0) {
				break;
			}
			chars[i] ^= part;
		}
		strings[index] = new String(chars);
		return index;
	}

	/**
	 * Receives every call argument boxed in one array whose last element is the long key. It links
	 * the site to the resolved member so later calls skip this path, then serves the current call
	 * by spreading the array into the raw handle.
	 */
	private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor,
			MethodType type, Object[] arguments)
	{
		try {
			long key = ((Long) arguments[arguments.length - 1]).longValue();
			MethodHandle handle = resolveHandle(lookup, site, descriptor, type, key);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable thrown) {
			// rethrow lets checked throwables from invoke pass through unchanged without being
			// wrapped.
			throw Setting.rethrow(thrown);
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type)
	{
		MutableCallSite site = new MutableCallSite(type);

		try {
			// asCollector packs the call's arguments into an Object[], and insertArguments
			// prepends lookup, site, descriptor and type, so the initial target matches a method
			// typed like linkAndInvoke; explicitCastArguments then adapts it to the site's exact
			// type.
			site.setTarget(MethodHandles.explicitCastArguments(
					MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] {
							lookup, site, descriptor, type }), type));
			return site;
		} catch (Exception exception) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(descriptor).append(" : ")
					.append(type.toString()).toString(), exception);
		}
	}

	/**
	 * The decoded spec is a base-36 class key, char 8, the field name, char 8, and a base-36 type
	 * key. Lookup tries declared fields, then each interface recursively, then moves to the
	 * superclass, failing once java.lang.Object is exhausted; the found Field replaces the String
	 * in resolved.
	 */
	private static Field resolveField(long key)
	{
		int index = decodeString(key);
		Object entry = Setting.resolved[index];
		if (entry instanceof String) {
			String spec = Setting.strings[index];
			int separator = spec.indexOf(8);
			Class declaringClass = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
			separator++;
			int nameEnd = spec.indexOf(8, separator);
			String fieldName = spec.substring(separator, nameEnd);
			nameEnd++;
			Class fieldType = resolveClass(Long.parseLong(spec.substring(nameEnd), 36));
			Class current = declaringClass;

			while (true) {
				Field field = findDeclaredField(current, fieldName, fieldType);
				if (field != null) {
					Setting.resolved[index] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field inherited = findInterfaceField(interfaces[i], fieldName, fieldType);
						if (inherited != null) {
							Setting.resolved[index] = inherited;
							return inherited;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ')
							.append(fieldType.getName()).append(' ').append(fieldName);
					throw new RuntimeException(message.toString());
				}
				current = current.getSuperclass();
				if (current == null) {
					// A class with no superclass continues the walk from the class resolved by
					// this fixed key.
					current = resolveClass(213007989324257L);
				}
			}
		}
		return (Field) entry;
	}

	/**
	 * Only Class.forName is guarded; its failure is rethrown with the exception text alone. A
	 * successful load replaces the name in resolved, so later calls skip forName.
	 */
	private static Class resolveClass(long key)
	{
		int index = decodeString(key);
		Object entry = Setting.resolved[index];
		Class resolvedClass;
		try {
			if (entry instanceof String) {
				resolvedClass = Class.forName(Setting.strings[index]);
				Setting.resolved[index] = resolvedClass;
				return resolvedClass;
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception.toString());
		}
		resolvedClass = (Class) entry;
		return resolvedClass;
	}

	private static Method resolveMethod(long key)
	{
		int index = decodeString(key);
		Object entry = Setting.resolved[index];
		if (entry instanceof String) {
			String spec = Setting.strings[index];
			int separator = spec.indexOf(8);
			Class declaringClass = resolveClass(Long.parseLong(spec.substring(0, separator), 36));
			separator++;
			int nameEnd = spec.indexOf(8, separator);
			String methodName = spec.substring(separator, nameEnd);
			// Counts the char-8 separators after the name, one per type key. For example, with one
			// parameter key and one return key the count is 2, so parameterCount is 1.
			int typeCount = -1;
			int position = nameEnd;
			do {
				typeCount++;
				position++;
			} while ((position = spec.indexOf(8, position)) > -1);

			// the last listed type is the return type, the ones before it the parameters
			int parameterCount;
			Class[] parameterTypes = new Class[parameterCount = typeCount - 1];
			Class returnType = null;
			int start = nameEnd + 1;
			for (int i = 0; i < typeCount; i++) {
				int end = spec.indexOf(8, start);
				// returnType doubles as the loop's current type, so after the loop it holds the
				// last key's class.
				returnType = resolveClass(Long.parseLong(spec.substring(start, end), 36));
				if (i < parameterCount) {
					parameterTypes[i] = returnType;
				}
				start = end + 1;
			}

			// Superclasses are searched first, then the interfaces of each class in the chain,
			// depth first; the first exact match on name, return type and parameter types wins and
			// is cached.
			Class current = declaringClass;
			while (true) {
				Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
				if (method != null) {
					Setting.resolved[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) == null) {
					resolveClass(213007989324257L);
					break;
				}
			}

			Class searched = declaringClass;
			while (true) {
				Class[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method method = findInterfaceMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
						if (method != null) {
							Setting.resolved[index] = method;
							return method;
						}
					}
				}

				if (searched.getName().equals("java.lang.Object")) {
					break;
				}

				if ((searched = searched.getSuperclass()) == null) {
					searched = resolveClass(213007989324257L);
				}
			}

			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(declaringClass.getName()).append(' ').append(returnType.getName())
					.append(' ').append(methodName).append('(');

			// Lists the parameter types comma-separated, giving a signature like "void m(int,
			// long)".
			int i = 0;
			while (i < parameterCount) {
				message.append(parameterTypes[i].getName());
				if (++i < parameterCount) {
					message.append(", ");
				}
			}

			message.append(')');
			throw new RuntimeException(message.toString());
		}
		return (Method) entry;
	}

	/**
	 * Caches in cell 9 a handle to a static method of this class with linkAndInvoke's signature,
	 * or caches the linkage error so every later call rethrows it.
	 */
	private static MethodHandle invokeBootstrapHandle()
	{
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9, MethodHandles.lookup().findStatic(Setting.class, "", invokeType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(9, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType invokeType()
	{
		return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class });
	}

	/**
	 * Same caching as invokeBootstrapHandle, in cell 1, for a handle typed like bootstrap.
	 */
	private static MethodHandle bootstrapHandle()
	{
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Setting.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType()
	{
		return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType stringSiteType()
	{
		return MethodType.methodType(String.class, new Class[] { int.class, long.class });
	}

	// Each call site below is linked once through the bootstrap handle and cached in its own cell
	private static String lookupString(int cell, int siteIndex, long key)
	{
		Linkage linked = Linkage.cells.get(cell);
		if (linked == null) {
			try {
				// Any BootstrapMethodError from site() is a LinkageError, so it is stored in the
				// cell and rethrown on every later call.
				linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(cell, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String toJsonNameKey(int siteIndex, long key)
	{
		return lookupString(0, siteIndex, key);
	}

	private static String toJsonValueKey(int siteIndex, long key)
	{
		return lookupString(2, siteIndex, key);
	}

	private static String toJsonEncodedPrefix(int siteIndex, long key)
	{
		return lookupString(3, siteIndex, key);
	}

	private static String loadNameKey(int siteIndex, long key)
	{
		return lookupString(4, siteIndex, key);
	}

	private static String loadValueKeyCheck(int siteIndex, long key)
	{
		return lookupString(5, siteIndex, key);
	}

	private static String loadValueKey(int siteIndex, long key)
	{
		return lookupString(6, siteIndex, key);
	}

	private static String loadEncodedPrefix(int siteIndex, long key)
	{
		return lookupString(7, siteIndex, key);
	}

	private static String loadEncodedSeparator(int siteIndex, long key)
	{
		return lookupString(8, siteIndex, key);
	}

	private static String presentKeyCheck(int siteIndex, long key)
	{
		return lookupString(10, siteIndex, key);
	}

	private static String presentNullCheckKey(int siteIndex, long key)
	{
		return lookupString(11, siteIndex, key);
	}

	private static String presentValueKey(int siteIndex, long key)
	{
		return lookupString(12, siteIndex, key);
	}

	private static String pathSeparator(int siteIndex, long key)
	{
		return lookupString(13, siteIndex, key);
	}

	/**
	 * Matches only fields declared directly on type, including private ones, with the exact name
	 * and identical type; inherited fields are left to the callers' walks.
	 */
	private static Field findDeclaredField(Class type, String fieldName, Class fieldType)
	{
		for (Field field : type.getDeclaredFields()) {
			if (field.getName().equals(fieldName) && field.getType() == fieldType) {
				return field;
			}
		}

		return null;
	}

	/**
	 * Depth-first over the interface graph, checking a type's own fields before those of its
	 * superinterfaces.
	 */
	private static Field findInterfaceField(Class type, String fieldName, Class fieldType)
	{
		Field field = findDeclaredField(type, fieldName, fieldType);
		if (field != null) {
			return field;
		}
		Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field inherited = findInterfaceField(interfaces[i], fieldName, fieldType);
				if (inherited != null) {
					return inherited;
				}
			}
		}

		return null;
	}

	/**
	 * Requires identical return and parameter classes, with no widening or boxing, and returns the
	 * first match in getDeclaredMethods order.
	 */
	private static Method findDeclaredMethod(Class type, String methodName, Class returnType, int parameterCount, Class[] parameterTypes)
	{
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
				Class[] declaredTypes = method.getParameterTypes();
				if (declaredTypes.length == parameterCount) {
					int i = 0;

					while (true) {
						if (i >= parameterCount) {
							return method;
						}

						if (declaredTypes[i] != parameterTypes[i]) {
							break;
						}

						++i;
					}
				}
			}
		}

		return null;
	}

	private static Method findInterfaceMethod(Class type, String methodName, Class returnType, int parameterCount, Class[] parameterTypes)
	{
		Method method = findDeclaredMethod(type, methodName, returnType, parameterCount, parameterTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				Method inherited = findInterfaceMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
				if (inherited != null) {
					return inherited;
				}
			}
		}

		return null;
	}

	/**
	 * The unchecked cast to T erases to Throwable, so any throwable, checked or not, escapes
	 * without a throws clause. The RuntimeException return type lets callers write throw
	 * rethrow(x) to satisfy flow analysis.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	private static final class Linkage
	{
		/**
		 * One cell per linked item: 1 and 9 hold bootstrap handles, and the other 12 hold string
		 * call sites.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first Linkage stored in a cell, so threads racing on first
		 * use all get the same result.
		 */
		static Linkage keep(int cell, Object value, LinkageError error)
		{
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get()
		{
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments[2] is the expected MethodType; a CallSite whose target type differs is
		 * rejected. Errors pass through unchanged, and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Prefers a LinkageError already present as the cause; otherwise it maps the exception to
		 * the matching error, with IncompatibleClassChangeError as the default, and keeps the
		 * original as the cause.
		 */
		static LinkageError failure(ReflectiveOperationException thrown)
		{
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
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

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}
}
