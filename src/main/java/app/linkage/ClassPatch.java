/*
 * Builds a generated text from a patch's settings, and resolves classes, fields and methods from
 * packed long keys into method handles for call sites. Each ClassPatch holds a target, an owner
 * class and optional text parts. describe() joins those parts in layers, and each numbered result
 * takes the next value of a shared static counter. Every fixed text piece in describe() comes from
 * a decodeStringN method, which lazily links a call site, keeps it in one cell of Linkage's
 * 27-cell atomic array, and invokes it with a slot and key. Separately, bootstrap() makes a
 * mutable call site whose first call reaches dispatch, which resolves the member through
 * decodeIndex, resolveClass, resolveField or resolveMethod, then rebinds the site to that member.
 * Decoded names and resolved members are memoized in the static cache and names tables, which the
 * static initializer seeds before any lookup.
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

public class ClassPatch
{

    /**
     * Body text used only in the numbered branch of describe, where every occurrence of the
     * decodeString11 piece is replaced by the generated name. It must be non-null whenever
     * numbered is true, because replace is called on it; the constructor sets it to the empty
     * string.
     */
    private String template;
    /**
     * Optional. When non-null, describe frames the wrapper code with pieces around this text,
     * before the wrapper name is put in front.
     */
    private String prefix;
    /**
     * Optional text appended after the wrapper name and code. Its placeholder is replaced by the
     * generated name, which stays empty when numbered is false.
     */
    private String trailer;


    /**
     * Inserted into the output in both branches of describe; null contributes nothing rather than
     * the text null.
     */
    private String memberName = null;
    /**
     * When non-null, its class name frames the whole inner text, just inside the final outer
     * frame.
     */
    private Class  wrapperClass;
    /**
     * Chooses between two branches. The numbered branch consumes a counter value and uses template
     * and the wrapper name; the plain branch ignores both.
     */
    private boolean numbered = true;

    private final MethodInvoker target;
    /**
     * describe calls getName on this in both branches, so it must be non-null before describe
     * runs.
     */
    private final Class         owner;
    /**
     * Shared by all instances, and set to 0 by the static initializer. Each numbered describe call
     * pre-increments it, so the first numbered result uses 1 and the next uses 2.
     */
    static int wrapperCounter;
    /**
     * Per-slot state for decodeIndex and the resolve methods. A slot holds a String until it is
     * resolved, then the Class, Field or Method it named. Slot indexes come from the top bits of a
     * key and must lie in 0 to 4.
     */
    private static final Object        cache[]    = new Object[5];
    /**
     * Decoded text per slot, filled lazily by decodeIndex. A non-null entry means the slot needs
     * no further decoding.
     */
    private static final String        names[]    = new String[5];
    /**
     * Runs after cache and names are created, because their initializers appear earlier in the
     * class. initTables must run before any decode, since decodeIndex reads both arrays. sharedTag
     * has no initializer of its own, so the value set here is not overwritten later.
     */
    static
    {
        initTables();
        wrapperCounter = 0;
        setSharedTag("");
    }
    private boolean enabled     = true;


    public boolean getEnabled()
    {
        return enabled;
    }
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    public void setTrailer (String trailer) {this.trailer = trailer; }

    public MethodInvoker getTarget() { return target; }
    public Class getOwner()   { return owner;  }
    public void setMemberName(String memberName)
    {
        this.memberName = memberName;
    }
    public void setNumbered(boolean numbered) { this.numbered = numbered;  }
    public void setPrefix (String prefix) { this.prefix = prefix; }
    public void setTemplate (String template) { this.template = template; }
    public void setWrapperClass(Class wrapperClass)
    {
        this.wrapperClass = wrapperClass;
    }
    /**
     * Assembles the result from the inside out: wrapper code, then the optional prefix frame, the
     * wrapper name in front, the trailer behind, the optional wrapperClass frame, and finally an
     * outer frame that is always applied. Each numbered call changes the shared counter, so two
     * calls on the same instance produce different names. For example, with the counter at 4, the
     * next call uses 5.
     */
    public String describe()
    {
        String wrapperName = "";
        String wrapperCode = "";
        String innerCode = "";
        String name = "";
        if (numbered)
        {
            // Pre-increment: with wrapperCounter at 0, the first name ends in 1. The same name
            // then feeds the wrapped class name, the template and the trailer.
            name = decodeString0(1646, 299572325763423L)+ ++wrapperCounter;
            String wrappedClassName = decodeString1(1647, 299572325763423L) + name;
            // A null memberName adds nothing here rather than the word null.
            wrapperName = owner.getName()+decodeString4(1648, 299572325763423L)+ name + decodeString3(1649, 299572325763423L)+ owner.getName()+decodeString2(1650, 299572325763423L)
                    + (memberName==null?"":memberName)+decodeString5(1651, 299572325763423L);
            wrapperCode = decodeString6(1652, 299572325763423L)+wrappedClassName+decodeString7(1653, 299572325763423L)+ name + decodeString8(1654, 299572325763423L);
            wrapperCode += decodeString9(1655, 299572325763423L)+ wrappedClassName + decodeString10(1656, 299572325763423L);
            // replace substitutes every occurrence of the placeholder piece, not only the first.
            // template must be non-null at this point.
            wrapperCode += template.replace(decodeString11(1657, 299572325763423L), name)+decodeString12(1658, 299572325763423L);
        } else
        {
            // Plain branch: it uses no counter and sets no wrapper name, so only this code, the
            // optional frames and the trailer reach the output, and name stays empty.
            wrapperCode = decodeString14(1659, 299572325763423L)+owner.getName()+decodeString13(1660, 299572325763423L)
                        + (memberName==null?"":memberName)+decodeString15(1661, 299572325763423L);
        }

        // The prefix frame wraps wrapperCode only, so the wrapper name added on the next line sits
        // outside it.
        if (prefix != null) wrapperCode = decodeString16(1662, 299572325763423L)+ prefix + decodeString17(1663, 299572325763423L)+wrapperCode+decodeString18(1664, 299572325763423L);
        innerCode = wrapperName+wrapperCode;
        if (trailer != null)  {
          // When numbered is false, the placeholder is replaced by the empty name, which removes
          // it from the trailer.
          innerCode += trailer.replace(decodeString19(1665, 299572325763423L), name);
        }

        if (wrapperClass != null)
        {
            innerCode = decodeString20(1666, 299572325763423L)+wrapperClass.getName()+decodeString21(1667, 299572325763423L)+innerCode+decodeString22(1668, 299572325763423L);
        }
        // The outer frame is applied in every case, including when every optional part is null.
        return decodeString23(1669, 299572325763423L)+ innerCode+decodeString24(1670, 299572325763423L);
    }
    /**
     * Repeats the defaults the field initializers give, except template, which becomes the empty
     * string. That lets the numbered branch of describe call replace without a template having
     * been set.
     */
    public ClassPatch(MethodInvoker target, Class owner)
    {
        this.memberName = null;
        this.template = "";
        this.numbered = true;
        this.target = target;
        this.owner = owner;
    }

  public static void setSharedTag(String tag)
  {
    sharedTag = tag;
  }

  public static String getSharedTag()
  {
    return sharedTag;
  }

  /**
   * Has no initializer, so the value assigned by the static block above survives. Adding an
   * initializer here would run after that block and replace its value.
   */
  private static String sharedTag;

    /**
     * Seeds slot 1 as already resolved: it holds int.class and also has a name, so decodeIndex
     * returns at once for it and resolveClass returns the class without calling Class.forName. The
     * other slots start as strings.
     */
    private static void initTables()
    {
        Object[] table = cache;
        table[0] = "";
        table[1] = int.class;
        names[1] = "java/lang/Integer";
        table[2] = "";
        table[3] = "";
        table[4] = "";
    }

    /** Decodes the name stored for the table slot encoded in the key and returns that slot. */
    private static int decodeIndex(long key)
    {
        // The top 18 bits select the slot. With five slots, only keys below 5 shifted left by 46
        // stay in range; larger keys raise ArrayIndexOutOfBoundsException.
        int index = (int) (key >>> 46);
        // Memoized: once a slot is decoded, its text is reused even after cache holds a resolved
        // member for that slot.
        if (names[index] != null)
        {
            return index;
        }
        Object entry = cache[index];
        // A slot already holding a Class, Field or Method has nothing left to decode.
        if (!(entry instanceof String))
        {
            return index;
        }
        int shift;
        // Bits 42 to 47 give a selector from 0 to 63. The switch maps each selector to a shift
        // between 0 and 63, and selector 63 takes the default branch.
        switch ((int) (key >>> 42 & 0x3fL))
        {
            case 0: shift = 57; break;
            case 1: shift = 48; break;
            case 2: shift = 5; break;
            case 3: shift = 15; break;
            case 4: shift = 35; break;
            case 5: shift = 43; break;
            case 6: shift = 49; break;
            case 7: shift = 20; break;
            case 8: shift = 1; break;
            case 9: shift = 59; break;
            case 10: shift = 61; break;
            case 11: shift = 22; break;
            case 12: shift = 42; break;
            case 13: shift = 56; break;
            case 14: shift = 45; break;
            case 15: shift = 31; break;
            case 16: shift = 26; break;
            case 17: shift = 11; break;
            case 18: shift = 23; break;
            case 19: shift = 27; break;
            case 20: shift = 46; break;
            case 21: shift = 2; break;
            case 22: shift = 12; break;
            case 23: shift = 51; break;
            case 24: shift = 6; break;
            case 25: shift = 32; break;
            case 26: shift = 53; break;
            case 27: shift = 30; break;
            case 28: shift = 8; break;
            case 29: shift = 9; break;
            case 30: shift = 47; break;
            case 31: shift = 18; break;
            case 32: shift = 34; break;
            case 33: shift = 16; break;
            case 34: shift = 19; break;
            case 35: shift = 62; break;
            case 36: shift = 28; break;
            case 37: shift = 38; break;
            case 38: shift = 7; break;
            case 39: shift = 54; break;
            case 40: shift = 3; break;
            case 41: shift = 50; break;
            case 42: shift = 37; break;
            case 43: shift = 25; break;
            case 44: shift = 33; break;
            case 45: shift = 36; break;
            case 46: shift = 55; break;
            case 47: shift = 24; break;
            case 48: shift = 58; break;
            case 49: shift = 10; break;
            case 50: shift = 60; break;
            case 51: shift = 29; break;
            case 52: shift = 39; break;
            case 53: shift = 41; break;
            case 54: shift = 52; break;
            case 55: shift = 13; break;
            case 56: shift = 4; break;
            case 57: shift = 17; break;
            case 58: shift = 63; break;
            case 59: shift = 14; break;
            case 60: shift = 0; break;
            case 61: shift = 40; break;
            case 62: shift = 44; break;
            default: shift = 21; break;
        }
        // Six 7-bit groups are read from bits 35 down to 0: the first group is bits 35 to 41 and
        // the last is bits 0 to 6.
        int[] masks = new int[6];
        for (int n = 0; n < 6; n++)
        {
            // Subtracts the shift modulo 128. A group of 10 with a shift of 57 gives -47, which
            // becomes 81. One correction is enough because both values are below 128.
            int part = (int) (key >>> 7 * (5 - n) & 0x7fL) - shift;
            if (part < 0)
            {
                part += 128;
            }
            masks[n] = part;
        }
        char[] chars = ((String) entry).toCharArray();
        // Characters are XORed with the masks in turn, cycling every six. A zero mask stops the
        // loop, leaving that character and all later ones unchanged.
        for (int n = 0; n < chars.length; n++)
        {
            int mask = masks[n % masks.length];
            if (mask == 0)
            {
                break;
            }
            chars[n] ^= mask;
        }
        // Stored once per slot; later calls return at the first check.
        names[index] = new String(chars);
        return index;
    }

    private static Class resolveClass(long key)
    {
        // If the slot still holds a string, decodeIndex has already filled names for it.
        int index = decodeIndex(key);
        Object entry = cache[index];
        Class resolved;
        try
        {
            // Only a string slot triggers Class.forName. The loaded class replaces the string, so
            // the next call skips loading.
            if (entry instanceof String)
            {
                resolved = Class.forName(names[index]);
                cache[index] = resolved;
                return resolved;
            }
        } catch (Exception e)
        {
            // Checked failures such as ClassNotFoundException become a RuntimeException carrying
            // only the message text. Errors thrown while loading are not caught here.
            throw new RuntimeException(e.toString());
        }
        // The slot must hold a Class here; a Field or Method in it would raise ClassCastException.
        resolved = (Class) entry;
        return resolved;
    }

    /**
     * Searches only the fields declared directly on holder, matching both the name and the exact
     * type by identity. Returns null when none matches.
     */
    private static Field findField(Class holder, String name, Class fieldType)
    {
        for (Field field : holder.getDeclaredFields())
        {
            if (field.getName().equals(name) && field.getType() == fieldType)
            {
                return field;
            }
        }
        return null;
    }

    /**
     * Depth-first: holder is searched first, then each superinterface in declaration order. Each
     * superinterface's own superinterfaces are searched before its next sibling.
     */
    private static Field findInterfaceField(Class holder, String name, Class fieldType)
    {
        Field field = findField(holder, name, fieldType);
        if (field != null)
        {
            return field;
        }
        Class[] interfaces = holder.getInterfaces();
        if (interfaces != null)
        {
            for (int n = 0; n < interfaces.length; n++)
            {
                Field found = findInterfaceField(interfaces[n], name, fieldType);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Matches declared methods only, by name, identical return type, parameter count, and each
     * parameter class by identity. A subclass of a parameter type does not match.
     */
    private static Method findMethod(Class holder, String name, Class returnType, int count, Class[] parameters)
    {
        for (Method method : holder.getDeclaredMethods())
        {
            if (method.getName().equals(name) && method.getReturnType() == returnType)
            {
                Class[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length == count)
                {
                    int n = 0;
                    // Walks the parameters until all count of them match. With count 0 the first
                    // check returns the method at once; any mismatch breaks out to try the next
                    // declared method.
                    while (true)
                    {
                        if (n >= count)
                        {
                            return method;
                        }
                        if (parameterTypes[n] != parameters[n])
                        {
                            break;
                        }
                        n++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findInterfaceField, applied to methods.
     */
    private static Method findInterfaceMethod(Class holder, String name, Class returnType, int count, Class[] parameters)
    {
        Method method = findMethod(holder, name, returnType, count, parameters);
        if (method != null)
        {
            return method;
        }
        Class[] interfaces = holder.getInterfaces();
        if (interfaces != null)
        {
            for (int n = 0; n < interfaces.length; n++)
            {
                Method found = findInterfaceMethod(interfaces[n], name, returnType, count, parameters);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** Looks up the field described by the decoded entry, walking superclasses and interfaces. */
    private static Field resolveField(long key)
    {
        int index = decodeIndex(key);
        Object entry = cache[index];
        if (entry instanceof String)
        {
            // The decoded spec has three parts separated by char 8: a base-36 key for the
            // declaring class, the field name, and a base-36 key for the field type. For example,
            // a part written 1z parses as 71 and is passed to resolveClass as that key.
            String spec = names[index];
            int start = spec.indexOf(8);
            Class declaring = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            // The type key runs from just past the second separator to the end of the spec, so no
            // separator may follow it.
            end++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(end), 36));
            Class current = declaring;
            // Search order for each class: its own fields, then the interfaces it lists with their
            // superinterfaces, then its superclass. The walk stops after java.lang.Object has been
            // searched.
            while (true)
            {
                Field field = findField(current, name, fieldType);
                if (field != null)
                {
                    // The Field replaces the spec string in cache, so later calls return it
                    // directly while names keeps the text.
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null)
                {
                    for (int n = 0; n < interfaces.length; n++)
                    {
                        Field found = findInterfaceField(interfaces[n], name, fieldType);
                        if (found != null)
                        {
                            cache[index] = found;
                            return found;
                        }
                    }
                }
                // Object is tested only after its own fields and interfaces have been searched, so
                // the error is raised only when nothing up the chain matched.
                if (current.getName().equals("java.lang.Object"))
                {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(declaring.getName()).append(' ').append(fieldType.getName())
                            .append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }
                current = current.getSuperclass();
                // getSuperclass returns null for interfaces and primitive types. The walk then
                // continues from the class named by a fixed key, and ends once a class named
                // java.lang.Object is reached.
                if (current == null)
                {
                    current = resolveClass(261266608693348L);
                }
            }
        }
        // Already resolved, so the slot must hold a Field.
        return (Field) entry;
    }

    /** Looks up the method described by the decoded entry, walking superclasses and interfaces. */
    private static Method resolveMethod(long key)
    {
        int index = decodeIndex(key);
        Object entry = cache[index];
        if (entry instanceof String)
        {
            // The spec is a base-36 declaring-class key, the method name, then one base-36 type
            // key per part, each followed by char 8. The last type is the return type and the ones
            // before it are the parameters.
            String spec = names[index];
            int start = spec.indexOf(8);
            Class declaring = resolveClass(Long.parseLong(spec.substring(0, start), 36));
            start++;
            int end = spec.indexOf(8, start);
            String name = spec.substring(start, end);
            // Counts the separators after the one that ends the name; that count is the number of
            // type keys. Two parameters plus a return type give three, so parameterCount becomes
            // 2.
            int typeCount = -1;
            int position = end;
            do
            {
                typeCount++;
                position++;
            } while ((position = spec.indexOf(8, position)) > -1);
            int parameterCount;
            // At least one type key is required; with none, the count would be -1 and creating the
            // array would fail with a negative size.
            Class[] parameters = new Class[parameterCount = typeCount - 1];
            Class returnType = null;
            int typeStart = end + 1;
            for (int n = 0; n < typeCount; n++)
            {
                int typeEnd = spec.indexOf(8, typeStart);
                // returnType is overwritten on each pass, so after the loop it holds the class of
                // the last key. The earlier classes are also kept as parameters.
                returnType = resolveClass(Long.parseLong(spec.substring(typeStart, typeEnd), 36));
                if (n < parameterCount)
                {
                    parameters[n] = returnType;
                }
                typeStart = typeEnd + 1;
            }
            // First pass: declared methods of the class and its superclasses only, up to and
            // including java.lang.Object.
            Class current = declaring;
            while (true)
            {
                Method method = findMethod(current, name, returnType, parameterCount, parameters);
                if (method != null)
                {
                    cache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object"))
                {
                    break;
                }
                if ((current = current.getSuperclass()) == null)
                {
                    // For an interface or primitive the superclass is null. The fixed-key class is
                    // resolved here, which only fills its cache slot, and the first pass ends.
                    resolveClass(261266608693348L);
                    break;
                }
            }
            // Second pass: the interfaces of the declaring class and of each superclass, each
            // searched depth-first. Because the first pass finishes before this one starts, a
            // method found in the superclass chain always wins over an interface method with the
            // same signature.
            Class searched = declaring;
            while (true)
            {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null)
                {
                    for (int n = 0; n < interfaces.length; n++)
                    {
                        Method method = findInterfaceMethod(interfaces[n], name, returnType, parameterCount, parameters);
                        if (method != null)
                        {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object"))
                {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null)
                {
                    // Unlike the first pass, a null superclass here continues the walk from the
                    // fixed-key class instead of stopping.
                    searched = resolveClass(261266608693348L);
                }
            }
            StringBuffer buffer = new StringBuffer();
            // The message lists the declaring class, return type, name and parameter classes
            // separated by commas. For example, two parameters give (int, long).
            buffer.append("NoSuchMethodException in ").append(declaring.getName()).append(' ').append(returnType.getName()).append(' ')
                    .append(name).append('(');
            int n = 0;
            while (n < parameterCount)
            {
                buffer.append(parameters[n].getName());
                if (++n < parameterCount)
                {
                    buffer.append(", ");
                }
            }
            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }
        // Already resolved, so the slot must hold a Method.
        return (Method) entry;
    }

    /** Builds the handle for a member; the first character of the kind selects the access form. */
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, long key)
    {
        // The first character of kind picks the member form: four specific characters select field
        // access, and any other character selects a method.
        char op = kind.charAt(0);
        Field field = null;
        Method method = null;
        try
        {
            MethodHandle handle;
            if (op != '\u00d1' && op != 'o' && op != 'j' && op != '\u00a3')
            {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // The letter g gives a virtual handle whose receiver is the leading parameter.
                // Code point EE gives a static handle. Any other character gives a special,
                // non-virtual handle whose caller class is the declaring class itself, which the
                // lookup must be permitted to use.
                if (op == 'g')
                {
                    handle = lookup.findVirtual(declaringClass, name, methodType);
                } else if (op == '\u00ee')
                {
                    handle = lookup.findStatic(declaringClass, name, methodType);
                } else
                {
                    handle = lookup.findSpecial(declaringClass, name, methodType, declaringClass);
                }
            } else
            {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                // Code point D1 gives an instance getter, the letter o an instance setter, the
                // letter j a static getter, and the remaining field character (code point A3) a
                // static setter.
                if (op == '\u00d1')
                {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (op == 'o')
                {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (op == 'j')
                {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else
                {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            }
            // The call site passes the member key as a trailing long. dropArguments inserts a long
            // parameter at the site's last position so the handle accepts the key and ignores it.
            // For a site of type (Object,long)Object, a getter typed (Object)T becomes
            // (Object,long)T.
            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e)
        {
            // Lookup or resolution failures are reported with the exception class, then the member
            // if one was resolved (otherwise the text null), then the message. The original
            // exception is not attached as a cause.
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /** First call through a call site: links the real target, then invokes it with the collected arguments. */
    private static Object dispatch(MethodHandles.Lookup lookup, MutableCallSite site, String kind, MethodType type, Object[] args)
    {
        try
        {
            // The last collected argument is the member key, boxed as a Long by the collector.
            MethodHandle handle = resolveHandle(lookup, site, kind, type, ((Long) args[args.length - 1]).longValue());
            // Relinks the site so later calls go straight to the member. explicitCastArguments
            // adapts the handle's exact types, such as a concrete return class, to the site's
            // type.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call still has to run through the resolved handle. The spreader unpacks
            // the collected array, key included, and the dropped parameter absorbs the key.
            return (Object) handle.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable undeclared)
        {
            // rethrow passes on any throwable unchanged, checked ones included, without wrapping.
            throw rethrow(undeclared);
        }
    }

    /**
     * Creates a site whose initial target collects every call argument into an Object[] and
     * forwards it to the handle from dispatchHandle, with lookup, site, kind and type bound in
     * front. That handle has dispatch's parameter list, and dispatch replaces this target on the
     * first call.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String kind, MethodType type)
    {
        MutableCallSite site = new MutableCallSite(type);
        try
        {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, kind, type), type));
            return site;
        } catch (Exception e)
        {
            // A failure here is reported with kind and the site type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(kind).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

  /**
   * Throws its argument as it is. The unchecked type parameter lets checked exceptions pass
   * without a throws clause, and the RuntimeException return type lets callers write throw
   * rethrow(e) so the compiler treats the path as ended.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T) throwable; }
/**
 * Returns its argument unchanged.
 */
private static GameException unwrap(GameException exception) {  return exception;}

/**
 * Returns the text for a slot and key through a call site kept in Linkage cell 0. The first caller
 * builds the site from the bootstrap handle with type (int,long)String. A LinkageError while
 * linking is stored instead, so every later call rethrows that same error without retrying.
 */
private static String decodeString0(int slot, long key) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
        try {
            // If two threads race, keep stores only the first result and both threads use it, so a
            // cell ends up with one site even when two were built.
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(0, null, link);
        }
    }
    try {
        // invokeExact needs the call types to match exactly: an int and a long in, cast to String
        // out. Linkage.site has already checked that the site's type equals decodeType.
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        // invokeExact is declared to throw Throwable; pass rethrows whatever it throws without
        // wrapping.
        throw Linkage.pass(thrown);
    }
}

/**
 * Looks up a static method of ClassPatch with the bootstrap shape and keeps the handle in cell 1.
 * Reflective failures are converted by failure into the matching LinkageError and cached, so get
 * throws that error on every call.
 */
private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ClassPatch.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            linkage = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError link) {
            linkage = Linkage.keep(1, null, link);
        }
    }
    return (MethodHandle) linkage.get();
}

/**
 * The bootstrap shape: lookup, name and type in; CallSite out.
 */
private static MethodType bootstrapType() {
    Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, params);
}

/**
 * The type of every text site: slot and key in, String out.
 */
private static MethodType decodeType() {
    Class<?>[] params = {int.class, long.class};
    return MethodType.methodType(String.class, params);
}

/**
 * Same scheme as decodeString0 but with cell 2, because cell 1 belongs to bootstrapHandle.
 */
private static String decodeString1(int slot, long key) {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(2, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 3.
 */
private static String decodeString2(int slot, long key) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(3, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 4.
 */
private static String decodeString3(int slot, long key) {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(4, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 5.
 */
private static String decodeString4(int slot, long key) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(5, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 6.
 */
private static String decodeString5(int slot, long key) {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(6, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 7.
 */
private static String decodeString6(int slot, long key) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(7, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 8.
 */
private static String decodeString7(int slot, long key) {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(8, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 9.
 */
private static String decodeString8(int slot, long key) {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(9, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 10.
 */
private static String decodeString9(int slot, long key) {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(10, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 11.
 */
private static String decodeString10(int slot, long key) {
    Linkage linkage = Linkage.cells.get(11);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(11, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 12.
 */
private static String decodeString11(int slot, long key) {
    Linkage linkage = Linkage.cells.get(12);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(12, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 13.
 */
private static String decodeString12(int slot, long key) {
    Linkage linkage = Linkage.cells.get(13);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(13, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 14.
 */
private static String decodeString13(int slot, long key) {
    Linkage linkage = Linkage.cells.get(14);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(14, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 15.
 */
private static String decodeString14(int slot, long key) {
    Linkage linkage = Linkage.cells.get(15);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(15, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 16.
 */
private static String decodeString15(int slot, long key) {
    Linkage linkage = Linkage.cells.get(16);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(16, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 17.
 */
private static String decodeString16(int slot, long key) {
    Linkage linkage = Linkage.cells.get(17);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(17, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 18.
 */
private static String decodeString17(int slot, long key) {
    Linkage linkage = Linkage.cells.get(18);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(18, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 19.
 */
private static String decodeString18(int slot, long key) {
    Linkage linkage = Linkage.cells.get(19);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(19, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 20.
 */
private static String decodeString19(int slot, long key) {
    Linkage linkage = Linkage.cells.get(20);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(20, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 21.
 */
private static String decodeString20(int slot, long key) {
    Linkage linkage = Linkage.cells.get(21);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(21, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 22.
 */
private static String decodeString21(int slot, long key) {
    Linkage linkage = Linkage.cells.get(22);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(22, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 23.
 */
private static String decodeString22(int slot, long key) {
    Linkage linkage = Linkage.cells.get(23);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(23, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 24.
 */
private static String decodeString23(int slot, long key) {
    Linkage linkage = Linkage.cells.get(24);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(24, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Same as decodeString0, using cell 25, the last text cell.
 */
private static String decodeString24(int slot, long key) {
    Linkage linkage = Linkage.cells.get(25);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        } catch (LinkageError link) {
            linkage = Linkage.keep(25, null, link);
        }
    }
    try {
        return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

/**
 * Caches a static handle of dispatch's shape in cell 26, the last of the 27 cells. Failures are
 * cached the same way as in bootstrapHandle.
 */
private static MethodHandle dispatchHandle() {
    Linkage linkage = Linkage.cells.get(26);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(26, MethodHandles.lookup().findStatic(ClassPatch.class, "", dispatchType()), null);
        } catch (ReflectiveOperationException error) {
            linkage = Linkage.keep(26, null, Linkage.failure(error));
        } catch (LinkageError link) {
            linkage = Linkage.keep(26, null, link);
        }
    }
    return (MethodHandle) linkage.get();
}

/**
 * Matches dispatch: the four values bootstrap binds, plus the collected argument array.
 */
private static MethodType dispatchType() {
    Class<?>[] params = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
            Object[].class};
    return MethodType.methodType(Object.class, params);
}

/**
 * A write-once holder for either a linked value or the LinkageError raised while linking it.
 */
private static final class Linkage {
/**
 * 27 cells: 0 and 2 to 25 hold the text sites, 1 holds the bootstrap handle, and 26 holds the
 * dispatch handle.
 */
static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(27);
final Object value;
final LinkageError error;

private Linkage(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

private static Linkage keep(int index, Object value, LinkageError error) {
// compareAndSet fills only an empty cell, so the first stored result wins. Reading the cell back
// returns that winner, which may differ from the one this caller built.
cells.compareAndSet(index, null, new Linkage(value, error));
return cells.get(index);
}

/**
 * Throws the stored error if linking failed, so a failed link fails the same way every time.
 */
private Object get() {
if (this.error != null) {
throw this.error;
} else {
return this.value;
}
}

/**
 * Invokes the bootstrap with lookup, name and type, and requires a CallSite whose target type
 * equals the requested type in args[2]. A wrong type raises WrongMethodTypeException and a
 * non-site raises ClassCastException. Both, like any other non-Error throwable, are wrapped in
 * BootstrapMethodError, a LinkageError that the callers then cache; Errors pass through unchanged.
 */
private static Object site(MethodHandle bsm, Object... args) {

try {
Object site = bsm.invokeWithArguments(args);

if (site instanceof CallSite) {

if (!((CallSite)site).getTarget().type().equals(args[2])) {
throw new WrongMethodTypeException();
} else {
return site;
}
} else {
throw new ClassCastException();
}
} catch (Error error) {
throw error;
} catch (Throwable ex) {
throw new BootstrapMethodError(ex);
}
}

/**
 * Accepts only a bootstrap with at least two parameters whose first is a Lookup; any other shape
 * raises BootstrapMethodError. The result is passed through an identity handle for the Class in
 * args[2], which checks it against that type.
 */
private static Object constant(MethodHandle bsm, Object... args) {

try {
Object result = null;

if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
Class type = (Class)args[2];

result = bsm.invokeWithArguments(args);
return MethodHandles.identity(type).invoke(result);
} else {
throw new BootstrapMethodError();
}
} catch (Error error) {
throw error;
} catch (Throwable ex) {
throw new BootstrapMethodError(ex);
}
}

/**
 * Converts a reflective exception into a LinkageError. A LinkageError cause is returned as it is;
 * otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
 * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
 * IncompatibleClassChangeError.
 */
private static LinkageError failure(ReflectiveOperationException error) {
if (error.getCause() instanceof LinkageError) {
return (LinkageError) error.getCause();
}

LinkageError engine = new IncompatibleClassChangeError(error.getMessage());

if (error instanceof IllegalAccessException) {
engine = new IllegalAccessError(error.getMessage());
}

if (error instanceof NoSuchMethodException) {
engine = new NoSuchMethodError(error.getMessage());
}

if (error instanceof NoSuchFieldException) {
engine = new NoSuchFieldError(error.getMessage());
}

// The new error's cause is the original cause when there is one, and otherwise the exception
// itself.
engine.initCause(error.getCause() == null ? error : error.getCause());
return engine;
}

/**
 * Same trick as rethrow. It lets the text methods pass on failures from invokeExact, which is
 * declared to throw Throwable, unchanged.
 */
private static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
throw (T)error;
}
}
}
