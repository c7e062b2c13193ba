/*
 * Builds a HUD panel from the settings' components, four labelled controls and a session
 * indicator, and fetches their label and tooltip text through lazily linked call sites. The
 * reflective helpers turn a numeric key into a slot index: decodeIndex decodes the slot's
 * descriptor into decodedNames, and resolveClass, resolveField and resolveMethod parse that
 * descriptor and overwrite the same cache slot with the resolved Class, Field or Method.
 * resolveHandle turns a resolved member into a method handle, and invokeLinked installs that
 * handle on a MutableCallSite and runs the first call itself. LinkCell keeps one linked handle or
 * call site per slot in a shared atomic array, so each slot is linked once and a recorded linkage
 * failure is rethrown on every later use.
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
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class HudPanel extends LabelPanel
{
	/**
	 * Decoded descriptor per slot, filled lazily by decodeIndex; a null entry means the slot has
	 * not been decoded yet. Slot 1 is set directly by initStrings and so skips decoding.
	 */
	private static final String[] decodedNames = new String[5];
	/**
	 * Each slot starts as a String (or a Class, as slot 1 does) and is replaced by the resolved
	 * Class, Field or Method; the resolvers test instanceof String to see whether resolution is
	 * still pending.
	 */
	private static final Object [] cache = new Object[5];

	static {
		// Must run before any resolve call, because decodeIndex and the resolvers read the slots
		// seeded here.
		initStrings();
	}
	
/**
 * Decodes the slot for the key, then searches the owner's own fields, its interfaces depth first,
 * and then each superclass in turn; the first field with an equal name and the identical type is
 * cached in the slot, so later calls return it directly.
 */
static private Field resolveField(long key)
{
	int index = decodeIndex(key);
	Object cached = cache[index];
	if (cached instanceof String) {
		// descriptor: owner class key, field name, field type key, separated by '\b'
		String desc= decodedNames[index];
		// Char 8 is the separator; if it is missing, indexOf returns -1 and substring throws.
		// Class keys are base-36 text, so "1z" parses to 1*36+35 = 71.
		int start=0,end=desc.indexOf(8);
		Class owner = resolveClass(Long.parseLong(desc.substring(start, end), 36));
		int nameStart = end + 1;
		int nameEnd = desc.indexOf(8, nameStart);
		String name = desc.substring(nameStart, nameEnd);
		start = nameEnd + 1;
		Class type = resolveClass(Long.parseLong(desc.substring(start), 36));
		Class current = owner;
		Field field;
		while (true) {
			field = findDeclaredField(current, name, type);
			if (field != null) {
				cache[index] = field;
				return (field);
			}
			Class[] interfaces = current.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					field = findFieldInInterfaces(interfaces[i], name, type);
					if (field != null) {
						cache[index] = field;
						return (field);
					}
				}
			}
			// java.lang.Object is searched for its own fields and interfaces before this stop
			// test, so the exception comes only after the whole chain has been tried.
			if (current.getName().equals("java.lang.Object")) {
				StringBuffer message = new StringBuffer();
				message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
				throw new RuntimeException(message.toString());
			}
			current = current.getSuperclass();
			// A null superclass (an interface owner, for example) switches the walk to the class
			// resolved from a fixed key, so the loop can still reach Object.
			if (current == null) {
				current = resolveClass(265181539850594L);
			}
		}
	}
	return ((Field)cached);
}


static private void initStrings()
{
	// Slots 0, 2, 3 and 4 hold Strings, so their first use goes through decodeIndex. Slot 1 holds
	// Integer.TYPE, a non-String, so resolveClass returns it without calling Class.forName.
	cache[0] = "";
	cache[1] = Integer.TYPE;
	decodedNames[1] = "java/lang/Integer";
	cache[2] = "";
	cache[3] = "";
	cache[4] = "";
}


