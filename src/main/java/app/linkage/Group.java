/*
 * Subtype of Entity2 that adds only a constructor taking the target.
 */
package app.linkage;

public class Group extends Entity2 {
  public Group(final Object target) {
    super(target);
  }
}
