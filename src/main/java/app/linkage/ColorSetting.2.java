/*
 * Keeps one color as a slider value plus hue, saturation, brightness and alpha sub-settings and a
 * synced flag, with each component stored as a 0..1 fraction times 96. The factories split a
 * java.awt.Color with Color.RGBtoHSB and keep the source color so that refresh can apply it again.
 * toJson writes the components under string keys and loadFromJson reads them back, and toRgb and
 * the fraction getters turn them back into colors. Every key and sub-setting label comes from a
 * readString helper, which runs through a call site cached in LinkageCells. On first use,
 * bootstrap and invokeBootstrap resolve the real target from a packed long through decodeEntry,
 * resolveClass, resolveField and resolveMethod, then relink the site.
 */
package app.linkage;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds a Double as its main value in an HsbSlider config; compute, setValue, increment and
 * randomize all work on that value, while the four NumberSetting fields hold the separate
 * components.
 */
public class ColorSetting extends Setting<Double, HsbSlider> {
    /**
     * Decoded text of each link entry, filled on demand by decodeEntry; the same index in cache
     * holds the raw text or, once resolved, the Class, Field or Method.
     */
    private static final String[] linkNames;
    private final NumberSetting alpha;
    /**
     * Five slots shared with linkNames. A slot holding a String means it is not resolved yet;
     * anything else is the resolved object returned without further work.
     */
    private static final Object[] cache;
    private final NumberSetting brightness;
    /**
     * Scale factor for every component, so a fraction of 1.0 is stored as 96.
     */
    public static final int SCALE = 96;
    /**
     * Per-instance generator, used only by randomize.
     */
    private final Random random = new Random();
    private final BooleanSetting synced;
    /**
     * Set from outside through setUpdating, read by syncColor as one of its two gates, and cleared
     * by refresh after it reapplies the stored color.
     */
    private boolean updating = false;
    private final NumberSetting hue;
    /**
     * Source color kept by the factories so refresh can split it again; it stays null when the
     * constructor is called directly, and refresh then leaves the components alone.
     */
    private Color color;
    private final NumberSetting saturation;

    @Override
    public void setLocked(boolean locked) {
        // When the config names a different owner, the lock is passed on to that owner first; then
        // this setting and all four component settings take the same state.
        if (!this.getConfig().getOwner().equals(this)) {
            this.getConfig().getOwner().setLocked(locked);
        }
        super.setLocked(locked);
        this.hue.setLocked(locked);
        this.brightness.setLocked(locked);
        this.saturation.setLocked(locked);
        this.alpha.setLocked(locked);
    }

    @Override
    public void setValue(String v) {
        // Text is parsed as a double and routed through setValue(Double), so clamping and register
        // apply; malformed text throws NumberFormatException and null throws NullPointerException
        // before anything changes.
        this.setValue(Double.parseDouble(v));
    }

    public float brightnessFraction() {
        // Divides the current value by the sub-setting's own maximum; with a maximum of 96 a
        // stored 48 gives 0.5, the range that Color.HSBtoRGB and ColorUtils expect.
        return this.brightness.compute().floatValue() / (float)this.brightness.getConfig().getMaxValue();
    }

    public NumberSetting getSaturationProperty() {
        return this.saturation;
    }

    public static ColorSetting create(Object owner, String name, Color color) {
        // RGBtoHSB ignores alpha and returns hue, saturation and brightness each in 0..1; alpha is
        // read from the color separately below.
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        float h = hsb[0];
        float s = hsb[1];
        float b = hsb[2];
        int alpha = color.getAlpha();
        // The hue fraction becomes the main slider value through createWithHue, so pure red (hue
        // 0) starts the slider at 0.
        ColorSetting setting = ColorSetting.createWithHue(owner, name, h * 96.0f);
        setting.getSaturationProperty().setValue(s * 96.0);
        setting.getBrightnessProperty().setValue(b * 96.0);
        // Alpha goes from 0..255 onto the 0..96 scale; for example alpha 128 gives 128 / 255 * 96,
        // about 48.19, while saturation and brightness of pure red give 1.0 * 96 = 96.
        setting.getAlphaProperty().setValue(alpha / 255.0f * 96.0);
        // The original color is kept so that refresh can restore these components later.
        setting.color = color;
        return setting;
    }

    @Override
    public boolean loadFromJson(JsonObject jsonObject) {
        try {
            // If the base setting rejects the object, none of the component keys are read, so all
            // components keep their current values.
            if (!super.loadFromJson(jsonObject)) {
                return false;
            }
        }
        catch (GameException b) {
            // propagate returns its argument unchanged, so this throws the same GameException
            // again.
            throw ColorSetting.propagate(b);
        }
        try {
            // Each component is optional: a missing key leaves that component unchanged, so an
            // older object with fewer keys still loads. The key is fetched once for the presence
            // test and again for the read.
            if (jsonObject.has(ColorSetting.readString(6586, 309549055169589L))) {
                // Gson's getAsDouble throws when the stored element is not a number, which ends
                // the load and leaves later components unread.
                this.hue.setValue(jsonObject.get(ColorSetting.readString1(6587, 309549055169589L)).getAsDouble());
            }
        }
        catch (GameException b) {
            throw ColorSetting.propagate(b);
        }
        try {
            if (jsonObject.has(ColorSetting.readString2(6588, 309549055169589L))) {
                this.saturation.setValue(jsonObject.get(ColorSetting.readString3(6589, 309549055169589L)).getAsDouble());
            }
        }
        catch (GameException b) {
            throw ColorSetting.propagate(b);
        }
        try {
            if (jsonObject.has(ColorSetting.readString4(6590, 309549055169589L))) {
                this.brightness.setValue(jsonObject.get(ColorSetting.readString5(6591, 309549055169589L)).getAsDouble());
            }
        }
        catch (GameException b) {
            throw ColorSetting.propagate(b);
        }
        try {
            if (jsonObject.has(ColorSetting.readString6(6592, 309549055169589L))) {
                this.alpha.setValue(jsonObject.get(ColorSetting.readString7(6593, 309549055169589L)).getAsDouble());
            }
        }
        catch (GameException b) {
            throw ColorSetting.propagate(b);
        }
        try {
            if (jsonObject.has(ColorSetting.readString8(6594, 309549055169589L))) {
                // The synced flag is read as a boolean, unlike the four numeric components above.
                this.synced.setValue(jsonObject.get(ColorSetting.readString9(6595, 309549055169589L)).getAsBoolean());
            }
        }
        catch (GameException b) {
            throw ColorSetting.propagate(b);
        }
        // Reached only after every present key has loaded; true tells the caller the load went
        // through.
        return true;
    }

