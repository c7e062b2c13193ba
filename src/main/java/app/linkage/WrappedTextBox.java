/*
 * A clickable settings row that word-wraps a translated label on the left and, on the right, draws
 * a switch (two rounded ends, a track and a sliding knob) or a text badge when flagged. The on/off
 * state lives in the direction of the textMetrics and indicatorBar animations, and it is kept in
 * step with an optional BooleanSetting through flushState, setActive and refreshState. Hover enter
 * and leave toggle backgroundShape in pairs through the active flag. The label strings are fetched
 * at run time from private static helpers, each of which lazily builds a MutableCallSite and
 * caches it in a CallLinkage slot. On first call the site resolves a class, method or field
 * through the shared resolvedMembers and decodedNames tables, then relinks to that member.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * A toggle row showing wrapped text on the left and a switch on the right.
 */
public class WrappedTextBox extends ClickHandler2 implements ValueProvider<WrappedTextBox> {
	/**
	 * Field initializers run before constructor bodies, so this 6 feeds the textMetrics end value
	 * (6 - 1 = 5). paint then reassigns it to 5 on every frame.
	 */
	private float trackLength = 6F;
	private Color accentColor;
	/**
	 * Radius of the sliding knob; both constructors set it to 4.
	 */
	private float circleRadius;
	/**
	 * Set through getValue(boolean) and reported by isEnabled. When true, paint draws an on/off
	 * text badge and returns before any switch geometry.
	 */
	private boolean flagged;
	protected Color textColor;
	protected String text;
	/**
	 * Only has an effect while active is true and indicatorBar has progress above zero, when paint
	 * brightens the switch colour.
	 */
	private boolean highlighted;
	/**
	 * Hover background; releaseResources and deactivate toggle it.
	 */
	private ColorGradient backgroundShape;
	/**
	 * Decoded descriptor per table index, filled lazily by decodeEntry; a non-null slot means that
	 * index is already decoded.
	 */
	private static final String[] decodedNames;
	/**
	 * Each entry starts as a String (not yet resolved) or a Class, and is replaced by the Class,
	 * Method or Field once resolved, so later lookups skip the search.
	 */
	private static final Object[] resolvedMembers = new Object[5];
	/**
	 * Fill colour animation of the switch; any progress above zero makes paint use its colour
	 * instead of backgroundShape.
	 */
	private ColorFade indicatorBar;
	/**
	 * Inset of the knob inside the track, both along and across it.
	 */
	private float padding3;
	/**
	 * Passed to getFont and getLabelFont; the one-argument constructor supplies 0.9.
	 */
	protected double maxWidth;
	/**
	 * True while backgroundShape is toggled on. releaseResources toggles only on false to true,
	 * and deactivate only on true to false while not hovered, so the toggles stay paired.
	 */
	private boolean active;
	/**
	 * Backing setting; null when built through the label-only constructors.
	 */
	private BooleanSetting model;
	/**
	 * Knob offset, animated from 0 to trackLength - padding3. Its direction (isForward) is what
	 * hasContent reports as the on state.
	 */
	private Interpolator textMetrics;
	/**
	 * Label colour used while the model reports shouldRefresh.
	 */
	protected Color fillColor6;
	private float trackHeight = 6F;

	static {
		// resolvedMembers is already allocated by its initializer above, and this array must exist
		// before initMemberTable writes index 1.
		decodedNames = new String[5];
		initMemberTable();
	}

	@Override
	public double preferredWidth() {
		// Fixed preferred width of 110.
		return 110D;
	}

	/**
	 * Reverses both animations. If the model still holds the value the switch currently shows, it
	 * first flips and announces the model, so model and animation end up agreeing.
	 */
	public void flushState() {
		// While the model reports shouldRefresh the row ignores toggles completely, and neither
		// the model nor the animation changes.
		if (model != null && model.shouldRefresh())
			return;

		if (model != null) {
			// Trace: the switch shows on (hasContent true) and the model holds true, so the model
			// is set to false and notified. The toggles below then animate toward off.
			if (model.compute().equals(this.hasContent())) {
				model.setValue(!model.compute());
				model.notifyChanged();
			}

			// A relayout is needed only when the setting has sub-settings whose visibility may
			// change, and only if there is a target to lay out.
			if (model.getSubSettings().size() > 0 && this.getTarget() != null)
				this.getTarget().relayout();
		}

		// Runs for null models too, so a model-less row still switches visually.
		indicatorBar.toggle();
		textMetrics.toggle();
	}

