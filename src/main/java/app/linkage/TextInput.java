/*
 * A text-entry widget: typed characters go into a child TextElement, a regex can mark the entry
 * invalid, and a red border then shows that state. onChar, onKey and update handle editing,
 * clipboard paste, held-key deletion and horizontal scrolling, and render draws the box with its
 * hint text. The placeholder texts come from lazily linked call sites. The first call bootstraps a
 * MutableCallSite aimed at dispatch, which turns a packed long key into a Class, Field or Method
 * through decodeString and the resolve methods, rebinds the site and completes the call. Linkage
 * cells keep each one-time result or error, and the static block must create both arrays before
 * initCache fills them.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

import org.lwjgl.opengl.GL11;

/**
 * Being enabled means being in editing mode: onChar only edits input while enabled, and setEnabled
 * also switches the overlay module and its theme.
 */
public class TextInput extends Widget implements Interactive, Toggleable3
{
	private Pattern pattern;
	/**
	 * This is the hint text, kept apart from what the user types. setText and getText read and
	 * write this field, while typed characters live in input. render shows it in light gray only
	 * when the box is not editing and input is empty.
	 */
	private String text;
	private final TextElement placeholder;
	/**
	 * Paces the placeholder toggle in update: each time hasElapsed(600) holds, the timer is reset
	 * and the placeholder flips.
	 */
	private final app.linkage.Timer holdTimer;
	private final TextElement input;
	/**
	 * Border color render uses whenever isValid is false.
	 */
	private final Color invalidColor = new Color(250, 50, 56);
	/**
	 * Initial delay for held deletion. update resets it on every pass where flag 8 is off, so each
	 * new hold waits for hasElapsed(500) before repeating.
	 */
	private final app.linkage.Timer blinkTimer;
	/**
	 * Reset after each deletion, so repeated deletions within a hold need hasElapsed(25) between
	 * them.
	 */
	private final app.linkage.Timer repeatTimer;
	/**
	 * Set by setAlpha and handed to drawRoundedCorners through getAlpha.
	 */
	private double alpha;

	public TextElement getInputBox()
	{
		return this.input;
	}

	/**
	 * Returns the same element as getInputBox, so the two are interchangeable.
	 */
	public TextElement getInput()
	{
		return this.input;
	}

	// Seeds the lookup table used by the dynamic call sites.
	private static void initCache()
	{
		// Slot 1 holds int.class itself, and its name is already in strings[1]. decodeString
		// therefore returns at once for slot 1, and resolveClass hands back the stored Class. The
		// other slots keep strings until first use.
		final Object[] entries = TextInput.cache;
		entries[0] = "";
		entries[1] = int.class;
		TextInput.strings[1] = "java/lang/Integer";
		entries[2] = "";
		entries[3] = "";
		entries[4] = "";
	}

	private int maxLength;
	private boolean enabled;
	/**
	 * Assigned 2 in the static block and used as the left and right insets of the layout.
	 */
	private static final int PADDING;
	/**
	 * Decoded text per slot, written once by decodeString. A non-null entry tells decodeString to
	 * skip that slot.
	 */
	private static final String[] strings;
	/**
	 * Raw entry per slot. resolveClass, resolveField and resolveMethod replace it with the
	 * resolved Class, Field or Method, so later calls skip the lookup.
	 */
	private static final Object[] cache = new Object[5];
	/**
	 * True when flag 8 was already on in the previous update. This lets the first update of a hold
	 * delete immediately.
	 */
	private boolean blinkOn;

	public int getMaxLength()
	{
		return this.maxLength;
	}

	public TextInput()
	{
		// Defaults the character limit to 1000.
		this(1000);
	}

