package app.linkage;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class ColoredLabel extends TextLabel {
	
	private Color textColor = Palette.defaultColor;

	private static GameException unwrap(final GameException e) { return e; }

	public ColoredLabel(String label) {
		super(label);
	}
	
	public ColoredLabel(String label, double d) {
		super(label, d);
	}
	
	public ColoredLabel(String label, double d, Color color) {
		super(label, d);
		setColor(color);
		textColor = color;
	}
	
	public ColoredLabel(String label, double d, Color color, Color textColor) {
		super(label, d);
		setColor(color);
		this.textColor = textColor;
	}
	
	@Override
	public void draw(){
		
		final TextRenderer r2 = getPainter(size);
		
		final double sw = r2.getWidth(label);
		
		final double strW = r2.getStringWidth(label);
		
		final double x = getPosX() + getHeight()/2d;
		
		final double y = getPosY() + getWidth() /2d - sw/2;
		
		final Color color = (selected)? getColor().brighter() : getColor();
		
		r2.drawColoredText(label, x, y, color);
		
		GL11.glPushMatrix();
		
		final float scale = 2;
		
        GL11.glScalef(1f/scale, 1f/scale, 1f/scale);
		
		for(int i = 0;i < strW; i++){
			
			GlShapes.drawCircleEdge((int)((x-strW/2+i+(1.0*size))*scale), (int)((y+sw - (1.0*size)) * scale), 1.0*size, 1.0*size, color);
		
		}
		
		GL11.glPopMatrix();
		
    }
	
	@Override
	public double getTextWidth(){
		
		final TextRenderer r2 = getPainter(size);
		
		return r2.getStringWidth(label);
		
	}
	
	@Override
	public double getTextHeight(){
		
		final TextRenderer r2 = getPainter(size);
		
		return r2.getWidth(label);
		
	}
	
	public Color getTextColor(){
		return textColor;
	}

}
