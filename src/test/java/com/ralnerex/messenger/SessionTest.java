package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CheckBox;

/** Jobs 4 (extras), 7, 8 by keys: failed and invisible sign-in, reconnect, go offline, minimize, sign out and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
		new Peer().send("e_action", "ea_create", "e_user", "gina", "e_password", "secret1", "e_network", "MASTER");
	}

	private static void signInAs(String password, boolean invisible) throws Exception {
		toSignIn();
		if (((CheckBox) field(10, "silentlogin")).isChecked() != invisible) {
			pressOn("silentlogin");
			if (invisible) {
				answer("silent_warning", 6);
			}
		}
		signInByKeys("gina", password);
	}

	@Test
	public void a_wrongPasswordFailsAfterOneLowerCaseRetry() throws Exception {
		signInAs("Wrong1", false);
		answer("servermessage", 6);
		assertEquals(10, screen().getCurrentIndex());
		assertEquals("wrong1", ctl().getCurrentUser().getPassword());
	}

	@Test
	public void b_invisibleSignInWithCapitalisedPasswordReachesTheGateway() throws Exception {
		signInAs("Secret1", true);
		answer("all_accounts_disabled", 6);
		answer("dyk", 6);
		assertEquals(2, screen().getCurrentIndex());
		// the gateway's profile answer carries the status it got with the sign-in
		assertSame(PresenceStatus.INVISIBLE, ctl().getCurrentUser().getPresence());
	}

	@Test
	public void c_sessionEndedElsewhereThenReconnects() throws Exception {
		Peer other = new Peer();
		other.send("e_action", "ea_login", "e_user", "gina", "e_password", "secret1", "e_network", "MASTER");
		answer("connectionlost", 6);
		assertTrue(screen().isDisconnected());
		waitFor("the reconnect view", new Condition() {
			public boolean holds() {
				return "reconnecting".equals(screen().getPopups().getActiveId());
			}
		});
		Thread.sleep(10000); // untouched, the bar runs out after 20 s and the app signs in again
		other.waitForEvent("19", null, null);
		answer("all_accounts_disabled", 6);
		answer("dyk", 6);
		assertFalse(screen().isDisconnected());
	}

	@Test
	public void d_stayingOfflineKeepsTheOtherSessionUntilANewStatus() throws Exception {
		Peer other = new Peer();
		other.send("e_action", "ea_login", "e_user", "gina", "e_password", "secret1", "e_network", "MASTER");
		answer("connectionlost", 7);
		assertFalse(screen().isDisconnected());
		assertSame(PresenceStatus.OFFLINE, ctl().getCurrentUser().getPresence()); // the header's own status
		assertEquals("OK", other.send("e_action", "ea_get_profile", "e_network", "MASTER").get("e_result"));
		// still in the settings: OK keeps the status that their Status tab shows (Online), which signs in again
		softKey(19);
		other.waitForEvent("19", null, null);
		answer("all_accounts_disabled", 6); // gina has no network account: once as the settings close, once signed in
		answer("all_accounts_disabled", 6);
		answer("dyk", 6);
	}

	@Test
	public void z_minimizeThenSignOutReportsToTheGatewayAndExits() throws Exception {
		// the user starts again at the sign-in panel; the contact list's options need a contact in focus
		withContact("hugo", "ivy");
		answer("dyk", 6);
		choose(-6, "Minimize"); // counted, and the count reaches the gateway at sign-out
		final MessengerController c = ctl();
		choose(-6, "Quit");
		waitFor("the sign-out question", new Condition() {
			public boolean holds() {
				return screen().getPopups().getActiveId().endsWith("exit");
			}
		});
		softKey(8);
		waitFor("the exit", new Condition() {
			public boolean holds() {
				return c.isExitRequested();
			}
		});
		assertTrue(gateway.featureLogs.toString(), gateway.featureLogs.contains("hugo: minimize=1;"));
	}
}
