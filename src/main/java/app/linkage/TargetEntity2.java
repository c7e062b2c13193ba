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

public class TargetEntity2 extends Chart {

    private final int slot;
    private int heading;
    private int value;

    public TargetEntity2(String name, LogLevel level, int i) {
        super(name, level);
        this.slot = i;
    }

    @Override
    public void setPosition(double x, double y) {
        final Painter painter = AppContext2.INSTANCE.getFonts().getScaledPainter(0.9);
        
        //Let's break the name down into parts
        String[] parthz = getName17()
                .split(stringSite1(2387, 328124244674708L));
        double pn1 = x;

        int distance = 0;
        try {
            if (!Game.getPlayer().isRemoved() && !Game.getTargets().get(slot).isRemoved()) {
                distance = (int) DistanceUtil.distance(Game.getPlayer(), Game.getTargets().get(slot));
            }
        } catch (GameException ex) {
            throw wrapException(ex);
        }
        value = distance;

        //Lets print the parts on their own and print a separator
        painter.drawCenteredColoredText(parthz[0], pn1, y, new Color(getLevel().getColor()));
        
        //next position
        pn1 += painter.getStringWidth(parthz[0]) + painter.getStringWidth(stringSite2(2388, 328124244674708L));
        
        //Print the second part
        painter.drawCenteredText(parthz[1], pn1, y, getModel().textColor);
        
        //next position
        pn1 += painter.getStringWidth(parthz[1]) + painter.getStringWidth(stringSite3(2389, 328124244674708L));
        
        //Lets print the third part
        painter.drawCenteredColoredText(value + stringSite4(2390, 328124244674708L), pn1, y, new Color(getLevel().getColor()));

        drawCompass(x, y);
    }

    public void drawCompass(final double adjX, final double adjY) {

        final double width = 12d;
        final double height = 18d;
        final double x = (adjX - 22d) + (width / 2d);
        final double y = (adjY - 14d) + (height / 2d);

        GL11.glPushMatrix();
        Environment.beginDraw();
        GL11.glTranslated(x, y, 0.0D);

        heading = 0;
        try {
            //Check if we are in game
            if (Game.getTargets().isActive()) {
                //Check if someone is in the slot
                if (Game.getTargets().get(slot).isPresent()) {
                    Tracer.INSTANCE.setTargetIndex(slot);

                    final double line[] = Tracer.INSTANCE.getPositions();
                    if (line.length > 0) {
                        final double arrowX = line[0];
                        final double arrowY = Game.getDisplayHeight() - line[1];

                        heading = smoothHeading(angleTo(
                                Game.getDisplayWidth() / 1.7, Game.getDisplayHeight(), arrowX, arrowY)
                                + (line[2] > 1.0 ? 180 : 0));
                    }
                }
            }

        } catch (GameException e) {
            throw wrapException(e);
        }
        GL11.glRotatef(heading, 0F, 0F, 1F);
        Draw.drawQuad(-(width / 2d), height / 2d, 0d, -(height / 2d),
                width / 2d, height / 2d, 0d, height / 4d, new Color(getLevel().getColor()));

        Environment.endDraw();

        GL11.glPopMatrix();
    }

    public int angleTo(final double x1, final double y1, final double x2, final double y2) {
        double angle = 0;

        final double dx = x1 - x2;
        final double dy = y1 - y2;

        if (dy > 0 && dx > 0) {
            angle = Math.toDegrees(-Math.atan(dx / dy));
        } else if (dy > 0 && dx < 0) {
            angle = Math.toDegrees(-Math.atan(dx / dy));
        } else if (dy < 0 && dx > 0) {
            angle = -90 + (Math.toDegrees(Math.atan(dy / dx)));
        } else if (dy < 0 && dx < 0) {
            angle = 90 + (Math.toDegrees(Math.atan(dy / dx)));
        }

        angle = (int) angle % 360;

        if (angle > 180) {
            angle = 360 - angle;
        }

        if (angle < -180) {
            angle = 360 + angle;
        }

        return (int) angle;
    }

