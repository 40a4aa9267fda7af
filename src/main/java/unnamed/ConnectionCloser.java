package unnamed;

import java.io.IOException;

/**
 * One-shot thread that closes the connection held by a
 * {@link ConnectionGuard}, if any, and then notifies the chat screen.
 */
final class ConnectionCloser extends Thread {
	private final ConnectionGuard guard;

	ConnectionCloser(ConnectionGuard guard) {
		this.guard = guard;
	}

	public final void run() {
		if (ConnectionGuard.getConnection(this.guard) != null) {
			try {
				ConnectionGuard.getConnection(this.guard).close();
			} catch (IOException e) {
			}
		}

		com.ralnerex.messenger.MessengerController.getInstance2().getChatScreen().markDisconnected();
	}
}