	/**
	 * Row without a backing setting; clicks go through ToggleClickHandler.
	 */
	public WrappedTextBox(String label, double wrapWidth) {
		this.circleRadius = 4F;
		this.padding3 = 1F;
		this.backgroundShape = new ColorGradient(0.15, Palette.darkColor, Palette.mutedColor);
		this.indicatorBar = new ColorFade(0.15, Palette.mutedColor);
		// With trackLength 6 and padding3 1 at this point, the knob range is 0 to 5.
		this.textMetrics = new Interpolator(0.15, 0.0, trackLength - padding3);
		this.textColor = Palette.textColor;
		this.fillColor6 = Palette.fillColor;
		this.accentColor = Palette.accentColor;
		this.highlighted = false;
		this.text = label;
		this.maxWidth = wrapWidth;

		addListener(new ToggleClickHandler(this));
	}

	/**
	 * Reflects the animation direction rather than the model, so it becomes true as soon as a
	 * forward animation starts.
	 */
	public boolean hasContent() {
		return textMetrics.isForward();
	}

	/**
	 * Unlike flushState, this writes the model without calling notifyChanged and drives the
	 * animations in the requested direction instead of reversing them.
	 */
	public void setActive(boolean on) {
		if (model != null) {
			model.setValue(on);

			if (model.getSubSettings().size() > 0 && this.getTarget() != null)
				this.getTarget().relayout();
		}

		if (on) {
			indicatorBar.animateForward();
			textMetrics.animateForward();
		} else {
			indicatorBar.animateBackward();
			textMetrics.animateBackward();
		}
	}

	public String getText() {
		return text;
	}

	public Interpolator getTextMetrics() {
		return textMetrics;
	}

	/**
	 * Uses a default wrap width of 0.9.
	 */
	public WrappedTextBox(String label) {
		this(label, 0.9);
	}

	@Override
	public void releaseResources() {
		// Same guard as flushState: a refreshing model freezes hover feedback.
		if (model != null && model.shouldRefresh())
			return;

		if (!active)
			backgroundShape.toggle();

		active = true;
	}

	public void setHighlighted(boolean on) {
		this.highlighted = on;
	}

	@Override
	public boolean isEnabled() {
		return flagged;
	}

	/**
	 * After ending the hover state it calls refreshState, which may resync the switch with a model
	 * changed elsewhere.
	 */
	@Override
	public void deactivate() {
		if (active && !isHovered()) {
			backgroundShape.toggle();
			active = false;
		}

		refreshState();
	}

	/**
	 * Greedy word wrap of the translated label. The width limit is getWidth() - 20, and each word
	 * is measured with a suffix appended. Trace with limit 80 and measured widths 30, 30, 30: the
	 * first two fit (running width 60), the third gives 90, so the line is closed and a new one
	 * starts with that word; the running width then restarts at 0. If the first word alone exceeds
	 * the limit, an empty line is added before it.
	 */
	private List<String> wrapLines() {
		TextRenderer3 r = getFont(maxWidth);
		// Both the delimiter and the suffixes below come from call-site helpers, resolved lazily
		// on first use.
		String[] words = Client.INSTANCE.getLanguageManager().getCurrentLanguage().translate(getText())
				.split(splitDelimiter(4626, 333610773388454L));
		double wrapLimit = getWidth() - 20;
		double lineWidth = 0;
		List<String> lines = new ArrayList<>();
		String currentLine = "";

		for (String word : words) {
			double newWidth = lineWidth + r.getStringWidth(word + measureSuffix(4627, 333610773388454L));

			if (newWidth > wrapLimit) {
				lineWidth = 0;
				lines.add(currentLine);
				currentLine = word + lineStartSuffix(4628, 333610773388454L);
			} else {
				lineWidth = newWidth;
				currentLine += word + lineAppendSuffix(4629, 333610773388454L);
			}
		}

		// The last line is always added, so the list has at least one entry and getHeight7 never
		// multiplies by a negative count.
		lines.add(currentLine);
		return lines;
	}

	@Override
	public double getHeight7() {
		// Adds one getWidth(getText()) step for each line beyond the first. For example, three
		// lines with a step of 9 give 15 + 2 * 9 = 33.
		return 15D + ((wrapLines().size() - 1) * getFont(maxWidth).getWidth(getText()));
	}

