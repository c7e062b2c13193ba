/*
 * Orders Entity objects. When both carry the enabled flag, they are ordered by the summed scores
 * of the entities collected near each; otherwise by a measure from a cached Parameter handle.
 */
package app.linkage;

import java.util.Comparator;

class ValueComparator2 implements Comparator {
    final Owner2 outer;

    private double sumValues(Entity ent) {
        double total = 0;
        for (Object o : new Collector(ent.getRef()).collectNearby().getEntities())
            total += DynamicLinker.computeScore(new EntityWrapper(o));
        return total;
    }

    @Override
    public int compare(Object a, Object b) {
        // Any argument that is not an Entity fails here with a ClassCastException.
        Entity ea = (Entity) a;
        Entity eb = (Entity) b;
        if (ea.hasFlag(Settings3.ENABLED_FLAG) && eb.hasFlag(Settings3.ENABLED_FLAG)) {
            return Double.compare(sumValues(ea), sumValues(eb));
        }
        Parameter p = StateFacade.getCachedHandle();
        return Float.compare(p.measure(ea), p.measure(eb));
    }

    /**
     * The stepper argument is not kept; construction simply delegates to the private constructor.
     */
    ValueComparator2(Owner2 outer, ValueStepper stepper) {
        this(outer);
    }

    private ValueComparator2(Owner2 outer) {
        this.outer = outer;
    }
}
