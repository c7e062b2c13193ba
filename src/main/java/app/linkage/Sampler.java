/*
 * Static factories for five sampler presets: nearest, linear, their mipmap forms and anisotropic.
 * Each call asks the runtime's samplers registry again and wraps the result in a new Sampler.
 */
package app.linkage;

public class Sampler extends ReflectiveBridge {
  public static Sampler getLinearMipmap() {
    return new Sampler(Runtime.get().samplers.linearMipmap());
  }
  public Sampler(final Object target) {
    super(target);
  }
  public static Sampler getNearestMipmap() {
    return new Sampler(Runtime.get().samplers.nearestMipmap());
  }
  public static Sampler getNearest() {
    return new Sampler(Runtime.get().samplers.nearest());
  }
  public static Sampler getLinear() {
    return new Sampler(Runtime.get().samplers.linear());
  }
  public static Sampler getAnisotropic() {
    return new Sampler(Runtime.get().samplers.anisotropic());
  }
}
