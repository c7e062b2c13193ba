/*
 * Draws textured quads with OpenGL and keeps loaded textures in a map keyed by a
 * character-transformed form of their lower-cased path. A draw either runs between beginState and
 * endState, which push the matrix and enable two GL capabilities once for many draws, or lets
 * drawTextureScaled do that setup and restore it around a single quad. Texture names, file bytes
 * and the transform key come from small helper methods that each link a MutableCallSite on first
 * use and keep it in a CallLinkage cell. The first call through such a site reaches a handle
 * shaped like bootstrap, which asks resolveHandle to turn a packed descriptor into a field or
 * method handle and then installs that handle as the site's target. Resolved classes, methods and
 * fields replace String placeholders in cache, and the descriptor text decoded for each slot stays
 * in names.
 */
package app.linkage;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

/**
 * All members are static, so texture cache, GL state flags and linkage tables are shared by every
 * caller in the process.
 */
public class TextureDraw {
	
	/**
	 * Keys are lower-cased names after xorString, never the plain name, so lookups must apply the
	 * same transform with the same xorKey.
	 */
	public static HashMap<String, Texture2> textures = new HashMap<String, Texture2>();
	/**
	 * Whether capability 3042 was already on when beginState ran; endState turns it off only if it
	 * was not.
	 */
	private static boolean blendEnabled;
	/**
	 * Same record for capability 3553, read by endState to decide whether to disable it.
	 */
	private static boolean textureEnabled;
	/**
	 * True between beginState and endState; drawTextureScaled then skips its own push, enable,
	 * disable and pop.
	 */
	private static boolean stateActive;
	/**
	 * One slot per linkage entry: a String means not yet resolved, otherwise it holds the resolved
	 * Class, Method or Field.
	 */
	private static final Object[] cache = new Object[8];
	private static boolean batching = false;
	/**
	 * Decoded descriptor text per cache slot; a non-null entry tells decodeIndex that the slot
	 * needs no further decoding.
	 */
	private static final String[] names = new String[8];
	/**
	 * Zero means the key has not been fetched yet; loadTexture and hasTexture fill it on first
	 * use.
	 */
	public static int xorKey = 0;

	static {
		// Must run before any resolve call, because resolveClass, resolveMethod and resolveField
		// all read cache and names.
		initConstants();
	}
	
	public static boolean isBatching() {
		return batching;
	}

	public static void setBatching(boolean batching) {
		TextureDraw.batching = batching;
	}

	/**
	 * Returns the inverse of the batching flag: true when batching is off.
	 */
	public static boolean isActive() {
		boolean active;
		if (isBatching()) {
			active = false;

		} else {
			active = true;
		}
		return active;
	}

	/**
	 * Call once before a run of draws and pair it with endState; the enable state found here is
	 * what endState restores.
	 */
	public static void beginState() {
		stateActive = true;
		GL11.glPushMatrix();
		// The current enable state is recorded before anything is switched on, so endState can
		// tell which capabilities it turned on itself.
		blendEnabled = GL11.glIsEnabled(3042);
		textureEnabled = GL11.glIsEnabled(3553);
		if (!blendEnabled) {
			GL11.glEnable(3042);
		}
		if (!textureEnabled) {
			GL11.glEnable(3553);
		}
	}

	/**
	 * Resetting the color to white keeps later untextured or textured draws from inheriting the
	 * last tint.
	 */
	public static void endState() {
		GlDraw.setColorIfChanged(Color.white);
		if (!(blendEnabled)) {
			GL11.glDisable(3042);
		}
		if (!(textureEnabled)) {
			GL11.glDisable(GL11.GL_TEXTURE_2D);
		}
		// The pop matches the push in beginState, so calling endState without beginState would pop
		// the caller's matrix.
		GL11.glPopMatrix();
		stateActive = false;
	}

	/**
	 * Shorthand for drawTextureZoomed with the shadow outline turned on.
	 */
	public static void drawTexture(Color color, float x, float y, String texturePath, float scale) {
		drawTextureZoomed(color, x, y, texturePath, scale, true);
	}

	/**
	 * The quad is always 32 by 32 units before scaling, so its on-screen size is 32 times scale.
	 */
	public static void drawTextureZoomed(Color color, float x, float y, String texturePath, float scale, boolean outline) {
		Texture2 texture = getTexture(texturePath);
		// Dividing the position by scale cancels the glScaled in drawTextureScaled; with scale 2
		// and x 100 the quad is placed at 50, which lands at 100 after scaling, and is 64 wide.
		double invScale = 1.0 / scale;
		drawTextureScaled(color, null, (float) (x * invScale), (float) (y * invScale), texture, 32f, 32f, outline, scale);
	}

