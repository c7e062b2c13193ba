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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.lwjgl.opengl.GL11;

public class EspRenderer extends Cell {

    private ConfigBinder binder;

    public EspRenderer(ConfigBinder configBinder) {
        this.binder = configBinder;
    }

    @Override
    public void onDisable() {

    }

    @Override
    public void onEvent(Event2 event) {

    }

    @Override
    public void renderOverlay() {
        drawEsp(false);
    }

    @Override
    public double getRenderOffset() {
        return 0;
    }

    @Override
    public void renderOverlayLate() {
        drawEsp(true);
    }

    @Override
    public double getRenderSpacing() {
        return 0;
    }

    @Override
    public void onResize() {

    }

    private void drawEsp(boolean screen) {

        TextRenderer3 fontRenderer = Client.INSTANCE.getFontManager().getRenderer(1.0);

        double tx = getPosX();
        double ty = (float) ((float) getPosY() - (screen ? binder.getOffset().get() : -2.0));

        Parameter player = state.getPlayer();
        DistanceRegion region = state.getWorld();
        if (region.isNull()) {
            return;
        }

        if (player.isNull()) {
            return;
        }

        List entityList = region.getEntities();


        EspModule module = EspModule.getInstance();
        if (module.mode.get() == module.radarMode) {

            boolean s = GL11.glIsEnabled(3042);

            double size = module.radarSize.get();
            double s2 = size / 2;
            double dist = module.radarScale.get();
            double armsize = module.dotSize.get();

            if (module.shape.get() == module.squareShape && module.background.get()) {
                Draw.drawRoundedRect(tx, ty, size, size, new Color(0x90101010, true), false, 3.0F, 1F);
            } else if (module.background.get()) {
                GlDraw.drawCircle(tx, ty, 0.0, size, 0.0, 0.0, 0.0, 0.5);
            }

            if (module.crosshair.get()) { // Crosshair
                tx -= 0.5;
                ty -= 0.5;
                GlDraw.drawRect(tx + size / 2 - 0.5, ty + 0.5,
                        tx + size / 2 + 0.5, ty + size - 0.5,
                        new Color(0xFF656565, true));

                GlDraw.drawRect(tx + 0.5, ty + size / 2 - 0.5,
                        tx + size - 0.5, ty + size / 2 + 0.5,
                        new Color(0xFF656565, true));
            }

            if (module.background.get() && module.shape.get() == module.squareShape) { // Header bar and outline
                if (!Client.INSTANCE.getRenderState().colorSource.isVisible()) {
                    Draw.drawRoundedRect(tx + 1, ty + 0.5, size - 2, 1.5, Client.INSTANCE.getRenderState().colorSource.getColor(), false, 1.0F, 1F);
                } else {
                    Draw.drawRoundedRect(tx + 1, ty + 0.5, 2, 1.5,
                            Client.INSTANCE.getRenderState().colorSource.getColor(), false, 1.0F, 1F);

                    Color sourceColor = Client.INSTANCE.getRenderState().colorSource.getColor();

                    float[] hsb = new float[3];

                    Color.RGBtoHSB(sourceColor.getRed(), sourceColor.getGreen(), sourceColor.getBlue(), hsb);

                    float hue = hsb[0];
                    Color currentColor = sourceColor;
                    for (float width = 2; width < size - 2; width += 1) {

                        currentColor = ColorUtil.fromHsb(hue, 0.9f, 1.0f);
                        hue = (float) (hue + 0.005);

                        Draw.drawRect(tx + width, ty + 0.1, 1, 1.75,
                                currentColor);
                    }

                    Draw.drawRoundedRect(tx + size - 3, ty + 0.5, 2, 1.5, currentColor, false, 1.0F, 1F);
                }

                AlphaColor clr = new AlphaColor(Palette.defaultColor);
                clr.setAlpha(100);
                Draw.drawOutline(tx, ty, size, size, clr, 3F, 1, 1);
            }


            for (Object object : entityList) {

                if (object == player.getSelf()) {
                    continue;
                }

                EntityRef entity = new EntityRef(object);

                double distX = player.getPrevX() + (player.getX() - player.getPrevX()) * state.getTimer().getPartialTicks();
                double distY1 = player.getPrevY() + (player.getY() - player.getPrevY()) * state.getTimer().getPartialTicks();
                double distZ = entity.getPrevX() + (entity.getX() - entity.getPrevX()) * state.getTimer().getPartialTicks();
                double distY2 = entity.getPrevY() + (entity.getY() - entity.getPrevY()) * state.getTimer().getPartialTicks();

                double dx = distZ - distX;
                double dy = distY2 - distY1;

                double tx2 = tx + s2;
                double ty2 = ty + s2;

                float cos = (float) Math.cos(player.getYaw() * (Math.PI / 180));
                float sin = (float) Math.sin(player.getYaw() * (Math.PI / 180));

                double rx = -(dx * cos + dy * sin) * dist;
                double ry = -(dy * cos - dx * sin) * dist;

                double renderTx, renderTy;

                Color customColor = Color.WHITE;

                if (module.shape.get() == module.squareShape) {

                    if (module.clampToEdge.get()) {
                        rx = MathUtil.clamp(rx, -s2 + armsize / 2, s2 - armsize / 2);
                    }

                    if (module.clampToEdge.get()) {
                        ry = MathUtil.clamp(ry, -s2 + armsize / 2, s2 - armsize / 2);
                    }

                    renderTx = tx2 + rx;
                    renderTy = Math.max(ty2 + ry, ty + 4);

                } else {
                    if (module.clampToEdge.get() && Math.sqrt(rx * rx + ry * ry) > s2) {

                        float ang = (float) Math.atan2(ry, rx);

                        rx = (float) ((s2 - 0.5) * Math.cos(ang));
                        ry = (float) ((s2 - 0.5) * Math.sin(ang));
                    }

                    renderTx = tx2 + rx;
                    renderTy = ty2 + ry;
                }


                if (module.colorMode.get() == module.staticColorMode) {
                    customColor = module.staticColor.getColor();
                } else if (module.colorMode.get() == module.teamColorMode) {
                    AlphaColor clr = Client.INSTANCE.getRenderState().getTeamColor(entity, true);
                    if (clr != null) {
                        customColor = clr;
                    }
                } else if (module.colorMode.get() == module.allyColorMode) {
                    if (Client.INSTANCE.getRenderState().isTeammate((BaseEntity) entity)) {
                        customColor = module.allyColor.getColor();
                    } else {
                        customColor = module.enemyColor.getColor();
                    }
                }

                if (Client.INSTANCE.getFriendManager().isFriendName(entity.getName()) && Client.INSTANCE.getFriendManager().highlight.get()) {
                    customColor = Client.INSTANCE.getFriendManager().color.getColor();
                }

                if (Client.INSTANCE.getTargetManager().isTargetName(entity.getName()) && Client.INSTANCE.getTargetManager().highlight.get()) {
                    customColor = Client.INSTANCE.getTargetManager().color.getColor();
                }

                if (module.dotStyle.get() == module.borderedStyle) {

                    GlDraw.drawBorderedRect(renderTx - armsize / 2, renderTy - armsize / 2,
                            renderTx + armsize / 2, renderTy + armsize / 2,
                            0.5, customColor, new Color(0x50000000, true));

                } else {
                    Draw.drawRoundedSquare(renderTx - armsize / 2, renderTy - armsize / 2, armsize, 0.5, customColor);


                    Draw.drawSquareOutline((float) (renderTx - armsize / 2), (float) (renderTy - armsize / 2),
                            (float) armsize, 1, 0.75F,
                            new Color(0xFF000000, true));
                }
            }


            // Restore blending if it was on before and got switched off while drawing
            if (s) {
                if (GL11.glIsEnabled(3042)) {
                    return;
                }

                GL11.glEnable(3042);
            }

        } else {


            List<EntityRef> outputList = new ArrayList<>();

            int textOffset = 0;

            List<Object> tmpList = new ArrayList<>();
            int maxDist = module.maxDistance.get().intValue();
            for (Object object : entityList) {

                if (!LinkConfig.node2.isAssignableFrom(object.getClass())) {
                    continue;
                }

                if (object == player.getSelf()) {
                    continue;
                }

                if (tmpList.contains(object)) {
                    continue;
                }

                EntityRef entity = new EntityRef(object);

                if (maxDist != 0) {
                    if (!(player.getDistanceTo(entity) <= maxDist)) {
                        continue;
                    }
                }

                if (Client.INSTANCE.getRenderState().isExcluded((BaseEntity) entity)) {
                    continue;
                }

                outputList.add(entity);
                tmpList.add(object);
            }

            if (outputList.isEmpty()) {
                return;
            }

            outputList.sort(new DistanceComparator5(this, player));

            int maxHistory = module.maxEntries.get().intValue();

            int moreTargets = 0;

            if (module.maxEntries.get().doubleValue() != 0.0) {
                if (outputList.size() > maxHistory) {
                    moreTargets = outputList.size() - maxHistory;
                    outputList = outputList.subList(0, maxHistory);
                }
            }

            for (EntityRef entity : outputList) {

                int distance = (int) player.getDistanceTo(entity);

                String label;
                if (distance > 100) {
                    label = decryptText(5232, 312712877884173L);
                } else if (distance > 50) {
                    label = decryptText2(5233, 312712877884173L);
                } else {
                    label = decryptText3(5234, 312712877884173L);
                }

                String distanceString = String.format("", label, distance);

                if (module.background.get()) {
                    GlDraw.drawRect(tx, ty + textOffset, tx + getHeight(), ty + textOffset + 10, new Color(20, 20, 20, 180));
                    GlDraw.drawRect(tx, ty + textOffset + 9.5, tx + getHeight(), ty + textOffset + 10, new Color(25, 25, 25, 65));
                }

                int customColor1;
                if (Client.INSTANCE.getFriendManager().isFriend(entity)) {
                    customColor1 = Client.INSTANCE.getFriendManager().color.getRgb();
                } else if (Client.INSTANCE.getTargetManager().isTarget(entity)) {
                    customColor1 = Client.INSTANCE.getTargetManager().color.getRgb();
                } else {
                    customColor1 = 0xFFFFFFFF;
                }

                fontRenderer.drawString(entity.getName(), tx + 1, ty + 2 + textOffset, customColor1);
                fontRenderer.drawString(distanceString, tx + getHeight() - fontRenderer.getStringWidth(distanceString) - 1, ty + 2 + textOffset, 0xFFFFFFFF);

                textOffset += 10;
            }

            if (moreTargets > 0) {
                if (module.background.get()) {
                    GlDraw.drawRect(tx, ty + textOffset, tx + getHeight(), ty + textOffset + 10, new Color(20, 20, 20, 180));
                    GlDraw.drawRect(tx, ty + textOffset + 9.5, tx + getHeight(), ty + textOffset + 10, new Color(25, 25, 25, 65));
                }

                fontRenderer.drawString(moreTargets + decryptText4(5235, 312712877884173L), tx + 1, ty + 2 + textOffset, 0xFFFFFFFF);
            }
        }

    }


    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(6);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    private static MethodType bootstrapCallType() {
        Class<?>[] clsArray = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        MethodType methodType = MethodType.methodType(Object.class, clsArray);
        return methodType;
    }

