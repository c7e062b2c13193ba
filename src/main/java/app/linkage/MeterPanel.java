/*
 * Builds a meter panel 100 units wide that stacks an optional icon, a wrapped title, a styled
 * value label and a rounded gauge shape, and places them again on each layout pass. The rest of
 * the class is a runtime linking layer. Packed long keys select table slots, table strings are
 * XOR-decoded once into a parallel cache, and the decoded specs name classes, methods and fields
 * that reflection resolves and caches back into the same table. A mutable call site first routes
 * to relink, which builds the real handle from the descriptor and the trailing key and rebinds the
 * site. LinkCell keeps three lazily filled slots, where the first writer wins: the string call
 * site, the bootstrap handle and the invoke handle.
 */
package app.linkage;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class MeterPanel extends Widget4 {
    /**
     * Each slot holds either a packed string or, once resolved, the Class, Method or Field it
     * names. The resolvers overwrite the string in place, so later lookups of that slot skip
     * reflection.
     */
    private static final Object[] linkTable;
    /**
     * Parallel cache of decoded strings. A non-null slot tells decodeString that the entry is
     * already decoded.
     */
    private static final String[] decodedNames;
    private final StyledLabel valueText;
    private final WrappedText title;
    private final boolean hasIcon;
    /**
     * Holds the panel height written by the last layout call and returned by getLevel. It is 0
     * before the first layout.
     */
    double level = 0.0D;
    private ColoredShape icon;
    /**
     * The gauge text comes from linkedString, so building each panel goes through the call-site
     * machinery below. That needs the static tables, which exist by then.
     */
    private final LabelWidget2 gauge = new RoundedShape(linkedString(2004, 329066791414068L), 1.0D, new Color(255, 255, 255, 0), new Color(255, 255, 255, 25), 10.0D, 10.0D);
    /**
     * Children are added icon first, then the value label, gauge and title. A null iconPath leaves
     * icon unset, so later code must check hasIcon before touching it.
     */
    public MeterPanel(String titleText, String valueLabel, String iconPath) {
        this.title = new WrappedText(titleText, (double)0.9F, Defaults.titleColor);
        this.valueText = new StyledLabel(valueLabel, 0.7D, Defaults.valueColor, Defaults.valueAccent, 36.0D, 14.0D);
        this.setDrawEnabled(false);
        this.valueText.setGradient(false);
        this.valueText.setColor(Color.WHITE);
        this.hasIcon = iconPath != null;

        try {
            if (this.hasIcon) {
                this.icon = new ColoredShape(iconPath, 12.0F, 12.0F, Color.white);
                this.addChildren(new Widget4[]{this.icon});
            }

        } catch (GameException fault) {
            throw wrapFault(fault);
        }
        this.addChildren(new Widget4[]{this.valueText, this.gauge, this.title});
    }

    public StyledLabel getValueText() {
        return this.valueText;
    }

    public LabelWidget2 getGauge() {
        return this.gauge;
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void reset14() {
    }

    @Override
    public void onHide() {
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void onEvent(Event2 event) {
    }

    /**
     * Returns the height set by the last layout: 80 with an icon, 60 without one.
     */
    @Override
    public double getLevel() {
        return this.level;
    }

    /**
     * The range is fixed at 100, the same constant used as the panel width in layout.
     */
    @Override
    public double getRange() {
        return 100.0D;
    }

    @Override
    public void layout() {
        // Worked example: with an icon the panel is 80 tall and offset stays 0. Without one the
        // height drops to 60 and offset becomes 20, so the title moves from posY + 32 to posY + 12
        // and the value from posY + 58 to posY + 38.
        double height = 80.0D;
        double offset = 0.0D;
        if (!this.hasIcon) {
            height -= 20.0D;
            offset += 20.0D;
        }

        try {
            // level is written before drawing so that the fill rectangle and the border both use
            // this pass's height.
            this.level = height;
            Draw.drawRect(this.getPosX(), this.getPosY(), 100.0D, this.level, Defaults.panelFill.brighter());
            Draw.drawRoundedBorder(this.getPosX(), this.getPosY(), 100.0D, this.level, Defaults.panelOutline, 2.0F, 1.0F, 1.0F);
            if (this.hasIcon) {
                // Centers the icon horizontally, using its height as the width it subtracts. For
                // the 12 by 12 icon that gives posX + (100 - 12) / 2 = posX + 44.
                this.icon.setPosX(this.getPosX() + (100.0D - this.icon.getHeight()) / 2.0D);
                this.icon.setPosY(this.getPosY() + 10.0D);
            }

        } catch (GameException fault) {
            throw wrapFault(fault);
        }
        // Pins the gauge 2 units in from the top-right corner, again using its height as its
        // width.
        this.gauge.setPosX(this.getPosX() + 100.0D - this.gauge.getHeight() - 2.0D);
        this.gauge.setPosY(this.getPosY() + 2.0D);
        this.title.setPosX(this.getPosX() + 5.0D);
        // The title's minimum height follows the widget's own height minus 10, not the drawn
        // level.
        this.title.setMinHeight(this.getHeight() - 10.0D);
        this.title.setPosY(this.getPosY() + 32.0D - offset);
        // Centers the value label by the same height-for-width rule and puts it near the bottom of
        // the panel.
        this.valueText.setPosX(this.getPosX() + (100.0D - this.valueText.getHeight()) / 2.0D);
        this.valueText.setPosY(this.getPosY() + 58.0D - offset);
    }

    private static GameException wrapFault(GameException fault) {
        return fault;
    }

    /**
     * Seeds all five table slots. Slot 1 is filled in both arrays, so decodeString returns it at
     * once and resolveClass hands back Integer.TYPE without calling Class.forName.
     */
    private static void initTables() {
        linkTable[0] = "";
        linkTable[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        linkTable[2] = "";
        linkTable[3] = "";
        linkTable[4] = "";
    }

    static {
        // Both arrays must exist before any linkedString call. Static initialization finishes
        // before any instance field initializer runs, which guarantees this.
        linkTable = new Object[5];
        decodedNames = new String[5];
        initTables();
    }

    // Decodes the packed entry for the key once and caches the result.
    private static int decodeString(long key) {
        // The top 18 bits of the key select the table slot.
        int index = (int)(key >>> 46);
        if (decodedNames[index] != null) {
            return index;
        } else if (!(linkTable[index] instanceof String)) {
            return index;
        } else {
            // Bits 42 to 47 pick one of 64 offsets from the switch; selector 63 falls to the
            // default.
            int selector = (int)(key >>> 42 & 63L);
            byte shift;
            switch(selector) {
                case 0:
                    shift = 59;
                    break;
                case 1:
                    shift = 52;
                    break;
                case 2:
                    shift = 36;
                    break;
                case 3:
                    shift = 24;
                    break;
                case 4:
                    shift = 37;
                    break;
                case 5:
                    shift = 43;
                    break;
                case 6:
                    shift = 21;
                    break;
                case 7:
                    shift = 12;
                    break;
                case 8:
                    shift = 1;
                    break;
                case 9:
                    shift = 9;
                    break;
                case 10:
                    shift = 17;
                    break;
                case 11:
                    shift = 29;
                    break;
                case 12:
                    shift = 45;
                    break;
                case 13:
                    shift = 6;
                    break;
                case 14:
                    shift = 42;
                    break;
                case 15:
                    shift = 23;
                    break;
                case 16:
                    shift = 40;
                    break;
                case 17:
                    shift = 50;
                    break;
                case 18:
                    shift = 47;
                    break;
                case 19:
                    shift = 25;
                    break;
                case 20:
                    shift = 13;
                    break;
                case 21:
                    shift = 14;
                    break;
                case 22:
                    shift = 32;
                    break;
                case 23:
                    shift = 34;
                    break;
                case 24:
                    shift = 53;
                    break;
                case 25:
                    shift = 18;
                    break;
                case 26:
                    shift = 22;
                    break;
                case 27:
                    shift = 63;
                    break;
                case 28:
                    shift = 55;
                    break;
                case 29:
                    shift = 8;
                    break;
                case 30:
                    shift = 20;
                    break;
                case 31:
                    shift = 27;
                    break;
                case 32:
                    shift = 35;
                    break;
                case 33:
                    shift = 26;
                    break;
                case 34:
                    shift = 60;
                    break;
                case 35:
                    shift = 5;
                    break;
                case 36:
                    shift = 48;
                    break;
                case 37:
                    shift = 57;
                    break;
                case 38:
                    shift = 38;
                    break;
                case 39:
                    shift = 39;
                    break;
                case 40:
                    shift = 31;
                    break;
                case 41:
                    shift = 7;
                    break;
                case 42:
                    shift = 44;
                    break;
                case 43:
                    shift = 49;
                    break;
                case 44:
                    shift = 30;
                    break;
                case 45:
                    shift = 62;
                    break;
                case 46:
                    shift = 51;
                    break;
                case 47:
                    shift = 46;
                    break;
                case 48:
                    shift = 0;
                    break;
                case 49:
                    shift = 10;
                    break;
                case 50:
                    shift = 58;
                    break;
                case 51:
                    shift = 16;
                    break;
                case 52:
                    shift = 3;
                    break;
                case 53:
                    shift = 15;
                    break;
                case 54:
                    shift = 2;
                    break;
                case 55:
                    shift = 54;
                    break;
                case 56:
                    shift = 33;
                    break;
                case 57:
                    shift = 61;
                    break;
                case 58:
                    shift = 11;
                    break;
                case 59:
                    shift = 41;
                    break;
                case 60:
                    shift = 56;
                    break;
                case 61:
                    shift = 19;
                    break;
                case 62:
                    shift = 4;
                    break;
                default:
                    shift = 28;
            }

            int offset = shift;
            int[] keys = new int[6];

            // Bits 0 to 41 hold six 7-bit fields, most significant first. Each field minus the
            // offset, taken modulo 128, gives one mask. Example: a field of 5 with offset 9 gives
            // 5 - 9 + 128 = 124.
            for(int i = 0; i < 6; ++i) {
                int part = (int)(key >>> 7 * (5 - i) & 127L) - offset;
                if (part < 0) {
                    part += 128;
                }

                keys[i] = part;
            }

            char[] chars = ((String)linkTable[index]).toCharArray();

            // The masks repeat every six characters. A zero mask stops the loop and leaves the
            // rest of the string as stored.
            for(int i = 0; i < chars.length; ++i) {
                int mask = keys[i % keys.length];
                if (mask == 0) {
                    break;
                }

                chars[i] = (char)(chars[i] ^ mask);
            }

            // Caching the decoded text makes later calls with any key for this slot return early
            // at the first check.
            decodedNames[index] = new String(chars);
            return index;
        }
    }

    /**
     * Looks only at methods declared directly on owner. It matches the name, the exact return
     * type, the parameter count and each parameter type by identity, and returns null when nothing
     * matches.
     */
    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = owner.getDeclaredMethods();

        for(int i = 0; i < methods.length; ++i) {
            if (methods[i].getName().equals(name) && methods[i].getReturnType() == returnType) {
                Class[] declaredTypes = methods[i].getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    boolean matches = true;
                    int j = 0;

                    while(true) {
                        if (j >= parameterCount) {
                            if (matches) {
                                return methods[i];
                            }
                            break;
                        }

                        if (declaredTypes[j] != parameterTypes[j]) {
                            matches = false;
                            break;
                        }

                        ++j;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Falls back depth-first through the interfaces of owner and their superinterfaces, in
     * declaration order, returning the first match.
     */
    private static Method findMethodDeep(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    method = findMethodDeep(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (method != null) {
                        return method;
                    }
                }
            }

            return null;
        }
    }

    /**
     * The decoded spec is a list of tokens separated by char 8: a base-36 key for the owner class,
     * the method name, then one class key per parameter and finally the return-type key, each
     * followed by a separator.
     */
    private static Method resolveMethod(long key) {
        int index = decodeString(key);
        Object entry = linkTable[index];
        if (!(entry instanceof String)) {
            return (Method)entry;
        } else {
            String spec = decodedNames[index];
            int separator = spec.indexOf(8);
            String token = spec.substring(0, separator);
            Class owner = resolveClass(Long.parseLong(token, 36));
            int start = separator + 1;
            separator = spec.indexOf(8, start);
            String name = spec.substring(start, separator);
            int typeCount = -1;
            start = separator;

            // Counts the separators after the name. With two parameters plus a return type there
            // are 3, so typeCount is 3 and parameterTypes gets 2 slots.
            do {
                ++typeCount;
                ++start;
            } while((start = spec.indexOf(8, start)) > -1);

            Class[] parameterTypes = new Class[typeCount - 1];
            Class returnType = null;
            start = separator + 1;

            int i;
            // Every token is resolved as a class. The first typeCount - 1 fill the parameters, and
            // the last stays in returnType.
            for(i = 0; i < typeCount; ++i) {
                int end = spec.indexOf(8, start);
                token = spec.substring(start, end);
                returnType = resolveClass(Long.parseLong(token, 36));
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }

                start = end + 1;
            }

            // Search the class chain first, then the interfaces along it.
            Class searched = owner;
            while(true) {
                Method method = findMethod(searched, name, returnType, parameterTypes.length, parameterTypes);
                if (method != null) {
                    // Storing the Method replaces the spec string, so the next call with this key
                    // returns through the instanceof check above.
                    linkTable[index] = method;
                    return method;
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((searched = searched.getSuperclass()) == null) {
                    resolveClass(215131197205243L);
                    break;
                }
            }

            // Second pass: walks the same class chain and searches each level's interfaces deeply.
            // It ends only when the name java.lang.Object is reached.
            Class current = owner;
            while(true) {
                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    for(i = 0; i < interfaces.length; ++i) {
                        Method method;
                        if ((method = findMethodDeep(interfaces[i], name, returnType, parameterTypes.length, parameterTypes)) != null) {
                            linkTable[index] = method;
                            return method;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    // When a superclass is null, the walk continues from the class resolved from
                    // the fixed key.
                    current = resolveClass(215131197205243L);
                }
            }

            // Neither pass found a match, so a RuntimeException names the owner, return type,
            // method name and parameter list.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            for(int j = 0; j < parameterTypes.length; ++j) {
                message.append(parameterTypes[j].getName());
                if (j + 1 < parameterTypes.length) {
                    message.append(", ");
                }
            }

            message.append(')');
            RuntimeException error = new RuntimeException(message.toString());
            throw error;
        }
    }

    /**
     * Same depth-first interface fallback as findMethodDeep, but for fields.
     */
    private static Field findFieldDeep(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    field = findFieldDeep(interfaces[i], name, type);
                    if (field != null) {
                        return field;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Matches a field declared directly on owner by name and exact type identity; returns null
     * otherwise.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();

        for(int i = 0; i < fields.length; ++i) {
            if (fields[i].getName().equals(name) && fields[i].getType() == type) {
                return fields[i];
            }
        }

        return null;
    }

    private static Field resolveField(long key) {
        int index = decodeString(key);
        Object entry = linkTable[index];
        if (!(entry instanceof String)) {
            return (Field)entry;
        } else {
            // The field spec is the owner key, the field name and the type key, separated by char
            // 8. The type key is the trailing token with no separator after it.
            String spec = decodedNames[index];
            int separator = spec.indexOf(8);
            String token = spec.substring(0, separator);
            Class owner = resolveClass(Long.parseLong(token, 36));
            int start = separator + 1;
            separator = spec.indexOf(8, start);
            String name = spec.substring(start, separator);
            start = separator + 1;
            token = spec.substring(start);
            Class type = resolveClass(Long.parseLong(token, 36));
            Class current = owner;

            // At each class level the declared fields are checked first, then that level's
            // interfaces, then the walk moves to the superclass.
            while(true) {
                Field field = findDeclaredField(current, name, type);
                if (field != null) {
                    linkTable[index] = field;
                    return field;
                }

                Class[] interfaces;
                if ((interfaces = current.getInterfaces()) != null) {
                    Field inherited;
                    for(int i = 0; i < interfaces.length; ++i) {
                        if ((inherited = findFieldDeep(interfaces[i], name, type)) != null) {
                            linkTable[index] = inherited;
                            return inherited;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    current = resolveClass(215131197205243L);
                }
            }

            // No field matched anywhere on the chain, so the exception reports the owner, the type
            // and the name.
            StringBuffer message = new StringBuffer();
            message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
            RuntimeException error = new RuntimeException(message.toString());
            throw error;
        }
    }

    /**
     * Loads the class named by the decoded string with Class.forName and caches it in place. A
     * load failure becomes a RuntimeException that carries only the cause's text.
     */
    private static Class resolveClass(long key) {
        Object resolved = null;
        int index = decodeString(key);
        Object entry = linkTable[index];

        try {
            if (entry instanceof String) {
                resolved = Class.forName(decodedNames[index]);
                linkTable[index] = resolved;
                return (Class)resolved;
            }
        } catch (Exception e) {
            RuntimeException error = new RuntimeException(e.toString());
            throw error;
        }

        // A slot that already holds a Class is returned without loading again.
        return (Class)entry;
    }

    // The descriptor's first character selects the kind of handle to look up.
    private static MethodHandle resolveMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, long key) {
        char kind = descriptor.charAt(0);
        Method method = null;
        Field field = null;

        try {
            MethodHandle handle;
            // Kinds 90, 230, 216 and 118 give an instance getter, instance setter, static getter
            // and static setter for a field. Otherwise 163 means a virtual method, 252 a static
            // one, and any other kind a special lookup with the owner as caller.
            if (kind == 90 || kind == 230 || kind == 216 || kind == 118) {
                field = resolveField(key);
                Class fieldOwner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 90) {
                    handle = lookup.findGetter(fieldOwner, fieldName, fieldType);
                } else if (kind == 230) {
                    handle = lookup.findSetter(fieldOwner, fieldName, fieldType);
                } else if (kind == 216) {
                    handle = lookup.findStaticGetter(fieldOwner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(fieldOwner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class methodOwner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 163) {
                    handle = lookup.findVirtual(methodOwner, methodName, methodType);
                } else if (kind == 252) {
                    handle = lookup.findStatic(methodOwner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(methodOwner, methodName, methodType, methodOwner);
                }
            }

            // The call site's type ends with the long key argument. Dropping a long at that
            // position lets the handle accept the key and ignore it.
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
            return handle;
        } catch (Exception e) {
            // The message names the exception class, the member reached, if any, and the exception
            // text.
            StringBuilder message = new StringBuilder();
            message.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(message.toString());
        }
    }

    // Resolves the real target on first call and rebinds the call site to it.
    private static Object relink(MethodHandles.Lookup lookup, MutableCallSite site, String descriptor, MethodType type, Object[] arguments) {
        try {
            // The key is always the last argument that the call site collected.
            MethodHandle handle = resolveMethodHandle(lookup, site, descriptor, type, ((Long)arguments[arguments.length - 1]).longValue());
            // After this rebind, later calls on the site go straight to the resolved member, cast
            // to the site's exact type, and skip relink.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // This first call is still answered by spreading the collected arguments into the new
            // handle, so the caller gets a real result.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked generic cast lets any throwable, checked ones included, propagate unchanged
     * without being wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * The site starts with a target that gathers all call arguments into an Object[] and prepends
     * lookup, site, descriptor and type. Each call therefore lands in relink with everything it
     * needs to rebind.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String descriptor, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            // explicitCastArguments adapts the collector's Object-based signature to the site's
            // declared type so that setTarget accepts it.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(getInvokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, descriptor, type}), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + descriptor + " : " + type.toString(), e);
        }
    }

    /**
     * Slot 0 holds the shared call site, built once. If building it fails, the LinkageError is
     * stored, and every later call rethrows that same error.
     */
    private static String linkedString(int id, long key) {
        LinkCell cell = (LinkCell)LinkCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkCell.keep(0, LinkCell.makeSite(getBootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringType()}), null);
            } catch (LinkageError error) {
                LinkageError linkError = error;
                cell = LinkCell.keep(0, null, linkError);
            }
        }

        try {
            // invokeExact requires the exact (int, long) String signature, which is why the result
            // is cast to String and the arguments are passed as an int and a long.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkCell.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle. Reflective lookup failures are turned into LinkageErrors
     * by LinkCell.failure before being stored.
     */
    private static MethodHandle getBootstrapHandle() {
        LinkCell cell = (LinkCell)LinkCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(MeterPanel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                ReflectiveOperationException lookupError = error;
                cell = LinkCell.keep(1, null, LinkCell.failure(lookupError));
            } catch (LinkageError error) {
                LinkageError linkError = error;
                cell = LinkCell.keep(1, null, linkError);
            }
        }

        return (MethodHandle)cell.get();
    }

    /**
     * The bootstrap handle takes a lookup, a name and a method type, and returns a CallSite.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2 caches the handle that the bootstrap binds as the first target of each site. Failures
     * are stored the same way as in slot 1.
     */
    private static MethodHandle getInvokeHandle() {
        LinkCell cell = (LinkCell)LinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkCell.keep(2, MethodHandles.lookup().findStatic(MeterPanel.class, "", invokeType()), null);
            } catch (ReflectiveOperationException error) {
                ReflectiveOperationException lookupError = error;
                cell = LinkCell.keep(2, null, LinkCell.failure(lookupError));
            } catch (LinkageError error) {
                LinkageError linkError = error;
                cell = LinkCell.keep(2, null, linkError);
            }
        }

        return (MethodHandle)cell.get();
    }

    /**
     * The first five parameter types match relink, with the call arguments passed as one Object[].
     */
    private static MethodType invokeType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class LinkCell {
        /**
         * One slot per lazily built value: 0 for the call site, 1 for the bootstrap handle, 2 for
         * the invoke handle.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot. A thread that loses the race gets the winner's
         * cell, so every caller sees the same value or the same error.
         */
        static LinkCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, (Object)null, new LinkCell(value, error));
            return (LinkCell)cells.get(index);
        }

        /**
         * A cell that stored an error throws that same error instance on every get.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Accepts the result only if it is a CallSite whose target type equals the requested type
         * in arguments[2]. A non-CallSite leads to ClassCastException and a type mismatch to
         * WrongMethodTypeException, both wrapped as BootstrapMethodError, while Errors pass
         * through unchanged.
         */
        static Object makeSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                        return made;
                    }
                } else {
                    throw new ClassCastException();
                }

                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. The result is
         * passed through an identity handle of the class in arguments[2], which casts it to that
         * type.
         */
        static Object makeConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class)arguments[2]).invoke(value);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as is. Otherwise the result is IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError, with IncompatibleClassChangeError as the default, and its cause is the
         * original cause or the failure itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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

                error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
                return error;
            }
        }

        /**
         * Same unchecked rethrow as in the outer class, used to surface stored errors from
         * call-site invocation.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
