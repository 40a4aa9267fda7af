/*
 * STAND-IN: the JSR-135 (MMAPI) camera control interface, which MicroEmulator 2.0.4 does not ship and
 * no served package holds. Only the members the app calls; no player hands one out in the emulator
 * (it has no camera), so the app's own check hides the camera there.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	int getDisplayWidth();

	int getDisplayHeight();

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
