/*
 * Tracks running maximum width and height, starting at the given width and zero height; expand
 * raises each only when the new value is larger.
 */
package app.linkage;

final class RangeTracker {
  int widthMax;

  int heightMax;

  PathNode2 bounds;

  void expand(int width, int height) {
    if (this.widthMax < width)
      this.widthMax = width;
    if (this.heightMax < height)
      this.heightMax = height;
  }

  RangeTracker(int width) {
    this.widthMax = width;
    this.heightMax = 0;
    this.bounds = null;
  }
}
