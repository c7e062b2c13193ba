/*
 * Declares list-of-items access, read and replace, on top of ImageRenderer.
 */
package app.linkage;

import java.util.List;

public interface ItemListHolder extends ImageRenderer {
    List getItems();

    void setItems(List list);
}
