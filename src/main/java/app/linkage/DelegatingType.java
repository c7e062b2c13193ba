/*
 * A verifier type that forwards almost every query to a replaceable delegate, which starts as the
 * CountedType given to the constructor. Merging through accept can only replace the delegate with
 * Types.TOP, and from then on every forwarded call answers for TOP. getDelegateCount reports the
 * count only while the delegate is still a CountedType.
 */
package app.linkage;

import java.util.Set;

public class DelegatingType extends AbstractTypeNode {
    protected VerifierType delegate;

    @Override
    public TypeKind getTypeKind() {
        return this.delegate.getTypeKind();
    }

    @Override
    public VerifierType elementAt(int i) throws TypeLookupException {
        return this.delegate.elementAt(i);
    }

    @Override
    public void store(String name, Scope scope) throws CodecException {
        this.delegate.store(name, scope);
    }

    @Override
    public boolean isPrimitive() {
        return this.delegate.isPrimitive();
    }

    @Override
    public int getSize() {
        return this.delegate.getSize();
    }

    @Override
    public int computeSize(ConstantPool pool) {
        return this.delegate.computeSize(pool);
    }

    @Override
    public boolean canAssignTo(VerifierType other) {
        return this.delegate.canAssignTo(other);
    }

    @Override
    public String getDescriptor() {
        return this.delegate.getDescriptor();
    }

    /**
     * Unlike the other overrides, this does not forward, so the text from toString shows an empty
     * pair of parentheses.
     */
    @Override
    String toStringWith(Set<VerifierType> set) {
        return "";
    }

    @Override
    public void accept(VerifierType other) {
        // The test runs against the current delegate, so after a switch to TOP, later merges are
        // checked against TOP and not against the original counted type.
        if (!other.canAssignTo(this.delegate)) {
            this.delegate = Types.TOP;
        }
    }

    @Override
    public VerifierType wrap() {
        return this.delegate.wrap();
    }

    /**
     * Throws instead of returning a default once the delegate is no longer a CountedType, for
     * example after accept has replaced it with Types.TOP.
     */
    public int getDelegateCount() {
        if (this.delegate instanceof CountedType) {
            return ((CountedType) this.delegate).count;
        }
        throw new RuntimeException("not available");
    }

    @Override
    public void setDimension(int i) {
        this.delegate.setDimension(i);
    }

    @Override
    protected TypeWrapper newSlot(int i) {
        return null;
    }

    @Override
    public boolean isNullType() {
        return this.delegate.isNullType();
    }

    public DelegatingType(CountedType delegate) {
        this.delegate = delegate;
    }
}
