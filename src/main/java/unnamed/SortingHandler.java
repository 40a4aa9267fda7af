package unnamed;

import java.util.Enumeration;

/**
 * Action handler that adds chat entries in nodes based on account
 * (one node per account). Entries themselves are sorted using
 * provided ItemComparator.
 */
public final class SortingHandler implements ActionHandler {

    private ItemComparator comparator;
    
    public SortingHandler(final ItemComparator comparator) {
        if (comparator == null) {
            throw new IllegalArgumentException();
        }
        this.comparator = comparator;
    }

    public final void onChange(final NodeGroup group) {}

    public final void handleAction(final ChatEntry entry, final MessageList group, final NodeGroup rootNode) {
        final Account account = entry.getAccount();
        // find node associated with this account
        final Enumeration childNodes = group.elements();
        while (childNodes.hasMoreElements()) {
            final NodeGroup node = (NodeGroup) childNodes.nextElement();
            if (node.getUserData() == account) {
                // add entry to node
                node.addItem(entry);
                return;
            }
        }
        // no node found, create one
        final NodeGroup node = new NodeGroup(account.getDisplayName(), comparator, rootNode);
        node.setUserData(account);
        node.setLevel(2);
        rootNode.addChild(node);
        // add group item to the node
        node.addItem(entry);
    }

	public final int compare(final Object obj, final Object obj2) {
        final Account account1 = (Account) ((NodeGroup) obj).getUserData();
        final Account account2 = (Account) ((NodeGroup) obj2).getUserData();

        return account1.getProvider().compareTo( account2.getProvider() );
	}

}
