/*
 * Colour mapper that gives Settings3.RED_CATEGORY alone pure red, with outlines at half alpha and
 * fills at a quarter.
 */
package app.linkage;

import java.awt.Color;
import java.util.Collections;
import java.util.HashSet;

public class RedStyle extends ClassColorMapper {
  @Override
  public float getOutlineAlpha() {
    return 0.5F;
  }

  public RedStyle() {
    super(new HashSet(Collections.singletonList(Settings3.RED_CATEGORY)), new Color(255, 0, 0));
  }

  @Override
  public float getFillAlpha() {
    return 0.25F;
  }
}
