/*
 * Wraps a pipeline target. create unwraps its four arguments and passes them in the same order
 * (format, primitive, mode, type handle) to the runtime's pipelines registry, and stages and range
 * go to that same registry.
 */
package app.linkage;

import java.util.List;

public class Pipeline extends ReflectiveBridge {
  public List getStages() {
    return Runtime.get().pipelines.getStages(target);
  }
  public static Pipeline create(final Binding2 format, final Target primitive, final Mesh mode, final Key typeHandle) {
    return new Pipeline(Runtime.get().pipelines.create(format.getTarget3(), primitive.getTarget3(), mode.getTarget3(), typeHandle.getTarget3()));
  }
  public void setRange(final int start, final int end) {
    Runtime.get().pipelines.setRange(target, start, end);
  }
  public Pipeline(final Object target) {
    super(target);
  }
}
