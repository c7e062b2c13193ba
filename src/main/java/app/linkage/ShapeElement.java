/*
 * Draws the label text as a texture at half its size, placed by the widget's position and size. A
 * non-null getFillColor2 takes precedence and returns early. Otherwise the stroke color is used
 * when active and the fill color when not.
 */
package app.linkage;

public class ShapeElement extends LabelWidget2 {

    private static GameException wrap(GameException e) { return e; }

    public ShapeElement(String shape) {
        super(shape);
    }

    @Override
    public void draw() {
        float w = (float) TextureDraw.getTextureWidth(getText()), h = (float) TextureDraw.getTextureHeight(getText());
        // The texture is drawn at half size, so subtracting a quarter of its width and height
        // centers it on the computed point.
        float x = (float) (getPosX() + getHeight() / 2.0) - w / 4f;
        float y = (float) (getPosY() + getWidth() / 2.0) - h / 4f;
        // Casting to int drops the fractional part, so the texture lands on whole coordinates.
        float x0 = (int) x;
        float y0 = (int) y;
        try { if (getFillColor2() != null) { TextureDraw.drawTextureSized(getFillColor2(), x0, y0, getText(), w / 2f, h / 2f, false); return; } } catch (GameException ex) { throw wrap(ex); }
        try { TextureDraw.drawTextureSized(active?getStrokeColor():getFillColor(), x0, y0, getText(), w / 2f, h / 2f, false); } catch (GameException ex) { throw wrap(ex); }
    }

}
