/*
 * Resolves fields and methods named by packed long keys and links them into invokedynamic call
 * sites on first use. A key picks a slot in two parallel five-slot arrays: cache55 holds either a
 * String placeholder or the resolved Class, Field or Method, and classNames holds the slot's
 * decoded text. decodeClassName fills classNames lazily, then loadClass, resolveField148 and
 * resolveMethod149 swap the placeholder for the resolved object. bootstrap77 returns a
 * MutableCallSite that goes through invokeLinked on its first call; invokeLinked builds a member
 * handle with makeHandle and retargets the site. Handles needed for bootstrapping are looked up
 * once and kept in CallSiteLinkage cells, and a stored failure is rethrown on every later use.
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
 * All lookup state is static, so every instance shares the caches; an instance only holds its own
 * linked invoker.
 */
public class DynamicBootstrap extends LinkBase {

    /** Create a DynamicBootstrap instance.
      */
    public DynamicBootstrap()
    {
      super( LinkConfig.BASE_OPTIONS );
    }

    /**
     * A String entry marks a slot that is still unresolved, whatever its text. Slot 1 is seeded
     * with a Class, so loadClass returns it directly, and decodeClassName skips it because it is
     * no longer a String.
     */
    private static void initCache() {
      cache55[0] = "";
      cache55[1] = int.class;
      classNames[1] =  "java/lang/Integer";
      cache55[2] = "";
      cache55[3] = "";
      cache55[4] = "";
    }

    /**
     * Returns the cached Class when the slot already holds one. Otherwise it loads the class named
     * by the decoded text and stores the Class over the placeholder, so the lookup happens once
     * per slot.
     */
    private static Class loadClass ( long encClass )
    {
      Class result = null;
      int varCacheI = 0;
      varCacheI = decodeClassName( encClass );
      Object varT = cache55[varCacheI];
      try {
        String varCoor = null;
        if ( varT instanceof String )
        {
          varCoor = classNames[ varCacheI ];
          result = Class.forName( varCoor );
          cache55[varCacheI] = result;
          return result;
        }
      } catch (Exception ex) {
        // Only the exception's toString text is kept; the original exception is not attached as a
        // cause.
        throw new RuntimeException( ex.toString() );
      }
      // This cast throws ClassCastException if the slot already holds a Field or Method.
      result = (Class)varT;
      return result;
    }

    /**
     * Searches depth first: the class's own declared fields, then each superinterface in
     * getInterfaces order, recursing into each one before trying the next. Returns null when
     * nothing matches.
     */
    private static Field fieldInInterfaces ( Class all, String fName, Class fType ) {
      Field f = declaredField( all, fName, fType );
      if ( f != null ) {
        return f;
      } else {
        Class cinterfaces[] = all.getInterfaces ();
        if ( cinterfaces != null ) {
          for ( int i = 0; i < cinterfaces.length; ++i )
          {
            f = fieldInInterfaces ( cinterfaces[i], fName, fType );
            if ( f != null )
            {
              return f;
            }
          }
        }
      }
      return null;
    }

    /**
     * A match needs the exact name and the identical type Class; a subtype or supertype does not
     * match. The first hit in getDeclaredFields order wins, and the result is null when there is
     * none.
     */
    private static Field declaredField ( Class all, String fName, Class fType ) {
      Field res = null;
      Field flds[] = all.getDeclaredFields ();
      for ( Field f: flds ) {
        boolean match = f.getName().equals( fName ) && f.getType() == fType;
        if ( match ) {
          res = f;
          break;
        }
      }
      return res;
    }

    /**
     * Same depth-first walk as fieldInInterfaces, applied to declared methods.
     */
    private static Method methodInInterfaces ( Class all, String fName, Class fType, int mParamL, Class mParamC[] ) {
      Method f = declaredMethod( all, fName, fType, mParamL, mParamC );
      if ( f != null ) {
        return f;
      } else {
        Class cinterfaces[] = all.getInterfaces ();
        if ( cinterfaces != null ) {
          for ( int i = 0; i < cinterfaces.length; ++i )
          {
            f = methodInInterfaces ( cinterfaces[i], fName, fType, mParamL, mParamC );
            if ( f != null )
            {
              return f;
            }
          }
        }
      }
      return null;
    }

