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

class SymbolResolver3 extends app.linkage.ReflectiveLinker23 {

    /**
     * Creates a mutable call site whose first call links the real target.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup,
    		String site_key_roulette, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        MethodHandle invoker = invokeHandle();
        try {
            MethodHandle collector = invoker.asCollector(Object[].class, type.parameterCount());
            MethodHandle target = MethodHandles.insertArguments(collector, 0, lookup, site, site_key_roulette, type);
            target = MethodHandles.explicitCastArguments(target, type);

            site.setTarget(target);
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(site_key_roulette)
                    .append(" : ").append(type.toString()).toString(), e);
        }
        return site;
    }


    /**
     * Links the handle encoded by the last argument, installs it in the call site and invokes it.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site,
    		String site_key_roulette, MethodType type, Object[] args) {
        try {
            MethodHandle linked = linkMethodHandle(lookup, site, site_key_roulette, type, (Long)args[args.length-1]);
            MethodHandle castTarget = MethodHandles.explicitCastArguments(linked, type);
            site.setTarget(castTarget);
            MethodHandle spreader = linked.asSpreader(Object[].class, args.length);
            Object result = spreader.invoke(args);
            {
                {
                    {
                        return result;
                    }
                }
            }
        } catch (Throwable failure) {
            {
                throw pass(failure);
            }
        }
    }


	/**
     * Creates a resolver bound to its owner.
     */
    SymbolResolver3(ResolverOwner owner, String site_key_roulette, long key) {
    	super(site_key_roulette, key);
    	this.owner25 = owner;
    }

	/**
	 * Returns a fixed spacing value.
	 */
	@Override
	public double getSpacing2() { return 24.0; }

	/**
	 * Returns a fixed weight.
	 */
	@Override
	public double getWeight() { return 100.0; }

	/**
     * Passes the owner to {@link ResolverOwner#triggerLoad}.
     */
	@Override
	public void prepare() { ResolverOwner.triggerLoad(owner25); }

	/**
     * Builds a method handle for the field or method stored under the key.
     *
     * <p>The first character of the name selects the access: 'R' and '\u00e1' get and set an
     * instance field, 'X' and 'V' get and set a static field; otherwise 'f' finds a virtual
     * method, 'r' a static one and anything else a special one. The trailing long argument
     * of the call site is dropped.</p>
     *
     * @throws RuntimeException when the handle cannot be built.
     */
    private static MethodHandle linkMethodHandle(MethodHandles.Lookup lookup,
    		MutableCallSite site, String site_key_roulette, MethodType type, long key) {
        char hint = site_key_roulette.charAt(0);
        Field f = null;
        Method m = null;
        MethodHandle mh = null;
        try{
			if (hint == 'R' || hint == '\u00e1' || hint == 'X' || hint == 'V') {
				f = resolveField233(key);
				Class<?> clazz = f.getDeclaringClass();
				String name = f.getName();
				Class<?> fret = f.getType();
				if (hint == 'R') { mh = lookup.findGetter(clazz, name, fret); }
				else if (hint == '\u00e1') { mh = lookup.findSetter(clazz, name, fret); }
				else if (hint == 'X') { mh = lookup.findStaticGetter(clazz, name, fret); }
				else { mh = lookup.findStaticSetter(clazz, name, fret); }
			} else {
				m = resolveMethod235(key);
				Class<?> clazz = m.getDeclaringClass();
				String name = m.getName();
				MethodType mt = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
				if (hint == 'f') { mh = lookup.findVirtual(clazz, name, mt); }
				else if (hint == 'r') { mh = lookup.findStatic(clazz, name, mt); }
				else { mh = lookup.findSpecial(clazz, name, mt, clazz); }
			}
			mh = MethodHandles.dropArguments(mh, type.parameterCount()-1, long.class);
		} catch (Exception e) {
			StringBuilder msg = new StringBuilder();
			msg.append(e.getClass().getName()).append(" : ")
				.append(f != null ? f.toString() : m != null ? m.toString() : " null ")
				.append(" : ").append(e.toString());
			throw new RuntimeException(msg.toString());
		}
		return mh;
    }

