/*
 * Counts presses per kind that happened within the last second and draws the two counts on screen,
 * with a resolution layer that turns encoded indexes into classes, fields, methods and strings at
 * run time. recordPress appends an expiry time one second ahead to one of two queues, and
 * pruneAndCount drops expired heads before counting, so every drawing method and countPending
 * prunes as a side effect. render draws through drawCooldowns when an overlay was given and
 * through drawLabels otherwise. Label text comes from stringSite methods, each of which links a
 * call site once, keeps it in CallSiteLinkage.cells and then invokes it with a pair of keys. Field
 * and method lookups go through decodeIndex, which fills strings on first use of a slot, and
 * resolvedCache, which then holds the resolved object.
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
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class CooldownHud extends Widget4 {

	/**
	 * Decoded text per slot, filled lazily by decodeIndex; a non-null entry means the slot is
	 * already decoded, and decodeIndex then returns at once. Its length of 5 limits valid slots to
	 * 0 to 4.
	 */
	private static final String[] strings = new String[5];
	private static int[] keys;
	private double padding;
    /**
     * Expiry times (press time plus 1000 ms) of kind 0 presses, appended in press order so the
     * head is the oldest entry and pruneAndCount can stop at the first unexpired one.
     */
    private final Queue<Long> primaryExpiries = new LinkedList<>();
	/**
	 * Per slot, either the still-encoded String or, once resolved, the Class, Field or Method it
	 * names. The resolve methods test instanceof String to decide whether work remains, and they
	 * overwrite the entry so that later lookups return the cached object.
	 */
	private static final Object[] resolvedCache = new Object[5];
    /**
     * Same as primaryExpiries, for kind 1 presses; it is drawn as the second count.
     */
    private final Queue<Long> secondaryExpiries = new LinkedList<>();
    /**
     * When non-null, render draws through drawCooldowns and tints colours through it; when null,
     * render uses drawLabels, which never reads it.
     */
    private KeybindOverlay context;
    /**
     * Selects the single-count layout in both drawing paths; it is set only by setCompact.
     */
    private boolean compact = false;

	/**
	 * Maps an encoded index to a Class. decodeIndex picks the slot and makes sure its name is
	 * decoded; a String cache entry is then loaded with Class.forName and replaced by the Class.
	 * An entry that is already a Class, such as the int.class preset for slot 1, is returned
	 * without loading, which matters because Class.forName cannot load primitive types. Load
	 * failures become a RuntimeException carrying only the message text.
	 */
	private static Class resolveClass(long index) {
		Object unused = null;
		int slot = decodeIndex(index);
		Object entry = resolvedCache[slot];
		try {
			if (entry instanceof String) {
				Class type = Class.forName(strings[slot]);
				resolvedCache[slot] = type;
				return type;
			}
		} catch (final Exception e) {
			throw new RuntimeException(e.toString());
		}
		Class type = (Class) entry;
		return type;
	}

	/**
	 * Scans only the methods declared on type itself for an exact match: same name, identical
	 * return type, the given count of parameters and each parameter type identical to types[k]. It
	 * returns the first match in getDeclaredMethods order, or null, and types must hold at least
	 * count entries.
	 */
	private static Method findMethod(final Class type, final String name,
			final Class returnType, final int count, final Class[] types) {
		methods:
		for (final Method method : type.getDeclaredMethods()) {
			if (!method.getName().equals(name))
				continue;
			if (method.getReturnType() != returnType)
				continue;
			final Class[] parameterTypes = method.getParameterTypes();
			if (parameterTypes.length != count)
				continue;
			// A single mismatching parameter abandons this candidate and resumes the outer loop
			// through the methods label.
			for (int k = 0; k < count; k++)
				if (parameterTypes[k] != types[k])
					continue methods;
			return method;
		}
		return null;
	}

	/**
	 * An overlay given here makes render use the tinted drawCooldowns layout.
	 */
	public CooldownHud(KeybindOverlay overlay) {
		this.context = overlay;
	}

	@Override
	public void render() {
		// The layout is chosen by whether an overlay is attached; the return after drawCooldowns
		// keeps drawLabels from also running.
		try {
			if (this.context != null) {
				drawCooldowns();
				return;
			}
		} catch (final GameException e) {
			throw checkFailure(e);
		}
		drawLabels();
	}

	/**
	 * Resolves a slot whose decoded text has the form owner, '\b', field name, '\b', field type,
	 * where owner and type are base-36 indexes passed back into resolveClass. For text
	 * 'A\bname\bB', sep points at the first '\b' and sep2 at the second, which yields 'A', 'name'
	 * and 'B'.
	 */
	private static Field resolveField(long index) {
		int slot = decodeIndex(index);
		Object cached = resolvedCache[slot];
		if (cached instanceof String) {
			String spec = strings[slot];
			int sep = spec.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
			sep++;
			int sep2 = spec.indexOf('\b', sep);
			String fieldName = spec.substring(sep, sep2);
			sep2++;
			Class fieldType = resolveClass(Long.parseLong(spec.substring(sep2), 36));
			Class current = owner;
			// Walks up from owner, checking each class's own fields, then its interfaces
			// recursively, then its superclass. The search ends with an exception once
			// java.lang.Object has been searched without a match.
			while (true) {
				Field field = findField(current, fieldName, fieldType);
				if (field != null) {
					resolvedCache[slot] = field;
					return field;
				}
				Class[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field field1 = findFieldInHierarchy(interfaces[i], fieldName, fieldType);
						if (field1 != null) {
							resolvedCache[slot] = field1;
							return field1;
						}
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("NoSuchFieldException in ").append(owner.getName())
							.append(' ').append(fieldType.getName()).append(' ')
							.append(fieldName);
					throw new RuntimeException(buffer.toString());
				}
				current = current.getSuperclass();
				// getSuperclass is null for interfaces and primitive types, so the walk continues
				// from the class resolved at a fixed index instead of stopping.
				if (current == null) {
					current = resolveClass(257095335596289L);
				}
			}
		}
		// A non-String entry was resolved earlier and is returned directly.
		return (Field) cached;
	}

	static {
		// Seeds the cache before any lookup can run, since decodeIndex and the resolvers read
		// resolvedCache and strings.
		initStrings();
		if (getKeys() != null)
			CooldownHud.setKeys(new int[2]);
	}

	/**
	 * Presets each of the five slots. Slot 1 holds int.class directly and already has its name in
	 * strings, so neither decodeIndex nor resolveClass does any work for it.
	 */
	private static void initStrings() {
		final Object[] cache = resolvedCache;
		cache[0] = "";
		cache[1] = int.class;
		strings[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	@Override
	public double getMinWidth2() {
		return 0.0;
	}

	/**
	 * Returns the live count for kind 0 or 1 after pruning that queue; any other kind yields 0 and
	 * touches neither queue.
	 */
	public int countPending(final int kind) {
		try {
			if (kind == 0)
				return pruneAndCount(this.primaryExpiries);
		} catch (final GameException e) {
			throw checkFailure(e);
		}
		try {
			if (kind == 1)
				return pruneAndCount(this.secondaryExpiries);
			return 0;
		} catch (final GameException e) {
			throw checkFailure(e);
		}
	}

	/**
	 * Searches only the fields declared on type, matching the name and an identical type, and
	 * returns the first match or null. Inherited and interface fields are left to the callers.
	 */
	private static Field findField(final Class type, final String name,
			final Class fieldType) {
		final Field[] declaredFields = type.getDeclaredFields();
		for (int i = 0; i < declaredFields.length; i++) {
			final Field field = declaredFields[i];
			if (!field.getName().equals(name))
				continue;
			if (field.getType() != fieldType)
				continue;
			return field;
		}
		return null;
	}

	/**
	 * The no-argument form leaves context null, so render falls back to drawLabels.
	 */
	public CooldownHud() {
	}

	@Override
	public void onHide() {
	}

	/**
	 * Draws in the overlay's tinted style. Both counts are computed first, which prunes both
	 * queues even in compact mode, where only the first count is drawn.
	 */
	private void drawCooldowns() {
		double left = getPosX();
		double top = getPosY();
		TextRenderer3 text = Client.instance.getFonts().createFont(1.0D, false);
		String countText = String.valueOf(pruneAndCount(this.primaryExpiries));
		String secondText = String.valueOf(pruneAndCount(this.secondaryExpiries));
		if (this.compact) {
			// Label text is resolved through its own linked call site; see stringSite0.
			String label = stringSite0(5529, 295960698382504L);
			double w1 = text.getStringWidth(countText);
			// x is the boundary between count and label: the count is drawn ending at x (starting
			// at x - w1), and the label starts 1.5 to the right of it.
			double x = left + 11.0D;
			// Background width is a 10 margin plus the label width, the 1.5 gap and 8 more; a
			// label 20 wide gives 10 + 20 + 1.5 + 8 = 39.5.
			double w2 = 10.0D + text.getStringWidth(label) + 1.5D + 8.0D;
			try {
				// When the overlay reports isEnabled3, a translucent black box goes behind the
				// text and the centered draw call is used. Otherwise the same positions are drawn
				// with the scaled call and no box.
				if (context.isEnabled3()) {
					Draw.drawRect(getPosX(), getPosY(), w2, 12.0D,
							context.tint(new Color(0, 0, 0, 100)));
					text.drawCenteredColoredText(countText, x - w1, top + 2.0D,
							context.tint(Palette.primary));
					text.drawCenteredColoredText(label, x + 1.5D, top + 2.0D,
							context.tint(Palette.primary));
					return;
				}
			} catch (final GameException e) {
				throw checkFailure(e);
			}
			text.drawColoredTextScaled(countText, x - w1, top + 2.0D,
					context.tint(Palette.primary));
			text.drawColoredTextScaled(label, x + 1.5D, top + 2.0D,
					context.tint(Palette.primary));
		} else {
			try {
				// The rounded shadow panel is drawn only while the overlay is not shown, with
				// getHeight() and 12 passed as its size arguments.
				if (!context.isShown())
					Draw.drawRoundedShadow(getPosX(), getPosY() + 2.0D,
							getHeight(), 12.0D, context.tint(new Color(20, 20, 20, 180)), false, 1.0F, 1.0F,
							3.0F,
							new Color(0, 0, 0, 152));
			} catch (final GameException e) {
				throw checkFailure(e);
			}
			// A divider 1 wide and 9 tall sits at half of getHeight() from the left edge; with
			// getHeight() of 60 it is at left + 30.
			Draw.drawRect(left + getHeight() / 2.0D, top + 4.0D, 1.0D, 9.0D,
					context.tint(Palette.primary));
			// The first count starts 5 in from the left edge.
			text.drawCenteredColoredText(countText, left + 5.0D, top + 3.0D,
					context.tint(Palette.primary));
			// The second count is right-aligned to end 5 inside left + getHeight(); a text 12 wide
			// with getHeight() 60 starts at left + 43.
			text.drawCenteredColoredText(secondText,
					left + getHeight() - text.getStringWidth(secondText) - 5.0D, top + 3.0D,
					context.tint(Palette.primary));
		}
	}

	/**
	 * The site's first target packs all call arguments into an Object[] and calls the static
	 * method from bootstrapHandle1, with lookup, the site itself, name and type bound in front;
	 * that method's signature matches invokeLinked. explicitCastArguments adapts the
	 * Object-returning handle to the exact call-site type. Any failure becomes a RuntimeException
	 * naming the call name and type.
	 */
	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		final MutableCallSite site = new MutableCallSite(type);
		try {
			final MethodHandle mh = MethodHandles.insertArguments(bootstrapHandle1()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
			site.setTarget(MethodHandles.explicitCastArguments(mh, type));
		} catch (final Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(),
					e);
		}
		return site;
	}

	/**
	 * Uses the getWidth measurement of the current kind 0 count at scale 0.65, the same call
	 * drawLabels uses for vertical offsets; the queue is pruned as a side effect.
	 */
	public double getTextHeight() {
		return findRootText(0.65D).getWidth(pruneAndCount(this.primaryExpiries) + "");
	}

	/**
	 * Runs on the first call through a site bound by bootstrap. The final argument must be the
	 * long index that selects the member. The resolved handle replaces the site's target so later
	 * calls go straight to it, and the current call is completed by spreading args into the
	 * handle. Any throwable, checked or not, propagates unchanged through rethrowUnchecked.
	 */
	private static Object invokeLinked(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name,
			final MethodType type,
			final Object[] args) {
		try {
			final long index = (Long) args[args.length - 1];
			final MethodHandle handle = resolveHandle(lookup, site, name, type,
					index);
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (final Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	@Override
	public void onEvent(final Event2 event) {
	}

	// Records a press that expires one second from now.
	public void recordPress(final int kind) {
		try {
			// Kind 0 appends to primaryExpiries and returns. Kind 1 breaks out so that the append
			// after the try goes to secondaryExpiries. Any other kind records nothing.
			switch (kind) {
				case 0:
					this.primaryExpiries.add(System.currentTimeMillis() + 1000L);
					return;
				case 1:
					break;
				default:
					return;
			}
		} catch (final GameException e) {
			throw checkFailure(e);
		}
		this.secondaryExpiries.add(System.currentTimeMillis() + 1000L);
	}

	public void setCompact(final boolean compact) {
		this.compact = compact;
	}

	/**
	 * Width of the current kind 0 count at scale 0.65 via getStringWidth; the queue is pruned
	 * first.
	 */
	public double getTextWidth() {
		return findRootText(0.65D).getStringWidth(pruneAndCount(this.primaryExpiries) + "");
	}

	/**
	 * The first character of name picks the access kind: 162 instance getter, 186 instance setter,
	 * 245 static getter, 222 static setter, 249 virtual call, 118 static call, and any other char
	 * a special call with the declaring class as caller. Field kinds resolve through resolveField
	 * and method kinds through resolveMethod. The lookup then builds the handle from the member's
	 * declaring class, name and types.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name,
			MethodType type, long index) {
		final char kind = name.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if (kind == 162 || kind == 186 || kind == 245 || kind == 222) {
				field = resolveField(index);
				final Class declaringClass = field.getDeclaringClass();
				final String fieldName = field.getName();
				final Class type2 = field.getType();
				if (kind == 162) {
					handle = lookup.findGetter(declaringClass, fieldName,
							type2);
				} else if (kind == 186) {
					handle = lookup.findSetter(declaringClass, fieldName,
							type2);
				} else if (kind == 245) {
					handle = lookup.findStaticGetter(declaringClass,
							fieldName, type2);
				} else {
					handle = lookup.findStaticSetter(declaringClass,
							fieldName, type2);
				}
			} else {
				method = resolveMethod(index);
				final Class declaringClass = method.getDeclaringClass();
				final String name2 = method.getName();
				final MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 249) {
					handle = lookup.findVirtual(declaringClass, name2, mt);
				} else if (kind == 118) {
					handle = lookup.findStatic(declaringClass, name2, mt);
				} else {
					handle = lookup.findSpecial(declaringClass, name2, mt,
							declaringClass);
				}
			}
			// Call sites pass the member index as a trailing long. Dropping a long at the last
			// position lets the handle accept and ignore it, so its type lines up with the site's;
			// a getter of type (Owner)int becomes (Owner,long)int.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (final Exception e) {
			// The message names the exception class, the member that was found (or ' null ' if
			// resolution itself failed) and the exception text.
			final StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ").append(
					field != null ? field.toString()
							: method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Returns the exception unchanged so that each catch can write throw checkFailure(e).
	 */
	private static GameException checkFailure(final GameException failure) {
		return failure;
	}

	/**
	 * Searches type and then each of its superinterfaces, depth-first and recursively, for a field
	 * of the given name and type, returning the first found or null. It never follows
	 * superclasses.
	 */
	private static Field findFieldInHierarchy(final Class type, final String name,
			final Class fieldType) {
		final Field field = findField(type, name, fieldType);
		if (field != null)
			return field;
		final Class[] interfaces = type.getInterfaces();
		if (interfaces != null)
			for (int i = 0; i < interfaces.length; i++) {
				final Field field1 = findFieldInHierarchy(interfaces[i], name, fieldType);
				if (field1 != null)
					return field1;
			}
		return null;
	}

	public static void setKeys(final int[] values) {
		CooldownHud.keys = values;
	}

	// Drops expired timestamps from the head of the queue and returns how many remain.
	public int pruneAndCount(final Queue<Long> queue) {
		// now is read once, so an entry whose expiry equals now still counts, and the loop
		// compares against a fixed time.
		final long now = System.currentTimeMillis();
	again:
		while (true) {
			try {
				if (queue.isEmpty())
					break again;
				// Only the head is checked, which relies on entries being appended in press order.
				// With now 5000 and a queue of 4200, 4900, 5300, the first two are removed and the
				// count is 1.
				if (queue.peek() >= now)
					break again;
			} catch (final GameException e) {
				throw checkFailure(e);
			}
			try {
				queue.remove();
				continue again;
			} catch (final GameException c) {
				throw checkFailure(c);
			}
		}
		return queue.size();
	}

	public static int[] getKeys() {
		return keys;
	}

	@Override
	public void refresh() {
		render();
	}

	@Override
	public void onShow() {
	}

	// Decodes the cached string of the slot encoded in the index, using a key derived from its bits.
	private static int decodeIndex(long index) {
		// The bits from 46 upward give the slot, which must fall in 0 to 4. A slot whose strings
		// entry is set has been decoded before and returns at once.
		int slot = (int) (index >>> 46);
		if (strings[slot] != null)
			return slot;
		Object cached = resolvedCache[slot];
		if (cached instanceof String) {
			// The six bits starting at bit 42 (0 to 63) pick a base from the table below; that
			// base is subtracted from each key value.
			final int alg = (int) (index >>> 42 & 63L);
			int base;
			switch (alg) {
				case 0:
					base = 49;
					break;
				case 1:
					base = 52;
					break;
				case 2:
					base = 30;
					break;
				case 3:
					base = 35;
					break;
				case 4:
					base = 13;
					break;
				case 5:
					base = 34;
					break;
				case 6:
					base = 62;
					break;
				case 7:
					base = 31;
					break;
				case 8:
					base = 10;
					break;
				case 9:
					base = 17;
					break;
				case 10:
					base = 27;
					break;
				case 11:
					base = 20;
					break;
				case 12:
					base = 38;
					break;
				case 13:
					base = 57;
					break;
				case 14:
					base = 59;
					break;
				case 15:
					base = 55;
					break;
				case 16:
					base = 29;
					break;
				case 17:
					base = 21;
					break;
				case 18:
					base = 2;
					break;
				case 19:
					base = 18;
					break;
				case 20:
					base = 54;
					break;
				case 21:
					base = 0;
					break;
				case 22:
					base = 32;
					break;
				case 23:
					base = 25;
					break;
				case 24:
					base = 6;
					break;
				case 25:
					base = 37;
					break;
				case 26:
					base = 47;
					break;
				case 27:
					base = 61;
					break;
				case 28:
					base = 46;
					break;
				case 29:
					base = 22;
					break;
				case 30:
					base = 23;
					break;
				case 31:
					base = 11;
					break;
				case 32:
					base = 36;
					break;
				case 33:
					base = 16;
					break;
				case 34:
					base = 58;
					break;
				case 35:
					base = 48;
					break;
				case 36:
					base = 63;
					break;
				case 37:
					base = 12;
					break;
				case 38:
					base = 45;
					break;
				case 39:
					base = 14;
					break;
				case 40:
					base = 42;
					break;
				case 41:
					base = 19;
					break;
				case 42:
					base = 15;
					break;
				case 43:
					base = 44;
					break;
				case 44:
					base = 9;
					break;
				case 45:
					base = 26;
					break;
				case 46:
					base = 50;
					break;
				case 47:
					base = 40;
					break;
				case 48:
					base = 60;
					break;
				case 49:
					base = 24;
					break;
				case 50:
					base = 8;
					break;
				case 51:
					base = 53;
					break;
				case 52:
					base = 1;
					break;
				case 53:
					base = 7;
					break;
				case 54:
					base = 4;
					break;
				case 55:
					base = 5;
					break;
				case 56:
					base = 51;
					break;
				case 57:
					base = 28;
					break;
				case 58:
					base = 33;
					break;
				case 59:
					base = 56;
					break;
				case 60:
					base = 3;
					break;
				case 61:
					base = 39;
					break;
				case 62:
					base = 41;
					break;
				default:
					base = 43;
					break;
			}
			final int shift = base;
			// The key is six 7-bit groups of the index, most significant first (bits 35-41 down to
			// 0-6), each reduced by the base modulo 128. A group of 5 with a base of 10 gives 5 -
			// 10 + 128 = 123.
			final int[] table = new int[6];
			for (int j = 0; j < 6; j++) {
				int value = (int) (index >>> 7 * (5 - j) & 127L) - shift;
				if (value < 0)
					value += 128;
				table[j] = value;
			}
			final char[] chars = ((String) cached).toCharArray();
			// Each char is XORed with the key value at j mod 6, cycling through the six values.
			// Decoding stops at the first zero key value and leaves the remaining chars as they
			// were.
			for (int j = 0; j < chars.length; j++) {
				final int value = table[j % table.length];
				if (value == 0)
					break;
				chars[j] = (char) (chars[j] ^ value);
			}
			// The decoded text goes into strings while resolvedCache keeps the encoded String,
			// which the resolvers then treat as not yet resolved.
			strings[slot] = new String(chars);
			return slot;
		}
		return slot;
	}

	/**
	 * Plain-colour layout used when no overlay is attached, with a 0.65 font. The getWidth value
	 * of each text is applied along the vertical axis.
	 */
	public void drawLabels() {
		final double left = getPosX();
		final double top = getPosY();
		final TextRenderer3 text = Client.instance.getFonts().getFont(0.65D);
		String countText = pruneAndCount(this.primaryExpiries) + "";
		try {
			// Compact mode draws only the first count, centred on (left, top), and returns before
			// the second queue is pruned.
			if (this.compact) {
				text.drawColoredTextScaled(countText, left - text.getStringWidth(countText) / 2.0D,
						top - text.getWidth(countText) / 2.0D, Palette.primary);
				return;
			}
		} catch (final GameException e) {
			throw checkFailure(e);
		}
		String secondText = pruneAndCount(this.secondaryExpiries) + "";
		// A label is centered horizontally on left, and the counts are placed on either side of
		// it, 2 beyond the label's half width.
		text.drawColoredTextScaled(stringSite1(5530, 295960698382504L),
				left - text.getStringWidth(stringSite2(5531, 295960698382504L)) / 2.0D,
				top + text.getWidth(stringSite3(5532, 295960698382504L)) / 2.0D, Palette.primary);
		// The first count ends 2 left of the label: x = left - labelWidth/2 - countWidth - 2. Its
		// vertical position, top + countW/2 + (labelW - countW)/2, simplifies to top + labelW/2,
		// the label's own offset.
		text.drawColoredTextScaled(countText,
				left - text.getStringWidth(stringSite4(5533, 295960698382504L)) / 2.0D - text.getStringWidth(countText)
						- 2.0D,
				top + text.getWidth(countText) / 2.0D + (text.getWidth(stringSite5(5534, 295960698382504L))
						- text.getWidth(countText)) / 2.0D,
				Palette.primary);
		// The second count starts 2 right of the label, with the same vertical position as the
		// label by the same simplification.
		text.drawColoredTextScaled(secondText,
				left + text.getStringWidth(stringSite6(5535, 295960698382504L)) / 2.0D + 2.0D,
				top + text.getWidth(secondText) / 2.0D + (text.getWidth(stringSite7(5536, 295960698382504L))
						- text.getWidth(secondText)) / 2.0D,
				Palette.primary);
	}

	/**
	 * Resolves a slot whose decoded text is owner, '\b', method name, '\b', then one or more
	 * base-36 type indexes, each followed by '\b'. The last type is the return type, and the
	 * others are the parameter types in order.
	 */
	private static Method resolveMethod(long index) {
		int slot = decodeIndex(index);
		Object cached = resolvedCache[slot];
		if (cached instanceof String) {
			String spec = strings[slot];
			int sep = spec.indexOf('\b');
			Class owner = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
			sep++;
			int sep2 = spec.indexOf('\b', sep);
			String methodName = spec.substring(sep, sep2);
			int count = -1;
			int scan = sep2;
			// Counts the '\b' separators after the name: for '...\bname\bx\by\bz\b' the loop stops
			// with count 3, giving parameter types x and y and return type z. Every type, the last
			// included, needs its trailing '\b' because each one is cut with substring(pos, next).
			do {
				count++;
				scan++;
			} while ((scan = spec.indexOf('\b', scan)) > -1);
			Class[] paramTypes = new Class[count - 1];
			Class returnType = null;
			int pos = sep2 + 1;
			for (int k = 0; k < count; k++) {
				int next = spec.indexOf('\b', pos);
				// returnType ends up holding the last parsed type; earlier values are copied into
				// paramTypes as they pass.
				returnType = resolveClass(Long.parseLong(spec.substring(pos, next), 36));
				if (k < paramTypes.length) {
					paramTypes[k] = returnType;
				}
				pos = next + 1;
			}
			Class current = owner;
			Method method;
			// The first pass checks the declared methods of owner and of each superclass up to
			// java.lang.Object.
			while (true) {
				method = findMethod(current, methodName, returnType, paramTypes.length, paramTypes);
				if (method != null) {
					resolvedCache[slot] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object"))
					break;
				current = current.getSuperclass();
				// getSuperclass is null for interfaces; the class from a fixed index replaces it,
				// and the first pass ends there.
				if (current == null) {
					current = resolveClass(257095335596289L);
					break;
				}
			}
			// The second pass searches every superinterface of owner and of each superclass
			// recursively through findMethodInHierarchy. When the chain has no superclass, the
			// fixed-index class continues the walk until java.lang.Object.
			Class hierarchy = owner;
			while (true) {
				Class[] interfaces = hierarchy.getInterfaces();
				if (interfaces != null) {
					for (int k = 0; k < interfaces.length; k++) {
						method = findMethodInHierarchy(interfaces[k], methodName, returnType,
								paramTypes.length, paramTypes);
						if (method != null) {
							resolvedCache[slot] = method;
							return method;
						}
					}
				}
				if (hierarchy.getName().equals("java.lang.Object")) {
					break;
				}
				hierarchy = hierarchy.getSuperclass();
				if (hierarchy == null) {
					hierarchy = resolveClass(257095335596289L);
				}
			}
			// No match was found anywhere, so the message lists the owner, return type, name and
			// the parameter type names separated by commas.
			StringBuffer buffer = new StringBuffer();
			buffer.append("NoSuchMethodException in ").append(owner.getName())
					.append(' ').append(returnType.getName()).append(' ')
					.append(methodName).append('(');
			for (int k = 0; k < paramTypes.length;) {
				buffer.append(paramTypes[k].getName());
				if (++k < paramTypes.length)
					buffer.append(", ");
			}
			buffer.append(')');
			throw new RuntimeException(buffer.toString());
		}
		return (Method) cached;
	}

	/**
	 * Searches type's own declared methods, then each superinterface depth-first, and returns the
	 * first exact match or null; superclasses are not visited.
	 */
	private static Method findMethodInHierarchy(final Class type, final String name,
			final Class returnType, final int count, final Class[] types) {
		Method method = findMethod(type, name, returnType, count, types);
		if (method != null)
			return method;
		final Class[] interfaces = type.getInterfaces();
		if (interfaces != null)
			for (int i = 0; i < interfaces.length; i++) {
				final Method method1 = findMethodInHierarchy(interfaces[i], name, returnType,
						count, types);
				if (method1 != null)
					return method1;
			}
		return null;
	}

	@Override
	public double getMinHeight3() {
		return 0.0;
	}

	/**
	 * Throws t as the inferred type parameter, which erases to a plain throw, so checked
	 * exceptions leave methods that do not declare them. The RuntimeException return type only
	 * lets callers write throw rethrowUnchecked(t); the method never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Returns text for a key pair by calling a call site kept in cell 0. The first caller creates
	 * the site through bootstrapHandle0 with type (int,long)String. A LinkageError is stored
	 * instead, so later calls rethrow that same error rather than retrying. invokeExact needs the
	 * cast and the int and long arguments to match that type exactly.
	 */
	private static String stringSite0(final int key0, final long key1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
		if (linkage == null) {
			try {
				final Object site = CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
				linkage = CallSiteLinkage.keep(0, site, null);
			} catch (final LinkageError error) {
				linkage = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key0, key1);
		} catch (final Throwable t) {
			throw CallSiteLinkage.rethrow(t);
		}
	}

	/**
	 * Looks up the static method of this class with type (Lookup,String,MethodType)CallSite and
	 * keeps it in cell 1. Reflective failures are turned into the matching LinkageError by failure
	 * and stored, so later calls throw it again.
	 */
	private static MethodHandle bootstrapHandle0() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
				final Object handle = MethodHandles.lookup().findStatic(CooldownHud.class, "", bootstrapType0());
				linkage = CallSiteLinkage.keep(1, handle, null);
			} catch (final ReflectiveOperationException error) {
				linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (final LinkageError error) {
				linkage = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType0() {
		final Class<?>[] p = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, p);
	}

	/**
	 * Every stringSite call site must have this type: two keys, int then long, yielding a String.
	 * createSite rejects a site whose target differs.
	 */
	private static MethodType bootstrapType1() {
		final Class<?>[] p = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, p);
	}

	/**
	 * Uses the same caching as bootstrapHandle0, in cell 2, for the static method of type
	 * bootstrapType2, which bootstrap binds into each mutable site's first target.
	 */
	private static MethodHandle bootstrapHandle1() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				final Object handle = MethodHandles.lookup().findStatic(CooldownHud.class, "", bootstrapType2());
				linkage = CallSiteLinkage.keep(2, handle, null);
			} catch (final ReflectiveOperationException error) {
				linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
			} catch (final LinkageError error) {
				linkage = CallSiteLinkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	/**
	 * Matches invokeLinked's parameter list: lookup, site, name, type and the collected call
	 * arguments.
	 */
	private static MethodType bootstrapType2() {
		final Class<?>[] p = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, p);
	}

	/**
	 * Same linking pattern as stringSite0 but kept in cell 3. stringSite2 through stringSite7 use
	 * cells 4 to 9, so each call position in drawLabels links its own site once.
	 */
	private static String stringSite1(final int key0, final long key1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
		if (linkage == null) {
			try {
				final Object site = CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
				linkage = CallSiteLinkage.keep(3, site, null);
			} catch (final LinkageError error) {
				linkage = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key0, key1);
		} catch (final Throwable t) {
			throw CallSiteLinkage.rethrow(t);
		}
	}

	private static String stringSite2(final int key0, final long key1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
		if (linkage == null) {
			try {
				final Object site = CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
				linkage = CallSiteLinkage.keep(4, site, null);
			} catch (final LinkageError error) {
				linkage = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key0, key1);
		} catch (final Throwable t) {
			throw CallSiteLinkage.rethrow(t);
		}
	}

	private static String stringSite3(final int key0, final long key1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
		if (linkage == null) {
			try {
				final Object site = CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
				linkage = CallSiteLinkage.keep(5, site, null);
			} catch (final LinkageError error) {
				linkage = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key0, key1);
		} catch (final Throwable t) {
			throw CallSiteLinkage.rethrow(t);
		}
	}

	private static String stringSite4(final int key0, final long key1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
		if (linkage == null) {
			try {
				final Object site = CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
				linkage = CallSiteLinkage.keep(6, site, null);
			} catch (final LinkageError error) {
				linkage = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key0, key1);
		} catch (final Throwable t) {
			throw CallSiteLinkage.rethrow(t);
		}
	}

	private static String stringSite5(final int key0, final long key1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
		if (linkage == null) {
			try {
				final Object site = CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
				linkage = CallSiteLinkage.keep(7, site, null);
			} catch (final LinkageError error) {
				linkage = CallSiteLinkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key0, key1);
		} catch (final Throwable t) {
			throw CallSiteLinkage.rethrow(t);
		}
	}

	private static String stringSite6(final int key0, final long key1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
		if (linkage == null) {
			try {
				final Object site = CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
				linkage = CallSiteLinkage.keep(8, site, null);
			} catch (final LinkageError error) {
				linkage = CallSiteLinkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key0, key1);
		} catch (final Throwable t) {
			throw CallSiteLinkage.rethrow(t);
		}
	}

	private static String stringSite7(final int key0, final long key1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
		if (linkage == null) {
			try {
				final Object site = CallSiteLinkage.createSite(bootstrapHandle0(), MethodHandles.lookup(), "", bootstrapType1());
				linkage = CallSiteLinkage.keep(9, site, null);
			} catch (final LinkageError error) {
				linkage = CallSiteLinkage.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(key0, key1);
		} catch (final Throwable t) {
			throw CallSiteLinkage.rethrow(t);
		}
	}

	/**
	 * Write-once cell holding either a linked value or the LinkageError from trying to link it.
	 * cells has ten slots: 0 and 3 to 9 for the stringSite methods, and 1 and 2 for the two
	 * bootstrap handles.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(10);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(final int key, final Object value, final LinkageError error) {
			// compareAndSet stores only into an empty slot, so when threads race the first stored
			// result wins, and every caller gets that one back from cells.get, even a caller whose
			// own attempt differed.
			cells.compareAndSet(key, null, new CallSiteLinkage(value, error));
			return cells.get(key);
		}

		/**
		 * Rethrows the stored error on each call, so a failed link fails the same way every time.
		 */
		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		/**
		 * Invokes the bootstrap with (lookup, name, type) and checks that the result is a CallSite
		 * whose target type equals args[2], the requested MethodType. Errors pass through
		 * unchanged. Anything else, including the failures of those two checks, is wrapped in
		 * BootstrapMethodError.
		 */
		static Object createSite(final MethodHandle bootstrap, final Object... args) {
			try {
				final Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return site;
			} catch (final Error error) {
				throw error;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object createConstant(final MethodHandle bootstrap, final Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (final Error error) {
				throw error;
			} catch (final Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
		 * NoSuchMethodError and NoSuchFieldError, and anything else maps to
		 * IncompatibleClassChangeError. The cause is set to the original's cause, or to the
		 * original itself when it has none.
		 */
		static LinkageError failure(final ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError)
				return (LinkageError) error.getCause();
			LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException)
				linkageError = new IllegalAccessError(error.getMessage());
			if (error instanceof NoSuchMethodException)
				linkageError = new NoSuchMethodError(error.getMessage());
			if (error instanceof NoSuchFieldException)
				linkageError = new NoSuchFieldError(error.getMessage());
			linkageError.initCause(error.getCause() == null ? error : error.getCause());
			return linkageError;
		}

		/**
		 * Same unchecked rethrow as rethrowUnchecked; the stringSite methods use it so that
		 * invokeExact's Throwable needs no declaration.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
			throw (T) t;
		}
	}
}