	/**
	 * Passing -1 as scale makes drawTextureScaled skip glScaled, so width and height are used as
	 * given.
	 */
	public static void drawTextureSized(Color color, float x, float y, String texturePath, float width, float height, boolean outline) {
		Texture2 texture = getTexture(texturePath);
		drawTextureScaled(color, null, x, y, texture, width, height, outline, -1);
	}

	/**
	 * A non-null second color makes drawTextureScaled draw a gradient quad from firstColor to
	 * secondColor.
	 */
	public static void drawTwoToneTexture(Color firstColor, Color secondColor, float x, float y, String texturePath, float width, float height, boolean outline) {
		Texture2 texture = getTexture(texturePath);
		drawTextureScaled(firstColor, secondColor, x, y, texture, width, height, outline, -1);
	}

	public static void drawTextureObject(Color firstColor, float x, float y, Texture2 texture, float width, float height, boolean outline) {
		drawTextureScaled(firstColor, null, x, y, texture, width, height, outline, -1);
	}

	/**
	 * Loads the texture on demand through getTexture, so asking for a size also fills the cache.
	 */
	public static double getTextureWidth(String texturePath) {
		Texture2 texture = getTexture(texturePath);
		return texture.width;
	}

	public static double getTextureHeight(String texturePath) {
		Texture2 texture = getTexture(texturePath);
		return texture.height;
	}

	// if scale is negative no scale applied
	public static void drawTextureScaled(Color firstColor, Color secondColor, float x, float y, Texture2 texture, float width, float height, boolean outline, float scale) {
		// These locals shadow the static flags and only matter when no beginState is active; they
		// stay false otherwise.
		boolean blendEnabled = false;
		boolean textureEnabled = false;
		// Outside a beginState block this method sets up and later restores the same state itself,
		// one quad at a time.
		if (!stateActive) {
			GL11.glPushMatrix();
			blendEnabled = GL11.glIsEnabled(3042);
			textureEnabled = GL11.glIsEnabled(3553);
			if (!blendEnabled) {
				GL11.glEnable(3042);
			}
			if (!textureEnabled) {
				GL11.glEnable(3553);
			}
		}
		// Any scale with signum below zero, such as the -1 passed by the sized variants, skips
		// scaling.
		if (Math.signum(scale) >= 0) {
			GL11.glScaled(scale, scale, scale);
		}
		// The outline is a translucent black copy drawn first and shifted by half a unit, so it
		// shows as a thin shadow under the main quad.
		if (outline) {
			GlDraw.setColorIfChanged(new Color(0, 0, 0, 150));
			Texture2.drawQuad(texture, x + 0.5f, y + 0.5f, width, height);
		}
		// Only changes the GL color when it differs, per the helper's name; the gradient branch
		// still receives both colors directly.
		GlDraw.setColorIfChanged(firstColor);
		if (secondColor == null) {
			Texture2.drawQuad(texture, x, y, width, height);
		} else {
			Texture2.drawGradientQuad(texture, x, y, width, height, firstColor, secondColor);
		}
		if (Math.signum(scale) >= 0) {
			GL11.glScaled(1.0, 1.0, 1.0);
		}
		// Undoes only what the block at the top enabled, using the locals captured there.
		if (!(stateActive)) {
			GlDraw.setColorIfChanged(Color.white);
			if (!(blendEnabled)) {
				GL11.glDisable(3042);
			}
			if (!(textureEnabled)) {
				GL11.glDisable(3553);
			}
			GL11.glPopMatrix();
		}
	}

	/**
	 * Preloads a fixed set of textures; the two flags choose mipmapped filtering and the WHITE
	 * pixel format for each.
	 */
	public static void loadTextures() {
		loadTexture(decodeString2(2967, 530803710786420L), true, false);
		
		loadTexture(decodeString3(2968, 530803710786420L), true, false);
		
		loadTexture(decodeString4(2969, 530803710786420L), true, false);
		
		loadTexture(decodeString5(2970, 530803710786420L), true, false);
		
		loadTexture(decodeString6(2971, 530803710786420L), true, false);
		
		loadTexture(decodeString7(2972, 530803710786420L), false, true);
		
		loadTexture(decodeString8(2973, 530803710786420L), false, true);
		
		loadTexture(decodeString9(2974, 530803710786420L), false, true);
		
		loadTexture(decodeString10(2975, 530803710786420L), false, true);
		
		loadTexture(decodeString11(2976, 530803710786420L), false, true);
		
		loadTexture(decodeString12(2977, 530803710786420L), false, true);
		
		loadTexture(decodeString13(2978, 530803710786420L), false, true);
		
		loadTexture(decodeString14(2979, 530803710786420L), false, false);
		
		loadTexture(decodeString15(2980, 530803710786420L), false, true);
		
		loadTexture(decodeString16(2981, 530803710786420L), true, false);
		
		loadTexture(decodeString17(2982, 530803710786420L), true, false);
	}

