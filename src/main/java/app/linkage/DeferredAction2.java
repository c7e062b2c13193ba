/*
 * Captures an inventory and a flag now so that run can later apply the flag to it through Mixer2.
 */
package app.linkage;

class DeferredAction2 {
    final Inventory target;
    final boolean flag;

    void run() {
        Mixer2.applyFlag(this.target, this.flag);
    }

    public DeferredAction2(Inventory target, boolean flag) {
        this.target = target;
        this.flag = flag;
    }
}
