/*
 * Draws a colored label as centered text, a row of small circle outlines under it, and a texture
 * near its right edge that slides as a tween runs forward while the label is active and backward
 * otherwise. The texture's name comes from a call site that is created once, kept in a shared cell
 * and then invoked. The static helpers resolve such sites: on its first call a site decodes a
 * cached entry, finds the matching Field or Method by reflection, turns it into a method handle
 * and rebinds itself to that handle, so later calls skip the lookup. linkCache and strings are
 * shared five-slot tables indexed by bits of a long key, and a resolved slot keeps its Class,
 * Method or Field for reuse.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class GaugeBar extends ColoredLabel {

	/**
	 * Only its direction is changed in draw(); the value it reports is added to the texture's x
	 * position.
	 */
	private Tween smoother = new Tween(0.15, 0.0, 1.0);
	private float scale2;

	public GaugeBar(String label, double x, Color color1, Color color2) {
		super(label, x, color1, color2);

		// Used as both the width and the height of the drawn texture.
		this.scale2 = 4.0f;
	}

	@Override
	public void draw() {
		TextRenderer3 txt2 = getFont(fontSize);
		double txtSize = txt2.getWidth(text);
		double gauge = getWidth();
		double x = getX();
		// Centers vertically by moving up half of the measured text size from the label's middle.
		double y = getY() + getHeight() / 2.0 - txtSize / 2.0;
		Color drawColor = (!active) ? getColor() : getColor().brighter();
		Color drawColor2 = (!active) ? getSecondColor() : getSecondColor().brighter();
		// Direction is flipped only when it differs from the wanted one, so repeated draws in the
		// same state do not restart the tween.
		if (active) {
			if (!smoother.isForward())
				smoother.forward();
		} else {
			if (smoother.isForward())
				smoother.backward();
		}
		txt2.drawCenteredColoredText(text, x, y, drawColor);
		// The push/pop pair keeps the half scale confined to the circles, so the texture drawn
		// afterwards uses the normal scale.
		GL11.glPushMatrix();
		float s = 0.5f;
		GL11.glScalef(s, s, s);

		// One circle per whole unit of width: for a width of 10.5, n runs 0 to 10 and draws 11
		// circles, each one unit further right.
		for (int n = 0; n < gauge; ++n) {
			double gX = getX() + n + 1.0d * fontSize;
			double gY = y + txtSize + 2.0d * fontSize;
			// Coordinates are divided by s because the matrix halves everything; a gX of 20 is
			// passed as 40 and lands at 20, while the radius is shown at half size.
			GlShapes.drawCircleEdge((int) (gX / s), (int) (gY / s), 1.0d * fontSize, 1.0d * fontSize, drawColor2);
		}
		GL11.glPopMatrix();
        // The texture sits 5 units left of the right edge plus the tween's current value, and its
        // name is fetched through textureName.
        TextureDraw.drawTextureSized(drawColor
        		, (float) getX() + (float) getWidth() - 5.0f + smoother.getValue().floatValue()
				, (float) y + 2f
                , textureName(5312, 319563956439695L)
				, scale2
				, scale2
				, false);
	}

	@Override
	public double getHeight8() {
		// Reports the rendered width of the label text.
		return getFont(fontSize).getWidth(text);
	}

	@Override
	public double getWidth7()
	{
		return super.getWidth7();
	}

	/**
	 * Parallel tables: a String in linkCache marks an unresolved entry and is replaced by the
	 * resolved Class, Method or Field, while strings holds the decoded text of an entry once
	 * decodeIndex has produced it.
	 */
	private static final Object[] linkCache = new Object[5];
	private static final String[] strings = new String[5];

	static {
		initStrings();
	}

	// Maps the tag character to a field getter/setter or a virtual, static or special method handle.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String opcode, MethodType methodType, long data) {
		// Four tags select field access; for methods one tag gives a virtual handle, one a static
		// handle, and any other tag findSpecial.
		char opTag = opcode.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle nativeTarget;
			if (
					opTag == '\u00fe' || opTag == '\u00dd' || opTag == '\u00f0' || opTag == 'M'
			) {
				field = resolveField(data);
				Class<?> owner = field.getDeclaringClass();
				String name = field.getName();
				Class<?> type = field.getType();
				if (opTag == '\u00fe') {
					nativeTarget = lookup.findGetter(owner, name, type);
				} else if (opTag == '\u00dd') {
					nativeTarget = lookup.findSetter(owner, name, type);
				} else if (opTag == '\u00f0') {
					nativeTarget = lookup.findStaticGetter(owner, name, type);
				} else {
					nativeTarget = lookup.findStaticSetter(owner, name, type);
				}
			} else {
				method = resolveMethod(data);
				Class<?> owner = method.getDeclaringClass();
				String name = method.getName();
				Class<?> returnType = method.getReturnType();
				Class<?>[] paramTypes = method.getParameterTypes();
				MethodType signature = MethodType.methodType(returnType, paramTypes);
				if (opTag == '\u00d1') {
					nativeTarget = lookup.findVirtual(owner, name, signature);
				} else if (opTag == 's') {
					nativeTarget = lookup.findStatic(owner, name, signature);
				} else {
					// Passing the owner as the special caller binds the handle to this exact
					// declaration instead of dispatching to overrides.
					nativeTarget = lookup.findSpecial((Class<?>) owner, name, signature, owner);
				}
			}
			// The site's last parameter is the long key, so an ignored long is inserted there to
			// make the direct handle match the site type; for example a getter of type (Owner)int
			// becomes (Owner,long)int.
			return MethodHandles.dropArguments(nativeTarget, methodType.parameterCount() - 1, long.class);
		} catch (Exception thrown) {
			StringBuilder builder = new StringBuilder();
			builder.append(thrown.getClass().getName()).append(" : ");
			if (field != null){
				builder.append(field.toString());
			}else if (method != null) {
				builder.append(method.toString());
			} else {
				builder.append(" null ");
			}
			builder.append(" : ").append(thrown.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	private static Method resolveMethod(long data) {
			// decodeIndex also fills strings[entry] on first use, so the line below can read the
			// decoded text.
			int entry = decodeIndex(data);
			Object cached = linkCache[entry];
			if (cached instanceof String) {
				String encoded = strings[entry];
				// Character code 8 separates the tokens: owner, name, then type tokens each
				// followed by a separator, the last one being the return type.
				int separator = encoded.indexOf(8);
				String ownerToken = encoded.substring(0, separator);
				// Tokens are base-36 keys fed back into loadClass, so each type is itself a cached
				// entry.
				Class<?> owner = loadClass(Long.parseLong(ownerToken, 36));
				separator++;
				int separator2 = encoded.indexOf(8, separator);
				String name = encoded.substring(separator, separator2);
				int paramCount = -1;
				int index = separator2;
				// Counts separators after the name; with type tokens A, B, R each followed by a
				// separator, paramCount ends at 3, giving two parameter types and return type R.
				++paramCount;
				++index;
				while ((index = encoded.indexOf(8, index)) > -1) {
					++paramCount;
					++index;
				}
				// the last encoded type is the return type, the ones before it are the parameter types
				Class<?>[] paramTypes = new Class<?>[paramCount - 1];
				Class<?> returnType = null;
				index = separator2;
				++index;
				int i = 0;
				while (i < paramCount) {
					int encodedSeparatorIndex = encoded.indexOf(8, index);
					String param = encoded.substring(index, encodedSeparatorIndex);
					long value = Long.parseLong(param, 36);
					// Overwritten on each pass, so after the loop it holds the last token's class.
					returnType =  loadClass(value);
					if (i < paramCount-1) {
						paramTypes[i] = returnType;
					}
					index = encodedSeparatorIndex + 1;
					++i;
				}

				Class<?> cursor = owner;
				// First pass walks the superclass chain through declared methods with exact return
				// and parameter types, stopping once Object has been checked.
				while (true) {
					Method native_ = findDeclaredMethod(cursor, name, returnType, paramCount - 1, paramTypes);
					if (native_ != null) {
						linkCache[entry] = native_;
						return native_;
					}
					if (cursor.getName().equals("java.lang.Object")) {
						break;
					}
					// A missing superclass is replaced by the class loaded from a fixed key before
					// the first pass ends.
					if ((cursor = cursor.getSuperclass()) == null) {
						loadClass(226141050620378L);
						break;
					}
				}
				cursor = owner;
				// Second pass checks the interfaces of each class in the chain, searching their
				// superinterfaces recursively through findMethod.
				while (!cursor.getName().equals("java.lang.Object")) {
					Class<?>[] interfaces;
					if ((interfaces = cursor.getInterfaces()) != null) {
						for (i = 0; i < interfaces.length; ++i) {
							Method native_ = findMethod(interfaces[i], name, returnType, paramCount - 1, paramTypes);
							if (native_ == null)
								continue;
							linkCache[entry] = native_;
							return native_;
						}
					}
					if ((cursor = cursor.getSuperclass()) != null) continue;
					cursor = loadClass(226141050620378L);
				}
				StringBuffer nsme = new StringBuffer();
				nsme.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ');
				nsme.append(returnType.getName()).append(' ').append(name).append('(');
				for (i = 0; i < paramCount - 1; ++i) {
					nsme.append(paramTypes[i].getName());
					if (i + 1 >= paramCount - 1) continue;
					nsme.append(", ");
				}
				nsme.append(')');
				throw new RuntimeException(nsme.toString());
			}
			return (Method) cached;
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
		// The initial target binds lookup, site, name and type in front and collects the call's
		// own arguments into an Object[] for invokeBootstrap; explicitCastArguments adapts it to
		// the site's exact type.
		MutableCallSite site = new MutableCallSite(methodType);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, site, methodName, methodType), methodType));
			return site;
		} catch (Exception thrown) {
			StringBuilder b = new StringBuilder();
			b.append("").append(" : ").append(methodName).append(" : ").append(methodType.toString());
			throw new RuntimeException(b.toString(), thrown);
		}
	}

	private static void initStrings() {
		linkCache[0] = "";
		linkCache[1] = int.class;
		strings[1] = "java/lang/Integer";
		linkCache[2] = "";
		linkCache[3] = "";
		linkCache[4] = "";
	}

	// Unmasks the cached entry selected by the top bits of the key, using a key derived from the low bits.
	private static int decodeIndex(long opcode_high_48) {
		// The top 18 bits select the slot, so valid keys carry a value from 0 to 4 there.
		int index = (int) (opcode_high_48 >>> 46);
		// A slot whose text is already decoded is returned without decoding again.
		if (strings[index] != null) {
			return index;
		}
		Object cached = linkCache[index];
		// An entry that is no longer a String has been resolved and needs no decoding.
		if (!(cached instanceof String)) {
			return index;
		}
		// Bits 42 to 47 pick the delta that the key bytes are shifted by.
		int i = (int)(opcode_high_48 >>> 42 & 63L);
		int delta = 0;
		switch (i) {
			case 0:
				delta = 19;
				break;
			case 1:
				delta = 14;
				break;
			case 2:
				delta = 2;
				break;
			case 3:
				delta = 30;
				break;
			case 4:
				delta = 42;
				break;
			case 5:
				delta = 49;
				break;
			case 6:
				delta = 32;
				break;
			case 7:
				delta = 1;
				break;
			case 8:
				delta = 40;
				break;
			case 9:
				delta = 16;
				break;
			case 10:
				delta = 26;
				break;
			case 11:
				delta = 56;
				break;
			case 12:
				delta = 54;
				break;
			case 13:
				delta = 6;
				break;
			case 14:
				delta = 29;
				break;
			case 15:
				delta = 58;
				break;
			case 16:
				delta = 27;
				break;
			case 17:
				delta = 55;
				break;
			case 18:
				delta = 11;
				break;
			case 19:
				delta = 23;
				break;
			case 20:
				delta = 18;
				break;
			case 21:
				delta = 20;
				break;
			case 22:
				delta = 4;
				break;
			case 23:
				delta = 38;
				break;
			case 24:
				delta = 22;
				break;
			case 25:
				delta = 41;
				break;
			case 26:
				delta = 61;
				break;
			case 27:
				delta = 9;
				break;
			case 28:
				delta = 52;
				break;
			case 29:
				delta = 7;
				break;
			case 30:
				delta = 15;
				break;
			case 31:
				delta = 25;
				break;
			case 32:
				delta = 53;
				break;
			case 33:
				delta = 50;
				break;
			case 34:
				delta = 47;
				break;
			case 35:
				delta = 60;
				break;
			case 36:
				delta = 62;
				break;
			case 37:
				delta = 17;
				break;
			case 38:
				delta = 45;
				break;
			case 39:
				delta = 33;
				break;
			case 40:
				delta = 48;
				break;
			case 41:
				delta = 8;
				break;
			case 42:
				delta = 35;
				break;
			case 43:
				delta = 10;
				break;
			case 44:
				delta = 13;
				break;
			case 45:
				delta = 21;
				break;
			case 46:
				delta = 63;
				break;
			case 47:
				delta = 44;
				break;
			case 48:
				delta = 24;
				break;
			case 49:
				delta = 37;
				break;
			case 50:
				delta = 43;
				break;
			case 51:
				delta = 46;
				break;
			case 52:
				delta = 5;
				break;
			case 53:
				delta = 3;
				break;
			case 54:
				delta = 31;
				break;
			case 55:
				delta = 51;
				break;
			case 56:
				delta = 28;
				break;
			case 57:
				delta = 36;
				break;
			case 58:
				delta = 0;
				break;
			case 59:
				delta = 34;
				break;
			case 60:
				delta = 59;
				break;
			case 61:
				delta = 39;
				break;
			case 62:
				delta = 57;
				break;
			default:
				delta = 12;
		}

		// The key is the low 42 bits split into six 7-bit groups, most significant first, each
		// minus delta wrapped into 0..127; a group of 5 with delta 19 gives 5 - 19 + 128 = 114.
		final int[] key = new int[6];
		for (i = 0; i < key.length; ++i) {
			int shift = 7 * (key.length - 1 - i);
			final int c = 127 & (int) (opcode_high_48 >>> shift);
			key[i] = c - delta;
			if (key[i] >= 0) continue;
			key[i] += 128;
		}
		// Characters are XORed with the key cyclically, and decoding stops at the first zero key
		// element; if key[2] is 0, only the first two characters change.
		char[] chars = ((String) cached).toCharArray();
		for (i = 0; i < chars.length; ++i) {
			int k = key[i % key.length];
			if (k == 0) break;
			chars[i] = (char) (chars[i] ^ k);
		}
		strings[index] = new String(chars);
		return index;
	}

	private static Field resolveField(long data) {
		int entry = decodeIndex(data);
		Object cached = linkCache[entry];
		// A field entry holds owner, name and type tokens separated by character code 8, the type
		// token running to the end.
		if (cached instanceof String) {
			int separatorIndex;
			String encoded = strings[entry];

			String ownerKey = encoded.substring(0, separatorIndex = encoded.indexOf(8));
			Class<?> owner = loadClass(Long.parseLong(ownerKey, 36));

			String fieldName = encoded.substring(++separatorIndex, separatorIndex = encoded.indexOf(8, separatorIndex));

			String typeKey = encoded.substring(++separatorIndex);
			long type = Long.parseLong(typeKey, 36);
			Class<?> type_ = loadClass(type);
			Class<?> clazz = owner;
			// Each class is checked for a declared field, then through its interfaces recursively,
			// then the superclass, and the search throws once Object has been checked.
			while (true) {
				Field f;
				if ((f = findDeclaredField(clazz, fieldName, type_)) != null) {
					linkCache[entry] = f;
					return f;
				}
				Class<?>[] interfaces = clazz.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						if ((f = findField(interfaces[i], fieldName, type_)) == null) continue;
						linkCache[entry] = f;
						return f;
					}
				}
				if (clazz.getName().equals("java.lang.Object")) {
					String nsfe = "NoSuchFieldException";
					StringBuffer nsme = new StringBuffer();
					nsme.append(nsfe).append(" in ").append(owner.getName()).append(' ');
					nsme.append(type_.getName()).append(' ').append(fieldName);
					throw new RuntimeException(nsme.toString());
				}
				clazz = clazz.getSuperclass();
				if (clazz != null) continue;
				clazz = loadClass(226141050620378L);
			}
		}
		return (Field) cached;
	}

	private static Class<?> loadClass(long data) {
		Class<?> clazz = null;
		int delta = decodeIndex(data);
		Object c = linkCache[delta];
		try {
			// The decoded text is loaded as a class name and cached; an entry that is already a
			// class, such as int.class in slot 1, is returned as it is.
			if (c instanceof String) {
				c = Class.forName(strings[delta]);
				linkCache[delta] = c;
				return (Class<?>) c;
			}
		} catch (Exception thrown) {
			// Only the failure's text is kept in the new exception.
			throw new RuntimeException(thrown.toString());
		}
		clazz = (Class<?>) c;
		return clazz;
	}

	private static Method findMethod(Class<?> clazz, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		// Looks at the type itself, then its superinterfaces depth first, never at superclasses.
		Method found = findDeclaredMethod(clazz, methodName, returnType, paramCount, paramTypes);
		if (found != null) {
			return found;
		}
		Class<?>[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int n = 0; n < interfaces.length; ++n) {
				Method foundInf = findMethod(interfaces[n], methodName, returnType, paramCount, paramTypes);
				if (foundInf != null) {
					return foundInf;
				}
			}
		}
		return null;
	}

	private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		// Return and parameter types must be the same Class objects; the first match in
		// getDeclaredMethods order is returned.
		for (Method method : owner.getDeclaredMethods()) {
			if (!method.getName().equals(name) || method.getReturnType() != returnType)
				continue;
			Class<?>[] declared = method.getParameterTypes();
			if (declared.length != paramCount)
				continue;
			int n = 0;
			while (true) {
				if (n >= paramCount) {
					return method;
				}
				if (declared[n] != paramTypes[n]) {
					break;
				}
				n++;
			}
		}
		return null;
	}

	private static Field findField(Class<?> clazz, String fieldName, Class<?> type) {
		Field found = findDeclaredField(clazz, fieldName, type);
		if (found != null) {
			return found;
		}
		Class<?>[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int n = 0; n < interfaces.length; ++n) {
				Field foundInf = findField(interfaces[n], fieldName, type);
				if (foundInf != null) {
					return foundInf;
				}
			}
		}
		return null;
	}

	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite callSite, String opcode, MethodType methodType, Object[] args) {
		Object[] argsStart = args;
		try {

			// The last collected argument is the Long key that picks the member.
			MethodHandle linkTarget = resolveHandle(lookup, callSite, opcode, methodType, ((Long) args[args.length-1]).longValue());
			// The site is rebound before the first invocation, so every later call goes straight
			// to the resolved handle.
			callSite.setTarget(MethodHandles.explicitCastArguments(linkTarget, methodType));

			// The full argument array, key included, is spread into the handle; the inserted long
			// parameter absorbs the key.
			return linkTarget.asSpreader(Object[].class, argsStart.length).invoke(argsStart);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The cast to the erased type T lets a checked exception propagate unwrapped without being
	 * declared.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

	private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
		// Matches on name and the exact field type.
		for (Field field : owner.getDeclaredFields()) {
			if (!field.getName().equals(name) || field.getType() != type)
				continue;
			return field;
		}
		return null;
	}

	private static final class Linkage {

		/**
		 * Slot 0 holds the texture call site, slot 1 the handle typed by bootstrapType, slot 2 the
		 * handle typed by invokeBootstrapType.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			// compareAndSet keeps whichever value was stored first, so concurrent callers all
			// return the same cell, and a stored error is rethrown on every later get.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				// args[2] is the expected MethodType; a result that is not a CallSite or has a
				// differently typed target fails, and non-Error throwables are wrapped in
				// BootstrapMethodError.
				Object made = bootstrap.invokeWithArguments(args);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)made).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error err) {
				throw err;
			} catch (Throwable rethrow) {
				throw new BootstrapMethodError(rethrow);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error err) {
				throw err;
			} catch (Throwable rethrow) {
				throw new BootstrapMethodError(rethrow);
			}
		}

		static LinkageError failure(ReflectiveOperationException roe) {
			// Starts from IncompatibleClassChangeError and replaces it with the matching specific
			// error; its cause is the original cause or, if none, the exception itself.
			if (roe.getCause() instanceof LinkageError) {
				return (LinkageError)roe.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(roe.getMessage());
			if (roe instanceof IllegalAccessException) {
				err = new IllegalAccessError(roe.getMessage());
			}
			if (roe instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(roe.getMessage());
			}
			if (roe instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(roe.getMessage());
			}
			err.initCause(roe.getCause() == null ? roe : roe.getCause());
			return err;
		}

		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T)error;
		}
	}

	private static String textureName(int textureClass, long textureId) {
		// Created lazily on first use; a failure is stored so every later call fails the same way.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textureNameType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the target to be exactly (int,long)String, which site() checked
			// when creating the site.
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(textureClass, textureId);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				// Looks up a static method of this class whose type is given by bootstrapType.
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(GaugeBar.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException reflective) {
				linkage = Linkage.keep(1, null, Linkage.failure(reflective));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType bootstrapType() {
		// Parameter order follows the usual bootstrap shape of lookup, name and type, returning a
		// CallSite.
		Class<?>[] classArray = new Class[3];
		classArray[0] = MethodHandles.Lookup.class;
		classArray[1] = String.class;
		classArray[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, classArray);
	}

	private static MethodType textureNameType() {
		Class<?>[] classArray = new Class[2];
		classArray[0] = Integer.TYPE;
		classArray[1] = Long.TYPE;
		return MethodType.methodType(String.class, classArray);
	}

	private static MethodHandle invokeBootstrapHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(GaugeBar.class, "", invokeBootstrapType()), null);
			} catch (ReflectiveOperationException reflective) {
				linkage = Linkage.keep(2, null, Linkage.failure(reflective));
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle)linkage.get();
	}

	private static MethodType invokeBootstrapType() {
		// The trailing Object[] receives the call site's arguments as collected by bootstrap.
		Class<?>[] classArray = new Class[5];
		classArray[0] = MethodHandles.Lookup.class;
		classArray[1] = MutableCallSite.class;
		classArray[2] = String.class;
		classArray[3] = MethodType.class;
		classArray[4] = Object[].class;
		return MethodType.methodType(Object.class, classArray);
	}
}
