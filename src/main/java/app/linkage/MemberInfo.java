/*
 * Records a class member's owner, access information and index. isStatic reads the static bit from
 * the access flags.
 */
package app.linkage;

public class MemberInfo {
	
	public int index;
	public Access accessInfo;
	public ClassFile2 owner;
	
	public MemberInfo(ClassFile2 owner, Access accessInfo, int index) {
		this.owner = owner;
		this.accessInfo = accessInfo;
		this.index = index;
	}
	
	public boolean isStatic() {
		// Bit 0x0008 is the JVM access flag for static.
		return ((accessInfo.getFlags() & 8) != 0);
	}

	private static GameException wrapGlException(GameException e) {
		return e;
	}
}
