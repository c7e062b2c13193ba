/*
 * Binds dynamic call sites to fields and methods named by encoded long ids, resolving them by
 * reflection and caching the results. bootstrap gives each site a first target that gathers the
 * arguments and calls invokeBootstrap. invokeBootstrap reads the id from the last argument, has
 * resolveHandle build a getter, setter or invoker through the caller's Lookup, installs that
 * handle on the site and runs it. An id maps through decodeIndex to a slot shared by resolvedCache
 * and decodedStrings; a String in the slot means it is still unresolved. LinkCell keeps three
 * lazily built linkage objects in an atomic array, where the first stored result wins even under
 * races.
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

public class MethodHandleLinker extends LinkBase {
	/**
	 * Unmasked entry text for each slot, filled lazily by decodeIndex; null means the slot is not
	 * decoded yet. It is indexed in step with resolvedCache.
	 */
	private final static String[] decodedStrings;
	/**
	 * Built once in the constructor and read only by invokeDelegate.
	 */
	private final Invoker delegate;
	/**
	 * Each slot holds either a String (still unresolved) or the resolved Class, Method or Field.
	 * An index from an id outside 0 to 4 fails with an array bounds error.
	 */
	private static final Object[] resolvedCache= new Object[5];
	static {
  	decodedStrings = new String[5];
  	// Must run after decodedStrings is allocated, because it writes slot 1 of that array.
  	initDecodedStrings();
  }

  /**
   * Matches only methods declared directly on clz, comparing name, return type by identity and
   * each parameter type by ==. iclz must hold at least count entries. The labelled continue moves
   * to the next candidate on the first mismatch.
   */
  private static final Method findDeclaredMethod(Class clz, String name, Class rt,int count, Class[] iclz) {

		methods:
		for (Method m:  clz.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getReturnType()==rt) {
				Class[] clrs = m.getParameterTypes();
				if (clrs.length==count) {

					for (int i=0; i<count; i++) {
						if (clrs[i] != iclz[i]) {continue methods;}
					}
					return m;
				}
			}
		}
		return null;
	}

  /**
   * Searches clz, then its superinterfaces depth first; superclasses are not walked here, since
   * resolveField does that.
   */
  private static final Field findFieldRecursive(Class clz, String name, Class ft) {

		Field f = findDeclaredField(clz,name ,ft);
		if (f != null) return f;

		Class[] iclz =  clz.getInterfaces();

		if (iclz != null) {
			for (int i=0; i<iclz.length; i++) {
				f = findFieldRecursive(iclz[i],name,ft);
				if (f != null) return f;
			}
		}
		return null;
	}

  /**
   * Needs an exact name and an identical type; the first match in declared order is returned.
   */
  private static final Field findDeclaredField(Class clz,String name,Class ft) {

		for (Field f: clz.getDeclaredFields()) {
			if ( f.getName().equals(name) && f.getType() == ft) {return f;}
		}
		return null;
	}

  // The first character of info selects the handle kind: field getters/setters or a virtual, static or special method.
  private static final MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite mcs, String info, MethodType mt, long id){

		MethodHandle mh=null;
		// An empty info fails here, before the try block.
		char ctyp = info.charAt(0);
		Method mhd = null;
		Field f = null;
		try {
			// These four characters select field access. For methods, 'U' gives a virtual handle,
			// 'P' a static one, and any other character a special handle with the owner as the
			// caller class.
			if (ctyp=='X'||ctyp=='Ø'||ctyp=='B'||ctyp=='ß') {
				f = resolveField(id);
				Class clz = f.getDeclaringClass();
				String fn = f.getName();
				Class ft = f.getType();

				if (ctyp=='X') mh=lookup.findGetter(clz, fn, ft);
				else if (ctyp=='Ø') mh=lookup.findSetter(clz,fn,ft);
				else if(ctyp=='B') mh=lookup.findStaticGetter(clz, fn, ft);
				else mh=lookup.findStaticSetter(clz, fn, ft);

			} else {
				mhd = resolveMethod(id);

				Class clz = mhd.getDeclaringClass();
				String mn = mhd.getName();
				Class rt = mhd.getReturnType();
				Class[] pclz = mhd.getParameterTypes();
				MethodType ft = MethodType.methodType(rt,pclz);

				if (ctyp == 'U') mh=lookup.findVirtual(clz, mn, ft);
				else if (ctyp == 'P') mh=lookup.findStatic(clz, mn, ft);
				else mh=lookup.findSpecial(clz, mn, ft, clz);
			}
			// The site type carries the id as a trailing long. This inserts an ignored long at the
			// last position so the arity matches mt. Example: a getter (Owner)T with mt
			// (Owner,long)T gets the long at position 2-1=1, giving (Owner,long)T.
			mh=MethodHandles.dropArguments(mh,mt.parameterCount()-1,long.class);
			return mh;
		} catch(Exception e) {
			// Only the exception's text is kept, not the exception itself as a cause.
			StringBuilder sb = new StringBuilder();
			sb.append(e.getClass().getName())
			.append(" : ").
			append((f!=null?f.toString():(mhd!=null?mhd.toString():" null ")))
			.append(" : ")
			.append(e.toString());
			throw new RuntimeException(sb.toString());
		}
	}

	// Entry format: owner class id, method name, parameter type ids and the return type id, each ended by '\b'.
	private  static final Method resolveMethod(long id){
		// Once a Method is cached, later calls skip straight to the cast at the end.
		int idx = decodeIndex(id);

		Object obj = resolvedCache[idx];

		if (obj instanceof String) {
			String dc = decodedStrings[idx];

			int tok = dc.indexOf('\b');
			// Ids inside an entry are base-36 text, parsed back to long and resolved through the
			// same cache.
			Class cz = resolveClass(Long.parseLong(dc.substring(0, tok),36));
			tok=tok+1;
			int nxt = dc.indexOf('\b',tok);

			String mnm = dc.substring(tok,nxt);

			// Counts the separators after the name; each one ends a type id, and the last id is
			// the return type. For "C\bm\bA\bB\bR\b" the count is 3, so pclz gets 2 slots. An
			// entry with no type id would give a negative array size.
			int nparams = -1;
			int ntok = nxt;
			do {nparams=nparams+1;ntok=ntok+1;}
			while((ntok = dc.indexOf('\b',ntok))>-1);

			Class rt = null;

			Class[] pclz = new Class[nparams-1];
			tok = nxt+1;

			// When the loop ends, rt holds the class resolved last, which is the return type.
			for (int i=0; i<nparams; i++){
				nxt = dc.indexOf('\b',tok);
				rt = resolveClass((Long.parseLong(dc.substring(tok, nxt),36)));
				if (i<(nparams-1)) pclz[i]=rt;
				tok=nxt+1;
			}

			Method mhd;
			int i;

			// First pass: declared methods up the superclass chain; the second pass below tries
			// the interfaces of each class in that chain.
			Class cur = cz;
			do {
				mhd = findDeclaredMethod(cur,mnm,rt,pclz.length,pclz);
				if (mhd!=null) {
					resolvedCache[idx]=mhd;
					return mhd;
				}
				if (cur.getName().equals("java.lang.Object")) break;
				cur = cur.getSuperclass();
				if ( cur == null) {
					// getSuperclass returns null for interfaces and primitives; this pass then
					// ends after resolving a fixed id whose result is dropped.
					resolveClass((228393812376471L));
					break;
				}
			} while(true);

			cur = cz;

			do {
				Class[] iclz;
				for (iclz = cur.getInterfaces(), i=0; iclz != null && i<iclz.length; i++) {
					mhd= findMethodRecursive(iclz[i],mnm, rt, pclz.length,pclz);
					if (mhd!=null) {
						resolvedCache[idx]=mhd;
						return mhd;
					}
				}
				if (cur.getName().equals("java.lang.Object")) break;
				cur=cur.getSuperclass();
				if (cur == null) {
					// Here the class resolved from the fixed id becomes the next class in the
					// chain.
					cur = resolveClass((228393812376471L));
				}
			} while(true);
			// Reached only when neither pass matched; the message lists owner, return type, name
			// and parameter types.
			StringBuffer zb = new StringBuffer();
			zb.append("NoSuchMethodException in ").append(cz.getName()).append(' ').append(rt.getName()).append(' ').append(mnm).append('(');
			for (i=0; i<pclz.length; i++) {
				zb.append(pclz[i].getName());
				if (( i+1) < pclz.length) zb.append(", ");
			}
			zb.append(')');
			throw new RuntimeException(zb.toString());
		}
		return (java.lang.reflect.Method)obj;
	}

	/**
	 * Slot 1 starts as a resolved Class, so resolveClass returns it directly, and decodeIndex
	 * stops early because decodedStrings[1] is set. The other slots start as String placeholders,
	 * which mark them unresolved.
	 */
	private  static final void initDecodedStrings() {
		resolvedCache[0]="";
		resolvedCache[1]=Integer.TYPE;
		 decodedStrings[1]="java/lang/Integer";
		resolvedCache[2]="";
		resolvedCache[3]="";
		resolvedCache[4]= "";
	}

  /**
   * The first target collects all mt arguments into an Object[] and calls invokeBootstrap with
   * lookup, site, name and type bound in front. explicitCastArguments then adapts that handle's
   * Object types to mt. The invocation name becomes info, whose first character picks the handle
   * kind.
   */
  private  static final CallSite bootstrap(MethodHandles.Lookup lookup, String invocationName, MethodType mt) {

		MutableCallSite mcs = new MutableCallSite(mt);
		try {
			MethodHandle mh = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class,mt.parameterCount()),0,lookup,mcs,invocationName,mt);
			mh =MethodHandles.explicitCastArguments(mh, mt);
			mcs.setTarget(mh);
		} catch(Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("")
			.append(" : ").
			append(invocationName)
			.append(" : ")
			.append(mt.toString());
			throw new RuntimeException(sb.toString(),e);
		}
		return mcs;
	}

  /**
   * Passes null as the only argument to the delegate's getObject.
   */
  private  Object invokeDelegate(){
		return delegate.getObject(null);
	}

	/**
	 * Runs on a site's first call. The last argument must be the boxed Long id. setTarget sends
	 * later calls straight to the resolved handle, while asSpreader replays this first call with
	 * the collected arguments. Threads calling at once may both resolve, and the last setTarget
	 * stays.
	 */
	private  static final Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite mcs,String info, MethodType mt, final Object[] xArgs){

		try {
			MethodHandle mh = resolveHandle(lookup, mcs, info, mt, ((Long)xArgs[xArgs.length-1]).longValue());
			mcs.setTarget(MethodHandles.explicitCastArguments(mh,mt));
			return mh.asSpreader(Object[].class,xArgs.length).invoke(xArgs);
		} catch(Throwable e) {throw rethrowUnchecked(e);}
	}

	public MethodHandleLinker()  {
		super(LinkConfig.DEFAULT);
		// The delegate's name text is produced by lookupString through the cell-0 call site.
		this.delegate=newFieldRefOfType(lookupString(1587, 322164464725300L), true,LinkConfig.DEFAULT);
	}

	static Object getDelegateObject(MethodHandleLinker linker) {
		return linker.invokeDelegate();
	}

  // Decodes the XOR-masked entry for the index held in the top bits of the id; the key comes from the lower bits.
  private  static final int decodeIndex(long id) {

		// The slot index is the top 18 bits (id >>> 46).
		int x = (int)(id>>> (Integer.SIZE+14));

		// An already decoded slot is returned without work.
		if (decodedStrings[x] != null) {
			return x;
		}

		Object obj = resolvedCache[x];
		// A slot already holding a resolved object needs no decoding.
		if (!(obj instanceof String)) {
			return x;
		}
		long off = 64;
		// off-1 is 63, so bits 42 to 47 pick one of 64 table entries; bits 46 and 47 are shared
		// with the index.
		int ix = (int)((id >>> 42)  & off-1) ;

		int addin;

		// Cases 0 to 62 are listed; 63 reaches the default.
		switch(ix) {
			case 0 : addin =   31    ;break;
			case 1 : addin =   29    ;break;
			case 2 : addin =   23    ;break;
			case 3 : addin =   34    ;break;
			case 4 : addin =   6     ;break;
			case 5 : addin =   55    ;break;
			case 6 : addin =   10    ;break;
			case 7 : addin =   58    ;break;
			case 8 : addin =   35    ;break;
			case 9 : addin =   2     ;break;
			case 10 : addin =   37    ;break;
			case 11 : addin =   11    ;break;
			case 12 : addin =   53    ;break;
			case 13 : addin =   28    ;break;
			case 14 : addin =   7     ;break;
			case 15 : addin =   38    ;break;
			case 16 : addin =   52    ;break;
			case 17 : addin =   26    ;break;
			case 18 : addin =   48    ;break;
			case 19 : addin =   0     ;break;
			case 20 : addin =   49    ;break;
			case 21 : addin =   60    ;break;
			case 22 : addin =   33    ;break;
			case 23 : addin =   27    ;break;
			case 24 : addin =   36    ;break;
			case 25 : addin =   50    ;break;
			case 26 : addin =   22    ;break;
			case 27 : addin =   19    ;break;
			case 28 : addin =   39    ;break;
			case 29 : addin =   63    ;break;
			case 30 : addin =   57    ;break;
			case 31 : addin =   59    ;break;
			case 32 : addin =   8     ;break;
			case 33 : addin =   14    ;break;
			case 34 : addin =   43    ;break;
			case 35 : addin =   54    ;break;
			case 36 : addin =   13    ;break;
			case 37 : addin =   18    ;break;
			case 38 : addin =   24    ;break;
			case 39 : addin =   47    ;break;
			case 40 : addin =   21    ;break;
			case 41 : addin =   51    ;break;
			case 42 : addin =   42    ;break;
			case 43 : addin =   3     ;break;
			case 44 : addin =   9     ;break;
			case 45 : addin =   46    ;break;
			case 46 : addin =   45    ;break;
			case 47 : addin =   25    ;break;
			case 48 : addin =   61    ;break;
			case 49 : addin =   30    ;break;
			case 50 : addin =   17    ;break;
			case 51 : addin =   15    ;break;
			case 52 : addin =   12    ;break;
			case 53 : addin =   1     ;break;
			case 54 : addin =   32    ;break;
			case 55 : addin =   16    ;break;
			case 56 : addin =   5     ;break;
			case 57 : addin =   56    ;break;
			case 58 : addin =   44    ;break;
			case 59 : addin =   41    ;break;
			case 60 : addin =   20    ;break;
			case 61 : addin =   4     ;break;
			case 62 : addin =   62    ;break;
			default : addin =   40    ;
		};

		long multiplier = 7;
		int[] keys = new int[6];

		for (int i=0; i<keys.length; i++) {

			// Takes six 7-bit fields from bits 35-41 down to bits 0-6, each less addin modulo 128.
			// Example: field 5 with addin 31 gives 5-31=-26, plus 128 is 102.
			ix = (int)((id >>> (multiplier*(5-i)))  & 0x7f) - addin;
			if (ix < 0) ix = ix + 128;
			keys[i]=ix;
		}

		char[] xp = ((String) obj).toCharArray();
		for (int i=0; i<xp.length; i++) {
			ix = keys[i%keys.length];
			// Keys repeat every six characters; a zero key ends the loop and leaves the remaining
			// characters as stored.
			if (ix == 0) {break;}
			xp[i] = (char)(xp[i] ^ ix);
		}
		// Stored so later calls return at the early check.
		decodedStrings[x]=new String(xp);
		return x;
	}

	/**
	 * The cast to T is erased, so any Throwable, checked ones included, is thrown as it is; the
	 * return type lets callers write throw.
	 */
	private  static final  <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e)  throws T{
		throw (T) e;
	}

 	/**
 	 * Loads the decoded name with Class.forName and caches the Class. On failure only the message
 	 * text is kept.
 	 */
 	private static final  Class resolveClass(long id) {

		int idx = decodeIndex(id);

		Object obj = resolvedCache[idx];

		if (obj instanceof String) {
			try {

				Class z = Class.forName(decodedStrings[idx]);
				resolvedCache[idx] = z;
				return z;
			} catch(Exception e) {throw new RuntimeException(e.toString());}
		}
		return (Class)obj;
	}

	/**
	 * Checks methods declared on clz, then its superinterfaces depth first.
	 */
	private  static final Method findMethodRecursive(Class clz, String name, Class rt,int count, Class[] iclz) {
		Method m = findDeclaredMethod(clz,name ,rt,count,iclz);
		if (m != null) return m;

		Class[] clrs = clz.getInterfaces();

		if (clrs != null) {
			for (int i=0; i<clrs.length; i++) {
				m = findMethodRecursive(clrs[i],name,rt,count,iclz);
				if (m != null) return m;
			}
		}
		return null;
	}

 	// Entry format: owner class id, field name and field type id, separated by '\b'.
 	private static final  Field resolveField(long id) {
		// Unlike method entries, the field type id runs to the end of the entry with no trailing
		// separator.
		int idx = decodeIndex(id);

		Object obj = resolvedCache[idx];

		if (obj instanceof String) {
			String dc = decodedStrings[idx];

			int tok = dc.indexOf('\b');
			Class cz = resolveClass(Long.parseLong(dc.substring(0, tok),36));
			tok=tok+1;
			int nxt = dc.indexOf('\b',tok);

			String fld = dc.substring(tok,nxt);

			int ntok = nxt+1;
			Class ft = resolveClass(Long.parseLong(dc.substring(ntok),36));

			Field fl;

			Class cur=cz;
			// At each level: declared fields, then interfaces recursively, then the superclass.
			do {
				fl = findDeclaredField(cur,fld,ft);
				if (fl != null) {
					resolvedCache[idx]=fl;
					return fl;
				}
				Class[] clz = cur.getInterfaces();
				if (clz != null) {

					for (int i=0; i<clz.length; i++) {
						fl  = findFieldRecursive(clz[i],fld,ft);
						if (fl!=null) {
							resolvedCache[idx]=fl;
							return fl;
						}
					}
				}
				if (cur.getName().equals("java.lang.Object")) break;
				cur = cur.getSuperclass();
				if ( cur == null) {
					cur = resolveClass((228393812376471L));
				}

			} while(true);
			// Reached after java.lang.Object has been searched without a match.
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ").append(cz.getName()).append(' ').
			append(ft.getName()).append(' ').append(fld);
			throw new RuntimeException(sb.toString());
		}
		return (Field)obj;
	}

	private static final  String lookupString( int idx, long id) {
		// Cell 0 holds a call site of type (int,long)String made through bootstrapHandle. A
		// linkage failure is cached and rethrown on every later call.
		LinkCell linked = LinkCell.cells.get(0);
		if (linked == null) try {linked = LinkCell.keep(0,LinkCell.makeSite(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),null);}
		catch(LinkageError error) {linked = LinkCell.keep(0, null, error);}
		// invokeExact needs the exact (int,long)String shape, which the argument types and the
		// String cast supply.
		try {return (String)((CallSite)linked.get()).getTarget().invokeExact(idx, id);} catch(Throwable e) {throw LinkCell.passThrowable(e);}
	}

	private static final  MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle. A reflective failure becomes the matching
		// LinkageError, which get() rethrows on every call.
		LinkCell linked = LinkCell.cells.get(1);
		if (linked == null) try {linked = LinkCell.keep(1,MethodHandles.lookup().findStatic(MethodHandleLinker.class, "",bootstrapType()),null);} catch(ReflectiveOperationException error) {linked = LinkCell.keep(1, null, LinkCell.toError(error));} catch(LinkageError error) {linked = LinkCell.keep(1, null, error);}
		return (MethodHandle)linked.get();
	}

	/**
	 * The standard bootstrap shape: Lookup, name and MethodType in, CallSite out.
	 */
	private static final  MethodType bootstrapType() { return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class}); }
	private static final  MethodType stringType() { return MethodType.methodType(String.class, new Class[] {Integer.TYPE, Long.TYPE}); }

	private static final  MethodHandle invokeHandle() {
		// Cell 2 caches the handle that bootstrap wraps as each site's first target; its shape is
		// invokeType.
		LinkCell linked = LinkCell.cells.get(2);
		if (linked == null) try {linked = LinkCell.keep(2,MethodHandles.lookup().findStatic(MethodHandleLinker.class, "",invokeType()),null);} catch(ReflectiveOperationException error) {linked = LinkCell.keep(2, null, LinkCell.toError(error));} catch(LinkageError error) {linked = LinkCell.keep(2, null, error);}
		return (MethodHandle)linked.get();
	}

	private static final  MethodType invokeType() { return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class}); }

	/**
	 * Holds either a value or the linkage error to rethrow; cells has three slots, one per lazily
	 * built object.
	 */
	private static final class LinkCell {
		static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<LinkCell>(3);
		final Object value; final LinkageError error;
		LinkCell(Object value, LinkageError error) { this.value = value; this.error = error; }
		/**
		 * compareAndSet stores only into an empty cell, so the first result wins and every caller
		 * gets that stored cell, possibly another thread's.
		 */
		static LinkCell keep(int cell, Object value, LinkageError error) { LinkCell.cells.compareAndSet(cell, null, new LinkCell(value, error)); return LinkCell.cells.get(cell); }
		Object get() {if (this.error != null) throw this.error; return this.value; }
		/**
		 * Accepts only a CallSite whose target type equals args[2]. Errors pass through unchanged;
		 * any other throwable is wrapped in BootstrapMethodError.
		 */
		static Object makeSite(MethodHandle bootstrap, Object... args) { try { final Object x = bootstrap.invokeWithArguments(args); if (!(x instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)x).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return x; } catch(Error error) {throw error;} catch(Throwable thrown) {throw new BootstrapMethodError(thrown);} }
		/**
		 * Needs a bootstrap taking a Lookup first and at least two parameters; the identity handle
		 * on args[2] casts the result to that class.
		 */
		static Object makeConstant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args)); throw new BootstrapMethodError(); } catch(Error error) {throw error;} catch(Throwable thrown) {throw new BootstrapMethodError(thrown);} }
		/**
		 * Maps the reflective exception to the LinkageError subtype matching its kind, keeping its
		 * cause, or the exception itself if it has none.
		 */
		static LinkageError toError(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause(); LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage()); if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage()); if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage()); error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error; }
		static <T extends Throwable> RuntimeException passThrowable(Throwable thrown) throws T { throw (T)thrown; }
	}
}