	/**
	 * 
	 * @param textureName : path to image file
	 * @param mipmap : if false, use linear filter, else use linear_mipmap_linear
	 * @param whiteFormat : if true, load with the WHITE pixel format, else with RGBA
	 * @return the cached or newly loaded texture, or null if reading it failed
	 */
	public static Texture2 loadTexture(String textureName, boolean mipmap, boolean whiteFormat) {

		// Stays null when reading throws, which is what the caller receives in that case.
		Texture2 texture = null;
		// Lower-casing makes lookups case-insensitive, since both this method and hasTexture
		// transform the lower-cased name.
		textureName = textureName.toLowerCase();
		// The key is fetched lazily and only once, the first time any texture is looked up.
		if (xorKey == 0) {
			xorKey = decodeString18(449391793424951L);
		}
		String obfuscatedTextureName = xorString(textureName, xorKey);
		// Only a miss reads file data; a hit returns the stored Texture2 without touching the
		// reader.
		if (!textures.containsKey(obfuscatedTextureName)) {
			try {
				byte[] dataInByteArrays = readBytes19(obfuscatedTextureName, 418889170319555L);
				// A null read means no data for this name; the fallback texture is returned but
				// nothing is stored under the requested key, so later calls read again.
				if (dataInByteArrays == null) {
					return getTexture(decodeString20(2983, 530803710786420L));
				} else {

					// mipmap picks the min filter: GL_LINEAR_MIPMAP_LINEAR when true, GL_LINEAR
					// when false.
					textures.put(obfuscatedTextureName, new Texture2(new ByteArrayInputStream(dataInByteArrays), mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR, whiteFormat ? PixelFormat.WHITE
							: PixelFormat.RGBA));
					texture = textures.get(obfuscatedTextureName);
				}
			} catch (IOException ioe) {
				ErrorLog.log(ioe);
			}
		} else {
			texture = textures.get(obfuscatedTextureName);
		}
		return texture;
	}

	/**
	 * Default loader used by every draw method: no mipmaps and RGBA format, unless the name was
	 * already cached with other settings by loadTextures.
	 */
	private static Texture2 getTexture(String textureName) {
		return loadTexture(textureName, false, false);
	}

	/**
	 * XORs each character with the low 16 bits of the key; with key 3, 'a' (97) becomes 'b' (98),
	 * and applying the same key again restores the input.
	 */
	public static String xorString(String source, int xorKey) {
		String x = "";
		for (int pos = 0; pos < source.length(); pos++) {
			char t = source.charAt(pos);
			String xorValue = String.valueOf((char) (t ^ xorKey));

			x += xorValue;
		}
		return x;
	}

	/**
	 * Reports true if data can be read for the name or the name is already cached; it reads the
	 * data each call, even when cached.
	 */
	public static boolean hasTexture(String textureName) {
		if (xorKey == 0) {
			xorKey = decodeString0(449391793424951L);
		}
		String obfuscatedTextureName = xorString(textureName.toLowerCase(), xorKey);
		byte scaledTextureFile[] = readBytes1(obfuscatedTextureName, 418889170319555L);
		return scaledTextureFile != null || textures.containsKey(obfuscatedTextureName);
	}

	/**
	 * Seeds the slots: slot 1 starts resolved as int.class with its names entry already set, and
	 * every other slot holds a String placeholder until decoded and resolved.
	 */
	private static void initConstants() {
		{
			cache[6] = "";
		}{
			cache[1] = int.class;
			names[1] = "java/lang/Integer";
		}{
			cache[3] = "";
		}{
			cache[5] = "";
		}{
			cache[4] = "";
		}{
			cache[0] = "";
		}{
			cache[2] = "";
		}{
			cache[7] = "";
		}
	}

	/**
	 * Matches only methods declared directly on clazz, comparing name, return type and each
	 * parameter type by identity; inherited methods are not seen here.
	 */
	private static Method findDeclaredMethod(Class clazz, String name, Class returnType, int numParams, Class[] params) {
		Method[] methods = clazz.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
				Class[] methodParams = methods[i].getParameterTypes();
				// The count check comes first so params is never indexed past its length for a
				// mismatched method.
				if (methodParams.length == numParams) {
					boolean paramsFound = true;
					for (int j = 0; j < numParams; j++) {
						if (methodParams[j] != params[j]) {
							paramsFound = false;
							break;
						}
					}
					if (paramsFound) {
						return methods[i];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Matches a field declared directly on clazz by name and exact type; the first match in
	 * declaration order wins.
	 */
	private static Field findDeclaredField(Class clazz, String name, Class fieldType) {
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(name) && fields[i].getType() == fieldType) {
				return fields[i];
			}
		}
		return null;
	}

	/**
	 * Searches clazz, then each of its interfaces depth-first, including their superinterfaces,
	 * but never superclasses; the first hit is returned.
	 */
	private static Method findMethodInHierarchy(Class clazz, String name, Class returnType, int numParams, Class[] params) {
		Method method = findDeclaredMethod(clazz, name, returnType, numParams, params);
		if (method != null)
			return method;
		Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				method = findMethodInHierarchy(interfaces[i], name, returnType, numParams, params);
				if (method != null)
					return method;
			}
		}