	@Override
	public void paint() {
		// Layout is refreshed before any coordinates are read from getX, getWidth and getHeight.
		updateLayout();
		trackLength = 5F;
		// The left end of the track sits 10 units plus the track length in from the right edge.
		double rbCenterX = getX() + getWidth() - 10 - trackLength;
		if (this.preferredWidth() != this.getWidth()) {

		} else {

		}
		// Centres the track vertically: row midpoint minus half the track height.
		double rbCenterY = getY() + (getHeight() / 2) - trackHeight / 2F;
		// The fade colour takes over once the fill animation has started; before that, the hover
		// gradient colour is used.
		Color bgColor = indicatorBar.getProgress() > 0D ? indicatorBar.getColor() : backgroundShape.getValue();
		if (active && highlighted && indicatorBar.getProgress() > 0D) {
			bgColor = ColorUtils.glowPreview(bgColor, 30D);
		}
		// Text is drawn before the switch, so switch parts paint over any overlapping text.
		paintLines();
		// The overlay texture appears only while the model refreshes, 10 units left of the track.
		if (model != null && model.shouldRefresh()) {
			TextureDraw.drawTextureSized(bgColor, (float) rbCenterX - 10F, (float) rbCenterY,
					overlayTexture(4622, 333610773388454L), trackLength, trackHeight, false);
		}

		// The knob shadow shrinks as the window scale grows; a scale factor of 2 gives 0.4.
		double shadowScale = 0.8D / Client.INSTANCE.getWindow().getScaleFactor();

		// The badge path returns early, which also skips the expand indicator at the end.
		if (flagged) {
			String label;
			if (hasContent()) {
				label = onStateLabel(4623, 333610773388454L);
			} else {
				label = offStateLabel(4624, 333610773388454L);
			}

			String badgeText = label;
			TextRenderer3 tr = getLabelFont(maxWidth);
			// Right-aligns the badge 4 units from the row edge and centres it vertically using the
			// renderer's getWidth step.
			double badgeX = getX() + getWidth() - 4 - tr.getStringWidth(badgeText);
			double badgeY = getY() + (getHeight() / 2) - (tr.getWidth(badgeText) / 2);
			Color badgeColor = hasContent() ? Preferences.Platform.getAccentColor() : Palette.textColor;
			tr.drawCenteredColoredText(badgeText, badgeX, badgeY, badgeColor);
			return;
		}

		// Left rounded end of the track.
		RenderUtil.drawCircleEdge((float) rbCenterX,
				(float) rbCenterY,
				trackHeight,
				0.8D,
				bgColor);

		// Right rounded end, one track length further right.
		RenderUtil.drawCircleEdge((float) rbCenterX + trackLength,
				(float) rbCenterY,
				trackHeight,
				0.8F,
				bgColor);

		// Body joining the two ends.
		RenderUtil.drawShadowedRect(rbCenterX + 2.5D,
				rbCenterY + 0.2D,
				6.0D,
				trackHeight - 0.1D,
				bgColor,
				false,
				0.8F, 0.8F
		);

		// Knob position follows the animated offset: at 0 it sits at rbCenterX + 1, and at the
		// full 5 it sits at rbCenterX + 6.
		RenderUtil.drawCircleEdge((float) rbCenterX + padding3 + (float) textMetrics.getValue().doubleValue(),
				(float) rbCenterY + padding3,
				circleRadius,
				shadowScale,
				Palette.shadowColor);

		// The expand indicator is drawn only under an expanded ModuleContainer parent that has
		// entries, with a target set and at least one child component. Its colour comes from the
		// first child, which is cast to Widget4.
		if (this.getParent() != null && this.getParent() instanceof ModuleContainer
				&& ((ModuleContainer) this.getParent()).getEntries().size() > 0
				&& ((ModuleContainer) this.getParent()).isExpanded() && this.getTarget() != null
				&& getComponents().size() > 0) {
			TextureDraw.drawTextureSized(((Widget4) getComponents().get(0)).getBackground(),
					(float) (getX() + getWidth() / 8), (float) (getY() + getHeight() - 2),
					expandIndicatorTexture(4625, 333610773388454L), 7F, 3F, false);
		}
	}

