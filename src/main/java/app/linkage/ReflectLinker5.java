/*
 * Holds a toggleable panel of Cell items and keeps each item's disabled state and color in step
 * with one boolean flag. Flipping the flag, or adding items, recolors every item and then calls
 * refresh. The constructor gets the label text through resolveString, which builds a
 * MutableCallSite once. The site's first call goes through invokeLinked and linkMember, then
 * rebinds the site to the resolved member handle. Member lookups share the static arrays cache72
 * and encodedNames, indexed by decodeIndex27. LinkCell keeps each built handle or call site, or
 * its LinkageError, so that every later caller sees the first stored result.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Abstract panel actor; its Labeled side is isToggled and toggle, both backed by enabled9.
 */
public abstract class ReflectLinker5 extends Actor2 implements Labeled {

    /**
     * Starts true and is changed only by toggle; while it is false, dispatchAll marks every item
     * disabled.
     */
    private boolean enabled9 = true;
    /**
     * Decoded descriptor text per cache slot. A non-null entry tells decodeIndex27 that the slot
     * needs no decoding; slot 1 is filled in advance by initCache.
     */
    private static final String[] encodedNames = new String[5];
    /**
     * Per-index member cache. A String entry means the slot is unresolved. The resolve methods
     * replace it with a Class, Field or Method, so later lookups return the cached object
     * directly. Any index taken from a tag must be 0 to 4.
     */
    private static final Object[] cache72 = new Object[5];
    /**
     * Live mutable list, shared with callers through getItems; duplicates are kept.
     */
    List<Cell> items = new ArrayList<>();

    // Seeds the member cache; string entries are decoded lazily on first lookup.
    static {
        // Static initializers run in source order, so the arrays on the fields above already exist
        // when this block fills them.
        initCache();
    }

