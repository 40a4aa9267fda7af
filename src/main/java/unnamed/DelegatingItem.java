package unnamed;

import com.ralnerex.messenger.PresenceStatus;

/**
 * <p>
 * Delegates chat list calls to the specified target. Allows the focus item to
 * be overridden.
 * </p>
 */
public final class DelegatingItem extends ChatEntry {

	/**
	 * Object from which calls are delegated.
	 */
	private final ChatEntry target;

	/**
	 * Item to use for focus requests.
	 */
	private RecentChatList focusItem;

	/**
	 * Creates a delegating item for the specified target and focus item.
	 * 
	 * @param target
	 *            the object to delegate calls to.
	 * @param focusItem
	 *            the item returned for focus requests.
	 */
	DelegatingItem(final ChatEntry target, final RecentChatList focusItem) {
		super(target.getAccount(), target.getId());
		this.focusItem = focusItem;
		this.target = target;
	}

	/**
	 * Returns the object to which method calls are delegated.
	 * 
	 * @return the delegation target.
	 */
	public final ChatEntry getTarget() {
		return target;
	}

	public final String getId() {
		return target.getId();
	}

	public final Account getAccount() {
		return target.getAccount();
	}

	public final String getName() {
		return target.getName();
	}

	public final boolean isSelected() {
		return target.isSelected();
	}

	public final void setName(String name) {
		target.setName(name);
	}

	public final void setPresence(PresenceStatus presence) {
		target.setPresence(presence);
	}

	public final PresenceStatus getPresence() {
		return target.getPresence();
	}

	public final void setTimestamp(long stamp) {
		target.setTimestamp(stamp);
	}

	public final long getTimestamp() {
		return target.getTimestamp();
	}

	public final String getPersonalMessage() {
		return target.getPersonalMessage();
	}

	public final void setPersonalMessage(String caption) {
		target.setPersonalMessage(caption);
	}

	public final String getStatusText() {
		return target.getStatusText();
	}

	public final void setStatusText(String subtitle) {
		target.setStatusText(subtitle);
	}

	public final boolean isBlocked() {
		return target.isBlocked();
	}

	public final void setBlocked(boolean blocked) {
		target.setBlocked(blocked);
	}

	public final IdNamePair getContact() {
		return target.getContact();
	}

	public final void setContact(IdNamePair group) {
		target.setContact(group);
	}

	public final String getAvatarKey() {
		return target.getAvatarKey();
	}

	public final void setNewMessages(boolean newMessages) {
		target.setNewMessages(newMessages);
	}

	public final NodeGroup getFocusItem() {
		return focusItem;
	}

	public final int getDepth() {
		return target.getDepth();
	}

	public final void setData(ChatEntryData data) {
		target.setData(data);
	}

	public final void setRecent(boolean recent) {
		target.setRecent(recent);
	}

	public final boolean isStarred() {
		return target.isStarred();
	}

	public final boolean equals(final Object other) {
		if (other == null || !(other instanceof DelegatingItem)) {
			return false;
		}
		return target.equals(((DelegatingItem) other).target);
	}

	public final int hashCode() {
		return target.hashCode();
	}
}