/**
 * The last call argument is the boxed key. It stays in args for the spread call because the handle
 * from resolveHandle ends in a dropped long parameter. Any Throwable is rethrown unchanged through
 * rethrowUnchecked.
 */
static private Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args)
{
	try {
		MethodHandle handle = resolveHandle(lookup, site, kind, type, (Long)args[args.length - 1]);
		// setTarget requires the site's exact type, so explicitCastArguments adapts the member's
		// own types (receiver class, field or return type) to it; later calls then skip this
		// method.
		site.setTarget(MethodHandles.explicitCastArguments(handle, type));
		// asSpreader needs the handle's arity to equal args.length, which holds because the
		// dropped long lines up with the key in args.
		return ((Object)handle.asSpreader(Object[].class, args.length).invoke(args));
	} catch (Throwable t) {
		throw rethrowUnchecked(t);
	}
}


static private MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key)
{
	// the first character of the kind selects getter, setter, static getter, static setter or a method call
	int op = kind.charAt(0);
	Field f = null;
	Method m = null;
	try {
		MethodHandle handle;
		if (op == 0x61 || op == 0xCC || op == 0x66 || op == 0xD8) {
			f = resolveField(key);
			Class owner = f.getDeclaringClass();
			String name = f.getName();
			Class fieldType = f.getType();
			if (op == 0x61) {
				handle = lookup.findGetter(owner, name, fieldType);
			} else if (op == 0xCC) {
				handle = lookup.findSetter(owner, name, fieldType);
			} else if (op == 0x66) {
				handle = lookup.findStaticGetter(owner, name, fieldType);
			} else {
				handle = lookup.findStaticSetter(owner, name, fieldType);
			}
		} else {
			m = resolveMethod(key);
			Class owner = m.getDeclaringClass();
			String name = m.getName();
			MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
			if (op == 0xD5) {
				handle = lookup.findVirtual(owner, name, methodType);
			} else if (op == 0x4C) {
				handle = lookup.findStatic(owner, name, methodType);
			} else {
				handle = lookup.findSpecial(owner, name, methodType, owner);
			}
		}
		// Adds an ignored long at the site's last parameter position so the handle accepts the
		// trailing key. For a getter site of type (Object,long)Object, a getter (Owner)T becomes
		// (Owner,long)T.
		return (MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE));
	} catch (Exception e) {
		StringBuilder message = new StringBuilder();
		String exceptionName = e.getClass().getName();
		Object target;
		if (f!=null) {
			target = f.toString(); 
		} else if (m!=null) {
			target = m.toString();
		} else {
			target = " null ";
		}
		message.append(exceptionName).append(" : ").append(target).append(" : ").append(e.toString());
		throw new RuntimeException(message.toString());
	}
}


/**
 * Returns its argument so the caller can write throw passThrough(e) and rethrow the same
 * exception.
 */
static private GameException passThrough(GameException e)
{
	return (e);
}


/**
 * A String slot is loaded with Class.forName on its decoded name and cached. Failures are rethrown
 * as a RuntimeException carrying only the original exception's text.
 */
static private Class resolveClass(long key)
{
	int index = decodeIndex(key);
	Object cached = cache[index];
	try {
		if (cached instanceof String) {
			cached = Class.forName(decodedNames[index]);
			cache[index] = cached;
			return (((Class)cached));
		}
	} catch (Exception e) {
		throw new RuntimeException(e.toString());
	}
	return (((Class)cached));
}


