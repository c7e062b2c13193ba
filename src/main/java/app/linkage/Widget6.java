/*
 * Base for widgets that register with their display's dispatcher when built and notify a set of
 * WidgetVisitor listeners. They share one static current widget, so setActive keeps at most one
 * widget active at a time.
 */
package app.linkage;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class Widget6 extends EmptyHandler
{
  protected Set    listeners;
  private boolean  active = false;
  private static String[] names;
  protected Command   dispatcher;
  protected Display2  env;
  private static Widget6 current = null;

  static {
    setNames((String[]) null);
  }

  protected void flushDispatcher() { dispatcher.flush(); }

  
  public abstract int getType();

  
  public static void setNames(String[] obj) {  names = obj;  }

  
  // add/remove/notifyListeners: manage listener list
  public void addListener(WidgetVisitor l) {  listeners.add(l);  }

  protected void notifyListeners() {
    // Every listener must be a WidgetVisitor; the cast fails with ClassCastException for any other
    // object in the set.
    for (Iterator iter = listeners.iterator(); iter.hasNext();) ( (WidgetVisitor) iter.next()).visit(this);
  }

  
  
  // Activates the widget when the point lies inside its bounds
  @Override
  public void onDrag(int button, int x, int y) { setActive(Rectangle2.containsPoint(x, y, getX(), getY(), getWidth(), getType())); }

  // setSize: set widget size
  public abstract void setSize(int dx, int dy);

  
  public abstract int getWidth();
  

  // Registers the widget with the display's dispatcher
  public Widget6(Display2 env)
  {
    this.env = env;
    listeners = new HashSet();
    dispatcher = env.getFrame();
    dispatcher.register(this);
    // setSize is abstract and runs here, before any field initializers of a subclass have run.
    this.setSize(0, 0);
  }
	
  // SetActive: set current member
  public void setActive(boolean active) {
      // Activating a widget first deactivates the previous current one; deactivating clears
      // current only when this widget holds it.
      if (active) {
          if (current != null) current.setActive(false);
          current = this;
      } else if (current == this) current = null;
      this.active = active;
  }


  public abstract void render(Display2 display, Canvas2 canvas) throws LoadException;

  public abstract int getX();

  public void removeListener(WidgetVisitor l) {  listeners.remove(l);  }

  public abstract int getY();

  public static String[] getNames() { return names; }

  public boolean isActive() { return active; }

}
