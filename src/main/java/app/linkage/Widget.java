/*
 * Implements a UI widget node that holds child elements, passes update, draw, key and click events
 * down its tree, and shows a hover tooltip built from its name. Each update runs the registered
 * callbacks, measures mouse movement since the previous update, resets the layout and updates the
 * children before handling the tooltip. Clicks go to the children first: the first child that
 * consumes one causes its siblings' subtrees to be disabled, and otherwise the widget's own region
 * handlers are tried. A static part resolves classes, fields and methods from packed long keys
 * into a lookup table and links them as method handles through mutable call sites, caching each
 * link in a Linkage cell.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

/**
 * Cloneable so that clone can start from the field-by-field copy made by Object.clone.
 */
public abstract class Widget implements Event5, Container, Cloneable {
	private String name;
	private TextElement label;
	/**
	 * Counts consecutive hovered updates; the tooltip label appears once it reaches 25, and it
	 * drops back to 0 when the pointer leaves.
	 */
	private long hideTimer;
	/**
	 * offsetY and offsetX hold the scaled mouse movement between the previous update and the
	 * current one; both stay 0 until anchorPoint has been set once.
	 */
	protected int offsetY;
	protected int offsetX;
	/**
	 * While false, isHovered always returns false, which also blocks the tooltip and the region
	 * click handlers.
	 */
	private boolean ready;
	private Color highlight;
	private boolean selected;
	private boolean pendingFlag;
	private boolean interactive;
	protected Set<Listener3> listeners;
	/**
	 * Optional clip box; when set, isHovered also requires the Counters values to fall inside it.
	 * setClip pushes the same box to all Widget descendants.
	 */
	private BoundingBox2 clip;
	private boolean visible;
	public Color color = DEFAULT_COLOR;
	/**
	 * Scaled mouse position recorded at the end of each update, used as the reference point for
	 * the next update's offsets.
	 */
	protected Point2 anchorPoint;
	/**
	 * Handlers run with this widget at the start of every update, even while the widget is hidden.
	 */
	protected Set<Handler> callbacks = new HashSet<Handler>();
	private Color background = DEFAULT_BACKGROUND;
	private Setting setting;
	/**
	 * Shared static array; the static initializer gives it a new array of five null entries if
	 * nothing has set it earlier.
	 */
	private static String[] strings;
	protected Measurable layout;
	private Container parent;
	private List<Event5> children = new ArrayList<Event5>();
	/**
	 * Click regions kept in insertion order; handleClick tries them from the most recently added
	 * backwards. A null key covers the whole widget, and a null listener swallows the click.
	 */
	private final Map<BoundingBox2, FrameListener> handlers = new LinkedHashMap<BoundingBox2, FrameListener>();
	/**
	 * Position and size of the widget. It is final, so every getter and setter works on the same
	 * box, and a clone shares this object with its source.
	 */
	private final BoundingBox2 bounds = new BoundingBox2(-10000.0, -10000.0, 0.0, 0.0);
	// Decoded entries of the lookup table, filled on first use.
	private static final String[] decoded;
	// Lookup table holding encoded strings, or the classes, fields and methods resolved from them.
	private static final Object[] entries = new Object[4];

	static {
		// Must be created before fillTable runs, because fillTable writes a pre-decoded entry into
		// it.
		decoded = new String[4];
		fillTable();
		if (getStrings() == null) {
			setStrings(new String[5]);
		}
	}

