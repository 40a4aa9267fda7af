package unnamed;

import java.util.Hashtable;

/**
 * Repeats a typing request (MSN needs it every few seconds) until abort() is called.
 */
final class TypingTask extends Thread {
	private final MessengerConnection connection;
	private final Hashtable command;
	private volatile boolean aborted = false;

	TypingTask(MessengerConnection connection, Hashtable command) {
		this.connection = connection;
		this.command = command;
	}

	public final void abort() {
		aborted = true;
		interrupt();
	}

	public final void run() {
		while (!aborted) {
			connection.enqueueRequest(command);
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
			}
		}
	}
}