public HudPanel()
{
	// The content is filled in add order: header, settings components, four controls, then the
	// indicator.
	super(Strings.get(604), 16, 16);
	setAutoSize(true);
	Preferences preferences = Client.instance.getServices().get(Preferences.class);
	Constraints constraints = new Constraints(0.0, 1.0, 5000, 1, new Margins(0, 2, 2, 2));
	getContent().setConstraints(constraints);
	getContent().add(Client.instance.getScreen().header.getComponent());
	Iterator iterator = (preferences.getSettings()).iterator();
	while (iterator.hasNext()) {
		Setting setter = (Setting)iterator.next();
		try {
			// Settings whose component is null are left out. GameException from getComponent is
			// rethrown unchanged.
			if (setter.getComponent() == null) {
				continue;
			}
		} catch (GameException e) {
			throw passThrough(e);
		}
		getContent().add(setter.getComponent());
	}
	// Each label and tooltip comes from its own string site, with ids 605 to 613 and one shared
	// key; each stringSiteN has a separate link slot.
	ShadowBox tickerBox = createControl(stringSite0(605, 308628861790146L));
	tickerBox.setTooltip(stringSite1(606, 308628861790146L));
	tickerBox.setAction(new EntityTicker(this));
	ShadowBox refreshBox = createControl(stringSite2(607, 308628861790146L));
	refreshBox.setTooltip(stringSite3(608, 308628861790146L));
	refreshBox.setAction(new RefreshCallback(this));
	ShadowBox layoutBox = createControl(stringSite4(609, 308628861790146L));
	layoutBox.setTooltip(stringSite5(610, 308628861790146L));
	layoutBox.setAction(new ComponentLayout(this, preferences));
	ShadowBox visibilityBox = createControl(stringSite6(611, 308628861790146L));
	visibilityBox.setTooltip(stringSite7(612, 308628861790146L));
	visibilityBox.setAction(new VisibilityToggler(this, preferences));
	Preferences prefs = Client.instance.getServices().get(Preferences.class);
	// The indicator's text listener gets this panel and the indicator itself through
	// SessionHandler.
	final ClientSession ind = new ClientSession(prefs);
	ind.setTitle(stringSite8(613, 308628861790146L));
	ind.getText().setScale(0.5);
	ind.setWidth(10.0);
	ind.setHeight(96.0);
	ind.getCaption().center();
	ind.getText().addListener(new SessionHandler(this, ind));
	getContent().add(tickerBox);
	getContent().add(refreshBox);
	getContent().add(layoutBox);
	getContent().add(visibilityBox);
	getContent().add(ind);
	
	setBackgroundVisible(true);
	getContent().setBackground(new Color(45, 45, 45, 255));
}


/**
 * Scans only fields declared on owner, not inherited ones, and returns the first with an equal
 * name and the identical type, or null.
 */
static private Field findDeclaredField(Class owner, String name, Class type)
{
	Field[] fields = owner.getDeclaredFields();
	int count = fields.length;
	Field f, field = null;
	int i = 0;
	while (i < count) {
		f = fields[i];
		if (f.getName().equals(name) && f.getType() == type) {
			field = f;
			break;
		}
		i++;
	}
	return (field);
}


/**
 * The site's first target collects all call arguments into an Object[] and calls handle1's handle
 * with lookup, site, name and type bound in front. explicitCastArguments adapts its Object return
 * to the site's type.
 */
static private CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
{
	MutableCallSite site = new MutableCallSite(type);
	try {
		site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(handle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
		return (site);
	} catch (Exception e) {
		throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
	}
}


/**
 * Checks owner's own fields, then recurses through its superinterfaces depth first in declaration
 * order; returns null when none match.
 */
static private Field findFieldInInterfaces(Class owner, String name, Class type)
{
	Field field = findDeclaredField(owner, name, type);
	if (field != null) {
		return (field);
	} else {
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				Field found = findFieldInInterfaces(interfaces[i], name, type);
				if (found != null) {
					return (found);
				}
			}
		}
		return (null);
	}
}


/**
 * A method matches on an equal name, the identical return type, count parameters and an identical
 * class at each position. The break leaves only the parameter loop, and the scan moves to the next
 * method. With count 0, the first name and return match is returned.
 */
