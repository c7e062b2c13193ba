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

class BotTask implements Runnable {
    /**
     * The worker whose primary and secondary channels decide which item ids run() accepts, and
     * which provides the shared running flag that run() clears when it finishes.
     */
    private final SyncWorker owner;
    /**
     * Decoded text for each of the five table slots, filled lazily by decryptName; slot 1 is
     * preset by initTables so it is never decoded.
     */
    private static final String[] names = new String[5];
    /**
     * Each slot starts as encoded text and is replaced in place by the Class, Field or Method it
     * resolves to, so a non-String entry means the slot is already resolved.
     */
    private static final Object[] cache = new Object[5];

    // Decodes the entry at the index packed into the top bits once and caches the text in names.
    private static int decryptName(long packed) {
        // The slot index is the top 18 bits of packed; the tables hold five slots, so only 0 to 4
        // are usable and a larger index throws ArrayIndexOutOfBoundsException.
        int index = (int)(packed >>> 46);
        // A slot is decoded at most once; later calls, and the preset slot 1, return here without
        // touching the cache.
        if (names[index] != null) return index;
        Object entry = cache[index];
        // Entries already resolved to a Class, Field or Method carry no text, so there is nothing
        // to decode.
        if (!(entry instanceof String)) return index;
        int key;
        // Six bits starting at bit 42 pick a shift between 0 and 63; bits 46 and 47 are shared
        // with the index, so the selector's top two bits equal the index's low two bits.
        switch ((int)(packed >>> 42) & 63) {
            case 0: key = 26; break;
            case 1: key = 42; break;
            case 2: key = 3; break;
            case 3: key = 22; break;
            case 4: key = 55; break;
            case 5: key = 13; break;
            case 6: key = 47; break;
            case 7: key = 10; break;
            case 8: key = 23; break;
            case 9: key = 17; break;
            case 10: key = 61; break;
            case 11: key = 48; break;
            case 12: key = 0; break;
            case 13: key = 62; break;
            case 14: key = 4; break;
            case 15: key = 35; break;
            case 16: key = 21; break;
            case 17: key = 54; break;
            case 18: key = 57; break;
            case 19: key = 51; break;
            case 20: key = 60; break;
            case 21: key = 36; break;
            case 22: key = 29; break;
            case 23: key = 12; break;
            case 24: key = 46; break;
            case 25: key = 27; break;
            case 26: key = 56; break;
            case 27: key = 45; break;
            case 28: key = 30; break;
            case 29: key = 1; break;
            case 30: key = 8; break;
            case 31: key = 15; break;
            case 32: key = 49; break;
            case 33: key = 53; break;
            case 34: key = 5; break;
            case 35: key = 37; break;
            case 36: key = 19; break;
            case 37: key = 14; break;
            case 38: key = 43; break;
            case 39: key = 18; break;
            case 40: key = 24; break;
            case 41: key = 28; break;
            case 42: key = 58; break;
            case 43: key = 11; break;
            case 44: key = 25; break;
            case 45: key = 33; break;
            case 46: key = 40; break;
            case 47: key = 41; break;
            case 48: key = 9; break;
            case 49: key = 52; break;
            case 50: key = 59; break;
            case 51: key = 6; break;
            case 52: key = 38; break;
            case 53: key = 31; break;
            case 54: key = 20; break;
            case 55: key = 63; break;
            case 56: key = 44; break;
            case 57: key = 50; break;
            case 58: key = 39; break;
            case 59: key = 7; break;
            case 60: key = 16; break;
            case 61: key = 2; break;
            case 62: key = 32; break;
            default: key = 34;
        }

        // The low 42 bits hold six 7-bit fields, read most significant first (i = 0 reads bits 35
        // to 41, i = 5 reads bits 0 to 6), and each is reduced by the shift modulo 128; for
        // example a field of 10 with shift 26 gives 10 - 26 = -16, then 112.
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; i++) {
            int k = (int)(packed >>> ((keys.length - 1 - i) * 7)) & 0x7F;
            k -= key;
            if (k < 0) k += 128;
            keys[i] = k;
        }
        char[] chars = ((String)entry).toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k = keys[i % keys.length];
            // A zero key ends the pass early, leaving this and every later character unchanged.
            if (k == 0) break;
            // Keys cycle with period six, so characters 0, 6, 12 and so on share the first key.
            chars[i] ^= k;
        }
        // The decoded text is stored so loadClass, resolveField and resolveMethod can read it from
        // names[index].
        names[index] = new String(chars);
        return index;
    }

    /**
     * Runs on the first call through a site built by createCallSite: it resolves the member from
     * the trailing long argument, relinks the site so later calls go straight to the member, and
     * still completes this first call with the collected arguments.
     */
    private static Object bootstrapAndInvoke(MethodHandles.Lookup l, MutableCallSite site, String n, MethodType t, Object[] a) {
        try {
            MethodHandle target = resolveHandle(l, site, n, t, (Long)a[a.length - 1]);
            // explicitCastArguments adapts the member's exact types to the site's type t, which
            // setTarget requires to match exactly.
            site.setTarget(MethodHandles.explicitCastArguments(target, t));
            // All arguments, the trailing long included, are spread back out; the resolved handle
            // ignores that long because resolveHandle dropped it.
            return target.asSpreader(Object[].class, a.length).invoke(a);
        } catch (Throwable throwable) {
            // The original throwable escapes unchanged, checked exceptions included, rather than
            // being wrapped.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Builds a site whose initial target gathers every argument into an Object[] and passes it,
     * after the bound lookup, site, name and type, to the handle from bootstrapHandle0, whose type
     * matches bootstrapAndInvoke's parameters.
     */
    private static CallSite createCallSite(MethodHandles.Lookup l, String n, MethodType t) {
        MutableCallSite site = new MutableCallSite(t);
        try {
            MethodHandle bootstrap = BotTask.bootstrapHandle0()
                    .asCollector(Object[].class, t.parameterCount());
            // Binding the site itself lets the bootstrap replace the site's target after the first
            // call.
            MethodHandle target = MethodHandles.insertArguments(bootstrap, 0, l, site, n, t);
            site.setTarget(MethodHandles.explicitCastArguments(target, t));
        } catch (Exception e) {
            // The failure message carries the site name and type so a broken site can be told
            // apart from the others.
            throw new RuntimeException("" + " : " + n + " : " + t.toString(), e);
        }
        return site;
    }

    /**
     * Depth-first search of the type's own declared fields and then each superinterface in turn,
     * returning the first match by name and exact type, or null when none matches.
     */
    private static Field findField(final Class type, final String s, final Class<?> clazz) {
        Field field = findDeclaredField(type, s, clazz);
        if (field != null) return field;
        Class[] interfaces = type.getInterfaces();
        if (interfaces == null) return field;
        for (int i = 0; i < interfaces.length; ++i) {
            field = findField(interfaces[i], s, clazz);
            if (field != null) return field;
        }
        return field;
    }

    /**
     * Resolves a slot to a Class: text is decoded, loaded with Class.forName and written back, so
     * later calls return the cached Class; slot 1 is already int.class and comes straight back.
     */
    private static Class loadClass(long cursor) {
        int index = decryptName(cursor);
        Object entry = cache[index];
        try {
            if (entry instanceof String) {
                Class cls = Class.forName(names[index]);
                cache[index] = cls;
                return cls;
            }
        } catch (Exception e) {
            // The loading failure is reported as a RuntimeException holding only the original
            // exception's text.
            throw new RuntimeException(e.toString());
        }
        return (Class)entry;
    }

    // The first character of the call site name selects which kind of member handle is looked up.
    private static MethodHandle resolveHandle(MethodHandles.Lookup l, MutableCallSite site, String n, MethodType type, long cursor) {
        char kind = n.charAt(0);
        MethodHandle target = null;
        Field field = null;
        Method method = null;
        try {
            if (kind != 'a' && kind != '$' && kind != '\u00aa' && kind != 'F') {
                method = BotTask.resolveMethod(cursor);
                Class owner = method.getDeclaringClass();
                String name = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '\u00fd') {
                    target = l.findVirtual(owner, name, methodType);
                } else if (kind == 'S') {
                    target = l.findStatic(owner, name, methodType);
                } else {
                    target = l.findSpecial(owner, name, methodType, owner);
                }
            } else {
                field = BotTask.resolveField(cursor);
                Class<?> owner = field.getDeclaringClass();
                String name = field.getName();
                Class<?> type2 = field.getType();
                if (kind == 'a') {
                    target = l.findGetter(owner, name, type2);
                } else if (kind == '$') {
                    target = l.findSetter(owner, name, type2);
                } else if (kind == '\u00aa') {
                    target = l.findStaticGetter(owner, name, type2);
                } else {
                    target = l.findStaticSetter(owner, name, type2);
                }
            }
            // The call site passes the resolving cursor as its last, long argument, so that
            // position is dropped from the target; for example a getter of type (Object)T becomes
            // (Object,long)T for a site of type (Object,long)R.
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            // The message names the exception class, the member resolved so far or " null ", and
            // the exception text.
            StringBuilder sb;
            StringBuilder stringBuilder = sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            stringBuilder.append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
    }

    /**
     * Only the SyncWorker is kept; the two-argument constructor below delegates here and ignores
     * its Placeholder.
     */
    private BotTask(final SyncWorker owner) {
        this.owner = owner;
    }

    /**
     * Seeds the slot tables: slot 1 is pre-resolved to int.class with its name filled in, while
     * the other slots hold text that decryptName decodes on first use.
     */
    private static void initTables() {
        cache[0] = "@\t>";
        cache[1] = Integer.TYPE;
        names[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    /**
     * Same interface-recursive search as findField, but for methods matched by name, exact return
     * type and exact parameter list.
     */
    private static Method findMethod(final Class type, final String s, final Class<?> clazz, final int n, final Class<?>[] array) {
        Method declaredMethod = findDeclaredMethod(type, s, clazz, n, array);
        if (declaredMethod != null) return declaredMethod;
        Class[] interfaces = type.getInterfaces();
        if (interfaces == null) return declaredMethod;
        for (int i = 0; i < interfaces.length; ++i) {
            declaredMethod = findMethod(interfaces[i], s, clazz, n, array);
            if (declaredMethod != null) return declaredMethod;
        }
        return declaredMethod;
    }

    static {
        // The tables must be seeded before any call site resolves a slot, so this runs at class
        // initialisation.
        BotTask.initTables();
    }

    BotTask(final SyncWorker syncWorker, final Placeholder placeholder) {
        this(syncWorker);
    }

    /**
     * Only fields declared directly on type are checked, and the type must be identical, so a
     * subtype or a boxed form does not match.
     */
    private static Field findDeclaredField(final Class type, final String s, final Class<?> clazz) {
        Field[] declaredFields = type.getDeclaredFields();
        for (Field field : declaredFields) {
            if (field.getName().equals(s) && field.getType() == clazz) return field;
        }
        return null;
    }

    @Override
    public void run() {
        try {
            boolean foundA;
            // The inventory slot count n is captured now and removed at the end; the starting
            // height y bounds how far the player may rise during the search loop.
            LocalPlayer localPlayer = Game.getPlayer();
            ItemList3 itemList3 = Game.getPlayer().getInventory();
            int n = itemList3.count();
            double y = localPlayer.getPosY();
            foundA = false;
            boolean foundB = false;
            // Message text comes from a dynamically linked call site rather than a literal.
            Client.log(callSite0(4684, 324622512907824L));
            block36: {
                block35: {
                    int i = 0;
                    // Only the first nine inventory slots are scanned, and empty ones are skipped.
                    block34: while (i < 9) {
                        CombatTarget combatTarget = new CombatTarget(itemList3.values()[i]);
                        try {
                            if (combatTarget.isNull()) {
                                ++i;
                                continue;
                            }
                        } catch (Exception e) {
                            throw BotTask.wrap(e);
                        }
                        int flagA;
                        try {
                            // The accepted ids depend on GameVersion: at 35 or above the primary
                            // id is 661 and the secondary 88; below it they are 326 and 30.
                            flagA = GameVersion.get() >= 35 ? 661 : 326;
                        } catch (Exception e) {
                            throw BotTask.wrap(e);
                        }
                        int flagB;
                        try {
                            flagB = GameVersion.get() >= 35 ? 88 : 30;
                        } catch (Exception e) {
                            throw BotTask.wrap(e);
                        }
                        ObjectSource flags = combatTarget.getFlags();
                        try {
                            // A primary match removes that slot and sets only foundA; the labelled
                            // break lands on the foundA check below, which then skips the early
                            // exit.
                            if (SyncWorker.getPrimaryChannel(owner).isEnabled() && ObjectSource.idOf(flags) == flagA) {
                                itemList3.remove(i);
                                foundA = true;
                                break block34;
                            }
                        } catch (Exception e) {
                            throw BotTask.wrap(e);
                        }
                        try {
                            // When the secondary channel is off or the id differs, the scan moves
                            // on; otherwise both flags are set and control jumps past the no-match
                            // exit.
                            if (!SyncWorker.getSecondaryChannel(owner).isEnabled() || ObjectSource.idOf(flags) != flagB) {
                                ++i;
                                continue;
                            }
                        } catch (Exception e) {
                            throw BotTask.wrap(e);
                        }
                        itemList3.remove(i);
                        foundA = true;
                        foundB = true;
                        break block35;
                    }
                    // With no matching slot in the first nine, the task clears the running flag
                    // and stops.
                    if (foundA) break block35;
                    SyncWorker.setRunning(false);
                    return;
                }
                Client.log(callSite1(4685, 324622512907824L) + localPlayer.getMotionY());
                // The task goes on only while the player's vertical motion is negative, that is
                // while falling.
                if (localPlayer.getMotionY() >= 0.0) {
                    SyncWorker.setRunning(false);
                    return;
                }
                // A rotation to pitch 90 at speed 10 is handed to RideController, which receives
                // the target.
                RotationController rotationController = new RotationController(-999.0f, 90.0f);
                rotationController.setSpeed(10.0f);
                RideController.instance.setTarget(rotationController);
                Client.log(callSite2(4686, 324622512907824L));
                // The rotation is polled every 10 ms; j is incremented before the check, so the
                // task gives up once j reaches 101, after 100 sleeps.
                int j = 0;
                while (true) {
                    ++j;
                    if (rotationController.isFinished()) break block36;
                    Thread.sleep(10L);
                    if (j <= 100) continue;
                    SyncWorker.setRunning(false);
                    return;
                }
            }
            Client.log(callSite3(4687, 324622512907824L));
            boolean success = false;
            boolean active = false;
            boolean missA = false;
            boolean missB = false;
            int attempts = 0;
            // Up to 1000 tries, 5 ms apart, wait for findTarget to return something; the wait ends
            // early if the player lands or rises more than 2.5 above the starting height.
            while (attempts < 1000) {
                ++attempts;
                IntTriple target;
                if ((target = findTarget()) == null) {
                    try {
                        if (localPlayer.isOnGround()) break;
                        if (localPlayer.getPosY() > y + 2.5) break;
                    } catch (Exception e) {
                        throw BotTask.wrap(e);
                    }
                    Thread.sleep(5L);
                    continue;
                }
                // The first target found is run once through begin, perform and end, and the
                // search stops.
                success = true;
                target.begin();
                target.perform();
                target.end();
                break;
            }
            localPlayer.refresh();
            if (success) {
                // For up to 50 rounds, 1 ms apart, the action is repeated whenever a target is
                // found, until the view reports a block hit, at which point the aim target is
                // cleared.
                for (int m = 0; m < 50; ++m) {
                    IntTriple target;
                    if ((target = findTarget()) != null) {
                        target.begin();
                        target.perform();
                        target.end();
                    }
                    HitResult filterView = Game.getFilterView();
                    try {
                        if (filterView.isValid() && filterView.getType().isValid() && filterView.getType().equals(Kind2.block())) {
                            RideController.instance.setTarget((AimCallback)null);
                            break;
                        }
                    } catch (Exception e) {
                        throw BotTask.wrap(e);
                    }
                    Thread.sleep(1L);
                }
                // The secondary button sequence runs only if the view still reports a block hit
                // after that loop.
                HitResult filterView = Game.getFilterView();
                block40: {
                    try {
                        if (!filterView.isValid()) break block40;
                        if (!filterView.getType().isValid()) break block40;
                        if (!filterView.getType().equals(Kind2.block())) break block40;
                    } catch (Exception e) {
                        throw BotTask.wrap(e);
                    }
                    MouseInput.pressSecondary();
                    Thread.sleep(51L);
                    MouseInput.releaseSecondary();
                    Thread.sleep(10L);
                    Thread.sleep(200L);
                    // After a secondary-channel match the task waits 100 ms and skips the second
                    // press.
                    if (foundB) {
                        Thread.sleep(100L);
                        break block40;
                    }
                    // Otherwise it waits up to about 100 one-millisecond cycles for the player to
                    // be in water before pressing the secondary button again.
                    int waitCycles = 0;
                    while (true) {
                        try {
                            if (waitCycles >= 100) break;
                            if (localPlayer.isInWater()) {
                                Thread.sleep(50L);
                                break;
                            }
                        } catch (Exception e) {
                            throw BotTask.wrap(e);
                        }
                        Thread.sleep(1L);
                        ++waitCycles;
                    }
                    Thread.sleep(50L);
                    MouseInput.pressSecondary();
                    Thread.sleep(10L);
                    MouseInput.releaseSecondary();
                    Thread.sleep(100L);
                }
                // Pitch is turned back to 0 at speed 10, and the slot index captured at the start
                // is removed.
                final RotationController rotationController = new RotationController(-999.0f, 0.0f);
                RideController.instance.setTarget(rotationController.setSpeed(10.0f));
                itemList3.remove(n);
            }
        } catch (Exception e) {
            // Any exception from the steps above is reported through Client.error, and the running
            // flag is cleared either way.
            Client.error(e);
        }
        SyncWorker.setRunning(false);
    }

    /**
     * The slot text holds the owner class cursor in base 36, a '\b', the field name, a '\b' and
     * the field type cursor in base 36; the match is searched on each class from the owner up and
     * on that class's interfaces, and the resolved Field is cached in the slot.
     */
    private static Field resolveField(long cursor) {
        int index = decryptName(cursor);
        Object entry = cache[index];
        if (entry instanceof String) {
            String spec = names[index];
            int first = spec.indexOf('\b');
            Class<?> owner = loadClass(Long.parseLong(spec.substring(0, first), 36));
            int second = spec.indexOf('\b', ++first);
            String name = spec.substring(first, second);
            Class<?> type = loadClass(Long.parseLong(spec.substring(second + 1), 36));
            Class<?> walker = owner;
            while (true) {
                Field field = findDeclaredField(walker, name, type);
                if (field != null) {
                    cache[index] = field;
                    return field;
                }
                Class[] interfaces = walker.getInterfaces();
                if (interfaces != null) for (int i = 0; i < interfaces.length; ++i) {
                    field = findField(interfaces[i], name, type);
                    if (field != null) {
                        cache[index] = field;
                        return field;
                    }
                }
                // The check comes after the search so that java.lang.Object's own fields and
                // interfaces are still examined before failing.
                if (walker.getName().equals("java.lang.Object")) {
                    StringBuffer sb;
                    StringBuffer stringBuffer = sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ');
                    stringBuffer.append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(stringBuffer.toString());
                }
                walker = walker.getSuperclass();
                // A null superclass, as for an interface owner, continues the walk from the class
                // held at that fixed cursor.
                if (walker == null) {
                    walker = loadClass(228233352858856L);
                }
            }
        }
        return (Field)entry;
    }

    /**
     * Returns the first declared method, in getDeclaredMethods order, whose name, return type and
     * every parameter type are identical to the ones requested.
     */
    private static Method findDeclaredMethod(final Class type, final String s, final Class<?> clazz, final int n, final Class<?>[] array) {
        Method[] declaredMethods = type.getDeclaredMethods();
        for (Method method : declaredMethods) {
            if (!method.getName().equals(s) || method.getReturnType() != clazz) continue;
            Class[] parameterTypes = method.getParameterTypes();
            int length = parameterTypes.length;
            if (length != n) continue;
            int i = 0;
            while (true) {
                if (i >= n) return method;
                if (parameterTypes[i] != array[i]) break;
                ++i;
            }
        }
        return null;
    }

    /**
     * The slot text is owner, name and then each type followed by '\b', with the return type last:
     * for "O\bname\bA\bB\bR\b" three separators follow the name, so depth is 3, params become [A,
     * B] and returnType ends as R.
     */
    private static Method resolveMethod(final long packed) {
        int index = decryptName(packed);
        final Object entry = cache[index];
        if (entry instanceof String) {
            String spec = names[index];
            int idx = spec.indexOf('\b');
            Class<?> owner = loadClass(Long.parseLong(spec.substring(0, idx), 36));
            int idx2 = spec.indexOf('\b', ++idx);
            String m = spec.substring(idx, idx2);
            int depth = -1;
            int next = idx2;
            do {
                ++depth;
                ++next;
            } while ((next = spec.indexOf('\b', next)) > -1);
            Class[] params = new Class[depth - 1];
            Class<?> returnType = null;
            int i = idx2 + 1;
            // Every type is loaded into returnType, so after the loop it holds the last one, and
            // only the first depth - 1 are kept as parameters.
            for (int j = 0; j < depth; ++j) {
                int after = spec.indexOf('\b', i);
                returnType = loadClass(Long.parseLong(spec.substring(i, after), 36));
                if (j < params.length)
                    params[j] = returnType;
                i = after + 1;
            }
            Class<?> walker = owner;
            // The first pass checks methods declared on the owner and each superclass, stopping
            // after java.lang.Object.
            do {
                Method method2 = findDeclaredMethod(walker, m, returnType, params.length, params);
                if (method2 != null) {
                    cache[index] = method2;
                    return method2;
                }
                if (walker.getName().equals("java.lang.Object")) break;
                walker = walker.getSuperclass();
            } while (walker != null);
            if (walker == null) {
                walker = loadClass(228233352858856L);
            }
            walker = owner;
            // The second pass searches the interfaces of the owner and of each superclass,
            // recursing through their superinterfaces.
            while (true) {
                Class[] interfaces = walker.getInterfaces();
                if (interfaces != null) {
                    for (int i2 = 0; i2 < interfaces.length; ++i2) {
                        Method method = findMethod(interfaces[i2], m, returnType, params.length, params);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (walker.getName().equals("java.lang.Object")) break;
                walker = walker.getSuperclass();
                if (walker == null) {
                    walker = loadClass(228233352858856L);
                }
            }
            // With no match in either pass, the message lists the owner, the return type, the name
            // and the parameter types.
            StringBuffer sb;
            StringBuffer stringBuffer = sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ');
            stringBuffer.append(returnType.getName()).append(' ').append(m).append('(');
            int j = 0;
            while (j < params.length) {
                stringBuffer.append(params[j].getName());
                ++j;
                if (j >= params.length) continue;
                stringBuffer.append(", ");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)entry;
    }

    /**
     * Asks Clock.locate for a target at the player's position shifted 5 down on the Y axis.
     */
    private IntTriple findTarget() {
        LocalPlayer localPlayer = Game.getPlayer();
        double d = localPlayer.getWidth() * 2.0;
        double d2 = localPlayer.getHeight() * 2.0;
        return Clock.locate(localPlayer.getPosition().offset(0.0, -5.0, 0.0));
    }

    /**
     * Returns the exception unchanged; callers throw the result.
     */
    private static Exception wrap(Exception e) {
        return e;
    }

    /**
     * T is inferred as RuntimeException at call sites, so any throwable is thrown without being
     * declared; the return type only lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)(Throwable)t;
    }

    /**
     * Lazily resolves and caches, in cell 0, the static handle of type bootstrapType0; a failure
     * is cached as a LinkageError, so every later call throws that same error from get().
     */
    private static MethodHandle bootstrapHandle0() {
        Linkage linkage;
        Linkage cell = linkage = Linkage.cells.get(0);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle m = lookup.findStatic(BotTask.class, "", BotTask.bootstrapType0());
                linkage = Linkage.keep(0, m, null);
            }
            catch (ReflectiveOperationException ref) {
                linkage = Linkage.keep(0, null, Linkage.failure(ref));
            }
            catch (LinkageError err) {
                linkage = Linkage.keep(0, null, err);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Builds (Lookup, MutableCallSite, String, MethodType, Object[])Object, the same shape as
     * bootstrapAndInvoke.
     */
    private static MethodType bootstrapType0() {
        Class<?>[] typeArray1;
        Class<?>[] p = typeArray1 = new Class[5];
        p[0] = MethodHandles.Lookup.class;
        int n = 1;
        p[n] = MutableCallSite.class;
        int n2 = 2;
        p[n2] = String.class;
        int n3 = 3;
        p[n3] = MethodType.class;
        int n4 = 4;
        p[n4] = Object[].class;
        return MethodType.methodType(Object.class, typeArray1);
    }

    /**
     * Links a call site once into cell 1 with name "" and type (int,long)String, then invokes it
     * exactly; cells 3, 4 and 5 serve the three sibling methods, so each site links on its own.
     */
    private static String callSite0(int n, long l) {
        Linkage linkage;
        Linkage cell = linkage = Linkage.cells.get(1);
        if (cell == null) {
            try {
                Object c = Linkage.site(BotTask.bootstrapHandle1(), MethodHandles.lookup(), "", BotTask.intLongType());
                linkage = Linkage.keep(1, c, null);
            }
            catch (LinkageError err) {
                linkage = Linkage.keep(1, null, err);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int,long)String, which
            // Linkage.site has already checked.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 2 and shared by all four string call sites; its type (Lookup, String,
     * MethodType)CallSite matches createCallSite.
     */
    private static MethodHandle bootstrapHandle1() {
        Linkage linkage;
        Linkage cell = linkage = Linkage.cells.get(2);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle m = lookup.findStatic(BotTask.class, "", BotTask.bootstrapType1());
                linkage = Linkage.keep(2, m, null);
            }
            catch (ReflectiveOperationException ref) {
                linkage = Linkage.keep(2, null, Linkage.failure(ref));
            }
            catch (LinkageError err) {
                linkage = Linkage.keep(2, null, err);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType1() {
        Class<?>[] typeArray1;
        Class<?>[] p = typeArray1 = new Class[3];
        p[0] = MethodHandles.Lookup.class;
        int n = 1;
        p[n] = String.class;
        int n2 = 2;
        p[n2] = MethodType.class;
        return MethodType.methodType(CallSite.class, typeArray1);
    }

    /**
     * The type shared by the four string call sites: an int and a long in, a String out.
     */
    private static MethodType intLongType() {
        Class<?>[] typeArray1;
        Class<?>[] p = typeArray1 = new Class[2];
        p[0] = Integer.TYPE;
        int n = 1;
        p[n] = Long.TYPE;
        return MethodType.methodType(String.class, typeArray1);
    }

    /**
     * Same linking as callSite0, but cached in cell 3.
     */
    private static String callSite1(int n, long l) {
        Linkage linkage;
        Linkage cell = linkage = Linkage.cells.get(3);
        if (cell == null) {
            try {
                Object c = Linkage.site(BotTask.bootstrapHandle1(), MethodHandles.lookup(), "", BotTask.intLongType());
                linkage = Linkage.keep(3, c, null);
            }
            catch (LinkageError err) {
                linkage = Linkage.keep(3, null, err);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same linking as callSite0, but cached in cell 4.
     */
    private static String callSite2(int n, long l) {
        Linkage linkage;
        Linkage cell = linkage = Linkage.cells.get(4);
        if (cell == null) {
            try {
                Object c = Linkage.site(BotTask.bootstrapHandle1(), MethodHandles.lookup(), "", BotTask.intLongType());
                linkage = Linkage.keep(4, c, null);
            }
            catch (LinkageError err) {
                linkage = Linkage.keep(4, null, err);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same linking as callSite0, but cached in cell 5.
     */
    private static String callSite3(int n, long l) {
        Linkage linkage;
        Linkage cell = linkage = Linkage.cells.get(5);
        if (cell == null) {
            try {
                Object c = Linkage.site(BotTask.bootstrapHandle1(), MethodHandles.lookup(), "", BotTask.intLongType());
                linkage = Linkage.keep(5, c, null);
            }
            catch (LinkageError err) {
                linkage = Linkage.keep(5, null, err);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * A write-once result holding either a linked value or the LinkageError from linking it; cells
     * 0 and 2 hold bootstrap handles and cells 1, 3, 4 and 5 hold call sites.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * If threads race, the first compareAndSet wins, and every caller gets the stored instance
         * even when its own was discarded.
         */
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A failed link stays failed: the cached error is thrown again on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap with argv and accepts only a CallSite whose target type equals argv[2],
         * the requested MethodType; Errors pass through as they are and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle handle, final Object... argv) {
            try {
                Object value = handle.invokeWithArguments(argv);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(argv[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a handle taking at least two arguments with a Lookup first, then casts its
         * result to the class in argv[2] through an identity handle.
         */
        static Object constant(final MethodHandle handle, final Object... argv) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)argv[2]).invoke(handle.invokeWithArguments(argv));
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError (access, method or field),
         * defaulting to IncompatibleClassChangeError; a cause that already is a LinkageError is
         * returned as it is, and otherwise the cause or the exception itself is chained.
         */
        static LinkageError failure(final ReflectiveOperationException ref) {
            if (ref.getCause() instanceof LinkageError) {
                return (LinkageError)ref.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ref.getMessage());
            if (ref instanceof IllegalAccessException) {
                err = new IllegalAccessError(ref.getMessage());
            }
            if (ref instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ref.getMessage());
            }
            if (ref instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ref.getMessage());
            }
            err.initCause((ref.getCause() == null) ? ref : ref.getCause());
            return err;
        }

        /**
         * Throws ex as it is; T is inferred unchecked, so callers can write throw pass(...) for
         * any throwable.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable ex) throws T {
            throw (T)ex;
        }
    }
}
