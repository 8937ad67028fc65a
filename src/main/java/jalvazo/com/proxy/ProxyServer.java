package jalvazo.com.proxy;

import jalvazo.com.env.Environments;

/**
 * The proxy server from the settings ("proxy_host", "proxy_port"), applied to the JVM's HTTP and
 * HTTPS proxy properties. Nothing is changed when no host is set.
 */
public final class ProxyServer {

	private static ProxyServer instance = null;

	public static synchronized ProxyServer getInstance() {
		if (instance == null) {
			instance = new ProxyServer();
		}

		return instance;
	}

	private ProxyServer() {
	}

	public void initialize() {
		String host = Environments.getProp().getProperty("proxy_host", null);
		host = host == null ? null : host.trim();
		if (host == null || host.isEmpty()) {
			return;
		}

		System.setProperty("http.proxyHost", host);
		System.setProperty("https.proxyHost", host);

		String port = Environments.getProp().getProperty("proxy_port", null);
		port = port == null ? null : port.trim();
		if (port != null && !port.isEmpty()) {
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyPort", port);
		}

		System.out.println("[ProxyServer] proxy: " + host + (port == null || port.isEmpty() ? "" : ":" + port));
	}
}