	@Override
	public void reset5() {
	}

	/**
	 * Vertically centres the wrapped block. Its total height is the renderer's getWidth(text) step
	 * times the line count, and each line advances by one step. With two lines and a step of 9,
	 * the block is 18 high, the first line starts 9 above the midpoint and the second starts at
	 * it.
	 */
	protected void paintLines() {
		TextRenderer3 r = getFont(maxWidth);
		List<String> lines = wrapLines();
		double rbCenterY = r.getWidth(text) * lines.size();
		double ty = getY() + (getHeight() / 2) - rbCenterY / 2;

		for (String line : lines) {
			double tx = this.getX() + 5;

			// A refreshing model dims the label to fillColor6.
			if (model != null && model.shouldRefresh()) {
				r.drawCenteredColoredText(line, tx, ty, fillColor6);
			} else {
				r.drawCenteredColoredText(line, tx, ty, textColor);
			}

			ty += rbCenterY / lines.size();
		}
	}

	/**
	 * Resyncs only when a model exists, it disagrees with the shown state, and the knob is at
	 * rest. flushState then finds them unequal, skips the model flip and just reverses the
	 * animations toward the model.
	 */
	protected void refreshState() {
		if (model == null || model.compute().equals(this.hasContent()))
			return;

		if (this.needsUpdate())
			return;

		this.flushState();
	}

	/**
	 * True only while the knob is between its start and end values, that is, while an animation is
	 * in flight. Values are compared with equals.
	 */
	public boolean needsUpdate() {
		if (textMetrics.getValue().equals(textMetrics.getStart())) {
			return false;
		}

		if (textMetrics.getValue().equals(textMetrics.getEnd())) {
			return false;
		}

		return true;
	}

	/**
	 * Row bound to a setting, with clicks handled by SafeRunnable instead of ToggleClickHandler.
	 */
	public WrappedTextBox(String label, double wrapWidth, BooleanSetting m) {
		this.circleRadius = 4F;
		this.padding3 = 1F;
		this.backgroundShape = new ColorGradient(0.15, Palette.darkColor, Palette.mutedColor);
		this.indicatorBar = new ColorFade(0.15, Palette.mutedColor);
		// The knob range here is also 0 to 5.
		this.textMetrics = new Interpolator(0.15, 0.0, trackLength - padding3);
		this.textColor = Palette.textColor;
		this.fillColor6 = Palette.fillColor;
		this.accentColor = Palette.accentColor;
		this.highlighted = false;
		this.text = label;
		this.maxWidth = wrapWidth;
		this.model = m;
		this.bindSetting(m);

		addListener(new SafeRunnable(this));
	}

	/**
	 * Takes its label from the setting's definition name. Through the one-argument constructor it
	 * gets a 0.9 wrap width and a ToggleClickHandler listener before the model is attached and
	 * bound.
	 */
	public WrappedTextBox(BooleanSetting m) {
		this(m.getDefinition().getInfo().getName());
		this.model = m;
		this.bindSetting(m);
	}

	public BooleanSetting getModel() {
		return model;
	}

	static boolean isFlaggedFor(WrappedTextBox box) {
		return box.flagged;
	}

	/**
	 * Sets the flagged flag and returns this row, so the call can be chained.
	 */
	@Override
	public WrappedTextBox getValue(boolean on) {
		this.flagged = on;
		return this;
	}

	/**
	 * Seeds the member table. Index 1 already holds a Class, so resolveClass returns it without a
	 * Class.forName call.
	 */
	private static void initMemberTable() {
		Object[] members = WrappedTextBox.resolvedMembers;
		members[0] = "";
		members[1] = int.class;
		decodedNames[1] = "java/lang/Integer";
		members[2] = "";
		members[3] = "";
		members[4] = "";
	}