    @Override
    public void logState() {
    	Logger3.log(LogLevel2.WARNING, linkString(614, 290216660206277L));
    }


    /**
     * Resolves the method stored under the key and caches it.
     *
     * <p>The declared methods of the owner and its superclasses are searched first,
     * then their interfaces.</p>
     *
     * @throws RuntimeException when no method matches the signature.
     */
    private static Method resolveMethod235(long key) {
    	int name_salt = decodeIndex50(key);
    	Object delayed = resolved[name_salt];
    	if (delayed instanceof String) {
	        String symbols = names38[name_salt];
	        /* Entries are separated by '\b': owner class key (base 36), method name,
			 * parameter type keys, then the return type key, each key followed by '\b'.
			 */
	        int index_a = symbols.indexOf(8);
	        Class<?> owner = resolveClass209(Long.parseLong(symbols.substring(0, index_a), 36));
	        int index_b = symbols.indexOf(8, index_a+1);
	        String name = symbols.substring(index_a+1, index_b);
	        Class<?> ret = null;
			int param_count = 0;
			{
				int size = -1;
				int end = index_b;
				do {
					++size;
				} while ((end = symbols.indexOf(8, end+1)) > -1);
				param_count = size - 1;
			}
			Class<?>[] param_types = new Class[param_count];
			{
				int start = index_b+1;
				int end = -1;
				int idx = 0;
		        while (idx < (param_count+1)) {
					end = symbols.indexOf(8, start);
		        	ret = resolveClass209(Long.parseLong(symbols.substring(start, end), 36));
		        	if (idx < param_count) { param_types[idx] = ret; }
		        	++idx;
		        	start = end + 1;
		        }
			}
	        Class<?> clazz = owner;
	        Method result = null;
            done:
        	do {
				result = matchMethod(clazz, name, ret, param_count, param_types);
				if (result != null) {
					resolved[name_salt] = result;
					break done;
				}
				if (clazz.getName().equals("java.lang.Object")) { break; }
				clazz = clazz.getSuperclass();
				if (clazz == null) {
					resolveClass209(269720549409172L);
					break;
				}
			} while (true);
            if (result != null) { return result; }
            /* if not yet found, search interface list for method name and paramtypes */
            clazz = owner;
	        result = null;
            done:
        	do {
        		Class<?>[] ifaces = clazz.getInterfaces();
        		if (ifaces != null) {
					for (int i0=0; i0<ifaces.length; i0++) {
						result = searchMethod(ifaces[i0], name, ret, param_count, param_types);
						if (result != null) {
							resolved[name_salt] = result;
							break done;
						}
					}
        		}
				if (clazz.getName().equals("java.lang.Object")) { break; }
				clazz = clazz.getSuperclass();
				if (clazz == null) { clazz = resolveClass209(269720549409172L); }
			} while (true);
            if (result != null) { return result; }
	        /* Method was not found. */
			StringBuffer buf = new StringBuffer();
			buf.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
				.append(ret.getName()).append(' ').append(name).append('(');
			int idx = 0;
	        while (idx < param_count) {
	        	buf.append(param_types[idx].getName());
	        	++idx;
	        	if (idx < param_count) { buf.append(", "); }
	        }
	        buf.append(')');
			throw new RuntimeException(buf.toString());
		}
		return (Method)delayed;
    }

