package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseItem;
import unnamed.CheckBox;
import unnamed.ContactsList;
import unnamed.DetailScreen;
import unnamed.DropDown;
import unnamed.LevelSelector;

/** Jobs 23 and 24: own status, status message and nickname; general settings kept across a restart and in effect. */
public class ProfileSettingsTest {
	static Peer bob, carl;

	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
		// carl: a contact of alice who is offline
		Peer me = new Peer().signIn("alice", "MSN", "alice@msn");
		carl = new Peer().signIn("carl", "MSN", "carl@msn");
		me.send("e_action", "add_contact", "e_user", carl.user, "e_group", "", "e_network", "MSN", "e_hash", me.hash);
		carl.send("e_action", "accept_contact", "e_user", "alice@msn", "e_add", "true", "e_network", "MSN", "e_hash", carl.hash);
		carl.send("e_action", "logout", "e_network", "MASTER");
		me.close();
		bob = withContact("alice", "bob");
		answer("dyk", 6);
	}

	@Test
	public void statusMessageAndNicknameReachThePeer() throws Exception {
		softKey(14);
		press(-4);
		waitFor("the status settings", () -> screen().isSettingsPanel("settings_ea_main"));
		pick("status", "Away");
		focusOn("custom");
		press(-5);
		typeInTextBox("at lunch");
		focusOn("nick");
		press(-5);
		typeInTextBox("Ally");
		softKey(19);
		assertEquals("at lunch", bob.waitForEvent("7", "status", "AWY").get("msg"));
		bob.waitForEvent("7", "name", "Ally");
		assertEquals(PresenceStatus.AWAY, ctl().getCurrentUser().getPresence());
	}

	// opens the drop-down with the name and chooses the option with the text by Down and fire
	private static void pick(String name, String text) throws Exception {
		focusOn(name);
		chooseOption((DropDown) screen().getFocusedItem(), text);
	}

	// the rows of the contact list with all contact groups open, read by moving its selection down from the top
	private static Vector rows() {
		ContactsList list = screen().getContactsList();
		list.expandAll();
		Vector rows = new Vector();
		do {
			rows.addElement(list.getSelectedItem());
		} while (!list.passKeyToParent(-2, 6));
		return rows;
	}

	@Test
	public void generalSettingsAreKeptAcrossARestartAndInEffect() throws Exception {
		softKey(14);
		waitFor("the general settings", () -> screen().isSettingsPanel("settings_general_main"));
		focusOn("hideoffline");
		press(-5);
		pick("customColor", "Purple");
		focusOn("directTextInput");
		press(-5);
		focusOn("sound");
		press(-4, -4);
		focusOn("blockSpimMsgs");
		press(-5);
		focusOn("showdyk");
		press(-5);
		softKey(19);
		waitForPanel(0);
		// the usage log of the sign-out counts what the user changed (this phone cannot vibrate)
		assertEquals("hidedyk=1;", UsageCounter.getInstance().toString());
		restart(false);
		signIn("alice", "pw");
		waitFor("contact bob", () -> contact(bob) != null);
		bob.send("e_action", "send_message", "e_user", "alice@msn", "e_message", "hi", "e_network", "MSN", "e_hash", bob.hash);
		waitFor("the recent chats group", () -> rows().elementAt(0) == RecentChats.getInstance().getChats());
		Vector rows = rows();
		assertTrue(rows.contains(contact(bob)));
		assertFalse("carl is offline and hidden", rows.contains(ctl().getMessageList().findContact(carl.user, account())));
		assertEquals(3, LayoutManager.getInstance().getMode());
		java.lang.reflect.Field volume = SoundPlayer.class.getDeclaredField("volume");
		volume.setAccessible(true);
		assertEquals(70, volume.getInt(SoundPlayer.getInstance()));
		// direct input: the chat's input line takes the keypad (6 6 6 5 5 = "ok"), fire sends it
		selectContact(contact(bob));
		press(-5);
		DetailScreen tab = screen().findConversation(account(), bob.user);
		waitFor("bob's chat shown", () -> screen().getTabBar().getSelectedScreen() == tab);
		press(54, 54, 54, 53, 53, -5);
		assertEquals("ok", bob.waitForEvent("8", "from", "alice@msn").get("text"));
		press(-3);
		softKey(14);
		BaseItem form = screen().findSettingsItem("settings_general_main");
		for (String box : new String[] {"hideoffline", "directTextInput", "blockSpimMsgs", "showrecentchats"}) {
			assertTrue(box, ((CheckBox) form.findChildByName(box)).isChecked());
		}
		assertFalse(((CheckBox) form.findChildByName("showdyk")).isChecked());
		assertEquals(3, ((DropDown) form.findChildByName("customColor")).getOptionList().getSelected());
		assertEquals(7, ((LevelSelector) form.findChildByName("sound")).getValue());
		// hiding the recent chats keeps bob's chat open, and his next message shows in it
		focusOn("showrecentchats");
		press(-5);
		softKey(19);
		waitForPanel(0);
		bob.send("e_action", "send_message", "e_user", "alice@msn", "e_message", "again", "e_network", "MSN", "e_hash", bob.hash);
		waitFor("bob's message in his open chat", () -> screen().getTabBar().getScreens().contains(tab) && chatText(tab).contains("again"));
	}

	@Test
	public void eachNetworkHasItsOwnStatuses() {
		int aim = 0;
		for (Enumeration e = PresenceStatus.elements(MessagingNetwork.findByText("AIM")); e.hasMoreElements(); e.nextElement()) {
			aim++;
		}
		assertEquals(3, aim);
		assertEquals("STO", PresenceStatus.fromIndex(1, MessagingNetwork.findByText("YAHOO")).getCode());
		assertEquals("BSY", PresenceStatus.fromIndex(1, null).getCode());
	}
}
