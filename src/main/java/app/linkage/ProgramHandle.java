package app.linkage;

/**
 * Wraps a program handle obtained from the runtime's programs object.
 */
public class ProgramHandle extends ReflectiveBridge {
    public ProgramHandle(Object target) {
        super(target);
    }

    /**
     * Wraps the handle created for the given buffer object.
     */
    public static ProgramHandle fromHandle(BufferObject program) {
        // The buffer object must be non-null because it is unwrapped.
        return new ProgramHandle(MethodLinker4.invokeOn(Runtime.current().programs, program.unwrap()));
    }

    /**
     * Releases the handle.
     */
    public void release() {
        // Releases the wrapped target through the runtime's programs object.
        MethodLinker4.dispatchTo(Runtime.current().programs, target);
    }

}
