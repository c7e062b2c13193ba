/*
 * Subtype of Node2 that adds only a constructor taking the target.
 */
package app.linkage;

public class Texture3 extends Node2 {
  public Texture3(final Object target) {
    super(target);
  }
}
