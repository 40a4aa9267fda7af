package unnamed;

// runs queued tasks one after another on a single worker thread.
public final class BackgroundTaskQueue {
	// ==================================================================================
	//                            P R O P E R T I E S
	// ==================================================================================
	private final RingDeque queue = new RingDeque();

	private Thread worker;

	// ==================================================================================
	//                            M E T H O D S
	// ==================================================================================
	private synchronized void clearWorker() {
		this.worker = null;
	}

	// next task, or null after releasing the worker when the queue is empty.
	private Runnable takeNext() {
		synchronized (queue) {
			Runnable lReturn = null;
			if (queue.isEmpty() == false)
				lReturn = (Runnable) queue.removeFirst();
			else
				clearWorker();
			return lReturn;
		}
	}

	public final void clearQueue() {
		synchronized (queue) {
			queue.clear();
		}

	}

	public final void enqueue(Runnable aRunnable) {
		// insert this runnable into queue and start a worker if none runs.
		synchronized (queue) {
			queue.addLast(aRunnable);
		}
		synchronized (this) {
			if (worker == null) {
				worker = new WorkerThread(this);
				worker.start();
			}
		}
	}

	static Runnable nextTask(BackgroundTaskQueue aQueue) {
		return aQueue.takeNext();
	}

}
