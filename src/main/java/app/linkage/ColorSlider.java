/*
 * Draws and drives a horizontal picker over a fixed palette of colors bound to a ColorSetting, and
 * includes a reflective layer that resolves classes, methods and fields from packed long keys. On
 * each frame, draw handles any drag, paints one bar per color and then places indicator text over
 * the selected segment. tick and refresh keep selectedIndex in step with the model and start a
 * Tween and a ColorFade whenever the selection moves. Indicator text comes through lazily built
 * call sites held in Linkage.cells, which are created from handles whose types match
 * bootstrapCallSite and invokeBootstrap. Resolved members replace their key strings in the shared
 * cache array, so each key is decoded and looked up only once.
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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Picker state: colors is the palette, selectedIndex and prevIndex track the chosen slot across
 * frames, and topIndicator and highlight animate moves between slots.
 */
public class ColorSlider extends BaseWidget {
	/**
	 * Index selected before the latest change; it is the start color of the highlight fade and
	 * must always be a valid index into colors.
	 */
	private int prevIndex;
	private Color[] colors;
	private double maxValue;
	/**
	 * Hit area of the indicator, rebuilt on every draw; handleClick reads its vertical extent.
	 */
	protected BoundingBox2 bounds;
	private Tween topIndicator;
	protected Tween mainAnim;
	protected int selectedIndex;
	/**
	 * When true, isSettled reports settled without checking the model; handleClick, selectMiddle
	 * and setOpen all clear it.
	 */
	private boolean frozen;
	/**
	 * Drag step, fixed in the constructor as (maxValue - offset) / 100; later setOffset or
	 * setMaxValue calls do not change it.
	 */
	private double step;
	private double ratio;
	private double zoom;
	private ColorFade highlight;
	private double scale;
	private Color baseColor;
	/**
	 * Lower end of the value range used by colorFor; values at or below it have no segment of
	 * their own.
	 */
	private double offset = 0.0D;
	/**
	 * Stepped mode draws the selected segment with a wider gap and shifts the indicator by half a
	 * unit.
	 */
	private boolean stepped;
	private ColorSetting model;
	private boolean paused;
	/**
	 * Per-key slot: first holds a string to be decoded, then the Class, Method or Field it
	 * resolves to.
	 */
	private static final Object[] cache = new Object[5];

	/**
	 * Decoded form of each cache string, filled lazily by decodeIndex and parallel to cache.
	 */
	private static final String[] decoded;

	static {
		decoded = new String[5];
		initCache();
	}

	/**
	 * Matches only members declared directly on paramClass: the name must be equal, and the return
	 * type and every parameter type must be the identical Class, with no widening. Returns null
	 * when nothing matches.
	 */
	private static Method findDeclaredMethod(Class paramClass, String paramString, Class paramClass1, int paramInt, Class[] paramArrayOfClass) {
		Method[] arrayOfMethod = paramClass.getDeclaredMethods();
		for (Method method : arrayOfMethod) {
			if (method.getName().equals(paramString)) {
				if (method.getReturnType() == paramClass1) {
					Class[] arrayOfClass = method.getParameterTypes();
					if (arrayOfClass.length == paramInt) {
						int j;
						for (j = 0; j < paramInt; j++) {
							if (arrayOfClass[j] != paramArrayOfClass[j]) {
								break;
							}
						}
						// j reaches paramInt only when no parameter mismatched, because the inner
						// loop breaks early on the first difference.
						if (j >= paramInt) {
							return method;
						}
					}
				}
			}
		}
		return null;
	}
	
	public void refresh() { 
		// isSettled runs first and may itself recenter the selection; the loop does not break, so
		// if several palette entries match the model, the last one wins.
		if (!isSettled()) for (int i = 0; i < colors.length; i++) {
			if (model.matches(colors[i])) { 
				selectedIndex = i;
				// The animation restarts only when the matched index actually changes, so repeated
				// ticks on the same color leave the running tween alone.
				if (selectedIndex != prevIndex) {
					layoutIndicators();
				}
				prevIndex = selectedIndex;
			}
		}
	}

	public void selectMiddle() {
		model.setEnabled11(false);
		// Integer division picks the middle slot, rounding down: 5 colors give 2, and 4 colors
		// also give 2.
		int mid = Math.round(colors.length / 2);
		model.setValue(colors[mid]);
		selectedIndex = mid;
		layoutIndicators();
		// Unfreezing lets later refresh calls track the model again.
		setFrozen(false);
	}
	
