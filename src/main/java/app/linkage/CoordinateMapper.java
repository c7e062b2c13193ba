/*
 * Maps a point from a polygon's bounding box into a drawable's screen rectangle and hands it to
 * PathStroker's sink as a vertex. The point is normalized to 0..1 within the polygon's bounds,
 * multiplied by scaleX and scaleY, then placed using the drawable's position and size.
 */
package app.linkage;

final class CoordinateMapper implements VectorMapper {
  final Drawable transform;

  final float scaleY;

  final float scaleX;

  @Override
  public float[] mapPair(Polygon2 polygon, float vx, float vy) {
    // E.g. bounds 0..10, vx 5, scaleX 1, transform x 100 and width 200: normalized 0.5, screen x
    // 200. Zero-width bounds make the float division yield infinity or NaN.
    float x = vx - polygon.getMinX();
    float y = vy - polygon.getMinY();
    float normalizedX = x / (polygon.getMaxX() - polygon.getMinX());
    float normalizedY = y / (polygon.getMaxY() - polygon.getMinY());
    float scaledX = normalizedX * this.scaleX;
    float scaledY = normalizedY * this.scaleY;
    float screenX = this.transform.getX() + this.transform.getWidth() * scaledX;
    float screenY = this.transform.getY() + this.transform.getHeight() * scaledY;
    PathStroker.getSink().addVertex(screenX, screenY);
    // Output goes only through the sink; the return value is always null.
    return null;
  }

  CoordinateMapper(float scaleX, float scaleY, Drawable transform) {
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.transform = transform;
  }
}
