/*
 * Creates the account carol at the gateway through a Peer and signs in by keys. Because carol has
 * no network accounts, the app must land on panel 2 with the all_accounts_disabled popup active.
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: sign in to the master account, by keys. */
public class SignInTest {
	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
	}

	@Test
	public void signsInAndWithoutAccountsShowsTheAccountsPage() throws Exception {
		new Peer().send("e_action", "ea_create", "e_user", "carol", "e_password", "Secret1", "e_network", "MASTER");
		signInByKeys("carol", "Secret1");
		waitFor("the sign-in", () -> ctl().isOnline());
		assertEquals("carol", ctl().getCurrentUser().getUser());
		waitForPanel(2);
		assertEquals("all_accounts_disabled", screen().getPopups().getActiveId());
	}
}
