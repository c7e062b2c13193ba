/*
 * Whenever a key event arrives, passes the owner's context content to writer.setLabel5; the key
 * and count arguments are ignored.
 */
package app.linkage;

class CharEventForwarder implements CharInputHandler {

	final Level writer;
	final ExecutionContext owner;

	CharEventForwarder(ExecutionContext owner, Level writer) {
		this.owner = owner;
		this.writer = writer;
	}

	
	@Override	
	public void handleKey(char key, int num) {
		writer.setLabel5((ExecutionContext.contextOf(owner)).getContent());

	}

}
