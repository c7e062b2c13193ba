/*
 * Slides a shaded overlay in from the right edge of the menu panel module and back out, driven by
 * an integer state and two tweens. A click outside the component sets state 3, and init() then
 * reverses the tweens; once progress is back at its minimum it clears the target and closes.
 * step() reads the progress tween on each call to place the component against the panel, and uses
 * the opacity tween for the shadow's alpha. Text and reflective members come from static symbol
 * tables: an entry is decoded on first use, resolved to a Class, Field or Method, and cached in
 * place. Call sites are memoized in LinkCache cells.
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

public class ProgressAnimator extends Actor2 {

    private String label;
    private Tween progress;
    private Tween opacity;
    /**
     * Phase code read by init(): 1 and 3 start the forward and reverse animations and become 2 and
     * 4, and 4 drops to 0 once progress reaches its minimum. Anything else leaves the tweens
     * alone.
     */
    private int state;
    /**
     * Behavior this overlay is bound to; it is cleared when the closing animation finishes.
     */
    private ModelBehavior target;

    /**
     * Binds a behavior and copies its name into the label, replacing the text loaded by the
     * constructor.
     */
    public void bindTarget(ModelBehavior target) {
        this.target = target;
        this.label = target.getName();
    }

    public int getState() {
        return state;
    }

    public ModelBehavior resolveTarget() {
        // Returns the behavior registered in AppContext2 under the bound target's class, which can
        // differ from the bound instance itself. Returns null when nothing is bound.
        return target == null ? null : AppContext2.INSTANCE.getBehaviors().get(target.getClass());
    }

    public ProgressAnimator() {
        // The opacity tween runs between 0 and 100 and is used directly as the shadow's alpha
        // component; the progress tween runs between 0 and 1 and scales the slide offset.
        this.opacity = new Tween(0.15, 0.0, 100.0);
        this.progress = new Tween(0.15, 0.0, 1.0);
        // The initial label and the header title come from the symbol-backed text loader, each
        // through its own cached call site.
        this.label = loadText(6369, 293295406383014L);
        enabled7 = false;
        setActive(false);
        setStyle(Defaults.defaultStyle);
        getHeader().setShown(false);
        getHeader().setTitle(loadText2(6370, 293295406383014L));
        // Clicks are routed through a ClickBinding carrying a TriggerAction for this component.
        // Without setBinding, onClick would not be reached through this binding.
        ClickBinding binding = new ClickBinding(this);
        binding.getActions().add(new TriggerAction(this));
        setBinding(binding);
        setOpen(false);
        setVisible4(false);
        addMarker(new Marker3(Defaults.markerType), new Object[0]);
    }

    @Override
    public void drawBounds2() {

    }

    @Override
    public String getLabel9() {
        return label;
    }

    @Override
    public void init() {
        // Each phase change happens once: after the tweens are started the state moves on, so
        // later calls do not restart the animation.
        if(state == 1) {
            state = 2;
            opacity.forward();
            progress.forward();
        }
        if(state == 3) {
            state = 4;
            opacity.reverse();
            progress.reverse();
            // Registers again while closing so that step() keeps running until the reverse
            // animation completes.
            register();
        }
        if(state != 4) {
            return;
        }
        // Stays in phase 4 until the progress value equals the tween minimum exactly. Only then is
        // the reset below done.
        if(progress.getValue().doubleValue() != progress.getMin()) {
            return;
        }
        // Full reset: returns to idle, drops the target so resolveTarget() yields null, and hides
        // the component.
        state = 0;
        target = null;
        setOpen(false);
    }

    @Override
    public void paint() {

    }

    @Override
    public void step() {
        MenuPanel panel;
        // Does nothing while the menu panel module is absent.
        if((panel = Preferences.getModule(MenuPanel.class)) == null) {
            return;
        }
        // If the panel has closed, the overlay closes immediately without animating.
        if(!panel.isOpen()) {
            setOpen(false);
            return;
        }
        // Phases 2 through 4 keep the component registered for further steps.
        if(state >= 2) {
            register();
        }
        // While progress is below its maximum, the bounds and position are recomputed on every
        // step. Once fully open, only the position checks below run.
        if(progress.getValue().doubleValue() != progress.getMax()) {
            setActive(true);
            setBounds(new BoundingBox2(panel.getX(), panel.getY(), panel.getWidth(), getWidth()));
            // X is the panel's right edge minus the progress fraction of the box width. Example:
            // panel x 100, width 200, box width 50, progress 0.5 gives 100 + 200 - 25 = 275.
            setPosX(panel.getX() + panel.getWidth() - getBoxWidth() * progress.getValue().doubleValue());
            setPosY(panel.getY());
            updateLayout();
        }
        // The move goes through setPosition only when the current position differs from the panel
        // origin. setPosX on the next line is then applied unconditionally.
        if(getPosX() != panel.getX() || getPosY() != panel.getY()) {
            setPosition(panel.getX() + panel.getWidth() - getBoxWidth() * progress.getValue().doubleValue(), panel.getY());
        }
        setPosX(panel.getX() + panel.getWidth() - getBoxWidth() * progress.getValue().doubleValue());
        // The shadow covers the panel's x, y and width, with a height taken from getWidth(), which
        // is the panel height. Its alpha follows the opacity tween, so it fades with the slide.
        Draw.drawShadowedRect(panel.getX(), panel.getY(), panel.getWidth(), getWidth(), new Color(0, 0, 0, opacity.getValue().intValue()), false, 0.0F, 0.0F);
    }

    @Override
    public void onClick(ClickEvent event) {
        // Only a click that lands while the component is not hovered starts the closing sequence.
        if(!isHovered()) {
            state = 3;
            register();
        }
    }

    public void setLabel7(String label) {
        this.label = label;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Static write path for the state; it returns the value it stored so it can be used inline.
     */
    static int applyState(ProgressAnimator animator, int state) {
        animator.state = state;
        return state;
    }

    @Override
    public double getWidth() {
        MenuPanel panel;
        if((panel = Preferences.getModule(MenuPanel.class)) == null) {
            return 0;
        }
        return panel.getHeight();
    }

    /**
     * Decoded names, filled lazily by decodeIndex and indexed the same way as symbolCache.
     */
    private static final String[] symbolNames = new String[5];
    /**
     * Each slot holds either an unresolved String or, after the first lookup, the resolved Class,
     * Field or Method. A String in a slot is the signal to resolve it.
     */
    private static final Object[] symbolCache = new Object[5];
    private static void initTables() {
        symbolCache[0] = "";
        // Slot 1 already has its name in symbolNames, so decodeIndex returns it without decoding.
        symbolCache[1]= int.class;
        symbolNames[1]= "java/lang/Integer";
        symbolCache[2] = "";
        symbolCache[3] = "";
        symbolCache[4] = "";
    }
    static {
        initTables();
    }
    private static MethodHandle callBootstrap() {
        // Memoizes the spread bootstrap handle in cell 3. A reflective failure is converted by
        // LinkCache.failure and stored, so every later call rethrows the same error.
        LinkCache linked = LinkCache.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCache.keep(3, MethodHandles.lookup().findStatic(ProgressAnimator.class, "", callType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCache.keep(3, null, LinkCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkCache.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType callType() {
        // Matches the parameter list of bootstrapSpread: lookup, mutable site, name, site type,
        // then the collected call arguments.
        Class<?>[] parameters = {
            MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class
        };
        return MethodType.methodType(Object.class, parameters);
    }
    private static CallSite bootstrapCallSite (
        MethodHandles.Lookup lookup,
        String name,
        MethodType type
    ) {
        // The site's first target collects all call arguments into an array and prepends the
        // lookup, the site itself, the name and the type. As a result, the first invocation
        // reaches bootstrapSpread, which relinks the site.
        MutableCallSite target = new MutableCallSite(type);
        try {
            MethodHandle bootstrap = callBootstrap().asCollector(Object[].class, type.parameterCount());
            bootstrap = MethodHandles.insertArguments(bootstrap, 0, lookup, target, name, type);
            // explicitCastArguments adapts the Object-returning collector to the exact site type
            // that invokedynamic requires.
            bootstrap = MethodHandles.explicitCastArguments(bootstrap, type);
            target.setTarget(bootstrap);
        } catch (Exception error) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), error);
        }
        return target;
    }

    private static Object bootstrapSpread (
        MethodHandles.Lookup lookup,
        MutableCallSite inv,
        String invname, MethodType type,
        Object... args
    )
    {
        try {
            // the last argument carries the encoded member identifier
            MethodHandle target = resolveHandle(lookup,inv,invname,type,((Long) args[args.length-1]).longValue());
            inv.setTarget(MethodHandles.explicitCastArguments(target,type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch(Throwable problem) {
            // Exceptions thrown by the target propagate unchanged rather than wrapped, because
            // rethrow's generic cast is erased.
            throw rethrow(problem);
        }
    }

    /**
     * The unchecked cast lets any Throwable escape a method with no throws clause. The declared
     * return value is never produced.
     */
    private static final <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle resolveHandle (
            MethodHandles.Lookup lookup,
            MutableCallSite inv,
            String subtype,
            MethodType type,
            long identifier
    ) {
        Field field = null;
        Method method = null;
        try {
            MethodHandle target = null;
            // The first character of the call-site name selects the kind of member. g, L, ó and Q
            // resolve a field setter, getter, static getter and static setter. Õ and ð resolve
            // static and virtual methods, and any other character resolves a special call with the
            // owner as the caller class.
            switch (subtype.charAt(0)) {
                case ('g'):
                case ('L'):
                case ('ó'):
                case ('Q'):
                    field = resolveField(identifier);
                    final Class<?> owner = field.getDeclaringClass();
                    final String name = field.getName();
                    final Class<?> fieldType = field.getType();
                    switch (subtype.charAt(0)) {
                        case ('g'):
                            target = lookup.findSetter(owner, name, fieldType);
                            break;
                        case ('L'):
                            target = lookup.findGetter(owner, name, fieldType);
                            break;
                        case ('ó'):
                            target = lookup.findStaticGetter(owner, name, fieldType);
                            break;
                        case ('Q'):
                            target = lookup.findStaticSetter(owner, name, fieldType);
                            break;
                    }
                    break;

                default:
                    method = resolveMethod(identifier);
                    final Class<?> methodOwner = method.getDeclaringClass();
                    final String methodName = method.getName();
                    final MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                    switch (subtype.charAt(0)) {
                        case ('Õ'):
                            target = lookup.findStatic(methodOwner, methodName, methodType);
                            break;
                        case ('ð'):
                            target = lookup.findVirtual(methodOwner, methodName, methodType);
                            break;
                        default:
                            target = lookup.findSpecial(methodOwner, methodName, methodType, methodOwner);
                            break;
                    }
                    break;
            }
            // The site type carries the long identifier as its last parameter. Dropping it lets
            // the resolved handle ignore it while still matching the site's shape.
            return MethodHandles.dropArguments(target, type.parameterCount() - 1, long.class);
        }catch (Exception error) {
            // The error message records the exception class, the member reached so far (or null)
            // and the cause's text. An empty name fails at charAt and is reported the same way.
            throw new RuntimeException(
                    error.getClass().getName() +
                            " : " + (
                            field != null ? field.toString() : (
                                    method != null ? method.toString() : " null "
                            )
                    ) + " : " + error.toString()
            );
        }
    }


    private static Field resolveField (long id)
    {
        // Decodes the slot before reading it, so that symbolNames holds the entry text below.
        int destIndex = decodeIndex(id);
        Object refer = symbolCache[destIndex];
        if(refer instanceof String) {

            // entry layout: owner class, field name, field type, separated by char 8
            String arg = symbolNames[destIndex];
            int off0 = arg.indexOf(8);
            // Owner and type ids are base-36 numbers that are themselves resolved through
            // resolveClass.
            Class<?> owner = resolveClass(Long.parseLong(arg.substring(0,off0),36));
            off0++;
            int off1 = arg.indexOf(8,off0);
            String fieldName = arg.substring(off0,off1);
            off1++;
            Class<?> itemType = resolveClass(Long.parseLong(arg.substring(off1),36));

            // Searches the class's own fields first, then its interfaces depth-first, then repeats
            // for each superclass. Matching needs both the name and the exact type.
            Class<?> scan = owner;
            while(true) {
                Field top = findDeclaredField(scan,fieldName,itemType);
                if ( top != null ) {
                    symbolCache[destIndex] = top; return top;
                }

                Class<?>[] ifaces = scan.getInterfaces();
                if(ifaces != null) {
                    for (int i = 0; i < ifaces.length; i++) {
                        if ( (top = findFieldIn(ifaces[i],fieldName,itemType) ) != null) {
                            symbolCache[destIndex] = top; return top;
                        }
                    }
                }

                // The test comes after java.lang.Object's own fields have been checked, so failure
                // is reported only once the whole chain is exhausted.
                if ( scan.getName().equals("java.lang.Object") ) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("NoSuchFieldException in ").append(owner.getName()).append(' ')
                            .append(itemType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buf.toString());
                }
                scan = scan.getSuperclass();
                // A null superclass (for example on an interface) continues from the class
                // resolved from a fixed identifier rather than stopping.
                if (scan == null) scan = resolveClass(251087480315084L);
            }
        }

        return (Field) refer;
    }
    private static Field findDeclaredField(Class<?> owner,String fieldName,Class<?> itemType)
    {
        Field[] fields = owner.getDeclaredFields();
        for ( Field field : fields ) {
            // Type comparison is by identity, so a field declared with a subtype or supertype does
            // not match.
            if ( field.getName().equals(fieldName) ) if ( field.getType() == itemType ) return field;
        }
        return null;
    }

    private static Field findFieldIn (Class<?> check,String fieldName,Class<?> itemType)
    {
        Field field = findDeclaredField(check,fieldName,itemType);
        if(field != null) return field;

        Class<?>[] ifaces = check.getInterfaces();
        // Recurses through super-interfaces depth-first and returns the first match found.
        if(ifaces == null) return null; for (int i = 0;i < ifaces.length;i ++) {
            field = findFieldIn( ifaces[i],fieldName,itemType );
            if( field != null ) return field;
        }

        return null;
    }
    private static Class resolveClass (long identifier)
    {
        // A cached Class is returned directly. A String slot is loaded by name with Class.forName
        // and replaces the slot, so each name is loaded once.
        int destIndex = decodeIndex(identifier); Object refer = symbolCache[destIndex];
        try {
            if(refer instanceof String) {
                Class<?> dest = Class.forName(symbolNames[destIndex]);
                symbolCache[destIndex] = dest; return dest;
            }
        }catch(Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class<?>) refer;
    }

    private static Method resolveMethod (long identifier)
    {
        int destIndex = decodeIndex(identifier);
        Object refer = symbolCache[destIndex];
        if(refer instanceof String) {

            // entry layout: owner class, method name, parameter types, return type, separated by char 8
            String arg = symbolNames[destIndex];
            int off0 = arg.indexOf(8);
            Class<?> owner = resolveClass(Long.parseLong(arg.substring(0,off0),36));
            off0++;
            int off1 = arg.indexOf(8,off0);
            String methodName = arg.substring(off0,off1);

            // Counts the type segments after the name. Each segment, including the last, must end
            // with separator char 8. For two parameters and a return type, typeCount is 3 and
            // paramCount is 2.
            int typeCount = -1;
            int off2 = off1;
            do {
                typeCount++;
                off2++;
            } while((off2 = arg.indexOf(8,off2)) > -1);

            int paramCount = typeCount - 1;
            Class<?>[] params = new Class<?>[paramCount];
            Class<?> returnType = null;

            int start = off1 + 1;
            // Every resolved type overwrites returnType, so the last segment becomes the return
            // type and the earlier ones fill params.
            for(int i = 0;i < typeCount;i ++) {
                int end = arg.indexOf(8,start);
                Class<?> discovery = resolveClass(Long.parseLong(arg.substring(start,end),36));
                returnType = discovery;
                if ( i < paramCount ) params[i] = discovery;
                start = end + 1;
            }

            // The first pass checks declared methods up the superclass chain as far as
            // java.lang.Object. If a null superclass is hit, it resolves the fixed class and ends
            // the pass.
            Class<?> scan = owner;
            while(true) {
                Method top = findDeclaredMethod(scan,methodName,returnType,paramCount,params);
                if ( top != null ) {
                    symbolCache[destIndex] = top; return top;
                }
                if ( scan.getName().equals("java.lang.Object") ) {
                    break;
                }
                if ( (scan = scan.getSuperclass()) == null ) {
                    resolveClass(251087480315084L);
                    break;
                }
            }

            // The second pass searches the interfaces of each class in the same chain, which finds
            // methods declared only on interfaces.
            scan = owner;
            while(true) {
                Class<?>[] ifaces;
                if ( (ifaces = scan.getInterfaces())!= null ) {
                    for (int i = 0;i < ifaces.length;i ++) {
                        Method top = findMethodIn(ifaces[i],methodName,returnType,paramCount,params);
                        if ( top != null ) {
                            symbolCache[destIndex] = top; return top;
                        }
                    }
                }
                if ( scan.getName().equals("java.lang.Object") ) {
                    break;
                }
                if ( (scan = scan.getSuperclass()) == null ) {
                    scan = resolveClass(251087480315084L);
                }
            }

            // Reached only when neither pass matched; the message lists the owner, return type,
            // name and parameter types.
            StringBuffer buf = new StringBuffer();
            buf.append("NoSuchMethodException in ").append(owner.getName())
                    .append(' ').append(returnType.getName()).append(' ').append(methodName)
                    .append('(');
            int i = 0;
            while (i < paramCount) {
                buf.append(params[i].getName());
                if (++ i < paramCount) buf.append(", ");
            }
            buf.append(')');
            throw new RuntimeException(buf.toString());
        }
        return (Method) refer;
    }

    private static Method findDeclaredMethod(Class<?> owner,String methodName,Class<?> returnType,int paramCount,Class<?>[] params)
    {
        Method[] methods = owner.getDeclaredMethods();
        Method matchingName = null;
        // The labeled continue abandons the current candidate on the first differing parameter.
        // Return and parameter types must match by identity.
        I: for ( Method method : methods ) {
            if ( method.getName().equals(methodName) ) {
                if ( method.getReturnType() == returnType ) {
                    matchingName = method;
                    Class<?> arr[] = method.getParameterTypes();
                    if ( arr.length == paramCount ) {
                        for ( int i = 0;i < paramCount;i ++ ) {
                            if ( arr[i] != params[i] ) continue I;
                        }
                        return matchingName;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodIn (Class<?> check, String methodName, Class<?> returnType, int paramCount, Class<?>[] params)
    {
        Method field = findDeclaredMethod(check,methodName,returnType,paramCount,params);
        if(field != null) return field;

        Class<?>[] ifaces = check.getInterfaces();
        if(ifaces == null) return null; for (int i = 0;i < ifaces.length;i ++) {
            if ((field = findMethodIn(ifaces[i],methodName,
                    returnType,paramCount,params)) != null) return field;
        }

        return null;
    }

    // decodes the symbol table entry addressed by the signature once and returns its index
    private static int decodeIndex (long signature) {
        // The top bits of the signature select the slot. The work below happens only on the first
        // call for a slot that still holds a String.
        int index = (int) (signature >>> 46);

        if(symbolNames[index] != null) {
            return index;
        }
        Object encoded = symbolCache[index];
        if(!(encoded instanceof String)) {
            return index;
        }
        int offset;
        // Six bits of the signature pick an offset from a fixed 64-entry table; the last case is
        // the default.
        switch((int) (signature >>> 42 & 0x3fL)) {
            case 0: offset = 24; break;
            case 1: offset = 13; break;
            case 2: offset = 15; break;
            case 3: offset = 4; break;
            case 4: offset = 7; break;
            case 5: offset = 58; break;
            case 6: offset = 25; break;
            case 7: offset = 27; break;
            case 8: offset = 48; break;
            case 9: offset = 63; break;
            case 10: offset = 11; break;
            case 11: offset = 38; break;
            case 12: offset = 41; break;
            case 13: offset = 54; break;
            case 14: offset = 43; break;
            case 15: offset = 62; break;
            case 16: offset = 55; break;
            case 17: offset = 51; break;
            case 18: offset = 50; break;
            case 19: offset = 39; break;
            case 20: offset = 1; break;
            case 21: offset = 30; break;
            case 22: offset = 49; break;
            case 23: offset = 22; break;
            case 24: offset = 28; break;
            case 25: offset = 31; break;
            case 26: offset = 20; break;
            case 27: offset = 14; break;
            case 28: offset = 9; break;
            case 29: offset = 19; break;
            case 30: offset = 57; break;
            case 31: offset = 10; break;
            case 32: offset = 29; break;
            case 33: offset = 60; break;
            case 34: offset = 61; break;
            case 35: offset = 16; break;
            case 36: offset = 56; break;
            case 37: offset = 0; break;
            case 38: offset = 34; break;
            case 39: offset = 26; break;
            case 40: offset = 45; break;
            case 41: offset = 33; break;
            case 42: offset = 47; break;
            case 43: offset = 23; break;
            case 44: offset = 32; break;
            case 45: offset = 40; break;
            case 46: offset = 17; break;
            case 47: offset = 35; break;
            case 48: offset = 2; break;
            case 49: offset = 3; break;
            case 50: offset = 8; break;
            case 51: offset = 5; break;
            case 52: offset = 46; break;
            case 53: offset = 21; break;
            case 54: offset = 6; break;
            case 55: offset = 52; break;
            case 56: offset = 37; break;
            case 57: offset = 12; break;
            case 58: offset = 36; break;
            case 59: offset = 42; break;
            case 60: offset = 18; break;
            case 61: offset = 53; break;
            case 62: offset = 59; break;
            default: offset = 44; break;
        }
        final int[] data = new int[6];
        for ( int i = 0; i < 6; i ++ ) {
            // Takes six 7-bit groups from the low 42 bits, highest group first, minus the offset,
            // wrapped into 0 to 127. Example: a group of 5 with offset 24 gives -19, and adding
            // 128 makes 109.
            int res = (int) (signature >>> 7 * ( 5 - i ) & 0x7fL) - offset;
            if(res < 0)
                res += 128;
            data[i] = res;
        }
        char dest[] = ((String)encoded).toCharArray();
        // XORs each character with the six values in turn, repeating them cyclically. A zero value
        // stops the pass, leaving the remaining characters as they are.
        for (int i = 0;i < dest.length; i++) {
            int v = data[i % data.length];
            if(v == 0) {
                break;
            }
            dest[i] ^= v;
        }
        symbolNames[index] = new String(dest); return index;
    }

    /**
     * Returns its argument unchanged.
     */
    private static GameException unwrapError(GameException err)
    {
        return err;
    }


    private static String loadText(int offset, long signature) {
        // Cell 0 holds the call site, built once from the string bootstrap. A linkage failure is
        // kept and rethrown on every later call.
        LinkCache linked = LinkCache.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCache.keep(0, LinkCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = LinkCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the (int, long) String shape, which the String cast and the
            // argument types supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, signature);
        } catch (Throwable ex) {
            throw LinkCache.<RuntimeException>pass(ex);
        }
    }
    private static MethodHandle stringBootstrap() {
        // Cell 1 holds the bootstrap handle shared by both text loaders.
        LinkCache linked = LinkCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCache.keep(1, MethodHandles.lookup().findStatic(ProgressAnimator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCache.keep(1, null, LinkCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class, String.class, MethodType.class
        };
        // Standard bootstrap shape: lookup, name and requested type, returning a CallSite.
        return MethodType.methodType(CallSite.class, parameters);
    }
    private static MethodType stringType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

        private static String loadText2(int offset, long signature) {
            // Same as loadText but cached in cell 2, so each loader has its own call site.
            LinkCache linked = LinkCache.cells.get(2);
            if (linked == null) {
                try {
                    linked = LinkCache.keep(2, LinkCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringType()), null);
                } catch (LinkageError error) {
                    linked = LinkCache.keep(2, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, signature);
            } catch (Throwable ex) {
                throw LinkCache.<RuntimeException>pass(ex);
            }
        }


    /**
     * Holds at most one linked result or linkage error per cell; cells 0 to 3 serve the text
     * loaders, the string bootstrap and the member bootstrap.
     */
    private static final class LinkCache {

        static final AtomicReferenceArray<LinkCache> cells =
                new AtomicReferenceArray<>(4);


        final Object value;
        final LinkageError error;

        private LinkCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }


        static LinkCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored. A thread that loses a race gets the
            // winner's entry back, so all callers share one result.
            cells.compareAndSet(cell, null, new LinkCache(value, error));
            return cells.get(cell);
        }


        Object get() {
            if (error != null) {
                // A stored error is thrown on every access, so a cell that failed to link stays
                // failed.
                throw error;
            }
            return value;
        }


        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The made object is accepted only if it is a CallSite whose target type equals
                // the requested type, arguments[2]. Other results raise ClassCastException or
                // WrongMethodTypeException, which the catch below wraps in BootstrapMethodError.
                if (made instanceof CallSite && ((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                }
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }


        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first. Its result
                // is then cast to the class given in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }


        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already in the cause chain is returned as-is. Otherwise the exception
            // is mapped to the matching LinkageError subtype, falling back to
            // IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                converted = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(cause.getMessage());
            }
            converted.initCause(cause.getCause() == null ? cause : cause.getCause());
            return converted;
        }


        /**
         * Unchecked rethrow, as in rethrow above: callers write throw pass(ex) so the compiler
         * sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }
}
