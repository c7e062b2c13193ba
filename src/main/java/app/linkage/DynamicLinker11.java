/*
 * Resolves reflective fields and methods from encoded long keys and binds them, on first use, as
 * method handles behind mutable call sites. decodeEntry turns the text held in a cache22 slot into
 * plain text in strings. resolveMethod71, resolveField71 and loadClass parse that text and
 * overwrite the slot with the resolved Method, Field or Class, so later lookups return the cached
 * object. bootstrap23 gives each call site a first target that boxes its arguments into a handle
 * typed like invokeBootstrap13, which builds the real handle through createHandle, retargets the
 * site and runs the first call. Linkage keeps lazily linked handles, or the error from linking
 * them, in three atomic cells shared by callSiteFor, bootstrapHandle and invokerBootstrap.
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

public class DynamicLinker11 extends DynamicLinker5
{

    /**
     * Per-slot cache: holds pending text or a class object, and is replaced by the resolved Class,
     * Method or Field once a lookup succeeds; an instanceof String test tells pending slots from
     * resolved ones.
     */
    private static final Object[] cache22;
    /**
     * Decoded text for each cache22 slot, filled by decodeEntry; a non-null entry makes
     * decodeEntry return at once, so a decoded slot is not decoded again.
     */
    private static final String[] strings;

    static {
        // Both arrays have five slots, so every key reaching decodeEntry must carry an index from
        // 0 to 4 in its top bits.
        cache22 = new Object[5];
        strings = new String[5];
        // Must run after both arrays are allocated, since initTable writes into them.
        initTable();
    }

    /**
     * Built for each instance from the String that callSiteFor returns; as an instance field
     * initializer it runs only after the superclass constructor returns.
     */
    private MethodInvoker helper = newVarargsFieldRef(callSiteFor(3923, 344518837716680L), true, Settings3.defaultOwner, new Class[0]);

    // The top bits of the key select the table slot; the rest derive the XOR mask for its string.
    private static int decodeEntry(long key) {
        // The unsigned shift leaves the top 18 bits as the slot index; the selector read below
        // from bits 42 to 47 overlaps its lowest two bits.
        int index = (int)(key >>> 46);
        // Already decoded: reuse the text without touching cache22.
        if (strings[index] != null) return index; else {
            Object value = cache22[index];
            // A slot already holding a resolved Class, Method or Field has nothing to decode.
            if (!(value instanceof String)) return index; else {
                // Default shift, kept when the 6-bit selector below is 63, the only value without
                // a case.
                int shift = 28;
 
                // Maps the 6-bit selector to a shift between 0 and 63, later subtracted from each
                // 7-bit mask value.
                switch ((int)(key >>> 42 & 0x3fL)) { 
                    case   0: shift =  25; break;
                    case   1: shift =  17; break;
                    case   2: shift =  19; break;
                    case   3: shift =  29; break;
                    case   4: shift =  57; break;
                    case   5: shift =  60; break;
                    case   6: shift =  11; break;
                    case   7: shift =  31; break;
                    case   8: shift =   8; break;
                    case   9: shift =   7; break;
                    case  10: shift =  20; break;
                    case  11: shift =  13; break;
                    case  12: shift =  49; break;
                    case  13: shift =  37; break;
                    case  14: shift =   9; break;
                    case  15: shift =  62; break;
                    case  16: shift =  44; break;
                    case  17: shift =  48; break;
                    case  18: shift =   6; break;
                    case  19: shift =   5; break;
                    case  20: shift =  43; break;
                    case  21: shift =  16; break;
                    case  22: shift =  61; break;
                    case  23: shift =  35; break;
                    case  24: shift =  47; break;
                    case  25: shift =   4; break;
                    case  26: shift =  34; break;
                    case  27: shift =  41; break;
                    case  28: shift =  10; break;
                    case  29: shift =  24; break;
                    case  30: shift =   3; break;
                    case  31: shift =  15; break;
                    case  32: shift =  46; break;
                    case  33: shift =  22; break;
                    case  34: shift =  32; break;
                    case  35: shift =   0; break;
                    case  36: shift =  40; break;
                    case  37: shift =  38; break;
                    case  38: shift =  51; break;
                    case  39: shift =  26; break;
                    case  40: shift =  54; break;
                    case  41: shift =  33; break;
                    case  42: shift =  42; break;
                    case  43: shift =  12; break;
                    case  44: shift =  21; break;
                    case  45: shift =  39; break;
                    case  46: shift =  45; break;
                    case  47: shift =   2; break;
                    case  48: shift =  27; break;
                    case  49: shift =  63; break;
                    case  50: shift =  30; break;
                    case  51: shift =  14; break;
                    case  52: shift =  23; break;
                    case  53: shift =  18; break;
                    case  54: shift =  36; break;
                    case  55: shift =  55; break;
                    case  56: shift =  56; break;
                    case  57: shift =  52; break;
                    case  58: shift =   1; break;
                    case  59: shift =  50; break;
                    case  60: shift =  53; break;
                    case  61: shift =  58; break;
                    case  62: shift =  59; break;
                }
                // Six 7-bit mask values come from the low 42 bits: j = 0 reads bits 35 to 41 and j
                // = 5 reads bits 0 to 6.
                int[] keys = new int[6];
                for (int j = 0; j < 6; j++){
                    int i = (int)(key >>> 7 * (5 - j) & 0x7fL);
                    // Subtraction modulo 128: a field of 5 with a shift of 9 gives -4, then 124.
                    // One correction suffices because the shift never exceeds 63.
                    if ((i -= shift) < 0) i += 128;
                        keys[j] = i;
                }
                // Works on a copy of the characters, so the String in cache22 stays in place for
                // the instanceof tests in loadClass and the resolvers.
                char[] chars = ((String)value).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    // Mask values repeat every six characters: the seventh character (j = 6) uses
                    // keys[0] again.
                    int i = keys[j % keys.length];
                    // A zero mask value ends the loop, leaving that character and every later one
                    // unchanged.
                    if (i == 0) break;
                    chars[j] ^= i;
                }
                // Storing the text here is what makes the early return above hit on later calls.
                strings[index] = new String(chars);
                return index;
            }
        }
    }

    private static void initTable() {
        cache22[0] = "";
        // Slot 1 holds the primitive int class rather than a String, so loadClass returns it
        // directly; its strings entry only makes decodeEntry return early.
        cache22[1] = Integer.TYPE;
        strings[1] = "java/lang/Integer";
        cache22[2] = "";
        cache22[3] = "";
        cache22[4] = "";
    }

    /**
     * Resolves a Method from text laid out as owner key, name, each parameter type key and finally
     * the return type key, every type key followed by a backspace, with class keys in base 36
     * resolved through loadClass. For A\bm\bB\bC\b the count below is 2, B is the single parameter
     * and C the return type. The found Method replaces the text in cache22, so later calls take
     * the final else branch.
     */
    private static Method resolveMethod71(long key) {
        int index = decodeEntry(key);
        Object value = cache22[index];
        if (value instanceof String) {
            String master = strings[index];
            int msterlength = master.indexOf('\b');
            Class cls = loadClass(Long.parseLong(master.substring(0, msterlength), 36));
            int msterpos = msterlength + 1;
            msterlength = master.indexOf('\b', msterpos);
            String name = master.substring(msterpos, msterlength);
            // Counts the separators after the one closing the name; each closes one type key, so
            // the count is parameters plus return type. Starting at -1 offsets the first pass of
            // the do loop.
            int paramCount = -1;
            msterpos = msterlength;
            do {
                paramCount++;
                msterpos++;
            } while ((msterpos = master.indexOf('\b', msterpos)) > -1);
            int transparamCount, paramsAvail = paramCount - 1;
            transparamCount = paramsAvail;
            Class paramClasses[] = new Class[paramsAvail];
            msterpos = msterlength + 1;
            Class returnClass = null;
            // Loads every type key in order; the last stays in returnClass, and only the first
            // paramsAvail are stored as parameters.
            for (int i = 0; i < paramCount; i++) {
                msterlength = master.indexOf('\b', msterpos);
                returnClass = loadClass(Long.parseLong(master.substring(msterpos, msterlength), 36));
                if (i < paramsAvail) paramClasses[i] = returnClass;
                msterpos = msterlength + 1;
            } 
            // First pass: methods declared by the owner and then by each superclass, ending after
            // java.lang.Object.
            Class current = cls;
            do {
                Method method2 = matchMethod(current, name, returnClass, transparamCount, paramClasses);
                if (method2 != null) {
                    cache22[index] = method2;
                    return method2;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitives, which ends this pass.
                if (current == null) {
                    loadClass(279422649882068L);
                    break;
                }
            } while (true);
            // Second pass: for the owner and each superclass, search their interfaces depth first;
            // the first match wins.
            current = cls;
            Class[] interfaces;
            do {
                interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = findMethodInHierarchy(interfaces[i], name, returnClass, transparamCount, paramClasses);
                        if (method != null) {
                            cache22[index] = method;
                            return method;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                current = current.getSuperclass();
                // Instead of ending, this pass continues from the class loaded for this fixed key.
                if (current == null) {
                    current = loadClass(279422649882068L);
                }
            } while (true);
            // Neither pass matched: the message names owner, return type, method name and
            // parameter types.
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnClass.getName()).append(' ').append(name).append('(');
            int i = 0;
            while (i < transparamCount) {
                buffer.append(paramClasses[i].getName());
                if (++i < transparamCount) buffer.append(", ");
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        } else return (Method)value;
    }

    /**
     * Resolves a Field from text laid out as owner key, name and type key separated by backspaces,
     * the type key running to the end of the text. Each class in the chain is checked for a
     * declared field, then its interfaces, then its superclass. The found Field replaces the text
     * in cache22.
     */
    private static Field resolveField71(long key) {
        int index = decodeEntry(key);
        Object value = cache22[index];
        if (value instanceof String) {
            String master = strings[index];
            int msterlength = master.indexOf('\b');
            Class cls = loadClass(Long.parseLong(master.substring(0, msterlength), 36));
            int msterpos = msterlength + 1;
            msterlength = master.indexOf('\b', msterpos);
            String name = master.substring(msterpos, msterlength);
            msterpos = msterlength + 1;
            Class type = loadClass(Long.parseLong(master.substring(msterpos), 36));
            Class current = cls;
            do {
                Field field = matchField(current, name, type);
                if (field != null) {
                    cache22[index] = field;
                    return field;
                }
                Class interfaces[] = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        field = findFieldInHierarchy(interfaces[i], name, type);
                        if (field != null) {
                            cache22[index] = field;
                            return field;
                        }
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                current = current.getSuperclass();
                if (current == null) current = loadClass(279422649882068L);
            } while (true);
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(buffer.toString());
        } else return (Field)value;
    }

    /**
     * Creates the call site unlinked: its first target takes the site's own argument types, boxes
     * them into an Object[] and passes that, with lookup, site, name and type, to the
     * invokerBootstrap handle.
     */
    private static CallSite bootstrap23(Lookup lookup, String name, MethodType type) {
        MutableCallSite callsite = new MutableCallSite(type);
        try {
            // asCollector turns the trailing Object[] into parameterCount() Object parameters and
            // insertArguments binds the four leading ones, so for a site of type (String,long)void
            // the handle becomes (Object,Object)Object.
            MethodHandle bsm = MethodHandles.insertArguments(invokerBootstrap().asCollector(Object[].class, type.parameterCount()), 0, lookup, callsite, name, type);
            // Casts parameters and return back to the site's declared type, boxing primitives such
            // as the long key; setTarget needs the exact type.
            bsm = MethodHandles.explicitCastArguments(bsm, type);
            callsite.setTarget(bsm);
            return callsite;
        } catch (Exception e) {
            // Only Exception is caught, so a LinkageError from invokerBootstrap passes through
            // unwrapped.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Runs on the first call through a site linked by bootstrap23; the last argument must be the
     * boxed long key.
     */
    private static Object invokeBootstrap13(Lookup lookup, MutableCallSite callsite, String desc, MethodType  type, Object[] args) {
        try {
            MethodHandle handle = createHandle(lookup, callsite, desc, type, ((Long)args[args.length - 1]).longValue());
            // Later calls go straight to the resolved handle instead of coming back here.
            callsite.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call still needs its result, so the resolved handle is applied to the
            // collected arguments spread back out.
            return handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable e) {
            // Rethrows the original throwable unwrapped; the throw keyword only satisfies the
            // compiler, since rethrowUnchecked never returns.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Depth-first search of an interface and its superinterfaces for a declared field with this
     * exact name and type; returns the first match or null.
     */
    private static Field findFieldInHierarchy(Class cls, String name, Class type) {
        Field field;
        if ((field = matchField(cls, name, type)) != null) return field;
        Class[] interfaces = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                if ((field = findFieldInHierarchy(interfaces[i], name, type)) != null) return field;
            }
        }
        return null;
    }

    public DynamicLinker11() {
        super(Settings3.defaultConfig);
    }

    /**
     * Only fields declared by cls itself are checked, and the type must be the identical Class
     * object.
     */
    private static Field matchField(Class cls, String name, Class type) {
        for (Field field : cls.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) return field;
        }
        return null;
    }

    // The first character of the descriptor selects the kind of handle: field access or method call.
    private static MethodHandle createHandle(Lookup lookup, MutableCallSite callsite, String desc, MethodType type, long key) {
        // Declared outside the try so the error message can name whichever member was resolved
        // before the failure.
        Field field = null;
        Method method = null;
        char prefix = desc.charAt(0);
        try {
            // These four prefixes select field access, so the key is resolved as a field instead
            // of a method.
            if (prefix == 'M' || prefix == '\351' || prefix == '\331' || prefix == '\341') {
                field = resolveField71(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldtype = field.getType();
                MethodHandle target = null;
                // Instance getter and setter handles take the receiver as first parameter; static
                // ones do not.
                if (prefix == 'M') target = lookup.findGetter(owner, name, fieldtype); else
                if (prefix == '\351') target = lookup.findSetter(owner, name, fieldtype); else
                if (prefix == '\331') target = lookup.findStaticGetter(owner, name, fieldtype); else
                                      target = lookup.findStaticSetter(owner, name, fieldtype);
                // Adds a long parameter at the site's last position so the handle accepts and
                // ignores the trailing key: a getter (Owner)T on a site (Owner,long)T becomes
                // (Owner,long)T.
                return MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
            }
            // Any other prefix means a method call.
            method = resolveMethod71(key);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            MethodType methodtype = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            MethodHandle target = null;
            // Every prefix other than these two falls through to findSpecial with the owner as
            // special caller.
            if (prefix == 'ö') target = lookup.findVirtual(owner, name, methodtype); else
            if (prefix == 'L') target = lookup.findStatic(owner, name, methodtype); else
                               target = lookup.findSpecial(owner, name, methodtype, owner);
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // Every Exception, including access failures from the lookup, becomes one
            // RuntimeException naming the exception class, the member (or " null " if none was
            // resolved) and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName());
            builder.append(" : ");
            builder.append(field != null ? field.toString() : method != null ? method.toString() : " null ");
            builder.append(" : ");
            builder.append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

	/**
	 * Lazily links cell 2 to a static handle of this class with invokerType's signature; a failed
	 * lookup is cached as a LinkageError, so later calls throw it again instead of retrying.
	 */
	private static MethodHandle invokerBootstrap()
	{
		Linkage site = Linkage.cells.get( 2 );

		if( site == null )
		{
			try
			{
				// keep publishes only into an empty cell, so concurrent first calls all end up
				// with the same Linkage.
				site = Linkage.keep( 2, MethodHandles.lookup().findStatic( DynamicLinker11.class, "", invokerType() ), null );
			}

			catch( ReflectiveOperationException error )
			{
				// Reflective failures are converted to the matching LinkageError before caching.
				site = Linkage.keep( 2, null, Linkage.failure( error ) );
			}

			catch( LinkageError error )
			{
				site = Linkage.keep( 2, null, error );
			}
		}

		// Throws the cached error, if any, on this and every later call.
		return (MethodHandle) site.get();
	}

	/**
	 * (Lookup, MutableCallSite, String, MethodType, Object[])Object, the shape of
	 * invokeBootstrap13 and of the handle bootstrap23 collects into.
	 */
	private static MethodType invokerType()
	{
        Class<?>[] classes = { Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
		return MethodType.methodType( Object.class, classes );
	}
    
    /**
     * Returns the Class for a key's slot, loading it with Class.forName from the decoded name the
     * first time and caching it in cache22.
     */
    private static Class loadClass(long l) {
        Object obj = null;
        int i = decodeEntry(l);
        Object obj1 = cache22[i];
        try {
            // Only String slots are still unresolved; anything else is returned as already loaded.
            if (obj1 instanceof String) {
                obj1 = Class.forName(strings[i]);
                cache22[i] = obj1;
                return (Class)obj1;
            }
        } catch (Exception e) {
            // The thrown exception carries only the original exception's text, not the exception
            // itself.
            throw new RuntimeException(e.toString());
        }
        return (Class)obj1;
    }

    /**
     * Method counterpart of findFieldInHierarchy: tries cls, then each superinterface depth first,
     * with matchMethod's exact signature test.
     */
    private static Method findMethodInHierarchy(Class cls, String name, Class returnType, int paramCount, Class paramTypes[]) {
        Method method;
        if ((method = matchMethod(cls, name, returnType, paramCount, paramTypes)) != null) return method;
        Class interfaces[] = cls.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                if ((method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes)) != null) return method;
            }
        }
        return null;
    }

    /**
     * Static entry that takes the instance as an argument and calls its private unwrap.
     */
    static Object unwrapStatic(DynamicLinker11 resolver, Object obj) {
        return resolver.unwrap(obj);
    }

    /**
     * Needs helper to be set, which happens once the superclass constructor has returned.
     */
    private Object unwrap(Object obj) {
        return helper.invokeAny(obj);
    }

    /**
     * Looks only at methods cls itself declares; a match needs the same name and identical Class
     * objects for return and every parameter type, so subtypes or boxed types do not match. The
     * first match in getDeclaredMethods order wins.
     */
    private static Method matchMethod(Class cls, String name, Class returnType, int paramCount, Class paramTypes[]) {
        Method methods[] = cls.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (!methods[i].getName().equals(name) || methods[i].getReturnType() != returnType) continue;
            Class adaptedParamTypes[] = methods[i].getParameterTypes();
            if (adaptedParamTypes.length != paramCount) continue;
            int j;
            // Stops at the first differing parameter; reaching paramCount means all matched, and
            // with paramCount 0 any parameterless method of that name and return type matches.
            for (j = 0; j < paramCount && adaptedParamTypes[j] == paramTypes[j]; j++);
            if (j >= paramCount) return methods[i];
        }

        return null;
    }

    /**
     * Throws the given throwable as generic type T, so checked exceptions escape without being
     * declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T)throwable;
    }
    
    /**
     * Lazily links cell 0 to a call site built by the bootstrap handle with type (int,long)String,
     * then calls its target with id and key and returns the String produced.
     */
    private static String callSiteFor(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) 
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                // A LinkageError, including one rethrown from bootstrapHandle's cell, is cached in
                // cell 0 and rethrown on every later call.
                linked = Linkage.keep(0, null, error);
            }
        try {
            // invokeExact needs exactly (int,long)String, which the cast and argument types
            // provide and Linkage.site has already checked.
            return (String) ((CallSite)linked.get()).getTarget().invokeExact(id, key);    
        }
        catch( Throwable thrown ) { throw Linkage.pass(thrown); }
    }
    
    /**
     * Lazily links cell 1 to a static handle of this class with bootstrapType's signature, which
     * callSiteFor uses to build its call site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        Lookup lookup;
        if (linked == null) 
            try {
                lookup = MethodHandles.lookup();
                linked = Linkage.keep(1, lookup.findStatic(DynamicLinker11.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        return (MethodHandle)linked.get();
    }
    
    /**
     * (Lookup, String, MethodType)CallSite, matching the three arguments callSiteFor passes to
     * Linkage.site.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classes = { Lookup.class, String.class, MethodType.class };
        return MethodType.methodType( CallSite.class,  classes);
    }
    
    /**
     * (int,long)String, the type callSiteFor invokes exactly and Linkage.site checks the target
     * against.
     */
    private static MethodType callSiteType() {
        Class<?>[] classes = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType( String.class,  classes);
    }

    /**
     * Holds one linking outcome, a value or a LinkageError, in one of three shared cells: 0 for
     * callSiteFor's site, 1 for the bootstrap handle, 2 for the invoker handle.
     */
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>( 3 );
        final Object value;
        final LinkageError error;
        Linkage( Object value, LinkageError error )
        {
            this.value = value;
            this.error = error;
        }
        static Linkage keep( int cell, Object value, LinkageError error )
        {
            // compareAndSet publishes only into an empty cell; returning the cell's content means
            // the first writer wins and racing threads all see one outcome.
            cells.compareAndSet( cell, null, new Linkage( value, error ) );
            return cells.get( cell );
        }
        Object get()
        {
            // A failed link keeps failing with the same error object.
            if( error != null ) throw error;
            return value;
        }
        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2], the
         * requested MethodType.
         */
        static Object site( MethodHandle bootstrap, Object... arguments )
        {
            try
            {
                // Errors pass through unchanged; other throwables, including the
                // ClassCastException and WrongMethodTypeException from the checks below, are
                // wrapped in BootstrapMethodError.
                final Object made = bootstrap.invokeWithArguments( arguments );

                if( made instanceof CallSite == false ) throw new ClassCastException();

                if( (( CallSite ) made).getTarget().type().equals( arguments[ 2 ] ) == false ) throw new WrongMethodTypeException();

                return made;
            }

            catch( Error error ) { throw error; }

            catch( Throwable thrown ) { throw new BootstrapMethodError( thrown ); }
        }
        /**
         * Runs a bootstrap that must take a Lookup first and at least two parameters, then casts
         * its result through an identity handle for the Class in arguments[2]; a mismatched value
         * is wrapped in BootstrapMethodError.
         */
        static Object constant( MethodHandle bootstrap, Object... arguments )
        {
            try
            {
                if( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType( 0 ) != Lookup.class )
                    throw new BootstrapMethodError();
                return MethodHandles.identity( (Class<?>) arguments[ 2 ] ).invoke( bootstrap.invokeWithArguments( arguments ) );
            }

            catch( Error error ) { throw error; }

            catch( Throwable thrown ) { throw new BootstrapMethodError( thrown ); }
        }
        /**
         * Maps a reflective lookup failure to a LinkageError: access, missing-method and
         * missing-field exceptions get their specific errors, anything else
         * IncompatibleClassChangeError.
         */
        static LinkageError failure( ReflectiveOperationException thrown )
        {
            // A LinkageError cause is returned as it is, not wrapped.
            if( thrown.getCause() instanceof LinkageError ) return (LinkageError)thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError( thrown.getMessage() );
            if( thrown instanceof IllegalAccessException ) error = new IllegalAccessError( thrown.getMessage() );
            if( thrown instanceof NoSuchMethodException ) error = new NoSuchMethodError( thrown.getMessage() );
            if( thrown instanceof NoSuchFieldException ) error = new NoSuchFieldError( thrown.getMessage() );
            // Chains the underlying cause when present, otherwise the reflective exception itself.
            error.initCause( thrown.getCause() == null ? thrown : thrown.getCause() );
            return error;
        }
        /**
         * Same unchecked rethrow as rethrowUnchecked, used as a throw expression in catch clauses.
         */
        static <T extends Throwable> RuntimeException pass( Throwable thrown ) throws T { throw (T) thrown; }
    }
}
