/*
 * The "most recent chats" group: holds stand-ins (DelegatingItem) for the contacts, newest chat first,
 * so the contacts stay in their own groups too.
 */
package unnamed;

public final class RecentChatList extends NodeGroup {

	public RecentChatList(final String title) {
		super(title, new ChatOrderComparator(), null);
	}

	public final void addItem(final ChatEntry entry) {
		super.addItem(new DelegatingItem(entry, this));
	}
}