	public ColorSlider(String text, ColorSetting model, Color[] colorList) {
		super(text);
		scale = 1.0D;
        ratio = 0.0D;
        mainAnim = new Tween(0.15D, 7.0D, 8.0D);
        zoom = 0.75D;
        bounds = new BoundingBox2(0.0D, 0.0D, 0.0D, 0.0D);
        topIndicator = new Tween(0.0D, 0.0D, 0.0D);
        highlight = new ColorFade(0.0D, Color.BLACK, Color.BLACK);
        baseColor = Defaults.textColor;
		this.model = model;
		this.setSetting(model);
		this.colors = colorList;
		// The value range spans one unit per color, so 10 colors give maxValue 10 and, with offset
		// 0, a step of 0.1.
		maxValue = colorList.length;
		step = (maxValue - offset) / 100.0D;
		// Initial refresh sets selectedIndex from the model's current value, or recenters it if no
		// color matches.
		refresh();
	}

	protected void drawIndicators() { 
		// A settled picker draws two layered texts, a white one and an accent one offset 3.5 to
		// the right; otherwise it draws one text in the current fade color.
		if (isSettled()) {
			Draw.drawText(textSite0(5611, 326328990349509L), getX() + topIndicator.getValue().floatValue() - 3.5D, bounds.getY() + bounds.getHeight() / 2.0D,
					bounds.getWidth() - 2.0D, 
					bounds.getHeight() - 2.0D, Color.WHITE);
			Draw.drawText(textSite1(5612, 326328990349509L), getX() + topIndicator.getValue().floatValue(), bounds.getY() + bounds.getHeight() / 2.0D,
					bounds.getWidth() - 4.0D, 
					bounds.getHeight() - 4.0D, Defaults.accentColor);
		} else { 
			Draw.drawText(textSite2(5613, 326328990349509L), getX() + topIndicator.getValue().floatValue() - 3.5D, bounds.getY() + bounds.getHeight() / 2.0D,
					bounds.getWidth() - 2.0D, 
					bounds.getHeight() - 2.0D, highlight.getColor());
		}
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}
	
	public void setStepped(boolean stepped) {
		this.stepped = stepped;
	}
		
	public void applyColor(int i) {
		Color c = colors[i]; model.setValue(c);
	}

	public void layoutIndicators() {
		// w is one segment width: the track is the full width minus 10 of padding and 0.5 per gap,
		// shared equally among the colors.
		double w = (getFullWidth() - 10.0D - 0.5D * colors.length) / colors.length;
		double wmax = getMaxValue() - 1.0D;
		double percent = selectedIndex / wmax;
		// spaceWidth moves the indicator from half a segment right at the first slot to half a
		// segment left at the last. For example, with a full width of 110, 5 colors, maxValue 5
		// and selectedIndex 4: w = 19.5, percent = 1, and the target is 5 + 100 - 9.75 = 95.25.
		double spaceWidth = -1.0D * (percent - 0.5D);
		double topOffsetX = 5.0D + (getFullWidth() - 10.0D - (stepped ? 2 : 0)) 
				* percent + spaceWidth * w;
		// The new tween starts from wherever the old one currently is, so a move in mid-animation
		// continues smoothly instead of jumping.
		double current = topIndicator.getValue();
		double da = stepped ? 0.5D : 0.0D;
		topIndicator = new Tween(0.15D, current, topOffsetX + da);
		topIndicator.start();
		// The fade runs from the previous slot's color to the new one; callers update prevIndex
		// after this call.
		highlight = new ColorFade(0.15D, colors[prevIndex], colors[selectedIndex]);
		highlight.start();
	}
	
	@Override
	public void update() {}

	@Override
	public void tick() { 
		// Refresh normally; if this widget is marked paused but isPaused reports false, first
		// reverse mainAnim and clear the flag so that the resume plays once.
		if ((!paused) || (isPaused())) { 
			refresh();
		} else { 
			mainAnim.reverse(); 
			paused = false; 
			refresh();
		}
	}
	
	public void setMaxValue(double max) {
		maxValue = max;
	}
	
	@Override
	public double getMargin() {
		return 20.0D;
	}
	
