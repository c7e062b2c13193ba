/*
 * Abstract base for on-screen panels that can be dragged by their scroll bar, kept within limits
 * taken from the window size, shown or hidden, and saved to and restored from JSON. onClick
 * records a left press that lands on the scroll bar. Each update call then moves the panel and its
 * children by the mouse delta until the button is released, and the release snaps the panel and
 * lays it out again. applyVisibility toggles the panel; for fixed panels it also centres the panel
 * and suspends the other active modules until the panel is hidden again. Static helpers resolve
 * classes, fields and methods from long keys through two five-slot caches and bind them to mutable
 * call sites; JSON keys come from lazily linked call sites held in CallSiteLinker cells.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class Actor2 extends ScrollPanel2 implements JsonPersistable {

	/**
	 * Decoded text per cache cell. resolveCellIndex fills a slot once and returns early on any
	 * later call; initStrings presets slot 1.
	 */
	private static final String[] stringCache;
	/**
	 * Gates whether onClick may start a drag. isEnabled reports this flag, not the active state.
	 */
	protected boolean dragEnabled = true;
	/**
	 * Set by onClick when a left press lands on the scroll bar. dragIfPressed clears it on
	 * release, and applyVisibility clears it on every visibility change.
	 */
	protected boolean pressed;
	/**
	 * Last mouse position in scaled coordinates. Each drag step measures the delta from it and
	 * then replaces it, so the steps add up to the total mouse movement.
	 */
	protected Point2 dragOrigin;
	/**
	 * Shared by all instances and reached only through the static getter and setter.
	 */
	private static Widget4[] regions;
	/**
	 * When true, dragIfPressed never moves the panel, and applyVisibility recentres it and
	 * suspends other modules.
	 */
	private boolean fixed;
	/**
	 * When false, fromJson forces the panel inactive, whatever visibility was stored.
	 */
	private boolean visibleOnLoad = true;
	/**
	 * Ordered list. bringToFront moves an element to the end, so it comes last in iteration order.
	 */
	private ArrayList<LinkedElement> handlers;
	/**
	 * Per cell, this holds either a String (not resolved yet) or the resolved Class, Field or
	 * Method; the resolve methods use an instanceof String test to tell the two apart.
	 */
	private static final Object[] lookupCache;
	/**
	 * Controls painting in onPaint and is written to and read from JSON.
	 */
	private boolean highlighted;
	/**
	 * The modules this fixed panel disabled when it was enabled, kept so they can be re-enabled
	 * when it is disabled.
	 */
	private List<Actor2> attachedActors;
	/**
	 * Label drawn beside the panel. update sets its text, size and position each frame, and the
	 * constructor gives it a ServiceStopper action.
	 */
	private StyledLabel bar = new StyledLabel(decodeString0(2091, 292967088557461L), Palette.primary, Palette.primary.brighter())
			.withHighlight(Palette.secondary, Palette.primary);

	/**
	 * Lower X limit, derived from the panel height so that up to three quarters of that length may
	 * go past the left edge; a height of 200 gives -150.
	 */
	public double getMinBound() {
		return -(getHeight() * 0.75);
	}

	static {
		// Both arrays must exist before initStrings writes into them. Their length of 5 bounds the
		// cell index that resolveCellIndex takes from the key's top bits.
		lookupCache = new Object[5];
		stringCache = new String[5];
		initStrings();
		if (getRegions() != null)
			setRegions(new Widget4[2]);
	}

	/**
	 * Looks at the fields declared by clazz, then searches each interface recursively, depth
	 * first; the first match wins and null means none was found. Superclasses are not walked here;
	 * resolveField does that.
	 */
	static private Field findField(Class clazz, String name, Class returnType) {
		Field f = findDeclaredField(clazz, name, returnType);
		if (f != null) {
			return f;
		}
		Class<?>[] clazzes = clazz.getInterfaces();
		if (clazzes != null) {
			for (int i = 0; i < clazzes.length; i++) {
				f = findField(clazzes[i], name, returnType);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	@Override
	public JsonObject toJson() {
		// Writes display name, X, Y, active state and highlight, each under a key returned by its
		// own decode call. fromJson reads back all of these except the display name.
		JsonObject o = new JsonObject();
		o.addProperty(decodeString1(2092, 292967088557461L), getDisplayName());
		o.addProperty(decodeString2(2093, 292967088557461L), getPosX());
		o.addProperty(decodeString3(2094, 292967088557461L), getPosY());
		o.addProperty(decodeString4(2095, 292967088557461L), isActive());
		o.addProperty(decodeString5(2096, 292967088557461L), isHighlighted());
		return o;
	}

	public void setFixed(boolean b) {
		this.fixed = b;
	}

	/**
	 * Vertical range test against getTopLimit and getBottomLimit, both of which read the scroll
	 * bar, so it needs a non-null scroll bar, as its callers check.
	 */
	public boolean isOutOfBounds() {
		double x = getTopLimit();
		double y = getBottomLimit();
		return getPosY() < (x) || getPosY() > y;
	}

	/**
	 * Builds a mutable call site whose first target is the invokeBootstrap handle. That handle
	 * gathers the call's arguments into an Object[], with caller, site, name and type bound in
	 * front, so the first invocation runs bootstrapTarget, which swaps in the real handle.
	 */
	private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String dynMethod, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle target = MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, caller, site,
					dynMethod, type);
			// Adapts the collector's Object-typed signature to the exact type the call site
			// requires.
			target = MethodHandles.explicitCastArguments(target, type);
			site.setTarget(target);
		} catch (Exception e) {
			// The message carries the call name and type so that a failing site can be identified.
			throw new RuntimeException("" + " : " + dynMethod + " : " + type.toString(), e);
		}
		return (CallSite) site;
	}

	public void register() {
		// Hands this panel to ModuleOverlay as the pending front module.
		ModuleOverlay.setPendingFront(this);
	}

	public void bringToFront(LinkedElement s) {
		// Only elements already present are reordered; an unknown element is ignored rather than
		// added.
		if (handlers.contains(s)) {
			handlers.remove(s);
			handlers.add(s);
		}
	}

	public static Widget4[] getRegions() {
		return regions;
	}

	public abstract String getDisplayName();

	public ArrayList<LinkedElement> getHandlers() {
		return handlers;
	}

	@Override
	public void fromJson(JsonObject object) {
		// Each key is fetched through three separate decode calls (presence test, JSON-null test,
		// read), and any key that is absent or null leaves the current value unchanged. X and Y
		// call markDirty after they are set; the highlight does not.
		if (object.get(decodeString6(2097, 292967088557461L)) != null) {
			if (!object.get(decodeString7(2098, 292967088557461L)).isJsonNull()) {
				setPosX(object.get(decodeString8(2099, 292967088557461L)).getAsDouble());
				markDirty();
			}
		}
		if (object.get(decodeString9(2100, 292967088557461L)) != null) {
			if (!object.get(decodeString10(2101, 292967088557461L)).isJsonNull()) {
				setPosY(object.get(decodeString11(2102, 292967088557461L)).getAsDouble());
				markDirty();
			}
		}
		if (object.get(decodeString12(2103, 292967088557461L)) != null) {
			if (!object.get(decodeString13(2104, 292967088557461L)).isJsonNull()) {
				setHighlighted(object.get(decodeString14(2105, 292967088557461L)).getAsBoolean());
			}
		}
		// Returns before the stored visibility is read, so a panel marked not visible on load
		// always stays inactive. sendData is false, so no refresh or placement happens during
		// loading.
		if (!(visibleOnLoad)) {
			applyVisibility(false, false);
			return;
		}
		if (object.get(decodeString15(2106, 292967088557461L)) != null) {
			if (!object.get(decodeString16(2107, 292967088557461L)).isJsonNull()) {
				// sendData is false here as well, so restoring visibility does not refresh the
				// client or place the module.
				applyVisibility(object.get(decodeString17(2108, 292967088557461L)).getAsBoolean(), false);
			}
		}
	}

	@Override
	public void update() {
		// An inactive panel neither drags nor runs the base update.
		if (!(isActive())) {
			return;
		}
		// Dragging runs before the base update, so that update sees the new position in the same
		// frame.
		dragIfPressed();
		super.update();
		// The bar is only laid out when there is a scroll bar and the bar itself is active.
		if (!(getScrollBar() != null)) {
			return;
		}
		if (!(bar.isActive())) {
			return;
		}
		bar.setText(getDisplayName());
		bar.setHeight(bar.getHeight() + 10 + 6);
		bar.setWidth(12);

		// Takes the clamped coordinates, so the bar stays within the limits even while the panel
		// itself lies outside them.
		bar.setPosX(getClampedX() - bar.getHeight() / 4);
		bar.setPosY(getClampedY());
	}

	@Override
	public double getContentHeight() {
		// Content size is taken from the child hierarchy, as in getContentWidth.
		return getHierarchy().getHeight();
	}

	public boolean isVisibleOnLoad() {
		return visibleOnLoad;
	}

	@Override
	public void setEnabled(boolean b) {
		// Routes every external toggle through applyVisibility with sendData true. applyVisibility
		// in turn calls super.setEnabled, which keeps this override from recursing.
		applyVisibility(b, true);
	}

	public boolean isFixedState() {
		return fixed;
	}

	public StyledLabel getBar() {
		return bar;
	}

	@Override
	public void onClick(Linker2 h) {
		// A drag starts only when all of these hold: a scroll bar exists, the panel is active,
		// drag is enabled, the button is the left one, and the hit lies on the scroll bar. The
		// fixed flag is checked later, in dragIfPressed.
		if (!(getScrollBar() != null && isActive())) {
			return;
		}

		if (!dragEnabled)
			return;
		if (!h.getOwner().equals(MouseButton.LEFT_CLICK))
			return;

		if (getScrollBar().contains(h.getKind(), h.getIndex())) {
			dragOrigin = GlDraw.getScaledMousePos();
			pressed = true;
			setScrolling(true);
		}
	}

	static private Object bootstrapTarget(MethodHandles.Lookup caller, MutableCallSite site, String dynMethod, MethodType type, Object[] args) {
		try {
			// The last collected argument is the long key, the extra trailing parameter of every
			// such call site. Installing the resolved handle on the site means later calls go to
			// it directly.
			MethodHandle target = bootstrapMethodHandle(caller, site, dynMethod, type, ((Long) args[args.length - 1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			// Invokes the new handle with the collected arguments at once, so that the first call
			// still returns its real result.
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e) {
			// Throws the original Throwable unchanged, checked ones included, without wrapping it.
			throw rethrowUnchecked(e);
		}
	}

	// Unmasks the cached entry of the cell chosen by the key's top bits and returns the cell index.
	private static int resolveCellIndex(long key) {
		// The bits above bit 45 select the cell; a value outside 0 to 4 makes the array access
		// throw.
		int c = (int) (key >>> 46);

		// Already decoded, so nothing is recomputed.
		if (stringCache[c] != null)
			return c;

		Object entry = lookupCache[c];

		// A cell that already holds a resolved object has nothing to decode.
		if (!(entry instanceof String))
			return c;

		String encoded = (String) entry;

		int k = 0;

		// Bits 42 to 47 choose a base value from this table, which is then subtracted from each
		// 7-bit group below.
		switch ((int) (key >>> 42 & 63L)) {
		case 0:
			k = 29;
			break;
		case 1:
			k = 60;
			break;
		case 2:
			k = 47;
			break;
		case 3:
			k = 58;
			break;
		case 4:
			k = 55;
			break;
		case 5:
			k = 26;
			break;
		case 6:
			k = 11;
			break;
		case 7:
			k = 27;
			break;
		case 8:
			k = 15;
			break;
		case 9:
			k = 53;
			break;
		case 10:
			k = 12;
			break;
		case 11:
			k = 35;
			break;
		case 12:
			k = 19;
			break;
		case 13:
			k = 40;
			break;
		case 14:
			k = 62;
			break;
		case 15:
			k = 31;
			break;
		case 16:
			k = 50;
			break;
		case 17:
			k = 18;
			break;
		case 18:
			k = 2;
			break;
		case 19:
			k = 13;
			break;
		case 20:
			k = 23;
			break;
		case 21:
			k = 9;
			break;
		case 22:
			k = 46;
			break;
		case 23:
			k = 49;
			break;
		case 24:
			k = 22;
			break;
		case 25:
			k = 33;
			break;
		case 26:
			k = 56;
			break;
		case 27:
			k = 48;
			break;
		case 28:
			k = 44;
			break;
		case 29:
			k = 25;
			break;
		case 30:
			k = 4;
			break;
		case 31:
			k = 28;
			break;
		case 32:
			k = 16;
			break;
		case 33:
			k = 63;
			break;
		case 34:
			k = 38;
			break;
		case 35:
			k = 17;
			break;
		case 36:
			k = 43;
			break;
		case 37:
			k = 51;
			break;
		case 38:
			k = 24;
			break;
		case 39:
			k = 57;
			break;
		case 40:
			k = 3;
			break;
		case 41:
			k = 37;
			break;
		case 42:
			k = 41;
			break;
		case 43:
			k = 42;
			break;
		case 44:
			k = 52;
			break;
		case 45:
			k = 61;
			break;
		case 46:
			k = 14;
			break;
		case 47:
			k = 7;
			break;
		case 48:
			k = 1;
			break;
		case 49:
			k = 5;
			break;
		case 50:
			k = 6;
			break;
		case 51:
			k = 32;
			break;
		case 52:
			k = 45;
			break;
		case 53:
			k = 0;
			break;
		case 54:
			k = 20;
			break;
		case 55:
			k = 10;
			break;
		case 56:
			k = 8;
			break;
		case 57:
			k = 36;
			break;
		case 58:
			k = 21;
			break;
		case 59:
			k = 34;
			break;
		case 60:
			k = 54;
			break;
		case 61:
			k = 59;
			break;
		case 62:
			k = 39;
			break;
		default:
			k = 30;
			break;
		}

		int r = k;
		int[] keys = new int[6];
		for (int i = 0; i < 6; ++i) {
			// Takes six 7-bit groups from the low 42 bits, high group first, subtracts the base
			// and wraps negative results into 0 to 127; for example a group of 10 with a base of
			// 40 gives -30 + 128 = 98.
			k = (int) (key >>> 7 * (5 - i) & 127L) - r;
			if (k < 0)
				k += 128;
			keys[i] = k;
		}

		char[] ca = encoded.toCharArray();
		// XORs the characters with the six keys in rotation. A zero key ends the loop, leaving the
		// remaining characters unchanged.
		for (int i = 0; i < ca.length; ++i) {
			k = keys[i % keys.length];
			if (k == 0)
				break;
			ca[i] ^= k;
		}
		// Cached here, so later lookups of this cell return at the early exit above.
		stringCache[c] = new String(ca);

		return c;
	}

	/**
	 * Clamps X into the range from getMinBound to getMaxX; with limits of -150 and 910, an X of
	 * 1000 returns 910, and 500 is returned as is.
	 */
	public double getClampedX() {

		double maxLimit = getMaxX();
		double minLimit = getMinBound();

		if (getPosX() < minLimit) {
			return minLimit;
		} else if (getPosX() > maxLimit) {
			return maxLimit;
		}

		return getPosX();
	}

	public void applyVisibility(boolean enabled, boolean sendData) {

		// The client is refreshed only on a real change of state when sending. Placement happens
		// on every enabling call with sendData, even if the panel is already active.
		if (isActive() != enabled && sendData) {
			Client.current.refresh();
		}
		if (enabled && sendData) {
			ModuleOverlay.placeModule(this);
		}

		// Calls the base setEnabled directly, because this class's override would route straight
		// back into this method.
		super.setEnabled(enabled);
		// Clears any drag in progress so that a panel whose visibility changes does not keep
		// following the mouse.
		pressed = false;

		// Everything below applies only to fixed panels.
		if (!fixed)
			return;

		// Compares exact classes, so subclasses of these two do not match. These two are only
		// centred and never suspend other modules.
		if (getClass() == ReflectiveView.class || getClass() == MenuPanel.class) {
			// Centres from a quarter of the window size divided by the scale; a length of 1920 at
			// scale 2 gives X = 240 - height / 2.
			setPosition(StateFacade.getLength() / 4d / Client.current.getWindow().getScale() - getHeight() / 2,
					StateFacade.getHeight() / 4d / Client.current.getWindow().getScale() - getWidth() / 2);
			return;
		}

		// On hide, restores the modules this panel suspended. Each one goes through setEnabled,
		// and so through applyVisibility with sendData true.
		if (!enabled && attachedActors != null) {
			for (Actor2 ro : attachedActors) {
				ro.setEnabled(true);
			}
		}

		if (enabled) {
			// On show, a fresh list is built, so only the modules suspended by the latest show are
			// restored later. Each other active module is recorded and then disabled.
			attachedActors = new ArrayList<Actor2>();
			for (Actor2 ro : ModuleOverlay.getModules()) {
				if (ro.equals(this))
					continue;
				if (!ro.isActive())
					continue;
				attachedActors.add(ro);
				ro.setEnabled(false);
			}
		}

		// The same centring as above, applied after the other modules have been handled.
		setPosition(StateFacade.getLength() / 4d / Client.current.getWindow().getScale() - getHeight() / 2,
				StateFacade.getHeight() / 4d / Client.current.getWindow().getScale() - getWidth() / 2);
	}

	public void onReset() {
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Matches the exact name and an identical field type, looking only at fields declared directly
	 * by clazz.
	 */
	private static Field findDeclaredField(Class<?> clazz, String name, Class returnType) {
		Field[] fArray = clazz.getDeclaredFields();
		for (Field f : fArray) {
			if (f.getName().equals(name) && f.getType() == returnType) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Same search order as findField: declared methods first, then the interfaces recursively.
	 */
	static private Method findMethod(Class clazz, String name, Class returnType, int paramCount, Class[] parameters) {
		Method m = findDeclaredMethod(clazz, name, returnType, paramCount, parameters);
		if (m != null) {
			return m;
		}

		Class<?>[] clazzes = clazz.getInterfaces();
		if (clazzes != null) {
			for (int i = 0; i < clazzes.length; ++i) {
				m = findMethod(clazzes[i], name, returnType, paramCount, parameters);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}

	@Override
	public double getContentWidth() {
		return getHierarchy().getWidth();
	}

	private static void initStrings() {
		// Cell 1 starts with a primitive class and its text already present, so resolveCellIndex
		// exits at once for it and resolveClass returns that class without loading anything. The
		// other cells start unresolved.
		lookupCache[0] = "";
		lookupCache[1] = Integer.TYPE;
		stringCache[1] = "java/lang/Integer";
		lookupCache[2] = "";
		lookupCache[3] = "";
		lookupCache[4] = "";
	}

	@Override
	public void initContent() {
	}

	static private Method findDeclaredMethod(Class<?> clazz, String name, Class returnType,
			int paramCount, Class[] parameters) {
		// Name and return type must match exactly, then the parameter count. The inner loop
		// reaches paramCount only if every parameter type is identical.
		Method[] mArray = clazz.getDeclaredMethods();
		for (Method m : mArray) {
			if (m.getName().equals(name) && m.getReturnType() == returnType) {
				Class<?>[] cArray = m.getParameterTypes();
				if (cArray.length != paramCount) {
					continue;
				}
				int i = 0;
				for (; i < paramCount; i++) {
					if (cArray[i] != parameters[i]) {
						break;
					}
				}
				if (i == paramCount) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Horizontal counterpart of autoMove: X is clamped only when it is out of range, and only if a
	 * scroll bar exists.
	 */
	public void updateSnap() {
		if (!(getScrollBar() != null)) {
			return;
		}
		if (isOutOfHorizontalBounds()) {
			setPosX(getClampedX());
		}
	}

	/**
	 * Decoded text is split on character code 8 into: owner class key (base 36), method name,
	 * parameter class keys, and the return type key last. Each of those segments must end with the
	 * separator.
	 */
	private static Method resolveMethod(long key) {

		int index = resolveCellIndex(key);

		Object entry = lookupCache[index];

		if (!(entry instanceof String))
			return (Method) entry;

		String encoded = stringCache[index];

		int from = 0;
		int to = encoded.indexOf(8);
		// Every class key is itself resolved through resolveClass, which uses the same caches.
		Class<?> clazz = resolveClass(Long.parseLong(encoded.substring(from, to), 36));

		from = to + 1;
		to = encoded.indexOf(8, from);
		String name = encoded.substring(from, to);

		Class<?> cArgs = null;
		int count = -1;
		// Counts the separators after the name. For a tail "A\bB\bR\b" the loop ends with count 3;
		// the decrement below leaves 2 parameters, and R is the return type.
		int pos = (from = to);
		do {
			count++;
			pos++; // (skip the 8)
		} while ((pos = encoded.indexOf(8, pos)) > -1);

		count--;

		Class<?>[] cArray = new Class[count];
		Class<?> returnType = null;

		from++; // (skip the 8)
		// Runs count + 1 times. The last segment also needs its closing separator, or indexOf
		// returns -1 and substring throws.
		for (int i = 0; i < count + 1; i++) {
			to = encoded.indexOf(8, from);
			cArgs = resolveClass(Long.parseLong(encoded.substring(from, to), 36));
			if (i < count)
				cArray[i] = cArgs;
			else
				returnType = cArgs;
			from = to + 1;
		}

		Method m;
		Class<?> c = clazz;

		// First searches the declared methods up the superclass chain to Object, caching the first
		// match in the cell.
		do {
			m = findDeclaredMethod(c, name, returnType, count, cArray);
			if (m != null) {
				lookupCache[index] = m;
				return m;
			}
			if (c.getName().equals("java.lang.Object"))
				break;
		} while ((c = c.getSuperclass()) != null);
		if (c == null) {
			resolveClass(243689615716286L);
		}
		c = clazz;
		Class<?>[] clazzes = null;
		// Then searches the interfaces of each class in the chain, recursing through their
		// superinterfaces.
		while (true) {
			clazzes = c.getInterfaces();
			if (clazzes != null) {
				for (int i = 0; i < clazzes.length; ++i) {
					m = findMethod(clazzes[i], name, returnType, count, cArray);
					if (m != null) {
						lookupCache[index] = m;
						return m;
					}
				}
			}
			if (c.getName().equals("java.lang.Object"))
				break;
			if ((c = c.getSuperclass()) == null) {
				c = resolveClass(243689615716286L);
			}
		}

		// No match anywhere: the message lists owner, return type, name and parameter types.
		StringBuffer errorBuf = new StringBuffer();
		errorBuf.append("NoSuchMethodException in ").append(clazz.getName())
				.append(' ').append(returnType.getName()).append(' ').append(name).append('(');
		for (int i = 0; i < count;) {
			errorBuf.append(cArray[i].getName());
			if (++i < count) {
				errorBuf.append(", ");
			}
		}
		errorBuf.append(')');
		throw new RuntimeException(errorBuf.toString());
	}

	/**
	 * Same cache handling as resolveMethod. The text holds owner key, name, then the type key
	 * running to the end of the string, with no trailing separator.
	 */
	private static Field resolveField(long key) {

		int index = resolveCellIndex(key);

		Object entry = lookupCache[index];

		if (!(entry instanceof String))
			return (Field) entry;

		String encoded = stringCache[index];

		int from = 0;
		int to = encoded.indexOf(8);
		Class<?> clazz = resolveClass(Long.parseLong(encoded.substring(from, to), 36));

		from = to + 1;
		to = encoded.indexOf(8, from);
		String name = encoded.substring(from, to);
		from = to + 1;
		Class<?> returnType = resolveClass(Long.parseLong(encoded.substring(from), 36));

		Field f;
		Class<?> c = clazz;
		// At each level, declared fields come before that class's interfaces, and only then does
		// the search move to the superclass.
		while (true) {
			f = findDeclaredField(c, name, returnType);
			if (f != null) {
				lookupCache[index] = f;
				return f;
			}
			Class<?>[] clazzes = c.getInterfaces();
			if (clazzes != null) {
				for (int i = 0; i < clazzes.length; ++i) {
					f = findField(clazzes[i], name, returnType);
					if (f != null) {
						lookupCache[index] = f;
						return f;
					}
				}
			}
			if (c.getName().equals("java.lang.Object"))
				break;
			if ((c = c.getSuperclass()) == null) {
				c = resolveClass(243689615716286L);
			}
		}

		StringBuffer errorBuf = new StringBuffer();
		errorBuf.append("NoSuchFieldException in ").append(clazz.getName())
				.append(' ').append(returnType.getName()).append(' ').append(name);
		throw new RuntimeException(errorBuf.toString());
	}

	private static GameException asRuntime(GameException t) {
		return t;
	}

	@Override
	public void onPaint() {
		// Nothing is painted while the panel is not highlighted.
		if (!(isHighlighted())) {
			return;
		}
		super.onPaint();
	}

	public double getTopLimit() {
		// Upper bound uses the scroll bar width; a width of 40 gives -30. This needs a non-null
		// scroll bar.
		return -(getScrollBar().getWidth() * 0.75);
	}

	/**
	 * Shifts this panel and each direct child by the same delta. Children that are Actor2 or
	 * ScrollPanel2 are also asked to move their own descendants.
	 */
	private void moveBy(double dx, double dy) {
		setPosX(getPosX() + dx);
		setPosY(getPosY() + dy);
		for (Widget4 p : getChildren()) {
			p.setPosX(p.getPosX() + dx);
			p.setPosY(p.getPosY() + dy);
			if (p instanceof Actor2)
				((Actor2) p).moveBy(dx, dy);
			if (p instanceof ScrollPanel2)
				((ScrollPanel2) p).shiftChildren(dx, dy);
		}
	}

	public double getBottomLimit() {
		// Half the scaled window height less half the scroll bar width; a height of 1080 at scale
		// 1 with width 40 gives 520.
		return StateFacade.getHeight() / Client.current.getWindow().getScale() / 2
				- (getScrollBar().getWidth()) * 0.5;
	}

	private void dragIfPressed() {
		// A fixed panel never moves, even while pressed.
		if (!(pressed && !fixed)) {
			return;
		}
		boolean drag = Counters.hasFlag(MouseButton.LEFT_CLICK.ordinal());
		// Once the left-button flag is clear, the drag ends: snapping is turned on, layout runs
		// and the client refreshes, all once.
		if (!(drag)) {
			pressed = false;
			setSnapToEdge(true);
			layout();
			Client.current.refresh();
			return;
		}
		Point2 mouseP = GlDraw.getScaledMousePos();
		// With the origin at (100, 50) and the mouse at (110, 45), the panel moves by (10, -5).
		double dx = mouseP.x - dragOrigin.x;
		double dy = mouseP.y - dragOrigin.y;
		dragOrigin = mouseP;
		moveBy(dx, dy);
	}

	@Override
	public void setPosY(double dd) {
		// Positions are floored to whole units, so -2.5 becomes -3 rather than -2.
		super.setPosY((Math.floor(dd)));
	}

	public void setVisibleOnLoad(boolean b) {
		visibleOnLoad = b;
	}

	@Override
	public void setPosX(double dd) {
		// Floors X the same way, keeping both coordinates on whole units.
		super.setPosX((Math.floor(dd)));
	}

	public void unregisterType() {
		// Only an active panel toggles its module class in ModuleOverlay.
		if (!(isActive())) {
			return;
		}
		ModuleOverlay.toggleModuleClass(getClass());
	}

	public boolean isInteractable() {
		// Overlay, Movable and DynamicLinker21 instances and panels without a scroll bar always
		// give false; otherwise the result is true only when the panel lies outside either bound.
		if (!(this instanceof Overlay) && !(this instanceof Movable) && !(this instanceof DynamicLinker21)) {

			if (!(getScrollBar() != null)) {
				return false;
			}
			if (!(isOutOfHorizontalBounds() || isOutOfBounds())) {
				return false;
			}

			return true;
		} else {
			return false;
		}
	}

	private static Class resolveClass(long key) {

		Object entry = null;

		int i = resolveCellIndex(key);

		entry = lookupCache[i];

		try {
			// An unresolved cell is loaded by its decoded name and replaced with the Class; later
			// calls return the cached object directly.
			if (entry instanceof String) {
				Class<?> c = Class.forName(stringCache[i]);
				lookupCache[i] = c;
				return (Class) c;
			}
		} catch (Exception e) {

			// Only the exception's text is kept; the original exception is not attached as a
			// cause.
			throw new RuntimeException(e.toString());
		}
		return (Class) entry;
	}

	// The first character of the call name selects the kind of handle to look up.
	static private MethodHandle bootstrapMethodHandle(MethodHandles.Lookup caller,
			MutableCallSite site, String dynMethod, MethodType type, long key) {

		char c = dynMethod.charAt(0);
		Object value = null;
		Field f = null;
		Method method = null;

		try {
			Class<?> declaringClass;
			MethodHandle target;
			// These four leading characters choose field access (getter, setter, static getter or
			// static setter) through the resolved field.
			if (c == 240 || c == 'Q' || c == 'D' || c == 230) {
				f = resolveField(key);
				declaringClass = f.getDeclaringClass();
				Class<?> returnType = f.getType();
				if (c == 240) {
					target = caller.findGetter(declaringClass, f.getName(), returnType);
				} else if (c == 'Q') {
					target = caller.findSetter(declaringClass, f.getName(), returnType);
				} else if (c == 'D') {
					target = caller.findStaticGetter(declaringClass, f.getName(), returnType);
				} else {
					target = caller.findStaticSetter(declaringClass, f.getName(), returnType);
				}
			} else {
				method = resolveMethod(key);
				declaringClass = method.getDeclaringClass();
				MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// Two characters choose virtual or static dispatch. Any other leading character
				// falls through to findSpecial, with the declaring class as the special caller.
				if (c == 238) {
					target = caller.findVirtual(declaringClass, method.getName(), mt);
				} else if (c == 211) {
					target = caller.findStatic(declaringClass, method.getName(), mt);
				} else {
					target = caller.findSpecial(declaringClass, method.getName(), mt, declaringClass);
				}
			}
			// The call site type carries the long key as its last parameter. Dropping that
			// position lets the resolved handle accept the key and ignore it.
			return MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			// Names the field or method being resolved, or " null " if resolution failed before
			// either was found.
			sb.append(e.getClass().getName()).append(" : ")
					.append(f != null ? f.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	public boolean isEnabled() {
		// Returns the drag flag, not whether the panel is active.
		return dragEnabled;
	}

	public void setPressed(boolean b) {
		this.pressed = b;
	}

	public void autoMove() {
		// Vertical clamp, applied only when there is a scroll bar and Y is out of range.
		if (!(getScrollBar() != null)) {
			return;
		}
		if (isOutOfBounds()) {
			setPosY(getClampedY());
		}
	}

	public double getMaxX() {
		// Half the scaled window length less a quarter of the height; a length of 1920 at scale 1
		// with height 200 gives 910.
		return StateFacade.getLength() / Client.current.getWindow().getScale() / 2
				- getHeight() * 0.25;
	}

	public void setDragEnabled(boolean b) {
		this.dragEnabled = b;
	}

	public static void setRegions(Widget4[] regions) {
		Actor2.regions = regions;
	}

	public boolean isOutOfHorizontalBounds() {
		double maxX = getMaxX();
		double minX = getMinBound();
		return getPosX() < minX || getPosX() > maxX;
	}

	/**
	 * Unlike setPosition, no layout follows, and it returns this so calls can be chained.
	 */
	public Actor2 moveTo(double dd, double dd2) {
		setPosX(dd);
		setPosY(dd2);
		return this;
	}

	public void setPosition(double dd, double dd2) {
		// Both setters floor their value before layout runs.
		setPosX(dd);
		setPosY(dd2);
		layout();
	}

	public Actor2() {
		// The handler list exists from construction, so bringToFront and getHandlers never see
		// null.
		handlers = new ArrayList<LinkedElement>();
		bar.setAction(new ServiceStopper(this));
		bar.setWidth(10);

	}

	public void setHighlighted(boolean b) {
		// Refreshes the client only when the value actually changes.
		if (this.highlighted != b) {
			Client.current.refresh();
		}
		this.highlighted = b;
	}

	public double getClampedY() {
		// With limits -30 and 520, a Y of -100 returns -30 and 600 returns 520.
		double minLimit = getTopLimit();
		double maxLimit = getBottomLimit();
		if (getPosY() < minLimit) {
			return minLimit;
		} else if (getPosY() > maxLimit) {
			return maxLimit;
		}
		return getPosY();
	}

	/**
	 * The generic cast is erased, so the cause is thrown as is. The declared return type lets
	 * callers write throw in front of the call.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable cause) throws T {
		throw (T) cause;
	}

	private static String decodeString0(int cellIndex, long pool) {
		// Links cell 0 on first use to a call site of type (int, long) String built by
		// stringBootstrap. A LinkageError raised while linking is stored in the cell, so every
		// later call rethrows it through get.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(0);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(0,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(0, null, error);
			}
		}
		try {
			// The cell's value is the call site whose target decodes the pair; pass rethrows any
			// failure unchanged.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static MethodHandle stringBootstrap() {
		// Cell 1 holds the bootstrap handle shared by every decodeString method. Reflective
		// failures are stored as LinkageErrors through failure.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(1);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(1,
						MethodHandles.lookup().findStatic(Actor2.class, "", lookupSiteType()), null);
			} catch (ReflectiveOperationException error) {
				cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(1, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType lookupSiteType() {
		// The bootstrap signature: lookup, name and requested type, returning a CallSite.
		final Class<?>[] es = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, es);
	}

	private static MethodType stringSiteType() {
		// Every decoding call site takes an int and a long and returns a String.
		final Class<?>[] es = { int.class, long.class };
		return MethodType.methodType(String.class, es);
	}

	private static String decodeString1(int cellIndex, long pool) {
		// Same pattern as decodeString0, with cell 2; toJson uses it for the display-name key.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(2);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(2,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString2(int cellIndex, long pool) {
		// Cell 3; the key under which toJson stores X.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(3);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(3,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString3(int cellIndex, long pool) {
		// Cell 4; the key under which toJson stores Y.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(4);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(4,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString4(int cellIndex, long pool) {
		// Cell 5; the key under which toJson stores the active state.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(5);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(5,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString5(int cellIndex, long pool) {
		// Cell 6; the key under which toJson stores the highlight.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(6);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(6,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static MethodHandle invokeBootstrap() {
		// Cell 7 holds the handle that bootstrapCallSite installs as every site's first target.
		// Its type, from invokeSiteType, mirrors bootstrapTarget's parameters.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(7);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(7,
						MethodHandles.lookup().findStatic(Actor2.class, "", invokeSiteType()), null);
			} catch (ReflectiveOperationException error) {
				cell = CallSiteLinker.keep(7, null, CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(7, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType invokeSiteType() {
		// Lookup, site, name, type and the collected arguments, returning Object.
		final Class<?>[] es = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, es);
	}

	private static String decodeString6(int cellIndex, long pool) {
		// Cell 8; the presence test for the X key in fromJson.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(8);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(8,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString7(int cellIndex, long pool) {
		// Cell 9; the JSON-null test for the X key.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(9);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(9,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString8(int cellIndex, long pool) {
		// Cell 10; the read of the X value.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(10);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(10,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString9(int cellIndex, long pool) {
		// Cell 11; the presence test for the Y key.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(11);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(11,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString10(int cellIndex, long pool) {
		// Cell 12; the JSON-null test for the Y key.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(12);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(12,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString11(int cellIndex, long pool) {
		// Cell 13; the read of the Y value.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(13);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(13,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(13, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString12(int cellIndex, long pool) {
		// Cell 14; the presence test for the highlight key.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(14);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(14,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString13(int cellIndex, long pool) {
		// Cell 15; the JSON-null test for the highlight key.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(15);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(15,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString14(int cellIndex, long pool) {
		// Cell 16; the read of the highlight value.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(16);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(16,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(16, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString15(int cellIndex, long pool) {
		// Cell 17; the presence test for the visibility key.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(17);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(17,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(17, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString16(int cellIndex, long pool) {
		// Cell 18; the JSON-null test for the visibility key.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(18);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(18,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(18, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	private static String decodeString17(int cellIndex, long pool) {
		// Cell 19; the read of the visibility value.
		final AtomicReferenceArray<CallSiteLinker> cells = CallSiteLinker.cells;
		CallSiteLinker cell = cells.get(19);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(19,
						CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallSiteLinker.keep(19, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(cellIndex, pool);
		} catch (Throwable v) {
			throw CallSiteLinker.pass(v);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError raised while linking it. The 20 cells match
	 * indices 0 to 19, which the methods above use.
	 */
	private static final class CallSiteLinker {

		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(20);

		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(int index, Object value, LinkageError error) {
			final CallSiteLinker cell = new CallSiteLinker(value, error);
			// compareAndSet lets the first publisher win; threads that race all get back the same
			// stored cell, whether it holds a value or an error.
			cells.compareAndSet(index, null, cell);
			return cells.get(index);
		}

		Object get() {
			// A failed link is rethrown on every access instead of being retried.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				// Runs the bootstrap, requires a CallSite whose target type equals the requested
				// type in args[2], passes Errors through and wraps any other Throwable in
				// BootstrapMethodError.
				Object v = bootstrap.invokeWithArguments(args);
				if (!(v instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) v).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return v;
			} catch (Error e) {
				throw e;
			} catch (Throwable v) {
				throw new BootstrapMethodError(v);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Accepts only bootstraps that take a Lookup first and have at least two
				// parameters. Passing the result through identity on the class in args[2] casts it
				// to that type.
				if (bootstrap.type().parameterCount() >= 2
						&& bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
				}
				throw new BootstrapMethodError();
			} catch (Error e) {
				throw e;
			} catch (Throwable v) {
				throw new BootstrapMethodError(v);
			}
		}

		static LinkageError failure(ReflectiveOperationException error) {
			// A LinkageError cause is returned directly. Otherwise the later checks override the
			// earlier ones, so the most specific error type wins over the
			// IncompatibleClassChangeError default.
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}
			LinkageError e = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				e = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				e = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				e = new NoSuchFieldError(error.getMessage());
			}
			// Attaches the original cause, or the exception itself when it has no cause.
			e.initCause(error.getCause() == null ? error : error.getCause());
			return e;
		}

		static <T extends Throwable> RuntimeException pass(Throwable v) throws T {
			// Same unchecked rethrow as rethrowUnchecked, for use from the cell accessors.
			throw (T) v;
		}

	}

}
