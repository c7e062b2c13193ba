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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class ModuleScreen extends ModuleFrame
{
    /**
     * Sessions currently moved into the scroll pane, each mapped to the snapshot taken before the
     * move; an entry makes addResult skip that session and tells restoreEntries to put it back.
     */
    private final Map<Widget, SnapshotHolder> replacedEntries = new HashMap();
    /**
     * Each source container's child list as it stood before its first session was removed;
     * restoreEntries replaces the container's children with this copy, so the original order
     * returns even when several sessions left the same container.
     */
    private final Map<Container, List<Element>> savedChildren = new HashMap();
    private final ModuleFrame resultsPanel;
    private final List<ModuleFrame> panels = new ArrayList();
    /**
     * Lowercased query from the previous draw; a different query triggers restoreEntries before
     * new matches are collected.
     */
    private String lastSearch = "";
    private final TextInput searchField;
    private final ScrollPane scrollPane;
    private final OutlinedBox listBox;
    private final OutlinedBox rootPanel;
    /**
     * One-shot request to enable the search field, set through setSearching and cleared by the
     * next draw once it has taken effect.
     */
    private boolean searching;

    @SuppressWarnings("unchecked")
    public ModuleScreen()
    {
        super(StringTable.get(951), false);

        Preferences st = Client.app.getRegistry().getModule(Preferences.class);

        Constraints cc3 = new Constraints(0.0D, 0.0D, 5000, 3, new Margins(0, 0, 0, 0));
        cc3.reset();

        getChildContainer().setLayout(cc3);

        OutlinedBox wrapper = new OutlinedBox(false);
        wrapper.setLayout(new Constraints(0.0D, 0.0D, 5000, 2, new Margins(0, 0, 0, 0)));
        
        TextPanel textPanel2 = new TextPanel(resolveTitle(952, 317153220226139L), 0.45F, 4.0F, 3.0F, false);
        textPanel2.setWidth(20.0D);
        textPanel2.setHeight(52.0D);
        textPanel2.setVisible(false);
        textPanel2.setTextEnabled(false);
        wrapper.addChild(textPanel2);
        wrapper.setVisible(false);
        wrapper.setVisible(true);
        addChild(wrapper);

        this.rootPanel = new OutlinedBox(false);
        this.rootPanel.setLayout(new Constraints(2.0D, 0.0D, 5000, 1, new Margins(0, 0, 0, 2)));

        OutlinedBox panel = new OutlinedBox(false);
        panel.setLayout(new Constraints(0.0D, 0.0D, 1, 2, new Margins(2, 0, 0, 0)));

        ShadowBox icon = new IconLabel(resolveIconText(953, 317153220226139L), 16.0F, 16.0F, 0.8F, true);
        icon.getLabel().setVisible(false);
        panel.addChild(icon);

        this.searchField = new TextInput(33);
        setX(100.0D);
        resize(20.0D);
        this.searchField.updateAnimation(16.0D);
        this.searchField.setTargetPosition(100.0D);
        this.searchField.setListener(new SearchListener(this, st));

        panel.addChild(this.searchField);

        this.rootPanel.addChild(panel);

        this.scrollPane = new ScrollPane(true);
        this.scrollPane.setColor(new Color(45, 45, 45, 240));
        this.scrollPane.setVisible(false);
        this.scrollPane.scrollBy(100.0D);
        this.scrollPane.setViewHeight(130.0D);
        icon.setHeight(16.0D);
        icon.setWidth(16.0D);

        setLocked(true);

        getChildContainer().setEnabled(false);

        icon.setRegion(new FinishListener(this));

        setActive(true);

        this.listBox = new OutlinedBox(false);

        this.listBox.setLayout(new Constraints(0.0D, 0.0D, 1, 2, new Margins(2, 2, 0, 2)));

        addChild(this.listBox);

        addChild(this.rootPanel);

        // addPanel puts each tab into panels and its content into listBox, so panels holds
        // HudPanel, OverviewPanel, then resultsPanel, in that order.
        addPanel(new HudPanel());

        addPanel(new OverviewPanel());

        this.resultsPanel = new ModuleFrame(resolvePanelName(954, 317153220226139L), false);

        this.resultsPanel.setLayout(new Constraints(0.0D, 0.0D, 5000, 1, new Margins(0, 0, 0, 0)));
        this.resultsPanel.resize(0.0D);

        this.resultsPanel.setEnabled(false);
        this.resultsPanel.setX(0.0D);
        this.resultsPanel.setLocked(true);
        this.resultsPanel.setPinned(true);
        // The scroll pane that addResult fills lives inside resultsPanel, which is kept in panels
        // but is not added as a child of this screen.
        this.resultsPanel.addChild(this.scrollPane);
        this.panels.add(this.resultsPanel);

        // Removes the element returned by getBackground from the panel's children, so it is not
        // drawn with the results.
        this.resultsPanel.getChildren().remove(this.resultsPanel.getBackground());
    }

    /**
     * Returns the internal list itself, not a copy, so changes made by a caller show up in this
     * screen.
     */
    public List<ModuleFrame> getPanels()
    {
        return this.panels;
    }

    @Override
    public void draw(boolean flushBatch)
    {
        setEnabled(false);

        getChildContainer().setWidth(StateFacade.getLength());

        // Sums child widths to size the bar drawn behind the row; each step truncates to int, so
        // widths 10.6 and 10.6 give 20, not 21.
        Iterator<Element> ii = getChildContainer().getChildren().iterator();
        int alternating = 0;

        while (ii.hasNext())
        {
            Element ee = ii.next();

            alternating = (int)(alternating + ee.getWidth());
        }

        // Example: length 1920 at scale 2 gives 240; with children summing to 300 and a root panel
        // 30 high, 300/2 - 10 = 140, so the bar starts at x 100. alternating/2 is integer
        // division.
        int i = (int)(StateFacade.getLength() / 4 / Client.app.getScreen().getScale()) - (alternating / 2 - (int)(this.rootPanel.getHeight() / 3.0D));

        setOriginX(i);

        setOriginY(0.0D);

        // Records whether the capability was already on, so it is switched off afterwards only if
        // this method turned it on, leaving that GL state as it was found.
        boolean blinking = GL11.glIsEnabled(3042);

        if (!blinking) {
            GL11.glEnable(3042);
        }

        // This second capability is disabled only around the quad and re-enabled unconditionally
        // afterwards, so it ends enabled even if it was off before.
        GL11.glDisable(3553);

        GL11.glBlendFunc(770, 771);

        // The corners run from y origin+20 down to origin; with originY 0 and the example above
        // the bar spans x 100 to 400 and y 0 to 20.
        GlDraw.drawQuadWithColor(new Color(30, 30, 30, 240), i, getOriginY() + 20.0D, i + alternating, getOriginY() + 20.0D, i + alternating, getOriginY(), i, getOriginY());

        GL11.glEnable(3553);

        if (!blinking) {
            GL11.glDisable(3042);
        }

        // Children are drawn after the bar, so they appear on top of it.
        super.draw(true);

        // Either both feature flags or a pending searching request enable the field; the request
        // is cleared here so it acts once.
        if ((FeatureFlags.isEnabled(162) && FeatureFlags.isEnabled(70)) || this.searching)
        {
            this.searchField.setEnabled(true);
            this.searching = false;
        }

        String text = this.searchField.getInput().getText().toLowerCase();

        // A changed query first puts every moved session back, so results never mix matches from
        // an old query; for an unchanged query the matches stay where they are and addResult skips
        // them.
        if (!text.equals(this.lastSearch)) {
            restoreEntries();
        }

        this.lastSearch = text;

        if (this.searchField.isEnabled())
        {
            this.scrollPane.setActive(true);

            this.searchField.setTargetPosition(100.0D);
        }
        else
        {
            this.scrollPane.setActive(false);

            this.searchField.setTargetPosition(0.0D);

            // Runs on every frame while the field is disabled; with nothing moved it only clears
            // the scroll content and, because the field is disabled, the typed text.
            restoreEntries();
        }

        // Only a non-empty query collects matches; an empty one leaves the results empty after any
        // earlier restore.
        if (!(text.equals("") && !this.searchField.isEnabled()) && !text.equals(""))
        {
            for (ClientModule module : Client.app.getRegistry().getModules())
            {
                String label = module.getLabel().toLowerCase();

                // Modules without a session are skipped. Matches are offered again on every frame,
                // addResult returns early for those already moved, and the width is reset to 100
                // each time.
                if ((label.toLowerCase().contains(text)) && (module.getSession() != null))
                {
                    ClientSession sc = module.getSession();

                    addResult(sc);

                    sc.setWidth(100.0D);
                }
            }
        }

        getChildContainer().setLayout(new Constraints(0.0D, 0.0D, 1, 4, new Margins(0, 0, 0, 0)));
        
        // resultsPanel follows the root panel, placed below it by the root panel's spacing, and
        // the scroll content origin then follows resultsPanel, so these assignments depend on
        // running in this order.
        this.resultsPanel.setOriginX(this.rootPanel.getOriginX());
        this.resultsPanel.setOriginY(this.rootPanel.getOriginY() + this.rootPanel.getSpacing());
        this.resultsPanel.setX(this.scrollPane.getLayoutX());

        this.resultsPanel.getChildContainer().setHeight(this.scrollPane.getViewHeight());
        this.resultsPanel.getChildContainer().setWidth(this.scrollPane.getViewWidth());

        this.scrollPane.setContentX(this.resultsPanel.getOriginX());
        this.scrollPane.setContentY(this.resultsPanel.getOriginY());
    }

    @Override
    public boolean isOpaque()
    {
        return true;
    }

    @Override
    public void setX(double x)
    {
        super.setX(x);
    }

    /**
     * Only the tab's content goes into listBox; the tab itself enters panels, which types it as a
     * ModuleFrame.
     */
    private void addPanel(TabPanel panel)
    {
        this.panels.add(panel);

        this.listBox.addChild(panel.getContent());
    }

    private void addResult(ClientSession sc)
    {
        // Sessions already moved are skipped, so repeated calls during one query change nothing.
        if (this.replacedEntries.containsKey(sc)) {
            return;
        }
        Container container = sc.getContainer();

        // A session that is in no container is never moved.
        if (container == null) {
            return;
        }
        // The child list is copied only the first time a container loses a session, so the copy
        // still holds every sibling moved later.
        if (!this.savedChildren.containsKey(container)) {
            this.savedChildren.put(container, new ArrayList<>(container.getChildren()));
        }

        // The snapshot is taken while the session is still in its container, before the removal
        // and the bounds reset below.
        this.replacedEntries.put(sc, new SnapshotHolder(sc));

        // move the session out of its own container into the search results
        container.removeChild((Element) sc);

        sc.setBounds(null);

        this.scrollPane.addItem(sc);
    }

    /**
     * Undoes every addResult: each session returns to its container, which then gets its saved
     * child list, state and context come back from the snapshot, and both maps and the scroll
     * content are emptied.
     */
    private void restoreEntries()
    {
        Iterator<Map.Entry<Widget, SnapshotHolder>> ii = this.replacedEntries.entrySet().iterator();

        while (ii.hasNext())
        {
            Map.Entry<Widget, SnapshotHolder> item = ii.next();

            this.scrollPane.getContent().removeChild((Element) item.getKey());

            Widget comp = item.getKey();

            SnapshotHolder sc = item.getValue();

            // addChild alone would append the session at the end; the clear and addAll that follow
            // replace the list with the saved copy to restore the original order. savedChildren
            // needs an entry for getMeta(), otherwise addAll receives null and throws
            // NullPointerException.
            sc.getMeta().addChild(comp);

            List<Element> children = sc.getMeta().getChildren();

            children.clear();

            children.addAll(this.savedChildren.get(sc.getMeta()));

            comp.setState(sc.getState());
            comp.setContext(SnapshotHolder.readValue(sc));

            // Removing through the iterator avoids ConcurrentModificationException; the clear
            // calls below also drop every saved child list.
            ii.remove();
        }

        this.replacedEntries.clear();
        this.savedChildren.clear();

        this.scrollPane.getContent().clear();

        // A disabled field loses its text, so the next draw sees an empty query.
        if (!this.searchField.isEnabled())
            this.searchField.getInput().setText("");
    }

	/**
	 * Parallel five-cell caches indexed by decodeIndex: a resolvedCache cell starts as text or a
	 * ready object and is overwritten by the resolved Class, Method or Field, while stringCache
	 * holds the cell's decoded text once computed.
	 */
	private static final Object[] resolvedCache = new Object[5];
	private static final String[] stringCache = new String[5];

    static {
		// initStrings has to run before any resolver; the cache arrays are declared above this
		// block, so they already exist here.
		initStrings();
		if (getModules() != null) {
			setModules(new ModuleEntry[1]);
		}
	}

	// Decrypts the descriptor stored for the given key once and returns its cache slot.
	private static int decodeIndex(long key) {
		// Bits 46 and up pick the cell, so a valid key has a value below 5 there; anything larger
		// throws ArrayIndexOutOfBoundsException.
		int cellIndex = (int) (key >>> 46);
		// Cells already decoded, or already holding a resolved object instead of text, return at
		// once, so each cell is decoded at most once.
		if (stringCache[cellIndex] != null)
			return cellIndex;
		Object value = resolvedCache[cellIndex];
		if (!(value instanceof String)) {
			return cellIndex;
		}
		int shift;
		// Bits 42 to 47 select a shift from 0 to 63; the top two of these bits overlap the cell
		// index.
		switch ((int) (key >>> 42 & 0x3fL)) {
		case 0:
			shift = 38;
			break;
		case 1:
			shift = 44;
			break;
		case 2:
			shift = 47;
			break;
		case 3:
			shift = 37;
			break;
		case 4:
			shift = 41;
			break;
		case 5:
			shift = 16;
			break;
		case 6:
			shift = 2;
			break;
		case 7:
			shift = 3;
			break;
		case 8:
			shift = 57;
			break;
		case 9:
			shift = 28;
			break;
		case 10:
			shift = 27;
			break;
		case 11:
			shift = 62;
			break;
		case 12:
			shift = 6;
			break;
		case 13:
			shift = 34;
			break;
		case 14:
			shift = 20;
			break;
		case 15:
			shift = 43;
			break;
		case 16:
			shift = 12;
			break;
		case 17:
			shift = 8;
			break;
		case 18:
			shift = 29;
			break;
		case 19:
			shift = 60;
			break;
		case 20:
			shift = 39;
			break;
		case 21:
			shift = 21;
			break;
		case 22:
			shift = 33;
			break;
		case 23:
			shift = 50;
			break;
		case 24:
			shift = 45;
			break;
		case 25:
			shift = 35;
			break;
		case 26:
			shift = 51;
			break;
		case 27:
			shift = 5;
			break;
		case 28:
			shift = 18;
			break;
		case 29:
			shift = 46;
			break;
		case 30:
			shift = 55;
			break;
		case 31:
			shift = 23;
			break;
		case 32:
			shift = 48;
			break;
		case 33:
			shift = 13;
			break;
		case 34:
			shift = 30;
			break;
		case 35:
			shift = 1;
			break;
		case 36:
			shift = 0;
			break;
		case 37:
			shift = 42;
			break;
		case 38:
			shift = 9;
			break;
		case 39:
			shift = 58;
			break;
		case 40:
			shift = 31;
			break;
		case 41:
			shift = 53;
			break;
		case 42:
			shift = 19;
			break;
		case 43:
			shift = 25;
			break;
		case 44:
			shift = 49;
			break;
		case 45:
			shift = 36;
			break;
		case 46:
			shift = 14;
			break;
		case 47:
			shift = 4;
			break;
		case 48:
			shift = 22;
			break;
		case 49:
			shift = 56;
			break;
		case 50:
			shift = 24;
			break;
		case 51:
			shift = 17;
			break;
		case 52:
			shift = 54;
			break;
		case 53:
			shift = 7;
			break;
		case 54:
			shift = 61;
			break;
		case 55:
			shift = 59;
			break;
		case 56:
			shift = 40;
			break;
		case 57:
			shift = 15;
			break;
		case 58:
			shift = 32;
			break;
		case 59:
			shift = 52;
			break;
		case 60:
			shift = 26;
			break;
		case 61:
			shift = 63;
			break;
		case 62:
			shift = 10;
			break;
		default:
			shift = 11;
			break;
		}
		// Six 7-bit groups, from bits 35-41 down to bits 0-6, each minus the shift and wrapped
		// into 0..127; one addition of 128 suffices because the shift is below 64. Example: a
		// group of 10 with shift 38 gives -28, then 100.
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			int k = (int) (key >>> 7 * (5 - i) & 0x7fL) - shift;
			if (k < 0) {
				k += 128;
			}
			keys[i] = k;
		}
		char[] obfuscated = ((String) value).toCharArray();
		// Characters are XORed with the six keys in turn; the first zero key ends the loop and
		// leaves that character and all later ones unchanged.
		for (int i = 0; i < obfuscated.length; i++) {
			int k = keys[i % keys.length];
			if (k == 0) {
				break;
			}
			obfuscated[i] ^= k;
		}
		stringCache[cellIndex] = new String(obfuscated);
		return cellIndex;
	}

	private static void initStrings()
	{
		// Cell 1 is pre-resolved: its resolvedCache entry is already a Class and its stringCache
		// entry is set, so decodeIndex returns at once and resolveClass hands back int.class
		// without calling Class.forName.
		resolvedCache[0] = "";
		resolvedCache[1] = int.class;
		stringCache[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	private static String resolveTitle(int index, long key) {
		// Links call-site cell 0 on first use, then invokes it; invokeExact accepts the call only
		// if the target has exactly the (int, long)String type from decodeType. A link failure is
		// stored, so every later call rethrows the same LinkageError instead of linking again.
		CallSiteLinker linker = CallSiteLinker.cells.get(0);
		if (linker == null) {
			try {
				linker = CallSiteLinker.store(0, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				linker = CallSiteLinker.store(0, null, e);
			}
		}
		try {
			// rethrowUnchecked lets checked throwables from the target pass through unwrapped.
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.rethrowUnchecked(thrown);
		}
	}

	private static String resolveIconText(int index, long key) {
		// Same pattern as resolveTitle, on call-site cell 2.
		CallSiteLinker linker = CallSiteLinker.cells.get(2);
		if (linker == null) {
			try {
				linker = CallSiteLinker.store(2, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				linker = CallSiteLinker.store(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.rethrowUnchecked(thrown);
		}
	}

	private static String resolvePanelName(int index, long key) {
		// Same pattern as resolveTitle, on call-site cell 3.
		CallSiteLinker linker = CallSiteLinker.cells.get(3);
		if (linker == null) {
			try {
				linker = CallSiteLinker.store(3, CallSiteLinker.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError e) {
				linker = CallSiteLinker.store(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinker.rethrowUnchecked(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Looks up the static method of this class with bootstrapType's signature once; reflective
		// failures become the matching LinkageError through linkFailure and are cached like any
		// other link failure.
		CallSiteLinker linker = CallSiteLinker.cells.get(1);
		if (linker == null) {
			try {
				linker = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(ModuleScreen.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linker = CallSiteLinker.store(1, null, CallSiteLinker.linkFailure(e));
			} catch (LinkageError e) {
				linker = CallSiteLinker.store(1, null, e);
			}
		}
		return (MethodHandle) linker.get();
	}

	private static MethodType bootstrapType() {
		// Matches the parameter and return types of bootstrap below.
		Class<?>[] orderedParams = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, orderedParams);
	}

	private static MethodType decodeType() {
		// Type the three text call sites are linked with, and the type linkSite compares the
		// returned target against.
		Class<?>[] orderedParams = { int.class, long.class };
		return MethodType.methodType(String.class, orderedParams);
	}

	// Resolves the field or method encoded in the key into a method handle for the call site.
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite obj, String siteName, MethodType siteType, long key) {
		char k = siteName.charAt(0);
		Field field = null;
		Method method = null;
		MethodHandle result;
		try {
			if (k == '\u00c7' || k == '\u00f5' || k == '\u00a3' || k == '\u00da') {
				field = resolveField(key);
				Class<?> objclass = field.getDeclaringClass();
				String name = field.getName();
				Class<?> type = field.getType();
				if (k == '\u00c7') {
					result = lookup.findGetter(objclass, name, type);
				} else if (k == '\u00f5') {
					result = lookup.findSetter(objclass, name, type);
				} else if (k == '\u00a3') {
					result = lookup.findStaticGetter(objclass, name, type);
				} else {
					result = lookup.findStaticSetter(objclass, name, type);
				}
			} else {
				method = resolveMethod(key);
				Class<?> objclass = method.getDeclaringClass();
				String name = method.getName();
				MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (k == 'O') {
					result = lookup.findVirtual(objclass, name, type);
				} else if (k == '\u00c8') {
					result = lookup.findStatic(objclass, name, type);
				} else {
					result = lookup.findSpecial(objclass, name, type, objclass);
				}
			}
			// Appends an ignored long parameter at the site's last position, so the handle accepts
			// the trailing key; for a site typed (Object, int, long) the long is dropped at index
			// 2.
			result = MethodHandles.dropArguments(result, siteType.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
					.append(" : ").append(e.toString());
			throw new RuntimeException(builder.toString());
		}
		return result;
	}
	
	
	/**
	 * Descriptor layout: owner key, method name, then one type key per parameter and a final
	 * return-type key, each followed by char 8, keys in base 36. Lookup checks declared methods up
	 * the superclass chain, then the interfaces of each class in that chain; the Method found
	 * replaces the text in resolvedCache.
	 */
	private static Method resolveMethod(long key) {
		int cellIndex = decodeIndex(key);
		Object value = resolvedCache[cellIndex];
		if (value instanceof String) {
			String descriptor = stringCache[cellIndex];
			int pos = descriptor.indexOf(8);
			Class<?> owner = resolveClass(
					Long.parseLong(descriptor.substring(0, pos), 36));
			pos++;
			int nameEnd = descriptor.indexOf(8, pos);
			String methodName = descriptor.substring(pos, nameEnd);
			int typeCount = -1;
			int next = nameEnd;
			// Counts separators after the name; with three type keys typeCount ends at 3, so
			// paramCount is 2 and the third key is the return type.
			do {
				typeCount++;
				next++;
			} while ((next = descriptor.indexOf(8, next)) > -1);
			int paramCount = typeCount - 1;
			Class<?>[] paramTypes = new Class[paramCount];
			Class<?> lastParam = null;
			int last = nameEnd + 1;
			// lastParam ends as the final key, the return type, which findDeclaredMethod compares
			// by identity.
			for (int i = 0; i < typeCount; i++) {
				pos = descriptor.indexOf(8, last);
				lastParam = resolveClass(Long.parseLong(descriptor.substring(last, pos), 36));
				if (i < paramCount) {
					paramTypes[i] = lastParam;
				}
				last = pos + 1;
			}
			Class<?> searchingClass = owner;
			do {
				Method method = findDeclaredMethod(searchingClass, methodName, lastParam, paramCount, paramTypes);
				if (method != null) {
					resolvedCache[cellIndex] = method;
					return method;
				}
				if (searchingClass.getName().equals("java.lang.Object")) {
					break;
				}
				searchingClass = searchingClass.getSuperclass();
				if (searchingClass == null) {
					resolveClass(220119838275894l);
					break;
				}
			} while (true);
			searchingClass = owner;
			do {
				Class<?>[] interfaces = searchingClass.getInterfaces();
				Method detailResult;
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						detailResult = findMethod(interfaces[i], methodName, lastParam, paramCount, paramTypes);
						if (detailResult != null) {
							resolvedCache[cellIndex] = detailResult;
							return detailResult;
						}
					}
				}
				if (searchingClass.getName().equals("java.lang.Object"))
					break;
				searchingClass = searchingClass.getSuperclass();
				if (searchingClass != null)
					continue;
				searchingClass = resolveClass(220119838275894l);
			} while (true);
			// Built when both searches come back without a match; the message lists owner, return
			// type, name and parameter types.
			StringBuffer exception = new StringBuffer();
			exception.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(lastParam.getName())
					.append(' ').append(methodName).append('(');
			// The comma is skipped after the last parameter.
			int i = 0;
			while (i < paramCount) {
				exception.append(paramTypes[i].getName());
				if (++i >= paramCount)
					continue;
				exception.append(", ");
			}
			exception.append(')');
			throw new RuntimeException(exception.toString());
		}
		return (Method) value;
	}

	/**
	 * Depth-first: the type's own declared methods first, then each superinterface recursively,
	 * returning the first match.
	 */
	private static Method findMethod(Class<?> searchingClass, String methodName,
			Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		Method stateMethod = findDeclaredMethod(searchingClass, methodName, returnType, paramCount, paramTypes);
		if (stateMethod != null) {
			return stateMethod;
		}
		Class<?>[] interfaces = searchingClass.getInterfaces();
		Method result;
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				result = findMethod(interfaces[i], methodName, returnType, paramCount, paramTypes);
				if (result == null)
					continue;
				return result;
			}
		}
		return null;
	}

	/**
	 * Only methods declared in this type match, comparing name, return type and every parameter
	 * type by identity, so int and Integer differ and no subtype is accepted.
	 */
	private static Method findDeclaredMethod(Class<?> searchingClass, String methodName, Class<?> returnType, int paramCount, Class<?>[] paramTypes) {
		for (Method stateMethod : searchingClass.getDeclaredMethods()) {
			if (stateMethod.getName().equals(methodName) && stateMethod.getReturnType() == returnType) {
				Class<?>[] searchingClassMethodParams = stateMethod.getParameterTypes();
				if (searchingClassMethodParams.length == paramCount) {
					int i = 0;
					while (i < paramCount) {
						if (searchingClassMethodParams[i] != paramTypes[i]) {
							break;
						}
						++i;
					}
					if (i == paramCount) {
						return stateMethod;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Loads the class named by the cell's decoded text once and caches the Class; a load failure
	 * becomes a RuntimeException carrying only that exception's text.
	 */
	private static Class<?> resolveClass(long key) {
		int cellIndex = decodeIndex(key);
		Object value = resolvedCache[cellIndex];
		try {
			if (value instanceof String) {
				Class result = Class.forName(stringCache[cellIndex]);
				resolvedCache[cellIndex] = result;
				return result;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) value;
	}

	private static Field resolveField(long key) {
		int cellIndex = decodeIndex(key);
		Object value = resolvedCache[cellIndex];
		// resolve the descriptor into a field on first use
		if (value instanceof String) {
			String descriptor = stringCache[cellIndex];
			// Layout: owner key, char 8, field name, char 8, then the type key running to the end
			// of the text, both keys in base 36.
			int pos = descriptor.indexOf(8) + 1;
			Class<?> objclass = resolveClass(
					Long.parseLong(descriptor.substring(0, pos - 1), 36));
			int last = pos;
			pos = descriptor.indexOf(8, pos);
			String name = descriptor.substring(last, pos);
			last = pos + 1;
			Class<?> type = resolveClass(Long.parseLong(descriptor.substring(last), 36));
			Class<?> searchingClass = objclass;
			// Each class from the owner upwards is checked for a declared field, then through its
			// interfaces, before moving to its superclass.
			do {
				Field field = findDeclaredField(searchingClass, name, type);
				if (field != null) {
					resolvedCache[cellIndex] = field;
					return field;
				}
				Class<?>[] interfaces = searchingClass.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Field state = findField(interfaces[i], name, type);
						if (state == null)
							continue;
						resolvedCache[cellIndex] = state;
						return state;
					}
				}
				// Object is the last class checked; its fields and interfaces are searched before
				// the exception is raised.
				if (searchingClass.getName().equals("java.lang.Object")) {
					StringBuffer exception = new StringBuffer();
					exception.append("NoSuchFieldException in ").append(objclass.getName()).append(' ').append(type.getName())
							.append(' ').append(name);
					throw new RuntimeException(exception.toString());
				}
				searchingClass = searchingClass.getSuperclass();
				if (searchingClass != null)
					continue;
				searchingClass = resolveClass(220119838275894l);
			} while (true);
		}
		return (Field) value;
	}

	/**
	 * Depth-first like findMethod: declared fields first, then each superinterface recursively.
	 */
	private static Field findField(Class<?> searchingClass, String name, Class<?> type) {
		Field stateField = findDeclaredField(searchingClass, name, type);
		if (stateField != null) {
			return stateField;
		}
		Class<?>[] interfaces = searchingClass.getInterfaces();
		Field result;
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {

				result = findField(interfaces[i], name, type);
				if (result == null)
					continue;
				return result;
			}
		}
		return null;
	}

	/**
	 * Exact name and type identity; inherited fields are not seen here.
	 */
	private static Field findDeclaredField(Class<?> searchingClass, String name, Class<?> type) {
		Field[] stateFields = searchingClass.getDeclaredFields();
		for (Field stateField : stateFields) {
			if (!stateField.getName().equals(name) || stateField.getType() != type)
				continue;
			return stateField;
		}
		return null;
	}

	/**
	 * Write-once holder for a linked value or its LinkageError, one per cell: 0, 2 and 3 for the
	 * text call sites, 1 and 4 for the two bootstrap handles.
	 */
	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(
				5);
		final Object value;
		final LinkageError error;

		/**
		 * compareAndSet keeps the first stored holder; a thread that lost the race gets the
		 * winner's holder back, so all callers share one result.
		 */
		static CallSiteLinker store(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinker(value, error));
			return cells.get(index);
		}

		/**
		 * Rethrows the stored error on every call, so a failed link is never retried.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Invokes the bootstrap with (lookup, name, type) and requires a CallSite whose target
		 * type equals args[2]; Errors pass through and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object linkSite(MethodHandle bootHandle, Object... args) {
			try {
				Object value = bootHandle.invokeWithArguments(args);
				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite callsite = (CallSite) value;
				if (!callsite.getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return value;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object linkConstant(MethodHandle bootHandle, Object... args) {
			try {
				MethodType bootType = bootHandle.type();
				if (bootType.parameterCount() < 2
						|| bootType.parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootHandle.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Maps a reflective failure to the matching LinkageError, defaulting to
		 * IncompatibleClassChangeError; an existing LinkageError cause is returned as is. The new
		 * error's cause is the underlying cause, or the exception itself when there is none.
		 */
		static LinkageError linkFailure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}

			LinkageError result = new IncompatibleClassChangeError(cause.getMessage());

			if (cause instanceof IllegalAccessException) {
				result = new IllegalAccessError((cause).getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				result = new NoSuchMethodError((cause).getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				result = new NoSuchFieldError((cause).getMessage());
			}

			result.initCause(cause.getCause() == null ? cause : cause.getCause());

			return result;
		}

		/**
		 * Casting to the erased T lets a checked throwable escape without wrapping; the
		 * RuntimeException return type only lets callers write throw, since the method never
		 * returns.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
			throw (T) thrown;
		}

	}

	/**
	 * Returns a MutableCallSite whose first target funnels each call into bootstrapInvoke, with
	 * lookup, site, name and type bound in front and the call's own arguments collected into an
	 * Object[].
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		
		MutableCallSite obj = new MutableCallSite(type);
		MethodHandle target;
		try {
			MethodHandle bootHandle = invokeBootstrapHandle();
			// Example for type (int, long)String: asCollector turns the trailing array into two
			// Object parameters, insertArguments binds the first four, and explicitCastArguments
			// boxes the int and long and casts the Object result to String.
			bootHandle = bootHandle.asCollector(Object[].class, type.parameterCount());
			bootHandle = MethodHandles.insertArguments(bootHandle, 0, lookup, obj, name, type);
			target = MethodHandles.explicitCastArguments(bootHandle, type);
			obj.setTarget(target);
		} catch (Exception exception) {
			StringBuilder builder = new StringBuilder();
			builder.append("").append(" : ").append(name).append(" : ")
					.append(type.toString());
			throw new RuntimeException(builder.toString(), exception);
		}
		
		return obj;
	}

	private static MethodHandle invokeBootstrapHandle() {
		// Cell 4 caches the handle to the static method with invokeBootstrapType's signature, with
		// failures handled as in bootstrapHandle.
		CallSiteLinker linker = CallSiteLinker.cells.get(4);
		if (linker == null) {
			try {
				linker = CallSiteLinker.store(4, MethodHandles.lookup().findStatic(ModuleScreen.class, "", invokeBootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				linker = CallSiteLinker.store(4, null, CallSiteLinker.linkFailure(e));
			} catch (LinkageError e) {
				linker = CallSiteLinker.store(4, null, e);
			}
		}
		return (MethodHandle) linker.get();
	}

	private static MethodType invokeBootstrapType() {
		// Matches the parameter and return types of bootstrapInvoke below.
		Class<?>[] orderedParams = { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, orderedParams);
	}

	/**
	 * First-call path: resolves the member for the key in the last argument, retargets the site so
	 * later calls go straight to it, then spreads this call's arguments into the same handle to
	 * answer this call. The last argument has to be a Long, or the cast throws.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite obj, String name, MethodType type, Object[] args) {
		try {
			long key = (Long) args[args.length - 1];
			MethodHandle handle = resolveHandle(lookup, obj, name, type, key);
			// The site is retargeted before the invoke, so a first call that throws still leaves
			// the resolved target installed.
			obj.setTarget(MethodHandles.explicitCastArguments(handle, type));
			handle = handle.asSpreader(Object[].class, args.length);
			return handle.invoke(args);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static GameException passThrough(GameException ex) {
		return ex;
	}
	private static ModuleEntry[] modules;

	public static void setModules(ModuleEntry[] modules2) {
		modules = modules2;
	}

	public static ModuleEntry[] getModules() {
		return modules;
	}

	/**
	 * Sets the one-shot flag that draw consumes and returns the value just stored.
	 */
	static boolean setSearching(ModuleScreen ss, boolean bl) {
		ss.searching = bl;
		return ss.searching;
	}

	/**
	 * Static access to the private results panel for code that holds the screen.
	 */
	static ModuleFrame getResultsPanel(ModuleScreen ss) {
		return ss.resultsPanel;
	}

	/**
	 * Static access to the private search field for code that holds the screen.
	 */
	static TextInput getSearchField(ModuleScreen ss) {
		return ss.searchField;
	}
}
