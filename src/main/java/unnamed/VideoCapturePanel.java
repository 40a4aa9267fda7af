package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessengerController;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * A panel that displays live video from the camera and can take a snapshot
 * of it.
 */
public final class VideoCapturePanel extends BaseItem {

	private int snapshotWidth = 96;

	private int snapshotHeight = 96;

	private Player player;

	private VideoControl videoControl;

	private String encoding;

	private int preferredWidth;

	private int preferredHeight;

	private Image snapshotImage;

	private byte[] snapshotBytes;

	private Object userData;

	// set while a snapshot is being taken on another thread.
	private volatile boolean capturing;

	// ==================================================================================
	// M E T H O D S
	// ==================================================================================

	public VideoCapturePanel(String aName, Parent aParent) {
		super(aName, aParent);
		init();
	}

	// set the snapshot to be no more than X by Y pixels.
	public final void setSnapshotSize(int aWidth, int aHeight) {
		snapshotWidth = aWidth;
		snapshotHeight = aHeight;
		encoding = null;
		init();
	}

	// pick the snapshot encoding and size supported by the phone.
	private void init() {
		// supported snapshot encodings, separated by spaces.
		String lFormats = System.getProperty("video.snapshot.encodings");
		final boolean lIsKcm = LayoutManager.getInstance().getSetting("device").startsWith("kcm");

		if (lIsKcm) { // preferred for all KCM phones.
			snapshotWidth = 256;
			snapshotHeight = 192;
		}

		if (lFormats != null && lFormats.length() > 3) {

			// find available video formats.
			Vector lSplitted = new Vector();
			int lIdx = 0, lStartCol = 0;
			lIdx = lFormats.indexOf(" ");
			while (lIdx != -1) {
				String str = lFormats.substring(lStartCol, lIdx);
				lSplitted.addElement(str.trim());
				lStartCol = lIdx + 1;
				if (lStartCol < lFormats.length())
					lIdx = lFormats.indexOf(" ", lStartCol);
				else
					lIdx = -1;
			}
			String str = lFormats.substring(lStartCol);
			lSplitted.addElement(str);

			// phones can determine snapshot size or not; if not, then we have to
			// try and find the one that has the resolution we want.
			final boolean lIsS60 = LayoutManager.getInstance().getSetting("series").startsWith("S60");
			final boolean lIsLg = LayoutManager.getInstance().getSetting("device").startsWith("lg");
			final boolean lCanDetermineSize = lIsS60 || lIsLg;

			// try to grab the plain jpeg encoding as the first choice.
			for (Enumeration e = lSplitted.elements(); e.hasMoreElements();) {
				lFormats = (String) e.nextElement();
				if (lFormats.equals("encoding=jpeg") || lFormats.equals("encoding=jpg") || lFormats.equals("encoding=image/jpeg")
						|| lFormats.equals("encoding=image/jpg")) {
					if (lCanDetermineSize)
						encoding = lFormats + "&width=" + snapshotWidth + "&height=" + snapshotHeight;
					break;
				}
			}

			// otherwise, try and find the correct options on phone that cannot
			// set snapshot size.
			if (encoding == null) {
				// pick the smallest listed size that is still at least the
				// snapshot size.
				int lTestWidth = 100000;
				int lTestHeight = 100000;
				for (Enumeration e = lSplitted.elements(); e.hasMoreElements();) {
					lFormats = (String) e.nextElement();
					if (lFormats.startsWith("encoding=jpeg") || lFormats.startsWith("encoding=jpg")
							|| lFormats.startsWith("encoding=image/jpeg") || lFormats.startsWith("encoding=image/jpg")) {
						int lWidth = parseIntParam(lFormats, "width=");
						int lHeight = parseIntParam(lFormats, "height=");

						if (lWidth != -1 && lHeight != -1) {
							// is the specified option smaller than what we found
							// before, yet still at least the snapshot size?
							if (lWidth < lTestWidth && lHeight < lTestHeight && lWidth >= snapshotWidth && lHeight >= snapshotHeight) {
								encoding = lFormats;
								lTestWidth = lWidth;
								lTestHeight = lHeight;

								// we'll fit width and height to the screen
								preferredWidth = lTestWidth;
								preferredHeight = lTestHeight;
							}
						}
					}
				}
			}

		}

		if (encoding == null) { // the result above will fail to find any for
								// some phones.
			if (lIsKcm)
				encoding = "encoding=jpeg";
		}
	}

	// parse the number that follows aParam in aSource, or -1 if there is none.
	private static int parseIntParam(String aSource, String aParam) {
		int lPtr = aSource.indexOf(aParam);
		if (lPtr != -1) {
			String lNum = "";
			int lIdx = 0;
			char lChar = 0;
			while (lPtr + aParam.length() + lIdx < aSource.length() && Character.isDigit(lChar = aSource.charAt(lPtr + aParam.length() + lIdx++)))
				lNum += lChar;
			if (lNum.length() > 0)
				return Integer.parseInt(lNum);
		}
		return -1;
	}

	// take picture on a separate thread; returns true if a snapshot already
	// exists or is being taken.
	public final boolean capture(String aImageSuffix) {
		if (snapshotBytes != null || capturing)
			return true;
		capturing = true;
		new MessageSender(this, aImageSuffix).start();
		return false;
	}

	public final Image getSnapshotImage() {
		return LayoutManager.scaleToHalfWidth(snapshotImage);
	}