static private Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] parameters)
{
	Method[] methods = owner.getDeclaredMethods();
	for (Method m : methods) {
		if (m.getName().equals(name) && m.getReturnType() == returnType) {
			Class[] types = m.getParameterTypes();
			if (types.length == count) {
				int i = 0;
				while (true) {
					if (i >= count) {
						return (m);
					}
					if (types[i] != parameters[i]) {
						break;
					}
					i++;
				}
			}
		}
	}
	return (null);
}


/**
 * Same depth-first interface walk as findFieldInInterfaces, but for methods.
 */
static private Method findMethodInInterfaces(Class owner, String name, Class returnType, int count, Class[] parameters)
{
	Method method = findDeclaredMethod(owner, name, returnType, count, parameters);
	if (method != null) {
		return (method);
	} else {
		Class[] interfaces = owner.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; ++i) {
				Method found = findMethodInInterfaces(interfaces[i], name, returnType, count, parameters);
				if (found != null) {
					return (found);
				}
			}
		}
		return (null);
	}
}


// The top bits of the key hold the slot index; the rest select and build the XOR mask for its descriptor.
static private int decodeIndex(long key)
{
	// The index is used directly on both arrays, so keys must carry an index below 5.
	int index = (int)(key >>> 46);
	// A decoded slot, or one whose cache holds a non-String, is returned with no further work.
	if (decodedNames[index] != null) {
		return (index);
	} else {
		Object cached = cache[index];
		if (!(cached instanceof String)) {
			return (index);
		} else {
			int shift;
			// Bits 42 to 47 pick one of 64 entries from a fixed shift table.
			switch ((int)(key >>> 42 & 63)) {
			case 0 :
				shift = 10;
				break;
			case 1 :
				shift = 48;
				break;
			case 2 :
				shift = 43;
				break;
			case 3 :
				shift = 22;
				break;
			case 4 :
				shift = 45;
				break;
			case 5 :
				shift = 58;
				break;
			case 6 :
				shift = 40;
				break;
			case 7 :
				shift = 29;
				break;
			case 8 :
				shift = 56;
				break;
			case 9 :
				shift = 53;
				break;
			case 10 :
				shift = 57;
				break;
			case 11 :
				shift = 49;
				break;
			case 12 :
				shift = 27;
				break;
			case 13 :
				shift = 11;
				break;
			case 14 :
				shift = 20;
				break;
			case 15 :
				shift = 3;
				break;
			case 16 :
				shift = 54;
				break;
			case 17 :
				shift = 35;
				break;
			case 18 :
				shift = 51;
				break;
			case 19 :
				shift = 18;
				break;
			case 20 :
				shift = 34;
				break;
			case 21 :
				shift = 2;
				break;
			case 22 :
				shift = 21;
				break;
			case 23 :
				shift = 55;
				break;
			case 24 :
				shift = 8;
				break;
			case 25 :
				shift = 50;
				break;
			case 26 :
				shift = 6;
				break;
			case 27 :
				shift = 16;
				break;
			case 28 :
				shift = 4;
				break;
			case 29 :
				shift = 39;
				break;
			case 30 :
				shift = 28;
				break;
			case 31 :
				shift = 60;
				break;
			case 32 :
				shift = 63;
				break;
			case 33 :
				shift = 32;
				break;
			case 34 :
				shift = 52;
				break;
			case 35 :
				shift = 24;
				break;
			case 36 :
				shift = 17;
				break;
			case 37 :
				shift = 42;
				break;
			case 38 :
				shift = 0;
				break;
			case 39 :
				shift = 25;
				break;
			case 40 :
				shift = 14;
				break;
			case 41 :
				shift = 13;
				break;
			case 42 :
				shift = 15;
				break;
			case 43 :
				shift = 5;
				break;
			case 44 :
				shift = 1;
				break;
			case 45 :
				shift = 61;
				break;
			case 46 :
				shift = 47;
				break;
			case 47 :
				shift = 7;
				break;
			case 48 :
				shift = 23;
				break;
			case 49 :
				shift = 31;
				break;
			case 50 :
				shift = 19;
				break;
			case 51 :
				shift = 12;
				break;
			case 52 :
				shift = 30;
				break;
			case 53 :
				shift = 33;
				break;
			case 54 :
				shift = 26;
				break;
			case 55 :
				shift = 62;
				break;
			case 56 :
				shift = 46;
				break;
			case 57 :
				shift = 38;
				break;
			case 58 :
				shift = 44;
				break;
			case 59 :
				shift = 41;
				break;
			case 60 :
				shift = 59;
				break;
			case 61 :
				shift = 36;
				break;
			case 62 :
				shift = 37;
				break;
			default :
				shift = 9;
			}
			int[] mask = new int[6];
			for (int i = 0; i < 6; ++i) {
				// The low 42 bits give six 7-bit groups, taken from the highest group first. Each
				// group minus the shift wraps modulo 128: a group of 5 with shift 10 gives -5,
				// then 123.
				int value = (int)(key >>> 7 * (5 - i) & 127) - shift;
				if (value < 0) {
					value += 128;
				}
				mask[i] = value;
			}
			char[] chars = ((String)cached).toCharArray();
			for (int i = 0; i < chars.length; ++i) {
				// The six mask values repeat every six chars.
				int k = mask[i % mask.length];
				// A zero mask value ends the pass and leaves the remaining chars unchanged.
				if (k == 0) {
					break;
				}
				chars[i] = (char)(chars[i] ^ k);
			}
			// Storing the result makes later calls for this slot return early at the null check.
			decodedNames[index] = new String(chars);
			return (index);
		}
	}
}


