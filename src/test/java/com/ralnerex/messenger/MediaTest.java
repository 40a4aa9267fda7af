/*
 * Tests media features of the app's account alice@msn with contact bob. These are an SMS to an
 * offline contact and an SMS invitation, sending and receiving photos, the own picture, emoticons
 * and an extra pack, quicktexts, and direct checks on some UI classes. Before the app starts, up()
 * points user.home at a new temporary directory that holds c/photo.jpg. Before each test, home()
 * returns to the contact list. Tests that message bob open the chat through chatWithBob.
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AccountNameEditor;
import unnamed.AnimatedImage;
import unnamed.AvatarItem;
import unnamed.BaseItem;
import unnamed.ChatImageLine;
import unnamed.DetailScreen;
import unnamed.EmoticonPicker;
import unnamed.FileNode;
import unnamed.RecordStores;
import unnamed.TextInputField;
import unnamed.TimedAd;
import unnamed.UiEvent;
import unnamed.Widget;

/** Jobs 18–22: SMS, photos, own picture, emoticons, quicktexts. */
public class MediaTest {
	static Peer bob;

	@BeforeClass
	public static void up() throws Exception {
		// JSR-75 maps file:///c/ to <user.home>/.microemulator/filesystem/c/
		File home = java.nio.file.Files.createTempDirectory("media").toFile();
		// user.home is set before toWelcome starts the app, so the emulated file system lies in
		// the temporary directory that holds photo.jpg.
		System.setProperty("user.home", home.getPath());
		File c = new File(home, ".microemulator/filesystem/c");
		c.mkdirs();
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		img.setRGB(3, 3, 0xff0000);
		ImageIO.write(img, "jpg", new File(c, "photo.jpg"));
		toWelcome("English");
		bob = withContact("alice", "bob");
		answer("dyk", 6);
	}

	@Before
	public void home() throws Exception {
		// The compose box is left first, then popups are dismissed and panel 0 shown, so each test
		// starts on the main contact tree wherever the last one stopped.
		leaveChatScreen();
		screen().getPopups().dismiss(true);
		screen().switchPanel(0, false);
		screen().selectItemInTab("contactstree", "contactstree_main", true);
	}

	static String text(String key) {
		return LayoutManager.getInstance().getText(key);
	}

	/** Moves the focus by Down until it is on the item. */
	static void focusByDown(Widget item) throws Exception {
		// Stops after 25 presses; the assertion then fails the test if the item never got the
		// focus.
		for (int i = 0; i < 25 && screen().getFocusedItem() != item; i++) {
			press(-2);
		}
		assertSame(item, screen().getFocusedItem());
	}

	/** Opens the chat with bob from the contact list by fire (an open chat tab: its Chat soft key), sends "hello" from the compose box and returns the chat tab. */
	static DetailScreen chatWithBob() throws Exception {
		selectContact(contact(bob));
		press(-5);
		// Fire opens either the compose box (panel 1) or bob's chat tab when a chat is already
		// open; in the second case the soft key below reaches the compose box.
		waitFor("the compose box or bob's chat tab", () -> screen().getCurrentIndex() == 1 || screen().getTabBar().getSelectedScreen().getContacts().contains(contact(bob)));
		if (screen().getCurrentIndex() != 1) {
			softKey(22);
		}
		typeInTextBox("hello");
		// Waiting for bob's event and then for panel 0 makes sure the text went out and the chat
		// tab is showing before it is returned.
		bob.waitForEvent("8", "text", "hello");
		waitForPanel(0);
		return screen().getTabBar().getSelectedScreen();
	}

