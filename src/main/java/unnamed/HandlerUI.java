package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Operator hooks around every connection: URL rewriting, extra request headers, and flags.
 */
public final class HandlerUI {
	// [1]: the answers to get_banner are used (banners on); no other index is read
	public static boolean[] Bool = { false, true };

	private HandlerUI() {
	}

	// rewrites a URL before it is opened; none here
	public static String QueryTheUrl(String url) {
		return url;
	}

	// adds request headers after the client's own ones; none here
	public static void Request(HttpConnection connection) {
	}
}