/**
 * Resolves a method from the slot's descriptor and caches it. The search tries declared methods up
 * the superclass chain first, then interfaces, and throws RuntimeException with the full signature
 * if nothing matches.
 */
static private Method resolveMethod(long key)
{
	int index = decodeIndex(key);
	Object cached = cache[index];
	if (cached instanceof String) {
		// descriptor: owner class key, method name, parameter type keys, return type key, separated by '\b'
		String desc = decodedNames[index];
		int end = desc.indexOf(8);
		Class owner = resolveClass(Long.parseLong(desc.substring(0, end), 36));
		int nameStart = end + 1;
		int nameEnd = desc.indexOf(8, nameStart);
		String name = desc.substring(nameStart, nameEnd);
		int typeCount = -1;
		int pos = nameEnd;
		// Counts the separators after the name. Each type key, the last included, must end with a
		// separator, so after the name "A\bB\b" gives typeCount 2: one parameter A and the return
		// type B.
		do {
			++typeCount;
			++pos;
		} while ((pos = (desc.indexOf(8, pos))) > -1);
		// the last type read is the return type
		Class returnType = null;
		// The descriptor must hold at least the return type key, or typeCount - 1 is negative and
		// the array creation throws.
		Class[] parameters = new Class[typeCount - 1];
		int start = nameEnd + 1;
		for (int i = 0; i < typeCount; ++i) {
			end = desc.indexOf(8, start);
			returnType = resolveClass(Long.parseLong(desc.substring(start, end), 36));
			if (i < parameters.length) {
				parameters[i] = returnType;
			}
			start = end + 1;
		}
		Class current = owner;
		Method method;
		// This first pass checks only declared methods, so a class method wins over an interface
		// one.
		while (true) {
			method = findDeclaredMethod(current, name, returnType, parameters.length, parameters);
			if (method != null) {
				cache[index] = method;
				return (method);
			}
			if (current.getName().equals("java.lang.Object")) {
				break;
			}
			if ((current = current.getSuperclass()) == null) {
				resolveClass(265181539850594L);
				break;
			}
		}
		// The second pass checks the interfaces of owner and then of each superclass, up to and
		// including Object.
		Class search = owner; 
		while (true) {
			Class[] interfaces = search.getInterfaces();
			if (interfaces != null) {
				for (int i = 0; i < interfaces.length; ++i) {
					method = findMethodInInterfaces(interfaces[i], name, returnType, parameters.length, parameters);
					if (method != null) {
						cache[index] = method;
						return (method);
					}
				}
			}
			if (search.getName().equals("java.lang.Object")) {
				break;
			}
			if ((search = search.getSuperclass()) == null) {
				// A null superclass switches the search to the class resolved from the fixed key,
				// so the loop can still reach Object and stop.
				search = resolveClass(265181539850594L);
			}
		}
		StringBuffer message = new StringBuffer();
		message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
		int i = 0;
		while (i < parameters.length) {
			message.append(parameters[i].getName());
			if (++i < parameters.length) {
				message.append(", ");
			}
		}
		message.append(')');
		throw new RuntimeException(message.toString());
	}
	return ((Method)cached);
}


