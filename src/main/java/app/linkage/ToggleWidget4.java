/*
 * A toggle control that keeps an on/off state and a pressed state, and each frame lays out and
 * draws its background, a marker square or label text, a text child and a panel child. The on/off
 * state comes from an attached Activatable when one is set, and from a local flag otherwise. A
 * static linkage layer turns packed long keys into Class, Method and Field objects, using
 * '\b'-separated descriptors held in two parallel five-slot arrays that are filled once and then
 * reused. Dynamic call sites start out routed to dispatch, which resolves the member from the
 * trailing key, relinks the site to it and runs it once. The static initializer must fill the
 * arrays before any key is resolved.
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

public class ToggleWidget4 extends Widget4 {

	/**
	 * Side length of the marker and label glyph; the integer division fontSize/2 gives 2 here,
	 * which render uses as the vertical centring offset.
	 */
	private int fontSize = 5;
	private String text2;
	/**
	 * Horizontal inset: render starts the background at posX + scale and shrinks its third extent
	 * by 2 * scale; the constructor sets it to 5.
	 */
	private float scale;
	private RoundedShape panel;
	/**
	 * Local on/off flag, read by isActive only while no handler is attached.
	 */
	private boolean enabled = true;
	/**
	 * Set by press and cleared by release; it selects the label colour and the inner border.
	 */
	private boolean pressed;
	private TextLabel editor;
	private Activatable handler;
	/**
	 * Stored from the constructor; the two shorter constructors pass -1.
	 */
	private int level;
	private Color color;
	/**
	 * When non-null, render draws this text in place of the marker square.
	 */
	private String label;

	private static boolean ready;
	/**
	 * Decoded descriptor text per slot, filled lazily by resolveIndex; slot 1 is filled at class
	 * setup.
	 */
	private static final String[] stringTable;
	/**
	 * Runs parallel to stringTable: a slot holding a String is unresolved, and it is later
	 * replaced by the resolved Class, Method or Field. A key's slot index must be below 5.
	 */
	private static final Object[] cache = new Object[5];


	static {
		// The table has to exist before initStrings writes into slot 1.
		stringTable = new String[5];
		initStrings();
		if(isReady()) {
			setReady(true);
		}
	}

	public ToggleWidget4(Color color, String text) {
		// Passes level -1.
		this(color, text, -1);
	}

	public ToggleWidget4(Color color, String text, String label) {
		this(color, text, -1);
		// Assigned after the chained constructor, so render draws this text instead of the marker
		// square.
		this.label = label;
	}

	private double getScale() {
		return scale;
	}

	public ToggleWidget4(Color color, String text, int level) {
		// The panel's argument comes through the lookupString call site, which is created on its
		// first use.
		panel = new RoundedShape(lookupString(1576, 316641383210233L));
		scale = 5f;
		this.color = color;
		this.text2 = text;
		this.level = level;
		// Built after text2 is assigned because getText() reads it; the height getHeight() - 30
		// matches what render sets on every frame.
		editor = new TextLabel(getText(), lookupStringAlt(1577, 316641383210233L), getHeight() - 30, 0.9, defaults.ACCENT_COLOR, false);
		// The listener gets a reference to this widget.
		editor.setListener(new OwnerListener(this));
		addChildren(this.editor, this.panel);
	}

	@Override
	public void press() {
		pressed = true;
	}

	@Override
	public void release() {
		// A release with no earlier press does nothing.
		if(!pressed) return;
		// While hovered, pressed stays true; it is cleared only once the pointer is off the
		// widget.
		if(isHovered()) return;
		pressed = false;
	}

	@Override
	public void toggle(Linker input) {
		// The local flag flips even while a handler is attached, but isActive ignores it then; the
		// handler is reset on each toggle.
		enabled = !enabled;
		if(handler != null) handler.reset();
	}

	@Override
	public double getPreferredWidth() {
		return 110;
	}

	@Override
	public double getPreferredHeight() {
		return 17.5;
	}

	@Override
	public void render() {
		// The surface is used only to measure the text width at scale 0.9, which centres the
		// editor below.
		HgDrawContext surface = createSurface(0.9);
		double length = surface.measureText(getText());
		// Active and pressed gives HIGHLIGHT, active gives ACCENT, inactive and pressed gives
		// ACCENT, and otherwise MUTED.
		Color colour = isActive() ? pressed ? defaults.HIGHLIGHT_COLOR : defaults.ACCENT_COLOR : pressed ? defaults.ACCENT_COLOR : defaults.MUTED_COLOR;
		// With scale 5, drawing starts at posX + 5 and the third extent is getHeight() - 10.
		GlShapes.drawRect(getPosX() + getScale(), getPosY() + 1, getHeight() - getScale() * 2, getWidth() - 2, defaults.PANEL_COLOR);
		// The pressed border sits half a unit inside the background and is one unit smaller in
		// each extent.
		if(pressed) GlShapes.drawRect(getPosX() + getScale() + 0.5, getPosY() + 1.5, (getHeight() - getScale() * 2) - 1, getWidth() - 3, defaults.BORDER_COLOR);
		if(isActive()) {
			if(label == null) {
				// Example: with getWidth() 20 the marker's top is posY + 10 - 2 = posY + 8, and
				// its left edge is posX + scale + 5.
				GlShapes.drawFilledSquare((float) ((getPosX() + getScale() + 5)), (float) ((getPosY() + (getWidth() / 2.0) - fontSize / 2)), fontSize, 0.5, color);
			} else GlShapes.drawText(label, getPosX() + getScale() + 5 + fontSize/2, getPosY() + (getWidth() / 2.0) - fontSize / 2 + fontSize/2, fontSize, fontSize, color);
		} else {
			if(label == null) {
				// The inactive marker is drawn as a filled rect in TEXT_COLOR rather than in the
				// widget's own colour.
				GlShapes.drawFilledRect((float) ((getPosX() + getScale() + 5)), (float) ((getPosY() + (getWidth() / 2.0) - fontSize / 2)), fontSize, 1f, 0.5f,
						defaults.TEXT_COLOR);
			} else GlShapes.drawText(label, getPosX() + getScale() + 5 + fontSize/2, getPosY() + (getWidth() / 2.0) - fontSize / 2 + fontSize/2, fontSize, fontSize, defaults.TEXT_COLOR);
		}
		// Children are repositioned on every frame, so moves and resizes of this widget take
		// effect without extra calls.
		editor.setColor(colour);
		editor.setHeight(getHeight() - 30);
		editor.setPosX(getPosX() + getScale() + 15);
		// Centres the editor by subtracting half the measured text length from the midpoint.
		editor.setPosY(getPosY() + (getWidth() / 2.0) - length / 2);
		// With height 110 and scale 5 the panel sits at posX + 110 - 5 - 13 = posX + 92.
		panel.setPosX(getPosX() + getHeight() - getScale() - 5 - 8);
		panel.setPosY(getPosY());
		panel.setWidth(getWidth());
		if(level > 0) {
		}
	}

	public String getText() {
		return text2;
	}

	/**
	 * The editor prefix is updated as well, so the drawn text follows the new value.
	 */
	public void setText(String text) {
		this.text2 = text;
		editor.setPrefix(text);
	}

	public boolean isActive() {
		// An attached handler takes precedence over the local enabled flag.
		if(handler != null) return handler.isActive();
		return enabled;
	}

	public ToggleWidget4 setHandler(Activatable handler) {
		this.handler = handler;
		return this;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public RoundedShape getPanel() {
		return panel;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Registers the action on the panel; no child widget is added, and this is returned for
	 * chaining.
	 */
	public ToggleWidget4 addChild(Action listener) {
		this.panel.addListener(listener);
		return this;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public boolean isPressed() {
		return pressed;
	}

	/**
	 * Has no visible effect while a handler is attached, because isActive asks the handler
	 * instead.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void onFrame() {
	}

	public static boolean isReady() {
		return ready;
	}

	public static void setReady(boolean value) {
		ready = value;
	}

	public static boolean isNotReady() {
		return !isReady();
	}

	/**
	 * Returns the value written, so callers can use the assignment as an expression.
	 */
	static boolean applyEnabled(ToggleWidget4 widget, boolean value) {
		widget.enabled = value;
		return value;
	}

	static boolean enabledOf(ToggleWidget4 widget) {
		return widget.enabled;
	}

	static Activatable handlerOf(ToggleWidget4 widget) {
		return widget.handler;
	}

	// Bootstrap for the dynamic call sites: every call is routed through dispatch.
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		// The site's first target is dispatch with lookup, site, name and type bound in front and
		// every call argument collected into one Object[], cast to the site's type.
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(createBootstrapHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
			return site;
		} catch(Exception e) {
			// The message carries the site name and type so a failing link can be identified.
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}

	// Resolves the target from the trailing key argument, relinks the site and invokes it once.
	private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
		try {
			// The last call argument must be a boxed Long key; any other type fails the cast here.
			MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
			// Relinking sends later calls on this site straight to the resolved handle, skipping
			// dispatch.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// Only this first call spreads the collected array, key included; the resolved handle
			// drops the key itself.
			return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch(Throwable undeclared) {
			// rethrow passes checked throwables through without wrapping them.
			throw rethrow(undeclared);
		}
	}

	// The first character of the name selects the kind of handle: field access or method call.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if(kind != '\u00a5' && kind != 'K' && kind != '\u00f4' && kind != '\u00cd') {
				method = resolveMethod(key);
				Class declaringClass = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if(kind == 'W') {
					handle = lookup.findVirtual(declaringClass, memberName, methodType);
				} else if(kind == 'F') {
					handle = lookup.findStatic(declaringClass, memberName, methodType);
				} else {
					// findSpecial with declaringClass as the caller needs a lookup that has
					// private access to that class.
					handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
				}
			} else {
				field = resolveField(key);
				Class declaringClass = field.getDeclaringClass();
				String memberName = field.getName();
				Class fieldType = field.getType();
				if(kind == '\u00a5') {
					handle = lookup.findGetter(declaringClass, memberName, fieldType);
				} else if(kind == 'K') {
					handle = lookup.findSetter(declaringClass, memberName, fieldType);
				} else if(kind == '\u00f4') {
					handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
				}
			}
			// Adds an ignored trailing long parameter so the handle's shape matches the site,
			// whose last parameter is the key.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch(Exception e) {
			// The message names the field or method if resolution got that far, and " null "
			// otherwise.
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	/**
	 * resolveIndex runs first so stringTable holds the decoded name; an unresolved slot is loaded
	 * with Class.forName and cached, and a slot that already holds a Class is returned as it is.
	 */
	private static Class resolveClass(long key) {
		int index = resolveIndex(key);
		Object entry = cache[index];
		Class type;
		try {
			if(entry instanceof String) {
				type = Class.forName(stringTable[index]);
				cache[index] = type;
				return type;
			}
		} catch(Exception e) {
			throw new RuntimeException(e.toString());
		}
		type = (Class) entry;
		return type;
	}

	// Descriptor layout: owner, name, parameter types and return type, separated by '\b'.
	private static Method resolveMethod(long key) {
		// Descriptor example: owner\bname\bP\bR\b gives count 2 after the loop below, so there is
		// one parameter type P and the return type is R.
		int index = resolveIndex(key);
		Object entry = cache[index];
		if(entry instanceof String) {
			String descriptor = stringTable[index];
			int start = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
			start++;
			int end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);
			int count = -1;
			int position = end;
			// Counts the separators after the name; each type token ends with one.
			do {
				count++;
				position++;
			} while((position = descriptor.indexOf(8, position)) > -1);
			int parameterCount;
			Class[] parameters = new Class[parameterCount = count - 1];
			Class returnType = null;
			int offset = end + 1;
			// Each token is a base-36 key resolved to a Class; the last one left in returnType is
			// the return type.
			for(int i = 0; i < count; i++) {
				int next = descriptor.indexOf(8, offset);
				returnType = resolveClass(Long.parseLong(descriptor.substring(offset, next), 36));
				if(i < parameterCount) {
					parameters[i] = returnType;
				}
				offset = next + 1;
			}
			// Searches declared methods up the superclass chain first, then the interfaces of each
			// class in that chain.
			Class current = owner;
			while(true) {
				Method method = findMethod(current, name, returnType, parameterCount, parameters);
				if(method != null) {
					cache[index] = method;
					return method;
				}
				if(current.getName().equals("java.lang.Object")) {
					break;
				}
				if((current = current.getSuperclass()) == null) {
					resolveClass(258750546032472L);
					break;
				}
			}
			Class searched = owner;
			while(true) {
				Class[] interfaces;
				if((interfaces = searched.getInterfaces()) != null) {
					for(int i = 0; i < interfaces.length; i++) {
						Method method = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameters);
						if(method != null) {
							cache[index] = method;
							return method;
						}
					}
				}
				if(searched.getName().equals("java.lang.Object")) {
					break;
				}
				// A class with no superclass continues from the class resolved from the fixed key;
				// the loop stops only once java.lang.Object has been searched.
				if((searched = searched.getSuperclass()) == null) {
					searched = resolveClass(258750546032472L);
				}
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
					.append(name).append('(');
			int i = 0;
			while(i < parameterCount) {
				buffer.append(parameters[i].getName());
				if(++i < parameterCount) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		// On later calls the cached Method is returned with no search.
		return (Method) entry;
	}

	/**
	 * Depth-first through superinterfaces; the first match found wins.
	 */
	private static Method findInterfaceMethod(Class type, String name, Class returnType, int count, Class[] parameters) {
		Method method = findMethod(type, name, returnType, count, parameters);
		if(method != null) {
			return method;
		}
		Class[] interfaces = type.getInterfaces();
		if(interfaces != null) {
			for(int i = 0; i < interfaces.length; i++) {
				Method inherited = findInterfaceMethod(interfaces[i], name, returnType, count, parameters);
				if(inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}

	/**
	 * Matching is exact: same name, identical return class, and identical parameter classes in
	 * order, with no subtype matching. Only declared methods are searched, of any access level.
	 */
	private static Method findMethod(Class type, String name, Class returnType, int count, Class[] parameters) {
		for(Method method : type.getDeclaredMethods()) {
			if(method.getName().equals(name) && method.getReturnType() == returnType) {
				Class[] parameterTypes = method.getParameterTypes();
				if(parameterTypes.length == count) {
					int i = 0;
					while(true) {
						if(i >= count) {
							return method;
						}
						if(parameterTypes[i] != parameters[i]) {
							break;
						}
						i++;
					}
				}
			}
		}
		return null;
	}

	// Descriptor layout: owner, name and field type, separated by '\b'.
	private static Field resolveField(long key) {
		// Field descriptor example: owner\bname\btype has no trailing separator, so the type key
		// runs to the end of the string.
		int index = resolveIndex(key);
		Object entry = cache[index];
		if(entry instanceof String) {
			String descriptor = stringTable[index];
			int start = descriptor.indexOf(8);
			Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
			start++;
			int end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);
			end++;
			Class fieldType = resolveClass(Long.parseLong(descriptor.substring(end), 36));
			Class current = owner;
			// For each class it checks its declared fields, then its interfaces recursively, then
			// moves to the superclass. It throws after java.lang.Object has been checked.
			while(true) {
				Field field = findField(current, name, fieldType);
				if(field != null) {
					cache[index] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if(interfaces != null) {
					for(int i = 0; i < interfaces.length; i++) {
						Field inherited = findInterfaceField(interfaces[i], name, fieldType);
						if(inherited != null) {
							cache[index] = inherited;
							return inherited;
						}
					}
				}
				if(current.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
							.append(' ').append(name);
					throw new RuntimeException(buffer.toString());
				}
				current = current.getSuperclass();
				if(current == null) {
					current = resolveClass(258750546032472L);
				}
			}
		}
		return (Field) entry;
	}

	private static Field findInterfaceField(Class type, String name, Class fieldType) {
		Field field = findField(type, name, fieldType);
		if(field != null) {
			return field;
		}
		Class[] interfaces = type.getInterfaces();
		if(interfaces != null) {
			for(int i = 0; i < interfaces.length; i++) {
				Field inherited = findInterfaceField(interfaces[i], name, fieldType);
				if(inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}

	/**
	 * Matches declared fields of any access level by name and identical type.
	 */
	private static Field findField(Class type, String name, Class fieldType) {
		for(Field field : type.getDeclaredFields()) {
			if(field.getName().equals(name) && field.getType() == fieldType) {
				return field;
			}
		}
		return null;
	}

	// The top bits of the key hold the table slot; the remaining bits decode the stored descriptor once.
	private static int resolveIndex(long key) {
		// The index must be below 5 to fit both arrays. A slot that is already decoded returns at
		// once.
		int index = (int) (key >>> 46);
		if(stringTable[index] != null) {
			return index;
		}
		Object entry = cache[index];
		// A slot whose cache entry is already a resolved object, such as slot 1, has nothing to
		// decode.
		if(!(entry instanceof String)) {
			return index;
		}
		int shift;
		// Bits 42 to 47 pick one of 64 offsets from this table.
		switch((int) (key >>> 42 & 0x3fL)) {
			case 0:
				shift = 29;
				break;
			case 1:
				shift = 25;
				break;
			case 2:
				shift = 33;
				break;
			case 3:
				shift = 57;
				break;
			case 4:
				shift = 26;
				break;
			case 5:
				shift = 36;
				break;
			case 6:
				shift = 55;
				break;
			case 7:
				shift = 5;
				break;
			case 8:
				shift = 53;
				break;
			case 9:
				shift = 48;
				break;
			case 10:
				shift = 42;
				break;
			case 11:
				shift = 12;
				break;
			case 12:
				shift = 39;
				break;
			case 13:
				shift = 44;
				break;
			case 14:
				shift = 47;
				break;
			case 15:
				shift = 23;
				break;
			case 16:
				shift = 13;
				break;
			case 17:
				shift = 2;
				break;
			case 18:
				shift = 59;
				break;
			case 19:
				shift = 20;
				break;
			case 20:
				shift = 16;
				break;
			case 21:
				shift = 27;
				break;
			case 22:
				shift = 32;
				break;
			case 23:
				shift = 18;
				break;
			case 24:
				shift = 17;
				break;
			case 25:
				shift = 40;
				break;
			case 26:
				shift = 46;
				break;
			case 27:
				shift = 4;
				break;
			case 28:
				shift = 1;
				break;
			case 29:
				shift = 10;
				break;
			case 30:
				shift = 3;
				break;
			case 31:
				shift = 41;
				break;
			case 32:
				shift = 38;
				break;
			case 33:
				shift = 45;
				break;
			case 34:
				shift = 24;
				break;
			case 35:
				shift = 14;
				break;
			case 36:
				shift = 63;
				break;
			case 37:
				shift = 52;
				break;
			case 38:
				shift = 7;
				break;
			case 39:
				shift = 6;
				break;
			case 40:
				shift = 56;
				break;
			case 41:
				shift = 19;
				break;
			case 42:
				shift = 11;
				break;
			case 43:
				shift = 54;
				break;
			case 44:
				shift = 28;
				break;
			case 45:
				shift = 51;
				break;
			case 46:
				shift = 15;
				break;
			case 47:
				shift = 37;
				break;
			case 48:
				shift = 9;
				break;
			case 49:
				shift = 31;
				break;
			case 50:
				shift = 61;
				break;
			case 51:
				shift = 49;
				break;
			case 52:
				shift = 43;
				break;
			case 53:
				shift = 35;
				break;
			case 54:
				shift = 30;
				break;
			case 55:
				shift = 62;
				break;
			case 56:
				shift = 0;
				break;
			case 57:
				shift = 50;
				break;
			case 58:
				shift = 58;
				break;
			case 59:
				shift = 60;
				break;
			case 60:
				shift = 34;
				break;
			case 61:
				shift = 22;
				break;
			case 62:
				shift = 8;
				break;
			default:
				shift = 21;
				break;
		}
		int offset = shift;
		int[] xor = new int[6];
		for(int i = 0; i < 6; i++) {
			// Six 7-bit groups are taken from bits 35 to 41 down to bits 0 to 6, each reduced by
			// the offset modulo 128. Example: a group of 10 with offset 29 gives 10 - 29 + 128 =
			// 109.
			int value = (int) (key >>> 7 * (5 - i) & 0x7fL) - offset;
			if(value < 0) {
				value += 128;
			}
			xor[i] = value;
		}
		char[] chars = ((String) entry).toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int value = xor[i % xor.length];
			// A zero key value stops the loop, which leaves the remaining characters as they are.
			if(value == 0) {
				break;
			}
			chars[i] ^= value;
		}
		// Stored, so later calls return at the first check.
		stringTable[index] = new String(chars);
		return index;
	}

	/**
	 * The unchecked generic cast lets any throwable, checked ones included, escape without
	 * wrapping; the return type lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Slot 1 holds this method's call site once it is created. A LinkageError during creation is
	 * stored, so every later call rethrows that same error through get().
	 */
	private static String lookupString(int id, long key) {
		CallSiteLinkage hold = CallSiteLinkage.cells.get(1);
		if(hold == null) {
			try {
				hold = CallSiteLinkage.keep(1, CallSiteLinkage.site(linkerBootstrapHandle(), MethodHandles.lookup(), "", stringCallSiteType()), null);
			} catch(LinkageError failure) {
				hold = CallSiteLinkage.keep(1, null, failure);
			}
		}
		try {
			// invokeExact needs the target to be exactly (int, long)String, which
			// CallSiteLinkage.site checks when the site is created.
			return (String) ((CallSite) hold.get()).getTarget().invokeExact(id, key);
		} catch(Throwable failure) {
			throw CallSiteLinkage.pass(failure);
		}
	}

	private static String lookupStringAlt(int id, long key) {
		// Uses slot 3, so this method keeps its own call site apart from lookupString's.
		CallSiteLinkage hold = CallSiteLinkage.cells.get(3);
		if(hold == null) {
			try {
				hold = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkerBootstrapHandle(), MethodHandles.lookup(), "", stringCallSiteType()), null);
			} catch(LinkageError failure) {
				hold = CallSiteLinkage.keep(3, null, failure);
			}
		}
		try {
			return (String) ((CallSite) hold.get()).getTarget().invokeExact(id, key);
		} catch(Throwable failure) {
			throw CallSiteLinkage.pass(failure);
		}
	}

	private static MethodType linkerBootstrapType() {
		Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * Slot 2 caches the static bootstrap handle of this class; reflective failures are turned into
	 * a LinkageError by failure before they are stored.
	 */
	private static MethodHandle linkerBootstrapHandle() {
		CallSiteLinkage hold = CallSiteLinkage.cells.get(2);
		if(hold == null) {
			try {
				MethodHandle factory = MethodHandles.lookup().findStatic(ToggleWidget4.class, "", linkerBootstrapType());
				hold = CallSiteLinkage.keep(2, factory, null);
			} catch(ReflectiveOperationException failure) {
				hold = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(failure));
			} catch(LinkageError failure) {
				hold = CallSiteLinkage.keep(2, null, failure);
			}
		}
		return (MethodHandle) hold.get();
	}

	private static MethodType stringCallSiteType() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType createBootstrapType() {
		// Matches dispatch's parameters in order.
		Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodHandle createBootstrapHandle() {
		// Slot 0 caches the handle that bootstrap binds into each new site.
		CallSiteLinkage hold = CallSiteLinkage.cells.get(0);
		if(hold == null) {
			try {
				MethodHandle factory = MethodHandles.lookup().findStatic(ToggleWidget4.class, "", createBootstrapType());
				hold = CallSiteLinkage.keep(0, factory, null);
			} catch(ReflectiveOperationException failure) {
				hold = CallSiteLinkage.keep(0, null, CallSiteLinkage.failure(failure));
			} catch(LinkageError failure) {
				hold = CallSiteLinkage.keep(0, null, failure);
			}
		}
		return (MethodHandle) hold.get();
	}

	/**
	 * A write-once holder per slot: slot 0 is the dispatch handle, slots 1 and 3 are string call
	 * sites, and slot 2 is the linker bootstrap handle.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
			// compareAndSet keeps the first writer's holder when threads race; every caller then
			// returns that same holder.
			cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
			return cells.get(slot);
		}

		Object get() {
			// A stored error is rethrown on each access, so a failed link fails the same way every
			// time.
			if(error != null) throw error;
			return value;
		}

		/**
		 * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
		 * type equals the requested type (args[2]). Errors pass through unchanged; other
		 * throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object created = bootstrap.invokeWithArguments(args);
				if(!(created instanceof CallSite)) throw new ClassCastException();
				if(!((CallSite) created).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return created;
			} catch(Error failure) {
				throw failure;
			} catch(Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Requires at least two bootstrap parameters with a Lookup first; the result is
				// passed through identity for the class in args[2], which casts it to that type.
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch(Error failure) {
				throw failure;
			} catch(Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		static LinkageError failure(ReflectiveOperationException error) {
			// A LinkageError cause is returned as it is. Otherwise each reflective exception maps
			// to its matching error, with IncompatibleClassChangeError as the default.
			if(error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
			LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
			if(error instanceof IllegalAccessException) failure = new IllegalAccessError(error.getMessage());
			if(error instanceof NoSuchMethodException) failure = new NoSuchMethodError(error.getMessage());
			if(error instanceof NoSuchFieldException) failure = new NoSuchFieldError(error.getMessage());
			failure.initCause(error.getCause() == null ? error : error.getCause());
			return failure;
		}

		static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
			throw (T) failure;
		}
	}

	private static void initStrings() {
		// Slot 1 is preloaded with a Class and its table text, so resolveClass returns it without
		// Class.forName; the other slots start unresolved.
		Object[] entries = cache;
		entries[0] = "";
		entries[1] = int.class;
		stringTable[1] = "java/lang/Integer";
		entries[2] = "";
		entries[3] = "";
		entries[4] = "";
	}
}
