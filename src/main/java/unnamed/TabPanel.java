/*
 * Keeps any number of widgets in a list and shows one at a time by making it the only child of the
 * underlying DetailScreen. showIndex() swaps the shown child, sizes it to the panel and moves
 * focus through refreshSelection(); addChild, replaceItem, selectByName and removeItem call it
 * when the shown item changes. selectedIndex is -1 while nothing is shown.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/** A panel holding multiple items, but only viewing one at a time.*/
public final class TabPanel extends DetailScreen {
	private final Vector items = new Vector();
	private int selectedIndex = -1;
	private boolean locked;
	public TabPanel(String aName, String aTitle, String aSubText, Parent aParent) {
		super(aName, aTitle, aSubText, aParent);
		scrollEnabled = false;
		setStyle(11);
	}

	public final void addChild(Widget aItem) {
		aItem.setFocusable(false);
		if (aItem instanceof BaseItem)
			((BaseItem) aItem).setStyle(11);
		items.addElement(aItem);
		// Only the first added item is shown automatically; later ones wait for a selection.
		if (items.size() == 1)
			showIndex(0);
	}

	public final boolean replaceItem(Widget aItem) {
		for (int i = 0; i < items.size(); i++) {
			Widget lItem = (Widget) items.elementAt(i);
			// Matching is by name, so the new widget takes the old one's position; if that
			// position is shown, it is shown again so the visible child becomes the new widget.
			if (aItem.getName().equals(lItem.getName())) {
				items.removeElementAt(i);
				items.insertElementAt(aItem, i);
				if (selectedIndex == i)
					showIndex(i);
				return true;
			}
		}
		return false;
	}

	private void showIndex(int aIndex) {
		// An index at or past the end is ignored and the current selection stays.
		if (items.size() > aIndex) {
			super.removeAllChildren();
			Widget lItem = (Widget) items.elementAt(aIndex);
			super.addChild(lItem);
			if (lItem.getHeight() != height)
				lItem.setHeight(height);
			if (lItem.getWidth() != width)
				lItem.setWidth(width);
			lItem.layoutChildren();
			selectedIndex = aIndex;
			refreshSelection();
			layoutChildren();
		}
	}

	// show item by name.
	public final void selectByName(String aName) {
		for (int i = 0; i < items.size(); i++) {
			Widget lItem = (Widget) items.elementAt(i);
			if (lItem.getName().equals(aName)) {
				showIndex(i);
				return;
			}
		}
	}

	// return name of currently selected item.
	public final String getSelectedName() {
		if (selectedIndex < 0 || selectedIndex >= items.size())
			return null;
		Widget lItem = getSelected();
		return lItem.getName();
	}

	// find item by name.
	public final BaseItem findItem(String aName) {
		for (int i = 0; i < items.size(); i++) {
			Widget lItem = (Widget) items.elementAt(i);
			if (lItem instanceof BaseItem && lItem.getName().equals(aName))
				return (BaseItem) lItem;
		}
		return null;
	}

	// remove an item.
	public final void removeItem(Widget aItem) {
		// Taken before removal because removing an earlier item shifts the indices.
		Widget selected = getSelected();
		items.removeElement(aItem);
		if (selectedIndex != -1 && selected == aItem) {
			if (items.size() > 0)
				showIndex(0); // show first item
			else {
				super.removeAllChildren();
				selectedIndex = -1;
			}
		} else {
			// Re-finds the kept selection; with the shown item at index 2, removing index 0 moves
			// it to 1.
			selectedIndex = items.indexOf(selected);
		}
	}

	// remove all.
	public final void reset() {
		items.removeAllElements();
		super.removeAllChildren();
		selectedIndex = -1;
	}

	public final Widget findNested(final String aName) { // find control by
															// name, including
															// nested controls.
		for (int i = 0; i < items.size(); i++) {
			Widget lItem = (Widget) items.elementAt(i);
			// Only each item's direct children are compared by name, not the items themselves or
			// deeper levels.
			Vector lCollection = lItem.getChildren(); // check nested
																		// controls
			for (Enumeration e = lCollection.elements(); e
					.hasMoreElements();) {
				Widget lLoop = (Widget) e.nextElement();
				if (lLoop.getName().equals(aName))
					return lLoop;
			}
		}
		return null;
	}

	public final void setHeight(int aHeight) {
		if (selectedIndex != -1) {
			// The new height goes to the shown item first and it is re-laid out to match.
			getSelected().setHeight(aHeight); // set height for nested selected item
			getSelected().layoutChildren();
		}
		super.setHeight(aHeight);
	}

	public final void setWidth(int aWidth) {
		if (selectedIndex != -1) {
			getSelected().setWidth(aWidth); // set width for nested selected item
			getSelected().layoutChildren();
		}
		super.setWidth(aWidth);
	}

	public final boolean isFirstSelected() {
		if (selectedIndex == 0)
			return true;
		return false;
	}

	public final Widget refreshSelection() {
		// Without a shown item the current focus is returned unchanged.
		if (selectedIndex < 0 || selectedIndex >= items.size())
			return focusItem;
		Vector lChildren = getSelected().getChildren();

		// first, clear focus from current selection.
		if (focusItem != null)
			focusItem.setScrollToFocus(false);
		focusItem = null;

		// select the selected node initially
		if (getSelected().isFocusable())
			focusItem = getSelected();

		// if nothing is selected, then select the first visible child that is enabled
		// or editable
		if (lChildren.isEmpty() == false && lChildren.contains(focusItem) == false) {
			// Runs when the shown item has children and focus is not already one of them; the
			// first focusable, visible child gets focus and every other child has its
			// scroll-to-focus flag cleared.
			boolean lIsChildSelected = false;
			for (int i = 0; i < lChildren.size(); i++) {
				Widget lLoop = (Widget) lChildren.elementAt(i);
				if (!lIsChildSelected && lLoop.isFocusable() && lLoop.isVisible()) {
					lIsChildSelected = true;
					focusItem = lLoop;
				} else {
					lLoop.setScrollToFocus(false);
				}
			}
			getSelected().scrollParentToSelf();
		}

		// highlight nested selection
		if (focusItem != null)
			focusItem.setScrollToFocus(true);
		return focusItem;
	}

	// the currently selected item.
	private Widget getSelected() {
		return (Widget) items.elementAt(selectedIndex);
	}

	public final boolean isLocked() {
		return locked;
	}

	public final void lock(boolean aLock) {
		// The flag is only stored and read here; nothing in this class checks it.
		locked = aLock;
	}
}
