/*
 * The contact tree of the contacts tab: the rows of the controller's contact list (groups and
 * contacts, grouped or flat as the list was built by MessengerController.buildScreen), painted
 * from the ListCache text cache. UP/DOWN move the selection, FIRE sends UiEvent(this, 32, item),
 * a selection change UiEvent(this, 33, item). Offline contacts are left out when hidden. The "most
 * recent chats" group comes first when the setting shows it.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessengerController;
import com.ralnerex.messenger.RecentChats;

public final class ContactsList extends BaseItem implements GroupListener {
	private final NodeGroup root;
	private final ListCache cache;
	private int selected;
	private int firstRow;
	private int sortBy, showBy;
	private boolean hideOffline;
	private boolean focused = true;
	private AdModel shownAd;
	private AdBanner adRow;

	public ContactsList(String id, Parent handler) {
		super(id, handler);
		setStyle(11);
		scrollEnabled = false;
		root = MessengerController.getInstance2().getMessageList();
		cache = new ListCache(root);
		root.setListener(this);
		RecentChats.getInstance().getChats().setListener(this);
	}

	// a changed list may change the selected row: its soft keys follow, as on a selection change
	public void onGroupChanged(boolean changed) {
		refreshView();
		dispatchEvent(new UiEvent(this, 33, getSelectedItem()));
	}

	// the texts are rebuilt from the contacts
	public void refreshList() {
		cache.clear();
		refreshView();
	}

	// keeps the selection inside the rows
	public void refreshView() {
		int count = rows();
		if (selected >= count) {
			selected = count - 1;
		}
		if (selected < 0) {
			selected = 0;
		}
	}

	public void setSortOptions(int sortBy, int showBy, boolean hideOffline) {
		this.sortBy = sortBy;
		this.showBy = showBy;
		this.hideOffline = hideOffline;
	}

	public void applySort(int sortBy, int showBy, boolean hideOffline, boolean rebuild) {
		setSortOptions(sortBy, showBy, hideOffline);
		if (rebuild) {
			MessengerController.getInstance2().buildScreen(showBy, sortBy);
		}
		refreshList();
	}

	// the start-up view: grouping mode, sort order, hidden offline contacts (non-zero)
	public void openStartup(int mode, int order, int hidden) {
		applySort(order, mode, hidden != 0, true);
	}

	public boolean isGrouped() {
		return showBy == 0;
	}

	// an empty list keeps its focus on the root group, whose soft keys offer "Add contact"
	public ChatItem getSelectedItem() {
		ChatItem item = row(selected);
		return item != null ? item : root;
	}

	// the contact-list ad (BannerManager slot 0): the last row, while there is one
	private ChatItem ad() {
		AdModel model = MessengerController.getInstance2().getLoadingView().getAd(0);
		if (model != shownAd) {
			shownAd = model;
			adRow = model != null ? new AdBanner(model) : null;
		}
		return adRow;
	}

	// the "most recent chats" group, while it is to be shown and holds a chat
	private NodeGroup recent() {
		NodeGroup recent = RecentChats.getInstance().getChats();
		return MessengerController.getInstance2().getSettings().isShowRecentChats() && recent.size() > 0 ? recent : null;
	}

	// the rows of the recent chats group, which come before the contacts
	private int recentRows() {
		NodeGroup recent = recent();
		return recent == null ? 0 : 1 + (recent.isOpen() ? recent.size() : 0);
	}

	private int rows() {
		return recentRows() + root.countVisible(hideOffline) + (ad() != null ? 1 : 0);
	}

	private ChatItem row(int row) {
		int top = recentRows();
		if (row < top) {
			return row == 0 ? recent() : recent().getItem(row - 1, false);
		}
		ChatItem item = root.getItem(row - top, hideOffline);
		return item != null ? item : ad();
	}

	public void toggleSelectedGroup() {
		NodeGroup group = (NodeGroup) getSelectedItem();
		group.setOpen(!group.isOpen());
		cache.groupChanged(group);
		onGroupChanged(false);
	}

	public void expandAll() {
		setAllOpen(true);
	}

	public void collapseAll() {
		setAllOpen(false);
	}

	private void setAllOpen(boolean open) {
		for (Enumeration e = root.getChildren().elements(); e.hasMoreElements();) {
			NodeGroup group = (NodeGroup) e.nextElement();
			group.setOpen(open);
			cache.groupChanged(group);
		}
		selected = firstRow = 0;
		refreshView();
	}

	// the selection is on the first row: UP goes on to the header
	public boolean isHeaderOpen() {
		return selected == 0;
	}

	// the selection is on the last row: DOWN goes on to the header
	public boolean isExpandable() {
		return selected >= rows() - 1;
	}

	// whether the list (and not the header above it) has the keys
	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean passKeyToParent(int keyCode, int type) {
		int count = rows();
		if (type == 8) {
			dispatchEvent(new UiEvent(this, 32, getSelectedItem()));
			return false;
		}
		if ((type == 1 && selected > 0) || (type == 6 && selected < count - 1)) {
			selected += type == 1 ? -1 : 1;
			dispatchEvent(new UiEvent(this, 33, getSelectedItem()));
			return false;
		}
		return true;
	}

	public void pointerEvent(int x, int y, int type) {
		if (type != 3) {
			return;
		}
		int rowY = 0;
		int count = rows();
		for (int row = firstRow; row < count; row++) {
			rowY += rowHeight(row(row));
			if (y < rowY) {
				if (row == selected) {
					dispatchEvent(new UiEvent(this, 32, getSelectedItem()));
				} else {
					selected = row;
					dispatchEvent(new UiEvent(this, 33, getSelectedItem()));
				}
				return;
			}
		}
	}

	private Object[] lineOf(ChatItem item) {
		int indent = isGrouped() && item instanceof ChatEntry ? 8 : 0;
		return cache.getLines(item, contentWidth - indent - 4, hideOffline, 0);
	}

	private int rowHeight(ChatItem item) {
		if (item instanceof PaintableItem) {
			((PaintableItem) item).setWidth(contentWidth - 4);
			return ((PaintableItem) item).getHeight() + 2;
		}
		return theme.getRowHeight(lineOf(item), ListCache.depthOf(item)) + 2;
	}

	public void paint(Graphics g) {
		int count = rows();
		if (selected < firstRow) {
			firstRow = selected;
		}
		// scroll down until the selected row fits
		int rowsHeight;
		do {
			rowsHeight = 0;
			for (int row = firstRow; row <= selected && row < count; row++) {
				rowsHeight += rowHeight(row(row));
			}
		} while (rowsHeight > height && firstRow < selected && ++firstRow > 0);

		int y = top;
		for (int row = firstRow; row < count && y < top + height; row++) {
			ChatItem item = row(row);
			Object[] line = lineOf(item);
			int h = rowHeight(item);
			if (row == selected && focused && isScrollToFocus()) {
				LayoutManager.fillGradient(g, left, y, width, h, theme.getColor(LayoutManager.colorPalette6),
						theme.getColor(LayoutManager.colorPalette7));
			}
			int indent = isGrouped() && item instanceof ChatEntry ? 8 : 0;
			if (item instanceof PaintableItem) {
				g.translate(left + 2, y + 1);
				((PaintableItem) item).draw(g);
				g.translate(-left - 2, -y - 1);
			} else {
				theme.drawItems(g, line, left + 2 + indent, y + 1, false, false, ListCache.depthOf(item));
			}
			y += h;
		}
	}
}
