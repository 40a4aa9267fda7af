/*
 * Tests group chat from the app's account alice@msn with contact bob. One test grows a chat with
 * bob into a room, adds cy, views the participants, exchanges room messages and leaves. The other
 * has bob invite the app to two rooms and gives a different popup answer to each. The peers act by
 * sending action pairs and are checked through the events they receive. Both tests share the one
 * sign-in made in up().
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CheckBox;
import unnamed.DetailScreen;

/** Job 17: group chat. */
public class GroupChatTest {
	static Peer bob;

	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
		bob = withContact("alice", "bob");
		answer("dyk", 6);
	}

	static DetailScreen selected() {
		return screen().getTabBar().getSelectedScreen();
	}

	static ChatSession chat() {
		// Casts the selected tab's user data to ChatSession, so it fails if a tab of another kind
		// is selected.
		return (ChatSession) selected().getUserData();
	}

	static void waitForText(final DetailScreen tab, final String text) throws Exception {
		waitFor("'" + text + "' in the chat", new Condition() {
			public boolean holds() {
				return chatText(tab).contains(text);
			}
		});
	}

	@Test
	public void invitesAChatsInTheRoomShowsParticipantsAndLeaves() throws Exception {
		selectContact(contact(bob));
		press(-5);
		typeInTextBox("hi bob");
		choose(-6, "Start group chat");
		CheckBox box = (CheckBox) screen().findContactsItem("invite_buddy").getChildren().firstElement();
		// The first check box in the invite list must already be ticked for the contact of the
		// open chat.
		assertTrue("the chat's buddy is preselected", box.isChecked());
		softKey(36);
		Hashtable inv = bob.waitForEvent("12", "user", "alice@msn");
		// The room name is read from bob's invitation event; it is then used for accepting, for
		// finding the tab and for filtering later events.
		String room = (String) inv.get("room");
		bob.send("e_action", "accept_invitation", "e_room", room, "e_network", "MSN", "e_hash", bob.hash);
		final DetailScreen tab = screen().findConversation(account(), room);
		assertNotNull("a conference tab for " + room, tab);
		waitForText(tab, "joined");
		Peer cy = new Peer().signIn("cy", "MSN", "cy@msn");
		bob.send("e_action", "invite_contact", "e_room", room, "e_user", "cy@msn", "e_message", "join", "e_network", "MSN", "e_hash", bob.hash);
		cy.waitForEvent("12", "room", room);
		cy.send("e_action", "accept_invitation", "e_room", room, "e_network", "MSN", "e_hash", cy.hash);
		waitForText(tab, "cy@msn");
		// The conference tab must be the selected one before the participants view opens on it.
		assertSame(tab, selected());
		choose(-6, "View participants");
		String list = ((unnamed.ScrollText) selected().getChildren().firstElement()).getText();
		assertTrue(list, list.contains("bob") && list.contains("cy"));
		softKey(42);
		// Identity check: after the participants view is left, the tab's children must be the
		// session's own message vector again.
		assertSame(chat().getMessages(), selected().getChildren());

		bob.send("e_action", "send_message_room", "e_room", room, "e_message", "hi room", "e_network", "MSN", "e_hash", bob.hash);
		waitForText(tab, "hi room");
		softKey(22);
		typeInTextBox("hello all");
		assertEquals("hello all", bob.waitForEvent("8", "room", room).get("text"));

		choose(-6, "Close chat");
		bob.waitForEvent("14", "user", "alice@msn");
		// Closing must send bob an event naming alice and remove the room's conversation.
		assertNull(screen().findConversation(account(), room));
	}

	@Test
	public void acceptsAndDeclinesAnInvitation() throws Exception {
		bob.send("e_action", "invite_contact", "e_room", "r1", "e_user", "alice@msn", "e_message", "join", "e_network", "MSN", "e_hash", bob.hash);
		answer("invitation", 8);
		bob.waitForEvent("13", "user", "alice@msn");
		waitFor("the room tab", new Condition() {
			public boolean holds() {
				return screen().findConversation(account(), "r1") != null;
			}
		});
		bob.send("e_action", "invite_contact", "e_room", "r2", "e_user", "alice@msn", "e_message", "join", "e_network", "MSN", "e_hash", bob.hash);
		// Unlike r1, answered with 8, r2 is answered with 9; it must bring bob an event from alice
		// for room r2 and open no room tab.
		answer("invitation", 9);
		assertEquals("alice@msn", bob.waitForEvent("8", "room", "r2").get("from"));
		assertNull(screen().findConversation(account(), "r2"));
	}
}
