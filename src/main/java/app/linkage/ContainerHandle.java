/*
 * Exposes the container's parameter as an Entity2 view read through the runtime container linkage.
 */
package app.linkage;

public class ContainerHandle extends BindingBase {
    public ContainerHandle(Object target) {
        super(target);
    }

    /**
     * Gets the parameter view.
     */
    public Entity2 getParamView() {
        return new Entity2(Runtime.current().containers.getParam(target));
    }

}
