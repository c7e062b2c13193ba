/*
 * Draws a text field as an outlined, filled box with a small LabelWidget2 sprite pinned near its
 * right edge, where the sprite is built from the String that a linked call returns. That call runs
 * through a hand-built call-site scheme: linkSite lazily builds a MutableCallSite through the
 * bootstrap handle, and the first call through the site reaches $linkCall. $linkCall turns the
 * trailing long key into a reflective method or field handle via $resolveHandle, rebinds the site
 * to it and invokes it. Keys are decoded by $decodeString, and resolved classes, methods and
 * fields replace their entries in $cachedStrings so later lookups skip the search. Linkage holds
 * each built handle, or the error that building it raised, in three atomic cells.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class Banner extends TextField {

    /**
     * Runs for every instance during field initialization, after the superclass constructor and
     * before the constructor body. linkSite is called with 2005 and a member key, and its String
     * result is passed to the LabelWidget2 constructor.
     */
    protected LabelWidget2 sprite = new LabelWidget2(linkSite(2005, 311366029614443L));

    public Banner(final String s) {
        super(s);
        // ReflectionLinker is switched off through setEnabled(false) before the sprite joins the
        // children; the sprite itself was already created by the field initializer.
        ReflectionLinker.setEnabled(false);
        addChildren(sprite);
    }

    /**
     * The default size is 110 by 20, two units taller than Badge.
     */
    @Override
    public double getDefaultWidth() {
        return 110;
    }

    @Override
    public double getDefaultHeight() {
        return 20;
    }

    /**
     * The body is empty, so nothing is placed here; draw positions the sprite on every call
     * instead.
     */
    @Override
    public void layout() {

    }

    /**
     * The sprite's x is the content's right edge minus 18, so with posX 0 and a content width of
     * 110 it sits at 92, 8 units tall at the field's top.
     */
    @Override
    public void draw() {
        (sprite).setPosX((getPosX() + getContentWidth()) - 10 - 8);
        (sprite).setPosY(getPosY());
        (sprite).setWidth(getWidth());
        (sprite).setHeight(8);

        // The outline box is inset 5 from the left and 2.5 from the top and is 10 narrower than
        // the content. The next rectangle starts half a unit further in and is one unit smaller in
        // both extents.
        Draw.drawRect(getPosX() + 5, getPosY() + 2.5, getContentWidth() - 10, getWidth() - 5, style.getOutlineColor());
        Draw.drawRect(getPosX() + 5 + .5, getPosY() + 2.5 + .5, getContentWidth() - 10 - 1, getWidth() - 5 - 1, Defaults.fillColor);
        // Text is rendered last, so it lies over both rectangles.
        renderText();
    }

    /**
     * Reserves 35 units of the content width, so a content width of 110 leaves 75. The sprite,
     * placed 18 units from the right edge, falls inside that reserve.
     */
    @Override
    public double getFreeWidth() {
        return getContentWidth() - 35;
    }

    /**
     * Holds the decoded text for each of the five slots and stays null until $decodeString fills
     * it; a non-null slot counts as already decoded.
     */
    @java.lang.SuppressWarnings("All")
    final private static java.lang.String[] $initStrings;
    /**
     * Holds the raw entry for each slot. A slot keeps its String until it is resolved, and then
     * the Class, Method or Field it names replaces it; that is how every resolver tells a cached
     * slot from a pending one.
     */
    @java.lang.SuppressWarnings("All")
    final private static java.lang.Object[] $cachedStrings = new java.lang.Object[5];

    /**
     * Fills the string tables.
     */
    static {
        // $initStrings must exist before $fillStrings runs, because that method writes slot 1 into
        // it. $cachedStrings is already set by its own initializer, which comes before this block
        // in textual order.
        $initStrings = new java.lang.String[5];
        $fillStrings();
    }

    @java.lang.SuppressWarnings("All")
    private static void $fillStrings() {
        java.lang.Object[] $os = $cachedStrings;
        $os[0] = "";
        // Slot 1 is resolved in advance. A key whose index is 1 makes $decodeString return at
        // once, and $resolveClass then returns int.class without calling Class.forName.
        $os[1] = int.class;
        $initStrings[1] = "java/lang/Integer";
        $os[2] = "";
        $os[3] = "";
        $os[4] = "";
    }

    @java.lang.SuppressWarnings("All")
    private static int $decodeString(long $l) {
        // The slot index is bits 46 and up of the key. A slot that is already decoded, or that
        // already holds a resolved object instead of a String, returns at once, so decoding is not
        // repeated.
        int $i = (int) ($l >>> 46);
        if ($initStrings[$i] != null) {
            return $i;
        }
        java.lang.Object $origString = $cachedStrings[$i];
        if (!($origString instanceof java.lang.String)) {
            return $i;
        }
        int $magic;
        // The six bits 42 to 47 of the key pick an offset from this fixed table; the top two of
        // those bits are shared with the index.
        switch ((int) (($l >>> 42) & 63)) {
            case 0:
                $magic = 34;
                break;
            case 1:
                $magic = 17;
                break;
            case 2:
                $magic = 27;
                break;
            case 3:
                $magic = 7;
                break;
            case 4:
                $magic = 24;
                break;
            case 5:
                $magic = 41;
                break;
            case 6:
                $magic = 6;
                break;
            case 7:
                $magic = 5;
                break;
            case 8:
                $magic = 13;
                break;
            case 9:
                $magic = 55;
                break;
            case 10:
                $magic = 2;
                break;
            case 11:
                $magic = 38;
                break;
            case 12:
                $magic = 8;
                break;
            case 13:
                $magic = 15;
                break;
            case 14:
                $magic = 19;
                break;
            case 15:
                $magic = 43;
                break;
            case 16:
                $magic = 29;
                break;
            case 17:
                $magic = 25;
                break;
            case 18:
                $magic = 39;
                break;
            case 19:
                $magic = 54;
                break;
            case 20:
                $magic = 49;
                break;
            case 21:
                $magic = 42;
                break;
            case 22:
                $magic = 32;
                break;
            case 23:
                $magic = 23;
                break;
            case 24:
                $magic = 59;
                break;
            case 25:
                $magic = 9;
                break;
            case 26:
                $magic = 37;
                break;
            case 27:
                $magic = 44;
                break;
            case 28:
                $magic = 22;
                break;
            case 29:
                $magic = 33;
                break;
            case 30:
                $magic = 16;
                break;
            case 31:
                $magic = 14;
                break;
            case 32:
                $magic = 18;
                break;
            case 33:
                $magic = 21;
                break;
            case 34:
                $magic = 12;
                break;
            case 35:
                $magic = 47;
                break;
            case 36:
                $magic = 61;
                break;
            case 37:
                $magic = 62;
                break;
            case 38:
                $magic = 52;
                break;
            case 39:
                $magic = 45;
                break;
            case 40:
                $magic = 3;
                break;
            case 41:
                $magic = 10;
                break;
            case 42:
                $magic = 63;
                break;
            case 43:
                $magic = 36;
                break;
            case 44:
                $magic = 57;
                break;
            case 45:
                $magic = 56;
                break;
            case 46:
                $magic = 28;
                break;
            case 47:
                $magic = 51;
                break;
            case 48:
                $magic = 53;
                break;
            case 49:
                $magic = 46;
                break;
            case 50:
                $magic = 60;
                break;
            case 51:
                $magic = 4;
                break;
            case 52:
                $magic = 11;
                break;
            case 53:
                $magic = 48;
                break;
            case 54:
                $magic = 40;
                break;
            case 55:
                $magic = 50;
                break;
            case 56:
                $magic = 26;
                break;
            case 57:
                $magic = 1;
                break;
            case 58:
                $magic = 58;
                break;
            case 59:
                $magic = 31;
                break;
            case 60:
                $magic = 0;
                break;
            case 61:
                $magic = 30;
                break;
            case 62:
                $magic = 20;
                break;
            default:
                $magic = 35;
                break;
        }
        // The mask is built from six 7-bit groups of the key, highest first: bits 35 to 41 for the
        // first entry and bits 0 to 6 for the last. Each group has the offset subtracted and is
        // wrapped into 0..127. For example, a group of 5 with offset 17 gives 5 - 17 = -12, plus
        // 128 = 116.
        int[] $mask = new int[6];
        for (int $k=0; $k<6; $k++) {
            if (($mask[$k] = ((int) (($l >>> (7 * (5 - $k))) & 127) - $magic)) < 0) $mask[$k] += 128;
        }
        char[] $array = ((java.lang.String) $origString).toCharArray();
        // Characters are XORed with the mask, which repeats every six positions. A zero mask entry
        // ends the pass early and leaves the remaining characters unchanged.
        for (int $c=0; $c<$array.length; $c++) {
            int $currMask = $mask[$c % $mask.length];
            if ($currMask == 0) break;
            $array[$c] ^= $currMask;
        }
        // The decoded text goes into $initStrings while $cachedStrings keeps the raw String, so
        // resolvers still see a String there and know the slot needs resolving.
        $initStrings[$i] = new java.lang.String($array);
        return $i;
    }

    /**
     * Reflection linker bootstrap.
     */
    @java.lang.SuppressWarnings("All")
    private static java.lang.invoke.CallSite $bootstrap(java.lang.invoke.MethodHandles.Lookup $lookup, java.lang.String $name, java.lang.invoke.MethodType $type) {
        // The site's first target collects every call argument into an Object[] and passes it to
        // the linkCallHandle handle, after the lookup, this site, the name and the type.
        // explicitCastArguments adapts that generic Object signature back to the site's exact
        // type, so the first call through the site lands in $linkCall.
        java.lang.invoke.MutableCallSite $callSite = new java.lang.invoke.MutableCallSite($type);
        try {
            $callSite.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(java.lang.invoke.MethodHandles.insertArguments(app.linkage.Banner.linkCallHandle().asCollector(java.lang.Object[].class, $type.parameterCount()), 0, $lookup, $callSite, $name, $type), $type));
            return $callSite;
        } catch (java.lang.Exception ex) {
            // Any failure while building the target is wrapped in a RuntimeException whose message
            // carries the site name and type.
            throw new java.lang.RuntimeException("" + " : " + $name + " : " + $type.toString(), ex);
        }
    }

    /**
     * Reflection linker target resolver.
     */
    @java.lang.SuppressWarnings("All")
    private static java.lang.invoke.MethodHandle $resolveHandle(java.lang.invoke.MethodHandles.Lookup $lookup, java.lang.invoke.MutableCallSite $callSite, java.lang.String $name, java.lang.invoke.MethodType $type, long $val) {
        // The first character of the name picks the member kind: the four characters tested below
        // mean field access, and any other character means a method.
        char $kind = $name.charAt(0);
        java.lang.reflect.Field $f = null;
        java.lang.reflect.Method $m = null;
        try {
            java.lang.invoke.MethodHandle $handle;
            if ($kind != 'M' && $kind != '\u00c5' && $kind != '\u00ea' && $kind != '\u00c1') {
                $m = app.linkage.Banner.$resolveMethod($val);
                java.lang.Class<?> $clazz = $m.getDeclaringClass();
                java.lang.String $methodName = $m.getName();
                java.lang.invoke.MethodType $methodType = java.lang.invoke.MethodType.methodType($m.getReturnType(), $m.getParameterTypes());
                if ($kind == '\u00f6') {
                    $handle = $lookup.findVirtual($clazz, $methodName, $methodType);
                } else if ($kind == 'd') {
                    $handle = $lookup.findStatic($clazz, $methodName, $methodType);
                } else {
                    $handle = $lookup.findSpecial($clazz, $methodName, $methodType, $clazz);
                }
            } else {
                $f = app.linkage.Banner.$resolveField($val);
                java.lang.Class<?> $clazz = $f.getDeclaringClass();
                java.lang.String $fieldName = $f.getName();
                java.lang.Class<?> $fieldClazz = $f.getType();
                if ($kind == 'M') {
                    $handle = $lookup.findGetter($clazz, $fieldName, $fieldClazz);
                } else if ($kind == '\u00c5') {
                    $handle = $lookup.findSetter($clazz, $fieldName, $fieldClazz);
                } else if ($kind == '\u00ea') {
                    $handle = $lookup.findStaticGetter($clazz, $fieldName, $fieldClazz);
                } else {
                    $handle = $lookup.findStaticSetter($clazz, $fieldName, $fieldClazz);
                }
            }
            // The member key is still passed as the last argument on every call through the site.
            // Dropping a long parameter at that position lets the member handle ignore the key and
            // receive only the real arguments.
            return java.lang.invoke.MethodHandles.dropArguments($handle, $type.parameterCount() - 1, long.class);
        } catch (java.lang.Exception ex) {
            // The message names the exception class, the field or method found so far (or " null
            // "), and the exception text; the exception is not attached as a cause.
            java.lang.StringBuilder $buf = new java.lang.StringBuilder();
            $buf.append(ex.getClass().getName()).append(" : ").append(($f != null) ? $f.toString() : ($m != null ? $m.toString() : " null ")).append(" : ").append(ex.toString());
            throw new java.lang.RuntimeException($buf.toString());
        }
    }

    /**
     * Reflection linker call chooser.
     */
    @java.lang.SuppressWarnings("All")
    private static java.lang.Object $linkCall(java.lang.invoke.MethodHandles.Lookup $lookup, java.lang.invoke.MutableCallSite $callSite, java.lang.String $name, java.lang.invoke.MethodType $type, java.lang.Object[] $args) {
        try {
            // The member key arrives as the last element of the collected arguments, boxed as a
            // Long.
            java.lang.invoke.MethodHandle $target = app.linkage.Banner.$resolveHandle($lookup, $callSite, $name, $type, (java.lang.Long) $args[$args.length - 1]);
            // The site is rebound before the call, so later calls go straight to the resolved
            // member and never reach this method again. The current call is then completed by
            // spreading the collected arguments into the target.
            $callSite.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments($target, $type));
            return $target.asSpreader(java.lang.Object[].class, $args.length).invoke($args);
        } catch (java.lang.Throwable $protect) {
            // Any Throwable, checked ones from the target included, leaves unchanged through
            // rethrow.
            throw rethrow($protect);
        }
    }

    /**
     * The cast to T is erased, so the original Throwable is thrown as it is while the compiler
     * treats the method as throwing an unchecked exception. The RuntimeException return type only
     * lets callers write throw rethrow(...).
     */
    @java.lang.SuppressWarnings("All")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable $t) throws T {
        throw (T) $t;
    }

    /**
     * Resolves a method given a unique long key.
     */
    @java.lang.SuppressWarnings("All")
    private static java.lang.reflect.Method $resolveMethod(long $k) {
        // A slot that already holds a Method is returned at once. Otherwise the decoded entry is
        // split at '\b' separators into a base-36 class key, the method name and base-36 type
        // keys. The last type key read becomes the return type and the earlier ones the parameter
        // types.
        int $i = app.linkage.Banner.$decodeString($k);
        java.lang.Object $o = app.linkage.Banner.$cachedStrings[$i];
        if ($o instanceof java.lang.String) {
            java.lang.String $s = app.linkage.Banner.$initStrings[$i];
            int $j = $s.indexOf('\b');
            java.lang.Class<?> $enclosingClass = app.linkage.Banner.$resolveClass(java.lang.Long.parseLong($s.substring(0, $j), 36));
            int $p = ++$j;
            int $q = $s.indexOf('\b', $p);
            java.lang.String $mName = $s.substring($p, $q);
            int $paramTypesCount = -1;
            int $r = $q;
            do {
                $paramTypesCount++;
            } while (($r = $s.indexOf('\b', $r + 1)) > -1);
            java.lang.Class<?> $paramTypes[] = new java.lang.Class[$paramTypesCount - 1];
            $j = $q + 1;
            java.lang.Class<?> $returnType = null;
            for (int $di=0; $di<$paramTypesCount; $di++) {
                $q = $s.indexOf('\b', $j);
                $returnType = app.linkage.Banner.$resolveClass(java.lang.Long.parseLong($s.substring($j, $q), 36));
                if ($di < $paramTypes.length) $paramTypes[$di] = $returnType;
                $j = $q + 1;
            }
            // The first pass walks the superclass chain and checks only the methods each class
            // declares, stopping at java.lang.Object. A class with no superclass is replaced by
            // the class behind a fixed key, and the pass ends there.
            java.lang.Class<?> $currentClass = $enclosingClass;
            while (true) {
                java.lang.reflect.Method $m = app.linkage.Banner.$findDeclaredMethod($currentClass, $mName, $returnType, $paramTypes.length, $paramTypes);
                if ($m != null) {
                    // The found Method replaces the String in the slot, so a later lookup with the
                    // same key skips the search.
                    app.linkage.Banner.$cachedStrings[$i] = $m;
                    return $m;
                }
                if ($currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                $currentClass = $currentClass.getSuperclass();
                if ($currentClass == null) {
                    $currentClass = app.linkage.Banner.$resolveClass(269306558239987L);
                    break;
                }
            }
            // The second pass tries each class's interfaces, searching recursively through their
            // super-interfaces, while climbing the superclass chain again up to Object.
            $currentClass = $enclosingClass;
            while (true) {
                java.lang.Class<?>[] $ifaces = $currentClass.getInterfaces();
                if ($ifaces != null) {
                    for (int $ii=0; $ii<$ifaces.length; $ii++) {
                        java.lang.reflect.Method $m = app.linkage.Banner.$findMethodInHierarchy($ifaces[$ii], $mName, $returnType, $paramTypes.length, $paramTypes);
                        if ($m != null) {
                            app.linkage.Banner.$cachedStrings[$i] = $m;
                            return $m;
                        }
                    }
                }
                if ($currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                $currentClass = $currentClass.getSuperclass();
                if ($currentClass == null) {
                    $currentClass = app.linkage.Banner.$resolveClass(269306558239987L);
                }
            }
            // If neither pass matches, the method throws a RuntimeException that spells out the
            // class, return type, name and parameter types.
            java.lang.StringBuffer $buf = new java.lang.StringBuffer();
            $buf.append("NoSuchMethodException in ").append($enclosingClass.getName()).append(' ').append($returnType.getName()).append(' ').append($mName).append('(');
            for ($j = 0; $j < $paramTypes.length; ) {
                $buf.append($paramTypes[$j].getName());
                if (++$j < $paramTypes.length) $buf.append(", ");
            }
            $buf.append(')');
            throw new java.lang.RuntimeException($buf.toString());
        } else {
            return (java.lang.reflect.Method) $o;
        }
    }

    /**
     * Searches in a class hierarchy for the given field.
     */
    @java.lang.SuppressWarnings("All")
    private static java.lang.reflect.Field $findFieldInHierarchy(java.lang.Class<?> $currentClass, java.lang.String $fName, java.lang.Class<?> $fType) {
        // Checks the fields the given type declares, then recurses depth-first into each interface
        // it lists and returns the first match. Superclasses are not visited here; $resolveField
        // walks them itself.
        java.lang.reflect.Field $f;
        if (($f = app.linkage.Banner.$findDeclaredField($currentClass, $fName, $fType)) != null) return $f;
        java.lang.Class<?>[] $ifaces = $currentClass.getInterfaces();
        if ($ifaces != null) {
            for (int $ii=0; $ii<$ifaces.length; $ii++) {
                java.lang.reflect.Field $g;
                if (($g = app.linkage.Banner.$findFieldInHierarchy($ifaces[$ii], $fName, $fType)) != null) return $g;
            }
        }
        return null;
    }

    /**
     * Searches a class and its interfaces for the given method.
     */
    @java.lang.SuppressWarnings("All")
    private static java.lang.reflect.Method $findMethodInHierarchy(java.lang.Class<?> $currentClass, java.lang.String $mName, java.lang.Class<?> $returnType, int $paramTypesCount, java.lang.Class<?> $paramTypes[]) {
        // Checks the methods the given type declares, then recurses depth-first into each of its
        // interfaces, returning the first match or null.
        java.lang.reflect.Method $m;
        if (($m = app.linkage.Banner.$findDeclaredMethod($currentClass, $mName, $returnType, $paramTypesCount, $paramTypes)) != null) return $m;
        java.lang.Class<?>[] $ifaces = $currentClass.getInterfaces();
        if ($ifaces != null) {
            for (int $ii=0; $ii<$ifaces.length; $ii++) {
                java.lang.reflect.Method $g;
                if (($g = app.linkage.Banner.$findMethodInHierarchy($ifaces[$ii], $mName, $returnType, $paramTypesCount, $paramTypes)) != null) return $g;
            }
        }
        return null;
    }

    /**
     * Method search utility.
     */
    @java.lang.SuppressWarnings("All")
    private static java.lang.reflect.Method $findDeclaredMethod(java.lang.Class<?> $currentClass, java.lang.String $mName, java.lang.Class<?> $returnType, int $paramTypesCount, java.lang.Class<?> $paramTypes[]) {
        // Matching uses == on Class objects, so only the exact return and parameter types count; a
        // method taking Object does not match a request for String. The first match in
        // getDeclaredMethods order wins.
        for (java.lang.reflect.Method $currentMethod : $currentClass.getDeclaredMethods()) {
            if ($currentMethod.getName().equals($mName) && $currentMethod.getReturnType() == $returnType) {
                java.lang.Class<?>[] $currentClassParamTypes = $currentMethod.getParameterTypes();
                if ($currentClassParamTypes.length == $paramTypesCount) {
                    boolean $foundIt = true;
                    for (int $j = 0; $j < $paramTypesCount; ) {
                        if ($currentClassParamTypes[$j] != $paramTypes[$j]) {
                            $foundIt = false;
                            break;
                        }
                        $j++;
                    }
                    if ($foundIt) return $currentMethod;
                }
            }
        }
        return null;
    }

    /**
     * Resolves a class given a unique long key.
     */
    @java.lang.SuppressWarnings("All")
    private static java.lang.Class<?> $resolveClass(long $k) {
        // An unresolved slot is loaded with Class.forName on its decoded name, and the Class
        // replaces the String. A loading failure becomes a RuntimeException that carries only the
        // original exception's text.
        int $i = app.linkage.Banner.$decodeString($k);
        java.lang.Object $o = app.linkage.Banner.$cachedStrings[$i];
        try {
            if ($o instanceof java.lang.String) {
                java.lang.Class<?> $c = java.lang.Class.forName(app.linkage.Banner.$initStrings[$i]);
                app.linkage.Banner.$cachedStrings[$i] = $c;
                return $c;
            }
        } catch (java.lang.Exception ex) {
            throw new java.lang.RuntimeException(ex.toString());
        }
        // A slot that is already resolved, such as slot 1 holding int.class, is returned directly.
        return (java.lang.Class<?>) $o;
    }

    /**
     * Field search utility.
     */
    @java.lang.SuppressWarnings("All")
    private static java.lang.reflect.Field $findDeclaredField(java.lang.Class<?> $currentClass, java.lang.String $fName, java.lang.Class<?> $fType) {
        // Both the name and the exact type must match, so a field with the same name but another
        // type is passed over.
        for (java.lang.reflect.Field $currentField : $currentClass.getDeclaredFields()) {
            if ($currentField.getName().equals($fName) && $currentField.getType() == $fType) {
                return $currentField;
            }
        }
        return null;
    }

    /**
     * Resolves a field given a unique long key.
     */
    @java.lang.SuppressWarnings("All")
    private static java.lang.reflect.Field $resolveField(long $k) {
        // The decoded entry has three '\b'-separated parts: a base-36 key for the declaring class,
        // the field name, and a base-36 key for the field type that runs to the end of the string.
        int $i = app.linkage.Banner.$decodeString($k);
        java.lang.Object $o = app.linkage.Banner.$cachedStrings[$i];
        if ($o instanceof java.lang.String) {
            java.lang.String $s = app.linkage.Banner.$initStrings[$i];
            int $j = $s.indexOf('\b');
            java.lang.Class<?> $enclosingClass = app.linkage.Banner.$resolveClass(java.lang.Long.parseLong($s.substring(0, $j), 36));
            int $p = ++$j;
            int $q = $s.indexOf('\b', $p);
            java.lang.String $fName = $s.substring($p, $q);
            $j = $q + 1;
            java.lang.Class<?> $fType = app.linkage.Banner.$resolveClass(java.lang.Long.parseLong($s.substring($j), 36));
            // At each step up the superclass chain, the class's own fields are checked, then its
            // interfaces recursively, before moving to the superclass. The walk ends at
            // java.lang.Object, and a missing superclass is replaced by the class behind a fixed
            // key.
            java.lang.Class<?> $currentClass = $enclosingClass;
            while (true) {
                java.lang.reflect.Field $f = app.linkage.Banner.$findDeclaredField($currentClass, $fName, $fType);
                if ($f != null) {
                    // The found Field replaces the String in the slot, so later lookups with the
                    // same key skip the search.
                    app.linkage.Banner.$cachedStrings[$i] = $f;
                    return $f;
                }
                java.lang.Class<?>[] $ifaces = $currentClass.getInterfaces();
                if ($ifaces != null) {
                    for ($j = 0; $j < $ifaces.length; $j++) {
                        java.lang.reflect.Field $g = app.linkage.Banner.$findFieldInHierarchy($ifaces[$j], $fName, $fType);
                        if ($g != null) {
                            app.linkage.Banner.$cachedStrings[$i] = $g;
                            return $g;
                        }
                    }
                }
                if ($currentClass.getName().equals("java.lang.Object")) {
                    break;
                }
                $currentClass = $currentClass.getSuperclass();
                if ($currentClass == null) {
                    $currentClass = app.linkage.Banner.$resolveClass(269306558239987L);
                }
            }
            // If no class or interface on the way has a matching field, the method throws a
            // RuntimeException naming the class, the field type and the field name.
            java.lang.StringBuffer $buf = new java.lang.StringBuffer();
            $buf.append("NoSuchFieldException in ").append($enclosingClass.getName()).append(' ').append($fType.getName()).append(' ').append($fName);
            throw new java.lang.RuntimeException($buf.toString());
        } else {
            return (java.lang.reflect.Field) $o;
        }
    }

    /**
     * Links the call site through the bootstrap on first use, then calls the linked member.
     */
    private static String linkSite(int argument, long memberKey) {
        // Cell 0 holds the call site, or the LinkageError raised while building it. The bootstrap
        // therefore runs only until one result is stored, and a failed link fails the same way on
        // every later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linkage.site checks that the bootstrap returned a CallSite whose target type
                // equals linkSiteType. invokeExact below depends on that check, because it needs
                // the exact type (int, long) String.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The target starts as the collector built by $bootstrap and, after the first call,
            // becomes the resolved member, so only the first call pays for resolution.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument, memberKey);
        } catch (Throwable thrown) {
            // Any Throwable, including a cached LinkageError from get, propagates unchanged
            // through Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle of the static Banner method that has bootstrapType. A reflective
     * failure is turned into the matching LinkageError by Linkage.failure, so it is stored and
     * rethrown like a linking error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Banner.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape is (Lookup, String, MethodType) returning CallSite, which matches the parameters
     * of $bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The shape is (int, long) returning String: the argument and member key that linkSite
     * forwards.
     */
    private static MethodType linkSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2 holds the handle with linkCallType that $bootstrap wraps. Failures are stored the
     * same way as in bootstrapHandle.
     */
    private static MethodHandle linkCallHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(Banner.class, "", linkCallType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape matches $linkCall's parameters, with all call arguments collected into the
     * trailing Object[].
     */
    private static MethodType linkCallType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Caches linked call sites and handles, or the error that linking them raised.
     */
    private static final class Linkage {
        /**
         * There are three cells: 0 for the call site, 1 for the bootstrap handle and 2 for the
         * link-call handle. A null cell means no result has been stored yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a result only into an empty cell. When threads race, the first
         * stored result wins, and every caller gets that same Linkage back even if its own attempt
         * had another outcome.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error takes priority: the same LinkageError instance is thrown on every call,
         * and otherwise the value is returned.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given arguments and checks that it produced a CallSite whose
         * target type equals arguments[2], the requested MethodType. An Error propagates as it is,
         * and any other Throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. Its result is
         * passed through identity on the Class in arguments[2], which casts the result to that
         * type; failures are reported the same way as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * A cause that is already a LinkageError is returned unwrapped, so the original error type
         * survives.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default, and the later checks replace it with
            // the error that matches the exception type. The cause is set to the exception's own
            // cause, or to the exception itself when it has none.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
