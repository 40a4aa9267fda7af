/*
 * Action handler that splits the contacts into an online and an offline group (grouping mode 0).
 * Entries inside a group are sorted by the given ItemComparator.
 */
package unnamed;

import java.util.Enumeration;

import com.ralnerex.messenger.PresenceStatus;

public final class ContactTree implements ActionHandler {

	private final ItemComparator comparator;

	public ContactTree(final ItemComparator comparator) {
		if (comparator == null) {
			throw new IllegalArgumentException();
		}
		this.comparator = comparator;
	}

	public final void onChange(final NodeGroup group) {}

	public final void handleAction(final ChatEntry entry, final MessageList groups, final NodeGroup rootNode) {
		final PresenceStatus status = entry.isSelected() ? PresenceStatus.OFFLINE : PresenceStatus.ONLINE;
		final Enumeration childNodes = groups.elements();
		while (childNodes.hasMoreElements()) {
			final NodeGroup node = (NodeGroup) childNodes.nextElement();
			if (node.getUserData() == status) {
				node.addItem(entry);
				return;
			}
		}
		final NodeGroup node = new NodeGroup(status.getName(), comparator, rootNode);
		node.setUserData(status);
		node.setLevel(1);
		rootNode.addChild(node);
		node.addItem(entry);
	}

	// the online group comes first
	public final int compare(final Object obj, final Object obj2) {
		return (((NodeGroup) obj).getUserData() == PresenceStatus.OFFLINE ? 1 : 0)
				- (((NodeGroup) obj2).getUserData() == PresenceStatus.OFFLINE ? 1 : 0);
	}
}