/**
 * Makes a ShadowBox with the label left-aligned, text scale 0.75, overall scale 0.5, the inherited
 * style, top margin 2, width 10, height 80 and a translucent grey background.
 */
private ShadowBox createControl(String label)
{
	int heightM = 80;
	ShadowBox box = new ShadowBox(label, true);
	box.getText().setAlignment(Alignment.LEFT);
	box.setScale(0.5);
	box.setStyle(style);
	box.getText().setScale(0.75);
	((Constraints)box.getLayoutConstraints()).getMargins().top = 2;
	box.setWidth(10.0);
	box.setHeight(heightM);
	box.setBackground(new Color(128, 128, 128, 32));
	return (box);
}


/**
 * The cast to T is erased, so any Throwable, checked ones included, is thrown unchanged without
 * being declared; the return type lets callers write throw.
 */
static private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
{
	throw (T)thrown;
}


static private String stringSite0(int id, long key)
{
	// On first use, a call site is built from handle0's handle with a fresh lookup, a name and
	// type1, and kept in slot 0. A LinkageError is kept instead, so every later call rethrows it.
	LinkCell linked = LinkCell.cells.get(0);
	if (linked == null) {
		try {
			linked = LinkCell.keep(0, LinkCell.site(handle0(), MethodHandles.lookup(), "", type1()), null);
		} catch (LinkageError error) {
			linked = LinkCell.keep(0, null, error);
		}
	}
	try {
		// invokeExact needs the call shape (int,long)String to match the site's type exactly;
		// LinkCell.site has already checked that the target type equals type1.
		return ((String)((CallSite)linked.get()).getTarget().invokeExact(id, key));
	} catch (Throwable t) {
		throw LinkCell.pass(t);
	}
}


static private MethodHandle handle0()
{
	// Slot 1 holds a static HudPanel handle of type0's shape. A reflective failure is stored as
	// the matching LinkageError.
	LinkCell cell = LinkCell.cells.get(1);
	if (cell == null) {
		try {
			cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(HudPanel.class, "", type0()), null);
		} catch (ReflectiveOperationException error) {
			cell = LinkCell.keep(1, null, LinkCell.failure(error));
		} catch (LinkageError error) {
			cell = LinkCell.keep(1, null, error);
		}
	}
	return (((MethodHandle)cell.get()));
}


static private MethodType type0()
{
	// Shape (Lookup, String, MethodType) returning CallSite, the same as bootstrap's parameters
	// and result.
	Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
	return (MethodType.methodType(CallSite.class, parameters));
}


static private MethodType type1()
{
	// (int, long) returning String, the type every stringSite call uses.
	Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
	return (MethodType.methodType(String.class, parameters));
}


static private String stringSite1(int id, long key)
{
	// Same linking as stringSite0, in slot 2.
	LinkCell linked = LinkCell.cells.get(2);
	if (linked == null) {
		try {
			linked = LinkCell.keep(2, LinkCell.site(handle0(), MethodHandles.lookup(), "", type1()), null);
		} catch (LinkageError error) {
			linked = LinkCell.keep(2, null, error);
		}
	}
	try {
		return ((String)((CallSite)linked.get()).getTarget().invokeExact(id, key));
	} catch (Throwable t) {
		throw LinkCell.pass(t);
	}
}


