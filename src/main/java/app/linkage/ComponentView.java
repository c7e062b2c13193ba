/*
 * Joins the Sized, CharWriter and IntEventListener contracts into one type and adds no members of
 * its own.
 */
package app.linkage;

public interface ComponentView extends Sized, CharWriter, IntEventListener
{
}
