package unnamed;

final class CallbackRunner implements Runnable {

	private final LifestreamPanel ui;

	CallbackRunner(final LifestreamPanel first) {
		super();
		this.ui = first;
	}

	public final void run() {
		LifestreamPanel.rebuildFrom(this.ui);
	}
}
