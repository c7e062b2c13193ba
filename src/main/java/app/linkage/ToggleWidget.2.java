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

public class ToggleWidget extends Actor
    implements Labeled
{
    private Marker model;
    private static final String decodedStrings[];
    private static final Object linkCache[] = new Object[5];
    private WrappedTextBox gauge;
    private BoolWrapper toolbar;
    private WrappedTextBox header;
    private WrappedTextBox legend;
    private boolean toggled;
    private WrappedTextBox footer;

    static
    {
        decodedStrings = new String[5];
        initStrings();
    }

    public ToggleWidget()
    {
        toggled = true;
        model = new Marker(Defaults.MARKER);
        setStyle(Defaults.PANEL);
        setPosX(300D);
        setPosY(100D);
        setEnabled(false);
        getTitleBar().setHighlighted(false);
        getTitleBar().setText(titleText(5385, 334192887250298L));
        setPanel(new PanelView(this, this, panelFirstText(5386, 334192887250298L), panelSecondText(5387, 334192887250298L)));
        toolbar = new BoolWrapper(AppContext.INSTANCE.getViewSettings().toolbar);
        gauge = new WrappedTextBox(AppContext.INSTANCE.getPanelSettings().gauge);
        header = new WrappedTextBox(AppContext.INSTANCE.getViewSettings().header);
        footer = new WrappedTextBox(AppContext.INSTANCE.getPanelSettings().footer);
        legend = new WrappedTextBox(AppContext.INSTANCE.getPanelSettings().legend);
        toolbar.setStyle(Defaults.ENTRY);
        gauge.setStyle(Defaults.ENTRY);
        header.setStyle(Defaults.ENTRY);
        footer.setStyle(Defaults.ENTRY);
        legend.setStyle(Defaults.ENTRY);
        toolbar.setEnabled(false);
        gauge.setEnabled(false);
        header.setEnabled(false);
        footer.setEnabled(false);
        legend.setEnabled(false);
        model.setEnabled(false);
    }

    @Override
    public String getLabel()
    {
        return labelText(5389, 334192887250298L);
    }

    public void setUp()
    {
        ensureTheme();
        addChildren(new Widget[] {
            toolbar, gauge, header, footer, legend, model
        });
        addChild(new BootstrapScreen(screenText(5388, 334192887250298L)), new Object[0]);
        for(Profile profile : AppContext.INSTANCE.getViewSettings().getProfiles())
            addChild(new ReflectiveBridge(profile).setHandler(new ActionHandler(this, profile)), new Object[0]);

        layout();
    }

    @Override
    public void refresh()
    {
    }

    @Override
    public boolean isToggled()
    {
        return toggled;
    }

    @Override
    public void paint()
    {
    }

    @Override
    public void toggle()
    {
        toggled = !toggled;
        Widget widgets[] = getChildren();
        int i = 0;
        for(int j = widgets.length; i < j; i++)
        {
            Widget widget = widgets[i];
            if(!(widget instanceof ClickableWidget))
                widget.setEnabled(toggled);
        }

        layout();
    }

    static WrappedTextBox getHeader(ToggleWidget toggleWidget)
    {
        return toggleWidget.header;
    }

    static Marker getModel(ToggleWidget toggleWidget)
    {
        return toggleWidget.model;
    }

    static BoolWrapper getToolbar(ToggleWidget toggleWidget)
    {
        return toggleWidget.toolbar;
    }

    static WrappedTextBox getLegend(ToggleWidget toggleWidget)
    {
        return toggleWidget.legend;
    }

    static WrappedTextBox getGauge(ToggleWidget toggleWidget)
    {
        return toggleWidget.gauge;
    }

    static WrappedTextBox getFooter(ToggleWidget toggleWidget)
    {
        return toggleWidget.footer;
    }

    // Decodes the cached string addressed by a packed site key in place and returns its slot.
    private static int decodeIndex(long site)
    {
        int index = (int)(site >>> 46);
        if(decodedStrings[index] != null)
            return index;
        Object obj = linkCache[index];
        if(!(obj instanceof String))
            return index;
        int base;
        switch((int)(site >>> 42) & 0x3f)
        {
        case 0:
            base = 58;
            break;

        case 1:
            base = 42;
            break;

        case 2:
            base = 29;
            break;

        case 3:
            base = 22;
            break;

        case 4:
            base = 27;
            break;

        case 5:
            base = 39;
            break;

        case 6:
            base = 19;
            break;

        case 7:
            base = 53;
            break;

        case 8:
            base = 25;
            break;

        case 9:
            base = 49;
            break;

        case 10:
            base = 40;
            break;

        case 11:
            base = 33;
            break;

        case 12:
            base = 31;
            break;

        case 13:
            base = 63;
            break;

        case 14:
            base = 3;
            break;

        case 15:
            base = 2;
            break;

        case 16:
            base = 44;
            break;

        case 17:
            base = 28;
            break;

        case 18:
            base = 9;
            break;

        case 19:
            base = 11;
            break;

        case 20:
            base = 16;
            break;

        case 21:
            base = 45;
            break;

        case 22:
            base = 12;
            break;

        case 23:
            base = 7;
            break;

        case 24:
            base = 62;
            break;

        case 25:
            base = 14;
            break;

        case 26:
            base = 56;
            break;

        case 27:
            base = 35;
            break;

        case 28:
            base = 57;
            break;

        case 29:
            base = 37;
            break;

        case 30:
            base = 52;
            break;

        case 31:
            base = 50;
            break;

        case 32:
            base = 34;
            break;

        case 33:
            base = 15;
            break;

        case 34:
            base = 13;
            break;

        case 35:
            base = 4;
            break;

        case 36:
            base = 8;
            break;

        case 37:
            base = 55;
            break;

        case 38:
            base = 20;
            break;

        case 39:
            base = 32;
            break;

        case 40:
            base = 24;
            break;

        case 41:
            base = 60;
            break;

        case 42:
            base = 23;
            break;

        case 43:
            base = 30;
            break;

        case 44:
            base = 51;
            break;

        case 45:
            base = 6;
            break;

        case 46:
            base = 59;
            break;

        case 47:
            base = 36;
            break;

        case 48:
            base = 54;
            break;

        case 49:
            base = 48;
            break;

        case 50:
            base = 38;
            break;

        case 51:
            base = 17;
            break;

        case 52:
            base = 0;
            break;

        case 53:
            base = 10;
            break;

        case 54:
            base = 1;
            break;

        case 55:
            base = 5;
            break;

        case 56:
            base = 26;
            break;

        case 57:
            base = 43;
            break;

        case 58:
            base = 41;
            break;

        case 59:
            base = 47;
            break;

        case 60:
            base = 46;
            break;

        case 61:
            base = 18;
            break;

        case 62:
            base = 21;
            break;

        default:
            base = 61;
            break;
        }
        int deltas[] = new int[6];
        int di = 0;
        do
        {
            if(di >= 6)
                break;
            int delta = (int)(site >>> 7 * (5 - di)) & 0x7f;
            delta -= base;
            if(delta < 0)
                delta += 128;
            deltas[di] = delta;
            di++;
        } while(true);
        char string[] = ((String)obj).toCharArray();
        int si = 0;
        do
        {
            if(si >= string.length)
                break;
            int delta = deltas[si % deltas.length];
            if(delta == 0)
                break;
            string[si] ^= delta;
            si++;
        } while(true);
        decodedStrings[index] = new String(string);
        return index;
    }

    private static void initStrings()
    {
        Object cache[] = linkCache;
        cache[0] = "";
        cache[1] = Integer.TYPE;
        decodedStrings[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    // Bootstrap that installs a call site which resolves its real target on first invocation.
    private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String callsite, java.lang.invoke.MethodType methodtype)
    {
        MutableCallSite mutablecallsite = new MutableCallSite(methodtype);
        try
        {
            mutablecallsite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle().asCollector(Object[].class, methodtype.parameterCount()), 0, lookup, mutablecallsite, callsite, methodtype), methodtype));
            return mutablecallsite;
        }
        catch(Exception e)
        {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(callsite).append(" : ").append(methodtype.toString()).toString(), e);
        }
    }

    private static Object linkAndInvoke(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite mutablecallsite, String callsite, java.lang.invoke.MethodType methodtype, Object aobj[])
    {
        try
        {
            java.lang.invoke.MethodHandle methodhandle = resolveHandle(lookup, mutablecallsite, callsite, methodtype, ((Long)aobj[aobj.length - 1]).longValue());
            mutablecallsite.setTarget(MethodHandles.explicitCastArguments(methodhandle, methodtype));
            return ((Object) (methodhandle.asSpreader(Object[].class, aobj.length).invoke(aobj)));
        }
        catch(Throwable throwable)
        {
            throw rethrow(throwable);
        }
    }

    // The first character of the call-site name selects the kind of member access.
    private static java.lang.invoke.MethodHandle resolveHandle(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite mutablecallsite, String callsite, java.lang.invoke.MethodType methodtype, long site)
    {
        java.lang.invoke.MethodHandle methodhandle;
        Object obj;
        Object obj1;
        char kind;
        Field field;
        Method method;
        kind = callsite.charAt(0);
        field = null;
        method = null;
        obj = null;
        obj1 = null;
        try
        {
            if(kind == 'R' || kind == 208 || kind == 186 || kind == 222)
            {
                field = resolveField(site);
                obj = field.getDeclaringClass();
                callsite = field.getName();
                obj1 = field.getType();
                if(kind == 'R')
                    methodhandle = lookup.findGetter(((Class) (obj)), callsite, ((Class) (obj1)));
                else
                if(kind == 208)
                    methodhandle = lookup.findSetter(((Class) (obj)), callsite, ((Class) (obj1)));
                else
                if(kind == 186)
                    methodhandle = lookup.findStaticGetter(((Class) (obj)), callsite, ((Class) (obj1)));
                else
                    methodhandle = lookup.findStaticSetter(((Class) (obj)), callsite, ((Class) (obj1)));
            } else
            {
                method = resolveMethod(site);
                obj = method.getDeclaringClass();
                callsite = method.getName();
                obj1 = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if(kind == 252)
                    methodhandle = lookup.findVirtual(((Class) (obj)), callsite, ((MethodType) (obj1)));
                else
                if(kind == 74)
                    methodhandle = lookup.findStatic(((Class) (obj)), callsite, ((MethodType) (obj1)));
                else
                    methodhandle = lookup.findSpecial(((Class) (obj)), callsite, ((MethodType) (obj1)), ((Class) (obj)));
            }
            return MethodHandles.dropArguments(methodhandle, methodtype.parameterCount() - 1, java.lang.Long.TYPE);
        }
        catch(Exception e)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? ((Object) (field.toString())) : method != null ? ((Object) (method.toString())) : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Method findMethodInInterfaces(Class class1, String name, Class returntype, int i, Class aclass[])
    {
        Method method = findMethod(class1, name, returntype, i, aclass);
        if(method != null)
            return method;
        Class aclass1[] = class1.getInterfaces();
        if(aclass1 != null)
        {
            int j = 0;
            do
            {
                if(j >= aclass1.length)
                    break;
                Method method1 = findMethodInInterfaces(aclass1[j], name, returntype, i, aclass);
                if(method1 != null)
                    return method1;
                j++;
            } while(true);
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class class1, String name, Class type)
    {
        Field field = findField(class1, name, type);
        if(field != null)
            return field;
        Class aclass[] = class1.getInterfaces();
        if(aclass != null)
        {
            int i = 0;
            do
            {
                if(i >= aclass.length)
                    break;
                Field field1 = findFieldInInterfaces(aclass[i], name, type);
                if(field1 != null)
                    return field1;
                i++;
            } while(true);
        }
        return null;
    }

    private static Method findMethod(Class class1, String name, Class returntype, int i, Class aclass[])
    {
        Method amethod[] = class1.getDeclaredMethods();
        Method amethod1[] = amethod;
        int l = amethod1.length;
        for(int k = 0; k < l; k++)
        {
            Method method = amethod1[k];
            if(!method.getName().equals(name) || method.getReturnType() != returntype)
                continue;
            Class aclass1[] = method.getParameterTypes();
            if(aclass1.length == i)
            {
                boolean flag = true;
                int j = 0;
                do
                {
                    if(j >= i)
                        break;
                    if(aclass1[j] != aclass[j])
                    {
                        flag = false;
                        break;
                    }
                    j++;
                } while(true);
                if(flag)
                    return method;
            }
        }

        return null;
    }

    private static Field findField(Class class1, String name, Class type)
    {
        Field afield[] = class1.getDeclaredFields();
        Field afield1[] = afield;
        int j = afield1.length;
        for(int i = 0; i < j; i++)
        {
            Field field = afield1[i];
            if(field.getName().equals(name) && field.getType() == type)
                return field;
        }

        return null;
    }

    // Entry format: owner key, name, parameter type keys and return type key, separated by '\b'.
    private static Method resolveMethod(long site)
    {
        int index = decodeIndex(site);
        Object obj = linkCache[index];
        if(obj instanceof String)
        {
            String string = decodedStrings[index];
            int si = string.indexOf('\b');
            Object obj1 = string.substring(0, si);
            Class class1 = resolveClass(Long.parseLong(((String) (obj1)), 36));
            int siOld = si + 1;
            si = string.indexOf('\b', siOld);
            String s1 = string.substring(siOld, si);
            int numParams = -1;
            int i = si;
            do
            {
                numParams++;
                i++;
            } while((i = string.indexOf('\b', i)) > -1);
            Class aclass[] = new Class[numParams - 1];
            Class type = null;
            siOld = si + 1;
            for(int n = 0; n < numParams; n++)
            {
                si = string.indexOf('\b', siOld);
                obj1 = string.substring(siOld, si);
                type = resolveClass(Long.parseLong(((String) (obj1)), 36));
                if(n < aclass.length)
                    aclass[n] = type;
                siOld = si + 1;
            }

            Class class2 = class1;
            do
            {
                Method method = findMethod(class2, s1, type, aclass.length, aclass);
                if(method != null)
                {
                    obj = method;
                    linkCache[index] = obj;
                    return method;
                }
                if(class2.getName().equals("java.lang.Object"))
                    break;
                if((class2 = class2.getSuperclass()) == null)
                {
                    resolveClass(263987968142256L);
                    break;
                }
            } while(true);
            class2 = class1;
            do
            {
                Class aclass1[];
                if((aclass1 = class2.getInterfaces()) != null)
                {
                    int j = 0;
                    do
                    {
                        if(j >= aclass1.length)
                            break;
                        Method method2 = findMethodInInterfaces(aclass1[j], s1, type, aclass.length, aclass);
                        if(method2 != null)
                        {
                            obj = method2;
                            linkCache[index] = obj;
                            return method2;
                        }
                        j++;
                    } while(true);
                }
                if(class2.getName().equals("java.lang.Object"))
                    break;
                class2 = class2.getSuperclass();
                if(class2 == null)
                    class2 = resolveClass(263987968142256L);
            } while(true);
            obj1 = new StringBuffer();
            ((StringBuffer) (obj1)).append("NoSuchMethodException in ").append(class1.getName()).append(' ').append(type.getName()).append(' ').append(s1).append('(');
            for(int k = 0; k < aclass.length;)
            {
                ((StringBuffer) (obj1)).append(aclass[k].getName());
                if(++k < aclass.length)
                    ((StringBuffer) (obj1)).append(", ");
            }

            ((StringBuffer) (obj1)).append(')');
            throw new RuntimeException(((StringBuffer) (obj1)).toString());
        } else
        {
            return (Method)obj;
        }
    }

    // Entry format: owner key, name and type key, separated by '\b'.
    private static Field resolveField(long site)
    {
        int index = decodeIndex(site);
        Object obj = linkCache[index];
        if(obj instanceof String)
        {
            String string = decodedStrings[index];
            int si = string.indexOf('\b');
            Object obj1 = string.substring(0, si);
            Class class1 = resolveClass(Long.parseLong(((String) (obj1)), 36));
            int siOld = si + 1;
            si = string.indexOf('\b', siOld);
            String s1 = string.substring(siOld, si);
            String s2 = string.substring(si + 1);
            Class type = resolveClass(Long.parseLong(s2, 36));
            Class class2 = class1;
            do
            {
                Field field = findField(class2, s1, type);
                if(field != null)
                {
                    obj = field;
                    linkCache[index] = obj;
                    return field;
                }
                Class aclass[];
                if((aclass = class2.getInterfaces()) != null)
                {
                    int i = 0;
                    do
                    {
                        if(i >= aclass.length)
                            break;
                        Field field2 = findFieldInInterfaces(aclass[i], s1, type);
                        if(field2 != null)
                        {
                            obj = field2;
                            linkCache[index] = obj;
                            return field2;
                        }
                        i++;
                    } while(true);
                }
                if(class2.getName().equals("java.lang.Object"))
                    break;
                class2 = class2.getSuperclass();
                if(class2 == null)
                    class2 = resolveClass(263987968142256L);
            } while(true);
            obj1 = new StringBuffer();
            ((StringBuffer) (obj1)).append("NoSuchFieldException in ").append(class1.getName()).append(' ').append(type.getName()).append(' ').append(s1);
            throw new RuntimeException(((StringBuffer) (obj1)).toString());
        } else
        {
            return (Field)obj;
        }
    }

    // Loads and caches the class named by the decoded entry for a site key.
    private static Class resolveClass(long site)
    {
        Object obj1 = null;
        int index = decodeIndex(site);
        Object obj = linkCache[index];
        try
        {
            if(obj instanceof String)
            {
                obj = Class.forName(decodedStrings[index]);
                linkCache[index] = obj;
                return ((Class) (obj));
            }
        }
        catch(Exception exc)
        {
            throw new RuntimeException(exc.toString());
        }
        return (Class)obj;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    private static String labelText(int key, long site)
    {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(0, Linkage.site(textBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(0, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, site);
        }
        catch(Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle textBootstrapHandle()
    {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ToggleWidget.class, "", bootstrapType()), null);
            }
            catch(ReflectiveOperationException error)
            {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType()
    {
        Class<?> parameters[] = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType textSiteType()
    {
        Class<?> parameters[] = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle linkerHandle()
    {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(2, MethodHandles.lookup().findStatic(ToggleWidget.class, "", linkerType()), null);
            }
            catch(ReflectiveOperationException error)
            {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkerType()
    {
        Class<?> parameters[] = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class,
                Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String screenText(int key, long site)
    {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(3, Linkage.site(textBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(3, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, site);
        }
        catch(Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String titleText(int key, long site)
    {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(4, Linkage.site(textBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(4, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, site);
        }
        catch(Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String panelFirstText(int key, long site)
    {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(5, Linkage.site(textBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(5, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, site);
        }
        catch(Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    private static String panelSecondText(int key, long site)
    {
        Linkage linked = Linkage.cells.get(6);
        if(linked == null)
        {
            try
            {
                linked = Linkage.keep(6, Linkage.site(textBootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            }
            catch(LinkageError error)
            {
                linked = Linkage.keep(6, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, site);
        }
        catch(Throwable thrown)
        {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, cached once per slot.
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error)
        {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            if(error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite))
                    throw new ClassCastException();
                if(!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch(Error error)
            {
                throw error;
            }
            catch(Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if(bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error)
            {
                throw error;
            }
            catch(Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            if(thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if(thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if(thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            throw (T) thrown;
        }
    }
}
