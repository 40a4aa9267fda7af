package unnamed;

import javax.microedition.lcdui.Graphics;

/** Something of a fixed size that paints itself at a point with an anchor. */
public interface Drawable {
	int getWidth();

	int getHeight();

	void draw(Graphics g, int x, int y, int anchor);
}
