/*
 * Draws a progress bar that fills from left to right over 20000 ms, counted from construction.
 * When that time has passed, it tells its handler once, with event type 1. The fill is worked out
 * again from the elapsed-time clock on every paint, so it moves only when the item is repainted.
 */
package unnamed;

import com.ralnerex.messenger.LayoutManager;
import javax.microedition.lcdui.Graphics;

public final class TimerBar
		extends BaseItem {
	private int startTime;
	private int endTime;
	private boolean completed;

	public TimerBar(String str,
					int intervalSeconds,
					Parent itemStyle) {
		super(str, itemStyle);
		this.setFocusable(false);
		this.setStyle(2);
		this.setLayoutMode(1);
		this.setHeight(8);
		this.scrollEnabled = false;
		this.left = 6;
		this.startTime = MainCanvas.getElapsedMillis();
		this.endTime = this.startTime + 20000;
		this.completed = false;
	}

	public final void setWidth(int newTotalWidth) {
		super.setWidth(newTotalWidth - 12);
	}

	public final void paint(Graphics canvas) {
		super.paint(canvas);
		int currentTime;
		if ((currentTime = MainCanvas.getElapsedMillis()) >= this.endTime) {
			// Notify the handler only once when the bar has run out
			if (!this.completed) {
				this.dispatchEvent(new UiEvent(this, 1, null));
				this.completed = true;
			}
			currentTime = this.endTime;
		}
		// Turns elapsed time into a fill width: with contentWidth 102 and 5000 ms elapsed, 5000 *
		// 100 / 20000 gives 25 px. The clamp above stops it at 100.
		currentTime = (currentTime - this.startTime) * (this.contentWidth - 2) / (this.endTime - this.startTime);
		canvas.setColor(theme.getColor(LayoutManager.colorPalette7));
		canvas.fillRect(this.left + this.paddingLeft + 1, this.top + this.paddingTop, currentTime, this.viewportHeight);
	}
}