	/**
	 * Builds a handle for the member described by the key; the first character of the
	 * kind string selects field access or the method invocation style.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite,
			String kind, MethodType expectedType, long key) {
		// Four marker characters select field access; any other first character selects a method.
		char mode = kind.charAt(0);
		Field field = null;
		Method method = null;
		try {
			MethodHandle handle;
			if (mode != '\u00a4' && mode != '\u00c4' && mode != '\u00dd' && mode != 'C') {
				method = resolveMethod(key);
				Class<?> declaringClass = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (mode == 'S') {
					handle = lookup.findVirtual(declaringClass, methodName, methodType);
				} else if (mode == '\u00ff') {
					handle = lookup.findStatic(declaringClass, methodName, methodType);
				} else {
					handle = lookup.findSpecial(declaringClass, methodName, methodType, declaringClass);
				}
			} else {
				field = resolveField(key);
				Class<?> declaringClass = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				if (mode == '\u00a4') {
					handle = lookup.findGetter(declaringClass, fieldName, fieldType);
				} else if (mode == '\u00c4') {
					handle = lookup.findSetter(declaringClass, fieldName, fieldType);
				} else if (mode == '\u00dd') {
					handle = lookup.findStaticGetter(declaringClass, fieldName, fieldType);
				} else {
					handle = lookup.findStaticSetter(declaringClass, fieldName, fieldType);
				}
			}
			// The call-site type ends with the long key, which the member does not take, so that
			// last parameter is dropped from the handle.
			return MethodHandles.dropArguments(handle, expectedType.parameterCount() - 1, long.class);
		} catch (Exception ex) {
			// The message names whichever member was resolved before the failure, or " null " if
			// neither was.
			StringBuilder errMsg = new StringBuilder();
			errMsg.append(ex.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(ex.toString());
			throw new RuntimeException(errMsg.toString());
		}
	}

	/**
	 * Searches only the class's own declared fields and requires an identical type. It returns
	 * null when there is no match.
	 */
	private static Field findDeclaredField(Class<?> owner, String name, Class<?> type) {
		for (Field field : owner.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Resolves a table entry to a Class. A String entry is loaded by its decoded name and cached
	 * over the entry, while any other entry is cast and returned.
	 */
	private static Class<?> resolveClass(long key) {
		int index = decodeEntry(key);
		Object entry = resolvedMembers[index];
		Class<?> resolved;
		try {
			if (entry instanceof String) {
				resolved = Class.forName(decodedNames[index]);
				resolvedMembers[index] = resolved;
				return resolved;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		resolved = (Class<?>) entry;
		return resolved;
	}

	/**
	 * Depth-first search through a type and its superinterfaces; the first match wins.
	 */
	private static Method findMethodInInterfaces(Class<?> owner, String name, Class<?> returnType, int paramCount,
			Class<?>[] paramTypes) {
		Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
		if (method != null) {
			return method;
		}
		Class<?>[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Method found = findMethodInInterfaces(interfaces[i], name, returnType, paramCount, paramTypes);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Field counterpart of findMethodInInterfaces, with the same depth-first, first-match order.
	 */
	private static Field findFieldInInterfaces(Class<?> owner, String name, Class<?> type) {
		Field field = findDeclaredField(owner, name, type);
		if (field != null) {
			return field;
		}
		Class<?>[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Field found = findFieldInInterfaces(interfaces[i], name, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Resolves the call site's target on first use, installs it, and invokes it.
	 */
	private static Object linkAndInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String kind,
			MethodType type, Object[] arguments) {
		try {
			MethodHandle handle = resolveHandle(lookup, callSite, kind, type,
					((Long) arguments[arguments.length - 1]).longValue());
			// After relinking, later calls on this site go straight to the member, cast to the
			// site's type.
			callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
			// The first call still goes through here. All arguments, the key included, are spread
			// into the handle, whose dropped parameter absorbs the key.
			return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
		} catch (Throwable undeclared) {
			// Passes any throwable on unchanged, without wrapping it.
			throw rethrow(undeclared);
		}
	}

	private static Method resolveMethod(long key) {
		int index = decodeEntry(key);
		Object entry = resolvedMembers[index];
		if (entry instanceof String) {
			String descriptor = decodedNames[index];
			// The descriptor consists of fields each ended by char 8: the owner class key in base
			// 36, the member name, then each type key in base 36, with the last type being the
			// return type.
			int classEnd = descriptor.indexOf(8);
			Class<?> container = resolveClass(Long.parseLong(descriptor.substring(0, classEnd), 36));
			classEnd++;
			int nameEnd = descriptor.indexOf(8, classEnd);
			String memberName = descriptor.substring(classEnd, nameEnd);
			int typeCount = -1;
			int pos = nameEnd;
			// Counts the separators after the name. For a descriptor shaped like owner, name, A,
			// B, R, the count is 3, giving two parameters (A, B) and return type R.
			do {
				typeCount++;
				pos++;
			} while ((pos = descriptor.indexOf(8, pos)) > -1);
			int paramCount;
			Class<?>[] paramTypes = new Class<?>[paramCount = typeCount - 1];
			Class<?> ret = null;
			int start = nameEnd + 1;
			for (int i = 0; i < typeCount; i++) {
				int end = descriptor.indexOf(8, start);
				ret = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
				if (i < paramCount) {
					paramTypes[i] = ret;
				}
				start = end + 1;
			}
			Class<?> runclass = container;
			// First pass: declared methods along the superclass chain, stopping at Object.
			while (true) {
				Method m = findDeclaredMethod(runclass, memberName, ret, paramCount, paramTypes);
				if (m != null) {
					resolvedMembers[index] = m;
					return m;
				}
				if (runclass.getName().equals("java.lang.Object")) {
					break;
				}
				if ((runclass = runclass.getSuperclass()) == null) {
					resolveClass(253746815756496L);
					break;
				}
			}
			// Second pass: interfaces of every class on the chain, searched recursively.
			runclass = container;
			while (true) {
				Class<?>[] interfaces;
				if ((interfaces = runclass.getInterfaces()) != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Method m = findMethodInInterfaces(interfaces[i], memberName, ret, paramCount, paramTypes);
						if (m != null) {
							resolvedMembers[index] = m;
							return m;
						}
					}
				}
				if (runclass.getName().equals("java.lang.Object")) {
					break;
				}
				if ((runclass = runclass.getSuperclass()) == null) {
					runclass = resolveClass(253746815756496L);
				}
			}
			// If neither pass finds the method, it throws with the full signature in the message.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(container.getName()).append(' ').append(ret.getName())
					.append(' ').append(memberName).append('(');
			int i = 0;
			while (i < paramCount) {
				sb.append(paramTypes[i].getName());
				if (++i < paramCount) {
					sb.append(", ");
				}
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}
		return (Method) entry;
	}

	/**
	 * A match needs the same name, an identical return type and identical parameter types, checked
	 * in order; only declared methods are searched.
	 */
	private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> returnType, int paramCount,
			Class<?>[] paramTypes) {
		for (Method method : owner.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getReturnType() == returnType) {
				Class<?>[] parameterTypes = method.getParameterTypes();
				if (parameterTypes.length == paramCount) {
					int i = 0;
					while (true) {
						if (i >= paramCount) {
							return method;
						}
						if (parameterTypes[i] != paramTypes[i]) {
							break;
						}
						i++;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Decodes the table entry selected by the key's upper bits, XOR-ing it with a
	 * rotation derived from the key, and returns its index.
	 */
	private static int decodeEntry(long key) {
		// The top 18 bits of the key select the table index.
		int index = (int) (key >>> 46);
		if (decodedNames[index] != null) {
			return index;
		}
		Object entry = resolvedMembers[index];
		// Entries already resolved to a Class, Method or Field need no decoding.
		if (!(entry instanceof String)) {
			return index;
		}
		int shift;
		// Bits 42 to 47 of the key select a shift from this fixed table; the default covers the
		// value 63.
		switch ((int) (key >>> 42 & 0x3fL)) {
			case 0:
				shift = 25;
				break;
			case 1:
				shift = 35;
				break;
			case 2:
				shift = 32;
				break;
			case 3:
				shift = 55;
				break;
			case 4:
				shift = 23;
				break;
			case 5:
				shift = 3;
				break;
			case 6:
				shift = 45;
				break;
			case 7:
				shift = 46;
				break;
			case 8:
				shift = 18;
				break;
			case 9:
				shift = 16;
				break;
			case 10:
				shift = 7;
				break;
			case 11:
				shift = 42;
				break;
			case 12:
				shift = 43;
				break;
			case 13:
				shift = 49;
				break;
			case 14:
				shift = 30;
				break;
			case 15:
				shift = 33;
				break;
			case 16:
				shift = 31;
				break;
			case 17:
				shift = 61;
				break;
			case 18:
				shift = 21;
				break;
			case 19:
				shift = 63;
				break;
			case 20:
				shift = 26;
				break;
			case 21:
				shift = 15;
				break;
			case 22:
				shift = 22;
				break;
			case 23:
				shift = 27;
				break;
			case 24:
				shift = 17;
				break;
			case 25:
				shift = 20;
				break;
			case 26:
				shift = 51;
				break;
			case 27:
				shift = 58;
				break;
			case 28:
				shift = 12;
				break;
			case 29:
				shift = 10;
				break;
			case 30:
				shift = 50;
				break;
			case 31:
				shift = 57;
				break;
			case 32:
				shift = 29;
				break;
			case 33:
				shift = 54;
				break;
			case 34:
				shift = 6;
				break;
			case 35:
				shift = 40;
				break;
			case 36:
				shift = 28;
				break;
			case 37:
				shift = 4;
				break;
			case 38:
				shift = 52;
				break;
			case 39:
				shift = 14;
				break;
			case 40:
				shift = 39;
				break;
			case 41:
				shift = 11;
				break;
			case 42:
				shift = 24;
				break;
			case 43:
				shift = 56;
				break;
			case 44:
				shift = 60;
				break;
			case 45:
				shift = 53;
				break;
			case 46:
				shift = 9;
				break;
			case 47:
				shift = 2;
				break;
			case 48:
				shift = 48;
				break;
			case 49:
				shift = 5;
				break;
			case 50:
				shift = 36;
				break;
			case 51:
				shift = 44;
				break;
			case 52:
				shift = 19;
				break;
			case 53:
				shift = 13;
				break;
			case 54:
				shift = 1;
				break;
			case 55:
				shift = 34;
				break;
			case 56:
				shift = 0;
				break;
			case 57:
				shift = 59;
				break;
			case 58:
				shift = 62;
				break;
			case 59:
				shift = 41;
				break;
			case 60:
				shift = 8;
				break;
			case 61:
				shift = 38;
				break;
			case 62:
				shift = 37;
				break;
			default:
				shift = 47;
				break;
		}
		// Six 7-bit groups from bits 35 down to 0, each reduced by the shift and wrapped into 0 to
		// 127. For example, a group of 5 with shift 25 gives 5 - 25 + 128 = 108.
		int[] bytes = new int[6];
		for (int i = 0; i < 6; i++) {
			int b = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
			if (b < 0) {
				b += 128;
			}
			bytes[i] = b;
		}
		char[] chars = ((String) entry).toCharArray();
		// XORs the characters with the six values in turn. A zero value stops the loop and leaves
		// the remaining characters unchanged.
		for (int i = 0; i < chars.length; i++) {
			int nextkey = bytes[i % bytes.length];
			if (nextkey == 0) {
				break;
			}
			chars[i] ^= nextkey;
		}
		// Caching the result means the next call for this index returns at the first check.
		decodedNames[index] = new String(chars);
		return index;
	}

	/**
	 * Descriptor fields are the owner class key, the name and the field type key. Each class is
	 * checked for a declared field, then its interfaces, then its superclass, and the search fails
	 * once Object has been checked.
	 */
	private static Field resolveField(long key) {
		int index = decodeEntry(key);
		Object entry = resolvedMembers[index];
		if (entry instanceof String) {
			String descriptor = decodedNames[index];
			int classEnd = descriptor.indexOf(8);
			Class<?> container = resolveClass(Long.parseLong(descriptor.substring(0, classEnd), 36));
			classEnd++;
			int nameEnd = descriptor.indexOf(8, classEnd);
			String memberName = descriptor.substring(classEnd, nameEnd);
			nameEnd++;
			Class<?> type = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
			Class<?> clazz1 = container;
			while (true) {
				Field field = findDeclaredField(clazz1, memberName, type);
				if (field != null) {
					resolvedMembers[index] = field;
					return field;
				}
				Class<?>[] interfaces = clazz1.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field found = findFieldInInterfaces(interfaces[i], memberName, type);
						if (found != null) {
							resolvedMembers[index] = found;
							return found;
						}
					}
				}
				if (clazz1.getName().equals("java.lang.Object")) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchFieldException in ").append(container.getName()).append(' ')
							.append(type.getName()).append(' ').append(memberName);
					throw new RuntimeException(sb.toString());
				}
				clazz1 = clazz1.getSuperclass();
				if (clazz1 == null) {
					clazz1 = resolveClass(253746815756496L);
				}
			}
		}
		return (Field) entry;
	}

	/**
	 * The site's first target is the invoker handle with lookup, site, name and type bound in
	 * front and all call arguments collected into an Object[]. The first call therefore runs the
	 * linker, whose type matches linkAndInvoke's parameters.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokerHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
			return callSite;
		} catch (Exception ex) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), ex);
		}
	}

	/**
	 * The generic cast lets a checked throwable escape as if unchecked, and the return type lets
	 * callers write throw rethrow(x).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Slot 0. The site is built once and cached; a LinkageError is cached instead, so each later
	 * call rethrows it. invokeExact needs the exact (int, long)String shape, hence the int and
	 * long arguments and the String cast.
	 */
	private static String splitDelimiter(int code, long key) {
		CallLinkage cell = CallLinkage.cells.get(0);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 1. Reflective failures are converted to the matching LinkageError before they are
	 * cached.
	 */
	private static MethodHandle bootstrapHandle() {
		CallLinkage cell = CallLinkage.cells.get(1);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(1, MethodHandles.lookup().findStatic(WrappedTextBox.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = CallLinkage.keep(1, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				cell = CallLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Signature of bootstrap: (Lookup, String, MethodType)CallSite.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * The shape of every string helper's call. CallLinkage.site checks each site's target against
	 * it.
	 */
	private static MethodType stringSiteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Slot 2, built and invoked the same way as splitDelimiter.
	 */
	private static String measureSuffix(int code, long key) {
		CallLinkage cell = CallLinkage.cells.get(2);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 3, same pattern.
	 */
	private static String lineStartSuffix(int code, long key) {
		CallLinkage cell = CallLinkage.cells.get(3);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 4, same pattern.
	 */
	private static String lineAppendSuffix(int code, long key) {
		CallLinkage cell = CallLinkage.cells.get(4);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 5, same pattern.
	 */
	private static String overlayTexture(int code, long key) {
		CallLinkage cell = CallLinkage.cells.get(5);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 6, same pattern.
	 */
	private static String onStateLabel(int code, long key) {
		CallLinkage cell = CallLinkage.cells.get(6);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 7, same pattern.
	 */
	private static String offStateLabel(int code, long key) {
		CallLinkage cell = CallLinkage.cells.get(7);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 8, same pattern.
	 */
	private static String expandIndicatorTexture(int code, long key) {
		CallLinkage cell = CallLinkage.cells.get(8);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cell = CallLinkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	/**
	 * Slot 9; the handle is installed as every site's first target by bootstrap.
	 */
	private static MethodHandle invokerHandle() {
		CallLinkage cell = CallLinkage.cells.get(9);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(9, MethodHandles.lookup().findStatic(WrappedTextBox.class, "", invokerType()), null);
			} catch (ReflectiveOperationException error) {
				cell = CallLinkage.keep(9, null, CallLinkage.failure(error));
			} catch (LinkageError error) {
				cell = CallLinkage.keep(9, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Matches linkAndInvoke: lookup, site, kind, type and collected arguments, returning Object.
	 */
	private static MethodType invokerType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * One cached outcome per slot, either a value or the LinkageError raised while producing it.
	 * The ten slots are numbered 0 to 9.
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(10);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(int index, Object value, LinkageError error) {
			// The first writer wins. A losing thread gets the stored cell, which may hold another
			// thread's value or error.
			cells.compareAndSet(index, null, new CallLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * A cached failure is rethrown on every access.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap with (lookup, name, type). It requires a CallSite whose target type
		 * equals the requested type, parameters[2]. Errors pass through unchanged, and anything
		 * else is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... parameters) {
			try {
				Object site = bootstrap.invokeWithArguments(parameters);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(parameters[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * Requires a bootstrap that takes at least two parameters with a Lookup first. Its result
		 * goes through an identity handle of the class in parameters[2], so a mismatched type
		 * fails there and is wrapped in BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... parameters) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> targetClass = (Class<?>) parameters[2];
				return MethodHandles.identity(targetClass).invoke(bootstrap.invokeWithArguments(parameters));
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError, or returns its cause directly
		 * when that cause already is one. The cause is kept, preferring the exception's own cause
		 * over the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}
			LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				linkage = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				linkage = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				linkage = new NoSuchFieldError(error.getMessage());
			}
			linkage.initCause(error.getCause() != null ? error.getCause() : error);
			return linkage;
		}

		/**
		 * Same unchecked rethrow as the outer rethrow helper.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T) error;
		}
	}
}
