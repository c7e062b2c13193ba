/*
 * A parse error whose message quotes the text of the offending token, with the token passed on to
 * the base exception.
 */
package app.linkage;

public class SyntaxErrorException extends BaseParseException {

	private static final long serialVersionUID = 1L;

	public SyntaxErrorException(Token token) {
		super("syntax error near \"" + token.getText() + "\"", token);
	}
}
