/*
 * Type matcher that accepts a Widget4 only when it is not a Target instance.
 */
package app.linkage;

class NegatedTypeFilter extends TypeMatcher<Widget4> {

	final FilterOwner owner;

	NegatedTypeFilter(FilterOwner owner, Class type) {
		super(type);
		this.owner = owner;
	}

	@Override
	public boolean matches(Widget4 p) {
		return !(p instanceof Target);
	}

}
