/*
 * Calls Parser.startSessionOf on the parser given at construction whenever it is executed.
 */
package app.linkage;

class OwnerCallback implements Action2 {
	
	final Parser owner;

	@Override
	public void execute() {
		Parser.startSessionOf(owner);
	}
	
	OwnerCallback(Parser parser) {
		owner = parser;
	}
}
