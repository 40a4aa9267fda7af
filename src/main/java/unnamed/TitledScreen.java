/*
 * Screen item that keeps a centred, non-focusable title as its first child. setTitle changes the
 * text and puts the title back at position 0 if it is no longer among the children.
 */
package unnamed;

public class TitledScreen extends BaseItem {

  private final TextItem titleItem;

  public TitledScreen(String paramString1, Parent paramBaseItem, String paramString2) {
    super(paramString1, paramBaseItem);
    this.titleItem = new TextItem(paramString1 + "_title", paramString2, paramBaseItem);
    this.titleItem.setAlignment(1);
    this.titleItem.setFocusable(false);
    // The title's parent is set to this screen after construction, before it is inserted first in
    // the child list.
    this.titleItem.setParent(this);
    getChildren().insertElementAt(this.titleItem, 0);
  }

  public final TextItem getTitleItem() {
    return this.titleItem;
  }

  public final void setTitle(String paramString) {
    this.titleItem.setText(paramString);
    this.titleItem.setAlignment(1);
    this.titleItem.setFocusable(false);
    this.titleItem.setParent(this);
    if (!getChildren().contains(this.titleItem)) {
      getChildren().insertElementAt(this.titleItem, 0);
    }
  }
}
