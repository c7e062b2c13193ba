/*
 * Shows the session's connection status in a fixed-size panel made of a labelled shape and two
 * wrapped text lines, and refresh picks their content from SessionManager's connection state.
 * Apart from empty literals, the strings it shows come from siteString methods, each of which
 * links a MutableCallSite on first use through a bootstrap handle and then calls it with an index
 * and a shared key. The first call through such a site runs invokeLinked, which resolves a field
 * or method from a descriptor held in the names and constants arrays, rebinds the site to a handle
 * on that member and runs it. Linked sites, handles and link failures are cached per slot in
 * CallLinkage.cells. Decoded names and resolved classes, methods and fields are cached in the two
 * shared static arrays.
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
 * Extends Panel; the three child widgets are created once in the constructor, and afterwards only
 * their label and text change.
 */
public class ConnectionStatusView extends Panel {
    private final WrappedText bottomButton;
    private final ColoredShape ball;
    private final WrappedText topButton;
    /**
     * Per-entry slots shared by decodeEntry, loadClassById, resolveMethod and resolveField: a
     * String entry is still encoded and unresolved, and it is replaced in place by the Class,
     * Method or Field it resolves to, so later lookups return the cached object at their
     * instanceof check.
     */
    private static final Object[] constants = new Object[5];
    /**
     * Decoded text for each entry, filled lazily by decodeEntry; a non-null slot means decoding is
     * skipped, and for method and field entries it holds the descriptor the resolvers parse.
     */
    private static final String[] names = new String[5];

    static {
        // Fills both arrays when the class initializes, before any call site can be linked, since
        // decodeEntry and the resolvers index into them.
        initConstants();
    }

