/*
 * A contact of one network account: id, name, presence, personal message, status text, server group,
 * blocked flag, avatar key, new-message and recent flags and the time of the last chat.
 */
package unnamed;

import com.ralnerex.messenger.PresenceStatus;

/**
 * Every setter that changes what the list shows (name, presence, personal message, status text,
 * blocked, new-message and recent flags) ends in changed(), so the list cache and the group stay
 * current; contact, avatar key and timestamp are stored without that.
 */
public class ChatEntry implements ChatItem {
	private final Account account;
	private final String id;
	private String name;
	private PresenceStatus presence;
	private String personalMessage;
	private String statusText;
	private IdNamePair contact;
	private String avatarKey;
	private boolean blocked, newMessages, recent;
	private long timestamp;

	/**
	 * The group holding the entry; null until setGroup is called.
	 */
	private NodeGroup group, previousGroup;
	private ListCache observer;

	public ChatEntry(final Account account, final String id) {
		this.account = account;
		this.id = id;
		// A new entry starts offline, so it counts as selected and is hidden while offline
		// contacts are hidden.
		this.presence = PresenceStatus.OFFLINE;
	}

	public Account getAccount() {
		return this.account;
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
		this.changed();
	}

	// The name when the contact has one, otherwise the id
	public final String getDisplayName() {
		// An empty name counts as none: a name of "" with id "bob" shows "bob".
		return this.getName() != null && this.getName().length() > 0 ? this.getName() : this.getId();
	}

	// Contact-list text when sorted by status: the name followed by the personal message
	public final String getLabel() {
		final String pm = this.getPersonalMessage();
		// For example, name "Ann" and message "at work" give "Ann - at work".
		return pm != null && pm.length() > 0 ? this.getDisplayName() + " - " + pm : this.getDisplayName();
	}

	// Contact-list text when sorted by name
	public final String getAlternateLabel() {
		return this.getDisplayName();
	}

	public PresenceStatus getPresence() {
		return this.presence;
	}

	// An offline contact counts as selected: hidden when offline contacts are hidden
	public void setPresence(final PresenceStatus presence) {
		// Read before the change so the group's count moves only on a flip: OFFLINE to ONLINE
		// turns isSelected from true to false and updates the group, while ONLINE to another
		// non-offline presence leaves it alone.
		final boolean wasSelected = this.isSelected();
		this.presence = presence;
		if (this.group != null && wasSelected != this.isSelected()) {
			this.group.updateSelectedCount(this);
		}
		this.changed();
	}

	public String getPersonalMessage() {
		return this.personalMessage;
	}

	public void setPersonalMessage(final String personalMessage) {
		this.personalMessage = personalMessage;
		this.changed();
	}

	public String getStatusText() {
		return this.statusText;
	}

	public void setStatusText(final String statusText) {
		this.statusText = statusText;
		this.changed();
	}

	public IdNamePair getContact() {
		return this.contact;
	}

	public void setContact(final IdNamePair contact) {
		this.contact = contact;
	}

	public String getAvatarKey() {
		return this.avatarKey;
	}

	public void setAvatarKey(final String avatarKey) {
		this.avatarKey = avatarKey;
	}

	public boolean isBlocked() {
		return this.blocked;
	}

	public void setBlocked(final boolean blocked) {
		this.blocked = blocked;
		this.changed();
	}

	/**
	 * Starred while either flag is set; clearing one keeps the star if the other is still on.
	 */
	public boolean isStarred() {
		return this.newMessages || this.recent;
	}

	public void setNewMessages(final boolean newMessages) {
		this.newMessages = newMessages;
		this.changed();
	}

	public void setRecent(final boolean recent) {
		this.recent = recent;
		this.changed();
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The three texts are assigned directly without notifying; setPresence then updates the group
	 * count and calls changed() once for all four values.
	 */
	public void setData(final ChatEntryData data) {
		this.name = data.name;
		this.personalMessage = data.personalMessage;
		this.statusText = data.statusText;
		this.setPresence(data.presence);
	}

	public final NodeGroup getGroup() {
		return this.group;
	}

	public final void setGroup(final NodeGroup group) {
		this.group = group;
	}

	public final void setPreviousGroup(final NodeGroup previousGroup) {
		this.previousGroup = previousGroup;
	}

	/**
	 * Needs a group: with none set this throws NullPointerException.
	 */
	public int getDepth() {
		return this.group.getDepth();
	}

	public boolean isSelected() {
		return this.presence == PresenceStatus.OFFLINE;
	}

	public final void setObserver(final ListCache observer) {
		this.observer = observer;
	}

	// Drops the cached list text and tells the group to repaint
	private void changed() {
		if (this.observer != null) {
			this.observer.groupChanged(this);
		}
		if (this.group != null) {
			this.group.notifyChanged();
		}
	}

	public boolean equals(final Object other) {
		// An instance of DelegatingItem is never equal to an entry, though it passes the ChatEntry
		// test.
		if (!(other instanceof ChatEntry) || other instanceof DelegatingItem) {
			return false;
		}
		final ChatEntry entry = (ChatEntry) other;
		// The account must be the same object and the ids match ignoring case, so "Bob" and "bob"
		// on one account are equal.
		return this.account == entry.account && this.id.toLowerCase().equals(entry.id.toLowerCase());
	}

	public int hashCode() {
		// Lower-cases the id as equals does, so entries that are equal get the same hash.
		return this.account.hashCode() * 31 + this.id.toLowerCase().hashCode();
	}
}
