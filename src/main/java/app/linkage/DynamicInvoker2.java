/*
 * Finds fields and methods at run time from string tables and reaches them through mutable call
 * sites. A member key selects a slot in names and constants. decodeName turns that slot's string
 * into a description split by char 8, and the resolvers load the classes it lists and search the
 * type hierarchy. Each resolved class, field or method replaces the string in constants, so a slot
 * is resolved once. bootstrap makes call sites whose first call runs dispatch, which links the
 * member named by the trailing long argument and retargets the site to it. Linkage cells lazily
 * hold the shared call site and handles, and they cache any linkage error.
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

public class DynamicInvoker2 extends DynamicLinker5 {

    /**
     * Assigned by the instance initializer, which runs after the DynamicLinker5 constructor
     * returns and before this class's constructor body.
     */
    private MemberAccessor accessor;

    { accessor=newMethodRef(linkSite(2913, 298483308150225L),true,Settings3.defaultMode); }

    /**
     * Passes the value straight to the accessor built from the member description that linkSite
     * returned.
     */
    public Object transform(Object value) {
        return accessor.getObject(value);
    }

/**
 * Decoded descriptions per slot, filled lazily; a non-null entry tells decodeName the slot needs
 * no decoding.
 */
private static final String[] names = new String[5];

/**
 * Per-slot state that starts as a string or a class and is replaced by the loaded Class, Field or
 * Method once resolved.
 */
private static final Object[] constants = new Object[5];

static {
// The static block follows both array fields, so the arrays already exist when initTables fills
// them.
initTables();
}

private static void initTables() {
// Slot 1 gets both a class and a preset name, so decodeName returns early for it and loadClass
// returns that class directly; the other slots start as strings.
constants[0] = ("");
constants[1] = (int.class);
names[1] = ("java/lang/Integer");
constants[2] = ("");
constants[3] = ("");
constants[4] = ("");
}

public DynamicInvoker2() {
    super(Settings3.invokerSetting);
}

/**
 * Matches only methods declared on owner itself, comparing return and parameter types by class
 * identity, so a subtype or boxed type never matches; returns the first match or null.
 */
private static java.lang.reflect.Method findMethod(final Class owner, final String name, final Class returnType, final int count, final Class[] params) {
java.lang.reflect.Method[] dm = owner.getDeclaredMethods();
for (int j = 0; j < dm.length; j++) {java.lang.reflect.Method m = dm[j];
if (m.getName().equals(name)) {final Class c = m.getReturnType();
if (c == returnType) {final Class[] q = m.getParameterTypes();
if (q.length != count) continue;
int i=0;
for (; i < count; i++) {if (q[i] != params[i]) break;}
if(i==count) { return m; }
}
}}
return null;
}

/**
 * Declared fields only, matched by name and exact type; inherited fields come from the callers'
 * hierarchy walks.
 */
private static Field findField(final Class owner, final String name, final Class type) {
Field[] dm = owner.getDeclaredFields();
for (int j = 0; j < dm.length; j++) {final Field m = dm[j];
if (m.getName().equals(name)) {if (m.getType() == type) {return m;}
}}
return null;
}

