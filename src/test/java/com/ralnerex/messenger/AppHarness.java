package com.ralnerex.messenger;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;

import gateway.Gateway;
import unnamed.DropDown;
import unnamed.MainScreen;
import unnamed.TextInputField;
import unnamed.UiEvent;
import unnamed.Widget;

/**
 * Test helper shared by all tests: starts the gateway stand-in on free localhost ports and the app
 * in MicroEmulator's headless mode (RMS in memory), once per test JVM, then drives the app the way
 * its screens do: UiEvents to the event handler, and waits for what the user would see.
 */
public final class AppHarness {
	public static Gateway gateway;
	public static int socketPort, httpPort;
	private static boolean started;

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Starts the gateway and the app once, and waits until the first screen is shown. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
		ServerSocket http = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
		socketPort = socket.getLocalPort();
		httpPort = http.getLocalPort();
		gateway = new Gateway("localhost", socketPort, httpPort, new File("stubs/data"));
		gateway.start(socket, http);
		File jad = File.createTempFile("messenger", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Name: Messenger\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Ralnerex\n"
				+ "MIDlet-1: Messenger, , com.ralnerex.messenger.AppMIDlet\n"
				+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
				+ "Gateway-Socket: localhost:" + socketPort + "\nGateway-Http: localhost:" + httpPort + "/check\n"
				+ "Gateway-Resources: http://localhost:" + httpPort + "\n");
		w.close();
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
				"--propertiesjad", jad.getPath(), "com.ralnerex.messenger.AppMIDlet"});
		waitFor("the app to start and take keys", new Condition() {
			public boolean holds() throws Exception {
				java.lang.reflect.Field f = unnamed.MainCanvas.class.getDeclaredField("screen");
				f.setAccessible(true);
				return MessengerController.isInstanceCreated() && screen() != null
						&& f.get(javax.microedition.lcdui.Display.getDisplay(AppMIDlet.getInstance()).getCurrent()) != null;
			}
		});
		started = true;
	}

	/** From the first run to the welcome screen: soft keys learnt, the language chosen and installed. */
	public static void toWelcome(String language) throws Exception {
		start();
		waitForPanel(21);
		softKey(107);
		waitForPanel(22);
		press(-6);
		waitForPanel(23);
		press(-7);
		waitForPanel(7);
		chooseOption((DropDown) field(7, "language"), language);
		softKey(51);
		answer("confirmlanguage", 6);
		waitForPanel(24);
	}

	/** Signs in to the master account user (made on the gateway first if new) from the sign-in panel. */
	public static void signIn(String user, String password) throws Exception {
		new Peer().send("e_action", "ea_create", "e_user", user, "e_password", password, "e_network", "MASTER");
		screen().switchPanel(10, true);
		((TextInputField) field(10, "username")).setText(user);
		((TextInputField) field(10, "password")).setText(password);
		code(65);
		waitFor("the sign-in", new Condition() {
			public boolean holds() {
				return ctl().isOnline();
			}
		});
	}

	/**
	 * Makes master user (password "pw") with the MSN account user@msn and a Peer peer@msn as accepted
	 * contact on the gateway, signs the app in and waits for the contact (the tip of the day follows);
	 * returns the signed-in Peer.
	 */
	public static Peer withContact(String user, String peer) throws Exception {
		Peer me = new Peer().signIn(user, "MSN", user + "@msn");
		final Peer other = new Peer().signIn(peer, "MSN", peer + "@msn");
		me.send("e_action", "add_contact", "e_user", peer + "@msn", "e_group", "", "e_network", "MSN", "e_hash", me.hash);
		other.send("e_action", "accept_contact", "e_user", user + "@msn", "e_add", "true", "e_network", "MSN", "e_hash", other.hash);
		me.close();
		signIn(user, "pw");
		waitFor("contact " + peer, new Condition() {
			public boolean holds() {
				return contact(other) != null;
			}
		});
		return other;
	}

	/** The app's contact entry of the Peer (first MSN account). */
	public static unnamed.ChatEntry contact(Peer p) {
		return ctl().getMessageList().findContact(p.user, account());
	}

	/** The app's first network account. */
	public static unnamed.Account account() {
		return (unnamed.Account) ctl().getSessions().elementAt(0);
	}

	/** The text of a chat tab's lines, one per line. */
	public static String chatText(unnamed.DetailScreen tab) {
		StringBuffer sb = new StringBuffer();
		java.util.Vector lines = ((ChatSession) tab.getUserData()).getMessages();
		for (int i = 0; i < lines.size(); i++) {
			sb.append(((unnamed.TextItem) lines.elementAt(i)).getText()).append('\n');
		}
		return sb.toString();
	}

	/** Types text into the TextBox an editor opened and presses its first command (OK / Save). */
	public static void typeInTextBox(String text) throws Exception {
		waitFor("a text box", new Condition() {
			public boolean holds() {
				return javax.microedition.lcdui.Display.getDisplay(AppMIDlet.getInstance()).getCurrent() instanceof javax.microedition.lcdui.TextBox;
			}
		});
		final javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display
				.getDisplay(AppMIDlet.getInstance()).getCurrent();
		box.setString(text);
		java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
		java.lang.reflect.Method l = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		l.setAccessible(true);
		((javax.microedition.lcdui.CommandListener) l.invoke(box)).commandAction(
				(javax.microedition.lcdui.Command) ((java.util.Vector) m.invoke(box)).firstElement(), box);
		waitFor("the text box to close", new Condition() {
			public boolean holds() {
				return javax.microedition.lcdui.Display.getDisplay(AppMIDlet.getInstance()).getCurrent() != box;
			}
		});
	}

	public static Widget field(int panel, String name) {
		return screen().getPanel(panel).getRoot().findChildByName(name);
	}

	/** Answers the pop-up with the id once it shows: presses the soft key (or fire for the centre one) that holds the code. */
	public static void answer(final String alertId, int code) throws Exception {
		waitFor("alert " + alertId + " (shown: " + screen().getPopups().getActiveId() + ")", new Condition() {
			public boolean holds() {
				return alertId.equals(screen().getPopups().getActiveId());
			}
		});
		softKey(code);
	}

	/** Presses the soft key whose slot holds the code: left -6, right -7, the centre one by fire (-5). */
	public static void softKey(final int code) throws Exception {
		final java.lang.reflect.Field ids = unnamed.SoftKeyBar.class.getDeclaredField("actionIds");
		final java.lang.reflect.Field labels = unnamed.SoftKeyBar.class.getDeclaredField("labels");
		ids.setAccessible(true);
		labels.setAccessible(true);
		final int[] slot = {-1};
		waitFor("a soft key with code " + code, new Condition() {
			public boolean holds() throws Exception {
				for (int i = 0; i < 3; i++) {
					if (((String[]) labels.get(screen().getSoftKeys()))[i] != null && ((int[]) ids.get(screen().getSoftKeys()))[i] == code) {
						slot[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		press(new int[] {-6, -5, -7}[slot[0]]);
	}

	/**
	 * Presses the phone's keys as the emulator passes them to the canvas, each handled (its event queue
	 * past it) before the next: -6/-7 soft keys, -1..-4 arrows, -5 fire.
	 */
	public static void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
			d.keyPressed(keys[i]);
			d.keyReleased(keys[i]);
			java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
			javax.microedition.lcdui.Display.getDisplay(AppMIDlet.getInstance()).callSerially(handled::countDown);
			if (!handled.await(20, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("key " + keys[i] + " not handled");
			Thread.sleep(150);
		}
	}

	/** Opens the soft key's menu (-6 left, -7 right) and chooses the item with the text by arrows and fire, as a user does. */
	public static void choose(int softKey, final String text) throws Exception {
		final java.lang.reflect.Field f = unnamed.PopupManager.class.getDeclaredField("menu");
		f.setAccessible(true);
		press(softKey);
		final int[] index = {-1};
		waitFor("a menu with '" + text + "'", new Condition() {
			public boolean holds() throws Exception {
				unnamed.SelectionMenu m = (unnamed.SelectionMenu) f.get(screen().getPopups());
				for (int i = 0; m != null && i < m.getChildren().size(); i++) {
					if (((unnamed.TextItem) m.getChildren().elementAt(i)).getText().endsWith(text)) {
						index[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		for (int i = 0; i < index[0]; i++) {
			press(-2);
		}
		press(-5);
	}

	public static MessengerController ctl() {
		return MessengerController.getInstance2();
	}

	public static MainScreen screen() {
		return ctl().getDisplayManager();
	}

	/** A menu or soft-key code, as the screen sends it. */
	public static void code(int code) {
		code(code, null);
	}

	public static void code(int code, Object argument) {
		ctl().getEventHandler().handleEvent(new UiEvent(screen(), code, null, argument));
	}

	public static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (c.holds()) {
					return;
				}
			} catch (Exception e) {
				last = e;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what + (last != null ? ": " + last : ""));
	}

	public static void waitForPanel(final int panel) throws Exception {
		try {
			waitFor("panel " + panel, new Condition() {
				public boolean holds() {
					return screen().getCurrentIndex() == panel;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", on panel " + screen().getCurrentIndex() + " with pop-up "
					+ screen().getPopups().getActiveId());
		}
	}

	/** Builds a request of the line protocol: pairs of key and value. */
	public static Hashtable request(String[] pairs) {
		Hashtable h = new Hashtable();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			h.put(pairs[i], pairs[i + 1]);
		}
		return h;
	}

	/** The URLs the app asked the phone to open (platformRequest; headless MicroEmulator reports them). */
	public static final java.util.Vector opened = new java.util.Vector();
	static {
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				String s = String.valueOf(title) + " " + text;
				if (s.indexOf("following URL: ") >= 0) opened.addElement(s.substring(s.indexOf("following URL: ") + 15));
			}
		});
	}

	/** Waits until the app asked the phone to open a URL that starts with prefix. */
	public static void waitForOpened(final String prefix) throws Exception {
		waitFor("the phone to open " + prefix + " (opened: " + opened + ")", new Condition() {
			public boolean holds() {
				for (int i = 0; i < opened.size(); i++) if (((String) opened.elementAt(i)).startsWith(prefix)) return true;
				return false;
			}
		});
	}

	/** Presses Down until the item with the name has the focus, as a user moves to a field, button or row. */
	public static void focusOn(String name) throws Exception {
		for (int i = 0; i < 12 && !name.equals(screen().getFocusedItem().getName()); i++) {
			press(-2);
		}
		if (!name.equals(screen().getFocusedItem().getName())) {
			throw new AssertionError("Down does not reach " + name + "; the focus is on " + screen().getFocusedItem().getName());
		}
	}

	/** Moves the focus down to the item with the name, then fire. */
	public static void pressOn(String name) throws Exception {
		focusOn(name);
		press(-5);
	}

	/**
	 * Once the drop-down has the focus (a panel just switched to may set it a moment later), opens it
	 * (fire) and chooses the option with the text by Down and fire.
	 */
	public static void chooseOption(final DropDown drop, String text) throws Exception {
		unnamed.SelectionMenu list = drop.getOptionList();
		waitFor("the focus on " + drop.getName(), () -> screen().getFocusedItem() == drop);
		press(-5);
		for (int i = 0; i < list.getChildren().size() && !text.equals(((unnamed.TextItem) list.getChildren().elementAt(list.getSelected())).getText()); i++) {
			press(-2);
		}
		press(-5);
		if (!text.equals(drop.getValueItem().getText())) {
			throw new AssertionError("'" + text + "' not chosen in " + drop.getName() + "; it shows " + drop.getValueItem().getText());
		}
	}

	/** From the welcome panel, by its Sign in button, or already on the sign-in panel. */
	public static void toSignIn() throws Exception {
		if (screen().getCurrentIndex() == 24) {
			pressOn("login_btn");
		}
		waitForPanel(10);
	}

	/** From the welcome or the sign-in panel: types the name and password and presses Sign in. */
	public static void signInByKeys(String user, String password) throws Exception {
		toSignIn();
		((TextInputField) field(10, "username")).setText(user);
		((TextInputField) field(10, "password")).setText(password);
		softKey(65);
	}

	/** Moves the contact list's selection to the contact as a user does: Down, and fire on its closed group. */
	public static void selectContact(unnamed.ChatEntry c) throws Exception {
		unnamed.ContactsList list = screen().getContactsList();
		for (int i = 0; i < 30 && list.getSelectedItem() != c; i++) {
			boolean closedGroup = list.getSelectedItem() == c.getGroup() && !c.getGroup().isOpen();
			press(closedGroup ? -5 : -2);
		}
		if (list.getSelectedItem() != c) throw new AssertionError("no row for " + c.getId());
	}

	/**
	 * The MIDlet ends and starts again on the same RMS, as after switching the phone off and on: what
	 * a new JVM starts afresh (colour scheme and its listeners, sound player, recent chats) starts
	 * afresh here too. A new build wipes the stored data at the start.
	 */
	public static void restart(boolean newBuild) throws Exception {
		synchronized (MessengerController.class) {
			unnamed.MainCanvas canvas = ctl().getCanvas();
			int build = ctl().getSettings().getBuild();
			AppMIDlet.getInstance().destroyApp(true);
			if (newBuild) {
				unnamed.SettingsStore stored = new unnamed.SettingsStore("settings");
				stored.setInt("build", build + 1);
				stored.save();
			}
			for (Object[] f : new Object[][] {{LayoutManager.class, "mode", LayoutManager.getInstance(), 0},
					{LayoutManager.class, "listeners", LayoutManager.getInstance(), new java.util.Vector()},
					{SoundPlayer.class, "instance", null, null}, {RecentChats.class, "instance", null, null}}) {
				java.lang.reflect.Field field = ((Class) f[0]).getDeclaredField((String) f[1]);
				field.setAccessible(true);
				field.set(f[2], f[3]);
			}
			unnamed.MainCanvas.initialize(canvas);
		}
	}
}