	public TextInput(final int limit)
	{
		this.holdTimer = new app.linkage.Timer();
		this.blinkTimer = new app.linkage.Timer();
		this.repeatTimer = new app.linkage.Timer();
		this.blinkOn = false;
		this.input = new TextElement("", TextStyle.DEFAULT, 1.0);
		this.placeholder = new TextElement(placeholderStartText(332, 306607155071429L), TextStyle.DEFAULT, 1.0);
		this.text = "";
		this.alpha = 0.0;
		this.enabled = false;
		this.maxLength = limit;
		// Insets put PADDING on the left and right of the row holding input and placeholder.
		final CellLayout2 cellLayout2 = new CellLayout2(0.0, 0.0, 1, 3, new Insets(0, TextInput.PADDING, 0, TextInput.PADDING));
		cellLayout2.disableYAxis();
		this.setLayout(cellLayout2);
		this.input.setShadow(false);
		this.addChild(this.input);
		// The placeholder width is measured once from the cell-2 text, not from whatever text the
		// placeholder shows later.
		this.placeholder.setTextWidth(this.getRenderer().measure(placeholderMeasureText(333, 306607155071429L)));
		this.placeholder.setShadow(false);
		this.addChild(this.placeholder);
		this.addEventListener(null, new SessionHandler(this));
	}

	public void setText(final String text)
	{
		// Changes only the hint. Typed text is changed through getInput().setText.
		this.text = text;
	}

	@Override
	public void setAlpha(final double alpha)
	{
		this.alpha = alpha;
	}

	public void setMaxLength(final int maxLength)
	{
		// Lowering the limit does not trim existing text. onChar only refuses new characters once
		// length reaches maxLength.
		this.maxLength = maxLength;
	}

	public String getText()
	{
		return this.text;
	}

	@Override
	public boolean onKey(final int key, final int scancode, final int action)
	{
		// A consumed widget ignores the key and returns false without calling super.
		if (this.isConsumed())
		{
			return false;
		}
		// Any key event while unfocused leaves editing mode, and each such call also switches the
		// overlay module off again.
		if (!this.isFocused())
		{
			this.setEnabled(false);
		}
		// On a focused box, action 1 clears the typed text before super handles the key.
		if (this.isFocused() && action == 1)
		{
			this.input.setText("");
		}
		return super.onKey(key, scancode, action);
	}

	@Override
	public boolean isEnabled()
	{
		return this.enabled;
	}

	@Override
	public void update()
	{
		// super.update always runs. The rest is skipped while consumed.
		super.update();
		if (this.isConsumed())
		{
			return;
		}
		if (this.isEnabled())
		{
			if (this.holdTimer.hasElapsed(600L))
			{
				this.holdTimer.reset();
				final String text = this.placeholder.getText();
				// Flips between the cell-4 text and empty, depending on whether the current text
				// equals the cell-3 text.
				this.placeholder.setText(text.equals(placeholderCompareText(334, 306607155071429L)) ? "" : placeholderToggleText(335, 306607155071429L));
			}
			if (FeatureFlags.isEnabled(8))
			{
				// first press acts at once, a held key repeats after the initial delay
				if (!this.blinkOn || (this.repeatTimer.hasElapsed(25L) && this.blinkTimer.hasElapsed(500L)))
				{
					// Each deletion shows the cell-5 text and restarts the repeat gap. An empty
					// input is left as is.
					this.placeholder.setText(placeholderRepeatText(336, 306607155071429L));
					this.repeatTimer.reset();
					final String text2 = this.input.getText();
					if (text2.length() > 0)
					{
						this.input.setText(text2.substring(0, text2.length() - 1));
					}
				}
				// Set after the check, so only the first update of a hold bypasses both timers.
				this.blinkOn = true;
			}
			else
			{
				// Releasing clears the held state and restarts the initial delay for the next
				// hold.
				this.blinkOn = false;
				this.blinkTimer.reset();
			}
		}
		else
		{
			// When not editing, the placeholder is blank.
			this.placeholder.setText("");
		}
		// Width is the renderer's measure times the font size. For example, a measure of 50 at
		// font size 2.0 gives 100.
		this.input.setTextWidth(this.getRenderer().measure(this.input.getText()) * this.input.getFontSize() * 1.0);
		final double overflow = this.input.getWidth() - this.getWidth();
		// Only positive overflow shifts the input. For example, an input 130 wide in a widget 100
		// wide moves to getX() - 30, keeping the end of the text in view.
		if (overflow > 0.0)
		{
			this.input.setX(this.getX() - overflow);
		}
	}