	/** Leaves the chat screen (panel 1) with its Back command, if an earlier test left it open. */
	static void leaveChatScreen() throws Exception {
		javax.microedition.lcdui.Displayable box = javax.microedition.lcdui.Display.getDisplay(AppMIDlet.getInstance()).getCurrent();
		if (box instanceof unnamed.ComposeBox) {
			// getCommands is looked up with getDeclaredMethod and made accessible; each command
			// whose label equals the localized Back text is passed to the box's commandAction.
			java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			for (Object c : (java.util.Vector) m.invoke(box)) {
				if (((javax.microedition.lcdui.Command) c).getLabel().equals(text("%TXT_BACK%"))) {
					((unnamed.ComposeBox) box).commandAction((javax.microedition.lcdui.Command) c, box);
				}
			}
		}
	}

	/** Picks c/photo.jpg in the file explorer by Down and fire (the browser starts in the last folder). */
	static void pickPhoto() throws Exception {
		// The explorer may list photo.jpg or only the folder c/; in the second case c/ is opened
		// first.
		waitFor("the file explorer", () -> screen().isContactsTab("fileexplorer") && (entry("photo.jpg") != null || entry("c/") != null));
		if (entry("photo.jpg") == null) {
			focusByDown(entry("c/"));
			press(-5);
			waitFor("the folder c/", () -> entry("photo.jpg") != null);
		}
		focusByDown(entry("photo.jpg"));
		press(-5);
	}

	static Widget entry(String name) {
		// Matches the name against the FileNode kept as each row's user data and skips rows
		// without one; folders are named with a trailing slash, as in "c/".
		Vector v = screen().findContactsItem("fileexplorer").getChildren();
		for (int i = 0; i < v.size(); i++) {
			FileNode n = (FileNode) ((Widget) v.elementAt(i)).getUserData();
			if (n != null && name.equals(n.getName())) return (Widget) v.elementAt(i);
		}
		return null;
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own runtime class, so a field declared in a
		// superclass throws NoSuchFieldException.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void sendsAnSmsToAnOfflineContactAndAnInvitation() throws Exception {
		// The HDN status makes bob's contact show offline; the finally block sets him back to NLN
		// so later tests find him online.
		bob.send("e_action", "status", "e_status", "HDN", "e_network", "MSN", "e_hash", bob.hash);
		try {
			waitFor("bob offline", () -> contact(bob).getPresence() == PresenceStatus.OFFLINE);
			home(); // the soft keys follow the list's selection, not a presence change
			selectContact(contact(bob));
			choose(-5, text("%TXT_SEND_TEXT_MESSAGE%"));
			waitFor("the SMS form", () -> screen().isContactsTab("send_sms"));
			// This form object is reused for the invitation below, where only the phone number is
			// set.
			BaseItem form = screen().findContactsItem("send_sms");
			((TextInputField) form.findChildByName("phonenumber")).setText("+491701234");
			((TextInputField) form.findChildByName("textmessage")).setText("call me");
			softKey(97);
			waitFor("the SMS", () -> org.microemu.cldc.sms.Connection.SENT.contains("sms://+491701234:5555: call me"));
			waitFor("smsok", () -> "smsok".equals(screen().getPopups().getActiveId()));
			screen().getPopups().dismiss(true);

			choose(-6, text("%TXT_SMSAFRIEND%"));
			waitFor("the invitation form", () -> screen().isContactsTab("send_sms"));
			((TextInputField) form.findChildByName("phonenumber")).setText("+491709999");
			softKey(97);
			// The size of 2 counts the SMS above too, so the list must hold nothing else.
			waitFor("the invitation SMS", () -> org.microemu.cldc.sms.Connection.SENT.size() == 2);
			String sms = (String) org.microemu.cldc.sms.Connection.SENT.lastElement();
			assertTrue(sms, sms.startsWith("sms://+491709999:5555: ") && sms.length() > 30);
			waitFor("smsok", () -> "smsok".equals(screen().getPopups().getActiveId()));
		} finally {
			bob.send("e_action", "status", "e_status", "NLN", "e_network", "MSN", "e_hash", bob.hash);
			waitFor("bob online", () -> contact(bob).getPresence() != PresenceStatus.OFFLINE);
		}
	}

