/*
 * Palette defines four static instances, each built at class initialization from a label returned
 * by its own call-site-backed string method, and keeps them in a shared list. A lazy linking layer
 * sits behind those calls. Six CallCell slots hold each site or handle once it has been created.
 * Each long key selects a table slot and is decoded into text naming a class, field or method. The
 * resolved reflective objects replace the slot's entry so that later lookups skip decoding. Each
 * mutable call site first routes through invokeLinked, which resolves the real handle and rebinds
 * the site to it.
 */
package app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Palette implements Named {
    /**
     * Each slot holds a String while unresolved; resolveClass, resolveField and resolveMethod
     * replace it with the resolved Class, Field or Method.
     */
    private static final Object[] cache;
    /**
     * Holds the decoded text for each slot; a non-null entry tells decodeIndex the slot was
     * already decoded.
     */
    private static final String[] symbolNames;
    /**
     * These four instances are assigned in the static block in this order and are also appended to
     * values in the same order.
     */
    public static Palette FIRST;
    public static Palette SECOND;
    public static Palette THIRD;
    public static Palette FOURTH;
    /**
     * A plain static with no synchronization; the static block sets it to 0, so computeCode starts
     * in its zero branch.
     */
    private static int state;
    /**
     * getValues hands out this same mutable list, so a change made through any reference is seen
     * by every caller.
     */
    public static List<Palette> values;

    public static int getState() {
        return state;
    }

    private final String label;

    /**
     * Checks the owner's declared fields first, then recurses depth-first into each interface in
     * declaration order and returns the first match. Superclasses are not walked here;
     * resolveField handles the superclass chain.
     */
    private static Field findField(Class owner, String name, Class type) {
      Field field = findDeclaredField(owner, name, type);
      if(field != null) {
        return field;
      } else {
        Class[] interfaces = owner.getInterfaces();
        if(interfaces != null) {
          for(int index = 0; index < interfaces.length; ++index) {
            Field found = findField(interfaces[index], name, type);
            if(found != null) {
              return found;
            }
          }
        }
  
        return null;
      }
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * Returns 27 while state is 0 and 0 for any other value; after class initialization it yields
     * 27 until setState changes the state.
     */
    public static int computeCode() {
        int current = getState();

        try {
          if(current == 0) {
            return 27;
          } else {
            return 0;
          }
        } catch (GameException error) {
          throw passThrough(error);
        }
    }

    private final String description;

    public String getDescription() {
        return description;
    }

    public Palette(String label, String description) {
        this.label = label;
        this.description = description;
    }

    /**
     * A match needs the same name and the identical field type (compared with ==), so a field
     * declared with a subtype or supertype is not returned. Only fields declared directly on owner
     * are seen.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
      Field[] fields = owner.getDeclaredFields();
      Field[] candidates = fields;
      int index = 0;
  
      for(int count = fields.length; index < count; ++index) {
        Field field = candidates[index];
        String fieldName = field.getName();
        if(fieldName.equals(name) && field.getType() == type) {
          return field;
        }
      }
  
      return null;
    }

    public static void setState(int state) {
        Palette.state = state;
    }

    static {
        // Both arrays must exist and initTable must have filled them before the labels below are
        // built, because linking and resolution read these slots.
        cache = new Object[5];
        symbolNames = new String[5];
        initTable();
        // Each label has its own decode method and CallCell slot (0, 2, 3 and 4). The four calls
        // differ only in their first argument.
        FIRST = new Palette(decodeString0(2447, 341385474758925L));
        SECOND = new Palette(decodeString1(2448, 341385474758925L));
        THIRD = new Palette(decodeString2(2449, 341385474758925L));
        FOURTH = new Palette(decodeString3(2450, 341385474758925L));
        // The list order matches the field order, FIRST through FOURTH.
        values = new ArrayList();
        values.add(FIRST);
        values.add(SECOND);
        values.add(THIRD);
        values.add(FOURTH);
        // Runs last, so any state change made while the labels were built is reset to 0.
        setState(0);
    }

    /**
     * Slot 1 already holds a Class, so resolveClass returns it without a lookup, and its preset
     * symbolNames entry stops decodeIndex from decoding it. The other four slots hold String
     * entries, which mark them as still unresolved.
     */
    private static void initTable() {
      Object[] table = cache;
      table[0] = "";
      table[1] = Integer.TYPE;
      symbolNames[1] = "java/lang/Integer";
      table[2] = "";
      table[3] = "";
      table[4] = "";
    }

    /**
     * Delegates to the two-argument constructor with a fixed description.
     */
    public Palette(String label) {
        this(label, "");
    }

    @Override
    public String toString() {
        // Gives the same text as getLabel, so printing an instance shows its label.
        return label;
    }

    // The first character of the site name selects the kind of handle: field access or method call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
      char kind = name.charAt(0);
      Object unused = null;
      Field field = null;
      Method method = null;
  
      MethodHandle handle;
      try {
        // These four kinds build field handles: in order, an instance getter, an instance setter,
        // a static getter and a static setter, all for the field resolved from key.
        if(kind == '\u00eb' || kind == 103 || kind == 113 || kind == '\u00f9') {
          field = resolveField(key);
          Class owner = field.getDeclaringClass();
          String fieldName = field.getName();
          Class fieldType = field.getType();
          if(kind == '\u00eb') {
            handle = lookup.findGetter(owner, fieldName, fieldType);
          } else if(kind == 103) {
            handle = lookup.findSetter(owner, fieldName, fieldType);
          } else if(kind == 113) {
            handle = lookup.findStaticGetter(owner, fieldName, fieldType);
          } else {
            handle = lookup.findStaticSetter(owner, fieldName, fieldType);
          }
        } else {
          method = resolveMethod(key);
          Class owner = method.getDeclaringClass();
          String methodName = method.getName();
          MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
          // Kind 65 gives a virtual handle and 84 a static one. Any other kind falls through to
          // findSpecial, using the declaring class as the caller.
          if(kind == 65) {
            handle = lookup.findVirtual(owner, methodName, methodType);
          } else if(kind == 84) {
            handle = lookup.findStatic(owner, methodName, methodType);
          } else {
            handle = lookup.findSpecial(owner, methodName, methodType, owner);
          }
        }
  
        // The site's last parameter is the long key, which the resolved member does not take.
        // Inserting an ignored long at that position makes the handle's arity match the site. For
        // example, a site of (Object,int,long) with a getter of (Object) becomes
        // (Object,int?,long) only at index parameterCount-1, so a (Object,long) site turns a
        // (Object) getter into (Object,long).
        handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
        return handle;
      } catch (Exception error) {
        StringBuilder message = new StringBuilder();
        // The message names the resolved field or method when resolution got that far, otherwise a
        // placeholder, followed by the underlying exception text.
        message.append(error.getClass().getName()).append(" : ").append(field != null?field.toString():(method != null?method.toString():" null ")).append(" : ").append(error.toString());
        throw new RuntimeException(message.toString());
      }
    }

    /**
     * The initial target is invokeHandle's method with lookup, site, name and type bound in front.
     * It collects every call argument into one Object[] and is cast to the site type. The first
     * invocation therefore goes through invokeLinked, which rebinds the site.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
          site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type}), type));
          return site;
        } catch (Exception error) {
          StringBuilder message = new StringBuilder();
          message.append("").append(" : ").append(name).append(" : ").append(type.toString());
          throw new RuntimeException(message.toString(), error);
        }
    }

    /**
     * A method qualifies only if its name matches, its return type is identical and each of the
     * first count parameter types is identical by identity. The inner loop breaks at the first
     * mismatching parameter and moves on to the next declared method.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int count, Class[] types) {
      for (Method method : owner.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getReturnType() == returnType) {
          Class[] parameterTypes = method.getParameterTypes();
          if (parameterTypes.length == count) {
            int index = 0;
            while (true) {
              if (index >= count) {
                return method;
              }
              if (parameterTypes[index] != types[index]) {
                break;
              }
              index++;
            }
          }
        }
      }
      return null;
    }

    /**
     * The decoded entry reads as owner key, field name and type key, separated by '\b'. Both keys
     * are base-36 longs that resolveClass decodes from their own slots. On success the Field
     * replaces the String in cache, so the next call returns it at the final line without
     * decoding.
     */
    private static Field resolveField(long key) {
      int slot = decodeIndex(key);
      Object cached = cache[slot];
      if (cached instanceof String) {
        String entry = symbolNames[slot];
        int position = entry.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(entry.substring(0, position), 36));
        position++;
        int next = entry.indexOf('\b', position);
        String name = entry.substring(position, next);
        next++;
        Class type = resolveClass(Long.parseLong(entry.substring(next), 36));
        Class current = owner;
        // Walks from owner up the superclass chain, checking declared fields and then each
        // interface's fields at every level, until a match or java.lang.Object is reached.
        while (true) {
          Field field = findDeclaredField(current, name, type);
          if (field != null) {
            cache[slot] = field;
            return field;
          }
          Class[] interfaces = current.getInterfaces();
          if (interfaces != null) {
            for (int index = 0; index < interfaces.length; index++) {
              Field found = findField(interfaces[index], name, type);
              if (found != null) {
                cache[slot] = found;
                return found;
              }
            }
          }
          // Reaching Object without a match ends the search with a message naming the owner, type
          // and field name.
          if (current.getName().equals("java.lang.Object")) {
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName())
                    .append(' ').append(name);
            throw new RuntimeException(message.toString());
          }
          current = current.getSuperclass();
          // getSuperclass returns null for interfaces and primitives, so the walk continues from
          // the class resolved from this fixed key.
          if (current == null) {
            current = resolveClass(255771779876869L);
          }
        }
      }
      return (Field) cached;
    }

    /**
     * Mirrors findField for methods: declared methods first, then a depth-first recursion through
     * the interfaces.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int count, Class[] types) {
      Method method = findDeclaredMethod(owner, name, returnType, count, types);
      if (method != null) {
        return method;
      }
      Class[] interfaces = owner.getInterfaces();
      if (interfaces != null) {
        for (int index = 0; index < interfaces.length; index++) {
          Method found = findMethod(interfaces[index], name, returnType, count, types);
          if (found != null) {
            return found;
          }
        }
      }
      return null;
    }

    // Decodes the symbol entry addressed by the key in place and returns its slot.
    private static int decodeIndex(long key) {
      // The slot comes from the top 18 bits; for example, the key 3L << 46 selects slot 3.
      int slot = (int)(key >>> 46);
      if(symbolNames[slot] != null) {
        return slot;
      } else {
        Object cached = cache[slot];
        // A slot that already holds a resolved object needs no decoding.
        if(!(cached instanceof String)) {
          return slot;
        } else {
          int unusedIndex = 0;
          int seed;
          // Bits 42–47 give a value from 0 to 63 that picks a seed from this fixed table; 63
          // reaches the default.
          switch((int)(key >>> 42 & 63L)) {
          case 0:
            seed = 46;
            break;
          case 1:
            seed = 8;
            break;
          case 2:
            seed = 44;
            break;
          case 3:
            seed = 38;
            break;
          case 4:
            seed = 24;
            break;
          case 5:
            seed = 18;
            break;
          case 6:
            seed = 31;
            break;
          case 7:
            seed = 61;
            break;
          case 8:
            seed = 16;
            break;
          case 9:
            seed = 10;
            break;
          case 10:
            seed = 51;
            break;
          case 11:
            seed = 48;
            break;
          case 12:
            seed = 0;
            break;
          case 13:
            seed = 29;
            break;
          case 14:
            seed = 57;
            break;
          case 15:
            seed = 54;
            break;
          case 16:
            seed = 55;
            break;
          case 17:
            seed = 60;
            break;
          case 18:
            seed = 28;
            break;
          case 19:
            seed = 12;
            break;
          case 20:
            seed = 49;
            break;
          case 21:
            seed = 47;
            break;
          case 22:
            seed = 59;
            break;
          case 23:
            seed = 15;
            break;
          case 24:
            seed = 11;
            break;
          case 25:
            seed = 50;
            break;
          case 26:
            seed = 4;
            break;
          case 27:
            seed = 6;
            break;
          case 28:
            seed = 9;
            break;
          case 29:
            seed = 1;
            break;
          case 30:
            seed = 33;
            break;
          case 31:
            seed = 40;
            break;
          case 32:
            seed = 14;
            break;
          case 33:
            seed = 26;
            break;
          case 34:
            seed = 23;
            break;
          case 35:
            seed = 62;
            break;
          case 36:
            seed = 36;
            break;
          case 37:
            seed = 41;
            break;
          case 38:
            seed = 63;
            break;
          case 39:
            seed = 3;
            break;
          case 40:
            seed = 39;
            break;
          case 41:
            seed = 42;
            break;
          case 42:
            seed = 17;
            break;
          case 43:
            seed = 22;
            break;
          case 44:
            seed = 21;
            break;
          case 45:
            seed = 45;
            break;
          case 46:
            seed = 32;
            break;
          case 47:
            seed = 58;
            break;
          case 48:
            seed = 53;
            break;
          case 49:
            seed = 13;
            break;
          case 50:
            seed = 43;
            break;
          case 51:
            seed = 27;
            break;
          case 52:
            seed = 30;
            break;
          case 53:
            seed = 56;
            break;
          case 54:
            seed = 52;
            break;
          case 55:
            seed = 37;
            break;
          case 56:
            seed = 7;
            break;
          case 57:
            seed = 20;
            break;
          case 58:
            seed = 35;
            break;
          case 59:
            seed = 19;
            break;
          case 60:
            seed = 34;
            break;
          case 61:
            seed = 2;
            break;
          case 62:
            seed = 5;
            break;
          default:
            seed = 25;
          }
  
          int offset = seed;
          int[] masks = new int[6];
  
          for(int index = 0; index < 6; ++index) {
            // Index 0 takes bits 35–41 and index 5 takes bits 0–6. Each 7-bit group has the seed
            // subtracted and wraps into 0–127. For example, a group of 10 with seed 46 gives −36,
            // which becomes 92.
            int mask = (int)(key >>> 7 * (5 - index) & 127L) - offset;
            if(mask < 0) {
              mask += 128;
            }
  
            masks[index] = mask;
          }
  
          char[] chars = ((String)cached).toCharArray();
  
          for(int index = 0; index < chars.length; ++index) {
            int mask = masks[index % masks.length];
            // A zero mask ends decoding, leaving the remaining characters unchanged.
            if(mask == 0) {
              break;
            }
  
            // Cycles through the six masks; character 7 uses masks[1].
            chars[index] ^= mask;
          }
  
          // Only the decoded text is stored here; cache still holds the String, which marks the
          // slot as decoded but not yet resolved.
          symbolNames[slot] = new String(chars);
          return slot;
        }
      }
    }

    /**
     * Loads the class named by the decoded text with Class.forName and caches the Class in the
     * slot. A load failure is rethrown as a RuntimeException carrying only the exception's text.
     */
    private static Class resolveClass(long key) {
      Object unused = null;
      int slot = decodeIndex(key);
      Object cached = cache[slot];
  
      Class type;
      try {
        if(cached instanceof String) {
          type = Class.forName(symbolNames[slot]);
          cache[slot] = type;
          return type;
        }
      } catch (Exception error) {
        throw new RuntimeException(error.toString());
      }
  
      type = (Class)cached;
      return type;
    }

    public static List<Palette> getValues() {
        return values;
    }

    /**
     * Returns its argument unchanged, so the caller can write throw with it.
     */
    private static GameException passThrough(GameException error) {
        return error;
    }

    /**
     * The key is always the last collected argument. After the site is rebound, later calls go
     * straight to the resolved handle. This first call spreads the collected array back into
     * separate arguments, and anything thrown is rethrown unwrapped through sneakyThrow.
     */
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
      try {
        long key = ((Long)arguments[arguments.length - 1]).longValue();
        MethodHandle handle = resolveHandle(lookup, site, name, type, key);
        site.setTarget(MethodHandles.explicitCastArguments(handle, type));
        Object result = handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        return result;
      } catch (Throwable error) {
        throw sneakyThrow(error);
      }
    }

    /**
     * The decoded entry reads as owner key, method name and then type keys, each ending in '\b',
     * with the last key being the return type. For O\bN\bA\bB\bR\b the counting loop ends with
     * typeCount 3, giving paramCount 2, the parameters A and B, and the return type R.
     */
    private static Method resolveMethod(long key) {
      int slot = decodeIndex(key);
      Object cached = cache[slot];
      if(cached instanceof String) {
        String entry = symbolNames[slot];
        int position = entry.indexOf('\b');
        Class owner = resolveClass(Long.parseLong(entry.substring(0, position), 36));
        int next = position + 1;
        position = entry.indexOf('\b', next);
        String name = entry.substring(next, position);
        int typeCount = -1;
        int cursor = position;
  
        do {
          ++typeCount;
          ++cursor;
        } while((cursor = entry.indexOf('\b', cursor)) > -1);
  
        int paramCount;
        Class[] paramTypes = new Class[paramCount = typeCount - 1];
        Class returnType = null;
        position += 1;
  
        int index;
        for(index = 0; index < typeCount; ++index) {
          next = entry.indexOf('\b', position);
          // returnType is overwritten on every pass, so after the loop it holds the last key's
          // class, the return type.
          returnType = resolveClass(Long.parseLong(entry.substring(position, next), 36));
          if(index < paramCount) {
            paramTypes[index] = returnType;
          }
  
          position = next + 1;
        }
  
        Class current = owner;
  
        Method method;
        // The first pass searches only declared methods, walking up the superclass chain to
        // Object.
        while(true) {
          method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
          if(method != null) {
            cache[slot] = method;
            return method;
          }
  
          String currentName = current.getName();
          if(currentName.equals("java.lang.Object")) {
            break;
          }
  
          current = current.getSuperclass();
          // When the chain ends without reaching Object, the fixed-key class is resolved and the
          // declared-method pass stops.
          if(current == null) {
            resolveClass(255771779876869L);
            break;
          }
        }
  
        // The second pass searches the interfaces of owner and of each superclass, recursively
        // through findMethod. A null superclass continues from the fixed-key class until Object is
        // reached.
        Class searched = owner;
        while(true) {
          Class[] interfaces = searched.getInterfaces();
          if(interfaces != null) {
            for(index = 0; index < interfaces.length; ++index) {
              method = findMethod(interfaces[index], name, returnType, paramCount, paramTypes);
              if(method != null) {
                cache[slot] = method;
                return method;
              }
            }
          }
  
          String searchedName = searched.getName();
          if(searchedName.equals("java.lang.Object")) {
            break;
          }
  
          Class parent = searched.getSuperclass();
          searched = parent == null?resolveClass(255771779876869L):parent;
        }
  
        StringBuffer message = new StringBuffer();
        // The message lists the return type, name and comma-separated parameter types of the
        // signature that was not found.
        message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        index = 0;
  
        for(int count = paramCount; index < count; ++index) {
          message.append(paramTypes[index].getName());
          if(index + 1 < count) {
            message.append(", ");
          }
        }
  
        message.append(')');
        throw new RuntimeException(message.toString());
      } else {
        return (Method)cached;
      }
    }

    /**
     * The cast to T is erased, so a checked throwable leaves without being declared or wrapped.
     * The method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
      throw (T) error;
    }

    private static String decodeString0(int idx, long hidden) {
        // Creates the call site once and keeps it in CallCell slot 0. A LinkageError raised while
        // linking is stored there too, so every later call rethrows it instead of trying again.
        CallCell linked = CallCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallCell.keep(0, CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type; the String cast on the result
            // supplies the return part of that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, hidden);
        } catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle. A reflective failure is turned into a matching
     * LinkageError by CallCell.failure before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallCell linked = CallCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallCell.keep(1, MethodHandles.lookup().findStatic(Palette.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallCell.keep(1, null, CallCell.failure(error));
            } catch (LinkageError error) {
                linked = CallCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's (Lookup, String, MethodType)CallSite signature.
        return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringType() {
        // The call-site type used by all four decode methods, matching their (int,long) arguments
        // and String result.
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    private static String decodeString1(int idx, long hidden) {
        // Same linking and call as decodeString0, but cached in slot 2.
        CallCell linked = CallCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallCell.keep(2, CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, hidden);
        } catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    private static String decodeString2(int idx, long hidden) {
        // Same as decodeString0, using slot 3.
        CallCell linked = CallCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallCell.keep(3, CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, hidden);
        } catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    private static String decodeString3(int idx, long hidden) {
        // Same as decodeString0, using slot 4.
        CallCell linked = CallCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallCell.keep(4, CallCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, hidden);
        } catch (Throwable error) {
            throw CallCell.pass(error);
        }
    }

    private static MethodHandle invokeHandle() {
        // Slot 5 caches the handle that bootstrap binds as every site's first target; its type
        // comes from invokeType.
        CallCell linked = CallCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallCell.keep(5, MethodHandles.lookup().findStatic(Palette.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallCell.keep(5, null, CallCell.failure(error));
            } catch (LinkageError error) {
                linked = CallCell.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invokeType() {
        // Matches invokeLinked's parameters, with the call arguments collected into the trailing
        // Object[].
        return MethodType.methodType(Object.class, new Class[] {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
    }

    private static final class CallCell {
        /**
         * One cell per slot, 0 through 5; a slot stays null until its first successful or failed
         * link.
         */
        static final AtomicReferenceArray<CallCell> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only into an empty slot. When threads race on the first
         * link, all of them get back whichever cell landed first.
         */
        static CallCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallCell(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is rethrown on each access, so a failed link fails the same way every
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args arrive in the order lookup, name, type, so args[2] is the expected MethodType. The
         * returned site's target must have exactly that type. Errors propagate as they are; any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. The result
                // is passed through an identity handle for the class in args[2], which converts it
                // to that type.
                if ((bootstrap.type().parameterCount() < 2)
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the error subtype follows the
         * exception class, starting from IncompatibleClassChangeError. Each later matching check
         * replaces the earlier choice, and the cause attached is the inner cause when one exists,
         * else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Works like sneakyThrow: the erased cast lets callers write throw pass(error) for any
         * throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