		return null;
	}

	/**
	 * Field counterpart of findMethodInHierarchy: declared fields first, then interfaces
	 * recursively.
	 */
	private static Field findFieldInHierarchy(Class clazz, String name, Class fieldType) {
		Field field = findDeclaredField(clazz, name, fieldType);
		if (field != null)
			return field;
		Class[] interfaces = clazz.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				field = findFieldInHierarchy(interfaces[i], name, fieldType);
				if (field != null)
					return field;
			}
		}

		return null;
	}

	/**
	 * Turns the slot's decoded text into a Class on first use and caches it, so later calls return
	 * the stored Class directly.
	 */
	private static Class resolveClass(long key) {
		Class clazz = null;
		int value = decodeIndex(key);
		Object cached = cache[value];
		if (cached instanceof String) {

			String name = names[value];
			clazz = null;
			try {

				// Any failure, such as an unknown name, becomes a RuntimeException carrying only
				// the original message text.
				clazz = Class.forName(name);

				cache[value] = clazz;
				return clazz;
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}

		}
		clazz = (Class) cached;

		return clazz;
	}

	/**
	 * Parses the slot's descriptor, finds the method in the class, its superclasses and then their
	 * interfaces, and caches the result in the slot.
	 */
	private static Method resolveMethod(long key) {
		int value = decodeIndex(key);
		Object cached = cache[value];
		if (cached instanceof String) {

			// Descriptor: owner class key, method name, then the parameter type keys and the
			// return type key, each part ended by '\b'; class keys are base-36 numbers
			String methodString = names[value];

			// Character 8 is the backspace separator between descriptor parts.
			int classEnd = methodString.indexOf(8);
			String classnameStr = methodString.substring(0, classEnd);
			long classNameLong = Long.parseLong(classnameStr, 36);
			Class classz = resolveClass(classNameLong);
			int method_nameStart = classEnd + 1;
			int method_nameEnd = methodString.indexOf(8, method_nameStart);
			String method_name = methodString.substring(method_nameStart, method_nameEnd);
			int method_nameSt = method_nameEnd + 1;
			Class thetype = null;
			int nextmethod_nameEnd = method_nameEnd;
			int counted = -1;
			// Counts the separators after the method name, which equals the number of type keys;
			// for "k1\bname\bk2\bk3\b" the count is 2, meaning one parameter k2 and return type
			// k3.
			do {
				counted++;
			} while (++nextmethod_nameEnd > -1 && (nextmethod_nameEnd = methodString.indexOf(8, nextmethod_nameEnd)) > -1);

			int argCount = counted;
			Class[] argTypes = new Class[argCount - 1];
			int counter = -1;
			int argIndex = method_nameSt;
			// Every key is resolved, but only the first argCount - 1 go into argTypes; the last
			// one left in thetype is the return type.
			for (int i = 0; i < argCount; i++) {
				int nextArgIndex = methodString.indexOf(8, argIndex);
				long nextlong = Long.parseLong(methodString.substring(argIndex, nextArgIndex), 36);

				Class clazz = resolveClass(nextlong);
				thetype = clazz;
				if (i < argCount - 1) {

					counter++;
					argTypes[counter] = clazz;
				}

				argIndex = nextArgIndex + 1;
			}

			// search the class and its superclasses
			Class supers = classz;
			// Walks up the superclass chain, stopping after java.lang.Object has been searched.
			while (true) {
				Method supmethod = findDeclaredMethod(supers, method_name, thetype, argCount - 1, argTypes);

				if (supmethod != null) {
					cache[value] = supmethod;
					return supmethod;
				}

				if (supers.getName().equals("java.lang.Object")) {
					break;
				}
				supers = supers.getSuperclass();
				// A null superclass, as for an interface, ends this loop after resolving the class
				// at a fixed key.
				if (supers == null) {
					resolveClass(336982586357374L);
					break;
				}
			}

			// search the interfaces of the class and its superclasses
			Class sups = classz;
			Method superIntefmethod;
			// Second pass over the same chain, this time searching each class's interfaces and
			// their superinterfaces.
			while (true) {
				Class interfa[] = sups.getInterfaces();

				if (interfa != null) {
					for (int i = 0; i < interfa.length; i++) {
						superIntefmethod = findMethodInHierarchy(interfa[i], method_name, thetype, argCount - 1, argTypes);
						if (superIntefmethod == null) {
							continue;
						}
						cache[value] = superIntefmethod;
						return superIntefmethod;
					}
				}

				if (sups.getName().equals("java.lang.Object")) {
					break;
				}
				sups = sups.getSuperclass();
				// Here a null superclass is replaced by the class at the fixed key, so the walk
				// continues until it reaches java.lang.Object.
				if (sups == null) {
					sups = resolveClass(336982586357374L);
				}
			}

			// No match anywhere yields a RuntimeException listing owner, return type, name and
			// parameter types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(classz.getName()).append(' ').append(thetype.getName()).append(' ').append(method_name).append('(');

			for (int i = 0; i < argCount - 1; i++) {
				sb.append(argTypes[i].getName());
				if (i + 1 < argCount - 1)
					sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		} else {
			return (Method) cached;
		}
	}

	// Decodes the descriptor at the index carried in the key once and keeps it in names
	private static int decodeIndex(long mask) {
		// Bits 46 and up select the slot, so a key must carry a value below 8 there to stay inside
		// cache and names.
		int index = (int) (mask >>> 46);
		if (names[index] != null) {
			return index;
		}
		Object value = cache[index];
		if (!(value instanceof String)) {
			return index;
		}
		int offset = 0;
		// Six bits starting at bit 42 pick a subtraction offset from this fixed table; any
		// selector with no case gets 36.
		switch (0x3f & (int) (mask >>> 42)) {
		case 0:
			offset = 63;
			break;
		case 1:
			offset = 0;
			break;
		case 2:
			offset = 6;
			break;
		case 3:
			offset = 7;
			break;
		case 4:
			offset = 33;
			break;
		case 5:
			offset = 41;
			break;
		case 6:
			offset = 54;
			break;
		case 7:
			offset = 22;
			break;
		case 8:
			offset = 43;
			break;
		case 9:
			offset = 9;
			break;
		case 10:
			offset = 52;
			break;
		case 11:
			offset = 4;
			break;
		case 12:
			offset = 13;
			break;
		case 13:
			offset = 20;
			break;
		case 14:
			offset = 40;
			break;
		case 15:
			offset = 26;
			break;
		case 16:
			offset = 31;
			break;
		case 17:
			offset = 27;
			break;
		case 18:
			offset = 44;
			break;
		case 19:
			offset = 25;
			break;
		case 20:
			offset = 12;
			break;
		case 21:
			offset = 35;
			break;
		case 22:
			offset = 55;
			break;
		case 23:
			offset = 37;
			break;
		case 24:
			offset = 47;
			break;
		case 25:
			offset = 29;
			break;
		case 26:
			offset = 61;
			break;
		case 27:
			offset = 56;
			break;
		case 28:
			offset = 57;
			break;
		case 29:
			offset = 11;
			break;
		case 30:
			offset = 21;
			break;
		case 31:
			offset = 53;
			break;
		case 32:
			offset = 39;
			break;
		case 33:
			offset = 28;
			break;
		case 34:
			offset = 8;
			break;
		case 35:
			offset = 34;
			break;
		case 36:
			offset = 38;
			break;
		case 37:
			offset = 1;
			break;
		case 38:
			offset = 45;
			break;
		case 39:
			offset = 51;
			break;
		case 40:
			offset = 62;
			break;
		case 41:
			offset = 2;
			break;
		case 42:
			offset = 46;
			break;
		case 43:
			offset = 32;
			break;
		case 44:
			offset = 49;
			break;
		case 45:
			offset = 23;
			break;
		case 46:
			offset = 59;
			break;
		case 47:
			offset = 48;
			break;
		case 48:
			offset = 18;
			break;
		case 49:
			offset = 42;
			break;
		case 50:
			offset = 19;
			break;
		case 51:
			offset = 5;
			break;
		case 52:
			offset = 10;
			break;
		case 53:
			offset = 14;
			break;
		case 54:
			offset = 58;
			break;
		case 55:
			offset = 15;
			break;
		case 56:
			offset = 3;
			break;
		case 57:
			offset = 24;
			break;
		case 58:
			offset = 30;
			break;
		case 59:
			offset = 17;
			break;
		case 60:
			offset = 50;
			break;
		case 61:
			offset = 16;
			break;
		case 62:
			offset = 60;
			break;
		default:
			offset = 36;
		}
		int add = offset;
		int[] positions = new int[6];
		// Six 7-bit fields are taken from bits 35, 28, 21, 14, 7 and 0; each is reduced by the
		// offset modulo 128, so field 10 with offset 13 gives 125.
		for (int i = 0; i < 6; i++) {
			int position = 0x7f & (int) (mask >>> (5 - i) * 7);
			position -= add;
			if (position < 0) {
				position += 128;
			}
			positions[i] = position;
		}
		char[] chars = ((String) value).toCharArray();
		// The six values are applied in turn, repeating every six characters; a zero value ends
		// decoding early and leaves the rest of the text as it was.
		for (int i = 0; i < chars.length; i++) {
			int position = positions[i % positions.length];
			if (position == 0) {
				break;
			}
			chars[i] ^= position;
		}
		// Storing the result in names makes every later call for this slot return at the early
		// check.
		names[index] = new String(chars);
		return index;
	}

	/**
	 * Returns its argument unchanged.
	 */
	private static Exception passThrough(Exception e) {
		return e;
	}

	/**
	 * The unchecked cast lets any Throwable, checked or not, be thrown without being declared or
	 * wrapped; the RuntimeException return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Links cell 0 on first use with the (long)int type, then calls through the site's current
	 * target; a failed link is stored and rethrown on every later call.
	 */
	private static int decodeString0(long mask) {
		CallLinkage cl = CallLinkage.cells.get(0);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(0, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the exact (long)int shape, which the int cast and the long
			// argument supply.
			return (int) ((CallSite) cl.get()).getTarget().invokeExact(mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Looks up, once, a static handle with the collectorType signature and keeps it in cell 22;
	 * lookup failures are stored as LinkageErrors and rethrown by get.
	 */
	private static MethodHandle bootstrapCollector() {
		CallLinkage cl = CallLinkage.cells.get(22);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(22, MethodHandles.lookup().findStatic(TextureDraw.class, "", collectorType()), null);
			} catch (ReflectiveOperationException e) {
				cl = CallLinkage.keep(22, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				cl = CallLinkage.keep(22, null, e);
			}
		}
		return (MethodHandle) cl.get();
	}

	/**
	 * Looks up, once, a static handle with the bootstrapType signature and keeps it in cell 1;
	 * every helper passes it to CallLinkage.site.
	 */
	private static MethodHandle findBootstrap() {
		CallLinkage cl = CallLinkage.cells.get(1);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(1, MethodHandles.lookup().findStatic(TextureDraw.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				cl = CallLinkage.keep(1, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				cl = CallLinkage.keep(1, null, e);
			}
		}
		return (MethodHandle) cl.get();
	}

	/**
	 * Handles the first call through a linked site: resolves the real target, installs it on the
	 * site so later calls skip this step, and completes this call with it.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType type, Object[] args) {
		try {
			// The last argument of every call is the key, so the key is read from the end of the
			// collected arguments.
			long mask = ((Long) args[args.length - 1]).longValue();
			MethodHandle handle = resolveHandle(lookup, mutableCallSite, name, type, mask);
			// explicitCastArguments adapts the resolved handle to the site's exact type, so the
			// setTarget that follows does not fail on a type mismatch.
			MethodHandle m = MethodHandles.explicitCastArguments(handle, type);
			mutableCallSite.setTarget(m);
			// The spreader passes all collected arguments, key included, which the handle accepts
			// because resolveHandle appended an ignored long parameter.
			return handle.asSpreader(Object[].class, args.length).invoke(args);

		} catch (Throwable x) {
			throw rethrowUnchecked(x);
		}
	}

	/**
	 * Parses the slot's descriptor and searches the class, its interfaces and its superclasses for
	 * a field of that name and type, caching the result.
	 */
	private static Field resolveField(long key)

	{
		Field field = null;
		int value = decodeIndex(key);
		Object cached = cache[value];
		if (!(cached instanceof String))
			return (Field) cached;

		// Descriptor: owner class key, field name and field type key, separated by '\b'
		String fieldDescriptor = names[value];

		// The first separator ends the owner class key.
		int int_dot = fieldDescriptor.indexOf(8);
		String firstSection = fieldDescriptor.substring(0, int_dot);

		long firstSection_long = Long.parseLong(firstSection, 36); // reverse of
																	// Long.toString(number,
																	// 36)
		Class rawClass = resolveClass(firstSection_long);

		int addedValue = int_dot + 1;
		int indexOf = fieldDescriptor.indexOf(8, addedValue);
		String string = fieldDescriptor.substring(addedValue, indexOf);

		Class type = null;
		int indexOfSingle = ++indexOf;

		// The type key runs to the end of the text, since the last part has no trailing separator.
		String longString = fieldDescriptor.substring(indexOfSingle);
		long long_number = Long.parseLong(longString, 36); // reverse of
															// Long.toString(number,
															// 36)
		type = resolveClass(long_number);

		Field members = null;
		Class members2 = rawClass;

		// Each round checks declared fields, then interface fields, then moves one superclass up;
		// it stops at a match or after java.lang.Object.
		for (;;) {
			members = findDeclaredField(members2, string, type);
			if (members != null)
				break;

			Class[] interfaces = members2.getInterfaces();
			Field interfaceMethod = null;
			if (interfaces != null) {
				for (int counter = 0; counter < interfaces.length; counter++) {

					interfaceMethod = findFieldInHierarchy(interfaces[counter], string, type);
					if (interfaceMethod == null)
						continue;

					members = interfaceMethod;
					break;
				}
			}
			if (members != null)
				break;

			if (members2.getName()
					.equals("java.lang.Object") == true) {
				members = null;
				break;
			}
			members2 = members2.getSuperclass();
			// A null superclass is replaced by the class at a fixed key so the walk can still
			// reach java.lang.Object.
			if (members2 == null) {

				members2 = resolveClass(336982586357374L);
			}
		}
		if (members != null)
			field = members;

		if (field != null) {
			cache[value] = field;
		}
		if (field != null)
			return field;

		// No match yields a RuntimeException naming owner, type and field name.
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchFieldException in ")
				.append(rawClass.getName())
				.append(' ')
				.append(type.getName())
				.append(' ')
				.append(string);
		throw new RuntimeException(sb.toString());

	}

	/**
	 * Same pattern as decodeString0 on cell 19; loadTexture uses the returned int as the transform
	 * key.
	 */
	private static int decodeString18(long mask) {
		CallLinkage cl = CallLinkage.cells.get(19);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(19, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(19, null, e);
			}
		}
		try {
			return (int) ((CallSite) cl.get()).getTarget().invokeExact(mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 3, linked with the (int,long)String type; loadTextures turns the result into a texture
	 * path.
	 */
	private static String decodeString2(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(3);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(3, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 21; loadTexture uses its result as the fallback texture name when no data is found.
	 */
	private static String decodeString20(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(21);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(21, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(21, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 18, same (int,long)String linkage; its result is the last path preloaded by
	 * loadTextures.
	 */
	private static String decodeString17(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(18);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(18, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(18, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 20 with the (String,long)byte[] type; loadTexture treats a null result as no data for
	 * the name.
	 */
	private static byte[] readBytes19(String name, long mask) {
		CallLinkage cl = CallLinkage.cells.get(20);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(20, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", readType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(20, null, e);
			}
		}
		try {
			return (byte[]) ((CallSite) cl.get()).getTarget().invokeExact(name, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 2, same shape as readBytes19; hasTexture uses its result only to test for null.
	 */
	private static byte[] readBytes1(String name, long mask) {
		CallLinkage cl = CallLinkage.cells.get(2);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(2, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", readType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(2, null, e);
			}
		}
		try {
			return (byte[]) ((CallSite) cl.get()).getTarget().invokeExact(name, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 4; like the other string helpers, each cell is linked once and then shared by every
	 * call to this method.
	 */
	private static String decodeString3(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(4);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(4, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 5, (int,long)String.
	 */
	private static String decodeString4(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(5);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(5, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(5, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 6, (int,long)String.
	 */
	private static String decodeString5(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(6);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(6, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(6, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 7, (int,long)String.
	 */
	private static String decodeString6(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(7);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(7, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(7, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 8, (int,long)String.
	 */
	private static String decodeString7(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(8);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(8, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(8, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 9, (int,long)String.
	 */
	private static String decodeString8(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(9);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(9, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(9, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 10, (int,long)String.
	 */
	private static String decodeString9(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(10);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(10, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(10, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 11, (int,long)String.
	 */
	private static String decodeString10(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(11);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(11, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(11, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 12, (int,long)String.
	 */
	private static String decodeString11(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(12);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(12, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(12, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 13, (int,long)String.
	 */
	private static String decodeString12(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(13);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(13, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(13, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 14, (int,long)String.
	 */
	private static String decodeString13(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(14);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(14, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(14, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 15, (int,long)String.
	 */
	private static String decodeString14(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(15);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(15, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(15, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 16, (int,long)String.
	 */
	private static String decodeString15(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(16);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(16, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(16, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Cell 17, (int,long)String; each helper has its own cell, so the 23 cells cover 19 helpers
	 * plus the two handle lookups.
	 */
	private static String decodeString16(int index, long mask) {
		CallLinkage cl = CallLinkage.cells.get(17);
		if (cl == null) {
			try {
				cl = CallLinkage.keep(17, CallLinkage.site(findBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				cl = CallLinkage.keep(17, null, e);
			}
		}
		try {
			return (String) ((CallSite) cl.get()).getTarget().invokeExact(index, mask);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * (Lookup, String, MethodType)CallSite, the signature bootstrapCallSite has.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] types = new Class[] {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class
		};
		MethodType type = MethodType.methodType(CallSite.class, types);
		return type;
	}

	/**
	 * (long)int, used by the two key-returning helpers.
	 */
	private static MethodType decodeType() {
		Class<?>[] types = new Class[] {
				long.class
		};
		MethodType type = MethodType.methodType(int.class, types);
		return type;
	}

	/**
	 * (String,long)byte[], used by the two byte readers.
	 */
	private static MethodType readType() {
		Class<?>[] types = new Class[] {
				String.class,
				long.class
		};
		MethodType type = MethodType.methodType(byte[].class, types);
		return type;
	}

	/**
	 * (int,long)String, used by every string helper.
	 */
	private static MethodType stringType() {
		Class<?>[] types = new Class[] {
				int.class,
				long.class
		};
		MethodType type = MethodType.methodType(String.class, types);
		return type;
	}

	/**
	 * (Lookup, MutableCallSite, String, MethodType, Object[])Object, the parameter list bootstrap
	 * has.
	 */
	private static MethodType collectorType() {
		Class<?>[] types = new Class[] {
				MethodHandles.Lookup.class,
				MutableCallSite.class,
				String.class,
				MethodType.class,
				Object[].class
		};
		MethodType type = MethodType.methodType(Object.class, types);
		return type;
	}

	// The first character of the name selects the kind of handle:
	// field getter, setter, static getter, static setter, or virtual, static, special method
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String name, MethodType type, long mask) {
		// The first character of the name picks the handle kind: 233, 208, 97 and 198 select field
		// getter, setter, static getter and static setter; 71 selects virtual, 170 static, and any
		// other character a special lookup.
		char indySpecial = name.charAt(0);

		MethodHandle method = null;

		Field field = null;

		Method constructor = null;

		try {
			if ((indySpecial == 233)
					|| (indySpecial == 208)
					|| (indySpecial == 97)
					|| (indySpecial == 198)) {
				field = resolveField(mask);

				Class<?> fieldOwner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();

				if (indySpecial == 233) {
					method = lookup.findGetter(fieldOwner, fieldName, fieldType);
				} else if (indySpecial == 208) {
					method = lookup.findSetter(fieldOwner, fieldName, fieldType);
				} else if (indySpecial == 97) {
					method = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
				} else {
					method = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
				}
			} else {
				constructor = resolveMethod(mask);

				Class<?> declaringClass = constructor.getDeclaringClass();
				String constructorName = constructor.getName();
				MethodType constructorType = MethodType.methodType(constructor.getReturnType(), constructor.getParameterTypes());

				if (indySpecial == 71) {
					method = lookup.findVirtual(declaringClass, constructorName, constructorType);
				} else if (indySpecial == 170) {
					method = lookup.findStatic(declaringClass, constructorName, constructorType);
				} else {
					method = lookup.findSpecial(declaringClass, constructorName, constructorType, declaringClass);
				}
			}

			// Appends an ignored long parameter at the end so the handle accepts the trailing key
			// that every call passes.
			method = MethodHandles.dropArguments(method, type.parameterCount() - 1, new Class[] {
					long.class
			});

			return method;
		} catch (Exception e) {
			StringBuilder error = new StringBuilder();
			error.append(e.getClass().getName())
					.append(" : ")
					.append((field != null) ? field.toString() : ((constructor != null) ? constructor.toString() : " null "))
					.append(" : ")
					.append(e.toString());
			throw new RuntimeException(error.toString());
		}
	}

	/**
	 * The site's first target collects all call arguments into an Object[] and passes them, after
	 * the lookup, the site itself, the name and the type, to the collector handle.
	 */
	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle collector = bootstrapCollector();
			MethodHandle withCollector = MethodHandles.insertArguments(collector.asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type);
			// Casting to the site's type is required, since setTarget rejects a handle whose type
			// differs from the site's.
			MethodHandle typed = MethodHandles.explicitCastArguments(withCollector, type);
			callSite.setTarget(typed);
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
		}
	}

	// Lazily linked state of one call site per cell: either the linked value or the linkage error
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(23);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A stored failure is thrown again on each call, so a cell whose linking failed keeps
		 * failing instead of retrying.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap handle and checks that the result is a CallSite whose target type
		 * equals the MethodType at arguments[2].
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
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

		/**
		 * Requires a bootstrap taking at least two parameters with Lookup first, then returns its
		 * result checked against the class at arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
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
		 * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is,
		 * otherwise the most specific of four error types is built.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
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
			// The cause is the original exception's cause when it has one, otherwise the exception
			// itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Same unchecked rethrow as rethrowUnchecked, used by the helpers so any throwable from a
		 * call site escapes unchanged.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
