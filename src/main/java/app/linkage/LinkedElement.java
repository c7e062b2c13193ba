/*
 * Invisible actor that stands in for a primary widget. It copies the primary's position, holds a
 * secondary widget as its only added child, and on each reset re-attaches itself to the primary's
 * root. It enables itself only while the root is active and not locked and the primary is active.
 * Painting, stepping and box or frame drawing do nothing, so only the child shows.
 */
package app.linkage;

public class LinkedElement extends Actor2
{
    private Widget4 primary;
    private Actor2 base;

    private Actor2 resolvedParent;
    private Widget4 secondary;

    public LinkedElement(Widget4 primary, Widget4 secondary)
    {
        this.primary = primary;
        this.base = primary.findRoot();

        // When the root is itself a LinkedElement, resolvedParent steps one level further to that
        // element's base. Only one level is unwrapped.
        resolvedParent = base;

        if (resolvedParent instanceof LinkedElement)
            resolvedParent = ((LinkedElement)resolvedParent).getBase();

        this.secondary = secondary;

        addChild(secondary);

        // The position is copied once here. Nothing in this class follows later moves of the
        // primary.
        setPosX(primary.getPosX());
        setPosY(primary.getPosY());

        updateRectangle();
    }

    @Override
    public void paint()
    {
    }

    @Override
    public void onReset()
    {
        updateRectangle();

        Preferences.Platform.attach(base, this);

        boolean selected = false;
        {
            boolean childSet = false;
            // Only a Labeled base can report itself as locked. Any other base counts as unlocked.
            if (base instanceof Labeled)
                childSet = ((Labeled)base).isLocked();

            selected = base.isActive() && !childSet;

            selected = selected && primary.isActive();
        }

        setEnabled(selected);
    }

    @Override
    public void tick()
    {
        super.tick();
    }

    @Override
    public void step()
    {
    }

    @Override
    public String getLabelText()
    {
        return null;
    }

    @Override
    public void setEnabled(boolean v)
    {
        super.setEnabled(v);
    }

    public Widget4 getPrimary()
    {
        return primary;
    }

    public Widget4 getSecondary()
    {
        return secondary;
    }

    public Actor2 getBase()
    {
        return base;
    }

    public Actor2 getResolvedParent()
    {
        return resolvedParent;
    }

    @Override
    public void drawBox()
    {
    }

    @Override
    public void drawFrame(boolean hierarchy)
    { }

    public static void setReady(boolean ready)
    {
        LinkedElement.ready = ready;
    }
    public static boolean isReady()
    {
        return ready;
    }

    /**
     * Returns the inverse of isReady.
     */
    public static boolean checkReady()
    {
        if (!isReady())
        {
            return true;
        }

        return false;
    }

    static
    {
        // ready is still false when this block runs, so checkReady returns true and setReady is
        // not called.
        boolean value = checkReady();
        if (!value){
            setReady(true);
        }
    }

    private static boolean ready;
}
