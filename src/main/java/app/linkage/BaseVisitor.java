/*
 * Forms a chain of visitors in which each visit call is passed to the next visitor if one is set;
 * at the end of the chain a call does nothing or returns null. The constructor checks the api
 * level once, and later calls compare against it.
 */
package app.linkage;

public abstract class BaseVisitor {

	protected final int api;
	protected BaseVisitor delegate;

	protected BaseVisitor(int api, BaseVisitor delegate) {
		// Only the seven listed api values are accepted. Any other value throws before a field is
		// set.
		if (api != 458752 && api != 589824 && api != 524288 && api != 327680 && api != 262144 && api != 393216) {
			if (api != 17432576) {
				throw new IllegalArgumentException("Unsupported api " + api);
			}
		}
		if (api == 17432576) {
			ApiRegistry.checkApi(this);
		}
		this.api = api;
		this.delegate = delegate;
	}

	protected BaseVisitor(int api) {
		this(api, null);
	}

	public BaseVisitor getDelegate() {
		return this.delegate;
	}

	public void delegateVisit(Visitor mv) {
		if (this.delegate != null) {
			this.delegate.delegateVisit(mv);
		}
	}

	public ValueVisitor delegateWithName(String name, boolean visible) {
		if (this.delegate != null) {
			return this.delegate.delegateWithName(name, visible);
		}
		return null;
	}

	public ValueVisitor delegateWithLabel(int typeRef, Label label, String constant, boolean descending) {
		// Levels below 327680 reject this call even when a delegate exists.
		if (this.api < 327680) {
			throw new UnsupportedOperationException("This feature requires ASM5");
		}
		if (this.delegate != null) {
			return this.delegate.delegateWithLabel(typeRef, label, constant, descending);
		}
		return null;
	}

	public void visitEnd() {
		if (this.delegate != null) {
			this.delegate.visitEnd();
		}
	}
}