    /**
     * A match needs the same name, the identical return Class, the same parameter count and
     * identical parameter Classes in order. For example, a search for int foo(String) rejects int
     * foo(Object). mParamC must hold at least mParamL entries.
     */
    private static Method declaredMethod ( Class all, String fName, Class fType, int mParamL, Class mParamC[] ) {
      Method res = null;
      Method flds[] = all.getDeclaredMethods ();
      int i = 0;
      for ( Method f: flds ) {
        boolean match = f.getName().equals( fName ) && f.getReturnType() == fType;
        if ( match ) {
          Class mpc[] = f.getParameterTypes ();
          if ( mpc.length == mParamL ) {
            for ( i = 0; i < mParamL; ++i ) {
              match = mpc[i] == mParamC[i];
              if ( !match ) {
                break;
              }
            }
          } else {
            // A count mismatch rejects the method without comparing any parameter types.
            match = false;
          }
          if ( match ) {
            res = f;
            break;
          }
        }
      }
      return res;
    }

    // Entry layout: owner class key, field name, field type key, separated by '\b'.
    private static Field resolveField148( long encClass ) {
      int varCacheI = 0;
      varCacheI = decodeClassName( encClass );
      Object varT = cache55[varCacheI];
      // Only the first call for a slot parses and searches; later calls return the cached Field at
      // the end.
      if ( varT instanceof String )
      {
        String varCoor = classNames [varCacheI];
        // Keys are base 36. For example, the text "1z\bcount\b2s" gives owner key 71, name "count"
        // and type key 100, and each key is passed to loadClass.
        int pos0 = varCoor.indexOf('\b');
        Class declC = loadClass( Long.parseLong( varCoor.substring( 0, pos0 ), 36 ) );
        pos0++;
        int pos1 = varCoor.indexOf('\b', pos0);
        String fName = varCoor.substring( pos0, pos1 );
        pos1++;
        Class fType =  loadClass( Long.parseLong( varCoor.substring( pos1 ), 36 ) );
        Class _cl = declC;
        // Each round checks the current class's declared fields, then its interfaces recursively,
        // then moves to the superclass. Reaching java.lang.Object without a match throws with the
        // owner, type and name.
        while ( true ) {
          Field f = declaredField( _cl, fName, fType );
          if ( f != null ) {
            cache55[varCacheI] = f;
            return f;
          }
          Class cinterfaces[] = _cl.getInterfaces ();
          if ( cinterfaces != null ) {
            for ( int i = 0; i < cinterfaces.length; ++i )
            {
              f = fieldInInterfaces ( cinterfaces[i], fName, fType );
              if ( f != null )
              {
                cache55[varCacheI] = f;
                return f;
              }
            }
          }
          if ( _cl.getName ().equals ("java.lang.Object"))
          {
            StringBuffer __sb = new StringBuffer ();
            __sb.append ("NoSuchFieldException in " ).append( declC.getName() ).append(' ').append(fType.getName()).append(' ').append(fName);
            throw new RuntimeException( __sb.toString() );
          }
          _cl = _cl.getSuperclass();
          if ( _cl == null ) {
            // When getSuperclass gives null, as it does for an interface, the search continues
            // from the class stored under a fixed key.
            _cl = loadClass( 227332859031453L );
          }
        }
      }
      return (Field)varT;
    }

