/*
 * The changeable details of a contact, handed to ChatEntry.setData in one step.
 */
package unnamed;

import com.ralnerex.messenger.PresenceStatus;

public final class ChatEntryData {
	final String name;
	final PresenceStatus presence;
	final String personalMessage;
	final String statusText;

	public ChatEntryData(final String name, final PresenceStatus presence, final String personalMessage, final String statusText) {
		this.name = name;
		this.presence = presence;
		this.personalMessage = personalMessage;
		this.statusText = statusText;
	}
}
