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
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad.getPath(), "com.ralnerex.messenger.AppMIDlet"});
		waitFor("the app to start", new Condition() {
			public boolean holds() {
				return MessengerController.isInstanceCreated() && screen() != null;
			}
		});
		started = true;
	}

	/** From the first run to the welcome screen: soft keys learnt, the language chosen and installed. */
	public static void toWelcome(String language) throws Exception {
		start();
		waitForPanel(21);
		code(107);
		waitForPanel(22);
		screen().passKeyToParent(-6, 0);
		waitForPanel(23);
		screen().passKeyToParent(-7, 0);
		waitForPanel(7);
		((DropDown) field(7, "language")).selectByText(language);
		code(51);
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

	public static Widget field(int panel, String name) {
		return screen().getPanel(panel).getRoot().findChildByName(name);
	}

	/** Answers the pop-up with the id once it shows, as its soft key does. */
	public static void answer(final String alertId, int code) throws Exception {
		waitFor("alert " + alertId, new Condition() {
			public boolean holds() {
				return alertId.equals(screen().getPopups().getActiveId());
			}
		});
		code(code);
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
}
