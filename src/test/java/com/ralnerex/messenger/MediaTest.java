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
import unnamed.AvatarItem;
import unnamed.BaseItem;
import unnamed.ChatImageLine;
import unnamed.DetailScreen;
import unnamed.EmoticonPicker;
import unnamed.FileNode;
import unnamed.RecordStores;
import unnamed.TextInputField;
import unnamed.UiEvent;
import unnamed.Widget;

/** Jobs 18–22: SMS, photos, own picture, emoticons, quicktexts. */
public class MediaTest {
	static Peer bob;

	@BeforeClass
	public static void up() throws Exception {
		// JSR-75 maps file:///c/ to <user.home>/.microemulator/filesystem/c/
		File home = java.nio.file.Files.createTempDirectory("media").toFile();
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
	public void home() {
		screen().getPopups().dismiss(true);
		screen().switchPanel(0, false);
		screen().selectItemInTab("contactstree", "contactstree_main", true);
	}

	/** Opens (as the user does) the chat with bob and returns its tab. */
	static DetailScreen chatWithBob() throws Exception {
		code(78, contact(bob));
		send("hello");
		return screen().getTabBar().getSelectedScreen();
	}

	/** Leaves the chat screen (panel 1) with its Back command, if an earlier test left it open. */
	static void leaveChatScreen() throws Exception {
		javax.microedition.lcdui.Displayable box = javax.microedition.lcdui.Display.getDisplay(AppMIDlet.getInstance()).getCurrent();
		if (box instanceof unnamed.ComposeBox) {
			java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			for (Object c : (java.util.Vector) m.invoke(box)) {
				if (((javax.microedition.lcdui.Command) c).getLabel().equals(LayoutManager.getInstance().getText("%TXT_BACK%"))) {
					((unnamed.ComposeBox) box).commandAction((javax.microedition.lcdui.Command) c, box);
				}
			}
		}
	}

	static void send(String text) {
		ctl().getEventHandler().handleEvent(new UiEvent(null, 4, text));
	}

	/** Picks c/photo.jpg in the file explorer as the user does: focus an entry, code 113 (the browser starts in the last folder). */
	static void pickPhoto() throws Exception {
		waitFor("the file explorer", () -> screen().isContactsTab("fileexplorer") && (entry("photo.jpg") != null || entry("c/") != null));
		if (entry("photo.jpg") == null) {
			screen().setFocus(entry("c/"));
			code(113);
			waitFor("the folder c/", () -> entry("photo.jpg") != null);
		}
		screen().setFocus(entry("photo.jpg"));
		code(113);
	}

	static Widget entry(String name) {
		Vector v = screen().findContactsItem("fileexplorer").getChildren();
		for (int i = 0; i < v.size(); i++) {
			FileNode n = (FileNode) ((Widget) v.elementAt(i)).getUserData();
			if (n != null && name.equals(n.getName())) return (Widget) v.elementAt(i);
		}
		return null;
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void sendsAnSmsToAnOfflineContactAndAnInvitation() throws Exception {
		code(96, contact(bob));
		BaseItem form = screen().findContactsItem("send_sms");
		((TextInputField) form.findChildByName("phonenumber")).setText("+491701234");
		((TextInputField) form.findChildByName("textmessage")).setText("call me");
		code(97);
		waitFor("the SMS", () -> org.microemu.cldc.sms.Connection.SENT.contains("sms://+491701234:5555: call me"));
		waitFor("smsok", () -> "smsok".equals(screen().getPopups().getActiveId()));
		screen().getPopups().dismiss(true);

		code(46);
		((TextInputField) form.findChildByName("phonenumber")).setText("+491709999");
		code(97);
		waitFor("the invitation SMS", () -> org.microemu.cldc.sms.Connection.SENT.size() == 2);
		String sms = (String) org.microemu.cldc.sms.Connection.SENT.lastElement();
		assertTrue(sms, sms.startsWith("sms://+491709999:5555: ") && sms.length() > 30);
		waitFor("smsok", () -> "smsok".equals(screen().getPopups().getActiveId()));
	}

	@Test
	public void sendsAPhotoFromAFileAndDownloadsAReceivedOne() throws Exception {
		DetailScreen tab = chatWithBob();
		code(90, contact(bob));
		pickPhoto();
		answer("fileimageok", 8);
		String text;
		do {
			text = (String) bob.waitForEvent("8", null, null).get("text");
		} while (!text.startsWith("#file http://"));

		// bob sends the picture back; the app shows a download line
		String data = java.util.Base64.getEncoder().encodeToString(
				java.nio.file.Files.readAllBytes(new File(System.getProperty("user.home"), ".microemulator/filesystem/c/photo.jpg").toPath()));
		bob.send("e_action", "send_file", "e_user", "alice@msn", "e_file", "p.jpg", "e_data", data, "e_length", "" + data.length(),
				"e_network", "MSN", "e_hash", bob.hash);
		waitFor("the image line", () -> tab.getChildren().lastElement() instanceof ChatImageLine
				&& ((Widget) tab.getChildren().lastElement()).getUserData() == contact(bob));
		ChatImageLine line = (ChatImageLine) tab.getChildren().lastElement();
		screen().setFocus(line);
		code(95);
		assertTrue(line.isShared());
		// the headless emulator never paints; the chat line fetches its picture when painted
		javax.microedition.lcdui.Image canvas = javax.microedition.lcdui.Image.createImage(240, 320);
		waitFor("the downloaded picture", () -> {
			screen().paint(canvas.getGraphics());
			return field(field(line, "image"), "image") != null;
		});
	}

	@Test
	public void setsTheOwnPicture() throws Exception {
		screen().setSettingsTab("settings_ea", "settings_ea_main");
		code(90);
		pickPhoto();
		answer("fileimageok", 8);
		assertEquals("alice@msn", bob.waitForEvent("15", "id", "alice@msn").get("id"));
		AvatarItem own = (AvatarItem) screen().findSettingsItem("settings_ea_main").findChildByName("picture");
		waitFor("the own picture from the gateway", () -> own.getImageKey() != null);
	}

	@Test
	public void insertsAnEmoticonAndDownloadsAnExtraPack() throws Exception {
		chatWithBob();
		code(29);
		EmoticonPicker picker = (EmoticonPicker) screen().findContactsItem("emoselect");
		String shortcut = picker.getSelectedShortcut();
		code(16);
		assertEquals(shortcut, bob.waitForEvent("8", "text", shortcut).get("text"));

		code(29);
		int before = picker.getChildren().size();
		Widget download = picker.findChildByName("download");
		picker.handleEvent(new UiEvent(download, 1, null));
		assertTrue(picker.isDownloadSelected());
		picker.handleEvent(new UiEvent(download, 1, null));
		waitForPanel(17);
		code(88);
		waitFor("the new emoticons", () -> picker.getChildren().size() > before);
		assertNotNull(RecordStores.load(ImageLoader.emoticonUrl(account().getProvider())));
	}

	@Test
	public void insertsAndEditsAQuicktext() throws Exception {
		leaveChatScreen();
		code(14);
		waitForPanel(2);
		code(81);
		waitFor("the quicktexts", () -> screen().isContactsTab("quicktexts"));
		AccountNameEditor row = (AccountNameEditor) screen().findContactsItem("quicktexts").getChildren().elementAt(2);
		screen().setFocus(row);
		code(80);
		waitFor("the quicktext editor", () -> javax.microedition.lcdui.Display.getDisplay(AppMIDlet.getInstance()).getCurrent() instanceof javax.microedition.lcdui.TextBox
				&& ((javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display.getDisplay(AppMIDlet.getInstance()).getCurrent()).getTitle()
						.equals(LayoutManager.getInstance().getText("%TXT_INSERT_QUICKTEXT%")));
		typeInTextBox("On my way");
		ctl().getSettings().load();
		AccountNameEditor reloaded = (AccountNameEditor) screen().findContactsItem("quicktexts").getChildren().elementAt(2);
		assertEquals("On my way", reloaded.getText());

		chatWithBob();
		code(40);
		screen().setFocus(reloaded);
		code(24);
		bob.waitForEvent("8", "text", "On my way");
	}
}