	@Override
	public void removeChild(Event5 h) {
		children.remove(h);
	}
	public int getOffsetY() {
		return offsetY;
	}
	@Override
	public double getHeight() {
		return bounds.getHeight();
	}
	@Override
	public Set<BoundingBox2> getBoundKeys() {
		return handlers.keySet();
	}
	@Override
	public double getWidth() {
		return bounds.getWidth();
	}
	@Override
	public BoundingBox2 getBounds() {
		return bounds;
	}
	public static String[] getStrings() {
		return strings;
	}
	/**
	 * Exact-match lookup among the type's own declared methods: the name, the return type and each
	 * parameter type must be identical Class objects, so a subtype or a boxed type does not match.
	 * Returns null when nothing matches; inherited methods are not seen here.
	 */
	private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method[] list = type.getDeclaredMethods();
		for (Method method : list) {
			if (!method.getName().equals(name) || method.getReturnType() != returnType) {
				continue;
			}
			Class[] methodParameters = method.getParameterTypes();
			if (methodParameters.length != parameterCount) {
				continue;
			}
			boolean ok = true;
			for (int ii = 0; ii < parameterCount; ii++) {
				if (methodParameters[ii] != parameterTypes[ii]) {
					ok = false;
					break;
				}
			}
			if (ok) {
				return method;
			}
		}
		return null;
	}
	/**
	 * Linear search that returns the first child whose setting equals the argument, or null when
	 * none does.
	 */
	public Event5 getChildBySetting(Setting setting) {
		for (Event5 child : children) {
			if (child.getSetting().equals(setting)) {
				return child;
			}
		}
		return null;
	}
	/**
	 * Object.clone copies every field reference, so the copy shares bounds, handlers, callbacks,
	 * listeners and label with its source; only the child list is rebuilt. Widget children are
	 * cloned recursively, and other children are left out of the copy. Any exception is reported
	 * through Client.handleError and null is returned.
	 */
	@Override
	public Widget clone() {
		try {
			Widget widget = (Widget) super.clone();
			widget.children = new ArrayList<Event5>();
			for (Event5 child : children) {
				if (child instanceof Widget) {
					widget.children.add(((Widget) child).clone());
				}
			}
			return widget;
		}
		catch (Exception e) {
			Client.handleError(e);
			return null;
		}
	}
	@Override
	public void setY(double y) {
		bounds.setY(y);
	}
	@Override
	public void setLayout(Measurable p) {
		// Registers this widget as the layout's listener before storing it.
		p.setListener(this);
		this.layout = p;
	}
	public static void setStrings(String[] s) {
		strings = s;
	}
	public void clearChildren() {
		children.clear();
	}
	/**
	 * Returns a new list of the children that are visible at call time; later changes to the
	 * children are not reflected in it.
	 */
	@Override
	public List<Event5> getVisibleChildren() {
		List<Event5> list = new ArrayList<Event5>();
		for (Event5 child : children) {
			if (child.isVisible()) {
				list.add(child);
			}
		}
		return list;
	}
	/**
	 * True only when this widget and every ancestor reached through getParent are visible; a
	 * hidden widget returns false without walking up.
	 */
	public boolean isAllVisible() {
		if (isVisible()) {
			Event5 p = getParent();
			while (p != null) {
				if (!p.isVisible()) {
					return false;
				}
				p = p.getParent();
			}
		}
		else {
			return false;
		}
		return true;
	}

	// Decodes the table entry selected by the key and caches the result.
	private static int decodeEntry(long key) {
		// Bits 46 and above give the table index. The method returns that index whether or not any
		// decoding happened.
		int index = (int) (key >>> 46);
		// An entry that is already decoded, or already resolved to a Class, Field or Method, needs
		// no decoding, so the cached result is reused.
		if (decoded[index] != null) {
			return index;
		}
		Object entry = entries[index];
		if (!(entry instanceof String)) {
			return index;
		}
		int shift;
		// Six bits starting at bit 42 select one of 64 fixed shift amounts; the default arm covers
		// selector 63.
		switch ((int) (key >>> 42 & 0x3fL)) {
			case 0: shift = 8; break;
			case 1: shift = 16; break;
			case 2: shift = 31; break;
			case 3: shift = 28; break;
			case 4: shift = 6; break;
			case 5: shift = 9; break;
			case 6: shift = 32; break;
			case 7: shift = 47; break;
			case 8: shift = 2; break;
			case 9: shift = 7; break;
			case 10: shift = 55; break;
			case 11: shift = 13; break;
			case 12: shift = 18; break;
			case 13: shift = 63; break;
			case 14: shift = 40; break;
			case 15: shift = 36; break;
			case 16: shift = 49; break;
			case 17: shift = 14; break;
			case 18: shift = 44; break;
			case 19: shift = 23; break;
			case 20: shift = 56; break;
			case 21: shift = 27; break;
			case 22: shift = 48; break;
			case 23: shift = 12; break;
			case 24: shift = 45; break;
			case 25: shift = 22; break;
			case 26: shift = 37; break;
			case 27: shift = 34; break;
			case 28: shift = 52; break;
			case 29: shift = 21; break;
			case 30: shift = 29; break;
			case 31: shift = 53; break;
			case 32: shift = 33; break;
			case 33: shift = 17; break;
			case 34: shift = 3; break;
			case 35: shift = 54; break;
			case 36: shift = 15; break;
			case 37: shift = 60; break;
			case 38: shift = 43; break;
			case 39: shift = 46; break;
			case 40: shift = 10; break;
			case 41: shift = 25; break;
			case 42: shift = 19; break;
			case 43: shift = 5; break;
			case 44: shift = 42; break;
			case 45: shift = 38; break;
			case 46: shift = 57; break;
			case 47: shift = 0; break;
			case 48: shift = 20; break;
			case 49: shift = 11; break;
			case 50: shift = 58; break;
			case 51: shift = 30; break;
			case 52: shift = 51; break;
			case 53: shift = 39; break;
			case 54: shift = 62; break;
			case 55: shift = 61; break;
			case 56: shift = 1; break;
			case 57: shift = 41; break;
			case 58: shift = 50; break;
			case 59: shift = 24; break;
			case 60: shift = 35; break;
			case 61: shift = 4; break;
			case 62: shift = 26; break;
			default: shift = 59; break;
		}
		int[] keys = new int[6];
		// Splits the low 42 bits into six 7-bit values, most significant first, and subtracts the
		// shift modulo 128. Example: a 7-bit value of 5 with a shift of 8 gives -3, which wraps to
		// 125.
		for (int ii = 0; ii < 6; ii++) {
			int k = (int) (key >>> 7 * (5 - ii) & 0x7fL) - shift;
			if (k < 0) {
				k += 128;
			}
			keys[ii] = k;
		}
		char[] chars = ((String) entry).toCharArray();
		// Each character is XORed with the six values in turn, cycling through them. A value of 0
		// ends decoding and leaves the remaining characters as stored.
		for (int ii = 0; ii < chars.length; ii++) {
			int k = keys[ii % keys.length];
			if (k == 0) {
				break;
			}
			chars[ii] ^= k;
		}
		// Caching the result lets later resolveClass, resolveField and resolveMethod calls for the
		// same index skip decoding.
		decoded[index] = new String(chars);
		return index;
	}

	/**
	 * Disables n and, if n is a Container, its whole subtree, but skips the subtree rooted at p
	 * entirely. handleClick passes the child that consumed the click as p.
	 */
	private void disableRecursive(Event5 p, Event5 n) {
		if (n.equals(p)) {
			return;
		}
		if (n instanceof Toggleable3) {
			((Toggleable3) n).setEnabled(false);
		}
		if (n instanceof Container) {
			for (Event5 disable : ((Container)n).getChildren()) {
				disableRecursive(p, disable);
			}
		}
	}
	@Override
	public Measurable getLayout() {
		return layout;
	}

	private static Field resolveField(long key) {
		// Resolves the field described by the decoded entry and replaces the entry with the Field,
		// so later calls return it directly.
		int index = decodeEntry(key);
		Object entry = entries[index];
		if (entry instanceof String) {
			String spec = decoded[index];
			// The decoded text has three parts separated by character code 8: the owner class key
			// in base 36, the field name, and the field type key in base 36.
			int start = spec.indexOf(8);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
			start++;
			int end = spec.indexOf(8, start);
			String fieldName = spec.substring(start, end);
			end++;
			Class fieldType = resolveClass(Long.parseLong(spec.substring(end), 36));
			Class current = owner;
			// Searches the current class's own fields, then its interfaces recursively, then moves
			// to the superclass. Reaching java.lang.Object without a match throws a
			// RuntimeException naming the owner, the type and the field.
			while (true) {
				Field field = findDeclaredField(current, fieldName, fieldType);
				if (field != null) {
					entries[index] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int ii = 0; ii < interfaces.length; ii++) {
						Field inherited = findField(interfaces[ii], fieldName, fieldType);
						if (inherited != null) {
							entries[index] = inherited;
							return inherited;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName())
							.append(' ').append(fieldName);
					throw new RuntimeException(buffer.toString());
				}
				current = current.getSuperclass();
				// When a class has no superclass, the search continues from the class resolved by
				// a fixed key.
				if (current == null) {
					current = resolveClass(204098122476430L);
				}
			}
		}
		return (Field) entry;
	}

	public TextElement getLabel() {
		return label;
	}
	@Override
	public void update() {
		// The tooltip label is created lazily on the first update, from the name held at that
		// moment, and is wrapped to the widget's width.
		if (label == null) {
			label = new LinkedText(this, name, TextStyle.DEFAULT, 0.75);
			label.setMultiline(true);
			label.setLineSpacing(10.0);
			label.setMaxWidth(getWidth());
		}
		// Callbacks run before the visibility check, so they also fire for hidden widgets.
		for (Handler handler : callbacks) {
			handler.handle(this);
		}
		if (!isVisible()) {
			return;
		}
		// The offset is the mouse movement since the previous update. Example: an anchor at
		// (100,50) and the mouse now at (104,47) give offsetX 4 and offsetY -3.
		if (anchorPoint != null) {
			Point2 mousePoint = GlDraw.getScaledMousePos();
			this.offsetY = mousePoint.y - anchorPoint.y;
			this.offsetX = mousePoint.x - anchorPoint.x;
		}
		// Layouts other than AxisConfig are reset before the children update; an AxisConfig layout
		// is reset only at the very end.
		if (!(layout instanceof AxisConfig) && layout != null) {
			layout.reset();
		}
		// A Toggleable2 widget is switched off whenever Counters.hasFlag(0) is false.
		if (this instanceof Toggleable2 && !Counters.hasFlag(0)) {
			((Toggleable2) this).setActive(false);
		}
		for (Event5 e : children) {
			e.update();
		}
		// Tooltip handling runs only when the label has non-empty text; otherwise any focus the
		// label holds in Preferences is cleared.
		if (label != null && label.getText() != null && !label.getText().isEmpty()) {
			if (isHovered()) {
				// The post-increment compares the old count, so the label first appears on the
				// 26th consecutive hovered update. The counter keeps rising while the pointer
				// stays, so the label stays shown.
				if (hideTimer++ >= 25) {
					label.setVisible(true);
					Point2 smp = GlDraw.getScaledMousePos();
					label.setOffsetX(smp.x + 8);
					label.setOffsetY(smp.y + 2);
					// The maximum width becomes 70 percent of the rendered text width.
					label.setMaxWidth(getRenderer().getStringWidth(label.getText()) * 0.7);
					Preferences.setFocusedPanel(label);
				}
			}
			else {
				hideTimer = 0;
				Preferences.clearFocusedPanel(label);
			}
		}
		else {
			Preferences.clearFocusedPanel(label);
		}
		// Recorded after the children update, so the next update measures movement from this
		// point.
		anchorPoint = GlDraw.getScaledMousePos();
		if (layout instanceof AxisConfig && layout != null) {
			layout.reset();
		}
	}
	@Override
	public boolean isHovered() {
		if (!ready) {
			return false;
		}
		boolean top;
		// A widget that is not a ModuleFrame counts as on top only if its root ancestor is not a
		// ModuleFrame or is the active module held by Preferences. A ModuleFrame itself always
		// counts as on top.
		if (!(this instanceof ModuleFrame)) {
			Preferences pr = Client.game.getRegistry().getModule(Preferences.class);
			Event5 parentModule = this;
			Event5 tp;
			while ((tp = parentModule.getParent()) != null) {
				parentModule = tp;
			}
			top = !(parentModule instanceof ModuleFrame) || parentModule.equals(pr.getActiveModule());
		}
		else {
			top = true;
		}
		Point2 smp = GlDraw.getScaledMousePos();
		// With a clip set, the values of Counters.getWidth and Counters.getRemaining must lie
		// strictly inside the clip box, or the result is false. Only then is the scaled mouse
		// position tested against the bounds.
		if (clip != null) {
			int mx = Counters.getWidth();
			int my = Counters.getRemaining();
			if (mx > clip.getX() && my > clip.getY()
					&& mx < clip.getX() + clip.getWidth() && my < clip.getY() + clip.getHeight()) {
				if (top && contains(smp.x, smp.y)) {
					return true;
				}
			}
			else {
				return false;
			}
		}
		else {
			if (top) {
				if (contains(smp.x, smp.y)) {
					return true;
				}
			}
		}
		return false;
	}
	@Override
	public void setBackground(Color s) {
		this.background = s;
	}
	@Override
	public void setSetting(Setting h) {
		this.setting = h;
	}
	@Override
	public Set<Listener3> getListeners() {
	    return listeners;
	}

	private static Class resolveClass(long key) {
		// Loads the class named by the decoded entry with Class.forName and stores it in the
		// table, so a later call returns the Class without decoding. Any loading failure becomes a
		// RuntimeException carrying the original exception's text.
		int index = decodeEntry(key);
		Object entry = entries[index];
		Class type;
		try {
			if (entry instanceof String) {
				type = Class.forName(decoded[index]);
				entries[index] = type;
				return type;
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		type = (Class) entry;
		return type;
	}

	@Override
	public Event5 addChildAt(int index, Event5 module) {
		children.add(index, module);
		return module;
	}
	@Override
	public double getX() {
		return bounds.getX();
	}
	public void setInteractive(boolean t) {
		this.interactive = t;
	}

	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		// The site's initial target collects all call arguments into an Object[] and passes them,
		// together with the lookup, the site, the name and the type, to the dispatch handle. The
		// first call through the site therefore reaches dispatch, which relinks the site.
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
			return site;
		}
		catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}

	@Override
	public void setX(double d) {
		bounds.setX(d);
	}
	public String getName() {
		return name;
	}
	@Override
	public Event5 addChild(Event5 child) {
		// The parent is set before appending so that walks up through getParent work from the
		// child. The list does not check for duplicates.
		child.setParent(this);
		children.add(child);
		return child;
	}
	@Override
	public Event5 copy() {
		return clone();
	}
	public void setClip(BoundingBox2 clip) {
		// Descendants receive the clip before this widget does; non-Widget children and their
		// subtrees are not updated.
		for (Event5 child : children) {
			if (child instanceof Widget) {
				((Widget)child).setClip(clip);
			}
		}
		this.clip = clip;
	}
	public Color getHighlight() {
		return highlight;
	}
	@Override
	public Set<Handler> getCallbacks() {
		return callbacks;
	}
	public void forEachDescendant(Event5 p, Consumer<Event5> h) {
		// Visits p before its children, depth first. Bounded and ScrollablePanel nodes are visited
		// but not descended into, while ScrollPane and ModuleFrame are descended through their
		// content or child container instead of their own child list.
		h.accept(p);
		if (p instanceof Bounded || p instanceof ScrollablePanel) {
			return;
		}
		else if (p instanceof ScrollPane) {
			for (Event5 child : ((ScrollPane)p).getContent().getChildren()) {
				forEachDescendant(child, h);
			}
		}
		else if (p instanceof ModuleFrame) {
			for (Event5 child : ((ModuleFrame)p).getChildContainer().getChildren()) {
				forEachDescendant(child, h);
			}
		}
		else if (p instanceof Container) {
			for (Event5 child : ((Container)p).getChildren()) {
				forEachDescendant(child, h);
			}
		}
	}
	@Override
	public Container getParent() {
		return parent;
	}

	// Builds a handle to the field or method described by the key; the first character of the name selects the access kind.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if (kind != '\u00c9' && kind != '\u00f0' && kind != 't' && kind != '\u00d5') {
				method = resolveMethod(key);
				Class owner = method.getDeclaringClass();
				String memberName = method.getName();
				// The type is rebuilt from the resolved Method, so the handle matches its
				// declaration exactly.
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00fc') {
					handle = lookup.findVirtual(owner, memberName, methodType);
				}
				else if (kind == '\u00e0') {
					handle = lookup.findStatic(owner, memberName, methodType);
				}
				else {
					handle = lookup.findSpecial(owner, memberName, methodType, owner);
				}
			}
			else {
				field = resolveField(key);
				Class owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class fieldType = field.getType();
				if (kind == '\u00c9') {
					handle = lookup.findGetter(owner, memberName, fieldType);
				}
				else if (kind == '\u00f0') {
					handle = lookup.findSetter(owner, memberName, fieldType);
				}
				else if (kind == 't') {
					handle = lookup.findStaticGetter(owner, memberName, fieldType);
				}
				else {
					handle = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			}
			// Call sites pass the member key as their last argument. Dropping that long here lets
			// the resolved handle take the call's arguments while ignoring the key.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		}
		catch (Exception e) {
			// The failure message names the exception class, the member being linked if one was
			// resolved, and the exception text.
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	public Event5 [ ]  addChildren(Event5 [ ]  k) {
		// Sets each child's parent and appends the children in array order; the same array is
		// returned.
		for (Event5 child : k) {
			child.setParent(this);
			children.add(child);
		}
		return k;
	}
	public int getOffsetX() {
		return offsetX;
	}
	@Override
	public void draw(boolean c) {
		// Draws the children in list order, and only while this widget is visible; the widget
		// itself draws nothing here.
		if (isVisible()) {
			for (Event5 child : children) {
				child.draw(c);
			}
		}
	}
	@Override
	public List<Event5 > getChildren() {
		// Returns the live list, so changes made by callers alter this widget's children.
		return children;
	}

	private static Method resolveMethod(long key) {
		int index = decodeEntry(key);
		Object entry = entries[index];
		if (entry instanceof String) {
			String spec = decoded[index];
			// The decoded text holds the owner key in base 36, separator character 8, the method
			// name, then type keys in base 36, each followed by a separator; the last type is the
			// return type.
			int start = spec.indexOf(8);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, start), 36));
			start++;
			int nameEnd = spec.indexOf(8, start);
			String methodName = spec.substring(start, nameEnd);
			int count = -1;
			int position = nameEnd;
			// Counts the separators after the name, which equals the number of type keys. Example:
			// two parameter types plus a return type give three separators, so count is 3 and
			// parameterCount is 2.
			do {
				count++;
				position++;
			} while ((position = spec.indexOf(8, position)) > -1);
			int parameterCount;
			Class[] parameterTypes = new Class[parameterCount = count - 1];
			// The last type in the description is the return type.
			Class returnType = null;
			int typeStart = nameEnd + 1;
			for (int ii = 0; ii < count; ii++) {
				int typeEnd = spec.indexOf(8, typeStart);
				returnType = resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
				if (ii < parameterCount) {
					parameterTypes[ii] = returnType;
				}
				typeStart = typeEnd + 1;
			}
			// Looks first for a method declared in the owner or its superclasses. Only after that
			// are the interfaces of each class on that chain searched recursively.
			Class current = owner;
			while (true) {
				Method method = findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes);
				if (method != null) {
					entries[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				// At a class with no superclass, the fixed-key class is resolved and this first
				// search stops.
				if ((current = current.getSuperclass()) == null) {
					resolveClass(204098122476430L);
					break;
				}
			}
			Class searched = owner;
			while (true) {
				Class[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null) {
					for (int ii = 0; ii < interfaces.length; ii++) {
						Method method = findMethod(interfaces[ii], methodName, returnType, parameterCount, parameterTypes);
						if (method != null) {
							entries[index] = method;
							return method;
						}
					}
				}
				if (searched.getName().equals("java.lang.Object")) {
					break;
				}
				if ((searched = searched.getSuperclass()) == null) {
					searched = resolveClass(204098122476430L);
				}
			}
			// A method found nowhere causes a RuntimeException listing the owner, the return type,
			// the name and the parameter types.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
					.append(methodName).append('(');
			int ii = 0;
			while (ii < parameterCount) {
				buffer.append(parameterTypes[ii].getName());
				if (++ii < parameterCount) {
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) entry;
	}

	public boolean isSelected() {
		return selected;
	}
	@Override
	public boolean contains(int x, int y) {
		return bounds.containsPoint(x, y);
	}

	private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
		// Runs on the first call through a site. The key is the last argument; the resolved handle
		// becomes the site's target, so later calls go straight to the member, and this call
		// completes by spreading the collected arguments into that handle. Errors, checked ones
		// included, propagate unwrapped through rethrow.
		try {
			MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@Override
	public Painter getRenderer() {
		return Client.game.getRenderContext().getPainter();
	}
	public void setHighlight(Color l) {
		this.highlight = l;
	}
	public void setSelected(boolean r) {
		this.selected = r;
	}

	private static Field findField(Class type, String name, Class fieldType) {
		// Checks the type's own fields, then its interfaces depth first, returning the first match
		// or null.
		Field field = findDeclaredField(type, name, fieldType);
		if (field != null) {
			return field;
		}
		Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int ii = 0; ii < interfaces.length; ii++) {
				Field inherited = findField(interfaces[ii], name, fieldType);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}

	private static Field findDeclaredField(Class type, String name, Class fieldType) {
		// Exact name and identical type among the declared fields only; inherited fields are not
		// seen here.
		for (Field field : type.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == fieldType) {
				return field;
			}
		}
		return null;
	}

	public void setName(String k) {
		// Once update has created the label, the new text goes to the label only and the name
		// field keeps its earlier value. Before that, the name is stored and later used to create
		// the label.
		if (label != null) {
			label.setText(k);
		}
		else {
			this.name = k;
		}
	}
	@Override
	public double getY() {
		return bounds.getY();
	}
	@Override
	public boolean handleClick(int _x, int _y, int mouseButton) {
		if (isVisible()) {
			Event5 enabled = null;
			// Children get the click first, in list order. The first one that returns true wins,
			// and later children are not asked.
			for (Event5 child : children) {
				if (child.handleClick(_x, _y, mouseButton)) {
					enabled = child;
					break;
				}
			}
			if (enabled != null) {
				// All child subtrees except the winner's are then disabled; disableRecursive skips
				// the winner's subtree.
				for (Event5 p : children) {
					disableRecursive(enabled, p);
				}
				return true;
			}
			else {
				if (isHovered()) {
					// Copies the entries into a list and iterates backwards from its end, so the
					// most recently added handler is tried first and handlers added during a
					// callback do not disturb the loop.
					ListIterator<Map.Entry<BoundingBox2, FrameListener>> it =
						new ArrayList<Map.Entry<BoundingBox2, FrameListener>>(
							handlers.entrySet()).listIterator(handlers.size());
					while (it.hasPrevious()) {
						Map.Entry<BoundingBox2, FrameListener> entry = it.previous();
						BoundingBox2 key = entry.getKey();
						FrameListener evt = entry.getValue();
						if (evt == null) {
							return true;
						}
						if (key == null) {
							evt.onClick(this, _x, _y, mouseButton);
							return true;
						}
						// Region boxes are relative to the widget: translated by its position,
						// they are tested against the scaled mouse position rather than the
						// coordinates passed in.
						if (!key.translate(getX(), getY())
								  .contains(GlDraw.getScaledMousePos())) {
							continue;
						}
						evt.onClick(this, _x, _y, mouseButton);
						return true;
					}
				}
			}
		}
		return false;
	}
	public BoundingBox2 getClip() {
		return clip;
	}
	public Widget() {
		// Widgets start visible, interactive and ready, with an empty name, zero offsets and no
		// clip.
		this.offsetX = 0;
		this.offsetY = 0;
		this.listeners = new HashSet<Listener3>();
		this.clip = null;
		this.visible = true;
		this.name = "";
		this.interactive = true;
		this.ready = true;
	}
	public boolean hasChild(Event5 child) {
		return children.contains(child);
	}
	@Override
	public boolean isInteractive() {
		return interactive;
	}
	public void addListener(Listener3 l) {
		listeners.add(l);
	}
	public ModuleFrame getParentModule() {
		// Walks up from the parent and tests each ancestor starting at the parent's parent; it
		// returns the first ModuleFrame found, or null.
		if (getParent() != null) {
			Container parent = getParent();
			while (parent != null) {
				parent = parent.getParent();
				if (parent != null && parent instanceof ModuleFrame) {
					return (ModuleFrame)parent;
				}
			}
		}
		return null;
	}
	@Override
	public void setVisible(boolean t) {
		this.visible = t;
	}
	@Override
	public void setPendingFlag(boolean p) {
		this.pendingFlag = p;
	}
	@Override
	public void addCallback(Handler k) {
		callbacks.add(k);
	}
	@Override
	public void addHandler(BoundingBox2 box, FrameListener listener) {
		// Putting an existing box again replaces its listener and keeps the box's original place
		// in the order.
		handlers.put(box, listener);
	}
	public void setReady(boolean n) {
		this.ready = n;
	}

	private static void fillTable() {
		// Slot 1 is stored already resolved, with its decoded text set directly; the other slots
		// hold text that is decoded on first use.
		Object[] table = Widget.entries;
		table[0] = "";
		table[1] = boolean.class;
		decoded[1] = "java/lang/Boolean";
		table[2] = "";
		table[3] = "";
	}

	public void refreshSetting() {
		if (getSetting() != null) {
			getSetting().update();
		}
	}
	@Override
	public Setting getSetting() {
		return setting;
	}

	private static Method findMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		// Checks the type's own methods, then its interfaces depth first, returning the first
		// match or null.
		Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int ii = 0; ii < interfaces.length; ii++) {
				Method inherited = findMethod(interfaces[ii], name, returnType, parameterCount, parameterTypes);
				if (inherited != null) {
					return inherited;
				}
			}
		}
		return null;
	}

	@Override
	public boolean isPending() {
		// A selected widget reports pending when the linked call made with this key returns false;
		// otherwise the stored pending flag decides.
		if (isSelected() && !invokeSite(230125712570852L)) {
			return true;
		}
		return pendingFlag;
	}
	@Override
	public boolean isVisible() {
		return visible;
	}
	@Override
	public Color getBackground() {
		return background;
	}
	@Override
	public void setParent(Container parent) {
		this.parent = parent;
	}
	@Override
	public void setHeight(double d) {
		bounds.setHeight(d);
	}
	@Override
	public boolean keyTyped(char c, int keyCode) {
		// Only visible children are offered the key, in list order. The first one that returns
		// true stops the search and makes the result true.
		if (!isVisible()) {
			return false;
		}
		for (Event5 child : getChildren()) {
			if (!child.isVisible()) {
				continue;
			}
			if (child.keyTyped(c, keyCode)) {
				return true;
			}
		}
		return false;
	}
	@Override
	public void setWidth(double d) {
		bounds.setWidth(d);
	}
	@Override
	public Color getColor() {
		return color;
	}
	@Override
	public void setColor(Color color) {
		this.color = color;
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Casting to the erased type parameter lets any Throwable, checked or not, be thrown
		// without wrapping or a throws clause. The return type only lets callers write throw
		// rethrow(...).
		throw (T) thrown;
	}

	private static MethodHandle dispatchHandle() {
		// Looks up the static dispatch method once and caches either the handle or the linkage
		// error in cell 0; a cached error is thrown again on every later call.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, MethodHandles.lookup().findStatic(Widget.class, "", dispatchType()), null);
			}
			catch (ReflectiveOperationException error) {
				linked = Linkage.keep(0, null, Linkage.failure(error));
			}
			catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType dispatchType() {
		// The parameter list mirrors dispatch's signature, which findStatic needs for the lookup
		// to succeed.
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static boolean invokeSite(long argument) {
		// Builds the (long)boolean call site once through the bootstrap handle and caches it in
		// cell 1. Each call then invokes the site's current target with the key, so the first call
		// resolves the member and later calls reach it directly.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			}
			catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(argument);
		}
		catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Same caching scheme as dispatchHandle, but for the bootstrap method, in cell 2.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, MethodHandles.lookup().findStatic(Widget.class, "", bootstrapType()), null);
			}
			catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			}
			catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * Sites built with this type take only the key; dispatch reads it as the last argument and
	 * resolveHandle drops it.
	 */
	private static MethodType siteType() {
		Class<?>[] parameters = {long.class};
		return MethodType.methodType(boolean.class, parameters);
	}

	// Caches linked handles and call sites, or the error raised while linking them.
	private static final class Linkage {
		/**
		 * One slot per cached link: 0 for the dispatch handle, 1 for the call site, 2 for the
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps only the first stored result when threads race. Every caller
			// gets back whatever the cell holds, which may be another thread's result.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A stored error is thrown on every access, so a failed link keeps failing in the same
			// way.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			// Runs the bootstrap and checks that the result is a CallSite whose target type equals
			// the third argument, the requested MethodType. Errors pass through unchanged, and
			// other throwables are wrapped in BootstrapMethodError.
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			// Requires a bootstrap with at least two parameters and a Lookup first. Its result
			// passes through an identity handle for the class given as the third argument, which
			// checks the result against that type and casts it.
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
			// IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
			// to NoSuchFieldError, and anything else to IncompatibleClassChangeError; the cause is
			// set to the exception's own cause when there is one, or to the exception itself.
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

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// Same unchecked rethrow as rethrow in the outer class, used by invokeSite.
			throw (T) thrown;
		}
	}
}