    public int smoothHeading(final int target) {
        final double smoothHeadingThreshold = 45;
        final double smoothHeadingDamp = 2.0;
        final double smoothHeadingMaxStep = 20.0;

        final double diff = heading - target;

        if (diff >= smoothHeadingThreshold) {
            return (int) (target - Math.min(diff / smoothHeadingDamp, smoothHeadingMaxStep));
        } else if (diff <= -smoothHeadingThreshold) {
            return (int) (target - Math.max(diff / smoothHeadingDamp, -smoothHeadingMaxStep));
        }
        return target;
    }

    @Override
    public double getX() {
        return AppContext2.INSTANCE.getFonts().getPainter().getStringWidth(getName17()
                .replaceAll(stringSite0(2386, 328124244674708L), "")) + 40;
    }

    @Override
    public double getY() {
        return AppContext2.INSTANCE.getFonts().getPainter().getStringHeight(getName17()) * 0.9;
    }

    private static GameException wrapException(GameException e) {
        return e;
    }

    private static final Object[] resolved = new Object[5];

    private static final String[] symbols = new String[5];
    
    static {
    	initTables();
    
    resolved[1] = int.class;
    symbols[1] = "java/lang/Integer";
    }

/* reflective resolution of methods, fields and classes*/


    private static void initTables() {
    	resolved[0] = "";
    	resolved[2] = "";
    	resolved[3] = "";
    	resolved[4] = "";
    }

  private static final class Linkage {

    static final AtomicReferenceArray<Linkage> cells
        = new AtomicReferenceArray<Linkage>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int site, Object value, LinkageError error) {
      cells.compareAndSet(site, null, new Linkage(value, error));
      return cells.get(site);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        boolean match = ((CallSite) site).getTarget().type().equals(arguments[2]);
        if (match) {
          return site;
        }
        throw new WrongMethodTypeException();
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        boolean valid = (bootstrap.type().parameterCount() >= 2)
            && (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class);
        if (!valid) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(
            bootstrap.invokeWithArguments(arguments));
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
      throw (T) t;
    }
  }

    private static Object invokeLinked(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType type, Object[] args) {
        try {
            final long info = (Long) args[args.length - 1];
            MethodHandle target = linkHandle(lookup, callSite, name, type, info);
            callSite.setTarget(MethodHandles.explicitCastArguments(target, type));
            return target.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle boot = invokeBootstrap().asCollector(Object[].class, type.parameterCount());
            callSite.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(boot, 0, lookup, callSite, name, type), type)
            );
        } catch (Exception e) {
            throw new RuntimeException(
                    "" + " : " + name + " : " + type.toString(), e
            );
        }
        return callSite;
    }
    private static Field resolveField(long info) {
        final int fieldIdx = decodeIndex(info);
        if (resolved[fieldIdx] instanceof String) {
            final String desc = symbols[fieldIdx];
            int clsNameEnd = desc.indexOf(8);
            Class<?> ownerClass = resolveClass(Long.parseLong(desc.substring(0, clsNameEnd), 36));
            int nameEnd = desc.indexOf(8, ++clsNameEnd);
            String name = desc.substring(clsNameEnd, nameEnd);

            Class<?> type = resolveClass(Long.parseLong(desc.substring(nameEnd + 1), 36));
            for (Class<?> start = ownerClass;;) {
                Field f = findDeclaredField(start, name, type);
                if (f != null) {
                    resolved[fieldIdx] = f;
                    return f;
                }
                Class<?>[] interfaces = start.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        f = findInterfaceField(interfaces[i], name, type);
                        if (f != null) {
                            resolved[fieldIdx] = f;
                            return f;
                        }
                    }
                }
                if (start.getName().equals("java.lang.Object")) {
                    break;
                }
                start = start.getSuperclass();
                if (start == null) {
                    start = resolveClass(258773338519314L);
                }
            }

            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException").append(" in ").append(ownerClass.getName())
                    .append(' ').append(type.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
        }
        return (Field) resolved[fieldIdx];
    }
