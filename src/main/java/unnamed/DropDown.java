/*
 * Single-choice field: valueItem shows the chosen option's text, and a hidden SelectionMenu child
 * holds the options. Slot 8 in passKeyToParent toggles the list, and so does a pointer type 3 that
 * ends no drag. Opening lays the list over the value box in layout mode 1. Closing copies the
 * selected text into valueItem and sends handler an event with code 11. The select methods change
 * the value without sending that event.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.LayoutManager;

public final class DropDown extends TextInputField {
    
    private final AnimatedIcon arrow;
    private final SelectionMenu optionList;
    /**
     * Corner images used by paint: 1 upper left, 3 lower left, 0 upper right, 2 lower right.
     */
    private Image[] arrowImages;
    private boolean dragging=false;
    
    public DropDown(String name, String label, String[] options, Parent style) {
        // options must be null or non-empty, since options[0] becomes the initial text.
        super(name, label, options == null ? "" : options[0], style);
        LayoutManager lm = LayoutManager.getInstance();

        arrowImages = new Image[4];
        arrowImages[0] = lm.getImage("dd-upr");
        arrowImages[1] = lm.getImage("dd-upl");
        arrowImages[2] = lm.getImage("dd-botr");
        arrowImages[3] = lm.getImage("dd-botl");
        arrow = new AnimatedIcon("dropdown", 1, true);
        optionList = new SelectionMenu("", options, null, style, false, 1, null);
        optionList.setDropDownMode(true);
        optionList.setVisible(false);
        optionList.setAnchor(valueItem.height + 3 * LayoutManager.getInstance().getLineHeight(0));
        addChild(optionList);
        valueItem.setStyle(12);
    }

    public final void setWidth(int con) {
        valueItem.setWidth(con);
        // valueItem is sized first so the list copies the width it settled on.
        optionList.setWidth(valueItem.width);
        super.setWidth(con);
        // The viewport equals the content height left by super.setWidth, and the outer height adds
        // 7 pixels.
        viewportHeight = contentHeight;
        height = viewportHeight+4+3;
    }

    public final void selectIndex(int index) {
        optionList.select(index);
        // The option's TextItem is the child named by the decimal string of getSelected(); handler
        // gets no event here.
        valueItem.setText( ((TextItem) optionList.findChildByName("" + optionList.getSelected())).getText());
    }
    
    public final void selectByText(String val) {
        // i counts menu children in order, so it is the index passed to selectIndex; val must not
        // be null, and with no case-insensitive match nothing changes.
        int i = 0;
        for (Enumeration e = optionList.getChildren().elements(); e.hasMoreElements(); ) {
            TextItem it = (TextItem) e.nextElement();
            if (it.getText().toLowerCase().equals(val.toLowerCase())) {
                selectIndex(i);
                return;
            } //if
            i++;
        } //for
    }

    public final boolean selectValue(Object item) {
        boolean b;
        // valueItem is updated only when the menu accepted the value; the result is returned
        // either way.
        if (b = optionList.selectValue(item)) {
            valueItem.setText(((TextItem) optionList.findChildByName("" + optionList.getSelected())).getText());
        } //if
        return b;
    }

    protected final void scrollParentToSelf() {
        super.scrollParentToSelf();
        // Losing scroll focus while the list is open closes it through the slot 8 path, which also
        // copies the text and notifies handler.
        if (!isScrollToFocus() && optionList.isVisible())
            passKeyToParent(0, 8);
        arrow.setState(isScrollToFocus() ? optionList.getChildren().size()>0?1:0 : 0);
    }

    public final void pointerEvent(int x, int y, int eventType) {

        // Type 2 marks a drag so the type 3 that ends it does not toggle the list; type 1 clears
        // the mark.
        if (eventType==1) dragging=false;
        if (!optionList.isVisible()) {
            if (eventType == 3) {
                super.pointerEvent(x, y, eventType);
            }
        } else {
            if (eventType == 1 || eventType == 2) {
                if (eventType==2) dragging=true;
                optionList.pointerEvent(x, y, eventType);
            } else if (eventType == 3 && !dragging) {
                passKeyToParent(-1, 8);
            }
        }
    }

    public final boolean passKeyToParent(int cmdCode, int slot) 
    {
        if (isEditable()){
            if (slot == 8 && optionList.getChildren().size()>0) {
                optionList.setVisible(!optionList.isVisible());
                if (!optionList.isVisible()) {
                    setLayoutMode(0);
                    final String str = ((TextItem) optionList.findChildByName("" + optionList.getSelected())).getText();
                    valueItem.setText(str);
                    notifySelectionChanged();
                } else {
                    // In Widget.layoutChildren mode 1 moves no child, so the placement set below
                    // holds.
                    setLayoutMode(1);
                    optionList.setLeft(valueItem.left);
                    optionList.setTop(valueItem.top);
                    optionList.setWidth(valueItem.width);
                }
                if (getParent() != null) {
                    getParent().layoutChildren();
                    getParent().scrollToCenter(top + (height >> 1));
                }
                // Returns false after a toggle, the list's own result for other keys while open,
                // and true otherwise, including when not editable.
                return false;
            } else if (optionList.isVisible()) {
                return optionList.handleKey(cmdCode, slot);
            } //if
        } //if
        return true;
    }

    public final void notifySelectionChanged() {
        if (handler!=null) {
            String s = valueItem.getText();
            handler.handleEvent(new UiEvent(this, 11, s));
        }
    } //notifySelectionChanged

    public final void paint(Graphics g) {
        super.paint(g);
        if (!optionList.isVisible()) {
            // xx is 23 pixels left of the value box's right edge; for left 10, paddingLeft 2,
            // valueItem.left 0 and width 120, xx = 109.
            int xx = left + paddingLeft + valueItem.left + valueItem.width - 18 - 5;
            int yy = top + paddingTop + valueItem.top + 3;
            int h = valueItem.height - 6;
            LayoutManager.fillGradient(g, xx, yy + 1, 17, h - 1, 16711422, 13487565);
            g.setColor(6710886);
            g.drawLine(xx, yy, xx, yy + h);
            arrow.draw(g, xx + 8 + 1 - (arrow.getWidth() >> 1), yy + (h >> 1) - (arrow.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            
            int leftIL=left + paddingLeft + valueItem.left+4;
            g.drawImage(arrowImages[1], leftIL, yy-1, Graphics.TOP|Graphics.LEFT);
            g.drawImage(arrowImages[3], leftIL, yy + valueItem.height - 5 - arrowImages[3].getHeight(), Graphics.TOP|Graphics.LEFT);
            g.drawImage(arrowImages[0], leftIL+valueItem.width - arrowImages[0].getWidth()-8, yy-1, Graphics.TOP|Graphics.LEFT);
            g.drawImage(arrowImages[2], leftIL+valueItem.width - arrowImages[2].getWidth()-8, yy + valueItem.height - 5 - arrowImages[2].getHeight(), Graphics.TOP|Graphics.LEFT);

        } //if
    } //paint

    public final SelectionMenu getOptionList(){
        return  optionList;
    }

    public final boolean canScroll() {
        return optionList.canScroll();
    }
} //DropDown
