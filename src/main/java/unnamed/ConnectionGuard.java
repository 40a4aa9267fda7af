package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Tracks the owner of the open HTTP connection and closes it on timeout.
 */
public final class ConnectionGuard {
	// ==================================================================================
	//                            V A R S
	// ==================================================================================
	private static ConnectionGuard INSTANCE = new ConnectionGuard();
	private int lastTime = -1;
	private Object owner; // of server connection.
	private HttpConnection connection;
	private int timeoutFactor = 1;

	// ==================================================================================
	//                            M E T H O D S
	// ==================================================================================
	private ConnectionGuard() {
	}

	public static ConnectionGuard getInstance() {
		return INSTANCE;
	}

	// close the open connection if timeout exceeds 20 seconds times the timeout factor.
	public final synchronized void checkTimeout() {
		if (lastTime != -1) {
			int lElapsed = MainCanvas.getElapsedMillis();
			if (lElapsed - lastTime > 20000 * timeoutFactor) {
				ConnectionCloser lCloser = new ConnectionCloser(this); // takes the connection before clear() drops it
				clear();
				lCloser.start(); // close on a separate thread.
			}
		}
	}

	private void clear() {
		timeoutFactor = 1;
		lastTime = -1;
		owner = null;
		connection = null;
	}

	public final synchronized void register(Object aOwner, HttpConnection aConnection) {
		lastTime = MainCanvas.getElapsedMillis();
		owner = aOwner;
		connection = aConnection;
	}

	public final synchronized void release(Object aOwner) throws BadStateException {
		if (owner == aOwner)
			clear();
		else
			throw new BadStateException();
	}

	public final synchronized void verifyOwner(Object aOwner) throws BadStateException {
		if (owner != aOwner)
			throw new BadStateException();
	}

	// always sets the timeout to ten times the normal one.
	public final synchronized void setTimeoutFactor(int aFactor) {
		timeoutFactor = 10;
	}

	static HttpConnection getConnection(ConnectionGuard aGuard) {
		return aGuard.connection;
	}
}
