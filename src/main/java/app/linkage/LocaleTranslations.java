/*
 * Holds one language's translations: the constructor loads a Properties table from bytes that
 * decodeBytes returns for the lowercased tag and reads the display name from it. applyTranslations
 * then maps each source text of a LinkHook to its translation, and translate looks the result up.
 * Fixed strings come from helpers that each link a CallSite once and cache it in a CallSiteLinker
 * cell. Member access runs through MutableCallSites whose first call resolves a Class, Field or
 * Method from a packed long handle and rebinds the site to a direct MethodHandle. The static
 * arrays constants and decodedNames are shared by every resolver.
 */
package app.linkage;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LocaleTranslations extends SettingValue {
	/**
	 * Each slot starts as scrambled text and is replaced by the resolved Class, Field or Method on
	 * first use, so later lookups skip decoding and reflection.
	 */
	private static final Object[] constants = new Object[8];
	private Properties properties;
	private String       languageTag;
	private String  displayName;
	/**
	 * Parallel to constants: holds the decoded text of a slot once decodeEntry has run, and a
	 * non-null entry marks that slot as already decoded.
	 */
	private static final String[] decodedNames = new String[8];
	/**
	 * Maps source text to translated text. It is filled by applyTranslations or putOverride and
	 * read by translate.
	 */
	private HashMap<String, String> overrides = new HashMap<>();

	static {
		initConstants();
	}

	/**
	 * Matches only fields declared directly on owner, with both the exact name and the exact type;
	 * it returns null when none match.
	 */
	private static Field findDeclaredField(Class owner, String string, Class type) {
		for (Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(string)
					&& field.getType() == type)
				return field;
		}
		return null;
	}

	private static GameException passThrough(GameException throwable) {
		return throwable;
	}

	/**
	 * Searches the class itself and then its interfaces recursively, but not its superclasses, so
	 * resolveField walks the superclass chain itself.
	 */
	private static Field findFieldInHierarchy(Class clazz,
			String string, Class type) {
		Field field = findDeclaredField(clazz, string, type);
		if (field != null)
			return field;
		Class[] classes = clazz.getInterfaces();
		if (classes != null) {
			for (int i = 0; i < classes.length; i++) {
				field = (findFieldInHierarchy(classes[i], string, type));
				if (field != null)
					return field;
			}
		}
		return null;
	}

	/**
	 * For each key in this language's table, the hook's value for the same key becomes the source
	 * text and this table's value becomes its translation.
	 */
	public void applyTranslations(LinkHook hook) {
		for (Object key : properties.keySet()) {
			try {
				// Keys with this decoded prefix are skipped and never become overrides.
				if (((String) key).startsWith(decodeText(2160, 497832104449853L)))
					continue;
			} catch (GameException e) {
				throw passThrough(e);
			}
			String original = hook.getProperties().getProperty((String) key);
			String translated = properties.getProperty((String) key);
			try {
				try {
					// A missing or empty translation leaves the source text untranslated, because
					// translate then falls back to the input.
					if (translated == null || translated.length() <= 0)
						continue;
				} catch (GameException e) {
					throw passThrough(e);
				}
				// Later keys with the same source text overwrite earlier ones, as HashMap.put
				// keeps only the last value.
				putOverride(original, translated);
			} catch (GameException e) {
				throw passThrough(e);
			}
		}
	}

	/**
	 * The order matters: properties must be created before loadProperties fills it, or the load
	 * would fail on a null table.
	 */
	public LocaleTranslations(String languageTag) {
		super("");
		this.properties = new Properties();
		this.languageTag = languageTag;
		this.loadProperties();
	}

	/**
	 * Every slot except 1 starts as text awaiting decoding.
	 */
	private static void initConstants() {
		constants[0] = "";
		// Slot 1 is preset to a Class and already has decoded text, so decodeEntry returns at once
		// and resolveClass returns int.class without calling Class.forName.
		constants[1] = int.class;
		decodedNames[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";
		constants[5] = "";
		constants[6] = "";
		constants[7] = "";
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Loads the class named by the decoded text of the handle's slot and caches it in that slot.
	 * Any failure, such as ClassNotFoundException, is rethrown as a RuntimeException carrying only
	 * the original message.
	 */
	private static Class resolveClass(long handle) {
		Class result = null;
		int index = decodeEntry(handle);
		Object cached = constants[index];
		try {
			if (cached instanceof String) {
				result = Class.forName(decodedNames[index]);
				constants[index] = result;
				return result;
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception.toString());
		}
		result = (Class) cached;
		return result;
	}

	/**
	 * Returns the override for the text, or the text itself unchanged when no override exists.
	 */
	public String translate(String string) {
		return overrides.getOrDefault(string, string);
	}

	// The first character of the name selects the kind of member handle to build.
	private static MethodHandle bootstrapHandle(MethodHandles.Lookup lookup, MutableCallSite site,
			String name, MethodType type, long handle) {
		char kind = name.charAt(0);
		Object object = null;
		Field field = null;
		Method method = null;
		MethodHandle result = null;
		try {
			if (kind == '$' || kind == 'v' || kind == '\u00f3'
					|| kind == '\u00d1') {
				field = resolveField(handle);
				Class clazz = field.getDeclaringClass();
				String string = field.getName();
				Class fieldType = field.getType();
				if (kind == '$')
					result = lookup.findGetter(clazz, string, fieldType);
				else if (kind == 'v')
					result = lookup.findSetter(clazz, string, fieldType);
				else if (kind == '\u00f3')
					result = lookup.findStaticGetter(clazz, string, fieldType);
				else
					result = lookup.findStaticSetter(clazz, string, fieldType);
			} else {
				method = resolveMethod(handle);
				Class clazz = method.getDeclaringClass();
				String string = method.getName();
				MethodType methodtype = MethodType
						.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00c8')
					result = lookup.findVirtual(clazz, string, methodtype);
				else if (kind == '\u00aa')
					result = lookup.findStatic(clazz, string, methodtype);
				else
					result = lookup.findSpecial(clazz, string, methodtype, clazz);
			}
			// The call site passes the packed handle as its last long argument. Dropping that
			// argument makes the member handle accept the site's full argument list.
			return MethodHandles.dropArguments(result, type.parameterCount() - 1, long.class);
		} catch (Exception exception) {
			// Wraps any lookup failure with the exception class and the member being resolved, so
			// the message names what could not be linked.
			StringBuilder stringbuilder = new StringBuilder();
			stringbuilder.append(exception.getClass().getName()).append(" : ")
					.append((field != null ? field.toString()
							: method != null ? method.toString() : " null "))
					.append(" : ").append(exception.toString());
			throw new RuntimeException(stringbuilder.toString());
		}
	}

	// Decodes the constant at the index packed into the handle and caches the text.
	private static int decodeEntry(long handle) {
			// The slot index is held in bits 46 and above. For example, a handle whose top bits
			// hold 3 reads constants[3].
			int index = (int) (handle >>> 46);
			// The slot is left unchanged if it is already decoded, or if it no longer holds text
			// because it was preset or already resolved.
			if (decodedNames[index] != null)
				return index;
			Object cached = constants[index];
			if (!(cached instanceof String))
				return index;
			int opcode;
			// Bits 42 to 47 pick, through this fixed table, the offset k that is subtracted from
			// every key group below.
			switch ((int) (handle >>> 42 & 0x3fL)) {
			case 0:
				opcode = 58;
				break;
			case 1:
				opcode = 36;
				break;
			case 2:
				opcode = 37;
				break;
			case 3:
				opcode = 27;
				break;
			case 4:
				opcode = 56;
				break;
			case 5:
				opcode = 44;
				break;
			case 6:
				opcode = 24;
				break;
			case 7:
				opcode = 20;
				break;
			case 8:
				opcode = 18;
				break;
			case 9:
				opcode = 63;
				break;
			case 10:
				opcode = 10;
				break;
			case 11:
				opcode = 26;
				break;
			case 12:
				opcode = 34;
				break;
			case 13:
				opcode = 47;
				break;
			case 14:
				opcode = 23;
				break;
			case 15:
				opcode = 21;
				break;
			case 16:
				opcode = 39;
				break;
			case 17:
				opcode = 40;
				break;
			case 18:
				opcode = 2;
				break;
			case 19:
				opcode = 60;
				break;
			case 20:
				opcode = 0;
				break;
			case 21:
				opcode = 5;
				break;
			case 22:
				opcode = 14;
				break;
			case 23:
				opcode = 6;
				break;
			case 24:
				opcode = 33;
				break;
			case 25:
				opcode = 8;
				break;
			case 26:
				opcode = 31;
				break;
			case 27:
				opcode = 29;
				break;
			case 28:
				opcode = 41;
				break;
			case 29:
				opcode = 45;
				break;
			case 30:
				opcode = 38;
				break;
			case 31:
				opcode = 48;
				break;
			case 32:
				opcode = 52;
				break;
			case 33:
				opcode = 50;
				break;
			case 34:
				opcode = 54;
				break;
			case 35:
				opcode = 22;
				break;
			case 36:
				opcode = 61;
				break;
			case 37:
				opcode = 19;
				break;
			case 38:
				opcode = 12;
				break;
			case 39:
				opcode = 43;
				break;
			case 40:
				opcode = 42;
				break;
			case 41:
				opcode = 4;
				break;
			case 42:
				opcode = 28;
				break;
			case 43:
				opcode = 13;
				break;
			case 44:
				opcode = 35;
				break;
			case 45:
				opcode = 49;
				break;
			case 46:
				opcode = 55;
				break;
			case 47:
				opcode = 46;
				break;
			case 48:
				opcode = 17;
				break;
			case 49:
				opcode = 15;
				break;
			case 50:
				opcode = 11;
				break;
			case 51:
				opcode = 25;
				break;
			case 52:
				opcode = 62;
				break;
			case 53:
				opcode = 51;
				break;
			case 54:
				opcode = 57;
				break;
			case 55:
				opcode = 7;
				break;
			case 56:
				opcode = 30;
				break;
			case 57:
				opcode = 16;
				break;
			case 58:
				opcode = 53;
				break;
			case 59:
				opcode = 59;
				break;
			case 60:
				opcode = 1;
				break;
			case 61:
				opcode = 9;
				break;
			case 62:
				opcode = 32;
				break;
			default:
				opcode = 3;
				break;
			}
			int k = opcode;
			// The low 42 bits hold six 7-bit groups, taken from the most significant group down.
			// Each group minus k, wrapped into 0..127, becomes one key value. For example, a group
			// of 5 with k = 10 gives 5 - 10 + 128 = 123.
			int[] key = new int[6];
			int i = 0;
			while (i < 6) {
				int bits = (int) (handle >>> 7 * (5 - i) & 0x7fL);
				bits -= k;
				if (bits < 0)
					bits += 128;
				key[i] = bits;
				i++;
			}
			char[] chars = ((String) cached).toCharArray();
			for (int ix = 0; ix < chars.length; ix++) {
				int selector = key[ix % (key.length)];
				// A zero key value ends decoding, so the remaining characters are kept exactly as
				// stored.
				if (selector == 0)
					break;
				// The six key values repeat across the text: characters 0, 6, 12 and so on are
				// XORed with key[0].
				chars[ix] ^= selector;
			}
			// The decoded text is cached, but constants[index] keeps the original text; the
			// resolvers replace that slot once they have built their object.
			decodedNames[index] = new String(chars);
			return index;
	}

	@Override
	public String toString() {
		return displayName;
	}

	/**
	 * Builds and caches a Field from the slot's decoded text, which has three entries separated by
	 * char 8: the owner handle in base 36, the field name, and the type handle in base 36.
	 */
	private static Field resolveField(long handle) {
		Field field = null;
		int index = decodeEntry(handle);
		Object cached = constants[index];
		if (cached instanceof String) {
			String signature = decodedNames[index];
			// For example, in "1k\bcount\b2f" the owner handle is parseLong("1k", 36) = 1 * 36 +
			// 20 = 56, and the field name is "count".
			int length = signature.indexOf(8);
			Class ownerClass = resolveClass(Long.parseLong(signature
					.substring(0, length), 36));
			int len2 = length + 1;
			length = signature.indexOf(8, len2);
			String string = signature.substring(len2, length);
			len2 = length + 1;
			Class fieldType = resolveClass(Long
					.parseLong(signature.substring(len2), 36));
			// At each level it checks the fields the class declares, then its interfaces
			// recursively, then moves to the superclass, stopping after java.lang.Object has been
			// checked.
			Class currentClass = ownerClass;
			while (true) {
				field = findDeclaredField(currentClass, string, fieldType);
				if (field != null) {
					constants[index] = field;
					return field;
				}
				Class[] classes = currentClass.getInterfaces();
				if (classes != null) {
					for (int i = 0; i < classes.length; i++) {
						field = findFieldInHierarchy(classes[i], string,
								fieldType);
						if (field != null) {
							constants[index] = field;
							return field;
						}
					}
				}
				if (currentClass.getName().equals("java.lang.Object"))
					break;
				currentClass = currentClass.getSuperclass();
				// When an interface has no superclass, the search continues from the class that
				// this fixed handle resolves to.
				if (currentClass == null)
					currentClass = resolveClass(
							402617989286234L);
			}
			// If the field is still not found, a RuntimeException is thrown naming the owner, the
			// type and the field name.
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append("NoSuchFieldException in ")
					.append(ownerClass.getName()).append(' ')
					.append(fieldType.getName()).append(' ')
					.append(string);
			throw new RuntimeException(stringbuffer.toString());
		}
		return (Field) cached;
	}

	/**
	 * The table is read as UTF-8 text. Any exception is passed to Main.handleException instead of
	 * being thrown, which can leave properties empty and displayName null, so getLabel and
	 * toString would then return null.
	 */
	private void loadProperties() {
		// The resource name is the lowercased language tag followed by a decoded suffix, so tags
		// that differ only in case load the same bytes.
		byte[] bs = decodeBytes(languageTag.toLowerCase() + decodeText2(2158,  497832104449853L),
				468267471592617L);
		try {
			var byteArrayInputStream = new ByteArrayInputStream(bs);
			InputStreamReader inputStreamReader = new InputStreamReader(byteArrayInputStream,
					StandardCharsets.UTF_8);
			properties.load(inputStreamReader);
			displayName = properties.getProperty(decodeText3(2159,  497832104449853L));
		} catch (Exception exception) {
			Main.handleException(exception);

		}
	}

	/**
	 * Asks the application's font registry for a painter of the family given by getLocale, at the
	 * given size and weight.
	 */
	public Painter createFont(float size, boolean bold) {
		return Main.instance.getFonts().getPainter(getLocale(), size, bold);
	}

	@Override
	public String getLabel() {
		return displayName;
	}

	/**
	 * The site's first target is invokeBootstrap with lookup, site, name and type already bound.
	 * The call's own arguments are collected into an Object[], so the first call through the site
	 * runs the resolution.
	 */
	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup,
			String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle handle = invokeBootstrapHandle();
			MethodHandle result = MethodHandles.insertArguments(
					handle.asCollector(Object[].class, type.parameterCount()), 0,
					new Object[] { lookup, site, name, type });
			// explicitCastArguments makes the target's type match the site's type exactly, which
			// setTarget requires.
			result = MethodHandles.explicitCastArguments(result, type);
			site.setTarget(result);
		} catch (Exception exception) {
			String message = "" + " : "
					+ name + " : " + type.toString();
			throw new RuntimeException(message, exception);
		}
		return site;
	}

	/**
	 * Runs on the first call through a site: it resolves the member, rebinds the site so later
	 * calls go straight to the member, and still performs this first call with its original
	 * arguments.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup,
			MutableCallSite site, String name, MethodType type,
			Object[] params) {
		try {
			// The packed handle is always the last argument, matching the long that
			// bootstrapHandle drops.
			long handle = ((Long) params[params.length - 1]).longValue();
			MethodHandle target = bootstrapHandle(lookup, site, name, type,
					handle);
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			MethodHandle spreader = target.asSpreader(Object[].class,
					params.length);
			// The spreader unpacks params back into separate arguments, including the trailing
			// handle that the target ignores.
			Object result = (Object) spreader.invoke(params);
			return result;
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	/**
	 * Matches only methods declared directly on owner, with the exact name, return type and
	 * parameter types, compared by identity. For each method that differs, the labelled continue
	 * moves on to the next one.
	 */
	private static Method findDeclaredMethod(Class owner,
			String string, Class returnType, int count,
			Class[] types) {
		methods:
		for (Method method : owner.getDeclaredMethods()) {
			if (!method.getName().equals(string)
					|| method.getReturnType() != returnType
					|| (method.getParameterTypes().length != count))
				continue;
			Class[] parameterTypes = method.getParameterTypes();
			for (int i = 0; i < count; i++) {
				if (parameterTypes[i] != types[i])
					continue methods;
			}
			return method;
		} 
		return null;
	}

	/**
	 * Searches the class and then its interfaces recursively, but not superclasses, returning the
	 * first match found.
	 */
	private static Method findMethodInHierarchy(Class clazz,
			String string, Class returnType, int count,
			Class[] types) {
			Method method = findDeclaredMethod(clazz, string, returnType, count, types);
			if (method != null)
				return method;
			Class[] classes = clazz.getInterfaces();
			if (classes != null) {
				for (int i = 0; i < classes.length; i++) {
					method = findMethodInHierarchy(classes[i], string, returnType, count,
							types);
					if (method != null)
						return method;
				}
			}
			return null;
	}

	@Override
	public String getId() {
		return languageTag;
	}

	public void putOverride(String key, String value) {
		overrides.put(key, value);
	}

	public Painter createDefaultFont(float size) {
		return createFont(size, false);
	}

	public FontFamily getLocale() {
		return FontFamily.PROXIMA;
	}

	/**
	 * Builds and caches a Method from text of the form owner, name, parameter types and return
	 * type. Each of the type entries is followed by char 8 and given as a base-36 handle.
	 */
	private static Method resolveMethod(long handle) {
		Method method = null;
		int index = decodeEntry(handle);
		Object cached = constants[index];
		if (cached instanceof String) {
			String signature = decodedNames[index];
			int length = signature.indexOf(8);
			Class clazz = resolveClass(Long.parseLong(signature.substring(0, length), 36));
			int len2 = length + 1;
			length = signature.indexOf(8, len2);
			String string = signature.substring(len2, length);
			// Counts the type entries after the name; the last one is the return type.
			int paramCount = -1;
			// For "O\bf\bA\bB\bR\b" the loop finds three separators after the name, so paramCount
			// becomes 3 - 1 = 2: A and B are the parameters and R is the return type.
			int scan = length;
			do {
				paramCount++;
				scan++;
			} while ((scan = signature.indexOf(8,
					scan)) > -1);
			paramCount--;
			Class[] paramTypes = new Class[paramCount];
			Class returnType = null;
			len2 = length + 1;
			// This loop runs paramCount + 1 times. Each entry, including the return type, must end
			// with char 8, or indexOf returns -1 and substring throws.
			for (int i = 0; i < paramCount + 1; i++) {
				length = signature.indexOf(8,
						len2);
				Class type = resolveClass(
						Long.parseLong(signature.substring(len2, length), 36));
				if (i < paramCount)
					paramTypes[i] = type;
				else
					returnType = type;
				len2 = length + 1;
			}
			// First pass: it checks only the methods each class declares, moving up the superclass
			// chain to java.lang.Object.
			Class currentClass = clazz;
			while (true) {
				method = findDeclaredMethod(currentClass, string, returnType, paramCount,
						paramTypes);
				if (method != null) {
					constants[index] = method;
					return method;
				}
				if (currentClass.getName().equals("java.lang.Object"))
					break;
				currentClass = currentClass.getSuperclass();
				// When an interface has no superclass, the first pass ends here and the search
				// moves on to interfaces.
				if (currentClass == null) {
					resolveClass(
							402617989286234L);
					break;
				}
			}
			// Second pass: it checks the interfaces of each class in the chain, searching each one
			// recursively.
			currentClass = clazz;
			while (true) {
				Class[] classes = currentClass.getInterfaces();
				if (classes != null) {
					for (int i = 0; i < classes.length; i++) {
						method = findMethodInHierarchy(classes[i], string, returnType,
								paramCount, paramTypes);
						if (method != null) {
							constants[index] = method;
							return method;
						}
					}
				}
				if (currentClass.getName().equals("java.lang.Object"))
					break;
				currentClass = currentClass.getSuperclass();
				if (currentClass == null)
					currentClass = resolveClass(
							402617989286234L);
			}
			// If no pass finds the method, a RuntimeException is thrown that shows the full
			// signature searched for.
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append("NoSuchMethodException in ").append(clazz.getName())
					.append(' ').append(returnType.getName())
					.append(' ').append(string).append('(');
			for (int i = 0; i < paramCount; i++) {
				stringbuffer.append(paramTypes[i].getName());
				if (i + 1 < paramCount)
					stringbuffer.append(", ");
			}
			stringbuffer.append(')');
			throw new RuntimeException(stringbuffer.toString());
		}
		return (Method) cached;
	}

	/**
	 * The unchecked cast to T lets any Throwable, including checked ones, escape without being
	 * declared. The RuntimeException return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Uses cell 0: the first call links a (int, long) -> String site through the bootstrap handle,
	 * and every later call reuses that site.
	 */
	private static String decodeText(int encodedLength, long key) {
		var cached = CallSiteLinker.cells.get(0);
		if (cached == null) {
			MethodHandles.Lookup lookup = MethodHandles.lookup();

			try {
				MethodType invokeType = stringIntLongType();

				Object site =
						CallSiteLinker.site(LocaleTranslations.callSiteBootstrap(), lookup, "", invokeType);

				cached = CallSiteLinker.keep(0, site, null);
			} catch (LinkageError linkageError) {
				// A linkage failure is stored in the cell, so every later call throws the same
				// error again instead of retrying.
				cached = CallSiteLinker.keep(0, null, linkageError);
			}
		}

		try {
			CallSite callSite = (CallSite)cached.get();

			MethodHandle methodHandle = callSite.getTarget();

			// invokeExact needs the exact static types (int, long) -> String, so both the argument
			// types and the String cast must stay as they are.
			return (String) methodHandle.invokeExact(encodedLength, key);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	/**
	 * Uses cell 1 to hold, once found, the static method of this class with the shape (Lookup,
	 * String, MethodType) -> CallSite. The decoding helpers use it to create their sites.
	 */
	private static MethodHandle callSiteBootstrap() {
		CallSiteLinker cached = CallSiteLinker.cells.get(1);

		if (cached == null) {
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			try {
				MethodType bootstrapType = callSiteBootstrapType();

				MethodHandle bootstrapHandle =
						lookup.findStatic(LocaleTranslations.class, "", bootstrapType);

				cached = CallSiteLinker.keep(1, bootstrapHandle, null);

			} catch (ReflectiveOperationException reflectiveOperationException) {
				// Reflective exceptions are turned into the matching LinkageError, so the cell can
				// store them and rethrow them from get.
				cached = CallSiteLinker.keep(
						1,
						null,
						CallSiteLinker.failure(reflectiveOperationException)
				);

			} catch (LinkageError linkageError) {
				cached = CallSiteLinker.keep(1, null, linkageError);
			}
		}

		return (MethodHandle)cached.get();
	}

	private static MethodType callSiteBootstrapType() {
		Class<?>[] parameters =
				new Class<?>[]{MethodHandles.Lookup.class,
						String.class,
						MethodType.class};

		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringIntLongType() {
		Class<?>[] parameters = new Class[] {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Like decodeText but uses cell 2 and a (String, long) -> byte[] site, turning a resource name
	 * into its raw bytes.
	 */
	private static byte[] decodeBytes(String name, long key) {
		var cached = CallSiteLinker.cells.get(2);

		if (cached == null) {
			MethodHandles.Lookup lookup = MethodHandles.lookup();

			try {
				MethodType bootstrapType = bytesStringLongType();

				MethodHandle bootstrapHandle = callSiteBootstrap();

				Object site = CallSiteLinker
						.site(bootstrapHandle, lookup, "", bootstrapType);

				cached = CallSiteLinker.keep(2, site, null);

			} catch (LinkageError linkageError) {
				cached = CallSiteLinker.keep(2, null, linkageError);
			}
		}

		try {
			CallSite callSite = (CallSite) cached.get();
			MethodHandle target = callSite.getTarget();

			return (byte[]) target.invokeExact(name, key);

		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static MethodType bytesStringLongType() {
		Class<?>[] parameters = new Class[] {String.class, long.class};
		return MethodType.methodType(byte[].class, parameters);
	}

	/**
	 * The same pattern as decodeText, but with its own site in cell 3.
	 */
	private static String decodeText2(int encodedLength, long key) {
		var cached = CallSiteLinker.cells.get(3);
		if (cached == null) {
			MethodHandles.Lookup lookup = MethodHandles.lookup();

			try {
				var bootstrapType = stringIntLongType();

				var constantValue = CallSiteLinker.site(callSiteBootstrap(), lookup, "", bootstrapType);

				cached = CallSiteLinker.keep(3, constantValue, null);

			} catch (LinkageError linkageError) {
				cached = CallSiteLinker.keep(3, null, linkageError);
			}
		}

		try {
			CallSite callSite = (CallSite) cached.get();

			MethodHandle decoder = callSite.getTarget();

			return (String) decoder.invokeExact(encodedLength, key);

		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	/**
	 * The same pattern as decodeText, but with its own site in cell 4.
	 */
	private static String decodeText3(int encodedLength, long key) {
		var cached = CallSiteLinker.cells.get(4);
		if (cached == null) {
			MethodHandles.Lookup lookup = MethodHandles.lookup();

			try {
				var bootstrapType = stringIntLongType();

				var constantValue = CallSiteLinker.site(callSiteBootstrap(), lookup, "", bootstrapType);

				cached = CallSiteLinker.keep(4, constantValue, null);

			} catch (LinkageError linkageError) {
				cached = CallSiteLinker.keep(4, null, linkageError);
			}
		}

		try {
			CallSite callSite = (CallSite) (cached.get());

			MethodHandle decoder = callSite.getTarget();

			return (String) decoder.invokeExact(encodedLength, key);

		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	/**
	 * Uses cell 5 to find, once, the static method of this class with the shape (Lookup,
	 * MutableCallSite, String, MethodType, Object[]) -> Object, which bootstrapCallSite binds into
	 * each new site.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		var cached = CallSiteLinker.cells.get(5);
		if (cached == null) {
			MethodHandles.Lookup lookup = MethodHandles.lookup();

			try {
				var methodType = invokeBootstrapType();

				var handle = lookup.findStatic(LocaleTranslations.class, "", methodType);

				cached = CallSiteLinker.keep(5, handle, null);

			} catch (ReflectiveOperationException reflectiveOperationException) {
				cached = CallSiteLinker.keep(5, null,
						CallSiteLinker.failure(reflectiveOperationException));

			} catch (LinkageError linkageError) {
				cached = CallSiteLinker.keep(5, null, linkageError);
			}
		}

		return (MethodHandle) cached.get();
	}

	private static MethodType invokeBootstrapType() {
		Class<?>[] parameters =
				new Class<?>[]{MethodHandles.Lookup.class,
						MutableCallSite.class,
						String.class,
						MethodType.class,
						Object[].class};

		return MethodType.methodType(Object.class, parameters);
	}

	// Lazily linked call sites and handles, one cell each, remembering link failures.
	private static final class CallSiteLinker {
		/**
		 * There are six cells, indexed 0 to 5, each owned by one helper: 0, 2, 3 and 4 hold call
		 * sites, and 1 and 5 hold method handles.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells =
				new AtomicReferenceArray<>(6);

		final Object value;
		final LinkageError error;

		CallSiteLinker(Object o, LinkageError e) {
			this.value = o;
			this.error = e;
		}

		/**
		 * Only the first writer to a cell succeeds. Because the cell is read back afterwards,
		 * threads that race to link it all get the same value or error.
		 */
		static CallSiteLinker keep(int index, Object handle, LinkageError e) {
			cells.compareAndSet(index, null, new CallSiteLinker(handle, e));
			return cells.get(index);
		}

		/**
		 * Throws the stored linkage error, or else returns the stored value.
		 */
		Object get() {
			if (error != null)
				throw error;

			return value;
		}

		/**
		 * Invokes a bootstrap handle with (lookup, name, type). It throws ClassCastException if
		 * the result is not a CallSite and WrongMethodTypeException if the target's type differs.
		 * Errors pass through unchanged, and any other Throwable is wrapped in a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle target, Object... args) {
			try {
				Object result = target.invokeWithArguments(args);

				if (!(result instanceof CallSite))
					throw new ClassCastException();

				CallSite callSite = (CallSite)result;
				// args[2] is the requested MethodType, because the arguments are passed in the
				// order lookup, name, type.
				Object expected = args[2];

				if (!callSite.getTarget().type().equals(expected))
					throw new WrongMethodTypeException();

				return result;
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * The target must take at least two parameters with a Lookup first. Its result is then
		 * passed through an identity handle of the class in args[2], which checks that the result
		 * can be cast to that class.
		 */
		static Object constant(MethodHandle target, Object... args) {
			try {
				if (target.type().parameterCount() < 2 ||
						target.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();

				return MethodHandles.identity((Class<?>)args[2])
						.invoke(target.invokeWithArguments(args));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Prefers a LinkageError cause if there is one. Otherwise it picks IllegalAccessError,
		 * NoSuchMethodError or NoSuchFieldError to match the exception, and uses
		 * IncompatibleClassChangeError for anything else.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError)e.getCause();

			LinkageError error = new IncompatibleClassChangeError(e.getMessage());

			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());

			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());

			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());

			// The cause is set to the exception's own cause when it has one, otherwise to the
			// exception itself.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * The same unchecked rethrow as rethrow above. It lets the cached call paths throw any
		 * Throwable from invokeExact without declaring it.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}
}
