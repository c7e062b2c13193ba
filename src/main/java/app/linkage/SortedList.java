package app.linkage;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps items in ascending compareTo order in a linked list, with addSorted inserting before the
 * first larger element. Items must be mutually Comparable, or addSorted throws ClassCastException.
 */
class SortedList {

	private List items;
	final OrderedCollection owner;
	
	public void clear() {
		items.clear();
	}

	public boolean contains(Object item) {
		return items.contains(item);
	}

	/**
	 * Throws IndexOutOfBoundsException when the list is empty.
	 */
	public Object first() {
		return items.get(0);
	}

	public void remove(Object item) {
		items.remove(item);
	}


	private SortedList(OrderedCollection owner) {
		this.owner = owner;
		this.items = new LinkedList();
	}

	public int size() {
		return items.size();
	}

	public void addSorted(Object item) {
		// An equal element is passed over because only a strictly larger one stops the scan. The
		// contains check blocks a duplicate only when the item would go at the end.
		for(int i = 0; i < items.size(); i++) {
			if(((Comparable<Object>)items.get(i)).compareTo(item) > 0) {
				items.add(i, item);
				return;
			}
		}
		if(!items.contains(item)) {
			items.add(item);
		}
	}

	@Override
	public String toString() {
		String returnString = "{";
		for(int i = 0; i < size(); ++i) {
			returnString += items.get(i).toString() + ",";
		}
		return returnString + "}";
	}

	SortedList(OrderedCollection owner, AccessTag tag) {
		this(owner);
	}
}
