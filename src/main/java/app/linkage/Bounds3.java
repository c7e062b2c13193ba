/*
 * Immutable value holder for a layer index, a double x/y/z position and two float offsets. Every
 * field is final and assigned once in the constructor, so an instance never changes after creation
 * and getters just return the stored values.
 */
package app.linkage;

class Bounds3
{
    private final int layer;
    
    private final double x;
    
    private final double y;
    
    private final double z;
    
    private final float offsetX;
    
    private final float offsetY;
    
    public float getOffsetX()
    {
        return this.offsetX;
    }
    
    public double getY()
    {
        return this.y;
    }
    
    public double getX()
    {
        return this.x;
    }
    
    public float getOffsetY()
    {
        return this.offsetY;
    }
    
    public int getLayer()
    {
        return this.layer;
    }
    
    public double getZ()
    {
        return this.z;
    }
    
    /**
     * Arguments are stored exactly as given, with no range checks: negative layers or NaN
     * coordinates are kept.
     */
    public Bounds3(final int layer, final double x, final double y, final double z, final float offsetX, final float offsetY)
    {
        super();
        this.layer = layer;
        this.x = x;
        this.y = y;
        this.z = z;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
