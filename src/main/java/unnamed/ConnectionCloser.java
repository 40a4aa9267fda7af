package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * One-shot thread that closes the connection that a
 * {@link ConnectionGuard} held when it was made, if any, and then notifies the chat screen.
 */
final class ConnectionCloser extends Thread {
	private final HttpConnection connection;

	ConnectionCloser(ConnectionGuard guard) {
		this.connection = ConnectionGuard.getConnection(guard);
	}

	public final void run() {
		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (IOException e) {
			}
		}

		com.ralnerex.messenger.MessengerController.getInstance2().getChatScreen().markDisconnected();
	}
}
