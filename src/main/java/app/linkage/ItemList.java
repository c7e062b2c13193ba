/*
 * Builds a panel for one DataModel: a top bar titled with the model's name and a bottom bar whose
 * text comes from linkString, each wired to input listeners, plus a worker start chosen by
 * configuration and model type. Most of the file is a reflective linker. bootstrap creates a
 * MutableCallSite whose first call runs bootstrapInvoke, which reads a packed long key from the
 * last argument, resolves a Method or Field through a five-slot cache, and relinks the site to a
 * direct handle. Linkage keeps lazily made handles and call sites in three atomic cells, and
 * caches failures too.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ItemList extends OutlinedBox {
	private final DataModel model;
	private final ScrollPane owner;
	private final ShadowBox topBar;
	private final ShadowBox bottomBar;
	/**
	 * Shared by every ItemList. Once it is true, startWorkers starts nothing in any instance.
	 */
	private static boolean ready;

	public DataModel getModel() {
		return model;
	}

	public ItemList(ScrollPane scrollPane,final DataModel model, int attachmentSide) {
		super(false);
		this.model = model;
		this.owner = scrollPane;

		this.setMode(style);
		this.setAlignment(style);
		this.setSide(attachmentSide);
		this.setHeight(20.0);
		setConstraints(new Constraints(2.0, 1.0, 1, 2, new Margins(0, 0, 0, 0)));
		this.topBar = new ShadowBox(model.getName(), true);
		topBar.setHeight(18.0);
		// The bar widths come from getWidth at construction time: a width of 100 gives 80 for the
		// top bar and 19 for the bottom bar. Later resizes do not change them here.
		topBar.setWidth(getWidth()*0.8);
		topBar.setShadowOffset(1.0);
		topBar.setColor(new Color(100, 100, 100, 30));
		this.add(topBar);
		this.bottomBar = new ShadowBox(
				linkString(6661, 316543949725371L), true);
		bottomBar.setHeight(18.0);
		bottomBar.setWidth(getWidth()*0.2-1.0);
		bottomBar.setShadowOffset(1.0);
		bottomBar.setColor(new Color(100, 100, 100, 30));
		this.add(bottomBar);
		bottomBar.addListener(new ClickHandler(this));
		bottomBar.addListener(new HoverHandler2( this));

		topBar.addListener(new DragHandler2( this));
		topBar.addListener(new ReleaseListener(this));
	}

	private void startWorkers() {
		if(ready)
			return;
		// When the config is enabled, only RefreshThread starts. Otherwise a ScrollModel gets
		// ScrollThread and a Channel2 gets ReportThread, and a model that is both gets both
		// threads.
		if(ClientState.instance.config.isEnabled()) {
			new RefreshThread(this).start();
			return;
		}
		if(model instanceof ScrollModel) {
			new ScrollThread( this).start();
		}
		if(model instanceof Channel2) {
			new ReportThread(this).start();
		}

	}
	/**
	 * Returns its argument so that the call can appear inside an expression.
	 */
	static boolean setReady(boolean pready) {
		ready = pready;return pready;
	}
	/**
	 * These static accessors let package-level classes such as the bar listeners reach private
	 * state.
	 */
	static ShadowBox getBottomBar(ItemList list) {
		return  list.bottomBar;
	}
	static ShadowBox getTopBar(ItemList list) {
		return  list.topBar;
	}
	static ScrollPane getOwner(ItemList list) {
		return  list.owner;
	}
	static void runWorkers(ItemList list) {
		list.startWorkers();
	}
	static DataModel modelOf(ItemList list) {
		return  list.model;
	}
	private static CallSite bootstrap(Lookup lookup,String name,MethodType mt) {
		MutableCallSite site = new MutableCallSite(mt);
		try {
			// asCollector packs every call-site argument into one Object[]. insertArguments then
			// fixes the lookup, site, name and type as the four leading arguments of a handle with
			// bootstrapInvoke's signature.
			MethodHandle mh = bootstrapHandle().asCollector(Object[].class,mt.parameterCount());
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(mh,0,lookup,site,name,mt),mt));
		} catch (Exception e) {
			throw new RuntimeException(("")
					+" : "+name+" : "+mt.toString(),e);
		}
		return site;
	}
	private static Object bootstrapInvoke(Lookup lookup, MutableCallSite site, String name, MethodType mt,Object[] args) {
		try {
			// The last call argument must be a boxed Long key; any other type fails here with a
			// ClassCastException.
			long key = ((Long)args[args.length-1]);
			MethodHandle target = resolveHandle(lookup,site,name,mt,key);
			// Relinking the site means later calls go straight to the resolved handle and skip
			// this method.
			site.setTarget(MethodHandles.explicitCastArguments(target,mt));
			return ((Object)target.asSpreader(Object[].class, args.length).invoke(args));
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private static final Object[] cache = new Object[5];
	private static final String[] cacheNames = new String[5];

	private static MethodHandle resolveHandle(Lookup lookup,MutableCallSite site, String desc, MethodType mt, long key) {
		char ch = desc.charAt(0);
		Method m = null;
		Field f = null;
		try {
			MethodHandle res;
			// The first character of the name selects the member kind. The four listed characters
			// mean field getter, field setter, static getter and static setter; every other
			// character means a method.
			if (ch != '\u00c7' && ch != '\u00ca' && ch != '\u00c1' && ch != '\u00e1') {
				m = resolveMethod(key);
				Class<?> dcl = m.getDeclaringClass();
				String name = m.getName();
				MethodType type = MethodType
						.methodType(m.getReturnType(), m.getParameterTypes());
				if (ch == 'X') {
					res = lookup.findVirtual(dcl, name, type);
				} else if (ch == 'q') {
					res = lookup.findStatic(dcl, name, type);
				} else {
					// Any character other than 'X' or 'q' gives a special, non-virtual lookup with
					// the declaring class as caller. This needs private access to that class, and
					// without it the call fails with the RuntimeException below.
					res = lookup.findSpecial(dcl, name, type, dcl);
				}
			} else {
				f = resolveField(key);
				Class<?> dcl = f.getDeclaringClass();
				String name = f.getName();
				Class<?> type = f.getType();
				if (ch == '\u00c7') {
					res = lookup.findGetter(dcl, name, type);
				} else if (ch == '\u00ca') {
					res = lookup.findSetter(dcl, name, type);
				} else if (ch == '\u00c1') {
					res = lookup.findStaticGetter(dcl, name, type);
				} else {
					res = lookup.findStaticSetter(dcl, name, type);
				}
			}
			// The handle gets an extra trailing long parameter that it ignores, so it still
			// accepts the key the call site passes last.
			return MethodHandles.dropArguments(res, mt.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder err = new StringBuilder();
			err.append(e.getClass().getName()).append(" : ")
					.append(f != null ? f.toString() : m != null ? m.toString() : " null ")
					.append(" : ").append(e.toString());
			throw new RuntimeException(err.toString());
		}
	}
	// Decodes the cached entry whose index and mask are packed into the key.
	private static int decodeIndex(long key) {
		// The top bits select the cache slot. The slot index must fall in 0–4, or the array access
		// throws.
		int idx = (int) (key >>> 46);
		// A slot is decoded only once. A slot already holding a Class, Method or Field is left
		// alone.
		if (cacheNames[idx] != null)
			return idx;
		Object cache = ItemList.cache[idx];
		String str;
		if (cache instanceof String) {
			str = (String) cache;
		} else {
			return idx;
		}
		// Bits 42–47 of the key choose one entry of the table below.
		int mask = (int) ((key >>> 42) & 0x3f);
		int tweak;
		switch (mask) {
		case 0:
			tweak = 10;
			break;
		case 1:
			tweak = 35;
			break;
		case 2:
			tweak = 28;
			break;
		case 3:
			tweak = 16;
			break;
		case 4:
			tweak = 58;
			break;
		case 5:
			tweak = 40;
			break;
		case 6:
			tweak = 4;
			break;
		case 7:
			tweak = 42;
			break;
		case 8:
			tweak = 38;
			break;
		case 9:
			tweak = 18;
			break;
		case 10:
			tweak = 8;
			break;
		case 11:
			tweak = 50;
			break;
		case 12:
			tweak = 25;
			break;
		case 13:
			tweak = 29;
			break;
		case 14:
			tweak = 53;
			break;
		case 15:
			tweak = 33;
			break;
		case 16:
			tweak = 48;
			break;
		case 17:
			tweak = 61;
			break;
		case 18:
			tweak = 14;
			break;
		case 19:
			tweak = 59;
			break;
		case 20:
			tweak = 52;
			break;
		case 21:
			tweak = 62;
			break;
		case 22:
			tweak = 63;
			break;
		case 23:
			tweak = 15;
			break;
		case 24:
			tweak = 44;
			break;
		case 25:
			tweak = 0;
			break;
		case 26:
			tweak = 34;
			break;
		case 27:
			tweak = 13;
			break;
		case 28:
			tweak = 57;
			break;
		case 29:
			tweak = 60;
			break;
		case 30:
			tweak = 1;
			break;
		case 31:
			tweak = 30;
			break;
		case 32:
			tweak = 41;
			break;
		case 33:
			tweak = 32;
			break;
		case 34:
			tweak = 9;
			break;
		case 35:
			tweak = 39;
			break;
		case 36:
			tweak = 11;
			break;
		case 37:
			tweak = 43;
			break;
		case 38:
			tweak = 23;
			break;
		case 39:
			tweak = 12;
			break;
		case 40:
			tweak = 27;
			break;
		case 41:
			tweak = 2;
			break;
		case 42:
			tweak = 37;
			break;
		case 43:
			tweak = 55;
			break;
		case 44:
			tweak = 22;
			break;
		case 45:
			tweak = 20;
			break;
		case 46:
			tweak = 21;
			break;
		case 47:
			tweak = 7;
			break;
		case 48:
			tweak = 5;
			break;
		case 49:
			tweak = 6;
			break;
		case 50:
			tweak = 17;
			break;
		case 51:
			tweak = 45;
			break;
		case 52:
			tweak = 47;
			break;
		case 53:
			tweak = 3;
			break;
		case 54:
			tweak = 54;
			break;
		case 55:
			tweak = 36;
			break;
		case 56:
			tweak = 49;
			break;
		case 57:
			tweak = 31;
			break;
		case 58:
			tweak = 26;
			break;
		case 59:
			tweak = 51;
			break;
		case 60:
			tweak = 46;
			break;
		case 61:
			tweak = 24;
			break;
		case 62:
			tweak = 56;
			break;
		case 63:
		default:
			tweak = 19;
			break;

		}

		char[] arr = str.toCharArray();
		int[] keys = new int[6];
		int kv = tweak;
		for (int ik = 0; ik < 6; ik++) {
			// Six 7-bit fields taken from bits 35–41 down to 0–6 each have the chosen value
			// subtracted modulo 128. For example, a field of 5 with a value of 10 gives -5, which
			// becomes 123.
			int k = (int) ((key >>> (7 * (5 - ik))) & 0b1111111);
			k -= kv;
			if (k < 0)
				k += 128;
			keys[ik] = k;
		}
		for (int i = 0; i < arr.length; i++) {
			int k = keys[i % keys.length];
			// The characters are XORed with the six values in turn. A zero value stops the pass,
			// leaving the rest of the string unchanged.
			if (k == 0)
				break;
			arr[i] ^= k;
		}
		cacheNames[idx] = new String(arr);

		return idx;
	}
	/**
	 * Searches the class's own declarations first, then each interface depth-first through its
	 * superinterfaces. Superclasses are not searched here.
	 */
	private static Method findMethod(Class<?> owner, String name, Class<?> res,int args,Class<?>[] argsArr) {
		Method m = findDeclaredMethod(owner, name, res, args, argsArr);
		if(m != null) return  m;
		Class<?>[] ifaces = owner.getInterfaces();
		if(ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				m = findMethod(ifaces[i],name,res,args,argsArr);
				if(m != null) return  m;
			}
		}

		return  null;
	}
	private static Method findDeclaredMethod(Class<?> owner, String name, Class<?> res,int args,Class<?>[] argsArr) {
		Method[] methods = owner.getDeclaredMethods();
		for (Method method : methods) {
			if(method.getName().equals(name)) {
				// Return and parameter types must match exactly by identity, with no subtype or
				// boxing conversion.
				if(method.getReturnType() == res) {
					Class<?>[] marg = method.getParameterTypes();
					if(marg.length == args) {
						boolean match = true;
						for (int i = 0; i < args; i++) {
							if(marg[i] != argsArr[i]) {
								match= false;
								break;
							}
						}
						if(match)
							return  method;
					}
				}
			}
		}
		return  null;
	}
	private static  Class loadClass(long key) {
		int idx = decodeIndex(key);
		Object res = cache[idx];
		// Resolves the class name only while the slot still holds its String. After that the
		// loaded Class replaces it, so later calls return it directly.
		if(res instanceof String) {
			String name = cacheNames[idx];
			try {
				res = Class.forName(name);
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
			cache[idx] = res;
			
		}
		return (Class<?>) res;
	}
	private static Field findDeclaredField(Class<?> owner,String name,Class<?> rt) {
		Field[] fields = owner.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			if(f.getName().equals(name) && f.getType() == rt)
				return  f;
		}
		return null;
	}
	private static Field findField(Class<?> owner,String name,Class<?> rt) {
		Field f = findDeclaredField(owner, name, rt);
		if(f != null)
			return  f;
		Class<?>[] ifaces = owner.getInterfaces();
		if(ifaces != null) {
			for (int i = 0; i < ifaces.length; i++) {
				f = findField(ifaces[i], name, rt);
				if(f != null)
					return  f;
			}
		}
		return null;
	}
	private static Method resolveMethod(long key) {
		int idx = decodeIndex(key);
		Object res = cache[idx];
		if (res instanceof String) {
			String desc = cacheNames[idx];
			// The text holds a base-36 owner class key, the method name, and then further base-36
			// keys, each ended by '\b'. The last of these keys is the return type.
			int p0 = desc.indexOf('\b');
			long pos0 = Long.parseLong(desc.substring(0, p0), 36);
			Class<?> owner = loadClass(pos0);
			int p1 = p0 + 1;
			int p2 = desc.indexOf('\b', p1);
			String mname = desc.substring(p1, p2);
			int ac = -1;
			int lp = p2;
			// Counts the separators after the name. Three trailing keys give ac = 3, which means
			// two parameter types plus the return type.
			do {
				lp++;
				ac++;
				lp = desc.indexOf('\b', lp);
			} while (lp > -1);
			Class<?>[] aClasses = new Class[ac - 1];
			Class<?> res2 = null;
			int p3 = p2 + 1;
			for (int i = 0; i < ac; i++) {
				int pn = desc.indexOf('\b', p3);
				long lb = Long.parseLong(desc.substring(p3, pn), 36);
				Class<?> arg = loadClass(lb);
				res2 = arg;
				if (i < aClasses.length)
					aClasses[i] = arg;
				p3 = pn + 1;
			}
			Method mat = null;
			Class<?> xcl = owner;
			Class<?> xcl2;
			// The first pass walks the superclass chain through declared methods only. It stops at
			// java.lang.Object, or at a class with no superclass, after loading another cached
			// class.
			while (true) {
				mat = findDeclaredMethod(xcl, mname, res2, aClasses.length,
						aClasses);
				if (mat != null) {
					cache[idx] = mat;
					return mat;

				}
				if (xcl.getName().equals("java.lang.Object"))
					break;
				xcl2 = xcl.getSuperclass();
				if (xcl2 == null) {
					loadClass(277129542195784L);
					break;
				}
				xcl = xcl2;
			}
			xcl = owner;
			// The second pass looks through the interfaces at each level of the chain. When a
			// class has no superclass, the search carries on from a cached class.
			while (true) {
				Class<?>[] ifaces = xcl.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						mat = findMethod(ifaces[i], mname, res2,
								aClasses.length, aClasses);
						if (mat != null) {
							cache[idx] = mat;
							return mat;
						}
					}
				}
				if (xcl.getName().equals("java.lang.Object"))
					break;
				if ((xcl2 = xcl.getSuperclass()) == null)
					xcl2 = loadClass(277129542195784L);
				xcl = xcl2;
			}
			// When neither pass finds the method, the error message names the owner, the return
			// type, the method name and the parameter types.
			StringBuffer err = new StringBuffer();
			err.append("NoSuchMethodException in ").append(owner.getName())
					.append(' ').append(res2.getName()).append(' ')
					.append(mname).append('(');
			for (int i = 0; i < aClasses.length; i++) {
				err.append(aClasses[i].getName());
				if(i+1 < aClasses.length) 
					err.append(", ");	
			}
			err.append(')');
			throw new RuntimeException(err.toString());
		}
		return (Method) res;
	}
	private static Field resolveField(long key) {
		int idx = decodeIndex(key);
		Object res = cache[idx];
		if (res instanceof String) {
			String desc = cacheNames[idx];
			// The text holds a base-36 owner key, the field name, and a base-36 type key with no
			// trailing separator.
			int p0 = desc.indexOf('\b');
			long pos0 = Long.parseLong(desc.substring(0, p0), 36);
			Class<?> owner = loadClass(pos0);
			int p1 = p0 + 1;
			int p2 = desc.indexOf('\b', p1);
			String fname = desc.substring(p1, p2);
			int p3 = p2 + 1;
			long pos1 = Long.parseLong(desc.substring(p3), 36);
			Class<?> type = loadClass(pos1);
			Class<?> xcl = owner;
			// At each superclass level the declared fields are tried before the interfaces, and
			// the search fails once java.lang.Object has been checked.
			while (true) {
				Field f = findDeclaredField(xcl, fname, type);
				if (f != null) {
					cache[idx] = f;
					return f;
				}
				Class<?>[] ifaces = xcl.getInterfaces();
				if (ifaces != null) {
					for (int i = 0; i < ifaces.length; i++) {
						f = findField(ifaces[i], fname, type);
						if (f != null) {
							cache[idx] = f;
							return f;
						}
					}
				}
				if (xcl.getName().equals("java.lang.Object")) {
					StringBuffer err = new StringBuffer();
					err.append("NoSuchFieldException in ")
					.append(owner.getName()).append(' ')
					.append(type.getName()).append(' ').append(fname);
					throw new RuntimeException(err.toString());
				}
				Class<?> xcl2 = xcl.getSuperclass();
				if (xcl2 == null)
					xcl2 = loadClass(277129542195784L);
				xcl = xcl2;
			}

		}
		return (Field) res;
	}
	private static void initCache() {
		Object[] entries = cache;
		// Slot 1 starts as int.class with its name already set, so it is never decoded. The other
		// slots start as Strings and are decoded the first time they are used.
		entries[0] = "";
		entries[1] = int.class;
		cacheNames[1] = "java/lang/Integer";
		entries[2] = "";
		entries[3] = "";
		entries[4] = "";
	}
	static {
		initCache();
	}

	/**
	 * Throws any Throwable, including checked ones, without wrapping it. The return type lets
	 * callers write "throw rethrow(e)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 0 holds this handle or the error from creating it, so the lookup is attempted only
		// once.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, MethodHandles.lookup().findStatic(ItemList.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(0, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Resolves the string through a lazily linked call site.
	private static String linkString(int start,long key) {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, Linkage.site(siteBootstrapHandle(), MethodHandles.lookup(), "", linkStringType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		try {
			// invokeExact needs the target type to be exactly (int, long) to String, and
			// Linkage.site checked that when the site was created.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(start, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle siteBootstrapHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ItemList.class, "", siteBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType siteBootstrapType() {
		Class<?>[] parameters = {Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType linkStringType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static final class Linkage {
		/**
		 * Holds three cells: 0 for the bootstrap handle, 1 for the linkString call site, and 2 for
		 * the call-site bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps only the first value stored, so threads that race here all get
			// the same winning Linkage back.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// A stored failure is rethrown on every access instead of being retried.
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the requested MethodType. A site whose target has any other type
				// is rejected.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				// Errors pass through unchanged. Any other throwable is wrapped in a
				// BootstrapMethodError.
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Requires a bootstrap handle whose first parameter is a Lookup. The result is
				// cast through an identity handle of the requested class in arguments[2].
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as it is. Otherwise the most specific matching
			// error type is chosen, with IncompatibleClassChangeError as the default.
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
			// The new error's cause is the original cause when there is one, and otherwise the
			// reflective exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
