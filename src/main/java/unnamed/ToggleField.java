package unnamed;

import com.ralnerex.messenger.MessengerController;

final class ToggleField extends TextItem {

    private final ExpandablePanel owner;

    ToggleField(ExpandablePanel owner, String image, String text, Parent handler) {
        super(image, text, (Parent) null);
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
        
    public final boolean passKeyToParent(int cmdCode, int slot) {
        if (slot == 8) {
            owner.setExpanded(!owner.isExpanded());
            return false;
        } else {
            return getParent().passKeyToParent(cmdCode, slot);
        } //if
    } //passKeyToParent
} //ToggleField
