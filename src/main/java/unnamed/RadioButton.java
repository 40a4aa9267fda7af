/*
 * A group of radio buttons (layout.xml <radiobutton>): a title line and one line per option, each
 * with a round mark; exactly one option is chosen. Key 8, left or right chooses the next or
 * previous option (a tap chooses the tapped one) and sends event type 1 to the handler.
 * getValue returns the value of the chosen option (e.g. "M"/"F" for the gender).
 */
package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.MessengerController;
import javax.microedition.lcdui.Graphics;

public final class RadioButton
		extends BaseItem {
	private final TextItem title;
	private final Vector options = new Vector();
	private int selected;
	private final int markSize = 9;

	public RadioButton(String name,
					   String title,
					   Parent parent) {
		super(name, parent);
		this.setFocusable(true);
		this.scrollEnabled = false;
		this.paddingLeft = 0;
		this.title = new TextItem("", title, null);
		this.title.setFocusable(false);
		this.title.setTextColor(0);
		this.title.setAlignment(1);
		this.title.paddingLeft = 4;
		this.addChild(this.title);
	}

	public final void addOption(String text,
								String value) {
		this.options.addElement(new OptionValue(text, value));
		TextItem label = new TextItem("", text, null);
		label.setFocusable(false);
		label.setTextColor(0);
		label.paddingLeft = 4;
		label.setIndent(this.markSize + 4);
		this.addChild(label);
	}

	public final String getValue() {
		return this.options.isEmpty() ? null : ((OptionValue) this.options.elementAt(this.selected)).getValue();
	}

	public final void setTitleFontColor(int color) {
		this.title.setTextColor(color);
	}

	public final void setTitleShadowColor(int color) {
		this.title.setHighlightColor(color);
	}

	private void select(int index) {
		if (index >= 0 && index < this.options.size()) {
			this.selected = index;
			this.dispatchEvent(new UiEvent(this, 1, this.getValue()));
		}
	}

	public final boolean passKeyToParent(int keyCode,
										 int logicalKeyCode) {
		if (this.options.isEmpty()) {
			return true;
		} else if (logicalKeyCode == 8) {
			this.select((this.selected + 1) % this.options.size());
			return false;
		} else if (logicalKeyCode == 5 && this.selected + 1 < this.options.size()) {
			this.select(this.selected + 1);
			return false;
		} else if (logicalKeyCode == 2 && this.selected > 0) {
			this.select(this.selected - 1);
			return false;
		}
		return true;
	}

	public final void pointerEvent(int x, int y, int eventType) {
		if (this.isFocusable()) {
			MessengerController.getInstance2().getDisplayManager().setFocus(this);
		}

		if (eventType == 3) {
			// the option lines follow the title, in the order of the options
			for (int i = 1; i < this.getChildren().size(); i++) {
				Widget label = (Widget) this.getChildren().elementAt(i);
				if (y >= label.top && y < label.top + label.height) {
					this.select(i - 1);
				}
			}
		}
	}

	public final void setWidth(int newTotalWidth) {
		super.setWidth(newTotalWidth);
		this.layoutChildren();
		Widget last = (Widget) this.getChildren().lastElement();
		this.viewportHeight = last.top + last.height + 2;
		this.height = this.viewportHeight + 4;
	}

	public final void paint(Graphics g) {
		this.title.setScrollToFocus(this.isScrollToFocus());
		super.paint(g);
		int markX = this.left + this.paddingLeft + 8;
		for (int i = 1; i < this.getChildren().size(); i++) {
			Widget label = (Widget) this.getChildren().elementAt(i);
			int markY = this.top + this.paddingTop + label.top + (label.height - this.markSize) / 2;
			g.setColor(16777215);
			g.fillArc(markX, markY, this.markSize, this.markSize, 0, 360);
			g.setColor(6710886);
			g.drawArc(markX, markY, this.markSize, this.markSize, 0, 360);
			if (i - 1 == this.selected) {
				g.setColor(8311881);
				g.fillArc(markX + 2, markY + 2, this.markSize - 3, this.markSize - 3, 0, 360);
			}
		}
	}
}