    /**
     * Slot 1 already holds a Class and has a preset name, so resolveClass172 returns it without
     * calling Class.forName. The other slots start as strings that are decoded and resolved on
     * first use.
     */
    private static void initCache() {
        Object[] cache = cache72;
        cache[0] = "";
        cache[1] = int.class;
        encodedNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Returns the list itself, not a copy; dispatchAll and addTasks both go through this method,
     * so an override changes what both of them touch.
     */
    public List<Cell> getItems() {
        return items;
    }

    /**
     * For each item, sets disabled to the opposite of enabled9 and resets its color to the default
     * foreground. It then darkens the color only when the item has a binding with a non-null
     * target. Example: with enabled9 false and a bound item, the item ends up disabled and darker.
     */
    private void dispatchAll() {

        for (Cell p : getItems()) {

            final boolean current = this.enabled9;
            final boolean b = !current;

            p.setDisabled(b);
            // Resetting first means an item that has lost its binding since the last pass does not
            // keep the darker color.
            p.setColor(Defaults.foreground);
            // Both null checks skip the darkening step, so unbound items and bindings without a
            // target keep the plain foreground.
            if (p.getBinding() == null)
                continue;
            if (p.getBinding().getTarget() == null)
                continue;
            p.setColor(Defaults.foreground.darker());

        }

        // Runs once after every item is updated, even when the list is empty.
        refresh();

    }

    public ReflectLinker5() {

        // The style is applied before the position and visibility are set, so those later calls
        // are not overridden by the style.
        this.applyStyle(Defaults.panelStyle);

        // Fixed starting position of (300, 100).
        final double px = 300.0, py = 100.0;
        this.setPosX(px);
        this.setPosY(py);
        // Calls the inherited setEnabled. It cannot reach the private enabled9, which stays true
        // until toggle is called.
        setEnabled(false);

        getLabel().setVisible(false);
        // The first construction triggers the whole call-site bootstrap. If linking fails, the
        // stored LinkageError is thrown again on every later construction.
        getLabel().setText(resolveString(1133, 306239177684542L));
    }

    /**
     * Looks up the call site in cell 0, or builds it through LinkCell.site with the bootstrap
     * handle, this class's lookup, an empty name and the type (int,long)String. A LinkageError
     * raised while building is stored in the cell rather than thrown, so get() throws it now and
     * on every later call. Failures from the call itself are rethrown unwrapped through pass.
     */
    private static String resolveString(int dyn_index, long link_tag) {
        LinkCell boot_cell = LinkCell.cells.get(0);
        if (boot_cell == null) {
            Object boot_value = null;
            LinkageError boot_failure = null;
            try {
                MethodHandle handle = bootstrapHandle();
                Object boot_res = LinkCell
                        .site(handle, MethodHandles.lookup(), "", resolveType());
                // BootstrapMethodError from site is a LinkageError, so it is caught below and
                // stored along with failures from bootstrapHandle.
                boot_value = boot_res;
            } catch (LinkageError e) {
                boot_failure = e;
            }
            // keep uses compareAndSet, so if another thread stored a cell first, that cell is used
            // and this result is dropped.
            boot_cell = LinkCell.keep(0, boot_value, boot_failure);
        }
        try {
            // invokeExact needs the exact symbolic type (int,long)String. The cast to String and
            // the int and long arguments give that type, and site has already checked the target
            // against it.
            return (String) ((CallSite) boot_cell.get()).getTarget().invokeExact(dyn_index, link_tag);
        } catch (Throwable exec_e) {
            throw LinkCell.pass(exec_e);
        }
    }
    
    /**
     * Finds the static bootstrap handle of type bootstrapType once, keeping it in cell 1.
     * Reflective lookup failures become the matching LinkageError through LinkCell.failure, so
     * get() reports them the same way every time.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell boot_cell = LinkCell.cells.get(1);
        if (boot_cell == null) {
            Object boot_value = null;
            LinkageError boot_failure = null;
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(
                        ReflectLinker5.class, "", bootstrapType());
                boot_value = handle;
            } catch (ReflectiveOperationException e) {
                boot_failure = LinkCell.failure(e);
            } catch (LinkageError e) {
                boot_failure = e;
            }
            boot_cell = LinkCell.keep(1, boot_value, boot_failure);
        }
        return (MethodHandle) boot_cell.get();
    }

    /**
     * Returns a MutableCallSite whose first target is invokeLinked, with the caller, the site, the
     * name and the type already bound. The first call therefore links the real member and rebinds
     * the site. Any failure while building is wrapped in a RuntimeException whose message holds
     * the name and type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup caller,
            String dyn_name, MethodType resolve_type) {
        MutableCallSite call_site = new MutableCallSite(resolve_type);
        try {
            // asCollector gathers every call argument into one Object[]. For (int,long) that is an
            // Object[2] holding a boxed Integer and Long. insertArguments then binds the four
            // leading parameters.
            MethodHandle installer = MethodHandles.insertArguments(invokeLinkedHandle()
                    .asCollector(Object[].class, resolve_type.parameterCount()), 0, caller,
                    call_site, dyn_name, resolve_type);
            // setTarget requires the exact site type. explicitCastArguments turns the Object
            // result and the array-collected parameters back into that type, for example String
            // for resolveType.
            MethodHandle target_handle = MethodHandles.explicitCastArguments(installer, resolve_type);
            call_site.setTarget(target_handle);
        } catch (Exception e) {
            StringBuilder buf = new StringBuilder();
            buf
                    .append("")
                    .append(" : ")
                    .append(dyn_name)
                    .append(" : ")
                    .append(resolve_type.toString());
            throw new RuntimeException(buf.toString(), e);
        }
        return call_site;
    }

    /**
     * The standard invokedynamic bootstrap shape: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?> boot_args[] = {MethodHandles.Lookup.class, String.class,
                MethodType.class};
        return MethodType.methodType(CallSite.class, boot_args);
    }

    /**
     * Serves both as the call-site type passed to site and as the shape used by invokeExact in
     * resolveString; the two must stay identical.
     */
    private static MethodType resolveType() {
        Class<?> resolve_args[] = {int.class, Long.TYPE};
        return MethodType.methodType(String.class, resolve_args);
    }

    /**
     * Same once-only pattern as bootstrapHandle, but uses cell 2 and the invokeLinked signature.
     */
    private static MethodHandle invokeLinkedHandle() {
        LinkCell boot_cell = LinkCell.cells.get(2);
        if (boot_cell == null) {
            Object boot_value = null;
            LinkageError boot_failure = null;
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(
                        ReflectLinker5.class, "", invokeLinkedType());
                boot_value = handle;
            } catch (ReflectiveOperationException e) {
                boot_failure = LinkCell.failure(e);
            } catch (LinkageError e) {
                boot_failure = e;
            }
            boot_cell = LinkCell.keep(2, boot_value, boot_failure);
        }
        return (MethodHandle) boot_cell.get();
    }

