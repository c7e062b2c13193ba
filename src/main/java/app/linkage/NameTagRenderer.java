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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class NameTagRenderer extends Module2 {
    private final ColorSlider2 textColor = ColorSlider2.create(this, lookupString0(6519, 306083530060067L), new Color(255, 0, 0));

    private final BooleanSetting fadeEnabled;
    private final BooleanSetting renderEnabled;
    private final Map<Entity2, double[]> projectedEntities = new HashMap<Entity2, double[]>();
    private final NumberSetting scaleSetting;

    private static final String[] stringTable;
    private static final Object[] siteCache = new Object[5];

    public NameTagRenderer() {
        super(ModuleInfo.text(6517), 14223934, Category.SLATE, ModuleInfo.text(6518));
        renderEnabled = BooleanSetting.createLabeled(this, lookupString3(6520, 306083530060067L), false, lookupString4(6521, 306083530060067L));
        fadeEnabled = BooleanSetting.createLabeled(this, lookupString5(6522, 306083530060067L), false, lookupString6(6523, 306083530060067L));
        scaleSetting = NumberSetting.createWithStep(this, lookupString7(6524, 306083530060067L), lookupString8(6525, 306083530060067L), lookupString9(6526, 306083530060067L), 0.0D, 0.5, 1.0, 0.05);
        addSettings(new ConfigNode[]{textColor, scaleSetting, renderEnabled, fadeEnabled});
    }

    @Override
    public void collectPositions(Render3DEvent event) {
        this.projectedEntities.clear();
        Renderer renderer = StateFacade.getAttribState();
        RenderUtil.pushState();

        for (Object obj : StateFacade.getTargetView().getEntities()) {
            Entity2 posish = new Entity2(obj);
            if (isVisibleEntity(posish)) {
                // interpolated position relative to the render origin
                double[] position = RenderUtil.projectToScreen(posish.getPrevX() + (posish.getX() - posish.getPrevX()) * event.getTicks() - renderer.getInterpX(), posish.getPrevZ() + (posish.getZ() - posish.getPrevZ()) * event.getTicks() - renderer.getInterpZ(), posish.getPrevY() + (posish.getY() - posish.getPrevY()) * event.getTicks() - renderer.getInterpY());
                this.projectedEntities.put(posish, position);
            }
        }

        RenderUtil.endProjection();
    }

    public boolean isVisibleEntity(Entity2 entity) {
        if (OverlayRenderer2.isGlobalEnabled() || !entity.matches(Settings3.PLAYER_FLAG) || entity.matches(Settings3.IGNORE_FLAG)) {
            return false;
        }

        EntityRef ref = new EntityRef(entity.getRawEntity());
        return !Client.session.friends().contains((Entity2) ref) && !Client.session.friends().matches((Entity2) ref) && !Client.session.ignores().matches(ref.getName());
    }

    @Override
    public void renderNameTags() {
        Parameter parameter = StateFacade.getCachedHandle();
        if (!parameter.isDisabled() && !parameter.getConfig().isDisabled()) {
            float center = StateFacade.getLength() / 4.0F;
            float stringSize = StateFacade.getStride() / 4.0F;
            GlDraw.drawQuadWithColor(Color.WHITE, 0.0D, 0.0D, 0.0, 0.0, 0.0, 0.0D, 0.0, 0.0);
            TextRenderer2 render = StateFacade.getProgramView();
            Iterator<Entity2> nameDraw = this.projectedEntities.keySet().iterator();

            while (nameDraw.hasNext()) {
                Entity2 angle = nameDraw.next();
                double[] pos = this.projectedEntities.get(angle);
                double x = pos[0];
                double y = StateFacade.getStride() - pos[1];
                // entities in front of the camera and already on screen need no arrow
                if (pos[2] < 1.0D && isOnScreen(x / 2.0F, y / 2.0F)) {
                    continue;
                }

                float heightOffset = angleBetween(center, x / 2.0F, stringSize, y / 2.0F);
                float color = heightOffset + (pos[2] > 1.0D ? 180 : 0);
                // point on an ellipse around the screen centre in the direction of the entity
                double cx = center * scaleSetting.compute();
                double cy = stringSize * scaleSetting.compute();
                double r = Math.sqrt(1.0D / (1.0D / (cx * cx) + Math.pow(Math.tan(Math.toRadians(color)), 2.0D) / (cy * cy)));
                double xPos = r;
                double yPos = Math.tan(Math.toRadians(color)) * r;
                float tagAngle = MathUtil.wrapAngle(color + 90.0F);
                if (tagAngle < 0.0F) {
                    xPos = -xPos;
                    if (tagAngle > -180.0F) {
                        yPos = -yPos;
                    }
                }

                int alpha = (int) (parameter.getHealthOf(angle) * 1.5D);
                if (alpha > 255) {
                    alpha = 255;
                }

                if (renderEnabled.compute() && alpha < 255) {
                    GL11.glPushMatrix();
                    GlDraw.getScaledHeight();
                    String healthStr = (int) parameter.getHealthOf(angle) + lookupString1(6527, 306083530060067L);
                    GL11.glTranslated(xPos + StateFacade.getLength() / 4.0F, yPos + StateFacade.getStride() / 4.0F, 0.0D);
                    GL11.glScaled(0.5D, 0.5D, 0.0D);
                    GlState.push();
                    int fadeAlpha = fadeEnabled.compute().booleanValue() ? alpha : 0;
                    Color healthColor = new Color(255, 255, 255, 255 - fadeAlpha);
                    render.drawString(healthStr, -render.getStringWidth(healthStr) / 2.0F, -render.getHalfHeight(healthStr), ColorUtils.packArgb(healthColor.getRed(), healthColor.getGreen(), healthColor.getBlue(), healthColor.getAlpha()));
                    GlState.pop();
                    GlDraw.getScaledWidth();
                    GL11.glPopMatrix();
                }

                GL11.glPushMatrix();
                GlDraw.getScaledHeight();
                GL11.glTranslated(xPos + StateFacade.getLength() / 4.0F, yPos + StateFacade.getStride() / 4.0F, 0.0D);
                GL11.glRotatef(color - 90.0F, 0.0F, 0.0F, 1.0F);
                GL11.glScaled(0.375D, 0.5D, 0.0D);
                Color fade = textColor.getColorValue();
                TextureDraw.drawTextureZoomed(new Color(fade.getRed(), fade.getGreen(), fade.getBlue(), 255 - (fadeEnabled.compute().booleanValue() ? alpha : 0)), -16.0F, 0.0F, lookupString2(6528, 306083530060067L), 1.0F, false);
                GlDraw.getScaledWidth();
                GL11.glPopMatrix();
            }

            this.projectedEntities.clear();
        }
    }

    private float angleBetween(double x1, double x2, double y1, double y2) {
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    private boolean isOnScreen(double x, double y) {
        return x > 0.0D && y > 0.0D && x < StateFacade.getLength() / 2 && y < StateFacade.getStride() / 2;
    }

    private static String lookupString0(int id, long key) {
        Linkage currentCell = Linkage.cells.get(0);
        Object linkResult;
        if (currentCell == null) {
            try {
                linkResult = Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                currentCell = Linkage.keep(0, linkResult, null);
            } catch (LinkageError linkageError) {
                currentCell = Linkage.keep(0, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static final MethodHandle bootstrapHandle() {
        Linkage currentCell = Linkage.cells.get(1);
        if (currentCell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType linkType = bootstrapType();
                MethodHandle linkHandle = lookup.findStatic(NameTagRenderer.class, "", linkType);
                currentCell = Linkage.keep(1, linkHandle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                currentCell = Linkage.keep(1, null, Linkage.toLinkageError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                currentCell = Linkage.keep(1, null, linkageError);
            }
        }

        return (MethodHandle) currentCell.get();
    }

    private static final MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static final MethodType stringSiteType() {
        Class<?>[] params = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, params);
    }

    private static String lookupString1(int id, long key) {
        Linkage currentCell = Linkage.cells.get(2);
        Object linkResult;
        if (currentCell == null) {
            try {
                linkResult = Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                currentCell = Linkage.keep(2, linkResult, null);
            } catch (LinkageError linkageError) {
                currentCell = Linkage.keep(2, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static String lookupString2(int id, long key) {
        Linkage currentCell = Linkage.cells.get(3);
        Object linkResult;
        if (currentCell == null) {
            try {
                linkResult = Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                currentCell = Linkage.keep(3, linkResult, null);
            } catch (LinkageError linkageError) {
                currentCell = Linkage.keep(3, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static String lookupString3(int id, long key) {
        Linkage currentCell = Linkage.cells.get(4);
        Object linkResult;
        if (currentCell == null) {
            try {
                linkResult = Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                currentCell = Linkage.keep(4, linkResult, null);
            } catch (LinkageError linkageError) {
                currentCell = Linkage.keep(4, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static String lookupString4(int id, long key) {
        Linkage currentCell = Linkage.cells.get(5);
        Object linkResult;
        if (currentCell == null) {
            try {
                linkResult = Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                currentCell = Linkage.keep(5, linkResult, null);
            } catch (LinkageError linkageError) {
                currentCell = Linkage.keep(5, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static String lookupString5(int id, long key) {
        Linkage currentCell = Linkage.cells.get(6);
        Object linkResult;
        if (currentCell == null) {
            try {
                linkResult = Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                currentCell = Linkage.keep(6, linkResult, null);
            } catch (LinkageError linkageError) {
                currentCell = Linkage.keep(6, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static String lookupString6(int id, long key) {
        Linkage currentCell = Linkage.cells.get(7);
        Object linkResult;
        if (currentCell == null) {
            try {
                linkResult = Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                currentCell = Linkage.keep(7, linkResult, null);
            } catch (LinkageError linkageError) {
                currentCell = Linkage.keep(7, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static String lookupString7(int id, long key) {
        Linkage currentCell = Linkage.cells.get(8);
        Object linkResult;
        if (currentCell == null) {
            try {
                linkResult = Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                currentCell = Linkage.keep(8, linkResult, null);
            } catch (LinkageError linkageError) {
                currentCell = Linkage.keep(8, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static String lookupString8(int id, long key) {
        Linkage currentCell = Linkage.cells.get(9);
        Object linkResult;
        if (currentCell == null) {
            try {
                linkResult = Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                currentCell = Linkage.keep(9, linkResult, null);
            } catch (LinkageError linkageError) {
                currentCell = Linkage.keep(9, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static String lookupString9(int id, long key) {
        Linkage currentCell = Linkage.cells.get(10);
        Object linkResult;
        if (currentCell == null) {
            try {
                linkResult = Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                currentCell = Linkage.keep(10, linkResult, null);
            } catch (LinkageError linkageError) {
                currentCell = Linkage.keep(10, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) currentCell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrowUnchecked(thrown);
        }
    }

    private static MethodHandle dispatchHandle() {
        Linkage currentCell = Linkage.cells.get(11);
        if (currentCell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType linkType = dispatchType();
                MethodHandle linkHandle = lookup.findStatic(NameTagRenderer.class, "", linkType);
                currentCell = Linkage.keep(11, linkHandle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                currentCell = Linkage.keep(11, null, Linkage.toLinkageError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                currentCell = Linkage.keep(11, null, linkageError);
            }
        }

        return (MethodHandle) currentCell.get();
    }

    private static final MethodType dispatchType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, params);
    }

    private static void initStrings() {
        siteCache[0] = "";
        siteCache[1] = Integer.TYPE;
        stringTable[1] = "java/lang/Integer";
        siteCache[2] = "";
        siteCache[3] = "";
        siteCache[4] = "";
    }

    // Decrypts the table entry selected by the key on first use and returns its index.
    private static int decodeStringIndex(long key) {
        int rawIndex = (int) (key >>> 46);
        String cached = stringTable[rawIndex];
        if (cached != null) {
            return rawIndex;
        } else {
            Object site = siteCache[rawIndex];
            if (!(site instanceof String)) {
                return rawIndex;
            } else {
                int scramble;
                switch ((int) (key >>> 42 & 63L)) {
                    case 0:
                        scramble = 57;
                        break;
                    case 1:
                        scramble = 60;
                        break;
                    case 2:
                        scramble = 51;
                        break;
                    case 3:
                        scramble = 50;
                        break;
                    case 4:
                        scramble = 47;
                        break;
                    case 5:
                        scramble = 29;
                        break;
                    case 6:
                        scramble = 52;
                        break;
                    case 7:
                        scramble = 17;
                        break;
                    case 8:
                        scramble = 30;
                        break;
                    case 9:
                        scramble = 7;
                        break;
                    case 10:
                        scramble = 2;
                        break;
                    case 11:
                        scramble = 12;
                        break;
                    case 12:
                        scramble = 53;
                        break;
                    case 13:
                        scramble = 42;
                        break;
                    case 14:
                        scramble = 9;
                        break;
                    case 15:
                        scramble = 32;
                        break;
                    case 16:
                        scramble = 3;
                        break;
                    case 17:
                        scramble = 44;
                        break;
                    case 18:
                        scramble = 37;
                        break;
                    case 19:
                        scramble = 36;
                        break;
                    case 20:
                        scramble = 33;
                        break;
                    case 21:
                        scramble = 25;
                        break;
                    case 22:
                        scramble = 63;
                        break;
                    case 23:
                        scramble = 23;
                        break;
                    case 24:
                        scramble = 55;
                        break;
                    case 25:
                        scramble = 11;
                        break;
                    case 26:
                        scramble = 21;
                        break;
                    case 27:
                        scramble = 39;
                        break;
                    case 28:
                        scramble = 0;
                        break;
                    case 29:
                        scramble = 59;
                        break;
                    case 30:
                        scramble = 8;
                        break;
                    case 31:
                        scramble = 45;
                        break;
                    case 32:
                        scramble = 5;
                        break;
                    case 33:
                        scramble = 28;
                        break;
                    case 34:
                        scramble = 56;
                        break;
                    case 35:
                        scramble = 16;
                        break;
                    case 36:
                        scramble = 22;
                        break;
                    case 37:
                        scramble = 19;
                        break;
                    case 38:
                        scramble = 13;
                        break;
                    case 39:
                        scramble = 10;
                        break;
                    case 40:
                        scramble = 49;
                        break;
                    case 41:
                        scramble = 15;
                        break;
                    case 42:
                        scramble = 38;
                        break;
                    case 43:
                        scramble = 35;
                        break;
                    case 44:
                        scramble = 58;
                        break;
                    case 45:
                        scramble = 54;
                        break;
                    case 46:
                        scramble = 40;
                        break;
                    case 47:
                        scramble = 6;
                        break;
                    case 48:
                        scramble = 48;
                        break;
                    case 49:
                        scramble = 27;
                        break;
                    case 50:
                        scramble = 20;
                        break;
                    case 51:
                        scramble = 34;
                        break;
                    case 52:
                        scramble = 31;
                        break;
                    case 53:
                        scramble = 14;
                        break;
                    case 54:
                        scramble = 24;
                        break;
                    case 55:
                        scramble = 62;
                        break;
                    case 56:
                        scramble = 1;
                        break;
                    case 57:
                        scramble = 43;
                        break;
                    case 58:
                        scramble = 18;
                        break;
                    case 59:
                        scramble = 46;
                        break;
                    case 60:
                        scramble = 41;
                        break;
                    case 61:
                        scramble = 26;
                        break;
                    case 62:
                        scramble = 4;
                        break;
                    default:
                        scramble = 61;
                }

                int[] parts = new int[6];

                for (int i = 0; i < 6; ++i) {
                    int rawVal = (int) (key >>> 7 * (5 - i) & 127L);
                    rawVal -= scramble;
                    if (rawVal < 0) {
                        rawVal += 128;
                    }

                    parts[i] = rawVal;
                }

                char[] chars = ((String) site).toCharArray();

                for (int i = 0; i < chars.length; ++i) {
                    int part = parts[i % parts.length];
                    if (part == 0) {
                        break;
                    }

                    chars[i] ^= part;
                }

                stringTable[rawIndex] = new String(chars);
                return rawIndex;
            }
        }
    }

    private static Class<?> resolveClass(long key) {
        int classIndex = decodeStringIndex(key);
        Object site = siteCache[classIndex];

        try {
            if (site instanceof String) {
                Class resolved = Class.forName(stringTable[classIndex]);
                siteCache[classIndex] = resolved;
                return resolved;
            }
        } catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }

        return (Class) site;
    }

    private static Field findDeclaredField(Class<?> cls, String name, Class<?> type) {
        Field[] fields = cls.getDeclaredFields();

        for (Field field : fields) {
            if (field.getName().equals(name) && field.getType() == type) {
                return field;
            }
        }

        return null;
    }

    private static Method findDeclaredMethod(Class<?> cls, String methodName, Class<?> returnType, int paramCount, Class<?>[] expectedParams) {
        Method[] methods = cls.getDeclaredMethods();

        for (Method method : methods) {
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class[] actualParams = method.getParameterTypes();
                if (actualParams.length == paramCount) {
                    boolean match = true;

                    for (int i = 0; i < paramCount; ++i) {
                        if (actualParams[i] != expectedParams[i]) {
                            match = false;
                            break;
                        }
                    }

                    if (match) {
                        return method;
                    }
                }
            }
        }

        return null;
    }

    private static Method findMethodInInterfaces(Class<?> cls, String methodName, Class<?> returnType, int paramCount, Class<?>[] expectedParams) {
        Method found = findDeclaredMethod(cls, methodName, returnType, paramCount, expectedParams);
        if (found != null) {
            return found;
        } else {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    found = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, expectedParams);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    private static Field findFieldInInterfaces(Class<?> cls, String fieldName, Class<?> fieldType) {
        Field found = findDeclaredField(cls, fieldName, fieldType);
        if (found != null) {
            return found;
        } else {
            Class[] interfaces = cls.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    found = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                    if (found != null) {
                        return found;
                    }
                }
            }

            return null;
        }
    }

    private static Method resolveMethod(long key) {
        int slotIndex = decodeStringIndex(key);
        Object site = siteCache[slotIndex];
        if (site instanceof String) {
            String spec = stringTable[slotIndex];
            int sep = spec.indexOf(8);
            Class callerClass = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
            int nameStart = sep + 1;
            sep = spec.indexOf(8, nameStart);
            String methodName = spec.substring(nameStart, sep);

            // one separator-terminated entry per parameter type, the last one is the return type
            int typeCount = -1;
            int scan = sep;
            do {
                ++typeCount;
                ++scan;
            } while ((scan = spec.indexOf(8, scan)) > -1);

            int paramCount = typeCount - 1;
            Class[] params = new Class[paramCount];
            Class returnType = null;
            nameStart = sep + 1;

            for (int i = 0; i < typeCount; ++i) {
                sep = spec.indexOf(8, nameStart);
                returnType = resolveClass(Long.parseLong(spec.substring(nameStart, sep), 36));
                if (i < paramCount) {
                    params[i] = returnType;
                }

                nameStart = sep + 1;
            }

            Class searchClass = callerClass;

            do {
                Method found = findDeclaredMethod(searchClass, methodName, returnType, paramCount, params);
                if (found != null) {
                    siteCache[slotIndex] = found;
                    return found;
                }

                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    resolveClass(220713576157663L);
                    break;
                }
            } while (true);

            searchClass = callerClass;

            do {
                Class[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method found = findMethodInInterfaces(interfaces[i], methodName, returnType, paramCount, params);
                        if (found != null) {
                            siteCache[slotIndex] = found;
                            return found;
                        }
                    }
                }

                if (searchClass.getName().equals("java.lang.Object")) {
                    break;
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(220713576157663L);
                }
            } while (true);

            StringBuffer err = new StringBuffer();
            err.append("NoSuchMethodException in ").append(callerClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');

            for (int i = 0; i < paramCount; ++i) {
                err.append(params[i].getName());
                if (i + 1 < paramCount) {
                    err.append(", ");
                }
            }

            err.append(')');
            throw new RuntimeException(err.toString());
        } else {
            return (Method) site;
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite linker = new MutableCallSite(type);

        try {
            MethodHandle dynamicInvoker = MethodHandles.insertArguments(dispatchHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, linker, name, type);
            linker.setTarget(MethodHandles.explicitCastArguments(dynamicInvoker, type));
            return linker;
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
    }

    private static Object bootstrapDispatch(MethodHandles.Lookup caller, MutableCallSite linker, String name, MethodType type, Object[] args) {
        try {
            long index = (Long) args[args.length - 1];
            MethodHandle dispatch = resolveHandle(caller, linker, name, type, index);
            linker.setTarget(MethodHandles.explicitCastArguments(dispatch, type));
            return dispatch.asSpreader(Object[].class, args.length).invoke(args);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    private static Field resolveField(long key) {
        int slotIndex = decodeStringIndex(key);
        Object site = siteCache[slotIndex];
        if (site instanceof String) {
            String spec = stringTable[slotIndex];
            int sep = spec.indexOf(8);
            Class ownerClass = resolveClass(Long.parseLong(spec.substring(0, sep), 36));
            int nameStart = sep + 1;
            sep = spec.indexOf(8, nameStart);
            String fieldName = spec.substring(nameStart, sep);
            sep++;
            Class fieldType = resolveClass(Long.parseLong(spec.substring(sep), 36));
            Class searchClass = ownerClass;

            do {
                Field found = findDeclaredField(searchClass, fieldName, fieldType);
                if (found != null) {
                    siteCache[slotIndex] = found;
                    return found;
                }

                Class[] interfaces = searchClass.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        found = findFieldInInterfaces(interfaces[i], fieldName, fieldType);
                        if (found != null) {
                            siteCache[slotIndex] = found;
                            return found;
                        }
                    }
                }

                if (searchClass.getName().equals("java.lang.Object")) {
                    StringBuffer err = new StringBuffer();
                    err.append("NoSuchFieldException in ").append(ownerClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(err.toString());
                }

                searchClass = searchClass.getSuperclass();
                if (searchClass == null) {
                    searchClass = resolveClass(220713576157663L);
                }
            } while (true);
        } else {
            return (Field) site;
        }
    }

    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite linker, String op, MethodType type, long key) {
        char kind = op.charAt(0);
        Method method = null;
        MethodHandle handle = null;
        Field field = null;

        try {
            if (kind == 'z' || kind == 'p' || kind == '\u00df' || kind == 'P') {
                field = resolveField(key);
                Class ownerClass = field.getDeclaringClass();
                String name = field.getName();
                Class fieldType = field.getType();
                if (kind == 'z') {
                    handle = caller.findGetter(ownerClass, name, fieldType);
                } else if (kind == 'p') {
                    handle = caller.findSetter(ownerClass, name, fieldType);
                } else if (kind == '\u00df') {
                    handle = caller.findStaticGetter(ownerClass, name, fieldType);
                } else {
                    handle = caller.findStaticSetter(ownerClass, name, fieldType);
                }
            } else {
                method = resolveMethod(key);
                Class ownerClass = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == '$') {
                    handle = caller.findVirtual(ownerClass, methodName, methodType);
                } else {
                    if (kind == '\u00dc') {
                        handle = caller.findStatic(ownerClass, methodName, methodType);
                    } else {
                        handle = caller.findSpecial(ownerClass, methodName, methodType, ownerClass);
                    }
                }
            }

            handle = MethodHandles.dropArguments(handle, type.parameterCount() - 1, Long.TYPE);
            return handle;
        } catch (Exception exception) {
            StringBuilder err = new StringBuilder();
            err.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(err.toString());
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        stringTable = new String[5];
        initStrings();
    }

    private static final class Linkage {
        final Object value;
        final LinkageError error;

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(12);

        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    result = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(exception.getMessage());
                }

                result.initCause(exception.getCause() == null ? exception : exception.getCause());
                return result;
            }
        }

        static Object linkSite(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
