/*
 * Draws a one-pixel-high item from a cached image of alternating gray and white pixels as wide as
 * the canvas. The constructor builds the image, and paint() rebuilds it before drawing whenever
 * the canvas width no longer matches it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A panel item that draws a simple dotted strip. */
public final class StripedPanel extends BaseItem {
	// ==================================================================================
	//                            V A R S
	// ==================================================================================
	// a 1 pixel high striped image as wide as the canvas.
	private Image stripeImage;

	// ==================================================================================
	//                            M E T H O D S
	// ==================================================================================

	public StripedPanel(String aName, Parent aParent) {
		super(aName, aParent);
		setStyle(1);
		scrollEnabled = false;
		height = 1;

		stripeImage = Image.createImage(MainCanvas.getCanvasWidth(), height);
		Graphics g = stripeImage.getGraphics();
		final int lWidth = stripeImage.getWidth(), lHeight = stripeImage.getHeight();
		g.setColor(0x999999);
		g.fillRect(0, 0, lWidth, lHeight);
		g.setColor(0xFFFFFF);
		// White lines at every even x over the gray fill give the stripe; a 5-pixel row reads
		// white, gray, white, gray, white.
		for (int i = 0; i < lWidth; i+=2)
			g.drawLine(i, 0, i, lHeight);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		// Only the width is compared, so a changed height alone does not rebuild the image.
		if (stripeImage.getWidth() != MainCanvas.getCanvasWidth()) {
			stripeImage = Image.createImage(MainCanvas.getCanvasWidth(), height);
			Graphics t = stripeImage.getGraphics();
			final int lWidth = stripeImage.getWidth(), lHeight = stripeImage.getHeight();
			t.setColor(0x999999);
			t.fillRect(0, 0, lWidth, lHeight);
			t.setColor(0xFFFFFF);
			for (int i = 0; i < lWidth; i+=2)
				t.drawLine(i, 0, i, lHeight);
		}
		g.drawImage(stripeImage, left, top, Graphics.TOP | Graphics.LEFT);
	}

}
