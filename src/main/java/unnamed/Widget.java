/*
 * Base of the widget tree: each Widget holds its box, padding, a Vector of children and a vertical
 * scroll state, and child positions are relative to the parent's content area. layoutChildren
 * stacks children, and updateContentHeight derives the scroll extent. scrollToCenter picks a
 * clamped scroll target that paint eases toward while drawing visible children translated and
 * clipped. Pointer events descend by hit test in content coordinates, key events climb through
 * passKeyToParent to the parent's onKeyPress, and focus moves through the tree in depth-first
 * order.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.LayoutManager;

public abstract class Widget implements PointerTarget {
    
    protected int left;
    protected int top;
    protected int width;
    protected int height;
    protected int paddingLeft;
    protected int paddingTop;
    protected int contentWidth;
    /**
     * Visible content height; it is used to clamp scrolling and as the height of each child's
     * clip.
     */
    protected int viewportHeight;
    /**
     * Scroll position in pixels that paint moves scrollOffset toward.
     */
    protected int scrollTarget;
    /**
     * Stored as 16.16 fixed point: the pixel value is scrollOffset >> 16, and paint makes it equal
     * to scrollTarget << 16 once it settles.
     */
    protected int scrollOffset;
    /**
     * Bottom of the lowest visible child, written by updateContentHeight.
     */
    protected int contentHeight;
    protected Parent handler;
    private String name;
    private Widget parent;
    private Vector children;
    /**
     * 0 stacks children vertically, 2 stacks them centered in the viewport, and any other value
     * leaves their positions alone.
     */
    private int layoutMode;
    /**
     * Hidden widgets are skipped by height sums, hit tests and painting, but layout still sets
     * their top and width.
     */
    private boolean visible = true;
    private boolean scrollToFocus = false;
    private boolean focusable = true;
    protected int childSpacing = 2;
    protected boolean scrollEnabled = true;
    protected final LayoutManager theme;
    private Object userData;
    
    public Widget(Parent handler) {
        this(null, handler);
    } //()

    public Widget(String name, Parent handler) {
        this.handler = handler;
        this.children = new Vector();
        this.layoutMode = 0;

        theme = LayoutManager.getInstance();
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        } //if
    } //()

    public final void dispatchEvent(UiEvent event) {
        if (handler != null) handler.handleEvent(event);
    } //dispatchEvent

    public void setLeft(int value) {
        this.left = value;
    }
    
    public void setTop(int value) {
        this.top = value;
    }
    
    public void setWidth(int value ) {
        this.width = value;
    }

    public void setHeight(int value) {
        this.height = value;
    }
    
    public void layoutChildren() {
        int y = 0;
        Enumeration child = null;
        switch (layoutMode) {
            case 2: // vertical, centered
                // Centering pass: every child gets contentWidth, and visible ones add height plus
                // spacing. With viewportHeight 100, visible heights 20 and 30 and spacing 2, sum
                // is 54 and y starts at 23.
                int sum = 0;
                for (child = children.elements(); child.hasMoreElements();) {
                    Widget item = (Widget) child.nextElement();
                    item.setWidth(contentWidth);
                        if (item.visible) {
                        sum += item.height + childSpacing;
                        } //if
                } //for
                y = (viewportHeight - sum) >> 1;
                // Content taller than the viewport starts at the top instead of above it.
                if (y < 0) y = 0;

                // note: no "break" here, continues in the VERTICAL mode below
                // because the real difference is only the starting position

            case 0: // vertical
                for (child = children.elements(); child.hasMoreElements();) {
                    Widget item = (Widget) child.nextElement();
                    item.setTop(y);
                    // Mode 2 already set the widths in the pass above.
                    if (layoutMode != 2) {
                        item.setWidth(contentWidth);
                    } //if
                    if (item.visible) {
                        // A hidden child does not advance y, so it shares its top with the next
                        // child.
                        y += item.height + childSpacing;
                    } //if
                } //for
                break;
            default:
                break;
        } //switch
        // This runs for every mode, so content height tracks the children even when they were not
        // moved.
        updateContentHeight();
    } //layoutChildren

    protected void updateContentHeight() {
        this.contentHeight = 0;
        for (Enumeration child = children.elements(); child.hasMoreElements();) {
            Widget c = (Widget) child.nextElement();
            // With no visible children contentHeight stays 0.
            if (c.visible && c.top + c.height > this.contentHeight) {
                this.contentHeight = c.top + c.height;
            } //if
        } //for
    } //updateContentHeight

    public Object getUserData() {
        return userData;
    }

    public void setUserData(Object data) {
        userData = data;
    }

    public final Widget getParent() {
        return parent;
    }

    public final void setParent(Widget parent) {
        this.parent = parent;
    }

    public final Vector getChildren() {
        return children;
    }

    public final void setChildren(Vector children) {
        this.children = children;
    }

    public void addChild(Widget child) {
        child.parent = this;
        children.addElement(child);
    } //addChild

    public void removeChild(Widget child) {
        if (child != null) {
            child.parent = null;
            children.removeElement(child);
        } //if
    } //removeChild

    public final void insertChild(Widget child, int i) {
        if (child != null) {
            child.parent = this;
            children.insertElementAt(child, i);
        } //if
    } //insertChild

    public void removeAllChildren() {
        children.removeAllElements();
    } //removeAllChildren

    public Widget findChildByName(String name) {
        for (Enumeration c = children.elements(); c.hasMoreElements();) {
            Widget item = (Widget) c.nextElement();
            // Returns the first child in order with an equal name; names are never null, since the
            // constructor stores an empty string for null.
            if (item.name.equals(name)) {
                return item;
            } //if
        } //for
        return null;
    } //findChildByName

    // Attempts to scroll the widget vertically so the given location is centered in view
    public void scrollToCenter(int desiredY) {
        // Clamps the target to 0..contentHeight - viewportHeight: with contentHeight 300,
        // viewportHeight 100 and desiredY 280, 230 is cut to 200.
        if (contentHeight > viewportHeight) {
            scrollTarget = desiredY - (viewportHeight >> 1);
            if (scrollTarget < 0) {
                scrollTarget = 0;
            } else if (scrollTarget > contentHeight - viewportHeight) {
                scrollTarget = contentHeight - viewportHeight;
            } //if
        } else {
            scrollTarget = 0;
        } //if
    } //scrollToCenter

    // Tells the parent widget that it should attempt to scroll its content to make this widget visible
    protected void scrollParentToSelf() {
        if (scrollToFocus && parent != null) {
            // A widget taller than the parent's viewport is aimed at its top plus half a viewport,
            // which puts its top at the viewport's top edge.
            if (height > parent.viewportHeight) {
                parent.scrollToCenter(top + (parent.viewportHeight >> 1));
            } else {
                parent.scrollToCenter(top + (height >> 1));
            } //if
        } //if
    } //scrollParentToSelf

    // Tests whether two widgets are in a parent-child relation (directly, or indirectly)
    public final boolean containsDescendant (Widget other) {
        // Depth-first; a widget counts as containing itself.
        if (this == other) {
            return true;
        } //if
        for (Enumeration e = children.elements(); e.hasMoreElements();) {
            Widget child = (Widget) e.nextElement();
            if (child == other) {
                return true;
            } //if
            if (child.containsDescendant(other)) {
                return true;
            } //if
        } //for
        return false;
    } //containsDescendant

    public final Widget getNextFocus(boolean deepSearch) {
        // Pre-order step: go to the first child, else to the next sibling via the parent; a root
        // without children returns itself.
        if (children.isEmpty()) {
            if (parent != null) {
                return parent.findNextSibling(this, deepSearch);
            } else {
                return this;
            } //if
        } else {
            // try down
            return (Widget) children.firstElement();
        } //if
    } //getNextFocus

    private Widget findNextSibling(Widget fromChild, boolean deepSearch) {
        Widget nextSibling;
        // For the last child, the step climbs one level and asks the grandparent for this widget's
        // next sibling.
        if (fromChild == children.lastElement()) {
            if (parent != null) {
                nextSibling = parent.findNextSibling(this, deepSearch);
                // Without deepSearch, an ascent that found nothing after this widget returns it
                // unchanged, and focus stays on fromChild.
                if (deepSearch || nextSibling != this) {
                    return parent.findNextSibling(this, deepSearch);
                } else {
                    return fromChild;
                } //if
            } else {
                if (deepSearch) {
                    // At the root, deepSearch returns the root itself, whose getNextFocus descends
                    // to its first child again.
                    return this;
                } else {
                    return fromChild;
                } //if
            } //if
        } //if

        // A fromChild that is not a child gives -1, so the first child is returned.
        int i = children.indexOf(fromChild);

        if (i + 1 < children.size()) {
            return (Widget) children.elementAt(i + 1);
        } else {
            return fromChild;
        } //if
    } //findNextSibling

    public final Widget getPreviousFocus(boolean deepSearch) {
        Widget node = this;
        Widget item;

        if (node.parent != null) {
            // The first child moves up to its parent unless that parent is the root.
            if (node == node.parent.children.firstElement()) {
                if (node.parent.parent != null) {
                    //try up
                    return node.parent;
                } //if

                // only if deep search
                if (deepSearch) {
                    // With deepSearch, the first top-level child wraps to the last leaf of the
                    // last top-level child.
                    return ((    Widget) node.parent.children.lastElement()).lastLeaf();
                } //if
            } //if

            int i = node.parent.children.indexOf(node);
            if (i > 0) {
                item = (Widget) node.parent.children.elementAt(i - 1);
                return item.lastLeaf();
            } //if

            // Reached only for a top-level first child without deepSearch, so focus stays put.
            return node;
        } else if (deepSearch){
            return lastLeaf();
        } //if

        // A root without deepSearch goes forward instead, to its first child if it has one.
        return getNextFocus(deepSearch);
    } //getPreviousFocus

    private Widget lastLeaf() {
        if (!children.isEmpty()) {
            return ((Widget) children.lastElement()).lastLeaf();
        } //if
        return this;
    } //lastLeaf

    public boolean onKeyPress(int keyCode, int keyType) {
        return true;
    } //onKeyPress

    // Hook for a widget to refresh its look after its state (e.g. the focus) changed
    public void updateChildren() {
    } //updateChildren

    public boolean passKeyToParent(int keyCode, int keyType) {
        if (parent == null) {
            return true;
        } //if
        // Returns true when there is no parent; otherwise the parent's onKeyPress decides, and in
        // this base class it returns true.
        return parent.onKeyPress(keyCode, keyType);
    } //passKeyToParent

    public void pointerEvent(int x, int y , int eventType) {
        x -= paddingLeft;
        // Converts to content coordinates: padding is subtracted and the scroll offset in pixels
        // is added.
        y -= paddingTop - (scrollOffset >> 16);

        Enumeration child = children.elements();
        for (; child.hasMoreElements();) {
            Widget item = (Widget) child.nextElement();
            // The first visible child, in order, that contains the point gets it in its own
            // coordinates, and the search stops.
            if (item.visible && item.containsPoint(x, y)) {
                item.pointerEvent(x - item.left, y - item.top, eventType);
                return;
            } //if
        } //for
    } //pointerEvent

    public final int translateX(int x) {
        if (parent != null) {
            // Maps a screen x into this widget's content coordinates by subtracting the left and
            // padding of each widget up the chain; translateY also adds each scroll offset.
            return parent.translateX(x) - left - paddingLeft;
        } else {
            return x - left - paddingLeft;
        } //if
    } //translateX

    public final int translateY(int y) {
        if (parent != null) {
            return parent.translateY(y) - top - paddingTop + (scrollOffset >> 16);
        } else {
            return y - top - paddingTop + (scrollOffset >> 16);
        } //if
    } //translateY

    protected final boolean containsPoint(int x, int y) {
        if (x >= left && x < left + width && y >= top && y < top + height) {
            return true;
        } else {
            return false;
        } //if
    } //containsPoint

    public void paint(Graphics g) {
        int diff = scrollOffset - (scrollTarget << 16);
        if (diff != 0) {
            int ofs;
            // The offset moves half the remaining distance per paint and snaps when under 3 pixels
            // away: from 0 toward 20 it goes 10, 15, 17.5, then 20.
            if (diff > 0) {
                ofs = diff >> 16;
            } else {
                ofs = -diff >> 16;
            } //if
            if (ofs < 3) {
                scrollOffset = scrollTarget << 16;
            } else {
                scrollOffset -= diff >> 1;
            } //if
        } //if

        int yTranslate = scrollOffset >> 16;

        if (children.isEmpty() == false) {
            // The origin moves to the content area, shifted up by the scroll, so children paint at
            // their own left and top.
            g.translate(left + paddingLeft, top + paddingTop - yTranslate);

            int px = g.getClipX();
            int py = g.getClipY();
            int pw = g.getClipWidth();
            int ph = g.getClipHeight();

            // draw the child nodes
            for (Enumeration node = children.elements(); node.hasMoreElements();) {
                Widget item = (Widget) node.nextElement();
                // Children outside the band from yTranslate to yTranslate + height are skipped.
                if (item.visible && item.top + item.height > yTranslate
                                  && item.top < yTranslate + height) {
                    // clipRect intersects the current clip, so the saved clip is restored after
                    // each child before the next one narrows it again.
                    g.clipRect(0, yTranslate, contentWidth, viewportHeight);
                    item.paint(g);
                    g.setClip(px, py, pw, ph);
                } //if
            } //for

            // Undoes the translation so the caller's coordinates are unchanged.
            g.translate(-left - paddingLeft, -top - paddingTop + yTranslate);
        } //if
    } //paint

    public String toString() {
        return name;
    }

    public final void setLayoutMode(int mode) {
        this.layoutMode = mode;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isScrollToFocus() {
        return scrollToFocus;
    }

    public void setScrollToFocus(boolean scrollToFocus) {
        this.scrollToFocus = scrollToFocus;
    }

    public final boolean isFocusable() {
        return focusable;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public final int getOffsetX() {
        return paddingLeft;
    }

    public final int getOffsetY() {
        return paddingTop;
    }

    public final int getContentWidth() {
        return contentWidth;
    }

    public final void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public final void scrollTo(int target) {
        scrollTarget = target;
    }

    public final void resetScrollOffset(int offset) {
        scrollOffset = 0;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getX() {
        return left;
    }

    public final int getY() {
        return top;
    }

    public boolean canScroll() {
        // Scrolling needs scrolling enabled, content taller than the viewport, and nonzero
        // content.
        return scrollEnabled && contentHeight > viewportHeight && contentHeight > 0;
    }

    public final String getName() {
        return name;
    }

} //Widget
