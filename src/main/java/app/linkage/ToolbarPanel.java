/*
 * Shows a model's name as a title row with up to three small square buttons, and holds static code
 * that turns long keys into cached reflective classes, fields and methods and links them through
 * method handles. The constructor builds three LabelWidget2 buttons whose actions share the panel
 * and the model, and layoutItems places them right to left. The two extra buttons are placed only
 * while the model is dirty. Button texts come from decodeString0 to decodeString5, each of which
 * links its own call site once and caches it in a Linkage cell. handleCache and decodedNames are
 * shared static tables: decodeIndex fills a slot's descriptor, and resolveClass, resolveField or
 * resolveMethod then replace the slot's placeholder with the resolved object.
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

public class ToolbarPanel extends ClickHandler2 {

	/**
	 * Source of the title text and the dirty flag read on every layout pass; the first two button
	 * actions also receive it.
	 */
	private SyncRecord model;

	/**
	 * Only topBar is positioned in every layout pass; middleBar and bottomBar are placed only in
	 * the dirty branch.
	 */
	private LabelWidget2 topBar;
	private LabelWidget2 middleBar;
	private LabelWidget2 bottomBar;

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onDetach() {
	}

	/**
	 * Each decodeString call links and caches its call site the first time it runs, so the first
	 * constructor call does the linking work for all six texts.
	 */
	public ToolbarPanel(SyncRecord model) {
		super();

		// Every text call passes the same long and an int that grows by one per call (3187 to
		// 3192); the pair selects the text.
		this.topBar = new LabelWidget2(decodeString0(3187, 306775346570991L), 0.75);
		this.middleBar = new LabelWidget2(decodeString1(3188, 306775346570991L), 0.8);
		this.bottomBar = new LabelWidget2(decodeString2(3189, 306775346570991L), 0.8);
		this.model = model;

		topBar.setAction(new ItemAction(this, model));
		topBar.setLabel(decodeString3(3190, 306775346570991L));

		middleBar.setAction(new CallSiteLinker20(this, model));
		middleBar.setLabel(decodeString4(3191, 306775346570991L));

		bottomBar.setAction(new HoverAction(this));
		bottomBar.setLabel(decodeString5(3192, 306775346570991L));

		// Children are added only after their actions and labels are set.
		this.addChildren(topBar, middleBar, bottomBar);
	}

	public SyncRecord getModel() {
		return model;
	}

	@Override
	public void layoutItems() {
		// render title
		TextRenderer3 textRenderer = getTextRenderer(0.85);
		// The width is measured with the same 0.85 renderer that draws the text.
		double textWidth = textRenderer.getWidth(this.model.getName7());
		// center text
		double textX = this.getPosX() + 5 + 7;
		// The vertical offset subtracts half the text width; for example, posY 0 and textWidth 40
		// give textY = 0 + 9 - 20 = -11.
		double textY = this.getPosY() + 9 - textWidth / 2;

		// draw title
		GlShapes.drawRect(this.getPosX() + 5 + 1, this.getPosY() + 1, this.getHeight() - 10 - 2, this.getWidth() - 2, Palette.titleBackground);
		textRenderer.drawCenteredColoredText(this.model.getName7(), textX, textY, Palette.titleText);

		// set color based on dirty
		{
			// The first button sits 18 in from the far edge; with posX 0 and height 110, buttonX
			// is 92. buttonY centres an 8-unit button: width 18 gives 9 - 4 = 5.
			double buttonX = this.getPosX() + this.getHeight() - 10 - 8;
			double buttonY = this.getPosY() + this.getWidth() / 2 - 8 / 2;
			// The colour is picked again on each pass, so topBar follows the current dirty state.
			Color color = this.model.isDirty() ? Palette.dirtyButton : Palette.cleanButton;
			this.topBar.setFillColor2(color);
			this.topBar.setHeight(8);
			this.topBar.setWidth(8);
			this.topBar.setPosX(buttonX);
			this.topBar.setPosY(buttonY);
			
			if (this.model.isDirty()) {
				// Each further button moves left by a gap of 5 plus the previous button's height
				// of 8, so from 92 the next ones land at 79 and then 66.
				buttonX -= 5 + this.topBar.getHeight();
				this.middleBar.setHeight(8);
				this.middleBar.setWidth(8);
				this.middleBar.setPosX(buttonX);
				this.middleBar.setPosY(buttonY);

				buttonX -= 5 + this.middleBar.getHeight();
				this.bottomBar.setHeight(8);
				this.bottomBar.setWidth(8);
				this.bottomBar.setPosX(buttonX);
				this.bottomBar.setPosY(buttonY);
			} else {
				// In the clean case the two buttons are disabled but not moved; they keep the
				// position from the last dirty layout.
				this.middleBar.setEnabled(false);
				this.bottomBar.setEnabled(false);
			}
		}
	}

	@Override
	public double getRowHeight() {
		// The row height is fixed at 18, and the preferred width below is fixed at 110.
		return 18;
	}

	@Override
	public double getPreferredWidth() {
		return 110;
	}
	/**
	 * Per-slot cache: a slot starts as a String placeholder or a Class and becomes the resolved
	 * Class, Field or Method after its first lookup.
	 */
	private static final Object[] handleCache = new Object[5];

	/**
	 * Decoded descriptor per slot; a non-null entry tells decodeIndex the slot needs no decoding.
	 */
	private static final String[] decodedNames = new String[5];

	/**
	 * Slot 1 holds int.class directly with its descriptor already set, so resolveClass returns it
	 * without loading anything.
	 */
	private static void initTables() {
		Object[] cache = handleCache;

		cache[0] = "";
		cache[1] = int.class;
		String s = "java/lang/Integer";
		decodedNames[1] = s;

		cache[2] = "";

		cache[3] = "";

		cache[4] = "";

	}

	static {
		// Runs once during class initialisation, before any resolver can read the tables.
		initTables();
	}

	/**
	 * Maps the key to a slot, loads the class named by that slot's descriptor on first use and
	 * stores the Class, so later calls skip Class.forName. A load failure is rethrown as a
	 * RuntimeException that carries only the message text.
	 */
	private static Class resolveClass(long key)
	{
		int i = decodeIndex(key);
		Object obj = handleCache[i];
		try
		{
			if (obj instanceof String)
			{
				Class cls = Class.forName(decodedNames[i]);
				handleCache[i] = cls;
				return cls;
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e.toString());
		}
		return (Class)obj;
	}

	/**
	 * The descriptor is an owner key in base 36, the character 8, the field name, the character 8,
	 * and then a type key in base 36; both keys are resolved through resolveClass.
	 */
	private static Field resolveField(long key)
	{
		int i = decodeIndex(key);
		Object obj = handleCache[i];
		if (obj instanceof String)
		{
			Class ownerClass = null;
			String name;
			Class type;
			{
				String s = decodedNames[i];
				int j = s.indexOf(8);
				// The key text is parsed in base 36; for example, "1z" gives 1 * 36 + 35 = 71.
				long encodedOwner = Long.parseLong(s.substring(0, j), 36);
				ownerClass = resolveClass(encodedOwner);
				j++;
				int k = s.indexOf(8, j);
				name = s.substring(j, k);
				long encodedType = Long.parseLong(s.substring(k + 1), 36);
				type = resolveClass(encodedType);
			}
			// traverse class and parent class
			Class cls = ownerClass;
			Field f;
			do
			{
				f = findDeclaredField(cls, name, type);
				if (f != null)
				{
					handleCache[i] = f;
					return f;
				}

				// the field may also be declared in a superinterface
				Class[] interfaces = cls.getInterfaces();
				if (interfaces != null)
				{
					for (int j = 0; j < interfaces.length; j++)
					{
						Class inf = interfaces[j];
						f = findInheritedField(inf, name, type);
						if (f != null)
						{
							handleCache[i] = f;
							return f;
						}
					}
				}

				// This check comes after the search, so Object's own fields and interfaces are
				// still examined before the loop stops.
				if (cls.getName().equals("java.lang.Object"))
				{
					break;
				}
				cls = cls.getSuperclass();
				// A null superclass (as for an interface) is replaced by the class resolved from a
				// fixed key, and the walk continues from there.
				if (cls == null)
				{
					cls = resolveClass(263152058637789L);
				}
			} while(true);
			// Reached only when no class or interface in the walk has a field with that exact name
			// and type.
			StringBuffer buff = new StringBuffer();
			buff.append("NoSuchFieldException").append(" in ").append(ownerClass.getName()).append(' ').append(type.getName()).append(' ').append(name);
			throw new RuntimeException(buff.toString());
		}
		else
		{
			return (Field)obj;
		}
	}

	/**
	 * The descriptor is an owner key, the character 8, the method name, and then type keys in base
	 * 36, each ending with the character 8; the last key is the return type.
	 */
	private static Method resolveMethod(long key)
	{
		int i = decodeIndex(key);
		Object obj = handleCache[i];
		if (obj instanceof String)
		{
			Class ownerClass = null;
			String name = null;
			Class retClass = null;
			int paramCount = 0;
			Class[] paramTypes = null;
			{
				// decode data from string
				String s = decodedNames[i];
				int j = s.indexOf(8);
				ownerClass = resolveClass(Long.parseLong(s.substring(0, j), 36));
				j++;
				int k = s.indexOf(8, j);
				name = s.substring(j, k);
				// count the encoded type entries
				int p = -1;
				int q = k;
				do
				{
					p++;
					q++;
				} while ((q = s.indexOf(8, q)) > -1);
				paramCount = p - 1;
				paramTypes = new Class[paramCount];
				q = k + 1;
				// decode param types followed by the return type
				for (int x = 0; x < p; x++)
				{
					k = s.indexOf(8, q);
					retClass = resolveClass(Long.parseLong(s.substring(q, k), 36));
					if (x < paramCount)
						paramTypes[x] = retClass;
					q = k + 1;
				}
			}
			// traverse class and parent class
			Method m;
			Class cls = ownerClass;
			// The first pass checks only declared methods along the superclass chain, so a class's
			// own method is found before any interface method.
			do
			{
				// search current class
				m = findDeclaredMethod(cls, name, retClass, paramCount, paramTypes);
				if (m != null)
				{
					handleCache[i] = m;
					return m;
				}

				if (cls.getName().equals("java.lang.Object"))
				{
					break;
				}
				cls = cls.getSuperclass();
				// Here the class resolved from the fixed key is discarded and the first pass ends.
				if (cls == null)
				{
					resolveClass(263152058637789L);
					break;
				}
			} while(true);
			// search interfaces
			cls = ownerClass;
			// The second pass searches the interfaces of each class in the chain, recursing into
			// superinterfaces.
			do
			{
				Class[] interfaces = cls.getInterfaces();
				if (interfaces != null)
				{
					for (int j = 0; j < interfaces.length; j++)
					{
						Class inf = interfaces[j];
						m = findInheritedMethod(inf, name, retClass, paramCount, paramTypes);
						if (m != null)
						{
							handleCache[i] = m;
							return m;
						}
					}
				}

				if (cls.getName().equals("java.lang.Object"))
				{
					break;
				}
				cls = cls.getSuperclass();
				if (cls == null)
				{
					cls = resolveClass(263152058637789L);
				}
			} while(true);
			// The message lists the owner, the return type, the name and the parameter type names,
			// separated by commas.
			StringBuffer buff = new StringBuffer();
			buff.append("NoSuchMethodException").append(" in ").append(ownerClass.getName()).append(' ').append(retClass.getName()).append(' ').append(name).append('(');
			for (int x = 0; x < paramCount; x++)
			{
				buff.append(paramTypes[x].getName());

				if (x + 1 < paramCount)
					buff.append(", ");
			}
			buff.append(')');
			throw new RuntimeException(buff.toString());
		}
		else
		{
			return (Method)obj;
		}
	}

	/**
	 * Depth-first search through an interface and its superinterfaces; the first match in
	 * getInterfaces order wins.
	 */
	private static Field findInheritedField(Class cls, String name, Class type)
	{
		Field f = findDeclaredField(cls, name, type);
		if (f != null)
		{
			return f;
		}

		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				Class inf = interfaces[i];
				f = findInheritedField(inf, name, type);
				if (f != null)
				{
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Only fields declared directly by cls are checked, and the type must be the identical Class
	 * object.
	 */
	private static Field findDeclaredField(Class cls, String name, Class type)
	{
		Field[] fields = cls.getDeclaredFields();
		for (Field f : fields)
		{
			if (f.getName().equals(name) && f.getType() == type)
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * Same depth-first order as findInheritedField, but it matches methods by name, return type
	 * and parameters.
	 */
	private static Method findInheritedMethod(Class cls, String name, Class retType, int paramCount, Class[] paramType)
	{
		Method m = findDeclaredMethod(cls, name, retType, paramCount, paramType);
		if (m != null)
		{
			return m;
		}

		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null)
		{
			for (int i = 0; i < interfaces.length; i++)
			{
				Class inf = interfaces[i];
				m = findInheritedMethod(inf, name, retType, paramCount, paramType);
				if (m != null)
				{
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * A method matches when its name is equal, its return type is the identical Class, and its
	 * parameter types are the identical Class objects in the same order and number.
	 */
	private static Method findDeclaredMethod(Class cls, String name, Class retType, int paramCount, Class[] paramType)
	{
		Method[] methods = cls.getDeclaredMethods();
		for (Method m : methods)
		{
			if (m.getName().equals(name) && m.getReturnType() == retType)
			{
				Class[] params = m.getParameterTypes();
				if (params.length == paramCount)
				{
					boolean match = true;
					for (int i = 0; i < paramCount; i++)
					{
						if (params[i] != paramType[i])
						{
							match = false;
							break;
						}
					}
					if (match)
					{
						return m;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The slot index is key >>> 46; for example, key 1L << 46 selects slot 1. On first use, a
	 * placeholder String in the slot is decoded and the result stored in decodedNames.
	 */
	private static int decodeIndex(long key)
	{
		int i = (int)(key >>> 46);
		// A slot that is already decoded returns at once, so decoding happens once per slot when
		// calls are sequential.
		if (decodedNames[i] != null)
		{
			return i;
		}
		Object obj = handleCache[i];
		if (obj instanceof String)
		{
			int v0 = 0;
			// Bits 42 to 47 of the key pick the offset v0 from the fixed switch table below.
			int indexBase = (int)((key >>> 42) & 0x003f);
			switch(indexBase)
			{
			case 0: v0 = 16; break;
			case 1: v0 = 7; break;
			case 2: v0 = 48; break;
			case 3: v0 = 60; break;
			case 4: v0 = 21; break;
			case 5: v0 = 9; break;
			case 6: v0 = 4; break;
			case 7: v0 = 12; break;
			case 8: v0 = 29; break;
			case 9: v0 = 43; break;
			case 10: v0 = 46; break;
			case 11: v0 = 3; break;
			case 12: v0 = 20; break;
			case 13: v0 = 58; break;
			case 14: v0 = 14; break;
			case 15: v0 = 59; break;
			case 16: v0 = 62; break;
			case 17: v0 = 51; break;
			case 18: v0 = 25; break;
			case 19: v0 = 19; break;
			case 20: v0 = 13; break;
			case 21: v0 = 23; break;
			case 22: v0 = 28; break;
			case 23: v0 = 31; break;
			case 24: v0 = 26; break;
			case 25: v0 = 32; break;
			case 26: v0 = 63; break;
			case 27: v0 = 50; break;
			case 28: v0 = 57; break;
			case 29: v0 = 49; break;
			case 30: v0 = 35; break;
			case 31: v0 = 37; break;
			case 32: v0 = 0; break;
			case 33: v0 = 47; break;
			case 34: v0 = 39; break;
			case 35: v0 = 18; break;
			case 36: v0 = 8; break;
			case 37: v0 = 54; break;
			case 38: v0 = 53; break;
			case 39: v0 = 40; break;
			case 40: v0 = 2; break;
			case 41: v0 = 52; break;
			case 42: v0 = 30; break;
			case 43: v0 = 55; break;
			case 44: v0 = 27; break;
			case 45: v0 = 34; break;
			case 46: v0 = 5; break;
			case 47: v0 = 45; break;
			case 48: v0 = 17; break;
			case 49: v0 = 44; break;
			case 50: v0 = 1; break;
			case 51: v0 = 24; break;
			case 52: v0 = 61; break;
			case 53: v0 = 42; break;
			case 54: v0 = 11; break;
			case 55: v0 = 38; break;
			case 56: v0 = 6; break;
			case 57: v0 = 36; break;
			case 58: v0 = 22; break;
			case 59: v0 = 15; break;
			case 60: v0 = 10; break;
			case 61: v0 = 56; break;
			case 62: v0 = 33; break;
			default: v0 = 41; break;
			}
			// decode value
			int[] keys = new int[6];
			for (int x = 0; x < 6; x++)
			{
				// Each 7-bit group of the low 42 bits, taken from the top group down, minus v0 and
				// wrapped into 0 to 127, becomes one key. For example, group 10 with v0 16 gives
				// -6, which wraps to 122.
				keys[x] = (int)(((key >>> (7 * (5 - x))) & 0x7fl) - v0);

				if (keys[x] < 0) keys[x] += 128;
			}

			char[] chars = ((String)obj).toCharArray();
			for (int x = 0; x < chars.length; x++)
			{
				int key2 = keys[x % keys.length];
				// A zero key stops the loop, so later characters stay unchanged.
				if (key2 == 0) break;
				chars[x] ^= key2;
			}
			decodedNames[i] = new String(chars);

			return i;
		}
		else
		{
			return i;
		}
	}

	/**
	 * Returns a MutableCallSite whose first target gathers the call arguments into an Object[] and
	 * passes lookup, site, name and type ahead of them to the handle from bootstrapMethod1.
	 */
	private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType mt) {
		MutableCallSite mcs = new MutableCallSite(mt);
		try {
			MethodHandle target = bootstrapMethod1();
			target = target.asCollector(Object[].class, mt.parameterCount());
			target = MethodHandles.insertArguments(target, 0, lookup, mcs, name, mt);
			// Casts the Object-typed handle back to the site's exact type so callers can use
			// invokeExact.
			target = MethodHandles.explicitCastArguments(target, mt);

			mcs.setTarget(target);
			return mcs;
		}
		catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + mt.toString(), e);
		}
	}

	/**
	 * The last argument must be a boxed long key. The resolved handle is installed on the site, so
	 * later calls skip this method, and it is then invoked once with all the arguments spread.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mcs, String name, MethodType mt, Object[] args) {
		MethodHandle bootstrapTarget = null;
		try {
			bootstrapTarget = resolveHandle(lookup, mcs, name, mt, (long) args[args.length - 1]);
			mcs.setTarget(MethodHandles.explicitCastArguments(bootstrapTarget, mt));

			// the resolved handle ignores the trailing key argument
			return (Object) bootstrapTarget.asSpreader(Object[].class, args.length).invoke(args);
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * The first character of the name picks the access kind: four characters select an instance or
	 * static getter or setter, 'æ' a virtual call, 'J' a static call, and any other character a
	 * special call with the declaring class as caller.
	 */
	private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mcs, String name, MethodType mt, long bootstrapData) {
		MethodHandle target = null;
		char refKind = name.charAt(0);
		Field f = null;
		Method m = null;
		try {
			if (refKind == '¤' || refKind == 'f' || refKind == 'ó' || refKind == 'X') {
				f = resolveField(bootstrapData);
				Class fieldClass = f.getDeclaringClass();
				String fieldName = f.getName();
				Class fieldType = f.getType();

				if (refKind == '¤') {
					target = lookup.findGetter(fieldClass, fieldName, fieldType);
				}
				else if (refKind == 'f') {
					target = lookup.findSetter(fieldClass, fieldName, fieldType);
				}
				else if (refKind == 'ó') {
					target = lookup.findStaticGetter(fieldClass, fieldName, fieldType);
				}
				else {
					target = lookup.findStaticSetter(fieldClass, fieldName, fieldType);
				}
			}
			else {
				m = resolveMethod(bootstrapData);
				Class methodClass = m.getDeclaringClass();
				String methodName = m.getName();
				MethodType methodSignature = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

				if (refKind == 'æ') {
					target = lookup.findVirtual(methodClass, methodName, methodSignature);
				}
				else if (refKind == 'J') {
					target = lookup.findStatic(methodClass, methodName, methodSignature);
				}
				else {
					target = lookup.findSpecial(methodClass, methodName, methodSignature, methodClass);
				}
			}

			// accept and ignore the trailing key argument
			target = MethodHandles.dropArguments(target, mt.parameterCount() - 1, long.class);
			return target;
		}
		catch(Exception e) {
			StringBuilder sb = new StringBuilder();
			// The message names the resolved field or method if the lookup got that far, otherwise
			// " null ".
			sb.append(e.getClass().getName()).append(" : ").append((f != null) ? f.toString() : (m != null) ? m.toString() : " null ");
			sb.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	/**
	 * The unchecked generic cast lets any Throwable, checked or not, escape unchanged; the
	 * declared return type lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T
	{
		throw (T)x;
	}

	/**
	 * Cell 0 caches this text's call site, linked on first use through bootstrapMethod0 with type
	 * (int, long) to String. A LinkageError is cached as well, so every later call rethrows that
	 * same error.
	 */
	private static String decodeString0(int i, long key) {
		Linkage callSite = Linkage.cells.get(0);
		if (callSite == null) {
			try {
				MethodType type = bootstrapType1();
				callSite = Linkage.keep(0, Linkage.site(bootstrapMethod0(), MethodHandles.lookup(), "", type), null);
			} catch (LinkageError error) {
				callSite = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs exactly (int, long) to String, which Linkage.site checks against
			// the target type.
			return (String)((CallSite)callSite.get()).getTarget().invokeExact(i, key);
		}
		catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * The handle, or the error from looking it up, is cached in cell 1; a
	 * ReflectiveOperationException is first turned into a LinkageError by failure.
	 */
	private static MethodHandle bootstrapMethod0() {
		Linkage mh = Linkage.cells.get(1);
		if (mh == null) {
			try {
				mh = Linkage.keep(1, MethodHandles.lookup().findStatic(ToolbarPanel.class, "", bootstrapType0()), null);
			}
			catch (ReflectiveOperationException roe) {
				mh = Linkage.keep(1, null, Linkage.failure(roe));
			}
			catch (LinkageError le) {
				mh = Linkage.keep(1, null, le);
			}
		}
		return (MethodHandle)mh.get();
	}

	/**
	 * Lookup, String and MethodType in, CallSite out: the same shape as createCallSite.
	 */
	private static MethodType bootstrapType0() {
		Class<?>[] bsmClasses = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, bsmClasses);
	}

	private static MethodType bootstrapType1() {
		Class<?>[] indyClasses = {int.class, long.class};
		return MethodType.methodType(String.class, indyClasses);
	}

	/**
	 * Same as decodeString0, using cell 2.
	 */
	private static String decodeString1(int i, long key) {
		Linkage callSite = Linkage.cells.get(2);
		if (callSite == null) {
			try {
				MethodType type = bootstrapType1();
				callSite = Linkage.keep(2, Linkage.site(bootstrapMethod0(), MethodHandles.lookup(), "", type), null);
			} catch (LinkageError error) {
				callSite = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String)((CallSite)callSite.get()).getTarget().invokeExact(i, key);
		}
		catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Same as decodeString0, using cell 3.
	 */
	private static String decodeString2(int i, long key) {
		Linkage callSite = Linkage.cells.get(3);
		if (callSite == null) {
			try {
				MethodType type = bootstrapType1();
				callSite = Linkage.keep(3, Linkage.site(bootstrapMethod0(), MethodHandles.lookup(), "", type), null);
			} catch (LinkageError error) {
				callSite = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String)((CallSite)callSite.get()).getTarget().invokeExact(i, key);
		}
		catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Same as decodeString0, using cell 4.
	 */
	private static String decodeString3(int i, long key) {
		Linkage callSite = Linkage.cells.get(4);
		if (callSite == null) {
			try {
				MethodType type = bootstrapType1();
				callSite = Linkage.keep(4, Linkage.site(bootstrapMethod0(), MethodHandles.lookup(), "", type), null);
			} catch (LinkageError error) {
				callSite = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String)((CallSite)callSite.get()).getTarget().invokeExact(i, key);
		}
		catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Same as decodeString0, using cell 5.
	 */
	private static String decodeString4(int i, long key) {
		Linkage callSite = Linkage.cells.get(5);
		if (callSite == null) {
			try {
				MethodType type = bootstrapType1();
				callSite = Linkage.keep(5, Linkage.site(bootstrapMethod0(), MethodHandles.lookup(), "", type), null);
			} catch (LinkageError error) {
				callSite = Linkage.keep(5, null, error);
			}
		}
		try {
			return (String)((CallSite)callSite.get()).getTarget().invokeExact(i, key);
		}
		catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Same as decodeString0, using cell 6.
	 */
	private static String decodeString5(int i, long key) {
		Linkage callSite = Linkage.cells.get(6);
		if (callSite == null) {
			try {
				MethodType type = bootstrapType1();
				callSite = Linkage.keep(6, Linkage.site(bootstrapMethod0(), MethodHandles.lookup(), "", type), null);
			} catch (LinkageError error) {
				callSite = Linkage.keep(6, null, error);
			}
		}
		try {
			return (String)((CallSite)callSite.get()).getTarget().invokeExact(i, key);
		}
		catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Same caching as bootstrapMethod0, in cell 7, with the signature from bootstrapType2.
	 */
	private static MethodHandle bootstrapMethod1() {
		Linkage mh = Linkage.cells.get(7);
		if (mh == null) {
			try {
				mh = Linkage.keep(7, MethodHandles.lookup().findStatic(ToolbarPanel.class, "", bootstrapType2()), null);
			}
			catch (ReflectiveOperationException roe) {
				mh = Linkage.keep(7, null, Linkage.failure(roe));
			}
			catch (LinkageError le) {
				mh = Linkage.keep(7, null, le);
			}
		}
		return (MethodHandle)mh.get();
	}

	/**
	 * These parameters match those of invokeBootstrap and the arguments that createCallSite
	 * inserts before collecting the rest.
	 */
	private static MethodType bootstrapType2() {
		Class<?>[] bsmClasses = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, bsmClasses);
	}

	/**
	 * Immutable holder of either a value or a LinkageError. cells has eight slots: 0 and 2 to 6
	 * hold call sites, and 1 and 7 hold bootstrap handles.
	 */
	private static final class Linkage
	{
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(8);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		// the first stored result for a cell is kept
		static Linkage keep(int index, Object value, LinkageError error)
		{
			// compareAndSet means that when several threads link at once, all of them get back the
			// one result that was stored first.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * A cached error is thrown again on every call, not only the first.
		 */
		Object get()
		{
			if (error != null)
			{
				throw error;
			}
			else
			{
				return value;
			}
		}

		/**
		 * args[2] must be the expected MethodType; the result must be a CallSite whose target has
		 * exactly that type. Errors pass through, and other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bsm, Object... args)
		{
			try
			{
				Object callSite = bsm.invokeWithArguments(args);
				if (!(callSite instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if (!((CallSite)callSite).getTarget().type().equals(args[2]))
				{
					throw new WrongMethodTypeException();
				}
				return callSite;
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * The handle must take at least two parameters, the first being Lookup; its result is
		 * passed through an identity handle for the class args[2], which casts or unboxes it to
		 * that type.
		 */
		static Object constant(MethodHandle bsm, Object... args)
		{
			try
			{
				if (!(bsm.type().parameterCount() >= 2) || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				MethodHandle mh = MethodHandles.identity((Class<?>)args[2]);
				Object result = bsm.invokeWithArguments(args);
				return mh.invoke(result);
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise the exception kind picks the matching
		 * error, with IncompatibleClassChangeError as the default; later checks replace earlier
		 * ones.
		 */
		static LinkageError failure(ReflectiveOperationException roe)
		{
			if (roe.getCause() instanceof LinkageError)
			{
				return (LinkageError)roe.getCause();
			}

			LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
			if (roe instanceof IllegalAccessException)
			{
				le = new IllegalAccessError(roe.getMessage());
			}
			if (roe instanceof NoSuchMethodException)
			{
				le = new NoSuchMethodError(roe.getMessage());
			}
			if (roe instanceof NoSuchFieldException)
			{
				le = new NoSuchFieldError(roe.getMessage());
			}


			le.initCause(roe.getCause() == null ? roe : roe.getCause());

			return le;
		}

		/**
		 * Same unchecked rethrow as rethrow, for use inside Linkage.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable x) throws T
		{
			throw (T)x;
		}
	}
}
