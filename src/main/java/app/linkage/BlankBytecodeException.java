/*
 * Package-private bytecode exception whose only constructor passes an empty detail message.
 */
package app.linkage;

class BlankBytecodeException extends BytecodeException {

	private static final long serialVersionUID = 1L;

	BlankBytecodeException() {
		super("");
	}
	
}
