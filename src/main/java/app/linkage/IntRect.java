/*
 * Mutable integer rectangle edges; the constructor takes them as left, top, right, bottom.
 */
package app.linkage;

class IntRect {
  int top;

  int right;

  int left;

  int bottom;

  public IntRect(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }
}
