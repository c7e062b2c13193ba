/*
 * Resolves classes, fields and methods from long keys and links them into call sites as method
 * handles, caching each result in a shared per-slot table. The top bits of a key pick a slot in
 * the parallel arrays names and constants. decodeIndex fills that slot's names entry from its
 * stored string on first use. loadClass, resolveField and resolveMethod then replace the slot's
 * constants entry with the loaded Class, Field or Method. bootstrap builds a MutableCallSite whose
 * first call runs bootstrapTarget, which resolves a handle through resolveHandle and installs it
 * so later calls skip resolution. LinkCell caches three bootstrap objects, or their linkage
 * failure, so each is created once.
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

/**
 * Extends BaseLinker with a linker setting and re-registers its handles whenever relink is called.
 */
public class IndyLinker5 extends app.linkage.BaseLinker
{
    /**
     * Decoded descriptor per slot. It is null until decodeIndex fills it, and decodeIndex treats a
     * non-null entry as already done.
     */
    private static final String[] names = new String[5];
    /**
     * Per-slot cache. A String entry means the slot is unresolved; the loaders overwrite it with
     * the resolved Class, Field or Method and test instanceof String to tell the two states apart.
     */
    private static final Object[] constants = new Object[5];

    static
    {
        // Both arrays must be filled before any key is looked up, and a static initializer runs
        // before any static method of the class can be called.
        initConstants();
    }

