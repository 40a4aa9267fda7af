package unnamed;

public class TitledScreen extends BaseItem {

  private final TextItem titleItem;

  public TitledScreen(String paramString1, Parent paramBaseItem, String paramString2) {
    super(paramString1, paramBaseItem);
    this.titleItem = new TextItem(paramString1 + "_title", paramString2, paramBaseItem);
    this.titleItem.setAlignment(1);
    this.titleItem.setSelectable(false);
    this.titleItem.setOwner(this);
    getEntries().insertElementAt(this.titleItem, 0);
  }

  public final TextItem getTitleItem() {
    return this.titleItem;
  }

  public final void setTitle(String paramString) {
    this.titleItem.setText(paramString);
    this.titleItem.setAlignment(1);
    this.titleItem.setSelectable(false);
    this.titleItem.setOwner(this);
    if (!getEntries().contains(this.titleItem)) {
      getEntries().insertElementAt(this.titleItem, 0);
    }
  }
}
