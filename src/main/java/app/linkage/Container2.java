/*
 * Subtype of Group that adds only a constructor taking the target.
 */
package app.linkage;

public class Container2 extends Group {
  public Container2(final Object target) {
    super(target);
  }
}
