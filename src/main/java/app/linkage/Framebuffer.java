/*
 * Wraps an OpenGL framebuffer object that renders into an RGBA8 color texture, with an optional
 * 24-bit depth renderbuffer. The constructor calls setup, which calls allocate to create and
 * attach the GL objects; bindFramebuffer, clear and unbindFramebuffer then redirect drawing to the
 * buffer and back to the default framebuffer. Alongside this, a five-slot static table turns long
 * tokens into classes, fields and methods: decodeSlot picks a slot and fills names once, and
 * resolveClass, resolveField and resolveMethod replace the slot's String in cache with the
 * resolved member. bootstrap builds a MutableCallSite whose first call runs invokeLinked, which
 * builds the real handle through createHandle and retargets the site. Linkage cells keep each
 * handle, or the error from building it, once per key.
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
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public class Framebuffer {

	// resolved members, or encoded entries until first use
	private static final Object[] cache = new Object[5];
	// decoded entry strings
	private static final String[] names = new String[5];

	public int width; // width of the frame buffer
	public int height; // height of the frame buffer
	
	public int texWidth; // width of the texture used for the frame buffer
	public int texHeight; // height of the texture used for the frame buffer
	public boolean hasDepth; // whether depth is enabled
	public int framebuffer; // OpenGL frame buffer Id
	public int texture; // the frame buffer's texture
	public int depthRenderbuffer; // the frame buffer's depth render buffer
	public int filter; // texture filter
	/**
	 * Passed to glClearColor in red, green, blue, alpha order; the default is white with zero
	 * alpha.
	 */
	public float[] clearColor = { // array holding the clear color
		1.0f, 1.0f, 1.0f, 0.0f
	};
	final boolean enabled = true; 

	/**
	 * The three GL ids start at -1 so that setup's "framebuffer >= 0" test sees no existing
	 * objects on the first call.
	 */
	public Framebuffer(int width, int height, boolean usedepth) {		

		hasDepth = usedepth;

		framebuffer = -1;
		texture = -1;
		depthRenderbuffer = -1;

		setup(width, height);

	}

	public void release() {
	}

	/**
	 * Sets mode as both the minification and magnification filter of the texture and clamps both
	 * wrap axes to the edge; these are the standard GL enum values. The texture is unbound on
	 * return.
	 */
	public void setFilter(int mode) {
		filter = mode;
		bindTexture();
		GL11.glTexParameterf(3553, 10241, mode);
		GL11.glTexParameterf(3553, 10240, mode);
		GL11.glTexParameteri(3553, 10242, 33071);
		GL11.glTexParameteri(3553, 10243, 33071);
		unbindTexture();
	}

	public void setup(int newWidth, int newHeight) {

		GlState.prepare();
		if (framebuffer >= 0) {
		}

		allocate(newWidth, newHeight);

		// Logs the status as an error and does not throw, so an incomplete buffer is still kept
		// and used.
		checkFramebufferStatus();

		// Leaves the default framebuffer bound, so drawing goes to the screen until
		// bindFramebuffer is called.
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
	}
	/**
	 * The decoded entry holds the owner class token in base 36, the char 8, the field name, the
	 * char 8, and the field type token in base 36. Example: for "k\bfoo\bm", nameStart is 2, the
	 * owner comes from "k" (base 36 value 20), nextStart is 5, the name is "foo" and the type
	 * comes from "m". The match is cached in the slot so later calls skip the parse.
	 */
	private static Field resolveField(long token) {
		int slot = decodeSlot(token);
		Object cachedField = cache[slot];
		if (cachedField instanceof String) {
			String[] spec = new String[5];
			spec = names;
			int nameStart = spec[slot].indexOf(8) + 1;
			Class owner = resolveClass(
					Long.parseLong(spec[slot].substring(0, nameStart - 1), 36));
			int nextStart = spec[slot].indexOf(8, nameStart);
			String name = spec[slot].substring(nameStart, nextStart);
			Class fieldType = resolveClass(
					Long.parseLong(spec[slot].substring(nextStart + 1), 36));
			// Searches upward: fields declared on the class, then each interface depth-first, then
			// the superclass, until java.lang.Object has been tried. If nothing matches, it throws
			// RuntimeException.
			Class search = owner;
			Field field = null;
			while (true) {
				if ((field = findDeclaredField(search, name, fieldType)) != null) {
					cache[slot] = field;
					return field;
				}
				Class[] ifaces = search.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; ++i) {
						if ((field = findFieldDeep(ifaces[i], name, fieldType)) != null) {
							cache[slot] = field;
							return field;
						}
					}
				}
				if (search.getName().equals("java.lang.Object")) {
					StringBuffer message = new StringBuffer();
					message.append("NoSuchFieldException in ");
					message.append(owner.getName());
					message.append(' ');
					message.append(fieldType.getName());
					message.append(' ');
					message.append(name);
					throw new RuntimeException(message.toString());
				}
				search = search.getSuperclass();
				// A null superclass, for an interface or a primitive, continues the search from
				// the class named by a fixed token.
				if (search == null) {
					search = resolveClass(232000358452253L);
				}
			}
		}
		return ((Field) cachedField);
	}
	/**
	 * Checks only fields declared on type itself. The match needs an equal name and the exact same
	 * Class object as the type, and the first such field in getDeclaredFields order wins. Returns
	 * null when none matches.
	 */
	private static Field findDeclaredField(Class type, String name, Class fieldType) {
		Field[] arrayOfField;
		Field resField = null;

		arrayOfField = type.getDeclaredFields();

		for (int i = 0; i < arrayOfField.length; i++) {
			if (!arrayOfField[i].getName().equals(name)) {
				continue;
			}
			Field field = arrayOfField[i];
			if (field.getType() == fieldType) {
				resField = field;
				break;
			}
		}

		return resField;
	}
	/**
	 * Depth-first over the interface graph: type itself first, then each superinterface in
	 * getInterfaces order. It returns the first match found.
	 */
	private static Field findFieldDeep(Class type, String name, Class fieldType) {
		Field resField = findDeclaredField(type, name, fieldType);
		if (resField != null)
			return resField;

		Class[] ifaces = type.getInterfaces();

		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				if ((resField = findFieldDeep(ifaces[i], name, fieldType)) != null) {
					return resField;
				}
			}
		}
		return null;
	}
	/**
	 * With setViewport the viewport covers width by height pixels, so drawing maps onto the whole
	 * texture. The catch hands back the same exception unchanged through wrapGlException.
	 */
	public void bindFramebuffer(boolean setViewport) {
		try {
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
			if (setViewport) {
				GL11.glViewport(0, 0, width, height);
			}
		} catch (GameException e) {
			throw wrapGlException(e);
		}
	}

	/**
	 * Runs once from the static initializer, before any token can be resolved.
	 */
	private static void initTables() {
		Object[] cache = Framebuffer.cache;
		cache[0] = "";
		Class<?> primitiveReturnType = int.class;
		// Slot 1 holds a Class rather than a String, so resolveClass returns int.class for it
		// without calling Class.forName. Because names[1] is non-null, decodeSlot also returns at
		// once for it.
		cache[1] = primitiveReturnType;
		names[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	public void unbindFramebuffer() {
		GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
	}

	/**
	 * Binds the frame buffer texture.
	 */
	public void bindTexture() {
		GlState.bindTexture(texture);
	}

	/**
	 * Clears the frame buffer.
	 */
	public void clear() {
		bindFramebuffer(true);
		GL11.glClearColor(clearColor[0], clearColor[1], clearColor[2],
				clearColor[3]);
		// The standard GL color-buffer bit. The depth bit is added, with the depth reset to 1.0,
		// only when a depth attachment exists.
		int mask = 16384;
		if (hasDepth) {
			GL11.glClearDepth(1.0D);
			mask |= 256;
		}
		GL11.glClear(mask);
		unbindFramebuffer();
	}

	static {
		initTables();
	}

	/**
	 * Creates the texture and frame buffer objects.
	 */
	public void allocate(int newWidth, int newHeight) {
		try {
			width = newWidth;
			height = newHeight;
			texWidth = newWidth;
			texHeight = newHeight;

			framebuffer = GL30.glGenFramebuffers();
			texture = GL11.glGenTextures();
			if (hasDepth) {
				depthRenderbuffer = GL30.glGenRenderbuffers();
			}
		} catch (GameException e) {
			throw wrapGlException(e);
		}

		try {
			setFilter(GL11.GL_NEAREST);
			// setFilter unbinds the texture on return, so it must be bound again before
			// glTexImage2D allocates its storage.
			bindTexture();
			GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, texWidth,
					texHeight, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
					(ByteBuffer) null);
			GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
			GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER,
					GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, texture, 0);
			if (hasDepth) {
				GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER,
						depthRenderbuffer);
				GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER,
						GL14.GL_DEPTH_COMPONENT24, texWidth, texHeight);
				GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER,
						GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER,
						depthRenderbuffer);
			}
		} catch (GameException e) {
			throw wrapGlException(e);
		}
		// clear binds the framebuffer again and finishes with the default framebuffer bound;
		// unbindTexture then leaves texture unit binding 0.
		clear();
		unbindTexture();
	}

	/**
	 * Checks if the frame buffer is complete, if not an error is reported.
	 */
	public void checkFramebufferStatus() {
		// Queries whichever framebuffer is bound when this is called.
		int error = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
		try {
			if (error != GL30.GL_FRAMEBUFFER_COMPLETE) {
				// The message prefix comes from decodeText through the linked call site, and the
				// numeric GL status is appended.
				Client.logError(decodeText(3208, 284394512619618L) + error);
			}
		} catch (GameException e) {
			throw wrapGlException(e);
		}
	}

	/**
	 * Returns its argument unchanged, so each catch rethrows the original GameException.
	 */
	private static GameException wrapGlException(GameException e) {
		return e;
	}

	/**
	 * Unbinds the frame buffer texture
	 */
	public void unbindTexture() {
		GlState.bindTexture(0);
	}
	/**
	 * This is the first target of every site made by bootstrap. The last argument is the Long
	 * token that createHandle uses to find the member. It installs the real handle, cast to the
	 * site's type, as the site target so later calls go straight to it. It then spreads the
	 * collected arguments into the handle, so the first call also returns a real result. Any
	 * Throwable is rethrown unchanged and unchecked.
	 */
	private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite defaultSite, String encoded, MethodType callType, Object[] arguments) {
		MethodHandle defaultTarget = null;
		try {
			defaultTarget = createHandle(lookup, defaultSite, encoded, callType, (Long) arguments[arguments.length - 1]);
			defaultSite.setTarget(MethodHandles.explicitCastArguments(defaultTarget, callType));
			return defaultTarget.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	/**
	 * The initial target collects callType's arguments into an Object[] and prepends lookup, the
	 * site, encoded and callType, matching invokeLinkedType. explicitCastArguments makes the
	 * combined handle take the exact site type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String encoded, MethodType callType) {
		MutableCallSite defaultSite = new MutableCallSite(callType);
		try {
			defaultSite.setTarget(MethodHandles.explicitCastArguments(
					MethodHandles.insertArguments(
							invokeLinkedHandle().asCollector(Object[].class, callType.parameterCount()), 0, lookup,
							defaultSite, encoded, callType), callType));
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + encoded + " : " + callType.toString(), e);
		}
		return defaultSite;
	}
	// Decodes the table entry selected by the token and returns its slot.
	private static int decodeSlot(long token) {
		// The slot is the top 18 bits of the token. Only values 0 to 4 index the five-entry
		// tables.
		int slot = (int) (token >>> 46);
		if (names[slot] != null)
			return slot;
		Object value = cache[slot];
		if (! (value instanceof String))
			return slot;
		int offset = 0;
		// The 6 bits starting at bit 42 pick an offset from the table below. Selector 63 falls to
		// the default of 35.
		switch ((int) (token >>> 42 & 0x3f)) {
		case 0:
			offset = 56;
			break;
		case 1:
			offset = 57;
			break;
		case 2:
			offset = 3;
			break;
		case 3:
			offset = 17;
			break;
		case 4:
			offset = 15;
			break;
		case 5:
			offset = 59;
			break;
		case 6:
			offset = 12;
			break;
		case 7:
			offset = 55;
			break;
		case 8:
			offset = 31;
			break;
		case 9:
			offset = 53;
			break;
		case 10:
			offset = 25;
			break;
		case 11:
			offset = 23;
			break;
		case 12:
			offset = 30;
			break;
		case 13:
			offset = 19;
			break;
		case 14:
			offset = 47;
			break;
		case 15:
			offset = 36;
			break;
		case 16:
			offset = 54;
			break;
		case 17:
			offset = 62;
			break;
		case 18:
			offset = 29;
			break;
		case 19:
			offset = 11;
			break;
		case 20:
			offset = 51;
			break;
		case 21:
			offset = 34;
			break;
		case 22:
			offset = 50;
			break;
		case 23:
			offset = 9;
			break;
		case 24:
			offset = 8;
			break;
		case 25:
			offset = 10;
			break;
		case 26:
			offset = 14;
			break;
		case 27:
			offset = 63;
			break;
		case 28:
			offset = 6;
			break;
		case 29:
			offset = 33;
			break;
		case 30:
			offset = 28;
			break;
		case 32:
			offset = 32;
			break;
		case 33:
			offset = 2;
			break;
		case 34:
			offset = 39;
			break;
		case 35:
			offset = 38;
			break;
		case 36:
			offset = 49;
			break;
		case 37:
			offset = 21;
			break;
		case 38:
			offset = 52;
			break;
		case 39:
			offset = 16;
			break;
		case 40:
			offset = 24;
			break;
		case 41:
			offset = 43;
			break;
		case 42:
			offset = 58;
			break;
		case 43:
			offset = 37;
			break;
		case 44:
			offset = 41;
			break;
		case 45:
			offset = 22;
			break;
		case 46:
			offset = 26;
			break;
		case 47:
			offset = 13;
			break;
		case 48:
			offset = 42;
			break;
		case 49:
			offset = 5;
			break;
		case 50:
			offset = 4;
			break;
		case 51:
			offset = 46;
			break;
		case 52:
			offset = 27;
			break;
		case 53:
			offset = 7;
			break;
		case 54:
			offset = 60;
			break;
		case 55:
			offset = 61;
			break;
		case 56:
			offset = 44;
			break;
		case 57:
			offset = 45;
			break;
		case 58:
			offset = 48;
			break;
		case 59:
			offset = 1;
			break;
		case 60:
			offset = 40;
			break;
		case 61:
			offset = 20;
			break;
		case 62:
			offset = 18;
			break;
		case 31:
			offset = 0;
			break;
		default:
			offset = 35;
		}
		int del = offset;
		int[] keys = new int[6];

		// Forms six 7-bit keys from the low 42 bits, key 0 from the highest group. Each key is
		// reduced by the offset modulo 128: a raw 5 with offset 10 gives -5, then 123.
		for (int i = 0; i < 6; i++) {
			int ceil = 128;
			int off = 7 * (5 - i);
			int k = (int) (token >>> off) & ceil - 1;
			k -= del;
			if (k < 0)
				k += ceil;
			keys[i] = k;
		}

		char[] in = ((String) value).toCharArray();

		// XORs each char with the keys in turn, cycling every six chars. At the first zero key the
		// loop stops and the rest of the string stays as it is.
		for (int i = 0; i < in.length; i++) {
			int j = i % keys.length;
			int k = keys[j];
			if (k == 0)
				break;
			in[i] = (char) (in[i] ^ k);
		}
		names[slot] = new String(in);
		return slot;
	}
	/**
	 * The first char of encoded selects the member kind. 0xfb, 0x64, 0x49 and 0x56 give an
	 * instance getter, instance setter, static getter and static setter. Otherwise the token is a
	 * method: 0xcc is virtual, 0xa5 is static, and any other value uses findSpecial with the
	 * declaring class as caller.
	 */
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String encoded, MethodType final_signature, long parameter_token) {
		char op = encoded.charAt(0);

		MethodHandle final_handle = null;
		Class cls = null;
		Method method = null;
		Field field = null;
		try {
			if (op == 0xfb || op == 0x64 || op == 0x49 || op == 0x56) {
				field = resolveField(parameter_token);
				cls = field.getDeclaringClass();
				String field_name = field.getName();
				Class field_cls = field.getType();
				if (op == 0xfb) {
					final_handle = lookup.findGetter(cls, field_name, field_cls);
				} else if (op == 0x64) {
					final_handle = lookup.findSetter(cls, field_name, field_cls);
				} else if (op == 0x49) {
					final_handle = lookup.findStaticGetter(cls, field_name, field_cls);
				} else {
					final_handle = lookup.findStaticSetter(cls, field_name, field_cls);
				}
			} else {
				method = resolveMethod(parameter_token);
				cls = method.getDeclaringClass();
				String method_name = method.getName();
				MethodType method_signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (op == 0xcc) {
					final_handle = lookup.findVirtual(cls, method_name, method_signature);
				} else if (op == 0xa5) {
					final_handle = lookup.findStatic(cls, method_name, method_signature);
				} else {
					final_handle = lookup.findSpecial(cls, method_name, method_signature, cls);
				}
			}
			// The site's last parameter is the long token. An ignored long is added at that
			// position so the handle's arity matches the call.
			return MethodHandles.dropArguments(final_handle, final_signature.parameterCount() - 1, long.class);
		} catch (Exception exc) {
			StringBuilder message = new StringBuilder();
			message.append(exc.getClass().getName());
			message.append(" : ");
			if (field != null)
				message.append(field.toString());
			else if (method != null)
				message.append(method.toString());
			else
				message.append(" null ");
			message.append(" : ");
			message.append(exc.toString());
			throw new RuntimeException(message.toString());
		}
	}
	/**
	 * The unchecked cast is erased, so any Throwable, checked ones included, propagates without
	 * being declared or wrapped.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thr) throws T {
		throw (T) thr;
	}
	/**
	 * The entry lists the owner, the name and then types, each type ended by char 8, and the last
	 * type is the return type. Example: for "o\bn\bA\bB\bR\b", nextStart is 3 and sepCount counts
	 * 3 later separators. The types are A, B and R, which gives paramCount 2, params [A, B] and
	 * ret R.
	 */
	private static Method resolveMethod(long token) {
		int slot = decodeSlot(token);
		Object cachedMethod = cache[slot];

		if (cachedMethod instanceof String) {
			String[] spec = new String[5];
			spec = names;
			int nameStart = spec[slot].indexOf(8) + 1;
			Class owner = resolveClass(
					Long.parseLong(spec[slot].substring(0, nameStart - 1), 36));
			int nextStart = spec[slot].indexOf(8, nameStart);
			String name = spec[slot].substring(nameStart, nextStart);
			int offset = nextStart;
			int sepCount = -1;
			while (true) {
				++sepCount;
				++offset;
				if ((offset = spec[slot].indexOf(8, offset)) <= -1)
					break;
			}
			// the last type in the entry is the return type
			int paramCount = sepCount - 1;
			Class[] params = new Class[paramCount];
			Class ret = null;
			offset = nextStart + 1;
			for (int i = 0; i < sepCount; ++i) {
				nextStart = spec[slot].indexOf(8, offset);
				String typeDesc = spec[slot].substring(offset, nextStart);
				ret = resolveClass(Long.parseLong(typeDesc, 36));
				if (i < paramCount)
					params[i] = ret;
				offset = nextStart + 1;
			}
			Method method = null;
			// Tries methods declared along the superclass chain first. Return and parameter types
			// must be the exact same Class objects.
			Class search = owner;
			while (true) {
				if ((method = findDeclaredMethod(search, name, ret, paramCount, params)) != null) {
					cache[slot] = method;
					return method;
				}
				if (search.getName().equals("java.lang.Object"))
					break;
				search = search.getSuperclass();
				if (search == null) {
					search = resolveClass(232000358452253L);
					break;
				}
			}
			Class[] ifaces;
			// Only if the class chain fails, it walks the chain again and searches each class's
			// interfaces depth-first.
			search = owner;
			while (true) {
				if ((ifaces = search.getInterfaces()) != null) {
					for (int i = 0; i < ifaces.length; ++i) {
						if ((method = findMethodDeep(ifaces[i], name, ret, paramCount, params)) != null) {
							cache[slot] = method;
							return method;
						}
					}
				}
				if (search.getName().equals("java.lang.Object"))
					break;
				search = search.getSuperclass();
				if (search == null) {
					search = resolveClass(232000358452253L);
				}
			}
			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ");
			message.append(owner.getName());
			message.append(' ');
			message.append(ret.getName());
			message.append(' ');
			message.append(name);
			message.append('(');
			for (int i = 0; i < params.length; ++i) {
				message.append(params[i].getName());
				if (i + 1 < params.length)
					message.append(", ");
			}
			message.append(')');
			throw new RuntimeException(message.toString());
		}
		return ((Method) cachedMethod);
	}
	/**
	 * Finds the static method with the bootstrap signature and keeps it in cell 1. A lookup
	 * failure is kept as a LinkageError and thrown again by every later get.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage cell = Linkage.cells.get(1);
		if (cell == null) {
			try {
				cell = Linkage.keep(1,
						MethodHandles.lookup().findStatic(Framebuffer.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				cell = Linkage.keep(1, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				cell = Linkage.keep(1, null, failure);
			}
		}
		return (MethodHandle) cell.get();
	}
	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}
	/**
	 * Links the call site in cell 0 through bootstrapHandle on the first use. invokeExact needs
	 * the (int, long) to String shape given by decodeType, so the argument and cast types here
	 * must not change.
	 */
	private static String decodeText(int slot, long token) {
		Linkage cell = Linkage.cells.get(0);
		if (cell == null) {
			try {
				cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
						null);
			} catch (LinkageError failure) {
				cell = Linkage.keep(0, null, failure);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, token);
		} catch (Throwable failure) {
			throw Linkage.pass(failure);
		}
	}
	private static MethodType decodeType() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	/**
	 * Takes the first method, in getDeclaredMethods order, whose name, exact return type,
	 * parameter count and each exact parameter Class all match. Returns null when none matches.
	 */
	private static Method findDeclaredMethod(Class type, String name, Class retType, int paramCount, Class[] types) {
		Method resMethod = null;
		Method[] arrayOfMethod;

		arrayOfMethod = type.getDeclaredMethods();
		for (int i = 0; i < arrayOfMethod.length; i++) {

			if (!arrayOfMethod[i].getName().equals(name)) {
				continue;
			}
			Method method = arrayOfMethod[i];
			if (method.getReturnType() != retType) {
				continue;
			}
			Class[] methodTypes = method.getParameterTypes();
			if (methodTypes.length != paramCount) {
				continue;
			}
			boolean noMatchingFound = false;
			for (int j = 0; j < paramCount; j++) {

				if (methodTypes[j] != types[j]) {
					noMatchingFound = true;
					break;
				}
			}
			if (noMatchingFound) {
				continue;
			}
			resMethod = method;
			break;
		}
		return resMethod;
	}

	/**
	 * Like findFieldDeep: type first, then its superinterfaces recursively, returning the first
	 * match.
	 */
	private static Method findMethodDeep(Class type, String name, Class retType, int paramCount, Class[] types) {
		Method resMethod = findDeclaredMethod(type, name, retType, paramCount, types);
		if (resMethod != null)
			return resMethod;

		Class[] ifaces = type.getInterfaces();

		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				if ((resMethod = findMethodDeep(ifaces[i], name, retType, paramCount, types)) != null) {
					return resMethod;
				}
			}
		}
		return null;
	}

	/**
	 * A String slot is loaded with Class.forName under its decoded name, and the Class is cached.
	 * Any loading exception becomes a RuntimeException carrying only the exception's text.
	 */
	private static Class resolveClass(long token) {
		Class cstClass = null;
		int slot = decodeSlot(token);
		Object cachedClass = cache[slot];
		try {
			if (cachedClass instanceof String) {
				String[] spec = new String[5];
				spec = names;
				cstClass = Class.forName(spec[slot]);
				cache[slot] = cstClass;
				return cstClass;
			}
		} catch (Exception cnfe) {
			throw new RuntimeException(cnfe.toString());
		}
		return ((Class) cachedClass);
	}
	private static final class Linkage {
		/**
		 * Cell keys: 0 is the text-decoding call site, 1 the bootstrap handle and 2 the
		 * invokeLinked handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first cell stored for a key. If threads race, the later ones
		 * discard their own cell and get the one that won.
		 */
		static Linkage keep(int key, Object value, LinkageError error) {
			cells.compareAndSet(key, null, new Linkage(value, error));
			return cells.get(key);
		}

		/**
		 * A stored error is thrown on every call, so a failed link is never retried.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * arguments are (lookup, name, type). The result must be a CallSite whose target type
		 * equals that type; otherwise WrongMethodTypeException or ClassCastException is thrown and
		 * then wrapped. Errors pass through unchanged.
		 */
		static Object site(MethodHandle factory, Object... arguments) {
			try {
				Object site = factory.invokeWithArguments(arguments);
				if (site instanceof CallSite) {
					if (!((CallSite) site).getTarget().type().equals(arguments[2]))
						throw new WrongMethodTypeException();
				} else {
					throw new ClassCastException();
				}
				return site;
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		/**
		 * The factory must take a Lookup first. Its result is passed through an identity handle
		 * for the class in arguments[2], which casts it to that type.
		 */
		static Object constant(MethodHandle factory, Object... arguments) {
			try {
				if (factory.type().parameterCount() >= 2
						&& factory.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(factory.invokeWithArguments(arguments));
				}
				throw new BootstrapMethodError();
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		/**
		 * Maps each reflective exception to the matching LinkageError: access, missing method or
		 * missing field, otherwise IncompatibleClassChangeError. If the cause is already a
		 * LinkageError, that cause is returned as it is.
		 */
		static LinkageError failure(ReflectiveOperationException failure) {
			if (failure.getCause() instanceof LinkageError)
				return (LinkageError) failure.getCause();
			LinkageError link = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException)
				link = new IllegalAccessError(failure.getMessage());
			if (failure instanceof NoSuchMethodException)
				link = new NoSuchMethodError(failure.getMessage());
			if (failure instanceof NoSuchFieldException)
				link = new NoSuchFieldError(failure.getMessage());
			link.initCause(failure.getCause() == null ? failure : failure.getCause());
			return link;
		}

		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T) cause;
		}

	}

	/**
	 * Must match the parameter list of invokeLinked, because findStatic looks the method up by
	 * this exact type.
	 */
	private static MethodType invokeLinkedType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class);
	}
	/**
	 * The handle for invokeLinked, built once and kept in cell 2 in the same way as
	 * bootstrapHandle.
	 */
	private static MethodHandle invokeLinkedHandle() {
		Linkage cell = Linkage.cells.get(2);
		if (cell == null) {
			try {
				cell = Linkage.keep(2, MethodHandles.lookup().findStatic(Framebuffer.class, "",
						invokeLinkedType()), null);
			} catch (ReflectiveOperationException failure) {
				cell = Linkage.keep(2, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				cell = Linkage.keep(2, null, failure);
			}
		}
		return (MethodHandle) cell.get();
	}
}
