// The full-screen Canvas (called Engine in places): it starts the application on its own thread while
// the splash is shown, then paints MainScreen, passes keys and pointer to it, repaints for the
// animations and ends the MIDlet when the controller asks to exit.
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.LayoutManager;
import com.ralnerex.messenger.MessengerController;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
	/**
	 * Taken when the class loads. getElapsedMillis counts from here, and its int cast wraps after
	 * about 24.8 days.
	 */
	private static final long startTime = System.currentTimeMillis();

	/**
	 * Static, so other classes can read the screen size without a reference; sizeChanged keeps
	 * them current.
	 */
	private static int canvasWidth;

	private static int canvasHeight;

	private final SplashPanel splash;

	private MessengerController app;

	private MainScreen screen;

	/**
	 * While true, the loop in run skips its periodic repaint; key and pointer events still
	 * repaint.
	 */
	private boolean busy;

	public MainCanvas() {
		// Full-screen mode is set before the size is read, so the stored size is the full
		// screen's.
		setFullScreenMode(true);
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		splash = new SplashPanel();
	}

	public static int getCanvasWidth() {
		return canvasWidth;
	}

	public static int getCanvasHeight() {
		return canvasHeight;
	}

	public static int getElapsedMillis() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public static String decodeText(byte[] data) {
		// Decodes with the platform's default encoding.
		return new String(data);
	}

	// loads layout, images, settings and texts, then builds the controller and its screens.
	public static void initialize(MainCanvas mc) {
		LayoutManager layout = LayoutManager.getInstance();
		layout.init();
		// Called once with true, and called again with false only if that first call reports
		// failure.
		if (!layout.loadTextFile("language.txt", true)) {
			layout.loadTextFile("language.txt", false);
		}
		// The screen is assigned last, so paint shows the splash and input is ignored until
		// startup is done.
		mc.app = MessengerController.getOrCreateInstance(mc);
		mc.screen = mc.app.getDisplayManager();
	}

	public final void run() {
		try {
			initialize(this);
			// Repaints about ten times a second for the animations until the controller asks to
			// exit, then asks the MIDlet to exit.
			while (!app.isExitRequested()) {
				if (!busy) {
					repaint();
				}
				Thread.sleep(100);
			}
			AppMIDlet.getInstance().requestExit();
		} catch (InterruptedException e) {
		} catch (OutOfMemoryError e) {
			// Running out of memory during startup or in the loop replaces the canvas with a plain
			// form.
			handleOutOfMemory();
		}
	}

	public final void setBusy() {
		busy = true;
	}

	public final void clearBusy() {
		busy = false;
	}

	public final void handleOutOfMemory() {
		Command exit = new Command("Exit", Command.EXIT, 1);
		Command upgrade = new Command("Upgrade", Command.SCREEN, 2);
		Form form = new Form("Out of memory");
		form.append("There is not enough memory to go on. Exit, or get a version for this phone.");
		form.addCommand(exit);
		form.addCommand(upgrade);
		// Both commands go to one ExitCommandListener, which is given the canvas and both
		// commands.
		form.setCommandListener(new ExitCommandListener(this, exit, upgrade));
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(form);
	}

	protected final void paint(Graphics g) {
		if (screen != null) {
			screen.paint(g);
		} else {
			splash.paint(g);
		}
	}

	protected final void keyPressed(int keyCode) {
		if (screen != null) {
			// The game action is looked up here and passed on with the raw key code.
			screen.passKeyToParent(keyCode, getGameAction(keyCode));
			repaint();
		}
	}

	protected final void keyRepeated(int keyCode) {
		// A held key is handled as repeated presses.
		keyPressed(keyCode);
	}

	protected final void pointerPressed(int x, int y) {
		pointer(x, y, 1);
	}

	protected final void pointerDragged(int x, int y) {
		pointer(x, y, 2);
	}

	protected final void pointerReleased(int x, int y) {
		pointer(x, y, 3);
	}

	/**
	 * Event types: 1 press, 2 drag, 3 release.
	 */
	private void pointer(int x, int y, int type) {
		if (screen != null) {
			screen.pointerEvent(x, y, type);
			repaint();
		}
	}

	protected final void sizeChanged(int w, int h) {
		canvasWidth = w;
		canvasHeight = h;
		if (screen != null) {
			// The stored size is updated before relayout, so the screen reads the new values.
			screen.relayout();
		}
	}

	protected final void showNotify() {
		if (screen != null) {
			screen.showNotify();
		}
	}
}
