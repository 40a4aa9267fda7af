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
import unnamed.UiEvent;

/** Jobs 9 and 10: add an IM network account (signed in), edit, sign in and out, remove. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountsTest {
	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
	}

	static Account acc(String user) {
		return ctl().findSession(user, MessagingNetwork.findByText("MSN"));
	}

	static void waitStatus(final String user, final int status) throws Exception {
		waitFor(user + " in status " + status, () -> acc(user) != null && acc(user).getStatus() == status);
	}

	static void fill(BaseItem form, String user) {
		((DropDown) form.findChildByName("provider")).selectValue(MessagingNetwork.findByText("MSN"));
		((TextInputField) form.findChildByName("username")).setText(user);
		((TextInputField) form.findChildByName("password")).setText("pw");
	}

	static boolean onGateway(String key) throws Exception {
		java.lang.reflect.Field f = gateway.getClass().getDeclaredField("accounts");
		f.setAccessible(true);
		return ((java.util.Hashtable) f.get(gateway)).containsKey(key);
	}

	@Test
	public void b_addsAccountWhenSignedIn() throws Exception {
		signIn("ann", "Secret1");
		code(66);
		fill(screen().findSettingsItem("addaccount_ea"), "ann@msn");
		code(64);
		waitStatus("ann@msn", 2);
		assertTrue(onGateway("MSN:ann@msn"));
		assertEquals(1, ctl().getSessions().size());
		assertEquals(3, screen().findSettingsItem("settings_accounts_main").getChildren().size());
	}

	@Test
	public void c_signsOutEditsSignsInAndRemovesAccount() throws Exception {
		ctl().getEventHandler().handleEvent(new UiEvent(screen(), 2, acc("ann@msn")));
		screen().setFocus(screen().findSettingsItem("edit_presence").findChildByName("signbutton_pres"));
		code(76);
		waitStatus("ann@msn", 0);
		ctl().getEventHandler().handleEvent(new UiEvent(screen(), 2, acc("ann@msn")));
		assertTrue(screen().isSettingsPanel("edit_network"));
		((TextInputField) screen().findSettingsItem("edit_network").findChildByName("username")).setText("ann2@msn");
		code(74);
		waitStatus("ann2@msn", 2);
		assertTrue(onGateway("MSN:ann2@msn"));
		ctl().getEventHandler().handleEvent(new UiEvent(screen(), 2, acc("ann2@msn")));
		screen().setFocus(screen().findSettingsItem("edit_presence").findChildByName("signbutton_pres"));
		code(76);
		waitStatus("ann2@msn", 0);
		code(75);
		waitStatus("ann2@msn", 2);
		code(67);
		answer("remove_account", 8);
		waitFor("the removal", () -> acc("ann2@msn") == null && !onGateway("MSN:ann2@msn"));
	}
}