    @Override
    public void refresh() {
        super.refresh();
        // Only settings built by a factory have a stored color; for others refresh does nothing
        // beyond the base class.
        if (this.color != null) {
            float[] hsb = Color.RGBtoHSB(this.color.getRed(), this.color.getGreen(), this.color.getBlue(), null);
            float h = hsb[0];
            float s = hsb[1];
            float b = hsb[2];
            int alpha = this.color.getAlpha();
            // Writes the stored color's hue into the hue sub-setting, while the factories put it
            // into the main slider value.
            this.getHueProperty().setValue(h * 96.0);
            this.getSaturationProperty().setValue(s * 96.0);
            this.getBrightnessProperty().setValue(b * 96.0);
            this.getAlphaProperty().setValue(alpha / 255.0f * 96.0);
            // Clearing the flag here means a later syncColor does nothing until setUpdating(true)
            // is called again.
            this.updating = false;
        }
    }

    public boolean isUpdating() {
        return this.updating;
    }

    @Override
    public JsonObject toJson() {
        // The components are added to whatever the base class writes, so loadFromJson first lets
        // super.loadFromJson check the same object and then reads these extra keys.
        JsonObject object = super.toJson();
        // Values are written as stored on the 0..96 scale, not as fractions, so loadFromJson can
        // hand them straight to setValue.
        object.addProperty(ColorSetting.readString10(6581, 309549055169589L), this.hue.compute());
        object.addProperty(ColorSetting.readString11(6582, 309549055169589L), this.saturation.compute());
        object.addProperty(ColorSetting.readString12(6583, 309549055169589L), this.brightness.compute());
        object.addProperty(ColorSetting.readString13(6584, 309549055169589L), this.alpha.compute());
        object.addProperty(ColorSetting.readString14(6585, 309549055169589L), this.synced.compute());
        return object;
    }

    public NumberSetting getBrightnessProperty() {
        return this.brightness;
    }

    @Override
    public Double compute() {
        // Returns the slider's value, not the hue sub-setting; the two can differ because setColor
        // and the factories write the slider, while refresh and syncColor write the hue
        // sub-setting.
        return this.getConfig().getValue();
    }

    public AlphaColor getColorValue() {
        // The color is built by the slider config, so the components of this setting affect it
        // only through what the config does with them.
        return this.getConfig().getColor();
    }

    public float saturationFraction() {
        return this.saturation.compute().floatValue() / (float)this.saturation.getConfig().getMaxValue();
    }

    public boolean matchesColor(Color color) {
        try {
            // Each channel may differ by at most 1; red 100 against 101 passes, 100 against 102
            // fails. All four channels, alpha included, must pass for true.
            if (Math.abs(color.getRed() - this.getColorValue().getRed()) >= 2) {
                return false;
            }
            if (Math.abs(color.getGreen() - this.getColorValue().getGreen()) >= 2) {
                return false;
            }
            if (Math.abs(color.getBlue() - this.getColorValue().getBlue()) >= 2) {
                return false;
            }
            if (Math.abs(color.getAlpha() - this.getColorValue().getAlpha()) >= 2) {
                return false;
            }
            return true;
        }
        catch (GameException b) {
            throw ColorSetting.propagate(b);
        }
    }

    public float alphaFraction() {
        // Same ratio as the other fraction getters, using the alpha sub-setting's own maximum.
        return this.alpha.compute().floatValue() / (float)this.alpha.getConfig().getMaxValue();
    }

    public ColorSetting(Object owner, String name, HsbSlider config) {
        super(owner, name, config);
        // All four components share the slider's step, minimum and maximum; each is labelled with
        // the setting name plus a suffix and a second name from the readString helpers.
        this.hue = NumberSetting.createBasic(owner, name + ColorSetting.readString15(6571, 309549055169589L), name + ColorSetting.readString16(6572, 309549055169589L), config.getStep(), config.getMinValue(), 255.0, config.getMaxValue());
        this.brightness = NumberSetting.createBasic(owner, name + ColorSetting.readString17(6573, 309549055169589L), name + ColorSetting.readString18(6574, 309549055169589L), config.getStep(), config.getMinValue(), 87.0, config.getMaxValue());
        this.saturation = NumberSetting.createBasic(owner, name + ColorSetting.readString19(6575, 309549055169589L), name + ColorSetting.readString20(6576, 309549055169589L), config.getStep(), config.getMinValue(), 255.0, config.getMaxValue());
        this.alpha = NumberSetting.createBasic(owner, name + ColorSetting.readString21(6577, 309549055169589L), name + ColorSetting.readString22(6578, 309549055169589L), config.getStep(), config.getMinValue(), 255.0, config.getMaxValue());
        // The synced flag starts false, so syncColor does nothing until setSynced(true) or a
        // loaded value turns it on.
        this.synced = BooleanSetting.createWithLabel(owner, name + ColorSetting.readString23(6579, 309549055169589L), name + ColorSetting.readString24(6580, 309549055169589L), false);
    }

