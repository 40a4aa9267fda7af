package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessagingNetwork;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A simple screen that shows the logo, version number and copyright notice.
 */
public final class SplashPanel {

	private static Image logoImage;

	private static Image waveLargeImage;

	private static Image waveSmallImage;

	private static final Object[] copyrightLine = { "(c) 2007-2010 Example Co" };

	private static final Object[] versionLine = { "version " + AppMIDlet.getInstance().getAppProperty("MIDlet-Version") };

	private int waveLargeX;

	private int waveSmallX;

	private int waveSmallLowerX;

	private boolean showFooter;

	private String text;

	private Object[][] lines;

	private MainScreen owner;

	private int lastWidth;

	/**
	 * Creates a splash panel without the version and copyright footer.
	 * 
	 * @param handler
	 *            the owning screen whose soft keys are left free.
	 * @param footer
	 *            ignored; the footer is always hidden.
	 * @param description
	 *            the description text.
	 */
	public SplashPanel(final MainScreen handler, final boolean footer, final String description) {
		this();
		owner = handler;
		showFooter = false;
		text = description;
	}

	/**
	 * Initializes the splash panel.
	 */
	public SplashPanel() {
		byte[] encoded = new byte[] { 72, 84, 102, 81, 108, 83, 94, 28, 53, 111, 87 };
		String suffix = " " + MainCanvas.decodeText(encoded);
		if (!((String) copyrightLine[0]).endsWith(suffix)) {
			copyrightLine[0] = copyrightLine[0] + suffix;
		}
		waveLargeX = 0;
		waveSmallX = -60;
		waveSmallLowerX = -180;
		showFooter = true;
		text = "";
		lines = new Object[][] { { "" } };
		lastWidth = 7;
		synchronized (SplashPanel.class) {
			if (logoImage == null) {
				try {
					logoImage = Image.createImage("/splash_logo.png");
				} catch (IOException ex) {
					// logo not found
				}
			}
			if (waveLargeImage == null) {
				try {
					waveLargeImage = Image.createImage("/splash_wave-large.png");
				} catch (IOException ex) {
					// wave not found
				}
			}
			if (waveSmallImage == null) {
				try {
					waveSmallImage = Image.createImage("/splash_wave-small.png");
				} catch (IOException ex) {
					// wave not found
				}
			}
		}
	}

	/**
	 * Changes the description text.
	 * 
	 * @param description
	 *            the description text.
	 */
	public final void setText(final String description) {
		text = description;
		layoutLines();
	}

	/**
	 * Wraps the description text for the current screen width.
	 */
	private void layoutLines() {
		lastWidth = MainCanvas.getCanvasWidth();
		String[] s = LayoutManager.getInstance().wrapText(text, lastWidth - 6, MessagingNetwork.unknownNetwork, 0, false);
		lines = new Object[s.length][];
		for (int i = 0; i < s.length; i++) {
			lines[i] = new Object[] { s[i] };
		}
	}

	/**
	 * Draws the splash panel items to the specified context.
	 * 
	 * @param g
	 *            the graphics context.
	 */
	public final void paint(final Graphics g) {
		LayoutManager layout = LayoutManager.getInstance();
		int width = MainCanvas.getCanvasWidth();
		if (lastWidth != width) {
			layoutLines();
		}
		int height = MainCanvas.getCanvasHeight();
		if (owner != null) {
			height -= owner.getSoftKeys().getBarHeight();
		}
		int bottom = 0;
		if (showFooter) {
			bottom = layout.getLineHeight(2) * 2 + 5;
		}

		// Fill the background
		g.setColor(LayoutManager.getInstance().getColor(LayoutManager.colorPalette4));
		g.fillRect(0, 0, width, height);
		LayoutManager.fillGradient(g, 0, 0, width, 50, LayoutManager.getInstance().getColor(LayoutManager.colorPalette3), LayoutManager.getInstance().getColor(LayoutManager.colorPalette4));

		// Draw the animated wave
		if (waveLargeImage != null && waveSmallImage != null) {
			if (waveLargeX <= -waveLargeImage.getWidth()) {
				waveLargeX = 0;
			}
			if (waveSmallX <= -waveSmallImage.getWidth()) {
				waveSmallX = 0;
			}
			if (waveSmallLowerX <= -waveSmallImage.getWidth()) {
				waveSmallLowerX = 0;
			}

			for (int x = waveLargeX; x < width; x += waveLargeImage.getWidth()) {
				g.drawImage(waveLargeImage, x, height / 2, Graphics.VCENTER | Graphics.LEFT);
			}
			for (int x = waveSmallX; x < width; x += waveSmallImage.getWidth()) {
				g.drawImage(waveSmallImage, x, height / 2 - 10, Graphics.VCENTER | Graphics.LEFT);
			}
			for (int x = waveSmallLowerX; x < width; x += waveSmallImage.getWidth()) {
				g.drawImage(waveSmallImage, x, height / 2 + 10, Graphics.VCENTER | Graphics.LEFT);
			}
			waveLargeX -= 5;
			waveSmallX -= 8;
			waveSmallLowerX -= 12;
		}

		// Draw the items
		int x = 0;
		int y = 0;

		if (logoImage != null) {
			y = (height - logoImage.getHeight() - bottom) >> 1;
			g.drawImage(logoImage, (width - logoImage.getWidth()) >> 1, y, Graphics.TOP | Graphics.LEFT);
		}
		y = height - bottom - 7 - layout.getLineHeight(0) * lines.length;
		for (int i = 0; i < lines.length; i++) {
			y += layout.drawItems(g, lines[i], width >> 1, y, true, false, 0);
		}

		if (showFooter) {
			// Fill the footer background
			g.setColor(0xffffff);
			g.fillRect(0, height - bottom, width, bottom);

			// Draw the product version number string
			y = height - bottom + 2;
			y += layout.drawItems(g, versionLine, width / 2, y, true, false, 2);

			// Draw the product copyright string
			layout.drawItems(g, copyrightLine, width / 2, y, true, false, 2);
		}
	}

	final void setOwner(final MainScreen owner) {
		this.owner = owner;
	}

	final boolean hasOwner() {
		return owner != null;
	}
}
