/*
 * Mapper whose mapPair always returns null, ignoring the polygon and both coordinates.
 */
package app.linkage;

final class NullFloatPairMapper implements VectorMapper {
  @Override
  public float[] mapPair(Polygon2 polygonx, float u, float v) {
    return null;
  }
}
