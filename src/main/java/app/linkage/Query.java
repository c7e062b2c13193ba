/*
 * Typed wrapper around a query target with no behaviour of its own.
 */
package app.linkage;

public class Query extends ReflectiveBridge {
  public Query(final Object target) {
    super(target);
  }
}
