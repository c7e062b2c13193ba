/*
 * Resolves encoded references to fields and methods at run time and links them into mutable call
 * sites, while instances carry a plain opcode, name, owner and descriptor that can be compared
 * with matches. A 64-bit key selects one of five slots shared by two static arrays: resolvedCache
 * first holds encoded text and later the resolved Class, Method or Field, and stringTable holds
 * the decoded text. linkCallSite builds a site whose first call goes to a static method shaped
 * like bootstrap. bootstrap resolves a handle through resolveHandle, resolveField or
 * resolveMethod, resolveClass and decodeStringSlot, retargets the site and runs the call. The
 * nested Linkage class caches looked-up handles and call sites, or their failures, in nine atomic
 * cells.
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

// Symbolic reference: opcode, name, owner and descriptor.
public abstract class SymbolRef {
  /**
   * These numbers equal the JVM bytecode opcodes of the same names (getstatic through
   * invokeinterface).
   */
  public static final int GETSTATIC = 178;
  public static final int PUTSTATIC = 179;
  public static final int GETFIELD = 180;
  public static final int PUTFIELD = 181;
  public static final int INVOKEVIRTUAL = 182;
  public static final int INVOKESPECIAL = 183;
  public static final int INVOKESTATIC = 184;
  public static final int INVOKEINTERFACE = 185;

  private int opcode;
  private String name;
  private String owner;
  private String descriptor;
  /**
   * Shared by every instance and thread, with no synchronization; the static initializer sets it
   * when it is zero.
   */
  private static int state;

  /**
   * Decoded text per slot, filled lazily by decodeStringSlot; a non-null entry means that slot's
   * text is already decoded.
   */
  private static final String[] stringTable = new String[5];
  /**
   * Each slot holds either a String, meaning not yet resolved, or the resolved Class, Method or
   * Field. Slot indexes come from key bits 46 and up, so those bits must give 0 to 4.
   */
  private static final Object[] resolvedCache = new Object[5];


  // Call Site Handler

  static private Object bootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
    try {
      // The key travels as the last call argument, boxed as a Long inside args; it picks the slot
      // that names the field or method.
      MethodHandle handle = resolveHandle(lookup, site, name, type, ((Long) args[args.length - 1]).longValue());
      // Retargeting the site means later calls go straight to the resolved member;
      // explicitCastArguments adapts the member's exact types to the site's declared type.
      site.setTarget(MethodHandles.explicitCastArguments(handle, type));
      // This first call still has to produce a result, so the collected arguments, key included,
      // are spread back into the handle, which ignores the trailing long.
      return handle.asSpreader(Object[].class, args.length).invoke(args);
    } catch (Throwable e) {
      // Throwables, checked ones included, pass through unchanged instead of being wrapped.
      throw rethrow(e);
    }
  }

  /**
   * The site starts with a generic target and is retargeted on its first call.
   */
  private static CallSite linkCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
    MutableCallSite site = new MutableCallSite(type);
    try {
      // asCollector gathers all of the site's arguments into one Object[]; insertArguments binds
      // lookup, site, name and type ahead of it, so the resulting handle takes the site's own
      // parameters.
      site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle()
        .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
      return site;
    } catch (Exception e) {
      throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
        .append(type.toString()).toString(), e);
    }
  }

  // Instance constructor
  public SymbolRef(int opcode,  String name, String owner, String descriptor) {

    // A null name or descriptor fails here with NullPointerException; each replace swaps every
    // occurrence of one decoded text for another.
    name = name.replace(decodeText0(6247, 284857491260322L),decodeText1(6248, 284857491260322L));

    descriptor = descriptor.replace(decodeText2(6249, 284857491260322L),decodeText3(6250, 284857491260322L));

    this.opcode = opcode;
    this.name = name;
    this.owner = owner;
    this.descriptor = descriptor;
  }

  // Instance public methods

  public String getOwner() {
    return owner;
  }

  public static void setState(int i) {
    // Static, so a call changes the value seen by all callers, including getInitialState.
    state = i;
  }

  /*
    Return Value:
    true if the two symbols are equivalent, false otherwise.
  */
  public boolean matches(SymbolRef that) {
    // The test is one-sided: each of name, owner and descriptor matches when it is equal, or when
    // this object's value equals a fixed decoded text, which the argument's value does not get. So
    // a.matches(b) can be true while b.matches(a) is false.
    return this.opcode == that.opcode
    && ((this.name.equals(that.name))||(this.name.equals(decodeText4(6251, 284857491260322L)))) && (this.owner.equals(that.owner)||this.owner.equals(decodeText5(6252, 284857491260322L))) && (this.descriptor.equals(that.descriptor)||this.descriptor.equals(decodeText6(6253, 284857491260322L)));
  }

  public String getName2() {
    return name;
  }

  public static int getState() {
    return state;
  }

  public static int getInitialState() {
    // Gives 47 only while the shared state is zero; after the static initializer has run it is
    // nonzero unless setState(0) was called.
    int state = getState();
    if (state == 0)
      return 47;
    return 0;
  }


  // Method Resolution

  private static Method resolveMethod(long key) {
    // Decoding happens before the cache check, so stringTable[i] is filled whenever
    // resolvedCache[i] is still a String.
    int i = decodeStringSlot(key);
    Object o = resolvedCache[i];
    if (o instanceof String) {
      final String string = stringTable[i];

      // Parts of the text are separated by the character with code 8. The first part is the
      // owner's class key written in base 36, so "1z" gives 1*36+35 = 71.
      int start = 0, end = string.indexOf(8, start);

      Class owner = resolveClass(Long.parseLong(string.substring(start, end), 36));

      start = end + 1;

      end = string.indexOf(8, start);

      String name = string.substring(start, end);

      // Each type key after the name, the return type included, ends with a separator, so the
      // number of separators after the name equals the number of types.
      int i2 = -1;

      int i3 = end;

      // Count the separators after the name
      do {
        // Trace for owner, name, p1, p2, r, each followed by a separator: i3 starts at the name's
        // separator and then finds the three after p1, p2 and r, so i2 ends at 3.
        i2++;
        i3++;
        i3 = string.indexOf(8, i3);
      } while (i3 > -1);

      // The last type is the return type, so with i2 = 3 there are 2 parameters; i2 = 1 gives a
      // method with no parameters.
      int paramcount = i2 - 1;

      Class[] params = new Class[paramcount];
      Class returnType = null;

      int end2 = end + 1;

      // Parameter types first, the return type last
      for (int index = 0; index < i2; index++) {
        // Every type, parameter or return, is resolved into returnType, and only the first
        // paramcount go into params, so the final value left there is the return type.
        end = string.indexOf(8, end2);

        returnType = resolveClass(Long.parseLong(string.substring(end2, end), 36));

        if (index < paramcount)
          params[index] = returnType;

        end2 = end + 1;
      }

      Class ownerCurrent = owner;
      Method method = null;

      /* Check in owner and superclasses */
      while(true) {
        // First pass: the owner's declared methods, then each superclass's, until a match is
        // found.
        method = findDeclaredMethod(ownerCurrent, name, returnType, paramcount, params);

        if (method != null) {
          resolvedCache[i] = method;
          return method;
        }

        // Stops at java.lang.Object, so its declared methods are searched last.
        if (ownerCurrent.getName().equals("java.lang.Object"))
          break;

        ownerCurrent = ownerCurrent.getSuperclass();

        // A null superclass happens for an interface owner; the search then ends after one class
        // held by a fixed key is resolved.
        if (ownerCurrent == null) {
          ownerCurrent = resolveClass(236208246027974L);
          break;
        }
      }

      // Second pass: the interfaces of the owner and of each superclass, each searched depth-first
      // through its super-interfaces.
      ownerCurrent = owner;

      /* Check in owner interfaces and superclass interfaces */
      while(true) {
        Class[] interfaces = ownerCurrent.getInterfaces();

        if (interfaces != null) {
          for(int index = 0; index < interfaces.length; index++) {
            method = findMethodInInterfaces(interfaces[index], name, returnType, paramcount, params);

            if (method != null) {
              resolvedCache[i] = method;
              return method;
            }
          }
        }

        if (ownerCurrent.getName().equals("java.lang.Object"))
          break;

        // Unlike the first pass, this loop ends only on reaching a class named java.lang.Object.
        ownerCurrent = ownerCurrent.getSuperclass();

        if (ownerCurrent == null)
          ownerCurrent = resolveClass(236208246027974L);
      }

      // Reached when neither pass matches; the message lists owner, return type, name and
      // parameter types, with the owner as encoded and not where the search stopped.
      StringBuffer buffer = new StringBuffer();

      buffer.append("NoSuchMethodException in ").
        append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

      int index = 0;

      while (index < paramcount) {
        buffer.append(params[index].getName());

        if (++index < paramcount)
          buffer.append(", ");
      }

      buffer.append(')');

      throw new RuntimeException(buffer.toString());

    } else
      return (Method) o;
  }

  /*
    Returns null if not found
  */
  private static Method findMethodInInterfaces(Class i, String name, Class returnType, int paramcount, Class[] params) {
    // The interface's own declared methods come first, then its super-interfaces depth-first, and
    // the first hit is returned.
    Method m = findDeclaredMethod(i, name, returnType, paramcount, params);

    if (m != null)
      return m;

    Class[] interfaces = i.getInterfaces();

    if (interfaces != null)
      for(int index = 0; index < interfaces.length; index++) {
        m = findMethodInInterfaces(interfaces[index], name, returnType, paramcount, params);

        if (m != null)
          return m;
      }

    return null;
  }

  /*
    Returns null if not found
  */
  private static Method findDeclaredMethod(Class c, String name, Class returnType, int paramcount, Class[] params) {
    // Types are compared with ==, so only exact class matches count, with no boxing or subtype
    // widening; among several matches, the first in getDeclaredMethods order wins.
    for(Method m : c.getDeclaredMethods()) {
      if (m.getName().equals(name) &&
        m.getReturnType() == returnType) {

        Class[] types = m.getParameterTypes();

        if (types.length == paramcount) {
          int i3 = 0;
          while (true) {
            if (i3 >= paramcount)
              return m;

            // Any mismatched parameter rejects this candidate and moves on to the next declared
            // method.
            if (types[i3] != params[i3])
              break;

            i3++;
          }
        }
      }
    }

    return null;
  }


  // Field or method

  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String insname, MethodType type, long key) {
    // Instruction kind is encoded in the first character
    char cmd = insname.charAt(0);

    // The first character of the instruction name picks the kind of handle: codes 212, 251, 76 and
    // 253 mean field access, and any other code means a method call.
    MethodHandle handle = null;

    Field f = null;

    Method m = null;

    try {
      if (cmd == 212 || cmd == 251 || cmd == 76 ||
        cmd == 253) {

        // Field instruction

        f = resolveField(key);

        Class owner = f.getDeclaringClass();

        String fieldname = f.getName();

        Class type2 = f.getType();

        // 212 gives an instance getter, 251 an instance setter, 76 a static getter, and 253 (the
        // last field code) a static setter.
        if (cmd == 212)
          handle = lookup.findGetter(owner, fieldname, type2);
        else if (cmd == 251)
          handle = lookup.findSetter(owner, fieldname, type2);
        else if (cmd == 76)
          handle = lookup.findStaticGetter(owner, fieldname, type2);
        else
          handle = lookup.findStaticSetter(owner, fieldname, type2);

      } else {
        // Method instruction

        m = resolveMethod(key);

        Class owner = m.getDeclaringClass();

        String methodname = m.getName();

        Class type2 = m.getReturnType();

        Class[] args = m.getParameterTypes();

        MethodType mtype = MethodType.methodType(type2, args);

        // 111 gives a virtual handle, 201 a static handle, and any other code a special handle
        // with the declaring class as the special caller, so a lookup without private access to
        // that class fails here.
        if (cmd == 111)
          handle = lookup.findVirtual(owner, methodname, mtype);
        else if (cmd == 201)
          handle = lookup.findStatic(owner, methodname, mtype);
        else
          handle = lookup.findSpecial(owner, methodname, mtype, owner);
      }

      // Adds an ignored long as the last parameter so the handle accepts the key that every call
      // of the site passes last; type must therefore end with the key.
      handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);

    } catch (Exception e) {
      // Any lookup failure becomes a RuntimeException naming the member resolved so far, or " null
      // " if resolution itself failed.
      StringBuilder x = new StringBuilder();

      x.append(e.getClass().getName()).append(" : ").append((f != null) ? f.toString() : (m != null) ? m.toString() : " null ").append(" : ").append(e.toString());

      throw new RuntimeException(x.toString());
    }

    return handle;
  }

  /*
    Returns null if not found
  */
  private static Field findFieldInInterfaces(Class i, String name, Class type) {
    // Same depth-first order as findMethodInInterfaces: declared fields, then each super-interface
    // in turn.
    Field f = findDeclaredField(i, name, type);

    if (f != null)
      return f;

    // Get interfaces declared by this interface
    Class[] interfaces = i.getInterfaces();

    if (interfaces != null)
      for(int index = 0; index < interfaces.length; index++) {
        f = findFieldInInterfaces(interfaces[index], name, type);

        if (f != null)
          return f;
      }

    return null;
  }

  private static Field findDeclaredField(Class c, String name, Class type) {
    // Both name and type must match exactly; the first matching declared field is returned.
    for(Field f : c.getDeclaredFields()) {
      if (f.getName().equals(name) && f.getType() == type)
        return f;
    }

    return null;
  }

  private static Field resolveField(long key) {
    // Field text has three parts: owner key in base 36, name, then type key, which runs to the end
    // of the text with no trailing separator.
    int i = decodeStringSlot(key);

    Object o = resolvedCache[i];

    if (o instanceof String) {
      final String string = stringTable[i];

      int start = 0, end = string.indexOf(8, start);

      Class owner = resolveClass(Long.parseLong(string.substring(start, end), 36));

      start = end + 1;

      end = string.indexOf(8, start);

      String name = string.substring(start, end);

      start = end + 1;

      Class type = resolveClass(Long.parseLong(string.substring(start), 36));

      Field f = null;

      Class owner2 = owner;

      // Each level checks declared fields, then its interfaces, then moves to the superclass; the
      // cache is filled on the first hit.
      while(true) {
        f = findDeclaredField(owner2, name, type);

        if (f != null) {
          resolvedCache[i] = f;
          return f;
        }

        Class[] interfaces = owner2.getInterfaces();

        if (interfaces != null)
          for(int index2 = 0; index2 < interfaces.length; index2++) {
            f = findFieldInInterfaces(interfaces[index2], name, type);

            if (f != null) {
              resolvedCache[i] = f;
              return f;
            }
          }

        // Reaching java.lang.Object without a match ends the search with a RuntimeException.
        if (owner2.getName().equals("java.lang.Object")) {
          StringBuffer buffer = new StringBuffer();

          buffer.append("NoSuchFieldException in ").
            append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);

          throw new RuntimeException(buffer.toString());
        }

        owner2 = owner2.getSuperclass();

        // With no superclass, the walk continues from the class held by a fixed key.
        if (owner2 == null)
          owner2 = resolveClass(236208246027974L);
      }

    } else
      return (Field) o;
  }

  // Class

  private static Class resolveClass(long key) {
    // Class entries are only loaded once; a loading failure leaves the slot unresolved, so the
    // next call tries again.
    Class c = null;

    int i = decodeStringSlot(key);

    Object o = resolvedCache[i];

    if (o instanceof String) {
      try {
        // The decoded text must be a name that Class.forName accepts.
        c = Class.forName(stringTable[i]);

        resolvedCache[i] = c;
      } catch (Exception e) {
        throw new RuntimeException(e.toString());
      }
    } else
      c = (Class) o;

    return c;
  }

  /*
    Decode slot key and return the slot index, decoding the slot's string on first use.
  */
  private static int decodeStringSlot(long key) {
    // The top 18 bits select the slot.
    int i = (int) (key >>> 46);

    // Decoding happens once per slot.
    if (stringTable[i] != null)
      return i; // String has been decoded, return i

    Object o = resolvedCache[i];

    // A slot already holding a resolved object has nothing to decode, so its index is returned as
    // is.
    if (!(o instanceof String)) {
      return i; // Resolved Key inserted into slot. Return i.
    }

    int seed;

    // Bits 42 to 47 form a selector from 0 to 63; the table maps each selector to a seed, with 63
    // falling to the default.
    switch ( (int) (key >>> 42 & 0x3F)) {
      case 0: seed = 26; break;
      case 1: seed = 43; break;
      case 2: seed = 37; break;
      case 3: seed = 23; break;
      case 4: seed = 47; break;
      case 5: seed = 45; break;
      case 6: seed = 50; break;
      case 7: seed = 14; break;
      case 8: seed = 52; break;
      case 9: seed = 35; break;
      case 10: seed = 51; break;
      case 11: seed = 33; break;
      case 12: seed = 59; break;
      case 13: seed = 39; break;
      case 14: seed = 62; break;
      case 15: seed = 20; break;
      case 16: seed = 44; break;
      case 17: seed = 31; break;
      case 18: seed = 63; break;
      case 19: seed = 36; break;
      case 20: seed = 54; break;
      case 21: seed = 16; break;
      case 22: seed = 38; break;
      case 23: seed = 8; break;
      case 24: seed = 49; break;
      case 25: seed = 25; break;
      case 26: seed = 60; break;
      case 27: seed = 34; break;
      case 28: seed = 9; break;
      case 29: seed = 10; break;
      case 30: seed = 1; break;
      case 31: seed = 12; break;
      case 32: seed = 7; break;
      case 33: seed = 48; break;
      case 34: seed = 15; break;
      case 35: seed = 30; break;
      case 36: seed = 53; break;
      case 37: seed = 19; break;
      case 38: seed = 0; break;
      case 39: seed = 57; break;
      case 40: seed = 5; break;
      case 41: seed = 42; break;
      case 42: seed = 2; break;
      case 43: seed = 18; break;
      case 44: seed = 13; break;
      case 45: seed = 58; break;
      case 46: seed = 29; break;
      case 47: seed = 55; break;
      case 48: seed = 46; break;
      case 49: seed = 3; break;
      case 50: seed = 27; break;
      case 51: seed = 56; break;
      case 52: seed = 6; break;
      case 53: seed = 41; break;
      case 54: seed = 61; break;
      case 55: seed = 4; break;
      case 56: seed = 17; break;
      case 57: seed = 21; break;
      case 58: seed = 40; break;
      case 59: seed = 22; break;
      case 60: seed = 28; break;
      case 61: seed = 11; break;
      case 62: seed = 24; break;
      default: seed = 32;
    }

    int mod = seed;

    int bytemask = 0x7F;

    int numbytes = 6;

    int bits = 7;

    int[] keys = new int[numbytes];

    // Split the key into six 7-bit values, each shifted down by the seed
    for(int i3 = 0; i3 < numbytes; i3++) {
      // The low 42 bits form six 7-bit values, highest first, and the seed is subtracted from each
      // modulo 128. For example, a value of 10 with seed 26 gives 10 - 26 = -16, then +128 = 112.
      int k = (int) (key >>> bits * (numbytes - 1 - i3) & bytemask) - mod;

      if (k < 0)
        k += 128;

      keys[i3] = k;
    }

    char[] chars = ((String) o).toCharArray();

    for(int i3 = 0; i3 < chars.length; i3++) {
      int k = keys[i3 % keys.length];

      // A zero value ends decoding, leaving every later character unchanged.
      if (k == 0)
        break;

      // The six values are XORed with the characters in turn, repeating every six characters.
      chars[i3] ^= k;
    }

    // The encoded text stays in resolvedCache as the slot's unresolved marker.
    stringTable[i] = new String(chars);

    return i;
  }

  // Static initialization block

  static {
    // Runs after the two static arrays are created, since the static initializers run in textual
    // order.
    initTables();

    // 3 ^ 48 is 51 (000011 XOR 110000 = 110011), so after class setup getInitialState returns 0
    // until state is set back to zero.
    if (getState() == 0)
      setState(3 ^ 48);
  }

  // Instance public get methods.

  public String getDescriptor() {
    return descriptor;
  }

  public int getOpcode() {
    return opcode;
  }


  // Class Bootstrapping

  private static void initTables() {
    // Slot 1 holds int.class from the start, so resolveClass returns the primitive type for it
    // without calling Class.forName; the other slots hold Strings and count as unresolved.
    resolvedCache[0] = "";
    resolvedCache[1] = int.class;
    stringTable[1] = "java/lang/Integer";
    resolvedCache[2] = "";
    resolvedCache[3] = "";
    resolvedCache[4] = "";
  }

  // Rethrows any throwable without declaring it

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    // The generic cast lets a checked throwable escape undeclared, and the RuntimeException return
    // type lets callers write throw rethrow(e).
    throw (T) t;
  }

  // Lazily linked call sites and method handles


  private static final class Linkage {
    /**
     * Nine cells: 0 and 2 to 7 for the seven decodeText methods, 1 for decoderHandle and 8 for
     * invokeHandle.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object site, LinkageError error) {
      // compareAndSet keeps only the first stored Linkage, so racing threads all end up with the
      // same value or the same error.
      cells.compareAndSet(cell, null, new Linkage(site, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored failure is thrown again on every later use instead of retrying the lookup.
      if (error != null)
        throw error;
      return value;
    }

    static Object makeSite(MethodHandle bsm, Object... args) {
      try {
        // The bootstrap result must be a CallSite whose target type equals args[2]; otherwise
        // ClassCastException or WrongMethodTypeException is wrapped in a BootstrapMethodError.
        Object s = bsm.invokeWithArguments(args);
        if (!(s instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) s).getTarget().type().equals((MethodType) args[2]))
          throw new WrongMethodTypeException();
        return s;
      } catch (Error e) {
        // Errors, LinkageError included, pass through unwrapped so keep can store them.
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object makeConstant(MethodHandle bsm, Object... args) {
      try {
        // The bootstrap must take a Lookup first and at least two parameters; identity on args[2]
        // checks that the result converts to that class.
        if (bsm.type().parameterCount() < 2 ||
                bsm.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException roe) {
      // A LinkageError cause is returned as is; otherwise the exception type picks the error, with
      // IncompatibleClassChangeError as the fallback.
      if (roe.getCause() instanceof LinkageError)
        return (LinkageError) roe.getCause();
      LinkageError er = new IncompatibleClassChangeError(roe.getMessage());
      if (roe instanceof IllegalAccessException)
        er = new IllegalAccessError(roe.getMessage());
      if (roe instanceof NoSuchMethodException)
        er = new NoSuchMethodError(roe.getMessage());
      if (roe instanceof NoSuchFieldException)
        er = new NoSuchFieldError(roe.getMessage());
      // The cause is the original cause when there is one, else the exception itself.
      er.initCause(roe.getCause() == null ? roe : roe.getCause());
      return er;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // Same undeclared-throw pattern as rethrow, used by the decodeText methods.
      throw (T) t;
    }
  }

  private static String decodeText0(int slot, long key) {
    // The site is made once through decoderHandle and cached in cell 0; later calls reuse it or
    // rethrow its stored failure.
    Linkage call = Linkage.cells.get(0);
    if (call == null)
      try {
        call = (Linkage.keep(0, Linkage.makeSite(decoderHandle(), (MethodHandles.Lookup) MethodHandles.lookup(),"" ,
          (MethodType) decoderType()), (LinkageError) null));
      } catch (LinkageError e) {
        call = (Linkage.keep(0, (CallSite) null, (LinkageError) e));
      }
    try {
      // invokeExact needs the exact (int, long) to String types, which the casts fix.
      return (String) ((CallSite) call.get()).getTarget().invokeExact((int) slot, (long) key);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle decoderHandle() {
    // Looks up a static SymbolRef method of type callSiteType once and caches either the handle or
    // its mapped failure in cell 1.
    Linkage call = Linkage.cells.get(1);
    if (call == null)
      try {
        call = (Linkage.keep(1,
          MethodHandles.lookup().findStatic(SymbolRef.class,
          "" ,
          callSiteType()),
          (LinkageError) null));
      } catch (ReflectiveOperationException e) {
        call = (Linkage.keep(1,
          (MethodHandle) null,
          (LinkageError) Linkage.failure(e)));
      } catch (LinkageError e) {
        call = (Linkage.keep(1,
          (MethodHandle) null,
          (LinkageError) e));
      }
    return (MethodHandle) call.get();
  }

  private static MethodType callSiteType() {
    // The same shape as linkCallSite: Lookup, String and MethodType in, CallSite out.
    Class<?>[] paramTypes = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      };

    MethodType mtype = MethodType.methodType(CallSite.class, paramTypes);
    return mtype;
  }

  private static MethodType decoderType() {
    // The call-site type that makeSite checks against the target of every decodeText site.
    Class<?>[] paramTypes = {int.class, long.class};

    MethodType mtype = MethodType.methodType(String.class, paramTypes);
    return mtype;
  }

  private static String decodeText1(int slot, long key) {
    // Same as decodeText0 but with cell 2; cells 3 to 7 serve decodeText2 to decodeText6 in order.
    Linkage call = Linkage.cells.get(2);
    if (call == null)
      try {
        call = (Linkage.keep(2, Linkage.makeSite(decoderHandle(), (MethodHandles.Lookup) MethodHandles.lookup(),"" ,
          (MethodType) decoderType()), (LinkageError) null));
      } catch (LinkageError e) {
        call = (Linkage.keep(2, (CallSite) null, (LinkageError) e));
      }
    try {
      return (String) ((CallSite) call.get()).getTarget().invokeExact((int) slot, (long) key);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static String decodeText2(int slot, long key) {
    Linkage call = Linkage.cells.get(3);
    if (call == null)
      try {
        call = (Linkage.keep(3, Linkage.makeSite(decoderHandle(), (MethodHandles.Lookup) MethodHandles.lookup(),"" ,
          (MethodType) decoderType()), (LinkageError) null));
      } catch (LinkageError e) {
        call = (Linkage.keep(3, (CallSite) null, (LinkageError) e));
      }
    try {
      return (String) ((CallSite) call.get()).getTarget().invokeExact((int) slot, (long) key);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static String decodeText3(int slot, long key) {
    Linkage call = Linkage.cells.get(4);
    if (call == null)
      try {
        call = (Linkage.keep(4, Linkage.makeSite(decoderHandle(), (MethodHandles.Lookup) MethodHandles.lookup(),"" ,
          (MethodType) decoderType()), (LinkageError) null));
      } catch (LinkageError e) {
        call = (Linkage.keep(4, (CallSite) null, (LinkageError) e));
      }
    try {
      return (String) ((CallSite) call.get()).getTarget().invokeExact((int) slot, (long) key);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static String decodeText4(int slot, long key) {
    Linkage call = Linkage.cells.get(5);
    if (call == null)
      try {
        call = (Linkage.keep(5, Linkage.makeSite(decoderHandle(), (MethodHandles.Lookup) MethodHandles.lookup(),"" ,
          (MethodType) decoderType()), (LinkageError) null));
      } catch (LinkageError e) {
        call = (Linkage.keep(5, (CallSite) null, (LinkageError) e));
      }
    try {
      return (String) ((CallSite) call.get()).getTarget().invokeExact((int) slot, (long) key);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static String decodeText5(int slot, long key) {
    Linkage call = Linkage.cells.get(6);
    if (call == null)
      try {
        call = (Linkage.keep(6, Linkage.makeSite(decoderHandle(), (MethodHandles.Lookup) MethodHandles.lookup(),"" ,
          (MethodType) decoderType()), (LinkageError) null));
      } catch (LinkageError e) {
        call = (Linkage.keep(6, (CallSite) null, (LinkageError) e));
      }
    try {
      return (String) ((CallSite) call.get()).getTarget().invokeExact((int) slot, (long) key);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static String decodeText6(int slot, long key) {
    Linkage call = Linkage.cells.get(7);
    if (call == null)
      try {
        call = (Linkage.keep(7, Linkage.makeSite(decoderHandle(), (MethodHandles.Lookup) MethodHandles.lookup(),"" ,
          (MethodType) decoderType()), (LinkageError) null));
      } catch (LinkageError e) {
        call = (Linkage.keep(7, (CallSite) null, (LinkageError) e));
      }
    try {
      return (String) ((CallSite) call.get()).getTarget().invokeExact((int) slot, (long) key);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle invokeHandle() {
    // Looks up a static SymbolRef method of type invokeType once and caches it or its failure in
    // cell 8; linkCallSite builds every initial site target from it.
    Linkage call = Linkage.cells.get(8);
    if (call == null)
      try {
        call = (Linkage.keep(8,
          MethodHandles.lookup().findStatic(SymbolRef.class,
          "" ,
          invokeType()),
          (LinkageError) null));
      } catch (ReflectiveOperationException e) {
        call = (Linkage.keep(8,
          (MethodHandle) null,
          (LinkageError) Linkage.failure(e)));
      } catch (LinkageError e) {
        call = (Linkage.keep(8,
          (MethodHandle) null,
          (LinkageError) e));
      }
    return (MethodHandle) call.get();
  }

  private static MethodType invokeType() {
    // Matches bootstrap's signature: Lookup, MutableCallSite, String, MethodType and Object[] in,
    // Object out.
    Class<?>[] paramTypes = {
      MethodHandles.Lookup.class,
      MutableCallSite.class,
      String.class,
      MethodType.class,
      Object[].class,
      };

    MethodType mtype = MethodType.methodType(Object.class, paramTypes);
    return mtype;
  }

}
