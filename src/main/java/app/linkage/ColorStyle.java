/*
 * Fills a glyph's outline with one color and exposes that color as a single config item keyed
 * "Color". getItems and setItems let the color be saved and restored as a list of such items.
 */
package app.linkage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class ColorStyle implements ItemListHolder {
    private Color color;

    @Override
    public void render(final BufferedImage bufferedImage, final Graphics2D graphics2D, final Cache cache, final Glyph glyph) {
        graphics2D.setColor(this.color);
        graphics2D.fill(glyph.getOutline());
    }

    public Color getColor() {
        return this.color;
    }

    @Override
    public List getItems() {
        final ArrayList<Config2> list = new ArrayList<Config2>();
        list.add(app.linkage.ColorCodec.create("Color", this.color));
        return list;
    }

    public void setColor(final Color color) {
        // setItems also passes through this check, so a null value in an item is rejected here.
        if (color == null) {
            throw new IllegalArgumentException("color cannot be null.");
        }
        this.color = color;
    }

    @Override
    public String toString() {
        return "Color";
    }

    @Override
    public void setItems(final List list) {
        // Items with other keys are ignored. If several items carry "Color", the last one wins. A
        // value that is not a Color throws ClassCastException.
        for (final Config2 cfgItem : (List<Config2>) list) {
            if (cfgItem.getKey().equals("Color")) {
                this.setColor((Color)cfgItem.getValue());
            }
        }
    }

    public ColorStyle(final Color color) {
        super();
        this.color = Color.white;
        this.color = color;
    }

    public ColorStyle() {
        super();
        this.color = Color.white;
    }
}