	@Override
	public void draw() { 
		// Drag input is applied before layout, so this frame already shows the dragged color.
		updateDrag();
		Painter location = createPainter(zoom);
		double width = location.getWidth(getValue());
		ratio = location.getRatio(getValue());
		// centerTop is the bar's vertical position: 12.5 below the widget top plus the value text
		// height from the painter.
		double centerTop = getY() + 12.5D + width;
		double trackWidth = getFullWidth() - 10.0D - colors.length * 0.5D;
		double x0 = 5.0D;
		double w = trackWidth / colors.length;
		double wmax = getMaxValue() - 1.0D;
		location.drawCenteredColoredText(getValue(), getX() + 5.0D, getY() + 5.0D, baseColor);
		if (stepped) { 
			// In stepped mode the segment width shrinks by 2 in total to make room for the wider
			// gap drawn after the selected segment.
			w = (trackWidth - 2.0D) / colors.length;
			for (double i = 1.0D; i < colors.length + 1; i += 1.0D) { 
				// indexAt maps the indicator's animated x back to a slot; that slot is drawn one
				// unit wider in getColors2 and followed by a 2.5 gap.
				if (i - 1.0D == indexAt(topIndicator.getValue().doubleValue())) {
					Draw.drawRectFloat(getX() + x0 - 1.0D, centerTop, w + 1.0D, 1.0D, getColors2());
					x0 += w + 2.5D;
				} else { 
					Draw.drawRectFloat(getX() + x0, centerTop, w, 1.0D, colorFor(i));
					x0 += w + 0.5D; 
				}
			}
		} else { 
			for (double i = 1.0D; i < colors.length + 1; i += 1.0D) { 
				Draw.drawRectFloat(getX() + x0, centerTop, w, 1.0D, colorFor(i));
				// Only the first and last segments get circle edges, which round off the two ends
				// of the bar.
				if (i == 1.0D)
					Draw.drawCircleEdge(getX() + x0 - 0.5D, centerTop + 0.25D, 0.5D, 1.0D, colorFor(i));
				else if (i == colors.length)
					Draw.drawCircleEdge(getX() + x0 + w, centerTop + 0.25D, 0.5D, 1.0D, colorFor(i));
				x0 += w + 0.5D; 
			}
		} 
		// A settled picker places the indicator at the middle (0.5), a missing model places it at
		// 0, and otherwise it sits at selectedIndex / (maxValue - 1).
		double d = (isSettled() ? 0.5D : model == null ? 0.0D : selectedIndex / wmax);
		double spaceWidth = -1.0D * (d - 0.5D);
		double xOffset = getX() + 5.0D + (getFullWidth() - 10.0D + (stepped ? 2 : 0)) 
				* d + spaceWidth * w;
		// The bounds follow the indicator position, and their size comes from half the current
		// mainAnim value.
		bounds = makeBounds(xOffset, 
				centerTop + 0.5D, 
				mainAnim.getCurrent() / 2.0D);
		drawIndicators();
	}
	
	private void updateDrag() { 
		if (!dragging) 
			return;
		// Releasing the left button ends the drag before any value is computed, so the last frame
		// does not apply a stale position.
		if (!Input.hasFlag(MouseButton.LEFT_CLICK.ordinal())) {
			dragging = false;
			return;
		}
		double borderWidth = getFullWidth() - 10.0D;
		double xD = Environment.getMouse().x - getX() - 5.0D;
		double index = computeValue(offset, borderWidth, scale, step, xD);
		// The value goes through its decimal string to round to 3 places HALF_UP, so 1.23456
		// becomes 1.235.
		BigDecimal bd = new BigDecimal("" + index);
		index = bd.setScale(3, RoundingMode.HALF_UP).doubleValue();
		if (model != null) {
			// colorFor uses segments that exclude their lower end, so adding 1 moves a value of 0
			// into the first segment: with 5 colors and offset 0, 0 becomes 1, which falls in (0,
			// 1] and gives colors[0].
			model.setValue(colorFor(index + 1.0D));
			refresh();
		}
	}
	
	public double getScale() {
		return scale;
	}
	
	/**
	 * This check has side effects: when the model matches no palette color, it recenters
	 * selectedIndex, starts the indicator animation and syncs prevIndex before reporting settled.
	 */
	public boolean isSettled() { 
		if (frozen)
			return true;
		for (Color color : colors) { 
			if (model.matches(color)) { 
				return false;
			}
		}
		selectedIndex = Math.round(colors.length / 2);
		layoutIndicators();
		prevIndex = selectedIndex;
		return true;
	}
	
	public BoundingBox2 getBounds() {
		return bounds;
	}
	
	@Override
	public void handleClick(Event2 evt) {
		// The clickable band covers the whole widget width, but only the vertical range of the
		// indicator bounds; the event's kind and index are passed as the x and y coordinates.
		BoundingBox2 ba = new BoundingBox2(getX(), bounds.getY(),
				getFullWidth(), bounds.getHeight()); 
		if (ba.containsPoint(evt.getKind(), evt.getIndex())) { 
			setFrozen(false); 
			model.setEnabled11(false);
			// The drag origin is recorded and dragging is turned on; updateDrag then applies the
			// mouse position on each following draw.
			dragOrigin = Environment.getMouse();
			dragging = true;
		}
	}
	
