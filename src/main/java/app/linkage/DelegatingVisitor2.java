/*
 * Base for a chain of visitors. Each callback forwards to an optional delegate of the same type,
 * so a subclass overrides only the calls it handles and passes the rest down the chain. The
 * constructor accepts only a fixed set of api values and stores the delegate. The delegate may be
 * null, and then every call ends at this object.
 */
package app.linkage;

public abstract class DelegatingVisitor2 {

	protected final int api;

	/**
	 * Null ends the chain. Because the field is protected and non-final, subclasses may set or
	 * replace it after construction.
	 */
	protected DelegatingVisitor2 delegate;

	/**
	 * Returns the delegate's child visitor, or null when there is no delegate, so callers must
	 * treat null as a signal to skip the nested value.
	 */
	public DelegatingVisitor2 addNested(String name, String fullName) {
		if (delegate != null) {
			return delegate.addNested(name, fullName);
		}
		return null;
	}

	public void visitEnd() {
		if (delegate != null) {
			delegate.visitEnd();
		}
	}

	public DelegatingVisitor2 addArray(String name) {
		if (delegate != null) {
			return delegate.addArray(name);
		}
		return null;
	}

	public void visitEnum(String name, String descriptor, String value) {
		if (delegate != null) {
			delegate.visitEnum(name, descriptor, value);
		}
	}

	public void visitValue(String name, Object value) {
		if (delegate != null) {
			delegate.visitValue(name, value);
		}
	}

	public DelegatingVisitor2 getDelegate() {
		return delegate;
	}

	/**
	 * Any api outside the seven accepted values throws IllegalArgumentException before any field
	 * is set.
	 */
	protected DelegatingVisitor2(int api, DelegatingVisitor2 annotationVisitor) {
		if (api != 589824 && api != 524288 && api != 458752 && api != 393216
				&& api != 327680 && api != 262144 && api != 17432576) {
			throw new IllegalArgumentException("Unsupported api " + api);
		}
		// the experimental api level needs an extra check
		if (api == 17432576) {
			ApiRegistry.checkExperimental(this);
		}
		this.api = api;
		this.delegate = annotationVisitor;
	}

	protected DelegatingVisitor2(int api) {
		this(api, null);
	}
}
