/*
 * Orders OptionalProxy entries by Config.distanceOf their item, so sorting puts the smallest
 * distance first.
 */
package app.linkage;

import java.util.Comparator;

class DistanceComparator implements Comparator<OptionalProxy>
{
    final ProxyRanking owner;

    @Override
    public int compare(final OptionalProxy a, final OptionalProxy b) {
        // Double.compare gives a total order, including NaN, which sorts after every number.
        return Double.compare(Config.distanceOf(a.getItem()), Config.distanceOf(b.getItem()));
    }

    DistanceComparator(final ProxyRanking owner) {
        this.owner = owner;
    }
}
