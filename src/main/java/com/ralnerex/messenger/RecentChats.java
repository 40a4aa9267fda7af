/*
 * Keeps a chat cache sorted by ChatOrderComparator and rebuilds a displayed list of its five
 * newest timestamped entries. Per-account tables of last-chat times are loaded from and saved to
 * the "recentchats" record store as XML. Those tables are applied to entries as they are added, so
 * each entry's timestamp moves to its recorded time. lastUpdate, set by saveChats, decides whether
 * a later addition needs the display rebuilt.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Account;
import unnamed.ChatEntry;
import unnamed.ChatOrderComparator;
import unnamed.DetailScreen;
import unnamed.DirectInputForm;
import unnamed.MarkupParser;
import unnamed.MessageList;
import unnamed.RecentChatList;
import unnamed.RecordStores;
import unnamed.TabBar;
import unnamed.XmlElement;

public final class RecentChats
{
	private final RecentChatList chats;
	private static RecentChats instance;

	private static final LayoutManager texts;
	private final MessageList chatCache = new MessageList(new ChatOrderComparator());
	/**
	 * Account key mapped to a Hashtable of chat id to Long last-chat time; created lazily.
	 */
	private Hashtable contactTimes;
	/**
	 * Timestamp of the last entry visited by saveChats, the oldest one shown.
	 */
	private long lastUpdate;

	static {
		texts = LayoutManager.getInstance();
	}

	private RecentChats() {
		super();
		this.chats = new RecentChatList(
				texts.getText("%TXT_MOST_RECENT_CHATS%"));
	}

	public static RecentChats getInstance() {
		if (RecentChats.instance == null) {
			RecentChats.instance = new RecentChats();
		}
		return RecentChats.instance;
	}

	public final RecentChatList getChats() {
		return chats;
	}

	/**
	 * Stamps the entry with the current time and rebuilds the display.
	 */
	public final void addChat(final ChatEntry chat) {

		if (chat == null) {
			return;
		}

		this.updateTimestamp(chat, System.currentTimeMillis());

		this.saveChats();
	}

	public final void saveChats() {
		this.chats.setSuspended(true);
		this.chats.clear();
		// n counts loop passes, not added items, so at most five entries are shown. If a
		// zero-timestamp entry is reached, the remaining passes stay on it and add nothing.
		int n = 0;
		ChatEntry chat = (ChatEntry) this.chatCache.firstElement();
		while (chat != null) {

			lastUpdate = chat.getTimestamp();

			// only advances past entries that have a timestamp
			if (chat.getTimestamp() > 0L) {
				this.chats.addItem(chat);
				chat = (ChatEntry) this.chatCache.nextOf(chat);
			}

			if (++n >= 5) {
				break;
			}
		}

		this.chats.setSuspended(false);
		this.chats.notifyChanged();
	}

	public final void setUpdating(final boolean b) {
		this.chats.setSuspended(b);
	}

	/**
	 * Timestamps only move forward. Removing and re-adding keeps the cache sorted, because the
	 * comparator's order can depend on the timestamp. Returns whether the time changed.
	 */
	public final boolean updateTimestamp(final ChatEntry chatEntry,
			final long n) {
		if (n > chatEntry.getTimestamp()) {
			chatEntry.setTimestamp(n);
			this.chatCache.removeSorted(chatEntry);
			this.chatCache.addSorted(chatEntry);
			return true;
		}
		return false;
	}

	private void recordTime(final String s, final String s2, final long n) {
		this.contactTimes = ((this.contactTimes != null) ? this.contactTimes
				: new Hashtable());
		Hashtable contactTimes;
		if ((contactTimes = (Hashtable) this.contactTimes
				.get(s)) == null) {
			contactTimes = new Hashtable(5);
			this.contactTimes.put(s, contactTimes);
		}

		final Long n2 = (Long) contactTimes.get(s2);
		// Keeps the larger time; with 100 stored and n = 90, 100 stays.
		if (n2 == null || (n2 != null && n2 < n)) {
			contactTimes.put(s2, new Long(n));
		}
	}

	public final void recordContactTime(final Account account, final String s,
			final long n) {
		this.recordTime(account.getKey(), s, n);
	}

	/**
	 * Scans the cache in sorted order and records up to five of this account's entries. It stops
	 * at the first of that account's entries with a zero timestamp.
	 */
	public final void loadContactChats(final Account account) {
		final Vector vector = new Vector(5);
		final Enumeration elements = this.chatCache.elements();
		ChatEntry chatEntry = null;
		while (elements.hasMoreElements()) {
			chatEntry = (ChatEntry) elements.nextElement();
			if (chatEntry.getAccount() != account) {
				continue;
			}
			if (chatEntry.getTimestamp() == 0L) {
				break;
			}
			vector.addElement(chatEntry);
			if (vector.size() < 5) {
				continue;
			}
			break;
		}

		int i = 0;
		while (i < vector.size()) {
			chatEntry = (ChatEntry) vector.elementAt(i);
			this.recordContactTime(account, chatEntry.getId(),
					chatEntry.getTimestamp());
			++i;
		}
	}

	public final void addOrUpdateChat(final ChatEntry chatEntry) {
		if (chatEntry == null) {
			return;
		}
		boolean updated = false;
		Hashtable hashtable;
		Long time;
		// A recorded time is applied through updateTimestamp, which already re-inserts the entry
		// when it moves it.
		if (this.contactTimes != null
				&& (hashtable = (Hashtable) this.contactTimes.get(chatEntry.getAccount().getKey())) != null
				&& (time = (Long) hashtable.get(chatEntry.getId())) != null) {
			updated = this.updateTimestamp(chatEntry, time.longValue());
		}

		if (!updated && !this.chatCache.contains(chatEntry)) {
			this.chatCache.addSorted(chatEntry);
		}

		// Example: shown times 50, 40, 30, 20, 10 give lastUpdate 10; an entry at 5 skips the
		// rebuild, while 15 triggers it.
		if (chatEntry.getTimestamp() <= this.lastUpdate) {
			return;
		}
		this.saveChats();
	}

	public final void removeChat(final ChatEntry chatEntry) {
		this.removeChatAndSave(chatEntry, true);
	}

	/**
	 * When b is false, the displayed list is left stale until the next saveChats.
	 */
	public final void removeChatAndSave(final ChatEntry chatEntry,
			final boolean b) {
		this.chatCache.removeSorted(chatEntry);
		if (b) {
			this.saveChats();
		}
	}

	/**
	 * Returns null when the account has no recorded times; otherwise an element named by the
	 * account key, with one contact child per time.
	 */
	private XmlElement buildContactXml(final Account account) {
		if (this.contactTimes == null) {
			return null;
		}
		final Hashtable hashtable;
		if ((hashtable = (Hashtable) this.contactTimes.get(account.getKey())) == null) {
			return null;
		}
		final XmlElement xmlElement = new XmlElement(account.getKey(), null,
				null);
		final Enumeration keys = hashtable.keys();

		while (keys.hasMoreElements()) {
			final String s = (String) keys.nextElement();
			xmlElement.addChild(buildChatXml(s,
					String.valueOf(hashtable.get(s))));
		}

		return xmlElement;
	}

	private static XmlElement buildChatXml(final String s, final String s2) {
		final Hashtable attributes = new Hashtable();
		attributes.put("userID", s);
		attributes.put("lastChat", String.valueOf(s2));
		return new XmlElement("contact", null, attributes);
	}

	/**
	 * Writes one child per session account, seeded from recorded times unless the status is 2.
	 * Cache entries are then appended up to a per-account count; that count covers only the
	 * entries appended here.
	 */
	public final void saveRecentChats(final User user) {
		if (user == null) {
			return;
		}

		final XmlElement xmlElement = new XmlElement("recentchats", null, null);

		xmlElement.setAttribute("accountID", user.getUser());

		final Vector sessionsVector;
		if ((sessionsVector = MessengerController.getInstance2().getSessions())
				== null) {
			return;
		}

		final Hashtable hashtable = new Hashtable();

		for (int i = 0; i < sessionsVector.size(); i++) {
			XmlElement xmlElement3 = null;

			final Account account = (Account) sessionsVector
					.elementAt(i);
			if (account.getStatus() != 2) {
				xmlElement3 = this.buildContactXml(account);
			}

			xmlElement.addChild(xmlElement3 == null ? new XmlElement(
					account.getKey(), null, null) : xmlElement3);
			// Only accounts given a counter here receive cache entries; entries of other accounts
			// are skipped below.
			hashtable.put(account.getKey(), new Integer(0));
		}

		// at most 5 chats are stored per account
		for (Enumeration elements = this.chatCache.elements(); elements
				.hasMoreElements(); ) {

			final ChatEntry chatEntry = (ChatEntry) elements
					.nextElement();

			final String key = chatEntry.getAccount().getKey();

			final int intValue;
			if ((hashtable.get(key) == null)
					|| (intValue = (Integer) hashtable.get(key)) >= 5) {
				continue;
			}

			// A child exists for every counted key, because each one was added in the session loop
			// above.
			final XmlElement child = xmlElement.findChild(key);

			child.addChild(buildChatXml(chatEntry.getId(),
					String.valueOf(chatEntry.getTimestamp())));

			hashtable.put(key, new Integer(intValue + 1));
		}

		RecordStores.save("recentchats", xmlElement.toString().getBytes());
	}

	/**
	 * Restores recorded times only when the stored accountID matches the user. A record for
	 * another user is deleted instead.
	 */
	public final void loadRecentChats(final User user) {
		if (user == null) {
			return;
		}
		final byte[] load2;
		if ((load2 = RecordStores.load("recentchats")) == null) {
			return;
		}
		XmlElement xmlElement;
		if ((xmlElement = MarkupParser
				.parse(new InputStreamReader(
						new ByteArrayInputStream(load2)))) == null) {
			return;
		}
		final String s = xmlElement.getAttribute("accountID");
		if (user.getUser().equals(s)) {
			final Vector children;
			if ((children = xmlElement.getChildren()) != null) {
				for (int i = 0; i < children.size(); ++i) {
					final XmlElement xmlElement2;
					final String tagName = (xmlElement2 = (XmlElement) children
							.elementAt(i)).getTagName();
					final Vector children2;
					if ((children2 = xmlElement2.getChildren()) != null) {
						for (int j = 0; j < children2.size(); ++j) {
							// An entry with a missing or non-numeric lastChat is skipped.
							try {
								final XmlElement xmlElement3 = (XmlElement) children2
										.elementAt(j);
								this.recordTime(tagName,
										xmlElement3.getAttribute("userID"),
										Long.parseLong(xmlElement3
												.getAttribute("lastChat")));
							} catch (Exception ex) {
							}
						}
					}
				}
				return;
			}
		} else {
			RecordStores.delete("recentchats");
		}
	}

	/**
	 * Clears the typing flag on each DirectInputForm in the tab bar. For forms that have chat
	 * lines and a ChatSession contact, it stamps that contact through addChat; each such call
	 * saves the list again.
	 */
	public final void refreshReadFlags() {
		final TabBar screenGroup;
		if ((screenGroup = MessengerController.getInstance2()
				.getDisplayManager().getTabBar()) == null) {
			return;
		}
		final Enumeration elements = screenGroup.getScreens()
				.elements();
		while (elements.hasMoreElements()) {
			DetailScreen detailScreen;
			if ((detailScreen = (DetailScreen) elements
					.nextElement()) instanceof DirectInputForm) {
				final DirectInputForm directInputForm;
				if ((directInputForm = (DirectInputForm) detailScreen)
						.isTyping()) {
					directInputForm.setTyping(false);
				}
				if (!directInputForm.hasChatLines()) {
					continue;
				}
				final Object data = detailScreen.getUserData();
				if (!(data instanceof ChatSession)) {
					continue;
				}
				final ChatEntry contact;
				if ((contact = ((ChatSession) data).getContact()) == null) {
					continue;
				}
				this.addChat(contact);
			}
		}
	}
}
