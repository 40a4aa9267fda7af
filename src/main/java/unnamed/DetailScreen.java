/*
 * A scrolling page of a tab control (layout "tabpage"; base of TabPanel and DirectInputForm): its
 * items stand one under the other, UP/DOWN move the focus between the focusable ones and scroll.
 * It keeps a long and a short title for the tab header and remembers its focused item.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.ChatSession;
import com.ralnerex.messenger.MessengerController;

public class DetailScreen extends BaseItem {
	protected Widget focusItem;
	String title;
	String shortTitle;

	public DetailScreen(String id, String title, String shortTitle, Parent handler) {
		super(id, handler);
		this.title = title;
		this.shortTitle = shortTitle;
	}

	public final void setTitles(String title, String shortTitle) {
		this.title = title;
		this.shortTitle = shortTitle;
	}

	// the focused item of this page
	public final Widget getWidget() {
		return focusItem;
	}

	public final void setFocusedItem(Widget item) {
		focusItem = item;
	}

	// where the focus goes when the page is shown: its focused item, else its first focusable item
	public Widget getInputItem() {
		if (focusItem != null) {
			return focusItem;
		}
		for (Enumeration e = getChildren().elements(); e.hasMoreElements();) {
			Widget item = (Widget) e.nextElement();
			if (item.isFocusable() && item.isVisible()) {
				return item;
			}
		}
		return null;
	}

	public final void setSelectedIndex(int index) {
		if (index < getChildren().size()) {
			focusItem = (Widget) getChildren().elementAt(index);
		}
	}

	public final void setScrollTop(int y) {
		scrollTarget = y;
		scrollOffset = y << 16;
	}

	// the contacts of the conversation shown on this page
	public final Vector getContacts() {
		Vector contacts = new Vector();
		ChatSession session = (ChatSession) getUserData();
		if (session.getContact() != null) {
			contacts.addElement(session.getContact());
		}
		for (Enumeration e = session.getParticipants().elements(); e.hasMoreElements();) {
			ChatEntry contact = MessengerController.getInstance2().getMessageList()
					.findContact((String) e.nextElement(), session.getAccount());
			if (contact != null && !contacts.contains(contact)) {
				contacts.addElement(contact);
			}
		}
		return contacts;
	}

	// appends a chat line to the shown lines and scrolls to the end
	public final void replaceLast(Button line) {
		addChild(line);
		layoutChildren();
		scrollToCenter(contentHeight);
	}

	// a focused item hands up UP/DOWN: the focus moves to the next focusable item
	public boolean onKeyPress(int keyCode, int type) {
		if (type != Canvas.UP && type != Canvas.DOWN) {
			return true;
		}
		Vector items = getChildren();
		int i = items.indexOf(focusItem);
		while ((i += (type == Canvas.UP ? -1 : 1)) >= 0 && i < items.size()) {
			Widget item = (Widget) items.elementAt(i);
			if (item.isFocusable() && item.isVisible()) {
				MessengerController.getInstance2().getDisplayManager().setFocus(item);
				focusItem = item;
				item.scrollParentToSelf();
				return false;
			}
		}
		return true;
	}
}
