/*
 * Adds a position view, wrapped as an EntityRef, to the inherited container parameter view.
 */
package app.linkage;

public class LocationHandle extends ContainerHandle {
    public LocationHandle(Object target) {
        super(target);
    }

    /**
     * Gets the position view.
     */
    public EntityRef getPosView() {
        return new EntityRef(Runtime.current().locations.getPosition(target));
    }

}
