/*
 * The queue of pop-ups MainScreen paints over the panels: the first one shown is the active one and
 * takes keys, pointer and soft keys until it is dismissed. An options menu (SelectionMenu) opened
 * from a soft key lies on top of the queue. A panel shown for a while (setPaused) closes the menu
 * left open over the panel before it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PopupManager {
	private final MainScreen owner;
	private final Vector queue = new Vector();
	private SelectionMenu menu;

	public PopupManager(MainScreen owner) {
		this.owner = owner;
	}

	private PopupItem getActive() {
		return queue.isEmpty() ? null : (PopupItem) queue.firstElement();
	}

	public synchronized void show(PopupItem popup) {
		queue.addElement(popup);
		owner.updateSoftKeys();
	}

	// true: every pop-up and the menu go; false: only the active pop-up
	public synchronized void dismiss(boolean all) {
		if (all) {
			queue.removeAllElements();
			menu = null;
		} else if (!queue.isEmpty()) {
			queue.removeElementAt(0);
		}
		owner.updateSoftKeys();
	}

	public synchronized void dismiss(PopupItem popup) {
		queue.removeElement(popup);
		owner.updateSoftKeys();
	}

	// closes every queued pop-up with that id (e.g. the upload alert when the upload ends)
	public synchronized void markDismissed(String id) {
		for (int i = queue.size() - 1; i >= 0; i--) {
			if (id.equals(((PopupItem) queue.elementAt(i)).getName())) {
				queue.removeElementAt(i);
			}
		}
		owner.updateSoftKeys();
	}

	public Object getActiveData() {
		PopupItem active = getActive();
		return active == null ? null : active.getUserData();
	}

	public String getActiveId() {
		PopupItem active = getActive();
		return active == null ? "" : active.getName();
	}

	public synchronized void setMenu(SelectionMenu menu) {
		this.menu = menu;
		owner.updateSoftKeys();
	}

	// opens an options menu over the pop-ups, laid out above the soft keys
	public void dispatchInput(SelectionMenu menu) {
		menu.refresh();
		setMenu(menu);
	}

	public boolean isActive() {
		return menu != null || !queue.isEmpty();
	}

	public synchronized void setPaused(boolean paused) {
		if (paused) {
			menu = null;
		}
	}

	public boolean addSoftKeys(SoftKeyBar keys) {
		if (menu != null) {
			keys.setSlot(1, owner.theme.getText("%TXT_SELECT%"), -1, null);
			keys.setSlot(2, owner.theme.getText("%TXT_CANCEL%"), 5, null);
			return true;
		}
		return getActive().addSoftKeys(keys);
	}

	// false = the key was used
	public boolean handleKey(int keyCode, int type) {
		if (!isActive()) {
			return true;
		}
		if (menu != null) {
			SelectionMenu m = menu;
			if (type == 8 || (keyCode >= '1' && keyCode <= '9')) {
				setMenu(null);
			}
			m.handleKey(keyCode, type);
			return false;
		}
		return getActive().handleKey(keyCode, type);
	}

	// true = the pointer event was used
	public boolean handlePointer(int x, int y, int type) {
		if (!isActive()) {
			return false;
		}
		if (menu != null) {
			SelectionMenu m = menu;
			if (type == 3 || (type == 1 && !m.containsPoint(x, y))) {
				setMenu(null);
			}
			m.pointerEvent(x, y, type);
			return true;
		}
		PopupItem active = getActive();
		if (active.containsPoint(x, y)) {
			active.pointerEvent(x - active.left, y - active.top, type);
			return true;
		}
		return active instanceof MessageAlert;
	}

	public void paint(Graphics g) {
		PopupItem active = getActive();
		if (active != null) {
			active.paint(g);
		}
		if (menu != null) {
			menu.paint(g);
		}
	}

	public synchronized void relayout() {
		for (int i = 0; i < queue.size(); i++) {
			((PopupItem) queue.elementAt(i)).refresh();
		}
		if (menu != null) {
			menu.refresh();
		}
	}
}
