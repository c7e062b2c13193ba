/*
 * Subtype of Program that adds only a constructor taking the target.
 */
package app.linkage;

public class Handle2 extends Program {
	public Handle2(final Object target) {
		super(target);
	}
}
