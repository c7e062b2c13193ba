/*
 * Sizes a box to a grid of 16-unit cells: for example, 3 rows by 4 columns gives 64 wide and 48
 * tall.
 */
package app.linkage;

public class GridFrame extends ShadowBox {

	public GridFrame(int rows, int columns) {
		super("", false);
		// size of one grid cell
		final double u = 16.0;
		setLayout(new Constraints(2.0, 10.0, rows, columns, new Margins(0, 0, 0, 0)));
		setWidth(u*columns);
		setHeight(u*rows);
	}
	
	@Override
	public void draw(boolean transform) {
		super.draw(transform);
		// Resets the colour after the inherited draw.
		ScreenUtil.resetColor();
	}
}
