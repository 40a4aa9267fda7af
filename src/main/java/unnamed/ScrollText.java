package unnamed;

import javax.microedition.lcdui.Canvas;

/*
 * A long text that is read by scrolling (layout.xml <textscroll>, the about text, the participant
 * list of a group chat): it keeps the focus while up/down scroll the screen it is shown in (its
 * target, else its container) by three lines; at either end the keys go on as usual. Fire is not
 * taken: it goes on to the centre soft key of the panel.
 */
public final class ScrollText extends TextItem {

    private Widget target;

    public ScrollText(String id, String text, Parent parent) {
        super(id, text, parent);
        setFocusable(true);
        setHideFocusColors(true);
    }

    public final void setTarget(DetailScreen target) {
        this.target = target;
    }

    public final boolean passKeyToParent(int keyCode, int keyType) {
        Widget view = target != null ? target : getParent();
        if (view != null && view.canScroll() && (keyType == Canvas.UP || keyType == Canvas.DOWN)) {
            int old = view.scrollTarget;
            int step = 3 * theme.getLineHeight(alignment);
            view.scrollToCenter(old + (view.viewportHeight >> 1) + (keyType == Canvas.UP ? -step : step));
            if (view.scrollTarget != old) {
                return false;
            }
        }
        return keyType == Canvas.FIRE || super.passKeyToParent(keyCode, keyType);
    }
}
