/*
 * Supplies the runtime's texture binder, taken from TextureBridge, wrapped as a KeyHandle.
 */
package app.linkage;

public class TextureBinder extends ServiceHandle {
    public TextureBinder(Object target) {
        super(target);
    }

    /**
     * Gets the binder.
     */
    public static KeyHandle getBinder() {
        return new KeyHandle(TextureBridge.getBinder(Runtime.current().textures));
    }

}
