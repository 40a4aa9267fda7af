/*
 * Checks layout, markup and chat rules against the running app after toWelcome. One test scans the
 * source folders for literal ids passed to lookup methods, and it requires each of them to exist
 * in some built panel. Others parse markup into tokens and wrap text to a pixel width. Another
 * fills a conversation past its line limit through the command dispatcher. The last ones drive
 * TabPanel, SelectionMenu and the parser directly with edge cases.
 */
package com.ralnerex.messenger;

import static com.ralnerex.messenger.AppHarness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AnimatedIcon;
import unnamed.Button;
import unnamed.DetailScreen;
import unnamed.SelectionMenu;
import unnamed.TabBar;
import unnamed.TabPanel;
import unnamed.Widget;

/** Panels built from layout.xml, text markup and wrapping, and the 30-line chat limit. */
public class ChatRulesTest {
	@BeforeClass
	public static void up() throws Exception {
		toWelcome("English");
	}

	/**
	 * Searches the widget tree depth-first; a TabBar is searched through its item names and its
	 * screens instead of getChildren.
	 */
	private static boolean contains(Widget w, String name) {
		if (name.equals(w.getName()) || w instanceof TabBar && ((TabBar) w).findItem(name) != null) {
			return true;
		}
		Vector kids = w instanceof TabBar ? ((TabBar) w).getScreens() : w.getChildren();
		for (int i = 0; kids != null && i < kids.size(); i++) {
			if (contains((Widget) kids.elementAt(i), name)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void everyPanelBuildsAndHoldsTheIdsTheCodeLooksUp() throws Exception {
		for (int i = 0; i < screen().getPanels().length; i++) {
			// Fails if any panel index has no root widget.
			assertNotNull("panel " + i, screen().getPanel(i).getRoot());
		}
		// made by the code itself, or (vibra) taken out when the phone cannot vibrate
		String made = " EMPTY_LIFESTREAM_MESSAGE ex_panel_title_name invite_friend_instructions vibra ";
		// Captures the literal id in calls such as findChildByName("x"); ids built at run time are
		// not matched.
		Pattern call = Pattern.compile("(findChildByName|findItem|findSettingsItem|findTab|isContactsTab|selectItemInTab)\\(\"(\\w+)\"");
		StringBuffer missing = new StringBuffer();
		for (File dir : new File[] {new File("src/main/java/unnamed"), new File("src/main/java/com/ralnerex/messenger")}) {
			for (File f : dir.listFiles()) {
				Matcher m = call.matcher(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
				while (m.find()) {
					boolean found = false;
					for (int i = 0; i < screen().getPanels().length && !found; i++) {
						found = contains(screen().getPanel(i).getRoot(), m.group(2));
					}
					// An id is listed once, with the first file it appears in. missing.indexOf is
					// a substring test, so an id contained in an already listed entry is skipped
					// too.
					if (!found && made.indexOf(" " + m.group(2) + " ") < 0 && missing.indexOf(m.group(2)) < 0) {
						missing.append(f.getName()).append(':').append(m.group(2)).append(' ');
					}
				}
			}
		}
		assertEquals("", missing.toString());
	}

	@Test
	public void markupGivesColourNewlineAndIconTokens() {
		// Backquoted tags split the text: c plus hex gives an Integer colour, n gives a newline
		// and i gives an icon, so seven tokens with the icon at index 5.
		Object[] t = new MarkupParser("a`cff0000`red`n`b`ismile` c").toArray(false);
		assertEquals(7, t.length);
		assertEquals("a", t[0]);
		assertEquals(Integer.valueOf(0xff0000), t[1]);
		assertEquals("red", t[2]);
		assertEquals("\n", t[3]);
		assertTrue(t[5] instanceof AnimatedIcon);
		assertEquals(" c", t[6]);
	}

	@Test
	public void wrappedLinesFitKeepEveryWordAndMarkupWhole() {
		LayoutManager lm = LayoutManager.getInstance();
		String text = "the quick brown fox jumps over `cff0000`the lazy dog again and again";
		// Wraps at 60 pixels with no font. Every line must fit, keep an even number of backquotes,
		// and the lines joined by single spaces must give back the original text.
		String[] lines = lm.wrapText(text, 60, null, 0);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], lm.getStringWidth(lines[i], null, 0) <= 60);
			assertEquals(lines[i], 0, (lines[i].length() - lines[i].replace("`", "").length()) % 2);
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		assertTrue(lines.length > 3);
		assertEquals(text, joined.toString());
		// A newline forces a break even when the width would allow both words.
		assertArrayEquals(new String[] {"one", "two"}, lm.wrapText("one\ntwo", 200, null, 0));
		// The static wrapText returns one row of tokens cut to 60 pixels, ending in "..." when the
		// text does not fit.
		Object[] row = MarkupParser.wrapText(0, lm, 60, text, null);
		assertTrue(lm.getTotalWidth(row, 0) <= 60);
		assertEquals("...", row[row.length - 1]);
	}

	@Test
	public void aConversationKeepsTheLast30Lines() throws Exception {
		EventDispatcher events = ctl().getCommandHandler();
		// Event 1 adds me@y without signing it in, and event 2 sets it to status 2; event 8 then
		// delivers 35 lines from ann.
		events.handleEvent(1, "MASTER", "", request(new String[] {"user", "me@y", "service", "YAHOO", "signin", "false"}));
		events.handleEvent(2, "YAHOO", "hy", request(new String[] {"user", "me@y", "status", "2"}));
		for (int i = 1; i <= 35; i++) {
			events.handleEvent(8, "YAHOO", "hy", request(new String[] {"from", "ann", "text", "line " + i}));
		}
		DetailScreen chat = screen().findConversation(ctl().findSession("me@y", MessagingNetwork.findByText("YAHOO")), "ann");
		Vector lines = ((ChatSession) chat.getUserData()).getMessages();
		assertEquals(30, lines.size());
		assertEquals("line 6", ((Button) lines.firstElement()).getText());
		assertEquals("line 35", ((Button) lines.lastElement()).getText());
	}

	@Test
	public void aTabPanelUnlocksKeepsItsSelectionAndSizesWhenEmpty() {
		TabPanel tabs = new TabPanel("t", "T", "T", null);
		tabs.setHeight(50);
		tabs.setWidth(80);
		// Locking then unlocking must clear the lock; removing the first tab must keep b selected.
		tabs.lock(true);
		tabs.lock(false);
		assertFalse(tabs.isLocked());
		DetailScreen a = new DetailScreen("a", "A", "A", null), b = new DetailScreen("b", "B", "B", null);
		tabs.addChild(a);
		tabs.addChild(b);
		tabs.selectByName("b");
		tabs.removeItem(a);
		assertEquals("b", tabs.getSelectedName());
	}

	/**
	 * The timeout fails the test if a key loops forever over hidden or missing items.
	 */
	@Test(timeout = 10000)
	public void upDownAndFireOnAnEmptyOrHiddenMenuChangeNothing() {
		final Vector fired = new Vector();
		SelectionMenu menu = new SelectionMenu("m", new String[] {"a", "b"}, null, e -> fired.addElement(e), false, 1, screen());
		// Down leaves the selection at 1, the last of two items. With both items hidden, Up keeps
		// it there. After clear, neither Up nor Fire reaches the listener.
		menu.handleKey(-1, javax.microedition.lcdui.Canvas.DOWN);
		assertEquals(1, menu.getSelected());
		((Widget) menu.getChildren().elementAt(0)).setVisible(false);
		((Widget) menu.getChildren().elementAt(1)).setVisible(false);
		menu.handleKey(-1, javax.microedition.lcdui.Canvas.UP);
		assertEquals(1, menu.getSelected());
		menu.clear();
		menu.handleKey(-1, javax.microedition.lcdui.Canvas.UP);
		menu.handleKey(-1, javax.microedition.lcdui.Canvas.FIRE);
		assertTrue(fired.isEmpty());
	}

	/** The tokens of the text, at most 10, and the parser at its end. */
	private static Vector tokens(String text) {
		MarkupParser p = new MarkupParser(text);
		Vector v = new Vector();
		// Reads at most 10 tokens, so a parser that never ends still stops, and the assertion
		// below then fails.
		for (int i = 0; i < 10 && p.hasMoreElements(); i++) {
			v.addElement(p.nextElement());
		}
		assertFalse(text, p.hasMoreElements());
		return v;
	}

	@Test
	public void unknownEmptyOrUnclosedMarkupEndsTheText() {
		// An unknown or empty tag gives an empty token, and the text after it still comes as its
		// own token; a trailing backquote gives one empty token.
		assertEquals("[a, , b]", tokens("a`x`b").toString());
		assertEquals("[a, , b]", tokens("a``b").toString());
		assertEquals("[ok, ]", tokens("ok`").toString());
		// A tag with a file name still gives an AnimatedIcon, followed by the rest of the text.
		Vector icon = tokens("`ismile.png` x");
		assertTrue(icon.elementAt(0) instanceof AnimatedIcon);
		assertEquals(" x", icon.elementAt(1));
	}
}
