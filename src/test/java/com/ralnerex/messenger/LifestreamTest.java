package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BaseItem;
import unnamed.CheckBox;
import unnamed.Envelope;
import unnamed.UiEvent;
import unnamed.View;
import unnamed.Widget;

/** Job 26: lifestream feed, details, like, comment, post; per-account lifestream settings. */
public class LifestreamTest {
	static Peer gus;

	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
		Peer me = new Peer().signIn("fay", "FBCONNECT", "fay@fb");
		gus = new Peer().signIn("gus", "FBCONNECT", "gus@fb");
		me.send("e_action", "add_contact", "e_user", "gus@fb", "e_group", "", "e_network", "FBCONNECT", "e_hash", me.hash);
		gus.send("e_action", "accept_contact", "e_user", "fay@fb", "e_add", "true", "e_network", "FBCONNECT", "e_hash", gus.hash);
		me.close();
		signIn("fay", "pw");
		waitFor("fay's contact gus", new Condition() {
			public boolean holds() {
				return ctl().getMessageList().findContact("gus@fb", account()) != null;
			}
		});
	}

	static void post(String text) throws Exception {
		gus.send("e_action", "post_message", "e_message", text, "e_network", "FBCONNECT", "e_hash", gus.hash);
	}

	static Envelope find(String body) {
		for (Enumeration e = ctl().getNotifier().getItems().elements(); e.hasMoreElements();) {
			Envelope env = (Envelope) e.nextElement();
			if (body.equals(env.getExtra("body"))) return env;
		}
		return null;
	}

	static Envelope entry(final String body) throws Exception {
		waitFor("'" + body + "' in the feed", new Condition() {
			public boolean holds() {
				return find(body) != null;
			}
		});
		return find(body);
	}

	/** Waits until gus gets a lifestream entry whose XML contains the text. */
	static void gusSees(final String xml) throws Exception {
		waitFor("gus to see " + xml + " in " + gus.events, new Condition() {
			public boolean holds() {
				for (int i = 0; i < gus.events.size(); i++) {
					Hashtable h = (Hashtable) gus.events.elementAt(i);
					if ("17".equals(h.get("code")) && ((String) h.get("xml")).contains(xml)) return true;
				}
				return false;
			}
		});
	}

	static void press(Widget w) {
		ctl().getEventHandler().handleEvent(new UiEvent(w, 1, null));
	}

	@Test
	public void feedShowsAContactsPostWithDetailsLikeAndComment() throws Exception {
		post("Hello feed");
		final Envelope env = entry("Hello feed");
		final BaseItem feed = screen().findContactsItem("lifestream_main");
		waitFor("the post in the feed panel", new Condition() {
			public boolean holds() {
				return ((View) feed.getChildren().elementAt(1)).getEnvelope() == env;
			}
		});
		code(119, env);
		assertTrue(screen().isLifestreamTab("lifestream_details"));
		BaseItem details = screen().findContactsItem("lifestream_details");
		press(details.findChildByName("likes").findChildByName("like_button"));
		gusSees("<likes_count>1</likes_count><likes><from><name>fay@fb</name>");
		press(details.findChildByName("comments").findChildByName("add_comment_button"));
		waitForPanel(1);
		assertSame(env, screen().getChatScreen().getEnvelope());
		ctl().getEventHandler().handleEvent(new UiEvent(null, 6, "Nice one"));
		gusSees("<comment><body>Nice one</body>");
		code(120);
		assertTrue(screen().isLifestreamTab("lifestream_main"));
	}

	@Test
	public void postFromTheFeedReachesTheContacts() throws Exception {
		screen().selectItemInTab("lifestream", "lifestream_main", true);
		press(screen().findContactsItem("lifestream_main").findChildByName("post_lifestream_button"));
		waitForPanel(1);
		ctl().getEventHandler().handleEvent(new UiEvent(null, 8, "Out for lunch"));
		gusSees("<body>Out for lunch</body>");
	}

	@Test
	public void turningAnAccountsLifestreamOffAndOnAgainFetchesWhatWasMissed() throws Exception {
		code(14);
		CheckBox fay = (CheckBox) screen().findSettingsItem("settings_lifestreams_main").findChildByName("session");
		fay.setChecked(false);
		code(19);
		Thread.sleep(500);
		post("While you were away");
		Thread.sleep(500);
		assertNull("no post while the lifestream is off", find("While you were away"));
		code(14);
		fay.setChecked(true);
		code(19);
		entry("While you were away");
	}
}
