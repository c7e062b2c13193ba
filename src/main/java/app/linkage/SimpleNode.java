/*
 * Component that only passes its dispatcher on to ComponentBase2.
 */
package app.linkage;

public class SimpleNode extends ComponentBase2 {
    public SimpleNode(Dispatcher dispatcher) {
        super(dispatcher);
    }
}
