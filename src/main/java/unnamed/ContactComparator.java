/*
 * Orders contacts by status (online, then away/busy, then offline) and then by name, ignoring case.
 */
package unnamed;

import com.ralnerex.messenger.PresenceStatus;

public final class ContactComparator implements ItemComparator {

	public final int compare(final Object o1, final Object o2) {
		final ChatEntry c1 = (ChatEntry) o1;
		final ChatEntry c2 = (ChatEntry) o2;
		final int i = rank(c1) - rank(c2);
		if (i != 0) {
			return i;
		}
		return c1.getDisplayName().toLowerCase().compareTo(c2.getDisplayName().toLowerCase());
	}

	private static int rank(final ChatEntry c) {
		if (c.getPresence() == PresenceStatus.ONLINE) {
			return 0;
		}
		return c.isSelected() ? 2 : 1;
	}
}
