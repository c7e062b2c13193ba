/*
 * A clickable widget that stacks a name panel, a spacer and a caption, plus an effects row and a
 * timer row, inside a root panel wrapped in a slider. The begin method switches it into a running
 * state: it swaps both texts, hides the effects row and can show the timer row, and reset9 puts
 * everything back. While running, hitTest rejects points over the name panel and effects row. The
 * static members resolve classes, methods and fields from per-slot encoded text and link call
 * sites to them on first use. The string helpers each cache a lazily built call site in a shared
 * atomic array.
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

/**
 * The layout is built once in the constructor, and the fields keep the parts that begin, reset9
 * and setEffects change later.
 */
public class Screen2 extends ClickableWidget {


	/**
	 * Holds the first constructor text so reset9 can put it back on panel after begin replaced it.
	 */
	private String initialName;
	/**
	 * Holds the second constructor text; reset9 restores it into caption, and getLabel12 returns
	 * it even while caption shows other text.
	 */
	private String label;
	private final TextLabel9 caption;
	private LabelWidget2 panel;
	/**
	 * Set by begin and cleared by reset9; hitTest reads it to decide whether the panel and effects
	 * areas take clicks.
	 */
	private boolean running = false;
	/**
	 * Row with a 10x2 spacer and the timer shape; it is disabled at construction and enabled only
	 * by begin when its flag is true.
	 */
	private TotalCalculator overlay;
	/**
	 * Starts empty; setEffects replaces its children, and begin disables it while running.
	 */
	private TotalCalculator effects;
	/**
	 * Runs as a field initializer, so it executes after the super constructor and before the rest
	 * of the constructor body, taking its text from decodeString0.
	 */
	private RoundedShape timer = new RoundedShape(decodeString0(5271, 347799623775638L), 1.5);
	private Slider myNFBWSlider;
	private Panel root;
	/**
	 * Static and shared by all instances; it has no initializer, so it is 0 until the static block
	 * runs.
	 */
	private static int counter;

	@Override
	public void update() {
		// Copies this widget's position onto the slider and relays it out, so the slider and root
		// panel follow the widget when it moves.
		myNFBWSlider.setPosX(getPosX());
		myNFBWSlider.setPosY(getPosY());
		myNFBWSlider.relayout();

	}

	public Screen2(Workspace workspace, String string, String string2) {
		super(workspace);

		this.initialName = string;
		label = string2;
		// Root is sized from the widget's size at construction, 8 smaller in each dimension;
		// onSizeChanged is empty, so later resizes do not change it.
		root = new Panel(getWidth() - 8.0, getHeight() - 8.0);
		myNFBWSlider = new Slider(4.0, root);

		// The 90.0-wide row holds the panel, a 1x1 spacer and the caption, in that order.
		final TotalCalculator overlays = new TotalCalculator(90.0);
		panel = new LabelWidget2(string);
		overlays.addWidget(panel);

		caption = new TextLabel9(string2, 0.9, Defaults.defaultColor);
		caption.setOffsetX(0.0f);
		caption.setOffsetY(1.0f);
		overlays.addWidget(new FixedBox(1.0, 1.0));
		overlays.addWidget(caption);

		// Left empty here; its content comes only from setEffects.
		effects = new TotalCalculator(60.0);

		root.addChild(overlays);
		root.addChild(effects, decodeString1(5272, 347799623775638L));

		overlay = new TotalCalculator(10.0);
		overlay.addWidgets(new FixedBox(10.0, 2.0), timer);

		root.addChild(overlay, decodeString2(5273, 347799623775638L));
		// Hidden until begin is called with its timer flag set.
		overlay.setEnabled(false);

		// Only the slider is added to this widget directly; every other part is reached through
		// root.
		addWidgets(myNFBWSlider);
		panel.setFillColor2(Defaults.defaultFill);
	}

