/*
 * Token carrying a string value. toString wraps the raw value in double quotes with no escaping,
 * so abc prints as "abc".
 */
package app.linkage;

public class StringLiteral extends Token {
  private static final long serialVersionUID = 1L;
  protected String value;

  public StringLiteral(String value)
  {
    this.value = value;
  }

  public String getValue() {
    return this.value;
  }

  @Override
  public String toString() {
    return "\"" + this.value + "\"";
  }

  @Override
  public void accept(NodeVisitor visitor)
    throws BaseParseException
  {
    visitor.visit(this);
  }
}
