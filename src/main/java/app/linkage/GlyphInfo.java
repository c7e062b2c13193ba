/*
 * Holds one glyph's atlas rectangle, draw offsets and an optional kerning table, builds its sprite
 * through the owner's factory and looks up kerning by binary search; createSprite must run before
 * draw, since sprite starts null.
 */
package app.linkage;

class GlyphInfo
{
  public short glyphIndex;
  public short x;
  public short y;
  public short width;
  public short height;
  public short advance;
  public short offsetX;
  public short offsetY;
  public short[] kerningTable;
  public Drawable sprite;
  public short flags;
  final SpriteFactory owner;

  /**
   * The marker argument is not stored; only the owner is recorded.
   */
  GlyphInfo(SpriteFactory owner, Marker7 marker)
  {
    this(owner);
  }

  public void createSprite() {
    sprite = SpriteFactory.forOwner(owner).create(x, y, width, height);
  }

  public void draw(float drawX, float drawY) {
    sprite.paint(drawX + offsetX, drawY + offsetY, width, height);
  }

  private GlyphInfo(SpriteFactory owner) {
    this.owner = owner;
  }

  @Override
  public String toString() {
    return "" + advance + "" + x + "" + y + "]";
  }

  /**
   * Returns 0 with no table or no match. Example: entry 0x0341 has key 65 and yields 3; the shift
   * is signed, so a negative short gives a negative adjustment.
   */
  public int getKerning(int character) {
    try {
      if (kerningTable == null) {
        return 0;
      }
    }
    catch (GameException e)
    {
      throw passThrough(e);
    }
    // Sorted entries: key in the low byte, value in the high bits.
    int low = 0;
    int high = kerningTable.length - 1;
    while (low <= high) {
      // Addition binds tighter than >>>, so this is (low + high) >>> 1.
      int middle = low + high >>> 1;
      short entry = kerningTable[middle];
      int key = entry & 0xFF;
      if (key < character) {
        low = middle + 1;
        continue;
      }
      // Reached only when key >= character, so this means key == character.
      if (key <= character) {
        return entry >> 8;
      }
      high = middle - 1;
    }
    return 0;
  }

  private static GameException passThrough(GameException exception) {
    return exception;
  }
}
