/*
 * Base class for a chain of visitors in which each visit call is forwarded to the next visitor, if
 * there is one. With no delegate, the annotation visits return null and the other visits do
 * nothing. The constructor accepts only a fixed set of api values. One value is first checked by
 * ApiRegistry.checkExperimental. Subclasses override single visits and reach the rest of the chain
 * through delegate.
 */
package app.linkage;

public abstract class DelegatingVisitor {
    /**
     * May be null; every forwarding method checks it before each call, so a visitor with no
     * delegate ends the chain.
     */
    protected DelegatingVisitor delegate;
    protected final int api;

    public DelegatingVisitor getDelegate() {
        return this.delegate;
    }

    /**
     * Returns the delegate's visitor for the annotation values, or null when there is no delegate.
     */
    public ValueVisitor visitAnnotation(String descriptor, boolean visible) {
        try {
            if (this.delegate != null) {
                return this.delegate.visitAnnotation(descriptor, visible);
            }
            return null;
        } catch (IllegalArgumentException ex) {
            throw wrapError(ex);
        }
    }

    public void visitEnd() {
        try {
            if (this.delegate != null) {
                this.delegate.visitEnd();
            }
        } catch (IllegalArgumentException ex) {
            throw wrapError(ex);
        }
    }

    /**
     * Identity helper: the caught IllegalArgumentException is rethrown as it is, not wrapped.
     */
    private static IllegalArgumentException wrapError(IllegalArgumentException segment) {
        return segment;
    }

    public void visitAttribute(Visitor attribute) {
        try {
            if (this.delegate != null) {
                this.delegate.visitAttribute(attribute);
            }
        } catch (IllegalArgumentException ex) {
            throw wrapError(ex);
        }
    }

    /**
     * Forwards all four arguments unchanged; like visitAnnotation, yields null at the end of the
     * chain.
     */
    public ValueVisitor visitTypeAnnotation(int typeRef, Kind kind, String descriptor, boolean visible) {
        try {
            if (this.delegate != null) {
                return this.delegate.visitTypeAnnotation(typeRef, kind, descriptor, visible);
            }
            return null;
        } catch (IllegalArgumentException ex) {
            throw wrapError(ex);
        }
    }

    /**
     * Same as the two-argument form with a null delegate.
     */
    protected DelegatingVisitor(int api) {
        this(api, null);
    }

    protected DelegatingVisitor(int api, DelegatingVisitor delegate) {
        // Any api outside these seven values fails at once with "Unsupported api " and the value.
        if (api != 589824 && api != 524288 && api != 458752 && api != 393216 && api != 327680 && api != 262144
                && api != 17432576) {
            try {
                throw new IllegalArgumentException("Unsupported api " + api);
            } catch (IllegalArgumentException ex) {
                throw wrapError(ex);
            }
        }
        try {
            // checkExperimental runs before api and delegate are assigned, so it sees this object
            // with those fields still unset.
            if (api == 17432576) {
                ApiRegistry.checkExperimental(this);
            }
        } catch (IllegalArgumentException ex) {
            throw wrapError(ex);
        }
        this.api = api;
        this.delegate = delegate;
    }
}
