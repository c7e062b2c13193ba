/*
 * Orders entities by rising distance, measured by wrapping each entity's handle in a new Camera2,
 * so a sort puts the nearest entity first.
 */
package app.linkage;

import java.util.Comparator;

class DistanceComparator4 implements Comparator<Entity> {
    final AimAssist owner;

    private DistanceComparator4(AimAssist owner) {
        this.owner = owner;
    }

    private float distanceOf(Entity entity) {
        return new Camera2(entity.getHandle()).getDistance();
    }

    @Override
    public int compare(Entity left, Entity right) {
        return Float.compare(distanceOf(left), distanceOf(right));
    }

    /**
     * The ValueStepper argument is ignored; this constructor only passes owner to the private one.
     */
    DistanceComparator4(AimAssist owner, ValueStepper stepper) {
        this(owner);
    }
}