private static Field findInterfaceField(Class iface, String name, Class type) {
        Field f = findDeclaredField(iface, name, type);
        if (f != null) {
            return f;
        }
        Class<?>[] interfaces = iface.getInterfaces();
        if (interfaces != null) {
            int i = 0;
            while (i < interfaces.length) {
                f = findInterfaceField(interfaces[i], name, type);
                if (f != null) {
                    return f;
                }
                i++;
            }
        }
        return null;
    }

    private static Field findDeclaredField(Class href, String startStr, Class startStr2b) {
        Field[] fields = href.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(startStr)) {
                Class<?> ftype = fields[i].getType();
                if (ftype == startStr2b) {
                    return fields[i];
                }
            }
        }
        return null;
    }

    private static MethodHandle linkHandle(MethodHandles.Lookup lookup, MutableCallSite callSite,
            String name, MethodType type, final long info) {

        char typeHint = name.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle handle;
        try {
            // field handles
            if ((typeHint == 0xc9) //getField
                    || (typeHint == 0xa3) //setField
                    || (typeHint == 0xdd) //getStaticField
                    || (typeHint == 0x72)) { //setStaticField
                field = resolveField(info);
                Class<?> ownerClass = field.getDeclaringClass();
                String fname = field.getName();
                Class<?> ftype = field.getType();
                if (typeHint == 0xc9) {
                    handle = lookup.findGetter(ownerClass, fname, ftype);//getField
                } else if (typeHint == 0xa3) {
                    handle = lookup.findSetter(ownerClass, fname, ftype);//setField
                } else if (typeHint == 0xdd) {
                    handle = lookup.findStaticGetter(ownerClass, fname, ftype);//getStaticField
                } else {
                    handle = lookup.findStaticSetter(ownerClass, fname, ftype);//setStaticField
                }
            } else {
                // method and interface method
                method = resolveMethod(info);
                Class<?> ownerClass = method.getDeclaringClass();
                String mname = method.getName();
                Class<?> mreturn = method.getReturnType();
                MethodType mtype = MethodType.methodType(mreturn, method.getParameterTypes());
                if (typeHint == 0x64) {
                    handle = lookup.findVirtual(ownerClass, mname, mtype);
                } else if (typeHint == 0xe9) {
                    handle = lookup.findStatic(ownerClass, mname, mtype);
                } else {
                    handle = lookup.findSpecial(ownerClass, mname, mtype, ownerClass);
                }
            }
            // ignore the trailing long link-info argument
            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
            return handle;
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ");
            sb.append(field != null ? field.toString() : (method != null ? method.toString() : " null "));
            sb.append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    private static Method resolveMethod(long info) {
        final int methodIndex = decodeIndex(info);
        if (resolved[methodIndex] instanceof String) {
            final String desc = symbols[methodIndex];
            int clsNameEnd = desc.indexOf(8);
            Class<?> ownerClass = resolveClass(Long.parseLong(desc.substring(0, clsNameEnd), 36));
            int nameEnd = desc.indexOf(8, ++clsNameEnd);
            String name = desc.substring(clsNameEnd, nameEnd);
            int noTypes = -1;
            int at = nameEnd;
            do {
                noTypes++;
                at++;
            } while ((at = desc.indexOf(8, at)) > -1);
            Class<?> mreturn = null;
            Class<?>[] m_args = new Class[noTypes - 1];
            for (int i = 0, end = nameEnd + 1; i < noTypes; i++, end++) {//other types of the descriptor
                int tend = desc.indexOf(8, end);
                mreturn = resolveClass(Long.parseLong(desc.substring(end, tend), 36));// return type at last
                if (i < m_args.length) {
                    m_args[i] = mreturn;
                }
                end = tend;
            }
            for (Class<?> start = ownerClass;;) {
                Method m = findDeclaredMethod(start, name, mreturn, m_args.length, m_args);
                if (m != null) {
                    resolved[methodIndex] = m;
                    return m;
                }
                if (start.getName().equals("java.lang.Object")) {
                    break;
                }
                start = start.getSuperclass();
                if (start == null) {
                    start = resolveClass(258773338519314L);
                    break;
                }
            }

            for (Class<?> start = ownerClass;;) {
                Class<?>[] interfaces = start.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method m = findMethodInHierarchy(interfaces[i], name, mreturn, m_args.length, m_args);
                        if (m != null) {
                            resolved[methodIndex] = m;
                            return m;
                        }
                    }
                }
                if (start.getName().equals("java.lang.Object")) {
                    break;
                }
                start = start.getSuperclass();
                if (start == null) {
                    start = resolveClass(258773338519314L);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchMethodException").append(" in ").append(ownerClass.getName())
                    .append(' ').append(mreturn.getName()).append(' ').append(name).append('(');
            for (int i = 0; i < m_args.length;) {
                sb.append(m_args[i].getName());
                if (++i < m_args.length) {
                    sb.append(", ");
                }
            }
            sb.append(')');
            throw new RuntimeException(sb.toString());
        }
        return (Method) resolved[methodIndex];
    }
private static Method findMethodInHierarchy(Class interf, String start, Class startstr2b, int mtype, Class[] mtype2b) {
        Method m = findDeclaredMethod(interf, start, startstr2b, mtype, mtype2b);
        if (m != null) {
            return m;
        }
        Class<?>[] interfaces = interf.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                m = findMethodInHierarchy(interfaces[i], start, startstr2b, mtype, mtype2b);
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    private static Method findDeclaredMethod(Class href, String startStr, Class startStr2b, int mtype, Class[] mtype2b) {
        Method[] dmethods = href.getDeclaredMethods();
        for (int i = 0; i < dmethods.length; i++) {
            if (dmethods[i].getName().equals(startStr) && dmethods[i].getReturnType() == startStr2b) {
                Class[] dmethods2b = dmethods[i].getParameterTypes();
                if (dmethods2b.length == mtype) {
                    int x = 0;
                    while (x < mtype) {
                        if (dmethods2b[x] != mtype2b[x]) {
                            break;
                        }
                        ++x;
                    }
                    if (x >= mtype) {
                        return dmethods[i];
                    }
                }
            }
        }
        return null;
    }

    private static Class<?> resolveClass(long info) {
        Class<?> clazz = null;
        final int clsIdx = decodeIndex(info);
        try {
            if (resolved[clsIdx] instanceof String) {
                clazz = Class.forName(symbols[clsIdx]);
                resolved[clsIdx] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        clazz = (Class) resolved[clsIdx];
        return clazz;
    }

    private static int decodeIndex(long info) {
        int index = (int) (info >>> 46);
        if (symbols[index] != null) {
            return index;
        }
        Object entry = resolved[index];
        if (!(entry instanceof String)) {
            return index;
        }
        int key;
        // the six bits below the index select the key offset
        switch ((int) (info >>> 42 & 0x3fL)) {
            case 0:
                key = 35;
                break;
            case 1:
                key = 59;
                break;
            case 2:
                key = 15;
                break;
            case 3:
                key = 27;
                break;
            case 4:
                key = 24;
                break;
            case 5:
                key = 56;
                break;
            case 6:
                key = 8;
                break;
            case 7:
                key = 11;
                break;
            case 8:
                key = 16;
                break;
            case 9:
                key = 20;
                break;
            case 10:
                key = 48;
                break;
            case 11:
                key = 58;
                break;
            case 12:
                key = 17;
                break;
            case 13:
                key = 3;
                break;
            case 14:
                key = 51;
                break;
            case 15:
                key = 62;
                break;
            case 16:
                key = 22;
                break;
            case 17:
                key = 34;
                break;
            case 18:
                key = 28;
                break;
            case 19:
                key = 41;
                break;
            case 20:
                key = 13;
                break;
            case 21:
                key = 52;
                break;
            case 22:
                key = 55;
                break;
            case 23:
                key = 49;
                break;
            case 24:
                key = 45;
                break;
            case 25:
                key = 63;
                break;
            case 26:
                key = 7;
                break;
            case 27:
                key = 42;
                break;
            case 28:
                key = 33;
                break;
            case 29:
                key = 44;
                break;
            case 30:
                key = 18;
                break;
            case 31:
                key = 6;
                break;
            case 32:
                key = 14;
                break;
            case 33:
                key = 9;
                break;
            case 34:
                key = 60;
                break;
            case 35:
                key = 37;
                break;
            case 36:
                key = 30;
                break;
            case 37:
                key = 5;
                break;
            case 38:
                key = 12;
                break;
            case 39:
                key = 50;
                break;
            case 40:
                key = 39;
                break;
            case 41:
                key = 43;
                break;
            case 42:
                key = 57;
                break;
            case 43:
                key = 19;
                break;
            case 44:
                key = 4;
                break;
            case 45:
                key = 61;
                break;
            case 46:
                key = 32;
                break;
            case 47:
                key = 2;
                break;
            case 48:
                key = 54;
                break;
            case 49:
                key = 10;
                break;
            case 50:
                key = 23;
                break;
            case 51:
                key = 26;
                break;
            case 52:
                key = 38;
                break;
            case 53:
                key = 21;
                break;
            case 54:
                key = 46;
                break;
            case 55:
                key = 1;
                break;
            case 56:
                key = 36;
                break;
            case 57:
                key = 0;
                break;
            case 58:
                key = 29;
                break;
            case 59:
                key = 47;
                break;
            case 60:
                key = 40;
                break;
            case 61:
                key = 53;
                break;
            case 62:
                key = 25;
                break;
            default:
                key = 31;
                break;
        }

        int[] keyBytes = new int[6];
        for (int pos = 0; pos < 6; pos++) {
            int b = (int) (info >>> 7 * (5 - pos) & 0x7fL) - key;
            if (b < 0) {
                b += 128;
            }
            keyBytes[pos] = b;
        }

        final char[] chars = ((String) entry).toCharArray();
        int keyLen = keyBytes.length;
        for (int pos = 0; pos < chars.length; pos++) {
            int b = keyBytes[pos % keyLen];
            if (b == 0) {// stop at 0
                break;
            }
            chars[pos] = (char) (chars[pos] ^ b);
        }
        symbols[index] = new String(chars);
        return index;
    }

    private static MethodHandle invokeBootstrap() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(
        TargetEntity2.class, "", invokeSiteType()
                );
                cell = Linkage.keep(6, method, null);
            } catch (ReflectiveOperationException e) {
                cell = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cell = Linkage.keep(6, null, e);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType invokeSiteType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class,
            String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodHandle stringBootstrap() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(
        TargetEntity2.class, "", bootstrapType()
                );
                cell = Linkage.keep(1, method, null);
            } catch (ReflectiveOperationException e) {
                cell = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cell = Linkage.keep(1, null, e);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType stringSiteType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static String stringSite0(int p0, long p1) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                final Object site = Linkage.createCallSite(
                        stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()
                );
                cell = Linkage.keep(0, site, null);
            } catch (LinkageError e) {
                cell = Linkage.keep(0, null, e);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>passThrough(t);
        }
    }

    private static String stringSite1(int p0, long p1) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                final Object site = Linkage.createCallSite(
                        stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()
                );
                cell = Linkage.keep(2, site, null);
            } catch (LinkageError e) {
                cell = Linkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>passThrough(t);
        }
    }

    private static String stringSite2(int p0, long p1) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                final Object site = Linkage.createCallSite(
                        stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()
                );
                cell = Linkage.keep(3, site, null);
            } catch (LinkageError e) {
                cell = Linkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>passThrough(t);
        }
    }

    private static String stringSite3(int p0, long p1) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                final Object site = Linkage.createCallSite(
                        stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()
                );
                cell = Linkage.keep(4, site, null);
            } catch (LinkageError e) {
                cell = Linkage.keep(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>passThrough(t);
        }
    }

    private static String stringSite4(int p0, long p1) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                final Object site = Linkage.createCallSite(
                        stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()
                );
                cell = Linkage.keep(5, site, null);
            } catch (LinkageError e) {
                cell = Linkage.keep(5, null, e);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>passThrough(t);
        }
    }
}
