package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.DropDown;
import unnamed.Envelope;
import unnamed.TextItem;
import unnamed.View;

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
		answer("dyk", 6);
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

	/** Left until the feed shows, its post button or a post in focus. */
	static void toFeed() throws Exception {
		for (int i = 0; i < 5 && !screen().isLifestreamTab("lifestream_main"); i++) {
			press(-3);
		}
		waitFor("the focus in the feed", () -> screen().findContactsItem("lifestream_main").getChildren().contains(screen().getFocusedItem()));
	}

	/** Down until the post has the focus in the feed. */
	static void focusPost(Envelope env) throws Exception {
		for (int i = 0; i < 10 && !(screen().getFocusedItem() instanceof View && env.equals(((View) screen().getFocusedItem()).getEnvelope())); i++) {
			press(-2);
		}
	}

	/** Settings, the Lifestreams tab: ticks or unticks the account and presses OK. */
	static void toggleLifestream() throws Exception {
		softKey(14);
		for (int i = 0; i < 4 && !screen().isSettingsPanel("settings_lifestreams_main"); i++) {
			press(-4);
		}
		pressOn("session");
		softKey(19);
	}

	@Test
	public void feedShowsAContactsPostWithDetailsLikeAndComment() throws Exception {
		post("Hello feed");
		Envelope env = entry("Hello feed");
		toFeed();
		focusPost(env);
		assertEquals("the author", "gus@fb", ((TextItem) screen().getFocusedItem().getChildren().elementAt(0)).getText());
		press(-5);
		waitFor("the post's details", () -> screen().isLifestreamTab("lifestream_details"));
		pressOn("like_button");
		gusSees("<likes_count>1</likes_count><likes><from><name>fay@fb</name>");
		pressOn("add_comment_button");
		typeInTextBox("Nice one");
		gusSees("<comment><body>Nice one</body>");
		softKey(120);
		waitFor("the feed again", () -> screen().isLifestreamTab("lifestream_main"));
		// the post, updated by the comment, is still liked when opened again
		waitFor("the commented post", () -> "1".equals(find("Hello feed").getExtra("comments_count")));
		assertLiked(env);
		// and so after a restart and sign-in, with no setting touched
		restart(false);
		signIn("fay", "pw");
		answer("dyk", 6);
		toFeed();
		assertLiked(entry("Hello feed"));
	}

	/** Opens the post's details, finds Unlike on its like button and goes back. */
	static void assertLiked(Envelope env) throws Exception {
		focusPost(env);
		press(-5);
		waitFor("the post's details", () -> screen().isLifestreamTab("lifestream_details"));
		focusOn("like_button");
		assertEquals(LayoutManager.getInstance().getText("%TXT_UNLIKE%"), ((TextItem) screen().getFocusedItem()).getText());
		softKey(120);
	}

	@Test
	public void postFromTheFeedReachesTheContacts() throws Exception {
		toFeed();
		pressOn("post_lifestream_button");
		typeInTextBox("Out for lunch");
		gusSees("<from><name>fay@fb</name></from><body>Out for lunch</body>");
	}

	@Test
	public void turningAnAccountsLifestreamOffAndOnAgainFetchesWhatWasMissed() throws Exception {
		toggleLifestream();
		Thread.sleep(500);
		post("While you were away");
		Thread.sleep(500);
		assertNull("no post while the lifestream is off", find("While you were away"));
		toggleLifestream();
		entry("While you were away");
	}

	/** The Number of updates drop-down on the Lifestreams tab of the settings, opened by keys. */
	static DropDown amount() throws Exception {
		softKey(14);
		for (int i = 0; i < 4 && !screen().isSettingsPanel("settings_lifestreams_main"); i++) {
			press(-4);
		}
		focusOn("header");
		return (DropDown) screen().getFocusedItem();
	}

	@Test
	public void theChosenNumberOfUpdatesIsShownAfterARestart() throws Exception {
		chooseOption(amount(), "20");
		softKey(19);
		restart(false);
		signIn("fay", "pw");
		answer("dyk", 6);
		assertEquals("20", amount().getValueItem().getText());
		softKey(19);
		assertEquals(20, LifestreamManager.getInstance().getLimit());
	}
}
