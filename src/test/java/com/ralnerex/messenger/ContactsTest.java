/*
 * Tests the contact list of the app's account cal@msn: adding and authorizing contacts, live
 * presence and the hide-offline setting, a contact's profile, then blocking, unblocking and
 * deleting. The peers dan and gus act from the far side by sending action pairs and waiting for
 * the events the app causes. rows() reads what the list shows. The tests share state and run in
 * name order, each starting where the last left off. Test b gives dan a new hash that c and d use,
 * and d deletes him.
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AvatarItem;
import unnamed.ChatEntry;
import unnamed.CheckBox;
import unnamed.NodeGroup;
import unnamed.TextItem;

/** Jobs 11-14: contact list, profile, add / authorize, delete / block / unblock. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
	static Peer dan;

	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
		// A peer connection signs in as cal and is closed before the app signs in under the same
		// name.
		new Peer().signIn("cal", "MSN", "cal@msn").close();
		signIn("cal", "pw");
		answer("dyk", 6);
		dan = new Peer().signIn("dan", "MSN", "dan@msn");
	}

	/** The rows the contact list shows: group names and contact labels. */
	static String rows() {
		NodeGroup root = ctl().getMessageList();
		boolean hide = ctl().getSettings().isHideOffline();
		StringBuffer sb = new StringBuffer();
		// Uses the same hide flag for counting and for fetching, so the indexes match the visible
		// rows; each row is followed by '|', so a group with one contact gives two '|'-ended
		// segments.
		for (int i = 0; i < root.countVisible(hide); i++) {
			Object item = root.getItem(i, hide);
			sb.append(item instanceof ChatEntry ? ((ChatEntry) item).getLabel() : item.toString()).append('|');
		}
		return sb.toString();
	}

	@Test
	public void a_addsTheFirstContactAndAnswersAuthorization() throws Exception {
		waitFor("the account online", () -> account().getStatus() == 2);
		choose(-6, "Add contact");
		press(-2, -5);
		typeInTextBox("dan@msn");
		softKey(20);
		dan.waitForEvent("11", "id", "cal@msn");
		// dan accepts only after the request event has reached him; only then can the app's
		// contact for him become online.
		dan.send("e_action", "accept_contact", "e_user", "cal@msn", "e_add", "true", "e_network", "MSN", "e_hash", dan.hash);
		waitFor("dan online", () -> contact(dan) != null && contact(dan).getPresence() == PresenceStatus.ONLINE);
		Peer gus = new Peer().signIn("gus", "MSN", "gus@msn");
		gus.send("e_action", "add_contact", "e_user", "cal@msn", "e_group", "", "e_network", "MSN", "e_hash", gus.hash);
		// gus adding cal raises a popup in the app; once it is answered, gus must receive cal's
		// NLN status event.
		answer("new", 8);
		assertEquals("NLN", gus.waitForEvent("5", "status", "NLN").get("status"));
	}

	@Test
	public void b_listShowsLivePresenceAndHidesOffline() throws Exception {
		dan.send("e_action", "status", "e_status", "AWY", "e_message", "at lunch", "e_network", "MSN", "e_hash", dan.hash);
		waitFor("dan away", () -> contact(dan).getPresence() == PresenceStatus.AWAY);
		assertEquals("at lunch", contact(dan).getPersonalMessage());
		assertFalse(rows(), rows().contains("dan@msn"));
		softKey(15);
		assertTrue(rows(), rows().contains("dan@msn"));
		softKey(14);
		// The setting changed here stays for the rest of the class, and rows() picks it up through
		// isHideOffline.
		pressOn("hideoffline");
		softKey(19);
		dan.send("e_action", "logout", "e_network", "MSN", "e_hash", dan.hash);
		waitFor("dan offline", () -> contact(dan).getPresence() == PresenceStatus.OFFLINE);
		// Expanding every group first lets rows() reach contacts inside collapsed groups, so a
		// missing dan comes from the hide rule.
		screen().getContactsList().expandAll();
		assertFalse(rows(), rows().contains("dan@msn"));
		// dan signs in again on the MASTER network, and the new hash comes in the f3 value of the
		// answer; dan.hash must be replaced because each later send from dan, in this test, c and
		// d, carries it.
		dan.send("e_action", "ea_login_network", "e_user", "dan@msn", "e_service", "MSN", "e_status", "NLN", "e_network", "MASTER");
		dan.hash = (String) dan.waitForEvent("2", "status", "2").get("f3");
		waitFor("dan back", () -> contact(dan).getPresence() == PresenceStatus.ONLINE);
		screen().getContactsList().expandAll();
		assertTrue(rows(), rows().contains("dan@msn"));
	}

	@Test
	public void c_profileShowsThePeersPictureAndStatus() throws Exception {
		// An 8x8 PNG is built in memory and sent base64-encoded as dan's picture.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", png);
		dan.send("e_action", "set_picture", "e_data", Base64.getEncoder().encodeToString(png.toByteArray()), "e_network", "MASTER");
		dan.send("e_action", "status", "e_status", "BSY", "e_message", "", "e_network", "MSN", "e_hash", dan.hash);
		waitFor("dan's picture", () -> contact(dan).getAvatarKey() != null && contact(dan).getAvatarKey().length() > 0);
		waitFor("dan busy", () -> contact(dan).getPresence() == PresenceStatus.BUSY);
		selectContact(contact(dan));
		choose(-6, "View profile");
		waitFor("the profile", () -> screen().isContactsTab("profile"));
		assertEquals("dan@msn", ((TextItem) screen().findContactsItem("profile").findChildByName("passport")).getText());
		assertEquals("Busy", ((TextItem) screen().findContactsItem("profile").findChildByName("profilestatus")).getText());
		final AvatarItem pic = (AvatarItem) screen().findContactsItem("profile").findChildByName("picture");
		// The picture is checked through AvatarItem's private image field, read by reflection and
		// polled until it is set.
		final java.lang.reflect.Field image = AvatarItem.class.getDeclaredField("image");
		image.setAccessible(true);
		waitFor("the picture shown", () -> image.get(pic) != null);
		// Test d begins by waiting for the main contacts tab to show again after this soft key.
		softKey(27);
	}

	@Test
	public void d_blocksUnblocksAndDeletesContact() throws Exception {
		waitFor("the contact list", () -> screen().isContactsTab("contactstree_main"));
		selectContact(contact(dan));
		choose(-6, "Block");
		// Blocking must reach dan as an FLN status event and unblocking as NLN; the contact is
		// selected again before each menu choice.
		dan.waitForEvent("7", "status", "FLN");
		assertTrue(contact(dan).isBlocked());
		selectContact(contact(dan));
		choose(-6, "Unblock");
		dan.waitForEvent("7", "status", "NLN");
		selectContact(contact(dan));
		choose(-6, "Delete");
		answer("delete", 8);
		// Both the model lookup and the shown rows must have lost dan.
		waitFor("dan removed", () -> contact(dan) == null && !rows().contains("dan@msn"));
	}
}
