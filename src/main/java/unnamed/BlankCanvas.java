/*
 * Canvas whose paint draws nothing; the owner passed to its constructor is not kept.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class BlankCanvas
		extends Canvas {
	BlankCanvas(VideoCapturePanel owner) {
	}

	protected final void paint(Graphics g) {
	}
}