// Decodes the name table entry selected by the top bits of the key, using a shift derived from the key.
private static int decodeName(final long key) {
// The top 18 bits pick the slot; the tables hold five entries, so this must give 0 to 4 or the
// array access throws.
final int k = (int)(key>>>46);
// Returns at once when the slot is already decoded or no longer holds a string, such as a resolved
// member.
if(names[k]!=null) { return k; }
Object linkageSeed = constants[k];
if(!(linkageSeed instanceof String)) { return k; }
// Bits 42 to 47 give a 6-bit mode that overlaps the slot bits; the switch maps modes 0 to 62 to a
// shift, and 63 falls to the default of 48.
final int mode = (int)(key>>>42&63);
int b=0;
int r;
switch(mode) {default: r=48; break;case 0: r=40; break;case 1: r=58; break;case 2: r=51; break;case 3: r=12; break;case 4: r=22; break;case 5: r=45; break;case 6: r=4; break;case 7: r=35; break;case 8: r=0; break;case 9: r=47; break;case 10: r=7; break;case 11: r=3; break;case 12: r=49; break;case 13: r=54; break;case 14: r=30; break;case 15: r=1; break;case 16: r=18; break;case 17: r=44; break;case 18: r=23; break;case 19: r=26; break;case 20: r=61; break;case 21: r=25; break;case 22: r=31; break;case 23: r=2; break;case 24: r=55; break;case 25: r=9; break;case 26: r=17; break;case 27: r=19; break;case 28: r=41; break;case 29: r=32; break;case 30: r=20; break;case 31: r=37; break;case 32: r=5; break;case 33: r=43; break;case 34: r=27; break;case 35: r=29; break;case 36: r=62; break;case 37: r=52; break;case 38: r=13; break;case 39: r=33; break;case 40: r=57; break;case 41: r=8; break;case 42: r=34; break;case 43: r=53; break;case 44: r=24; break;case 45: r=63; break;case 46: r=16; break;case 47: r=11; break;case 48: r=21; break;case 49: r=15; break;case 50: r=28; break;case 51: r=42; break;case 52: r=60; break;case 53: r=38; break;case 54: r=46; break;case 55: r=6; break;case 56: r=14; break;case 57: r=50; break;case 58: r=39; break;case 59: r=56; break;case 60: r=10; break;case 61: r=59; break;case 62: r=36; break;}
b=r;
final int n = 6;
final int[] x = new int[n];
for (int i = 0; i < n; i++) {
// Reads six 7-bit groups from the low 42 bits, highest first (i=0 reads bits 35 to 41), and
// subtracts the shift modulo 128; with mode 0 the shift is 40, so a group of 10 gives 98 and a
// group of 50 gives 10.
int c=(int)(key>>>7*(n-1-i))&127;
c-=b;
if(c<0)c+=128;
x[i]=c;
}
char[] data = ((String)linkageSeed).toCharArray();
final int maskLen=x.length;
// XORs each character with the six mask values in turn, cycling every six characters; the first
// zero mask value stops the loop and leaves the remaining characters as they were.
for (int p = 0; p < data.length; p++) {
final int mask = x[p%maskLen];
if(mask==0) break;
data[p] ^= mask;
}
// Once stored, later calls for this slot return early.
names[k] = new String(data);
return k;
}

/**
 * Loads the class named by a slot on first use and stores the Class in constants; any loading
 * failure becomes a RuntimeException that carries only the exception text.
 */
private static Class loadClass(final long key)
{
    Class type;
    final int k = decodeName(key);
    Object linkageSeed = constants[k];
    try {
    if(linkageSeed instanceof String)
    {
        constants[k] = type = Class.forName(names[k]);
        return type;
    }
    } catch(Exception ex) { throw new RuntimeException(ex.toString()); }
    // Otherwise the slot is expected to hold a Class already, either preset or stored by an
    // earlier call.
    type = (Class)linkageSeed;
    return type;
}

