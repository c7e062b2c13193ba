/*
 * Adds a readable and writable mode code to the inherited numeric, location and container views.
 * Both directions go through LinkedAccessor on the runtime's int value linkage.
 */
package app.linkage;

public class IntValueHandle extends NumericHandle {
    public IntValueHandle(Object target) {
        super(target);
    }

    /**
     * Sets the mode code.
     */
    public void setMode(int code) {
        LinkedAccessor.assignDelegateOn(Runtime.current().intValues, target, code);
    }

    /**
     * Gets the mode code.
     */
    public int getMode() {
        return LinkedAccessor.invokeDelegateOn(Runtime.current().intValues, target);
    }

}
