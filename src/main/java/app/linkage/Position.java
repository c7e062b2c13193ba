/*
 * Contract for anything with a two-dimensional double position that can be set as a pair and read
 * per axis.
 */
package app.linkage;

public interface Position {
    void setPosition(final double x, final double y);

    double getX();

    double getY();
}
