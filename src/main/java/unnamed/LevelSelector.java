/*
 * Focusable item with a label above a row of ten bars of rising height, marking a level from 0 to
 * 10. Key code 2 lowers the level and 5 raises it. Taps near either arrow go through the same key
 * path, and horizontal drags step the level once per bar pitch. Bar sizes scale with the canvas
 * width, and setWidth stacks the bar area below the label.
 */
package unnamed;

import com.ralnerex.messenger.LayoutManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelSelector
		extends BaseItem {
	private TextItem label;
	private int level;
	private int barWidth;
	private int barHeight;
	private int barSpacing;
	private Image arrowLeft;
	private Image arrowRight;
	private int dragX;

	public LevelSelector(String name,
						 String labelText,
						 Parent parent) {
		super(name, parent);
		this.setStyle(0);
		this.setFocusable(true);
		this.paddingLeft = 4;
		this.paddingTop = 2;
		// Rounds width * n / 128 upward. For a 240 px canvas: width (720+127)/128 = 6, height
		// (2880+127)/128 = 23, spacing (240+127)/128 = 2.
		this.barWidth = (3 * MainCanvas.getCanvasWidth() + 127) / 128;
		this.barHeight = (12 * MainCanvas.getCanvasWidth() + 127) / 128;
		this.barSpacing = (1 * MainCanvas.getCanvasWidth() + 127) / 128;
		this.label = new TextItem("", labelText, null);
		this.label.setFocusable(false);
		this.label.paddingLeft = 0;
		this.label.setAlignment(1);
		this.label.setTextColor(6710886);
		this.addChild(this.label);
		this.arrowLeft = LayoutManager.getInstance().getImage("arrow_left");
		this.arrowRight = LayoutManager.getInstance().getImage("arrow_right");
	}

	public final void setWidth(int newTotalWidth) {
		super.setWidth(newTotalWidth);
		this.layoutChildren();
		// The item height is the label's bottom plus the bar area, plus 4.
		this.viewportHeight = this.label.top + this.label.height + this.barHeight;
		this.height = this.viewportHeight + 4;
	}

	public final void pointerEvent(int x, int y, int eventType) {
		if (eventType == 1) {
			// The left zone is measured from x = 0 and the right zone from the item's right edge.
			// Each is 30 px plus the arrow image width.
			if (x < 30 + this.arrowLeft.getWidth()) {
				this.passKeyToParent(-1, 2);
			} else if (x > this.left + this.width - 30 - this.arrowRight.getWidth()) {
				this.passKeyToParent(-1, 5);
			} else if (this.handler != null) {
				this.dragX = x;
			}

			this.dispatchEvent(new UiEvent(this, 1, null));
		} else {
			if (eventType == 2) {
				// Moves one step each time the pointer passes a full bar pitch from the last
				// anchor. dragX then resets, so with width 6 and spacing 2 every further 8 px
				// moves one more step.
				if (x < this.dragX - (this.barWidth + this.barSpacing)) {
					if (this.level > 0) {
						--this.level;
					}

					this.dragX = x;
					return;
				}

				if (x > this.dragX + (this.barWidth + this.barSpacing)) {
					if (this.level < 10) {
						++this.level;
					}

					this.dragX = x;
					return;
				}
			}

		}
	}

	/**
	 * Returns false when it used keys 2 or 5, even at the 0 or 10 limits. It returns true for any
	 * other key so the parent can handle it.
	 */
	public final boolean passKeyToParent(int keyCode,
										 int logicalKeyCode) {
		if (logicalKeyCode == 2) {
			if (this.level > 0) {
				--this.level;
			}

			return false;
		} else if (logicalKeyCode == 5) {
			if (this.level < 10) {
				++this.level;
			}

			return false;
		} else {
			return true;
		}
	}

	public final void paint(Graphics canvas) {
		super.paint(canvas);
		// Centres the ten-bar row: half the content width minus half of 10 bar pitches.
		int x = this.left + this.paddingLeft + (this.contentWidth >> 1) - (10 * (this.barWidth + this.barSpacing) >> 1);
		// Baseline of the row; each bar is filled upward from here.
		int y = this.top + this.paddingTop + this.viewportHeight - 2;
		if (this.isScrollToFocus()) {
			LayoutManager.fillGradient(canvas,
									   this.left,
									   this.top + this.label.top + this.label.height + 2,
									   this.width,
									   this.barHeight,
									   theme.getColor(LayoutManager.colorPalette6),
									   theme.getColor(LayoutManager.colorPalette7));
		}

		canvas.setColor(0);
		int barHeightAccumulator = 0;
		// Bar heights grow in 8.8 fixed point steps
		int barHeightIncrement = (this.barHeight - 1 << 8) / 10;

		// Bar i is floor(i * increment / 256) tall, so bar 0 is empty. With barHeight 23 the
		// increment is 22 * 256 / 10 = 563, which gives bar 1 = 2 px and bar 9 = 19 px.
		for (int i = 0; i < 10; ++i) {
			canvas.fillRect(x, y - (barHeightAccumulator >> 8), this.barWidth, barHeightAccumulator >> 8);
			// The colour changes after the bar at the selected index is drawn, so bars 0 through
			// level keep colour 0. At level 10 all bars do.
			if (i == this.level) {
				canvas.setColor(12303291);
			}

			barHeightAccumulator += barHeightIncrement;
			x += this.barWidth + this.barSpacing;
		}

		if (this.isScrollToFocus()) {
			// Arrows are centred on the same band as the gradient and drawn only while
			// isScrollToFocus() holds.
			y = this.top + this.label.top + this.label.height + 2 + (this.barHeight - this.arrowLeft.getHeight()) / 2;
			canvas.drawImage(this.arrowLeft, this.left + 3, y, 20);
			canvas.drawImage(this.arrowRight, this.left + this.width - 3 - this.arrowRight.getWidth(), y, 20);
		}

	}

	public final int getValue() {
		return this.level;
	}

	/**
	 * Not clamped; only the key and drag handlers keep the level within 0 to 10.
	 */
	public final void setValue(int selectionLevel) {
		this.level = selectionLevel;
	}
}
