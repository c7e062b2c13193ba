/*
 * Holds a pair of mutable int dimensions with the Channel2 they belong to; both are set by the
 * constructor and can be changed later through setters.
 */
package app.linkage;

public class Size {
	final Channel2 owner;
	int height;
	int width;

	public int getHeight() {
		return width;
	}

	public void setWidth(int value) {
		width = (value);
	}

	public int getWidth() {
		return height;
	}

	public void setHeight(int value) {
		height = (value);
	}

	public Size(Channel2 owner2, int width, int height) {
		owner = owner2;
		this.width = width;
		this.height = height;
	}
}
