/*
 * The tab control of panels 0 and 2 (layout "tabcontrol"): a row of tab headers over the selected
 * DetailScreen, which is its only child while the others wait in the screen list. LEFT/RIGHT and a
 * tap on a header select a tab; selecting sends UiEvent(this, 1, screen), a tap on the selected
 * header UiEvent(this, 2, screen).
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessagingNetwork;

public final class TabBar extends BaseItem {
	private final Vector screens = new Vector();
	private int index = -1;
	private int[] headerX = new int[0];

	public TabBar(String id, Parent handler) {
		super(id, handler);
		setStyle(11);
		scrollEnabled = false;
		paddingTop = getTopOffset();
	}

	public int getTopOffset() {
		return theme.getLineHeight(0) + 6;
	}

	public void addTab(DetailScreen screen, int position) {
		position = Math.max(0, Math.min(position, screens.size()));
		screens.insertElementAt(screen, position);
		if (index == -1) {
			show(0);
		} else if (position <= index) {
			index++;
		}
	}

	private void show(int i) {
		removeAllChildren();
		index = i;
		if (i >= 0) {
			addChild((DetailScreen) screens.elementAt(i));
			layoutChildren();
		}
	}

	public void selectScreen(DetailScreen screen) {
		int i = screens.indexOf(screen);
		if (i != -1) {
			show(i);
			dispatchEvent(new UiEvent(this, 1, screen));
		}
	}

	public void activateTab(Widget tab) {
		selectScreen((DetailScreen) tab);
	}

	public DetailScreen getSelectedScreen() {
		return index == -1 ? null : (DetailScreen) screens.elementAt(index);
	}

	public Vector getScreens() {
		return screens;
	}

	public int getIndex() {
		return index;
	}

	public DetailScreen findTab(String name) {
		for (int i = 0; i < screens.size(); i++) {
			if (((Widget) screens.elementAt(i)).getName().equals(name)) {
				return (DetailScreen) screens.elementAt(i);
			}
		}
		return null;
	}

	// an item inside one of the tabs (inside the pages of a TabPanel)
	public Widget findItem(String name) {
		for (int i = 0; i < screens.size(); i++) {
			Widget tab = (Widget) screens.elementAt(i);
			Widget item = tab instanceof TabPanel ? ((TabPanel) tab).findNested(name) : tab.findChildByName(name);
			if (item == null && tab instanceof TabPanel) {
				item = ((TabPanel) tab).findItem(name);
			}
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	public void removeScreen(DetailScreen screen) {
		int i = screens.indexOf(screen);
		if (i != -1) {
			screens.removeElementAt(i);
			if (i < index || index == screens.size()) {
				index--;
			}
			show(index);
		}
	}

	public void clearTabs() {
		screens.removeAllElements();
		show(-1);
	}

	public void layoutChildren() {
		paddingTop = getTopOffset();
		updateLayout();
		DetailScreen screen = getSelectedScreen();
		if (screen != null) {
			screen.setLeft(0);
			screen.setTop(0);
			screen.setWidth(contentWidth);
			screen.setHeight(viewportHeight);
			screen.layoutChildren();
		}
	}

	// the canvas is shown again: the selected page is laid out anew
	public void showNotify() {
		layoutChildren();
	}

	public boolean passKeyToParent(int keyCode, int type) {
		if ((type == 2 || type == 5) && screens.size() > 1) {
			int i = index + (type == 2 ? -1 : 1);
			selectScreen((DetailScreen) screens.elementAt((i + screens.size()) % screens.size()));
			return false;
		}
		return true;
	}

	public void pointerEvent(int x, int y, int type) {
		if (y >= paddingTop) {
			super.pointerEvent(x, y, type);
		} else if (type == 3) {
			for (int i = headerX.length - 1; i >= 0; i--) {
				if (x >= headerX[i]) {
					if (i == index) {
						dispatchEvent(new UiEvent(this, 2, getSelectedScreen()));
					} else {
						selectScreen((DetailScreen) screens.elementAt(i));
					}
					return;
				}
			}
		}
	}

	// the selected tab shows its long title on white, the others their short title, highlighted
	// ones (new messages) on the focus gradient
	public void paint(Graphics g) {
		super.paint(g);
		int[] xs = new int[screens.size()];
		int x = left + 2;
		int h = paddingTop - 2;
		for (int i = 0; i < screens.size(); i++) {
			DetailScreen screen = (DetailScreen) screens.elementAt(i);
			String text = i == index ? screen.title : screen.shortTitle;
			int w = theme.getStringWidth(text, MessagingNetwork.unknownNetwork, 0) + 8;
			xs[i] = x - left;
			if (i == index) {
				g.setColor(0xffffff);
				g.fillRect(x, top + 2, w, h);
			} else if (screen.isHighlighted()) {
				LayoutManager.fillGradient(g, x, top + 2, w, h, theme.getColor(LayoutManager.colorPalette6),
						theme.getColor(LayoutManager.colorPalette7));
			}
			g.setColor(0x666666);
			g.drawRect(x, top + 2, w, h);
			// the text colour is shared: a focused item painted before leaves it white
			theme.setTextColor(0);
			theme.drawText(g, text, x + 4, top + 4, false, false, MessagingNetwork.unknownNetwork);
			x += w + 1;
		}
		headerX = xs;
	}
}