    /**
     * Resolves the field stored under the key and caches it.
     *
     * <p>The owner, its interfaces and its superclasses are searched in turn.</p>
     *
     * @throws RuntimeException when no field matches the name and type.
     */
    private static Field resolveField233(long key) {
    	int name_salt = decodeIndex50(key);
    	Object delayed = resolved[name_salt];
    	if (delayed instanceof String) {
	        String symbols = names38[name_salt];
	        /* Entries are separated by '\b': owner class key (base 36), field name,
			 * then the field type key.
			 */
	        int index_a = symbols.indexOf(8);
	        Class<?> owner = resolveClass209(Long.parseLong(symbols.substring(0, index_a), 36));
	        int index_b = symbols.indexOf(8, index_a+1);
	        String name = symbols.substring(index_a+1, index_b);
	        Class<?> fret = resolveClass209(Long.parseLong(symbols.substring(index_b+1), 36));
			Class<?> clazz = owner;
			Field result = null;
	        done:
	        	do {
				result = matchField(clazz, name, fret);
				if (result != null) {
					resolved[name_salt] = result;
					break done;
				}
				Class<?>[] ifaces = clazz.getInterfaces();
        		if (ifaces != null) {
        			for (int i0=0; i0<ifaces.length; i0++) {
        				result = searchField(ifaces[i0], name, fret);
        				if (result != null) {
							resolved[name_salt] = result;
							break done;
						}
        			}
        		}
				if (clazz.getName().equals("java.lang.Object")) { break; }
				clazz = clazz.getSuperclass();
				if (clazz == null) { clazz = resolveClass209(269720549409172L); }
			} while (true);
	        if (result != null) { return result; }
	        StringBuffer buf = new StringBuffer();
			buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
				.append(fret.getName()).append(' ').append(name);
			throw new RuntimeException(buf.toString());
		}
		return (Field)delayed;
	}

    /**
     * Looks for the field in the class and, recursively, in its super-interfaces.
     */
    private static Field searchField(Class<?> clazz, String field, Class<?> fret) {
        Field result = matchField(clazz, field, fret);
        if (result != null) { return result; }
		Class<?>[] ifaces = clazz.getInterfaces();
		if (ifaces != null) {
			for (int i0=0; i0<ifaces.length; i0++) {
				Field fiface = searchField(ifaces[i0], field, fret);
				if (fiface != null) { return fiface; }
			}
		}
        return null;
    }

    /**
     * Attempts to find a field name with the specified type in a class.
     */
    private static Field matchField(Class<?> clazz, String field, Class<?> fret) {
        Field[] lfields = clazz.getDeclaredFields();
        for (Field lfield : lfields) {
        	if ((lfield.getName().equals(field)) && (lfield.getType() == fret)) {
        		return lfield;
        	}
        }
        return null;
    }

    /**
	 * Looks for the method in the class and, recursively, in its super-interfaces.
	 */
	private static Method searchMethod(Class<?> clazz, String name, Class<?>  ret,
			int param_count,  Class<?>[] param_types) {
		Method result = matchMethod(clazz, name, ret, param_count, param_types);
		if (result != null) { return result; }
		Class<?>[] ifaces = clazz.getInterfaces();
		if (ifaces != null) {
			for (int i0=0; i0<ifaces.length; i0++) {
				Method miface = searchMethod(ifaces[i0], name, ret, param_count, param_types);
				if (miface != null) { return miface; }
			}
		}
		/* If ifaces yielded no match, the method is not here. */
		return null;
	}

    /**
	 * Attempts to find a method signature in a class.
	 */
	private static Method matchMethod(Class<?> clazz, String name,
			Class<?>  ret, int param_count,  Class<?>[] param_types) {
		Method[] lmeths = clazz.getDeclaredMethods();
		for (Method lmeth : lmeths) {
			if (!(lmeth.getName().equals(name))) { continue; }
			/* look for matching return type */
			if (lmeth.getReturnType() != ret) { continue; }
			Class<?>[] ltypes = lmeth.getParameterTypes();
			if (ltypes.length != param_count) { continue; }
			int idx = 0;
			while (idx < param_count) {
				if (ltypes[idx] != param_types[idx]) { break; }
				++idx;
			}
			if (idx == param_count) { return lmeth; }
		}
		return null;
	}

