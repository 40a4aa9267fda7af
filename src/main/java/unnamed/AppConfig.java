package unnamed;

import com.ralnerex.messenger.AppMIDlet;

/**
 * Gateway addresses, read from the JAD attributes Gateway-Socket (host:port), Gateway-Http
 * (host:port/path, no '?') and Gateway-Resources (http://host:port, no trailing '/').
 */
public final class AppConfig {
	private static AppConfig instance;

	private AppConfig() {
	}

	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	// address of the check request: socket (host:port) or HTTP (host:port/path)
	public final String getServerAddress(boolean socket) {
		return AppMIDlet.getInstance().getAppProperty(socket ? "Gateway-Socket" : "Gateway-Http");
	}

	// base of the language files and emoticon packs
	public final String getResourceUrl() {
		return AppMIDlet.getInstance().getAppProperty("Gateway-Resources");
	}
}
