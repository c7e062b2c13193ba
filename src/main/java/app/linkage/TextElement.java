/*
 * Draws a widget's text through a font renderer picked by font size, either as one line or as
 * lines split by a pattern. The mode chooses the horizontal placement and the alignment chooses
 * the drawing call. render pushes the GL matrix, picks the color and calls drawText for each line,
 * while getWidth and getHeight report multiline extents that match the spacing render uses. The
 * static helpers that supply the split patterns link String-returning call sites on first use,
 * cache each link result or error in Linkage.cells, and resolve classes, fields and methods from
 * tagged entries held in lookupCache and stringPool.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

/**
 * A text widget whose anchor defaults to the element itself and is only read when mode equals
 * IntConstants.ONE.
 */
public class TextElement extends Widget implements Renderable {
	/**
	 * Supplies the x and width used to center text in mode IntConstants.ONE.
	 */
	private Event5 anchor;
	private boolean multiline;
	private int mode;
	private int alignment;
	private double fontSize;
	private String text;
	/**
	 * Kept as passed to the constructor; setText changes only text.
	 */
	private final String originalText;
	/**
	 * When false, render draws in white whatever setColor was given.
	 */
	private final boolean customColor;
	/**
	 * One value shared by every instance through the static getter and setter.
	 */
	private static String sharedLabel;
	public void setAnchor(Event5 tabBase) {
		this.anchor = tabBase;
	}
	/**
	 * Starts with alignment IntConstants2.firstValue, single-line layout, white color, and the
	 * element as its own anchor.
	 */
	public TextElement(String text, int mode, double fontSize, boolean customColor) {
		alignment = IntConstants2.firstValue;
		multiline = false;
		anchor = this;
		originalText = text;
		this.text = text;
		this.mode = mode;
		this.fontSize = fontSize;
		this.setColor(Color.WHITE);
		this.customColor = customColor;
	}
	/**
	 * Same as the four-argument form with customColor true, so the widget's own color is used.
	 */
	public TextElement(String text, int mode, double fontSize) {
		alignment = IntConstants2.firstValue;
		multiline = false;
		anchor = this;
		originalText = text;
		this.text = text;
		this.mode = mode;
		this.fontSize = fontSize;
		this.setColor(Color.WHITE);
		customColor = true;
	}
	public static String getSharedLabel() {
		return sharedLabel;
	}
	public static void setSharedLabel(String sharedLabel) {
		TextElement.sharedLabel = sharedLabel;
	}
	public void setMode(int i) {
		mode = i;
	}
	public void setFontSize(double d) {
		fontSize = d;
	}
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}
	/**
	 * Places one line and draws it: the mode chooses x, the alignment chooses between two renderer
	 * calls, and an alignment matching neither value draws nothing.
	 */
	public void drawText(String text, double x, double y, Color color) {
		GlDraw.setColorIfChanged(color);
		Painter fontRenderer = this.getRenderer();
		// In single-line layout y moves by half the element height less half of what
		// fontRenderer.getWidth returns for the text; multiline callers already step y per line,
		// so no shift is applied there.
		if (!this.isMultiline())
			y += (getHeight() / 2) - (fontRenderer.getWidth(text) / 2);
		// Centers on the anchor: x becomes the anchor's left edge plus half its width, and the
		// passed x is ignored.
		if (mode == IntConstants.ONE) {
			if (alignment == IntConstants2.firstValue)
				fontRenderer.drawColoredText(text, anchor.getX() + anchor.getWidth() / 2, y, color);
			else if (alignment == IntConstants2.secondValue)
				fontRenderer.drawShadowedText(text, anchor.getX() + anchor.getWidth() / 2, y, color);
		} else if (mode == IntConstants.ZERO) {
			// Left placement with a 2-unit inset from x.
			if (alignment == IntConstants2.firstValue)
				fontRenderer.drawCenteredColoredText(text, x + 2, y, color);
			else if (alignment == IntConstants2.secondValue)
				fontRenderer.drawColoredTextScaled(text, x + 2, y, color);
		} else {
			// Any other mode right-aligns: the string's width is subtracted from x plus the
			// element width, so x 10, width 100 and a string 30 wide start at 80.
			if (alignment == IntConstants2.firstValue)
				fontRenderer.drawCenteredColoredText(text, x + this.getWidth() - fontRenderer.getStringWidth(text), y, color);
			else if (alignment == IntConstants2.secondValue)
				fontRenderer.drawColoredTextScaled(text, x + this.getWidth() - fontRenderer.getStringWidth(text), y, color);
		}
	}
	public int getAlignment() {
		return alignment;
	}
	/**
	 * Measures the current text as one string, even in multiline layout.
	 */
	public double getTextWidth() {
		return this.getRenderer().getStringWidth(text);
	}
	public double getFontSize() {
		return fontSize;
	}
	@Override
	public Painter getRenderer() {
		// The renderer is looked up from the client session on each call, so a changed fontSize
		// takes effect on the next draw or measurement.
		return Client.instance.getSession().getFontSize(this.fontSize);
	}
	@Override
	public String getText() {
		return text;
	}
	@Override
	public void render(boolean service) {
		// super.render runs before the visibility check, so the base class renders even when the
		// text is hidden.
		super.render(service);
		if (!this.isVisible()) return;
		// Push and pop bracket the drawing so matrix changes made while drawing the text do not
		// carry over to later widgets.
		GL11.glPushMatrix();
		Color col = customColor ? this.getColor() : Color.white;
		if (this.isMultiline()) {
			// Each split piece is drawn at the same x, one row below the previous one.
			String[] lines = getText().split(resolveString1(1813, 299832464720030L));
			double y = 0;
			double x = 0;
			for (String line : lines) {
				this.drawText(line, getX() + x, getY() + y, col);
				// Advances by the renderer's getWidth value plus a 1-unit gap; getHeight uses the
				// same step.
				y += getRenderer().getWidth(line) + 1.0d;
			}
		} else
			this.drawText(text, this.getX(), this.getY(), col);
		GL11.glPopMatrix();
	}
	@Override
	public String getOriginalText() {
		return originalText;
	}
	@Override
	public void setText(String text) {
		this.text = text;
	}
	@Override
	public double getWidth() {
		if (this.isMultiline()) {
			double max = 0;
			// The widest line, by string width, sets the multiline width; if the split yields no
			// pieces the width is 0.
			for (String string : getText().split(resolveString0(1814, 299832464720030L))) {
				double width = getRenderer().getStringWidth(string);
				if (width > max)
					max = width;
			}
			return max;
		}
		// Single-line width comes from the base widget, not from the text.
		return super.getWidth();
	}
	public boolean isMultiline() {
		return this.multiline;
	}
	public void setMultiline(boolean b) {
		multiline = b;
	}
	@Override
	public double getHeight() {
		if (this.isMultiline()) {
			String[] l = getText().split(resolveString2(1815, 299832464720030L));
			// If the split yields no pieces, the base height is used.
			if (l.length == 0)
				return super.getHeight();
			// Starting at -1 and adding one per line sums each line's value plus its 1-unit gap,
			// minus the gap after the last line; two lines of 9 give -1 + 18 + 2 = 19, matching
			// render's step.
			double f = -1;
			for (String i : l)
				f += this.getRenderer().getWidth(i);
			return f + (double) l.length;
		}
		return super.getHeight();
	}
	@Override
	public Event5 copy() {
		// Duplicates through the base class clone.
		Event5 event = super.clone();
		return event;
	}
	/**
	 * Links slot 0 once: the call site built from the bootstrap handle and the (int, long) to
	 * String type is stored, or the LinkageError from linking is stored and rethrown by get on
	 * each later call.
	 */
	private static String resolveString0(int ordinal, long seed) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs exactly the (int, long) to String shape, which Linkage.site checks
			// against the type passed as its third argument.
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(ordinal, seed);
		} catch (Throwable throwable) {
			// Rethrows any throwable unchanged, checked or not, without wrapping it.
			throw Linkage.pass(throwable);
		}
	}
	/**
	 * Runs on a call site's first invocation: the trailing long argument is the tag that picks the
	 * member, the site is retargeted so later calls go straight to that member, and this call's
	 * arguments are spread into the new handle.
	 */
	private static Object bootstrapInvoke(Lookup lookup, MutableCallSite callSite, String name, MethodType methodType, Object[] args) {
		try {
			MethodHandle handle = resolveHandle(lookup, callSite, name, methodType, (Long) args[args.length - 1]);
			// explicitCastArguments adapts the handle's parameter and return types to the site's
			// type so setTarget accepts it.
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	/**
	 * Holds one linking outcome per slot, either a value or a LinkageError.
	 */
	private static final class Linkage {
		/**
		 * Five slots addressed by fixed ordinals in the resolve methods: 0, 3 and 4 for string
		 * sites, 1 and 2 for bootstrap handles.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int ordinal, Object value, LinkageError error) {
			// compareAndSet lets the first stored outcome win; a racing thread gets back the
			// stored result, not its own.
			cells.compareAndSet(ordinal, null, new Linkage(value, error));
			return cells.get(ordinal);
		}
		Object get() {
			// A cached linking failure is thrown again on every access.
			if (error != null) throw error;
			return value;
		}
		/**
		 * Invokes the bootstrap handle and accepts only a CallSite whose target type equals the
		 * requested MethodType at args[2]; Errors pass through, other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bsm, Object... args) {
			try {
				Object result = bsm.invokeWithArguments(args);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return result;
			} catch (Error e) { throw e; }
			catch (Throwable t) { throw new BootstrapMethodError(t); }
		}
		/**
		 * Requires a handle of at least two parameters starting with Lookup, then casts its result
		 * to the class at args[2] through an identity handle.
		 */
		static Object constant(MethodHandle bsm, Object... args) {
			try {
				if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
			} catch (Error e) { throw e; }
			catch (Throwable t) { throw new BootstrapMethodError(t); }
		}
		/**
		 * Maps a reflective failure to the matching LinkageError; a LinkageError cause is returned
		 * as is, and the later checks replace the IncompatibleClassChangeError default.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
			LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) result = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) result = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) result = new NoSuchFieldError(cause.getMessage());
			// The cause chain points at the underlying cause when there is one, otherwise at the
			// reflective exception itself.
			result.initCause(cause.getCause() == null ? cause : cause.getCause());
			return result;
		}
		/**
		 * The generic cast lets a checked throwable escape undeclared; the RuntimeException return
		 * type only lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
	}
	/**
	 * Same as resolveString0, for slot 3.
	 */
	private static String resolveString1(int ordinal, long seed) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(ordinal, seed);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}
	/**
	 * The site's first target collects the call's arguments into an Object[] and calls
	 * bootstrapInvoke with caller, site, name and type bound in front, so linking to the real
	 * member waits until the tag arrives with the first call.
	 */
	private static CallSite bootstrap(Lookup caller, String dynamicMethodName, MethodType dynamicMethodType) {
		MutableCallSite callSite = new MutableCallSite(dynamicMethodType);
		try {
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolveBootstrapInvoke().asCollector(Object[].class, dynamicMethodType.parameterCount()), 0, caller, callSite, dynamicMethodName, dynamicMethodType), dynamicMethodType));
			return callSite;
		} catch (Exception e) {
			// Wraps the failure with the site's name and type so the failing site can be
			// identified.
			StringBuilder bsmLogEntry = new StringBuilder();
			bsmLogEntry.append("").append(" : ").append(dynamicMethodName).append(" : ").append(dynamicMethodType.toString());
			throw new RuntimeException(bsmLogEntry.toString(), e);
		}
	}
	/**
	 * Per slot, holds a String while the entry is unresolved and the resolved Class, Field or
	 * Method afterwards.
	 */
	private static final Object[] lookupCache = new Object[5];
	/**
	 * Decoded entry text per slot, filled by decodeSlot.
	 */
	private static final String[] stringPool = new String[5];
	/**
	 * Checks cls, then its interfaces depth-first, for a declared field with that name and exact
	 * type.
	 */
	private static Field findDeclaredFieldRecursive(Class cls, String name, Class type) {
		Field field = findDeclaredField(cls, name, type);
		if (field != null)
			return field;
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null)
			for (int i = 0; i < interfaces.length; i++) {
				field = findDeclaredFieldRecursive(interfaces[i], name, type);
				if (field != null)
					return field;
			}
		return null;
	}
	private static Class resolveClass(long tag) {
		Class cls = null;
		// decodeSlot also returns the slot index taken from the tag's top bits.
		int index = decodeSlot(tag);
		Object cached = lookupCache[index];
		try {
			// A String cache entry means the class is not loaded yet; it is loaded by the decoded
			// name and the cache entry is replaced with the Class.
			if ((cached instanceof String)) {
				cls = Class.forName(stringPool[index]);
				lookupCache[index] = cls;
				return cls;
			}
		} catch (Exception e) {
			// Only the exception text is kept; the cause is not chained.
			throw new RuntimeException(e.toString());
		}
		cls = (Class) cached;
		return cls;
	}
	// Decodes the pooled entry addressed by the tag once and keeps the result in stringPool.
	private static int decodeSlot(long tag) {
		// Bits 46 and up give the slot, so the tag must yield an index below 5.
		int index = (int) (tag >>> 46);
		// Returns early if the slot is already decoded or its cache entry is no longer a String.
		if (stringPool[index] != null) return index;
		Object cached = lookupCache[index];
		if (!(cached instanceof String)) return index;
		int seed;
		// Six bits at positions 42 to 47 select the seed from the table.
		switch ((int) (tag >>> 42 & 63L)) {
			case 0: seed = 12; break;
			case 1: seed = 47; break;
			case 2: seed = 62; break;
			case 3: seed = 7; break;
			case 4: seed = 15; break;
			case 5: seed = 57; break;
			case 6: seed = 14; break;
			case 7: seed = 37; break;
			case 8: seed = 46; break;
			case 9: seed = 17; break;
			case 10: seed = 2; break;
			case 11: seed = 41; break;
			case 12: seed = 6; break;
			case 13: seed = 59; break;
			case 14: seed = 19; break;
			case 15: seed = 29; break;
			case 16: seed = 52; break;
			case 17: seed = 4; break;
			case 18: seed = 44; break;
			case 19: seed = 1; break;
			case 20: seed = 31; break;
			case 21: seed = 50; break;
			case 22: seed = 16; break;
			case 23: seed = 36; break;
			case 24: seed = 9; break;
			case 25: seed = 58; break;
			case 26: seed = 54; break;
			case 27: seed = 51; break;
			case 28: seed = 38; break;
			case 29: seed = 0; break;
			case 30: seed = 53; break;
			case 31: seed = 35; break;
			case 32: seed = 43; break;
			case 33: seed = 23; break;
			case 34: seed = 45; break;
			case 35: seed = 61; break;
			case 36: seed = 27; break;
			case 37: seed = 10; break;
			case 38: seed = 18; break;
			case 39: seed = 55; break;
			case 40: seed = 48; break;
			case 41: seed = 20; break;
			case 42: seed = 25; break;
			case 43: seed = 28; break;
			case 44: seed = 33; break;
			case 45: seed = 22; break;
			case 46: seed = 32; break;
			case 47: seed = 5; break;
			case 48: seed = 24; break;
			case 49: seed = 40; break;
			case 50: seed = 30; break;
			case 51: seed = 3; break;
			case 52: seed = 42; break;
			case 53: seed = 56; break;
			case 54: seed = 63; break;
			case 55: seed = 34; break;
			case 56: seed = 11; break;
			case 57: seed = 26; break;
			case 58: seed = 49; break;
			case 59: seed = 13; break;
			case 60: seed = 8; break;
			case 61: seed = 21; break;
			case 62: seed = 39; break;
			default: seed = 60; break;
		}
		int elementIndex = 0;
		int[] raw = new int[6];
		for(elementIndex = 0; elementIndex < 6; elementIndex++) {
			// The low 42 bits give six 7-bit units, most significant first; each unit less the
			// seed, wrapped into 0..127, becomes one key value, so a unit of 5 with seed 12 gives
			// -7 and then 121.
			int unit = (int) (tag >>> ((5 - elementIndex) * 7) & 127L) - seed;
			if(unit < 0) unit += 128;
			raw[elementIndex] = unit;
		}
		char[] chars = ((String) cached).toCharArray();
		// Each character is XORed with the key values in turn, repeating every six; decoding stops
		// at the first zero key value and later characters stay as stored.
		for (int i = 0; i < chars.length; i++) {
			int keyByte = raw[i % raw.length];
			if (keyByte == 0) break;
			chars[i] ^= keyByte;
		}
		stringPool[index] = new String(chars);
		return index;
	}
	/**
	 * Same unchecked rethrow as Linkage.pass.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
	/**
	 * Same as resolveString0, for slot 4.
	 */
	private static String resolveString2(int ordinal, long seed) {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, Linkage.site(resolveBootstrap(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(ordinal, seed);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}
	/**
	 * Matches by name, identical return type, parameter count, and each parameter type by
	 * identity; the first declared method that fits is returned.
	 */
	private static Method findDeclaredMethod(Class cls, String name, Class returnType, int length, Class[] parameterTypes) {
		for (Method method : cls.getDeclaredMethods()) {
			if (method.getName().equals(name))
				if (method.getReturnType() == returnType) {
					Class[] types = method.getParameterTypes();
					if (types.length == length) {
						int i = 0;
						// The loop stops at the first mismatch, so i reaches length only when
						// every type matches.
						while (i < length && types[i] == parameterTypes[i])
							i++;
						if (i >= length)
							return method;
					}
				}
		}
		return null;
	}
	/**
	 * Returns the first declared field with that name and exactly that type, or null.
	 */
	private static Field findDeclaredField(Class cls, String name, Class type) {
		for (Field field : cls.getDeclaredFields()) {
			if (field.getName().equals(name))
				if (field.getType() == type)
					return field;
		}
		return null;
	}
	/**
	 * Resolves a tagged field once and then keeps the Field in lookupCache.
	 */
	private static Field resolveField(long tag) {
		int index = decodeSlot(tag);
		Object cached = lookupCache[index];
		if ((cached instanceof String)) {
			String encoded = stringPool[index];
			// The decoded entry holds the owner class tag, the name and the type tag, separated by
			// character 8; both tags are base-36 numbers passed to resolveClass.
			int position = encoded.indexOf(8);
			Class cls = resolveClass(Long.parseLong(encoded.substring(0, position), 36));
			int next = position + 1;
			position = encoded.indexOf(8, next);
			String name = encoded.substring(next, position);
			next = position + 1;
			Class type = resolveClass(Long.parseLong(encoded.substring(next), 36));
			Class _cls = cls;
			// Walks from the owner up the superclass chain, checking each class's declared fields
			// and then its interfaces, until java.lang.Object has been checked.
			while (true) {
				Field field = findDeclaredField(_cls, name, type);
				if (field != null) {
					lookupCache[index] = field;
					return field;
				}
				Class[] interfaces = _cls.getInterfaces();
				if (interfaces != null)
					for (int i = 0; i < interfaces.length; i++) {
						field = findDeclaredFieldRecursive(interfaces[i], name, type);
						if (field != null) {
							lookupCache[index] = field;
							return field;
						}
					}
				if (_cls.getName().equals("java.lang.Object"))
					break;
				_cls = _cls.getSuperclass();
				// A null superclass continues the walk from the class resolved from a fixed tag.
				if (_cls == null)
					_cls = resolveClass(278170239798676L);
			}
			StringBuffer strBuf = new StringBuffer();
			strBuf.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name);
			// Reaching here means no class in the walk declares the field.
			throw new RuntimeException(strBuf.toString());
		}
		return (Field) cached;
	}
	/**
	 * Same depth-first interface search as findDeclaredFieldRecursive, applied to methods.
	 */
	private static Method findMethodRecursive(Class cls, String name, Class returnType, int length, Class[] parameterTypes) {
		Method method = findDeclaredMethod(cls, name, returnType, length, parameterTypes);
		if (method != null)
			return method;
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null)
			for (int i = 0; i < interfaces.length; i++) {
				method = findMethodRecursive(interfaces[i], name, returnType, length, parameterTypes);
				if (method != null)
					return method;
			}
		return null;
	}
	/**
	 * Shape that resolveBootstrapInvoke looks up: lookup, site, name, type and the collected
	 * arguments, returning Object.
	 */
	private static MethodType invokeType() { return MethodType.methodType(Object.class, Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class); }
	/**
	 * Standard bootstrap shape used by resolveBootstrap: Lookup, name and call type in, CallSite
	 * out.
	 */
	private static MethodType bootstrapType() { return MethodType.methodType(CallSite.class, Lookup.class, String.class, MethodType.class); }
	/**
	 * Type of every string site: an int and a long in, a String out.
	 */
	private static MethodType stringType() { return MethodType.methodType(String.class, int.class, long.class); }
	/**
	 * Marks slots 0, 2, 3 and 4 as unresolved Strings; slot 1 is filled in advance with the int
	 * class and its text, so resolveClass returns it without loading anything.
	 */
	private static void initPool() {
		lookupCache[0] = "";
		lookupCache[3] = "";
		lookupCache[1] = Integer.TYPE;
		stringPool[1] = "java/lang/Integer";
		lookupCache[2] = "";
		lookupCache[4] = "";
	}
	/**
	 * Looks the bootstrap method up in this class once and caches the handle or the failure in
	 * slot 1; reflective errors become LinkageErrors first.
	 */
	private static MethodHandle resolveBootstrap() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(TextElement.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	// The first character of the name selects getter, setter, static or virtual access.
	private static MethodHandle resolveHandle(Lookup caller, MutableCallSite callSite, String dynamicMethodName, MethodType dynamicMethodType, long tag) {
		char prefix = dynamicMethodName.charAt(0);
		Method method = null;
		Field field = null;
		MethodHandle mh;
		try {
			// Field prefixes take the resolved Field and build a getter or setter handle from its
			// class, name and type.
			if (prefix == '¥' || prefix == 'æ' || prefix == 'Ò' || prefix == 'Ô') {
				field = resolveField(tag);
				Class cls = field.getDeclaringClass();
				String name = field.getName();
				Class type = field.getType();
				if (prefix == '¥')
					mh = caller.findGetter(cls, name, type);
				else if (prefix == 'æ')
					mh = caller.findSetter(cls, name, type);
				else if (prefix == 'Ò')
					mh = caller.findStaticGetter(cls, name, type);
				else
					mh = caller.findStaticSetter(cls, name, type);
			} else {
				method = resolveMethod(tag);
				Class cls = method.getDeclaringClass();
				String name = method.getName();
				MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// Method prefixes: 'ö' gives a virtual handle, 'F' a static one, and any other
				// character findSpecial with the declaring class as the special caller.
				if (prefix == 'ö')
					mh = caller.findVirtual(cls, name, mt);
				else if (prefix == 'F')
					mh = caller.findStatic(cls, name, mt);
				else
					mh = caller.findSpecial(cls, name, mt, cls);
			}
			// The call site passes the tag as its last argument, so a long parameter is added at
			// that position to make the handle accept and ignore it.
			return MethodHandles.dropArguments(mh, dynamicMethodType.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// The message names the exception class and whichever member had been resolved so far.
			StringBuilder bsmErrorMsg = new StringBuilder();
			bsmErrorMsg.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : ((method != null ? method.toString() : " null "))).append(" : ").append(e.toString());
			throw new RuntimeException(bsmErrorMsg.toString());
		}
	}
	/**
	 * Same caching as resolveBootstrap, in slot 2, for the handle with invokeType.
	 */
	private static MethodHandle resolveBootstrapInvoke() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, MethodHandles.lookup().findStatic(TextElement.class, "", invokeType()), null);
			} catch (ReflectiveOperationException error) {
				linkage = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}
	/**
	 * Resolves a tagged method once and then keeps the Method in lookupCache.
	 */
	private static Method resolveMethod(long tag) {
		int index = decodeSlot(tag);
		Object cached = lookupCache[index];
		if ((cached instanceof String)) {
			String encoded = stringPool[index];
			int position = encoded.indexOf(8);
			Class cls = resolveClass(Long.parseLong(encoded.substring(0, position), 36));
			int next = position + 1;
			position = encoded.indexOf(8, next);
			String name = encoded.substring(next, position);
			// Counts the separators after the name to size the list of type tags; the last tag
			// read becomes the return type and the earlier ones fill parameterTypes in order.
			int length = -1;
			int nextPosition = position;
			do {
				length++;
				nextPosition++;
			} while ((nextPosition = encoded.indexOf(8, nextPosition)) > -1);
			Class[] parameterTypes = new Class[length - 1];
			Class returnType = null;
			next = position + 1;
			for (int i = 0; i < length; i++) {
				position = encoded.indexOf(8, next);
				returnType = resolveClass(Long.parseLong(encoded.substring(next, position), 36));
				if (i < parameterTypes.length)
					parameterTypes[i] = returnType;
				next = position + 1;
			}
			Class _cls = cls;
			// First pass: declared methods along the superclass chain up to java.lang.Object.
			while (true) {
				Method method = findDeclaredMethod(_cls, name, returnType, length - 1, parameterTypes);
				if (method != null) {
					lookupCache[index] = method;
					return method;
				}
				if (_cls.getName().equals("java.lang.Object"))
					break;
				_cls = _cls.getSuperclass();
				if (_cls == null) {
					resolveClass(278170239798676L);
					break;
				}
			}
			// Second pass, reached only when the first finds nothing: the interfaces of each class
			// in the chain, each searched depth-first.
			_cls = cls;
			while (true) {
				Class[] interfaces = _cls.getInterfaces();
				if (interfaces != null)
					for (int i = 0; i < interfaces.length; i++) {
						Method method = findMethodRecursive(interfaces[i], name, returnType, length - 1, parameterTypes);
						if (method != null) {
							lookupCache[index] = method;
							return method;
						}
					}
				if (_cls.getName().equals("java.lang.Object"))
					break;
				_cls = _cls.getSuperclass();
				if (_cls == null)
					_cls = resolveClass(278170239798676L);
			}
			// The message lists owner, return type, name and parameter types.
			StringBuffer strBuf = new StringBuffer();
			strBuf.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
			for (int i = 0; i < parameterTypes.length; i++) {
				strBuf.append(parameterTypes[i].getName());
				if (i + 1 < parameterTypes.length)
					strBuf.append(", ");
			}
			strBuf.append(')');
			throw new RuntimeException(strBuf.toString());
		}
		return (Method) cached;
	}
	static {
		// Fills the slots before any linking runs, since decodeSlot and resolveClass read them.
		initPool();
		if (getSharedLabel() != null)
			setSharedLabel("");
	}
}
