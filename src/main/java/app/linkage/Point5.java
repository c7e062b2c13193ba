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

public class Point5 {

	private double x;
	private double y;
	
	public Point5(double x, double y) {
		super();
		this.x = x;
		this.y = y;
	}
	
	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public String toString(){
		return java.lang.String.format(formatString(5411, 350433685425060L),  getX(), getY());
	}

	private static final Object[] cells = new Object[5];
	private static final String[] encodedNames = new String[5];
	

	private static RuntimeException rethrow(Throwable t) {
    final class Rethrower<T extends Throwable> {
        @SuppressWarnings("unchecked")
		RuntimeException rethrow(Throwable t) throws T {
            throw (T)t;
        }
    }
    return new Rethrower<RuntimeException>().rethrow(t);
}

static {
	initTables();
}
private static void initTables() {
	Object[] T = cells;
	T[0] = "";
	T[1] = int.class;
	encodedNames[1] = "java/lang/Integer";
	T[2] = "";
	T[3] = "";
	T[4] = "";
}
/* Returns the class stored at the decoded index, loading it by its
   decoded name on first use. */
private static Class resolveClass(long idx) {
	int i = decodeIndex(idx);
	Object c = cells[i];
	try {
		if (c instanceof String) {
			String s = encodedNames[i];
			Class Q = Class.forName(s);
			cells[i] = Q;
			return Q;
		}
	} catch (Exception x) {
		throw new RuntimeException(x.toString());
	}
	return (Class) c;
}
/* Resolves a field from its decoded entry: declaring class key, field name
   and field type key, separated by '\b'. The result is cached. */
private static Field resolveField(long idx) {
	int i = decodeIndex(idx);
	Object z = cells[i];
	if (z instanceof String) {
		String s = encodedNames[i];
		int p = s.indexOf('\b');
		long qC = Long.parseLong(s.substring(0, p), Character.MAX_RADIX);
		Class c = resolveClass(qC);
		p++;
		int q = s.indexOf('\b', p);
		String n = s.substring(p, q);
		q++;
		long qt = Long.parseLong(s.substring(q), Character.MAX_RADIX);
		Class t = resolveClass(qt);
		Class c1 = c;
		while (true) {
			Field f = findField(c1, n, t);
			if (f != null) {
				cells[i] = f;
				return f;
			}
			Class[] interfaces = c1.getInterfaces();
			if (interfaces != null) {
				for (int j = 0; j < interfaces.length; j++) {
					Field f2 = findFieldDeep(interfaces[j], n, t);
					if (f2 != null) {
						cells[i] = f2;
						return f2;
					}
				}
			}
			if (c1.getName().equals("java.lang.Object")) break;
			Class c2 = c1.getSuperclass();
			if (c2 == null)  c2 = resolveClass(247465586475596L);
			c1 = c2;
		}
		StringBuffer msg = new StringBuffer();
		msg.append("NoSuchFieldException");
		msg.append(" in ").append(c.getName());
		msg.append(' ').append(t.getName());
		msg.append(' ').append(n);
		throw new RuntimeException(msg.toString());
	} else {
		return (Field) z;
	}
}
private static Field findField(Class C, String n, Class t) {
	Field[] ff = C.getDeclaredFields();
	for (int i = 0; i < ff.length; i++) {
		if ( ff[i].getName().equals(n)
			 && ff[i].getType() == t) {
			return ff[i];
		}
	}
	return null;
}
private static Field findFieldDeep(Class C, String n, Class t) {
	Field f = findField(C, n, t);
	if (f != null)  return f;
	Class[] interfaces = C.getInterfaces();
	if (interfaces != null) {
		for (int j = 0; j < interfaces.length; j++) {
			Field f2 = findFieldDeep(interfaces[j], n, t);
			if (f2 != null)  return f2;
		}
	}
	return null;
}
/* Returns the table index held in the top bits of the key and, on first
   use, unmasks the stored entry with a key derived from the lower bits. */
private static int decodeIndex(long q) {
	int n = (int)(q>>>46);
	if (encodedNames[n] != null) {
		return n;
	}
	Object c = cells[n];
	if (!(c instanceof String)) {
		return n;
	}
	int ccLen = (int)(q>>>42 & 0x3f), ch0;
	switch (ccLen) {
		case 0:  ch0=24; break;
		case 1:  ch0=47; break;
		case 2:  ch0=23; break;
		case 3:  ch0=42; break;
		case 4:  ch0=17; break;
		case 5:  ch0=55; break;
		case 6:  ch0=44; break;
		case 7:  ch0=12; break;
		case 8:  ch0=61; break;
		case 9:  ch0=39; break;
		case 10:  ch0=53; break;
		case 11:  ch0=9; break;
		case 12:  ch0=51; break;
		case 13:  ch0=38; break;
		case 14:  ch0=57; break;
		case 15:  ch0=3; break;
		case 16:  ch0=52; break;
		case 17:  ch0=56; break;
		case 18:  ch0=33; break;
		case 19:  ch0=58; break;
		case 20:  ch0=25; break;
		case 21:  ch0=18; break;
		case 22:  ch0=49; break;
		case 23:  ch0=32; break;
		case 24:  ch0=37; break;
		case 25:  ch0=16; break;
		case 26:  ch0=59; break;
		case 27:  ch0=62; break;
		case 28:  ch0=4; break;
		case 29:  ch0=8; break;
		case 30:  ch0=11; break;
		case 31:  ch0=50; break;
		case 32:  ch0=43; break;
		case 33:  ch0=27; break;
		case 34:  ch0=15; break;
		case 35:  ch0=0; break;
		case 36:  ch0=41; break;
		case 37:  ch0=54; break;
		case 38:  ch0=45; break;
		case 39:  ch0=22; break;
		case 40:  ch0=2; break;
		case 41:  ch0=63; break;
		case 42:  ch0=48; break;
		case 43:  ch0=5; break;
		case 44:  ch0=10; break;
		case 45:  ch0=60; break;
		case 46:  ch0=29; break;
		case 47:  ch0=19; break;
		case 48:  ch0=36; break;
		case 49:  ch0=13; break;
		case 50:  ch0=26; break;
		case 51:  ch0=14; break;
		case 52:  ch0=1; break;
		case 53:  ch0=6; break;
		case 54:  ch0=7; break;
		case 55:  ch0=30; break;
		case 56:  ch0=20; break;
		case 57:  ch0=46; break;
		case 58:  ch0=28; break;
		case 59:  ch0=35; break;
		case 60:  ch0=34; break;
		case 61:  ch0=21; break;
		case 62:  ch0=40; break;
		default:  ch0=31; break;
	}
	int k0 = ch0;
	int[] keys = new int[6];
	for (int i = 0; i < 6; i++) {
		int k = (int)(q >>> (7*(5-i)) & 0x7f) - k0;
		if (k < 0)  k += 0x80;
		keys[i] = k;
	}
	char[] chars = ((String)c).toCharArray();
	for (int i = 0; i < chars.length; i++) {
		int k = keys[i % keys.length];
		if (k == 0)  break;
		chars[i] ^= k;
	}
	encodedNames[n] = new String(chars);
	return n;
}
private static Method resolveMethod(long idx) {
	int i = decodeIndex(idx);
	Object z = cells[i];
	if (z instanceof String) {
		String s = encodedNames[i];
		int p = s.indexOf('\b');
		long qC = Long.parseLong(s.substring(0, p), Character.MAX_RADIX);
		Class c = resolveClass(qC);
		p++;
		int q = s.indexOf('\b', p);
		String n = s.substring(p, q);
		int nls = -1;
		int scan = q;
		do {
			nls++;
			scan++;
		} while ((scan = s.indexOf('\b', scan)) > -1);
		Class[] pps = new Class[nls-1];
		Class t0 = null;
		q++;
		for (int i2 = 0; i2 < nls; i2++) {
			p = q;
			q = s.indexOf('\b', q);
			t0 = resolveClass(Long.parseLong(s.substring(p, q), Character.MAX_RADIX));
			if (i2 < pps.length)  pps[i2] = t0;
			q++;
		}
		Class c1 = c;
		while (true) {
			Method m = findMethod(c1, n, t0, pps.length, pps);
			if (m != null) {
				cells[i] = m;
				return m;
			}
			if (c1.getName().equals("java.lang.Object"))
				break;
			Class c2 = c1.getSuperclass();
			if (c2 == null) {
				resolveClass(247465586475596L);
				break;
			}
			c1 = c2;
		}
		c1 = c;
		while (true) {
			Class[] interfaces = c1.getInterfaces();
			if (interfaces != null) {
				for (int j = 0; j < interfaces.length; j++) {
					Method m2 = findMethodDeep(interfaces[j], n, t0, pps.length, pps);
					if (m2 != null) {
						cells[i] = m2;
						return m2;
					}
				}
			}
			if (c1.getName().equals("java.lang.Object"))
				break;
			Class c2 = c1.getSuperclass();
			c1 = (c2 != null) ? c2 : resolveClass(247465586475596L);
		}
		StringBuffer msg = new StringBuffer();
		msg.append("NoSuchMethodException");
		msg.append(" in ").append(c.getName());
		msg.append(' ').append(t0.getName());
		msg.append(' ').append(n).append('(');
		for (int j = 0; j < pps.length; j++) {
			msg.append(pps[j].getName());
			if (j+1 < pps.length)  msg.append(", ");
		}
		msg.append(')');
		throw new RuntimeException(msg.toString());
	} else {
		Method m1 = (Method) z;
		return m1;
	}
}
private static Method findMethod(Class C, String n, Class t, int nparams, Class[] pps) {
	Method[] mm = C.getDeclaredMethods();
	for (int i = 0; i < mm.length; i++) {
		Class[] mm_pps;
		if ( mm[i].getName().equals(n)
			 && mm[i].getReturnType() == t
			 && (mm_pps = mm[i].getParameterTypes()).length == nparams) {
			boolean match = true;
			for (int j = 0; j < nparams; j++) {
				if (mm_pps[j] != pps[j]) {
					match = false;
					break;
				}
			}
			if (match) {
				return mm[i];
			}
		}
	}
	return null;
}
private static Method findMethodDeep(Class C, String n, Class t, int nparams, Class[] pps) {
	Method m = findMethod(C, n, t, nparams, pps);
	if (m != null)  return m;
	Class[] interfaces = C.getInterfaces();
	if (interfaces != null) {
		for (int j = 0; j < interfaces.length; j++) {
			Method m2 = findMethodDeep(interfaces[j], n, t, nparams, pps);
			if (m2 != null)  return m2;
		}
	}
	return null;
}


