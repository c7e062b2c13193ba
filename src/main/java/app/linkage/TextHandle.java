/*
 * Wraps a text target and reads its active flag, data and name from the runtime's texts.
 */
package app.linkage;

public class TextHandle extends ReflectiveBridge {
    public TextHandle(Object target) {
        super(target);
    }

    public boolean isActive() {
        return Runtime.get().texts.isActive(handle);
    }

    public Data getHandle() {
        return new Data(Runtime.get().texts.getHandle(handle));
    }

    public String getName14() {
        // From version 35 the name is the text of a Data wrapper; earlier versions read it
        // directly.
        if(GameLifecycle.getVersion() >= 35) {
            return new Data(Runtime.get().texts.getData(handle)).getText();
        }
        return Runtime.get().texts.getName(handle);
    }
}
