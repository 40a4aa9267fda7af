package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CheckBox;
import unnamed.TextInputField;

/** Jobs 4 (extras), 7, 8: failed and invisible sign-in, reconnect, go offline, minimize, sign out and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
		new Peer().send("e_action", "ea_create", "e_user", "gina", "e_password", "secret1", "e_network", "MASTER");
	}

	private static void signInAs(String password, boolean invisible) {
		screen().switchPanel(10, true);
		((TextInputField) field(10, "username")).setText("gina");
		((TextInputField) field(10, "password")).setText(password);
		((CheckBox) field(10, "silentlogin")).setChecked(invisible);
		code(65);
	}

	@Test
	public void a_wrongPasswordFailsAfterOneLowerCaseRetry() throws Exception {
		signInAs("Wrong1", false);
		answer("servermessage", 6);
		assertEquals(10, screen().getCurrentIndex());
		assertEquals("wrong1", ctl().getCurrentUser().getPassword());
		Thread.sleep(1000); // the user reads the message before trying again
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
		answer("reconnecting", 6);
		other.waitForEvent("19", null, null);
		answer("all_accounts_disabled", 6);
		answer("dyk", 6);
		assertFalse(screen().isDisconnected());
	}

	@Test
	public void d_stayingOfflineKeepsTheOtherSession() throws Exception {
		Peer other = new Peer();
		other.send("e_action", "ea_login", "e_user", "gina", "e_password", "secret1", "e_network", "MASTER");
		answer("connectionlost", 7);
		assertFalse(screen().isDisconnected());
		assertEquals("OK", other.send("e_action", "ea_get_profile", "e_network", "MASTER").get("e_result"));
	}

	@Test
	public void z_minimizeThenSignOutReportsToTheGatewayAndExits() throws Exception {
		signInAs("secret1", false);
		answer("all_accounts_disabled", 6);
		answer("dyk", 6);
		code(57); // minimize: counted, and the count reaches the gateway at sign-out
		final MessengerController c = ctl();
		code(3);
		waitFor("the sign-out question", new Condition() {
			public boolean holds() {
				return screen().getPopups().getActiveId().endsWith("exit");
			}
		});
		code(8);
		waitFor("the exit", new Condition() {
			public boolean holds() {
				return c.isExitRequested();
			}
		});
		assertTrue(gateway.featureLogs.toString(), gateway.featureLogs.contains("gina: minimize=1;"));
	}
}
