/*
 * Orders creatures by their measure against one fixed key player, lower measure first, and treats
 * exactly equal measures as a tie.
 */
package app.linkage;

import java.util.Comparator;

class ByKeyComparator implements Comparator<Creature>
{
    final Dataset source;
    final LocalPlayer key;
    
    @Override
    public int compare(final Creature creature, final Creature creature2) {
        final double measure = creature.measure(this.key);
        final double measure2 = creature2.measure(this.key);
        try {
            // Uses exact equality on the two doubles. Any other pair is ordered by >, so for
            // example measures 1.5 and 2.0 give -1.
            if (measure == measure2) {
                return 0;
            }
        }
        catch (GameException gameException) {
            throw filter(gameException);
        }
        if (measure > measure2) {
            return 1;
        }
        return -1;
    }
    
    ByKeyComparator(final Dataset source, final LocalPlayer key) {
        this.source = source;
        this.key = key;
    }
    
    private static GameException filter(GameException gameException) {
        return gameException;
    }
}
