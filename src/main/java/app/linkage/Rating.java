/*
 * Immutable level and enabled flag; outside the class it is built only through the package-level
 * constructor, whose marker argument is not stored.
 */
package app.linkage;

public class Rating {
   final int level;
   final boolean enabled;

   public boolean isEnabled() {
      return this.enabled;
   }

   Rating(int level, boolean enabled, AccessMarker marker) {
      this(level, enabled);
   }

   public int getLevel() {
      return this.level;
   }

   private Rating(int level, boolean enabled) {
      this.level = level;
      this.enabled = enabled;
   }
}
