/*
 * Runs one signed-in session through help, about, the update check, the tip of the day, a
 * contact-list banner and quitting with the survey. The tests run in name order because each one
 * starts where the previous one left the screens. The setup makes the gateway report an update and
 * signs in with one contact, so the contact list has rows.
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AdBanner;
import unnamed.NodeGroup;

/** Jobs 25 (about, help, update check), 28 (tip of the day), 29 (survey on exit), 30 (banners), 31 (usage statistics). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {
	@BeforeClass
	public static void up() throws Exception {
		start();
		// Set before anything else so that the later update check gets an update and shows its
		// message.
		gateway.updateAvailable = true;
		toWelcome("English");
		withContact("dora", "erin");
	}

	@Test
	public void t1TipOfTheDayShowsAfterSignIn() throws Exception {
		answer("dyk", 6);
	}

	@Test
	public void t2AboutHelpAndUpdateCheck() throws Exception {
		choose(-6, "Help");
		waitForPanel(25);
		softKey(111);
		assertTrue("back to the contacts", screen().isContactsTab("contactstree_main"));
		softKey(14);
		pressOn("about");
		assertTrue("about in the settings", screen().isSettingsPanel("aboutpanel"));
		choose(-6, "Check for update");
		answer("updatemessage", 6);
		waitForOpened("http://localhost:" + httpPort + "/update");
		softKey(102);
		softKey(108);
	}

	@Test
	public void t3BannerInTheContactListOpensItsLink() throws Exception {
		assertTrue(screen().isContactsTab("contactstree_main"));
		waitFor("a contact-list banner", () -> ctl().getLoadingView().getAd(0) != null);
		// Moves the selection at most five rows while looking for the banner, so a missing banner
		// fails the assertion below instead of looping forever.
		for (int i = 0; i < 5 && !(screen().getContactsList().getSelectedItem() instanceof AdBanner); i++) {
			press(-2);
		}
		assertEquals("the ad row", ctl().getLoadingView().getAd(0).getText(), ((AdBanner) screen().getContactsList().getSelectedItem()).getText());
		softKey(106);
		waitForOpened("http://localhost:" + httpPort + "/ad/");
	}

	@Test
	public void t4QuitOffersTheSurveyAndSendsUsageStatisticsAtSignOut() throws Exception {
		press(-1);
		// When the focus is on a group row, these key steps move it, because View profile needs a
		// contact in focus.
		if (screen().getContactsList().getSelectedItem() instanceof NodeGroup) {
			softKey(15);
			press(-2);
		}
		choose(-6, "View profile");
		softKey(27);
		// The survey answer below needs the gateway's survey address, so the test waits for that
		// address before choosing Quit.
		waitFor("the survey offer from the gateway", () -> ctl().getSurveyUrl() != null);
		choose(-6, "Quit");
		answer("surveyexit", 8);
		waitForOpened("http://localhost:" + httpPort + "/survey");
		waitFor("the usage statistics at the gateway", () -> gateway.featureLogs.toString().contains("viewprofile=1;"));
	}
}