    public static ColorSetting createWithHue(Object owner, String name, double hue) {
        // A fresh slider is built for every setting, so no two settings share one config.
        HsbSlider slider = new HsbSlider(96.0, 0.0, "", "", name);
        slider.setSize(92.0);
        slider.setPosition(7.0);
        ColorSetting setting = new ColorSetting(owner, name, slider);
        // The hue becomes the setting's default before the slider is styled and clamped, so the
        // default keeps the raw argument even if clamping changes the live value.
        setting.setDefaultValue(hue);
        slider.applyStyle(setting);
        slider.setClampedValue(hue);
        // The clamped slider value is turned into a fraction and rescaled to 100 for the hue
        // sub-setting's default; a hue of 48 gives 0.5 and a default of 50.
        double d1 = slider.getValue() / 96.0;
        setting.getHueProperty().setDefaultValue(d1 * 100.0);
        return setting;
    }

    public float hueFraction() {
        return this.hue.compute().floatValue() / (float)this.hue.getConfig().getMaxValue();
    }

    public void syncColor() {
        try {
            this.setLocked(true);
            // Both gates must hold: updating must be set and the synced flag on. Otherwise only
            // the lock and unlock happen.
            if (this.updating && this.isSynced()) {
                // The hue is saved before setColor and written back afterwards, so this step
                // changes saturation, brightness, alpha and the slider value but leaves the hue
                // sub-setting where it was.
                double doubleValue = this.hue.compute();
                this.setColor(ColorUtils.hsbColor(this.hueFraction(), this.brightnessFraction(), this.saturationFraction()));
                this.hue.setValue(doubleValue);
            }
        }
        catch (GameException b) {
            throw ColorSetting.propagate(b);
        }
        this.setLocked(false);
    }

    public void increment() {
        try {
            this.setLocked(true);
            // Steps the main value by the shared hueStep preference and stores it through
            // setValue, so clamping and register apply.
            this.setValue(this.compute() + Preferences.Platform.hueStep.compute().doubleValue());
            // Wraps to the minimum when the result reaches the maximum, with no carry; at maximum
            // 96, value 95 and step 2 reach 97 or the clamped 96, and either way the value becomes
            // the minimum, not 1.
            if (this.compute() >= this.getConfig().getMaxValue()) {
                this.setValue(this.getConfig().getMinValue());
            }
        }
        catch (GameException b) {
            throw ColorSetting.propagate(b);
        }
        this.setLocked(false);
    }

