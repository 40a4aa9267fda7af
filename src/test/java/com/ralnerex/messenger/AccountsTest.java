/*
 * Exercises IM network accounts by keys, with the methods run in name order on one shared app. b
 * signs ann in and adds ann@msn. c signs that account out, renames it, signs it in and out again,
 * and removes it. d feeds raw gateway events to the dispatcher. Accounts are looked up in the
 * controller, and their presence on the gateway is checked through its private accounts table.
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Account;
import unnamed.BaseItem;
import unnamed.DropDown;
import unnamed.TextInputField;

/** Jobs 9 and 10 by keys: add an IM network account (signed in), edit, sign in and out, remove. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsTest {
	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
	}

	/**
	 * Null until the controller holds a session for user on the network found by the text "MSN".
	 */
	static Account acc(String user) {
		return ctl().findSession(user, MessagingNetwork.findByText("MSN"));
	}

	static void waitStatus(final String user, final int status) throws Exception {
		// The null check comes first because the account may not exist yet during the wait.
		waitFor(user + " in status " + status, () -> acc(user) != null && acc(user).getStatus() == status);
	}

	static void fill(BaseItem form, String user) {
		((DropDown) form.findChildByName("provider")).selectValue(MessagingNetwork.findByText("MSN"));
		((TextInputField) form.findChildByName("username")).setText(user);
		((TextInputField) form.findChildByName("password")).setText("pw");
	}

	/**
	 * Gateway keys join network and user with a colon, as in b and c.
	 */
	static boolean onGateway(String key) throws Exception {
		java.lang.reflect.Field f = gateway.getClass().getDeclaredField("accounts");
		f.setAccessible(true);
		return ((java.util.Hashtable) f.get(gateway)).containsKey(key);
	}

	/** Opens the account's page from the accounts list: its row, then fire. */
	static void open(String user) throws Exception {
		// Presses Down at most six times until the user's row has the focus; if it never gets
		// there, assertSame fails.
		for (int i = 0; i < 6 && acc(user) != screen().getAccountsPanel().getFocusedSession(); i++) {
			press(-2);
		}
		assertSame(acc(user), screen().getAccountsPanel().getFocusedSession());
		press(-5);
	}

	@Test
	public void b_addsAccountWhenSignedIn() throws Exception {
		signIn("ann", "Secret1");
		answer("all_accounts_disabled", 6);
		answer("dyk", 6);
		pressOn("add_acc");
		fill(screen().findSettingsItem("addaccount_ea"), "ann@msn");
		softKey(64);
		waitStatus("ann@msn", 2);
		assertTrue(onGateway("MSN:ann@msn"));
		// After the add there is exactly one session, and the accounts settings item holds three
		// children.
		assertEquals(1, ctl().getSessions().size());
		assertEquals(3, screen().findSettingsItem("settings_accounts_main").getChildren().size());
	}

	@Test
	public void c_signsOutEditsSignsInAndRemovesAccount() throws Exception {
		open("ann@msn");
		pressOn("signbutton_pres");
		waitStatus("ann@msn", 0);
		// Firing on a signed-out account's row opens the edit_network page; saving a new name
		// there with soft key 74 signs the account in under that name.
		open("ann@msn");
		assertTrue(screen().isSettingsPanel("edit_network"));
		((TextInputField) screen().findSettingsItem("edit_network").findChildByName("username")).setText("ann2@msn");
		softKey(74);
		waitStatus("ann2@msn", 2);
		assertTrue(onGateway("MSN:ann2@msn"));
		open("ann2@msn");
		pressOn("signbutton_pres");
		waitStatus("ann2@msn", 0);
		open("ann2@msn");
		pressOn("signbutton_net");
		waitStatus("ann2@msn", 2);
		open("ann2@msn");
		pressOn("deletebutton_pres");
		// The pop-up is answered with code 8, and the wait passes only when both the app and the
		// gateway have dropped the account.
		answer("remove_account", 8);
		waitFor("the removal", () -> acc("ann2@msn") == null && !onGateway("MSN:ann2@msn"));
	}

	@Test
	public void d_anAccountWithoutARowTakesItsDisplayName() throws Exception {
		// an account nicknamed like the Facebook network gets no row in the accounts list
		EventDispatcher ev = ctl().getCommandHandler();
		// Event 1 on MASTER adds the account without signing it in; event 2 then sets its status
		// and display name.
		ev.handleEvent(1, "MASTER", "", request(new String[] {"user", "fb@msn", "service", "MSN", "nick", "Facebook", "signin", "false"}));
		ev.handleEvent(2, "MSN", "hf", request(new String[] {"user", "fb@msn", "status", "1", "displayname", "Fay"}));
		assertEquals("Fay", acc("fb@msn").getDisplayNameRaw());
	}
}