    /**
	 * Resolves the class stored under the key, loading and caching it on first use.
	 */
	private static Class<?> resolveClass209(long key) {
		int name_salt = decodeIndex50(key);
		Object delayed = resolved[name_salt];
		try {
	    	if (delayed instanceof String) {
				String fqname = names38[name_salt];
				Class<?> result = Class.forName(fqname);
				resolved[name_salt] = result;
				return result;
			}
		} catch (Exception _e) {
			throw new RuntimeException(_e.toString());
		}
		return (Class<?>)delayed;
	}

    /**
     * Returns the table index held in the key's top bits. On first use the stored
     * name is deciphered: the selector in bits 42-47 picks an offset that is
     * subtracted from each 7-bit chunk of the key, and the chunks are XORed over
     * the characters until a zero chunk is met.
     */
    private static int decodeIndex50(long key) {
		int class_container = (int)(key>>>46);
		if (names38[class_container] != null) { return class_container; }
		Object delayed = resolved[class_container];
		if (!(delayed instanceof String)) { return class_container; }
		char[] ichars = null;
		{
			int name_index = (int)((key>>>42)&((1<<6) - 1));
			int offset_0 = 0;
			int offset_1 = 0;
			switch (name_index) {
			case 0: offset_0 = 48; offset_1 = offset_0; break;
			case 1: offset_0 = 51; offset_1 = offset_0; break;
			case 2: offset_0 = 42; offset_1 =offset_0; break;
			case 3: offset_0 = 30; offset_1 =offset_0; break;
			case 4: offset_0 = 15; offset_1 =offset_0; break;
			case 5: offset_0 = 24; offset_1 =offset_0; break;
			case 6: offset_0 = 52; offset_1 =offset_0; break;
			case 7: offset_0 = 25; offset_1 =offset_0; break;
			case 8: offset_0 = 54; offset_1 =offset_0; break;
			case 9: offset_0 = 1; offset_1 =offset_0; break;
			case 10: offset_0 = 35; offset_1 =offset_0; break;
			case 11: offset_0 = 34; offset_1 =offset_0; break;
			case 12: offset_0 = 4; offset_1 =offset_0; break;
			case 13: offset_0 = 49; offset_1 =offset_0; break;
			case 14: offset_0 = 61; offset_1 =offset_0; break;
			case 15: offset_0 = 20; offset_1 =offset_0; break;
			case 16: offset_0 = 23; offset_1 =offset_0; break;
			case 17: offset_0 = 36; offset_1 =offset_0; break;
			case 18: offset_0 = 40; offset_1 =offset_0; break;
			case 19: offset_0 = 21; offset_1 =offset_0; break;
			case 20: offset_0 = 17; offset_1 =offset_0; break;
			case 21: offset_0 = 3; offset_1 =offset_0; break;
			case 22: offset_0 = 29; offset_1 =offset_0; break;
			case 23: offset_0 = 12; offset_1 =offset_0; break;
			case 24: offset_0 = 0; offset_1 = offset_0; break;
			case 25: offset_0 = 9; offset_1 =offset_0; break;
			case 26: offset_0 = 62; offset_1 =offset_0; break;
			case 27: offset_0 = 57; offset_1 =offset_0; break;
			case 28: offset_0 = 60; offset_1 =offset_0; break;
			case 29: offset_0 = 28; offset_1 =offset_0; break;
			case 30: offset_0 = 10; offset_1 =offset_0; break;
			case 31: offset_0 = 19; offset_1 =offset_0; break;
			case 32: offset_0 = 47; offset_1 =offset_0; break;
			case 33: offset_0 = 53; offset_1 =offset_0; break;
			case 34: offset_0 = 44; offset_1 =offset_0; break;
			case 35: offset_0 = 27; offset_1 =offset_0; break;
			case 36: offset_0 = 45; offset_1 =offset_0; break;
			case 37: offset_0 = 63; offset_1 =offset_0; break;
			case 38: offset_0 = 33; offset_1 =offset_0; break;
			case 39: offset_0 = 16; offset_1 =offset_0; break;
			case 40: offset_0 = 41; offset_1 =offset_0; break;
			case 41: offset_0 = 43; offset_1 =offset_0; break;
			case 42: offset_0 = 6; offset_1 =offset_0; break;
			case 43: offset_0 = 59; offset_1 =offset_0; break;
			case 44: offset_0 = 55; offset_1 =offset_0; break;
			case 45: offset_0 = 39; offset_1 =offset_0; break;
			case 46: offset_0 = 26; offset_1 =offset_0; break;
			case 47: offset_0 = 8; offset_1 =offset_0; break;
			case 48: offset_0 = 56; offset_1 =offset_0; break;
			case 49: offset_0 = 2; offset_1 =offset_0; break;
			case 50: offset_0 = 37; offset_1 =offset_0; break;
			case 51: offset_0 = 58; offset_1 =offset_0; break;
			case 52: offset_0 = 31; offset_1 =offset_0; break;
			case 53: offset_0 = 46; offset_1 =offset_0; break;
			case 54: offset_0 = 50; offset_1 =offset_0; break;
			case 55: offset_0 = 32; offset_1 =offset_0; break;
			case 56: offset_0 = 13; offset_1 =offset_0; break;
			case 57: offset_0 = 7; offset_1 =offset_0; break;
			case 58: offset_0 = 11; offset_1 =offset_0; break;
			case 59: offset_0 = 18; offset_1 =offset_0; break;
			case 60: offset_0 = 14; offset_1 =offset_0; break;
			case 61: offset_0 = 38; offset_1 =offset_0; break;
			case 62: offset_0 = 5; offset_1 =offset_0; break;
			case 63:
			default: offset_0 = 22; offset_1 =offset_0; break;
			}
			int[] int_jlen = new int[6];
			for (int jki=0; jki < int_jlen.length; jki++) {
				int j = (int)((key>>>(7*(5-jki)))&((1<<7) - 1));
				j -= offset_1;
				if (j < 0) { j += 1<<7; }
				int_jlen[jki] = j;
			}
			ichars = ((String)delayed).toCharArray();
			int idx = 0;
			while (idx < ichars.length) {
				int jk = int_jlen[idx % int_jlen.length];
				if (jk == 0) { break; }
				ichars[idx] ^= jk;
				++idx;
			}
			names38[class_container] = new String(ichars);
		}
	    return class_container;
	}


