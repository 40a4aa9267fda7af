/*
 * Builds two accounts, three groups and four contacts by feeding events straight into the
 * EventDispatcher. It then reads the contact list row by row under each sort and grouping mode.
 * rows applies a mode, opens every group and renders group rows in brackets and contacts by
 * display name, so each test compares a single string. The last test builds its own tree with two
 * child groupers to check that indexOf agrees with getItem.
 */
package unnamed;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnerex.messenger.EventDispatcher;
import com.ralnerex.messenger.PresenceStatus;

/** Contact sorting (by status / by name) and grouping (online-offline, by group, by account) with hide-offline. */
public class ContactOrderTest {
	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
		EventDispatcher ev = ctl().getCommandHandler();
		ev.handleEvent(1, "MASTER", "", request(new String[] {"user", "me@m", "service", "MSN", "signin", "false"}));
		ev.handleEvent(2, "MSN", "hm", request(new String[] {"user", "me@m", "status", "2"}));
		ev.handleEvent(1, "MASTER", "", request(new String[] {"user", "me@y", "service", "YAHOO", "signin", "false"}));
		ev.handleEvent(2, "YAHOO", "hy", request(new String[] {"user", "me@y", "status", "2"}));
		ev.handleEvent(4, "MSN", "hm", request(new String[] {"id", "g1", "name", "Friends"}));
		ev.handleEvent(4, "MSN", "hm", request(new String[] {"id", "g2", "name", "work"}));
		ev.handleEvent(4, "YAHOO", "hy", request(new String[] {"id", "g3", "name", "friends"}));
		// Each row is network, account hash, name, status and group id, and the contact id is the
		// lower-cased name.
		String[][] contacts = {{"MSN", "hm", "bob", "NLN", "g1"}, {"MSN", "hm", "Alice", "AWY", "g2"},
				{"MSN", "hm", "Carl", "FLN", "g1"}, {"YAHOO", "hy", "dan", "NLN", "g3"}};
		for (String[] c : contacts) {
			ev.handleEvent(5, c[0], c[1], request(new String[] {"id", c[2].toLowerCase(), "name", c[2], "status", c[3], "group", c[4]}));
		}
	}

	/**
	 * The same hide flag goes to applySort and to the counting and lookup, so hidden offline rows
	 * are also left out of the string.
	 */
	private static String rows(int sortBy, int showBy, boolean hide) {
		ContactsList list = screen().getContactsList();
		list.applySort(sortBy, showBy, hide, true);
		list.expandAll();
		NodeGroup root = ctl().getMessageList();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < root.countVisible(hide); i++) {
			ChatItem item = root.getItem(i, hide);
			sb.append(item instanceof ChatEntry ? ((ChatEntry) item).getDisplayName() : "[" + item + "]").append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void byStatusOnlineFirstThenAwayThenOfflineEachByName() {
		String online = rows(0, 0, false);
		// Group headings are matched loosely. Online bob and dan come before away Alice, each
		// sorted by name, and offline Carl sits in the last group.
		assertTrue(online, online.matches("\\[.+\\] bob dan Alice \\[.+\\] Carl"));
		assertFalse(rows(0, 0, true).contains("Carl"));
	}

	@Test
	public void byGroupNameMergedIgnoringCaseAndByNameInside() {
		// Friends on MSN and friends on Yahoo merge into one group shown as Friends, with contacts
		// sorted by name inside it.
		assertEquals("[Friends] bob Carl dan [work] Alice", rows(1, 1, false));
		assertEquals("[Friends] bob dan [work] Alice", rows(1, 1, true));
	}

	@Test
	public void byAccountEachAccountItsOwnGroup() {
		String rows = rows(1, 2, false);
		// Either account group may come first, so both orders are accepted.
		assertTrue(rows, rows.matches("\\[.+\\] Alice bob Carl \\[.+\\] dan") || rows.matches("\\[.+\\] dan \\[.+\\] Alice bob Carl"));
	}

	@Test
	public void indexOfInANestedTreeIsTheRowOfTheEntryOrMinusOne() {
		NodeGroup root = new NodeGroup();
		root.addChild(new ContactTree(new ContactComparator()));
		root.addChild(new ContactSorter(new ContactComparator()));
		String[][] entries = {{"e1", "Friends", "on"}, {"e2", "Work", "on"}, {"e3", "Friends", "off"}};
		for (String[] e : entries) {
			ChatEntry c = new ChatEntry(null, e[0]);
			c.setContact(new IdNamePair(e[1], e[1]));
			c.setPresence(e[2].equals("on") ? PresenceStatus.ONLINE : PresenceStatus.OFFLINE);
			root.addItem(c);
		}
		for (int i = 0; i < root.countVisible(false); i++) {
			if (root.getItem(i, false) instanceof NodeGroup) {
				((NodeGroup) root.getItem(i, false)).setOpen(true);
			}
		}
		// With every group open, the three entries and their group rows make 8 visible rows.
		assertEquals(8, root.countVisible(false));
		for (int i = 0; i < 8; i++) {
			ChatItem item = root.getItem(i, false);
			if (item instanceof ChatEntry) {
				assertEquals(i, root.indexOf(item, false));
			}
		}
		// An entry that was never added must give -1.
		assertEquals(-1, root.indexOf(new ChatEntry(null, "absent"), false));
	}
}
