/*
 * Icon loaded by name from LayoutManager, with optional "_focus" and "_disabled" images that fall
 * back to the normal one. The image may be a horizontal strip of equal frames. draw clips to one
 * frame-wide column and shifts the strip so the current frame shows, picking the frame from
 * elapsed time while animating. A single-frame icon with no focus image gets a white box drawn
 * behind it in state 1.
 */
package unnamed;

import com.ralnerex.messenger.LayoutManager;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedIcon
		implements Drawable {
	private Image normalImage;
	private Image focusImage;
	private Image disabledImage;
	private Image currentImage;
	private int width;
	private int height;
	private boolean animating = true;
	private int frameCount;
	private int frameIndex;
	private boolean outlined;
	private int state = 0;

	public AnimatedIcon(String name,
						int numOfFrames) {
		LayoutManager layout = LayoutManager.getInstance();
		this.normalImage = layout.getImage(name);
		this.focusImage = layout.getImage(name + "_focus");
		if (this.focusImage == null) {
			this.focusImage = this.normalImage;
			// The outline is used only when no focus image exists, so the focused state still
			// looks different.
			this.outlined = true;
		}

		this.disabledImage = layout.getImage(name + "_disabled");
		if (this.disabledImage == null) {
			this.disabledImage = this.normalImage;
		}

		this.currentImage = this.normalImage;
		this.frameCount = numOfFrames;
		if (this.normalImage != null) {
			// Frame width is strip width / frames, so a 64 px strip of 4 frames gives 16. A frame
			// count of 0 throws ArithmeticException here.
			this.width = this.normalImage.getWidth() / numOfFrames;
			this.height = this.normalImage.getHeight();
		} else {
			this.width = 0;
			this.height = 0;
		}

	}

	/**
	 * Always builds a single-frame icon and clears the outline flag, so no box is drawn even
	 * without a focus image.
	 */
	public AnimatedIcon(String name,
						int numOffFrames,
						boolean useFocusFlag) {
		this(name, 1);
		this.outlined = false;
	}

	/**
	 * The state is also kept for draw's outline check; any state other than 1 or 2 shows
	 * the normal image.
	 */
	public final void setState(int newState) {
		this.state = newState;
		switch (newState) {
			case 1:
				this.currentImage = this.focusImage != null ? this.focusImage : this.normalImage;
				return;
			case 2:
				this.currentImage = this.disabledImage != null ? this.disabledImage : this.normalImage;
				return;
			default:
				this.currentImage = this.normalImage;
		}

	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	/**
	 * Reports the 2 extra pixels that outlined icons take up in draw.
	 */
	public final int getOutlineInset() {
		return this.outlined ? 2 : 0;
	}

	public final void draw(Graphics g,
						   int x,
						   int y,
						   int anchor) {
		if (this.frameCount > 1) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// Frames are laid out side by side; clip to one frame and shift the strip
			g.clipRect(x, clipY, this.width, clipHeight);
			if (this.animating) {
				// Moves on every 256 ms: at 1000 ms with 4 frames, 1000 >> 8 = 3 and 3 % 4 = 3; at
				// 2048 ms, 8 % 4 = 0. The mask keeps the value non-negative.
				this.frameIndex = (MainCanvas.getElapsedMillis() >> 8 & 65535) % this.frameCount;
			}

			if (this.currentImage != null) {
				// Shifts the strip left by whole frames: frame 2 of 16 px draws at x - 32, so
				// strip columns 32 to 47 land in the clip.
				g.drawImage(this.currentImage, x - this.width * this.frameIndex, y, 20);
			}

			// Restores the caller's clip, which the clipRect above had narrowed.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else if (this.currentImage != null) {
			y += this.outlined ? 1 : 0;
			if (this.outlined && this.state == 1) {
				int oldColor = g.getColor();
				g.setColor(16777215);
				g.fillRect(x, y - 1, this.currentImage.getWidth(), this.currentImage.getHeight() + 1);
				g.drawRect(x - 1, y, this.currentImage.getWidth() + 1, this.currentImage.getHeight() - 2);
				g.setColor(oldColor);
			}

			// Images are always placed with Graphics.TOP | Graphics.LEFT (20), whatever anchor is
			// passed.
			g.drawImage(this.currentImage, x, y, 20);
		}

	}

	public final void setLooping(boolean animated) {
		this.animating = animated;
	}

	/**
	 * Lasts only while animating is off; otherwise the next multi-frame draw overwrites it.
	 */
	public final void setFrame(int index) {
		this.frameIndex = index;
	}
}
