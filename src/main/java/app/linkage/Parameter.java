/*
 * Wraps a parameter target and forwards most reads and writes to ParamBridge with the runtime's
 * params registry. At version 13 or below most members instead build a Color2 around the same
 * target and call a Color2 method with a different name, so the old and new paths must stay
 * paired. Opacity and alpha switch on version 23 instead, going to the params registry from there
 * and to the superclass below it.
 */
package app.linkage;

public class Parameter extends Feature {

  public void setLabel(final String label) {
    // Color2 overrides setLabel, so this old-version call goes to MethodBridge and does not come
    // back here.
    try { if (VersionInfo.getVersion() <= 13) { new Color2(getTarget3()).setLabel(label); return; } } catch (final GameException e1) { throw rethrow(e1); }
ParamBridge.setLabel(Runtime.get().params, target, label);
  }
  public static String[] getNames() {
    return names;
  }
  public boolean isVisible() {
    return ParamBridge.isVisible(Runtime.get().params, target);
  }
  private static GameException rethrow(final GameException ignore) { return ignore; }
  public Parameter(final Object target) {
    super(target);
  }
  public float getMinimum() {
    return ParamBridge.getMinimum(Runtime.get().params, target);
  }
  public float getMaximum() {
    return ParamBridge.getMaximum(Runtime.get().params, target);
  }
  public Range getRange() {
    return new Range(Runtime.get().params.getRange(target));
  }
  public double getDoubleValue() {
    // At version 13 or below the double value is read as the Color2 saturation.
    try { if (VersionInfo.getVersion() <= 13) { return new Color2(getTarget3()).getSaturation(); } } catch (final GameException e1) { throw rethrow(e1); }
    return ParamBridge.getDoubleValue(Runtime.get().params, target);
  }
  public float getFloatValue() {
    // At version 13 or below the float value is the Color2 alpha value.
    try { if (VersionInfo.getVersion() <= 13) { return new Color2(getTarget3()).getAlphaValue(); } } catch (final GameException e1) { throw rethrow(e1); }
    return ParamBridge.getFloatValue(Runtime.get().params, target);
  }
  @Override
  public void setOpacity(final float opacity) {
    // From version 23 opacity goes to the params registry; older versions use the superclass.
    try { if (VersionInfo.getVersion() >= 23) { Runtime.get().params.setOpacity(target, opacity); return; } } catch (final GameException e1) { throw rethrow(e1); }
super.setOpacity(opacity);
  }
  public void setFlagged(final boolean flagged) {
    ParamBridge.setFlagged(Runtime.get().params, target, flagged);
  }
  public double getDepth() {
    // At version 13 or below depth is read as the Color2 contrast.
    try { if (VersionInfo.getVersion() <= 13) { return new Color2(getTarget3()).getContrast(); } } catch (final GameException e1) { throw rethrow(e1); }
    return ParamBridge.getDepth(Runtime.get().params, target);
  }
  public int getCount() {
    // Old versions report the Color2 channel count.
    try { if (VersionInfo.getVersion() <= 13) { return new Color2(getTarget3()).getChannels(); } } catch (final GameException e1) { throw rethrow(e1); }
    return ParamBridge.getCount(Runtime.get().params, target);
  }
  public float getScale() {
    // Old versions read scale as the Color2 brightness.
    try { if (VersionInfo.getVersion() <= 13) { return new Color2(getTarget3()).getBrightness(); } } catch (final GameException e1) { throw rethrow(e1); }
    return ParamBridge.getScale(Runtime.get().params, target);
  }
  public void setWidth(final double width) {
    // Old versions write width as the Color2 double alpha.
    try { if (VersionInfo.getVersion() <= 13) { new Color2(getTarget3()).setAlphaDouble(width); return; } } catch (final GameException e1) { throw rethrow(e1); }
ParamBridge.setWidth(Runtime.get().params, target, width);
  }
  public static void setNames(final String[] names) {
    Parameter.names = names;
  }
  public void setLocked(final boolean locked) {
    ParamBridge.setLocked(Runtime.get().params, target, locked);
  }
  public void setHeight(final double height) {
    // Old versions write height as the Color2 exposure.
    try { if (VersionInfo.getVersion() <= 13) { new Color2(getTarget3()).setExposure(height); return; } } catch (final GameException e1) { throw rethrow(e1); }
ParamBridge.setHeight(Runtime.get().params, target, height);
  }
  public double getAngle() {
    // Old versions read angle as the Color2 blue component.
    try { if (VersionInfo.getVersion() <= 13) { return new Color2(getTarget3()).getBlue(); } } catch (final GameException e1) { throw rethrow(e1); }
    return ParamBridge.getAngle(Runtime.get().params, target);
  }
  public void setX(final float x) {
    // Old versions write x as the Color2 tint.
    try { if (VersionInfo.getVersion() <= 13) { new Color2(getTarget3()).setTint(x); return; } } catch (final GameException e1) { throw rethrow(e1); }
ParamBridge.setX(Runtime.get().params, target, x);
  }
  public void setY(final float y) {
    // Old versions write y as the Color2 hue.
    try { if (VersionInfo.getVersion() <= 13) { new Color2(getTarget3()).setHue(y); return; } } catch (final GameException e1) { throw rethrow(e1); }
ParamBridge.setY(Runtime.get().params, target, y);
  }
  public boolean isEnabled() {
    return ParamBridge.isEnabled(Runtime.get().params, target);
  }
  public void setIndex(final int index) {
    // Old versions write the index as the Color2 level.
    try { if (VersionInfo.getVersion() <= 13) { new Color2(getTarget3()).setLevel(index); return; } } catch (final GameException e1) { throw rethrow(e1); }
ParamBridge.setIndex(Runtime.get().params, target, index);
  }
  @Override
  public float getAlpha() {
    // From version 23 alpha is read from the params registry; older versions use the superclass.
    try { if (VersionInfo.getVersion() >= 23) { return Runtime.get().params.getAlpha(target); } } catch (final GameException e1) { throw rethrow(e1); }
    return super.getAlpha();
  }
  public void setDepth(final double depth) {
    // Old versions write depth as the Color2 red component.
    try { if (VersionInfo.getVersion() <= 13) { new Color2(getTarget3()).setRed(depth); return; } } catch (final GameException e1) { throw rethrow(e1); }
ParamBridge.setDepth(Runtime.get().params, target, depth);
  }
  public CollectionHolder getBounds() {
    // Color2 overrides getBounds, so this call reaches MethodBridge rather than coming back here.
    try { if (VersionInfo.getVersion() <= 13) { return new Color2(target).getBounds(); } } catch (final GameException e1) { throw rethrow(e1); }
return new CollectionHolder(ParamBridge.getBounds(Runtime.get().params, target));
  }
  /**
   * Shared across all instances; it starts null and changes only through setNames.
   */
  private static String[] names;
  static {
    if (getNames() != null) {
      setNames(new String[2]);
    }
  }
}
