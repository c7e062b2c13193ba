/*
 * Verifier type compared by descriptor: assignment to a null type defers to that type's own rule,
 * otherwise descriptors must match; the pool entry is a class constant.
 */
package app.linkage;

public abstract class AbstractTypeNode extends VerifierType
{
	@Override
	public boolean canAssignTo(VerifierType s) 
	{
		if(s.isNullType())
			return s.canAssignTo(this);
		
		return getDescriptor().equals(s.getDescriptor());
	}

	public abstract void accept(VerifierType t);

	@Override
	public int getConstantIndex(ConstantPool pool) 
	{
		return pool.addClass(getDescriptor());
	}

	@Override
	public int getTypeCode() {
		return 7;
	}
}
