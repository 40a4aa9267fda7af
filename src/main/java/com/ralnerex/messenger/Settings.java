/*
 * The user's settings (contact-list sorting and grouping, sound, colours, soft keys, language, phone id,
 * quicktexts, ...), kept in the RMS through a SettingsStore so they survive a restart.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AccountNameEditor;
import unnamed.BaseItem;
import unnamed.PanelHolder;
import unnamed.SettingsStore;
import unnamed.TabBar;

public final class Settings {
	private static final int QUICKTEXT_COUNT = 10;

	private final MessengerController controller;
	private final PanelHolder[] panels;
	private SettingsStore store;

	public Settings(final MessengerController controller, final PanelHolder[] panels) {
		this.controller = controller;
		this.panels = panels;
	}

	public final void load() {
		this.store = new SettingsStore("settings");
		this.loadQuicktexts();
		// at the start, the master user of the last sign-in; the password only when it was to be remembered
		final Hashtable u = this.store.getTable("user");
		if (u != null && this.controller.getCurrentUser() == null) {
			final User user = new User((String) u.get("name"), (String) u.get("password"));
			user.setSilentLogin("1".equals(u.get("silent")));
			user.setRemember("1".equals(u.get("remember")));
			this.controller.setCurrentUser(user);
		}
	}

	// Drops every stored value; called after the record stores were wiped
	public final void reset() {
		this.store = new SettingsStore("settings");
		this.store.setInt("build", Integer.parseInt(LayoutManager.getInstance().getSetting("build")));
		this.loadQuicktexts();
	}

	public final void saveSettings() {
		final User user = this.controller.getCurrentUser();
		if (user != null) {
			final Hashtable u = new Hashtable();
			u.put("name", user.getUser());
			u.put("password", user.isRemember() ? user.getPassword() : "");
			u.put("silent", user.isSilentLogin() ? "1" : "0");
			u.put("remember", user.isRemember() ? "1" : "0");
			this.store.setTable("user", u);
		}
		this.store.save();
	}

	// Fills the quicktexts view with one editor per stored text
	private void loadQuicktexts() {
		final BaseItem view = (BaseItem) ((TabBar) this.panels[0].getRoot()).findItem("quicktexts");
		view.removeAllChildren();
		final Hashtable texts = this.store.getTable("quicktexts");
		final LayoutManager layout = LayoutManager.getInstance();
		for (int i = 0; i < QUICKTEXT_COUNT; ++i) {
			final String text = texts != null && texts.get("q" + i) != null ? (String) texts.get("q" + i) : layout.getText("%TXT_QT_EMPTY%");
			view.addChild(new AccountNameEditor("q" + i, i, layout.getText("%TXT_INSERT_QUICKTEXT%"), text,
					this.controller.getEventHandler(), MessagingNetwork.unknownNetwork));
		}
	}

	public final void saveQuicktext(final int index, final String text) {
		Hashtable texts = this.store.getTable("quicktexts");
		if (texts == null) {
			texts = new Hashtable();
			this.store.setTable("quicktexts", texts);
		}
		texts.put("q" + index, text);
		this.store.save();
	}

	public final int getSortBy() {
		return this.store.getInt("sortby", 0);
	}

	public final int getShowBy() {
		return this.store.getInt("showby", 0);
	}

	public final boolean isHideOffline() {
		return this.store.getInt("hideoffline", 0) == 1;
	}

	public final void setSorting(final int sortBy, final int showBy, final boolean hideOffline) {
		this.store.setInt("sortby", sortBy);
		this.store.setInt("showby", showBy);
		this.store.setInt("hideoffline", hideOffline ? 1 : 0);
	}

	public final boolean isDirectTextInput() {
		return this.store.getInt("directinput", 0) == 1;
	}

	public final void setDirectTextInput(final boolean on) {
		this.store.setInt("directinput", on ? 1 : 0);
	}

	// sound level 0..10
	public final int getVolume() {
		return this.store.getInt("volume", 5);
	}

	public final void setVolume(final int volume) {
		this.store.setInt("volume", volume);
	}

	// on by default where the phone can vibrate: a phone without vibration keeps it off untouched
	public final boolean isVibrationEnabled() {
		return this.store.getInt("vibration", SoundPlayer.getInstance().isVibrateSupported() ? 1 : 0) == 1;
	}

	public final void setVibration(final boolean on) {
		this.store.setInt("vibration", on ? 1 : 0);
	}

	public final int getColorScheme() {
		return this.store.getInt("colorscheme", 0);
	}

	public final void setColorScheme(final int scheme) {
		this.store.setInt("colorscheme", scheme);
	}

	public final boolean isShowTips() {
		return this.store.getInt("tips", 1) == 1;
	}

	public final void setShowTips(final boolean on) {
		this.store.setInt("tips", on ? 1 : 0);
	}

	public final boolean isShowRecentChats() {
		return this.store.getInt("recentchats", 1) == 1;
	}

	public final void setShowRecentChats(final boolean on) {
		this.store.setInt("recentchats", on ? 1 : 0);
	}

	public final void setBlockSpim(final boolean on) {
		this.store.setInt("blockspim", on ? 1 : 0);
	}

	// messages to offline contacts, where their network keeps them
	public final boolean isOfflineMessagingEnabled() {
		return this.store.getInt("offlinemessaging", 1) == 1;
	}

	public final boolean isBlockSpim() {
		return this.store.getInt("blockspim", 0) == 1;
	}

	public final boolean isSilentLoginWarningEnabled() {
		return this.store.getInt("silentwarning", 1) == 1;
	}

	public final void setSilentLoginWarning(final boolean on) {
		this.store.setInt("silentwarning", on ? 1 : 0);
	}

	// learnt soft-key codes, 0 while unknown
	public final int getLeftKey() {
		return this.store.getInt("leftkey", 0);
	}

	public final void setLeftKey(final int key) {
		this.store.setInt("leftkey", key);
	}

	public final int getRightKey() {
		return this.store.getInt("rightkey", 0);
	}

	public final void setRightKey(final int key) {
		this.store.setInt("rightkey", key);
	}

	public final String getPhoneUuid() {
		return this.store.getString("phoneuuid");
	}

	public final void setPhoneUuid(final String uuid) {
		this.store.setString("phoneuuid", uuid);
	}

	// code of the downloaded language (e.g. en_GB), null when none was downloaded
	public final String getLanguage() {
		return this.store.getString("language");
	}

	public final String getLocale() {
		return this.getLanguage() != null ? this.getLanguage() : LayoutManager.getLocale();
	}

	public final void setLanguageCode(final String code) {
		this.store.setString("language", code);
	}

	public final void setLanguageBuild(final int build) {
		this.store.setInt("languagebuild", build);
	}

	// whether the language was sent to the server with the profile
	public final boolean hasLanguage() {
		return this.store.getInt("languagesaved", 0) == 1;
	}

	public final void setLanguageSaved(final boolean saved) {
		this.store.setInt("languagesaved", saved ? 1 : 0);
	}

	// whether the language in use is measured with the Latin sample text (not Chinese, Japanese or Korean)
	public final boolean isLatinScript() {
		String code = getLanguage();
		return code == null || !(code.startsWith("zh") || code.startsWith("ja") || code.startsWith("ko"));
	}

	public final boolean isLifestreamEnabled() {
		return "1".equals(LayoutManager.getInstance().getSetting("lifestream"));
	}

	// the build that saved these settings, -1 when nothing was saved
	public final int getBuild() {
		return this.store.getInt("build", -1);
	}

	public final boolean isSessionValid() {
		return this.getBuild() != -1;
	}

	// the login request queue is always cleared before a new login
	public final boolean isAutoClearEnabled() {
		return true;
	}

	// names of the downloaded emoticon files in the RMS
	public final Vector getStoredFiles() {
		final Vector files = new Vector();
		final Hashtable table = this.store.getTable("files");
		if (table != null) {
			for (final Enumeration e = table.elements(); e.hasMoreElements();) {
				files.addElement(e.nextElement());
			}
		}
		return files;
	}

	public final void addFileName(final String name) {
		Hashtable table = this.store.getTable("files");
		if (table == null) {
			table = new Hashtable();
			this.store.setTable("files", table);
		}
		table.put("f" + table.size(), name);
		this.store.save();
	}
}