    // Entry layout: owner class key, method name, then the parameter type keys and
    // finally the return type key, each followed by '\b'.
    private static Method resolveMethod149( long encClass ) {
      int varCacheI = 0;
      varCacheI = decodeClassName( encClass );
      Object varT = cache55[varCacheI];
      if ( varT instanceof String )
      {
        String varCoor = classNames [varCacheI];
        int pos0 = varCoor.indexOf('\b');
        Class declC = loadClass( Long.parseLong( varCoor.substring( 0, pos0 ), 36 ) );
        pos0++;
        int pos1 = varCoor.indexOf('\b', pos0);
        String fName = varCoor.substring( pos0, pos1 );
        pos0 = pos1;
        // Counts the separators after the name, which equals the parameter keys plus one return
        // key. For "k\bm\bp1\bp2\br\b", mParamL becomes 3, so two parameter types are expected.
        int mParamL = -1;
        do {
          mParamL++;
          pos0++;
        } while ((pos0 = varCoor.indexOf('\b', pos0)) > -1);
        Class mParamC[] = new Class[mParamL-1];
        pos1++;
        Class rC = null;
        // Every key but the last goes into mParamC; the last one stays in rC and becomes the
        // return type.
        for ( int j = 0; j < mParamL; ++j ) {
          pos0 = varCoor.indexOf('\b', pos1);
          rC = loadClass( Long.parseLong( varCoor.substring( pos1, pos0 ), 36 ) );
          if (j<(mParamL-1)) {
            mParamC[j] = rC;
          }
          pos1 = pos0 + 1;
        }
        Class fType =  rC;
        Class _cl = declC;
        // First pass: declared methods only, along the superclass chain up to java.lang.Object,
        // with no interfaces checked.
        while ( true ) {
          Method f = declaredMethod( _cl, fName, fType, mParamL - 1, mParamC );
          if ( f != null ) {
            cache55[varCacheI] = f;
            return f;
          }
          if ( _cl.getName().equals ("java.lang.Object") ) {
            break;
          }
          _cl = _cl.getSuperclass();
          if ( _cl == null ) {
            // A null superclass still loads the fixed-key class, which caches it in its slot, and
            // then ends this pass.
            loadClass( 227332859031453L );
            break;
          }
        }
        // Second pass: restarts at the owner and searches each chain class's interfaces
        // recursively, so a class method always wins over an interface method.
        _cl = declC;
        while ( true ) {
          Class cinterfaces[] = _cl.getInterfaces ();
          if ( cinterfaces != null ) {
            for ( int i2 = 0; i2 < cinterfaces.length; ++i2 )
            {
              Method f = methodInInterfaces ( cinterfaces[i2], fName, fType, mParamL - 1, mParamC );
              if ( f != null )
              {
                cache55[varCacheI] = f;
                return f;
              }
            }
          }
          if ( _cl.getName().equals ("java.lang.Object") ) {
            break;
          }
          _cl = _cl.getSuperclass();
          if ( _cl == null ) {
            _cl = loadClass( 227332859031453L );
          }
        }
        // Neither pass matched; the message lists the return type, name and parameter types
        // separated by ", ".
        StringBuffer __sb = new StringBuffer ();
        __sb.append ("NoSuchMethodException in " ).append( declC.getName() ).append(' ').append(fType.getName()).append(' ').append(fName).append('(');
        int i3 = 0;
        while ( i3 < mParamL - 1 ) {
          __sb.append( mParamC[i3].getName() );
          if ( ++i3 < mParamL - 1 ) {
            __sb.append(", ");
          }
        }
        __sb.append (')');
        throw new RuntimeException( __sb.toString() );
      }
      return (Method)varT;
    }

    // Bootstrap for invokedynamic sites: links lazily on the first call.
    private static CallSite bootstrap77 ( MethodHandles.Lookup cn, String __mName, MethodType __mType ) {
      final StringBuffer sb = new StringBuffer ();
      // setTarget only accepts handles whose type equals __mType exactly, which is why the handle
      // below is adapted before it is installed.
      MutableCallSite caLleSite = new MutableCallSite( __mType );
      try {
        Object normalArgs[] = new Object[]{ (Object)cn, null, __mName, __mType };
        int mPc = __mType.parameterCount();
        normalArgs[1] = caLleSite;
        // Collects all mPc call arguments into one Object[]. The four inserted values then fill
        // the leading Lookup, MutableCallSite, String and MethodType parameters, leaving only the
        // call's own arguments.
        MethodHandle target = invokeBootstrapHandle().asCollector(Object[].class, mPc );
        MethodHandle pa = MethodHandles.insertArguments (target, 0, normalArgs );
        // Adapts the Object-returning generic handle to the site's exact type, boxing or unboxing
        // arguments and the result as needed.
        pa = MethodHandles.explicitCastArguments (pa, __mType);
        caLleSite.setTarget (pa);
        return caLleSite;
      } catch ( Exception ex ) {
        sb.append("").append(" : ").append(__mName).append(" : ").append(__mType.toString());
        throw new RuntimeException( sb.toString(), ex );
      }
    }