    private static final String[] symbolNames;
    private static final Object[] symbolCache = new Object[5];

    static {
        symbolNames = new String[5];
        initTables();
    }

    private static void initTables() {
        Object[] cache = symbolCache;
        cache[0] = "";
        cache[1] = Integer.TYPE;
        EspRenderer.symbolNames[1] = "java/lang/Integer";
        cache[2] = "";
        cache[3] = "";
        cache[4] = "";
    }

    private static Object bootstrapCall(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            MethodHandle mh = createMethodHandle(lookup, site, name, type, (Long) args[args.length - 1]);
            site.setTarget(MethodHandles.explicitCastArguments(mh, type));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Field resolveField(long id) {
        int index = decodeIndex(id);
        Object record = symbolCache[index];
        if (record instanceof String) {
            String desc = symbolNames[index];
            int separator = desc.indexOf(8);
            long ownerId = Long.parseLong(desc.substring(0, separator), 36);
            Class owner = resolveClass(ownerId);
            int nameStart = ++separator;
            int nameEnd = desc.indexOf(8, nameStart);
            String fieldName = desc.substring(nameStart, nameEnd);
            nameStart = ++nameEnd;
            String typeText = desc.substring(nameStart);
            long typeId = Long.parseLong(typeText, 36);
            Class fieldType = resolveClass(typeId);
            Class current = owner;
            do {
                Field field;
                if ((field = findField(current, fieldName, fieldType)) != null) {
                    symbolCache[index] = field;
                    return field;
                }
                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        if ((field = findFieldInHierarchy(interfaces[i], fieldName, fieldType)) == null) continue;
                        symbolCache[index] = field;
                        return field;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = resolveClass(242460699014226L);
            } while (true);
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Field)record;
    }

    private static int decodeIndex(long id) {
        int index = (int)(id >>> 46);
        if (EspRenderer.symbolNames[index] != null) {
            return index;
        }
        Object object = EspRenderer.symbolCache[index];
        if (!(object instanceof String)) {
            return index;
        }
        int shiftBits = 0;
        switch (0x3F & (int)(id >>> 42)) {
            case 0: {
                shiftBits = 35;
                break;
            }
            case 1: {
                shiftBits = 40;
                break;
            }
            case 2: {
                shiftBits = 51;
                break;
            }
            case 3: {
                shiftBits = 31;
                break;
            }
            case 4: {
                shiftBits = 43;
                break;
            }
            case 5: {
                shiftBits = 21;
                break;
            }
            case 6: {
                shiftBits = 23;
                break;
            }
            case 7: {
                shiftBits = 46;
                break;
            }
            case 8: {
                shiftBits = 41;
                break;
            }
            case 9: {
                shiftBits = 13;
                break;
            }
            case 10: {
                shiftBits = 8;
                break;
            }
            case 11: {
                shiftBits = 20;
                break;
            }
            case 12: {
                shiftBits = 47;
                break;
            }
            case 13: {
                shiftBits = 33;
                break;
            }
            case 14: {
                shiftBits = 14;
                break;
            }
            case 15: {
                shiftBits = 55;
                break;
            }
            case 16: {
                shiftBits = 49;
                break;
            }
            case 17: {
                shiftBits = 16;
                break;
            }
            case 18: {
                shiftBits = 9;
                break;
            }
            case 19: {
                shiftBits = 62;
                break;
            }
            case 20: {
                shiftBits = 45;
                break;
            }
            case 21: {
                shiftBits = 0;
                break;
            }
            case 22: {
                shiftBits = 25;
                break;
            }
            case 23: {
                shiftBits = 56;
                break;
            }
            case 24: {
                shiftBits = 11;
                break;
            }
            case 25: {
                shiftBits = 32;
                break;
            }
            case 26: {
                shiftBits = 27;
                break;
            }
            case 27: {
                shiftBits = 42;
                break;
            }
            case 28: {
                shiftBits = 22;
                break;
            }
            case 29: {
                shiftBits = 12;
                break;
            }
            case 30: {
                shiftBits = 34;
                break;
            }
            case 31: {
                shiftBits = 48;
                break;
            }
            case 32: {
                shiftBits = 19;
                break;
            }
            case 33: {
                shiftBits = 44;
                break;
            }
            case 34: {
                shiftBits = 6;
                break;
            }
            case 35: {
                shiftBits = 38;
                break;
            }
            case 36: {
                shiftBits = 10;
                break;
            }
            case 37: {
                shiftBits = 59;
                break;
            }
            case 38: {
                shiftBits = 58;
                break;
            }
            case 39: {
                shiftBits = 7;
                break;
            }
            case 40: {
                shiftBits = 29;
                break;
            }
            case 41: {
                shiftBits = 57;
                break;
            }
            case 42: {
                shiftBits = 36;
                break;
            }
            case 43: {
                shiftBits = 53;
                break;
            }
            case 44: {
                shiftBits = 54;
                break;
            }
            case 45: {
                shiftBits = 2;
                break;
            }
            case 46: {
                shiftBits = 30;
                break;
            }
            case 47: {
                shiftBits = 1;
                break;
            }
            case 48: {
                shiftBits = 4;
                break;
            }
            case 49: {
                shiftBits = 17;
                break;
            }
            case 50: {
                shiftBits = 24;
                break;
            }
            case 51: {
                shiftBits = 61;
                break;
            }
            case 52: {
                shiftBits = 15;
                break;
            }
            case 53: {
                shiftBits = 60;
                break;
            }
            case 54: {
                shiftBits = 18;
                break;
            }
            case 55: {
                shiftBits = 26;
                break;
            }
            case 56: {
                shiftBits = 39;
                break;
            }
            case 57: {
                shiftBits = 52;
                break;
            }
            case 58: {
                shiftBits = 5;
                break;
            }
            case 59: {
                shiftBits = 3;
                break;
            }
            case 60: {
                shiftBits = 63;
                break;
            }
            case 61: {
                shiftBits = 37;
                break;
            }
            case 62: {
                shiftBits = 28;
                break;
            }
            default: {
                shiftBits = 50;
            }
        }
        int offset = shiftBits;
        int[] keys = new int[6];
        for (int i = 0; i < keys.length; ++i) {
            int raw = (int)(id >>> 7 * (5 - i) & 0x7FL);
            int key = raw - offset;
            if (key < 0) {
                key += 128;
            }
            keys[i] = key;
        }
        char[] chars = ((String)object).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key = keys[i % keys.length];
            if (key == 0) break;
            chars[i] = (char)(chars[i] ^ key);
        }
        EspRenderer.symbolNames[index] = new String(chars);
        return index;
    }

