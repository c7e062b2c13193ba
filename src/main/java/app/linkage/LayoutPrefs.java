/*
 * Copies four key bindings between the pointer layout from StateFacade and plain int arrays. It
 * also holds a static version string that class initialization fills in when it is unset.
 */
package app.linkage;

import java.util.ArrayList;

public class LayoutPrefs
{
    private static String version;

    public static String getVersion() {
        return LayoutPrefs.version;
    }

    public int[] collectValues() {
        final EntryStore entryStore = new EntryStore();
        final ArrayList<ConfigValue> list = new ArrayList<ConfigValue>(entryStore.getEntries());
        final int[] array = new int[list.size() + 1];
        // Slot 0 is a fixed value, not one taken from the entries, and the array is one longer
        // than the entry list.
        array[0] = 50;
        for (int i = 1; i < list.size(); ++i) {
            array[i] = list.get(i).getIndex();
        }
        return array;
    }

    public void applyValues(final int[] array) {
        // Needs at least four values. Slots 0 to 3 go to the first to fourth bindings in the same
        // order readValues returns them, and a shorter array throws
        // ArrayIndexOutOfBoundsException.
        final KeyLayout pointerView = StateFacade.getPointerView();
        pointerView.setBinding(pointerView.firstBinding(), array[0]);
        pointerView.setBinding(pointerView.secondBinding(), array[1]);
        pointerView.setBinding(pointerView.thirdBinding(), array[2]);
        pointerView.setBinding(pointerView.fourthBinding(), array[3]);
    }

    public int[] readValues() {
        final KeyLayout pointerView = StateFacade.getPointerView();
        return new int[] { pointerView.firstBinding().getCode(), pointerView.secondBinding().getCode(), pointerView.thirdBinding().getCode(), pointerView.fourthBinding().getCode() };
    }

    public static void setVersion(final String version) {
        LayoutPrefs.version = version;
    }

    static {
        // Runs at class load, so getVersion returns null only if setVersion(null) is called later.
        if (getVersion() == null) {
            setVersion("");
        }
    }
}
