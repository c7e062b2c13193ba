/*
 * Image renderer that runs a BufferedImageOp over the source image and paints the filtered result
 * back onto that same image; the graphics, cache and glyph arguments are ignored.
 */
package app.linkage;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

public class ImageFilter implements ImageRenderer {
    private BufferedImageOp filterOp;

    public ImageFilter() {
    }

    public ImageFilter(BufferedImageOp op) {
        this.filterOp = op;
    }

    @Override
    public void render(BufferedImage source, Graphics2D graphics, Cache cache, Glyph glyph) {
        BufferedImage srcImage = ColorCodec.createImage();
        // The no-argument constructor leaves the op null, so setFilterOp must be called before
        // rendering or this line throws NullPointerException.
        this.filterOp.filter(source, srcImage);
        source.getGraphics().drawImage(srcImage, 0, 0, null);
    }

	public BufferedImageOp getFilterOp() {
        return this.filterOp;
    }

	public void setFilterOp(BufferedImageOp filterOp) {
        this.filterOp = filterOp;
    }
}
