/*
 * Named element that also keeps a reference to its enclosing named element, which getParent
 * returns. Both constructors pass their other arguments to the superclass and store the parent.
 */
package app.linkage;

public class ParentedShape extends NamedElement {
    NamedElement parent;

    public ParentedShape(NamedElement parent, String name, WildcardArg[] edge) {
        super(name, edge);
        this.parent = parent;
    }

    ParentedShape(String name, int direction, int type, WildcardArg[] edge, NamedElement parent) {
        super(name, direction, type, edge);
        this.parent = parent;
    }

    @Override
    public NamedElement getParent() {
        return this.parent;
    }
}
