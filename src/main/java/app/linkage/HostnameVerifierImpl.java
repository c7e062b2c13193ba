/*
 * Accepts a TLS hostname only when it equals one of two strings produced at run time, and holds
 * the reflective linking code that produces them. verify calls callSite0 and callSite1, which each
 * link a call site once through CallLinkage, using a static handle whose type matches bootstrap,
 * and then invoke it with an int and a long. bootstrap builds a MutableCallSite whose first call
 * is collected into an Object[] for a handle shaped like linkCallSite. linkCallSite resolves a
 * field or method from the trailing long and retargets the site. resolvedCache and names are
 * static per-slot tables filled lazily, and initStrings must seed them before any lookup.
 */
package app.linkage;

import static java.lang.invoke.MethodHandles.explicitCastArguments;
import static java.lang.invoke.MethodHandles.identity;
import static java.lang.invoke.MethodHandles.insertArguments;
import static java.lang.invoke.MethodHandles.lookup;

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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class HostnameVerifierImpl implements HostnameVerifier {

	/**
	 * Set once by the constructor; the code shown in verify never reads it.
	 */
	final TlsSetup config;

	/**
	 * Per-slot cache shared by resolveClass, resolveMethod and resolveField: a String entry marks
	 * a slot still unresolved, and after its first lookup it holds the Class, Method or Field.
	 */
	private static final Object[] resolvedCache = new Object[ 5 ];

	/**
	 * Decoded spec text per slot, written by decodeSlot the first time a slot is used; a non-null
	 * entry tells decodeSlot to skip decoding.
	 */
	private static final String[] names = new String[ 5 ];

	static {
		// Must run before any resolve call, because every resolver checks resolvedCache with
		// instanceof String and would misread a null slot as already resolved.
		initStrings();
	}

	/**
	 * Matches on the exact declared type as well as the name, and searches only fields declared on
	 * cls itself; inherited fields are handled by the callers.
	 */
	private static Field findField( Class<?> cls, String name, Class<?> type ) {
		for ( Field f : cls.getDeclaredFields() )
			if ( f.getName().equals( name ) && f.getType() == type )
				return f;
		return null;
	}

	/**
	 * The spec is a run of fields each ended by a '\b' (char 8): owner class id in base 36, method
	 * name, then one class id per parameter, with the return type last. For example
	 * "o\bm\bA\bB\bR\b" gives owner o, name m, parameters (A, B) and return R.
	 */
	private static Method resolveMethod( long data ) {
		int slot = decodeSlot( data );
		Object cached = resolvedCache[ slot ];
		if ( cached instanceof String ) {
			String spec = names[ slot ];
			int pos = spec.indexOf( 8 ); // end of the owner class id
			Class<?> owner = resolveClass( Long.parseLong( spec.substring( 0, pos ), 36 ) );
			pos++;
			int nameEnd = spec.indexOf( 8, pos ); // method name
			String methodName = spec.substring( pos, nameEnd );
			int count = -1;
			// Counts the separators after the name: one per type id, so count is parameters plus
			// one. In the three-id example the loop exits with count 3, leaving two parameter
			// slots.
			int t = nameEnd;
			do {
				count++;
				t++;
			} while( ( t = spec.indexOf( 8, t ) ) > -1 ); // count the number of parameters: count - 1
			Class<?>[] paramTypes = new Class[ count - 1 ];
			Class<?> returnType = null;
			int start = nameEnd + 1;
			// the last entry is the return type
			for ( int i = 0; i < count; i++ ) {
				int end = spec.indexOf( 8, start ); // index of \b
				// Every id is resolved into returnType and all but the last are also stored as
				// parameters, so after the loop returnType holds the final id.
				returnType = resolveClass( Long.parseLong( spec.substring( start, end ), 36 ) );
				if ( i < paramTypes.length )
					paramTypes[ i ] = returnType;
				start = end + 1;
			}
			Class<?> cls = owner;
			Method m;
			// First pass: declared methods of the owner and then of each superclass, matched on
			// name, exact return type and exact parameter types.
			while ( true ) {
				m = findDeclaredMethod( cls, methodName, returnType, paramTypes.length, paramTypes );
				if ( m != null ) {
					resolvedCache[ slot ] = m;
					return m;
				}
				// Stop at java.lang.Object, its superclass is null.
				if ( cls.getName().equals( "java.lang.Object" ) ) break;
				cls = cls.getSuperclass();
				if ( cls == null ) {
					// A class with no superclass, such as an interface, is replaced by a class
					// taken from a fixed encoded entry before the loop ends.
					cls = resolveClass( 219952959941964L );
					break;
				}
			}
			cls = owner;
			// Second pass: the interfaces of each class on the superclass chain, each searched
			// with its own super-interfaces by findMethodInHierarchy.
			while ( true ) {
				Class<?>[] interfaces = cls.getInterfaces();
				if ( interfaces != null ) {
					for ( int i = 0; i < interfaces.length; i++ ) {
						m = findMethodInHierarchy( interfaces[ i ], methodName, returnType, paramTypes.length, paramTypes );
						if ( m != null ) {
							resolvedCache[ slot ] = m;
							return m;
						}
					}
				}
				if ( cls.getName().equals( "java.lang.Object" ) ) break;
				cls = cls.getSuperclass();
				if ( cls == null )
					cls = resolveClass( 219952959941964L );
			}
			// Reached only when both passes fail; the message lists owner, return type, name and
			// the parameter list separated by commas.
			StringBuffer sb = new StringBuffer();
			sb.append( "NoSuchMethodException in " )
				.append( owner.getName() ).append( ' ' )
				.append( returnType.getName() ).append( ' ' )
				.append( methodName ).append( '(' );
			for ( int i = 0; i < paramTypes.length; ) {
				sb.append( paramTypes[ i ].getName() );
				if ( ++i < paramTypes.length )
					sb.append( ", " );
			}
			sb.append( ')' );
			throw new RuntimeException( sb.toString() );
		} else {
			// A slot that is no longer a String was cached by an earlier lookup and is returned
			// without searching again.
			return (Method)cached;
		}
	}

	/**
	 * Same spec layout as resolveMethod but with only owner id, field name and a final type id;
	 * the type id is the rest of the string after the second separator.
	 */
	private static Field resolveField( long data ) {
		int slot = decodeSlot( data );
		Object cached = resolvedCache[ slot ];
		if ( cached instanceof String ) {
			String spec = names[ slot ];
			int pos = spec.indexOf( 8 ); // end of the owner class id
			Class<?> owner = resolveClass( Long.parseLong( spec.substring( 0, pos ), 36 ) );
			pos++;
			int nameEnd = spec.indexOf( 8, pos ); // find field name
			String fieldName = spec.substring( pos, nameEnd );
			nameEnd++;
			Class<?> fieldType = resolveClass( Long.parseLong( spec.substring( nameEnd ), 36 ) );
			Class<?> cls = owner;
			Field f;
			// Unlike method resolution this is one pass: at each level of the superclass chain,
			// declared fields come first, then the interfaces of that level.
			while ( true ) {
				f = findField( cls, fieldName, fieldType );
				if ( f != null ) {
					resolvedCache[ slot ] = f;
					return f;
				}
				Class<?>[] interfaces = cls.getInterfaces();
				if ( interfaces != null ) {
					for ( int i = 0; i < interfaces.length; i++ ) {
						f = findFieldInHierarchy( interfaces[ i ], fieldName, fieldType );
						if ( f != null ) {
							resolvedCache[ slot ] = f;
							return f;
						}
					}
				}
				if ( cls.getName().equals( "java.lang.Object" ) ) break;
				cls = cls.getSuperclass();
				if ( cls == null )
					cls = resolveClass( 219952959941964L );
			}
			StringBuffer sb = new StringBuffer();
			sb.append( "NoSuchFieldException in " )
				.append( owner.getName() ).append( ' ' )
				.append( fieldType.getName() ).append( ' ' )
				.append( fieldName );
			throw new RuntimeException( sb.toString() );
		} else {
			return (Field)cached;
		}
	}

	/**
	 * Depth-first: the class's own fields first, then each super-interface in declaration order,
	 * so the first match in that order wins.
	 */
	private static Field findFieldInHierarchy( Class<?> cls, String name, Class<?> type ) {
		Field f = findField( cls, name, type );
		if ( f != null ) return f;
		Class<?>[] interfaces = cls.getInterfaces();
		if ( interfaces != null ) {
			for ( int i = 0; i < interfaces.length; i++ ) {
				f = findFieldInHierarchy( interfaces[ i ], name, type );
				if ( f != null ) return f;
			}
		}
		return null;
	}

	/**
	 * Same depth-first order as findFieldInHierarchy, applied to methods with the exact signature
	 * match of findDeclaredMethod.
	 */
	private static Method findMethodInHierarchy( Class<?> cls, String name, Class<?> ret, int argc, Class<?>[] args ) {
		Method m = findDeclaredMethod( cls, name, ret, argc, args );
		if ( m != null ) return m;
		Class<?>[] interfaces = cls.getInterfaces();
		if ( interfaces != null ) {
			for ( int i = 0; i < interfaces.length; i++ ) {
				m = findMethodInHierarchy( interfaces[ i ], name, ret, argc, args );
				if ( m != null ) return m;
			}
		}
		return null;
	}

	private static void initStrings() {
		Object[] cache = resolvedCache;
		cache[ 0 ] = "";
		// Slot 1 is the only slot seeded with a resolved value, so resolveClass returns int.class
		// for it without calling Class.forName.
		cache[ 1 ] = int.class;
		names[ 1 ] = "java/lang/Integer";
		cache[ 2 ] = "";
		cache[ 3 ] = "";
		cache[ 4 ] = "";
	}

	/**
	 * Casting to the unchecked type variable lets a checked Throwable escape without a throws
	 * clause; the declared return type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T {
		throw (T)t;
	}

	/**
	 * Loads the class named by the slot's decoded spec on first use and caches it in
	 * resolvedCache; any loading failure becomes a RuntimeException that keeps only the message
	 * text.
	 */
	private static Class<?> resolveClass( long data ) {
		int slot = decodeSlot( data );
		Object cached = resolvedCache[ slot ];
		Class<?> cls;
		try {
			if ( cached instanceof String ) {
				cls = Class.forName( names[ slot ] );
				resolvedCache[ slot ] = cls;
				return cls;
			}
		} catch( Exception e ) {
			throw new RuntimeException( e.toString() );
		}
		cls = (Class<?>)cached;
		return cls;
	}

	/**
	 * The return type is compared by identity too, so overloads and covariant bridge methods that
	 * differ only in return type are told apart.
	 */
	private static Method findDeclaredMethod( Class<?> cls, String name, Class<?> ret, int argc, Class<?>[] args ) {
		for ( Method m : cls.getDeclaredMethods() ) {
			if ( m.getName().equals( name ) && m.getReturnType() == ret ) {
				Class<?>[] paramTypes = m.getParameterTypes();
				if ( paramTypes.length == argc ) {
					boolean same = true;
					for ( int i = 0; i < argc; i++ ) {
						if ( paramTypes[ i ] != args[ i ] ) {
							same = false; break;
						}
					}
					if ( same ) return m;
				}
			}
		}
		return null;
	}

	/**
	 * The initial target collects every call argument into an Object[] and prepends lookup, site,
	 * name and type, so the first invocation reaches the bootstrapHandle0 handle with the full
	 * call context.
	 */
	private static CallSite bootstrap( Lookup lookup, String name, MethodType type ) {
		MutableCallSite site = new MutableCallSite( type );
		try {
			site.setTarget( explicitCastArguments( insertArguments( bootstrapHandle0().asCollector( Object[].class, type.parameterCount() ), 0, lookup, site, name, type ), type ) );
			return site;
		} catch( Exception e ) {
			throw new RuntimeException( "" + " : " + name + " : " + type.toString(), e );
		}
	}

	private static Object linkCallSite( Lookup l, MutableCallSite site, String name, MethodType type, Object[] info ) {
		try {
			// The last collected argument must be a Long; it carries the slot and key bits that
			// decodeSlot reads.
			MethodHandle handle = createHandle( l, site, name, type, ( (Long)info[ info.length - 1 ] ).longValue() );
			// Retargeting before invoking means later calls through this site go straight to the
			// resolved handle, skipping the collector.
			site.setTarget( explicitCastArguments( handle, type ) );
			// The spreader unpacks the same arguments, trailing long included, so the first call
			// gets the same result as later direct calls.
			return handle.asSpreader( Object[].class, info.length ).invoke( info );
		} catch( Throwable t ) {
			throw rethrow( t );
		}
	}

	HostnameVerifierImpl( TlsSetup config ) {
		super();
		this.config = config;
	}

	private static MethodHandle createHandle( Lookup lookup, MutableCallSite callsite, String name, MethodType type, long data ) {
		Field f = null;
		Method m = null;
		MethodHandle mh;
		// The first character of the call-site name picks the access kind: 248 instance getter,
		// 245 instance setter, 'T' static getter, 236 static setter, 194 virtual call, 'W' static
		// call, and any other character a special call.
		final char c = name.charAt( 0 );
		try {
			if ( c == 248 || c == 245 || c == 'T' || c == 236 ) {
				f = resolveField( data );
				Class<?> cls = f.getDeclaringClass();
				name = f.getName();
				Class<?> rt = f.getType();
				if ( c == 248 )
					mh = lookup.findGetter( cls, name, rt );
				else if ( c == 245 )
					mh = lookup.findSetter( cls, name, rt );
				else if ( c == 'T' )
					mh = lookup.findStaticGetter( cls, name, rt );
				else
					mh = lookup.findStaticSetter( cls, name, rt );
			} else {
				m = resolveMethod( data );
				Class<?> cls = m.getDeclaringClass();
				String mn = m.getName();
				MethodType mt = MethodType.methodType( m.getReturnType(), m.getParameterTypes() );
				if ( c == 194 ) {
					mh = lookup.findVirtual( cls, mn, mt );
				} else if ( c == 'W' ) {
					mh = lookup.findStatic( cls, mn, mt );
				} else {
					// Uses cls as the special caller, so the lookup must have private access to
					// cls.
					mh = lookup.findSpecial( cls, mn, mt, cls );
				}
			}
			// Appends an ignored long parameter so the handle has the call site's shape, whose
			// last argument is the encoded long.
			return MethodHandles.dropArguments( mh, type.parameterCount() - 1, long.class );
		} catch( Exception e ) {
			// The message names the field or method already resolved, so a failure can be told
			// apart from a failure in the resolver itself.
			StringBuilder sb = new StringBuilder();
			sb.append( e.getClass().getName() ).append( " : " );
			sb.append( f != null ? f.toString() : ( m != null ? m.toString() : " null " ) );
			sb.append( " : " ).append( e.toString() );
			throw new RuntimeException( sb.toString() );
		}
	}

	@Override
	public boolean verify( String hostname, SSLSession session ) {
		// Both sides are computed on each call; a null hostname throws NullPointerException from
		// equals instead of returning false.
		if ( hostname.equals( callSite0( 21,340699808897420L ) ) || hostname.equals( callSite1( 22,340699808897420L ) ) )
			return true;
		return false;
	}

	/**
	 * The slot index is the top 18 bits of data. Decoding happens only once per slot: a filled
	 * names entry or a non-String cache entry returns at once.
	 */
	private static int decodeSlot( long data ) {
		int slot = (int)(data >>> 46);
		if ( names[ slot ] != null ) return slot;
		if ( !( resolvedCache[ slot ] instanceof String ) ) return slot;
		int subslot;
		// Bits 42 to 47 choose a fixed offset from this table, and the offset is subtracted from
		// each key below.
		switch( (int)( ( data >>> 42 ) & 63 ) ) {
			case 0: subslot = 17; break;
			case 1: subslot = 59; break;
			case 2: subslot = 37; break;
			case 3: subslot = 18; break;
			case 4: subslot = 11; break;
			case 5: subslot = 57; break;
			case 6: subslot = 4; break;
			case 7: subslot = 10; break;
			case 8: subslot = 40; break;
			case 9: subslot = 61; break;
			case 10: subslot = 23; break;
			case 11: subslot = 24; break;
			case 12: subslot = 58; break;
			case 13: subslot = 7; break;
			case 14: subslot = 42; break;
			case 15: subslot = 55; break;
			case 16: subslot = 15; break;
			case 17: subslot = 43; break;
			case 18: subslot = 30; break;
			case 19: subslot = 9; break;
			case 20: subslot = 22; break;
			case 21: subslot = 16; break;
			case 22: subslot = 26; break;
			case 23: subslot = 39; break;
			case 24: subslot = 35; break;
			case 25: subslot = 53; break;
			case 26: subslot = 46; break;
			case 27: subslot = 28; break;
			case 28: subslot = 34; break;
			case 29: subslot = 20; break;
			case 30: subslot = 1; break;
			case 31: subslot = 27; break;
			case 32: subslot = 29; break;
			case 33: subslot = 33; break;
			case 34: subslot = 2; break;
			case 35: subslot = 51; break;
			case 36: subslot = 48; break;
			case 37: subslot = 38; break;
			case 38: subslot = 13; break;
			case 39: subslot = 5; break;
			case 40: subslot = 25; break;
			case 41: subslot = 6; break;
			case 42: subslot = 54; break;
			case 43: subslot = 14; break;
			case 44: subslot = 63; break;
			case 45: subslot = 36; break;
			case 46: subslot = 44; break;
			case 47: subslot = 31; break;
			case 48: subslot = 8; break;
			case 49: subslot = 47; break;
			case 50: subslot = 62; break;
			case 51: subslot = 56; break;
			case 52: subslot = 0; break;
			case 53: subslot = 45; break;
			case 54: subslot = 49; break;
			case 55: subslot = 60; break;
			case 56: subslot = 19; break;
			case 57: subslot = 12; break;
			case 58: subslot = 3; break;
			case 59: subslot = 32; break;
			case 60: subslot = 50; break;
			case 61: subslot = 41; break;
			case 62: subslot = 52; break;
			default: subslot = 21;break;
		}
		int[] keys = new int[ 6 ];
		for ( int i = 0; i < keys.length; i++ ) {
			// Six 7-bit groups taken from the low 42 bits, highest group first, each lowered by
			// the offset and wrapped into 0 to 127; for example group 5 with offset 17 gives -12,
			// then 116.
			keys[ i ] = (int)((data >>> 7 * ( 5 - i )) & 127L) - subslot;
			if ( keys[ i ] < 0 )
				keys[ i ] += 128;
		}
		char[] name = ( (String)resolvedCache[ slot ] ).toCharArray();
		int key, i = 0;
		while ( i < name.length ) {
			key = keys[ i % keys.length ];
			// A zero key ends decoding early and leaves the remaining characters of the cached
			// text unchanged.
			if ( key == 0 ) break;
			name[ i ] ^= key;
			i++;
		}
		// Stores the decoded spec in names, so the next call for this slot returns at the first
		// check.
		names[ slot ] = new String( name );
		return slot;
	}

	private static GameException passThrough( GameException e ) {
		return e;
	}

	private static MethodHandle bootstrapHandle0() {
		// Cell 0 holds either the handle or the linkage error from the first attempt, and that
		// outcome is returned or rethrown on every call.
		CallLinkage linked = CallLinkage.cells.get( 0 );
		if ( linked == null )
			try {
				linked = CallLinkage.keep( 0, lookup().findStatic( HostnameVerifierImpl.class, "", bootstrapType0() ), null );
			} catch( ReflectiveOperationException error ) {
				linked = CallLinkage.keep( 0, null, CallLinkage.failure( error ) );
			} catch( LinkageError le ) {
				linked = CallLinkage.keep( 0, null, le );
			}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType0() {
		Class<?>[] parameters = new Class<?>[ 5 ];
		parameters[ 0 ] = Lookup.class;
		parameters[ 1 ] = MutableCallSite.class;
		parameters[ 2 ] = String.class;
		parameters[ 3 ] = MethodType.class;
		parameters[ 4 ] = Object[].class;
		return MethodType.methodType( Object.class, parameters );
	}

	/**
	 * invokeExact needs the target type to be exactly (int, long)String, which CallLinkage.site
	 * has already checked against callSiteType.
	 */
	private static String callSite0( int data1, long data2 ) {
		CallLinkage linked = CallLinkage.cells.get( 1 );
		if ( linked == null )
			try {
				// Links into cell 1 on first use; if two threads race, keep stores only the first
				// result and both use it.
				linked = CallLinkage.keep( 1, CallLinkage.site( bootstrapHandle1(), lookup(), "", callSiteType() ), null );
			} catch( LinkageError le ) {
				linked = CallLinkage.keep( 1, null, le );
			}
		CallSite site = (CallSite)linked.get();
		try {
			return (String)site.getTarget().invokeExact( data1, data2 );
		} catch( Throwable t ) {
			throw CallLinkage.pass( t );
		}
	}

	private static MethodHandle bootstrapHandle1() {
		CallLinkage linked = CallLinkage.cells.get( 2 );
		if ( linked == null )
			try {
				linked = CallLinkage.keep( 2, lookup().findStatic( HostnameVerifierImpl.class, "", bootstrapType1() ), null );
			} catch( ReflectiveOperationException error ) {
				linked = CallLinkage.keep( 2, null, CallLinkage.failure( error ) );
			} catch( LinkageError le ) {
				linked = CallLinkage.keep( 2, null, le );
			}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType1() {
		Class<?>[] parameters = new Class<?>[ 3 ];
		parameters[ 0 ] = Lookup.class;
		parameters[ 1 ] = String.class;
		parameters[ 2 ] = MethodType.class;
		return MethodType.methodType( CallSite.class, parameters );
	}

	private static MethodType callSiteType() {
		Class<?>[] parameters = new Class<?>[ 2 ];
		parameters[ 0 ] = Integer.TYPE;
		parameters[ 1 ] = Long.TYPE;
		return MethodType.methodType( String.class, parameters );
	}

	private static String callSite1( int data1, long data2 ) {
		CallLinkage linked = CallLinkage.cells.get( 3 );
		if ( linked == null )
			try {
				linked = CallLinkage.keep( 3, CallLinkage.site( bootstrapHandle1(), lookup(), "", callSiteType() ), null );
			} catch( LinkageError le ) {
				linked = CallLinkage.keep( 3, null, le );
			}
		CallSite site = (CallSite)linked.get();
		try {
			return (String)site.getTarget().invokeExact( data1, data2 );
		} catch( Throwable t ) {
			throw CallLinkage.pass( t );
		}
	}

	/** Lazily linked handles and call sites, one cell each. */
	private final static class CallLinkage {
		/**
		 * Cells 0 and 2 hold bootstrap handles and cells 1 and 3 hold the call sites used by
		 * callSite0 and callSite1.
		 */
		final static AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>( 4 );
		final Object value;
		final LinkageError error;
		CallLinkage( Object v, LinkageError e ) {
			this.value = v;
			this.error = e;
		}
		/**
		 * compareAndSet stores only into an empty cell, so the returned value is whichever result
		 * was stored first, even when another thread won the race.
		 */
		static CallLinkage keep( int index, Object v, LinkageError e ) {
			cells.compareAndSet( index, null, new CallLinkage( v, e ) );
			return cells.get( index );
		}
		/**
		 * A stored error is thrown again on every call, so a failed link keeps failing the same
		 * way instead of being retried.
		 */
		Object get() {
			if ( error != null ) throw error;
			return value;
		}
		/**
		 * args[2] must be the expected MethodType. A result that is not a CallSite, or has another
		 * target type, is turned into BootstrapMethodError, while Errors from the bootstrap pass
		 * through as they are.
		 */
		static Object site( MethodHandle bootstrap, Object... args ) {
			try {
				Object v = bootstrap.invokeWithArguments( args );
				if ( v instanceof CallSite ) {
					final CallSite site = (CallSite)v;
					if ( !site.getTarget().type().equals( args[ 2 ] ) )
						throw new WrongMethodTypeException();
				} else
					throw new ClassCastException();
				return v;
			} catch( Error e ) {
				throw e;
			} catch( Throwable t ) {
				throw new BootstrapMethodError( t );
			}
		}
		/**
		 * Requires a bootstrap taking at least two parameters with a Lookup first, and casts its
		 * result to the class given in args[2] through an identity handle.
		 */
		static Object constant( MethodHandle bootstrap, Object... args ) {
			try {
				if ( bootstrap.type().parameterCount() < 2
					|| bootstrap.type().parameterType( 0 ) != Lookup.class )
					throw new BootstrapMethodError();
				return identity( (Class<?>)args[ 2 ] ).invoke( bootstrap.invokeWithArguments( args ) );
			} catch( Error e ) {
				throw e;
			} catch( Throwable t ) {
				throw new BootstrapMethodError( t );
			}
		}
		/**
		 * A LinkageError cause is returned as it is; otherwise the exception type picks the error,
		 * with IncompatibleClassChangeError as the default.
		 */
		static LinkageError failure( ReflectiveOperationException e ) {
			if ( e.getCause() instanceof LinkageError )
				return (LinkageError)e.getCause();
			LinkageError le = new IncompatibleClassChangeError( e.getMessage() );
			if ( e instanceof IllegalAccessException )
				le = new IllegalAccessError( e.getMessage() );
			if ( e instanceof NoSuchMethodException )
				le = new NoSuchMethodError( e.getMessage() );
			if ( e instanceof NoSuchFieldException )
				le = new NoSuchFieldError( e.getMessage() );
			le.initCause( e.getCause() == null ? e : e.getCause() );
			return le;
		}
		/**
		 * The same unchecked-cast throw as rethrow, used by the call-site methods to pass any
		 * Throwable from invokeExact to the caller unchanged.
		 */
		static <T extends Throwable> RuntimeException pass( Throwable e ) throws T {
			throw (T)e;
		}
	}
}
