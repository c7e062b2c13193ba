/*
 * Callback interface with one visit method that takes a Widget6.
 */
package app.linkage;

public abstract interface WidgetVisitor
{
 public abstract void visit(Widget6 widget);
}
