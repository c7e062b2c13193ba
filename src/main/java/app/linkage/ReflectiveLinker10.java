/*
 * Resolves class, method and field references at run time from packed long tokens, and exposes
 * them through call sites. It also holds one object-lookup delegate, chosen in the constructor. A
 * token selects an entry in the parallel slots and encodedNames tables. decodeIndex unmasks that
 * entry's text once, and resolveClass, resolveMethod and resolveField parse it, search the type
 * hierarchy and cache the result back into slots. bootstrap gives a MutableCallSite a collecting
 * handle; on first call bootstrapAndInvoke builds the real handle with createMethodHandle,
 * retargets the site and forwards the call. The nested Linkage cells lazily create and share the
 * helper handles and call sites used by the constructor's string lookups.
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

public class ReflectiveLinker10 extends DynamicLinker5
{
	/**
	 * process forwards every call to this Invoker, so the constructor's version choice fixes the
	 * object's behavior for its whole lifetime.
	 */
	private final Invoker delegate;
	
	/**
	 * Returns whatever delegate.getObject yields for instance; nothing is checked here, so null
	 * handling depends on the Invoker.
	 */
	public Object process(final Object instance)
	{
		return delegate.getObject(instance);
	}
	
	public ReflectiveLinker10()
	{
		super(LinkConfig.linkerConfig);
		// Version 13 takes the name from decodeStringA with flag false; every other version uses
		// decodeStringB with flag true. Both paths pass LinkConfig.delegateConfig, and each decode
		// path has its own linkage cell, so they are linked independently.
		if(GameVersion.current() == 13)
		{
			this.delegate = newMethodRef(decodeStringA(4692, 335447683539017L), false, LinkConfig.delegateConfig);
		}
		else
		{
			this.delegate = newMethodRef(decodeStringB(4693, 335447683539017L), true, LinkConfig.delegateConfig);
		}
	}


    // Resolves the method described by the token's slot ("owner\bname\bparam...\breturn"), searching superclasses first and then interfaces.
    private static Method resolveMethod(long INSTRUCTION_TOKEN)
    {
      // decodeIndex also unmasks the entry text on first use, so it must run before encodedNames
      // is read.
      int INSTRUCTION_INDEX = decodeIndex(INSTRUCTION_TOKEN);
      Object SLOT = slots[INSTRUCTION_INDEX];
      // A String slot means unresolved; the found Method is stored back, so later calls take the
      // else branch.
      if((SLOT instanceof String))
      {
        String encodedNames_slot = encodedNames[INSTRUCTION_INDEX];
        int firstSep = encodedNames_slot.indexOf(8);
        // Owner and type tokens are base-36 longs handed to resolveClass, which resolves each
        // through its own slot.
        Class clazz = resolveClass(Long.parseLong(encodedNames_slot.substring(0, firstSep), 36));
        int secondSep = encodedNames_slot.indexOf(8, firstSep+1);
        String methodName = encodedNames_slot.substring(firstSep+1, secondSep);
        // Counts the tokens after the name, each of them, the return type included, ending with a
        // separator. For "O\bn\bP\bR\b" the loop finds the separators after P and R, giving
        // paramCount 2: one parameter slot and one return type.
        int idx = secondSep;
        int paramCount = -1;
        do
        {
          paramCount++;
          idx++;
        } while ((idx = encodedNames_slot.indexOf(8, idx)) > -1);

        // The last token is the return type and gets no parameter slot, so the entry needs at
        // least a return token.
        Class[] paramTypes = new Class[paramCount-1];
        int endIdx;
        Class returnType = null;
        idx = secondSep+1;
        // Every token is resolved into returnType but only the first paramTypes.length are stored
        // as parameters, so after the loop returnType holds the last token.
        for(int i = 0 ; i < paramCount ; i++)
        {
          endIdx = encodedNames_slot.indexOf(8, idx);
          returnType = resolveClass(Long.parseLong(encodedNames_slot.substring(idx, endIdx), 36));
          if(i < paramTypes.length)
          {
            paramTypes[i] = returnType;
          }
          idx = endIdx + 1;
        }
        // First pass: the methods declared on the class and on each superclass, stopping after
        // java.lang.Object.
        Class currentClass = clazz;
        while(true)
        {
          Method method = findDeclaredMethod(currentClass, methodName, returnType, paramTypes.length, paramTypes);
          if(method != null)
          {
            slots[INSTRUCTION_INDEX] = method;
            return method;
          }
          if(currentClass.getName().equals("java.lang.Object"))
          {
            break;
          }
          currentClass = currentClass.getSuperclass();
          // getSuperclass returns null for interfaces; the token here is resolved, which caches
          // its class in slots, and the first pass ends.
          if(currentClass == null)
          {
            resolveClass(250133022700223L);
            break;
          }
        }
        // Second pass: the superinterfaces of each class in the chain, searched depth-first
        // through findMethod.
        currentClass = clazz;
        while(true)
        {
          Class[] ifaces = currentClass.getInterfaces();
          if(ifaces != null)
          {
            for(int i = 0 ; i < ifaces.length ; i++)
            {
              Method method = findMethod(ifaces[i], methodName, returnType, paramTypes.length, paramTypes);
              if(method != null)
              {
                slots[INSTRUCTION_INDEX] = method;
                return method;
              }
            }
          }
          if(currentClass.getName().equals("java.lang.Object"))
          {
            break;
          }
          currentClass = currentClass.getSuperclass();
          // On a null superclass the walk continues from the class that token resolves to, rather
          // than stopping.
          if(currentClass == null)
          {
            currentClass = resolveClass(250133022700223L);
          }
        }
        // No match in either pass, so it fails with a RuntimeException naming the owner, return
        // type, method and parameter list.
        StringBuffer buffer = new StringBuffer();
        buffer.append("NoSuchMethodException in ").append(clazz.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
        for(int i = 0 ; i < paramTypes.length ; i++)
        {
          buffer.append(paramTypes[i].getName());
          if(i+1 < paramTypes.length)
          {
            buffer.append(", ");
          }
        }
        buffer.append(')');
        throw new RuntimeException(buffer.toString());
      }
      else
      {
        return (Method)SLOT;
      }
    }

    

    /**
     * Builds a handle for the member named by the token, with the kind picked from the call-site
     * name's first character. Method kinds use resolveMethod and field kinds use resolveField. The
     * member's declaring class, name and exact types are then looked up again through caller, so
     * the access checks follow caller's rights. Any lookup failure becomes a RuntimeException
     * recording the member resolved so far.
     */
    private static MethodHandle createMethodHandle(MethodHandles.Lookup caller, MutableCallSite cs, String SIG, MethodType TYPE, long INSTRUCTION_TOKEN)
    {
      MethodHandles.Lookup lk = caller;
      boolean invokeStatic = false;
      boolean invokeSpecial = false;
      boolean invokeVirtual = false;
      boolean getStatic = false;
      boolean putStatic = false;
      boolean getField = false;
      boolean putField = false;
      // The first character of the call site name selects the kind of member access.
      char identifier = SIG.charAt(0);
      switch(identifier)
      {
        case 'm' : {
          invokeVirtual = true;
          break;
        }
        case 'y' : {
          invokeStatic = true;
          break;
        }
        case '\u00c6' : {
          getField = true;
          break;
        }
        case 'a' : {
          putField = true;
          break;
        }
        case 'R' : {
          getStatic = true;
          break;
        }
        case '\u00c3' : {
          putStatic = true;
          break;
        }
        // Any first character not listed above selects invokeSpecial.
        default : {
          invokeSpecial = true;
          break;
        }
      }
      MethodHandle mh = null;
      Field lastField = null;
      Method lastMethod = null;
      try
      {
        if(invokeStatic || invokeSpecial || invokeVirtual)
        {
          Method m = resolveMethod(INSTRUCTION_TOKEN);
          lastMethod = m;
          Class owner = m.getDeclaringClass();
          String methodName = m.getName();
          MethodType methodType = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
          if(invokeVirtual)
          {
            mh = lk.findVirtual(owner, methodName, methodType);
          }
          else if(invokeStatic)
          {
            mh = lk.findStatic(owner, methodName, methodType);
          }
          else 
          {
            // owner is passed as the special caller, so the handle binds to owner's own
            // implementation without virtual dispatch; lookup rules require caller to have private
            // access to owner.
            mh = lk.findSpecial(owner, methodName, methodType, owner);
          }
        }
        else
        {
          Field f = resolveField(INSTRUCTION_TOKEN);
          lastField = f;
          Class owner = f.getDeclaringClass();
          String fieldName = f.getName();
          Class fieldType = f.getType();
          if(getField)
          {
            mh = lk.findGetter(owner, fieldName, fieldType);
          }
          else if(putField)
          {
            mh = lk.findSetter(owner, fieldName, fieldType);
          }
          else if(getStatic)
          {
            mh = lk.findStaticGetter(owner, fieldName, fieldType);
          }
          else
          {
            mh = lk.findStaticSetter(owner, fieldName, fieldType);
          }
        }
        // The trailing long argument is the token and is not passed to the target.
        return MethodHandles.dropArguments(mh, TYPE.parameterCount()-1, long.class);
      } 
      catch(Exception e)
      {
        StringBuilder b = new StringBuilder();
        // The message names the field when one was resolved, else the method, else " null ".
        b.append(e.getClass().getName()).append(" : ").append(lastField != null ? lastField.toString() : (lastMethod != null ? lastMethod.toString() : " null ")).append(" : ").append(e.toString());
        throw new RuntimeException(b.toString());
      }
    }

    

    /**
     * Returns the first method declared directly on clazz, of any access level, whose name matches
     * and whose return and parameter types are identical Class objects. No subtype or boxing match
     * counts, and null means no match on this class.
     */
    private static Method findDeclaredMethod(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes)
    {
      for(Method m : clazz.getDeclaredMethods())
      {
        if(m.getName().equals(methodName))
        {
          if(m.getReturnType() == returnType)
          {
            Class[] methodParams = m.getParameterTypes();
            if(methodParams.length == paramCount)
            {
              boolean matches = true;
              for(int i = 0 ; i < paramCount ; i++)
              {
                if(methodParams[i] != paramTypes[i])
                {
                  matches = false;
                  break;
                }
              }
              if(matches)
              {
                return m;
              }
            }
          }
        }
      }
      return null;
    }

    

    /**
     * Checks clazz itself, then recurses depth-first into each superinterface in getInterfaces
     * order and returns the first hit; superclasses are not visited.
     */
    private static Method findMethod(Class clazz, String methodName, Class returnType, int paramCount, Class[] paramTypes)
    {
      Method method = findDeclaredMethod(clazz, methodName, returnType, paramCount, paramTypes);
      if(method != null)
      {
        return method;
      }
      Class[] ifaces = clazz.getInterfaces();
      if(ifaces != null)
      {
        for(int i = 0 ; i < ifaces.length ; i++)
        {
          method = findMethod(ifaces[i], methodName, returnType, paramCount, paramTypes);
          if(method != null)
          {
            return method;
          }
        }
      }
      return null;
    }

    

    /**
     * Returns the first field declared directly on clazz with this name and exactly this type, or
     * null.
     */
    private static Field findDeclaredField(Class clazz, String fieldName, Class fieldType)
    {
      for(Field f : clazz.getDeclaredFields())
      {
        if(f.getName().equals(fieldName))
        {
          if(f.getType() == fieldType)
          {
            return f;
          }
        }
      }
      return null;
    }

    

    /**
     * Resolves a field token whose entry holds owner, name and type separated by character 8, with
     * the type running to the end of the string. Each class in the superclass chain is checked
     * first for a declared field and then through its superinterfaces, so a field on a subclass's
     * interface wins over one on a superclass. The found Field replaces the String in slots.
     */
    private static Field resolveField(long INSTRUCTION_TOKEN)
    {
      int INSTRUCTION_INDEX = decodeIndex(INSTRUCTION_TOKEN);
      Object SLOT = slots[INSTRUCTION_INDEX];
      if((SLOT instanceof String))
      {
        String encodedNames_slot = encodedNames[INSTRUCTION_INDEX];
        int firstSeparator = encodedNames_slot.indexOf(8);
        Class clazz = resolveClass(Long.parseLong(encodedNames_slot.substring(0, firstSeparator), 36));
        firstSeparator++;
        int secondSeparator = encodedNames_slot.indexOf(8, firstSeparator);
        String fieldName = encodedNames_slot.substring(firstSeparator, secondSeparator);
        Class fieldType = resolveClass(Long.parseLong(encodedNames_slot.substring(secondSeparator+1), 36));
        Class currentClass = clazz;
        do
        {
          Field f = findDeclaredField(currentClass, fieldName, fieldType);
          if(f != null)
          {
            slots[INSTRUCTION_INDEX] = f;
            return f;
          }
          Class[] ifaces = currentClass.getInterfaces();
          if(ifaces != null)
          {
            for(int i = 0 ; i < ifaces.length ; i++)
            {
              f = findField(ifaces[i], fieldName, fieldType);
              if(f != null)
              {
                slots[INSTRUCTION_INDEX] = f;
                return f;
              }
            }
          }
          // java.lang.Object has already been checked at this point, so failing here means the
          // whole chain was searched.
          if(currentClass.getName().equals("java.lang.Object"))
          {
            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchFieldException in ").append(clazz.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(buffer.toString());
          }
          currentClass = currentClass.getSuperclass();
          if(currentClass == null)
          {
            // This continues the same way resolveMethod does when getSuperclass returns null.
            currentClass = resolveClass(250133022700223L);
          }
        }
        while(true);
      }
      else
      {
        return (Field)SLOT;
      }
    }

    

    // Decodes the XOR-masked entry of the token's slot once and caches the plain text in encodedNames.
    private static int decodeIndex(long INSTRUCTION_TOKEN)
    {
      // The top 18 bits give the slot index, bits 42 to 47 choose the seed below, and the low 42
      // bits hold six 7-bit key groups.
      int INSTRUCTION_INDEX = (int)(INSTRUCTION_TOKEN >>> 46);
      // A decoded entry is reused, and a slot that already holds a resolved object needs no text;
      // in both cases the index is returned unchanged.
      if(encodedNames[INSTRUCTION_INDEX] != null)
      {
        return INSTRUCTION_INDEX;
      }
      Object slot = slots[INSTRUCTION_INDEX];
      if(!(slot instanceof String))
      {
        return INSTRUCTION_INDEX;
      }
      int xorSeed;
      // The six-bit selector maps each value from 0 to 63 to a seed; value 63 takes the default
      // branch.
      switch((int)(INSTRUCTION_TOKEN >>> 42 & 63))
      {
        case 0: {
          xorSeed = 1;
          break;
        }
        case 1: {
          xorSeed = 59;
          break;
        }
        case 2: {
          xorSeed = 4;
          break;
        }
        case 3: {
          xorSeed = 0;
          break;
        }
        case 4: {
          xorSeed = 56;
          break;
        }
        case 5: {
          xorSeed = 36;
          break;
        }
        case 6: {
          xorSeed = 37;
          break;
        }
        case 7: {
          xorSeed = 41;
          break;
        }
        case 8: {
          xorSeed = 5;
          break;
        }
        case 9: {
          xorSeed = 12;
          break;
        }
        case 10: {
          xorSeed = 53;
          break;
        }
        case 11: {
          xorSeed = 21;
          break;
        }
        case 12: {
          xorSeed = 33;
          break;
        }
        case 13: {
          xorSeed = 16;
          break;
        }
        case 14: {
          xorSeed = 44;
          break;
        }
        case 15: {
          xorSeed = 61;
          break;
        }
        case 16: {
          xorSeed = 19;
          break;
        }
        case 17: {
          xorSeed = 23;
          break;
        }
        case 18: {
          xorSeed = 11;
          break;
        }
        case 19: {
          xorSeed = 40;
          break;
        }
        case 20: {
          xorSeed = 63;
          break;
        }
        case 21: {
          xorSeed = 27;
          break;
        }
        case 22: {
          xorSeed = 26;
          break;
        }
        case 23: {
          xorSeed = 51;
          break;
        }
        case 24: {
          xorSeed = 38;
          break;
        }
        case 25: {
          xorSeed = 14;
          break;
        }
        case 26: {
          xorSeed = 9;
          break;
        }
        case 27: {
          xorSeed = 57;
          break;
        }
        case 28: {
          xorSeed = 58;
          break;
        }
        case 29: {
          xorSeed = 52;
          break;
        }
        case 30: {
          xorSeed = 62;
          break;
        }
        case 31: {
          xorSeed = 34;
          break;
        }
        case 32: {
          xorSeed = 47;
          break;
        }
        case 33: {
          xorSeed = 50;
          break;
        }
        case 34: {
          xorSeed = 29;
          break;
        }
        case 35: {
          xorSeed = 45;
          break;
        }
        case 36: {
          xorSeed = 28;
          break;
        }
        case 37: {
          xorSeed = 39;
          break;
        }
        case 38: {
          xorSeed = 15;
          break;
        }
        case 39: {
          xorSeed = 17;
          break;
        }
        case 40: {
          xorSeed = 20;
          break;
        }
        case 41: {
          xorSeed = 18;
          break;
        }
        case 42: {
          xorSeed = 42;
          break;
        }
        case 43: {
          xorSeed = 25;
          break;
        }
        case 44: {
          xorSeed = 3;
          break;
        }
        case 45: {
          xorSeed = 30;
          break;
        }
        case 46: {
          xorSeed = 48;
          break;
        }
        case 47: {
          xorSeed = 7;
          break;
        }
        case 48: {
          xorSeed = 13;
          break;
        }
        case 49: {
          xorSeed = 2;
          break;
        }
        case 50: {
          xorSeed = 8;
          break;
        }
        case 51: {
          xorSeed = 6;
          break;
        }
        case 52: {
          xorSeed = 43;
          break;
        }
        case 53: {
          xorSeed = 24;
          break;
        }
        case 54: {
          xorSeed = 49;
          break;
        }
        case 55: {
          xorSeed = 32;
          break;
        }
        case 56: {
          xorSeed = 60;
          break;
        }
        case 57: {
          xorSeed = 54;
          break;
        }
        case 58: {
          xorSeed = 35;
          break;
        }
        case 59: {
          xorSeed = 31;
          break;
        }
        case 60: {
          xorSeed = 46;
          break;
        }
        case 61: {
          xorSeed = 55;
          break;
        }
        case 62: {
          xorSeed = 10;
          break;
        }
        default: {
          xorSeed = 22;
        }
      }
      // Each key is its 7-bit group minus the seed, wrapped into 0..127. For a group of 5 and a
      // seed of 9, 5 minus 9 is -4, and adding 128 gives 124. Groups are read from the most
      // significant one down.
      int[] xorBytes = new int[6];
      for(int src = 0 ; src < 6 ; src++)
      {
        xorBytes[src] = (int)(((INSTRUCTION_TOKEN >>> 7*(5-src)) & 127)-xorSeed);
        if(xorBytes[src] < 0)
        {
          xorBytes[src] += 128;
        }
      }
      char[] strChars = ((String)slot).toCharArray();
      // Keys repeat every six characters; the first zero key ends the loop and leaves the
      // remaining characters as they are.
      for(int n = 0 ; n < strChars.length ; n++)
      {
        int key = xorBytes[n%xorBytes.length];
        if(key == 0)
        {
          break;
        }
        strChars[n] ^= key;
      }
      // Caching makes the unmasking run once per slot; the String in slots stays until a resolver
      // replaces it.
      encodedNames[INSTRUCTION_INDEX] = new String(strChars);
      return INSTRUCTION_INDEX;
    }

    

    /**
     * Same search as findMethod, for fields: clazz first, then its superinterfaces depth-first.
     */
    private static Field findField(Class clazz, String fieldName, Class fieldType)
    {
      Field code = findDeclaredField(clazz, fieldName, fieldType);
      if(code != null)
      {
        return code;
      }
      Class[] ifaces = clazz.getInterfaces();
      if(ifaces != null)
      {
        for(int i = 0 ; i < ifaces.length ; i++)
        {
          code = findField(ifaces[i], fieldName, fieldType);
          if(code != null)
          {
            return code;
          }
        }
      }
      return null;
    }

    

    /**
     * Returns a call site whose target, until replaced, packs every call argument into an
     * Object[]. It passes that array, with caller, the site, id and type, to the handle from
     * bootstrapHandleA. explicitCastArguments fits that generic handle to the site's own type, so
     * primitives are boxed on the way in and the Object result is cast on the way out. Any failure
     * becomes a RuntimeException carrying id and type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller, String id, MethodType type)
    {
      MutableCallSite cs = new MutableCallSite(type);
      try
      {
        MethodHandle mh = bootstrapHandleA();
        mh = MethodHandles.insertArguments(mh.asCollector(Object[].class, type.parameterCount()), 0, caller, cs, id, type);
        mh = MethodHandles.explicitCastArguments(mh, type);
        cs.setTarget(mh);
      }
      catch(Exception e)
      {
        throw new RuntimeException("" + " : " + id + " : " + type.toString(), e);
      }
      return cs;
    }

    

    // Links the call site on its first invocation, then forwards the call to the resolved member.
    private static Object bootstrapAndInvoke(MethodHandles.Lookup caller, MutableCallSite cs, String id, MethodType expectedType, Object[] args)
    {
      try
      {
        // The last argument is the token; unboxing it assumes every linked call site ends with a
        // long parameter.
        MethodHandle handle = createMethodHandle(caller, cs, id, expectedType, (Long)args[args.length-1]);
        // After retargeting, later calls through cs go straight to the member; the cast adapts the
        // handle to the site's type.
        cs.setTarget(MethodHandles.explicitCastArguments(handle, expectedType));
        // The current call is completed through the new handle, spreading all args, including the
        // token that the handle drops.
        return handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch(Throwable t)
      {
        // Rethrows without wrapping, so the caller sees the member's own exception.
        throw rethrowUnchecked(t);
      }
    }

    

    /**
     * Per-slot state: a String means not yet resolved; otherwise the entry is the Class, Method or
     * Field already found. Indexes come from decodeIndex.
     */
    private static final Object[] slots = new Object[5];

    /**
     * Unmasked text for each slot, filled lazily by decodeIndex; a non-null entry also tells
     * decodeIndex that no decoding is needed.
     */
    private static final String[] encodedNames = new String[5];

    /**
     * Fills the tables during class initialization, before any token can be resolved.
     */
    static
    {
      initConstants();
    }

    

    /**
     * Slot 1 starts resolved as int.class with its name already set, so decodeIndex and
     * resolveClass pass it through. The other slots start as strings and are resolved on first
     * use.
     */
    private static void initConstants()
    {
      slots[0] = "";
      slots[1] = int.class;
      encodedNames[1] = "java/lang/Integer";
      slots[2] = "";
      slots[3] = "";
      slots[4] = "";
    }

    

    /**
     * Loads the named class with Class.forName, caches it in slots and returns it, while a slot
     * that already holds a Class is returned directly. A loading failure becomes a
     * RuntimeException carrying only the exception's text.
     */
    private static Class resolveClass(long INSTRUCTION_TOKEN)
    {
      int INSTRUCTION_INDEX = decodeIndex(INSTRUCTION_TOKEN);
      Object SLOT = slots[INSTRUCTION_INDEX];
      try
      {
        if((SLOT instanceof String))
        {
          String clazzName = encodedNames[INSTRUCTION_INDEX];
          Class clazz = Class.forName(clazzName);
          slots[INSTRUCTION_INDEX] = clazz;
          return clazz;
        }
      } catch(Exception e)
      {
        throw new RuntimeException(e.toString());
      }
      return (Class)SLOT;
    }

    // Lazily linked handles and call sites, one cell per use site.
    private static final class Linkage extends Object
    {
      /**
       * Cells 0 and 2 hold bootstrap handles, and cells 1 and 3 hold the call sites behind
       * decodeStringA and decodeStringB.
       */
      static final AtomicReferenceArray<Linkage> cells;
      
      static {
        cells = new AtomicReferenceArray<>(4);
      }

      /**
       * The callers below set either value or error, never both.
       */
      final Object value;
      final LinkageError error;
      
      Linkage(final Object value, final LinkageError error) {
        this.value = value;
        this.error = error;
      }
      
      /**
       * compareAndSet from null lets the first thread's result win. The re-read returns the stored
       * cell, so racing threads all share one value or one error.
       */
      static Linkage keep(final int cell, final Object value, final LinkageError error) {
        final Linkage linked = new Linkage(value, error);
        cells.compareAndSet(cell, null, linked);
        return cells.get(cell);
      }
      
      /**
       * A stored error is thrown on every access, so a failed link stays failed instead of being
       * retried.
       */
      Object get() {
        if (error != null) {
          throw error;
        }
        return value;
      }
      
      /**
       * Runs a call-site bootstrap with lookup, name and type arguments, then applies the checks
       * the JVM applies to an invokedynamic bootstrap result: it must be a CallSite whose target
       * type equals arguments[2]. Errors pass through unchanged, and any other throwable is
       * wrapped in BootstrapMethodError.
       */
      static Object site(final MethodHandle bootstrap, final Object... arguments) {
        try {
          final Object made = bootstrap.invokeWithArguments(arguments);
          if (!(made instanceof CallSite)) {
            throw new ClassCastException();
          }
          if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          }
          return made;
        }
        catch (Error error) {
          throw error;
        }
        catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      }
      
      /**
       * Runs a constant bootstrap, whose first parameter must be a Lookup, and converts its result
       * to the class in arguments[2] through an identity handle. A mismatch therefore fails as a
       * cast error wrapped in BootstrapMethodError.
       */
      static Object constant(final MethodHandle bootstrap, final Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
        catch (Error error) {
          throw error;
        }
        catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      }
      
      /**
       * Maps a reflective failure to the matching LinkageError, returning a LinkageError cause as
       * is. Otherwise the default IncompatibleClassChangeError is replaced by IllegalAccessError,
       * NoSuchMethodError or NoSuchFieldError according to the exception type. The original cause,
       * or the exception itself, is attached.
       */
      static LinkageError failure(final ReflectiveOperationException ex) {
        if (ex.getCause() instanceof LinkageError) {
          return (LinkageError)ex.getCause();
        }
        LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) {
          e = new IllegalAccessError(ex.getMessage());
        }
        if (ex instanceof NoSuchMethodException) {
          e = new NoSuchMethodError(ex.getMessage());
        }
        if (ex instanceof NoSuchFieldException) {
          e = new NoSuchFieldError(ex.getMessage());
        }
        e.initCause((ex.getCause() == null) ? ex : ex.getCause());
        return e;
      }
      
      /**
       * The unchecked cast to T lets any Throwable, checked or not, leave without being declared.
       * The RuntimeException return type lets callers write throw pass(t), though the method never
       * returns.
       */
      static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
        throw (T) t;
      }
    }
	/**
	 * Gives the outer class's static methods the same unchecked rethrow.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        return Linkage.pass(t);
    }
	
	/**
	 * Returns the cached handle to this class's static method of bootstrapTypeA's type. On first
	 * use it looks the handle up and stores either the handle or its mapped LinkageError in cell
	 * 0.
	 */
	private static MethodHandle bootstrapHandleA() {
        Linkage linked;
        if ((linked = Linkage.cells.get(0)) == null) {
            try {
                linked = Linkage.keep(0, MethodHandles.lookup().findStatic(ReflectiveLinker10.class, "", bootstrapTypeA()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(0, null, Linkage.failure(ex));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
	
	/**
	 * The shape that bootstrap binds and collects into: Lookup, MutableCallSite, String,
	 * MethodType and Object[], returning Object.
	 */
	private static MethodType bootstrapTypeA() {
        final Class<?>[] array = new Class<?>[5];
        array[0] = MethodHandles.Lookup.class;
        array[1] = MutableCallSite.class;
        array[2] = String.class;
        array[3] = MethodType.class;
        array[4] = Object[].class;
        return MethodType.methodType((Class<?>)Object.class, array);
    }
	
	/**
	 * Links the call site in cell 1 once through bootstrapHandleB, then calls its target with n
	 * and l. invokeExact needs the target's type to be exactly (int, long)String, which
	 * Linkage.site has already checked against decodeType. Any throwable from the target is
	 * rethrown unchanged.
	 */
	private static String decodeStringA(final int n, final long l) {
        Linkage linked;
        if ((linked = Linkage.cells.get(1)) == null) {
            try {
                linked = Linkage.keep(1, Linkage.site(bootstrapHandleB(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
	
	/**
	 * Like bootstrapHandleA, but for a call-site bootstrap of bootstrapTypeB's type, cached in
	 * cell 2 and shared by both decode paths.
	 */
	private static MethodHandle bootstrapHandleB() {
        Linkage linked;
        if ((linked = Linkage.cells.get(2)) == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ReflectiveLinker10.class, "", bootstrapTypeB()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
	
	private static MethodType bootstrapTypeB() {
        final Class<?>[] array = new Class<?>[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType((Class<?>)CallSite.class, array);
    }
	
	/**
	 * The type of both decoding call sites: an int and a long in, a String out.
	 */
	private static MethodType decodeType() {
        final Class<?>[] array = new Class<?>[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType((Class<?>)String.class, array);
    }
	
	/**
	 * Same as decodeStringA but through its own call site in cell 3, so the two paths are linked
	 * and cached separately.
	 */
	private static String decodeStringB(final int n, final long l) {
        Linkage linked;
        if ((linked = Linkage.cells.get(3)) == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandleB(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
	
}