    private static void initConstants() {
        Object[] entries = constants;
        // String entries mark slots that are still to be decoded and resolved on demand.
        entries[0] = "";
        // Entry 1 starts already resolved to the primitive int class, so decodeEntry returns at
        // once for it and loadClassById hands back int.class without calling Class.forName; its
        // names slot is preset as well.
        entries[1] = int.class;
        names[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    public ConnectionStatusView() {
        super(104.0d, 130.0d);
        // The numeric first argument of each siteString call is forwarded unchanged, together with
        // the shared key, to the linked target, so each site gets its own index while all of them
        // use the same key.
        this.ball = new ColoredShape(siteString0(2503, 314208423937944L), 10.0f, 10.0f);
        this.topButton = new WrappedText("", 0.9d, Defaults.topColor);
        this.bottomButton = new WrappedText("", 0.8d, Defaults.bottomColor);
        // Both text widgets start empty and get a fixed width before they are added; refresh later
        // changes only their text.
        this.topButton.setWidth(98.0d);
        this.bottomButton.setWidth(98.0d);
        // Each child is added with a one-element argument array whose only entry is a string from
        // that child's own site method.
        addChild(this.ball, new Object[]{siteString1(2504, 314208423937944L)});
        addChild(this.topButton, new Object[]{siteString2(2505, 314208423937944L)});
        addChild(this.bottomButton, new Object[]{siteString3(2506, 314208423937944L)});
    }

    @Override
    public void refresh() {
        // Panel's refresh runs first, then this method overwrites the label and texts for the
        // current state; in any state other than CONNECTING and OFFLINE nothing here changes, so
        // the widgets keep what was last set.
        super.refresh();
        // CONNECTING sets one ball label, then one of two text pairs depending on whether the
        // session reports itself initialized.
        if (SessionManager.INSTANCE.getConnectionState() == ConnectionState.CONNECTING) {
            this.ball.setLabel(siteString4(2507, 314208423937944L));
            if (SessionManager.INSTANCE.isInitialized()) {
                this.topButton.setText(siteString5(2508, 314208423937944L));
                this.bottomButton.setText(siteString6(2509, 314208423937944L));
                // Returning here stops the uninitialized pair below from overwriting the texts
                // just set.
                return;
            }
            this.topButton.setText(siteString7(2510, 314208423937944L));
            this.bottomButton.setText(siteString8(2511, 314208423937944L));
        } else if (SessionManager.INSTANCE.getConnectionState() == ConnectionState.OFFLINE) {
            this.ball.setLabel(siteString9(2512, 314208423937944L));
            this.topButton.setText(siteString10(2513, 314208423937944L));
            // A value of -1 selects the fixed message further down; any other value is compared
            // with System.currentTimeMillis, so it is read as an epoch-millisecond deadline.
            long deadline = SessionManager.INSTANCE.getRetryDeadline();
            if (deadline != -1) {
                // Integer division truncates toward zero: a deadline 4,500 ms ahead gives 4, one
                // 800 ms ahead gives 0, and one already passed gives 0 or a negative count, which
                // is shown as it is.
                int seconds = (int) ((deadline - System.currentTimeMillis()) / 1000L);
                // The message is built from four site strings around the count; the piece from
                // siteString13 is left out only when the count is exactly 1, so 1 gets a different
                // wording from 0, 2 or a negative count.
                this.bottomButton.setText(siteString12(2514, 314208423937944L) + seconds
                        + siteString11(2515, 314208423937944L) + (seconds == 1 ? "" : siteString13(2516, 314208423937944L))
                        + siteString14(2517, 314208423937944L));
                // Skips the fallback text below, which is used only when the deadline is -1.
                return;
            }
            this.bottomButton.setText(siteString15(2518, 314208423937944L));
        }
    }

    /**
     * Links call-site slot 0 on first use and invokes its target with the index and key.
     * CallLinkage.keep lets concurrent first callers race but keeps only the first stored result,
     * and a LinkageError from linking is stored in the slot too, so every later call rethrows that
     * same error instead of linking again.
     */
    private static String siteString0(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                // The site is built by calling the bootstrap handle with a lookup on this class,
                // the descriptor and the (int,long)String type; CallLinkage.site rejects any site
                // whose target type differs from that type.
                callSiteLinkage = CallLinkage.keep(0,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String signature, which the String cast and
            // the primitive arguments supply and which CallLinkage.site has checked; any
            // throwable, checked or not, is rethrown unwrapped through CallLinkage.pass.
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Returns the handle cached in slot 1, looking it up once as a static method of this class
     * with bootstrapType's signature, the same signature as bootstrapCallSite. A
     * ReflectiveOperationException is turned into the matching LinkageError by CallLinkage.failure
     * and cached, so every site that needs this handle afterwards fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage methodHandleLinkage = CallLinkage.cells.get(1);
        if (methodHandleLinkage == null) {
            try {
                methodHandleLinkage = CallLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(ConnectionStatusView.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                methodHandleLinkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                methodHandleLinkage = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) methodHandleLinkage.get();
    }

    /**
     * Builds (Lookup, String, MethodType)CallSite, the type the bootstrap handle used by every
     * string site is looked up with.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Builds (int, long)String, the type of every string call site; the trailing long is the key
     * that invokeLinked later reads from the last argument.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cached like bootstrapHandle but in slot 2 and with invokeLinkedType's signature, which
     * matches invokeLinked; bootstrapCallSite binds this handle as the first target of each new
     * site.
     */
    private static MethodHandle invokeLinkedHandle() {
        CallLinkage methodHandleLinkage = CallLinkage.cells.get(2);
        if (methodHandleLinkage == null) {
            try {
                methodHandleLinkage = CallLinkage.keep(2, MethodHandles.lookup()
                        .findStatic(ConnectionStatusView.class, "", invokeLinkedType()), null);
            } catch (ReflectiveOperationException e) {
                methodHandleLinkage = CallLinkage.keep(2, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                methodHandleLinkage = CallLinkage.keep(2, null, error);
            }
        }
        return (MethodHandle) methodHandleLinkage.get();
    }

    /**
     * Builds (Lookup, MutableCallSite, String, MethodType, Object[])Object; bootstrapCallSite
     * binds the first four values and the array collects the actual call arguments.
     */
    private static MethodType invokeLinkedType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = MethodType.class;
        parameters[4] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same as siteString0 but cached in slot 3; siteString1 to siteString15 use slots 3 to 17 in
     * order, so together with slots 0 to 2 they fill all 18 cells.
     */
    private static String siteString1(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(3,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString2(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(4,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString3(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(5,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString4(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(6,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString5(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(7,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString6(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(8,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString7(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(9,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString8(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(10);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(10,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString9(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(11);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(11,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString10(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(12);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(12,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString11(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(13);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(13,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString12(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(14);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(14,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString13(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(15);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(15,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString14(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(16);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(16,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String siteString15(int index, long key) {
        CallLinkage callSiteLinkage = CallLinkage.cells.get(17);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallLinkage.keep(17,
                        CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = CallLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    // Resolves the target on first use, relinks the call site to it and runs it with the given arguments.
    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String descriptor,
            MethodType methodType, Object[] arguments) {
        try {
            // The key is read from the last call argument, boxed to Long by the collector that
            // bootstrapCallSite puts in front of this method; for the string sites it is the long
            // passed after the index.
            MethodHandle handle = makeHandle(lookup, mutableCallSite, descriptor, methodType,
                    ((Long) arguments[arguments.length - 1]).longValue());
            // Rebinding the site before running the handle means later calls through the same site
            // run the resolved member directly instead of coming back here; explicitCastArguments
            // adapts the handle to the site's exact type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // This first call still has to be served: the array is spread back into positional
            // arguments, including the trailing key that makeHandle's dropArguments discards.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // Whatever the target throws passes out unchanged, without being wrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    // The first character of the descriptor selects the kind of member access.
    private static MethodHandle makeHandle(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite,
            String descriptor, MethodType methodType, long key) {
        Method method = null;
        Field field = null;
        // Char codes 'n', 254, 239 and 164 select field access; any other first character selects
        // a method.
        char charAt = descriptor.charAt(0);
        try {
            MethodHandle handle;
            if (charAt == 'n' || charAt == 254 || charAt == 239 || charAt == 164) {
                Field resolvedField = resolveField(key);
                field = resolvedField;
                Class<?> declaringClass = resolvedField.getDeclaringClass();
                String name = resolvedField.getName();
                Class<?> fieldType = resolvedField.getType();
                // 'n' gives an instance getter, 254 an instance setter, 239 a static getter and
                // the remaining field code, 164, a static setter.
                if (charAt == 'n') {
                    handle = lookup.findGetter(declaringClass, name, fieldType);
                } else if (charAt == 254) {
                    handle = lookup.findSetter(declaringClass, name, fieldType);
                } else if (charAt == 239) {
                    handle = lookup.findStaticGetter(declaringClass, name, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, name, fieldType);
                }
            } else {
                Method resolvedMethod = resolveMethod(key);
                method = resolvedMethod;
                Class<?> declaringClass = resolvedMethod.getDeclaringClass();
                String name = method.getName();
                MethodType targetType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                // 'p' selects a virtual lookup, 196 a static one, and any other code findSpecial
                // with the declaring class itself as the special caller.
                if (charAt == 'p') {
                    handle = lookup.findVirtual(declaringClass, name, targetType);
                } else if (charAt == 196) {
                    handle = lookup.findStatic(declaringClass, name, targetType);
                } else {
                    handle = lookup.findSpecial(declaringClass, name, targetType, declaringClass);
                }
            }
            // The site's type ends with the long key, which the member does not take, so an
            // ignored long parameter is inserted at the last position; for example a static
            // (int)String method becomes (int,long)String to match a string site.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        } catch (Exception e) {
            // Any failure, including the RuntimeExceptions thrown by the resolvers, becomes a
            // RuntimeException naming the exception class, the member if one was resolved, and the
            // original text.
            throw new RuntimeException(e.getClass().getName() + " : "
                    + (field != null ? field.toString() : method != null ? method.toString() : " null ") + " : "
                    + e.toString());
        }
    }

    /**
     * Turns the method descriptor of a key's entry into a Method, searching the owner's superclass
     * chain first and interfaces second, and caches the result in constants so later calls return
     * at the instanceof check.
     */
    private static Method resolveMethod(long key) {
        int entry = decodeEntry(key);
        Object cached = constants[entry];
        if (!(cached instanceof String)) {
            return (Method) cached;
        }
        // The descriptor is fields separated by char code 8: the owner's id in base 36, the method
        // name, then one base-36 id per type, each followed by a separator; the last type is the
        // return type.
        String descriptor = names[entry];
        int separator = descriptor.indexOf(8);
        // Ids are parsed as base-36 longs and used as keys into loadClassById, which decodes and
        // loads the class their entry names.
        Class<?> owner = loadClassById(Long.parseLong(descriptor.substring(0, separator), 36));
        int nameStart = separator + 1;
        int nameEnd = descriptor.indexOf(8, nameStart);
        String methodName = descriptor.substring(nameStart, nameEnd);
        // Counts the separators after the name: with owner, name, A, B and R each followed by a
        // separator, the loop runs three times before indexOf returns -1, giving typeCount 3, that
        // is two parameter types and a return type.
        int typeCount = -1;
        int position = nameEnd;
        do {
            typeCount++;
            position++;
        } while ((position = descriptor.indexOf(8, position)) > -1);
        // One fewer than the type count, since the final type is the return type; a descriptor
        // with a single type yields a method with no parameters.
        Class<?>[] parameterTypes = new Class[(typeCount - 1)];
        Class<?> returnType = null;
        int typeStart = nameEnd + 1;
        // Each type id is loaded in turn into returnType and all but the last are also stored as
        // parameters, so after the loop returnType holds only the final one.
        for (int k = 0; k < typeCount; k++) {
            int typeEnd = descriptor.indexOf(8, typeStart);
            returnType = loadClassById(Long.parseLong(descriptor.substring(typeStart, typeEnd), 36));
            if (k < parameterTypes.length) {
                parameterTypes[k] = returnType;
            }
            typeStart = typeEnd + 1;
        }
        Class<?> current = owner;
        // Checks the declared methods of each class from the owner up to java.lang.Object; methods
        // of any access match, since getDeclaredMethods is used.
        while (true) {
            Method declared = findDeclaredMethod(current, methodName, returnType, parameterTypes.length,
                    parameterTypes);
            if (declared != null) {
                constants[entry] = declared;
                return declared;
            } else if (current.getName().equals("java.lang.Object")) {
                break;
            } else {
                current = current.getSuperclass();
                // A null superclass means the walk started at an interface or another type without
                // a superclass; the class for a fixed id is loaded and the superclass search stops
                // there.
                if (current == null) {
                    current = loadClassById(247842653238692L);
                    break;
                }
            }
        }
        // Second pass: searches the interfaces of the owner and of each superclass, each interface
        // recursively through its own superinterfaces.
        Class<?> searched = owner;
        while (true) {
            Class<?>[] interfaces = searched.getInterfaces();
            if (interfaces != null) {
                for (int k = 0; k < interfaces.length; k++) {
                    Method inherited = findMethodInHierarchy(interfaces[k], methodName, returnType,
                            parameterTypes.length, parameterTypes);
                    if (inherited != null) {
                        constants[entry] = inherited;
                        return inherited;
                    }
                }
            }
            // Reaching java.lang.Object without a match throws a RuntimeException that lists
            // owner, return type, name and parameter types, such as "NoSuchMethodException in a.B
            // int size()".
            if (searched.getName().equals("java.lang.Object")) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ')
                        .append(returnType.getName()).append(' ').append(methodName).append('(');
                for (int k = 0; k < parameterTypes.length; k++) {
                    stringBuffer.append(parameterTypes[k].getName());
                    if (k + 1 < parameterTypes.length) {
                        stringBuffer.append(", ");
                    }
                }
                stringBuffer.append(')');
                throw new RuntimeException(stringBuffer.toString());
            }
            searched = searched.getSuperclass();
            if (searched == null) {
                // Interfaces have no superclass, so the walk continues from the class loaded for
                // the fixed id instead of ending.
                searched = loadClassById(247842653238692L);
            }
        }
    }

    /**
     * Resolves a field entry much like resolveMethod, but at each class it checks declared fields
     * and then that class's interfaces before moving to the superclass; the descriptor is owner
     * id, name and type id separated by char code 8.
     */
    private static Field resolveField(long key) {
        int entry = decodeEntry(key);
        Object cached = constants[entry];
        if (!(cached instanceof String)) {
            return (Field) cached;
        }
        String descriptor = names[entry];
        int separator = descriptor.indexOf(8);
        Class<?> owner = loadClassById(Long.parseLong(descriptor.substring(0, separator), 36));
        int nameStart = separator + 1;
        int nameEnd = descriptor.indexOf(8, nameStart);
        String fieldName = descriptor.substring(nameStart, nameEnd);
        // The type id runs to the end of the descriptor, unlike method descriptors, where each
        // type is followed by a separator.
        Class<?> fieldType = loadClassById(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
        Class<?> current = owner;
        while (true) {
            // Name and exact type must both match, so a field of the same name with another type
            // is passed over and the search continues upward.
            Field declared = findDeclaredField(current, fieldName, fieldType);
            if (declared != null) {
                constants[entry] = declared;
                return declared;
            }
            Class<?>[] interfaces = current.getInterfaces();
            if (interfaces != null) {
                for (int k = 0; k < interfaces.length; k++) {
                    Field inherited = findFieldInHierarchy(interfaces[k], fieldName, fieldType);
                    if (inherited != null) {
                        constants[entry] = inherited;
                        return inherited;
                    }
                }
            }
            // Checked after the current class and its interfaces, so fields declared on Object
            // itself are still found before this error is thrown.
            if (current.getName().equals("java.lang.Object")) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                        .append(fieldType.getName()).append(' ').append(fieldName);
                throw new RuntimeException(stringBuffer.toString());
            }
            current = current.getSuperclass();
            if (current == null) {
                // When the walk reaches a class with no superclass before Object, it continues
                // from the class loaded for the fixed id.
                current = loadClassById(247842653238692L);
            }
        }
    }

    /**
     * Creates the site for one call with the requested type and an initial target that sends its
     * first call into invokeLinked. The collector gathers all call arguments into an Object[],
     * insertArguments binds lookup, the site itself, the descriptor and the type in front, and
     * explicitCastArguments fits the Object result and arguments to the site's exact type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String descriptor, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(
                    invokeLinkedHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup,
                    mutableCallSite, descriptor, methodType), methodType));
            return mutableCallSite;
        } catch (Exception e) {
            // Any failure to build the target becomes a RuntimeException carrying the descriptor
            // and type, with the original exception as its cause.
            throw new RuntimeException("" + " : " + descriptor + " : " + methodType.toString(), e);
        }
    }

    // Decodes the stored name of the entry selected by the key once and caches it.
    private static int decodeEntry(long key) {
        // The top 18 bits of the key pick the entry; for example a key whose bits above bit 45
        // hold 3 selects entry 3.
        int index = (int) (key >>> 46);
        // A non-null names slot is returned as it is, so later keys for an already decoded entry
        // skip the rest.
        if (names[index] != null) {
            return index;
        }
        Object encoded = constants[index];
        // Entries that already hold a resolved object, like entry 1, have nothing to decode.
        if (!(encoded instanceof String)) {
            return index;
        }
        int shift;
        // Bits 42 to 47 of the key, six bits, choose one of 64 shifts from the table below; the
        // value 63 falls to the default.
        switch ((int) ((key >>> 42) & 63)) {
            case 0:
                shift = 34;
                break;
            case 1:
                shift = 5;
                break;
            case 2:
                shift = 41;
                break;
            case 3:
                shift = 37;
                break;
            case 4:
                shift = 58;
                break;
            case 5:
                shift = 43;
                break;
            case 6:
                shift = 22;
                break;
            case 7:
                shift = 61;
                break;
            case 8:
                shift = 35;
                break;
            case 9:
                shift = 19;
                break;
            case 10:
                shift = 55;
                break;
            case 11:
                shift = 31;
                break;
            case 12:
                shift = 54;
                break;
            case 13:
                shift = 45;
                break;
            case 14:
                shift = 39;
                break;
            case 15:
                shift = 47;
                break;
            case 16:
                shift = 30;
                break;
            case 17:
                shift = 26;
                break;
            case 18:
                shift = 51;
                break;
            case 19:
                shift = 49;
                break;
            case 20:
                shift = 3;
                break;
            case 21:
                shift = 15;
                break;
            case 22:
                shift = 32;
                break;
            case 23:
                shift = 33;
                break;
            case 24:
                shift = 57;
                break;
            case 25:
                shift = 10;
                break;
            case 26:
                shift = 2;
                break;
            case 27:
                shift = 16;
                break;
            case 28:
                shift = 20;
                break;
            case 29:
                shift = 50;
                break;
            case 30:
                shift = 11;
                break;
            case 31:
                shift = 12;
                break;
            case 32:
                shift = 28;
                break;
            case 33:
                shift = 21;
                break;
            case 34:
                shift = 53;
                break;
            case 35:
                shift = 48;
                break;
            case 36:
                shift = 4;
                break;
            case 37:
                shift = 6;
                break;
            case 38:
                shift = 46;
                break;
            case 39:
                shift = 59;
                break;
            case 40:
                shift = 0;
                break;
            case 41:
                shift = 29;
                break;
            case 42:
                shift = 38;
                break;
            case 43:
                shift = 63;
                break;
            case 44:
                shift = 18;
                break;
            case 45:
                shift = 13;
                break;
            case 46:
                shift = 40;
                break;
            case 47:
                shift = 44;
                break;
            case 48:
                shift = 36;
                break;
            case 49:
                shift = 14;
                break;
            case 50:
                shift = 56;
                break;
            case 51:
                shift = 8;
                break;
            case 52:
                shift = 25;
                break;
            case 53:
                shift = 24;
                break;
            case 54:
                shift = 60;
                break;
            case 55:
                shift = 42;
                break;
            case 56:
                shift = 52;
                break;
            case 57:
                shift = 27;
                break;
            case 58:
                shift = 7;
                break;
            case 59:
                shift = 17;
                break;
            case 60:
                shift = 23;
                break;
            case 61:
                shift = 9;
                break;
            case 62:
                shift = 1;
                break;
            default:
                shift = 62;
                break;
        }
        // The low 42 bits of the key form six 7-bit groups, most significant first; each group
        // minus the shift, wrapped into 0..127, is one mask. For example a group of 10 with shift
        // 34 gives -24, which wraps to 104.
        int[] masks = new int[6];
        for (int k = 0; k < 6; k++) {
            int mask = ((int) ((key >>> (7 * (5 - k))) & 127)) - shift;
            if (mask < 0) {
                mask += 128;
            }
            masks[k] = mask;
        }
        char[] charArray = ((String) encoded).toCharArray();
        // Masks are applied by XOR in turn, the first to characters 0, 6, 12 and so on; a zero
        // mask stops the loop, leaving that character and all after it unchanged.
        for (int k = 0; k < charArray.length; k++) {
            int mask = masks[k % masks.length];
            if (mask == 0) {
                break;
            }
            charArray[k] = (char) (charArray[k] ^ mask);
        }
        // The decoded text is cached in names while constants keeps the encoded string, which the
        // resolvers and loadClassById take as the sign that the entry is not yet resolved.
        names[index] = new String(charArray);
        return index;
    }

    /**
     * Finds a field declared directly on the type, of any access, by name and identical type;
     * inherited fields are not searched here, and null means no match.
     */
    private static Field findDeclaredField(Class<?> type, String name, Class<?> fieldType) {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Searches the type and then its superinterfaces depth first, returning the first match;
     * resolveField uses it for interfaces, which the superclass walk does not reach.
     */
    private static Field findFieldInHierarchy(Class<?> type, String name, Class<?> fieldType) {
        Field declared = findDeclaredField(type, name, fieldType);
        if (declared != null) {
            return declared;
        }
        Class<?>[] interfaces = type.getInterfaces();
        if (interfaces == null) {
            return null;
        }
        for (int k = 0; k < interfaces.length; k++) {
            Field inherited = findFieldInHierarchy(interfaces[k], name, fieldType);
            if (inherited != null) {
                return inherited;
            }
        }
        return null;
    }

    /**
     * Returns the first declared method, of any access, whose name, return type and every
     * parameter type are identical to those given; the parameter count is compared first, so the
     * element loop stays in range.
     */
    private static Method findDeclaredMethod(Class<?> type, String name, Class<?> returnType, int parameterCount,
            Class<?>[] parameterTypes) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    boolean matches = true;
                    int k = 0;
                    while (true) {
                        if (k >= parameterCount) {
                            break;
                        } else if (declaredTypes[k] != parameterTypes[k]) {
                            matches = false;
                            break;
                        } else {
                            k++;
                        }
                    }
                    if (matches) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the Class for the entry a key selects, loading it once with Class.forName on its
     * decoded name and caching it in constants; any loading exception is rethrown as a
     * RuntimeException whose message is that exception's text.
     */
    private static Class loadClassById(long key) {
        Class cls = null;
        int entry = decodeEntry(key);
        Object cached = constants[entry];
        try {
            if (cached instanceof String) {
                cls = Class.forName(names[entry]);
                constants[entry] = cls;
                return cls;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        cls = (Class) cached;
        return cls;
    }

    private static GameException passThrough(GameException gameException) {
        return gameException;
    }

    /**
     * The method counterpart of findFieldInHierarchy: the type's own declared methods first, then
     * each superinterface recursively, and the first match wins.
     */
    private static Method findMethodInHierarchy(Class<?> type, String name, Class<?> returnType, int parameterCount,
            Class<?>[] parameterTypes) {
        Method declared = findDeclaredMethod(type, name, returnType, parameterCount, parameterTypes);
        if (declared != null) {
            return declared;
        }
        Class<?>[] interfaces = type.getInterfaces();
        if (interfaces == null) {
            return null;
        }
        for (int k = 0; k < interfaces.length; k++) {
            Method inherited = findMethodInHierarchy(interfaces[k], name, returnType, parameterCount, parameterTypes);
            if (inherited != null) {
                return inherited;
            }
        }
        return null;
    }

    /**
     * Throws the given throwable unchanged while declaring only a type parameter, so checked
     * exceptions propagate without a throws clause; the RuntimeException return type lets callers
     * write throw so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, one per slot in
     * cells; its fields are final, so an instance never changes after construction.
     */
    private static final class CallLinkage {
        /**
         * Slot 0 and slots 3 to 17 hold the string call sites, slot 1 the bootstrap handle and
         * slot 2 the invokeLinked handle; a null slot has not been linked yet.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(18);
        final LinkageError error;
        final Object value;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Runs a bootstrap handle with lookup, name and type, and accepts the result only if it is
         * a CallSite whose target type equals the requested type in args[2]. Errors pass through
         * unchanged; everything else, including the exceptions from these checks, is wrapped in
         * BootstrapMethodError, a LinkageError that callers cache.
         */
        static CallSite site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) made).getTarget().type().equals(args[2])) {
                    return (CallSite) made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Stores a new entry only while the slot is still empty and then returns the slot's
         * content, so when several threads link at once they all get the first stored entry,
         * success or failure.
         */
        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as it is;
         * otherwise the exception type picks IllegalAccessError, NoSuchMethodError,
         * NoSuchFieldError or IncompatibleClassChangeError, with the same message and, as cause,
         * the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError initCause = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                initCause = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                initCause = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                initCause = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            initCause.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException
                    : reflectiveOperationException.getCause());
            return initCause;
        }

        /**
         * Runs a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, then passes its result through an identity handle for the class in args[2],
         * which casts it to that class. Errors pass through and other throwables become
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The same unchecked rethrow as rethrowUnchecked, used by the string sites for failures of
         * their targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }

        /**
         * Returns the stored value, or throws the stored error on every call, so a failed link
         * fails the same way each time the slot is used.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }
    }

}