    // The last argument is the encoded member key; resolves it, relinks the site and performs the call.
    private static Object invokeLinked(MethodHandles.Lookup cn, MutableCallSite caLleSite, String __mName, MethodType __mType, Object args[] ) {
      try {
        // The site's last parameter is the long member key, which arrives boxed in the collected
        // array.
        long encClass = (Long) args[ args.length - 1 ];
        MethodHandle res0 = makeHandle( cn, caLleSite, __mName, __mType, encClass );
        // Later calls go straight to the member through the new target. This first call still runs
        // through the spreader, passing the key too, which the handle from makeHandle ignores.
        caLleSite.setTarget ( MethodHandles.explicitCastArguments (res0, __mType) );
        return (Object)res0.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable __exc) { throw rethrow (__exc); }
    }

    // Decodes the cached name for the key's slot in place, using a six-byte XOR key taken from the low bits.
    private static int decodeClassName(long encClass) {
      // The bits from 46 up select the slot; with five-slot arrays, only indexes 0 to 4 are valid.
      int clindex = (int)(encClass >>> 46);
      // Already decoded, so the text is not decoded a second time.
      if (classNames[clindex] != null)
      {
        return clindex;
      }
      Object pcn = cache55[clindex];
      // The slot holds a resolved object or a seeded Class, so there is nothing left to decode.
      if (!(pcn instanceof String))
      {
        return clindex;
      }
      int base = 0;
      // Six bits starting at bit 42 choose a base offset from this fixed table, and a selector of
      // 63 falls to the default.
      switch ((int)((encClass >>> 42) & 0x3F))
      {
        case 0: base = 13; break;
        case 1: base = 46; break;
        case 2: base = 49; break;
        case 3: base = 58; break;
        case 4: base = 2; break;
        case 5: base = 6; break;
        case 6: base = 10; break;
        case 7: base = 7; break;
        case 8: base = 21; break;
        case 9: base = 61; break;
        case 10: base = 59; break;
        case 11: base = 19; break;
        case 12: base = 52; break;
        case 13: base = 5; break;
        case 14: base = 56; break;
        case 15: base = 9; break;
        case 16: base = 60; break;
        case 17: base = 48; break;
        case 18: base = 53; break;
        case 19: base = 31; break;
        case 20: base = 17; break;
        case 21: base = 55; break;
        case 22: base = 30; break;
        case 23: base = 20; break;
        case 24: base = 28; break;
        case 25: base = 51; break;
        case 26: base = 4; break;
        case 27: base = 29; break;
        case 28: base = 37; break;
        case 29: base = 34; break;
        case 30: base = 63; break;
        case 31: base = 42; break;
        case 32: base = 62; break;
        case 33: base = 14; break;
        case 34: base = 44; break;
        case 35: base = 43; break;
        case 36: base = 36; break;
        case 37: base = 33; break;
        case 38: base = 1; break;
        case 39: base = 22; break;
        case 40: base = 23; break;
        case 41: base = 50; break;
        case 42: base = 15; break;
        case 43: base = 41; break;
        case 44: base = 38; break;
        case 45: base = 12; break;
        case 46: base = 57; break;
        case 47: base = 27; break;
        case 48: base = 26; break;
        case 49: base = 47; break;
        case 50: base = 45; break;
        case 51: base = 54; break;
        case 52: base = 18; break;
        case 53: base = 3; break;
        case 54: base = 40; break;
        case 55: base = 35; break;
        case 56: base = 16; break;
        case 57: base = 25; break;
        case 58: base = 8; break;
        case 59: base = 11; break;
        case 60: base = 39; break;
        case 61: base = 24; break;
        case 62: base = 0; break;
        default:
          base = 32; break;
      }
      int xor[] = new int[6];
      int xi = 0;
      while ( xi < 6 )
      {
        // Takes six 7-bit groups from bits 35 down to 0, highest first, and subtracts the base
        // modulo 128. For example, a group of 5 with base 10 gives -5, which wraps to 123.
        int xc = (int)((encClass >>> ( 7 * ( 5 - xi ) )) & 0x7FL);
        xc -= base;
        if (xc < 0)
        {
          xc += 128;
        }
        xor[xi] = xc;
        xi++;
      }

      String className = (String)pcn;
      char cnArray[] = className.toCharArray();
      for (xi = 0; xi < cnArray.length; xi++)
      {
        // The six key values repeat every six characters.
        int xor_c = xor[xi % xor.length];
        // A zero key value stops decoding there and leaves the remaining characters unchanged.
        if (xor_c == 0)
        {
          break;
        }
        cnArray[xi] ^= xor_c;
      }
      // Storing the result makes the check at the top return early next time; the cache55 entry
      // stays a String until it is resolved.
      classNames[ clindex ] = new String( cnArray );

      return clindex;
    }

