/*
 * Resolves classes, fields and methods at run time from packed long keys and links them into call
 * sites, alongside one UI action that sets up a progress module. A key selects a slot in two
 * parallel static tables: the slot's text in resolved is decoded once into names, parsed into a
 * class key, a member name and type keys, and then replaced in resolved by the Class, Field or
 * Method found, so later lookups hit the cache. linkSite builds a MutableCallSite whose first call
 * goes through linkCall, which resolves the real handle and rebinds the site to it. Linkage holds
 * each one-time bootstrap result in a shared atomic slot.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * execute is the only instance behaviour; every resolution helper is static and shares the two
 * class-wide tables.
 */
class CallSiteLinker14 implements Paintable {

	/**
	 * Component whose Listener2 wrapper is switched on during execute.
	 */
	final Listener2 owner;

	/**
	 * Per-slot cache that starts with a String, or an already loaded Class, and is overwritten
	 * with the resolved Class, Field or Method on the first successful lookup; its length allows
	 * slots 0 to 4 only.
	 */
	private static final Object [] resolved = new Object[5];
	/**
	 * Decoded text per slot, filled lazily by decryptName; a non-null entry means the slot has
	 * already been decoded and is never decoded again.
	 */
	private static final String [] names    = new String[5];

	/**
	 * Returns the first method declared directly on clz (any access, nothing inherited) whose name
	 * matches and whose return and parameter types are the identical Class objects, so a subtype
	 * never matches; returns null when nothing matches, and fp must hold at least nfp entries.
	 */
	private static Method findMethod (Class clz,
										String name,
										Class rtype,
										int nfp,
										Class [] fp) 
	{
		Method [] m = clz.getDeclaredMethods();
		for (Method mz : m) {
			if (! mz.getName().equals(name)) continue;
			if (mz.getReturnType() != rtype) continue;
			Class [] fc = mz.getParameterTypes();
			if (fc.length != nfp) continue;
			boolean match = true;
			for (int i = 0; i < nfp; i++) {
				if (fc[i] != fp[i]) {
					match = false;
					break;
				}
			}
			if (match) return mz;
		}
		return null;
	}

	@Override
	public void	
	execute () 
	{
		// Nothing happens when no ProgressAnimator module is available.
		ProgressAnimator rt = ModuleOverlay.getModule(ProgressAnimator.class);
		if (rt == null) return;

		// The label and message text come from indexed lookups through lazily linked call sites.
		rt.setLabel(decryptString(3433,289003495134541L));

		rt.reset();

		String msg = decryptText(3434,289003495134541L);
		TextLabel9 label = new TextLabel9(msg);
		rt.addComponent(label, new Object[0]);

		Listener2.of(owner).setEnabled(true);

		rt.setEnabled(true);
		rt.register();

		rt.setWidth(rt.getWidth());
		rt.setState(1);
		rt.layout();
	}

	// The first character of the name selects the kind of handle: field access or method invocation.
	private static MethodHandle resolveHandle (Lookup caller,
													MutableCallSite site,
													String name,
													MethodType type,
													long maj)
	{
		Field f = null;
		Method ref = null;
		// 'ª' gives an instance getter, 'i' an instance setter, 'Ä' a static getter and 'B' a
		// static setter; any other first character resolves a method, where 'ú' gives a virtual
		// handle, 'ã' a static one and anything else a special handle with the declaring class as
		// caller. An empty name throws here, outside the try.
		char k1 = name.charAt(0);
		MethodHandle mh = null;
		try {
			if (k1 == 'ª' ||
				k1 == 'i' ||
				k1 == 'Ä' ||
				k1 == 'B' ) {

				f = resolveField(maj);
				Class clz = f.getDeclaringClass();
				String fn = f.getName();
				Class ft  = f.getType();

				if (k1 == 'ª')
					mh = caller.findGetter(clz,fn,ft);
				else if (k1 == 'i')
					mh = caller.findSetter(clz,fn,ft);
				else if (k1 == 'Ä')
					mh = caller.findStaticGetter(clz,fn,ft);
				else if (k1 == 'B')
					mh = caller.findStaticSetter(clz,fn,ft);
			} else {

				ref = resolveMethod(maj);
				Class clz = ref.getDeclaringClass();
				String fn = ref.getName();
				Class rt  = ref.getReturnType();
				Class [] pt = ref.getParameterTypes();
				MethodType mt = MethodType.methodType(rt,pt);
				if (k1 == 'ú')
					mh = caller.findVirtual(clz,fn,mt);
				else if (k1 == 'ã')
					mh = caller.findStatic(clz,fn,mt);
				else
					mh = caller.findSpecial(clz,fn,mt,clz);
			}
			// The site's type carries the packed key as its last long argument, and dropping a
			// long at that position lets the handle accept and ignore it: a getter (Foo)int
			// becomes (Foo,long)int for a site typed (Foo,long)int.
			mh = MethodHandles.dropArguments(
								mh,type.parameterCount()-1,long.class);
		} catch (Exception ex) {
			// Every failure, including access errors from the lookup, is rethrown unchecked with
			// the member resolved so far, or " null " if resolution itself failed.
			StringBuilder sb = new StringBuilder();
			sb.append(ex.getClass().getName());
			sb.append(" : ");
			String sf = " null ";
			if (f != null) sf = f.toString();
			else if (ref != null) sf = ref.toString();
			sb.append(sf);
			sb.append(" : ");
			sb.append(ex.toString());
			throw new RuntimeException(sb.toString());
		}
		return mh;
	}

