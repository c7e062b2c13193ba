package app.linkage;

/**
 * Wraps the runtime's current resource object.
 */
public class ResourceHandle extends ReflectiveBridge {
    public ResourceHandle(Object target) {
        super(target);
    }

    /**
     * Creates a handle for the current resource.
     */
    public static ResourceHandle fromCache() {
        // Each call wraps whatever resources.get() returns at that moment.
        return new ResourceHandle(Runtime.current().resources.get());
    }

}
