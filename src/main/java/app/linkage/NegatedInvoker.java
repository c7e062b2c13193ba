/*
 * Each execute call inverts the bar's isHidden value through setHidden.
 */
package app.linkage;

class NegatedInvoker implements Paintable {

    final IndicatorBar target;

    @Override
    public void execute() {
        target.setHidden(!target.isHidden());
    }

    NegatedInvoker(IndicatorBar target) {
        this.target = target;
    }
}
