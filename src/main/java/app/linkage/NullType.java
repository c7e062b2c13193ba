/*
 * Verifier type for null: reports isNull, resolves to itself, has type code 5 and uses
 * constant-pool index 0.
 */
package app.linkage;

public class NullType extends TypeBase
{
	public NullType()
	{
		super("null-type");
	}

	@Override
	public int getTypeCode() 
	{
		return 5;
	}

	@Override
	public boolean isNull() 
	{
		return true;
	}

	@Override
	public int getConstantIndex(ConstantPool pool) 
	{
		return 0;
	}

	@Override
	public VerifierType resolve(int matchConstraints) 
	{
		return this;
	}
}