    /**
     * Deciphered names, filled on first lookup.
     */
	private static final String[] names38 = new String[5];

	/**
	 * Enciphered names, replaced by the resolved class, method or field once looked up.
	 */
	private static final Object[] resolved = new Object[5];
	
	static {
		initTables();
	}

    /**
     * Fills the tables with their initial entries.
     */
    private static void initTables() {
		resolved[0] = "";
		resolved[1] = Integer.TYPE;
		names38[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
	}

    /**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings({"unchecked", "deprecation"})
	private static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T)e; }

	
    /**
	 * Cached link result: either a value or the error raised while linking it.
	 */
	private static final class Linkage {

		/**
		 * Thread-safe null-initialized index of all constant values.
		 */
		static final AtomicReferenceArray<Linkage> cells = new
				AtomicReferenceArray<Linkage>(3);

		/** Constant value. */
		final Object value;

		/** Linkage error condition. */
		final LinkageError error;

		/** Internal constructor. */
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/** Stores the cell if the slot is still empty and returns the slot's cell. */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/** Return linked constant state or throw linkage exception. */
		Object get() {
			if (error != null) { throw error; }
			return value;
		}

		/**
		 * Invokes a bootstrap method and checks that it returns a call site
		 * of the expected type.
		 */
		static Object site(MethodHandle constant, Object... args) {
			Object result = null;
			try {
				result = constant.invokeWithArguments(args);
				if (!(result instanceof CallSite)) { throw new ClassCastException(); }
				if (!((CallSite)result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
		    } catch(Error e) { throw e;
			} catch (Throwable e) { throw new BootstrapMethodError(e); }
			return result;
		}

		/**
		 * Invokes a bootstrap method for a constant and casts the result
		 * to the requested type.
		 */
		static Object constant(MethodHandle bsm, Object... args) {
			try {
				final MethodType constantType = bsm.type();
				if (constantType.parameterCount() < 2 ||
					constantType.parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
		    } catch(Error e) { throw e;
			} catch (Throwable e) { throw new BootstrapMethodError(e); }
		}

		/**
		 * Converts a reflective failure into the matching LinkageError.
		 */
		static LinkageError failure(ReflectiveOperationException ex) {

			LinkageError error;
			if ((ex.getCause() instanceof LinkageError)) {
				return (LinkageError)ex.getCause();
			} else {
				error = new IncompatibleClassChangeError(ex.getMessage());
			}

			if (ex instanceof IllegalAccessException) {
				error = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(ex.getMessage());
			}
			if (ex.getCause() == null) { error.initCause(ex); }
			else { error.initCause(ex.getCause()); }
			return error;
		}

		/** Rethrows any throwable without declaring it. */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T)thrown; }
	} // Linkage

    /**
	 * Type of the call site target handle.
	 */
	private static MethodType invokeType() {
		MethodType invoke_sig = MethodType.methodType(Object.class,
				MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
		return invoke_sig;
	}

	/**
	 * Looks up and caches the call site target handle.
	 */
	private static MethodHandle invokeHandle() {
		Linkage cell = Linkage.cells.get(2);
		if (cell == null) {
			try {
				MethodHandle invoke_method = MethodHandles.lookup().findStatic(
					SymbolResolver3.class, "", invokeType());
				cell = Linkage.keep(2, invoke_method, null);
			} catch (ReflectiveOperationException _e) { cell = Linkage.keep(2, null, Linkage.failure(_e));
			} catch (LinkageError _e) { cell = Linkage.keep(2, null, _e); }
		}
		return (MethodHandle)cell.get();
	}

	/**
	 * Type of the string call site.
	 */
	private static MethodType stringType() {
		MethodType string_sig = MethodType.methodType(String.class,
				int.class, long.class);
		return string_sig;
	}

	/**
	 * Returns the string for the given arguments through a lazily linked call site.
	 */
	private static String linkString(int structure, long salt) {
		Linkage cell = Linkage.cells.get(0);
		if (cell == null) {
			try {
				MethodHandle bootstrap = bootstrapHandle();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				String site_key_roulette = ("");
				MethodType bootstrap_sig = stringType();
				Object key = null;
				key = Linkage.site(bootstrap, lookup, site_key_roulette, bootstrap_sig);
				cell = Linkage.keep(0, key, null);
			} catch (LinkageError _e) { cell = Linkage.keep(0, null, _e); }
		}
		try {
			CallSite callsite = ((CallSite)cell.get());
			MethodHandle callstring = callsite.getTarget();
			String callstring_result =  (String)callstring.invokeExact(structure, salt);
			return callstring_result;
		} catch (Throwable _e) { throw Linkage.pass(_e); }
	}

	/**
     * Type of the bootstrap method.
     */
    private static MethodType bootstrapType() {
		MethodType bootstrap_sig = MethodType.methodType(CallSite.class,
				MethodHandles.Lookup.class, String.class, MethodType.class);
		return bootstrap_sig;
	}


    /**
	 * Looks up and caches the bootstrap method handle.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage cell = Linkage.cells.get(1);
		if (cell == null) {
			try {
				MethodHandle bootstrap = MethodHandles.lookup().findStatic(
					SymbolResolver3.class, "", bootstrapType());
				cell = Linkage.keep(1, bootstrap, null);
			} catch (ReflectiveOperationException _e) { cell = Linkage.keep(1, null, Linkage.failure(_e));
			} catch (LinkageError _e) { cell = Linkage.keep(1, null, _e); }
		}
		return (MethodHandle)cell.get();
	}

    /**
	 * Owner of this resolver.
	 */
	final ResolverOwner owner25;

}