	@Test
	public void sendsAPhotoFromAFileAndDownloadsAReceivedOne() throws Exception {
		DetailScreen tab = chatWithBob();
		choose(-6, text("%TXT_SEND_IMAGE%"));
		pickPhoto();
		answer("fileimageok", 8);
		assertEquals("alice@msn " + text("%TXT_IS_SENDING%"), bob.waitForEvent("8", null, null).get("text"));
		assertTrue(((String) bob.waitForEvent("8", null, null).get("text")).startsWith("#file http://"));

		// bob sends the picture back; the app shows a download line
		String data = java.util.Base64.getEncoder().encodeToString(
				java.nio.file.Files.readAllBytes(new File(System.getProperty("user.home"), ".microemulator/filesystem/c/photo.jpg").toPath()));
		// e_length carries the length of the base64 string, not the byte count of the file.
		bob.send("e_action", "send_file", "e_user", "alice@msn", "e_file", "p.jpg", "e_data", data, "e_length", "" + data.length(),
				"e_network", "MSN", "e_hash", bob.hash);
		// The newest chat line must be an image line whose user data is bob's contact.
		waitFor("the image line", () -> tab.getChildren().lastElement() instanceof ChatImageLine
				&& ((Widget) tab.getChildren().lastElement()).getUserData() == contact(bob));
		ChatImageLine line = (ChatImageLine) tab.getChildren().lastElement();
		focusByDown(line);
		softKey(95);
		assertTrue(line.isShared());
		// the headless emulator never paints; the chat line fetches its picture when painted
		javax.microedition.lcdui.Image canvas = javax.microedition.lcdui.Image.createImage(240, 320);
		waitFor("the downloaded picture", () -> {
			screen().paint(canvas.getGraphics());
			// The picture is two private fields deep: the line's image field holds an object whose
			// own image field must become non-null.
			return field(field(line, "image"), "image") != null;
		});
	}

	@Test
	public void aPictureLineArrivesWhileComposing() throws Exception {
		DetailScreen tab = chatWithBob();
		softKey(22);
		waitForPanel(1);
		javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(4, 4);
		// Adds one picture line sent by the account and one offline picture from bob with time 0
		// while the compose box is open.
		screen().addMessage(tab, img, account());
		screen().addOfflineMessage(tab, img, contact(bob), 0L);
		assertTrue(((ChatSession) tab.getUserData()).getMessages().lastElement() instanceof ChatImageLine);
		typeInTextBox("bye"); // a text line last again, as the other tests expect
		waitForPanel(0);
	}

	@Test
	public void setsTheOwnPicture() throws Exception {
		softKey(14);
		press(-4);
		AvatarItem own = (AvatarItem) screen().findSettingsItem("settings_ea_main").findChildByName("picture");
		waitFor("the own picture focused", () -> screen().getFocusedItem() == own);
		press(-5);
		pickPhoto();
		answer("fileimageok", 8);
		// Picking the photo must bring bob an event whose id is alice@msn; then the own picture
		// item must get an image key.
		assertEquals("alice@msn", bob.waitForEvent("15", "id", "alice@msn").get("id"));
		waitFor("the own picture from the gateway", () -> own.getImageKey() != null);
	}

