/*
 * Shows an ad's text as a focusable list item and opens the ad's link when activated. A pointer
 * event of type 3 becomes the same action 8 that onKeyPress handles, so touch and keys both reach
 * openAd. openAd hands the ad to BannerManager.openLink. The grouping and selection methods return
 * fixed empty values.
 */
package unnamed;

import com.ralnerex.messenger.MessengerController;
import com.ralnerex.messenger.LayoutManager;

import javax.microedition.lcdui.Graphics;

public final class AdBanner extends TextItem implements PaintableItem {
  private AdModel adSource;

  private AdBanner(AdModel paramAdModel, Parent paramBaseItem) {
    super("TextAd", paramAdModel.getText(), paramBaseItem);
    super.setStyle(10);
    this.adSource = paramAdModel;
    setTextColor(0);
    setBackgroundColor(0);
    setFocusable(true);
    setIndent(4);
    setText(paramAdModel.getText());
  }

  public AdBanner(AdModel paramAdModel) {
    this(paramAdModel, MessengerController.getInstance2().getEventHandler());
  }

  public final void setWidth(int paramInt) {
    super.setWidth(paramInt);
    // Runs after the parent recomputes height for the new width. It then adds a third of the
    // style-0 line height from LayoutManager as extra space.
    setHeight(this.height + LayoutManager.getInstance().getLineHeight(0) / 3);
  }

  public final void draw(Graphics paramGraphics) {
    paint(paramGraphics);
  }

  public final void pointerEvent(int paramInt1, int paramInt2, int paramInt3) {
    if (paramInt3 == 3) {
      onKeyPress(-1, 8);
    }
  }

  public final boolean onKeyPress(int paramInt1, int paramInt2) {
    // Only action 8 opens the ad, and it returns false in that case; any other action returns
    // true.
    if (paramInt2 == 8) {
      openAd();
      return false;
    }
    return true;
  }

  public final void openAd() {
    MessengerController.getInstance2();
    BannerManager.openLink(this.adSource);
  }

  public final void setObserver(ListCache paramItemListener) {
  }

  public final NodeGroup getGroup() {
    return null;
  }

  public final int getDepth() {
    return 0;
  }

  public final boolean isSelected() {
    return false;
  }
}
