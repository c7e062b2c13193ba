/*
 * A panel whose constructor switches off animation, border, shadow, clipping and smoothing, and
 * whose tick lays out and ticks a scroller while the panel has no children. Its texts come from
 * decodeText0/1/2, each of which links a CallSite once through a Linkage cell and then invokes it
 * with an int and a long. A new site first runs bootstrapInvoke, which treats the trailing long as
 * an id: resolveSlot maps it to a slot of the decoded and cache tables, resolveField or
 * resolveMethod finds the member by reflection, and resolveHandle turns it into the handle that
 * becomes the site's target. Results are kept in cache and in the Linkage cells, so later calls
 * reuse them.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LinkedPanel extends BasePanel {

	/**
	 * Built in the field initializer, which runs after the super constructor and before the
	 * constructor body, so the constructor can already size it; its text comes from decodeText0.
	 */
	private Scroller scroller = new Scroller(decodeText0(3074, 301942319554867L), 0.75, Defaults.style);

	@Override
	public void tick() {
		// The base tick runs first; the scroller is only placed and ticked while the panel has no
		// children.
		super.tick();
		if (getChildren().isEmpty()) {
			scroller.setScrollable(false);
			scroller.setScale(0.75);
			// Placed 5 right of the panel's x and down by half of width minus 40; a width of 100
			// gives a y offset of (100-40)/2 = 30.
			scroller.setPosX(getPosX()+5);
			scroller.setPosY(getPosY()+(getWidth()-40)/2.0);
			scroller.tick();
		}
	}

	public void dispatch(Stage stage) {
		// A windowed stage gets one decoded text argument; otherwise dispatchWith receives an
		// empty array.
		if (stage.isWindowed()) {
			dispatchWith(stage, new Object[] { decodeText1(3076, 301942319554867L) });
		} else {
			dispatchWith(stage, new Object[] { });
		}
	}

	public LinkedPanel(double x, double y) {
		super(x, y);
		// Scroller width follows the x argument less 10, so x = 200 gives 190.
		scroller.setWidth(x-10);
		setViewHeight(getWidth());
		setSnapToEdge(true);
		setHidden(false);
		setListener(new PanelListener(this));
		PanelSettings settings = getSettings();
		settings.setAnimated(false);
		settings.setBordered(false);
		settings.setShadowed(false);
		settings.setClipped(false);
		settings.setSmooth(false);
		this.setBounded(true);
		// The title is decoded on every construction through Linkage cell 4.
		getSettings().setTitle(decodeText2(3075, 301942319554867L));
	}

	/**
	 * Returns the handle kept in Linkage cell 1, looking up a static method of this class with the
	 * linkBootstrapType signature on first use; a lookup failure is stored as a LinkageError and
	 * thrown by this and every later call.
	 */
	private static MethodHandle decodeBootstrap() {
		final Linkage _cell = Linkage.cells.get(1);
		if (_cell != null) {
			return (MethodHandle) _cell.get();
		}
		try {
			MethodHandle _boot = MethodHandles.lookup().findStatic(LinkedPanel.class, "", linkBootstrapType());
			return (MethodHandle) Linkage.keep(1, _boot, null).get();
		} catch (ReflectiveOperationException e) {
			return (MethodHandle) Linkage.keep(1, null, Linkage.failure(e)).get();
		} catch (LinkageError e) {
			return (MethodHandle) Linkage.keep(1, null, e).get();
		}
	}

	/**
	 * The first target collects all call arguments into an Object[] and prepends lookup, site,
	 * name and type, so the first call lands in the handle from invokeBootstrapHandle;
	 * explicitCastArguments makes the target's type equal mt, which setTarget requires.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
		MutableCallSite callsite = new MutableCallSite(mt);
		try {
			MethodHandle ik = invokeBootstrapHandle();
			ik = ik.asCollector(Object[].class, mt.parameterCount());
			ik = MethodHandles.insertArguments(ik, 0, lookup, callsite, name, mt);
			ik = MethodHandles.explicitCastArguments(ik, mt);
			callsite.setTarget(ik);
		} catch(Exception e) {
			throw new RuntimeException(""+ " : "+name+" : "+mt.toString(), e);
		}
		return callsite;
	}

	/**
	 * Runs on the first call through a site: the last argument is the long id that resolveHandle
	 * maps to a member handle, the site is retargeted so later calls go straight to that handle,
	 * and this call is finished by spreading args into it.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callsite, String name, MethodType mt, Object[] args) {
		try {
			MethodHandle _mh = resolveHandle(lookup, callsite, name, mt, ((Long)args[args.length-1]).longValue());
			callsite.setTarget(MethodHandles.explicitCastArguments(_mh, mt));
			return _mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable _x) {
			throw rethrow(_x);
		}
	}

	/**
	 * Throws any Throwable unchanged without declaring it, since the cast to T is erased; the
	 * RuntimeException return type only lets callers write throw rethrow(x).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Slot 1 starts resolved, with a Class in cache and its name in decoded; the other slots hold
	 * strings that resolveSlot decodes on demand.
	 */
	private static void initTables() {
		cache[1] = int.class;
		decoded[1] = "java/lang/Integer";
		cache[0] = "";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	/**
	 * A String in cache marks a slot not yet loaded: the class named by its decoded text is loaded
	 * with Class.forName and replaces the string, while any other entry is returned as the cached
	 * Class. A load failure keeps only its toString as the message.
	 */
	private static Class loadClass(long _id) {
		Class _c;
		int  _i = resolveSlot(_id);
		Object cache_i = cache[_i];

		try {
			if (cache_i instanceof String) {
				_c = Class.forName(decoded[_i]);
				cache[_i] = _c;
				return _c;
			}
		} catch(Exception e) {
			throw new RuntimeException(e.toString());
		}
		return (Class) cache_i;
	}

	/**
	 * The decoded text has three parts split by '\b': a base-36 class id, the field name and a
	 * base-36 type id, and each id goes back through loadClass.
	 */
	private static Field resolveField(long _id) {
		Field _mh;
		int _i = resolveSlot(_id);
		Object _cli = cache[_i];

		if (_cli instanceof String) {
			String _cl = decoded[_i];
			int _p1 = _cl.indexOf('\b');
			Class _c = loadClass(Long.parseLong(_cl.substring(0, _p1), 36));
			int _p2 = _cl.indexOf('\b', _p1+1);
			String _fn = _cl.substring(_p1+1, _p2);
			Class _ft = loadClass(Long.parseLong(_cl.substring(_p2+1), 36));
			Class _cc = _c;
			// Per class, declared fields are tried, then fields reachable through its interfaces,
			// then its superclass, stopping after java.lang.Object; a type with no superclass
			// continues from the class loaded from a fixed id.
			for(;;) {
				_mh = LinkedPanel.findDeclaredField(_cc, _fn, _ft);
				if (_mh != null) {
					cache[_i] = _mh;
					return _mh;
				}
				Class [] _intns = _cc.getInterfaces();
				if (_intns != null) {
					for(int _k=0; _k<_intns.length; ++_k) {
						_mh = LinkedPanel.findField(_intns[_k], _fn, _ft);
						if (_mh != null) {
							cache[_i] = _mh;
							return _mh;
						}
					}
				}
				if (_cc.getName().equals("java.lang.Object")) {
					break;
				}
				if ((_cc = _cc.getSuperclass()) == null) {
					_cc = loadClass(259587618800124L);
				}
			}
			StringBuffer _e = new StringBuffer();
			_e.append("NoSuchFieldException in ").append(_c.getName()).append(' ').append(_ft.getName()).append(' ').append(_fn);
			throw new RuntimeException(_e.toString());
		}
		// Resolved slots hold the Field itself, so later calls skip the search.
		return (Field) _cli;
	}

	/**
	 * Parsed like resolveField, except that after the name come type ids each ending in '\b': the
	 * last is the return type and the others are parameter types.
	 */
	private static Method resolveMethod(long _id) {
		Method _mh;
		int  _i = resolveSlot(_id);
		Object _cli = cache[_i];

		if (_cli instanceof String) {
			String _cl = decoded[_i];
			int _p1 = _cl.indexOf('\b');
			Class _c = loadClass(Long.parseLong(_cl.substring(0, _p1), 36));
			int _p2 = _cl.indexOf('\b', _p1+1);
			String _fn = _cl.substring(_p1+1, _p2);
			int _ac = -1;
			int _p = _p2;
			// Counts the '\b' after the name: for "C\bm\bA\bB\bR\b" it finds three, so _ac is 3,
			// _at receives A and B, and R, the last id read, is the return type.
			do { ++_ac; ++_p; } while ((_p=_cl.indexOf('\b', _p))>-1);
			final Class[] _at = new Class[_ac-1];
			Class _rt = null;
			for(int _as = _p2+1, _j = 0; _j < _ac; ++_j) {
				int _ae = _cl.indexOf('\b', _as);
				_rt = loadClass(Long.parseLong(_cl.substring(_as, _ae), 36));
				if (_j < _ac-1) {
					_at[_j] = _rt;
				}
				_as = _ae + 1;
			}
			Class _cc = _c;
			// First pass: declared methods along the superclass chain; a class with no superclass
			// ends the pass.
			for(;;) {
				_mh = LinkedPanel.findDeclaredMethod(_cc, _fn, _rt, _ac-1, _at);
				if (_mh != null) {
					cache[_i] = _mh;
					return _mh;
				}
				if (_cc.getName().equals("java.lang.Object")) {
					break;
				}
				if ((_cc = _cc.getSuperclass()) == null) {
					loadClass(259587618800124L);
					break;
				}
			}
			// Second pass: the interfaces of each class in the chain, searched recursively through
			// findMethod.
			for(_cc = _c;;) {
				Class [] _intns = _cc.getInterfaces();
				if (_intns != null) {
					for(int _k=0; _k<_intns.length; ++_k) {
						_mh = findMethod(_intns[_k], _fn, _rt, _ac-1, _at);
						if (_mh != null) {
							cache[_i] = _mh;
							return _mh;
						}
					}
				}
				if (_cc.getName().equals("java.lang.Object")) {
					break;
				}
				if ((_cc = _cc.getSuperclass()) == null) {
					_cc = loadClass(259587618800124L);
				}
			}
			// The message names the start class, return type, method name and parameter types.
			StringBuffer _e = new StringBuffer();
			_e.append("NoSuchMethodException in ").append(_c.getName()).append(' ').append(_rt.getName()).append(' ').append(_fn).append('(');
			for(int _j=0; _j<_at.length; ++_j) {
				_e.append(_at[_j].getName());
				if (_j+1 < _at.length) {
					_e.append(", ");
				}
			}
			_e.append(')');
			throw new RuntimeException(_e.toString());
		}
		return (Method) _cli;
	}

	/**
	 * Set by the static initializer to an array of decoded.length when nothing was set before;
	 * setStrings can replace it.
	 */
	private static String [] strings = null;
	public static String [] getStrings() { return strings; }

	public static void setStrings(String [] value) { strings = value; }

	/**
	 * Decoded text per slot, filled by resolveSlot; it shares its indices with cache.
	 */
	private static final String[] decoded;
	/**
	 * Each slot holds a String still to be decoded and resolved, or the resolved Class, Field or
	 * Method.
	 */
	private static final Object[] cache = new Object[5];

	static {
		// decoded must exist before initTables writes slot 1; cache is already assigned by its
		// initializer, which runs earlier in textual order.
		decoded = new String[5];
		initTables();
		if (LinkedPanel.getStrings() == null) {
			LinkedPanel.setStrings(new String[decoded.length]);
		}

	}

	/**
	 * Matches a field declared directly on c by name and by identical type.
	 */
	private static Field findDeclaredField(Class c, String name, Class type) {
		Field[] fs = c.getDeclaredFields();
		for(int i=0; i<fs.length; ++i) {
			if(fs[i].getName().equals(name) && fs[i].getType() == type) {
				return fs[i];
			}
		}
		return null;
	}

	/**
	 * Falls back from c's own fields to its interfaces, depth first; superclasses are not searched
	 * here.
	 */
	private static Field findField(Class c, String name, Class type) {
		Field f = LinkedPanel.findDeclaredField(c, name, type);
		if (f != null) {
			return f;
		}
		Class [] intns = c.getInterfaces();
		if (intns != null) {
			for(int i=0; i<intns.length; ++i) {
				f = LinkedPanel.findField(intns[i], name, type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Needs the same name, the identical return type and argnum parameters of identical types;
	 * with argnum 2 the do-while compares index 0, then 1, and returns once j reaches 2, while
	 * argnum 0 returns at once. A mismatch moves on to the next method.
	 */
	private static Method findDeclaredMethod(Class c, String name, Class returntype, int argnum, Class [] argtypes) {
		Method[] ms = c.getDeclaredMethods();
		for(int i=0; i<ms.length; ++i) {
			if (ms[i].getName().equals(name) && ms[i].getReturnType() == returntype ) {
				Class[] parameterTypes = ms[i].getParameterTypes();
				if(parameterTypes.length == argnum) {
					int j=0;
					do {
						if(j >= argnum) {
							return ms[i];
						}
					} while (parameterTypes[j] == argtypes[j++]);
					continue;
				}
			}
		}
		return null;
	}

	/**
	 * Same recursion as findField: declared methods of c first, then its interfaces depth first.
	 */
	private static Method findMethod(Class c, String name, Class returntype, int argnum, Class [] argtypes) {
		Method m = LinkedPanel.findDeclaredMethod(c, name, returntype, argnum, argtypes);
		if (m != null) {
			return m;
		}
		Class [] intns = c.getInterfaces();
		if (intns != null) {
			for(int i=0; i<intns.length; ++i) {
				m = LinkedPanel.findMethod(intns[i], name, returntype, argnum, argtypes);
				if (m != null) {
					return m;
				}
			}
		}
		return null;
	}

	/* decoded strings */ 
	private static String decodeText0(int p0, long p1) {
		// Cell 0 holds this site; the first call links it and stores either the site or the
		// LinkageError, which is then thrown on every later call. invokeExact needs the call to
		// match decodeSiteType exactly, hence the String cast.
		Linkage _cell = Linkage.cells.get(0);
		if (_cell == null) {
			try {
				_cell = Linkage.keep(0, Linkage.site(decodeBootstrap(), MethodHandles.lookup(), "", decodeSiteType()), null);
			} catch (LinkageError e) {
				_cell = Linkage.keep(0, null, e);
			}
		}
		try {
			return (String) ((CallSite) _cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Same as decodeText0, cached in cell 2.
	 */
	private static String decodeText1(int p0, long p1) {
		Linkage _cell = Linkage.cells.get(2);
		if (_cell == null) {
			try {
				_cell = Linkage.keep(2, Linkage.site(decodeBootstrap(), MethodHandles.lookup(), "", decodeSiteType()), null);
			} catch (LinkageError e) {
				_cell = Linkage.keep(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) _cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Same as decodeText0, cached in cell 4.
	 */
	private static String decodeText2(int p0, long p1) {
		Linkage _cell = Linkage.cells.get(4);
		if (_cell == null) {
			try {
				_cell = Linkage.keep(4, Linkage.site(decodeBootstrap(), MethodHandles.lookup(), "", decodeSiteType()), null);
			} catch (LinkageError e) {
				_cell = Linkage.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) _cell.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/* bootstrap types */
	private static MethodType decodeSiteType() {
		// An int and a long returning String: the type decodeText0/1/2 invoke and that
		// Linkage.site checks the site's target against.
		Class<?> [] pt = {int.class, long.class };
		return MethodType.methodType(String.class, pt);
	}

	/**
	 * Lookup, name and type returning a CallSite: the signature looked up for the link bootstrap.
	 */
	private static MethodType linkBootstrapType() {
		Class<?> [] pt = {MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, pt);
	}

	/**
	 * Lookup, site, name and type, then all call arguments as an Object[]: the signature of the
	 * per-call handler.
	 */
	private static MethodType invokeSiteType() {
		Class<?> [] pt = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
		return MethodType.methodType(Object.class, pt);
	}

	/* bootstrap targets */
	private static MethodHandle invokeBootstrapHandle() {
		// Like decodeBootstrap, but cached in cell 3.
		final Linkage _cell = Linkage.cells.get(3);
		if (_cell != null) {
			return (MethodHandle) _cell.get();
		}
		try {
			MethodHandle _boot = MethodHandles.lookup().findStatic(LinkedPanel.class, "", invokeSiteType());
			return (MethodHandle) Linkage.keep(3, _boot, null).get();
		} catch (ReflectiveOperationException e) {
			return (MethodHandle) Linkage.keep(3, null, Linkage.failure(e)).get();
		} catch (LinkageError e) {
			return (MethodHandle) Linkage.keep(3, null, e).get();
		}
	}

	/* decode glue */
	private static int resolveSlot(long x) {
		// The top 18 bits pick the slot; a slot already decoded, or whose cache entry is no longer
		// a String, is returned without work.
		final int _i = (int)(x >>> 46);
		if (decoded[_i] != null) return _i;
		final Object _ci = cache[_i];
		if (!(_ci instanceof String)) return _i;
		int _k;
		// Bits 42 to 47 pick a key _k from this table; 63 falls to the default.
		final int _x = (int)(x >>> 42 & 0x3F);
		switch (_x) {
			case 0: _k=29; break;
			case 1: _k=4; break;
			case 2: _k=59; break;
			case 3: _k=53; break;
			case 4: _k=42; break;
			case 5: _k=46; break;
			case 6: _k=3; break;
			case 7: _k=52; break;
			case 8: _k=43; break;
			case 9: _k=50; break;
			case 10: _k=60; break;
			case 11: _k=37; break;
			case 12: _k=38; break;
			case 13: _k=8; break;
			case 14: _k=44; break;
			case 15: _k=1; break;
			case 16: _k=35; break;
			case 17: _k=58; break;
			case 18: _k=18; break;
			case 19: _k=27; break;
			case 20: _k=24; break;
			case 21: _k=63; break;
			case 22: _k=15; break;
			case 23: _k=20; break;
			case 24: _k=45; break;
			case 25: _k=51; break;
			case 26: _k=26; break;
			case 27: _k=6; break;
			case 28: _k=7; break;
			case 29: _k=12; break;
			case 30: _k=39; break;
			case 31: _k=13; break;
			case 32: _k=30; break;
			case 33: _k=23; break;
			case 34: _k=34; break;
			case 35: _k=49; break;
			case 36: _k=47; break;
			case 37: _k=36; break;
			case 38: _k=0; break;
			case 39: _k=17; break;
			case 40: _k=16; break;
			case 41: _k=55; break;
			case 42: _k=56; break;
			case 43: _k=31; break;
			case 44: _k=40; break;
			case 45: _k=57; break;
			case 46: _k=9; break;
			case 47: _k=21; break;
			case 48: _k=62; break;
			case 49: _k=41; break;
			case 50: _k=28; break;
			case 51: _k=61; break;
			case 52: _k=48; break;
			case 53: _k=32; break;
			case 54: _k=19; break;
			case 55: _k=25; break;
			case 56: _k=54; break;
			case 57: _k=5; break;
			case 58: _k=33; break;
			case 59: _k=10; break;
			case 60: _k=11; break;
			case 61: _k=22; break;
			case 62: _k=2; break;
			default: _k=14;
		}
		// Six 7-bit fields from the low 42 bits, each minus _k and wrapped into 0..127, form the
		// masks; a field of 10 with _k 29 gives -19, wrapped to 109.
		final int[] _round = new int[6];
		for(int _j=0; _j<6; ++_j) {
			final int _jx = (int)(x >>> 7 * (5-_j) & 0x7F) - _k;
			_round[_j] = _jx < 0 ? _jx + 128 : _jx;
		}
		final char[] _data = ((String)_ci).toCharArray();
		// Characters are XORed with the masks in turn, cycling every six; a zero mask stops the
		// loop and leaves the rest unchanged.
		for(int _j=0;_j<_data.length; ++_j) {
			final int _mask = _round[_j%_round.length];
			if (_mask == 0) break;
			_data[_j] ^= _mask;
		}
		decoded[_i] = new String(_data);
		return _i;
	}

	/**
	 * Holds one linked result: a value, or the LinkageError met while linking it.
	 */
	private static final class Linkage {
		/**
		 * Cells 0, 2 and 4 hold the decode sites; 1 and 3 hold the bootstrap handles.
		 */
		private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);

		private final Object value;
		private final LinkageError error;

		private Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first cell stored at an index, so threads racing to link
		 * all get the same value or error back.
		 */
		private static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		private Object get() {
			if (error != null) throw error;
			return value;
		}

		/**
		 * Invokes the bootstrap and requires a CallSite whose target type equals args[2], the
		 * requested type; Errors pass through unchanged and other throwables become a
		 * BootstrapMethodError.
		 */
		private static Object site(MethodHandle boot, Object... args) {
			try {
				final Object site = boot.invokeWithArguments(args);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and a Lookup first, then casts its
		 * result to the class in args[2] through an identity handle.
		 */
		private static Object constant(MethodHandle boot, Object... args) {
			try {
				if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Maps a reflective failure to the matching LinkageError, or reuses its cause when that
		 * already is one; the new error's cause is the original cause if present, else the
		 * exception itself.
		 */
		private static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
			LinkageError out = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
			out.initCause(e.getCause() == null ? e : e.getCause());
			return out;
		}

		/**
		 * Same unchecked rethrow as the outer rethrow.
		 */
		private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	/* makehandle glue */
	private static MethodHandle resolveHandle(MethodHandles.Lookup _l, MutableCallSite _cs, String _k, MethodType _type, long _i) {
		{
			// The first character of the site name picks the handle kind: four characters give
			// instance or static field getters and setters; for methods, character 0xED gives
			// findVirtual, 'L' gives findStatic, and any other gives findSpecial with the
			// declaring class as caller.
			final int _kind = _k.charAt(0);
			MethodHandle _h;
			Field _f = null;
			Method _m = null;
			try {
				switch (_kind) {
					case '\u00c7':
					case 'Q':
					case '\u00d9':
					case '\u00e6':
						_f = resolveField(_i);
						final Class _cl = _f.getDeclaringClass();
						final String _fn = _f.getName();
						final Class _ft = _f.getType();
						switch (_kind) {
							case '\u00c7': _h = _l.findGetter(_cl, _fn, _ft); break;
							case 'Q': _h = _l.findSetter(_cl, _fn, _ft); break;
							case '\u00d9': _h = _l.findStaticGetter(_cl, _fn, _ft); break;
							default: _h = _l.findStaticSetter(_cl, _fn, _ft); break;
						}
						break;
					default:
						_m = resolveMethod(_i);
						final Class _mc = _m.getDeclaringClass();
						final String _mn = _m.getName();
						final MethodType _mt = MethodType.methodType(_m.getReturnType(), _m.getParameterTypes());
						switch (_kind) {
							case '\u00ed': _h = _l.findVirtual(_mc, _mn, _mt); break;
							case 'L': _h = _l.findStatic(_mc, _mn, _mt); break;
							default: _h = _l.findSpecial(_mc, _mn, _mt, _mc); break;
						}
						break;
				}
				// The site's last parameter is the long id, so a long is dropped at that index and
				// the handle accepts and ignores it; for the (int, long) decode type that index is
				// 1.
				return MethodHandles.dropArguments(_h, _type.parameterCount()-1, long.class);
			} catch (Exception e) {
				final StringBuilder sb = new StringBuilder();
				sb.append(e.getClass().getName()).append(" : ").append(_f != null ? _f.toString() : _m != null ? _m.toString() : " null ").append(" : ").append(e.toString());
				throw new RuntimeException(sb.toString());
			}
		}
	}
}