    public int toRgb() {
        // Uses hue, saturation and brightness only; Color.HSBtoRGB always sets the alpha byte of
        // the packed int to 255, so the alpha sub-setting is not part of the result.
        return Color.HSBtoRGB(this.hueFraction(), this.saturationFraction(), this.brightnessFraction());
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public NumberSetting getAlphaProperty() {
        return this.alpha;
    }

    public NumberSetting getHueProperty() {
        return this.hue;
    }

    public void setColor(Color color) {
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        // The hue goes into the main slider value through the config, not into the hue
        // sub-setting; the other three go into their sub-settings on the 0..96 scale.
        this.getConfig().setClampedValue(hsb[0] * 96.0f);
        this.saturation.setValue(hsb[1] * 96.0);
        this.brightness.setValue(hsb[2] * 96.0);
        // Alpha comes from the color's own channel, 0..255 rescaled to 0..96.
        this.alpha.setValue(color.getAlpha() / 255.0f * 96.0);
    }

    public boolean isSynced() {
        return this.synced.compute();
    }

    public void setSynced(boolean enabled) {
        this.synced.setValue(enabled);
    }

    public void randomize() {
        // Draws between the slider's minimum and maximum with this instance's generator and stores
        // the result through setValue.
        this.setValue(MathHelper.randomInRange(this.random, this.getConfig().getMinValue(), this.getConfig().getMaxValue()));
    }

    private static String readString(int index0, long key) {
        // Cell 0 caches this helper's call site. The first caller builds it through the bootstrap
        // handle; if two threads race, keep lets only one cell win and both use it.
        LinkageCells linked = LinkageCells.cells.get(0);
        if (linked == null) {
            try {
                // The site's target type comes from bootstrapType1, (int, long) to String, and
                // LinkageCells.site checks that the built site has exactly this type.
                linked = LinkageCells.keep(0, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                // A linking failure is stored in the cell, so later calls rethrow the same error
                // from get rather than trying to link again.
                linked = LinkageCells.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int, long) String signature; until the site is
            // relinked this reaches invokeBootstrap, afterwards the resolved handle directly.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            // pass rethrows any throwable unchanged without wrapping, checked ones included.
            throw LinkageCells.pass(thrown);
        }
    }

    private static MethodHandle lookupHandle0() {
        // Cell 1 caches the handle for the static bootstrap method of this class, which has the
        // signature built by bootstrapType0.
        LinkageCells linked = LinkageCells.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(1, MethodHandles.lookup().findStatic(ColorSetting.class, "", ColorSetting.bootstrapType0()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures become LinkageError subtypes through failure, so one
                // type of error is stored and rethrown on every later call.
                linked = LinkageCells.keep(1, null, LinkageCells.failure(error));
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType0() {
        // Lookup, name and MethodType returning CallSite, the signature of bootstrap.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static String readString1(int index0, long key) {
        // Cell 2; loadFromJson uses this key to read the hue value after the presence test.
        LinkageCells linked = LinkageCells.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(2, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString2(int index0, long key) {
        // Cell 3; loadFromJson tests for the saturation key with this one.
        LinkageCells linked = LinkageCells.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(3, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString3(int index0, long key) {
        // Cell 4; loadFromJson reads the saturation value under this key.
        LinkageCells linked = LinkageCells.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(4, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString4(int index0, long key) {
        // Cell 5; supplies the key for the brightness presence test.
        LinkageCells linked = LinkageCells.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(5, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString5(int index0, long key) {
        // Cell 6; supplies the key for reading brightness.
        LinkageCells linked = LinkageCells.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(6, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString6(int index0, long key) {
        // Cell 7; supplies the key for the alpha presence test.
        LinkageCells linked = LinkageCells.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(7, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString7(int index0, long key) {
        // Cell 8; supplies the key for reading alpha.
        LinkageCells linked = LinkageCells.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(8, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString8(int index0, long key) {
        // Cell 9; supplies the key for the synced presence test.
        LinkageCells linked = LinkageCells.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(9, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString9(int index0, long key) {
        // Cell 10; supplies the key used to read the synced flag as a boolean.
        LinkageCells linked = LinkageCells.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(10, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    @Override
    public void setValue(Double value) {
        try {
            // The first value ever stored also becomes the default, so a setting with no value
            // gets a default before the clamped write.
            if (this.getValue() == null) {
                this.setDefaultValue(value);
            }
        }
        catch (GameException b) {
            throw ColorSetting.propagate(b);
        }
        // The value is clamped by the config, and register runs after every write, including
        // writes from loadFromJson, increment and randomize.
        this.getConfig().setClampedValue(value.doubleValue());
        this.register();
    }

    // Bootstrap for the dynamic call sites: links lazily through invokeBootstrap on first call.
    private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        // A MutableCallSite is used so invokeBootstrap can swap in the resolved target on the
        // first call.
        MutableCallSite site = new MutableCallSite(type);
        try {
            // The invokeBootstrap handle collects the site's arguments into one Object array; for
            // an (int, long) site the array holds a boxed Integer and a boxed Long.
            MethodHandle result = ColorSetting.lookupHandle1().asCollector(Object[].class, type.parameterCount());
            // Caller, site, name and type are bound in front, so the first call reaches
            // invokeBootstrap with all it needs to relink this exact site.
            MethodHandle resultBinder = MethodHandles.insertArguments(result, 0, caller, site, name, type);
            // explicitCastArguments adapts the Object-typed collector to the site's own type,
            // including boxing the primitive arguments and casting the Object result to String.
            MethodHandle resultCast = MethodHandles.explicitCastArguments(resultBinder, type);
            site.setTarget(resultCast);
            return site;
        }
        catch (Exception exception) {
            // Any failure while building the handle chain is wrapped with the name and type of the
            // site.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name).append(" : ").append(type.toString()).toString(), exception);
        }
    }

    private static Object invokeBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, MethodType type, Object[] args) {
        try {
            // The packed key is always the last argument, matching the readString helpers, which
            // pass it after the int.
            long key = (Long)args[args.length - 1];
            MethodHandle handle = ColorSetting.createMethodHandle(lookup, site, name, type, key);
            MethodHandle casted = MethodHandles.explicitCastArguments(handle, type);
            // Relinking before the first invocation means each later call through this site skips
            // this method.
            site.setTarget(casted);
            // The first call still has its arguments in an array, so a spreader feeds them into
            // the new handle to give this call its result too.
            MethodHandle spreader = handle.asSpreader(Object[].class, args.length);
            return spreader.invoke(args);
        }
        catch (Throwable undeclared) {
            // rethrow raises the throwable unchanged, so the caller sees the target's own
            // exception.
            throw ColorSetting.rethrow(undeclared);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to the type variable is erased, so any throwable, checked ones included, leaves
        // without being declared or wrapped.
        throw (T)t;
    }

    private static MethodType bootstrapType1() {
        // The (int, long) to String type used by every readString call site.
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static Field findField(Class<?> type, String fieldName, Class<?> fieldType) {
        // Only fields declared directly on the type are searched; inherited ones are found by the
        // callers walking superclasses and interfaces.
        for (Field field : type.getDeclaredFields()) {
            // Both the name and the exact field type must match, so a field with the right name
            // and a different type is skipped.
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    private static Field findFieldInInterfaces(Class<?> start, String fieldName, Class<?> fieldReturnType) {
        // Searches the type itself first, then each superinterface depth-first, returning the
        // first match.
        Field field0 = ColorSetting.findField(start, fieldName, fieldReturnType);
        if (field0 != null) {
            return field0;
        }
        // Interfaces are searched in declaration order, and recursion covers interfaces of
        // interfaces.
        Class<?>[] interfaces = start.getInterfaces();
        if (interfaces != null) {
            int n = 0;
            while (n < interfaces.length) {
                Field field1 = ColorSetting.findFieldInInterfaces(interfaces[n], fieldName, fieldReturnType);
                if (field1 == null) {
                    ++n;
                    continue;
                }
                return field1;
            }
        }
        return null;
    }

    private static Method findMethod(Class<?> type, String methodName, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        for (Method method : type.getDeclaredMethods()) {
            // Name and exact return type must match before the parameter list is compared.
            if (method.getName().equals(methodName) && method.getReturnType() == returnType) {
                Class<?>[] declared = method.getParameterTypes();
                if (declared.length == parameterCount) {
                    int i = 0;
                    while (true) {
                        if (i >= parameterCount) {
                            return method;
                        }
                        // One mismatching parameter type leaves the inner loop and moves on to the
                        // next declared method; a loop that passes all parameterCount slots
                        // returns the method.
                        if (declared[i] != parameterTypes[i]) {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        return null;
    }

    private static Method findMethodInInterfaces(Class<?> start, String methodName, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        // Same depth-first search as for fields: the type's own methods first, then each
        // superinterface in turn.
        Method method = ColorSetting.findMethod(start, methodName, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class<?>[] interfaces = start.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Method inherited = ColorSetting.findMethodInInterfaces(interfaces[i], methodName, returnType, parameterCount, parameterTypes);
                if (inherited != null) {
                    return inherited;
                }
            }
        }
        return null;
    }

    // Entry layout: owner class key, field name and field type key, separated by '\b'.
    private static Field resolveField(long key) {
        // decodeEntry picks the slot from the key's top bits and makes sure its text is decoded
        // before the entry is split.
        int index = ColorSetting.decodeEntry(key);
        Object cached = cache[index];
        // Only an unresolved slot is parsed; once a Field is cached the method returns it
        // directly.
        if (cached instanceof String) {
            String entry = linkNames[index];
            // Splits at the first separator (character 8); the text before it is the owner class
            // key in base 36.
            int classEnd = entry.indexOf(8);
            Class<?> start = ColorSetting.resolveClass(Long.parseLong(entry.substring(0, classEnd), 36));
            int fieldNameStart = classEnd + 1;
            int nameEnd = entry.indexOf(8, fieldNameStart);
            String fieldName = entry.substring(fieldNameStart, nameEnd);
            int typeNameStart = nameEnd + 1;
            // Unlike method entries, the type key runs to the end of the text with no closing
            // separator.
            Class<?> fieldReturnType = ColorSetting.resolveClass(Long.parseLong(entry.substring(typeNameStart), 36));
            Class<?> cursor = start;
            // Walks from the owner class upwards, checking each class's own fields and then its
            // interfaces before moving to the superclass.
            while (true) {
                Field field0 = ColorSetting.findField(cursor, fieldName, fieldReturnType);
                if (field0 != null) {
                    // The resolved Field replaces the String in the slot, so later calls for the
                    // same key skip parsing and searching.
                    cache[index] = field0;
                    return field0;
                }
                Class<?>[] interfaces = cursor.getInterfaces();
                if (interfaces != null) {
                    int n3 = 0;
                    while (n3 < interfaces.length) {
                        Field field1 = ColorSetting.findFieldInInterfaces(interfaces[n3], fieldName, fieldReturnType);
                        if (field1 != null) {
                            cache[index] = field1;
                            return field1;
                        }
                        ++n3;
                    }
                }
                // Reaching java.lang.Object with no match ends the search with a RuntimeException
                // naming the owner, type and field.
                if (cursor.getName().equals("java.lang.Object")) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("NoSuchFieldException in ").append(start.getName()).append(' ').append(fieldReturnType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(buffer.toString());
                }
                cursor = cursor.getSuperclass();
                if (cursor != null) continue;
                // A null superclass, as for an interface, moves the walk on to the class that
                // resolveClass returns for this constant key.
                cursor = ColorSetting.resolveClass(256211428210326L);
            }
        }
        return (Field)cached;
    }

    private static String readString10(int index0, long key) {
        // Cell 11; supplies the key under which toJson writes the hue sub-setting.
        LinkageCells linked = LinkageCells.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(11, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString11(int index0, long key) {
        // Cell 12; toJson writes saturation under this key.
        LinkageCells linked = LinkageCells.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(12, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString12(int index0, long key) {
        // Cell 13; toJson writes brightness under this key.
        LinkageCells linked = LinkageCells.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(13, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString13(int index0, long key) {
        // Cell 14; toJson writes alpha under this key.
        LinkageCells linked = LinkageCells.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(14, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString14(int index0, long key) {
        // Cell 15; toJson writes the synced flag under this key.
        LinkageCells linked = LinkageCells.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(15, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static MethodHandle lookupHandle1() {
        // Cell 16 caches the handle to invokeBootstrap, found by its signature from
        // bootstrapType2; bootstrap collects arguments into it.
        LinkageCells linked = LinkageCells.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(16, MethodHandles.lookup().findStatic(ColorSetting.class, "", ColorSetting.bootstrapType2()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = LinkageCells.keep(16, null, LinkageCells.failure(error));
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(16, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static String readString15(int index0, long key) {
        // Cell 17; the constructor appends this string to the name for the hue sub-setting's first
        // label.
        LinkageCells linked = LinkageCells.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(17, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(17, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString16(int index0, long key) {
        // Cell 18; the hue sub-setting's second label suffix.
        LinkageCells linked = LinkageCells.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(18, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(18, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static Class<?> resolveClass(long x1) {
        // Decoding happens first so that linkNames[index] holds the class name before
        // Class.forName reads it.
        int index = ColorSetting.decodeEntry(x1);
        Object cached = cache[index];
        Class<?> resolved;
        try {
            // An unresolved slot is loaded with Class.forName and cached, so each class key is
            // looked up only once.
            if (cached instanceof String) {
                resolved = Class.forName(linkNames[index]);
                cache[index] = resolved;
                return resolved;
            }
        }
        catch (Exception exception) {
            // Only the exception's text is kept in the new RuntimeException; the original is not
            // attached as its cause.
            throw new RuntimeException(exception.toString());
        }
        // An already resolved slot is returned as is; slot 1 is filled with int.class at class
        // start, so it never reaches forName.
        resolved = (Class<?>)cached;
        return resolved;
    }

    static {
        // Both arrays must exist before initStatics runs, and before any readString call, since
        // every resolver indexes into them.
        linkNames = new String[5];
        cache = new Object[5];
        ColorSetting.initStatics();
    }

    // Decodes the entry selected by the key's top bits in place, using a six-part XOR key taken from the lower bits.
    private static int decodeEntry(long key) {
        // The slot index is the key's top 18 bits; keys must fit the five slots or the array
        // access throws.
        int index = (int)(key >>> 46);
        // Decoding is done at most once per slot: text already present in linkNames is reused.
        if (linkNames[index] != null) {
            return index;
        }
        // A slot that is already resolved, or preset as for int, needs no decoding.
        Object o = cache[index];
        if (!(o instanceof String)) {
            return index;
        }
        int shift;
        select: {
            // Six bits of the key choose a shift from this table; the value 63 has no case and
            // falls through to the default below.
            switch ((int)(key >>> 42 & 63L)) {
                case 0: {
                    shift = 59;
                    break select;
                }
                case 1: {
                    shift = 31;
                    break select;
                }
                case 2: {
                    shift = 34;
                    break select;
                }
                case 3: {
                    shift = 44;
                    break select;
                }
                case 4: {
                    shift = 41;
                    break select;
                }
                case 5: {
                    shift = 32;
                    break select;
                }
                case 6: {
                    shift = 27;
                    break select;
                }
                case 7: {
                    shift = 47;
                    break select;
                }
                case 8: {
                    shift = 20;
                    break select;
                }
                case 9: {
                    shift = 61;
                    break select;
                }
                case 10: {
                    shift = 13;
                    break select;
                }
                case 11: {
                    shift = 7;
                    break select;
                }
                case 12: {
                    shift = 9;
                    break select;
                }
                case 13: {
                    shift = 63;
                    break select;
                }
                case 14: {
                    shift = 36;
                    break select;
                }
                case 15: {
                    shift = 2;
                    break select;
                }
                case 16: {
                    shift = 38;
                    break select;
                }
                case 17: {
                    shift = 62;
                    break select;
                }
                case 18: {
                    shift = 45;
                    break select;
                }
                case 19: {
                    shift = 16;
                    break select;
                }
                case 20: {
                    shift = 21;
                    break select;
                }
                case 21: {
                    shift = 18;
                    break select;
                }
                case 22: {
                    shift = 35;
                    break select;
                }
                case 23: {
                    shift = 22;
                    break select;
                }
                case 24: {
                    shift = 6;
                    break select;
                }
                case 25: {
                    shift = 4;
                    break select;
                }
                case 26: {
                    shift = 48;
                    break select;
                }
                case 27: {
                    shift = 58;
                    break select;
                }
                case 28: {
                    shift = 43;
                    break select;
                }
                case 29: {
                    shift = 15;
                    break select;
                }
                case 30: {
                    shift = 57;
                    break select;
                }
                case 31: {
                    shift = 1;
                    break select;
                }
                case 32: {
                    shift = 0;
                    break select;
                }
                case 33: {
                    shift = 53;
                    break select;
                }
                case 34: {
                    shift = 5;
                    break select;
                }
                case 35: {
                    shift = 19;
                    break select;
                }
                case 36: {
                    shift = 23;
                    break select;
                }
                case 37: {
                    shift = 42;
                    break select;
                }
                case 38: {
                    shift = 46;
                    break select;
                }
                case 39: {
                    shift = 3;
                    break select;
                }
                case 40: {
                    shift = 17;
                    break select;
                }
                case 41: {
                    shift = 12;
                    break select;
                }
                case 42: {
                    shift = 33;
                    break select;
                }
                case 43: {
                    shift = 25;
                    break select;
                }
                case 44: {
                    shift = 60;
                    break select;
                }
                case 45: {
                    shift = 55;
                    break select;
                }
                case 46: {
                    shift = 11;
                    break select;
                }
                case 47: {
                    shift = 8;
                    break select;
                }
                case 48: {
                    shift = 51;
                    break select;
                }
                case 49: {
                    shift = 39;
                    break select;
                }
                case 50: {
                    shift = 56;
                    break select;
                }
                case 51: {
                    shift = 54;
                    break select;
                }
                case 52: {
                    shift = 14;
                    break select;
                }
                case 53: {
                    shift = 26;
                    break select;
                }
                case 54: {
                    shift = 40;
                    break select;
                }
                case 55: {
                    shift = 50;
                    break select;
                }
                case 56: {
                    shift = 52;
                    break select;
                }
                case 57: {
                    shift = 30;
                    break select;
                }
                case 58: {
                    shift = 49;
                    break select;
                }
                case 59: {
                    shift = 28;
                    break select;
                }
                case 60: {
                    shift = 29;
                    break select;
                }
                case 61: {
                    shift = 37;
                    break select;
                }
                case 62: {
                    shift = 24;
                    break select;
                }
            }
            // Reached only when no case matched, because each case breaks out of the labelled
            // block past this line.
            shift = 10;
        }
        // The six XOR values come from six 7-bit groups in the low 42 bits of the key, the first
        // from bits 35 to 41 and the last from bits 0 to 6.
        int[] keys = new int[6];
        int i = 0;
        while (i < 6) {
            int part = (int)(key >>> 7 * (5 - i) & 127L);
            // Subtracting the shift modulo 128 keeps each value in 0..127; a group of 5 with shift
            // 10 gives -5, then 123.
            if ((part = part - shift) < 0) {
                part += 128;
            }
            keys[i] = part;
            ++i;
        }
        char[] chars = ((String)o).toCharArray();
        int position = 0;
        while (position < chars.length) {
            // The six values repeat cyclically over the text, so character 7 uses the second
            // value.
            i = keys[position % keys.length];
            // A zero value stops decoding at that position, and the remaining characters stay as
            // they were.
            if (i == 0) break;
            chars[position] = (char)(chars[position] ^ i);
            ++position;
        }
        // The decoded text goes into linkNames while cache keeps the raw String, which is what
        // marks the slot as unresolved for the resolvers.
        linkNames[index] = new String(chars);
        return index;
    }

    private static String readString17(int index0, long key) {
        LinkageCells linked = LinkageCells.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(19, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(19, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString18(int index0, long key) {
        LinkageCells linked = LinkageCells.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(20, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString19(int index0, long key) {
        LinkageCells linked = LinkageCells.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(21, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(21, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString20(int index0, long key) {
        LinkageCells linked = LinkageCells.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(22, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(22, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString21(int index0, long key) {
        LinkageCells linked = LinkageCells.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(23, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(23, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static String readString22(int index0, long key) {
        LinkageCells linked = LinkageCells.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(24, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(24, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static void initStatics() {
        // Slots 0 and 2 to 4 start as Strings and are decoded on demand; slot 1 starts resolved.
        Object[] entries = cache;
        entries[0] = "";
        entries[1] = Integer.TYPE;
        // Slot 1 is preset with the primitive int class and a name, so decodeEntry and
        // resolveClass both return early for it.
        ColorSetting.linkNames[1] = "java/lang/Integer";
        entries[2] = "";
        entries[3] = "";
        entries[4] = "";
    }

    private static String readString23(int index0, long key) {
        LinkageCells linked = LinkageCells.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(25, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(25, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    // Entry layout: owner class key, method name, then parameter type keys followed by the return type key, separated by '\b'.
    private static Method resolveMethod(long key) {
        // Decodes the slot before the entry text is parsed, like resolveField.
        int index = ColorSetting.decodeEntry(key);
        Object cached = cache[index];
        if (cached instanceof String) {
            String entry = linkNames[index];
            int classEnd = entry.indexOf(8);
            Class<?> start = ColorSetting.resolveClass(Long.parseLong(entry.substring(0, classEnd), 36));
            int methodNameStart = classEnd + 1;
            int nameEnd = entry.indexOf(8, methodNameStart);
            String methodName = entry.substring(methodNameStart, nameEnd);
            // typeCount ends equal to the number of separators after the name, so every type key,
            // the last one included, must be followed by one; for "C, m, A, B" each closed by a
            // separator it is 2.
            int typeCount = -1;
            int position = nameEnd;
            do {
                ++typeCount;
                ++position;
            } while ((position = entry.indexOf(8, position)) > -1);
            // Every type but the last is a parameter; with two types the method takes one
            // parameter, A, and returns B.
            Class<?>[] paramTypes = new Class[typeCount - 1];
            Class<?> returnTypeOfMethod = null;
            int typeStart = nameEnd + 1;
            int typeIndex = 0;
            while (typeIndex < typeCount) {
                // Each type key ends at the next separator, which the counting loop above has
                // already found.
                int typeEnd = entry.indexOf(8, typeStart);
                Class<?> type = ColorSetting.resolveClass(Long.parseLong(entry.substring(typeStart, typeEnd), 36));
                if (typeIndex < paramTypes.length) {
                    paramTypes[typeIndex] = type;
                }
                typeStart = typeEnd + 1;
                // Overwritten on each pass, so after the loop it holds the last type, the return
                // type.
                returnTypeOfMethod = type;
                ++typeIndex;
            }
            Class<?> cursor = start;
            while (true) {
                // The first pass looks only at methods each class declares itself, from the owner
                // class up to java.lang.Object.
                Method method = ColorSetting.findMethod(cursor, methodName, returnTypeOfMethod, paramTypes.length, paramTypes);
                if (method != null) {
                    // The found Method replaces the String in the slot, so later calls for this
                    // key return it directly.
                    cache[index] = method;
                    return method;
                }
                if (cursor.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cursor = cursor.getSuperclass()) == null) {
                    // When the chain ends without reaching java.lang.Object, the class for this
                    // key is resolved and cached before the first pass stops.
                    ColorSetting.resolveClass(256211428210326L);
                    break;
                }
            }
            cursor = start;
            // The second pass walks the same chain again and searches each class's interfaces
            // depth-first.
            while (true) {
                Class<?>[] interfaces = cursor.getInterfaces();
                if (interfaces != null) {
                    for (int i = 0; i < interfaces.length; i++) {
                        Method method = ColorSetting.findMethodInInterfaces(interfaces[i], methodName, returnTypeOfMethod, paramTypes.length, paramTypes);
                        if (method != null) {
                            cache[index] = method;
                            return method;
                        }
                    }
                }
                if (cursor.getName().equals("java.lang.Object")) {
                    break;
                }
                if ((cursor = cursor.getSuperclass()) == null) {
                    cursor = ColorSetting.resolveClass(256211428210326L);
                }
            }
            StringBuffer stringBuffer = new StringBuffer();
            // Builds a signature-style message: owner class, return type, name and parameter list.
            stringBuffer.append("NoSuchMethodException in ").append(start.getName()).append(' ').append(returnTypeOfMethod.getName()).append(' ').append(methodName).append('(');
            int i = 0;
            while (i < paramTypes.length) {
                stringBuffer.append(paramTypes[i].getName());
                if (++i < paramTypes.length) {
                    stringBuffer.append(", ");
                }
            }
            stringBuffer.append(')');
            throw new RuntimeException(stringBuffer.toString());
        }
        return (Method)cached;
    }

    private static GameException propagate(GameException ex) {
        // Returns its argument unchanged; callers write throw propagate(b) so the GameException is
        // raised again as it is.
        return ex;
    }

    private static String readString24(int index0, long key) {
        // Cell 26; the synced flag's second label suffix.
        LinkageCells linked = LinkageCells.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkageCells.keep(26, LinkageCells.site(ColorSetting.lookupHandle0(), MethodHandles.lookup(), "", ColorSetting.bootstrapType1()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCells.keep(26, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index0, key);
        }
        catch (Throwable thrown) {
            throw LinkageCells.pass(thrown);
        }
    }

    private static MethodType bootstrapType2() {
        // Lookup, MutableCallSite, name, MethodType and the collected argument array returning
        // Object, the signature of invokeBootstrap.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class);
    }

    // The first character of the name selects the kind of handle: field getters/setters or virtual/static/special methods.
    private static MethodHandle createMethodHandle(MethodHandles.Lookup lookup, MutableCallSite site, String linkVar, MethodType type0, long l1) {
        Method method = null;
        Field field = null;
        // The first character of the site's name chooses the handle: r, a, the character 0xD2 and
        // O select field access, L virtual and J static calls, and any other character
        // findSpecial.
        char kind = linkVar.charAt(0);
        try {
            MethodHandle handle;
            Class<?> start;
            if (kind == 'r' || kind == 'a' || kind == '\u00d2' || kind == 'O') {
                // For field kinds the key names a field entry, and the handle is looked up by that
                // field's declaring class, name and type.
                field = ColorSetting.resolveField(l1);
                start = field.getDeclaringClass();
                String fieldName = field.getName();
                Class<?> fieldReturnType = field.getType();
                if (kind == 'r') {
                    handle = lookup.findGetter(start, fieldName, fieldReturnType);
                } else if (kind == 'a') {
                    handle = lookup.findSetter(start, fieldName, fieldReturnType);
                } else if (kind == '\u00d2') {
                    handle = lookup.findStaticGetter(start, fieldName, fieldReturnType);
                } else {
                    handle = lookup.findStaticSetter(start, fieldName, fieldReturnType);
                }
            } else {
                // For method kinds the key names a method entry, and the lookup type is rebuilt
                // from the resolved method's return and parameter types.
                method = ColorSetting.resolveMethod(l1);
                start = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                if (kind == 'L') {
                    handle = lookup.findVirtual(start, methodName, methodType);
                } else if (kind == 'J') {
                    handle = lookup.findStatic(start, methodName, methodType);
                } else {
                    // findSpecial names the declaring class as its own special caller, so the call
                    // binds to that class's version of the method.
                    handle = lookup.findSpecial(start, methodName, methodType, start);
                }
            }
            // Adds an ignored long in the last position so the handle matches the site; a resolved
            // (int) to String becomes (int, long) to String, and the trailing key is dropped.
            handle = MethodHandles.dropArguments(handle, type0.parameterCount() - 1, Long.TYPE);
            return handle;
        }
        catch (Exception exception) {
            StringBuilder sb = new StringBuilder();
            // The message names the field or method being resolved if it was found before the
            // failure, otherwise the text null.
            sb.append(exception.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(exception.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    public static ColorSetting createWithAlpha(Object object, String configName, Color color, int alpha) {
        // Like create, but the alpha argument replaces the color's own alpha in both the alpha
        // sub-setting and the stored color.
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        float h = hsb[0];
        float s = hsb[1];
        float b = hsb[2];
        ColorSetting setting = ColorSetting.createWithHue(object, configName, h * 96.0f);
        setting.getSaturationProperty().setValue(s * 96.0);
        setting.getBrightnessProperty().setValue(b * 96.0);
        // Alpha 255 gives 96 and alpha 0 gives 0 on the component scale.
        setting.getAlphaProperty().setValue(alpha / 255.0f * 96.0);
        AlphaColor alphaColor = new AlphaColor(color);
        alphaColor.setAlpha(alpha);
        // The stored AlphaColor carries the given alpha, so refresh later restores that alpha
        // rather than the one on the original color.
        setting.color = alphaColor;
        return setting;
    }

    /**
     * One lazily filled link result: either a value or the LinkageError hit while producing it,
     * never replaced once stored.
     */
    private static final class LinkageCells {
        final Object value;
        final LinkageError error;
        /**
         * 27 slots, one per call site or handle helper above: cells 1 and 16 hold method handles,
         * the rest hold call sites.
         */
        static final AtomicReferenceArray<LinkageCells> cells = new AtomicReferenceArray<LinkageCells>(27);

        static LinkageCells keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so a thread that loses a race gets the
            // winner's cell from the read that follows.
            cells.compareAndSet(cell, null, new LinkageCells(value, error));
            return cells.get(cell);
        }

        LinkageCells(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            // A stored error is thrown again on every access, so a failed link fails the same way
            // every time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The arguments are the lookup, the name and the expected MethodType, passed to
                // the bootstrap handle in that order.
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The built site must have exactly the requested type, or later invokeExact calls
                // would fail; arguments[2] is that type.
                if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                // Errors pass through as they are, while anything else from the bootstrap is
                // wrapped in BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap must take at least two parameters and begin with a Lookup before
                // it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result goes through an identity handle of the class in arguments[2], which
                // casts it to that type and fails if it does not fit.
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is, rather than wrapped.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // Starts from IncompatibleClassChangeError and is replaced by the more specific error
            // for illegal access, a missing method or a missing field.
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause of the new error is the exception's own cause when there is one, otherwise
            // the exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            // Like rethrow above: the erased cast lets any throwable escape undeclared and
            // unwrapped.
            throw (T)ex;
        }
    }

}
