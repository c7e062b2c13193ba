/*
 * Implements a horizontal slider whose value lies between minValue and maxValue and is snapped to
 * step on every write. A slider built with a tag becomes a wrapper: it lays out a TextElement
 * beside an inner untagged SliderWidget and forwards value, enable, style, size and position calls
 * to it, so the inner instance holds the real value and does the drawing and mouse tracking.
 * update turns the cursor position into a value while the slider is active, handleKey nudges the
 * value by fixed steps, and render draws the track, fill, knob and value text with GL11 and
 * IconRenderer. The static members resolve classes, fields and methods from keyed entries in two
 * parallel five-slot arrays and build method handles behind a MutableCallSite; decodeString
 * obtains, through that machinery, the icon names that render passes to IconRenderer.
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

public class SliderWidget extends Widget implements Toggleable2, Interactive, Toggleable3
{
	/**
	 * Snap granularity passed to MathUtil.snap by setValue, setClampedValue and update; fixed at
	 * construction.
	 */
	protected final double step;
	/**
	 * Snapped value computed from the cursor on the previous tracking tick; zero means no
	 * reference yet, which skips damping on the next tick, and it is reset to zero whenever the
	 * slider is not tracking.
	 */
	private double lastPosition;
	protected boolean showTrack;
	/**
	 * True exactly when a tag was given; delegate is then a separate inner slider and this
	 * instance mostly forwards calls.
	 */
	protected boolean delegated;
	/**
	 * Running sum of cursor-driven value changes, each scaled by the damping factor; update adds
	 * it to the anchor value while the cursor is off the track vertically.
	 */
	private double integral;
	/**
	 * Points back to this instance when untagged, so every forwarding method checks delegated
	 * first to avoid calling itself forever.
	 */
	protected SliderWidget delegate;
	protected final String tag;
	/**
	 * Created only for a tagged slider; it stays null otherwise, so each use is guarded by
	 * delegated.
	 */
	protected TextElement track;
	/**
	 * isActive also requires the widget not to be disabled, and render clears this flag whenever
	 * Counters flag 0 is not set.
	 */
	protected boolean active;
	protected final double minValue;
	/**
	 * Horizontal cursor offset from the track start, recorded on the last tick the cursor was
	 * within 3 units vertically; update maps it back to the anchor value for damped dragging.
	 */
	private double lastDelta;
	/**
	 * A String entry marks an index as not yet resolved; resolveClass, resolveField and
	 * resolveMethod replace it with the resolved Class, Field or Method.
	 */
	private static final Object[] resolvedCache = new Object[5];
	protected double value = 0;
	/**
	 * Decoded descriptors parallel to resolvedCache, filled lazily by resolveCacheIndex; index 1
	 * is filled up front by initCache.
	 */
	private static final String[] symbolNames = new String[5];
	/**
	 * isEnabled returns this flag for an untagged slider, so true enables keyboard stepping and
	 * the knob halo drawn in render.
	 */
	private boolean locked;
	/**
	 * Null when the label was null; handleKey then keeps scale 1 and render draws an empty string.
	 */
	private DoubleFormatter formatter;
	protected static final double DEFAULT_SCALE = 0.75;
	/**
	 * Used as a margin: getTrackLength subtracts it twice and update shifts the track origin left
	 * by it.
	 */
	protected double ratio = 0.5;
	protected final String suffix;
	protected final double maxValue;
	protected final String label;

	/**
	 * Must run before any resolve call, because resolveCacheIndex reads both arrays that initCache
	 * fills.
	 */
	static
	{
		initCache();
	}

	@Override
	public boolean isEnabled()
	{
		// Disabled always wins; a wrapper then answers for its inner slider, and only an untagged
		// slider reads its own flag.
		if (isDisabled())
		{
			return false;
		}
		if (delegated)
		{
			return delegate.isEnabled();
		}
		return locked;
	}

	@Override
	public void setRatio(double ratio)
	{
		this.ratio = ratio;
	}

	@Override
	public boolean handleKey(char key, int keyCode)
	{
		// Scale becomes 0.1 when the formatter shows two decimals, turning the 10, 1 and 0.1 steps
		// into 1, 0.1 and 0.01.
		double scale = 1;

		if (formatter != null)
		{
			if (formatter.getDecimals() == 2)
			{
				scale = 0.1;
			}
		}

		double largeStep = 10 * scale;
		double normalStep = 1 * scale;
		double fineStep = 0.1 * scale;

		if (isEnabled())
		{
			if (keyCode == 37)
			{

				double newValue = getValue()
						- (KeyStates.isKeyDown(162) ? largeStep
								: (KeyStates.isKeyDown(160)
										? fineStep : normalStep));
				// setClampedValue snaps the result to step and calls notifyChanged, unlike
				// setValue.
				setClampedValue(newValue);
				return true;
			}
			if (keyCode == 39)
			{
				double newValue = getValue()
						+ (KeyStates.isKeyDown(162) ? largeStep
								: (KeyStates.isKeyDown(160) ? fineStep : normalStep));
				setClampedValue(newValue);
				return true;
			}
		}
		// Other keys, or any key while not enabled, fall through to the Widget handling.
		return super.handleKey(key, keyCode);
	}

	public SliderWidget(double maxValue, double minValue, String format,
						String suffix, String tag)
	{
		// Uses a default step of 0.1; the format argument becomes the label, which also seeds the
		// DoubleFormatter.
		this(maxValue, minValue, 0.1, format, suffix, tag);
	}

	@Override
	public void applyStyle(ConfigNode style)
	{
		super.applyStyle(style);

		// Styles the wrapper first, then the inner slider that does the drawing.
		if (delegated)
		{
			delegate.applyStyle(style);
		}
	}

	@Override
	public void setBackground(Color color)
	{
		super.setBackground(color);
		if (delegated)
		{
			delegate.setBackground(color);
		}
	}

	public String getLabel()
	{
		return label;
	}

	public String getSuffix()
	{
		return suffix;
	}

	public SliderWidget(double maxValue, double minValue, double step,
						String label, String suffix, String tag)
	{
		active = false;
		showTrack = true;

		locked = false;

		lastDelta = 0;

		this.maxValue = maxValue;
		this.minValue = minValue;
		this.step = step;
		this.suffix = suffix;
		this.tag = tag;
		this.label = label;
		// A null label leaves formatter null, which suppresses the value text in render.
		if (label != null)
		{
			formatter = new DoubleFormatter(label);
		}

		// Untagged: this instance is the real slider and delegate refers to itself.
		if (tag == null)
		{
			delegate = this;
			delegated = false;
		}
		else
		{
			// Tagged: the TextElement starts 7.5 wide and render resizes it each frame to the
			// tag's text width plus 2.
			delegated = true;
			track = new TextElement(tag, TextStyle.DEFAULT, 0.75, false);
			track.setWidth(7.5);

			// The inner slider gets a null tag, so it takes the untagged branch and nesting stops
			// after one level.
			delegate = new SliderWidget(maxValue, minValue, step, label,
					suffix, null);
			setLayout(new CellLayout2(0, 0, 2, 1, new Margins(0, 0, 0, 0)));
			addChild(track);

			addChild(delegate);
		}
		// Each instance, wrapper and inner alike, registers its own input handler.
		addHandler(null, new SliderInputHandler(this));

		setBackground(getColor());
		setAccentColor(new Color(110, 110, 110, 70));
	}

	protected double getTrackLength()
	{
		// Length minus two ratio margins; render uses it to place the value text vertically.
		return getLength() - getRatio() * 2;
	}

	@Override
	public TextRenderer3 getFont()
	{
		return Client.instance.getPainter().getDefault();
	}

	@Override
	public double getRatio()
	{
		return ratio;
	}

	@Override
	public void setActive(boolean bool)
	{
		active = bool;
	}

	public double getMaxValue()
	{
		return maxValue;
	}

	@Override
	public void setEnabled(boolean bool)
	{
		// Only the innermost slider stores the flag; a wrapper's own locked field is never written
		// here.
		if (delegated)
		{
			delegate.setEnabled(bool);
		}
		else
		{
			locked = bool;
		}
	}

	@Override
	public void setEnabled5(boolean bool)
	{
		// Applied to both levels, since isActive and isEnabled consult the disabled state of the
		// instance they are called on.
		super.setEnabled5(bool);
		if (delegated)
		{
			delegate.setEnabled5(bool);
		}

	}

	@Override
	public boolean isActive()
	{
		return active && !isDisabled();
	}

	public Double getValue()
	{
		// Returns a boxed Double; a wrapper always reports the inner slider's value.
		if (delegated)
		{
			return delegate.getValue();
		}
		return value;
	}

	public void setValue(double newValue)
	{
		// Snaps once here and again in the inner slider, and sends no change notification.
		double strippedValue = MathUtil.snap(newValue, step);

		if (delegated)
		{
			delegate.setValue(strippedValue);
		}
		else
		{
			this.value = strippedValue;

		}
	}

	public double getMinValue()
	{
		return minValue;
	}

	@Override
	public void setSize(double size)
	{
		super.setSize(size);
		if (delegated)
		{
			track.setSize(size);
			delegate.setSize(size);
		}
	}

	@Override
	public void setPosition(double pos)
	{
		super.setPosition(pos);
		if (delegated)
		{
			delegate.setPosition(pos);
		}
	}

	public void setClampedValue(double clamped)
	{
		// When delegated, notifyChanged fires on the inner slider first and then on the wrapper.
		double strippedValue = MathUtil.snap(clamped, step);

		if (delegated)
		{
			delegate.setClampedValue(strippedValue);
		}
		else
		{
			this.value = strippedValue;
		}
		notifyChanged();
	}

	@Override
	public boolean handleClick(int mouseX, int mouseY, int button)
	{

		// A click outside the hovered area switches the slider off through setEnabled(false)
		// before normal click handling.
		if (!isHovered())
		{
			setEnabled(false);
		}
		return super.handleClick(mouseX, mouseY, button);
	}

	@Override
	public void update()
	{


		super.update();

		// Only an untagged slider tracks the mouse, and only while active; a wrapper falls to the
		// reset branch.
		if (isActive() && !delegated)
		{
			Point2 mouse = GlDraw.getScaledMousePos();
			// Example: track start 10 and ratio 0.5 give trackPos 9.5; width 101 gives
			// trackInterval 100; with range 0 to 50 and mouse x 59.5, mouseOffset is 50 and
			// newValue is 50 / 100 * 50 + 0 = 25 before snapping.
			double trackPos = getTrackStart() - getRatio();
			double trackInterval = (getWidth() - getRatio() * 2);
			double mouseOffset = mouse.x - trackPos;
			double vertOffset = Math.abs(getHeight() - mouse.y);
			double valInterval = maxValue - minValue;
			double newValue = MathUtil.snap(
					mouseOffset / trackInterval * valInterval + minValue, step);
			// Captured before the near-track branch may set lastPosition, so the first tick after
			// a reset is never damped.
			boolean bLastPosition = lastPosition == 0;

			// Within 3 units of getHeight vertically the value follows the cursor directly, and
			// this tick becomes the new anchor with integral cleared.
			if (vertOffset < 3)
			{
				vertOffset = 0;

				lastDelta = mouseOffset;

				integral = 0;
				lastPosition = newValue;
			}
			// the further the cursor is from the track vertically, the slower the value follows it
			if (vertOffset != 0 && !bLastPosition)
			{
				// Damping falls linearly with distance: vertOffset 20 gives 0.6, 50 gives 0, and
				// anything past 50 is floored to 0.01. Example: value 25 moving to 30 adds 5 * 0.6
				// = 3 to integral, so newValue becomes 25 + 3 = 28.
				double damping = (50 - vertOffset) / 50;
				if (damping < 0)
				{
					damping = 0.01;
				}
				double anchorValue = MathUtil.snap(
						lastDelta / trackInterval * valInterval + minValue,
						step);
				double delta = newValue - lastPosition;
				if (delta != 0)
				{
					integral += delta * damping;
				}
				lastPosition = newValue;

				// Not snapped here; setClampedValue below snaps it.
				newValue = integral + anchorValue;
			}
			// Values outside the range are replaced by the nearer bound before storing.
			if (newValue > maxValue)
			{
				setClampedValue(maxValue);
			}
			else
			{
				if (newValue < minValue)
				{
					setClampedValue(minValue);
				}
				else
				{
					setClampedValue(newValue);
				}
			}
		}
		else
		{
			// Clears all tracking state so the next activation starts with a fresh anchor.
			lastDelta = integral = lastPosition = 0;
		}
	}

	protected double getFilledLength()
	{
		double min = minValue;
		double max = maxValue;

		// Reads this instance's own value field, not the delegate's. Example: range 0 to 50, value
		// 25, width 100 gives 50.
		return ((value - min) / (max - min)) * getWidth();
	}

	@Override
	public void render(boolean isHovered)
	{

		// Drops the active state whenever Counters flag 0 is unset, which stops update from
		// tracking the mouse.
		if (isActive() && !Counters.hasFlag(0))
		{
			setActive(false);
		}
		if (delegated)
		{
			// Keeps the wrapper's label as wide as its text plus 2 units of padding.
			track.setWidth(getFont().getWidth(tag) + 2);
		}
		// Only a visible, untagged slider with showTrack set draws the track; the wrapper draws
		// only through super.render.
		if (isVisible() && !delegated && showTrack)
		{
			GL11.glEnable(GL11.GL_BLEND);

			GL11.glBlendFunc( GL11.GL_SRC_ALPHA,
					GL11.GL_ONE_MINUS_SRC_ALPHA);

			GL11.glEnable(GL11.GL_ALPHA_TEST);
			GL11.glDisable(GL11.GL_TEXTURE_2D);

			// Track geometry: the background is width minus 3 long and 3 thick, drawn 2 units
			// below getHeight.
			double staticTrackLength = getWidth() - 3;
			double thickness = 3;
			double capWidth = 1;
			double startX = getTrackStart() - 0.5;

			double endX = getTrackStart() + staticTrackLength - capWidth;
			double staticTrackStart = getHeight() + 2;

			Color color = Color.BLACK.brighter();
			// Both end caps come from icon names returned by decodeString, with a plain quad
			// between them.
			IconRenderer.drawIcon(color, (float) startX,
					(float) staticTrackStart, decodeString(5720, 316220235517524L),
					(float) capWidth * 2, (float) thickness, (boolean) false);
			IconRenderer.drawIcon(color, (float) endX,
					(float) staticTrackStart, decodeString(5721, 316220235517524L),
					(float) capWidth * 2, (float) thickness, (boolean) false);

			double quadX = startX + capWidth;

			GlDraw.drawQuadWithColor(color, quadX,
					staticTrackStart + thickness, quadX + staticTrackLength - capWidth,
					staticTrackStart + thickness, quadX + staticTrackLength - capWidth,
					staticTrackStart, quadX, staticTrackStart);

			// The knob shifts left less when the fill is short: filled length up to 1 gives 0, up
			// to 3 gives -0.5, up to 5 gives -1, up to 7 gives -1.5, longer gives -2.5; an exact
			// boundary takes the earlier branch.
			double knobOffset = -2.5;
			if (getFilledLength() <= 1)
			{
				knobOffset = 0;
			}
			else if (getFilledLength() >= 1
					&& getFilledLength() <= 3)
			{
				knobOffset = -0.5;
			}
			else if (getFilledLength() >= 3
					&& getFilledLength() <= 5)
			{
				knobOffset = -1;
			}
			else if (getFilledLength() >= 5
					&& getFilledLength() <= 7)
			{
				knobOffset = -1.5;
			}
			// Fill quad in the accent colour from quadX up to the filled length.
			GlDraw.drawQuadWithColor(getColor(), quadX,
					staticTrackStart + thickness,
					quadX + getFilledLength() - capWidth,
					staticTrackStart + thickness,
					quadX + getFilledLength() - capWidth, staticTrackStart,
					quadX, staticTrackStart);

			Color baseColor = getColor();

			// Same colour forced fully opaque for the left cap drawn over the fill.
			Color opaqueColor = new Color(baseColor.getRed(), baseColor.getGreen(),
					baseColor.getBlue(), 255);
			IconRenderer.drawIcon(opaqueColor, (float) startX,
					(float) staticTrackStart, decodeString(5722, 316220235517524L),
					(float) capWidth * 2, (float) thickness, (boolean) false);

			// Example: track start 10, filled 50, ratio 0.5 and offset -2.5 give knobX 10 + 50 +
			// 0.5 - 2.5 - 1 = 57.
			double knobX = getTrackStart() + getFilledLength() + getRatio()
					+ knobOffset - 1;
			IconRenderer.drawIcon(getColor(), (float) knobX,
					(float) staticTrackStart, decodeString(5723, 316220235517524L),
					(float) capWidth * 2, (float) thickness, (boolean) false);
			// The 7-by-7 halo at alpha 150 is drawn only when enabled.
			if (isEnabled())
			{

				IconRenderer.drawIcon(
						new Color(baseColor.getRed(), baseColor.getGreen(),
								baseColor.getBlue(), 150), (float)
								knobX - 1.5F, (float) staticTrackStart - 2,
						decodeString(5724, 316220235517524L), (float) 7, (float)
								7, (boolean) false);
			}
			// The knob core uses a contrast colour chosen by ColorUtils.pickContrast from the
			// accent colour.
			IconRenderer.drawIcon(
					ColorUtils.pickContrast(getColor(), 80, 240),
					(float) knobX - 1.0F,
					(float) staticTrackStart - 1.5F, decodeString(5725, 316220235517524L),
					(float) 6, (float) 6, (boolean) false);

			// Texturing is restored here because text drawing needs it after the untextured quads
			// above.
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			String renderStr = "";
			if (formatter != null)
			{
				String valueStr;
				// An empty label shows the value truncated to an int; otherwise the formatter
				// decides the digits.
				if (label.isEmpty())
				{
					valueStr = (int) value + "";
				}
				else
				{
					valueStr = formatter.formatDouble(value);
				}
				renderStr = valueStr + suffix;
			}
			TextRenderer3 textRenderer = Client.instance.getPainter().getScaled(0.75);

			// Right-aligned: x is the track start plus width minus the string width minus 2.
			textRenderer.drawTextPlain(
					renderStr,
					getTrackStart()
							+ (getWidth() - textRenderer.getStringWidth(renderStr))
							- 2,
					(getHeight() - getTrackLength()) + 1, -1);
			GL11.glDisable(GL11.GL_BLEND);

		}
		super.render(isHovered);
	}

	/**
	 * Fills all five slots; String entries mean unresolved, while slot 1 holds Integer.TYPE
	 * directly with its descriptor prefilled, so resolveCacheIndex returns early for it.
	 */
	private static  void initCache() { Object[] cache = resolvedCache;
		cache[0] = "";
		cache[1] = Integer.TYPE;
		symbolNames[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = ""; }

	/**
	 * Decodes the index's descriptor, loads the class with Class.forName on first use and caches
	 * it; load failures become a RuntimeException carrying only the message text.
	 */
	private static  Class resolveClass(long key) {
		int index = SliderWidget.resolveCacheIndex(key);
		Object cached = resolvedCache[index];
		Class clazz;
		try {
			if (cached instanceof String) {
				clazz = Class.forName(symbolNames[index]);
				resolvedCache[index] = clazz;
				return clazz;
			}
		}
		catch (Exception exception) {
			throw new RuntimeException(exception.toString());
		}
		clazz = (Class)cached;
		return clazz;
	}

	/**
	 * Descriptor layout: owner class key in base 36, char 8, field name, char 8, field type key in
	 * base 36. The search checks declared fields, then superinterfaces depth-first, then climbs
	 * superclasses to java.lang.Object, jumping to the class of a fixed key when getSuperclass
	 * returns null.
	 */
	private static  Field resolveField(long key) {
		int index = SliderWidget.resolveCacheIndex(key);
		Object cached = resolvedCache[index];
		if (!(cached instanceof String)) {
			return (Field)cached;
		}
		String descriptor = symbolNames[index];
		int separator = descriptor.indexOf(8);
		Class owner = SliderWidget.resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
		int start = separator + 1;
		separator = descriptor.indexOf(8, start);
		String fieldName = descriptor.substring(start, separator);
		start = separator + 1;
		Class fieldType = SliderWidget.resolveClass(Long.parseLong(descriptor.substring(start), 36));
		Class current = owner;
		Field field;
		do {
			if ((field = SliderWidget.findDeclaredField(current, fieldName, fieldType)) != null) {
				resolvedCache[index] = field;
				return field;
			}
			Class[] interfaces = current.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					if ((field = SliderWidget.findField(interfaces[i], fieldName, fieldType)) == null) continue;
					resolvedCache[index] = field;
					return field;
				}
			}
			if (current.getName().equals("java.lang.Object")) break;
			if ((current = current.getSuperclass()) != null) continue;
			current = SliderWidget.resolveClass(266048922210426L);
		} while (true);
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("NoSuchFieldException").append(" in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
		throw new RuntimeException(stringBuffer.toString());
	}

	/**
	 * Descriptor layout: owner key, name, then type keys each ending in char 8, the last being the
	 * return type. Example: three types after the name give typeCount 3, two parameters and the
	 * third as return type. Superclass declared methods are searched first, then interfaces along
	 * the same chain.
	 */
	private static  Method resolveMethod(long key) {
		int index = SliderWidget.resolveCacheIndex(key);
		Object cached = resolvedCache[index];
		if (!(cached instanceof String)) {
			return (Method)cached;
		}
		String descriptor = symbolNames[index];
		int separator = descriptor.indexOf(8);
		Class owner = SliderWidget.resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
		int start = separator + 1;
		separator = descriptor.indexOf(8, start);
		String methodName = descriptor.substring(start, separator);
		int typeCount = -1;
		int position = separator;
		do {
			++typeCount;
			++position;
		} while ((position = descriptor.indexOf(8, position)) > -1);
		int parameterCount = typeCount - 1;
		Class[] parameterTypes = new Class[parameterCount];
		Class returnType = null;
		start = separator + 1;
		for (int i = 0; i < typeCount; ++i) {
			separator = descriptor.indexOf(8, start);
			returnType = SliderWidget.resolveClass(Long.parseLong(descriptor.substring(start, separator), 36));
			if (i < parameterCount) {
				parameterTypes[i] = returnType;
			}
			start = separator + 1;
		}
		Method method;
		Class current = owner;
		do {
			if ((method = SliderWidget.findDeclaredMethod(current, methodName, returnType, parameterCount, parameterTypes)) != null) {
				resolvedCache[index] = method;
				return method;
			}
			if (current.getName().equals("java.lang.Object")) break;
			if ((current = current.getSuperclass()) != null) continue;
			SliderWidget.resolveClass(266048922210426L);
			break;
		} while (true);
		current = owner;
		do {
			Class[] interfaces;
			if ((interfaces = current.getInterfaces()) != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					if ((method = SliderWidget.findMethod(interfaces[i], methodName, returnType, parameterCount, parameterTypes)) == null) continue;
					resolvedCache[index] = method;
					return method;
				}
			}
			if (current.getName().equals("java.lang.Object")) break;
			if ((current = current.getSuperclass()) != null) continue;
			current = SliderWidget.resolveClass(266048922210426L);
		} while (true);
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("NoSuchMethodException").append(" in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
		for (int i = 0; i < parameterCount; ++i) {
			stringBuffer.append(parameterTypes[i].getName());
			if (i + 1 >= parameterCount) continue;
			stringBuffer.append(", ");
		}
		stringBuffer.append(')');
		throw new RuntimeException(stringBuffer.toString());
	}

	/**
	 * Matches exact name and identical type; a subtype of the requested type does not match.
	 */
	private static  Field findDeclaredField(Class owner, String name, Class type) {
		Field[] fields = owner.getDeclaredFields();
		for (Field field : fields) {
			if (!field.getName().equals(name) || field.getType() != type) continue;
			return field;
		}
		return null;
	}

	/**
	 * Depth-first over superinterfaces; the first match wins.
	 */
	private static  Field findField(Class owner, String name, Class type) {
		Field field = SliderWidget.findDeclaredField(owner, name, type);
		if (field != null) {
			return field;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				field = SliderWidget.findField(interfaces[i], name, type);
				if (field == null) continue;
				return field;
			}
		}
		return null;
	}

	/**
	 * Requires exact name, identical return type and identical parameter types in order.
	 */
	private static  Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method[] methods = owner.getDeclaredMethods();
		block1 : for (Method method : methods) {
			if (!method.getName().equals(name) || method.getReturnType() != returnType) continue;
			Class[] actualTypes = method.getParameterTypes();
			if (actualTypes.length != parameterCount) continue;
			for (int i = 0; i < parameterCount; ++i) {
				if (actualTypes[i] == parameterTypes[i]) continue;
				continue block1;
			}
			return method;
		}
		return null;
	}

	/**
	 * Searches the given type, then its superinterfaces depth-first.
	 */
	private static  Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
		Method method = SliderWidget.findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
		if (method != null) {
			return method;
		}
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				method = SliderWidget.findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
				if (method == null) continue;
				return method;
			}
		}
		return null;
	}

	/**
	 * The first char of the call-site name picks the handle kind: ó getter, ¥ setter, r static
	 * getter, K static setter, à virtual, ê static, any other findSpecial with the owner as
	 * caller. The trailing long parameter is dropped so the handle fits the site type, which
	 * carries the key last.
	 */
	private static  MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
		char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle methodHandle;
			if (kind == '\u00f3' || kind == '\u00a5' || kind == 'r' || kind == 'K') {
				field = SliderWidget.resolveField(key);
				Class<?> owner = field.getDeclaringClass();
				String memberName = field.getName();
				Class<?> fieldType = field.getType();
				if (kind == '\u00f3') {
					methodHandle = lookup.findGetter(owner, memberName, fieldType);
				} else if (kind == '\u00a5') {
					methodHandle = lookup.findSetter(owner, memberName, fieldType);
				} else if (kind == 'r') {
					methodHandle = lookup.findStaticGetter(owner, memberName, fieldType);
				} else {
					methodHandle = lookup.findStaticSetter(owner, memberName, fieldType);
				}
			} else {
				method = SliderWidget.resolveMethod(key);
				Class<?> owner = method.getDeclaringClass();
				String memberName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == '\u00e0') {
					methodHandle = lookup.findVirtual(owner, memberName, methodType);
				} else if (kind == '\u00ea') {
					methodHandle = lookup.findStatic(owner, memberName, methodType);
				} else {
					methodHandle = lookup.findSpecial(owner, memberName, methodType, owner);
				}
			}
			return MethodHandles.dropArguments(methodHandle, type.parameterCount() - 1, long.class);
		}
		catch (Exception e) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
			throw new RuntimeException(stringBuilder.toString());
		}
	}

	/**
	 * Rethrows any Throwable without wrapping, through an unchecked generic cast; the return type
	 * only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException die(Throwable thrown) throws T { throw (T)thrown; }

	/**
	 * Runs on the first call through a site: the last argument is the key, the real handle
	 * replaces the site target so later calls skip this path, then the handle is invoked once with
	 * the collected arguments.
	 */
	private static  Object dispatchCall(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) { try {
		long key = (Long)arguments[arguments.length - 1];
		MethodHandle methodHandle = SliderWidget.createHandle(lookup, site, name, type, key);
		site.setTarget(MethodHandles.explicitCastArguments(methodHandle, type));
		Object result = methodHandle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		return result;
	}
	catch (Throwable e) {
		throw SliderWidget.die(e);
	} }

	/**
	 * The new site starts at dispatchCall with lookup, site, name and type bound in front and
	 * every call argument gathered into an Object[].
	 */
	private static  CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite mutableCallSite = new MutableCallSite(type);
		try {
			MethodHandle methodHandle = SliderWidget.dispatchHandle();
			methodHandle = methodHandle.asCollector(Object[].class, type.parameterCount());
			methodHandle = MethodHandles.insertArguments(methodHandle, 0, lookup, mutableCallSite, name, type);
			methodHandle = MethodHandles.explicitCastArguments(methodHandle, type);
			mutableCallSite.setTarget(methodHandle);
			return mutableCallSite;
		}
		catch (Exception exception) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("").append(" : ").append(name).append(" : ").append(type.toString());
			throw new RuntimeException(stringBuilder.toString(), exception);
		}
	}

	// Decodes the cached symbol name for the given key in place and returns its cache index
	private static  int resolveCacheIndex(long key) {
		// The top 18 bits give the cache index, which must fall within the five slots.
		int index = (int)(key >>> 46);
		if (symbolNames[index] != null) {
			return index;
		}
		Object cached = resolvedCache[index];
		if (!(cached instanceof String)) {
			return index;
		}
		int shift;
		// Bits 42 to 47 choose the offset from this fixed table.
		switch ((int)(key >>> 42 & 63L)) {
			case 0: {
				shift = 16;
				break;
			}
			case 1: {
				shift = 58;
				break;
			}
			case 2: {
				shift = 29;
				break;
			}
			case 3: {
				shift = 47;
				break;
			}
			case 4: {
				shift = 18;
				break;
			}
			case 5: {
				shift = 39;
				break;
			}
			case 6: {
				shift = 27;
				break;
			}
			case 7: {
				shift = 50;
				break;
			}
			case 8: {
				shift = 12;
				break;
			}
			case 9: {
				shift = 36;
				break;
			}
			case 10: {
				shift = 34;
				break;
			}
			case 11: {
				shift = 45;
				break;
			}
			case 12: {
				shift = 17;
				break;
			}
			case 13: {
				shift = 56;
				break;
			}
			case 14: {
				shift = 37;
				break;
			}
			case 15: {
				shift = 52;
				break;
			}
			case 16: {
				shift = 1;
				break;
			}
			case 17: {
				shift = 22;
				break;
			}
			case 18: {
				shift = 30;
				break;
			}
			case 19: {
				shift = 35;
				break;
			}
			case 20: {
				shift = 2;
				break;
			}
			case 21: {
				shift = 11;
				break;
			}
			case 22: {
				shift = 26;
				break;
			}
			case 23: {
				shift = 5;
				break;
			}
			case 24: {
				shift = 3;
				break;
			}
			case 25: {
				shift = 23;
				break;
			}
			case 26: {
				shift = 32;
				break;
			}
			case 27: {
				shift = 54;
				break;
			}
			case 28: {
				shift = 51;
				break;
			}
			case 29: {
				shift = 57;
				break;
			}
			case 30: {
				shift = 60;
				break;
			}
			case 31: {
				shift = 20;
				break;
			}
			case 32: {
				shift = 9;
				break;
			}
			case 33: {
				shift = 62;
				break;
			}
			case 34: {
				shift = 44;
				break;
			}
			case 35: {
				shift = 6;
				break;
			}
			case 36: {
				shift = 48;
				break;
			}
			case 37: {
				shift = 53;
				break;
			}
			case 38: {
				shift = 28;
				break;
			}
			case 39: {
				shift = 13;
				break;
			}
			case 40: {
				shift = 42;
				break;
			}
			case 41: {
				shift = 59;
				break;
			}
			case 42: {
				shift = 21;
				break;
			}
			case 43: {
				shift = 55;
				break;
			}
			case 44: {
				shift = 61;
				break;
			}
			case 45: {
				shift = 49;
				break;
			}
			case 46: {
				shift = 40;
				break;
			}
			case 47: {
				shift = 14;
				break;
			}
			case 48: {
				shift = 19;
				break;
			}
			case 49: {
				shift = 8;
				break;
			}
			case 50: {
				shift = 33;
				break;
			}
			case 51: {
				shift = 7;
				break;
			}
			case 52: {
				shift = 0;
				break;
			}
			case 53: {
				shift = 63;
				break;
			}
			case 54: {
				shift = 38;
				break;
			}
			case 55: {
				shift = 31;
				break;
			}
			case 56: {
				shift = 24;
				break;
			}
			case 57: {
				shift = 46;
				break;
			}
			case 58: {
				shift = 15;
				break;
			}
			case 59: {
				shift = 4;
				break;
			}
			case 60: {
				shift = 25;
				break;
			}
			case 61: {
				shift = 10;
				break;
			}
			case 62: {
				shift = 43;
				break;
			}
			default: {
				shift = 41;
			}
		}
		int offset = shift;
		int[] keyParts = new int[6];
		// Splits the low 42 bits into six 7-bit parts, each reduced by the offset modulo 128;
		// example: part 10 with offset 16 gives -6 + 128 = 122.
		for (int i = 0; i < keyParts.length; ++i) {
			int part = (int)(key >>> 7 * (5 - i) & 127L) - offset;
			if (part < 0) {
				part += 128;
			}
			keyParts[i] = part;
		}
		char[] chars = ((String)cached).toCharArray();
		int mask;
		// XORs each char with the parts in rotation and stops early at the first zero part,
		// leaving the remaining chars unchanged.
		for (int i = 0; i < chars.length && (mask = keyParts[i % keyParts.length]) != 0; ++i) {
			chars[i] = (char)(chars[i] ^ mask);
		}
		// resolvedCache still holds the String, so the resolve methods still treat this index as
		// unresolved.
		symbolNames[index] = new String(chars);
		return index;
	}
	private static MethodType bootstrapType()
	{
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodHandle bootstrapHandle()
	{
		// Slot 1 caches the lookup outcome; a failure is stored as a LinkageError and rethrown by
		// get on every later call.
		CallSiteLinkage result = CallSiteLinkage.cells.get(1);
		if (result == null) {
			try {
				result = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SliderWidget.class, "", SliderWidget.bootstrapType()), null);
			}
			catch (ReflectiveOperationException exception) {
				result = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
			}
			catch (LinkageError error) {
				result = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle)result.get();
	}

	private static MethodType dispatchType()
	{
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
	}

	private static MethodHandle dispatchHandle()
	{
		// Slot 7 caches this handle the same way bootstrapHandle uses slot 1.
		CallSiteLinkage result = CallSiteLinkage.cells.get(7);
		if (result == null) {
			try {
				result = CallSiteLinkage.keep(7, MethodHandles.lookup().findStatic(SliderWidget.class, "", SliderWidget.dispatchType()), null);
			}
			catch (ReflectiveOperationException exception) {
				result = CallSiteLinkage.keep(7, null, CallSiteLinkage.failure(exception));
			}
			catch (LinkageError error) {
				result = CallSiteLinkage.keep(7, null, error);
			}
		}
		return (MethodHandle)result.get();
	}

	private static MethodType stringSiteType()
	{
		return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
	}

	private static String decodeString(int n, long key)
	{
		// Slot 0 holds the call site, built once through the bootstrap handle with type (int,
		// long) returning String.
		CallSiteLinkage result = CallSiteLinkage.cells.get(0);
		if (result == null) {
			try {
				result = CallSiteLinkage.keep(0, CallSiteLinkage.site(SliderWidget.bootstrapHandle(), MethodHandles.lookup(), "", SliderWidget.stringSiteType()), null);
			}
			catch (LinkageError error) {
				result = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact requires exactly an int and a long, matching stringSiteType; any
			// throwable is rethrown unchanged by pass.
			return (String)((CallSite)result.get()).getTarget().invokeExact(n, key);
		}
		catch (Throwable exception) {
			throw CallSiteLinkage.pass(exception);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError that replaced it; cells has eight slots
	 * indexed by the callers above.
	 */
	private static final class CallSiteLinkage
	{
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(8);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int slot, Object value, LinkageError error)
		{
			// compareAndSet lets the first writer win under races; the stored entry is returned,
			// which may not be the one just built.
			cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
			return cells.get(slot);
		}

		Object get()
		{
			// A stored error is thrown again on every call instead of retrying the link.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object ... arguments)
		{
			try {
				// Checks that the result is a CallSite whose target type equals arguments[2];
				// Errors pass through and other throwables become BootstrapMethodError.
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			}
			catch (Error exception) {
				throw exception;
			}
			catch (Throwable exception) {
				throw new BootstrapMethodError(exception);
			}
		}

		static Object constant(MethodHandle bootstrap, Object ... arguments)
		{
			try {
				// The bootstrap must take at least two parameters starting with Lookup; its result
				// is passed through identity on the class in arguments[2], which converts it to
				// that type.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error exception) {
				throw exception;
			}
			catch (Throwable exception) {
				throw new BootstrapMethodError(exception);
			}
		}

		static LinkageError failure(ReflectiveOperationException exception)
		{
			// A LinkageError cause is returned as is; otherwise later type checks override earlier
			// ones, with IncompatibleClassChangeError as the default.
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError)exception.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				error = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exception.getMessage());
			}
			error.initCause(exception.getCause() == null ? exception : exception.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable exception) throws T
		{
			// Rethrows the exception as is, so checked throwables pass without wrapping.
			throw (T)exception;
		}
	}
}
