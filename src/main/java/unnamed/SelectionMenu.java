/*
 * A popup list of text buttons with one selected index, moved by up/down keys, number keys 1 to 9
 * or pointer events, and reported on FIRE. Each item is a MenuButton named after its position.
 * addValueItem also stores a value at the same position, so getSelectedValue and selectValue can
 * map between index and value. With an action array, firing sends the action at the selected
 * index; otherwise it sends code 1 with the selected item. Style 1 is white, borderless and
 * unfocusable, and any other style uses the theme's menu background.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.LayoutManager;

public final class SelectionMenu extends PopupItem implements InteractiveComponent, Parent {

    /**
     * When true, the first nine items, indexes 0 to 8, get a number-key icon prefix matching keys
     * 1 to 9.
     */
    private final boolean compact;
    private int selected;
    /**
     * -1 means no fixed width, and layoutItems then keeps the current menu width.
     */
    private int itemWidth = -1;
    /**
     * Indexed like the items, so it needs an entry for every item that can be fired.
     */
    private UiEvent[] actions;
    /**
     * Lines up with the items only if each item is added through addValueItem.
     */
    private Vector values;
    /**
     * Cleared for pointer types 1 and 2 so that select does not scroll the list under the pointer;
     * key presses and other pointer types set it again.
     */
    private boolean scrollOnSelect = true;

    public SelectionMenu(String name,
            String[] items,
            UiEvent[] actions,
            Parent parent,
            boolean compact,
            int style,
            MainScreen owner) {
        super(name, parent, owner);
        if (style == 1) {
            setColors(0xffffff, 0xffffff, 0xffffff, 0x000000, 0xffffff, 0x666666, -1);
            setBordered(false);
            setFocusable(false);
        } else {
            setColors(theme.getColor(LayoutManager.menuBackground), theme.getColor(LayoutManager.menuBackground), theme.getColor(LayoutManager.menuBackground), 0x000000, 0x333333, 0xffffff, 0x01);
        }
        this.compact = compact;
        this.actions = actions;
        values = new Vector(0);
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                addItem(items[i]);
            }
        }
    }

    /**
     * Finds the source among the children by position and selects it, without firing.
     */
    public final void handleEvent(UiEvent e) {
        if (e.getSource() instanceof TextItem) {
            Enumeration items = getChildren().elements();
            int index = 0;
            while (items.hasMoreElements()) {
                TextItem item = (TextItem) items.nextElement();
                if (item == e.getSource()) {
                    select(index);
                    return;
                } else {
                    index++;
                }
            }
        }
    }

    public final void clear() {
        removeAllChildren();
        values.removeAllElements();
    }

    /**
     * The name is the item's position before it is added. Selecting the first item at once means a
     * new list starts on it.
     */
    public final void addItem(String name) {
        int count = getChildren().size();
        // the first nine items get a number-key icon in compact mode
        String prefix = (count <= 8 && compact) ? "`iquickbutton.10/" + count + "`  " : "";
        TextItem item = new MenuButton(getChildren().size() + "", prefix + name, this);
        item.setStyle(7);
        item.setBackgroundColor(0xffffff);
        item.setTextColor(0);
        addChild(item);
        if (getChildren().size() == 1) {
            select(0);
        }
    }

    public final void addValueItem(String name, Object value) {
        addItem(name);
        values.addElement(value);
    }

    /**
     * An index outside the items returns false and changes nothing. Only the chosen item is marked
     * to scroll into focus, and when scrollOnSelect is set the view centres on its middle; for
     * example, y 40 and height 20 centre on 50.
     */
    public final boolean select(int index) {
        if (index >= 0 && index < getChildren().size()) {
            Enumeration items = getChildren().elements();
            int i = 0;
            while (items.hasMoreElements()) {
                TextItem item = (TextItem) items.nextElement();
                if (index == i++) {
                    item.setScrollToFocus(true);
                    if (scrollOnSelect) {
                        item.updateChildren();
                        scrollToCenter(item.getY() + (item.getHeight() >> 1));
                    }
                } else {
                    item.setScrollToFocus(false);
                    item.updateChildren();
                }
            }
            selected = index;
            return true;
        }
        return false;
    }

    public final void refresh() {
        // 80% of the canvas width; for example, 240 gives 192.
        setItemWidth((MainCanvas.getCanvasWidth() * 80) / 100);
        setLeft(1);
        layoutChildren();
    }

    /**
     * With an item width set, each item gets that width and the menu shrinks to the widest text
     * plus the left padding and 11 pixels. The selection is applied again last so scrolling
     * follows the new layout.
     */
    protected final void layoutItems() {
        viewportHeight = contentHeight;
        if (itemWidth != -1) {
            int maxTextWidth = 0;
            Enumeration i = getChildren().elements();
            while (i.hasMoreElements()) {
                TextItem item = (TextItem) i.nextElement();
                item.setWidth(itemWidth);
                int textWidth = item.getTextWidth();
                if (textWidth > maxTextWidth) {
                    maxTextWidth = textWidth;
                }
            }
            width = maxTextWidth + paddingLeft + 6 + 5;
            updateLayout();
        }
        super.layoutItems();
        select(selected);
    }

    public final void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public final void setItemWidth(int width) {
        this.itemWidth = width;
    }

    /**
     * Coordinates are made relative to the menu before they are passed on. Type 3 inside a visible
     * menu fires the selected item as FIRE would.
     */
    public final void pointerEvent(int x, int y, int type) {
        scrollOnSelect = true;
        if (type == 1 || type == 2) {
            scrollOnSelect = false;
        }
        if (containsPoint(x, y)) {
            super.pointerEvent(x - left, y - top, type);
            if (type == 3) {
                if (isVisible()) {
                    handleKey(-1, Canvas.FIRE);
                }
            }
        }
    }

    private void fireSelected() {
        if (actions == null) {
            // Without actions the event carries the selected child itself; with actions the array
            // is indexed by selected.
            handler.handleEvent(new UiEvent(this, 1, getChildren().elementAt(selected)));
        } else {
            handler.handleEvent(actions[selected]);
        }
    }

    /**
     * Returns false for every key it acts on, including LEFT and RIGHT, which change nothing, and
     * true for any other key.
     */
    public final boolean handleKey(int keyCode, int type) {
        scrollOnSelect = true;
        if (type == Canvas.FIRE) {
            // FIRE on an empty menu fires nothing.
            if (selected < getChildren().size()) {
                fireSelected();
            }
            return false;
        } else if (type == Canvas.UP || type == Canvas.DOWN) {
            // at most once round the items: none, or none visible, leaves the selection
            for (int count = getChildren().size(); count > 0; count--) {
                // Moving up from 0 wraps to the last index and moving down from the last wraps to
                // 0, skipping hidden items. With three items and item 1 hidden, down from 0 lands
                // on 2.
                selected += (type == Canvas.UP ? -1 : 1);
                if (selected < 0) {
                    selected = getChildren().size() - 1;
                }
                if (selected >= getChildren().size()) {
                    selected = 0;
                }
                if (((TextItem) (getChildren().elementAt(selected))).isVisible()) {
                    break;
                }
            }
            select(selected);
            return false;
        } else if (keyCode == Canvas.KEY_NUM1) {
            if (select(0)) {
                fireSelected();
            }
            return false;
        } else if (keyCode == Canvas.KEY_NUM2) {
            if (select(1)) {
                fireSelected();
            }
            return false;
        } else if (keyCode == Canvas.KEY_NUM3) {
            if (select(2)) {
                fireSelected();
            }
            return false;
        } else if (keyCode == Canvas.KEY_NUM4) {
            if (select(3)) {
                fireSelected();
            }
            return false;
        } else if (keyCode == Canvas.KEY_NUM5) {
            if (select(4)) {
                fireSelected();
            }
            return false;
        } else if (keyCode == Canvas.KEY_NUM6) {
            if (select(5)) {
                fireSelected();
            }
            return false;
        } else if (keyCode == Canvas.KEY_NUM7) {
            if (select(6)) {
                fireSelected();
            }
            return false;
        } else if (keyCode == Canvas.KEY_NUM8) {
            if (select(7)) {
                fireSelected();
            }
            return false;
        } else if (keyCode == Canvas.KEY_NUM9) {
            if (select(8)) {
                fireSelected();
            }
            return false;
        } else if (type == Canvas.LEFT || type == Canvas.RIGHT) {
            return false;
        }
        return true;
    }

    public final int getSelected() {
        return selected;
    }

    public final Object getTag() {
        return getName();
    }

    public final Object getUserData() {
        return null;
    }

    /**
     * Null when selected is past the end of the stored values.
     */
    public final Object getSelectedValue() {
        if (selected < values.size()) {
            return values.elementAt(selected);
        }
        return null;
    }

    /**
     * Selects the first item whose value equals the argument; null or no match returns false and
     * leaves the selection as it was.
     */
    public final boolean selectValue(Object value) {
        if (value != null) {
            for (int i = 0; i < values.size(); i++) {
                if (value.equals(values.elementAt(i))) {
                    select(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Vector throws ArrayIndexOutOfBoundsException for an index with no stored value.
     */
    public final Object getValue(int index) {
        return values.elementAt(index);
    }
}
