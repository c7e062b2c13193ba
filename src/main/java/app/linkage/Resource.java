/*
 * Wraps a resource target; dispose forwards to LinkBootstrap with the resources registry.
 */
package app.linkage;

public class Resource extends ReflectiveBridge {
  public void dispose() {
    LinkBootstrap.forwardTo(Runtime.get().resources, target);
  }
  public Resource(final Object target) {
    super(target);
  }
}
