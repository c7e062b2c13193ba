/*
 * Draws text that is split into lines and wrapped to a set width, and measures the block as it
 * draws. Each tick, layoutLines picks a renderer by the italic flag and wraps the text once into a
 * cached list that setText clears. It then draws every line and adds up the advance and the widest
 * line. The split and join strings come from lazily linked call sites, whose first call decodes a
 * slot's descriptor from a long key and resolves a Class, Method or Field by reflection.
 * LinkageCell holds each linked result, or the error met while linking it.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TextBlock extends TextLabel9 {

	/**
	 * Added to the x position of every drawn line.
	 */
	private double offsetX = 0;
	/**
	 * Width limit for wrapLines; it stays 0 until setWrapWidth is called.
	 */
	private double wrapWidth;

	/**
	 * Sum of the renderer's per-line advances from the latest layout, reported by getPaddedWidth.
	 */
	private double totalHeight = 0;
	private boolean italic, outlined;
	private boolean visible4 = true;
	/**
	 * A null value means the text must be split and wrapped again on the next tick.
	 */
	private ArrayList<String> lines = null;
	/**
	 * Widest line measured so far. In this class it is only ever raised, never reset.
	 */
	private double maxWidth;
	/**
	 * Decoded descriptor text per slot, filled lazily by decodeSlot.
	 */
	private static final String[] strings;
	/**
	 * Each slot holds its encoded text until it is resolved, and then the resolved Class, Method
	 * or Field. The resolvers take a String in a slot to mean that it is not yet resolved.
	 */
	private static final Object[] caches = new Object[5];

	static {
		strings = new String[5];
		initStrings();
	}

	/**
	 * Slot 1 is preset with both its decoded name and the int class, so decodeSlot returns at once
	 * for it and resolveClass returns the stored class.
	 */
	private static void initStrings() {
		Object[] entries = caches;
		entries[0] = "<6\t";
		entries[1] = int.class;
		strings[1] = "java/lang/Integer";
		entries[2] = "";
		entries[3] = "";
		entries[4] = "";
	}

	@Override
	public void draw() {
	}

	public TextBlock(String text, double typeInt) {
		super(text, typeInt);
	}

	public TextBlock(String text, double typeInt, Color color, boolean italic) {
		super(text, typeInt);
		this.setText(color);
		this.italic = italic;
	}

	public TextBlock(String text, double typeInt, Color color, boolean italic, double offsetX) {
		super(text, typeInt);
		this.setText(color);
		this.italic = italic;
		this.offsetX = offsetX;
	}

	public void setWrapWidth(double width) {
		this.wrapWidth = width;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	@Override
	public void tick() {
		// Layout and drawing both run on every tick, after the superclass tick.
		super.tick();
		layoutLines();
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		// Clearing the cache makes the next tick split and wrap the new text.
		this.lines = null;
	}

	public double getWrapWidth() {
		return wrapWidth;
	}

	private void layoutLines() {
		TextRenderer3 renderer;
		if (italic)
			renderer = Client.context.getRenderers().get(this.size, false);
		else
			renderer = Client.context.getRenderers().getDefault(this.size, false);

		// Splitting and wrapping happen only when the cache is empty. Later ticks reuse the same
		// lines and only redraw and remeasure them.
		if (lines == null)
			lines = wrapLines(Arrays.asList(text.split(lineBreakPattern(729, 337153114512100L))), renderer);
		double y = getPosY();
		for (String line : lines) {
			if (this.outlined)
				renderer.drawColoredTextScaled(line, getPosX() + offsetX, y, getColor());
			else
				renderer.drawCenteredColoredText(line, getPosX() + offsetX, y, getColor());
			// The line advance comes from getWidth and the measured width from getStringWidth. For
			// example, three lines that each advance 12 leave totalHeight at 36.
			y += renderer.getWidth(line);
			double width = renderer.getStringWidth(line);
			if (width > maxWidth)
				maxWidth = width;

		}
		this.totalHeight = y - getPosY();

	}

	/**
	 * Splits each input line into words and packs them greedily into output lines. A word wider
	 * than wrapWidth is instead cut at the point given by the ratio of the two widths. For
	 * example, a 30-character word 300 wide with wrapWidth 200 gives percent 0.666…, so split is
	 * 20 and the first piece holds 20 characters. Both pieces are added as separate lines, and bln
	 * records that a cut happened.
	 */
	private ArrayList<String> wrapLines(List<String> text, TextRenderer3 renderer) {
		ArrayList<String> strings = new ArrayList<String>();
		boolean bln = false;
		for (String line : text) {
			String[] words = line.split(wordBreakPattern(727, 337153114512100L));
			String tempLine = "";
			for (int i = 0; i < words.length; i++) {
				String str = words[i];
				double width = renderer.getStringWidth(str);
				if (width > getWrapWidth()) {
					bln = true;
					double percent = getWrapWidth() / width;
					int split = (int) (str.length() * percent);
					String s1 = str.substring(0, split);
					String s2 = str.substring(split, str.length() - 1);
					strings.add(s1);
					strings.add(s2);
				} else {
					// The look-ahead needs a following word, so the last word of each line goes to
					// the else branch.
					if (i < words.length - 1) {
						double nextWidth = renderer.getStringWidth(words[i + 1]);
						double tempWidth = renderer.getStringWidth(tempLine);
						// The next word's width is counted so that the line is flushed before that
						// word could overflow. With wrapWidth 100, tempLine 40 and a word of 30, a
						// next word of 20 gives 90 and the word is appended. A next word of 35
						// gives 105, so tempLine plus the word is emitted and tempLine is emptied.
						if (width + tempWidth + nextWidth < getWrapWidth()) {
							tempLine += str + spaceText(728, 337153114512100L);
						} else {
							strings.add((tempLine + str).trim());
							tempLine = "";
						}

					} else {
						// The last word always closes the line, even when tempLine is empty, and
						// this line is added without trimming.
						tempLine += str;
						strings.add(tempLine);
					}
				}
			}

		}
		// split words are wrapped again until every piece fits
		if (bln)
			strings = this.wrapLines(strings, renderer);

		return strings;
	}

	public void setOutlined(boolean enabled) {
		this.outlined = enabled;
	}

	@Override
	public double getPaddedWidth() {
		// Returns totalHeight, which is 0 until the first tick lays out the text.
		return totalHeight;
	}

	@Override
	public double getHeight() {
		// Returns maxWidth, which is 0 until the first tick lays out the text.
		return maxWidth;
	}

	public void setVisible6(boolean bl) {
		this.visible4 = bl;
	}

	/**
	 * Runs on the first call through a call site, with that call's arguments. The last argument is
	 * a Long key. The resolved handle is cast to the site's type and installed as the new target,
	 * so later calls skip this method. The current call is then answered by spreading the
	 * arguments into the handle. Throwables are rethrown unchanged, so the return of null is never
	 * reached.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, Object[] args) {
		try {
			long key = ((Long) args[args.length - 1]).longValue();
			MethodHandle methodHandle = TextBlock.resolveHandle(lookup, callSite, name, methodType, key);
			callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
			return methodHandle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable throwable) {
			TextBlock.rethrowUnchecked(throwable);
			return null;
		}
	}

	/**
	 * Returns its argument unchanged.
	 */
	private static AppException passException(AppException runtimeException) {
		return runtimeException;
	}

	// Resolves a method from an encoded descriptor: owner, name and the types separated by '\b', return type last
	private static Method resolveMethod(long key) {
		Class<?> returnType;
		Class<?> owner;
		// Decoding runs first so that strings[slot] is filled before it is read.
		int slot = TextBlock.decodeSlot(key);
		Object cached = caches[slot];
		if (cached instanceof String) {
			String descriptor = strings[slot];
			int ownerEnd = descriptor.indexOf('\b');
			String ownerKey = descriptor.substring(0, ownerEnd);
			owner = TextBlock.resolveClass(Long.parseLong(ownerKey, 36));
			int nameStart = ownerEnd + 1;
			int nameEnd = descriptor.indexOf('\b', nameStart);
			String name = descriptor.substring(nameStart, nameEnd);
			int position = nameEnd;
			int typeCount = -1;
			do {
				++typeCount;
				++position;
			} while ((position = descriptor.indexOf('\b', position)) > -1);
			// Every type entry ends with a separator, and the last entry is the return type. For
			// example, with owner, name, A and B, each followed by a separator, typeCount is 2, so
			// A is the single parameter and B is the return type.
			Class<?>[] parameterTypes = new Class<?>[typeCount - 1];
			int parameterCount = typeCount - 1;
			int typeStart = nameEnd + 1;
			returnType = null;
			for (int i = 0; i < typeCount; ++i) {
				int typeEnd = descriptor.indexOf('\b', typeStart);
				String typeKey = descriptor.substring(typeStart, typeEnd);
				returnType = TextBlock.resolveClass(Long.parseLong(typeKey, 36));
				if (i < parameterCount) {
					parameterTypes[i] = returnType;
				}
				typeStart = typeEnd + 1;
			}
			// The walk checks the owner and then its superclasses up to Object. At each class it
			// checks declared methods only, with an exact match on name, return type and parameter
			// types.
			Class<?> current = owner;
			while (true) {
				Method method;
				if ((method = TextBlock.findMethod(current, name, returnType, parameterCount, parameterTypes)) != null) {
					caches[slot] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) == null) {
					// A null superclass means the class was an interface or a primitive. The class
					// for the fixed key is resolved and the walk stops.
					TextBlock.resolveClass(230505598412547L);
					break;
				}
			}
			// The second pass searches the interfaces of each class in the superclass chain, depth
			// first. If it reaches Object without a match, it throws a RuntimeException that names
			// the owner, the return type, the method name and the parameter types.
			Class<?> searched = owner;
			while (true) {
				Class<?>[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Method method;
						if ((method = TextBlock.findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes)) == null)
							continue;
						caches[slot] = method;
						return method;
					}
				}
				if (searched.getName().equals("java.lang.Object")) {
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
					stringBuffer.append(returnType.getName()).append(' ');
					stringBuffer.append(name).append('(');
					int index = 0;
					while (true) {
						if (index >= parameterCount) {
							stringBuffer.append(')');
							throw new RuntimeException(stringBuffer.toString());
						}
						stringBuffer.append(parameterTypes[index].getName());
						if (++index < parameterCount) {
							stringBuffer.append(", ");
						}
					}
				}
				searched = searched.getSuperclass();
				if (searched != null) {
					continue;
				}
				searched = TextBlock.resolveClass(230505598412547L);
			}
		}
		return (Method) cached;
	}

	/**
	 * Types are compared by identity, so a subtype or a boxed type does not match. The first
	 * matching declared method wins.
	 */
	private static Method findMethod(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
		for (Method method : owner.getDeclaredMethods()) {
			if (!method.getName().equals(name) || method.getReturnType() != returnType)
				continue;
			Class<?>[] declaredTypes = method.getParameterTypes();
			if (declaredTypes.length != parameterCount)
				continue;
			int i = 0;
			while (i < parameterCount && declaredTypes[i] == parameterTypes[i]) {
				++i;
			}
			if (i == parameterCount)
				return method;
		}
		return null;
	}

	/**
	 * The generic cast lets a checked Throwable escape without being declared, so the method never
	 * returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Checks the owner's declared methods, then recurses depth first into its superinterfaces, and
	 * returns the first match.
	 */
	private static Method findMethodInHierarchy(Class<?> owner, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
		Class<?>[] interfaces;
		Method method;
		if ((method = TextBlock.findMethod(owner, name, returnType, parameterCount, parameterTypes)) != null) {
			return method;
		}
		interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				if ((method = TextBlock.findMethodInHierarchy(interfaces[i], name, returnType, parameterCount, parameterTypes)) == null)
					continue;
				return method;
			}
		}
		return null;
	}

	// The first character of the call name selects getter, setter, static access or the kind of method call
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, long key) {
		Field field = null;
		Method method = null;
		try {
			MethodHandle methodHandle;
			char kind = name.charAt(0);
			// Four kind characters resolve a field and build a getter, setter, static getter or
			// static setter for it. Every other kind resolves a method.
			if (kind == 'Û' || kind == 'e' || kind == 'î' || kind == 'ã') {
				field = TextBlock.resolveField(key);
				Class<?> declaringClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				if (kind == 'Û') {
					methodHandle = lookup.findGetter(declaringClass, fieldName, fieldType);
				} else if (kind == 'e') {
					methodHandle = lookup.findSetter(declaringClass, fieldName, fieldType);
				} else if (kind == 'î') {
					methodHandle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
				} else {
					methodHandle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
				}
			} else {
				method = TextBlock.resolveMethod(key);
				Class<?> declaringClass = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 'p') {
					methodHandle = lookup.findVirtual(declaringClass, methodName, targetType);
				} else if (kind == 'Ü') {
					methodHandle = lookup.findStatic(declaringClass, methodName, targetType);
				} else {
					// Any kind other than the virtual and static characters falls through to
					// findSpecial, with the declaring class as the caller.
					methodHandle = lookup.findSpecial(declaringClass, methodName, targetType, declaringClass);
				}
			}
			// The site's last parameter is the long key, which the resolved member does not take.
			// Dropping it at that position lets the handle accept the site's full argument list.
			return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, long.class);
		} catch (Exception exception) {
			// Any failure becomes a RuntimeException that gives the exception class, the member
			// being resolved if one was reached, and the exception text.
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(exception.getClass().getName()).append(" : ");
			if (field != null) {
				stringBuilder.append((Object) field);
			} else if (method != null) {
				stringBuilder.append(method);
			} else {
				stringBuilder.append(" null ");
			}
			stringBuilder.append(" : ").append(exception.toString());
			throw new RuntimeException(stringBuilder.toString());
		}
	}

	/**
	 * The first target collects every argument into an Object[] and prepends lookup, site, name
	 * and type. The first call therefore goes through bootstrap, which replaces the target.
	 */
	private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
		MutableCallSite callSite = new MutableCallSite(methodType);
		try {
			MethodHandle methodHandle = TextBlock.bootstrapHandle().asCollector(Object[].class, methodType.parameterCount());
			methodHandle = MethodHandles.insertArguments(methodHandle, 0, lookup, callSite, name, methodType);
			callSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
			return callSite;
		} catch (Exception exception) {
			throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), exception);
		}
	}

	// Decodes the string stored in the slot named by the key's top bits, using a key stream taken from its lower bits
	private static int decodeSlot(long key) {
		// The top 18 bits give the slot. Decoding is skipped when the slot is already decoded or
		// no longer holds encoded text.
		int slot = (int) (key >>> 46);
		if (strings[slot] != null) {
			return slot;
		}
		Object encoded = caches[slot];
		if (!(encoded instanceof String)) {
			return slot;
		}
		int shift;
		// Bits 42 to 47 select a shift from this table.
		switch ((int) (key >>> 42 & 63L)) {
			case 0 :
				shift = 26;
				break;
			case 1 :
				shift = 1;
				break;
			case 2 :
				shift = 29;
				break;
			case 3 :
				shift = 10;
				break;
			case 4 :
				shift = 12;
				break;
			case 5 :
				shift = 60;
				break;
			case 6 :
				shift = 35;
				break;
			case 7 :
				shift = 6;
				break;
			case 8 :
				shift = 55;
				break;
			case 9 :
				shift = 39;
				break;
			case 10 :
				shift = 16;
				break;
			case 11 :
				shift = 17;
				break;
			case 12 :
				shift = 41;
				break;
			case 13 :
				shift = 0;
				break;
			case 14 :
				shift = 25;
				break;
			case 15 :
				shift = 32;
				break;
			case 16 :
				shift = 46;
				break;
			case 17 :
				shift = 13;
				break;
			case 18 :
				shift = 58;
				break;
			case 19 :
				shift = 8;
				break;
			case 20 :
				shift = 63;
				break;
			case 21 :
				shift = 30;
				break;
			case 22 :
				shift = 49;
				break;
			case 23 :
				shift = 51;
				break;
			case 24 :
				shift = 31;
				break;
			case 25 :
				shift = 5;
				break;
			case 26 :
				shift = 50;
				break;
			case 27 :
				shift = 56;
				break;
			case 28 :
				shift = 38;
				break;
			case 29 :
				shift = 45;
				break;
			case 30 :
				shift = 59;
				break;
			case 31 :
				shift = 47;
				break;
			case 32 :
				shift = 2;
				break;
			case 33 :
				shift = 9;
				break;
			case 34 :
				shift = 37;
				break;
			case 35 :
				shift = 44;
				break;
			case 36 :
				shift = 34;
				break;
			case 37 :
				shift = 18;
				break;
			case 38 :
				shift = 15;
				break;
			case 39 :
				shift = 48;
				break;
			case 40 :
				shift = 61;
				break;
			case 41 :
				shift = 22;
				break;
			case 42 :
				shift = 7;
				break;
			case 43 :
				shift = 4;
				break;
			case 44 :
				shift = 43;
				break;
			case 45 :
				shift = 62;
				break;
			case 46 :
				shift = 23;
				break;
			case 47 :
				shift = 52;
				break;
			case 48 :
				shift = 19;
				break;
			case 49 :
				shift = 36;
				break;
			case 50 :
				shift = 20;
				break;
			case 51 :
				shift = 3;
				break;
			case 52 :
				shift = 14;
				break;
			case 53 :
				shift = 42;
				break;
			case 54 :
				shift = 33;
				break;
			case 55 :
				shift = 27;
				break;
			case 56 :
				shift = 11;
				break;
			case 57 :
				shift = 24;
				break;
			case 58 :
				shift = 54;
				break;
			case 59 :
				shift = 40;
				break;
			case 60 :
				shift = 21;
				break;
			case 61 :
				shift = 57;
				break;
			case 62 :
				shift = 53;
				break;
			default :
				shift = 28;
				break;
		}

		int offset = shift;
		int[] keyStream = new int[6];
		for (int i = 0; i < 6; ++i) {
			// Six 7-bit groups come from the low 42 bits, highest group first, and each has the
			// shift subtracted modulo 128. For example, a group of 5 with a shift of 10 gives 5 -
			// 10 + 128 = 123.
			int part = (int) (key >>> 7 * (6 - 1 - i) & 127L);
			if ((part = part - offset + 0) < 0) {
				part += 128;
			}
			keyStream[i] = part;
		}
		char[] chars = ((String) encoded).toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask = keyStream[index % keyStream.length];
			// A zero mask stops decoding and leaves the rest of the characters as stored.
			if (mask == 0) {
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			++index;
		}
		// Only strings[slot] receives the result. caches still holds the encoded String, which the
		// resolvers read as not yet resolved.
		TextBlock.strings[slot] = new String(chars);
		return slot;
	}

	private static Class<?> resolveClass(long key) {
		Class<?> clazz = null;
		int slot = TextBlock.decodeSlot(key);
		Object cached = caches[slot];
		try {
			if (cached instanceof String) {
				// The first resolution loads the class by its decoded name and replaces the
				// encoded entry with the Class. A load failure becomes a RuntimeException carrying
				// the exception's text.
				clazz = Class.forName(strings[slot]);
				caches[slot] = clazz;
				return clazz;
			}
		} catch (Exception exception) {
			throw new RuntimeException(exception.toString());
		}
		return (Class<?>) cached;
	}

	// Resolves a field from an encoded descriptor: owner, name and type separated by '\b'
	private static Field resolveField(long key) {
		int slot = TextBlock.decodeSlot(key);
		Object cached = caches[slot];
		if (cached instanceof String) {
			String descriptor = strings[slot];
			int ownerEnd = descriptor.indexOf('\b');
			String ownerKey = descriptor.substring(0, ownerEnd);
			Class<?> owner = TextBlock.resolveClass(Long.parseLong(ownerKey, 36));
			int nameStart = ownerEnd + 1;
			int nameEnd = descriptor.indexOf('\b', nameStart);
			String name = descriptor.substring(nameStart, nameEnd);
			// Unlike method descriptors, the type key runs to the end of the string, with no
			// trailing separator.
			Class<?> fieldType = TextBlock.resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
			Class<?> current = owner;
			while (true) {
				Class<?>[] interfaces;
				Field field;
				// At each class in the chain the lookup checks declared fields, then the
				// superinterfaces recursively, then moves to the superclass. Reaching Object
				// without a match ends in the exception below.
				if ((field = TextBlock.findField(current, name, fieldType)) != null) {
					caches[slot] = field;
					return field;
				}
				if ((interfaces = current.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Field inherited;
						if ((inherited = TextBlock.findFieldInHierarchy(interfaces[i], name, fieldType)) == null)
							continue;
						caches[slot] = inherited;
						return inherited;
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) != null)
					continue;
				current = TextBlock.resolveClass(230505598412547L);
			}
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
			stringBuffer.append(fieldType.getName()).append(' ');
			stringBuffer.append(name);
			throw new RuntimeException(stringBuffer.toString());
		}
		return (Field) cached;
	}

	private static Field findField(Class<?> owner, String name, Class<?> fieldType) {
		// Returns the first declared field with that name whose type is identical to fieldType.
		for (Field field : owner.getDeclaredFields()) {
			if (!field.getName().equals(name) || field.getType() != fieldType)
				continue;
			return field;
		}
		return null;
	}

	private static Field findFieldInHierarchy(Class<?> owner, String name, Class<?> fieldType) {
		Class<?>[] interfaces;
		Field field;
		if ((field = TextBlock.findField(owner, name, fieldType)) != null) {
			return field;
		}
		interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				if ((field = TextBlock.findFieldInHierarchy(interfaces[i], name, fieldType)) == null)
					continue;
				return field;
			}
		}
		return null;
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 0 is linked on first use to a static method of TextBlock with the type from
		// bootstrapType. A failure is stored as a LinkageError, so every later call rethrows that
		// same error.
		LinkageCell linked = LinkageCell.cells.get(0);
		if (linked == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findStatic(
						TextBlock.class, "", TextBlock.bootstrapType());
				linked = LinkageCell.keep(0, methodHandle, null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linked = LinkageCell.keep(0, null,
						LinkageCell.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linked = LinkageCell.keep(0, null, linkageError);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		// The parameters are lookup, call site, name, site type and the collected arguments, in
		// the order that createCallSite inserts them.
		Class<?>[] clazzArray = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class,
				String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class,
				clazzArray);
	}

	private static String lineBreakPattern(int index, long key) {
		// Cell 1 holds a call site made by the createSiteHandle method with this class's lookup
		// and the (int, long) to String type. invokeExact needs exactly that static type at the
		// call.
		LinkageCell linked = LinkageCell.cells.get(1);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(1,
						LinkageCell.site(TextBlock.createSiteHandle(), MethodHandles.lookup(), "", TextBlock.stringSiteType()), null);
			} catch (LinkageError linkageError) {
				linked = LinkageCell.keep(1, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	private static MethodHandle createSiteHandle() {
		// Cell 2 caches a static method of TextBlock with the createSiteType signature, which is
		// shared by the three string helpers.
		LinkageCell linked = LinkageCell.cells.get(2);
		if (linked == null) {
			try {
				MethodHandle methodHandle = MethodHandles.lookup().findStatic(
						TextBlock.class, "", TextBlock.createSiteType());
				linked = LinkageCell.keep(2, methodHandle, null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linked = LinkageCell.keep(2, null,
						LinkageCell.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linked = LinkageCell.keep(2, null, linkageError);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType createSiteType() {
		Class<?>[] clazzArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class,
				clazzArray);
	}

	private static MethodType stringSiteType() {
		Class<?>[] clazzArray = new Class<?>[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class,
				clazzArray);
	}

	private static String wordBreakPattern(int index, long key) {
		// Same pattern as lineBreakPattern, with a call site of its own kept in cell 3.
		LinkageCell linked = LinkageCell.cells.get(3);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(3,
						LinkageCell.site(TextBlock.createSiteHandle(), MethodHandles.lookup(), "", TextBlock.stringSiteType()), null);
			} catch (LinkageError linkageError) {
				linked = LinkageCell.keep(3, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	private static String spaceText(int index, long key) {
		// Same pattern again, with its own call site in cell 4.
		LinkageCell linked = LinkageCell.cells.get(4);
		if (linked == null) {
			try {
				linked = LinkageCell.keep(4,
						LinkageCell.site(TextBlock.createSiteHandle(), MethodHandles.lookup(), "", TextBlock.stringSiteType()), null);
			} catch (LinkageError linkageError) {
				linked = LinkageCell.keep(4, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable throwable) {
			throw LinkageCell.pass(throwable);
		}
	}

	// Holds each lazily linked handle or call site, or the error met while linking it
	private static final class LinkageCell {
		/**
		 * Five cells, indexed 0 to 4, each filled once.
		 */
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(5);
		final Object value;
		final LinkageError error;

		LinkageCell(Object object, LinkageError linkageError) {
			this.value = object;
			this.error = linkageError;
		}

		/**
		 * compareAndSet keeps the first cell stored. A thread that loses a race returns the
		 * winner's cell, not its own.
		 */
		static LinkageCell keep(int cell, Object object, LinkageError linkageError) {
			cells.compareAndSet(cell, null, new LinkageCell(object, linkageError));
			return cells.get(cell);
		}

		/**
		 * A stored error takes precedence, so a failed link throws on every access.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Runs a site-creating handle and checks that it returned a CallSite whose target type
		 * equals the third argument. Errors pass through, and any other Throwable is wrapped in a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle methodHandle, Object ... objectArray) {
			try {
				Object object = methodHandle.invokeWithArguments(objectArray);
				if (!(object instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
					throw new WrongMethodTypeException();
				}
				return object;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(
						throwable);
			}
		}

		/**
		 * Requires a handle with at least two parameters and a Lookup first. Its result is cast
		 * through identity to the class given as the third argument.
		 */
		static Object constant(MethodHandle methodHandle, Object ... objectArray) {
			try {
				if (methodHandle.type().parameterCount() < 2
						|| methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(
						throwable);
			}
		}

		/**
		 * Maps a reflective exception to the closest LinkageError, and returns the cause directly
		 * when it already is one. For example, a NoSuchMethodException with no cause becomes a
		 * NoSuchMethodError whose cause is that exception.
		 */
		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			if (reflectiveOperationException.getCause() instanceof LinkageError) {
				return (LinkageError) reflectiveOperationException.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(
					reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(
						reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(
						reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(
						reflectiveOperationException.getMessage());
			}
			linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
			return linkageError;
		}

		/**
		 * Same unchecked rethrow as rethrowUnchecked. The declared return type lets callers write
		 * throw before the call.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

}