	/**
	 * Replaces the panel text with a fixed decoded string and the caption with text. A false flag
	 * does not disable the timer row, so a row enabled by an earlier begin stays visible until
	 * reset9.
	 */
	public void begin(String text, boolean timer) {
		panel.setText(decodeString3(5274, 347799623775638L));
		caption.setText(text);
		if (timer) {
			overlay.setEnabled(true);
		}
		effects.setEnabled(false);
		running = true;
	}

	/**
	 * Reverses every change begin makes, and it works the same even if begin was never called.
	 */
	public void reset9() {
		panel.setText(initialName);
		caption.setText(label);
		overlay.setEnabled(false);
		effects.setEnabled(true);
		running = false;
	}

	@Override
	public void onEvent(Event2 e) {

	}

	@Override
	public void onPaint() {

	}

	@Override
	public void init() {

	}

	public String getLabel12() {
		return label;
	}

	/**
	 * Clears the row first, so an empty call leaves the effects row with no children.
	 */
	public void setEffects(Widget4... e) {
		effects.clearChildren();
		effects.addWidgets(e);
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void tick() {
		// Adds nothing to the inherited per-tick behaviour.
		super.tick();
	}

	@Override
	public void onSizeChanged() {

	}

	public static int getCounter() {
		return counter;
	}

	public static void setCounter(int counter) {
		Screen2.counter = counter;
	}

	/**
	 * Maps the shared counter to a code: 0 gives 51, and any other value gives 0.
	 */
	public static int checkCounter() {
		int value = getCounter();
		if (value == 0) {
			return 51;
		}
		return 0;
	}

	@Override
	public boolean hitTest(int mouseX, int mouseY) {
		// While running, a point inside the panel or effects bounds returns false even when it
		// lies inside the widget. For example, a point on the panel gives false while running and
		// true after reset9. Outside the running state only the widget's own bounds count.
		if (running && (panel.getBounds().contains(mouseX, mouseY) || effects.getBounds().contains(mouseX, mouseY))) {
			return false;
		}
		return getBounds().contains(mouseX, mouseY);
	}

	public LabelWidget2 getPanel() {
		return panel;
	}

	public RoundedShape getTimer() {
		return timer;
	}

	/**
	 * Each slot holds a String while unresolved, and a Class, Method or Field once resolved;
	 * linkNames holds the decoded text for the same slot.
	 */
	private static final Object[] linkCache = new Object[5];
	private static final String[] linkNames = new String[5];

	/**
	 * Loads the class named by the slot's decoded text and stores it in linkCache, so later calls
	 * skip Class.forName. Load failures become a RuntimeException that carries only the
	 * exception's text.
	 */
	private static Class resolveClass(long descriptor) {
		Class result = null;
		int index = decodeIndex(descriptor);
		Object entry = linkCache[index];
		try {
			if (entry instanceof String) {
				result = Class.forName(linkNames[index]);
				linkCache[index] = result;
				return result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		// A slot that is not a String is cast as it is; slot 1 already holds int.class from
		// initLinkTable.
		result = (Class) entry;
		return result;
	}

	// Decodes the entry name for the table slot held in the top bits of the descriptor.
	private static int decodeIndex(long descriptor) {
		// The top bits of the descriptor must give one of the five slot indexes, or the array
		// access throws.
		int index = (int) (descriptor >>> 46);
		// Once a slot's text has been decoded, it is reused, so decoding happens at most once per
		// slot.
		if (linkNames[index] != null) {
			return index;
		}
		// A slot already holding a resolved object needs no decoding.
		if (!((linkCache[index]) instanceof String))
			return index;
		int k = 0;
		// Six bits of the descriptor choose a key from a fixed table.
		switch ((int) ((descriptor >>> 42) & 63)) {
		case 0:
			k = 43;
			break;
		case 1:
			k = 21;
			break;
		case 2:
			k = 1;
			break;
		case 3:
			k = 63;
			break;
		case 4:
			k = 17;
			break;
		case 5:
			k = 4;
			break;
		case 6:
			k = 47;
			break;
		case 7:
			k = 20;
			break;
		case 8:
			k = 29;
			break;
		case 9:
			k = 60;
			break;
		case 10:
			k = 53;
			break;
		case 11:
			k = 3;
			break;
		case 12:
			k = 9;
			break;
		case 13:
			k = 19;
			break;
		case 14:
			k = 59;
			break;
		case 15:
			k = 46;
			break;
		case 16:
			k = 41;
			break;
		case 17:
			k = 11;
			break;
		case 18:
			k = 54;
			break;
		case 19:
			k = 25;
			break;
		case 20:
			k = 39;
			break;
		case 21:
			k = 0;
			break;
		case 22:
			k = 23;
			break;
		case 23:
			k = 18;
			break;
		case 24:
			k = 7;
			break;
		case 25:
			k = 31;
			break;
		case 26:
			k = 10;
			break;
		case 27:
			k = 35;
			break;
		case 28:
			k = 51;
			break;
		case 29:
			k = 36;
			break;
		case 30:
			k = 33;
			break;
		case 31:
			k = 22;
			break;
		case 32:
			k = 34;
			break;
		case 33:
			k = 49;
			break;
		case 34:
			k = 44;
			break;
		case 35:
			k = 6;
			break;
		case 36:
			k = 52;
			break;
		case 37:
			k = 2;
			break;
		case 38:
			k = 61;
			break;
		case 39:
			k = 37;
			break;
		case 40:
			k = 56;
			break;
		case 41:
			k = 16;
			break;
		case 42:
			k = 45;
			break;
		case 43:
			k = 57;
			break;
		case 44:
			k = 5;
			break;
		case 45:
			k = 58;
			break;
		case 46:
			k = 8;
			break;
		case 47:
			k = 40;
			break;
		case 48:
			k = 62;
			break;
		case 49:
			k = 32;
			break;
		case 50:
			k = 24;
			break;
		case 51:
			k = 30;
			break;
		case 52:
			k = 55;
			break;
		case 53:
			k = 14;
			break;
		case 54:
			k = 26;
			break;
		case 55:
			k = 48;
			break;
		case 56:
			k = 12;
			break;
		case 57:
			k = 42;
			break;
		case 58:
			k = 15;
			break;
		case 59:
			k = 27;
			break;
		case 60:
			k = 38;
			break;
		case 61:
			k = 13;
			break;
		case 62:
			k = 28;
			break;
		default:
			k = 50;
			break;
		}
		int key = k;
		int[] offsets = new int[6];
		// Takes six 7-bit fields from the low 42 bits, starting with the highest, and subtracts
		// the key modulo 128. For example, field 10 with key 20 gives -10, which becomes 118.
		for (k = 0; k < offsets.length; k++) {
			int offset = (int) ((descriptor >>> ((5 - k) * 7)) & 127);
			int next = offset - key;
			if (next < 0) {
				next = next + 128;
			}
			offsets[k] = next;
		}
		char[] chars = ((String) linkCache[index]).toCharArray();
		// Each character is XORed with the offsets in turn, cycling every six characters; an
		// offset of 0 stops decoding and leaves the remaining characters as stored.
		for (k = 0; k < chars.length; k++) {
			char c = chars[k];
			int offset = offsets[k % offsets.length];
			if (offset == 0) {
				break;
			}
			chars[k] = (char) (c ^ offset);
		}
		// linkCache keeps its String, so the resolve methods still see the slot as unresolved and
		// read the text from here.
		linkNames[index] = new String(chars);
		return index;
	}

	/**
	 * Matches the name, the return type and every parameter class by identity, with no subtype
	 * matching, and returns the first match in getDeclaredMethods order.
	 */
	private static Method findDeclaredMethod(Class cls, String methodName, Class returnTypeParam, int nParameterTypes,
			Class[] parameterTypes) {
		Method[] methods = cls.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName) && methods[i].getReturnType() == returnTypeParam) {
				Class[] types = methods[i].getParameterTypes();
				if (types.length == nParameterTypes) {
					int j;
					for (j = 0; j < nParameterTypes; j++) {
						if (types[j] != parameterTypes[j]) {
							break;
						}
					}
					if (j == nParameterTypes) {
						return methods[i];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Searches the class, then each superinterface depth first, and stops at the first match.
	 */
	private static Method findMethodInInterfaces(Class cls, String methodName, Class returnType, int nParameterTypes,
			Class[] parameterTypes) {
		Method method = findDeclaredMethod(cls, methodName, returnType, nParameterTypes, parameterTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				method = findMethodInInterfaces(interfaces[i], methodName, returnType, nParameterTypes, parameterTypes);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * The decoded text is split on '\b': a base-36 class id, the method name, then type ids that
	 * each end with '\b', the last being the return type. For example, "C\bm\bP\bR\b" gives i = 2,
	 * one parameter P and return type R.
	 */
	private static Method resolveMethod(long descriptor) {
		Method result = null;
		int index = decodeIndex(descriptor);
		Object entry = linkCache[index];
		if (entry instanceof String) {
			Class targetClass = null;
			String string = linkNames[index];
			int offset2 = 0;
			int offset1 = string.indexOf('\b');
			targetClass = resolveClass(Long.parseLong(string.substring(offset2, offset1), 36));
			offset2 = offset1 + 1;
			String methodName = "";
			offset1 = string.indexOf('\b', offset2);
			methodName = string.substring(offset2, offset1);
			Class[] parameterTypes = null;
			int i = -1;
			do {
				i++;
			} while ((offset1 = string.indexOf('\b', offset1 + 1)) > -1);
			parameterTypes = new Class[i - 1];
			Class returnType = null;
			offset1 = offset2 + methodName.length();
			for (int j = 0; j < i; j++) {
				offset2 = offset1 + 1;
				offset1 = string.indexOf('\b', offset2);
				returnType = resolveClass(Long.parseLong(string.substring(offset2, offset1), 36));
				if (j < parameterTypes.length) {
					parameterTypes[j] = returnType;
				}
			}
			Class cls = targetClass;
			// Walks the superclass chain looking only at declared methods, stopping after
			// java.lang.Object.
			while (true) {
				Method method = findDeclaredMethod(cls, methodName, returnType, parameterTypes.length, parameterTypes);
				if (method != null) {
					// Caching the Method means later calls for this slot skip the search.
					linkCache[index] = method;
					return method;
				}
				if (cls.getName().equals("java.lang.Object"))
					break;
				cls = cls.getSuperclass();
				if (cls == null) {
					resolveClass(217057497556980L);
					break;
				}
			}
			cls = targetClass;
			Class[] interfaces;
			// Second pass: checks the interfaces of each class in the chain, which finds methods
			// the first pass cannot see.
			while (true) {
				if ((interfaces = cls.getInterfaces()) != null) {
					for (int j = 0; j < interfaces.length; j++) {
						Method method = findMethodInInterfaces(interfaces[j], methodName, returnType,
								parameterTypes.length, parameterTypes);
						if (method != null) {
							linkCache[index] = method;
							return method;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object"))
					break;
				cls = cls.getSuperclass();
				if (cls == null) {
					cls = resolveClass(217057497556980L);
				}
			}
			// The message lists the class, return type, name and parameter types searched for.
			StringBuffer errorMessage = new StringBuffer();
			errorMessage.append("NoSuchMethodException in ").append(targetClass.getName()).append(' ')
					.append(returnType.getName()).append(' ').append(methodName).append('(');
			for (int j = 0; j < parameterTypes.length; j++) {
				errorMessage.append(parameterTypes[j].getName());
				if (j + 1 < parameterTypes.length)
					errorMessage.append(", ");
			}
			errorMessage.append(')');
			throw new RuntimeException(errorMessage.toString());
		}
		result = (Method) entry;
		return result;
	}

	/**
	 * Matches the field type by identity, so a field declared with a subtype or supertype does not
	 * match.
	 */
	private static Field findDeclaredField(Class<?> cls, String fieldName, Class typeParam) {
		Field[] fields = cls.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(fieldName) && fields[i].getType() == typeParam) {
				return fields[i];
			}
		}
		return null;
	}

	private static Field findFieldInInterfaces(Class cls, String fieldName, Class type) {
		Field field = findDeclaredField(cls, fieldName, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				field = findFieldInInterfaces(interfaces[i], fieldName, type);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Text layout: base-36 class id, '\b', field name, '\b', then a type id that runs to the end
	 * of the text. For each class, declared fields are searched first, then its interfaces, then
	 * the superclass.
	 */
	private static Field resolveField(long descriptor) {
		Field result = null;
		int index = decodeIndex(descriptor);
		Object entry = linkCache[index];
		if (entry instanceof String) {
			String string = linkNames[index];
			int offset1 = string.indexOf('\b');
			Class declaringClass = resolveClass(Long.parseLong(string.substring(0, offset1), 36));
			int offset2 = offset1 + 1;
			offset1 = string.indexOf('\b', offset2);
			String fieldName = string.substring(offset2, offset1);
			Class fieldType = resolveClass(Long.parseLong(string.substring(offset1 + 1), 36));
			Class cls = declaringClass;
			while (true) {
				result = findDeclaredField(cls, fieldName, fieldType);
				if (result != null) {
					linkCache[index] = result;
					return result;
				}
				Class[] interfaces = cls.getInterfaces();
				if (interfaces != null) {
					for (int j = 0; j < interfaces.length; j++) {
						result = findFieldInInterfaces(interfaces[j], fieldName, fieldType);
						if (result != null) {
							linkCache[index] = result;
							return result;
						}
					}
				}
				if (cls.getName().equals("java.lang.Object"))
					break;
				cls = cls.getSuperclass();
				if (cls == null) {
					cls = resolveClass(217057497556980L);
				}
			}
			StringBuffer errorMessage = new StringBuffer();
			errorMessage.append("NoSuchFieldException in ").append(declaringClass.getName()).append(' ')
					.append(fieldType.getName()).append(' ').append(fieldName);
			throw new RuntimeException(errorMessage.toString());
		}
		result = (Field) entry;
		return result;
	}

	// The first character of the call name selects field access or the kind of method invocation.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name,
			MethodType type, long descriptor) {
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if (kind != '\u00ce' && kind != '\u00c6' && kind != '\u00d6' && kind != 'N') {
				method = resolveMethod(descriptor);
				Class declaringClass = method.getDeclaringClass();
				String memberName = method.getName();
				// The type comes from the reflected member, so the lookup matches it exactly; the
				// call site type is adapted later by the caller.
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00c5') {
					handle = lookup.findVirtual(declaringClass, memberName, methodType);
				} else if (kind == '\u00eb') {
					handle = lookup.findStatic(declaringClass, memberName, methodType);
				} else {
					handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
				}
			} else {
				field = resolveField(descriptor);
				Class declaringClass = field.getDeclaringClass();
				String memberName = field.getName();
				Class fieldType = field.getType();
				if (kind == '\u00ce') {
					handle = lookup.findGetter(declaringClass, memberName, fieldType);
				} else if (kind == '\u00c6') {
					handle = lookup.findSetter(declaringClass, memberName, fieldType);
				} else if (kind == '\u00d6') {
					handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
				}
			}
			// The trailing descriptor argument is not passed on to the target.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// The message names whichever member had been resolved before the failure.
			StringBuilder b = new StringBuilder();
			b.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(b.toString());
		}
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		// The site starts with a target that collects all call arguments into an Object[] and
		// passes them to dispatch. The four inserted leading values fill dispatch's first
		// parameters, and explicitCastArguments adapts the Object result to the site's type.
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
					dispatchHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name,
					type), type));
			return callSite;
		} catch (Exception e) {

			StringBuilder b = new StringBuilder();
			b.append((Object) "").append(" : ").append(name).append(" : ").append(type.toString());

			throw new RuntimeException(b.toString(), e);

		}

	}

	// Links the call site to the resolved member on first use, then invokes it.
	private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type,
			Object[] arguments) {
		// The last call argument must be a boxed long descriptor. After setTarget, later calls
		// through this site go straight to the member. This first call spreads every argument,
		// including the descriptor that the dropped-argument handle ignores.
		try {
			MethodHandle handle = resolveHandle(lookup, callSite, name, type,
					((Long) arguments[arguments.length - 1]).longValue());
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable t) {
			// Throws the original Throwable unwrapped, so checked exceptions pass through without
			// being declared.
			throw rethrow(t);
		}
	}

	/**
	 * A String entry marks slots 0, 2, 3 and 4 as unresolved. Slot 1 gets int.class and a preset
	 * name, so decodeIndex returns it early and resolveClass returns int.class directly.
	 */
	private static void initLinkTable() {
		Object[] cache = linkCache;
		cache[0] = "";
		cache[1] = int.class;
		linkNames[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Holds either a value or an error for one of six cells. keep uses compareAndSet, so the first
	 * stored result wins across threads, and each caller returns that winner even if its own
	 * attempt lost. Errors are cached too, so a failed link throws the same error again on every
	 * later call.
	 */
	private static final class Linkage {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Accepts the bootstrap result only if it is a CallSite whose target type equals the
		 * requested type in arguments[2]. Errors pass through, and any other Throwable becomes a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bs, Object... arguments) {
			try {
				Object callSite = bs.invokeWithArguments(arguments);
				if (!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return callSite;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bs, Object... arguments) {
			try {
				// Only a bootstrap taking a Lookup first, with at least two parameters, is
				// accepted; the identity handle casts the result to the class in arguments[2].
				if (bs.type().parameterCount() >= 2 && bs.type().parameterType(0) == MethodHandles.Lookup.class) {
					MethodHandle identity = MethodHandles.identity((Class) arguments[2]);
					Object result = bs.invokeWithArguments(arguments);
					return identity.invoke(result);
				}
				throw new BootstrapMethodError();
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Reuses a LinkageError cause when present; otherwise it maps the exception type, and the
		 * later checks override the default IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				result = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(e.getMessage());
			}
			result.initCause(e.getCause() == null ? e : e.getCause());
			return result;

		}

		/**
		 * Behaves like rethrow: the cast is unchecked, so t is thrown as is.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}

	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Matches dispatch's parameter list, so the lookup in dispatchHandle can find it by type.
	 */
	private static MethodType getTargetType() {
		Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, params);
	}

	private static String decodeString0(int index, long key) {
		// Cell 0 caches the call site on first use. invokeExact needs exactly (int, long) to
		// String, which is the type that decodeType passes to the bootstrap.
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
						null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(0, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}

	}

	/**
	 * Cell 1 caches the bootstrap handle, or the linkage error from finding it, for every string
	 * helper.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Screen2.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, params);
	}

	private static String decodeString1(int index, long key) {
		// Same scheme as decodeString0, using cell 2.
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
						null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(2, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}

	}

	private static String decodeString2(int index, long key) {
		// Same scheme as decodeString0, using cell 3.
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
						null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(3, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}

	}

	private static MethodType decodeType() {
		Class<?>[] params = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, params);
	}

	static {
		// The table is filled before any resolution. counter is still 0 here, so checkCounter
		// returns 51 and counter becomes 2.
		initLinkTable();
		if (checkCounter() != 0) {
			setCounter(2);
		}
	}

	private static String decodeString3(int index, long key) {
		// Same scheme as decodeString0, using cell 4.
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
						null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(4, null, e);
			}
		}

		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}

	}

	private static MethodHandle dispatchHandle() {
		// Cell 5 caches the dispatch handle that bootstrap wraps into each new call site's first
		// target.
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, MethodHandles.lookup().findStatic(Screen2.class, "", getTargetType()), null);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(5, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(5, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}
}
