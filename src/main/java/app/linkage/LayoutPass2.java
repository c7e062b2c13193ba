/*
 * Lays out a panel for a workspace's widget tree: it sizes a panel and a snapshot to the workspace
 * width, sets the panel title, adds and colours each top-level widget, and gives every widget in
 * each subtree that width. The title text comes through a call site linked at run time. On its
 * first call that site reads a long key from its last argument, resolves a Method or Field from it
 * reflectively, retargets itself to that member and completes the call. Resolution shares two
 * static tables, resolved and decoded, indexed by the key's top bits, and CallSiteLinker cells
 * hold each linked handle or link failure.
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

/**
 * Holds the workspace whose geometry drives the layout and the label whose widgets are laid out.
 */
class LayoutPass2 implements Paintable {
  final Workspace context;

  final SelectableLabel tree;

  LayoutPass2(Workspace context, SelectableLabel tree) {
    this.context = context;
    this.tree = tree;
  }

	/**
	 * The returned site starts with a target that collects every call argument into an Object[].
	 * Lookup, site, name and type are bound in front, and the result goes to the handler from
	 * invokeBootstrapHandle. explicitCastArguments adapts that target to the site's own type, so
	 * the first call lands in the handler, which can then relink the site. Any failure is wrapped
	 * with the call name and type.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup,
			String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle target = MethodHandles.insertArguments(
					invokeBootstrapHandle()
							.asCollector(Object[].class, type.parameterCount()),
					0, lookup, site, name, type);
			target = MethodHandles.explicitCastArguments(target, type);
			site.setTarget(target);
			return site;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name
					+ " : " + type.toString(), e);
		}
	}

	/**
	 * Signature the handler must have: the four bound values, then the collected call arguments.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class,
				MutableCallSite.class, String.class, MethodType.class,
				Object[].class };
		return MethodType.methodType(Object.class, params);
	}

	/**
	 * Runs on the first call only: it resolves the member, installs it on the site so later calls
	 * go straight to it, then finishes the current call with the same arguments.
	 */
	private static Object invokeBootstrap(MethodHandles.Lookup lookup,
			MutableCallSite site, String name, MethodType type, Object[] args) {
		try {
			// the last argument carries the key of the member to link
			long value = (Long) args[args.length - 1];
			MethodHandle target = linkHandle(lookup, site, name, type, value);
			// The site is retargeted before invoking, so this handler is skipped from then on even
			// if the invocation below throws.
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			// linkHandle appended an ignored long at the end, so the target takes all args.length
			// values, the key included.
			MethodHandle spreader = target.asSpreader(Object[].class,
					args.length);
			return spreader.invoke(args);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * The cast to T is unchecked and erased, so checked throwables escape without wrapping; the
	 * return type lets callers write throw rethrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		throw (T) t;
	}

	/**
	 * Field kinds give a getter, setter, static getter or static setter. For methods, '¥' gives a
	 * virtual handle and 'u' a static one. Any other character gives findSpecial with the
	 * declaring class as the special caller.
	 */
	private static MethodHandle linkHandle(MethodHandles.Lookup lookup,
			MutableCallSite site, String name, MethodType type, long value) {
		// the first character of the name selects the kind of member access
		char kind = name.charAt(0);
		Method m = null;
		Field f = null;
		try {
			MethodHandle target;
			if (kind == 'z' || kind == 'ê' || kind == 'È'
					|| kind == 'H') {
				f = resolveField(value);
				Class<?> c = f.getDeclaringClass();
				String n = f.getName();
				Class<?> t = f.getType();
				if (kind == 'z')
					target = lookup.findGetter(c, n, t);
				else if (kind == 'ê')
					target = lookup.findSetter(c, n, t);
				else if (kind == 'È')
					target = lookup.findStaticGetter(c, n, t);
				else
					target = lookup.findStaticSetter(c, n, t);
			} else {
				m = resolveMethod(value);
				Class<?> c = m.getDeclaringClass();
				String n = m.getName();
				MethodType mt = MethodType.methodType(m.getReturnType(),
						m.getParameterTypes());
				if (kind == '¥')
					target = lookup.findVirtual(c, n, mt);
				else if (kind == 'u')
					target = lookup.findStatic(c, n, mt);
				else
					target = lookup.findSpecial(c, n, mt, c);
			}
			// Adds an ignored long at the last position of the site type so the handle matches a
			// site signature that ends in the key; for example, a static (int)String becomes
			// (int,long)String.
			return MethodHandles.dropArguments(target, type.parameterCount() - 1,
					long.class);
		} catch (Exception e) {
			// The message names whichever member was resolved before the failure, or " null " if
			// neither was.
			StringBuilder b = new StringBuilder();
			b.append(e.getClass().getName())
					.append(" : ")
					.append(
							f != null ? f.toString() : m != null ? m.toString()
									: " null ").append(" : ")
					.append(e.toString());
			throw new RuntimeException(b.toString());
		}
	}

	/**
	 * Each entry stays a String until resolveClass, resolveMethod or resolveField replaces it with
	 * the resolved Class, Method or Field. Entries that are not Strings are returned as they are.
	 */
	private static final Object[] resolved = new Object[5];

	/**
	 * A non-null entry means decodeIndex has already produced the text for that index.
	 */
	private static final String[] decoded = new String[5];

	static {
		// The tables must be filled before any key is resolved.
		initTables();
	}

	@Override
	public void execute() {
		// The same width is used for the panel, the snapshot and every widget.
		double c = context.getWidth();
		// Panel height is the workspace's y offset from its parent.
		Panel q = new Panel(c, context.getY() - context.getParent().getY());
		// The snapshot must be stored on the workspace before the next two lines read it back
		// through getSnapshot.
		Workspace.setSnapshot(context, (Snapshot) ModuleOverlay.attach(context, q, Snapshot.class));
		// Places the snapshot 2 units above the parent's y.
		Workspace.getSnapshot(context).setY(context.getParent().getY() - 2.0);
		Workspace.getSnapshot(context).setWidth(c);
		q.setY(context.getY() - context.getParent().getY());
		// Goes through the runtime-linked call site with a fixed int and key.
		q.getTitle().setText(callSiteInvoke(5668, 313197493428589L));

		q.addMarker(new Marker3(ColorTheme.current.accent, 0.5, c), new Object[0]);
		// Each widget gets the normal colour, switched to highlight only when it has an action and
		// that action has a target; then its whole subtree is sized.
		for (Widget4 w : tree.getWidgets()) {
			try {
				q.add(new Widget4[] { w });
				try {
					w.setColor(ColorTheme.current.normal);
					if (w.getAction() != null && w.getAction().getTarget() != null)
						w.setColor(ColorTheme.current.highlight);
				} catch (GameException e) {
					throw asLayoutException(e);
				}
			} catch (GameException e) {
				throw asLayoutException(e);
			}
			layoutSubtree(w, c);
		}
		// The panel colour is set only after all widgets are added.
		q.setColor(ColorTheme.current.normal);
	}

	/**
	 * Recursion depth equals the depth of the widget tree; every node is made visible with width
	 * and max width both equal to s.
	 */
	private void layoutSubtree(Widget4 w, double s) {
		w.setVisible(true);
		w.setWidth(s);
		w.setMaxWidth(s);
		for (Widget4 n : w.getChildren()) {
			layoutSubtree(n, s);
		}
	}

	/**
	 * Looks up the handler once and stores the handle, or a LinkageError, in cell 0; later calls
	 * get the same handle or the same rethrown error.
	 */
	private static MethodHandle invokeBootstrapHandle() {
		CallSiteLinker linked = CallSiteLinker.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(0, MethodHandles.lookup()
						.findStatic(LayoutPass2.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// A reflective failure becomes the matching LinkageError through failure.
				linked = CallSiteLinker.keep(0, null,
						CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(0, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Links the site in cell 1 once, then calls its current target. invokeExact needs exactly
	 * (int,long)String, which matches callSiteType. Any throwable is rethrown unchecked.
	 */
	private static String callSiteInvoke(int p0, long p1) {
		CallSiteLinker linked = CallSiteLinker.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(1, CallSiteLinker.site(
						bootstrapMethodHandle(), MethodHandles.lookup(), "",
						callSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(1, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
		} catch (Throwable t) {
			throw CallSiteLinker.pass(t);
		}
	}

	/**
	 * Same once-only lookup as cell 0, here for a handle with the bootstrapMethodType shape,
	 * stored in cell 2.
	 */
	private static MethodHandle bootstrapMethodHandle() {
		CallSiteLinker linked = CallSiteLinker.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinker.keep(2, MethodHandles.lookup()
						.findStatic(LayoutPass2.class, "", bootstrapMethodType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinker.keep(2, null,
						CallSiteLinker.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinker.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapMethodType() {
		Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class,
				String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, params);
	}

	private static MethodType callSiteType() {
		Class<?>[] params = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, params);
	}

	// Decodes the table entry addressed by the top bits of the key once and
	// returns its index.
	private static int decodeIndex(long value) {
		// Key bits 46 and up give the index; both tables hold five entries, so only 0 to 4 are
		// valid.
		int index = (int) (value >>> 46);
		if (decoded[index] != null)
			return index;
		Object e = resolved[index];
		// Entries already resolved or preset, such as entry 1, need no text.
		if (!(e instanceof String))
			return index;
		int seed;
		int n;
		int key;
		// Key bits 42 to 47 select one of 64 keys; 63 reaches the default.
		switch ((int) (value >>> 42 & 63)) {
		case 0:
			key = 16;
			break;
		case 1:
			key = 46;
			break;
		case 2:
			key = 3;
			break;
		case 3:
			key = 50;
			break;
		case 4:
			key = 47;
			break;
		case 5:
			key = 18;
			break;
		case 6:
			key = 63;
			break;
		case 7:
			key = 51;
			break;
		case 8:
			key = 58;
			break;
		case 9:
			key = 9;
			break;
		case 10:
			key = 61;
			break;
		case 11:
			key = 11;
			break;
		case 12:
			key = 17;
			break;
		case 13:
			key = 41;
			break;
		case 14:
			key = 15;
			break;
		case 15:
			key = 30;
			break;
		case 16:
			key = 22;
			break;
		case 17:
			key = 42;
			break;
		case 18:
			key = 36;
			break;
		case 19:
			key = 26;
			break;
		case 20:
			key = 8;
			break;
		case 21:
			key = 48;
			break;
		case 22:
			key = 24;
			break;
		case 23:
			key = 37;
			break;
		case 24:
			key = 20;
			break;
		case 25:
			key = 21;
			break;
		case 26:
			key = 52;
			break;
		case 27:
			key = 12;
			break;
		case 28:
			key = 1;
			break;
		case 29:
			key = 38;
			break;
		case 30:
			key = 25;
			break;
		case 31:
			key = 49;
			break;
		case 32:
			key = 0;
			break;
		case 33:
			key = 27;
			break;
		case 34:
			key = 10;
			break;
		case 35:
			key = 62;
			break;
		case 36:
			key = 40;
			break;
		case 37:
			key = 44;
			break;
		case 38:
			key = 31;
			break;
		case 39:
			key = 56;
			break;
		case 40:
			key = 5;
			break;
		case 41:
			key = 57;
			break;
		case 42:
			key = 29;
			break;
		case 43:
			key = 28;
			break;
		case 44:
			key = 32;
			break;
		case 45:
			key = 43;
			break;
		case 46:
			key = 34;
			break;
		case 47:
			key = 60;
			break;
		case 48:
			key = 39;
			break;
		case 49:
			key = 2;
			break;
		case 50:
			key = 13;
			break;
		case 51:
			key = 14;
			break;
		case 52:
			key = 19;
			break;
		case 53:
			key = 4;
			break;
		case 54:
			key = 55;
			break;
		case 55:
			key = 53;
			break;
		case 56:
			key = 35;
			break;
		case 57:
			key = 59;
			break;
		case 58:
			key = 54;
			break;
		case 59:
			key = 33;
			break;
		case 60:
			key = 23;
			break;
		case 61:
			key = 45;
			break;
		case 62:
			key = 6;
			break;
		default:
			key = 7;
		}
		seed = key;
		int[] seeds = new int[6];
		// Six 7-bit fields, from bits 35–41 down to 0–6, each minus the selected key and wrapped
		// into 0–127; with key 50, a field of 10 gives 10-50+128 = 88.
		for (n = 0; n < seeds.length; n++) {
			int s = (int) (value >>> 7 * (5 - n) & 127) - seed;
			if (s < 0)
				s += 128;
			seeds[n] = s;
		}
		char[] chars = ((String) e).toCharArray();
		// Characters cycle through the six values. A zero value stops the loop and leaves the rest
		// of the text unchanged.
		for (n = 0; n < chars.length; n++) {
			int s = seeds[n % seeds.length];
			if (s == 0)
				break;
			chars[n] ^= s;
		}
		decoded[index] = new String(chars);
		return index;
	}

	/**
	 * Decoded text is: class key in base 36, '\b', name, '\b', then type keys each ending in '\b',
	 * with the last one being the return type.
	 */
	private static Method resolveMethod(long value) {
		int index = decodeIndex(value);
		Object e = resolved[index];
		if (e instanceof String) {
			String s = decoded[index];
			int classStart = 0;
			int classEnd = s.indexOf('\b');
			Class<?> cls = resolveClass(Long.parseLong(s.substring(classStart,
					classEnd), 36));
			int nameStart = classEnd + 1;
			int nameEnd = s.indexOf('\b', nameStart);
			String methodName = s.substring(nameStart, nameEnd);
			// parameter types followed by the return type
			int typeCount = -1;
			for (int p = nameEnd;;) {
				typeCount++;
				p++;
				p = s.indexOf('\b', p);
				if (p <= -1) {
					break;
				}
			}
			Class<?>[] typeParams = new Class[typeCount - 1];
			Class<?> ret = null;
			int p = nameEnd + 1;
			for (int i = 0; i < typeCount; ++i) {
				int q = s.indexOf('\b', p);
				ret = resolveClass(Long.parseLong(s.substring(p, q), 36));
				if (i < typeCount - 1) {
					typeParams[i] = ret;
				}
				p = q + 1;
			}
			Method m = null;
			Class<?> c = cls;
			// Searches declared methods up the superclass chain to Object. A null superclass
			// switches to the class from a fixed key and stops this pass.
			for (;;) {
				m = findMethod(c, methodName, ret, typeParams.length,
						typeParams);
				if (m != null) {
					resolved[index] = m;
					return m;
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				c = c.getSuperclass();
				if (c == null) {
					c = resolveClass(244858938619485L);
					break;
				}
			}
			// Then checks the interfaces of each class in the chain, including their
			// superinterfaces.
			c = cls;
			for (;;) {
				Class<?>[] interfaces = c.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						m = findMethodInInterfaces(interfaces[i], methodName,
								ret, typeParams.length, typeParams);
						if (m != null) {
							resolved[index] = m;
							return m;
						}
					}
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				c = c.getSuperclass();
				if (c == null) {
					c = resolveClass(244858938619485L);
				}
			}
			StringBuffer x = new StringBuffer();
			x.append("NoSuchMethodException in ");
			x.append(cls.getName());
			x.append(' ');
			x.append(ret.getName());
			x.append(' ');
			x.append(methodName);
			x.append('(');
			for (int i = 0; i < typeParams.length; i++) {
				x.append(typeParams[i].getName());
				if (i + 1 < typeParams.length)
					x.append(", ");
			}
			x.append(')');
			throw new RuntimeException(x.toString());
		}
		// A cached Method skips all parsing.
		return (Method) e;
	}

	/**
	 * Decoded text is: class key, '\b', field name, '\b', then the type key running to the end.
	 */
	private static Field resolveField(long value) {
		int index = decodeIndex(value);
		Object e = resolved[index];
		if (e instanceof String) {
			String s = decoded[index];
			int classStart = 0;
			int classEnd = s.indexOf('\b');
			Class<?> cls = resolveClass(Long.parseLong(s.substring(classStart,
					classEnd), 36));
			int nameStart = classEnd + 1;
			int nameEnd = s.indexOf('\b', nameStart);
			String fieldName = s.substring(nameStart, nameEnd);
			int typeStart = nameEnd + 1;
			Class<?> type = resolveClass(Long.parseLong(s.substring(typeStart),
					36));
			Field f = null;
			Class<?> c = cls;
			// Each class is checked for a declared field first, then through its interfaces,
			// before moving to its superclass.
			for (;;) {
				f = findField(c, fieldName, type);
				if (f != null) {
					resolved[index] = f;
					return f;
				}
				Class<?>[] interfaces = c.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						f = findFieldInInterfaces(interfaces[i], fieldName,
								type);
						if (f != null) {
							resolved[index] = f;
							return f;
						}
					}
				}
				if (c.getName().equals("java.lang.Object")) {
					break;
				}
				c = c.getSuperclass();
				if (c == null) {
					c = resolveClass(244858938619485L);
				}
			}
			StringBuffer x = new StringBuffer();
			x.append("NoSuchFieldException in ");
			x.append(cls.getName());
			x.append(' ');
			x.append(type.getName());
			x.append(' ');
			x.append(fieldName);
			throw new RuntimeException(x.toString());
		}
		return (Field) e;
	}

	/**
	 * Returns the same instance unchanged; callers throw its result.
	 */
	private static GameException asLayoutException(GameException e) {
		return e;
	}

	/**
	 * Loads the class from the decoded text on first use and caches it. The wrapping exception
	 * carries only the original's text, not its cause.
	 */
	private static Class resolveClass(long value) {
		Object e = null;
		int index = decodeIndex(value);
		e = resolved[index];
		try {
			if (e instanceof String) {
				Class cls = Class.forName(decoded[index]);
				resolved[index] = cls;
				return cls;
			}
		} catch (Exception x) {
			throw new RuntimeException(x.toString());
		}
		return (Class) e;
	}

	private static void initTables() {
		// Preset entry 1 is returned as the int primitive type without being decoded or loaded.
		resolved[1] = Integer.TYPE;
		resolved[0] = resolved[2] = resolved[3] = resolved[4] = "";
		decoded[1] = "java/lang/Integer";
	}

	/**
	 * Only declared fields are searched; the name must match and the type must be the identical
	 * Class. The first match wins.
	 */
	private static Field findField(Class c, String name, Class type) {
		Field[] fields = c.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			if (f.getName().equals(name) && f.getType() == type) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Depth-first through superinterfaces; returns null when nothing matches.
	 */
	private static Field findFieldInInterfaces(Class c, String name, Class type) {
		Field f = findField(c, name, type);
		if (f != null)
			return f;
		Class[] interfaces = c.getInterfaces();
		if (interfaces == null)
			return null;
		for (int i = 0; i < interfaces.length; i++) {
			f = findFieldInInterfaces(interfaces[i], name, type);
			if (f != null)
				return f;
		}
		return null;
	}

	/**
	 * Matches name, identical return type, parameter count and each parameter type in order;
	 * returns the first match in getDeclaredMethods order.
	 */
	private static Method findMethod(Class c, String name, Class ret,
			int args, Class[] types) {
		Method[] methods = c.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			if (!m.getName().equals(name) || m.getReturnType() != ret)
				continue;
			Class<?>[] types1 = m.getParameterTypes();
			if (types1.length != args)
				continue;
			for (int j = 0;;) {
				if (j >= args)
					return m;
				if (types1[j] != types[j])
					break;
				++j;
			}
		}
		return null;
	}

	/**
	 * Same depth-first search as findFieldInInterfaces, for methods.
	 */
	private static Method findMethodInInterfaces(Class c, String name,
			Class ret, int args, Class[] types) {
		Method m = findMethod(c, name, ret, args, types);
		if (m != null)
			return m;
		Class[] interfaces = c.getInterfaces();
		if (interfaces == null)
			return null;
		for (int i = 0; i < interfaces.length; i++) {
			m = findMethodInInterfaces(interfaces[i], name, ret, args, types);
			if (m != null)
				return m;
		}
		return null;
	}

	/**
	 * Holds either a linked value or the LinkageError hit while linking.
	 */
	private static final class CallSiteLinker {
		/**
		 * Slot 0 holds the handler handle, slot 1 the call site, and slot 2 the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(
				3);
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(int cell, Object value, LinkageError error) {
			// compareAndSet stores only into an empty slot. When threads race, the first stored
			// result wins and every caller gets that one.
			cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A failed link throws the same error on every use.
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Requires a CallSite whose target type equals args[2], the requested type. Errors pass
		 * through; any other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof java.lang.invoke.CallSite))
					throw new ClassCastException();
				if (!((java.lang.invoke.CallSite) result).getTarget().type()
						.equals(args[2]))
					throw new WrongMethodTypeException();
				return result;

			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Requires a bootstrap taking at least two parameters, with Lookup first; its
				// result goes through an identity handle of type args[2], which casts it.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) 
									!= MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap
						.invokeWithArguments(args));

			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Reuses a LinkageError cause if there is one. Otherwise it picks the error matching the
		 * exception type, defaulting to IncompatibleClassChangeError, with the cause set to e's
		 * cause or e itself.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError x = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				x = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				x = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				x = new NoSuchFieldError(e.getMessage());
			x.initCause(e.getCause() == null ? e : e.getCause());
			return x;
		}

		/**
		 * Same unchecked rethrow trick as rethrow above.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t)
				throws T {
			@SuppressWarnings("unchecked")
			T out = (T) t;
			throw out;
		}
	}
}
