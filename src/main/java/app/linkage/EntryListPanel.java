/*
 * Draws a pinned panel that lists enabled modules from the application's module registry, with an
 * optional two-icon header, a translucent backing and a line under each row, and also builds a
 * plain-text list of the same entries. The constructor takes a copy of every module and wires the
 * settings dependencies and components. Each draw call lays out rows from the child container's
 * position and stores the extents it reached in panelTop, contentBottom and lastBottom, and the
 * next frame's backing and underlines use them. Literal text comes from the linkedStringN helpers,
 * each of which links a call site once, caches it in a CallSiteCache cell and then invokes it with
 * an int and a long. Reflective member access runs through createCallSite, bootstrapInvoke and
 * resolveHandle8, which decode a packed long key into a table slot and then resolve and cache the
 * Class, Field or Method that slot names.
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class EntryListPanel extends ModuleFrame {

	/**
	 * A copy-on-write list, so draw iterates over a snapshot and a sort during a frame swaps in a
	 * new backing array instead of changing the array the loop is reading.
	 */
	private List<Module2> entries = new CopyOnWriteArrayList<>();
	
	private ModuleSettings settings;
	
	/**
	 * Extents from the previous draw: panelTop is the y after the last row, contentBottom the
	 * rightmost x reached and lastBottom the leftmost x reached. The backing quad and the
	 * underlines therefore trail the current layout by one frame.
	 */
	double panelTop;
	double contentBottom;
	double lastBottom;
	
	/**
	 * Set as the last step of the constructor, so it stays null until a panel is built and then
	 * points to the most recently built panel.
	 */
	private static EntryListPanel instance;
	
	private Color colorOf(Module2 entry) {
		return new Color(entry.getColor());
	}
	
	@Override
	public void setX(double x) {
		super.setX(x);
		
		// Moving the frame moves every child element to the same x.
		for (Event5 child : getChildContainer().getElements()) {
			child.setX(x - 0);
		}
	}
	
	public static EntryListPanel getInstance() {
		return instance;
	}
	
	public EntryListPanel() {
		super(Strings.get(6504), true);
		
		// The settings object must be registered before this panel is built, because every later
		// step in the constructor reads its members.
		settings = AppContext2.INSTANCE.getModules().get(ModuleSettings.class);
		
		Constraints c = new Constraints(0, 0, 5000, 1, new Margins(0, 0, 0, 0));
		c.disableXAxis();
		
		getChildContainer().add(c);
		setResizable(false);
		getChildContainer().setClipping(false);
		
		setX(100);
		resize(20);
		setEnabled(false);
		setIndicatorActive(true);
		
		// Link Settings
		settings.linkSetting.link(settings.linkFirst, settings.linkSecond);
		// dependentGroup gets two dependents, groupMember and subGroup, and subGroup has its own
		// dependent, subGroupMember, which gives a two-level chain.
		settings.filterEnabled.addDependents(new Setting[] { settings.filterList });
		settings.dependentGroup.addDependents(new Setting[] { settings.groupMember });
		settings.dependentGroup.addDependents(new Setting[] { settings.subGroup });
		settings.subGroup.addDependents(new Setting[] { settings.subGroupMember });
	
		// Components are added in this order, and that is their order in the children list.
		getChildren().add(settings.sortMode.createComponent());
		getChildren().add(settings.shadow.createComponent());
		getChildren().add(settings.filterEnabled.createComponent());
		getChildren().add(settings.filterList.createComponent());
		getChildren().add(settings.header.createComponent());
		getChildren().add(settings.listOption.createComponent());
		getChildren().add(settings.background.createComponent());
		getChildren().add(settings.styleOption.createComponent());
		
		setPinned(true);
		setToggleVisible(false);
		// addAll copies the registry's current elements, so modules added to the registry later do
		// not appear here; buildEntryList reads the registry again on every call.
		entries.addAll(AppContext2.INSTANCE.getModules().getAll());
		
		settings.sortMode.setListener(new DelegatingHandler(this));
		
		// Published only after settings and entries are ready, so a caller of getInstance never
		// sees a half-built panel.
		instance = this;
	}
	
	/**
	 * The sort mode value is compared by reference with the two option objects. Any other value
	 * leaves the current order unchanged.
	 */
	public void sortEntries() {
		if (settings.sortMode.getValue() == settings.nameSortOption) {
			this.entries.sort(new NameComparator());
		} else if (settings.sortMode.getValue() == settings.scoreSortOption) {			
			this.entries.sort(new ScoreComparator(null));
		}
	}

	@Override
	public void draw(boolean onTop) {
		// super.draw runs first, so the frame's own drawing happens even when one of the checks
		// below skips the list.
		super.draw(onTop);
		
		if (isEnabled()) return;
		if (!isShown()) return;
		if (!isToggled()) return;

		TextRenderer3 r = AppContext2.INSTANCE.getFontManager().getRenderer(1.0);
		
		setAccentColor(AppContext2.INSTANCE.getTheme().accentColor.getColorValue());
		
		double x = getChildContainer().getX();
		// The list starts 20 units above the container when onTop is set and 2 below it otherwise;
		// with a container y of 50 the first row sits at 30 or at 52.
		double y = getChildContainer().getY() + (onTop ? -20 : 2);
		// Starts at the container x, so a frame with no header and no rows stores contentBottom as
		// that x.
		double nextBottom = x;
		boolean rl = isRightHalf();
		
		float[] hsb = new float[3];
		ColorSetting basePulseColor = AppContext2.INSTANCE.getTheme().accentColor;
		// Only the hue, element 0, is kept. It is recomputed from the accent color on every draw,
		// so the pulse pattern starts from the same hue each frame.
		float hue = Color.RGBtoHSB(
			basePulseColor.getColorValue().getRed(), 
			basePulseColor.getColorValue().getGreen(), 
			basePulseColor.getColorValue().getBlue(), 
			hsb)[0];
		
		// Render header backing
		if (settings.background.getValue() && lastBottom != contentBottom) {
			// Texturing is turned off and blending on so the RGBA quad is drawn as a plain
			// translucent fill, and the previous state is restored afterward. The quad runs from
			// lastBottom-1 to contentBottom+1 across and from the old panelTop-1 to y-2 down. On
			// the first frame both x extents are 0, so the check skips it.
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glEnable(GL11.GL_BLEND);
			
			GlDraw.drawQuadWithColor(new Color(20, 20, 20, 180), 
					lastBottom - 1, panelTop - 1,
					contentBottom + 1, panelTop - 1,
					contentBottom + 1, y - 2,
					lastBottom - 1, y - 2);
						
			GL11.glDisable(GL11.GL_BLEND);
			GL11.glEnable(GL11.GL_TEXTURE_2D);
		}

		// Leftmost drawn position of this frame, stored as the next lastBottom
		double left = contentBottom;

		if (settings.header.getValue()) {
			// Render header
			double clr = rl ? x + 17 : x + 1;

			GL11.glPushMatrix();
			
			// The shadow copies are drawn first, half a unit down and right in 90-alpha black, so
			// the coloured icons drawn next cover them.
			if (settings.shadow.getValue()) {
				TextureDraw.drawTextureSized(new Color(0, 0, 0, 90),
					(float) clr + .5f, (float) y - 1 + .5f,
					linkedString0(6505, 330707898175972L), 
					15f, 15f, false);
			
				TextureDraw.drawTextureSized(new Color(0, 0, 0, 90),
					(float) clr + 50f + .5f, (float) y - 1 + .5f,
					linkedString1(6506, 330707898175972L), 
					15f, 15f, false);
			}
			
			Color strokeColor = Color.WHITE;
			// In pulse mode each icon blends from the current hue to a hue 0.05 lower. The hue
			// wraps to 1 once it reaches 0 or below, so 0.03 becomes -0.02 and then 1.
			if (basePulseColor.isEnabled4()) {
				Color cur = new Color(Color.HSBtoRGB(hue, 1, 1));
				hue -= .05f;
				if (hue <= 0) hue = 1;
				hsb[0] = hue;
				Color next = new Color(Color.HSBtoRGB(hue, 1, 1));
				
				TextureDraw.drawTwoToneTexture(cur, next, (float) clr, (float) y - 1,
						linkedString2(6507, 330707898175972L), 
						15f, 15f, false);
	
				TextureDraw.drawTwoToneTexture(cur, next, (float) clr + 50f, (float) y - 1,
						linkedString3(6508, 330707898175972L), 
						15f, 15f, false);
			} else {
				TextureDraw.drawTextureSized(basePulseColor.getColorValue(),
						(float) clr, (float) y - 1,
						linkedString4(6509, 330707898175972L), 
						15f, 15f, false);

				TextureDraw.drawTextureSized(strokeColor,
						(float) clr + 50f, (float) y - 1,
						linkedString5(6510, 330707898175972L), 
						15f, 15f, false);
			}
			
			GL11.glPopMatrix();
			// The header takes 15 units of height, and its right edge sets nextBottom to x+73
			// before any row can widen it.
			y += 15;
			
			nextBottom = x + 73;
			
			if (clr < left) {
				left = clr;
			}
		}

		for (Module2 entry : this.entries) {
			// A row is skipped when its module is disabled, has color 0, or has its name in the
			// filter list while filtering is on.
			if (!entry.isEnabled()) continue;
			if (entry.getColor() == 0) continue;
			
			if (settings.filterEnabled.getValue() && settings.filterList.contains(entry.getName())) continue;
			
			String playStr = entry.getName() + entry.getSuffix();
			double width = r.getStringWidth(playStr);
			// Right-aligned rows end at x+87, so a 40-wide string at x=100 starts at 147.
			// Left-aligned rows start at x+2.
			double textX = (rl) ? x + 87 - width : x + 2;
			Color tint = colorOf(entry);
			
			// In pulse mode each row replaces its own color with a hue 0.025 lower than the one
			// before, which gives a gradient down the list.
			if (basePulseColor.isEnabled4()) {
				hue -= .025f;
				if (hue <= 0) hue = 1;
				hsb[0] = hue;
				tint = new Color(Color.HSBtoRGB(hue, 1, 1));
			}
			
			if (settings.shadow.getValue()) {
				r.drawColoredTextScaled(playStr, textX, y, tint);
			} else {
				r.drawCenteredColoredText(playStr, textX, y, tint);
			}
			
			// The underline uses the previous frame's extents, one unit beyond each side: with
			// lastBottom 100 and contentBottom 190 it runs from 99 to 191, 1.5 units above the
			// row, and each row then takes 10 units.
			drawUnderline(lastBottom - 1, y - 1.5, contentBottom - lastBottom + 2);
			y += 10;
			
			// The right extent grows to one unit past the widest row, and the left extent shrinks
			// to one unit before the leftmost row.
			if (textX + width > nextBottom) {
				nextBottom = textX + width + 1;
			}
			
			if (textX < left) {
				left = textX - 1;
			}
		}
		
		// These three values feed the next frame's backing quad and underlines.
		contentBottom = nextBottom;
		panelTop = y;
		lastBottom = left;
		
		// drawUnderline leaves the GL color at a translucent dark gray, so it is reset to opaque
		// white for whatever draws next.
		GL11.glColor4d(1, 1, 1, 1);
	}
	
	private void drawUnderline(double x, double y, double length) {
		// With the background off nothing is drawn; otherwise a one-unit line is drawn with the
		// same texture and blend toggling as the backing quad.
		if (!settings.background.getValue()) return;
		
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glEnable(GL11.GL_BLEND);
		
		GL11.glColor4d(.1, .1, .1, .25);
		GL11.glLineWidth(1);
		
		GL11.glBegin(GL11.GL_LINE_STRIP);
			GL11.glVertex2d(x, y);
			GL11.glVertex2d(x + length, y);
		GL11.glEnd();
		
		GL11.glDisable(GL11.GL_BLEND);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
	}
	
	/**
	 * Sorts a fresh copy of the registry the same way sortEntries does, then appends the name of
	 * each enabled module with nonzero color, followed by a separator string. Unlike draw, it does
	 * not apply the filter list.
	 */
	public String buildEntryList() {
		List<Module2> es = new CopyOnWriteArrayList<>(
			AppContext2.INSTANCE.getModules().getAll());
		
		if (settings.sortMode.getValue() == settings.nameSortOption) {
			es.sort(new NameComparator());
		} else if (settings.sortMode.getValue() == settings.scoreSortOption) {			
			es.sort(new ScoreComparator(null));
		}
		
		String playStr = linkedString6(6511, 330707898175972L);
		
		for (Module2 entry : es) {
			if (!entry.isEnabled()) continue;
			if (entry.getColor() == 0) continue;
			playStr += entry.getName() + linkedString7(6512, 330707898175972L);
		}
		
		// The last two characters are removed only when the text is longer than two characters;
		// shorter text is returned as it is.
		if (playStr.length() > 2) {
			return playStr.substring(0, playStr.length() - 2);
		}
		
		return playStr;
	}
	
	@Override
	public TextRenderer3 getViewport() {
		return super.getViewport();
	}
	
	@Override
	public void updateLayout() {
		super.updateLayout();
		// resize(20) runs after the superclass layout, so the size it sets replaces whatever the
		// superclass computed.
		resize(20);
	}

	/**
	 * Slot 1 holds int.class and already has a name, so decodeIndex returns at once and
	 * resolveClass12 returns int.class. The other slots hold String entries, which mark them as
	 * not yet resolved.
	 */
	private static void initTables8() {
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		classNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	/**
	 * Runs as the call site's first target. The last argument is the long key. The resolved handle
	 * becomes the site's new target, so later calls skip this method, and this first call is made
	 * by spreading args over the handle, the key included, which the handle accepts and ignores.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] args) {
		try {
			MethodHandle handle = resolveHandle8(lookup, site, descriptor, type, ((Long) args[args.length - 1]).longValue());
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e) {
			throw doThrow8(e);
		}
	}

	/**
	 * The generic cast lets any Throwable escape without a throws clause. Callers write throw
	 * doThrow8(e) so the compiler sees the branch end, although the method never returns.
	 */
	private static <T extends Throwable> RuntimeException doThrow8(Throwable e) throws T {
		throw (T) e;
	}

	/**
	 * The first target is the handle from invokeBootstrap with lookup, site, descriptor and type
	 * bound in front. It gathers the site's arguments into an Object[], and explicitCastArguments
	 * adapts it to the site type. A setup failure is wrapped together with the descriptor and the
	 * type.
	 */
	private static CallSite createCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, descriptor, type), type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), e);
		}
	}

	private static MethodHandle resolveHandle8(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
		// The first character selects the kind of member access
		char kind = descriptor.charAt(0);
		Method method = null;
		Field field = null;
		try {
			MethodHandle handle;
			// Four kind characters select field access: instance getter, instance setter, static
			// getter and static setter. Every other kind resolves a method.
			if (kind == '\u00ea' || kind == 'w' || kind == 'i' || kind == '\u00f0') {
				field = resolveField13(key);
				Class<?> owner = field.getDeclaringClass();
				String name = field.getName();
				Class<?> fieldType = field.getType();
				if (kind == '\u00ea') {
					handle = lookup.findGetter(owner, name, fieldType);
				} else if (kind == 'w') {
					handle = lookup.findSetter(owner, name, fieldType);
				} else if (kind == 'i') {
					handle = lookup.findStaticGetter(owner, name, fieldType);
				} else {
					handle = lookup.findStaticSetter(owner, name, fieldType);
				}
			} else {
				method = resolveMethod13(key);
				Class<?> owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				// One kind selects a virtual lookup and another a static one. Any other kind gets
				// findSpecial with the owner as the caller class.
				if (kind == '\u00ec') {
					handle = lookup.findVirtual(owner, name, methodType);
				} else if (kind == '\u00c2') {
					handle = lookup.findStatic(owner, name, methodType);
				} else {
					handle = lookup.findSpecial(owner, name, methodType, owner);
				}
			}
			// A long parameter is inserted as the last parameter and ignored, so the handle takes
			// the same trailing key that the call site passes.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// The message holds the exception class, the member if one was found and the exception
			// text; the original exception is not attached as the cause.
			throw new RuntimeException(e.getClass().getName() + " : " + (field != null ? field.toString() : method != null ? method.toString() : " null ") + " : " + e.toString());
		}
	}

	// Decodes the table entry selected by the key on first use and returns its index
	private static int decodeIndex(long key) {
		// The top 18 bits of the key give the table slot.
		int index = (int) (key >>> 46);
		// A name that is already decoded means the work is done. A slot that holds a non-String
		// value has been resolved, as slot 1 has with int.class.
		if (classNames[index] != null) return index;
		Object cached = resolvedCache[index];
		if (!(cached instanceof String)) return index;
		int selector = 0;
		// Bits 42 to 47 choose one of 64 bases. The default case covers selector 63.
		selector = (int) (key >>> 42 & 63);
		int base;
		switch (selector) {
		case 0:
			base = 53;
			break;
		case 1:
			base = 40;
			break;
		case 2:
			base = 57;
			break;
		case 3:
			base = 39;
			break;
		case 4:
			base = 32;
			break;
		case 5:
			base = 33;
			break;
		case 6:
			base = 51;
			break;
		case 7:
			base = 41;
			break;
		case 8:
			base = 30;
			break;
		case 9:
			base = 12;
			break;
		case 10:
			base = 0;
			break;
		case 11:
			base = 55;
			break;
		case 12:
			base = 8;
			break;
		case 13:
			base = 38;
			break;
		case 14:
			base = 21;
			break;
		case 15:
			base = 14;
			break;
		case 16:
			base = 58;
			break;
		case 17:
			base = 29;
			break;
		case 18:
			base = 20;
			break;
		case 19:
			base = 61;
			break;
		case 20:
			base = 6;
			break;
		case 21:
			base = 47;
			break;
		case 22:
			base = 10;
			break;
		case 23:
			base = 45;
			break;
		case 24:
			base = 1;
			break;
		case 25:
			base = 35;
			break;
		case 26:
			base = 19;
			break;
		case 27:
			base = 4;
			break;
		case 28:
			base = 24;
			break;
		case 29:
			base = 22;
			break;
		case 30:
			base = 7;
			break;
		case 31:
			base = 52;
			break;
		case 32:
			base = 56;
			break;
		case 33:
			base = 36;
			break;
		case 34:
			base = 13;
			break;
		case 35:
			base = 42;
			break;
		case 36:
			base = 27;
			break;
		case 37:
			base = 48;
			break;
		case 38:
			base = 43;
			break;
		case 39:
			base = 3;
			break;
		case 40:
			base = 18;
			break;
		case 41:
			base = 54;
			break;
		case 42:
			base = 23;
			break;
		case 43:
			base = 46;
			break;
		case 44:
			base = 9;
			break;
		case 45:
			base = 28;
			break;
		case 46:
			base = 63;
			break;
		case 47:
			base = 31;
			break;
		case 48:
			base = 5;
			break;
		case 49:
			base = 15;
			break;
		case 50:
			base = 17;
			break;
		case 51:
			base = 60;
			break;
		case 52:
			base = 62;
			break;
		case 53:
			base = 50;
			break;
		case 54:
			base = 2;
			break;
		case 55:
			base = 11;
			break;
		case 56:
			base = 49;
			break;
		case 57:
			base = 25;
			break;
		case 58:
			base = 34;
			break;
		case 59:
			base = 16;
			break;
		case 60:
			base = 59;
			break;
		case 61:
			base = 44;
			break;
		case 62:
			base = 37;
			break;
		default:
			base = 26;
			break;
		}
		final int offset = base;
		int[] mask = new int[6];
		for (int h = 0; h < 6; h++) {
			// Six 7-bit groups are read from the key's low 42 bits, highest first. Each group has
			// the base subtracted modulo 128: a group of 10 with base 53 gives -43, which becomes
			// 85.
			int part = (int) (key >>> 7 * (5 - h) & 127) - offset;
			if (part < 0) part += 128;
			mask[h] = part;
		}
		char[] chars = ((String) cached).toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int value = mask[pos % mask.length];
			// XOR stops at the first zero mask value and leaves the remaining characters as they
			// are. Otherwise the six values repeat every six characters.
			if (value == 0) break;
			chars[pos] ^= value;
		}
		// The decoded text goes into classNames, while resolvedCache keeps its String until the
		// member or class is resolved and stored there.
		classNames[index] = new String(chars);
		return index;
	}

	private static Field resolveField13(long key) {
		// The decoded text has three parts separated by char code 8: the owner's key in base 36,
		// the field name, and the field type's key, which runs to the end. A key written as 1z
		// parses to 71.
		int index = decodeIndex(key);
		Object cached = resolvedCache[index];
		if (cached instanceof String) {
			String descriptor = classNames[index];
			int end = descriptor.indexOf(8);
			Class<?> owner = resolveClass12(Long.parseLong(descriptor.substring(0, end), 36));
			int start = end + 1;
			end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);
			start = end + 1;
			Class<?> fieldType = resolveClass12(Long.parseLong(descriptor.substring(start), 36));
			// Each class is searched for a declared field, then its interfaces recursively, then
			// its superclass, until java.lang.Object. When a class has no superclass, the search
			// moves on to the class named by a fixed key. A match is cached in the slot in place
			// of the String.
			Class<?> current = owner;
			while (true) {
				Field field = findDeclaredField12(current, name, fieldType);
				if (field != null) {
					resolvedCache[index] = field;
					return field;
				}
				Class<?>[] interfaces = current.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; ++i) {
						Field found = findFieldInHierarchy2(interfaces[i], name, fieldType);
						if (found == null) continue;
						resolvedCache[index] = found;
						return found;
					}
				}
				if (current.getName().equals("java.lang.Object")) {
					throw new RuntimeException("NoSuchFieldException in " + owner.getName() + ' ' + fieldType.getName() + ' ' + name);
				}
				current = current.getSuperclass();
				if (current == null) {
					current = resolveClass12(237701205013996L);
				}
			}
		}
		return (Field) cached;
	}

	private static Field findFieldInHierarchy2(Class<?> type, String name, Class<?> fieldType) {
		Field field = findDeclaredField12(type, name, fieldType);
		if (field != null) return field;
		Class<?>[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				field = findFieldInHierarchy2(interfaces[i], name, fieldType);
				if (field == null) continue;
				return field;
			}
		}
		return null;
	}

	/**
	 * Works like resolveField13, but after the name each type key, the last one included, must end
	 * with a separator, and the last type is the return type.
	 */
	private static Method resolveMethod13(long key) {
		int index = decodeIndex(key);
		Object cached = resolvedCache[index];
		if (cached instanceof String) {
			String descriptor = classNames[index];
			int end = descriptor.indexOf(8);
			Class<?> owner = resolveClass12(Long.parseLong(descriptor.substring(0, end), 36));
			int start = end + 1;
			end = descriptor.indexOf(8, start);
			String name = descriptor.substring(start, end);
			// Count the type entries after the name: the parameter types followed by the return type
			int typeCount = -1;
			int position = end;
			do {
				typeCount++;
				position++;
			} while ((position = descriptor.indexOf(8, position)) > -1);
			// For a name followed by three separator-terminated entries the loop counts typeCount
			// as 3, giving two parameters and a return type.
			int paramCount = typeCount - 1;
			Class<?>[] paramTypes = new Class<?>[paramCount];
			Class<?> returnType = null;
			start = end + 1;
			for (int i = 0; i < typeCount; i++) {
				int next = descriptor.indexOf(8, start);
				returnType = resolveClass12(Long.parseLong(descriptor.substring(start, next), 36));
				if (i < paramCount) {
					paramTypes[i] = returnType;
				}
				start = next + 1;
			}
			Class<?> current = owner;
			// The first pass checks only the methods declared on the owner and its superclasses;
			// it ends at java.lang.Object or at a class with no superclass.
			while (true) {
				Method method = findDeclaredMethod12(current, name, returnType, paramCount, paramTypes);
				if (method != null) {
					resolvedCache[index] = method;
					return method;
				}
				if (current.getName().equals("java.lang.Object")) {
					break;
				}
				if ((current = current.getSuperclass()) == null) {
					resolveClass12(237701205013996L);
					break;
				}
			}
			Class<?> searched = owner;
			// The second pass searches the interfaces of the owner and of each superclass,
			// recursively, and moves to the fixed-key class when a class has no superclass.
			while (true) {
				Class<?>[] interfaces = searched.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method method = findMethodInHierarchy3(interfaces[i], name, returnType, paramCount, paramTypes);
						if (method != null) {
							resolvedCache[index] = method;
							return method;
						}
					}
				}
				if (searched.getName().equals("java.lang.Object")) {
					break;
				}
				if ((searched = searched.getSuperclass()) == null) {
					searched = resolveClass12(237701205013996L);
				}
			}
			// The message lists the owner, return type, name and parameter types, so an unresolved
			// member can be recognised from its text.
			StringBuffer message = new StringBuffer();
			message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
					.append(name).append('(');
			int i = 0;
			while (i < paramCount) {
				message.append(paramTypes[i].getName());
				if (++i < paramCount) {
					message.append(", ");
				}
			}
			message.append(')');
			throw new RuntimeException(message.toString());
		}
		return (Method) cached;
	}

	/**
	 * Depth-first over interfaces in declaration order; the first match wins.
	 */
	private static Method findMethodInHierarchy3(Class<?> type, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		Method method = findDeclaredMethod12(type, name, returnType, paramCount, paramTypes);
		if (method != null) return method;
		Class<?>[] interfaces = type.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				method = findMethodInHierarchy3(interfaces[i], name, returnType, paramCount, paramTypes);
				if (method == null) continue;
				return method;
			}
		}
		return null;
	}

	/**
	 * Matching needs an equal name, the identical return type and identical parameter types;
	 * assignable types do not match. Only methods declared on the given class are checked,
	 * whatever their access.
	 */
	private static Method findDeclaredMethod12(Class<?> type, String name, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		Method[] methods = type.getDeclaredMethods();
		int j = 0;
		for (int count = methods.length; j < count; ++j) {
			Class<?>[] declared;
			Method method = methods[j];
			if (!method.getName().equals(name) || method.getReturnType() != returnType || (declared = method.getParameterTypes()).length != paramCount) continue;
			int p = 0;
			while (p < paramCount) {
				if (declared[p] != paramTypes[p]) break;
				++p;
			}
			if (p < paramCount) continue;
			return method;
		}
		return null;
	}

	/**
	 * Matches on name and identical field type among the class's declared fields only.
	 */
	private static Field findDeclaredField12(Class<?> type, String name, Class<?> fieldType) {
		Field[] fields = type.getDeclaredFields();
		int i = 0;
		for (int count = fields.length; i < count; ++i) {
			Field field;
			if (!(field = fields[i]).getName().equals(name) || field.getType() != fieldType) continue;
			return field;
		}
		return null;
	}

	/**
	 * Loads the class from the decoded name and caches it in the slot. A load failure becomes a
	 * RuntimeException that carries only the original exception's text.
	 */
	private static Class<?> resolveClass12(long key) {
		int index = decodeIndex(key);
		Object cached = resolvedCache[index];
		try {
			if (cached instanceof String) {
				Class<?> loaded = Class.forName(classNames[index]);
				resolvedCache[index] = loaded;
				return loaded;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class<?>) cached;
	}

	/**
	 * Holds one lazily linked value per cell, ten cells in all. The linkedStringN, stringBootstrap
	 * and invokeBootstrap helpers each own one cell.
	 */
	private static final class CallSiteCache {
		final Object value;
		final LinkageError error;
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(10);

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets the first value stored in a cell win, so threads that race to link
		 * the same cell all get back that first value.
		 */
		static CallSiteCache keep(int cell, Object value, LinkageError error) {
			CallSiteCache created = new CallSiteCache(value, error);
			cells.compareAndSet(cell, null, created);
			return cells.get(cell);
		}

		Object get() {
			// A cached linkage failure is thrown again on every call rather than retried.
			if (this.error != null) throw this.error;
			return this.value;
		}

		/**
		 * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
		 * expected MethodType. Errors pass through and other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object ... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) throw new ClassCastException();
				if (((CallSite) made).getTarget().type().equals(arguments[2])) return made;
				throw new WrongMethodTypeException();
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object ... arguments) {
			try {
				// Needs a bootstrap that takes at least two parameters with a Lookup first; its
				// result is passed through an identity handle for the class in arguments[2].
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise the matching error type is chosen,
		 * with IncompatibleClassChangeError as the fallback, and the cause or the exception itself
		 * is attached as its cause.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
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
			error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * Five slots shared by decodeIndex and the resolvers: a String before resolution, then the
	 * Class, Field or Method it names. classNames holds the decoded text for the same slots.
	 */
	private static final Object[] resolvedCache = new Object[5];
	private static final String[] classNames;

	/**
	 * Cell 0. The first call links a site of type (int, long) String through stringBootstrap and
	 * caches either it or the LinkageError. invokeExact needs that exact type, which the String
	 * cast and the int and long arguments give.
	 */
	private static String linkedString0(int n, long l) {
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(0, CallSiteCache.site(stringBootstrap(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), (LinkageError)null);
			}
			catch (LinkageError e) {
				linked = CallSiteCache.keep(0, (Object)null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
		}
		catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	/**
	 * Cell 1 caches a static handle of type (Lookup, String, MethodType) CallSite. A reflective
	 * failure is turned into a LinkageError through failure.
	 */
	private static MethodHandle stringBootstrap() {
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic((Class)EntryListPanel.class, "", lookupSiteType()), (LinkageError)null);
			}
			catch (ReflectiveOperationException e) {
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
			}
			catch (LinkageError e) {
				linked = CallSiteCache.keep(1, (Object)null, e);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType lookupSiteType() {
		final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType stringSiteType() {
		final Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same as linkedString0, using cell 2.
	 */
	private static String linkedString1(int n, long l) {
		CallSiteCache linked = CallSiteCache.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(2, CallSiteCache.site(stringBootstrap(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), (LinkageError)null);
			}
			catch (LinkageError e) {
				linked = CallSiteCache.keep(2, (Object)null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
		}
		catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	/**
	 * Same as linkedString0, using cell 3.
	 */
	private static String linkedString2(int n, long l) {
		CallSiteCache linked = CallSiteCache.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(3, CallSiteCache.site(stringBootstrap(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), (LinkageError)null);
			}
			catch (LinkageError e) {
				linked = CallSiteCache.keep(3, (Object)null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
		}
		catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	/**
	 * Same as linkedString0, using cell 4.
	 */
	private static String linkedString3(int n, long l) {
		CallSiteCache linked = CallSiteCache.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(4, CallSiteCache.site(stringBootstrap(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), (LinkageError)null);
			}
			catch (LinkageError e) {
				linked = CallSiteCache.keep(4, (Object)null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
		}
		catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	/**
	 * Same as linkedString0, using cell 5.
	 */
	private static String linkedString4(int n, long l) {
		CallSiteCache linked = CallSiteCache.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(5, CallSiteCache.site(stringBootstrap(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), (LinkageError)null);
			}
			catch (LinkageError e) {
				linked = CallSiteCache.keep(5, (Object)null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
		}
		catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	/**
	 * Same as linkedString0, using cell 6.
	 */
	private static String linkedString5(int n, long l) {
		CallSiteCache linked = CallSiteCache.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(6, CallSiteCache.site(stringBootstrap(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), (LinkageError)null);
			}
			catch (LinkageError e) {
				linked = CallSiteCache.keep(6, (Object)null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
		}
		catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	/**
	 * Cell 7 caches a static handle whose type matches bootstrapInvoke's signature. createCallSite
	 * uses it as every mutable site's first target.
	 */
	private static MethodHandle invokeBootstrap() {
		CallSiteCache linked = CallSiteCache.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(7, MethodHandles.lookup().findStatic((Class)EntryListPanel.class, "", EntryListPanel.invokeSiteType()), (LinkageError)null);
			}
			catch (ReflectiveOperationException e) {
				linked = CallSiteCache.keep(7, null, CallSiteCache.failure(e));
			}
			catch (LinkageError e) {
				linked = CallSiteCache.keep(7, (Object)null, e);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType invokeSiteType() {
		final Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Same as linkedString0, using cell 8.
	 */
	private static String linkedString6(int n, long l) {
		CallSiteCache linked = CallSiteCache.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(8, CallSiteCache.site(stringBootstrap(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), (LinkageError)null);
			}
			catch (LinkageError e) {
				linked = CallSiteCache.keep(8, (Object)null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
		}
		catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	/**
	 * Same as linkedString0, using cell 9.
	 */
	private static String linkedString7(int n, long l) {
		CallSiteCache linked = CallSiteCache.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(9, CallSiteCache.site(stringBootstrap(), (Object)MethodHandles.lookup(), (Object)"", (Object)stringSiteType()), (LinkageError)null);
			}
			catch (LinkageError e) {
				linked = CallSiteCache.keep(9, (Object)null, e);
			}
		}
		try {
			return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
		}
		catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}

	static {
		// classNames must exist before initTables8 writes to it; resolvedCache is already
		// allocated because its initializer comes earlier in the class text.
		classNames = new String[5];
		initTables8();
	}
}