	@Override
	public void updateAnimation(final double delta)
	{
		super.updateAnimation(delta);
		this.input.updateAnimation(delta);
		this.placeholder.updateAnimation(delta);
	}

	@Override
	public boolean onChar(final char c, final int keyCode)
	{
		if (this.isConsumed())
		{
			return false;
		}
		// When not editing, the character goes to super unchanged.
		if (!this.isEnabled())
		{
			return super.onChar(c, keyCode);
		}
		// keyCode 27 ends editing and consumes the character.
		if (keyCode == 27)
		{
			this.setEnabled(false);
			return true;
		}
		// The Ctrl+V control character with flag 162 replaces the whole input with the clipboard
		// string. maxLength is not applied here, and a failed read only prints the stack trace.
		if (c == '\u0016' && FeatureFlags.isEnabled(162))
		{
			final Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor))
			{
				try
				{
					this.input.setText((String) contents.getTransferData(DataFlavor.stringFlavor));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		// '§', control characters and DEL are consumed without insertion, but only when keyCode is
		// non-zero. With keyCode 0 they go on to the length check.
		if ((c == '§' || c < ' ' || c == '\u007f') && keyCode != 0)
		{
			return true;
		}
		final String text = this.input.getText();
		// At the limit, for keyCode 8 or for a NUL character, the event is consumed and nothing is
		// added. With the default 1000, a 1000-character text takes no more input.
		if (text.length() >= this.maxLength || keyCode == 8 || c == '\0')
		{
			return true;
		}
		this.input.setText(text + c);
		return true;
	}

	@Override
	public void render(final boolean flag)
	{
		if (!this.isVisible())
		{
			return;
		}
		// Clips drawing to the widget bounds. The early return above comes before the push, so
		// every pushed scissor reaches popScissor at the end.
		GlDraw.pushScissor(this.getX(), this.getY(), this.getWidth(), this.getHeight());
		// Enables GL_BLEND and disables GL_TEXTURE_2D with source-alpha blending to draw the
		// untextured box. Both are restored before super.render.
		GL11.glEnable(3042);
		GL11.glDisable(3553);
		GL11.glBlendFunc(770, 771);
		Color color;
		// Editing darkens the background once, while idle brightens it three times.
		if (this.isEnabled())
		{
			color = this.background.darker();
		}
		else
		{
			color = this.background.brighter().brighter().brighter();
		}
		GlDraw.drawBox(color, this);
		// An invalid entry forces invalidColor. Otherwise the custom color is used when set,
		// falling back to the default.
		final Color color2 = this.isValid() ? ((this.getCustomColor() != null) ? this.getCustomColor() : this.getDefaultColor()) : this.invalidColor;
		GlDraw.drawRoundedCorners(color2, this.getAlpha(), this, 4);
		GL11.glEnable(3553);
		GL11.glDisable(3042);
		super.render(flag);
		if (!this.text.isEmpty() && !this.isEnabled() && this.input.getText().isEmpty())
		{
			this.input.drawText(this.text, this.input.getX(), this.input.getY(), Color.LIGHT_GRAY);
		}
		GlDraw.popScissor();
	}

	@Override
	public double getAlpha()
	{
		return this.alpha;
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		// Each call switches the overlay module and reapplies its theme to this widget, even when
		// the value does not change.
		this.enabled = enabled;
		Client.game.getModules().getModule(ModuleOverlay.class).setEnabled(enabled);
		ModuleOverlay.instance.applyTheme(this, enabled);
	}

	// Decodes the cached entry addressed by the key into the string table and returns its slot.
	private static int decodeString(final long key)
	{
		// The top 18 bits of the key pick the slot in cache and strings.
		final int index = (int) (key >>> 46);
		// A slot already decoded is returned as is, so each string is decoded at most once.
		if (TextInput.strings[index] != null)
		{
			return index;
		}
		final Object cached = TextInput.cache[index];
		// A slot already replaced by a Class, Field or Method needs no decoding.
		if (!(cached instanceof String))
		{
			return index;
		}
		int shift = 0;
		// Bits 42 to 47 select a shift from this table. Any selector not listed uses 41.
		switch ((int) (key >>> 42 & 0x3FL))
		{
		case 8:
		{
			shift = 0;
			break;
		}
		case 7:
		{
			shift = 2;
			break;
		}
		case 23:
		{
			shift = 3;
			break;
		}
		case 54:
		{
			shift = 1;
			break;
		}
		case 33:
		{
			shift = 34;
			break;
		}
		case 34:
		{
			shift = 55;
			break;
		}
		case 13:
		{
			shift = 27;
			break;
		}
		case 9:
		{
			shift = 56;
			break;
		}
		case 12:
		{
			shift = 39;
			break;
		}
		case 10:
		{
			shift = 12;
			break;
		}
		case 49:
		{
			shift = 14;
			break;
		}
		case 5:
		{
			shift = 32;
			break;
		}
		case 11:
		{
			shift = 53;
			break;
		}
		case 32:
		{
			shift = 33;
			break;
		}
		case 16:
		{
			shift = 15;
			break;
		}
		case 17:
		{
			shift = 44;
			break;
		}
		case 36:
		{
			shift = 17;
			break;
		}
		case 55:
		{
			shift = 45;
			break;
		}
		case 2:
		{
			shift = 4;
			break;
		}
		case 6:
		{
			shift = 40;
			break;
		}
		case 37:
		{
			shift = 24;
			break;
		}
		case 14:
		{
			shift = 11;
			break;
		}
		case 44:
		{
			shift = 19;
			break;
		}
		case 0:
		{
			shift = 13;
			break;
		}
		case 30:
		{
			shift = 38;
			break;
		}
		case 3:
		{
			shift = 62;
			break;
		}
		case 28:
		{
			shift = 6;
			break;
		}
		case 4:
		{
			shift = 61;
			break;
		}
		case 21:
		{
			shift = 31;
			break;
		}
		case 42:
		{
			shift = 9;
			break;
		}
		case 51:
		{
			shift = 20;
			break;
		}
		case 22:
		{
			shift = 23;
			break;
		}
		case 59:
		{
			shift = 22;
			break;
		}
		case 52:
		{
			shift = 21;
			break;
		}
		case 60:
		{
			shift = 29;
			break;
		}
		case 45:
		{
			shift = 43;
			break;
		}
		case 61:
		{
			shift = 42;
			break;
		}
		case 18:
		{
			shift = 46;
			break;
		}
		case 31:
		{
			shift = 60;
			break;
		}
		case 43:
		{
			shift = 48;
			break;
		}
		case 56:
		{
			shift = 58;
			break;
		}
		case 25:
		{
			shift = 50;
			break;
		}
		case 1:
		{
			shift = 35;
			break;
		}
		case 39:
		{
			shift = 18;
			break;
		}
		case 40:
		{
			shift = 30;
			break;
		}
		case 20:
		{
			shift = 51;
			break;
		}
		case 35:
		{
			shift = 7;
			break;
		}
		case 53:
		{
			shift = 5;
			break;
		}
		case 58:
		{
			shift = 26;
			break;
		}
		case 46:
		{
			shift = 59;
			break;
		}
		case 62:
		{
			shift = 47;
			break;
		}
		case 41:
		{
			shift = 49;
			break;
		}
		case 57:
		{
			shift = 36;
			break;
		}
		case 50:
		{
			shift = 10;
			break;
		}
		case 19:
		{
			shift = 63;
			break;
		}
		case 38:
		{
			shift = 57;
			break;
		}
		case 47:
		{
			shift = 8;
			break;
		}
		case 29:
		{
			shift = 16;
			break;
		}
		case 26:
		{
			shift = 37;
			break;
		}
		case 27:
		{
			shift = 52;
			break;
		}
		case 15:
		{
			shift = 54;
			break;
		}
		case 24:
		{
			shift = 25;
			break;
		}
		case 48:
		{
			shift = 28;
			break;
		}
		default:
		{
			shift = 41;
			break;
		}
		}
		final int offset = shift;
		final int[] masks = new int[6];
		for (int i = 0; i < 6; ++i)
		{
			// Six 7-bit groups are taken from the low 42 bits, highest group first: bits 35 to 41
			// for i = 0, down to bits 0 to 6 for i = 5.
			int mask = (int) (key >>> 7 * (5 - i) & 0x7FL);
			// Subtracts the shift modulo 128. For example, a group of 10 with shift 12 gives -2,
			// which wraps to 126.
			if ((mask -= offset) < 0)
			{
				mask = 128 + mask;
			}
			masks[i] = mask;
		}
		final char[] chars = ((String) cached).toCharArray();
		for (int j = 0; j < chars.length; ++j)
		{
			// Masks cycle over the characters, so character 7 uses masks[1].
			final int value = masks[j % masks.length];
			if (value != 0)
			{
				chars[j] ^= value;
			}
			else
			{
				// The first zero mask stops decoding, and every later character keeps its stored
				// value.
				break;
			}
		}
		TextInput.strings[index] = new String(chars);
		return index;
	}

	private static String placeholderStartText(final int id, final long key)
	{
		// Cell 0 holds this site. A linking error is stored there too, so every later call throws
		// that same error.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
			}
			catch (LinkageError linkageError)
			{
				linked = Linkage.keep(0, null, linkageError);
			}
		}
		try
		{
			// invokeExact needs the target to be exactly (int, long)String. Linkage.site rejects
			// any site whose target type differs from textSiteType.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle()
	{
		// Cell 1 keeps the bootstrap handle, or the LinkageError from finding it.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TextInput.class, "", bootstrapType()), null);
			}
			catch (ReflectiveOperationException ex)
			{
				linked = Linkage.keep(1, null, Linkage.failure(ex));
			}
			catch (LinkageError linkageError)
			{
				linked = Linkage.keep(1, null, linkageError);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType()
	{
		final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		// The usual bootstrap shape: it takes (Lookup, String, MethodType) and returns a CallSite.
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType textSiteType()
	{
		final Class<?>[] parameters = { int.class, long.class };
		// The shape of every placeholder text site: it takes (int, long) and returns a String.
		return MethodType.methodType(String.class, parameters);
	}

	private static String placeholderMeasureText(final int id, final long key)
	{
		// Same linking as placeholderStartText, using cell 2.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
			}
			catch (LinkageError linkageError)
			{
				linked = Linkage.keep(2, null, linkageError);
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
	}

	private static String placeholderCompareText(final int id, final long key)
	{
		// Same linking, using cell 3.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
			}
			catch (LinkageError linkageError)
			{
				linked = Linkage.keep(3, null, linkageError);
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
	}

	private static String placeholderToggleText(final int id, final long key)
	{
		// Same linking, using cell 4.
		Linkage linked = Linkage.cells.get(4);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
			}
			catch (LinkageError linkageError)
			{
				linked = Linkage.keep(4, null, linkageError);
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
	}

	private static String placeholderRepeatText(final int id, final long key)
	{
		// Same linking, using cell 5.
		Linkage linked = Linkage.cells.get(5);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
			}
			catch (LinkageError linkageError)
			{
				linked = Linkage.keep(5, null, linkageError);
			}
		}
		try
		{
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		}
		catch (Throwable t)
		{
			throw Linkage.pass(t);
		}
	}

	private static Class resolveClass(final long key)
	{
		final int index = decodeString(key);
		final Object cached = TextInput.cache[index];
		Class type;
		try
		{
			// The first call loads the decoded name with Class.forName and stores the Class in the
			// slot. Later calls return the stored Class. A failure keeps only the exception's
			// toString as the message.
			if (cached instanceof String)
			{
				type = Class.forName(TextInput.strings[index]);
				TextInput.cache[index] = type;
				return type;
			}
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex.toString());
		}
		type = (Class) cached;
		return type;
	}

