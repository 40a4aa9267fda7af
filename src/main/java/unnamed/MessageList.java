/*
 * A Vector kept sorted by an ItemComparator (contacts, groups, envelopes, file nodes).
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Keeps items in a Vector ordered by the comparator. addSorted is the only way in, so the order
 * holds. nextOf and previousOf find an item with indexOf and step to its neighbour.
 */
public final class MessageList {
	private final Vector items = new Vector();
	private final ItemComparator comparator;

	public MessageList(final ItemComparator comparator) {
		this.comparator = comparator;
	}

	// Inserts after the last element that does not sort after it
	public final void addSorted(final Object item) {
		int i = this.items.size();
		// Scans back from the end, so equal items stay in the order they were added. Example: in
		// [1,3,3], adding 2 moves i from 3 to 1 and lands between 1 and 3. Adding another 3 stays
		// at index 3.
		while (i > 0 && this.comparator.compare(this.items.elementAt(i - 1), item) > 0) {
			--i;
		}
		this.items.insertElementAt(item, i);
	}

	public final boolean removeSorted(final Object item) {
		return this.items.removeElement(item);
	}

	public final boolean contains(final Object item) {
		return this.items.contains(item);
	}

	public final Enumeration elements() {
		return this.items.elements();
	}

	public final int size() {
		return this.items.size();
	}

	public final boolean isEmpty() {
		return this.items.isEmpty();
	}

	public final Object firstElement() {
		// Returns null on an empty list where Vector would throw.
		return this.items.isEmpty() ? null : this.items.firstElement();
	}

	public final Object lastElement() {
		return this.items.isEmpty() ? null : this.items.lastElement();
	}

	public final Object nextOf(final Object item) {
		final int i = this.items.indexOf(item);
		// Null when the item is absent or is the last one.
		return i != -1 && i + 1 < this.items.size() ? this.items.elementAt(i + 1) : null;
	}

	public final Object previousOf(final Object item) {
		final int i = this.items.indexOf(item);
		// Null when the item is absent (-1) or is the first one.
		return i > 0 ? this.items.elementAt(i - 1) : null;
	}

	public final void copyTo(final Vector out) {
		for (int i = 0; i < this.items.size(); ++i) {
			out.addElement(this.items.elementAt(i));
		}
	}

	public final ItemComparator getComparator() {
		return this.comparator;
	}

	public final void clear() {
		this.items.removeAllElements();
	}
}