    /**
     * Slot 1 is preset to Integer.TYPE with a name, so it needs no decoding and loadClass returns
     * it straight from the cast path. The other slots start as String entries, marking them
     * unresolved.
     */
    private static void initConstants()
    {
        constants[0] = "";
        constants[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        constants[2] = "";
        constants[3] = "";
        constants[4] = "";
    }

    /**
     * Checks the type's own declared fields first, then recurses depth-first into each directly
     * implemented interface in declaration order and returns the first match, or null if none.
     * Superclasses are not walked here; resolveField climbs them itself.
     */
    private static Field findField(Class type, String name, Class fieldType)
    {
        Field field = findDeclaredField(type, name, fieldType);
        if (field != null)
        {
            return field;
        }
        else
        {
            // getInterfaces returns an empty array for a type with no interfaces, so in that case
            // the loop simply does not run.
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null)
            {
                for (int index = 0; index < interfaces.length; ++index)
                {
                    field = findField(interfaces[index], name, fieldType);
                    if (field != null)
                    {
                        return field;
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * A match needs both the exact name and the identical field type (== on Class), so a field
     * whose declared type is a subtype does not match. Every declared field is considered whatever
     * its access, but inherited fields are not.
     */
    private static Field findDeclaredField(Class type, String name, Class fieldType)
    {
        Field[] declared = type.getDeclaredFields();
        Field[] fields = declared;
        int count = declared.length;

        for (int index = 0; index < count; ++index)
        {
            Field field = fields[index];
            if (field.getName().equals(name) && field.getType() == fieldType)
            {
                return field;
            }
        }

        return null;
    }
    
    /**
     * Uses the same search order as findField, applied to methods: own declared methods first,
     * then each interface recursively.
     */
    private static Method findMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes)
    {
        Method method = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (method != null)
        {
            return method;
        }
        else
        {
            Class[] interfaces = type.getInterfaces();
            if (interfaces != null)
            {
                for (int index = 0; index < interfaces.length; ++index)
                {
                    method = findMethod(interfaces[index], name, returnType, parameterCount, parameterTypes);
                    if (method != null)
                    {
                        return method;
                    }
                }
            }

            return null;
        }
    }
    
    /**
     * Matches on name and exact return type, then compares the parameter types element by element
     * with ==. The inner loop returns once position reaches parameterCount, so a zero-parameter
     * candidate matches at once. A mismatch breaks out to try the next declared method.
     * parameterTypes must hold at least parameterCount elements.
     */
    private static Method findDeclaredMethod(Class type, String name, Class returnType, int parameterCount, Class[] parameterTypes)
    {
        Method[] methods = type.getDeclaredMethods();

        for (int index = 0; index < methods.length; ++index)
        {
            Method method = methods[index];
            if (method.getName().equals(name) && method.getReturnType() == returnType)
            {
                Class[] param = method.getParameterTypes();

                if (param.length == parameterCount)
                {
                    int position = 0;
                    while (true)
                    {
                        if (position >= parameterCount)
                        {
                            return method;
                        }
                        if (param[position] != parameterTypes[position])
                        {
                            break;
                        }
                        ++position;
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * decodeIndex runs first so names[index] is filled before it is read.
     */
    private static Class loadClass(long key)
    {
        int index = decodeIndex(key);
        Object entry = constants[index];
        Class loaded;

        try
        {
            // Only an unresolved String entry is loaded by name. The resulting Class is stored
            // back, so later calls for the same key take the cast path below.
            if (entry instanceof String)
            {
                loaded = Class.forName(names[index]);
                constants[index] = loaded;
                return loaded;
            }
        }
        catch (Exception exception)
        {
            // Any loading failure becomes an unchecked exception carrying only the original
            // exception's text; the original exception is not chained.
            throw new RuntimeException(exception.toString());
        }

        // Already-resolved entry, returned without any further lookup.
        return (Class)entry;
    }
    
    // The descriptor holds owner key, field name and type key, separated by char 8.
    private static Field resolveField(long key)
    {
        int index = decodeIndex(key);
        Object resolved = constants[index];
        if (resolved instanceof String)
        {
            // Example, writing char 8 as |: a descriptor "a|count|b" yields owner key "a", field
            // name "count" and type key "b". Both keys are parsed as base-36 longs and resolved
            // back through loadClass.
            String descriptor = names[index];
            int end = descriptor.indexOf(8);
            Class owner = loadClass(Long.parseLong(descriptor.substring(0, end), 36));
            int start = end + 1;
            end = descriptor.indexOf(8, start);
            String fieldName = descriptor.substring(start, end);
            start = end + 1;
            Class fieldType = loadClass(Long.parseLong(descriptor.substring(start), 36));
            // Climbs the superclass chain from the owner. At each level the class's own fields are
            // tried first, then its interfaces recursively, and the first hit is cached in
            // constants.
            Class current = owner;

            while (true)
            {
                resolved = findDeclaredField(current, fieldName, fieldType);
                if (resolved != null)
                {
                    constants[index] = resolved;
                    return (Field)resolved;
                }
                else
                {
                    Class[] interfaces = current.getInterfaces();
                    if (interfaces != null)
                    {
                        for (int interfaceIndex = 0; interfaceIndex < interfaces.length; ++interfaceIndex)
                        {
                            resolved = findField(interfaces[interfaceIndex], fieldName, fieldType);
                            if (resolved != null)
                            {
                                constants[index] = resolved;
                                return (Field)resolved;
                            }
                        }
                    }

                    // Reaching java.lang.Object without a match throws, naming the owner, the
                    // field type and the field name.
                    if (current.getName().equals("java.lang.Object"))
                    {
                        StringBuffer message = new StringBuffer();
                        message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                        throw new RuntimeException(message.toString());
                    }

                    current = current.getSuperclass();
                    // getSuperclass returns null for interfaces, so the search continues from the
                    // class loaded for a fixed key until the Object check ends it.
                    if (current == null)
                    {
                        current = loadClass(220637978820328L);
                    }
                }
            }
        }
        else
        {
            return (Field)resolved;
        }
    }
    
    // The descriptor holds owner key, method name, parameter type keys and the return type key, separated by char 8.
    private static Method resolveMethod(long key)
    {
        int index = decodeIndex(key);
        Object resolved = constants[index];
        if (resolved instanceof String)
        {
            String descriptor = names[index];
            int end = descriptor.indexOf(8);
            Class owner = loadClass(Long.parseLong(descriptor.substring(0, end), 36));
            int start = end + 1;
            end = descriptor.indexOf(8, start);
            String methodName = descriptor.substring(start, end);
            // Counts the separators after the name. typeCount starts at -1 and rises once per
            // loop, including the final miss. Trace with | for char 8: "o|m|p|r|" has its name end
            // at 3, finds separators at 5 and 7 and then -1, giving typeCount 2. Every type key,
            // the last included, must be followed by a separator.
            int typeCount = -1;
            int position = end;

            do
            {
                ++typeCount;
                ++position;
                position = descriptor.indexOf(8, position);
            }
            while (position > -1);

            // The last type key is the return type, so the parameter array is one shorter than
            // typeCount. In the trace above that gives one parameter, p.
            Class[] parameterTypes = new Class[typeCount - 1];
            Class returnType = null;
            start = end + 1;

            // Every key is loaded into returnType, and all but the last are also copied into
            // parameterTypes. After the loop, returnType therefore holds the last key's class.
            for (int typeIndex = 0; typeIndex < typeCount; ++typeIndex)
            {
                end = descriptor.indexOf(8, start);
                returnType = loadClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (typeIndex < parameterTypes.length)
                {
                    parameterTypes[typeIndex] = returnType;
                }

                start = end + 1;
            }

            // First pass: declared methods of the owner and of each superclass up to Object,
            // without looking at interfaces.
            Class current = owner;

            while (true)
            {
                resolved = findDeclaredMethod(current, methodName, returnType, parameterTypes.length, parameterTypes);
                if (resolved != null)
                {
                    constants[index] = resolved;
                    return (Method)resolved;
                }

                if (current.getName().equals("java.lang.Object"))
                {
                    break;
                }

                current = current.getSuperclass();
                // A null superclass ends this first pass.
                if (current == null)
                {
                    current = loadClass(220637978820328L);
                    break;
                }
            }

            // Second pass: the interfaces of the owner and of each superclass, searched
            // recursively through findMethod. A method declared in any class of the chain
            // therefore wins over one found only in an interface.
            Class searched = owner;

            while (true)
            {
                Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null)
                {
                    for (int interfaceIndex = 0; interfaceIndex < interfaces.length; ++interfaceIndex)
                    {
                        resolved = findMethod(interfaces[interfaceIndex], methodName, returnType, parameterTypes.length, parameterTypes);
                        if (resolved != null)
                        {
                            constants[index] = resolved;
                            return (Method)resolved;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object"))
                {
                    break;
                }

                searched = searched.getSuperclass();
                if (searched == null)
                {
                    // Unlike the first pass, a null superclass continues from the fixed-key class;
                    // the Object check is what stops this loop.
                    searched = loadClass(220637978820328L);
                }
            }
            
            StringBuffer message = new StringBuffer();
            // The message lists the owner, the return type, the method name and the parameter
            // types, comma-separated inside parentheses.
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            for (int typeIndex = 0; typeIndex < parameterTypes.length;)
            {
                message.append(parameterTypes[typeIndex].getName());

                if (++typeIndex < parameterTypes.length)
                {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        }
        else
        {
            return (Method)resolved;
        }
    }

    /**
     * Registers TextureInitializer with the registry owner taken from the client context, using a
     * string obtained from siteString with a fixed id and key.
     */
    void linkHandles()
    {
        register(Client.instance.getContext().registry.owner, TextureInitializer.class, siteString(6700, 303299276053123L));
    }

    @Override
    public void relink()
    {
        // A relink performs the same registration as the initial link.
        linkHandles();
    }

    /**
     * The site's first target collects all call arguments into an Object[] and binds lookup, site,
     * name and type in front of them, so the first call reaches the target bootstrap with those
     * four values plus the array. explicitCastArguments then adapts that handle's Object-based
     * signature to the site's exact type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
    {
        MutableCallSite site = new MutableCallSite(type);

        try
        {
            MethodHandle target = MethodHandles.insertArguments(targetBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type);
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        }
        catch (Exception exception)
        {
            // The wrapped failure names the call name and the site type and chains the cause.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(),exception);
        }
    }

    // Resolves the real target on first call, installs it on the site and invokes it.
    private static Object bootstrapTarget(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments)
    {
        try
        {
            // The collected array holds the call's last argument boxed as a Long, so every linked
            // site type must end with a long key parameter.
            long key = (Long)arguments[arguments.length - 1];
            MethodHandle handle = resolveHandle(lookup, site, name, type, key);
            // Later calls go straight to the cast handle. This first call runs through a spreader
            // over the same arguments, the key included, which the resolved handle ignores.
            MethodHandle target = MethodHandles.explicitCastArguments(handle, type);
            site.setTarget(target);
            MethodHandle spreader = handle.asSpreader(Object[].class, arguments.length);
            return spreader.invoke(arguments);
        }
        catch (Throwable thrown)
        {
            // Rethrows the throwable unchanged, checked exceptions included, without wrapping it.
            throw rethrow(thrown);
        }
    }

    public IndyLinker5()
    {
        // Passes the linker setting to the base class.
        super(Settings3.LINKER);
    }

    // The first char of the name selects the kind of member access.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key)
    {
        char kind = name.charAt(0);
        Object member = null;
        Field field = null;
        Method method = null;

        try
        {
            MethodHandle handle;
            // The kinds 254, 228, 181 and 119 resolve a field. Every other kind resolves a method
            // through resolveMethod.
            if (kind != 254 && kind != 228 && kind != 181 && kind != 119)
            {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                
                // For methods, kind 70 selects a virtual lookup, 224 a static lookup, and anything
                // else a special lookup.
                if (kind == 70)
                {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                }
                else if (kind == 224)
                {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                }
                else
                {
                    // Uses declaringClass as the special caller. If the lookup lacks the access
                    // this needs, findSpecial throws IllegalAccessException, which the catch below
                    // converts.
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            }
            else
            {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                // For fields: 254 selects an instance getter, 228 an instance setter, 181 a static
                // getter, and the remaining kind a static setter.
                if (kind == 254)
                {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                }
                else if (kind == 228)
                {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                }
                else if (kind == 181)
                {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                }
                else
                {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }

            // Inserts an ignored long at the site's last parameter position so the handle accepts
            // the trailing key. Example: a getter of type (Owner)int becomes (Owner,long)int for a
            // site of that shape.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
            return handle;
        }
        catch (Exception exception)
        {
            // The message holds the exception class, the member resolved so far or " null ", and
            // the exception text. The original exception is not chained.
            StringBuilder message = new StringBuilder();
            message.append(exception.getClass().getName()).append(" : ");
            message.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(message.toString());
        }
    }

    // Decodes the entry for the key's slot on first use and returns the slot.
    private static int decodeIndex(long key)
    {
        // The slot is the top 18 bits of the key.
        int slot = (int)(key >>> 46);
        
        // A non-null name means the slot was decoded before or preset, so no work is repeated.
        if (names[slot] != null)
        {
            return slot;
        }

        Object entry = constants[slot];
        
        // Only String entries are decoded. For a slot whose entry is already something else, names
        // stays null.
        if (entry instanceof String)
        {
            int counter = 0;
            int seed;
            
            // Six bits of the key, 42 through 47, select one seed from a fixed table of 64. Case
            // 63 is reached through default.
            switch ((int)(key >>> 42) & 63)
            {
                case 0:
                    {
                        seed = 39;
                        break;
                    }
                case 1:
                    {
                        seed = 43;
                        break;
                    }
                case 2:
                    {
                        seed = 28;
                        break;
                    }
                case 3:
                    {
                        seed = 53;
                        break;
                    }
                case 4:
                    {
                        seed = 19;
                        break;
                    }
                case 5:
                    {
                        seed = 18;
                        break;
                    }
                case 6:
                    {
                        seed = 33;
                        break;
                    }
                case 7:
                    {
                        seed = 58;
                        break;
                    }
                case 8:
                    {
                        seed = 56;
                        break;
                    }
                case 9:
                    {
                        seed = 35;
                        break;
                    }
                case 10:
                    {
                        seed = 47;
                        break;
                    }
                case 11:
                    {
                        seed = 51;
                        break;
                    }
                case 12:
                    {
                        seed = 21;
                        break;
                    }
                case 13:
                    {
                        seed = 15;
                        break;
                    }
                case 14:
                    {
                        seed = 62;
                        break;
                    }
                case 15:
                    {
                        seed = 13;
                        break;
                    }
                case 16:
                    {
                        seed = 42;
                        break;
                    }
                case 17:
                    {
                        seed = 27;
                        break;
                    }
                case 18:
                    {
                        seed = 57;
                        break;
                    }
                case 19:
                    {
                        seed = 48;
                        break;
                    }
                case 20:
                    {
                        seed = 40;
                        break;
                    }
                case 21:
                    {
                        seed = 17;
                        break;
                    }
                case 22:
                    {
                        seed = 38;
                        break;
                    }
                case 23:
                    {
                        seed = 10;
                        break;
                    }
                case 24:
                    {
                        seed = 29;
                        break;
                    }
                case 25:
                    {
                        seed = 24;
                        break;
                    }
                case 26:
                    {
                        seed = 26;
                        break;
                    }
                case 27:
                    {
                        seed = 59;
                        break;
                    }
                case 28:
                    {
                        seed = 0;
                        break;
                    }
                case 29:
                    {
                        seed = 55;
                        break;
                    }
                case 30:
                    {
                        seed = 9;
                        break;
                    }
                case 31:
                    {
                        seed = 20;
                        break;
                    }
                case 32:
                    {
                        seed = 22;
                        break;
                    }
                case 33:
                    {
                        seed = 44;
                        break;
                    }
                case 34:
                    {
                        seed = 34;
                        break;
                    }
                case 35:
                    {
                        seed = 8;
                        break;
                    }
                case 36:
                    {
                        seed = 23;
                        break;
                    }
                case 37:
                    {
                        seed = 36;
                        break;
                    }
                case 38:
                    {
                        seed = 16;
                        break;
                    }
                case 39:
                    {
                        seed = 50;
                        break;
                    }
                case 40:
                    {
                        seed = 7;
                        break;
                    }
                case 41:
                    {
                        seed = 1;
                        break;
                    }
                case 42:
                    {
                        seed = 2;
                        break;
                    }
                case 43:
                    {
                        seed = 25;
                        break;
                    }
                case 44:
                    {
                        seed = 3;
                        break;
                    }
                case 45:
                    {
                        seed = 4;
                        break;
                    }
                case 46:
                    {
                        seed = 14;
                        break;
                    }
                case 47:
                    {
                        seed = 5;
                        break;
                    }
                case 48:
                    {
                        seed = 61;
                        break;
                    }
                case 49:
                    {
                        seed = 6;
                        break;
                    }
                case 50:
                    {
                        seed = 11;
                        break;
                    }
                case 51:
                    {
                        seed = 31;
                        break;
                    }
                case 52:
                    {
                        seed = 37;
                        break;
                    }
                case 53:
                    {
                        seed = 60;
                        break;
                    }
                case 54:
                    {
                        seed = 12;
                        break;
                    }
                case 55:
                    {
                        seed = 45;
                        break;
                    }
                case 56:
                    {
                        seed = 32;
                        break;
                    }
                case 57:
                    {
                        seed = 49;
                        break;
                    }
                case 58:
                    {
                        seed = 41;
                        break;
                    }
                case 59:
                    {
                        seed = 63;
                        break;
                    }
                case 60:
                    {
                        seed = 54;
                        break;
                    }
                case 61:
                    {
                        seed = 52;
                        break;
                    }
                case 62:
                    {
                        seed = 30;
                        break;
                    }
                default:
                    {
                        seed = 46;
                    }
            }

            int offset = seed;
            int[] keys = new int[6];

            int position;
            int value;
            // Splits the low 42 bits into six 7-bit groups, position 0 taking bits 35–41 and
            // position 5 taking bits 0–6. Each group minus the seed is wrapped into 0..127.
            // Example: a group of 5 with seed 19 gives -14, then 114.
            for (position = 0; position < keys.length; ++position)
            {
                value = (int)(key >>> 7 * (5 - position) & 127L) - seed;
                
                if (value < 0)
                {
                    value += 128;
                }

                keys[position] = value;
            }

            char[] chars = ((String)entry).toCharArray();

            // XORs each character with the key values in a cycle of six, so position 7 uses
            // keys[1]. A zero key value stops the loop and leaves the remaining characters as
            // stored.
            for (position = 0; position < chars.length; ++position)
            {
                value = keys[position % keys.length];
                
                if (value == 0)
                {
                    break;
                }

                chars[position] = (char)(chars[position] ^ value);
            }

            // Storing into names marks the slot as decoded. constants keeps its String, so the
            // loaders still see the slot as unresolved.
            names[slot] = new String(chars);
        }

        return slot;
    }

    /**
     * The cast to T is erased at runtime, so any throwable, checked ones included, is thrown as-is
     * without being declared. The return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, for one of the
     * three cached bootstrap objects.
     */
    private static final class LinkCell
    {
        final Object value;
        final LinkageError failure;
        /**
         * Cell 0 holds the string call site, cell 1 the string bootstrap handle, and cell 2 the
         * target bootstrap handle.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(3);

        LinkCell(Object value, LinkageError failure)
        {
            this.value = value;
            this.failure = failure;
        }

        static LinkCell keep(int cell, Object value, LinkageError failure)
        {
            // compareAndSet installs a cell only into an empty slot. Threads that race on first
            // use all read back the first stored cell, so a losing thread's result is discarded.
            cells.compareAndSet(cell, null, new LinkCell(value, failure));
            return (LinkCell)cells.get(cell);
        }

        Object get()
        {
            // A cached failure is rethrown on every access, so a failed link is never retried.
            if (this.failure != null)
            {
                throw this.failure;
            }
            else
            {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in arguments[2]. Errors pass
         * through unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite))
                {
                    throw new ClassCastException();
                }
                else if (!((CallSite)made).getTarget().type().equals(arguments[2]))
                {
                    throw new WrongMethodTypeException();
                }
                else
                {
                    return made;
                }
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                else
                {
                    throw new BootstrapMethodError();
                }
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError. A LinkageError cause is returned
         * directly. Otherwise the exception type picks IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError, with IncompatibleClassChangeError as the fallback. These three types
         * are disjoint, so at most one of the checks below replaces the fallback.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            if (thrown.getCause() instanceof LinkageError)
            {
                return (LinkageError)thrown.getCause();
            }
            
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            
            if (thrown instanceof IllegalAccessException)
            {
                error = new IllegalAccessError(thrown.getMessage());
            }
            
            if (thrown instanceof NoSuchMethodException)
            {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            
            if (thrown instanceof NoSuchFieldException)
            {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
        }

        /**
         * Same erased-cast rethrow as rethrow, used by siteString.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }

    private static String siteString(int id, long key)
    {
        // On first use builds the call site through the string bootstrap handle and caches it in
        // cell 0. A LinkageError raised during linking is cached in its place and rethrown on
        // every later call.
        LinkCell linked = (LinkCell)LinkCell.cells.get(0);
        if (linked == null)
        {
            try
            {
                linked = LinkCell.keep(0, LinkCell.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                linked = LinkCell.keep(0, null, error);
            }
        }

        try
        {
            // invokeExact needs the String cast and the (int, long) arguments to match
            // stringSiteType exactly. site already checked that the target has that type.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable thrown)
        {
            // Anything the target throws leaves unchanged through pass.
            throw LinkCell.pass(thrown);
        }
    }

    private static MethodHandle stringBootstrapHandle()
    {
        // Looks up a static method of this class with the string bootstrap type and caches it in
        // cell 1. A reflective failure is first converted by failure and then cached.
        LinkCell linked = (LinkCell)LinkCell.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(IndyLinker5.class, "", stringBootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            }
            catch (LinkageError error)
            {
                linked = LinkCell.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite. The looked-up method must have exactly this
     * type.
     */
    private static MethodType stringBootstrapType()
    {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (int, long) returning String, the exact shape siteString invokes and site checks the linked
     * target against.
     */
    private static MethodType stringSiteType()
    {
        Class[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle targetBootstrapHandle()
    {
        // Same caching pattern as stringBootstrapHandle, using cell 2 and the target bootstrap
        // type.
        LinkCell linked = (LinkCell)LinkCell.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = LinkCell.keep(2, MethodHandles.lookup().findStatic(IndyLinker5.class, "", targetBootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = LinkCell.keep(2, null, LinkCell.failure(error));
            }
            catch (LinkageError error)
            {
                linked = LinkCell.keep(2, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Matches bootstrapTarget's parameters. bootstrap depends on the trailing Object[] for
     * asCollector, which turns it into one Object parameter per call argument.
     */
    private static MethodType targetBootstrapType()
    {
        Class[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }
}
