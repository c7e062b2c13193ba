/*
 * Draws one string at the widget's position plus adjustable X and Y offsets. Text, size, bold flag
 * and colour sit in mutable fields that are read again on every draw, so setter changes show on
 * the next frame.
 */
package app.linkage;

import java.awt.Color;

public class TextLabel extends Widget {
    private String text;
    private float size;
    private boolean bold;
    private Color textColor = Color.WHITE;
    private float offsetY;
    private float offsetX;

    // when set, text is drawn in the widget's own colour instead of textColor
    private final boolean alwaysDraw;

    /**
     * Both shorter constructors end with alwaysDraw true, so labels built through them draw in the
     * foreground colour, white unless changed, and setColor has no visible effect on them.
     */
    public TextLabel( String s, float f ) {
        this( s, f, false );
    }

    public TextLabel( String s, float f, boolean flag ) {
        this( s, f, flag, true );
    }

    public TextLabel( String s, float f, boolean flag, boolean alwaysDraw ) {
        text = s;
        size = f;
        bold = flag;
        setForeground( Color.WHITE );
        this.alwaysDraw = alwaysDraw;
    }

    @Override
    public void draw( boolean flag ) {
        super.draw( flag );
        if( !isVisible() )
            return;
        TextureDraw.drawTextureZoomed(
                alwaysDraw ? getForeground() : textColor,
                (float) getX() + getOffsetX(),
                (float) getY() + getOffsetY(),
                text,
                size,
                bold );
    }

    public void setText( String newText ) {
        this.text = newText;
    }

    public void setSize( float newSize ) {
        this.size = newSize;
    }

    public void setBold( boolean newBold ) {
        this.bold = newBold;
    }

    /**
     * This colour is used only when alwaysDraw is false.
     */
    public void setColor( Color newColor ) {
        this.textColor = newColor;
    }

    public void setOffsetY( float newOffsetY ) {
        this.offsetY = newOffsetY;
    }

    public float getOffsetY() {
        return this.offsetY;
    }

    public void setOffsetX( float newOffsetX ) {
        this.offsetX = newOffsetX;
    }

    public float getOffsetX() {
        return this.offsetX;
    }
}
