package app.linkage;

import java.util.Comparator;

class DistanceComparator5
    implements Comparator<EntityRef>
{

    DistanceComparator5(EspRenderer renderer, Parameter player)
    {
        this.renderer = renderer;
        this.player = player;
    }

    /**
     * Distances are cut to int before subtracting, so 3.2 and 3.9 compare equal. Nearest sorts
     * first.
     */
    public int compare(EntityRef first, EntityRef second)
    {
        return (int)first.distanceTo(player) - (int)second.distanceTo(player);
    }

    final Parameter player;
    final EspRenderer renderer;
}
