/*
 * Renders a draggable panel for a ConfigModule2 target and gets its label through a method-handle
 * call site that is linked lazily, not through a direct call. invokeSite links a call site once
 * through siteBootstrap and caches it in LinkageCell. A call site built by createCallSite starts
 * at a collector handle; on first use, that handle resolves a member from a packed long key and
 * rebinds the site. Keys index the shared static arrays names and resolved. decodeNames turns an
 * encoded slot into readable text once, and resolveClass, resolveField and resolveMethod then
 * replace the slot with the Class, Field or Method they find, so later lookups reuse it.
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

public class ReflectBridge3 extends DraggablePanel2 {
	/**
	 * Both size overrides only delegate to DraggablePanel2, so they report the size that
	 * renderContent sets.
	 */
	@Override
	public double getWidth() {
		return super.getWidth();
	}

	@Override
	public double getHeight() {
		return super.getHeight();
	}

	/**
	 * Slot table shared by every lookup. A String entry marks a slot that is not yet resolved; a
	 * Class, Field or Method entry is reused as is. Its length of 5 bounds the slot index decoded
	 * from a key's top bits.
	 */
	private static final Object[] resolved = new Object[5];
	/**
	 * Readable text for each slot, filled lazily by decodeNames; a non-null entry marks the slot
	 * as decoded, so it is never XOR-ed twice.
	 */
	private static final String[] names = new String[5];
	static {
		// Must run before any lookup so the placeholders exist; statics initialise in source
		// order, so both arrays are already allocated here.
		initTables();
	}

	/**
	 * Field initialisers run after super(ConfigModule2.class) returns, so getTarget5() sees a
	 * constructed superclass; the cast throws ClassCastException if the target is not a
	 * ConfigModule2.
	 */
	private ConfigModule2 source = (ConfigModule2) getTarget5();

	public ReflectBridge3() {
		super(ConfigModule2.class);
	}

	@Override
	public void renderContent() {
		// The module draws itself at the panel's position, with the open flag passed through, and
		// reports the space it used.
		Vec3d size = source.render(getPosX(), getPosY(), isOpen());
		// Adds 2.0 of horizontal padding, e.g. a reported width of 100.0 gives a panel width of
		// 102.0; the height is used unchanged.
		setWidth(size.x + 2.0);
		setHeight(size.y);
	}

	  private static void initTables() {
	    // Slot 1 gets its text directly, so decodeNames sees a non-null name and returns at once
	    // for it.
	    names[1] = "java/lang/Integer";
	    // The remaining slots hold String placeholders that the resolve methods replace on first
	    // use.
	    resolved[0] = "";
	    // Slot 1 is pre-resolved to the primitive int class, so resolveClass returns it without
	    // calling Class.forName, which cannot load primitive types by name.
	    resolved[1] = int.class;
	    resolved[2] = "";
	    resolved[3] = "";
	    resolved[4] = "";
	  }
	  // Resolves an encoded "owner\bname\btype" entry to a field, searching superclasses and interfaces.
	  private static Field resolveField(long key) {
	    // Decoding first ensures that names[i] holds readable text before it is split below.
	    int i = decodeNames(key);
	    Object ref = resolved[i];
	    Field field;
	    Class owner;
	    if (ref instanceof String) {
	      String spec = names[i];
	      int pos1 = spec.indexOf('\b');
	      // The owner and type are themselves slot keys written in base 36, so each goes through
	      // resolveClass and its cache.
	      owner = resolveClass(Long.parseLong(spec.substring(0, pos1), 36));
	      int pos2 = spec.indexOf('\b', pos1+1);
	      String name = spec.substring(pos1+1, pos2);
	      // The type runs to the end of the entry, so a field entry contains exactly two
	      // separators.
	      Class type = resolveClass(Long.parseLong(spec.substring(pos2+1), 36));
	      Class calzz = owner;
	      // Walks the class chain: first the fields each class declares, then its interfaces and
	      // their superinterfaces, then the superclass.
	      for(;;) {
	        field = findField(calzz, name, type);
	        if (field != null) {
	          // Caching the Field here sends the next call with the same key to the else branch.
	          resolved[i] = field;
	          return field;
	        }
	        Class[] calzzs = calzz.getInterfaces();
	        if (calzzs != null) {
	          for (int j=0; j<calzzs.length; ++j) {
	            field = findFieldRecursive(calzzs[j], name, type);
	            if (field != null) {
	              resolved[i] = field;
	              return field;
	            }
	          }
	        }
	        // Reaching Object without a match ends the search; the message names the owner where
	        // the search began, not the class where it stopped.
	        if (calzz.getName().equals("java.lang.Object")) {
	          StringBuffer sb = new StringBuffer();
	          sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
	          throw new RuntimeException(sb.toString());
	        }
	        calzz = calzz.getSuperclass();
	        if (calzz == null) {
	          // A null superclass occurs for interfaces and primitives; the walk continues from
	          // the class resolved from a fixed key.
	          calzz = resolveClass(222731816818720l);
	        }
	      }
	    } else {
	      field = (Field) ref;
	    }
	    return field;
	  }
	  /**
	   * Takes (Lookup, MutableCallSite, String, MethodType, Object[]) and returns Object, the type
	   * that collectorType describes. It resolves the real handle and installs it as the site's
	   * target, so later calls go straight to the member. It then completes this first call itself
	   * by spreading the collected arguments.
	   */
	  private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite mcs, String methodName, MethodType type, Object[] oo) {
	    try {
	      // the last argument of every call is the member key
	      long key = ((Long) oo[oo.length-1]).longValue();
	      {
	        MethodHandle mh = resolveHandle(caller, mcs, methodName, type, key);
	        // explicitCastArguments adapts the handle to the site's exact type, e.g. a getter that
	        // returns int to a site that returns Object, because setTarget rejects a handle of a
	        // different type.
	        mcs.setTarget(MethodHandles.explicitCastArguments(mh, type));
	        // The handle still takes the key as its last parameter, so spreading all oo.length
	        // values, key included, matches its arity.
	        return mh.asSpreader(Object[].class, oo.length).invoke(oo);
	      }
	    } catch (Throwable e) {
	      // Rethrows checked and unchecked throwables alike, without wrapping.
	      throw rethrow(e);
	    }
	  }
	  private static Class resolveClass(long key) {
	    // The key decodes to a class name; the first lookup loads it with Class.forName and
	    // replaces the String placeholder, so later calls skip loading.
	    int i = decodeNames(key);
	    Object ref = resolved[i];
	    Class clazz = null;
	    try {
	      if (ref instanceof String) {
	        clazz = Class.forName(names[i]);
	        resolved[i] = clazz;
	        return clazz;
	      }
	    } catch (Exception e) {
	      // A load failure surfaces as a RuntimeException that carries only the text of the
	      // original exception.
	      throw new RuntimeException(e.toString());
	    }
	    clazz = (Class) ref;
	    return clazz;
	  }
	  private static Method findMethod(Class clazz, String name, Class ret, int n, Class[] parmT) {
	    // Matches only methods that clazz itself declares; the callers' walks handle superclasses
	    // and interfaces.
	    for (Method mx : clazz.getDeclaredMethods()) {
	      if (mx.getName().equals(name)) {
	        // Return and parameter types are compared by identity, so a subtype or boxed type does
	        // not match.
	        if (mx.getReturnType() == ret) {
	          Class[] mxParms = mx.getParameterTypes();
	          if (mxParms.length == n) {
	            int index = 0;
	            // Counts the leading parameters that match. Stopping early leaves index below the
	            // length, which rejects this candidate and moves on to the next.
	            while (index < mxParms.length) {
	              if (mxParms[index] == parmT[index]) {
	                index++;
	              } else {
	                break;
	              }
	            }
	            if (index < mxParms.length) {
	              continue;
	            }
	            return mx;
	          }
	        }
	      }
	    }
	    return null;
	  }
	  private static MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup caller, MutableCallSite mcs, String kind, MethodType type, long key) {
	    MethodHandle handle;
	    // Only the first character of the call-site name selects the member kind.
	    char code = kind.charAt(0);
	    // field kinds: Ý getter, q setter, ë static getter, è static setter
	    // method kinds: ø virtual, Ü static, anything else special
	    Field field = null;
	    Method method = null;
	    try {
	      if (code == 'Ý' || code == 'q' || code == 'ë' || code == 'è') {
	        field = resolveField(key);
	        // Handles are looked up through the caller's Lookup, so its access rights decide
	        // whether private or protected members can be reached.
	        Class      clazz = field.getDeclaringClass();
	        String      name = field.getName();
	        Class  fieldType = field.getType();
	        if (code == 'Ý') {
	          handle = caller.findGetter(clazz, name, fieldType);
	        } else if (code == 'q') {
	          handle = caller.findSetter(clazz, name, fieldType);
	        } else if (code == 'ë') {
	          handle = caller.findStaticGetter(clazz, name, fieldType);
	        } else {
	          handle = caller.findStaticSetter(clazz, name, fieldType);
	        }
	      } else {
	        method = resolveMethod(key);
	        Class clazz = method.getDeclaringClass();
	        String      name = method.getName();
	        MethodType signature = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
	        if (code == '\u00f8') {
	          handle = caller.findVirtual(clazz, name, signature);
	        } else if (code == '\u00dc') {
	          handle = caller.findStatic(clazz, name, signature);
	        } else {
	          // findSpecial with the declaring class as the special caller binds without virtual
	          // dispatch, as a super or private call does.
	          handle = caller.findSpecial(clazz, name, signature, clazz);
				}
			}
			// drop the trailing key argument
			return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName()).append(" : ");
			// Reports whichever member was resolved before the failure, or " null " if resolution
			// itself failed.
			sb.append(field != null ? field.toString() :
					(method != null ? method.toString() : " null "));
			sb.append(" : ").append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}
	  
	  /**
	   * Searches the interface graph depth first: a match in the class itself wins, then each
	   * interface and its superinterfaces in declaration order.
	   */
	  private static  Method findMethodRecursive(Class clazz, String name, Class ret, int n, Class[] parmT) {
	    Method mx = findMethod(clazz, name, ret, n, parmT);
	    if (mx != null) {
	      return mx;
	    }
	    Class[] intz = clazz.getInterfaces();
	    if (intz != null) {
	      for (int i=0; i<intz.length; ++i) {
	        mx = findMethodRecursive(intz[i], name, ret, n, parmT);
	        if (mx != null) {
	          return mx;
	        }
	      }
	    }
	    return null;
	  }
	  @Override
	  public String getLabel9() {
		// Delegates to the linked call site with a fixed int argument and member key; the label
		// comes from whatever member that site resolves.
		return invokeSite(
		2565, 331156941733601l);
	  }
	  
	@Override
	public boolean isShown() {
		// Returns false unconditionally, whatever the panel's state.
		return false;
	}

	  /**
	   * Erasure makes the cast to T unchecked, so the original throwable propagates unchanged,
	   * checked or not; the RuntimeException return type only lets callers write throw rethrow(e).
	   */
	  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
	    throw (T) t;
	  }
	
	  /**
	   * Holds one linking outcome, either a value or the LinkageError raised while producing it,
	   * so a failure is repeated on later calls instead of being retried.
	   */
	  private static final class LinkageCell {
	    /**
	     * Three slots: 0 for the linked call site, 1 for the site bootstrap handle, 2 for the
	     * collector handle.
	     */
	    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
	    final Object value;
	    final LinkageError error;

	    LinkageCell(Object value, LinkageError error) {
	      this.value = value;
	      this.error = error;
	    }

	    static LinkageCell keep(int key, Object value, LinkageError error) {
	      // compareAndSet keeps the first stored cell; a thread that loses a race drops its own
	      // cell and returns the winner's, so all callers see the same outcome.
	      cells.compareAndSet(key, null, new LinkageCell(value, error));
	      return cells.get(key);
	    }

	    Object get() {
	      if (error != null) {
	        throw error;
	      }
	      return value;
	    }

	    /**
	     * Invokes a bootstrap and checks its result as a call site: it must be a CallSite whose
	     * target type equals the requested MethodType in arguments[2].
	     */
	    static Object site(MethodHandle bootstrap, Object... arguments) {
	      try {
	        Object result = bootstrap.invokeWithArguments(arguments);
	        if (!(result instanceof CallSite)) {
	          throw new ClassCastException();
	        }
	        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
	          throw new WrongMethodTypeException();
	        }
	        return result;
	      } catch (Error error) {
	        throw error;
	      } catch (Throwable failure) {
	        throw new BootstrapMethodError(failure);
	      }
	    }

	    /**
	     * Needs a bootstrap whose first parameter is Lookup. Its result passes through an identity
	     * handle typed by arguments[2], which casts or unboxes it to that class or throws.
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
	      } catch (Throwable failure) {
	        throw new BootstrapMethodError(failure);
	      }
	    }

	    /**
	     * Maps a reflective failure to the matching linkage error. Each later check overrides the
	     * default IncompatibleClassChangeError, and a cause that is already a LinkageError is
	     * returned as is.
	     */
	    static LinkageError failure(ReflectiveOperationException failure) {
	      if (failure.getCause() instanceof LinkageError) {
	        return (LinkageError) failure.getCause();
	      }
	      LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
	      if (failure instanceof IllegalAccessException) {
	        error = new IllegalAccessError(failure.getMessage());
	      }
	      if (failure instanceof NoSuchMethodException) {
	        error = new NoSuchMethodError(failure.getMessage());
	      }
	      if (failure instanceof NoSuchFieldException) {
	        error = new NoSuchFieldError(failure.getMessage());
	      }
	      // Chains the underlying cause when there is one, and otherwise the reflective exception
	      // itself.
	      error.initCause(failure.getCause() == null ? failure : failure.getCause());
	      return error;
	    }

	    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
	      throw (T) failure;
	    }
	  }

	  private static String invokeSite(int parmIdx, long key) {
	    // Links once: the first caller builds the call site and stores it in cell 0; later calls
	    // reuse it or rethrow the stored LinkageError.
	    LinkageCell cell = LinkageCell.cells.get(0);
	    if (cell == null) {
	      try {
	        cell = LinkageCell.keep(0, LinkageCell.site(siteBootstrap(), MethodHandles.lookup(),
	            "", invokeType()), null);
	      } catch (LinkageError linkageError) {
	        cell = LinkageCell.keep(0, null, linkageError);
	      }
	    }
	    try {
	      // invokeExact requires an exact type match: int and long arguments plus the String cast
	      // give (int,long)String, the type invokeType builds; any other type throws
	      // WrongMethodTypeException.
	      return (String) ((CallSite) cell.get()).getTarget().invokeExact(parmIdx, key);
	    } catch (Throwable thrown) {
	      throw LinkageCell.pass(thrown);
	    }
	  }

	  private static MethodHandle siteBootstrap() {
	    LinkageCell cell = LinkageCell.cells.get(1);
	    if (cell == null) {
	      try {
	        // Looks up a static method of this class with the (Lookup, String, MethodType)CallSite
	        // type from siteBootstrapType; a failure is cached in cell 1 as a linkage error.
	        cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(
	            ReflectBridge3.class, "", siteBootstrapType()), null);
	      } catch (ReflectiveOperationException failure) {
	        cell = LinkageCell.keep(1, null, LinkageCell.failure(failure));
	      } catch (LinkageError linkageError) {
	        cell = LinkageCell.keep(1, null, linkageError);
	      }
	    }
	    return (MethodHandle) cell.get();
	  }

	  private static MethodType siteBootstrapType() {
	    Class<?>[] parameters = new Class<?>[3];
	    parameters[0] = MethodHandles.Lookup.class;
	    parameters[1] = String.class;
	    parameters[2] = MethodType.class;
	    return MethodType.methodType(CallSite.class, parameters);
	  }

	  /**
	   * Must equal the type that invokeSite uses with invokeExact.
	   */
	  private static MethodType invokeType() {
	    Class<?>[] parameters = new Class<?>[2];
	    parameters[0] = int.class;
	    parameters[1] = long.class;
	    return MethodType.methodType(String.class, parameters);
	  }

	  private static MethodHandle collectorBootstrap() {
	    LinkageCell cell = LinkageCell.cells.get(2);
	    if (cell == null) {
	      try {
	        // Follows the same pattern as siteBootstrap, but for a static method whose type
	        // matches bootstrapInvoke, cached in cell 2.
	        cell = LinkageCell.keep(2, MethodHandles.lookup().findStatic(
	            ReflectBridge3.class, "", collectorType()), null);
	      } catch (ReflectiveOperationException failure) {
	        cell = LinkageCell.keep(2, null, LinkageCell.failure(failure));
	      } catch (LinkageError linkageError) {
	        cell = LinkageCell.keep(2, null, linkageError);
	      }
	    }
	    return (MethodHandle) cell.get();
	  }

	  private static MethodType collectorType() {
	    Class<?>[] parameters = new Class<?>[5];
	    parameters[0] = MethodHandles.Lookup.class;
	    parameters[1] = MutableCallSite.class;
	    parameters[2] = String.class;
	    parameters[3] = MethodType.class;
	    parameters[4] = Object[].class;
	    return MethodType.methodType(Object.class, parameters);
	  }

	  // Decodes the name table entry addressed by the key once, XOR-ing it with a key-derived pattern.
	  private static int decodeNames(long key) {
	    // The slot index is the key's top 18 bits; e.g. any key below 2^46 addresses slot 0.
	    int pos = (int) (key >>> 46);
	    // Text that is already decoded is reused, so the XOR runs at most once per slot.
	    if (names[pos] != null) {
	      return pos;
	    }
	    Object ref = resolved[pos];
	    // A resolved slot no longer holds encoded text, so there is nothing to decode.
	    if (!(ref instanceof String)) {
	      return pos;
	    }
	    // Bits 42 to 47 select one of 64 table entries; the value 63 falls to the default case.
	    int keyIdx = (int) (key >>> 42 & 63);
	    int decodeKey;
	    switch(keyIdx) {
	      case 0:  decodeKey = Integer.parseInt("3F", 16); break;
	      case 1:  decodeKey = Integer.parseInt("3D", 16); break;
	      case 2:  decodeKey = Integer.parseInt("D", 16); break;
	      case 3:  decodeKey = Integer.parseInt("16", 16); break;
	      case 4:  decodeKey = Integer.parseInt("39", 16); break;
	      case 5:  decodeKey = Integer.parseInt("20", 16); break;
	      case 6:  decodeKey = Integer.parseInt("18", 16); break;
	      case 7:  decodeKey = Integer.parseInt("26", 16); break;
	      case 8:  decodeKey = Integer.parseInt("27", 16); break;
	      case 9:  decodeKey = Integer.parseInt("7", 16); break;
	      case 10:  decodeKey = Integer.parseInt("34", 16); break;
	      case 11:  decodeKey = Integer.parseInt("1B", 16); break;
	      case 12:  decodeKey = Integer.parseInt("C", 16); break;
	      case 13:  decodeKey = Integer.parseInt("6", 16); break;
	      case 14:  decodeKey = Integer.parseInt("37", 16); break;
	      case 15:  decodeKey = Integer.parseInt("1C", 16); break;
	      case 16:  decodeKey = Integer.parseInt("8", 16); break;
	      case 17:  decodeKey = Integer.parseInt("10", 16); break;
	      case 18:  decodeKey = Integer.parseInt("28", 16); break;
	      case 19:  decodeKey = Integer.parseInt("2D", 16); break;
	      case 20:  decodeKey = Integer.parseInt("2", 16); break;
	      case 21:  decodeKey = Integer.parseInt("14", 16); break;
	      case 22:  decodeKey = Integer.parseInt("1D", 16); break;
	      case 23:  decodeKey = Integer.parseInt("1", 16); break;
	      case 24:  decodeKey = Integer.parseInt("B", 16); break;
	      case 25:  decodeKey = Integer.parseInt("30", 16); break;
	      case 26:  decodeKey = Integer.parseInt("2A", 16); break;
	      case 27:  decodeKey = Integer.parseInt("24", 16); break;
	      case 28:  decodeKey = Integer.parseInt("1F", 16); break;
	      case 29:  decodeKey = Integer.parseInt("11", 16); break;
	      case 30:  decodeKey = Integer.parseInt("17", 16); break;
	      case 31:  decodeKey = Integer.parseInt("3E", 16); break;
	      case 32:  decodeKey = Integer.parseInt("3", 16); break;
	      case 33:  decodeKey = Integer.parseInt("2B", 16); break;
	      case 34:  decodeKey = Integer.parseInt("3B", 16); break;
	      case 35:  decodeKey = Integer.parseInt("15", 16); break;
	      case 36:  decodeKey = Integer.parseInt("1A", 16); break;
	      case 37:  decodeKey = Integer.parseInt("0", 16); break;
	      case 38:  decodeKey = Integer.parseInt("23", 16); break;
	      case 39:  decodeKey = Integer.parseInt("36", 16); break;
	      case 40:  decodeKey = Integer.parseInt("4", 16); break;
	      case 41:  decodeKey = Integer.parseInt("3C", 16); break;
	      case 42:  decodeKey = Integer.parseInt("2F", 16); break;
	      case 43:  decodeKey = Integer.parseInt("E", 16); break;
	      case 44:  decodeKey = Integer.parseInt("5", 16); break;
	      case 45:  decodeKey = Integer.parseInt("2E", 16); break;
	      case 46:  decodeKey = Integer.parseInt("31", 16); break;
	      case 47:  decodeKey = Integer.parseInt("13", 16); break;
	      case 48:  decodeKey = Integer.parseInt("12", 16); break;
	      case 49:  decodeKey = Integer.parseInt("9", 16); break;
	      case 50:  decodeKey = Integer.parseInt("1E", 16); break;
	      case 51:  decodeKey = Integer.parseInt("3A", 16); break;
	      case 52:  decodeKey = Integer.parseInt("38", 16); break;
	      case 53:  decodeKey = Integer.parseInt("F", 16); break;
	      case 54:  decodeKey = Integer.parseInt("33", 16); break;
	      case 55:  decodeKey = Integer.parseInt("A", 16); break;
	      case 56:  decodeKey = Integer.parseInt("29", 16); break;
	      case 57:  decodeKey = Integer.parseInt("21", 16); break;
	      case 58:  decodeKey = Integer.parseInt("32", 16); break;
	      case 59:  decodeKey = Integer.parseInt("2C", 16); break;
	      case 60:  decodeKey = Integer.parseInt("19", 16); break;
	      case 61:  decodeKey = Integer.parseInt("22", 16); break;
	      case 62:  decodeKey = Integer.parseInt("35", 16); break;
	      default:  decodeKey = Integer.parseInt("25", 16);
	    }
	    int decodeState = decodeKey;
	    int[] keyShift = new int[6];
	    // Splits bits 0 to 41 into six 7-bit groups, most significant first, and subtracts the
	    // table value modulo 128; e.g. a group of 3 minus 10 gives -7, wrapped to 121.
	    for (int i=0; i<6; ++i) {
	      int k = (int) (key >>> 7 * (5-i) & 127) - decodeState;
	      if (k < 0) {
	        k = k + 128;
	      }
	      keyShift[i] = k;
	    }
	    char[] chars = ((String) ref).toCharArray();
	    for (int i=0; i<chars.length; ++i) {
	      // The shifts repeat every six characters.
	      int ki = keyShift[i%keyShift.length];
	      // A zero shift stops decoding at that point and leaves the rest of the string as stored.
	      if (ki == 0) {
	        break;
	      }
	      chars[i] = (char) (chars[i] ^ ki);
	    }
	    names[pos] = new String(chars);
	    return pos;
	  }

	  // Resolves an encoded "owner\bname\bparam...\breturn" entry to a method, searching superclasses, then interfaces.
	  private static Method resolveMethod(long key) {
	    int i = decodeNames(key);
	    Object ref = resolved[i];
	    Method method;
	    Class owner;
	    if (ref instanceof String) {
	      String spec = names[i];
	      int pos1 = spec.indexOf('\b');
	      owner = resolveClass(Long.parseLong(spec.substring(0, pos1), 36));
	      int pos2 = spec.indexOf('\b', pos1+1);
	      String name = spec.substring(pos1+1, pos2);
	      int count = -1;
	      int pos;
	      pos = pos2;
	      // Counts the separators after the name, each of which ends one type key; e.g. an entry
	      // of owner, name, one parameter and a return type, each followed by a separator, ends
	      // with count at 2.
	      do
	      {
	        ++count; ++pos;
	      } while ((pos = spec.indexOf('\b', pos)) > -1);
	      // Every type key except the last is a parameter, so a count of 2 gives one parameter.
	      Class[] parmT = new Class[count-1];
	      Class ret = null;
	      int fromIndex = pos2+1;
	      for (int j=0; j<count; ++j)
	      {
	        pos = spec.indexOf('\b', fromIndex);
	        // After the loop, ret holds the class of the last key, which is the return type.
	        ret = resolveClass(Long.parseLong(spec.substring(fromIndex, pos), 36));
	        if (j < parmT.length)
	        {
	          parmT[j] = ret;
	        }
	        fromIndex = pos + 1;
	      }
	      Class calzz = owner;
	      // First pass: only the superclass chain, using the methods each class declares.
	      for(;;) {
	        method = findMethod(calzz, name, ret, parmT.length, parmT);
	        if (method != null) {
	          resolved[i] = method;
	          return method;
	        } else {
	          if (calzz.getName().equals("java.lang.Object")) {
	            break;
	          }
	          calzz = calzz.getSuperclass();
	          if (calzz == null) {
	            // A null superclass ends this pass.
	            calzz = resolveClass(222731816818720l);
	            break;
	          }
	        }
	      }
	      // Second pass: restarts at the owner and searches the interfaces of each class in the
	      // chain, following superinterfaces recursively.
	      calzz = owner;
	      outer: for(;;) {
	        Class[] calzzs;
	        if ((calzzs = calzz.getInterfaces()) != null) {
	          for (int j=0; j<calzzs.length; ++j) {
	            method = findMethodRecursive(calzzs[j], name, ret, parmT.length, parmT);
	            if (method != null) {
	              resolved[i] = method;
	              break outer;
	            }
	          }
	        }
	        if (calzz.getName().equals("java.lang.Object")) {
	          StringBuffer sb = new StringBuffer();
	          // The message lists the owner, return type, name and parameter types in source-like
	          // form.
	          sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(ret.getName()).append(' ').append(name).append('(');
	          int j = 0;
	          while (j < parmT.length) {
	            sb.append(parmT[j].getName()); ++j;
	            if (j < parmT.length) {
	              sb.append(", ");
	            }
	          }
	          sb.append(')');
	          throw new RuntimeException(sb.toString());
	        }
	        calzz = calzz.getSuperclass();
	        if (calzz == null) {
	          calzz = resolveClass(222731816818720l);
	        }
	      }
	    } else {
	      method = (Method) ref;
	    }
	    return method;
	  }

	  private static Field findField(Class clazz, String name, Class type) {
	    // Checks only fields that clazz declares and matches both name and exact type, so a field
	    // of the same name but another type is skipped.
	    for (Field f : clazz.getDeclaredFields()) {
	      if (f.getName().equals(name)) {
	        if (f.getType() == type) {
	          return f;
	        }
	      }
	    }
	    return null;
	  }
	  /**
	   * Uses the same depth-first interface walk as findMethodRecursive, applied to fields.
	   */
	  private static Field findFieldRecursive(Class clazz, String name, Class type) {
	    Field field = findField(clazz, name, type);
	    if (field != null) {
	      return field;
	    }
	    Class[] intz = clazz.getInterfaces();
	    if (intz != null) {
	      for (int i=0; i<intz.length; ++i) {
	        field = findFieldRecursive(intz[i], name, type);
	        if (field != null) {
	          return field;
	        }
	      }
	    }
	    return null;
	  }

	/**
	 * Has the site bootstrap type. The site's first target collects every argument into an
	 * Object[] and prepends the caller, the site itself, the name and the type. The collector
	 * handle then has what it needs to resolve the member and rebind this site.
	 */
	private static CallSite createCallSite(MethodHandles.Lookup caller, String s, MethodType mt) {
		MutableCallSite mcs = new MutableCallSite(mt);
		try {
			MethodHandle dragObj = MethodHandles.insertArguments(
					collectorBootstrap().asCollector(Object[].class, mt.parameterCount()), 0, caller, mcs, s, mt);
			// explicitCastArguments fits the collector's Object result and Object[] input to the
			// exact call-site type, as setTarget requires.
			mcs.setTarget(MethodHandles.explicitCastArguments(dragObj, mt));
		} catch (Exception e) {
			// Wrapping keeps the cause and adds the site name and type to the message.
			throw new RuntimeException("" + " : " + s + " : " + mt.toString(), e);
		}
		return mcs;
	}
}
