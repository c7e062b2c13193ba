/*
 * Declares accessors for a shape's position, size, rotation, scale, visibility and type, with
 * combined setters for position and size, and a reset.
 */
package app.linkage;

public interface Shape2 {
	
	void setPosition(final double x, final double y);
	
	void setX(double x);
	
	NotificationType getType();
	
	boolean isVisible();
	
	void setY(final double y);
	
	void reset();
	
	double getWidth();
	
	void setWidth(final double width);
	
	double getY();
	
	void setSize(final double width, final double height);
	
	double getX();
	
	double getHeight();
	
	double getRotation();
	
	double getScale();
	
	void setHeight(final double height);
}
