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
		this(ad, com.ralnerex.messenger.MessengerController.getInstance().getEventHandler());
	}

	private BannerAd(AdModel ad, Parent handler) {
		super("BannerAd", handler);
		this.ad = ad;
		this.setSelectable(true);
		this.setItemHeight(ad.getImage().getHeight());
	}

	public final void paint2(Graphics graphics) {
		if (this.isFocused() && !this.isPressed()) {
			LayoutManager.fillGradient(graphics, this.x - 4, this.y, this.width + 4, this.height, Styles.getColor(LayoutManager.colorPalette6), Styles.getColor(LayoutManager.colorPalette7));
		}

		Image image = this.ad.getImage();
		graphics.drawImage(image, this.width > image.getWidth() ? this.x + (this.width - image.getWidth()) / 2 : this.x, this.height > image.getHeight() ? this.y + (this.height - image.getHeight()) / 2 : this.y, 20);
	}

	public final void paint(Graphics graphics) {
		this.paint2(graphics);
	}

	public final void pointerEvent(int x, int y, int type) {
		if (type == 3) {
			this.handleCommand(-1, 8);
		}

	}

	public final boolean handleCommand(int key, int action) {
		if (action == 8) {
			this.invalidate();
			return false;
		} else {
			return true;
		}
	}

	public final void updateWidth(int newWidth) {
		super.updateWidth(newWidth);
		this.setItemHeight(this.ad.getImage().getHeight() + 4);
	}

	public final void invalidate() {
		// Open the ad's link
		com.ralnerex.messenger.MessengerController.getInstance();
		BannerManager.openLink(ad);
	}

	public final void setListCache(ListCache cache) {
	}

	public final int getCount() {
		return 0;
	}

	public final boolean isActive() {
		return false;
	}

	public final NodeGroup getParentMenu() {
		return null;
	}
}