    private static Class resolveClass(long id) {
        int index = decodeIndex(id);
        Object record = symbolCache[index];
        try {
            if (record instanceof String) {
                Class cls = Class.forName(symbolNames[index]);
                symbolCache[index] = cls;
                return cls;
            }
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        Class cls = (Class)record;
        return cls;
    }

    private static MethodHandle bootstrapCallHandle() {
        LinkageCell value = LinkageCell.cells.get(5);
        if (value == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(EspRenderer.class, "", bootstrapCallType());
                value = LinkageCell.keep(5, (Object)handle, null);
            }
            catch (ReflectiveOperationException cause) {
                value = LinkageCell.keep(5, null, LinkageCell.failure(cause));
            }
            catch (LinkageError error) {
                value = LinkageCell.keep(5, null, error);
            }
        }
        return (MethodHandle)value.get();
    }

    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long id) {
        MethodHandle methodHandle;
        Field field = null;
        Method method = null;
        char kind = name.charAt(0);
        try {
            if (kind == 'k' || kind == '\u00f6' || kind == '\u00c1' || kind == '\u00dd') {
                field = resolveField(id);
                Class owner = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == '\u00dd') {
                    methodHandle = lookup.findGetter(owner, memberName, fieldType);
                } else if (kind == 'k') {
                    methodHandle = lookup.findSetter(owner, memberName, fieldType);
                } else if (kind == '\u00c1') {
                    methodHandle = lookup.findStaticGetter(owner, memberName, fieldType);
                } else {
                    methodHandle = lookup.findStaticSetter(owner, memberName, fieldType);
                }
            } else {
                method = resolveMethod(id);
                Class owner = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'U') {
                    methodHandle = lookup.findVirtual(owner, memberName, methodType);
                } else if (kind == '\u00e3') {
                    methodHandle = lookup.findStatic(owner, memberName, methodType);
                } else {
                    methodHandle = lookup.findSpecial(owner, memberName, methodType, owner);
                }
            }
            int parameterCount = type.parameterCount();
            methodHandle = MethodHandles.dropArguments(methodHandle, parameterCount - 1, new Class[]{Long.TYPE});
        }
        catch (Exception exception) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(stringBuilder.toString());
        }
        return methodHandle;
    }

    private static String decryptText4(int jsrOrdinal, long id) {
            LinkageCell value = LinkageCell.cells.get(4);
            if (value == null) {
                try {
                    Object callSite = LinkageCell.site(EspRenderer.createCallSiteHandle(), MethodHandles.lookup(), "", EspRenderer.decryptTextType());
                    value = LinkageCell.keep(4, callSite, null);
                }
                catch (LinkageError error) {
                    value = LinkageCell.keep(4, null, error);
                }
            }
            try {
                return (String)((CallSite)value.get()).getTarget().invokeExact(jsrOrdinal, id);
            }
            catch (Throwable error) {
                throw LinkageCell.pass(error);
            }
        }

    private static CallSite createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            MethodHandle methodHandle = MethodHandles.insertArguments(bootstrapCallHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, mutableCallSite, name, type});
            methodHandle = MethodHandles.explicitCastArguments(methodHandle, type);
            mutableCallSite.setTarget(methodHandle);
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
    }

    private static Method findMethod(Class owner, String methodName, Class returnType, int parameterCount, Class[] parameters) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.getName().equals(methodName) || method.getReturnType() != returnType) continue;
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != parameterCount) continue;
            int i = 0;
            while (true) {
                if (i >= parameterCount) {
                    return method;
                }
                if (parameterTypes[i] != parameters[i]) {
                    break;
                }
                i++;
            }
        }
        return null;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static Field findField(Class clazz, String fieldName, Class fieldType) {
        for (Field field : clazz.getDeclaredFields()) {
            if (!field.getName().equals(fieldName) || field.getType() != fieldType) continue;
            return field;
        }
        return null;
    }

    private static MethodType createCallSiteType() {
        Class<?>[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType methodType = MethodType.methodType(CallSite.class, clsArray);
        return methodType;
    }

    private static Field findFieldInHierarchy(Class clazz, String fieldName, Class fieldType) {
        Field field = EspRenderer.findField(clazz, fieldName, fieldType);
        if (field != null) {
            return field;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((field = EspRenderer.findFieldInHierarchy(interfaces[i], fieldName, fieldType)) == null) continue;
                return field;
            }
        }
        return null;
    }

    private static MethodType decryptTextType() {
        Class<?>[] clsArray = new Class[]{Integer.TYPE, Long.TYPE};
        MethodType methodType = MethodType.methodType(String.class, clsArray);
        return methodType;
    }

    private static Method resolveMethod(long id) {
        int index = decodeIndex(id);
        Object record = symbolCache[index];
        if (record instanceof String) {
            String desc = symbolNames[index];
            int separator = desc.indexOf(8);
            long ownerId = Long.parseLong(desc.substring(0, separator), 36);
            Class owner = resolveClass(ownerId);
            int nameStart = ++separator;
            int nameEnd = desc.indexOf(8, nameStart);
            String methodName = desc.substring(nameStart, nameEnd);
            int typeCount = -1;
            int position = nameEnd;
            do {
                ++typeCount;
            } while ((position = desc.indexOf(8, ++position)) > -1);
            Class[] parameterTypes = new Class[typeCount - 1];
            Class returnType = null;
            int i = 0;
            int typeStart = ++nameEnd;
            while (i < typeCount) {
                position = desc.indexOf(8, typeStart);
                String typeText = desc.substring(typeStart, position);
                long typeId = Long.parseLong(typeText, 36);
                returnType = EspRenderer.resolveClass(typeId);
                if (i < parameterTypes.length) {
                    parameterTypes[i] = returnType;
                }
                typeStart = ++position;
                ++i;
            }
            Class current = owner;
            do {
                Method method;
                if ((method = findMethod(current, methodName, returnType, parameterTypes.length, parameterTypes)) != null) {
                    symbolCache[index] = method;
                    return method;
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                EspRenderer.resolveClass(242460699014226L);
                break;
            } while (true);
            current = owner;
            do {
                Class[] interfaces;
                Method method;
                if ((interfaces = current.getInterfaces()) != null) {
                    for (i = 0; i < interfaces.length; ++i) {
                        if ((method = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterTypes.length, parameterTypes)) == null) continue;
                        symbolCache[index] = method;
                        return method;
                    }
                }
                if (current.getName().equals("java.lang.Object")) break;
                if ((current = current.getSuperclass()) != null) continue;
                current = EspRenderer.resolveClass(242460699014226L);
            } while (true);
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            i = 0;
            while (i < parameterTypes.length) {
                stringBuffer.append(parameterTypes[i].getName());
                if (++i >= parameterTypes.length) continue;
                stringBuffer.append(", ");
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)record;
    }

    private static Method findMethodInHierarchy(Class clazz, String methodName, Class returnType, int parameterCount, Class[] parameters) {
        Method method = findMethod(clazz, methodName, returnType, parameterCount, parameters);
        if (method != null) {
            return method;
        }
        Class[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; ++i) {
                if ((method = findMethodInHierarchy(interfaces[i], methodName, returnType, parameterCount, parameters)) == null) continue;
                return method;
            }
        }
        return null;
    }

    private static String decryptText3(int jsrOrdinal, long id) {
    LinkageCell value = LinkageCell.cells.get(3);
        if (value == null) {
            try {
                Object callSite = LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", decryptTextType());
                value = LinkageCell.keep(3, callSite, null);
            }
            catch (LinkageError error) {
                value = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(jsrOrdinal, id);
        }
        catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
        }

    private static String decryptText2(int jsrOrdinal, long id) {
        LinkageCell value = LinkageCell.cells.get(2);
        if (value == null) {
            try {
                Object callSite = LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", decryptTextType());
                value = LinkageCell.keep(2, callSite, null);
            }
            catch (LinkageError error) {
                value = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(jsrOrdinal, id);
        }
        catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    private static String decryptText(int jsrOrdinal, long id) {
    LinkageCell value = LinkageCell.cells.get(0);
        if (value == null) {
            try {
                Object callSite = LinkageCell.site(createCallSiteHandle(), MethodHandles.lookup(), "", decryptTextType());
                value = LinkageCell.keep(0, callSite, null);
            }
            catch (LinkageError error) {
                value = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)value.get()).getTarget().invokeExact(jsrOrdinal, id);
        }
        catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
        }

    private static MethodHandle createCallSiteHandle() {
        LinkageCell value = LinkageCell.cells.get(1);
        if (value == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(EspRenderer.class, "", createCallSiteType());
                value = LinkageCell.keep(1, (Object)handle, null);
            }
            catch (ReflectiveOperationException cause) {
                value = LinkageCell.keep(1, null, LinkageCell.failure(cause));
            }
            catch (LinkageError error) {
                value = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)value.get();
    }
}
