/*
 * Reads one object-typed value, three doubles and one float from an instance through Invoker
 * accessors that the constructor builds from names obtained at run time. Each name comes from a
 * stringSite method, which links a MutableCallSite once and keeps it in a LinkCell slot. The
 * site's first call hands its long argument to resolveHandle, which decodes it into a Field or
 * Method, makes a MethodHandle and relinks the site. decodeIndex fills stringTable from raw
 * strings in resolvedCache, and decodeClass, decodeField and decodeMethod then replace those
 * strings with resolved reflective objects.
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

public class DynamicAccessor2 extends DynamicLinker5 {
  /**
   * Each accessor gets its name from its own stringSite method and its value type from the third
   * argument. Every name call passes the same long, which becomes the packed id that
   * bootstrapInvoke reads from the call's last argument.
   */
  public DynamicAccessor2() {
    super(Strings.get(1279));
    this.floatAccessor = newMethodRef(stringSite0(1280, 318930504520939L), false, float.class);
    this.objectAccessor = newMethodRef(stringSite1(1281, 318930504520939L), false, Settings3.valueType);
    this.primaryAccessor = newMethodRef(stringSite2(1282, 318930504520939L), false, double.class);
    this.secondaryAccessor = newMethodRef(stringSite3(1283, 318930504520939L), false, double.class);
    // All five accessors are final and set only here, so the reader methods below depend on the
    // constructor having finished.
    this.tertiaryAccessor = newMethodRef(stringSite4(1284, 318930504520939L), false, double.class); } private final Invoker objectAccessor; private final Invoker primaryAccessor; private final Invoker secondaryAccessor; private final Invoker tertiaryAccessor; private final Invoker floatAccessor;
   /**
    * The two tables share indexes: resolvedCache holds either a raw String still to be decoded or
    * the resolved Class, Method or Field, and stringTable holds the decoded text once decodeIndex
    * has run for that index.
    */
   private static final String[] stringTable = new String[5]; private static final Object[] resolvedCache = new Object[5];
   static { initTables(); }
   private static void initTables() {
     // Index 1 starts already resolved to int.class with its text filled in, so later lookups
     // return it directly. The other entries start as strings that still go through decoding on
     // first use.
     resolvedCache[0] = ""; resolvedCache[1] = int.class; stringTable[1] = "java/lang/Integer"; resolvedCache[2] = ""; resolvedCache[3] = ""; resolvedCache[4] = ""; }
   // Decodes the packed table entry once into stringTable and returns its index
   private static int decodeIndex(long packedId) {
         // The top 18 bits of the packed id select the table index.
         int index = (int)(packedId >>> 46);
         // Text that is already decoded is reused, so each entry is decoded at most once.
         if (stringTable[index] != null) return index;
       Object cache = resolvedCache[index];
       // A cached Class, Method or Field has nothing left to decode.
       if (!(cache instanceof String)) return index;
       int baseOffset;
       // A 6-bit selector taken from bits 42 to 47 picks the base offset that is subtracted from
       // each key field below. Selector values above 62 fall to the default.
       switch ((int)(packedId >>> 42 & 0x3FL)) {
         case 0: baseOffset = 54; break;
         case 1: baseOffset = 59; break;
         case 2: baseOffset = 41; break;
         case 3: baseOffset = 61; break;
         case 4: baseOffset = 38; break;
         case 5: baseOffset = 30; break;
         case 6: baseOffset = 17; break;
         case 7: baseOffset = 6; break;
         case 8: baseOffset = 9; break;
         case 9: baseOffset = 15; break;
         case 10: baseOffset = 0; break;
         case 11: baseOffset = 48; break;
         case 12: baseOffset = 42; break;
         case 13: baseOffset = 49; break;
         case 14: baseOffset = 12; break;
         case 15: baseOffset = 32; break;
         case 16: baseOffset = 36; break;
         case 17: baseOffset = 51; break;
         case 18: baseOffset = 40; break;
         case 19: baseOffset = 5; break;
         case 20: baseOffset = 22; break;
         case 21: baseOffset = 29; break;
         case 22: baseOffset = 33; break;
         case 23: baseOffset = 8; break;
         case 24: baseOffset = 62; break;
         case 25: baseOffset = 18; break;
         case 26: baseOffset = 13; break;
         case 27: baseOffset = 55; break;
         case 28: baseOffset = 37; break;
         case 29: baseOffset = 21; break;
         case 30: baseOffset = 34; break;
         case 31: baseOffset = 19; break;
         case 32: baseOffset = 1; break;
         case 33: baseOffset = 27; break;
         case 34: baseOffset = 28; break;
         case 35: baseOffset = 45; break;
         case 36: baseOffset = 4; break;
         case 37: baseOffset = 16; break;
         case 38: baseOffset = 63; break;
         case 39: baseOffset = 58; break;
         case 40: baseOffset = 43; break;
         case 41: baseOffset = 53; break;
         case 42: baseOffset = 11; break;
         case 43: baseOffset = 3; break;
         case 44: baseOffset = 44; break;
         case 45: baseOffset = 57; break;
         case 46: baseOffset = 26; break;
         case 47: baseOffset = 46; break;
         case 48: baseOffset = 25; break;
         case 49: baseOffset = 39; break;
         case 50: baseOffset = 50; break;
         case 51: baseOffset = 31; break;
         case 52: baseOffset = 23; break;
         case 53: baseOffset = 10; break;
         case 54: baseOffset = 52; break;
         case 55: baseOffset = 2; break;
         case 56: baseOffset = 20; break;
         case 57: baseOffset = 7; break;
         case 58: baseOffset = 47; break;
         case 59: baseOffset = 14; break;
         case 60: baseOffset = 60; break;
         case 61: baseOffset = 35; break;
         case 62: baseOffset = 56; break;
         default:
           baseOffset = 24; break; }
         int[] deltas = new int[6];
         for (int i = 0; i < 6; i++) {
             // Six 7-bit fields are read from bit 35 down to bit 0, and each is reduced by the
             // base offset modulo 128. For example, a field of 10 with base offset 54 gives -44,
             // which wraps to 84.
             int delta = (int)(packedId >>> 7 * (5 - i) & 0x7FL) - baseOffset;
             if (delta < 0) delta += 128; 
             deltas[i] = delta;
           } char[] chars = ((String)cache).toCharArray();
         for (int j = 0; j < chars.length; j++) {
             int delta = deltas[j % deltas.length];
             // The six deltas repeat over the characters, and the first zero delta ends the loop,
             // so every character from that point on keeps its raw value.
             if (delta == 0) break; 
             chars[j] = (char)(chars[j] ^ delta); }
       stringTable[index] = new String(chars);
       return index; } private static Method decodeMethod(long packedId) {
     int index = decodeIndex(packedId);
     Object cache = resolvedCache[index];
     if (!(cache instanceof String)) return (Method)cache;
     // The decoded spec has the form owner, '\b', name, '\b', then type tokens that each end in
     // '\b'. The owner and every type token are base-36 ids that decodeClass resolves.
     String spec = stringTable[index]; int pos = spec.indexOf('\b');
     Class<?> ownerClass = decodeClass(Long.parseLong(spec.substring(0, pos), 36)); pos++;
     int nextPos = spec.indexOf('\b', pos);
     String methodName = spec.substring(pos, nextPos);
     // Type tokens after the name: the parameter types followed by the return type
     int count = -1;
     int scanPos = nextPos;
     // The loop counts the '\b' characters after the name's terminator. For "O\bm\bP\bR\b" it
     // finds two, so count is 2: one parameter type, P, and the return type, R.
     do { count++; scanPos++; } while ((scanPos = spec.indexOf('\b', scanPos)) > -1);
     int paramCount = count - 1;
     Class<?>[] paramTypes = new Class[paramCount];
     Class<?> returnType = null;
     pos = nextPos + 1;
     for (int i = 0; i < count; i++) {
         nextPos = spec.indexOf('\b', pos);
         long tokenLong = Long.parseLong(spec.substring(pos, nextPos), 36);
         // returnType is overwritten by each token, so after the loop it holds the last token. The
         // earlier tokens are also stored as parameter types.
         returnType = decodeClass(tokenLong);
         if (i < paramCount) paramTypes[i] = returnType;
         pos = nextPos + 1; }
     Class<?> currentClass = ownerClass;
     while (true) {
         // The first pass checks declared methods up the superclass chain, and it stops after
         // java.lang.Object has been checked.
         Method method = findDeclaredMethod(currentClass, methodName, returnType, paramCount, paramTypes);
         if (method != null) {
             resolvedCache[index] = method; return method; }
         if (currentClass.getName().equals("java.lang.Object")) break; 
         currentClass = currentClass.getSuperclass();
         // When the chain ends before reaching Object, as it does for an interface owner, this
         // pass resolves one fixed table entry and then stops.
         if (currentClass == null) { decodeClass(242488300339697L); break; }
       }  Class<?> hierarchyClass = ownerClass;
     // The second pass searches the interfaces of each class in the chain, each one recursively
     // through its own superinterfaces.
     while (true) {
         Class<?>[] interfaces = hierarchyClass.getInterfaces();
         if (interfaces != null)
           for (int i = 0; i < interfaces.length; i++) {
               Method method = findMethodInHierarchy(interfaces[i], methodName, returnType, paramCount, paramTypes);
               if (method != null) {
                   resolvedCache[index] = method;
                   return method; }
             }   
         if (hierarchyClass.getName().equals("java.lang.Object")) break; 
         hierarchyClass = hierarchyClass.getSuperclass();
         if (hierarchyClass == null) hierarchyClass = decodeClass(242488300339697L); 
       }  StringBuffer buf = new StringBuffer();
     // If no match is found in either pass, the exception message lists the owner, the return
     // type, the name and the parameter types in order.
     buf.append("NoSuchMethodException in ").append(ownerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
     int j = 0;
     while (j < paramCount) {
       buf.append(paramTypes[j].getName());
       j++;
       if (j < paramCount) buf.append(", "); 
     }
     buf.append(')');
     throw new RuntimeException(buf.toString()); } private static Field decodeField(long packedId) {
     int index = decodeIndex(packedId);
     Object cache = resolvedCache[index];
     if (!(cache instanceof String)) return (Field)cache;
     // A field spec has owner, '\b', name, '\b' and a final type id that runs to the end of the
     // string without a terminator.
     String spec = stringTable[index]; int pos = spec.indexOf('\b');
     Class<?> ownerClass = decodeClass(Long.parseLong(spec.substring(0, pos), 36)); pos++;
     int nextPos = spec.indexOf('\b', pos);
     String fieldName = spec.substring(pos, nextPos); nextPos++;
     Class<?> fieldType = decodeClass(Long.parseLong(spec.substring(nextPos), 36));
     Class<?> currentClass = ownerClass;
     // At each superclass level, declared fields are checked first and then that class's
     // interfaces. Object's own fields are checked before the failure is thrown.
     while (true) {
         Field field = findDeclaredField(currentClass, fieldName, fieldType);
         if (field != null) {
             resolvedCache[index] = field; return field; }
         Class<?>[] interfaces = currentClass.getInterfaces();
         if (interfaces != null)
           for (int i = 0; i < interfaces.length; i++) {
               Field inherited = findField(interfaces[i], fieldName, fieldType);
               if (inherited != null) {
                   resolvedCache[index] = inherited;
                   return inherited; }
             }
         if (currentClass.getName().equals("java.lang.Object")) {
             StringBuffer buf = new StringBuffer();
             buf.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
             throw new RuntimeException(buf.toString()); }
         currentClass = currentClass.getSuperclass();
         // A null superclass continues the walk from the class of a fixed table entry.
         if (currentClass == null) currentClass = decodeClass(242488300339697L);
       }
   } private static final class LinkCell { final Object value; final LinkageError error; LinkCell(Object value, LinkageError error) { this.value = value; this.error = error; } static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(7); static LinkCell keep(int stampCell, Object value, LinkageError error) { cells.compareAndSet(stampCell, null, new LinkCell(value, error)); return cells.get(stampCell); } Object get() { if (error != null) throw error; return value; } static Object constant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();  return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error err) { throw err; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }  } static Object site(MethodHandle bootstrap, Object... args) { try { Object result = bootstrap.invokeWithArguments(args); if (!(result instanceof CallSite)) throw new ClassCastException();  if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();  return result; } catch (Error err) { throw err; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }  } static LinkageError failure(ReflectiveOperationException ex) { if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();  LinkageError wrapped = new IncompatibleClassChangeError(ex.getMessage()); if (ex instanceof IllegalAccessException) wrapped = new IllegalAccessError(ex.getMessage());  if (ex instanceof NoSuchMethodException) wrapped = new NoSuchMethodError(ex.getMessage());  if (ex instanceof NoSuchFieldException) wrapped = new NoSuchFieldError(ex.getMessage());  wrapped.initCause((ex.getCause() == null) ? ex : ex.getCause()); return wrapped; } static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T)thrown; } } private static String stringSite0(int id, long seed) { LinkCell cell = LinkCell.cells.get(0); if (cell == null) try { cell = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), (LinkageError)null); } catch (LinkageError ex) { cell = LinkCell.keep(0, null, ex); }   try { return (String)((CallSite)cell.get()).getTarget().invokeExact(id, seed); } catch (Throwable t) { throw LinkCell.pass(t); }  } private static String stringSite1(int id, long seed) { LinkCell cell2 = LinkCell.cells.get(2); if (cell2 == null) try { cell2 = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), (LinkageError)null); } catch (LinkageError ex) { cell2 = LinkCell.keep(2, null, ex); }   try { return (String)((CallSite)cell2.get()).getTarget().invokeExact(id, seed); } catch (Throwable t) { throw LinkCell.pass(t); }  } private static String stringSite2(int id, long seed) { LinkCell cell3 = LinkCell.cells.get(3); if (cell3 == null) try { cell3 = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), (LinkageError)null); } catch (LinkageError ex) { cell3 = LinkCell.keep(3, null, ex); }   try { return (String)((CallSite)cell3.get()).getTarget().invokeExact(id, seed); } catch (Throwable t) { throw LinkCell.pass(t); }  } private static String stringSite3(int id, long seed) { LinkCell cell4 = LinkCell.cells.get(4); if (cell4 == null) try { cell4 = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), (LinkageError)null); } catch (LinkageError ex) { cell4 = LinkCell.keep(4, null, ex); }   try { return (String)((CallSite)cell4.get()).getTarget().invokeExact(id, seed); } catch (Throwable t) { throw LinkCell.pass(t); }  } private static String stringSite4(int id, long seed) { LinkCell cell5 = LinkCell.cells.get(5); if (cell5 == null) try { cell5 = LinkCell.keep(5, LinkCell.site(bootstrapHandle(), new Object[] { MethodHandles.lookup(), "", stringSiteType() }), (LinkageError)null); } catch (LinkageError ex) { cell5 = LinkCell.keep(5, null, ex); }   try { return (String)((CallSite)cell5.get()).getTarget().invokeExact(id, seed); } catch (Throwable t) { throw LinkCell.pass(t); }  } private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
     // The new site's first target gathers every call argument into an Object[] and prepends the
     // caller, the site itself, the name and the type before calling bootstrapInvoke.
     MutableCallSite result = new MutableCallSite(type);
     try {
         MethodHandle adapter = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] { caller, result, name, type });
         // explicitCastArguments gives the Object-typed adapter the site's exact type, so the
         // invokeExact calls in the stringSite methods match it.
         result.setTarget(MethodHandles.explicitCastArguments(adapter, type));
     } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
       }
     return result; } private static Object bootstrapInvoke(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] args) {
     try {
         // Every site type ends in a long, the packed id that selects the member to link.
         MethodHandle handle = resolveHandle(caller, site, name, type, ((Long)args[args.length - 1]).longValue());
         // After relinking, later calls go straight to the resolved handle. This first call is
         // finished by spreading the collected arguments into that handle.
         site.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return handle.asSpreader(Object[].class, args.length).invoke(args);
       } catch (Throwable t) {
         // rethrow passes any Throwable on unchanged, checked exceptions included.
         throw rethrow(t);
       }  } private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long packedId) { char code = name.charAt(0); Field field = null; Method method = null;
     try {
       // The first character of the name chooses the kind of link. 'Ì', '$', 'h' and 'G' give an
       // instance getter, an instance setter, a static getter and a static setter, and all other
       // codes resolve a method.
       if (code == 'Ì' || code == '$' || code == 'h' || code == 'G') {
         field = decodeField(packedId);
         Class<?> owner = field.getDeclaringClass();
         String fieldName = field.getName();
         Class<?> fieldType = field.getType();
         MethodHandle mh;
         if (code == 'Ì') {
           mh = caller.findGetter(owner, fieldName, fieldType);
         } else if (code == '$') {
           mh = caller.findSetter(owner, fieldName, fieldType);
         } else if (code == 'h') {
           mh = caller.findStaticGetter(owner, fieldName, fieldType);
         } else {
           mh = caller.findStaticSetter(owner, fieldName, fieldType);
         } 
         // The getter or setter gains an ignored trailing long, so it accepts the packed id that
         // every call through the site carries. For example, a getter of type (Object)Object
         // becomes (Object, long)Object.
         return MethodHandles.dropArguments(mh, type.parameterCount() - 1, new Class[] { long.class });
       } 
       method = decodeMethod(packedId);
       Class<?> owner2 = method.getDeclaringClass();
       String methodName = method.getName();
       MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
       MethodHandle mh2;
       // 'k' links a virtual method and 'û' a static one. Any other code links through
       // findSpecial, using the declaring class as the special caller.
       if (code == 'k') {
         mh2 = caller.findVirtual(owner2, methodName, methodType);
       } else if (code == 'û') {
         mh2 = caller.findStatic(owner2, methodName, methodType);
       } else {
         mh2 = caller.findSpecial(owner2, methodName, methodType, owner2);
       } 
       return MethodHandles.dropArguments(mh2, type.parameterCount() - 1, new Class[] { long.class });
     } catch (Exception ex) {
       // The message names the exception class, the member found so far, or " null " if none was
       // found, and the original exception text.
       StringBuilder buf = new StringBuilder();
       buf.append(ex.getClass().getName()).append(" : ");
       buf.append((field != null) ? field.toString() : ((method != null) ? method.toString() : " null ")).append(" : ");
       buf.append(ex.toString());
       throw new RuntimeException(buf.toString());
     }  } private static Class decodeClass(long packedId) {
     // A raw String entry is loaded with Class.forName on its decoded text, and the Class replaces
     // the string in the cache. Any load failure becomes a RuntimeException carrying only the
     // exception's text.
     int index = decodeIndex(packedId);
     Object cache = resolvedCache[index];
     try {
       if (cache instanceof String) {
         Class item = Class.forName(stringTable[index]);
         resolvedCache[index] = item;
         return item;
       } 
     } catch (Exception ex) {
       throw new RuntimeException(ex.toString());
     } 
     return (Class)cache; } private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T)throwable; } private static Field findField(Class<?> ownerClass, String fieldName, Class<?> fieldType) {
     // Searches the given type and then its superinterfaces depth-first. Superclasses are left to
     // the caller's own loop.
     Field field = findDeclaredField(ownerClass, fieldName, fieldType);
     if (field != null) return field;
     Class<?>[] interfaces = ownerClass.getInterfaces();
     if (interfaces != null)
       for (int j = 0; j < interfaces.length; j++) {
         field = findField(interfaces[j], fieldName, fieldType);
         if (field != null) return field;
       }
     return null;
   } private static Field findDeclaredField(Class<?> ownerClass, String fieldName, Class<?> fieldType) {
     Field[] declaredFields = ownerClass.getDeclaredFields();
     for (Field field : declaredFields) {
         // The type has to be the identical Class; a subtype or a boxed form does not match.
         if (field.getName().equals(fieldName) && field.getType() == fieldType) return field;
       }
     return null;
   } private static Method findDeclaredMethod(Class<?> ownerClass, String methodName, Class<?> returnType, int paramCount, Class[] paramTypes) {
     Method[] methods = ownerClass.getDeclaredMethods();
     for (Method method : methods) {
         // Matching requires the same name, the identical return type, the same parameter count
         // and identical parameter types in the same order. No widening or subtype matching is
         // done.
         if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
           Method item = method;
           Class<?>[] paramTypes2 = item.getParameterTypes();
           if (paramTypes2.length == paramCount) {
             int i = 0;
             // i reaches paramCount only when every parameter type matches.
             while (i < paramCount && paramTypes2[i] == paramTypes[i])
               i++; 
             if (i == paramCount) return item; 
           } 
         } 
       }
     return null;
   } private static Method findMethodInHierarchy(Class<?> startClass, String methodName, Class<?> returnType, int paramCount, Class[] paramTypes) {
     // Checks the type's own declared methods first, then recurses depth-first into each
     // superinterface in declaration order, returning the first match.
     Method method = findDeclaredMethod(startClass, methodName, returnType, paramCount, paramTypes);
     if (method != null) return method;
     Class<?>[] interfaces = startClass.getInterfaces();
     if (interfaces != null)
       for (int j = 0; j < interfaces.length; j++) {
         method = findMethodInHierarchy(interfaces[j], methodName, returnType, paramCount, paramTypes);
         if (method != null) return method;
       }
     return null; } private Object readValue(Object instance) {
     // The static readValueOf below lets code in this package call this private reader when it
     // holds an instance of this class.
     return this.objectAccessor.getObject(instance);
   } static Object readValueOf(DynamicAccessor2 accessor, Object instance) {
     return accessor.readValue(instance);
   } public double readPrimary(Object instance) {
     // Each of the three double readers uses its own accessor, and all three were created with
     // double.class in the constructor.
     return this.primaryAccessor.getDouble(instance);
   } public double readSecondary(Object instance) {
     return this.secondaryAccessor.getDouble(instance);
   } public double readTertiary(Object instance) {
     return this.tertiaryAccessor.getDouble(instance);
   } private float readFloat(Object instance) {
     // readFloatOf below exposes this private reader in the same way that readValueOf exposes
     // readValue.
     return this.floatAccessor.getFloat(instance);
   } static float readFloatOf(DynamicAccessor2 accessor, Object instance) {
     return accessor.readFloat(instance);
   }
   /**
    * This is the (Lookup, String, MethodType) to CallSite shape that bootstrap has, and
    * bootstrapHandle looks a method up with it.
    */
   private static MethodType bootstrapType() { Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, parameterTypes); }
   /**
    * This matches the parameter list of bootstrapInvoke, which invokeHandle looks up and bootstrap
    * binds as each site's first target.
    */
   private static MethodType invokeType() { Class<?>[] parameterTypes = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class }; return MethodType.methodType(Object.class, parameterTypes); }
   /**
    * Every stringSite method links and calls its site with this (int, long) to String type.
    */
   private static MethodType stringSiteType() { Class<?>[] parameterTypes = { int.class, long.class }; return MethodType.methodType(String.class, parameterTypes); }
   /**
    * Slot 1 of LinkCell.cells holds the bootstrap handle, and slots 0 and 2 to 5 hold the five
    * name sites. keep uses compareAndSet, so when threads race, the first stored cell wins and
    * every caller gets that same cell. A cell that recorded a LinkageError rethrows it on every
    * get, so a failed link fails the same way each time without retrying.
    */
   private static MethodHandle bootstrapHandle() { LinkCell cell = (LinkCell)LinkCell.cells.get(1); if (cell == null) try { cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(DynamicAccessor2.class, "", bootstrapType()), (LinkageError)null); } catch (ReflectiveOperationException e) { cell = LinkCell.keep(1, null, LinkCell.failure(e)); } catch (LinkageError ex) { cell = LinkCell.keep(1, null, ex); }   return (MethodHandle)cell.get(); }
   /**
    * Slot 6 caches the handle that bootstrap binds into each new site. LinkCell.failure turns a
    * reflective lookup exception into the matching LinkageError: IllegalAccessError,
    * NoSuchMethodError or NoSuchFieldError, or IncompatibleClassChangeError otherwise. If the
    * exception's cause is already a LinkageError, that cause is returned instead.
    */
   private static MethodHandle invokeHandle() { LinkCell cell = (LinkCell)LinkCell.cells.get(6); if (cell == null) try { cell = LinkCell.keep(6, MethodHandles.lookup().findStatic(DynamicAccessor2.class, "", invokeType()), (LinkageError)null); } catch (ReflectiveOperationException e) { cell = LinkCell.keep(6, null, LinkCell.failure(e)); } catch (LinkageError ex) { cell = LinkCell.keep(6, null, ex); }   return (MethodHandle)cell.get(); }
 }
