/*
 * Checks what the app keeps in its record stores. Sorting settings and the signed-in user survive
 * a normal restart but are reset by a restart as a new build. Recent chats keep only the five
 * latest and reload in the same order. The tests run in name order, so a_ signs in rita before b_
 * restarts and expects her name in the sign-in panel.
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.ChatEntry;

/** Settings and the signed-in user kept in RMS across a restart and wiped for a new build; recent chats (5 kept, saved and loaded). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsRulesTest {
	@Test
	public void b_settingsSurviveARestartAndAreWipedForANewBuild() throws Exception {
		// Sort by 1, show by 2 and hide offline are read back after the restart, which shows they
		// went through storage.
		ctl().getSettings().setSorting(1, 2, true);
		ctl().getSettings().saveSettings();
		restart(false);
		Settings s = ctl().getSettings();
		assertEquals(1, s.getSortBy());
		assertEquals(2, s.getShowBy());
		assertTrue(s.isHideOffline());
		waitForPanel(10);
		// the language chosen again from the sign-in panel's Options; the panel comes back filled
		unnamed.PanelHolder signInPanel = screen().getPanel(10);
		choose(-6, "Language");
		waitForPanel(7);
		softKey(51);
		answer("confirmlanguage", 6);
		waitFor("the rebuilt sign-in panel", () -> screen().getPanel(10) != signInPanel && screen().getCurrentIndex() == 10);
		assertEquals("rita", ((unnamed.TextInputField) field(10, "username")).getText());
		int build = s.getBuild();
		// A restart as a new build keeps the stored build number but resets sorting and
		// hide-offline to their defaults and brings back the language panel.
		restart(true);
		assertEquals(build, ctl().getSettings().getBuild());
		assertEquals(0, ctl().getSettings().getSortBy());
		assertFalse(ctl().getSettings().isHideOffline());
		waitForPanel(7);
	}

	private static String recent() {
		Vector items = RecentChats.getInstance().getChats().getAllItems();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++) {
			sb.append(((ChatEntry) items.elementAt(i)).getId()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void a_recentChatsKeepTheFiveLatestAndComeBackAfterSaving() throws Exception {
		toWelcome("English");
		signIn("rita", "Secret1");
		EventDispatcher ev = ctl().getCommandHandler();
		ev.handleEvent(1, "MASTER", "", request(new String[] {"user", "me@r", "service", "MSN", "signin", "false"}));
		ev.handleEvent(2, "MSN", "hr", request(new String[] {"user", "me@r", "status", "2"}));
		for (int i = 1; i <= 7; i++) {
			ev.handleEvent(5, "MSN", "hr", request(new String[] {"id", "c" + i}));
		}
		for (int i = 1; i <= 7; i++) {
			ev.handleEvent(8, "MSN", "hr", request(new String[] {"from", "c" + i, "text", "hi"}));
			// The short sleep gives each message a distinct time, so the order from c7 down to c3
			// is well defined.
			Thread.sleep(5);
		}
		assertEquals("c7 c6 c5 c4 c3", recent());
		RecentChats.getInstance().saveRecentChats(ctl().getCurrentUser());
		// Clearing the singleton makes loadRecentChats fill a fresh instance from storage and not
		// from memory.
		Field single = RecentChats.class.getDeclaredField("instance");
		single.setAccessible(true);
		single.set(null, null);
		RecentChats.getInstance().loadRecentChats(ctl().getCurrentUser());
		// Sending events 6 and 5 again for every contact must not change the reloaded order.
		for (int i = 1; i <= 7; i++) {
			ev.handleEvent(6, "MSN", "hr", request(new String[] {"id", "c" + i}));
			ev.handleEvent(5, "MSN", "hr", request(new String[] {"id", "c" + i}));
		}
		assertEquals("c7 c6 c5 c4 c3", recent());
	}
}
