package unnamed;

/**
 * One-shot delayed task executor: runs {@link Runnable#run()} once the
 * wake-time set by {@link #setWakeTime(long)} has passed, or never if
 * {@link #cancel()} was called first.
 */
public final class DelayedTask extends Thread{
	private Runnable task;

	private long wakeTime = 0L;
	private boolean cancelled = false;

	public DelayedTask(Runnable taskIn) {
		this.task = taskIn;
	}

	public final synchronized void cancel() {
		cancelled = true;
	}

	private synchronized long getWakeTime() {
		return wakeTime;
	}

	public final synchronized void setWakeTime(long wakeTime) {
		this.wakeTime = wakeTime;
		notifyAll();
	}

	public final void run() {
		synchronized(this) {
			while (!cancelled) {
				long now = System.currentTimeMillis();
				long wake;
				if (now >= (wake = this.getWakeTime())) {
					break;
				}

				try {
					this.wait(wake - now + 10L);
				} catch (InterruptedException e) {
				}
			}
		}

		if (!cancelled) {
			task.run();
		}

	}
}