	// Decodes the table entry whose index is held in the top bits of the key,
	// XOR-ing it with six 7-bit values taken from the key.
	private static int decryptName (long keys) {
		// Bits 46 and up select the slot, bits 42 to 47 pick an offset from the switch below, and
		// bits 0 to 41 hold six 7-bit values.
		int index = (int)(keys >>> 46);
		String name = names[index];
		// If the slot is already decoded, or holds a resolved object instead of text, the index is
		// returned unchanged so callers read the cache.
		if (name != null) return index;
		Object value = resolved[index];
		if (! (value instanceof String)) return index;

		int xord = 0;
		int val = (int)((keys >>> 42) & 0x3f);
		switch (val) {
			case 0: xord = 48;
				break;
			case 1: xord = 3;
				break;
			case 2: xord = 10;
				break;
			case 3: xord = 47;
				break;
			case 4: xord = 36;
				break;
			case 5: xord = 61;
				break;
			case 6: xord = 38;
				break;
			case 7: xord = 17;
				break;
			case 8: xord = 56;
				break;
			case 9: xord = 5;
				break;
			case 10: xord = 22;
				break;
			case 11: xord = 44;
				break;
			case 12: xord = 25;
				break;
			case 13: xord = 4;
				break;
			case 14: xord = 55;
				break;
			case 15: xord = 8;
				break;
			case 16: xord = 6;
				break;
			case 17: xord = 16;
				break;
			case 18: xord = 30;
				break;
			case 19: xord = 26;
				break;
			case 20: xord = 27;
				break;
			case 21: xord = 50;
				break;
			case 22: xord = 18;
				break;
			case 23: xord = 35;
				break;
			case 24: xord = 21;
				break;
			case 25: xord = 11;
				break;
			case 26: xord = 0;
				break;
			case 27: xord = 51;
				break;
			case 28: xord = 23;
				break;
			case 29: xord = 49;
				break;
			case 30: xord = 41;
				break;
			case 31: xord = 46;
				break;
			case 32: xord = 43;
				break;
			case 33: xord = 14;
				break;
			case 34: xord = 54;
				break;
			case 35: xord = 60;
				break;
			case 36: xord = 12;
				break;
			case 37: xord = 40;
				break;
			case 38: xord = 32;
				break;
			case 39: xord = 19;
				break;
			case 40: xord = 2;
				break;
			case 41: xord = 37;
				break;
			case 42: xord = 53;
				break;
			case 43: xord = 28;
				break;
			case 44: xord = 62;
				break;
			case 45: xord = 24;
				break;
			case 46: xord = 13;
				break;
			case 47: xord = 1;
				break;
			case 48: xord = 33;
				break;
			case 49: xord = 7;
				break;
			case 50: xord = 34;
				break;
			case 51: xord = 58;
				break;
			case 52: xord = 52;
				break;
			case 53: xord = 31;
				break;
			case 54: xord = 42;
				break;
			case 55: xord = 29;
				break;
			case 56: xord = 57;
				break;
			case 57: xord = 20;
				break;
			case 58: xord = 39;
				break;
			case 59: xord = 9;
				break;
			case 60: xord = 63;
				break;
			case 61: xord = 15;
				break;
			case 62: xord = 59;
				break;
			default: xord = 45;
				break;
		}

		int [] xb = new int[6];
		for (int i = 0; i < 6; i++) {
			// Value i comes from bits 7*(5-i) upward, so i=0 uses bits 35 to 41 and i=5 uses bits
			// 0 to 6; each value is reduced by the offset modulo 128, so 10 with offset 48 gives
			// 10-48+128 = 90.
			int jx = 7*(5 - i);
			long val1 = (keys >>> jx) & 0x7fl;
			int val2 = (int)val1 - xord;
			if (val2 < 0) val2 += 128;
			xb[i] = val2;
		}
		char [] chars = ((String) value).toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int xz = xb[i%xb.length];
			// The six values repeat over the text, and a zero value ends the pass, leaving that
			// character and all later ones as they were.
			if (xz == 0) break;
			chars[i] = (char)(chars[i] ^ xz);
		}
		names[index] = new String(chars);
		return index;
	}

	private static Field resolveField (long keys) {
		int index = decryptName(keys);
		Field f = null;
		Object name = resolved[index];
		if (! (name instanceof String)) {
			return (Field) name;
		}
		// The text has three parts split by backspace characters: a base-36 class key, the field
		// name, and a base-36 field-type key that runs to the end; each key is resolved through
		// resolveClass.
		name = names[index];
		int ks = ((String) name).indexOf('\b');
		String sx = ((String) name).substring(0,ks);
		long kr = Long.parseLong(sx,Character.MAX_RADIX);
		Class clz = resolveClass(kr);
		int ko = ks+1;
		int kz = ((String) name).indexOf('\b',ko);
		sx = ((String) name).substring(ko,kz);
		String fn = sx;
		ko = kz+1;
		sx = ((String) name).substring(ko);
		kr = Long.parseLong(sx,Character.MAX_RADIX);
		Class ft = resolveClass(kr);
		Class root = clz;
		boolean dfail = false;
		// For each class the search checks its declared fields, then its interfaces depth-first,
		// then moves to its superclass; reaching java.lang.Object without a match leads to the
		// error below.
		while (true) {
			f = findDeclaredField(root,fn,ft);
			if (f != null) break;
			Class [] inc = root.getInterfaces();
			if (inc != null) {
				for (int k = 0; k < inc.length; k++) {
					f = findFieldInHierarchy(inc[k],fn,ft);
					if (f != null) break;
				}
				if (f != null) break;
			}
			if (root.getName().equals("java.lang.Object")) {
				dfail = true;
				break;
			}
			root = root.getSuperclass();
			if (root == null) {
				root = resolveClass(274019460658909L);
			}
		}
		if (dfail) {
			StringBuffer sb = new StringBuffer();
			sb.append("NoSuchFieldException in ");
			sb.append(clz.getName());
			sb.append(" ");
			sb.append(ft.getName());
			sb.append(" ");
			sb.append(fn);
			throw new RuntimeException(sb.toString());
		}
		// Caching the Field in place of the text makes later calls return at the instanceof check.
		resolved[index] = f;
		return f;
	}

	/**
	 * Depth-first walk through an interface and its superinterfaces for a declared field of
	 * exactly type ft; returns the first hit or null.
	 */
	private static Field findFieldInHierarchy (Class clz,
												String name,
												Class ft)
	{
		Field f = findDeclaredField(clz,name,ft);
		if (f != null) return f;
		Class [] inc = clz.getInterfaces();
		if (inc != null) {
			for (int k = 0; k < inc.length; k++) {
				Field fi = findFieldInHierarchy(inc[k],name,ft);
				if (fi != null) return fi;
			}
		}
		return null;
	}

	/**
	 * The same depth-first interface walk for methods, using findMethod's exact matching.
	 */
	private static Method findMethodInHierarchy (Class clz,
													String name,
													Class rtype,
													int nfp,
													Class [] fp)
	{
		Method m = findMethod(clz,name,rtype,nfp,fp);
		if (m != null) return m;
		Class [] inc = clz.getInterfaces();
		if (inc != null) {
			for (int k = 0; k < inc.length; k++) {
				Method mi = findMethodInHierarchy(inc[k],name,rtype,nfp,fp);
				if (mi != null) return mi;
			}
		}
		return null;
	}

	private static Method resolveMethod (long keys) {
		int index = decryptName(keys);
		Object name = resolved[index];
		if (! (name instanceof String)) {
			return (Method) name;
		}
		// The text is a class key, the method name, then type keys each followed by a separator,
		// the last being the return type; keys A, B and R give count 3, nfp 2, parameters A and B
		// and return type R.
		String sig = names[index];
		int ks = sig.indexOf('\b');
		Class clz = resolveClass(Long.parseLong(sig.substring(0,ks),Character.MAX_RADIX));
		int ko = ks+1;
		int kz = sig.indexOf('\b',ko);
		String fn = sig.substring(ko,kz);
		int count = -1;
		int pos = kz;
		// Counts the separators after the name, which equals the number of type keys because each
		// key ends with one.
		do {
			count++;
			pos++;
		} while ((pos = sig.indexOf('\b',pos)) > -1);
		int nfp = count - 1;
		Class [] fp = new Class[nfp];
		// the last listed type is the return type, the ones before it the parameter types
		Class rtype = null;
		int start = kz+1;
		for (int i = 0; i < count; i++) {
			int end = sig.indexOf('\b',start);
			rtype = resolveClass(Long.parseLong(sig.substring(start,end),Character.MAX_RADIX));
			if (i < nfp) fp[i] = rtype;
			start = end+1;
		}
		// The whole superclass chain is searched for a declared method before any interface is
		// tried, so a class method wins over an interface method with the same signature.
		Class root = clz;
		while (true) {
			Method m = findMethod(root,fn,rtype,nfp,fp);
			if (m != null) {
				resolved[index] = m;
				return m;
			}
			if (root.getName().equals("java.lang.Object")) break;
			if ((root = root.getSuperclass()) == null) {
				resolveClass(274019460658909L);
				break;
			}
		}
		// The second pass walks the interfaces of each class in the chain depth-first, up to
		// java.lang.Object.
		Class iroot = clz;
		while (true) {
			Class [] inc = iroot.getInterfaces();
			if (inc != null) {
				for (int k = 0; k < inc.length; k++) {
					Method m = findMethodInHierarchy(inc[k],fn,rtype,nfp,fp);
					if (m != null) {
						resolved[index] = m;
						return m;
					}
				}
			}
			if (iroot.getName().equals("java.lang.Object")) break;
			if ((iroot = iroot.getSuperclass()) == null) {
				iroot = resolveClass(274019460658909L);
			}
		}
		StringBuffer sb = new StringBuffer();
		sb.append("NoSuchMethodException in ");
		sb.append(clz.getName());
		sb.append(' ');
		sb.append(rtype.getName());
		sb.append(' ');
		sb.append(fn);
		sb.append('(');
		int p = 0;
		while (p < nfp) {
			sb.append(fp[p].getName());
			if (++p < nfp) sb.append(", ");
		}
		sb.append(')');
		throw new RuntimeException(sb.toString());
	}

	CallSiteLinker14 (Listener2 cv) {
		this.owner = cv;
	}

	/**
	 * A String in the slot means the class is not loaded yet: names[index] goes to Class.forName,
	 * the Class is cached, and a load failure is rethrown unchecked as its text; slot 1 is preset
	 * to int.class, which Class.forName cannot load.
	 */
	private static Class resolveClass (long keys) {
		int index = decryptName(keys);
		Class clz = null;
		Object name = resolved[index];
		try {
			if (name instanceof String) {
				clz = Class.forName(names[index]);
				resolved[index] = clz;
				return clz;
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
		return (Class) name;
	}

	/**
	 * Matches a field declared directly on clz by name and exact type, ignoring inherited fields;
	 * returns null when none matches.
	 */
	private static Field findDeclaredField (Class clz,
												String name,
												Class ft)
	{
		Field [] fa = clz.getDeclaredFields();
		for (Field f : fa) {
			if (f.getName().equals(name) &&
				f.getType() == ft) return f;
		}
		return null;
	}

	static {	
		initTables();
	}

	/**
	 * Slots 0, 2, 3 and 4 start as String entries, which marks them unresolved; slot 1 is
	 * pre-resolved with its name filled in, so decryptName skips it.
	 */
	private static void initTables () {
		Object [] rs = resolved;
		rs[0] = "";
		rs[1] = int.class;
		names[1] = "java/lang/Integer";
		rs[2] = "";
		rs[3] = "";
		rs[4] = "";
	}

	/**
	 * Finds this class's static bootstrap method of type (Lookup, String, MethodType)CallSite once
	 * and keeps it in slot 1; a lookup failure is stored as a LinkageError that get() rethrows on
	 * every later call.
	 */
	private static MethodHandle bootstrapHandle() {
		MethodHandle mh;
		Linkage zz = (Linkage) Linkage.cells.get(1);
		if (zz == null) {
			try {
				Lookup lk = MethodHandles.lookup();
				MethodType mt = null;
				mt = bootstrapType();
				mh = lk.findStatic(CallSiteLinker14.class, "", mt);
				zz = Linkage.retain(1,mh,null);
			} catch (ReflectiveOperationException px) {
				zz = Linkage.retain(1,null,Linkage.toLinkageError(px));
			} catch (LinkageError lk) {
				zz = Linkage.retain(1,null,lk);
			}
		}
		mh = (MethodHandle) zz.get();
		return mh;
	}

	private static MethodType bootstrapType () {
		Class ecs = MethodHandles.Lookup.class;
		Class scs = String.class;
		Class mcs = MethodType.class;
		Class [] pas = new Class [] { ecs, scs, mcs };
		MethodType mt = MethodType.methodType(CallSite.class, pas);
		return mt;
	}

	/**
	 * Every text call site must have this (int,long)String type: createSite rejects a site whose
	 * target type differs, and invokeExact in the callers depends on it.
	 */
	private static MethodType decryptType () {
		Class ics = int.class;
		Class ics2 = long.class;
		Class scs = String.class;
		Class [] pas = new Class [] { ics, ics2 };
		MethodType mt = MethodType.methodType(scs, pas);
		return mt;
	}

	/**
	 * Links slot 0's call site on first use, then invokes its target with the index and key;
	 * exceptions from the target pass through unwrapped. Concurrent first calls may each build a
	 * site, but only the first one stored is used.
	 */
	private static String decryptString (int ndx, long ks) {
		Linkage zz = (Linkage) Linkage.cells.get(0);
		if (zz == null) {
			try {
				MethodHandle mh = bootstrapHandle();
				Lookup lookup = MethodHandles.lookup();
				String z = "";
				Lookup lk = lookup;
				Object [] args = new Object [] { lk, z, decryptType() };
				Object sx = Linkage.createSite(mh, args);
				zz = Linkage.retain(0,sx,null);
			} catch (LinkageError lk) {
				zz = Linkage.retain(0,null,lk);
			}
		}
		CallSite site = (CallSite) zz.get();
		try {
		    return (String) site.getTarget().invokeExact(ndx,ks);
		} catch (Throwable t) {
		    throw Linkage.passThrowable(t);
		}
	}

	/**
	 * Same as decryptString but with its own site in slot 2, so the two never share a target.
	 */
	private static String decryptText (int ndx, long ks) {
		Linkage zz = (Linkage) Linkage.cells.get(2);
		if (zz == null) {
			try {
				MethodHandle mh = bootstrapHandle();
				Lookup lookup = MethodHandles.lookup();
				String z = "";
				Lookup lk = lookup;
				Object [] args = new Object [] { lk, z, decryptType() };
				Object sx = Linkage.createSite(mh, args);
				zz = Linkage.retain(2,sx,null);
			} catch (LinkageError lk) {
				zz = Linkage.retain(2,null,lk);
			}
		}
		CallSite site = (CallSite) zz.get();
		try {
		    return (String) site.getTarget().invokeExact(ndx,ks);
		} catch (Throwable t) {
		    throw Linkage.passThrowable(t);
		}
	}

	/**
	 * Slot 3 counterpart of bootstrapHandle, for the (Lookup, MutableCallSite, String, MethodType,
	 * Object[])Object method that performs the first link.
	 */
	private static MethodHandle linkBootstrapHandle() {
		MethodHandle mh;
		Linkage zz = (Linkage) Linkage.cells.get(3);
		if (zz == null) {
			try {
				Lookup lk = MethodHandles.lookup();
				MethodType mt = null;
				mt = linkType();
				mh = lk.findStatic(CallSiteLinker14.class, "", mt);
				zz = Linkage.retain(3,mh,null);
			} catch (ReflectiveOperationException px) {
				zz = Linkage.retain(3,null,Linkage.toLinkageError(px));
			} catch (LinkageError lk) {
				zz = Linkage.retain(3,null,lk);
			}
		}
		mh = (MethodHandle) zz.get();
		return mh;
	}

	private static MethodType linkType () {
		Class [] pas = new Class [] { MethodHandles.Lookup.class, MutableCallSite.class, String.class,
										MethodType.class, Object[].class };
		MethodType mt = MethodType.methodType(Object.class, pas);
		return mt;
	}

	/**
	 * The initial target collects all the site's arguments into an Object[], binds caller, site,
	 * name and type in front, and is cast to the site's type, so the site's first invocation
	 * reaches the bootstrap method with the raw arguments.
	 */
	private static CallSite linkSite (Lookup caller, String name, MethodType type) {
		MutableCallSite site = new MutableCallSite(type);
		try {
			MethodHandle bh = linkBootstrapHandle();
			int nfp = type.parameterCount();
			bh = bh.asCollector(Object[].class,nfp);
			bh = MethodHandles.insertArguments(bh,0,caller,site,name,type);
			bh = MethodHandles.explicitCastArguments(bh,type);
			site.setTarget(bh);
		} catch (Exception ex) {
			StringBuilder sb = new StringBuilder();
			sb.append("");
			sb.append(" : ");
			sb.append(name);
			sb.append(" : ");
			sb.append(type.toString());
			throw new RuntimeException(sb.toString(),ex);
		}
		return site;
	}

	/**
	 * Runs on a site's first call: the last argument is the packed key, the resolved handle
	 * replaces the site's target so later calls skip this method, and the current call is finished
	 * by spreading all arguments, key included, into that handle.
	 */
	private static Object linkCall (MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object [] args) {
		Object [] values = args;
		MethodHandle mh = null;
		try {
			String m = name;
			long key = ((Long)values[values.length-1]).longValue();
			mh = resolveHandle(lookup,site,m,type,key);
			site.setTarget(MethodHandles.explicitCastArguments(mh,type));
			int xp = values.length;
			Object r = mh.asSpreader(Object[].class,xp).invoke(values);
			return r;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Throws e unchanged even when it is checked, because T is inferred as unchecked at the call;
	 * the RuntimeException return type lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T)e;
	}

	/**
	 * Returns its argument unchanged.
	 */
	private static GameException passThrough (GameException ex) {
		return ex;
	}

	/**
	 * Four one-time slots shared by all threads: 0 and 2 hold text call sites, 1 and 3 hold
	 * bootstrap handles.
	 */
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage (Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first Linkage stored in a slot survives; a thread that loses the race drops its
		 * own and returns the winner's, so all callers see one value or one error.
		 */
		static Linkage retain (int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A recorded failure is thrown again on every access instead of retrying.
		 */
		Object get () {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Accepts the bootstrap result only if it is a CallSite whose target type equals
		 * arguments[2]; Errors propagate unchanged and any other throwable becomes a
		 * BootstrapMethodError.
		 */
		static Object createSite (MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (! (made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (! ((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error ur) {
				throw ur;
			} catch (Throwable tr) {
				throw new BootstrapMethodError(tr);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters and Lookup first, invokes it, and
		 * passes the result through an identity handle for the class in arguments[2], so a result
		 * of the wrong type fails there.
		 */
		static Object createConstant (MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error ur) {
				throw ur;
			} catch (Throwable tr) {
				throw new BootstrapMethodError(tr);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError subtype, falling back to
		 * IncompatibleClassChangeError; an existing LinkageError cause is returned as is,
		 * otherwise the new error's cause is the original cause or the exception itself.
		 */
		static LinkageError toLinkageError (ReflectiveOperationException thrown) {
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
		 * The same unchecked rethrow as rethrow, used for failures from site targets.
		 */
		static <T extends Throwable> RuntimeException passThrowable (Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
