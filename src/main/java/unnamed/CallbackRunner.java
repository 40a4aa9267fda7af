/*
 * Runnable that, when run, calls LifestreamPanel.rebuildFrom with the panel given at construction.
 */
package unnamed;

final class CallbackRunner implements Runnable {

	private final LifestreamPanel ui;

	CallbackRunner(final LifestreamPanel panel) {
		super();
		this.ui = panel;
	}

	public final void run() {
		LifestreamPanel.rebuildFrom(this.ui);
	}
}
