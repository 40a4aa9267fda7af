/*
 * Focusable list item that draws an image ad centred in its bounds and paints a gradient behind it
 * while focused. Key action 8 opens the ad through BannerManager, and pointer type 3 is routed
 * through the same key path. Height follows the image: its height at construction, and its height
 * plus 4 after each setWidth. The ad must carry an image, because the constructor reads
 * ad.getImage().getHeight().
 */
package unnamed;

import com.ralnerex.messenger.LayoutManager;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Banner advertisement item showing the image of an {@link AdModel}.
 * Selecting the banner opens the ad through {@link BannerManager}.
 */
public final class BannerAd extends BaseItem implements PaintableItem {

	private AdModel ad;

	public BannerAd(AdModel ad) {
		this(ad, com.ralnerex.messenger.MessengerController.getInstance2().getEventHandler());
	}

	private BannerAd(AdModel ad, Parent handler) {
		super("BannerAd", handler);
		this.ad = ad;
		this.setFocusable(true);
		this.setHeight(ad.getImage().getHeight());
	}

	public final void draw(Graphics graphics) {
		if (this.isScrollToFocus() && !this.isHideFocusColors()) {
			LayoutManager.fillGradient(graphics, this.left - 4, this.top, this.width + 4, this.height, this.theme.getColor(LayoutManager.colorPalette6), this.theme.getColor(LayoutManager.colorPalette7));
		}

		Image image = this.ad.getImage();
		// Centres only when the item is larger than the image; e.g. width 240 and an image 200
		// wide give x = left + 20. Anchor 20 is Graphics.TOP | Graphics.LEFT.
		graphics.drawImage(image, this.width > image.getWidth() ? this.left + (this.width - image.getWidth()) / 2 : this.left, this.height > image.getHeight() ? this.top + (this.height - image.getHeight()) / 2 : this.top, 20);
	}

	public final void paint(Graphics graphics) {
		this.draw(graphics);
	}

	public final void pointerEvent(int x, int y, int type) {
		if (type == 3) {
			// Turning a tap into action 8 lets touch and keys share openAd.
			this.onKeyPress(-1, 8);
		}

	}

	public final boolean onKeyPress(int key, int action) {
		if (action == 8) {
			this.openAd();
			// False marks the action as consumed; any other action returns true and passes on.
			return false;
		} else {
			return true;
		}
	}

	public final void setWidth(int newWidth) {
		super.setWidth(newWidth);
		this.setHeight(this.ad.getImage().getHeight() + 4);
	}

	public final void openAd() {
		// Open the ad's link
		com.ralnerex.messenger.MessengerController.getInstance2();
		BannerManager.openLink(ad);
	}

	public final void setObserver(ListCache cache) {
	}

	public final int getDepth() {
		return 0;
	}

	public final boolean isSelected() {
		return false;
	}

	public final NodeGroup getGroup() {
		return null;
	}
}
