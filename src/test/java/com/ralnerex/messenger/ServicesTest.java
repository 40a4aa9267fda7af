package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.CheckBox;

/** Jobs 25 (about, help, update check), 28 (tip of the day), 29 (survey on exit), 30 (banners), 31 (usage statistics). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {
	@BeforeClass
	public static void up() throws Exception {
		start();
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
		code(110);
		waitForPanel(25);
		code(111);
		assertTrue("back to the contacts", screen().isContactsTab("contactstree_main"));
		code(14);
		code(45);
		assertTrue("about in the settings", screen().isSettingsPanel("aboutpanel"));
		code(112);
		answer("updatemessage", 6);
		waitForOpened("http://localhost:" + httpPort + "/update");
		code(108);
	}

	@Test
	public void t3BannerFromTheGatewayOpensItsLink() throws Exception {
		assertTrue(screen().isContactsTab("contactstree_main"));
		waitFor("a contact-list banner", new Condition() {
			public boolean holds() {
				return ctl().getLoadingView().getAd(0) != null;
			}
		});
		code(106);
		waitForOpened("http://localhost:" + httpPort + "/ad/");
	}

	@Test
	public void t4QuitOffersTheSurveyAndSendsUsageStatisticsAtSignOut() throws Exception {
		code(14);
		((CheckBox) screen().findSettingsItem("settings_general_main").findChildByName("showdyk")).setChecked(false);
		code(19);
		waitFor("the survey offer from the gateway", new Condition() {
			public boolean holds() {
				return ctl().getSurveyUrl() != null;
			}
		});
		code(3);
		answer("surveyexit", 8);
		waitForOpened("http://localhost:" + httpPort + "/survey");
		waitFor("the usage statistics at the gateway", new Condition() {
			public boolean holds() {
				return gateway.featureLogs.toString().contains("hidedyk=1;");
			}
		});
	}
}
