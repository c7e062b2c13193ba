/*
 * Interface for a source that yields float values per tile position, with validity checks.
 */
package app.linkage;

public interface MeasurableSource {
    void setRange(int minZoom, int maxZoom);

    float getValue(Tile tile, int x, int y);

    int getCount();

    boolean isValid(Tile tile, int x, int y);

    int getSize();
}
