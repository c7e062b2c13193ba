package app.linkage;

/**
 * Typed wrapper that adds nothing to Entity2 beyond its own type.
 */
public class Node2 extends Entity2 {
  public Node2(final Object target) {
    super(target);
  }
}