// Entry layout: owner class key, name and field type key, separated by '\b'.
private static java.lang.reflect.Field resolveField(final long key) {
// A slot that no longer holds a string was resolved earlier and already holds the Field.
final int k = decodeName(key);
Object linkageSeed = constants[k];
if(!(linkageSeed instanceof String))
{
    return (java.lang.reflect.Field)linkageSeed;
}
String seed = names[k];
// The owner and type keys are base-36 longs that loadClass maps to classes; an entry lacking two
// separators makes substring throw.
int j = seed.indexOf(8);
Class owner = loadClass(Long.parseLong(seed.substring(0, j), 36));
int j0 = j + 1;
j = seed.indexOf(8, j0);
String name = seed.substring(j0, j);
j0 = j + 1;
Class type = loadClass(Long.parseLong(seed.substring(j0), 36));
// Checks a class's own fields, then each interface it implements and their superinterfaces, before
// moving to the superclass; the first match is stored in the slot.
Class current = owner;
while (true) {
    Field field = findField(current, name, type);
    if (field != null) {
        constants[k] = field;
        return field;
    }
    Class[] interfaces = current.getInterfaces();
    if (interfaces != null) {
        for (int a = 0; a < interfaces.length; a++) {
            Field inherited = findFieldInHierarchy(interfaces[a], name, type);
            if (inherited != null) {
                constants[k] = inherited;
                return inherited;
            }
        }
    }
    // Reaching java.lang.Object without a match ends the search with a RuntimeException naming the
    // owner, type and field name.
    if (current.getName().equals("java.lang.Object")) {
        StringBuffer sb0 = new StringBuffer();
        sb0.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
        throw new RuntimeException(sb0.toString());
    }
    current = current.getSuperclass();
    // When the superclass is null, as for an interface owner, the search continues from the class
    // loaded by this fixed key.
    if (current == null) { current = loadClass(240440996922394L); }
}
}

// Entry layout: owner class key, name, parameter type keys and return type key, separated by '\b'.
private static java.lang.reflect.Method resolveMethod(final long key) {
final int k = decodeName(key);
Object linkageSeed = constants[k];
if(!(linkageSeed instanceof String))
{
    return (java.lang.reflect.Method)linkageSeed;
}
String seed = names[k];
int j = seed.indexOf(8);
Class owner = loadClass(Long.parseLong(seed.substring(0, j), 36));
int j0 = j + 1;
j = seed.indexOf(8, j0);
String name = seed.substring(j0, j);
// Counts the separators after the one that ends the name; for owner, name, P1, P2 and R each
// followed by char 8, count ends at 3, so every type key, the last included, must end with a
// separator.
int count = -1;
int j1 = j;
do {
count ++;
j1 ++;
} while ((j1 = seed.indexOf(8, j1)) > -1);
// The last type key is the return type, so there are count - 1 parameters; in that example params
// gets P1 and P2 and returnType ends as R.
Class[] params = new Class[count - 1];
Class returnType = null;
j0 = j + 1;
for (j1 = 0; j1 < count; j1++) {
int end = seed.indexOf(8, j0);
returnType = loadClass(Long.parseLong(seed.substring(j0, end), 36));
if (j1 < params.length) {
params[j1] = returnType;
}
j0 = end + 1;
}
Class current = owner;
// First pass: declared methods of the owner and each superclass up to java.lang.Object.
while (true) {
    Method method = findMethod(current, name, returnType, params.length, params);
    if (method != null) {
        constants[k] = method;
        return method;
    }
    if (current.getName().equals("java.lang.Object")) break;
    if ((current = current.getSuperclass()) == null) {
        loadClass(240440996922394L);
        break;
    }
}
// Second pass: the interfaces of the owner and of each superclass, searched depth first through
// their superinterfaces.
current = owner;
while (true) {
    Class[] interfaces = current.getInterfaces();
    if (interfaces != null) {
        for (int a = 0; a < interfaces.length; a++) {
            Method method = findMethodInHierarchy(interfaces[a], name, returnType, params.length, params);
            if (method != null) {
                constants[k] = method;
                return method;
            }
        }
    }
    if (current.getName().equals("java.lang.Object")) break;
    current = current.getSuperclass();
    if (current == null) { current = loadClass(240440996922394L); }
}
// No match in either pass gives a RuntimeException listing owner, return type, name and parameter
// types.
StringBuffer sb0 = new StringBuffer();
sb0.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
for (j = 0; j < params.length; ) {
sb0.append(params[j].getName());
if (++j < params.length) { sb0.append(", "); }
}
sb0.append(')');
throw new RuntimeException(sb0.toString());
}

/**
 * Depth-first search of an interface and its superinterfaces, returning the first match in
 * getInterfaces order.
 */
