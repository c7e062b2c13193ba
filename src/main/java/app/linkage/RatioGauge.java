/*
 * Shows two integer counts as a split bar whose filled share is the left count's part of their
 * sum, with a signed difference label between the two count labels. setValues stores both counts,
 * writes the three label texts, computes diff and hands the share as a percent to setClampedValue
 * on the slider base. render then draws the track, the fill sized by the inherited
 * getFilledLength, a divider and the labels, all with the colours chosen by inverted. The
 * remaining static members link call sites at run time: a long key selects a slot in the entries
 * and descriptors tables, that slot is turned into a reflected Field or Method, a method handle is
 * built for it, and one-time results are kept in CallLinkage cells.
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

import org.lwjgl.opengl.GL11;

public class RatioGauge extends SliderWidget
{
    /**
     * Readable descriptor text per entry slot; a null slot means decodeEntry has not yet produced
     * it, and once set it is never rewritten.
     */
    private static final String[] descriptors;
    /**
     * Five slots that each hold either a String, meaning not yet resolved, or the Class, Method or
     * Field it resolved to; the resolvers overwrite the String in place, so later lookups with a
     * key for the same slot return the cached object.
     */
    private static final Object[] entries = new Object[5];
    private int left;
    private int right;
    /**
     * Signed lead fixed when setValues last ran: left minus right, or right minus left when
     * inverted is set.
     */
    private int diff;
    private final TextElement leftLabel;
    private final TextElement diffLabel;
    private final TextElement rightLabel;
    /**
     * Read by setValues for the sign of diff and by render for every colour choice; changing it
     * does not recompute diff until the next setValues call.
     */
    private boolean inverted;
    private Color posColor;
    private Color negColor;
    
    public void setPosColor(final Color posColor) {
        this.posColor = posColor;
    }
    
    public boolean isInverted() {
        return this.inverted;
    }
    
    public Color getPosColor() {
        return this.posColor;
    }
    
    /**
     * Passes 100.0, 0.0 and three nulls to the slider base, sets the default colours and enables
     * the widget.
     */
    public RatioGauge() {
        super(100.0, 0.0, null, null, null);
        this.posColor = new Color(101, 194, 152);
        this.negColor = new Color(208, 32, 38);
        this.setEnabled(true);
        this.leftLabel = new TextElement("", Alignment.TWO, 0.6);
        this.diffLabel = new TextElement("", Alignment.ONE, 0.6);
        this.rightLabel = new TextElement("", Alignment.ZERO, 0.6);
        // Must come after the three labels are built, because setValues writes their text; with
        // both counts zero the slider starts at the even 50 percent value.
        this.setValues(0, 0);
    }
    
    public void setNegColor(final Color negColor) {
        this.negColor = negColor;
    }
    
    public Color getNegColor() {
        return this.negColor;
    }
    
    public int getLeft() {
        return this.left;
    }
    
    public int getRight() {
        return this.right;
    }
    
    public void setInverted(final boolean inverted) {
        this.inverted = inverted;
    }
    
    public int getDiff() {
        return this.diff;
    }
    
    /**
     * Example: left 3 and right 1 give diff 2, total 4 and percent 75; with inverted set the same
     * counts give diff -2 and still percent 75, since the share always follows the left count.
     */
    public void setValues(final int left, final int right) {
        this.left = left;
        this.leftLabel.setText(this.left + "");
        this.right = right;
        this.rightLabel.setText(this.right + "");
        // Runs after both counts are stored, so it always uses the new pair.
        this.diff = (this.inverted ? (this.right - this.left) : (this.left - this.right));
        this.diffLabel.setText(this.diff + "");
        // Only a positive lead gets the string returned by callSite prepended; zero keeps the
        // plain text, and a negative lead shows its own minus sign from the int.
        if (this.diff > 0) {
            this.diffLabel.setText(callSite(3151, 284780355555130L) + this.diff);
        }
        // Summed as a double so the division below yields a fraction instead of integer division;
        // left 1 and right 2 give 100 * (1 / 3.0), about 33.3.
        final double total = (double)(this.left + this.right);
        double percent;
        // A zero total, from two zeros or from opposite counts such as 5 and -5, would otherwise
        // divide by zero and give NaN or an infinity, so the bar is centred instead.
        if (total == 0.0) {
            percent = 50.0;
        }
        else {
            // A negative total uses the right count instead: left -1 and right -3 give total -4
            // and percent 100 * (-3 / -4) = 75. Mixed signs can leave the range, e.g. left 5 and
            // right -1 give 125.
            percent = 100.0 * (((total > 0.0) ? left : right) / total);
        }
        this.setClampedValue(percent);
    }
    
    /**
     * Draws nothing unless isLocked() is true, delegated is false and showTrack is true; otherwise
     * it draws border, background, track, fill, marker, divider and the three labels, then
     * restores blending.
     */
    @Override
    public void render(final boolean flag) {
        try {
            if (!this.isLocked()) {
                return;
            }
            if (delegated) {
                return;
            }
            if (!this.showTrack) {
                return;
            }
            // GL_BLEND (3042) state is remembered so blending is switched off again at the end
            // only when it was off on entry.
            final boolean enabled = GL11.glIsEnabled(3042);
            if (!enabled) {
                GL11.glEnable(3042);
            }
            // GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA (770, 771) give ordinary alpha blending;
            // GL_TEXTURE_2D (3553) is turned off so the quads are drawn as flat colour.
            GL11.glBlendFunc(770, 771);
            GL11.glDisable(3553);
            // Each drawQuadWithColor call takes a colour and four corner points; the border
            // extends 2 units past both sides and is skipped when no border colour is set.
            if (this.getBorderColor() != null) {
                GlDraw.drawQuadWithColor(this.getBorderColor(), this.getX() - 2.0, this.getY() + this.getHeight(), this.getX() + this.getWidth() + 2.0, this.getY() + this.getHeight(), this.getX() + this.getWidth() + 2.0, this.getY(), this.getX() - 2.0, this.getY());
            }
            // Background sits half a unit inside the widget edges, from 7.5 below the top to just
            // above the track bottom.
            GlDraw.drawQuadWithColor(backgroundColor, this.getX() + 0.5, this.getY() + this.getTrackLength() + this.getRatio() + this.getRatio() - 2.0 - 0.5, this.getX() + this.getWidth() - 0.25, this.getY() + this.getTrackLength() + this.getRatio() + this.getRatio() - 2.0 - 0.5, this.getX() + this.getWidth() - 0.25, this.getY() + 7.0 + 0.5, this.getX() + 0.5, this.getY() + 7.0 + 0.5);
            // Full track in the right side's colour (negColor normally, posColor when inverted);
            // the next quad paints over its left part.
            GlDraw.drawQuadWithColor(this.inverted ? this.posColor : this.negColor, this.getX() + this.getRatio(), this.getY() + this.getRatio() + this.getTrackLength() - 2.0, this.getX() + this.getWidth() - this.getRatio(), this.getY() + this.getRatio() + this.getTrackLength() - 2.0, this.getX() + this.getWidth() - this.getRatio(), this.getY() + this.getRatio() + 7.0, this.getX() + this.getRatio(), this.getY() + this.getRatio() + 7.0);
            // Filled part from the left inset to getFilledLength, in the left side's colour, so
            // whatever stays visible of the previous quad is the right side's share.
            GlDraw.drawQuadWithColor(this.inverted ? this.negColor : this.posColor, this.getX() + this.getRatio(), this.getY() + this.getRatio() + this.getTrackLength() - 2.0, this.getX() + this.getFilledLength() - this.getRatio(), this.getY() + this.getRatio() + this.getTrackLength() - 2.0, this.getX() + this.getFilledLength() - this.getRatio(), this.getY() + this.getRatio() + 7.0, this.getX() + this.getRatio(), this.getY() + this.getRatio() + 7.0);
            // A 0.75-wide marker (from -2.25 to -1.5) at the end of the fill, drawn only when the
            // counts differ; three darker() calls deepen the fill colour.
            if (this.getDiff() != 0) {
                GlDraw.drawQuadWithColor((this.inverted ? this.negColor : this.posColor).darker().darker().darker(), this.getX() + this.getFilledLength() + this.getRatio() - 2.25, this.getY() + this.getRatio() + this.getTrackLength() - 2.0, this.getX() + this.getFilledLength() + this.getRatio() - 1.5, this.getY() + this.getRatio() + this.getTrackLength() - 2.0, this.getX() + this.getFilledLength() + this.getRatio() - 1.5, this.getY() + this.getRatio() + 7.0, this.getX() + this.getFilledLength() + this.getRatio() - 2.25, this.getY() + this.getRatio() + 7.0);
            }
            // Centre offset used for the divider and the outer labels; a width of 100 gives center
            // 51, so the divider spans x + ratio + 48.5 to x + ratio + 49.5.
            final double center = this.getWidth() / 2.0 + 1.0;
            GlDraw.drawQuadWithColor(RatioGauge.dividerColor, this.getX() + center + this.getRatio() - 0.5 - 2.0, this.getY() + this.getRatio() + this.getTrackLength() - 2.0 + 1.5, this.getX() + center + this.getRatio() + 0.5 - 2.0, this.getY() + this.getRatio() + this.getTrackLength() - 2.0 + 1.5, this.getX() + center + this.getRatio() + 0.5 - 2.0, this.getY() + this.getRatio() + 7.0 - 1.5, this.getX() + center + this.getRatio() - 0.5 - 2.0, this.getY() + this.getRatio() + 7.0 - 1.5);
            // Texturing is switched back on before the labels, restoring the state turned off for
            // the flat quads.
            GL11.glEnable(3553);
            // The left count is placed 16 units left of the centre, the right count 3 units right
            // of it, and the difference near the widget's left edge.
            this.leftLabel.setWidth(10.0);
            this.leftLabel.setHeight(10.0);
            this.leftLabel.setX(this.getX() + center - 16.0);
            this.leftLabel.setY(this.getY() - 1.0);
            this.leftLabel.render(false);
            this.diffLabel.setWidth(10.0);
            this.diffLabel.setHeight(10.0);
            this.diffLabel.setX(this.getX() - 3.0);
            this.diffLabel.setY(this.getY() - 1.0);
            this.diffLabel.render(false);
            // The difference label takes the colour of the leading side, with inverted swapping
            // the two colours; equal counts give white.
            if (this.getLeft() > this.getRight()) {
                this.diffLabel.setColor(this.inverted ? this.negColor : this.posColor);
            }
            else if (this.getRight() > this.getLeft()) {
                this.diffLabel.setColor(this.inverted ? this.posColor : this.negColor);
            }
            else {
                this.diffLabel.setColor(Color.WHITE);
            }
            this.rightLabel.setWidth(10.0);
            this.rightLabel.setHeight(10.0);
            this.rightLabel.setX(this.getX() + center + 3.0);
            this.rightLabel.setY(this.getY() - 1.0);
            this.rightLabel.render(false);
            // Turns blending off only if it was off when render began.
            if (!enabled) {
                GL11.glDisable(3042);
            }
        }
        catch (GameException ex) {
            // toThrowable hands back the same object, so the GameException is thrown again
            // unchanged.
            throw toThrowable(ex);
        }
    }
    
    /**
     * Creates a MutableCallSite of the requested type whose first target collects every argument
     * into an Object[] and calls the dispatch handle with the lookup, the site itself, the name
     * and the type bound in front; dispatch later replaces that target with a direct one.
     */
    private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // explicitCastArguments adapts the collector's Object return and Object parameters to
            // the exact site type, so callers can invoke it with primitives.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(dispatchHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s, methodType }), methodType));
            return mutableCallSite;
        }
        catch (Exception ex) {
            // Any failure while building the first target is reported with the call name and type.
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), ex);
        }
    }
    
    /**
     * Returns its argument unchanged, which lets render write throw in front of the call.
     */
    private static GameException toThrowable(final GameException ex) {
        return ex;
    }
    
    // The first character of the call name selects the kind of member handle to build.
    private static MethodHandle createHandle(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final long key) {
        // Field kinds are the micro sign for an instance getter, g for an instance setter, p for a
        // static getter and Q for a static setter; among methods T gives a virtual handle, L a
        // static one and any other character a special handle whose caller is the declaring class
        // itself.
        final char kind = s.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind == '\u00b5' || kind == 'g' || kind == 'p' || kind == 'Q') {
                // resolveField and resolveMethod cache their result in entries, so building a
                // second handle for the same slot skips the search.
                field = resolveField(key);
                final Class<?> declaringClass = field.getDeclaringClass();
                final String name = field.getName();
                final Class<?> type = field.getType();
                if (kind == '\u00b5') {
                    handle = lookup.findGetter(declaringClass, name, type);
                }
                else if (kind == 'g') {
                    handle = lookup.findSetter(declaringClass, name, type);
                }
                else if (kind == 'p') {
                    handle = lookup.findStaticGetter(declaringClass, name, type);
                }
                else {
                    handle = lookup.findStaticSetter(declaringClass, name, type);
                }
            }
            else {
                method = resolveMethod(key);
                final Class<?> declaringClass2 = method.getDeclaringClass();
                final String name2 = method.getName();
                final MethodType methodType2 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'T') {
                    handle = lookup.findVirtual(declaringClass2, name2, methodType2);
                }
                else if (kind == 'L') {
                    handle = lookup.findStatic(declaringClass2, name2, methodType2);
                }
                else {
                    handle = lookup.findSpecial(declaringClass2, name2, methodType2, declaringClass2);
                }
            }
            // The key arrives as the last argument, so a long parameter is inserted at the final
            // position and ignored; for a site type (int, long)String the member handle gains a
            // long at index 1.
            return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, Long.TYPE);
        }
        catch (Exception ex) {
            // The message names the exception class and the member, or " null " when the failure
            // came before a member was found.
            final StringBuilder builder = new StringBuilder().append(ex.getClass().getName()).append(" : ");
            String member;
            if (field != null) {
                member = field.toString();
            }
            else if (method != null) {
                member = method.toString();
            }
            else {
                member = " null ";
            }
            throw new RuntimeException(builder.append(member).append(" : ").append(ex.toString()).toString());
        }
    }
    
    /**
     * Runs on the first call through a site made by bootstrap: reads the key from the last
     * argument, builds the member handle, relinks the site so later calls go straight to that
     * handle, and completes this first call itself.
     */
    private static Object dispatch(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final MethodType methodType, final Object[] arguments) {
        try {
            final MethodHandle handle = createHandle(lookup, mutableCallSite, s, methodType, ((Long)arguments[arguments.length - 1]).longValue());
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(handle, methodType));
            // The arguments, key included, are spread into the unconverted handle, whose trailing
            // long slot accepts the boxed key; bootstrap's cast turns the Object result back into
            // the site's return type.
            return (Object)handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        }
        catch (Throwable t) {
            // rethrowChecked throws the original Throwable without wrapping; its RuntimeException
            // return type exists only so this line can use throw.
            throw rethrowChecked(t);
        }
    }
    
    /**
     * Cell 0 holds the handle for a static method of this class with dispatchType's signature; a
     * lookup failure is stored as a LinkageError, so every later call fails with that same error.
     */
    private static MethodHandle dispatchHandle() {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, MethodHandles.lookup().findStatic(RatioGauge.class, "", dispatchType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = CallLinkage.keep(0, null, CallLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(0, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * Must match the parameters of dispatch exactly, since findStatic compares the full type.
     */
    private static MethodType dispatchType() {
        final Class<?>[] array = { MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(Object.class, array);
    }
    
    /**
     * Cell 1 holds a CallSite of type (int, long)String built once through bootstrapHandle; every
     * call invokes the site's current target, so the first goes through dispatch and later ones
     * reach the relinked handle directly.
     */
    private static String callSite(final int id, final long key) {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(1, null, linkageError);
            }
        }
        try {
            // invokeExact needs the String cast and the int and long argument types to equal
            // callSiteType, or it throws WrongMethodTypeException.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            // Rethrows any Throwable from the target as is, checked ones included.
            throw CallLinkage.pass(t);
        }
    }
    
    /**
     * Cell 2 caches the handle to bootstrap with the same keep-first and stored-error pattern as
     * dispatchHandle.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, MethodHandles.lookup().findStatic(RatioGauge.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = CallLinkage.keep(2, null, CallLinkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    /**
     * Matches bootstrap's signature: Lookup, name and type in, CallSite out.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] array = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, array);
    }
    
    /**
     * The site type used by callSite and checked by CallLinkage.site.
     */
    private static MethodType callSiteType() {
        final Class<?>[] array = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, array);
    }
    
    /**
     * decodeEntry makes sure the slot's descriptor is readable; the first lookup loads that name
     * with Class.forName and caches the Class, and later lookups return the cache.
     */
    private static Class resolveClass(final long key) {
        final int index = decodeEntry(key);
        final Object entry = entries[index];
        Class type;
        try {
            if (entry instanceof String) {
                // Slot 1 already holds int.class, so its preset descriptor never reaches
                // Class.forName.
                type = Class.forName(descriptors[index]);
                entries[index] = type;
                return type;
            }
        }
        catch (Exception e) {
            // A load failure is rethrown keeping only the original exception's text.
            throw new RuntimeException(e.toString());
        }
        // A non-String entry is returned as a Class; a Method or Field cached in that slot would
        // throw ClassCastException here.
        type = (Class)entry;
        return type;
    }
    
    // Descriptor layout: owner, name, then parameter types and the return type, separated by '\b'.
    private static Method resolveMethod(final long key) {
        final int index = decodeEntry(key);
        final Object entry = entries[index];
        if (entry instanceof String) {
            final String descriptor = descriptors[index];
            // Separators are character 8, the '\b'; each part before one is a base-36 key, so "1a"
            // becomes 1 * 36 + 10 = 46 and is resolved through resolveClass.
            final int ownerEnd = descriptor.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = descriptor.indexOf(8, nameStart);
            final String name = descriptor.substring(nameStart, nameEnd);
            // Counts the separators after the name, which equals the number of type keys because
            // each type key ends with one; "o\bn\ba\bb\br\b" gives typeCount 3 and parameterCount
            // 2.
            int typeCount = -1;
            int position = nameEnd;
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf(8, position)) > -1);
            final int parameterCount = typeCount - 1;
            final Class[] parameterTypes = new Class[parameterCount];
            Class returnType = null;
            int start = nameEnd + 1;
            // The last type parsed is left in returnType; the ones before it fill parameterTypes
            // in order.
            for (int i = 0; i < typeCount; ++i) {
                final int end = descriptor.indexOf(8, start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }
                start = end + 1;
            }
            // First pass: methods declared on the owner and then on each superclass, stopping
            // after java.lang.Object; the first exact match is cached.
            Class current = owner;
            while (true) {
                final Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    entries[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(261610081278636L);
                    break;
                }
            }
            // Second pass: the interfaces of the owner and of each superclass in turn, each
            // searched depth first through findInterfaceMethod.
            Class searched = owner;
            while (true) {
                final Class[] interfaces;
                if ((interfaces = searched.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Method method = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            entries[index] = method;
                            return method;
                        }
                    }
                }
                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(261610081278636L);
                }
            }
            // Failure message lists owner, return type, name and parameter types, comma separated.
            final StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < parameterCount; ++i) {
                sb.append(parameterTypes[i].getName());
                if (i + 1 < parameterCount) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        // Already resolved slots return the cached Method without touching the descriptor.
        return (Method)entry;
    }
    
    /**
     * Matches by name, identical return type and identical parameter types compared with ==, so a
     * subtype never matches; the first hit in getDeclaredMethods order wins.
     */
    private static Method findDeclaredMethod(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        for (final Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                final Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (declaredTypes[i] != parameterTypes[i]) {
                            break;
                        }
                        ++i;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Searches the interface's own declared methods first, then each superinterface recursively in
     * declaration order, returning the first match.
     */
    private static Method findInterfaceMethod(final Class clazz, final String name, final Class returnType, final int parameterCount, final Class[] parameterTypes) {
        final Method method = findDeclaredMethod(clazz, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Method found = findInterfaceMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    
    // Descriptor layout: owner, name and field type, separated by '\b'.
    private static Field resolveField(final long key) {
        // Same slot caching as resolveMethod: only a String entry triggers the search.
        final int index = decodeEntry(key);
        final Object entry = entries[index];
        if (entry instanceof String) {
            final String descriptor = descriptors[index];
            final int ownerEnd = descriptor.indexOf(8);
            final Class owner = resolveClass(Long.parseLong(descriptor.substring(0, ownerEnd), 36));
            final int nameStart = ownerEnd + 1;
            final int nameEnd = descriptor.indexOf(8, nameStart);
            final String name = descriptor.substring(nameStart, nameEnd);
            // The field type key is everything after the name, with no trailing separator, unlike
            // method descriptors.
            final Class type = resolveClass(Long.parseLong(descriptor.substring(nameEnd + 1), 36));
            Class clazz = owner;
            // At each level the class's own fields are checked first, then its interfaces
            // recursively, then the walk moves to the superclass.
            while (true) {
                final Field field = findDeclaredField(clazz, name, type);
                if (field != null) {
                    entries[index] = field;
                    return field;
                }
                final Class[] interfaces;
                if ((interfaces = clazz.getInterfaces()) != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        final Field found = findInterfaceField(interfaces[i], name, type);
                        if (found != null) {
                            entries[index] = found;
                            return found;
                        }
                    }
                }
                // Reaching java.lang.Object without a match ends the search with an error naming
                // owner, type and field name.
                if (clazz.getName().equals("java.lang.Object")) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(type.getName()).append(' ').append(name);
                    throw new RuntimeException(sb.toString());
                }
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    // A class with no superclass continues from the class resolved through the
                    // fixed key.
                    clazz = resolveClass(261610081278636L);
                }
            }
        }
        return (Field)entry;
    }
    
    /**
     * Requires an equal name and an identical type; the first declared match wins.
     */
    private static Field findDeclaredField(final Class clazz, final String name, final Class type) {
        for (final Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }
        return null;
    }
    
    /**
     * Depth-first search of an interface and its superinterfaces for a field with the given name
     * and type.
     */
    private static Field findInterfaceField(final Class clazz, final String name, final Class type) {
        final Field field = findDeclaredField(clazz, name, type);
        if (field != null) {
            return field;
        }
        final Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                final Field found = findInterfaceField(interfaces[i], name, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    
    /**
     * The cast to T is erased, so the original Throwable is thrown unchanged and checked
     * exceptions escape without being declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowChecked(final Throwable t) throws T {
        throw (T)t;
    }
    
    // Decodes the encoded descriptor of an entry once and caches the result.
    private static int decodeEntry(final long key) {
        // Bits 46 and up give the slot index, so only keys whose top bits give 0 to 4 are valid;
        // larger values throw ArrayIndexOutOfBoundsException.
        final int index = (int)(key >>> 46);
        // Decoding happens at most once per slot; slots already holding a resolved object are
        // skipped as well.
        if (descriptors[index] != null) {
            return index;
        }
        final Object entry = entries[index];
        if (!(entry instanceof String)) {
            return index;
        }
        int offset;
        // Bits 42 to 47 choose one of 64 offsets from this fixed table, with 63 falling to the
        // default.
        switch ((int)(key >>> 42 & 0x3FL)) {
            case 0: {
                offset = 51;
                break;
            }
            case 1: {
                offset = 55;
                break;
            }
            case 2: {
                offset = 16;
                break;
            }
            case 3: {
                offset = 63;
                break;
            }
            case 4: {
                offset = 59;
                break;
            }
            case 5: {
                offset = 19;
                break;
            }
            case 6: {
                offset = 48;
                break;
            }
            case 7: {
                offset = 38;
                break;
            }
            case 8: {
                offset = 9;
                break;
            }
            case 9: {
                offset = 22;
                break;
            }
            case 10: {
                offset = 0;
                break;
            }
            case 11: {
                offset = 30;
                break;
            }
            case 12: {
                offset = 47;
                break;
            }
            case 13: {
                offset = 34;
                break;
            }
            case 14: {
                offset = 25;
                break;
            }
            case 15: {
                offset = 20;
                break;
            }
            case 16: {
                offset = 46;
                break;
            }
            case 17: {
                offset = 57;
                break;
            }
            case 18: {
                offset = 24;
                break;
            }
            case 19: {
                offset = 5;
                break;
            }
            case 20: {
                offset = 6;
                break;
            }
            case 21: {
                offset = 7;
                break;
            }
            case 22: {
                offset = 33;
                break;
            }
            case 23: {
                offset = 29;
                break;
            }
            case 24: {
                offset = 37;
                break;
            }
            case 25: {
                offset = 3;
                break;
            }
            case 26: {
                offset = 21;
                break;
            }
            case 27: {
                offset = 62;
                break;
            }
            case 28: {
                offset = 56;
                break;
            }
            case 29: {
                offset = 41;
                break;
            }
            case 30: {
                offset = 36;
                break;
            }
            case 31: {
                offset = 44;
                break;
            }
            case 32: {
                offset = 14;
                break;
            }
            case 33: {
                offset = 58;
                break;
            }
            case 34: {
                offset = 12;
                break;
            }
            case 35: {
                offset = 11;
                break;
            }
            case 36: {
                offset = 61;
                break;
            }
            case 37: {
                offset = 27;
                break;
            }
            case 38: {
                offset = 53;
                break;
            }
            case 39: {
                offset = 43;
                break;
            }
            case 40: {
                offset = 2;
                break;
            }
            case 41: {
                offset = 17;
                break;
            }
            case 42: {
                offset = 42;
                break;
            }
            case 43: {
                offset = 8;
                break;
            }
            case 44: {
                offset = 15;
                break;
            }
            case 45: {
                offset = 10;
                break;
            }
            case 46: {
                offset = 45;
                break;
            }
            case 47: {
                offset = 23;
                break;
            }
            case 48: {
                offset = 35;
                break;
            }
            case 49: {
                offset = 13;
                break;
            }
            case 50: {
                offset = 18;
                break;
            }
            case 51: {
                offset = 60;
                break;
            }
            case 52: {
                offset = 49;
                break;
            }
            case 53: {
                offset = 26;
                break;
            }
            case 54: {
                offset = 1;
                break;
            }
            case 55: {
                offset = 4;
                break;
            }
            case 56: {
                offset = 32;
                break;
            }
            case 57: {
                offset = 31;
                break;
            }
            case 58: {
                offset = 40;
                break;
            }
            case 59: {
                offset = 50;
                break;
            }
            case 60: {
                offset = 54;
                break;
            }
            case 61: {
                offset = 52;
                break;
            }
            case 62: {
                offset = 39;
                break;
            }
            default: {
                offset = 28;
                break;
            }
        }
        // Six 7-bit groups from the low 42 bits, the first from bits 35 to 41; each minus the
        // offset is wrapped into 0 to 127, so a group of 10 with offset 51 gives -41 + 128 = 87.
        final int[] masks = new int[6];
        for (int i = 0; i < 6; ++i) {
            final int mask = (int)(key >>> 7 * (5 - i) & 0x7FL) - offset;
            masks[i] = ((mask < 0) ? (mask + 128) : mask);
        }
        final char[] charArray = ((String)entry).toCharArray();
        // Each character is XORed with the mask at its index modulo 6; a zero mask stops the loop
        // and leaves the remaining characters as they are.
        for (int j = 0; j < charArray.length; ++j) {
            final int mask = masks[j % masks.length];
            if (mask == 0) {
                break;
            }
            charArray[j] ^= (char)mask;
        }
        // Stored so later calls return at the early check instead of decoding again.
        descriptors[index] = new String(charArray);
        return index;
    }
    
    /**
     * Slots 0, 2, 3 and 4 start as Strings and so count as unresolved; slot 1 is preset to
     * int.class with its descriptor already filled, so decodeEntry returns at once for it.
     */
    private static void initEntries() {
        final Object[] entries = RatioGauge.entries;
        entries[0] = "";
        entries[1] = int.class;
        descriptors[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }
    
    static {
        // Must be allocated before initEntries, which writes descriptors[1]; entries is already
        // filled in by its field initializer, which runs first.
        descriptors = new String[5];
        initEntries();
    }
    
    /**
     * One-time link result kept in a shared cell: either a value or the LinkageError to throw in
     * its place.
     */
    private static final class CallLinkage
    {
        /**
         * Cell 0 holds the dispatch handle, cell 1 the call site and cell 2 the bootstrap handle;
         * the atomic array lets threads racing on a first call agree on one stored result.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet keeps the first result stored and discards later ones, so every caller
         * gets the object that is actually in the cell.
         */
        static CallLinkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }
        
        /**
         * A stored error is thrown again on every call, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Invokes the bootstrap handle with the lookup, name and type, requires a CallSite whose
         * target type equals that type, lets Errors pass and wraps any other Throwable in
         * BootstrapMethodError.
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
         * Requires a bootstrap handle with at least two parameters, the first a Lookup, and
         * converts its result to the Class given as arguments[2] through an identity handle.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * Turns a reflective exception into the matching LinkageError: an existing LinkageError
         * cause is returned as is, access, method and field failures map to their Error types, and
         * anything else becomes IncompatibleClassChangeError, with the original cause, or the
         * exception itself, attached.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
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
        
        /**
         * Same erased-cast rethrow as rethrowChecked, used where callSite invokes the target.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
