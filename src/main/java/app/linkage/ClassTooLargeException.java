/*
 * Unchecked index-out-of-bounds exception recording a class name and a size; the message names
 * only the class, and the size is read through getSize.
 */
package app.linkage;

public final class ClassTooLargeException extends IndexOutOfBoundsException {

	private static final long serialVersionUID = 160715609518896765L;

	private final String className;
	private final int size;

	public int getSize() {
		return size;
	}

	public ClassTooLargeException(String className, int size) {
		super("Class too large: " + className);
		this.className = className;
		this.size = size;
	}

	public String getClassName() {
		return className;
	}
}
