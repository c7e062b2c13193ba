/*
 * A screen whose single child is a Slider wrapping a hidden white TextBlock label. Each tick
 * paints a rectangle over the slider's bounds in the background colour, runs the superclass tick,
 * then stores the label's padded width in height. Size and scale report the slider's width and
 * height.
 */
package app.linkage;

import java.awt.Color;

public class LabeledShape extends Screen {

    @Override
	public boolean refresh(){
        return true;
    }

    @Override
    public double getSize() {
        return shape.getWidth();
    }



   private double height = 0;


	@Override
	public void tick() {
		// This runs every tick, so the label's size becomes 0.8 and the 0.75 set in the
		// constructor only lasts until the first tick.
		label12.setSize(0.8);
		Draw.drawRect(shape.getPosX(), shape.getPosY(), shape.getHeight(), shape.getWidth(), getBackground());
	     super.tick();
	     height = label12.getPaddedWidth();
	}

	public static Cell[] getComponents() {
			return components;

	}

	static {
		// This gives the shared array three empty cells when the class is initialised, unless a
		// value is already there.
		if (getComponents() == null){
			setComponents(new Cell[3]);
		}
	}

	@Override
	public double getScale(){
		return shape.getHeight();
	}

	public static void setComponents(Cell[] components) {
		LabeledShape.components = components;
	}

	private static Cell[] components;

	private Slider shape;

	private TextBlock label12;

	/**
	 * The slider and label fields are assigned inside the array expression, so both are set before
	 * the label is configured below.
	 */
	public LabeledShape( String label ) {
		setDrawEnabled(false);
		this.addChildren(new Cell[]{
			shape = new Slider(3.0,
					label12 = new TextBlock( label, 1.0 )
			)
		});
		label12.setVisible6(false);
		label12.setWrapWidth(68.0);
		label12.setSize(0.75);
		label12.setColor(Color.WHITE);
	}
}
