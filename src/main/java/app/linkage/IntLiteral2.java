/*
 * Holds an int value on the Descriptor token chain. The constructors and of factories build a
 * chain of one, two or three tokens, and format prints small values as characters.
 */
package app.linkage;

public class IntLiteral2 extends Descriptor
  implements Visitable {
  private static final long serialVersionUID = 1L;
  protected int value;

  @Override
  public void accept(NodeVisitor visitor)
    throws BaseParseException {
    visitor.visit(this);
  }

  /**
   * Returns its argument unchanged so catch blocks can write throw passThrough(exception).
   */
  private static GameException passThrough(GameException exception) {
    return exception;
  }

  public int getValue() {
    return this.value;
  }

  public IntLiteral2(int value, Token token, Descriptor rest) {
    super(token, rest);
    this.value = value;
  }

  /**
   * The first token becomes this node's token, and the second and third are linked in order as a
   * two-node rest.
   */
  public static IntLiteral2 of(int value, Token first, Token second, Token third) {
    return new IntLiteral2(value, first, new Descriptor(second, new Descriptor(third)));
  }

  public IntLiteral2(int value) {
    // Chains to the two-argument constructor with a null token.
    this(value, null);
  }

  // values below 128 are shown as their character
  @Override
  protected String format()
  {
    try {
      // For example, value 65 is below 128 and formats as "A", while 200 falls through and formats
      // as "200".
      if (this.value < 128)
        return "" + (char)this.value;
    }
    catch (GameException exception)
    {
      throw passThrough(exception);
    }
    return "" + this.value;
  }

  public IntLiteral2(int value, Token token)
  {
    super(token);
    this.value = value;
  }

  public static IntLiteral2 of(int value, Token first, Token second) {
    return new IntLiteral2(value, first, new Descriptor(second));
  }
}
