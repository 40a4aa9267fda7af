package unnamed;

import java.util.Enumeration;

public final class ContactSorter implements ActionHandler {

    private ItemComparator parent;

    public ContactSorter(ItemComparator parent) {
        if (parent == null) {
            throw new IllegalArgumentException();
        }
        this.parent = parent;
    }

    public final void onChange(NodeGroup group) {
    }

    public final void handleAction(ChatEntry entry, MessageList screen, NodeGroup branch) {
        NodeGroup subGroup;
        String subGroupLoockup = entry.getContact().getName();
        Enumeration cache = screen.elements();
        while (cache.hasMoreElements()) {
            subGroup = (NodeGroup) cache.nextElement();
            String compareTo = (String) subGroup.getUserData();
            if (compareTo.toLowerCase().equals(subGroupLoockup.toLowerCase())) {
                subGroup.addItem(entry);
                return;
            }
        }
        subGroup = new NodeGroup(subGroupLoockup, parent, branch);
        subGroup.setUserData(subGroupLoockup);
        subGroup.setLevel(2);
        branch.addChild(subGroup);
        subGroup.addItem(entry);
    }

    public final int compare(Object c, Object em) {
        NodeGroup cursor = (NodeGroup) c;
        NodeGroup endMark = (NodeGroup) em;
        String item = (String) cursor.getUserData();
        String swap = (String) endMark.getUserData();
        return item.toLowerCase().compareTo(swap.toLowerCase());
    }
}
