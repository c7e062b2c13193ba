/*
 * Pairs a label with a count and writes both through a CodeWriter.
 */
package app.linkage;

public class LabelCount {

	public String label;
	public int count;

	public LabelCount(String label, int count) {
		this.label = label;
		this.count = count;
	}

	public void report(CodeWriter cb) {
		cb.write(label, count);
	}
}
