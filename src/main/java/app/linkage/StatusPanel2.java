/*
 * Draws one friend row as a 99 by 24 card: the display name, a status line built from the
 * account's state, activity and message, a state-coloured marker, and a content row that can be
 * expanded below. Each tick paints the card, lets the children draw, then calls updateState, which
 * enables either the live-mode row or the normal header and detail buttons, chosen from the
 * account and the current group. A right click copies the name and posts a notice, while any other
 * click toggles expansion unless the panel is live. The text constants come from static helpers
 * that each build a call site once and cache it in a fifteen-slot table, and the lower static
 * methods turn keyed table entries into classes, methods and fields and link them into mutable
 * call sites.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class StatusPanel2 extends Panel {

	/**
	 * Top strip of the card, sized to the collapsed card. The constructor fills it with an 18-wide
	 * gap, the name gauge and the root panel, and handleClick adds its height to the content row's
	 * height when expanding.
	 */
	private final Widget5 content = new Widget5(99.0D, 24.0D);
	/**
	 * Holds leftRow and rightRow side by side. The constructor adds it to the strip with a layout
	 * constraint from slot 10.
	 */
	private final Panel root = new Panel(20.0D, 15.0D);
	/**
	 * Lower row under the strip. Its height is added to the target height when the card is
	 * expanded or live, and updateState switches it between live and normal mode.
	 */
	private final PowerSourceSwitcher contentRow;
	private final FriendEntry account;
	private TextRenderer textRenderer = new TextRenderer(this);
	/**
	 * tick uses the larger of the hoverIn and hoverOut values as the alpha of the card border.
	 * init animates hoverIn from the panel's active and live flags.
	 */
	private final Interpolator hoverIn = new Interpolator(0.15D, 0.0D, 180.0D);
	private final Interpolator hoverOut = new Interpolator(0.15D, 0.0D, 180.0D);
	/**
	 * Buttons used in live mode: the spacer and the title button. updateState enables this row
	 * only while live.
	 */
	private TotalCalculator leftRow;
	/**
	 * Buttons used in normal mode: indicator, detail button, bottom spacer and header button.
	 * Their active widths also shrink the name gauge in tick.
	 */
	private TotalCalculator rightRow;
	private FixedBox spacer;
	private FixedBox indicator;
	private FixedBox spacerBottom;
	private LabelWidget2 titleButton;
	private LabelWidget2 headerLabel;
	private LabelWidget2 detailLabel;
	private TextLabel8 gauge;
	/**
	 * Toggled by clicks other than a right click. updateState mirrors it onto the content row
	 * whenever the panel is not live.
	 */
	private boolean expanded;
	/**
	 * Changed only through setActive. While true, clicks do not toggle expansion and
	 * getTargetHeight ignores the stored target.
	 */
	private boolean live = false;

	/**
	 * Left empty so the base class paints no frame, because tick draws the background, border and
	 * text itself.
	 */
	@Override
	public void drawFrame(boolean enabled) {
	}

	/**
	 * Builds the second text line. An offline account shows only its state label. Otherwise the
	 * activity comes first, and the status message is appended after a separator. The state label
	 * is used only when there is neither activity nor message. For example, activity A with
	 * message M gives A, separator, M; no activity with message M gives just M; neither gives the
	 * state label.
	 */
	private String buildStatusText() {
		ConnectionState2 state = this.account.getState();
		if (state == ConnectionState2.OFFLINE) {
			return state.getLabel();
		} else {
			String text = "";
			String activity = null;
			String separator = "";
			if (this.account.hasActivity()) {
				activity = this.account.getActivity();
			}

			if (activity != null) {
				text = activity;
				// The separator is set only when there is an activity, so a message on its own
				// gets no leading separator.
				separator = statusSeparator(112, 283090012633334L);
			}

			String message = this.account.getStatusMessage();
			if (message != null) {
				text = text + separator + message;
			} else if (activity == null) {
				// Reached only when both the activity and the message are null, so the separator
				// is still empty here.
				text = text + separator + state.getLabel();
			}

			return text;
		}
	}

	@Override
	public double getTargetHeight() {
		// While live the height is fixed at the 24-unit strip plus the content row. Otherwise it
		// uses the target that handleClick stored through setTargetHeight.
		return this.live ? 24.0D + this.contentRow.getHeight() : super.getTargetHeight();
	}

	public LabelWidget2 getHeaderLabel() {
		return this.headerLabel;
	}

	@Override
	public void init() {
		// The hover animation runs toward its high end while the panel is active or live. A live
		// panel also clears the account's notification flag each time init runs.
		this.hoverIn.animate(this.isActive() || this.live);
		if(this.live) {
			this.getAccount().setNotification(false);
		}
	}

	public LabelWidget2 getDetailLabel() {
		return this.detailLabel;
	}

	public FriendEntry getAccount() {
		return this.account;
	}

	/**
	 * Builds the child tree: the card holds the strip and the content row, the strip holds the
	 * gap, the gauge and root, and root holds the two button rows. Both rows start hidden and
	 * disabled, and updateState enables the correct one later.
	 */
	public StatusPanel2(FriendEntry account) {
		super(99.0D, 24.0D);
		this.titleButton = new RoundedShape(titleButtonText(103, 283090012633334L), 1.0D, new Color(0, 0, 0, 0),
				Palette.frameColor, 10.0D, 10.0D);
		this.headerLabel = new RoundedShape(headerLabelText(104, 283090012633334L), 0.5D, new Color(0, 0, 0, 0),
				Palette.frameColor, 8.0D, 8.0D);
		this.detailLabel = new RoundedShape(detailLabelText(105, 283090012633334L), 0.5D, new Color(0, 0, 0, 0),
				Palette.frameColor, 8.0D, 8.0D);
		this.spacerBottom = new FixedBox(0.0D, 0.0D);
		this.indicator = new FixedBox(10.0D, 0.0D);
		this.spacer = new FixedBox(6.0D, 2.0D);
		this.leftRow = new TotalCalculator(20.0D);
		this.rightRow = new MeasuredItem(this, 20.0D);
		// The account has to be stored before the content row is created, because that row is
		// constructed from this.account.
		this.account = account;
		this.contentRow = new PowerSourceSwitcher(this, this.account);
		// The gauge starts with the account's display name. tick refreshes the name, width, colour
		// and top position every frame.
		this.gauge = new TextLabel8(account.getDisplayName(), gaugeText(106, 283090012633334L),
				gaugeSecondaryText(107, 283090012633334L), 75.0D, 0.8D, Palette.textColor, false, false);
		// Attaches a listener adapter bound to this panel to the strip, so pointer input on the
		// top 24 units goes through the strip rather than the content row.
		this.content.addListener(new PointListenerAdapter(this));
		this.content.setDrawEnabled(false);
		this.root.setDrawEnabled(false);
		this.root.addChild(this.leftRow, new Object[0]);
		this.root.addChild(this.rightRow, new Object[0]);
		this.root.getChildren().setVisible(true);
		this.leftRow.setChildren(new Widget[] { this.spacer, this.titleButton });
		// Order matters for layout: the indicator or the bottom spacer sits before or between the
		// two buttons, and updateState enables exactly one of the two spacers.
		this.rightRow.setChildren(
				new Widget[] { this.indicator, this.detailLabel, this.spacerBottom, this.headerLabel });
		this.detailLabel.setLabel(detailLabelCaption(108, 283090012633334L));
		this.headerLabel.setLabel(headerLabelCaption(109, 283090012633334L));
		this.leftRow.setEnabled(false);
		this.content.addChildren(new Widget[] { new FixedBox(18.0D, 0.0D), this.gauge });
		this.content.addChild(this.root, new Object[] { rootConstraint(110, 283090012633334L) });
		this.getChildren().setCaption(panelCaption(111, 283090012633334L));
		this.setDrawEnabled(false);
		this.contentRow.setEnabled(false);
		// The strip is added before the content row, so the content row lays out below the 24-unit
		// strip.
		this.addChildren(new Widget[] { this.content, this.contentRow });
		this.leftRow.setVisible(false);
		this.rightRow.setVisible(false);
		this.rightRow.setEnabled(false);
	}

	public PowerSourceSwitcher getContentRow() {
		return this.contentRow;
	}

	public LabelWidget2 getTitleButton() {
		return this.titleButton;
	}

	/**
	 * Applies the new flag at once through updateState, so the enabled rows change before the next
	 * tick.
	 */
	public void setActive(boolean live) {
		this.live = live;
		this.updateState();
	}

	/**
	 * Paints the card each frame in a fixed order: shadow, background, border, marker texture,
	 * name gauge and status text. It then draws the children, reapplies updateState, and finally
	 * draws the notification dot, which comes last so it sits above the header button.
	 */
	@Override
	public void tick() {
		if (this.live) {
			// The live shadow extends 3 units past each edge, so the rectangle is 6 units wider
			// and taller than the card.
			Draw.drawRectFloat(this.getPosX() - 3.0D, this.getPosY() - 3.0D, this.getWidth() + 6.0D, this.getHeight() + 6.0D, Palette.shadowColor);
		}

		boolean online = this.account.getState().equals(ConnectionState2.ONLINE);
		int alpha = Math.max(this.hoverOut.getValue().intValue(), this.hoverIn.getValue().intValue());
		// The background and border stop 2.5 units short of the full height, which leaves a gap
		// between stacked cards.
		Draw.drawRect(this.getPosX(), this.getPosY(), this.getWidth(), this.getHeight() - 2.5D, online ? Palette.onlineColor : new Color(27, 27, 27));
		Draw.drawRoundedBorder(this.getPosX(), this.getPosY(), this.getWidth(), this.getHeight() - 2.5D,
				new Color(40, 40, 40, alpha), 3.0F, 1.0F, 1.0F);
		// The texture key is the activity only when the account has one and is not offline.
		// Otherwise the default key from slot 12 is used. If no texture of size 32 comes back, the
		// marker and glow are skipped.
		Texture2 texture = FontManager.getInstance().getTexture(this.account.hasActivity() && !this.account.getState().equals(ConnectionState2.OFFLINE) ? this.account.getActivity()
				: defaultTextureKey(113, 283090012633334L), 32);
		if (texture != null) {
			texture.bind();
			Draw.drawCircleAt((float) this.getPosX() + 4.0F, (float) this.getPosY() + 5.0F, 11.0F, 1.5F, 1.0F, this.account.getState().getColor());
			Draw.drawGlowRect((float) this.getPosX() + 5.0F, (float) this.getPosY() + 6.0F, 9.0F, 1.0F, online ? Color.WHITE : new Color(255, 255, 255, 150));
		}

		this.gauge.setPrefix(this.account.getDisplayName());
		// The name may use 79 units minus the widths of the active right-row items, and also the
		// left row's items less the spacer plus 3 when the left row is visible. For example, with
		// the left row hidden and 20 units of active right-row items, the limit is 59.
		this.gauge.setMaxWidth(79.0D - this.rightRow.sumActiveItems() - (this.leftRow.isVisible() ? this.leftRow.sumActiveItems() - this.spacer.getWidth() + 3.0D : 0.0D));
		this.gauge.setColor(online ? Palette.textColor : new Color(110, 110, 110));
		this.gauge.setTop(this.getPosY() + 4.0D);
		// The status line starts 18 units in, past the marker, and keeps a 4-unit right margin, so
		// its width is the card width minus 22.
		this.textRenderer.drawString(this.buildStatusText(), this.getPosX() + 18.0D, this.getPosY() + 12.0D,
				this.getWidth() - 18.0D - 4.0D, 0.7D, online ? Palette.idleColor : new Color(68, 68, 68));
		super.tick();
		// Runs every frame so that changes in group membership, invites or online state reach the
		// buttons without an explicit event.
		this.updateState();
		if (this.account.hasNotification()) {
			Draw.drawCircleEdge(this.headerLabel.getPosX() + 5.5D, this.headerLabel.getPosY() + 0.5D, 2.0D, 1.0D, Palette.dotColor);
		}

	}

	/**
	 * In live mode the left row and the content row are enabled and the right row is off.
	 * Otherwise the right row is on and its buttons follow the account and the current group.
	 */
	public void updateState() {
		if (this.live) {
			this.getContentRow().enterLiveMode();
			this.leftRow.setEnabled(true);
			this.rightRow.setEnabled(false);
			this.contentRow.setEnabled(true);
		} else {
			this.getContentRow().exitLiveMode();
			this.leftRow.setEnabled(false);
			this.rightRow.setEnabled(true);
			boolean hasGroup = Client.instance.getSocialManager().getGroupManager().getCurrentGroup() != null;
			boolean isMember = hasGroup
					&& Client.instance.getSocialManager().getGroupManager().getCurrentGroup().getMembers().contains(this.account);
			// The detail button needs a current group, an account that is not already a member,
			// and an online state.
			boolean showDetail = hasGroup && !isMember && this.account.getState().equals(ConnectionState2.ONLINE);
			// An account with a pending invite to the current group never gets the detail button,
			// even when the checks above passed.
			if (hasGroup && Client.instance.getSocialManager().getGroupManager().getCurrentGroup().getPendingInvites().contains(this.account)) {
				showDetail = false;
			}

			boolean showHeader = this.account.isHeaderShown();
			this.headerLabel.setEnabled(showHeader);
			this.detailLabel.setEnabled(showDetail);
			// Exactly one of the two spacers is active. The indicator shows when only one button
			// is shown; when both or neither are shown, the bottom spacer takes its place. For
			// example, header on and detail off enables the indicator.
			boolean showIndicator = showHeader ^ showDetail;
			this.indicator.setEnabled(showIndicator);
			this.spacerBottom.setEnabled(!showIndicator);
			this.contentRow.setEnabled(this.expanded);
		}
	}

	/**
	 * A right click copies the display name and posts a success notice built as prefix, name,
	 * suffix. Any other click toggles expansion, and is ignored while live because the live layout
	 * fixes the height.
	 */
	private void handleClick(ClickEvent event) {
		if (event.equals(ClickEvent.RIGHT_CLICK)) {
			Clipboards
					.copyToClipboard(this.getAccount().getDisplayName());
			Notifier2
					.notify(new TextLabel10(Level3.SUCCESS, copiedMessagePrefix(114, 283090012633334L) + this
							.getAccount().getDisplayName() + copiedMessageSuffix(115, 283090012633334L)));
		} else {
			if (this.live) {
				return;
			}

			boolean toggled = !this.expanded;
			this.expanded = toggled;
			this.contentRow.setEnabled(this.expanded);
			if (this.expanded) {
				// The expanded target is the strip height plus the content row height. For
				// example, a 24-unit strip and a 40-unit row give 64. Collapsing goes back to the
				// bare 24.
				this.setTargetHeight(this.content.getHeight() + this.contentRow.getHeight());
			} else {
				this.setTargetHeight(24.0D);
			}
		}

	}

	// ------------------------------------------------------------------------
	// Bootstrap methods. Resolved lazily from a 15-slot static call-site table.
	// ------------------------------------------------------------------------
	private static final class CallLinkage {
		/**
		 * One cell per helper index from 0 to 14. Each cell is written at most once, and it then
		 * keeps either the linked value or the linkage error for the life of the class.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(15);

		/**
		 * value is meaningful only when error is null; get throws the error instead of returning
		 * the value.
		 */
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first writer for a slot wins the compareAndSet. Every caller then reads back
		 * the stored entry, so concurrent first calls all share one result. A stored failure is
		 * rethrown on every later call instead of being retried.
		 */
		static CallLinkage keep(int index, Object value, LinkageError error) {
			CallLinkage linkage = new CallLinkage(value, error);
			cells.compareAndSet(index, null, linkage);
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs a bootstrap handle and accepts the result only if it is a CallSite whose target
		 * type equals args[2], the requested method type. Errors pass through unchanged, and any
		 * other throwable is wrapped in a BootstrapMethodError.
		 */
		static Object site(MethodHandle target, Object... args) {
			try {
				Object result = target.invokeWithArguments(args);
				if (!(result instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		/**
		 * Accepts only a bootstrap whose first parameter is a Lookup and which takes at least two
		 * parameters. The result is passed through an identity handle of the class in args[2],
		 * which fails if the value is not of that type.
		 */
		static Object constant(MethodHandle target, Object... args) {
			try {
				if (target.type().parameterCount() < 2
						|| target.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective exception into the matching LinkageError. A LinkageError cause is
		 * returned as it is. Access, missing-method and missing-field cases get their own error
		 * types, any other case becomes IncompatibleClassChangeError, and the cause is attached in
		 * each case.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				result = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(e.getMessage());
			}
			result.initCause(e.getCause() == null ? e : e.getCause());
			return result;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	/**
	 * Slot 2 caches the bootstrap handle with the shape (Lookup, String, MethodType) to CallSite
	 * that every string helper passes to site. A lookup failure is cached the same way.
	 */
	private static MethodHandle linkageHandle() {
		CallLinkage linkage = CallLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(2, java.lang.invoke.MethodHandles.lookup().findStatic(StatusPanel2.class, "", linkageType()), null);
			} catch (IllegalAccessException e) {
				linkage = CallLinkage.keep(2, null, CallLinkage.failure(e));
			} catch (NoSuchMethodException e) {
				linkage = CallLinkage.keep(2, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(2, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType linkageType() {
		Class<?>[] params = new Class<?>[3];
		params[0] = java.lang.invoke.MethodHandles.Lookup.class;
		params[1] = String.class;
		params[2] = java.lang.invoke.MethodType.class;
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
	}

	/**
	 * Each string helper's call site target must have exactly this (int, long) to String type,
	 * because site compares the target type with it and invokeExact requires it.
	 */
	private static java.lang.invoke.MethodType stringType() {
		return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
	}

	/**
	 * Has the same parameter list and return type as invokeBootstrap, and is what bootstrapTarget
	 * looks up in slot 0.
	 */
	private static java.lang.invoke.MethodType bootstrapType() {
		Class<?>[] params = new Class<?>[5];
		params[0] = java.lang.invoke.MethodHandles.Lookup.class;
		params[1] = java.lang.invoke.MutableCallSite.class;
		params[2] = String.class;
		params[3] = java.lang.invoke.MethodType.class;
		params[4] = Object[].class;
		return java.lang.invoke.MethodType.methodType(Object.class, params);
	}

	/**
	 * Slot 0 caches the handle that bootstrapCallSite installs as the first target of every new
	 * mutable call site.
	 */
	private static MethodHandle bootstrapTarget() {
		CallLinkage linkage = CallLinkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(0, java.lang.invoke.MethodHandles.lookup().findStatic(StatusPanel2.class, "", bootstrapType()), null);
			} catch (IllegalAccessException e) {
				linkage = CallLinkage.keep(0, null, CallLinkage.failure(e));
			} catch (NoSuchMethodException e) {
				linkage = CallLinkage.keep(0, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(0, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	// ------------------------------------------------------------------------
	// Static string bootstrap slots.
	// ------------------------------------------------------------------------
	private static String statusSeparator(int index, long salt) {
		// Slot 1. Every string helper below follows this pattern: on first use it links a call
		// site through linkageHandle and site and stores it in its own slot, then it calls the
		// site's target with its index and salt.
		CallLinkage linkage = CallLinkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(1, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(1, null, e);
			}
		}
		try {
			// invokeExact needs the static types to match exactly: an int and a long in, and a
			// String out through the cast. Changing any of them makes the call fail with a
			// WrongMethodTypeException.
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String titleButtonText(int index, long salt) {
		// Slot 3, read once by the constructor for the title button text.
		CallLinkage linkage = CallLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(3, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(3, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String headerLabelText(int index, long salt) {
		// Slot 4, read by the constructor for the header button text.
		CallLinkage linkage = CallLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(4, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(4, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String detailLabelText(int index, long salt) {
		// Slot 5, read by the constructor for the detail button text.
		CallLinkage linkage = CallLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(5, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(5, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String gaugeText(int index, long salt) {
		// Slot 6, the gauge's second constructor argument.
		CallLinkage linkage = CallLinkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(6, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(6, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String gaugeSecondaryText(int index, long salt) {
		// Slot 7, the gauge's third constructor argument.
		CallLinkage linkage = CallLinkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(7, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(7, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String detailLabelCaption(int index, long salt) {
		// Slot 8, the label set on the detail button.
		CallLinkage linkage = CallLinkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(8, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(8, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String headerLabelCaption(int index, long salt) {
		// Slot 9, the label set on the header button.
		CallLinkage linkage = CallLinkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(9, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(9, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String rootConstraint(int index, long salt) {
		// Slot 10, the constraint used when root is added to the strip.
		CallLinkage linkage = CallLinkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(10, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(10, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String panelCaption(int index, long salt) {
		// Slot 11, the caption set on the card's children.
		CallLinkage linkage = CallLinkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(11, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(11, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String defaultTextureKey(int index, long salt) {
		// Slot 12, read every tick when the account has no usable activity for the texture key.
		CallLinkage linkage = CallLinkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(12, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(12, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String copiedMessagePrefix(int index, long salt) {
		// Slots 13 and 14 wrap the copied name in the right-click notice.
		CallLinkage linkage = CallLinkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(13, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(13, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	private static String copiedMessageSuffix(int index, long salt) {
		CallLinkage linkage = CallLinkage.cells.get(14);
		if (linkage == null) {
			try {
				linkage = CallLinkage.keep(14, CallLinkage.site(linkageHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				linkage = CallLinkage.keep(14, null, e);
			}
		}
		try {
			return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(index, salt);
		} catch (Throwable t) {
			throw CallLinkage.pass(t);
		}
	}

	/**
	 * Per slot, this holds the raw entry text until the slot is resolved, and after that the
	 * resolved Class, Method or Field. classNameTable holds the decoded text, and a non-null value
	 * marks the slot as decoded.
	 */
	private static final Object[] constantCache = new Object[5];
	private static final String[] classNameTable = new String[5];

	static {
		// Fills both tables when the class loads, before any resolver can read them.
		initStrings();
	}

	// Decodes the obfuscated entry of the slot encoded in the key and caches it.
	private static int decodeName(long key) {
		// The slot index is the key's top bits, from bit 46 up, so a valid key must give an index
		// below 5. An entry that is already decoded, or already resolved to a non-string, is left
		// alone.
		int slot = (int)(key >>> 46);
		if (classNameTable[slot] != null)
			return slot;
		Object cached = constantCache[slot];
		if (!(cached instanceof String))
			return slot;
		// Six bits of the key, bits 42 to 47, pick one offset from the 64-way table below.
		final long onset = key >>> 42 & 63L;
		long prefix =
			onset == 0L ? 46L
			: onset == 1L ? 35L
			: onset == 2L ? 6L
			: onset == 3L ? 37L
			: onset == 4L ? 52L
			: onset == 5L ? 11L
			: onset == 6L ? 9L
			: onset == 7L ? 47L
			: onset == 8L ? 36L
			: onset == 9L ? 27L
			: onset == 10L ? 59L
			: onset == 11L ? 62L
			: onset == 12L ? 63L
			: onset == 13L ? 2L
			: onset == 14L ? 25L
			: onset == 15L ? 21L
			: onset == 16L ? 50L
			: onset == 17L ? 28L
			: onset == 18L ? 33L
			: onset == 19L ? 34L
			: onset == 20L ? 48L
			: onset == 21L ? 4L
			: onset == 22L ? 20L
			: onset == 23L ? 39L
			: onset == 24L ? 15L
			: onset == 25L ? 5L
			: onset == 26L ? 22L
			: onset == 27L ? 58L
			: onset == 28L ? 43L
			: onset == 29L ? 17L
			: onset == 30L ? 41L
			: onset == 31L ? 1L
			: onset == 32L ? 31L
			: onset == 33L ? 18L
			: onset == 34L ? 45L
			: onset == 35L ? 8L
			: onset == 36L ? 51L
			: onset == 37L ? 57L
			: onset == 38L ? 49L
			: onset == 39L ? 40L
			: onset == 40L ? 3L
			: onset == 41L ? 7L
			: onset == 42L ? 24L
			: onset == 43L ? 29L
			: onset == 44L ? 13L
			: onset == 45L ? 54L
			: onset == 46L ? 0L
			: onset == 47L ? 56L
			: onset == 48L ? 53L
			: onset == 49L ? 14L
			: onset == 50L ? 44L
			: onset == 51L ? 32L
			: onset == 52L ? 16L
			: onset == 53L ? 42L
			: onset == 54L ? 23L
			: onset == 55L ? 38L
			: onset == 56L ? 55L
			: onset == 57L ? 10L
			: onset == 58L ? 61L
			: onset == 59L ? 19L
			: onset == 60L ? 30L
			: onset == 61L ? 26L
			: onset == 62L ? 60L
			: 12L;
		// Six 7-bit groups are taken from the key, starting at bits 35 to 41 and ending at bits 0
		// to 6. The offset is subtracted from each group with wraparound modulo 128.
		int[] seeds = new int[6];
		for (int s = 0; s < seeds.length; s++) {
			int sample = (int)(key >>> 7 * (5 - s) & 127L) - (int)prefix;
			if (sample < 0)
				sample += 128;
			seeds[s] = sample;
		}
		char[] chars = ((String)cached).toCharArray();
		// Each character is XORed with the groups in turn, cycling every six characters. A zero
		// group stops the loop, and the characters from that point on stay as stored.
		for (int i = 0; i < chars.length; i++) {
			int seedByte = seeds[i % seeds.length];
			if (seedByte == 0)
				break;
			chars[i] = (char)(chars[i] ^ seedByte);
		}
		StatusPanel2.classNameTable[slot] = new String(chars);
		return slot;
	}

	/**
	 * Turns a slot's decoded name into a class with Class.forName and replaces the cached string
	 * with that class. Class.forName cannot return a primitive class, so initStrings stores
	 * int.class directly in slot 1. A lookup failure is rethrown as a RuntimeException that keeps
	 * only the message.
	 */
	private static Class loadClassById(long key) {
		int slot = decodeName(key);
		Object cached = constantCache[slot];
		try {
			if (cached instanceof String) {
				Class result = Class.forName(classNameTable[slot]);
				constantCache[slot] = result;
				return result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class)cached;
	}

	/**
	 * Returns the first declared method whose name matches and whose return and parameter types
	 * are identical, compared by reference. It does not look at superclasses and returns null when
	 * nothing matches.
	 */
	private static Method findDeclaredMethod(Class definingClass, String methodName,
				Class returnType, int argLength, Class[] argTypes) {
		Method[] methods = definingClass.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (!m.getName().equals(methodName))
				continue;
			if (m.getReturnType() != returnType)
				continue;
			Class[] mParams = m.getParameterTypes();
			if (mParams.length != argLength)
				continue;
			boolean match = true;
			for (int p = 0; p < argLength; p++)
				if (mParams[p] != argTypes[p]) {
					match = false;
					break;
				}
			if (match)
				return m;
		}
		return null;
	}

	/**
	 * A method entry has '\b'-separated parts: the owner's key in base 36, the method name, then
	 * one '\b'-terminated key for each parameter type, with the return type last.
	 */
	private static Method resolveMethod(long key) {
		int slot = decodeName(key);
		Object cached = constantCache[slot];
		if (cached instanceof String) {
			String refString = classNameTable[slot];
			int idx = refString.indexOf('\b');
			Class definingClass = loadClassById(Long.parseLong(
				refString.substring(0, idx), 36));
			int startIdx = idx + 1;
			idx = refString.indexOf('\b', startIdx);
			String methodName = refString.substring(startIdx, idx);
			startIdx = idx + 1;
			int argLength = -1;
			int idx2 = idx;
			// Counts the separators after the one that ends the name. For example, a method with
			// two parameters has three terminated keys after the name, so argLength is 3, argTypes
			// gets 2 entries, and the third key becomes the return type.
			do {
				argLength++;
				++idx2;
			} while ((idx2 = refString.indexOf('\b', idx2)) > -1);
			Class[] argTypes = new Class[argLength - 1];
			Class returnType = null;
			int stage = 0;
			while (stage < argLength) {
				idx2 = refString.indexOf('\b', startIdx);
				returnType = loadClassById(Long.parseLong(
					refString.substring(startIdx, idx2), 36));
				if (stage < argTypes.length)
					argTypes[stage] = returnType;
				startIdx = idx2 + 1;
				++stage;
			}
			Method finalMethod = null;
			Class targetClass = definingClass;
			// Searches the declared methods of the owner and then of each superclass up to Object.
			// If that finds nothing, a second pass searches the interfaces of each class in the
			// chain, including their superinterfaces.
			while (true) {
				Method foundMethod = findDeclaredMethod(targetClass,
					methodName, returnType, argTypes.length, argTypes);
				if (foundMethod != null) {
					finalMethod = foundMethod;
					break;
				}
				if (targetClass.getName().equals("java.lang.Object"))
					break;
				targetClass = targetClass.getSuperclass();
				if (targetClass == null) {
					loadClassById(234100282379764L);
					break;
				}
			}
			if (finalMethod == null) {
				targetClass = definingClass;
				while (true) {
					Class[] interfaces = targetClass.getInterfaces();
					if (interfaces != null)
						for (int i = 0; i < interfaces.length; i++) {
							Method foundMethod = findMethod(interfaces[i],
								methodName, returnType, argTypes.length,
								argTypes);
							if (foundMethod != null) {
								finalMethod = foundMethod;
								break;
							}
						}
					if (finalMethod != null)
						break;
					if (targetClass.getName().equals("java.lang.Object"))
						break;
					targetClass = targetClass.getSuperclass();
					if (targetClass == null)
						targetClass = loadClassById(234100282379764L);
				}
				// The error message lists the owner, the return type, the name and the parameter
				// types.
				if (finalMethod == null) {
					StringBuffer sb = new StringBuffer();
					sb.append("NoSuchMethodException in ")
						.append(definingClass.getName())
						.append(' ')
						.append(returnType.getName())
						.append(' ')
						.append(methodName)
						.append('(');
					for (int i = 0; i < argTypes.length; i++) {
						sb.append(argTypes[i].getName());
						if (i + 1 < argTypes.length)
							sb.append(", ");
					}
					sb.append(')');
					throw new RuntimeException(sb.toString());
				}
			}
			// Caching the Method in place of the string makes later calls for the slot return it
			// directly.
			constantCache[slot] = finalMethod;
			return finalMethod;
		}
		return (Method)cached;
	}

	/**
	 * Looks in the class itself first, then goes depth-first through its interfaces and their
	 * superinterfaces, and returns the first match.
	 */
	private static Method findMethod(Class c, String name, Class ret, int argLen,
				Class[] argTypes) {
		Method m = findDeclaredMethod(c, name, ret, argLen, argTypes);
		if (m != null)
			return m;
		Class[] ifaces = c.getInterfaces();
		if (ifaces != null)
			for (int i = 0; i < ifaces.length; i++) {
				Method mi = findMethod(ifaces[i], name, ret, argLen, argTypes);
				if (mi != null)
					return mi;
			}
		return null;
	}

	/**
	 * Matches the name and the exact field type in the class's own declared fields only.
	 */
	private static Field findDeclaredField(Class c, String name, Class type) {
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; i++)
			if (fields[i].getName().equals(name)
				&& fields[i].getType() == type)
				return fields[i];
		return null;
	}

	/**
	 * A field entry has the owner's key, the field name, then the type's key, which runs to the
	 * end of the string. Each class in the owner chain is checked first for its own fields and
	 * then for its interfaces' fields before moving to its superclass.
	 */
	private static Field resolveField(long key) {
		int slot = decodeName(key);
		Object cached = constantCache[slot];
		if (cached instanceof String) {
			String refString = classNameTable[slot];
			int idx = refString.indexOf('\b');
			Class definingClass = loadClassById(Long.parseLong(
				refString.substring(0, idx), 36));
			int startIdx = idx + 1;
			idx = refString.indexOf('\b', startIdx);
			String fieldName = refString.substring(startIdx, idx);
			startIdx = idx + 1;
			Class fieldType = loadClassById(Long.parseLong(
				refString.substring(startIdx), 36));
			Field finalField = null;
			Class targetClass = definingClass;
			while (true) {
				Field f = findDeclaredField(targetClass, fieldName, fieldType);
				if (f != null) {
					finalField = f;
					break;
				}
				Class[] ifaces = targetClass.getInterfaces();
				if (ifaces != null)
					for (int i = 0; i < ifaces.length; i++) {
						Field fi = findField(ifaces[i], fieldName, fieldType);
						if (fi != null) {
							finalField = fi;
							break;
						}
					}
				if (finalField != null)
					break;
				if (targetClass.getName().equals("java.lang.Object"))
					break;
				targetClass = targetClass.getSuperclass();
				if (targetClass == null)
					targetClass = loadClassById(234100282379764L);
			}
			if (finalField == null) {
				StringBuffer sb = new StringBuffer();
				sb.append("NoSuchFieldException in ")
					.append(definingClass.getName())
					.append(' ')
					.append(fieldType.getName())
					.append(' ')
					.append(fieldName);
				throw new RuntimeException(sb.toString());
			}
			constantCache[slot] = finalField;
			return finalField;
		}
		return (Field)cached;
	}

	private static Field findField(Class c, String name, Class type) {
		Field f = findDeclaredField(c, name, type);
		if (f != null)
			return f;
		Class[] ifaces = c.getInterfaces();
		if (ifaces != null)
			for (int i = 0; i < ifaces.length; i++) {
				Field fi = findField(ifaces[i], name, type);
				if (fi != null)
					return fi;
			}
		return null;
	}

	private static MethodHandle resolveHandle(
				java.lang.invoke.MethodHandles.Lookup caller,
				java.lang.invoke.MutableCallSite cs, String name,
				java.lang.invoke.MethodType type, long stamp) {
		Method resolvedMethod = null;
		Field resolvedField = null;
		char kind = name.charAt(0);
		try {
			MethodHandle handle;
			if (kind == 'v' || kind == 'y'
				|| kind == '\u00fb' || kind == 'U') {
				resolvedField = resolveField(stamp);
				Class fieldClass = resolvedField.getDeclaringClass();
				String fieldName = resolvedField.getName();
				Class fieldType = resolvedField.getType();
				if (kind == 'v')
					handle = caller.findGetter(fieldClass, fieldName,
						fieldType);
				else if (kind == 'y')
					handle = caller.findSetter(fieldClass, fieldName,
						fieldType);
				else if (kind == '\u00fb')
					handle = caller.findStaticGetter(fieldClass, fieldName,
						fieldType);
				else
					handle = caller.findStaticSetter(fieldClass, fieldName,
						fieldType);
			} else {
				resolvedMethod = resolveMethod(stamp);
				Class declaringClass = resolvedMethod.getDeclaringClass();
				String methodName = resolvedMethod.getName();
				java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType
					.methodType(resolvedMethod.getReturnType(), resolvedMethod
						.getParameterTypes());
				if (kind == '\u00a2')
					handle = caller.findVirtual(declaringClass, methodName,
						methodType);
				else if (kind == '\u00d9')
					handle = caller.findStatic(declaringClass, methodName,
						methodType);
				else
					handle = caller.findSpecial(declaringClass, methodName,
						methodType, declaringClass);
			}
			// Inserts a long parameter at the last position that the handle ignores, so the handle
			// accepts the trailing key that every call site passes.
			return java.lang.invoke.MethodHandles.dropArguments(handle,
				type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName())
				.append(" : ")
				.append(resolvedField != null ? resolvedField.toString()
					: resolvedMethod != null ? resolvedMethod.toString()
						: " null ")
				.append(" : ")
				.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * Reads the key from the last argument, links the call site to the resolved handle cast to the
	 * site's type, and then performs this first call by spreading all arguments, key included.
	 * Later calls go straight to the linked handle.
	 */
	private static Object invokeBootstrap(
				java.lang.invoke.MethodHandles.Lookup caller,
				java.lang.invoke.MutableCallSite cs, String name,
				java.lang.invoke.MethodType type, Object[] upperArgs) {
		try {
			MethodHandle handle = resolveHandle(caller, cs, name, type,
				((Long)upperArgs[upperArgs.length - 1]).longValue());
			cs.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(
				handle, type));
			return handle.asSpreader(Object[].class,
				upperArgs.length).invoke(upperArgs);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The call site starts with a target that collects the call's arguments into an array and
	 * prepends the lookup, the site, the name and the type. The first call therefore runs the
	 * resolver, which then replaces this target.
	 */
	private static java.lang.invoke.CallSite bootstrapCallSite(
				java.lang.invoke.MethodHandles.Lookup caller, String name,
				java.lang.invoke.MethodType type) {
		java.lang.invoke.MutableCallSite cs = new java.lang.invoke.MutableCallSite(
			type);
		try {
			MethodHandle initialTarget = bootstrapTarget();
			MethodHandle bound = java.lang.invoke.MethodHandles
				.insertArguments(initialTarget.asCollector(Object[].class, type
					.parameterCount()), 0, new Object[] { caller, cs, name,
						type });
			bound = java.lang.invoke.MethodHandles.explicitCastArguments(
				bound, type);
			cs.setTarget(bound);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder()
				.append("")
				.append(" : ")
				.append(name)
				.append(" : ")
				.append(type.toString())
				.toString(), e);
		}
		return cs;
	}

	/**
	 * Slot 1 is stored already resolved, with both a class and a decoded name, so decodeName and
	 * loadClassById return int.class without decoding. The other slots hold raw entry text.
	 */
	private static void initStrings() {
		StatusPanel2.constantCache[0] = "";
		StatusPanel2.constantCache[1] = int.class;
		StatusPanel2.classNameTable[1] = "java/lang/Integer";
		StatusPanel2.constantCache[2] = "";
		StatusPanel2.constantCache[3] = "";
		StatusPanel2.constantCache[4] = "";
	}

	/**
	 * Throws the throwable unchanged, in the same way as CallLinkage.pass.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		throw (T)t;
	}

	/**
	 * Static entry point that lets other classes in the package run the private click handling.
	 */
	static void onClick(StatusPanel2 panel, ClickEvent event) {
		panel.handleClick(event);
	}

	/**
	 * Static accessor that gives other classes in the package the normal-mode button row.
	 */
	static TotalCalculator getRightRow(StatusPanel2 self) {
		return self.rightRow;
	}

}
