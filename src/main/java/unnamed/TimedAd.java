package unnamed;

import com.ralnerex.messenger.MessengerController;

import javax.microedition.lcdui.Graphics;

public final class TimedAd extends PopupItem implements InteractiveComponent {

  private boolean dismissed = false;
  private final PopupManager dismisser;
  private final Drawable icon;
  private final TextItem titleItem;
  private final Object payload;
  private int durationMs = 2000;
  private long shownAt;

  public TimedAd(String paramString1, String paramString2, String paramString3,
                 Parent paramBaseItem, Object paramObject, PopupManager paramDismissListener) {

    super(paramString1, paramBaseItem, MessengerController.getInstance2().getDisplayManager());

    this.setColors(16777215, 16777215, 16777215, 0, 3355443, Styles.getColor(com.ralnerex.messenger.LayoutManager.popupStyle), 0);

    this.payload = null;
    this.dismisser = paramDismissListener;
    this.icon = new AnimatedIcon(paramString3, 1);
    this.titleItem = new TextItem("", paramString2, paramBaseItem);
    this.titleItem.setAlignment(2);
    this.titleItem.setSelectable(false);
    this.addItem(this.titleItem);
    this.setX(2);
    resize(MainCanvas.getCanvasWidth() - 2 - 2);
  }

  protected final void adjustHeight() {
    super.adjustHeight();
    this.itemHeight = (this.itemHeight + 3 < this.icon.getHeight() + 5 + 5 ? this.icon.getHeight() + 5 + 5 : this.itemHeight + 3);
  }

  public final void refresh2() {
    this.titleItem.resize(this.itemWidth - this.icon.getWidth() - 4);
    this.titleItem.setX(this.icon.getWidth() + 4);
    int i;
    if ((i = this.titleItem.getHeight()) < this.icon.getHeight()) {
      this.titleItem.setY(3 + 2 + (this.icon.getHeight() - i) / 2);
    } else {
      this.titleItem.setY(3);
    }
    adjustHeight();
  }

  public final boolean handleKey(int i1, int i2) {
    if (this.dismissed) {
      this.dismisser.dismiss(this);
      return false;
    }
    return true;
  }

  public final void pointerEvent(int i1, int i2, int i3) {
    super.pointerEvent(i1, i2, i3);
  }

  public final void paint(Graphics g) {
    super.paint(g);
    if (this.sliding) {
      g.translate(0, this.slideOffset);
    }
    this.icon.draw(g, this.itemX + this.paddingLeft + 2 + 3, this.itemY + this.paddingTop + 2 + 3, 20);
    if (this.sliding) {
      g.translate(0, -this.slideOffset);
    }
    // The display time starts once the popup stops sliding.
    if ((!this.sliding) && (this.shownAt == 0L)) {
      this.shownAt = (MainCanvas.getElapsedMillis() + this.durationMs);
    } else if ((!this.sliding) && (this.shownAt < MainCanvas.getElapsedMillis())) {
      this.dismisser.dismiss(this);
    }
  }

  public final Object getTag() {
    return this.payload;
  }

  public final void setDuration(int paramInt) {
    paramInt = 5000;
    this.durationMs = paramInt;
  }

  public final void markDismissed(boolean paramBoolean) {
    this.dismissed = true;
  }

  public final void refresh() {
    this.setX(2);
    resize(MainCanvas.getCanvasWidth() - 2 - 2);
  }
}