private static Field findFieldInHierarchy(final Class owner, final String name, final Class type) {
Field p = findField(owner, name, type);
if (p != null) {return p;}
Class[] b = owner.getInterfaces();
if (b != null) {
for (int j = 0; j < b.length; j++) {
Field g = findFieldInHierarchy(b[j], name, type);
if (g != null) {return g;}
}
}
return null;
}

/**
 * Same depth-first search as findFieldInHierarchy, applied to methods with the exact signature
 * check of findMethod.
 */
private static Method findMethodInHierarchy(final Class owner, final String name, final Class returnType, final int count, final Class[] params) {
Method m = findMethod(owner, name, returnType, count, params);
if (m != null) {return m;}
Class[] b = owner.getInterfaces();
if (b != null) {
for (int j = 0; j < b.length; j++) {
Method m0 = findMethodInHierarchy(b[j], name, returnType, count, params);
if (m0 != null) {return m0;}
}
}
return null;
}

    // The first character of the call site name selects the kind of member access.
    private static MethodHandle linkMember(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key) {
        // 'o', 'A', U+00DB and U+00DF select getter, setter, static getter and static setter; any
        // other character resolves a method, where 'e' is virtual, U+00D0 is static and anything
        // else is a special call.
        char op = kind.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (op != 'o' && op != 'A' && op != '\u00db' && op != '\u00df') {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (op == 'e') {
                    handle = lookup.findVirtual(owner, name, methodType);
                } else if (op == '\u00d0') {
                    handle = lookup.findStatic(owner, name, methodType);
                } else {
                    // findSpecial with owner as the special caller only succeeds when the lookup
                    // has private access to owner.
                    handle = lookup.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (op == 'o') {
                    handle = lookup.findGetter(owner, name, fieldType);
                } else if (op == 'A') {
                    handle = lookup.findSetter(owner, name, fieldType);
                } else if (op == '\u00db') {
                    handle = lookup.findStaticGetter(owner, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, name, fieldType);
                }
            }
            // The trailing long argument is the member key and is not passed on.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message joins the exception class, the member found so far (or " null " if
            // resolution failed) and the exception text.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type) {
        // The first target collects all call arguments into an Object[] and calls dispatch with
        // the bound lookup, site, kind and type; explicitCastArguments fits that generic handle to
        // the site's type.
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    // Links the call site on first use, then invokes the resolved member.
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args) {
        try {
            // The key is the last call argument, boxed as a Long by the collector.
            MethodHandle handle = linkMember(lookup, site, kind, type, ((Long) args[args.length - 1]).longValue());
            // After retargeting, later calls on this site go straight to the member handle,
            // skipping dispatch and resolution.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // The first call still completes here: the same arguments, key included, are spread
            // into the new handle, which drops the key.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Throws the argument unchanged while the compiler treats it as unchecked; the return type
     * lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkSite(int index, long key) {
        // Cell 0 holds the shared call site of type (int, long) returning String, created on first
        // use; a LinkageError raised while creating it is cached and rethrown on every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types int, long and String, which is why the
            // result is cast.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches a static method of this class found with the bootstrapType signature;
        // reflective failures become a LinkageError through failure and are cached too.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DynamicInvoker2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType linkSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle dispatchHandle() {
        // Cell 2 does the same for the static method with the dispatchType signature.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(DynamicInvoker2.class, "", dispatchType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType dispatchType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked value or linkage failure once per cell.
    private static final class Linkage {
        /**
         * Cell 0 holds the linkSite call site, cell 1 the bootstrap handle and cell 2 the dispatch
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a cell is kept; a thread that loses the race gets
            // the stored one, so all callers share one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cell is never cleared, so a cached failure is rethrown on every call and linkage
            // is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The arguments are the lookup, a name and the expected MethodType, so
                // arguments[2] is the type the site's target must have.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Needs a bootstrap with at least two parameters and a Lookup first; its result is
                // converted to the class passed as the third argument.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Returns a LinkageError cause directly; otherwise the exception type picks the
            // matching error, IncompatibleClassChangeError by default, with the cause chained.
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
         * The same unchecked rethrow as rethrow, used by linkSite to pass call failures on
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
