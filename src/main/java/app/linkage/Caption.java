/*
 * Reads this object's text through the runtime text accessor: version 13 yields an empty string,
 * version 35 or later converts the raw value through Data, and earlier versions cast it straight
 * to String.
 */
package app.linkage;

public class Caption extends SlotRegistry2 {
    public Caption(Object value) {
        super(value);
    }

    private static GameException wrapEval(GameException e) {
        return e;
    }

    public String getText() {
        try {
            if (VersionInfo.current() == 13) {
                return "";
            }
        } catch (GameException e) {
            throw wrapEval(e);
        }

        if (VersionInfo.current() >= 35) {
            Object value = Runtime.instance().textAccess.read(handle);
            return new Data(value).asString();
        } else {
            return (String)Runtime.instance().textAccess.read(handle);
        }
    }
}
