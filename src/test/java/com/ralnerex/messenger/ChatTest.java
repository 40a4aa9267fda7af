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
	}

	static void waitForText(final DetailScreen tab, final String text) throws Exception {
		waitFor("'" + text + "' in the chat", () -> chatText(tab).contains(text));
	}

	static DetailScreen tab() {
		return screen().findConversation(account(), "ivy@msn");
	}

	static void peer(String action, String... pairs) throws Exception {
		String[] all = new String[pairs.length + 6];
		System.arraycopy(new String[] {"e_action", action, "e_network", "MSN", "e_hash", ivy.hash}, 0, all, 0, 6);
		System.arraycopy(pairs, 0, all, 6, pairs.length);
		ivy.send(all);
	}

	@Test
	public void a_opensSendsReceivesAndCloses() throws Exception {
		code(78, contact(ivy));
		waitForPanel(1);
		ctl().getEventHandler().handleEvent(new unnamed.UiEvent(null, 4, "hello ivy"));
		assertEquals("hello ivy", ivy.waitForEvent("8", "from", "hal@msn").get("text"));
		peer("send_message", "e_user", "hal@msn", "e_message", "hi hal");
		waitForText(tab(), "hi hal");
		screen().getTabBar().selectScreen(tab());
		code(32);
		assertNull(tab());
	}

	@Test
	public void c_offlineMessagesArriveAtSignIn() throws Exception {
		ctl().getChatScreen().sendLogout(account());
		waitFor("hal offline", () -> account().getStatus() == 0);
		peer("send_message", "e_user", "hal@msn", "e_message", "while you were out");
		ctl().getChatScreen().sendLoginNetwork(account(), PresenceStatus.ONLINE);
		waitFor("the offline message", () -> tab() != null && chatText(tab()).contains("while you were out"));
	}

	@Test
	public void b_nudgesBothWays() throws Exception {
		code(78, contact(ivy));
		waitForPanel(1);
		ctl().getEventHandler().handleEvent(new unnamed.UiEvent(null, 4, "hey"));
		screen().switchPanel(0, true);
		screen().getTabBar().selectScreen(tab());
		code(30);
		assertEquals("hal@msn", ivy.waitForEvent("10", null, null).get("from"));
		peer("buzz", "e_user", "hal@msn");
		waitForText(tab(), LayoutManager.getInstance().getText("%TXT_BUZZ%"));
	}
}