static private String stringSite2(int id, long key)
{
	// Same linking as stringSite0, in slot 3.
	LinkCell linked = LinkCell.cells.get(3);
	if (linked == null) {
		try {
			linked = LinkCell.keep(3, LinkCell.site(handle0(), MethodHandles.lookup(), "", type1()), null);
		} catch (LinkageError error) {
			linked = LinkCell.keep(3, null, error);
		}
	}
	try {
		return ((String)((CallSite)linked.get()).getTarget().invokeExact(id, key));
	} catch (Throwable t) {
		throw LinkCell.pass(t);
	}
}


static private String stringSite3(int id, long key)
{
	// Same linking as stringSite0, in slot 4.
	LinkCell linked = LinkCell.cells.get(4);
	if (linked == null) {
		try {
			linked = LinkCell.keep(4, LinkCell.site(handle0(), MethodHandles.lookup(), "", type1()), null);
		} catch (LinkageError error) {
			linked = LinkCell.keep(4, null, error);
		}
	}
	try {
		return ((String)((CallSite)linked.get()).getTarget().invokeExact(id, key));
	} catch (Throwable t) {
		throw LinkCell.pass(t);
	}
}


static private String stringSite4(int id, long key)
{
	// Same linking as stringSite0, in slot 5.
	LinkCell linked = LinkCell.cells.get(5);
	if (linked == null) {
		try {
			linked = LinkCell.keep(5, LinkCell.site(handle0(), MethodHandles.lookup(), "", type1()), null);
		} catch (LinkageError error) {
			linked = LinkCell.keep(5, null, error);
		}
	}
	try {
		return ((String)((CallSite)linked.get()).getTarget().invokeExact(id, key));
	} catch (Throwable t) {
		throw LinkCell.pass(t);
	}
}


static private String stringSite5(int id, long key)
{
	// Same linking as stringSite0, in slot 6.
	LinkCell linked = LinkCell.cells.get(6);
	if (linked == null) {
		try {
			linked = LinkCell.keep(6, LinkCell.site(handle0(), MethodHandles.lookup(), "", type1()), null);
		} catch (LinkageError error) {
			linked = LinkCell.keep(6, null, error);
		}
	}
	try {
		return ((String)((CallSite)linked.get()).getTarget().invokeExact(id, key));
	} catch (Throwable t) {
		throw LinkCell.pass(t);
	}
}


static private String stringSite6(int id, long key)
{
	// Same linking as stringSite0, in slot 7.
	LinkCell linked = LinkCell.cells.get(7);
	if (linked == null) {
		try {
			linked = LinkCell.keep(7, LinkCell.site(handle0(), MethodHandles.lookup(), "", type1()), null);
		} catch (LinkageError error) {
			linked = LinkCell.keep(7, null, error);
		}
	}
	try {
		return ((String)((CallSite)linked.get()).getTarget().invokeExact(id, key));
	} catch (Throwable t) {
		throw LinkCell.pass(t);
	}
}


static private String stringSite7(int id, long key)
{
	// Same linking as stringSite0, in slot 8.
	LinkCell linked = LinkCell.cells.get(8);
	if (linked == null) {
		try {
			linked = LinkCell.keep(8, LinkCell.site(handle0(), MethodHandles.lookup(), "", type1()), null);
		} catch (LinkageError error) {
			linked = LinkCell.keep(8, null, error);
		}
	}
	try {
		return ((String)((CallSite)linked.get()).getTarget().invokeExact(id, key));
	} catch (Throwable t) {
		throw LinkCell.pass(t);
	}
}


