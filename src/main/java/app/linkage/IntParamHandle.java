/*
 * Exposes two int slots per target through DynamicLinker9: a value read and written with
 * forwardFetch and forwardSet, and a limit read and written with forwardLoad and forwardStore. On
 * version 35 and up, StateFacade keeps its length and active value in the value slot and its
 * stride in the limit slot.
 */
package app.linkage;

public class IntParamHandle extends ReflectiveBridge {
    public IntParamHandle(Object target) {
        super(target);
    }

    /**
     * Sets the value.
     */
    public void setValue(int value) {
        DynamicLinker9.forwardSet(Runtime.current().intParams, target, value);
    }

    /**
     * Gets the value.
     */
    public int getValue() {
        return DynamicLinker9.forwardFetch(Runtime.current().intParams, target);
    }

    /**
     * Sets the maximum value.
     */
    public void setLimit(int limit) {
        DynamicLinker9.forwardStore(Runtime.current().intParams, target, limit);
    }

    /**
     * Gets the maximum value.
     */
    public int getLimit() {
        return DynamicLinker9.forwardLoad(Runtime.current().intParams, target);
    }

}
