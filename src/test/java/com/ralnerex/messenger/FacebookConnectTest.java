/*
 * Adds a Facebook account from the settings. The test walks to the accounts panel by keys and
 * picks Facebook in the add-account drop-down. It then fills the sign-in form and waits until the
 * account is signed in and listed.
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Account;
import unnamed.BaseItem;
import unnamed.DropDown;
import unnamed.SelectionMenu;
import unnamed.TextItem;

/** Job 27: add a Facebook account through its web sign-in. */
public class FacebookConnectTest {
	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
		signIn("hal", "pw");
		answer("all_accounts_disabled", 6);
		answer("dyk", 6);
	}

	@Test
	public void signsInOnTheFacebookPageAndTheAccountIsAdded() throws Exception {
		for (int i = 0; i < 4 && !screen().isSettingsPanel("settings_accounts_main"); i++) {
			press(-3);
		}
		pressOn("add_acc");
		SelectionMenu providers = ((DropDown) screen().getFocusedItem()).getOptionList();
		press(-5);
		// Moves down until the selected option ends with "Facebook", giving up after as many
		// presses as there are options.
		for (int i = 0; i < providers.getChildren().size() && !((TextItem) providers.getChildren().elementAt(providers.getSelected())).getText().endsWith("Facebook"); i++) {
			press(-2);
		}
		press(-5);
		pressOn("fbconnect_btn");
		assertTrue(screen().isSettingsPanel("fbconnect_settings_panel"));
		final BaseItem page = screen().findSettingsItem("fbconnect_settings_panel");
		// The email field can appear after the panel, so the test waits for it before pressing on
		// it.
		waitFor("the Facebook sign-in form", () -> page.findChildByName("email") != null);
		pressOn("email");
		typeInTextBox("hal@fb");
		pressOn("pass");
		typeInTextBox("secret");
		pressOn("login");
		waitFor("the Facebook account in the account list", () -> {
			Account a = ctl().findSession("hal@fb", MessagingNetwork.facebookConnectNetwork);
			return a != null && a.getStatus() == 2 && screen().isSettingsPanel("settings_accounts_main");
		});
	}
}
