/*
 * Callback that draws a glyph into an image through its graphics context, given a cache.
 */
package app.linkage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public interface ImageRenderer {
    public void render(BufferedImage image, Graphics2D graphics, Cache cache, Glyph glyph);
}