	public boolean isValid()
	{
		final String text = this.getInput().getText();
		// Empty or null input, or no pattern, counts as valid. Otherwise the whole text must
		// match, so the pattern \d+ rejects "12a".
		return text == null || text.equals("") || this.pattern == null || this.pattern.matcher(this.getInput().getText()).matches();
	}

	public void setPattern(final Pattern pattern)
	{
		this.pattern = pattern;
	}

	private static Field findDeclaredField(final Class owner, final String name, final Class type)
	{
		for (final Field field : owner.getDeclaredFields())
		{
			// The type must be identical, not a subtype.
			if (field.getName().equals(name) && field.getType() == type)
			{
				return field;
			}
		}
		return null;
	}

	// Looks for the field on the class itself, then on its interfaces.
	private static Field searchField(final Class owner, final String name, final Class type)
	{
		final Field field = findDeclaredField(owner, name, type);
		if (field != null)
		{
			return field;
		}
		// Interfaces are searched depth-first in declaration order, and the first hit wins.
		final Class[] interfaces = owner.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				final Field inherited = searchField(interfaces[i], name, type);
				if (inherited != null)
				{
					return inherited;
				}
			}
		}
		return null;
	}

	private static Method findDeclaredMethod(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes)
	{
		for (final Method method : owner.getDeclaredMethods())
		{
			// Return type and each parameter type must be identical, and the parameter count must
			// equal parameterCount.
			if (method.getName().equals(name) && method.getReturnType() == returnType)
			{
				final Class[] types = method.getParameterTypes();
				if (types.length == parameterCount)
				{
					int i = 0;
					while (true)
					{
						if (i >= parameterCount)
						{
							return method;
						}
						if (types[i] != parameterTypes[i])
						{
							break;
						}
						i++;
					}
				}
			}
		}
		return null;
	}

	// Looks for the method on the class itself, then on its interfaces.
	private static Method searchMethod(final Class owner, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes)
	{
		final Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
		if (method != null)
		{
			return method;
		}
		// Superinterfaces are searched depth-first after the declared methods.
		final Class[] interfaces = owner.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				final Method inherited = searchMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
				if (inherited != null)
				{
					return inherited;
				}
			}
		}
		return null;
	}

	// Resolves the field described by the decoded descriptor and caches it.
	private static Field resolveField(final long key)
	{
		final int index = decodeString(key);
		final Object cached = TextInput.cache[index];
		if (cached instanceof String)
		{
			final String descriptor = TextInput.strings[index];
			// The descriptor is owner, name and type, separated by character 8. Owner and type are
			// base-36 keys that resolveClass turns into classes.
			int separator = descriptor.indexOf(8);
			final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
			separator++;
			int nameEnd = descriptor.indexOf(8, separator);
			final String name = descriptor.substring(separator, nameEnd);
			nameEnd++;
			final Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
			Class current = owner;
			// Walks the class chain. At each class it checks declared fields, then its interfaces.
			while (true)
			{
				final Field field = findDeclaredField(current, name, type);
				if (field != null)
				{
					TextInput.cache[index] = field;
					return field;
				}
				final Class[] interfaces = current.getInterfaces();
				if (interfaces != null)
				{
					for (int i = 0; i < interfaces.length; i++)
					{
						final Field inherited = searchField(interfaces[i], name, type);
						if (inherited != null)
						{
							TextInput.cache[index] = inherited;
							return inherited;
						}
					}
				}
				// Reaching java.lang.Object without a match throws, naming the owner, the type and
				// the field name.
				if (current.getName().equals("java.lang.Object"))
				{
					final StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
							.append(' ').append(name);
					throw new RuntimeException(buffer.toString());
				}
				current = current.getSuperclass();
				// A null superclass switches to a class resolved from a fixed key.
				if (current == null)
				{
					current = resolveClass(227411110099214L);
				}
			}
		}
		return (Field) cached;
	}

	// Resolves the method described by the decoded descriptor and caches it.
	private static Method resolveMethod(final long key)
	{
		final int index = decodeString(key);
		final Object cached = TextInput.cache[index];
		if (cached instanceof String)
		{
			final String descriptor = TextInput.strings[index];
			int separator = descriptor.indexOf(8);
			final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, separator), 36));
			separator++;
			final int nameEnd = descriptor.indexOf(8, separator);
			final String name = descriptor.substring(separator, nameEnd);
			int count = -1;
			int position = nameEnd;
			// Counts the separators after the name. Every type segment, the last included, ends
			// with one. For owner, name, A, B, R with trailing separators, count is 3: two
			// parameters, A and B, and the return type R.
			do
			{
				count++;
				position++;
			}
			while ((position = descriptor.indexOf(8, position)) > -1);
			final int parameterCount;
			final Class[] parameterTypes = new Class[parameterCount = count - 1];
			Class returnType = null;
			int start = nameEnd + 1;
			for (int i = 0; i < count; i++)
			{
				final int end = descriptor.indexOf(8, start);
				// The last segment read is left in returnType. Earlier segments fill
				// parameterTypes.
				returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
				if (i < parameterCount)
				{
					parameterTypes[i] = returnType;
				}
				start = end + 1;
			}
			Class current = owner;
			// The first pass checks only declared methods up the class chain, stopping at
			// java.lang.Object or a null superclass.
			while (true)
			{
				final Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
				if (method != null)
				{
					TextInput.cache[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object"))
				{
					break;
				}
				if ((current = current.getSuperclass()) == null)
				{
					resolveClass(227411110099214L);
					break;
				}
			}
			Class searched = owner;
			// The second pass checks the interfaces of each class in the chain. If nothing
			// matches, the exception names the owner, return type, method name and parameter list.
			while (true)
			{
				final Class[] interfaces;
				if ((interfaces = searched.getInterfaces()) != null)
				{
					for (int i = 0; i < interfaces.length; i++)
					{
						final Method method = searchMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
						if (method != null)
						{
							TextInput.cache[index] = method;
							return method;
						}
					}
				}
				if (searched.getName().equals("java.lang.Object"))
				{
					break;
				}
				if ((searched = searched.getSuperclass()) == null)
				{
					searched = resolveClass(227411110099214L);
				}
			}
			final StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
					.append(name).append('(');
			int i = 0;
			while (i < parameterCount)
			{
				buffer.append(parameterTypes[i].getName());
				if (++i < parameterCount)
				{
					buffer.append(", ");
				}
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) cached;
	}

	// Bootstrap of the dynamic call sites: each site is linked lazily on its first call.
	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type)
	{
		final MutableCallSite site = new MutableCallSite(type);
		try
		{
			// The first target is dispatch, with lookup, site, name and type bound in front. The
			// call's own arguments are collected into an Object[], and casts adapt it to the site
			// type.
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
			return site;
		}
		catch (Exception ex)
		{
			// The message carries the site name and type, and the original exception is kept as
			// the cause.
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), ex);
		}
	}

	// Resolves the real target, rebinds the call site to it and performs the pending call.
	private static Object dispatch(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final Object[] arguments)
	{
		try
		{
			// The last call argument must be a Long. It is the key that selects what to link.
			final MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
			// Rebinding sends later calls straight to the resolved handle, skipping dispatch.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// Completes this first call by spreading the collected arguments into the resolved
			// handle.
			return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	// The first character of the site name selects the kind of access to link.
	private static MethodHandle resolveHandle(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final MethodType type, final long key)
	{
		final char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try
		{
			MethodHandle handle;
			// 'F', '$', 'd' and 'B' link a field: getter, setter, static getter and static setter.
			// 'a' links a virtual method, 'ù' a static one, and any other character a special call
			// with the declaring class as caller.
			if (kind != 'F' && kind != '$' && kind != 'd' && kind != 'B')
			{
				method = resolveMethod(key);
				final Class declaringClass = method.getDeclaringClass();
				final String methodName = method.getName();
				final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 'a')
				{
					handle = lookup.findVirtual(declaringClass, methodName, methodType);
				}
				else if (kind == '\u00f9')
				{
					handle = lookup.findStatic(declaringClass, methodName, methodType);
				}
				else
				{
					handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
				}
			}
			else
			{
				field = resolveField(key);
				final Class declaringClass = field.getDeclaringClass();
				final String fieldName = field.getName();
				final Class fieldType = field.getType();
				if (kind == 'F')
				{
					handle = lookup.findGetter(declaringClass, fieldName, fieldType);
				}
				else if (kind == '$')
				{
					handle = lookup.findSetter(declaringClass, fieldName, fieldType);
				}
				else if (kind == 'd')
				{
					handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
				}
				else
				{
					handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
				}
			}
			// Inserts an ignored long at the key's position, so the handle accepts the site's
			// trailing key argument.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		}
		catch (Exception ex)
		{
			final StringBuilder builder = new StringBuilder();
			builder.append(ex.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(ex.toString());
			throw new RuntimeException(builder.toString());
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
	{
		// The caller infers T as an unchecked type, so checked throwables pass through undeclared.
		// Callers can write throw rethrow(t) to end the branch.
		throw (T) thrown;
	}

	private static MethodHandle dispatchHandle()
	{
		// Cell 6 keeps the dispatch handle, or its LinkageError.
		Linkage linked = Linkage.cells.get(6);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(6, MethodHandles.lookup().findStatic(TextInput.class, "", dispatchType()), null);
			}
			catch (ReflectiveOperationException ex)
			{
				linked = Linkage.keep(6, null, Linkage.failure(ex));
			}
			catch (LinkageError linkageError)
			{
				linked = Linkage.keep(6, null, linkageError);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType dispatchType()
	{
		// Matches dispatch: the bound lookup, site, name and type, plus the collected arguments.
		final Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * One immutable result per cell: either a value or the LinkageError raised while producing it.
	 */
	private static final class Linkage
	{
		static final AtomicReferenceArray<Linkage> cells;
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkage keep(final int cell, final Object value, final LinkageError linkageError)
		{
			// compareAndSet keeps the first result stored. A racing caller gets that stored result
			// back instead of its own.
			Linkage.cells.compareAndSet(cell, null, new Linkage(value, linkageError));
			return Linkage.cells.get(cell);
		}

		Object get()
		{
			// Rethrows the stored error, so a failed link fails the same way on every call.
			if (this.error != null)
			{
				throw this.error;
			}
			return this.value;
		}

		static Object site(final MethodHandle methodHandle, final Object... array)
		{
			try
			{
				final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
				// Runs the bootstrap. The result must be a CallSite whose target type equals
				// array[2], the requested type.
				if (invokeWithArguments instanceof CallSite)
				{
					if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2]))
					{
						throw new WrongMethodTypeException();
					}
					return invokeWithArguments;
				}
				else
				{
					throw new ClassCastException();
				}
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(final MethodHandle methodHandle, final Object... array)
		{
			try
			{
				// Requires at least two parameters with Lookup first. The result then goes through
				// identity of the class in array[2], which casts it to that type.
				if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable t)
			{
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(final ReflectiveOperationException ex)
		{
			// A LinkageError cause is returned as is. Otherwise the exception maps to
			// IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
			// IncompatibleClassChangeError for any other kind.
			if (ex.getCause() instanceof LinkageError)
			{
				return (LinkageError) ex.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException)
			{
				linkageError = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException)
			{
				linkageError = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException)
			{
				linkageError = new NoSuchFieldError(ex.getMessage());
			}
			linkageError.initCause((ex.getCause() != null) ? ex.getCause() : ex);
			return linkageError;
		}

		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T
		{
			// Throws t unchecked, the same way as rethrow.
			throw (T) t;
		}

		static
		{
			cells = new AtomicReferenceArray<Linkage>(7);
		}
	}

	static
	{
		// Statics initialize in textual order, so cache already exists here. strings must be
		// created before initCache writes strings[1].
		PADDING = 2;
		strings = new String[5];
		initCache();
	}
}
