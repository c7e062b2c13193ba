/*
 * Shows a fixed sixteen-colour palette as a child sprite and keeps its selection in step with the
 * game, while static code below resolves fields and methods at run time from keyed name-table
 * slots and binds them to mutable call sites. The constructor builds the palette, creates the
 * child with a label from bootstrapString and then takes the game from the application context.
 * syncState locks game, model and frame, lets refreshView re-apply the colour when the computed
 * module changed, writes the sprite's selection back to the game, records the state and unlocks in
 * reverse order. For linkage, a key's top bits pick a slot shared by cache and names: decodeEntry
 * fills names once, resolveClass, resolveField and resolveMethod replace the slot's String with a
 * reflective member, and createMethodHandle and linkAndInvoke install a handle for it as the
 * site's target.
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

public class PaletteView extends Widget {

    private Game game;
    /**
     * Module computed at the last sync; null until the first refreshView, which only records it.
     */
    private Module lastState;

    private ColorSlider frame;
    private Colors view;
    /**
     * Sixteen fixed RGB colours, handed to the child sprite in this order at construction.
     */
    private Color[] palette;

    public PaletteView(ColorSlider frame) {
	super();
	this.frame = frame;
	setOwner(frame);
	palette = new Color[] {
	    new Color(189, 0, 1),
	    new Color(253, 63, 63),
	    new Color(215, 162, 50),
	    new Color(254, 254, 62),
	    new Color(0, 191, 4),
	    new Color(64, 253, 62),
	    new Color(65, 255, 254),
	    new Color(0, 190, 189),
	    new Color(1, 1, 187),
	    new Color(61, 64, 255),
	    new Color(254, 63, 255),
	    new Color(190, 0, 190),
	    new Color(255, 255, 255),
	    new Color(190, 190, 190),
	    new Color(63, 63, 63),
	    new Color(17, 17, 17)
	};
	// The label text comes from bootstrapString, which links call-site cell 1 on first use; the
	// child then gets this widget's background, stepped mode and no label.
	view = new TextSprite(this, bootstrapString(946, 347795013507381L), frame,
	    palette);
	view.setColor(getBackground());
	view.setStepped(true);
	view.setLabel(null);
	addChildren(view);

	// Read after the child exists; paint, syncState and refreshView all dereference it, so it must
	// be non-null before any of them run.
	game = App.instance.getContext().game;
    }

    @Override public void onAttach() {
    }

    @Override public void onDetach() {
    }

    /**
     * Fixed preferred size of 110 by 25, regardless of palette or label.
     */
    @Override public double getPreferredWidth() {
	return 110.0;
    }

    @Override public double getPreferredHeight() {
	return 25.0;
    }

    @Override public void paint() {
	drawBox();
	// The child is moved to this widget's top-left on every paint, so it follows layout changes
	// without a separate hook.
	view.setX(getPosX());
	view.setY(getPosY());
	// Text surface at scale 0.7.
	TextRenderer tr = createSurface(0.7);
	// Drops the first two characters of the computed module's label, so a label shorter than two
	// characters makes substring throw.
	String level = game.compute().getLabel().substring(2);
	// The x position is posX + height - 5 - text width; with posX 0, height 25 and width 12 the
	// text is placed at 8, and y sits 5 below the top.
	tr.drawCenteredText(level, getPosX() + getHeight() 
	    - 5.0 - tr.getStringWidth(level), 
	    getPosY() + 5.0, Defaults.textColor);
    }

    @Override public void onEvent(Linker lh) {
    }

    /**
     * The lock order is game, model, frame, and the unlocks run in reverse; a GameException is
     * rethrown before the unlock steps run, leaving all three locked.
     */
    @Override public void syncState() {
	try {
	    game.setLocked(true);
	    view.getModel().setLocked(true);
	    frame.setLocked(true);
	    refreshView();
	    // Writes back only when the selections differ, so an unchanged selection causes no
	    // selectIndex call.
	    if (game.indexOfSelected() != view.getSelectedIndex()) {
		game.selectIndex(view.getSelectedIndex());
	    }
	} catch (GameException be) {
	    throw be;
	}
	// Recorded after the possible selectIndex, so the next refreshView compares against the
	// post-selection state.
	lastState = game.compute();
	frame.setLocked(false);
	view.getModel().setLocked(false);
	game.setLocked(false);
    }

    /**
     * On the first call it only records the state and returns without touching the view; later
     * calls re-apply the colour of the game's selected index when the newly computed module is not
     * equal to the recorded one. It does not update lastState itself; syncState does that
     * afterwards.
     */
    private void refreshView() {
	try {
	    if (lastState == null) {
		lastState = game.compute();
		return;
	    }
	} catch (GameException be) {
	    throw be;
	}
	Module newState = game.compute();
	try {
	    if (!lastState.equals(newState)) {
		view.applyColor(game.indexOfSelected());
	    }
	} catch (GameException be) {
	    throw be;
	}
    }

    // linkage management
    private static final Object[] cache = new Object[5];
    /**
     * Each slot is chosen by a key's top 18 bits; cache holds a String while unresolved and the
     * resolved Class, Field or Method afterwards, and a non-null names entry means that slot's
     * text is already decoded.
     */
    private static final String[] names = new String[5];
    /**
     * Reached only through getTable and setTable; the static initialiser puts in a five-element
     * array when it is still null.
     */
    private static String[] table;
    /**
     * Looks at fields declared by cls itself, requiring an exact name and an identical type;
     * returns the first match or null.
     */
    private static Field findDeclaredField(Class cls, String name, Class type) {

	for (Field f : cls.getDeclaredFields()) {
	    if (f.getName().equals(name)
		&& f.getType() == type) {
		return f;
	    }
	}
	return null;
    }
    /**
     * Requires the same name, an identical return type, the same parameter count and identical
     * parameter classes; parms is set to null to mark a mismatch so the outer loop moves on.
     * params must hold at least count entries.
     */
    private static Method findDeclaredMethod(Class cls, String name, Class r, int count, Class[] params) {
	for (Method m : cls.getDeclaredMethods()) {
	    if (!m.getName().equals(name)) {
		continue;
	    }
	    if (m.getReturnType() == r) {
		Class[] parms = m.getParameterTypes();
		if (parms.length != count) {
		    continue;
		}
		for (int i = 0; i < count; i++) {
		    if (parms[i] != params[i]) {
			parms = null;
			break;
		    }			
		}
		if (parms != null) {
		    return m;
		}
	    }
	}
	return null;
    }
    /**
     * Searches cls, then each interface depth-first in getInterfaces order; superclasses are not
     * searched here, since resolveField walks them.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
	Field f = null;
	f = findDeclaredField(cls, name, type);
	if (f != null) {
	    return f;
	}
	Class[] intrfs = cls.getInterfaces();
	if (intrfs != null) {
	    for (int ix = 0; ix < intrfs.length; ix++) {
		f = findFieldInHierarchy(intrfs[ix], name, type);
		if (f != null) {
		    return f;
		}
	    }
	}
	return null;
    }
    /**
     * Same search as findFieldInHierarchy, for methods matched by findDeclaredMethod.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class r, int count, Class[] params) {
	Method m = null;
	m = findDeclaredMethod(cls, name, r, count, params);
	if (m != null) {
	    return m;
	}
	Class[] intrfs = cls.getInterfaces();
	if (intrfs != null) {
	    for (int ix = 0; ix < intrfs.length; ix++) {
		m = findMethodInHierarchy(intrfs[ix], name, r, count, params);
		if (m != null) {
		    return m;
		}
	    }
	}
	return null;
    }

    // Target of the call sites: links the site to the resolved member, then invokes it once
    private static Object linkAndInvoke(java.lang.invoke.MethodHandles.Lookup caller,
	java.lang.invoke.MutableCallSite cs,
	String name,
	java.lang.invoke.MethodType type,
	Object[] args)
    {
	try {
	    // The last argument is the long key; createMethodHandle drops that trailing long, so the
	    // cast handle fits the site type. For a site typed (Object,int,long) args has length 3 and
	    // the key is args[2].
	    java.lang.invoke.MethodHandle mh = createMethodHandle(caller, cs, name, type,
		((Long) args[args.length - 1]).longValue());
	    // Retargeting means later calls go straight to the member handle; this first call spreads
	    // args into it.
	    cs.setTarget(MethodHandles.explicitCastArguments(mh, type));
	    return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
	} catch (Throwable e) {
	    throw rethrow(e);
	}
    }

    /**
     * The unchecked generic cast lets any Throwable, checked or not, leave without wrapping or a
     * throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
	throw (T) e;
    }

    private static java.lang.invoke.MethodHandle createMethodHandle(
	java.lang.invoke.MethodHandles.Lookup caller,
	java.lang.invoke.MutableCallSite cs,
	String name,
	java.lang.invoke.MethodType type,
	long index)
    {
	Field f = null;
	Method m = null;
	java.lang.invoke.MethodHandle mh = null;
	// the first character selects the kind of member access
	char ch = name.charAt(0);
	try {
	    // 'p' gives an instance getter, 'Q' an instance setter, char 248 a static getter and 'Z' a
	    // static setter, all on the resolved field's declaring class, name and type.
	    if (ch == 'p' || ch == 'Q' || ch == 248 || ch == 'Z') {
		f = resolveField(index);
		Class cls = f.getDeclaringClass();
		name = f.getName();
		Class t = f.getType();
		if (ch == 'p') {
		    mh = caller.findGetter(cls,	 name, t);
		} else if (ch == 'Q') {
		    mh = caller.findSetter(cls, name, t);
		} else if (ch == 248) {
		    mh = caller.findStaticGetter(cls, name, t);
		} else {
		    mh = caller.findStaticSetter(cls, name, t);
		}
	    } else {
		m = resolveMethod(index);
		Class cls = m.getDeclaringClass();
		name = m.getName();
		MethodType sig = MethodType.methodType(m.getReturnType(),
		    m.getParameterTypes());
		// 'I' gives a virtual handle, 'J' a static one, and any other character findSpecial with
		// the declaring class as the special caller.
		if (ch == 'I') {
		    mh = caller.findVirtual(cls, name, sig);
		} else if (ch == 'J') {
		    mh = caller.findStatic(cls, name, sig);
		} else {
		    mh = caller.findSpecial(cls, name, sig, cls);
		}
	    }
	    // Adds an ignored long at the site's last position; a member handle typed (Object)int
	    // under a site typed (Object,long) becomes (Object,long)int.
	    return MethodHandles.dropArguments(mh, type.parameterCount() - 1, 
		long.class);
	} catch (Exception e) {
	    // The message names the exception class, the member resolved so far or " null ", and the
	    // exception text; the original is not attached as a cause.
	    StringBuilder sb = new StringBuilder();
	    sb.append(e.getClass().getName())
		.append(" : ")
		.append(f != null ? f.toString() : (m != null ? m.toString() 
		    : " null "))
		.append(" : ")
		.append(e.toString());
			
	    throw new RuntimeException(sb.toString());
	}
    }
    /**
     * Decodes the slot, then, if it still holds a String, loads the class named by names and
     * caches it; later calls return the cached Class. Slot 1 starts as int.class, so forName is
     * skipped there.
     */
    private static Class resolveClass(long data) {
	Class cls = null;
	int hi = decodeEntry(data);
	Object entry = cache[hi];
	try {
	    if (entry instanceof String) {
		cls = Class.forName(names[hi]);
		cache[hi]= cls;
		return cls;
	    }
	} catch (Exception e) {
	    throw new RuntimeException(e.toString());
	}
	return (Class) cache[hi];
    }
    private static Field resolveField(long data) {
	Field field = null;
	int hi = decodeEntry(data);
	Object entry = cache[hi];
	if (entry instanceof String) {
	    String decoded = names[hi];
	    // The field entry is a base-36 declaring-class key, a char 8 separator, the field name,
	    // another separator and a base-36 type key, each key resolved through resolveClass.
	    int lastCh = decoded.indexOf(8);
	    Class declaringClass = resolveClass(Long.parseLong(decoded.substring(0, 
		lastCh), 36));
	    lastCh++;
	    int nextCh = decoded.indexOf(8, lastCh);
	    String name = decoded.substring(lastCh, nextCh);
	    nextCh++;
	    Class type = resolveClass(Long.parseLong(decoded.substring(nextCh), 36));
	    Class cls = declaringClass;
	    // At each superclass level the declared fields are checked first, then the interface
	    // trees; reaching java.lang.Object unmatched throws, and a null superclass falls back to
	    // the class resolved from a fixed key.
	    while (true) {
		field = findDeclaredField(cls, name, type);
		if (field != null) {
		    cache[hi] = field;
		    return field;
		}
		Class[] intrfs = cls.getInterfaces();
		if (intrfs != null) {
		    for (int ix = 0; ix < intrfs.length; ix++) {
			field = findFieldInHierarchy(intrfs[ix], 
			    name, type);
			if (field != null) {
			    cache[hi] = field;
			    return field;
			}
		    }
		}
		if (cls.getName().equals("java.lang.Object")) {
		    StringBuffer sb = new StringBuffer();
		    sb.append("NoSuchFieldException in ");
		    sb.append(declaringClass.getName()).append(' ')
			.append(type.getName()).append(' ').append(name);
		    throw new RuntimeException(sb.toString());
		} else {
		    cls = cls.getSuperclass();
		    if (cls == null) {
			cls = resolveClass(230994376906839L);
		    }
		}
	    }
	}
	return (Field) entry;
    }
    private static Method resolveMethod(long data) {
	Method m = null;
	int hi = decodeEntry(data);
	Object entry = cache[hi];
	if (entry instanceof String) {
	    String decoded = names[hi];
	    int lastCh = decoded.indexOf(8);
	    Class declaringClass = resolveClass(Long.parseLong(decoded.substring(0, 
		lastCh), 36));
	    lastCh++;
	    int nextCh = decoded.indexOf(8, lastCh);
	    String name = decoded.substring(lastCh, nextCh);
	    // Counts the separators after the one ending the name; each type key ends with a char 8,
	    // so two parameter keys plus a return key give len 3 and params length 2.
	    int len = -1;
	    int ch = nextCh;
	    do {
		len++;
		ch++;
	    } while ((ch = decoded.indexOf(8, ch)) > -1);
	    nextCh++;
	    // the last type in the list is the return type
	    Class[] params = new Class[len - 1];
	    Class returnType = null;
	    // Every key is resolved in turn; the last resolved one stays in returnType, while the
	    // earlier ones fill params.
	    for (int i = 0; i < len; i++) {
		ch = decoded.indexOf(8, nextCh);
		returnType = resolveClass(Long.parseLong(
		    decoded.substring(nextCh, ch), 36));
		if (i < params.length) {
		    params[i] = returnType;
		}
		nextCh = ch + 1;
	    }
	    int plen = params.length;
	    Class cls = declaringClass;
	    // The first pass checks declared methods up the superclass chain; the second, below,
	    // checks interface trees at each level, and both cache a hit in the slot.
	    while (true) {
		m = findDeclaredMethod(cls, name, 
		    returnType, plen, params);
		if (m != null) {
		    cache[hi]= m;
		    return m;
		}
		if (cls.getName().equals("java.lang.Object")) {
		    break;
		} else {
		    cls = cls.getSuperclass();
		    if (cls == null) {
			resolveClass(230994376906839L);
			break;
		    }
		}
	    }

	    cls = declaringClass;
	    while (true) {
		Class[] intrfs = cls.getInterfaces();
		if (intrfs != null) {
		    for (int ix = 0; ix < intrfs.length; ix++) {
			m = findMethodInHierarchy(intrfs[ix], name, 
			    returnType, plen, params);
			if (m != null) {
			    cache[hi]= m;
			    return m;
			}
		    }
		}
		if (cls.getName().equals("java.lang.Object")) {
		    break;
		} else {
		    cls = cls.getSuperclass();
		    if (cls == null) {
			cls = resolveClass(230994376906839L);
		    }
		}
	    }
	    // Reached only when neither pass matches; the message lists declaring class, return type,
	    // name and parameter classes.
	    StringBuffer sb = new StringBuffer();
	    sb.append("NoSuchMethodException in ");
	    sb.append(declaringClass.getName()).append(' ')
		.append(returnType.getName()).append(' ')
		.append(name).append('(');
	    for (int i = 0; i < plen; i++) {
		sb.append(params[i].getName());
		if (i + 1 < plen) {
		    sb.append(", ");
		}
	    }
	    sb.append(')');
	    throw new RuntimeException(sb.toString());
	}
	return (Method) entry;
    }

    public static String[] getTable() {
	return table;
    }
    public static void setTable(String[] content) {
	table = content;
    }
    // Decodes the name table entry selected by the key, once, into names[]
    private static int decodeEntry(long trap) {
	// Returns early when the text is already decoded or the slot no longer holds a String.
	int hi = (int) (trap >>> 46);
	if (names[hi] != null) {
	    return hi;
	}
	Object entry = cache[hi];
	if (!(entry instanceof String)) {
	    return hi;
	}
	String decoded = (String)entry;
	int i = 40;
	// Bits 42 to 47 form a selector that the fixed table maps to one offset; selector 63 has no
	// case and keeps the default.
	switch ((int) (trap >>> 42 & 63L)) {
	case 0: i = 17; break;
	case 1: i = 54; break;
	case 2: i = 51; break;
	case 3: i = 31; break;
	case 4: i = 32; break;
	case 5: i = 53; break;
	case 6: i = 37; break;
	case 7: i = 8; break;
	case 8: i = 6; break;
	case 9: i = 13; break;
	case 10: i = 24; break;
	case 11: i = 33; break;
	case 12: i = 61; break;
	case 13: i = 1; break;
	case 14: i = 58; break;
	case 15: i = 57; break;
	case 16: i = 39; break;
	case 17: i = 44; break;
	case 18: i = 43; break;
	case 19: i = 35; break;
	case 20: i = 0; break;
	case 21: i = 50; break;
	case 22: i = 20; break;
	case 23: i = 48; break;
	case 24: i = 7; break;
	case 25: i = 55; break;
	case 26: i = 63; break;
	case 27: i = 22; break;
	case 28: i = 15; break;
	case 29: i = 25; break;
	case 30: i = 38; break;
	case 31: i = 9; break;
	case 32: i = 2; break;
	case 33: i = 26; break;
	case 34: i = 21; break;
	case 35: i = 30; break;
	case 36: i = 5; break;
	case 37: i = 4; break;
	case 38: i = 28; break;
	case 39: i = 16; break;
	case 40: i = 23; break;
	case 41: i = 34; break;
	case 42: i = 12; break;
	case 43: i = 60; break;
	case 44: i = 62; break;
	case 45: i = 49; break;
	case 46: i = 41; break;
	case 47: i = 42; break;
	case 48: i = 18; break;
	case 49: i = 47; break;
	case 50: i = 46; break;
	case 51: i = 59; break;
	case 52: i = 11; break;
	case 53: i = 3; break;
	case 54: i = 19; break;
	case 55: i = 10; break;
	case 56: i = 36; break;
	case 57: i = 14; break;
	case 58: i = 29; break;
	case 59: i = 56; break;
	case 60: i = 27; break;
	case 61: i = 45; break;
	case 62: i = 52; break;
	}
	int xor = i;
	int[] key = new int[6];
	for (int ix = 0; ix < 6; ix++) {
	    // Six 7-bit groups are taken from bits 35 down to 0, most significant first, each minus
	    // the offset modulo 128; group 10 with offset 17 gives -7 + 128 = 121.
	    i = (int) (trap >>> 7 * (5 - ix) & 127L) - xor;
	    if (i < 0) {
		i += 128;
	    }
	    key[ix] = i;
	}
	char[] chars = decoded.toCharArray();
	for (int ix = 0; ix < chars.length; ix++) {
	    i = key[ix % key.length];
	    // A zero key ends the XOR at that position, leaving the remaining characters unchanged.
	    if (i == 0) {
		break;
	    }
	    chars[ix] ^= i;
	}
	names[hi] = new String(chars);
	return hi;
    }        
    /**
     * Matches linkAndInvoke's parameter list and its Object result.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
	Class<?>[] ptypes = { java.lang.invoke.MethodHandles.Lookup.class,
	    java.lang.invoke.MutableCallSite.class, String.class,
	    java.lang.invoke.MethodType.class, Object[].class };
	return java.lang.invoke.MethodType.methodType(Object.class,
	    ptypes);
    }
    /**
     * Cell 0 is filled lazily; a lookup failure is stored as a LinkageError that get rethrows on
     * this and every later call.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
	LinkageCell cell = LinkageCell.cells.get(0);
	if (cell == null) {
	    try {
		cell = LinkageCell.keep(0, MethodHandles.lookup()
		    .findStatic(PaletteView.class, "", 
		    bootstrapType()), null);
	    } catch (ReflectiveOperationException e) {
		cell = LinkageCell.keep(0, null, 
		    LinkageCell.failure(e));
	    } catch (LinkageError e) {
		cell = LinkageCell.keep(0, null, e);
	    }
	}
	return (MethodHandle)cell.get();
    }	
    /**
     * The (int,long)String type that bootstrapString's invokeExact requires.
     */
    private static java.lang.invoke.MethodType stringType() {
	Class<?>[] ptypes = { int.class, long.class };
	return java.lang.invoke.MethodType.methodType(String.class, ptypes);
    }
    /**
     * Cell 1 holds the call site made by the handle from bootstrapHandle2; site() checks its
     * target type against stringType, so the invokeExact with (int,long) matches.
     */
    private static String bootstrapString(int ix, long id) {
	LinkageCell cell = LinkageCell.cells.get(1);
	if (cell == null) {
	    try {
		cell = LinkageCell.keep(1, LinkageCell.site(bootstrapHandle2(),
		    MethodHandles.lookup(), "", stringType()), null);
	    } catch (LinkageError e) {
		cell = LinkageCell.keep(1, null, e);
	    }
	}
	try {
	    CallSite cs = (CallSite)cell.get();
	    return (String) cs.getTarget().invokeExact(ix, id);
	} catch (Throwable e) {
	    throw LinkageCell.pass(e);
	}
    }
    /**
     * Matches bootstrap's parameters and CallSite result.
     */
    private static java.lang.invoke.MethodType bootstrapType2() {
	Class<?>[] ptypes = { java.lang.invoke.MethodHandles.Lookup.class, 
	    String.class, java.lang.invoke.MethodType.class };
	return java.lang.invoke.MethodType.methodType(CallSite.class, ptypes);
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle2() {
	LinkageCell cell = LinkageCell.cells.get(2);
	if (cell == null) {
	    try {
		cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(PaletteView.class,
		    "", bootstrapType2()), null);
	    } catch (ReflectiveOperationException e) {
		cell = LinkageCell.keep(2, null, LinkageCell.failure(e));
	    } catch (LinkageError e) {
		cell = LinkageCell.keep(2, null, e);
	    }
	}
	return (MethodHandle)cell.get();
    }	

    /**
     * Holds either a value or a LinkageError, set once at construction.
     */
    private static final class LinkageCell {
	static final AtomicReferenceArray<LinkageCell> cells
	    = new AtomicReferenceArray<LinkageCell>(3);
	final Object value;
	final LinkageError throwable;

	LinkageCell(Object value, LinkageError throwable) {
	    this.value = value;
	    this.throwable = throwable;
	}
	/**
	 * compareAndSet keeps the first cell stored under races; the returned cell may be one stored
	 * by another thread.
	 */
	static LinkageCell keep(int index, Object value, LinkageError throwable) {
	    cells.compareAndSet(index, null, new LinkageCell(value, throwable));
	    return cells.get(index);
	}
	Object get() {
	    if (throwable != null) {
		throw throwable;
	    }
	    return value;
	}
	/**
	 * Requires a CallSite whose target type equals args[2]; Errors pass through unchanged and
	 * other throwables become a BootstrapMethodError.
	 */
	static Object site(java.lang.invoke.MethodHandle bsm, Object ... args) {
	    try {
		Object cs = bsm.invokeWithArguments(args);
		if (!(cs instanceof CallSite)) {
		    throw new ClassCastException();
		}
		if (!((CallSite)cs).getTarget().type().equals(args[2])) {
		    throw new WrongMethodTypeException();
		}
		return cs;
	    } catch (Error e) {
		throw e;
	    } catch (Throwable e) {
		throw new BootstrapMethodError(e);
	    }
	}	
	/**
	 * Runs bsm only when it takes at least two parameters and the first is a Lookup; identity over
	 * args[2] casts the result to that class.
	 */
	static Object constant(java.lang.invoke.MethodHandle bsm, Object ... args) {
	    try {
		if (bsm.type().parameterCount() >= 2
		    && bsm.type().parameterType(0)
		    == java.lang.invoke.MethodHandles.Lookup.class) {
		    Object value = bsm.invokeWithArguments(args);
		    return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(value);
		}
		throw new BootstrapMethodError();
	    } catch (Error e) {
		throw e;
	    } catch (Throwable e) {
		throw new BootstrapMethodError(e);
	    }
	}
	/**
	 * A LinkageError cause is returned as is; otherwise IllegalAccessException,
	 * NoSuchMethodException and NoSuchFieldException map to their matching errors, and anything
	 * else becomes an IncompatibleClassChangeError.
	 */
	static LinkageError failure(ReflectiveOperationException e) {
	    if (e.getCause() instanceof LinkageError) {
		return (LinkageError)e.getCause();
	    }
	    LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
	    if (e instanceof IllegalAccessException) {
		failure = new IllegalAccessError(e.getMessage());
	    }
	    if (e instanceof NoSuchMethodException) {
		failure = new NoSuchMethodError(e.getMessage());
	    }
	    if (e instanceof NoSuchFieldException) {
		failure = new NoSuchFieldError(e.getMessage());
	    }
	    failure.initCause(e.getCause() == null ? e : e.getCause());
	    return failure;
	}	
	/**
	 * Same unchecked rethrow as rethrow, for callers inside LinkageCell.
	 */
	static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
	    throw (T)e;
	}
    }
    static {
	// Slot 1 starts resolved as int.class with its names entry set, so decodeEntry returns at once
	// for it; the other four hold String entries, which mark them unresolved.
	Object[] entries = cache;
	entries[0] = "";
	entries[1] = int.class;
	names[1] = "java/lang/Integer";
	entries[2] = "";
	entries[3] = "";
	entries[4] = "";
	if (getTable() == null) {
	    setTable(new String[5]);
	}
    }

    /**
     * The initial target collects all arguments into an Object[] and calls the handle from
     * bootstrapHandle with caller, site, name and type prepended, matching linkAndInvoke's
     * parameters; explicitCastArguments adapts the Object result to the site type.
     */
    private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup caller,
	String dec, java.lang.invoke.MethodType type)
    {
	java.lang.invoke.MutableCallSite cs =
	    new java.lang.invoke.MutableCallSite(type);
	try {
	    java.lang.invoke.MethodHandle mh = bootstrapHandle();
	    java.lang.invoke.MethodHandle factory
		= mh.asCollector(Object[].class,
		type.parameterCount());
	    factory = MethodHandles.insertArguments(factory,
		0, caller, cs, dec, type);
	    cs.setTarget(MethodHandles.explicitCastArguments(factory, type));
	    return cs;
	} catch (Exception e) {
	    // The message carries the name and the site type, with the failure as the cause.
	    throw new RuntimeException("" + " : " + dec + " : " + type.toString(), e);
	}
    }				
				

}
