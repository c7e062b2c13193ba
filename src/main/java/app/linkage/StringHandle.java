/*
 * Reads and writes text on the unwrapped target through the runtime string linkage. From version
 * 35 up, getText and getTextRaw both return the same string, the component converted through
 * Data.asString. Older versions use the separate text and raw text calls. setText has no version
 * branch.
 */
package app.linkage;

public class StringHandle extends BindingBase {
    public StringHandle(Object target) {
        super(target);
    }

    /**
     * Gets the text.
     */
    public String getText() {
        try {
            // The same component path appears in getTextRaw, so on these versions the formatted
            // and raw results match.
            if (VersionInfo.version() >= 35) {
                return new Data(Runtime.current().strings.getComponent(unwrap())).asString();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return Runtime.current().strings.getText(unwrap());
    }

    /**
     * Returns the argument unchanged, so each catch rethrows the original exception.
     */
    private static GameException wrapError(GameException ex) { return ex; }

    /**
     * Gets the raw text.
     */
    public String getTextRaw() {
        try {
            if (VersionInfo.version() >= 35) {
                return new Data(Runtime.current().strings.getComponent(unwrap())).asString();
            }
        } catch (GameException ex) {
            throw wrapError(ex);
        }
        return Runtime.current().strings.getRawText(unwrap());
    }

    /**
     * Sets the text.
     */
    public void setText(String text) {
        Runtime.current().strings.setText(unwrap(), text);
    }

}