    private static MethodHandle makeHandle(MethodHandles.Lookup cn, MutableCallSite caLleSite, String multiCallingConv, MethodType caLleConv, long encClass ) {
      // The first character of the call-site name selects the handle kind: 181, 77, 97 and 211
      // give an instance getter, instance setter, static getter and static setter. 197 gives a
      // virtual method, 118 a static one, and any other value a special invocation.
      char callingConv = multiCallingConv.charAt(0);
      Field f = null;
      Method m = null;
      try {
        MethodHandle result = null;
        if ( ( callingConv == 181 ) || ( callingConv == 77 ) || ( callingConv == 97 ) || ( callingConv == 211 ) ) {
          f = resolveField148( encClass );
          Class declC = f.getDeclaringClass();
          String name = f.getName();
          Class rC = f.getType();
          if ( callingConv == 181 ) {
            result = cn.findGetter( declC, name, rC );
          } else if ( callingConv == 77 ) {
            result = cn.findSetter( declC, name, rC );
          } else if ( callingConv == 97 ) {
            result = cn.findStaticGetter( declC, name, rC );
          } else {
            result = cn.findStaticSetter( declC, name, rC );
          }
        } else {
          m = resolveMethod149( encClass );
          Class declC = m.getDeclaringClass();
          String name = m.getName();
          MethodType mType = MethodType.methodType( m.getReturnType(), m.getParameterTypes() );
          if ( callingConv == 197 ) {
            result = cn.findVirtual( declC, name, mType );
          } else if ( callingConv == 118 ) {
            result = cn.findStatic( declC, name, mType );
          } else {
            // findSpecial uses the declaring class as the special caller, and the lookup must have
            // private access to it.
            result = cn.findSpecial( declC, name, mType, declC );
          }
        }
        int caLleParams = caLleConv.parameterCount();
        MethodHandle pa = result;
        // Inserts an ignored long parameter at the last position to match the site's trailing key.
        // For example, a site typed (Object,long) gets the long dropped at index 1.
        pa = MethodHandles.dropArguments( pa, caLleParams - 1, long.class );
        return pa;
      } catch ( Exception ex ) {
        // The message combines the exception class, the member if one was resolved and the
        // exception text; the original exception is not attached as a cause.
        StringBuilder sb = new StringBuilder();
        String errMsg = "";
        if ( f != null ) {
          errMsg = f.toString();
        } else if ( m != null ) errMsg = m.toString();
        else errMsg = " null ";
        sb.append(ex.getClass().getName()).append(" : ").append( errMsg ).append(" : ").append(ex.toString());
        throw new RuntimeException(sb.toString());
      }
    }

    /**
     * Erasure removes the cast at runtime, so any Throwable, checked ones included, is thrown as
     * is; the return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable __exc) throws T { throw (T)__exc; }

    /**
     * Holds the outcome of one lazy lookup, either a value or the LinkageError it failed with.
     */
    private static final class CallSiteLinkage {
      /**
       * Cell 0 keeps the decodeString call site, cell 1 its bootstrap handle and cell 2 the handle
       * used by bootstrap77.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);

      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
        // compareAndSet lets the first stored outcome win a race; the losing threads return the
        // winner's cell.
        cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
        return cells.get(index);
      }

      Object get() {
        // A stored error is thrown on every call, so a failed lookup is never retried.
        if (error != null) throw error;
        return value;
      }

      static Object site(MethodHandle linker, Object... args) {
        try {
          Object result = linker.invokeWithArguments(args);
          if (!(result instanceof CallSite)) throw new ClassCastException();
          // args[2] is the requested MethodType; a site whose target type differs is rejected.
          if (!((CallSite) result).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return result;
        } catch (Error err) {
          throw err;
        } catch (Throwable thw) {
          throw new BootstrapMethodError(thw);
        }
      }

      static Object constant(MethodHandle linker, Object... args) {
        try {
          // The linker must take at least two parameters, and its first parameter must be a
          // Lookup.
          if (linker.type().parameterCount() < 2) throw new BootstrapMethodError();
          if (linker.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          Class<?> type = (Class<?>) args[2];
          // args[2] is the expected Class; invoking the identity handle with the linker's result
          // casts it to that type.
          return MethodHandles.identity(type).invoke(linker.invokeWithArguments(args));
        } catch (Error err) {
          throw err;
        } catch (Throwable thw) {
          throw new BootstrapMethodError(thw);
        }
      }

      /**
       * Returns the cause directly if it is already a LinkageError. Otherwise the later checks
       * override the IncompatibleClassChangeError default, and the new error's cause is the
       * original cause or, when there is none, the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException ex) {
        if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
        LinkageError link = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) link = new IllegalAccessError(ex.getMessage());
        if (ex instanceof NoSuchMethodException) link = new NoSuchMethodError(ex.getMessage());
        if (ex instanceof NoSuchFieldException) link = new NoSuchFieldError(ex.getMessage());
        link.initCause(ex.getCause() == null ? ex : ex.getCause());
        return link;
      }

      static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
        throw (T) err;
      }
    }

    /**
     * Static entry point that reaches the private instance method.
     */
    static Object resolveOn(DynamicBootstrap uts, Object thiz) { return uts.resolve(thiz); }