	public Color[] getColors() {
		return colors;
	}
	
	@Override
	public void pause() { 
		// mainAnim is reversed only on the transition into the paused state, so repeated pause
		// calls do not flip it back.
		if (!paused)
			mainAnim.reverse();
		paused = true;
	}
	
	@Override
	public double getWidth() {
		return 110.0D;
	}
	
	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}

	public Tween getTopIndicator() {
		return topIndicator;
	}

	public ColorSetting getModel() {
		return model;
	}

	public ColorFade getHighlight() {
		return highlight;
	}

	public int indexAt(double targetX) {
		// Recomputes the same segment layout as layoutIndicators; each slot spans its width plus
		// one 0.5 gap.
		double xOffset = getFullWidth() - 10.0D - 0.5D * colors.length;
		double x = 5.0D;
		double index = xOffset / colors.length;
		// Both ends of a slot are inclusive, so a boundary x goes to the lower slot. An x left of
		// 5 or past the track returns 0.
		for (int i = 1; i < colors.length + 1; i++)
			if ((targetX >= x) && (targetX <= x + index + 0.5D))
				return i - 1;
			else 
				x += index + 0.5D;
		return 0;
	}

	public Color colorFor(double value) {
		// Splits (offset, maxValue] into equal half-open segments, one per color. For example, 4
		// colors, offset 0 and max 4 give segments of 1, and 2.5 falls in (2, 3], giving
		// colors[2].
		double segment = (getMaxValue() - getOffset()) / colors.length;
		double start = getOffset();
		Color color = Color.BLACK;
		boolean found = false;
		for (int i = 0; i < colors.length; i++) {
			double low = start + i * segment;
			double high = start + (i + 1) * segment;
			if ((value > low) && (value <= high)) {
				color = colors[i];
				found = true;
				break;
			}
		}
		// A value at or below offset, or above maxValue, falls through to the last color.
		if (!found)
			color = colors[colors.length - 1];
		return color;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public double getOffset() {
		return offset;
	}

	public void setScale3(double scale) {
		this.scale = scale;
	}

	public double getRatio() {
		return ratio;
	}
	
	@Override
	public void setOpen(boolean paramBoolean) {
		super.setOpen(paramBoolean);
		// Opening or closing clears frozen, so the next isSettled call checks the model again.
		frozen = false;
	}

	// Decodes the cached entry for the given key once and returns its slot.
	private static int decodeIndex(long coord) {
		// The slot index is taken from the bits above 46; slots that were already decoded return
		// at once.
		int index = (int) (coord >>> 46);
		if (decoded[index] != null) {
			return index;
		}
		Object body = cache[index];
		// A slot already holding a resolved Class, Method or Field needs no decoding.
		if (!(body instanceof String)) {
			return index;
		}
		int base;
		// Six bits starting at bit 42 select a base value from the fixed table; that base is
		// subtracted from each delta.
		switch ((int) (coord >>> 42 & 63)) {
			case 0: base = 32; break;
			case 1: base = 10; break;
			case 2: base = 54; break;
			case 3: base = 37; break;
			case 4: base = 46; break;
			case 5: base = 36; break;
			case 6: base = 7; break;
			case 7: base = 28; break;
			case 8: base = 61; break;
			case 9: base = 5; break;
			case 10: base = 34; break;
			case 11: base = 51; break;
			case 12: base = 38; break;
			case 13: base = 0; break;
			case 14: base = 27; break;
			case 15: base = 59; break;
			case 16: base = 18; break;
			case 17: base = 56; break;
			case 18: base = 48; break;
			case 19: base = 14; break;
			case 20: base = 25; break;
			case 21: base = 40; break;
			case 22: base = 39; break;
			case 23: base = 33; break;
			case 24: base = 26; break;
			case 25: base = 15; break;
			case 26: base = 24; break;
			case 27: base = 50; break;
			case 28: base = 8; break;
			case 29: base = 17; break;
			case 30: base = 16; break;
			case 31: base = 55; break;
			case 32: base = 42; break;
			case 33: base = 52; break;
			case 34: base = 13; break;
			case 35: base = 1; break;
			case 36: base = 53; break;
			case 37: base = 4; break;
			case 38: base = 12; break;
			case 39: base = 20; break;
			case 40: base = 35; break;
			case 41: base = 49; break;
			case 42: base = 47; break;
			case 43: base = 21; break;
			case 44: base = 9; break;
			case 45: base = 23; break;
			case 46: base = 22; break;
			case 47: base = 30; break;
			case 48: base = 31; break;
			case 49: base = 45; break;
			case 50: base = 3; break;
			case 51: base = 63; break;
			case 52: base = 44; break;
			case 53: base = 2; break;
			case 54: base = 57; break;
			case 55: base = 11; break;
			case 56: base = 41; break;
			case 57: base = 58; break;
			case 58: base = 6; break;
			case 59: base = 29; break;
			case 60: base = 60; break;
			case 61: base = 19; break;
			case 62: base = 62; break;
			default:
				base = 43;
		}
		char[] encoded = ((String) body).toCharArray();
		int[] deltas = new int[6];
		for (int i = 0; i < 6; i++) {
			// Six 7-bit groups, taken from the high group down to the low group, minus the base
			// and wrapped into 0..127. For example, a group value of 5 with a base of 10 gives
			// 123.
			int v = (int) (coord >>> 7 * (5 - i) & 127) - base;
			if (v < 0)
				v += 128;
			deltas[i] = v;
		}
		for (int i = 0; i < encoded.length; i++) {
			int v = deltas[(i % deltas.length)];
			// A zero delta ends the XOR pass, so any characters from that point on keep their
			// stored values.
			if (v == 0) {
				break;
			}
			encoded[i] = ((char) (encoded[i] ^ v));
		}
		decoded[index] = new String(encoded);
		return index;
	}
	
	/**
	 * Looks only at fields declared on klass, requiring an equal name and the identical type
	 * Class.
	 */
	private static Field findField(Class klass, String name, Class ft) {
		Field[] fields = klass.getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(name)) {
				if (field.getType() == ft) {
					return field;
				}
			}
		}
		return null;
	}
	
	private static Method resolveMethod(long m) {
		int index = decodeIndex(m);
		Object body = cache[index];
		if (!(body instanceof String)) {
			return (Method) body;
		}
		String str = decoded[index];
		// Fields are separated by backspace characters: the owner class key in base 36, the method
		// name, then each parameter type key and finally the return type key, each followed by a
		// separator.
		int i = str.indexOf('\b');
		Class klass = resolveClass(Long.parseLong(str.substring(0, i), 36));
		i++;
		int s = str.indexOf('\b', i);
		String name = str.substring(i, s);
		int count = -1;
		int subi = s;
		// Counts the separators after the name. For "K\bm\bA\bB\bR\b" that is 3, so 2 parameter
		// slots are made, and the third token, R, becomes the return type.
		do {
			count++;
			subi++;
		} while ((subi = str.indexOf('\b', subi)) > -1);
		Class[] params = new Class[--count];
		Class ret = null;
		i = s + 1;
		for (int j = 0; j < count + 1; j++) {
			subi = str.indexOf('\b', i);
			ret = resolveClass(Long.parseLong(str.substring(i, subi), 36));
			if (j < count)
				params[j] = ret;
			i = subi + 1;
		}
		Class curr = klass;
		// The search goes up the superclass chain first, taking the first declared match with an
		// exact signature, and caches the Method over its key string.
		while (true) {
			Method method = findDeclaredMethod(curr, name, ret, count, params);
			if (method != null) {
				cache[index] = method;
				return method;
			}
			if (curr.getName().equals("java.lang.Object")) {
				break;
			}
			curr = curr.getSuperclass();
			if (curr == null) {
				resolveClass(217841460928704L);
				break;
			}
		}
		// Only if no class in the chain declares the method are the interfaces of each class
		// searched, depth-first.
		curr = klass;
		while (true) {
			Class[] ifaces = curr.getInterfaces();
			if (ifaces != null) {
				for (i = 0; i < ifaces.length; i++) {
					Method method = findMethodInHierarchy(ifaces[i], name, ret, count, params);
					if (method != null) {
						cache[index] = method;
						return method;
					}
				}
			}
			if (curr.getName().equals("java.lang.Object")) {
				break;
			}
			curr = curr.getSuperclass();
			if (curr == null) {
				curr = resolveClass(217841460928704L);
			}
		}
		// Reaching here means neither search matched; the message lists the owner, return type,
		// name and parameter types.
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ").append(klass.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
		i = 0;
		while (i < count) {
			sb.append(params[i].getName());
			if (++i < count)
				sb.append(", ");
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	/**
	 * Depth-first search: a method declared on klass wins, then each superinterface is tried in
	 * declaration order.
	 */
	private static Method findMethodInHierarchy(Class klass, String name, Class ret, int size, Class[] args) { 
		Method meth = findDeclaredMethod(klass, name, ret, size, args);
		if (meth != null) {
			return meth;
		}
		Class[] ifaces = klass.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				meth = findMethodInHierarchy(ifaces[i], name, ret, size, args);
				if (meth != null) {
					return meth;
				}
			}
		}
		return null;
	}

	/**
	 * Same depth-first order as findMethodInHierarchy, but for fields on interfaces.
	 */
	private static Field findFieldInHierarchy(Class klass, String name, Class ret) {
		Field meth = findField(klass, name, ret);
		if (meth != null) {
			return meth;
		}
		Class[] ifaces = klass.getInterfaces();
		if (ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				meth = findFieldInHierarchy(ifaces[i], name, ret);
				if (meth != null) {
					return meth;
				}
			}
		}
		return null;
	}

	private static void initCache() {
		// Slot 1 is pre-resolved to the int type, and its decoded text is set too, so decodeIndex
		// skips it; the other slots start as strings that are decoded on first use.
		cache[0] = "";
		cache[1] = Integer.TYPE;
		decoded[1] = "java/lang/Integer";
		String track = "";
		cache[2] = track;
		track = "";
		cache[3] = track;
		track = "";
		cache[4] = track;
	}

	private static Class resolveClass(long coord) {
		Class ret = null;
		int id = decodeIndex(coord);
		Object body = cache[id];
		// A slot that was already resolved returns its Class; otherwise the decoded text is loaded
		// by name and stored over the string.
		if (!(body instanceof String)) {
			return (Class) body;
		}
		try {
			ret = Class.forName(decoded[id]);
			cache[id] = ret;
		} 
		catch (Exception localException) {
			// Any load failure becomes an unchecked exception that carries only the original
			// message text.
			throw new RuntimeException(localException.toString());
		}
		return ret;
	}

	private static Field resolveField(long field) {
		Field ret = null;
		int id = decodeIndex(field);
		Object body = cache[id]; 
		if (!(body instanceof String)) {
			return (Field) body;
		}
		// The decoded text holds the owner class key in base 36, the field name and the field type
		// key, separated by backspace characters with none after the last one.
		String str = decoded[id]; 
		int i = str.indexOf('\b');
		Class klass = resolveClass(Long.parseLong(str.substring(0, i), 36));
		i++;
		int subi = str.indexOf('\b', i);
		String name = str.substring(i, subi);
		subi++;
		Class fieldType = resolveClass(Long.parseLong(str.substring(subi), 36));
		Class cl = klass;
		// Each class in the chain is searched first for its own declared field and then for fields
		// on its interfaces, before moving to its superclass.
		while (true) {
			ret = findField(cl, name, fieldType);
			if (ret != null) {
				cache[id] = ret;
				return ret;
			}
			Class[] ifaces = cl.getInterfaces(); 
			if (ifaces != null) { 
				for (i = 0; i < ifaces.length; i++) { 
					ret = findFieldInHierarchy(ifaces[i], name, fieldType);
					if (ret != null) {
						cache[id] = ret;
						return ret;
					}
				}
			}
			if (cl.getName().equals("java.lang.Object")) { 
				break;
			}
			cl = cl.getSuperclass();
			if (cl == null) {
				cl = resolveClass(217841460928704L);
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchFieldException in ").append(klass.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
		throw new RuntimeException(sb.toString());
	}

	
	private static MethodHandle bootstrapHandle() {
		// Cell 0 caches the handle, or the error from looking it up, so a failed lookup throws the
		// same error on every later call.
		Linkage holder = Linkage.cells.get(0); 
		if (holder == null) { 
			try { 
				holder = Linkage.keep(0, MethodHandles.lookup().findStatic(ColorSlider.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException localReflectiveOperationException) { 
				holder = Linkage.keep(0, null, Linkage.failure(localReflectiveOperationException)); 
			} 
			catch (LinkageError localLinkageError) {
				holder = Linkage.keep(0, null, localLinkageError);
			}
		}
		return (MethodHandle) holder.get();
	}

	private static MethodType bootstrapType() {
		// Matches invokeBootstrap's signature: lookup, the mutable site, the site id, the site
		// type and the collected call arguments.
		Class<?>[] bootstrapParams = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, bootstrapParams);
	}
	
	private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite site, String siteID, MethodType methodType, Object[] uses) {
    try {
      // The last call argument is the long key that selects which member to link.
      MethodHandle handle = resolveHandle(caller, site, siteID, methodType, ((Long)uses[(uses.length - 1)]).longValue());
      // Relinking happens before the first invocation, so later calls through the site go straight
      // to the resolved member, cast to the site's exact type.
      site.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
      // The first call is completed here by spreading the collected arguments into the resolved
      // handle.
      Object result = handle.asSpreader(Object[].class, uses.length).invoke(uses);
      return result;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }
	
	  private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String siteID, MethodType methodType) {    
		    // The initial target collects the call's arguments into an Object array and prepends
		    // caller, site, id and type, so the first call reaches the cell 0 handle, which
		    // relinks the site.
		    MutableCallSite site = new MutableCallSite(methodType);    
		    try {      
		    	site.setTarget(
		    			MethodHandles.explicitCastArguments(
		    					MethodHandles
		    					.insertArguments(
		    							bootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 
		    							0, 
		    							new Object[] { 
		    									caller, 
		    									site, 
		    									siteID, 
		    									methodType }), 
		    					methodType));    
		    } 
		    catch (Exception e) {      
		    	StringBuilder sb = new StringBuilder();      
		    	sb.append("").append(" : ").append(siteID).append(" : ").append(methodType.toString());      
		    	throw new RuntimeException(sb.toString(), e);    
		    }    
		    return site;  
	  }
	
	
	
	/**
	 * Throws any Throwable without declaring it: the cast to T is erased, so checked exceptions
	 * pass through as they are.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
	
	private static GameException wrapException(GameException ex) {
		return ex;
	}
	
	// The first character of the site id selects the kind of member handle to build.
	private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String siteID, MethodType methodType, long coord) {
		char type = siteID.charAt(0);
		Field field = null;
		Method method = null;
		MethodHandles.Lookup lookup = caller;
		try {      
			MethodHandle handle;
				 // These four id characters select, in order, an instance getter, an instance
				 // setter, a static getter and a static setter for the resolved field.
				 if ((type == '£') || (type == 'U') || (type == 'õ') || (type == 'ß')) { 
					 field = resolveField(coord);     
					 Class owner = field.getDeclaringClass();
					 String name = field.getName();
					 Class type2 = field.getType();
					 if (type == '£') {
						 handle = lookup.findGetter(owner, name, type2);
					 } else if (type == 'U') {
						 handle = lookup.findSetter(owner, name, type2);
					 } else if (type == 'õ') {
						 handle = lookup.findStaticGetter(owner, name, type2);
					 } else {
						 handle = lookup.findStaticSetter(owner, name, type2);
					 }
				 } else {
					 method = resolveMethod(coord);  
					 Class owner = method.getDeclaringClass();
					 String name = method.getName();
					 MethodType type2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
					 // For methods, 'r' gives a virtual handle, 'ª' a static handle, and any other
					 // character a special handle that uses the owner class itself as the caller.
					 if (type == 'r') { 
						 handle = lookup.findVirtual(owner, name, type2);
					 } else if (type == 'ª') {
						 handle = lookup.findStatic(owner, name, type2);
					 } else { 
						 handle = lookup.findSpecial(owner, name, type2, owner);
					 }
				 }      
				 // A trailing long parameter is dropped so that the handle accepts the site's
				 // extra key argument and ignores it.
				 handle = MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });      
				 return handle;
			 } 
		catch (Exception e) {      
			StringBuilder sb = new StringBuilder();      
			sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : method != null ? method.toString() : " null ").append(" : ").append(e.toString());      
			throw new RuntimeException(sb.toString());
		}    
	}

	private static String textSite0(int id, long key) {
		// Cell 1 caches this call site; each textSite method uses its own cell, so each one is
		// linked separately, once.
		Linkage holder = Linkage.cells.get(1);
		if (holder == null) {
			try {
				holder = Linkage.keep(1, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError localLinkageError) {
				holder = Linkage.keep(1, null, localLinkageError);
			}
		}
		try {
			// invokeExact needs the exact (int, long) to String type, which Linkage.site has
			// already checked against siteType.
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String textSite1(int id, long key) {
		// Same lazy linking as textSite0, cached in cell 3.
		Linkage holder = Linkage.cells.get(3);
		if (holder == null) {
			try {
				holder = Linkage.keep(3, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError localLinkageError) {
				holder = Linkage.keep(3, null, localLinkageError);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String textSite2(int id, long key) {
		// Same lazy linking as textSite0, cached in cell 4.
		Linkage holder = Linkage.cells.get(4);
		if (holder == null) {
			try {
				holder = Linkage.keep(4, Linkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError localLinkageError) {
				holder = Linkage.keep(4, null, localLinkageError);
			}
		}
		try {
			return (String) ((CallSite) holder.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType siteType() {
		Class<?>[] types = { Integer.TYPE, Long.TYPE };
		return MethodType.methodType(String.class, types);
	}

	private static MethodHandle bootstrapSiteHandle() {
		// Cell 2 caches the site-building handle, or its lookup failure, in the same way as cell
		// 0.
		Linkage holder = Linkage.cells.get(2); 
		if (holder == null) { 
			try { 
				holder = Linkage.keep(2, MethodHandles.lookup().findStatic(ColorSlider.class, "", bootstrapSiteType()), null);
			} catch (ReflectiveOperationException localReflectiveOperationException) { 
				holder = Linkage.keep(2, null, Linkage.failure(localReflectiveOperationException)); 
			} 
			catch (LinkageError localLinkageError) {
				holder = Linkage.keep(2, null, localLinkageError);
			}
		}
		return (MethodHandle) holder.get();
	}

	private static MethodType bootstrapSiteType() {
		// Matches bootstrapCallSite's signature: lookup, name and type in, CallSite out.
		Class<?>[] bootstrapParams = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, bootstrapParams);
	}
	
	private static final class Linkage {
		 /**
		  * One slot per linked item: cells 0 and 2 hold bootstrap handles, and cells 1, 3 and 4
		  * hold the text call sites.
		  */
		 static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
		 final Object value;
		 final LinkageError error;
		 Linkage(Object value, LinkageError error) {
			 this.value = value;
			 this.error = error;
		 }
		 static Linkage keep(int cell, Object value, LinkageError error) {
			 // compareAndSet keeps only the first stored holder, so when threads race, all of them
			 // read back the same winner.
			 cells.compareAndSet(cell, (Linkage) null, new Linkage(value, error));
			 return (Linkage) cells.get(cell);
		 }
		 Object get() {
			 // A stored error is thrown again on every access, so a failed link never retries.
			 if (error != null) {
				 throw error;
			 } else {
				 return value;
			 }
		 }
		 static Object site(MethodHandle bootstrap, Object... arguments) {
			 try {
				 Object result = bootstrap.invokeWithArguments(arguments);
				 // The bootstrap must return a CallSite whose target type equals the requested
				 // type in arguments[2]; any other Throwable is wrapped in BootstrapMethodError,
				 // while Errors pass through.
				 if (!(result instanceof CallSite)) {
					 throw new ClassCastException();
				 } else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
					 throw new WrongMethodTypeException();
				 }
				 return result;
			 } catch (Error error) {
				 throw error;
			 } catch (Throwable error) {
				 throw new BootstrapMethodError(error);
			 }
		 }
		 static Object constant(MethodHandle bootstrap, Object... arguments) {
			 try {
				 // The bootstrap's first parameter must be a Lookup, and it needs at least two
				 // parameters; the result is then converted through an identity handle of the
				 // requested class.
				 if (bootstrap.type().parameterCount() < 2 || 
						 !bootstrap.type().parameterType(0).equals(MethodHandles.Lookup.class)) {
					 throw new BootstrapMethodError();
				 }
				 return MethodHandles.identity((Class<?>) arguments[2])
						 .invoke(bootstrap.invokeWithArguments(arguments));
			 } catch (Error error) {
				 throw error;
			 } catch (Throwable error) {
				 throw new BootstrapMethodError(error);
			 }
		 }
		 static LinkageError failure(ReflectiveOperationException e) {
			 LinkageError error = null;
			 // A LinkageError cause is returned as it is; otherwise the exception kind is mapped
			 // to a matching error, with IncompatibleClassChangeError as the default.
			 if (e.getCause() instanceof LinkageError) {
				 return (LinkageError) e.getCause();
			 } else {
				 error = new IncompatibleClassChangeError(e.getMessage());
			 }
			 if (e instanceof IllegalAccessException) {
				 error = new IllegalAccessError(e.getMessage());
			 }
			 if (e instanceof NoSuchMethodException) {
				 error = new NoSuchMethodError(e.getMessage());
			 }
			 if (e instanceof NoSuchFieldException) {
				 error = new NoSuchFieldError(e.getMessage());
			 }
			 error.initCause(e.getCause() == null ? e : e.getCause());
			 return error;
		 }
		 static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			 throw ((T) e);
		 }
	}
}
