/*
 * getStream finds the target in the streams registry and returns it as a Shader.
 */
package app.linkage;

public class Stream2 extends ReflectiveBridge {
  public Shader getStream() {
    return new Shader(Runtime.get().streams.find(target));
  }
  public Stream2(final Object target) {
    super(target);
  }
}
