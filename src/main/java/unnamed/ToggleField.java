/*
 * Text item that flips its owning ExpandablePanel open or closed. When it lacks scroll focus,
 * pointer type 3 first gives it focus through the display manager, and the next one toggles. The
 * FIRE key toggles at once, and every other key goes to the parent, which must exist.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import com.ralnerex.messenger.MessengerController;

final class ToggleField extends TextItem {

    private final ExpandablePanel owner;

    ToggleField(ExpandablePanel owner, String id, String text, Parent handler) {
        super(id, text, null);
        this.owner = owner;
    } //()

    public final void pointerEvent(int x, int y, int eventType) {
        if (eventType == 3) {
            if (!isScrollToFocus()) {
                MessengerController.getInstance2().getDisplayManager().setFocus(this);
            } else {
                owner.setExpanded(!owner.isExpanded());
            } //if
        } //if
    } //pointerEvent
        
    public final boolean passKeyToParent(int keyCode, int keyType) {
        if (keyType == Canvas.FIRE) {
            owner.setExpanded(!owner.isExpanded());
            return false;
        } else {
            return getParent().passKeyToParent(keyCode, keyType);
        } //if
    } //passKeyToParent
} //ToggleField
