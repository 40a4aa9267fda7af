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
import unnamed.TextInputField;
import unnamed.TextItem;
import unnamed.UiEvent;

/** Jobs 2, 3, 5, 6 and quit (7): the German UI language, sign-up, forgot password, editing the master account. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountFlowTest {
	@BeforeClass
	public static void up() throws Exception {
		toWelcome("Deutsch");
	}

	private static void type(int panel, String name, String text) {
		((TextInputField) field(panel, name)).setText(text);
	}

	private static void edit(String name, String text) {
		((TextInputField) screen().findSettingsItem("edit_ralnerex").findChildByName(name)).setText(text);
	}

	@Test
	public void a_downloadedLanguageChangesTheTexts() throws Exception {
		assertEquals("Willkommen! Melde dich an oder erstelle ein neues Konto.",
				((TextItem) field(24, "welcome")).getText());
	}

	@Test
	public void b_forgotPasswordChecksTheNameLengthAndAsksTheGateway() throws Exception {
		screen().switchPanel(10, true);
		code(86);
		waitForPanel(14);
		type(14, "username", "abcd");
		code(109);
		assertEquals("", screen().getPopups().getActiveId());
		assertEquals(14, screen().getCurrentIndex());
		new Peer().send("e_action", "ea_create", "e_user", "forgetful", "e_password", "pw", "e_email", "f@x.de",
				"e_network", "MASTER");
		PrintStream out = System.out;
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			code(6);
			type(14, "username", " forgetful ");
			code(109);
			assertEquals("ea_forgot_go", screen().getPopups().getActiveId());
			waitFor("the gateway to mail the password", new Condition() {
				public boolean holds() {
					return log.toString().contains("password of forgetful sent to f@x.de");
				}
			});
		} finally {
			System.setOut(out);
		}
		code(6);
		waitForPanel(10);
	}

	@Test
	public void c_signUpChecksTheNameThenCreatesTheAccount() throws Exception {
		new Peer().send("e_action", "ea_create", "e_user", "taken", "e_password", "pw", "e_network", "MASTER");
		screen().switchPanel(24, true);
		code(62);
		waitForPanel(9);
		type(9, "username", "taken");
		screen().setFocus(field(9, "username"));
		screen().setFocus(field(9, "password"));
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
		((CheckBox) field(9, "newsletter")).setChecked(true);
		code(58);
		waitForPanel(11);
		waitForPanel(2);
		assertEquals("dora", ctl().getCurrentUser().getUser());
		Hashtable h = new Peer().send("e_action", "ea_availability", "e_user", "dora", "e_network", "MASTER");
		assertEquals("no", h.get("e_available"));
	}

	@Test
	public void d_editMasterAccountReachesTheGateway() throws Exception {
		answer("all_accounts_disabled", 6);
		answer("dyk", 6);
		ctl().getEventHandler().handleEvent(new UiEvent(screen(), 2, ctl().getCurrentUser()));
		edit("email", "bad");
		edit("password", "New1");
		edit("password2", "New2");
		code(116);
		assertEquals("invalidentry", screen().getPopups().getActiveId());
		code(6);
		edit("email", "dora@new.de");
		edit("password2", "New1");
		((CheckBox) screen().findSettingsItem("edit_ralnerex").findChildByName("newsletter")).setChecked(false);
		code(116);
		final Peer p = new Peer();
		waitFor("the new password", new Condition() {
			public boolean holds() throws Exception {
				return "OK".equals(p.send("e_action", "ea_login", "e_user", "dora", "e_password", "New1",
						"e_network", "MASTER").get("e_result"));
			}
		});
		p.send("e_action", "ea_get_profile", "e_network", "MASTER");
		Hashtable profile = p.waitForEvent("16", null, null);
		assertEquals("dora@new.de", profile.get("email"));
		assertEquals("false", profile.get("newsletter"));
	}


	/** Job 7, quit: it ends the app, so it comes last. */
	@Test
	public void z_quitAsksFirstThenEnds() throws Exception {
		MessengerController c = ctl();
		code(54);
		answer("terminate", 9);
		assertFalse(c.isExitRequested());
		code(54);
		answer("terminate", 8);
		assertTrue(c.isExitRequested());
	}
}
