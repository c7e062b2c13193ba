/*
 * An action bar that adds a clickable panel to a progress item and keeps an active flag, which
 * enables or disables its child widgets on each refresh. The panel text and the members this code
 * calls are resolved at run time. loadString goes through a call site created once, and on its
 * first call bootstrapInvoke picks a member handle by the site name, installs it as the target and
 * runs it. Member descriptors sit in cache as coded strings; decodeKey XORs them into names once,
 * and the resolvers replace each string in cache with the Class, Field or Method it names. Linkage
 * keeps each lazily created handle, or its linkage error, in a shared atomic slot so later calls
 * reuse the first result.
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ActionBar extends ProgressItem {
	/**
	 * Five slots picked by the high bits of a key; each holds a coded descriptor string until it
	 * is resolved, then the Class, Field or Method it names.
	 */
	private static final Object[] cache = new Object[5];
	/**
	 * Resolved by loadString when the instance is initialized, which is after the superclass
	 * constructor and before the rest of the constructor body.
	 */
	private   LabelWidget2     panel        = new LabelWidget2(loadString(424, 350716284647917L));
	/**
	 * Widgets added through addChildren; refresh sets each one's enabled state from active.
	 */
	private   List<Widget4>     children     = new ArrayList<>();
	/**
	 * Decoded descriptor text per cache slot; a non-null entry marks the slot as decoded, so
	 * decodeKey never decodes it again.
	 */
	private static final String[] names = new String[5];
	private   boolean           active;

	public ActionBar(Actor2 actor, String text, String secondaryText) {
		// Delegates with a default value of 1.0.
		this(actor, text, secondaryText, 1.0);
	}

	public ActionBar(Actor2 actor, String text, String secondaryText, double value) {
		super(actor, text, secondaryText, value);
		panel.addListener(new OwnerToggle(this));
		addItems(new Widget4[]{panel});
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean value) {
		// Setting the flag refreshes at once, so the children's enabled state and the layout
		// follow it.
		active = value;
		refresh();
	}

	/**
	 * Walks the whole child list, not only the new widgets, so each call also hides and disables
	 * children added earlier; refresh later changes only their enabled state.
	 */
	public void addChildren(Widget4... widgets) {
		getLayout().addChildren(widgets);
		children.addAll(Arrays.asList(widgets));

		for (Widget4 widget : children) {
			try {
				widget.setBackground(Defaults.BACKGROUND);
				widget.setVisible(false);
				widget.setEnabled(false);
				widget.setBackground(Defaults.BACKGROUND);
				if (widget.getLayout() != null && widget.getLayout().getFirst() != null) {
					// Widgets whose layout has a first entry get a darker shade, overriding the
					// default background set above.
					widget.setBackground(Defaults.BACKGROUND.darker());
				}
			} catch (GameException e) {
				// wrapException returns its argument unchanged, so the original GameException is
				// rethrown.
				throw wrapException(e);
			}
		}

	}

	/**
	 * Visibility is left as addChildren set it; after the children are updated, the layout is
	 * recomputed.
	 */
	public void refresh() {
		for (Widget4 widget : children) {
			widget.setEnabled(active);
		}

		getLayout().layout();
	}

	public LabelWidget2 getPanel() {
		return panel;
	}

	@Override
	public void paint() {
		try {
			// The base item is painted before the panel is positioned relative to this bar.
			super.paint();
		} catch (GameException e) {
			throw wrapException(e);
		}

		panel.setFillColor2(active ? Defaults.HIGHLIGHT : null);
		// Example: with posX 100 and height 40 the panel's x is 100 + 40 - 12.5 - 16 = 111.5.
		panel.setPosX(getPosX() + getHeight() - 12.5 - 8.0F * 2.0F);
		panel.setPosY(getPosY());
		panel.setWidth(getWidth());
	}

	/**
	 * Sets the flag directly without calling refresh, and returns the value stored.
	 */
	static boolean assignActive(ActionBar bar, boolean value) {
		bar.active = value;
		return value;
	}

	static boolean readActive(ActionBar bar) {
		return bar.active;
	}

	/**
	 * Gets the call site from Linkage slot 0, creating it on first use. If creation throws a
	 * LinkageError, that error is stored and rethrown by get on this and every later call.
	 */
	private static String loadString(int key, long hash) {
		Linkage linked = Linkage.all.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", loadStringType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the call to match (int, long)String exactly, which is why the
			// result is cast to String right here.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, hash);
		} catch (Throwable thrown) {
			// pass rethrows the throwable unchanged, checked exceptions included, without
			// wrapping.
			throw Linkage.pass(thrown);
		}
	}

	private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
		// The first target collects all call arguments into an Object[] and forwards them to
		// bootstrapInvoke, with lookup, site, name and type put in front; explicitCastArguments
		// adapts its Object return to the site type, so the real target is resolved on the first
		// call.
		MutableCallSite callSite = new MutableCallSite(type);
		try {
			callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapInvokeHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name, type), type));
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
		}
	}

	private static final Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
		MethodHandle mh;
		try {
			// The last call argument is the long key naming the member.
			mh = bootstrapHandle(lookup, callSite, name, type, ((Long) args[args.length - 1]).longValue());
			// The resolved handle becomes the site's target, so later calls go straight to it and
			// skip this method.
			callSite.setTarget(MethodHandles.explicitCastArguments(mh, type));
			// The current call is finished by spreading the collected arguments into the new
			// handle.
			return (Object) mh.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e) {
			throw rethrow(e);
		}

	}

	// The first character of the call site name selects the kind of member handle
	private static final MethodHandle bootstrapHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String name, MethodType type, long key) {
		Field f = null;
		Method method = null;
		char c;
		MethodHandle mh;
		c = name.charAt(0);
		try {
			// 'E' and 'U' give instance and static getters, 'f' and 'e' instance and static
			// setters; any other character resolves a method, where 'F' means virtual, 'k' static,
			// and anything else a special call on the declaring class.
			if(c == 'E' || c == 'f' || c == 'U'|| c == 'e') {
				f = resolveField(key);
				Class cls = f.getDeclaringClass();
				name = f.getName();
				Class ft = f.getType();
				if (c == 'E')
					mh = caller.findGetter(cls, name, ft);
				else if (c == 'f')
					mh = caller.findSetter(cls, name, ft);
				else if (c == 'U')
					mh = caller.findStaticGetter(cls, name, ft);
				else
					mh = caller.findStaticSetter(cls, name, ft);
			} else {
				method = resolveMethod(key);
				Class<?> cls = method.getDeclaringClass();
				name = method.getName();
				MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
				if (c == 'F')
					mh = caller.findVirtual(cls, name, mt);
				else if (c == 'k')
					mh = caller.findStatic(cls, name, mt);
				else
					mh = caller.findSpecial(cls, name, mt, cls);
			}
			// The site passes the key as its last argument, so a long is inserted there. Example:
			// a getter of type (Object)T on a site of type (Object,long)Object becomes
			// (Object,long)T.
			return MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			// The message names the resolved field or method when resolution got that far.
			throw new RuntimeException(e.getClass().getName() + " : " + (f != null ? f.toString() : (method != null) ? method.toString() : " null ") + " : " + e.toString());
		}
	}

	/**
	 * Descriptors are parts separated by '\b': owner class key in base 36, method name, then each
	 * parameter type key and last the return type key, each of these followed by '\b'. The
	 * superclass chain is searched first, then the interfaces on that chain; the first match
	 * replaces the descriptor in cache.
	 */
	private static final Method resolveMethod(long hash) {
		Class cls;
		String name;
		int n_params;
		Class ret_type;
		String desc;
		Class owner;
		Method m;
		Object o;
		int index = decodeKey(hash);
		o = cache[index];
		if(o instanceof String) {
			desc = names[index];
			int di = desc.indexOf('\b');
			owner = resolveClass(Long.parseLong(desc.substring(0, di), 36));

			int dj = desc.indexOf('\b', ++di);
			name = desc.substring(di, dj);
			// Every type after the name ends with '\b'; the last one is the return type
			n_params = -1;
			// Counts the '\b' characters after the name; for the tail "A\bB\bR\b" the count is 3.
			int scan = dj;
			do {
				++n_params;
			} while((scan = desc.indexOf('\b', ++scan)) > -1);

			// With that count of 3, two parameter slots are made and n_params becomes 2.
			Class[] c_params = new Class[--n_params];
			++dj;

			ret_type = null;
			for(int k = 0; k < n_params + 1; ++k) {
				di = desc.indexOf('\b', dj);

				// Each type passes through ret_type and only the first n_params go into the array,
				// so it ends holding the last type, the return type.
				ret_type = resolveClass(Long.parseLong(desc.substring(dj, di), 36));
				if(k < n_params) {
					c_params[k] = ret_type;
				}
				dj = di + 1;
			}

			cls = owner;
			do {
				m = matchMethod(cls, name, ret_type, n_params, c_params);
				if(m != null) {
					cache[index] = m;
					return m;
				}
				if(cls.getName().equals("java.lang.Object")) {
					break;
				}
				cls = cls.getSuperclass();
				// With no superclass the first pass stops here.
				if(cls == null) {
					resolveClass(259837566739425L);
					break;
				}
			} while(true);

			// Second pass: each class's interfaces and their superinterfaces are searched through
			// findMethod.
			cls = owner;
			do {
				Class[] cis = cls.getInterfaces();
				if(cis != null){
					for(int i = 0; i < cis.length; ++i) {
						m = findMethod(cis[i], name, ret_type, n_params, c_params);
						if(m != null) {
							cache[index] = m;
							return m;
						}
					}
				}

				if(cls.getName().equals("java.lang.Object")) {
					break;
				}
				Class superclass = cls.getSuperclass();
				if(superclass == null)
					superclass = resolveClass(259837566739425L);
				cls = superclass;
			} while(true);

			// No match in either pass; the message lists owner, return type, name and parameter
			// types.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret_type.getName()).append(' ').append(name).append('(');
			for(int k = 0; k < n_params; ++k) {
				sb.append(c_params[k].getName());
				if(k + 1 < n_params)
					sb.append(", ");
			}
			sb.append(')');
			throw new RuntimeException(sb.toString());
		}

		return (Method) o;
	}

	/**
	 * Field descriptors are owner key, field name and type key, with no separator after the type.
	 * Each class's own fields are checked, then its interfaces, before moving to its superclass.
	 */
	private static final Field resolveField(long key) {
		Field f;
		String fname;
		Class type;
		String desc;
		Class cls;
		int index = decodeKey(key);
		Object o = cache[index];
		if(o instanceof String) {
			desc = names[index];
			int di = desc.indexOf('\b');
			cls = resolveClass(Long.parseLong(desc.substring(0, di), 36));
			int dj = desc.indexOf('\b', ++di);
			fname = desc.substring(di, dj);
			type = resolveClass(Long.parseLong(desc.substring(++dj), 36));
			Class c = cls;
			while(true) {
				f = matchField(c, fname, type);
				if(f != null) {
					cache[index] = f;
					return f;
				}
				Class[] cs = c.getInterfaces();
				if(cs != null)
					for(int i = 0; i < cs.length; ++i) {
						f = findField(cs[i], fname, type);
						if(f != null) {
							cache[index] = f;
							return f;
						}
					}

				if(c.getName().equals("java.lang.Object"))
					break;
				Class sc = c.getSuperclass();
				if(sc == null)
					sc = resolveClass(259837566739425L);
				c = sc;
			}
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(fname);
			throw new RuntimeException(sb.toString());
		} else {
			return (Field) o;
		}
	}

	/**
	 * Depth-first through superinterfaces; returns the first match, or null.
	 */
	private static final Field findField(Class cls, String name, Class type) {
		Field field = matchField(cls, name, type);
		if (field != null)
			return field;
		Class[] is = cls.getInterfaces();
		if (is != null)
			for (int i = 0; i < is.length; i++) {
				field = findField(is[i],name,type);
				if (field != null)
					return field;
			}
		return null;
	}

	/**
	 * Looks only at fields the class itself declares; name and type must match exactly, with types
	 * compared by identity.
	 */
	private static final Field matchField(final Class cls,final String name,final Class type) {
		for (Field f : cls.getDeclaredFields()) {
			if (!f.getName().equals(name))
				continue;
			if (f.getType() != type)
				continue;
			return f;
		}
		return null;
	}

	private static Method findMethod(final Class cls, final String methodName, final Class returnType, final int n_params, final Class[] c_params) {
		Method m = matchMethod(cls, methodName, returnType, n_params, c_params);
		if (m != null)
			return m;
		Class[] is = cls.getInterfaces();
		if (is != null) {
			for (int i = 0; i < is.length; i++) {
				m = findMethod(is[i], methodName, returnType, n_params, c_params);
				if (m != null)
					return m;
			}
		}
		return null;
	}

	/**
	 * Name, return class and each parameter class must match exactly, with no boxing or widening,
	 * so int and Integer count as different.
	 */
	private static Method matchMethod(final Class cls,final String methodName, final Class returnType,	final int n_params, final Class[] c_params) {
		Method[] mm = cls.getDeclaredMethods();
		for (int i = 0; i < mm.length; i++) {
			Method m = mm[i];
			if (!m.getName().equals(methodName))
				continue;
			if (m.getReturnType() != returnType)
				continue;
			Class[] cmp = m.getParameterTypes();
			if (cmp.length != n_params)
				continue;
			boolean match = true;
			for (int n = 0; n < n_params; n++) {
				if (cmp[n] == c_params[n])
					continue;
				match = false;
				break;
			}
			if (match) {
				return m;
			}
		}
		return null;
	}

	private static final Class resolveClass(long key) {
		Object tv = null;

		int index = decodeKey(key);
		tv = cache[index];
		// Only a slot still holding a string is loaded; a resolved Class is returned as is.
		return tv instanceof String ? tryLoad(index) : (Class) tv;
	}

	private static final Class tryLoad(int index) {
		Class cls;
		try {
			cls = Class.forName(names[index]);
			// Storing the class in place of the string means each slot is loaded at most once.
			cache[index] = cls;
		} catch (Exception t) {
			// Only the cause's text is kept, not the exception itself.
			throw new RuntimeException(t.toString());
		}
		return cls;
	}

	// Decodes the cached entry at the key's index once and stores the result in names
	private static final int decodeKey(long key) {
		// The bits from 46 up pick the slot, so this value must be below 5 here.
		int index = (int)(key >>> 46);
		if(names[index] != null) {
			return index;
		}
		// Kept when the selector below matches no case.
		int shift = 25;
		Object cl = cache[index];
		if(cl instanceof String) {
			// The 6-bit field from bit 42 chooses the shift; 63 falls to the default.
			int decindex = (int)(key >>> 42 & 0x3fL);
			switch(decindex) {
				case 0: shift = 28; break;
				case 1: shift = 24; break;
				case 2: shift = 44; break;
				case 3: shift = 14; break;
				case 4: shift = 53; break;
				case 5: shift = 63; break;
				case 6: shift = 8; break;
				case 7: shift = 54; break;
				case 8: shift = 35; break;
				case 9: shift = 40; break;
				case 10: shift = 7; break;
				case 11: shift = 20; break;
				case 12: shift = 59; break;
				case 13: shift = 51; break;
				case 14: shift = 18; break;
				case 15: shift = 47; break;
				case 16: shift = 58; break;
				case 17: shift = 52; break;
				case 18: shift = 2; break;
				case 19: shift = 10; break;
				case 20: shift = 6; break;
				case 21: shift = 33; break;
				case 22: shift = 61; break;
				case 23: shift = 19; break;
				case 24: shift = 17; break;
				case 25: shift = 1; break;
				case 26: shift = 31; break;
				case 27: shift = 26; break;
				case 28: shift = 11; break;
				case 29: shift = 3; break;
				case 30: shift = 45; break;
				case 31: shift = 23; break;
				case 32: shift = 30; break;
				case 33: shift = 38; break;
				case 34: shift = 4; break;
				case 35: shift = 34; break;
				case 36: shift = 13; break;
				case 37: shift = 49; break;
				case 38: shift = 27; break;
				case 39: shift = 48; break;
				case 40: shift = 15; break;
				case 41: shift = 29; break;
				case 42: shift = 36; break;
				case 43: shift = 21; break;
				case 44: shift = 43; break;
				case 45: shift = 0; break;
				case 46: shift = 57; break;
				case 47: shift = 56; break;
				case 48: shift = 16; break;
				case 49: shift = 46; break;
				case 50: shift = 39; break;
				case 51: shift = 22; break;
				case 52: shift = 5; break;
				case 53: shift = 12; break;
				case 54: shift = 42; break;
				case 55: shift = 50; break;
				case 56: shift = 37; break;
				case 57: shift = 55; break;
				case 58: shift = 9; break;
				case 59: shift = 41; break;
				case 60: shift = 32; break;
				case 61: shift = 62; break;
				case 62: shift = 60; break;
				default: shift = 25;
			}
			// Six 7-bit groups, from bits 35 to 41 down to bits 0 to 6, each lowered by shift
			// modulo 128; example: a group of 10 with shift 25 gives 10 - 25 + 128 = 113.
			int[] shifters = new int[6];
			for(int shift_index = 0; shift_index < shifters.length; ++shift_index) {
				int shifted = (int) (key >>> 7 * (5 - shift_index) & 0x7fL) - shift;
				if(shifted < 0)
					shifted += 128;
				shifters[shift_index] = shifted;
			}
			char[] sca = ((String)cl).toCharArray();
			// Position i uses shifters[i % 6]; a zero value stops decoding there and leaves the
			// remaining characters unchanged.
			for(int i = 0; i < sca.length; ++i) {
				int xr_index = i % shifters.length;
				int xrv = shifters[xr_index];
				if(xrv == 0) {
					break;
				}
				sca[i] ^= xrv;
			}
			// The decoded text goes into names, while cache keeps the coded string until a
			// resolver replaces it.
			names[index] = new String(sca);
		}
		return index;
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		// The unchecked generic cast lets any throwable escape unwrapped; the return type only
		// lets callers write throw.
		throw (T) e;
	}

	private static GameException wrapException(GameException e) {
		return e;
	}

	static {
		// Runs during class initialization, so the slots are set before any static method reads
		// them.
		initVars();
	}

	private static void initVars() {
		Object[] os = cache;
		os[0] = "";
		// Slot 1 is set up already resolved, so decodeKey returns at once and resolveClass hands
		// back int.class without loading.
		os[1] = int.class;
		names[1] = "java/lang/Integer";
		os[2] = "";
		os[3] = "";
		os[4] = "";
	}

	private static MethodHandle callSiteBootstrapHandle() {
		// Looks up the static bootstrap in this class once and keeps it in slot 1; a reflective
		// failure is turned by failure into the matching LinkageError and stored, so later calls
		// rethrow it.
		Linkage linked = Linkage.all.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ActionBar.class, "", callSiteBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType callSiteBootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType loadStringType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static MethodHandle bootstrapInvokeHandle() {
		// Same pattern for the handle that bootstrapCallSite forwards to, kept in slot 2.
		Linkage linked = Linkage.all.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ActionBar.class, "", bootstrapInvokeType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapInvokeType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
				Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	final static class Linkage {
		/**
		 * One slot per lazily made value: 0 for the call site, 1 and 2 for the bootstrap handles.
		 */
		static final AtomicReferenceArray<Linkage> all =
				new AtomicReferenceArray<>(3);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int type, Object o, LinkageError e) {
			// Only the first value stored in a slot wins; after a race the returned entry may be
			// the other thread's, not the one passed in.
			all.compareAndSet(type, null, new Linkage(o, e));
			return all.get(type);
		}

		Object get() {
			// A stored error is thrown again on every call instead of retrying the link.
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// The third argument must be the MethodType that the target is checked against.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error e) {
				// Errors pass through as they are; any other throwable is wrapped as a
				// BootstrapMethodError.
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap must take at least two parameters, the first a Lookup.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// identity on the class given as third argument casts the bootstrap's result to
				// that type.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A LinkageError cause is returned directly; otherwise access, missing-method and
			// missing-field exceptions map to their matching errors, and anything else to
			// IncompatibleClassChangeError.
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			// The new error's cause is the original exception's cause if it has one, else the
			// exception itself.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
