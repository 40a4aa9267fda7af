package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Account;
import unnamed.BaseItem;
import unnamed.FormManager;
import unnamed.TextInputField;
import unnamed.UiEvent;
import unnamed.Widget;

/** Job 27: add a Facebook account through its web sign-in. */
public class FacebookConnectTest {
	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
		signIn("hal", "pw");
	}

	static void press(Widget w) {
		w.getParent().dispatchEvent(new UiEvent(w, 1, null));
	}

	@Test
	public void signsInOnTheFacebookPageAndTheAccountIsAdded() throws Exception {
		code(66);
		press(screen().findSettingsItem("addaccount_ea").findChildByName("fbconnect_btn"));
		assertTrue(screen().isSettingsPanel("fbconnect_settings_panel"));
		final BaseItem page = screen().findSettingsItem("fbconnect_settings_panel");
		waitFor("the Facebook sign-in form", new Condition() {
			public boolean holds() {
				return page.findChildByName("email") != null;
			}
		});
		TextInputField email = (TextInputField) page.findChildByName("email");
		email.setText("hal@fb");
		FormManager.getInstance().handleEvent(new UiEvent(email, 1, null));
		TextInputField pass = (TextInputField) page.findChildByName("pass");
		pass.setText("secret");
		FormManager.getInstance().handleEvent(new UiEvent(pass, 1, null));
		FormManager.getInstance().handleEvent(new UiEvent(page.findChildByName("login"), 1, null));
		waitFor("the Facebook account in the account list", new Condition() {
			public boolean holds() {
				Account a = ctl().findSession("hal@fb", MessagingNetwork.facebookConnectNetwork);
				return a != null && a.getStatus() == 2 && screen().isSettingsPanel("settings_accounts_main");
			}
		});
	}
}
