/*
 * A side frame that collects Event5 items, moves the ControlPanel ones into a scroll pane, and
 * shows a narrow gauge with the count of items not yet seen. updateLimit raises the shared limit
 * to the widest ControlPanel, stretches every panel to match and shifts the frame, while draw
 * recomputes the x offset and gauge text on each frame. The rest of the class is a static linkage
 * layer: strings and member handles come from call sites whose first invocation resolves a field
 * or method from a packed long token, relinks the site and invokes it. Results are kept in
 * resolvedCache, resolvedNames and the LinkageCell slots.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class EntityScene extends ModuleFrame {
	/**
	 * Every item passed to addItem, in insertion order and with duplicates kept; draw and
	 * updateLimit both scan this list.
	 */
	private final List<Event5> items = new ArrayList<>();

	/**
	 * Unseen-item gauge; its label text is built in draw from the count plus a decoded suffix.
	 */
	private final ShadowBox gauge = new ShadowBox(decodeStringOne(93, 296966439869546L), true);

	/**
	 * Frame x position and panel width floor, starting at 88 in the constructor; updateLimit only
	 * ever raises it.
	 */
	private double limit;
	/**
	 * Holds the ControlPanel items once updateLimit has run, with a view height of 250 set in the
	 * constructor.
	 */
	private final ScrollPane body = new ScrollPane(false);

	@Override
	public void draw(boolean overrideActive) {
		super.draw(overrideActive);
		double height = getHeight();

		double n = 0.0D;
		for (Event5 item : this.items) {
			if ((item instanceof ControlPanel)) {
				double w = ((ControlPanel) item).getWidth();
				if (w > n) {
					n = w;
				}
			}
		}
		if (n > height) {
			height = n;
		}

		// The x offset depends on the scrollbar: with limit 88 the frame sits at 88 when the bar
		// is active and at 83 otherwise.
		if (this.body.isScrollBarActive()) {
			setX(this.limit);
		} else {
			setX(this.limit - 5.0D);
		}

		// Counts items whose isSeen is false; zero hides the gauge, and for example 3 unseen items
		// show the text 3 followed by the decoded suffix.
		int count = 0;
		for (Event5 item : this.items) {
			if (!item.isSeen()) {
				count++;
			}
		}
		if (count == 0) {
			this.gauge.setVisible(false);
		} else {
			this.gauge.setVisible(true);
			this.gauge.getLabel().setText(count + decodeStringTwo(94, 296966439869546L));
		}
		// Keeps the gauge 3 units shorter than the frame, recomputed on every draw so it follows
		// resizes.
		this.gauge.setHeight(getHeight() - 3.0D);
	}

	@Override
	public boolean createController() {
		return false;
	}

	public EntityScene() {
		super(Strings.get(92), false);

		this.body.setViewHeight(250.0D);
		getChildContainer().add(this.body);

		// The gauge is 5 wide with its label drawn at half scale, and clicking it runs a
		// ToggleAction3 bound to this frame.
		this.gauge.setWidth(5.0D);
		this.gauge.getLabel().setScale(0.5D);
		this.gauge.setAction(new ToggleAction3(this));
		getChildContainer().add(this.gauge);

		getChildContainer().setLayout(new CellLayout2(0.0D, 0.0D, 5000, 1, new Insets(0, 0, 0, 0)));

		// The initial limit both sets the starting x and acts as the minimum that updateLimit
		// compares against.
		this.limit = 88.0D;
		setX(this.limit);

		resize(20.0D);
	}

	public void addItem(Event5 panel) {
		this.items.add(panel);
	}

	public void updateLimit() {
		// One pass finds the widest ControlPanel and also adds each ControlPanel to the scroll
		// pane; non-panel items are neither measured nor moved.
		double n = 0.0D;
		for (Event5 item : this.items) {
			if ((item instanceof ControlPanel)) {
				double w = ((ControlPanel) item).getWidth();
				if (w > n) {
					n = w;
				}
				this.body.addItem(item);
			}
		}
		// For example panels 70 and 120 wide with limit 88 raise the limit to 120, while panels
		// all narrower than 88 leave it at 88.
		if (n > this.limit) {
			this.limit = n;
		}
		for (Event5 item : this.items) {
			// Every ControlPanel is set to limit plus one, so with limit 120 each panel becomes
			// 121 wide whatever its own width was.
			if ((item instanceof ControlPanel)) {
				((ControlPanel) item).setWidth(this.limit - 0 + 1);
			}
		}
		setX(this.limit);
	}

	/**
	 * Parallel five-slot tables: a cache slot holds a String while its member is unresolved and
	 * the resolved Class, Field or Method afterwards, and the matching name slot holds the decoded
	 * spec once decodeIndex has run.
	 */
	private static final Object[] resolvedCache = new Object[5];
	private static final String[] resolvedNames = new String[5];

	/**
	 * Builds the slot 2 call site on first use with the shared bootstrap handle and the (int,
	 * long) to String type, then calls it; a LinkageError stored in the slot is rethrown on every
	 * later call, and invokeExact needs exactly an int and a long with a String result.
	 */
	private static String decodeStringTwo(int index, long key) {
		LinkageCell cell = LinkageCell.cells.get(2);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(2,
						LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	/**
	 * Looks up, once, the static method of this class with invokeType's signature and keeps it in
	 * slot 3; reflective failures are stored as the LinkageError chosen by failure.
	 */
	private static MethodHandle invokeHandle() {
		LinkageCell cell = LinkageCell.cells.get(3);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(3,
						MethodHandles.lookup().findStatic(EntityScene.class, "", invokeType()), null);
			} catch (ReflectiveOperationException error) {
				cell = LinkageCell.keep(3, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(3, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	/**
	 * Matches bootstrapInvoke: lookup, site, name and type bound ahead of time, then the call
	 * arguments collected into an Object array.
	 */
	private static MethodType invokeType() {
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
				MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, parameters);
	}

	// Creates a call site whose first invocation resolves the real target.
	private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		// The site starts with the requested type so callers can link to it before its real target
		// is known.
		MutableCallSite site = new MutableCallSite(type);
		try {
			// The invoke handle gathers every call argument into one Object array and has caller,
			// site, name and type bound in front, so the first call arrives at bootstrapInvoke
			// with all four plus the arguments.
			MethodHandle handle = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class,
					type.parameterCount()), 0, new Object[] { caller, site, name, type });

			// explicitCastArguments adapts the Object array and Object result of the invoke handle
			// to the site's exact parameter and return types.
			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return site;
		} catch (Exception e) {
			throw new RuntimeException(
					new StringBuilder().append("").append(" : ").append(name).append(" : ")
							.append(type.toString()).toString(), e);
		}
	}

	/**
	 * A write-once slot holding either a value or the LinkageError met while producing it; cells
	 * has four slots, with 0 and 2 used for string call sites, 1 for the bootstrap handle and 3
	 * for the invoke handle.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first writer fill a slot, so threads that race all return
		 * the same stored cell and see one value or one error.
		 */
		static LinkageCell keep(int key, Object value, LinkageError error) {
			cells.compareAndSet(key, null, new LinkageCell(value, error));
			return (LinkageCell) cells.get(key);
		}

		/**
		 * A failed slot throws the same error object on every call instead of retrying the lookup.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Runs the bootstrap with the given arguments and checks that it returned a CallSite whose
		 * target type equals args[2], the requested MethodType; Errors pass through unchanged and
		 * any other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);

				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}

				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
		 * result through the identity handle of the class in args[2], which casts or unboxes it to
		 * that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {

				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}

				return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is; otherwise access,
		 * missing-method and missing-field exceptions map to the matching Error and anything else
		 * to IncompatibleClassChangeError, with the original cause, or the exception itself,
		 * attached.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if ((error.getCause() instanceof LinkageError)) {
				return (LinkageError) error.getCause();
			}
			LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
			if ((error instanceof IllegalAccessException)) {
				linkage = new IllegalAccessError(error.getMessage());
			}
			if ((error instanceof NoSuchMethodException)) {
				linkage = new NoSuchMethodError(error.getMessage());
			}
			if ((error instanceof NoSuchFieldException)) {
				linkage = new NoSuchFieldError(error.getMessage());
			}
			linkage.initCause(error.getCause() == null ? error : error.getCause());
			return linkage;
		}

		/**
		 * The unchecked generic cast rethrows any throwable, checked ones included, without
		 * wrapping; it never returns, so callers write throw pass(...) only to satisfy the
		 * compiler.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	/**
	 * The decoded spec has three parts split by char 8: owner token in base 36, field name, type
	 * token in base 36; for example 1a, x and 2b give owner token 46, name x and type token 83.
	 */
	private static Field resolveField(long token) {
		int index = decodeIndex(token);
		Object value = resolvedCache[index];
		if ((value instanceof String)) {
			String spec = resolvedNames[index];
			int split = spec.indexOf(8);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, split), 36));
			int mark = split + 1;
			split = spec.indexOf(8, mark);
			String name = spec.substring(mark, split);
			mark = split + 1;
			Class type = resolveClass(Long.parseLong(spec.substring(mark), 36));
			Class cur = owner;
			// Searches declared fields of each class up to Object, then each class's interfaces
			// and their superinterfaces; the first match is cached so later calls return it
			// directly.
			while (true) {
				Field field = findDeclaredField(cur, name, type);
				if (field != null) {
					resolvedCache[index] = field;
					return field;
				}
				Class[] types = cur.getInterfaces();
				if (types != null) {
					for (int i = 0; i < types.length; i++) {
						field = findField(types[i], name, type);
						if (field != null) {
							resolvedCache[index] = field;
							return field;
						}
					}
				}
				if (cur.getName().equals("java.lang.Object")) {
					break;
				}
				cur = cur.getSuperclass();
				if (cur == null) {
					// An owner with no superclass, such as an interface, falls back to a fixed
					// class token and the search continues from there.
					cur = resolveClass(234491589249625L);
				}
			}
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
					.append(' ').append(name);
			throw new RuntimeException(buf.toString());
		}
		return (Field) value;
	}

	/**
	 * Slot 1 is pre-resolved to the int class with its name already set, so decodeIndex and
	 * resolveClass skip decoding and loading for its token; the other slots stay unresolved until
	 * used.
	 */
	private static void initTables() {
		resolvedCache[0] = "";
		resolvedCache[1] = Integer.TYPE;
		resolvedNames[1] = "java/lang/Integer";
		resolvedCache[2] = "";
		resolvedCache[3] = "";
		resolvedCache[4] = "";
	}

	static {
		initTables();
	}

	/**
	 * Loads an unresolved slot with Class.forName on its decoded name and caches the class; a load
	 * failure becomes a RuntimeException carrying only the exception text.
	 */
	private static Class resolveClass(long token) {
		int index = decodeIndex(token);
		Object value = resolvedCache[index];
		try {
			if ((value instanceof String)) {
				value = Class.forName(resolvedNames[index]);
				resolvedCache[index] = value;
			}
		} catch (Exception exc) {
			throw new RuntimeException(exc.toString());
		}
		return (Class) value;
	}

	private static GameException wrap(GameException e) {
		return e;
	}

	/**
	 * Matches bootstrap: lookup, name and type in, CallSite out.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * The spec is owner token, name, each parameter token and finally the return type token, every
	 * part followed by char 8; the count loop counts the tokens after the name, so owner, n, P and
	 * R with trailing separators give one parameter P and return type R.
	 */
	private static Method resolveMethod(long token) {
		int index = decodeIndex(token);
		Object member = resolvedCache[index];
		Class cur;
		if ((member instanceof String)) {
			String spec = resolvedNames[index];
			int split = spec.indexOf(8);
			Class owner = resolveClass(Long.parseLong(spec.substring(0, split), 36));
			int mark = split + 1;
			split = spec.indexOf(8, mark);
			String name = spec.substring(mark, split);
			mark = split;

			int i = -1;
			do {
				i++;
				mark++;
			} while ((mark = spec.indexOf(8, mark)) > -1);

			int params;
			Class[] types = new Class[params = i - 1];
			Class biggestSize = null;
			Method method = null;

			mark = split + 1;
			for (i = 0; i < params + 1; i++) {
				split = spec.indexOf(8, mark);
				Class type = resolveClass(Long.parseLong(spec.substring(mark, split), 36));
				if (i < params) {
					types[i] = type;
				}
				biggestSize = type;
				mark = split + 1;
			}

			cur = owner;
			// The first pass checks declared methods along the superclass chain only and stops at
			// Object or at a missing superclass; the second pass walks the same chain through each
			// class's interfaces.
			while (true) {
				method = findDeclaredMethod(cur, name, biggestSize, params, types);

				if (method != null) {
					resolvedCache[index] = method;
					return method;
				}
				if (cur.getName().equals("java.lang.Object")) {
					break;
				}
				cur = cur.getSuperclass();
				if (cur == null) {
					resolveClass(234491589249625L);
					break;
				}
			}
			cur = owner;
			while (true) {
				Class[] iTypes = cur.getInterfaces();
				if (iTypes != null) {
					for (i = 0; i < iTypes.length; i++) {
						method = findMethod(iTypes[i], name, biggestSize, params, types);

						if (method != null) {
							resolvedCache[index] = method;
							return method;
						}
					}
				}
				if (cur.getName().equals("java.lang.Object")) {
					break;
				}
				cur = cur.getSuperclass();
				if (cur == null) {
					cur = resolveClass(234491589249625L);
				}
			}
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(biggestSize.getName())
					.append(' ').append(name).append('(');

			i = 0;
			while (i < params) {
				buf.append(types[i].getName());
				i++;
				if (i < params) {
					buf.append(", ");
				}
			}
			buf.append(')');
			throw new RuntimeException(buf.toString());
		}
		return (Method) member;
	}

	// First call through a call site: resolves the handle, relinks the site and invokes it.
	private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, String name,
			MethodType type, Object[] args) {
		try {
			MethodHandle handle = resolveHandle(caller, site, name, type,
					((Long) args[(args.length - 1)]).longValue());

			site.setTarget(MethodHandles.explicitCastArguments(handle, type));
			return handle.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Depth first: the class's own declared methods, then each superinterface in declaration
	 * order, returning the first match.
	 */
	private static Method findMethod(Class clazz, String name, Class rtype, int params, Class[] types) {
		Method method = findDeclaredMethod(clazz, name, rtype, params, types);

		if (method != null) {
			return method;
		}
		Class[] iTypes = clazz.getInterfaces();
		if (iTypes != null) {
			for (int i = 0; i < iTypes.length; i++) {
				method = findMethod(iTypes[i], name, rtype, params, types);
				if (method != null) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Looks up, once, the static method of this class with bootstrapType's signature and stores
	 * it, or its failure, in slot 1; both string call sites share it.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageCell cell = LinkageCell.cells.get(1);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(1,
						MethodHandles.lookup().findStatic(EntityScene.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = LinkageCell.keep(1, null, LinkageCell.failure(error));
			} catch (LinkageError error) {
				cell = LinkageCell.keep(1, null, error);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static Field findField(Class clazz, String name, Class type) {
		Field field = findDeclaredField(clazz, name, type);

		if (field != null) {
			return field;
		}
		Class[] iTypes = clazz.getInterfaces();
		if (iTypes != null) {
			for (int i = 0; i < iTypes.length; i++) {
				field = findField(iTypes[i], name, type);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Matching needs equal names and identical Class objects for the type, so a field declared
	 * with a supertype or subtype does not match.
	 */
	private static Field findDeclaredField(Class clazz, String name, Class type) {
		for (Field field : clazz.getDeclaredFields()) {
			if (field.getName().equals(name) && field.getType() == type) {
				return field;
			}
		}
		return null;
	}

	/**
	 * A match needs the same name, identical return class, equal parameter count and identical
	 * classes position by position; with zero parameters the first method with matching name and
	 * return type is returned.
	 */
	private static Method findDeclaredMethod(Class clazz, String name, Class rtype, int params, Class[] types) {
		Method[] methods = clazz.getDeclaredMethods();
		for (Method m : methods) {
			if ((m.getName().equals(name)) && (m.getReturnType() == rtype)) {
				Class[] mTypes = m.getParameterTypes();
				if (mTypes.length == params) {
					int size = 0;
					while (true) {
						if (size >= params) {
							return m;
						}
						if (mTypes[size] != types[size]) {
							break;
						}
						size++;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same as decodeStringTwo but on slot 0; the gauge field calls it while each instance is
	 * initialised.
	 */
	private static String decodeStringOne(int index, long key) {
		LinkageCell cell = LinkageCell.cells.get(0);
		if (cell == null) {
			try {
				cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
			} catch (LinkageError error) {
				cell = LinkageCell.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw LinkageCell.pass(thrown);
		}
	}

	// The first character of the call site name selects the kind of member handle.
	private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type,
			long token) {
		MethodHandle handle = null;
		Method method = null;
		Field field = null;
		// K, ô, À and û select instance getter, instance setter, static getter and static setter;
		// any other character resolves a method, with n for virtual, Á for static and the rest
		// linked as special calls from the owner class.
		char op = name.charAt(0);

		try {
			Class owner;

			String fname;
			switch (op) {
			case 'K':
			case 'ô':
			case 'À':
			case 'û':
				field = resolveField(token);

				owner = field.getDeclaringClass();
				fname = field.getName();
				Class ftype = field.getType();
				if (op == 'K') {
					handle = caller.findGetter(owner, fname, ftype);
				} else if (op == 'ô') {
					handle = caller.findSetter(owner, fname, ftype);
				} else if (op == 'À') {
					handle = caller.findStaticGetter(owner, fname, ftype);
				} else {
					handle = caller.findStaticSetter(owner, fname, ftype);
				}
				break;
			default:
				method = resolveMethod(token);

				owner = method.getDeclaringClass();

				String mname = method.getName();
				MethodType mtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());

				if (op == 'n') {
					handle = caller.findVirtual(owner, mname, mtype);
				} else if (op == 'Á') {
					handle = caller.findStatic(owner, mname, mtype);
				} else {
					handle = caller.findSpecial(owner, mname, mtype, owner);
				}
			}

			// The site's last parameter is the long token, so a long is dropped there and the
			// member never receives it; for example a site typed (Object, long) int drives a
			// handle typed (Object) int.
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[] { Long.TYPE });
		} catch (Exception e) {
			// Any lookup failure becomes a RuntimeException naming the exception class, the
			// resolved member if one was found, and the exception text.
			StringBuilder buf = new StringBuilder();
			buf.append(e.getClass().getName()).append(" : ")
					.append(field != null ? field.toString() : method != null ? method.toString() : " null ")
					.append(" : ").append(e.toString());

			throw new RuntimeException(buf.toString());
		}
	}

	private static MethodType decodeType() {
		Class<?>[] parameters = new Class<?>[] { Integer.TYPE, Long.TYPE };
		return MethodType.methodType(String.class, parameters);
	}

	// Decodes the name table entry selected by the token in place and returns its slot.
	private static int decodeIndex(long token) {
		// The top 18 bits give the table slot; an already decoded name or an already resolved
		// member returns at once without touching the tables.
		int index = (int) (token >>> 46);

		if (resolvedNames[index] != null) {
			return index;
		}
		Object member = resolvedCache[index];
		if (!(member instanceof String)) {
			return index;
		}
		int key = 0;
		// Bits 42 to 47, a value from 0 to 63, pick a fixed offset from this table.
		switch ((int) (token >>> 42 & 0x3F)) {
		case 0:
			key = 10;
			break;
		case 1:
			key = 22;
			break;
		case 2:
			key = 34;
			break;
		case 3:
			key = 15;
			break;
		case 4:
			key = 13;
			break;
		case 5:
			key = 43;
			break;
		case 6:
			key = 45;
			break;
		case 7:
			key = 33;
			break;
		case 8:
			key = 49;
			break;
		case 9:
			key = 24;
			break;
		case 10:
			key = 51;
			break;
		case 11:
			key = 55;
			break;
		case 12:
			key = 50;
			break;
		case 13:
			key = 27;
			break;
		case 14:
			key = 23;
			break;
		case 15:
			key = 46;
			break;
		case 16:
			key = 5;
			break;
		case 17:
			key = 32;
			break;
		case 18:
			key = 11;
			break;
		case 19:
			key = 18;
			break;
		case 20:
			key = 37;
			break;
		case 21:
			key = 35;
			break;
		case 22:
			key = 1;
			break;
		case 23:
			key = 41;
			break;
		case 24:
			key = 2;
			break;
		case 25:
			key = 25;
			break;
		case 26:
			key = 61;
			break;
		case 27:
			key = 17;
			break;
		case 28:
			key = 30;
			break;
		case 29:
			key = 53;
			break;
		case 30:
			key = 63;
			break;
		case 31:
			key = 16;
			break;
		case 32:
			key = 3;
			break;
		case 33:
			key = 12;
			break;
		case 34:
			key = 59;
			break;
		case 35:
			key = 6;
			break;
		case 36:
			key = 0;
			break;
		case 37:
			key = 20;
			break;
		case 38:
			key = 48;
			break;
		case 39:
			key = 29;
			break;
		case 40:
			key = 28;
			break;
		case 41:
			key = 36;
			break;
		case 42:
			key = 54;
			break;
		case 43:
			key = 39;
			break;
		case 44:
			key = 62;
			break;
		case 45:
			key = 14;
			break;
		case 46:
			key = 57;
			break;
		case 47:
			key = 58;
			break;
		case 48:
			key = 52;
			break;
		case 49:
			key = 38;
			break;
		case 50:
			key = 4;
			break;
		case 51:
			key = 40;
			break;
		case 52:
			key = 21;
			break;
		case 53:
			key = 47;
			break;
		case 54:
			key = 19;
			break;
		case 55:
			key = 42;
			break;
		case 56:
			key = 56;
			break;
		case 57:
			key = 9;
			break;
		case 58:
			key = 44;
			break;
		case 59:
			key = 8;
			break;
		case 60:
			key = 31;
			break;
		case 61:
			key = 60;
			break;
		case 62:
			key = 7;
			break;
		default:
			key = 26;
			break;
		}

		// The low 42 bits are split into six 7-bit groups, most significant first, each minus the
		// offset modulo 128; a group of 5 with offset 10 gives 123.
		int offset = key;
		int[] keys = new int[6];
		for (int i = 0; i < 6; i++) {
			int cur = (int) (token >>> 7 * (5 - i) & 0x7F) - offset;
			if (cur < 0) {
				cur += 128;
			}
			keys[i] = (cur);
		}
		char[] chars = ((String) member).toCharArray();
		// Characters are XORed with the six keys in turn, and a zero key stops the loop, leaving
		// the remaining characters unchanged.
		for (int i = 0; i < chars.length; i++) {
			int ch = keys[(i % keys.length)];

			if (ch == 0) {
				break;
			}

			chars[i] = ((char) (chars[i] ^ ch));
		}

		// Only the name table is written; the cache slot keeps its String so the resolvers still
		// treat the member as unresolved.
		resolvedNames[index] = new String(chars);
		return index;
	}

}
