/*
 * Holds a sorted list of chat entries that can be split into a tree of subgroups and mapped to a
 * flat list of display rows. While no grouping handler is attached, entries live directly in
 * items. Attaching the first handler moves them into children through that handler, and later
 * handlers are pushed down to every subgroup. Row navigation (getItem, indexOf, countVisible,
 * getLast) treats each subgroup as one row followed by its visible rows when open, and can skip
 * selected items. Changes are reported to a GroupListener and a ListCache unless suspended, and an
 * optional Hashtable index speeds up contact lookup.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NodeGroup implements ChatItem {
	/**
	 * Entries of a flat group, kept sorted by the comparator given at construction; this list is
	 * emptied once a grouping handler is attached.
	 */
	protected final MessageList items;

	/**
	 * Present only when the group is built with autoIndex; it maps each added entry to itself so
	 * findContact can find it without scanning.
	 */
	private Hashtable index;
	private NodeGroup parent;
	/**
	 * Subgroups ordered by the first grouping handler; null while the group is flat.
	 */
	private MessageList children;
	protected GroupListener listener;

	private ListCache observer;

	private ActionHandler grouping;
	/**
	 * Every handler attached, in order; the first is used here and the rest are handed to each new
	 * subgroup.
	 */
	private Vector groupings;

	private String name;

	private boolean open,selected;

	/**
	 * selectedCount counts selected direct members and feeds countVisible. modCount grows on each
	 * change to items and invalidates the getItems cache.
	 */
	protected int selectedCount,
				modCount;

	/**
	 * cachedModCount starts at -1 so the first getItems call always builds the cache.
	 */
	private int cachedModCount,
				level;

	private Vector cachedItems;

	/**
	 * When true, listener and observer calls are skipped; clearing it fires one catch-up
	 * onGroupChanged.
	 */
	protected boolean suspended;

	public NodeGroup(final String name,final ItemComparator comparator,final NodeGroup parent) {
		super();
		open = false;
		selectedCount = modCount = 0;
		cachedModCount = -1;

		suspended = false;
		level = 0;

		this.name = name;
		this.parent = parent;

		this.items = new MessageList(comparator);
		this.groupings = new Vector();
	}

	public NodeGroup() {
		this(null,new ContactComparator(),null);
	}
	
	public NodeGroup(boolean autoIndex) {
		this(null,new ContactComparator(),null);
		if(autoIndex) this.index = new Hashtable();
	}

	public final void setSuspended(final boolean suspended) {
		this.suspended = suspended;
		if(!this.suspended && this.listener != null) {
			this.listener.onGroupChanged(false);
		}
	}

	/**
	 * Drops entries, handlers, subgroups and user data and resets the open and selected state,
	 * which makes the group flat again; name, parent, level, listener and observer are kept.
	 */
	public void clear() {
		this.items.clear();
		if(this.index != null) this.index.clear();
		++this.modCount;
		this.groupings.removeAllElements();
		this.grouping = null;
		this.userData = null;
		this.children = null;
		this.open = false;
		this.selected = false;
		this.selectedCount = 0;
		if(!this.suspended && this.listener != null) {
			this.listener.onGroupChanged(false);
		}
		if(!this.suspended && this.observer != null) {
			this.observer.clear();
		}
	}

	/**
	 * Maps a visible row number to an item. In a grouped node each subgroup takes one row, and an
	 * open subgroup is followed by its own visible rows, so the search recurses with the offset
	 * into that subgroup. Example: with children A (open, 2 visible rows) and B, row 0 is A, rows
	 * 1 and 2 come from A.getItem(0) and A.getItem(1), and row 3 is B. Skipped selected items take
	 * no row.
	 */
	public ChatItem getItem(final int index,final boolean ignoreSelected) {
		if(index > this.countVisible(ignoreSelected)) {
			return null;
		}
		if(!this.isFlat()) {
			int current = 0;
			for(final Enumeration children = this.children.elements();children.hasMoreElements();) {
				final NodeGroup group = (NodeGroup)children.nextElement();
				if(ignoreSelected && group.selected) continue;
				if(current == index) {
					return group;
				}
				++current;
				if(!group.open) continue;
				final int visible;
				if(index - current < (visible = group.countVisible(ignoreSelected))) {
					return group.getItem(index - current,ignoreSelected);
				}
				current += visible;
			}
			return null;
		}
		else {
			int current = 0;
			ChatItem at;
			for(final Enumeration e = this.items.elements();e.hasMoreElements();) {
				if((at = (ChatItem)e.nextElement()).isSelected() && ignoreSelected) continue;
				if(current == index) {
					return at;
				}
				++current;
			}
			return null;
		}
	}

	public final NodeGroup getGroup() {
		return this.parent;
	}

	/**
	 * A flat group returns its first entry; a grouped one returns its first subgroup rather than
	 * an entry inside it.
	 */
	public ChatItem getFirst() {
		if(this.isFlat()) {
			return(ChatItem)this.items.firstElement();
		}
		if(this.children.isEmpty()) {
			return null;
		}
		return(ChatItem)this.children.firstElement();
	}

	/**
	 * Finds the last visible row. If the last element is missing or is a skipped selected item,
	 * the method steps back through previousOf up to size times. An open last subgroup is
	 * descended into so that its own last row is returned. When nothing qualifies, the group
	 * returns itself.
	 */
	public ChatItem getLast(final boolean ignoreSelected) {
		if(this.isFlat()) {
			ChatItem at;
			if((at = (ChatItem)this.items.lastElement()) == null || ignoreSelected && at.isSelected()) {
				for(int i = 0;i < this.items.size();++i) {
					if((at = (ChatItem)this.items.previousOf(at)) != null && (!ignoreSelected || !at.isSelected())) {
						return at;
					}
				}
				return this;
			}
			return at;
		}

		if(this.children.isEmpty()) {
			return null;
		}

		NodeGroup g;
		if((g = (NodeGroup)this.children.lastElement()) == null || ignoreSelected && g.isSelected()) {
			for(int i = 0;i < this.children.size();++i) {
				if((g = (NodeGroup)this.children.previousOf(g)) != null && (!ignoreSelected || !g.isSelected()) ) {
					if(g.open) {
						return g.getLast(ignoreSelected);
					}
					else {
						return g;
					}
				}
			}
			return this;
		}

		if(g.open) {
			return g.getLast(ignoreSelected);
		}
		else {
			return g;
		}
	}

	/**
	 * Entries are looked up in items and any other item in children; the result is null when there
	 * are no subgroups.
	 */
	public ChatItem getNext(final ChatItem item) {
		if(item instanceof ChatEntry) {
			return(ChatItem)this.items.nextOf(item);
		}
		if(this.children != null) {
			return(ChatItem)this.children.nextOf(item);
		}
		return null;
	}

	public ChatItem getPrevious(final ChatItem item) {
		if(item instanceof ChatEntry) {
			return(ChatEntry)this.items.previousOf(item);
		}
		if(this.children != null) {
			return(ChatItem)this.children.previousOf(item);
		}
		return null;
	}

	/**
	 * Counts ancestors whose own parent is not a RootGroup, minus one. Example: for this under P,
	 * under a RootGroup whose parent is null, P is skipped and the root counts, so the result is
	 * 0.
	 */
	public int getDepth() {
		int depth = 0;
		for(NodeGroup up = this.parent;up != null;up = up.parent) {
			if(!(up.parent instanceof RootGroup)) {
				++depth;
			}
		}
		return -1 + depth;
	}

	public void setListener(final GroupListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns a fresh copy, so callers can change the result without touching the tree; the copy
	 * is empty while flat.
	 */
	public Vector getChildren() {
		if(this.children == null) {
			return new Vector(0);
		}

		final Vector v = new Vector(this.children.size());
		for(final Enumeration e = this.children.elements();e.hasMoreElements();) {
			v.addElement(e.nextElement());
		}
		return v;
	}

	/**
	 * Returns the same cached Vector until modCount changes, then rebuilds it from items. Only
	 * direct entries are included, so once a handler is attached the list is empty.
	 */
	public final Vector getItems() {
		if(this.cachedModCount != this.modCount) {
			this.cachedItems = new Vector(this.items.size());
			this.items.copyTo(this.cachedItems);
			this.cachedModCount = this.modCount;
		}
		return this.cachedItems;
	}

	/**
	 * Collects the entries of every flat descendant, depth first, in subgroup order.
	 */
	public final Vector getAllItems() {
		final Vector v = new Vector();
		this.collectInto(v);
		return v;
	}

	/**
	 * Counts direct members only: entries when flat, subgroups otherwise, never nested rows.
	 */
	public final int size() {
		if(this.isFlat()) {
			return this.items.size();
		}
		else {
			return this.children.size();
		}
	}

	private void collectInto(final Vector out) {
		if(this.isFlat()) {
			this.items.copyTo(out);
		}
		else {
			for(final Enumeration e = this.children.elements();e.hasMoreElements();) {
				final NodeGroup child;
				(child = (NodeGroup)e.nextElement()).collectInto(out);
			}
		}
	}

	/**
	 * Adds a subgroup made by the grouping handler. The subgroup first receives every handler
	 * after the first, so it splits one level further: with handlers [A, B, C] the new child gets
	 * B then C and uses B itself. Call only on a grouped node, since children is null while flat.
	 */
	final void addChild(final NodeGroup g) {
		for(int i = 1;i < this.groupings.size();++i) {
			g.addChild((ActionHandler)this.groupings.elementAt(i));
		}

		this.children.addSorted(g);
		this.notifyChanged();
		if(!this.suspended && this.listener != null) {
			this.listener.onGroupChanged(true);
		}
	}

	/**
	 * The first handler re-sorts every existing entry into subgroups through handleAction and then
	 * empties items; any later handler is passed down to each current subgroup instead.
	 */
	public final void addChild(final ActionHandler grouping) {
		this.groupings.addElement(grouping);
		if(this.grouping == null) {
			this.grouping = grouping;
			this.children = new MessageList(grouping);
			grouping.onChange(this);
			for(final Enumeration i = this.items.elements();i.hasMoreElements();) {

				grouping.handleAction((ChatEntry)i.nextElement(),
							   this.children,
							   this);
			}

			this.items.clear();
			++this.modCount;
		}
		else {
			for(final Enumeration e = this.children.elements();e.hasMoreElements();) {
				final NodeGroup child;
				(child = (NodeGroup)e.nextElement()).addChild(grouping);
			}
		}
	}

	/**
	 * Open subgroups add their rows to row navigation; closed ones count as a single row.
	 */
	public final void setOpen(final boolean open) {
		this.open = open;
		this.notifyChanged();
	}

	public final boolean isOpen() {
		return this.open;
	}

	// Entries are held directly in items until a grouping handler is attached
	public boolean isFlat() {
		return this.grouping == null;
	}

	/**
	 * Moves the entry here from whatever group held it. The old group's index loses the entry
	 * unless that group is this one, and the entry is taken out of the old lists before insertion.
	 * A flat node inserts it sorted and updates selectedCount; a grouped node lets the handler
	 * choose or create the subgroup.
	 */
	public void addItem(final ChatEntry entry) {
		if(this.index != null) {
			this.index.put(entry, entry);
		}
		if(entry.getGroup() != null) {
			if(entry.getGroup() != this && entry.getGroup().index != null) {
				entry.getGroup().index.remove(entry);
			}
			entry.getGroup().removeItemInternal(entry);
		}
		if(this.isFlat()) {
			this.items.addSorted(entry);
			++this.modCount;
			entry.setGroup(this);
			if(entry.isSelected()) {
				++this.selectedCount;
			}
			this.notifyChanged();
		}
		else {
			this.grouping.handleAction(entry,
						this.children,
						this);
		}
		if(!this.suspended && this.listener != null) {
			this.listener.onGroupChanged(false);
		}
	}

	public boolean removeItem(final ChatEntry entry) {
		if(this.index != null) {
			this.index.remove(entry);
		}
		boolean found;
		if(found = this.removeItemInternal(entry)) {
			if(!this.suspended && this.listener != null) {
				this.listener.onGroupChanged(false);
			}
			this.notifyChanged();
		}
		return found;
	}

	/**
	 * Flat nodes remove the entry from the sorted list and record this group as its previous
	 * group; grouped nodes try each subgroup until one reports a removal. A null entry counts as
	 * removed.
	 */
	private boolean removeItemInternal(final ChatEntry entry) {
		if(entry == null) {
			return true;
		}
		boolean found = false;
		if(this.isFlat()) {
			found = this.items.removeSorted(entry);
			this.modCount++;
			if(found) {
				entry.setGroup(null);
				entry.setPreviousGroup(this);
			}
			if(found && entry.isSelected()) {
				--this.selectedCount;
			}
		}
		else {
			Enumeration e = this.children.elements();
			while(e.hasMoreElements() && !(found = ((NodeGroup)e.nextElement()).removeItem(entry))) ;
		}
		return found;
	}

	// Uses the hashtable to avoid a key scan
	public final ChatEntry findContact(final String key,final Account account) {

		if(this.index != null) {

			// The probe carries the lowercased key, and whether it finds a stored entry depends on
			// how ChatEntry compares for Hashtable lookup.
			final ChatEntry e = new ChatEntry(account, key.toLowerCase());
			return (ChatEntry)this.index.get(e);
		}

		if(this.isFlat()) {
			for(final Enumeration it = this.items.elements(); it.hasMoreElements();) {
				final ChatEntry i;
				if((i = (ChatEntry)it.nextElement()).getAccount() == account && i.getId().toLowerCase().equals(key.toLowerCase())) {
					return i;
				}
			}
			return null;
		}

		for(final Enumeration it = this.children.elements(); it.hasMoreElements();) {
			final ChatEntry found;
			if((found = ((NodeGroup)it.nextElement()).findContact(key,account)) != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Inverse of getItem: returns the row of item, or -1 if it is not found. When item is not a
	 * direct member, each subgroup passed adds one row, and an open one is searched recursively;
	 * on a miss it adds its visible rows. Example: with children A (open, 2 rows) and B, and item
	 * being A's second row, A adds 1 and A.indexOf returns 1, giving 2. A null item gives 0.
	 */
	public int indexOf(final ChatItem item,final boolean ignoreSelected) {
		if(item == null) {
			return 0;
		}
		int current = 0;

		Enumeration e;
		boolean containsItem;
		if(!this.isFlat()) {
			containsItem = this.children.contains(item);
		}
		else {
			containsItem = this.items.contains(item);
		}
		if(!containsItem) {
			if(!this.isFlat()) {
				for(e = this.children.elements();e.hasMoreElements();) {
					final NodeGroup child = (NodeGroup)e.nextElement();
					if(ignoreSelected && child.selected) {
						continue;
					}
					++current;
					if(!(child.open)) continue;
					final int index;
					if((index = child.indexOf(item,ignoreSelected)) == -1) {

						current += child.countVisible(ignoreSelected);

						continue;
					}
					return current + index;
				}
				return -1;
			}
			else return -1;
		}

		if(this.isFlat()) {
			e = this.items.elements();
		}
		else {
			e = this.children.elements();
		}

		// A direct hit returns the running count; each open subgroup passed over adds itself plus
		// its visible rows.
		while(e.hasMoreElements()) {
			final ChatItem next = (ChatItem)e.nextElement();
			if(ignoreSelected && next.isSelected()) {
				continue;
			}
			if(next == item) {
				return current;
			}

			NodeGroup child;
			if(next instanceof NodeGroup && (child = (NodeGroup)next).open) {
				current += 1 + ((NodeGroup)next).countVisible(ignoreSelected);
			}
			else ++current;
		}
		return -1;
	}

	/**
	 * Picks the label form that matches the ordering in use: the alternate label under
	 * ContactComparator2, and null for any comparator not named here.
	 */
	public final String labelFor(final ChatEntry i) {
		final ItemComparator comparator;
		if((comparator = this.items.getComparator()) instanceof ContactComparator2) {
			return i.getAlternateLabel();
		}
		else if(comparator instanceof ContactComparator ||
			comparator instanceof ChatOrderComparator) {
			return i.getLabel();
		}
		return null;
	}

	public String toString() {
		return this.name;
	}

	private Object userData;

	public final Object getUserData() {
		return this.userData;
	}

	public final void setUserData(final Object userData) {
		this.userData = userData;
	}

	public void setObserver(final ListCache observer) {
		this.observer = observer;
	}

	public final void notifyChanged() {
		if(!this.suspended && this.observer != null) {
			this.observer.groupChanged(this);
		}
	}

	/**
	 * Only an actual change updates the parent's selectedCount, so repeated calls with the same
	 * value leave the count unchanged.
	 */
	public final void setSelected(final boolean selected) {
		if(this.selected != selected) {
			this.selected = selected;
			if(this.parent != null) {
				this.parent.updateSelectedCount(this);
			}
			if(!this.suspended && this.listener != null) {
				this.listener.onGroupChanged(false);
			}
			this.notifyChanged();
		}
	}

	public final boolean isSelected() {
		return this.selected;
	}

	/**
	 * Adds one when item is now selected and subtracts one otherwise, so it must be called exactly
	 * once for each change of item's state.
	 */
	public final void updateSelectedCount(final ChatItem item) {
		final int diff = item.isSelected() ? 1 : -1;
		this.selectedCount += diff;
		this.notifyChanged();
		if(!this.suspended && this.listener != null) {
			this.listener.onGroupChanged(false);
		}
	}

	public final int getSelectedCount() {
		return this.selectedCount;
	}

	public final int getLevel() {
		return this.level;
	}

	public final void setLevel(final int level) {
		this.level = level;
		this.notifyChanged();
	}

	/**
	 * Counts the rows this node spans below its own row: direct members, minus selected ones when
	 * they are skipped, plus the rows of every open subgroup that is not skipped. Example: three
	 * subgroups, one open with 4 rows and none selected, give 3 + 4 = 7.
	 */
	public int countVisible(final boolean ignoreSelected) {
		int count = 0;
		if(!this.isFlat()) {
			for(final Enumeration children = this.children.elements();children.hasMoreElements();) {
				final NodeGroup child;
				if((child = (NodeGroup)children.nextElement()).open) {
					if(ignoreSelected && child.selected) {
						continue;
					}
					count += child.countVisible(ignoreSelected);
				}
			}
		}
		return count + (this.size() - (ignoreSelected ? this.selectedCount : 0));
	}

	public final void setParent(final NodeGroup group) {
		this.parent = group;
	}
}
