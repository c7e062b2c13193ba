/*
 * Implements an abstract single-line text input widget. It keeps the text, placeholder and caret,
 * and each frame draws a border, the text, a blinking caret and a small child label. Text that
 * overflows is scrolled left and clipped. Focus lives in the shared ModuleOverlay.activeWrapper
 * field: handleEvent sets it, and isFocused and unfocus read and clear it. Several strings come
 * from static string-site helpers, which link a call site once, store it in a LinkageCell slot and
 * then call it with an int and a long. Other static helpers unpack a long metadata value into a
 * cache slot, resolve the decoded text into a Class, Method or Field, and bind a MutableCallSite
 * to a matching method handle on first use.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public abstract class TextField extends Widget4 {

	/**
	 * While false, isFocused returns false and renderText always draws the placeholder with no
	 * caret.
	 */
	private boolean active = true;
	private String placeholder;
	/**
	 * Starts as an empty string, because renderText, hasVisibleText and getFreeWidth's caller call
	 * methods on it every frame.
	 */
	private String text = "";
	protected ColorGradient style;

	/**
	 * True from stopStyle until an updateState call finds the widget neither hovered nor focused,
	 * so the style gradient is reset once per transition, not every frame.
	 */
	private boolean started;
	/**
	 * timer paces the caret blink in drawCursor; repeatTimer is reset every 100 ms in renderText
	 * while focused and Engine.compatible(8) holds.
	 */
	private final Timer timer;
	private final Timer repeatTimer;

	/**
	 * Index into the string being drawn; renderText clamps it to 0..length before measuring, and
	 * setText moves it to the end.
	 */
	protected int caretPos = 0;
	private Color textColor;
	protected Color backgroundColor;
	private boolean showBorder;

	private Color foreground;
	private List<Callback2> elements;

	int limit = -1;

	protected LabelWidget2 canvas;
	/**
	 * Shared by every instance; getParents and setParents hand over and replace the array
	 * reference itself.
	 */
	private static Widget4[] defaultParents;

	public static Widget4[] getParents() {
	  return defaultParents;
	}

	public static void setParents( Widget4[]  par){
		defaultParents= par;
	}

	
	/**
	 * Five parallel slots: cache holds either a String not yet resolved or the resolved Class,
	 * Method or Field, and decodedNames holds the decoded text for the same index.
	 */
	private static final Object[] cache;
	private static final String[] decodedNames;

	static {
	  // Both arrays must exist before initDecodedNames writes into them, so this order is
	  // required.
	  cache = new Object[5];
	  decodedNames = new String[5];
	  initDecodedNames();

	  if (getParents() != null)
		  setParents(new Widget4[1]);
	}
	
	/**
	 * Decodes the slot picked by the metadata, loads the class by its decoded name and stores the
	 * Class over the String, so later calls return it directly. A slot that already holds a Class,
	 * such as slot 1 with int.class, skips loading. A load failure becomes a RuntimeException that
	 * carries only the original exception's text.
	 */
	private static Class resolveClass(long metadata) {	
		int index = decodeIndex(metadata);
		
		Object res = cache[index];
		if (res instanceof String) {
			try {
				res = Class.forName(decodedNames[index]);
				cache[index] = res;
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}
		return (Class)res;
	}

	/**
	 * Creates a call site whose first target routes every call, with its arguments, to the
	 * collector handle. That handle has invokeBootstrap's parameter shape, so the first call can
	 * resolve the real target and replace this one.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
		MutableCallSite mcs = new MutableCallSite(mt);
		try {
			// Binds the lookup, call site, name and type as leading arguments, and asCollector
			// packs the call's own arguments into one Object[]. One handle can therefore serve any
			// call shape, and explicitCastArguments adapts it to mt, the exact type the call site
			// requires.
			MethodHandle target = MethodHandles.insertArguments(collectorHandle().asCollector(Object[].class, mt.parameterCount()), 0, lookup, mcs, name, mt);
			mcs.setTarget(MethodHandles.explicitCastArguments(target, mt));
			return mcs;
		} catch (Exception e) {
			throw new RuntimeException(""+" : "+name+" : "+mt.toString(), e);
		}
	}

	/**
	 * Builds the style, timers and colours before the canvas. The listener and layout are attached
	 * after the canvas exists, since both receive this widget, and the canvas then becomes the
	 * only child.
	 */
	public TextField(final String placeholder) {
		this.placeholder = placeholder;

		this.elements = new ArrayList<>();
		this.style = new ColorGradient(0.15, Defaults.x,
				Defaults.z);

		this.timer = new Timer();
		this.foreground = Defaults.y;
		this.showBorder = true;
		this.textColor = Defaults.i;
		this.repeatTimer = new Timer();
		this.canvas = new LabelWidget2(stringSite3(6240, 319300002958127L));
		this.backgroundColor = null;

		canvas.addListener(new TextFieldCanvasListener(this));

		setLayout( new TextFieldLayout(this));

		this.addChildren(new  Widget4[]{this.canvas});
	}
	
	/**
	 * Returns the exception unchanged, so each throw wrapException(ex) rethrows the same
	 * GameException.
	 */
	private static GameException wrapException(GameException ex) {		
		return ex;
	}

	@Override
	public void tick() {	

		try {
			// The canvas is recoloured every frame from backgroundColor or the default, and
			// brightened while hovered, so hover state never sticks.
			canvas.setFillColor2(backgroundColor != null ? backgroundColor : Defaults.getDefaultColor());
			if (canvas.isMouseOver())
				canvas.setFillColor2(canvas.getFillColor2().brighter());
			// Places the canvas against the right content edge. For example, with posX 10 and
			// content width 100 this gives 10 + 100 - 5 - 5 - 8 = 92.
			canvas.setPosX(this.getPosX() + this.getContentWidth() - this.getSpacing() - this.getPadding() - 8);
			canvas.setPosY(this.getPosY());
			canvas.setWidth(this.getWidth());
			canvas.setHeight(8);
			// TimedWidget instances get only the canvas update and super.tick, with no border and
			// no text.
			if (!(this instanceof TimedWidget)) {
				if (showBorder) {
					// Outlines with the style gradient's current value, then fills a rectangle
					// inset by 0.5 and 1 unit smaller inside it with textColor. Vertical extents
					// here use getWidth, horizontal ones getContentWidth.
					GlShapes.drawRoundedBorder(this.getContentX(), this.getPosY() + this.getCursorWidth() / 2f,
							this.getContentWidth() - this.getPadding() * 2, this.getWidth() - this.getCursorWidth(),
							this.style.getValue(), 2, 1, 1);
					GlShapes.drawRect(this.getContentX() + 0.5f, this.getPosY() + this.getCursorWidth() / 2f + 0.5f,
							this.getContentWidth() - this.getPadding() * 2 - 1, this.getWidth() - this.getCursorWidth() - 1,
							this.textColor);
				}
				this.renderText();
			}
		} catch (GameException ex) {
			throw wrapException(ex);
		}

		// Runs outside the try, after this widget's own drawing and canvas updates.
		super.tick();
	}

	public Color getTextColor() {
		return this.textColor;
	}

	/**
	 * Resets the gradient only once hover and focus are both gone, and clears started so the reset
	 * happens only once.
	 */
	@Override
	public void updateState() {	

		try {
		if (!this.started)
			return;
		if (this.isMouseOver() || this.isFocused())
			return;
		this.style.reset();
		this.started = false;
	} catch (GameException ex) {
		throw wrapException(ex);
	}
	}

	/**
	 * Resets the gradient only on entering the started state, so repeated calls while started do
	 * not restart it.
	 */
	@Override
	public void stopStyle() {

		
		try {
		if (!this.started)
			this.style.reset();
		}catch (GameException ex) {
		throw wrapException(ex);
		}
		this.started = true;

	}

	public void drawCursor(final TextRenderer3 renderer, double x, double y) {	
		try {
		// Gives a one-second blink: drawn while under 500 ms have elapsed, hidden from 500 to 999
		// ms, and the timer restarts once 1000 ms is reached.
		if (!this.getTimer().hasElapsed(500))
			renderer.drawCenteredColoredText( stringSite0(6243, 319300002958127L), x, y, Defaults.v);
		}	catch (GameException ex) {
		throw wrapException(ex);
	}
		try {
		if (this.getTimer().hasElapsed(1000))
			this.getTimer().reset();
		}catch (GameException ex) {
		throw wrapException(ex);
	}
	}

	public float getSpacing() {
		return 5;
	}
	
	public void renderText() {		

		// Text is measured and drawn at scale 0.9, and the caret uses a separate 1.2 surface.
		final TextRenderer3 renderer = this.createSurface(0.9);

		final double textWidth = renderer.getWidth(stringSite1(6241, 319300002958127L));
		// Centres the text vertically within getWidth, which acts as this widget's vertical size.
		double y = this.getPosY() + this.getWidth() / 2D - textWidth / 2D;

		try {
		String draw = this.getText();
		int braces = 0;
		// b2 is nonzero only while focused and active; it turns on the caret and suppresses the
		// placeholder.
		if (this.isFocused() && active)
			braces = 1;
		
		final int b2 = braces;
		

		double charWidth = 0;

		// The placeholder is shown only when b2 is 0, so an empty focused field shows an empty
		// string with a caret, and an inactive field always shows the placeholder.
		if (!this.active || this.getText() == null || this.getText().length() < 1)
			if (b2 == 0)
				draw = this.getPlaceholder();

		if (draw == null)
			draw = "";

		// Overflow is measured from getText, not from draw. For example, text 120 wide with free
		// width 82 gives d = 38, so the text is clipped and shifted 38 left to keep its end in
		// view.
		double d = createSurface(0.9d).getStringWidth(this.getText()) - this.getFreeWidth();
		
		boolean less = d > 0;

		double m = 0d;

		// pushScissor and popScissor are guarded by the same flag so the scissor stack stays
		// balanced.
		if(less) {
			GlDraw.pushScissor(this.getContentX() + this.getSpacing(), this.getPosY() + 2.5, this.getContentWidth()
					- this.getSpacing() * 2f, this.getWidth() - 5);
			m = -d; 
		}
			

			renderer.drawCenteredColoredText(draw, this.getContentX() + this.getSpacing()+m, y, this.foreground);

		if(less)
			GlDraw.popScissor();
		
		if (b2 != 0) {
			// Clamps a stale caret, for example caretPos 7 over "abc" becomes 3.
			if (this.caretPos >= draw.length())
				this.caretPos = draw.length();

			if (this.caretPos < 0)
				this.caretPos = 0;
			// The caret x is the text start plus the scroll shift plus the width of the characters
			// before the caret.
			charWidth = renderer.getStringWidth(draw.substring(0, this.caretPos));

			final TextRenderer3 caretRenderer = this.createSurface(1.2);
			this.drawCursor(caretRenderer, this.getContentX() + this.getSpacing()+m + charWidth,
					this.getPosY() + this.getWidth() / 2D
							- caretRenderer.getWidth( stringSite2(6242, 319300002958127L)) / 2);
		

		}
		
		if(b2 != 0 && Engine.compatible(8))
			if(this.getRepeatTimer().hasElapsed(100)) {
					this.getRepeatTimer().reset();
			
			}
		} catch (GameException ex) {
		throw wrapException(ex);
	} 

	}

	public LabelWidget2 getCanvas() {
		return this.canvas;
	}

	public float getCursorWidth() {
		return 5;
	}

	public float getPadding() {
		return 5;
	}

	public String getText() {
		return this.text;
	}

	/**
	 * Returns getHeight: here horizontal sizes come from getHeight and vertical ones from
	 * getWidth.
	 */
	public double getContentWidth() {
		return this.getHeight();
	}

	public Timer getTimer() {
		return this.timer;
	}

	private double getContentX() {
		return this.getPosX() + this.getPadding();
	}

	public boolean hasVisibleText() {
		try {
			// Removes every match of a pattern from a linked string site and reports whether any
			// characters remain.
			return this.getText().replaceAll( stringSite4(6244, 319300002958127L), "").length() > 0;
		}catch (GameException ex) {
		throw wrapException(ex);
	}
	}

	@Override
	public void onAttach() {
	}

	@Override
	public void onDetach() {
	}

	public void setActive(final boolean active) {
		this.active = active;
	}

	public void setBackgroundColor(final Color color) {
		this.backgroundColor = color;
	}

	public void setForeground(final Color foreground) {
		this.foreground = foreground;
	}

	public void setLimit(final int limit) {
		this.limit = limit;

	}

	public void setPlaceholder(final String placeholder) {
		this.placeholder = placeholder;
	}

	public void setShowBorder(final boolean showBorder) {
		this.showBorder = showBorder;
	}

	public void setStyle(final ColorGradient style) {
		this.style = style;
	}


	@Override
	public void handleEvent(final Linker2 object) {

		try {
		// A right click clears the text but still goes on through the focus logic below.
		if (object.getOwner().equals(MouseButton.RIGHT_CLICK))
			this.setText("");
	} catch (GameException ex) {
		throw wrapException(ex);
	}

	try {
		// Bounds are checked only while some widget holds focus. With no focus holder, any event
		// focuses this field. An event outside the bounds calls unfocus, which changes nothing
		// unless this field holds focus, and then stops.
		if (ModuleOverlay.activeWrapper != null)
			if (!this.getBounds().contains(object.getKind(), object.getIndex())) {
				this.unfocus();
				return;
			}
		} catch (GameException ex) {
			throw wrapException(ex);
		}
		try {
		// Makes this field the single shared focus holder, replacing any other.
		ModuleOverlay.activeWrapper = this;
		} catch (GameException ex) {
			throw wrapException(ex);
		}
	}

	public boolean isFocused() {

		try {
		if (!this.active)
			return false;
		if (ModuleOverlay.activeWrapper == null)
			return false;
		if (!ModuleOverlay.activeWrapper.equals(this))
			return false;

		return true;
		} catch (GameException ex) {
			throw wrapException(ex);
		}
		}

	/**
	 * Moves the caret to the end, for example "hello" gives caretPos 5.
	 */
	public void setText(final String text) {
		this.text = text;
		this.caretPos = text.length();
	}

	public void unfocus() {

		try {
		// Clears the shared focus only when this field holds it, so it never takes focus away from
		// another widget.
		if (this.isFocused())
			ModuleOverlay.activeWrapper = null;
		}catch (GameException ex) {
			throw wrapException(ex);
		}
	}

	public abstract void layoutContents();

	public void setCanvasVisible(boolean canvasVisible) {

		try {
		this.canvas.setEnabled(canvasVisible);
		}catch (GameException ex) {
			throw wrapException(ex);
		}
	}

	public Timer getRepeatTimer() {
		return repeatTimer;
	}

	/**
	 * Space left for text: content width minus padding, spacing, 8, and the canvas height while
	 * the canvas is active. For example, width 100 with an inactive canvas gives 100 - 5 - 5 - 8 =
	 * 82.
	 */
	public double getFreeWidth() {
		
		double x = 0;
		try {
		x = (getContentWidth()
				- getPadding() - getSpacing() - 8) - (canvas.isActive() ? canvas.getHeight() : 0);
		}catch (GameException ex) {
			throw wrapException(ex);
		}
		return x;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	public void setTextColorValue(Color textColor) {
		this.textColor = textColor;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public ColorGradient getStyle() {
		return style;
	}

	private static void initDecodedNames() {
	cache[0] = "";
	// Slot 1 is preset to a Class with its name already filled, so decodeIndex returns early for
	// it. The other slots start as String entries, which the resolvers treat as not yet resolved.
	cache[1] = int.class;
	decodedNames[1] = "java/lang/Integer";
	cache[2] = "";
	cache[3] = "";
	cache[4] = "";
	}

	// Unmasks the cached descriptor for the slot packed into the metadata and returns that slot.
	private static int decodeIndex(long metadata) {
	// The top 18 bits select the slot, for example 1L << 46 selects slot 1. The value must be 0 to
	// 4 for these five-slot arrays.
	int index = (int)(metadata >>> 46);
	// Each slot is decoded at most once. Slots already holding a resolved Class, Method or Field
	// also return early.
	if (decodedNames[index] != null)
		return index;
	Object res = cache[index];
	if (!(res instanceof String))
		return index;
	int c0;
	// Bits 42 to 47 pick one of 64 offsets from a fixed table, and the default branch covers
	// selector 63.
	switch ((int)(metadata >>> 42) & 0x3f) {
		case 0: c0 = 44; break;
		case 1: c0 = 48; break;
		case 2: c0 = 56; break;
		case 3: c0 = 32; break;
		case 4: c0 = 7; break;
		case 5: c0 = 17; break;
		case 6: c0 = 45; break;
		case 7: c0 = 34; break;
		case 8: c0 = 13; break;
		case 9: c0 = 62; break;
		case 10: c0 = 46; break;
		case 11: c0 = 0; break;
		case 12: c0 = 26; break;
		case 13: c0 = 42; break;
		case 14: c0 = 19; break;
		case 15: c0 = 63; break;
		case 16: c0 = 18; break;
		case 17: c0 = 41; break;
		case 18: c0 = 59; break;
		case 19: c0 = 9; break;
		case 20: c0 = 1; break;
		case 21: c0 = 24; break;
		case 22: c0 = 21; break;
		case 23: c0 = 28; break;
		case 24: c0 = 38; break;
		case 25: c0 = 43; break;
		case 26: c0 = 37; break;
		case 27: c0 = 20; break;
		case 28: c0 = 55; break;
		case 29: c0 = 51; break;
		case 30: c0 = 4; break;
		case 31: c0 = 54; break;
		case 32: c0 = 35; break;
		case 33: c0 = 10; break;
		case 34: c0 = 3; break;
		case 35: c0 = 23; break;
		case 36: c0 = 27; break;
		case 37: c0 = 53; break;
		case 38: c0 = 22; break;
		case 39: c0 = 12; break;
		case 40: c0 = 29; break;
		case 41: c0 = 49; break;
		case 42: c0 = 40; break;
		case 43: c0 = 11; break;
		case 44: c0 = 57; break;
		case 45: c0 = 52; break;
		case 46: c0 = 61; break;
		case 47: c0 = 30; break;
		case 48: c0 = 58; break;
		case 49: c0 = 60; break;
		case 50: c0 = 31; break;
		case 51: c0 = 50; break;
		case 52: c0 = 2; break;
		case 53: c0 = 6; break;
		case 54: c0 = 33; break;
		case 55: c0 = 5; break;
		case 56: c0 = 15; break;
		case 57: c0 = 14; break;
		case 58: c0 = 47; break;
		case 59: c0 = 8; break;
		case 60: c0 = 39; break;
		case 61: c0 = 36; break;
		case 62: c0 = 25; break;
		default: c0 = 16; break;
	}
	byte[] encChars = new byte[6];
	for (int i = 0; i < 6; i++)
		encChars[i] = (byte)((int)(metadata >>> (7 * (5 - i))) & 0x7f);
	for (int i = 0; i < 6; i++) {
		// Subtracts the offset modulo 128, so a value below the offset wraps around into 0..127.
		int x = encChars[i] - c0;
		if (x < 0)
			x += 128;
		encChars[i] = (byte)x;
	}
	int key = -1;
	char[] chars = ((String)res).toCharArray();
	for (int i = 0; i < chars.length; i++) {
		// XORs the characters with the six values in turn; a zero value stops the loop and leaves
		// the remaining characters unchanged.
		key = encChars[i % encChars.length];
		if (key == 0)
			break;
		chars[i] ^= key;
	}	
	
	decodedNames[index] = new String(chars);
	return index;
	}

	private static Object invokeBootstrap(MethodHandles.Lookup caller, MutableCallSite mcs, String name, MethodType type, Object[] args) {
	try {
		// The last call argument must be the boxed long metadata, and resolveHandle's handle
		// ignores that trailing long.
		MethodHandle mh = resolveHandle(caller, mcs, name, type, ((Long)args[args.length - 1]).longValue());
		// Relinking first means later calls go straight to the resolved handle; this first call is
		// then spread from the collected Object[] and completed by hand.
		mcs.setTarget(MethodHandles.explicitCastArguments(mh, type));
		return mh.asSpreader(Object[].class, args.length).invoke(args);
	} catch(Throwable exc) {
		throw rethrowUnchecked(exc);
	}
	}

	/**
	 * The first character of the call-site name picks the access kind. Q, Ï, Í and Å give instance
	 * getter, instance setter, static getter and static setter. $ gives a virtual call, Ö a static
	 * call, and any other character a special call with the owner as caller.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite mcs, String name, MethodType type, long metadata) {
	char kind = name.charAt(0);

	Field f = null;
	java.lang.reflect.Method m = null;

	try {
	MethodHandle res;
	if (kind == 'Q' || kind == 'Ï' || kind == 'Í' || kind == 'Å') {
		f = resolveField(metadata);
		Class definingClass = f.getDeclaringClass();
		String fieldName = f.getName();
		Class fieldType = f.getType();
		if (kind == 'Q')
			res = caller.findGetter(definingClass, fieldName, fieldType);
		else if (kind == 'Ï')
			res = caller.findSetter(definingClass, fieldName, fieldType);
		else if (kind == 'Í')
			res = caller.findStaticGetter(definingClass, fieldName, fieldType);
		else 
			res = caller.findStaticSetter(definingClass, fieldName, fieldType);
	} else {
		m = resolveMethod(metadata);
		Class owner = m.getDeclaringClass();
		String methodName = m.getName();
		Class[] args; 
		args = m.getParameterTypes();
		MethodType mtype = MethodType.methodType(m.getReturnType(), args);
		if (kind == '$')
			res = caller.findVirtual(owner, methodName, mtype);
		else if (kind == 'Ö')
			res = caller.findStatic(owner, methodName, mtype);
		else 
			res = caller.findSpecial(owner, methodName, mtype, owner);
	} 
	// Adds an ignored long parameter at the call type's last position, so the metadata argument
	// passed to every call is accepted and discarded.
	res = MethodHandles.dropArguments(res, type.parameterCount() - 1, long.class);
	return res;
	} catch(Exception exc) {
		StringBuilder sb = new StringBuilder();
	// The message names the exception class, then the field or method if one was resolved,
	// otherwise " null ", and then the exception text.
	sb.append(exc.getClass().getName()).append(" : ").append(f != null ? f.toString() : m != null ? m.toString() : " null ").append(" : ").append(exc.toString());
	throw new RuntimeException(sb.toString());
	}
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
	// The unchecked generic cast lets a checked Throwable leave without a throws clause. The
	// RuntimeException return type only lets callers write throw.
	throw (T)t;
	}

	/**
	 * Returns the first declared method whose name matches and whose return and parameter types
	 * are the same Class objects, or null. Subtypes do not count as matches.
	 */
	private static Method findDeclaredMethod(Class c, String methodName, Class returnType, int args_length, Class[] args) {
	Method[] methods = c.getDeclaredMethods();
	for (Method m : methods) {
		if (!m.getName().equals(methodName) || m.getReturnType() != returnType)
			continue;
		Class[] paramTypes = m.getParameterTypes();
		if (paramTypes.length != args_length)
			continue;
		boolean ok = true;
		for (int i = 0; i < args_length; i++) {
			if (paramTypes[i] != args[i]) {
				ok = false;
				break;
			}
		}
		if (!ok)
			continue;
		return m;
	}
	return null;
	}

	/**
	 * Searches the superclass chain first, then makes a second pass over each level's interfaces
	 * and their super-interfaces. It throws a RuntimeException describing the signature if neither
	 * pass finds a match.
	 */
	private static Method findMethod(Class c, String methodName, Class returnType, int args_length, Class[] args) {
	Class cls = c;
	do {
		Method m = findDeclaredMethod(cls, methodName, returnType, args_length, args);
		if (m != null)
			return m;
		if (cls.getName().equals("java.lang.Object"))
			break;
		cls = cls.getSuperclass();
		// A chain that ends before java.lang.Object, as an interface's does, stops the first pass.
		// The second pass instead continues from the class resolved for a fixed metadata value.
		if (cls == null) {
			resolveClass(241443934936610L);
			break;
		}
	} while (true);

	cls = c;
	do {
		Class[] ifs = cls.getInterfaces();
		if (ifs != null)
			for (int i = 0; i < ifs.length; i++) {
				Method m1 = findMethodInHierarchy(ifs[i], methodName, returnType, args_length, args);
				if (m1 != null)
					return m1;
			}
		if (cls.getName().equals("java.lang.Object"))
				break;
		cls = cls.getSuperclass();
		if (cls == null)
			cls = resolveClass(241443934936610L);
	} while (true);

	StringBuffer sb = new StringBuffer();
	sb.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
	for (int i = 0; i < args_length; ) {
		sb.append(args[i].getName());
		if (++i < args_length)
			sb.append(", ");
	}
	sb.append(')');
	throw new RuntimeException(sb.toString());
	}

	private static Method resolveMethod(long metadata) {
	int index = decodeIndex(metadata);
	
	Object res = cache[index];
	if (res instanceof String) {
		String md = decodedNames[index];
		int p0 = md.indexOf('\b');
		// Decoded text is separated by backspace characters: owner, name, then one
		// separator-terminated class token per parameter and a final one for the return type. For
		// example, owner\bname\bA\bB\bR\b yields parameters A and B and return type R. Class
		// tokens are base-36 metadata values passed to resolveClass.
		Class owner = resolveClass(Long.parseLong(md.substring(0, p0), 36));
		int p1 = md.indexOf('\b', ++p0);
		String methodName = md.substring(p0, p1);
		int p2 = p1;
		int p3 = -1;
		do {
			p3++;
			p2++;
		} while ((p2 = md.indexOf('\b', p2)) > -1);
		Class[] args = new Class[p3 - 1];
		Class rtype = null;
		p0 = p1 + 1;
		for (int i = 0; i < p3; i++) {
			p1 = md.indexOf('\b', p0);
			Class ac = resolveClass(Long.parseLong(md.substring(p0, p1), 36));
			rtype = ac;
			if (i < args.length)
				args[i] = ac;
			p0 = p1 + 1;
		}
		Class targetClass = owner;
		int args_length = args.length;
		res = findMethod(targetClass, methodName, rtype, args_length, args);
		cache[index] = res;
	}
	return (Method)res;
	}

	/**
	 * Checks this type, then its interfaces depth-first, but never walks superclasses.
	 */
	private static Method findMethodInHierarchy(Class c, String methodName, Class returnType, int args_length, Class[] args) {
	Method m = findDeclaredMethod(c, methodName, returnType, args_length, args);
	if (m != null)
		return m;

	Class cls = c;
	Class[] ifs = cls.getInterfaces();
	if (ifs != null)
		for (int i = 0; i < ifs.length; i++) {
			Method m1 = findMethodInHierarchy(ifs[i], methodName, returnType, args_length, args);
			if (m1 != null)
				return m1;
		}

	return null;
	}

	/**
	 * Returns the first declared field with the exact name and type, or null.
	 */
	private static Field findDeclaredField(Class c, String fieldName, Class fieldType) {
	Field[] fields = c.getDeclaredFields();
	for (Field f : fields) {
		if (!f.getName().equals(fieldName) || f.getType() != fieldType)
			continue;
		return f;
	}
	return null;
	}

	/**
	 * Checks this type, then its interfaces recursively, and returns null if none match.
	 */
	private static Field findField(Class c, String fieldName, Class fieldType) {
	Field f = findDeclaredField(c, fieldName, fieldType);
	if (f != null)
		return f;

	Class cls = c;
	Class[] ifs = cls.getInterfaces();
	if (ifs != null)
		for (int i = 0; i < ifs.length; i++) {
			Field f1 = findField(ifs[i], fieldName, fieldType);
			if (f1 != null)
				return f1;
		}

	return null;
	}

	/**
	 * Decoded text is owner, field name and field type, separated by backspace characters, with
	 * the type token running to the end. The resolved Field replaces the String in the cache.
	 */
	private static Field resolveField(long metadata) {
	int index = decodeIndex(metadata);
	
	Object res = cache[index];
	if (res instanceof String) {
		String md = decodedNames[index];
		int p0 = md.indexOf('\b');
		Class owner = resolveClass(Long.parseLong(md.substring(0, p0), 36));
		int p1 = md.indexOf('\b', ++p0);
		String fieldName = md.substring(p0, p1);
		p1++;
		Class fieldType = resolveClass(Long.parseLong(md.substring(p1), 36));
		Class targetClass = owner;
		do {
			res = findDeclaredField(targetClass, fieldName, fieldType);
			if (res != null)
				break;

			Class[] ifs = targetClass.getInterfaces();
			if (ifs != null)
				for (int i = 0; i < ifs.length; i++) {
					res = findField(ifs[i], fieldName, fieldType);
					// A match found through an interface is cached and returned at once.
					if (res != null) {
						cache[index] = res;
						return (Field)res;
					}
				}
			// Reaching java.lang.Object without a match throws, so the loop always ends by
			// returning or throwing.
			if (targetClass.getName().equals("java.lang.Object")) {
				StringBuffer sb = new StringBuffer();
				sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
				throw new RuntimeException(sb.toString());
			}
			targetClass = targetClass.getSuperclass();
			if (targetClass == null)
				targetClass = resolveClass(241443934936610L);
		} while (true);
		cache[index] = res;
	}
	return (Field)res;
	}

	private static MethodHandle linkageHandle() {
	// Slot 1 is linked once. A lookup failure is stored as a LinkageError too, so every later call
	// throws that same error without retrying.
	LinkageCell linkage = LinkageCell.cells.get(1);
	if (linkage == null) {
		try {
			MethodHandle handle = MethodHandles.lookup().findStatic(TextField.class, "", linkageType());
			linkage = LinkageCell.keep(1, handle, null);
		} catch (ReflectiveOperationException e) {
			linkage = LinkageCell.keep(1, null, LinkageCell.failure(e));
		} catch (LinkageError e) {
			linkage = LinkageCell.keep(1, null, e);
		}
	}
	return (MethodHandle)linkage.get();
	}

	private static MethodType linkageType() {
		MethodType mht = MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
		return mht;
		}

	/**
	 * Caches one linkage result or failure per slot. Slots 0, 2, 3, 4 and 6 hold string call
	 * sites, slot 1 the linkage handle and slot 5 the collector handle.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int i, Object value, LinkageError error) {
			// compareAndSet keeps the first stored cell when threads race, and every caller gets
			// that winner back.
			cells.compareAndSet(i, null, new LinkageCell(value, error));
			return cells.get(i);
		}

		Object get() {
			// Throws the stored error rather than returning, so a failed link fails the same way
			// on every use.
			if (error != null) throw error;
			return value;
		}

		/**
		 * Calls the bootstrap and accepts the result only as a CallSite whose target type equals
		 * the requested MethodType in callArguments[2]. Errors pass through unchanged, and any
		 * other Throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... callArguments) {
			try {
				Object callSite = bootstrap.invokeWithArguments(callArguments);
				if (!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) callSite).getTarget().type().equals(callArguments[2])) {
					throw new WrongMethodTypeException();
				}
				return callSite;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Requires a bootstrap whose first of at least two parameters is a Lookup. It then casts
		 * the bootstrap's result through an identity handle of the Class in callArguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... callArguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 ||
						bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) callArguments[2])
						.invoke(bootstrap.invokeWithArguments(callArguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Reuses a LinkageError cause as is. Otherwise it maps access, missing-method and
		 * missing-field exceptions to the matching Error, and anything else to
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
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

		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			// Same unchecked rethrow as rethrowUnchecked, so checked throwables from invokeExact
			// leave the string sites unwrapped.
			throw (T) e;
		}
	}

	private static String stringSite0(int i, long d) {
	// Links its call site once in slot 0, then each call runs invokeExact, which needs exactly
	// (int, long) returning String, the shape from stringSiteType.
	LinkageCell linkage = LinkageCell.cells.get(0);
	if (linkage == null) {
		try {
			Object site = LinkageCell.site(linkageHandle(), MethodHandles.lookup(), "", stringSiteType());
			linkage = LinkageCell.keep(0, site, null);
		} catch (LinkageError e) {
			linkage = LinkageCell.keep(0, null, e);
		}
	}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, d);
	} catch(Throwable exc) {
	throw LinkageCell.pass(exc);
	}
	}

	private static MethodHandle collectorHandle() {
	// Same link-once pattern as linkageHandle, using slot 5 and collectorType.
	LinkageCell linkage = LinkageCell.cells.get(5);
	if (linkage == null) {
		try {
			MethodHandle handle = MethodHandles.lookup().findStatic(TextField.class, "", collectorType());
			linkage = LinkageCell.keep(5, handle, null);
		} catch (ReflectiveOperationException e) {
			linkage = LinkageCell.keep(5, null, LinkageCell.failure(e));
		} catch (LinkageError e) {
			linkage = LinkageCell.keep(5, null, e);
		}
	}
	return (MethodHandle)linkage.get();
	}

	private static MethodType stringSiteType() {
		// The exact type every string site's target must have, (int, long) returning String.
		MethodType mht = MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
		return mht;
		}

	private static MethodType collectorType() {
		// Matches invokeBootstrap's parameters, the four bound by bootstrap followed by the
		// collected arguments.
		MethodType mht = MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
		return mht;
		}

	private static String stringSite1(int i, long d) {
	// Same as stringSite0 but with its own slot 2, so each caller links its own call site.
	LinkageCell linkage = LinkageCell.cells.get(2);
	if (linkage == null) {
		try {
			Object site = LinkageCell.site(linkageHandle(), MethodHandles.lookup(), "", stringSiteType());
			linkage = LinkageCell.keep(2, site, null);
		} catch (LinkageError e) {
			linkage = LinkageCell.keep(2, null, e);
		}
	}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, d);
	} catch(Throwable exc) {
	throw LinkageCell.pass(exc);
	}
	}

	private static String stringSite2(int i, long d) {
	// Same pattern with slot 3.
	LinkageCell linkage = LinkageCell.cells.get(3);
	if (linkage == null) {
		try {
			Object site = LinkageCell.site(linkageHandle(), MethodHandles.lookup(), "", stringSiteType());
			linkage = LinkageCell.keep(3, site, null);
		} catch (LinkageError e) {
			linkage = LinkageCell.keep(3, null, e);
		}
	}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, d);
	} catch(Throwable exc) {
	throw LinkageCell.pass(exc);
	}
	}

	private static String stringSite3(int i, long d) {
	// Same pattern with slot 4.
	LinkageCell linkage = LinkageCell.cells.get(4);
	if (linkage == null) {
		try {
			Object site = LinkageCell.site(linkageHandle(), MethodHandles.lookup(), "", stringSiteType());
			linkage = LinkageCell.keep(4, site, null);
		} catch (LinkageError e) {
			linkage = LinkageCell.keep(4, null, e);
		}
	}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, d);
	} catch(Throwable exc) {
	throw LinkageCell.pass(exc);
	}
	}

	private static String stringSite4(int i, long d) {
	// Same pattern with slot 6.
	LinkageCell linkage = LinkageCell.cells.get(6);
	if (linkage == null) {
		try {
			Object site = LinkageCell.site(linkageHandle(), MethodHandles.lookup(), "", stringSiteType());
			linkage = LinkageCell.keep(6, site, null);
		} catch (LinkageError e) {
			linkage = LinkageCell.keep(6, null, e);
		}
	}
		try {
			return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, d);
	} catch(Throwable exc) {
	throw LinkageCell.pass(exc);
	}
	}

}