    private Object resolve(Object thiz) { return linked.invokeAny(thiz); }

    /**
     * Runs once per instance during construction, after the LinkBase constructor, and decodes its
     * string through the cached call site.
     */
    private MethodInvoker linked = newVarargsFieldRef(decodeString(5075, 296584403927898L), true, LinkConfig.DEFAULT_OPTIONS, new Class<?>[]{});

    private static String decodeString(int index, long key) {
      // The first caller builds the call site; concurrent callers may both build one, but only the
      // first one kept is used.
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
        try {
          MethodHandle bsm = decodeStringBootstrap();
          Object site = CallSiteLinkage.site(bsm, MethodHandles.lookup(), "", decodeStringType());
          linkage = CallSiteLinkage.keep(0, site, null);
        } catch (LinkageError err) { linkage = CallSiteLinkage.keep(0, null, err); }
      }
      // invokeExact needs exactly (int,long)String at this call, which the casts here and
      // decodeStringType both provide.
      try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable __exc) { throw CallSiteLinkage.<RuntimeException>pass(__exc); }
    }

    /**
     * Looks up a static method of this class with the bootstrap shape and memoises either the
     * handle or the failure in cell 1.
     */
    private static MethodHandle decodeStringBootstrap() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      if (linkage == null) {
        try {
          MethodHandle mh = MethodHandles.lookup().findStatic(DynamicBootstrap.class,
              "", bootstrapType());
          linkage = CallSiteLinkage.keep(1, mh, null);
        } catch (ReflectiveOperationException ex) {
          linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
        } catch (LinkageError err) { linkage = CallSiteLinkage.keep(1, null, err); }
      }
      return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
      Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType decodeStringType() {
      Class<?>[] params = {int.class, long.class};
      return MethodType.methodType(String.class, params);
    }

    /**
     * Same memoisation in cell 2, for the handle whose type comes from invokeBootstrapType.
     */
    private static MethodHandle invokeBootstrapHandle(){
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
      if (linkage == null) {
        try {
          MethodHandle mh = MethodHandles.lookup().findStatic(DynamicBootstrap.class,
              "", invokeBootstrapType());
          linkage = CallSiteLinkage.keep(2, mh, null);
        } catch (ReflectiveOperationException ex) {
          linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(ex));
        } catch (LinkageError err) { linkage = CallSiteLinkage.keep(2, null, err); }
      }
      return (MethodHandle) linkage.get();
    }

    private static MethodType invokeBootstrapType() {
      // Matches invokeLinked's parameters: the inserted Lookup, site, name and type, followed by
      // the collected arguments.
      Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, params);
    }

    /**
     * Indexed by the slot from decodeClassName; each entry starts as a String placeholder or a
     * Class and is replaced once resolved.
     */
    private static final Object[] cache55 = new Object[5];

    /**
     * Decoded text per slot; a null entry means the slot's text has not been decoded yet.
     */
    private static final String[] classNames = new String[5];


    static {
      // Static initializers run in textual order, so this block must stay after both array
      // declarations, or initCache would find them still null.
      initCache();
    }

}