    /**
     * Must match invokeLinked's parameter order, because bootstrap binds the first four positions
     * and collects the rest into the trailing Object[].
     */
    private static MethodType invokeLinkedType() {
        Class<?> setup_args[] = {MethodHandles.Lookup.class, MutableCallSite.class,
                String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, setup_args);
    }

    /**
     * Runs on a site's first call. It reads the link tag from the last argument, resolves the
     * member, installs its handle as the site's target and then invokes it with this call's
     * arguments. Threads that make a first call at the same time may each link and set the target.
     */
    private static Object invokeLinked(MethodHandles.Lookup caller,
            MutableCallSite call_site, String dyn_name, MethodType resolve_type,
            Object[] dyn_args) {
        try {
            // The trailing argument must be a boxed Long; anything else fails with a
            // ClassCastException that is rethrown below.
            long link_tag = ((Long) dyn_args[dyn_args.length - 1]).longValue();
            MethodHandle resolve_handle = linkMember(caller, call_site,
                    dyn_name, resolve_type, link_tag);
            MethodHandle target_handle = MethodHandles.explicitCastArguments(resolve_handle,
                    resolve_type);
            // Once the target is set, later calls go straight to the member and skip this method.
            call_site.setTarget(target_handle);
            // asSpreader passes the array back as positional arguments, the trailing tag included;
            // linkMember's dropArguments makes the handle accept and ignore that tag.
            return resolve_handle.asSpreader(Object[].class, dyn_args.length)
                    .invoke(dyn_args);
        } catch (Throwable failure) {
            // rethrow always throws, so this throw statement only satisfies the compiler, and the
            // original throwable propagates unwrapped.
            throw ReflectLinker5.<RuntimeException>rethrow(failure);
        }
    }

