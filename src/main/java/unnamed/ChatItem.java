/*
 * Contract for contact-list entries: the list cache that observes them, the group holding them, their
 * depth in the tree and whether they are selected (hidden when offline contacts are hidden).
 */
package unnamed;

public interface ChatItem {
	void setObserver(ListCache observer);

	NodeGroup getGroup();

	int getDepth();

	boolean isSelected();
}
