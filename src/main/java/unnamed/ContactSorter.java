/*
 * Sorts chat entries into sub-groups named after each contact's name, matching names without
 * regard to case, and orders those sub-groups by name in the same case-insensitive way.
 */
package unnamed;

import java.util.Enumeration;

public final class ContactSorter implements ActionHandler {

    private ItemComparator comparator;

    public ContactSorter(ItemComparator comparator) {
        if (comparator == null) {
            throw new IllegalArgumentException();
        }
        this.comparator = comparator;
    }

    public final void onChange(NodeGroup group) {
    }

    /**
     * Joins the first group whose user data equals the contact name when case is ignored.
     * Otherwise it makes a level-2 group under branch tagged with the name as given, so "Ann" and
     * "ann" end up in whichever group was made first.
     */
    public final void handleAction(ChatEntry entry, MessageList groups, NodeGroup branch) {
        NodeGroup subGroup;
        String groupName = entry.getContact().getName();
        Enumeration childNodes = groups.elements();
        while (childNodes.hasMoreElements()) {
            subGroup = (NodeGroup) childNodes.nextElement();
            String name = (String) subGroup.getUserData();
            if (name.toLowerCase().equals(groupName.toLowerCase())) {
                subGroup.addItem(entry);
                return;
            }
        }
        subGroup = new NodeGroup(groupName, comparator, branch);
        subGroup.setUserData(groupName);
        subGroup.setLevel(2);
        branch.addChild(subGroup);
        subGroup.addItem(entry);
    }

    /**
     * Both groups must carry non-null string user data.
     */
    public final int compare(Object obj, Object obj2) {
        NodeGroup group1 = (NodeGroup) obj;
        NodeGroup group2 = (NodeGroup) obj2;
        String name1 = (String) group1.getUserData();
        String name2 = (String) group2.getUserData();
        return name1.toLowerCase().compareTo(name2.toLowerCase());
    }
}
