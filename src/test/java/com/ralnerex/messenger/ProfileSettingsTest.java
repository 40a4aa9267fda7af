package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseItem;
import unnamed.CheckBox;
import unnamed.DropDown;
import unnamed.LevelSelector;

/** Jobs 23 and 24: own status, status message and nickname; general settings kept in RMS. */
public class ProfileSettingsTest {
	static Peer bob;

	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
		bob = withContact("alice", "bob");
		answer("dyk", 6);
	}

	@Test
	public void statusMessageAndNicknameReachThePeer() throws Exception {
		screen().setSettingsTab("settings_ea", "settings_ea_main");
		BaseItem form = screen().findSettingsItem("settings_ea_main");
		((DropDown) form.findChildByName("status")).selectByText("Away");
		form.findChildByName("custom").passKeyToParent(-5, 8);
		typeInTextBox("at lunch");
		form.findChildByName("nick").passKeyToParent(-5, 8);
		typeInTextBox("Ally");
		code(19);
		assertEquals("at lunch", bob.waitForEvent("7", "status", "AWY").get("msg"));
		bob.waitForEvent("7", "name", "Ally");
		assertEquals(PresenceStatus.AWAY, ctl().getCurrentUser().getPresence());
	}

	@Test
	public void generalSettingsAreStoredAndReadBack() throws Exception {
		code(14);
		BaseItem form = screen().findSettingsItem("settings_general_main");
		Settings s = ctl().getSettings();
		boolean hide = !s.isHideOffline(), direct = !s.isDirectTextInput(), spim = !s.isBlockSpim();
		boolean recent = !s.isShowRecentChats(), tips = !s.isShowTips();
		((CheckBox) form.findChildByName("hideoffline")).setChecked(hide);
		((DropDown) form.findChildByName("sortby")).selectIndex(1);
		((DropDown) form.findChildByName("showby")).selectIndex(2);
		((DropDown) form.findChildByName("customColor")).selectIndex(3);
		((CheckBox) form.findChildByName("directTextInput")).setChecked(direct);
		((LevelSelector) form.findChildByName("sound")).setValue(7);
		((CheckBox) form.findChildByName("blockSpimMsgs")).setChecked(spim);
		((CheckBox) form.findChildByName("showrecentchats")).setChecked(recent);
		((CheckBox) form.findChildByName("showdyk")).setChecked(tips);
		code(19);
		waitForPanel(0);
		// a restart would make a new Settings from the RMS: load() reads the stored record again
		s.load();
		assertEquals(hide, s.isHideOffline());
		assertEquals(1, s.getSortBy());
		assertEquals(2, s.getShowBy());
		assertEquals(3, s.getColorScheme());
		assertEquals(direct, s.isDirectTextInput());
		assertEquals(7, s.getVolume());
		assertEquals(spim, s.isBlockSpim());
		assertEquals(recent, s.isShowRecentChats());
		assertEquals(tips, s.isShowTips());
		code(14);
		assertEquals(3, ((DropDown) form.findChildByName("customColor")).getOptionList().getSelected());
	}
}
