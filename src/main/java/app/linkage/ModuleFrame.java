/*
 * Builds and manages a draggable UI panel: a dark background row holding a title and small toggle
 * and indicator buttons, above a header bar whose child container holds added widgets. Position
 * limits keep part of the panel reachable at every screen edge, state is written to and read from
 * a Gson JsonObject, and rendering clips the header area with a scissor box. Button texts and JSON
 * keys come from the decodeStringN helpers, which link a call site on first use through
 * CallSiteLinker cells, siteHandle and bootstrapCallSite. The first call through a site reaches
 * bootstrapSpread, which resolves a member lazily from the resolvedMembers and memberNames tables
 * via resolveHandle and decodeName. The static initializer seeds those tables before any lookup
 * reads them.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class ModuleFrame extends Group implements Toggleable2, Toggleable, Labeled2 {
    /**
     * Each slot starts as a String or an already loaded Class; resolveClass, resolveMethod and
     * resolveField replace a String slot with the resolved Class, Method or Field, so later
     * lookups with the same key return the cached object.
     */
    private static final Object[] resolvedMembers = new Object[5];
    /**
     * Decoded descriptors, filled by decodeName from the matching resolvedMembers slot; a non-null
     * entry here means that slot was already decoded and is not decoded again.
     */
    private static final String[] memberNames = new String[5];
    private static int[] scratchInts;
    protected static final int baseLayer = 0;
    /**
     * When false, setEnabled forces its argument to false; only setToggleVisible writes it.
     */
    private boolean allowed = true;
    /**
     * Backs isActive and setActive and is separate from the inherited isVisible(); updateLayout
     * applies offsets only while this is true.
     */
    private boolean visible = false;
    /**
     * Set by setIndicatorActive; isToggled reports it only for frames built as toggleable.
     */
    private boolean expanded = false;
    private boolean pinned;
    private boolean locked;
    /**
     * When true, render clips the header bar to a band covering the header and background heights.
     */
    private boolean collapsible = true;
    /**
     * Top row painted with the fill colour; it holds labelRenderer, titleLabel and contentPanel,
     * and its visibility decides whether render calls RenderHelper.restore.
     */
    private final Group background;
    private final Group headerBar;
    /**
     * Holds the widgets added by addChild and addChildren; isEnabled is the inverse of its
     * visibility, and setEnabled and setEnabled3 walk its children's listeners.
     */
    private final Group childContainer;
    /**
     * Built last in the constructor from the frame label; handleScroll passes every scroll event
     * to it before the inherited handling.
     */
    private final ShadowBox dragHandle;
    private final TextElement titleLabel;
    private final TextLabel labelRenderer;
    private final ShadowBox toggleButton;
    /**
     * Created only when toggleable is true, so it stays null otherwise and setIndicatorActive
     * needs a toggleable frame.
     */
    private TextLabel2 indicator;
    /**
     * Returned by getChildWidgets; addChild and addChildren attach to childContainer and never add
     * to this list.
     */
    private final List<Event5> children = new ArrayList();
    /**
     * Right-hand part of the background row holding the optional indicator and the toggle button,
     * each 10 by 10; setWidth subtracts its width from the title width.
     */
    private final Group contentPanel;
    private final boolean toggleable;
    private final int noIndex = -1;
    /**
     * Receives the four scissor-box integers read back in render while the header bar is drawn.
     */
    private final BoundingBox2 bounds = new BoundingBox2(0.0D, 0.0D, 0.0D, 0.0D);
    private ControlPanel controller;

    /**
     * Builds the widget tree in a fixed order: the background row with label, title and button
     * panel, then the header bar with the child container, then both attached to this frame.
     * setEnabled(true) runs only after toggleButton, childContainer and headerBar exist, because
     * it touches all three. dragHandle is built after that from getLabel(), which reads
     * titleLabel.
     */
    public ModuleFrame(String title, boolean toggleable) {
        super(false);
        this.toggleable = toggleable;
        // Shared by background and childContainer so both rows fill alike; an alpha of 240 out of
        // 255 leaves the fill slightly translucent.
        Color color = new Color(30, 30, 30, 240);
        this.setLayout(new CellLayout2(0.0D, 0.0D, 2, 1, new Insets(0, 0, 0, 0)));
        this.background = new Group(true);
        this.background.setColor(color);
        this.background.setLayout(new CellLayout2(0.0D, 0.0D, 1, 3, new Insets(0, 0, 0, 0)));
        this.titleLabel = new TextElement(title, TextStyle.DEFAULT, 1.0D);
        this.titleLabel.setAnchor(this.background);
        String text = this.titleLabel.getText();

        try {
            // labelRenderer is assigned inside the call and attached before titleLabel and
            // contentPanel, fixing that child order in the background group.
            this.background.attachChild(this.labelRenderer = new TextLabel(text, 0.4F, true));
            this.labelRenderer.setOffsetY(3.0F);
            this.labelRenderer.setOffsetX(3.0F);
            this.background.attachChild(this.titleLabel);
            this.contentPanel = new Group(false);
            this.contentPanel.setLayout(new CellLayout2(1.0D, 0.0D, 1, 2, new Insets(5, 0, 0, 2)));
            this.background.attachChild(this.contentPanel);
            if (this.toggleable) {
                // The indicator takes its text from decodeString27 and its input is passed to a
                // ToggleListener6 holding this frame.
                this.indicator = new TextLabel2(decodeString27(358, 290986903718631L), 10.0F, 10.0F, 0.9F, false);
                this.indicator.passThrough(new ToggleListener6(this));
                this.indicator.setHeight(10.0D);
                this.indicator.setWidth(10.0D);
                this.contentPanel.attachChild(this.indicator);
                // The panel is reflowed after each attach so the new button gets a cell.
                this.contentPanel.updateLayout();
            }
        } catch (GameException e) {
            // wrapError returns its argument, so the same GameException object is rethrown
            // unchanged.
            throw wrapError(e);
        }

        // The toggle button is added to contentPanel for every frame, after the indicator when
        // there is one; setEnabled replaces its text afterwards.
        this.toggleButton = new ShadowBox(decodeString28(359, 290986903718631L), false);
        this.toggleButton.setRegion(new ToggleAction5(this));
        this.toggleButton.setHeight(10.0D);
        this.toggleButton.setWidth(10.0D);
        this.contentPanel.attachChild(this.toggleButton);
        this.contentPanel.updateLayout();
        // Background clicks go to a ClickListener2 bound to this frame, with null in the first
        // slot.
        this.background.setClickListener(null, new ClickListener2(this));
        this.headerBar = new Group(false);
        this.headerBar.setLayout(new CellLayout2(0.0D, 0.0D, 1, 1, new Insets(0, 0, 0, 0)));
        this.childContainer = new Group(true);
        this.childContainer.setColor(color);
        // The child container registers its own handler as the click handler and no second
        // listener.
        this.childContainer.setClickListener(this.childContainer.getHandler(), null);
        this.headerBar.attachChild(this.childContainer);
        // The background is attached before headerBar, and render walks children in attach order,
        // so the header bar draws after the background.
        this.attachChild(this.background);
        this.attachChild(this.headerBar);
        // Starts the frame enabled, subject to allowed, which also sets the toggle button text.
        this.setEnabled(true);
        this.dragHandle = new ShadowBox(this.getLabel(), true);
        // The drag region forwards its events through a WorldEventForwarder holding this frame.
        this.dragHandle.setRegion(new WorldEventForwarder(this));
    }

    /**
     * Returns the bootstrap handle used by every decodeString call site, linked once into cell 1
     * by looking up a static method of this class with bootstrapType(), the shape of
     * bootstrapCallSite. A lookup failure is stored as a LinkageError, so every later call
     * rethrows that error instead of retrying the lookup.
     */
    private static MethodHandle siteHandle() {
        CallSiteLinker cached = CallSiteLinker.cells.get(1);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                // keep stores only into an empty cell and returns whatever the cell holds, so two
                // threads racing here both end up with the first stored result.
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ModuleFrame.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into a LinkageError subtype by toLinkageError
                // before they are stored.
                linked = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.toLinkageError(e));
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(1, (Object)null, e);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning CallSite, the bootstrap signature that
     * bootstrapCallSite has.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Creates a MutableCallSite of the requested type whose first target routes into
     * invokeHandle's method: the call arguments are collected into an Object[] and lookup, site,
     * name and type are bound in front of them. The first call through the site therefore reaches
     * a method of bootstrapSpread's shape, which can retarget the site. Any failure is wrapped in
     * a RuntimeException carrying the name and type.
     */
    private static CallSite bootstrapCallSite(Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            // asCollector gathers all type.parameterCount() call arguments into the trailing
            // array, and insertArguments then fixes the four leading parameters.
            MethodHandle target = MethodHandles.insertArguments(invokeHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name, type});
            // explicitCastArguments adapts the Object-based handle to the site's exact type,
            // because setTarget accepts only a handle of the site's type.
            target = MethodHandles.explicitCastArguments(target, type);
            site.setTarget(target);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    /**
     * Returns the handle that a fresh call site targets first, cached in cell 19 the same way
     * siteHandle uses cell 1; the static method looked up has invokeSpreadType(), the shape of
     * bootstrapSpread.
     */
    private static MethodHandle invokeHandle() {
        CallSiteLinker cached = CallSiteLinker.cells.get(19);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(19, MethodHandles.lookup().findStatic(ModuleFrame.class, "", invokeSpreadType()), (LinkageError)null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinker.keep(19, (Object)null, CallSiteLinker.toLinkageError(e));
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(19, (Object)null, e);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, MutableCallSite, String, MethodType, Object[]) returning Object, the shape into
     * which bootstrapCallSite binds its four leading arguments.
     */
    private static MethodType invokeSpreadType() {
        Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Handles the first call through a site: it resolves the member for the key, points the site
     * at that handle so later calls go straight to it, then invokes the handle once with this
     * call's arguments to produce the result.
     */
    private static Object bootstrapSpread(Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            // the last argument carries the key of the member to bind
            MethodHandle handle = resolveHandle(lookup, site, name, type, (Long)arguments[arguments.length - 1]);
            // The cast keeps the site's own type so setTarget accepts the handle.
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            // asSpreader unpacks the Object[] back into arguments.length parameters; the trailing
            // key is passed too and ignored by the handle that resolveHandle built.
            return handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            // sneakyThrow rethrows any Throwable, checked or not, without wrapping, so callers see
            // the original exception type.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Maps the first character of name to a member kind and builds a direct handle through lookup.
     * Codes 'B', 'O', 239 and 229 mean a field: 239 uses findGetter, 229 findSetter, 'B'
     * findStaticGetter and 'O' findStaticSetter. Any other code means a method: 233 uses
     * findVirtual, 'H' (72) findStatic, and anything else findSpecial with the owner as caller.
     * Failures become a RuntimeException naming the exception class, the member if it was
     * resolved, and the cause text.
     */
    private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;

        try {
            MethodHandle handle;
            if (kind == 'B' || kind == 'O' || kind == 239 || kind == 229) {
                field = resolveField(key);
                Class owner = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                if (kind == 239) {
                    handle = lookup.findGetter(owner, fieldName, fieldType);
                } else if (kind == 229) {
                    handle = lookup.findSetter(owner, fieldName, fieldType);
                } else if (kind == 66) {
                    handle = lookup.findStaticGetter(owner, fieldName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(owner, fieldName, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class owner = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 233) {
                    handle = lookup.findVirtual(owner, methodName, methodType);
                } else if (kind == 72) {
                    handle = lookup.findStatic(owner, methodName, methodType);
                } else {
                    handle = lookup.findSpecial(owner, methodName, methodType, owner);
                }
            }

            // The call site's type ends with the long key while the member does not take it, so a
            // long parameter is dropped at the last position; for a site of type (int, long) and a
            // method taking one int, the long is inserted at position 1, giving (int, long).
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, new Class[]{Long.TYPE});
            return handle;
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ")
                    .append(field != null ? field.toString() : method != null ? method.toString() : " null ")
                    .append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    /**
     * Returns the Class for a key, loading it with Class.forName from the decoded name the first
     * time and caching it in resolvedMembers; a slot already holding a Class is returned as it is.
     */
    private static Class resolveClass(long key) {
        int index = decodeName(key);
        Object entry = resolvedMembers[index];
        Class type;

        try {
            if (entry instanceof String) {
                // Uses the decoded memberNames entry, not the raw String slot; decodeName has just
                // filled it.
                type = Class.forName(memberNames[index]);
                resolvedMembers[index] = type;
                return type;
            }
        } catch (Exception e) {
            // Load failures such as an unknown class name surface as a RuntimeException carrying
            // only the original exception's text.
            throw new RuntimeException(e.toString());
        }

        type = (Class)entry;
        return type;
    }

    /**
     * Resolves a Method from a descriptor of base-36 keys separated by '\b': the owner key, the
     * name, then one key per parameter and a final return-type key, each followed by '\b'. It
     * searches declared methods up the superclass chain first, then the interfaces of each class
     * in that chain recursively, and caches the first exact match in resolvedMembers. If nothing
     * matches it throws a RuntimeException listing owner, return type, name and parameter types.
     */
    private static Method resolveMethod(long key) {
        int index = decodeName(key);
        Object entry = resolvedMembers[index];
        if (entry instanceof String) {
            String descriptor = memberNames[index];
            int start = descriptor.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            ++start;
            int nameEnd = descriptor.indexOf('\b', start);
            String name = descriptor.substring(start, nameEnd);

            // count the type keys after the name: the parameters followed by the return type
            int typeCount = -1;
            int position = nameEnd;
            do {
                ++typeCount;
                ++position;
            } while ((position = descriptor.indexOf('\b', position)) > -1);

            // Example: if the text after the name is "5\bk\b", it holds two separators, so
            // typeCount is 2, paramCount 1, the parameter key is "5" and the return-type key is
            // "k".
            int paramCount = typeCount - 1;
            Class[] paramTypes = new Class[paramCount];
            Class returnType = null;
            int cursor = nameEnd + 1;

            for(int i = 0; i < typeCount; ++i) {
                int end = descriptor.indexOf('\b', cursor);
                // Every key is resolved into returnType, so after the loop it holds the last key's
                // class, the return type, while the first paramCount classes are also stored in
                // paramTypes.
                returnType = resolveClass(Long.parseLong(descriptor.substring(cursor, end), 36));
                if (i < paramCount) {
                    paramTypes[i] = returnType;
                }

                cursor = end + 1;
            }

            Class current = owner;

            while (true) {
                // Only declared methods are compared, with exact return and parameter classes, so
                // walking up the superclasses is what finds inherited ones.
                Method method = findDeclaredMethod(current, name, returnType, paramCount, paramTypes);
                if (method != null) {
                    resolvedMembers[index] = method;
                    return method;
                }

                // The stop is by name and comes after the search, so java.lang.Object's own
                // methods are still checked once.
                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                // A null superclass, as for an interface owner, ends the class walk after a
                // resolveClass call on a fixed key.
                if ((current = current.getSuperclass()) == null) {
                    resolveClass(276586086749898L);
                    break;
                }
            }

            // The second pass restarts from the owner and checks each class's interfaces,
            // including their super-interfaces through findMethodInHierarchy.
            Class searched = owner;

            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                        if (method != null) {
                            resolvedMembers[index] = method;
                            return method;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                // When the chain runs out before java.lang.Object, the walk continues from the
                // class resolved for a fixed key; apart from a match, the loop ends only on a
                // class named java.lang.Object.
                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(276586086749898L);
                }
            }

            // Example: owner a.B, return type int, name f and parameters String and long produce
            // "NoSuchMethodException in a.B int f(java.lang.String, long)".
            StringBuffer message = new StringBuffer();
            message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            int i = 0;
            while (i < paramCount) {
                message.append(paramTypes[i].getName());
                // The separator is written only between names, so one parameter yields "(x)" and
                // none yields "()".
                if (++i < paramCount) {
                    message.append(", ");
                }
            }

            message.append(')');
            throw new RuntimeException(message.toString());
        } else {
            return (Method)entry;
        }
    }

    /**
     * Resolves a Field from a descriptor of owner key, '\b', name, '\b' and type key, where the
     * type key runs to the end of the string. At each class from the owner upwards it checks
     * declared fields, then that class's interfaces recursively, matching the name and the exact
     * type, and caches the first match. Reaching java.lang.Object without a match throws a
     * RuntimeException naming owner, type and field name.
     */
    private static Field resolveField(long key) {
        int index = decodeName(key);
        Object entry = resolvedMembers[index];
        if (entry instanceof String) {
            String descriptor = memberNames[index];
            int start = descriptor.indexOf('\b');
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, start), 36));
            ++start;
            int nameEnd = descriptor.indexOf('\b', start);
            String name = descriptor.substring(start, nameEnd);
            // Skips the separator so the type key starts right after it; unlike a method
            // descriptor, this one has no trailing '\b'.
            ++nameEnd;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));

            Class current = owner;
            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    resolvedMembers[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for(int i = 0; i < interfaces.length; ++i) {
                        field = findFieldInHierarchy(interfaces[i], name, fieldType);
                        if (field != null) {
                            resolvedMembers[index] = field;
                            return field;
                        }
                    }
                }

                // java.lang.Object itself is searched before this check, so a field declared there
                // can still be found.
                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer message = new StringBuffer();
                    message.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(message.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    // Same fallback as in resolveMethod when a class has no superclass before
                    // java.lang.Object is reached.
                    current = resolveClass(276586086749898L);
                }
            }
        } else {
            return (Field)entry;
        }
    }

    /**
     * Replaces any existing controller with a new ControlPanel bound to this frame and always
     * returns true.
     */
    public boolean createController() {
        this.controller = new ControlPanel(this);
        return true;
    }

    /**
     * Returns the current Y limited to the range from getHiddenY() to getMaxY() without moving the
     * frame; with a title height of 20 and a stride of 600 the range is -15 to 590, so a Y of -40
     * returns -15.
     */
    public double clampY() {
        double min = this.getHiddenY();
        double max = this.getMaxY();
        if (this.getY() < min) {
            return min;
        } else if (this.getY() > max) {
            return max;
        } else {
            return this.getY();
        }
    }

    /**
     * Same clamp for X over getHiddenX() to getMaxX(); with width 100 and length 800 the range is
     * -75 to 775, so an X of 790 returns 775.
     */
    public double clampXToBounds() {
        double max = this.getMaxX();
        double min = this.getHiddenX();
        if (this.getX() < min) {
            return min;
        } else if (this.getX() > max) {
            return max;
        } else {
            return this.getX();
        }
    }

    /**
     * Sizes the title to fill the row beside the button panel, using the header bar's width once
     * it is non-zero and the given width before that; width 120, header width 0 and a panel 24
     * wide leave the title 96 wide.
     */
    @Override
    public void setWidth(double width) {
        super.setWidth(width);
        if (this.headerBar.getWidth() != 0.0D) {
            width = this.headerBar.getWidth();
        }

        this.titleLabel.setWidth(width - this.contentPanel.getWidth());
    }

    /**
     * Attaches or removes the toggle button, checking hasChild first so it is never attached twice
     * or removed when absent, and reflows the panel only when something changed. The flag is
     * stored in allowed, so while the button is hidden any later setEnabled(true) is forced to
     * false; the current enabled state is not touched here.
     */
    public void setToggleVisible(boolean shown) {
        if (shown) {
            if (!this.contentPanel.hasChild(this.toggleButton)) {
                this.contentPanel.attachChild(this.toggleButton);
                this.contentPanel.updateLayout();
            }
        } else if (this.contentPanel.hasChild(this.toggleButton)) {
            this.contentPanel.removeChild((Event5)this.toggleButton);
            this.contentPanel.updateLayout();
        }

        this.allowed = shown;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Returns the live list, so changes made by a caller change this frame's list.
     */
    public List<Event5> getChildWidgets() {
        return this.children;
    }

    /**
     * Writes the title, X, Y, isEnabled() and isVisible() under decoded keys, adds the toggled
     * value only for toggleable frames, and adds the controller bar's inverted active flag only
     * when a controller exists. loadFromJson restores position, enabled state, controller state,
     * indicator and bar flag, but not the title or visibility.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty(decodeString18(380, 290986903718631L), this.getTitleLabel().getText());
        json.addProperty(decodeString19(381, 290986903718631L), this.getX());
        json.addProperty(decodeString20(382, 290986903718631L), this.getY());
        json.addProperty(decodeString21(383, 290986903718631L), this.isEnabled());
        json.addProperty(decodeString22(384, 290986903718631L), this.isVisible());
        if (this.toggleable) {
            json.addProperty(decodeString23(385, 290986903718631L), this.isToggled());
        }

        if (this.controller != null) {
            // Stored inverted, so true means the bar is inactive; loadFromJson negates it again on
            // restore.
            json.addProperty(decodeString24(386, 290986903718631L), !this.controller.getBar().isActive());
        }

        return json;
    }

    /**
     * Lets the frame slide left until three quarters of its width is off screen, keeping one
     * quarter visible.
     */
    public double getHiddenX() {
        return -(this.getWidth() * 0.75D);
    }

    /**
     * The right limit keeps at least a quarter of the width inside StateFacade.getLength().
     */
    public double getMaxX() {
        return StateFacade.getLength() - this.getWidth() * 0.25D;
    }

    /**
     * Above the top edge at most three quarters of the title height may leave the screen.
     */
    public double getHiddenY() {
        return -(this.getTitleLabel().getHeight() * 0.75D);
    }

    /**
     * The bottom limit keeps half the title height above StateFacade.getStride().
     */
    public double getMaxY() {
        return StateFacade.getStride() - this.getTitleLabel().getHeight() * 0.5D;
    }

    /**
     * True when the frame is past the right limit or outside the vertical range; the left limit is
     * not checked here.
     */
    public boolean isAnimating() {
        return this.isBeyondMaxX() || this.isOutOfBoundsY();
    }

    public boolean isBeyondMaxX() {
        double max = this.getMaxX();
        return this.getX() > max;
    }

    /**
     * Corrects only right-hand overflow; a frame past the left limit is left where it is.
     */
    public void snapXToBounds() {
        if (this.isBeyondMaxX()) {
            this.setPositionX(this.clampXToBounds());
        }

    }

    /**
     * Moves the frame back inside the vertical range on either side.
     */
    public void snapYToBounds() {
        if (this.isOutOfBoundsY()) {
            this.setPositionY(this.clampY());
        }

    }

    /**
     * The limits are inclusive: a Y exactly equal to a limit counts as in range.
     */
    public boolean isOutOfBoundsY() {
        double min = this.getHiddenY();
        double max = this.getMaxY();
        if (!(this.getY() < min) && !(this.getY() > max)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Compares X with half the builder's width, so a frame starting exactly at the midpoint counts
     * as being in the right half.
     */
    protected boolean isRightHalf() {
        return this.getX() >= StateFacade.newStateBuilder().getWidth() / 2.0D;
    }

    public TextElement getTitleLabel() {
        return this.titleLabel;
    }

    public Group getBackground() {
        return this.background;
    }

    public Group getChildContainer() {
        return this.childContainer;
    }

    public ShadowBox getDragHandle() {
        return this.dragHandle;
    }

    public ControlPanel getController() {
        return this.controller;
    }

    /**
     * The label is the title text, so changing the title changes what getLabel and toJson report.
     */
    @Override
    public String getLabel() {
        return this.getTitleLabel().getText();
    }

    /**
     * Computes the effective flag, forcing false when the toggle is not allowed, then drives the
     * widgets from it. The child container gets the inverse through setEnabled3, the header bar
     * follows the container's resulting visibility, and every ChildState listener of each
     * contained widget also gets the inverse. The toggle text is chosen from isEnabled() after
     * these calls, so it reflects the container state rather than the argument.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (!this.allowed) {
            enabled = false;
        }

        this.childContainer.setEnabled3(!enabled);
        this.headerBar.setEnabled3(this.childContainer.isVisible());
        Iterator widgets = this.getChildContainer().getChildList().iterator();

        while(widgets.hasNext()) {
            Event5 widget = (Event5)widgets.next();
            // Every listener on a contained widget must be a ChildState, since each one is cast
            // without a check.
            List listeners = widget.getListeners();
            Iterator states = listeners.iterator();

            while(states.hasNext()) {
                ChildState state = (ChildState)states.next();
                state.setEnabled(!enabled);
            }
        }

        this.toggleButton.getTextElement().setText(this.isEnabled() ? decodeString25(360, 290986903718631L) : decodeString26(361, 290986903718631L));
    }

    /**
     * Applies the flag to this frame and passes it unchanged, not inverted as setEnabled does, to
     * every ChildState listener of the contained widgets.
     */
    @Override
    public void setEnabled3(boolean enabled) {
        super.setEnabled3(enabled);
        Iterator widgets = this.getChildContainer().getChildList().iterator();

        while(widgets.hasNext()) {
            Event5 widget = (Event5)widgets.next();
            List listeners = widget.getListeners();
            Iterator states = listeners.iterator();

            while(states.hasNext()) {
                ChildState state = (ChildState)states.next();
                state.setEnabled(enabled);
            }
        }
    }

    /**
     * Passes the height to background, labelRenderer and titleLabel, then rebuilds the button
     * panel layout with a top inset that centres the buttons; the int cast applies to the
     * difference before the division, so height 25 gives 15 and then 7.
     */
    @Override
    public void setHeight(double height) {
        super.setHeight(height);
        this.background.setHeight(height);
        this.labelRenderer.setHeight(height);
        this.titleLabel.setHeight(height);
        // vertically centre the 10px buttons
        this.contentPanel.setLayout(new CellLayout2(0.0D, 0.0D, 1, 2, new Insets((int)(height - 10.0D) / 2, 0, 0, 2)));
    }

    /**
     * Writes the visible field, which backs isActive and not the inherited isVisible().
     */
    @Override
    public void setActive(boolean active) {
        this.visible = active;
    }

    /**
     * Derived rather than stored: the frame counts as enabled exactly when the child container is
     * not visible.
     */
    @Override
    public boolean isEnabled() {
        return !this.childContainer.isVisible();
    }

    @Override
    public boolean isActive() {
        return this.visible;
    }

    /**
     * True only when the indicator was set active and the frame was built toggleable.
     */
    public boolean isToggled() {
        return !this.expanded ? false : this.toggleable;
    }

    /**
     * Records the state and shows it through the indicator's text colour, white when active and
     * gray otherwise.
     */
    public void setIndicatorActive(boolean active) {
        this.expanded = active;
        this.indicator.setTextColor(active ? Color.WHITE : Color.GRAY);
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    /**
     * Attaches each widget to childContainer in array order and returns the same array; the
     * children list is not updated.
     */
    public Event5[] addChildren(Event5[] widgets) {
        for(int i = 0; i < widgets.length; ++i) {
            Event5 widget = widgets[i];
            this.childContainer.attachChild(widget);
        }

        return widgets;
    }

    /**
     * Single-widget form of addChildren, returning the widget it was given.
     */
    public Event5 addChild(Event5 widget) {
        this.childContainer.attachChild(widget);
        return widget;
    }

    public void onTick() {
    }

    /**
     * After the inherited layout, moves the frame by its offsets, but only while active. With
     * feature flag 160 on, the move is cancelled if the target rectangle touches any other visible
     * frame in the scene, edges included. Example: this frame, 100 wide, moving to X 50 against
     * another at X 140 and 60 wide gives 150 >= 140 and 50 <= 200, so with a vertical overlap as
     * well nothing moves.
     */
    @Override
    public void updateLayout() {
        super.updateLayout();
        if (this.isActive()) {
            double x = this.getX() + this.getOffsetX();
            double y = this.getY() + this.getOffsetY();
            if (FeatureFlags.isEnabled(160)) {
                Iterator modules = Client.app.getScene().getModules().iterator();

                while(modules.hasNext()) {
                    // Every entry of the scene's module list is cast to ModuleFrame.
                    ModuleFrame other = (ModuleFrame)modules.next();
                    // do not move onto another visible frame
                    if (other.isVisible() && !other.equals(this) && x + this.getWidth() >= other.getX() && x <= other.getX() + other.getWidth() && y + this.getHeight() >= other.getY() && y <= other.getY() + other.getHeight()) {
                        return;
                    }
                }
            }

            // X and Y are set only once no overlapping frame was found.
            this.setPositionX(x);
            this.setPositionY(y);
        }

    }

    /**
     * Draws children in attach order while visible. The header bar is handled apart: with
     * collapsible on it is clipped to a band starting at the frame's Y and spanning header and
     * background heights, the active scissor box is read into bounds, the bar is drawn, and
     * scissoring is switched off before the next child. Afterwards a visible background triggers
     * RenderHelper.restore, and the background's setEnabled3 receives the inverse of state.
     */
    @Override
    public void render(boolean state) {
        if (this.isVisible()) {
            for (Event5 child : this.getChildList()) {
                if (child.equals(this.headerBar)) {
                    if (this.collapsible) {
                        // A width of 999999 leaves the clip effectively open horizontally, so only
                        // the vertical band limits drawing.
                        RenderHelper.scissor(0.0D, this.getY(), 999999.0D, this.headerBar.getHeight() + this.background.getHeight());
                    }

                    // read back the current scissor box
                    IntBuffer buffer = BufferUtils.createIntBuffer(16);
                    GlHelper.getInteger(3088, buffer);
                    // The four integers are read in the order X, Y, width, height, the layout of a
                    // scissor box.
                    this.bounds.setX(buffer.get());
                    this.bounds.setY(buffer.get());
                    this.bounds.setWidth(buffer.get());
                    this.bounds.setHeight(buffer.get());
                    this.headerBar.render(state);
                    GL11.glDisable(3089);
                    continue;
                }

                child.render(state);
            }
        }

        // A second visibility check, so the restore and the background update are skipped for
        // hidden frames as well.
        if (!this.isVisible()) {
            return;
        }

        if (this.background.isVisible()) {
            RenderHelper.restore();
        }

        // Runs even when the background itself is hidden.
        this.background.setEnabled3(!state);
    }

    public void draw(int x, int y, int button) {
    }

    /**
     * Takes the starting hue from the given colour and recolours this frame's tree through
     * tintRecursive; a frame with no children returns the colour and changes nothing.
     */
    public Color tintColor(Color color, boolean cycle) {
        if (this.getChildList().size() <= 0) {
            return color;
        } else {
            float[] hsb = new float[3];
            hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
            return this.tintRecursive(color, this, cycle, hsb[0]);
        }
    }

    /**
     * The drag handle sees every scroll event first; its result is ignored and the inherited
     * handler's result is returned.
     */
    @Override
    public boolean handleScroll(int x, int y, int button) {
        this.dragHandle.handleScroll(x, y, button);
        return super.handleScroll(x, y, button);
    }

    public static int[] getScratchInts() {
        return scratchInts;
    }

    public static void setScratchInts(int[] ints) {
        scratchInts = ints;
    }

    /**
     * Returns its argument, so callers rethrow the same exception object.
     */
    private static GameException wrapError(GameException e) {
        return e;
    }

    /**
     * Seeds both tables before any lookup: slot 1 already holds int.class and a name, so
     * resolveClass returns it without loading anything, while the other slots start as String
     * entries that decodeName turns into descriptors on first use.
     */
    private static void initTables() {
        resolvedMembers[0] = ":;\n";
        resolvedMembers[1] = int.class;
        memberNames[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }

    /**
     * Turns a key into a table index and makes sure memberNames holds the decoded descriptor for
     * that slot. The top 18 bits give the index, and a slot that is already decoded or holds a
     * resolved object is returned at once. Otherwise bits 42 to 47 choose an offset from the
     * switch, six 7-bit groups of the key minus that offset form a mask, and the slot's characters
     * are XORed with the mask in turn, cycling over it.
     */
    private static int decodeName(long key) {
        // The index must be below the table length of 5, or the array access throws
        // ArrayIndexOutOfBoundsException.
        int index = (int)(key >>> 46);
        if (memberNames[index] != null) {
            return index;
        } else {
            Object entry = resolvedMembers[index];
            if (!(entry instanceof String)) {
                return index;
            } else {
                int offset;
                // Each selector value from 0 to 62 has its own case, and 63 takes the default.
                switch((int)(key >>> 42 & 63L)) {
                    case 0:
                        offset = 38;
                        break;
                    case 1:
                        offset = 33;
                        break;
                    case 2:
                        offset = 39;
                        break;
                    case 3:
                        offset = 26;
                        break;
                    case 4:
                        offset = 4;
                        break;
                    case 5:
                        offset = 29;
                        break;
                    case 6:
                        offset = 30;
                        break;
                    case 7:
                        offset = 46;
                        break;
                    case 8:
                        offset = 50;
                        break;
                    case 9:
                        offset = 5;
                        break;
                    case 10:
                        offset = 35;
                        break;
                    case 11:
                        offset = 49;
                        break;
                    case 12:
                        offset = 13;
                        break;
                    case 13:
                        offset = 10;
                        break;
                    case 14:
                        offset = 52;
                        break;
                    case 15:
                        offset = 40;
                        break;
                    case 16:
                        offset = 53;
                        break;
                    case 17:
                        offset = 21;
                        break;
                    case 18:
                        offset = 7;
                        break;
                    case 19:
                        offset = 45;
                        break;
                    case 20:
                        offset = 8;
                        break;
                    case 21:
                        offset = 16;
                        break;
                    case 22:
                        offset = 60;
                        break;
                    case 23:
                        offset = 27;
                        break;
                    case 24:
                        offset = 17;
                        break;
                    case 25:
                        offset = 20;
                        break;
                    case 26:
                        offset = 36;
                        break;
                    case 27:
                        offset = 23;
                        break;
                    case 28:
                        offset = 24;
                        break;
                    case 29:
                        offset = 63;
                        break;
                    case 30:
                        offset = 61;
                        break;
                    case 31:
                        offset = 37;
                        break;
                    case 32:
                        offset = 19;
                        break;
                    case 33:
                        offset = 54;
                        break;
                    case 34:
                        offset = 9;
                        break;
                    case 35:
                        offset = 34;
                        break;
                    case 36:
                        offset = 55;
                        break;
                    case 37:
                        offset = 59;
                        break;
                    case 38:
                        offset = 57;
                        break;
                    case 39:
                        offset = 25;
                        break;
                    case 40:
                        offset = 22;
                        break;
                    case 41:
                        offset = 47;
                        break;
                    case 42:
                        offset = 3;
                        break;
                    case 43:
                        offset = 32;
                        break;
                    case 44:
                        offset = 15;
                        break;
                    case 45:
                        offset = 12;
                        break;
                    case 46:
                        offset = 43;
                        break;
                    case 47:
                        offset = 11;
                        break;
                    case 48:
                        offset = 62;
                        break;
                    case 49:
                        offset = 1;
                        break;
                    case 50:
                        offset = 51;
                        break;
                    case 51:
                        offset = 41;
                        break;
                    case 52:
                        offset = 18;
                        break;
                    case 53:
                        offset = 28;
                        break;
                    case 54:
                        offset = 31;
                        break;
                    case 55:
                        offset = 2;
                        break;
                    case 56:
                        offset = 6;
                        break;
                    case 57:
                        offset = 56;
                        break;
                    case 58:
                        offset = 0;
                        break;
                    case 59:
                        offset = 42;
                        break;
                    case 60:
                        offset = 14;
                        break;
                    case 61:
                        offset = 44;
                        break;
                    case 62:
                        offset = 48;
                        break;
                    default:
                        offset = 58;
                }

                // derive a six-value XOR mask from the key
                int[] mask = new int[6];

                for(int i = 0; i < mask.length; ++i) {
                    // Group i comes from bits 7*(5-i) upwards, so mask[0] uses bits 35 to 41 and
                    // mask[5] bits 0 to 6; a group of 10 with offset 38 gives -28, wrapped by
                    // adding 128 to 100.
                    int value = (int)(key >>> 7 * (5 - i) & 127L) - offset;
                    if (value < 0) {
                        value += 128;
                    }

                    mask[i] = value;
                }

                char[] chars = ((String)entry).toCharArray();

                for(int i = 0; i < chars.length; ++i) {
                    int value = mask[i % mask.length];
                    // A zero mask value stops the XOR, leaving every later character as it is.
                    if (value == 0) {
                        break;
                    }

                    chars[i] = (char)(chars[i] ^ value);
                }

                // Stores the decoded text without touching resolvedMembers, which keeps its String
                // until a resolver replaces it with the resolved object.
                memberNames[index] = new String(chars);
                return index;
            }
        }
    }

    /**
     * Returns a string for (index, key) through a call site linked once into cell 0; loadFromJson
     * uses it for the first presence check in its X block. The first call builds the site with
     * bootstrapSite, siteHandle() and stringDecodeType(), and later calls reuse it; a link failure
     * is cached and rethrown on every call.
     */
    private static String decodeString0(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(0);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                // bootstrapSite checks that the returned site's type equals stringDecodeType()
                // before the site is stored.
                linked = CallSiteLinker.keep(0, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(0, (Object)null, e);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String type, which is the type the site
            // was built with.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // rethrowUnchecked throws the target's Throwable as it is, without wrapping.
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * (int, long) returning String, the type of every decodeString call site.
     */
    private static MethodType stringDecodeType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Checks the declared fields of the type, then recurses depth-first into each super-interface,
     * returning the first match or null.
     */
    private static Field findFieldInHierarchy(Class owner, String name, Class type) {
        Field field = findDeclaredField(owner, name, type);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            Field found;
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    found = findFieldInHierarchy(interfaces[i], name, type);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    /**
     * The same depth-first interface search for methods, with exact return and parameter type
     * matching.
     */
    private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, paramCount, paramTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            Method found;
            if (interfaces != null) {
                for(int i = 0; i < interfaces.length; ++i) {
                    found = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Same linking pattern as decodeString0 using cell 2; loadFromJson uses it for the JSON-null
     * check in the X block.
     */
    private static String decodeString1(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(2);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(2, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Scans declared methods for an equal name, the identical return class and identical parameter
     * classes in order, so a method taking a supertype of a wanted parameter does not match;
     * returns the first hit in getDeclaredMethods order, or null.
     */
    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
        Method[] methods = owner.getDeclaredMethods();
        int count = methods.length;

        for(int i = 0; i < count; ++i) {
            Method method = methods[i];
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] types = method.getParameterTypes();
                if (types.length == paramCount) {
                    int j;
                    for(j = 0; j < paramCount; ++j) {
                        if (types[j] != paramTypes[j]) {
                            break;
                        }
                    }

                    // j reaches paramCount only when no parameter broke the loop, which also
                    // covers methods with no parameters.
                    if (j >= paramCount) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Declared fields only, matching the name and the identical type class; returns null when none
     * matches.
     */
    private static Field findDeclaredField(Class owner, String name, Class type) {
        Field[] fields = owner.getDeclaredFields();
        int count = fields.length;

        for(int i = 0; i < count; ++i) {
            Field field = fields[i];
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    /**
     * Holds one linking result per cell, either a value or a LinkageError; of the 31 cells, 1
     * serves siteHandle, 19 invokeHandle, and the others decodeString0 to decodeString28.
     */
    private static final class CallSiteLinker {
        /**
         * Cells start null, and a null cell means that entry has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(31);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a new result only into an empty cell and the cell is then read
         * back, so the first result stored wins and every caller shares it.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes a bootstrap handle with (lookup, name, type) and checks that the result is a
         * CallSite whose target type equals arguments[2]; an Error passes through unchanged and
         * any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Invokes a bootstrap that takes at least two parameters, the first a Lookup, and passes
         * its result through an identity handle for the class in arguments[2]; any other shape
         * throws BootstrapMethodError.
         */
        static Object bootstrapConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         * Converts a reflective exception into the matching LinkageError: a LinkageError cause is
         * returned directly; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts and anything else to
         * IncompatibleClassChangeError, with the cause set to the original cause, or to the
         * exception itself when it has none.
         */
        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * The unchecked generic cast lets any Throwable leave without a throws clause; the method
         * always throws, so the caller's throw statement only marks the path as ending.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    /**
     * Same unchecked rethrow as rethrowUnchecked, used by bootstrapSpread.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Restores state in six independent blocks, run in this order: X, Y, enabled state, controller
     * active state, indicator, and the inverted controller bar flag. Each block applies its value
     * only when the property is present and not JSON null, and the two controller blocks also need
     * a controller, so absent keys leave the current state alone.
     */
    public void loadFromJson(JsonObject json) {
        try {
            // get returns null for an absent property and isJsonNull catches an explicit null;
            // getAsDouble then fails on a value that is not a number.
            if (json.get(decodeString0(362, 290986903718631L)) != null && !json.get(decodeString1(363, 290986903718631L)).isJsonNull()) {
                this.setPositionX(json.get(decodeString2(364, 290986903718631L)).getAsDouble());
            }
        } catch (GameException e) {
            throw wrapError(e);
        }

        try {
            if (json.get(decodeString3(365, 290986903718631L)) != null && !json.get(decodeString4(366, 290986903718631L)).isJsonNull()) {
                this.setPositionY(json.get(decodeString5(367, 290986903718631L)).getAsDouble());
            }
        } catch (GameException e) {
            throw wrapError(e);
        }

        try {
            if (json.get(decodeString6(368, 290986903718631L)) != null && !json.get(decodeString7(369, 290986903718631L)).isJsonNull()) {
                // Goes through setEnabled, so a frame whose toggle is hidden stays disabled
                // whatever value was saved.
                this.setEnabled(json.get(decodeString8(370, 290986903718631L)).getAsBoolean());
            }
        } catch (GameException e) {
            throw wrapError(e);
        }

        try {
            if (json.get(decodeString9(371, 290986903718631L)) != null && !json.get(decodeString10(372, 290986903718631L)).isJsonNull() && this.getController() != null) {
                this.getController().setActive(json.get(decodeString11(373, 290986903718631L)).getAsBoolean());
            }
        } catch (GameException e) {
            throw wrapError(e);
        }

        try {
            if (json.get(decodeString12(374, 290986903718631L)) != null && !json.get(decodeString13(375, 290986903718631L)).isJsonNull()) {
                // Needs the indicator, which exists only for toggleable frames.
                this.setIndicatorActive(json.get(decodeString14(376, 290986903718631L)).getAsBoolean());
            }
        } catch (GameException e) {
            throw wrapError(e);
        }

        try {
            if (json.get(decodeString15(377, 290986903718631L)) != null && !json.get(decodeString16(378, 290986903718631L)).isJsonNull() && this.controller != null) {
                // Negated because toJson saved the bar's inactive state.
                this.controller.getBar().setActive(!json.get(decodeString17(379, 290986903718631L)).getAsBoolean());
            }
        } catch (GameException e) {
            throw wrapError(e);
        }
    }

    /**
     * Outlines the background rectangle in translucent gray, 0.15 at alpha 0.3 with line width 1,
     * through its four corner vertices in clockwise screen order, switching GL capabilities on and
     * off around the vertices and reversing each change afterwards.
     */
    private void drawOutline() {
        GL11.glEnable(3042);
        GL11.glDisable(3553);
        GL11.glBlendFunc(770, 771);
        GL11.glColor4f(0.15F, 0.15F, 0.15F, 0.3F);
        GL11.glLineWidth(1.0F);
        GL11.glEnable(2848);
        GL11.glBegin(2);
        GL11.glVertex2d(this.background.getX(), this.background.getY());
        GL11.glVertex2d(this.background.getX() + this.background.getWidth(), this.background.getY());
        GL11.glVertex2d(this.background.getX() + this.background.getWidth(), this.background.getY() + this.background.getHeight());
        GL11.glVertex2d(this.background.getX(), this.background.getY() + this.background.getHeight());
        GL11.glEnd();
        GL11.glDisable(2848);
        GL11.glEnable(3553);
        GL11.glDisable(3042);
    }

    /**
     * Recolours a widget tree depth-first. A Widget2 takes the colour itself, with only the hue
     * replaced when cycling, and when cycling an enabled Widget2 stops the descent. Below
     * focusable containers and scroll panes, each focusable child gets the current colour, with
     * the hue stepped down by 0.025 per child when cycling, and every child is then recursed into.
     * The returned colour is the last one used, so a parent can continue from it.
     */
    public Color tintRecursive(Color color, Event5 widget, boolean cycle, float hue) {
        ArrayList nested = new ArrayList();
        // Children are gathered according to the container type, and other widgets contribute
        // none.
        if (widget instanceof Widget2) {
            nested.addAll(((Widget2)widget).getChildren().getChildList());
        } else if (widget instanceof ModuleFrame) {
            ModuleFrame frame = (ModuleFrame)widget;
            nested.addAll(frame.getChildContainer().getChildList());
        } else if (widget instanceof ScrollPane) {
            ScrollPane pane = (ScrollPane)widget;
            nested.addAll(pane.getContent().getChildList());
        } else if (widget instanceof Container) {
            Container container = (Container)widget;
            nested.addAll(container.getChildList());
        }

        if (widget instanceof Widget2) {
            if (cycle) {
                float[] hsb = new float[3];
                hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
                widget.setColor(ColorUtils.hsbColor(hue, hsb[1], hsb[2]));
            } else {
                widget.setColor(color);
            }

            if (cycle && ((Widget2)widget).isEnabled()) {
                return color;
            }
        }

        if (nested.isEmpty()) {
            return color;
        } else if (!widget.isFocusable() && !(widget instanceof ScrollPane)) {
            return color;
        } else {
            float[] hsb = new float[3];
            hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
            Color current = color;
            Iterator iterator = nested.iterator();

            while(iterator.hasNext()) {
                Event5 child = (Event5)iterator.next();
                if (child.isFocusable()) {
                    if (cycle) {
                        // step the hue for each focusable child, wrapping below zero
                        hue -= 0.025F;
                        // Example: hue 0.02 becomes -0.005 after the step and 0.995 after the
                        // wrap; a result of exactly 0 becomes 1.
                        if (hue <= 0.0F) {
                            hue = 1.0F + hue;
                        }

                        hsb[0] = hue;
                        // Saturation and brightness stay those of the colour that entered this
                        // call.
                        current = Color.getHSBColor(hue, hsb[1], hsb[2]);
                    }

                    child.setColor(current);
                }

                // The recursion result becomes current, but the local hue is not taken from it, so
                // while cycling the next focusable child's colour is computed from this level's
                // hue.
                current = this.tintRecursive(current, child, cycle, hue);
            }

            return current;
        }
    }

    /**
     * Same linking pattern using cell 3; loadFromJson uses it to read the X value.
     */
    private static String decodeString2(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(3);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(3, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 4; loadFromJson uses it for the presence check in the Y
     * block.
     */
    private static String decodeString3(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(4);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(4, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 5; loadFromJson uses it for the JSON-null check in the Y
     * block.
     */
    private static String decodeString4(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(5);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(5, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 6; loadFromJson uses it to read the Y value.
     */
    private static String decodeString5(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(6);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(6, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 7; loadFromJson uses it for the presence check in the
     * enabled block.
     */
    private static String decodeString6(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(7);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(7, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 8; loadFromJson uses it for the JSON-null check in the
     * enabled block.
     */
    private static String decodeString7(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(8);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(8, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 9; loadFromJson uses it to read the enabled value.
     */
    private static String decodeString8(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(9);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(9, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 10; loadFromJson uses it for the presence check in the
     * controller block.
     */
    private static String decodeString9(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(10);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(10, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 11; loadFromJson uses it for the JSON-null check in the
     * controller block.
     */
    private static String decodeString10(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(11);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(11, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 12; loadFromJson uses it to read the controller's active
     * value.
     */
    private static String decodeString11(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(12);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(12, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 13; loadFromJson uses it for the presence check in the
     * indicator block.
     */
    private static String decodeString12(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(13);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(13, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 14; loadFromJson uses it for the JSON-null check in the
     * indicator block.
     */
    private static String decodeString13(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(14);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(14, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 15; loadFromJson uses it to read the indicator value.
     */
    private static String decodeString14(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(15);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(15, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 16; loadFromJson uses it for the presence check in the bar
     * block.
     */
    private static String decodeString15(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(16);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(16, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 17; loadFromJson uses it for the JSON-null check in the bar
     * block.
     */
    private static String decodeString16(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(17);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(17, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(17, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 18; loadFromJson uses it to read the bar value before
     * negating it.
     */
    private static String decodeString17(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(18);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(18, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(18, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 20, skipping cell 19, which invokeHandle owns; toJson uses
     * it for the title key.
     */
    private static String decodeString18(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(20);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(20, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(20, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 21; toJson uses it for the X key.
     */
    private static String decodeString19(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(21);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(21, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(21, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 22; toJson uses it for the Y key.
     */
    private static String decodeString20(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(22);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(22, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(22, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 23; toJson uses it for the enabled key.
     */
    private static String decodeString21(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(23);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(23, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(23, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 24; toJson uses it for the visibility key.
     */
    private static String decodeString22(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(24);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(24, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(24, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 25; toJson uses it for the toggled key of toggleable frames.
     */
    private static String decodeString23(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(25);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(25, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(25, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 26; toJson uses it for the inverted bar flag key.
     */
    private static String decodeString24(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(26);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(26, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(26, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 27; setEnabled uses it for the toggle text when the frame
     * reports enabled.
     */
    private static String decodeString25(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(27);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(27, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(27, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 28; setEnabled uses it for the toggle text when the frame
     * reports disabled.
     */
    private static String decodeString26(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(28);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(28, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(28, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 29; the constructor uses it for the indicator text.
     */
    private static String decodeString27(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(29);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(29, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(29, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same linking pattern using cell 30, the last of the 31 cells; the constructor uses it for
     * the toggle button's initial text.
     */
    private static String decodeString28(int index, long key) {
        CallSiteLinker cached = CallSiteLinker.cells.get(30);
        CallSiteLinker linked;
        if (cached != null) {
            linked = cached;
        } else {
            try {
                linked = CallSiteLinker.keep(30, CallSiteLinker.bootstrapSite(siteHandle(), MethodHandles.lookup(), "", stringDecodeType()), (LinkageError)null);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(30, (Object)null, e);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrowUnchecked(thrown);
        }
    }

    static {
        // Runs first in class initialisation, so both tables hold their entries before any
        // resolver or decodeName reads them.
        initTables();
        if (getScratchInts() != null) {
            setScratchInts(new int[4]);
        }
    }
}
