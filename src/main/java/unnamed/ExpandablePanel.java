package unnamed;

import javax.microedition.lcdui.Canvas;

/*
 * A panel with a title line (a ToggleField named "ex_panel_title_name") that shows or hides its
 * other children, e.g. the comments and the likes under a lifestream entry. FIRE toggles it.
 */
public final class ExpandablePanel extends BaseItem {

    private final String title;
    private final ToggleField titleItem;
    private boolean expanded;

    public ExpandablePanel(String id, String title, boolean expanded, Parent handler) {
        super(id, handler);
        this.title = title;
        this.titleItem = new ToggleField(this, "ex_panel_title_name", title, handler);
        this.titleItem.setAlignment(1);
        addChild(this.titleItem);
        this.scrollEnabled = false;
        setStyle(13);
        setFocusable(true);
        this.expanded = expanded;
    } //()

    public final void addChild(Widget child) {
        super.addChild(child);
        child.setVisible(expanded || child == titleItem);
    } //addChild

    public final boolean isExpanded() {
        return expanded;
    } //isExpanded

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
        for (int i = 1; i < getChildren().size(); i++) {
            ((Widget) getChildren().elementAt(i)).setVisible(expanded);
        } //for
        setWidth(width);
        if (getParent() != null) {
            getParent().layoutChildren();
        } //if
    } //setExpanded

    // shows the number of entries behind the title, e.g. "Comments (3)"
    public final void setItemCount(int count) {
        titleItem.setText(count > 0 ? title + " (" + count + ")" : title);
    } //setItemCount

    public final void setWidth(int width) {
        super.setWidth(width);
        layoutChildren();
        viewportHeight = contentHeight + 2;
        height = viewportHeight + 4;
    } //setWidth

    public final boolean passKeyToParent(int keyCode, int keyType) {
        if (keyType == Canvas.FIRE) {
            setExpanded(!expanded);
            return false;
        } //if
        return super.passKeyToParent(keyCode, keyType);
    } //passKeyToParent
} //ExpandablePanel
