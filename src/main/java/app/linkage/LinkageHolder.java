/*
 * Resolves fields and methods at run time from packed long keys and links them into call sites as
 * method handles. A bootstrap builds a MutableCallSite whose first target gathers the call's
 * arguments into bootstrapInvoke. On the first call, that reads the trailing long key, resolves
 * the member through makeHandle, retargets the site to the direct handle and runs it. Each key
 * passes through decodeIndex, which picks a slot in the shared static cache and names tables and
 * fills names once; the resolve methods then swap the slot's String for the resolved Class, Field
 * or Method. The nested Linkage class keeps lazily built handles and call sites in four atomic
 * cells, and initTable, run by the static initializer, seeds the tables before any lookup.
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

public class LinkageHolder extends DynamicLinker5 {

   /**
    * One entry per slot: a String while unresolved, later the Class, Field or Method resolved for
    * it; a key whose slot index is 5 or more throws ArrayIndexOutOfBoundsException.
    */
   private static final Object[] cache = new Object[ 5 ];
   /**
    * Decoded text per slot, written once by decodeIndex and read by the resolve methods; a
    * non-null entry means the slot needs no decoding.
    */
   private static final String[] names = new String[ 5 ];

   /**
    * Set once in the constructor and used by wrap for every call.
    */
   private final Invoker target;   

   public LinkageHolder() {

      super( LinkConfig.holderType );

      // Versions 35 and above take the lookup kept in cell 1 and newMethodRefOn with an owner
      // type; older versions take cell 3 and newMethodRef. Both cells are built from the same
      // bootstrap handle and site type.
      if( GameVersion.current() >= 35 ) {
         target = newMethodRefOn( LinkConfig.ownerType, nameForCurrent( 6390, 321888536298447L ), true,
                                  LinkConfig.returnType );
      } else {
         target = newMethodRef( nameForLegacy( 6391, 321888536298447L ), true, LinkConfig.returnType );
      }
   }   

   private Object wrap( Object o ) {
      return target.getObject( o );
   }

   /**
    * Static entry point that lets callers holding only a LinkageHolder reach the private instance
    * method.
    */
   static Object wrapWith( LinkageHolder l, Object o ) {
      return l.wrap( o );
   }

   /**
    * Gives each site a first target that routes into bootstrapInvoke, so no member is resolved
    * until the site is first called.
    */
   private static CallSite bootstrap( MethodHandles.Lookup caller,
                                   String    name,
                                   MethodType type ) {

      MutableCallSite cs = new MutableCallSite( type );
      try {
         // The four leading arguments are bound here, so the collector sees only the call's own
         // arguments. For a site type (Object,long)Object, asCollector gathers both into a
         // two-element Object[].
         MethodHandle handle = MethodHandles.insertArguments(
                                                bootstrapInvokeHandle().asCollector(
                                                          Object[].class,
                                                          type.parameterCount() ),
                                             0,
                                             caller, cs, name, type );
         // explicitCastArguments adapts the generic (Object...)Object handle to the site's exact
         // type, which setTarget requires.
         cs.setTarget( MethodHandles.explicitCastArguments( handle, type ) );
         return cs;
      } catch( Exception e ) {
         // Wraps any setup failure with the site's name and type so the failing site can be
         // identified.
         throw new RuntimeException( "" + " : " + name
                                     + " : " + type.toString(), e );
      }
   }

   private static Object bootstrapInvoke( MethodHandles.Lookup caller,
                                   MutableCallSite cs, String name,
                                   MethodType type, Object[] args )
   {
      try {
         // The last argument must be the boxed long key; any other value throws
         // ClassCastException, which rethrow passes on.
         long elid = (Long) args[ args.length - 1 ];
         MethodHandle handle = makeHandle( caller, cs, name, type, elid );
         // Retargeting first means later calls go straight to the member, while this first call
         // still runs through the spreader below.
         cs.setTarget( MethodHandles.explicitCastArguments( handle, type ) );
         // The spread includes the trailing key, which the resolved handle ignores because
         // makeHandle appended a dropped long parameter.
         return handle.asSpreader( Object[].class, args.length )
                      .invoke( args );
      } catch( Throwable e ) {
         // rethrow passes the original Throwable on unchanged, so callers see the member's own
         // exception rather than a wrapper.
         throw rethrow( e );
      }
   }

   private static MethodHandle makeHandle( MethodHandles.Lookup caller, MutableCallSite cs,
                                          String name, MethodType type, long elementId )
   {
      // The first character of the name picks the access kind: 'y', 'Q', 'û' and 'Ò' are field
      // accesses, 'i' and 'ô' are method calls, and any other character falls to findSpecial.
      char c = name.charAt( 0 );
      Field tfield = null;
      Method tmethod = null;
      Class cls;
      String sname;
      MethodType stype;
      MethodHandle handle;

      try {
         if( c == 'y' || c == 'Q' || c == 'û' || c == 'Ò' ) {
            tfield = resolveField( elementId );
            cls = tfield.getDeclaringClass();
            sname = tfield.getName();
            Class ft = tfield.getType();
            if( c == 'Ò' ) { // getfield
               handle = caller.findGetter( cls, sname, ft );
            } else if( c == 'Q' ) { //putfield
               handle = caller.findSetter( cls, sname, ft );
            } else if( c == 'û' ) { //getstatic
               handle = caller.findStaticGetter( cls, sname, ft );
            } else { //putstatic
               // The 'y' case ends up here, as the only field letter not tested above.
               handle = caller.findStaticSetter( cls, sname, ft );
            }
         } else { // method handles
            tmethod = resolveMethod( elementId );
            cls = tmethod.getDeclaringClass();
            sname = tmethod.getName();
            stype = MethodType.methodType( tmethod.getReturnType(),
                                                tmethod.getParameterTypes() );
            if( c == 'i' ) { //invokevirtual or interface
               handle = caller.findVirtual( cls, sname, stype );
            } else if( c == 'ô' ) { //invokestatic
               handle = caller.findStatic( cls, sname, stype );
            } else { //invokespecial
               // cls serves as both the target and the special caller, so the lookup must have
               // private access to cls or the call fails and is reported below.
               handle = caller.findSpecial( cls, sname, stype, cls );
            }
         }
         // Appends a long parameter that is discarded, so the handle accepts the trailing key. A
         // getter of type (Foo)int becomes (Foo,long)int, matching a two-parameter site.
         return MethodHandles.dropArguments( handle, type.parameterCount() - 1,
                                             long.class );
      } catch( Exception e ) {
         // The message names the exception class, the member if one was resolved, and the
         // exception text; the original exception is not attached as cause.
         StringBuilder sb = new StringBuilder();
         sb.append( e.getClass().getName() );
         sb.append( " : " );
         sb.append( tfield != null ? tfield.toString() :
                    tmethod != null ? tmethod.toString() : " null " );
         sb.append( " : " );
         sb.append( e.toString() );
         throw new RuntimeException( sb.toString() );
      }
   }

   // The top bits of the key select the table slot; the rest decode the slot's text once.
   private static int decodeIndex( long l ) {
      // Bits 46 and up give the slot; bits 42 to 47 select ak below, and the low 42 bits give six
      // 7-bit values.
      int i = (int)( l >>> 46 );
      if( names[ i ] != null )
         return i;
      // A slot already holding a Class, Field or Method, such as slot 1 with int.class, needs no
      // text.
      if( !( cache[ i ] instanceof String ) )
         return i;
      String s = (String)cache[ i ];
      int n = 0;
      int ak;
      // Maps the 6-bit selector to a fixed offset ak, used to shift every key value below.
      switch( ( (int)( l >>> 42 ) ) & 63 ) {
      case 0: ak =27; break;
      case 1: ak =39; break;
      case 2: ak =53; break;
      case 3: ak =63; break;
      case 4: ak =12; break;
      case 5: ak =2; break;
      case 6: ak =30; break;
      case 7: ak =32; break;
      case 8: ak =22; break;
      case 9: ak =25; break;
      case 10: ak =23; break;
      case 11: ak =43; break;
      case 12: ak =44; break;
      case 13: ak =6; break;
      case 14: ak =38; break;
      case 15: ak =50; break;
      case 16: ak =33; break;
      case 17: ak =47; break;
      case 18: ak =56; break;
      case 19: ak =51; break;
      case 20: ak =24; break;
      case 21: ak =21; break;
      case 22: ak =34; break;
      case 23: ak =15; break;
      case 24: ak =18; break;
      case 25: ak =28; break;
      case 26: ak =8; break;
      case 27: ak =61; break;
      case 28: ak =1; break;
      case 29: ak =26; break;
      case 30: ak =0; break;
      case 31: ak =11; break;
      case 32: ak =35; break;
      case 33: ak =16; break;
      case 34: ak =36; break;
      case 35: ak =4; break;
      case 36: ak =54; break;
      case 37: ak =49; break;
      case 38: ak =31; break;
      case 39: ak =10; break;
      case 40: ak =40; break;
      case 41: ak =29; break;
      case 42: ak =14; break;
      case 43: ak =57; break;
      case 44: ak =13; break;
      case 45: ak =41; break;
      case 46: ak =58; break;
      case 47: ak =20; break;
      case 48: ak =46; break;
      case 49: ak =3; break;
      case 50: ak =7; break;
      case 51: ak =9; break;
      case 52: ak =42; break;
      case 53: ak =62; break;
      case 54: ak =60; break;
      case 55: ak =5; break;
      case 56: ak =55; break;
      case 57: ak =37; break;
      case 58: ak =45; break;
      case 59: ak =52; break;
      case 60: ak =17; break;
      case 61: ak =19; break;
      case 62: ak =59; break;
      default: ak =48; break;
      }
      // Each 7-bit group, highest first, is reduced by ak modulo 128. A group of 10 with ak 27
      // gives 10 - 27 + 128 = 111.
      int[] pkey = new int[6];
      for( int k = 0; k < 6; k++ ) {
         int num = (int)( l >>> ( 7 * ( 5 - k ) ) ) & 127;
         num -= ak;
         if( num < 0 )
            num +=128;
         pkey[ k ] = num;
      }
      char[] chars = s.toCharArray();
      // The six values are XORed cyclically over the characters. A zero value stops the loop, so
      // that position and every later character keep their stored value.
      for( int k = 0; k < chars.length; k++ ) {
         int num = pkey[ k % pkey.length ];
         if( num == 0 )
            break;
         chars[ k ] = (char)( chars[ k ] ^ num );
      }
      // Deterministic from the key and the stored text, so a second decode of the same slot writes
      // identical text.
      names[ i ] = new String( chars );
      return i;
   }

   /**
    * Turns the slot's decoded name into a Class with Class.forName and caches it in place of the
    * String. A slot that already holds a Class is returned directly.
    */
   private static Class resolveClass( long elementId ) {
      Class result = null;
      int idx = decodeIndex( elementId );
      Object c = cache[ idx ];
      try {
         if( c instanceof String ) {
            result = Class.forName( (String)names[ idx ] );
            cache[ idx ] = result;
            return result;
         }
      } catch( Exception e ) {
         // Only the exception's text is kept; the cause is not attached.
         throw new RuntimeException( e.toString() );
      }
      return (Class) c;
   }

   /**
    * The slot text holds a class key in base 36, the field name and a field type key, separated by
    * backspace characters. Each key is fed back through resolveClass, so it decodes another slot.
    */
   private static Field resolveField( long elementId ) {
      int idx = decodeIndex( elementId );
      Object e = cache[ idx ];
      if( !( e instanceof String ) )
         return (Field) e;
      String s = (String) names[ idx ];
      int ist = s.indexOf( (int)'\b' );
      String sCls  = s.substring( 0, ist );
      long l = Long.parseLong( sCls, 36 );
      Class cls = resolveClass( l );
      int fst = ist + 1;
      int fst2 = s.indexOf( (int)'\b', fst );
      String sName2 = s.substring( fst, fst2 );
      l = Long.parseLong( s.substring( fst2 + 1 ), 36 );
      Class fCls = resolveClass( l );
      Class cls2 = cls;
      Field f;
      // Searches the class's own fields, then its interfaces depth-first, then moves to the
      // superclass, stopping after java.lang.Object. The first match is cached in the slot.
      while( true ) {
         f = findField( cls2, sName2, fCls );
         if( f != null ) {
            cache[ idx ] = f;
            return f;
         }
         Class[] ca = cls2.getInterfaces();
         if( ca != null ) {
            for( int k = 0; k < ca.length; k++ ) {
               f = findFieldInInterfaces( ca[ k ], sName2, fCls );
               if( f != null ) {
                  cache[ idx ] = f;
                  return f;
               }
            }
         }
         String sObj = "java.lang.Object";
         if( cls2.getName().equals( sObj ) )
            break;
         cls2 = cls2.getSuperclass();
         // When the superclass chain ends without reaching Object, the search continues from the
         // class resolved for this fixed key.
         if( cls2 == null )
            cls2 = resolveClass( 277301273125647L );
      }
      // The message lists the starting class, the wanted field type and the field name.
      StringBuffer sb = new StringBuffer();
      sb.append( "NoSuchFieldException" );
      sb.append( " in " );
      sb.append( cls.getName() );
      sb.append( ' ' );
      sb.append( fCls.getName() );
      sb.append( ' ' );
      sb.append( sName2 );
      throw new RuntimeException( sb.toString() );
   }

   /**
    * The slot text holds a class key, the method name, then type keys each followed by a
    * backspace. The last type key is the return type, as the comment below states.
    */
   private static Method resolveMethod( long elementId ) {
      int idx = decodeIndex( elementId );
      Object e = cache[ idx ];
      if( !( e instanceof String ) )
         return (Method) e;
      String s = (String) names[ idx ];
      int ist = s.indexOf( (int)'\b' );
      String sCls = s.substring( 0, ist );
      long l = Long.parseLong( sCls, 36 );
      Class cls = resolveClass( l );
      int fst = ist + 1;
      int fst2 = s.indexOf( (int)'\b', fst );
      String sName = s.substring( fst, fst2 );
      int len = -1;
      int fst3 = fst2;
      // Counts the separators after the name's, one per type key. Three type keys give len 3, so
      // params gets the first two.
      do {
         len++;
         fst3 ++;
      } while( ( fst3 = s.indexOf( (int)'\b', fst3 ) ) > -1 );
      // the last listed type is the return type, the others are the parameters
      Class[] params = new Class[ len - 1 ];
      int k = 0;
      fst = fst2 + 1;
      Class retType = null;
      for( fst3 = 0; fst3 < len; fst3++ ) {
         fst2 = s.indexOf( (int)'\b', fst );
         String sClz = s.substring( fst, fst2 );
         // retType is overwritten on every pass, so after the loop it holds the last key's class.
         retType = resolveClass( Long.parseLong( sClz, 36 ) );
         if( fst3 < params.length )
            params[ k++ ] = retType;
         fst = fst2 + 1;
      }
      Class cls2 = cls;
      Method m;
      // The first pass checks declared methods along the superclass chain only; interfaces are
      // left for the second pass.
      while( true ) {
         m = findMethod( cls2, sName, retType, params.length, params );
         if( m != null ) {
            cache[ idx ] = m;
            return m;
         }
         if( cls2.getName().equals( "java.lang.Object" ) )
            break;
         // When the chain ends without reaching Object, the fixed-key class is resolved and cached
         // and this pass stops.
         if( ( cls2 = cls2.getSuperclass() ) == null ) {
            resolveClass( 277301273125647L );
            break;
         }
      }
      // The second pass walks the same chain again, searching each level's interfaces depth-first.
      cls2 = cls;
      while( true ) {
         Class[] ca = cls2.getInterfaces();
         if( ca != null ) {
            for( int kk = 0; kk < ca.length; kk++ ) {
               m = findMethodInInterfaces( ca[ kk ], sName, retType, params.length, params );
               if( m != null ) {
                  cache[ idx ] = m;
                  return m;
               }
            }
         }
         String sObj = "java.lang.Object";
         if( cls2.getName().equals( sObj ) )
            break;
         if( (cls2 = cls2.getSuperclass() ) == null )
            cls2 = resolveClass( 277301273125647L );
      }
      // The message lists the starting class, return type, name and parameter types in declaration
      // form.
      StringBuffer sb = new StringBuffer();
      sb.append( "NoSuchMethodException" );
      sb.append( " in " );
      sb.append( cls.getName() );
      sb.append( ' ' );
      sb.append( retType.getName() );
      sb.append( ' ' );
      sb.append( sName );
      sb.append( '(' );
      for( k = 0; k < params.length; k++ ) {
         sb.append( params[ k ].getName() );
         if( k + 1 < params.length )
            sb.append( ", " );
      }
      sb.append( ')' );
      throw new RuntimeException( sb.toString() );
   }

   /**
    * Matches only fields declared on c itself, of any access, whose type is the identical Class; a
    * subtype or supertype does not match.
    */
   private static Field findField( Class c, String name, Class type ) {
      Field[] fields = c.getDeclaredFields();
      for( Field f : fields ) {
         if( f.getName().equals( name ) ) {
            Class tt = f.getType();
            if( tt == type )
               return f;
         }
      }
      return null;
   }

   /**
    * Checks c, then each superinterface depth-first in getInterfaces order, returning the first
    * match.
    */
   private static Field findFieldInInterfaces( Class c, String name, Class type ) {
      Field result = findField( c, name, type );
      if( result != null )
         return result;

      Class[] ca = c.getInterfaces();
      if( ca != null ) {
         for( int k = 0; k < ca.length; k++ ) {
            result = findFieldInInterfaces( ca[ k ], name, type );
            if( result != null )
               return result;
         }
      }
      return null;
   }

   private static Method findMethodInInterfaces( Class c, String name, Class type,
                                              int pLen, Class[] params )
   {
      Method result = findMethod( c, name, type, pLen, params );
      if( result != null )
         return result;
      Class[] ca = c.getInterfaces();
      if( ca != null ) {
         for( int k = 0; k < ca.length; k++ ) {
            result = findMethodInInterfaces( ca[k], name, type, pLen, params );
            if( result != null )
               return result;
         }
      }
      return null;
   }

   /**
    * Matches name, return type and each parameter type by identity. The first match in
    * getDeclaredMethods order wins, and the reflection API does not specify that order.
    */
   private static Method findMethod( Class c, String name, Class retType,
                                     int pLen, Class[] parameterTypes )
   {
      Method[] methods = c.getDeclaredMethods();
      for( Method m : methods ) {
         if( !m.getName().equals( name ) ) {
            continue;
         }
         if( m.getReturnType() != retType ) {
            continue;
         }
         Class[] ptypes = m.getParameterTypes();
         if( ptypes.length != pLen ) {
            continue;
         }
         int k = 0;
         // Stops at the first differing parameter, so k reaches pLen only when all parameters
         // match.
         while( k < pLen ) {
            if( ptypes[ k ] != parameterTypes[ k ] ) {
               break;
            }
            k++;
         }
         if( k == pLen ) {
            return m;
         }
      }
      return null;
   }

   /**
    * Slot 1 is preset with int.class and a name, so decodeIndex returns early for it. The other
    * four slots get String entries, which mark them as still unresolved.
    */
   private static void initTable() {
      int i = 0;
      cache[ i ] = "";
      cache[ ++i ] = int.class;
      names[ i ] = "java/lang/Integer";
      cache[ ++i ] = "";
      cache[ ++i ] = "";
      cache[ ++i ] = "";
   }

   /**
    * The unchecked cast is erased, so any Throwable escapes without being declared. Returning
    * RuntimeException lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 holds the handle for the collecting bootstrap target. A lookup failure is stored as a
    * LinkageError, and get throws it again on every later call.
    */
   private static MethodHandle bootstrapInvokeHandle() {
      Linkage linked = Linkage.cells.get( 0 );
      if( linked == null ) {
         try {
            linked = Linkage.keep( 0, MethodHandles.lookup().findStatic( LinkageHolder.class, "",
                                                                          bootstrapInvokeType() ), null );
         } catch( ReflectiveOperationException error ) {
            linked = Linkage.keep( 0, null, Linkage.failure( error ) );
         } catch( LinkageError error ) {
            linked = Linkage.keep( 0, null, error );
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Must match bootstrapInvoke's parameters and return type exactly, or findStatic fails.
    */
   private static MethodType bootstrapInvokeType() {
      Class<?>[] parameters = { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
                                MethodType.class, Object[].class };
      return MethodType.methodType( Object.class, parameters );
   }

   /**
    * Cell 1 holds a call site of type (int,long)String. invokeExact needs those exact types, hence
    * the int and long arguments and the String cast on the result.
    */
   private static String nameForCurrent( int code, long key ) {
      Linkage linked = Linkage.cells.get( 1 );
      if( linked == null ) {
         try {
            linked = Linkage.keep( 1, Linkage.site( stringBootstrapHandle(), MethodHandles.lookup(), "",
                                                    nameSiteType() ), null );
         } catch( LinkageError error ) {
            linked = Linkage.keep( 1, null, error );
         }
      }
      try {
         return (String) ( (CallSite) linked.get() ).getTarget().invokeExact( code, key );
      } catch( Throwable thrown ) {
         // pass throws the callee's exception on unchanged.
         throw Linkage.pass( thrown );
      }
   }

   /**
    * Cell 2 holds the bootstrap handle shared by the name sites in cells 1 and 3, with failures
    * kept as in cell 0.
    */
   private static MethodHandle stringBootstrapHandle() {
      Linkage linked = Linkage.cells.get( 2 );
      if( linked == null ) {
         try {
            linked = Linkage.keep( 2, MethodHandles.lookup().findStatic( LinkageHolder.class, "",
                                                                          stringBootstrapType() ), null );
         } catch( ReflectiveOperationException error ) {
            linked = Linkage.keep( 2, null, Linkage.failure( error ) );
         } catch( LinkageError error ) {
            linked = Linkage.keep( 2, null, error );
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType stringBootstrapType() {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType( CallSite.class, parameters );
   }

   private static MethodType nameSiteType() {
      Class<?>[] parameters = { int.class, long.class };
      return MethodType.methodType( String.class, parameters );
   }

   /**
    * Same steps as nameForCurrent, but it keeps its own site in cell 3.
    */
   private static String nameForLegacy( int code, long key ) {
      Linkage linked = Linkage.cells.get( 3 );
      if( linked == null ) {
         try {
            linked = Linkage.keep( 3, Linkage.site( stringBootstrapHandle(), MethodHandles.lookup(), "",
                                                    nameSiteType() ), null );
         } catch( LinkageError error ) {
            linked = Linkage.keep( 3, null, error );
         }
      }
      try {
         return (String) ( (CallSite) linked.get() ).getTarget().invokeExact( code, key );
      } catch( Throwable thrown ) {
         throw Linkage.pass( thrown );
      }
   }

   /**
    * Immutable record of either a linked value or the LinkageError raised while linking it.
    */
   private static final class Linkage {
      /**
       * Cells 0 to 3 hold the collecting handle, the current-name site, the bootstrap handle and
       * the legacy-name site.
       */
      static final AtomicReferenceArray< Linkage > cells = new AtomicReferenceArray<>( 4 );
      final Object value;
      final LinkageError error;

      Linkage( Object value, LinkageError error ) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep( int cell, Object value, LinkageError error ) {
         // Only the first record stored in a cell is kept. A thread that loses the race reads back
         // the winner's record, so every caller shares one value or error.
         cells.compareAndSet( cell, null, new Linkage( value, error ) );
         return cells.get( cell );
      }

      Object get() {
         if( error != null ) {
            throw error;
         }
         return value;
      }

      /**
       * Calls the bootstrap with the lookup, name and type, and accepts only a CallSite whose
       * target type equals the requested type. Errors pass through, and any other Throwable
       * becomes a BootstrapMethodError.
       */
      static Object site( MethodHandle bootstrap, Object... arguments ) {
         try {
            Object made = bootstrap.invokeWithArguments( arguments );
            if( !( made instanceof CallSite ) ) {
               throw new ClassCastException();
            }
            if( !( (CallSite) made ).getTarget().type().equals( arguments[ 2 ] ) ) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch( Error error ) {
            throw error;
         } catch( Throwable thrown ) {
            throw new BootstrapMethodError( thrown );
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup, then calls it
       * with the given arguments.
       */
      static Object constant( MethodHandle bootstrap, Object... arguments ) {
         try {
            if( bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class ) {
               throw new BootstrapMethodError();
            }
            // The identity handle for the class in arguments[2] converts the result to that type.
            // A mismatch throws ClassCastException, which is turned into a BootstrapMethodError.
            return MethodHandles.identity( (Class<?>) arguments[ 2 ] )
                                .invoke( bootstrap.invokeWithArguments( arguments ) );
         } catch( Error error ) {
            throw error;
         } catch( Throwable thrown ) {
            throw new BootstrapMethodError( thrown );
         }
      }

      /**
       * Returns a LinkageError cause as is. Otherwise later checks override earlier ones, so
       * NoSuchField wins over NoSuchMethod, which wins over IllegalAccess, and anything else
       * becomes IncompatibleClassChangeError.
       */
      static LinkageError failure( ReflectiveOperationException thrown ) {
         if( thrown.getCause() instanceof LinkageError ) {
            return (LinkageError) thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError( thrown.getMessage() );
         if( thrown instanceof IllegalAccessException ) {
            error = new IllegalAccessError( thrown.getMessage() );
         }
         if( thrown instanceof NoSuchMethodException ) {
            error = new NoSuchMethodError( thrown.getMessage() );
         }
         if( thrown instanceof NoSuchFieldException ) {
            error = new NoSuchFieldError( thrown.getMessage() );
         }
         // The error was built without a cause, so initCause can set it; the original cause is
         // preferred and the exception itself is the fallback.
         error.initCause( thrown.getCause() == null ? thrown : thrown.getCause() );
         return error;
      }

      /**
       * Same unchecked rethrow as the outer rethrow, for use inside the nested class.
       */
      static < T extends Throwable > RuntimeException pass( Throwable thrown ) throws T {
         throw (T) thrown;
      }
   }

   static {
      // Seeds the tables when the class initializes, before any bootstrap or constructor can
      // resolve a key.
      initTable();      
   }
}
