package unnamed;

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
        if (view != null && view.canScroll() && (keyType == 1 || keyType == 6)) {
            int old = view.scrollTarget;
            int step = 3 * theme.getLineHeight(alignment);
            view.scrollToCenter(old + (view.viewportHeight >> 1) + (keyType == 1 ? -step : step));
            if (view.scrollTarget != old) {
                return false;
            }
        }
        return keyType == 8 || super.passKeyToParent(keyCode, keyType);
    }
}
