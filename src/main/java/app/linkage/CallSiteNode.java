/*
 * Deactivates every other active module whenever it is refreshed and, while its gate setting is
 * on, remembers those modules so that the next refresh turns them back on; a change to another
 * module drops that memory. Around this sits static linkage code built on call sites. On its first
 * invocation, each call site resolves a field or method from a keyed slot, installs the matching
 * method handle as its own target and runs it. A slot key is a long whose upper bits pick a slot;
 * that slot's stored text is decoded once into names and parsed into classes, fields and methods,
 * which are then cached in constants. Bootstrap handles and the call sites behind the two
 * String-returning helpers are created lazily and kept, success or failure, in the Linkage cells.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

@SuppressWarnings("rawtypes")
public class CallSiteNode extends NamedModule {

	/**
	 * Decoded text per slot. decodeSlot fills an entry only while that slot's entry in constants
	 * is still a String, and a null entry here means the slot has not been decoded yet.
	 */
	private static final String[] names = new String[5];
	/**
	 * Modules this node disabled while the gate was on, in the order found; emptied once they are
	 * re-enabled or another module changes.
	 */
	private final List<Module2> children;
	/**
	 * Decides whether disabled modules are remembered so they can be restored; off by default.
	 */
	private final BooleanSetting gate =  BooleanSetting.createLabeled(this, decodeStringA(2955,343795691627473L), false, decodeStringB(2956,343795691627473L));
    /**
     * True between a refresh that disabled and stored modules and the refresh that restores them;
     * it only flips while the gate is on.
     */
    private boolean pending;
    
    /**
     * Per slot, either the still-encoded String or, once resolved, the cached Class, Field or
     * Method; every resolver tells the two apart with instanceof String.
     */
    private static final Object[] constants = new Object[5];

	static {
		// constants must be seeded before any slot is resolved, since every resolver reads it.
		initStrings();
	}

	/**
	 * Target of each fresh call site, reached with the site's arguments collected into args, the
	 * last being the long slot key. It resolves the real handle and makes it the site's new
	 * target, so later calls go straight to it. It then runs this first call itself by spreading
	 * args back out. Any throwable, checked or not, escapes unchanged through rethrow.
	 */
	private static Object bootstrapInvoke(Lookup caller, MutableCallSite site, String type, MethodType methodType,
			Object[] args) {
		try {
			MethodHandle target = resolveHandle(caller, site, type, methodType, (long) args[(args.length - 1)]);
			// explicitCastArguments adapts the resolved handle to the site's exact type, since
			// setTarget rejects a handle of any other type.
			site.setTarget(MethodHandles.explicitCastArguments(target, methodType));
			return target.asSpreader(Object[].class, args.length).invoke(args);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Builds a MutableCallSite whose initial target funnels every call into the handle from
	 * invokeHandle, with caller, site, name and type bound in front. For a site of type
	 * (Object,long)Object, for example, the collector packs both arguments into a two-element
	 * Object[]. The name given to the site becomes the type string whose first character
	 * resolveHandle switches on.
	 */
	private static CallSite bootstrap(Lookup caller, String name, MethodType methodType) {
		MutableCallSite cs = new MutableCallSite(methodType);
		try {
			MethodHandle _cmh = invokeHandle().asCollector(Object[].class, methodType.parameterCount());
			_cmh = MethodHandles.insertArguments(_cmh, 0, caller, cs, name, methodType);
			// The collector returns Object, so this cast gives the handle exactly the site's type,
			// as setTarget requires.
			_cmh = MethodHandles.explicitCastArguments(_cmh, methodType);
			cs.setTarget(_cmh);
			return cs;
		} catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
		}
	}

	private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite callSite, String type,
			MethodType methodType, long k) {
		char t = type.charAt(0);
		MethodHandle mh;
		
		Method m = null;
		Field f = null;
		try {
			if(t == 'r' || t == 'l'|| t == 't'|| t == 'X') {
				f = resolveField(k);

				Class c = f.getDeclaringClass();
				String fieldName = f.getName();
				Class fieldType = f.getType();
				
				if (t == 'r')
					mh = lookup.findGetter((Class) c, fieldName, fieldType);
				else if (t == 'l')
					mh = lookup.findSetter((Class) c, fieldName, fieldType);
				else if (t == 't')
					mh = lookup.findStaticGetter((Class) c, fieldName, fieldType);
				else 
					mh = lookup.findStaticSetter((Class) c, fieldName, fieldType);
			} else {
				m = resolveMethod(k);

				Class c = m.getDeclaringClass();
				String name = m.getName();
				MethodType t0 = MethodType.methodType(m.getReturnType(), m.getParameterTypes());

				if (t == '\u00e9')
					mh = lookup.findVirtual(c, name, t0);
				else if (t == 'a')
					mh = lookup.findStatic(c, name, t0);
				else
					mh = lookup.findSpecial(c, name, t0, c);
			}
			// Adds an ignored long parameter at the last position so the handle accepts the
			// trailing slot key every site passes; a virtual handle of type (Foo)int behind a
			// two-parameter site becomes (Foo,long)int.
			mh = MethodHandles.dropArguments(mh, methodType.parameterCount() - 1, long.class);
			return mh;
		} catch (Exception e) {
			// The message holds the exception class, the field or method if one was found, and the
			// original error text; the original exception is not attached as a cause.
			StringBuilder br = new StringBuilder();
			br.append(e.getClass().getName()).append(" : ").append( (f != null ? f.toString(): m != null ? m.toString() : " null ") ).append(" : ").append(e.toString());
			throw new RuntimeException(br.toString());
		}
	}

	/**
	 * Throws t without wrapping. The unchecked type variable lets checked exceptions past the
	 * compiler, and the RuntimeException return type lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Loads the class named by the slot's decoded text on first use and caches the Class in place
	 * of the encoded String. A load failure becomes a RuntimeException carrying only the message
	 * text.
	 */
	private static Class resolveClass(long k) {
		Class c = null;
		int idx = decodeSlot(k);

		Object csub = constants[idx];
		try {
			if (csub instanceof String) {
				c = Class.forName(names[idx]);
				
				constants[idx] = c;
				return c;
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		c = (Class) csub;
		return c;
	}

	/**
	 * Checks c's own declared fields first, then each superinterface, recursing depth-first in
	 * declaration order, and stops at the first match. Returns null when nothing matches;
	 * superclasses are left to the caller.
	 */
	private static Field findField(Class c, String fieldName, Class returnType) {
		Class[] fs;
		Field f = null;

		f = findDeclaredField(c, fieldName, returnType);
		if (f != null)
			return f;

		fs = c.getInterfaces();
		if (fs != null) {
			for (int i = 0; i < fs.length; i++) {
				f = findField(fs[i], fieldName, returnType);
				if (f != null)
					return f;
			}
		}
		return null;
	}

	/**
	 * Requires the exact name and identical type, so a field typed as a subtype or supertype of
	 * returnType does not match.
	 */
	private static Field findDeclaredField(Class c, String fieldName, Class returnType) {
		Field[] declFields = c.getDeclaredFields();
		for (Field d_f : declFields) {
			if (d_f.getName().equals(fieldName) && d_f.getType() == returnType) {
				return d_f;
			}
		}
		return null;
	}
	
	/**
	 * The slot's decoded text has the form class key, backspace, field name, backspace, type key,
	 * where both keys are base-36 longs fed back into resolveClass. The found Field replaces the
	 * String in constants, so each slot is parsed only once.
	 */
	private static Field resolveField(long k) {
		Field f = null;
		int idx = decodeSlot(k);

		Object csub = constants[idx];
		if (csub instanceof String) {
			String method_k = names[idx];
			int q_idx = method_k.indexOf((int) '\b');
			Class c = resolveClass(Long.parseLong(method_k.substring(0, q_idx), 36));

			int q_idx2 = method_k.indexOf((int) '\b', q_idx + 1);
			String fieldName = method_k.substring(q_idx + 1, q_idx2);

			Class ret = resolveClass(Long.parseLong(method_k.substring(q_idx2 + 1), 36));

			// Walks c and then each superclass, trying declared fields before that class's
			// interfaces, until java.lang.Object has been checked.
			Class ac = c;
			while (true) {
				f = findDeclaredField(ac, fieldName, ret);
				if (f != null)
					break;

				Class[] arr = ac.getInterfaces();
				if (arr != null) {
					for (int i = 0; i < arr.length; i++) {
						f = findField(arr[i], fieldName, ret);
						if (f != null)
							break;
					}
				}
				if (f != null)
					break;

				if (ac.getName().equals("java.lang.Object"))
					break;

				ac = ac.getSuperclass();
				
				// getSuperclass returns null for interfaces and primitives, so the walk continues
				// from the class resolved under this fixed key.
				if (ac == null)
					ac = resolveClass(213949663326968L);
			}
			if (f != null) {
				constants[idx] = f;
				return f;
			}

			// Reached when the walk stops at java.lang.Object without a match; the message lists
			// declaring class, field type and field name.
			StringBuffer e = new StringBuffer();
			e.append("NoSuchFieldException in ").append(c.getName()).append(' ').append(ret.getName()).append(' ')
					.append(fieldName);
			throw new RuntimeException(e.toString());
		}
		f = (Field) csub;
		return f;
	}

	/**
	 * Matches the name, the exact return type and the exact parameter types in order. l is the
	 * expected parameter count and must not exceed args.length; the first matching declared method
	 * wins.
	 */
	private static Method findDeclaredMethod(Class c, String method, Class ret, int l, Class[] args) {
		Method[] declMethods = c.getDeclaredMethods();

		for (Method d_m : declMethods) {
			if (d_m.getName().equals(method) && d_m.getReturnType() == ret) {
				Class[] m_args = d_m.getParameterTypes();
				if (m_args.length == l) {
					boolean match = true;
					for (int j = 0; j < l; j++) {
						if (m_args[j] != args[j]) {
							match = false;
							break;
						}
					}
					if (match)
						return d_m;
				}
			}
		}
		return null;
	}

	/**
	 * Same order as findField: c's declared methods first, then superinterfaces depth-first, with
	 * superclasses left to the caller.
	 */
	private static Method findMethod(Class c, String method, Class ret, int l, Class[] args) {
		Class[] ms;
		Method m = null;

		m = findDeclaredMethod(c, method, ret, l, args);
		if (m != null)
			return m;

		ms = c.getInterfaces();
		if (ms != null) {
			for (int i = 0; i < ms.length; i++) {
				m = findMethod(ms[i], method, ret, l, args);
				if (m != null)
					return m;
			}
		}
		return null;
	}

	/**
	 * The decoded text is class key, backspace, method name, backspace, then one base-36 type key
	 * per entry, each followed by a backspace, with the last entry being the return type. For
	 * example, entries k1 and k2 give i = 2, so args holds k1's class and r holds k2's class. At
	 * least one entry must be present, because args has length i - 1.
	 */
	private static Method resolveMethod(long k) {
		int idx = decodeSlot(k);
		Object csub = constants[idx];
		if (csub instanceof String) {
			String method_k = names[idx];
			int q_idx = method_k.indexOf((int) '\b');
			Class c = resolveClass(Long.parseLong(method_k.substring(0, q_idx), 36));

			int q_idx2 = method_k.indexOf((int) '\b', q_idx + 1);
			String method = method_k.substring(q_idx + 1, q_idx2);

			// count the type entries after the name; the last one is the return type
			int i = -1;
			int q_idx3 = q_idx2;
			{
				// Each pass restarts one past the last separator found, so i ends as the number of
				// separators after the name.
				do {
					i++;
					q_idx3++;
				} while ((q_idx3 = method_k.indexOf((int) '\b', q_idx3)) > -1);
			}

			Class[] args = new Class[i - 1];
			Class r = null;
			q_idx3 = q_idx2 + 1;
			// r keeps the last entry read, which is the return type.
			for (int j = 0; j < i; j++) {
				q_idx2 = method_k.indexOf((int) '\b', q_idx3);
				r = resolveClass(Long.parseLong(method_k.substring(q_idx3, q_idx2), 36));
				if (j < i - 1)
					args[j] = r;
				q_idx3 = q_idx2 + 1;
			}

			Class ac = c;
			Method m = null;
			// The first pass checks declared methods of c and each superclass up to
			// java.lang.Object before any interface, so a method declared in a class wins over an
			// interface method with the same signature.
			while (true) {
				m = findDeclaredMethod(ac, method, r, args.length, args);
				if (m != null)
					break;

				if (ac.getName().equals("java.lang.Object"))
					break;

				ac = ac.getSuperclass();
				if (ac == null) {
					resolveClass(213949663326968L);
					break;
				}
			}
			if (m != null) {
				constants[idx] = m;
				return m;
			}

			// The second pass runs only when no class in the chain declares the method, and
			// searches the interfaces of c and of each superclass.
			ac = c;
			while (true) {
				Class[] arr = ac.getInterfaces();
				if (arr != null) {
					for (i = 0; i < arr.length; i++) {
						m = findMethod(arr[i], method, r, args.length, args);
						if (m != null)
							break;
					}
				}
				if (m != null)
					break;

				if (ac.getName().equals("java.lang.Object")) {
					break;
				}

				ac = ac.getSuperclass();
				if (ac == null) {
					ac = resolveClass(213949663326968L);
				}
			}
			if (m != null) {
				constants[idx] = m;
				return m;
			}

			// The message gives declaring class, return type, method name and the comma-separated
			// parameter type names.
			StringBuffer e = new StringBuffer();
			e.append("NoSuchMethodException in ").append(c.getName()).append(' ').append(r.getName()).append(' ')
					.append(method).append('(');
			for (i = 0; i < args.length;) {
				e.append(args[i].getName());
				if (++i < args.length)
					e.append(", ");
			}
			e.append(')');
			throw new RuntimeException(e.toString());
		} else
			return (Method) csub;
	}

	// Decodes the stored entry of the slot once, using a key taken from the bits of k.
	private static int decodeSlot(long k) {
		// Bits 46 and up of k are the slot index, so 3L << 46 plus any lower bits selects slot 3.
		int idx = ((int) (k >>> 46));
		if (names[idx] == null) {
			Object csub = constants[idx];
			if (csub instanceof String) {
				int rot;
				// Bits 42 to 47 pick a rotation amount from this table; the value 63 falls through
				// to the default of zero.
				switch ((int) ((k >>> 42) & 63)) {
				case 0:
					rot = 50;
					break;
				case 1:
					rot = 4;
					break;
				case 2:
					rot = 35;
					break;
				case 3:
					rot = 21;
					break;
				case 4:
					rot = 25;
					break;
				case 5:
					rot = 38;
					break;
				case 6:
					rot = 60;
					break;
				case 7:
					rot = 52;
					break;
				case 8:
					rot = 53;
					break;
				case 9:
					rot = 10;
					break;
				case 10:
					rot = 55;
					break;
				case 11:
					rot = 20;
					break;
				case 12:
					rot = 18;
					break;
				case 13:
					rot = 24;
					break;
				case 14:
					rot = 47;
					break;
				case 15:
					rot = 28;
					break;
				case 16:
					rot = 6;
					break;
				case 17:
					rot = 7;
					break;
				case 18:
					rot = 34;
					break;
				case 19:
					rot = 26;
					break;
				case 20:
					rot = 23;
					break;
				case 21:
					rot = 30;
					break;
				case 22:
					rot = 8;
					break;
				case 23:
					rot = 59;
					break;
				case 24:
					rot = 42;
					break;
				case 25:
					rot = 9;
					break;
				case 26:
					rot = 33;
					break;
				case 27:
					rot = 63;
					break;
				case 28:
					rot = 36;
					break;
				case 29:
					rot = 11;
					break;
				case 30:
					rot = 51;
					break;
				case 31:
					rot = 46;
					break;
				case 32:
					rot = 49;
					break;
				case 33:
					rot = 29;
					break;
				case 34:
					rot = 27;
					break;
				case 35:
					rot = 43;
					break;
				case 36:
					rot = 1;
					break;
				case 37:
					rot = 12;
					break;
				case 38:
					rot = 61;
					break;
				case 39:
					rot = 41;
					break;
				case 40:
					rot = 3;
					break;
				case 41:
					rot = 48;
					break;
				case 42:
					rot = 15;
					break;
				case 43:
					rot = 62;
					break;
				case 44:
					rot = 37;
					break;
				case 45:
					rot = 13;
					break;
				case 46:
					rot = 54;
					break;
				case 47:
					rot = 31;
					break;
				case 48:
					rot = 16;
					break;
				case 49:
					rot = 14;
					break;
				case 50:
					rot = 40;
					break;
				case 51:
					rot = 17;
					break;
				case 52:
					rot = 39;
					break;
				case 53:
					rot = 19;
					break;
				case 54:
					rot = 58;
					break;
				case 55:
					rot = 5;
					break;
				case 56:
					rot = 22;
					break;
				case 57:
					rot = 45;
					break;
				case 58:
					rot = 2;
					break;
				case 59:
					rot = 57;
					break;
				case 60:
					rot = 56;
					break;
				case 61:
					rot = 32;
					break;
				case 62:
					rot = 44;
					break;
				default:
					rot = 0;
					break;
				}
				int[] rotes = new int[6];
				for (int i = 0; i < 6; ++i) {
					// Takes six 7-bit groups from the low 42 bits, highest first, and lowers each
					// by rot modulo 128; a group of 5 with rot 10 gives 5 - 10 + 128 = 123.
					rotes[i] = (int) ((k >>> (7 * (5 - i))) & 127) - rot;
					if (rotes[i] < 0)
						rotes[i] += 128;
				}
				char[] data = ((String) csub).toCharArray();
				// XORs the characters with the six key values in turn; at the first key value of
				// zero the loop stops and the rest of the text stays as stored.
				for (int i = 0; i < data.length; ++i) {
					int r = rotes[i % rotes.length];
					if (r == 0)
						break;
					data[i] = (char) (data[i] ^ r);
				}
				// Once names[idx] is set, later calls skip decoding because the check above only
				// decodes a null entry.
				names[idx] = new String(data);
			}
		}
		return idx;
	}

	/**
	 * Returns its argument so a catch block can write throw passThrough(ex) and rethrow the same
	 * exception object.
	 */
	private static SimpleParseException passThrough(SimpleParseException ex) {
		return ex;
	}

	/**
	 * Starts with no remembered modules and no pending restore, then registers the gate setting
	 * with the module.
	 */
	public CallSiteNode() {
		super(Strings.decodeString(2953), Strings.decodeString(2954));
		children = new ArrayList<>();
        pending = false;
        addChildren(new ConfigNode[]{this.gate});
		
	}

	/**
	 * Seeds all five slots; slot 1 holds int.class already resolved, so resolveClass returns it
	 * without a lookup.
	 */
	private static void initStrings() {
		constants[0] = "";
		constants[1] = int.class;
		names[1] = "java/lang/Integer";
		constants[2] = "";
		constants[3] = "";
		constants[4] = "";

	}

	// Disables every other active module; with the gate on, they are remembered and re-enabled on the next toggle.
	@Override
	public void refresh() {
		try
		{
			// Switches itself off first, so the node is left inactive when refresh returns.
			setActive(false);
			if(gate.get())
			{
				// With the gate on and modules A and B active, the first refresh sets pending to
				// true and disables and stores A and B. The next refresh sets pending back to
				// false, re-enables both and clears the list.
				pending = !pending;
				if(!pending){
					children.forEach(u -> u.setActive(true));
					children.clear();
					return;
				}
			}
			else pending =false;
			// Every other active module is switched off whatever the gate state; only with the
			// gate on is it also stored in children.
			for(Module2 u : Client.engine.getModuleManager().getModules()) 
			{
				if(u.isActive() && u != this) 
				{
					u.setActive(false);
					if(gate.get()) children.add(u); 
				}
			}
		} 
		catch (SimpleParseException ex) {
			throw passThrough(ex);
		}
	}

	@Override
	public void onModuleChanged(final Module2 u) {
		try
		{
			// A change reported for another module ends a pending cycle and forgets the stored
			// modules, so the next refresh disables modules again instead of restoring them.
			if(u != this) { pending = false; children.clear(); }
		} 
		catch (SimpleParseException ex) {
			throw passThrough(ex);
		}
	}
	
	/**
	 * On first use, links a call site of type (int,long)String through the bootstrap handle and
	 * keeps it in cell 0. If linking raises a LinkageError, that error is stored instead and
	 * rethrown on this and every later call.
	 */
	private static String decodeStringA(int i, long k) {
		Linkage o = Linkage.cells.get(0);
		if (o == null)
			try {
				o = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				o = Linkage.keep(0, null, e);
			}
		try {
			// invokeExact needs the call's static types to match the site exactly, hence the
			// String cast on the result.
			return (String) ((CallSite) o.get()).getTarget().invokeExact(i, k);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Returns the cached handle to this class's static method with bootstrapType's signature, kept
	 * in cell 1. A lookup failure is turned into a LinkageError by failure and cached, so later
	 * calls throw the same error.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage u = Linkage.cells.get(1);
		if (u == null)
			try {
				u = Linkage.keep(1, MethodHandles.lookup().findStatic(CallSiteNode.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException re) {
				u = Linkage.keep(1, null, Linkage.failure(re));
			} catch (LinkageError e) {
				u = Linkage.keep(1, null, e);
			}
		return (MethodHandle) u.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, p);
	}

	/**
	 * Holds a lazily computed value or the LinkageError that computing it raised. Cells 0 and 2
	 * hold the two String call sites, cell 1 the bootstrap handle and cell 3 the invoke handle.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps only the first Linkage stored at index, so threads racing to link
		 * all read back and use the same winner.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * A failed link is replayed by throwing the same stored error on every call.
		 */
		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		/**
		 * Runs the bootstrap with lookup, name and type, then requires a CallSite whose target
		 * type equals the requested type in args[2]. Errors pass through unchanged; any other
		 * throwable is wrapped in a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object value = bootstrap.invokeWithArguments(args);
				if (!(value instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) value).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return value;
			} catch (Error e) {
				throw (Error) e;
			} catch (Throwable e) {
				throw (BootstrapMethodError) new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw (Error) e;
			} catch (Throwable e) {
				throw (BootstrapMethodError) new BootstrapMethodError(e);
			}
		}

		/**
		 * Maps a reflective failure to a linkage error: IllegalAccessException becomes
		 * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
		 * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
		 * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is;
		 * otherwise the new error's cause is the inner cause or the exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError)
				return (LinkageError) cause.getCause();
			LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException)
				e = (LinkageError) new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException)
				e = (LinkageError) new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException)
				e = (LinkageError) new NoSuchFieldError(cause.getMessage());
			e.initCause((cause.getCause() == null) ? cause : cause.getCause());
			return e;
		}

		/**
		 * The same unchecked rethrow as rethrow, used by the String helpers.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
			throw (T) e;
		}
	}

	/**
	 * Returns the cached handle to this class's static method with invokeType's signature, the
	 * handle bootstrap binds into new call sites. It is kept in cell 3 with the same failure
	 * caching as bootstrapHandle.
	 */
	private static MethodHandle invokeHandle() {
		Linkage _cell = Linkage.cells.get(3);
		if (_cell == null)
			try {
				_cell = Linkage.keep(3, MethodHandles.lookup().findStatic(CallSiteNode.class, "", invokeType()), null);
			} catch (ReflectiveOperationException re) {
				_cell = Linkage.keep(3, null, Linkage.failure(re));
			} catch (LinkageError e) {
				_cell = Linkage.keep(3, null, e);
			}
		return (MethodHandle) _cell.get();
	}

	/**
	 * Linkage.site compares each String site's target type against this type.
	 */
	private static MethodType stringType() {
		Class<?>[] p = { int.class, long.class };
		return MethodType.methodType(String.class, p);
	}

	private static String decodeStringB(int i, long k) {
		Linkage o = Linkage.cells.get(2);
		if (o == null)
			try {
				o = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
			} catch (LinkageError e) {
				o = Linkage.keep(2, null, e);
			}
		try {
			return (String) ((CallSite) o.get()).getTarget().invokeExact(i, k);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * The parameters line up with bootstrapInvoke: lookup, site, name, type, then the collected
	 * call arguments.
	 */
	private static MethodType invokeType() {
		Class<?>[] p = { Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType(Object.class, p);
	}

}