static private String stringSite8(int id, long key)
{
	// Same linking as stringSite0, in slot 9.
	LinkCell linked = LinkCell.cells.get(9);
	if (linked == null) {
		try {
			linked = LinkCell.keep(9, LinkCell.site(handle0(), MethodHandles.lookup(), "", type1()), null);
		} catch (LinkageError error) {
			linked = LinkCell.keep(9, null, error);
		}
	}
	try {
		return ((String)((CallSite)linked.get()).getTarget().invokeExact(id, key));
	} catch (Throwable t) {
		throw LinkCell.pass(t);
	}
}


static private MethodHandle handle1()
{
	// Slot 10 holds a static HudPanel handle whose type2 shape matches invokeLinked's parameters
	// and return.
	LinkCell cell = LinkCell.cells.get(10);
	if (cell == null) {
		try {
			cell = LinkCell.keep(10, MethodHandles.lookup().findStatic(HudPanel.class, "", type2()), null);
		} catch (ReflectiveOperationException error) {
			cell = LinkCell.keep(10, null, LinkCell.failure(error));
		} catch (LinkageError error) {
			cell = LinkCell.keep(10, null, error);
		}
	}
	return (((MethodHandle)cell.get()));
}


static private MethodType type2()
{
	// Parameters (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object.
	Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
	return (MethodType.methodType(Object.class, parameters));
}

private static final class LinkCell {
	/**
	 * Eleven slots: 0 and 2 to 9 for the string sites, 1 for handle0 and 10 for handle1.
	 */
	static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(
			11);

	final Object value;

	final LinkageError error;

	LinkCell(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}

	static LinkCell keep(int cell, Object value, LinkageError error) {
		// compareAndSet against null means the first writer wins a race. The stored cell is
		// returned, so every thread ends up using the same value or error.
		cells.compareAndSet(cell, null, new LinkCell(value, error));
		return cells.get(cell);
	}

	Object get() {
		// A recorded failure is rethrown on every access rather than linking again.
		if (this.error != null) {
			throw this.error;
		}
		return this.value;
	}

	static Object site(MethodHandle bootstrap, Object... arguments) {
		try {
			Object made = bootstrap.invokeWithArguments(arguments);
			if (!(made instanceof CallSite)) {
				throw new ClassCastException();
			}
			// arguments[2] is the requested type; a site whose target has any other type is
			// rejected.
			if (!((CallSite) made).getTarget().type()
					.equals(arguments[2])) {
				throw new WrongMethodTypeException();
			}
			return made;
		} catch (Error error) {
			throw error;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

	static Object constant(MethodHandle bootstrap, Object... arguments) {
		try {
			if (bootstrap.type().parameterCount() < 2
					|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
				throw new BootstrapMethodError();
			}
			// Passing the result through identity of the class in arguments[2] converts it to that
			// type, or fails.
			return MethodHandles.identity((Class<?>) arguments[2]).invoke(
					bootstrap.invokeWithArguments(arguments));
		} catch (Error error) {
			throw error;
		} catch (Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}

	static LinkageError failure(ReflectiveOperationException thrown) {
		// A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is the
		// default, replaced by the matching error for access, missing-method or missing-field
		// exceptions.
		if (thrown.getCause() instanceof LinkageError) {
			return (LinkageError) thrown.getCause();
		}
		LinkageError error = new IncompatibleClassChangeError(
				thrown.getMessage());
		if (thrown instanceof IllegalAccessException) {
			error = new IllegalAccessError(
					thrown.getMessage());
		}
		if (thrown instanceof NoSuchMethodException) {
			error = new NoSuchMethodError(
					thrown.getMessage());
		}
		if (thrown instanceof NoSuchFieldException) {
			error = new NoSuchFieldError(
					thrown.getMessage());
		}
		// The cause is kept so the reflective detail stays in the stack trace.
		error.initCause(thrown.getCause() == null ? thrown
				: thrown.getCause());
		return error;
	}

	/**
	 * Throws the argument unchanged through an erased cast, like rethrowUnchecked.
	 */
	static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
}