    /**
     * The cast to T is erased at run time, so any throwable, checked or not, leaves without being
     * wrapped or declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(
            Throwable failure) throws T {
        throw (T) failure;
    }

    /**
     * The first character of dyn_name picks the access kind. Codes 220, 86, 225 and 121 give an
     * instance getter, an instance setter, a static getter and a static setter for a field. For
     * methods, 214 gives a virtual call, 224 a static call, and any other code a special call.
     * Fields and methods come from link_tag through the two resolve methods.
     */
    private static MethodHandle linkMember(MethodHandles.Lookup caller,
            MutableCallSite call_site, String dyn_name, MethodType resolve_type,
            long link_tag) {
        char link_proto = dyn_name.charAt(0);
        Field reflect_field = null;
        Method reflect_method = null;
        try {
            Class<?> owner_type;
            String member_name;
            Class<?> reg_type;
            MethodType call_type;
            MethodHandle resolve_handle;
            // The switch compares the char's numeric code against these int labels.
            switch (link_proto) {
                case 220:
                case 86:
                case 225:
                case 121:
                    reflect_field = resolveField191(link_tag);
                    owner_type = reflect_field.getDeclaringClass();
                    member_name = reflect_field.getName();
                    reg_type = reflect_field.getType();
                    if (link_proto == 220)
                        resolve_handle = caller.findGetter(owner_type, member_name, reg_type);
                    else if (link_proto == 86)
                        resolve_handle = caller.findSetter(owner_type, member_name, reg_type);
                    else if (link_proto == 225)
                        resolve_handle = caller.findStaticGetter(owner_type, member_name, reg_type);
                    else
                        resolve_handle = caller.findStaticSetter(owner_type, member_name, reg_type);
                    break;
                default:
                    reflect_method = resolveMethod193(link_tag);
                    owner_type = reflect_method.getDeclaringClass();
                    member_name = reflect_method.getName();
                    call_type = MethodType.methodType(reflect_method.getReturnType(),
                            reflect_method.getParameterTypes());
                    if (link_proto == 214)
                        resolve_handle = caller.findVirtual(owner_type, member_name, call_type);
                    else if (link_proto == 224)
                        resolve_handle = caller.findStatic(owner_type, member_name, call_type);
                    else
                        resolve_handle = caller.findSpecial(owner_type, member_name,
                                call_type, owner_type);
                    break;
            }
            // Inserts an ignored long at the last position of the site type. For example, a handle
            // (Owner)V under a site (Owner,long)V becomes (Owner,long)V, which takes the trailing
            // link tag.
            return MethodHandles.dropArguments(resolve_handle, resolve_type.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            StringBuilder buf = new StringBuilder();
            buf
                    .append(e.getClass().getName())
                    .append(" : ")
                    .append((reflect_field != null)
                            ? reflect_field.toString()
                            : ((reflect_method != null)
                            ? reflect_method.toString()
                            : (" null ")))
                    .append(" : ")
                    .append(e.toString());
            throw new RuntimeException(buf.toString());
        }
    }

    /**
     * Reads the descriptor in encodedNames[index]: the owner's tag in base 36, a char-8 delimiter,
     * the field name, another delimiter and the field type's tag in base 36. It finds a field with
     * that exact name and type by checking each class's declared fields, then its interfaces, and
     * walking up the superclasses, and caches the Field it finds.
     */
    private static Field resolveField191(long link_tag) {
        int index = decodeIndex27(link_tag);
        Object declare_value = cache72[index];
        if (declare_value instanceof String) {
            String type_name = encodedNames[index];
            // indexOf(8) searches for the character with code 8, which separates the descriptor
            // parts.
            int delim_offset = type_name.indexOf(8);
            Class declare_class = resolveClass172(Long.parseLong(type_name.substring(0, delim_offset),
                    36));
            int next_delim_offset = delim_offset + 1;
            delim_offset = type_name.indexOf(8, next_delim_offset);
            String field_name = type_name.substring(next_delim_offset,
                    delim_offset);
            next_delim_offset = delim_offset + 1;
            Class field_class = resolveClass172(Long.parseLong(type_name.substring(next_delim_offset),
                    36));
            Class resolved_class = declare_class;

            // Each pass checks the class's own fields before its interfaces, so a class field wins
            // over an interface constant of the same name and type.
            do {
                Field resolved_field = matchField(resolved_class, field_name,
                        field_class);
                if (resolved_field != null) {
                    cache72[index] = resolved_field;
                    return resolved_field;
                }
                Class[] interf_classes = resolved_class.getInterfaces();
                if (interf_classes != null)
                    for (int i = 0; i < interf_classes.length; i++) {
                        Field interf_field = findField11(interf_classes[i],
                                field_name, field_class);
                        if (interf_field != null) {
                            cache72[index] = interf_field;
                            return interf_field;
                        }
                    }
                // This check comes after Object's own fields and interfaces are searched, so the
                // error is raised only once the whole chain has been checked.
                if (resolved_class.getName().equals("java.lang.Object")) {
                    StringBuffer buf = new StringBuffer();
                    buf
                            .append("NoSuchFieldException in ")
                            .append(declare_class.getName())
                            .append(' ')
                            .append(field_class.getName())
                            .append(' ')
                            .append(field_name);
                    throw new RuntimeException(buf.toString());
                }
                resolved_class = resolved_class.getSuperclass();
            } while (resolved_class != null || (resolved_class = resolveClass172(219513528569181L)) != null);

        }
        // Reached when the slot already holds a resolved member; it is returned as a Field.
        return (Field) declare_value;
    }

    /**
     * The descriptor is the owner's tag, the name and then one or more type tags, each ending in a
     * delimiter; the last tag is the return type. Example: two parameters give three tags, so
     * delim_count is 3 and param_classes has length 2. The search checks the superclass chain
     * first and interfaces second, and caches the Method it finds.
     */
    private static Method resolveMethod193(long link_tag) {
        int index = decodeIndex27(link_tag);
        Object declare_value = cache72[index];
        if (declare_value instanceof String) {
            String type_name = encodedNames[index];
            int delim_offset = type_name.indexOf(8);
            Class declare_class = resolveClass172(Long.parseLong(type_name.substring(0, delim_offset),
                    36));
            int next_delim_offset = delim_offset + 1;
            delim_offset = type_name.indexOf(8, next_delim_offset);
            String method_name = type_name.substring(next_delim_offset,
                    delim_offset);
            int name_end = delim_offset;
            next_delim_offset = name_end;
            // Counts the delimiters after the name, which equals the number of type tags. This
            // works only because every tag, the last one included, ends with a delimiter.
            int delim_count = -1;
            do {
                delim_count++;
                delim_offset = type_name.indexOf(8, next_delim_offset + 1);
                next_delim_offset = delim_offset;
            } while (delim_offset > -1);

            // The last type in the descriptor is the return type, the rest are parameters.
            Class param_classes[] = new Class[delim_count - 1];
            next_delim_offset = name_end + 1;
            Class ret_class = null;
            // Each resolved tag is kept in ret_class, so after the loop it holds the last tag, the
            // return type; only earlier tags are stored as parameters.
            for (int i = 0; i < delim_count; i++) {
                delim_offset = type_name.indexOf(8, next_delim_offset);
                ret_class = resolveClass172(Long.parseLong(type_name.substring(next_delim_offset, delim_offset),
                        36));
                if (i < param_classes.length)
                    param_classes[i] = ret_class;
                next_delim_offset = delim_offset + 1;
            }
            Class resolved_class = declare_class;

            // First pass: only the declared methods of each class up to Object. A method in a
            // class therefore wins over any match in an interface.
            do {
                Method resolved_method = matchMethod(resolved_class,
                        method_name, ret_class, param_classes.length,
                        param_classes);
                if (resolved_method != null) {
                    cache72[index] = resolved_method;
                    return resolved_method;
                }
                if (resolved_class.getName().equals("java.lang.Object"))
                    break;
            } while ((resolved_class = resolved_class.getSuperclass()) != null || (resolved_class = resolveClass172(219513528569181L)) != null);

            // Second pass, starting again at the owner: each class's interfaces are searched
            // recursively by findMethod59, again stopping after Object.
            resolved_class = declare_class;
            while (true) {
                Class[] interf_classes = resolved_class.getInterfaces();
                if (interf_classes != null)
                    for (int i = 0; i < interf_classes.length; i++) {
                        Class interf_class = interf_classes[i];
                        Method interf_method = findMethod59(interf_class,
                                method_name, ret_class, param_classes.length,
                                param_classes);
                        if (interf_method != null) {
                            cache72[index] = interf_method;
                            return interf_method;
                        }
                    }
                if (resolved_class.getName().equals("java.lang.Object"))
                    break;
                resolved_class = resolved_class.getSuperclass();
                // An interface or primitive owner has no superclass, so the walk continues from
                // the class resolved from a fixed tag.
                if (resolved_class == null) {
                    resolved_class = resolveClass172(219513528569181L);
                }
            }
            // Builds a message with the owner, the return type, the name and the parameter list,
            // such as "NoSuchMethodException in A R m(P1, P2)".
            StringBuffer buf = new StringBuffer();
            buf
                    .append("NoSuchMethodException in ")
                    .append(declare_class.getName())
                    .append(' ')
                    .append(ret_class.getName())
                    .append(' ')
                    .append(method_name)
                    .append('(');
            for (int i = 0; i < param_classes.length; i++) {
                buf.append(param_classes[i].getName());
                if (i + 1 < param_classes.length)
                    buf.append(", ");
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) declare_value;
    }

    /**
     * Loads the class named in the decoded slot with Class.forName and caches the Class object;
     * slots that already hold a Class skip the load. Exceptions are rethrown as a RuntimeException
     * that carries only their text, while Errors pass through unchanged.
     */
    private static Class resolveClass172(long link_tag) {
        int index = decodeIndex27(link_tag);
        Object declare_value = cache72[index];
        try {
            if (declare_value instanceof String) {
                declare_value = Class.forName(encodedNames[index]);
                cache72[index] = declare_value;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class) declare_value;
    }

    /**
     * The top 18 bits (tag >>> 46) are the slot index. Bits 42 to 47 pick a salt from a 64-entry
     * table. Six 7-bit fields minus the salt, taken mod 128, form a repeating XOR key that is
     * applied to the slot's string. The result is stored in encodedNames, and later calls return
     * early.
     */
    private static int decodeIndex27(long link_tag) {
        int dyn_index;
        // The index must be below 5, the size of both arrays, or this line throws
        // ArrayIndexOutOfBoundsException.
        if (encodedNames[(dyn_index = (int) (link_tag >>> 46))] != null)
            return dyn_index;
        Object declare_value = cache72[dyn_index];
        // A slot that is already resolved to a Class, Field or Method is not decoded.
        if (!(declare_value instanceof String))
            return dyn_index;
        int ch_salt;
        // The 6-bit mask gives 0 to 63; cases 0 to 62 are listed and 63 falls to default, so every
        // value has a salt.
        switch ((int) (link_tag >>> 42 & 63)) {
            case 0:
                ch_salt = 10;
                break;
            case 1:
                ch_salt = 37;
                break;
            case 2:
                ch_salt = 52;
                break;
            case 3:
                ch_salt = 0;
                break;
            case 4:
                ch_salt = 58;
                break;
            case 5:
                ch_salt = 12;
                break;
            case 6:
                ch_salt = 63;
                break;
            case 7:
                ch_salt = 30;
                break;
            case 8:
                ch_salt = 26;
                break;
            case 9:
                ch_salt = 31;
                break;
            case 10:
                ch_salt = 49;
                break;
            case 11:
                ch_salt = 5;
                break;
            case 12:
                ch_salt = 39;
                break;
            case 13:
                ch_salt = 27;
                break;
            case 14:
                ch_salt = 42;
                break;
            case 15:
                ch_salt = 21;
                break;
            case 16:
                ch_salt = 61;
                break;
            case 17:
                ch_salt = 9;
                break;
            case 18:
                ch_salt = 11;
                break;
            case 19:
                ch_salt = 14;
                break;
            case 20:
                ch_salt = 4;
                break;
            case 21:
                ch_salt = 34;
                break;
            case 22:
                ch_salt = 53;
                break;
            case 23:
                ch_salt = 19;
                break;
            case 24:
                ch_salt = 48;
                break;
            case 25:
                ch_salt = 59;
                break;
            case 26:
                ch_salt = 32;
                break;
            case 27:
                ch_salt = 22;
                break;
            case 28:
                ch_salt = 45;
                break;
            case 29:
                ch_salt = 40;
                break;
            case 30:
                ch_salt = 25;
                break;
            case 31:
                ch_salt = 35;
                break;
            case 32:
                ch_salt = 2;
                break;
            case 33:
                ch_salt = 16;
                break;
            case 34:
                ch_salt = 1;
                break;
            case 35:
                ch_salt = 46;
                break;
            case 36:
                ch_salt = 33;
                break;
            case 37:
                ch_salt = 24;
                break;
            case 38:
                ch_salt = 60;
                break;
            case 39:
                ch_salt = 20;
                break;
            case 40:
                ch_salt = 47;
                break;
            case 41:
                ch_salt = 38;
                break;
            case 42:
                ch_salt = 18;
                break;
            case 43:
                ch_salt = 50;
                break;
            case 44:
                ch_salt = 51;
                break;
            case 45:
                ch_salt = 3;
                break;
            case 46:
                ch_salt = 17;
                break;
            case 47:
                ch_salt = 55;
                break;
            case 48:
                ch_salt = 44;
                break;
            case 49:
                ch_salt = 29;
                break;
            case 50:
                ch_salt = 23;
                break;
            case 51:
                ch_salt = 36;
                break;
            case 52:
                ch_salt = 41;
                break;
            case 53:
                ch_salt = 13;
                break;
            case 54:
                ch_salt = 57;
                break;
            case 55:
                ch_salt = 7;
                break;
            case 56:
                ch_salt = 62;
                break;
            case 57:
                ch_salt = 8;
                break;
            case 58:
                ch_salt = 15;
                break;
            case 59:
                ch_salt = 54;
                break;
            case 60:
                ch_salt = 56;
                break;
            case 61:
                ch_salt = 43;
                break;
            case 62:
                ch_salt = 6;
                break;
            default:
                ch_salt = 28;
                break;
        }
        int offsets[] = new int[6];
        for (int i = 0; i < 6; i++) {
            // i = 0 reads bits 35 to 41 and i = 5 reads bits 0 to 6. A field below the salt wraps:
            // a field of 5 with a salt of 10 gives -5 + 128 = 123.
            offsets[i] = (int) (link_tag >>> (5 - i) * 7 & 127) - ch_salt;
            if (offsets[i] < 0)
                offsets[i] += 128;
        }
        char chars[] = ((String) declare_value).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int offset = offsets[i % offsets.length];
            // A zero offset stops decoding, and the remaining characters are left unchanged.
            if (offset == 0)
                break;
            chars[i] = (char) (chars[i] ^ offset);
        }
        // No lock is used; threads that race here decode the same inputs, so they store equal
        // strings.
        encodedNames[dyn_index] = new String(chars);
        return dyn_index;
    }

    @Override
    public boolean isToggled() {
        return enabled9;
    }

    /**
     * Flips the flag and then reapplies it to every item, which also triggers a refresh.
     */
    @Override
    public void toggle() {
        final boolean current = this.enabled9;
        final boolean n = !current;
        this.enabled9 = n;
        dispatchAll();
    }

    /**
     * Depth-first search: the class's own declared fields first, then each interface recursively
     * in declaration order. Superclasses are not searched, and null means no match.
     */
    private static Field findField11(Class declare_class, String field_name,
            Class field_class) {
        Field reflect_field = matchField(declare_class, field_name, field_class);
        if (reflect_field != null)
            return reflect_field;
        Class[] interf_classes = declare_class.getInterfaces();
        if (interf_classes != null)
            for (int i = 0; i < interf_classes.length; i++) {
                reflect_field = findField11(interf_classes[i], field_name,
                        field_class);
                if (reflect_field != null)
                    return reflect_field;
            }
        return null;
    }

    /**
     * Only fields declared directly on this class are checked, with any access level. The type
     * must be the identical Class, so a subtype or a boxed type does not match.
     */
    private static Field matchField(Class declare_class, String field_name,
            Class field_class) {
        Class tmp_class = declare_class;
        Field[] reflect_fields = tmp_class.getDeclaredFields();
        for (Field field : reflect_fields) {
            if (field.getName().equals(field_name)
                    && field.getType() == field_class)
                return field;
        }
        return null;
    }

    /**
     * Same depth-first order as findField11, applied to methods through matchMethod.
     */
    private static Method findMethod59(Class declare_class,
            String method_name, Class ret_class, int param_count,
            Class param_classes[]) {
        Method reflect_method = matchMethod(declare_class, method_name,
                ret_class, param_count, param_classes);
        if (reflect_method != null)
            return reflect_method;
        Class[] interf_classes = declare_class.getInterfaces();
        if (interf_classes != null)
            for (int i = 0; i < interf_classes.length; i++) {
                reflect_method = findMethod59(interf_classes[i], method_name,
                        ret_class, param_count, param_classes);
                if (reflect_method != null)
                    return reflect_method;
            }
        return null;
    }

    /**
     * Matches on name, the identical return type, the parameter count and each identical parameter
     * type. The first declared method that passes is returned, or null if none does.
     */
    private static Method matchMethod(Class declare_class,
            String method_name, Class ret_class, int param_count,
            Class param_classes[]) {
        Class tmp_class = declare_class;
        Method[] reflect_methods = tmp_class.getDeclaredMethods();
        for (Method method : reflect_methods) {
            if (method.getName().equals(method_name)
                    && method.getReturnType() == ret_class) {
                Class[] tmp_classes = method.getParameterTypes();
                if (tmp_classes.length == param_count) {
                    boolean match = true;
                    for (int i = 0; i < param_count; i++)
                        if (tmp_classes[i] != param_classes[i]) {
                            match = false;
                            break;
                        }
                    if (match)
                        return method;
                }
            }
        }
        return null;
    }

    /**
     * Immutable pair holding either a value or the LinkageError from computing it. cells has three
     * slots: 0 for resolveString's call site, 1 for the bootstrap handle and 2 for the
     * invokeLinked handle.
     */
    private static final class LinkCell {
        final Object value;
        final LinkageError error;

        static final AtomicReferenceArray<LinkCell> cells;

        static {
            cells = new AtomicReferenceArray<LinkCell>(3);
        }

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored cell wins; later callers get that cell back, even if their own result
         * differed.
         */
        static LinkCell keep(int cell_index, Object result_value, LinkageError result_error) {
            cells.compareAndSet(cell_index, null,
                    new LinkCell(result_value, result_error));
            return cells.get(cell_index);
        }

        /**
         * Throws the same stored error object on every call instead of computing again.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        // Runs the bootstrap method and checks that it produced a call site of the requested type.
        static Object site(MethodHandle boot_handle, Object... boot_args) {
            try {
                Object call_site = boot_handle.invokeWithArguments(boot_args);
                // boot_args[2] is the requested MethodType, and the built site's target must have
                // exactly that type.
                if (!(call_site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) call_site).getTarget().type().equals(boot_args[2]))
                    throw new WrongMethodTypeException();
                return call_site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        // Runs the bootstrap method and converts its result to the requested type.
        static Object constant(MethodHandle boot_handle, Object... boot_args) {
            try {
                // The bootstrap must take at least two parameters, and the first must be a Lookup.
                if (boot_handle.type().parameterCount() < 2
                        || boot_handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // An identity handle on the class in boot_args[2]; invoking it converts the
                // bootstrap's result to that class, boxing or unboxing as needed.
                MethodHandle target = MethodHandles.identity((Class<?>) boot_args[2]);
                return target.invoke(boot_handle.invokeWithArguments(boot_args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Returns the cause directly if it is already a LinkageError. Otherwise it maps the
         * exception to the closest error, for example NoSuchMethodException to NoSuchMethodError
         * with the same message, and uses IncompatibleClassChangeError for other types.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                failure = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                failure = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                failure = new NoSuchFieldError(cause.getMessage());
            // Chains the underlying cause if there is one, or else the reflective exception
            // itself.
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

        /**
         * Same erased-cast throw as rethrow, so stored or call-time throwables propagate
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    /**
     * Appends to the live list, passes the same array to the inherited attachItems and then
     * updates every item, so new items get the current disabled state and color at once. A null
     * array fails in Collections.addAll before attachItems runs.
     */
    public void addTasks(Cell... added) {
        Collections.addAll(getItems(), added);
        attachItems(added);
        dispatchAll();
    }
}