	@Test
	public void insertsAnEmoticonAndDownloadsAnExtraPack() throws Exception {
		chatWithBob();
		choose(-6, text("%TXT_INSERT_EMOTICON%"));
		EmoticonPicker picker = (EmoticonPicker) screen().findContactsItem("emoselect");
		waitFor("the emoticon picker", () -> screen().getFocusedItem() == picker);
		String first = picker.getSelectedShortcut();
		// Two presses must move the selection off the first shortcut; fire then sends the new
		// shortcut to bob as a message text.
		press(-4, -4);
		String shortcut = picker.getSelectedShortcut();
		assertNotEquals(first, shortcut);
		press(-5);
		assertEquals(shortcut, bob.waitForEvent("8", "text", shortcut).get("text"));

		choose(-6, text("%TXT_INSERT_EMOTICON%"));
		waitFor("the emoticon picker", () -> screen().getFocusedItem() == picker);
		// a tap on the download item while a download runs chooses no emoticon
		picker.setDownloading(true);
		picker.findChildByName("download").pointerEvent(0, 0, 1);
		picker.setDownloading(false);
		assertSame(picker, screen().getFocusedItem());
		// The child count is taken before the download, so new emoticons show as a larger count.
		int before = picker.getChildren().size();
		for (int i = 0; i < 5 && !picker.isDownloadSelected(); i++) {
			press(-2);
		}
		press(-5);
		waitForPanel(17);
		softKey(88);
		waitFor("the new emoticons", () -> picker.getChildren().size() > before);
		// The downloaded pack must be stored under the emoticon URL for the account's provider.
		assertNotNull(RecordStores.load(ImageLoader.emoticonUrl(account().getProvider())));
	}

	@Test
	public void insertsAndEditsAQuicktext() throws Exception {
		softKey(14);
		focusByDown(screen().findSettingsItem("settings_general_main").findChildByName("edit_quicktexts"));
		press(-5);
		waitFor("the quicktexts", () -> screen().isContactsTab("quicktexts"));
		// The third quicktext (index 2) is the one edited, and its editor must open empty.
		focusByDown((Widget) screen().findContactsItem("quicktexts").getChildren().elementAt(2));
		press(-5);
		waitFor("the quicktext editor", () -> javax.microedition.lcdui.Display.getDisplay(AppMIDlet.getInstance()).getCurrent() instanceof javax.microedition.lcdui.TextBox
				&& ((javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display.getDisplay(AppMIDlet.getInstance()).getCurrent()).getTitle()
						.equals(text("%TXT_INSERT_QUICKTEXT%")));
		assertEquals("", ((javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display.getDisplay(AppMIDlet.getInstance()).getCurrent()).getString());
		typeInTextBox("On my way");
		// Reloading the settings and fetching index 2 again shows that the text was stored, not
		// only displayed in the old widget.
		ctl().getSettings().load();
		AccountNameEditor reloaded = (AccountNameEditor) screen().findContactsItem("quicktexts").getChildren().elementAt(2);
		assertEquals("On my way", reloaded.getText());

		home();
		chatWithBob();
		choose(-6, text("%TXT_INSERT_QUICKTEXT%"));
		waitFor("the quicktexts", () -> screen().isContactsTab("quicktexts"));
		// The widget fetched after the reload is the one focused in the chat's quicktext list.
		focusByDown(reloaded);
		press(-5);
		bob.waitForEvent("8", "text", "On my way");
	}

	/** A notice keeps its payload, a widget made with a handler passes events on, and a strip of two frames keeps both. */
	@Test
	public void keepsWhatNoticesWidgetsAndStripsAreGiven() throws Exception {
		Object payload = "payload";
		assertSame(payload, new TimedAd("t", "x", "info", null, payload, screen().getPopups()).getTag());
		final Vector got = new Vector();
		// The handler given to Widget's constructor collects each dispatched event, so one
		// dispatch must add exactly one.
		Widget w = new Widget(e -> got.addElement(e)) {};
		w.dispatchEvent(new UiEvent(w, 1, null));
		assertEquals(1, got.size());
		// getImageSet for the unknown network is called before the strip is built and loaded; the
		// loaded strip image must be 18 pixels wide.
		ImageLoader.getImageSet(MessagingNetwork.unknownNetwork);
		AnimatedImage strip = new AnimatedImage("smile/0:0:9:19:2");
		strip.load();
		assertEquals(18, ((javax.microedition.lcdui.Image) field(strip, "image")).getWidth());
	}
}
