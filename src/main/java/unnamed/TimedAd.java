/*
 * Popup that shows an animated icon beside a line of text and removes itself a set time after it
 * stops sliding in. The constructor sizes it to the canvas width less 2 pixels on each side.
 * layoutItems places the title right of the icon and centres a shorter title against it. paint
 * starts the timer on the first paint after sliding ends and asks the PopupManager to dismiss the
 * popup once that time has passed.
 */
package unnamed;

import com.ralnerex.messenger.MessengerController;

import javax.microedition.lcdui.Graphics;

public final class TimedAd extends PopupItem implements InteractiveComponent {

  private boolean dismissed = false;
  private final PopupManager dismisser;
  private final Drawable icon;
  private final TextItem titleItem;
  private final Object payload;
  /**
   * Display time in milliseconds once sliding ends. It only takes effect if setDuration is called
   * before the timer starts.
   */
  private int durationMs = 2000;
  /**
   * Holds the deadline, not the start time; 0 means the timer has not started.
   */
  private long shownAt;

  public TimedAd(String id, String text, String iconName,
                 Parent handler, Object payload, PopupManager popups) {

    super(id, handler, MessengerController.getInstance2().getDisplayManager());

    this.setColors(16777215, 16777215, 16777215, 0, 3355443, theme.getColor(com.ralnerex.messenger.LayoutManager.popupStyle), 0);

    this.payload = payload;
    this.dismisser = popups;
    this.icon = new AnimatedIcon(iconName, 1);
    this.titleItem = new TextItem("", text, handler);
    this.titleItem.setAlignment(2);
    this.titleItem.setFocusable(false);
    this.addChild(this.titleItem);
    this.setLeft(2);
    setWidth(MainCanvas.getCanvasWidth() - 2 - 2);
  }

  protected final void adjustHeight() {
    super.adjustHeight();
    // Height is at least the icon height plus 5 above and 5 below. For example, a 20-pixel icon
    // and 24-pixel content give max(27, 30) = 30.
    this.height = (this.height + 3 < this.icon.getHeight() + 5 + 5 ? this.icon.getHeight() + 5 + 5 : this.height + 3);
  }

  protected final void layoutItems() {
    this.titleItem.setWidth(this.width - this.icon.getWidth() - 4);
    this.titleItem.setLeft(this.icon.getWidth() + 4);
    int titleHeight;
    if ((titleHeight = this.titleItem.getHeight()) < this.icon.getHeight()) {
      // Centres a short title on the icon. For example, icon 20 and title 12 give top 3 + 2 + 4 =
      // 9.
      this.titleItem.setTop(3 + 2 + (this.icon.getHeight() - titleHeight) / 2);
    } else {
      this.titleItem.setTop(3);
    }
    adjustHeight();
  }

  public final boolean handleKey(int keyCode, int type) {
    // A key press dismisses the popup only after markDismissed(true), and then returns false;
    // otherwise it returns true.
    if (this.dismissed) {
      this.dismisser.dismiss(this);
      return false;
    }
    return true;
  }

  public final void pointerEvent(int x, int y, int type) {
    super.pointerEvent(x, y, type);
  }

  public final void paint(Graphics g) {
    super.paint(g);
    if (this.sliding) {
      // While sliding, the icon moves with the slide offset, and the translation is undone
      // afterwards.
      g.translate(0, this.slideOffset);
    }
    this.icon.draw(g, this.left + this.paddingLeft + 2 + 3, this.top + this.paddingTop + 2 + 3, 20);
    if (this.sliding) {
      g.translate(0, -this.slideOffset);
    }
    // The display time starts once the popup stops sliding.
    if ((!this.sliding) && (this.shownAt == 0L)) {
      // For example, elapsed 5000 with the default 2000 gives a deadline of 7000.
      this.shownAt = (MainCanvas.getElapsedMillis() + this.durationMs);
    } else if ((!this.sliding) && (this.shownAt < MainCanvas.getElapsedMillis())) {
      this.dismisser.dismiss(this);
    }
  }

  public final Object getTag() {
    return this.payload;
  }

  public final void setDuration(int paramInt) {
    this.durationMs = paramInt;
  }

  public final void markDismissed(boolean paramBoolean) {
    this.dismissed = paramBoolean;
  }

  public final void refresh() {
    // Re-reads the canvas width so the popup matches the current screen.
    this.setLeft(2);
    setWidth(MainCanvas.getCanvasWidth() - 2 - 2);
  }
}