	/*
	 * Supported bootstraps section
	 * 
	 */

  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if(error != null) {
        throw error;
      }
      return value;
    }

    /*
     * Support for indy linkage
     */

    static Object site(MethodHandle bootstrap, Object... arguments) {
      Object callSite;
      try {
        callSite = bootstrap.invokeWithArguments(arguments);
        if(!(callSite instanceof CallSite)) throw new ClassCastException();
        if(!((CallSite)callSite).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
      } catch(Error er) {
        throw er;
      } catch(Throwable thr) {
        throw new BootstrapMethodError(thr);
       }
      return callSite;
    }

    /*
     * Support for constant linkage
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if(bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> constantType = (Class<?>)arguments[2];
        return MethodHandles.identity(constantType)
          .invoke(bootstrap.invokeWithArguments(arguments));
      } catch(Error er) {
        throw er;
      } catch(Throwable thr) {
        throw new BootstrapMethodError(thr);
       }
    }

    /*
     * Re-throw exception
     */
    static <T extends Throwable> RuntimeException pass(Throwable x) throws T{
        throw (T) x;
    }

    /*
     * Translate a reflective operation exception into the matching LinkageError
     */
    static LinkageError failure(ReflectiveOperationException x) {
      if(x.getCause() instanceof LinkageError) {
        return (LinkageError)x.getCause();
      }
      LinkageError le = new IncompatibleClassChangeError(x.getMessage());
      if(x instanceof IllegalAccessException) {
        le = new IllegalAccessError(x.getMessage());
      }
      if(x instanceof NoSuchMethodException) {
        le = new NoSuchMethodError(x.getMessage());
      } 
      if(x instanceof NoSuchFieldException) {
        le = new NoSuchFieldError(x.getMessage());
      }
      le.initCause(x.getCause() == null ? x : x.getCause());
      return le;
    }

  }

  /*
   * Return the cached handle of the static linkCallSite method
   * of the enclosing class.
   *
   */

  private static MethodHandle linkCallSiteHandle() {
    Linkage cs = Linkage.cells.get(0);
    if(cs == null) { //create handle on demand
      try {
      	cs = Linkage.keep(0
      		, MethodHandles.lookup()
      			.findStatic(Point5.class
      				,""
      				, linkCallSiteType())
      		, null);
      } catch(ReflectiveOperationException rex) {
      	cs = Linkage.keep(0, null, Linkage.failure(rex));
      } catch(LinkageError le) {
      	cs = Linkage.keep(0, null, le);
      }
    }
    return (MethodHandle)cs.get();
  }

  /*
   * Return the type descriptor for the constant linkCallSite handle type.
   *
   */

  private static MethodType linkCallSiteType() {
    Class<?>[] p = new Class<?>[]{
      MethodHandles.Lookup.class,
      MutableCallSite.class,
      String.class,
      MethodType.class,
      Object[].class};
    return MethodType.methodType(Object.class,p);
  }

  /*
   * Bootstrap: creates a mutable call site whose first invocation goes
   * through linkCallSite.
   *
   */

  private static CallSite bootstrap(MethodHandles.Lookup caller, String opname, MethodType rtype) {
    MutableCallSite stdcs = new MutableCallSite(rtype);
    try {
      stdcs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
              linkCallSiteHandle().asCollector(Object[].class, rtype.parameterCount())
              , 0, caller, stdcs, opname, rtype), rtype));
      return stdcs;
    } catch(Exception x) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(opname).append(" : ")
              .append(rtype.toString()).toString(), x);
    }
  }

  /*
   * Resolves the reference whose key is passed as the last argument,
   * relinks the call site to the resolved handle and invokes it.
   *
   */

  private static Object linkCallSite(MethodHandles.Lookup caller, MutableCallSite stdcs,
            String opname, MethodType rtype, Object[] args) {
    try {
      MethodHandle linked = resolveHandle(caller,stdcs, opname, rtype
              , ((Long)args[args.length - 1]).longValue());
      stdcs.setTarget(MethodHandles.explicitCastArguments(linked,rtype));
      return linked.asSpreader(Object[].class, args.length).invoke(args);
    } catch(Throwable t) {
    	throw rethrow(t);
    }
  }

  /*
   * Return a MethodHandle for a field/method reference; the first character
   * of opname selects the kind of access.
   *
	 */

  private static MethodHandle resolveHandle(MethodHandles.Lookup caller, 
                        MutableCallSite stdcs, String opname, MethodType rtype, 
                        long ref) {
    MethodHandle mh;
    char refKind = opname.charAt(0);
    Method method = null;
    Field field = null;
    try {
       if(refKind == 'D' || refKind == 'W' || refKind == 'À' || refKind == 'µ') {
         field = resolveField(ref);
         Class<?> dc = field.getDeclaringClass();
         String n = field.getName();
         Class<?> t = field.getType();
         if(refKind == 'D') {
       	   mh = caller.findGetter(dc, n, t);
         } else if(refKind == 'µ') {
       	   mh = caller.findSetter(dc, n, t);
         } else if(refKind == 'À') {
       	   mh = caller.findStaticGetter(dc, n, t);
         } else { // 'W'
       	   mh = caller.findStaticSetter(dc, n, t);
         }   
      } else {
         method = resolveMethod(ref);
         Class<?> dc = method.getDeclaringClass();
         String n = method.getName();
         MethodType mt = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
         if(refKind == 'y') {
            mh = caller.findVirtual(dc, n, mt);
         } else if(refKind == 'ô') {
            mh = caller.findStatic(dc, n, mt);
         } else {
            mh = caller.findSpecial(dc, n, mt, dc);
         }
      }
    	return MethodHandles.dropArguments(mh, rtype.parameterCount()-1, long.class);
    } catch(Exception x) {
       StringBuilder msg = new StringBuilder();
       msg.append(x.getClass().getName()).append(" : ");
       if(field != null) msg.append(field.toString());
       else if(method != null) msg.append(method.toString());
       else msg.append(" null ");
       msg.append(" : ").append(x.toString());
       throw new RuntimeException(msg.toString());
    }
  }

  /*
   * Return the type descriptor for the bootstrap handle type.
   *
   */

  private static MethodType bootstrapType() {
    Class<?>[] p = new Class<?>[]{
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class};
      return MethodType.methodType(CallSite.class, p);
  }

  /*
   * Return the bootstrap for the enclosing class.
   *
   */

  private static MethodHandle bootstrapHandle() {
    Linkage cs = Linkage.cells.get(2);
    if(cs == null) { //create bootstrap handle on demand
      try {
        cs = Linkage.keep(2, MethodHandles.lookup().findStatic(Point5.class, ""
            , bootstrapType()), null);
      } catch(ReflectiveOperationException rex) {
        cs = Linkage.keep(2, null, Linkage.failure(rex));
      } catch(LinkageError le) {
        cs = Linkage.keep(2, null, le);
      }
    }
    return (MethodHandle)cs.get();
  }

  private static MethodType formatType() {
    Class<?>[] pp;
    pp = new Class<?>[]{int.class,
      long.class };
    return MethodType.methodType(String.class, pp);
  }


  private static String formatString(int id, long fs) {
    Linkage cs = Linkage.cells.get(1);
    if(cs == null) {
    	//link the call site on demand
    	try {
        cs = Linkage.keep(1, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", formatType()), null);
      } catch(LinkageError le) {
      	cs = Linkage.keep(1, null, le);
      }
    }
    try {
    	return (String)((CallSite)cs.get()).getTarget().invokeExact(id, fs);
    } catch(Throwable t){
      throw Linkage.pass(t);
    }
  }
}
