/*
 * Reads its parts by position in the inherited token chain: getType casts the head of the tail to
 * a Declaration, getValueExpr takes the head two links along, and accept hands the node to the
 * visitor's matching overload.
 */
package app.linkage;

public class BinaryExpr extends Descriptor 
{
  private static final long serialVersionUID = 1L;

  public Token getValueExpr() 
  { 
	return sublist(2).head();
  }

  public Descriptor getArgs() 
  {
	return (Descriptor)getLeft();
  }

  public BinaryExpr(Token token, Descriptor tail) 
  {
	super(token, tail);
  }

  public Declaration getType() 
  {
	return (Declaration)tail().head();
  }

  @Override
  public void accept(NodeVisitor visitor)
    throws BaseParseException
  {
	visitor.visit(this);
  }
}
