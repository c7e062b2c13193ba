/*
 * Declares a listener contract, extending BaseListener, in which every event callback takes only
 * int arguments, so an implementer must supply all ten handlers.
 */
package app.linkage;

public abstract interface IntEventListener extends BaseListener {
	
	public abstract void onSelect(int selectionChange);
	public abstract void onRemove(int location);
	public abstract void onHover(int location);
	public abstract void onExpand(int location);
    /**
     * onResize and onMove are the only two-argument handlers, and their order differs: location
     * comes first here, but second in onMove.
     */
    public abstract void onResize(int location, int change);
	public abstract void onCollapse(int location);
	public abstract void onMove(int movement, int location);
	public abstract void onFocus(int selectionChange);
	public abstract void onGrab(int location); 
	public abstract void onDrop(int location);
	
}
