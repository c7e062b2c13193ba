package app.linkage;

import java.util.Comparator;

// Sorts in descending order of the painter's measure of name and suffix.
class ScoreComparator3 implements Comparator<Module2> {
	private ScoreComparator3() { }

	ScoreComparator3(ModuleListView owner) {
		this();
	}

	@Override
	public int compare(Module2 left, Module2 right) {
			Painter painter = AppContext2.INSTANCE.getDisplay().getPainter();
			return Double.compare(painter.measure(right.getName() + right.getSuffix()), painter.measure(left.getName() + left.getSuffix()));
	}

}
