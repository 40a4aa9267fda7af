/*
 * Tests one-to-one chat between the app's account hal@msn and a scripted peer, ivy. The tests
 * drive the app by keys and have ivy answer with action pairs. They then poll the chat tab's text,
 * its private title and the events ivy receives. All tests share the one set-up, and they run in
 * name order: a, then b, then c, which signs the account out last.
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.DetailScreen;

/** Jobs 15 and 16: one-to-one chat and nudges. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	static Peer ivy;

	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
		ivy = withContact("hal", "ivy");
		answer("dyk", 6);
	}

	static void waitForText(final DetailScreen tab, final String text) throws Exception {
		waitFor("'" + text + "' in the chat", () -> chatText(tab).contains(text));
	}

	static DetailScreen tab() {
		return screen().findConversation(account(), "ivy@msn");
	}

	/** The title the tab bar shows for the chat tab. */
	static String title() throws Exception {
		// Reads the private title field by reflection, so renaming that field breaks these tests
		// at run time, not at compile time.
		java.lang.reflect.Field f = DetailScreen.class.getDeclaredField("title");
		f.setAccessible(true);
		return (String) f.get(tab());
	}

	/**
	 * Puts the action, network MSN and ivy's current hash before the extra pairs; for example
	 * peer("typing", "e_user", "hal@msn") sends eight strings, the six fixed ones followed by
	 * e_user and hal@msn.
	 */
	static void peer(String action, String... pairs) throws Exception {
		String[] all = new String[pairs.length + 6];
		System.arraycopy(new String[] {"e_action", action, "e_network", "MSN", "e_hash", ivy.hash}, 0, all, 0, 6);
		System.arraycopy(pairs, 0, all, 6, pairs.length);
		ivy.send(all);
	}

	/** Opens the chat with ivy from the contact list (fire on her row) and sends the text from the compose box. */
	static void openAndSend(String text) throws Exception {
		selectContact(contact(ivy));
		press(-5);
		waitForPanel(1);
		typeInTextBox(text);
	}

	@Test
	public void a_opensSendsReceivesAndCloses() throws Exception {
		openAndSend("hello ivy");
		assertEquals("hello ivy", ivy.waitForEvent("8", "from", "hal@msn").get("text"));
		peer("typing", "e_user", "hal@msn");
		waitFor("ivy typing", () -> title().endsWith("iv..."));
		peer("send_message", "e_user", "hal@msn", "e_message", "hi hal");
		waitForText(tab(), "hi hal");
		assertTrue(title(), title().endsWith(" ivy@m"));
		softKey(32);
		// After the closing soft key no conversation with ivy@msn may remain, so tab() must return
		// null.
		assertNull(tab());
	}

	@Test
	public void c_offlineMessagesArriveAtSignIn() throws Exception {
		ctl().getChatScreen().sendLogout(account());
		waitFor("hal offline", () -> account().getStatus() == 0);
		peer("send_message", "e_user", "hal@msn", "e_message", "while you were out");
		ctl().getChatScreen().sendLoginNetwork(account(), PresenceStatus.ONLINE);
		// tab() stays null until the offline message opens a conversation, so the condition checks
		// it before reading the chat text.
		waitFor("the offline message", () -> tab() != null && chatText(tab()).contains("while you were out"));
	}

	@Test
	public void b_nudgesBothWays() throws Exception {
		openAndSend("hey");
		choose(-6, "Send nudge");
		// Passes null as key and value and checks the sender of the returned event instead.
		assertEquals("hal@msn", ivy.waitForEvent("10", null, null).get("from"));
		peer("buzz", "e_user", "hal@msn");
		waitForText(tab(), LayoutManager.getInstance().getText("%TXT_BUZZ%"));
	}
}
