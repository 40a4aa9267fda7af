package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: sign in to the master account. */
public class SignInTest {
	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
	}

	@Test
	public void signsInAndWithoutAccountsShowsTheAccountsPage() throws Exception {
		signIn("carol", "Secret1");
		assertEquals("carol", ctl().getCurrentUser().getUser());
		waitForPanel(2);
		assertEquals("all_accounts_disabled", screen().getPopups().getActiveId());
	}
}
