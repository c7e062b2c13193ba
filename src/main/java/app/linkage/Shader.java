/*
 * Typed wrapper around a shader target with no behaviour of its own.
 */
package app.linkage;

public class Shader extends ReflectiveBridge {
  public Shader(final Object target) {
    super(target);
  }
}
