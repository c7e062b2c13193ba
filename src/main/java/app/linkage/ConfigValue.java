package app.linkage;

import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ConfigValue extends Selection {
    private String value;
    private int index = 0;
    private boolean prefixed;
    private Group parent;
    private BooleanSetting items;
    private RangeSetting size, scale = RangeSetting.create(this, scaleNameSite(2297, 305679304364238L), scaleDescriptionSite(2298, 305679304364238L), "", 1.0, 100.0, 200.0, 1000.0, 1.0);
    private static Cell[] pending;
    public static Cell[] getPending() {
        return pending;
    }
    public static void setPending(Cell[] pending) {
        ConfigValue.pending = pending;
    }

    public ConfigValue(String value) {
        super();
        this.items = BooleanSetting.create(this, itemsNameSite(2299, 305679304364238L), false);
        this.size = RangeSetting.create(this, sizeNameSite(2300, 305679304364238L), sizeDescriptionSite(2301, 305679304364238L), "", 1.0, 100.0, 200.0, 1000.0);
        this.value = value;
        this.items.getChildren().add(size);
        this.prefixed = value.startsWith(prefixMarkerSite(2302, 305679304364238L));
    }

    public RangeSetting getSize() {
        return size;
    }

    public RangeSetting getScale() {
        return scale;
    }

    public void setItems(BooleanSetting items) {
        this.items = items;
    }

    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        String encoded = valuePrefixSite(2303, 305679304364238L) + StringCodec.encodeBase64(value);
        object.addProperty(valueKeySite(2304, 305679304364238L), encoded);
        object.addProperty(indexKeySite(2305, 305679304364238L), index);
        object.add(scaleKeySite(2306, 305679304364238L), scale.toJson());
        object.add(itemsKeySite(2307, 305679304364238L), items.toJson());
        object.add(sizeKeySite(2308, 305679304364238L), size.toJson());
        return object;
    }

    public ConfigValue fromJson(JsonObject object) {
        try {
            if (object.get(valueCheckSite(2309, 305679304364238L)) != null && !object.get(valueNullSite(2310, 305679304364238L)).isJsonNull()) {
                this.value = object.get(valueReadSite(2311, 305679304364238L)).getAsString();
                if (value.startsWith(encodedMarkerSite(2312, 305679304364238L))) {
                    this.value = StringCodec.decodeBase64(value.split(encodedSeparatorSite(2313, 305679304364238L))[1]);
                }

                this.prefixed = value.startsWith(prefixCheckSite(2314, 305679304364238L));
            }

            if (object.get(indexCheckSite(2315, 305679304364238L)) != null && !object.get(indexNullSite(2316, 305679304364238L)).isJsonNull()) {
                this.setValues(Collections.singletonList(object.get(indexReadSite(2317, 305679304364238L)).getAsInt()));
            } else if (object.get(legacyCheckSite(2318, 305679304364238L)) != null && !object.get(legacyNullSite(2319, 305679304364238L)).isJsonNull()) {
                int legacy = object.get(legacyReadSite(2320, 305679304364238L)).getAsInt();
                if (legacy > 0) {
                    legacy = KeyCodes.keyCodeFor(legacy);
                }

                this.setValues(Collections.singletonList(legacy));
            }

            if (object.get(itemsCheckSite(2321, 305679304364238L)) != null && !object.get(itemsNullSite(2322, 305679304364238L)).isJsonNull()) {
                items.loadFromJson(object.get(itemsReadSite(2323, 305679304364238L)).getAsJsonObject());
            }

            if (object.get(scaleCheckSite(2324, 305679304364238L)) != null && !object.get(scaleNullSite(2325, 305679304364238L)).isJsonNull()) {
                scale.loadFromJson(object.get(scaleReadSite(2326, 305679304364238L)).getAsJsonObject());
            }

            if (object.get(sizeCheckSite(2327, 305679304364238L)) != null && !object.get(sizeNullSite(2328, 305679304364238L)).isJsonNull()) {
                size.loadFromJson(object.get(sizeReadSite(2329, 305679304364238L)).getAsJsonObject());
            }
            return this;
        } catch (GameException exception) {
            throw unwrap(exception);
        }
    }

    @Override
    public String getDescription() {
        return String.format(descriptionFormatSite(2330, 305679304364238L), EntityFilter.STYLE, EntityFilter.STYLE, getValueName(index), EntityFilter.STYLE, EntityFilter.STYLE, getValue());
    }

    public BooleanSetting getItems() {
        return items;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void setValues(List<Integer> values) {
        try {
            if (values.isEmpty()) {
                this.index = 0;
                super.setValues(values);
                return;
            }
        } catch (GameException exception) {
            throw unwrap(exception);
        }

        this.index = values.get(0);
        super.setValues(Collections.singletonList(index));
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isPrefixed() {
        return prefixed;
    }

    public Group getParent() {
        return parent;
    }

    public void setParent(Group parent) {
        this.parent = parent;
    }

    public String getValue() {
        return value;
    }

    public void setSize(RangeSetting size) {
        this.size = size;
    }

    public void setScale(RangeSetting scale) {
        this.scale = scale;
    }

    @Override
    public void onChanged() {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    private static GameException unwrap(GameException exception) {
        return exception;
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(36);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) linkageError = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(error.getMessage());
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    private static final String[] decodedStrings;
    private static final Object[] lookupCache = new Object[5];

    static {
        decodedStrings = new String[5];
        initResolved();
        if (getPending() != null) {
            setPending(new Cell[2]);
        }
    }

    private static void initResolved() {
        lookupCache[0] = "";
        lookupCache[1] = int.class;
        decodedStrings[1] = "java/lang/Integer";
        lookupCache[2] = "";
        lookupCache[3] = "";
        lookupCache[4] = "";
    }

    private static String scaleNameSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle decoderHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ConfigValue.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static Class resolveClass(long key) {
        int index = decodeIndex(key);
        Object cached = lookupCache[index];

        Class resolved;
        try {
            if (cached instanceof String) {
                resolved = Class.forName(decodedStrings[index]);
                lookupCache[index] = resolved;
                return resolved;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

        resolved = (Class) cached;
        return resolved;
    }

    // Decodes the cached string slot selected by the key in place and returns the slot index.
    private static int decodeIndex(long key) {
        int index = (int) (key >>> 46);
        if (decodedStrings[index] != null) return index;
        Object cached = lookupCache[index];
        if (!(cached instanceof String)) return index;
        int shift;
        switch ((int) (key >>> 42 & 63L)) {
            case 0:
                shift = 31;
                break;
            case 1:
                shift = 46;
                break;
            case 2:
                shift = 3;
                break;
            case 3:
                shift = 49;
                break;
            case 4:
                shift = 2;
                break;
            case 5:
                shift = 20;
                break;
            case 6:
                shift = 13;
                break;
            case 7:
                shift = 63;
                break;
            case 8:
                shift = 17;
                break;
            case 9:
                shift = 4;
                break;
            case 10:
                shift = 1;
                break;
            case 11:
                shift = 48;
                break;
            case 12:
                shift = 37;
                break;
            case 13:
                shift = 6;
                break;
            case 14:
                shift = 22;
                break;
            case 15:
                shift = 16;
                break;
            case 16:
                shift = 54;
                break;
            case 17:
                shift = 0;
                break;
            case 18:
                shift = 23;
                break;
            case 19:
                shift = 24;
                break;
            case 20:
                shift = 9;
                break;
            case 21:
                shift = 45;
                break;
            case 22:
                shift = 61;
                break;
            case 23:
                shift = 10;
                break;
            case 24:
                shift = 41;
                break;
            case 25:
                shift = 5;
                break;
            case 26:
                shift = 60;
                break;
            case 27:
                shift = 21;
                break;
            case 28:
                shift = 50;
                break;
            case 29:
                shift = 53;
                break;
            case 30:
                shift = 36;
                break;
            case 31:
                shift = 40;
                break;
            case 32:
                shift = 59;
                break;
            case 33:
                shift = 25;
                break;
            case 34:
                shift = 62;
                break;
            case 35:
                shift = 29;
                break;
            case 36:
                shift = 26;
                break;
            case 37:
                shift = 33;
                break;
            case 38:
                shift = 52;
                break;
            case 39:
                shift = 11;
                break;
            case 40:
                shift = 51;
                break;
            case 41:
                shift = 7;
                break;
            case 42:
                shift = 56;
                break;
            case 43:
                shift = 8;
                break;
            case 44:
                shift = 47;
                break;
            case 45:
                shift = 12;
                break;
            case 46:
                shift = 57;
                break;
            case 47:
                shift = 44;
                break;
            case 48:
                shift = 32;
                break;
            case 49:
                shift = 42;
                break;
            case 50:
                shift = 58;
                break;
            case 51:
                shift = 30;
                break;
            case 52:
                shift = 55;
                break;
            case 53:
                shift = 34;
                break;
            case 54:
                shift = 14;
                break;
            case 55:
                shift = 35;
                break;
            case 56:
                shift = 15;
                break;
            case 57:
                shift = 27;
                break;
            case 58:
                shift = 19;
                break;
            case 59:
                shift = 43;
                break;
            case 60:
                shift = 18;
                break;
            case 61:
                shift = 39;
                break;
            case 62:
                shift = 38;
                break;
            default:
                shift = 28;
        }

        int offset = shift;
        int[] mask = new int[6];
        for (int i = 0; i < 6; ++i) {
            int part = (int) (key >>> 7 * (5 - i) & 127L) - offset;
            if (part < 0) {
                part += 128;
            }

            mask[i] = part;
        }

        char[] chars = ((String) cached).toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int part = mask[i % mask.length];
            if (part == 0) {
                break;
            }

            chars[i] ^= part;
        }

        decodedStrings[index] = new String(chars);
        return index;
    }

    private static String scaleDescriptionSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String valuePrefixSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String valueKeySite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String indexKeySite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String scaleKeySite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String itemsKeySite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String sizeKeySite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String itemsNameSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String sizeNameSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String sizeDescriptionSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String prefixMarkerSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, MethodHandles.lookup().findStatic(ConfigValue.class, "", bootstrapInvokeType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(13, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInvokeType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String valueCheckSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String valueNullSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String valueReadSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String encodedMarkerSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(17, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String encodedSeparatorSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(18, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(18, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String prefixCheckSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(19, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String indexCheckSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(20, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(20, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String indexNullSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(21, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(21, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String indexReadSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(22, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(22, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String legacyCheckSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(23, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(23, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String legacyNullSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(24, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(24, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String legacyReadSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(25, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(25, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String itemsCheckSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(26, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(26, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String itemsNullSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(27, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(27, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String itemsReadSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(28, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(28, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String scaleCheckSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(29, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(29, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String scaleNullSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(30, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(30, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String scaleReadSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(31, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(31, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String sizeCheckSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(32, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(32, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String sizeNullSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(33, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(33, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String sizeReadSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(34, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(34, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String descriptionFormatSite(int id, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(35, CallSiteLinker.site(decoderHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(35, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static CallSite linkSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name, type), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ")
                    .append(type.toString()).toString(), e);
        }
    }

    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] arguments) {
        try {
            MethodHandle handle = createHandle(lookup, site, name, type, ((Long) arguments[arguments.length - 1]).longValue());
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return (Object) handle.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle createHandle(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, long key) {
        // The first character of the site name selects the kind of member access.
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        try {
            MethodHandle handle;
            if (kind != 'r' && kind != '\u00cc' && kind != '\u00fc' && kind != '\u00eb') {
                method = resolveMethod(key);
                Class declaringClass = method.getDeclaringClass();
                String memberName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'w') {
                    handle = lookup.findVirtual(declaringClass, memberName, methodType);
                } else if (kind == '\u00d8') {
                    handle = lookup.findStatic(declaringClass, memberName, methodType);
                } else {
                    handle = lookup.findSpecial(declaringClass, memberName, methodType, declaringClass);
                }
            } else {
                field = resolveField(key);
                Class declaringClass = field.getDeclaringClass();
                String memberName = field.getName();
                Class fieldType = field.getType();
                if (kind == 'r') {
                    handle = lookup.findGetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00cc') {
                    handle = lookup.findSetter(declaringClass, memberName, fieldType);
                } else if (kind == '\u00fc') {
                    handle = lookup.findStaticGetter(declaringClass, memberName, fieldType);
                } else {
                    handle = lookup.findStaticSetter(declaringClass, memberName, fieldType);
                }
            }

            return MethodHandles.dropArguments(handle, type.parameterCount() - 1, long.class);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(builder.toString());
        }
    }

    private static Field resolveField(long key) {
        int index = decodeIndex(key);
        Object cached = lookupCache[index];

        if (cached instanceof String) {
            String descriptor = decodedStrings[index];
            int nameStart = descriptor.indexOf('\u0008');
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = descriptor.indexOf('\u0008', nameStart);
            String name = descriptor.substring(nameStart, nameEnd);
            nameEnd++;
            Class fieldType = resolveClass(Long.parseLong(descriptor.substring(nameEnd), 36));
            Class current = owner;

            while (true) {
                Field field = findDeclaredField(current, name, fieldType);
                if (field != null) {
                    lookupCache[index] = field;
                    return field;
                }

                Class[] interfaces = current.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Field inherited = findField(interfaces[i], name, fieldType);
                        if (inherited != null) {
                            lookupCache[index] = inherited;
                            return inherited;
                        }
                    }
                }

                if (current.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
                    throw new RuntimeException(buffer.toString());
                }

                current = current.getSuperclass();
                if (current == null) {
                    current = resolveClass(242619322199145L);
                }
            }
        }

        return (Field) cached;
    }

    private static Field findDeclaredField(Class owner, String name, Class fieldType) {
        for (Field field : owner.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == fieldType) {
                return field;
            }
        }

        return null;
    }

    private static Field findField(Class owner, String name, Class fieldType) {
        Field field = findDeclaredField(owner, name, fieldType);
        if (field != null) {
            return field;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Field inherited = findField(interfaces[i], name, fieldType);
                    if (inherited != null) {
                        return inherited;
                    }
                }

            }

            return null;
        }
    }

    private static Method resolveMethod(long key) {
        int index = decodeIndex(key);
        Object cached = lookupCache[index];

        if (cached instanceof String) {
            String descriptor = decodedStrings[index];
            int nameStart = descriptor.indexOf('\u0008');
            Class owner = resolveClass(Long.parseLong(descriptor.substring(0, nameStart), 36));
            nameStart++;
            int nameEnd = descriptor.indexOf('\u0008', nameStart);
            String name = descriptor.substring(nameStart, nameEnd);
            int count = -1;
            int position = nameEnd;

            do {
                ++count;
                ++position;
            } while ((position = descriptor.indexOf('\u0008', position)) > -1);

            int parameterCount;
            Class[] parameterTypes = new Class[parameterCount = count - 1];
            Class returnType = null;
            int start = nameEnd + 1;

            // The last type in the descriptor is the return type, the ones before it are the parameters.
            for (int i = 0; i < count; ++i) {
                int end = descriptor.indexOf('\u0008', start);
                returnType = resolveClass(Long.parseLong(descriptor.substring(start, end), 36));
                if (i < parameterCount) {
                    parameterTypes[i] = returnType;
                }

                start = end + 1;
            }

            Class current = owner;

            while (true) {
                Method method = findDeclaredMethod(current, name, returnType, parameterCount, parameterTypes);
                if (method != null) {
                    lookupCache[index] = method;
                    return method;
                }

                if (current.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((current = current.getSuperclass()) == null) {
                    resolveClass(242619322199145L);
                    break;
                }
            }

            Class searched = owner;

            while (true) {
                Class[] interfaces = searched.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; ++i) {
                        Method method = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                        if (method != null) {
                            lookupCache[index] = method;
                            return method;
                        }
                    }
                }

                if (searched.getName().equals("java.lang.Object")) {
                    break;
                }

                if ((searched = searched.getSuperclass()) == null) {
                    searched = resolveClass(242619322199145L);
                }
            }

            StringBuffer buffer = new StringBuffer();
            buffer.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');

            int i = 0;
            while (i < parameterCount) {
                buffer.append(parameterTypes[i].getName());
                if (++i < parameterCount) {
                    buffer.append(", ");
                }
            }

            buffer.append(')');
            throw new RuntimeException(buffer.toString());
        }

        return (Method) cached;
    }

    private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class[] declaredTypes = method.getParameterTypes();
                if (declaredTypes.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        if (declaredTypes[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }

        return null;
    }

    private static Method findMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        } else {
            Class[] interfaces = owner.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; ++i) {
                    Method inherited = findMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
                    if (inherited != null) {
                        return inherited;
                    }
                }

            }

            return null;
        }
    }
}
