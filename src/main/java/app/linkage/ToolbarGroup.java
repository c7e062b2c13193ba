/*
 * A toolbar row that owns a list of items and a rounded-shape child, draws them, saves and loads
 * item state as a JSON array matched by position, and on detach makes itself the host tree's
 * selection. Its JSON keys and shape text come from linkText, linkText2 and linkText3. Each of
 * these invokes a runtime-built call site whose first call goes through bootstrap and dispatch.
 * dispatch turns the trailing long key into a field or method handle with resolveHandle,
 * resolveField and resolveMethod, rebinds the site to it and makes the call. Linkage cells keep
 * each built site, handle or failure, so later calls reuse it.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ToolbarGroup extends Cell {

	/**
	 * Child shape added in the constructor; draw moves and sizes it on every frame, so it follows
	 * the group's position.
	 */
	private RoundedShape layout5;
	
	/**
	 * Item list; its position order is what toJson writes and fromJson expects.
	 */
	private List<Item3> items;

	/**
	 * Tree whose current selection decides the highlight in draw and is replaced in detach.
	 */
	private TreeGroup host;

	/**
	 * Builds an object with one array entry holding each item's own JSON, in list order.
	 */
	public JsonObject toJson() {
		JsonObject jsonObject = new JsonObject();
		JsonArray jsonArray = new JsonArray();
		for (Item3 item : items) {
			jsonArray.add(item.toJson());
		}
		jsonObject.add(linkText2(6127, 324470057414719L), jsonArray);
		return jsonObject;
	}

	public void fromJson(JsonObject jsonObject) {
		// Reads the array under its key and hands element i to item i; the item list itself is
		// never replaced, so the saved order must match the current list.
		JsonArray jsonArray = jsonObject.getAsJsonArray(linkText3(6128, 324470057414719L));
		int i = 0, size = jsonArray.size();
		while (i < size) {
			JsonObject jsonObject1 = jsonArray.get(i).getAsJsonObject();
			((Item3) this.getItems().get(i)).readJson(jsonObject1);
			i++;
		}
	}

	public ToolbarGroup(TreeGroup treeGroup, List<Item3> items) {
		// The shape's text is fetched through the linkage path before the shape exists, so it is
		// ready when the shape is added as a child below.
		layout5 = new RoundedShape(linkText(6126, 324470057414719L));
		
		this.items = items;
		this.host = treeGroup;
		addChildren(layout5);
	}

	/**
	 * Forwards the action to the inner shape and returns this so calls can be chained.
	 */
	public ToolbarGroup addChild(Action2 action1) {
		layout5.c(action1);
		return this;
	}

	@Override
	public void reset17() {

	}

	@Override
	public double getWidth29() {
		return 110;
	}

	@Override
	public double getHeight29() {
		return 15;
	}

	public void setItems(List<Item3> items) {
		this.items = items;
	}

	/**
	 * Background uses Defaults.g when the host's selection shares an equal item list, otherwise
	 * Defaults.x.
	 */
	@Override
	public void draw() {
		boolean draw = host.getSelected() != null
				&& this.getItems().equals(host.getSelected().getItems());
		Draw.drawRect(getPosX() + 5.0, getPosY() + 1.0, getHeight() - 10.0,
				this.getWidth() - 2.0,
				draw ? Defaults.g : Defaults.x);

		// Slots start 10 units in and advance 9 units each while being 8.5 wide, leaving a 0.5
		// gap; the third item starts at posX + 28.
		double startXDraw = this.getPosX() + 10.0;
		double len = 8.5, wid = 9;
		for (Item3 item : this.items) {
			Draw.drawRectFloat(startXDraw,
					this.getPosY() + this.getWidth() / 2.0 - wid / 2.0,
					len,
					wid,
					Defaults.i);
			CombatTarget target = item.createSession();
			// A model is drawn only when the item yields a session and its c() check passes; a
			// null session leaves just the empty slot.
			if (target != null && target.c()) {
				Draw.drawModel(target, 0.5, startXDraw,
						this.getPosY() + this.getWidth() / 2.0 - 4.0);
			}
			startXDraw += 9.0;
		}
		
		// Positions the shape after the slots are drawn, at getHeight() - 18 from the left edge,
		// using the current position on each frame.
		layout5.c(this.getPosX() + this.getHeight() - 10.0 - 8.0);
		layout5.d(this.getPosY());
		layout5.a(this.getWidth());
	}
	
	@Override
	public void onShow() {
		
	}
	
	@Override
	public void onClose() {
		
	}

	/**
	 * The Menu module's model is set before the check, and the check compares against the previous
	 * selection: detaching the group that is already selected also turns the Menu module off.
	 */
	@Override
	public void detach(Event2 event) {
		Preferences.getModule(Menu.class).setModel(this);
		if (host.getSelected().equals(this)) {
			Preferences.toggleModule(Menu.class, false);
		}
		host.setSelected(this);
	}
	
	/**
	 * Decoded text for each slot, filled lazily by decodeStrings; slot 1 is preset.
	 */
	private static final String[] strings;
	/**
	 * Per-slot state: an encoded String until resolved, then the Class, Field or Method built from
	 * it.
	 */
	private static final Object[] cache = new Object[5];
	static {
		strings = new String[5];
		initStrings();
	}

	/**
	 * Slot 1 already holds int.class, so resolveClass returns it directly instead of calling
	 * Class.forName, which cannot load primitive types.
	 */
	private static void initStrings() {
		cache[0] = "";
		cache[1] = int.class;
		strings[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * Decodes the slot named by the key's top 18 bits into strings and returns that index; it does
	 * nothing if the text is already decoded or the slot no longer holds a String.
	 */
	private static int decodeStrings(long value) {
		int index = (int) (value >>> 46);
		if (strings[index] != null) {
			return index;
		}
		Object cachedValue = cache[index];
		if (!(cachedValue instanceof String)) {
			return index;
		}
		int saltBase;
		// Bits 42 to 47 of the key pick a salt from this table; values 63 and above fall to the
		// default.
		switch ((int) (value >>> 42 & 0x3fL)) {
		case 0:
			saltBase = 22;
			break;
		case 1:
			saltBase = 26;
			break;
		case 2:
			saltBase = 56;
			break;
		case 3:
			saltBase = 12;
			break;
		case 4:
			saltBase = 60;
			break;
		case 5:
			saltBase = 63;
			break;
		case 6:
			saltBase = 17;
			break;
		case 7:
			saltBase = 47;
			break;
		case 8:
			saltBase = 5;
			break;
		case 9:
			saltBase = 30;
			break;
		case 10:
			saltBase = 4;
			break;
		case 11:
			saltBase = 36;
			break;
		case 12:
			saltBase = 25;
			break;
		case 13:
			saltBase = 11;
			break;
		case 14:
			saltBase = 9;
			break;
		case 15:
			saltBase = 0;
			break;
		case 16:
			saltBase = 48;
			break;
		case 17:
			saltBase = 46;
			break;
		case 18:
			saltBase = 51;
			break;
		case 19:
			saltBase = 32;
			break;
		case 20:
			saltBase = 43;
			break;
		case 21:
			saltBase = 23;
			break;
		case 22:
			saltBase = 15;
			break;
		case 23:
			saltBase = 20;
			break;
		case 24:
			saltBase = 45;
			break;
		case 25:
			saltBase = 16;
			break;
		case 26:
			saltBase = 40;
			break;
		case 27:
			saltBase = 58;
			break;
		case 28:
			saltBase = 34;
			break;
		case 29:
			saltBase = 39;
			break;
		case 30:
			saltBase = 7;
			break;
		case 31:
			saltBase = 62;
			break;
		case 32:
			saltBase = 37;
			break;
		case 33:
			saltBase = 2;
			break;
		case 34:
			saltBase = 49;
			break;
		case 35:
			saltBase = 31;
			break;
		case 36:
			saltBase = 38;
			break;
		case 37:
			saltBase = 33;
			break;
		case 38:
			saltBase = 18;
			break;
		case 39:
			saltBase = 8;
			break;
		case 40:
			saltBase = 52;
			break;
		case 41:
			saltBase = 1;
			break;
		case 42:
			saltBase = 57;
			break;
		case 43:
			saltBase = 14;
			break;
		case 44:
			saltBase = 6;
			break;
		case 45:
			saltBase = 10;
			break;
		case 46:
			saltBase = 53;
			break;
		case 47:
			saltBase = 24;
			break;
		case 48:
			saltBase = 35;
			break;
		case 49:
			saltBase = 19;
			break;
		case 50:
			saltBase = 21;
			break;
		case 51:
			saltBase = 13;
			break;
		case 52:
			saltBase = 29;
			break;
		case 53:
			saltBase = 55;
			break;
		case 54:
			saltBase = 41;
			break;
		case 55:
			saltBase = 3;
			break;
		case 56:
			saltBase = 28;
			break;
		case 57:
			saltBase = 50;
			break;
		case 58:
			saltBase = 54;
			break;
		case 59:
			saltBase = 42;
			break;
		case 60:
			saltBase = 44;
			break;
		case 61:
			saltBase = 59;
			break;
		case 62:
			saltBase = 61;
			break;
		default:
			saltBase = 27;
			break;
		}
		// Each of the six 7-bit fields in the key's low 42 bits, minus the salt and wrapped into
		// 0..127, gives one mask entry; a field of 10 with salt 22 gives 10 - 22 + 128 = 116.
		int[] mask = new int[6];
		for (int i = 0; i < 6; ++i) {
			int v = (int) (value >>> 7 * (5 - i) & 0x7fL) - saltBase;
			if (v < 0) {
				v += 128;
			}
			mask[i] = v;
		}
		char[] chars = ((String) cachedValue).toCharArray();
		// Masks are applied cyclically every six chars; a zero mask ends the decoding and leaves
		// the remaining chars as they are.
		for (int i = 0; i < chars.length; ++i) {
			int mk = mask[i % mask.length];
			if (mk == 0) {
				break;
			}
			chars[i] = (char) (chars[i] ^ mk);
		}
		strings[index] = new String(chars);
		return index;
	}

	/**
	 * Loads the decoded class name once and replaces the slot with the Class, so later calls with
	 * the same key skip Class.forName; load failures become a RuntimeException carrying only the
	 * message.
	 */
	private static Class resolveClass(long value) {
		int index = decodeStrings(value);
		Object cachedObject = cache[index];
		try {
			if (cachedObject instanceof String) {
				Class cl = Class.forName(strings[index]);
				cache[index] = cl;
				return cl;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) cachedObject;
	}

	/**
	 * The decoded text has three parts split by backspace chars: the owner's key in base 36, the
	 * field name, and the field type's key in base 36.
	 */
	private static Field resolveField(long value) {
		int index = decodeStrings(value);
		Object cachedObject = cache[index];
		if (cachedObject instanceof String) {
			String signature = strings[index];
			int primary = signature.indexOf('\b');
			long first = Long.parseLong(signature.substring(0, primary), 36);
			Class clazz = resolveClass(first);
			int nameEnd = signature.indexOf('\b', ++primary);
			String name = signature.substring(primary, nameEnd);
			int typeStart = ++nameEnd;
			long type = Long.parseLong(signature.substring(typeStart), 36);
			Class cl = resolveClass(type);

			Class target = clazz;
			Field result = null;

			// Search order: the class's own fields, then its interfaces depth first, then the
			// superclass, stopping after java.lang.Object; the type must be the identical Class,
			// with no subtype match.
			while ((result = findDeclaredField(target, name, cl)) == null) {
				Class[] interfaces = target.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						result = findFieldRecursive(interfaces[i], name, cl);
						if (result != null) {
							cache[index] = result;
							return result;
						}
					}
				}
				if (target.getName().equals("java.lang.Object")) {
					break;
				}
				if ((target = target.getSuperclass()) == null) {
					target = resolveClass(228407590866228L);
				}
			}

			if (result != null) {
				cache[index] = result;
				return result;
			}
			// After a failed search the slot still holds the String, so a later call repeats the
			// search and throws again.
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("NoSuchFieldException in ")
					.append(clazz.getName()).append(' ').append(cl.getName())
					.append(' ').append(name);
			throw new RuntimeException(stringBuffer.toString());
		}
		return (Field) cachedObject;
	}

	/**
	 * Depth-first search through an interface and its superinterfaces; the first match wins.
	 */
	private static Field findFieldRecursive(Class target, String name,
			Class type) {
		Field f = findDeclaredField(target, name, type);
		if (f != null) {
			return f;
		}
		Class[] interfaces = target.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				f = findFieldRecursive(interfaces[i], name, type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Only fields declared directly on target are checked, whatever their access.
	 */
	private static Field findDeclaredField(Class target, String name,
			Class type) {
		Field[] fields = target.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equals(name) && f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Decoded layout: owner key, method name, then one base-36 type key per parameter followed by
	 * the return type key, each ending in a backspace.
	 */
	private static Method resolveMethod(long value) {
		int index = decodeStrings(value);
		Object cachedObject = cache[index];
		if (cachedObject instanceof String) {
			String signature = strings[index];
			int primary = signature.indexOf('\b');
			long first = Long.parseLong(signature.substring(0, primary), 36);
			Class clazz = resolveClass(first);
			int nameEnd = signature.indexOf('\b', ++primary);
			String name = signature.substring(primary, nameEnd);
			// Counts separators after the name; for owner, name, A, B, R each terminated, count is
			// 3, giving two parameters (A, B) and return type R.
			int count = -1;
			int nextPrimary = nameEnd;
			do {
				++count;
			} while ((nextPrimary = signature.indexOf('\b', ++nextPrimary)) > -1);
			Class[] params = new Class[count - 1];
			Class returnClass = null;
			int typeStart = nameEnd + 1;
			for (int i = 0; i < count; ++i) {
				int typeEnd = signature.indexOf('\b', typeStart);
				long type = Long.parseLong(signature.substring(typeStart, typeEnd), 36);
				Class cl = resolveClass(type);
				if (i < params.length) {
					params[i] = cl;
				} else {
					returnClass = cl;
				}
				typeStart = typeEnd + 1;
			}

			Class target = clazz;
			Method result = null;

			// First pass walks only the declared methods of the class and its superclasses;
			// interface methods are searched in the second pass.
			while ((result = findDeclaredMethod(target, name, returnClass,
					params.length, params)) == null) {
				if (target.getName().equals("java.lang.Object")) {
					break;
				}
				if ((target = target.getSuperclass()) == null) {
					resolveClass(228407590866228L);
					break;
				}
			}

			if (result != null) {
				cache[index] = result;
				return result;
			}

			// Second pass: look through the interfaces of the class and its superclasses
			target = clazz;
			while (true) {
				Class[] interfaces = target.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						result = findMethodRecursive(interfaces[i], name, returnClass,
								params.length, params);
						if (result != null) {
							cache[index] = result;
							return result;
						}
					}
				}
				if (target.getName().equals("java.lang.Object")) {
					break;
				}
				if ((target = target.getSuperclass()) == null) {
					target = resolveClass(228407590866228L);
				}
			}

			// The message lists owner, return type, name and parameter types; the slot stays
			// unresolved, so each later lookup fails the same way.
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("NoSuchMethodException in ")
					.append(clazz.getName()).append(' ')
					.append(returnClass.getName()).append(' ').append(name)
					.append('(');
			for (int i = 0; i < params.length;) {
				stringBuffer.append(params[i].getName());
				i++;
				if (i < params.length) {
					stringBuffer.append(", ");
				}
			}
			stringBuffer.append(')');
			throw new RuntimeException(stringBuffer.toString());
		}
		return (Method) cachedObject;
	}

	/**
	 * Same depth-first interface search as for fields, but matching a full method signature.
	 */
	private static Method findMethodRecursive(Class target, String name,
			Class returnType, int params, Class[] paramTypes) {
		Method m = findDeclaredMethod(target, name, returnType, params,
				paramTypes);
		if (m != null) {
			return m;
		}
		Class[] interfaces = target.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				m = findMethodRecursive(interfaces[i], name, returnType, params,
						paramTypes);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * A match needs the same name, the identical return Class and the identical Class at every
	 * parameter position.
	 */
	private static Method findDeclaredMethod(Class target, String name,
			Class returnType, int params, Class[] paramTypes) {
		Method[] methods = target.getDeclaredMethods();
		for (Method m : methods) {
			if (m.getName().equals(name) && m.getReturnType() == returnType) {
				Class[] declaredParams = m.getParameterTypes();
				if (declaredParams.length == params) {
					int i = 0;
					while (i < params) {
						if (declaredParams[i] != paramTypes[i]) {
							break;
						}
						i++;
					}
					if (i == params) {
						return m;
					}
				}
			}
		}
		return null;
	}

	public List<Item3> getItems() {
		return items;
	}

	/**
	 * Links cell 0 once: a failure to build the site is stored and rethrown on every later call,
	 * and the site's target takes the int and long keys and returns the text.
	 */
	private static final String linkText(int i, long j) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError linkageError) {
				linked = Linkage.keep(0, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Same as linkText but kept in cell 2; toJson uses it for the array key.
	 */
	private static final String linkText2(int i, long j) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError linkageError) {
				linked = Linkage.keep(2, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Same again in cell 3; fromJson uses it for the array key.
	 */
	private static final String linkText3(int i, long j) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError linkageError) {
				linked = Linkage.keep(3, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
		} catch (Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 1 holds the handle to this class's bootstrap-shaped static method; reflective failures
	 * are stored as the matching LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ToolbarGroup.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linked = Linkage.keep(1, null, linkageError);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Cell 4 holds the dispatch-shaped handle that bootstrap binds into each new call site.
	 */
	private static MethodHandle dispatchHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findStatic(ToolbarGroup.class, "", dispatchType()), null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				linked = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				linked = Linkage.keep(4, null, linkageError);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType textType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodType dispatchType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Creates a call site whose first invocation is routed through dispatch
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		// The target collects every call argument into an Object[] and prepends lookup, site, name
		// and type, so dispatch receives them all on the first call.
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
					.append(type.toString()).toString(), e);
		}
	}

	// Binds the call site to the member encoded in its trailing key, then performs the call
	private static final Object dispatch(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite,
			String name, MethodType methodType, Object[] objectArray) {
		// The last argument is always the Long key; rebinding the site first means later calls go
		// straight to the resolved member.
		try {
			MethodHandle methodHandle = resolveHandle(lookup, mutableCallSite, name, methodType,
					(Long) objectArray[objectArray.length - 1]);
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle, methodType));
			// The handle gets every argument including the key, which it accepts and ignores
			// because resolveHandle appended a dropped long parameter.
			return methodHandle.asSpreader(Object[].class, objectArray.length).invoke(objectArray);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	private static final MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite,
			String name, MethodType methodType, long key) {
		// The first char of the call-site name picks the kind: four chars select a getter, setter,
		// static getter or static setter; 'H' selects virtual, 'è' static, and any other char a
		// special call on the declaring class.
		char kind = name.charAt(0);
		Method method = null;
		Field field = null;
		try {
			MethodHandle methodHandle;
			if (kind == 'i' || kind == 'Ã' || kind == 'Ø' || kind == 'ù') {
				field = resolveField(key);
				Class clazz = field.getDeclaringClass();
				String fieldName = field.getName();
				Class fieldType = field.getType();
				if (kind == 'i') {
					methodHandle = lookup.findGetter(clazz, fieldName, fieldType);
				} else if (kind == 'Ã') {
					methodHandle = lookup.findSetter(clazz, fieldName, fieldType);
				} else if (kind == 'Ø') {
					methodHandle = lookup.findStaticGetter(clazz, fieldName, fieldType);
				} else {
					methodHandle = lookup.findStaticSetter(clazz, fieldName, fieldType);
				}
			} else {
				method = resolveMethod(key);
				Class clazz = method.getDeclaringClass();
				String methodName = method.getName();
				MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (kind == 'H') {
					methodHandle = lookup.findVirtual(clazz, methodName, signature);
				} else if (kind == 'è') {
					methodHandle = lookup.findStatic(clazz, methodName, signature);
				} else {
					methodHandle = lookup.findSpecial(clazz, methodName, signature, clazz);
				}
			}
			// Adds an ignored long parameter at the call site's last position so the handle
			// matches the site's type, key included.
			return MethodHandles.dropArguments(methodHandle, methodType.parameterCount() - 1, new Class[] { Long.TYPE });
		} catch (Exception exception) {
			// The message names the exception class, the member found so far (or " null "), and
			// the original message.
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder
					.append(exception.getClass().getName()).append(" : ").append(field != null ? ((Object) field)
							: (method != null ? ((Object) method) : " null ")).append(" : ")
					.append(exception.toString());
			throw new RuntimeException(stringBuilder.toString());
		}
	}

	/**
	 * Throws any throwable unchanged, checked ones included, while still letting callers write
	 * throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static final class Linkage {
		/**
		 * Five cells; each is written once and then read by every later call.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs only into an empty cell, so concurrent first calls all end up
		 * with whichever result was stored first.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows a stored linkage failure on each use instead of returning a value.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs the bootstrap and checks that the result is a CallSite whose target type equals the
		 * requested type in arguments[2]; non-Error failures are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Runs a bootstrap whose first parameter must be a Lookup and returns its result passed
		 * through an identity handle of the class in arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective exception to a LinkageError: an existing LinkageError cause is
		 * returned as is; otherwise access, missing method and missing field map to their errors
		 * and anything else to IncompatibleClassChangeError, with the cause kept.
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
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
