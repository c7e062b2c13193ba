/*
 * Wraps a colour-like target whose getters and setters all go to MethodBridge with the runtime's
 * text registry. It extends Parameter, whose paths for version 13 and older create a Color2 around
 * the same target and call these methods: Parameter.getAngle reads getBlue, for instance, and
 * Parameter.setX calls setTint.
 */
package app.linkage;

public class Color2 extends Parameter {
  public void setRed(final double red) {
    MethodBridge.setRed(Runtime.get().text, target, red);
  }
  public void setGreen(final double green) {
    MethodBridge.setGreen(Runtime.get().text, target, green);
  }
  public Color2(final Object target) {
    super(target);
  }
  public double getBlue() {
    return MethodBridge.getBlue(Runtime.get().text, target);
  }
  /**
   * Overrides Parameter.getBounds with a direct bridge call; without it, the Parameter path at
   * version 13 or below would build another Color2 and call getBounds again without end.
   */
  @Override
  public CollectionHolder getBounds() {
    return new CollectionHolder(MethodBridge.getBounds(Runtime.get().text, target));
  }
  public float getAlphaValue() {
    return MethodBridge.getAlphaValue(Runtime.get().text, target);
  }
  public float getBrightness() {
    return MethodBridge.getBrightness(Runtime.get().text, target);
  }
  public double getSaturation() {
    return MethodBridge.getSaturation(Runtime.get().text, target);
  }
  public boolean isBright() {
    return MethodBridge.isBright(Runtime.get().text, target);
  }
  public void setHue(final float h) {
    MethodBridge.setHue(Runtime.get().text, target, h);
  }
  /**
   * Same reason as getBounds: the label goes straight to the bridge, so Parameter's old-version
   * setLabel, which constructs a Color2 and calls setLabel, does not recurse.
   */
  @Override
  public void setLabel(final String label) {
    MethodBridge.setLabel(Runtime.get().text, target, label);
  }
  public void setAlphaDouble(final double alpha) {
    MethodBridge.setAlphaDouble(Runtime.get().text, target, alpha);
  }
  public void setTint(final float t) {
    MethodBridge.setTint(Runtime.get().text, target, t);
  }
  public double getContrast() {
    return MethodBridge.getContrast(Runtime.get().text, target);
  }
  public void setLevel(final int level) {
    MethodBridge.setLevel(Runtime.get().text, target, level);
  }
  public void setInverted(final boolean inverted) {
    MethodBridge.setInverted(Runtime.get().text, target, inverted);
  }
  public void setMuted(final boolean muted) {
    MethodBridge.setMuted(Runtime.get().text, target, muted);
  }
  public void setExposure(final double exposure) {
    MethodBridge.setExposure(Runtime.get().text, target, exposure);
  }
  public double getGamma() {
    return MethodBridge.getGamma(Runtime.get().text, target);
  }
  public int getChannels() {
    return MethodBridge.getChannels(Runtime.get().text, target);
  }
  public boolean isOpaque() {
    return MethodBridge.isOpaque(Runtime.get().text, target);
  }
  public void setSmooth(final boolean smooth) {
    MethodBridge.setSmooth(Runtime.get().text, target, smooth);
  }
}
