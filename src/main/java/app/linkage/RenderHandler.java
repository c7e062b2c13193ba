/*
 * Contract for a render participant that reports state flags, filters particle layers, receives
 * particle and layer values, updates, resets and exposes a Drawable.
 */
package app.linkage;

public interface RenderHandler {
  boolean isReady();

  boolean accepts(ParticleLayer layer);

  void update();

  boolean isVisible();

  void handleInput(Particle particle, int value);

  boolean isClosed();

  void setVisible(boolean visible);

  void handleEvent(ParticleLayer layer, int value);

  Drawable getState();

  boolean isEnabled();

  void reset();
}