	public final void paint(Graphics g) {
		super.paint(g);

		synchronized (this) {
			if (snapshotImage != null) {
				int lVerticalPadding = top + paddingTop;
				g.drawImage(snapshotImage, (getWidth() - snapshotImage.getWidth()) / 2, lVerticalPadding
						+ (getHeight() - snapshotImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	// ************************* OPEN AND CLOSE CAMERA
	// ***********************************

	public final void start() {
		synchronized (this) {
			// destroy the previous snapshot when showing it again.
			snapshotImage = null;
			snapshotBytes = null;
		}

		try {
			// S40 captures images, others video.
			final boolean lIsS40 = LayoutManager.getInstance().getSetting("series").startsWith("S40");
			player = Manager.createPlayer(lIsS40 ? "capture://image" : "capture://video");
			player.realize();

			final MainCanvas lCanvas = MessengerController.getInstance2().getCanvas();

			// setup display
			videoControl = ((VideoControl) player.getControl("VideoControl"));
			if (videoControl != null) {
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, lCanvas);

				int lWidth = snapshotWidth > (width - 10) ? (width - 10) : snapshotWidth; // -10 for padding.
				int lHeight = snapshotHeight > (height - 20) ? (height - 20) : snapshotHeight; // -20 for padding.
				// if we know what the size of the encoding will be, then we can
				// adjust the view's size to it.
				if (preferredWidth != 0 && preferredHeight != 0) {
					if (preferredWidth > preferredHeight) { // landscape to
															// portrait
						lWidth = preferredWidth > lWidth ? preferredWidth : lWidth;
						lHeight = preferredHeight > lHeight ? preferredHeight : lHeight;
						lHeight = (lWidth * preferredHeight) / preferredWidth;
					} else if (preferredHeight > preferredWidth) { // portrait to
																	// landscape
						lHeight = preferredHeight > lHeight ? preferredHeight : lHeight;
						lWidth = ((preferredHeight > lHeight ? preferredHeight : lHeight) * preferredWidth) / preferredHeight;
					}
				}

				int lViewWidth;
				int lViewHeight;
				// the S60-3 series does not get its display size set; the view
				// takes the item's width and a fixed ratio of its height.
				final boolean lIsE63x = LayoutManager.getInstance().getSetting("series").equals("S60-3");
				if (lIsE63x) {
					lViewWidth = getWidth();
					lViewHeight = 132 * getHeight() / 208;
				} else {
					videoControl.setDisplaySize(lWidth, lHeight);
					lViewWidth = videoControl.getDisplayWidth();
					lViewHeight = videoControl.getDisplayHeight();
				}

				// center the viewer in this item
				int lVerticalPadding = top + paddingTop;
				videoControl.setDisplayLocation((getWidth() - lViewWidth) / 2, lVerticalPadding + (getHeight() - lViewHeight) / 2);
				videoControl.setVisible(true);
			}

			player.start();

			// show busy signal in status bar.
			lCanvas.setBusy();
			final boolean lIsSeK800 = LayoutManager.getInstance().getSetting("device").startsWith("se_k800");
			if (lIsSeK800) { // switch screens once to show the control
				Display lDisplay = Display.getDisplay(AppMIDlet.getInstance());
				BlankCanvas lBuddyCanvas = new BlankCanvas(this);
				lDisplay.setCurrent(lBuddyCanvas);
				lDisplay.setCurrent(lCanvas); // set it back again.
			}
		} catch (IOException e) {
		} catch (MediaException e) {
		}
	}

	public final void stopPlayer() {
		if (player != null)
			player.close();
		MessengerController.getInstance2().getCanvas().clearBusy();
	}

	// ******************************************************************************

	// Free memory used to store byte array and stored snapshot image.
	public synchronized final void reset() {
		snapshotImage = null;
		snapshotBytes = null;
	}

	public synchronized final byte[] getSnapshotBytes() {
		return snapshotBytes;
	}

	private synchronized Image getImage() {
		return snapshotImage;
	}

	public synchronized final int getDataSize() {
		return snapshotBytes.length;
	}

	/** Returns a data associated with this dialog */
	public final Object getUserData() {
		return userData;
	}

	/** Associates associatedData with this dialog */
	public final void setUserData(Object associatedData) {
		userData = associatedData;
	}

	static void captureSnapshot(VideoCapturePanel aPanel) {
		// get snapshot, set it.
		try {
			byte[] bytes = aPanel.videoControl.getSnapshot(aPanel.encoding);
			Image lImage = null;
			if (bytes != null)
				lImage = Image.createImage(bytes, 0, bytes.length);

			// scale the image down to the snapshot size, keeping its aspect
			// ratio.
			if (lImage.getWidth() > aPanel.snapshotWidth || lImage.getHeight() > aPanel.snapshotHeight) {
				lImage = LayoutManager.scaleImage(lImage, lImage.getWidth() > lImage.getHeight() ? aPanel.snapshotWidth : (aPanel.snapshotWidth * lImage
						.getWidth())
						/ lImage.getHeight(), lImage.getHeight() > lImage.getWidth() ? aPanel.snapshotHeight : (aPanel.snapshotHeight * lImage
						.getHeight())
						/ lImage.getWidth());
			}

			// replace the snapshot now, thread-safe in case another thread is
			// busy.
			synchronized (aPanel) {
				aPanel.snapshotBytes = bytes;
				aPanel.snapshotImage = lImage;
			}
		} catch (MediaException e) {
			synchronized (aPanel) {
				aPanel.snapshotBytes = null;
				aPanel.snapshotImage = null;
			}
		} catch (SecurityException e) {
			synchronized (aPanel) {
				aPanel.snapshotBytes = null;
				aPanel.snapshotImage = null;
			}
			return;
		}
	}

	static Image imageOf(VideoCapturePanel aPanel) {
		return aPanel.getImage();
	}

	// marks the snapshot thread as finished.
	static boolean clearCapturing(VideoCapturePanel aPanel, boolean aValue) {
		aPanel.capturing = false;
		return false;
	}
}
