package app.linkage;

import java.util.Comparator;

/**
 * Orders items by label in String natural order, so case matters and a null label throws.
 */
public class LabelComparator implements Comparator<LabeledItem> {

	@Override
	public int compare(LabeledItem first, LabeledItem second) {
		return first.getLabel().compareTo(second.getLabel());
	}
	
}
