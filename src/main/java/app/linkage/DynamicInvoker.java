/*
 * Reads int or object values from a holder object through resolvers built in the constructor. It
 * builds three int-typed resolvers when GameVersion.getVersion() returns 13, and one resolver of
 * LinkConfig.valueType otherwise. The names for those resolvers come from call sites built lazily
 * on method handles: each linkString method binds a MutableCallSite through bootstrap, and the
 * first call through that site resolves a real handle in createHandle and relinks the site to it.
 * Reflective lookups share two static tables, resolvedCells and classNames, indexed by the top
 * bits of a long reference. A cell starts as a String and is replaced by the Class, Field or
 * Method it resolves to, so later lookups return the cached object. Linkage caches the bootstrap
 * handles and call sites, or the error thrown while building them, in six atomic slots.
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

public class DynamicInvoker extends LinkBase {

	/**
	 * Shared cell table: a String entry marks an unresolved reference, and resolveClass,
	 * resolveField or resolveMethod replace it with the Class, Field or Method they find. With
	 * five slots, any index decodeIndex returns above 4 throws ArrayIndexOutOfBoundsException.
	 */
	private static final Object[] resolvedCells = new Object[5];
	/**
	 * Unmasked signature or class-name text for each cell, filled on first use by decodeIndex; a
	 * non-null entry makes decodeIndex skip unmasking.
	 */
	private static final String[] classNames = new String[5];

	/**
	 * Set only when GameVersion.getVersion() returns 13, together with the next two; otherwise
	 * they stay null and the three index getters throw NullPointerException.
	 */
	private Invoker primaryResolver;
	private Invoker secondaryResolver;
	private Invoker tertiaryResolver;
	/**
	 * Set only in the other branch, so getObjectValue throws NullPointerException when the version
	 * is 13.
	 */
	private Invoker objectResolver;

	public DynamicInvoker() {
		super(LinkConfig.ownerType);
		// Computed before any resolver is built and passed to EntityAdapter.configure; the branch
		// below repeats the same version check.
		boolean forTerrain = (GameVersion.getVersion() == 13);
		try {
			EntityAdapter.configure(forTerrain);
			if(GameVersion.getVersion() == 13){
				// Each name string comes from its own linkString method, which owns a separate
				// Linkage slot and passes the index and salt unchanged to its call-site target.
				primaryResolver = 		newMethodRef(linkString0(514, 329323652765529L), true, int.class);
				secondaryResolver = 	newMethodRef(linkString1(515, 329323652765529L), true, int.class);
				tertiaryResolver = 		newMethodRef(linkString2(516, 329323652765529L), true, int.class);
			}else{
				objectResolver = 	newMethodRef(linkString3(517, 329323652765529L), true, LinkConfig.valueType);
			}
		} catch (GameException b) {
			// unwrap returns its argument, so the GameException propagates exactly as thrown.
			throw unwrap(b);
		}
	}

	public int getPrimaryIndex(Object holder) {
		return secondaryResolver.getInt(holder);
	}

	public int getSecondaryIndex(Object holder) {
		return primaryResolver.getInt(holder);
	}

	public int getTertiaryIndex(Object holder) {
		return tertiaryResolver.getInt(holder);
	}

	public Object getObjectValue(Object holder) {
		return objectResolver.get(holder);
	}

	private static GameException unwrap(GameException b) {
		return b;
	}

	// Signature layout: owner class, name and type entries, each terminated by char 8; class entries are base-36 references.
	private static Field resolveField(long ref) {
		Object cell;
		// decodeIndex also unmasks classNames[idx] on first use, so sig below is readable text.
		int idx = decodeIndex(ref);
		// Only a String cell needs resolving; a cached Field skips to the cast at the end.
		if((cell = resolvedCells[idx]) instanceof String){
			String sig = classNames[idx];
			int s1 = sig.indexOf(8);
			// The owner class is itself a reference, parsed from base 36 and resolved through the
			// same tables.
			Class<?> cls = resolveClass(Long.parseLong(sig.substring(0,s1), 36));
			int s2 = sig.indexOf(8, ++s1);
			String fldName = sig.substring(s1, s2);
			String fldType = sig.substring(s2 + 1);
			Class<?> typ = resolveClass(Long.parseLong(fldType, 36));
			// Walks from the owner up its superclass chain, checking declared fields first and
			// then each interface tree depth-first, so a class's own field wins over an interface
			// field of the same name and type.
			Class<?> search = cls;
			do {
				Field fld;
				if((fld = findDeclaredField(search, fldName, typ)) != null){
					resolvedCells[idx] = fld;
					return fld;
				}
				Class<?> ifs[];
				if((ifs = search.getInterfaces()) != null){
					for(int ii = 0; ii < ifs.length; ii++){
						if((fld = findFieldInInterfaces(ifs[ii], fldName, typ)) != null){
							resolvedCells[idx] = fld;
							return fld;
						}
					}
				}
				if(search.getName().equals("java.lang.Object")){
					break;
				}
				// A class with no superclass, such as an interface, hands the search on to the
				// class held at this fixed reference.
				if((search = search.getSuperclass()) == null){
					search = resolveClass(222564358687646L);
				}
			} while(true);
			// Reached only when no class in the walk matched; the message names the owner, the
			// field type and the field name.
			StringBuffer msg = new StringBuffer();
			msg.append("NoSuchFieldException in ");
			msg.append(cls.getName());
			msg.append(' ');
			msg.append(typ.getName());
			msg.append(' ');
			msg.append(fldName);
			throw new RuntimeException(msg.toString());
		}
		return (Field)cell;
	}

	/**
	 * Searches an interface and then its superinterfaces depth-first, returning the first match
	 * found.
	 */
	private static Field findFieldInInterfaces(Class<?> cls, String fldName, Class<?> typ) {
		Field fld;
		if((fld = findDeclaredField(cls, fldName, typ)) != null){
			return fld;
		}
		Class<?> ifs[];
		if((ifs = cls.getInterfaces()) != null){
			for(int ii = 0; ii < ifs.length; ii++){
				if((fld = findFieldInInterfaces(ifs[ii], fldName, typ)) != null){
					return fld;
				}
			}
		}
		return null;
	}

	/**
	 * Matches by exact name and identical type, so a field with the right name but another type,
	 * including boxed against primitive, is skipped.
	 */
	private static Field findDeclaredField(Class<?> cls, String fldName, Class<?> typ) {
		Field flds[] = cls.getDeclaredFields();
		for(int ii = 0; ii < flds.length; ii++){
			Field fld = flds[ii];
			if(fld.getName().equals(fldName) && fld.getType() == typ){
				return fld;
			}
		}
		return null;
	}

	private static Method resolveMethod(long ref) {
		Object cell;
		Method mth;
		int idx = decodeIndex(ref);
		if((cell = resolvedCells[idx]) instanceof String){
			String sig = classNames[idx];
			int s1 = sig.indexOf(8);
			Class<?> cls = resolveClass(Long.parseLong(sig.substring(0,s1), 36));
			int s2 = sig.indexOf(8, ++s1);
			String mthName = sig.substring(s1, s2);
			// counts the type entries after the name: the parameter types followed by the return type
			int argCount = -1;
			int scan = s2;
			do {
				argCount++;
				scan++;
			} while((scan = sig.indexOf(8, scan)) > -1);
			// Worked example: with entries A, B and R after the name, the loop above ends with
			// argCount 3. Decrementing leaves 2 parameter slots, and the loop below stores A and B
			// and keeps R as retType.
			Class<?> argTypes[] = new Class[--argCount];
			Class<?> retType = null;
			s1 = s2 + 1;
			for(int ii = 0; ii < argCount + 1; ii++){
				s2 = sig.indexOf(8, s1);
				retType = resolveClass(Long.parseLong(sig.substring(s1, s2), 36));
				if(ii < argCount){
					argTypes[ii] = retType;
				}
				s1 = s2 + 1;
			}
			// First pass: only methods declared on each class, walking up the superclass chain to
			// Object.
			Class<?> search = cls;
			do {
				if((mth = findMethod(search, mthName, retType, argCount, argTypes)) != null){
					resolvedCells[idx] = mth;
					return mth;
				}
				if(search.getName().equals("java.lang.Object")){
					break;
				}
				if((search = search.getSuperclass()) == null){
					resolveClass(222564358687646L);
					break;
				}
			} while(true);
			// Second pass: the interfaces of each class in the chain, each searched with its
			// superinterfaces, so methods declared on classes take priority over interface
			// methods.
			search = cls;
			do {
				Class<?> ifs[];
				if((ifs = search.getInterfaces()) != null){
					for(int ii = 0; ii < ifs.length; ii++){
						if((mth = findDeclaredMethod(ifs[ii], mthName, retType, argCount, argTypes)) != null){
							resolvedCells[idx] = mth;
							return mth;
						}
					}
				}
				if(search.getName().equals("java.lang.Object")){
					break;
				}
				if((search = search.getSuperclass()) == null){
					search = resolveClass(222564358687646L);
				}
			} while(true);
			// Failure message lists the owner, the return type, the name and the comma-separated
			// parameter types.
			StringBuffer msg = new StringBuffer();
			msg.append("NoSuchMethodException in ");
			msg.append(cls.getName());
			msg.append(' ');
			msg.append(retType.getName());
			msg.append(' ');
			msg.append(mthName);
			msg.append('(');
			int ii = 0;
			while(ii < argCount){
				msg.append(argTypes[ii].getName());
				if(++ii < argCount){
					msg.append(", ");
				}
			}
			msg.append(')');
			throw new RuntimeException(msg.toString());
		}
		return (Method)cell;
	}

	/**
	 * Loads the class by its unmasked name with Class.forName and caches the Class in the cell.
	 * Any failure becomes a RuntimeException that carries only the original's text.
	 */
	private static Class<?> resolveClass(long ref) {
		Object cell;
		Class<?> cls;
		int idx = decodeIndex(ref);
		if((cell = resolvedCells[idx]) instanceof String){
			try {
				cls = Class.forName(classNames[idx]);
				resolvedCells[idx] = cls;
				return cls;
			} catch(Exception e1){
				throw new RuntimeException(e1.toString());
			}
		} else{
			cls = (Class<?>)cell;
		}
		return cls;
	}

	// The top bits of the reference select the cell; the lower bits carry the XOR key used to unmask its string.
	private static int decodeIndex(long ref) {
		// 64 minus 46 leaves eighteen top bits as the cell index; with five cells, only values 0
		// to 4 are usable.
		int idx = (int)(ref >>> 46);

		// Already unmasked, so return at once; this also makes repeat calls cheap.
		if(classNames[idx] != null){
			return idx;
		};
		Object cell;
		// A resolved cell has no masked text left to unmask.
		if(!((cell = resolvedCells[idx]) instanceof String)){
			return idx;
		}
		int shift;
		// Bits 42 to 47 pick the shift from the table below; the default branch covers value 63.
		switch((int)((ref >>> 42) & 63L)){
		case 	0	:	shift=56	;break;	case 	1	:	shift=48	;break;	case 	2	:	shift=49	;break;	case 	3	:	shift=14	;break;	case 	4	:	shift=42	;break;	case 	5	:	shift=0	;break;	case 	6	:	shift=38	;break;	case 	7	:	shift=46	;break;	case 	8	:	shift=45	;break;	case 	9	:	shift=25	;break;	case 	10	:	shift=17	;break;	case 	11	:	shift=30	;break;	case 	12	:	shift=51	;break;	case 	13	:	shift=27	;break;	case 	14	:	shift=8	;break;	case 	15	:	shift=6	;break;	case 	16	:	shift=40	;break;	case 	17	:	shift=50	;break;	case 	18	:	shift=35	;break;	case 	19	:	shift=3	;break;	case 	20	:	shift=22	;break;	case 	21	:	shift=37	;break;	case 	22	:	shift=29	;break;	case 	23	:	shift=61	;break;	case 	24	:	shift=31	;break;	case 	25	:	shift=26	;break;	case 	26	:	shift=15	;break;	case 	27	:	shift=10	;break;	case 	28	:	shift=62	;break;	case 	29	:	shift=18	;break;	case 	30	:	shift=39	;break;	case 	31	:	shift=23	;break;	case 	32	:	shift=36	;break;	case 	33	:	shift=19	;break;	case 	34	:	shift=33	;break;	case 	35	:	shift=20	;break;	case 	36	:	shift=43	;break;	case 	37	:	shift=13	;break;	case 	38	:	shift=21	;break;	case 	39	:	shift=32	;break;	case 	40	:	shift=54	;break;	case 	41	:	shift=41	;break;	case 	42	:	shift=11	;break;	case 	43	:	shift=2	;break;	case 	44	:	shift=55	;break;	case 	45	:	shift=28	;break;	case 	46	:	shift=60	;break;	case 	47	:	shift=58	;break;	case 	48	:	shift=5	;break;	case 	49	:	shift=4	;break;	case 	50	:	shift=57	;break;	case 	51	:	shift=47	;break;	case 	52	:	shift=1	;break;	case 	53	:	shift=53	;break;	case 	54	:	shift=12	;break;	case 	55	:	shift=9	;break;	case 	56	:	shift=52	;break;	case 	57	:	shift=34	;break;	case 	58	:	shift=7	;break;	case 	59	:	shift=44	;break;	case 	60	:	shift=24	;break;	case 	61	:	shift=63	;break;	case 	62	:	shift=59	;break;	default	:	shift=16	;
		};
		int initShift = shift;
		int vals[] = new int[6];
		// Builds six key values from the six 7-bit groups of the low 42 bits, highest group first.
		// Each group has the shift subtracted and is wrapped into 0 to 127; for example, a group
		// of 5 with a shift of 14 gives -9, then 119.
		for(int ii = 0; ii < 6; ii++){
			int val;
			if((val = (int)((ref >>> (7 * (6 - 1 - ii)))& 127L) - initShift) < 0){
				val += 128;
			}
			vals[ii] = val;
		}
		char sch[] = ((String)cell).toCharArray();
		// The key repeats every six characters, and a zero key value ends unmasking early, leaving
		// the later characters unchanged.
		for(int ii = 0; ii < sch.length; ii++){
			int val;
			if((val = vals[ii % vals.length]) == 0){
				break;
			}
			sch[ii] ^= val;
		}
		// Cached so later calls for this cell return at the early check above.
		classNames[idx] = new String(sch);
		return idx;
	}

	/**
	 * Checks the methods declared on the class itself, then its superinterfaces depth-first.
	 */
	private static Method findDeclaredMethod(Class<?> cls, String mthName, Class<?> retType, int argCount, Class<?>[] argTypes) {
		Method mth;
		if((mth = findMethod(cls, mthName, retType, argCount, argTypes)) != null){
			return mth;
		}
		Class<?> ifs[];
		if((ifs = cls.getInterfaces()) != null){
			for(int ii = 0; ii < ifs.length; ii++){
				if((mth = findDeclaredMethod(ifs[ii], mthName, retType, argCount, argTypes)) != null){
					return mth;
				}
			}
		}
		return null;
	}

	/**
	 * Requires an exact name, an identical return type, an equal parameter count and identical
	 * parameter types in order. The inner loop stops at the first mismatch, so ii equals argCount
	 * only on a full match.
	 */
	private static Method findMethod(Class<?> cls, String mthName, Class<?> retType, int argCount, Class<?>[] argTypes) {
		Method mths[] = cls.getDeclaredMethods();
		for(int m = 0; m < mths.length; m++){
			Method mth = mths[m];
			if(mth.getName().equals(mthName) && mth.getReturnType() == retType){
				Class<?> params[];
				int ii = 0;
				if((params = mth.getParameterTypes()).length == argCount){
					while(ii < argCount){
						if(params[ii] != argTypes[ii]){
							break;
						}
						ii++;
					}
					if(ii == argCount){
						return mth;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Cell 1 starts already resolved to int.class with its name set, so decodeIndex and
	 * resolveClass return it without loading anything; the other cells start as Strings and
	 * therefore count as unresolved.
	 */
	private static void initTables() {
		resolvedCells[0]="";
		resolvedCells[1]=int.class;classNames[1]="java/lang/Integer";
		resolvedCells[2]="";
		resolvedCells[3]="";
		resolvedCells[4]="";
	}

	static {
		// Runs during class initialisation, before any static method can read the tables.
		initTables();
	}


	/**
	 * Per-slot memo for lazily built handles and call sites: slots 0, 2, 3 and 4 hold the four
	 * string call sites, slot 1 the bootstrap handle and slot 5 the invoke handle.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet stores only the first result for a slot, so racing threads all read
			// back the same Linkage, whether it holds a value or an error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A stored failure is rethrown on every use, so a link that failed once keeps failing
			// the same way.
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs a bootstrap handle and checks its result: it must be a CallSite whose target type
		 * equals arguments[2], the requested MethodType. Errors pass through unchanged; any other
		 * throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters whose first is Lookup. Its result is
		 * then passed through an identity handle for the class in arguments[2], which casts it to
		 * that class.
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
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Turns a reflective failure into a LinkageError. An existing LinkageError cause is
		 * reused; otherwise the error type follows the exception type, defaulting to
		 * IncompatibleClassChangeError, and its cause is the underlying cause or the exception
		 * itself.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Throws any Throwable without declaring it; the RuntimeException return type only lets
		 * callers write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}


	/**
	 * Builds slot 0's call site on first use, typed (int, long) returning String, then calls its
	 * target with both arguments. A link failure is kept and rethrown on every later call.
	 */
	private static String linkString0(int runtimeIndex, long runtimeSalt) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(runtimeIndex, runtimeSalt);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Same steps on slot 2; each linkString method keeps its own site, so relinking one leaves the
	 * others as they are.
	 */
	private static String linkString1(int runtimeIndex, long runtimeSalt) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(runtimeIndex, runtimeSalt);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String linkString2(int runtimeIndex, long runtimeSalt) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(runtimeIndex, runtimeSalt);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String linkString3(int runtimeIndex, long runtimeSalt) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(runtimeIndex, runtimeSalt);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Looked up once with bootstrapType and kept in slot 1; a ReflectiveOperationException is
	 * stored as the LinkageError built by Linkage.failure.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DynamicInvoker.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	/**
	 * Returns a site whose initial target collects every call argument into an Object[] and calls
	 * the invoke handle with lookup, site, name and type bound in front. explicitCastArguments
	 * adapts the Object result back to the site type, such as String for the string sites.
	 */
	private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			site.setTarget(MethodHandles.explicitCastArguments(
					MethodHandles.insertArguments(invokeHandle()
							.asCollector(Object[].class, type.parameterCount()),0, lookup, site, name, type), type));
			return site;
		} catch (Exception e) {
			StringBuilder msg = new StringBuilder();
			msg.append("");
			msg.append(" : ");
			msg.append(name);
			msg.append(" : ");
			msg.append(type.toString());
			throw new RuntimeException(msg.toString(), e);
		}
	}

	/**
	 * Kept in slot 5; its type, invokeSiteType, matches the parameters of invokeBootstrap.
	 */
	private static MethodHandle invokeHandle() {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, MethodHandles.lookup().findStatic(DynamicInvoker.class, "", invokeSiteType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(5, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType invokeSiteType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
	}

	// First call through a site: resolves the real target from the trailing reference argument and relinks the site.
	private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
		try {
			// The last call argument is the long reference, boxed into a Long by the collector.
			long salt = ((Long) args[args.length - 1]).longValue();
			MethodHandle target = createHandle(lookup, site, name, type, salt);
			// Relinks before invoking, so later calls through this site go straight to the
			// resolved handle instead of coming back here.
			site.setTarget(MethodHandles.explicitCastArguments(target, type));
			// This first call still needs its result, so it spreads the collected arguments into
			// the new target.
			return (Object) target
					.asSpreader(Object[].class, args.length)
					.invoke(args);
		} catch (Throwable t1) {
			throw rethrow(t1);
		}
	}

	/**
	 * Same undeclared rethrow as Linkage.pass, which lets invokeBootstrap throw any Throwable.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}

	// The first character of the site name selects the kind of handle: field getters/setters or virtual, static and special methods.
	private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long salt) {
		char mode = name.charAt(0);
		Field field = null;
		Method mth = null;
		try {
			MethodHandle mh;
			if(mode == 'T' || mode == '\u00d3' || mode == 'E' || mode == '\u00d4'){
				field = resolveField(salt);
				Class<?> owner = field.getDeclaringClass();
				String fieldName = field.getName();
				Class<?> fieldType = field.getType();
				if(mode == 'T'){
					mh = lookup.findGetter(owner, fieldName, fieldType);
				}else if(mode == '\u00d3'){
					mh = lookup.findSetter(owner, fieldName, fieldType);
				}else if(mode == 'E'){
					mh = lookup.findStaticGetter(owner, fieldName, fieldType);
				}else{
					mh = lookup.findStaticSetter(owner, fieldName, fieldType);
				}
			}else{
				mth = resolveMethod(salt);
				Class<?> owner = mth.getDeclaringClass();
				String mthName = mth.getName();
				MethodType mt = MethodType.methodType(mth.getReturnType(), mth.getParameterTypes());
				if(mode == 'O'){
					mh = lookup.findVirtual(owner, mthName, mt);
				}else if(mode == 'k'){
					mh = lookup.findStatic(owner, mthName, mt);
				}else{
					mh = lookup.findSpecial(owner, mthName, mt, owner);
				}
			}
			// Appends an ignored long parameter at the end so the handle accepts the site's
			// trailing reference argument, which only served to resolve the member.
			mh = MethodHandles.dropArguments(mh, type.parameterCount() - 1, long.class);
			return mh;
		} catch(Exception e1){
			// The message names the exception class, the resolved field or method if there is one,
			// and the exception text; the original exception is not attached as a cause.
			StringBuilder msg = new StringBuilder();
			msg.append(e1.getClass().getName());
			msg.append(" : ");
			msg.append(field != null ? field.toString() : mth != null ? mth.toString() : " null ");
			msg.append(" : ");
			msg.append(e1.toString());
			throw new RuntimeException(msg.toString());
		}
	}
}
