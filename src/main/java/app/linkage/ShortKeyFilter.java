/*
 * Matches a pair by the high word of the first value using the registry filter; the second value
 * is ignored.
 */
package app.linkage;

public class ShortKeyFilter implements LongPairMatcher {
  @Override
  public boolean matches(long first, long second) {
    short key = GLConstants.highWord(first);
    return Registry.getInstance().getFilter().accepts(key);
  }
}
