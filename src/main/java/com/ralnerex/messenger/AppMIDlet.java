// The MIDlet: the singleton the application reaches through getInstance(); it shows the MainCanvas,
// pauses and resumes the controller and ends the application.
package com.ralnerex.messenger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public final class AppMIDlet extends MIDlet {
	/**
	 * Set only by the constructor, so getInstance() returns null until the platform has created
	 * the MIDlet.
	 */
	private static AppMIDlet instance;

	private MainCanvas canvas;

	public AppMIDlet() {
		instance = this;
	}

	public static AppMIDlet getInstance() {
		return instance;
	}

	protected final void startApp() {
		// startApp runs at launch and again after every pause; a null canvas marks the first
		// launch, so the canvas and its thread are created once.
		if (canvas == null) {
			canvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			// The controller is only unpaused when it already exists.
			if (MessengerController.isInstanceCreated()) {
				MessengerController.getInstance2().setPaused(false);
			}
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected final void pauseApp() {
		if (MessengerController.isInstanceCreated()) {
			MessengerController.getInstance2().setPaused(true);
		}
	}

	protected final void destroyApp(boolean unconditional) {
		if (MessengerController.isInstanceCreated()) {
			MessengerController controller = MessengerController.getInstance2();
			// Settings are saved and the connection stopped before the controller instance is
			// released.
			controller.getSettings().saveSettings();
			if (controller.getChatScreen() != null) {
				controller.getChatScreen().stop(true);
			}
			MessengerController.releaseInstance();
		}
	}

	public final void requestExit() {
		// Runs the same cleanup as a platform destroy, then tells the platform the MIDlet has
		// ended.
		destroyApp(true);
		notifyDestroyed();
	}
}
