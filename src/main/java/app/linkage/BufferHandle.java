/*
 * Fills an IntBuffer through the current runtime's buffer linkage, passing both ints and the
 * buffer through unchanged.
 */
package app.linkage;

import java.nio.IntBuffer;

public class BufferHandle extends ReflectiveBridge {
    public BufferHandle(Object target) {
        super(target);
    }

    public static void fillBuffer(int first, int second, IntBuffer buffer) {
        DynamicLinker10.dispatchOn(Runtime.current().buffers, first, second, buffer);
    }

}
