/*
 * Matches a pair by looking up the second value's low and high words in the registry's table; the
 * first value is ignored.
 */
package app.linkage;

public class SpriteFilter implements LongPairMatcher {
   @Override
   public boolean matches(long first, long second) {
      short low = GLConstants.lowWord(second);
      short high = GLConstants.highWord(second);
      return Registry.getInstance().getTable().contains(low, high);
   }
}
