/*
 * Drives the running app by key presses and soft-key codes, with the German texts that toWelcome
 * installs. The test methods run in name order and share one app, so each starts where the
 * previous one stopped: b returns to panel 10, c signs dora in, d edits dora's account, and e
 * restarts the app and signs in with dora's new password. Peer talks straight to the gateway to
 * create accounts or check results, and waitFor polls each condition for up to 20 seconds.
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CheckBox;
import unnamed.DropDown;
import unnamed.TextInputField;
import unnamed.TextItem;

/** Jobs 2, 3, 5, 6 and quit (7), by keys: the German UI language, sign-up, forgot password, editing the master account. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountFlowTest {
	@BeforeClass
	public static void up() throws Exception {
		toWelcome("Deutsch");
	}

	/**
	 * Fills the field with setText instead of keys; a named widget that is not a TextInputField
	 * throws ClassCastException.
	 */
	private static void type(int panel, String name, String text) {
		((TextInputField) field(panel, name)).setText(text);
	}

	/**
	 * Like type, but the field is looked up under the settings item edit_ralnerex rather than
	 * under a panel.
	 */
	private static void edit(String name, String text) {
		((TextInputField) screen().findSettingsItem("edit_ralnerex").findChildByName(name)).setText(text);
	}

	/**
	 * Resolves a %KEY% token in the installed language, so menu items are matched by their
	 * translated wording.
	 */
	private static String text(String key) {
		return LayoutManager.getInstance().getText(key);
	}

	@Test
	public void a_downloadedLanguageChangesTheTexts() throws Exception {
		assertEquals("Willkommen! Melde dich an oder erstelle ein neues Konto.",
				((TextItem) field(24, "welcome")).getText());
	}

	@Test
	public void b_forgotPasswordChecksTheNameLengthAndAsksTheGateway() throws Exception {
		pressOn("login_btn");
		waitForPanel(10);
		// Opens the left soft-key menu (-6) and picks the item whose text ends with the translated
		// forgot-password wording.
		choose(-6, text("%TXT_FORGOTPW%"));
		waitForPanel(14);
		// A four-letter name is typed first; the test expects an alert and expects to stay on
		// panel 14.
		type(14, "username", "abcd");
		softKey(109);
		waitFor("the name length alert", () -> screen().getPopups().isActive());
		softKey(6);
		assertEquals(14, screen().getCurrentIndex());
		// forgetful is created with an e-mail address so that the forgot request has somewhere to
		// send the password.
		new Peer().send("e_action", "ea_create", "e_user", "forgetful", "e_password", "pw", "e_email", "f@x.de",
				"e_network", "MASTER");
		PrintStream out = System.out;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The gateway reports the mailed password only on System.out, so output goes to a buffer;
		// the finally block restores it even if the wait times out.
		System.setOut(new PrintStream(log, true));
		try {
			// The name is padded with spaces, but the expected log line names forgetful without
			// them.
			type(14, "username", " forgetful ");
			softKey(109);
			answer("ea_forgot_go", 6);
			waitFor("the gateway to mail the password", new Condition() {
				public boolean holds() {
					return log.toString().contains("password of forgetful sent to f@x.de");
				}
			});
		} finally {
			System.setOut(out);
		}
		waitForPanel(10);
	}

	/** Job 7, quit before signing in: the user is asked first, and No keeps the app. */
	@Test
	public void bb_quitAsksFirst() throws Exception {
		// Quit from the same menu; answering exit with code 9 must leave the app running and on
		// panel 10.
		choose(-6, text("%TXT_QUIT%"));
		answer("exit", 9);
		assertFalse(ctl().isExitRequested());
		assertEquals(10, screen().getCurrentIndex());
	}

	@Test
	public void c_signUpChecksTheNameThenCreatesTheAccount() throws Exception {
		// taken is made on the gateway first, so the sign-up name check has a name it must refuse.
		new Peer().send("e_action", "ea_create", "e_user", "taken", "e_password", "pw", "e_network", "MASTER");
		choose(-6, text("%TXT_EA_SIGNUP%"));
		waitForPanel(9);
		type(9, "username", "taken");
		press(-2);
		// Down leaves the name field, and the test then waits for the field's position to become
		// 1.
		waitFor("the name check", new Condition() {
			public boolean holds() {
				return ((TextInputField) field(9, "username")).getPosition() == 1;
			}
		});
		type(9, "username", "dora");
		type(9, "password", "Secret1");
		type(9, "password2", "Secret1");
		type(9, "email", "dora@example.com");
		type(9, "age", "30");
		pressOn("newsletter");
		assertTrue(((CheckBox) field(9, "newsletter")).isChecked());
		pressOn("gobtn");
		// Panel 2 and the current user dora show the account was created and signed in; the
		// gateway then reports the name as unavailable.
		waitForPanel(2);
		assertEquals("dora", ctl().getCurrentUser().getUser());
		Hashtable h = new Peer().send("e_action", "ea_availability", "e_user", "dora", "e_network", "MASTER");
		assertEquals("no", h.get("e_available"));
	}

	@Test
	public void d_editMasterAccountReachesTheGateway() throws Exception {
		answer("all_accounts_disabled", 6);
		answer("dyk", 6);
		pressOn("ea");
		edit("email", "bad");
		edit("password", "New1");
		edit("password2", "New2");
		softKey(116);
		// A bad e-mail and mismatched passwords make soft key 116 raise the invalidentry pop-up.
		answer("invalidentry", 6);
		edit("email", "dora@new.de");
		edit("password2", "New1");
		pressOn("newsletter");
		softKey(116);
		final Peer p = new Peer();
		// Saving does not finish at once, so a Peer keeps signing in with New1 until the gateway
		// answers OK.
		waitFor("the new password", new Condition() {
			public boolean holds() throws Exception {
				return "OK".equals(p.send("e_action", "ea_login", "e_user", "dora", "e_password", "New1",
						"e_network", "MASTER").get("e_result"));
			}
		});
		p.send("e_action", "ea_get_profile", "e_network", "MASTER");
		Hashtable profile = p.waitForEvent("16", null, null);
		assertEquals("dora@new.de", profile.get("email"));
		// newsletter was checked at sign-up, so the press in this test turns it off.
		assertEquals("false", profile.get("newsletter"));
	}

	/** Job 2 after the first sign-in: a language downloaded later is told to the gateway at the next sign-in. */
	@Test
	public void e_laterLanguageReachesTheGateway() throws Exception {
		// restart(false) keeps the stored data, so the app comes back to panel 10.
		restart(false);
		waitForPanel(10);
		choose(-6, text("%TXT_LANGUAGE%"));
		waitForPanel(7);
		chooseOption((DropDown) field(7, "language"), "English");
		softKey(51);
		answer("confirmlanguage", 6);
		signInByKeys("dora", "New1");
		// The gateway's private masters table and each master's profile field are read by
		// reflection, and the profile is polled until the sign-in has sent lang=en-GB.
		java.lang.reflect.Field f = gateway.getClass().getDeclaredField("masters");
		f.setAccessible(true);
		final Object dora = ((Hashtable) f.get(gateway)).get("dora");
		final java.lang.reflect.Field profile = dora.getClass().getDeclaredField("profile");
		profile.setAccessible(true);
		waitFor("lang=en-GB on the gateway", () -> "lang=en-GB".equals(profile.get(dora)));
	}
}
