/*
 * Colour mapper that gives Settings3.PINK_CATEGORY alone the colour (255, 66, 249).
 */
package app.linkage;

import java.awt.Color;
import java.util.Collections;
import java.util.HashSet;

public class PinkStyle extends ClassColorMapper {
  public PinkStyle() {
    super(new HashSet(Collections.singleton(Settings3.PINK_CATEGORY)), new Color(255, 66, 249));
  }
}
