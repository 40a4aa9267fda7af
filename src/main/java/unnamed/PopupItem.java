/*
 * Base of the pop-ups painted by PopupManager over the panels (SelectionMenu, TimedAd, MessageAlert,
 * InfoPopup): a bordered box with a shadow that slides in from the bottom edge and sizes itself to
 * its items. Anchor 0 centres it above the soft-key bar, anchor 1 puts it right on the soft-key bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.LayoutManager;

public class PopupItem extends BaseItem {
	protected int anchor = 0;
	protected boolean sliding = true;
	protected int slideOffset = -1;
	private boolean dropDown;
	protected final MainScreen owner;
	private boolean bordered = true;
	// gradient top, gradient bottom, body, text, border, frame, shadow (-1 = none)
	private int topColor, bottomColor, bodyColor, textColor, borderColor, frameColor, shadowColor;

	public PopupItem(String id, Parent handler, MainScreen owner) {
		super(id, handler);
		this.owner = owner;
		setStyle(11);
		paddingLeft = paddingTop = 3;
		childSpacing = 1;
	}

	public final void setColors(int top, int bottom, int body, int text, int border, int frame, int shadow) {
		topColor = top;
		bottomColor = bottom;
		bodyColor = body;
		textColor = text;
		borderColor = border;
		frameColor = frame;
		shadowColor = shadow;
	}

	public final int getTextColor() {
		return textColor;
	}

	public final void setBordered(boolean bordered) {
		this.bordered = bordered;
	}

	public void setWidth(int w) {
		super.setWidth(w);
		layoutChildren();
	}

	// a drop-down list lies inside its field: it neither slides in nor takes a place on the screen
	public final void setDropDownMode(boolean dropDown) {
		this.dropDown = dropDown;
		this.sliding = !dropDown;
	}

	public void layoutChildren() {
		layoutItems();
		if (dropDown) {
			return;
		}
		int bottom = MainCanvas.getCanvasHeight() - owner.getSoftKeys().getBarHeight();
		super.setTop(anchor == 1 ? bottom - height : (bottom - height) >> 1);
		if (slideOffset == -1) {
			slideOffset = bottom - top;
		}
	}

	// lays the items out one under the other and fits the height to them
	protected void layoutItems() {
		super.layoutChildren();
		adjustHeight();
	}

	protected void adjustHeight() {
		updateContentHeight();
		int h = contentHeight + 2 * paddingTop;
		int max = dropDown ? h : MainCanvas.getCanvasHeight() - owner.getSoftKeys().getBarHeight() - 8;
		setHeight(h > max ? max : h);
	}

	// the key of the pop-up; false = used
	public boolean handleKey(int keyCode, int type) {
		return passKeyToParent(keyCode, type);
	}

	// puts the pop-up's own soft keys on the bar; false = it has none
	public boolean addSoftKeys(SoftKeyBar keys) {
		return false;
	}

	// called by PopupManager.relayout after a size change
	public void refresh() {
		setWidth(width);
	}

	public void paint(Graphics g) {
		if (sliding) {
			slideOffset >>= 1;
			if (slideOffset < 2) {
				slideOffset = 0;
				sliding = false;
			}
			g.translate(0, slideOffset);
		}
		if (shadowColor != -1) {
			g.setColor(shadowColor);
			g.fillRect(left + 2, top + 2, width, height);
		}
		LayoutManager.fillGradient(g, left, top, width, height, topColor, bottomColor);
		g.setColor(bodyColor);
		g.fillRect(left + 1, top + paddingTop, width - 2, height - 2 * paddingTop);
		if (bordered) {
			g.setColor(frameColor);
			g.drawRect(left + 1, top + 1, width - 3, height - 3);
			g.setColor(borderColor);
			g.drawRect(left, top, width - 1, height - 1);
		}
		super.paint(g);
		if (sliding) {
			g.translate(0, -slideOffset);
		}
	}
}
