/*
 * Answers every long-pair query with the client flag at a fixed index, ignoring both arguments.
 */
package app.linkage;

public class IndexedLongMatcher implements LongPairMatcher {

    int index;

    @Override
    public boolean matches(long l, long l1) {
        return Client.getInstance().getFlags().get(index, false);
    }

    public IndexedLongMatcher(int index) {
        this.index = index;
    }
}
