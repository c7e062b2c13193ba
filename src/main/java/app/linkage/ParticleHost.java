/*
 * Extends the region wrapper so that a particle target can reach the runtime's particle subsystem.
 * Reading and setting entries, the tick count and adding particles go to particles, while
 * inherited region calls still go to regions. Every call passes the handle inherited from
 * ReflectiveBridge.
 */
package app.linkage;

import java.util.List;

public class ParticleHost extends RegionHandle {

    public void setEntry(int i, Entity2 receiver) {
        Runtime.get().particles.setEntry(handle, i, receiver);
    }

    public long getTicks() {
        return Runtime.get().particles.getTicks(handle);
    }

    public ParticleHost(Object target) {
        super(target);
    }

    public static Widget4[] getTemplates() {
        return templates;
    }

    public static void setTemplates(Widget4[] templates) {
        ParticleHost.templates = templates;
    }

    private static Widget4[] templates;

    static {
        if (getTemplates() == null) {
        } else {
            setTemplates(new Widget4[1]);
        }
    }

    /**
     * Returns whatever the inherited getItems yields, so the version switch there applies here
     * too.
     */
    public List getEntries() {
        return super.getItems();
    }

    public void addParticle(double x, double y, double z, String name, float idGetter, float applying, boolean w) {
        Runtime.get().particles.addParticle(handle, x, y, z, name, idGetter, applying, w);
    }

    /**
     * Overrides the region lookup so entries come from the particle subsystem instead of regions,
     * wrapped in a new Entity2 on each call.
     */
    @Override
    public Entity2 getEntry(int i) {
        return new Entity2(Runtime.get().particles.getEntry(handle, i));
    }
}
