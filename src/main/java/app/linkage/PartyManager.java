/*
 * Keeps an insertion-ordered map of pending party invites keyed by friend entry, guarded by
 * locking the map. Adding an invite also posts it to the main screen's session data and shows a
 * notification; removing one passes the holder to that session data. Setting the registry context
 * refreshes the main screen and clears client caches and events. The static half links call sites
 * at run time: bootstrap installs a site whose first call goes to bootstrapInvoke, which resolves
 * a field or method from pooled encoded signatures, builds a handle, relinks the site and invokes
 * the handle.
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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnmodifiableView;

public class PartyManager {

	/**
	 * Decoded text per pool index; a slot stays null until decodeIndex fills it, except slot 1,
	 * which initTables presets.
	 */
	private static final String[] strings = new String[5];

	/**
	 * Per pool index, holds the encoded String until it is resolved, then the Class, Field or
	 * Method it resolved to, so each index is resolved once.
	 */
	private static final Object[] cache = new Object[5];

	private static boolean initialized;

	static {
		initTables();
		if (isInitialized()) { setInitialized( true );}
	}

	/**
	 * Insertion order lets getValues and clear walk invites in the order they were added; add,
	 * remove and lookup lock on this map.
	 */
	private final Map<FriendEntry, ConfigHolder> entries = new LinkedHashMap<>();

	@Nullable
	private EntryRegistry context;

	public static boolean isInitialized() {
		return initialized;}

	/**
	 * Checks the class's own fields, then each superinterface depth-first, and returns the first
	 * match or null; superclasses are climbed by resolveField, not here.
	 */
	private static Field findFieldDeep(Class cls, String name, Class type) {
		Field result = findDeclaredField( cls, name, type );
		if (result != null) { return result;}
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Class iface = interfaces[i];
				result = findFieldDeep( iface, name, type );
				if (result != null) { return result;}
			}
		}
		return null;}

	/**
	 * A match needs the exact name and the identical type object, so a field of a subtype or a
	 * boxed type does not match.
	 */
	private static Field findDeclaredField(Class cls, String name, Class type) {
		Field[] fields = cls.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			if (field.getName().equals( name ) == false) { continue;}
			if (field.getType() == type) { return field;}
		}
		return null;
	}

	// Signature layout: owner class key, name and field type key, separated by '\b'.
	private static Field resolveField(long site) {
		// Ensures strings[idx] holds the decoded signature before it is parsed below.
		int idx = decodeIndex( site );
		Object metadata = cache[idx];
		Field result;
		// A String still in the cache means this index has not been resolved; otherwise the cached
		// Field is returned directly.
		if (metadata instanceof String) {
			String signature = strings[idx];
			int delimPos = signature.indexOf( '\b' );
			// Class keys are base-36 numbers, each itself a site value resolved through loadClass;
			// the last key runs to the end of the text, with no trailing separator.
			Class ref = loadClass( Long.parseLong( signature.substring( 0, delimPos ), 36 ) );
			int fromPos = delimPos + 1;
			delimPos = signature.indexOf( '\b', fromPos );
			String name = signature.substring( fromPos, delimPos );
			fromPos = delimPos + 1;
			Class type = loadClass( Long.parseLong( signature.substring( fromPos ), 36 ) );
			Class cls = ref;
			// Climbs from the owner through its superclasses, checking each class's own fields and
			// then its interfaces, and throws once java.lang.Object has been checked without a
			// match.
			while (true) {
				result = findDeclaredField( cls, name, type );
				if (result != null) {
					cache[idx] = result;
					return result;
				}
				Class[] interfaces = cls.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Class iface = interfaces[i];
						result = findFieldDeep( iface, name, type );
						if (result != null) {
							cache[idx] = result;
							return result;
						}
					}}
				if (cls.getName().equals( "java.lang.Object" )) {
					StringBuffer sb = new StringBuffer();
					sb.append( "NoSuchFieldException" )
					  .append( " in " ).append( ref.getName() )
					  .append( ' ' ).append( type.getName() )
					  .append( ' ' ).append( name );
					throw new RuntimeException( sb.toString() );
				} else {
					cls = cls.getSuperclass();
					if (cls == null) {
						// getSuperclass returns null for interfaces and primitives, so the climb
						// continues from the class stored under that fixed site key.
						cls = loadClass( 278164317248171L );
					}
				}
			}
		} else {
			result = (Field) metadata;
		}
		return result;
	}

	/**
	 * Removal uses holder.getConfig(), the same key add uses; the session-data call runs outside
	 * the lock.
	 */
	public void remove(ConfigHolder holder) {
		synchronized (entries) {entries.remove( holder.getConfig() );
		}
		Preferences.getModule( MainScreen.class ).getSessionData().add( holder );}

	/**
	 * Returns null when that player has no pending invite.
	 */
	@Nullable
	public ConfigHolder lookup(FriendEntry player) {
		synchronized (entries) {
			return entries.get( player );}
	}

	/**
	 * Runs on a site's first call only: the trailing argument is the long classifier, the handle
	 * built from it becomes the site's target, so later calls bypass this method, and it is also
	 * invoked once here to give this call's result.
	 */
	private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String callsiteId, MethodType type, Object[] args) {
		try {
			MethodHandle target;

			long classifier = (Long) args[args.length - 1];

			target = createHandle( lookup, site, callsiteId, type, classifier );
			site.setTarget( MethodHandles.explicitCastArguments( target, type ) );

			return (Object) target
					.asSpreader( Object[].class, args.length )
					.invoke( args );
		} catch (Throwable e) {
			// Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
			throw rethrowUnchecked( e );
		}
	}

	private static GameException unwrap(GameException e) {return e;}

	public static void setInitialized(boolean val) {
		initialized = val;}

	public void clear() {
		// Clearing the context first triggers the screen refresh and cache and event clearing done
		// in setContext.
		setContext( null );
		// Iterate over a copy, since remove() modifies the map.
		for (ConfigHolder holder : new ArrayList<>( entries.values() )) { remove( holder );}
	}

	/**
	 * A match needs the same name, identical return type, the same parameter count and identical
	 * parameter types in order; args must hold at least aCount entries.
	 */
	private static Method findDeclaredMethod(Class cls, String name, Class rType, int aCount, Class[] args) {
		Method[] methods = cls.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (method.getName().equals( name ) == false) { continue;}
			if (method.getReturnType() == rType) {
				Class[] mArgs = method.getParameterTypes();
				if (mArgs.length != aCount) { continue;}
				boolean match = true;
				for (int j = 0; j < aCount; j++) {
					if (mArgs[j] != args[j]) {
						match = false;
						break;
					}
				}
				if (match) { return method;}
			}
		}
		return null;
	}

	public void add(ConfigHolder entry) {
		// put replaces any earlier invite stored under the same config key.
		synchronized (entries) { entries.put( entry.getConfig(), entry );
		}
		Preferences.getModule( MainScreen.class ).getSessionData().addInvite( new InviteCard( entry ) );
		Client.instance.getNotifications()
		  .show( decodeStringSite( 1134, 302838453409819L ),
		    entry.getConfig().getDisplayName(), NotificationType.FRIENDS_PARTY_INVITE, 4000L );
	}

	/**
	 * The first call for an index loads the pooled name with Class.forName and caches the Class; a
	 * failure becomes a RuntimeException carrying only the exception text, and later calls just
	 * cast the cached value.
	 */
	private static Class loadClass(long site) {
		Class recipient = null;
		int idx = decodeIndex( site );
		Object proto = cache[idx];
		try {
			if (proto instanceof String) {
				recipient = Class.forName( strings[idx] );
				cache[idx] = recipient;
				return recipient;
			}
		} catch (Exception e) {
			throw new RuntimeException( e.toString() );
		}
		recipient = (Class) proto;
		return recipient;
	}

	/**
	 * Same depth-first interface search as findFieldDeep, applied to methods.
	 */
	private static Method findMethodDeep(Class cls, String name, Class rType, int aCount, Class[] args) {
		Method result = findDeclaredMethod( cls, name, rType, aCount, args );
		if (result != null) { return result;}
		Class[] interfaces = cls.getInterfaces();
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				Class intrfc = interfaces[i];
				result = findMethodDeep( intrfc, name, rType, aCount, args );
				if (result != null) { return result;}
			}
		}
		return null;
	}

	// The first character of the call site id selects the kind of handle:
	// field getter/setter (static or not), or virtual/static/special method.
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String callsiteId, MethodType type,
	  long classifier) {
		MethodHandle target = null;
		int siteType = callsiteId.charAt( 0 );
		Field field = null;
		Method method = null;
		try {
			// Codes 75 and 199 build instance getter and setter handles, while 84 and 221 build
			// static ones.
			if (siteType == 75 || siteType == 199 || siteType == 84 || siteType == 221) {
				field = resolveField( classifier );
				Class owner = field.getDeclaringClass();
				String name = field.getName();
				Class ftype = field.getType();
				if (siteType == 75) {
					target = lookup.findGetter( owner, name, ftype );
				} else if (siteType == 199) {
					target = lookup.findSetter( owner, name, ftype );
				} else if (siteType == 84) {
					target = lookup.findStaticGetter( owner, name, ftype );
				} else {
					target = lookup.findStaticSetter( owner, name, ftype );
				}
			} else {
				method = resolveMethod( classifier );
				Class owner = method.getDeclaringClass();
				String name = method.getName();
				MethodType mtype = MethodType.methodType( method.getReturnType(), method.getParameterTypes() );
				// Code 165 gives a virtual handle, 233 a static one, and any other code a special
				// handle with the owner as caller class.
				if (siteType == 165) {
					target = lookup.findVirtual( owner, name, mtype );
				} else if (siteType == 233) {
					target = lookup.findStatic( owner, name, mtype );
				} else {
					target = lookup.findSpecial( owner, name, mtype, owner );
				}
			}
			// Drops the trailing long classifier so the target accepts the site's full argument
			// list; for example a getter of type (Foo)int becomes (Foo,long)int for a site typed
			// (Foo,long).
			target = MethodHandles.dropArguments( target, type.parameterCount() - 1, long.class );
			return target;
		} catch (Exception e) {
			// The message names the exception class, the resolved member or " null " when none was
			// resolved, and the exception text.
			StringBuilder sb = new StringBuilder();
			sb.append( e.getClass().getName() ).append( " : " )
			  .append( field != null ? field.toString() : (method != null ? method.toString() : " null ") )
			  .append( " : " )
			  .append( e.toString() );
			throw new RuntimeException( sb.toString() );
		}
	}

	@Nullable
	public EntryRegistry getContext() {
		return context;}

	/**
	 * Reports the negation of isInitialized.
	 */
	public static boolean isIdle() {
		boolean flag = isInitialized();
		try {
			return flag == false;
		} catch (GameException e) {
			throw unwrap( e );
		}
	}

	// Decodes the pooled string selected by the site value in place, using a key derived from the same value.
	private static int decodeIndex(long site) {
		int offset;
		// The top 18 bits of the site value give the pool index.
		int idx = (int) (site >>> 46);
		String val = strings[idx];
		// Returns early when the slot is already decoded, or when the cache slot no longer holds a
		// String.
		if (val != null) { return idx;}
		Object proto = cache[idx];
		if (proto instanceof String == false) { return idx;}
		offset = 0;
		// The next 6 bits select an offset from a fixed 64-entry table; 63 falls to the default
		// case.
		int m = (int) ((site >>> 42) & 63);
		switch (m) {
			case 0:
				offset = 38;
				break;
			case 1:
				offset = 58;
				break;
			case 2:
				offset = 32;
				break;
			case 3:
				offset = 61;
				break;
			case 4:
				offset = 18;
				break;
			case 5:
				offset = 54;
				break;
			case 6:
				offset = 57;
				break;
			case 7:
				offset = 11;
				break;
			case 8:
				offset = 52;
				break;
			case 9:
				offset = 45;
				break;
			case 10:
				offset = 49;
				break;
			case 11:
				offset = 47;
				break;
			case 12:
				offset = 25;
				break;
			case 13:
				offset = 8;
				break;
			case 14:
				offset = 50;
				break;
			case 15:
				offset = 33;
				break;
			case 16:
				offset = 3;
				break;
			case 17:
				offset = 5;
				break;
			case 18:
				offset = 30;
				break;
			case 19:
				offset = 0;
				break;
			case 20:
				offset = 1;
				break;
			case 21:
				offset = 17;
				break;
			case 22:
				offset = 46;
				break;
			case 23:
				offset = 63;
				break;
			case 24:
				offset = 60;
				break;
			case 25:
				offset = 6;
				break;
			case 26:
				offset = 35;
				break;
			case 27:
				offset = 44;
				break;
			case 28:
				offset = 2;
				break;
			case 29:
				offset = 48;
				break;
			case 30:
				offset = 41;
				break;
			case 31:
				offset = 62;
				break;
			case 32:
				offset = 42;
				break;
			case 33:
				offset = 34;
				break;
			case 34:
				offset = 31;
				break;
			case 35:
				offset = 20;
				break;
			case 36:
				offset = 27;
				break;
			case 37:
				offset = 7;
				break;
			case 38:
				offset = 12;
				break;
			case 39:
				offset = 43;
				break;
			case 40:
				offset = 14;
				break;
			case 41:
				offset = 10;
				break;
			case 42:
				offset = 15;
				break;
			case 43:
				offset = 23;
				break;
			case 44:
				offset = 36;
				break;
			case 45:
				offset = 29;
				break;
			case 46:
				offset = 24;
				break;
			case 47:
				offset = 55;
				break;
			case 48:
				offset = 9;
				break;
			case 49:
				offset = 53;
				break;
			case 50:
				offset = 59;
				break;
			case 51:
				offset = 13;
				break;
			case 52:
				offset = 19;
				break;
			case 53:
				offset = 28;
				break;
			case 54:
				offset = 22;
				break;
			case 55:
				offset = 21;
				break;
			case 56:
				offset = 40;
				break;
			case 57:
				offset = 39;
				break;
			case 58:
				offset = 26;
				break;
			case 59:
				offset = 37;
				break;
			case 60:
				offset = 51;
				break;
			case 61:
				offset = 56;
				break;
			case 62:
				offset = 4;
				break;
			default:
				offset = 16;
				break;
		}
		m = offset;
		int[] args = new int[6];
		// Builds a six-entry key from the six 7-bit groups in the low 42 bits, most significant
		// first, each minus the offset and wrapped into 0..127; for example a group of 10 with
		// offset 38 gives 10 - 38 + 128 = 100.
		for (int i = 0; i < args.length; i++) {
			int a = (int) ((site >>> (7 * (5 - i))) & 127) - m;
			if (a < 0) { a += 128;}
			args[i] = a;
		}
		char[] chars = ((String) proto).toCharArray();
		// Key entries repeat every six characters, each XORed into one character.
		for (int i = 0; i < chars.length; i++) {
			int a = args[i % args.length];
			// A zero key entry stops decoding, leaving the remaining characters as they were.
			if (a == 0) { break;}
			chars[i] = (char) (chars[i] ^ a);
		}
		strings[idx] = new String( chars );
		return idx;
	}

	/**
	 * Accepts null, as clear does; every call refreshes the main screen, clears the service cache
	 * and flushes events, even when the registry is unchanged.
	 */
	public void setContext(@Nullable EntryRegistry registry) {
		this.context = registry;
		Preferences.getModule( MainScreen.class ).refresh();
		Client.instance.getServices().getCache().clear();
		Client.instance.getServices().getEvents().flush();
	}

	/**
	 * Creates a site whose first target gathers all call arguments into an Object[] and prepends
	 * lookup, site, id and type, so the first call lands in bootstrapInvoke; linking errors are
	 * rethrown with the call site id and type in the message.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String callsiteId, MethodType type) {
		MutableCallSite callSite = new MutableCallSite( type );
		try {
			MethodHandle targetHandle = MethodHandles.insertArguments( callSiteFactoryHandle().asCollector( Object[].class,
			  type.parameterCount() ), 0, lookup, callSite, callsiteId, type );
			targetHandle = MethodHandles.explicitCastArguments( targetHandle, type );
			callSite.setTarget( targetHandle );
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append( "" ).append( " : " ).append( callsiteId ).append( " : " ).append( type.toString() );
			throw new RuntimeException( sb.toString(), e );
		}
		return callSite;
	}

	/**
	 * Returns the map's live values view, which reflects later adds and removes.
	 */
	public @UnmodifiableView Collection<ConfigHolder> getValues() {
		return entries.values();
	}

	// Signature layout: owner class key, name, parameter type keys and return type key, separated by '\b'.
	private static Method resolveMethod(long site) {
		int idx = decodeIndex( site );
		Object metadata = cache[idx];
		Method result;
		if (metadata instanceof String) {
			String signature = strings[idx];
			int delimPos = signature.indexOf( '\b' );
			Class ref = loadClass( Long.parseLong( signature.substring( 0, delimPos ), 36 ) );
			int fromPos = delimPos + 1;
			delimPos = signature.indexOf( '\b', fromPos );
			String name = signature.substring( fromPos, delimPos );
			int nameEnd = delimPos;
			Class type;
			fromPos = -1;
			Class[] args;
			int aCount;
			// Counts the separators after the name; each type key ends with a separator, so for
			// "K\bn\bA\bR\b" the count is 2, giving one parameter A and return type R.
			do {
				fromPos++;
			} while ((delimPos = signature.indexOf( '\b', delimPos + 1 )) > -1);
			args = new Class[(aCount = (fromPos - 1))];
			fromPos = nameEnd + 1;
			type = null;
			// Reads aCount parameter keys in order, then the final key as the return type.
			for (int i = 0; i < (aCount + 1); i++) {
				delimPos = signature.indexOf( '\b', fromPos );
				Class arg = loadClass( Long.parseLong( signature.substring( fromPos, delimPos ), 36 ) );
				if (i < aCount) { args[i] = arg;} else { type = arg;}
				fromPos = delimPos + 1;
			}
			// First pass climbs from the owner through superclasses, checking declared methods
			// only.
			Class cls = ref;
			while (true) {
				result = findDeclaredMethod( cls, name, type, aCount, args );
				if (result != null) {
					cache[idx] = result;
					return result;
				}
				if (cls.getName().equals( "java.lang.Object" )) {break;}
				cls = cls.getSuperclass();
				if (cls == null) {
					cls = loadClass( 278164317248171L );
					break;
				}
			}
			// Second pass restarts at the owner and searches the interfaces of each class in the
			// chain.
			cls = ref;
			while (true) {
				Class[] interfaces = cls.getInterfaces();
				if (interfaces != null) {
					for (int i = 0; i < interfaces.length; i++) {
						Class iface = interfaces[i];
						result = findMethodDeep( iface, name, type, aCount, args );
						if (result != null) {
							cache[idx] = result;
							return result;
						}
					}}
				if (cls.getName().equals( "java.lang.Object" )) {break;}
				cls = cls.getSuperclass();
				if (cls == null) {
					cls = loadClass( 278164317248171L );
				}
			}
			// The message lists the return type, the name and the parameter types in order.
			StringBuffer sb = new StringBuffer();
			sb.append( "NoSuchMethodException" )
			  .append( " in " ).append( ref.getName() )
			  .append( ' ' ).append( type.getName() )
			  .append( ' ' ).append( name )
			  .append( '(' );
			for (int i = 0; i < aCount; i++) {
				sb.append( args[i].getName() );
				if ((i + 1) < aCount) { sb.append( ", " );}
			}
			sb.append( ')' );
			throw new RuntimeException( sb.toString() );
		} else {
			result = (Method) metadata;
		}
		return result;
	}

	/**
	 * The cast to T is erased, so any throwable escapes without a throws clause; it never returns,
	 * and the return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T { throw (T) e;}

	/**
	 * Seeds the five pool slots before any lookup; slot 1 is preset to int.class, so loadClass
	 * returns it without Class.forName.
	 */
	private static void initTables() {
		Object[] cache = PartyManager.cache;
		cache[0] = "";
		cache[1] = int.class;
		strings[1] = "java/lang/Integer";
		cache[2] = "";
		cache[3] = "";
		cache[4] = "";
	}

	private static String decodeStringSite(int idx, long site) {
		// Links a call site in cell 0 on first use from the bootstrap handle in cell 1, then
		// invokes its (int,long)String target; a stored link failure is rethrown on every later
		// call.
		LinkageCell target = LinkageCell.cells.get( 0 );
		if (target == null) {
			try {
				target = LinkageCell.keep( 0, LinkageCell.site( stringDecoderHandle(), MethodHandles.lookup(),
				  "", decodeStringType() ), null );
			} catch (LinkageError e) {
				target = LinkageCell.keep( 0, null, e );
			}
		}
		try {
			return (String) ((CallSite) target.get()).getTarget().invokeExact( idx, site );
		} catch (Throwable t) {
			throw LinkageCell.pass( t );
		}
	}

	private static MethodHandle stringDecoderHandle() {
		// Cell 1 holds the bootstrap handle, or the LinkageError from finding it.
		LinkageCell target = LinkageCell.cells.get( 1 );
		if (target == null) {
			try {
				target = LinkageCell.keep( 1, MethodHandles.lookup().findStatic( PartyManager.class, "",
				  bootstrapType() ), null );
			} catch (ReflectiveOperationException e) {
				target = LinkageCell.keep( 1, null, LinkageCell.failure( e ) );
			} catch (LinkageError e) {
				target = LinkageCell.keep( 1, null, e );
			}
		}
		return (MethodHandle) target.get();
	}

	/**
	 * The usual bootstrap shape: Lookup, name and MethodType in, CallSite out.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[]{
		  MethodHandles.Lookup.class,
		  String.class,
		  MethodType.class
		};

		return MethodType.methodType( CallSite.class, parameters );}

	private static MethodType decodeStringType() {
		Class<?>[] parameters = new Class<?>[]{
		  int.class,
		  long.class
		};

		return MethodType.methodType( String.class, parameters );}

	private static MethodHandle callSiteFactoryHandle() {
		// Cell 2 holds a handle with bootstrapInvoke's shape, used by bootstrap to route a site's
		// first call.
		LinkageCell target = LinkageCell.cells.get( 2 );
		if (target == null) {
			try {
				target = LinkageCell.keep( 2, MethodHandles.lookup().findStatic( PartyManager.class, "",
				  invokeBootstrapType() ), null );
			} catch (ReflectiveOperationException e) {
				target = LinkageCell.keep( 2, null, LinkageCell.failure( e ) );
			} catch (LinkageError e) {
				target = LinkageCell.keep( 2, null, e );
			}
		}
		return (MethodHandle) target.get();
	}

	private static MethodType invokeBootstrapType() {
		Class<?>[] parameters = new Class<?>[]{
		  MethodHandles.Lookup.class,
		  MutableCallSite.class,
		  String.class,
		  MethodType.class,
		  Object[].class
		};

		return MethodType.methodType( Object.class, parameters );}

	/**
	 * Holds one link result or error per slot in a three-slot atomic array; keep uses
	 * compareAndSet, so the first result stored wins and racing callers all get that same cell.
	 */
	private static final class LinkageCell {
		static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>( 3 );
		final Object value;
		final LinkageError error;

		LinkageCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static LinkageCell keep(int idx, Object value, LinkageError error) {
			cells.compareAndSet( idx, null, new LinkageCell( value, error ) );
			return cells.get( idx );}

		/**
		 * Rethrows the stored error on each call instead of returning a value.
		 */
		Object get() {
			if (error != null) { throw error;}
			return value;}

		/**
		 * Invokes the bootstrap and checks that the result is a CallSite whose target type equals
		 * arguments[2]; Errors pass through, and other throwables become BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			Object value;
			try {
				value = bootstrap.invokeWithArguments( arguments );
				if (!(value instanceof CallSite)) { throw new ClassCastException();}
				if (!((CallSite) value).getTarget().type().equals( arguments[2] )) { throw new WrongMethodTypeException();}
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError( e );
			}
			return value;
		}

		/**
		 * Needs a bootstrap with at least two parameters and Lookup first; the result passes
		 * through an identity handle of the class in arguments[2], which casts it.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType( 0 ) != MethodHandles.Lookup.class) { throw new BootstrapMethodError();}
				return MethodHandles.identity( (Class<?>) arguments[2] ).invoke( bootstrap.invokeWithArguments( arguments ) );
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError( e );
			}
		}

		/**
		 * A LinkageError cause is returned as is; otherwise the exception maps to the matching
		 * error, with IncompatibleClassChangeError as the default, and the error keeps the
		 * original cause.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) { return (LinkageError) cause.getCause();}
			LinkageError result = new IncompatibleClassChangeError( cause.getMessage() );
			if (cause instanceof IllegalAccessException) { result = new IllegalAccessError( cause.getMessage() );}
			if (cause instanceof NoSuchMethodException) { result = new NoSuchMethodError( cause.getMessage() );}
			if (cause instanceof NoSuchFieldException) { result = new NoSuchFieldError( cause.getMessage() );}
			result.initCause( cause.getCause() == null ? cause : cause.getCause() );
			return result;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t;}
	}
}
